package muse.entity;

/**
 * ZoomInterface defines an interface for managing zoom levels.
 * Acceptable Zoom Levels are NOT_ZOOMED (-1), ZOOM_NOT_SUPPORTED (0), or
 * the number of acceptable Zoom levels.
 * Zoom levels range from: 1 -> n where n is the
 * maximum number of zoom levels.
 */
public interface ZoomInterface
{

   /**
    * Value to indicate that the zoom level is currently zoomed out.
    */
   public static final int NOT_ZOOMED = -1;

   /**
    * Value to indicate that this zoom does not support zooming capability.
    */
   public static final int ZOOM_NOT_SUPPORTED = 0;

   /**
    * This method is called to reset the zoom to its default zoom
    * which would be equivalent to NOT_ZOOMED.
    */
   public void resetZoom();


   /**
    * This method should handle the cases when the user cycles
    * through the acceptable zoom levels.
    * @return short the current zoom level.
    * NOT_ZOOMED -> zoom level 1
    *  zoom level 1 -> zoom level 2
    *   ..
    *   ..
    *  zoom level n -> NOT_ZOOMED
    * ZOOM_NOT_SUPPORTED -> ZOOM_NOT_SUPPORTED
    */
   public short cycleZoom();


   /**
    * This method provides access to the current zoom level.
    * @return short the current zoom level.
    */
   public short getZoom();

}
