/*
 * Runs the server side of a game round. When a round starts it registers a config namespace with
 * defaults, sets up or hides the numbered NPC entities as bots, starts the mission script for the
 * current locale, listens for world events and creates one cut-scene camera per cell. Client
 * messages arrive through custom() (player profiles) and custom2() (taunts), and the stored
 * profiles later drive voice-over messages. playerLoggedIn and playerLoggedOff keep playerQueue
 * and the ScoreManager in step; playerLoggedIn also sends HUD timer data and, in supermarket
 * locales, a start position. Many fields are scratch buffers shared between methods, so a method
 * that fills one must finish with it before another reuses it.
 */
package media.prod.kvs.scripts.generic.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import media.prod.kvs.scripts.GameUtil;

import muse.math.Vector3;
import muse.entity.Entity;
import muse.entity.WorldEvent;
import muse.locale.Cell;
import muse.locale.WorldEntryInfo;
import muse.util.PropertiesManager;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.WorldEventListener;
import muse.util.DebugLog;
import muse.util.script.ServerScript;

public class KVSGame extends ServerScript {

    /**
     * Bots come only from entities npc01 to npc07, because setupNpcs counts from 1 up to but not
     * including this value; a configured bot count of 8 or more is reset to 0.
     */
    private final int maxBots = 8;
    private final int voiceCount = 3;
    /**
     * 100 * (1/3) gives about 33.33, the width of each voice band in getRandomVoice.
     */
    private final float voiceStepPercent = 100 * (1f / voiceCount);
    private final int characterCount = 4;
    /**
     * Length of every scratch position, rotation and offset array below.
     */
    private final int vectorLength = 3;
    /**
     * 100 / 4 = 25, the width of each character band in randomCharacterIndex.
     */
    private final float characterStepPercent = (100f / characterCount);
    /**
     * Concatenated with a single-digit index, so entity names run from npc01 to npc07.
     */
    private final String npcEntityPrefix = "npc0";

    /**
     * Holds the Integer entity ids of logged-in human players in login order; its size decides the
     * supermarket start slot.
     */
    private List playerQueue = new ArrayList(maxBots);
    /**
     * Game time taken when start() runs with an empty queue; every joining client gets it for its
     * HUD timer.
     */
    private long gameStartTime = 0L;

    // Names of the bots
    private List femaleBotNames = new ArrayList();
    /**
     * Both name lists are refilled on each setupNpcs run and shrink as takeBotName hands names
     * out, so two bots never share a name within one setup.
     */
    private List maleBotNames = new ArrayList();
    /**
     * Shared by every random pick in this class.
     */
    private Random random = new Random();

    // Character names for current connected players
    private Map characterNames = new HashMap();

    // Voice overs of the chosen characters
    private Map voicePacks = new HashMap();

    // Utility arrays
    private float cellPosition[] = new float[vectorLength];
    /**
     * Scratch buffers reused by playerLoggedIn (start position and rotation) and
     * enableExternalCamera (entity position and rotation).
     */
    private float cameraPosition[] = new float[vectorLength];
    private float cameraRotation[] = new float[vectorLength];
    /**
     * One array used in turn as the ray end in checkCameraCollision, the collision offset, and the
     * camera look-at and orbit vectors.
     */
    private float offsetVector[] = new float[vectorLength];
    /**
     * Reused to build each ray end without allocating.
     */
    private Vector3 collisionTransform = new Vector3();
    /**
     * Scales a unit direction into a ray length of 180 units.
     */
    private final float halfTurnDegrees = 180;
    private muse.locale.Collision collisionTester = new muse.locale.Collision();
    /**
     * Filled with cell names and cleared again after each use.
     */
    private ArrayList cameraEntityNames = new ArrayList(2);

    // For createLoadEntity
    private String[] propertyKeys = new String[5];
    /**
     * Parallel key and value arrays passed to ensureCameraEntity; value i belongs to key i.
     */
    private String[] propertyValues = new String[5];

    /**
     * One listener instance serves the taunt animations of every player.
     */
    private IdleAnimationListener animationListener = new IdleAnimationListener();

    /**
     * Empties the profiles and the player queue; the bot name lists and the start time are reset
     * in start() instead.
     */
    public void initialize() {
        Log.logInfo("KVSGame: initialized called");
        characterNames.clear();
        voicePacks.clear();
        playerQueue.clear();
    }

    public void start() {
        Log.logInfo("KVSGame: Start the KVSGame script");
        // The game settings the client's game panels write; a dedicated server reads them here.
        PropertiesManager.addNamespace("kvs_game_properties", "Trimorph/server/kvs_game.cfg",
                new String[]{"_gameType", "FRAG", "_numBots", "0", "_gameTypeLimit", "0"});
        // Setup only runs while no player is queued, so a start() call after players have joined
        // leaves bots, missions, listeners and cameras as they were.
        if (playerQueue.isEmpty()) {
            gameStartTime = TimeKeeper.getGameTime();
            // Bots are set up before the mission script is started.
            setupNpcs();
            loadMissionScript();

            // Listeners which are needed for all the maps
            sc.registerForEventType(this, 9, 0);
            // Event types 9, 16 and 24 have cases in processWorldEvent; type 5 has no case there
            // and is ignored by it.
            sc.registerForEventType(this, 16, 0);
            sc.registerForEventType(this, 5, 0);
            sc.registerForEventType(this, 24, 0);

            // Receiving less damage from fall
            sc.getLocaleMind().setBaseFallDamage(0f);
            // Together these set the base fall damage to 0 and allow falls up to speed 10 without
            // damage.
            sc.getLocaleMind().setMaxFallSpeedWithoutDamage(10f);

            // Create the cut-scene cameras
            ensureCameraEntities();

        }
    }

    /**
     * ensure existence of the cameras
     */
    private void ensureCameraEntities() {
        // The keys are fixed; only value 0 (cell name) and value 1 (position) change per cell.
        propertyKeys[0] = "cell";
        propertyKeys[1] = "position";
        propertyKeys[2] = "skin";
        propertyKeys[3] = "hidden";
        propertyKeys[4] = "collisionType";

        // Every camera gets an empty skin, stays visible and uses collision type 0.
        propertyValues[2] = "";
        propertyValues[3] = "false";
        propertyValues[4] = "0";

        String entityName;
        String camName;
        Cell cell;

        // One camera entity per cell
        cameraEntityNames.clear();
        // Each cell name also becomes the cell property of its camera.
        sc.getCellNames(cameraEntityNames);
        for (int i = 0; i < cameraEntityNames.size(); i++) {
            entityName = (String) cameraEntityNames.get(i);

            propertyValues[0] = entityName;
            // Long cell names are cut to their last 16 characters by toCameraName.
            camName = toCameraName(entityName);
            cell = sc.getCellByName(entityName);
            if (cell != null) {
                cellPosition[0] = cell.x;
                cellPosition[1] = cell.y;
                cellPosition[2] = cell.z;
                // Position is written as x|y|z; a cell at (10, 0, -5) gives "10.0|0.0|-5.0".
                propertyValues[1] = "" + cellPosition[0] + "|" + cellPosition[1] + "|" + cellPosition[2];
            }
            
            // Camera settings are applied on every run, whether the camera already existed or was
            // just loaded.
            if (!ensureCameraEntity(camName, "CutSceneCamera", propertyKeys, propertyValues)) {
                DebugLog.warn("KVSGame.ensureRequiredEntities: Could NOT create "+camName);
            }
            else {
                sc.setPropertyString(camName, "rotationScheme", "lookat");
                sc.setPropertyFloat(camName, "lookAtSpeed", .1f);
                sc.setPropertyBoolean(camName, "widescreen", true);
                sc.setPropertyInt(camName, "fov", 45);
            }
        }
        // Leaves the shared list empty for enableExternalCamera.
        cameraEntityNames.clear();

    }

    public void custom() {
        // The first int is a message subtype; only 2, the profile message, is handled, and other
        // subtypes are skipped without reading the rest.
        int type = sc.readInt();
        switch (type) {
            // messages sent from the client
            case 2:
                Log.logInfo("KVSGame.custom - server received CUSTOM_SEND_PROFILE");

                // The three fields must be read in the order the client wrote them: player name,
                // character name, voice pack number. A second profile for the same player replaces
                // the first in both maps.
                String playerName = sc.readString();
                String characterName = sc.readString();
                int voicePackNumber = sc.readInt();

                // store chosen character of the player
                characterNames.put(playerName, characterName);
                // store set of voices for the character
                voicePacks.put(playerName, new Integer(voicePackNumber));

                Log.logInfo("KVSGame.custom - received: playerName=" + playerName);
                Log.logInfo("KVSGame.custom - received: characterName=" + characterName);
                Log.logInfo("KVSGame.custom - received: voicePackNumber=" + voicePackNumber);
                break;
            default:
                break;
        }
    }

    /**
     * Get the character name associated to the player
     */
    public String getCharacterNameProfile(String playerName) {
        // Returns null for a name with no profile, which custom2 checks before sending a voice
        // over; bots get an entry in setupNpcs.
        return (String) characterNames.get(playerName);
    }

    /**
     * Get the voice over set-number associated to the player
     */
    public int getVoiceOverProfile(String playerName) {
        // Falls back to pack 1 with a warning when the name has no profile.
        Integer temp = (Integer) voicePacks.get(playerName);
        if (temp != null)
            return temp.intValue();
        else {
            Log.logWarning("KVSGame.getVoiceOverProfile - player=" + playerName + " has no voice pack selected!");
            return 1;
        }
    }

    /**
     * Get a random selection of the voice pack
     */
    public int getRandomVoice() {
        // Maps a value in 0..99 onto voices 1 to voiceCount, with band edges at 33.33 and 66.67:
        // 0..33 gives 1, 34..66 gives 2, 67..99 gives 3. For example, 50 gives 2.
        int randomizedPercent = Math.abs(random.nextInt()) % 100;
        for (int i = 1; i <= voiceCount; i++)
            if (randomizedPercent <= i * voiceStepPercent)
                return i;
        return 1;
    }

    public String getRandomKartTexture() {
        // Gives 0..7, shifted to 1..8, so a draw of 4 produces "characters/mk_act_cart_05.jpg".
        int randomizedPercent = Math.abs(random.nextInt()) % 8;
        randomizedPercent = randomizedPercent + 1;

        return "characters/mk_act_cart_0" + randomizedPercent + ".jpg";
    }

    public void custom2() {
        // Subtype 1 is a taunt carrying the taunting player's name; other subtypes are ignored.
        int type = sc.readInt();
        switch (type) {
            // taunt
            case 1:

                String playerName = sc.readString();

                // Add a taunt event
                ScoreSheet scoreSheet = ((ScoreManager) sc.getScript("ScoreManager")).getScoreSheet(sc.getEntityIdByName(playerName));
                // The score sheet is found through the player's entity id; a missing sheet only
                // skips counting the taunt.
                if (scoreSheet != null) {
                    scoreSheet.addTaunt();
                }

                Log.logInfo("WasteballMission - custom2 : player=" + playerName + " is doing a taunt");

                // The voice line is random for each taunt, while the character and pack come from
                // the stored profile.
                int voice = this.getRandomVoice();
                String characterName = this.getCharacterNameProfile(playerName);
                if (characterName != null) {
                    int voicePack = this.getVoiceOverProfile(playerName);
                    // instruction, voice over number, character name, char voice pack
                    sc.runRemoteScript("ControlVoiceOver", 8);
                    // Payload order: instruction 1, voice number, character name, voice pack.
                    sc.writeInt(1);
                    sc.writeInt(voice);
                    sc.writeString(characterName);
                    sc.writeInt(voicePack);
                    sc.sendOutputCDU();
                } else {
                    // Without a profile the taunt is still counted, but no voice over is sent.
                    Log.logWarning("KVSGame.custom2 - Voice over taunt no character name profile found!");
                }

                break;
            default:
                break;
        }
    }

    public void processWorldEvent(WorldEvent wEvent) {
        switch (wEvent.getType()) {
            case 9:
                // For boundary crossings, paramA is only logged.
                Log.logInfo("KVSGame:  BOUNDARY CROSSED world event received with paramA: " + wEvent.paramA);
                break;
            case 16:
                Log.logInfo("KVSGame:  PICKED_UP world event received with paramG: " + wEvent.paramG);
                // paramA is taken as the points value shown in the producer's HUD.
                sendPickupMessage(wEvent.producerEID, wEvent.paramA);
                break;
            case 24:
                Log.logInfo("KVSGame:  ACTIVATE world event received from: " + wEvent.paramG + " on " + wEvent.paramH);
                sc.runRemoteScript("SetHud", 7);
                // Sends instruction 4 with the activating name paramG to the client script of the
                // entity named paramH.
                sc.writeInt(4);
                sc.writeString(wEvent.paramG);
                sc.controlClientScriptByName(wEvent.paramH);
                break;

        }

    }

    public void playerLoggedOff(int eid) {
        // remove the player of the game in the ScoreManager
        Log.logInfo("KVSGame: Removing player - " + sc.getEntityName(eid));
        // Wrapping the id in an Integer calls List.remove(Object), which removes the matching id
        // rather than the element at index eid.
        playerQueue.remove(new Integer(eid));
        ((ScoreManager) sc.getScript("ScoreManager")).removePlayer(eid);
    }

    /**
     * return list of the user's EIDs in this game
     */
    public List getPlayerQueue() {
        // Returns the live list, so callers see later logins and logoffs and can change it.
        return playerQueue;
    }

    public void playerLoggedIn(int eid) {
        // add the player on the game in the ScoreManager
        Log.logInfo("KVSGame: New player - " + sc.getEntityName(eid));
        // Added before the lookups below, so playerQueue.size() already counts this player when
        // the start slot is computed.
        playerQueue.add(new Integer(eid));

        Entity playerEntity = sc.getLocaleMind().getEntity(eid);

        // listen to the taunt animations
        sc.registerForAnimationEvent(animationListener, playerEntity.getEntityName(), "TBUTT");
        // The same listener is registered for the three taunt animations so it can switch the
        // player back to a looping IDLE1 on a subtype 20 event.
        sc.registerForAnimationEvent(animationListener, playerEntity.getEntityName(), "TFINGER");
        sc.registerForAnimationEvent(animationListener, playerEntity.getEntityName(), "TBLOW");

        // Sending enter cell message
        String cellName = sc.getLocaleName();
        // Only this player's client gets the enter message with the locale name.
        sc.runRemoteScript("ControlVoiceOver", 7);
        sc.writeInt(1);
        sc.writeString(cellName);
        sc.controlClientScriptFor(eid);

        // insert user in the score manager with the start score
        ((ScoreManager) sc.getScript("ScoreManager")).addPlayer(eid, getStartingScore());

        // reset the counter
        sc.runRemoteScript("SetHud", 7);
        
        // Both branches write instruction 13, a time limit in milliseconds and gameStartTime; only
        // TIME games send a non-zero limit.
        String gameType = PropertiesManager.getStringProperty("kvs_game_properties", "_gameType");
        if(gameType.equals("TIME"))
        {
            String limit = PropertiesManager.getStringProperty("kvs_game_properties", "_gameTypeLimit");
            // A limit that is not a number makes Integer.parseInt throw NumberFormatException.
            int minutes = Integer.parseInt(limit);
            
            sc.writeInt(13);
            // The product is computed in int arithmetic and widened to long; a limit of 5 minutes
            // sends 5*60*1000 = 300000.
            sc.writeLong(minutes*60*1000);
            sc.writeLong(gameStartTime);
            sc.controlClientScriptFor(eid);
        }
        else {
            sc.writeInt(13);
            // A limit of 0 is sent for FRAG and for any other non-TIME type.
            sc.writeLong(0);
            sc.writeLong(gameStartTime);
            sc.controlClientScriptFor(eid);
        }

        // Re-position the player
        if(sc.getLocaleName().startsWith("supermarket")) {
            // Human slots follow the bots: with 3 bots the first human makes the queue size 1,
            // giving index 3 and entry "StartPosition03"; the second human gets index 4.
            int index = PropertiesManager.getIntProperty("kvs_game_properties", "_numBots") + playerQueue.size() - 1;
            WorldEntryInfo starterInfo = sc.getLocaleMind().getWorldEntry("StartPosition0"+index);
            // cameraPosition and cameraRotation serve here only as output buffers for the entry's
            // position and rotation.
            sc.teleportEntityByName(playerEntity.getEntityName(), starterInfo.getPosition(cameraPosition),
                                    starterInfo.getRotation(cameraRotation), starterInfo.getCell(), 2L);
            // Collision type 1 is set after the teleport.
            sc.setPropertyInt(playerEntity.getEntityName(), "collisionType", 1);
        }

    }

    private void sendPickupMessage(int producerEid, int points) {
        // Instruction 1 followed by the points goes to the client script of the producing entity,
        // whose name is looked up from its id.
        sc.runRemoteScript("SetHud", 7);
        sc.writeInt(1);
        sc.writeInt(points);
        sc.controlClientScriptByName(sc.getEntityName(producerEid));
    }

    private int getStartingScore() {
        // Residence players start on 2000; wasteball, cemetery and any other locale start on 0.
        // Locale matching ignores case.
        int startScore = 0;
        String cellname = sc.getLocaleName();
        if (cellname.equalsIgnoreCase("residence"))
            startScore = 2000;
        else if (cellname.equalsIgnoreCase("wasteball"))
            startScore = 0;
        else if (cellname.equalsIgnoreCase("cemetery"))
            startScore = 0;

        return startScore;
    }

    private void loadMissionScript() {
        // The three named locales match ignoring case, but the supermarket test is a
        // case-sensitive prefix. Any locale starting with "supermarket" gets the market mission,
        // and a locale matching none starts no mission.
        String cellname = sc.getLocaleName();

        Log.logInfo("KVSGame: Loading mission scripts for " + cellname);
        if (cellname.equalsIgnoreCase("residence")) {
            sc.controlScript("ResidenceMission", 2);
        } else if (cellname.equalsIgnoreCase("wasteball")) {
            sc.controlScript("WasteballMission", 2);
        } else if (cellname.equalsIgnoreCase("cemetery")) {
            sc.controlScript("CemeteryMission", 2);
        } else if (cellname.startsWith("supermarket")) {
            sc.controlScript("MarketMission", 2);
        }
    }

    private int randomCharacterIndex() {
        // Picks characters 1 to 4 in 25-point bands: 0..25 gives 1, 26..50 gives 2, 51..75 gives
        // 3, 76..99 gives 4. For example, 60 gives 3.
        int randomizedPercent = Math.abs(random.nextInt()) % 100;

        for (int i = 1; i <= characterCount; i++)
            if (randomizedPercent <= i * characterStepPercent)
                return i;
        return 1;
    }

    private String getCharacterName(int index) {
         // Any index outside 1..4 gets the same name as index 1.
         switch (index) {
            case 1:
                return "kenny";
            case 2:
                return "spenny";
            case 3:
                return "miriam";
            case 4:
                return "kristen";
            default:
                return "kenny";
         }
    }

    private String getSexForCharacter(int characterIndex) {
        // Indices 1 and 2 are male; every other value, including out-of-range ones, counts as
        // female.
        if (characterIndex == 1 || characterIndex == 2) {
            return "MALE";
        } else {
            return "FEMALE";
        }
    }

    private String pickCharacterSkin(int characterIndex) {
        // An index outside 1..4 keeps this default skin, because no switch below changes it.
        String skinName = "ks_char_kennyjeans_01";
        int randomizedPercent = 0;
        // Draws one of three skins for the character and retries up to 26 times until it finds one
        // no other bot has in this setup. If all three are taken, as for a fourth bot with the
        // same character, the last draw is kept and the skin is shared.
        for (int tries = 0; tries < 26; tries++) {
            randomizedPercent = Math.abs(random.nextInt()) % 3;
            if (characterIndex == 1) {
                switch (randomizedPercent) {
                    case 0:
                        skinName = "ks_char_kennyjeans_01";
                        break;
                    case 1:
                        skinName = "ks_char_kennysatan_01";
                        break;
                    case 2:
                        skinName = "ks_char_kennynavy_01";
                        break;
                }
            } else if (characterIndex == 2) {
                switch (randomizedPercent) {
                    case 0:
                        skinName = "ks_char_spennyjeans_01";
                        break;
                    case 1:
                        skinName = "ks_char_spennysheriff_01";
                        break;
                    case 2:
                        skinName = "ks_char_spennywrestler_01";
                        break;
                }
            } else if (characterIndex == 3) {
                switch (randomizedPercent) {
                    case 0:
                        skinName = "ks_char_femaleofficer_01";
                        break;
                    case 1:
                        skinName = "ks_char_femalewarrior_01";
                        break;
                    case 2:
                        skinName = "ks_char_femaleninja_01";
                        break;
                }
            } else if (characterIndex == 4) {
                switch (randomizedPercent) {
                    case 0:
                        skinName = "ks_char_femaleskeleton_01";
                        break;
                    case 1:
                        skinName = "ks_char_femalevasquez_01";
                        break;
                    case 2:
                        skinName = "ks_char_femalecroft_01";
                        break;
                }
            }
            if (!usedCharacterSkins.contains(skinName)) {
                break;
            }
        }
        // The result is recorded even when it is a repeat, so later calls see it too; setupNpcs
        // clears the list when it is done.
        usedCharacterSkins.addElement(skinName);
        return skinName;
    }

    /**
     * Skins handed out during the current setupNpcs run; empty between runs.
     */
    private Vector usedCharacterSkins = new Vector();

    private int pickVoiceNumber() {
        // Voice packs use the same three-band draw as taunt voices.
        return getRandomVoice();

    }

    private void fillBotNames() {
        // Seven female and eight male names; with at most seven bots per setup, one refill per
        // setup covers every bot of either sex.
        femaleBotNames.add("Alice");
        femaleBotNames.add("Beth");
        femaleBotNames.add("Clara");
        femaleBotNames.add("Dana");
        femaleBotNames.add("Emma");
        femaleBotNames.add("Fiona");
        femaleBotNames.add("Grace");

        maleBotNames.add("Adam");
        maleBotNames.add("Bruno");
        maleBotNames.add("Carl");
        maleBotNames.add("David");
        maleBotNames.add("Evan");
        maleBotNames.add("Frank");
        maleBotNames.add("Gavin");
        maleBotNames.add("Hugo");
    }

    private String takeBotName(String sex) {
        String botName = null;
        // Anything other than "MALE" (ignoring case) takes a female name.
        if (sex.equalsIgnoreCase("MALE")) {
            if (maleBotNames.size() > 0) {
                // The index falls in 0..size-1 of the current list.
                int nameIndex = Math.abs(random.nextInt()) % maleBotNames.size();
                botName = (String)maleBotNames.get( nameIndex );
                // must remove the name from the list
                maleBotNames.remove(nameIndex);                
            } else {
                Log.logWarning("KVSGame.getBotRandomName - MALE bots names list is empty!");
                // An empty list yields the fixed name "npc" and leaves the list unchanged.
                return "npc";
            }

        } else {
            if (femaleBotNames.size() > 0) {
                int nameIndex = Math.abs(random.nextInt()) % femaleBotNames.size();
                botName = (String)femaleBotNames.get( nameIndex );
                // must remove the name from the list
                femaleBotNames.remove(nameIndex);                
            } else {
                Log.logWarning("KVSGame.getBotRandomName - FEMALE bots names list is empty!");
                return "npc";
            }
        }
        return botName;
    }

    private void setupNpcs() {
        // The lists are cleared even for the residence, so no names from an earlier setup remain.
        femaleBotNames.clear();
        maleBotNames.clear();

        String worldName = sc.getLocaleName();
        // Returning here also skips hiding, so residence NPC entities keep their current
        // properties and get no score entries.
        if (worldName.startsWith("residence")) // no bots in the residence
            return;

        fillBotNames();

        // Read from the namespace registered in start(), whose default is 0 bots.
        int numBots = PropertiesManager.getIntProperty("kvs_game_properties", "_numBots");

        // Add NPCs to the score manager
        ScoreManager scoreManager = (ScoreManager) sc.getScript("ScoreManager");

        // Valid counts are 0 to 7; anything else becomes 0, which hides every NPC entity found.
        if (numBots < 0 || numBots >= maxBots) {
            Log.logWarning("Invalid numBots value in world.cfg.  NPCs will all be hidden.");
            numBots = 0;
        }

        // Stays empty for a locale without a listed behaviour class.
        String behaviourClassName = "";

        if (sc.getLocaleName().equals("wasteball"))
            behaviourClassName = "media.prod.kvs.ai.wasteball.BehavWasteball";
        else if (sc.getLocaleName().equals("cemetery"))
            behaviourClassName = "media.prod.kvs.ai.cemetery.BehavCemetery";
        else if (sc.getLocaleName().startsWith("supermarket"))
            behaviourClassName = "media.prod.kvs.ai.supermarket.BehavSupermarket";

        // Indices 1 to numBots become bots; existing entities above numBots are hidden, and
        // missing ones are only logged.
        for (int i = 1; i < maxBots; i++) {
            String npcName = npcEntityPrefix + i;
            int npcEid = sc.getEntityIdByName(npcName);

            if (npcEid != 0) {
                if (i <= numBots) {
                    // Bots join the ScoreManager with the same starting score as players.
                    scoreManager.addPlayer(npcEid, getStartingScore());

                    int characterIndex = randomCharacterIndex();
                    String skinName = pickCharacterSkin(characterIndex);
                    // In supermarket locales the chosen skin is swapped for its kart skin through
                    // GameUtil.
                    if (sc.getLocaleName().startsWith("supermarket"))
                        skinName = GameUtil.getKartSkin(skinName);

                    sc.setPropertyString(npcName, "skin", skinName);

                    String sex = getSexForCharacter(characterIndex);
                    sc.setPropertyString(npcName, "sex", sex);
                    // The sex derived from the character index decides which name list the bot
                    // draws from.
                    String botName = takeBotName(sex);
                    sc.setPropertyString(npcName, "focusInfo", botName);
                    sc.setPropertyString(npcName, "name", botName);

                    // map character name to bot name
                    characterNames.put(botName, getCharacterName(characterIndex));

                    // pick a random set of character voice files and map to bot name
                    voicePacks.put(botName, new Integer(pickVoiceNumber()));

                    // give random texture for kart
                    if (sc.getLocaleName().startsWith("supermarket"))
                        sc.setPropertyString(botName, "kartTexture", getRandomKartTexture());

                    // Every bot gets the behaviour class chosen by locale before the loop.
                    sc.setPropertyString(botName, "behaviour", behaviourClassName);
                } else {
                    // Hiding applies only to found entities beyond the configured count.
                    sc.setPropertyBoolean(npcName, "hidden", true);
                }
            } else {
                Log.logWarning("NPC entity " + npcName + " not found.  NPC will not be loaded.");
            }
        }

        // done with the skins. Clear them out.
        usedCharacterSkins.clear();
    }

    /**
     * cast a ray from the actor's position in the given direction, turned by the actor's yaw;
     * on a hit, the offset back from the hit point is stored and true is returned
     */
    private boolean checkCameraCollision(float yaw,float pitch,float[] localPos,float[] localRot,Cell localCell,Entity playerEntity,float[] offset) {
        boolean collision = false;
        // startPosition is the caller's position array itself, so adjustments the caller makes
        // between calls move the start of the next ray.
        float[] startPosition = localPos;
        // endPosition is the shared offsetVector. Callers also pass offsetVector as offset, so a
        // hit overwrites the ray end with the offset, each component after it is read.
        float[] endPosition = offsetVector;
        float[] intersection = new float[3];

        // The direction (yaw, 0, pitch) is scaled by 180: (1, 0) gives (180, 0, 0) and (-1, 1)
        // gives (-180, 0, 180). It is then turned by the entity's Y rotation and shifted to its
        // position.
        collisionTransform.set(yaw*halfTurnDegrees,0f,pitch*halfTurnDegrees);
        collisionTransform.rotateY(localRot[1]);
        collisionTransform.add(localPos);

        collisionTransform.toFloats(endPosition);

        // On a hit, the intersection point decides the offset; on a miss, the offset is zeroed and
        // false is returned.
        if( sc.checkRay(collisionTester, localCell.cellID,startPosition,endPosition,playerEntity,0) ) {
            collisionTester.getIntersection(intersection);
            // Adds a 10-unit margin pointing toward the origin on X and Z: a start x of 250 gives
            // -10, while a start x of -40 or 0 gives 10.
            float minDistOnX = (startPosition[0] > 0) ? -10 : 10;
            float minDistOnZ = (startPosition[2] > 0) ? -10 : 10;
            // The offset is the hit point minus the ray end plus the margin; a hit at x 300 with
            // end x 430 and start x 250 gives 300 - 430 - 10 = -140. Y gets no margin.
            offset[0] = intersection[0] - endPosition[0] + minDistOnX;
            offset[1] = intersection[1] - endPosition[1];
            offset[2] = intersection[2] - endPosition[2] + minDistOnZ; 
            return true;
        }
        offset[0]=offset[1]=offset[2]=0;
        return collision;
    }

    /**
     * moves the entity away from nearby obstacles and lets its cell camera orbit around it,
     * or deactivates all cell cameras
     */
    public void enableExternalCamera(String entityName, boolean enabled)
    {
        // collX and collZ count hits along each axis; the axis rays add to one counter and the
        // diagonal rays add to both.
        if(enabled) {
            // even to avoid one-side
            // even to avoid corner problem without using diagonals
            int collX = 0;
            int collZ = 0;

            String localCellName = sc.getPropertyString(entityName, "cell");
            if (localCellName != null)
            {
                Cell localCell = sc.getCellByName(localCellName);
                if (localCell != null)
                {
                    // Entities of type 4 lose their behaviour class, and every entity is put into
                    // IDLE1, before the camera starts.
                    Entity playerEntity = sc.getEntityByName(entityName);
                    if (playerEntity.isType(4)) {
                        sc.setPropertyString(entityName, "behaviour", "");
                    }
                    sc.setPropertyString(entityName, "animation", "IDLE1");
                    
                    String camName = toCameraName(localCellName);
                    // The entity's position and rotation go into the shared scratch arrays, and
                    // the position is then moved by each applied collision offset.
                    sc.getPropertyFloatArray(entityName, "position", cameraPosition);
                    sc.getPropertyFloatArray(entityName, "rotation", cameraRotation);

                    // The eight rays run in a fixed order: front, back, right, left, then the four
                    // diagonals. Each later ray starts from the position already moved by earlier
                    // hits.
                    if (checkCameraCollision(0,1,cameraPosition,cameraRotation,localCell, playerEntity,offsetVector)) { // front
                        DebugLog.debugPrint("*************Camera collided with z+ axis! min distance = "+offsetVector[2]);
                        collZ++;
                        cameraPosition[0]+=offsetVector[0];
                        cameraPosition[2]+=offsetVector[2];
                    }
                    if (checkCameraCollision(0,-1,cameraPosition,cameraRotation,localCell, playerEntity,offsetVector)) { // back
                        DebugLog.debugPrint("*************Camera collided with z- axis! min distance = "+offsetVector[2]);
                        collZ++;
                        // A second hit on the same axis is counted but not applied: if front and
                        // back both hit, collZ becomes 2 and only the front offset moves the
                        // entity.
                        if(collZ<2) {
                            cameraPosition[0]+=offsetVector[0];
                            cameraPosition[2]+=offsetVector[2];
                        }
                    }
                    if (checkCameraCollision(1,0,cameraPosition,cameraRotation,localCell, playerEntity,offsetVector)) { // right
                        DebugLog.debugPrint("*************Camera collided with x+ axis!");
                        collX++;
                        cameraPosition[0]+=offsetVector[0];
                        cameraPosition[2]+=offsetVector[2];
                    }
                    if (checkCameraCollision(-1,0,cameraPosition,cameraRotation,localCell, playerEntity,offsetVector)) { // left
                        DebugLog.debugPrint("*************Camera collided with x- axis!");
                        collX++;
                        if(collX<2) {
                            cameraPosition[0]+=offsetVector[0];
                            cameraPosition[2]+=offsetVector[2];
                        }
                    }
                    if (checkCameraCollision(1,1,cameraPosition,cameraRotation,localCell, playerEntity,offsetVector)) { // topright
                        collX++;
                        collZ++;
                        DebugLog.debugPrint("*************Camera collided with x,z axis!");
                        // Once either counter reaches 2, no diagonal offset is applied.
                        if(collX<2&&collZ<2) {
                            cameraPosition[0]+=offsetVector[0];
                            cameraPosition[2]+=offsetVector[2];
                        }
                    }
                    if (checkCameraCollision(1,-1,cameraPosition,cameraRotation,localCell, playerEntity,offsetVector)) { // bottomright
                        collX++;
                        collZ++;
                        DebugLog.debugPrint("*************Camera collided with x,z- axis!");
                        if(collX<2&&collZ<2) {
                            cameraPosition[0]+=offsetVector[0];
                            cameraPosition[2]+=offsetVector[2];
                        }
                    }
                    if (checkCameraCollision(-1,1,cameraPosition,cameraRotation,localCell, playerEntity,offsetVector)) { // topleft
                        collX++;
                        collZ++;
                        DebugLog.debugPrint("*************Camera collided with -x,z axis!");
                        if(collX<2&&collZ<2) {
                            cameraPosition[0]+=offsetVector[0];
                            cameraPosition[2]+=offsetVector[2];
                        }
                    }
                    if (checkCameraCollision(-1,-1,cameraPosition,cameraRotation,localCell, playerEntity,offsetVector)) { // bottomleft
                        collX++;
                        collZ++;
                        DebugLog.debugPrint("*************Camera collided with -x,z- axis!");
                        if(collX<2&&collZ<2) {
                            cameraPosition[0]+=offsetVector[0];
                            cameraPosition[2]+=offsetVector[2];
                        }
                    }


                    // The entity is teleported to the adjusted position even when no ray hit.
                    sc.teleportEntityByName(entityName, cameraPosition, cameraRotation, localCellName, 2L);

                    // look-at and orbit offsets
                    if (collX<2&&collZ<2) {
                        // With fewer than two hits per axis, the camera looks at the entity origin
                        // and orbits at (-140, 0, 120).
                        offsetVector[0] = 0;
                        offsetVector[1] = 0;
                        offsetVector[2] = 0;
                        sc.setPropertyFloatArray(camName, "lookAtDelta", offsetVector);
                        offsetVector[0] = -140;
                        offsetVector[1] = 0;
                        offsetVector[2] = 120;

                    }
                    else { // pan more to the top of the head
                        // With two or more hits on an axis, the look-at point is raised by 70 and
                        // the orbit is closer, at (-50, 70, 0).
                        offsetVector[0] = 0;
                        offsetVector[1] = 70;
                        offsetVector[2] = 0;
                        sc.setPropertyFloatArray(camName, "lookAtDelta", offsetVector);
                        offsetVector[0] = -50;
                        offsetVector[1] = 70;
                        offsetVector[2] = 0;
                    }
                    // orbiting
                    sc.setPropertyString(camName, "lookAtEntity", entityName);
                    sc.setPropertyString(camName, "orbitEntity", entityName);
                    sc.setPropertyString(camName, "positionScheme", "orbit");
                    sc.setPropertyFloat(camName, "orbitAngularSpeed", 20f);

                    // offsetVector still holds the orbit vector from the branch above.
                    sc.setPropertyFloatArray(camName, "orbitVector", offsetVector);

                    // enabled is true on this path, so this activates the camera.
                    sc.setPropertyBoolean(camName, "active", enabled);
                }
            }
        } else {
            // de-activate the currently controlled cameras
            cameraEntityNames.clear();
            // Disabling turns off every cell's camera, not only the one this entity used, and does
            // not use the entity name.
            sc.getCellNames(cameraEntityNames);
            for (int i = 0; i < cameraEntityNames.size(); i++) {
                String camName = toCameraName((String)cameraEntityNames.get(i));
                sc.setPropertyBoolean(camName, "active", false);
            }
            cameraEntityNames.clear();
        }
    }

    private String toCameraName( String cellName ) {
        // if cellName is too long, use the last 16 chars
        int len = cellName.length();
        String camName;
        // Keeps camera names to at most 20 characters: "supermarket_aisle_02" (20 characters)
        // becomes "cam_rmarket_aisle_02".
        if ( len > 16 ) {
            camName = "cam_" + cellName.substring( len - 16 );
        } else {
            camName = "cam_" + cellName;
        }
        return camName;
    }

    /**
     * returns true if the entity exists or could be created and loaded
     */
    private boolean ensureCameraEntity(String entityName, String className, String[] keys, String[] values) {
        // An existing entity counts as success, and no properties are reapplied to it.
        if (sc.getEntityByName(entityName) != null) {
            return true;
        }
        DebugLog.debugPrint("KVSGame[createLoadEntity]: creating new entity = " + entityName);
        // The entity must load before it is attached as a child; a failed load returns false
        // without attaching.
        if (sc.loadEntity(entityName, className, keys, values)) {
            return sc.loadEntityAsChild(entityName, true);
        }
        return false;
    }

    private static class IdleAnimationListener implements WorldEventListener {
        public void handleWorldEvent( WorldEvent event ) {
            // Only subtype 20 events are acted on.
            if ( event.getSubType() == 20 ) {
                String targetName = event.paramH; // target of the world event
                // The animation check means only a taunt is replaced; other animations on the same
                // entity keep running.
                String currAnimation = sc.getEntityByName(targetName).getCurrentAnimationName();
                if ( ( currAnimation.equals( "TBUTT" ) ) ||
                     ( currAnimation.equals( "TFINGER" ) ) ||
                     ( currAnimation.equals( "TBLOW" ) ) ) {
                    // loop is set before the animation switch, so IDLE1 plays looping.
                    sc.setPropertyBoolean( targetName, "loop", true );
                    sc.setPropertyString( targetName, "animation", "IDLE1" );
                }
            }
        }

        /**
         * Reports 0 as the listener's entity id.
         */
        public int getListenerEID() {
            return 0;
        }

        /**
         * Leaves pos untouched.
         */
        public void getWorldEventListenerPosition( float[] pos ) {
                }
    }

}
