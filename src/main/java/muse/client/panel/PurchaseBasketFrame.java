/*
 * Shows the shopping basket as a panel of up to twelve item buttons, with controls to change
 * quantities, clear, buy, leave or ask for live help. initializeFrame must run first: it loads
 * every widget through the WidgetLoader and positions the item buttons. refreshBasket then copies
 * the basket's products into basketItems and binds slot i to basketItems[i] through the
 * BasketItemData attached to each button. processAction and processKey work on that cached array
 * and on the selected slot, and each quantity change goes both to the local Product and to the
 * BasketAccess. Closing drops zero-quantity products from the basket and returns to the 3D world.
 */
package muse.client.panel;

import java.text.NumberFormat;

import muse.client.ClientUiController;
import muse.client.MuseClientServer;
import muse.client.shop.Product;
import muse.entity.UIListener;
import muse.jni.dmgl.DmglKeys;
import muse.renderer.Renderer3;
import muse.util.Log;
import muse.util.DebugLog;
import muse.util.TimeKeeper;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglText;
import muse.util.dmgl.DmglWidget;

/**
 * Panel for displaying and submitting the contents of the Purchase Basket.
 */
class PurchaseBasketFrame extends DmglFrame implements 
DmglKeys, UIListener {
	private Renderer3 renderer;

	private PanelManager screenManager;

	private BasketAccess basket;
	
	private MuseClientServer server;
	
	private ClientUiController textResources;

	protected boolean dirty = false;

	private boolean busy = false;

	/**
	 * Products last read by refreshBasket, where index i matches itemButtons[i]. processAction,
	 * closeBasket and updateTotal read it without a null check, so refreshBasket must run before
	 * them.
	 */
	private Product[] basketItems;

	private String helpTitle;
	private String helpQuestion;

	private DmglImage topLeftImage;
	
	private DmglImage topRightImage;
	
	private DmglImage bottomLeftImage;
	
	private DmglImage bottomRightImage;
	
	private DmglButton increaseButton;

	private DmglButton decreaseButton;

	private DmglButton clearButton;

	private DmglButton buyButton;

	private DmglButton returnButton;

	private DmglButton liveHelpButton;

	/**
	 * Fixed pool of twelve item slots. Products beyond the twelfth get no button but still count
	 * in the total.
	 */
	private DmglButton[] itemButtons = new DmglButton[12];

	private DmglText subtotalText;
	
	private DmglText amountText;
	
	private DmglText titleText;

	/**
	 * Slot that receives increase and decrease presses. Those handlers check this field, not
	 * selectedItem, which can keep an old value after an empty refresh.
	 */
	private DmglButton selectedButton;

	private BasketItemData selectedItem;
	
	protected PurchaseBasketFrame(Renderer3 renderer, ClientUiController textResources, MuseClientServer server, BasketAccess basket, PanelManager screenManager) {
		super(renderer, renderer.getFontRenderer(), renderer.mediaManager);
		this.server = server;
		this.renderer = renderer;
		this.basket = basket;
		this.textResources = textResources;
		this.screenManager = PanelManager.getInstance();
	}
	
	public final void initializeFrame(WidgetLoader loader) {
		helpTitle = textResources.formatName("LIVE_HELP_TITLE");
		helpQuestion = textResources.formatName("LIVE_HELP_QUESTION");

		super.initialize();
		createComponents(loader);
		
		// The order matters here: createComponents builds the item buttons that resized then
		// positions.
		resized();
	}
	
	/**
	 * Rereads the basket and rebinds every slot. Slots below basketItems.length get the product's
	 * code and label and become visible, and the rest are hidden with a null code so clicks on
	 * them are ignored. For example, with three products, slots 0 to 2 show and slots 3 to 11 are
	 * hidden, and slot 0 becomes selected.
	 */
	protected final void refreshBasket() {
		basketItems = basket.getUserBasket();
		// Buy follows isBasketEmpty here, while the quantity handlers later enable it only when
		// some quantity is nonzero.
		if (basket.isBasketEmpty()) {
			buyButton.setActive(false);
		}
		else {
			buyButton.setActive(true);
		}
		if (selectedButton != null) {
			selectedButton.showBorder(false);
			selectedButton = null;
		}
		for (int i = 0; i < itemButtons.length; i++) {
			BasketItemData itemData = (BasketItemData)itemButtons[i].getActionData();
			if (i < basketItems.length) {
				itemData.productCode = basketItems[i].getProductCode();
				updateItemLabel(i);
				itemButtons[i].setVisible(true);
				if (i == 0 && selectedButton == null) {
					// We'll select the first one.
					selectedButton = itemButtons[0];
					selectedButton.showBorder(true);
					selectedItem = (BasketItemData)selectedButton.getActionData();
				}
			}
			else {
				itemData.productCode = null;
				itemButtons[i].setVisible(false);
			}
		}
		updateTotal();
		dirty = false;
		subtotalText.setVisible(true);
		increaseButton.setVisible(true);
		decreaseButton.setVisible(true);
		clearButton.setVisible(true);
		// Live help is offered only while the basket reports it as available.
		if (basket.getLiveHelpStatus()) {
			liveHelpButton.setActive(true);
			liveHelpButton.setVisible(true);
		}
		else {
			liveHelpButton.setActive(false);
			liveHelpButton.setVisible(false);
		}
	}

	/**
	 * Builds a 40-character label: quantity and name, padded with 44 spaces, are cut to leave room
	 * for the line cost in the default locale's currency format. For 2 of "Hat" at 1.50 in a US
	 * locale the cost is "$3.00" (5 characters), so the first 35 characters of "2 Hat" plus spaces
	 * come before it. Long names are truncated, and the total is refreshed as well.
	 */
	private final void updateItemLabel(int i) {
		BasketItemData itemData = (BasketItemData)itemButtons[i].getActionData();
		Product item = basketItems[i];

		String name = item.getQuantity() + " " + item.getName() +
			"                                            ";
		String cost = NumberFormat.getCurrencyInstance().format(item.getCurrentPrice() * item.getQuantity());
		String itemLabel = name.substring(0, 40 - cost.length()) + cost;
		itemButtons[i].setLabel(itemLabel);

		updateTotal();
	}

	/**
	 * Support function to create the panel's components.
	 */
	private final void createComponents(WidgetLoader loader) {
		// First we create the objects...
		topLeftImage = new DmglImage("Purchase Basket Panel Top Left Image", this);
		topRightImage = new DmglImage("Purchase Basket Panel Top Right Image", this);
		bottomLeftImage = new DmglImage("Purchase Basket Panel Bottom Left Image", this);
		bottomRightImage = new DmglImage("Purchase Basket Panel Bottom Right Image", this);
		increaseButton = new DmglButton(this, "Purchase Basket Panel Increase Button");
		decreaseButton = new DmglButton(this, "Purchase Basket Panel Decrease Button");
		clearButton = new DmglButton(this, "Purchase Basket Panel Clear Button");
		buyButton = new DmglButton(this, "Purchase Basket Panel Buy Button");
		returnButton = new DmglButton(this, "Purchase Basket Panel Return Button");
		liveHelpButton = new DmglButton(this, "Purchase Basket Panel Live Help Button");
		subtotalText = new DmglText(this, "Purchase Basket Panel Subtotal Text");
		amountText = new DmglText(this, "Purchase Basket Panel Amount Text");
		titleText = new DmglText(this, "Purchase Basket Panel Title");

		// And then they get loaded.
		try {
			// Any load failure goes to logFatalAndExit instead of being returned to the caller.
			loader.loadImage(topLeftImage);
			loader.loadImage(topRightImage);
			loader.loadImage(bottomLeftImage);
			loader.loadImage(bottomRightImage);
			loader.loadButton(increaseButton);
			loader.loadButton(decreaseButton);
			loader.loadButton(clearButton);
			loader.loadButton(buyButton);
			loader.loadButton(returnButton);
			loader.loadButton(liveHelpButton);
			loader.loadText(subtotalText);
			loader.loadText(amountText);
			loader.loadText(titleText);
		}
		catch (Exception ex) {
			Log.logFatalAndExit("XML error:" + ex);
		}

		increaseButton.setActionHandler(this);
		decreaseButton.setActionHandler(this);
		clearButton.setActionHandler(this);
		buyButton.setActionHandler(this);
		returnButton.setActionHandler(this);
		liveHelpButton.setActionHandler(this);

		/// Now the dynamically constructed item buttons are created.
		for (int i = 0; i < itemButtons.length; i++) {
			// All twelve slots load the same widget definition. Each slot carries a BasketItemData
			// with its slot index, and that action data is what lets processAction tell slots
			// apart from the control buttons, which have none.
			itemButtons[i] = new DmglButton(this, "Purchase Basket Panel Item");
			try {
				loader.loadButton(itemButtons[i]);
			}
			catch (Exception ex) {
				Log.logFatalAndExit("XML error:" + ex);
			}
			itemButtons[i].setActionHandler(this);
			itemButtons[i].setActionData(new BasketItemData(i));
		}

		// And so are the text labels that need to be changed.
		subtotalText.setWindowSize(subtotalText.getViewWidth(), subtotalText.getViewHeight());
		subtotalText.setText(textResources.formatName("BASKET_SUB_TOTAL"));
		amountText.setWindowSize(subtotalText.getViewWidth(), amountText.getViewHeight());
		titleText.setWindowSize(titleText.getViewWidth(), 1);
		titleText.setText(textResources.formatName("PURCHASE_BASKET_TITLE"));
	}

	@Override
	public final void resized() {
		// Item buttons are stacked downwards from (0.325, 0.693).
		for (int i = 0; i < itemButtons.length; i++) {
			// Each slot sits 0.033 below the one before it, so slot 0 is at 0.693 and slot 11 at
			// 0.693 - 11 × 0.033 = 0.330.
			itemButtons[i].setLocation(0.3250f, (0.6930f  - (i * 0.0330f)), (byte)1);
		}
	}

	@Override
	public final void processKey(int keyCode) {
		switch (keyCode) {
			// Key code 27 closes the panel the same way the return button does, and every other
			// key goes to dispatchKeyboard.
			case 27:
				closeBasket();
				break;
	
			default:
				dispatchKeyboard(keyCode);
				break;
		}
	}

	/**
	 * Support function to close the panel. It removes any items with a zero
	 * quantity from the basket.
	 */
	private void closeBasket() {
		// Get rid of any items with a quantity of zero.
		for (int i = 0; i < basketItems.length; i++) {
			// Only products from the last refresh are checked. Products lowered to zero are
			// removed from the basket here, not when the decrease happens.
			Product item = basketItems[i];
			if (item.getQuantity() == 0) {
				basket.removeFromBasket(item.getProductCode());
			}
		}
		screenManager.closePanel(this);
		screenManager.returnTo3DWorld();
	}

	/**
	 * Called from the base class to have the widgets painted.
	 */
	@Override
	public final void repaint() {
		draw(TimeKeeper.getRawTime());
	}
	
	/**
	 * Called by widgets to report an event.
	 */
	public final void processAction(int eventId, Object source) {
		if (source instanceof DmglButton) {
			DmglButton button = (DmglButton)source;
			// Only item buttons carry action data, so this branch handles slot clicks. A hidden
			// slot has a null product code and leaves the selection unchanged. Control buttons
			// below act only on event id 0.
			if (((DmglWidget)source).getActionData() != null) {
				DmglButton clickedButton = (DmglButton)source;
				BasketItemData clickedItem = (BasketItemData)clickedButton.getActionData();
				if ((clickedItem != null) & (clickedItem.productCode != null)) {
					// We make this button the goal of further button presses.
					if (selectedButton != null) {
						selectedButton.showBorder(false);
					}
					selectedButton = clickedButton;
					selectedItem = clickedItem;
					selectedButton.showBorder(true);
				}
			}
			else if (button == increaseButton && eventId == 0) {
				if (selectedButton != null) {
					// selectedItem.index maps straight to basketItems because refreshBasket bound
					// slot i to basketItems[i]. The local Product and the basket both change by
					// one, and updateItemLabel also refreshes the total.
					Product item = basketItems[selectedItem.index];
					item.setQuantity((short)(item.getQuantity() + 1));
					basket.changeQuantity(selectedItem.productCode, 1);
					updateItemLabel(selectedItem.index);
					// Buy stays active only while some product has a nonzero quantity.
					// Zero-quantity lines stay listed until the panel closes.
					boolean empty = true;
					for (int i = 0; i < basketItems.length; i++) {
						if (basketItems[i].getQuantity() != 0) {
							empty = false;
							break;
						}
					}
					buyButton.setActive(!empty);
				}
			}
			else if (button == decreaseButton && eventId == 0) {
				if (selectedButton != null) {
					Product item = basketItems[selectedItem.index];
					short quantity = (short)(item.getQuantity() - 1);
					// Quantity stops at zero. At 0 the decrement gives -1, so neither the Product
					// nor the basket changes, but the Buy state is still recomputed.
					if (quantity >= 0) {
						item.setQuantity(quantity);
						basket.changeQuantity(selectedItem.productCode, -1);
						updateItemLabel(selectedItem.index);
					}
					boolean empty = true;
					for (int i = 0; i < basketItems.length; i++) {
						if (basketItems[i].getQuantity() != 0) {
							empty = false;
							break;
						}
					}
					buyButton.setActive(!empty);
				}
			}
			else if (button == clearButton && eventId == 0) {
				// The basket is cleared and then reread, so the slots show whatever it holds
				// afterwards.
				basket.clearBasket();
				refreshBasket();
			}
			else if (button == returnButton && eventId == 0) {
				closeBasket();
			}
			else if (button == buyButton && eventId == 0) {
				// The local basket is emptied and the panel is rebuilt from it before buyBasket is
				// called.
				basket.emptyLocalBasket();
				refreshBasket();
				basket.buyBasket();
			}
			else if (button == liveHelpButton && eventId == 0) {
				// Dialog id 0 comes back through replyYesNo with the same id.
				textResources.getPlayerPanel().showOptionDialog(this, 0, helpTitle, helpQuestion);
			}
		}
	}

	/**
	 * Support function to regenerate the order's totals in the interface.
	 */
	private final void updateTotal() {
		// Sums price times quantity over every cached product, including any beyond the twelve
		// slots, using float arithmetic. For 2 at 1.50 plus 1 at 4.00 the amount shows 7.00 in the
		// locale's currency form.
		float total = 0;
		for (int i = 0; i < basketItems.length; i++) {
			total += basketItems[i].getCurrentPrice() * basketItems[i].getQuantity();
		}
		amountText.setText(NumberFormat.getCurrencyInstance().format(total));
	}

	public void replyOk(int eventId) {
    }

	public void replyString(int eventId, boolean permission, String outputString) {
    }

	public void replyYesNo(int eventId, boolean permission) {
		// Only the live help dialog (id 0) is handled, and both answers are only logged.
		if (eventId == 0) {
			if (permission) {
				// Customer wants live help!
				DebugLog.debugPrint("User confirmed he wants Live Help");
			}
			else {
				DebugLog.debugPrint("User cancelled Live Help");
			}
		}
	}

	/**
	 * Used to mark a basket button with an index and the corresponding product
	 * code so that it is possible to do quantities, removals and queries on
	 * the item that the button refers to.
	 */
	class BasketItemData {
		/**
		 * index is fixed at creation and equals the slot number. productCode is rewritten on each
		 * refresh and is null for an empty slot.
		 */
		int index;
		String productCode;

		BasketItemData(int index) {
			this.index = index;
		}
	}
}
