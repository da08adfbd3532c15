/*
 * MIDlet entry point whose first start builds the game context, renderer and root entity and
 * launches a worker thread that sets the canvas, starts a tick thread and loops roughly every 10
 * ms until stopped. Each pass drains queued events under GameUtil.lock: keys, suspend, resume and
 * three pointer actions, each a long with the action in the high word and the argument in the low
 * word. When not suspended it then advances the game clock with paused time excluded, fires key
 * repeats, steps the tick list, repaints and loads queued widgets. destroyApp saves the entity
 * tree once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class risk extends MIDlet implements Runnable {
	public int lastEventType;

	public int clockStart;

	/**
	 * Set by destroyApp; the worker checks it each pass and again after the frame step, ending the
	 * thread.
	 */
	public volatile boolean stopped;

	public boolean dirty;

	public boolean wait;

	public int resumeTime;

	public String message;

	public boolean busy;

	/**
	 * -1 means not paused; otherwise startGame uses it to shift clockStart past the paused time.
	 */
	public int pauseStart;

	public boolean fresh;

	/**
	 * Eight-entry event queue; eventCount says how many leading entries are live.
	 */
	public long[] events;

	public volatile boolean resumePending;

	public Thread worker;

	public volatile boolean suspended;

	public int eventCount;

	public boolean resumeOnShow;

	public boolean sound;

	public volatile boolean interrupted;

	public boolean canStart;

	public risk() {
		// Clock values are truncated to int, but the differences taken from them still come out
		// right when the int wraps.
		this.clockStart = (int) System.currentTimeMillis();
		this.pauseStart = -1;
		this.events = new long[8];
		this.busy = false;
		this.fresh = false;
		this.message = "";
		this.dirty = false;
		this.resumeOnShow = false;
		this.lastEventType = -1;
		this.canStart = true;

		GameUtil.midlet = this;
	}

	/**
	 * The stopped guard makes the save run at most once even if destroyApp is called again.
	 */
	public final void destroyApp(boolean unconditional) {
		if (!this.stopped) {
			this.stopped = true;
			ActorController.saveAll(GameUtil.context.root);
		}

	}

	public final void pauseApp() {
		GameUtil.pause(this);
	}

	public final void startApp() {
		this.startGame();
	}

	public final void startGame() {
		// Resuming shifts clockStart by the paused span so the game clock skips it: paused at 5000
		// and resumed at 8000 adds 3000.
		if (this.pauseStart != -1) {
			this.clockStart += (int) System.currentTimeMillis() - this.pauseStart;
			this.pauseStart = -1;
		}

		// Only the first call builds the context and launches the worker; later calls post action
		// 4 when the loop is suspended or interrupted.
		if (this.worker == null && this.canStart) {
			this.worker = new Thread(this);

			GameUtil.context = new GameContext();
			GameUtil.context.core = this;

			int[] size = { 240, 400, 24 };

			GameUtil.renderer = new SpriteRenderer(size);

			GameUtil.context.root = new Entity(4);

			this.worker.start();
		} else {
			if (this.interrupted || this.suspended) {
				ActorController.postEvent(-1, 4, this);
			}
		}
	}

	public void run() {
		GameUtil.canvas = new GameCanvas();
		GameUtil.pendingRedraw = false;
		Display display = Display.getDisplay(this);
		display.setCurrent(GameUtil.canvas);

		// From here on startGame can only take its resume branch.
		this.canStart = false;
		try {
			(new Thread(new TickThread(this))).start();
		} catch (Exception ex) {
		}

		while (!this.stopped) {
			try {
				Thread.sleep(10L);
			} catch (Exception ex) {
			}

			int key;

			synchronized (GameUtil.lock) {
				// Drains oldest first while busy is false; busy is reset once the drain ends.
				while (this.eventCount > 0 && !this.busy) {
					int action;
					long[] queue = this.events;
					synchronized (queue) {
						// each queued entry holds the action in its high word and the argument in its low word
						key = (int) (queue[0] & 4294967295L);
						action = (int) (queue[0] >> 32);
						// Removing the head shifts entries down one; with a single entry the shift
						// is skipped, since eventCount dropping to 0 already empties the queue.
						if (this.eventCount > 1) {
							int j;
							for (j = 0; j < 7; ++j) {
								queue[j] = queue[j + 1];
							}
						}

						--this.eventCount;
					}

					Entity node;
					switch (action) {
						case 0:
							key = GameUtil.toCell(key, GameUtil.canvas);
							// Action 0 dispatches only when the key differs from root.mode, the
							// key the repeat logic below treats as held.
							if (GameUtil.context.root.mode != key) {
								GameUtil.dispatchKey(key, false, GameUtil.context.root);
							}
							break;
						case 1:
							key = GameUtil.toCell(key, GameUtil.canvas);
							GameUtil.dispatchKey(key, true, GameUtil.context.root);
							break;
						case 2:
							// Action 2 stops frame updates by setting suspended, pauses the root
							// if it is not already paused, and sets wait.
							interrupted = false;
							suspended = true;
							node = GameUtil.context.root;
							if (!node.paused) {
								GameUtil.context.root.dirty = true;
								ActorController.setPaused(true, node);
							}

							this.wait = true;
							break;
						case 4:
							// Action 4 stamps resumeTime, which forces redraws for the next 2000
							// ms, and does nothing more unless the loop was suspended.
							this.resumeTime = (int) System.currentTimeMillis();
							this.resumePending = false;
							if (suspended) {
								GameUtil.context.root.dirty = true;

								node = GameUtil.context.root;
								if (node.paused) {
									GameUtil.context.root.dirty = true;

									ActorController.setPaused(false, node);
									ItemBuffer buffer = ActorController.getPointer();

									// The pointer buffer is disabled around cancelPointer and
									// re-enabled after; if it was already disabled it stays so.
									if (buffer.enabled) {
										buffer.enabled = false;

										ActorController.cancelPointer((byte) 0, buffer);

										buffer.enabled = true;
									}
								}

								// Player input follows the sound flag, and sound is refreshed only
								// when it is on.
								boolean status = this.sound;
								ActorController.getPlayerInput().enabled = status;

								if (status) {
									GameUtil.refreshSound(ActorController.getPlayerInput());
								}

								try {
									Thread.sleep(1L);
								} catch (InterruptedException ex) {
								}

								this.suspended = false;
								this.dirty = true;
							}
							break;
						case 5:
							// The argument packs x in the high 16 bits and y in the low 16, so
							// 0x006400C8 gives x 100, y 200.
							short[] point = GameUtil.makePoint((short) (key >>> 16), (short) (key & '\uffff'));
							ItemBuffer pointerBuffer = ActorController.getPointer();

							if (pointerBuffer.enabled) {
								short[] pos = pointerBuffer.positions[0];
								byte samePosition = 0;
								// A pointer position equal to the last recorded one is ignored.
								if (pos[0] == point[0] && pos[1] == point[1]) {
									samePosition = 1;
								}

								if (samePosition == 0) {
									node = ActorController.findAt(point[0], point[1],
											GameUtil.context.root);
									ActorController.copyPoint(point, pointerBuffer.positions[0]);
									Entity capture = pointerBuffer.captured[0];
									int packedPointer = GameUtil.packPointer(point, (byte) 0);

									// When the entity under the pointer changes, the old capture
									// gets event -115 first and the new entity becomes the
									// capture; the entity under the pointer then gets -116.
									if (node != capture) {
										ActorController.dispatchAll(capture,
												(byte) -115, packedPointer, (byte) 2,
												pointerBuffer);

										pointerBuffer.captured[0] = node;
									}

									ActorController.dispatchAll(node, (byte) -116, packedPointer,
											(byte) 0, pointerBuffer);
								}
							}
							break;
						case 6:
							point = GameUtil.makePoint((short) (key >>> 16),
									(short) (key & '\uffff'));
							pointerBuffer = ActorController.getPointer();

							if (pointerBuffer.enabled) {
								// Action 6 sends -118 to the captured entity and clears the
								// capture.
								ActorController.dispatchAll(pointerBuffer.captured[0], (byte) -118,
										GameUtil.packPointer(point, (byte) 0), (byte) 0,
										pointerBuffer);
								pointerBuffer.captured[0] = null;
							}
							break;
						case 7:
							point = GameUtil.makePoint((short) (key >>> 16),
									(short) (key & '\uffff'));
							pointerBuffer = ActorController.getPointer();

							if (pointerBuffer.enabled) {
								// Action 7 records the position, captures the entity found there
								// and sends it -117.
								ActorController.copyPoint(point, pointerBuffer.positions[0]);
								pointerBuffer.captured[0] = ActorController.findAt(point[0], point[1],
										GameUtil.context.root);

								ActorController.dispatchAll(pointerBuffer.captured[0],
										(byte) -117, GameUtil.packPointer(point, (byte) 0),
										(byte) 0, pointerBuffer);
							}
					}
				}

				this.busy = false;
			}

			// A deferred start runs only once the canvas is actually shown.
			if (this.resumeOnShow && GameUtil.canvas.isShown()) {
				this.resumeOnShow = false;
				this.startGame();
			}

			if (!this.suspended) {
				key = (int) System.currentTimeMillis();
				synchronized (GameUtil.lock) {
					GameCanvas gameCanvas = GameUtil.canvas;
					// While paused the clock stays frozen at the pause moment; otherwise it is
					// wall time minus clockStart.
					int now = this.pauseStart == -1 ? (int) System
							.currentTimeMillis() - this.clockStart
							: this.pauseStart - this.clockStart;
					int frameTime = now;
					int delta = now - gameCanvas.frameTick;
					// Only a positive delta below getMaxFrameStep steps the frame; a zero,
					// backwards or oversized jump skips it, yet frameTick still moves, so the next
					// delta counts from now.
					if (delta > 0 && delta < ActorController.getMaxFrameStep()) {
						Entity root = GameUtil.context.root;
						int heldKey = root.mode;
						int repeatTime = root.tickCount;

						// Integer.MAX_VALUE in tickCount becomes -350, so the first repeat needs
						// more than 500 ms of accumulated delta and later ones more than 150 ms
						// each.
						if (heldKey != 0) {
							if (repeatTime == Integer.MAX_VALUE) {
								repeatTime = -350;
							} else {
								repeatTime += delta;
								if (repeatTime > 150) {
									int event;
									// A nonzero keyCommands entry replaces the raw key as the
									// repeated event.
									if (root.keyCommands[heldKey] != 0) {
										event = root.keyCommands[heldKey];
									} else {
										event = heldKey;
									}

									ActorController.dispatchEvent(
											root.focus,
											-119,
											event, root.focus);
									repeatTime = 0;
								}
							}
						}

						root.tickCount = repeatTime;
						GameUtil.advanceFrame(frameTime, delta, root.tickList);
					}

					gameCanvas.frameTick = frameTime;
					GameUtil.pendingRedraw = true;
				}

				// Stopping during the frame step ends the thread before painting.
				if (this.stopped) {
					return;
				}

				// key now holds the current time; for 2000 ms after a resume every pass forces a
				// redraw.
				if (key - this.resumeTime < 2000) {
					GameUtil.pendingRedraw = true;
					GameUtil.context.root.dirty = true;
				}

				if (GameUtil.pendingRedraw && GameUtil.context.root.dirty) {
					GameUtil.canvas.repaint();

					try {
						// Exceptions from serviceRepaints are ignored so the loop keeps running.
						GameUtil.canvas.serviceRepaints();
					} catch (Exception ex) {
					}
				}

				synchronized (GameUtil.lock) {
					Vector messages = GameUtil.context.loadQueue;
					// Widgets load in queue order; one that isComplete reports unfinished stays at
					// the head and ends this pass, holding back those behind it until a later
					// pass.
					while (!messages.isEmpty()) {
						WidgetNode widget = (WidgetNode) messages
								.elementAt(0);
						GameUtil.loadNow(widget);
						if (!ActorController.isComplete(widget)) {
							break;
						}
						messages.removeElement(widget);
					}
				}
			}
		}

	}
}
