/*
 * A test driver thread that makes the server's player mind act at random once the client has a
 * locale and reports ready. Each pass picks one action: a chat line, a forward walk with a
 * wobbling yaw and a jump, a turn, or a yaw wiggle. Walks and turns take two passes: one starts
 * the action and sets a queued flag, and the next pass completes it. A dead mind shows reset text
 * and clears both flags. After it has been active, losing the locale or readiness ends the
 * process; before that it polls once a second.
 */
package muse.client.view.test;

import muse.client.ClientListener;
import muse.client.ClientUiController;
import muse.client.MuseClientServer;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.util.TimeKeeper;

// Drives the local player with random movements for testing
public class MindController implements Runnable {
	private PlayerMind mind;
	private MuseClientServer server;
	private ClientListener client;
	private boolean active = false;
	private boolean moveQueued = false;
	private boolean turnQueued = false;
	private float jumpForce[] = new float[3];
	private float rotation[] = new float[3];
	private float turnRate = 90.0F;

	public MindController(MuseClientServer server, ClientUiController ui) {
		this.server = server;
		this.client = (ClientListener) ui;
	}

	/**
	 * The method is synchronized, so it holds this object's monitor, which the wait(1000L) below
	 * requires.
	 */
	public synchronized void run() {
		Thread.currentThread().setName("TestMind");
		long waitTime = 0L;

		try {
			Thread.sleep(5000L);
		} catch (Exception e) {
		}

		while (true) {
			LocaleBody locale = this.client.getLocale();
			if (locale != null && this.client.isReady()) {
				this.mind = this.server.getPlayerMind();
				this.active = true;
				if (!this.mind.isAlive()) {
					this.client.showLoadingText(".reset");

					try {
						Thread.sleep(5000L);
					} catch (Exception e) {
					}

					this.turnQueued = false;
					this.moveQueued = false;
				} else {
					if (!this.turnQueued) {
						// With nothing queued the pause is 1000–5000 ms. A queued turn uses
						// 500–1500 ms, so the reverse turn follows soon.
						waitTime = 1000L + (long) (Math.random() * 4000.0D);
					} else {
						waitTime = 500L + (long) (Math.random() * 1000.0D);
					}

					try {
						Thread.sleep(waitTime);
					} catch (Exception e) {
					}

					if (this.moveQueued) {
						// Second half of a queued walk: moveForward is called with false after the
						// true call that queued it.
						locale.moveForward(this.mind, false);
						this.moveQueued = false;
					} else if (this.turnQueued) {
						// Negating the yaw reverses the queued turn. For example, case 2 applied
						// -90, so this applies +90.
						this.rotation[1] *= -1.0F;
						locale.applyRotation(this.mind, this.rotation);
						this.turnQueued = false;
					} else {
						// Math.round of 0..10 gives 0 and 10 half the weight of the other values.
						// Values 1 and 10 match no case, so that pass does nothing. Cases 6–9
						// together cover about 40% of passes.
						switch ((int) Math.round(Math.random() * 10.0D)) {
						case 0:
							this.mind.sendMessage("Hello - I\'m a moron!");
							break;
						case 6:
						case 7:
						case 8:
						case 9:
							this.moveQueued = true;
							locale.moveForward(this.mind, true);
							this.rotation[0] = 0.0F;
							// A random yaw in [-15, 15) is applied 20 times at 100 ms intervals,
							// about two seconds of steering.
							this.rotation[1] = (float) Math.random() * 30.0F - 15.0F;

							for (int i = 0; i < 20; ++i) {
								locale.applyFixedRotation(this.mind, this.rotation);

								try {
									Thread.sleep(100L);
								} catch (Exception e) {
								}
							}

							this.jumpForce[0] = 0.0F;
							// Only index 1 of the force vector is non-zero, at 500.
							this.jumpForce[1] = 500.0F;
							this.jumpForce[2] = 0.0F;
							locale.applyForce(this.mind, this.jumpForce, (byte) 21);
							this.mind.setAnimation("JUMP", false, TimeKeeper.getGameTime());
							break;
						case 2:
							this.turnQueued = true;
							this.rotation[1] = -this.turnRate;
							locale.applyRotation(this.mind, this.rotation);
							break;
						case 3:
						case 4:
							this.rotation[0] = 0.0F;
							this.rotation[1] = (float) Math.random() * 30.0F - 15.0F;

							for (int i = 0; i < 20; ++i) {
								if (i == 10) {
									// At the halfway point the sign flips, so the last ten steps
									// turn back by the same amount as the first ten.
									this.rotation[1] *= -1.0F;
								}

								locale.applyFixedRotation(this.mind, this.rotation);

								try {
									Thread.sleep(100L);
								} catch (Exception e) {
								}
							}
							break;
						case 5:
							this.turnQueued = true;
							this.rotation[1] = this.turnRate;
							locale.applyRotation(this.mind, this.rotation);
						}
					}
				}
				// Skips the exit check and the one-second wait while the world is usable.
				continue;
			}

			// The world was active before and is gone now
			if (this.active) {
				System.exit(1);
			}

			try {
				this.wait(1000L);
			} catch (Exception e) {
			}
		}
	}
}
