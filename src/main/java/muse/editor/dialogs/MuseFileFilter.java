package muse.editor.dialogs;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import muse.util.FileNameFilter;

/**
 * MuseFileFilter: a filter for use with JFileChoosers.
 */

public class MuseFileFilter extends FileFilter {

  private String description;
  private String extensions[] = null;
  private String suffixes[] = null;
  private String suffixList[] = null;
  private boolean showAll = true;
  private boolean directoriesAccepted = false;

  // Selection filter
  private FileNameFilter filter;

  /**
   * Default constructor.
   * @param description string description of filter.
   */
  public MuseFileFilter(String description) {
    this.filter = new FileNameFilter();
    this.description = description;
    // With only a description, every file is accepted.
    this.filter.setAcceptAll(true);
  }

  /**
   * Initializes filter with inclusive list of file extensions.
   * @param description string description of filter.
   * @param extensionList array of allowed extensions.
   */
  public MuseFileFilter(String description, String[] extensionList) {
    this.filter = new FileNameFilter();
    this.description = description;
    // Only a description equal to exactly "All files (*.*)" switches to accept-all, and then
    // extensionList is ignored.
    if(this.description.equals("All files (*.*)") == true) this.filter.setAcceptAll(true);
    else {
      this.filter.setAcceptAll(false);
      this.filter.setSuffixes(extensionList);
    }
  }

  /**
   * Initializes filter for specific suffix.
   * @param description string description of filter.
   * @param suffix allowed extension.
   */
  public MuseFileFilter(String description, String suffix) {
    this.filter = new FileNameFilter();
    this.description = description;
    if(this.description.equals("All files (*.*)") == true) this.filter.setAcceptAll(true);
    else {
      this.filter.setAcceptAll(false);
      // Adds this single suffix to the filter's suffix list.
      this.filter.addSuffix(suffix);
    }
  }

  /**
   * Returns underlying file name filter.
   * @return underlying filename filter.
   */
  public FileNameFilter getFilter() { return this.filter; }

  /**
   * Overrides FileFilter.accept().
   * @param f file to be tested for matches.
   * @return true if file matches filter criteria.
   */
  public boolean accept(File f) {
    // All matching is delegated to the underlying FileNameFilter, so changes made through
    // getFilter take effect here.
    return this.filter.acceptFile(f);
  }

  /**
   * Overrides FileFilter.getDescription().
   * @return description of filter.
   */
  public String getDescription() {
    return this.description;
  }

}
