package muse.editor.skin;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import muse.editor.ui.OnlineHelp;
import muse.util.DebugLog;
import muse.util.TextManager;
import muse.util.character.Skin;

/**
* A panel that lets users change skin options.
*/

public class SkinOptionsPanel extends JPanel implements ActionListener {

    // Indices of the interpolation choices in the combo box.
    private static final int NEVER_INTERPOLATE = 0;
    /**
     * These indices are also the interpolation mode values, because actionPerformed passes the
     * selected index straight to setInterpolation.
     */
    private static final int ALWAYS_INTERPOLATE = 1;
    private static final int DYNAMIC_INTERPOLATE = 2;
    

  // The currently loaded skin.
  private Skin skin;

  // UI components on this panel.

  private JCheckBox useAlphaTestBox;
  private JComboBox interpolationBox;
  private JCheckBox mirroringBox;

  // The parent editor instance.
  private SkinEditor parent;

private JPanel optionsPanel;
  /**
   * Create a new SkinOptionsPanel.
   * @param parent the parent SkinEditor instance.
   */
  public SkinOptionsPanel (SkinEditor parent) {
    // BorderLayout.NORTH keeps the options at the top at their preferred height.
    super(new BorderLayout());

    this.parent = parent;
    initComponents();
  }

  @SuppressWarnings("unchecked")
  public void initComponents() {
    // Create and initialize the panel containing the rendering option widgets.
    optionsPanel = new JPanel(new GridLayout(3,1));
    optionsPanel.setBorder(
                    BorderFactory.createCompoundBorder(
                      BorderFactory.createTitledBorder(new EtchedBorder(),
                        TextManager.translate("skinEditor","LABEL_RENDERING_FLAGS")),
                      BorderFactory.createEmptyBorder(0,5,0,0)));

    useAlphaTestBox = new JCheckBox(TextManager.translate("skinEditor","BTN_USE_ALPHA_TEST"));
    useAlphaTestBox.addActionListener(this);
    useAlphaTestBox.setActionCommand("UseAlphaTest");
    OnlineHelp.enableHelpKey(useAlphaTestBox,"BTN_USE_ALPHA_TEST");
    optionsPanel.add(useAlphaTestBox);


    // Entries must be added in the order of the index constants, or the selected entry maps to the
    // wrong mode.
    Vector interpolateValues = new Vector();
    interpolateValues.add(TextManager.translate("skinEditor", "BTN_NEVER_INTERPOLATE"));
    interpolateValues.add(TextManager.translate("skinEditor", "BTN_ALWAYS_INTERPOLATE"));
    interpolateValues.add(TextManager.translate("skinEditor", "BTN_DYNAMICALLY_INTERPOLATE"));
    interpolationBox = new JComboBox(interpolateValues);
    interpolationBox.addActionListener(this);
    interpolationBox.setActionCommand("interpolation");
    OnlineHelp.enableHelpKey(interpolationBox, "BTN_ALWAYS_INTERPOLATE");
    optionsPanel.add(interpolationBox);

    mirroringBox = new JCheckBox(TextManager.translate("skinEditor", "BTN_USE_MIRROR"));
    mirroringBox.addActionListener(this);
    mirroringBox.setActionCommand("useMirroring");
    OnlineHelp.enableHelpKey(mirroringBox, "BTN_USE_MIRROR");
    optionsPanel.add(mirroringBox);

    add(optionsPanel, BorderLayout.NORTH);

  }

  /**
   * Set the skin that can be manipulated by this panel.
   * @param skin the skin to be manipulated.
   */
  public void setSkin(Skin skin) {
    this.skin = skin;
    updateControls();
  }

  /**
   * Update the state of the panel's controls based on the currently loaded
   * skin.
   */
  void updateControls() {
    // Requires a skin, so setSkin must be called before this runs.
    useAlphaTestBox.setSelected(skin.getCore().useAlphaTest);
    // If the core reports none of the three modes, the combo box keeps its previous selection.
    interpolationBox.removeActionListener(this);
    if (skin.getCore().isAlwaysInterpolated()) {
      interpolationBox.setSelectedIndex(ALWAYS_INTERPOLATE);
    } else if (skin.getCore().isNeverInterpolated()) {
        interpolationBox.setSelectedIndex(NEVER_INTERPOLATE);
    } else if (skin.getCore().isDynamicallyInterpolated()) {
        interpolationBox.setSelectedIndex(DYNAMIC_INTERPOLATE);
    }
    interpolationBox.addActionListener(this);
    mirroringBox.setSelected(skin.getCore().useMirroring);

    // Interpolation only applies to animated skins, so the combo box is disabled otherwise. The
    // two check boxes stay enabled.
    if (skin.isAnimated()) {
        interpolationBox.setEnabled(true);
    } else {
        interpolationBox.setEnabled(false);
    }  

    
  }

  /**
   * Reload the panel's data from the skin.
   */
  public void refresh() {
    updateControls();
  }

  /**
   * React to user actions/input.
   * @param evt the action event causing this method to be called.
   */
  public void actionPerformed (ActionEvent evt) {
    String action = evt.getActionCommand();
    DebugLog.debugPrint("got action " + action);
    // These strings must match the action commands set in initComponents.
    if (action.equals("UseAlphaTest")) {
      skin.getCore().useAlphaTest = useAlphaTestBox.isSelected();
      // Each change marks the skin as needing a save and redraws it, so the preview shows the new
      // flag at once.
      parent.enableSave(true);
      parent.redraw();
    } else if (action.equals("interpolation")) {
        // The combo box index is used directly as the interpolation mode.
        int indexOfSelectedItem = interpolationBox.getSelectedIndex();
        skin.getCore().setInterpolation(indexOfSelectedItem);
        parent.enableSave(true);
        parent.redraw();
    } else if (action.equals("useMirroring")) {
      skin.getCore().useMirroring = mirroringBox.isSelected();
      parent.enableSave(true);
      parent.redraw();
    }
  }
}
