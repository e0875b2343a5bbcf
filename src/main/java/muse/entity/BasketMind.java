package muse.entity;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import muse.entity.event.Event;
import muse.entity.event.MessageEvent;
import muse.server.catalog.BasketOperation;
import muse.server.catalog.EcommerceServer;
import muse.server.catalog.ProductInfo;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Server-side, authoritative shopping basket of a user.
 * 
 * <p>Commands arrive as the text of a MessageEvent, with the
 * fields separated by '|'. The supported commands are:
 * 
 * <br>CLEAR
 * <br>CHANGEQTY|productCode|quantity|type
 * <br>REMOVE|productCode
 * <br>GETQTY
 * <br>GETCONTENT
 * <br>BUY
 * @see BasketBody
 */
public final class BasketMind extends EntityMind 
{
  private static final short UNSET_SHORT = -1;
  private static final byte UNSET_BYTE = -1;
  private final static short UNIT_SHORT = 1; 
  private EcommerceServer ecommManager;
  private String userName;
  private Hashtable basketContents;
    
  
  public final void coreInitialize(Locale l) {
    super.coreInitialize(l);
    addEntityType(8192);
  }
  
  
  public final void initialize() 
  {
    setInitialized(true);
    basketContents = ecommManager.loadTable(userName);
    setProperty("liveHelpStatus", ecommManager.isLiveHelpEnabled());
  }
  
  
  public void initPropertyInfo() 
  {
    super.initPropertyInfo();
    PropertyInfo pi = null;
    try {
      addPropertyInfo(new PropertyInfo("liveHelpStatus", false), 1, 1, 16);
    }
    catch (InvalidPropertyValueException ipve) {
      DebugLog.warnWithException("Invalid property information specified for entity " +getEntityName(), ipve);	
    }
  }
  
  
  /**
   * Populates the manager reference with
   * the specified <code>EcommerceServer</code> value.
   */
  public final void setEcommManager(EcommerceServer emanager) {
    if (this.ecommManager == null) {
      this.ecommManager = emanager;
    }  
  }
  
  
  public final void setUserPass(String userName, String pw) {
    if (this.userName == null) {
      this.userName = userName;
    }
  }
  
  
  /**
   * Parses the command in the text of a MessageEvent and
   * performs the matching basket operation.
   *
   * @param event the event received by the Entity
  */
  public final void processEntityEvent(Event event) {
    switch (event.type) {
      case Event.MESSAGE:
        String ret = "ERROR";
        MessageEvent msg = (MessageEvent)event;
        StringTokenizer tokenizer = new StringTokenizer(msg.text, "|");
        String firstStr = tokenizer.nextToken();
        if (firstStr.equals("CLEAR")) {
          clearContents();
        }
        else if (firstStr.equals("CHANGEQTY")) {
          addItem(tokenizer);
        }
        else if (firstStr.equals("REMOVE")) {
          removeItem(tokenizer);
        }
        else if (firstStr.equals("GETQTY")) {
          msg.setTextPair(msg.text, countEntries());
          dispatchEventToOneBody(msg);
        }
        else if (firstStr.equals("GETCONTENT")) {
          String content = serializeContents();
          msg.setTextPair(msg.text, content);
          dispatchEventToOneBody(msg);
        }
        else if (firstStr.equals("BUY")) {
          purchaseBasket();
        }
        else {
          DebugLog.warn("Entity " +getEntityName() +" received an invalid or unsupported QueryEvent: " +firstStr);
          ret = "INVALID QUERY COMMAND: " +msg.text;
        }
      break;
    }
    super.processEntityEvent(event);
  }
  
  
  private final String clearContents() 
  {
    basketContents.clear();
    ecommManager.deleteRecord(userName);
    // profile path
    if (ecommManager != null && ecommManager.isProfilingEnabled()) {
      ecommManager.profileLogger.logBasketOperation(userName, "CLEARED BASKET", "", UNSET_SHORT, UNSET_BYTE);				
    }
    return("OK");
  }
  
  
  /**
   * Adds a product to the basket or changes the quantity of a
   * product already in it, and records the change.
   * One of the following strings is returned:
   * <ul>
   * <li> INVALID PRODUCT - the product is unknown to the manager
   * <li> OK - the change was processed
   * </ul>
   */
  private final String addItem(StringTokenizer tokenizer) 
  {
    String ret = "OK";
    String desiredPrdCode =  tokenizer.nextToken();
    if (ecommManager.hasProduct(desiredPrdCode)) {
      short qty =  Short.parseShort(tokenizer.nextToken());
      byte typ = Byte.parseByte(tokenizer.nextToken());
      if (!basketContents.containsKey(desiredPrdCode)) {
        BasketOperation p = new BasketOperation();
        p.setUserName(userName);
        p.setProductCode(desiredPrdCode);
        short currentQuantity = p.getQuantity();
        currentQuantity += qty;
        p.setQuantity(currentQuantity);
        p.setType(typ);
        basketContents.put(desiredPrdCode, p);
        ecommManager.logBasketOperation(userName, desiredPrdCode, p.getQuantity(), p.getType());
        // profile path
        if (ecommManager != null && ecommManager.isProfilingEnabled()) {
          ecommManager.profileLogger.logBasketOperation(userName, "ADDED", desiredPrdCode, qty, typ);				
        }
      }
      else {
        BasketOperation p = (BasketOperation)basketContents.get(desiredPrdCode);
        short currentQuantity = p.getQuantity();
        currentQuantity += qty;
        p.setQuantity(currentQuantity);
        ecommManager.logQuery(userName, desiredPrdCode, p.getQuantity());
        // profile path
        if (ecommManager != null && ecommManager.isProfilingEnabled()) {
          ecommManager.profileLogger.logBasketOperation(userName, "CHANGED QTY", desiredPrdCode, qty, typ);				
        }
      }
    }
    else {
      // indicate that the product does not exist
      ret = "INVALID PRODUCT";
    }
    return(ret);
  }
  
  
  private final String removeItem(StringTokenizer tokenizer) 
  {
    String itemCode =  tokenizer.nextToken();
    
    if (basketContents.containsKey(itemCode)) {
      basketContents.remove(itemCode);
      ecommManager.logOperation(userName, itemCode);
      // profile path - removed deletes only- not quantity setting
      if (ecommManager != null && ecommManager.isProfilingEnabled()) {
        ecommManager.profileLogger.logBasketOperation(userName, "REMOVED", itemCode, UNSET_SHORT, UNSET_BYTE);				
      }
    } 
    return("REMOVED");
  }
  
  
  private final String purchaseBasket() 
  {
    basketContents.clear();
    ecommManager.deleteRecord(userName);
    // profile path
    if (ecommManager != null && ecommManager.isProfilingEnabled()) {
      ecommManager.profileLogger.logBasketOperation(userName, "PURCHASED BASKET", "", UNSET_SHORT, UNSET_BYTE);				
    }
    return("OK");
  }
  
  
  /**
   * Returns the number of entries in the table as a String.
   * @return entry count as a string
  */
  private final String countEntries() {
    String ret = "";
    ret += (basketContents.size()); 
    return(ret);
  }
  
  
  /**
   * Performs a data lookup on all elements in the user's
   * basket. The product data, product code, quantity and type
   * are returned to the Body that made the request.
   */  
  private final String serializeContents() 
  {
    StringBuffer resultBuffer = new StringBuffer();
    Enumeration enumeration = basketContents.elements();
    while (enumeration.hasMoreElements()) {
      BasketOperation cur = (BasketOperation)enumeration.nextElement();
      String productCode = cur.getProductCode();
      ProductInfo ps = ecommManager.findProduct(productCode);
      if (ps != null) {
        // append delimiter if an item came before
        if (resultBuffer.length() > 0) {
          resultBuffer.append(";");
        }
        resultBuffer.append(ps.toShortString("fr"));
        // append product code              
        resultBuffer.append("|" +productCode);              
        // append quantity from BasketOperation              
        resultBuffer.append("|" +Short.toString(cur.getQuantity()));              
        // append type                      
        resultBuffer.append("|" +Byte.toString(cur.getType()));   
      }
      // the operation is referencing a product code 
      // that isn't in the inventory catalog
      else {
        // remove what won't be found anyway
        ecommManager.logOperation(userName, productCode);
        basketContents.remove(productCode);
        Log.logWarning("The basket " +getEntityName() +" contains a reference to a now invalid or non-existing product code, " +productCode);
        Log.logWarning("The associated entry in the SQL baskets table has been removed.");
      }
    }
    return(resultBuffer.toString());
  }
  
  
  public final String toString() 
  {
    StringBuffer sb = new StringBuffer("BASKET CONTENT ON SERVER:\n");
    if (basketContents.size() > 0) {
      Enumeration e = basketContents.elements();
      while (e.hasMoreElements()) {
        BasketOperation bo = (BasketOperation)e.nextElement();
        String p = bo.getProductCode();
        ProductInfo r = ecommManager.findProduct(p);
        if (r != null ) {
          sb.append("Product code " +p);	
          sb.append(" Qty " +Short.toString(bo.getQuantity()));
          if (e.hasMoreElements()) {
            sb.append("\n");	
          }
        }
      }
      return(sb.toString());
    }
    return("\nBASKET HAS NO ENTRIES");
  }
    
  
}
