package muse.bsp.compile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import muse.util.MediaLocation;

/**
 * A two-room world in the assembler's .lc2 format: roomA, 400 x 200 x 400 around the origin with
 * its floor at y 0, and roomB beyond it up to x 600, joined by a doorway portal at x 200; one entry
 * and one light in roomA, two waypoints in roomA and one in roomB. The programs run as the user
 * starts them: a JVM per run, working in a folder that holds media/prod, with its home folder there
 * too.
 */
public final class TestWorld {

    public static final int LOCALE_ID = 9107;

    private TestWorld() {
    }

    /** Writes the .lc2 into dir and creates dir/media/prod. */
    public static Path write(Path dir) throws Exception {
        Files.createDirectories(dir.resolve("media/prod"));
        List<String> lines = new ArrayList<>();
        lines.add("Version: 6");
        block(lines, "LOCALE_INFO", "localeName: testworld", "localeID: " + LOCALE_ID, "channelName: #test", "banMask: ",
                "channelTopic: test", "maxIRCUsers: 10", "isPrivateChannel: false", "isSecretChannel: false",
                "isInviteOnlyChannel: false", "isQuietChannel: false", "metaWorldName: ");
        block(lines, "TRI_GROUP", room("roomA", -200, 200, 200));
        block(lines, "TRI_GROUP", room("roomB", 200, 600, 200));
        // The doorway fills the shared wall; its triangles face roomA, the first room that lists it.
        block(lines, "PORTAL", "name: door", "flipNormal: false", "tri: 200 0 -200 200 0 200 200 200 200",
                "tri: 200 0 -200 200 200 200 200 200 -200");
        String[][] waypoints = { { "wp1", "roomA", "-100" }, { "wp2", "roomA", "100" }, { "wp3", "roomB", "400" } };
        for (int i = 0; i < waypoints.length; i++) {
            block(lines, "WAYPOINT", "name: " + waypoints[i][0], "cell: " + waypoints[i][1],
                    "position: " + waypoints[i][2] + ".0 20.0 0.0", "rotation: 0.0 0.0 0.0", "sequence: " + i, "groupID: 0",
                    "leadingID: -1", "trailingID: -1", "racingOffset: 0.0", "overtakingOffset: 0.0", "typeFlags: 0");
        }
        block(lines, "ENTRY_INFO", "name: start", "cell: roomA", "position: 0.0 50.0 0.0", "rotation: 0.0 0.0 0.0",
                "entryType: 1");
        block(lines, "LIGHT", "name: lamp", "type: 0", "intensity: 1.0", "shadows: 1", "falloff: 0", "near: 10",
                "far: 600", "position: 0.0 150.0 0.0", "colour: 1.0 0.9 0.8", "excludedCells: ");
        block(lines, "VOLUME", "name: roomA", "combatEnabled: true", "ircChannel: ", "gravity: 1.0", "portalList: door ",
                "triGroupList:  roomA", "entryInfoList: start ", "entityList: ", "waypointList: wp1 wp2 ");
        block(lines, "VOLUME", "name: roomB", "combatEnabled: true", "ircChannel: ", "gravity: 1.0", "portalList: door ",
                "triGroupList:  roomB", "entryInfoList: ", "entityList: ", "waypointList: wp3 ");
        Path lc2 = dir.resolve("test.lc2");
        Files.write(lc2, lines, StandardCharsets.UTF_8);
        return lc2;
    }

    /**
     * The tri group of a 200 high, 400 deep room from x0 to x1 around z 0, without its wall at
     * x = door; two triangles a face, wound so that their normals face into the room.
     */
    private static String[] room(String name, int x0, int x1, int door) {
        int[][][] faces = {
            { { x0, 0, -200 }, { x0, 0, 200 }, { x1, 0, 200 }, { x1, 0, -200 } },
            { { x0, 200, -200 }, { x1, 200, -200 }, { x1, 200, 200 }, { x0, 200, 200 } },
            { { x0, 0, -200 }, { x1, 0, -200 }, { x1, 200, -200 }, { x0, 200, -200 } },
            { { x0, 0, 200 }, { x0, 200, 200 }, { x1, 200, 200 }, { x1, 0, 200 } },
            { { x0, 0, -200 }, { x0, 200, -200 }, { x0, 200, 200 }, { x0, 0, 200 } },
            { { x1, 0, -200 }, { x1, 0, 200 }, { x1, 200, 200 }, { x1, 200, -200 } } };
        List<String> group = new ArrayList<>(List.of("name: " + name, "triCount: 10", "collisionEnabled: true"));
        for (int[][] q : faces) {
            if (q[0][0] == door && q[2][0] == door) {
                continue;
            }
            group.add(tri(q[0], q[1], q[2]));
            group.add(tri(q[0], q[2], q[3]));
        }
        return group.toArray(new String[0]);
    }

    private static void block(List<String> lines, String type, String... body) {
        lines.add("{");
        lines.add("    blockType: " + type);
        for (String line : body) {
            lines.add("    " + line);
        }
        lines.add("}");
    }

    private static String tri(int[]... corners) {
        StringBuilder s = new StringBuilder("tri:");
        float[][] uv = { { 0, 0 }, { 1, 0 }, { 1, 1 } };
        for (int i = 0; i < 3; i++) {
            s.append(' ').append(corners[i][0]).append(' ').append(corners[i][1]).append(' ').append(corners[i][2]);
            s.append(' ').append(uv[i][0]).append(' ').append(uv[i][1]).append(" 1.0 1.0 1.0");
        }
        return s.append(" test/wall").toString();
    }

    /**
     * Points MediaLocation at dir/media/prod, to read what a run wrote; closing it points
     * MediaLocation back at the folder it had.
     */
    public static AutoCloseable useMedia(Path dir) {
        String property = System.getProperty("media");
        String previous = MediaLocation.getMediaDir();
        String media = dir.resolve("media/prod").toString();
        System.setProperty("media", media);
        MediaLocation.configure(media);
        return () -> {
            if (property == null) {
                System.clearProperty("media");
            } else {
                System.setProperty("media", property);
            }
            MediaLocation.configure(previous);
        };
    }

    /** Runs main in a new JVM in dir; returns its output; fails unless it exits with 0. */
    public static String run(Path dir, String main, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add("-Duser.home=" + dir.resolve("home"));
        command.add("-Duser.dir=" + dir);
        command.add("-Djava.awt.headless=true");
        command.add(main);
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError(main + " did not end:\n" + output);
        }
        if (process.exitValue() != 0) {
            throw new AssertionError(main + " exited with " + process.exitValue() + ":\n" + output);
        }
        return output;
    }
}
