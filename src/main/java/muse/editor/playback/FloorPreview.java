/*
 * Draws one textured floor square in perspective inside a JOGL canvas and lets the user move
 * around it with the keyboard and turn the view by dragging the mouse. Input handlers only change
 * the translation, rotation and pan arrays and then call refresh, which schedules joglPaint.
 * joglPaint builds the modelview matrix from those arrays and renders. GL setup, the first view
 * reset and the floor texture upload happen on the first paint, when the GL context is available,
 * and initGL runs again after each resize. Pixel data passed to setTextureData waits until the
 * next paint copies it into the floor texture.
 */
package muse.editor.playback;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import jogl.JoglCanvas;

import muse.math.Matrix42;
import muse.texture.Texture2;
import muse.util.DebugLog;

/** 
 * A panel that previews the playback environment
 */

public class FloorPreview extends JoglCanvas implements MouseListener, MouseMotionListener, KeyListener, WindowListener {

    private Thread renderThread;
    //the canvas was resized
    boolean resized;
    private VideoViewer owner;
    private int glError = 0;
    private int viewWidth, viewHeight;
    private static final int MODE_NONE = 0;
    private static final int MODE_FLOOR = 1;
    private static final int MODE_TEXTURE = 2;

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_DONE = 2;
    /**
     * Per-axis rotation in degrees as passed to rotate(). Only the Y entry is applied each frame,
     * and each left or right key press changes it by 3.
     */
    private float[] rotation = new float[3];
    /**
     * Camera offset applied outermost in joglPaint. resetView sets it to (0, -8, -38), which puts
     * the 40-unit floor in front of and below the eye.
     */
    private float[] translation = new float[3];
    /**
     * Distance added to a translation component per arrow key press.
     */
    private float moveStep = 1.0f;
    /**
     * Pan angles for the X and Y axes, fed to viewTransform.setRotationXYZ each frame. Each mouse
     * drag event changes them by rotateStep.
     */
    private float[] pan = new float[3];
    /**
     * Last drag position. While both values are zero, the next drag event only records its
     * position and does not pan.
     */
    private int lastX = 0;
    private int lastY = 0;
    private float rotateStep = .05f;
    /**
     * Reused each frame to turn the pan angles into a matrix for multMatrix.
     */
    private Matrix42 viewTransform;
    /**
     * GL name of the floor texture, -1 until loadFloorTexture runs on the first paint.
     */
    private int floorTextureId = -1;
    private String fileSeparator;
    private String mediaDir;
    //The current canvas texture must be refreshed with new data
    private boolean textureDirty = false;
    //Used to refresh the texture
    byte[] texturePixels;
    int textureWidth = 0;
    int textureHeight = 0;
    /**
     * Guards the one-time GL setup in joglPaint.
     */
    private boolean initialized;

    /**
     * Creates a new instance of FloorPreview
     */
    public FloorPreview(VideoViewer owner) {
        fileSeparator = System.getProperty("file.separator");
        // This is a relative path, so the floor image is looked up under the process's working
        // directory.
        mediaDir = "muse" + fileSeparator + "editor" + fileSeparator + "video" + fileSeparator + "media";
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        this.owner = owner;
        viewTransform = new Matrix42();

        // Only sets the flag and repaints. The viewport and projection are rebuilt during the
        // paint call, where GL calls can be made.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                super.componentResized(e);
                resized = true;
                refresh();
            }
        });
    }

    @Override
    public void joglPaint(Graphics g) {
        // initGL must come before loadFloorTexture because it sets the unpack alignment that the
        // texture upload relies on.
        if (initialized==false){
            initGL();
            resetView();
            loadFloorTexture();
            initialized=true;
        }
        
        try {
            // Reports any GL error left over from earlier GL calls, such as a texSubImage block
            // that does not fit inside the floor texture.
            glError = getError();
            if (glError != 0) {
                DebugLog.debugObjectMessage(this, "run()", "OpenGL ERROR Code: " + glError);
            }
            
            if (resized) {
                initGL();
                resized = false;
            }
            // Order matters: vertices get the pan matrix first, then the Y rotation, then the
            // translation, so panning turns the scene about its own origin before the camera
            // offset moves it. The pop restores the modelview matrix so these transforms do not
            // pile up across frames.
            pushMatrix();
            
            // *** MATRIX STACK MANIPULATION ***
            translate(translation[0], translation[1], translation[2]);
            rotate(rotation[1], 0.0f, 1.0f, 0.0f);
            //pan the view and apply that view transformation     
            viewTransform.setRotationXYZ(pan[0], pan[1], 0.0f);
            multMatrix(viewTransform.toArray());
            renderFrame();
            
            popMatrix();
            swap();
        } catch (Exception e) {
            // Any exception in a frame is logged and swallowed so later paints still run.
            DebugLog.debugTrace(this, "run", e, "Critical loop error. Recovering...");
        }
    }

    /**
     * Initializes the graphics properties of the rendering area.
     */
    private void initGL() {
        //enable Z buffer & culling
        enable(GL_DEPTH_TEST);
        // With culling on, the floor is drawn only from the side where its corners run
        // counterclockwise on screen, so it shows from above and vanishes from below.
        enable(GL_CULL_FACE);
        Dimension size = getSize();
        viewWidth = size.width;
        viewHeight = size.height;
        // Read from the current size so that a resize rebuilds both the viewport and the aspect
        // ratio below.
        viewport(0, 0, viewWidth, viewHeight);
        texEnv(GL_TEXTURE_ENV, GL_TEXTURE_ENV_MODE, GL_REPLACE);
        texParameter(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        texParameter(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        // Rows of RGB bytes are read without padding, so a texture 5 pixels wide, with 15-byte
        // rows, uploads correctly even though 15 is not a multiple of four.
        pixelStore(GL_UNPACK_ALIGNMENT, 1);
        enable(GL_TEXTURE_2D);
        //init projection (GL_PROJECTION)
        matrixMode(GL_PROJECTION);
        // Resets the projection before perspective() applies a 40 degree field of view with near
        // plane 1 and far plane 2000; the aspect follows the canvas, e.g. 800x600 gives 1.333.
        loadIdentity();
        //perspective view
        perspective(40.0, (float) viewWidth / (float) viewHeight, 1.0, 2000.0);
        //use the default modelview matrixStack (GL_MODELVIEW)
        matrixMode(GL_MODELVIEW);
    }

    //<editor-fold defaultstate="collapsed" desc=" Mouse Events ">
    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
        // Each event turns the view by a fixed rotateStep per axis in the direction the pointer
        // moved, however far it moved. The eight branches cover the eight directions, and an event
        // with no movement changes nothing.
        if (lastX == 0 && lastY == 0) {
            lastX = e.getX();
            lastY = e.getY();
        } else {
            if (e.getX() > lastX && e.getY() == lastY) {
                pan[1] += rotateStep; //right
            } else if (e.getX() < lastX && e.getY() == lastY) {
                pan[1] -= rotateStep; //left
            } else if (e.getX() == lastX && e.getY() > lastY) {
                pan[0] += rotateStep; //down
            } else if (e.getX() == lastX && e.getY() < lastY) {
                pan[0] -= rotateStep; //up
            } else if (e.getX() > lastX && e.getY() > lastY) {
                pan[0] += rotateStep; //down-right
                pan[1] += rotateStep;
            } else if (e.getX() < lastX && e.getY() < lastY) {
                pan[0] -= rotateStep; //up-left
                pan[1] -= rotateStep;
            } else if (e.getX() > lastX && e.getY() < lastY) {
                // Example: moving from (100, 50) to (104, 47) lands here, so pan[0] falls by 0.05
                // and pan[1] rises by 0.05.
                pan[0] -= rotateStep;  //up-right
                pan[1] += rotateStep;
            } else if (e.getX() < lastX && e.getY() > lastY) {
                pan[0] += rotateStep;  //down-left
                pan[1] -= rotateStep;
            }
        }
        // Stored after every event so the next drag compares against this one.
        lastX = e.getX();
        lastY = e.getY();
        refresh();
    }

    public void mouseClicked(MouseEvent e) {
        requestFocus();
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        requestFocus();
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc=" Keyboard Events ">

    public void keyPressed(KeyEvent e) {
        int key = e.getKeyCode();
        // The modifier set must equal SHIFT_MASK exactly. Shift held together with another
        // modifier, or no Shift at all, goes to the default branch.
        switch (e.getModifiers()) {
            // Shift plus an arrow key slides the camera sideways or vertically.
            case KeyEvent.SHIFT_MASK:
                switch (key) {
                    case KeyEvent.VK_LEFT:
                        translation[0] -= moveStep;
                        break;
                    case KeyEvent.VK_RIGHT:
                        translation[0] += moveStep;
                        break;
                    case KeyEvent.VK_UP:
                        translation[1] += moveStep;
                        break;
                    case KeyEvent.VK_DOWN:
                        translation[1] -= moveStep;
                        break;
                }
                break;
            // Without Shift, up and down move along the view axis, left and right turn about Y by
            // 3 degrees, H restores the start view and Q ends the process.
            default:
                switch (key) {
                    case KeyEvent.VK_UP:
                        translation[2] += moveStep;
                        break;
                    case KeyEvent.VK_DOWN:
                        translation[2] -= moveStep;
                        break;
                    case KeyEvent.VK_RIGHT:
                        rotation[1] -= 3;
                        break;
                    case KeyEvent.VK_LEFT:
                        rotation[1] += 3;
                        break;
                    case KeyEvent.VK_H:
                        resetView();
                        break;
                    case KeyEvent.VK_Q:
                        System.exit(0);
                        break;
                }
        }

        // Repaints after every key press, whether or not a case matched.
        refresh();
    }

    public void resetView() {
        // Start view: camera offset (0, -8, -38) with no rotation or pan. It does not repaint by
        // itself; keyPressed refreshes afterwards, and joglPaint calls it before drawing.
        translation[2] = -38.0f;
        translation[0] = 0.0f;
        translation[1] = -8f;
        rotation[0] = 0.0f;
        rotation[1] = 0.0f;
        rotation[2] = 0.0f;
        pan[0] = 0.0f;
        pan[1] = 0.0f;
        pan[2] = 0.0f;
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
    
    
            
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc=" Window Events ">
    public void windowClosing(WindowEvent e) {
        // Closing the window ends the whole process.
        System.exit(0);
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public synchronized void refresh() {
            // Only schedules a paint; all GL work happens in joglPaint.
            repaint();
    }
    //</editor-fold>

    /** draw a textured quad representing the floor */
    public void drawFloorQuad() {
        // Pending pixels from setTextureData are copied here because this runs inside paint, where
        // GL calls are valid. The flag is then cleared so each update is copied only once.
        if (textureDirty == true) {
            bindTexture(GL_TEXTURE_2D, floorTextureId);
            // Replaces a textureWidth by textureHeight block at the fixed offset (48, 68) of the
            // floor texture and leaves the rest of the loaded image as it is.
            texSubImage(GL_TEXTURE_2D, 0, 48, 68, textureWidth, textureHeight, GL_RGB, GL_UNSIGNED_BYTE, texturePixels);
            textureDirty = false;
        }

        // Texture coordinates span 0 to 1, so the whole image is stretched once over the floor.
        double maxBit = 1d;
        begin(GL_QUADS);
        {
            // A 40 by 40 square at y = 0 with an upward normal. Its corners are listed
            // counterclockwise as seen from above, so culling keeps the top face.
            normal(0d, 1d, 0d);
            texCoord(0.0, 0.0);
            vertex(-20f, 0f, 20f);
            texCoord(maxBit, 0.0);
            vertex(20f, 0f, 20f);
            texCoord(maxBit, maxBit);
            vertex(20f, 0f, -20f);
            texCoord(0.0, maxBit);
            vertex(-20f, 0f, -20f);
        }
        end();
    }

    public void drawFloor() {
        //note that drawing of the object is wrapped in a push and pop
        //operation by the caller
        drawFloorQuad();
    }
    

    public void renderFrame() {
        //clear color and depth buffers
        clear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        // Both buffers are cleared each frame. Without the depth clear, the depth test would
        // compare the new floor against the old frame's depth values.
        pushMatrix();
        drawFloor();
        popMatrix();
    }

        
    public void loadFloorTexture() {
        DebugLog.printLine("Loading floor texture.");
        File file = new File(mediaDir + fileSeparator + "floor.jpg");
        // Runs on the first paint, after initGL. The returned id is the texture that drawFloorQuad
        // binds for partial updates.
        floorTextureId = uploadTexture(new Texture2(file));
    }

    /**
     * Set a Texture2.getRgbBytes() array, width and height as new
     * texture data. The texture will be uploaded during the
     * next refresh cycle
     * @param array the RGB pixel data
     * @param w the width of the data
     * @param h the height of the data
     */
    public void setTextureData(byte[] array, int w, int h) {
        // Stores the array reference and only sets a flag, leaving the GL copy to the next paint,
        // where the context is current. Nothing here repaints, so the new data shows only when a
        // paint is triggered.
        texturePixels = array;
        textureWidth = w;
        textureHeight = h;
        textureDirty = true;
    }

    /**
     * Upload a texture to the OpenGL driver
     * @param texture the texture to upload
     * @return the generated texture id, or -1 if the texture is null
     */
    private int uploadTexture(Texture2 texture) {
        if (texture == null) {
            DebugLog.printLine("Texture is null.. cannot bind texture.");
            return -1;
        } else {
            // Allocates one texture name, binds it so texImage targets it, and uploads the full
            // RGB image at level 0.
            int id = genTextures(1);
            bindTexture(GL_TEXTURE_2D, id);
            texImage(GL_TEXTURE_2D, 0, GL_RGB, texture.getWidth(), texture.getHeight(), 0, GL_RGB, GL_UNSIGNED_BYTE, texture.getRgbBytes());
            return id;
        }
    }
}
