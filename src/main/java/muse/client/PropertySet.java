package muse.client;

import java.util.Vector;

/**
 * <P>This is an internal class used to contain information about an entity's properties, along with
 * its position, name and kind. The properties are stored internally in two parallel vectors, in the
 * order in which they were added.</P>
 */
final class PropertySet
{
  private float[] position;
  private String name;
  private Vector keys;
  private Vector values;
  private int kind = -1;

	PropertySet(float x, float y, float z, String name)
	{
    position = new float[3];
    position[0] = x;
    position[1] = y;
    position[2] = z;
		this.name = name;
    
    keys = new Vector(5, 3);
    values = new Vector(5, 3);
	}

	final void setPositionAndName(float x, float y, float z, String name)
  {
    position[0] = x;
    position[1] = y;
    position[2] = z;
    this.name = name;
  }

	final float[] getPosition()
  {
    // A copy is returned so callers cannot move the entity by editing the array.
    float[] positionCopy = new float[3];
    positionCopy[0] = position[0];
    positionCopy[1] = position[1];
    positionCopy[2] = position[2];
    return positionCopy;
  }

  final String getName()
  {
    return name;
  }

  final void putProperty(String key, Object value)
  {
    int index = -1;

    for (int i = 0; i < keys.size(); i++)
		{
      // Keys match ignoring case, and the loop does not stop at the first hit, so if two keys
      // differ only in case the last one wins.
      if (((String) keys.elementAt(i)).equalsIgnoreCase(key))
        index = i;
		}

    if (index < 0)
    {
      keys.addElement(key);
      values.addElement(value);
    }
    else
    {
      // Only the exact spelling "Flag" appends, and both the old and new values must be Strings.
      // For example, "a" then "b" gives "a b". Any other key is overwritten.
      if (key.equals("Flag"))  // The Flag key is a special case - it's a list of values, so add to them
        values.set(index, (String) values.elementAt(index) + " " + (String) value);
      else
        values.set(index, value);
    }
  }

  final Object getProperty(String key)
  {
    int index = -1;

    for (int i = 0; i < keys.size(); i++)
		{
      if (((String) keys.elementAt(i)).equalsIgnoreCase(key))
        index = i;
		}

    if (index < 0)
      return null;

    return values.elementAt(index);
  }

  final void removeFlag(String flag)
  {
    int index = -1;

    for (int i = 0; i < keys.size(); i++)
		{
      if (((String) keys.elementAt(i)).equalsIgnoreCase("Flag"))
        index = i;
		}

    if (index >= 0)
    {
      String flags = (String) values.elementAt(index);
      int k;
      if ((k = flags.indexOf(flag)) >= 0)
      {
        // This removes the first occurrence as a substring, not as a whole word. For example, "a b
        // c" minus "b" gives "a  c" after trim, which the loop below collapses to "a c".
        String newFlags = (flags.substring(0, k) + flags.substring(k + flag.length(), flags.length())).trim();
        // When no flags remain, the Flag entry itself is removed.
        if (newFlags.equals(""))
        {
          keys.remove(index);
          values.remove(index);
          return;  // exit early - don't want to bother with the rest.
        }
        // Otherwise, we have some flags to finish off with: Correct any possible doubled up spaces
        int space = 0;
        while ((space = newFlags.indexOf(" ", space)) > 0)
        {
          if (newFlags.substring(space + 1, space + 2).equals(" "))  // Going to delete the second space
          {
            newFlags = newFlags.substring(0, space + 1) + newFlags.substring(space + 2, newFlags.length());
          }
          else
            space++;
        }

        values.set(index, newFlags);
      }
    }
  }  // end of removeFlag

  final void removeProperty(String key)
  {
    int index = -1;

    for (int i = 0; i < keys.size(); i++)
		{
      if (((String) keys.elementAt(i)).equalsIgnoreCase(key))
        index = i;
		}

    if (index >= 0)
    {
      keys.remove(index);
      values.remove(index);
    }
  }

  final void setKind(int kind)
  {
    this.kind = kind;
  }

  final int getKind()
  {
    return kind;
  }

  final void setContents(Vector newKeys, Vector newValues)
  {
    // The given vectors are used as they are, so later changes by the caller show up in this set.
    this.keys = newKeys;
    this.values = newValues;
  }

  final float[] getPositionAndKind()
  {
    float[] args = new float[4];
    // The kind goes first, converted to float, and it is -1 until setKind is called.
    args[0] = getKind();
    args[1] = position[0];
    args[2] = position[1];
    args[3] = position[2];
    return args;
  }

  final PropertySet copy()  // produce a copy of a property set
  {
    PropertySet propertySet = new PropertySet(position[0], position[1], position[2], name);
    // Vector.clone is shallow, so the copy gets its own lists but shares the value objects.
    propertySet.setContents((Vector) keys.clone(), (Vector) values.clone());
    propertySet.setKind(kind);
    return propertySet;
  }
}
