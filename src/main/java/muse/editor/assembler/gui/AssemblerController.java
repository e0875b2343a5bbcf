/*
 * Turns Swing action, key and mouse events, and compiler progress events, into changes of the
 * AssemblerContext model, the SkinViewer camera and the Assembler window. actionPerformed compares
 * the hash code of each action command with the precomputed hash fields and runs the first
 * matching branch. The key and mouse handlers move the camera or the selected objects, with step
 * sizes picked by modifier keys and behaviour picked by the viewer's display mode. Loading an .lc2
 * file and compiling run in a ThreadedWorker: its work thread reads or compiles the model while a
 * Swing timer polls a ProgressMonitor for cancellation, and compile progress comes back through
 * handleEvent. A dirty flag is set by edits and cleared by New, load and a successful save, and
 * confirmDiscardChanges consults it before New, load and import replace the model.
 */
package muse.editor.assembler.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import muse.lightmap.LightCompiler;
import muse.bsp.compile.LocaleCompiler;
import muse.math.Vector3;
import muse.editor.map.io.MapLoader;
import muse.editor.ase.reader.AseImporter;
import muse.editor.block.SceneObject;
import muse.editor.block.LocaleInfo;
import muse.editor.block.EntryInfo;
import muse.editor.block.LightObject;
import muse.editor.block.TriGroup;
import muse.editor.block.WaypointInfo;
import muse.editor.ui.ProgressEvent;
import muse.editor.ui.OnlineHelp;
import muse.editor.ui.ProgressListener;
import muse.editor.dialogs.MuseFileFilter;
import muse.editor.assembler.model.AssemblerContext;
import muse.editor.assembler.model.AssemblerObject;
import muse.editor.assembler.model.EntityObject;
import muse.editor.assembler.model.ModelChangeEvent;
import muse.editor.assembler.model.Portal;
import muse.editor.assembler.model.Volume;
import muse.editor.assembler.model2.CompilerSettings;
import muse.editor.assembler.model2.EntityTemplate;
import muse.editor.assembler.gui.dialogs.LogTabbedPane;
import muse.editor.assembler.gui.render.SkinViewer;
import muse.entity.PropertyInfo;
import muse.util.ProgressReader;

/**
 * This is the Controller for the various UI components. It implements all the
 * necessary listener interfaces
 * 
 */
public class AssemblerController implements ActionListener, KeyListener,
      MouseListener, MouseMotionListener, ProgressListener
{
   private static final byte MODE_ORBIT = 1;
   private static final byte MODE_DOLLY = 2;
   private static final byte MODE_DRAG = 3;

   private AssemblerContext model = null;
   private Assembler assembler = null;
   private SkinViewer view = null;
   /**
    * Passed to the tagged muse.util.Log calls so that messages from this controller and its worker
    * threads carry the same tag.
    */
   private String logTag = null;
   /**
    * Import and load keep separate folders: the import chooser reopens in the last import folder,
    * while the load chooser and chooseSaveFile share loadDirectory.
    */
   private File importDirectory = null;
   private File loadDirectory = null;
   /**
    * Created by compileLocale for each compile run and closed by handleEvent or by the worker's
    * shutdown; progressCount is the next value handed to it and is reset to 0 when a compile
    * starts.
    */
   private ProgressMonitor progressMonitor = null;
   private int progressCount = 0;

   // hashings for menu headers; each menu name has an associated hashcode
   public final int miCompileDialogHash = (new String("MI_COMPILE_DIALOG")).hashCode();
   /**
    * actionPerformed compares the hash of the incoming action command against these fields in
    * branch order, so only the hash of the name matters. If two command names ever produced the
    * same hash, the earlier branch would take both.
    */
   public final int miCycleCameraZoomHash = (new String("MI_CYCLE_CAMERA_ZOOM")).hashCode();
   public final int miDeleteHash = (new String("MI_DELETE")).hashCode();
   public final int miDropToFloorHash = (new String("MI_DROP_TO_FLOOR")).hashCode();
   public final int miDuplicateHash = (new String("MI_DUPLICATE")).hashCode();
   public final int miExitHash = (new String("MI_EXIT")).hashCode();
   public final int miToggleSphereHash = (new String("MI_TOGGLE_SPHERE")).hashCode();
   public final int miSaveLocaleHash = (new String("MI_SAVE_LOCALE")).hashCode();
   public final int miSaveLocaleAsHash = (new String("MI_SAVE_LOCALE_AS")).hashCode();
   public final int miFrontViewHash = (new String("MI_FRONT_VIEW")).hashCode();
   public final int miUnlinkHash = (new String("MI_UNLINK")).hashCode();
   public final int miToggleVertexColourHash = (new String(
         "MI_TOGGLE_VERTEX_COLOUR")).hashCode();
   public final int miHideSelectedHash = (new String("MI_HIDE_SELECTED")).hashCode();
   public final int miHideEntitiesHash = (new String("MI_HIDE_ENTITIES")).hashCode();
   public final int miHideEntryInfosHash = (new String("MI_HIDE_ENTRY_INFOS")).hashCode();
   public final int miHideLightsHash = (new String("MI_HIDE_LIGHTS")).hashCode();
   public final int miHidePortalsHash = (new String("MI_HIDE_PORTALS")).hashCode();
   public final int miHideVolumesHash = (new String("MI_HIDE_VOLUMES")).hashCode();
   public final int miKeyboardCommandsHash = (new String(
         "MI_KEYBOARD_COMMANDS")).hashCode();
   public final int miRenderSkinsNeverHash = (new String(
         "MI_RENDER_SKINS_NEVER")).hashCode();
   public final int miRenderSkinsSelectedEntitiesHash = (new String(
         "MI_RENDER_SKINS_SELECTED_ENTITIES")).hashCode();
   public final int miRenderSkinsSelectedCellsHash = (new String(
         "MI_RENDER_SKINS_SELECTED_CELLS")).hashCode();
   public final int miRenderSkinsAlwaysHash = (new String(
         "MI_RENDER_SKINS_ALWAYS")).hashCode();
   public final int miResetCameraHorizonHash = (new String(
         "MI_RESET_CAMERA_HORIZON")).hashCode();
   public final int miSettingsHash = (new String("MI_SETTINGS")).hashCode();
   public final int miShowSelectedHash = (new String("MI_SHOW_SELECTED")).hashCode();
   public final int miShowEntitiesHash = (new String("MI_SHOW_ENTITIES")).hashCode();
   public final int miShowEntryInfosHash = (new String("MI_SHOW_ENTRY_INFOS")).hashCode();
   public final int miShowLightsHash = (new String("MI_SHOW_LIGHTS")).hashCode();
   public final int miShowPortalsHash = (new String("MI_SHOW_PORTALS")).hashCode();
   public final int miShowVolumesHash = (new String("MI_SHOW_VOLUMES")).hashCode();
   public final int miTopViewHash = (new String("MI_TOP_VIEW")).hashCode();
   public final int miZoomHash = (new String("MI_ZOOM")).hashCode();
   public final int miValidateHash = (new String("MI_VALIDATE")).hashCode();
   public final int miImportHash = (new String("MI_IMPORT")).hashCode();
   public final int miLeftViewHash = (new String("MI_LEFT_VIEW")).hashCode();
   public final int miBottomViewHash = (new String("MI_BOTTOM_VIEW")).hashCode();
   public final int miBackViewHash = (new String("MI_BACK_VIEW")).hashCode();
   public final int miRightViewHash = (new String("MI_RIGHT_VIEW")).hashCode();
   public final int miHelpAboutHash = (new String("MI_HELP_ABOUT")).hashCode();
   public final int miHelpOpenglHash = (new String("MI_HELP_OPENGL")).hashCode();
   public final int miHelpIndexHash = (new String("MI_HELP_INDEX")).hashCode();
   public final int miLoadLocaleHash = (new String("MI_LOAD_LOCALE")).hashCode();
   public final int miTextureSelectedCellsHash = (new String(
         "MI_TEXTURE_SELECTED_CELLS")).hashCode();
   public final int miTextureAndWireframeModeHash = (new String(
         "MI_TEXTURE_AND_WIREFRAME_MODE")).hashCode();
   public final int miToggleViewModeHash = (new String(
         "MI_TOGGLE_VIEW_MODE")).hashCode();
   public final int miNewHash = (new String("MI_NEW")).hashCode();

   // hashings for context menu commands; each translated command has an
   // associated hashcode
   public final int oppDuplicateHash = (new String("OPP_DUPLICATE")).hashCode();
   public final int oppNewVolumeHash = (new String("OPP_NEW_VOLUME")).hashCode();
   public final int oppUnlinkHash = (new String("OPP_UNLINK")).hashCode();
   public final int oppDeleteHash = (new String("OPP_DELETE")).hashCode();
   public final int oppHideHash = (new String("OPP_HIDE")).hashCode();
   public final int oppHelpHash = (new String("OPP_HELP")).hashCode();
   public final int oppFocusHash = (new String("OPP_FOCUS")).hashCode();
   public final int oppNewEntryInfoHash = (new String("OPP_NEW_ENTRY_INFO")).hashCode();
   public final int oppShowHash = (new String("OPP_SHOW")).hashCode();

   // hashings for tool bar buttons; each tool bar button has an associated
   // hashcode
   public final int btnNewVolumeHash = (new String("BTN_NEW_VOLUME")).hashCode();
   public final int btnNewEntryInfoHash = (new String("BTN_NEW_ENTRY_INFO")).hashCode();
   public final int btnNewEntityHash = (new String("BTN_NEW_ENTITY")).hashCode();
   public final int btnNewEntityTemplateHash = (new String(
         "BTN_NEW_ENTITY_TEMPLATE")).hashCode();
   public final int btnFocusHash = (new String("BTN_FOCUS")).hashCode();
   public final int btnShowHash = (new String("BTN_SHOW")).hashCode();
   public final int btnHideHash = (new String("BTN_HIDE")).hashCode();
   public final int btnToggleSphereHash = (new String("BTN_TOGGLE_SPHERE")).hashCode();
   public final int btnResetCameraHorizonHash = (new String(
         "BTN_RESET_CAMERA_HORIZON")).hashCode();
   public final int btnToggleViewModeHash = (new String(
         "BTN_TOGGLE_VIEW_MODE")).hashCode();
   public final int btnDropToFloorHash = (new String("BTN_DROP_TO_FLOOR")).hashCode();

   // other commands
   public final int cmdCompileHash = (new String("CMD_COMPILE")).hashCode();
   public final int cmdValidateHash = (new String("CMD_VALIDATE")).hashCode();

   public final int perspectiveModeHash = (new String("PERSPECTIVE_MODE")).hashCode();
   public final int orthoModeHash = (new String("ORTHO_MODE")).hashCode();

   // hashing for the command sent when a user selects a file in the fast file
   // access menu; the file path is the menu item's accessible description
   public final int fastFileLoadHash = (new String("FAST_FILE_LOAD")).hashCode();

   /**
    * Reused three-element buffers, filled by the Assembler getters before an object is created at
    * the camera. cameraRotation is also the scratch array of rotateSelection, so after a rotation
    * it holds the last rotated object's angles.
    */
   private float[] cameraPosition = new float[3];
   private float[] moveOffset = new float[3];
   private float[] cameraRotation = new float[3];
   private float[] roundedDelta = new float[3];

   /**
    * Start point, far end point and landing point of the vertical segment that dropToFloor casts
    * from each object's centroid.
    */
   private float[] selectionPos = new float[3];
   private float[] floorProbe = new float[3];
   private float[] dropResult = new float[3];

   /**
    * Receives the integers parsed from an entity's boundingBox property; dropToFloor uses only the
    * second one, as the height whose half lifts the entity above the floor.
    */
   private int[] boundsSize = new int[3];

   private float zoomScale = 1.0F;

   private int pendingCount;
   private int counter;

   /**
    * various dependencies used during world info transformation
    */
   private Vector3 transform = new Vector3();
   /**
    * moveDelta carries the offset chosen by a key press into moveSelection, which may rotate it
    * through the transform vector before applying it.
    */
   private float[] moveDelta = new float[3];

   /**
    * camera mode flags and support values
    */
   private boolean objectMoveMode = false;
   /**
    * toggleMoveMode always sets these two flags to opposite values. Keys move the camera while
    * viewerMoveMode is set and the selected objects otherwise, and mouseReleased restores the
    * matching status text.
    */
   private boolean viewerMoveMode = true;

   /**
    * Shared scratch: moveSelection reads the camera rotation into it, and alignViewToObject copies
    * a centroid into it before negating it.
    */
   private float[] cameraScratch = new float[3];

   /**
    * Indexes into the four step arrays below: index 0 applies with no modifier, 1 with Alt and 2
    * with Ctrl. keyPressed tests Alt first, so Alt wins when both are held.
    */
   private int normalSpeedIndex = 0;
   private int altSpeedIndex = 1;
   private int ctrlSpeedIndex = 2;

   /**
    * Units added to an object's position per key press. For example, Ctrl plus Left in object mode
    * moves the selection by 100 units before rotation and rounding, and Alt plus Left moves it by
    * 1.
    */
   private float[] objectMoveSteps =
   {
         20.0F, 1.0F, 100.0F
   };

   /**
    * Degrees added to an object's rotation per key press (5, 1 or 45), later kept within a full
    * turn by addWrappedRotation.
    */
   private float[] objectRotateSteps =
   {
         5.0F, 1.0F, 45.0F
   };

   /**
    * Camera movement per key press in viewer mode. Ctrl plus Up, with no mouse drag active, passes
    * 200 to the camera's moveBy.
    */
   private float[] viewMoveSteps =
   {
         50.0F, 1.0F, 200.0F
   };

   /**
    * Camera turn amounts per key press in viewer mode, passed to addAlphaTheta as the dr value.
    */
   private float[] viewRotateSteps =
   {
         5.0F, 1.0F, 30.0F
   };

   // internal counters used during compilation
   private int doneCount = 0;
   /**
    * compileLocale sets expectedCount to the number of compile parts it will run (locale, lights
    * and AI, as requested). handleEvent counts finished parts in doneCount and shows the final
    * dialog once doneCount reaches expectedCount.
    */
   private int expectedCount = 0;

   // record whether this is the first time the import dialog is opened
   private boolean firstImport = true;

   // dirty flag is set when the model changes
   private boolean dirty = false;

   public AssemblerController(AssemblerContext model, Assembler assembler,
         String logTag)
   {
      // The view stays null until setView is called. The render, key and mouse handlers
      // dereference it, so setView has to run before those events arrive.
      this.model = model;
      this.assembler = assembler;
      this.logTag = logTag;
      this.view = null;
   }

   public void setView(SkinViewer view)
   {
      this.view = view;
   }

   public void actionPerformed(ActionEvent ev)
   {
      // The action command must be non-null, because its hash is what every branch below compares.
      // source is cast to a menu item type only in the branches whose commands come from menu
      // items.
      String actionCommand = ev.getActionCommand();
      Object source = ev.getSource();
      int hashCode = actionCommand.hashCode();

      // Branches that change the model set dirty. Delete sets it before the selection is read,
      // whereas duplicate and unlink set it only once a non-null selection is returned.
      if (hashCode == miDeleteHash)
      {
         dirty = true;

         // The objects returned for type code 127 serve as the selection here and in the other
         // selection-wide commands; a null result ends the command without further change.
         Object[] selection = model.getObjectsOfType((byte) 127);
         AssemblerObject o = null;

         if (selection == null)
         {
            return;
         }

         for (int i = 0; i < selection.length; i++)
         {
            // A failing deletion is logged together with the object that caused it, and the loop
            // continues with the remaining objects.
            try
            {
               o = (AssemblerObject) selection[i];

               // volumes are only deleted when they are the sole selection
               if (!(o.getType() == AssemblerObject.TYPE_VOLUME && selection.length > 1))
               {
                  // Example: if the selection holds a volume and two entities, only the two
                  // entities are deleted; if the volume is the only object returned, it is
                  // deleted.
                  model.deleteObject(this, o);
               }
            }
            catch (Exception exception)
            {
               muse.util.Log.logWarningTaggedException(logTag,
                     "Exception occurred during MI_DELETE command: " + o,
                     exception);
            }
         }
      }
      else if (hashCode == miDropToFloorHash)
      {
         dirty = true;
         dropToFloor();
      }
      else if (hashCode == miDuplicateHash)
      {
         // Only entity-type objects are requested, so other selected kinds are never duplicated.
         // Each duplication runs separately, so one failure does not stop the others.
         Object[] selection = model.getObjectsOfType(AssemblerObject.TYPE_ENTITY);
         AssemblerObject o = null;

         if (selection == null)
         {
            return;
         }

         dirty = true;

         for (int i = 0; i < selection.length; i++)
         {
            try
            {
               o = (AssemblerObject) selection[i];
               model.duplicateEntityObject(o);
            }
            catch (Exception exception)
            {
               muse.util.Log.logWarningTaggedException(logTag,
                     "Exception occurred during MI_DUPLICATE command: " + o,
                     exception);
            }
         }
      }
      else if (hashCode == miExitHash)
      {
         assembler.closeAll();
      }
      else if (hashCode == miHelpAboutHash)
      {
         assembler.aboutHelp();
      }
      else if (hashCode == miHelpOpenglHash)
      {
         assembler.aboutOpenGL();
      }
      else if (hashCode == miHelpIndexHash)
      {
         try
         {
            // Opens the help at topic "top". Any exception is reduced to a warning saying no help
            // was found.
            OnlineHelp.showHelp("top");
         }
         catch (Exception exception)
         {
            muse.util.Log.logWarningTagged(logTag,
                  "Controller.actionPerformed: MI_HELP_INDEX - no help found!");
         }
      }
      else if (hashCode == miHideSelectedHash)
      {
         // The type code -1 makes setVisibility work on the selection instead of on every object
         // of one type.
         setVisibility(false, (byte) -1);
      }
      else if (hashCode == miHideEntitiesHash)
      {
         setVisibility(false, AssemblerObject.TYPE_ENTITY);
      }
      else if (hashCode == miHideEntryInfosHash)
      {
         setVisibility(false, AssemblerObject.TYPE_ENTRY_INFO);
      }
      else if (hashCode == miHideLightsHash)
      {
         // Lights have no case in setVisibility; this command and Show All Lights only put a note
         // in the status bar.
         assembler.setStatusText("'Hide All Lights' not implemented yet", false);
      }
      else if (hashCode == miHidePortalsHash)
      {
         setVisibility(false, AssemblerObject.TYPE_PORTAL);
      }
      else if (hashCode == miHideVolumesHash)
      {
         setVisibility(false, AssemblerObject.TYPE_VOLUME);
      }
      else if (hashCode == miKeyboardCommandsHash)
      {
         assembler.showKeyboardCommands();
      }
      else if (hashCode == miRenderSkinsNeverHash)
      {
         // The four skin menu items map, in menu order Never, Selected Entities, Selected Cells
         // and Always, onto viewer render modes 1 to 4.
         view.setRenderMode(1);
      }
      else if (hashCode == miRenderSkinsSelectedEntitiesHash)
      {
         view.setRenderMode(2);
      }
      else if (hashCode == miRenderSkinsSelectedCellsHash)
      {
         view.setRenderMode(3);
      }
      else if (hashCode == miRenderSkinsAlwaysHash)
      {
         view.setRenderMode(4);
      }
      else if (hashCode == miResetCameraHorizonHash)
      {
         assembler.resetCameraToHorizon();
      }
      else if (hashCode == miSettingsHash)
      {
         // The locale is marked changed before the settings dialog opens, so merely opening it
         // causes the next New, load or import to ask about saving.
         dirty = true;
         assembler.showBuildSettingsDialog();
      }
      else if (hashCode == miShowSelectedHash)
      {
         setVisibility(true, (byte) -1);
      }
      else if (hashCode == miShowEntitiesHash)
      {
         setVisibility(true, AssemblerObject.TYPE_ENTITY);
      }
      else if (hashCode == miShowEntryInfosHash)
      {
         setVisibility(true, AssemblerObject.TYPE_ENTRY_INFO);
      }
      else if (hashCode == miShowLightsHash)
      {
         assembler.setStatusText("'Show All Lights' not implemented yet", false);
      }
      else if (hashCode == miShowPortalsHash)
      {
         setVisibility(true, AssemblerObject.TYPE_PORTAL);
      }
      else if (hashCode == miShowVolumesHash)
      {
         setVisibility(true, AssemblerObject.TYPE_VOLUME);
      }
      else if (hashCode == miTextureSelectedCellsHash)
      {
         // The axes flag follows the checkbox state of the menu item that fired, so this command
         // must come from a JCheckBoxMenuItem.
         view.setShowAxes(((JCheckBoxMenuItem) source).isSelected());
      }
      else if (hashCode == miNewHash)
      {
         // Runs only if the user agrees to discard or save the current work. The model is reset
         // with the keep-geometry flag off and given a fresh LocaleInfo. The window forgets its
         // current file, so the next Save asks for a name.
         if (confirmDiscardChanges())
         {
            model.reset(false);
            model.setLocale(new LocaleInfo());
            assembler.resetTree();
            assembler.updateTitle(null);
            assembler.setCurrentWorldFile(null);
            assembler.setMenuItemEnabled("MI_SAVE_LOCALE", false);

            // Event code 25 is also fired after an import and after a finished load, so listeners
            // treat a new locale the same way as a replaced one.
            ModelChangeEvent ev2 = model.createEvent(this, 25, null);
            model.fireModelChanged(ev2);

            dirty = false;
         }
      }
      else if (hashCode == miLoadLocaleHash)
      {
         if (confirmDiscardChanges())
         {
            // The load chooser is built without the cell creation options. Its inherited filters
            // are then removed so that only the .lc2 filter is offered.
            ImportFileChooser importChooser = new ImportFileChooser(this,
                  false, false);
            FileFilter[] currentFilters = importChooser.getChoosableFileFilters();

            if (currentFilters != null)
            {
               // The index advances inside the removal call, so each filter in the array taken
               // before the loop is removed exactly once.
               for (int i = 0; i < currentFilters.length;)
               {
                  importChooser.removeChoosableFileFilter(currentFilters[i++]);
               }
            }

            // add filters for LC2 files only
            MuseFileFilter filter2 = new MuseFileFilter(
                  muse.util.TextManager.translate("worldAssembler",
                        "LOCALE_FILE_FILTER"), "lc2");
            importChooser.setFileFilter(filter2);
            importChooser.setApproveButtonText(muse.util.TextManager.translate(
                  "worldAssembler", "BTN_LOAD"));

            if (loadDirectory != null)
            {
               importChooser.setCurrentDirectory(loadDirectory);
            }

            // Only approval loads a file. On cancel the model stays as it was, and if the user
            // answered Yes in confirmDiscardChanges, it has already been saved.
            switch (importChooser.showDialog(assembler, null))
            {
               case JFileChooser.APPROVE_OPTION:
               {
                  File file = importChooser.getSelectedFile();

                  // The chosen folder becomes loadDirectory, which later seeds both this chooser
                  // and chooseSaveFile. The file is also added to the recent-files list before
                  // loading starts.
                  setLoadDirectory(importChooser.getCurrentDirectory());

                  rememberPath(file);
                  loadWorld(file);
                  // loadWorld only starts the worker thread, so dirty is cleared before the file
                  // has finished reading. A failed read later calls discardLoad, which empties the
                  // model again.
                  dirty = false;
               }
            }
         }
      }
      else if (hashCode == fastFileLoadHash)
      {
         if (confirmDiscardChanges())
         {
            // The menu item's accessible description is used as the file path. loadWorld only logs
            // a path whose name does not end in ".lc2" and leaves the model as it is.
            String path = ((JMenuItem) source).getAccessibleContext().getAccessibleDescription();
            File file = new File(path);

            loadWorld(file);
            dirty = false;
         }
      }
      else if (hashCode == miSaveLocaleHash)
      {
         // Save writes to the current world file and asks for a name only when there is none. A
         // null from chooseSaveFile, meaning the user cancelled or declined to replace a file,
         // saves nothing.
         File file = assembler.getCurrentWorldFile();

         if (file == null)
         {
            file = chooseSaveFile();
         }

         if (file != null)
         {
            saveWorld(file);
         }
      }
      else if (hashCode == miSaveLocaleAsHash)
      {
         // Save As always asks for a file, even when a current world file exists, and saveWorld
         // makes the chosen file the current one.
         File file = chooseSaveFile();

         if (file != null)
         {
            saveWorld(file);
         }
      }
      else if (hashCode == miImportHash)
      {
         if (confirmDiscardChanges())
         {
            // The import chooser shows the cell creation and keep-geometry options. firstImport is
            // passed and then cleared, so the chooser's preferred height is enlarged only on the
            // first import.
            ImportFileChooser importChooser = new ImportFileChooser(this,
                  true, firstImport);

            firstImport = false;

            FileFilter[] currentFilters = importChooser.getChoosableFileFilters();

            if (currentFilters != null)
            {
               for (int i = 0; i < currentFilters.length;)
               {
                  importChooser.removeChoosableFileFilter(currentFilters[i++]);
               }
            }

            // add filters
            MuseFileFilter filter1 = new MuseFileFilter(
                  muse.util.TextManager.translate("worldAssembler",
                        "IMPORT_ASE_FILE_FILTER"), "ase");
            MuseFileFilter filter2 = new MuseFileFilter(
                  muse.util.TextManager.translate("worldAssembler",
                        "IMPORT_MAP_FILE_FILTER"), "map");

            // put the ascii first
            importChooser.addChoosableFileFilter(filter1);
            importChooser.addChoosableFileFilter(filter2);

            // now set it to use the ascii
            importChooser.setFileFilter(filter1);

            importChooser.setApproveButtonText(muse.util.TextManager.translate(
                  "worldAssembler", "BTN_IMPORT"));

            if (importDirectory != null)
            {
               importChooser.setCurrentDirectory(importDirectory);
            }

            switch (importChooser.showDialog(assembler, null))
            {
               case JFileChooser.APPROVE_OPTION:
               {
                  SceneObject importer = null;
                  File file = importChooser.getSelectedFile();
                  byte importType;

                  setImportDirectory(importChooser.getCurrentDirectory());

                  // Lower-case comparison means "Level.ASE" selects type 3 (AseImporter) and
                  // "Town.Map" selects type 1 (MapLoader). Any other extension is logged and the
                  // method returns before the model is reset.
                  if (file.getName().toLowerCase().endsWith(".map"))
                  {
                     importType = 1;
                  }
                  else if (file.getName().toLowerCase().endsWith(".ase"))
                  {
                     importType = 3;
                  }
                  else
                  {
                     muse.util.Log.logInfoTagged(logTag,
                           "Controller: invalid file selected");
                     return;
                  }

                  // The existing waypoint count is read before the reset. The importer then starts
                  // its material numbering after those waypoints, so the indices of kept waypoints
                  // and imported ones do not overlap.
                  try
                  {
                     // keep our existing waypoints and pass their count to the
                     // importer for the waypoint material translation
                     int waypointStartIndex = model.getWaypoints().size();

                     muse.util.DebugLog.debugPrint("resetting model with "
                           + importChooser.isKeepGeometry()
                           + " number waypoints: " + waypointStartIndex);
                     // The model and tree are reset before the importer runs, so if the import
                     // fails, the model keeps only what the keep-geometry reset preserved.
                     model.reset(importChooser.isKeepGeometry());
                     assembler.resetTree();

                     // createImporter returns null only for type codes other than 1 and 3, and the
                     // extension test above allows only those two.
                     importer = createImporter(importType, file.getAbsolutePath());
                     importer.setMaterialIndex(waypointStartIndex);
                     importer.write();

                     // Importer results go into the model one accessor per call. Cell visibility
                     // is refreshed only after all of them, so the refresh sees the imported
                     // entities as well.
                     model.buildModel(importer.getNode(),
                           importer.getPolygons(),
                           importChooser.isKeepGeometry(),
                           importChooser.isGroupCreation());
                     model.setLocale(importer.getBounds());
                     model.setEntryInfos(importer.getMaterials());
                     model.addLights(importer.getTriGroups());
                     model.addEntities(importer.getLights(),
                           assembler.getTemplateList(),
                           assembler.getSystemInterface());
                     model.refreshCellVisibility();

                     // ok, bring up our binding textures dialog, if we have
                     // light objects
                     assembler.showBindingTexturesDialog(model.getLights().size());

                     // The model change event is fired only after every import step has succeeded.
                     // A failure jumps to the handlers below without firing it and without setting
                     // dirty.
                     ModelChangeEvent event = model.createEvent(this, 25, null);
                     model.fireModelChanged(event);

                     muse.util.Log.logInfoTagged(logTag,
                           "Controller: " + file + " imported...");
                     dirty = true;
                  }
                  catch (ArrayIndexOutOfBoundsException exception)
                  {
                     // ArrayIndexOutOfBoundsException gets its own nested-submaterial message.
                     // This handler has to stay before the general Exception handler, because Java
                     // rejects a subclass catch placed after its superclass.
                     String message = muse.util.TextManager.format(
                           "worldAssembler", "ERR_NESTED_SUBMATERIAL",
                           new String[]
                           {
                              exception.getMessage()
                           });

                     JOptionPane.showMessageDialog(
                           assembler, message,
                           muse.util.TextManager.translate("worldAssembler",
                                 "DLG_ERROR"),
                           JOptionPane.ERROR_MESSAGE);
                  }
                  catch (Exception exception)
                  {
                     String message = muse.util.TextManager.format(
                           "worldAssembler", "ERR_IMPORTING_FILE",
                           new String[]
                           {
                                 file.getName(), exception.getMessage()
                           });

                     // Other import failures print a stack trace and show the file name together
                     // with the exception message in an error dialog.
                     exception.printStackTrace();
                     JOptionPane.showMessageDialog(
                           assembler, message,
                           muse.util.TextManager.translate("worldAssembler",
                                 "DLG_ERROR"),
                           JOptionPane.ERROR_MESSAGE);
                  }
               }
            }
         }
      }
      else if (hashCode == miTextureAndWireframeModeHash)
      {
         toggleRenderOptions();
      }
      else if (hashCode == miToggleVertexColourHash)
      {
         view.toggleColors();
         view.repaint();
      }
      else if (hashCode == miToggleSphereHash)
      {
         // The sphere of influence flag is flipped on the Assembler and event code 1000 is fired;
         // the toolbar button branch below does the same.
         assembler.setShowSphereOfInfluence(!assembler.showSphereOfInfluence());
         ModelChangeEvent event = model.createEvent(this, 1000, null);
         model.fireModelChanged(event);
      }
      else if (hashCode == miToggleViewModeHash)
      {
         toggleMoveMode();
      }
      else if (hashCode == miUnlinkHash)
      {
         // The selection is read as in delete. dirty is set only when a non-null array comes back.
         Object[] selection = model.getObjectsOfType((byte) 127);
         AssemblerObject o = null;

         if (selection == null)
         {
            return;
         }

         dirty = true;

         for (int i = 0; i < selection.length; i++)
         {
            try
            {
               o = (AssemblerObject) selection[i];

               Vector attached = o.getAttachments();
               Volume v = null;

               // At most two unlinkFromCell calls are made per object, each with whatever is first
               // in the attachment vector at that moment. An attachment that is not a Volume makes
               // the cast throw, which is logged before the loop continues.
               if (attached.size() > 0)
               {
                  v = (Volume) attached.elementAt(0);
                  model.unlinkFromCell(o, v);

                  if (attached.size() > 0)
                  {
                     v = (Volume) attached.elementAt(0);
                     model.unlinkFromCell(o, v);
                  }
               }
            }
            catch (Exception exception)
            {
               muse.util.Log.logWarningTaggedException(logTag,
                     "Exception occurred during MI_UNLINK command: " + o,
                     exception);
            }
         }
      }
      else if (hashCode == miValidateHash)
      {
         validateLocale(true);
      }
      else if (hashCode == miZoomHash)
      {
         // A null object makes alignViewToObject centre the camera on the model's selected
         // position.
         alignViewToObject(null);
      }
      else if (hashCode == miTopViewHash)
      {
         view.setViewPreset(SkinViewer.VIEW_TOP);
      }
      else if (hashCode == miFrontViewHash)
      {
         view.setViewPreset(SkinViewer.VIEW_FRONT);
      }
      else if (hashCode == miLeftViewHash)
      {
         view.setViewPreset(SkinViewer.VIEW_LEFT);
      }
      else if (hashCode == miBottomViewHash)
      {
         view.setViewPreset(SkinViewer.VIEW_BOTTOM);
      }
      else if (hashCode == miBackViewHash)
      {
         view.setViewPreset(SkinViewer.VIEW_BACK);
      }
      else if (hashCode == miRightViewHash)
      {
         view.setViewPreset(SkinViewer.VIEW_RIGHT);
      }
      else if (hashCode == miCompileDialogHash)
      {
         assembler.showBuildCompileDialog();
      }
      else if (hashCode == miCycleCameraZoomHash)
      {
         resetView();
      }
      else if (hashCode == cmdCompileHash)
      {
         compileLocale();
      }
      else if (hashCode == cmdValidateHash)
      {
         validateLocale(true);
      }
      else if (hashCode == perspectiveModeHash)
      {
         // Switching projection also retitles the render panel with the translated mode name; the
         // O and P keys do the same in keyReleased.
         view.setOrthographic(false);
         assembler.setRenderPanelTitledBorder(muse.util.TextManager.translate(
               "worldAssembler", "PERSPECTIVE_MODE"));
         view.repaint();
      }
      else if (hashCode == orthoModeHash)
      {
         view.setOrthographic(true);
         assembler.setRenderPanelTitledBorder(muse.util.TextManager.translate(
               "worldAssembler", "ORTHO_MODE"));
         view.repaint();
      }
      else if (hashCode == oppDuplicateHash)
      {
         // The popup commands act on the object the popup menu was opened for, obtained from
         // getPopupContext, rather than on the selection.
         dirty = true;
         model.duplicateEntityObject(assembler.getPopupContext());
      }
      else if (hashCode == oppFocusHash)
      {
         // Focus from a popup menu item centres on the object of that item's popup; from any other
         // source, such as a button, it centres on the selection.
         if (source instanceof JMenuItem)
         {
            focusOnMenuItem((JMenuItem) source);
         }
         else
         {
            alignViewToObject(null);
         }
      }
      else if (hashCode == oppHideHash)
      {
         setVisibilityFor(false, source);
      }
      else if (hashCode == oppHelpHash)
      {
         invokeHelp(assembler.getPopupContext());
      }
      else if (hashCode == oppNewVolumeHash)
      {
         dirty = true;

         // A new volume is placed at the camera position with the camera's full rotation and has
         // no containing object.
         assembler.getCameraPosition(cameraPosition);
         assembler.getCameraRotation(cameraRotation);
         model.createNewObject(AssemblerObject.TYPE_VOLUME, null, cameraPosition, cameraRotation);
      }
      else if (hashCode == oppNewEntryInfoHash)
      {
         dirty = true;

         assembler.getCameraPosition(cameraPosition);
         assembler.getCameraRotation(cameraRotation);
         // Zeroing the first rotation component keeps only the camera's other two angles for the
         // new entry info. Its container is the volume the popup was opened on.
         cameraRotation[0] = 0;

         model.createNewObject(AssemblerObject.TYPE_ENTRY_INFO,
               assembler.getPopupContainerContext(AssemblerObject.TYPE_VOLUME),
               cameraPosition, cameraRotation);
      }
      else if (hashCode == oppShowHash)
      {
         setVisibilityFor(true, source);
      }
      else if (hashCode == oppUnlinkHash)
      {
         dirty = true;

         // Unlinks the popup's object from the volume the popup belongs to, which can differ from
         // MI_UNLINK, which unlinks each selected object from its own attachments.
         model.unlinkFromCell(assembler.getPopupContext(),
               assembler.getPopupContainerContext(AssemblerObject.TYPE_VOLUME));
      }
      else if (hashCode == oppDeleteHash)
      {
         dirty = true;
         // The event source, not this controller, is passed as the originator of the deletion,
         // unlike MI_DELETE.
         model.deleteObject(source, assembler.getPopupContext());
      }
      else if (hashCode == btnNewVolumeHash)
      {
         dirty = true;

         assembler.getCameraPosition(cameraPosition);
         assembler.getCameraRotation(cameraRotation);
         model.createNewObject(AssemblerObject.TYPE_VOLUME, null, cameraPosition, cameraRotation);
      }
      else if (hashCode == btnNewEntryInfoHash)
      {
         dirty = true;

         assembler.getCameraPosition(cameraPosition);
         assembler.getCameraRotation(cameraRotation);
         cameraRotation[0] = 0;
         // The toolbar variant puts the entry info into the Assembler's current cell instead of a
         // popup's volume.
         model.createNewObject(AssemblerObject.TYPE_ENTRY_INFO, assembler.getCurrentCell(), cameraPosition,
               cameraRotation);
      }
      else if (hashCode == btnFocusHash)
      {
         alignViewToObject(null);
      }
      else if (hashCode == btnShowHash)
      {
         setVisibility(true, (byte) -1);
      }
      else if (hashCode == btnHideHash)
      {
         setVisibility(false, (byte) -1);
      }
      else if (hashCode == btnToggleSphereHash)
      {
         assembler.setShowSphereOfInfluence(!assembler.showSphereOfInfluence());
         ModelChangeEvent event = model.createEvent(this, 1000, null);
         model.fireModelChanged(event);
      }
      else if (hashCode == btnResetCameraHorizonHash)
      {
         assembler.resetCameraToHorizon();
      }
      else if (hashCode == btnToggleViewModeHash)
      {
         toggleMoveMode();
      }
      else if (hashCode == btnDropToFloorHash)
      {
         dirty = true;
         dropToFloor();
      }
      else if (hashCode == btnNewEntityHash)
      {
         EntityTemplate t = null;

         try
         {
            // The first object returned for the entity template type becomes the template. A null
            // array or an empty one throws here, and the command ends without marking dirty.
            t = (EntityTemplate) model.getObjectsOfType(AssemblerObject.TYPE_ENTITY_TEMPLATE)[0];
         }
         catch (Exception exception)
         {
            return;
         }

         dirty = true;

         assembler.getCameraPosition(cameraPosition);
         assembler.getCameraRotation(cameraRotation);
         cameraRotation[0] = 0;

         muse.util.DebugLog.debugPrint("new Entity: rotation="
               + cameraRotation[0] + "|" + cameraRotation[1] + "|"
               + cameraRotation[2]);

         model.createNewEntityObject(AssemblerObject.TYPE_ENTITY, t, assembler.getCurrentCell(),
               cameraPosition, cameraRotation);
      }
      else if (hashCode == btnNewEntityTemplateHash)
      {
         assembler.setStatusText("New Entity Template not implemented yet",
               true);
      }
      else
      {
         // Any command without a matching hash field ends up in the status bar together with its
         // hash, which helps to match a command name to its field.
         assembler.setStatusText("Unhandled command: " + actionCommand + " ( "
               + hashCode + " )", true);
      }

   } // end actionPerformed()

   /**
    * Based on the import type, we attempt to build and return an importer of the
    * appropriate type
    */
   private SceneObject createImporter(byte importType, String file)
   {
      SceneObject importer = null;

      // Type 1 builds a MapLoader and type 3 an AseImporter. Any other code returns null after a
      // debug message, and actionPerformed only passes 1 or 3.
      switch (importType)
      {
         case 1:
            importer = new MapLoader(file);
            break;

         case 3:
            importer = new AseImporter(file);
            break;

         default:
            muse.util.DebugLog.debugPrint("Controller: Invalid filename: " + file);
            return null;
      }

      return importer;
   }

   /**
    * If the user hasn't set a directory, we just get the default directory
    */
   public File getImportDirectory()
   {
      if (importDirectory == null)
      {
         return new File("");
      }

      return importDirectory;
   }

   public void setImportDirectory(File file)
   {
      importDirectory = file;
   }

   /**
    * If the user hasn't set a directory, we just get the default directory
    */
   public File getLoadDirectory()
   {
      if (loadDirectory == null)
      {
         return new File("");
      }

      return loadDirectory;
   }

   public void setLoadDirectory(File file)
   {
      loadDirectory = file;
   }

   /**
    * Handle key events when they occur. These keys move the camera and perform
    * other actions. The step size is modified by pressing the alt key or the
    * ctrl key.
    * 
    */
   public void keyPressed(KeyEvent ev)
   {
      // The step sizes are picked before the key is examined: the four arrays differ by move mode,
      // and the modifier chooses the index. For example, viewer mode with Ctrl gives dt 200 and dr
      // 30; object mode with no modifier gives dt 20 and dr 5.
      int vkey = ev.getKeyCode();
      float dt = 0.0F;
      float dr = 0.0F;

      if (objectMoveMode)
      {
         if (ev.isAltDown())
         {
            dt = objectMoveSteps[altSpeedIndex];
            dr = objectRotateSteps[altSpeedIndex];
         }
         else if (ev.isControlDown())
         {
            dt = objectMoveSteps[ctrlSpeedIndex];
            dr = objectRotateSteps[ctrlSpeedIndex];
         }
         else
         {
            dt = objectMoveSteps[normalSpeedIndex];
            dr = objectRotateSteps[normalSpeedIndex];
         }
      }
      else
      {
         if (ev.isAltDown())
         {
            dt = viewMoveSteps[altSpeedIndex];
            dr = viewRotateSteps[altSpeedIndex];
         }
         else if (ev.isControlDown())
         {
            dt = viewMoveSteps[ctrlSpeedIndex];
            dr = viewRotateSteps[ctrlSpeedIndex];
         }
         else
         {
            dt = viewMoveSteps[normalSpeedIndex];
            dr = viewRotateSteps[normalSpeedIndex];
         }
      }

      switch (vkey)
      {
         case KeyEvent.VK_SPACE:
         {
            // Space continues to the repaint only when exactly one volume is returned. Otherwise
            // the method returns early, the only key that skips the repaint.
            Object[] volumes = model.getObjectsOfType(AssemblerObject.TYPE_VOLUME);

            if (volumes != null && volumes.length == 1)
            {
               Volume volume = (Volume) volumes[0];
               break;
            }

            return;
         }

         case KeyEvent.VK_PAGE_UP:
         case KeyEvent.VK_NUMPAD9:
         {
            // In viewer mode the effect depends on the display mode that mousePressed sets. During
            // an orbit (1), Page Up turns the camera by dr; during a dolly (2) or drag (4) it is
            // ignored; otherwise, with no button held (0), the camera moves by -dt along its
            // second axis.
            if (viewerMoveMode)
            {
               switch (view.getDisplayMode())
               {
                  case 1:
                  {
                     view.getCamera().addAlphaTheta(0.0F, dr);
                  }
                     break;

                  case 2:
                  case 4:
                     break;

                  default:
                  {
                     view.getCamera().moveBy(0.0F, -dt, 0.0F, true);
                  }
                     break;
               }
            }
            else if (objectMoveMode)
            {
               // In object mode Page Up moves the selection by +dt along the second axis. Because
               // that component is non-zero, moveSelection applies the offset without turning it
               // by the camera angle.
               moveDelta[0] = 0.0F;
               moveDelta[1] = dt;
               moveDelta[2] = 0.0F;

               Object[] selected = model.getObjectsOfType((byte) 127);
               moveSelection(selected, moveDelta);
            }
         }
            break;

         case KeyEvent.VK_PAGE_DOWN:
         case KeyEvent.VK_NUMPAD3:
         {
            if (viewerMoveMode)
            {
               switch (view.getDisplayMode())
               {
                  case 1:
                  {
                     view.getCamera().addAlphaTheta(0.0F, -dr);
                  }
                     break;

                  case 2:
                  case 4:
                     break;

                  default:
                  {
                     view.getCamera().moveBy(0.0F, +dt, 0.0F, true);
                  }
                     break;
               }
            }
            else if (objectMoveMode)
            {
               moveDelta[0] = 0.0F;
               moveDelta[1] = -dt;
               moveDelta[2] = 0.0F;

               Object[] selected = model.getObjectsOfType((byte) 127);
               moveSelection(selected, moveDelta);
            }
         }
            break;

         case KeyEvent.VK_HOME:
         {
            assembler.resetCameraToHorizon();
         }
            break;

         case KeyEvent.VK_LEFT:
         case KeyEvent.VK_NUMPAD4:
         {
            if (viewerMoveMode)
            {
               switch (view.getDisplayMode())
               {
                  case 1:
                  {
                     view.getCamera().addAlphaTheta(dr, 0.0F);
                  }
                     break;

                  case 2:
                     break;

                  case 4:
                  {
                     view.getCamera().moveBy(dt, 0.0F, 0.0F);
                  }
                     break;

                  default:
                  {
                     view.getCamera().addAlphaTheta(0.0F, dr);
                  }
                     break;
               }
            }
            else if (objectMoveMode)
            {
               // Left moves the selection by -dt along the first axis. Since the second component
               // is zero, moveSelection first turns the offset by the camera's second rotation
               // angle, then rounds it.
               moveDelta[0] = -dt;
               moveDelta[1] = 0.0F;
               moveDelta[2] = 0.0F;

               Object[] selected = model.getObjectsOfType((byte) 127);
               moveSelection(selected, moveDelta);
            }
         }
            break;

         case KeyEvent.VK_UP:
         {
            if (viewerMoveMode)
            {
               switch (view.getDisplayMode())
               {
                  case 1:
                     break;

                  case 2:
                  {
                     // While dollying, Up shrinks the camera radius by dt and Down grows it; while
                     // dragging (4), Up and Down move the camera along its second axis instead.
                     view.getCamera().scaleRadius(-dt);
                  }
                     break;

                  case 4:
                  {
                     view.getCamera().moveBy(0.0F, -dt, 0.0F);
                  }
                     break;

                  default:
                  {
                     view.getCamera().moveBy(0.0F, 0.0F, +dt, true);
                  }
                     break;
               }
            }
            else if (objectMoveMode)
            {
               moveDelta[0] = 0.0F;
               moveDelta[1] = 0.0F;
               // Up and Down move objects along the third axis, -dt for Up and +dt for Down,
               // turned by the camera angle like Left and Right.
               moveDelta[2] = -dt;

               Object[] selected = model.getObjectsOfType((byte) 127);
               moveSelection(selected, moveDelta);
            }
         }
            break;

         case KeyEvent.VK_RIGHT:
         case KeyEvent.VK_NUMPAD6:
         {
            if (viewerMoveMode)
            {
               switch (view.getDisplayMode())
               {
                  case 1:
                  {
                     view.getCamera().addAlphaTheta(-dr, 0.0F);
                  }
                     break;

                  case 2:
                     break;

                  case 4:
                  {
                     view.getCamera().moveBy(-dt, 0.0F, 0.0F);
                  }
                     break;

                  default:
                  {
                     view.getCamera().addAlphaTheta(0.0F, -dr);
                  }
                     break;
               }
            }
            else if (objectMoveMode)
            {
               moveDelta[0] = +dt;
               moveDelta[1] = 0.0F;
               moveDelta[2] = 0.0F;

               Object[] selected = model.getObjectsOfType((byte) 127);
               moveSelection(selected, moveDelta);
            }
         }
            break;

         case KeyEvent.VK_DOWN:
         {
            if (viewerMoveMode)
            {
               switch (view.getDisplayMode())
               {
                  case 1:
                     break;

                  case 2:
                  {
                     view.getCamera().scaleRadius(dt);
                  }
                     break;

                  case 4:
                  {
                     view.getCamera().moveBy(0.0F, dt, 0.0F);
                  }
                     break;

                  default:
                  {
                     view.getCamera().moveBy(0.0F, 0.0F, -dt, true);
                  }
                     break;
               }
            }
            else if (objectMoveMode)
            {
               moveDelta[0] = 0.0F;
               moveDelta[1] = 0.0F;
               moveDelta[2] = +dt;

               Object[] selected = model.getObjectsOfType((byte) 127);
               moveSelection(selected, moveDelta);
            }
         }
            break;

         // Numpad 1 and 7 ignore the display mode. In viewer mode they move the camera sideways by
         // -dt or +dt; in object mode they turn the selection by +dr or -dr around the second
         // angle.
         case KeyEvent.VK_NUMPAD1:
         {
            if (viewerMoveMode)
            {
               view.getCamera().moveBy(-dt, 0.0F, 0.0F);
            }
            else if (objectMoveMode)
            {
               Object[] selected = model.getObjectsOfType((byte) 127);
               rotateSelection(selected, 0.0F, +dr, 0.0F);
            }
         }
            break;

         case KeyEvent.VK_NUMPAD2:
         {
            // Numpad 2 and 8 do nothing while any mouse mode (1, 2 or 4) is active. Otherwise they
            // tilt the camera in viewer mode or turn the selection around the first angle in
            // object mode.
            switch (view.getDisplayMode())
            {
               case 1:
               case 2:
               case 4:
                  break;

               default:
               {
                  // The break inside the if leaves the inner switch, so in viewer mode the
                  // rotation of the selection below is never reached.
                  if (viewerMoveMode)
                  {
                     view.getCamera().addAlphaTheta(dr, 0.0F);
                     break;
                  }

                  Object[] selected = model.getObjectsOfType((byte) 127);
                  rotateSelection(selected, dr, 0.0F, 0.0F);
               }
                  break;
            }
         }
            break;

         case KeyEvent.VK_NUMPAD7:
         {
            if (viewerMoveMode)
            {
               view.getCamera().moveBy(dt, 0.0F, 0.0F);
            }
            else if (objectMoveMode)
            {
               Object[] selected = model.getObjectsOfType((byte) 127);
               rotateSelection(selected, 0.0F, -dr, 0.0F);
            }
         }
            break;

         case KeyEvent.VK_NUMPAD8:
         {
            switch (view.getDisplayMode())
            {
               case 1:
               case 2:
               case 4:
                  break;

               default:
               {
                  if (viewerMoveMode)
                  {
                     view.getCamera().addAlphaTheta(-dr, 0.0F);
                     break;
                  }

                  Object[] selected = model.getObjectsOfType((byte) 127);
                  rotateSelection(selected, -dr, 0.0F, 0.0F);
               }
                  break;
            }
         }
            break;

         default:
            // Unhandled keys only produce a debug line; the repaint below still runs for them.
            muse.util.DebugLog.debugPrint(ev.toString());
            break;
      }

      // Every key press that is not ended early by Space repaints, including keys handled later in
      // keyReleased.
      view.repaint();

   }

   /**
    * Handle keyboard events when they are released. Various processing
    * commands/options.
    * 
    */
   public void keyReleased(KeyEvent ev)
   {
      // keyPressed moves the camera without firing a model event, so releasing a movement key
      // fires event code 500 once in viewer mode. In object mode moveSelection and rotateSelection
      // have already fired their own event for each step.
      int vkey = ev.getKeyCode();
      Object source = null;

      switch (vkey)
      {
         case KeyEvent.VK_PAGE_UP:
         case KeyEvent.VK_PAGE_DOWN:
         case KeyEvent.VK_LEFT:
         case KeyEvent.VK_UP:
         case KeyEvent.VK_RIGHT:
         case KeyEvent.VK_DOWN:
         case KeyEvent.VK_NUMPAD1:
         case KeyEvent.VK_NUMPAD2:
         case KeyEvent.VK_NUMPAD3:
         case KeyEvent.VK_NUMPAD4:
         case KeyEvent.VK_NUMPAD6:
         case KeyEvent.VK_NUMPAD7:
         case KeyEvent.VK_NUMPAD8:
         case KeyEvent.VK_NUMPAD9:
         {
            if (viewerMoveMode)
            {
               ModelChangeEvent event = model.createEvent(this, 500, null);
               model.fireModelChanged(event);
            }
         }
            break;

         case KeyEvent.VK_B:
         {
            view.setViewPreset(SkinViewer.VIEW_BOTTOM);
         }
            break;

         case KeyEvent.VK_C:
         {
            resetView();
         }
            break;

         case KeyEvent.VK_D:
         {
            // D marks the locale changed before the drop. dropToFloor sets dirty again once it
            // gets a non-null selection.
            dirty = true;
            dropToFloor();
         }
            break;

         case KeyEvent.VK_F:
         {
            view.setViewPreset(SkinViewer.VIEW_FRONT);
         }
            break;

         case KeyEvent.VK_K:
         {
            view.setViewPreset(SkinViewer.VIEW_BACK);
         }
            break;

         case KeyEvent.VK_L:
         {
            view.setViewPreset(SkinViewer.VIEW_LEFT);
         }
            break;

         case KeyEvent.VK_M:
         {
            toggleMoveMode();
         }
            break;

         case KeyEvent.VK_O:
         {
            view.setOrthographic(true);
            assembler.setRenderPanelTitledBorder(muse.util.TextManager.translate(
                  "worldAssembler", "ORTHO_MODE"));
            view.repaint();
         }
            break;

         case KeyEvent.VK_P:
         {
            view.setOrthographic(false);
            assembler.setRenderPanelTitledBorder(muse.util.TextManager.translate(
                  "worldAssembler", "PERSPECTIVE_MODE"));
            view.repaint();
         }
            break;

         case KeyEvent.VK_Q:
         {
            // Q runs the Assembler's test routine; runtime errors are only logged as debug
            // warnings.
            runSelfTest();
         }
            break;

         case KeyEvent.VK_R:
         {
            view.setViewPreset(SkinViewer.VIEW_RIGHT);
         }
            break;

         case KeyEvent.VK_T:
         {
            view.setViewPreset(SkinViewer.VIEW_TOP);
         }
            break;

         case KeyEvent.VK_V:
         {
            validateLocale(true);
         }
            break;

         case KeyEvent.VK_W:
         {
            // W adds a waypoint at the camera position with all three rotation angles set to zero,
            // inside the current cell.
            dirty = true;

            assembler.getCameraPosition(cameraPosition);

            cameraRotation[0] = 0;
            cameraRotation[1] = 0;
            cameraRotation[2] = 0;

            model.createNewObject(AssemblerObject.TYPE_WAYPOINT, assembler.getCurrentCell(),
                  cameraPosition, cameraRotation);
         }
            break;

         case KeyEvent.VK_Z:
         {
            alignViewToObject(null);
         }
            break;

         case KeyEvent.VK_F3:
         {
            toggleRenderOptions();
         }
            break;

         default:
            break;
      }

   }

   public void keyTyped(KeyEvent ev)
   {

   }

   /**
    * Fires event code 650. moveSelection, rotateSelection and dropToFloor call it once after
    * changing positions or rotations.
    */
   final private void notifyModelChanged()
   {
      ModelChangeEvent event = model.createEvent(this, 650, null);

      model.fireModelChanged(event);
   }

   /**
    * During an object move this repositions the selected objects by the given
    * offsets. If the y component is zero the offset is turned by the camera's
    * heading first. The offsets are rounded to whole units.
    */
   private void moveSelection(Object[] items, float[] offsets)
   {
      boolean moved = false;
      float[] cameraRot = cameraScratch;
      // Only the second element of the camera rotation is used, as the angle that turns horizontal
      // offsets.
      assembler.getCameraRotation(cameraRot);

      // Only offsets with a zero second component are rotated, using the second component of the
      // camera rotation as the angle. Page Up and Page Down, which set the second component, move
      // along it unrotated.
      if (offsets[1] == 0)
      {
         // The offset is turned by the camera angle and each component is rounded to a whole
         // number; for example, a turned component of 14.6 becomes 15 and one of -0.4 becomes 0.
         transform.set(offsets[0], offsets[1], offsets[2]);
         transform.rotateByAngles(0.0F, cameraRot[1], 0.0F);

         roundedDelta[0] = (float) Math.round(transform.getX());
         roundedDelta[1] = (float) Math.round(transform.getY());
         roundedDelta[2] = (float) Math.round(transform.getZ());
      }
      else
      {
         // Vertical moves skip the rotation but are still rounded, so a fractional step would be
         // snapped to whole units.
         roundedDelta[0] = (float) Math.round(offsets[0]);
         roundedDelta[1] = (float) Math.round(offsets[1]);
         roundedDelta[2] = (float) Math.round(offsets[2]);
      }

      // Only entry infos, entities and waypoints move; volumes and other types are skipped. dirty
      // is set and event 650 fires only when at least one object actually moved.
      if (items != null)
      {
         for (int i = 0; i < items.length; i++)
         {
            switch (((AssemblerObject) items[i]).getType())
            {
               case AssemblerObject.TYPE_ENTRY_INFO:
               {
                  EntryInfo info = (EntryInfo) items[i];
                  info.getPositionInto(moveOffset);

                  moveOffset[0] += roundedDelta[0];
                  moveOffset[1] += roundedDelta[1];
                  moveOffset[2] += roundedDelta[2];
                  info.setPosition(moveOffset);
                  moved = true;
               }
                  break;

               case AssemblerObject.TYPE_ENTITY:
               {
                  // An entity's position lives in its "position" property as text "x|y|z". It is
                  // parsed from the property's default string, offset, and written back in the
                  // same form; for example, "10.0|0.0|5.0" plus (20, 0, 0) becomes "30.0|0.0|5.0".
                  EntityObject entity = (EntityObject) items[i];
                  PropertyInfo positionProperty = entity.getPropertyInfo(
                        "position", this);

                  entity.parseFloats(positionProperty.getDefaultAsString(),
                        "|", moveOffset);

                  moveOffset[0] += roundedDelta[0];
                  moveOffset[1] += roundedDelta[1];
                  moveOffset[2] += roundedDelta[2];
                  entity.setProperty(positionProperty, moveOffset[0]
                        + "|" + moveOffset[1]
                        + "|" + moveOffset[2]);
                  moved = true;
               }
                  break;

               case AssemblerObject.TYPE_WAYPOINT:
               {
                  WaypointInfo waypoint = (WaypointInfo) items[i];
                  waypoint.getPosition(moveOffset);

                  moveOffset[0] += roundedDelta[0];
                  moveOffset[1] += roundedDelta[1];
                  moveOffset[2] += roundedDelta[2];
                  waypoint.setPosition(moveOffset);
                  moved = true;
               }
                  break;

               default:
                  break;
            }
         }

         if (moved)
         {
            dirty = true;
            notifyModelChanged();

         }
      }
   }

   private void rotateSelection(Object[] items, float xRot, float yRot, float zRot)
   {
      // Unlike moveSelection, this marks the locale dirty and fires event 650 even if no object
      // matched a handled type; only a null array returns first.
      if (items == null)
      {
         return;
      }

      for (int i = 0; i < items.length; i++)
      {
         switch (((AssemblerObject) items[i]).getType())
         {
            case AssemblerObject.TYPE_ENTRY_INFO:
            {
               EntryInfo info = (EntryInfo) items[i];
               info.getRotationInto(cameraRotation);

               // Angles are read into cameraRotation, shifted with wrap-around, and written back,
               // so the same scratch array serves every object in turn.
               addWrappedRotation(cameraRotation, xRot, yRot, zRot);
               info.setRotation(cameraRotation);
            }
               break;

            case AssemblerObject.TYPE_ENTITY:
            {
               EntityObject entity = (EntityObject) items[i];
               PropertyInfo rotationProperty = entity.getPropertyInfo(
                     "rotation", this);

               // As with position, the entity's rotation is kept as "x|y|z" text in its "rotation"
               // property and is rewritten in that form.
               entity.parseFloats(rotationProperty.getDefaultAsString(),
                     "|", cameraRotation);

               addWrappedRotation(cameraRotation, xRot, yRot, zRot);

               entity.setProperty(rotationProperty, cameraRotation[0]
                     + "|" + cameraRotation[1]
                     + "|" + cameraRotation[2]);
            }
               break;

            case AssemblerObject.TYPE_WAYPOINT:
            {
               WaypointInfo waypoint = (WaypointInfo) items[i];
               waypoint.getRotationInto(cameraRotation);
               addWrappedRotation(cameraRotation, xRot, yRot, zRot);
               waypoint.setRotation(cameraRotation);
            }
               break;

            default:
               break;
         }
      }

      notifyModelChanged();

      dirty = true;
   }

   /**
    * Helper method. This adds to a set of rotation angles in degrees, wrapping
    * around if a value reaches 360 degrees.
    */
   private void addWrappedRotation(float[] rotation, float xRot, float yRot,
         float zRot)
   {
      // At most one correction is applied per component. For example, 350 + 15 = 365 becomes 5,
      // and -355 - 5 = -360 becomes 0. Starting inside (-360, 360) with a step no larger than a
      // full turn therefore keeps the result inside that range.
      rotation[0] += xRot;

      if (rotation[0] >= 360)
      {
         rotation[0] -= 360;
      }

      if (rotation[0] <= -360)
      {
         rotation[0] += 360;
      }

      rotation[1] += yRot;

      if (rotation[1] >= 360)
      {
         rotation[1] -= 360;
      }

      if (rotation[1] <= -360)
      {
         rotation[1] += 360;
      }

      rotation[2] += zRot;

      if (rotation[2] >= 360)
      {
         rotation[2] -= 360;
      }

      if (rotation[2] <= -360)
      {
         rotation[2] += 360;
      }
   }

   /**
    * Centres the view on the object passed as a parameter, or on the selection
    * if it is null
    */
   private void alignViewToObject(AssemblerObject object)
   {
      // With a null object the position comes from the model's selection, and a null position
      // leaves the camera untouched. With an object, its centroid is copied into cameraScratch
      // first.
      float[] offset = null;

      if (object == null)
      {
         offset = model.getSelectedPosition();
      }
      else
      {
         moveOffset = object.getCentroid();

         offset = cameraScratch;
         offset[0] = moveOffset[0];
         offset[1] = moveOffset[1];
         offset[2] = moveOffset[2];
      }

      if (offset != null)
      {
         // The centre is negated before it becomes the camera position; for example, a centroid of
         // (10, 2, -4) sets the camera to (-10, -2, 4). Event 500 then announces the new view.
         offset[0] *= -1.0F;
         offset[1] *= -1.0F;
         offset[2] *= -1.0F;

         view.getCamera().setPosition(offset);
         ModelChangeEvent event = model.createEvent(this, 500, null);
         model.fireModelChanged(event);
      }

   }

   /**
    * Toggles between object and viewer move modes
    */
   private void toggleMoveMode()
   {
      // Event 500 is fired before the flags switch. The status bar then shows the mode that is now
      // active.
      ModelChangeEvent event = model.createEvent(this, 500, null);

      model.fireModelChanged(event);

      if (viewerMoveMode)
      {
         objectMoveMode = true;
         viewerMoveMode = false;
         assembler.setStatusMode(muse.util.TextManager.translate("worldAssembler",
               "MODE_OBJECT_MOVE"));
      }
      else
      {
         objectMoveMode = false;
         viewerMoveMode = true;
         assembler.setStatusMode(muse.util.TextManager.translate("worldAssembler",
               "MODE_VIEWER_MOVE"));
      }
   }

   /**
    * Modify the visibility flag of 1 or more content objects; -1 stands for the
    * current selection
    */
   private void setVisibility(boolean value, byte objectTypes)
   {
      // The type code -1 selects the selection branch; any other code hides or shows every object
      // of that type.
      if (objectTypes == -1)
      {
         Object[] selection = model.getObjectsOfType((byte) 127);
         Object[] volumes = model.getObjectsOfType(AssemblerObject.TYPE_VOLUME);

         if (selection == null)
         {
            return;
         }

         for (int i = 0; i < selection.length; i++)
         {
            AssemblerObject object = (AssemblerObject) selection[i];

            // Non-volume objects change directly. Any volume containing one of them is struck from
            // the volume list, so the volume around a hidden entity stays as it is.
            if (object.getType() != AssemblerObject.TYPE_VOLUME)
            {
               object.setHiddenRecursive(object, !value);

               if (volumes != null)
               {
                  for (int v = 0; v < volumes.length; v++)
                  {
                     if (volumes[v] != null)
                     {
                        if (((Volume) volumes[v]).containsObject(object))
                        {
                           volumes[v] = null;
                        }
                     }
                  }
               }
            }
         }

         // Volumes still in the list, those containing none of the selected objects, change as a
         // whole. For example, hiding an entity inside volume A leaves A visible, while a volume B
         // holding no selected object is hidden.
         if (volumes != null)
         {
            for (int v = 0; v < volumes.length; v++)
            {
               if (volumes[v] != null)
               {
                  AssemblerObject object = (AssemblerObject) volumes[v];
                  object.setHiddenRecursive(object, !value);
               }
            }
         }

         ModelChangeEvent event = model.createEvent(this, 700, null);
         model.fireModelChanged(event);
      }
      else
      {
         Vector items = null;

         // Volumes, portals, entry infos, entities and waypoints each have a list in the model.
         // Any other type code leaves items null, so nothing changes and no event fires.
         switch (objectTypes)
         {
            case AssemblerObject.TYPE_VOLUME:
            {
               items = model.getVolumes();
            }
               break;

            case AssemblerObject.TYPE_PORTAL:
            {
               items = model.getPortals();
            }
               break;

            case AssemblerObject.TYPE_ENTRY_INFO:
            {
               items = model.getEntryInfos();
            }
               break;

            case AssemblerObject.TYPE_ENTITY:
            {
               items = model.getEntities();
            }
               break;

            case AssemblerObject.TYPE_WAYPOINT:
            {
               items = model.getWaypoints();
            }
               break;

            default:
               items = null;
               break;
         }

         // Hidden is set to the opposite of value on each object and its children, and event code
         // 700 follows once for the whole list.
         if (items != null)
         {
            for (int i = 0; i < items.size(); i++)
            {
               AssemblerObject object = (AssemblerObject) items.elementAt(i);

               object.setHiddenRecursive(object, !value);

            }

            ModelChangeEvent event = model.createEvent(this, 700, null);
            model.fireModelChanged(event);
         }
      }
   }

   /**
    * Show/Hide - This dispatches a show hide call to the Assembler so that the
    * methods it calls are not needlessly duplicated.
    * 
    */
   private void setVisibilityFor(boolean value, Object source)
   {
      // The Assembler resolves which object the show or hide request from the popup refers to.
      assembler.toggleShowHide(value, source);
   }

   /**
    * Centres the view on the object of the popup menu the item belongs to
    */
   private void focusOnMenuItem(JMenuItem item)
   {
      // A menu item's parent is the popup menu, and the Assembler maps that popup to the object it
      // was opened for.
      alignViewToObject(assembler.getPopupContextObject(item.getParent()));
   }

   /**
    * Required by MouseMotionListener; does nothing.
    */
   public void mouseMoved(MouseEvent ev)
   {

   }

   /**
    * Handle mouse dragged events. When the user drags the mouse the mode of the
    * drag is detected and handled here. There are 3 modes, rotation, pan, zoom.
    * 
    */
   public void mouseDragged(MouseEvent ev)
   {
      // The first drag event of a press finds no stored offset, stores the current point and
      // yields a zero delta. Later events measure from the previous point and store the new one,
      // so each event applies only the motion since the last event.
      Point pos = ev.getPoint();
      Point offset = view.getViewOffset();

      if (offset == null)
      {
         offset = pos;
         view.setViewOffset(pos);
      }

      float delta = 0.0F;
      float scaleMax = 1.0F;

      switch (view.getDisplayMode())
      {
         case 1:
         {
            // Orbit converts pixels by the factor 0.1745. For example, a 10-pixel drag to the
            // right passes -1.745 as the second argument and 0 as the first.
            float toRad = 0.1745F;
            view.getCamera().addAlphaTheta((float) (pos.y - offset.y) * -toRad,
                  (float) (pos.x - offset.x) * -toRad);
            view.setViewOffset(pos);
            view.requestRedraw();
         }
            break;

         case 2:
         {
            // Screen y grows downwards, so dragging up by 5 pixels gives a delta of +5 to
            // scaleRadius.
            delta = (float) (offset.y - pos.y);
            view.getCamera().scaleRadius(delta);
            view.setViewOffset(pos);
            view.requestRedraw();
         }
            break;

         case 4:
         {
            // scaleMax is 1, so a drag pans the camera one unit per pixel; the y difference is
            // flipped so that dragging up gives a positive second component.
            view.getCamera().moveBy((float) (pos.x - offset.x) * scaleMax,
                  (float) (offset.y - pos.y) * scaleMax, 0.0F);

            view.setViewOffset(pos);
            view.requestRedraw();
         }
            break;

         default:
            break;
      }

   }

   // ==============================================================
   // MouseListener methods
   // ==============================================================

   public void mouseClicked(MouseEvent ev)
   {
      // Clearing the offset makes the next drag start from its own first point instead of from an
      // old one.
      view.setViewOffset(null);
   }

   public void mouseEntered(MouseEvent ev)
   {
      Cursor cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
      view.setCursor(cursor);
   }

   public void mouseExited(MouseEvent ev)
   {

   }

   /**
    * Handle The mouse button being pressed and enter a dragging mode based on
    * which buttons are currently pressed.
    */
   public void mousePressed(MouseEvent ev)
   {
      int mods = ev.getModifiers();

      // A mode is chosen only while the viewer is idle (0), so pressing a second button during a
      // drag keeps the first mode until release.
      if (view.getDisplayMode() == 0)
      {
         // The right button (BUTTON3) wins over the middle button (BUTTON2); any other press,
         // including the left button, starts an orbit.
         if ((mods & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)
         {
            view.setDisplayMode(2);
            view.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
            assembler.setStatusMode(muse.util.TextManager.translate("worldAssembler",
                  "MODE_CAM_DOLLY"));

         }
         else if ((mods & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK)
         {
            view.setDisplayMode(4);
            view.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            assembler.setStatusMode(muse.util.TextManager.translate("worldAssembler",
                  "MODE_CAM_DRAG"));
         }
         else
         {
            view.setDisplayMode(1);
            view.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            assembler.setStatusMode(muse.util.TextManager.translate("worldAssembler",
                  "MODE_CAM_ORBIT"));
         }
      }
   }

   /**
    * Modify the mode back to no dragging.
    */
   public void mouseReleased(MouseEvent ev)
   {

      // Release always returns the viewer to idle (0) with the crosshair cursor and the move-mode
      // status text.
      view.setViewOffset(null);
      view.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

      if (viewerMoveMode)
      {
         assembler.setStatusMode(muse.util.TextManager.translate("worldAssembler",
               "MODE_VIEWER_MOVE"));
      }
      else
      {
         assembler.setStatusMode(muse.util.TextManager.translate("worldAssembler",
               "MODE_OBJECT_MOVE"));
      }

      // Only the end of a pan (4) fires event 500; orbit and dolly end with a redraw request
      // alone.
      if (view.getDisplayMode() == 4)
      {
         view.setDisplayMode(0);
         ModelChangeEvent event = model.createEvent(this, 500, null);
         model.fireModelChanged(event);
      }
      else
      {
         view.setDisplayMode(0);
         view.requestRedraw();
      }
   }

   /**
    * Runs the assembler's test routine and logs unexpected errors
    */
   private void runSelfTest()
   {
      try
      {
         assembler.doTest();
      }
      catch (RuntimeException exception)
      {
         muse.util.DebugLog.warnWithException("doTest(): unexpected error.",
               exception);
      }
   }

   /**
    * Drop to floor - remember floor is very much regarded as "down" (-y)
    */
   private void dropToFloor()
   {
      try
      {
         float drop = Float.MAX_VALUE;
         AssemblerContext model = this.model;
         // Volumes and the locale info are skipped. Every other selected object drops along its
         // own segment, and objects whose segment hits nothing keep their position.
         Object[] selection = model.getObjectsOfType((byte) 127);

         if (selection == null)
         {
            return;
         }

         // dirty is set as soon as a non-null selection exists, even if no object ends up moving.
         dirty = true;

         for (int i = 0; i < selection.length; i++)
         {
            float distance = -1.0F;
            float bestDistance = Float.MAX_VALUE;

            AssemblerObject o = (AssemblerObject) selection[i];

            switch (o.getType())
            {
               case AssemblerObject.TYPE_VOLUME:
               case AssemblerObject.TYPE_LOCALE_INFO:
                  continue;
            }

            float[] center = o.getCentroid();
            selectionPos[0] = center[0];
            selectionPos[1] = center[1];
            selectionPos[2] = center[2];

            // The segment runs from the centroid 100000 units straight down the second axis, so
            // floors further below than that are not found.
            floorProbe[0] = selectionPos[0];
            floorProbe[1] = selectionPos[1] - 100000.0F;
            floorProbe[2] = selectionPos[2];

            Vector triGroups = model.getTriGroups();

            // Every tri group is tested and the smallest hit distance wins, so the object lands on
            // the nearest surface below it.
            for (int t = 0; t < triGroups.size(); t++)
            {
               TriGroup tg = (TriGroup) triGroups.elementAt(t);

               distance = tg.intersectSegment(selectionPos, floorProbe);

               // if distance == -1.0F then no intersection occurred
               if (distance > -1)
               {
                  if (distance < bestDistance)
                  {
                     bestDistance = distance;
                  }
               }
            }

            if (bestDistance < Float.MAX_VALUE)
            {
               switch (o.getType())
               {
                  case AssemblerObject.TYPE_ENTRY_INFO:
                     EntryInfo info = (EntryInfo) o;

                     dropResult[0] = selectionPos[0];
                     dropResult[1] = selectionPos[1] - bestDistance;
                     dropResult[2] = selectionPos[2];

                     info.setPosition(dropResult);
                     break;

                  case AssemblerObject.TYPE_ENTITY:
                     EntityObject entity = (EntityObject) o;
                     PropertyInfo bounds = entity.getPropertyInfo(
                           "boundingBox", this);

                     entity.parseInts(bounds.getDefaultAsString(),
                           "|", boundsSize);

                     // Entities are lifted by half their bounding-box height. For example, a
                     // centroid y of 50 with a hit 30 units below and a boundingBox of "32|64|32"
                     // gives 50 - 30 + 32 = 52, while an entry info or waypoint would land at 20.
                     float halfHeight = boundsSize[1] / 2.0F;

                     dropResult[0] = selectionPos[0];
                     dropResult[1] = selectionPos[1] - bestDistance + halfHeight;
                     dropResult[2] = selectionPos[2];

                     entity.setProperty(entity.getPropertyInfo(
                           "position", this),
                           dropResult[0]
                                 + "|"
                                 + dropResult[1]
                                 + "|"
                                 + dropResult[2]);
                     break;

                  case AssemblerObject.TYPE_WAYPOINT:
                     WaypointInfo waypoint = (WaypointInfo) o;

                     dropResult[0] = selectionPos[0];
                     dropResult[1] = selectionPos[1] - bestDistance;
                     dropResult[2] = selectionPos[2];

                     waypoint.setPosition(dropResult);
                     break;

                  default:
                     break;
               }
            }
         }

         // One model change event covers every object moved in this call.
         notifyModelChanged();
      }
      catch (Exception exception)
      {
         // An exception ends the loop, so objects already dropped stay moved while later ones keep
         // their positions, and no change event is fired.
         muse.util.DebugLog.warnWithException("doDropToFloor(): unexpected error.",
               exception);
      }
   }

   public void compileLocale()
   {
      // which parts to compile: locale, lights, AI
      boolean[] flags = new boolean[3];

      try
      {
         // Returns after showing a dialog unless the locale exists, has a non-empty name and an id
         // of at least 1.
         LocaleInfo locale = model.getLocale();

         if ((locale == null) || (locale.localeName == null)
               || (locale.localeName.length() == 0) || (locale.localeId < 1))
         {
            muse.util.Log.logWarningTagged(logTag,
                  "Cannot compile - The locale has not been properly initialized!");
            String msg = muse.util.TextManager.translate("worldAssembler",
                  "ERR_LOCALE_NOT_INITIALIZED");

            JOptionPane.showMessageDialog(assembler, msg,
                  muse.util.TextManager.translate("worldAssembler", "DLG_ERROR"),
                  JOptionPane.ERROR_MESSAGE);

            return;
         }

         // set locale name and id in the compiler settings
         CompilerSettings settings = model.getCompilerSettings();
         // Name and id are written into the compiler settings before any compiler runs, and the id
         // is set again as an int if AI compiling is enabled.
         settings.setString("worldName", locale.localeName);
         settings.setString("localeID", String.valueOf(locale.localeId));

         int total = 0;
         // The counters are reset for every run, so a previous compile's finish events no longer
         // count towards this run.
         expectedCount = 0;
         doneCount = 0;

         // compile the locale?
         flags[0] = settings.getBoolean("compileLocale", true);

         // Example locale estimate: 4 lights, 3 volumes and 10 entities give 4 + 15 + 10 + 6 = 35
         // steps. saveOnlySouls replaces that with 10 + 3 = 13, disableSouls subtracts the 10
         // entities to give 25, and a resource listing adds 1.
         if (flags[0])
         {
            expectedCount++;

            // progress steps for the locale compile
            total += model.getLights().size()
                  + (model.getVolumes().size() * 5) + model.getEntities().size()
                  + 6;

            if (settings.getBoolean("saveOnlySouls", false))
            {
               total = model.getEntities().size() + 3;
            }
            else if (settings.getBoolean("disableSouls", false))
            {
               total -= model.getEntities().size();
            }

            if (settings.getBoolean("doResourceListing", false))
            {
               total++;
            }
         }

         // compile the lights?
         flags[1] = settings.getBoolean("compileLights", true);

         if (flags[1])
         {
            expectedCount++;

            // total required for light compile
            Vector volumes = model.getVolumes();
            // Example light estimate: 3 volumes give 6 + 3 = 9, plus each volume's touched count,
            // plus one step per 100 triangles over all volumes, truncated, so 2550 triangles add
            // 25.
            total += (volumes.size() * 2) + 3;

            // additional increments for this and the dialog
            int trisEstimate = 0;

            for (int i = 0; i < volumes.size(); i++)
            {
               Volume volume = (Volume) volumes.elementAt(i);

               total += volume.getTouchedCount();
               trisEstimate += volume.countTriangles();
            }

            total += (int) (trisEstimate / 100.0F);
         }

         // add navigation node generation to the locale compile?
         if (settings.getBoolean("compileAI", true))
         {
            String sep = java.io.File.separator;
            // flags[2] is only set later, once a .nav file with at least one node is found. The
            // expected path is media/locales/<id>/<id>.nav; for example, id 7 gives
            // locales/7/7.nav.
            flags[2] = false;

            muse.util.DebugLog.debugPrint("Compile AI: locale name="
                  + locale.localeName + " localeID=" + locale.localeId);

            // check if a .nav with the locale id exists
            String localeDir = muse.util.MediaLocation.getMediaDir() + sep
                  + "locales";
            String navFile = localeDir + sep + locale.localeId + sep
                  + locale.localeId + ".nav";

            String fileName = locale.localeName;
            // The fallback .nav is named after the open .lc2 file, as cut below, and after the
            // locale name only when no world file name is set.
            String lc2FileName = assembler.getCurrentWorldName();

            if (lc2FileName != null)
            {
               int lastElement = lc2FileName.toLowerCase().indexOf(".lc2");
               // The name is cut at the first ".lc2" in the current world name, ignoring case, so
               // "town.lc2" gives "town"; a name without it keeps the locale name.
               if (lastElement > -1)
               {
                  fileName = lc2FileName.substring(0, lastElement);
               }
            }

            // countNavigationNodes returns -1 on failure and 0 for a file with only comments or
            // blank lines; both skip AI compiling.
            int count = countNavigationNodes(navFile, fileName, locale.localeId);

            if (count > 0)
            {
               flags[2] = true;
               expectedCount++;
               // AI adds its node count plus 6 steps to the estimate and one more part that must
               // report finished.
               total += count + 6;

               model.getCompilerSettings().setInt("localeID", locale.localeId);

               muse.util.Log.logInfoTagged(logTag,
                     "Will compile AI as the .nav file was located under "
                           + navFile);
            }
            else
            {
               muse.util.Log.logWarningTagged(
                     logTag,
                     "Will NOT compile AI as the .nav file is not properly located under locales/"
                           + locale.localeId);
            }
         }

         // When all three parts are off, nothing is started and no monitor is created.
         if (expectedCount > 0)
         {
            muse.util.Log.logInfoTagged(logTag,
                  "Compiling with _disableSQL: "
                        + settings.getBoolean("_disableSQL", true));

            String[] args =
            {
                  locale.localeName, String.valueOf(locale.localeId),
                  "                    "
            };

            String message = muse.util.TextManager.format("worldAssembler",
                  "COMPILING", args);

            // The monitor's maximum is the step estimate. handleEvent advances it by one for each
            // ordinary progress event, so the bar is only as exact as that estimate.
            progressMonitor = new ProgressMonitor(assembler.getFrame(),
                  message, "", 0, 100);

            progressMonitor.setMinimum(0);
            progressMonitor.setMaximum(total);
            progressMonitor.setProgress(0);
            progressMonitor.setMillisToDecideToPopup(100);
            progressMonitor.setMillisToPopup(100);

            // progressCount restarts for each compile, so the first progress event sets the bar to
            // 0.
            progressCount = 0;

            String info = muse.util.TextManager.translate("worldAssembler",
                  "COMPILE_STARTED")
                  + " " + currentTimestamp();
            assembler.logCompilationText(info);

            // The worker starts its thread and timer in its constructor. Its reference is not kept
            // here, because the running thread and timer hold it.
            new ThreadedWorker(model, flags, progressMonitor, this);
         }
      }
      catch (Exception e)
      {
         muse.util.Log.logWarningTaggedException(logTag,
               "Cannot compile - Error initializing compile properties", e);

         String msg = muse.util.TextManager.translate("worldAssembler",
               "ERR_BAD_COMPILE_PROPERTIES");

         JOptionPane.showMessageDialog(assembler, msg,
               muse.util.TextManager.translate("worldAssembler", "DLG_ERROR"),
               JOptionPane.ERROR_MESSAGE);

         return;
      }

   }

   /**
    * Perform validation on the current model.
    * 
    * @param verbose If true then a dialog box is shown when the locale is valid
    */
   private void validateLocale(boolean verbose)
   {
      LogTabbedPane output = assembler.getLogPanel();
      output.clearLog(LogTabbedPane.TAB_VALIDATION);
      output.setSelectedIndex(LogTabbedPane.TAB_VALIDATION);
      Vector errors = null;
      // model.validate returns the number of problems found, and the first count entries of
      // getMessages are copied into the validation tab.
      int count = model.validate("worldAssembler");

      if (count > 0)
      {
         errors = model.getMessages();

         // Any problem always brings up the warning dialog, whatever verbose is.
         for (int i = 0; i < count; i++)
         {
            output.appendLog(LogTabbedPane.TAB_VALIDATION, (String) errors.elementAt(i));
         }

         String message = muse.util.TextManager.translate("worldAssembler",
               "DLG_VALIDATION_ERROR");

         JOptionPane.showMessageDialog(assembler,
               message,
               muse.util.TextManager.translate("worldAssembler", "DLG_WARNING"),
               JOptionPane.WARNING_MESSAGE);
      }
      else
      {
         String message = muse.util.TextManager.translate("worldAssembler",
               "LOCALE_VALID");
         output.appendLog(LogTabbedPane.TAB_VALIDATION, message);

         // verbose only decides whether success is also shown in a dialog; saveWorld passes false
         // so that saving does not add a second dialog.
         if (verbose)
         {
            JOptionPane.showMessageDialog(assembler,
                  message,
                  muse.util.TextManager.translate("worldAssembler",
                        "DLG_INFORMATION"),
                  JOptionPane.INFORMATION_MESSAGE);
         }
      }
   }

   /*
    * Implement ProgressListener - i.e., the events fired by the compilers
    */
   public void handleEvent(ProgressEvent event)
   {
      // The translation key is "PROGEVENT_" followed by the event type, and any action text is
      // appended to it. Types 3, 1, 2 and 16 have their own handling; every other type advances
      // the progress bar.
      String string = muse.util.TextManager.translate("worldAssembler",
            "PROGEVENT_" + event.getType());

      String detailed = event.getAction();

      if ((detailed != null) && (detailed.length() > 0))
      {
         detailed = string + " " + detailed;
      }
      else
      {
         detailed = string;
      }

      // Type 3 is also what the work thread sends when a compile throws, carrying the exception
      // text. It closes the monitor, shows an error dialog and resumes the viewer.
      if (event.getType() == 3)
      {
         muse.util.Log.logWarningTagged(logTag, "Compilation error occurred");
         assembler.logCompilationText(detailed);

         if (progressMonitor != null)
         {
            progressMonitor.close();
         }

         JOptionPane.showMessageDialog(assembler,
               string,
               muse.util.TextManager.translate("worldAssembler", "DLG_ERROR"),
               JOptionPane.INFORMATION_MESSAGE);

         assembler.getViewer().resume();
      }
      else if (event.getType() == 1)
      {
         assembler.logCompilationText(detailed);

         if (progressMonitor != null)
         {
            progressMonitor.close();
         }

         JOptionPane.showMessageDialog(assembler,
               string,
               muse.util.TextManager.translate("worldAssembler",
                     "DLG_INFORMATION"),
               JOptionPane.INFORMATION_MESSAGE);

         assembler.getViewer().resume();
      }
      else if (event.getType() == 2)
      {
         // Type 2 shows the detailed text in a dialog and resumes the viewer but leaves the
         // monitor open.
         assembler.logCompilationText(detailed);
         JOptionPane.showMessageDialog(assembler,
               detailed,
               muse.util.TextManager.translate("worldAssembler",
                     "DLG_INFORMATION"),
               JOptionPane.INFORMATION_MESSAGE);

         assembler.getViewer().resume();
      }
      else if (event.getType() == 16)
      {
         muse.util.Log.logInfoTagged(logTag, "ProgressEvent: " + detailed);
         assembler.logCompilationText(string);
         assembler.logCompilationText(event.getAction());

         String info = muse.util.TextManager.translate("worldAssembler",
               "COMPILE_FINISHED")
               + " " + currentTimestamp();

         assembler.logCompilationText(info);

         doneCount++;

         // The finish dialog waits for the last requested part. For example, with locale and
         // lights requested, expectedCount is 2: the first type 16 event only logs, and the second
         // closes the monitor and shows the dialog.
         if (doneCount >= expectedCount)
         {
            if (progressMonitor != null)
            {
               progressMonitor.close();
            }

            JOptionPane.showMessageDialog(assembler,
                  string,
                  muse.util.TextManager.translate("worldAssembler",
                        "DLG_INFORMATION"),
                  JOptionPane.INFORMATION_MESSAGE);
         }
      }
      else
      {
         muse.util.Log.logInfoTagged(logTag, "ProgressEvent: " + detailed);

         if (progressMonitor != null)
         {
            // Post-increment: the first ordinary event sets progress 0, the next 1, and so on.
            // Events arriving when no monitor exists are only logged.
            progressMonitor.setProgress(progressCount++);
            assembler.logCompilationText(detailed);
            progressMonitor.setNote(detailed);
         }
      }
   }

   /**
    * Put together the current date string
    */
   public String currentTimestamp()
   {
      Calendar c = Calendar.getInstance();

      // [year/month/day hour:minute:seconds]
      String cal = String.valueOf(c.get(Calendar.YEAR));

      // Calendar months start at 0, hence the +1. Every field after the year is padded to two
      // digits, giving year/MM/dd HH:mm:ss.
      int property = c.get(Calendar.MONTH) + 1;

      if (property < 10)
      {
         cal = cal + "/0" + (property);
      }
      else
      {
         cal = cal + "/" + (property);
      }

      if (c.get(Calendar.DATE) < 10)
      {
         cal = cal + "/0" + c.get(Calendar.DATE);
      }
      else
      {
         cal = cal + "/" + c.get(Calendar.DATE);
      }

      if (c.get(Calendar.HOUR_OF_DAY) < 10)
      {
         cal = cal + " 0" + c.get(Calendar.HOUR_OF_DAY);
      }
      else
      {
         cal = cal + " " + c.get(Calendar.HOUR_OF_DAY);
      }

      if (c.get(Calendar.MINUTE) < 10)
      {
         cal = cal + ":0" + c.get(Calendar.MINUTE);
      }
      else
      {
         cal = cal + ":" + c.get(Calendar.MINUTE);
      }

      if (c.get(Calendar.SECOND) < 10)
      {
         cal = cal + ":0" + c.get(Calendar.SECOND);
      }
      else
      {
         cal = cal + ":" + c.get(Calendar.SECOND);
      }

      return cal;
   }

   /**
    * Add world file to list of recent files. The path can later be loaded with
    * one click when a selectable menu is present.
    */
   private void rememberPath(File file)
   {
      // The recent-files list stores the plain path, which the fast file menu later hands back
      // through the item's accessible description.
      assembler.getFastFileAccess().addRecentFile(file.getPath());
   }

   /**
    * Loads a Locale (.lc2) file in a worker thread, reading it through a
    * ProgressReader with a 5k buffer.
    */
   private void loadWorld(File file)
   {
      // The ".lc2" test is case-sensitive, so "Town.LC2" is only logged and nothing is loaded.
      if (file.getName().endsWith(".lc2"))
      {
         try
         {
            final int bufferSize = 5000;

            // The model and tree are emptied before reading, so a later read error cannot mix old
            // and new content.
            model.reset(false);
            assembler.resetTree();

            ProgressReader reader = new ProgressReader(new FileReader(
                  file), bufferSize);
            // The reader reports progress against the file length in characters read, shown on a 0
            // to 100 monitor.
            reader.setTotal(file.length());
            // Templates are set before the read so that entities in the file can be bound to them
            // while reading.
            model.setTemplates(assembler.getTemplateList());

            // Create a label for the progress monitor
            Object arg = file.getName();

            String message = muse.util.TextManager.translate("worldAssembler",
                  "LOADING");

            ProgressMonitor monitor = new ProgressMonitor(
                  assembler.getFrame(), message + " " + arg, "", 0,
                  100);
            monitor.setMinimum(0);
            monitor.setMaximum(100);
            monitor.setProgress(0);
            monitor.setMillisToDecideToPopup(100);
            monitor.setMillisToPopup(100);

            reader.addMonitor(monitor);

            // Title, current file and Save item are updated before the read completes. A failed
            // read calls discardLoad, which restores them to the New state.
            assembler.updateTitle(file.getName());
            assembler.setCurrentWorldFile(file);
            assembler.setMenuItemEnabled("MI_SAVE_LOCALE", true);

            // Starts the load thread and its cancellation timer. Errors while reading are handled
            // in WorkThread.run, not in the catch below.
            new ThreadedWorker(model, reader, monitor);
         }
         catch (Exception exception)
         {
            muse.util.Log.logWarningTaggedException(logTag,
                  "Error loading file: ", exception);
            String[] args =
            {
                  file.getPath(), exception.getMessage()
            };

            String message = muse.util.TextManager.format("worldAssembler",
                  "ERR_LOADING_FILE", args);

            JOptionPane.showMessageDialog(assembler,
                  message,
                  muse.util.TextManager.translate("worldAssembler", "DLG_ERROR"),
                  JOptionPane.ERROR_MESSAGE);
         }
      }
      else
      {
         muse.util.Log.logInfoTagged(logTag,
               "Controller: invalid file selected: " + file.getPath());
      }
   }

   /**
    * This method is used to count the number of non-commented navigation nodes
    * in the .nav file. The method allows single line comments following a #
    * symbol. If the given file does not exist, the file named after the locale
    * in the locales directory is read and copied to the locale id's directory.
    * Returns -1 if no file could be read, the count otherwise
    */
   private int countNavigationNodes(String localeFile, String name, int localeID)
   {
      int nodeCount = -1;
      BufferedReader reader = null;
      BufferedWriter writer = null;

      try
      {
         // Returns -1 if any file operation fails; the exception is logged with the primary path.
         File f = new File(localeFile);

         // check if there is a .nav file for the open locale
         if (f.exists() == false)
         {
            String sep = java.io.File.separator;

            // check if there is a .nav file in locales/name somewhere
            String fileName = muse.util.MediaLocation.getMediaDir() + sep
                  + "locales";
            
            // Fallback: locales/<name>.nav is opened for reading, and a copy is written to
            // locales/<id>/<id>.nav while counting, so the next compile finds the file at the
            // primary path.
            f = new File(fileName + sep + name + ".nav");
            reader = new BufferedReader(new FileReader(f));

            File f2 = new File(fileName + sep + localeID + sep + localeID + ".nav");
            
            // The id folder is created first so that the FileWriter can open the copy.
            f2.getParentFile().mkdirs();
            
            writer = new BufferedWriter(new java.io.FileWriter(f2), 5000);
         }

         // The reader is still null only when the primary file exists, in which case that file is
         // read and nothing is copied.
         if (reader == null)
         {
            FileReader fileReader = new FileReader(f);
            reader = new BufferedReader(fileReader);
         }

         String line = reader.readLine();
         nodeCount = 0;

         while (line != null)
         {
            // Example: the lines "# header", "", "node a" and "node b" count 2. Only lines whose
            // first character is "#" count as comments, so an indented "#" line is counted.
            if (line.startsWith("#") == false && !line.equals(""))
            {
               nodeCount++;
            }
            
            // Every line, comments and blank lines included, goes into the copy with the
            // platform's line separator.
            if (writer != null)
            {
                writer.write(line);
                writer.newLine();
            }

            line = reader.readLine();
         }

         // The streams are closed again in finally, which has no further effect on these already
         // closed buffered streams.
         reader.close();
         
         if (writer != null)
         {
            writer.close();
         }
      }
      catch (Exception exception)
      {
         muse.util.Log.logWarningTaggedException(logTag,
               "The specified navigation file " + localeFile
                     + " could not be opened and read.", exception);
      }
      finally
      {
         try
         {
            if (reader != null)
            {
               reader.close();
            }
         }
         catch (java.io.IOException e)
         {
         }

         try
         {
            if (writer != null)
            {
               writer.close();
            }
         }
         catch (java.io.IOException e)
         {
         }
      }
      return nodeCount;
   }

   /**
    * Try 50 times to rename the file
    * 
    */
   private final boolean renameWithRetry(File source, File dest)
   {
      boolean ok = false;
      boolean fileDeleted = false;
      int counter = 0;

      try
      {
         // The destination is deleted with up to 50 attempts 100 ms apart, then the rename is
         // tried up to 50 more times at the same interval, so each phase can take about five
         // seconds.
         System.gc();

         if (dest.exists())
         {
            if (dest.canWrite())
            {
               while ((fileDeleted == false) && (counter < 50))
               {
                  counter++;
                  fileDeleted = dest.delete();

                  if (fileDeleted == false)
                  {
                     try
                     {
                        Thread.currentThread();
                        Thread.sleep(100);
                     }
                     catch (InterruptedException e)
                     {
                     }
                  }
               }

               if (fileDeleted == false)
               {
                  assembler.logDebugText("Could NOT delete " + dest
                        + " for renameTo!");
                  muse.util.Log.logWarningTagged(logTag, "Could NOT delete "
                        + dest + " for renameTo!");
                  ok = true;
               }
            }
            else
            {
               assembler.logDebugText("Rename of " + source + " to " + dest
                     + " can NOT be performed since " + dest + " is not writeable");
               muse.util.Log.logWarningTagged(logTag, "Rename of " + source
                     + " to " + dest + " can NOT be performed since " + dest
                     + " is not writeable");
               ok = true;
            }
         }

         System.gc();
         counter = 0;

         while ((ok == false) && (counter < 50))
         {
            counter++;
            ok = source.renameTo(dest);

            if (ok == false)
            {
               try
               {
                  Thread.currentThread();
                  Thread.sleep(100);
               }
               catch (InterruptedException e)
               {
               }
            }
         }

         if (ok == false)
         {
            assembler.logDebugText("Rename of " + source + " to " + dest
                  + " FAILED!");
            muse.util.Log.logWarningTagged(logTag, "Rename of " + source
                  + " to " + dest + " FAILED!");
         }
      }
      catch (Exception exception)
      {
         assembler.logDebugText("I/O exception occured trying to backup "
               + source + ". " + exception.getMessage());
         muse.util.Log.logWarningTaggedException(logTag,
               "I/O exception occured trying to backup " + source, exception);
      }

      return ok;
   }

   /**
    * Cycle between the wireframe and double sided render options
    */
   private final void toggleRenderOptions()
   {
      boolean wire = view.isWireframe();
      boolean backfaced = view.isDoubleSided();

      // Cycles through three states: wireframe plus double-sided, then wireframe only, then
      // double-sided only, then back to both. A state with both off also moves to both.
      if (wire && backfaced)
      {
         view.setWireframe(true);
         view.setDoubleSided(false);
      }
      else
      {
         if (wire)
         {
            view.setWireframe(false);
            view.setDoubleSided(true);
         }
         else
         {
            view.setWireframe(true);
            view.setDoubleSided(true);
         }
      }
   }

   /**
    * Cycle through the camera zoom steps
    */
   private final void resetView()
   {
      // Cycle Camera Zoom and the C key step the viewer through its zoom steps.
      view.nextZoomStep();
   }

   /**
    * Asks the user for a locale file to save to; returns null if the user
    * cancelled or declined to replace an existing file.
    * 
    * @return File
    */
   private final File chooseSaveFile()
   {
      File saveFile = null;
      JFileChooser openLocale = new JFileChooser();

      // A fresh chooser is built for each save, so only loadDirectory carries the folder from one
      // save to the next.
      FileFilter[] currentFilters = openLocale.getChoosableFileFilters();

      if (currentFilters != null)
      {
         for (int i = 0; i < currentFilters.length;)
         {
            openLocale.removeChoosableFileFilter(currentFilters[i++]);
         }
      }

      // add filters for LC2 files only
      MuseFileFilter filter2 = new MuseFileFilter(
            muse.util.TextManager.translate("worldAssembler",
                  "LOCALE_FILE_FILTER"), "lc2");
      openLocale.setFileFilter(filter2);

      if (loadDirectory != null)
      {
         openLocale.setCurrentDirectory(loadDirectory);

         // A name is suggested only when both a load folder and a current world name exist. Its
         // extension is replaced, so "town.map" becomes "<load folder>/town.lc2", and "town"
         // becomes "town.lc2".
         if (assembler.getCurrentWorldName() != null)
         {
            // update the current locale name
            String suggestedName = loadDirectory + java.io.File.separator
                  + assembler.getCurrentWorldName();
            int firstPeriod = suggestedName.lastIndexOf(".");

            if (firstPeriod > -1)
            {
               openLocale.setSelectedFile(new File(
                     suggestedName.substring(0, firstPeriod) + ".lc2"));
            }
            else
            {
               openLocale.setSelectedFile(new File(suggestedName + ".lc2"));
            }
         }
      }

      switch (openLocale.showSaveDialog(assembler))
      {
         case JFileChooser.APPROVE_OPTION:
         {
            String path = openLocale.getSelectedFile().getAbsolutePath();

            // The test ignores case, so "Town.LC2" is kept and "town" becomes "town.lc2".
            if (path.toLowerCase().endsWith(".lc2") == false)
            {
               path = path + ".lc2";
            }

            // save the file chosen
            saveFile = new File(path);
            // Folder and recent path are recorded before the replace question, so they are kept
            // even if the user declines.
            setLoadDirectory(openLocale.getCurrentDirectory());

            rememberPath(saveFile);

            if (saveFile.exists())
            {
               String[] options =
               {
                     saveFile.getName()
               };

               String msg = muse.util.TextManager.format("worldAssembler",
                     "DLG_FILE_ALREADY_EXISTS", options);

               int choice = JOptionPane.showConfirmDialog(
                     assembler,
                     msg,
                     muse.util.TextManager.translate("worldAssembler",
                           "DLG_CONFIRM_FILE_REPLACE"),
                     JOptionPane.YES_NO_OPTION);

               // 1 is JOptionPane.NO_OPTION and -1 is CLOSED_OPTION, so declining or closing the
               // dialog returns null and nothing is written.
               if ((choice == 1) || (choice == -1))
               {
                  return null;
               }
            }
         }
            break;

         default:
            break;
      }

      return saveFile;
   }

   /**
    * Saves the world passed in - if it is null then the current world is used.
    * The current world may be null on a new file.
    */
   private final boolean saveWorld(File file)
   {
      // With a null file the current world file is used. false is returned when neither exists
      // or when writing fails.
      File out = file;

      if (file == null)
      {
         out = assembler.getCurrentWorldFile();

         if (out == null)
         {
            return false;
         }
      }

      muse.util.DebugLog.debugPrint("Saving model to file: " + out);

      BufferedWriter writer = null;

      try
      {
         // The whole model is written through a 5000-character buffer. Title, current file and
         // Save item change only after the writer closes without error. A quiet validation then
         // lists any problems in the log tab.
         writer = new BufferedWriter(new java.io.FileWriter(out), 5000);
         model.write(writer);
         writer.close();

         assembler.updateTitle(out.getName());
         assembler.setCurrentWorldFile(out);
         assembler.setMenuItemEnabled("MI_SAVE_LOCALE", true);

         String[] options =
         {
               out.getName()
         };

         JOptionPane.showMessageDialog(assembler,
               muse.util.TextManager.format("worldAssembler", "DLG_FILE_SAVED",
                     options),
               muse.util.TextManager.translate("worldAssembler",
                     "DLG_INFORMATION"),
               JOptionPane.INFORMATION_MESSAGE);

         // validate the locale
         validateLocale(false);
      }
      catch (Exception exception)
      {
         try
         {
            // If the FileWriter itself could not be opened, writer is still null; the inner catch
            // absorbs the resulting exception, as it does any error while closing.
            writer.flush();
            writer.close();
         }
         catch (Exception e2)
         {
         }

         muse.util.Log.logWarningTaggedException(logTag, "Error saving file: ",
               exception);
         String msg = muse.util.TextManager.format("worldAssembler",
               "ERR_SAVING_FILE", new String[]
               {
                     out.getPath(), exception.toString()
               });

         JOptionPane.showMessageDialog(assembler, msg,
               muse.util.TextManager.translate("worldAssembler", "DLG_ERROR"),
               JOptionPane.ERROR_MESSAGE);
         return false;

      }

      // dirty is cleared only after a successful write; every failure returns false with the flag
      // unchanged.
      dirty = false;
      return true;
   }

   /**
    * Opens the online help at the topic for the object passed in
    */
   private final void invokeHelp(Object source)
   {
      String subject = null;

      if (source instanceof EntityObject)
      {
         subject = ((EntityObject) source).getTemplateName();
         muse.util.DebugLog.debugPrint("Controller.invokeHelp: ENTITY_OBJECT - "
               + subject + " " + source);
      }
      else if (source instanceof EntityTemplate)
      {
         EntityTemplate entity = (EntityTemplate) source;
         subject = entity.getName4();

         // A template gets help only when it is read-only and its name is not "UNKNOWN"; otherwise
         // subject becomes null and no help opens.
         if (subject.equals("UNKNOWN") || (entity.isReadOnly() == false))
         {
            subject = null;
         }

         muse.util.DebugLog.debugPrint("Controller.invokeHelp: ENTITY_TEMPLATE - "
               + subject + " " + source);
      }
      else if (source instanceof EntryInfo)
      {
         subject = "TYPE_ENTRY_INFO";
      }
      else if (source instanceof LightObject)
      {
         subject = "TYPE_LIGHT_OBJECT";
      }
      else if (source instanceof LocaleInfo)
      {
         subject = "TYPE_LOCALE";
      }
      else if (source instanceof Portal)
      {
         subject = "TYPE_PORTAL";
      }
      else if (source instanceof TriGroup)
      {
         subject = "TYPE_TRIGROUP";
      }
      else if (source instanceof Volume)
      {
         subject = "TYPE_VOLUME";
      }
      else if (source instanceof WaypointInfo)
      {
         subject = "TYPE_WAYPOINT";
      }
      else
      {
         // Other objects use their toString text as the help topic.
         subject = source.toString();
      }

      try
      {
         // A missing topic makes showHelp throw, and the throw is reduced to a warning naming the
         // object and topic.
         if (subject != null)
         {
            OnlineHelp.showHelp(subject);
         }
      }
      catch (Exception exception)
      {
         muse.util.Log.logWarningTagged(logTag,
               "No help topic for: " + source + " mapID=" + subject);
      }
   }

   /**
    * Make note of the fact that the world has been changed simply using this
    * mutator as an interface to Assembler
    * 
    */
   public void markDirty()
   {
      dirty = true;
   }

   /**
    * Helper method. If the model is dirty this asks the user whether to save
    * the work first. Returns false when the user cancels or closes the
    * dialog, or when saving fails.
    * 
    */
   public boolean confirmDiscardChanges()
   {
      // Cancel, closing the dialog or a failed save returns false. Yes saves (asking for a file
      // when there is none) and No proceeds without saving.
      boolean preserved = true;

      // With no unsaved changes the method returns true without asking.
      if (dirty)
      {
         String msg = muse.util.TextManager.translate("worldAssembler",
               "DLG_LOCALE_CHANGED_ASK_SAVE");
         int choice = JOptionPane.showConfirmDialog(
               assembler,
               msg,
               muse.util.TextManager.translate("worldAssembler", "DLG_WARNING"),
               JOptionPane.YES_NO_CANCEL_OPTION,
               JOptionPane.WARNING_MESSAGE);

         switch (choice)
         {
            case JOptionPane.YES_OPTION:
            {
               File file = assembler.getCurrentWorldFile();

               if (file == null)
               {
                  file = chooseSaveFile();
               }

               // If Yes is chosen but the save chooser returns null, preserved stays true and the
               // caller goes on without saving.
               if (file != null)
               {
                  if (!saveWorld(file))
                  {
                     preserved = false;
                  }
               }
            }
               break;

            case JOptionPane.CLOSED_OPTION:
            case JOptionPane.CANCEL_OPTION:
            {
               preserved = false;
            }
               break;

            default:
               break;
         }
      }

      return preserved;
   }

   private void setTriggerClipVisible(boolean hideClips)
   {
      /*
       * Trigger groups have names starting with "clip". When hideClips is set
       * only those are flagged, otherwise every group is cleared.
       */
      Vector triGroups = model.getTriGroups();

      // The prefix test is case-sensitive, so "clip01" is hidden but "Clip01" is not. The compile
      // worker clears every group before compiling, and shutdown hides the clip groups again
      // afterwards, also after a load.
      for (int i = 0; i < triGroups.size(); i++)
      {
         TriGroup tri = (TriGroup) triGroups.get(i);

         if (hideClips)
         {
            if (tri.getName4().startsWith("clip"))
            {
               tri.setHiddenRecursive(this, true);
            }
         }
         else
         {
            tri.setHiddenRecursive(this, false);
         }
      }
   }

   /**
    * This class starts a new thread of work - either a compile or a load
    */
   protected class ThreadedWorker implements ActionListener
   {
      private AssemblerContext model = null;
      private BufferedReader reader = null;
      private ProgressListener listener = null;
      /**
       * The default two-element array serves loads, which never read it; a compile replaces it
       * with the caller's array.
       */
      private boolean[] flags = new boolean[2];
      private ProgressMonitor monitor = null;
      private WorkThread worker = null;
      private Timer timer = null;

      /**
       * Load an LC2 file from the given reader
       */
      public ThreadedWorker(AssemblerContext model, BufferedReader reader,
            ProgressMonitor monitor)
      {
         this.model = model;
         this.reader = reader;
         this.monitor = monitor;

         // The timer runs on the Swing event thread every 100 ms to check for cancellation; the
         // work thread starts before it.
         timer = new Timer(100, this);
         worker = new WorkThread(model, this, reader);
         worker.start();
         timer.start();
      }

      /** Compile the model */
      public ThreadedWorker(AssemblerContext model, boolean[] flags,
            ProgressMonitor monitor, ProgressListener listener)
      {
         this.model = model;
         this.flags = flags;
         this.monitor = monitor;
         this.listener = listener;

         timer = new Timer(100, this);
         // The compile worker reports to the listener, which compileLocale sets to this controller
         // so that progress reaches handleEvent.
         worker = new WorkThread(model, this, this.listener, this.flags);
         worker.start();
         timer.start();
      }

      /**
       * Determine whether the user has cancelled the operation
       */
      public void actionPerformed(ActionEvent ev)
      {
         // A cancel stops the polling timer and the work thread; any exception from stopping is
         // ignored.
         if (monitor != null)
         {
            if (monitor.isCanceled())
            {
               muse.util.Log.logInfoTagged(logTag, "ThreadedWorker: User canceled operation");

               try
               {
                  timer.stop();
                  worker.stopWork();
               }
               catch (Exception e)
               {
                  // do nothing intentionally
               }
            }
         }
      }

      /**
       * Handle threaded parts of assembling the world and displaying the
       * progress monitor
       */
      class WorkThread extends Thread
      {
         private ThreadedWorker owner = null;
         private boolean[] compileFlags = null;
         private AssemblerContext model = null;
         private BufferedReader reader = null;
         private ProgressListener listener = null;
         private Thread thread = null;
         /**
          * running is cleared by stopWork and shutdown and checked before each compile part.
          * finished is set by shutdown so that a ThreadDeath raised afterwards does not shut down
          * twice.
          */
         private boolean running = false;
         private boolean finished = false;

         /**
          * Create a compilation worker which reports to a ProgressListener
          */
         WorkThread(AssemblerContext model, ThreadedWorker owner,
               ProgressListener listener, boolean[] compileFlags)
         {
            this.model = model;
            this.owner = owner;
            this.listener = listener;
            this.compileFlags = compileFlags;
         }

         /**
          * Create a load worker so no progress listener is needed
          */
         WorkThread(AssemblerContext model, ThreadedWorker owner, BufferedReader reader)
         {
            this.model = model;
            this.owner = owner;
            this.reader = reader;
         }

         public void start()
         {
            // The work runs on a separate Thread wrapping this object, held in thread. The
            // WorkThread itself is never started, so stopWork acts on that inner thread.
            thread = new Thread(this);
            thread.start();
         }

         public void stopWork()
         {
            // Clears running, then stops the inner thread. When shutdown calls this from the work
            // thread itself, ThreadDeath is raised in that thread, and run catches it with
            // finished already set.
            running = false;

            synchronized (thread)
            {
               thread.stop();
            }
         }

         /*
          * Leaves no partly read model under the file's name: the model, tree, title, current
          * file and Save item are reset exactly as for New.
          */
         private void discardLoad()
         {
            model.reset(false);
            assembler.resetTree();
            assembler.updateTitle(null);
            assembler.setCurrentWorldFile(null);
            assembler.setMenuItemEnabled("MI_SAVE_LOCALE", false);
         }

         /*
          * Handle closing down this sub-thread
          */
         private void shutdown()
         {
            // In shutdown() a non-null reader marks the load path: close the stream, close the
            // monitor, stop the timer, offer the binding textures dialog and dispatch event 25.
            // Otherwise it is the compile path, which closes the monitor, stops the timer and
            // dispatches event 1000.
            running = false;

            finished = true;
            // Clip groups are hidden again after both loads and compiles, so a freshly loaded
            // model starts with its clip groups hidden.
            setTriggerClipVisible(true);

            if (reader != null)
            {
               try
               {
                  muse.util.DebugLog.debugPrint("WorkThread.shutdown: closing .lc2 file stream...");
                  reader.close();
               }
               catch (java.io.IOException e)
               {
                  muse.util.Log.logWarningTaggedException(logTag,
                        "WorkThread.shutdown: could not close .lc2 file stream!", e);
               }
            }

            if (owner.monitor != null)
            {
               // A cancelled monitor has already closed itself, so only a monitor still open is
               // closed here.
               if (!owner.monitor.isCanceled())
               {
                  owner.monitor.close();
               }
            }

            if (owner.timer.isRunning())
            {
               owner.timer.stop();
            }

            // Only a load offers the binding textures dialog and fires event 25; a compile fires
            // event 1000.
            if (reader != null)
            {
               // ok, bring up our binding textures dialog, if we have light
               // objects
               assembler.showBindingTexturesDialog(model.getLights()
                     .size());

               // tell anyone who cares the model has been altered
               ModelChangeEvent event = model.createEvent(model, 25, null);
               model.fireModelChanged(event);
            }
            else
            {
               ModelChangeEvent event = model.createEvent(model, 1000, null);
               model.fireModelChanged(event);
            }

            // Resumes the viewer that run paused before starting work, on every path through
            // shutdown.
            assembler.getViewer().resume();
            stopWork();

            muse.util.Log.logInfoTagged(logTag, "WorkThread.run() - thread finished/shutdown.");
         }

         /** Perform the desired activity */
         public void run()
         {
            // The viewer is paused for the whole job, and shutdown resumes it on success, failure
            // and cancel.
            running = true;

            assembler.getViewer().pause();

            try
            {
               if (running)
               {
                  // if we have a reader, we are loading a file; else we
                  // compile the world
                  if (reader != null)
                  {
                     model.read(reader);
                  }
                  else
                  {
                     // Every tri group is made visible before compiling, so the compilers see the
                     // clip groups too.
                     setTriggerClipVisible(false);

                     if (running == true && compileFlags[0])
                     {
                        muse.util.Log.logInfoTagged(logTag, "WorkThread.run(): starting Locale compile.");
                        assembler.logCompilationText("Starting locale compilation");
                        // the cells may have changed since the locale was loaded or imported
                        model.linkWaypointsToVolumes();
                        new LocaleCompiler(model, listener).refresh();
                     }

                     // Lights compile after the locale when both are requested; a stop between
                     // them skips the second.
                     if (running == true && compileFlags[1])
                     {
                        muse.util.Log.logInfoTagged(logTag, "WorkThread.run(): starting Light compile.");
                        assembler.logCompilationText("Starting light compilation");

                        new LightCompiler(model.getCompilerSettings().getProperties(),
                              listener).refresh();
                     }
                  }
               }

               // Normal completion also goes through shutdown, whose stopWork call ends this
               // thread with ThreadDeath.
               shutdown();
            }
            catch (ThreadDeath death)
            {
               // a stopped worker still goes through shutdown(); a stopped load keeps no partly
               // read model
               if (!finished)
               {
                  // A cancelled load empties the model so no partly read locale stays under the
                  // file's name; a cancelled compile keeps the model.
                  if (reader != null)
                  {
                     discardLoad();
                  }

                  shutdown();
               }

               // Rethrowing lets the ThreadDeath end the thread, including the ThreadDeath raised
               // by shutdown's own stopWork.
               throw death;
            }
            catch (java.io.IOException exception)
            {
               // No error dialog appears when the user cancelled; the message uses the current
               // world name.
               if (owner.monitor == null || !owner.monitor.isCanceled())
               {
                  muse.util.Log.logWarningTaggedException(logTag, "WorkThread.run() - I/O Error",
                        exception);
                  String[] args =
                  {
                        assembler.getCurrentWorldName(),
                        exception.getMessage()
                  };

                  String message = muse.util.TextManager.format("worldAssembler",
                        "ERR_LOADING_FILE", args);

                  JOptionPane.showMessageDialog(assembler,
                        message,
                        muse.util.TextManager.translate("worldAssembler",
                              "DLG_ERROR"), JOptionPane.ERROR_MESSAGE);
               }

               if (reader != null)
               {
                  discardLoad();
               }

               shutdown();
            }
            catch (Exception exception)
            {
               muse.util.Log.logWarningTaggedException(logTag,
                     "WorkThread.run() - Unexpected exception occurred", exception);

               // a failed compile is reported as the compilers report their own errors
               if (reader == null)
               {
                  // Sends the failure as a type 3 event, which handleEvent treats like a compiler
                  // error: close the monitor, show the dialog and resume the viewer.
                  listener.handleEvent(new ProgressEvent(3, exception.toString(), 100, this));
               }
               else
               {
                  discardLoad();
               }

               shutdown();
            }
         }
      }
   }

   /**
    * File chooser with the cell creation and geometry options of the import.
    */
   public static class ImportFileChooser extends JFileChooser
   {
      private JCheckBox keepGeometryCheck = null;
      private JRadioButton groupRadio = null;
      private JRadioButton objectRadio = null;
      private Box optionsBox = null;
      private final AssemblerController controller;

      public ImportFileChooser(AssemblerController controller, boolean showCreationOptions, boolean firstImport)
      {
         // Without creation options the checkbox and radio buttons stay null, so isKeepGeometry
         // and isGroupCreation may only be called on a chooser built with options, as the import
         // is.
         this.controller = controller;

         if (showCreationOptions)
         {
            optionsBox = Box.createVerticalBox();

            // add group option
            JPanel groupPanel = new JPanel(new java.awt.GridLayout(2, 1));

            // An etched titled border is combined with a 90-pixel empty left inset that indents
            // the two radio buttons.
            groupPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                  .createTitledBorder(new javax.swing.border.EtchedBorder(),
                        muse.util.TextManager.translate("worldAssembler",
                              "CELL_CREATION_LABEL")), BorderFactory
                  .createEmptyBorder(0, 90, 0, 0)));

            ButtonGroup group = new ButtonGroup();

            // Cell creation defaults to per group, and keep geometry defaults to checked.
            groupRadio = new JRadioButton(muse.util.TextManager.translate(
                  "worldAssembler", "CELL_CREATION_GROUP"), true);
            group.add(groupRadio);
            groupPanel.add(groupRadio);

            objectRadio = new JRadioButton(muse.util.TextManager.translate(
                  "worldAssembler", "CELL_CREATION_OBJECT"), false);
            group.add(objectRadio);
            groupPanel.add(objectRadio);

            optionsBox.add(groupPanel);

            // add geometry option
            JPanel keepGeometryPanel = new JPanel(new java.awt.FlowLayout(
                  java.awt.FlowLayout.LEFT));

            keepGeometryCheck = new JCheckBox(muse.util.TextManager.translate(
                  "worldAssembler", "KEEP_GEOMETRY_CHECKBOX"), true);

            keepGeometryPanel.add(keepGeometryCheck);
            optionsBox.add(keepGeometryPanel);

            // The options box is added to the chooser's own layout, below or beside the file list
            // depending on the look and feel.
            add(optionsBox);

            // adjust preferred height to accomodate the components added
            if (firstImport)
            {
               // The chooser's preferred height grows by the options' height; for example, 400
               // plus 120 gives 520. This happens only on the first import.
               Dimension optionsSize = optionsBox.getPreferredSize();
               Dimension prefSize = getPreferredSize();
               prefSize.height += optionsSize.height;
               setPreferredSize(prefSize);
            }
         }
      }

      /**
       * @return true if the existing geometry is to be kept
       */
      public boolean isKeepGeometry()
      {
         // Read after the dialog closes; the import passes it both to model.reset and to
         // buildModel.
         return keepGeometryCheck.isSelected();
      }

      /**
       * @return true if cells are to be created per group rather than per
       *         object
       */
      public boolean isGroupCreation()
      {
         // When false, the object radio button is selected, since the two share one ButtonGroup.
         return groupRadio.isSelected();
      }

   }
}
