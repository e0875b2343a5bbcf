/*
 * Runs the client without drawing. A synchronized loop pumps the server's state machine and, once
 * locale data exists, applies pending changes and updates the locale about every 95 ms. Client
 * entity events supply the locale, the player and other entities, and each event marks the loop
 * dirty so applyPendingChanges loads cells and binds skins. State transitions 88 and 89 log the
 * locale in, then initialize the player and move on. Skins are cached by id, loaded from .dma
 * files under the media skins directory, and requested from the server when missing. run also
 * starts the MindController thread.
 */
package muse.client.view.test;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import muse.client.ClientCallbacks;
import muse.client.ClientUiController;
import muse.client.MuseClientServer;
import muse.client.event.ClientEntityEvent;
import muse.client.event.ClientEventListener;
import muse.client.protocol.ProtocolCodes;
import muse.entity.Entity;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.locale.LocaleData;
import muse.renderer.CellLoader;
import muse.util.FileLookup;
import muse.util.FileNameFilter;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.StateListener;
import muse.util.StateMachine;
import muse.util.TimeKeeper;
import muse.util.character.Skin;
import muse.util.character.SkinCore;

public final class RendererLoop implements Runnable, ClientEventListener,
		StateListener, ClientCallbacks {
	private boolean running = true;
	private Thread rendererThread;
	private ClientUiController uiController;
	private MuseClientServer server;
	private MindController mindRunnable;
	private ShaderManager shaderManager;
	/**
	 * Stays true until applyPendingChanges finds no loading, no pending player and a visible
	 * locale, so the loop keeps calling it every tick until then.
	 */
	private boolean dirty = true;
	private PlayerMind player = null;
	private boolean playerPending = false;
	/**
	 * Set by setLocaleData and cleared once that locale's cells are loaded, so cells load once per
	 * new locale data.
	 */
	private boolean localeLoading;
	private boolean quitRequested;
	/**
	 * Becomes true the first time applyPendingChanges runs with locale data present, and never
	 * goes back to false.
	 */
	private boolean ready;
	private FileLookup skinFinder;
	private int scratchInts[] = new int[3];
	private short scratchShorts[] = new short[3];
	LocaleBody locale;
	private LocaleData localeData;
	/**
	 * Non-player entities waiting for skin initialization, drained in arrival order.
	 */
	private Vector entityQueue = new Vector(10);
	/**
	 * Maps skin id to a SkinCore already loaded, so each core is read from disk only once.
	 */
	private Hashtable loadedSkins = new Hashtable(10);
	/**
	 * Maps skin id to the Skin whose core was requested from the server, so each missing id is
	 * requested only once.
	 */
	private Hashtable pendingSkins = new Hashtable(10);
	private String skinsDir = MediaLocation.getMediaDir() + File.separator
			+ "skins" + File.separator;
	StateMachine eventBus;

	public RendererLoop(MuseClientServer server,
			ClientUiController uiController, MindController mindRunnable) {
		this.server = server;
		this.uiController = uiController;
		this.mindRunnable = mindRunnable;
		// The skin index matches ".dma" case-insensitively, and the listener registrations tie
		// this object to the state machine returned by server.getScores().
		shaderManager = new ShaderManager();
		String skinsPath = MediaLocation.getMediaDir() + File.separator
				+ "skins" + File.separator;
		FileNameFilter filter = new FileNameFilter();
		filter.addSuffix(".dma");
		filter.setCaseSensitive(false);
		skinFinder = new FileLookup();
		skinFinder.addTree(skinsPath, filter);
		eventBus = this.server.getScores();
		eventBus.registerListener(this, ProtocolCodes.codeBox89,
				ProtocolCodes.codeBox88);
		eventBus.registerListener(this, ProtocolCodes.codeBox88,
				ProtocolCodes.codeBox87);
	}

	public synchronized void run() {
		int loopCount = 0;
		int timerCount = 0;
		int num = 0;
		long lastEventTime = TimeKeeper.getGameTime();
		long timer = TimeKeeper.getGameTime();
		DebugLog.debugPrint("Starting Renderer loop");
		rendererThread = Thread.currentThread();
		rendererThread.setName("TestRenderer");
		// The test mind thread starts only when the render loop itself starts.
		new Thread(mindRunnable).start();

		// The outer loop logs any exception that escapes the inner loop and re-enters it, so one
		// failing tick does not end the thread.
		while (true) {
			try {
				while (true) {
					TimeKeeper.refresh();

					if (eventBus.hasPending()) {
						// Lets the state machine process queued transitions on this thread once
						// per tick.
						eventBus.resumeProcessing();
					}

					while (!running) {
						try {
							// While paused, waits in 100 ms steps and still honours a quit
							// request. resume interrupts this thread, and the catch absorbs that
							// so the loop re-checks running.
							this.wait(100L);
							if (quitRequested) {
								uiController.showLoadingText(".quit");
								return;
							}
						} catch (Exception e) {
						}
					}

					if (quitRequested) {
						uiController.showLoadingText(".quit");
						return;
					}

					if (localeData == null) {
						try {
							// Until a locale event supplies locale data, there is nothing to
							// update, so it polls once a second.
							Thread.sleep(1000L);
						} catch (Exception e) {
						}
					} else {
						if (dirty) {
							applyPendingChanges();
						}

						if (running) {
							// timer is refreshed only while running and becomes the time passed to
							// locale.update.
							timer = TimeKeeper.getGameTime();
							if (timer - lastEventTime > 3000L) {
								lastEventTime = timer;
							}
						}

						uiController.getSkinManager().bindNewSkins(null, null);
						locale.update(timer);

						try {
							// The 95 ms sleep paces updates at roughly ten per second.
							Thread.sleep(95L);
						} catch (Exception e) {
							DebugLog.warnWithException(
									"Shouldn't be getting an exception here...",
									e);
						}
					}
				}
			} catch (Exception e) {
				DebugLog.warnWithException("ERROR", e);
			}
		}
	}

	/**
	 * Switching on the boxed Short unboxes it, so a null newState throws NullPointerException.
	 * Both cases rely on handleEvent having already set locale and, for 89, player.
	 */
	public void handleStateTransition(Short newState, Short state, Object param) {
		switch (newState) {
		case 88:
			locale.loggedIn();
			eventBus.pendTransition(ProtocolCodes.codeBox89, null);
			break;
		case 89:
			// In state 89, pending changes are applied before coreInitialize so the new locale's
			// cells and queued skins are in place for the player.
			server.sendControlByte(server.getNetworkVisibility());
			applyPendingChanges();
			player.coreInitialize(locale);
			DebugLog.debugPrint("TestRenderer: Player ID = "
					+ player.getEntityID());
			eventBus.pendTransition(ProtocolCodes.codeBox97, null);
			break;
		default:
			Log.logInfo("TestRenderer.handleTransitions(): transition occured that handler was unprepared for: oldState="
					+ eventBus.getStateName(state)
					+ " to newState="
					+ eventBus.getStateName(newState));
		}

	}

	public String listenerName() {
		// Produces the same shape as Object.toString: class name, '@', and hash code in hex.
		StringBuffer nameBuilder = new StringBuffer();
		nameBuilder.append(getClass().getName()).append('@')
				.append(Integer.toHexString(hashCode()));
		return nameBuilder.toString();
	}

	// Loads a newly set locale and binds skins for queued entities
	void applyPendingChanges() {
		// Runs only after setLocaleData. It loads every cell in index order and builds each cell's
		// shader list through this object's ShaderManager, and only then sets the player and loads
		// the initial entities.
		if (localeLoading) {
			locale.setSkinManager(uiController.getSkinManager());
			localeLoading = false;
			server.printLine("INTRO_ENTERING_VIRTUAL_WORLD");
			server.printLine("INTRO_HELP");
			CellLoader loader = new CellLoader(this.locale, this.localeData);
			DebugLog.debugPrint("Renderer: loading cells...");

			for (int x = 0; x < this.localeData.cellList.length; ++x) {
				loader.loadCell(x);
				this.localeData.cellList[x].buildShaderList(this.shaderManager);
			}

			DebugLog.printLine("Renderer: done loading cells");
			this.locale.setPlayer(this.player);
			this.locale.loadInitialEntitys();
			System.out.print("TestRenderer: new locale loaded");
		}

		if (playerPending) {
			playerPending = false;
		}

		if (entityQueue.size() != 0) {
			// Removes each entity from the front before initializing its skin, so an entity is
			// initialized at most once per enqueue.
			while (entityQueue.size() != 0) {
				Entity e = (Entity) entityQueue.firstElement();
				entityQueue.removeElementAt(0);
				locale.initializeSkin(e);
			}
		}

		if (localeData != null && !ready) {
			ready = true;
		}

		if (!localeLoading && !playerPending && locale != null
				&& locale.isVisible()) {
			dirty = false;
		}

	}

	public void resume() {
		// Does nothing before run has recorded its thread. Otherwise the interrupt cuts short the
		// paused wait(100L).
		if (!running && rendererThread != null) {
			DebugLog.debugPrint("Starting renderer ");
			running = true;
			rendererThread.interrupt();
		}

	}

	public void pause() {
		running = false;
	}

	public void handleEvent(EventObject event) {
		DebugLog.fixme("Got an event : " + event);
		if (event instanceof ClientEntityEvent) {
			ClientEntityEvent ce = (ClientEntityEvent) event;
			// Type 3 sets the locale, type 2 sets the player, and type 0 queues another entity;
			// any other type is ignored.
			int type = ce.getType();
			Entity entity = ce.getEntity();

			switch (type) {
			case 3:
				this.locale = (LocaleBody) entity;
				this.locale.setSkinManager(this.uiController.getSkinManager());
				// setLocaleData sets localeLoading and dirty, so the next loop tick loads this
				// locale's cells.
				this.setLocaleData(this.locale.getLocaleData());
				break;
			case 2:
				this.player = (PlayerMind) entity;
				DebugLog.debugPrint("New Player added");
				if (this.player == null) {
					System.out.println("player has no skin!");
					System.exit(-1);
				}

				this.playerPending = true;
				this.dirty = true;
				break;
			case 0:
				// Type 0 reads the player's id, so it needs a type 2 event first. The player's own
				// entity is never queued.
				if (this.player.getEntityID() == entity.getEntityID()) {
					DebugLog.debugPrint("oops. trying to add player to entityList.  No way.");
				} else {
					this.entityQueue.addElement(entity);
					this.dirty = true;
				}
			}
		}

	}

	public void setLocaleData(LocaleData ld) {
		this.localeData = ld;
		this.localeLoading = true;
		this.dirty = true;
	}

	public boolean isStarted() {
		// True once run has started and stored its thread.
		return this.rendererThread == null ? false : true;
	}

	public boolean isBusy() {
		return false;
	}

	public void onShutdown() {
	}

	public void setDebugOverlay(boolean value) {
	}

	public void setShadows(boolean value) {
	}

	public void logMessage(String message, boolean includeProgress,
			boolean includePrompt) {
		this.printLine(message);
	}

	public void printLine(String s) {
		System.out.println("|-> " + s);
	}

	public boolean isReady() {
		return this.ready;
	}

	public boolean loadSkin(Entity e, Skin skin) {
		DebugLog.printLine("TestRenderer: loading skin = " + skin.getID()
				+ "  for: " + e.getEntityName());
		String id = skin.getID();
		// An id of "0" or empty is rejected. The non-short-circuit | evaluates both tests.
		if ((id.equals("0") | id.length() == 0)) {
			DebugLog.debugPrint("Invalid skinID" + id);
			return false;
		} else if (this.loadedSkins.containsKey(id)) {
			DebugLog.debugPrint("Using existing loaded skin");
			skin.setCore((SkinCore) this.loadedSkins.get(id));
			e.setSkin(skin, skin.getID());
			e.skinBound(skin);
			return true;
		} else {
			DebugLog.debugPrint("Loading new SkinCore = " + skin.getID());
			SkinCore newCore = this.loadSkinCore(skin.getID());
			if (newCore == null) {
				DebugLog.debugPrint("Unable to load skincore. Requesting it from the server");
				// On a miss, the skin is stored and server.remove(id) is called only for the first
				// miss of that id; every miss returns false.
				if (!this.pendingSkins.containsKey(id)) {
					this.pendingSkins.put(id, skin);
					this.server.remove(id);
				}

				return false;
			} else {
				DebugLog.debugPrint("Adding skin in list" + id);
				this.loadedSkins.put(id, newCore);
				skin.setCore(newCore);
				e.setSkin(skin, skin.getID());
				e.skinBound(skin);
				return true;
			}
		}
	}

	public SkinCore loadSkinCore(String skinId) {
		if ((skinId == null) || skinId.equals("0")) {
			return null;
		}

		// The skin file is found by appending ".dma" to the id and searching the tree indexed in
		// the constructor.
		String fn = this.skinFinder.find(skinId + ".dma");
		if (fn == null) {
			DebugLog.debugPrint("Skin doesn't exist = " + skinId);
			return null;
		} else {
			File file = new File(fn);
			SkinCore core = null;
			try (BufferedInputStream bostream = new BufferedInputStream(
						new FileInputStream(file), 2000)) {
				// First tries the file as a Java serialized SkinCore. ObjectInputStream throws
				// StreamCorruptedException when the header is not a serialization header, which
				// leads to the raw reader below.
				ObjectInputStream ois = new ObjectInputStream(bostream);
				core = (SkinCore) ois.readObject();
			} catch (ClassNotFoundException e) {
				DebugLog.fatalWithException("Class not found! ", e);
			} catch (StreamCorruptedException e) {
				// Not a serialized object; fall back to the raw skin format
				try (DataInputStream dis = new DataInputStream(new BufferedInputStream(
							new FileInputStream(file)))) {
					core = SkinCore.readSkin(dis);
				} catch (Exception e1) {
					DebugLog.fatalWithException("Error loading animation : ", e1);
				}
			} catch (IOException e) {
				DebugLog.fatalWithException("Error loading animation : ", e);
			}

			// Returns null if the file is missing or any load step failed, after the failure is
			// logged.
			return core;
		}
	}

	public void setLighting(boolean value) {
	}

	public void setWireframe(boolean value) {
	}

	public void setCulling(boolean value) {
	}

	public void setBlending(boolean value) {
	}

	public void setDepthTest(boolean value) {
	}

	public void setVsync(boolean value) {
	}

	public void setQuality(int i) {
	}

	public void setDetailLevel(int i) {
	}

	public void setTextureFiltering(boolean value) {
	}

	public void setSmoothing(boolean value) {
	}

	public void setFullscreen(boolean value) {
	}

	public void setFog(boolean value) {
	}
}
