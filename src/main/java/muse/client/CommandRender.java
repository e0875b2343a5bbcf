/*
 * Interprets one render settings command: the first token names the setting and the following
 * tokens give its value, and each recognised setting becomes one or more setter calls on the UI
 * controller. The entity lookup in the server is used only by the camera commands. The optional
 * recording subcommands reach the controller's third renderer. A missing argument or an unparsable
 * number anywhere in the chain falls to a single catch, which logs an invalid-command message
 * instead of throwing to the caller.
 */
package muse.client;

import java.util.StringTokenizer;

import muse.entity.Entity;
import muse.util.Log;

class CommandRender {
  private MuseClientServer server;
  private ClientUiController renderer;

  /**
   * Holds the most recent token read; every branch overwrites it before reading it, so no value
   * from an earlier call is ever used.
   */
  private String token;
  private TerrainSource waypoints;

  /**
   * The navigation handler is stored as the terrain source passed to every openPanel call made by
   * the waypoint commands.
   */
  CommandRender(MuseClientServer m, ClientUiController p, NavCommandHandler w) {
    server = m;
    renderer = p;
    waypoints = w;
  }

  /**
   * Reads the setting name, then walks an if-else chain in order until one test matches; unknown
   * names match nothing and the call returns without any message.
   */
  void handle(StringTokenizer strtok) {
    try {  //Catch NoSuchElementExceptions and NumberFormatExceptions
      token = strtok.nextToken(); //The render command parameter to set.
      // Tests run top to bottom and startsWith accepts longer words, so "updates" or "entity" land
      // here; a new prefix must not begin with the word of an earlier prefix test or it will never
      // be reached.
      if (token.startsWith("update")) {
        token = strtok.nextToken();
        // Only the exact string "0" turns a toggle off; any other value, including "1", "00" or
        // "off", turns it on. The same rule holds for every two-state toggle below.
        if (token.equals("0")) {
          renderer.setUpdateEnabled(false);
        }
        else {
          renderer.setUpdateEnabled(true);
        }
      }
      else if (token.startsWith("ent")) { //Entities toggle
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setSoundEnabled(false);
        }
        else {
          renderer.setSoundEnabled(true);
        }
      }
      else if (token.equals("sb")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setStatusFlag(4, false);
        }
        else {
          renderer.setStatusFlag(4, true);
        }
      }
      else if (token.equals("cv")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setTimer(1L, false);
        }
        else {
          renderer.setTimer(1L, true);
        }
      }
      else if (token.startsWith("norm")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setTimer(131072L, false);
        }
        else {
          renderer.setTimer(131072L, true);
        }
      }
      else if (token.equals("maxPlayer")) { //Maximum number of opponents to show, ignored
       // The parsed value is discarded; the parse only rejects a non-integer, which goes to the
       // invalid-command log instead of the warning.
       Integer.parseInt(strtok.nextToken());
       Log.logWarning("CommandRender - The maxPlayer parameter is deprecated.  It will have no effect.");
      }
      else if (token.equals("maxfps")) {
        // A non-integer or a missing value throws and is logged as invalid; the integer goes to
        // setZoomLevel unchecked.
        int i = Integer.parseInt(strtok.nextToken());
        renderer.setZoomLevel(i);
      }
      else if (token.equals("li")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setTimer(8L, false);
        }
        else {
          renderer.setTimer(8L, true);
        }
      }
      else if (token.equals("clip")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setStatusFlag(8, false);
        }
        else {
          renderer.setStatusFlag(8, true);
        }
      }
      else if (token.startsWith("bsp_en")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setTimer(64L, false);
        }
        else {
          renderer.setTimer(64L, true);
        }
      }
      else if (token.startsWith("bsp_ce")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setTimer(4096L, false);
        }
        else {
          renderer.setTimer(4096L, true);
        }
      }
      else if (token.startsWith("dv")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setTimer(262144L, false);
        }
        else {
          renderer.setTimer(262144L, true);
        }
      }
      else if (token.startsWith("fru")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setTimer(32768L, false);
        }
        else {
          renderer.setTimer(32768L, true);
        }
      }
      else if (token.startsWith("portal_loc")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setPanelMode(false, (byte) 0);
        }
        else {
          renderer.setPanelMode(true, (byte) 0);
        }
      }
      else if (token.startsWith("portal_cel")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setPanelMode(false, (byte) 1);
        }
        else {
          renderer.setPanelMode(true, (byte) 1);
        }
      }
      else if (token.startsWith("cell_vis")) {
        // Every value passes true and only the flag number changes: "0" sets flag 3, "1" sets flag
        // 1, and anything else, such as "7", sets flag 2.
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setStatusFlag(3, true);
        }
        else if (token.equals("1")) {
          renderer.setStatusFlag(1, true);
        }
        else {
          renderer.setStatusFlag(2, true);
        }
      }
      else if (token.equals("cb")) {
        // Three states map to the two booleans: "0" gives false,false, "1" gives true,false, "2"
        // gives true,true; any other value makes no call.
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setWindowVisibility(false,false);
        } 
        else if (token.equals("1")) {
          renderer.setWindowVisibility(true,false);
        }
        else if (token.equals("2")) {
          renderer.setWindowVisibility(true,true);
        }
      }
      else if (token.equals("eb")) {
        // Levels are cumulative: each step up enables one more timer value. For "2", 16 and 32 are
        // enabled and 65536 is disabled; values other than "0" to "3" change nothing.
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setTimer(16L, false);
          renderer.setTimer(32L, false);
          renderer.setTimer(65536L, false);
        }
        else if (token.equals("1")) {
          renderer.setTimer(16L, true);
          renderer.setTimer(32L, false);
          renderer.setTimer(65536L, false);
        }
        else if (token.equals("2")) {
          renderer.setTimer(16L, true);
          renderer.setTimer(32L, true);
          renderer.setTimer(65536L, false);
        }
        else if (token.equals("3")) {
          renderer.setTimer(16L, true);
          renderer.setTimer(32L, true);
          renderer.setTimer(65536L, true);
        }
      }
      else if (token.equals("sg")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setStatusFlag(6, false);
        }
        else {
          renderer.setStatusFlag(6, true);
        }
      }
      else if (token.equals("tg")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setStatusFlag(5, false);
        }
        else {
          renderer.setStatusFlag(5, true);
        }
      }
      else if (token.equals("target")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setStatusFlag(10, false);
        }
        else {
          renderer.setStatusFlag(10, true);
        }
      }
      else if (token.startsWith("record")) {
        token = strtok.nextToken();
        if (token.startsWith("qual")) {
          // This inner catch swallows a bad number silently, so no invalid-command log is written,
          // while a missing value still throws NoSuchElementException to the outer catch.
          try {
            int i = Integer.parseInt(strtok.nextToken());
            renderer.getRenderer3().setRecordingQuality(i);
          }
          catch (NumberFormatException n) {
          }
        }
        else if (token.equals("fps")) {
          try {
            int i = Integer.parseInt(strtok.nextToken());
            renderer.getRenderer3().setRecordingFrameRate(i);
          }
          catch (NumberFormatException n) {
          }
        }
      }
      else if (token.startsWith("tri")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setStatusFlag(11, false);
        }
        else {
          renderer.setStatusFlag(11, true);
        }
      }
      else if (token.equals("anim")) {
        token = strtok.nextToken();;
        if (token.equals("0")) {
          renderer.setAnimationEnabled(false);
        }
        else {
          renderer.setAnimationEnabled(true);
        }
      }
      else if (token.startsWith("mult")) {
        token = strtok.nextToken();
        if (token.equals("0")) {
          renderer.setCursorVisible(false);
        }
        else {
          renderer.setCursorVisible(true);
        }
      }
      else if (token.equals("wp")) {
        // "0" closes panel 0, "1" and "2" open it and first set timer 524288 off or on; the timer
        // is left untouched when closing, and other values do nothing.
        token = strtok.nextToken();
        if (token.equals("0"))
          renderer.openPanel(0, false, waypoints);
        else if (token.equals("1")) {
          renderer.setTimer(524288L, false);
          renderer.openPanel(0, true, waypoints);
        }
        else if (token.equals("2")) {
          renderer.setTimer(524288L, true);
          renderer.openPanel(0, true, waypoints);
        }
      }
      else if (token.startsWith("wp_la"))  // wp_labels
        {
          // Same three modes as the plain waypoint command, applied to panel index 1.
          token = strtok.nextToken();
          if (token.equals("0"))
            renderer.openPanel(1, false, waypoints);
          else if (token.equals("1")) {
            renderer.setTimer(524288L, false);
            renderer.openPanel(1, true, waypoints);
          }
          else if (token.equals("2")) {
            renderer.setTimer(524288L, true);
            renderer.openPanel(1, true, waypoints);
          }
        }
        else if (token.startsWith("wp_sa"))  // wp_sectors
        {
          // Same three modes again, applied to panel index 2.
          token = strtok.nextToken();
          if (token.equals("0"))
            renderer.openPanel(2, false, waypoints);
          else if (token.equals("1")) {
            renderer.setTimer(524288L, false);
            renderer.openPanel(2, true, waypoints);
          }
          else if (token.equals("2")) {
            renderer.setTimer(524288L, true);
            renderer.openPanel(2, true, waypoints);
          }
        }
        else if (token.equals("wpl")) {
          // "0" only disables 512 and leaves 524288 as it was; "1" and "2" enable 512 and set
          // 524288 off or on respectively.
          token = strtok.nextToken();
          if (token.equals("0"))
            renderer.setTimer(512L, false);
          else if (token.equals("1")) {
            renderer.setTimer(524288L, false);
            renderer.setTimer(512L, true);
          }
          else if (token.equals("2")) {
            renderer.setTimer(524288L, true);
            renderer.setTimer(512L, true);
          }
        }
        else if (token.startsWith("lightm")) //Lightmapping tesselation factor
        {
          token = strtok.nextToken();
          // The integer is passed to setFontSize with no range check; a non-integer is logged as
          // invalid.
          renderer.setFontSize(Integer.parseInt(token));
        }
        else if (token.equals("lights")) { //Dynamic Lights
          token = strtok.nextToken();
          if (token.equals("0"))
            renderer.setTimer(128L, false);
          else
            renderer.setTimer(128L, true);
        }
        else if (token.equals("loadgr")) //Load graphics file.
        {
          // The next token is used as given; with no token the command is logged as invalid.
          renderer.showHelp(strtok.nextToken());
        }
        else if (token.equals("post"))
        {
          token = strtok.nextToken();
          if (token.equals("0"))
            renderer.setStatusFlag(9, false);
          else
            renderer.setStatusFlag(9, true);
        }
        else if (token.equals("cp")) //Move camera to the specified entity
        {
          token = strtok.nextToken();
          if (token != null)
          {
            Entity ent = server.getEntityByName(token);
            if (ent != null) {
                // getPosition and getRotation fill caller-supplied arrays, so each needs three
                // slots; an unknown entity name is ignored with no log.
                float pos[] = new float[3];
                float rot[] = new float[3];
                ent.getPosition(pos);
                ent.getRotation(rot);
                renderer.setCameraPosition(pos,rot);
            }
          }
        }
        else if (token.equals("list"))
        {
          token = strtok.nextToken();
          if (token != null)
          {
            // "list tex" alone clears the title with null, "list tex to NAME" sets it to NAME, and
            // any other word after "tex" leaves it unchanged.
            if (token.startsWith("tex"))
            {
              if (strtok.hasMoreTokens()) {
                token = strtok.nextToken();
                if (token.equals("to"))
                  renderer.setTitle2(strtok.nextToken());
              }
              else
                renderer.setTitle2(null);
            }
            else if (token.startsWith("res") && strtok.nextToken().startsWith("tex"))
            {
              // The "res" test reads the next token even when it is not "tex", so "list res foo"
              // consumes "foo" and does nothing.
              if (strtok.hasMoreTokens()) {
                token = strtok.nextToken();
                if (token.equals("to"))
                  token = strtok.nextToken();
                // Both "list res tex NAME" and "list res tex to NAME" set NAME; "to" with nothing
                // after it throws and is logged as invalid.
                renderer.setSubtitle(token);
              }
              else
                renderer.setSubtitle(null);
            }
          }
        }
        else if (token.equals("wiz")) {
          token = strtok.nextToken();;
          if (token.equals("0")) {
            renderer.setStatusFlag(12, false);
          }
          else {
            renderer.setStatusFlag(12, true);
          }
        }
        else if (token.equals("cam")) {
          token = strtok.nextToken();;
          if (token.equals("0")) {
            renderer.setStatusFlag(7, false);
          }
          else {
            renderer.setStatusFlag(7, true);
          }
        }
        else if (token.equals("near")) {
          token = strtok.nextToken();
          // Parsed as a double and passed on with no range check.
          renderer.setProgress(Double.parseDouble(token));
        }
        else if (token.startsWith("interpo")) {
          token = strtok.nextToken();;
          if (token.equals("0")) {
            renderer.setLoadingVisible(false);
          }
          else {
            renderer.setLoadingVisible(true);
          }
        }
        else if (token.startsWith("always")) {
          token = strtok.nextToken();;
          if (token.equals("0")) {
            renderer.setDebugMode(false);
          }
          else {
            renderer.setDebugMode(true);
          }
        }
        else if (token.equals("lod"))
        {
          token = strtok.nextToken();
          if (token.equals("0")) {
            renderer.setHudVisible2(false);
          }
          else {
            renderer.setHudVisible2(true);
          }
        }
        else if (token.startsWith("lodfact"))
        {
          token = strtok.nextToken();
          // Negative values are dropped silently, and so is NaN, since NaN >= 0 is false; for
          // example "-1" or "NaN" leave the brightness unchanged.
          float f = Float.parseFloat(token);
          if (f >= 0)
            renderer.setBrightness(f);
        }
        else if (token.equals("camera")) //Use the named entity as the camera
        {
          token = strtok.nextToken();
          Entity ent = server.getEntityByName(token);
          // The name is wrapped as the single message argument for either log entry, so both
          // messages can quote it.
          Object[] o = {token};
          if (ent != null) {
            server.log("COMMAND_REND_EXT_CAMERA", o);
            renderer.showEntityInfo(ent);
          }
          else {
            server.log("COMMAND_REND_NO_SUCH_ENTITY", o);
          }
        }
        else if (token.equals("fov")) //Set Field of View
        {
          token = strtok.nextToken();
          // Parsed as a short, so values outside -32768 to 32767, such as "40000", throw and are
          // logged as invalid.
          renderer.setState(Short.parseShort(token));
        }
        else if (token.startsWith("range")) //Render Range
        {
          token = strtok.nextToken();
          // Same rule as the factor above: negative and NaN values are ignored without a message.
          float f = Float.parseFloat(token);
          if (f >= 0)
            renderer.setContrast(f);
        }
    }
    catch (Exception n) {
      //Invalid Command
      server.log("COMMAND_REND_INVALID", null);
    }
  }

}
