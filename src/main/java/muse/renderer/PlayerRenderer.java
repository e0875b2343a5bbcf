package muse.renderer;

import muse.entity.PlayerMind;
import muse.entity.TargetFinder;

/**
 * Performs HUD rendering for the local player.
 */
public class PlayerRenderer {

  private Renderer3 owner;
  private HudRenderer renderer;
  private PlayerMind mind;


  /**
   * internal constructor for the renderer
   * 
   * @param owner Renderer3 instance
   */
  protected PlayerRenderer(Renderer3 owner, MediaManager mediaManager, SkinRenderer skinRenderer) {
    this.owner = owner;

    // The HUD reads the owner's texture manager.
    renderer = new HudRenderer(owner, owner.textureManager, skinRenderer);
  }


  /**
   * Associates the player mind and the picking handler with the HUD.
   */
  void attach(PlayerMind mind, TargetFinder pickingHandler) {
    this.mind = mind;

    renderer.setup(mind, pickingHandler);
  }


  /**
   * Activates or deactivates HUD rendering; deactivating also detaches the player mind.
   */
  void setActive(boolean active) {
    if (active) {
      renderer.setActive(active);
    } else {
      // Once mind is cleared, refreshItems and useItem dereference null in player view until
      // attach is called again.
      mind = null;
      renderer.setActive(active);
    }
  }


  /**
   * Updates the items in first person view to match any item change.
   */
  void refreshItems() {
    if (owner.isPlayerPov()) {

      // An item and a transportation can both be drawn, with the item first.
      if (mind.hasItem()) {
        renderer.renderFirstPersonView(mind._getCurrentItem());
      }
      if (mind.getTransportation() != null) {
        renderer.renderFirstPersonView(mind.getTransportation());
      }
    }
  }


  /**
   * Renders the use of the current item in first person view.
   */
  public void useItem() {
    if (owner.isPlayerPov()) {
      // Requires a prior attach, because mind is dereferenced here.
      renderer.render(mind._getCurrentItem());
    }
  }


  /**
   * Turns the HUD collision info on or off.
   */
  void setHighlighted(boolean highlighted) {
    renderer.setCollisionInfoEnabled(highlighted);
  }


  /**
   * Turns the HUD focus info on or off.
   */
  public void setVisible(boolean visible) {
    renderer.setFocusInfoEnabled(visible);
  }


  /**
   * Turns the HUD geometry info on or off.
   */
  public void setSelected(boolean selected) {
    renderer.setGeometryInfoEnabled(selected);
  }


  /**
   * Turns the HUD on or off.
   */
  public void setLocked(boolean locked) {
    renderer.setHudEnabled(locked);
  }


  /**
   * Toggles night vision.
   */
  public void updateCursor() {
    // Each call flips the state, so two calls cancel each other.
    renderer.toggleNightVision();
  }


  /**
   * @return whether night vision is active
   */
  public boolean isReady() {
    return renderer.isNightVisionActive();
  }


  /**
   * Deactivates night vision.
   */
  public void resetState() {
    renderer.deactivateNightVision();
  }


  /**
   * Sets the crosshair color.
   */
  public void setPosition(float x, float y, float z) {
    renderer.setCrosshairColor(x, y, z);
  }


  /**
   * Sets the miss color.
   * 
   * @param x red amount
   * @param y green amount
   * @param z blue amount
   */
  public void setScale(float x, float y, float z) {
    renderer.setMissColor(x, y, z);
  }
}
