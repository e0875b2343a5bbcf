/*
 * Decides whether a file name passes up to three pattern lists: suffixes, prefixes and substrings.
 * Any set or add call on a list turns off accept-all. After that, a name must match at least one
 * entry of every list that is not null, and null lists are skipped. Unless case sensitivity is
 * turned on, both the name and the patterns are upper-cased before comparing.
 */
package muse.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This is a simple file name filter for searching for and retreiving file types.
 *
 */
public class FileNameFilter implements FilenameFilter {
  private String[] suffixes = null;
  private String[] prefixes = null;
  private String[] containsFilters = null;

  /**
   * Starts true, so a new filter passes every name; calling setAcceptAll(true) after lists are set
   * bypasses them again.
   */
  private boolean acceptAll = true;
  private boolean caseSensitive = false;

  public void setAcceptAll(boolean a) {
    acceptAll = a;
  }

  public void setCaseSensitive(boolean s) {
    caseSensitive = s;
  }

  public void addSuffix(String s) {
    setSuffixes(append(suffixes, s));
  }

  public void setSuffixes(String[] s) {
    acceptAll = false;
    suffixes = s;
  }

  public void addPrefix(String s) {
    setPrefixes(append(prefixes, s));
  }

  public void setPrefixes(String[] s) {
    acceptAll = false;
    prefixes = s;
  }

  public void addContains(String s) {
    setContains(append(containsFilters, s));
  }

  /**
   * Returns a new array one slot longer with s at the end, so each add allocates. A null array
   * gives a one-element array, and [".a"] plus ".b" gives [".a", ".b"].
   */
  private static String[] append(String[] a, String s) {
    int n = (a == null) ? 0 : a.length;
    String[] t = new String[n + 1];
    if (a != null) {
      System.arraycopy(a, 0, t, 0, n);
    }
    t[n] = s;
    return t;
  }

  public void setContains(String[] s) {
    acceptAll = false;
    containsFilters = s;
  }

  public boolean accept(File dir, String name) {
    return acceptName(name);
  }

  /**
   * Directories always pass without any pattern check.
   */
  public boolean acceptFile(File f) {
    if (f.isDirectory()) {
      return true;
    }

    return acceptName(f.getName());
  }

  /**
   * Example with suffix ".dma" and case-insensitive matching: "Skin.DMA" becomes "SKIN.DMA", which
   * ends with ".DMA", so it passes.
   */
  public boolean acceptName(String name) {
    boolean accept = false;

    if (acceptAll) {
      return true;
    }

    if (!caseSensitive) {
      name = name.toUpperCase();
    }

    // A list of length zero rejects every name, because the loop never sets accept.
    if (suffixes != null) {
      accept = false;

      for (int i = 0; i < suffixes.length; i++) {
        if (name.endsWith(toCase(suffixes[i]))) {
          accept = true;
          break;
        }
      }

      if (!accept) {
        return false;
      }
    }

    if (prefixes != null) {
      accept = false;

      for (int i = 0; i < prefixes.length; i++) {
        if (name.startsWith(toCase(prefixes[i]))) {
          accept = true;
          break;
        }
      }

      if (!accept) {
        return false;
      }
    }

    if (containsFilters != null) {
      accept = false;

      for (int i = 0; i < containsFilters.length; i++) {
        if (name.indexOf(toCase(containsFilters[i])) != -1) {
          accept = true;
          break;
        }
      }

      if (!accept) {
        return false;
      }
    }

    return true;
  }

  /**
   * Upper-cases the pattern on each comparison to match the upper-cased name.
   */
  private String toCase(String s) {
    return caseSensitive ? s : s.toUpperCase();
  }
}
