/*
 * Applies one screen or camera effect per invocation, chosen by a sub-command int read first from
 * the script packet; the remaining fields are read only by the branch that needs them, and unknown
 * sub-commands do nothing.
 */
package media.prod.kvs.scripts.generic.browser;

import muse.entity.PlayerMind;
import muse.util.script.ClientScript;

public class SpecialEffects extends ClientScript {
        
    private final int ACTION_RESET_VIEW = 1;
    private final int ACTION_TINT_FADE = 2;
    private final int ACTION_TINT_FLASH = 3;
    private final int ACTION_STOP_EFFECTS = 4;
    private final int ACTION_OVERLAY_FADE = 5;
    private final int ACTION_STOP_MOTION = 6;

    /**
     * Reused by both tint commands, which overwrite all four entries from the packet before each
     * flash.
     */
    private float[] tintColor = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
    /**
     * Fixed color used by ACTION_OVERLAY_FADE, whose packet carries only a start time and
     * duration.
     */
    private float[] overlayColor = new float[] { 1.0f,0.1f,0.1f,0.8f };

    private float[] rotation = new float[3];

    public void start() {
        
        int subCommand = sc.readInt();

        switch (subCommand) {
            case ACTION_RESET_VIEW:
                    // Reset the camera and reset the player orientation
                    ((PlayerMind)sc.getPlayerEntity()).resetZoom();
                    // Keeps the player's current rotation except the first component, which is set
                    // to 45 before being applied.
                    sc.getPlayerEntity().getRotation(rotation);
                    rotation[0] = 45;
                    sc.setRotation(rotation);
                    sc.setCameraView(2);
                break;
            case ACTION_TINT_FADE:
                {
                    // Any running flash is stopped before a new one starts; both tint commands and
                    // the overlay do this.
                    sc.renderState.stopFlash();
                    long startTime = sc.readLong();
                    long duration = sc.readLong();
                    tintColor[0] = sc.readFloat();
                    tintColor[1] = sc.readFloat();
                    tintColor[2] = sc.readFloat();
                    tintColor[3] = sc.readFloat();
                    sc.renderState.startFlash(tintColor, startTime, true, false, duration);
                }
                break;
            case ACTION_TINT_FLASH:
                {
                    sc.renderState.stopFlash();
                    long startTime = sc.readLong();
                    long duration = sc.readLong();
                    tintColor[0] = sc.readFloat();
                    tintColor[1] = sc.readFloat();
                    tintColor[2] = sc.readFloat();
                    tintColor[3] = sc.readFloat();
                    // Differs from ACTION_TINT_FADE only in the fourth flag passed to startFlash.
                    sc.renderState.startFlash(tintColor, startTime, true, true, duration);
                }
                break;
            case ACTION_STOP_EFFECTS:
                sc.renderState.stopFlash();
                break;
            case ACTION_OVERLAY_FADE:
                {
                    sc.renderState.stopFlash();
                    long startTime = sc.readLong();
                    long duration = sc.readLong();
                    sc.renderState.startFlash(overlayColor, startTime, false, true, duration);
                }
                break;
            case ACTION_STOP_MOTION:
                // Halts both movement and rotation of the local player.
                sc.moveStop(sc.getPlayerName(), false);
                sc.stopRotation(sc.getPlayerName());
                break;
        }
    }
}
