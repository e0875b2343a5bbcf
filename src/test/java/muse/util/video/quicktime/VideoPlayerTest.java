/*
 * Writes a bare AVI header into a temporary media folder, opens it with VideoPlayer, checks the
 * fitted size, plays it and waits up to three seconds for a frame; a file that does not exist must
 * give -1.
 */
package muse.util.video.quicktime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.util.MediaLocation;

/** Videos for textures open through the QuickTime back end (here on its stand-in) and hand out frames. */
class VideoPlayerTest {

    @TempDir
    Path dir;

    @AfterEach
    void forgetMedia() {
        System.clearProperty("media");
        MediaLocation.configure(null);
    }

    @Test
    void openedVideoIsFittedAndDeliversFrames() throws Exception {
        // an AVI header: 25 frames a second, 50 frames, 320 by 240
        ByteBuffer avi = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size of 80 is the 88 bytes less the 8 taken by RIFF and the size itself; at
        // 40000 microseconds a frame the 50 frames last 2 seconds; width and height sit at bytes
        // 64 and 68.
        avi.put("RIFF".getBytes()).putInt(80).put("AVI LIST".getBytes()).putInt(68)
                .put("hdrlavih".getBytes()).putInt(56).putInt(40000).putInt(0).putInt(0).putInt(0).putInt(50)
                .putInt(0).putInt(1).putInt(0).putInt(320).putInt(240);
        Files.createDirectories(dir.resolve("video"));
        Files.write(dir.resolve("video/clip.avi"), avi.array());
        System.setProperty("media", dir.toString());
        MediaLocation.configure(null);

        VideoPlayer player = new VideoPlayer(dir.resolve("video/clip.avi").toString());
        assertEquals(-10, player.openVideo());
        try {
            // Each side is scaled by 0.8, so 320 by 240 becomes 256 by 192 and the 4:3 shape is
            // kept.
            assertEquals(256, player.getMovieWidth());
            assertEquals(192, player.getMovieHeight());
            player.setVideoVisible(true);
            player.playVideo();
            assertTrue(player.isPlaying());
            // Polls every 20 ms, so a frame that never comes fails the assertion after three
            // seconds instead of hanging the test.
            long end = System.currentTimeMillis() + 3000;
            while (!player.newFrameArrived() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(player.newFrameArrived());
            // Three bytes a pixel: 256 × 192 × 3 = 147456.
            assertEquals(256 * 192 * 3, player.getBytes().length);
        } finally {
            player.closeVideo();
        }
        assertEquals(-1, new VideoPlayer(dir.resolve("none.avi").toString()).openVideo());
    }
}
