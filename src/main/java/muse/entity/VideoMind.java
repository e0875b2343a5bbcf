package muse.entity;

import java.util.StringTokenizer;
import java.util.Vector;

import muse.util.DebugLog;

/**
 * This entity shows a movie or picture from a list of video URLs.
 */
public class VideoMind extends EntityMind
{
   /**
    * Holds the trimmed entries of "videoURLs" in order. parseVideoUrls rebuilds it completely.
    */
   private Vector videoUrlList = new Vector();
   /**
    * Index of the entry last copied into "media_url". advancePlaylist wraps it so it stays within
    * the list while the list is non-empty.
    */
   private int currentIndex;


   /**
    * Allocates an entity mind for a certain core. This will be used to
    * initialize the entity mind's properties.
    */
   public void coreInitialize(Locale core)
   {
      super.coreInitialize(core);

      // This entity plays sounds.
      enableSound();
      
      // Add video entity to entity type container.
      addEntityType(32768);

      // These callbacks route changes of the three playlist properties into processPropertyChange.
      getProperty("videoURLs").setCallback(this);
      getProperty("next").setCallback(this);
      getProperty("previous").setCallback(this);
   }


   /**
    * Called when the entity is created on the locale.
    * Parses the list of video URLs.
    */
   public void initialize()
   {
      super.initialize();
      // Until this runs, the list is empty, so "next" and "previous" do nothing.
      parseVideoUrls();
   }

   
   /**
    * Initializes a collection of PropertyInfo objects, which describe
    * properties available to the object simpletype. This includes all
    * relevant properties for this type and all base types.
    */
   public void initPropertyInfo()
   {
      super.initPropertyInfo();

      PropertyInfo pi;

      try 
      {
         pi = new PropertyInfo("play", false);
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("loop", false);
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("texture", 0, Integer.MAX_VALUE, "misc/default_video.jpg");
         addPropertyInfo(pi, 1, 1, 0);
         
         String[] vertVals = {"TOP", "CENTER", "BOTTOM"};
         pi = new PropertyInfo("vertical_alignment", vertVals, "CENTER");
         addPropertyInfo(pi, 1, 1, 0);

         String[] horizVals = {"LEFT", "CENTER", "RIGHT"};
         pi = new PropertyInfo("horizontal_alignment", horizVals, "CENTER");
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("visibilityRadius", 0, Integer.MAX_VALUE, 0);
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("videoTitles", 0, Integer.MAX_VALUE, "");
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("videoURLs", 0, Integer.MAX_VALUE, "");
         addPropertyInfo(pi, 1, 1, 0);

         pi = new PropertyInfo("media_url", 0, Integer.MAX_VALUE, "");
         addPropertyInfo(pi, 1, 1, 16);

         pi = new PropertyInfo("previous", 0, Integer.MAX_VALUE, "");
         addPropertyInfo(pi, 1, 1, 16);

         pi = new PropertyInfo("next", 0, Integer.MAX_VALUE, "");
         addPropertyInfo(pi, 1, 1, 16);

         pi = new PropertyInfo("pause", false);
         addPropertyInfo(pi, 1, 1, 16);

         // Skin defaults to the video screen.
         pi = getPropertyInfo("skin");
         pi.setDefault("screen-video");

         // Video entities are immobile by default.
         pi = getPropertyInfo("immobile");
         pi.setDefault(new Boolean(true));

      }
      catch(InvalidPropertyValueException e)
      {
         DebugLog.warnWithException("Invalid property information specified " +
                               "for entity " + getEntityName(), e);
      }
   }
   
   /**
    * Resets the playlist to its first video.
    */
   protected void reset()
   {
      super.reset();
      
      // With an empty playlist, currentIndex and "media_url" are left untouched.
      if (videoUrlList.size() > 0)
      {
         currentIndex = 0;
         setProperty("media_url", (String)videoUrlList.get(currentIndex));
      }
   }
   
   
   /**
    * Invoked when the object's condition is reduced from new to 
    * damaged.
    */
   protected void damaged()
   {
      // Only condition 0 swaps in the static clip, and super.damaged runs only in that case.
      if (getCondition() == 0)
      {
         setProperty("media_url", "tv-snow.mov");
      
         // If playing, trigger play again
         if(getPropertyBool("play"))
         {
            setProperty("play", true);
         }

         super.damaged();
      }
   }
   
   /**
    * Invoked when the object's condition is reduced from damaged to 
    * broken.
    */
   protected void broken()
   {
      if (getCondition() == 0)
      {
         setProperty("media_url", "tv-snow.mov");
      
         // If playing, trigger play again
         if(getPropertyBool("play"))
         {
            setProperty("play", true);
         }
      }

      else if (getCondition() == 1)
      {
         // Condition 1 stops playback instead of swapping the clip. super.broken below runs for
         // every condition.
         setProperty("play", false);
      }
      
      super.broken();
   }
   
   
   /**
    * Performs actions necessary when a runtime property on the object
    * changes.
    *
    * @param prop   the changed property.
    * @param value  new value of the property.
    */
   protected void processPropertyChange(Property prop, String value)
   {
      String name = prop.getName();
      
      if (name.equals("next"))
      {
         advancePlaylist(1);
      }
      else if (name.equals("previous"))
      {
         advancePlaylist(-1);
      }
      else if (name.equals("videoURLs"))
      {
         parseVideoUrls();
      }
      
      // The base class also sees "next", "previous" and "videoURLs", after the playlist has been
      // updated.
      super.processPropertyChange(prop, value);
   }
   
   
   private void advancePlaylist(int direction)
   {
      if (videoUrlList.size() > 0)
      {
         // Direction is only +1 or -1, so one wrap check is enough. With 3 URLs, next from 2 goes
         // to 0 and previous from 0 goes to 2.
         currentIndex += direction;
         if (currentIndex >= videoUrlList.size())
         {
            currentIndex = 0;
         }
         else if (currentIndex < 0)
         {
            currentIndex = videoUrlList.size() - 1;
         }
         
         setProperty("media_url", (String)videoUrlList.get(currentIndex));
      }
   }


   private void parseVideoUrls()
   {
      // Clearing first makes a new value replace the list rather than extend it.
      videoUrlList.clear();
      StringTokenizer tokens = 
         new StringTokenizer(getPropertyString("videoURLs"), "|");
         
      while(tokens.hasMoreTokens())
      {
         // StringTokenizer skips empty runs such as "a||b", giving two entries. A blank token such
         // as " " is still added, trimmed to "".
         String url = tokens.nextToken().trim();
         videoUrlList.addElement(url);
      }
   }
   
}
