/*
 * Runs a main menu whose location buttons start hidden. Each button appears, along with its map
 * image and a localized title, only while action 3 selects it, and action 0 launches it.
 * initialize must run first: it looks up every widget by name, hides them, and fills
 * locationsByWidget, which showSelection, hideSelection and showLocation then read. Launching a
 * game depends on the CD build flag, a save entry under the media folder, and whether residence is
 * finished; when a launch is blocked, a TrailerPopup message is shown. Otherwise the map name and
 * number go into several scripts, this panel closes and the next panel opens.
 */
package media.prod.kvs.scripts.gui.browser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import media.prod.kvs.gui.TrailerPopup;
import media.prod.kvs.scripts.GameUtil;
import media.prod.kvs.scripts.generic.KvsGameProperties;

import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.entity.UIListener;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglWidget;

class MainMenuFrame extends NavigationMenuFrame {

  /**
   * Filled in initialize with one entry for each of the nine location buttons. Lookups that miss
   * fall back to townLocation in findLocation.
   */
  private final Map locationsByWidget = new HashMap();
  public static final String WINDOW_SOUND = "common/new_window_opens.wav";

  /**
   * Shared by every blocked-launch message and by the quit and server-down prompts. Its own
   * initialize runs near the end of this frame's initialize, so popups depend on that call having
   * happened.
   */
  private TrailerPopup trailerPopup = new TrailerPopup();

  private DmglButton residenceButton;
  private DmglButton wasteballButton;
  private DmglButton cemeteryButton;
  private DmglButton marketButton;
  private DmglButton quitButton;
  private DmglButton memorialButton;
  private DmglButton hallButton;
  private DmglButton vcrButton;
  private DmglButton optionsButton;

  /**
   * Default entry for no selection or for an unmapped widget. It is set only in initialize, and
   * findLocation's fallback depends on it.
   */
  private LocationEntry townLocation;

  private DmglImage townMapImage;
  private DmglImage optionsMapImage;
  private DmglImage vcrMapImage;
  private DmglImage memorialMapImage;
  private DmglImage hallMapImage;
  private DmglImage quitMapImage;
  private DmglImage residenceMapImage;
  private DmglImage wasteballMapImage2;
  private DmglImage cemeteryMapImage2;
  private DmglImage marketMapImage2;

  /**
   * Extra images shown only while the options button is selected, on top of its map image.
   */
  private DmglImage optionsImage1;
  private DmglImage optionsImage2;
  private DmglImage optionsImage3;
  private DmglImage optionsImage4;
  private DmglImage optionsImage5;

  /**
   * Extra images shown only while the quit button is selected.
   */
  private DmglImage quitImage1;
  private DmglImage quitImage2;
  private DmglImage quitImage3;

  private DmglLabel locationTitle;

  /**
   * Kept to fetch messages and other scripts by name, and to reload the controller after a yes on
   * the back prompt.
   */
  private ClientScriptController gameClient;


  MainMenuFrame(ClientScriptController gameClient) {
    super(gameClient);
    this.gameClient = gameClient;
  }


  /**
   * Must run after the frame's widgets are loaded, because each cast below throws
   * ClassCastException if a named widget has a different type.
   */
  public void initialize() {
    super.initialize();

    // Of the four inherited navigation buttons, only slot 1 stays enabled, and it gets the text
    // BTN_QUIT.
    setButtonActive(3, false);
    setButtonActive(2, false);
    setButtonActive(0, false);
    setButtonActive(1, true);

    setButtonText(1, "BTN_QUIT");

    // The options and quit decorations start hidden; showSelection reveals them only for their own
    // button.
    optionsImage1 = (DmglImage) getWidget("img_options_01");
    optionsImage2 = (DmglImage) getWidget("img_options_02");
    optionsImage3 = (DmglImage) getWidget("img_options_03");
    optionsImage4 = (DmglImage) getWidget("img_options_04");
    optionsImage5 = (DmglImage) getWidget("img_options_05");
    optionsImage1.setVisible(false);
    optionsImage2.setVisible(false);
    optionsImage3.setVisible(false);
    optionsImage4.setVisible(false);
    optionsImage5.setVisible(false);

    quitImage1 = (DmglImage) getWidget("img_quit_01");
    quitImage2 = (DmglImage) getWidget("img_quit_02");
    quitImage3 = (DmglImage) getWidget("img_quit_03");
    quitImage1.setVisible(false);
    quitImage2.setVisible(false);
    quitImage3.setVisible(false);


    // All nine location buttons start hidden, and showSelection makes one visible only while it is
    // selected.
    residenceButton = (DmglButton) getWidget("button_residence");
    wasteballButton = (DmglButton) getWidget("button_wasteball");
    cemeteryButton = (DmglButton) getWidget("button_cemetery");
    marketButton = (DmglButton) getWidget("button_market");
    memorialButton = (DmglButton) getWidget("button_memorial");
    hallButton = (DmglButton) getWidget("button_hall");
    vcrButton = (DmglButton) getWidget("button_vcr");
    quitButton = (DmglButton) getWidget("button_quit");
    optionsButton = (DmglButton) getWidget("button_options");
    locationTitle = (DmglLabel) getWidget("lblLocationTitle");

    // make sure all these others are not active or showing
    residenceButton.setVisible(false);
    wasteballButton.setVisible(false);
    cemeteryButton.setVisible(false);
    marketButton.setVisible(false);
    memorialButton.setVisible(false);
    hallButton.setVisible(false);
    vcrButton.setVisible(false);
    quitButton.setVisible(false);
    optionsButton.setVisible(false);

    // There are ten map images in all; showLocation hides every one of them before showing one, so
    // at most one is visible at a time.
    townMapImage = (DmglImage) getWidget("image_map_town");
    optionsMapImage = (DmglImage) getWidget("image_map_options");
    hallMapImage = (DmglImage) getWidget("image_map_hall");
    vcrMapImage = (DmglImage) getWidget("image_map_vcr");
    quitMapImage = (DmglImage) getWidget("image_map_quit");
    memorialMapImage = (DmglImage) getWidget("image_map_memorial");
    residenceMapImage = (DmglImage) getWidget("image_map_residence");
    wasteballMapImage2 = (DmglImage) getWidget("image_map_wasteball");
    cemeteryMapImage2 = (DmglImage) getWidget("image_map_cemetery");
    marketMapImage2 = (DmglImage) getWidget("image_map_market");

    // load the location descriptions
    townLocation = new LocationEntry(gameClient.getMessage("MENU_COMMON_LOCATION_TOWN"), townMapImage);
    // The quit button's entry uses the all-multiplayer title, which matches its launch of the join
    // panel for all games.
    locationsByWidget.put(vcrButton, new LocationEntry(gameClient.getMessage("MENU_COMMON_LOCATION_VCR"), vcrMapImage));
    locationsByWidget.put(optionsButton, new LocationEntry(gameClient.getMessage("MENU_COMMON_LOCATION_OPTIONS"), optionsMapImage));
    locationsByWidget.put(hallButton, new LocationEntry(gameClient.getMessage("MENU_COMMON_LOCATION_HALL"), hallMapImage));
    locationsByWidget.put(memorialButton, new LocationEntry(gameClient.getMessage("MENU_COMMON_LOCATION_MEMORIAL"), memorialMapImage));
    locationsByWidget.put(quitButton, new LocationEntry(gameClient.getMessage("MENU_COMMON_LOCATION_ALL_MULTIPLAYER"), quitMapImage));
    locationsByWidget.put(residenceButton, new LocationEntry(gameClient.getMessage("MENU_COMMON_LOCATION_RESIDENCE"), residenceMapImage));
    locationsByWidget.put(wasteballButton, new LocationEntry(gameClient.getMessage("MENU_COMMON_LOCATION_WASTEBALL"), wasteballMapImage2));
    locationsByWidget.put(cemeteryButton, new LocationEntry(gameClient.getMessage("MENU_COMMON_LOCATION_CEMETERY"), cemeteryMapImage2));
    locationsByWidget.put(marketButton, new LocationEntry(gameClient.getMessage("MENU_COMMON_LOCATION_MARKET"), marketMapImage2));

    // The popup is initialized before any branch can call setPopup on it.
    trailerPopup.initialize(new WidgetLoader());

    // Passing null selects townLocation, so the menu opens on the town title and town map.
    showLocation(null);
  }

  /**
   * Called each time the panel is shown.
   */
  public void displayed() {
  }

  /**
   * A key was pressed while this panel was active; keys are ignored.
   */
  public void processKey(int keycode) {
  }

  /**
   * super handles the shared buttons first. Then action 3 reveals a location button, action 2
   * hides it, and action 0 runs the launch chain below. A widget that matches none of the buttons
   * has no effect here.
   */
  public void processAction(int action, Object widget) {
    super.processAction(action, widget);  // default handling of buttons...

    switch (action) {
      case 2:
        hideSelection(widget);
        break;
      case 3:
        showSelection(widget);
        break;
    }

    if (action == 0) {
      // In a CD build, residence only shows a trailer popup. Otherwise it needs a residence save,
      // and then the game properties are set to FRAG with zero bots and a zero limit before the
      // instructions panel opens.
      if (widget == residenceButton) {
        //Residence game
        if (isCdBuild())
          trailerPopup.setPopup(null, 0, false, "POPUP_TRAILER_RESIDENCE", null, 2, false, false, 0);
        else if (!hasSaveFile("residence"))
          trailerPopup.setPopup(null, 0, false, "POPUP_AVAILABLE_RESIDENCE", null, 2, false, false, 0);
        else {
          //always Frag mode...
          PropertiesManager.addNamespace("kvs_game_properties", "Trimorph/server/kvs_game.cfg", new String[]{"_gameType", "FRAG", "_numBots", "0", "_gameTypeLimit", "0"});
          ((ResidenceInstructions) gameClient.getScript("ResidenceInstructions")).setLocale("residence", "2");
          // Every branch that switches panels closes this one before showing the next.
          PanelManager.getInstance().closePanel(this);
          PanelManager.getInstance().showPanel("residence instructions");

        }
      } else if (widget == wasteballButton) {
        //Wasteball game
        if (!hasSaveFile("wasteball"))
          trailerPopup.setPopup(null, 0, false, "POPUP_AVAILABLE_WASTEBALL", null, 2, false, false, 0);
        else if (!isCdBuild() && !KvsGameProperties.getInstance().isResidenceFinished())
          trailerPopup.setPopup(null, 0, false, "POPUP_FINISHED_RESIDENCE", null, 2, false, false, 0);
        else {
          // Unlike the other games, wasteball is open in CD builds and checks the save first. For
          // example, a CD build with a wasteball save launches even when residence is unfinished,
          // while a non-CD build also needs residence finished.
          PanelManager.getInstance().closePanel(this);
          // The same name and number are pushed into each script listed, so all of them carry this
          // map before gamestart opens.
          String mapName = "wasteball", mapNumber = "3";
          ((GameStart) gameClient.getScript("GameStart")).setLocale(mapName, mapNumber);
          ((SinglePlayer) gameClient.getScript("SinglePlayer")).setLocale(mapName, mapNumber);
          ((MultiPlayerJoin) gameClient.getScript("MultiPlayerJoin")).setLocale(mapName, mapNumber);
          ((MultiPlayerHost) gameClient.getScript("MultiPlayerHost")).setLocale(mapName, mapNumber);
          ((WasteballInstructions) gameClient.getScript("WasteballInstructions")).setLocale(mapName, mapNumber);

          PanelManager.getInstance().showPanel("gamestart");
        }
      } else if (widget == cemeteryButton) {
        //Cemetery game (Don't show if game is cd version)
        if (isCdBuild())
          trailerPopup.setPopup(null, 0, false, "POPUP_TRAILER_CEMETERY", null, 2, false, false, 0);
        else if (!hasSaveFile("cemetery"))
          trailerPopup.setPopup(null, 0, false, "POPUP_AVAILABLE_CEMETERY", null, 2, false, false, 0);
        else if (KvsGameProperties.getInstance().isResidenceFinished()) {
          // Reached only on a non-CD build that has a cemetery save and a finished residence; a
          // save without a finished residence falls through to the final else.
          PanelManager.getInstance().closePanel(this);
          String mapName = "cemetery", mapNumber = "4";
          ((GameStart) gameClient.getScript("GameStart")).setLocale(mapName, mapNumber);
          ((SinglePlayer) gameClient.getScript("SinglePlayer")).setLocale(mapName, mapNumber);
          ((MultiPlayerJoin) gameClient.getScript("MultiPlayerJoin")).setLocale(mapName, mapNumber);
          ((MultiPlayerHost) gameClient.getScript("MultiPlayerHost")).setLocale(mapName, mapNumber);
          ((CemeteryInstructions) gameClient.getScript("CemeteryInstructions")).setLocale(mapName, mapNumber);

          PanelManager.getInstance().showPanel("gamestart");
        } else
          trailerPopup.setPopup(null, 0, false, "POPUP_FINISHED_RESIDENCE", null, 2, false, false, 0);
      } else if (widget == marketButton) {
        //KartDart Game
        if (isCdBuild())
          trailerPopup.setPopup(null, 0, false, "POPUP_TRAILER_KARTDART", null, 2, false, false, 0);
        else if (!hasSaveFile("supermarket_01"))
          trailerPopup.setPopup(null, 0, false, "POPUP_AVAILABLE_MARKET", null, 2, false, false, 0);
        else if (KvsGameProperties.getInstance().isResidenceFinished()) {
          // The save checked is supermarket_01, while the map name passed on is supermarket. The
          // host script here is KartdartMultiPlayerHost, not MultiPlayerHost.
          PanelManager.getInstance().closePanel(this);
          String mapName = "supermarket", mapNumber = "5";
          ((GameStart) gameClient.getScript("GameStart")).setLocale(mapName, mapNumber);
          ((SinglePlayer) gameClient.getScript("SinglePlayer")).setLocale(mapName, mapNumber);
          ((MultiPlayerJoin) gameClient.getScript("MultiPlayerJoin")).setLocale(mapName, mapNumber);
          ((KartdartMultiPlayerHost) gameClient.getScript("KartdartMultiPlayerHost")).setLocale(mapName, mapNumber);
          ((KartdartInstructions) gameClient.getScript("KartdartInstructions")).setLocale(mapName, mapNumber);

          PanelManager.getInstance().showPanel("gamestart");
        } else
          trailerPopup.setPopup(null, 0, false, "POPUP_FINISHED_RESIDENCE", null, 2, false, false, 0);
      } else if (widget == memorialButton) {
        //Memorial 
        PanelManager.getInstance().closePanel(this);

        // Memorial opens with no build, save or progress check.
        PanelManager.getInstance().showPanel("memorial panel");
      } else if (widget == quitButton) {
        //ALL In One
        PanelManager.getInstance().closePanel(this);
        ((MultiPlayerJoin) gameClient.getScript("MultiPlayerJoin")).setLocale("all", "-33");  //-33 is all games
        // Only MultiPlayerJoin gets a locale here; no other script is updated.
        PanelManager.getInstance().showPanel("multiplayer join");
      } else if (widget == optionsButton) {
        //Options
        PanelManager.getInstance().closePanel(this);
        // Options opens with no build, save or progress check.
        PanelManager.getInstance().showPanel("setup panel");
      } else if (widget == vcrButton) {
        //Display the web site
        if (isCdBuild())
          trailerPopup.setPopup(null, 0, false, "POPUP_TRAILER_REPAIR", null, 2, false, false, 0);
        else {
          // Outside CD builds, the site address comes from the message table and goes to the
          // client context's status line; the panel stays open.
          String uri = gameClient.getMessage("KVS_WEB_SITE");
          PanelManager.getInstance().getClientContext().setStatusLine(uri, true);
        }
      } else if (widget == hallButton) {
        //Hall of Fame
        //Display the score web site
        if (isCdBuild())
          trailerPopup.setPopup(null, 0, false, "POPUP_TRAILER_HALL", null, 2, false, false, 0);
        else {
          // Same path as the vcr button, but it uses the score site message.
          String uri = gameClient.getMessage("KVS_WEB_SITE_SCORE");
          PanelManager.getInstance().getClientContext().setStatusLine(uri, true);
        }
      }

    }
  }

  /**
   * Only the nine location buttons are made visible and drive the map, so any other widget leaves
   * the map untouched. For example, selecting options shows the options button, the options map
   * and title, and all five options images.
   */
  private void showSelection(Object widget) {
    if (widget == residenceButton || widget == wasteballButton || widget == cemeteryButton || widget == marketButton || widget == optionsButton
      || widget == memorialButton || widget == hallButton || widget == vcrButton || widget == quitButton) {
      ((DmglWidget) widget).setVisible(true);
      showLocation(widget);
    }

    if (widget == quitButton) {
      quitImage1.setVisible(true);
      quitImage2.setVisible(true);
      quitImage3.setVisible(true);
    }

    if (widget == optionsButton) {
      optionsImage1.setVisible(true);
      optionsImage2.setVisible(true);
      optionsImage3.setVisible(true);
      optionsImage4.setVisible(true);
      optionsImage5.setVisible(true);
    }
  }

  /**
   * Mirrors showSelection. Hiding any location button resets the map to town rather than to
   * another button that may still be selected.
   */
  private void hideSelection(Object widget) {
    if (widget == residenceButton || widget == wasteballButton || widget == cemeteryButton || widget == marketButton || widget == optionsButton
      || widget == memorialButton || widget == hallButton || widget == vcrButton || widget == quitButton) {
      ((DmglWidget) widget).setVisible(false);
      showLocation(null);
    }

    if (widget == quitButton) {
      quitImage1.setVisible(false);
      quitImage2.setVisible(false);
      quitImage3.setVisible(false);
    }
    if (widget == optionsButton) {
      optionsImage1.setVisible(false);
      optionsImage2.setVisible(false);
      optionsImage3.setVisible(false);
      optionsImage4.setVisible(false);
      optionsImage5.setVisible(false);
    }


  }

  /**
   * Replaces the back action with a yes/no popup. Only a yes reply reloads the controller, and a
   * no leaves the menu as it is.
   */
  protected void doBackAction() {
    final UIListener listener = new UIListener() {
      public void replyString(int callbackId, boolean ok, String message) {

      }

      public void replyYesNo(int callbackId, boolean yes) {
        if (yes) {
          gameClient.reloadController();
        }
      }

      public void replyOk(int callbackId) {
      }
    };
    trailerPopup.setPopup(listener, 0, false, "POPUP_QUIT_YES_NO", null, 0, false, false, 0);
  }

  /**
   * Relies on initialize having set the image fields and townLocation. For example, null gives the
   * town title and shows only townMapImage.
   */
  private void showLocation(Object button) {
    townMapImage.setVisible(false);
    optionsMapImage.setVisible(false);
    vcrMapImage.setVisible(false);
    memorialMapImage.setVisible(false);
    hallMapImage.setVisible(false);
    quitMapImage.setVisible(false);
    residenceMapImage.setVisible(false);
    wasteballMapImage2.setVisible(false);
    cemeteryMapImage2.setVisible(false);
    marketMapImage2.setVisible(false);

    // Every mapped entry carries a non-null image from initialize, so exactly one map ends up
    // visible.
    LocationEntry location = findLocation(button);
    String label = location.getLabel();
    DmglImage image = location.getImage();

    locationTitle.setText(label);
    image.setVisible(true);
  }

  /**
   * Both a null argument and an unmapped widget give townLocation, so callers never receive a
   * missing entry once initialize has run.
   */
  private LocationEntry findLocation(Object button) {
    if (button == null) {
      return townLocation;
    }
    LocationEntry result = (LocationEntry) locationsByWidget.get(button);
    if (result == null) {
      result = townLocation;
    }
    return result;
  }

  /**
   * Delegates to GameUtil; it is static and package-visible, so other classes here can use the
   * same check.
   */
  static boolean isCdBuild() {
    return GameUtil.isCdBuild();
  }

  /**
   * True when <media dir>/souls/<mapName> exists, whether as a file or a directory; for example,
   * "residence" checks <media dir>/souls/residence.
   */
  private boolean hasSaveFile(String mapName) {
    // if the player hasnt started this map yet we dont want to open it
    return new File(MediaLocation.getMediaDir() + "/souls/" + mapName).exists();

  }


  /**
   * The listener ignores every reply, so dismissing this popup changes no state.
   */
  public void showServerDownDialog() {
    final UIListener listener = new UIListener() {
      public void replyString(int callbackId, boolean ok, String message) {
      }

      public void replyYesNo(int callbackId, boolean yes) {
      }

      public void replyOk(int callbackId) {
      }
    };
    trailerPopup.setPopup(listener, 0, false, "POPUP_SERVER_DOWN", null, 2, false, false, 0);

  }

  /**
   * Pairs a location title with its map image; both are set only in the constructor and are only
   * read afterward.
   */
  private static class LocationEntry {

    private String label;
    private DmglImage image;


    LocationEntry(String label, DmglImage image) {
      this.label = label;
      this.image = image;
    }

    String getLabel() {
      return label;
    }


    DmglImage getImage() {
      return image;
    }

  }
}
