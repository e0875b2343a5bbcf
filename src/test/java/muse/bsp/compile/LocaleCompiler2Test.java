/*
 * Runs the world compiler's main in a separate JVM on the two-room world that TestWorld writes,
 * then loads the saved locale and checks its cells, portals, waypoints, ray hits and floor height.
 * Other cases cover the world-name prompt under -nosql, the -keepAI and -rl options, and two
 * in-process compiles through LocaleCompiler that return false on a broken world. The SQL cases
 * need a local PostgreSQL musedb and delete the locale's entity row in a finally block, so a
 * failed assertion still removes it.
 */
package muse.bsp.compile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.locale.Collision;
import muse.locale.CollisionDetector;
import muse.locale.FloorFollower;
import muse.locale.LocaleData;
import muse.util.localeio.LocaleCellIO;

/** The world compiler run from its main on the two-room test world, and the result read back. */
class LocaleCompiler2Test {
    private static final String DB_URL = "jdbc:postgresql://localhost/musedb";

    @TempDir
    Path dir;

    /** Removes the test world's locale soul, which a compile with SQL stores in the entity table. */
    private static void deleteLocaleSoul(Connection db) throws Exception {
        PreparedStatement delete = db.prepareStatement("DELETE FROM entity WHERE eid = ?");
        delete.setInt(1, TestWorld.LOCALE_ID);
        delete.executeUpdate();
    }

    @Test
    void compilesWithoutSqlAndTheCellAnswersRays() throws Exception {
        Path lc2 = TestWorld.write(dir);
        // -nosql skips the database and -wn names the world; the soul file then goes to
        // media/prod/souls/testworld/<LOCALE_ID>.dme under the working folder.
        String out = TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", lc2.toString(), "-nosql", "-wn", "testworld");
        assertTrue(out.contains("Successfully completed compilation"), out);
        assertTrue(Files.exists(dir.resolve("media/prod/souls/testworld/" + TestWorld.LOCALE_ID + ".dme")));

        LocaleData locale;
        // MediaLocation points at the temp media folder only while the locale loads, and is put
        // back when the try ends.
        try (AutoCloseable media = TestWorld.useMedia(dir)) {
            locale = new LocaleCellIO().loadLocale(TestWorld.LOCALE_ID, true);
        }
        assertEquals("testworld", locale.worldName);
        assertEquals(2, locale.cellList.length);
        // roomA has six faces of two triangles each, minus the doorway wall: 5 x 2 = 10.
        assertEquals(10, locale.cellList[0].numRegFaces);
        // Each cell's first portal link names the other cell, 0 to 1 and 1 to 0.
        assertEquals(1, locale.cellList[0].portalLink[0]);
        assertEquals(0, locale.cellList[1].portalLink[0]);
        // The waypoints see each other, through the doorway too, so each is linked to the two others.
        assertEquals(3, locale.getWaypointList().size());
        for (Object waypoint : locale.getWaypointList()) {
            assertEquals(2, ((muse.locale.Waypoint) waypoint).getLinkCount());
        }

        muse.server.ShaderManager shaders = new muse.server.ShaderManager();
        shaders.loadShaders(locale.worldName, locale.worldName);
        // Both cells' shader lists are built from the world's shaders before the detector is given
        // the locale.
        locale.cellList[0].buildShaderList(shaders);
        locale.cellList[1].buildShaderList(shaders);
        CollisionDetector detector = new CollisionDetector();
        detector.setLocale(locale);
        Collision hit = new Collision();
        float[] point = new float[3];

        // Straight down at x 10, z 20 from y 100: the ray meets roomA's floor at y 0, with the
        // normal pointing up, in cell 0.
        assertTrue(detector.castRayInCell(hit, 0, new float[] { 10, 100, 20 }, new float[] { 10, -100, 20 }, null));
        assertArrayEquals(new float[] { 10, 0, 20 }, hit.getIntersection(point), 0.01f);
        assertArrayEquals(new float[] { 0, 1, 0 }, hit.getNormal(point), 0.01f);
        assertEquals(0, hit.getCell());

        // Through the doorway into roomB, up to its far wall, and back.
        assertTrue(detector.castRayInCell(hit, 0, new float[] { 0, 100, 0 }, new float[] { 700, 100, 0 }, null));
        // From x 0 the ray crosses the doorway at x 200 and stops at roomB's far wall at x 600, in
        // cell 1. The reverse ray from x 400 ends on roomA's wall at x -200.
        assertEquals(600, hit.getIntersection(point)[0], 0.01f);
        assertEquals(1, hit.getCell());
        assertTrue(detector.castRayInCell(hit, 1, new float[] { 400, 100, 0 }, new float[] { -700, 100, 0 }, null));
        assertEquals(-200, hit.getIntersection(point)[0], 0.01f);
        assertEquals(0, hit.getCell());
        // A ray that ends at x 300, inside roomB, meets no wall and reports no hit.
        assertFalse(detector.castRayInCell(hit, 0, new float[] { 0, 100, 0 }, new float[] { 300, 100, 0 }, null));

        FloorFollower floor = new FloorFollower(locale);
        // From y 50 the floor at y 0 lies 50 below: with 200 the result is 50, and with 20 it is
        // NO_HIT.
        assertEquals(50, floor.getFloorHeight(0, new float[] { 0, 50, 0 }, 200, true));
        assertEquals(FloorFollower.NO_HIT, floor.getFloorHeight(0, new float[] { 0, 50, 0 }, 20, true));
    }

    @Test
    void withoutSqlItAsksForTheWorldNameAndKeepsTheSouls() throws Exception {
        Path lc2 = TestWorld.write(dir);
        Path plain = dir.resolve("media/prod/souls/plain.dme");
        Files.createDirectories(plain.getParent());
        Files.writeString(plain, "kept");
        // Without -wn the compiler exits non-zero, which run turns into an AssertionError carrying
        // the output.
        AssertionError stopped = assertThrows(AssertionError.class,
                () -> TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", lc2.toString(), "-nosql"));
        assertTrue(stopped.getMessage().contains("You MUST specify the worldName"), stopped.getMessage());
        // A .dme file directly under souls, outside any world folder, is still there afterwards.
        assertTrue(Files.exists(plain));
    }

    @Test
    void writesTheResourceListingAndKeepsTheAiData() throws Exception {
        Path lc2 = TestWorld.write(dir);
        TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", lc2.toString(), "-nosql", "-wn", "testworld");
        // The second compile runs over the first one's output with -keepAI and reports restoring
        // the AI data. -rl writes the resource listing to res.txt in the working folder.
        String out = TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", lc2.toString(), "-nosql", "-wn", "testworld",
                "-keepAI", "-rl", "res.txt");
        assertTrue(out.contains("Restoring AI data"), out);
        String listing = Files.readString(dir.resolve("res.txt"));
        assertTrue(listing.contains("RESOURCE;CELL;0;;0,100,0"), listing);
        assertTrue(listing.contains("RESOURCE;TEXTURE;roomA;texture/test/wall;"), listing);
    }

    @Test
    void theAssemblerStopsOnACellWithOnlyAlphaFaces() throws Exception {
        Path lc2 = TestWorld.write(dir);
        String world = Files.readString(lc2);
        int roomB = world.indexOf("name: roomB");
        int end = world.indexOf('}', roomB);
        // Only the text between roomB's name and its next closing brace changes, so roomA keeps
        // its wall texture.
        Files.writeString(lc2, world.substring(0, roomB) + world.substring(roomB, end).replace(" test/wall", " test/glass.png")
                + world.substring(end));
        muse.editor.assembler.model.AssemblerContext context = new muse.editor.assembler.model.AssemblerContext();
        try (AutoCloseable media = TestWorld.useMedia(dir);
                java.io.BufferedReader reader = Files.newBufferedReader(lc2)) {
            context.read(reader);
            // roomB has no opaque faces to bound it nor to hold its portal: the compile ends there.
            assertFalse(new LocaleCompiler(context, event -> { }).compile(context));
        }
        // No soul file is written when the compile returns false.
        assertFalse(Files.exists(dir.resolve("media/prod/souls/testworld/" + TestWorld.LOCALE_ID + ".dme")));
    }

    @Test
    void savesTheLocaleSoulIntoTheDatabase() throws Exception {
        Path lc2 = TestWorld.write(dir);
        try (Connection db = DriverManager.getConnection(DB_URL, "postgres", "postgres")) {
            try {
                // Without -nosql the compile stores the locale in the entity table, under the name
                // testworld with core name Locale.
                TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", lc2.toString());
                PreparedStatement query = db.prepareStatement("SELECT name, corename FROM entity WHERE eid = ?");
                query.setInt(1, TestWorld.LOCALE_ID);
                ResultSet row = query.executeQuery();
                assertTrue(row.next());
                assertEquals("testworld", row.getString(1));
                assertEquals("Locale", row.getString(2));
            } finally {
                deleteLocaleSoul(db);
            }
        }
    }

    @Test
    void withoutAWorldNameTheSharedSoulsStay() throws Exception {
        Path lc2 = TestWorld.write(dir);
        Path plain = dir.resolve("media/prod/souls/plain.dme");
        Files.createDirectories(plain.getParent());
        Files.writeString(plain, "kept");
        try (Connection db = DriverManager.getConnection(DB_URL, "postgres", "postgres")) {
            try {
                TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", lc2.toString());
                assertTrue(Files.exists(plain));
            } finally {
                deleteLocaleSoul(db);
            }
        }
    }

    @Test
    void theAssemblerReportsTheStartAndStopsWithoutAStartPosition() throws Exception {
        Path lc2 = TestWorld.write(dir);
        // entryType 1 becomes 0, which leaves the world with no start position.
        Files.writeString(lc2, Files.readString(lc2).replace("entryType: 1", "entryType: 0"));
        muse.editor.assembler.model.AssemblerContext context = new muse.editor.assembler.model.AssemblerContext();
        java.util.List<Integer> events = new java.util.ArrayList<>();
        try (AutoCloseable media = TestWorld.useMedia(dir);
                java.io.BufferedReader reader = Files.newBufferedReader(lc2)) {
            context.read(reader);
            assertFalse(new LocaleCompiler(context, event -> events.add(event.getType())).compile(context));
        }
        // the editor hears that the compile starts, then that it stopped
        assertEquals(java.util.List.of(15, 3), events);
    }
}
