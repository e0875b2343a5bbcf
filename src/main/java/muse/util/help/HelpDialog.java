package muse.util.help;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * Creates an appropriate JDialog and holds a HelpViewer.
 */
public class HelpDialog extends JDialog
{
    private Frame parent;

    private JComponent contentPane;

    private HelpViewer viewer;

    /**
     * Creates a HelpDialog with the specified parent.
     *
     * @param parent The parent frame.
     */
    public HelpDialog(Frame parent)
    {
        super(parent, "Help Viewer");
        this.parent = parent;
        initLayout();
    }

    /**
     * Shows the specified help page.
     * @param destination the help page to show.
     */
    public void showHelp(String destination)
    {
        // The viewer is built on the first call, replacing whatever the content pane held. Later
        // calls reuse it and only load the new page.
        if (viewer == null)
        {
            contentPane.removeAll();
            viewer = new HelpViewer(destination);
            contentPane.add(viewer, BorderLayout.CENTER);
        }
        else
            viewer.load(destination);
        setVisible(true);
    }

    /**
     * Initialize the layout and size of the dialog.
     */
    private void initLayout()
    {
        contentPane = (JComponent) getContentPane();
        contentPane.setLayout(new BorderLayout());
        // Fixed starting size of 800 by 550 pixels.
        setSize(800, 550);
    }
}
