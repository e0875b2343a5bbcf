/*
 * A status panel with a message area on the left and, on the right, read-only X, Y and Z fields
 * followed by a 12-hour clock. buildUi builds the clock text once. After that, a background thread
 * rebuilds it every 30 seconds and hands each label change to the Swing event thread.
 */
package muse.editor.terrain;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

/** 
 * The status bar at the bottom of the main app 
 *
 */
public class StatusBar extends JPanel {

    /**
     * Returned by getMaximumSize, so layouts that honor it cap the bar at 40 pixels high.
     */
    private Dimension maxSize = new Dimension(2000, 40);
    private JTextField xField;
    private JTextField yField;
    private JTextField zField;
    private JLabel timeLabel;
    private JLabel messageLabel;
    /**
     * Replaced with a fresh instance on each clock tick and read only while building the time
     * text.
     */
    private Calendar calendar;

    /**
     * Creates a new instance of StatusBar
     */
    public StatusBar() {
        buildUi();
        //start the clock
        Thread myClock = new Thread(new ClockUpdater());
        // The thread loops forever, waking every 30 seconds.
        myClock.start();
    }

    private void buildUi() {
        setLayout(new BorderLayout(1, 1));

        //do the date and time
        calendar = Calendar.getInstance();
        String mins = "";
        // Single-digit minutes are zero-padded, e.g. 7 becomes 07.
        mins = String.valueOf(calendar.get(Calendar.MINUTE));
        //if there is only 1 minute digit, add an extra digit 
        if (mins.length() == 1) {
            mins = "0" + mins;
        }
        // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12. For example, five past noon has
        // HOUR 0 and AM_PM 1 and reads " 12:05 PM ".
        timeLabel = new JLabel(" " + ((calendar.get(Calendar.HOUR) == 0) ? 12 : calendar.get(Calendar.HOUR)) + ":" + mins + ((calendar.get(Calendar.AM_PM) == 0) ? (" AM ") : (" PM ")));
        //do the message label
        JLabel xLabel = new JLabel(" X ");
        JLabel yLabel = new JLabel(" Y ");
        JLabel zLabel = new JLabel(" Z ");

        // The run of spaces gives the label a wide preferred width before any message is set.
        messageLabel = new JLabel("                                                                                       ");
        messageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        xField = new JTextField("     ", 5);
        xField.setEditable(false);

        yField = new JTextField("     ", 5);
        yField.setEditable(false);

        zField = new JTextField("     ", 5);
        zField.setEditable(false);

        xLabel.setBorder(new javax.swing.border.BevelBorder(BevelBorder.LOWERED));
        xField.setBorder(new javax.swing.border.BevelBorder(BevelBorder.LOWERED));

        yLabel.setBorder(new javax.swing.border.BevelBorder(BevelBorder.LOWERED));
        yField.setBorder(new javax.swing.border.BevelBorder(BevelBorder.LOWERED));

        zLabel.setBorder(new javax.swing.border.BevelBorder(BevelBorder.LOWERED));
        zField.setBorder(new javax.swing.border.BevelBorder(BevelBorder.LOWERED));

        timeLabel.setBorder(new javax.swing.border.BevelBorder(BevelBorder.LOWERED));
        //panel for holding time and coordinates
        JPanel coords = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        coords.add(xLabel);
        coords.add(xField);
        coords.add(yLabel);
        coords.add(yField);
        coords.add(zLabel);
        coords.add(zField);
        coords.add(timeLabel);

        add(messageLabel, BorderLayout.WEST);
        add(coords, BorderLayout.EAST);
    }

    public void setMessage(String s) {
        messageLabel.setText("    " + s + "    ");
        // Lays the panel out again so the label's new width takes effect before the repaint.
        doLayout();
        repaint();
    }

    public void setX(float x) {
        xField.setText(Float.toString(x));
        repaint();
    }

    public void setY(float y) {
        yField.setText(Float.toString(y));
        repaint();
    }

    public void setZ(float z) {
        zField.setText(Float.toString(z));
        repaint();
    }

    class ClockUpdater implements Runnable {

        public void run() {
            while (true) {
                try {
                    // An interrupted sleep is ignored, and the update still runs.
                    Thread.sleep(30000);
                } catch (Exception e) {
                }
                // The label is changed on the event thread through invokeLater rather than from
                // this background thread, as Swing requires.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        calendar = Calendar.getInstance();
                        String mins = "";
                        mins = String.valueOf(calendar.get(Calendar.MINUTE));
                        if (mins.length() == 1) {
                            mins = "0" + mins;
                        }
                        timeLabel.setText(" " + ((calendar.get(Calendar.HOUR) == 0) ? 12 : calendar.get(Calendar.HOUR)) + ":" + mins + ((calendar.get(Calendar.AM_PM) == 0) ? (" AM ") : (" PM ")));
                        StatusBar.this.repaint();
                    }
                });
            }
        }
    }

    @Override
    public boolean isFocusTraversable() {
        // Keeps the bar out of keyboard focus traversal.
        return false;
    }

    public Dimension getMaximumSize() {
        return maxSize;
    }
}
