package muse.editor.skin;

import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import muse.editor.ui.OnlineHelp;
import muse.util.DebugLog;
import muse.util.StringCallback;
import muse.util.TextManager;

/**
 * A SkinLogPane shows the validation and debug logs of the SkinEditor in tabs.
 *
 */
public class SkinLogPane
	extends JTabbedPane
	implements StringCallback
{


	/**
	 * Name of the new skin to be created.
	 */
	private String skinName;
	/**
	 * Parent skin editor component.
	 */
	private SkinEditor parent;
	/**
	 * Array containing the scroll panes.
	 */
	private JScrollPane[] scrollPanes;
	/**
	 * Array of text areas displayed on each of the tabs.
	 */
	private JTextArea[] logAreas;
	/**
	 * Number of tabs in the log pane.
	 */
	public static final int TAB_COUNT = 2;
	/**
	 * Index of the validation tab.
	 */
	public static final int VALIDATION_TAB = 0;
	/**
	 * Index of the debug tab.
	 */
	public static final int DEBUG_TAB = 1;
	/**
	 * Rectangle used for scrolling purposes.
	 */
	private Rectangle scrollRect = new Rectangle();


	/**
	 * Constructor: assigns the field attributes and builds the layout
	 * 
	 * @param name
	 * 		name of the skin to be created.
	 * @param parent
	 * 		parent skin editor component.
	 */
	public SkinLogPane(String name, SkinEditor parent)
	{
		this.skinName = name;
		this.parent = parent;

		// The tabs must exist before this pane registers as the debug listener, because accept
		// writes to logAreas[DEBUG_TAB].
		buildTabs();
		// have the log pane receive debugging information
		DebugLog.setListener(this);
		
		
	}



	/**
	 * Build the tabs and add them to the log pane.
	 */
	private void buildTabs()
	{
		// create text areas and scroll pane for each tab
		logAreas = new JTextArea[TAB_COUNT];
		scrollPanes = new JScrollPane[TAB_COUNT];
		// VALIDATION_TAB and DEBUG_TAB index these arrays, so both must stay below TAB_COUNT.
		for (int i = 0; i < TAB_COUNT; i++)
		{
			logAreas[i] = new JTextArea();
			logAreas[i].setEditable(false);
		}
		// create the scroll panes
		scrollPanes[VALIDATION_TAB] = new JScrollPane(logAreas[VALIDATION_TAB],
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		OnlineHelp.enableHelpKey(logAreas[VALIDATION_TAB], "TAB_VALIDATION");
		scrollPanes[DEBUG_TAB] = new JScrollPane(logAreas[DEBUG_TAB],
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		OnlineHelp.enableHelpKey(logAreas[DEBUG_TAB], "TAB_DEBUG");

		// add the tabs
		add(TextManager.translate("skinEditor", "TAB_VALIDATION"), scrollPanes[VALIDATION_TAB]);
		// Both calls append a tab, so the insertion order gives the validation tab index 0 and the
		// debug tab index 1, matching the constants.
		addTab(TextManager.translate("skinEditor", "TAB_DEBUG"), scrollPanes[DEBUG_TAB]);

		// select the validation tab
		setSelectedIndex(VALIDATION_TAB);
	}


	/**
	 * Append a line of text to the log of the given tab and scroll
	 * to its end.
	 * 
	 * @param index
	 * 		tab on which to append the text.
	 * @param text
	 * 		text to append.
	 */
	public void appendLog(int index, String text)
	{
		// index must be 0 or 1. A newline follows every entry, so an empty string adds a blank
		// line.
		logAreas[index].append(text);
		logAreas[index].append("\n");
		// scroll the text area to the end
		scrollToEnd(index);
	}

	/**
	 * Clear the log associated with the tab number.
	 * 
	 * @param index
	 */
	public final void clearLog(int index)
	{
		logAreas[index].setText("");
	}

	/**
	 * Accept sends strings and loads them into the log pane when they
	 * are passed back from the debugging routine.
	 * 
	 * @param s
	 * 		string to load into the text area.
	 */
	public void accept(String s)
	{
		// Every debug message goes to the debug tab, whichever tab is selected.
		appendLog(DEBUG_TAB, s);
	}
	
	/**
	 * Scroll the text area to the end.
	 * 
	 * @param index
	 * 		index of the tab to operate on.
	 */
	private void scrollToEnd(int index)
	{
		// Any exception while scrolling is swallowed, so appending text never fails because of
		// scrolling.
		try
		{
			// make the end of the last line in the text area visible
			scrollRect.setBounds(0, logAreas[index].getLineEndOffset(logAreas[index].getLineCount() - 1), 1, 1);
			logAreas[index].scrollRectToVisible(scrollRect);
		}
		catch(Exception exc)
		{
		}

		logAreas[index].invalidate();
	}



}
