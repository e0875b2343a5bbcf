package muse.editor.skin;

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

import muse.util.TextManager;
import muse.util.character.Skin;

/**
 * Status bar of the skin editor, showing a message, view statistics and a clock.
 *
 */
public class StatusBar
	extends JPanel
{

	/**
	 * Maximum size of the StatusBar.
	 */
	private Dimension maxSize = new Dimension(2000,40);
	/**
	 * Label for the frame number field.
	 */
	private JLabel clockLabel;
	/**
	 * Current frame number.
	 */
	private JTextField frameField;
	/**
	 * Frames per second.
	 */
	private JTextField fpsField;
	/**
	 * Number of faces displayed in a frame.
	 */
	private JTextField faceCountField;
	/**
	 * Unused text field.
	 */
	private JTextField spareField;
	/**
	 * Distance to the skin.
	 */
	private JTextField distanceField;
	/**
	 * Skin name.
	 */
	private JTextField skinNameField;
	/**
	 * Clock label.
	 */
	private JLabel frameLabel;
	/**
	 * Status message label.
	 */
	private JLabel messageLabel;
	/**
	 * The real-time clock.
	 */
	private Calendar clock;
	/**
	 * Currently displayed skin.
	 */
	private Skin skin;



	/**
	 * Constructor.
	 */
	public StatusBar()
	{
		// buildLayout must run before the clock thread starts, because the thread writes into
		// frameLabel, which buildLayout creates.
		buildLayout();
		// start the clock
		Thread clockThread = new Thread(new ClockUpdater());
		clockThread.setDaemon(true);
		clockThread.start();
	}
	

	/**
	 * Set the current skin for the skin editor.
	 * The frame number is only shown for animated skins.
	 * 
	 * @param skin
	 * 		current skin.
	 */
	void setSkin(Skin skin)
	{
		this.skin = skin;
		// skin must not be null. clockLabel holds the frame caption (LABEL_FRAME), so it is shown
		// and hidden together with frameField and never appears without its value.
		if (this.skin.isAnimated())
		{
			clockLabel.setVisible(true);
			frameField.setVisible(true);
		}
		else
		{
			clockLabel.setVisible(false);
			frameField.setVisible(false);
		}
	}



	/**
	 * Construct the layout of the StatusBar.
	 * This creates all of the widgets in this component and
	 * adds them to the panel.
	 */
	private void buildLayout()
	{
		String time, suffix;



		// create layout manager
		setLayout(new BorderLayout(1,1));

		// construct clock
		clock = Calendar.getInstance();
		// Minutes are padded to two digits, so 7 past 2 shows as "2:07" rather than "2:7".
		time = String.valueOf( clock.get(clock.MINUTE) );
		if (time.length() == 1)
			time = "0" + time;
		suffix = (clock.get(clock.AM_PM) == 0) ? " AM " : " PM ";
		time = " " + ((clock.get(clock.HOUR) == 0) ? 12 : clock.get(clock.HOUR)) + ":" + time + suffix;

		// frameLabel is the label that shows the time. ClockUpdater rewrites it every 30 seconds.
		frameLabel = new JLabel(time);
		JLabel fpsLabel = new JLabel(TextManager.translate("skinEditor", "LABEL_FPS"));
		// The blank text gives the WEST message label a wide preferred size before any message is
		// set.
		messageLabel = new JLabel("                                                                                       ");
		messageLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		// create statusbar text boxes
		fpsField = new JTextField(15);
		fpsField.setEditable(false);
		JLabel distanceLabel = new JLabel(TextManager.translate("skinEditor", "LABEL_DISTANCE"));
		distanceField = new JTextField(4);
		distanceField.setEditable(false);
		distanceField.setBorder(new BevelBorder(BevelBorder.LOWERED));
		clockLabel = new JLabel(TextManager.translate("skinEditor", "LABEL_FRAME"));
		frameField = new JTextField(3);
		frameField.setEditable(false);
		frameField.setBorder(new BevelBorder(BevelBorder.LOWERED));
		JLabel faceCountLabel = new JLabel(TextManager.translate("skinEditor", "LABEL_FACE_COUNT"));
		faceCountField = new JTextField(4);
		faceCountField.setEditable(false);
		faceCountField.setBorder(new BevelBorder(BevelBorder.LOWERED));
		fpsField.setBorder(new BevelBorder(BevelBorder.LOWERED));
		skinNameField = new JTextField(10);
		skinNameField.setEditable(false);
		skinNameField.setBorder(new BevelBorder(BevelBorder.LOWERED));
		
		// Right-aligned with zero gaps, so the fields sit against the east edge. The order of the
		// add calls is the left-to-right order on screen.
		JPanel northPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));
		northPanel.add(fpsLabel);
		northPanel.add(fpsField);
		northPanel.add(distanceLabel);
		northPanel.add(distanceField);
		northPanel.add(faceCountLabel);
		northPanel.add(faceCountField);
		northPanel.add(clockLabel);
		northPanel.add(frameField);
		northPanel.add(skinNameField);
		
		// A blank spacer that separates the skin name from the time.
		northPanel.add(new JLabel("  "));
		
		northPanel.add(frameLabel);
		
		add(messageLabel, BorderLayout.WEST);
		add(northPanel, BorderLayout.EAST);

	}



	/**
	 * Set the status message.
	 * @param text
	 * 		string to display in the text field.
	 */
	public void setMessage(String text)
	{
		// Four spaces on each side keep the text off the edges. doLayout is called so the label's
		// new preferred width takes effect at once.
		messageLabel.setText("    " + text + "    ");
		doLayout();
		repaint();
	}



	/**
	 * Clear the frames-per-second field.
	 */
	public void clearFps()
	{
		fpsField.setText("");
	}



	/**
	 * Display the current frame rate in frames per second.
	 * 
	 * @param current
	 * 		FPS of the current frame.
	 * @param avg
	 * 		average FPS for the current skin and camera view.
	 */
	public void setFps(float current, float avg)
	{
		// Float.toString prints full float precision, e.g. " 59.8 (cur) 60.0 (avg)".
		fpsField.setText(" " + Float.toString(current) + " (cur) "
			+ Float.toString(avg) + " (avg)");
		repaint();
	}



	/**
	 * Display the current frame number.
	 * 
	 * @param frame
	 * 		integer representing the current frame number in the display controller.
	 */
	public void setFrame(int frame)
	{
		frameField.setText( Integer.toString(frame) );
		repaint();
	}



	/**
	 * Disable the default behaviour of the TAB key.
	 * 
	 * @return false
	 */
	public boolean isFocusTraversable()
	{
		// Returning false keeps the status bar out of the TAB focus cycle.
		return false;
	}



	/**
	 * Set the name of the current skin.
	 * 
	 * @param name
	 * 		string containing the skin's name.
	 */
	public void setSkinName(String name)
	{
		skinNameField.setText(name);
	}



	  /**
     * Set the distance value.
     * 
     * @param distance
     * 		value to set.
     */
    public void setDistance(float distance)
    {
    	// The cast truncates toward zero, so 12.9 shows "12" and -0.5 shows "0".
    	distanceField.setText(Integer.toString((int)distance));
    }
    
    
  
    
    /**
     * Set the number of faces onscreen.
     * 
     * @param count
     * 		count to set.
     */
    public void setFaceCount(int count)
    {
    	faceCountField.setText(Integer.toString(count));
    }
    
    
    
    /**
     * Get the maximum size of the status bar.
     * 
     * @return maximum size.
     */
    public Dimension getMaximumSize()
    {
    	// The same Dimension object is returned on every call, so a caller that changes it also
    	// changes later results.
    	return maxSize;
    }




	/**
	 * A ClockUpdater updates the JLabel containing the clock.
	 *
	 */
	class ClockUpdater
		implements Runnable
	{

		/**
		 * Main method for the thread: wakes up every 30s and updates the display.
		 */
		public void run()
		{
			String time, suffix;

			// The loop has no exit condition, so the thread runs as long as the process does.
			while (true)
			{
				try
				{
					// An interrupt only cuts the wait short. The time is still recomputed and the
					// loop continues.
					Thread.sleep(30000l);
				}
				catch (Exception e)
				{}
				// compute the time
				clock = Calendar.getInstance();
				time = String.valueOf( clock.get(clock.MINUTE) );
				if (time.length() == 1)
					time = "0" + time;
				suffix = (clock.get(clock.AM_PM) == 0) ? " AM " : " PM";
				final String text = " " + ((clock.get(clock.HOUR) == 0) ? 12 : clock.get(clock.HOUR)) + ":" + time + suffix;
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						frameLabel.setText(text);
					}
				});
				repaint();
			}
		}
	}


}
