/*
 * Shows a scrollable, sortable table of multiplayer world servers and lets the player join one.
 * initialize clones one set of row widgets per visible row from example widgets in the xml layout.
 * displayed resets the selection and scroll position and registers this frame as a listener.
 * listOfWorldsNowAvailable parses the server list into servers and filters it by locale, then
 * requests ping times; pingReplyReceived stores each reply on its entry. Clicks sort, scroll,
 * select a row, or open the host panel, and the ok path starts the game directly or after a
 * password popup. servers, scrollOffset and selectedServer are shared state that refreshList keeps
 * in step with the visible rows.
 */
package media.prod.kvs.scripts.gui.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import media.prod.kvs.gui.PasswordPopup;
import media.prod.kvs.gui.PasswordPopupListener;
import media.prod.kvs.gui.TrailerPopup;
import media.prod.kvs.scripts.GameUtil;

import muse.texture.RenderApi;
import muse.client.ClientMessage;
import muse.client.panel.PopupListener;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.client.ClientScriptController;
import muse.client.WorldListener;
import muse.client.protocol.ProtocolCodes;
import muse.entity.Entity;
import muse.entity.UIListener;
import muse.server.login.WorldServerInfo;
import muse.util.PropertiesManager;
import muse.util.CharDelimitedTokens;
import muse.util.MediaLocation;
import muse.util.ShortConstants;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.DebugLog;
import muse.util.Color2;
import muse.util.StateListener;

public class MultiPlayerJoinFrame extends NavigationMenuFrame implements ProtocolCodes, WorldListener, PasswordPopupListener, PopupListener, StateListener
{
   /**
    * Also handed to the superclass; used here for message lookup, world listener registration and
    * the KartPanel script lookup in startGame.
    */
   private ClientScriptController                 client;
   /**
    * Only used for the server-down popup raised from handleStateTransition.
    */
   private TrailerPopup                 trailerPopup = new TrailerPopup();


   /**
    * Set by setLocale and read by the host, back, startGame and list-filter paths, so setLocale
    * has to run before any of them.
    */
   private String                       localeName;
   private String                       localeId;
   private PasswordPopup                passwordPopup = new PasswordPopup();
   private static String                cachedLocale;
   /**
    * Null whenever nothing is selected; refreshList clears it when the entry is no longer in
    * servers.
    */
   private WorldServerInfo              selectedServer = null;
   /**
    * Index in servers of the entry drawn in row 0; refreshList clamps it to
    * 0..servers.size()-VISIBLE_ROWS.
    */
   private int                          scrollOffset = 0;
   /**
    * Row pitch in pixels: each row sits this far below the previous one, since Y decreases down
    * the list.
    */
   private int                          rowHeight;
   /**
    * Each of the five per-row widget lists holds exactly this many entries, created once in
    * initialize.
    */
   private static final int      VISIBLE_ROWS = 25;


   /**
    * WorldServerInfo entries; row i always shows servers.get(i + scrollOffset), so sorting or
    * replacing this list changes which server each row means.
    */
   private ArrayList             servers = new ArrayList();
   /**
    * This and the following lists run in parallel, indexed by visible row rather than by server.
    */
   private ArrayList             selectButtons = new ArrayList();
   private ArrayList             serverLabels = new ArrayList();
   private ArrayList             unlockedImages = new ArrayList();
   private ArrayList             lockedImages = new ArrayList();
   private ArrayList             pingLabels = new ArrayList();
   private ArrayList             playersLabels = new ArrayList();
   private DmglButton            hostButton;
   private DmglButton            refreshButton;
   private DmglButton            pingTitleButton;
   private DmglButton            playersTitleButton;
   private DmglButton            serverTitleButton;
   private DmglButton            selectButton;
   private DmglButton            arrowUpButton;
   private DmglButton            arrowDownButton;
   private DmglLabel             joinLabel;
   private DmglLabel             hostLabel;
   private DmglLabel             titleLabel;
   private DmglLabel             refreshLabel;
   private DmglLabel             nameExampleLabel;
   private DmglLabel             pingExampleLabel;
   private DmglLabel             playersExampleLabel;
   private DmglLabel             pingTitleLabel;
   private DmglLabel             playersTitleLabel;
   private DmglLabel             serverTitleLabel;
   private DmglImage             selectionImage;
   private DmglImage             lockedImage;
   private DmglImage             unlockedImage;
   private DmglImage             refreshStaticImage;
   private DmglImage             refreshScroll01Image;
   private DmglImage             refreshScroll02Image;
   /**
    * Marks animationStart as unset until the first draw call.
    */
   private static final long NO_TIME = -1;
   /**
    * Length of one refresh-animation cycle, in the units of the currTime passed to draw.
    */
   private static final long ANIMATION_PERIOD = 10000L;
   private long                         animationStart = NO_TIME;
   /**
    * These three hold the full width and U range of refresh_scroll_01 as loaded, captured before
    * animateRefresh starts shrinking that image.
    */
   private int                          scrollWidth;
   private float                        scrollStartU;
   private float                        scrollWidthU;
   /**
    * Scratch buffer shared by initialize and animateRefresh; each use overwrites it.
    */
   private float[]                      texCoords = new float[4];
   private ServerPlayersComparator      playersComparator = new ServerPlayersComparator();
   private ServerPingComparator         pingComparator = new ServerPingComparator();
   private ServerNameComparator         nameComparator = new ServerNameComparator();
   /**
    * sortMode holds one of these constants, or -1 before any column header is clicked.
    */
   private static final int      SORT_BY_PLAYERS = 0;
   private static final int      SORT_BY_PING = 1;
   private static final int      SORT_BY_NAME = 2;
   private int                          sortMode = -1;

   public MultiPlayerJoinFrame(ClientScriptController client)
   {
      super(client);
      this.client = client;
   }


   /**
    * Order matters: the xml must be loaded before super.initialize and before any getWidget
    * lookup, and the example widgets must be read before they are cloned into rows. Label texts
    * loaded from the xml are passed through client.getMessage and replaced by the result.
    */
   public void initialize()
   {
      passwordPopup.addPasswordPopupListener(this);
      // rightCoords receives the locked example's texture coordinates and leftCoords the unlocked
      // one's; every cloned row icon reuses them.
      float[] rightCoords = new float[4];
      float[] leftCoords  = new float[4];
      // build this frame from its xml description
      WidgetLoader widgetLoader = new WidgetLoader();
      widgetLoader.loadFrame(this, "/scripts/gui/browser/MultiPlayerJoin.xml");
      super.initialize();
      hostButton = (DmglButton)getWidget("button_host");
      pingTitleButton = (DmglButton)getWidget("button_ping_title");
      playersTitleButton = (DmglButton)getWidget("button_players_title");
      refreshButton = (DmglButton)getWidget("button_refresh");
      serverTitleButton = (DmglButton)getWidget("button_server_title");
      selectButton = (DmglButton)getWidget("buttonSelect");
      arrowUpButton = (DmglButton)getWidget("arrow_up");
      arrowDownButton = (DmglButton)getWidget("arrow_down");
      joinLabel = (DmglLabel)getWidget("label_join");
      hostLabel = (DmglLabel)getWidget("label_host");
      titleLabel = (DmglLabel)getWidget("label_title");
      refreshLabel = (DmglLabel)getWidget("label_refresh");
      nameExampleLabel = (DmglLabel)getWidget("name_example");
      pingExampleLabel = (DmglLabel)getWidget("label_ping");
      playersExampleLabel = (DmglLabel)getWidget("label_players");
      pingTitleLabel = (DmglLabel)getWidget("label_ping_title");
      playersTitleLabel = (DmglLabel)getWidget("label_players_title");
      serverTitleLabel = (DmglLabel)getWidget("label_server_title");

      refreshStaticImage = (DmglImage) getWidget("refresh_static");
      refreshScroll01Image = (DmglImage) getWidget("refresh_scroll_01");
      refreshScroll02Image = (DmglImage) getWidget("refresh_scroll_02");
      // The scrolling images stay hidden until animateRefresh shows them.
      refreshScroll01Image.setVisible(false);
      refreshScroll02Image.setVisible(false);
      selectionImage = (DmglImage)getWidget("selectionImage");
      selectionImage.setVisible(false);
      // Selection overlay is white at 0.2 alpha so the row beneath stays readable.
      selectionImage.setBackground(1f, 1f, 1f, 0.2f);
      selectionImage.setForeground(1f, 1f, 1f, 0.2f);
      lockedImage = (DmglImage)getWidget("locked");
      lockedImage.setVisible(false);
      lockedImage.getTextureCoordinates(rightCoords);
      unlockedImage = (DmglImage)getWidget("unlocked");
      unlockedImage.setVisible(false);
      unlockedImage.getTextureCoordinates(leftCoords);
      joinLabel.setText(client.getMessage(joinLabel.getText()));
      hostLabel.setText(client.getMessage(hostLabel.getText()));
      titleLabel.setText(client.getMessage(titleLabel.getText()));
      refreshLabel.setText(client.getMessage(refreshLabel.getText()));
      pingTitleLabel.setText(client.getMessage(pingTitleLabel.getText()));
      playersTitleLabel.setText(client.getMessage(playersTitleLabel.getText()));
      serverTitleLabel.setText(client.getMessage(serverTitleLabel.getText()));
      // One extra pixel separates rows; e.g. a 20-pixel button gives rowHeight 21, so row 3 sits
      // 63 pixels below the example.
      rowHeight = selectButton.getHeight() + 1;
      // one row of widgets per visible server, copied from the example widgets
      for (int i = 0; i < VISIBLE_ROWS; i++)
      {
         // Row buttons copy the example button's size; the index suffix keeps each widget name
         // distinct.
         selectButtons.add(new DmglButton(this, selectButton.getWidth(), selectButton.getHeight(),
            "buttonSelect_" + i));

         ((DmglButton)selectButtons.get(i)).setLocation(selectButton.getLocX(),
            selectButton.getLocY() - i * rowHeight);
         ((DmglButton)selectButtons.get(i)).setBlending(true);
         ((DmglButton)selectButtons.get(i)).setBackground(1f, 1f, 1f, 0f);
         serverLabels.add(new DmglLabel(this, "", "serverLabel_" + i));
         ((DmglLabel)serverLabels.get(i)).setLocation(
            nameExampleLabel.getLocX(),
            nameExampleLabel.getLocY() - i * rowHeight);
         ((DmglLabel)serverLabels.get(i)).setBlending(true);
         ((DmglLabel)serverLabels.get(i)).setFontName(nameExampleLabel.getFontName());
         ((DmglLabel)serverLabels.get(i)).setTextColor(nameExampleLabel.getTextColor());
         ((DmglLabel)serverLabels.get(i)).setFontScale(nameExampleLabel.getFontScale());
         pingLabels.add(new DmglLabel(this, "", "pingLabel_" + i));

         ((DmglLabel)pingLabels.get(i)).setLocation(
            pingExampleLabel.getLocX(),
            pingExampleLabel.getLocY() - i * rowHeight);
         ((DmglLabel)pingLabels.get(i)).setBlending(true);
         ((DmglLabel)pingLabels.get(i)).setFontName(pingExampleLabel.getFontName());
         ((DmglLabel)pingLabels.get(i)).setTextColor(pingExampleLabel.getTextColor());
         ((DmglLabel)pingLabels.get(i)).setFontScale(pingExampleLabel.getFontScale());
         playersLabels.add(new DmglLabel(this, "", "playersLabel_" + i));

         ((DmglLabel)playersLabels.get(i)).setLocation(
            playersExampleLabel.getLocX(),
            playersExampleLabel.getLocY() - i * rowHeight);
         ((DmglLabel)playersLabels.get(i)).setBlending(true);
         ((DmglLabel)playersLabels.get(i)).setFontName(playersExampleLabel.getFontName());
         ((DmglLabel)playersLabels.get(i)).setTextColor(playersExampleLabel.getTextColor());
         ((DmglLabel)playersLabels.get(i)).setFontScale(playersExampleLabel.getFontScale());
         // Every row gets its own locked and unlocked icon, positioned like the examples and
         // hidden until refreshList shows the one that matches the server.
         lockedImages.add(new DmglImage(this, lockedImage.getActiveTexture(),
            lockedImage.getActiveTexture()));

         ((DmglImage)lockedImages.get(i)).setLocation(lockedImage.getLocX(),
            lockedImage.getLocY() - i * rowHeight);
         ((DmglImage)lockedImages.get(i)).setBlending(true);
         ((DmglImage)lockedImages.get(i)).setTextureCoordinates(rightCoords[0],
            rightCoords[1], rightCoords[2], rightCoords[3]);
         ((DmglImage)lockedImages.get(i)).setVisible(false);
         ((DmglImage)lockedImages.get(i)).setSize(lockedImage.getWidth(),
            lockedImage.getHeight());
         // The unlocked clones take their Y from lockedImage, so both icons share one row
         // position.
         unlockedImages.add(new DmglImage(this, unlockedImage.getActiveTexture(),
            unlockedImage.getActiveTexture()));

         ((DmglImage)unlockedImages.get(i)).setLocation(unlockedImage.getLocX(),
            lockedImage.getLocY() - i * rowHeight);
         ((DmglImage)unlockedImages.get(i)).setBlending(true);
         ((DmglImage)unlockedImages.get(i)).setTextureCoordinates(leftCoords[0],
            leftCoords[1], leftCoords[2], leftCoords[3]);
         ((DmglImage)unlockedImages.get(i)).setVisible(false);
         ((DmglImage)unlockedImages.get(i)).setSize(unlockedImage.getWidth(),
             unlockedImage.getHeight());
      }
      // The password popup is built from the same loader that loaded this frame.
      passwordPopup.initialize(widgetLoader);
      // Captured once here, while refresh_scroll_01 still has its original size and coordinates;
      // index 2 is used as the U width.
      scrollWidth = refreshScroll01Image.getScaledWidth();
      refreshScroll01Image.getTextureCoordinates(texCoords);
      scrollStartU = texCoords[0];
      scrollWidthU = texCoords[2];
      trailerPopup.initialize(new WidgetLoader());
   }  // enddef: void initialize()


   public void displayed()
   {
      // Undoes the popup-listener registration made in hidden while the frame is shown.
      PanelManager.getInstance().removePopupListener(this);
      // Registers for state changes on the scores object; handleStateTransition handles the reply
      // and unregisters, and hidden unregisters too.
      PanelManager.server.getScores().registerListener(this,
         ProtocolCodes.codeBox113, ShortConstants.ONE_BOXED);
      setButtonActive(3, true);
      setButtonActive(2, false);
      setButtonActive(0, false);
      setButtonActive(1, true);
      playSound();
      // Sets properties for joining a remote world rather than hosting: isHostServer is false and
      // the world server will not start its own login or resource servers.
      Entity.isStandAlone = false;
      PropertiesManager.getPropertiesManager();
      PropertiesManager.setProperty("client", "_skipLoginServer", "false");
      PropertiesManager.getPropertiesManager();
      PropertiesManager.setProperty("client", "_skipResourceServer", "true");
      PropertiesManager.getPropertiesManager();
      PropertiesManager.setProperty("client", "isHostServer", "false");
      // The worldServer namespace is added before its properties are set.
      PropertiesManager.addNamespace("worldServer",
         "Trimorph/server/world.cfg", null);
      PropertiesManager.setProperty("worldServer", "startResourceServer", "false");
      PropertiesManager.setProperty("worldServer", "startLoginServer", "false");
      // The refresh button repeats this same call to ask for the world list again.
      client.addWorldListener(this);
      // Clearing the selection and scroll first keeps a stale server from showing up before the
      // new list arrives.
      selectedServer = null;
      scrollOffset = 0;
      refreshList();
   }


   public void hidden()
   {
      PanelManager.getInstance().addPopupListener(this);
      PanelManager.server.getScores().removeListener(this);
   }


   public void draw(long currTime)
   {
      // Runs after the superclass draws so the refresh animation is advanced every frame.
      super.draw(currTime);
      updateRefresh(currTime);
   }


   public void processKey(int key)
   {
      super.processKey(key);
      switch (key)
      {
         case 27:
            doBackAction();    // esc
            break;
      }
   }  // enddef: void processKey()


   public void processAction(int command, Object source)
   {
      // Command 0 goes to the button dispatcher; commands 2 and 3 only matter for the refresh
      // button, where they show or hide the static refresh image.
      super.processAction(command, source);
      switch (command)
      {
         case 0:
            handleAction(source);
            break;
         case 2:
            showRefreshSpinner((DmglButton)source);
            break;
         case 3:
            hideRefreshSpinner((DmglButton)source);
            break;
         default:
            break;
      }
   }  // enddef: void processAction()


   private void hideRefreshSpinner(DmglButton source)
   {
      if (source == refreshButton)
      {
         refreshStaticImage.setVisible(false);
      }
   }


   /**
    * Shows the static refresh image and hides both scrolling images; animateRefresh makes them
    * visible again.
    */
   private void showRefreshSpinner(DmglButton source)
   {
      if (source == refreshButton)
      {
         refreshStaticImage.setVisible(true);
         refreshScroll01Image.setVisible(false);
         refreshScroll02Image.setVisible(false);
      }
   }


   /**
    * Private servers go through the password prompt first; selectedServer must be non-null here,
    * and button 0 is enabled only while a server is selected.
    */
   protected void doOkAction()
      // we picked a server/clicked okay
   {
      if (!selectedServer.isPrivate)
      {
         startGame();
      }
      else
      {
         showPasswordPrompt();
      }
   }  // enddef: void doOkAction()


   private void handleAction(Object source)
   {
      DmglButton button = (DmglButton)source;
      // Hosting closes this frame and opens the host panel for the current locale; a locale name
      // containing "supermarket" picks the kart host panel.
      if (button == hostButton)
      {
         PanelManager.getInstance().closePanel(this);
         if (localeName.indexOf("supermarket") > -1)
         {
            PanelManager.getInstance().showPanel("kartdart multiplayer host");
         }

         else
         {
            PanelManager.getInstance().showPanel("multiplayer host");
         }
      }

      else if (button == refreshButton)
      {
         client.addWorldListener(this);
      }

      else if (button == pingTitleButton)
      {
         // A second click on the same column reverses the current order instead of sorting again,
         // so the column toggles between ascending and descending.
         if (sortMode == SORT_BY_PING)
         {
            Collections.reverse(servers);
         }
         else
         {
            Collections.sort(servers, pingComparator);
         }
         refreshList();
         // Each branch records the sort mode after refreshList, so the next click on the same
         // header reverses.
         sortMode = SORT_BY_PING;
      }

      else if (button == playersTitleButton)
      {
         if (sortMode == SORT_BY_PLAYERS)
         {
            Collections.reverse(servers);
         }
         else
         {
            Collections.sort(servers, playersComparator);
         }
         refreshList();
         sortMode = SORT_BY_PLAYERS;
      }

      else if (button == serverTitleButton)
      {
         if (sortMode == SORT_BY_NAME)
         {
            Collections.reverse(servers);
         }
         else
         {
            Collections.sort(servers, nameComparator);
         }
         refreshList();
         sortMode = SORT_BY_NAME;
      }

      else if (selectButtons.indexOf(source) > -1)
      {
         // Row index in the visible table; adding scrollOffset gives the list index, e.g. row 2
         // with offset 5 is servers[7].
         int selection = selectButtons.indexOf(source);
         // Because refreshList clamps scrollOffset, every row below servers.size() holds an entry
         // whenever this test passes; clicks on blank rows clear the selection.
         if (selection + 1 <= servers.size())
         {
            // Servers at or above maxUsers cannot be selected, which keeps button 0 disabled for
            // them.
            if (((WorldServerInfo)servers.get(selection + scrollOffset)).currentUsers 
               >= ((WorldServerInfo)servers.get(selection + scrollOffset)).maxUsers)
            {
               // a full server cannot be selected
               selectionImage.setVisible(false);
               setButtonActive(0, false);
               selectedServer = null;
            }            
            else
            {
               
               // The overlay moves to the clicked row button, and the selected entry is kept by
               // reference so refreshList can find it again after sorting.
               selectionImage.setLocation(((DmglButton)selectButtons.get(selection)).getLocX(),
                  ((DmglButton)selectButtons.get(selection)).getLocY());
               selectionImage.setVisible(true);
               setButtonActive(0, true);
               selectedServer = (WorldServerInfo)servers.get(selection + scrollOffset);
            }
         }
         else
         {
            selectionImage.setVisible(false);
            setButtonActive(0, false);
            selectedServer = null;
         }
      }

      else if (source == arrowUpButton)
      {
         // Up passes 1, which moves scrollOffset forward by one entry; down passes -1.
         scrollList(1);
      }

      else if (source == arrowDownButton)
      {
         scrollList(-1);
      }
   }  // enddef: void handleAction()


   /**
    * All four buttons are disabled first so nothing can be clicked again while the game or kart
    * panel is starting.
    */
   private void startGame()
   {
      setButtonActive(0, false);
      setButtonActive(1, false);
      setButtonActive(3, false);
      setButtonActive(2, false);
      DebugLog.debugPrint("MultiPlayerJoinFrame[startGame]: sh.localeName = "
         + selectedServer.worldName + "  cl = " + this.location);

      // no location set yet: derive the locale from the selected world
      if (location == -1)
      {
         // Location -1 means the list was showing every world; the locale is now taken from the
         // chosen world's name prefix. A name matching none of the prefixes leaves localeName and
         // localeId unchanged.
         location = -100;
            
         if (selectedServer.worldName.startsWith("superm"))
         {
            setLocale("supermarket", "5");
         }
         else if (selectedServer.worldName.startsWith("cemetery"))
         {
            setLocale("cemetery", "4");
         }
         else if (selectedServer.worldName.startsWith("wasteb"))
         {
            setLocale("wasteball", "3");
         }
         // Restores the join/host widgets that setLocale hides for the "all" locale.
         joinLabel.setVisible(true);;
         hostLabel.setVisible(true);;
         ((DmglImage)getWidget("cercle_host")).setVisible(true);
         ((DmglImage)getWidget("cercle_join")).setVisible(true);
         ((DmglImage)getWidget("join_fill")).setVisible(true);
         hostButton.setVisible(true);
      }

      DebugLog.debugPrint("MultiPlayerJoinFrame[startGame]: localeName = "
         + localeName + "  id = " + localeId + " ip = " + selectedServer.ip);
      // Supermarket worlds go through the kart selection panel instead; the second argument to
      // setLocale there is 5, 6 or 7 for the three exact world names and 0 for any other name.
      if (!localeName.startsWith("supermarket"))
      {
         GameUtil.startGame(localeName, localeId, false, selectedServer.ip, false);
      }

      else
      {
         int playerNumber = 0;
         if (selectedServer.worldName.equals("supermarket_01"))
         {
            playerNumber = 5;
         }
         else if (selectedServer.worldName.equals("supermarket_02"))
         {
            playerNumber = 6;
         }
         else if (selectedServer.worldName.equals("supermarket_03"))
         {
            playerNumber = 7;
         }
         ((KartPanel)client.getScript("KartPanel")).setLocale(
            selectedServer.worldName, playerNumber + "", false, false,
            selectedServer.ip);
         // The frame is closed before KartSelection opens, so control passes to that panel.
         PanelManager.getInstance().closePanel(this);
         PanelManager.getInstance().showPanel("KartSelection");
      }
   }  // enddef: void startGame()


   /**
    * The popup's answer arrives in doPasswordPopupOk, which restores or leaves the buttons
    * disabled here.
    */
   private void showPasswordPrompt()
   {
      setButtonActive(0, false);
      setButtonActive(1, false);
      setButtonActive(3, false);
      setButtonActive(2, false);
      passwordPopup.setPopup(null, 0, false,
         "POPUP_PASSWORD_MESSAGE", null, 2, false, false, 0);
   }  // enddef: void showPasswordPrompt()


   /**
    * Scrolls by one entry; it does nothing unless the list is longer than VISIBLE_ROWS. Example:
    * 30 servers, offset 5 leaves 30-5=25 rows, so scrolling forward stops; 5 is the maximum
    * offset, 30-25, and scrolling back stops at 0.
    */
   private void scrollList(int dir)
   {
      if (servers.size() <= VISIBLE_ROWS)
      {
         return;
      }

      if (dir >= 0)
      {
         if (servers.size() - scrollOffset <= VISIBLE_ROWS)
         {
            return;
         }

         scrollOffset++;
      }
      else
      {
         if (scrollOffset <= 0)
         {
            return;
         }

         scrollOffset--;
      }
      // The labels are written here and then rewritten by refreshList, which also updates ping,
      // player and icon columns.
      for (int i = 0; i < VISIBLE_ROWS; i++)
      {
         ((DmglLabel)serverLabels.get(i)).setText(
             ((WorldServerInfo)servers.get(i + scrollOffset)).userGameName);
      }
      refreshList();
   }  // enddef: void scrollList()


   /**
    * Maps the locale to the index passed to showLocation: wasteball 0, any supermarket name 1,
    * cemetery 2, anything else -1. A name starting with "all" also hides the join and host
    * widgets, which doBackAction and startGame restore.
    */
   public void setLocale(String localeName, String localeId)
   {
      int loc = -1;
      if (localeName.equals("wasteball"))
      {
         loc = 0;
      }
      else if (localeName.equals("cemetery"))
      {
         loc = 2;
      }
      else if (localeName.startsWith("supermarket"))
      {
         loc = 1;
      }
      else if (localeName.startsWith("all"))
      {
         joinLabel.setVisible(false);;
         hostLabel.setVisible(false);;
         ((DmglImage)getWidget("cercle_host")).setVisible(false);
         ((DmglImage)getWidget("cercle_join")).setVisible(false);
         ((DmglImage)getWidget("join_fill")).setVisible(false);
         hostButton.setVisible(false);
      }
      // Location is shown before the names are stored; both names are kept for startGame and the
      // list filter.
      showLocation(loc);
      this.localeName = localeName;
      this.localeId = localeId;
   }  // enddef: void setLocale()


   /**
    * Restores the widgets hidden for the "all" locale, resets location to -100 and returns to the
    * main menu for "all" or to gamestart otherwise.
    */
   protected void doBackAction()
      // join/host button should reappear back
   {
      joinLabel.setVisible(true);;
      hostLabel.setVisible(true);;
      ((DmglImage)getWidget("cercle_host")).setVisible(true);
      ((DmglImage)getWidget("cercle_join")).setVisible(true);
      ((DmglImage)getWidget("join_fill")).setVisible(true);
      hostButton.setVisible(true);
      location = -100;
      PanelManager.getInstance().closePanel(this);
      if (localeName.equals("all"))
      {
         PanelManager.getInstance().showPanel("main menu");
      }
      else
      {
         PanelManager.getInstance().showPanel("gamestart");
      }
      playSound();
   }  // enddef: void doBackAction()


   /**
    * Loads the window-open sound and plays it once at full gain, because the loop flag is false.
    */
   private void playSound()
   {
      String soundDir = MediaLocation.getMediaDir() + "/sounds/";
      if (soundDir == null)
      {
         return;
      }
      int sound = PanelManager.getInstance().getClientContext().getRenderSettings().loadSoundWithType("common/new_window_opens.wav", (byte)3, true);
      PanelManager.getInstance().getClientContext().getRenderSettings().setSoundGain(sound, 1.0F);
      PanelManager.getInstance().getClientContext().getRenderSettings().playSoundLooped(sound, false);
   }  // enddef: void playSound()


   /**
    * Replaces the whole server list on every call, so the earlier entries and any ping results on
    * them are dropped.
    */
   public void listOfWorldsNowAvailable(String list)
   {
      DebugLog.debugPrint("KVS : listOfWorldsNowAvailable");
      DebugLog.debugPrint("localeName : " + localeName);
      servers.clear();
      if (list.length() > 0)
      {
         // each entry: ip, world, users, max users, game name, private flag, password
         CharDelimitedTokens tok = new CharDelimitedTokens(list, '|');
         while (tok.hasMoreTokens())
         {
            WorldServerInfo sh = new WorldServerInfo();
            sh.ip = tok.nextToken();
            sh.worldName = tok.nextToken();
            sh.currentUsers = Integer.parseInt(tok.nextToken());
            sh.maxUsers = Integer.parseInt(tok.nextToken());
            sh.userGameName = tok.nextToken();
            // Only the exact token "t" marks a server private; any other value leaves it public.
            if (tok.nextToken().equals("t"))
            {
               sh.isPrivate = true;
            }
            else
            {
               sh.isPrivate = false;
            }
            sh.privatePassword = tok.nextToken();
            // A negative state means no ping reply yet; refreshList shows MENU_MULTIPLAYER_NA for
            // it and the ping comparator sorts it first.
            sh.setState(-1);
            DebugLog.debugPrint(
               "checking is game exists... world=" + sh.worldName + " checkwith " + localeName);
            // With location -1 every world is kept; otherwise only worlds whose name starts with
            // localeName, e.g. "cemetery" keeps "cemetery_02".
            if ((location == -1)
               || (sh.worldName.startsWith(localeName)))
            {
               servers.add(sh);
            }
         }
      }
      // Pings are requested only for entries that passed the filter, and the list is drawn at once
      // with every ping still unset.
      requestPingTimes();
      refreshList();
   }  // enddef: void listOfWorldsNowAvailable()


   /**
    * Collects the IP of each entry in list order and hands them to the client in a single call;
    * replies come back through pingReplyReceived.
    */
   private void requestPingTimes()
   {
      String[] serverIps = null;
      serverIps = new String[servers.size()];
      for (int i = 0; i < servers.size(); i++)
      {
         serverIps[i] = ((WorldServerInfo)servers.get(i)).ip;
      }
      client.addWorldListeners(serverIps, this);
   }

   /**
    * Stores the reply on the first entry with a matching IP and redraws; a later entry with the
    * same IP keeps its unset state.
    */
   public void pingReplyReceived(String ip, int ms)
   {
      for (int i = 0; i < servers.size(); i++)
      {
         WorldServerInfo sh = (WorldServerInfo)servers.get(i);
         if (ip.equals(sh.ip))
         {
            sh.setState(ms);
            refreshList();
            break;
         }
      }
   }  // enddef: void pingReplyReceived()


   /**
    * Redraws every visible row from servers starting at scrollOffset, dims full servers, and moves
    * or clears the selection overlay; sorting, scrolling, list replacement and ping replies all
    * end here.
    */
   private void refreshList()
   {
      int maxServers = servers.size();
      // Example: 30 entries with offset 8 gives min(8,5)=5; 10 entries give min(offset,-15), then
      // max 0, so 0.
      scrollOffset = Math.max(0, Math.min(scrollOffset, maxServers - VISIBLE_ROWS));
      // Arrows are drawn at full opacity only when the list is longer than the visible rows, and
      // at half opacity otherwise.
      if (maxServers > VISIBLE_ROWS)
      {
         maxServers = VISIBLE_ROWS;
         arrowUpButton.setForeground(1f, 1f, 1f, 1f);
         arrowDownButton.setForeground(1f, 1f, 1f, 1f);
      }

      else
      {
         arrowUpButton.setForeground(1f, 1f, 1f, 0.5f);
         arrowDownButton.setForeground(1f, 1f, 1f, 0.5f);
      }
      // Every row is blanked first so rows past the end of a shorter list stay empty.
      for (int i = 0; i < VISIBLE_ROWS; i++)
      {
         ((DmglLabel)serverLabels.get(i)).setText("");

         ((DmglLabel)pingLabels.get(i)).setText("");

         ((DmglLabel)playersLabels.get(i)).setText("");
         ((DmglImage)unlockedImages.get(i)).setVisible(false);
         ((DmglImage)lockedImages.get(i)).setVisible(false);
      }
      for (int i = 0; i < maxServers; i++)
      {
         // When all worlds are listed, a game-type prefix is added to each name so worlds from
         // different locales can be told apart.
         if (location == -1)
         {
            WorldServerInfo sh = (WorldServerInfo)servers.get(i + scrollOffset);
            String name;
            if (sh.worldName.startsWith("cemetery"))
            {
               name = "Cemetery: ";
            }
            else if (sh.worldName.startsWith("wasteb"))
            {
               name = "Wasteball: ";
            }
            else if (sh.worldName.startsWith("superma"))
            {
               name = "Supermarket: ";
            }
            else
            {
               name = "";
            }
            String modeName = name + sh.userGameName;
            ((DmglLabel)serverLabels.get(i)).setText(modeName);
         }
         else
         {
            ((DmglLabel)serverLabels.get(i)).setText(
               ((WorldServerInfo)servers.get(i + scrollOffset)).userGameName);
         }
         // Ping column shows the stored milliseconds, or the localized not-available text while
         // the state is negative.
         if (((WorldServerInfo)servers.get(i + scrollOffset)).getState() < 0)
         {
            ((DmglLabel)pingLabels.get(i)).setText(
               client.getMessage("MENU_MULTIPLAYER_NA"));
         }
         else
         {
            ((DmglLabel)pingLabels.get(i)).setText(
               String.valueOf(((WorldServerInfo)servers.get(i + scrollOffset)).getState()));

         }
         ((DmglLabel)playersLabels.get(i)).setText(
            ((WorldServerInfo)servers.get(i + scrollOffset)).currentUsers + "/"
            + ((WorldServerInfo)servers.get(i + scrollOffset)).maxUsers);
         ((DmglImage)lockedImages.get(i)).setVisible(
            ((WorldServerInfo)servers.get(i + scrollOffset)).isPrivate);
         ((DmglImage)unlockedImages.get(i)).setVisible(
            !((WorldServerInfo)servers.get(i + scrollOffset)).isPrivate);

         // grey out full servers
         if (((WorldServerInfo)servers.get(i + scrollOffset)).currentUsers >=
            ((WorldServerInfo)servers.get(i + scrollOffset)).maxUsers)
         {
            // Full rows reuse the name label's current RGB at 0.5 alpha; non-full rows get their
            // example's color back, since row widgets are reused as the list changes.
            Color2 ink = ((DmglLabel)serverLabels.get(i)).getTextColor();

            ((DmglLabel)serverLabels.get(i)).setTextColor(ink.red, ink.green, ink.blue, 0.5f);
            ((DmglLabel)pingLabels.get(i)).setTextColor(ink.red, ink.green, ink.blue, 0.5f);
            ((DmglLabel)playersLabels.get(i)).setTextColor(ink.red, ink.green, ink.blue, 0.5f);

            ((DmglImage)lockedImages.get(i)).setForeground(1f, 1f, 1f, 0.5f);
            ((DmglImage)unlockedImages.get(i)).setForeground(1f, 1f, 1f, 0.5f);
         }
         else
         {
            ((DmglLabel)serverLabels.get(i)).setTextColor(nameExampleLabel.getTextColor());
            ((DmglLabel)pingLabels.get(i)).setTextColor(pingExampleLabel.getTextColor());
            ((DmglLabel)playersLabels.get(i)).setTextColor(playersExampleLabel.getTextColor());
            ((DmglImage)lockedImages.get(i)).setForeground(1f, 1f, 1f, 1f);
            ((DmglImage)unlockedImages.get(i)).setForeground(1f, 1f, 1f, 1f);
         }
      }
      // The selected entry is found by reference, so after a sort or scroll the overlay follows it
      // to its new row.
      int selection = servers.indexOf(selectedServer);
      if (selection < 0)
      {
         selectionImage.setVisible(false);
         setButtonActive(0, false);
         selectedServer = null;
      }
      else
      {
         // A selection scrolled out of view keeps selectedServer and button 0 and only hides the
         // overlay.
         selection -= scrollOffset;
         if (selection >= 0 && selection < VISIBLE_ROWS)
         {
            selectionImage.setLocation(((DmglButton)selectButtons.get(selection)).getLocX(),
               ((DmglButton)selectButtons.get(selection)).getLocY());
            selectionImage.setVisible(true);
         }
         else
         {
            selectionImage.setVisible(false);
         }
      }
   }  // enddef: void refreshList()


   public void doPasswordPopupCancel()
   {
   }


   /**
    * Null text restores the button states that showPasswordPrompt disabled; a wrong password shows
    * the error popup again and keeps them disabled.
    */
   public void doPasswordPopupOk(String text)
   {
      if (text == null)
      {
         setButtonActive(0, true);
         setButtonActive(1, true);
         setButtonActive(3, true);
         setButtonActive(2, false);
      }
      else if (text.equals(selectedServer.privatePassword))
      {
         // Only an exact, case-sensitive match with the server's stored password starts the game.
         startGame();
      }
      else
      {
         passwordPopup.setPopup(null, 0, true, "POPUP_PASSWORD_ERROR_MESSAGE", null, 2, false, false, 0);
      }
   }  // enddef: void doPasswordPopupOk()


   /**
    * Computes the animation phase rc from 0 to 1 and animates only while the refresh button is
    * focused and active; otherwise the scroll images keep their last state.
    */
   private void updateRefresh(long currTime)
   {
      // First draw sets the cycle start.
      if (animationStart == NO_TIME)
      {
         animationStart = currTime;
      }

      // Moves the start forward by whole periods so the phase stays aligned, e.g. start 0 and
      // currTime 25000 give start 20000 and rc 0.5; exactly one period ahead stays at rc 1.0.
      while (currTime - animationStart > ANIMATION_PERIOD)
      {
         animationStart += ANIMATION_PERIOD;
      }
      // progress of the refresh animation, 0..1
      float rc = (currTime - animationStart) / (float)ANIMATION_PERIOD;
      if ((refreshButton.isFocused()) && (refreshButton.isActive()))
      {
         animateRefresh(0, rc);
      }
   }  // enddef: void updateRefresh()


   /**
    * Splits the scrolling texture across two images so it appears to slide: image 01 draws the
    * left part and image 02 the rest, placed directly to its right.
    */
   private void animateRefresh(int state, float rc)
   {
      DmglImage scrollForeground01 = refreshScroll01Image;
      DmglImage scrollForeground02 = refreshScroll02Image;
      int            width          = scrollWidth;
      int height = scrollForeground01.getScaledHeight();
      // Example: width 100 and rc 0.3 give leftWidth 30 and rightWidth 70.
      int leftWidth = Math.round(width * rc);
      int rightWidth = width - leftWidth;
      scrollForeground01.setVisible(true);
      scrollForeground02.setVisible(true);

      scrollForeground01.setForeground(1f, 1f, 1f, 1f);
      scrollForeground01.setBackground(1f, 1f, 1f, 1f);

      scrollForeground02.setForeground(1f, 1f, 1f, 1f);
      scrollForeground02.setBackground(1f, 1f, 1f, 1f);
      // Texture widths split in the same ratio: with scrollStartU 0 and scrollWidthU 1, image 01
      // shows U 0.7 to 1.0 and image 02 shows 0.7 of the texture from its own start.
      float leftTCWidth = scrollWidthU * rc;
      float rightTCWidth = scrollWidthU - leftTCWidth;
      // Without RenderApi support for 1, image 02 moves one pixel left and loses one pixel of
      // height to overlap image 01.
      int extraOverlap = (RenderApi.supportsApi(1))
         ? (0)
         : (1);
      scrollForeground01.setSize(leftWidth, height);
      scrollForeground02.setSize(rightWidth, height - extraOverlap);
      // Image 02 sits at image 01's X plus leftWidth, so the two always tile the full width
      // between them.
      scrollForeground02.setLocation(scrollForeground01.getLocX() + leftWidth
         - extraOverlap, scrollForeground01.getLocY(),
         scrollForeground01.getLocZ());
      scrollForeground01.getTextureCoordinates(texCoords);
      // Texture coordinates are read as U, V, width, height, and only the U start and width change
      // here.
      scrollForeground01.setTextureCoordinates(scrollStartU + rightTCWidth,
         texCoords[1], leftTCWidth, texCoords[3]);
      scrollForeground02.getTextureCoordinates(texCoords);
      scrollForeground02.setTextureCoordinates(texCoords[0], texCoords[1],
         rightTCWidth, texCoords[3]);
   }  // enddef: void animateRefresh()


   public void doPopupCancel()
   {
   }


   /**
    * Restores the same button states that displayed sets, then repaints.
    */
   public void doPopupOk()
   {
      setButtonActive(3, true);
      setButtonActive(2, false);
      setButtonActive(0, false);
      setButtonActive(1, true);
      repaint();
   }


   /**
    * Case-insensitive ascending order of the user-given game names.
    */
   public class ServerNameComparator implements Comparator
   {
      public ServerNameComparator()
      {
      }


      public int compare(Object o1, Object o2)
      {
         WorldServerInfo server1 = (WorldServerInfo)o1;
         WorldServerInfo server2 = (WorldServerInfo)o2;
         return (server1.userGameName.compareToIgnoreCase(server2.userGameName));
      }
   }


   /**
    * Ascending by stored ping state, so servers without a reply (state -1) come first.
    */
   public class ServerPingComparator implements Comparator
   {
      public ServerPingComparator()
      {
      }


      public int compare(Object o1, Object o2)
      {
         WorldServerInfo server1 = (WorldServerInfo)o1;
         WorldServerInfo server2 = (WorldServerInfo)o2;
         return (server1.getState() - server2.getState());
      }
   }


   /**
    * Ascending by current user count; a second header click reverses it to descending.
    */
   public class ServerPlayersComparator implements Comparator
   {
      public ServerPlayersComparator()
      {
      }


      public int compare(Object o1, Object o2)
      {
         WorldServerInfo server1 = (WorldServerInfo)o1;
         WorldServerInfo server2 = (WorldServerInfo)o2;
         return server1.currentUsers - server2.currentUsers;
      }
   }


   /**
    * Reacts only to a transition out of state 113, which is the reply to the registration made in
    * displayed.
    */
   public void handleStateTransition(Short oldState, Short newState,
      Object data)
      // Must implement listener.
   {
      switch (oldState.shortValue())
      {
         case 113:
            // Unregistering first means this reply is handled only once.
            PanelManager.server.getScores().removeListener(this);
            ClientMessage msg = (ClientMessage)data;
            if (msg == null)
            {
               return;
            }
            int done = msg.getCode();
            // A non-zero reply code leaves the frame through doBackAction and shows the
            // server-down popup, whose listener ignores every answer.
            if (done != 0)
            {
               doBackAction();

            UIListener listener = new UIListener()
            {
               public void replyString(int result, boolean encrypted,
                  String data)
               {
               }


               public void replyYesNo(int result, boolean selectedYes)
               {
               }


               public void replyOk(int buttonPushed)
               {
               }
            };
            trailerPopup.setPopup(listener, 0, false,
               "POPUP_SERVER_DOWN", null, 2,
               false, false, 0);
            }
            break;
      }
   }


   // Must implement listener.
   public String listenerName()
   {
      // Identifies this listener instance by its class name and its hashCode in hex.
      return (getClass().getName() + '@' + Integer.toHexString(hashCode()));
   }
}
