package muse.entity;

import muse.entity.display.CsvDisplay;
import muse.entity.display.DisplaySource;
import muse.entity.display.StockQuotesDisplay;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * A real-time display will display news in the client world. 
 */
public class RealTimeDisplayMind extends EntityMind {
   private DisplaySource newsSource;
   
   // timers used to update news
   private long lastUpdateTime = 0L;
   private long elapsedTime = 0L;
   
   // 300 seconds or 5 minutes
   private int refreshIntervalMillis = 300000;
   
   private boolean refreshEnabled = false;
         
   public RealTimeDisplayMind() {
      super();
   }

   public void coreInitialize(Locale theLocale) {
      super.coreInitialize(theLocale);
      // Control is hooked up here, before initialize, so "control" changes are handled even before
      // the forced callbacks in initialize run.
      addEntityType(262144);
      
      getProperty("control").setCallback(this);
   }
      
   public void initialize() {
      super.initialize();

      getProperty("accessType").setCallback(this);
      // accessType is forced first so newsSource exists when data_source_url is forced next. The
      // data_source_url handler does nothing while newsSource is null.
      getProperty("accessType").forceCallback();

      getProperty("data_source_url").setCallback(this);
      getProperty("data_source_url").forceCallback();
      
      getProperty("stock_symbols").setCallback(this);
      // With STOCK_QUOTES this replaces newsSource with a fresh StockQuotesDisplay holding the
      // symbols. Anything loaded into the previous source is not carried over.
      getProperty("stock_symbols").forceCallback();

      getProperty("enableRefresh").setCallback(this);
      getProperty("enableRefresh").forceCallback();

      getProperty("refresh_rate").setCallback(this);
      getProperty("refresh_rate").forceCallback();      
      
   }
   
   public void initPropertyInfo() {
      super.initPropertyInfo();
      
      PropertyInfo tempInfo;

      try {
         tempInfo = new PropertyInfo("focusInfo", "FI_REALTIMEDISPLAY"); // TO DO: new string properties are required! Fix in EntityMind/RealTimeDisplayMind classes
         addPropertyInfo(tempInfo, 
         		1, 1, 0);
         
         tempInfo = new PropertyInfo("news", 
                                     0,  // zero length is ok
                                     Integer.MAX_VALUE,
                                     "0|A label|Text goes here||");
         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         16);

         float[] init = new float[] { 0.0f, 0.0f, 0.0f };
         tempInfo = new PropertyInfo("offset", init);
         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);
         
         // TODO this should be a list that appears dynamically relative to the way the protocol
         // chosen
         tempInfo = new PropertyInfo("accessType", 
                                     new String[] { "CSV", "STOCK_QUOTES" }, 
                                     "CSV");
         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);       
         
         tempInfo = new PropertyInfo("enableRefresh", false);
         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);                
         
         // Seconds, from 5 up. The default 300 becomes 300000 ms in processPropertyChange.
         tempInfo = new PropertyInfo("refresh_rate", 
                                     5, 
                                     Integer.MAX_VALUE, 
                                     300);
         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);

         // Seconds, at least 1. The body turns this into milliseconds, with a floor of 1000 ms.
         tempInfo = new PropertyInfo("display_rate", 
                                     1, 
                                     Integer.MAX_VALUE, 
                                     3);

         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);
         
         tempInfo = new PropertyInfo("data_source_url", 
        		                     0,  // zero acceptable
        		                     Integer.MAX_VALUE,
                                     "");

         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);
         
         tempInfo = new PropertyInfo("stock_symbols", 
                                     0,  // zero acceptable
                                     Integer.MAX_VALUE,
                                     "");
                                     
         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);                

         init = new float[] { 1.0f, 1.0f, 1.0f };
         tempInfo = new PropertyInfo("fontColor", init);
         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);

         tempInfo = new PropertyInfo("fontScale", 
                                     0.0f,
                                     Float.MAX_VALUE,
                                     1.0f);         
         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);         

         
         tempInfo = new PropertyInfo("fontName", 
        		                     0,  // zero acceptable
        		                     64, // font name length
                                     "lcd");
         
         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);         
         
         // controls screen wrapping of news text
         // TODO possible should make this a single property (line_width)
         tempInfo = new PropertyInfo("line_width", 
                                     1,
                                     Integer.MAX_VALUE,
                                     20);

         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);
         
         // controls screen wrapping of label text
         // TODO possible should make this a single property (line_width)
         tempInfo = new PropertyInfo("label_width", 
                                     1,
                                     Integer.MAX_VALUE,
                                     20);

         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);         
        
         tempInfo = new PropertyInfo("entityToControl", 
                                     (byte)10, // type entity
                                     this,
                                     "");
               
         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         0);

         tempInfo = new PropertyInfo("control", 
                                     0,  // zero acceptable
                                     Integer.MAX_VALUE,
                                     "");
         addPropertyInfo(tempInfo, 
                         1,
                         1, 
                         16);         

         getPropertyInfo("skin").setDefault("text_display_bar");
         getPropertyInfo("immobile").setDefault(Boolean.valueOf(true));
         
         getPropertyInfo("volume").setNotUsed();
         getPropertyInfo("range").setNotUsed();
         getPropertyInfo("soundtype").setNotUsed();         
      }
      catch (InvalidPropertyValueException e) {
         DebugLog.warnWithException(
           "Invalid property information specified for entity " + getEntityName(), e);
      }
   }
   
   // TODO make this timer based by using display_rate
   public final void update(long currentTime) {
      super.update(currentTime);
      if (refreshEnabled) {
         // lastUpdateTime is set to 0 by the property handlers, so elapsedTime then equals
         // currentTime. The next refresh comes as soon as currentTime exceeds the interval.
         elapsedTime = currentTime - lastUpdateTime;
   
         if (elapsedTime > refreshIntervalMillis) {
            // load new data from the URL specified to local data buffer, but don't
            // send to client yet
            String nd = newsSource.getData();
            
            // atomically send to clients, clients don't have to wait for
            // the refresh to occur. if there was a problem refreshing, the 
            // old data will still be available.
            if (nd != null) {
               // The whole news string is replaced in one property change. The body then reparses
               // it and rebuilds its slides.
               setProperty("news", nd);    
            }
            
            // reset timer
            lastUpdateTime = currentTime;
         }
      }
   }
   
   /*
    * Callback method.
    */
   protected void processPropertyChange(Property property, String previousValue) {
      String name = property.getName();
      
      if (name.equals("accessType")) {
         // Case and surrounding spaces are ignored, so " csv " selects CsvDisplay.
         String type = property.getString(this).toLowerCase().trim();
         
         if (type.equals("csv")) {
            newsSource = new CsvDisplay();
            newsSource.load(getPropertyString("data_source_url"));

            // need to reset lastUpdateTime to ensure update doesn't occur after changing
            // data_source_url
            lastUpdateTime = 0L;
         }
         else if (type.equals("stock_quotes")) {
            newsSource = new StockQuotesDisplay();
            ((StockQuotesDisplay)newsSource).setSymbols(getPropertyString("stock_symbols"));
            
            // need to reset lastUpdateTime to ensure update doesn't occur after changing
            // data_source_url
            lastUpdateTime = 0L;
         }
         else {
            // An unsupported type keeps whatever newsSource was set before.
            Log.logWarning("Unsupported access type," + type + ", specified for entity " +
                           this.getEntityName() + ". Only 'CSV' or 'STOCK_QUOTES' are currently supported.");
         }
      }
      else if (name.equals("stock_symbols")) {
         String type = getPropertyString("accessType").toLowerCase().trim();
         
         // Symbols are only applied while the access type is stock_quotes. Otherwise the change is
         // ignored.
         if (type.equals("stock_quotes")) {
            newsSource = new StockQuotesDisplay();
            
            // must use cast here
            ((StockQuotesDisplay)newsSource).setSymbols(this.getPropertyString("stock_symbols"));
            
            // need to reset lastUpdateTime to ensure update doesn't occur after changing
            // symbols
            lastUpdateTime = 0L;
         }         
      }
      else if (name.equals("refresh_rate")) {
         // convert to ms. from sec.
         refreshIntervalMillis = (int) Math.min((long) property.getInt(this) * 1000L, Integer.MAX_VALUE);
         
         // minimum 
         if (refreshIntervalMillis < 1000) {
            refreshIntervalMillis = 1000;
         }
         
          // need to reset lastUpdateTime to ensure update doesn't occur after changing
          // refresh rate
          lastUpdateTime = 0L;
      }      
      else if (name.equals("enableRefresh")) {
         refreshEnabled = property.getBoolean(this);
         
         // need to reset lastUpdateTime to ensure update doesn't occur after changing
         // refresh rate
         lastUpdateTime = 0L;
      }
      else if (name.equals("data_source_url")) {
    	  if(newsSource != null){
    		  // Loads and publishes immediately rather than waiting for the refresh timer. A null
    		  // result leaves the current news in place.
    		  newsSource.load(property.getString(this));
    		  
    		  // load new data from the URL specified
    		  String nd = newsSource.getData();

    		  if (nd != null) {
    			  setProperty("news", nd);
    		  }

    		  // need to reset lastUpdateTime to ensure update doesn't occur after changing
    		  // data_source_url
    		  lastUpdateTime = 0L;
    	  }
      }
      else if (property.getName().equals("control")) {
         // The body sets "control" from the current item's URL when it is triggered.
         sendControl(property.getString(this));
      }

      super.processPropertyChange(property, previousValue);
   }
   
   /**
    * Sending this display's media control. 
    */
   private final void sendControl(String controlUrl) {
      // An empty control string only logs a warning. Nothing is sent to any entity.
      if (controlUrl.length() > 0) {
         LocaleMind locale;
         Entity entity;
           
         // determine if there is a target entity to control
         if (getPropertyString("entityToControl").length() > 0) {
            // must cast to mind
            locale = (LocaleMind)this.theLocale;
            
            // check for entity
            entity = locale.getEntityByName(getPropertyString("entityToControl"));
            
            if (entity == null) {
               Log.logWarning("The entity to control, " + 
                     getPropertyString("entityToControl") + 
                     ", specified in the " + this.getEntityName() + " real-time text display, does not exist.");
            }
            else if ((entity instanceof VideoMind) || (entity instanceof SpeakerMind)) {  
               // process on server side
               entity.setProperty(this, (byte) 1, "media_url", controlUrl, 0, false, 0.0f);
               
               // set the play property if it isn't already playing
               if (!entity.getPropertyBool("play")) {
                  // play is set only when it is not already true, so a playing entity just
                  // switches URL.
                  entity.setProperty(this, (byte) 3, "play", "", 0, true, 0.0f);
               }
            }
            else {
               Log.logWarning("The entity to control, " + getPropertyString("entityToControl") + 
                              ", specified in the " + this.getEntityName() + " real-time text display, is not a speaker or a video.");
            }
         }
         else {
            DebugLog.warn("There is no entity to control specified for the Real-Time Text display " + 
                          this.getEntityName() + ". Control request ignored.");
         }
      }      
      else {
         DebugLog.warn("There is no URL specified for the Real-Time Text display " + 
                       this.getEntityName() +  ". Control request ignored.");             
      }
   }         
   
   protected void reset() {
      super.reset();
      // Reloading from the configured URL replaces anything broken() loaded into the source.
      getProperty("data_source_url").forceCallback();
   }

   /**
    * Damage is handled the same way as breakage.
    */
   protected void damaged() {
      this.broken();
   }
   
   protected void broken() {
      // only load bad data if fixable
      if (this.getCondition() == 0 && newsSource != null) {
         // TODO make this configurable
         newsSource.load("text/garbagedata.csv");

         // need to reset lastUpdateTime to ensure update doesn't occur after changing
         // data_source_url
         lastUpdateTime = 0L;
      }
      
      super.broken();         
   }

   public void destroyed() {
      // nicely close newsSource
      newsSource.close();
      
      super.destroyed();
   }   
}
