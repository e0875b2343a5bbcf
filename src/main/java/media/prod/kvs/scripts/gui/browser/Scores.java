package media.prod.kvs.scripts.gui.browser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import media.prod.kvs.scripts.generic.browser.AbstractSetHud;

import muse.client.ClientController;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.entity.Entity;
import muse.entity.WeaponBody;
import muse.jni.utility.Utility;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PauseController;
import muse.util.character.AnimatedSkin;
import muse.util.character.AnimationEngine;
import muse.util.character.Skin;
import muse.util.character.SkinManagerListener;
import muse.util.character.Skinable;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglLabel;
import muse.util.script.ClientScript;

/** 
 * Controller for the scores panel.
 */
public class Scores extends ClientScript {
	private final NumberFormat numberFormat = NumberFormat.getInstance();
	/**
	 * Orders entries by score, highest first.
	 */
	Comparator byScoreDesc = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			return ( (ScoreEntry) obj2 ).score - ( (ScoreEntry) obj1 ).score;
		}
		public boolean equals(Object o) {
			return false;
		}
	};
	/**
	 * Orders entries by time, shortest first.
	 */
	Comparator byTimeAsc = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			return (int) (( (ScoreEntry) obj1 ).time - ( (ScoreEntry) obj2 ).time);
		}
		public boolean equals(Object o) {
			return false;
		}
	};
	
	// used for reporting results.
	class ScoreEntry {
		String playerName;
		int score;
		long time;
	}
	
	/**
	 * The two character skins; initialize() and enterPanel() pick one of them at random, with
	 * equal odds.
	 */
	private static final String KENNY_SKIN = "ks_char_ai_kennyjeans_01";
	private static final String SPENNY_SKIN = "ks_char_ai_spennyjeans_01";
	private static final String REWARD_ANIM = "REWARD";
	private static final String HUMILIATION_ANIM = "HUMILIATION";
	private static final float SKIN_SCALE = 1.5f;
	private static final int REVEAL_INTERVAL_MS = 1000;

	/** X, Y, Z offsets for the skin drawing. */
	static final int[] SKIN_OFFSET = { 100, -140, -375 };

	private List entries = new ArrayList();
	int skinRotation = -30;
	
	private PanelManager menuManager;
	private ClientController client;
	Skin skin = null;
	boolean showingScores = true;
	
	/** The maximum number of rows in the scoreboard. */
	private static final int MAX_ROWS = 8;

	private static final String PLAYER_NAME_PREFIX = "playername_0";
	private static final String POSITION_PREFIX = "position_0";
	private static final String SCORE_PREFIX = "score_0";
	private List nameLabels = new ArrayList();
	private List positionLabels = new ArrayList();
	private List scoreLabels = new ArrayList();
	private DmglLabel winnerLabel;
	DmglLabel loserLabel;
	
	private Random random = new Random();
	private int revealedCount = 0;
	boolean endScreenShown = false;
	private int playerCount = 0;
	
	// true while waiting for the player to press "space" to begin the game.
	boolean waitingForPlayers = false;
	// if the user just pressed 'space' to begin the game...make sure we don't start another game
	boolean startRequested = false;

	
	private SkinManagerListener skinListener = new SkinManagerListener() {

		@Override
		public void skinInitialized(Skin skin, Skinable skinable) {
			AnimationEngine engine = new AnimationEngine();
			skin.setAnimationEngine(engine);
			engine.setSkin(skin);
			engine.setAnimation("IDLE1", false, 0);
			engine.enableAutoIdle(true);

			// The skin is published to the field only after its engine is attached and it is
			// bound, so repaint never sees a skin whose getAnimationEngine() has not been set.
			skin.bind(null, client.getRenderer3().getTextureManager(), true);
			Scores.this.skin = skin;
		}
		
	};
	
	private DmglFrame frame = new DmglFrame() {
		public void processAction(int actionID, Object actionData) {
		}
	
		/**
		 * Handle keypresses from the user.
		 */
		public void processKey(int dmglKey) {
			if (showingScores) {
				// ESC quits only once every row has been revealed or the game is paused. While
				// scores are showing, every key returns here and never reaches super.processKey.
				if ( (endScreenShown || PauseController.getInstance().isPaused()) && dmglKey == 27 /* ESC */ ) {
					if (skin != null) {
						skin.setBound(false);
						skin = null;
					}
					
					// Quit the game through the SetHud panel.
					AbstractSetHud setHudPanel = (AbstractSetHud) (sc.getScript("SetHud"));
					setHudPanel.quitGame();
				} // end of if
				return;
			} 
			else if (waitingForPlayers) {
				DebugLog.debugPrint("Key pressed in Scores: " + dmglKey);
				// Two key codes are treated as space. startRequested lets only the first press
				// send the start message, until waitForPlayers() clears it again.
				if ((dmglKey == 1073741856 || dmglKey == 32) && startRequested == false) {
				    loserLabel.setText("");
					startRequested = true;
					sc.runRemoteScript("MarketMission", 7);
				    sc.dispatchOutputPacket();
				}
				return;
			}
			else {
				switch (dmglKey) {
				case 9: // TAB
					DebugLog.debugPrint("Key pressed in Scores: TAB " + endScreenShown);
					// TAB leaves the panel only after the reveal has finished.
					if (endScreenShown) {
						leavePanel();
					}
					break;
				}
			}
			super.processKey(dmglKey);
		}

		/**
		 * Draws the skin.
		 * @param skin The Skin to drawn.
		 */
		private void drawSkin(AnimatedSkin skin) {
			// An unbound skin is skipped rather than drawn, so repaint keeps working while the
			// skin is still loading or after it has been released.
			if (skin == null || skin.isBound() == false) {
				Log.logInfo("Scores - Skin could not be drawn.  Score panel will not have skin.");
				return;
			}
			skin.computeVertices(window, Utility.getTime(), true, false);
			
			window.pushMatrix();
			
			// The matrix is reset so the character's position does not depend on the overlay's
			// current transform. Both pushes are popped again before returning.
			window.loadIdentity();
			
			window.translate(SKIN_OFFSET[0], SKIN_OFFSET[1], SKIN_OFFSET[2]);
			
			// draw the skin
			window.pushMatrix();
				window.rotate(10.0f, 1.0f, 0, 0);
				window.rotate((float) skinRotation, 0.0f, 1.0f, 0.0f);
				window.scale(SKIN_SCALE, SKIN_SCALE, SKIN_SCALE);
				// The model is raised by its box height after scaling.
				window.translate(0.0f, skin.getBoxHeight(), 0.0f);
				skin.draw(window);
			window.popMatrix();
			
			window.popMatrix();
		}
	
	
		public void repaint() {
			super.repaint();
			
			if (showingScores) {
				try {
					// Overlay mode is left for the 3D draw. The finally block restores it even if
					// drawing throws.
					super.endOverlay();
					window.clear(256);
					
					// Draw the skin (character)
					if (skin != null) {
						skin.getAnimationEngine().update(Utility.getTime());
						drawSkin((AnimatedSkin) skin);
					}
				} catch (Exception e) {
					// Suppress any problems drawing the character
					Log.logWarningException("Caught exception while drawing skin, continuing", e);
				} finally {
					super.beginOverlay();
				}
			}
		}
	};

	public void initialize() {
		// initialize the scoreboard for 8 people.
		menuManager = PanelManager.getInstance();
		client = menuManager.getClientContext();
		new WidgetLoader().loadFrame(frame, "/scripts/gui/browser/Scores.xml");
		// Row widgets are found by name, e.g. "playername_0" + 1 gives "playername_01". Rows 1 to
		// 8 become list indexes 0 to 7.
		for (int i = 1; i <= MAX_ROWS; ++i) {
			nameLabels.add(frame.getWidget(PLAYER_NAME_PREFIX + i));
			positionLabels.add(frame.getWidget(POSITION_PREFIX + i));
			scoreLabels.add(frame.getWidget(SCORE_PREFIX + i));
		}
		winnerLabel = (DmglLabel) frame.getWidget("lblWinnerMessage");
		loserLabel = (DmglLabel) frame.getWidget("lblLoserMessage");
		
		String skinName;
		if (random.nextInt(2) == 0) {
			skinName = KENNY_SKIN;
		}
		else {
			skinName = SPENNY_SKIN;
		}
		
		client.getSkinManager().initializeSkin(skinListener, null, skinName, null, true);
		setState((byte) 2);
	}

	/**
	 * Event 3 fires every REVEAL_INTERVAL_MS and reveals one row per tick, from the top. When all
	 * rows are shown it stops and sets endScreenShown, which enables ESC and TAB.
	 */
	public void processScheduledEvent(int id, Object data) {
		switch (id) {
		case 3:
			if (playerCount == revealedCount) {
				// If we're all out of players, cancel notifications, show end screen
				cancelNotification(3);
				endScreenShown = true;
				if (skin != null) {
					skin.getAnimationEngine().setAnimation("IDLE1", false, 0);
				}
			} else {
				// Else, reveal the next row
				
				if (revealedCount == 0) {
					// top scorer: get excited
					if (skin != null) {
						skin.getAnimationEngine().setAnimation(REWARD_ANIM, false, 0);
					}
					winnerLabel.setVisible(true);
				} else if (revealedCount == (playerCount - 1)) {
					// bottom scorer: get demoralized
					if (skin != null) {
						skin.getAnimationEngine().setAnimation(HUMILIATION_ANIM, false, 0);
					}
					loserLabel.setVisible(true);
				} else if (skin != null) {
					skin.getAnimationEngine().setAnimation("IDLE1", false, 0);
				}
				
				((DmglLabel) nameLabels.get(revealedCount)).setVisible(showingScores);
				((DmglLabel) positionLabels.get(revealedCount)).setVisible(showingScores);
				((DmglLabel) scoreLabels.get(revealedCount)).setVisible(showingScores);
				revealedCount++;
			}
			break;
		}
	}
	
	/**
	 * Update a single player's score and time from the script data.
	 */
	public void custom2() {
		ScoreEntry entry = new ScoreEntry();
		// The fields are read in the order name, score, time, the same order custom() uses.
		entry.playerName = sc.readString();;
		entry.score = sc.readInt();
		entry.time = sc.readLong();;

		// Only an existing entry with the same name is updated. An unknown name is read and then
		// dropped, so no row is added.
		for (int i = 0; i < playerCount; ++i) {
			ScoreEntry currentEntry = (ScoreEntry) entries.get(i);
			if (currentEntry.playerName.equals(entry.playerName)) {
				currentEntry.score = entry.score;
				currentEntry.time = entry.time;
				break;
			}
		}
		
		Collections.sort(entries, getScoreComparator());
		refreshScoreboard();
	}
	
	public void custom() {
		// set the score data
		playerCount = sc.readInt();
		Log.logInfo("Scores: Updating scores for " + playerCount + " players.");

		// Don't display anything if there are no players.
		if (playerCount == 0) {
			return;
		}
		
		entries.clear();
		ScoreEntry entry;
		for (int i = 0; i < playerCount; ++i) {
			entry = new ScoreEntry();
			entry.playerName = sc.readString();
	
			entry.score = sc.readInt();
			entry.time = sc.readLong();

			entries.add(entry);
		}
		
		Comparator c = getScoreComparator();
		Collections.sort(entries, c);
		refreshScoreboard();
	}
	
	/**
	 * Update the scoreboard with the current entries in the entries list;
	 * the list is sorted and then updated.
	 */
	private void refreshScoreboard() {
		
		Collections.sort(entries, getScoreComparator());
		
		DmglLabel playerNameLabel = null;
		DmglLabel positionLabel = null;
		DmglLabel scoreLabel = null;
		for (int i = 0; i < entries.size(); ++i) {
			// get the next list of labels from our data structure
			playerNameLabel = ((DmglLabel) nameLabels.get(i));
			positionLabel = ((DmglLabel) positionLabels.get(i));
			scoreLabel = ((DmglLabel) scoreLabels.get(i));
			
			// set the labels visible
			playerNameLabel.setVisible(true);
			scoreLabel.setVisible(true);
			positionLabel.setVisible(true);
			
			// set the text on the labels
			playerNameLabel.setText(((ScoreEntry) entries.get(i)).playerName);
			
			// in the supermarket the time is shown instead of the score
			if (showingScores && sc.getLocaleBody() != null && sc.getLocaleBody().getEntityName().startsWith("supermarket")) {
				scoreLabel.setText("" + formatTime(((ScoreEntry) entries.get(i)).time));
			} else {
				scoreLabel.setText("" + ((ScoreEntry) entries.get(i)).score);
			}
			String positionKey = "MENU_SCORES_POSITION_" + (i + 1);
			positionLabel.setText(sc.getMessage(positionKey));

			// set the color of the player's name and score.  First place will be yellow
			if (i == 0) {
				// Colour components are in 256ths, e.g. .78125 = 200/256 and .8 is about 205/256.
				playerNameLabel.setTextColor(.8f, .8f, 0.0f, 1.0f);
				scoreLabel.setTextColor(.8f, .8f, 0.0f, 1.0f);
				positionLabel.setTextColor(.8f, .8f, 0.0f, 1.0f);
			} else if (i > 0) {
				// Anyone not in first place will be grey
				playerNameLabel.setTextColor(.78125f, .78125f, .78125f, 1.0f);
				scoreLabel.setTextColor(.78125f, .78125f, .78125f, 1.0f);
				positionLabel.setTextColor(.78125f, .78125f, .78125f, 1.0f);
			}
		}
		
		// highlight the last row
		if (playerNameLabel != null) {
			playerNameLabel.setTextColor(.97265625f, .50390625f, .96875f, 1.0f);
		}
		
		if (scoreLabel != null) {
			scoreLabel.setTextColor(.97265625f, .50390625f, .96875f, 1.0f);
		}
		
		if (positionLabel != null) {
			positionLabel.setTextColor(.97265625f, .50390625f, .96875f, 1.0f);
		}
		
		// hide the remaining labels
		for (int i = entries.size(); i < MAX_ROWS; ++i) {
			playerNameLabel = ((DmglLabel) nameLabels.get(i));
			positionLabel = ((DmglLabel) positionLabels.get(i));
			scoreLabel = ((DmglLabel) scoreLabels.get(i));
			playerNameLabel.setVisible(false);
			positionLabel.setVisible(false);
			scoreLabel.setVisible(false);
		}
		
		// Send score to the hud
		AbstractSetHud setHudPanel = (AbstractSetHud) (sc.getScript("SetHud"));
		
		ScoreEntry entry= new ScoreEntry();
		// If the local player is not in the list, the rank stays 1 and the score stays 0.
		int rank = findPlayerRank(entry);
		if(setHudPanel != null) {
			setHudPanel.updateScore(entry.score, rank);
		}
	}
	
	/**
	 * Show the waiting message until the player presses space.
	 */
	public void waitForPlayers() {
		waitingForPlayers = true;
		startRequested = false;
		showingScores = false;
		
		winnerLabel.setText(sc.getMessage("WAITING_FOR_PLAYERS"));
		loserLabel.setText(sc.getMessage("PRESS_SPACE"));
		winnerLabel.setVisible(true);
		loserLabel.setVisible(true);
		
		menuManager.cancelZoom();
		menuManager.resetZoom();
		
		AbstractSetHud setHudPanel = (AbstractSetHud) (sc.getScript("SetHud"));
		// Input stays off and the HUD stays suspended until leavePanel() turns them back on.
		sc.setInputEnabled(false);
		sc.controlScript(setHudPanel.getScriptName(), 3);
		menuManager.activatePanel(frame, true);
	}
	
	/**
	 * Show the score panel.
	 * 
	 * @param isScores <b>true</b> reveals the scores row by row with the animated character.
	 */
	public void enterPanel(boolean isScores) {
		showingScores = isScores;
		waitingForPlayers = false;

		// Without a reveal, the end screen counts as already shown, so ESC and TAB work at once.
		endScreenShown = !isScores;
		
		winnerLabel.setText("");
		loserLabel.setText("");
		
		// leavePanel() releases the skin, so a panel that is entered again loads a new one.
		if (skin == null) {
			String skinName;
			if (random.nextInt(2) == 0) {
				skinName = KENNY_SKIN;
			}
			else {
				skinName = SPENNY_SKIN;
			}
			
			client.getSkinManager().initializeSkin(skinListener, null, skinName, null, true);
		}
		
		menuManager.cancelZoom();
		menuManager.resetZoom();
		
		// Clear the weapon zoom
		Entity currentItem = sc.getPlayerEntity()._getCurrentItem();
		if ( (currentItem != null) && (currentItem.isType(256)) ) {
			( (WeaponBody) (currentItem) ).resetZoom();
		}
		menuManager.activatePanel(frame, true);
		
		// get the hud instance
		AbstractSetHud setHudPanel = (AbstractSetHud) (sc.getScript("SetHud"));
		
		sc.controlScript(setHudPanel.getScriptName(), 3);

		// The refresh fills every row first. The reveal below then hides them all so they can
		// appear one by one.
		refreshScoreboard();
		
		if (showingScores) {
			((DmglLabel) nameLabels.get(0)).setVisible(false);
			((DmglLabel) positionLabels.get(0)).setVisible(false);
			((DmglLabel) scoreLabels.get(0)).setVisible(false);
			
			((DmglLabel) nameLabels.get(1)).setVisible(false);
			((DmglLabel) positionLabels.get(1)).setVisible(false);
			((DmglLabel) scoreLabels.get(1)).setVisible(false);
			
			((DmglLabel) nameLabels.get(2)).setVisible(false);
			((DmglLabel) positionLabels.get(2)).setVisible(false);
			((DmglLabel) scoreLabels.get(2)).setVisible(false);
			
			((DmglLabel) nameLabels.get(3)).setVisible(false);
			((DmglLabel) positionLabels.get(3)).setVisible(false);
			((DmglLabel) scoreLabels.get(3)).setVisible(false);
			
			((DmglLabel) nameLabels.get(4)).setVisible(false);
			((DmglLabel) positionLabels.get(4)).setVisible(false);
			((DmglLabel) scoreLabels.get(4)).setVisible(false);

			((DmglLabel) nameLabels.get(5)).setVisible(false);
			((DmglLabel) positionLabels.get(5)).setVisible(false);
			((DmglLabel) scoreLabels.get(5)).setVisible(false);

			((DmglLabel) nameLabels.get(6)).setVisible(false);
			((DmglLabel) positionLabels.get(6)).setVisible(false);
			((DmglLabel) scoreLabels.get(6)).setVisible(false);

			((DmglLabel) nameLabels.get(7)).setVisible(false);
			((DmglLabel) positionLabels.get(7)).setVisible(false);
			((DmglLabel) scoreLabels.get(7)).setVisible(false);

			winnerLabel.setVisible(false);
			loserLabel.setVisible(false);

			// Both messages read entries, so at least one entry must exist before a reveal starts.
			// The text is set now but stays hidden until the row reveal.
			winnerLabel.setText(getWinnerMessage());
			loserLabel.setText(getLoserMessage());
			
			revealedCount = 0;
			// The first tick comes after one interval and then one per interval. The id 3 matches
			// processScheduledEvent.
			notifyEvery(REVEAL_INTERVAL_MS, REVEAL_INTERVAL_MS, 3, null);
		}
	}
	
	public void showEndScreenPanel() {
		// get the hud instance
		AbstractSetHud setHudPanel = (AbstractSetHud) (sc.getScript("SetHud"));
		
		sc.controlScript(setHudPanel.getScriptName(), 3);
		menuManager.activatePanel(frame, true);
		
		// Show a waiting message until the scores arrive.
		endScreenShown = false;
		winnerLabel.setText(sc.getMessage("MARKET_WAITING_END_RACE"));
		loserLabel.setText("");
	}
	
	/**
	 * @param borrowEntry as a parameter, will reflect the score for the current player upon return.
	 * @return the rank for the current player.
	 */
	private int findPlayerRank(ScoreEntry borrowEntry) {
		int rank = 1;
		
		String playerName = sc.getPlayerName();
		for (int i  = 0; i < entries.size() ; ++i) {
			ScoreEntry entry = (ScoreEntry)entries.get(i);
			if(entry.playerName.equals(playerName)) {
				borrowEntry.score = entry.score;
				rank = i + 1;
				break;
			}
		}
		
		return rank;
	}
	
	public void leavePanel() {
		leavePanel(false);
	}
	
	/**
	 * Leave the score panel.
	 */
	public void leavePanel(boolean isQuitting) {
		Log.logInfo("Leaving score panel...");
		showingScores = false;
		waitingForPlayers = false;
		
		if (skin != null) {
			skin.setBound(false);
			skin = null;
		}
		
		AbstractSetHud setHudPanel = (AbstractSetHud) (sc.getScript("SetHud"));
		if (isQuitting == false) {
			// The HUD is told to ignore the next key, so the key that closed this panel is not
			// also handled by the HUD.
			setHudPanel.ignoreNextKey();
		}
		sc.controlScript(setHudPanel.getScriptName(), 4);
		
		sc.setInputEnabled(true);
		menuManager.closePanel(frame);
	}
	
	private String getLoserMessage() {
		// num is 0 to 4, which selects MENU_SCORE_INSULT_0 to _4 for the last-place name.
		int num = (int) (Math.random() * 5.0);
		if (num > 5)
			num = 5;

		String[] args = { ((ScoreEntry) entries.get(entries.size() - 1)).playerName };
		String key = "MENU_SCORE_INSULT_" + num;

		return sc.formatMessage(key, args);
	}

	private String getWinnerMessage() {
		// num is 0 to 3, which selects MENU_SCORE_REWARD_0 to _3 for the first-place name.
		int num = (int) (Math.random() * 4.0);
		if (num > 4)
			num = 4;

		String[] args = { ((ScoreEntry) entries.get(0)).playerName };
		String key = "MENU_SCORE_REWARD_" + num;

		return sc.formatMessage(key, args);
	}
	
	/**
	 * Formats millisecond time into Minutes : Seconds : Hundredths.
	 * 
	 * @param millis A time in milliseconds.
	 * @return A formatted string representing the time.
	 */
	private String formatTime(long millis) {
		// Example: 83456 ms gives 45 hundredths (456 / 10, truncated), 83 s, 1 min and 23 s, so
		// "01:23:45".
		long milli = millis % 1000;
		milli = milli / 10;
		long sec = millis / 1000;
		long min = sec / 60;
		sec = sec % 60;
		
		// ensure we have come minimum number of digits for each time value (min sec millis)
		numberFormat.setMinimumIntegerDigits(2);
		
		return numberFormat.format(min) + ":" + numberFormat.format(sec) + ":" + numberFormat.format(milli);
	}
	
	/**
	 * 
	 * @return The comparator type to use for comparing player scores.
	 */
	private Comparator getScoreComparator() {
		// Ranking is by time when there is no current location, and in the supermarket while
		// scores are showing. Anywhere else it is by score.
		Comparator comparator = byTimeAsc;
		
		// in the supermarket players are ranked by time, elsewhere by score.
		if (sc.getLocaleBody() != null) {
			if (showingScores && sc.getLocaleBody().getEntityName().startsWith("supermarket")) {
				comparator = byTimeAsc;
			} else {
				comparator = byScoreDesc;
			}
		}
		return comparator;
	}
}
