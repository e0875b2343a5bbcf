/*
 * An EntityBody subclass whose only addition is a toString that puts "AK_TestBody " before the
 * superclass text.
 */
package muse.game.entity;

import muse.entity.EntityBody;

public class AK_TestBody extends EntityBody
{


public AK_TestBody()
{
}




public String toString()
{ StringBuffer r = new StringBuffer("AK_TestBody ");
  r.append( super.toString() );
  return (new String(r)); }


}
