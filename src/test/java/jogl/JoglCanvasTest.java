/*
 * Shows a JoglCanvas whose joglPaint clears to opaque red in a 200 by 200 frame, then reads the
 * screen pixel at the canvas centre. A latch signals the first paint, and the frame is built and
 * disposed on the Swing event thread.
 */
package jogl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/** The editors' canvas draws with OpenGL on the display: what joglPaint clears to reaches the screen. */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class JoglCanvasTest {

    @Test
    void joglPaintDrawsOnTheScreen() throws Exception {
        CountDownLatch painted = new CountDownLatch(1);
        // Clear color (1, 0, 0, 1) is full red with full alpha, which the Robot reads back as
        // Color.RED, that is 255, 0, 0.
        JoglCanvas canvas = new JoglCanvas() {
            public void joglPaint(Graphics g) {
                clearColor(1, 0, 0, 1);
                clear(GL_COLOR_BUFFER_BIT);
                swap();
                painted.countDown();
            }
        };
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(canvas);
            frame.setSize(200, 200);
            frame.setVisible(true);
        });
        try {
            // Fails if no paint arrives within 20 seconds; the sleeps and the extra repaint give
            // the window time to reach the screen before the pixel is sampled.
            assertTrue(painted.await(20, TimeUnit.SECONDS));
            Thread.sleep(500);
            canvas.repaint();
            Thread.sleep(500);
            Point p = canvas.getLocationOnScreen();
            Color c = new Robot().getPixelColor(p.x + canvas.getWidth() / 2, p.y + canvas.getHeight() / 2);
            assertEquals(Color.RED, c);
            // outside joglPaint the canvas makes its context current for the call
            assertNotNull(canvas.getGLString(JoglCanvas.GL_VERSION));
        } finally {
            // Disposal runs in finally, so a failed assertion still closes the window.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
