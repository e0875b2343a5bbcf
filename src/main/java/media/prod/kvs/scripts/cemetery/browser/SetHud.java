package media.prod.kvs.scripts.cemetery.browser;

import java.util.ArrayList;
import java.util.List;

import media.prod.kvs.entity.ThrowingWeaponBody;
import media.prod.kvs.scripts.GameUtil;
import media.prod.kvs.scripts.generic.browser.AbstractSetHud;
import media.prod.kvs.scripts.gui.browser.Scores;

import muse.client.ClientCallbacks;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.entity.Entity;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.StateListener;
import muse.util.TimeKeeper;
import muse.util.dmgl.DmglFrameListener;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;

/**
 * HUD script for the cemetery level: timer, health, score, items, weapons, throwing meter and
 * random ambient sounds.
 */
public class SetHud extends AbstractSetHud implements ClientCallbacks, StateListener, DmglFrameListener {
   private static final String cemeteryMusic = "cemetery/music/cemetery_level_music.mp3";
   private ItemManager itemManager = null;
   private WeaponManager weaponManager = null;
   private HealthManager healthManager = null;
   private ThrowingMeterManager throwingMeter = null;
   private DmglLabel timerLabel = null;
   private DmglImage timerBox = null;
   private final List zombieMoans = new ArrayList();
   private final List ghostWhispers = new ArrayList();
   private String lastPlayerSound;

   public void initialize() {
      DebugLog.debugPrint((new StringBuffer()).append("INIT HUD: Current world name: ").append(sc.getIsoController().getWorldName()).toString());
      super.initialize();
      WidgetLoader var1 = new WidgetLoader((new StringBuffer()).append(sc.getMediaDir()).append("/scripts/cemetery/browser/hud.xml").toString());
      // The frame must exist before the widgets below are created on it. All managers share this
      // frame and loader.
      this.dmglFrame = sc.loadFrame("gui");
      sc.showFrame(this.dmglFrame);
      this.timerLabel = new DmglLabel(this.dmglFrame, "timerlabel");
      this.timerBox = new DmglImage("timerbox", this.dmglFrame);

      // Load failures are logged, and initialization carries on.
      try {
         var1.loadLabel(this.timerLabel);
         var1.loadImage(this.timerBox);
      } catch (Exception var3) {
         Log.logFatalException("Error loading widget", var3);
      }

      this.healthManager = new HealthManager(this.dmglFrame, var1);
      this.itemManager = new ItemManager(this.dmglFrame, var1);
      this.weaponManager = new WeaponManager(this, this.dmglFrame, var1);
      this.throwingMeter = new ThrowingMeterManager(this.dmglFrame, var1);
      // Each list must hold at least two different sounds, or the no-repeat loop in
      // processScheduledEvent could never end.
      this.addZombieMoan("cemetery/zombie_moan01.wav");
      this.addZombieMoan("cemetery/zombie_moan02.wav");
      this.addZombieMoan("cemetery/zombie_moan03.wav");
      this.addGhostWhisper("cemetery/ghost_moan.wav");
      this.addGhostWhisper("cemetery/crypt_whispers02.wav");
   }

   public void start() {
      super.start();
      DebugLog.debugPrint("START HUD");
      this.throwingMeter.setPlayer(sc.getPlayerEntity());
      sc.setCameraView(3);
      this.playSound("cemetery/music/cemetery_level_music.mp3", this, true, (byte)2);
      this.setSoundVolume("cemetery/music/cemetery_level_music.mp3", 1.0F);
      PanelManager.getInstance();
      PanelManager.getInstance().setRendererEnabled(true);
      // Schedules the first ambient sound 2 or 3 seconds out.
      this.notifyMeIn(this.nextMoanDelay(), 6002, (Object)null);
   }

   public void stop() {
      super.stop();
      this.cancelNotification(6002);
   }

   /**
    * Keys reach this switch only when the superclass has not taken them and input is not blocked.
    * Actions fire only when var2 is false, yet the listed keys report handled in both states.
    */
   public boolean guiKey(int var1, boolean var2) {
      if (super.guiKey(var1, var2)) {
         return true;
      } else if (sc.isCameraActive()) {
         return false;
      } else {
         Entity var3;
         switch(var1) {
         case 9:
            if (!var2) {
               Scores var5 = (Scores)sc.getScript("Scores");
               var5.enterPanel(false);
            }

            return true;
         case 49:
         case 50:
         case 51:
         case 52:
            // Number keys 1-4 select a weapon slot
            if (!var2) {
               var3 = sc.getPlayerEntity();
               // 49 minus 48 gives slot 1. A successful weapon choice also clears the item
               // selection.
               if (this.weaponManager.selectWeapon(var3, var1 - 48)) {
                  this.itemManager.unselect(var3);
               }
            }

            return true;
         case 82:
         // Both codes send the same reload request to the player's current item, if there is one.
         case 114:
            if (!var2) {
               Entity var4 = sc.getCurrentItem(sc.getPlayerName());
               if (var4 != null) {
                  var4.setProperty(var4, (byte)3, "reload", (String)null, 0, true, 0.0F);
               }
            }

            return true;
         case 91:
            if (!var2) {
               this.itemManager.previousItem(sc.getPlayerEntity());
               this.refreshHUD();
            }

            return true;
         case 93:
            if (!var2) {
               this.itemManager.nextItem(sc.getPlayerEntity());
               this.refreshHUD();
            }

            return true;
         default:
            return false;
         }
      }
   }

   public void guiMouseButtons(int var1, boolean var2, int var3, int var4) {
      // Only var2 true acts: 353 steps to the next weapon and 354 to the previous one.
      if (var2) {
         switch(var1) {
         case 353:
            this.weaponManager.selectNextWeapon(sc.getPlayerEntity());
            break;
         case 354:
            this.weaponManager.selectPreviousWeapon(sc.getPlayerEntity());
         }
      }

   }

   public void setHudVisible(boolean var1) {
      this.timerBox.setVisible(var1);
      this.timerLabel.setVisible(var1);
      this.healthManager.setVisible(var1);
      this.itemManager.setVisible(var1);
      this.weaponManager.setVisible(var1);
      this.throwingMeter.setMeterVisible(var1);
   }

   public void custom() {
      this.handleHudMessage(sc.readInt());
   }

   /**
    * Each case reads its own payload from sc after the message type, so the number
    * and order of reads must match what the sender wrote.
    */
   protected void handleHudMessage(int var1) {
      super.handleHudMessage(var1);
      switch(var1) {
      case 1:
         int var3 = sc.readInt();
         Entity var5 = sc.getPlayerEntity();
         this.itemManager.selectItem(var5, var3);
         this.refreshHUD();
         return;
      case 2:
         sc.readInt();
         this.refreshHUD();
         return;
      case 3:
      case 5:
      case 6:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      default:
         break;
      case 4:
         String var4 = sc.readString();
         Entity var6 = sc.getPlayerEntity();
         Entity var7 = sc.getCurrentItem(var6.getEntityName());
         if (var7.getEntityName().equals(var4)) {
            ThrowingWeaponBody var8 = (ThrowingWeaponBody)var7;
            // Starts a throw only if none is running and the weapon has ammo or clips left.
            // Otherwise this message cancels any throw in progress. The current item must be a
            // ThrowingWeaponBody whenever its name matches.
            if (!this.throwingMeter.isThrowing() && (var8.getCurrentAmmo() != 0 || var8.getCurrentClips() != 0)) {
               var8.startLoadSound();
               this.throwingMeter.startThrow(TimeKeeper.getRawTime(), var8);
            } else {
               this.throwingMeter.cancelThrow();
            }
         }
         break;
      case 7:
         Log.logInfo("SetHud: HUD_GAME_OVER");
         Scores var11 = (Scores)sc.getScript("Scores");
         var11.enterPanel(true);
         return;
      case 8:
         int var10 = sc.readInt();
         Log.logInfo((new StringBuffer()).append("SetHud: New player health is ").append(var10).toString());
         this.healthManager.setHealth(var10);
         return;
      case 9:
         PropertiesManager.getPropertiesManager();
         // Switching follows the server only when the client property autoSwitchWeapon is true.
         // The HUD is refreshed either way.
         if (PropertiesManager.getBooleanProperty("client", "autoSwitchWeapon")) {
            var1 = sc.readInt();
            String var12 = sc.getEntityName(var1);
            Log.logInfo((new StringBuffer()).append("SetHud: New player weapon is ").append(var1).toString());
            Entity var9 = sc.getPlayerEntity();
            var9.setProperty(var9, (byte)1, "currentItem", var12, 0, false, 0.0F);
            this.weaponManager.selectWeapon(var9, this.weaponManager.getWeaponIndex(var12));
         }

         this.refreshHUD();
         return;
      case 12:
         // The payload is a message format, two strings localized as its arguments, and then a
         // highlight flag. The text shows for 3000 ms.
         String var14 = sc.readString();
         String var15 = sc.readString();
         String var16 = sc.readString();
         String[] var17 = new String[]{sc.getMessage(var15), sc.getMessage(var16)};
         boolean var18 = sc.readBoolean();
         sc.showUI(sc.formatMessage(var14, var17), 3000L);
         return;
      case 19:
         Log.logInfo("SetHud: HUD_START_NEW_GAME");
         Scores var13 = (Scores)sc.getScript("Scores");
         var13.leavePanel(true);
         // A new game closes the score panel, moves to the next weapon and refills health to 100.
         this.weaponManager.selectNextWeapon(sc.getPlayerEntity());
         this.healthManager.setHealth(100);
         return;
      }

   }

   public void refreshHUD() {
      Entity var1 = null;
      var1 = sc.getPlayerEntity();
      DebugLog.debugPrint((new StringBuffer()).append("We have ").append(var1.getInventoryCount()).append(" inventory items:").toString());

      int var2;
      for(var2 = 0; var2 < var1.getInventoryCount(); ++var2) {
         Entity var3 = var1.getInventoryItem(var2);
         if (var3.isType(256)) {
            DebugLog.debugPrint((new StringBuffer()).append("\t").append(var2).append(" - weapon - ").append(var3.getEntityName()).append(" of type ").append(var3.getEntityType()).toString());
         } else {
            DebugLog.debugPrint((new StringBuffer()).append("\t").append(var2).append(" - other - ").append(var3.getEntityName()).append(" of type ").append(var3.getEntityType()).toString());
         }
      }

      this.weaponManager.refresh(var1);
      this.itemManager.refresh(var1);
   }

   public void processScheduledEvent(int var1, Object var2) {
      super.processScheduledEvent(var1, var2);
      String var3;
      switch(var1) {
      case 6002:
         var3 = "";

         // Never play the same ambient sound twice in a row
         do {
            var3 = this.pickMoanSound();
         } while(var3.equals(this.lastPlayerSound));

         this.lastPlayerSound = var3;
         float var4 = this.randomVolume();
         DebugLog.debugPrint((new StringBuffer()).append("PLAYER SOUND ").append(var3).append(" volume=").append(var4).toString());
         this.setSoundVolume(var3, var4);
         this.playSound(var3, false, (byte)1);
         // Rescheduling keeps the ambient sounds going until stop() cancels the pending event.
         this.notifyMeIn(this.nextMoanDelay(), 6002, (Object)null);
      }

      long var5;
      // Fast-timer ticks with event 1 advance the throw meter and refresh the weapon display.
      if (var2 == FAST_TIMER_KEY) {
         switch(var1) {
         case 1:
            var5 = TimeKeeper.getRawTime();
            this.throwingMeter.updateMeter(var5);
            this.weaponManager.refresh(sc.getPlayerEntity());
         default:
         }
      }

   }

   /**
    * var1 is in milliseconds. 125000 gives 125 s, shown as minutes 2 and seconds 5 through
    * getNumberFormat(). Minutes are not wrapped, so 3600000 shows 60 minutes.
    */
   protected void updateCountdown(long var1) {
      long var3 = var1 / 1000L;
      long var5 = var3 % 60L;
      long var7 = var3 / 60L;
      String var9 = (new StringBuffer()).append(this.getNumberFormat().format(var7)).append(":").append(this.getNumberFormat().format(var5)).toString();
      this.timerLabel.setText(var9);
   }

   public void updateScore(int var1, int var2) {
      this.healthManager.setScore(var1);
      this.healthManager.setPosition(var2);
   }

   public void handleStateTransition(Short var1, Short var2, Object var3) {
      super.handleStateTransition(var1, var2, var3);
      // On transition 97, the first weapon slot is selected. The skin property is set to the rider
      // half of the player's skin pair, or to null if the stored name is in no pair.
      switch(var1) {
      case 97:
         this.weaponManager.selectWeapon(sc.getPlayerEntity(), 1);
         DebugLog.debugPrint((new StringBuffer()).append("SetHUD cemetery Setting current item for ").append(sc.getPlayerEntity().getEntityName()).toString());
         sc.getPlayerEntity().setProperty(sc.getPlayerEntity(), (byte)1, "skin", GameUtil.getPlayerSkin(sc.getPropertyString(sc.getPlayerName(), "skin")), 0, false, 0.0F);
      default:
      }
   }

   /**
    * var1 becomes the time a throw takes to fill the meter.
    */
   void updateThrowMeter(long var1) {
      this.throwingMeter.setThrowDuration(var1);
   }

   /**
    * 2 + 2 * random lies in [2, 4). Truncation leaves 2 or 3, so the delay is 2000 or 3000 ms.
    */
   private long nextMoanDelay() {
      double var1 = 2.0D + 2.0D * Math.random();
      int var3 = (int)var1;
      return (long)(var3 * 1000);
   }

   /**
    * The volume is drawn evenly from [0.3, 0.5); a random value of 0.5 gives 0.4.
    */
   private float randomVolume() {
      double var1 = Math.random();
      float var3 = 0.5F;
      float var4 = 0.3F;
      return (float)((double)var4 + (double)(var3 - var4) * var1);
   }

   /**
    * Cells whose name contains "catacomb" use ghost whispers, and all others use zombie moans. The
    * index stays below the list size because Math.random() is below 1; an empty list would throw.
    */
   private String pickMoanSound() {
      String var2 = sc.getPlayerEntity().getLocale().getCellName(sc.getPlayerEntity());
      Object var5 = null;
      List var3;
      if (var2.indexOf("catacomb") != -1) {
         var3 = this.ghostWhispers;
      } else {
         var3 = this.zombieMoans;
      }

      int var4 = (int)((double)var3.size() * Math.random());
      return (String)var3.get(var4);
   }

   private void addZombieMoan(String var1) {
      this.zombieMoans.add(var1);
   }

   private void addGhostWhisper(String var1) {
      this.ghostWhispers.add(var1);
   }

   boolean isThrowing() {
      return this.throwingMeter.isThrowing();
   }

   boolean isPlayerFrozen() {
      return sc.getPlayerEntity().isFrozen();
   }
}
