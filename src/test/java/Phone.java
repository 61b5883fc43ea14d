import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator without a window (each test class runs in its own
 * JVM) and presses keys on its canvas as a player does; the game's own render thread runs the frames.
 */
public class Phone {
	/**
	 * Negative codes are the raw codes for the arrows, fire and soft keys; digit keys are passed
	 * as their characters, so press('0') sends the code of '0'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;
	/**
	 * Kept for the whole JVM; set it back to null only after the MIDlet has ended, so that start()
	 * launches a new one.
	 */
	public static GameCanvas canvas;

	public interface Condition {
		boolean holds();
	}

	public static GameCanvas start() {
		// The emulator is launched once per JVM; later calls just return the cached canvas.
		if (canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader",
					"--resizableDevice", "240", "320", "CMidlet" });
			waitFor("the game canvas", new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(
							MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas;
				}
			}, 20000);
			canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		return canvas;
	}

	/** From the start: presses through the intro and the main menu into a new game (scene 8). */
	public static GameCanvas newGame() {
		start();
		// Kept in an array so the anonymous condition can change it; SOFT_LEFT and FIRE alternate
		// so that whichever key the current intro or menu screen takes gets pressed.
		final int[] i = { 0 };
		waitFor("a new game", new Condition() {
			public boolean holds() {
				if (GameCanvas.state != GameCanvas.STATE_PLAY) {
					press(i[0]++ % 2 == 0 ? SOFT_LEFT : FIRE);
				}
				// Play state alone is not enough, as it can come before scene 8 is loaded.
				return GameCanvas.state == GameCanvas.STATE_PLAY && canvas.gameState.sceneId == 8;
			}
		}, 40000);
		return canvas;
	}

	/** Presses and releases one key, then lets a few frames run. */
	public static void press(int key) {
		down(key);
		frames(2);
		up(key);
		frames(2);
	}

	/**
	 * Presses a key the way the emulator does: through the display's event queue, in turn with
	 * painting; returns once the canvas has taken it.
	 */
	public static void down(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		// Waiting for the queue makes the key reach the canvas before the following frames are
		// counted.
		drainEvents();
	}

	public static void up(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		drainEvents();
	}

	/** Waits until the event queue has run what was put into it so far. */
	static void drainEvents() {
		final boolean[] ran = { false };
		// callSerially runs after the events already queued, so when this flag is set the key
		// event has been handled.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				synchronized (ran) {
					ran[0] = true;
					ran.notifyAll();
				}
			}
		});
		synchronized (ran) {
			// Gives up quietly after 5 seconds; no error is raised here.
			long end = System.currentTimeMillis() + 5000;
			while (!ran[0] && System.currentTimeMillis() < end) {
				try {
					ran.wait(100);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	public static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** Holds a key down for the given number of frames. */
	public static void hold(int key, int count) {
		down(key);
		frames(count);
		up(key);
		frames(2);
	}

	public static void frames(int count) {
		try {
			// A frame is taken as 60 ms, so frames(2) sleeps 120 ms; this is not tied to the
			// render thread.
			Thread.sleep(60L * count);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(String what, Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before any wait, so one that already holds returns at once; a
		// condition that presses keys presses once per frame.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			frames(1);
		}
	}

	public static void waitFor(String what, Condition condition) {
		waitFor(what, condition, 10000);
	}

	/** In-game menu, system tab, 退出游戏, confirm: the main menu; then right to the given entry. */
	public static void toMainMenuEntry(int entry) {
		waitFor("the message to close", new Condition() {
			public boolean holds() {
				return !canvas.gameState.showMessage;
			}
		});
		// Two left soft presses open the in-game menu on the system tab, five downs reach the exit
		// entry, and two more choose it and confirm.
		press(SOFT_LEFT, 2);
		press(DOWN, 5);
		press(SOFT_LEFT, 2);
		waitFor("the main menu", new Condition() {
			public boolean holds() {
				// 2 is the main menu state, the same value that StartAndMenuTest compares as the
				// menu state.
				return GameCanvas.state == 2;
			}
		});
		frames(10);
		// At most seven presses, since the menu has seven entries and wraps; if the entry is not
		// reached, this returns without failing.
		for (int i = 0; i < 7 && canvas.menu.menuIndex != entry; i++) {
			press(RIGHT);
		}
	}
}
