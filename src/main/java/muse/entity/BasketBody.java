package muse.entity;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import muse.client.panel.PanelManager;
import muse.client.shop.Product;
import muse.entity.event.Event;
import muse.entity.event.MessageEvent;
import muse.util.CharDelimitedTokens;

/**
 * Client-side view of a shopping basket. The content is held
 * locally as {@link Product} objects keyed by product code and is
 * kept in sync with the server-side {@link BasketMind} through
 * text queries.
 * 
 * @see BasketMind
 */
public final class BasketBody extends EntityBody 
{
  private Hashtable items = new Hashtable();
  private boolean refreshPending = false;

  
  public final void initialize() {
    super.initialize();
    refreshPending = false;
    queryMind("GETCONTENT");
  }
  
  
  /**
   * Handles the basket content sent back by the mind and
   * shows the basket panel if a refresh was requested.
   *
   * @param event the event received by the Entity
  */
  public final void processEntityEvent(Event event) {
    switch (event.type) {
      case Event.MESSAGE:
        MessageEvent qry = (MessageEvent)event;
        String ret = qry.secondText;
        if (ret != null) {
          if (qry.text.equals("GETCONTENT")) {
            loadContent(ret);
            if (refreshPending) {
              PanelManager.getInstance().showPurchaseBasket();
              refreshPending = false;
            }
          }
        }
      break;  
    }
    super.processEntityEvent(event);
  }
  
  
  public final void queryBasket() {
    refreshPending = true;
    queryMind("GETCONTENT");
  }
  
  
  public final void addToBasket(Entity purchase) {
    // client has asserted that the object can be cast
    String pcode = ((Purchasable)purchase).getProductCode();
    queryMind("CHANGEQTY|" +pcode +"|" +"1" +"|" +0);
    queryMind("GETCONTENT");
  }
  
  
  public void removeFromBasket(String productCode) 
  {
    if (items.containsKey(productCode)) {
      items.remove(productCode);
      queryMind("REMOVE|" +productCode);
    }
  }
  
  
  public void clearBasket() 
  {
    items.clear();
    queryMind("CLEAR");
  }
  
  
  public void emptyLocalBasket() {
    items.clear();
  }
  
  
  public boolean isBasketEmpty() {
    return (items.isEmpty());
  }
  
  
  /**
   * Sends a quantity change for an item in the basket.
   */
  public void changeQuantity(String productCode, int value) 
  {
    Product p = (Product)items.get(productCode);
    queryMind("CHANGEQTY|" +productCode +"|" +Integer.toString(value) +"|" +Byte.toString(p.getType()));
  }
  
  
  public short getQuantity(String productCode) {
    if (items.containsKey(productCode)) {
      Product p = (Product)items.get(productCode);
      return p.getQuantity();
    }
    else {
      return 0;
    }
  }
  
  
  public final Product[] getUserBasket() {
    Product[] b = new Product[items.size()];
    int i = 0;
    Enumeration enumeration = items.elements();
    while (enumeration.hasMoreElements()) {
      b[i] = (Product)enumeration.nextElement();
      i++;
    }
    return(b);
  }
  
  
  public final void buyBasket() {
    queryMind("BUY");
  }
    
  
  /**
   * Parses the content returned from the query.
   */  
  private final void loadContent(String content) 
  {
    items.clear();
    StringTokenizer st = new StringTokenizer(content, ";");
    while (st.hasMoreTokens()) {
      String curLine = st.nextToken();
      CharDelimitedTokens frags = new CharDelimitedTokens(curLine, '|');
      Product p = new Product();
      p.setName(frags.nextToken());
      p.setShortDescription(frags.nextToken());
      p.setRetailPrice(Float.parseFloat(frags.nextToken()));
      p.setCurrentPrice(Float.parseFloat(frags.nextToken()));
      p.setProductCode(frags.nextToken());
      p.setQuantity(Short.parseShort(frags.nextToken()));
      p.setType(Byte.parseByte(frags.nextToken()));
      items.put(p.getProductCode(),p);
    }
  }
  
    
  /**
   * The state of the live help indicator.
   */  
  public final boolean getLiveHelpStatus() {	
		return getPropertyBool("liveHelpStatus");
  }
  
  
  public final String toString() 
  {
    StringBuffer sb = new StringBuffer("BASKET CONTENT ON CLIENT:\n");
    if (items.size() > 0) {
      Enumeration e = items.elements();
      while (e.hasMoreElements()) {
        Product bo = (Product)e.nextElement();
        sb.append(bo.toString());
        if (e.hasMoreElements()) {
          sb.append("\n");	
        }
      }
      return(sb.toString());
    }
    return("\nBASKET HAS NO ENTRIES");
  }  
  
}
