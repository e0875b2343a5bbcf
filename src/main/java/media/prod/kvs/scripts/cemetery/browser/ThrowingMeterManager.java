/*
 * Charges a throw over time and shows the charge as a bar. startThrow records the start time and
 * weapon in a ThrowState. updateMeter runs on SetHud's fast timer and turns the elapsed time into
 * a charge clamped to 0 to 1. It then sets the projectile speed and bar width from that charge,
 * cancels the throw if the player is frozen and triggers it once the bar is full. cancelThrow sets
 * the speed to −1 and clears the weapon, which ends the throw.
 */
package media.prod.kvs.scripts.cemetery.browser;

import media.prod.kvs.entity.ThrowingWeaponBody;

import muse.client.panel.WidgetLoader;
import muse.entity.Entity;
import muse.util.Log;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;

public class ThrowingMeterManager {
   /**
    * Speed is 15 + 20 × charge, so an empty meter throws at 15, half at 25 and full at 35.
    */
   public static final float MIN_THROW_SPEED = 15.0F;
   public static final float DELTA_THROW_SPEED = 20.0F;
   /**
    * Time in ms to fill the meter. The default is 3000, and setThrowDuration replaces it.
    */
   private long throwDuration = 3000L;
   private final ThrowingMeterManager.ThrowState throwState = new ThrowingMeterManager.ThrowState();
   private DmglImage meterBackground = null;
   private DmglImage meterBar = null;
   private float[] textureCoords = new float[4];
   private int scaledWidth;
   private int scaledHeight;
   private Entity player;

   ThrowingMeterManager(DmglFrame frame, WidgetLoader loader) {
      this.meterBackground = new DmglImage("throwingMeterBackground", frame);
      this.meterBar = new DmglImage("throwingMeter", frame);

      try {
         loader.loadImage(this.meterBackground);
         loader.loadImage(this.meterBar);
      } catch (Exception e) {
         Log.logFatalException("Error loading widget", e);
      }

      // The full-size coordinates and size are read once after loading. Each update scales from
      // these values, not from the bar's current size.
      this.meterBar.getTextureCoordinates(this.textureCoords);
      this.scaledWidth = this.meterBar.getScaledWidth();
      this.scaledHeight = this.meterBar.getScaledHeight();
   }

   void setPlayer(Entity player) {
      this.player = player;
   }

   void setMeterVisible(boolean visible) {
      this.meterBar.setVisible(visible);
      this.meterBackground.setVisible(visible);
   }

   void startThrow(long startTime, ThrowingWeaponBody weaponBody) {
      this.throwState.setStartTime(startTime);
      this.throwState.setWeaponBody(weaponBody);
   }

   public void updateMeter(long currentTime) {
      long elapsed;
      // Without a weapon holding ammo the elapsed time is 0, so the bar draws empty. For example,
      // with a 3000 ms duration, a start at 1000 and now 2500, the charge is 0.5, the speed 25 and
      // the bar half width.
      if (!this.throwState.hasLoadedWeapon()) {
         elapsed = 0L;
      } else {
         elapsed = currentTime - this.throwState.getStartTime();
      }

      float charge = (float)elapsed / (float)this.throwDuration;
      if (charge < 0.0F) {
         charge = 0.0F;
      }

      if (charge > 1.0F) {
         charge = 1.0F;
      }

      // Speed is still set when a weapon is attached but has no ammo, which leaves the charge at
      // 0.
      if (this.throwState.getWeaponBody() != null) {
         this.throwState.getWeaponBody().setProjectileSpeed(MIN_THROW_SPEED + DELTA_THROW_SPEED * charge);
      }

      float barTexWidth = charge * this.textureCoords[2];
      this.meterBar.setTextureCoordinates(this.textureCoords[0], this.textureCoords[1], barTexWidth, this.textureCoords[3]);
      int barWidth = (int)(charge * (float)this.scaledWidth);
      this.meterBar.setSize(barWidth, this.scaledHeight);
      // A frozen player drops the throw; a full meter fires it
      if (this.player != null) {
         if (this.player.isFrozen()) {
            this.cancelThrow();
         } else if (charge >= 1.0F) {
            this.throwState.getWeaponBody().requestTrigger(this.player.getEntityID(), this.player.getEntityID());
         }
      }

   }

   /**
    * Does nothing when no weapon is attached. Otherwise the −1 speed is set before the weapon is
    * cleared.
    */
   void cancelThrow() {
      if (this.throwState.getWeaponBody() != null) {
         this.throwState.getWeaponBody().setProjectileSpeed(-1.0F);
         this.throwState.setWeaponBody(null);
      }

   }

   boolean isThrowing() {
      return this.throwState.hasLoadedWeapon();
   }

   void setThrowDuration(long throwDuration) {
      this.throwDuration = throwDuration;
   }

   /**
    * The weapon and start time of the current throw. hasLoadedWeapon also needs ammo above 0, so a
    * weapon that runs dry reads as not throwing before anything cancels it.
    */
   private static class ThrowState {
      private ThrowingWeaponBody weaponBody = null;
      private long startTime = 0L;

      boolean hasLoadedWeapon() {
         return this.weaponBody != null && this.weaponBody.getCurrentAmmo() > 0;
      }

      void setWeaponBody(ThrowingWeaponBody weaponBody) {
         this.weaponBody = weaponBody;
      }

      ThrowingWeaponBody getWeaponBody() {
         return this.weaponBody;
      }

      void setStartTime(long startTime) {
         this.startTime = startTime;
      }

      long getStartTime() {
         return this.startTime;
      }
   }
}
