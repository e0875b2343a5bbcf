package muse.util.character;

/**
 * Designates a component that has a skin.
 */
 
public interface Skinable
{

   /**
    * resolveSkin passes a newly created default skin together with that skin's ID.
    */
   public void setSkin( Skin skin, String skinname);
   
   public Skin getSkin();

   
}
