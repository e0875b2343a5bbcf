/*
 * Keeps four ranked tables of completion times for an activity (all-time best, all-time worst,
 * daily best, daily worst) and saves them as CSV files under user.home/muse/server, along with an
 * activity log. Property callbacks set the table sizes, file names and dump delay before
 * initialize builds the arrays, fills them with placeholders and loads any saved files.
 * checkEntryTimes offers a duration to each table, updateEntry places it, and sortByDelay with
 * reverseArray keep best tables ascending and worst tables descending while setting dirty flags.
 * update writes dirty tables and the log once the dump delay has passed, and clears and saves the
 * daily tables after local midnight.
 */
package muse.game.entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import muse.entity.InvalidPropertyValueException;
import muse.entity.NPCMind;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.util.DebugLog;
import muse.util.TimeKeeper;
import muse.util.csv.CsvTextReader;

/**
 * This class controls the Timer facility.
 */
public final class NPCTimerMind extends NPCMind {

   /**
    * Type selectors passed to loadResults, prepareResultFile and updateEntry to choose a table,
    * its file name and its length.
    */
   private final int BEST_RESULTS = 0;

   private final int WORST_RESULTS = 1;

   private final int DAILY_BEST = 2;

   private final int DAILY_WORST = 3;

   /**
    * Created afresh by initialize and reinitialize and dropped in destroyed.
    */
   private Hashtable entryTable;

   /**
    * Last time passed to update, used as the timestamp by addLogEntry and updateEntry.
    */
   private long currentTime;

   /**
    * The four dirty flags each cover one table; saveResults clears a flag only after that table's
    * file was written without an IOException.
    */
   private boolean bestResultsDirty = false;

   private boolean worstResultsDirty = false;

   private boolean dailyBestDirty = false;

   private boolean dailyWorstDirty = false;

   /**
    * Earliest time at which update may write dirty tables; reinitialize sets it to zero so the
    * next update writes at once.
    */
   private long nextDumpTime;

   /**
    * Minimum gap in milliseconds between two dumps, set from the dumpingDelay property (default
    * 600000, ten minutes).
    */
   private int dumpingDelay;

   /**
    * Time after which update clears the daily tables; set from millisUntilNextDay, so it follows
    * local midnight rather than a fixed period.
    */
   private long nextDailyResetTime;

   /**
    * 24 * 60 * 60 * 1000 milliseconds.
    */
   private final int ONE_DAY_MILLIS = 86400000;

   /*
    * The following files are located in the directory <user.home>/muse/server/ :
    * 1- A log file containing all the finishers for the activity
    * 2- Today's best result file (which will be re-initialized daily)
    * 3- Overall best result file
    * 4- Today's worst result file (which will be re-initialized daily)
    * 5- Overall worst result file
    * 
    * If a result file is not found when saving, it will be created.
    */

   public void destroyed() {
      // Drops the table before the superclass teardown.
      entryTable = null;
      super.destroyed();
   }

   /** Number of slots in the result arrays */
   private int bestResultArrayLength;

   /**
    * Shared by both worst tables; bestResultArrayLength likewise sizes both best tables. The
    * arrays take a new value only when initialize, reinitialize or resetDailyArrays rebuild them.
    */
   private int worstResultArrayLength;

   /** Containers for the data */
   private Data[] bestResults;

   /**
    * Best tables are kept in ascending delay and worst tables in descending delay, so in every
    * table the last slot holds the weakest kept entry.
    */
   private Data[] worstResults;

   private Data[] dailyBestResults;

   private Data[] dailyWorstResults;

   /** Container for the log data */
   private Vector logEntries;

   /** Swap data used to sort arrays contents */
   private Data swapData = new Data();

   /** Trigger to notify clients when measurement is starting */
   private int startTrigger;

   /** Trigger to notify clients when measurement is ending */
   private int endTrigger;

   /**
    * Set from the panicTrigger property, as startTrigger and endTrigger are.
    */
   private int panicTrigger;

   /**
    * Directory separator for the running platform (for UNIX/Linux and MacOS - "/"
    * for Windows - "\")
    */
   private final String fileSeparator = System.getProperty("file.separator");

   /**
    * Directory holding the result and log files
    */
   private final String dataDirectory = System.getProperty("user.home") + fileSeparator + "muse" + fileSeparator
         + "server" + fileSeparator;

   /** Name of the files used */
   private String bestResultFile;

   private String worstResultFile;

   /**
    * Activity log and daily file names are fixed; only the all-time file names come from
    * properties.
    */
   private String activityLogFile = "labyActivity.log";

   private String dailyBestFile = "dailyBest.csv";

   private String dailyWorstFile = "dailyWorst.csv";

   /**
    * This method makes it possible for the NPCMind class to be made aware of the
    * properties that are available and specific to each instance of this
    * entity.
    */
   public void initPropertyInfo() {
      super.initPropertyInfo();

      try {

         // Each property is declared with a range of 0 to Integer.MAX_VALUE and a default; the
         // defaults give 25 best slots, 5 worst slots and a ten-minute dump delay.
         PropertyInfo pi = new PropertyInfo("dumpingDelay", 0, Integer.MAX_VALUE, 600000);
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("bestResultArrayLength", 0, Integer.MAX_VALUE, 25);
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("worstResultArrayLength", 0, Integer.MAX_VALUE, 5);
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("bestResultFile", 0, Integer.MAX_VALUE, "labBestResult.csv");
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("worstResultFile", 0, Integer.MAX_VALUE,
               "labWorstResult.csv");
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("startTrigger", 0, Integer.MAX_VALUE, 0);
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("endTrigger", 0, Integer.MAX_VALUE, 0);
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("panicTrigger", 0, Integer.MAX_VALUE, 0);
         addPropertyInfo(pi, 1, 1, 0);

      } catch (InvalidPropertyValueException ipve) {
         // this could be disastrous! someone's property handling may be duff!
         DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), ipve);
      }
   }

   /**
    * This method is called once the locale has been loaded. You can use this
    * method to register with another entity, post a message to the locale,
    * subscribe to an event and so on. At this point, the locale is fully
    * loaded.
    */
   public final void initialize() {
      // forceCallback runs processPropertyChange now, so the lengths, file names and delay fields
      // are set before the arrays below are sized and the files are loaded; moving these calls
      // later would size the arrays with zero.
      getProperty("dumpingDelay").setCallback(this);
      getProperty("dumpingDelay").forceCallback();

      getProperty("bestResultArrayLength").setCallback(this);
      getProperty("bestResultArrayLength").forceCallback();

      getProperty("worstResultArrayLength").setCallback(this);
      getProperty("worstResultArrayLength").forceCallback();

      getProperty("bestResultFile").setCallback(this);
      getProperty("bestResultFile").forceCallback();

      getProperty("worstResultFile").setCallback(this);
      getProperty("worstResultFile").forceCallback();

      getProperty("startTrigger").setCallback(this);
      // The trigger properties get callbacks but no forced call, so their fields keep zero until
      // the property changes.
      getProperty("endTrigger").setCallback(this);
      getProperty("panicTrigger").setCallback(this);

      entryTable = new Hashtable();

      bestResults = new Data[bestResultArrayLength];
      worstResults = new Data[worstResultArrayLength];

      dailyBestResults = new Data[bestResultArrayLength];
      dailyWorstResults = new Data[worstResultArrayLength];

      // Best slots start with a large placeholder delay so any real time ranks ahead of them;
      // worst slots start with a large negative one for the same reason.
      for (int i = 0; i < bestResultArrayLength; i++)
         bestResults[i] = new Data(9223372036854775L, 0, "", 0L);

      for (int i = 0; i < worstResultArrayLength; i++)
         worstResults[i] = new Data(-9223372036854775L, 0, "", 0L);

      for (int i = 0; i < bestResultArrayLength; i++)
         dailyBestResults[i] = new Data(9223372036854775L, 0, "", 0L);

      for (int i = 0; i < worstResultArrayLength; i++)
         dailyWorstResults[i] = new Data(-9223372036854775L, 0, "", 0L);

      // Saved rows overwrite the placeholders from the front; a file with fewer rows leaves the
      // remaining placeholders in place.
      loadResults(BEST_RESULTS);
      loadResults(WORST_RESULTS);
      loadResults(DAILY_BEST);
      loadResults(DAILY_WORST);

     
      // The first dump cannot happen before one full dumpingDelay, and the first daily reset is at
      // the next local midnight.
      nextDumpTime = TimeKeeper.getSystemTime() + dumpingDelay;
      nextDailyResetTime = TimeKeeper.getSystemTime() +  millisUntilNextDay();

      // Initial capacity 50, growing by 25; filled by addLogEntry and emptied by writeActivityLog
      // after a successful write.
      logEntries = new Vector(50, 25);

      // The superclass initialisation runs last, after all tables and schedules exist.
      super.initialize();
   }

   /**
    * Clears all results and schedules an immediate save.
    */
   public final void reinitialize() {
      // Rebuilds every table with placeholders, including the daily ones through resetDailyArrays,
      // and uses the current length properties.
      entryTable = new Hashtable();

      bestResults = new Data[bestResultArrayLength];
      worstResults = new Data[worstResultArrayLength];

      for (int i = 0; i < bestResultArrayLength; i++)
         bestResults[i] = new Data(9223372036854775L, 0, "", 0L);

      for (int i = 0; i < worstResultArrayLength; i++)
         worstResults[i] = new Data(-9223372036854775L, 0, "", 0L);

      resetDailyArrays();

      // All four flags end up set, and the zeroed schedule times make the next update save every
      // table and also run the daily reset branch.
      bestResultsDirty = true;
      worstResultsDirty = true;

      nextDumpTime = 0;
      nextDailyResetTime = 0;
   }
   
   /**
    * Replaces both daily tables with placeholder arrays and marks them dirty so the next
    * saveResults overwrites the daily files with placeholder rows.
    */
   private final void resetDailyArrays() {
      
      dailyBestResults = new Data[bestResultArrayLength];
      dailyWorstResults = new Data[worstResultArrayLength];
      
      for (int i = 0; i < bestResultArrayLength; i++)
         dailyBestResults[i] = new Data(9223372036854775L, 0, "", 0L);

      for (int i = 0; i < worstResultArrayLength; i++)
         dailyWorstResults[i] = new Data(-9223372036854775L, 0, "", 0L);
      
      dailyBestDirty = true;
   dailyWorstDirty = true;
   }

   /**
    * Reads the first arrayLength rows as delay, entity id, name and time. With fewer rows the
    * remaining slots keep their placeholders. Rows of fewer than four fields or unparsable
    * numbers throw out of this method.
    */
   private final void loadResults(int type) {
      // Example for DAILY_WORST: the file is dailyWorst.csv and at most worstResultArrayLength
      // rows are read, five by default.
      int i;
      String fileName = "";
      int arrayLength = 0;

      if (type == BEST_RESULTS) {
         fileName = bestResultFile;
         arrayLength = bestResultArrayLength;
      } else if (type == WORST_RESULTS) {
         fileName = worstResultFile;
         arrayLength = worstResultArrayLength;
      } else if (type == DAILY_BEST) {
         fileName = dailyBestFile;
         arrayLength = bestResultArrayLength;
      } else if (type == DAILY_WORST) {
         fileName = dailyWorstFile;
         arrayLength = worstResultArrayLength;
      }

      // data loading
      File file = new File(dataDirectory + fileName);
      if (file.exists()) {

         // The "#" argument matches the prefix of the header lines that prepareResultFile writes
         // at the top of each file.
         CsvTextReader reader = new CsvTextReader(dataDirectory + fileName, (byte) 0, "#");
         reader.load();

         String[][] records = reader.getRows();

         if (type == BEST_RESULTS) {
            // Columns are taken as delay, entity id, name and time, the same order written through
            // getAllCSVData; rows beyond arrayLength are ignored.
            for (i = 0; i < arrayLength && i < records.length; i++)
               bestResults[i] = new Data(Long.parseLong(records[i][0]), Integer.parseInt(records[i][1]), records[i][2],
                     Long.parseLong(records[i][3]));

            sortByDelay(bestResults);

         } else if (type == WORST_RESULTS) {
            for (i = 0; i < arrayLength && i < records.length; i++)
               worstResults[i] = new Data(Long.parseLong(records[i][0]), Integer.parseInt(records[i][1]), records[i][2],
                     Long.parseLong(records[i][3]));

            // The worst table is sorted ascending and then reversed, giving descending delay with
            // the weakest worst time in the last slot.
            sortByDelay(worstResults);
            reverseArray(worstResults);
         } else if (type == DAILY_BEST) {
            for (i = 0; i < arrayLength && i < records.length; i++)
               dailyBestResults[i] = new Data(Long.parseLong(records[i][0]), Integer.parseInt(records[i][1]),
                     records[i][2], Long.parseLong(records[i][3]));

            sortByDelay(dailyBestResults);

         } else if (type == DAILY_WORST) {
            for (i = 0; i < arrayLength && i < records.length; i++)
               dailyWorstResults[i] = new Data(Long.parseLong(records[i][0]), Integer.parseInt(records[i][1]),
                     records[i][2], Long.parseLong(records[i][3]));

            sortByDelay(dailyWorstResults);
            reverseArray(dailyWorstResults);

         }
      }
   }

   public final void update(long currentTime) {

      // Stored so that log entries and table updates made during this tick carry this time.
      this.currentTime = currentTime;

      // A dump needs at least one dirty table and the delay to have passed; the activity log is
      // written only here, so log entries wait until some table is dirty.
      if ((bestResultsDirty || worstResultsDirty || dailyBestDirty || dailyWorstDirty) && currentTime > nextDumpTime) {
         saveResults();
         writeActivityLog();
         // The next dump is scheduled from now even if a write failed, so a failed table stays
         // dirty and is retried after another delay.
         nextDumpTime = currentTime + dumpingDelay;
      }
    
      // After midnight the daily tables are cleared and saved at once, without waiting for the
      // dump delay.
      if (currentTime > nextDailyResetTime) {
    
         this.resetDailyArrays();
    
         saveResults();
         
         // millisUntilNextDay is measured from the wall clock, so the next reset again lands at
         // the following local midnight.
         nextDailyResetTime = currentTime + millisUntilNextDay();
         
      }

      super.update(currentTime);
   }

    
   /**
    * Processes any received private messages
    * 
    * @param message
    *            the message sent
    * @param from
    *            the nick of the message sender
    */
   public void privateMessageReceived(String message, String from) {
      // Only a wizard sender whose message contains "_init_" resets the tables; any other private
      // message goes to the superclass.
      if (theLocale.isWizard(from) && message.indexOf("_init_") >= 0) {
         if (theLocale.isWizard(from)) {
            reinitialize();
            super.sayPrivate(from, "NPCTimerMind has been re-initialized!");
         }
      } else
         super.privateMessageReceived(message, from);
   }

   /**
    * Processes any received public messages
    * 
    * @param message
    *            the message sent
    * @param from
    *            the nick of the message sender
    */
   public void publicMessageReceived(String message, String from) {}

   /**
    * Offers one duration to each of the four tables; a table is touched only when the duration
    * beats its last slot, which holds the weakest kept entry.
    */
   private final void checkEntryTimes(long duration, int eid) {
      

      // Check the all time arrays
      // Update always interacts with the best result array
      if (bestResults[bestResultArrayLength - 1].getDelay() > duration) {
         // Example with 25 best slots: if slot 24 holds 50000 and the duration is 40000,
         // updateEntry places it and the sort moves it to its rank.
         updateEntry(bestResults, BEST_RESULTS, duration, eid);
         bestResultsDirty = true;
         sortByDelay(bestResults);
      }

      // Now we check the worst result list
      if (worstResults[worstResultArrayLength - 1].getDelay() < duration) {
         updateEntry(worstResults, WORST_RESULTS, duration, eid);
         worstResultsDirty = true;
         // Sort then reverse keeps the worst table in descending order, as loadResults leaves it.
         sortByDelay(worstResults);
         reverseArray(worstResults);
  
      }

      // Then we check the today best result list
      if (dailyBestResults[bestResultArrayLength - 1].getDelay() > duration) {
         updateEntry(dailyBestResults, DAILY_BEST, duration, eid);
         dailyBestDirty = true;
         sortByDelay(dailyBestResults);
      }

      // Then we check the today worst result list
      if (dailyWorstResults[worstResultArrayLength - 1].getDelay() < duration) {
         updateEntry(dailyWorstResults, DAILY_WORST, duration, eid);
         dailyWorstDirty = true;
         sortByDelay(dailyWorstResults);
         reverseArray(dailyWorstResults);
         
      }

   }

   private final void addLogEntry(long duration, int eid, String nick) {

      // Each log entry records the duration, entity id, the name looked up now, the tick time and
      // the nick.
      logEntries.add(new Data(duration, eid, theLocale.getEntityName(eid), currentTime, nick));
   }

   /**
    * Each dirty table is written in two steps: prepareResultFile rewrites the file with only its
    * header lines, then the rows are appended; a table written without error has its flag cleared.
    */
   private final void saveResults() {

      try {
         if (bestResultsDirty) {
            prepareResultFile(BEST_RESULTS);
            // Opened in append mode so the rows follow the header just written by
            // prepareResultFile.
            FileWriter out = new FileWriter(dataDirectory + bestResultFile, true);
            try {
               // Every slot is written, placeholders included, so a saved file always has exactly
               // the table length in rows.
               for (int i = 0; i < bestResultArrayLength; i++)
                  out.write(bestResults[i].getAllCSVData());
            } finally {
               out.close();
            }
            bestResultsDirty = false;
         }

         if (worstResultsDirty) {
            prepareResultFile(WORST_RESULTS);
            FileWriter out = new FileWriter(dataDirectory + worstResultFile, true);
            try {
               for (int i = 0; i < worstResultArrayLength; i++)
                  out.write(worstResults[i].getAllCSVData());
            } finally {
               out.close();
            }
            worstResultsDirty = false;
         }
         
         if (dailyBestDirty) {
            prepareResultFile(DAILY_BEST);
            FileWriter out = new FileWriter(dataDirectory + dailyBestFile, true);
            try {
               for (int i = 0; i < bestResultArrayLength; i++)
                  out.write(dailyBestResults[i].getAllCSVData());
            } finally {
               out.close();
            }
            dailyBestDirty = false;
         }

         if (dailyWorstDirty) {
            prepareResultFile(DAILY_WORST);
            FileWriter out = new FileWriter(dataDirectory + dailyWorstFile, true);
            try {
               for (int i = 0; i < worstResultArrayLength; i++)
                  out.write(dailyWorstResults[i].getAllCSVData());
            } finally {
               out.close();
            }
            dailyWorstDirty = false;
         }
      } catch (IOException ie) {
         DebugLog.warnWithException("Error with result file", ie);
      }
   }

   private final void writeActivityLog() {
      try {
         // Appends to the log, so each dump adds a block with a header, the entries and a count
         // line.
         PrintWriter out = new PrintWriter(new FileWriter(dataDirectory + activityLogFile, true));

         Date dNow = new Date();

         out.println("#Last Updated : " + dNow.toString());
         out
               .println("#File Format : time inside boundary (-1 means that the player panicked and didn't finish), Player EID, nick, date");

         for (int i = 0; i < logEntries.size(); i++)
            out.print(((Data) logEntries.elementAt(i)).getCompleteCSVData());

         out.println("#Total entries for this log dump : " + logEntries.size());
         out.println("#-----------------------------------------------------------------------------");
         // PrintWriter reports errors only through checkError, which is checked here and turned
         // into an IOException.
         out.close();
         if (out.checkError())
            throw new IOException("Error writing activity log");

         // Entries are cleared only after a successful write, so on failure they remain and are
         // written with the next dump.
         logEntries.clear();

      } catch (IOException ie) {
         DebugLog.warnWithException("Error with result file", ie);
      }
   }

   /**
    * Rewrites a result file so it holds only header lines: an existing file keeps its first line
    * and gets the format and a "Last Updated" line, and a missing file gets a "Created" line and
    * the format.
    */
   private final void prepareResultFile(int type) {
      String fileName = "";
      String fileFormat = "";
      int arraySize = 0;
      //0 means "All time best"
     

      if (type == BEST_RESULTS) {
         fileName = bestResultFile;
         fileFormat = "#File Format : time inside boundary, Player EID, nick, date";
         arraySize = bestResultArrayLength;

      } else if (type == WORST_RESULTS) {
         fileName = worstResultFile;
         fileFormat = "#File Format : time inside boundary, Player EID, nick, date";
         arraySize = worstResultArrayLength;
      } else if (type == DAILY_BEST) {
         fileName = dailyBestFile;
         fileFormat = "#File Format : time inside boundary, Player EID, nick, date";
         arraySize = bestResultArrayLength;
      } else if (type == DAILY_WORST) {
         fileName = dailyWorstFile;
         fileFormat = "#File Format : time inside boundary, Player EID, nick, date";
         arraySize = worstResultArrayLength;
      }

      try {
         // if the file already exist, let's edit the thing and change it's date to
         // now.
         BufferedReader file = new BufferedReader(new FileReader(dataDirectory + fileName));
         // The first line of an existing file is carried over on each save, so an earlier
         // "Created" line survives rewrites.
         String firstLine = file.readLine();
         file.close();

         // Opened with append false, which truncates the file; the rows come from saveResults
         // afterwards.
         PrintWriter out = new PrintWriter(new FileWriter(dataDirectory + fileName, false));
         Date dNow = new Date();
         out.println(firstLine);
         out.println(fileFormat);

         out.println("#Last Updated : " + dNow.toString());
         out.close();
      } catch (FileNotFoundException fnf) {
         // if the file isn't there, let's create it
         try {
            PrintWriter out = new PrintWriter(new FileWriter(dataDirectory + fileName, false));
            Date dNow = new Date();

            out.println("#Created : " + dNow.toString());
            out.println(fileFormat);
            out.close();

         } catch (IOException iex) {
            DebugLog.warnWithException("Error creating result file", iex);
         }
      } catch (IOException iex) {
         DebugLog.warnWithException("Error reading and writing from/to result file", iex);
      }

   }

   /**
    * This method indicates to the NPCBody that a particular property on this
    * entity has changed and is awaiting delivery to the Body.
    * 
    * @param property
    *           the property to change
    * @param oldValue
    *           the old value of the property
    */
   protected void processPropertyChange(Property property, String oldValue) {
      // Each known property name copies its new value into the matching field; other names only
      // reach the superclass.
      String propertyName = property.getName();

      if (propertyName.equals("dumpingDelay"))
         dumpingDelay = property.getInt(this);
      else if (propertyName.equals("bestResultArrayLength"))
         bestResultArrayLength = property.getInt(this);
      else if (propertyName.equals("worstResultArrayLength"))
         worstResultArrayLength = property.getInt(this);
      else if (propertyName.equals("bestResultFile"))
         bestResultFile = property.getString(this);
      else if (propertyName.equals("worstResultFile"))
         worstResultFile = property.getString(this);
      else if (propertyName.equals("startTrigger"))
         startTrigger = property.getInt(this);
      else if (propertyName.equals("endTrigger"))
         endTrigger = property.getInt(this);
      else if (propertyName.equals("panicTrigger"))
         panicTrigger = property.getInt(this);

      super.processPropertyChange(property, oldValue);
   }

   /**
    * Shell sort by ascending delay that moves entries through clone calls on the existing objects
    * and the shared swapData, never reassigning array slots.
    */
   private final void sortByDelay(Data[] data) {
      // Gap example for 25 slots: 12, then 12 / 2.2 gives 5, then 2, then 1, then 0 ends the loop;
      // for 5 slots it is 2, then 1.
      int size = data.length / 2;
      int start;
      int index;

      // Shell sort in ascending order of delay; the gap shrinks by a factor of 2.2
      // and drops to 1 after a gap of 2.
      while (size > 0) {
         for (start = size; start < data.length; start++) {

            swapData.clone(data[start]);
            index = start;

            // Insertion step within one gap: entries with a larger delay shift up by the gap until
            // swapData's delay is no longer smaller.
            while ((index >= size) && (swapData.getDelay() < data[index - size].getDelay())) {
               data[index].clone(data[index - size]);
               index -= size;
            }

            data[index].clone(swapData);
         }

         // A gap of 2 goes straight to 1 so the final pass is a plain insertion sort.
         size = (int) (size == 2 ? 1 : size / 2.2);
      }
   }

   /**
    * Reverses in place by exchanging contents through swapData; with 5 slots, 0 pairs with 4 and 1
    * with 3, and slot 2 stays put.
    */
   private final void reverseArray(Data[] data) {
      int high = data.length - 1;
      int low = 0;

      while (low < data.length / 2) {
         swapData.clone(data[low]);
         data[low].clone(data[high]);
         data[high].clone(swapData);

         low++;
         high--;
      }
   }

   /**
    * Turns milliseconds into a French duration text; values of 0 or 1 use the singular word.
    */
   private final String formatDuration(long mstime) {

      String toReturn;

      // Conversion from milliseconds to seconds
      mstime = mstime / 1000;

      // Example: 61000 ms gives 61 seconds, which is not under 60, so the next branch gives "1
      // minute 1 seconde".
      if (mstime - 60 < 0) {
         if (mstime > 1)
            toReturn = mstime + " secondes";
         else
            toReturn = mstime + " seconde";
      } else if (mstime - 3600 < 0) {
         int timeInMinute = (int) mstime / 60;
         int timeInSecond = (int) (mstime) - timeInMinute * 60;

         String minuteString;
         String secondString;

         if (timeInMinute > 1)
            minuteString = " minutes ";
         else
            minuteString = " minute ";

         if (timeInSecond > 1)
            secondString = " secondes";
         else
            secondString = " seconde";

         toReturn = timeInMinute + minuteString + timeInSecond + secondString;
      } else if (mstime - 86400 < 0) {
         // Example: 3725000 ms is 3725 seconds, so 1 hour, (3725 - 3600) / 60 = 2 minutes and 3725
         // - 3600 - 120 = 5 seconds, giving "1 heure 2 minutes 5 secondes".
         int timeInHour = (int) mstime / 3600;
         int timeInMinute = ((int) mstime - timeInHour * 60 * 60) / 60;
         int timeInSecond = (int) mstime - (timeInHour * 60 * 60) - timeInMinute * 60;

         String hourString;
         String minuteString;
         String secondString;

         if (timeInHour > 1)
            hourString = " heures ";
         else
            hourString = " heure ";

         if (timeInMinute > 1)
            minuteString = " minutes ";
         else
            minuteString = " minute ";

         if (timeInSecond > 1)
            secondString = " secondes";
         else
            secondString = " seconde";

         toReturn = timeInHour + hourString + timeInMinute + minuteString + timeInSecond + secondString;
      } else {
         // From one day on, each unit is taken from what remains after the larger units, as in the
         // hour branch.
         int timeInDay = (int) mstime / 86400;
         int timeInHour = ((int) mstime - timeInDay * 24 * 60 * 60) / 3600;
         int timeInMinute = ((int) mstime - timeInDay * 24 * 60 * 60 - timeInHour * 60 * 60) / 60;
         int timeInSecond = (int) mstime - (timeInDay * 24 * 60 * 60) - (timeInHour * 60 * 60) - timeInMinute * 60;

         String dayString;
         String hourString;
         String minuteString;
         String secondString;

         if (timeInDay > 1)
            dayString = " jours ";
         else
            dayString = " jour ";

         if (timeInHour > 1)
            hourString = " heures ";
         else
            hourString = " heure ";

         if (timeInMinute > 1)
            minuteString = " minutes ";
         else
            minuteString = " minute ";

         if (timeInSecond > 1)
            secondString = " secondes";
         else
            secondString = " seconde";

         toReturn = timeInDay + dayString + timeInHour + hourString + timeInMinute + minuteString + timeInSecond
               + secondString;
      }

      return toReturn;
   }

   /**
    * Entries are matched by entity name, not by id, so a player keeps at most one slot per table
    * while the name is unchanged.
    */
   private final void updateEntry(Data[] data, int type, long duration, int eid) {
      int i;
      int position = 0;
      boolean found = false;

      for (i = 0; i < data.length; i++)
         if (data[i].getEntityName().equals(theLocale.getEntityName(eid))) {
            found = true;
            position = i;
            break;
         }

      if (found) {
         // An existing entry is overwritten only when the new time is at least as good: no longer
         // for best tables, no shorter for worst tables.
         if ((type == BEST_RESULTS || type == DAILY_BEST)) {
            if (data[position].getDelay() >= duration)
               data[position].setAllData(duration, eid, theLocale.getEntityName(eid), currentTime);
         } else {
            if (data[position].getDelay() <= duration)
               data[position].setAllData(duration, eid, theLocale.getEntityName(eid), currentTime);
         }
      } else {
         // A new name replaces the last slot, the weakest entry; the caller re-sorts afterwards so
         // the newcomer moves to its rank.
         data[data.length - 1].setAllData(duration, eid, theLocale.getEntityName(eid), currentTime);
      }
   }
   
   /**
    * Returns the milliseconds from now to the next local midnight; for example at 22:30 it returns
    * 5400000.
    */
   private final long millisUntilNextDay() {
      GregorianCalendar now = new GregorianCalendar();
      GregorianCalendar later = (GregorianCalendar) now.clone();

      // roll changes only the day field, so a wrap from the last day to 1 is detected below and
      // the month, then the year, is rolled by hand.
      later.roll(Calendar.DAY_OF_MONTH, true);

      if (now.get(Calendar.DAY_OF_MONTH) > later.get(Calendar.DAY_OF_MONTH)) {
         later.roll(Calendar.MONTH, true);

         if (now.get(Calendar.MONTH) > later.get(Calendar.MONTH))
            later.roll(Calendar.YEAR, true);
      }

      // Moving the rolled date to midnight gives the start of the next day.
      later.set(Calendar.HOUR_OF_DAY, 0);
      later.set(Calendar.MINUTE, 0);
      later.set(Calendar.SECOND, 0);
      later.set(Calendar.MILLISECOND, 0);

      return later.getTime().getTime() - now.getTime().getTime();
   }
}
