package muse.util;

import java.util.Vector;

/**
   Container for storage of a single data record in a comma-separated 
   CSV file.
   */
public class CsvRecord {

    /**
     * Set by the constructor; parse() works on its own argument, not on this field.
     */
    public String rawLine;
    
    //* Columns are public for direct access.
    public String column1;
    public String column2;
    public String column3;
    public String column4;
    public String column5;
    public String column6;
    public String column7;
    public String column8;
    public String column9;
    public String column10;
    public String column11;
    public String column12;
    public String column13;
    public String column14;
    public String column15;
    public String column16;
    public String column17;
    public String column18;
    public String column19;
    public String column20;


public CsvRecord(String rawLine) {
      this.rawLine = rawLine;
}//* End constructor

/**
 * Drops the first character and the one before the first comma: "\"abc\",x" gives abc. The value
 * must contain a comma at index 2 or later, or substring throws.
 */
public static String extractFirstField(String line) {
      return line.substring(1,line.indexOf(",")-1);
}


//* Splits the line at commas, keeping quoted fields together, and stores columns 1 to 20.
public void parse(String rawLine) {

   //* Prep a basic-sized vector to store the string components that we parse out of the line
   Vector cells = new Vector(22,5);
   
   //* First initialize some vars to do the parse.
   int index1 = 0;
   boolean parseIsDone = false;
   
   //The parse for the line is based on commas (i.e. the CSV format).
   //* When there's no more comma after index1, or the parse is done, then we're through parsing!

   while (rawLine.indexOf(",",index1) >= 0 && !parseIsDone) {
      //the text up to the next comma
      String thisSubLine = new String(rawLine.substring(index1,rawLine.indexOf(",",index1)));

      //* Handle the easy case - we have a single column without quotes - just have a column
      if (thisSubLine.indexOf("\"") == -1) {
         //Then you have a single column - we just gotta store it and move along...
         cells.addElement(thisSubLine);
         // The next search starts just past this comma.
         index1 = rawLine.indexOf(",",index1) + 1;
      } 
      //* Now handle all the potential cases requiring double
      //*  quotes in data itself, making it messily "unflat"...
      else {
         //look ahead and look for second quote
         int index2 = 0;
         // The quote search starts at the field start, so a quote found here may lie beyond this
         // field's comma.
         int wideEndChar = rawLine.indexOf("\"",index1);
         //Look for the next quote after the first one
         index2 = rawLine.indexOf("\"",wideEndChar+1);
         //* If we *don't* find another quote, take the text up to the comma.
         if (index2 == -1) {
            String stringChunk = thisSubLine;  //* Get whole thing up to .

            //* trim the quotes off the exterior if they are there
            if (stringChunk.length() >= 2 && stringChunk.startsWith("\"")) {
               // Removes the first and last character whenever the chunk starts with a quote; a
               // lone quote is kept as it is.
               stringChunk = stringChunk.substring(1, stringChunk.length()-1);
            }
            cells.addElement(stringChunk);
            
            index1 = rawLine.indexOf(",",index1) + 1;
         }
         else {
            //* Take it on as one big text blob. Move past the second quote by 
            //* making the delimiter substring match the string past the *second* quote.
            int endComma = rawLine.indexOf(",",index2);
            
            //* The typical case. 
            if (endComma > 0) {
               // The comma search starts at the closing quote, so commas inside quotes stay in the
               // cell: x,"a,b",y gives x, a,b and y.
               String stringChunk = rawLine.substring(index1,endComma);
               if (stringChunk.startsWith("\""))
                  stringChunk = stringChunk.substring(1, stringChunk.length()-1);
               cells.addElement(stringChunk);
               index1 = rawLine.indexOf(",",endComma)+1;
            }
            else {
               // With no comma after the closing quote, the loop stops. The rest of the line,
               // quotes included, becomes the last cell, so x,"a,b" ends with the cell "a,b" in
               // quotes.
               parseIsDone = true;
            }
         }//* End else                                                                                    
      }//* End else
   }//* End while

   //* The rest of the line is the last cell.
   cells.addElement(rawLine.substring(index1,rawLine.length()));
   
   //Cell 0 is skipped; cells 1 to 20 are stored.
   column1  = ((String)cells.elementAt(1)).trim();
   // Cell 0 was skipped above and only column1 is trimmed. The line must yield at least 21 cells,
   // or elementAt throws ArrayIndexOutOfBoundsException. Cells past 20 are ignored.
   column2  = (String)cells.elementAt(2);
   column3  = (String)cells.elementAt(3);
   column4  = (String)cells.elementAt(4);
   column5  = (String)cells.elementAt(5);
   column6  = (String)cells.elementAt(6);
   column7  = (String)cells.elementAt(7);
   column8  = (String)cells.elementAt(8);
   column9  = (String)cells.elementAt(9);
   column10 = (String)cells.elementAt(10);
   column11 = (String)cells.elementAt(11);
   column12 = (String)cells.elementAt(12);
   column13 = (String)cells.elementAt(13);
   column14 = (String)cells.elementAt(14);
   column15 = (String)cells.elementAt(15);
   column16 = (String)cells.elementAt(16);
   column17 = (String)cells.elementAt(17);
   column18 = (String)cells.elementAt(18);
   column19 = (String)cells.elementAt(19);
   column20 = (String)cells.elementAt(20);

}//* End method

   

   
}//* End class
