/*
 * Wraps a BasketBody so panel code can add, remove, requantify, list, clear and buy basket items
 * through one object, and forwards every basket operation unchanged to the stored body. The body
 * arrives through setBasket. Except for isBasketEmpty, each forwarding method dereferences it
 * directly, so setBasket must have stored a non-null body before those methods are called. A
 * separate enabled flag is only stored and returned here.
 */
package muse.client.panel;

import muse.client.shop.Product;
import muse.entity.BasketBody;
import muse.entity.Entity;
import muse.util.DebugLog;

/**
*  Access to the player's purchase basket.
*/
public class BasketAccess {


    private Entity player;
    private BasketBody basket;
    private boolean enabled;

    
    // Constructor is empty, since routines use a passed in basket
    protected BasketAccess() {
    }
    
    
    /**************************************************************************
    *
    *
    *	Get / Set
    */
    
    
    public final void setBasket(BasketBody basket) {
        // A null argument logs the warning and keeps whatever basket was stored before, so a later
        // null cannot replace an earlier valid one.
        if (basket != null) {
            this.basket = basket;
        } else {
            DebugLog.warn("Error - The purchase basket for your player could not be found.\nYou will need to create a new player and change your user account to successfully connect to the world.");
        }
        
    }
    
    
    protected final BasketBody getBasket() {
        return basket;
    }
    
    
    
    /**************************************************************************
    *
    *
    *	Basket contents
    */
    
    
    protected final void addToBasket(Entity item) {
        basket.addToBasket(item);
    }
    
    
    protected final void removeFromBasket(String name) {
        basket.removeFromBasket(name);
    }
    
    
    protected final void clearBasket() {
        basket.clearBasket();
    }
    
    
    protected final void emptyLocalBasket() {
        basket.emptyLocalBasket();
    }
    
    
    protected final boolean isBasketEmpty() {
        boolean state;
        // This is the only accessor that tolerates a missing basket: with none stored it reports
        // empty, so it can be called before setBasket has succeeded.
        if (basket != null) {
            state = basket.isBasketEmpty();
        } else {
            state = true;
        }
        return state;
    }
    

    protected final void changeQuantity(String name, int quantity) {
        basket.changeQuantity(name, quantity);
    }
    
    
    protected final short getQuantity(String name) {
        return basket.getQuantity(name);
    }


    protected final Product[] getUserBasket() {
        return basket.getUserBasket();
    }
    
    
    /**************************************************************************
    *
    *
    *	Buy Actions
    */
    
    
    protected final void buyBasket() {
        basket.buyBasket();
    }
    
    
    protected final boolean getLiveHelpStatus() {
        return basket.getLiveHelpStatus();
    }
    
    
    /**************************************************************************
    *
    *
    *	Status Access
    */
    
    
    public void setEnabled(boolean enabled) {
        // No basket method in this class consults this flag; callers read it back through
        // isEnabled.
        this.enabled = enabled;
    }
    
    
    public boolean isEnabled() {
        return enabled;
    }
} // end BasketAccess
