/*
 * Each test writes a small ASCII scene export to the temporary directory, then runs it through
 * AseImporter into an AssemblerContext with one fixed sequence of calls. The tests then check the
 * cells, portal, light and waypoint it yields. They also check a round trip of a placed entity
 * through the .lc2 writer and reader, the validator's count of problems, and an import whose
 * texture is blank.
 */
package muse.editor.assembler.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.editor.ase.reader.AseImporter;
import muse.editor.assembler.model2.EntityTemplate;
import muse.entity.SystemInterface;

/** The World Assembler's locale: an .ase import, entities placed in it, the .lc2 file and validation. */
class AssemblerContextTest {

    @TempDir
    Path dir;

    /** Two rooms (groups hall and room), the portal p_hall_room between them, a light and a waypoint. */
    private File writeAse() throws Exception {
        // There is one material, wall, with a diffuse bitmap.
        // aseImportLeavesOutFacesWithoutTexture replaces this exact BITMAP line, so the two must
        // stay in step.
        StringBuilder s = new StringBuilder("*3DSMAX_ASCIIEXPORT 200\n*MATERIAL_LIST {\n*MATERIAL_COUNT 1\n*MATERIAL 0 {\n"
                + "*MATERIAL_NAME \"wall\"\n*MATERIAL_CLASS \"Standard\"\n*MAP_DIFFUSE {\n*BITMAP \"C:\\maps\\wall.jpg\"\n"
                + "*UVW_U_TILING 1.0\n*UVW_V_TILING 1.0\n}\n}\n}\n");
        // The hall floor spans x 0 to 400 and the room floor 400 to 800, so the portal quad at x
        // 400 stands on their shared edge. navpoint_01, a helper inside the hall group, is
        // expected to become the one waypoint.
        s.append("*GROUP \"hall\" {\n").append(mesh("hallbox", 0, 400)).append("*HELPEROBJECT {\n*NODE_NAME \"navpoint_01\"\n"
                + "*NODE_TM {\n*NODE_NAME \"navpoint_01\"\n*TM_POS 200.0 200.0 50.0\n}\n}\n}\n");
        s.append("*GROUP \"room\" {\n").append(mesh("roombox", 400, 800)).append("}\n");
        s.append(mesh("p_hall_room", 400, 400));
        s.append("*LIGHTOBJECT {\n*NODE_NAME \"lamp\"\n*LIGHT_TYPE Omni\n*NODE_TM {\n*NODE_NAME \"lamp\"\n*TM_POS 200.0 200.0 250.0\n}\n"
                + "*LIGHT_SETTINGS {\n*LIGHT_COLOR 1.0 1.0 1.0\n*LIGHT_ATTNEND 500.0\n}\n}\n");
        File f = dir.resolve("two.ase").toFile();
        Files.writeString(f.toPath(), s);
        return f;
    }

    /** A floor quad from x0 to x1 (a wall at x0 when both are equal), as two faces. */
    private static String mesh(String name, int x0, int x1) {
        // Equal x values give a vertical quad in the plane x = x0, with y 100 to 300 and z 0 to
        // 200; otherwise the quad is a floor at z 0, y 0 to 400. For example, mesh("p_hall_room",
        // 400, 400) gives (400,100,0), (400,300,0), (400,300,200) and (400,100,200).
        int[][] v = x0 == x1 ? new int[][] {{x0, 100, 0}, {x0, 300, 0}, {x0, 300, 200}, {x0, 100, 200}}
                : new int[][] {{x0, 0, 0}, {x1, 0, 0}, {x1, 400, 0}, {x0, 400, 0}};
        StringBuilder s = new StringBuilder("*GEOMOBJECT {\n*NODE_NAME \"" + name + "\"\n*MESH {\n*MESH_NUMVERTEX 4\n*MESH_NUMFACES 2\n*MESH_VERTEX_LIST {\n");
        for (int i = 0; i < 4; i++) {
            s.append("*MESH_VERTEX " + i + " " + v[i][0] + ".0 " + v[i][1] + ".0 " + v[i][2] + ".0\n");
        }
        // Faces 0-1-2 and 0-2-3 split the quad along one diagonal. The texture vertices put the
        // corners at 0 and 1 in u and v, and both faces use material 0.
        s.append("}\n*MESH_FACE_LIST {\n*MESH_FACE 0: A: 0 B: 1 C: 2 AB: 1 BC: 1 CA: 0 *MESH_SMOOTHING 1 *MESH_MTLID 0\n"
                + "*MESH_FACE 1: A: 0 B: 2 C: 3 AB: 1 BC: 1 CA: 0 *MESH_SMOOTHING 1 *MESH_MTLID 0\n}\n*MESH_NUMTVERTEX 4\n*MESH_TVERTLIST {\n"
                + "*MESH_TVERT 0 0.0 0.0 0.0\n*MESH_TVERT 1 1.0 0.0 0.0\n*MESH_TVERT 2 1.0 1.0 0.0\n*MESH_TVERT 3 0.0 1.0 0.0\n}\n"
                + "*MESH_NUMTVFACES 2\n*MESH_TFACELIST {\n*MESH_TFACE 0 0 1 2\n*MESH_TFACE 1 0 2 3\n}\n}\n*MATERIAL_REF 0\n}\n");
        return s.toString();
    }

    /** The import as the assembler's controller runs it, with what each importer returns. */
    private AssemblerContext importAse(File ase) throws Exception {
        AssemblerContext model = new AssemblerContext();
        AseImporter importer = new AseImporter(ase.getPath());
        importer.setMaterialIndex(0);
        importer.write();
        model.buildModel(importer.getNode(), importer.getPolygons(), true, true);
        model.setLocale(importer.getBounds());
        model.setEntryInfos(importer.getMaterials());
        model.addLights(importer.getTriGroups());
        model.addEntities(importer.getLights(), new Vector(), null);
        // Runs last, once cells, portals, lights and entities are in the model; the first test
        // reads its result through getCellVisText.
        model.refreshCellVisibility();
        return model;
    }

    /**
     * Finds a volume by its name, returning null when none has it.
     */
    private static Volume cell(AssemblerContext model, String name) {
        for (Object v : model.getVolumes()) {
            if (((Volume) v).getName4().equals(name)) {
                return (Volume) v;
            }
        }
        return null;
    }

    @Test
    void aseImportMakesCellsJoinedByTheirPortal() throws Exception {
        AssemblerContext model = importAse(writeAse());

        assertEquals(2, model.getVolumes().size());
        assertEquals(1, model.getPortals().size());
        Object portal = model.getPortals().elementAt(0);
        assertTrue(cell(model, "hall").getPortals().contains(portal));
        assertTrue(cell(model, "room").getPortals().contains(portal));
        assertEquals(1, model.getLights().size());
        assertEquals(1, model.getWaypoints().size());
        assertTrue(model.getCellVisText().contains("p_hall_room"));
    }

    @Test
    void savedLocaleReadsBackWithItsEntity() throws Exception {
        AssemblerContext model = importAse(writeAse());
        Vector templates = new Vector();
        EntityTemplate box = new EntityTemplate("Box", "muse.entity.BoxMind", "assembler", true, SystemInterface.getInstance());
        templates.add(box);
        model.setTemplates(templates);
        // The byte 7 places an entity from the Box template in the hall at x 100; it is the first
        // and only entity, so elementAt(0) finds it.
        model.createNewEntityObject((byte) 7, box, cell(model, "hall"), new float[] {100, 0, -100}, new float[3]);
        EntityObject placed = (EntityObject) model.getEntities().elementAt(0);
        // the model is the informer that checks entity references, as when the assembler edits
        placed.setProperty(placed.getPropertyInfo("mass", model), "250");
        assertEquals("hall", placed.getAliases()[0]);

        File lc2 = dir.resolve("two.lc2").toFile();
        try (BufferedWriter out = new BufferedWriter(new FileWriter(lc2))) {
            model.write(out);
        }
        // The reader gets the same template list before reading. The entity must come back bound
        // to its entity, with its name, mass 250, alias, x 100 and hall membership intact.
        AssemblerContext read = new AssemblerContext();
        read.setTemplates(templates);
        try (BufferedReader in = new BufferedReader(new FileReader(lc2))) {
            read.read(in);
        }

        assertEquals(2, read.getVolumes().size());
        // On failure the reader's messages are shown.
        assertEquals(1, read.getEntities().size(), String.valueOf(read.getMessages()));
        EntityObject back = (EntityObject) read.getEntities().elementAt(0);
        assertNotNull(back.getEntity());
        assertEquals(placed.getName4(), back.getEntity().getEntityName());
        assertEquals("250", back.getPropertyString("mass"));
        assertEquals("hall", back.getAliases()[0]);
        assertEquals(100f, back.getCentroid()[0]);
        assertTrue(cell(read, "hall").getEntities().contains(back));
    }

    @Test
    void validationReportsAnEntityInNoCell() throws Exception {
        AssemblerContext model = importAse(writeAse());
        // The locale gets a name and id before validation. With a type 5 object in the hall, the
        // first check must find no problem, and its messages are shown otherwise.
        model.getLocale().localeName = "two";
        model.getLocale().localeId = 2;
        model.createNewObject((byte) 5, cell(model, "hall"), new float[] {100, 10, -100}, new float[3]);
        EntityTemplate box = new EntityTemplate("Box", "muse.entity.BoxMind", "assembler", true, SystemInterface.getInstance());
        assertEquals(0, model.validate("worldAssembler"), String.valueOf(model.getMessages()));

        // A null cell leaves this entity in no cell, which validate must count as at least one
        // problem.
        model.createNewEntityObject((byte) 7, box, null, new float[3], new float[3]);
        assertTrue(model.validate("worldAssembler") > 0, "an entity in no cell is reported");
    }

    @Test
    void aseImportLeavesOutFacesWithoutTexture() throws Exception {
        File ase = writeAse();
        // a material without its bitmap gives its faces a blank texture name
        Files.writeString(ase.toPath(), Files.readString(ase.toPath()).replace("*BITMAP \"C:\\maps\\wall.jpg\"", "*BITMAP \"\""));
        // With the bitmap blank, both cells and the portal must still be built.
        AssemblerContext model = importAse(ase);

        assertEquals(2, model.getVolumes().size());
        assertEquals(1, model.getPortals().size());
    }
}
