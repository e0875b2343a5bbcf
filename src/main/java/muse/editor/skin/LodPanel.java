/*
 * A Swing tab for the skin editor that switches level of detail (LOD) on and off for a skin, shows
 * the LOD thresholds and lets the user capture or preview them. The checkbox, the buttons and the
 * combo box send events to actionPerformed, and the vertical slider sends them to stateChanged.
 * Both push a detail ratio to the parent editor through setLodRatio. Threshold values are kept in
 * fields and written back to the skin's LOD core through applyThresholds. The combo box picks a
 * system-performance factor that scales the distances between the stored values and the camera
 * distances. setSkin must run before any event arrives, because every handler dereferences the
 * skin.
 */
package muse.editor.skin;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import muse.editor.ui.OnlineHelp;
import muse.util.TextManager;
import muse.util.character.Skin;

public class LodPanel extends JPanel implements ActionListener, ChangeListener {
  private Skin skin;
  private JCheckBox lodCheck, previewCheck;
  private SkinEditor parent;
  private JPanel frameUsedPanel, contentPanel, previewPanel, lodPanel;
  private JSlider ratioSlider;
  private JLabel frameUsedLabel;
  private JTextField frameUsedField, veryLowField;
  private JButton setVeryLowButton, viewVeryLowButton;
  private JTextField startDistField;
  private JButton setStartDistButton, viewStartDistButton;
  private JTextField endDistField;
  private JButton setEndDistButton, viewEndDistButton;
  private JTextField endLevelField;
  private JButton setEndLevelButton, viewEndLevelButton;

  private JComboBox systemCombo;

  /**
   * Cached thresholds. They are loaded from the skin's LOD core only when LOD is enabled in
   * updateControls, and they stay 0 until then. The distances are stored unscaled, before the
   * system factor is applied.
   */
  private float startDistance, endDistance;
  private int veryLowLevel, endLevel;

  private String[] lodLabels;
  /**
   * Maps each combo label to its scaling factor. The labels are the keys, so two labels that
   * translate to the same text would share one entry, and the last one written would win.
   */
  private Hashtable levelRatios;


  public LodPanel( SkinEditor parent ) {
    super(new BorderLayout());
    this.parent = parent;

    lodLabels = new String[5];
    for(int i=0; i<5; i++) {
      lodLabels[i] = TextManager.translate("skinEditor", "LABEL_LOD_SYSTEM"+i);
    }
    // buildUi fills the combo box from lodLabels, so the labels must exist before this call.
    buildUi();

    levelRatios = new Hashtable();
    for(int i=0; i<lodLabels.length; i++) {
      // The factor falls from 1 to 0 in equal steps over the labels: 1.0, 0.75, 0.5, 0.25, 0.0 for
      // the five entries.
      levelRatios.put(
        lodLabels[i],
        new Float(1.0f - (float)i / (float)(lodLabels.length-1))
      );
    }
  }




  public void buildUi() {
    OnlineHelp.enableHelpKey(this, "TAB_LOD");

    contentPanel = new JPanel(new BorderLayout());
    // Seven rows: the checkbox, the frame-used row, the very-low row, the start-distance row, a
    // blank spacer, the end-level row and the end-distance row.
    lodPanel = new JPanel(new GridLayout(7,1));
    lodPanel.setBorder(
      BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(
          new EtchedBorder(),
          TextManager.translate("skinEditor", "LABEL_LOD_PARAMETERS")),
        BorderFactory.createEmptyBorder(0,5,10,10)
      )
    );

    lodCheck = new JCheckBox(TextManager.translate("skinEditor", "BTN_ENABLED"));
    lodCheck.addActionListener(this);
    lodCheck.setActionCommand("useLOD");
    lodPanel.add(lodCheck);

    frameUsedPanel = new JPanel(new GridLayout(1,2));
    frameUsedPanel.add(frameUsedLabel = new JLabel(TextManager.translate("skinEditor", "LABEL_LOD_USED_FRAME")));
    frameUsedPanel.add(frameUsedField = new JTextField());
    frameUsedField.setEditable(false);
    frameUsedField.setBorder(null);
    lodPanel.add(frameUsedPanel);

    // The slider is a percentage from 0 to 100, and it starts at full detail.
    ratioSlider = new JSlider(JSlider.VERTICAL, 0, 100, 100);
    ratioSlider.addChangeListener(this);
    ratioSlider.setMajorTickSpacing(20);
    ratioSlider.setMinorTickSpacing(10);
    ratioSlider.setPaintTicks(true);
    ratioSlider.setPaintLabels(true);
    ratioSlider.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

    JPanel sliderPanel = new JPanel(new BorderLayout());
    sliderPanel.add("North",new JLabel("%",SwingUtilities.CENTER));
    sliderPanel.add("Center", ratioSlider);

    JPanel sliderControls, veryLowControls, startDistControls, endDistControls, endLevelControls, p2;
    // ---- Very low detail start row
    veryLowControls = new JPanel(new GridLayout(1,2));
    veryLowControls.add(new JLabel(TextManager.translate("skinEditor", "LABEL_LOD_VERY_LOW_START")));
    p2 = new JPanel(new GridLayout(1,3 ));
    // This text and the texts of the other three threshold fields are shown until updateControls
    // copies the skin's values into them. The fields are read-only and change only through the Set
    // buttons.
    veryLowField = new JTextField("50"); veryLowField.setEditable(false);
    setVeryLowButton = new JButton ("Set");
    setVeryLowButton.setMargin(new Insets(0,0,0,0));
    setVeryLowButton.addActionListener(this);
    setVeryLowButton.setActionCommand("setVeryLowLevel");
    viewVeryLowButton = new JButton ("View");
    viewVeryLowButton.setMargin(new Insets(0,0,0,0));
    viewVeryLowButton.addActionListener(this);
    viewVeryLowButton.setActionCommand("viewVeryLowLevel");
    p2.add (veryLowField);
    p2.add (setVeryLowButton);
    p2.add (viewVeryLowButton);
    veryLowControls.add(p2);

    // ---- Start distance row
    startDistControls = new JPanel(new GridLayout(1,2));
    startDistControls.add(new JLabel(TextManager.translate("skinEditor", "LABEL_LOD_START_DIST")));
    p2 = new JPanel(new GridLayout(1,3 ));
    startDistField = new JTextField("200"); startDistField.setEditable(false);
    setStartDistButton = new JButton ("Set");
    setStartDistButton.setMargin(new Insets(0,0,0,0));
    setStartDistButton.addActionListener(this);
    setStartDistButton.setActionCommand("setStartDist");
    viewStartDistButton = new JButton ("GoTo");
    viewStartDistButton.setMargin(new Insets(0,0,0,0));
    viewStartDistButton.addActionListener(this);
    viewStartDistButton.setActionCommand("viewStartDist");
    p2.add (startDistField);
    p2.add (setStartDistButton);
    p2.add (viewStartDistButton);
    startDistControls.add(p2);

    // ---- End distance row
    endDistControls = new JPanel(new GridLayout(1,2));
    endDistControls.add(new JLabel(TextManager.translate("skinEditor", "LABEL_LOD_END_DIST")));
    p2 = new JPanel(new GridLayout(1,3 ));
    endDistField = new JTextField("1000"); endDistField.setEditable(false);
    setEndDistButton = WidgetFactory.createButton("BTN_SET", "setEndDist", this, true);
    setEndDistButton.setMargin(new Insets(0,0,0,0));
    viewEndDistButton = WidgetFactory.createButton("BTN_GOTO", "viewEndDist", this, true);
    viewEndDistButton.setMargin(new Insets(0,0,0,0));
    p2.add (endDistField);
    p2.add (setEndDistButton);
    p2.add (viewEndDistButton);
    endDistControls.add(p2);

    // ---- End LOD level row
    endLevelControls = new JPanel(new GridLayout(1,2));
    endLevelControls.add(new JLabel(TextManager.translate("skinEditor", "LABEL_LOD_END_LEVEL")));
    p2 = new JPanel(new GridLayout(1,3 ));
    endLevelField = new JTextField("20"); endLevelField.setEditable(false);
    setEndLevelButton = WidgetFactory.createButton("BTN_SET", "setEndLevel", this, true);
    setEndLevelButton.setMargin(new Insets(0,0,0,0));
    viewEndLevelButton = WidgetFactory.createButton("BTN_GOTO", "viewEndLevel", this, true);
    viewEndLevelButton.setMargin(new Insets(0,0,0,0));
    p2.add (endLevelField);
    p2.add (setEndLevelButton);
    p2.add (viewEndLevelButton);
    endLevelControls.add(p2);

    // ---- Fill it all into the GUI
    lodPanel.add (veryLowControls);
    lodPanel.add (startDistControls);
    // The empty label keeps the seven-row grid filled, so the remaining rows keep their places.
    lodPanel.add (new JLabel (""));
    lodPanel.add (endLevelControls);
    lodPanel.add (endDistControls);

    previewPanel = new JPanel(new GridLayout(2,1));
    previewPanel.setBorder(
      BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(
          new EtchedBorder(),
          TextManager.translate("skinEditor", "LABEL_PREVIEW")),
        BorderFactory.createEmptyBorder(0,5,10,10)
      )
    );

    previewCheck = new JCheckBox(TextManager.translate("skinEditor", "LABEL_LOD_MOUSE_PREVIEW"));
    previewCheck.addActionListener(this);
    previewCheck.setActionCommand("useZoom");
    previewPanel.add(previewCheck);

    sliderControls = new JPanel(new GridLayout(1,2));
    systemCombo = new JComboBox(lodLabels);
    systemCombo.addActionListener(this);
    systemCombo.setActionCommand("systemChoice");
    sliderControls.add(new JLabel(TextManager.translate("skinEditor", "LABEL_LOD_SYS_PERF")));
    sliderControls.add(systemCombo);
    previewPanel.add(sliderControls);

    contentPanel.add("North",lodPanel);
    contentPanel.add("South",previewPanel);
    this.add("Center",contentPanel);
    this.add("East",sliderPanel);
  }




  public void setSkin(Skin skin) {
    this.skin = skin;
    updateControls();
  }




  /**
   * Resets the checkbox, shows the frame-used row for animated skins only, and then enables or
   * disables every LOD control to match the skin's LOD state. The parent is told of that state on
   * every path except an early return.
   */
  void updateControls() {
    lodCheck.setEnabled(true);
    lodCheck.setSelected(false);

    if( skin.isAnimated() ) {
      frameUsedPanel.setVisible(true);
      if( skin.lod != null ) {
        int frameUsed = skin.lod.getCore().getFrameUsed();
        if( frameUsed == -1 ) {
          // A frame index of -1 is shown as the neutral pose rather than as a number.
          frameUsedField.setText("NEUTRAL");
        }
        else {
          frameUsedField.setText( Integer.toString(frameUsed) );
        }
      }
    }
    else {
      frameUsedPanel.setVisible(false);
    }

    lodCheck.setEnabled(true);
    lodCheck.setSelected(skin.getCore().lodEnabled());

    // Without faces the LOD controls are disabled;
    // an unbound skin leaves the remaining controls untouched.
    if( ( skin != null ) && ( skin.getCore().getFaceCount() != 0 ) ) {
      if( !skin.isBound() ) {
        return;
      }
    }
    else {
      lodCheck.setSelected(false);
      lodCheck.setEnabled(false);
    }

    parent.lodEnabled(lodCheck.isSelected());
    if( lodCheck.isSelected() ) {
      ratioSlider.setEnabled(true);
      setVeryLowButton.setEnabled(true);
      viewVeryLowButton.setEnabled(true);
      setStartDistButton.setEnabled(true);
      viewStartDistButton.setEnabled(true);
      setEndDistButton.setEnabled(true);
      viewEndDistButton.setEnabled(true);
      setEndLevelButton.setEnabled(true);
      viewEndLevelButton.setEnabled(true);
      previewCheck.setEnabled(true);
      systemCombo.setEnabled(true);

      // The thresholds are read back from the LOD core, so the fields shown always match the skin
      // after a refresh. The distances are truncated to whole numbers for display only.
      startDistance = skin.lod.getCore().getStartDistance();
      endDistance = skin.lod.getCore().getEndDistance();
      veryLowLevel= skin.lod.getCore().getStartVeryLowLevel();
      endLevel = skin.lod.getCore().getEndLevel();
      startDistField.setText(Integer.toString((int)startDistance));
      endDistField.setText(Integer.toString((int)endDistance));
      veryLowField.setText(Integer.toString(veryLowLevel));
      endLevelField.setText(Integer.toString(endLevel));
    }
    else {
      setVeryLowButton.setEnabled(false);
      viewVeryLowButton.setEnabled(false);
      ratioSlider.setEnabled(false);
      setStartDistButton.setEnabled(false);
      viewStartDistButton.setEnabled(false);
      setEndDistButton.setEnabled(false);
      viewEndDistButton.setEnabled(false);
      setEndLevelButton.setEnabled(false);
      viewEndLevelButton.setEnabled(false);
      previewCheck.setEnabled(false);
      systemCombo.setEnabled(false);
    }
  }




  /**
   *  Re-reads the controls from the current skin.
   */
  public void refreshSkin() {
    updateControls();
  }




  /**
   * Writes all four cached thresholds to the LOD core in one call, so each setter must update its
   * own field before calling this.
   */
  private void applyThresholds() {
    skin.lod.getCore().setThresholds(startDistance, veryLowLevel, endLevel, endDistance);
  }




  /**
   * Also fires when applyDistance or a View button calls setValue and the value changes. The
   * parent then gets a second ratio, rebuilt from the whole percent. For example, a ratio of 0.456
   * sets the slider to 45, and this sends 0.45 and redraws.
   */
  public void stateChanged(ChangeEvent ce) {
    int percentage = ((JSlider) ce.getSource()).getValue();
    parent.setLodRatio( percentage/100.0f );
    parent.redraw();
  }




  /**
   * Dispatches on the source's type first and then on the action command. The preview checkbox has
   * its own command, but nothing acts on it here; its state is read only in refreshMousePreview.
   */
  public void actionPerformed(ActionEvent ae) {
    String cmd = ae.getActionCommand();
    if( ae.getSource() instanceof JCheckBox ) {
      if( cmd.equals("useLOD") ) {
        // if there is no LOD data yet and LOD is requested, compute it
        if( ( skin.getCore().hasLODData() == false ) && lodCheck.isSelected() ) {
          parent.calcLOD(false);
        }

        // disable or enable, depending on the requested state
        else if( lodCheck.isSelected() == false ) {
          skin.getCore().enableLOD(false);
          skin.enableLOD(false);
          parent.setLodRatio(1.0f);
        }
        else { // last case, enabling without re-calc
          skin.getCore().enableLOD(true);
          skin.enableLOD(true);
          applyDistance( parent.getDistance() );
        }

        // Runs after all three checkbox cases, so the controls, the view and the save state always
        // follow a toggle.
        updateControls();
        parent.redraw();
        parent.enableSave(true);
      }
    }
    else if( ae.getSource() instanceof JComboBox ) {
      // Changing the performance factor rescales the distances, so the ratio is recomputed for the
      // current camera distance.
      applyDistance( parent.getDistance() );
    }
    else if( ae.getSource() instanceof JButton ) {
      // Set buttons capture the current camera distance or slider percent as a threshold and mark
      // the skin as changed. View and GoTo buttons move the camera or the slider to the stored
      // threshold.
      if( cmd.equals("setStartDist") ) {
        setStartDistance( parent.getDistance() );
        parent.enableSave(true);
      }
      else if( cmd.equals("viewStartDist") ) {
        // The stored start distance is scaled by the factor before the camera is moved, and the
        // ratio is then reapplied for the new distance.
        parent.setDistance( getStartDistance2() );
        applyDistance( parent.getDistance() );
      }
      else if( cmd.equals("setEndDist") ) {
        setEndDistance( parent.getDistance() );
        parent.enableSave(true);
      }
      else if( cmd.equals("viewEndDist") ) {
        parent.setDistance( getEndDistance2() );
        applyDistance( parent.getDistance() );
      }
      else if( cmd.equals("setEndLevel") ) {
        // The level thresholds come straight from the slider percent, with no scaling by the
        // factor.
        setEndLevel( ratioSlider.getValue() );
        parent.enableSave(true);
      }
      else if( cmd.equals("viewEndLevel") ) {
        ratioSlider.setValue(endLevel);
        parent.setLodRatio(endLevel/100.0f);
      }
      else if( cmd.equals("setVeryLowLevel") ) {
        setVeryLowLevel( ratioSlider.getValue() );
        parent.enableSave(true);
      }
      else if( cmd.equals("viewVeryLowLevel") ) {
        ratioSlider.setValue(veryLowLevel);
        parent.setLodRatio(veryLowLevel/100.0f);
      }
    }
  }




  /**
   * Reads the factor of the selected combo label, from 1.0 down to 0.0.
   */
  private float getSystemFactor() {
    return ((Float)levelRatios.get(systemCombo.getSelectedItem())).floatValue();
  }




  private void setVeryLowLevel(int val) {
    veryLowLevel = val;
    veryLowField.setText(Integer.toString(val));
    applyThresholds();
  }




  /**
   * Only the factor-0 entry uses the stored very-low level. Every other entry returns 100, so
   * detail stays full below the start distance.
   */
  private int getVeryLowLevel() {
    if( getSystemFactor() == 0 ) {
      return Integer.parseInt(veryLowField.getText());
    }
    else {
      return 100;
    }
  }




  private void setEndLevel(int val) {
    endLevel = val;
    endLevelField.setText(Integer.toString(val));
    applyThresholds();
  }




  /**
   * Converts the stored start distance into the camera distance for the current factor. For
   * example, 400 with a factor of 0.5 gives 200. A factor of 0 leaves the distance unscaled.
   */
  private float getStartDistance2() {
    float startDistance2 = startDistance;
    float ratio = getSystemFactor();
    if( ratio != 0 ) {
      startDistance2 *= ratio;
    }
    return startDistance2;
  }




  /**
   * The inverse of getStartDistance2. For example, a camera distance of 200 with a factor of 0.5
   * is stored as 400. Skipping the division at factor 0 avoids dividing by zero, and the value is
   * then stored as captured.
   */
  private void setStartDistance(float val) {
    float startDistance2 = getSystemFactor();
    if( startDistance2 != 0 ) {
      val /= startDistance2;
    }

    startDistance = val;
    startDistField.setText(Integer.toString((int)startDistance));
    applyThresholds();
  }




  private float getEndDistance2() {
    float endDistance2 = endDistance;
    float ratio = getSystemFactor();
    if( ratio != 0 ) {
      endDistance2 *= ratio;
    }
    return endDistance2;
  }




  private void setEndDistance(float val) {
    float endDistance2 = getSystemFactor();
    if( endDistance2 != 0 ) {
      val /= endDistance2;
    }
    endDistance = val;
    endDistField.setText(Integer.toString((int)endDistance));
    applyThresholds();
  }




  // Interpolates the LOD ratio linearly between start and end distance
  private float computeRatio( float distance ) {
    // Both distances are scaled by the current factor. The levels are read from the field texts,
    // and the field values match them because each setter updates both.
    float startDist = getStartDistance2();
    float endDist = getEndDistance2();

    int veryLowLevel = getVeryLowLevel();
    int endLevel = Integer.parseInt(endLevelField.getText());
    float ratio = 1.0f;

    // Before the start distance the ratio is the very-low level, and at or past the end distance
    // it is the end level. If the two distances are equal, the middle branch is never reached, so
    // its divisor cannot be zero.
    if( distance < startDist ) {
      ratio = ( (float)veryLowLevel ) / 100f;
    }
    else if( distance < endDist ) {
      // Example with start 200, end 1000, levels 100 and 20, and distance 600: (100 + 400 × (−80)
      // / 800) / 100 = 0.6.
      ratio = ( (float)veryLowLevel + ( distance - startDist ) * ( (float)( endLevel - veryLowLevel ) )/( endDist - startDist ) ) / 100.f;
    }
    else {
      ratio = ( (float)endLevel ) / 100f;
    }

    return ratio;
  }




  /**
   * Truncates rather than rounds: 0.456 becomes 45.
   */
  private int toPercent(float ratio) {
    return (int)( ratio*100f );
  }




  // Set global level of detail
  private void applyDistance(float distance) {
    // The exact ratio goes to the parent first. The slider update that follows may send a
    // truncated ratio through stateChanged.
    float ratio = computeRatio( distance );
    parent.setLodRatio(ratio);
    ratioSlider.setValue( toPercent(ratio) );
  }




  /**
   * Follows the camera only while the preview box is ticked and the skin's core has LOD enabled.
   */
  public void refreshMousePreview() {
    if( previewCheck.isSelected() && skin.getCore().lodEnabled() ) {
      applyDistance( parent.getDistance() );
    }
  }
}
