/*
 * Builds the Assembler's bottom bar: a message on the left, and on the right a status field, x, y
 * and z coordinate fields, a mode field and a clock. Callers update the fields through the
 * setters, each of which replaces the whole text. A daemon thread started by the constructor
 * refreshes the clock every ten seconds. The panel reports a fixed maximum size and takes no
 * keyboard focus.
 */
package muse.editor.assembler.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import muse.editor.assembler.gui.Assembler;
import muse.util.TextManager;

/**
 * The status bar for the Assembler.
 */
public class StatusBar extends JPanel {

   //~ Instance variables ///////////////////////////////////////////////

   private Dimension maxSize;

   private JTextField xField;

   private JTextField yField;

   private JTextField zField;

   private JTextField modeField;

   private JTextField statusField;

   private JLabel timeLabel;

   private JLabel messageLabel;

   private Calendar now;

   private Assembler parent;

   //~ Constructors /////////////////////////////////////////////////////

   public StatusBar(Assembler parent) {
      super();
      // Returned by getMaximumSize, so layouts that honor maximum sizes keep the bar at most 2000
      // by 40 pixels.
      this.maxSize = new Dimension(2000, 40);
      this.parent=parent;
      buildLayout();

      Runnable r = null;
      Thread t = null;
      r = new ClockUpdater();
      t = new Thread(r);
      // Marked as a daemon so the endless clock loop does not keep the program running once other
      // threads end.
      t.setDaemon(true);
      t.start();
   }

   //~ Methods //////////////////////////////////////////////////////////

   /**
    * Creates the panel's widgets and layout.
    */
   private void buildLayout() {
      this.setLayout(new BorderLayout());

      now = Calendar.getInstance();
      // Minutes are padded to two digits but hours are not: 9 hours and 5 minutes shows as " 9:05
      // ".
      String minutesString = String.valueOf(now.get(Calendar.MINUTE));
      if (minutesString.length() == 1) {
         minutesString = ("0" + minutesString);
      }
      timeLabel = new JLabel(" " + String.valueOf(now.get(Calendar.HOUR_OF_DAY)) + ":" + minutesString + "  ");

      // The run of spaces gives the label its starting preferred width before any message is set.
      messageLabel = new JLabel("                                                                                       ");
      messageLabel.setHorizontalAlignment(SwingConstants.RIGHT);

      xField = new JTextField(6);
      xField.setEditable(false);
      xField.setBorder(new BevelBorder(BevelBorder.LOWERED));
      xField.setHorizontalAlignment(SwingConstants.LEFT);
      // Placeholder text, shown until setCoordinates is first called.
      xField.setText("X:-88888");

      yField = new JTextField(6);
      yField.setEditable(false);
      yField.setBorder(new BevelBorder(BevelBorder.LOWERED));
      yField.setHorizontalAlignment(SwingConstants.LEFT);
      yField.setText("Y:-88888");

      zField = new JTextField(6);
      zField.setEditable(false);
      zField.setBorder(new BevelBorder(BevelBorder.LOWERED));
      zField.setHorizontalAlignment(SwingConstants.LEFT);
      zField.setText("Z:-88888");

      modeField = new JTextField(8);
      modeField.setEditable(false);
      modeField.setBorder(new BevelBorder(BevelBorder.LOWERED));
      modeField.setHorizontalAlignment(SwingConstants.CENTER);
      modeField.setText(TextManager.translate("worldAssembler", "MODE_VIEWER_MOVE"));

      statusField = new JTextField(8);
      statusField.setEditable(false);
      statusField.setBorder(new BevelBorder(BevelBorder.LOWERED));
      statusField.setHorizontalAlignment(SwingConstants.LEFT);
      statusField.setText(TextManager.translate("worldAssembler", "VOID"));

      // Right-aligned flow with no gaps between widgets; the two-space labels added below provide
      // the spacing.
      JPanel widgetPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

      widgetPanel.add(statusField);
      widgetPanel.add(xField);
      widgetPanel.add(yField);
      widgetPanel.add(zField);
      widgetPanel.add(new JLabel("  "));
      widgetPanel.add(modeField);
      widgetPanel.add(new JLabel("  "));
      widgetPanel.add(timeLabel);

      this.add(messageLabel, BorderLayout.WEST);
      this.add(widgetPanel, BorderLayout.EAST);
      doLayout();
   }

   /**
    * Shows a message at the left of the bar.
    *
    * @param	msg	the message
    */
   public void setMessage(String msg) {
      messageLabel.setText("");
      messageLabel.setText("  " + msg);
      this.repaint();
   }

   /**
    * Shows the current mode.
    *
    * @param	msg the mode text
    */
   public void setModeText(String msg) {
      modeField.setText("");
      modeField.setText(msg);
      this.repaint();
   }

   /**
    * Shows a status; "VOID" and "UNKNOWN" are translated.
    *
    * @param	msg the status text, or null to clear it
    */
   public void setStatusText(String msg) {
      // Null clears the field. "VOID" and "UNKNOWN" are looked up as text keys, and any other text
      // is shown as given.
      if(msg == null)
      {
		  statusField.setText("");
      }
      else {
		  if (msg.equals("VOID")) {
			  statusField.setText(TextManager.translate("worldAssembler", "VOID"));
		  } else if (msg.equals("UNKNOWN")) {
			  statusField.setText(TextManager.translate("worldAssembler", "UNKNOWN"));
		  } else {
			  statusField.setText(msg);
		  }
      }

      this.repaint();
   }

   /**
    * Shows the x, y and z coordinates.
    *
    * @param	coors	the coordinates
    */
   public void setCoordinates(float[] coors) {
      xField.setText("");
      // coors must hold at least three values. Float concatenation gives text such as "X:1.5".
      xField.setText("X:" + coors[0]);
      yField.setText("");
      yField.setText("Y:" + coors[1]);
      zField.setText("");
      zField.setText("Z:" + coors[2]);
   }

   /**
    * This panel is not focus traversable.
    */
   public boolean isFocusTraversable() {
      return false;
   }

   /**
    * Returns the fixed maximum size offered to layout managers.
    */
   public Dimension getMaximumSize() {
      return maxSize;
   }

   //~ Inner Classes ////////////////////////////////////////////////////

   /**
    * A Runnable for updating the time on a 10 second interval.
    */
   class ClockUpdater implements Runnable {
      public void run() {
         while (true) {
            try {
               // An interrupted sleep is ignored and the loop carries on, so the shown time can
               // lag by up to ten seconds.
               Thread.sleep(10000);
            } catch (Exception e) {
            }
            // Uses the same format as buildLayout, so the clock text keeps its shape.
            now = Calendar.getInstance();
            String minutesString = String.valueOf(now.get(Calendar.MINUTE));
            if (minutesString.length() == 1) {
               minutesString = ("0" + minutesString);
            }
            timeLabel.setText(" " + String.valueOf(now.get(Calendar.HOUR_OF_DAY)) + ":" + minutesString + "  ");
            StatusBar.this.repaint();
         }
      }
   }
}
