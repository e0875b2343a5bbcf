package muse.jni.dmgl;

import muse.util.DebugLog;

public class DmglWindowFactory {

  private DmglWindowFactory() {}

  /**
   * Names match ignoring case; any other name is logged as fatal and then thrown, so null is never
   * returned. A null api throws NullPointerException.
   */
  public static DmglWindow createDmglWindow(String api,
                                            WindowListener listener){
    DmglWindow outpointer = null;
    if(api.equalsIgnoreCase("OpenGL")){
      outpointer = new DmglWindowOGL(api, listener);
    } else {
      if(api.equalsIgnoreCase("dx7")){
         outpointer = new DmglWindowDX7(api, listener);
      } else {
         if(api.equalsIgnoreCase("dx8")){
            outpointer = new DmglWindowDX8(api, listener);
         } else {
            if(api.equalsIgnoreCase("dx9")){
              outpointer = new DmglWindowDX9(api, listener);
            } else {
           DebugLog.fatal("Renderer: Invalid 3D api specified = " + api);
           throw (new RuntimeException("Renderer: Invalid 3D API = " + api));
            }
          }
        }
      }
    return outpointer;
  }
}
