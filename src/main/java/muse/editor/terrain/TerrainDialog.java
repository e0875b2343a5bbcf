/*
 * Shows a modal, tabbed properties dialog for terrain, cloud, water, map and fog values, and
 * copies those values to and from the TerrainSettings object that its TerrainEditor owner returns
 * from getTerrainData. The constructor builds four tabs and a button row, and the panel builders
 * store every text field and checkbox in instance fields along the way. The intended order is
 * construction, then loadFromSettings, then showing the dialog. loadFromSettings fills the widgets
 * from the settings and takes a saved snapshot of them. actionPerformed then handles each button:
 * OK parses, range-checks and writes the values; Cancel puts the snapshot back; RGB opens a color
 * picker; each Browse button picks a texture file. The widgets, the working values, the saved
 * copies and the two texture directories are all instance state shared across these calls.
 */
package muse.editor.terrain;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import muse.editor.dialogs.MuseFileFilter;
import muse.util.MediaLocation;

/** 
 * The dialog box for editing the terrain settings.
 */
public class TerrainDialog extends JDialog implements ActionListener {
    
    int unusedCount;
    
    int unusedValue;
    
    /** 
     * Terrain scaling factors in the x, y, and z directions.
     */
    float xScale = 1.0f, yScale = 1.0f, zScale = 1.0f;
    
    /** 
     * The name of the water texture file. Only the file name is stored;
     * it is looked up in the water texture directory.
     */
    String waterTexture;
    
    
    /** 
     * The name of the terrain texture file. Only the file name is stored;
     * it is looked up in the terrain texture directory.
     */    
    String terrainTexture;
    
    
    /** 
     * The level of the water plane.
     */
    float waterLevel = 0f;
    
    /** 
     * Whether or not there should be water in the scene.
     */
    boolean waterEnabled = true;
    
    /** 
     * Whether or not the terrain should be made tilable.
     */
    boolean tileable = true;
    
    /** 
     * The global scaling factor.
     */
    int globalScale = 100;
    
    /** 
     * The image sampling value used for the map.
     */
    int imageSampling = 1;
    
    
    /**
     * The text fields are assigned inside the create*Panel builders during construction and are
     * null before that. actionPerformed reads them on OK, and loadFromSettings and Cancel write
     * them.
     */
    JTextField imageSamplingField, yScaleField, globalScaleField;

    JTextField xScaleField, zScaleField;

    JTextField waterTextureField, terrainTextureField, waterLevelField;

    /**
     * Both checkboxes take their starting state from waterEnabled and tileable when they are
     * built. After that, only loadFromSettings and Cancel change them in code.
     */
    JCheckBox waterCheckBox, tileCheckBox;

    /**
     * Built read-only with the text "None". It is set only by loadFromSettings and setTerrainType,
     * and the OK handler never reads it back.
     */
    JTextField terrainTypeField;

    /**
     * The number of iterations to use when generating the fractal terrain.
     */
    int terrainIterations = 4;
    
    /**
     * The random seed for generating the fractal terrain.
     */
    int randomSeed = 0;
    
    /** 
     * The height variation of the fractal terrain.
     */
    float heightVariation = 0.65f;
    
    /** 
     * The number of tiles.
     */
    int tileCount = 1;
    
    
    JTextField iterationsField, seedField, heightVariationField;

    JTextField tileCountField;
    
    /**
     * The number of iterations to use when generating the clouds.
     */
    int cloudIterations = 5;
    
    /** 
     * The variation of the clouds.
     */
    float cloudVariation = 0.7f;
    
    /** 
     * The brightness factor for clouds.
     */
    float cloudBrightness = 1f;
    
    
    JTextField cloudIterationsField, cloudVariationField, cloudBrightnessField;
    
    
    /**
     * fogRedField, fogGreenField, fogBlueField and fogAlphaField map to fogColor indices 0, 1, 2
     * and 3, in that order.
     */
    JTextField fogStartField, fogEndField, fogRedField, fogBlueField, fogGreenField;

    JTextField fogAlphaField;
    
    JCheckBox fogCheckBox;
    
    /** 
     * The fog starting distance.
     */
    float fogStart = 2f;
    
    /** 
     * The fog ending distance.
     */
    float fogEnd = 7f;
    
    /** 
     * The fog color. The rgba values are stored here.
     */
    float fogColor[] = { 0.84f, 0.87f, 1f, 1.0f };
    
    /** 
     * Whether or not fog should be displayed.
     */
    boolean fogEnabled = false;
    
    /** 
     * Saved settings, restored into the fields when the user
     * presses the Cancel button.
     */    
    float savedXScale = 1.0f, savedYScale = 1.0f, savedZScale = 1.0f;

    int savedGlobalScale = 100;

    /**
     * These two are assigned only on a successful OK, never in loadFromSettings, so they stay null
     * until the first OK. The OK handler compares against them to skip the file-existence check
     * for a texture name that has not changed.
     */
    String savedWaterTexture;

    String savedTerrainTexture;

    float savedWaterLevel = 0f;

    boolean savedWaterEnabled = true, savedTileable = true;
    
    float savedHeightVariation = 0.65f;
    
    int savedTerrainIterations = 4, savedRandomSeed = 0, savedTileCount = 1;
    
    
    int savedCloudIterations = 5;
    
    float savedCloudVariation = 0.7f;
    
    float savedCloudBrightness = 1f;
    
    int savedImageSampling = 1;
    
    
    float savedFogStart = 2f, savedFogEnd = 7f;

    /**
     * Always replaced with a clone rather than shared with fogColor. Changes that the RGB handler
     * makes to fogColor in place therefore cannot alter what Cancel restores.
     */
    float savedFogColor[] = { 0.84f, 0.87f, 1f, 1.0f };

    boolean savedFogEnabled = false;

    
    /** 
     * Used to indicate whether the current values in the dialog box
     * are valid. If any value is out of range, an error message will 
     * be displayed when the user tries to save the values.
     */
    boolean valid;

    /**
     * Supplies the settings object through getTerrainData at the start of every action and every
     * load. It is brought to the front whenever OK or Cancel hides this dialog.
     */
    TerrainEditor owner;

    /**
     * Fetched again from the owner at the start of actionPerformed and loadFromSettings, so it
     * always refers to whatever object the owner returns at that moment.
     */
    TerrainSettings settings;
    
    /**
     * terrainDir is built from separator in its initializer, and field initializers run in textual
     * order, so separator must stay declared above terrainDir.
     */
    String separator = System
            .getProperty( "file.separator" );

    /**
     * The directory used for finding terrain textures.
     */
    String terrainDir = 
            MediaLocation.getMediaDir() +
            separator +
            "texture" +
            separator +
            "terrain";

    /**
     * The directory used for finding water textures.
     */
    String waterDir =
            terrainDir;


    /**
     * Builds the whole widget tree at once, so every field reference exists once the constructor
     * returns. Call loadFromSettings after this and before showing the dialog, so the fields hold
     * real values instead of the built-in defaults.
     */
    public TerrainDialog(TerrainEditor owner) {
        this.owner = owner;
        setLocation(0, 0);
        // With setModal(true), a later setVisible(true) blocks its caller until OK or Cancel calls
        // setVisible(false).
        setModal(true);
        getContentPane().setLayout(new BorderLayout());
        setTitle("Properties");
        JTabbedPane tabs = new JTabbedPane();
        tabs.setBorder(new BevelBorder(BevelBorder.LOWERED));
        // Each builder assigns the widget fields as a side effect. All four tabs must be built
        // here, before anything else touches those fields.
        tabs.addTab("General", createGeneralPanel());
        tabs.addTab("Fractal", createFractalPanel());
        tabs.addTab("Map", createMapPanel());
        tabs.addTab("Fog", createFogPanel());
        getContentPane().add("Center", tabs);
        getContentPane().add("South", createButtonPanel());
        // pack sizes the dialog to the preferred sizes of the tabs and the button row; no fixed
        // size is set.
        this.pack();
        this.validate();
    }

    /**
     * The General tab stacks the terrain, cloud and water panels in the north, center and south of
     * a BorderLayout.
     */
    public JPanel createGeneralPanel() {
        JPanel gen = new JPanel(new BorderLayout());
        gen.add("North", createTerrainPanel());
        gen.add("Center", createCloudPanel());
        gen.add("South", createWaterPanel());
        return gen;
    }

    public JPanel createTerrainPanel() {
        JPanel terrainPanel = new JPanel(new GridBagLayout());
        // Passing false for editable makes the field read-only, and createField gives its title an
        // italic font.
        terrainPanel.add(createField(terrainTypeField = new JTextField(10), "Terrain Type", false, false,
                "None", null), createConstraints(0, 0, 1, 1, GridBagConstraints.NONE, 50, 50,
                GridBagConstraints.NORTHWEST, null));
        terrainPanel.add(createField(terrainTextureField = new JTextField(15), "Terrain Texture", true, false,
                "", null), createConstraints(0, 1, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        // Both Browse buttons share the label "Browse", so each gets an explicit action command.
        // actionPerformed tells them apart by that string.
        JButton terrainBrowser = new JButton("Browse");
        terrainBrowser.setActionCommand("Terrain browser");
        terrainBrowser.setMnemonic('S');
        terrainBrowser.addActionListener(this);
        terrainPanel.add(terrainBrowser, createConstraints(1, 1, 1, 1, GridBagConstraints.NONE, 50, 50,
                GridBagConstraints.CENTER, null));
        // The X, Y and Z scale fields sit in grid row 2, in columns 0, 1 and 2. Global Scale and
        // tile count share row 3.
        terrainPanel.add(createField(xScaleField = new JTextField(10), "X Scale", true, false,
                "1", null), createConstraints(0, 2, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        terrainPanel.add(createField(yScaleField = new JTextField(10), "Y Scale", true, false,
                "1", null), createConstraints(1, 2, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        terrainPanel.add(createField(zScaleField = new JTextField(10), "Z Scale", true, false,
                "1", null), createConstraints(2, 2, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        terrainPanel.add(createField(globalScaleField = new JTextField(10), "Global Scale", true, false,
                "100", null), createConstraints(0, 3, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        terrainPanel.add(createField(tileCountField = new JTextField(10), "No. of Tiles", true, false,
                "1", null), createConstraints(1, 3, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        EtchedBorder etc1 = new EtchedBorder(EtchedBorder.LOWERED);
        terrainPanel.setBorder(new TitledBorder(etc1, "Terrain"));
        return terrainPanel;
    }

    public JPanel createCloudPanel() {
        JPanel cloudPanel = new JPanel(new GridBagLayout());
        cloudPanel.add(createField(cloudIterationsField = new JTextField(10), "No. of Iterations", true, false,
                "5", null), createConstraints(0, 0, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        // Created non-editable, so the user cannot type into it. Even so, OK still parses and
        // range-checks whatever text loadFromSettings or Cancel put there.
        cloudPanel.add(createField(cloudBrightnessField = new JTextField(10), "Cloud Brightness", false, false,
                "1.0", null), createConstraints(1, 0, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        cloudPanel.add(createField(cloudVariationField = new JTextField(10), "Cloud Variation", true, false,
                "0.7", null), createConstraints(0, 1, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        EtchedBorder etc2 = new EtchedBorder(EtchedBorder.LOWERED);
        cloudPanel.setBorder(new TitledBorder(etc2, "Clouds"));
        return cloudPanel;
    }

    public JPanel createWaterPanel() {
        JPanel waterPanel = new JPanel(new GridBagLayout());
        // The checkbox is built with its selection from waterEnabled, which is still at its
        // default of true during construction.
        waterPanel.add(waterCheckBox = new JCheckBox("Enable Water",
                waterEnabled), createConstraints(0, 0, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.CENTER, null));
        waterCheckBox.setFont(new Font("Dialog", Font.BOLD, 12));
        waterPanel.add(createField(waterLevelField = new JTextField(10), "Water level", true, false,
                "0", null), createConstraints(1, 0, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        waterPanel.add(createField(waterTextureField = new JTextField(15), "Water Texture", true, false,
                "", null), createConstraints(0, 1, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        // The explicit command "Water browser" routes clicks on this button to the water branch of
        // actionPerformed.
        JButton waterBrowser = new JButton("Browse");
        waterBrowser.setActionCommand("Water browser");
        waterBrowser.setMnemonic('W');
        waterBrowser.addActionListener(this);
        waterPanel.add(waterBrowser, createConstraints(1, 1, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.WEST, null));
        EtchedBorder etched = new EtchedBorder(EtchedBorder.LOWERED);
        waterPanel.setBorder(new TitledBorder(etched, "Water"));
        return waterPanel;
    }

    public JPanel createFractalPanel() {
        JPanel fractalPanel = new JPanel(new GridBagLayout());
        // The fractal tab lays out three fields in a single column. Their starting texts "4", "0"
        // and "0.65" match the defaults of terrainIterations, randomSeed and heightVariation.
        fractalPanel.add(createField(iterationsField = new JTextField(10), "No. of Iterations", true, false,
                "4", null), createConstraints(0, 0, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        fractalPanel.add(createField(seedField = new JTextField(10), "Random Seed No.", true, false,
                "0", null), createConstraints(0, 1, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        fractalPanel.add(createField(heightVariationField = new JTextField(10), "Height Variation", true, false,
                "0.65", null), createConstraints(0, 2, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        return fractalPanel;
    }

    public JPanel createMapPanel() {
        JPanel mapPanel = new JPanel(new GridBagLayout());
        // Built from tileable's default of true. OK copies its state into tileable and on to
        // setWrap.
        mapPanel.add(tileCheckBox = new JCheckBox("Make Tilable", tileable),
                createConstraints(0, 0, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        tileCheckBox.setFont(new Font("Dialog", Font.BOLD, 12));
        mapPanel.add(createField(imageSamplingField = new JTextField(10), "Image Sampling", true, false,
                "1", null), createConstraints(0, 1, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        return mapPanel;
    }

    public JPanel createFogPanel() {
        JPanel fogPanel = new JPanel(new GridBagLayout());
        // Built from fogEnabled's default of false. OK reads it into fogEnabled after the numeric
        // checks, whether or not they pass.
        fogPanel.add(fogCheckBox = new JCheckBox("Enable Fog", fogEnabled),
                createConstraints(0, 0, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        fogCheckBox.setFont(new Font("Dialog", Font.BOLD, 12));
        fogPanel.add(createField(fogStartField = new JTextField(6), "Start", true, false,
                "2", null), createConstraints(0, 1, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        fogPanel.add(createField(fogEndField = new JTextField(6), "End", true, false,
                "7", null), createConstraints(1, 1, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        // No action command is set here, so the button reports its label "RGB", which is the
        // string actionPerformed matches. Renaming the label would break the dispatch.
        JButton rgb = new JButton("RGB");
        rgb.addActionListener(this);
        rgb.setPreferredSize(new Dimension(55, 25));
        // Because of HORIZONTAL fill and the 5-pixel insets, the button stretches across grid cell
        // (0,2) instead of keeping its preferred 55-pixel width.
        fogPanel.add(rgb,
                      createConstraints(0, 2, 1, 1, GridBagConstraints.HORIZONTAL, 50, 50,
                              GridBagConstraints.NORTHWEST, new Insets(5, 5, 0, 5)));
        fogPanel.add(createField(fogRedField = new JTextField(6), "Red", true, false,
                "0.84", null), createConstraints(0, 3, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        fogPanel.add(createField(fogGreenField = new JTextField(6), "Green", true, false,
                "0.87", null), createConstraints(1, 3, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        fogPanel.add(createField(fogBlueField = new JTextField(6), "Blue", true, false,
                "1", null), createConstraints(2, 3, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        // The color picker never sets the alpha field. Alpha can change only by typing into it, or
        // through loadFromSettings and Cancel.
        fogPanel.add(createField(fogAlphaField = new JTextField(6), "Alpha", true, false,
                "1", null), createConstraints(3, 3, 1, 1, GridBagConstraints.NONE, 50, 50, GridBagConstraints.NORTHWEST, null));
        return fogPanel;
    }

    /**
     * OK and Cancel also rely on their labels as action commands, so their text must match the
     * strings tested in actionPerformed.
     */
    public JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel
          (new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        JButton ok = new JButton("OK");
        ok.setMnemonic('O');
        ok.addActionListener(this);
        ok.setMinimumSize(new Dimension(55, 25));
        buttonPanel.add(ok);
        JButton cancel = new JButton("Cancel");
        cancel.setMnemonic('C');
        cancel.addActionListener(this);
        cancel.setMinimumSize(new Dimension(55, 25));
        buttonPanel.add(cancel);
        return buttonPanel;
    }

    /**
     * Dispatches on the action command string. Only a fully valid OK or a Cancel hides the dialog;
     * RGB and the Browse buttons leave it open.
     */
    public void actionPerformed( ActionEvent event ) {
        // Fetched on every event, including Cancel and RGB, which read the settings object's
        // current label, description and color ramp.
        settings = owner.getTerrainData();
        if (event.getActionCommand().equals("OK")) {
            // valid starts true and every failed check clears it. Nothing sets it back to true
            // before the final block, so a single bad field blocks the whole save.
            valid = true;
            //Error checking
            terrainTexture = terrainTextureField.getText();
            // There are three exits from this check. An empty name passes, and so does a name
            // equal to the last saved one. Any other name must exist as terrainDir plus separator
            // plus the name; for example, "rock.png" is looked for inside the folder last picked
            // with Browse.
            if (!terrainTexture.equals("") &&
                !terrainTexture.equals( savedTerrainTexture ) &&
                !new File(terrainDir + separator + terrainTexture).exists()) {
                JOptionPane.showMessageDialog(this,
                                              " The terrain texture file you entered does not exist.",
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            // Float.valueOf and Integer.parseInt throw NumberFormatException on text that is not a
            // number. That skips the later fields; the catch below shows an error and marks the
            // values invalid.
            try {
            // Each range check shows its own error box and carries on, so three bad scales give
            // three boxes in a row. For example, an X Scale of 150 fails because it is above
            // 100.0.
            xScale = Float.valueOf( xScaleField.getText() ).floatValue();
            if (xScale < -100.0f || xScale > 100.0f) {
                JOptionPane.showMessageDialog(this,
                                              " X Scale must be between -100.0 and +100.0.",
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            yScale = Float.valueOf( yScaleField.getText() ).floatValue();
            if (yScale < -100.0f || yScale > 100.0f) {
                JOptionPane.showMessageDialog(this,
                                              " Y Scale must be between -100.0 and +100.0.",
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            zScale = Float.valueOf( zScaleField.getText() ).floatValue();
            if (zScale < -100.0f || zScale > 100.0f) {
                JOptionPane.showMessageDialog(this,
                                              " Z Scale must be between -100.0 and +100.0.",
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            
            // Integer.parseInt rejects text such as "100.5". That input jumps straight to the
            // catch and skips every later field.
            globalScale = Integer.parseInt( globalScaleField.getText() );
            if (globalScale < 1 || globalScale > 10000) {
                JOptionPane.showMessageDialog(this,
                                              " Global Scale must be between 1 and 10000",
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            // Both bounds are inclusive, so 0 and 1 are accepted and 1.01 is rejected.
            heightVariation = Float.valueOf( heightVariationField.getText() ).floatValue();
            if (heightVariation < 0.0f || heightVariation > 1.0f) {
                JOptionPane.showMessageDialog(this, " Height Variation must be between 0 and 1.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            
            // The iteration count must be an integer from 1 to 8, inclusive. It is later passed to
            // setBrushSize.
            terrainIterations = Integer.parseInt( iterationsField.getText() );
            if (terrainIterations < 1 || terrainIterations > 8) {
                JOptionPane.showMessageDialog(this, "No. of iterations must be between 1 and 8.", 
                                               "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            randomSeed = Integer.parseInt( seedField.getText() );
            // A negative seed such as -5 shows this error. A valid seed is widened to long later,
            // for setRandomSeed.
            if (randomSeed < 0 || randomSeed > Integer.MAX_VALUE) {
                JOptionPane.showMessageDialog(this, "Seed value must be between 0 and 2,147,483,647.",
                                                "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            
            // The tile count must be from 1 to 20, inclusive. It is written through setLodLevel.
            tileCount = Integer.parseInt( tileCountField.getText() );
            if (tileCount < 1 || tileCount > 20) {
                JOptionPane.showMessageDialog(this, "No. of Tiles must be between 1 and 20.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            // The cloud values are checked in the order variation, iterations, brightness. A parse
            // failure in one of them leaves the values after it unread.
            cloudVariation = Float.valueOf( cloudVariationField.getText() ).floatValue();
            if (cloudVariation < 0.0f || cloudVariation > 1.0f) {
                JOptionPane.showMessageDialog(this, " Cloud Variation must be between 0 and 1.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            
            cloudIterations = Integer.parseInt( cloudIterationsField.getText() );
            if (cloudIterations < 1 || cloudIterations > 8) {
                JOptionPane.showMessageDialog(this, "No. of cloud iterations must be between 1 and 8.",
                                               "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            
            // The field cannot be edited, so the only way this check fails is if loadFromSettings
            // placed an out-of-range value in it.
            cloudBrightness = Float.valueOf( cloudBrightnessField.getText() ).floatValue();
            if (cloudBrightness < 0.0f || cloudBrightness > 1.0f) {
                JOptionPane.showMessageDialog(this, " Cloud Brightness must be between 0 and 1.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;               
            }
            
            // Water textures follow the same three-way rule as terrain textures, but the file is
            // looked up under waterDir.
            waterTexture = waterTextureField.getText();
            if (!waterTexture.equals("") &&
                !waterTexture.equals( savedWaterTexture ) &&
                !new File(waterDir + separator + waterTexture).exists()) {
                JOptionPane.showMessageDialog(this,
                                              " The water texture file you entered does not exist.",
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            // The water level is accepted from -200.0 to +200.0, inclusive. It is later written
            // through setOffset.
            waterLevel = Float.valueOf( waterLevelField.getText() ).floatValue();
            if (waterLevel < -200.0f || waterLevel > 200.0f) {
                JOptionPane.showMessageDialog(this,
                                              " Water level must be between -200.0 and +200.0",
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            
            // Reading a checkbox cannot throw, so both flags are updated whenever parsing gets
            // this far.
            waterEnabled = waterCheckBox.isSelected();

            tileable = tileCheckBox.isSelected();
            
            // Image sampling must be an integer from 1 to 1000. It is written through setMode.
            imageSampling = Integer.parseInt( imageSamplingField.getText() );
            if (imageSampling < 1 || imageSampling > 1000) {
                JOptionPane.showMessageDialog(this,
                                              " Image Sampling must be between 1 and 1000",
                                              "Error",
                                              JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            
            // fogStart and fogEnd are each checked only against the range -1000 to +1000; neither
            // is compared with the other here.
            fogStart = Float.valueOf( fogStartField.getText() ).floatValue();
            if (fogStart < -1000.0f || fogStart > 1000.0f) {
                JOptionPane.showMessageDialog(this, " Fog start must be between -1000 and +1000.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            
            fogEnd = Float.valueOf( fogEndField.getText() ).floatValue();
            if (fogEnd < -1000.0f || fogEnd > 1000.0f) {
                JOptionPane.showMessageDialog(this, " Fog end must be between -1000 and +1000.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            
            // fogColor is overwritten in place from the text fields. A color picked with RGB is
            // therefore replaced by the two-decimal text shown in the fields, for example 0.84
            // rather than 0.8392.
            fogColor[0] = Float.valueOf( fogRedField.getText() ).floatValue();
            if (fogColor[0] < 0.0f || fogColor[0] > 1.0f) {
                JOptionPane.showMessageDialog(this, " Fog color values must be between 0 and 1.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            fogColor[1] = Float.valueOf( fogGreenField.getText() ).floatValue();
            if (fogColor[1] < 0.0f || fogColor[1] > 1.0f) {
                JOptionPane.showMessageDialog(this, " Fog color values must be between 0 and 1.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            fogColor[2] = Float.valueOf( fogBlueField.getText() ).floatValue();
            if (fogColor[2] < 0.0f || fogColor[2] > 1.0f) {
                JOptionPane.showMessageDialog(this, " Fog color values must be between 0 and 1.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            // Alpha shares the 0 to 1 range and the error text of the three color channels.
            fogColor[3] = Float.valueOf( fogAlphaField.getText() ).floatValue();
            if (fogColor[3] < 0.0f || fogColor[3] > 1.0f) {
                JOptionPane.showMessageDialog(this, " Fog color values must be between 0 and 1.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }
            
            } catch (NumberFormatException e) {
                // One message covers whichever field failed to parse. Fields read before the
                // failure keep their new values and the later fields keep their old ones. Because
                // valid is false, nothing is written to settings and the dialog stays open.
                JOptionPane.showMessageDialog(this, " Numeric fields must contain valid numbers.",
                                              "Error", JOptionPane.ERROR_MESSAGE);
                valid = false;
            }

            // At this point every field has been read, unless one failed to parse. The block
            // below runs only if none of the checks failed.
            fogEnabled = fogCheckBox.isSelected();
            
            //All fields valid
            if (valid) {
                //terrain generation parameters changed
                if (heightVariation != savedHeightVariation || terrainIterations != savedTerrainIterations ||
                    randomSeed != savedRandomSeed) {
                    // Calls setBusy(true) only when height variation, iterations or seed differ
                    // from the snapshot. The comparisons are exact float and int equality.
                    settings.setBusy( true );
                }

                //cloud parameters changed
                if (cloudVariation != savedCloudVariation || cloudIterations != savedCloudIterations ||
                    randomSeed != savedRandomSeed || cloudBrightness != savedCloudBrightness) {
                    // randomSeed appears in both change tests, so changing only the seed triggers
                    // both setBusy(true) and setActive(true).
                    settings.setActive( true );
                }

                // Before the first successful OK, savedTerrainTexture is null. equals(null) is
                // false, so any name, including "", calls setDirty(true) then.
                if (!terrainTexture.equals( savedTerrainTexture )) {
                    settings.setDirty( true );
                }

                // The same holds for the water texture: before the first OK, savedWaterTexture is
                // null, so setEnabled(true) is called.
                if (!waterTexture.equals( savedWaterTexture )) {
                    settings.setEnabled( true );
                }

                //save values
                savedXScale = xScale;
                // The snapshot is updated before the settings are written, so the next Cancel
                // restores exactly the values accepted here.
                savedYScale = yScale;
                savedZScale = zScale;
                savedGlobalScale = globalScale;

                savedHeightVariation = heightVariation;
                savedTerrainIterations = terrainIterations;
                savedRandomSeed = randomSeed;
                savedTileCount = tileCount;

                savedCloudVariation = cloudVariation;
                savedCloudIterations = cloudIterations;
                savedCloudBrightness = cloudBrightness;

                savedWaterTexture = waterTexture;
                savedTerrainTexture = terrainTexture;
                savedWaterLevel = waterLevel;
                savedWaterEnabled = waterEnabled;
                savedTileable = tileable;
                savedImageSampling = imageSampling;

                savedFogStart = fogStart;
                savedFogEnd = fogEnd;
                // Cloning keeps the snapshot separate from fogColor, which the RGB handler and
                // later OK presses change in place.
                savedFogColor = fogColor.clone();
                savedFogEnabled = fogEnabled;
                
                //update terrain settings
                settings.setScaleX( xScale );  
                // Each dialog value goes to one setter in a fixed pairing. loadFromSettings reads
                // the same pairs back through the matching getters, so the two lists must change
                // together.
                settings.setScaleY( yScale );
                settings.setScaleZ( zScale );
                // The integer global scale is handed to setSampleCount unchanged.
                settings.setSampleCount( globalScale );
                
                settings.setRoughness( heightVariation );
                settings.setLodLevel( tileCount );
                settings.setBrushSize( terrainIterations );
                // The cast widens the int seed to the long that setRandomSeed takes;
                // loadFromSettings narrows it back with (int).
                settings.setRandomSeed( (long)randomSeed );
                
                settings.setFalloff( cloudVariation );
                settings.setMaxLayers( cloudIterations );
                settings.setHeightScale( cloudBrightness );
                
                settings.setLabel( waterTexture );
                settings.setDescription( terrainTexture );
                settings.setOffset( waterLevel );
                settings.setSmooth( waterEnabled );
                settings.setWrap( tileable );
                settings.setMode( imageSampling );
                
                settings.setMaxHeight( fogStart );
                settings.setSpacingValue( fogEnd );
                // A separate clone goes to the settings, so the settings never share an array with
                // fogColor or savedFogColor.
                settings.setColorRamp( fogColor.clone() );
                settings.setFlipped( fogEnabled );
                
                // Hiding the modal dialog lets the earlier setVisible(true) call return to its
                // caller.
                setVisible(false);
                owner.toFront(); 
                
            }
        } else if (event.getActionCommand().equals("Cancel")) {
            //Restore original settings
            xScaleField.setText( Float.toString( savedXScale ) );
            // The numeric fields and checkboxes are restored from the saved snapshot. Values typed
            // since the last load or OK are discarded.
            yScaleField.setText( Float.toString( savedYScale ) );
            zScaleField.setText( Float.toString( savedZScale ) );
            // The texture names come from the settings object's label and description, not from
            // the saved texture strings.
            waterTextureField.setText( settings.getLabel() );
            terrainTextureField.setText( settings.getDescription() );
            waterLevelField.setText( Float.toString( savedWaterLevel ) );
            waterCheckBox.setSelected( savedWaterEnabled );
            tileCheckBox.setSelected( savedTileable );
            heightVariationField.setText( Float.toString( savedHeightVariation ) );
            iterationsField.setText( Integer.toString( savedTerrainIterations ) );
            seedField.setText( Integer.toString( savedRandomSeed ) );
            tileCountField.setText( Integer.toString( savedTileCount ) );
            cloudVariationField.setText( Float.toString ( savedCloudVariation ) );
            cloudIterationsField.setText( Integer.toString( savedCloudIterations ) );
            cloudBrightnessField.setText( Float.toString(savedCloudBrightness) );
            globalScaleField.setText( Integer.toString( savedGlobalScale ) );
            imageSamplingField.setText( Integer.toString(savedImageSampling) );
            fogStartField.setText( Float.toString(savedFogStart) );
            fogEndField.setText( Float.toString(savedFogEnd) );
            fogRedField.setText( Float.toString(savedFogColor[0]) );
            fogGreenField.setText( Float.toString(savedFogColor[1]) );
            fogBlueField.setText( Float.toString(savedFogColor[2]) );
            fogAlphaField.setText( Float.toString(savedFogColor[3]) );
            fogCheckBox.setSelected( savedFogEnabled );

            // Calls setBusy(false) and setActive(false) on every Cancel. This happens even when an
            // earlier OK in the same session set them to true.
            settings.setBusy( false );
            settings.setActive( false );
            setVisible(false);
            owner.toFront(); 
        } else if (event.getActionCommand().equals("RGB")) {
            new JColorChooser();
            // fogColor is reset from the settings' current ramp, which drops any color typed or
            // picked but not yet applied with OK. The picker starts from that color as an opaque
            // RGB Color, without alpha.
            fogColor = settings.getColorRamp().clone();
            Color color = JColorChooser.showDialog(this,
                    "Select Fog Color",
                                       new Color(fogColor[0], fogColor[1], fogColor[2]));
            // A null result means the user closed the picker without choosing a color, and the
            // fields are left as they were.
            if (color != null) {
                // Channels are scaled from the range 0 to 255 down to 0 to 1. For example, a red
                // of 214 gives 214 / 255 = 0.8392.
                fogColor[0] = color.getRed() / 255f;
                fogColor[1] = color.getGreen() / 255f;
                fogColor[2] = color.getBlue() / 255f;
                // The fields show two-decimal text, for example 0.8392 becomes 0.84. OK reparses
                // these texts, so the rounded values are the ones that get saved.
                fogRedField.setText( String.valueOf(roundTo2Decimals((color.getRed() / 255f))) );
                fogGreenField.setText( String.valueOf(roundTo2Decimals((color.getGreen() / 255f))) );
                fogBlueField.setText( String.valueOf(roundTo2Decimals((color.getBlue() / 255f))) );
            }
        } else if (event.getActionCommand().equals("Water browser")) {
            // The chooser opens in waterDir. On approval, only the file name goes into the field,
            // and the file's folder becomes the new waterDir.
            JFileChooser fc = new JFileChooser(waterDir);
            String[] filePng = {"png"};
            MuseFileFilter textures = new MuseFileFilter("Textures (*.png)", filePng);
            MuseFileFilter all = new MuseFileFilter("All files (*.*)", filePng);
            // setFileFilter makes the PNG filter the one selected when the chooser opens.
            fc.setFileFilter(textures);
            fc.addChoosableFileFilter(textures);
            fc.addChoosableFileFilter(all);
            // showOpenDialog blocks until the user approves or cancels. Any result other than
            // APPROVE_OPTION leaves the field and the directory unchanged.
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                waterTextureField.setText( fc.getSelectedFile().getName() );
                // The existence check on OK joins waterDir with the bare name. Updating the
                // directory here makes that check look in the folder the file was actually picked
                // from.
                waterDir = fc.getSelectedFile().getParent().toString();
            }
        } else if (event.getActionCommand().equals("Terrain browser")) {
            // Works like the water browser but uses terrainDir. waterDir took a copy of
            // terrainDir's initial value, so changing one directory never moves the other.
            JFileChooser fc = new JFileChooser(terrainDir);
            String[] filePng = {"png"};
            MuseFileFilter textures = new MuseFileFilter("Textures (*.png)", filePng);
            MuseFileFilter all = new MuseFileFilter("All files (*.*)", filePng);
            fc.setFileFilter(textures);
            fc.addChoosableFileFilter(textures);
            fc.addChoosableFileFilter(all);
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                terrainTextureField.setText( fc.getSelectedFile().getName() );
                terrainDir = fc.getSelectedFile().getParent().toString();
            }
        }
    }

    /**
     * Fills every widget from the owner's current settings and snapshots the same values for
     * Cancel. It must run after construction, because it writes to widget fields that the
     * constructor creates.
     */
    public void loadFromSettings() {
        settings = owner.getTerrainData();
        terrainTypeField.setText( settings.getPresetName() );
        xScaleField.setText( Float.toString(settings.getScaleX()) );
        yScaleField.setText( Float.toString(settings.getScaleY()) );
        zScaleField.setText( Float.toString(settings.getScaleZ()) );
        waterTextureField.setText( settings.getLabel());
        terrainTextureField.setText( settings.getDescription());
        waterLevelField.setText( Float.toString(settings.getOffset()) );
        waterCheckBox.setSelected( settings.isSmooth() );
        tileCheckBox.setSelected( settings.isWrap() );
        heightVariationField.setText( Float.toString(settings.getRoughness()) );
        iterationsField.setText( Integer.toString(settings.getBrushSize()) );
        // The long seed is narrowed with (int), so a seed outside the int range wraps; for
        // example, 4294967301 becomes 5.
        seedField.setText( Integer.toString( (int)settings.getRandomSeed()) );
        tileCountField.setText( Integer.toString(settings.getLodLevel()) );
        cloudVariationField.setText( Float.toString(settings.getFalloff()) );
        cloudIterationsField.setText( Integer.toString(settings.getMaxLayers()) );
        cloudBrightnessField.setText( Float.toString(settings.getHeightScale()) );
        globalScaleField.setText( Integer.toString(settings.getSampleCount()) );
        imageSamplingField.setText( Integer.toString(settings.getMode()) );
        fogStartField.setText( Float.toString(settings.getMaxHeight()) );
        fogEndField.setText( Float.toString(settings.getSpacingValue()) );
        // Cloned so that later in-place edits to fogColor never change the settings object's own
        // array.
        fogColor = settings.getColorRamp().clone();
        fogRedField.setText( Float.toString(fogColor[0]) );
        fogGreenField.setText( Float.toString(fogColor[1]) );
        fogBlueField.setText( Float.toString(fogColor[2]) );
        fogAlphaField.setText( Float.toString(fogColor[3]) );
        fogCheckBox.setSelected( settings.isFlipped() );
        
        //save settings for Cancel calls
        savedXScale = settings.getScaleX();
        savedYScale = settings.getScaleY();
        savedZScale = settings.getScaleZ();
        savedWaterLevel = settings.getOffset();
        savedWaterEnabled = settings.isSmooth();
        savedTileable = settings.isWrap();
        savedHeightVariation = settings.getRoughness();
        savedTerrainIterations = settings.getBrushSize();
        savedRandomSeed = (int)settings.getRandomSeed();
        savedTileCount = settings.getLodLevel();
        savedCloudVariation = settings.getFalloff();
        savedCloudIterations = settings.getMaxLayers();
        savedCloudBrightness = settings.getHeightScale();
        savedGlobalScale = settings.getSampleCount();
        savedImageSampling = settings.getMode();
        savedFogStart = settings.getMaxHeight();
        savedFogEnd = settings.getSpacingValue();
        savedFogColor = settings.getColorRamp().clone();
        savedFogEnabled = settings.isFlipped();
        
        // Every load ends with setActive(true), whatever the values were.
        settings.setActive( true );
    }

    /**
     * Changes only the read-only label. The value is not stored anywhere else, and OK does not
     * read it.
     */
    public void setTerrainType( String terrainType ) {
        terrainTypeField.setText( terrainType );
    }

    /**
     * Wraps the given text field in a titled panel and returns the wrapper. Callers keep the field
     * itself through the assignment inside their call.
     */
    private JComponent createField(JTextField tf, String title,
            boolean editable, boolean bold, String value, String tip) {
        JPanel jc = new JPanel();
        TitledBorder border = BorderFactory.createTitledBorder(title);
        jc.setBorder(border);
        // Two rows with the field in the first. The second row stays empty, so each field sits in
        // the top half of its titled box.
        GridLayout grid = new GridLayout(2, 1);
        jc.setLayout(grid);
        tf.setEditable(editable);
        tf.setText(value);
        border = (TitledBorder) jc.getBorder();
        if ( tip != null )
            jc.setToolTipText( tip );
        // Read-only fields get an italic title. The bold check runs afterwards, so bold wins when
        // both apply.
        if (!editable) {
            border
                  .setTitleFont(new Font("Dialog", Font.ITALIC, 12));
        }
        if (bold) {
            border
                  .setTitleFont(new Font("Dialog", Font.BOLD, 12));
        }
        jc.add(tf, 0);
        return jc;
    }

    /**
     * Packs grid position, span, fill, weights, anchor and optional insets into a fresh
     * constraints object, one per component.
     */
    private GridBagConstraints createConstraints( int x, int y,
            int width, int height, int style,
            int weightX, int weightY, int align,
            Insets inset) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = width;
        constraints.gridheight = height;
        constraints.fill = style;
        // The int weights are widened to double. Every caller passes 50, so spare space is shared
        // evenly among the cells.
        constraints.weightx = weightX;
        constraints.weighty = weightY;
        constraints.anchor = align;
        // When inset is null, the default insets of GridBagConstraints stay in place.
        if (inset != null)
            constraints.insets = inset;
        return constraints;
    }

    /**
     * Rounds a number to two decimal places.
     */
    public float roundTo2Decimals( float val ) {
        // Math.round(float) returns an int, which is cast to float before dividing by 100. For
        // example, 0.8392 becomes 83.92, then 84, then 0.84.
        return (float)Math.round(val * 100) / 100;
    }
}
