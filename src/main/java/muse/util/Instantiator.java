/*
 * Builds an object by class name through reflection, choosing the public constructor whose
 * parameter types match exactly and passing the given arguments.
 */
package muse.util;

import java.lang.reflect.Constructor;

public class Instantiator
{
  private Instantiator()
  {
  }

  public static Object create( String p_sClass,
                               Class[] p_parametersTypes,
                               Object[] p_parameters )
  {
    Object constructed = null;

    try
    {
      Constructor ctor = Class.forName( p_sClass ).
                         getConstructor( p_parametersTypes );
      
      constructed = ctor.newInstance( p_parameters );
    }
    catch( Exception p_exception )
    {
      // Any failure, including a missing class or constructor, wrong arguments, or a throwing
      // constructor, goes to the fatal log; if that call returns, the method returns null.
      Log.logFatalException( "Cannot load classs " + p_sClass, p_exception );
    }

    return constructed;
  }
}
