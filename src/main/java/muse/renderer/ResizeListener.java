/*
 * Keeps a CanvasRenderer's scene in step with its size: a resize flags the canvas and asks for a
 * repaint, so setupScene runs on the next paint; moves are only logged.
 */
package muse.renderer;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import muse.util.DebugLog;

class ResizeListener extends ComponentAdapter {
    private final CanvasRenderer canvasRenderer;
    ResizeListener (CanvasRenderer canvasRenderer) {
        this.canvasRenderer = canvasRenderer;
    }
    public void componentResized (ComponentEvent e) {
        super.componentResized (e);
        // Only the flag is set here; the scene itself is rebuilt inside dmglPaint on the paint
        // thread.
        canvasRenderer.needsResize = true;
        canvasRenderer.repaint();
    }
    public void componentMoved (ComponentEvent e) {
        DebugLog.debugPrint ("Compocnent moved");
    }
}
