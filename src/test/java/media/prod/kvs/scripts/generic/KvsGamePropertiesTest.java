/*
 * Points user.home at a new temporary folder, writes a character twice, a medal and the residence
 * flag through the game properties object, and checks both its getters and the saved file.
 * user.home is restored in finally, even when an assertion fails.
 */
package media.prod.kvs.scripts.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The player's saved game (character, voice pack, medals, residence) survives in gameProperties.xml. */
class KvsGamePropertiesTest {

    @Test
    void savesCharacterMedalsAndResidence() throws Exception {
        Path home = Files.createTempDirectory("kvs-home");
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            KvsGameProperties props = KvsGameProperties.getInstance();
            assertFalse(props.hasCharacterTag());
            assertFalse(props.isResidenceFinished());

            props.writeCharacterProperties("spenny", 2);
            // A second character write replaces the first, so the name and voice pack 3 of this
            // call are the ones read back.
            props.writeCharacterProperties("kenny", 3);
            props.writeMedals(java.util.List.of(KvsGameProperties.SNIPER));
            props.writeResidenceFinished();

            assertEquals("kenny", props.getCharacterName());
            assertEquals(3, props.getVoicePackNumber());
            assertTrue(props.hasMedal(KvsGameProperties.SNIPER));
            assertFalse(props.hasMedal(KvsGameProperties.HITMAN));
            assertTrue(props.isResidenceFinished());
            // The file lives under the temporary home, which shows the values were written to disk
            // and not only kept in the object.
            assertTrue(Files.readString(home.resolve("Trimorph/client/gameProperties.xml")).contains("kenny"));
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
