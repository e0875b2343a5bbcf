/*
 * Each test lays out the client's install in a temporary folder, starts a ScoreSite on a free
 * port, and runs this class's main in a child JVM with one job name. main starts the launcher on
 * its own thread, waits for the main menu, then drives panels by calling the processAction, key
 * and reply methods a click or key would reach, each through press so it runs on the renderer
 * thread. A job signals failure by throwing, which makes the child exit with 1; run then requires
 * exit value 0 and the line "done " plus the job, and some tests also check the settings files the
 * job saved.
 */
package media.prod.kvs.scripts.gui.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import kvsscoresite.ScoreSite;
import media.prod.kvs.gui.PasswordPopup;
import media.prod.kvs.scripts.LauncherTest;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.entity.UIListener;
import muse.renderer.Renderer3;
import muse.util.character.Skin;
import muse.util.character.SkinManagerListener;
import muse.util.DebugLog;
import muse.util.character.Skinable;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglText;

/**
 * The game's menus from the launcher's start (as LauncherTest starts it): the buttons are pressed with the
 * calls their clicks make, on the renderer thread, by main below in the client's JVM.
 */
class MenusTest {

    /**
     * Not static, so each test gets a new folder and install copies into an empty one.
     */
    @TempDir
    Path dir;

    @Test
    void setupOkSavesTheSettingsAndCloses() throws Exception {
        run("setup");
        // The browser.cfg under the temporary home, saved when OK was pressed after the
        // invert-mouse toggle.
        assertTrue(Files.readString(dir.resolve("home/Arborlight/client/browser.cfg")).contains("invertMouse=true"));
    }

    @Test
    void theResolutionIsCycledAndFullscreenToggledInAWindow() throws Exception {
        Path cfg = Files.createDirectories(dir.resolve("home/Arborlight/client")).resolve("browser.cfg");
        Files.writeString(cfg, "fullscreen=false\nwindowWidth=800\nwindowHeight=600\n");
        run("resolution");
        String saved = Files.readString(cfg);
        // Starting from 800x600 in a window, one press of the resolution button gives width 1024,
        // and the fullscreen toggle gives true.
        assertTrue(saved.contains("windowWidth=1024") && saved.contains("fullscreen=true"), saved);
    }

    @Test
    void aCharacterAndAKartAreChosen() throws Exception {
        run("character");
        String saved = Files.readString(dir.resolve("home/Trimorph/client/gameProperties.xml"));
        assertTrue(saved.contains("<voicePack number=\"2\"/>") && saved.contains("<character name=\"miriam\"/>"), saved);
        assertTrue(saved.contains("<kartTexture name=\"2\"/>"), saved);
    }

    @Test
    void leavingTheProfileOrTheKartsClosesTheOptionsBelow() throws Exception {
        // Passes only if the job's own checks, that the setup panel stays suspended, don't throw.
        run("back");
    }

    @Test
    void aTextLongerThanTheFontRenderersBufferIsDrawn() throws Exception {
        run("text");
    }

    @Test
    void theListOfGamesToJoinIsLoggedWithoutTheirPasswords() throws Exception {
        run("join");
    }

    @Test
    void aPasswordPopupWithOkAndCancelRepliesToItsListener() throws Exception {
        run("popup");
    }

    private void run(String job) throws Exception {
        LauncherTest.install(dir);
        // the score site where the character panel registers the name, at the address of a url.txt of our own
        HttpServer site = new ScoreSite(System.out).start(0);
        Path url = Files.createDirectories(dir.resolve("cp/media/prod/kvs/scripts/generic/world")).resolve("url.txt");
        // dir/cp comes first on the class path below, so the client finds this url.txt before the
        // packaged one and posts to this site's port.
        Files.writeString(url, "URL=http://localhost:" + site.getAddress().getPort() + "/kvs\n");
        List<String> command = List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", dir.resolve("cp") + File.pathSeparator + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Duser.home=" + dir.resolve("home"), "-Duser.dir=" + dir, "-Dmedia=" + dir.resolve("media/prod"),
                "-Djava.library.path=" + dir.resolve("lib"), MenusTest.class.getName(), job);
        Process client = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("client.out").toFile()).start();
        try {
            // waitFor returns after 240 seconds even if the client still runs; it is then killed,
            // and its exit value is no longer 0.
            client.waitFor(240, TimeUnit.SECONDS);
        } finally {
            client.destroyForcibly().waitFor();
            site.stop(0);
        }
        String out = Files.readString(dir.resolve("client.out"));
        // the end of the client's output: a message of hundreds of megabytes is lost by the test report
        out = out.substring(Math.max(0, out.length() - 100000));
        assertEquals(0, client.exitValue(), out);
        assertTrue(out.contains("done " + job), out);
    }

    interface Step {
        /**
         * Unlike Runnable, a step may throw checked exceptions, which press hands back to its
         * caller.
         */
        void run() throws Exception;
    }

    /** Runs the step on the renderer thread: the skin manager calls a skin's listener there. */
    static void press(Step step) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Every failure, Error included, completes the future exceptionally, so done.get rethrows
        // it wrapped in an ExecutionException on the calling thread.
        PanelManager.getInstance().getClientContext().getSkinManager().initializeSkin(new SkinManagerListener() {
            public void skinInitialized(Skin skin, Skinable user) {
                try {
                    step.run();
                    done.complete(null);
                } catch (Throwable t) {
                    done.completeExceptionally(t);
                }
            }
        }, null, "noskin", null, true);
        // Waits 30 seconds at most, then throws TimeoutException, so the job never goes on while a
        // step is still pending.
        done.get(30, TimeUnit.SECONDS);
    }

    /** Waits for the panel's OK button, which it enables once its skins have loaded. */
    static void ready(DmglFrame panel) throws Exception {
        // 60 polls of 500 ms: a panel not ready after about 30 seconds fails the job.
        for (int i = 0; !panel.getWidget("btnLegendOk").isActive(); i++) {
            if (i == 60) {
                throw new IllegalStateException(panel.getName() + " never got ready");
            }
            Thread.sleep(500);
        }
    }

    /** In the client's JVM: starts the launcher and presses the buttons of the job. */
    public static void main(String[] args) throws Exception {
        // main does not wait for this thread; it ends the JVM with System.exit instead.
        new Thread(() -> media.prod.kvs.scripts.Main.main(new String[0])).start();
        Path log = Path.of(System.getProperty("user.dir"), "logs/browser.log");
        // Up to 240 polls of 500 ms, about 120 seconds; the job then starts regardless.
        for (int i = 0; i < 240 && !(Files.exists(log) && Files.readString(log).contains("to MainMenuState")); i++) {
            Thread.sleep(500);
        }
        try {
            job(args[0]);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.out.println("done " + args[0]);
        System.exit(0);
    }

    private static void job(String job) throws Exception {
        if (job.equals("text")) {
            // 2000 characters, more than the 1500 the font renderer's scratch buffer starts with
            press(() -> Renderer3.getInstance().getFontRenderer().drawString(0, 0, "x".repeat(2000)));
            return;
        }
        if (job.equals("popup")) {
            // "hi" typed and confirmed with enter, then the popup again dismissed with escape
            List<String> replies = new ArrayList<>();
            UIListener listener = new UIListener() {
                // Each reply is recorded as text, so the check below can compare the whole
                // sequence.
                public void replyString(int token, boolean result, String text) { replies.add(token + " " + result + " " + text); }
                public void replyYesNo(int token, boolean result) { replies.add(token + " yes/no " + result); }
                public void replyOk(int token) { replies.add(token + " ok"); }
            };
            press(() -> {
                PasswordPopup popup = new PasswordPopup();
                popup.initialize(new WidgetLoader());
                popup.setPopup(listener, 1, false, "POPUP_PASSWORD_MESSAGE", null, PasswordPopup.OK_CANCEL, false, false, 0);
                // The two typed characters go in as 0x40000000 combined with the character; 13 is
                // enter and 27 escape.
                popup.processKey(0x40000000 | 'h');
                popup.processKey(0x40000000 | 'i');
                popup.processKey(13);
                popup.setPopup(listener, 2, false, "POPUP_PASSWORD_MESSAGE", null, PasswordPopup.OK_CANCEL, false, false, 0);
                popup.processKey(27);
            });
            // Token 1 must reply true with the typed text and token 2 false with empty text; any
            // other reply, or a missing one, fails.
            if (!replies.equals(List.of("1 true hi", "2 false "))) {
                throw new IllegalStateException("the popup's replies: " + replies);
            }
            return;
        }
        PanelManager panels = PanelManager.getInstance();
        DmglFrame menu = panels.getPanel("main menu");
        SetupPanelFrame setup = (SetupPanelFrame) panels.getPanel("setup panel");
        if (job.equals("join")) {
            // the join screen asks the login server for the games; its answer, with a private game, comes back
            List<String> logged = new ArrayList<>();
            // Every DebugLog line is collected while the world list is handled, and the listener
            // is removed afterwards.
            DebugLog.setListener(logged::add);
            press(() -> menu.processAction(0, menu.getWidget("button_quit")));
            // The string is handed to listOfWorldsReady as the login server's answer; the check
            // below looks for its last field in the log.
            press(() -> PanelManager.server.listOfWorldsReady("127.0.0.1|cemetery|1|8|crypt|t|hush"));
            DebugLog.setListener(null);
            if (logged.stream().anyMatch(line -> line.contains("hush"))) {
                throw new IllegalStateException("the private game's password is logged: " + logged);
            }
            return;
        }
        // Every remaining job starts from the options button of the main menu.
        press(() -> menu.processAction(0, menu.getWidget("button_options")));
        if (job.equals("setup")) {
            press(() -> setup.processAction(0, setup.getWidget("Invert Mouse Yes No Button")));
            press(() -> setup.processAction(0, setup.getWidget("btnLegendOk")));
            // After OK the setup panel must be suspended, that is closed.
            if (!setup.isSuspended()) {
                throw new IllegalStateException("the setup panel is still open");
            }
        } else if (job.equals("resolution")) {
            press(() -> setup.processAction(0, setup.getWidget("Graphics Resolution Button")));
            press(() -> setup.processAction(0, setup.getWidget("Graphics Fullscreen Button")));
            press(() -> setup.processAction(0, setup.getWidget("btnLegendOk")));
        } else {
            CharacterPanelFrame character = (CharacterPanelFrame) panels.getPanel("character panel");
            press(() -> setup.processAction(0, setup.getWidget("Setup Profile Button")));
            // Each opening of the panel is waited for with ready before its buttons are pressed.
            ready(character);
            // One press each of model up and voice up, then a name and OK, save the choice the
            // character test reads back, voice pack 2.
            press(() -> character.processAction(0, character.getWidget("SelectModelUp_BLANK")));
            press(() -> character.processAction(0, character.getWidget("SelectVoiceUp_BLANK")));
            press(() -> ((DmglText) character.getWidget("Name Input Text")).setText("tester"));
            press(() -> character.processAction(0, character.getWidget("btnLegendOk")));
            // the panel opens again on the saved player
            press(() -> setup.processAction(0, setup.getWidget("Setup Profile Button")));
            ready(character);
            // Cancel on the reopened panel; for the back job the setup panel must then be
            // suspended.
            press(() -> character.processAction(0, character.getWidget("btnLegendCancel")));
            boolean back = job.equals("back");
            if (back && !setup.isSuspended()) {
                throw new IllegalStateException("the setup panel is still open below the main menu");
            }

            KartPanelFrame kart = (KartPanelFrame) panels.getPanel("KartSelection");
            press(() -> {
                // setLocale and showPanel run in one step, so the panel is shown right after its
                // locale is set on the renderer thread.
                kart.setLocale(null, null, true, false, null);
                panels.showPanel("KartSelection");
            });
            ready(kart);
            // One texture up and OK save kartTexture 2, which the character test checks; the panel
            // is then shown again and cancelled.
            press(() -> kart.processAction(0, kart.getWidget("SelectTextureUp_BLANK")));
            press(() -> kart.processAction(0, kart.getWidget("btnLegendOk")));
            press(() -> panels.showPanel("KartSelection"));
            ready(kart);
            press(() -> kart.processAction(0, kart.getWidget("btnLegendCancel")));
            // Checked once more, after the kart panel's cancel, for the back job.
            if (back && !setup.isSuspended()) {
                throw new IllegalStateException("the setup panel is still open below the previous screen");
            }
        }
    }
}
