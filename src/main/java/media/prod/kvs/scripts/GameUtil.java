/*
 * Static helpers for starting a game session and for looking up skin and engine sound names from
 * fixed tables. startGame sets the standalone flags and the worldServer and client properties
 * before it asks the client context to load the locale, so the load runs with those settings in
 * place. The static initializer fills the skin pair list and the texture-to-sound map once, when
 * the class loads. After that they are only read. getKartSkin, getPlayerSkin and getEngineSound
 * search these tables.
 */
package media.prod.kvs.scripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import muse.client.ResourceBroker;
import muse.client.panel.PanelManager;
import muse.entity.Entity;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.character.Skin;
import muse.util.character.Texture;

public class GameUtil {
   /**
    * Only read through isCdBuild(); this class never assigns it after this initializer.
    */
   private static boolean cdBuild = false;
   private static boolean connectedToDatabase = true;
   /**
    * Raw list of SkinPair entries. The skin lookups scan it in insertion order, so an earlier pair
    * wins when a name appears twice.
    */
   private static final List kartSkins = new ArrayList();
   /**
    * Maps a full texture file name to an engine sound path. getEngineSound looks up the texture
    * name exactly as it is.
    */
   private static final Map engineSounds = new HashMap();

   private GameUtil() {
   }

   /**
    * Sets up the client, then loads locale localeName with ID localeId. standalone is the
    * standalone flag, hostAddress the host address or null, and isHost whether this client hosts.
    */
   public static void startGame(String localeName, String localeId, boolean standalone, String hostAddress, boolean isHost) {
      PanelManager.getInstance().stopPanelSound();
      PanelManager.getInstance().askWithTimeout(null, null, false, 4);
      DebugLog.debugPrint(new StringBuffer().append("Loading locale = ").append(localeName).append("  ID=").append(localeId).append(" standalone=").append(standalone).append(" ip=").append(hostAddress).append(" isHost=").append(isHost).toString());
      // Standalone mode also puts the resource broker offline, so both follow standalone together.
      Entity.isStandAlone = standalone;
      ResourceBroker.setOfflineMode(standalone);
      // The worldServer namespace is registered from its config file before any of its properties
      // are set.
      PropertiesManager.addNamespace("worldServer", "Trimorph/server/world.cfg", null);
      PropertiesManager.setProperty("worldServer", "enableCombat", "true");
      PropertiesManager.setProperty("worldServer", "maxPlayers", "8");
      PropertiesManager.getPropertiesManager();
      PropertiesManager.setProperty("worldServer", "startResourceServer", "false");
      PropertiesManager.getPropertiesManager();
      PropertiesManager.setProperty("worldServer", "startLoginServer", "false");
      PropertiesManager.getPropertiesManager();
      // Appending the boolean to an empty StringBuffer gives the text "true" or "false".
      // _skipLoginServer follows standalone, while _skipResourceServer is set to "true" in every
      // mode.
      PropertiesManager.setProperty("client", "_skipLoginServer", (new StringBuffer()).append("").append(standalone).toString());
      PropertiesManager.getPropertiesManager();
      PropertiesManager.setProperty("client", "_skipResourceServer", "true");
      PropertiesManager.getPropertiesManager();
      PropertiesManager.setProperty("client", "isHostServer", (new StringBuffer()).append("").append(isHost).toString());
      // Without a host address the locale is loaded locally, otherwise from the given host
      if (hostAddress == null) {
         PanelManager.getInstance().getClientContext().loadLevel(localeName, localeId);
      } else {
         PanelManager.getInstance().getClientContext().loadLevelWithOptions(localeName, localeId, hostAddress);
      }

   }

   /**
    * Tries texture slot 0 first and falls back to slot 1 only when slot 0 is missing or lacks
    * "mk_act_cart". For example, a slot 0 texture named "characters/mk_act_cart_03.jpg" returns
    * "supermarket/the_pink_pusher.wav". A matching name that has no map entry returns null without
    * a warning, and a null skin throws NullPointerException.
    */
   public static String getEngineSound(Skin skin) {
      Texture firstTexture = skin.getTexture(0);
      if (firstTexture != null && firstTexture.name.indexOf("mk_act_cart") > -1) {
         return (String)engineSounds.get(firstTexture.name);
      } else {
         Texture secondTexture = skin.getTexture(1);
         if (secondTexture != null && secondTexture.name.indexOf("mk_act_cart") > -1) {
            return (String)engineSounds.get(secondTexture.name);
         } else {
            // The fresh Throwable only carries the caller's stack trace into the warning log; it
            // is not thrown.
            DebugLog.warnWithException((new StringBuffer()).append("GameUtil.getEngineSound ").append(skin).append("  NO Texture bound yet!").toString(), new Throwable());
            return null;
         }
      }
   }

   /**
    * Accepts either half of a pair: "ks_char_kennyjeans_01" and "ks_char_kennycart_01" both give
    * "ks_char_kennycart_01". The first matching pair wins, and an unknown name gives null. A null
    * skinName throws NullPointerException.
    */
   public static String getKartSkin(String skinName) {
      for(int i = 0; i < kartSkins.size(); ++i) {
         GameUtil.SkinPair pair = (GameUtil.SkinPair)kartSkins.get(i);
         if (skinName.equals(pair.getPlayerSkin()) || skinName.equals(pair.getKartSkin())) {
            return pair.getKartSkin();
         }
      }

      return null;
   }

   /**
    * Works like getKartSkin but returns the player half, so "ks_char_croftcart_01" gives
    * "ks_char_femalecroft_01". Unlike getKartSkin, a null name is logged as a warning and gives
    * null instead of throwing.
    */
   public static String getPlayerSkin(String skinName) {
      if (skinName == null) {
         Log.logWarningException("PLAYER SKIN NULL - FIX ME", new NullPointerException());
         return null;
      } else {
         for(int i = 0; i < kartSkins.size(); ++i) {
            GameUtil.SkinPair pair = (GameUtil.SkinPair)kartSkins.get(i);
            if (skinName.equals(pair.getPlayerSkin()) || skinName.equals(pair.getKartSkin())) {
               return pair.getPlayerSkin();
            }
         }

         return null;
      }
   }

   public static boolean isCdBuild() {
      return cdBuild;
   }

   public static boolean isConnectedToDatabase() {
      return connectedToDatabase;
   }

   static {
      // Each pair is built with the player skin first and the kart skin second. The lookups match
      // either field, so the two names need not follow any naming pattern.
      kartSkins.add(new GameUtil.SkinPair("ks_char_kennyjeans_01", "ks_char_kennycart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_kennysatan_01", "ks_char_kennysatancart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_kennynavy_01", "ks_char_kennynavycart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_kennyblack_01", "ks_char_kennyblackcart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_spennyjeans_01", "ks_char_spennycart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_spennysheriff_01", "ks_char_spennysheriffcart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_spennywrestler_01", "ks_char_spennywrestlercart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_spennyblack_01", "ks_char_spennyblackcart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_femalecroft_01", "ks_char_croftcart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_femalevasquez_01", "ks_char_vasquezcart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_femaleskeleton_01", "ks_char_skeletoncart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_femalewarrior_01", "ks_char_warriorcart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_femaleninja_01", "ks_char_ninjacart_01"));
      kartSkins.add(new GameUtil.SkinPair("ks_char_femaleofficer_01", "ks_char_officercart_01"));
      // Keys include the "characters/" prefix and ".jpg" extension. A texture found by
      // getEngineSound must carry this exact full name, or the lookup yields null.
      engineSounds.put("characters/mk_act_cart_01.jpg", "supermarket/the_market_monster.wav");
      engineSounds.put("characters/mk_act_cart_02.jpg", "supermarket/the_silver_streaker.wav");
      engineSounds.put("characters/mk_act_cart_03.jpg", "supermarket/the_pink_pusher.wav");
      engineSounds.put("characters/mk_act_cart_04.jpg", "supermarket/the_aisleinator.wav");
      engineSounds.put("characters/mk_act_cart_05.jpg", "supermarket/the_squeaker.wav");
      engineSounds.put("characters/mk_act_cart_06.jpg", "supermarket/the_rusty_bucket.wav");
      engineSounds.put("characters/mk_act_cart_07.jpg", "supermarket/the_titan.wav");
      engineSounds.put("characters/mk_act_cart_08.jpg", "supermarket/the_penny_pincher.wav");
   }

   /**
    * Holds one player skin name and its kart skin name. Both are set only in the constructor, and
    * the getters return them unchanged.
    */
   private static class SkinPair {
      private String playerSkin;
      private String kartSkin;

      SkinPair(String playerSkin, String kartSkin) {
         this.playerSkin = playerSkin;
         this.kartSkin = kartSkin;
      }

      public String getPlayerSkin() {
         return this.playerSkin;
      }

      public String getKartSkin() {
         return this.kartSkin;
      }
   }
}
