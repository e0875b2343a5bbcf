package media.prod.kvs.scripts.generic.browser;

import java.io.File;
import java.io.IOException;

import media.prod.kvs.scripts.generic.KvsGameProperties;

import muse.client.panel.PanelManager;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.script.ClientScript;

/**
 * The server sends a profile request with a skin name (which tells what voice
 * dictionary to load). The client answers with its profile. Then the server sends
 * custom messages with various voice over ids to tell the client which voice over
 * should come up.
 */
public class ControlVoiceOver extends ClientScript {

    /**
     * Stays null until a profile request is handled, or when the voice file path is rejected.
     * While it is null, playVoiceOver plays nothing.
     */
    private VoiceOverMapping voiceMapping;//map keys to voice over names

    private String skinName;//the skin name received from the server, tells what voices to load

    /** Keys into the voice map for various voice overs **/
    private final String tauntKey = "taunt";
    private final String fragKey = "frag";
    private final String goFirstKey = "gfirst";
    private final String catchFirstKey = "cfirst";
    private final String trapKey = "trap";
    // jumping on mattress in CatchThem
    private final String bedKey = "bed";    
    // breaking / staring at toilet in CatchThem
    private final String toiletKey = "toilet";    
    private final String goCompleteKey = "gcomplete";
    private final int defaultIndex = 0;
    
    /**
     * These ids are local to this class and differ from the CUSTOM2_ACTION numbers (taunt is 0
     * here and 1 there). custom2 translates between them, and playVoiceOver throws on any id it
     * does not list.
     */
    public static final int VO_ID_TAUNT = 0;
    public static final int VO_ID_FRAG = 1;
    public static final int VO_ID_GFIRST = 2;
    public static final int VO_ID_CFIRST = 3;
    public static final int VO_ID_TRAP = 4;
    public static final int VO_ID_GCOMPLETE = 5;
    public static final int VO_ID_BED = 6;
    public static final int VO_ID_TOILET = 7;

    
    //workspace variables
    private final float[] playerPosition = new float[3];
    private final float[] sourcePosition = new float[3];

    public void start() {
        Log.logInfo("ControlVoiceOver.start - script started.");
    }
    
    /**
     * Handles the profile request sent by the server.
     */
    public void custom() {

    	// Only CUSTOM_REQUEST_PROFILE is handled. Any other command leaves the rest of the message
    	// unread.
    	int commandNumber = sc.readInt();
        
        switch (commandNumber) {
            case CommandConstants.CUSTOM_REQUEST_PROFILE:
                
                Log.logInfo("ControlVoiceOver.custom - CUSTOM_REQUEST_PROFILE received on client");
                
                //read in the skin name
                skinName = sc.readString();
                //load up the character voice info for this skin
                String scriptsPath = MediaLocation.getMediaDir() + "/scripts";
                String voicePath = scriptsPath + "/" + skinName + "/character_voices.xml";
                // The skin name comes from the server and becomes part of a path. A name such as
                // "../other" resolves outside <media>/scripts, so it is refused and the mapping is
                // cleared.
                if (isInsideFolder(new File(scriptsPath), new File(voicePath))) {
                    voiceMapping = XmlVoiceOverUtil.getVoiceOverMapping(voicePath);
                } else {
                    Log.logWarning("ControlVoiceOver.custom - voice file for skin=" + skinName + " is outside the scripts folder");
                    voiceMapping = null;
                }
                   
                //send the data back to the server, so it can determine what to say
                sc.runRemoteScript("KVSGame", 7);
                sc.writeInt(CommandConstants.CUSTOM_SEND_PROFILE);
                sc.writeString(sc.getPlayerName());
                
                sc.writeString(KvsGameProperties.getInstance().getCharacterName());
                sc.writeInt(KvsGameProperties.getInstance().getVoicePackNumber());
                
                sc.dispatchOutputPacket();
                
                break;
        }
   
    }

    /**
     * Received a unique voice over ID command from the server
     */
    public void custom2() {

        // Taunt reads random, skin, pack. Frag and trap also read a killer index after the pack.
        // The remaining actions read only skin and pack and pass 0 as the random suffix.
        int commandNumber = sc.readInt();
        switch (commandNumber) {
            case CommandConstants.CUSTOM2_ACTION_TAUNT:
            {
                int randomInt = sc.readInt();
                String skin = sc.readString();
                int voicePack = sc.readInt();
                
                playVoiceOverNoKiller(VO_ID_TAUNT, skin, voicePack, randomInt);
                break;
            }
            case CommandConstants.CUSTOM2_ACTION_FRAG:
            {
                int randomInt = sc.readInt();
                String skin = sc.readString();
                int voicePack = sc.readInt();
                int killerIndex = sc.readInt();
                
                // The killer index is resolved to an entity name on this client. That name is
                // later used to place the sound in space.
                String killerName = sc.getEntityName(killerIndex);
                
                playVoiceOver(VO_ID_FRAG, skin, voicePack, randomInt, killerName);
                break;
            }
            case CommandConstants.CUSTOM2_ACTION_GFIRST: //get it first
            {
                String skin = sc.readString();
                int voicePack = sc.readInt();
              
                playVoiceOverNoKiller(VO_ID_GFIRST, skin, voicePack, 0);
                break;
            }
            case CommandConstants.CUSTOM2_ACTION_CFIRST: //catch first
            {
                String skin = sc.readString();
                int voicePack = sc.readInt();
              
                playVoiceOverNoKiller(VO_ID_CFIRST, skin, voicePack, 0);
                break;
            }
            case CommandConstants.CUSTOM2_ACTION_TRAP:
            {
                int randomInt = sc.readInt();
                String skin = sc.readString();
                int voicePack = sc.readInt();
                int killerIndex = sc.readInt();
                
                String killerName = sc.getEntityName(killerIndex);
                
                playVoiceOver(VO_ID_TRAP, skin, voicePack, randomInt, killerName);
                break;
            }
            case CommandConstants.CUSTOM2_ACTION_GCOMPLETE:
            {
                String skin = sc.readString();
                int voicePack = sc.readInt();
              
                playVoiceOverNoKiller(VO_ID_GCOMPLETE, skin, voicePack, 0);
                break;
            }
            case CommandConstants.CUSTOM2_ACTION_BED:
            {
                String skin = sc.readString();
                int voicePack = sc.readInt();
              
                playVoiceOverNoKiller(VO_ID_BED, skin, voicePack, 0);
                break;
            }
            case CommandConstants.CUSTOM2_ACTION_TOILET:
            {
                String skin = sc.readString();
                int voicePack = sc.readInt();
              
                playVoiceOverNoKiller(VO_ID_TOILET, skin, voicePack, 0);
                break;
            }
        }

    }

    /**
     * Canonical paths resolve ".." and links before comparing. The trailing separator stops
     * "/x/scripts2" from counting as inside "/x/scripts". Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Use this method to play a voice over where a killer is not needed.
     * @param voiceOverId
     * @param skinName
     * @param voicePackNumber
     * @param randomInt
     */
    private void playVoiceOverNoKiller(int voiceOverId, String skinName, int voicePackNumber, int randomInt) {
        playVoiceOver(voiceOverId, skinName, voicePackNumber, randomInt, null);
    }
    
    /**
     * Attempt to play the voice over associated with the given voiceOverId
     * @param voiceOverId
     * @param skinName
     * @param voicePackNumber
     * @param randomInt
     */
    private void playVoiceOver(int voiceOverId, String skinName, int voicePackNumber, int randomInt, String killerName) {

        if(voiceMapping == null) {
            return;
        }
        
        String voiceKey = "";
        String defaultKey = "";
        
        //generate the proper key that will be looked up
        switch(voiceOverId) {
            case VO_ID_TAUNT:
                // Numbered keys get the random suffix, so "taunt" with 2 becomes "taunt2". The
                // fixed keys ignore randomInt.
                voiceKey = tauntKey+randomInt;
                break;
            case VO_ID_GFIRST:
                voiceKey = goFirstKey;
                break;
            case VO_ID_CFIRST:
                voiceKey = catchFirstKey;
                break;
            case VO_ID_FRAG:
                voiceKey = fragKey+randomInt;
                break;
            case VO_ID_GCOMPLETE:
                voiceKey = goCompleteKey;
                break;
            case VO_ID_TRAP:
                voiceKey = trapKey+randomInt;
                break;
            case VO_ID_BED:
                voiceKey = bedKey;
                break;
            case VO_ID_TOILET:
                voiceKey = toiletKey;
                break;
            default:
                throw new IllegalStateException("Key not defined... skin="+skinName+" voice="+voicePackNumber+" random="+randomInt+" killer="+killerName);
        }
        
        // Looks up "<key>_<skin>", using the skin from this message rather than the one from the
        // profile request.
        String sndFileName = voiceMapping.getVoice(voiceKey, skinName);
        
        if(sndFileName != null) {
        	// For example, skin "s1", pack 3 and name "hi" give "character/s1/pack03/hi.mp3". The
        	// "0" is literal, so pack 12 gives "pack012".
        	String soundfile = "character/"+skinName+"/pack0" + voicePackNumber+"/" + sndFileName + ".mp3";
            DebugLog.debugPrint("ControlVoiceOver.playVoiceOver soundfile=" + soundfile);
            
            // Without a killer, the volume step is skipped.
            if (killerName != null) {
                //Spatialize the sound relative to the killer's position
                sc.getPlayerEntity().getPosition(playerPosition);
                sc.getPropertyFloatArray(killerName, "position", sourcePosition);
                int index = getSoundBindNumber(soundfile, (byte) 1, null);
                float range = 100.0F;
                // Straight-line distance from killer to player, truncated to an int for the
                // attenuation call.
                float distance = (float) Math.sqrt((sourcePosition[0] - playerPosition[0]) * (sourcePosition[0] - playerPosition[0]) 
                        + (sourcePosition[1] - playerPosition[1]) * (sourcePosition[1] - playerPosition[1])
                        + (sourcePosition[2] - playerPosition[2]) * (sourcePosition[2] - playerPosition[2]));
                float soundAttenuation = PanelManager.getInstance().renderer.renderSound.soundAttenuation(range, (int)distance );
                float volume = 0;
                // Volume is log10 of the attenuation, capped at 1. An attenuation of 10 or more
                // gives 1, 5 gives about 0.70, and 0.1 or less leaves 0.
                if (soundAttenuation > 0.1) {
                    volume = (float) (Math.log(soundAttenuation)/Math.log(10));
                    if( volume > 1.0f) {
                        volume = 1.0f;
                    }
                }
                PanelManager.getInstance().renderer.mediaManager.setSoundGain(index, volume);
            }
            playSound(soundfile, false, (byte)1);
        }
        else {
            Log.logWarning("ControlVoiceOver.playVoiceOver - sound with key=" + voiceKey + " not found in map!");
        }
        
        
    }
    
}
