/*
 * Cemetery level HUD script. initialize loads the timer widgets and builds the health, item,
 * weapon and throwing meter managers on the "gui" frame. start must follow, because it hands the
 * player to the throwing meter, starts the looping music and schedules the first ambient sound.
 * Keys, mouse buttons and HUD messages read from sc drive the managers. processScheduledEvent
 * keeps re-arming the ambient sound loop under id 6002 until stop cancels it, and on the fast
 * timer it advances the throwing meter.
 */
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

public class SetHud extends AbstractSetHud implements ClientCallbacks, StateListener, DmglFrameListener {
   private static final String cemeteryMusic = "cemetery/music/cemetery_level_music.mp3";
   private ItemManager itemManager = null;
   private WeaponManager weaponManager = null;
   private HealthManager healthManager = null;
   private ThrowingMeterManager throwingMeter = null;
   private DmglLabel timerLabel = null;
   private DmglImage timerBox = null;
   /**
    * Ambient sound pools. pickMoanSound chooses ghostWhispers inside a catacomb cell and
    * zombieMoans elsewhere.
    */
   private final List zombieMoans = new ArrayList();
   private final List ghostWhispers = new ArrayList();
   /**
    * The last ambient sound played. The next pick is retried until it differs from this one.
    */
   private String lastPlayerSound;

   public void initialize() {
      DebugLog.debugPrint((new StringBuffer()).append("INIT HUD: Current world name: ").append(sc.getIsoController().getWorldName()).toString());
      super.initialize();
      // All managers below share this loader, so every widget comes from the same hud.xml under
      // the media directory.
      WidgetLoader loader = new WidgetLoader((new StringBuffer()).append(sc.getMediaDir()).append("/scripts/cemetery/browser/hud.xml").toString());
      // The frame is loaded and shown before any widget is created on it.
      this.dmglFrame = sc.loadFrame("gui");
      sc.showFrame(this.dmglFrame);
      this.timerLabel = new DmglLabel(this.dmglFrame, "timerlabel");
      this.timerBox = new DmglImage("timerbox", this.dmglFrame);

      try {
         loader.loadLabel(this.timerLabel);
         loader.loadImage(this.timerBox);
      } catch (Exception e) {
         Log.logFatalException("Error loading widget", e);
      }

      this.healthManager = new HealthManager(this.dmglFrame, loader);
      this.itemManager = new ItemManager(this.dmglFrame, loader);
      this.weaponManager = new WeaponManager(this, this.dmglFrame, loader);
      this.throwingMeter = new ThrowingMeterManager(this.dmglFrame, loader);
      // Each pool gets at least two sounds. The retry loop in processScheduledEvent needs this to
      // find a sound that differs from the last one.
      this.addZombieMoan("cemetery/zombie_moan01.wav");
      this.addZombieMoan("cemetery/zombie_moan02.wav");
      this.addZombieMoan("cemetery/zombie_moan03.wav");
      this.addGhostWhisper("cemetery/ghost_moan.wav");
      this.addGhostWhisper("cemetery/crypt_whispers02.wav");
   }

   public void start() {
      super.start();
      DebugLog.debugPrint("START HUD");
      // The meter needs the player to check for freezing and to trigger a full throw.
      this.throwingMeter.setPlayer(sc.getPlayerEntity());
      sc.setCameraView(3);
      // The third argument loops the music. The volume is then set to full for that same path.
      this.playSound("cemetery/music/cemetery_level_music.mp3", this, true, (byte)2);
      this.setSoundVolume("cemetery/music/cemetery_level_music.mp3", 1.0F);
      PanelManager.getInstance();
      PanelManager.getInstance().setRendererEnabled(true);
      // The first ambient sound comes 2 or 3 seconds after start. Each later one is scheduled from
      // processScheduledEvent.
      this.notifyMeIn(this.nextMoanDelay(), 6002, null);
   }

   public void stop() {
      super.stop();
      // Cancelling 6002 ends the ambient loop, which would otherwise re-arm itself on every
      // firing.
      this.cancelNotification(6002);
   }

   /**
    * Keys reach this switch only when the superclass has not taken them and input is not blocked.
    * Actions fire only when isDown is false, yet the listed keys report handled in both states.
    */
   public boolean guiKey(int keyCode, boolean isDown) {
      if (super.guiKey(keyCode, isDown)) {
         return true;
      } else if (sc.isCameraActive()) {
         return false;
      } else {
         Entity player;
         switch(keyCode) {
         case 9:
            if (!isDown) {
               Scores scores = (Scores)sc.getScript("Scores");
               scores.enterPanel(false);
            }

            return true;
         case 49:
         case 50:
         case 51:
         case 52:
            // Number keys 1-4 select a weapon slot
            if (!isDown) {
               player = sc.getPlayerEntity();
               // Subtracting 48 maps key codes 49 to 52 onto slots 1 to 4. A successful weapon
               // pick also unselects the current item.
               if (this.weaponManager.selectWeapon(player, keyCode - 48)) {
                  this.itemManager.unselect(player);
               }
            }

            return true;
         case 82:
         case 114:
            if (!isDown) {
               Entity currentItem = sc.getCurrentItem(sc.getPlayerName());
               if (currentItem != null) {
                  // Sends a "reload" property to the player's current item. Without a current item
                  // the key does nothing, though it still reports handled.
                  currentItem.setProperty(currentItem, (byte)3, "reload", null, 0, true, 0.0F);
               }
            }

            return true;
         case 91:
            if (!isDown) {
               // The item cycles first, so that refreshHUD redraws the new selection.
               this.itemManager.previousItem(sc.getPlayerEntity());
               this.refreshHUD();
            }

            return true;
         case 93:
            if (!isDown) {
               this.itemManager.nextItem(sc.getPlayerEntity());
               this.refreshHUD();
            }

            return true;
         default:
            return false;
         }
      }
   }

   public void guiMouseButtons(int button, boolean pressed, int modifiers, int count) {
      // Only pressed true acts: 353 steps to the next weapon and 354 to the previous one.
      if (pressed) {
         switch(button) {
         case 353:
            this.weaponManager.selectNextWeapon(sc.getPlayerEntity());
            break;
         case 354:
            this.weaponManager.selectPreviousWeapon(sc.getPlayerEntity());
         }
      }

   }

   /**
    * Shows or hides the timer and every manager's widgets together.
    */
   public void setHudVisible(boolean visible) {
      this.timerBox.setVisible(visible);
      this.timerLabel.setVisible(visible);
      this.healthManager.setVisible(visible);
      this.itemManager.setVisible(visible);
      this.weaponManager.setVisible(visible);
      this.throwingMeter.setMeterVisible(visible);
   }

   public void custom() {
      // The message type is the first int in the payload. Each handler reads the rest.
      this.handleHudMessage(sc.readInt());
   }

   /**
    * Each case reads its own payload from sc after the message type, so the number
    * and order of reads must match what the sender wrote.
    */
   protected void handleHudMessage(int hudCode) {
      super.handleHudMessage(hudCode);
      switch(hudCode) {
      case 1:
         // The payload is the id of the item to select.
         int itemId = sc.readInt();
         Entity player = sc.getPlayerEntity();
         this.itemManager.selectItem(player, itemId);
         this.refreshHUD();
         return;
      case 2:
         // This int is read and discarded only to keep the reads in step with the sender.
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
      // The payload is an item name, and the code acts only when that name is the player's current
      // item, which it casts to ThrowingWeaponBody. The first message starts a throw if the meter
      // is idle and the weapon has ammo or clips. A second message while throwing cancels it, so
      // repeated messages toggle the throw.
      case 4:
         String itemName = sc.readString();
         Entity throwingPlayer = sc.getPlayerEntity();
         Entity currentItem = sc.getCurrentItem(throwingPlayer.getEntityName());
         if (currentItem.getEntityName().equals(itemName)) {
            ThrowingWeaponBody throwingWeapon = (ThrowingWeaponBody)currentItem;
            if (!this.throwingMeter.isThrowing() && (throwingWeapon.getCurrentAmmo() != 0 || throwingWeapon.getCurrentClips() != 0)) {
               throwingWeapon.startLoadSound();
               this.throwingMeter.startThrow(TimeKeeper.getRawTime(), throwingWeapon);
            } else {
               this.throwingMeter.cancelThrow();
            }
         }
         break;
      case 7:
         Log.logInfo("SetHud: HUD_GAME_OVER");
         Scores scores = (Scores)sc.getScript("Scores");
         // Game over has no payload and opens the scores panel with true.
         scores.enterPanel(true);
         return;
      case 8:
         int health = sc.readInt();
         Log.logInfo((new StringBuffer()).append("SetHud: New player health is ").append(health).toString());
         // HealthManager clamps the health to 0 to 100 before drawing the meter.
         this.healthManager.setHealth(health);
         return;
      case 9:
         // The weapon id is read only when autoSwitchWeapon is set, so this message's payload is
         // consumed only in that case.
         PropertiesManager.getPropertiesManager();
         if (PropertiesManager.getBooleanProperty("client", "autoSwitchWeapon")) {
            // hudCode is reused for the new weapon's entity id.
            hudCode = sc.readInt();
            String weaponName = sc.getEntityName(hudCode);
            Log.logInfo((new StringBuffer()).append("SetHud: New player weapon is ").append(hudCode).toString());
            Entity playerEntity = sc.getPlayerEntity();
            // The player's currentItem is set to the weapon's name first. The weapon manager then
            // selects the slot that name maps to.
            playerEntity.setProperty(playerEntity, (byte)1, "currentItem", weaponName, 0, false, 0.0F);
            this.weaponManager.selectWeapon(playerEntity, this.weaponManager.getWeaponIndex(weaponName));
         }

         this.refreshHUD();
         return;
      case 12:
         String format = sc.readString();
         String firstArgument = sc.readString();
         String secondArgument = sc.readString();
         // Both arguments pass through getMessage before they fill the format. The highlight flag
         // is read but not used further, and the text shows for 3000 ms.
         String[] messageArguments = new String[]{sc.getMessage(firstArgument), sc.getMessage(secondArgument)};
         boolean highlight = sc.readBoolean();
         sc.showUI(sc.formatMessage(format, messageArguments), 3000L);
         return;
      case 19:
         Log.logInfo("SetHud: HUD_START_NEW_GAME");
         // Starting a new game closes the scores panel, advances to the next weapon and refills
         // the health meter.
         Scores scoresPanel = (Scores)sc.getScript("Scores");
         scoresPanel.leavePanel(true);
         this.weaponManager.selectNextWeapon(sc.getPlayerEntity());
         this.healthManager.setHealth(100);
         return;
      }

   }

   public void refreshHUD() {
      Entity player = sc.getPlayerEntity();
      // Inventory logging only. isType(256) affects the label printed, not what the managers
      // receive.
      DebugLog.debugPrint((new StringBuffer()).append("We have ").append(player.getInventoryCount()).append(" inventory items:").toString());

      int i;
      for(i = 0; i < player.getInventoryCount(); ++i) {
         Entity item = player.getInventoryItem(i);
         if (item.isType(256)) {
            DebugLog.debugPrint((new StringBuffer()).append("\t").append(i).append(" - weapon - ").append(item.getEntityName()).append(" of type ").append(item.getEntityType()).toString());
         } else {
            DebugLog.debugPrint((new StringBuffer()).append("\t").append(i).append(" - other - ").append(item.getEntityName()).append(" of type ").append(item.getEntityType()).toString());
         }
      }

      // Both managers rebuild their display from the player's current inventory.
      this.weaponManager.refresh(player);
      this.itemManager.refresh(player);
   }

   public void processScheduledEvent(int scheduleId, Object data) {
      super.processScheduledEvent(scheduleId, data);
      String sound;
      switch(scheduleId) {
      case 6002:
         sound = "";

         // Never play the same ambient sound twice in a row
         do {
            // If the player has moved between pools, the last sound cannot match, so this loop
            // ends on its first try.
            sound = this.pickMoanSound();
         } while(sound.equals(this.lastPlayerSound));

         this.lastPlayerSound = sound;
         float volume = this.randomVolume();
         DebugLog.debugPrint((new StringBuffer()).append("PLAYER SOUND ").append(sound).append(" volume=").append(volume).toString());
         this.setSoundVolume(sound, volume);
         this.playSound(sound, false, (byte)1);
         // The handler re-arms itself on every firing, so the loop runs until stop cancels 6002.
         this.notifyMeIn(this.nextMoanDelay(), 6002, null);
      }

      long now;
      // An identity comparison. Only events scheduled with FAST_TIMER_KEY as their data update the
      // throw meter and the weapon display.
      if (data == FAST_TIMER_KEY) {
         switch(scheduleId) {
         case 1:
            now = TimeKeeper.getRawTime();
            this.throwingMeter.updateMeter(now);
            this.weaponManager.refresh(sc.getPlayerEntity());
         default:
         }
      }

   }

   /**
    * timeLeft is in milliseconds. 125000 gives 125 s, shown as minutes 2 and seconds 5 through
    * getNumberFormat(). Minutes are not wrapped, so 3600000 shows 60 minutes.
    */
   protected void updateCountdown(long timeLeft) {
      // Integer division drops the remainder, so 125999 ms still shows 2:05.
      long seconds = timeLeft / 1000L;
      long secondsPart = seconds % 60L;
      long minutes = seconds / 60L;
      String text = (new StringBuffer()).append(this.getNumberFormat().format(minutes)).append(":").append(this.getNumberFormat().format(secondsPart)).toString();
      this.timerLabel.setText(text);
   }

   public void updateScore(int score, int position) {
      this.healthManager.setScore(score);
      this.healthManager.setPosition(position);
   }

   public void handleStateTransition(Short lastState, Short newState, Object data) {
      super.handleStateTransition(lastState, newState, data);
      // Switching on a Short unboxes it, so a null lastState throws NullPointerException.
      switch(lastState) {
      case 97:
         // Leaving state 97 selects weapon slot 1 and resets the skin. getPlayerSkin turns a
         // stored kart skin back into its player skin, so "ks_char_kennycart_01" becomes
         // "ks_char_kennyjeans_01".
         this.weaponManager.selectWeapon(sc.getPlayerEntity(), 1);
         DebugLog.debugPrint((new StringBuffer()).append("SetHUD cemetery Setting current item for ").append(sc.getPlayerEntity().getEntityName()).toString());
         sc.getPlayerEntity().setProperty(sc.getPlayerEntity(), (byte)1, "skin", GameUtil.getPlayerSkin(sc.getPropertyString(sc.getPlayerName(), "skin")), 0, false, 0.0F);
      default:
      }
   }

   /**
    * throwDuration becomes the time a throw takes to fill the meter.
    */
   void updateThrowMeter(long throwDuration) {
      this.throwingMeter.setThrowDuration(throwDuration);
   }

   /**
    * 2 + 2 × random lies in [2, 4) and is truncated to 2 or 3, so the delay is 2000 or 3000 ms.
    * For example, 3.7 gives 3000.
    */
   private long nextMoanDelay() {
      double random = 2.0D + 2.0D * Math.random();
      int wholeSeconds = (int)random;
      return (long)(wholeSeconds * 1000);
   }

   /**
    * The result lies in [0.3, 0.5). For example, random 0.5 gives 0.3 + 0.2 × 0.5 = 0.4.
    */
   private float randomVolume() {
      double random = Math.random();
      float max = 0.5F;
      float min = 0.3F;
      return (float)((double)min + (double)(max - min) * random);
   }

   private String pickMoanSound() {
      String cellName = sc.getPlayerEntity().getLocale().getCellName(sc.getPlayerEntity());
      List sounds;
      if (cellName.indexOf("catacomb") != -1) {
         sounds = this.ghostWhispers;
      } else {
         sounds = this.zombieMoans;
      }

      // Math.random() is below 1, so the index stays in 0 to size − 1. For example, size 3 with
      // 0.7 gives 2.
      int index = (int)((double)sounds.size() * Math.random());
      return (String)sounds.get(index);
   }

   private void addZombieMoan(String sound) {
      this.zombieMoans.add(sound);
   }

   private void addGhostWhisper(String sound) {
      this.ghostWhispers.add(sound);
   }

   boolean isThrowing() {
      return this.throwingMeter.isThrowing();
   }

   boolean isPlayerFrozen() {
      return sc.getPlayerEntity().isFrozen();
   }
}
