package muse.util.help;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import muse.util.DebugLog;

/**
 * Shows an HTML help page and follows its links. A page is looked up on the class path first,
 * then as a file path.
 */
public class HelpViewer extends JScrollPane implements HyperlinkListener
{
    private JEditorPane pane = new JEditorPane();

    public HelpViewer(String page)
    {
        pane.setEditable(false);
        pane.addHyperlinkListener(this);
        setViewportView(pane);
        load(page);
    }

    /**
     * Shows the given page; a page that can't be found is logged and leaves the view as it was.
     */
    public void load(String page)
    {
        URL url = HelpViewer.class.getClassLoader().getResource(page);
        try
        {
            if (url == null)
            {
                url = new File(page).toURI().toURL();
            }
            pane.setPage(url);
        }
        catch (IOException e)
        {
            DebugLog.warnWithException("HelpViewer: cannot show " + page, e);
        }
    }

    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null)
        {
            try
            {
                pane.setPage(e.getURL());
            }
            catch (IOException ex)
            {
                DebugLog.warnWithException("HelpViewer: cannot follow " + e.getURL(), ex);
            }
        }
    }
}
