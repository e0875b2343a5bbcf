package muse.tools;

import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import muse.util.csv.CsvTextReader;

/**
 * Construct an html table from a csv file.
 *
 */
public class HtmlTableBuilder
{
  private FileWriter writer;
  private String line;
  private boolean toFile = false;
  private String language;

  /**
   * Construct an html table from a csv file
   *
   * @param fromPath the file to parse
   */
private HtmlTableBuilder(String fromPath, String language)
  {
    this.language = language;
    //parse the file:
    CsvTextReader reader = new CsvTextReader(fromPath, CsvTextReader.TYPE_CSV, "#");
    reader.load();
    String [][] lines = reader.getRows();

    //write the table as it is built :
    writeLine("<table border=\"1\">\n");
    for(int ii=0;ii<lines.length;ii++){
      addRow(ii, lines[ii]);
    }
    writeLine("</table>");
  }

  /**
   * Construct an html table from a csv file
   *
   * @param fromPath the file to parse
   * @param toPath the path to the file to be generated
   */
  private HtmlTableBuilder(String fromPath, String language, String toPath)
  {
    toFile = true;
    this.language = language;
    //parse the file:
    CsvTextReader reader = new CsvTextReader(fromPath, CsvTextReader.TYPE_CSV, "#");
    reader.load();
    String [][] lines = reader.getRows();

    //write the table as it is built :
    try{
      writer = new FileWriter(toPath, false);

      writeLine("<table border=\"0\">\n");
      for(int ii=0;ii<lines.length;ii++){
        addRow(ii,lines[ii]);
      }
      writeLine("</table>");

      writer.close();
    }
    catch(Exception e){
      System.out.println("Class HtmlTableBuilder, method constructor(String, String): exception while creating file\n"+e);
    }
  }

  /**
   * Add a single row to the table being built.
   *
   * @param ord the  ordinal to be used for the number <b>(1).</b>
   * @param entry the row entry
   */
  private final void addRow(int ord, String []entry)
  {
    //each entry is used as follows:
    //| {0:"duration in milliseconds",
    //   2:"user name",
    //   3:"timestamp in milliseconds"
    //   } |
    //rows without a positive timestamp in cell 3 are not printed:
    long stamp;
    try{
      stamp = Long.parseLong(entry[3]);
    }
    catch(NumberFormatException e){
      return;
    }
    if(stamp > 0){
      line = "<tr>\n";

      line += "\t<td>"+(ord+1)+".</td>\n";

      line += "\t<td>"+escapeHtml(entry[2])+"</td>\n";

      line += "\t<td>"+formatDuration(entry[0])+"</td>\n";

      //convert to a pretty date-time representation:
      line += "\t<td>"+formatDateTime(entry[3])+"</td>\n";
      line += "</tr>\n";
      writeLine(line);
    }
  }

  private static String escapeHtml(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Write a line to the file or the screen
   *
   * @param text the text
   */
  private final void writeLine(String text)
  {
    if(toFile){
      try{
        writer.write(text);
        writer.flush();
      }
      catch(Exception e){
        System.out.println("Class HtmlTableBuilder, method writeLine(String): exception while writing to file\n"+e);
      }
    }
    else{System.out.println(text);}
  }

  /**
   * Format a long-encoded-string time value into a pretty duration
   *
   * @param clockTime the long time value
   */
  private final String formatDuration(String clockTime)
  {
   try{
     long time = Long.parseLong(clockTime)/1000; //milliseconds to seconds

     if(time-60 < 0){
       if(time > 1){
         if(language.equals("en")){
           return time+" seconds";
         }
         else{
           return time+" secondes";
         }
       }
       else{
         if(language.equals("en")){
           return time+" second";
         }
         else{
           return time+" seconde";
         }
       }
     }
     else if(time-3600 < 0){
       int min = ((int)time)/60;
       String mins = " minute ";
       if(min>1){mins = " minutes ";}
       int sec = ((int)time)-(min*60);
       String secs = " seconde";
       if(sec>1){
         if(language.equals("en")){
           secs = " seconds";
         }
         else{
           secs = " secondes";
         }
       }
       else{
         if(language.equals("en")){
           secs = " second";
         }
       }
       return min+mins+sec+secs;
     }
     else if(time-86400 < 0){
       int hrs = ((int)time)/3600;
       String hrss = " heure ";
       if(hrs>1){
         if(language.equals("en")){
           hrss = " hours ";
         }
         else{
           hrss = " heures ";
         }
       }
       else{
         if(language.equals("en")){
           hrss = " hour ";
         }
       }
       int min = ((((int)time)-(hrs*60*60)) / 60);
       String mins = " minute ";
       if(min>1){mins = " minutes ";}
       int sec = ((int)time)-(hrs*60*60)-(min*60);
       String secs = " seconde";
       if(sec>1){
         if(language.equals("en")){
           secs = " seconds";
         }
         else{
           secs = " secondes";
         }
       }
       else{
         if(language.equals("en")){
           secs = " second";
         }
       }
       return hrs+hrss+min+mins+sec+secs;
     }
     int days = ((int)time)/86400;
     String days_s = " jour ";
     if(days>1){
       if(language.equals("en")){
         days_s = " days ";
       }
       else{
         days_s = " jours ";
       }
     }
     else{
       if(language.equals("en")){
         days_s = " day ";
       }
     }
     int hrs = (((int)time)-(days*24*60*60))/3600;
     String hrss = " heure ";
     if(hrs>1){
       if(language.equals("en")){
         hrss = " hours ";
       }
       else{
         hrss = " heures ";
       }
     }
     else{
       if(language.equals("en")){
         hrss = " hour ";
       }
     }
     int min = ((((int)time)-(days*24*60*60)-(hrs*60*60)) / 60);
     String mins = " minute ";
     if(min>1){mins = " minutes ";}
     int sec = ((int)time)-(days*24*60*60)-(hrs*60*60)-(min*60);
     String secs = " seconde";
     if(sec>1){
       if(language.equals("en")){
         secs = " seconds";
       }
       else{
         secs = " secondes";
       }
     }
     else{
       if(language.equals("en")){
         secs = " second";
       }
     }
     return days+days_s+hrs+hrss+min+mins+sec+secs;
    }
    catch(Exception d){
      System.out.println("Error casting time value to long.  Returning -1");
    }
    return "-1";
  }

  /**
   * Format a long-encoded-string time value into a pretty date and time representation
   * in the default time zone.
   *
   * @param clockTime the long time value
   */
  private final String formatDateTime(String clockTime)
  {
   DateFormat dft;
   if(language.equals("en")){
     dft = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.CANADA);
   }
   else{
     dft = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.CANADA_FRENCH);
   }
   dft.setTimeZone(TimeZone.getDefault());
   String theResult;
   try{
     theResult = dft.format(new Date(Long.parseLong(clockTime)));
   }
   catch(Exception e){
     System.out.println("Error casting time value to long.  Returning current time");
     theResult = dft.format(new Date());
   }
   return theResult;
  }

  public static void main(String [] args)
  {
    if(args.length == 2){
      //Construct a simple table-building object:
      new HtmlTableBuilder(args[0], args[1]);
    }
    else if(args.length == 3){
      //Construct a simple table-building object:
      new HtmlTableBuilder(args[0], args[1], args[2]);
    }
    else{
      System.out.println("Usage: java HtmlTableBuilder <csv path and file to parse> <language> [generated html path and file]");
      System.exit(1);
    }
  }
}
