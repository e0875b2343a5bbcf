package muse.locale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.bsp.compile.TestWorld;
import muse.entity.EntityMind;
import muse.entity.LocaleMind;
import muse.entity.SystemInterface;
import muse.server.GameClassLoader;
import muse.server.worldtime.SessionContext;
import muse.util.TimeKeeper;
import muse.util.localeio.LocaleCellIO;
import muse.util.pool.EntityEventFactory;

/** Rays of the collision detector against the entities of a cell of the compiled test world. */
class CellTracerTest {

    @TempDir
    Path dir;

    @Test
    void raysStopAtEntityShapesAndTouchTheirBounds() throws Exception {
        TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", TestWorld.write(dir).toString(), "-nosql", "-wn", "testworld");
        LocaleData locale;
        try (AutoCloseable media = TestWorld.useMedia(dir)) {
            locale = new LocaleCellIO().loadLocale(TestWorld.LOCALE_ID, true);
        }
        muse.server.ShaderManager shaders = new muse.server.ShaderManager();
        shaders.loadShaders(locale.worldName, locale.worldName);
        locale.cellList[0].buildShaderList(shaders);
        locale.cellList[1].buildShaderList(shaders);

        // Entities made as the admin "create" command makes them.
        TimeKeeper.init();
        TimeKeeper.setTimeSource(new SessionContext(true));
        if (EntityEventFactory.getInstance() == null) {
            new EntityEventFactory(2000);
        }
        LocaleMind world = new LocaleMind();
        EntityMind box = entity(world, "box", 1, new float[] { 100, 100, 0 });
        EntityMind ball = entity(world, "ball", 2, new float[] { -100, 100, 0 });
        locale.cellList[0].addEntity(box);
        locale.cellList[0].addEntity(ball);

        CollisionDetector detector = new CollisionDetector();
        detector.setLocale(locale);
        Collision hit = new Collision();
        float[] point = new float[3];

        // The 40 wide box centred at x 100 stops the ray before the doorway, on its near face.
        assertTrue(detector.castRayInCell(hit, 0, new float[] { 0, 100, 0 }, new float[] { 700, 100, 0 }, null));
        assertEquals(80, hit.getIntersection(point)[0], 0.01f);
        assertEquals(-1, hit.getNormal(point)[0], 0.01f);
        assertSame(box, hit.getHitEntity());
        // The sphere at x -100.
        assertTrue(detector.castRayInCell(hit, 0, new float[] { 0, 100, 0 }, new float[] { -700, 100, 0 }, null));
        assertEquals(-100 + ball.getRadius(), hit.getIntersection(point)[0], 0.01f);
        assertSame(ball, hit.getHitEntity());

        // Beside the box but inside its bounding sphere the ray goes on, and the box is the entity
        // it touched.
        assertTrue(detector.castRayInCell(hit, 0, new float[] { 0, 100, 30 }, new float[] { 700, 100, 30 }, null));
        assertEquals(600, hit.getIntersection(point)[0], 0.01f);
        assertSame(box, hit.getLastEntity());

        // An ignored entity lets the ray through to the far wall of roomB.
        Vector ignored = new Vector();
        ignored.add(box);
        assertTrue(detector.castRayInCellList(hit, 0, new float[] { 0, 100, 0 }, new float[] { 700, 100, 0 }, ignored));
        assertEquals(600, hit.getIntersection(point)[0], 0.01f);
        assertNull(hit.getHitEntity());
    }

    @Test
    void visibleCellsStayTheSameWhenTheListIsBuiltAgain() throws Exception {
        TestWorld.run(dir, "muse.bsp.compile.LocaleCompiler2", TestWorld.write(dir).toString(), "-nosql", "-wn", "testworld");
        LocaleData locale;
        try (AutoCloseable media = TestWorld.useMedia(dir)) {
            locale = new LocaleCellIO().loadLocale(TestWorld.LOCALE_ID, true);
        }
        // The list is built again each time a locale mind is given the locale data.
        locale.cellList[0].updateVisibleCellList(locale.cellList);
        locale.cellList[0].updateVisibleCellList(locale.cellList);
        // roomA itself, then roomB through the doorway.
        assertArrayEquals(new int[] { 0, 1 }, locale.cellList[0].visCellList);
    }

    /** An object of the collision type with a 40 x 40 x 40 bounding box, at pos. */
    private static EntityMind entity(LocaleMind world, String name, int collisionType, float[] pos) throws Exception {
        SystemInterface si = SystemInterface.getInstance();
        EntityMind e = (EntityMind) new GameClassLoader().loadClass("muse.entity.ObjectMind").newInstance();
        si.setBroadcast(e, false);
        si.setEntityName(e, name);
        e.initPropertyInfo();
        e.createProperties();
        e.coreInitialize(world);
        si.getProperty(e, "collisionType").setValue(e, collisionType);
        si.getProperty(e, "boundingBox").setValue(e, new int[] { 40, 40, 40 }, 3);
        si.getProperty(e, "position").setValue(e, pos, 3);
        e._initializeCollision();
        return e;
    }
}
