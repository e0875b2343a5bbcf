/*
 * Builds the admin console window: a tabbed pane whose first tab is a read-only console text area,
 * a CommandField along the bottom, and a File menu. Typed commands go through CommandField to the
 * CommandProcessor, and the results come back through echoCommand and printLine, which append to
 * the console and keep it scrolled to the end. When a response is a script, it opens as an extra
 * editable tab titled entity[operation], and getScriptText later finds that tab by the same title
 * to read its text back. Window moves and resizes are written into the shared settings Properties
 * with a CHANGED flag, the same object SettingsDialog edits.
 */
package muse.console;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import muse.admin.client.CommandProcessor;

//-----------------------------------------------------------------------------

public class MainFrame
    extends JFrame
    implements Runnable, ActionListener, ComponentListener
{
    //-------------------------------------------------------------------------
    // states

    private Properties       settings;
    /**
     * The same processor is passed to the CommandField and is also called directly by the Connect
     * and Exit menu items.
     */
    private CommandProcessor commands;

    /**
     * Starts as log.txt in the working directory and is replaced by whatever file the user picks
     * in saveLog, so the next save dialog starts from that choice.
     */
    private File             logFile;
    private Container        contentPane;
    /**
     * Holds the console at index 0 plus one tab per opened script; tab titles double as lookup
     * keys for getScriptText.
     */
    private JTabbedPane      tabs;
    private JScrollPane      consoleScroll;
    private JTextArea        spareArea;
    private JTextArea        console;
    private CommandField     commandField;
    /**
     * Reused by scrollToEnd on every call instead of allocating a new rectangle for each appended
     * line.
     */
    private Rectangle        visibleRect = new Rectangle();

    //-------------------------------------------------------------------------
    // constructor

    public MainFrame(Properties settings, CommandProcessor commands)
    {
        //
        logFile = new File(System.getProperty("user.dir") + "/log.txt");

        //
        this.settings = settings;
        this.commands = commands;

        // Must run after settings and commands are assigned, because initUi reads window bounds
        // from settings and hands commands to the new CommandField.
        initUi();
    }

    //-------------------------------------------------------------------------

    public void run()
    {

    }

    //.........................................................................
    // script editor

    void openScript(String[] response)
    {
        //
        StringTokenizer tok = new StringTokenizer(response[0]);

        //
        if (!tok.nextToken().equals("-*-*->>"))
        {
            // The first line is expected to look like "-*-*->> operation entity <<"; anything else
            // is only reported on standard output and no tab is opened.
            System.out.println("NOT A SCRIPT!  : ");
            return;
        }

        // Tokens are split on whitespace, so "-*-*->> edit room <<" gives operation "edit" and
        // entityName "room"; the trailing "<<" is not read.
        String operation  = tok.nextToken();
        String entityName = tok.nextToken();

        System.out.println("MainFrame: starting editor for script :  " + entityName +":" + operation);

        // Must use the same "entity[operation]" format as getScriptText, e.g. "room[edit]", or the
        // tab cannot be found again.
        String tabName = entityName + "[" + operation + "]";

        JTextComponent area = newTextComponent();
        // Every call adds a new tab, even when one with the same title already exists; indexOfTab
        // returns the first match.
        tabs.addTab(tabName, area);
        tabs.setSelectedComponent(area);

        String text = "";
        // Starts at 1 to skip the header line; every remaining line gets its own newline, so the
        // text ends with one.
        for (int i = 1; i < response.length; i++)
        {
            text += response[i] + "\n";
        }
        area.setText(text);
    }

    /**
     * returns the text of the script tab for given entity and operation,
     * or null, if unable to find associated tab.
     */
    public String getScriptText(String entityName, String operation)
    {
        //
        String tabName = entityName + "[" + operation + "]";

        //
        int index = tabs.indexOfTab(tabName);

        // indexOfTab yields -1 when no tab carries this exact title.
        if (index == -1)
        {
            System.out.println("MainFrame: unable to find tab: " + tabName);
            return null;
        }
        else
        {
            // Script tabs are added directly as text components by openScript, which is what makes
            // this cast hold for a title in the entity[operation] form.
            JTextComponent area = (JTextComponent)tabs.getComponentAt(index);

            return area.getText();
        }
    }

    //.........................................................................
    //
    // Handles the menu commands.

    public void actionPerformed(ActionEvent event) {

        String  command = event.getActionCommand();

        // Only the File menu items set commands with these prefixes, and each is told apart by its
        // suffix.
        if (command.startsWith("MENU-")) {

            if (command.startsWith("MENU-FILE-")) {

                if (command.endsWith("-CONNECT")) {

                    // Only the first line of the connect response is printed; any further lines
                    // are dropped.
                    echoCommand("connect");
                    printLine(commands.handleCommand("connect")[0]);
                    return;
                }

                if (command.endsWith("-SETTINGS")) {

                    new SettingsDialog(this, settings);
                    return;
                }

                // SAVELOG and CLEARLOG do not return, but the suffixes are distinct, so none of
                // the later checks can also match.
                if (command.endsWith("-SAVELOG")) {
                    saveLog();
                }

                if (command.endsWith("-CLEARLOG")) {
                    console.setText("");
                }

                if (command.endsWith("-EXIT")) {
                    // The response to quit is ignored; whatever happens next depends on the
                    // processor.
                    commands.handleCommand("quit");
                    return;
                }
            }
        }
    }

    private void saveLog()
    {
        //
        JFileChooser ch = new JFileChooser();
        // Given a file rather than a directory, JFileChooser opens in that file's parent
        // directory.
        ch.setCurrentDirectory(logFile);
        ch.setSelectedFile(logFile);

        if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // The chosen file is kept as the default even if the user then declines to overwrite it.
        logFile = ch.getSelectedFile();
        if (logFile == null) {
            return;
        }

        if (logFile.exists()) {

            // The confirm dialog offers Yes, No and Cancel; anything but Yes, including closing
            // it, aborts the save.
            if (JOptionPane.showConfirmDialog(this, "Do you want to overwrite the existing file?") != JOptionPane.YES_OPTION) {
                return;
            }
        }

        try {

            PrintWriter pw = new PrintWriter(
                new BufferedOutputStream(
                    new FileOutputStream(logFile)));

            pw.write(console.getText());
            // PrintWriter swallows I/O errors, so checkError (which also flushes) is the only way
            // to see a failed write; it is read before close so the result covers the written
            // text.
            boolean failed = pw.checkError();
            pw.close();
            if (failed) {
                // Turning the flag into an exception sends write failures to the same error dialog
                // as a failure to open the file.
                throw new IOException("Write failed: " + logFile);
            }

            JOptionPane.showMessageDialog(this,
                "Log saved into " + logFile,
                "Note",
                JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception e) {

            JOptionPane.showMessageDialog(this,
                "Error while writing to file.\n" + e.toString(),
                "Error",
                JOptionPane.ERROR_MESSAGE);

            return;
        }
    }

    //.........................................................................

    void echoCommand(String command)
    {
        // Each echoed command is preceded by a blank line and marked with ">>> " so it stands
        // apart from its output.
        console.append("\n>>> " + command + "\n");
        scrollToEnd();
    }

    //.........................................................................
    /**
     * Scrolls the console down to its end.
     */
    //
    private void scrollToEnd() {

        try {
            // modelToView at the document length gives the rectangle at the end of the text; any
            // exception here is ignored, so a failed scroll never stops text from being appended.
            visibleRect.setBounds(console.modelToView(console.getDocument().getLength()));
            console.scrollRectToVisible(visibleRect);
        }
        catch (Exception e) {}

        console.invalidate();
    }

    //.........................................................................

    public void printLine(String line) {

        // Unlike echoCommand, this also forces the scroll bars, pinning the view to the
        // bottom-left so wrapped or wide output starts at the left edge.
        console.append(line + "\n");
        scrollToEnd();

        // scroll to the bottom and reset the horizontal scroll bar to the very left position
        JScrollBar scrollBar = consoleScroll.getVerticalScrollBar();
        scrollBar.setValue(scrollBar.getMaximum());
        scrollBar = consoleScroll.getHorizontalScrollBar();
        scrollBar.setValue(scrollBar.getMinimum());
    }

    //-------------------------------------------------------------------------

    private void initUi()
    {
        //
        addComponentListener(this);

        //
        contentPane = getContentPane();

        // Set window size
        int width  = Integer.parseInt(settings.getProperty("winWidth" , "600"));
        // Missing keys fall back to a 600x400 window at 40,40; a stored value that is not an
        // integer makes parseInt throw and the frame fail to build.
        int height = Integer.parseInt(settings.getProperty("winHeight", "400"));
        setBounds(Integer.parseInt(settings.getProperty("winPosX", "40")),
                  Integer.parseInt(settings.getProperty("winPosY", "40")),
                  width, height);

        // menu
        JMenuBar menuBar = new JMenuBar();
        JMenu menu;
        JMenuItem menuItem;

        // Each item's action command starts with MENU-FILE- and ends with the suffix that
        // actionPerformed matches.
        menu = new JMenu("File");
        {
            menuItem = new JMenuItem("Connect");
            menuItem.setActionCommand("MENU-FILE-CONNECT");
            menuItem.addActionListener(this);
            menu.add(menuItem);

            menuItem = new JMenuItem("Settings...");
            menuItem.setActionCommand("MENU-FILE-SETTINGS");
            menuItem.addActionListener(this);
            menu.add(menuItem);

            menuItem = new JMenuItem("Save log...");
            menuItem.setActionCommand("MENU-FILE-SAVELOG");
            menuItem.addActionListener(this);
            menu.add(menuItem);

            menuItem = new JMenuItem("Clear log");
            menuItem.setActionCommand("MENU-FILE-CLEARLOG");
            menuItem.addActionListener(this);
            menu.add(menuItem);

            menuItem = new JMenuItem("Exit");
            menuItem.setActionCommand("MENU-FILE-EXIT");
            menuItem.addActionListener(this);
            menu.add(menuItem);
        }

        menuBar.add(menu);

        setJMenuBar(menuBar);

        //
        contentPane.setLayout(new BorderLayout());

        //
        tabs = new JTabbedPane(SwingConstants.BOTTOM);

        //
        console = new JTextArea();
        console.setFont(new Font("monospaced", Font.PLAIN, 12));
        // Read-only, so only appends from echoCommand and printLine change the console.
        console.setEditable(false);
        console.setLineWrap(true);

        //
        consoleScroll = new JScrollPane(console);
        // Both the scroll pane and the text area refuse focus on click, so typing stays in the
        // command field.
        consoleScroll.setRequestFocusEnabled(false);
        console.setRequestFocusEnabled(false);

        // command line
        commandField = new CommandField(this, commands);

        //
        tabs.addTab("Console", consoleScroll);

        // Add the output panel and the command line to the layout.
        contentPane.add(tabs, BorderLayout.CENTER);
        contentPane.add(commandField, BorderLayout.SOUTH);

        // Show the main window.
        setVisible(true);

        // grab focus for command field.
        commandField.grabFocus();
    }

    //-------------------------------------------------------------------------
    //

    private JTextComponent newTextComponent()
    {
        // A plain JTextArea is editable by default, so the user can change a script before
        // getScriptText reads it back.
        return new JTextArea();
    }

    //-------------------------------------------------------------------------
    //

    public void componentHidden(ComponentEvent event)
    {
    }

    /**
     * Stores the new position as strings and marks the settings as changed, the same way
     * SettingsDialog does when OK is pressed.
     */
    public void componentMoved(ComponentEvent event)
    {
        //
        Point location = new Point();
        this.getLocation(location);

        //
        settings.setProperty("winPosX", String.valueOf(location.x));
        settings.setProperty("winPosY", String.valueOf(location.y));
        settings.setProperty("CHANGED", "true");
    }

    /**
     * Stores the whole frame size, so the values read back by initUi restore the same outer window
     * size.
     */
    public void componentResized(ComponentEvent event)
    {
        //
        Dimension size = new Dimension();
        this.getSize(size);

        //
        settings.setProperty("winWidth" , String.valueOf(size.width));
        settings.setProperty("winHeight", String.valueOf(size.height));
        settings.setProperty("CHANGED", "true");
    }

    public void componentShown(ComponentEvent event)
    {
    }

    //-------------------------------------------------------------------------
    //.........................................................................

    static class ConsoleArea
        extends JTextArea
    {
        //---------------------------------------------------------------------
        //

        private final MainFrame frame;

        //---------------------------------------------------------------------
        //

        ConsoleArea(MainFrame frame)
        {
            // Not focus traversable, so tabbing skips this area.
            this.frame = frame;
        }

        //---------------------------------------------------------------------
        // not focus traversable

        public boolean isFocusTraversable()
        {
            return false;
        }
    }

    //.........................................................................
}

//-----------------------------------------------------------------------------
