/*
 * Wraps a single JavaHelp help set and its broker behind static methods. init builds the one
 * instance and finds the help set through the class loader. A second init throws because the
 * constructor refuses to run while an instance exists. Every other method first checks the
 * instance and its broker, so none of them does anything until init has succeeded.
 */
package muse.editor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.io.File;
import java.net.URL;

import javax.help.BadIDException;
import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;

import muse.util.DebugLog;

public class OnlineHelp
{
	private static OnlineHelp instance = null;

	private static String helpRoot;

	private HelpSet helpSet;
	private HelpBroker helpBroker;

	private OnlineHelp() {}


	private OnlineHelp(String helpSetStr, String helpRoot) throws Exception
	{
		if (instance != null)
		{
			throw new Exception("An instance of OnlineHelp already exists!");
		}
		OnlineHelp.helpRoot = helpRoot;

		// Backslashes become slashes because class-loader resource names use '/': 'help\main.hs'
		// is looked up as 'help/main.hs'.
		String helpSetFile = (new File(helpSetStr)).getPath().replace('\\', '/');
		URL hsURL;
		hsURL = HelpSet.findHelpSet(getClass().getClassLoader(), helpSetFile);

		helpSet = new HelpSet(null, hsURL);
		helpBroker = helpSet.createHelpBroker();

		instance = this;
	}

	public final static void init(String helpSetStr, String helpRoot) throws Exception
	{
		instance = new OnlineHelp(helpSetStr, helpRoot);

		if ( instance != null && instance.helpBroker != null)
		{
			DebugLog.debugPrint("OnlineHelp: loaded help set " + helpSetStr);
		}
		else
		{
			DebugLog.warn("OnlineHelp: could not load help set " + helpSetStr + "\nAll help will be DISABLED");
		}
	}

	public final static void setWindowBounds(Dimension screenSize, Point loc)
	{
		if ( instance != null && instance.helpBroker != null)
		{
			instance.helpBroker.setSize(screenSize);
			instance.helpBroker.setLocation(loc);
		}
	}

	public final static void setFont(Font font)
	{
		if ( instance != null && instance.helpBroker != null)
		{
			instance.helpBroker.setFont(font);
		}
	}

	public final static void enableHelpKey(Component component, String helpItem)
	{
		if ( instance != null && instance.helpBroker != null)
		{
			instance.helpBroker.enableHelpKey(component, helpItem, instance.helpSet);
		}
	}

	/**
	 * Only tags the component through CSH and does not use the broker, but like the others it does
	 * nothing before a successful init.
	 */
	public final static void setHelpId(Component component, String helpID)
	{
		if ( instance != null && instance.helpBroker != null)
		{
			CSH.setHelpIDString(component, helpID);
		}
	}

	public final static void enableHelpOnButton(Component component, String helpItem)
	{
		if ( instance != null && instance.helpBroker != null)
		{
			instance.helpBroker.enableHelpOnButton(component, helpItem, instance.helpSet);
		}
	}

	/**
	 * An id the help set does not know makes setCurrentID throw BadIDException, so the window is
	 * not shown.
	 */
	public final static void showHelp(String helpItem) throws BadIDException
	{
		if ( instance != null && instance.helpBroker != null)
		{
			instance.helpBroker.setCurrentID(helpItem);
			instance.helpBroker.setDisplayed(true);
		}
	}
}
