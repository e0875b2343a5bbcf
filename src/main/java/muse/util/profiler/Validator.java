/*
 * Checks a chosen profile against what this machine and window support, and adjusts its fields in
 * place. The window and media manager are kept in static fields set by initialize, which must run
 * before any check because every query goes through them. validateProfile adjusts fullscreen,
 * reflection, graphics API and video. The other public methods each answer one question, such as
 * whether a resolution or graphics API can be used.
 */
package muse.util.profiler;

import muse.jni.dmgl.DmglWindow;
import muse.jni.systeminfo.SystemInfo;
import muse.renderer.MediaManager;
import muse.util.PropertiesManager;
import muse.util.TextManager;

public class Validator
{
    private static DmglWindow window;
    private static MediaManager mediaManager;

    public Validator() {}

    public static void initialize(DmglWindow window, MediaManager mediaManager)
    {
        Validator.window=window;
        Validator.mediaManager=mediaManager;
    }

    public static void validateProfile(Profile profile)
    {
        // Resolution, texture settings and particle density are left as the profile gave them.
        profile.fullscreen=getValidFullscreen(profile.fullscreen);
        profile.reflection=getValidReflection(profile.reflection);
        profile.graphicAPI=getValidGraphicAPI(profile.graphicAPI);
        profile.video=getValidVideo(profile.video);
    }

    /**
     * resolution holds width, height and colour depth, so it needs at least three entries. Checks
     * run in order and the first failure decides: depth must equal the window's, then the aspect
     * ratio, then the maximum size unless testAgainstFullscreenOnly is set, then a minimum of 640
     * by 480. For example, 800 by 600 gives 1.3333334 and passes the aspect test.
     */
    public static boolean isResolutionValid(int[] resolution, boolean testAgainstFullscreenOnly)
    {
        boolean isResolutionValid=true;

        if (resolution[2]!=window.getColourDepth())
            isResolutionValid=false;

        // Outside Mac OS only 4:3 resolutions are accepted
        else if (!System.getProperty("os.name").toLowerCase().startsWith("mac") &&
                 (((float) resolution[0])/resolution[1])!= 1.3333334F)
            isResolutionValid=false;

        else if (!testAgainstFullscreenOnly && (resolution[0]>window.getMaximumWidth() || resolution[1]>window.getMaximumHeight()))
            isResolutionValid=false;

        else if (resolution[0]<640 || resolution[1]<480)
            isResolutionValid=false;

        return isResolutionValid;
    }

    /**
     * Returns false only when fullscreen is off and the window allows switching. A fullscreen-only
     * window forces true, and a true input stays true.
     */
    public static boolean getValidFullscreen(boolean isFullscreen)
    {
        boolean isFullscreenValid=true;

        if (!isFullscreen && canChangeFullscreen())
            isFullscreenValid=false;

        return isFullscreenValid;
    }

    public static boolean getValidReflection(boolean enableReflection)
    {
        boolean isReflectionValid=false;

        // Reflection stays on only if requested and the window has at least 4 stencil bits and
        // 32-bit colour.
        if (enableReflection && canDoReflection())
        {
            isReflectionValid=true;
        }

        return isReflectionValid;
    }

    public static String getValidGraphicAPI(String graphicAPI)
    {
        String validGraphicAPI;

        // Outside Windows the result is the literal "OPENGL". On Windows it is a translated driver
        // name, checked in order: Windows 95 or no 3D acceleration gives DX7, multitexture support
        // gives OpenGL, and anything else gives DX8.
        if (!System.getProperty("os.name").toLowerCase().startsWith("win"))
            validGraphicAPI="OPENGL";

        else
        {
            if (System.getProperty("os.name").toLowerCase().equals("windows 95") || !SystemInfo.has3DHardwareAcceleration())
                validGraphicAPI=TextManager.translate("strList", "SETUP_PANEL_DRIVER_DX7");

            else if (SystemInfo.has3DHardwareAcceleration() && window.isExtensionSupported("GL_ARB_multitexture"))
                validGraphicAPI=TextManager.translate("strList", "SETUP_PANEL_DRIVER_OPENGL");

            else
                validGraphicAPI=TextManager.translate("strList", "SETUP_PANEL_DRIVER_DX8");
        }

        return validGraphicAPI;
    }

    public static boolean getValidVideo(boolean useVideo)
    {
        boolean isVideoValid=false;

        if (useVideo && canChangeVideo())
            isVideoValid=true;

        return isVideoValid;
    }

    public static boolean canChangeVideo()
    {
        // Whether a video session opens with the configured videoSystem setting decides whether
        // video stays on.
        return mediaManager.openVideoSession(PropertiesManager.getStringProperty("client", "videoSystem"));
    }

    public static boolean canChangeFullscreen()
    {
        boolean canChange=true;

        if (window.isFullscreenOnly())
            canChange=false;

        return canChange;
    }

    /**
     * Compares against translated driver names, so the argument must use the same translated form.
     * DX8 needs Windows other than 95, DX7 needs any Windows, and OpenGL needs multitexture and 3D
     * acceleration; any other name gives false.
     */
    public static boolean canChangeGraphicAPI(String graphicAPI)
    {
        boolean canChangeGraphicAPI=false;
        String OS=System.getProperty("os.name").toLowerCase();

        if (graphicAPI.equals(TextManager.translate("strList", "SETUP_PANEL_DRIVER_DX8"))
            && OS.startsWith("win") && !OS.equals("windows 95"))
        {
            canChangeGraphicAPI=true;
        }

        else if (graphicAPI.equals(TextManager.translate("strList", "SETUP_PANEL_DRIVER_DX7")))
        {
            if (OS.startsWith("win"))
                canChangeGraphicAPI=true;
        }

        else if (graphicAPI.equals(TextManager.translate("strList", "SETUP_PANEL_DRIVER_OPENGL")))
        {
            if (window.isExtensionSupported("GL_ARB_multitexture") && SystemInfo.has3DHardwareAcceleration())
                canChangeGraphicAPI=true;
        }

        return canChangeGraphicAPI;
    }

    public static boolean canDoReflection()
    {
        boolean canDoReflection=false;

        if (window.getStencilBufferSize()>=4)
            if (window.getColourDepth()==32)
                canDoReflection=true;

        return canDoReflection;
    }
}
