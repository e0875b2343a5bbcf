package muse.entity;

/**
 * VisibleObject defines an interface for an object that
 * has visual characteristics.
 */
public interface VisibleObject 
{
   /**
    * Get the type of the visibleObject.
    *
    * @return A byte that identifies the visible object type.
    */
   public byte getVisibleObjectType();

   /**
    *  Access method to get the distance so the object
    *  can be sorted from far to near.
    * @return The distance of the object to the player.
    */
   public float getDistanceToPlayer();
   
   /**
    *  Mutator method for setting the distance of the
    *  object to the player.
    * @param newDistance The distance.
    */
   public void setDistanceToPlayer( float newDistance );
   
   /**
    *  Access method to get the position of the object.
    * @param returnFloat Array to fill with the objects position values.
    * @return Array containing the objects position.
    */
   public float[] getPosition(float[] returnFloat);

   /**
    * Access method to get the rotation of the object.
    * @param returnFloat Array to fill with the objects rotation values.
    * @return Array containing the objects rotation angles.
    */
   public float[] getRotation(float[] returnFloat);
   
   /**
    * Access method to get the size of the bounding sphere for
    * the object.
    *
    * @return int containing the radius of the bounding sphere.
    */
   public int getSphereRadius();

   /**
    *  Access method to get the name for this object.
    * @return String containing the name.
    */
   public String getVisibleObjectName();
   
   /**
    * toString
    *
    * @return A string describing the object.
    */
   public String toString();
}
