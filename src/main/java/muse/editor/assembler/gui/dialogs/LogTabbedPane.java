package muse.editor.assembler.gui.dialogs;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import muse.editor.assembler.gui.Assembler;
import muse.util.DebugLog;
import muse.util.StringCallback;
import muse.util.TextManager;

/**
 * Tabbed log view with compilation, validation and debug tabs.
 * Registers itself as the debug log listener so that debug text
 * is funneled to the debug tab.
 *
 */
public class LogTabbedPane extends JTabbedPane
    implements StringCallback {
 
    private String logName = null;
    private Assembler parent;
    private JScrollPane[] scrollPanes = null;
    private JTextArea[] logAreas = null;
    /**
     * Tab indices follow the add order in buildTabs; TAB_COUNT sizes both arrays.
     */
    public static final int TAB_COUNT      = 3;
    public static final int TAB_COMPILATION = 0;
    public static final int TAB_VALIDATION = 1;
    public static final int TAB_DEBUG      = 2;
    
    public LogTabbedPane(String author, Assembler mgr) {
	super();
	logName = author;
	parent = mgr;
	// Runs before the listener registration below, so accept always finds the text areas created.
	buildTabs();

	/* Register as the debug log listener */
	DebugLog.setListener(this);
     }

    /**
     * Builds scroll panes and text areas
     */
    private void buildTabs() {
	   
	logAreas = new JTextArea[TAB_COUNT];
	scrollPanes = new JScrollPane[TAB_COUNT];
	
	// Create the scrollpane and text area for each tab
	for(int i = 0; i < TAB_COUNT; i++) {
	    logAreas[i] = new JTextArea();
	    // Read-only; text arrives only through appendLog and clearLog.
	    logAreas[i].setEditable(false);
	}
	
	scrollPanes[0]  = new JScrollPane(logAreas[0], ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	scrollPanes[1]  = new JScrollPane(logAreas[1], ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	scrollPanes[2]  = new JScrollPane(logAreas[2], ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	
	// The add order must match the TAB_ constants, because appendLog indexes by them.
	this.add( 
	    TextManager.translate("worldAssembler", "LOG_TAB_COMPILATION"), 
	    scrollPanes[TAB_COMPILATION] );  
	this.addTab( 
	    TextManager.translate("worldAssembler", "LOG_TAB_VALIDATION"), 
	    scrollPanes[TAB_VALIDATION] );
	this.addTab( 
	    TextManager.translate("worldAssembler", "LOG_TAB_DEBUG"), 
	scrollPanes[TAB_DEBUG] );
	// The debug tab is selected at start.
	this.setSelectedIndex(TAB_DEBUG);
    }

    /**
     * Appends the string to the specified area; specified area
     * should be one of the identifiers in this class.
     */
    public void appendLog(int area, String str) {
	// An area outside 0..2 throws ArrayIndexOutOfBoundsException. Each message is ended by a
	// newline.
	logAreas[area].append(str);
	logAreas[area].append("\n");
    }
    
    /**
     * Convenience method for clearing the log in the specified area.
     */
    public final void clearLog(int area) {
	logAreas[area].setText("");
    }
	    
    /**
     * Implementation method for muse.util.StringCallback.  Appends
     * the message to the debug log.
     */
    public void accept(String str) {

       // Every debug message lands on the debug tab.
       appendLog(TAB_DEBUG, str);
    }

}
// end of class
