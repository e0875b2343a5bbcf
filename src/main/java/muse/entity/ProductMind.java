/*
 * Server side of a product. It takes the locale's EcommerceServer in coreInitialize and refreshes
 * skin and coverTexture from the catalog whenever productCode changes. It also answers MESSAGE
 * query events from its body: each query looks up the product by productCode and picks a reply by
 * the event's text. With profiling enabled, found-product queries are logged. For a missing
 * product, a reply is dispatched for every query text, with placeholder strings for the known
 * ones.
 */
package muse.entity;

import muse.entity.event.Event;
import muse.entity.event.MessageEvent;
import muse.server.catalog.EcommerceException;
import muse.server.catalog.EcommerceServer;
import muse.server.catalog.ProductInfo;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * This is the mind part of an object that is used by eCommerce
 * client facilities to recognize and interact with in-world
 * objects.
 * 
 */

public class ProductMind extends EntityMind implements Purchasable {

    /**
     * Stays null when coreInitialize gets a null locale; refreshProductInfo checks for that.
     */
    private EcommerceServer ecommManager;

    public void coreInitialize(Locale locale) {
        super.coreInitialize(locale);
        if (locale != null) {
            ecommManager = locale.getEcommManager();
            // fatal error when trying to add a product if ecommerce is
            // not enabled for the locale
            if (ecommManager == null) {
                // Creating a product in a locale without ecommerce fails here with an exception
                // rather than carrying on with a null manager.
                throw new EcommerceException("The ecommerce option is not enabled.");
            }
        }

        getProperty("productCode").setCallback(this);
    }

    public void initPropertyInfo() {
        super.initPropertyInfo();
        try {
            addPropertyInfo(new PropertyInfo("productCode", 0, Integer.MAX_VALUE, ""), 1, 1, 0);

            addPropertyInfo(new PropertyInfo("purchasable", true), 1, 1, 0);

            // The three properties declared with 16 as the last argument, productSlot, productName
            // and coverTexture, are the same three ProductBody watches with callbacks.
            addPropertyInfo(
                new PropertyInfo("productSlot", 0, Integer.MAX_VALUE, 0),
                1,
                1,
                16);

            addPropertyInfo(new PropertyInfo("productName", ""), 1, 1, 16);

            addPropertyInfo(
                new PropertyInfo("coverTexture", "commerce/cover.jpg"),
                1,
                1,
                16);

            // default values
            getPropertyInfo("skin").setDefault("cd-pak");
            getPropertyInfo("immobile").setDefault(new Boolean(true));
            getPropertyInfo("collisionType").setDefault(new Integer(3));

            // disable
            getPropertyInfo("volume").setNotUsed();
            // Together with volume above, the sound settings are marked not used for products.
            getPropertyInfo("range").setNotUsed();
            getPropertyInfo("soundtype").setNotUsed();

        } catch (InvalidPropertyValueException e) {
            DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
        }
    }

    public void initialize() {
        // make sure we force the productCode callback
        super.initialize();
        // Forcing the callback after super.initialize runs refreshProductInfo once for the stored
        // productCode, so skin and coverTexture come from the catalog without waiting for a
        // change.
        getProperty("productCode").forceCallback();
    }

    public boolean isVisible() {
        return true;
    }

    protected void processPropertyChange(Property property, String oldPropertyValue) {
        String propName = property.getName();

        // check if the productCode changed, then refresh
        // the rest of the properties
        if (propName.equals("productCode")) {
            refreshProductInfo();
        }
        super.processPropertyChange(property, oldPropertyValue);
    }

    public void processEntityEvent(Event evt) {
        switch (evt.type) {
            // query request
            case Event.MESSAGE :
                // Query product information from the ecomm server.
                ProductInfo info = ecommManager.findProduct(getPropertyString("productCode"));
                MessageEvent qevt = (MessageEvent) evt;

                // The product was found?
                if (info != null) {
                    String queryData = null;

                    // For a found product, only the "all" branch dispatches a reply. The other
                    // branches set queryData, which only the profiling log below uses.
                    if (qevt.text.equals("name")) {
                        queryData = info.getName();
                    } else if (qevt.text.equals("shortDesc")) {
                        info.toShortString(qevt.name);
                        queryData = "Short Description";
                    } else if (qevt.text.equals("details")) {
                        info.toLongString(qevt.name);
                        queryData = "Details";
                    } else if (qevt.text.equals("all")) {
                        String fullData = info.toFullString(qevt.name);
                        queryData = "Product profile";
                        // A null full string becomes empty text. setTextPair pairs it with the
                        // original query text, and the same event object is sent on to this
                        // entity's body.
                        if (fullData == null) {
                            fullData = "";
                        }
                        // Send back the data.
                        qevt.setTextPair(qevt.text, fullData);
                        dispatchEventToOneBody(qevt);
                    } else if (qevt.text.equals("summary")) {
                        info.toShortString(qevt.name);
                        queryData = "Added to basket";
                    } else if (qevt.text.equals("url")) {
                        queryData = info.getDescription();
                    } else if (qevt.text.equals("video")) {
                        queryData = info.getSku();
                    } else if (qevt.text.equals("audio")) {
                        queryData = info.getBrand();
                    } else {
                        // Any other query text for a found product is reported through
                        // DebugLog.fatal.
                        DebugLog.fatal("Entity " + getEntityName() + " received an invalid or unsupported QueryEvent: " + qevt.text);
                    }

                    if (ecommManager.isProfilingEnabled()) {
                        // Profiling logs the event label, query text, product code and queryData,
                        // with a null queryData turned into an empty string first.
                        if (queryData == null) {
                            queryData = "";
                        }
                        ecommManager.profileLogger.logQuery(qevt.label, qevt.text, getPropertyString("productCode"), queryData);
                    }
                }
                // The product was not found in the database.
                else {
                    // Log a warning & prepare the query value.
                    Log.logWarning(
                        "Entity "
                            + getEntityName()
                            + " received a query request for an invalid or non-existing product code, "
                            + getPropertyString("productCode"));
                    // Every missing-product query is answered. name through summary get fixed
                    // placeholder text, and url, video and audio get empty strings. Any other text
                    // sends null as the second half of the pair.
                    String queryData = null;

                    if (qevt.text.equals("name")) {
                        queryData = "Product Not Found in Database";
                    } else if (qevt.text.equals("shortDesc")) {
                        queryData = "Product Not Found in Database";
                    } else if (qevt.text.equals("details")) {
                        queryData = "Product Not Found in Database|||0|0";
                    } else if (qevt.text.equals("all")) {
                        queryData = "Product Not Found in Database|||0|0|||";
                    } else if (qevt.text.equals("summary")) {
                        queryData = "Product Not Found in Database||0|0";
                    } else if (qevt.text.equals("url")) {
                        queryData = "";
                    } else if (qevt.text.equals("video")) {
                        queryData = "";
                    } else if (qevt.text.equals("audio")) {
                        queryData = "";
                    }

                    // Send back the data.
                    qevt.setTextPair(qevt.text, queryData);
                    dispatchEventToOneBody(qevt);
                }
                break;
        }
        super.processEntityEvent(evt);
    }

    // ============ UTILITIES METHODS ==============    

    public String getProductCode() {
        return getPropertyString("productCode");
    }

    public String getProductName() {
        return getPropertyString("productName");
    }

    public final int getProductSlot() {
        return getPropertyInt("productSlot");
    }

    public final boolean isPurchasable() {
        return getPropertyBool("purchasable");
    }

    /**
     * Uses the catalog's color as the skin and its size as the cover texture. Nothing changes when
     * there is no manager or no product for the code.
     */
    private void refreshProductInfo() {
        if (ecommManager != null) {
            ProductInfo info = ecommManager.findProduct(getPropertyString("productCode"));
            if (info != null) {
                // replace the object's property with the new info
                setProperty("skin", info.getColor());
                setProperty("coverTexture", info.getSize());
            }
        }
    }

    /**
     * queryProduct does nothing here and getProductData returns null; product data reaches the
     * body only through MESSAGE replies.
     */
    public void queryProduct(String text) {
    }

    public String getProductData() {
        return null;
    }

}
