package muse.editor.particle;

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
 *
 * StatusBar<br>
 * A status bar showing a status message, the frames per second and the time.
 */
public class StatusBar extends JPanel
{
	/**
	 * Fixed cap of 2000 by 40 pixels, returned by getMaximumSize.
	 */
	private Dimension maximumSize= new Dimension(2000, 40);
	private JTextField fpsField;
	private JLabel timeLabel;
	private JLabel statusLabel;
	private Calendar myCal;

	public StatusBar()
	{
		super();
		buildLayout();
		// Updates the clock every 30 seconds for the life of the program. Until the first update,
		// the label shows the time set in buildLayout.
		Thread clockUpdater = new Thread(new ClockUpdater());
		clockUpdater.start();
	}

	private void buildLayout()
	{
		this.setLayout(new BorderLayout(1, 1));
		myCal= Calendar.getInstance();

		//Compute the time
		String totalMinutes = String.valueOf(myCal.get(Calendar.MINUTE));
		if (totalMinutes.length() == 1)
		{ //append a 0 for proper formatting:  4:5 -> 4:05
			totalMinutes = new StringBuffer().append("0").append(totalMinutes).toString();
		}
		// HOUR runs 0 to 11 and 0 is shown as 12, so 2:05 in the afternoon reads " 2:05 PM ".
		timeLabel= new JLabel(new StringBuffer().append(" ").append(String.valueOf(myCal.get(Calendar.HOUR) == 0 ? 12 : myCal.get(Calendar.HOUR))).append(":").append(totalMinutes).append((myCal.get(Calendar.AM_PM) == 0) ? " AM " : " PM ").toString());

		JLabel fpsLabel= new JLabel(" FPS ");
		// The run of spaces gives the label its initial width before any status is set.
		statusLabel= new JLabel("                                                                                       ");
		statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		//FPS Text Field
		fpsField= new JTextField(6);
		fpsField.setHorizontalAlignment(SwingConstants.RIGHT);
		fpsField.setEditable(false);

		//Set the border
		fpsLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		fpsField.setBorder(new BevelBorder(BevelBorder.LOWERED));
		timeLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));

		JPanel myPanel= new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		myPanel.add(fpsLabel);
		myPanel.add(fpsField);
		myPanel.add(timeLabel);

		this.add(statusLabel, BorderLayout.WEST);
		this.add(myPanel, BorderLayout.EAST);
	}

	/**
	 * Fills the status bar with text
	 *
	 * @param status - the message we want to display
	 */
	public void setStatusText(String status)
	{
		// Padded by four spaces on each side. doLayout follows because the text width changes.
		statusLabel.setText(new StringBuffer().append("    ").append(status).append("    ").toString());
		doLayout();
		repaint();
	}

	/**
	 * Updates the frames-per-second display
	 *
	 * @param fps the frames-per-second
	 */
	public void setFpsText(float fps)
	{
		fpsField.setText(Float.toString(fps));
		repaint();
	}

	/** Refreshes the time label every 30 seconds. */
	class ClockUpdater implements Runnable
	{
		public void run()
		{
			while (true)
			{
				try
				{
					// An interrupted sleep is ignored and the loop carries on; the thread never
					// ends.
					Thread.sleep(30 * 1000);
				}
				catch (Exception e)
				{
				}
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						myCal= Calendar.getInstance();
						//Compute the time
						String totalMinutes = String.valueOf(myCal.get(Calendar.MINUTE));
						if (totalMinutes.length() == 1)
						{ //append a 0 for proper formatting:  4:5 -> 4:05
							totalMinutes = new StringBuffer().append("0").append(totalMinutes).toString();
						}
						timeLabel.setText(new StringBuffer().append(" ").append(String.valueOf(myCal.get(Calendar.HOUR) == 0 ? 12 : myCal.get(Calendar.HOUR))).append(":").append(totalMinutes).append((myCal.get(Calendar.AM_PM) == 0) ? " AM " : " PM").toString());
						repaint();
					}
				});
			}
		}
	}

	/**
	 * Declares that we are not focusable
	 *
	 * @return <code>false</code> We are not focusable
	 */
	public boolean isFocusTraversable()
	{
		// Kept out of keyboard focus traversal.
		return false;
	}

	/**
	 * Returns the size that we want to be.
	 *
	 * @return the maximum size of the status bar.
	 */
	public Dimension getMaximumSize()
	{
		return maximumSize;
	}

}
