package muse.util.xsi;

import java.util.Hashtable;

/**
 * ObjectTable is used as a table for holding labeled XSI objects.
 */
public class ObjectTable
{

   /**
    * Keys are object names, and putting an existing name replaces the earlier object. Hashtable
    * rejects null keys and values.
    */
   private Hashtable objects;

   public ObjectTable()
   {
      objects = new Hashtable();
   }

   public XsiObject getObject( String name )
   {
      return (XsiObject)objects.get( name );
   }

   public void putObject( String name, XsiObject object )
   {
      objects.put( name, object );
   }

   public int getCount()
   {
      return objects.size();
   }
}
