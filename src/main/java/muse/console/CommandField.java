package muse.console;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import muse.admin.client.CommandProcessor;
import muse.util.RingBuffer;

/**
 * Single-line command input with a history of entered commands, browsed with the Up and Down keys.
 */
class CommandField
    extends JTextField
    implements ActionListener, KeyListener
{
    //-------------------------------------------------------------------------
    // states

    private MainFrame        frame;
    private CommandProcessor commands;
    private RingBuffer       history;
    /**
     * Number of steps back from the newest entry; 0 means not browsing.
     */
    private int              historyIndex;


    //-------------------------------------------------------------------------
    // constructors

    CommandField(MainFrame frame, CommandProcessor commands)
    {
        //
        this.frame    = frame;
        this.commands = commands;
        // The history holds at most 100 commands.
        this.history  = new RingBuffer(100, false);

        // Visual configuration.
        configure();
    }

    //-------------------------------------------------------------------------
    // key strokes

    public void keyPressed(KeyEvent e)
    {
    }

    public void keyReleased(KeyEvent e)
    {
        //
        int size = history.size();

        // With 3 entries, Up gives index 1 and reads position 2, another Up reads position 1; Up
        // stops at index 3 (position 0). Down from index 2 gives 1 and reads position 3-1 = 2.
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_UP:
                historyIndex++;
                if (historyIndex > size)
                {
                    historyIndex = size;
                }
                setText((String)history.get(size - historyIndex));
                break;

            case KeyEvent.VK_DOWN:
                historyIndex--;
                if (historyIndex < 0)
                {
                    historyIndex = 0;
                    break;
                }
                setText(historyIndex == 0 ? "" : (String)history.get(size - historyIndex));
                break;
        }
    }

    public void keyTyped(KeyEvent e)
    {
    }

    //-------------------------------------------------------------------------

    public void actionPerformed(ActionEvent actionEvent)
    {
        //
        String cmd = actionEvent.getActionCommand().trim();

        // Blank or whitespace-only input is neither sent nor stored in the history.
        if (cmd.length() == 0)
        {
            return;
        }

        // Add the command to the command line history and reset the history pointer.
        history.add(cmd);
        // The next Up starts again from the newest command.
        historyIndex = 0;


        //
        if (cmd.startsWith("."))
        {
            // A leading dot is stripped before dispatch but kept in the history, e.g. ".look" is
            // sent as "look".
            cmd = cmd.substring(1);
        }

        //
        String[] response = commands.handleCommand(cmd);

        // When the command is a valid command, echo the command to the output pane.
        setText("");
        // A null response means the processor rejected the command.
        if (response != null)
        {
            frame.echoCommand(cmd);

            // Print the output to the output pane.
            for (int i = 0; i < response.length; i++)
            {
                frame.printLine(response[i]);
            }

            // A response whose first line is framed by "-*-*->> " and " <<" also opens a script
            // editor tab.
            if (response[0].startsWith("-*-*->> ") && response[0].endsWith(" <<"))
            {
                System.out.println("CL: It's a script!");
                frame.openScript(response);
            }
        }
        else
        {
            frame.echoCommand("INVALID COMMAND: " + cmd);
        }
    }

    //-------------------------------------------------------------------------
    // Visual configuration.

    private void configure()
    {
        // React to the entered command.
        addActionListener(this);

        // Set the border around the command line (cosmetics only).
        setBorder(new BevelBorder(BevelBorder.LOWERED));

        // We want to know when the cursor keys are released.
        addKeyListener(this);
    }

    //-------------------------------------------------------------------------
    /**
     * Always accepts the default focus.
     *
     * @return Always true.
     */
    //
    public boolean requestDefaultFocus() {
        return true;
    }
}
