package muse.editor.dialogs;

import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import muse.util.VersionTag;

/**
 * AboutDialog: shows information about current application.
 */
public class AboutDialog extends JOptionPane {

  /**
   * Constructor method.
   *
   * @param parent JFrame instance to use as a base for this dialog.
   * @param locale Locale to determine language.
   * @param version version information.
   * @param appTitle application title.
   * @param libraryKeys array of strings identifying additional libraries to be referenced.
   * @param extraString extra string to be appended to dialog.
   */
  public AboutDialog(JFrame parent, Locale locale, VersionTag version, String appTitle, String[] libraryKeys, String extraString) {
    // Store additional library information in a Hashtable.
    Hashtable libraryInfo = new Hashtable();
    String copy, servicePack, dialogTitle;

    // Pick texts by language
    if(locale.getLanguage().equals(new Locale("fr", "", "").getLanguage()) == true) {
      copy = "Copyright (c) 1998-2002 Northwind Studio. Tous droits reserves";
      servicePack = "Mise-a-niveau";

      // The library credits are identical in both languages.
      libraryInfo.put("png", "PNG Reference Library (c) Contributing AUthors and Group 42 Inc.");
      libraryInfo.put("jpeg", "JPEG Loader (c) 1991-1998 Thomas G. Lane");
      dialogTitle = "A propros - " + appTitle;
    }
    else {
      copy = "Copyright (c) 1998-2002 Northwind Studio. All rights reserved";
      servicePack = "Service Pack";

      libraryInfo.put("png", "PNG Reference Library (c) Contributing AUthors and Group 42 Inc.");
      libraryInfo.put("jpeg", "JPEG Loader (c) 1991-1998 Thomas G. Lane");
      dialogTitle = "About - " + appTitle;
    }

    String versionString = appTitle + "\nv" + version.getMajor() + "." + version.getMinor();
    // The patch is shown only when it is nonzero. For example, 2.1 with patch 3 gives "v2.1
    // Service Pack 3".
    if(version.getPatch() != 0) versionString = versionString + " " + servicePack + " " + version.getPatch();

    String textString1 = versionString + "\n\n" + copy + "\n\n";

    // Check to see if additional libraries are named
    if(libraryKeys != null) {
      for(int i = 0; i < libraryKeys.length; i++) {
        // Only "png" and "jpeg" are known; other keys are skipped without output.
        String libraryString = (String)libraryInfo.get(libraryKeys[i]);
        if(libraryString != null) textString1 = textString1 + libraryString + "\n";
      }
    }

    // Check to see if additional string is to be added
    if(extraString != null) textString1 = textString1 + "\n" + extraString;

    // The static showMessageDialog shows a modal message and returns once it is closed; this pane
    // instance is not itself displayed.
    showMessageDialog(parent, textString1, dialogTitle, JOptionPane.INFORMATION_MESSAGE, null);
  }

}
