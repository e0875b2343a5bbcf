package muse.editor.assembler.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import muse.editor.assembler.gui.Assembler;
import muse.editor.assembler.gui.render.SkinViewer;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model.ModelChangeListener;
import muse.util.Log;
import muse.util.TextManager;

/**
 * The panel that hosts the 3D renderer.
 */
public class RendererPanel 
    extends JPanel
    implements ModelChangeListener {

    // The owner's name that uses this class.
    private String ownerName;

    // Handle to the parent's frame.
    private Assembler parent;

    // Styled panel.
    private TitledBorder titledBorder;

    // The 3D renderer.
    private SkinViewer renderer;

    // The controller that will powers this.
    private AssemblerContext controller;

    // The camera look at events so we can calculate the cell.
    private float cameraPosition[] = new float[3];

    // Negated camera positions.
    private float negatedPosition[] = new float[3];

    /**
     * Constructor.
     *
     * @param parent    The parent of this panel.
     */
    public RendererPanel(String ownerName, 
                         Assembler parent,
                         AssemblerContext controller) {
        this.ownerName = ownerName;
        this.parent = parent;
        this.controller = controller;     

        // register for model changes.
        this.controller.addModelChangeListener(this);

        // Construct the ui
        buildUi();
    }

    /**
     * Build the user interface.
     */
    private void buildUi() {
        // use a border layout for the panel.
        super.setLayout(new BorderLayout());

        // instantiate the renderer.
        renderer = null;

        try {

            // create the renderer.
            renderer = new SkinViewer(controller);
            // The renderer is given the parent frame before it is sized, wired and started.
            renderer.setParent(parent);
            // Initial size of 300 by 300; setRendererSize changes it later.
            renderer.setSize(new Dimension(300, 300));

            // register key events.
            renderer.addKeyListener(parent.getController());
            // Mouse and motion events go to the same controller object that receives key events.
            renderer.addMouseListener(parent.getController());
            renderer.addMouseMotionListener(parent.getController());

            // start the renderer.
            renderer.start();

        } catch (Exception error) {
            // log the error.
            Log.logWarningTaggedException(ownerName, 
                                          "Could not instantiate 3D Renderer!",
                                          error);
        } 

        // set the title for the panel.
        setTitle(TextManager.translate("worldAssembler", "PERSPECTIVE_MODE"));        
        if (renderer != null) {
            add(renderer, BorderLayout.CENTER);
            renderer.requestRedraw();
        }
    }

    /**
     * return the direct handle to the renderer.
     */
    public SkinViewer getRenderer() {
        return renderer;
    }

    /**
     * This will receive the changes from the model. When the model
     * changes an event will be communicated to all listeners on the model.
     *
     * @param event The change event.
     */
    public void onModelChanged(ModelChangeEvent event) {
        // Only types 25 and 500 act here; inUse is still decremented after the switch for every
        // event received.
        switch(event.type) {
            // Type 25 resets the camera and reports problems, then falls through to the type 500
            // code so the camera position shown is refreshed as well.
            case 25:
                // reset the camera.
                renderer.resetCamera();

                // update the log panel (if there are any issues with 
                // compilation).
                Vector problems = controller.getMessages();
                // Each problem must be a String; any other element type throws ClassCastException
                // at the cast.
                for(int i = 0; i < problems.size(); i++) {
                    parent.logDebugText((String)problems.elementAt(i));
                }

                // if there are some issues (make debug window active).
                if(problems.size() > 0) {
                    // Tab 2 of the log panel is selected and the warning dialog shown only when at
                    // least one problem was reported.
                    parent.getLogPanel().setSelectedIndex(LogTabbedPane.TAB_DEBUG);

                    // write back an error.
                    JOptionPane.showMessageDialog(parent, 
                                                  TextManager.translate("worldAssembler", "DLG_PROBLEMS_ENCOUNTERED"),
                                                  TextManager.translate("worldAssembler", "DLG_WARNING"),
                                                  JOptionPane.WARNING_MESSAGE);
                }
                // falls through to update the camera position.

            case 500:
                // get the camera position.
                renderer.getLookAt(cameraPosition);
                // The status bar shows the negated look-at point, e.g. look-at (1, -2, 3) is shown
                // as (-1, 2, -3). Both arrays are fields reused and overwritten on every event.
                negatedPosition[0] = -cameraPosition[0];
                negatedPosition[1] = -cameraPosition[1];
                negatedPosition[2] = -cameraPosition[2];

                // update the status bar for the cameraPosition.
                parent.showCameraPosition(negatedPosition);
                parent.showCellCameraIsIn(negatedPosition);
                break;
        }

        // used the model change.
        event.inUse--;
    }

    /**
     * Set the size of the renderer.
     *
     * @param width     The width of the renderer.
     * @param height    The height of the renderer.
     */
    public final void setRendererSize(int width, int height) {
        renderer.setSize(new Dimension(width, height));
    }

    /**
     * Set the title for the panel. This text will be styled.
     *
     * @param title The title to use.
     */
    public final void setTitle(String title) {
        titledBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), 
                                                        title);
        setBorder(titledBorder);
    }
}  // end of class RendererPanel
