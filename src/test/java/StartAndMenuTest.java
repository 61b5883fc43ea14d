/*
 * Starts the MIDlet and plays it from the intro through the main menu, pause and exit with Phone
 * key presses. The menu's current screen is read from MainMenuScreen's state field by reflection,
 * and arrows and images are checked by painting the menu off screen and sampling pixels. Tests run
 * in name order and share one game, so each expects the menu index the previous one left; for
 * example, g expects index 2 from f. h and i build LogoScreen and ChatBox directly, apart from the
 * running game. y ends and restarts the MIDlet, and z ends it for good.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import engine.ui.text.ChatBox;

/**
 * Start-up and the main menu, played from the start like a player: the intro, the menu and its
 * screens, the pause screen, then the exit (last, as it ends the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest {
	// MainMenuScreen states
	static final int PRESS_KEY = 2, MENU = 3, SETTINGS = 4, HELP = 5, ABOUT = 6, MORE = 7, EXIT = 12;
	static GameCanvas game;

	@BeforeClass
	public static void startPhone() {
		game = Phone.start();
	}

	static int menuState() {
		try {
			// getDeclaredField with setAccessible reads the field whatever its access; getByte
			// needs the field to be declared byte.
			Field f = MainMenuScreen.class.getDeclaredField("state");
			f.setAccessible(true);
			return f.getByte(game.menu);
		} catch (Exception e) {
			// Wraps the checked reflection exceptions so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** The colour at x, y of the menu screen as it paints now. */
	static int pixel(int x, int y) {
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Paints a fresh frame off screen, so the sample shows the current state and not the last
		// displayed frame.
		game.menu.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so results compare directly with 0xffffff.
		return rgb[0] & 0xffffff;
	}

	static void choose(int index) {
		// Seven entries wrap, so seven RIGHT presses reach any index; the assert fails if the
		// index is still not reached.
		for (int i = 0; i < 7 && game.menu.menuIndex != index; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(index, game.menu.menuIndex);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void a_startIntroSoundChoiceThenPressKeyOpensMenu() {
		Phone.waitFor("the intro", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == GameCanvas.STATE_MENU && menuState() == 0;
			}
		}, 30000);
		// ready stays false until the sound prompt is answered.
		assertFalse(GameCanvas.ready);
		Phone.waitFor("the sound prompt to take the left soft key", new Phone.Condition() {
			public boolean holds() {
				// Pressed on every poll, since keys pressed before the prompt appears are ignored
				// (see h).
				Phone.press(Phone.SOFT_LEFT);
				return GameCanvas.ready;
			}
		});
		assertTrue(game.menu.soundOn);
		Phone.waitFor("the end of the intro", new Phone.Condition() {
			public boolean holds() {
				return menuState() == PRESS_KEY;
			}
		}, 20000);
		assertTrue("the sound choice became the music setting", GameCanvas.musicEnabled);
		Phone.press('7');
		assertEquals(MENU, menuState());
		assertEquals(0, game.menu.menuIndex);
	}

	@Test
	public void b_menuMovesThroughSevenEntriesAndWraps() {
		// From index 0, LEFT wraps to 6 and RIGHT wraps 6 back to 0; '6' and '4' move the same
		// ways, and UP leaves the index alone.
		Phone.press(Phone.LEFT);
		assertEquals(6, game.menu.menuIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(0, game.menu.menuIndex);
		Phone.press(Phone.RIGHT, 6);
		assertEquals(6, game.menu.menuIndex);
		Phone.press('6');
		assertEquals(0, game.menu.menuIndex);
		Phone.press('4');
		assertEquals(6, game.menu.menuIndex);
		Phone.press(Phone.UP);
		assertEquals(6, game.menu.menuIndex);
	}

	@Test
	public void c_helpShowsPagesWithArrowsAndBackReturns() {
		choose(3);
		assertEquals(HELP, menuState());
		ChatBox text = game.textRenderer;
		// White at (120, 281) is the down arrow and white at (120, 272) the up arrow.
		assertEquals("down arrow", 0xffffff, pixel(120, 281));
		assertNotEquals("no up arrow on page 1", 0xffffff, pixel(120, 272));
		int count = text.getPageCount();
		assertTrue(count > 2);
		assertEquals(1, text.getPage());
		Phone.press(Phone.DOWN);
		assertEquals(2, text.getPage());
		assertEquals("up arrow", 0xffffff, pixel(120, 272));
		// Pressing count times from page 2 overshoots, yet the page stops at count instead of
		// wrapping.
		Phone.press('8', count);
		assertEquals(count, text.getPage());
		assertNotEquals("no down arrow on the last page", 0xffffff, pixel(120, 281));
		Phone.press(Phone.UP);
		assertEquals(count - 1, text.getPage());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(MENU, menuState());
	}

	@Test
	public void d_aboutStartsAtPageOneAndBackReturns() {
		choose(4);
		assertEquals(ABOUT, menuState());
		assertNotEquals("one page, no down arrow", 0xffffff, pixel(120, 281));
		// Help ended on page count - 1, but About opens at page 1.
		assertEquals("the help page is not kept", 1, game.textRenderer.getPage());
		assertEquals(1, game.textRenderer.getPageCount());
		Phone.press(Phone.DOWN);
		assertEquals(1, game.textRenderer.getPage());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(MENU, menuState());
	}

	@Test
	public void e_settingsConfirmTogglesMusicAndItsImage() {
		choose(5);
		assertEquals(SETTINGS, menuState());
		boolean music = GameCanvas.musicEnabled;
		// The pixel at (120, 160) lies on the image that shows the music setting.
		int image = pixel(120, 160);
		Phone.press(Phone.FIRE);
		assertEquals(!music, GameCanvas.musicEnabled);
		assertNotEquals(image, pixel(120, 160));
		// '5' toggles like FIRE, so two toggles restore both the flag and the image.
		Phone.press('5');
		assertEquals(music, GameCanvas.musicEnabled);
		assertEquals(image, pixel(120, 160));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(MENU, menuState());
	}

	@Test
	public void f_moreGamesPromptAndBackReturns() {
		choose(2);
		assertEquals(MORE, menuState());
		Phone.press(Phone.DOWN);
		assertEquals(MORE, menuState());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(MENU, menuState());
	}

	@Test
	public void g_hiddenCanvasPausesAndAKeyReturns() {
		game.hideNotify();
		// Two hideNotify calls in a row still leave a single pause, state 0.
		game.hideNotify();
		assertEquals(0, GameCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals("keys wait until the canvas shows again", 0, GameCanvas.state);
		game.showNotify();
		// After showNotify, one key returns to the menu at the index f left, 2.
		Phone.press(Phone.FIRE);
		assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
		assertEquals(MENU, menuState());
		assertEquals(2, game.menu.menuIndex);
	}

	@Test
	public void g_resumeAfterPauseAppKeepsTheGameGoing() throws Exception {
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// pauseApp then startApp, through the emulator's MIDlet bridge; ten frames then let the
		// game run before '7'.
		midlet.pauseApp();
		midlet.startApp();
		Phone.frames(10);
		Phone.press('7');
		assertEquals(GameCanvas.STATE_MENU, GameCanvas.state);
		assertEquals(MENU, menuState());
	}

	@Test
	public void h_introKeysWaitForThePromptAndChooseSound() {
		Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		LogoScreen on = new LogoScreen(GameCanvas.screenWidth, GameCanvas.screenHeight, -1, true, true);
		LogoScreen off = new LogoScreen(GameCanvas.screenWidth, GameCanvas.screenHeight, -1, true, true);
		// Before the prompt, handleSoftKey returns false and phase stays 0.
		assertFalse(off.handleSoftKey(-6, -6, -7, 8, 53));
		assertEquals("keys before the prompt are ignored", 0, off.phase);
		// Seventeen paints bring both screens to the prompt, where the returned boolean is the
		// sound choice and phase moves to 1.
		for (int i = 0; i < 17; i++) {
			on.paint(screen.getGraphics());
			off.paint(screen.getGraphics());
		}
		assertTrue("Enter turns sound on", on.handleSoftKey(8, -6, -7, 8, 53));
		assertFalse("the right soft key turns it off", off.handleSoftKey(-7, -6, -7, 8, 53));
		assertEquals(1, on.phase);
		assertEquals(1, off.phase);
	}

	@Test
	public void i_textWrapsBreaksAndPagesWithinBounds() {
		Font font = Font.getFont(0, 0, 8);
		ChatBox box = new ChatBox(font, 0, 0);
		// #r breaks the text into five lines, and height 50 holds two lines a page, so there are 3
		// pages.
		box.setText("a#rb#rc#rd#re", 100, 50, false, 0, 0xffffff);
		assertEquals("#r breaks, two lines a page", 3, box.getPageCount());
		box.scrollUp();
		assertEquals(1, box.getPage());
		// advance is false before the last page and true on it, once isDone holds.
		assertFalse(box.advance());
		box.scrollDown();
		box.scrollDown();
		assertEquals(3, box.getPage());
		assertTrue(box.isDone());
		assertTrue(box.advance());
		box.setText("x", 100, 50, false, 0, 0xffffff);
		// setText after the last page keeps the old count; open() resets the box.
		assertEquals("kept until reset", 3, box.getPageCount());
		box.open();
		assertTrue(box.isReady());
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			line.append('中');
		}
		// Height 25 holds one line a page, so pages are 20 divided by perLine, rounded up: a
		// 12-pixel glyph gives perLine 5 and 4 pages.
		int perLine = 60 / font.charWidth('中');
		box.setText(line.toString(), 60, 25, false, 0, 0xffffff);
		assertEquals(1, box.getPage());
		assertEquals((20 + perLine - 1) / perLine, box.getPageCount());
	}

	@Test
	public void y_moreGamesConfirmEndsTheMidlet() {
		choose(2);
		// FIRE confirms the More-games prompt, which ends the MIDlet.
		Phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", new Phone.Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof CMidlet);
			}
		});
		// Clearing the canvas makes Phone.start build a new game, which z then uses.
		Phone.canvas = null;
		game = Phone.start();
		Phone.waitFor("the menu again", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == GameCanvas.STATE_MENU && menuState() == MENU;
			}
		}, 30000);
	}

	@Test
	public void z_exitConfirmsTwiceThenASoftKeyEndsTheMidlet() {
		choose(6);
		assertEquals(EXIT, menuState());
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("back returns", MENU, menuState());
		// The index is still 6, so the first FIRE reopens the exit screen and the second moves on
		// to its second screen; the MIDlet keeps running until SOFT_RIGHT.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals("the second screen", 1, LogoScreen.exitState);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof CMidlet);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the MIDlet to end", new Phone.Condition() {
			public boolean holds() {
				return !(MIDletBridge.getCurrentMIDlet() instanceof CMidlet);
			}
		});
	}
}
