/*
 * Maps an API name to one of four window implementations, matching "OpenGL", "dx7", "dx8" or "dx9"
 * in any letter case, and passes the name and listener to that class's constructor. Any other name
 * is logged as fatal and then rejected with a RuntimeException, so the method never returns null.
 * A null api throws NullPointerException at the first equalsIgnoreCase call.
 */
package muse.jni.dmgl;

import muse.util.DebugLog;

public class DmglWindowFactory {

  private DmglWindowFactory() {}

  public static DmglWindow createDmglWindow(String api,
                                            WindowListener listener){
    DmglWindow window = null;
    if(api.equalsIgnoreCase("OpenGL")){
      window = new DmglWindowOGL(api, listener);
    } else {
      if(api.equalsIgnoreCase("dx7")){
         window = new DmglWindowDX7(api, listener);
      } else {
         if(api.equalsIgnoreCase("dx8")){
            window = new DmglWindowDX8(api, listener);
         } else {
            if(api.equalsIgnoreCase("dx9")){
              window = new DmglWindowDX9(api, listener);
            } else {
           // The log happens before the throw, so the bad name is recorded even if a caller
           // catches the exception.
           DebugLog.fatal("Renderer: Invalid 3D api specified = " + api);
           throw (new RuntimeException("Renderer: Invalid 3D API = " + api));
            }
          }
        }
      }
    return window;
  }
}
