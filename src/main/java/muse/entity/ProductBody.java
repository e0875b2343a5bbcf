/*
 * Client side of a product. It mirrors productSlot and productName into fields, marks the cover
 * dirty when coverTexture is set or a skin is bound, and applies the texture swap in update. A
 * trigger clears productData and sends an "all" query to the mind. The MESSAGE reply's secondText
 * becomes productData and, if it is not empty, PanelManager shows the product info.
 */
package muse.entity;

import muse.client.panel.PanelManager;
import muse.entity.event.Event;
import muse.entity.event.MessageEvent;
import muse.util.character.Skin;

/**
 * The visible part of a product.
 * 
 */
public class ProductBody extends EntityBody implements Purchasable {

    private boolean coverDirty = false;
    private String productData = new String();
    private int productSlotValue = -1;
    private String productNameValue;
    /**
     * Path of the texture currently on the skin's cover material; it is what swapMaterialTexture
     * replaces, so it must follow each successful swap.
     */
    private String coverTexturePath = "commerce\\cover.jpg";

    public ProductBody() {
        super();
    }

    public void initialize() {
        super.initialize();

        getProperty("coverTexture").setCallback(this);
        getProperty("coverTexture").forceCallback();

        getProperty("productSlot").setCallback(this);
        getProperty("productSlot").forceCallback();

        getProperty("productName").setCallback(this);
        getProperty("productName").forceCallback();
    }

    public boolean isVisible() {
        return true;
    }

    public void requestTrigger(int focusFlags, int eid_src) {
        productData = "";
        queryMind("all");
    }

    protected void processPropertyChange(Property property, String oldPropertyValue) {
        String propName = property.getName();

        if (propName.equals("coverTexture")) {
            String text = getPropertyString(propName);
            if (text.length() > 0) {
                // An empty coverTexture leaves the flag alone, so the current cover stays.
                coverDirty = true;
            }
        } else if (propName.equals("productSlot")) {
            productSlotValue = getPropertyInt("productSlot");
        } else if (propName.equals("productName")) {
            productNameValue = getPropertyString("productName");
        }
        super.processPropertyChange(property, oldPropertyValue);
    }

    public void skinBound(Skin skin) {
        super.skinBound(skin);
        // reset the cover texture path for the new skin
        coverTexturePath = "commerce\\cover.jpg";
        // The path returns to the default for the new skin, and the flag makes the next update
        // apply coverTexture to it.
        coverDirty = true;
    }

    public final void processEntityEvent(Event evt) {
        switch (evt.type) {
            // query reply
            case Event.MESSAGE :
                // store the returned queried text in the data property
                productData = ((MessageEvent) evt).secondText;
                // show the product info if we have something to show
                if (productData != null && !productData.equals("")) {
                    // Runs only when the reply's second text is non-null and non-empty; otherwise
                    // productData is still stored but no panel opens.
                    PanelManager.getInstance().showProductInfo(this);
                }
                break;
        }
        super.processEntityEvent(evt);
    }

    public final void update(long tick) {
        super.update(tick);

        if (coverDirty) {
            String coverTextureStr = getPropertyString("coverTexture");

            Skin skin = getSkin();
            if (skin != null) {
                // On success the path moves to the new texture, so a later swap replaces that one.
                // On failure the path stays, and the flag is still cleared below, so nothing
                // retries until coverDirty is set again.
                if (skin.swapMaterialTexture(coverTexturePath, coverTextureStr)) {
                    coverTexturePath = coverTextureStr;
                }
            }
            coverDirty = false;
        }
    }

    // ============ UTILITIES METHODS ==============    

    public final String getProductCode() {
        return getPropertyString("productCode");
    }

    public final int getProductSlot() {
        return productSlotValue;
    }

    public final boolean isPurchasable() {
        return getPropertyBool("purchasable");
    }

    public final String getProductName() {
        return productNameValue;
    }

    public String getProductData() {
        return productData;
    }

    public String getFocusInfo() {
        return getProductName();
    }

    /**
     * Sends any query text to the mind; the reply arrives as a MESSAGE event in
     * processEntityEvent.
     */
    public void queryProduct(String text) {
        // Query the mind
        queryMind(text);
    }

}
