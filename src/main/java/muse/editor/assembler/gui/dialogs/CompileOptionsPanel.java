package muse.editor.assembler.gui.dialogs;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import muse.editor.assembler.gui.Assembler;
import muse.editor.assembler.model2.CompilerSettings;
import muse.editor.ui.OnlineHelp;
import muse.util.TextManager;

/**
 * The options dialog.
 */
public class CompileOptionsPanel
    extends JPanel
    implements ActionListener
{
    // The owner's name that uses this class.
    private String ownerName;

    // Handle to the parent's frame.
    private Assembler parent;

    // The associated dialog instance.
    private JDialog dialog = null;

    // The option panel's that will contain the sub-panels.
    private JOptionPane optionPane;
    private JPanel generalPanel;
    private JPanel lightsPanel;
    private JButton[] buttons;

    // General Options.
    private JCheckBox localeCheckBox, lightsCheckBox, saveSoulsCheckBox, resetAiCheckBox;

    public CompileOptionsPanel(String ownerName, Assembler parent)
    {
        // Initialize the class.
        this.ownerName = ownerName;
        this.parent = parent;

        // Build the dialog.
        buildUi();
    }

    /**
     * Build the dialog.
     */
    private void buildUi()
    {
        // Order matters: buttons[0] is the compile button, toggled at the end of actionPerformed
        // and used as the initial option in show().
        buttons = new JButton[4];
        // Compile, settings, cancel and help buttons.
        buttons[0] = new JButton(TextManager.translate("worldAssembler", "BTN_COMPILE"));
        buttons[0].setActionCommand("BTN_COMPILE");
        buttons[0].addActionListener(this);

        buttons[1] = new JButton(TextManager.translate("worldAssembler", "BTN_SETTINGS"));
        buttons[1].setActionCommand("BTN_SETTINGS");
        buttons[1].addActionListener(this);

        buttons[2] = new JButton(TextManager.translate("worldAssembler", "BTN_CANCEL"));
        buttons[2].setActionCommand("BTN_CANCEL");
        buttons[2].addActionListener(this);

        buttons[3] = new JButton(TextManager.translate("worldAssembler", "BTN_HELP"));
        // The help button gets no action command or listener here; its behaviour comes from
        // OnlineHelp alone.
        OnlineHelp.enableHelpOnButton(buttons[3], "top");

        // Build our check boxes.
        localeCheckBox = new JCheckBox(TextManager.translate("worldAssembler", "LOCALE_TAB"), true);
        localeCheckBox.setActionCommand("LOCALE_TAB");
        localeCheckBox.addActionListener(this);
        // Starts unchecked, but loadOptions sets it from the settings every time the dialog is
        // shown.
        lightsCheckBox = new JCheckBox(TextManager.translate("worldAssembler", "LIGHTS_TAB"), false);
        lightsCheckBox.setActionCommand("LIGHTS_TAB");
        lightsCheckBox.addActionListener(this);
        // These two boxes have no listener, so toggling them never reaches actionPerformed.
        saveSoulsCheckBox = new JCheckBox(TextManager.translate("worldAssembler", "SAVE_ONLY_SOULS"));
        resetAiCheckBox = new JCheckBox(TextManager.translate("worldAssembler", "KEEP_AI"));

        // General Settings.
        generalPanel = new JPanel();
        generalPanel.setBorder(BorderFactory.createLineBorder(Color.darkGray, 1));
        generalPanel.setLayout(new GridLayout(0, 2));
        // The indent is the FlowLayout gap placed before the component: 4 pixels for top-level
        // boxes, 25 so the two locale sub-options sit further right beneath it.
        addRow(generalPanel, 4, localeCheckBox);
        addRow(generalPanel, 25, saveSoulsCheckBox);
        addRow(generalPanel, 25, resetAiCheckBox);

        // Lights settings.
        lightsPanel = new JPanel();
        lightsPanel.setLayout(new GridLayout(0, 2));
        addRow(lightsPanel, 4, lightsCheckBox);

        // set the layout.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(generalPanel);
        add(lightsPanel);
    }

    /**
     * Add a row to a panel.
     */
    private void addRow(JPanel panel, int indent, JComponent componentA)
    {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, indent, 1));
        p.add(componentA);
        panel.add(p);
        // The empty panel fills the second grid column, so each component takes a full row of the
        // two-column grid.
        panel.add(new JPanel());
    }

    /**
     * Update the dependent options.
     */
    private void updateDependentOptions()
    {
        // The sub-options are only disabled, never unchecked, so their checked state survives a
        // locale toggle.
        if(localeCheckBox.isSelected())
        {
            saveSoulsCheckBox.setEnabled(true);
            resetAiCheckBox.setEnabled(true);
        }
        else
        {
            // disable on a non-locale setting...
            saveSoulsCheckBox.setEnabled(false);
            resetAiCheckBox.setEnabled(false);
        }
    }

    /**
     * If no compile options are chosen - disable the compile button.
     */
    private void updateCompileButton()
    {
        // compile stays enabled only while locale or lights is checked.
        buttons[0].setEnabled(localeCheckBox.isSelected() || lightsCheckBox.isSelected());
    }

    /**
     * Save the options.
     */
    private void saveOptions()
    {
        // get the handle to the settings.
        CompilerSettings settings =
            parent.getModel().getCompilerSettings();

        // receive the settings from the various locations
        // and save it to our persistent external data structure.
        settings.setBoolean("compileLocale", localeCheckBox.isSelected());
        // All four values are written whether or not their boxes are enabled.
        settings.setBoolean("saveOnlySouls", saveSoulsCheckBox.isSelected());
        settings.setBoolean("resetAIData", resetAiCheckBox.isSelected());
        settings.setBoolean("compileLights", lightsCheckBox.isSelected());
    }

    /**
     * Load the options data and update the various dialogs/buttons.
     */
    private void loadOptions()
    {
        // get the handle to the settings.
        CompilerSettings settings =
            parent.getModel().getCompilerSettings();

        // set the locale checkbox.
        localeCheckBox.setSelected(settings.getBoolean("compileLocale", true));

        // set the options.
        saveSoulsCheckBox.setSelected(settings.getBoolean("saveOnlySouls", false));
        // Defaults passed here: compileLocale and compileLights true, saveOnlySouls and
        // resetAIData false.
        resetAiCheckBox.setSelected(settings.getBoolean("resetAIData", false));

        // compile lights.
        lightsCheckBox.setSelected(settings.getBoolean("compileLights", true));
    }

    /**
     * Compile the model.
     */
    private void closeAfterCompile()
    {
        // dialog is only set by show(), so this must not run before the dialog has been shown;
        // BTN_COMPILE saves the options before getting here.
        parent.getController().compileLocale();
        dialog.dispose();
    }

    /**
     * Show the compile options dialog.
     */
    public void show()
    {
        // A new pane and dialog are built on every call, with the four buttons as options and
        // compile as the initial value.
        optionPane = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE,
                                     JOptionPane.OK_CANCEL_OPTION,
                                     null, buttons, buttons[0]);
        // Options are loaded before updateDependentOptions, which reads the locale box that
        // loadOptions has just set.
        dialog = optionPane.createDialog(parent, TextManager.translate("worldAssembler", "COMPILATION_TITLE"));

        // Load the options.
        loadOptions();
        updateCompileButton();

        // Update the dependents.
        updateDependentOptions();

        // show the dialog.
        dialog.show();
    }

    /**
     * Implementation of the ActionListener (Callback).
     *
     * @param event     The event that was generated.
     */
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();
        if(command.equals("LOCALE_TAB"))
        {
            updateDependentOptions();}
        else if(command.equals("AI_TAB"))
        {
            updateDependentOptions();
        }
        else if(command.equals("BTN_COMPILE"))
        {
            // save the options.
            saveOptions();

            // close the dialog and compile.
            closeAfterCompile();
        }
        else if(command.equals("BTN_SETTINGS"))
        {
            parent.showBuildSettingsDialog();
        }
        else if(command.equals("BTN_CANCEL"))
        {
            dialog.dispose();
        }

        // This runs after every command handled here, including cancel.
        updateCompileButton();
    }

} // end of class CompileOptionsPanel
