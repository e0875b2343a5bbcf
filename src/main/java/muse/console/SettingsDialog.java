/*
 * Shows a modal dialog for editing six connection settings held in the shared Properties object.
 * The constructor builds the layout and then calls setVisible(true), which blocks because the
 * dialog is modal, so creating the dialog returns only after OK, Cancel or closing the window. OK
 * copies every field back into the properties and sets CHANGED to "true"; Cancel and closing the
 * window discard the edits.
 */
package muse.console;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/* package */ class SettingsDialog
    extends JDialog
    implements ActionListener
{
    //-------------------------------------------------------------------------
    // states

    private Container   contentPane;
    /**
     * Kept only so buildLayout can position the dialog relative to the main window.
     */
    private JFrame      parent;

    private Properties  settings;

    private JTextField  serverField;
    private JTextField  portField;
    private JTextField  usernameField;
    private JTextField  passwordField;
    private JTextField  wizNameField;
    private JTextField  languageField;

    //-------------------------------------------------------------------------
    // constructors

    SettingsDialog(JFrame parent, Properties settings)
    {
        //
        super(parent, "Settings...", true);

        // Both must be set before buildLayout, which reads settings for the initial field values
        // and parent for placement.
        this.parent   = parent;
        this.settings = settings;

        buildLayout();
    }

    //-------------------------------------------------------------------------
    //

    public void actionPerformed(ActionEvent actionEvent) {

        String  cmd = actionEvent.getActionCommand();

        // These strings come from the action commands set on the two buttons in buildLayout.
        if (cmd.equals("OK")) {
            saveSettings();
            // Hiding first and then disposing releases the dialog's native resources; the dialog
            // cannot be shown again afterwards.
            setVisible(false);
            dispose();
        }
        else if (cmd.equals("CANCEL")) {
            setVisible(false);
            dispose();
        }
    }

    //-------------------------------------------------------------------------
    // copy from the dialog fields into the properties

    private void saveSettings()
    {
        // Every field is written even if untouched, so a key that was missing before becomes an
        // empty string after OK.
        settings.setProperty("worldServerName", serverField   .getText());
        settings.setProperty("worldAdminPort",  portField     .getText());
        settings.setProperty("username",        usernameField .getText());
        settings.setProperty("password",        passwordField .getText());
        settings.setProperty("wizName",         wizNameField  .getText());
        settings.setProperty("language",        languageField .getText());
        // Marks the settings as modified, matching what MainFrame does when the window moves or is
        // resized.
        settings.setProperty("CHANGED", "true");
    }

    //-------------------------------------------------------------------------
    // build main layout

    private void buildLayout()
    {
        // Get the content pane for easy access.
        contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(parent);

        //.....................................................................
        // dlg. fields

        portField       = new JTextField(settings.getProperty("worldAdminPort"),  10);
        serverField     = new JTextField(settings.getProperty("worldServerName"), 10);

        usernameField   = new JTextField(settings.getProperty("username"),        10);
        passwordField   = new JTextField(settings.getProperty("password"),        10);
        wizNameField    = new JTextField(settings.getProperty("wizName"),         10);
        languageField   = new JTextField(settings.getProperty("language"),        10);

        //
        JPanel panel = new JPanel();
        // One column with as many rows as needed; labels here and fields in panel2 are added in
        // the same order, so row n of each lines up, whatever order the fields were created in.
        panel.setLayout(new GridLayout(0, 1));

        panel.add(new JLabel("Server: "));
        panel.add(new JLabel("Port: "));
        panel.add(new JLabel("Username: "));
        panel.add(new JLabel("Password: "));
        panel.add(new JLabel("wizName: "));
        panel.add(new JLabel("Language: "));

        //
        JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayout(0, 1));

        panel2.add(serverField);
        panel2.add(portField);
        panel2.add(usernameField);
        panel2.add(passwordField);
        panel2.add(wizNameField);
        panel2.add(languageField);

        //
        JPanel panel3 = new JPanel();
        // A 20-pixel empty margin on every side of the label and field grid.
        panel3.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        panel3.setLayout(new BorderLayout());
        panel3.add(panel,  BorderLayout.CENTER);
        panel3.add(panel2, BorderLayout.EAST);

        //
        contentPane.add(panel3, BorderLayout.CENTER);

        //.....................................................................
        // ok/cancel buttons

        //
        JButton button1 = new JButton("OK");
        button1.setActionCommand("OK");
        button1.addActionListener(this);

        //
        JButton button2 = new JButton("Cancel");
        button2.setActionCommand("CANCEL");
        button2.addActionListener(this);

        //
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(button1);
        buttonPanel.add(button2);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        // Display the dialog.
        pack();
        // Because the dialog is modal, this call does not return until the dialog is closed.
        setVisible(true);

    }

    //-------------------------------------------------------------------------
}

//-----------------------------------------------------------------------------
