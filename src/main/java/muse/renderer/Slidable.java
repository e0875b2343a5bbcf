package muse.renderer;

/**
 * Defines the interface objects implement to allow for 2D sliding in the HUD.
 *
 */
public interface Slidable {

  /** represents a slider that is not sliding */
  public static final int SLIDE_IDLE = 0;
  /** represents a slider that is currently performing a slide animation */
  public static final int  SLIDE_ACTIVE = 1;
  
  /**
   * A third state value, -1, that can never equal SLIDE_IDLE or SLIDE_ACTIVE.
   */
  public static final int SLIDE_NONE = -1;
  
  /**
   * Sets the state of the slidable, i.e. whether it should slide now or not
   */
  public void startSliding(int state);
  
  /**
   * Sets the current source position for this object
   */
  public void setSlidingSourcePos(float x, float y, byte slideMode);
  
  /**
   * Sets the destination position of this object
   */
  public void setSlidingDestPos(float x, float y, byte slideMode);
 
/**
   * Sets the desired sliding speed
   */
  public void setSlidingSpeed(long delta);
  
  /**
   * Stops the current slide
   */
  public void stopSliding();
  
  
}
