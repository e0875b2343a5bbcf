package muse.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.Collator;
import java.text.StringCharacterIterator;
import java.util.Locale;
import java.util.Vector;

import muse.util.DebugLog;
import muse.util.EscapeUtil;
import muse.util.MediaLocation;

public class ProfanityFilter
{
  private Vector offensiveWords;
  private Vector offensiveFragments;
  private StringBuffer normalizeBuffer;
  private StringBuffer maskBuffer;
  private String normalizedText;
  private int matchIndex = 0;
  private boolean filterEnabled = true;

  public ProfanityFilter(boolean enabled)
  {
    offensiveWords = new Vector(50, 10);
    offensiveFragments = new Vector(50, 10);
    normalizeBuffer = new StringBuffer(80);
    maskBuffer = new StringBuffer(25);
    normalizedText = new String();
    setFilterEnabled(enabled);
  }

  public final void setFilterEnabled(boolean enabled)
  {
    filterEnabled = enabled;
  }

  /**
   * Filters out bad or offensive words from a string. The list of bad or
   * offensive words is loaded from a file. Whenever a match is made with a
   * word that is part of the bad word list, then it is replaced by asterisks.
   *
   * @param text The text to filterOffensiveWords
   * @param forceFilter filter even if filtering is disabled
   * @return The filtered text
   */
  public String filterText(String text, boolean forceFilter)
  {
    try
    {
      String word = null;

      // filter() passes filterEnabled as forceFilter, so it acts as the plain enabled check.
      if (forceFilter || filterEnabled)
      {
        normalizedText = normalize(text, false);

        maskBuffer.setLength(0);

        for (int i = 0; i < offensiveWords.size(); i++)
        {
          word = (String) offensiveWords.elementAt(i);

          // Search in user text for this bad word, and replace with asterisks
          matchIndex = normalizedText.indexOf(word);
          while (matchIndex >= 0)
          {
            // Words are stored with a space on each side, so length - 2 asterisks cover the word
            // itself. The match starts at the leading space, whose normalized index equals the
            // word's first index in text. For example, "a bad x" normalizes to " a bad x ", " bad
            // " matches at 2, and text index 2 begins "bad".
            for (int j = 2; j < word.length(); j++)
              maskBuffer.append("*");
            if ((matchIndex + maskBuffer.length()) >= text.length())
              text = (text.substring(0, matchIndex)) + maskBuffer;
            else
              text = (text.substring(0, matchIndex)) + maskBuffer +
                  (text.substring(matchIndex + maskBuffer.length()));

            // The next search starts past the masked span, and normalizedText itself stays
            // unmasked.
            matchIndex = normalizedText.indexOf(word, matchIndex + maskBuffer.length());
            maskBuffer.setLength(0);
          }
        }
        
        // The offensive fragment list is applied after the offensive word list.
        maskBuffer.setLength(0);

        for (int i = 0; i < offensiveFragments.size(); i++)
        {
          word = (String) offensiveFragments.elementAt(i);

          // Search in user text for this bad word, and replace with asterisks
          matchIndex = normalizedText.indexOf(word);
          while (matchIndex >= 0)
          {
            for (int j = 0; j < word.length(); j++)
              maskBuffer.append("*");
            // Fragments have no padding, so a match at normalized index k starts at text index k -
            // 1, hence the shifts by one.
            if ((matchIndex - 1 + maskBuffer.length()) >= text.length())
              text = (text.substring(0, matchIndex - 1)) + maskBuffer;
            else
              text = (text.substring(0, matchIndex - 1)) + maskBuffer +
                  (text.substring(matchIndex - 1 + maskBuffer.length()));

            matchIndex = normalizedText.indexOf(word, matchIndex + maskBuffer.length());
            maskBuffer.setLength(0);
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any exception leaves the text filtered only up to that point.
      DebugLog.warnWithException("filterOffensiveWords: unexpected error during string replacement: " + matchIndex, ex);
    }
    catch (Throwable e)
    {
      // do nothing - return the text as far as it was filtered
    }

    return text;
  }

  public String filter(String text)
  {
    return filterText(text, filterEnabled);
  }

  /**
   * Checks to see if the text contains a bad or offensive word.
   *
   * @param text the text to check
   * @param forceFilter check even if filtering is disabled
   * @return true if an offensive word or fragment was found
   */
  public boolean containsOffensive(String text, boolean forceFilter)
  {
    if (!forceFilter && !(filterEnabled))
      return false;

    normalizedText = normalize(text, false);

    String word = null;

    for (int i = 0; i < offensiveWords.size(); i++)
    {
      word = (String) offensiveWords.elementAt(i);
      if (normalizedText.indexOf(word) != -1)
        return true;
    }

    // The offensive fragment list is checked after the offensive word list.
    normalizedText = normalizedText.trim();

    for (int i = 0; i < offensiveFragments.size(); i++)
    {
      word = (String) offensiveFragments.elementAt(i);
      if (normalizedText.indexOf(word) != -1)
        return true;
    }

    return false;
  }

  public boolean hasOffensiveWords(String text)
  {
    return containsOffensive(text, filterEnabled);
  }

  /**
   * Normalize the input string by copying it to a new string while ensuring any
   * letters such as 'e' that appear with an accent are replaced with the normal
   * letter. This enables us to catch offensive words that are used with a different
   * spelling, such as 'caliss'.
   *
   * @param input  the string to normalize
   * @return the normalized string
   */
  private String normalize(String input, boolean lettersOnly)
  {
    char c;
    String lcText = input.toLowerCase();
    StringCharacterIterator textIterator = new StringCharacterIterator(lcText);
    normalizeBuffer.setLength(0);
    // The leading and trailing spaces let padded words match at the ends of the input. With
    // lettersOnly false, each input character yields exactly one output character, so normalized
    // index k is text index k - 1.
    normalizeBuffer.append(' ');  // prefix a space so that words at the beginning of the input can be caught
    Collator myCollator = Collator.getInstance(Locale.CANADA_FRENCH);
    // At PRIMARY strength an accented vowel such as 'é' compares equal to 'e' and is stored as the
    // plain letter. Other letters and digits are kept lowercased.
    myCollator.setStrength(Collator.PRIMARY);  // ignore accent and case differences
    String charString = new String();

    for (c = textIterator.first(); c != CharacterIterator.DONE; c = textIterator.next())
    {
      if (!Character.isLetter(c) && !Character.isDigit(c))
      {
        // With lettersOnly true, separators are dropped and the index mapping to the input no
        // longer holds, but every caller here passes false.
        if (!lettersOnly)   // Don't add spaces if the filter is set to letters only
          normalizeBuffer.append(' ');
      }
      else
      {
        charString = new Character(c).toString();
        if (myCollator.compare(charString, "e") == 0)  // equal
          normalizeBuffer.append('e');
        else if (myCollator.compare(charString, "a") == 0)  // equal
          normalizeBuffer.append('a');
        else if (myCollator.compare(charString, "i") == 0)  // equal
          normalizeBuffer.append('i');
        else if (myCollator.compare(charString, "o") == 0)  // equal
          normalizeBuffer.append('o');
        else if (myCollator.compare(charString, "u") == 0)  // equal
          normalizeBuffer.append('u');
        else
          normalizeBuffer.append(c);
      }
    }
    normalizeBuffer.append(' '); // in case the last word is at the end

    return normalizeBuffer.toString();
  }

  /**
   * Reads each encoded entry of the offensive word list file, and fills the
   * lists of offensive words and fragments.
   * @param filename  the name of the offensive word list file
   * @return  true  if loaded successfully, false otherwise
   */
  public boolean loadWordList(String filename)
  {
    String path = MediaLocation.getMediaDir() + "/text/client/" + filename;
    boolean success = true;
    File file = null;
    char[] bytes = new char[64];
    String sWord = null;
    String word = null;
    int ret = -1;
    int lineno = 1;

    file = new File(path);

    int nChars = 0;

    // A missing file leaves the lists unchanged and returns false, while entries added before a
    // read error stay loaded.
    if (file.exists())
    {
      BufferedReader fileReader = null;
      try
      {
        EscapeUtil util = new EscapeUtil();
        fileReader = new BufferedReader(new FileReader(file), 8196);

        nChars = -1;
        // each entry is a character holding its length, followed by that many characters
        ret = fileReader.read();
        if (ret > -1)
        {
          // Each entry is one length character followed by that many characters. The buffer holds
          // 64, so a longer entry throws and the load returns false.
          nChars = fileReader.read(bytes, 0, ret);
          sWord = new String(bytes, 0, ret);
        }

        while (nChars > -1)
        {
          // the stored string is encoded, so decode it
          word = EscapeUtil.xorEncode(sWord);

          // An entry containing '*' becomes a fragment made of the text before it, and anything
          // after the '*' is ignored.
          int match = word.indexOf('*');
          if ( match > -1 )  // the word is to be added to the fragment list
          {
            String fragment = word.substring(0, match);
            if ( ! offensiveFragments.contains(fragment))
              offensiveFragments.add(fragment);
          }
          else  // the word is a normal word (not a fragment)
          {
            // Whole words are padded with spaces so they only match as separate words in
            // normalized text.
            String wordPadded = " " + word + " ";
            // Prevent duplicates
            if (! offensiveWords.contains(wordPadded))
              offensiveWords.add(wordPadded);
          }

          ret = fileReader.read();
          if (ret > -1)
          {
            nChars = fileReader.read(bytes, 0, ret);
            sWord = new String(bytes, 0, ret);
            lineno++;
          }
          else
            nChars = -1;  // end of stream
        }

        fileReader.close();
      }
      catch (IOException ioe)
      {
        // lineno counts entries, not text lines.
        DebugLog.warnWithException("FilterWords.loadOffensiveWordsFromFile: Error reading " + path + ":" + lineno, ioe);
        success = false;
      }
      catch (Exception e)
      {
        DebugLog.warnWithException("FilterWords.loadOffensiveWordsFromFile: The file " + path + ":" + lineno +
            " contains bad data: " + word, e);
        success = false;
      }
      finally
      {
        if (fileReader != null)
        {
          try
          {
            fileReader.close();
          }
          catch (IOException closeEx)
          {
            // nothing more to do
          }
        }
      }
    }
    else
    {
      DebugLog.debugPrint("The offensive words list file: " + path + " does not exist!");
      success = false;
    }

    return success;
  }
}
