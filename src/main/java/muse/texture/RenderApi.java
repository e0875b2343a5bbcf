/*
 * Holds process-wide static state for the selected rendering API as bit flags, set once through
 * setApi and queried with supportsApi and getName.
 */
package muse.texture;

import muse.util.DebugLog;

public final class RenderApi
{
    public static final int API_UNKNOWN = 0x0000;

    //supported APIs
    public static final int API_OPENGL      = 0x0001;
    /**
     * API_ANY is 0x000E, the three DirectX flags 2, 4 and 8 together, without OpenGL.
     */
    public static final int API_ANY         = 0x000E;
    public static final int API_DX7         = 0x0002;
    public static final int API_DX8         = 0x0004;
    public static final int API_DX9         = 0x0008;

    public static final int API_FALLBACK = 0x0040;

    private static int apiType = API_UNKNOWN;

    public static boolean enabled = false;
    public static boolean checked = true;
    public static String apiName = "Unknown";

    public static int level = 0;
    public static int quality = 2;

    /**
     * API_FALLBACK and combined values such as API_ANY fall to the default case.
     */
    public final static String getName() {
        switch (apiType) {
            case API_UNKNOWN:
                return "unknown";
            case API_OPENGL:
                return "opengl";
            case API_DX7:
                return "dx7";
            case API_DX8:
                return "dx8";
            case API_DX9:
                return "dx9";
            default:
                return "default";
        }
    }

    public final static boolean supportsApi(int api)
    {
        // API_UNKNOWN is 0 and would never pass the bitwise test below, so it matches only an
        // unset type.
        if (api == API_UNKNOWN) {
            if (apiType == API_UNKNOWN) {
                return true;
            } else {
                return false;
            }
        }

        //otherwise resolve this request
        //against the API selected
        if ((apiType & api) > 0) {
            return true;
        } else{
            return false;
        }
    }

    /**
     * The API type is set only once; a later attempt to change it
     * is reported as a warning.
     */
    public final static void setApi(int api)
    {
        // A fallback is taken only while nothing is set and never warns; once set, it blocks later
        // types like any other value.
        if (api == API_FALLBACK) {
            if (apiType == API_UNKNOWN) {
                apiType = api;
            }
            return;
        }

        if (apiType == API_UNKNOWN) {
            apiType = api;
        } else {
            if (api != apiType) {
                DebugLog.warnWithException("APIInfo: TRYING TO RESET API TYPE! old type=" + apiType + " new type=" + api, new Exception());
            }
        }
    }
}
