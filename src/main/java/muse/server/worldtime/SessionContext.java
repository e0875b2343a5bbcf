/*
 * Supplies a game clock. getValue always returns raw system time. getDate returns either the real
 * time or, in scaled mode, a base instant plus the real time elapsed since construction multiplied
 * by timeScale / 24. Season and moon phase are both derived from getDate. The constructor fixes
 * the mode and base: the no-argument one keeps real time, the boolean one chooses the mode, and
 * the date-string and config-file ones set a base date and scale.
 */
package muse.server.worldtime;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import muse.util.DebugLog;
import muse.util.LongSource;
import muse.util.TimeKeeper;

/**
 * A class to provide a "time" value for a series of ticks in the game
 */
public class SessionContext
    implements LongSource {
    /**
     * Divisor for timeScale: a scale of 24 runs game time at real speed, 48 at twice that speed
     * and 12 at half.
     */
    final float scaleFloat = 24.0f;
    private long startRealTime;
    private int timeScale = 24;

    // reference new moon (1998), in milliseconds
    private long moonReference = 893590860000l;
    // length of a lunar cycle in milliseconds
    private long lunarPeriod = 2551442800l;
    /**
     * Base instant in epoch milliseconds, used when scaled mode is chosen by the boolean
     * constructor.
     */
    private long baseTime = 1551536072270l;
    private boolean realTime = true;

    public SessionContext(boolean realtime) {
        realTime = realtime;
        if (!realtime) {
            // Marks elapsed time zero for scaled mode; in real-time mode it stays 0 and getDate
            // does not use it.
            startRealTime = TimeKeeper.getSystemTime();
        }
    }

    public SessionContext() {
        startRealTime = TimeKeeper.getSystemTime();
    }

    public SessionContext(String dateString, int scale) {
        startRealTime = TimeKeeper.getSystemTime();
        realTime = false;
        Date baseDate = new Date();
        // The text must match the default locale's LONG date and LONG time form. If it does not,
        // the base falls back to the moment of construction.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
            DateFormat.LONG);
        try {
            baseDate = dateFormat.parse(dateString);
        }
        catch (ParseException ex) {
            DebugLog.warnWithException("Parsing exception: ", ex);
        }
        baseTime = baseDate.getTime();
        timeScale = scale;
    }

    public SessionContext(String configFileLoc) {
        String configFileLocation = configFileLoc;
        String tempString = "a value";
        String[] strArray = new String[2];
//      Read information from the config file line by line.
        try (FileReader configFile = new FileReader(configFileLocation);
             BufferedReader configReader = new BufferedReader(configFile)) {
            int count = 0;
            // The placeholder lets the loop start, and the loop ends at an "EOF" line or at the
            // end of the file.
            while (tempString.equals("EOF") == false) {
                tempString = configReader.readLine();
                if (tempString == null) {
                    break;
                }
                // Keeps the first two lines that are not blank, not "EOF" and not REM remarks; the
                // first is the base date and the second is the scale.
                if (!tempString.equals("EOF") &&
                    !(tempString.startsWith("REM")) &&
                    tempString.trim().length() > 0 &&
                    count < strArray.length) {
                    strArray[count] = tempString;
                    count++;
                } //end if
            } //end while
            configReader.close();
        } // end try

        catch (IOException ex) {
            DebugLog.warnWithException(
                "Error reading the following world time configuration " +
                "file: " + configFileLocation, ex);
        } //end catch
        configLines = strArray;
        startRealTime = TimeKeeper.getSystemTime();
        realTime = false;
        Date baseDate = new Date();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,
            DateFormat.LONG);
        DebugLog.printLine("Time zone is : " + TimeZone.getDefault().getID());
        try {
            baseDate = dateFormat.parse(configLines[0]);
        }
        catch (ParseException ex1) {
            DebugLog.warnWithException("Parsing exception: ", ex1);
        }
        baseTime = baseDate.getTime();
        // A second line that is not a plain integer makes parseInt throw NumberFormatException out
        // of the constructor.
        timeScale = Integer.parseInt(configLines[1]);
    }

    public final long getValue() {
        return TimeKeeper.getSystemTime();
    }

    public Date getDate() {
        Date currentDate;
        long currentTime = TimeKeeper.getSystemTime();
        if (realTime) {
            currentDate = new Date(currentTime);
        }
        else {
            currentTime = currentTime - startRealTime;
            currentDate = new Date();
            // Example: scale 48 and 10,000 ms elapsed give baseTime + 2.0 × 10,000 = baseTime +
            // 20,000 ms. The product is taken in float, so beyond 2^24 elapsed ms (16,777,216,
            // about 4.7 hours) the result moves in steps larger than 1 ms.
            currentDate.setTime(baseTime +
                                ( (long) ( (timeScale / scaleFloat) *
                                         currentTime)));
        }
        return (currentDate);
    }

    public String getSeason() {
        String currentSeason = null;
        // Uses the default time zone. MONTH is zero-based, so case 2 is March. Boundaries fall on
        // March 20, June 21, September 22 and December 21, so September 21 is still Summer.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(getDate());
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        switch (month) {
            case 0:
                currentSeason = "Winter";
                break;
            case 1:
                currentSeason = "Winter";
                break;
            case 2:
                if (dayOfMonth >= 20) {
                    currentSeason = "Spring";
                }
                else {
                    currentSeason = "Winter";
                }
                break;
            case 3:
                currentSeason = "Spring";
                break;
            case 4:
                currentSeason = "Spring";
                break;
            case 5:
                if (dayOfMonth >= 21) {
                    currentSeason = "Summer";
                }
                else {
                    currentSeason = "Spring";
                }
                break;
            case 6:
                currentSeason = "Summer";
                break;
            case 7:
                currentSeason = "Summer";
                break;
            case 8:
                if (dayOfMonth >= 22) {
                    currentSeason = "Autumn";
                }
                else {
                    currentSeason = "Summer";
                }
                break;
            case 9:
                currentSeason = "Autumn";
                break;
            case 10:
                currentSeason = "Autumn";
                break;
            case 11:
                if (dayOfMonth >= 21) {
                    currentSeason = "Winter";
                }
                else {
                    currentSeason = "Autumn";
                }
                break;
            default:
                DebugLog.warn("Invalid month in case statement.");
        }
        return (currentSeason);
    }

    public int getMoonPercent() {
        Date RlDate = getDate();
        long currentTime = RlDate.getTime();
        // Gives the position within the lunar cycle as a percentage. Java's % keeps the sign of
        // the dividend, so a time before the reference gives a negative remainder; abs and then
        // 100 minus it count forward from the previous new moon. Example: a quarter period after
        // the reference gives 25, a quarter period before gives 75, and the reference itself gives
        // 100.
        float percent = 100f *
            Math.abs( (float) ( (currentTime - moonReference) % lunarPeriod) /
                     lunarPeriod);
        if ( (currentTime - moonReference) <= 0) {
            percent = 100 - percent;
        }
        return ( (int) percent);
    }

    public String getMoonPhase() {
        Date rlDate = getDate();
        long currentTime = rlDate.getTime();
        float fraction = Math.abs(
            (float) ( (currentTime - moonReference) % lunarPeriod) /
            lunarPeriod);
        if ( (currentTime - moonReference) <= 0) {
            fraction = 1 - fraction;
        }
        String phase = null;
        // Each band is a quarter cycle wide, centred on 0, 0.25, 0.5 and 0.75. A fraction of 0.5
        // reads "full moon", and the reference instant (fraction 1 after the flip) reads "new
        // moon".
        if (fraction <= .125) { //no moon visible
            phase = "new moon";
        }
        if (fraction > .125 && fraction <= .375) {
            phase = "first quarter";
        }
        if (fraction > .375 && fraction <= .625) {
            phase = "full moon";
        }
        if (fraction > .625 && fraction <= .875) {
            phase = "last quarter";
        }
        if (fraction > .875) { // no moon visible
            phase = "new moon";
        }
        return (phase);
    }

    public String toString() {
        return "currentTime=" + getValue();
    }

    /**
     * Set only by the config-file constructor.
     */
    private String[] configLines;
}
