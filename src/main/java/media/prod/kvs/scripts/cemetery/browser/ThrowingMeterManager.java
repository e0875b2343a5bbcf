package media.prod.kvs.scripts.cemetery.browser;

import media.prod.kvs.entity.ThrowingWeaponBody;

import muse.client.panel.WidgetLoader;
import muse.entity.Entity;
import muse.util.Log;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;

/**
 * Drives the charge meter of a throwing weapon and sets the projectile speed from how long the
 * throw has charged.
 */
public class ThrowingMeterManager {
   public static final float MIN_THROW_SPEED = 15.0F;
   public static final float DELTA_THROW_SPEED = 20.0F;
   /**
    * Time to reach full charge, in the units of TimeKeeper.getRawTime(). setThrowDuration replaces
    * it.
    */
   private long throwDuration = 3000L;
   private final ThrowingMeterManager.ThrowState throwState = new ThrowingMeterManager.ThrowState();
   private DmglImage meterBackground = null;
   private DmglImage meterBar = null;
   private float[] textureCoords = new float[4];
   private int scaledWidth;
   private int scaledHeight;
   private Entity player;

   ThrowingMeterManager(DmglFrame var1, WidgetLoader var2) {
      this.meterBackground = new DmglImage("throwingMeterBackground", var1);
      this.meterBar = new DmglImage("throwingMeter", var1);

      try {
         var2.loadImage(this.meterBackground);
         var2.loadImage(this.meterBar);
      } catch (Exception var4) {
         Log.logFatalException("Error loading widget", var4);
      }

      // The full bar's coordinates and size are read once, so each update scales from the full
      // bar.
      this.meterBar.getTextureCoordinates(this.textureCoords);
      this.scaledWidth = this.meterBar.getScaledWidth();
      this.scaledHeight = this.meterBar.getScaledHeight();
   }

   void setPlayer(Entity var1) {
      this.player = var1;
   }

   void setMeterVisible(boolean var1) {
      this.meterBar.setVisible(var1);
      this.meterBackground.setVisible(var1);
   }

   void startThrow(long var1, ThrowingWeaponBody var3) {
      this.throwState.setStartTime(var1);
      this.throwState.setWeaponBody(var3);
   }

   /**
    * Charge is elapsed time over throwDuration, clamped to 0..1. 1500 of 3000 gives 0.5 and a
    * speed of 15 + 20 * 0.5 = 25. Without a loaded weapon the charge is 0 and the meter shows
    * empty.
    */
   public void updateMeter(long var1) {
      long var3;
      if (!this.throwState.hasLoadedWeapon()) {
         var3 = 0L;
      } else {
         var3 = var1 - this.throwState.getStartTime();
      }

      float var5 = (float)var3 / (float)this.throwDuration;
      if (var5 < 0.0F) {
         var5 = 0.0F;
      }

      if (var5 > 1.0F) {
         var5 = 1.0F;
      }

      if (this.throwState.getWeaponBody() != null) {
         this.throwState.getWeaponBody().setProjectileSpeed(15.0F + 20.0F * var5);
      }

      float var6 = var5 * this.textureCoords[2];
      this.meterBar.setTextureCoordinates(this.textureCoords[0], this.textureCoords[1], var6, this.textureCoords[3]);
      int var7 = (int)(var5 * (float)this.scaledWidth);
      this.meterBar.setSize(var7, this.scaledHeight);
      // A frozen player drops the throw; a full meter fires it
      if (this.player != null) {
         if (this.player.isFrozen()) {
            this.cancelThrow();
         } else if (var5 >= 1.0F) {
            this.throwState.getWeaponBody().requestTrigger(this.player.getEntityID(), this.player.getEntityID());
         }
      }

   }

   /**
    * Speed -1 is set on the weapon before it is released. Afterwards, isThrowing returns false.
    */
   void cancelThrow() {
      if (this.throwState.getWeaponBody() != null) {
         this.throwState.getWeaponBody().setProjectileSpeed(-1.0F);
         this.throwState.setWeaponBody((ThrowingWeaponBody)null);
      }

   }

   boolean isThrowing() {
      return this.throwState.hasLoadedWeapon();
   }

   void setThrowDuration(long var1) {
      this.throwDuration = var1;
   }

   private static class ThrowState {
      private ThrowingWeaponBody weaponBody = null;
      private long startTime = 0L;

      /**
       * A throw counts as loaded only while the weapon's ammo is above 0, so running out ends it.
       */
      boolean hasLoadedWeapon() {
         return this.weaponBody != null && this.weaponBody.getCurrentAmmo() > 0;
      }

      void setWeaponBody(ThrowingWeaponBody var1) {
         this.weaponBody = var1;
      }

      ThrowingWeaponBody getWeaponBody() {
         return this.weaponBody;
      }

      void setStartTime(long var1) {
         this.startTime = var1;
      }

      long getStartTime() {
         return this.startTime;
      }
   }
}
