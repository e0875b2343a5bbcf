/*
 * Client-side lap timer display for the supermarket race. The constructor creates the time labels,
 * boxes and lap counter, loads them through the shared widget loader, and localizes the three
 * caption texts. initLabels resets the display before a race, and startRace sets the reference
 * time and lap 1. setTime shows the time elapsed since that reference. lap advances the counter,
 * updates the previous and best times, and moves the reference to the new lap's start. setTimeText
 * formats every time as three two-digit fields.
 */
package media.prod.kvs.scripts.supermarket.browser;

import java.text.NumberFormat;

import muse.client.ClientScriptController;
import muse.client.panel.WidgetLoader;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;

public class LapManager
{

    /**
     * A minimum of two integer digits pads each time field, so 5 prints as "05".
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance();

    private DmglLabel currentTimeLabel = null;
    private DmglImage currentTimeBox = null;
    private DmglLabel bestTimeLabel = null;
    private DmglImage bestTimeBox = null;
    private DmglLabel previousTimeLabel = null;
    private DmglImage previousTimeBox = null;

    private DmglLabel lastTimeText = null;
    private DmglLabel currentTimeText = null;
    private DmglLabel bestTimeText = null;
    private DmglLabel lapLabel = null;

    /**
     * -1 means no race is running, and setTime leaves the current time untouched until startRace
     * or lap supplies a reference.
     */
    private long raceStartTime = -1;
    private long lapBaseTime = 0;
    /**
     * Long.MAX_VALUE marks "no time yet", which setTimeText renders as dashes; it also lets any
     * real first lap become the best lap.
     */
    private long lapTime = Long.MAX_VALUE;
    private long bestLapTime = Long.MAX_VALUE;
    private int lapCount = 0;
    /**
     * Defaults to 3 laps until setMaxLap is called.
     */
    private int maxLap = 3;

    // ----- <init> -------------------------------------------------------------------------

    LapManager (DmglFrame frame, WidgetLoader widgetLoader, ClientScriptController controller)
    {
        numberFormat.setMinimumIntegerDigits(2);

        currentTimeLabel = new DmglLabel (frame, "currentTimeLabel");
        currentTimeBox = new DmglImage ("CurrentTimeBox", frame);
        bestTimeLabel = new DmglLabel (frame, "bestTimeLabel");
        bestTimeBox = new DmglImage ("BestTimeBox", frame);
        previousTimeLabel = new DmglLabel (frame, "previousTimeLabel");
        previousTimeBox = new DmglImage ("PreviousTimeBox", frame);

        currentTimeText = new DmglLabel (frame, "currentTime");
        bestTimeText = new DmglLabel (frame, "bestTime");
        lastTimeText = new DmglLabel (frame, "lastTime");
        lapLabel = new DmglLabel (frame, "lblLap");

        try
        {
            widgetLoader. loadLabel (currentTimeLabel);
            widgetLoader. loadImage (currentTimeBox);
            widgetLoader. loadLabel (bestTimeLabel);
            widgetLoader. loadImage (bestTimeBox);
            widgetLoader. loadLabel (previousTimeLabel);
            widgetLoader. loadImage (previousTimeBox);
            widgetLoader. loadLabel (currentTimeText);
            widgetLoader. loadLabel (bestTimeText);
            widgetLoader. loadLabel (lastTimeText);
            widgetLoader. loadLabel (lapLabel);
        }
        catch (Exception e)
        {
            // A load failure is only logged and construction continues, so later calls may act on
            // widgets that never loaded.
            Log.logFatalException ("Error loading widget", e);
        }

        // The text loaded into each caption label is used as a message key and replaced with the
        // localized message.
        currentTimeText.setText(controller.getMessage(currentTimeText.getText()));
        bestTimeText.setText(controller.getMessage(bestTimeText.getText()));
        lastTimeText.setText(controller.getMessage(lastTimeText.getText()));
    }

    void setLabelsVisible (boolean visible)
    {
        currentTimeLabel.setVisible (visible);
        currentTimeBox.setVisible (visible);
        bestTimeLabel.setVisible (visible);
        bestTimeBox.setVisible (visible);
        previousTimeLabel.setVisible (visible);
        previousTimeBox.setVisible (visible);

        lastTimeText.setVisible (visible);
        bestTimeText.setVisible (visible);
        currentTimeText.setVisible (visible);

        lapLabel.setVisible (visible);
    }

    // ----- startRace ----------------------------------------------------------------------

    public void startRace(long startTime)
    {
        this.raceStartTime = startTime;
        setLapNumber(1);
    }

    // ----- setLapNumber -------------------------------------------------------------------

    private void setLapNumber (int newLapNr)
    {
        // Clamps the display at the last lap: completing lap 3 of 3 asks for lap 4 but shows "Lap
        // 3/3".
        if (newLapNr > maxLap)
        {
            newLapNr = maxLap;
        }
        lapCount = newLapNr;
        lapLabel.setText("Lap " + lapCount + "/" + maxLap);
    }

    // ----- setMaxLap ----------------------------------------------------------------------

    public void setMaxLap(int maxLap)
    {
        // Changes only the limit; the label shows the new total at the next setLapNumber call.
        this.maxLap = maxLap;
    }

    // ----- initLabels ---------------------------------------------------------------------

    public void initLabels()
    {
        // Clears the best lap and the race reference and shows lap 1. lapCount restarts at 1
        // through setLapNumber.
        raceStartTime = -1;
        bestLapTime = Long.MAX_VALUE;
        currentTimeLabel.setText("00:00:00");
        previousTimeLabel.setText("--:--:--");
        bestTimeLabel.setText("--:--:--");
        setLapNumber(1);
    }

    // ----- lap ----------------------------------------------------------------------------

    public void lap(long startTime, long lapTime)
    {
        // The counter advances before the times are recorded, so finishing lap 1 shows "Lap 2/3".
        setLapNumber(++lapCount);
        this.lapTime = lapTime;

        // A strictly lower time replaces the best, so a time equal to the best leaves the best
        // label unchanged.
        if (this.lapTime < bestLapTime)
        {
            bestLapTime = this.lapTime;
            setTimeText(bestTimeLabel, bestLapTime);
        }
        setTimeText(previousTimeLabel, this.lapTime);
        // The current label shows the finished lap time until the next setTime overwrites it with
        // time since the new start.
        setTimeText(currentTimeLabel, this.lapTime);
        // The start time delivered with the lap message becomes the reference for the next lap's
        // running clock.
        this.raceStartTime = startTime;
    }

    // ----- setTimeText --------------------------------------------------------------------

    private void setTimeText(DmglLabel label, long time)
    {
        if (time == Long.MAX_VALUE)
        {
            label.setText("--:--:--");
        }
        else
        {
            // Time is treated as milliseconds. For example, 83450 gives seconds 83, milis 45
            // (hundredths), min 23 and hours 1, which prints "01:23:45". The three fields are
            // therefore minutes, seconds and hundredths.
            long seconds = time / 1000;
            long milis = (time % 1000) / 10;
            long min = seconds % 60;
            long hours = seconds / 60;
            label.setText(numberFormat.format(hours) + ":"
                    + numberFormat.format(min) + ":"
                    + numberFormat.format(milis));
        }
    }

    // ----- setTime ------------------------------------------------------------------------

    public void setTime()
    {
        if (raceStartTime != -1)
        {
            // Elapsed game time since the current lap's reference; this is recomputed on each
            // call.
            long delta = TimeKeeper.getGameTime() - raceStartTime;
            setTimeText(currentTimeLabel, delta);
        }
    }

}
