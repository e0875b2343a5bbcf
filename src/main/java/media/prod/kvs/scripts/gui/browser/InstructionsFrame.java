/*
 * Shows a per-map help panel of mouse and keyboard controls. initialize loads a map-specific
 * widget layout, looks up every label by widget id and replaces each label's XML text with the
 * localized message it names. displayed then fills the labels that depend on handedness and plays
 * an opening sound. setLocale must run before displayed, because displayed reads the mapName field
 * that only setLocale assigns, while initialize takes the map name as a parameter instead. Escape,
 * through processKey, leads to doBackAction, which closes this panel and shows the "gamestart"
 * panel.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.client.panel.PanelManager;
import muse.util.MediaLocation;

/**
 * Extends the navigation menu frame, so key and action events reach the parent's handlers first
 * through the super calls below, and the ProtocolCodes constants can be used unqualified.
 */
public class InstructionsFrame extends media.prod.kvs.scripts.gui.browser.NavigationMenuFrame implements muse.client.protocol.ProtocolCodes
{

	/** The client. */
	protected muse.client.ClientScriptController client2;

	/** The map name */
  protected String mapName;
  
  
  /**
   * Second value stored by setLocale, next to mapName.
   */
  protected String locale;
	
	/** The title label. */
	private muse.util.dmgl.DmglLabel titleLabel;
	
	/** The left mouse label. */
	private muse.util.dmgl.DmglLabel leftMouseLabel;
	
	/** The left mouse instruction label. */
  protected muse.util.dmgl.DmglLabel leftMouseInstructionLabel;
	
	/** The right mouse label. */
	private muse.util.dmgl.DmglLabel rightMouseLabel;
	
	/** The right mouse instruction label. */
  protected muse.util.dmgl.DmglLabel rightMouseInstructionLabel;
	
	/** The mouse wheel label. */
	private muse.util.dmgl.DmglLabel mouseWheelLabel;
	
	/** The mouse wheel instruction label. */
	private muse.util.dmgl.DmglLabel mouseWheelInstructionLabel;
	
	/** The mouse move label. */
	private muse.util.dmgl.DmglLabel mouseMoveLabel;
	
	/** The mouse move instruction label. */
	private muse.util.dmgl.DmglLabel mouseMoveInstructionLabel;
	
	/** The w label. */
	private muse.util.dmgl.DmglLabel wLabel;
	
	/** The w instruction label. */
	private muse.util.dmgl.DmglLabel wInstructionLabel;
	
	/** The a label. */
	private muse.util.dmgl.DmglLabel aLabel;
	
	/** The a instruction label. */
	private muse.util.dmgl.DmglLabel aInstructionLabel;
	
	/** The s label. */
	private muse.util.dmgl.DmglLabel sLabel;
	
	/** The s instruction label. */
	private muse.util.dmgl.DmglLabel sInstructionLabel;
	
	/** The d label. */
	private muse.util.dmgl.DmglLabel dLabel;
	
	/** The d instruction label. */
	private muse.util.dmgl.DmglLabel dInstructionLabel;
	
	/** The space bar label. */
	private muse.util.dmgl.DmglLabel spaceBarLabel;
	
	/** The space bar instruction label. */
	private muse.util.dmgl.DmglLabel spaceBarInstructionLabel;
	
	/** The left ctrl label. */
	private muse.util.dmgl.DmglLabel leftCtrlLabel;
	
	/** The left ctrl instruction label. */
	private muse.util.dmgl.DmglLabel leftCtrlInstructionLabel;
	
	/** The r label. */
	protected muse.util.dmgl.DmglLabel rLabel;
	
	/** The r instruction label. */
	protected muse.util.dmgl.DmglLabel rInstructionLabel;
	
	/** The key 1 label. */
	private muse.util.dmgl.DmglLabel key1Label;
	
	/** The key 1 instruction label. */
	private muse.util.dmgl.DmglLabel key1InstructionLabel;
	
	/** The key 2 label. */
	protected muse.util.dmgl.DmglLabel key2Label;
	
	/** The key 2 instruction label. */
	private muse.util.dmgl.DmglLabel key2InstructionLabel;
	
	/** The key 3 label. */
	private muse.util.dmgl.DmglLabel key3Label;
	
	/** The key 3 instruction label. */
	private muse.util.dmgl.DmglLabel key3InstructionLabel;
	
	/** The key 4 label. */
	private muse.util.dmgl.DmglLabel key4Label;
	
	/** The key 4 instruction label. */
	private muse.util.dmgl.DmglLabel key4InstructionLabel;
	
	/** The key 5 label. */
	private muse.util.dmgl.DmglLabel key5Label;
	
	/** The key 5 instruction label. */
	private muse.util.dmgl.DmglLabel key5InstructionLabel;
	
	/** The t label. */
	private muse.util.dmgl.DmglLabel tLabel;
	
	/** The t instruction label. */
	private muse.util.dmgl.DmglLabel tInstructionLabel;
	
	/** The enter label. */
	private muse.util.dmgl.DmglLabel enterLabel;
	
	/** The enter instruction label. */
	private muse.util.dmgl.DmglLabel enterInstructionLabel;
	
	/** The right ctrl label. */
	protected muse.util.dmgl.DmglLabel rightCtrlLabel;
	
	/** The right ctrl instruction label. */
	private muse.util.dmgl.DmglLabel rightCtrlInstructionLabel;
	
	/** The esc label. */
	private muse.util.dmgl.DmglLabel escLabel;
	
	/** The esc instruction label. */
	private muse.util.dmgl.DmglLabel escInstructionLabel;
	
	/** The locale info text. */
	protected muse.util.dmgl.DmglSimpleText localeInfoText;
	
	/**
	 * Instantiates a new instructions frame.
	 *
	 * @param client2 the client
	 */
	public InstructionsFrame(muse.client.ClientScriptController client2) {
	  // The controller goes to the parent and is also kept in client2, which every getMessage
	  // lookup in this class uses.
	  super(client2);
		this.client2 = client2;
	}

	/**
	 * Must run before the panel is displayed, since it assigns every label field that displayed
	 * writes to. The mapName parameter shadows the field, and it must not be null because equals
	 * is called on it.
	 */
	public void initialize(String mapName) {
		muse.client.panel.WidgetLoader loader = new muse.client.panel.WidgetLoader();
		// An exact, case-sensitive match picks the layout file; any other name, for example
		// "Wasteball", loads no map layout at this step.
		if (mapName.equals("wasteball")) {
			loader.loadFrame(this, "/scripts/gui/browser/WasteballInstructions.xml");
		} else if (mapName.equals("cemetery")) {
			loader.loadFrame(this, "/scripts/gui/browser/CemeteryInstructions.xml");
		} else if (mapName.equals("residence")) {
      loader.loadFrame(this, "/scripts/gui/browser/ResidenceInstructions.xml");
    } else if (mapName.equals("kartdart")) {
      loader.loadFrame(this, "/scripts/gui/browser/KartdartInstructions.xml");
    }
		
		// Runs after the map-specific layout is loaded and before any widget lookup below.
		super.initialize(); // load the nav menu frame
		// Each id must match a widget id in the loaded XML. The cast assumes that widget's type,
		// and a different type throws ClassCastException here.
		this.titleLabel = (muse.util.dmgl.DmglLabel) getWidget("label_title");
		
		// Each control has a pair of widgets: a label naming the key or mouse action, and an
		// instruction label describing what it does.
		this.leftMouseLabel = (muse.util.dmgl.DmglLabel) getWidget("labelLeftMouse");
		this.leftMouseInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelLeftMouseInstruction");
		this.rightMouseLabel = (muse.util.dmgl.DmglLabel) getWidget("labelRightMouse");
		this.rightMouseInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelRightMouseInstruction");
		this.mouseWheelLabel = (muse.util.dmgl.DmglLabel) getWidget("labelMouseWheel");
		this.mouseWheelInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelMouseWheelInstruction");
		this.mouseMoveLabel = (muse.util.dmgl.DmglLabel) getWidget("labelMouseMove");
		this.mouseMoveInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelMouseMoveInstruction");
		
		
		this.wLabel = (muse.util.dmgl.DmglLabel) getWidget("labelW");
		this.wInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelWInstruction");
		this.aLabel = (muse.util.dmgl.DmglLabel) getWidget("labelA");
		this.aInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelAInstruction");
		this.sLabel = (muse.util.dmgl.DmglLabel) getWidget("labelS");
		this.sInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelSInstruction");
		this.dLabel = (muse.util.dmgl.DmglLabel) getWidget("labelD");
		this.dInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelDInstruction");
		this.spaceBarLabel = (muse.util.dmgl.DmglLabel) getWidget("labelSpaceBar");
		this.spaceBarInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelSpaceBarInstruction");
		this.leftCtrlLabel = (muse.util.dmgl.DmglLabel) getWidget("labelLeftCtrl");
		this.leftCtrlInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelLeftCtrlInstruction");
		this.rLabel = (muse.util.dmgl.DmglLabel) getWidget("labelR");
		this.rInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelRInstruction");
		// The number keys use the ids label1 to label5, with no letter between "label" and the
		// digit.
		this.key1Label = (muse.util.dmgl.DmglLabel) getWidget("label1");
		this.key1InstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("label1Instruction");
		this.key2Label = (muse.util.dmgl.DmglLabel) getWidget("label2");
		this.key2InstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("label2Instruction");
		this.key3Label = (muse.util.dmgl.DmglLabel) getWidget("label3");
		this.key3InstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("label3Instruction");
		
		this.key4Label = (muse.util.dmgl.DmglLabel) getWidget("label4");
    this.key4InstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("label4Instruction");
    this.key5Label = (muse.util.dmgl.DmglLabel) getWidget("label5");
    this.key5InstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("label5Instruction");
		
		this.tLabel = (muse.util.dmgl.DmglLabel) getWidget("labelT");
		this.tInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelTInstruction");
		this.enterLabel = (muse.util.dmgl.DmglLabel) getWidget("labelEnter");
		this.enterInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelEnterInstruction");
		this.rightCtrlLabel = (muse.util.dmgl.DmglLabel) getWidget("labelRightCtrl");
		this.rightCtrlInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelRightCtrlInstruction");
		this.escLabel = (muse.util.dmgl.DmglLabel) getWidget("labelEsc");
		this.escInstructionLabel = (muse.util.dmgl.DmglLabel) getWidget("labelEscInstruction");
		
		
		// This widget is cast to DmglSimpleText rather than DmglLabel, so its id must name a
		// simple-text widget in the XML.
		this.localeInfoText = (muse.util.dmgl.DmglSimpleText) getWidget("locale_info");
		
		// localize the text
		this.titleLabel.setText(client2.getMessage(titleLabel.getText()));
		// The XML text of each label is a message key, and getMessage turns it into the shown
		// string. The handedness labels are skipped here and filled in displayed: W, A, S, D,
		// space bar, left Ctrl, R, right Ctrl, and both mouse instructions.
		this.leftMouseLabel.setText(client2.getMessage(leftMouseLabel
				.getText()));
		this.rightMouseLabel.setText(client2.getMessage(rightMouseLabel
				.getText()));
		this.mouseWheelLabel.setText(client2.getMessage(mouseWheelLabel
				.getText()));
		this.mouseWheelInstructionLabel.setText(client2
				.getMessage(mouseWheelInstructionLabel.getText()));
		this.mouseMoveLabel.setText(client2.getMessage(mouseMoveLabel
				.getText()));
		this.mouseMoveInstructionLabel.setText(client2
				.getMessage(mouseMoveInstructionLabel.getText()));
		this.wInstructionLabel.setText(client2.getMessage(wInstructionLabel
				.getText()));
		this.aInstructionLabel.setText(client2.getMessage(aInstructionLabel
				.getText()));
		this.sInstructionLabel.setText(client2.getMessage(sInstructionLabel
				.getText()));
		this.dInstructionLabel.setText(client2.getMessage(dInstructionLabel
				.getText()));
		this.spaceBarInstructionLabel.setText(client2
				.getMessage(spaceBarInstructionLabel.getText()));
		this.leftCtrlInstructionLabel.setText(client2
				.getMessage(leftCtrlInstructionLabel.getText()));
		this.rInstructionLabel.setText(client2.getMessage(rInstructionLabel
				.getText()));
		this.key1Label.setText(client2.getMessage(key1Label.getText()));
		this.key1InstructionLabel.setText(client2
				.getMessage(key1InstructionLabel.getText()));
		this.key2Label.setText(client2.getMessage(key2Label.getText()));
		this.key2InstructionLabel.setText(client2
				.getMessage(key2InstructionLabel.getText()));
		this.key3Label.setText(client2.getMessage(key3Label.getText()));
		this.key3InstructionLabel.setText(client2
				.getMessage(key3InstructionLabel.getText()));
    this.key4Label.setText(client2.getMessage(key4Label.getText()));
    this.key4InstructionLabel.setText(client2
        .getMessage(key4InstructionLabel.getText()));
    this.key5Label.setText(client2.getMessage(key5Label.getText()));
    this.key5InstructionLabel.setText(client2
        .getMessage(key5InstructionLabel.getText()));
    
    // Key 5 is localized first and hidden afterwards, so for cemetery, kartdart or any other name
    // both widgets get text but are not shown.
    if (!mapName.equals("wasteball") && !mapName.equals("residence")) {
      // key 5 is only available in wasteball and residence
      this.key5Label.setVisible(false);
      this.key5InstructionLabel.setVisible(false);
    }
    
		this.tLabel.setText(client2.getMessage(tLabel.getText()));
		this.tInstructionLabel.setText(client2.getMessage(tInstructionLabel
				.getText()));
		this.enterLabel.setText(client2.getMessage(enterLabel.getText()));
		this.enterInstructionLabel.setText(client2
				.getMessage(enterInstructionLabel.getText()));
		this.rightCtrlInstructionLabel.setText(client2
				.getMessage(rightCtrlInstructionLabel.getText()));
		this.escLabel.setText(client2.getMessage(escLabel.getText()));
		this.escInstructionLabel.setText(client2
				.getMessage(escInstructionLabel.getText()));
    
		// The locale info text is localized the same way as the labels, from the key that its XML
		// text holds.
		this.localeInfoText.setText(client2.getMessage(localeInfoText.getText()));
	}

	/**
	 * The parent handles the key first. Escape then also triggers doBackAction, whatever the
	 * parent did with it.
	 */
	public void processKey(int keycode) {
		super.processKey(keycode);
		switch (keycode) {
			case java.awt.event.KeyEvent.VK_ESCAPE:
				doBackAction();
				break;
		}
	}

	/**
	 * Only button events with code 0 are passed on to handleButtonAction, after the parent has
	 * processed the action; other codes and sources stop at the parent.
	 */
	public void processAction(int keycode, Object ref) {
		super.processAction(keycode, ref);
		if ((ref instanceof muse.util.dmgl.DmglButton)
				&& (keycode == 0)) {
			handleButtonAction(ref);
		}

	}

	/**
	 * Runs each time the panel is shown, so a changed invert-mouse-buttons setting appears on the
	 * next display. It reads the mapName field, which stays null until setLocale runs, and equals
	 * on null throws NullPointerException.
	 */
	public void displayed() {
		// Enables or disables the parent's navigation buttons by index.
		this.setButtonActive(3, true);
		this.setButtonActive(2, false);
		this.setButtonActive(0, false);
		this.setButtonActive(1, true);

		// no sound for the residence map
		if (!mapName.equals("residence")) {
		  playWindowOpenSound();
		}
		
		// Shows left-handed info if user is left handed
		if (!PanelManager.getInstance().getClientContext().isInvertMouseButtons()) {
			// user is not left handed.. show right-handed info
			this.wLabel
					.setText(client2.getMessage("MENU_INSTRUCTIONS_W_RH"));
			// Both branches set the same ten widgets, picking the _RH or _LH variant of each
			// message key. A widget added to one branch needs its matching key in the other, or it
			// would keep stale text after a handedness switch.
			this.aLabel
					.setText(client2.getMessage("MENU_INSTRUCTIONS_A_RH"));
			this.dLabel
					.setText(client2.getMessage("MENU_INSTRUCTIONS_D_RH"));
			this.sLabel
					.setText(client2.getMessage("MENU_INSTRUCTIONS_S_RH"));
			this.spaceBarLabel.setText(client2
					.getMessage("MENU_INSTRUCTIONS_SPACEBAR_RH"));
			this.leftCtrlLabel.setText(client2
					.getMessage("MENU_INSTRUCTIONS_LEFTCTRL_RH"));
			this.rLabel
					.setText(client2.getMessage("MENU_INSTRUCTIONS_R_RH"));
			this.rightCtrlLabel.setText(client2
					.getMessage("MENU_INSTRUCTIONS_RIGHTCTRL_RH"));
			this.leftMouseInstructionLabel.setText(client2
					.getMessage("MENU_INSTRUCTIONS_LEFTMOUSE_INSTRUCTION_RH"));
			this.rightMouseInstructionLabel.setText(client2
					.getMessage("MENU_INSTRUCTIONS_RIGHTMOUSE_INSTRUCTION_RH"));
			
		} else {
		  
			// use left-handed controls
			this.wLabel
					.setText(client2.getMessage("MENU_INSTRUCTIONS_W_LH"));
			this.aLabel
					.setText(client2.getMessage("MENU_INSTRUCTIONS_A_LH"));
			this.dLabel
					.setText(client2.getMessage("MENU_INSTRUCTIONS_D_LH"));
			this.sLabel
					.setText(client2.getMessage("MENU_INSTRUCTIONS_S_LH"));
			this.spaceBarLabel.setText(client2
					.getMessage("MENU_INSTRUCTIONS_SPACEBAR_LH"));
			this.leftCtrlLabel.setText(client2
					.getMessage("MENU_INSTRUCTIONS_LEFTCTRL_LH"));
			this.rLabel
					.setText(client2.getMessage("MENU_INSTRUCTIONS_R_LH"));
			this.rightCtrlLabel.setText(client2
					.getMessage("MENU_INSTRUCTIONS_RIGHTCTRL_LH"));
			this.leftMouseInstructionLabel.setText(client2
					.getMessage("MENU_INSTRUCTIONS_LEFTMOUSE_INSTRUCTION_LH"));
			this.rightMouseInstructionLabel.setText(client2
					.getMessage("MENU_INSTRUCTIONS_RIGHTMOUSE_INSTRUCTION_LH"));
			
		}
	}

	protected void doOkAction() {
		
	}

	private void handleButtonAction(Object ref) {

	}
	
	/**
	 * Only stores its two arguments; displayed depends on mapName being set here first.
	 */
	public void setLocale(String mapName, String locale) {
	  this.mapName = mapName;
	  this.locale = locale;
	}

  /**
   * Closes this panel before showing "gamestart", then plays the open sound for the new panel.
   * Unlike displayed, this plays the sound for every map, residence included.
   */
  protected void doBackAction() {
		PanelManager panelManager = PanelManager.getInstance();

		// close instructions panel and show game start menu
		panelManager.closePanel(this);
		panelManager.showPanel("gamestart");
		playWindowOpenSound();
	}
	
	private void playWindowOpenSound() {
	  String soundPath = MediaLocation.getMediaDir() + "/sounds/";
  
	  // no sound path... return
	  if (soundPath == null) {
	    
	    return;
	  }
  
	  // Each call loads the sound again and uses the returned handle for gain and playback.
	  int openSoundHandle = PanelManager.getInstance().getClientContext().getRenderSettings().loadSoundWithType("common/new_window_opens.wav", (byte) 3, true);
  
	  // Full gain of 1.0, and looping is off, so the sound plays once per call.
	  PanelManager.getInstance().getClientContext().getRenderSettings().setSoundGain(openSoundHandle, 1.0F);
	  PanelManager.getInstance().getClientContext().getRenderSettings().playSoundLooped(openSoundHandle, false);
	}

}
