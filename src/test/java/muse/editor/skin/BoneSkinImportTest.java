/*
 * Drives the skin editor through its menus: it imports a dotXSI arm resource into a new bone skin,
 * saves it as .dma and opens it again. It also checks a bone animation built from keys, a frozen
 * scale, an .ase shape import and the frame-rate readout. A Swing timer started by answerDialogs
 * runs on the event thread while menu actions wait in modal dialogs. The timer answers every file
 * chooser with the file held in chosen and disposes any other dialog, so each test sets chosen
 * before the click that opens a chooser. importArm handles the home folder, the import and the
 * save, then hands the editor and the saved file to the test's steps; readSaved reads a saved file
 * back so its values can be checked.
 */
package muse.editor.skin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import muse.util.ase.Bone2;
import muse.util.character.Bone;
import muse.util.character.BoneAnimation;
import muse.util.character.BoneSkinCore;
import muse.util.character.ShapeSkinCore;
import muse.util.character.SkinCore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

/** The skin editor's bone skin: import of a dotXSI skeleton and mesh from the menu, Save As .dma, Open again. */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class BoneSkinImportTest {

    /**
     * The file that the dialog timer gives to the next chooser. The test thread sets it, the timer
     * reads it on the event thread, and it keeps its last value until set again.
     */
    private File chosen;

    @Test
    void xsiBoneSkinImportsSavesAndReopens(@TempDir Path dir) throws Exception {
        importArm(dir, armXsi(), (editor, dma) -> {
            // The cast holds because importArm chose NEW_BONE_SKIN before the import.
            BoneSkinCore imported = (BoneSkinCore) editor.getSkin().getCore();
            assertEquals(4, imported.getVertexCount());
            assertEquals(2, imported.getFaceCount());
            assertEquals(2, imported.getNumBones());
            assertEquals(5, imported.getFrameCount());
            // the editor's render loop poses its own skin (a shared buffer), so the coordinates are
            // read from the saved file
            // the bone_root rotation key turns its vertices by 45 degrees at frame 4
            assertEquals(-0.7071f, readSaved(dma).getVertexCoords(4)[0], 1e-3f);
            // A new bone skin replaces the imported one first, so the values checked next can only
            // come from the file that Open reads.
            SwingUtilities.invokeAndWait(() -> editor.actionPerformed(new ActionEvent(editor, 0, "NEW_BONE_SKIN")));
            // chosen still names arm.dma from importArm, so the timer answers the Open chooser
            // with that saved file.
            click(editor, "LOAD_SKIN");
            BoneSkinCore read = (BoneSkinCore) editor.getSkin().getCore();
            assertEquals("arm", read.getID());
            assertEquals(2, read.getNumBones());
            assertEquals(5, read.getFrameCount());
        });
    }

    @Test
    void xsiBoneWhoseTranslationCurveEndsEarlyStaysPut(@TempDir Path dir) throws Exception {
        // bone_root rests at z 1 and neither turns nor moves; its translation curve ends at frame 2,
        // before its rotation curve
        String text = armXsi()
                .replace("0.0,0.0,0.0;\n    }\n    SI_FCurve bone_root-ROT", "0.0,0.0,1.0;\n    }\n    SI_FCurve bone_root-ROT")
                .replace("4, 45.0;\n    }", "4, 0.0;\n    }\n    SI_FCurve bone_root-POS {\n"
                        + "        \"bone_root\", \"TRANSLATION-Z\", \"LINEAR\", 1, 1, 2,\n        0, 1.0,\n        2, 1.0;\n    }");
        importArm(dir, text, (editor, dma) -> {
            BoneSkinCore saved = readSaved(dma);
            assertEquals(5, saved.getFrameCount());
            // frames 3 and 4 repeat frame 2, so the Y-up turn moves them once like the others and
            // every frame matches frame 0 (copied: the coordinates come in one reused buffer)
            assertArrayEquals(saved.getVertexCoords(0).clone(), saved.getVertexCoords(4), 1e-4f);
        });
    }

    @Test
    void frozenScaleMovesTheBonesWithTheVertices(@TempDir Path dir) throws Exception {
        // bone_tip, 2 above bone_root, turns by 90 degrees at frame 4
        String text = armXsi()
                .replace("0.0,2.0,0.0;\n        }", "0.0,2.0,0.0;\n        }\n        SI_FCurve bone_tip-ROT {\n"
                        + "            \"bone_tip\", \"ROTATION-Z\", \"LINEAR\", 1, 1, 2,\n            0, 0.0,\n            4, 90.0;\n        }");
        importArm(dir, text, (editor, dma) -> {
            // The scale field is private, so it is reached by reflection. Setting its text and
            // sending Enter through keyPressed stands for typing 2 and pressing Enter.
            Field scaleField = SkinEditor.class.getDeclaredField("scaleField");
            scaleField.setAccessible(true);
            JTextField scale = (JTextField) scaleField.get(editor);
            SwingUtilities.invokeAndWait(() -> {
                scale.setText("2");
                editor.keyPressed(new KeyEvent(scale, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ENTER, '\n'));
            });
            // FREEZE follows the new scale. The frozen skin is then saved as big.dma beside
            // arm.dma, which still holds the unscaled import.
            click(editor, "FREEZE");
            chosen = dir.resolve("big.dma").toFile();
            click(editor, "SAVE_SKIN_AS");
            float[] small = readSaved(dma).getVertexCoords(4);
            float[] big = readSaved(chosen).getVertexCoords(4);
            // Doubling frame 4 of the unscaled save gives what the frozen save must hold. By frame
            // 4, bone_tip has turned by 90 degrees, so the vertices only match if the bones were
            // scaled with them.
            for (int i = 0; i < small.length; i++) {
                small[i] *= 2;
            }
            assertArrayEquals(small, big, 1e-4f);
        });
    }

    @Test
    void boneKeysAfterFrameZeroHoldTheFirstKeyBackToFrameZero(@TempDir Path dir) throws Exception {
        // buildBoneAnimation is private. The editor is built on the event thread with user.home
        // pointed at the test's folder, and the method is then called by reflection with a bare
        // Bone and hand-made Bone2 keys.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        Bone2 imported = new Bone2();
        // Every kind of key starts after frame 0: rotation at frame 2, translation at frame 3 and
        // scale at frame 1. The frames before each first key must therefore be filled from that
        // key.
        imported.rotationKeys = new int[] {2};
        imported.rotations = new float[][] {{0f, 0f, 45f}};
        imported.translationKeys = new int[] {3};
        imported.translations = new float[][] {{1f, 2f, 3f}};
        imported.scaleKeys = new int[] {1};
        imported.scales = new float[][] {{2f, 2f, 2f}};
        Bone bone = new Bone(null);
        SkinEditor[] editor = new SkinEditor[1];
        try {
            SwingUtilities.invokeAndWait(() -> editor[0] = new SkinEditor());
            Method build = SkinEditor.class.getDeclaredMethod("buildBoneAnimation", Bone.class, Bone2.class);
            build.setAccessible(true);
            build.invoke(editor[0], bone, imported);
        } finally {
            // editor[0] is still null if the constructor threw, and disposing is then skipped.
            if (editor[0] != null) {
                SwingUtilities.invokeAndWait(editor[0]::dispose);
            }
            System.setProperty("user.home", home);
        }
        BoneAnimation animation = bone.getBoneAnimation();
        // Worked numbers: frame 0's z rotation must equal frame 2's, frame 1's translation must be
        // the 1 2 3 keyed at frame 3, and frame 0's scale must be the 2 2 2 keyed at frame 1.
        assertEquals(animation.getRotation(2).z, animation.getRotation(0).z);
        assertArrayEquals(new float[] {1f, 2f, 3f}, animation.getTranslation(1));
        assertArrayEquals(new float[] {2f, 2f, 2f}, animation.getScales(0));
        // no frame is left empty, so the animation can be saved
        animation.write(new DataOutputStream(new ByteArrayOutputStream()));
    }

    @Test
    void shapeSkinImportsAnAseFileNamedWithoutFrameNumber(@TempDir Path dir) throws Exception {
        File ase = dir.resolve("box.ase").toFile();
        // A minimal ASCII export with one material that has a diffuse bitmap, and one mesh of 3
        // vertices and one face with 3 texture vertices and one texture face.
        Files.writeString(ase.toPath(), String.join("\n", "*3DSMAX_ASCIIEXPORT\t200", "*MATERIAL_LIST {",
                "*MATERIAL_COUNT 1", "*MATERIAL 0 {", "*MATERIAL_NAME \"box\"", "*MATERIAL_CLASS \"Standard\"",
                "*MAP_DIFFUSE {", "*BITMAP \"C:\\maps\\box.jpg\"", "}", "}", "}", "*GEOMOBJECT {", "*NODE_NAME \"box\"",
                "*MESH {", "*MESH_NUMVERTEX 3", "*MESH_NUMFACES 1", "*MESH_VERTEX_LIST {", "*MESH_VERTEX 0\t0.0\t0.0\t0.0",
                "*MESH_VERTEX 1\t1.0\t0.0\t0.0", "*MESH_VERTEX 2\t1.0\t1.0\t0.0", "}", "*MESH_FACE_LIST {",
                "*MESH_FACE 0: A: 0 B: 1 C: 2 AB: 1 BC: 1 CA: 0 *MESH_SMOOTHING 1 *MESH_MTLID 0", "}",
                "*MESH_NUMTVERTEX 3", "*MESH_TVERTLIST {", "*MESH_TVERT 0\t0.0\t0.0\t0.0", "*MESH_TVERT 1\t1.0\t0.0\t0.0",
                "*MESH_TVERT 2\t1.0\t1.0\t0.0", "}", "*MESH_NUMTVFACES 1", "*MESH_TFACELIST {", "*MESH_TFACE 0\t0\t1\t2",
                "}", "}", "*MATERIAL_REF 0", "}", ""));
        SkinEditor[] editor = new SkinEditor[1];
        Timer answer = answerDialogs();
        try {
            SwingUtilities.invokeAndWait(() -> {
                editor[0] = new SkinEditor();
                editor[0].actionPerformed(new ActionEvent(editor[0], 0, "NEW_SHAPE_SKIN"));
            });
            chosen = ase;
            // chosen is set to the .ase file before the click, so the timer answers the import
            // chooser with it.
            click(editor[0], "IMPORT_FRAMES");
            // a name without a frame number is the one frame 0
            assertEquals(3, ((ShapeSkinCore) editor[0].getSkin().getCore()).getVertexCount());
        } finally {
            answer.stop();
            if (editor[0] != null) {
                SwingUtilities.invokeAndWait(editor[0]::dispose);
            }
        }
    }

    @Test
    void frameRateShowsInTheStatusBar() throws Exception {
        SkinEditor[] editor = new SkinEditor[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                editor[0] = new SkinEditor();
                editor[0].showFPS(59.8f, 60f);
            });
            // The leading space and the single decimal of each value are part of the expected
            // text. showsText only matches a showing text field holding exactly this text.
            assertTrue(showsText(editor[0].getContentPane(), " 59.8 (cur) 60.0 (avg)"));
        } finally {
            if (editor[0] != null) {
                SwingUtilities.invokeAndWait(editor[0]::dispose);
            }
        }
    }

    /** What a test does with the editor once the arm is imported and saved. */
    private interface ArmSteps {
        /**
         * Runs after arm.dma is saved, while the editor is still open. The editor is disposed and
         * user.home restored afterwards, even when the steps throw.
         */
        void run(SkinEditor editor, File dma) throws Exception;
    }

    /**
     * Imports the dotXSI text into a new bone skin from the menu, saves it as arm.dma and runs the
     * steps, with the home folder in the test's folder.
     */
    private void importArm(Path dir, String xsiText, ArmSteps steps) throws Exception {
        // user.home points at the test's folder during the import and is restored in finally.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        File xsi = dir.resolve("arm.xsi").toFile();
        Files.writeString(xsi.toPath(), xsiText);
        File dma = dir.resolve("arm.dma").toFile();
        SkinEditor[] editor = new SkinEditor[1];
        Timer answer = answerDialogs();
        try {
            SwingUtilities.invokeAndWait(() -> {
                editor[0] = new SkinEditor();
                editor[0].actionPerformed(new ActionEvent(editor[0], 0, "NEW_BONE_SKIN"));
            });
            chosen = xsi;
            // Each click waits in invokeAndWait until the menu action returns, and that includes
            // the timer answering its chooser. chosen can therefore be changed for the next click
            // straight after.
            click(editor[0], "IMPORT_FRAMES");
            chosen = dma;
            click(editor[0], "SAVE_SKIN_AS");
            steps.run(editor[0], dma);
        } finally {
            answer.stop();
            if (editor[0] != null) {
                SwingUtilities.invokeAndWait(editor[0]::dispose);
            }
            System.setProperty("user.home", home);
        }
    }

    private String armXsi() throws Exception {
        // The bytes are turned into text with the platform's default charset. A missing resource
        // makes getResourceAsStream return null, and readAllBytes then throws a
        // NullPointerException.
        return new String(getClass().getResourceAsStream("arm.xsi").readAllBytes());
    }

    private static BoneSkinCore readSaved(File dma) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(dma))) {
            // try-with-resources closes the stream after readSkin returns. The cast expects the
            // file to hold a bone skin.
            return (BoneSkinCore) SkinCore.readSkin(in);
        }
    }

    private static boolean showsText(Container c, String text) {
        for (Component k : c.getComponents()) {
            // && binds tighter than ||, so a component matches either as a showing text field with
            // exactly this text or as a container with such a field somewhere inside it. A
            // JTextField is a Container too, so it is searched as well.
            if (k instanceof JTextField && k.isShowing() && text.equals(((JTextField) k).getText())
                    || k instanceof Container && showsText((Container) k, text)) {
                return true;
            }
        }
        return false;
    }

    /** Answers the editor's file choosers with the chosen file and closes its message boxes. */
    private Timer answerDialogs() {
        // A Swing timer fires on the event thread every 100 ms, so it still runs while a menu
        // action waits in a modal dialog. Every showing dialog without a chooser inside, such as a
        // message box, is disposed.
        Timer answer = new Timer(100, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JFileChooser fc = findChooser(w);
                    if (fc == null) {
                        w.dispose();
                    } else {
                        fc.setSelectedFile(chosen);
                        // approveSelection closes the chooser as its approve button would, so the
                        // waiting action receives chosen as the picked file.
                        fc.approveSelection();
                    }
                }
            }
        });
        answer.start();
        return answer;
    }

    private static void click(SkinEditor editor, String command) throws Exception {
        JMenuBar bar = editor.getJMenuBar();
        // Only the items directly inside each menu are searched, not those in submenus. doClick(0)
        // clicks without a press delay, and invokeAndWait returns only once the action has
        // finished.
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (Component c : bar.getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem && command.equals(((JMenuItem) c).getActionCommand())) {
                    SwingUtilities.invokeAndWait(() -> ((JMenuItem) c).doClick(0));
                    return;
                }
            }
        }
        // An unknown command fails the test here instead of silently clicking nothing.
        throw new IllegalStateException("no menu item " + command);
    }

    private static JFileChooser findChooser(Container c) {
        // The container itself is checked first and its children then depth-first, so passing a
        // dialog finds the chooser anywhere inside it.
        if (c instanceof JFileChooser) {
            return (JFileChooser) c;
        }
        for (Component k : c.getComponents()) {
            JFileChooser found = k instanceof Container ? findChooser((Container) k) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
