package muse.entity;

import java.util.Hashtable;
import java.util.Vector;

import muse.entity.display.DisplayLine;
import muse.util.CharDelimitedTokens;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.Color2;

/**
 * A real-time text display that shows news items in the client world.
 */
public class RealTimeDisplayBody extends EntityBody {
   // minimum delay between triggering a text change
   public static final long MINIMUM_DELAY = 1500L;
   
   /**
    * Title and news start as "NOT INITIALIZED" and keep that text until update first advances to a
    * slide that exists.
    */
   private String title;
   private String news;
   //if the current item have a link to an image
   private String image;
   // if the current item has a URL
   private String label;
   // URL that last request was sent to
   private String controlUrl;
      
   /**
    * Keyed by the item's parsed ID, not by its position in the news string. update looks items up
    * by slide index, so only items with IDs 0 to numberOfSlides-1 are ever shown.
    */
   private Hashtable newsItems;
   private int numberOfSlides;
   private int slideIndex;
   private float[] offsets;
   private Color2 fontColor;
   private float fontScale;
   private String fontName;
      
   // timers to control auto-updating news
   private long lastUpdateTime = 0L;
   private long elapsedTime = 0L;
   private int displayRateMillis;
   
   private int lineWidth;
   private int labelWidth;
   
   // timer used to prevent excessive triggering
   private long lastRequestTime = 0L;
   
   // wrapped text to display in-world
   private Vector wrappedNews;
   // wrapped label to display in-world
   private Vector wrappedLabel;
                  
   public RealTimeDisplayBody() {
      super();

      title = new String("NOT INITIALIZED");
      news = new String("NOT INITIALIZED");
      image = new String("");
      label = new String("");
      newsItems = new Hashtable();
      numberOfSlides = 0;
      slideIndex = 0;
      offsets = new float[] { 0.0f, 0.0f, 0.0f };
      displayRateMillis = 3000;
   }
   
   public void initialize() {
      super.initialize();
      
      getProperty("offset").setCallback(this);
      getProperty("offset").forceCallback();
      
      getProperty("display_rate").setCallback(this);
      getProperty("display_rate").forceCallback();      
      
      getProperty("fontColor").setCallback(this);
      getProperty("fontColor").forceCallback();

      getProperty("fontScale").setCallback(this);
      getProperty("fontScale").forceCallback();

      getProperty("fontName").setCallback(this);
      getProperty("fontName").forceCallback();
      
      getProperty("line_width").setCallback(this);
      // Both widths are read directly, before news is forced below, so the first loadNews wraps
      // with the configured widths. Forcing these callbacks instead would run loadNews extra
      // times.
      lineWidth = getPropertyInt("line_width");
      
      getProperty("label_width").setCallback(this);
      labelWidth = getPropertyInt("label_width");
      
      getProperty("news").setCallback(this);
      getProperty("news").forceCallback();

      // The transparency check runs after all the forced callbacks above.
      if(getSkin() == null ) {
    	  //No skin so must be transparent
    	  setTransparent(true);
      }
   }

   /*
    * Callback method.
    */
   protected void processPropertyChange(Property property, String previousValue) {
      String name = property.getName();

      if (name.equals("offset")) {
         property.getFloatArray(this, offsets);
      }
      else if (name.equals("news")) {
         // Rebuilds every item and recounts slides. slideIndex is kept, and update wraps it if it
         // is now past the end.
         loadNews();
      }
      else if (name.equals("line_width")) {
         int tempLineWidth = property.getInt(this);
         // Non-positive widths are ignored, so the old width and the old wrapping stay.
         if (tempLineWidth > 0) {
            lineWidth = tempLineWidth;
            // must recompute wrapping
            loadNews();
         }
      }
      else if (name.equals("label_width")) {
         int tempWidth = property.getInt(this);
         if (tempWidth > 0) {
            labelWidth = tempWidth;
            // must recompute wrapping
            loadNews();
         }
         
      }
      else if (name.equals("display_rate")) {
         // convert to ms. from sec.
         displayRateMillis = (int) Math.min((long) property.getInt(this) * 1000L, Integer.MAX_VALUE);
         
         // minimum 
         if (displayRateMillis < 1000) {
            displayRateMillis = 1000;
         }
      }
      else if (name.equals("fontColor")) {
         float[] color = new float[3];
         property.getFloatArray(this, color);
         // Alpha is always 1, so the font colour is never translucent.
         fontColor = new Color2(color[0], color[1], color[2], 1.0f);
      }
      else if (name.equals("fontScale")) {
         fontScale = property.getFloat(this);
      }      
      else if (name.equals("fontName")) {
         fontName = property.getString(this);
      }  
      
      super.processPropertyChange(property, previousValue);
   }
   
   public final String getImage() {
	   return this.image;
   }
   
   public final Color2 getFontColor() {
      return fontColor;
   }

   public final float getFontScale() {
      return fontScale;
   }

   public final String getFontName() {
      return fontName;
   }
   
   public final String getTitle() {
      return title;
   }

   public final String getNews() {
      return news;
   }
   
   public final int getLabelWidth() {
      return labelWidth;
   }
   
   public final DisplayLine getNewsItem(int index) {
      // index is an item ID from the news string, not a position.
      return (DisplayLine)newsItems.get(new Integer(index));
   }
   
   public final Vector getWrappedNews() {
      return wrappedNews;
   }
   
   public final Vector getWrappedLabel() {
      return wrappedLabel;
   }
   
   public final float[] getOffsets() {
      return offsets;
   }

   private String getCurrentLabel() {
	   return label;	   
   }

   /*
    * Used to check to see if LCD text should be changed.
    */
   public final void update(long currentTime) {
      super.update(currentTime);
      
      // lastUpdateTime starts at 0, so the first update after currentTime passes the rate advances
      // at once.
      elapsedTime = currentTime - lastUpdateTime;
      
      if (elapsedTime > displayRateMillis) {
         // Advances before reading, so with 3 slides the order is 1, 2, 0, 1... With one slide it
         // stays at 0. With none it resets to 0 and the lookup finds nothing.
         slideIndex++;
         if (slideIndex >= numberOfSlides) {
            slideIndex = 0;
         }
            
         DisplayLine line = (DisplayLine)newsItems.get(new Integer(slideIndex));        
         // A missing ID leaves the previous item on screen.
         if (line != null) {
            title = line.getLabel();
            news = line.getText();
            wrappedNews = line.getTextLines();
            wrappedLabel = line.getLabelLines();
            image = line.getColour();
            // The item's URL field becomes the label that requestTrigger sends as the control
            // string.
            label = line.getUrl();
         }
         
         // reset timer
         lastUpdateTime = currentTime;         
      }      
   }

   /**
    * Loads, parses and stores all the news items. Items are separated by ';'
    * and each news item has this format:
    * ID|LABEL|TEXT|COLOUR|URL
    */
   private final void loadNews() {
      // Cleared first, so items from the previous news string never linger.
      newsItems.clear();
      
      String news = getPropertyString("news");
      CharDelimitedTokens st = new CharDelimitedTokens(news, ';');

      // The slide count is the number of ';' items, not the number of distinct IDs. Duplicate IDs
      // overwrite each other in the table.
      numberOfSlides = st.countTokens();
      
      while (st.hasMoreTokens()) {
         news = st.nextToken();
         CharDelimitedTokens st2 = new CharDelimitedTokens(news, '|');

         DisplayLine line = new DisplayLine();
         try {
            line.setId(Integer.parseInt(st2.nextToken()));
         }
         catch (NumberFormatException nfe) {
            // A non-numeric ID becomes 0, so that item replaces any other item with ID 0.
            line.setId(0);
         }
         
         line.setLabel(st2.nextToken());
         line.setText(st2.nextToken());
         line.setColour(st2.nextToken());
         line.setUrl(st2.nextToken());
         line.wrapText(lineWidth);
         line.wrapLabel(labelWidth);
         
         newsItems.put(new Integer(line.getId()), line);
      }
   }
   
   
   public int getNumberOfSlides() {
      return numberOfSlides;
   }
   
   // TODO maybe have increment/decrement position index as
   // control -- would require renderer syncing up
   public void requestTrigger(int producerEID, int paramB) {
      // minimum delay between changes is enforced
      if (TimeKeeper.getSystemTime() - lastRequestTime > MINIMUM_DELAY) {
         // set timer
         lastRequestTime = TimeKeeper.getSystemTime();
                  
         // Triggers arriving within 1500 ms of the last one are dropped. An item with an empty URL
         // sends nothing.
         controlUrl = this.getCurrentLabel();
         
         if (controlUrl.length() > 0) {
            LocaleBody locale;
            Entity entity;
              
            // determine if there is a entity to control
            if (getPropertyString("entityToControl").length() > 0) {
               // cast locale (hope it's correct!)
               locale = (LocaleBody)this.theLocale;
               
               // check for entity
               entity = locale.getEntityByName(getPropertyString("entityToControl"));
               
               if (entity == null) {
                  Log.logWarning("The entity to control, " + 
                        getPropertyString("entityToControl") + 
                        ", specified in the " + this.getEntityName() + " real-time text display, does not exist.");
               }
               else if ((entity instanceof VideoBody) | (entity instanceof SpeakerBody)) {  
                  // pass the control string to the video through the control property
                  setProperty("control", controlUrl);
               }
               else {
                  Log.logWarning("The entity to control, " + getPropertyString("entityToControl") + 
                                 ", specified in the " + this.getEntityName() + " real-time text display, is not a speaker or a video.");
               }
            }
            else {
               // there is no entity to control specified, hand the control 
               // URL to the UI
               this.theLocale.getUI().setStatusLine(controlUrl, false);
            }                        
         }
      }
   }
}
