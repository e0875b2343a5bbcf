package muse.util;

import java.util.Vector;

/**
 * Splits a string into tokens at a delimiter character.
 */

public class CharDelimitedTokens {

   private Vector tokens = new Vector();
   private int position = 0;
   
   /**
    * All splitting happens here. "a,,b" with ',' gives "a", "", "b"; "a," gives "a" and ""; an
    * empty string gives one empty token.
    */
   public CharDelimitedTokens(String stringToTokenize, char delimiterChar) {

      //* First add the delimiter to the end of the string. This makes it easier
      //* to make boundary cases operate correctly (eg: what if only one token,
      //* or if string begins with a delimiter?)
      
      String wrkString = stringToTokenize + delimiterChar;
      //* Find the first instance of the delimiter.
      int delimITx = wrkString.indexOf(delimiterChar);

      //* Loop until no delimiter remains.
      while (delimITx >= 0) {
        //* delimITx is now the index of the next instance of the delimiter.
        //* If two consecute delimiters ("xx,,yyyy") or delimiter at beginning of string (",xxxxxx"), 
        //* this will still work. We get zero length strings.
        String substring = wrkString.substring(0, delimITx);
        //* Shave off part before the token we just retrieved.
        wrkString = wrkString.substring(delimITx + 1, wrkString.length());
        tokens.addElement(substring);
        //* Prepare to get the *next* (not same) delimiter.
        delimITx = wrkString.indexOf(delimiterChar);
      }//* End while()
   }//* End constructor

      /**
       * Returns null after the last token. position only moves forward, so the tokens can be read
       * once.
       */
      public final String nextToken() {
      if (position < tokens.size()) {
         position++;
         return (String)tokens.elementAt(position-1);
      }
      else return null;
   }//* End method
   
   
   /**
    * Get the number of tokens that were parsed out and stored in our Vector.
    */
   public final int countTokens() {
      
      // Counts all tokens, including ones already returned.
      return tokens.size(); 
   }//* End method

   public final boolean hasMoreTokens() {
      if (position < tokens.size()) return true;
      return false;
   }//* End method
   
      
}//* End class
