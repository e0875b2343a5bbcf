package muse.rules.sound;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 *  SoundRule is simply a data structure which contains all of the 
 *  properties specified in an individual sound rule.
 */
public class SoundRule
{

  /**
   *  The next 3 constants are used to identify the various 
   *  types of Sound Rules.
   */
  static final int TYPE_CLASS    = 1;
  static final int TYPE_INSTANCE = 2;
  static final int TYPE_SKIN     = 3;

  // data for the rule
  private String ruleName;
  private int type;
  private HashMap propertyValues;
  /**
   * Maps each rule property name to a HashMap of key to value. Plain "name value" properties live
   * under the key "default"; keyed blocks use their own keys.
   */
  private HashMap properties = new HashMap();

  /**
   *  Construct a sound rule using the 
   *  specified name.
   */
  SoundRule( String name )
  {
    this.ruleName = name;
  }

  /**
   *  Add a property to the sound rule with the specified 
   *  <code>rule property</code> name and property value, 
   *  stored under the <code>default</code> key.
   */
  void putProperty( String property, String value )
  {
    // getProperty(property) looks up the "default" key, so single-value properties must be stored
    // under it.
    putProperty( property, "default", value );
  }

  /**
   *  Add a property to the sound rule with the specified 
   *  rule property name, property key (only really used 
   *  for rule properties which can be set to a keyed value) 
   *  and property value.
   */
  void putProperty( String property, String key, String value )
  {
    // The inner map is created on the first value for a property. Putting the same key again
    // replaces the earlier value.
    HashMap map = (HashMap)properties.get ( property );
    if (map==null)
    {
      map = new HashMap();
      properties.put ( property, map );
    }
    map.put ( key, value );
  }

  /**
   *  A convenience method for returning the value of the 
   *  <code>rule property</code> with the <code>default</code> 
   *  key. Returns null if the rule does not contain the 
   *  specified rule property.
   */
  public String getProperty( String property )
  {
    return getProperty ( property, "default" );
  }

  /**
   *  Returns the value of the <code>rule property</code> 
   *  stored under the given key name, or null if there is none. 
   *  The key names are NOT validated / matched to a known list. 
   */
  public String getProperty( String property, String keyName )
  {
    // No case folding happens here. The compiler lowercases property names and block keys, so
    // lookups must use lowercase for those.
    HashMap map = (HashMap)properties.get ( property );
    if (map==null)
      return null;
    else
      return (String)map.get ( keyName );
  }

  /**
   *  Get the name of the rule.
   */
  String getRuleName()
  {
    return ruleName;
  }

  /**
   *  Set the type of rule this is. Must be 
   *  one of the <code>TYPE_</code> constants 
   *  defined above.
   */
  void setType( int val )
  {
    this.type = val;
  }

  /**
   *  Get the (internal) type mapping for 
   *  the type of sound rule this is. The 
   *  id returned will be matched to one of 
   *  the constants.
   */
  int getType()
  {
    return type;
  }

  /**
   *  Collects the values of each property into an array, 
   *  used by getValues(...) and countValues(...).
   */
  void buildValueArrays()
  {
    // Rebuilt from scratch on each call. Values put after the last call are not seen by getValues
    // or countValues.
    propertyValues = new HashMap();
    Iterator props = properties.keySet().iterator();
    String name, key;
    String[] keys;
    HashMap map;
    while ( props.hasNext() )
    {
      name = (String)props.next();
      map = (HashMap)properties.get( name );
      // The array follows HashMap iteration order, not file order. A property with keys "a" and
      // "b" gives a two-element array whose order is unspecified.
      keys = new String[ map.values().size() ];
      int count = 0;
      Iterator it2 = map.values().iterator();
      while (it2.hasNext())
      {
        keys[count] = (String)it2.next();
        count++;
      }
      propertyValues.put( name, keys );
    }
  }

  /**
   *  Get the values stored under all keys of the specified 
   *  property, or null if the property is unknown. Only 
   *  valid after buildValueArrays() has been called.
   */
  public String[] getValues( String property )
  {
    // propertyValues stays null until buildValueArrays() has run, so calling this earlier throws
    // NullPointerException.
    return (String[])propertyValues.get( property );
  }

  /**
   *  Gets the number of values which exist for the 
   *  specified property, or 0 if the property is unknown.
   */
  public int countValues( String property )
  {
    String[] keys = (String[])propertyValues.get( property );
    if (keys==null)
      return 0;
    else
      return keys.length;
  }

}
