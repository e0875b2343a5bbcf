/*
 * Carries what the reader learns from an object's opening tokens: its type, its name, and whether
 * the name appeared in braces as a reference to an object defined earlier. toString joins type and
 * name with a colon, for example "SI_Mesh:cube".
 */
package muse.util.xsi;

public class ObjectHeader
{
   private String type;
   private String name;
   private boolean reference;

   public ObjectHeader ()
   {
   }


   public void setName (String name)
   {
      this.name = name;
   }

   public void setType (String type)
   {
      this.type = type;
   }

   public void setReference (boolean reference)
   {
      this.reference = reference;
   }

   public String getType ()
   {
      return type;
   }

   public String getName()
   {
      return name;
   }

   public boolean isReference()
   {
      return reference;
   }

   public String toString()
   {
      return type + ":" + name;
   }
}
