/*
 * Standalone program that picks a settings profile for this computer and writes it into the
 * client's settings. main checks that the media and user.home system properties are set and
 * registers the client settings namespace with defaults. It then opens a small OpenGL window,
 * draws a starting message and hands the window and a media manager to Validator before
 * autoProfile runs. autoProfile reads the profile table, picks the row matching the machine, lets
 * Validator adjust it and saves it. main then redraws the chosen profile's text in an endless loop
 * until the window is closed.
 */
package muse.util.profiler;

import java.util.Vector;

import muse.client.ResourceBroker;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.DmglWindowDX7;
import muse.jni.dmgl.DmglWindowOGL;
import muse.jni.dmgl.GL;
import muse.jni.dmgl.WindowListener;
import muse.renderer.FontRenderer;
import muse.renderer.MediaManager;
import muse.renderer.TextureManager;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;
import muse.util.TextManager;

public class AutoProfiler
{
    private String profileFile="muse/util/profiler/profile.csv";
    /**
     * Receives one Profile per data row of the CSV; it starts empty for each AutoProfiler.
     */
    private Vector profiles=new Vector(65);
    private Profile profile;
    /**
     * Set by the ProfilerWindow constructor; windowClosing uses it to tear the window down.
     */
    private static DmglWindow window;

    public AutoProfiler() {}

    public static void main(String[] args)
    {
        // Without either property nothing is opened, and main returns after printing the message.
        if (System.getProperty("media")==null || System.getProperty("user.home")==null)
            System.out.print("You must define the following properties: "+
                             "\n-Dmedia=[your media location]"+"\n-Duser.home=[your directory holding your browser.cfg file]");
        else
        {
            // Alternating key and default value for the client namespace; Profile.setProperties
            // later overwrites several of these keys with the chosen profile's values.
            String[] propertyList=new String[] {"currentPlayer", "",
                                                "players", "",
                                                "username", "",
                                                "password", "",
                                                "loginServerName", "localhost",
                                                "loginServerPort", "5200",
                                                "textureQuality", "2",
                                                "particleDensity", "1",
                                                "renderSound", "true",
                                                "renderVideo", "true",
                                                "renderMusic", "false",
                                                "musicVolume", "0.5",
                                                "soundFxVolume", "0.5",
                                                "windowWidth", "800",
                                                "windowHeight", "600",
                                                "uiLanguage", "en",
                                                "ircUser", "user",
                                                "ircPassword", "password",
                                                "fullscreen", "false",
                                                "interpolation", "true",
                                                "textureScale", "1",
                                                "soundSystem", "directx",
                                                "videoSystem", "quicktime",
                                                "musicSystem", "quicktime",
                                                "showNick", "true",
                                                "invertMouse", "false",
                                                "worldName", "Default",
                                                "mouseSpeed", "0.5",
                                                "showTipOnStartup", "true",
                                                "useTextureDepth", "32",
                                                "enableParentalControlPassword", "false",
                                                "parentalControlPassword", "",
                                                "enableLanguageFiltering", "true",
                                                "enableChat", "true",
                                                "enableCombat", "true",
                                                "useGraphicsAPI", "OpenGL",
                                                "enableMultitexture", "true",
                                                "crosshair", "circle.png",
                                                "enableMirroring", "true"};
            // The namespace must exist before uiLanguage is read on the next line and before
            // Profile.setProperties writes into it. It is the client's own settings file
            // (MuseClientServer), so the client starts with the profile.
            PropertiesManager.addNamespace("client", "Arborlight/client/browser.cfg", propertyList);
            TextManager.loadBundle("strList", PropertiesManager
                .getStringProperty("client", "uiLanguage"), "muse/client/strList.txt", false);
            Log.setDefaultStream("browser");
            MediaLocation.configure(System.getProperty("media"));
            String mediaDir=MediaLocation.getMediaDir();
            // This thread draws, so it is the rendering thread that TextureManager binds on.
            Thread.currentThread().setName("Renderer");
            // The constructor stores the new window in the static field and getWindow returns that
            // same object, so this local and the static field refer to one window.
            DmglWindow window=new ProfilerWindow("OpenGL").getWindow();
            window.init(null, 220, 240, 32, false, mediaDir, null, 16);
            new ResourceBroker(true, true, 0, "", "en");

            MediaManager mediaManager=new MediaManager();
            String startingTxt=TextManager.translate("strList", "STARTING_AUTO_PROFILER");
            // Sets up 2D text drawing. The viewport and the orthographic projection both span 220
            // by 240, so coordinates are pixels with y growing upward from the bottom: y 220 is
            // near the top and y 15 near the bottom.
            window.clear(GL.GL_COLOR_BUFFER_BIT);
            window.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
            window.viewport(0, 0, 220, 240);
            window.matrixMode(GL.GL_PROJECTION);
            window.pushMatrix();
            window.loadIdentity();
            window.ortho2D(0.0, 220.0, 0.0, 240.0);
            window.beginFrame();

            // The texture and font managers are created after the window is initialised and inside
            // the first frame, and the starting message is drawn before endFrame closes that
            // frame.
            TextureManager textureManager=new TextureManager(window, ResourceBroker.getInstance());
            FontRenderer fontRenderer=new FontRenderer(window, textureManager);
            fontRenderer.init();
            fontRenderer.setFont("lucida");
            fontRenderer.setFontScale(0.8f);
            fontRenderer.drawStyledString(10, 220, startingTxt, new Color2(1.0f, 0.2f, 0.2f, 1.0f ));
            window.endFrame();

            // Must come before autoProfile, because Validator's checks query this window and media
            // manager through its static fields.
            Validator.initialize(window, mediaManager);
            AutoProfiler profiler=new AutoProfiler();
            profiler.autoProfile();
            // Text shown on screen. If no profile was found the field stays null, and the
            // concatenation shows "null".
            String clientSettings="\n"+profiler.profile;

            String doneTxt=TextManager.translate("strList", "AUTO_PROFILER_DONE");
            Color2 redColour=new Color2( 1.0f, 0.2f, 0.2f, 1.0f );
            Color2 greenColour=new Color2( 0.2f, 1.0f, 0.2f, 1.0f );

            // Never ends by itself; windowClosing exits the process when the window is closed.
            while (true)
            {
                window.doMessageLoop();
                window.clear(GL.GL_COLOR_BUFFER_BIT);
                window.beginFrame();
                // The font and scale are set again before each string, so every draw uses lucida
                // at 0.8 whatever the previous call left.
                fontRenderer.setFont("lucida");
                fontRenderer.setFontScale(0.8f);
                fontRenderer.drawStyledString(10, 220, startingTxt, redColour);
                fontRenderer.setFont("lucida");
                fontRenderer.setFontScale(0.8f);
                fontRenderer.drawString(10, 214, clientSettings);
                fontRenderer.setFont("lucida");
                fontRenderer.setFontScale(0.8f);
                fontRenderer.drawStyledString(10, 15, doneTxt, greenColour);
                window.endFrame();
            }
        }
    }

    public void autoProfile()
    {
        // Appends to profiles. If the CSV is found neither on the classpath nor on disk, the
        // vector stays empty and the warning branch runs.
        Profile.readProfiles(profileFile, profiles);

        if (profiles.size()>0)
        {
            // Returns the first row matching this machine's categories, or null when none match.
            profile=Profile.getComputerProfile(profiles);
            Validator.validateProfile(profile);
            Log.logInfo( "AutoProfiler - Computer profile after validation:\n"+profile);
            profile.setProperties();
        }
        else
            Log.logWarning("AutoProfiler - No profile found. Probable cause is the profile file named: "+profileFile+" is missing.");
    }

    /**
     * Chooses the window implementation from the API name, matched ignoring case. Any name other
     * than OpenGL or dx7 logs a fatal message and throws; main passes only "OpenGL".
     */
    static class ProfilerWindow implements WindowListener
    {
        public ProfilerWindow(String api3D)
        {
            if (api3D.equalsIgnoreCase("OpenGL"))
                window=new DmglWindowOGL(api3D, this);
            else if (api3D.equalsIgnoreCase("dx7"))
                window=new DmglWindowDX7(api3D, this);
            else
            {
                DebugLog.fatal("MyWindow: Invalid 3D api specified = "+api3D);
                throw new RuntimeException("MyWindow: Invalid 3D API = "+api3D);
            }
        }

        /**
         * Frees the rendering context before closing the window, then ends the process, which is
         * what ends main's drawing loop.
         */
        public void windowClosing()
        {
            window.deleteContext();
            window.closeWindow();
            System.exit(0);
        }

        public void windowMinimized(){}
        public void windowRestored(){}
        public void windowResized(){}
        public DmglWindow getWindow()
        {
            return window;
        }
    }
}
