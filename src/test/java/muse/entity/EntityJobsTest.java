/*
 * Runs entity code inside the test JVM against one hand-built locale that all tests share. world()
 * builds it once: it sets up the media folder, the world clock, the event pool and a locale with a
 * wiz property, world events, entity tables, an empty client list and physics over no cells.
 * create() repeats the admin create steps so each entity is tied to that locale, and place() adds
 * entities to its tables so they can be found by name. Tests that replace a locale field, such as
 * the cell list or the collision detector, restore it in a finally. Each test uses its own entity
 * names.
 */
package muse.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.LongConsumer;

import muse.entity.event.ControlEvent;
import muse.entity.event.PositionEvent;
import muse.locale.Cell;
import muse.locale.CollisionDetector;
import muse.locale.LocaleData;
import muse.server.FileEntityIO;
import muse.server.GameClassLoader;
import muse.server.ServerScriptController;
import muse.server.worldtime.SessionContext;
import muse.util.EntityTable;
import muse.util.MediaLocation;
import muse.util.TimeKeeper;
import muse.util.WorldEventListener;
import muse.util.character.AnimationSequence;
import muse.util.pool.EntityEventFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Entity scripts run by the use key and by damage, and the file store; entities are made with the
 * steps of the admin "create" command (AdminPathTest runs that command on a world server).
 */
class EntityJobsTest {

    private static final SystemInterface si = SystemInterface.getInstance();
    /** The world entity, with the wizard property that LocaleMind.coreInitialize gives it. */
    private static LocaleMind locale;

    @TempDir
    static Path media;

    /**
     * Points media at the temp dir and reconfigures MediaLocation; noMedia undoes both after the
     * last test.
     */
    @BeforeAll
    static void world() throws Exception {
        System.setProperty("media", media.toString());
        MediaLocation.configure(null);
        // The world clock, as MuseServer starts it.
        TimeKeeper.init();
        TimeKeeper.setTimeSource(new SessionContext(true));
        // The event pool is process-wide, so it is made, with 2000 as given, only if nothing
        // earlier in the JVM made one.
        if (EntityEventFactory.getInstance() == null) {
            new EntityEventFactory(2000);
        }
        locale = new LocaleMind();
        Property wiz = new Property("wiz", true, 4);
        wiz.setPerm(1, 1);
        wiz.setPerm(2, 128);
        locale.addProperty(wiz, true);
        // What LocaleMind.coreInitialize gives the locale: its world events, its tables of
        // entities by ID and by name, the (empty) client list and the physics.
        locale.setWorldEventManager(new WorldEventManager(locale));
        // These tables are private fields of LocaleMind, so they are set by reflection; place()
        // reads the same fields.
        table("entityTable").set(locale, new EntityTable(10));
        table("entityIDsByName").set(locale, new Hashtable());
        locale.setClientList(new EntityTable(10));
        // Gives the physics engine a locale with an empty cell array, so it has nothing to collide
        // with.
        LocaleData noCells = new LocaleData();
        noCells.cellList = new Cell[0];
        locale.physicsEngine = new PhysicsEngine(locale, noCells, noCells.cellList);
    }

    /**
     * Finds only fields declared on LocaleMind itself, not on a superclass; a wrong name throws
     * NoSuchFieldException.
     */
    private static Field table(String name) throws Exception {
        Field table = LocaleMind.class.getDeclaredField(name);
        table.setAccessible(true);
        return table;
    }

    /**
     * Uses the object's runtime class, so the field must be declared on that exact class and not
     * inherited.
     */
    private static Field field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Puts entities into the locale's tables, as LocaleMind.addEntity does, so they are found by name. */
    private static void place(Entity... entities) throws Exception {
        for (Entity e : entities) {
            ((EntityTable) table("entityTable").get(locale)).addEntity(e.getEntityID(), e);
            ((Hashtable) table("entityIDsByName").get(locale)).put(e.getEntityName(), e.getEntityID());
        }
    }

    @AfterAll
    static void noMedia() {
        System.clearProperty("media");
        MediaLocation.configure(null);
    }

    /** The steps of the admin "create" command (CoreCommands.createEntityInstance). */
    private static EntityMind create(String className, String name) throws Exception {
        // Loads the class by its full name through GameClassLoader and builds it with the
        // no-argument constructor.
        EntityMind e = (EntityMind) new GameClassLoader().loadClass(className).newInstance();
        si.setBroadcast(e, false);
        si.setEntityName(e, name);
        e.initPropertyInfo();
        e.createProperties();
        // Ties the entity to the shared locale; after that, the owner becomes the locale's own
        // entity ID.
        e.coreInitialize(locale);
        si.setProperty(locale, e, "ownerEID", locale.getEntityID());
        return e;
    }

    @Test
    void triggerAndDamageRunPythonScriptsAndThrowingScriptIsDisabled() throws Exception {
        EntityMind door = create("muse.entity.ObjectMind", "scripted");
        // admin: script scripted add p trigger ; script scripted set trigger <body>
        si.addScript(door, EntityScript.PYTHON, "trigger");
        EntityScript trigger = si.getScript(door, "trigger");
        assertTrue(trigger instanceof ScriptPython);
        // The script passes itself as both owner and target, so the icon becomes "triggered " plus
        // the entity's name, here "triggered scripted".
        trigger.setScript("self.setProperty(self, 1, 'icon', 'triggered ' + self.getEntityName(), 0, False, 0.0)");

        // The client's use key sends this event (EntityBody.requestTrigger).
        PositionEvent use = (PositionEvent) EntityEventFactory.getEvent((short) 5);
        use.setPosition(1, 0);
        door.processEntityEvent(use);
        assertEquals("triggered scripted", si.getPropertyString(door, "icon"));

        // Damage (control event 6) runs the "damage" script.
        si.addScript(door, EntityScript.PYTHON, "damage");
        si.getScript(door, "damage").setScript("self.setProperty(self, 1, 'icon', 'hit', 0, False, 0.0)");
        ControlEvent hit = (ControlEvent) EntityEventFactory.getEvent((short) 4);
        hit.setPrimary((short) 6);
        door.processEntityEvent(hit);
        assertEquals("hit", si.getPropertyString(door, "icon"));

        // A script that raises leaves the script marked both DISABLE and EXCEPTION_THROWN after
        // the run.
        trigger.setScript("raise ValueError('broken')");
        door.processEntityEvent(use);
        assertTrue(trigger.hasExecutePerm(EntityScript.DISABLE));
        assertTrue(trigger.hasExecutePerm(EntityScript.EXCEPTION_THROWN));
        // A new text lifts the block that the exception set.
        trigger.setScript("pass");
        assertFalse(trigger.hasExecutePerm(EntityScript.DISABLE));
    }

    @Test
    void scriptHelpersSkipAnUnknownEntityName() {
        // An anonymous subclass whose instance initializer sets the inherited systemInterface
        // field before any helper is called.
        ServerScriptController helpers = new ServerScriptController() {
            { systemInterface = si; }
        };
        helpers.setLocale2(locale);
        // Each helper gets a name that no entity has; the test passes if none throws, the list
        // stays empty and the item lookup returns null.
        helpers.reset("nobody");
        Vector items = new Vector();
        helpers.getPlayerInventoryList("nobody", items);
        assertTrue(items.isEmpty());
        assertNull(helpers.getInventoryItem("nobody", "key"));
        helpers.resetInventoryItem("nobody", "key");
    }

    @Test
    void fileStoreKeepsScriptsAndArrays() throws Exception {
        EntityMind board = create("muse.entity.ScoreboardMind", "board");
        // Ten scores, the same length as the array the read-back fills below.
        int[] scores = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        si.setProperty(board, board, "scores", scores);
        si.addScript(board, EntityScript.PYTHON, "update");
        si.getScript(board, "update").setScript("x = 1");

        // Saves through one store and reads through a new one, so the load comes from the file,
        // not from memory.
        new FileEntityIO("test", locale, si, false).saveEntity(board);
        // A soul of an entity type this server does not have is skipped.
        try (DataOutputStream out = new DataOutputStream(
                new FileOutputStream(media.resolve("souls/test/7.dme").toFile()))) {
            out.writeUTF("muse.entity.NoSuchMind");
        }
        FileEntityIO store = new FileEntityIO("test", locale, si, true);
        assertNull(store.loadEntity(7));
        Entity loaded = store.loadEntity(board.getEntityID());

        assertEquals(ScoreboardMind.class, loaded.getClass());
        assertEquals("board", loaded.getEntityName());
        assertEquals("x = 1", si.getScript(loaded, "update").getScript());
        // getIntArray fills a ten-slot array, which is then compared element by element with the
        // saved scores.
        assertArrayEquals(scores, loaded.getProperty("scores").getIntArray(loaded, new int[10]));
    }

    @Test
    void timerStartsFromASavedResultFileShorterThanItsList() throws Exception {
        // The best list holds 25 results; this save kept two.
        Path dir = Files.createDirectories(media.resolve("muse/server"));
        // Two data lines after two # header lines, far fewer than the list's 25; the test passes
        // if initialize reads it without throwing.
        Files.writeString(dir.resolve("labBestResult.csv"),
            "#Created : today\n#File Format : time inside boundary, Player EID, nick, date\n"
            + "9000,12,ann,1000\n7000,13,bob,2000\n");
        String home = System.getProperty("user.home");
        // Points user.home at media so the file written above is found under it; the old value
        // comes back even when initialize throws.
        System.setProperty("user.home", media.toString());
        try {
            create("muse.game.entity.NPCTimerMind", "timer").initialize();
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void interactiveMapTakesTheNewHotspotsWhenTheListChanges() throws Exception {
        EntityMind map = create("muse.entity.InteractiveMapMind", "map");
        // Hotspots come in groups of four fields, here two groups; initialize applies the first
        // name.
        si.setProperty(locale, map, "hotspots", "north|a.wav|n.jpg|North|south|b.wav|s.jpg|South");
        map.initialize();
        assertEquals("north", si.getPropertyString(map, "applyControl"));

        // An editor changes the list: south stays, east is new.
        si.setProperty(locale, map, "hotspots", "south|b.wav|s.jpg|South|east|c.wav|e.jpg|East");
        // East exists only in the new list, so seeing it in applyControl proves the map reread the
        // hotspots.
        si.setProperty(locale, map, "requestControl", "east");
        assertEquals("east", si.getPropertyString(map, "applyControl"));
    }

    @Test
    void labelledIntegerPropertyAcceptsOnlyItsListedValues() throws Exception {
        // Allowed values are 1, 5 and 9, with labels and a default of 5; 3 lies between them but
        // is not listed, so it is refused.
        PropertyInfo speed = new PropertyInfo("speed", new int[] {1, 5, 9},
            new String[] {"Slow", "Normal", "Fast"}, 5);
        assertTrue(speed.validateValue(9));
        assertTrue(speed.validateValue(1));
        assertFalse(speed.validateValue(3));
    }

    @Test
    void stringArrayPropertyReadsBackTheNewValue() {
        // A string array reads back joined with |, and setValue takes the same joined form.
        Property names = new Property("names", new String[] {"ann", "bob"}, 0);
        assertEquals("ann|bob", names.getString(locale));
        names.setValue(locale, "cy|dee");
        assertEquals("cy|dee", names.getString(locale));
    }

    @Test
    void captureLockerEndsItsAnimationWithoutATarget() throws Exception {
        MinigolfCaptureMind locker = (MinigolfCaptureMind) create("muse.entity.MinigolfCaptureMind", "locker");
        // The first end comes with no target set, the second with a target name that no entity
        // has; the test passes if neither throws.
        locker.initialize();
        AnimationSequence capture = new AnimationSequence();
        capture.name = "CAPTURE";
        locker.sequenceEnded(capture);
        si.setProperty(locale, locker, "target", "gone");
        locker.sequenceEnded(capture);
    }

    @Test
    void captureLockerPassesTheTurnOfTheCapturedPlayerWhenItsAnimationEnds() throws Exception {
        EntityMind ann = create("muse.entity.ObjectMind", "ann");
        EntityMind bob = create("muse.entity.ObjectMind", "bob");
        place(ann, bob);
        MinigolfCaptureMind locker = (MinigolfCaptureMind) create("muse.entity.MinigolfCaptureMind", "locker2");
        locker.initialize();
        // What captureEntity leaves when ann comes within reach.
        field(locker, "captured").set(locker, true);
        field(locker, "turnPending").set(locker, true);
        field(locker, "capturedName").set(locker, "ann");
        // The locker stands in a cell, which its events name.
        Cell green = new Cell();
        green.name = "green";
        // Replaces the shared locale's cell list for this test only; the finally resets it to an
        // empty array.
        table("cellList").set(locale, new Cell[] {green});
        locker.setCellID(0);
        List<String> sentTo = new ArrayList<>();
        WorldEventListener player = new WorldEventListener() {
            // Records each type-5 world event as its paramH and paramC joined by a space.
            public void handleWorldEvent(WorldEvent event) { sentTo.add(event.paramH + " " + event.paramC); }
            public int getListenerEID() { return 0; }
            public void getWorldEventListenerPosition(float[] position) {}
        };
        locale.registerForEvent(player, 5, 0);
        try {
            // bob's turn comes while ann's capture is still playing.
            WorldEvent turn = locale.getEmptyWorldEvent(46, 0);
            turn.paramH = "bob";
            locker.handleWorldEvent(turn);
            AnimationSequence capture = new AnimationSequence();
            capture.name = "CAPTURE";
            locker.sequenceEnded(capture);
        } finally {
            locale.unregisterForEvent(player, 5);
            table("cellList").set(locale, new Cell[0]);
        }
        // ann passes her turn (event type 1).
        assertEquals(List.of("ann 1"), sentTo);
    }

    @Test
    void targetFinderAimingAtNothingHasNoTargetName() throws Exception {
        // An empty room: no walls or entities for the ray to hit.
        LocaleData room = new LocaleData();
        room.cellList = new Cell[] {new Cell()};
        CollisionDetector detector = new CollisionDetector();
        detector.setLocale(room);
        // Puts a collision detector over one empty cell into the shared locale's private field;
        // the finally removes it.
        table("collisionDetector").set(locale, detector);
        try {
            EntityMind aimer = create("muse.entity.ObjectMind", "aimer");
            aimer.setCellID(0);
            TargetFinder finder = new TargetFinder(locale);
            finder.setPlayer(aimer);
            finder.findTarget();
            // When nothing is hit, the finder reports no valid target and a null name rather than
            // an empty one.
            assertFalse(finder.isTargetValid());
            assertNull(finder.getTargetEntityName());
        } finally {
            table("collisionDetector").set(locale, null);
        }
    }

    @Test
    void graveyardTrapFiresEveryShotOfItsAssault() throws Exception {
        EntityMind ball = create("muse.entity.ObjectMind", "ball");
        place(ball);
        MinigolfImpactMind trap = (MinigolfImpactMind) create("muse.entity.MinigolfImpactMind", "graveyard");
        trap.initialize();
        si.setProperty(locale, trap, "hazardType", "GRAVEYARD");
        si.setProperty(locale, trap, "target", "ball");
        // The ball rolls by the trap at a speed that sets it off; each shot pushes it once.
        ball.getPhysicsParams().isMoving = true;
        ball.setCurrentSpeed(2f);
        long now = TimeKeeper.getGameTime();
        // One update at now, then ten more at 10 s steps up to now + 100 s; each shot adds one
        // event to the ball's physics list, so the list size counts the shots.
        trap.update(now);
        for (int i = 1; i <= 10; i++) {
            trap.update(now + i * 10_000L);
        }
        // The first shot and the five more of the assault.
        assertEquals(6, ball.getPhysicsParams().physEngEventList.size());
    }

    @Test
    void subwayBodyTravelsToTheNextStationAndBack() throws Exception {
        EntityMind subway = create("muse.entity.SubwayMind", "subway");
        // Two stations, x 0 and x 500, each given as three coordinates.
        si.setProperty(locale, subway, "stationsCoord", "0 0 0 500 0 0");
        si.setProperty(locale, subway, "waitDuration", 1);
        SubwayBody body = (SubwayBody) subway.getBody();
        // Initializes the body on its own, so the client side moves without the mind's initialize.
        body.initialize();
        // the client's updates
        assertTrue(travelsThereAndBack(body, body::update, 100L));
    }

    @Test
    void subwayMindTravelsToTheNextStationAndBack() throws Exception {
        EntityMind subway = create("muse.entity.SubwayMind", "subway2");
        si.setProperty(locale, subway, "stationsCoord", "0 0 0 500 0 0");
        si.setProperty(locale, subway, "waitDuration", 1);
        subway.initialize();
        // the server's updates
        assertTrue(travelsThereAndBack(subway, subway::update, 50L));
    }

    /**
     * Whether ten seconds of updates, step ms apart, take a subway between stations at x 0 and 500
     * there and back: a second at each station, 0.36 s for each way.
     */
    private static boolean travelsThereAndBack(Entity subway, LongConsumer update, long step) {
        // There is set once x reaches 500, and back counts a return to 0 only after that, so
        // starting at 0 does not count.
        boolean there = false, back = false;
        long now = TimeKeeper.getGameTime();
        // t runs from 0 to 10000 inclusive: 101 updates at a step of 100, and 201 at a step of 50.
        for (long t = 0; t <= 10_000L; t += step) {
            update.accept(now + t);
            // getPosition fills the passed array, and only x is checked.
            float x = subway.getPosition(new float[3])[0];
            there |= x >= 500;
            back |= there && x <= 0;
        }
        return there && back;
    }
}
