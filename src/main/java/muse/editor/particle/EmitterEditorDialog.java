/*
 * Builds a tabbed Swing panel, exposed through getRootPanel, that edits the emitter the editor
 * currently holds. Each control writes its new value straight into that Emitter and marks it
 * changed, and where the preview depends on the value it also updates the particle canvas, pool or
 * system. Text fields commit when Enter is pressed or focus leaves, through keyPressed and the two
 * validate methods, which put back the last accepted value kept in a per-field shadow field.
 * Buttons, check boxes and combos go through actionPerformed. loadFromEmitter copies an emitter
 * back into every control and shadow value, and resetToDefaults writes default settings before
 * calling it.
 */
package muse.editor.particle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import muse.editor.ui.ValidatedTextField;
import muse.editor.dialogs.MuseFileFilter;
import muse.renderer.MediaManager;
import muse.util.DebugLog;
import muse.util.KeyCodes;
import muse.util.PropertiesManager;
import muse.util.TextManager;
import muse.util.character.Skin;
import muse.util.particle.Emitter;
import muse.util.particle.EmitterIO;

/**
 * The EmitterEditorDialog class handles all the editor dialog
 * box for editing the emitter properties
 *
 */
public class EmitterEditorDialog extends JDialog implements ActionListener, KeyListener, ChangeListener, KeyCodes, FocusListener {

    /**
     * Upper bound that keyPressed passes to validateIntField for the particle count and for both
     * emission-rate fields, so 4000 is the largest value any of them accepts.
     */
    public static final int MAX_PARTICLES = 4000;

    /**
     * Multiplier from the emitter's radians to the degrees shown in the fields. For example,
     * loadFromEmitter shows a stored yaw of 1.5707963 as Math.round(1.5707963 * 57.295776) = 90.
     */
    private final float RAD_TO_DEG = 57.295776F;
    /**
     * Inverse factor used when a yaw or pitch field is committed: 90 becomes 90 * 0.017453292 =
     * 1.5707963 radians, which loadFromEmitter shows as 90 again, so whole degrees survive the
     * round trip.
     */
    private final float DEG_TO_RAD = 0.017453292F;

    // Mode Source types
    private static final int SOURCE_POINT = 0, SOURCE_LINE = 1, SOURCE_POLYGON = 2;

    // Burst mode
    private static final int BURST_OFF = 0, BURST_ON = 1, BURST_MIXED = 2;

    // Media manager
    private MediaManager mediaManager;

    /**
     * Reader that chooseSpawnedEmitter uses to test-load a candidate spawned emitter. Its integer
     * result decides which message, if any, is shown and whether the name is accepted.
     */
    private EmitterIO emitterIo;

    /**
     * Each root is built once in the constructor from ParticleEditor.MEDIA_LOCATION. A picked
     * texture or sound is stored relative to its root: the picked path is cut just after the last
     * occurrence of the root, and the file is then checked to exist under the root.
     */
    private String texturePath;
    /**
     * Each last*Dir starts equal to its root. It moves to the chooser's current directory only
     * after a pick is accepted, so the next chooser opens where the user last picked successfully.
     */
    private String lastTextureDir;
    /**
     * The skin root only sets where the skin chooser opens. browseSkin keeps just the file name
     * without .dma, not a path relative to this folder.
     */
    private String skinPath;
    private String lastSkinDir;
    /**
     * applySoundFile also reads this root, and resolves whatever name is in the sound field
     * against it.
     */
    private String soundPath;
    private String lastSoundDir;

    /**
     * Root for spawned emitter files. A chooser pick is cut relative to it, while a name typed
     * into the spawned emitter field is used as typed.
     */
    private String emitterPath;
    private String lastEmitterDir;

    // A flag to determine whether the dialog components has been built or not.
    boolean built = false;

    // Main panel
    private JPanel rootPanel;
    private JTabbedPane tabs;

    // Fields
    private ValidatedTextField sphereRadiusField;
    /**
     * Each numeric field below is paired with a shadow value field or a scratch array slot that
     * holds its last accepted value. keyPressed passes that shadow to validateIntField or
     * validateFloatField as restoreVal and must update it after a successful commit.
     */
    private ValidatedTextField sizeField;
    private ValidatedTextField polygonGrowthField;
    /**
     * Read-only display of the texture or skin name. It has no key or focus listener, so it
     * changes only through browseTexture, browseSkin, the Source shape branch and loadFromEmitter.
     */
    private JTextField textureNameField;
    private ValidatedTextField sourceSizeField;
    private ValidatedTextField nbrParticlesField;
    /**
     * Yaw and pitch fields hold whole degrees in 0–360, while the emitter stores radians. The
     * conversion happens in keyPressed and loadFromEmitter.
     */
    private ValidatedTextField yawField;
    private ValidatedTextField yawVarField;
    private ValidatedTextField pitchField;
    private ValidatedTextField pitchVarField;
    private ValidatedTextField speedField;
    private ValidatedTextField speedVarField;
    private ValidatedTextField lifeField;
    private ValidatedTextField lifeVarField;
    private ValidatedTextField emitsPerSecField;
    private ValidatedTextField emitsPerSecVarField;
    /**
     * Internal and external force components, each limited to −100..100 and edited one axis at a
     * time through the scratch arrays.
     */
    private ValidatedTextField forceXField;
    private ValidatedTextField forceYField;
    private ValidatedTextField forceZField;
    private ValidatedTextField externalForceXField;
    private ValidatedTextField externalForceYField;
    private ValidatedTextField externalForceZField;
    /**
     * Per-channel color variations for the start and end colors, each limited to 0–1.
     */
    private ValidatedTextField startVarRField;
    private ValidatedTextField startVarGField;
    private ValidatedTextField startVarBField;
    private ValidatedTextField endVarRField;
    private ValidatedTextField endVarGField;
    private ValidatedTextField endVarBField;
    private ValidatedTextField sparkleField;
    private ValidatedTextField sparkleVarField;
    /**
     * Unlike the texture field, this field is editable: a typed emitter name is committed by Enter
     * or by focus loss, and an empty value removes the spawned emitter.
     */
    private JTextField spawnedEmitterField;
    /**
     * Editable sound file name relative to soundPath. Committing it runs applySoundFile, which
     * refuses a name whose file does not exist there.
     */
    private JTextField soundFileField;
    private ValidatedTextField soundRangeField;
    private ValidatedTextField alphaRefField;

    // Buttons
    private JButton startRgbButton, endRgbButton, burstButton, backgroundButton;

    // Labels
    private JLabel textureNameLabel, startColorLabel, endColorLabel, animationLabel;

    // Checkboxes
    private JCheckBox displayAxisBox, soundEnabledBox, alphaEnabledBox, burstBox,
            sphereRadiusBox;

    // Comboboxes
    private JComboBox sourceTypeCombo, animationCombo;
    /**
     * Backing list for the animation combo. AnimationListModel reads and writes this vector
     * directly, so the combo never holds a separate copy. refreshAnimations fills it from
     * Skin.getAnimationList.
     */
    private Vector animationNames = new Vector();
    /**
     * The selected index is the emitter mode passed to Emitter.setMode, in the order of
     * shapeNames: 0 Point, 1 Line, 2 Polygon (texture), 3 Skin. The same index picks which chooser
     * the Browse button opens.
     */
    private JComboBox sourceShapeCombo;
    /**
     * These combos hold GL constant names. glValueForName turns a selection into the integer the
     * emitter stores, and glNameForValue turns a stored integer back into a name when loading.
     */
    private JComboBox blendSrcCombo, blendDstCombo, texModeCombo, alphaFuncCombo, soundTypeCombo;

    // Slider
    private JSlider transparencySlider;

    // Panels
    private JLabel sourceSizeLabel;
    /**
     * Hidden for the Point source type. The Source Type branch of actionPerformed shows it, with a
     * label matching the type, for the other four types.
     */
    private JPanel sourceSizePanel;
    /**
     * Holds the animation combo. The combo is enabled only once a skin with animations has been
     * examined by refreshAnimations.
     */
    private JPanel animationPanel;

    // Combox box items lists
    private Object shapeNames[] = {"Point", "Line", "Polygon", "Skin"};
    /**
     * The index in this list is the source type stored with setSourceType, and loadFromEmitter
     * selects it back by the same index.
     */
    private Object sourceTypeNames[] = {"Point", "Line", "Circle", "Disk", "Square"};

    // Variables for the force vector for this emitter.
    private float forceXYZ[] = {0.0f, 0.0f, 0.0f};
    /**
     * forceXYZ and externalForces are filled from the emitter in loadFromEmitter and set to zero
     * in resetToDefaults. Typed edits go through forceXYZScratch and externalForcesScratch
     * instead.
     */
    private float externalForces[] = {0.0f, 0.0f, 0.0f};

    // Start Color RGB
    private float startColor[] = {0.6f, 0.6f, 0.8f};

    // Start Color RGB Variations
    private float startVarRgb[] = {0.1f, 0.1f, 0.1f};

    // End Color RGB
    private float endColor[] = {0.0f, 0.0f, 0.8f};

    // End Color RGB Variations
    private float endVarRgb[] = {0.1f, 0.1f, 0.2f};

    /**
     * Handle of the sound currently loaded through the media manager. Each new load closes this
     * handle first and replaces it, and the play, stop and burst calls all act on it. Before any
     * sound is loaded it holds -7.
     */
    private int soundHandle = -7;

    /**
     * Both blend combos show these names. Every name here must also appear in glConstantTable for
     * glValueForName to find its integer.
     */
    private Object blendFuncNames[] = {
            "GL.ZERO", "GL.ONE", "GL.DST_COLOR", "GL.SRC_COLOR", "GL.ONE_MINUS_DST_COLOR",
            "GL.ONE_MINUS_SRC_COLOR", "GL.SRC_ALPHA", "GL.ONE_MINUS_SRC_ALPHA", "GL.DST_ALPHA",
            "GL.ONE_MINUS_DST_ALPHA", "GL.SRC_ALPHA_SATURATE"
    };

    /**
     * Texture environment names for texModeCombo, also looked up in glConstantTable.
     */
    private Object texModeNames[] = {"GL.DECAL", "GL.REPLACE", "GL.MODULATE", "GL.BLEND"};

    /**
     * Alpha test names for alphaFuncCombo. glConstantTable pairs every name in these three lists
     * with its GL integer, and no integer appears twice, so each value maps back to exactly one
     * name.
     */
    private Object alphaFuncNames[] = {
            "GL.NEVER", "GL.LESS", "GL.EQUAL", "GL.LEQUAL", "GL.GREATER",
            "GL.NOTEQUAL", "GL.GEQUAL", "GL.ALWAYS"
    };

    // GL constant table
    private Object glConstantTable[][] = {
            {"GL.ZERO", new Integer(0)},
            {"GL.ONE", new Integer(1)},
            {"GL.DST_COLOR", new Integer(0x306)},
            {"GL.SRC_COLOR", new Integer(0x300)},
            {"GL.ONE_MINUS_DST_COLOR", new Integer(0x307)},
            {"GL.ONE_MINUS_SRC_COLOR", new Integer(0x301)},
            {"GL.SRC_ALPHA", new Integer(0x302)},
            {"GL.ONE_MINUS_SRC_ALPHA", new Integer(0x303)},
            {"GL.DST_ALPHA", new Integer(0x304)},
            {"GL.ONE_MINUS_DST_ALPHA", new Integer(0x305)},
            {"GL.SRC_ALPHA_SATURATE", new Integer(0x308)},
            {"GL.DECAL", new Integer(0x2101)},
            {"GL.REPLACE", new Integer(0x1e01)},
            {"GL.MODULATE", new Integer(0x2100)},
            {"GL.BLEND", new Integer(0x0be2)},
            {"GL.NEVER", new Integer(0x200)},
            {"GL.LESS", new Integer(0x201)},
            {"GL.EQUAL", new Integer(0x202)},
            {"GL.LEQUAL", new Integer(0x203)},
            {"GL.GREATER", new Integer(0x204)},
            {"GL.NOTEQUAL", new Integer(0x205)},
            {"GL.GEQUAL", new Integer(0x206)},
            {"GL.ALWAYS", new Integer(0x207)}
    };

    // GL blend calculation parameters
    private int blendSrcValue = 0x302;
    /**
     * Last GL values chosen in the Blend tab. The initial integers are the table entries for
     * GL.SRC_ALPHA, GL.ONE_MINUS_SRC_ALPHA, GL.MODULATE and GL.ALWAYS, matching both the combos'
     * initial selections and resetToDefaults.
     */
    private int blendDstValue = 0x303;
    private int texModeValue = 0x2100;
    private boolean alphaEnabled = false;
    private int alphaFuncValue = 0x207;
    /**
     * From here to alphaRefValue are the shadow copies of each text field's last accepted value,
     * in the units shown. A validate method uses one as the value to restore and as the baseline
     * for marking a change. Each is refreshed by loadFromEmitter and updated after every
     * successful commit.
     */
    private int sizeValue = 10;
    private float sourceSizeValue = 100.0f;
    private float polygonGrowthValue = 0.0f;
    private int sphereRadiusValue = 100;
    private int nbrParticlesValue = 1500;
    /**
     * Shadow values for the angles in whole degrees. resetToDefaults writes 0, 2*PI, PI/2 and
     * 0.6981317 radians, which loadFromEmitter rounds back to exactly these 0/360 and 90/40.
     */
    private int yawDeg = 0, yawVarDeg = 360;
    private int pitchDeg = 90, pitchVarDeg = 40;
    private float speedValue = 40.0f;
    private float speedVarValue = 4.0f;
    private int lifeValue = 6000;
    private int lifeVarValue = 4000;
    private int emitsPerSecValue = 100;
    private int emitsPerSecVarValue = 15;
    /**
     * Editing buffers for the three-component fields. keyPressed uses slot i as restoreVal,
     * overwrites it with the accepted value, and sends the whole array on. loadFromEmitter refills
     * the buffers from the emitter, so the next edit starts from the loaded values.
     */
    private float[] forceXYZScratch = {0.0f, 0.0f, 0.0f};
    private float[] externalForcesScratch = {0.0f, 0.0f, 0.0f};
    private float[] startVarScratch = {0.1f, 0.1f, 0.1f};
    private float[] endVarScratch = {0.1f, 0.1f, 0.2f};
    private int sparkleValue = 0;
    private int sparkleVarValue = 0;
    /**
     * Last accepted spawned emitter name. It is put back into the field after a refused name, and
     * a new name marks the emitter changed only if it differs from this value.
     */
    private String spawnedEmitterValue = "";
    /**
     * Last sound file name accepted by applySoundFile or the Browse Sound branch. It is put back
     * into the field when a name's file is missing.
     */
    private String soundFileValue = "";
    private int soundRangeValue = 1000;
    private float alphaRefValue = 0.0f;

    // Reference to the base editor
    ParticleEditor editor;

    // Current emitter being edited.
    Emitter currentEmitter;

    // Render timer reference so that we can
    // pause it while modal dialogs are open.
    RenderTimer renderTimer;

    /**
     * Derives the four media roots, keeps the editor and render timer, then builds the tabs. The
     * editor must be stored before buildLayout runs, because createGeneralPanel reads
     * editor.theParticleCanvas while it builds the tab.
     */
    public EmitterEditorDialog(ParticleEditor base, Locale l,
                               RenderTimer renderTimer,
                               MediaManager mediaManager,
                               EmitterIO emitterIo) {
        // JDialog's no-argument constructor, which creates a dialog without an owner frame.
        super();

        this.mediaManager = mediaManager;
        this.emitterIo = emitterIo;

        // Each root ends with a slash so that a relative name can be appended directly, as in
        // soundPath followed by fx/boom.wav.
        soundPath = new StringBuffer()
                .append(ParticleEditor.MEDIA_LOCATION)
                .append("/sounds/")
                .toString();
        lastSoundDir = soundPath;

        texturePath = new StringBuffer()
                .append(ParticleEditor.MEDIA_LOCATION)
                .append("/texture/")
                .toString();
        lastTextureDir = texturePath;

        skinPath = new StringBuffer()
                .append(ParticleEditor.MEDIA_LOCATION)
                .append("/skins/")
                .toString();
        lastSkinDir = skinPath;

        emitterPath = new StringBuffer()
                .append(ParticleEditor.MEDIA_LOCATION)
                .append("/emitter/")
                .toString();
        lastEmitterDir = emitterPath;

        // Save reference
        this.editor = base;
        this.renderTimer = renderTimer;

        // Build the GUI
        buildLayout();
    }

    /**
     * Builds the root panel with all its tabs.
     */
    private void buildLayout() {
        // Build root panel
        rootPanel = new JPanel(new BorderLayout());
        // Only the widths carry limits here: between 85 and 300, with 180 preferred. All three
        // heights are 0.
        rootPanel.setMinimumSize(new Dimension(85, 0));
        rootPanel.setMaximumSize(new Dimension(300, 0));
        rootPanel.setPreferredSize(new Dimension(180, 0));
        rootPanel.setBorder(new EtchedBorder());

        // Add tabs
        tabs = new JTabbedPane();
        // Each create*Panel method both builds its tab and assigns the control fields that the
        // listeners and loadFromEmitter later use. These calls must therefore finish before any of
        // those methods runs.
        tabs.addTab("General", createGeneralPanel());
        tabs.addTab("Source", createSourcePanel());
        tabs.addTab("Trajectory", createTrajectoryPanel());
        tabs.addTab("Blend", createBlendPanel());
        tabs.addTab("Color", createColorPanel());
        tabs.addTab("Sound", createSoundPanel());
        tabs.addTab("Effects", createEffectsPanel());

        rootPanel.add(tabs, BorderLayout.CENTER);

        // Set true only after all seven tabs have been created.
        built = true;
    }

    /**
     * Builds the General tab and applies the persisted viewer settings at once. Axis visibility,
     * sphere visibility and the background color are read from the particle properties and pushed
     * to the canvas here, before the user touches anything.
     */
    private JPanel createGeneralPanel() {
        JPanel panel = new JPanel(new GridLayout(6, 1));
        JPanel cbPanel;

        // Display axis
        cbPanel = new JPanel(new GridLayout(1, 1));
        boolean enableAxis = PropertiesManager.getBooleanProperty("particle",
                "enableAxis");
        editor.theParticleCanvas.setAxesVisible(enableAxis);
        displayAxisBox = new JCheckBox("Display Axis", enableAxis);
        displayAxisBox.setActionCommand("Enable Axis");
        displayAxisBox.addActionListener(this);
        cbPanel.add(displayAxisBox);
        cbPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(cbPanel);

        // Background color
        JPanel bck_panel = new JPanel(new GridLayout(1, 2));
        bck_panel.add(new JLabel("Background"));
        backgroundButton = new JButton("Color");
        backgroundButton.setActionCommand("bckRGB");
        backgroundButton.addActionListener(this);
        backgroundButton.setMnemonic('R');
        bck_panel.add(backgroundButton);
        bck_panel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        // The stored background is a packed RGB int. Each 0–255 channel is scaled to 0–1 for the
        // canvas, so 128 becomes 128 / 255 = 0.50196.
        Color c = new Color(PropertiesManager.getIntProperty("particle",
                "bckColor"));
        float[] rgb = new float[3];
        rgb[0] = c.getRed() / 255.0f;
        rgb[1] = c.getGreen() / 255.0f;
        rgb[2] = c.getBlue() / 255.0f;
        editor.theParticleCanvas.setClearColor(rgb);
        panel.add(bck_panel);

        // Burst
        cbPanel = new JPanel(new GridLayout(1, 1));
        burstBox = new JCheckBox("Burst Mode", false);
        burstBox.setActionCommand("Enable Burst");
        burstBox.addActionListener(this);
        cbPanel.add(burstBox);
        cbPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(cbPanel);

        // Burst button
        ImageIcon icon = new ImageIcon("muse/editor/particle/gui/images/burst.png");
        // Pressing this button runs triggerBurst, which does nothing unless the Burst Mode box is
        // checked.
        burstButton = new JButton(TextManager.translate("particleEditor",
                "button_burst"),
                icon);
        panel.add(burstButton);
        burstButton.setActionCommand("Burst");
        burstButton.addActionListener(this);
        burstButton.setMnemonic('B');
        burstButton.setToolTipText(TextManager.translate("particleEditor",
                "tool_burst"));

        // Sphere visibility radius
        JPanel sphere_panel = new JPanel(new GridLayout(2, 2));
        sphere_panel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        boolean enableSphereRadius = PropertiesManager.getBooleanProperty(
                "particle",
                "enableSphereRadius");
        editor.theParticleCanvas.setSphereVisible(enableSphereRadius);
        sphereRadiusBox = new JCheckBox("Display Visibility Sphere",
                enableSphereRadius);
        sphereRadiusBox.setActionCommand("Enable Sphere Radius");
        sphereRadiusBox.addActionListener(this);
        sphere_panel.add(sphereRadiusBox);
        JPanel second_panel = new JPanel(new GridLayout(2, 1));
        second_panel.add(new JLabel("Visibility Sphere Radius"));
        // Committed by keyPressed within 0–100000. The default text of 100 matches
        // sphereRadiusValue and the radius that resetToDefaults writes.
        second_panel.add(sphereRadiusField = new ValidatedTextField("100", "INTEGER"));
        sphereRadiusField.addKeyListener(this);
        sphereRadiusField.addFocusListener(this);

        sphere_panel.add(second_panel);
        panel.add(sphere_panel);

        // Every tab caps its height at 485 this way; only the height is meaningful.
        panel.setMaximumSize(new Dimension(0, 485));
        return panel;
    }

    /**
     * Builds the Source tab. The animation combo is created first on a model over animationNames
     * and starts disabled; refreshAnimations and selectDefaultAnimation are what enable it.
     */
    private JPanel createSourcePanel() {
        JPanel panel = new JPanel(new GridLayout(8, 1));

        animationCombo = new JComboBox(new AnimationListModel(this));

        textureNameField = new JTextField("");

        // Source shape mode
        JPanel shape_panel = new JPanel(new GridLayout(2, 1));
        shape_panel.add(new JLabel("Source Shape"));
        // The listener and action command are attached before index 0 is selected, so this
        // selection is routed like a user choice of Point.
        sourceShapeCombo = new JComboBox(shapeNames);
        sourceShapeCombo.addActionListener(this);
        sourceShapeCombo.setActionCommand("Source shape");
        sourceShapeCombo.setSelectedIndex(0);
        shape_panel.add(sourceShapeCombo);
        shape_panel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(shape_panel);

        // Texture name
        JPanel texture_panel = new JPanel(new GridLayout(2, 2));
        textureNameLabel = new JLabel("Texture Name");
        texture_panel.add(textureNameLabel);
        JButton button = new JButton("Browse");
        button.setActionCommand("Browse Texture");
        button.addActionListener(this);
        button.setMnemonic('B');
        texture_panel.add(button);
        texture_panel.add(textureNameField);
        // Not editable because texture and skin names come only from the choosers, and
        // browseTexture checks that the file exists first.
        textureNameField.setEditable(false);
        texture_panel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(texture_panel);

        // Animation panel
        animationPanel = new JPanel(new GridLayout(2, 1));
        animationLabel = new JLabel("Animation");
        animationPanel.add(animationLabel);
        animationCombo.setEnabled(false);
        animationCombo.addActionListener(this);
        animationCombo.setActionCommand("Animation");
        animationPanel.add(animationCombo);
        animationPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        animationPanel.setVisible(true);
        panel.add(animationPanel);

        // Particle size
        JPanel size_panel = new JPanel(new GridLayout(2, 1));
        size_panel.add(new JLabel("Size"));
        size_panel.add(sizeField = new ValidatedTextField("10", "INTEGER"));
        sizeField.addKeyListener(this);
        sizeField.addFocusListener(this);
        size_panel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(size_panel);

        // Polygon growth
        JPanel poly_panel = new JPanel(new GridLayout(2, 1));
        poly_panel.add(new JLabel("Polygon Growth"));
        poly_panel.add(polygonGrowthField = new ValidatedTextField("0", "FLOAT"));
        polygonGrowthField.addKeyListener(this);
        polygonGrowthField.addFocusListener(this);
        poly_panel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(poly_panel);

        // Source type
        JPanel sourcetype_panel = new JPanel(new GridLayout(2, 1));
        sourcetype_panel.add(new JLabel("Source Type"));
        sourceTypeCombo = new JComboBox(sourceTypeNames);
        sourceTypeCombo.addActionListener(this);
        sourceTypeCombo.setActionCommand("Source Type");
        sourcetype_panel.add(sourceTypeCombo);
        sourcetype_panel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(sourcetype_panel);

        sourceSizePanel = new JPanel(new GridLayout(2, 1));
        sourceSizeLabel = new JLabel("");
        sourceSizePanel.add(sourceSizeLabel);
        // Committed within 0–100000 and sent both to the emitter and to the canvas particle
        // system.
        sourceSizePanel.add(sourceSizeField = new ValidatedTextField("100.0", "FLOAT"));
        sourceSizeField.addKeyListener(this);
        sourceSizeField.addFocusListener(this);
        sourceSizePanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        // Starts hidden to match the initial Point source type.
        sourceSizePanel.setVisible(false);
        panel.add(sourceSizePanel);

        panel.setMaximumSize(new Dimension(0, 485));
        return panel;
    }

    /**
     * Builds the Blend tab: the source and destination blend factors, the texture mode, and an
     * optional alpha test with its reference value.
     */
    private JPanel createBlendPanel() {
        JPanel panel = new JPanel(new GridLayout(3, 1));
        JPanel blendPanel;

        // Blendfunc src combo
        blendPanel = new JPanel(new GridLayout(4, 1));
        blendPanel.add(new JLabel("Source"));
        blendSrcCombo = new JComboBox(blendFuncNames);
        blendSrcCombo.addActionListener(this);
        // The default selection is made before the action command is set. Any action event it
        // raises therefore carries the combo's default command, which matches no branch in
        // actionPerformed.
        blendSrcCombo.setSelectedItem("GL.SRC_ALPHA");
        blendSrcCombo.setActionCommand("Blend Source");
        blendPanel.add(blendSrcCombo);

        // Blendfunc dst combo
        blendPanel.add(new JLabel("Destination"));
        blendDstCombo = new JComboBox(blendFuncNames);
        blendDstCombo.addActionListener(this);
        blendDstCombo.setSelectedItem("GL.ONE_MINUS_SRC_ALPHA");
        blendDstCombo.setActionCommand("Blend Destination");
        blendPanel.add(blendDstCombo);
        blendPanel.setBorder(new TitledBorder("Blend Function"));
        panel.add(blendPanel);

        // Texture combo
        blendPanel = new JPanel(new GridLayout(1, 1));
        texModeCombo = new JComboBox(texModeNames);
        texModeCombo.addActionListener(this);
        // The same ordering as the blend combos keeps this default selection out of the Texture
        // Mode branch.
        texModeCombo.setSelectedItem("GL.MODULATE");
        texModeCombo.setActionCommand("Texture Mode");
        blendPanel.add(texModeCombo);
        blendPanel.setBorder(new TitledBorder("Texture Mode"));
        panel.add(blendPanel);

        // Alpha function
        blendPanel = new JPanel(new GridLayout(4, 1));
        alphaEnabledBox = new JCheckBox("Use Alpha Function", alphaEnabled);
        alphaEnabledBox.setActionCommand("Enable Alpha");
        alphaEnabledBox.addActionListener(this);
        blendPanel.add(alphaEnabledBox);
        alphaFuncCombo = new JComboBox(alphaFuncNames);
        alphaFuncCombo.addActionListener(this);
        alphaFuncCombo.setSelectedItem("GL.ALWAYS");
        alphaFuncCombo.setActionCommand("Alpha Function");
        blendPanel.add(alphaFuncCombo);
        blendPanel.add(new JLabel("Alpha Value"));
        // Alpha reference, committed within 0–1.
        blendPanel.add(alphaRefField = new ValidatedTextField("0", "FLOAT"));
        alphaRefField.addKeyListener(this);
        alphaRefField.addFocusListener(this);
        blendPanel.setBorder(new TitledBorder("Alpha Function"));
        panel.add(blendPanel);
        panel.setMaximumSize(new Dimension(0, 485));

        return panel;
    }

    /**
     * Builds the Trajectory tab. The default texts equal the shadow fields and the values
     * resetToDefaults writes, so validation compares against exactly what the fields show before
     * any emitter is loaded.
     */
    private JPanel createTrajectoryPanel() {
        JPanel panel = new JPanel(new GridLayout(8, 1));
        JPanel trajPanel;

        // Number of particles
        trajPanel = new JPanel(new GridLayout(2, 1));
        trajPanel.add(new JLabel("Number Of Particles"));
        // Particle count, accepted within 1..MAX_PARTICLES. A commit restarts the particles.
        trajPanel.add(nbrParticlesField = new ValidatedTextField("1500", "INTEGER"));
        nbrParticlesField.addKeyListener(this);
        nbrParticlesField.addFocusListener(this);
        trajPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(trajPanel);

        // Yaw and variation
        trajPanel = new JPanel(new GridLayout(2, 2));
        trajPanel.add(new JLabel("Yaw"));
        trajPanel.add(new JLabel("Variation"));
        trajPanel.add(yawField = new ValidatedTextField("0", "INTEGER"));
        yawField.addKeyListener(this);
        yawField.addFocusListener(this);
        trajPanel.add(yawVarField = new ValidatedTextField("360", "INTEGER"));
        yawVarField.addKeyListener(this);
        yawVarField.addFocusListener(this);
        trajPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(trajPanel);

        // Pitch and variation
        trajPanel = new JPanel(new GridLayout(2, 2));
        trajPanel.add(new JLabel("Pitch"));
        trajPanel.add(new JLabel("Variation"));
        trajPanel.add(pitchField = new ValidatedTextField("90", "INTEGER"));
        pitchField.addKeyListener(this);
        pitchField.addFocusListener(this);
        trajPanel.add(pitchVarField = new ValidatedTextField("40", "INTEGER"));
        pitchVarField.addKeyListener(this);
        pitchVarField.addFocusListener(this);
        trajPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(trajPanel);

        // Speed
        trajPanel = new JPanel(new GridLayout(2, 2));
        trajPanel.add(new JLabel("Speed"));
        trajPanel.add(new JLabel("Variation"));
        // Speed and its variation may be negative, within −1000..1000.
        trajPanel.add(speedField = new ValidatedTextField("40", "FLOAT"));
        speedField.addKeyListener(this);
        speedField.addFocusListener(this);
        trajPanel.add(speedVarField = new ValidatedTextField("4", "FLOAT"));
        speedVarField.addKeyListener(this);
        speedVarField.addFocusListener(this);
        trajPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(trajPanel);

        // Life
        trajPanel = new JPanel(new GridLayout(2, 2));
        trajPanel.add(new JLabel("Life"));
        trajPanel.add(new JLabel("Variation"));
        // Life is accepted within 1..1000000 and its variation within 0..1000000.
        trajPanel.add(lifeField = new ValidatedTextField("6000", "INTEGER"));
        lifeField.addKeyListener(this);
        lifeField.addFocusListener(this);
        trajPanel.add(lifeVarField = new ValidatedTextField("4000", "INTEGER"));
        lifeVarField.addKeyListener(this);
        lifeVarField.addFocusListener(this);
        trajPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(trajPanel);

        // Emission rate
        trajPanel = new JPanel(new GridLayout(2, 2));
        trajPanel.add(new JLabel("Emits per Sec"));
        trajPanel.add(new JLabel("Variation"));
        // Emission rate within 1..MAX_PARTICLES and its variation within 0..MAX_PARTICLES.
        // Committing either one restarts the particles.
        trajPanel.add(emitsPerSecField = new ValidatedTextField("100", "INTEGER"));
        emitsPerSecField.addKeyListener(this);
        emitsPerSecField.addFocusListener(this);
        trajPanel.add(emitsPerSecVarField = new ValidatedTextField("15", "INTEGER"));
        emitsPerSecVarField.addKeyListener(this);
        emitsPerSecVarField.addFocusListener(this);
        trajPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(trajPanel);

        // Internal forces
        trajPanel = new JPanel(new GridLayout(2, 1));
        trajPanel.add(new JLabel("Internal Forces"));
        JPanel force_panel = new JPanel(new GridLayout(1, 3));
        // Each internal force component is accepted within −100..100 and sent to the particle pool
        // as the rotated force as well as to the emitter.
        force_panel.add(forceXField = new ValidatedTextField("0", "FLOAT"));
        forceXField.addKeyListener(this);
        forceXField.addFocusListener(this);
        force_panel.add(forceYField = new ValidatedTextField("0", "FLOAT"));
        forceYField.addKeyListener(this);
        forceYField.addFocusListener(this);
        force_panel.add(forceZField = new ValidatedTextField("0", "FLOAT"));
        forceZField.addKeyListener(this);
        forceZField.addFocusListener(this);
        trajPanel.add(force_panel);
        trajPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(trajPanel);

        // External forces
        trajPanel = new JPanel(new GridLayout(2, 1));
        trajPanel.add(new JLabel("External Forces"));
        JPanel ext_force_panel = new JPanel(new GridLayout(1, 3));
        // External force components use the same −100..100 range and also go to the particle pool.
        ext_force_panel.add(externalForceXField = new ValidatedTextField("0", "FLOAT"));
        externalForceXField.addKeyListener(this);
        externalForceXField.addFocusListener(this);
        ext_force_panel.add(externalForceYField = new ValidatedTextField("0", "FLOAT"));
        externalForceYField.addKeyListener(this);
        externalForceYField.addFocusListener(this);
        ext_force_panel.add(externalForceZField = new ValidatedTextField("0", "FLOAT"));
        externalForceZField.addKeyListener(this);
        externalForceZField.addFocusListener(this);
        trajPanel.add(ext_force_panel);
        trajPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(trajPanel);
        panel.setMaximumSize(new Dimension(0, 485));

        return panel;
    }

    /**
     * Builds the Color tab. The start and end colors are picked through color dialogs and shown as
     * swatch icons on their labels, each with three variation fields, and a transparency slider
     * completes the tab.
     */
    private JPanel createColorPanel() {
        JPanel panel = new JPanel(new GridLayout(7, 1));
        JPanel colorPanel;

        // Start color
        colorPanel = new JPanel(new GridLayout(2, 1));
        colorPanel.add(startColorLabel = new JLabel("Start Color"));
        // Initial swatch built from 0–255 components. loadFromEmitter redraws it from the
        // emitter's 0–1 color by multiplying by 255 and truncating.
        startColorLabel.setIcon(new SwatchIcon(new Color(154, 154, 205)));
        startRgbButton = new JButton("RGB");
        startRgbButton.setActionCommand("startRGB");
        startRgbButton.addActionListener(this);
        startRgbButton.setMnemonic('R');
        colorPanel.add(startRgbButton);
        colorPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(colorPanel);

        // Start color variation
        colorPanel = new JPanel(new GridLayout(2, 1));
        colorPanel.add(new JLabel("Start Color Variation"));
        JPanel var_panel = new JPanel(new GridLayout(1, 3));
        // Each variation channel is accepted within 0–1 and edits one slot of startVarScratch or
        // endVarScratch.
        var_panel.add(startVarRField = new ValidatedTextField("0.1", "FLOAT"));
        startVarRField.addKeyListener(this);
        startVarRField.addFocusListener(this);
        var_panel.add(startVarGField = new ValidatedTextField("0.1", "FLOAT"));
        startVarGField.addKeyListener(this);
        startVarGField.addFocusListener(this);
        var_panel.add(startVarBField = new ValidatedTextField("0.1", "FLOAT"));
        startVarBField.addKeyListener(this);
        startVarBField.addFocusListener(this);
        colorPanel.add(var_panel);
        colorPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(colorPanel);

        // End color
        colorPanel = new JPanel(new GridLayout(2, 1));
        colorPanel.add(endColorLabel = new JLabel("End Color"));
        endColorLabel.setIcon(new SwatchIcon(new Color(0, 0, 205)));
        endRgbButton = new JButton("RGB");
        endRgbButton.setActionCommand("endRGB");
        endRgbButton.addActionListener(this);
        endRgbButton.setMnemonic('G');
        colorPanel.add(endRgbButton);
        colorPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(colorPanel);

        // End color variation
        colorPanel = new JPanel(new GridLayout(2, 1));
        colorPanel.add(new JLabel("End Color Variation"));
        var_panel = new JPanel(new GridLayout(1, 3));
        var_panel.add(endVarRField = new ValidatedTextField("0.1", "FLOAT"));
        endVarRField.addKeyListener(this);
        endVarRField.addFocusListener(this);
        var_panel.add(endVarGField = new ValidatedTextField("0.1", "FLOAT"));
        endVarGField.addKeyListener(this);
        endVarGField.addFocusListener(this);
        var_panel.add(endVarBField = new ValidatedTextField("0.2", "FLOAT"));
        endVarBField.addKeyListener(this);
        endVarBField.addFocusListener(this);
        colorPanel.add(var_panel);
        colorPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(colorPanel);

        // Transparency slider
        JPanel transText = new JPanel();
        transText.setLayout(new BoxLayout(transText, BoxLayout.Y_AXIS));
        TitledBorder tb = new TitledBorder("Transparency");
        transText.setBorder(tb);
        // Range 0–100, starting at 100. stateChanged divides the value by 100, so 75 is stored as
        // a transparency of 0.75, and loadFromEmitter multiplies by 100 and truncates to set the
        // slider back.
        transparencySlider = new JSlider(0, 100, 100);
        transparencySlider.setPaintTicks(true);
        transparencySlider.setMajorTickSpacing(25);
        transparencySlider.setMinorTickSpacing(5);
        transparencySlider.setPaintLabels(true);
        transparencySlider.setPaintTrack(true);
        transparencySlider.addChangeListener(this);
        transText.add(transparencySlider);
        panel.add(transText);

        panel.setMaximumSize(new Dimension(0, 485));
        return panel;
    }

    /**
     * Builds the Effects tab: a sparkle duration with its variation, and a spawned emitter that is
     * either browsed for or typed in.
     */
    private JPanel createEffectsPanel() {
        JPanel panel = new JPanel(new GridLayout(7, 1));
        JPanel basePanel;

        // Sparkle
        basePanel = new JPanel(new GridLayout(2, 2));
        basePanel.add(new JLabel("Sparkling"));
        basePanel.add(new JLabel("Variation"));
        // Sparkle duration and its variation are each accepted within 0..1000000, and committing
        // either one restarts the particles.
        basePanel.add(sparkleField = new ValidatedTextField("0", "INTEGER"));
        sparkleField.addKeyListener(this);
        sparkleField.addFocusListener(this);
        basePanel.add(sparkleVarField = new ValidatedTextField("0", "INTEGER"));
        sparkleVarField.addKeyListener(this);
        sparkleVarField.addFocusListener(this);
        basePanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(basePanel);

        // Chain emitter
        basePanel = new JPanel(new GridLayout(2, 2));
        basePanel.add(new JLabel("Emitter"));
        JButton b = new JButton("Browse");
        b.setActionCommand("Browse Emitter");
        b.addActionListener(this);
        b.setMnemonic('B');
        basePanel.add(b);
        basePanel.add(spawnedEmitterField = new JTextField(""));
        spawnedEmitterField.addKeyListener(this);
        spawnedEmitterField.addFocusListener(this);
        basePanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(basePanel);

        panel.setMaximumSize(new Dimension(0, 485));
        return panel;
    }

    /**
     * Builds the Sound tab. The enable box starts from the persisted enableSound property, but
     * nothing is played while the tab is built; playback starts only on later loads and toggles.
     */
    private JPanel createSoundPanel() {
        JPanel panel = new JPanel(new GridLayout(7, 1));
        JPanel basePanel;

        // Sound
        basePanel = new JPanel(new GridLayout(1, 1));
        soundEnabledBox = new JCheckBox("Enable Sound", PropertiesManager.getBooleanProperty("particle", "enableSound"));
        soundEnabledBox.setActionCommand("Enable Sound");
        soundEnabledBox.addActionListener(this);
        basePanel.add(soundEnabledBox);
        basePanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(basePanel);

        // Sound file
        basePanel = new JPanel(new GridLayout(2, 2));
        basePanel.add(new JLabel("Sound File"));
        JButton b = new JButton("Browse");
        b.setActionCommand("Browse Sound");
        b.addActionListener(this);
        b.setMnemonic('B');
        basePanel.add(b);
        basePanel.add(soundFileField = new JTextField(""));
        soundFileField.addKeyListener(this);
        soundFileField.addFocusListener(this);
        basePanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(basePanel);

        // Sound range field
        JPanel range_panel = new JPanel(new GridLayout(2, 2));
        range_panel.add(new JLabel("Range"));
        // Range is accepted within 1..100000.
        range_panel.add(soundRangeField = new ValidatedTextField("1000", "INTEGER"));
        soundRangeField.addKeyListener(this);
        soundRangeField.addFocusListener(this);
        range_panel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        panel.add(range_panel);

        // Sound type
        basePanel = new JPanel(new GridLayout(2, 1));
        basePanel.add(new JLabel("Sound Type"));
        // The Sound Type branch stores POINT and POINT_NO_PAN in the emitter as sound type bytes 1
        // and 3. loadFromEmitter maps them back, and any other byte leaves the combo selection
        // unchanged.
        Object names[] = {"POINT", "POINT_NO_PAN"};
        soundTypeCombo = new JComboBox(names);
        soundTypeCombo.addActionListener(this);
        soundTypeCombo.setActionCommand("Sound Type");
        soundTypeCombo.setSelectedItem("POINT");
        basePanel.add(soundTypeCombo);
        panel.add(basePanel);

        panel.setMaximumSize(new Dimension(0, 485));

        return panel;
    }

    /**
     * Returns the root GUI panel of this dialog
     */
    public JPanel getRootPanel() {
        // buildLayout never adds rootPanel to the dialog, so the caller must place the returned
        // panel.
        return rootPanel;
    }

    /**
     * Rounds to hundredths of a unit
     */
    public float roundToHundredths(float val) {
        // Scales by 100, rounds to the nearest whole number, then scales back: 3.14159 gives
        // 314.159, which rounds to 314 and returns 3.14.
        return ((float) Math.round(val * 100)) / 100.0f;
    }

    /**
     * Dispatches every button, check box and combo event by its action command. It first refetches
     * the editor's current emitter so each branch writes to the emitter being edited. Branches
     * that change emitter data mark it changed; the axis, sphere, background, sound-enable and
     * burst branches act on the canvas, sound or properties without marking it.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        currentEmitter = editor.getCurrentEmitter();

        if (cmd.equals("Blend Source")) {
            // The selected name is turned into its GL integer by table lookup; GL.SRC_ALPHA, for
            // example, yields 0x302.
            blendSrcValue = glValueForName((String) blendSrcCombo.getSelectedItem());
            currentEmitter.setBlendSource(blendSrcValue);
            editor.setEmitterChanged(true);
        } else if (cmd.equals("Blend Destination")) {
            blendDstValue = glValueForName((String) blendDstCombo.getSelectedItem());
            currentEmitter.setBlendDst(blendDstValue);
            editor.setEmitterChanged(true);
        } else if (cmd.equals("Texture Mode")) {
            texModeValue = glValueForName((String) texModeCombo.getSelectedItem());
            currentEmitter.setTexMode(texModeValue);
            editor.setEmitterChanged(true);
        } else if (cmd.equals("Enable Alpha")) {
            // The check box state alone decides whether the emitter uses its alpha function; the
            // chosen function is kept separately in alphaFuncValue.
            alphaEnabled = alphaEnabledBox.isSelected();
            currentEmitter.setAlphaFunc(alphaEnabled);
            editor.setEmitterChanged(true);
        } else if (cmd.equals("Alpha Function")) {
            alphaFuncValue = glValueForName((String) alphaFuncCombo.getSelectedItem());
            currentEmitter.setAlphaMode(alphaFuncValue);
            editor.setEmitterChanged(true);
        } else if (cmd.equals("bckRGB")) {
            // Rendering is paused while the modal chooser is open and resumed afterwards, whatever
            // the outcome. A cancelled chooser returns null and leaves both the color and the
            // property untouched.
            renderTimer.stopRendering();
            JColorChooser cc = new JColorChooser();
            float[] rgb = new float[3];
            editor.theParticleCanvas.getClearColor(rgb);
            Color c = JColorChooser.showDialog(this,
                    "Select Background Color",
                    new Color(rgb[0], rgb[1], rgb[2]));
            cc.removeNotify();

            if (c != null) {
                rgb[0] = c.getRed() / 255.0f;
                rgb[1] = c.getGreen() / 255.0f;
                rgb[2] = c.getBlue() / 255.0f;
                editor.theParticleCanvas.setClearColor(rgb);
                // Saved with Color.getRGB, whose top byte holds alpha. new Color(int) in
                // createGeneralPanel reads only the low 24 bits, so the same RGB comes back on the
                // next start.
                PropertiesManager.setProperty("particle", "bckColor",
                        String.valueOf(c.getRGB()));
            }
            renderTimer.startRendering();
        } else if (cmd.equals("startRGB")) {
            renderTimer.stopRendering();
            JColorChooser cc = new JColorChooser();
            // The chooser opens on the emitter's current start color, read into startColor. The
            // picked 0–255 channels are stored as 0–1, so 204 becomes 0.8.
            currentEmitter.getStartColor(startColor);
            Color sc = JColorChooser.showDialog(this,
                    "Select Start Color",
                    new Color(startColor[0],
                            startColor[1],
                            startColor[2]));
            if (sc != null) {
                startColor[0] = sc.getRed() / 255.0f;
                startColor[1] = sc.getGreen() / 255.0f;
                startColor[2] = sc.getBlue() / 255.0f;
                startColorLabel.setIcon(new SwatchIcon(new Color(sc.getRed(),
                        sc.getGreen(),
                        sc.getBlue())));
                currentEmitter.setStartColor(startColor);
                editor.setEmitterChanged(true);
            }
            renderTimer.startRendering();
        } else if (cmd.equals("endRGB")) {
            renderTimer.stopRendering();
            JColorChooser cc = new JColorChooser();
            // Same flow as the start color, applied to the end color and its swatch.
            currentEmitter.getEndColor(endColor);
            Color ec = JColorChooser.showDialog(this,
                    "Select End Color",
                    new Color(endColor[0], endColor[1], endColor[2]));
            if (ec != null) {
                endColor[0] = ec.getRed() / 255.0f;
                endColor[1] = ec.getGreen() / 255.0f;
                endColor[2] = ec.getBlue() / 255.0f;
                endColorLabel.setIcon(new SwatchIcon(new Color(ec.getRed(),
                        ec.getGreen(),
                        ec.getBlue())));
                currentEmitter.setEndColor(endColor);
                editor.setEmitterChanged(true);
            }
            renderTimer.startRendering();
        } else if (cmd.equals("Browse Sound")) {
            // This branch loads the picked sound itself, following the same steps as
            // applySoundFile, and additionally remembers the chooser directory.
            renderTimer.stopRendering();
            JFileChooser fc = new JFileChooser(lastSoundDir);
            MuseFileFilter f = new MuseFileFilter("Wave (*.wav)", "wav");
            MuseFileFilter f1 = new MuseFileFilter("All files (*.*)", "");
            fc.addChoosableFileFilter(f);
            fc.addChoosableFileFilter(f1);
            fc.setFileFilter(f);
            int option = fc.showOpenDialog(this);

            if (option == JFileChooser.APPROVE_OPTION) {
                // Backslashes become slashes so the picked path can be matched against soundPath.
                // The kept name is whatever follows the last occurrence of soundPath: a pick
                // ending in /sounds/fx/boom.wav under the media location gives fx/boom.wav.
                String inputFileName = fc.getSelectedFile().getPath().replace('\\', '/');
                inputFileName = inputFileName.substring(inputFileName.lastIndexOf(soundPath) + soundPath.length());

                // Check that the file exists in the sounds folder
                File file = new File(new StringBuffer()
                        .append(soundPath)
                        .append(inputFileName)
                        .toString());

                // For a missing file, the field gets back the last accepted name, rendering
                // resumes, and the branch returns before anything is loaded or marked changed.
                if (!file.exists()) {
                    JOptionPane.showMessageDialog(this,
                            new StringBuffer().
                                    append(soundPath).
                                    append(inputFileName).
                                    append(" does not exist.").
                                    toString(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                    soundFileField.setText(soundFileValue);
                    renderTimer.startRendering();
                    return;
                }

                soundFileField.setText(inputFileName);
                lastSoundDir = fc.getCurrentDirectory().toString();
                soundFileValue = inputFileName;
                currentEmitter.setSoundFile(inputFileName);
                // The old handle is closed before the new sound is loaded into its replacement, at
                // gain 1.0 and unmuted.
                mediaManager.closeSound2(soundHandle);
                soundHandle = mediaManager.loadSoundWithType(inputFileName, (byte) 3, true);
                mediaManager.setSoundGain(soundHandle, 1.0f);
                mediaManager.muteSound2(soundHandle, false);

                // Looped playback starts only while sound is enabled and burst mode is off; in
                // burst mode, triggerBurst plays the sound once per burst.
                if (soundEnabledBox.isSelected() && !currentEmitter.getBurstMode()) {
                    mediaManager.playSoundLooped(soundHandle, true);
                }

                editor.setEmitterChanged(true);
            }
            renderTimer.startRendering();
        } else if (cmd.equals("Source Type")) {
            // Index 0 (Point) hides the size row, and indexes 1–4 show it relabelled as a length,
            // radius or side. The index is stored in the emitter in every case.
            int type = sourceTypeCombo.getSelectedIndex();

            switch (type) {
                case 0: // Point
                    sourceSizePanel.setVisible(false);
                    break;
                case 1: // Line
                    sourceSizeLabel.setText("Line length");
                    sourceSizePanel.setVisible(true);
                    break;
                case 2: // Circle
                    sourceSizeLabel.setText("Circle Radius");
                    sourceSizePanel.setVisible(true);
                    break;
                case 3: // Disk
                    sourceSizeLabel.setText("Disk Radius");
                    sourceSizePanel.setVisible(true);
                    break;
                case 4: // Square
                    sourceSizeLabel.setText("Square Side");
                    sourceSizePanel.setVisible(true);
                    break;
            }

            currentEmitter.setSourceType(type);
            editor.setEmitterChanged(true);
        } else if (cmd.equals("Burst")) {
            triggerBurst();
        } else if (cmd.equals("Source shape")) {
            // Point and Line drop the skin, the texture, the animation list and the resource name.
            // Polygon drops only the skin and the animations and keeps the texture name. Skin
            // drops only the texture. In every case the mode is stored and the particles restart.
            int shape = sourceShapeCombo.getSelectedIndex();

            if (shape == 0) { // Point
                editor.theParticleCanvas.requestSkinReset();
                editor.theParticleCanvas.requestTextureReset();
                animationCombo.setEnabled(false);
                currentEmitter.setAnimation("");
                // The vector is cleared directly, which fires no list events, so a fresh model is
                // installed for the combo to re-read the now empty list.
                animationNames.clear();
                animationCombo.setModel(new AnimationListModel(this));
                textureNameField.setText("");
                currentEmitter.setResourceName("");
            } else if (shape == 1) { // Line
                editor.theParticleCanvas.requestSkinReset();
                editor.theParticleCanvas.requestTextureReset();
                animationCombo.setEnabled(false);
                currentEmitter.setAnimation("");
                animationNames.clear();
                animationCombo.setModel(new AnimationListModel(this));
                textureNameField.setText("");
                currentEmitter.setResourceName("");
            } else if (shape == 2) { // Polygon (texture)
                editor.theParticleCanvas.requestSkinReset();
                animationCombo.setEnabled(false);
                currentEmitter.setAnimation("");
                animationNames.clear();
                animationCombo.setModel(new AnimationListModel(this));
                textureNameLabel.setText("Texture name");
            } else if (shape == 3) { // Skin
                editor.theParticleCanvas.requestTextureReset();
                textureNameLabel.setText("Skin name");
            }
            currentEmitter.setMode(shape);
            editor.theParticleCanvas.resetParticles();
            editor.setEmitterChanged(true);
        } else if (cmd.equals("Animation")) {
            // Stores the chosen animation name and asks the canvas to apply it to the current
            // skin.
            currentEmitter.setAnimation((String) animationCombo.getSelectedItem());
            editor.theParticleCanvas.applyAnimation();
            editor.setEmitterChanged(true);
        } else if (cmd.equals("Browse Texture")) {
            // The single Browse button serves both resources: Polygon opens the texture chooser,
            // Skin opens the skin chooser, and Point or Line do nothing.
            int shapeIndex = sourceShapeCombo.getSelectedIndex();

            if (shapeIndex == 2) { // Texture
                browseTexture();
            } else if (shapeIndex == 3) { // Skin
                browseSkin();
            }
        } else if (cmd.equals("Browse Emitter")) {
            // Passing null makes chooseSpawnedEmitter open a chooser instead of using a typed
            // name.
            chooseSpawnedEmitter(null);
        } else if (cmd.equals("Enable Axis")) {
            // The choice is persisted as the text true or false, the same form createGeneralPanel
            // reads back as a boolean.
            if (displayAxisBox.isSelected()) {
                PropertiesManager.setProperty("particle", "enableAxis", "true");
                editor.theParticleCanvas.setAxesVisible(true);
            } else {
                PropertiesManager.setProperty("particle", "enableAxis", "false");
                editor.theParticleCanvas.setAxesVisible(false);
            }
        } else if (cmd.equals("Enable Sphere Radius")) {
            if (sphereRadiusBox.isSelected()) {
                PropertiesManager.setProperty("particle",
                        "enableSphereRadius",
                        "true");
                editor.theParticleCanvas.setSphereVisible(true);
            } else {
                PropertiesManager.setProperty("particle",
                        "enableSphereRadius",
                        "false");
                editor.theParticleCanvas.setSphereVisible(false);
            }
        } else if (cmd.equals("Enable Sound")) {
            // The choice is persisted. Turning sound on starts the loop only outside burst mode;
            // turning it off stops the current handle.
            if (soundEnabledBox.isSelected()) {
                PropertiesManager.setProperty("particle",
                        "enableSound",
                        "true");
                if (!currentEmitter.getBurstMode()) {
                    mediaManager.playSoundLooped(soundHandle, true);
                }
            } else {
                PropertiesManager.setProperty("particle",
                        "enableSound",
                        "false");
                mediaManager.stopSound2(soundHandle);
            }
        } else if (cmd.equals("Sound Type")) {
            // Maps the two names to sound type bytes 1 and 3; loadFromEmitter uses the same
            // mapping in reverse.
            String soundType = (String) soundTypeCombo.getSelectedItem();
            if (soundType.equals("POINT")) {
                currentEmitter.setSoundType((byte) 1);
            } else if (soundType.equals("POINT_NO_PAN")) {
                currentEmitter.setSoundType((byte) 3);
            }
            editor.setEmitterChanged(true);
        } else if (cmd.equals("Enable Burst")) {
            // Switching burst mode restarts the particles. With sound enabled, entering burst mode
            // stops the loop and leaving it restarts the loop.
            currentEmitter.setBurstMode(burstBox.isSelected());
            editor.theParticleCanvas.resetParticles();

            if (soundEnabledBox.isSelected()) {
                if (burstBox.isSelected()) {
                    mediaManager.stopSound2(soundHandle);
                } else {
                    mediaManager.playSoundLooped(soundHandle, true);
                }
            }

            editor.setEmitterChanged(true);
        }
    }

    /**
     * Fires one burst. Only while the Burst Mode box is checked, it restarts the particles and, if
     * sound is enabled, plays the current sound once rather than looped; otherwise it does
     * nothing.
     */
    void triggerBurst() {
        if (burstBox.isSelected()) {
            editor.theParticleCanvas.resetParticles();
            if (soundEnabledBox.isSelected()) {
                mediaManager.playSound2(soundHandle);
            }
        }
    }

    /**
     * Sets the spawned emitter. Prompts the user with a file chooser when no
     * name is given; the user must choose a valid file.
     */
    private void chooseSpawnedEmitter(String emitterName) {
        // Stop rendering while we are loading.
        renderTimer.stopRendering();

        // A typed name follows the same path as an approved chooser result, so option is forced to
        // APPROVE_OPTION and lastDir keeps the old directory. Typing fire, for example, gives
        // fire.dpe.
        String inputFileName = null;
        String lastDir = null;
        int option;

        if (emitterName != null) {
            if (!emitterName.endsWith(".dpe")) {
                emitterName = new StringBuffer().append(emitterName).append(".dpe").toString();
            }
            emitterName = emitterName.replace('\\', '/');
            inputFileName = emitterName;
            lastDir = lastEmitterDir;
            option = JFileChooser.APPROVE_OPTION;
        } else {
            JFileChooser fc = new JFileChooser(lastEmitterDir);

            String[] extensions = {"dpe"};
            MuseFileFilter f = new MuseFileFilter("Emitter Files (*.dpe)", extensions);
            MuseFileFilter f1 = new MuseFileFilter("All files (*.*)", extensions);
            fc.setFileFilter(f);
            fc.addChoosableFileFilter(f);
            fc.addChoosableFileFilter(f1);

            option = fc.showOpenDialog(this);

            if (option == JFileChooser.APPROVE_OPTION) {
                inputFileName = fc.getSelectedFile().getPath().replace('\\', '/');
                // A chooser pick is cut to the part after the last occurrence of emitterPath, in
                // the same way as textures and sounds.
                inputFileName = inputFileName.substring(inputFileName.lastIndexOf(emitterPath) + emitterPath.length());
                lastDir = fc.getCurrentDirectory().toString();
            }
        }

        if (option == JFileChooser.APPROVE_OPTION) {
            // This check can only fail for a chooser pick, because a typed name always ends in
            // .dpe by this point.
            if (inputFileName.endsWith(".dpe")) {
                // The comparison with the open emitter's name ignores case, so Fire.dpe and
                // fire.dpe count as the same file and are refused.
                if (inputFileName.toLowerCase().equals(editor.getCurrentEmitterName().toLowerCase())) {
                    JOptionPane.showMessageDialog(this,
                            new StringBuffer().
                                    append("The spawned emitter cannot be the ").
                                    append("same as the parent emitter ").
                                    append(inputFileName).
                                    append(". This would cause an exponential increase ").
                                    append("in the number of particles.").
                                    toString(),
                            "Warning",
                            JOptionPane.ERROR_MESSAGE);
                    spawnedEmitterField.setText(spawnedEmitterValue);
                } else {
                    // Open emitter, try to load file
                    Emitter em = new Emitter();
                    // The candidate is read into a throwaway Emitter only to test it; the current
                    // emitter stores just the file name. Results -15, -1 and -8 each show a
                    // message and restore the field, -10 leads on to the burst-mode check, and any
                    // other result changes nothing further.
                    int result = emitterIo.readEmitter(em, inputFileName);

                    if (result == -15) {
                        JOptionPane.showMessageDialog(this,
                                new StringBuffer().
                                        append("Incompatible version loading ").
                                        append(inputFileName).
                                        append(". The emitter cannot be loaded.").
                                        toString(),
                                "Warning",
                                JOptionPane.ERROR_MESSAGE);
                        spawnedEmitterField.setText(spawnedEmitterValue);
                    } else if (result == -1) {
                        JOptionPane.showMessageDialog(this,
                                new StringBuffer().
                                        append("Cannot find ").
                                        append(inputFileName).
                                        append(". The emitter cannot be loaded.").
                                        toString(),
                                "Warning",
                                JOptionPane.ERROR_MESSAGE);
                        spawnedEmitterField.setText(spawnedEmitterValue);
                    } else if (result == -8) {
                        JOptionPane.showMessageDialog(this,
                                new StringBuffer().
                                        append("Error opening ").
                                        append(inputFileName).
                                        append(". The emitter cannot be loaded.").
                                        toString(),
                                "Warning",
                                JOptionPane.ERROR_MESSAGE);
                        spawnedEmitterField.setText(spawnedEmitterValue);
                    } else if (result == -10) {
                        // Only a burst-mode emitter is accepted. On acceptance the directory is
                        // remembered, and the emitter is marked changed only when the name differs
                        // from spawnedEmitterValue.
                        if (!em.getBurstMode()) {
                            JOptionPane.showMessageDialog(this,
                                    "Only emitters using the burst mode can be " +
                                            "used for spawning. Edit this emitter to use " +
                                            "the burst mode and try again.",
                                    "Warning",
                                    JOptionPane.ERROR_MESSAGE);
                            spawnedEmitterField.setText(spawnedEmitterValue);
                        } else {
                            spawnedEmitterField.setText(inputFileName);
                            currentEmitter.setSpawnedEmitter(inputFileName);
                            lastEmitterDir = lastDir;
                            if (!inputFileName.equals(spawnedEmitterValue)) {
                                editor.setEmitterChanged(true);
                                spawnedEmitterValue = spawnedEmitterField.getText();
                            }
                        }
                    }
                }
            } else {
                JOptionPane.showMessageDialog(this,
                        "You must select a valid Emitter file (.dpe)",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        // Every path reaches this call, including a cancelled chooser, so rendering resumes each
        // time.
        renderTimer.startRendering();
    }

    /**
     * Picks a PNG, JPEG or any other file from the texture folder and keeps its path relative to
     * texturePath. After checking that the file exists there, it stores the path as the emitter's
     * resource name and asks the canvas to update the emitter. Rendering stays paused while the
     * chooser is open and resumes on both exits.
     */
    private void browseTexture() {
        // Stop rendering while we are loading.
        renderTimer.stopRendering();

        JFileChooser fc = new JFileChooser(lastTextureDir);

        MuseFileFilter f = new MuseFileFilter("PNG (*.png)", "png");
        MuseFileFilter f1 = new MuseFileFilter("JPEG (*.jpg)", "jpg");
        MuseFileFilter f2 = new MuseFileFilter("All files (*.*)", "");
        fc.addChoosableFileFilter(f);
        fc.addChoosableFileFilter(f1);
        fc.addChoosableFileFilter(f2);
        fc.setFileFilter(f);
        int option = fc.showOpenDialog(this);

        if (option == JFileChooser.APPROVE_OPTION) {
            String inputFileName = fc.getSelectedFile().getPath().replace('\\', '/');
            // For example, a pick ending in /texture/fx/spark.png under the media location is kept
            // as fx/spark.png.
            inputFileName = inputFileName.substring(inputFileName.lastIndexOf(texturePath) + texturePath.length());

            // Check that the file exists in the texture folder
            File file = new File(new StringBuffer()
                    .append(texturePath)
                    .append(inputFileName)
                    .toString());

            // A missing file leaves the field, the emitter and lastTextureDir unchanged.
            if (!file.exists()) {
                JOptionPane.showMessageDialog(this,
                        new StringBuffer().
                                append(texturePath).
                                append(inputFileName).
                                append(" does not exist.").
                                toString(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                renderTimer.startRendering();
                return;
            }

            textureNameField.setText(inputFileName);
            currentEmitter.setResourceName(inputFileName);
            lastTextureDir = fc.getCurrentDirectory().toString();
            editor.theParticleCanvas.requestEmitterUpdate();
            editor.setEmitterChanged(true);
        }
        renderTimer.startRendering();
    }

    /**
     * Picks a .dma skin and keeps only the file name without its .dma suffix, so hero.dma gives
     * hero and the folder is not part of the stored name. The animation is cleared before the
     * canvas updates the emitter, so the old skin's animation name is dropped.
     */
    private void browseSkin() {
        // Stop rendering while we are loading.
        renderTimer.stopRendering();

        JFileChooser fc = new JFileChooser(lastSkinDir);

        MuseFileFilter f = new MuseFileFilter("DMA (*.dma)", "dma");
        MuseFileFilter f1 = new MuseFileFilter("All files (*.*)", "");
        fc.addChoosableFileFilter(f);
        fc.addChoosableFileFilter(f1);
        fc.setFileFilter(f);
        int option = fc.showOpenDialog(this);

        if (option == JFileChooser.APPROVE_OPTION) {
            // get skin name (remove extension)
            String inputFileName = fc.getSelectedFile().getName();
            // The cut is made at the last .dma, and a name without .dma is kept whole.
            if (inputFileName.lastIndexOf(".dma") >= 0) {
                inputFileName = inputFileName.substring(0, inputFileName.lastIndexOf(".dma"));
            }
            DebugLog.debugPrint(new StringBuffer().
                    append("Selected skin file is : ").
                    append(inputFileName).
                    toString());
            textureNameField.setText(inputFileName);
            currentEmitter.setResourceName(inputFileName);
            // Reset animation to default
            currentEmitter.setAnimation("");
            lastSkinDir = fc.getCurrentDirectory().toString();
            editor.theParticleCanvas.requestEmitterUpdate();
            editor.setEmitterChanged(true);
        }
        renderTimer.startRendering();
    }

    /**
     * Rebuilds the animation list for a newly loaded skin. For an animated skin it fills the list
     * and selects the emitter's stored animation if it still exists, or a default otherwise. An
     * unanimated skin, or one with no animations, disables the combo and clears the emitter's
     * animation, and a null skin stops after the list is emptied. Reads currentEmitter, so that
     * field must already be set.
     */
    public void refreshAnimations(Skin theSkin) {
        animationNames.clear();
        animationCombo.setModel(new AnimationListModel(this));

        if (theSkin != null) {
            if (theSkin.isAnimated()) {
                theSkin.getAnimationList(animationNames);
                if (animationNames.size() > 0) {
                    if (currentEmitter.getAnimation().length() > 0) {
                        if (animationNames.contains(currentEmitter.getAnimation())) {
                            animationCombo.setEnabled(true);
                            animationCombo.setSelectedItem(currentEmitter.getAnimation());
                        } else {
                            JOptionPane.showMessageDialog(this,
                                    "The animation specified in the emitter file no longer exist for this skin. Animation set to default value.",
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE);
                            selectDefaultAnimation();
                        }
                        // Selecting an item can run the Animation branch, which marks the emitter
                        // changed. Clearing the flag afterwards keeps the reload of a stored or
                        // defaulted animation from counting as an edit.
                        editor.setEmitterChanged(false);
                    } else {
                        // An emitter with no stored animation gets the default. Here the changed
                        // flag is left as the selection sets it.
                        selectDefaultAnimation();
                    }
                } else {
                    // The skin reports being animated but lists no animations: the combo is
                    // disabled, the animation cleared, and the user told.
                    animationCombo.setEnabled(false);
                    currentEmitter.setAnimation("");
                    JOptionPane.showMessageDialog(this,
                            "There are NO animations available for this skin.",
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            } else { // In case the skin is not animated
                animationCombo.setEnabled(false);
                currentEmitter.setAnimation("");
            }
        }
    }

    /**
     * Enables the combo and selects NEUTRAL if the skin has it, otherwise the first name.
     * animationNames must not be empty, because firstElement throws on an empty vector;
     * refreshAnimations calls this only after checking size() > 0.
     */
    private void selectDefaultAnimation() {
        animationCombo.setEnabled(true);

        if (animationNames.contains("NEUTRAL")) {
            animationCombo.setSelectedItem("NEUTRAL");
        } else {
            animationCombo.setSelectedItem(animationNames.firstElement());
        }
    }

    /**
     * Writes the default settings into the editor's current emitter, then calls loadFromEmitter so
     * every control and shadow value shows them. Angles are written in radians, and colors and
     * transparency as 0–1 values. Sound type byte 1 shows as POINT in the Sound tab.
     */
    public void resetToDefaults() {
        currentEmitter = editor.getCurrentEmitter();

        // General panel
        currentEmitter.setBurstMode(false);
        currentEmitter.setSphereRadius(100);
        currentEmitter.setMode(0);
        // Mode 0 (Point) uses no skin, so the animation list is emptied along with it.
        animationNames.clear();
        animationCombo.setModel(new AnimationListModel(this));
        currentEmitter.setAnimation("");

        // Source panel
        currentEmitter.setSize(10);
        currentEmitter.setPolygonGrowth(0.0f);
        currentEmitter.setResourceName("");
        currentEmitter.setSourceType(0);
        currentEmitter.setSourceSize(100.0f);

        // Trajectory panel
        currentEmitter.setNbrParticles(1500);
        currentEmitter.setYaw(0.0f);
        currentEmitter.setYawVar((float) (Math.PI * 2.0));
        currentEmitter.setPitch((float) (Math.PI / 2.0));
        currentEmitter.setPitchVar(0.6981317f);
        currentEmitter.setSpeed(40.0f);
        currentEmitter.setSpeedVar(4.0f);
        currentEmitter.setLife(6000);
        currentEmitter.setLifeVar(4000);
        currentEmitter.setEmitsPerSec(100);
        currentEmitter.setEmitsPerSecVar(15);

        // Trajectory panel
        forceXYZ[0] = 0.0f;
        forceXYZ[1] = 0.0f;
        forceXYZ[2] = 0.0f;
        currentEmitter.setForceXYZ(forceXYZ);
        externalForces[0] = 0.0f;
        externalForces[1] = 0.0f;
        externalForces[2] = 0.0f;
        currentEmitter.setExternalForces(externalForces);

        // Color panel
        startColor[0] = 0.6f;
        startColor[1] = 0.6f;
        startColor[2] = 0.8f;
        currentEmitter.setStartColor(startColor);
        startVarRgb[0] = 0.1f;
        startVarRgb[1] = 0.1f;
        startVarRgb[2] = 0.1f;
        currentEmitter.setStartRVar(startVarRgb);
        endColor[0] = 0.0f;
        endColor[1] = 0.0f;
        endColor[2] = 0.8f;
        currentEmitter.setEndColor(endColor);
        endVarRgb[0] = 0.1f;
        endVarRgb[1] = 0.1f;
        endVarRgb[2] = 0.2f;
        currentEmitter.setEndRVar(endVarRgb);
        currentEmitter.setTransparency(1.0f);

        // Effects panel
        currentEmitter.setSparkleDuration(0);
        currentEmitter.setSparkleDurationVar(0);
        currentEmitter.setSpawnedEmitter("");

        // Sound panel
        currentEmitter.setSoundFile("");
        currentEmitter.setSoundRange(1000);
        currentEmitter.setSoundType((byte) 1);

        // Blend panel
        currentEmitter.setBlendSource(0x302);
        currentEmitter.setBlendDst(0x303);
        currentEmitter.setTexMode(0x2100);
        currentEmitter.setAlphaFunc(false);
        currentEmitter.setAlphaMode(0x207);
        currentEmitter.setAlphaRef(0.0f);

        // Transfer values to GUI
        loadFromEmitter();
    }

    /**
     * Updates UI from current emitter
     */
    public void loadFromEmitter() {
        // Copies the editor's current emitter into every control and every shadow or scratch
        // value, so later validation restores and compares against the loaded settings. It also
        // pushes the source size and both force vectors to the canvas, and reloads the sound
        // through applySoundFile. The particles are reset first so the preview restarts with the
        // new settings.
        currentEmitter = editor.getCurrentEmitter();

        // Refresh
        editor.theParticleCanvas.resetParticles();

        // General panel
        burstBox.setSelected(currentEmitter.getBurstMode());
        sphereRadiusField.setText(Integer.toString(currentEmitter.getSphereRadius()));
        sphereRadiusValue = currentEmitter.getSphereRadius();
        // Selecting the shape can run the Source shape branch, which for Point or Line clears the
        // texture name field. The name is written after this selection, so the field ends up
        // showing the emitter's resource name.
        sourceShapeCombo.setSelectedIndex(currentEmitter.getMode());

        // Source panel
        sizeField.setText(Integer.toString(currentEmitter.getSize()));
        sizeValue = currentEmitter.getSize();
        polygonGrowthField.setText(Float.toString(currentEmitter.getPolygonGrowth()));
        polygonGrowthValue = currentEmitter.getPolygonGrowth();
        textureNameField.setText(currentEmitter.getResourceName());
        sourceTypeCombo.setSelectedIndex(currentEmitter.getSourceType());
        sourceSizeField.setText(Float.toString(currentEmitter.getSourceSize()));
        sourceSizeValue = currentEmitter.getSourceSize();
        // Set the canvas source size to the emitter source size
        editor.theParticleCanvas.requestEmitterUpdate();
        // The canvas particle system holds its own copy of the source size, so it is set here as
        // well as in the emitter.
        editor.theParticleCanvas.particleSystem.setSourceSize(currentEmitter.getSourceSize());

        // Trajectory panel
        nbrParticlesField.setText(Integer.toString(currentEmitter.getNbrParticles()));
        nbrParticlesValue = currentEmitter.getNbrParticles();
        // Radians are shown as rounded whole degrees: a stored yaw of 0.5 rad shows as 29 (0.5 *
        // 57.295776 = 28.65), and committing 29 would then store about 0.50615 rad.
        yawField.setText(Integer.toString(Math.round(currentEmitter.getYaw() * RAD_TO_DEG)));
        yawDeg = Math.round(currentEmitter.getYaw() * RAD_TO_DEG);
        yawVarField.setText(Integer.toString(Math.round(currentEmitter.getYawVar() * RAD_TO_DEG)));
        yawVarDeg = Math.round(currentEmitter.getYawVar() * RAD_TO_DEG);
        pitchField.setText(Integer.toString(Math.round(currentEmitter.getPitch() * RAD_TO_DEG)));
        pitchDeg = Math.round(currentEmitter.getPitch() * RAD_TO_DEG);
        pitchVarField.setText(Integer.toString(Math.round(currentEmitter.getPitchVar() * RAD_TO_DEG)));
        pitchVarDeg = Math.round(currentEmitter.getPitchVar() * RAD_TO_DEG);
        speedField.setText(Float.toString(currentEmitter.getSpeed()));
        speedValue = currentEmitter.getSpeed();
        speedVarField.setText(Float.toString(currentEmitter.getSpeedVar()));
        speedVarValue = currentEmitter.getSpeedVar();
        lifeField.setText(Integer.toString(currentEmitter.getLife()));
        lifeValue = currentEmitter.getLife();
        lifeVarField.setText(Integer.toString(currentEmitter.getLifeVar()));
        lifeVarValue = currentEmitter.getLifeVar();
        emitsPerSecField.setText(Integer.toString(currentEmitter.getEmitsPerSec()));
        emitsPerSecValue = currentEmitter.getEmitsPerSec();
        emitsPerSecVarField.setText(Integer.toString(currentEmitter.getEmitsPerSecVar()));
        emitsPerSecVarValue = currentEmitter.getEmitsPerSecVar();

        // The emitter fills the caller's array. forceXYZ feeds the fields and the pool, while
        // forceXYZScratch becomes the buffer that keyPressed edits.
        currentEmitter.getForceXYZ(forceXYZ);
        forceXField.setText(Float.toString(forceXYZ[0]));
        forceYField.setText(Float.toString(forceXYZ[1]));
        forceZField.setText(Float.toString(forceXYZ[2]));
        currentEmitter.getForceXYZ(forceXYZScratch);
        // Pass the internal forces to the canvas
        editor.theParticleCanvas.particlePool.setRotatedForce(forceXYZ);
        currentEmitter.getExternalForces(externalForces);
        externalForceXField.setText(Float.toString(externalForces[0]));
        externalForceYField.setText(Float.toString(externalForces[1]));
        externalForceZField.setText(Float.toString(externalForces[2]));
        currentEmitter.getExternalForces(externalForcesScratch);
        // Pass the external forces to the canvas
        editor.theParticleCanvas.particlePool.setExternalForces(externalForces);

        // Color panel
        currentEmitter.getStartColor(startColor);
        // Swatch channels are the 0–1 components times 255, truncated, so 0.8 gives 204.
        startColorLabel.setIcon(new SwatchIcon(new Color((int) (startColor[0] * 255),
                (int) (startColor[1] * 255),
                (int) (startColor[2] * 255))));
        currentEmitter.getStartRVar(startVarRgb);
        startVarRField.setText(Float.toString(startVarRgb[0]));
        startVarGField.setText(Float.toString(startVarRgb[1]));
        startVarBField.setText(Float.toString(startVarRgb[2]));
        currentEmitter.getStartRVar(startVarScratch);
        currentEmitter.getEndColor(endColor);
        endColorLabel.setIcon(new SwatchIcon(new Color((int) (endColor[0] * 255 ),
                (int) (endColor[1] * 255),
                (int) (endColor[2] * 255))));
        currentEmitter.getEndRVar(endVarRgb);
        endVarRField.setText(Float.toString(endVarRgb[0]));
        endVarGField.setText(Float.toString(endVarRgb[1]));
        endVarBField.setText(Float.toString(endVarRgb[2]));
        currentEmitter.getEndRVar(endVarScratch);
        // Transparency 0.75 sets the slider to 75. The cast truncates, and the resulting
        // stateChanged can mark the emitter changed.
        transparencySlider.setValue((int) (currentEmitter.getTransparency() * 100));

        // Effects panel
        sparkleField.setText(Integer.toString(currentEmitter.getSparkleDuration()));
        sparkleValue = currentEmitter.getSparkleDuration();
        sparkleVarField.setText(Integer.toString(currentEmitter.getSparkleDurationVar()));
        sparkleVarValue = currentEmitter.getSparkleDurationVar();
        spawnedEmitterField.setText(currentEmitter.getSpawnedEmitter());
        spawnedEmitterValue = currentEmitter.getSpawnedEmitter();

        // Sound panel
        soundFileField.setText(currentEmitter.getSoundFile());
        soundRangeField.setText(Integer.toString(currentEmitter.getSoundRange()));
        soundRangeValue = currentEmitter.getSoundRange();

        // Sound type bytes other than 1 and 3 leave the combo on its previous selection.
        byte soundType = currentEmitter.getSoundType();
        if (soundType == 1) {
            soundTypeCombo.setSelectedItem("POINT");
        } else if (soundType == 3) {
            soundTypeCombo.setSelectedItem("POINT_NO_PAN");
        }
        // Reloads the sound named in the field; if the file is missing, an error is shown and
        // soundFileValue is put back in the field.
        applySoundFile();

        // Blend panel
        blendSrcCombo.setSelectedItem(glNameForValue(currentEmitter.getBlendSource()));
        blendDstCombo.setSelectedItem(glNameForValue(currentEmitter.getBlendDst()));
        texModeCombo.setSelectedItem(glNameForValue(currentEmitter.getTexMode()));
        alphaEnabledBox.setSelected(currentEmitter.getAlphaFunc());
        alphaFuncCombo.setSelectedItem(glNameForValue(currentEmitter.getAlphaMode()));
        alphaRefField.setText(Float.toString(currentEmitter.getAlphaRef()));
        alphaRefValue = currentEmitter.getAlphaRef();
    }

    /**
     * Linear search of glConstantTable by integer; since no integer appears twice, the first match
     * is the only one. Unknown values give GL.ONE, the name of the value 1 that glValueForName
     * returns for unknown names, so the two fallbacks agree.
     */
    private String glNameForValue(int val) {
        for (int i = 0; i < glConstantTable.length; i++) {
            if (((Integer) glConstantTable[i][1]).intValue() == val)
                return (String) glConstantTable[i][0];
        }
        // Default value
        return "GL.ONE";
    }

    /**
     * Compares names by reference (==), not with equals. The combo items are the same literal
     * String objects as the table entries, because equal string literals in Java are interned to
     * one instance, and that is what lets each selection find its row.
     */
    private int glValueForName(String name) {
        for (int i = 0; i < glConstantTable.length; i++)
            if (glConstantTable[i][0] == name)
                return ((Integer) glConstantTable[i][1]).intValue();
        // Default value
        return 1;
    }

    /**
     * Left empty: only keyPressed acts on keys.
     */
    public void keyTyped(KeyEvent key) {
    }

    public void keyReleased(KeyEvent key) {
    }

    /**
     * Accepts min..max inclusive. Empty text restores restoreVal, refocuses the field and returns
     * false. Text that is not a number is refused like an out-of-range value. The emitter is
     * marked changed only when the new value differs from restoreVal, so the caller must store
     * the accepted value as its next restoreVal.
     */
    private boolean validateFloatField(JTextField field, float min, float max, float restoreVal) {
        if (field.getText().length() == 0) {
            field.setText(Float.toString(restoreVal));
            field.selectAll();
            field.requestFocus();
            JOptionPane.showMessageDialog(this,
                    new StringBuffer().
                            append("Empty field. You must enter a value between ").
                            append(min).
                            append(" and ").
                            append(max).
                            toString(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        float value;
        try {
            // Float.valueOf trims surrounding spaces and accepts exponents and a trailing f or d,
            // so " 2.5f " parses as 2.5; keyPressed parses the text the same way after acceptance.
            value = Float.valueOf(field.getText()).floatValue();
        } catch (NumberFormatException e) {
            value = min - 1; // not a number: refused as out of range
        }
        // With min −100 and max 100, 150 is refused, and abc becomes −101 and is refused too; both
        // cases restore restoreVal and return false.
        if (value < min || value > max) {
            field.setText(Float.toString(restoreVal));
            field.selectAll();
            field.requestFocus();
            JOptionPane.showMessageDialog(this,
                    new StringBuffer().
                            append("Invalid range. Value must be between ").
                            append(min).
                            append(" and ").
                            append(max).
                            toString(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } else {
            // Because the comparison is with restoreVal, retyping the current value, such as 40
            // over 40, commits without marking the emitter changed.
            if (value != restoreVal) {
                editor.setEmitterChanged(true);
            }
        }

        // Selecting all the text after a commit lets the next keystroke replace the whole value.
        field.selectAll();

        return true;
    }

    /**
     * Same contract as validateFloatField, with Integer.parseInt.
     */
    private boolean validateIntField(JTextField field, int min, int max, int restoreVal) {
        if (field.getText().length() == 0) {
            field.setText(Integer.toString(restoreVal));
            field.selectAll();
            field.requestFocus();
            JOptionPane.showMessageDialog(this,
                    new StringBuffer().
                            append("Empty field. You must enter a value between ").
                            append(min).
                            append(" and ").
                            append(max).
                            toString(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        int value;
        try {
            // parseInt refuses spaces, decimals and values beyond int range, such as 3.5 or
            // 99999999999, which then count as out of range.
            value = Integer.parseInt(field.getText());
        } catch (NumberFormatException e) {
            value = min - 1; // not a number: refused as out of range
        }
        if (value < min || value > max) {
            field.setText(Integer.toString(restoreVal));
            field.selectAll();
            field.requestFocus();
            JOptionPane.showMessageDialog(this,
                    new StringBuffer().
                            append("Invalid range. Value must be between ").
                            append(min).
                            append(" and ").
                            append(max).
                            toString(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        } else {
            if (value != restoreVal) {
                editor.setEmitterChanged(true);
            }
        }

        field.selectAll();

        return true;
    }

    /**
     * Selects all the text of any text field that gains focus, so typing replaces the old value.
     */
    public void focusGained(FocusEvent e) {
        if (e.getSource() instanceof JTextField) {
            ((JTextField) e.getSource()).selectAll();
        }
    }

    /**
     * The fabricated event has time 0, no modifiers and key code VK_ENTER; keyPressed reads only
     * the key code and the source, so a field losing focus is committed or refused exactly as on
     * Enter.
     */
    public void focusLost(FocusEvent e) {
        if(e.getSource() instanceof JTextField) {
            // Treat leaving a field like pressing Enter in it
            keyPressed(new KeyEvent((Component) e.getSource(), KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ENTER));
        }
    }

    /**
     * Commits the value of the text field that raised the event. Each branch validates against the
     * field's range and shadow value, parses the text again, stores the value in the emitter, then
     * updates the shadow; some branches also restart the particles or update the canvas. Uses
     * currentEmitter as last set elsewhere, without refetching it from the editor.
     */
    public void keyPressed(KeyEvent key) {
        // Only accept if Enter key has been pressed
        if (key.getKeyCode() != KeyEvent.VK_ENTER || !(key.getSource() instanceof JTextField)) {
            // Other keys, and events from components that are not text fields, are ignored.
            return;
        }

        JTextField field = (JTextField) key.getSource();

        // General panel
        if (field == sphereRadiusField) {
            // sphereRadiusField is tested in its own if statement ahead of the main chain. It
            // never equals a later field, so at most one branch runs for each event.
            if (validateIntField(sphereRadiusField, 0, 100000, sphereRadiusValue)) {
                int val = Integer.parseInt(field.getText());
                currentEmitter.setSphereRadius(val);
                sphereRadiusValue = val;
            }
        }

        // Trajectory panel
        if (field == nbrParticlesField) {
            // Validating range
            if (validateIntField(nbrParticlesField, 1, MAX_PARTICLES, nbrParticlesValue)) {
                // A new particle count takes effect through resetParticles, which restarts the
                // preview.
                int nbr = Integer.parseInt(field.getText());
                currentEmitter.setNbrParticles(nbr);
                nbrParticlesValue = nbr;
                editor.theParticleCanvas.resetParticles();
            }
        } else if (field == yawField) {
            if (validateIntField(yawField, 0, 360, yawDeg)) {
                int val = Integer.parseInt(field.getText());
                // Whole degrees become radians, so 45 gives about 0.785398.
                float yawRad = (float) (val * DEG_TO_RAD);
                currentEmitter.setYaw(yawRad);
                yawDeg = val;
            }
        } else if (field == yawVarField) {
            if (validateIntField(yawVarField, 0, 360, yawVarDeg)) {
                int val = Integer.parseInt(field.getText());
                float varRad = (float) (val * DEG_TO_RAD);
                currentEmitter.setYawVar(varRad);
                yawVarDeg = val;
            }
        } else if (field == pitchField) {
            if (validateIntField(pitchField, 0, 360, pitchDeg)) {
                int val = Integer.parseInt(field.getText());
                float pitchRad = (float) (val * DEG_TO_RAD);
                currentEmitter.setPitch(pitchRad);
                pitchDeg = val;
            }
        } else if (field == pitchVarField) {
            if (validateIntField(pitchVarField, 0, 360, pitchVarDeg)) {
                int val = Integer.parseInt(field.getText());
                float pitchVarRad = (float) (val * DEG_TO_RAD);
                currentEmitter.setPitchVar(pitchVarRad);
                pitchVarDeg = val;
            }
        } else if (field == speedField) {
            // Speed and its variation share the −1000..1000 range.
            if (validateFloatField(speedField, -1000.0f, 1000.0f, speedValue)) {
                float val = Float.valueOf(field.getText()).floatValue();
                currentEmitter.setSpeed(val);
                speedValue = val;
            }
        } else if (field == speedVarField) {
            if (validateFloatField(speedVarField, -1000.0f, 1000.0f, speedVarValue)) {
                float val = Float.valueOf(field.getText()).floatValue();
                currentEmitter.setSpeedVar(val);
                speedVarValue = val;
            }
        } else if (field == lifeField) {
            if (validateIntField(lifeField, 1, 1000000, lifeValue)) {
                int val = Integer.parseInt(field.getText());
                currentEmitter.setLife(val);
                lifeValue = val;
            }
        } else if (field == lifeVarField) {
            if (validateIntField(lifeVarField, 0, 1000000, lifeVarValue)) {
                int val = Integer.parseInt(field.getText());
                currentEmitter.setLifeVar(val);
                lifeVarValue = val;
            }
        } else if (field == emitsPerSecField) {
            if (validateIntField(emitsPerSecField, 1, MAX_PARTICLES, emitsPerSecValue)) {
                int val = Integer.parseInt(field.getText());
                currentEmitter.setEmitsPerSec(val);
                emitsPerSecValue = val;
                editor.theParticleCanvas.resetParticles();
            }
        } else if (field == emitsPerSecVarField) {
            if (validateIntField(emitsPerSecVarField, 0, MAX_PARTICLES, emitsPerSecVarValue)) {
                int val = Integer.parseInt(field.getText());
                currentEmitter.setEmitsPerSecVar(val);
                emitsPerSecVarValue = val;
                editor.theParticleCanvas.resetParticles();
            }
        } else if (field == forceXField) {
            // Slot 0 serves as both the restore value and the destination. The whole vector, with
            // Y and Z at their last accepted values, goes to the emitter and to the pool as the
            // rotated force.
            if (validateFloatField(forceXField, -100.0f, 100.0f, forceXYZScratch[0])) {
                float val = Float.valueOf(field.getText()).floatValue();
                forceXYZScratch[0] = val;
                currentEmitter.setForceXYZ(forceXYZScratch);
                editor.theParticleCanvas.particlePool.setRotatedForce(forceXYZScratch);
            }
        } else if (field == forceYField) {
            if (validateFloatField(forceYField, -100.0f, 100.0f, forceXYZScratch[1])) {
                float val = Float.valueOf(field.getText()).floatValue();
                forceXYZScratch[1] = val;
                currentEmitter.setForceXYZ(forceXYZScratch);
                editor.theParticleCanvas.particlePool.setRotatedForce(forceXYZScratch);
            }
        } else if (field == forceZField) {
            if (validateFloatField(forceZField, -100.0f, 100.0f, forceXYZScratch[2])) {
                float val = Float.valueOf(field.getText()).floatValue();
                forceXYZScratch[2] = val;
                currentEmitter.setForceXYZ(forceXYZScratch);
                editor.theParticleCanvas.particlePool.setRotatedForce(forceXYZScratch);
            }
        } else if (field == externalForceXField) {
            // Same flow as the internal forces, but the pool receives the vector as external
            // forces.
            if (validateFloatField(externalForceXField, -100.0f, 100.0f, externalForcesScratch[0])) {
                float val = Float.valueOf(field.getText()).floatValue();
                externalForcesScratch[0] = val;
                currentEmitter.setExternalForces(externalForcesScratch);
                editor.theParticleCanvas.particlePool.setExternalForces(externalForcesScratch);
            }
        } else if (field == externalForceYField) {
            if (validateFloatField(externalForceYField, -100.0f, 100.0f, externalForcesScratch[1])) {
                float val = Float.valueOf(field.getText()).floatValue();
                externalForcesScratch[1] = val;
                currentEmitter.setExternalForces(externalForcesScratch);
                editor.theParticleCanvas.particlePool.setExternalForces(externalForcesScratch);
            }
        } else if (field == externalForceZField) {
            if (validateFloatField(externalForceZField, -100.0f, 100.0f, externalForcesScratch[2])) {
                float val = Float.valueOf(field.getText()).floatValue();
                externalForcesScratch[2] = val;
                currentEmitter.setExternalForces(externalForcesScratch);
                editor.theParticleCanvas.particlePool.setExternalForces(externalForcesScratch);
            }
        }

        // Source panel
        else if (field == sizeField) {
            // Particle size is accepted within 1..1000.
            if (validateIntField(sizeField, 1, 1000, sizeValue)) {
                int val = Integer.parseInt(field.getText());
                currentEmitter.setSize(val);
                sizeValue = val;
            }
        } else if (field == polygonGrowthField) {
            if (validateFloatField(polygonGrowthField, -1000.0f, 1000.0f, polygonGrowthValue)) {
                float val = Float.valueOf(field.getText()).floatValue();
                currentEmitter.setPolygonGrowth(val);
                polygonGrowthValue = val;
            }
        } else if (field == sourceSizeField) {
            // A source size of 0 is allowed. The particle system receives the value directly, so
            // the preview changes without a reset.
            if (validateFloatField(sourceSizeField, 0.0f, 100000, sourceSizeValue)) {
                float val = Float.valueOf(field.getText()).floatValue();
                currentEmitter.setSourceSize(val);
                editor.theParticleCanvas.particleSystem.setSourceSize(val);
                sourceSizeValue = val;
            }
        }

        // Blend panel
        else if (field == alphaRefField) {
            // Alpha reference is accepted within 0–1.
            if (validateFloatField(alphaRefField, 0.0f, 1.0f, alphaRefValue)) {
                float val = Float.valueOf(field.getText()).floatValue();
                currentEmitter.setAlphaRef(val);
                alphaRefValue = val;
            }
        }

        // Effects panel
        else if (field == sparkleField) {
            // Validating range
            if (validateIntField(sparkleField, 0, 1000000, sparkleValue)) {
                // A new sparkle duration restarts the particles so that it applies to them.
                int val = Integer.parseInt(field.getText());
                currentEmitter.setSparkleDuration(val);
                sparkleValue = val;
                editor.theParticleCanvas.resetParticles();
            }
        } else if (field == sparkleVarField) {
            // Validating range
            if (validateIntField(sparkleVarField, 0, 1000000, sparkleVarValue)) {
                int val = Integer.parseInt(field.getText());
                currentEmitter.setSparkleDurationVar(val);
                sparkleVarValue = val;
                editor.theParticleCanvas.resetParticles();
            }
        } else if (field == spawnedEmitterField) {
            // A non-empty name goes to chooseSpawnedEmitter, which adds .dpe and test-loads the
            // file. An empty field removes the spawned emitter and marks a change only if a name
            // was set before.
            if (spawnedEmitterField.getText().length() > 0) {
                chooseSpawnedEmitter(spawnedEmitterField.getText());
            } else {
                currentEmitter.setSpawnedEmitter("");
                if (!spawnedEmitterField.getText().equals(spawnedEmitterValue)) {
                    editor.setEmitterChanged(true);
                    spawnedEmitterValue = spawnedEmitterField.getText();
                }
            }
        }

        // Color panel
        else if (field == startVarRField) {
            // Each variation field edits one slot of its scratch array within 0–1 and resends the
            // whole three-value array.
            if (validateFloatField(startVarRField, 0.0f, 1.0f, startVarScratch[0])) {
                float val = Float.valueOf(field.getText()).floatValue();
                startVarScratch[0] = val;
                currentEmitter.setStartRVar(startVarScratch);
            }
        } else if (field == startVarGField) {
            if (validateFloatField(startVarGField, 0.0f, 1.0f, startVarScratch[1])) {
                float val = Float.valueOf(field.getText()).floatValue();
                startVarScratch[1] = val;
                currentEmitter.setStartRVar(startVarScratch);
            }
        } else if (field == startVarBField) {
            if (validateFloatField(startVarBField, 0.0f, 1.0f, startVarScratch[2])) {
                float val = Float.valueOf(field.getText()).floatValue();
                startVarScratch[2] = val;
                currentEmitter.setStartRVar(startVarScratch);
            }
        } else if (field == endVarRField) {
            if (validateFloatField(endVarRField, 0.0f, 1.0f, endVarScratch[0])) {
                float val = Float.valueOf(field.getText()).floatValue();
                endVarScratch[0] = val;
                currentEmitter.setEndRVar(endVarScratch);
            }
        } else if (field == endVarGField) {
            if (validateFloatField(endVarGField, 0.0f, 1.0f, endVarScratch[1])) {
                float val = Float.valueOf(field.getText()).floatValue();
                endVarScratch[1] = val;
                currentEmitter.setEndRVar(endVarScratch);
            }
        } else if (field == endVarBField) {
            if (validateFloatField(endVarBField, 0.0f, 1.0f, endVarScratch[2])) {
                float val = Float.valueOf(field.getText()).floatValue();
                endVarScratch[2] = val;
                currentEmitter.setEndRVar(endVarScratch);
            }
        }

        // Sound panel
        else if (field == soundFileField) {
            // No numeric validation for this field: applySoundFile only checks that the named file
            // exists under soundPath.
            applySoundFile();
        } else if (field == soundRangeField) {
            // Sound range is accepted within 1..100000.
            if (validateIntField(soundRangeField, 1, 100000, soundRangeValue)) {
                int val = Integer.parseInt(field.getText());
                currentEmitter.setSoundRange(val);
                soundRangeValue = val;
            }
        }
    }

    /**
     * Stores transparency as the slider value divided by 100, so 100 gives 1.0 and 0 gives 0.0,
     * and marks the emitter changed. Uses currentEmitter as last set, and can also fire when
     * loadFromEmitter sets the slider.
     */
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == transparencySlider) {
            currentEmitter.setTransparency((float) transparencySlider.getValue() / 100);
            editor.setEmitterChanged(true);
        }
    }

    /**
     * Combo box model whose list is the owning dialog's animationNames vector, so the combo and
     * the vector share one list. Reads go straight to the vector, and the mutators write to it
     * without firing list data events; after clearing the vector, the dialog installs a new model
     * so the combo re-reads it. The selected item is still tracked by DefaultComboBoxModel.
     */
    static class AnimationListModel extends DefaultComboBoxModel implements MutableComboBoxModel {
        private final EmitterEditorDialog dialog;

        AnimationListModel(EmitterEditorDialog dialog) {
            this.dialog = dialog;
        }

        public int getSize() {
            return dialog.animationNames.size();
        }

        public Object getElementAt(int index) {
            return dialog.animationNames.elementAt(index);
        }

        public void addElement(Object anObject) {
            dialog.animationNames.addElement(anObject);
        }

        public void removeElement(Object anObject) {
            dialog.animationNames.removeElement(anObject);
        }

        public void insertElementAt(Object anObject, int index) {
            dialog.animationNames.insertElementAt(anObject, index);
        }

        public void removeElementAt(int index) {
            dialog.animationNames.removeElementAt(index);
        }
    }

    /**
     * Loads the sound whose name is in the sound file field, relative to soundPath. A missing file
     * shows an error and puts back soundFileValue without touching the emitter or the handle.
     * Reads currentEmitter, so that field must already be set, as it is when loadFromEmitter calls
     * this method.
     */
    private void applySoundFile() {
        // Check that the file exists in the sounds folder
        String inputSoundFilename = soundFileField.getText();
        File file = new File(new StringBuffer()
                .append(soundPath)
                .append(inputSoundFilename)
                .toString());

        if (!file.exists()) {
            JOptionPane.showMessageDialog(this,
                    new StringBuffer().
                            append(soundPath).
                            append(inputSoundFilename).
                            append(" does not exist.").toString(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            soundFileField.setText(soundFileValue);
            return;
        }

        // The name is stored only after the existence check, so soundFileValue always holds a name
        // whose file was found.
        currentEmitter.setSoundFile(inputSoundFilename);
        soundFileValue = inputSoundFilename;
        // The old handle is closed before it is replaced, so at most one sound is kept loaded by
        // this dialog.
        mediaManager.closeSound2(soundHandle);
        soundHandle = mediaManager.loadSoundWithType(inputSoundFilename,
                (byte) 3,
                true);
        mediaManager.setSoundGain(soundHandle, 1.0f);
        mediaManager.muteSound2(soundHandle, false);

        // Looped playback needs sound enabled and burst mode off; in burst mode the sound plays
        // once per burst from triggerBurst.
        if (soundEnabledBox.isSelected() && !currentEmitter.getBurstMode()) {
            mediaManager.playSoundLooped(soundHandle, true);
        }
    }
}
