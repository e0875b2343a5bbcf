/*
 * Callback that receives a skin once it is ready for its user.
 */
package muse.util.character;

public interface SkinManagerListener
{
   void skinInitialized(Skin skin, Skinable user);
}
