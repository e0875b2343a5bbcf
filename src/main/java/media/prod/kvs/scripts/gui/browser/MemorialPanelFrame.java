/*
 * Shows the memorial menu, a grid of medal buttons that are lit or dimmed according to the medals
 * the player has earned, each paired with a blank button whose texts appear in two labels.
 * initialize must run before the panel is shown: it looks up the widgets and fills two maps from
 * each blank button to its localized medal text and location text. displayed and every button
 * action take each blank button's name, derive from it the medal widget and the medal name, and
 * ask KvsGameProperties whether that medal is earned. After that, the Key and Underpants set
 * buttons are recomputed; each lights only when every medal in its name list is earned. Escape
 * calls doMainMenuAction, and doBackAction swaps this panel for the main menu.
 */
package media.prod.kvs.scripts.gui.browser;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import media.prod.kvs.scripts.generic.KvsGameProperties;

import muse.client.ClientController;
import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglLabel;

public class MemorialPanelFrame extends NavigationMenuFrame
{

	private ClientController clientContext; 
	private PanelManager navigator;
        

    /**
     * Fetched once at construction, but hasMedal is queried on every refresh, so the lit state
     * always reflects the medals held at that moment.
     */
    private KvsGameProperties gameProperties = KvsGameProperties.getInstance();

    /**
     * Localized medal text keyed by blank button. initialize also stores a null key mapped to an
     * empty string, which showButtonDescription(null) uses to blank the note label. The key set
     * also drives refreshMedalButtons, so a blank button missing from this map is never refreshed
     * when the panel is displayed.
     */
    private final Map      medalTextByButton	                = new HashMap();
    /**
     * Location text keyed the same way as medalTextByButton; many medals share one location
     * message, for example every medal from Contaminator to BedWetter uses the wasteball key.
     */
    private final Map      locationTextByButton	            = new HashMap();
    /**
     * Holds the entry set of medalTextByButton taken by the latest refreshMedalButtons call; it is
     * reassigned on every call.
     */
    private Set            entrySet;

    /**
     * Medal widgets are named "mdl" plus the medal name; being focused and active marks an earned
     * medal, and neither marks one not yet earned.
     */
    private DmglButton     contaminatorMedalButton;
    private DmglButton     hitmanMedalButton;
    private DmglButton     chatterboxMedalButton;
    private DmglButton     assistantMedalButton;
    private DmglButton     pumpkinSmasherMedalButton;
    private DmglButton     partyPooperMedalButton;
    private DmglButton     neatFreakMedalButton;
    private DmglButton     sniperMedalButton;
    private DmglButton     lemmingMedalButton;
    private DmglButton     bedWetterMedalButton;
    private DmglButton     cerebellumMedalButton;
    private DmglButton     ectoplasmExpertMedalButton;
    private DmglButton     nogginStufferMedalButton;
    private DmglButton     howitzerArmMedalButton;
    private DmglButton     cryptCowardMedalButton;
    private DmglButton     limpWristMedalButton;
    private DmglButton     shoppingSpreeMedalButton;
    private DmglButton     expressCheckoutMedalButton;
    private DmglButton     comebackKingMedalButton;
    private DmglButton     honestRollerMedalButton;
    private DmglButton     grannyMedalButton;
    private DmglButton     couponCutterMedalButton;
    private DmglButton     sundayDriverMedalButton;
    private DmglButton     electricianMedalButton;
    private DmglButton     denisMenaceMedalButton;
    private DmglButton     slipperyEelMedalButton;
    private DmglButton     speedyShadowMedalButton;
    private DmglButton     hamperHamperedMedalButton;
    private DmglButton     vandalMedalButton;
    /**
     * The Key and Underpants medal buttons are set buttons: refreshSetButtons overrides their
     * state from firstMedalNames and secondMedalNames, not from a medal of their own name.
     */
    private DmglButton     keyMedalButton;
    private DmglButton     underpantsMedalButton;

    /**
     * Blank widgets are named the medal name plus "_BLANK". Their names are the source from which
     * the matching mdl widget and the medal name are derived, and the buttons themselves key the
     * two text maps.
     */
    private DmglButton     contaminatorBlankButton;
    private DmglButton     hitmanBlankButton;
    private DmglButton     chatterboxBlankButton;
    private DmglButton     assistantBlankButton;
    private DmglButton     pumpkinSmasherBlankButton;
    private DmglButton     partyPooperBlankButton;
    private DmglButton     neatFreakBlankButton;
    private DmglButton     sniperBlankButton;
    private DmglButton     lemmingBlankButton;
    private DmglButton     bedWetterBlankButton;
    private DmglButton     cerebellumBlankButton;
    private DmglButton     ectoplasmExpertBlankButton;
    private DmglButton     nogginStufferBlankButton;
    private DmglButton     howitzerArmBlankButton;
    private DmglButton     cryptCowardBlankButton;
    private DmglButton     limpWristBlankButton;
    private DmglButton     shoppingSpreeBlankButton;
    private DmglButton     expressCheckoutBlankButton;
    private DmglButton     comebackKingBlankButton;
    private DmglButton     honestRollerBlankButton;
    private DmglButton     grannyBlankButton;
    private DmglButton     couponCutterBlankButton;
    private DmglButton     sundayDriverBlankButton;
    private DmglButton     electricianBlankButton;
    private DmglButton     denisMenaceBlankButton;
    private DmglButton     slipperyEelBlankButton;
    private DmglButton     speedyShadowBlankButton;
    private DmglButton     hamperHamperedBlankButton;
    private DmglButton     vandalBlankButton;
    private DmglButton     keyBlankButton;
    private DmglButton     underpantsBlankButton;

    private DmglButton     spareButton;

    private DmglLabel      titleLabel;
    
    private DmglLabel      spareLabelA;
    private DmglLabel      spareLabelB;

    /**
     * noteLabel shows the medal text of the blank button last described, and medalLocaleLabel
     * shows its location text.
     */
    private DmglLabel      noteLabel;
    private DmglLabel      medalLocaleLabel;

    /**
     * Kept separately for the getMessage lookups that initialize makes for the title and the medal
     * texts.
     */
    private ClientScriptController menuContext;

    /**
     * The 20 medals that make up the set shown by the Key button. They are spelled as in the
     * widget names, because refreshMedalButtons passes names derived from those widgets to the
     * same hasMedal check.
     */
    private List           firstMedalNames = new ArrayList();
    /**
     * The nine medals that make up the set shown by the Underpants button; all nine must be earned
     * for it to light.
     */
    private List           secondMedalNames = new ArrayList();

	/**
	 * Constructor for Memorial Panel.
	 */
	public MemorialPanelFrame(ClientScriptController menuContext)
	{
		// The base menu is constructed first; the context is then kept for the message lookups
		// made later in initialize.
		super(menuContext);
                this.menuContext = menuContext;

		firstMedalNames.add("Electrician");
		firstMedalNames.add("DenisMenace");
		firstMedalNames.add("SlipperyEel");
		firstMedalNames.add("SpeedyShadow");
		firstMedalNames.add("Cerebellum");
		firstMedalNames.add("EctoplasmExpert");
		firstMedalNames.add("NogginStuffer");
		firstMedalNames.add("HowitzerArm");
		firstMedalNames.add("ShoppingSpree");
		firstMedalNames.add("ExpressCheckout");
		firstMedalNames.add("ComebackKing");
		firstMedalNames.add("HonestRoller");
		firstMedalNames.add("Contaminator");
		firstMedalNames.add("Hitman");
		firstMedalNames.add("Chatterbox");
		firstMedalNames.add("Assistant");
		firstMedalNames.add("PumpkinSmasher");
		firstMedalNames.add("PartyPooper");
		firstMedalNames.add("NeatFreak");
		firstMedalNames.add("Sniper");

		secondMedalNames.add("HamperHampered");
		secondMedalNames.add("Vandal");
		secondMedalNames.add("LimpWrist");
		secondMedalNames.add("CryptCoward");
		secondMedalNames.add("Granny");
		secondMedalNames.add("CouponCutter");
		secondMedalNames.add("SundayDriver");
		secondMedalNames.add("Lemming");
		secondMedalNames.add("BedWetter");
	}

    /**
     * Looks up the widgets and fills in the medal texts.
     */

    public void initialize()
    {

	// Runs the base menu setup before any widget lookup or state change made here.
	super.initialize();

    	setButtonActive(2, false);
        setButtonActive(0, false);

 		// Every lookup below casts a widget found by name, so a widget that exists under one of
 		// these names but has a different type makes the cast throw.
 		noteLabel 					= (DmglLabel)getWidget("Note");
		medalLocaleLabel			= (DmglLabel)getWidget("medalLocale");

		titleLabel  				= (DmglLabel)getWidget("Title");

		// The title text is localized through the message key, not taken from the layout.
		titleLabel.setText( menuContext.getMessage("MENU_MEMORIAL_TITLE"));

		// Each blank name is the medal name plus the six characters "_BLANK"; refreshMedalButtons
		// and the action handlers strip that suffix to find the medal widget.
		contaminatorBlankButton 			= (DmglButton)getWidget("Contaminator_BLANK");
		hitmanBlankButton 					= (DmglButton)getWidget("Hitman_BLANK");
		chatterboxBlankButton 				= (DmglButton)getWidget("Chatterbox_BLANK");
		assistantBlankButton 				= (DmglButton)getWidget("Assistant_BLANK");
		pumpkinSmasherBlankButton 			= (DmglButton)getWidget("PumpkinSmasher_BLANK");
		partyPooperBlankButton 				= (DmglButton)getWidget("PartyPooper_BLANK");
		neatFreakBlankButton 				= (DmglButton)getWidget("NeatFreak_BLANK");
		sniperBlankButton 					= (DmglButton)getWidget("Sniper_BLANK");
		lemmingBlankButton 					= (DmglButton)getWidget("Lemming_BLANK");
		bedWetterBlankButton 				= (DmglButton)getWidget("BedWetter_BLANK");
		cerebellumBlankButton 				= (DmglButton)getWidget("Cerebellum_BLANK");
		ectoplasmExpertBlankButton 			= (DmglButton)getWidget("EctoplasmExpert_BLANK");
		nogginStufferBlankButton 			= (DmglButton)getWidget("NogginStuffer_BLANK");
		howitzerArmBlankButton 				= (DmglButton)getWidget("HowitzerArm_BLANK");
		cryptCowardBlankButton 				= (DmglButton)getWidget("CryptCoward_BLANK");
		limpWristBlankButton 				= (DmglButton)getWidget("LimpWrist_BLANK");
		shoppingSpreeBlankButton 			= (DmglButton)getWidget("ShoppingSpree_BLANK");
		expressCheckoutBlankButton 			= (DmglButton)getWidget("ExpressCheckout_BLANK");
		comebackKingBlankButton 			= (DmglButton)getWidget("ComebackKing_BLANK");
		honestRollerBlankButton 			= (DmglButton)getWidget("HonestRoller_BLANK");
		grannyBlankButton 					= (DmglButton)getWidget("Granny_BLANK");
		couponCutterBlankButton 			= (DmglButton)getWidget("CouponCutter_BLANK");
		sundayDriverBlankButton 			= (DmglButton)getWidget("SundayDriver_BLANK");
		electricianBlankButton 				= (DmglButton)getWidget("Electrician_BLANK");
		denisMenaceBlankButton 				= (DmglButton)getWidget("DenisMenace_BLANK");
		slipperyEelBlankButton 				= (DmglButton)getWidget("SlipperyEel_BLANK");
		speedyShadowBlankButton 			= (DmglButton)getWidget("SpeedyShadow_BLANK");
		hamperHamperedBlankButton 			= (DmglButton)getWidget("HamperHampered_BLANK");
		vandalBlankButton 					= (DmglButton)getWidget("Vandal_BLANK");
		keyBlankButton 						= (DmglButton)getWidget("Key_BLANK");
		underpantsBlankButton				= (DmglButton)getWidget("Underpants_BLANK");

		// The "mdl" prefix used here is the same prefix that handleButtonAction checks before it
		// changes a widget's lit state.
		contaminatorMedalButton 			= (DmglButton)getWidget("mdlContaminator");
		hitmanMedalButton 					= (DmglButton)getWidget("mdlHitman");
		chatterboxMedalButton 				= (DmglButton)getWidget("mdlChatterbox");
		assistantMedalButton 				= (DmglButton)getWidget("mdlAssistant");
		pumpkinSmasherMedalButton 			= (DmglButton)getWidget("mdlPumpkinSmasher");
		partyPooperMedalButton 				= (DmglButton)getWidget("mdlPartyPooper");
		neatFreakMedalButton 				= (DmglButton)getWidget("mdlNeatFreak");
		sniperMedalButton 					= (DmglButton)getWidget("mdlSniper");
		lemmingMedalButton 					= (DmglButton)getWidget("mdlLemming");
		bedWetterMedalButton 				= (DmglButton)getWidget("mdlBedWetter");
		cerebellumMedalButton 				= (DmglButton)getWidget("mdlCerebellum");
		ectoplasmExpertMedalButton 			= (DmglButton)getWidget("mdlEctoplasmExpert");
		nogginStufferMedalButton 			= (DmglButton)getWidget("mdlNogginStuffer");
		howitzerArmMedalButton 				= (DmglButton)getWidget("mdlHowitzerArm");
		cryptCowardMedalButton 				= (DmglButton)getWidget("mdlCryptCoward");
		limpWristMedalButton 				= (DmglButton)getWidget("mdlLimpWrist");
		shoppingSpreeMedalButton 			= (DmglButton)getWidget("mdlShoppingSpree");
		expressCheckoutMedalButton 			= (DmglButton)getWidget("mdlExpressCheckout");
		comebackKingMedalButton 			= (DmglButton)getWidget("mdlComebackKing");
		honestRollerMedalButton 			= (DmglButton)getWidget("mdlHonestRoller");
		grannyMedalButton 					= (DmglButton)getWidget("mdlGranny");
		couponCutterMedalButton 			= (DmglButton)getWidget("mdlCouponCutter");
		sundayDriverMedalButton 			= (DmglButton)getWidget("mdlSundayDriver");
		electricianMedalButton 				= (DmglButton)getWidget("mdlElectrician");
		denisMenaceMedalButton 				= (DmglButton)getWidget("mdlDenisMenace");
		slipperyEelMedalButton 				= (DmglButton)getWidget("mdlSlipperyEel");
		speedyShadowMedalButton 			= (DmglButton)getWidget("mdlSpeedyShadow");
		hamperHamperedMedalButton 			= (DmglButton)getWidget("mdlHamperHampered");
		vandalMedalButton 					= (DmglButton)getWidget("mdlVandal");
		keyMedalButton 						= (DmglButton)getWidget("mdlKey");
		underpantsMedalButton				= (DmglButton)getWidget("mdlUnderpants");


new String( menuContext.getMessage(""));

//strings for the medals.
//Medal names first


medalTextByButton.put(contaminatorBlankButton,menuContext.getMessage("MENU_MEMORIAL_CONTAMINATOR"));
// Each blank button gets a location message alongside its medal message; every button from
// Contaminator to BedWetter shares the wasteball location key.
locationTextByButton.put(contaminatorBlankButton,menuContext.getMessage("MENU_MEMORIAL_WASTEBALL"));

medalTextByButton.put(hitmanBlankButton,menuContext.getMessage("MENU_MEMORIAL_HITMAN"));
locationTextByButton.put(hitmanBlankButton,menuContext.getMessage("MENU_MEMORIAL_WASTEBALL"));

medalTextByButton.put(chatterboxBlankButton,menuContext.getMessage("MENU_MEMORIAL_CHATTERBOX"));
locationTextByButton.put(chatterboxBlankButton,menuContext.getMessage("MENU_MEMORIAL_WASTEBALL"));

medalTextByButton.put(assistantBlankButton,menuContext.getMessage("MENU_MEMORIAL_ASSISTANT"));
locationTextByButton.put(assistantBlankButton,menuContext.getMessage("MENU_MEMORIAL_WASTEBALL"));

medalTextByButton.put(pumpkinSmasherBlankButton,menuContext.getMessage("MENU_MEMORIAL_PUMPKIN_SMASHER"));
locationTextByButton.put(pumpkinSmasherBlankButton,menuContext.getMessage("MENU_MEMORIAL_WASTEBALL"));

medalTextByButton.put(partyPooperBlankButton,menuContext.getMessage("MENU_MEMORIAL_PARTY_POOPER"));
locationTextByButton.put(partyPooperBlankButton,menuContext.getMessage("MENU_MEMORIAL_WASTEBALL"));

medalTextByButton.put(neatFreakBlankButton,menuContext.getMessage("MENU_MEMORIAL_NEAT_FREAK"));
locationTextByButton.put(neatFreakBlankButton,menuContext.getMessage("MENU_MEMORIAL_WASTEBALL"));

// The Sniper button uses the SNEAKY_SNIPER message key, so message keys do not have to match the
// widget names.
medalTextByButton.put(sniperBlankButton,menuContext.getMessage("MENU_MEMORIAL_SNEAKY_SNIPER"));
locationTextByButton.put(sniperBlankButton,menuContext.getMessage("MENU_MEMORIAL_WASTEBALL"));

medalTextByButton.put(lemmingBlankButton,menuContext.getMessage("MENU_MEMORIAL_LEMMING"));
locationTextByButton.put(lemmingBlankButton,menuContext.getMessage("MENU_MEMORIAL_WASTEBALL"));

medalTextByButton.put(bedWetterBlankButton,menuContext.getMessage("MENU_MEMORIAL_BED_WETTER"));
locationTextByButton.put(bedWetterBlankButton,menuContext.getMessage("MENU_MEMORIAL_WASTEBALL"));

medalTextByButton.put(cerebellumBlankButton,menuContext.getMessage("MENU_MEMORIAL_CEREBELLUM"));
// Cerebellum through LimpWrist share the cemetery location key.
locationTextByButton.put(cerebellumBlankButton,menuContext.getMessage("MENU_MEMORIAL_CEMETERY"));

medalTextByButton.put(ectoplasmExpertBlankButton,menuContext.getMessage("MENU_MEMORIAL_ECTOPLASM_EXPERT"));
locationTextByButton.put(ectoplasmExpertBlankButton,menuContext.getMessage("MENU_MEMORIAL_CEMETERY"));

medalTextByButton.put(nogginStufferBlankButton,menuContext.getMessage("MENU_MEMORIAL_NOGGIN_STUFFER"));
locationTextByButton.put(nogginStufferBlankButton,menuContext.getMessage("MENU_MEMORIAL_CEMETERY"));

medalTextByButton.put(howitzerArmBlankButton,menuContext.getMessage("MENU_MEMORIAL_HOWITZER_ARM"));
locationTextByButton.put(howitzerArmBlankButton,menuContext.getMessage("MENU_MEMORIAL_CEMETERY"));

medalTextByButton.put(cryptCowardBlankButton,menuContext.getMessage("MENU_MEMORIAL_CRYPT_COWARD"));
locationTextByButton.put(cryptCowardBlankButton,menuContext.getMessage("MENU_MEMORIAL_CEMETERY"));

medalTextByButton.put(limpWristBlankButton,menuContext.getMessage("MENU_MEMORIAL_LIMP_WRIST"));
locationTextByButton.put(limpWristBlankButton,menuContext.getMessage("MENU_MEMORIAL_CEMETERY"));

medalTextByButton.put(shoppingSpreeBlankButton,menuContext.getMessage("MENU_MEMORIAL_SHOPPING_SPREE"));
// ShoppingSpree through SundayDriver share the supermarket location key.
locationTextByButton.put(shoppingSpreeBlankButton,menuContext.getMessage("MENU_MEMORIAL_SUPERMARKET"));

medalTextByButton.put(expressCheckoutBlankButton,menuContext.getMessage("MENU_MEMORIAL_EXPRESS_CHECKOUT"));
locationTextByButton.put(expressCheckoutBlankButton,menuContext.getMessage("MENU_MEMORIAL_SUPERMARKET"));

medalTextByButton.put(comebackKingBlankButton,menuContext.getMessage("MENU_MEMORIAL_COMEBACK_KING"));
locationTextByButton.put(comebackKingBlankButton,menuContext.getMessage("MENU_MEMORIAL_SUPERMARKET"));

medalTextByButton.put(honestRollerBlankButton,menuContext.getMessage("MENU_MEMORIAL_HONEST_ROLLER"));
locationTextByButton.put(honestRollerBlankButton,menuContext.getMessage("MENU_MEMORIAL_SUPERMARKET"));

medalTextByButton.put(grannyBlankButton,menuContext.getMessage("MENU_MEMORIAL_GRANNY"));
locationTextByButton.put(grannyBlankButton,menuContext.getMessage("MENU_MEMORIAL_SUPERMARKET"));

medalTextByButton.put(couponCutterBlankButton,menuContext.getMessage("MENU_MEMORIAL_COUPON_CUTTER"));
locationTextByButton.put(couponCutterBlankButton,menuContext.getMessage("MENU_MEMORIAL_SUPERMARKET"));

medalTextByButton.put(sundayDriverBlankButton,menuContext.getMessage("MENU_MEMORIAL_SUNDAY_DRIVER"));
locationTextByButton.put(sundayDriverBlankButton,menuContext.getMessage("MENU_MEMORIAL_SUPERMARKET"));

medalTextByButton.put(electricianBlankButton,menuContext.getMessage("MENU_MEMORIAL_ELECTRICIAN"));
// Electrician through Vandal share the residence location key.
locationTextByButton.put(electricianBlankButton,menuContext.getMessage("MENU_MEMORIAL_RESIDENCE"));

medalTextByButton.put(denisMenaceBlankButton,menuContext.getMessage("MENU_MEMORIAL_DENIS_MENACE"));
locationTextByButton.put(denisMenaceBlankButton,menuContext.getMessage("MENU_MEMORIAL_RESIDENCE"));

medalTextByButton.put(slipperyEelBlankButton,menuContext.getMessage("MENU_MEMORIAL_SLIPPERY_EEL"));
locationTextByButton.put(slipperyEelBlankButton,menuContext.getMessage("MENU_MEMORIAL_RESIDENCE"));

medalTextByButton.put(speedyShadowBlankButton,menuContext.getMessage("MENU_MEMORIAL_SPEEDY_SHADOW"));
locationTextByButton.put(speedyShadowBlankButton,menuContext.getMessage("MENU_MEMORIAL_RESIDENCE"));

medalTextByButton.put(hamperHamperedBlankButton,menuContext.getMessage("MENU_MEMORIAL_HAMPER_HAMPERED"));
locationTextByButton.put(hamperHamperedBlankButton,menuContext.getMessage("MENU_MEMORIAL_RESIDENCE"));

medalTextByButton.put(vandalBlankButton,menuContext.getMessage("MENU_MEMORIAL_VANDAL"));
locationTextByButton.put(vandalBlankButton,menuContext.getMessage("MENU_MEMORIAL_RESIDENCE"));

medalTextByButton.put(keyBlankButton,menuContext.getMessage("MENU_MEMORIAL_KEY"));
// The Key and Underpants set buttons get a medal text, but their location lookup uses an empty key
// rather than a place key.
locationTextByButton.put(keyBlankButton,menuContext.getMessage(""));

medalTextByButton.put(underpantsBlankButton,menuContext.getMessage("MENU_MEMORIAL_UNDERPANTS"));
locationTextByButton.put(underpantsBlankButton,menuContext.getMessage(""));


// HashMap allows a null key. These entries let showButtonDescription(null) fetch an empty string
// for both labels, which is how the labels are cleared.
medalTextByButton.put(null,"");
locationTextByButton.put(null,"");


	}

	/**
	 * Visits every blank button in medalTextByButton and lights or dims the matching medal widget
	 * according to hasMedal. For example, "Hitman_BLANK" becomes the widget "mdlHitman" and the
	 * medal "Hitman". HashMap iteration order is unspecified, which does not matter here because
	 * each button is set independently.
	 */
	private void refreshMedalButtons()
	{
		// Update every medal button from the earned medals

		entrySet = medalTextByButton.entrySet();
		String buttonName;

		for (Iterator i = entrySet.iterator(); i.hasNext(); )
	    {
			Map.Entry entry = (Map.Entry) i.next();
			DmglButton button = (DmglButton)entry.getKey();

			// Skips the null key that initialize adds for clearing the labels, since calling
			// getName on it would throw.
			if (button != null)
			{
				buttonName = button.getName();
				// Removing the last six characters strips "_BLANK"; for example,
				// "SundayDriver_BLANK" becomes "SundayDriver" and then "mdlSundayDriver".
				buttonName = "mdl" + buttonName.substring(0,buttonName.length() - 6);

				DmglButton activeButton = (DmglButton)getWidget(buttonName);
				// substring(3) drops the "mdl" prefix again, giving the medal name passed to
				// hasMedal.
				String medalName = buttonName.substring(3, buttonName.length());

				if (gameProperties.hasMedal(medalName))
				{
	                // An earned medal is left unpressed, focused and active; the else branch
	                // leaves it unpressed, unfocused and inactive.
	                activeButton.setPressed(false);
			        activeButton.setFocused(true);
			        activeButton.setActive(true);
				}
				else
				{
		            activeButton.setPressed(false);
		            activeButton.setFocused(false);
	                activeButton.setActive(false);
				}
			}
	    }

		// Show/hide the special switches that represent sets of medals
		refreshSetButtons();

	}

	/**
	 * Must run after the per-medal loop. That loop also reaches Key_BLANK and Underpants_BLANK and
	 * sets mdlKey and mdlUnderpants from hasMedal("Key") and hasMedal("Underpants"); this method
	 * then overwrites both from their sets.
	 */
	private void refreshSetButtons()
	{
		// Each of the two special medal buttons lights up only when every medal of its set is earned
		boolean firstSet = true;
		Iterator i = firstMedalNames.iterator();
		// Stops at the first medal not earned. For example, if only NeatFreak is missing, the flag
		// turns false there and Sniper is never checked. An empty list would leave the flag true
		// and light the button.
		while (i.hasNext() && firstSet == true)
		{
			String medalName = (String)i.next();

			if (!gameProperties.hasMedal(medalName))
			{
				firstSet = false;
			}
		}

    	// Key's lit state follows the whole first set: focused and active only when all 20 medals
    	// are earned.
    	if (firstSet == true)
    	{
    		keyMedalButton.setPressed(false);
    		keyMedalButton.setFocused(true);
    		keyMedalButton.setActive(true);
		}
		else
		{
    		keyMedalButton.setPressed(false);
    		keyMedalButton.setFocused(false);
    		keyMedalButton.setActive(false);
		}

		// Do the same check for the second set
		boolean secondSet = true;
		// The iterator variable is reused for the second list, and the same early stop applies.
		i = secondMedalNames.iterator();
		while (i.hasNext() && secondSet == true)
		{
			String medalName = (String)i.next();

			if (!gameProperties.hasMedal(medalName))
			{
				secondSet = false;
			}
		}

		// Underpants is lit only when all nine medals of the second set are earned.
		if (secondSet == true)
		{
	        underpantsMedalButton.setPressed(false);
	        underpantsMedalButton.setFocused(true);
	        underpantsMedalButton.setActive(true);
		}
		else
		{
    		underpantsMedalButton.setPressed(false);
    		underpantsMedalButton.setFocused(false);
    		underpantsMedalButton.setActive(false);
		}

	}

    /**
     * Refreshes every medal and both set buttons. Passing null then selects the empty-string
     * entries, so both labels start blank.
     */
    public void displayed()
    {
        refreshMedalButtons();

        // Clear the note field
        showButtonDescription(null);
    }

   /**
    * Handle a key event such as "escape".
    */
    public void processKey(int keyID)
    {
		// Only Escape is handled here; every other key is ignored by this panel.
		if (keyID == KeyEvent.VK_ESCAPE)
		{
			doMainMenuAction();
		}
	}
	/**
	 * The base frame handles the action first. Action types 0, 1 and 3 refresh the button and show
	 * a blank button's texts, type 2 refreshes it and clears the labels, and any other type gets
	 * only the base handling.
	 */
	public void processAction(final int type, final Object obj)
	{
		super.processAction(type,obj);

        switch (type)
        {
            case 0:
				handleButtonAction(obj);
                break;
            case 1:
				handleButtonAction(obj);
	           	break;
			case 2:
				handleButtonActionFromNull(obj);
            	break;
			case 3:
				handleButtonAction(obj);
                break;
		}
	}

	/**
	 * A blank button is mapped to its medal widget and its texts are shown; a medal button keeps
	 * its own name. For example, "Vandal_BLANK" shows the Vandal texts and refreshes "mdlVandal".
	 * Only that one widget is refreshed, followed by both set buttons.
	 */
	private void handleButtonAction(Object obj)
	{
		DmglButton button = (DmglButton) obj;
		String buttonName = button.getName();

		// The test is > 0, so the name needs at least one character before "_BLANK" to be treated
		// as a blank button.
		if (buttonName.indexOf("_BLANK") > 0)
		{
			buttonName = "mdl" + buttonName.substring(0,buttonName.length() - 6);
			// The blank button itself is passed because it is the key of both text maps.
			showButtonDescription(obj);
		}
		DmglButton activeButton = (DmglButton)getWidget(buttonName);
		// Correct for mdl names, where the first three characters are the "mdl" prefix.
		String medalName = buttonName.substring(3, buttonName.length());

		// Only widgets whose names contain "mdl" are lit or dimmed; the set buttons are still
		// recomputed below either way.
		if (activeButton.getName().indexOf("mdl") >= 0)
		{
			if (gameProperties.hasMedal(medalName))
			{
                activeButton.setPressed(false);
		        activeButton.setFocused(true);
		        activeButton.setActive(true);
			}
			else
			{
	            activeButton.setPressed(false);
	            activeButton.setFocused(false);
                activeButton.setActive(false);
			}
		}

		// Show/hide the special switches that represent sets of medals
		refreshSetButtons();
	}

	/**
	 * Same as handleButtonAction, except that a blank button clears the labels instead of showing
	 * its texts.
	 */
	private void handleButtonActionFromNull(Object obj)
	{
		DmglButton button = (DmglButton) obj;
		String buttonName = button.getName();

		if (buttonName.indexOf("_BLANK") > 0)
		{
			buttonName = "mdl" + buttonName.substring(0,buttonName.length() - 6);
			// null selects the empty-string entries that initialize stores, which blanks both
			// labels.
			showButtonDescription(null);
		}
		DmglButton activeButton = (DmglButton)getWidget(buttonName);
		String medalName = buttonName.substring(3, buttonName.length());

		if (activeButton.getName().indexOf("mdl") >= 0)
		{
			if (gameProperties.hasMedal(medalName))
			{
                activeButton.setPressed(false);
		        activeButton.setFocused(true);
		        activeButton.setActive(true);
			}
			else
			{
	            activeButton.setPressed(false);
	            activeButton.setFocused(false);
                activeButton.setActive(false);
			}
		}

		// Show/hide the special switches that represent sets of medals
		refreshSetButtons();
	}

	/**
	 * obj is either a blank button or null; null picks the empty entries stored by initialize, and
	 * a blank button picks its medal and location texts.
	 */
	private void showButtonDescription(Object obj)
	{
		noteLabel.setText((String)medalTextByButton.get(obj));
		medalLocaleLabel.setText((String)locationTextByButton.get(obj));
	}

   /**
    * Return to the main menu.
    */
    protected void doBackAction()
    {
        // This panel is closed before the main menu panel is shown.
        PanelManager.getInstance().closePanel(this);
        PanelManager.getInstance().showPanel("main menu");
    }
}
