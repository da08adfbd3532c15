import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class risk extends MIDlet implements Runnable {
	public int lastKey;

	public int elapsed;

	public volatile boolean stopped;

	public boolean dirty;

	public boolean wait;

	public int lastInput;

	public String message;

	public boolean busy;

	public int pauseStart;

	public boolean fresh;

	public long[] keys;

	public volatile boolean ready;

	public Thread worker;

	public volatile boolean suspended;

	public int pending;

	public boolean needRepaint;

	public boolean sound;

	public volatile boolean interrupted;

	public boolean canStart;

	public risk() {
		this.elapsed = (int) System.currentTimeMillis();
		this.pauseStart = -1;
		this.keys = new long[8];
		this.busy = false;
		this.fresh = false;
		this.message = "";
		this.dirty = false;
		this.needRepaint = false;
		this.lastKey = -1;
		this.canStart = true;

		Game.midlet = this;
		Game.app = this;
	}

	public final void destroyApp(boolean unconditional) {
		if (!this.stopped) {
			this.stopped = true;
			Engine.refresh(Game.rootEntity);
		}

	}

	public final void pauseApp() {
		Game.pauseGame(this);
	}

	public final void startApp() {
		this.startGame();
	}

	public final void startGame() {
		if (this.pauseStart != -1) {
			this.elapsed += (int) System.currentTimeMillis() - this.pauseStart;
			this.pauseStart = -1;
		}

		if (this.worker == null && this.canStart) {
			this.worker = new Thread(this);

			Game.context = new GameContext();
			Game.context.core = this;

			int[] CANVAS = { 240, 400, 24 };

			SpriteRenderer screen = new SpriteRenderer(CANVAS);

			Game.renderer = null;
			Game.renderer = screen;

			Game.rootEntity = new Entity(4);

			this.worker.start();
		} else {
			if (this.interrupted || this.suspended) {
				Engine.postEvent(-1, 4, this);
			}
		}
	}

	public void run() {
		Game.canvas = new GameCanvas();
		Game.repaintNeeded = false;
		Display canvas = Display.getDisplay(this);
		canvas.setCurrent(Game.canvas);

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

			synchronized (Game.lock) {
				while (this.pending > 0 && !this.busy) {
					int action;
					long[] data = this.keys;
					synchronized (data) {
						// each queued entry holds the action in its high word and the argument in its low word
						key = (int) (data[0] & 4294967295L);
						action = (int) (data[0] >> 32);
						if (this.pending > 1) {
							int j;
							for (j = 0; j < 7; ++j) {
								data[j] = data[j + 1];
							}
						}

						--this.pending;
					}

					Entity node;
					switch (action) {
						case 0:
							key = Game.toCell(key, Game.canvas);
							if (Game.rootEntity.mode != key) {
								Game.switchMode(key, false, Game.rootEntity);
							}
							break;
						case 1:
							key = Game.toCell(key, Game.canvas);
							Game.switchMode(key, true, Game.rootEntity);
							break;
						case 2:
							interrupted = false;
							suspended = true;
							node = Game.context.root;
							if (!node.paused) {
								Game.context.root.dirty = true;
								Engine.setFocused(true, node);
							}

							this.wait = true;
							break;
						case 4:
							this.lastInput = (int) System.currentTimeMillis();
							this.ready = false;
							if (suspended) {
								Game.context.root.dirty = true;

								node = Game.context.root;
								if (node.paused) {
									Game.context.root.dirty = true;

									Engine.setFocused(false, node);
									ItemBuffer buffer = Engine.getBuffer();

									if (buffer.flagB) {
										buffer.flagB = false;

										Engine.resetSlots((byte) 0, buffer);

										buffer.flagB = true;
									}
								}

								Engine.getTempBuffer();
								boolean status = this.sound;
								Engine.getTempBuffer().flag = status;

								if (status) {
									Game.refreshSound(Engine.getTempBuffer());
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
							short[] point = Game.decodePoint((short) (key >>> 16), (short) (key & '\uffff'));
							ItemBuffer pointerBuffer = Engine.getBuffer();

							if (pointerBuffer.flagB) {
								short[] pos = pointerBuffer.slots[0];
								byte flag = 0;
								if (pos[0] == point[0] && pos[1] == point[1]) {
									flag = 1;
								}

								if (flag == 0) {
									node = Engine.findAt(point[0], point[1],
											Game.context.root);
									Engine.copyPoint(point, pointerBuffer.slots[0]);
									Entity capture = pointerBuffer.entities[0];
									int dirtied = Game.cellIndex(point, (byte) 0);

									if (node != capture) {
										Engine.applyToGroup(capture,
												(byte) -115, dirtied, (byte) 2,
												pointerBuffer);

										pointerBuffer.entities[0] = node;
									}

									Engine.applyToGroup(node, (byte) -116, dirtied,
											(byte) 0, pointerBuffer);
								}
							}
							break;
						case 6:
							point = Game.decodePoint((short) (key >>> 16),
									(short) (key & '\uffff'));
							pointerBuffer = Engine.getBuffer();

							if (pointerBuffer.flagB) {
								Engine.applyToGroup(pointerBuffer.entities[0], (byte) -118,
										Game.cellIndex(point, (byte) 0), (byte) 0,
										pointerBuffer);
								pointerBuffer.entities[0] = null;
							}
							break;
						case 7:
							point = Game.decodePoint((short) (key >>> 16),
									(short) (key & '\uffff'));
							pointerBuffer = Engine.getBuffer();

							if (pointerBuffer.flagB) {
								Engine.copyPoint(point, pointerBuffer.slots[0]);
								pointerBuffer.entities[0] = Engine.findAt(point[0], point[1],
										Game.context.root);

								Engine.applyToGroup(pointerBuffer.entities[0],
										(byte) -117, Game.cellIndex(point, (byte) 0),
										(byte) 0, pointerBuffer);
							}
					}
				}

				this.busy = false;
			}

			if (this.needRepaint && Game.canvas.isShown()) {
				this.needRepaint = false;
				this.startGame();
			}

			if (!this.suspended) {
				key = (int) System.currentTimeMillis();
				synchronized (Game.lock) {
					GameCanvas ca = Game.canvas;
					int now = this.pauseStart == -1 ? (int) System
							.currentTimeMillis() - this.elapsed
							: this.pauseStart - this.elapsed;
					int frameTime = now;
					int delta = now - ca.frameTick;
					if (delta > 0 && delta < Engine.getCounter()) {
						Entity root = Game.context.root;
						int timer = root.mode;
						int blink = root.tickCount;

						if (timer != 0) {
							if (blink == Integer.MAX_VALUE) {
								blink = -350;
							} else {
								blink += delta;
								if (blink > 150) {
									int event;
									if (root.data[timer] != 0) {
										event = root.data[timer];
									} else {
										event = timer;
									}

									Engine.dispatchEvent(
											root.sibling,
											-119,
											event, root.sibling);
									blink = 0;
								}
							}
						}

						root.tickCount = blink;
						Game.advanceFrame(frameTime, delta, root.next);
					}

					ca.frameTick = frameTime;
					Game.repaintNeeded = true;
				}

				if (this.stopped) {
					return;
				}

				if (key - this.lastInput < 2000) {
					Game.repaintNeeded = true;
					Game.context.root.dirty = true;
				}

				if (Game.repaintNeeded && Game.context.root.dirty) {
					Game.canvas.repaint();

					try {
						Game.canvas.serviceRepaints();
					} catch (Exception ex) {
					}
				}

				synchronized (Game.lock) {
					Vector messages = Game.context.messages;
					while (!messages.isEmpty()) {
						WidgetNode widget = (WidgetNode) messages
								.elementAt(0);
						Game.handleMessage(widget);
						if (!Engine.isComplete(widget)) {
							break;
						}
						messages.removeElement(widget);
					}
				}
			}
		}

	}
}
