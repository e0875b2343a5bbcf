/*
 * Reuses the bear trap body but swaps its trap sound for a blow dart.
 */
package media.prod.kvs.entity;

public class DartTrapBody extends BearTrapBody {


    public void initialize() {
        super.initialize();

        removeSound(trapSoundId);
        trapSoundId = addSound("residence/blowdart.wav");
    }
}
