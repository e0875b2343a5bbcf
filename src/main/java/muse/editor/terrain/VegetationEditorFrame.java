/*
 * Builds a Swing window where the user enters a plant's width, height, face count and x/y/z
 * position, then acts on those values through Add, Apply and Delete buttons. buildUi lays out
 * titled text fields and buttons, and routes every button back to this object's actionPerformed.
 * On each press, actionPerformed fetches the terrain data from the model, parses and range-checks
 * the fields, and then either stages a pending placement on the canvas controller (Add), writes
 * into the selected grid entry (Apply), or removes that entry (Delete). It refreshes the
 * controller after each change. setPlantValues lets other code push values back into the fields.
 */
package muse.editor.terrain;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Acts as its own action listener, so the three buttons dispatch here by action command instead of
 * through separate listener objects.
 */
public class VegetationEditorFrame extends JFrame implements java.awt.event.WindowListener, java.awt.event.ActionListener
{

    private java.awt.Image plantImage;
    private String fileSeparator;
    private ResourceBundle bundle;
    private JTextField plantHeightField;
    private JTextField plantWidthField;
    private JTextField facesField;
    private JTextField xField;
    private JTextField yField;
    private JTextField zField;
    /**
     * Holds the values parsed on the last Add or Apply press; each press overwrites them field by
     * field, so a parse failure partway through leaves the earlier ones updated.
     */
    private float plantHeight;
    private float plantWidth;
    private int faces;
    private float posX;
    private float posY;
    private float posZ;
    /**
     * model supplies the terrain data on each button press, and controller receives pending
     * placements and refresh calls.
     */
    TerrainEditor model;
    TerrainEditorCanvas controller;
    /**
     * Re-fetched at the start of every actionPerformed, so Apply and Delete act on whatever the
     * terrain data reports as selected at that moment.
     */
    TerrainSettings selected;
    /**
     * Reset to true at the start of Add and Apply and cleared by any failed range check, so every
     * bad field shows its own dialog before the single go/no-go decision.
     */
    boolean valid;

    public VegetationEditorFrame(TerrainEditor model, TerrainEditorCanvas controller, Locale locale)
    {
        this.model = model;
        this.controller = controller;
        fileSeparator = System.getProperty("file.separator");
        // initialize resource bundle
        bundle = ResourceBundle.getBundle("muse.editor.terrain.VegetationEditorBundle",
                locale);
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        int w = screenSize.width;
        int h = screenSize.height;

        // Centres a half-screen-sized area: for a 1920-wide screen, (1920 - 960) / 2 = 480, so the
        // frame's left edge sits a quarter of the way across.
        int xpos = (w - w / 2) / 2;
        int ypos = (h - h / 2) / 2;
        // buildUi calls setLocation(0, 0), so the computed position must be applied afterwards or
        // the frame would open in the top-left corner.
        buildUi();
        setLocation(xpos, ypos);

    }

    public void buildUi()
    {
        // The fixed size is only a starting value; the pack() call at the end of this method
        // replaces it with the layout's preferred size.
        setSize(285, 500);
        setLocation(0, 0);
        setTitle(bundle.getString("frame_title"));
        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        // One constraints object is reused for every cell; GridBagLayout copies the constraints
        // when a component is added, so changing gridx/gridy afterwards does not move earlier
        // components.
        gbc.gridwidth = 1; // single column
        gbc.gridheight = 1; // single row
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        // Every cell gets 25 px of left padding, 4 px below and 10 px on the right.
        gbc.insets = new Insets(0, 25, 4, 10);

        JPanel paramsPanel = new JPanel(gbl);
        EtchedBorder eb = new EtchedBorder(EtchedBorder.LOWERED);
        TitledBorder tb = new TitledBorder(eb,
                bundle.getString("border_parameters"));
        paramsPanel.setBorder(tb);

        // Plant Height Field
        plantHeightField = new JTextField(7); // 7 characters wide
        // The default text ".9" parses with Float.valueOf to 0.9, inside the 0-100 range checked
        // in actionPerformed.
        JComponent plantHeightPanel = createFieldPanel(plantHeightField,
                bundle.getString("field_plant_height"), true, true, ".9",
                "Sets the height of the plant");

        gbc.gridx = 0;
        gbc.gridy = 0;
        paramsPanel.add(plantHeightPanel, gbc);

        // Plant Width Field
        plantWidthField = new JTextField(7); // 7 characters wide
        JComponent plantWidthPanel = createFieldPanel(plantWidthField,
                bundle.getString("field_plant_width"), true, true, ".4",
                "Sets the widtht of the plant");

        gbc.gridx = 1;
        gbc.gridy = 0;
        paramsPanel.add(plantWidthPanel, gbc);

//  number of faces

        facesField = new JTextField(7); // 7 characters wide
        // Created read-only with "2" as its text, so the 2-to-4 face check in actionPerformed
        // passes unless other code changes the text; setPlantValues leaves this field alone.
        JComponent faceNumbersPanel = createFieldPanel(facesField,
                bundle.getString("field_no._of_faces"), false, true, "2",
                "Number of faces");

        gbc.gridx = 0;
        gbc.gridy = 1;
        paramsPanel.add(faceNumbersPanel, gbc);

        // placement
        xField = new JTextField(7);
        JComponent xpos = createFieldPanel(xField,
                bundle.getString("field_x_position"), true, true, "0",
                "X position of plant in terrain");

        gbc.gridx = 0;
        gbc.gridy = 2;
        paramsPanel.add(xpos, gbc);

        yField = new JTextField(7);
        JComponent ypos = createFieldPanel(yField,
                bundle.getString("field_y_position"), true, true, "0",
                "Y position of plant in terrain");

        gbc.gridx = 1;
        gbc.gridy = 2;
        paramsPanel.add(ypos, gbc);

        zField = new JTextField(7);
        JComponent zpos = createFieldPanel(zField,
                bundle.getString("field_z_position"), true, true, "0",
                "Z position of plant in terrain");
        gbc.gridx = 2;
        gbc.gridy = 2;
        paramsPanel.add(zpos, gbc);

        // Now for the bottom of the panel extra gbc-space and the Buttons
        gbc.gridx = 0;
        // Row 3 holds no component, and GridBagLayout gives empty rows no height, so the buttons
        // sit directly under the position row.
        gbc.gridy = 4;
        JButton addButton = new JButton();
        addButton.setFont(new Font("Helvetica", Font.BOLD, 16));
        addButton.setText(bundle.getString("button_add"));
        addButton.setMnemonic('A');
        addButton.setBorder(new BevelBorder(BevelBorder.RAISED));
        addButton.setMargin(new Insets(3, 3, 3, 3));
        addButton.addActionListener(this);
        // actionPerformed compares these fixed command strings, not the button labels, so
        // localized label text from the bundle does not affect dispatch.
        addButton.setActionCommand("Add");
        paramsPanel.add(addButton, gbc);

        gbc.gridx = 1;
        gbc.gridy = 4;
        JButton applyButton = new JButton();
        applyButton.setFont(new Font("Helvetica", Font.BOLD, 16));
        applyButton.setText(bundle.getString("button_apply"));
        applyButton.setMnemonic('P');
        applyButton.setBorder(new BevelBorder(BevelBorder.RAISED));
        applyButton.setMargin(new Insets(3, 3, 3, 3));
        applyButton.addActionListener(this);
        applyButton.setActionCommand("Apply");
        paramsPanel.add(applyButton, gbc);

        gbc.gridx = 2;
        gbc.gridy = 4;
        JButton deleteButton = new JButton();
        deleteButton.setFont(new Font("Helvetica", Font.BOLD, 16));
        deleteButton.setText(bundle.getString("button_delete"));
        deleteButton.setMnemonic('E');
        deleteButton.setBorder(new BevelBorder(BevelBorder.RAISED));
        deleteButton.setMargin(new Insets(3, 3, 3, 3));
        deleteButton.addActionListener(this);
        deleteButton.setActionCommand("Delete");
        paramsPanel.add(deleteButton, gbc);

        c.add(paramsPanel,
                BorderLayout.NORTH);
        // Sizes the frame to the preferred size of the parameter panel placed in the NORTH region.
        pack();

    }

    public void actionPerformed(ActionEvent e)
    {
        selected = model.getTerrainData();
        // One try block covers all three branches, so a NumberFormatException from any field
        // aborts the remaining checks and the controller call, and only the generic message below
        // is shown.
        try
        {
        if (e.getActionCommand().equals("Add"))
        {
            valid = true;
            // reads and validates the plant parameters
            plantWidth = Float.valueOf(plantWidthField.getText());
            // Bounds are inclusive: 0 and 100 are accepted, while 100.5 or -0.1 trigger the
            // dialog.
            if (plantWidth < 0 || plantWidth > 100)
            {
                JOptionPane.showMessageDialog(this,
                        " Plant Width must be between 0 and 100.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            plantHeight = Float.valueOf(plantHeightField.getText());
            if (plantHeight < 0 || plantHeight > 100)
            {
                JOptionPane.showMessageDialog(this,
                        " Plant Height must be between 0 and 100.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            // Integer.parseInt rejects text such as "2.0", which goes to the NumberFormatException
            // handler instead of the range check.
            faces = Integer.parseInt(facesField.getText());
            if (faces < 2 || faces > 4)
            {
                JOptionPane.showMessageDialog(this,
                        " The number of faces must be between 2 and 4.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            // Each coordinate is checked on its own against the inclusive range -1000 to 1000; a
            // value of 1000.5 fails and clears valid.
            posX = Float.valueOf(xField.getText());
            if (posX < -1000 || posX > 1000)
            {
                JOptionPane.showMessageDialog(this,
                        " The tree (x) position must be between -1000 and +1000.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            posY = Float.valueOf(yField.getText());
            if (posY < -1000 || posY > 1000)
            {
                JOptionPane.showMessageDialog(this,
                        " The tree (y) position must be between -1000 and +1000.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            posZ = Float.valueOf(zField.getText());
            if (posZ < -1000 || posZ > 1000)
            {
                JOptionPane.showMessageDialog(this,
                        " The tree (z) position must be between -1000 and +1000.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            // Only when all six checks passed: the canvas gets width, height and position as a
            // pending placement, and refresh redraws it.
            if (valid == true)
            {
                controller.setPendingPosition(plantWidth, plantHeight, posX, posY,
                        posZ);
                controller.refresh();
            }

        } else if (e.getActionCommand().equals("Apply"))
        {

            // The code treats -1 as no entry selected; in that case Apply reads no fields and
            // shows no message.
            if (selected.getSelected() != -1)
            {
                valid = true;
                // reads and validates the plant parameters
                plantWidth = Float.valueOf(plantWidthField.getText());
                if (plantWidth < 0 || plantWidth > 100)
                {
                    JOptionPane.showMessageDialog(this,
                            " Plant Width must be between 0 and 100.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    valid = false;
                }

                plantHeight = Float.valueOf(plantHeightField.getText());
                if (plantHeight < 0 || plantHeight > 100)
                {
                    JOptionPane.showMessageDialog(this,
                            " Plant Height must be between 0 and 100.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    valid = false;
                }

                faces = Integer.parseInt(facesField.getText());
                if (faces < 2 || faces > 4)
                {
                    JOptionPane.showMessageDialog(this,
                            " The number of faces must be between 2 and 4.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    valid = false;
                }

                posX = Float.valueOf(xField.getText());
                if (posX < -1000 || posX > 1000)
                {
                    JOptionPane.showMessageDialog(this,
                            " The tree (x) position must be between -1000 and +1000.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    valid = false;
                }
                posY = Float.valueOf(yField.getText());
                if (posY < -1000 || posY > 1000)
                {
                    JOptionPane.showMessageDialog(this,
                            " The tree (y) position must be between -1000 and +1000.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    valid = false;
                }
                posZ = Float.valueOf(zField.getText());
                if (posZ < -1000 || posZ > 1000)
                {
                    JOptionPane.showMessageDialog(this,
                            " The tree (z) position must be between -1000 and +1000.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    valid = false;
                }
                if (valid == true)
                {
                    // Overwrites the selected entry's size and position in place rather than
                    // adding a new one.
                    selected.setGridEntry(plantWidth, plantHeight, posX, posY, posZ);
                    controller.refresh();
                }
            }
        } else if (e.getActionCommand().equals("Delete"))
        {

            // Unlike Add and Apply, no fields are parsed here, so Delete still works when a field
            // holds text that is not a number.
            selected.removeSelectedEntry();
            controller.refresh();
        }
        } catch (NumberFormatException ex)
        {
            // The message does not name the field, since any of the five parse calls in either
            // branch may have thrown.
            JOptionPane.showMessageDialog(this,
                    " Please enter a number in every field.",
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Wraps the field in a panel whose titled border carries the label and whose tooltip carries
     * tipText; it also applies the field's editable flag and default text.
     */
    private JComponent createFieldPanel(JTextField field, String title,
            boolean editable, boolean bold, String def, String tipText)
    {

        JPanel panel = new JPanel();
        TitledBorder tb = BorderFactory.createTitledBorder(title);
        panel.setBorder(tb);
        // Two rows, one column, but only the field is added, so it fills the top cell and the
        // panel's preferred height is two field-heights.
        panel.setLayout(new GridLayout(2, 1));
        field.setEditable(editable);
        field.setText(def);
        tb = (TitledBorder) (panel.getBorder());

        if (tipText != null)
        {
            panel.setToolTipText(tipText);
        }

        // The italic font marks read-only fields, but the bold branch runs afterwards and replaces
        // it, so a field that is both read-only and bold gets a bold title.
        if (!editable)
        {
            tb.setTitleFont(new Font("Dialog", Font.ITALIC, 12));
        }

        if (bold)
        {
            tb.setTitleFont(new Font("Dialog", Font.BOLD, 12));
        }

        // Index 0 makes the field the first child, so it fills the grid's top cell.
        panel.add(field, 0);

        return panel;

    }

    /**
     * Float.toString writes text that Float.valueOf reads back to the same value (0.9f becomes
     * "0.9"), so the values pass through a later Add or Apply unchanged; the faces field is not
     * touched.
     */
    public void setPlantValues(float width, float height, float x, float y,
            float z)
    {
        plantWidthField.setText(Float.toString(width));
        plantHeightField.setText(Float.toString(height));
        xField.setText(Float.toString(x));
        yField.setText(Float.toString(y));
        zField.setText(Float.toString(z));
    }

    /**
     * Releases the frame's native resources when the user closes the window.
     */
    public void windowClosing(java.awt.event.WindowEvent e)
    {
        dispose();
    }

    public void windowOpened(java.awt.event.WindowEvent e)
    {
    }

    public void windowDeiconified(java.awt.event.WindowEvent e)
    {
    }

    public void windowIconified(java.awt.event.WindowEvent e)
    {
    }

    public void windowClosed(java.awt.event.WindowEvent e)
    {
        dispose();
    }

    public void windowActivated(java.awt.event.WindowEvent e)
    {
    }

    public void windowDeactivated(java.awt.event.WindowEvent e)
    {
    }
}
