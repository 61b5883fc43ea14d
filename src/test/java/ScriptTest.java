import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.engine.TileMap;
import app.engine.script.ScriptHost;
import app.engine.script.ScriptRunner;
import engine.game.task.Pathfinder;
import engine.game.task.SlotStore;

/**
 * The story scripts in one new game, played in order: the opening, its mission and the guide
 * arrow, talking to the old man (answering no, then yes, which changes the scene), then the
 * runner's own rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	static GameCanvas game;
	static ResourceBundle script;

	@BeforeClass
	public static void newGame() {
		game = Phone.newGame();
		// The script state (talking, portrait, choices, panels) is read from the canvas's
		// resources.
		script = game.resources;
	}

	static int column() {
		return game.mapView.getX(0) / GameUtils.TILE_SIZE;
	}

	static int row() {
		return game.mapView.getY(0) / GameUtils.TILE_SIZE;
	}

	/** Walks with the key held until the condition holds. */
	static void walk(int key, Phone.Condition until) {
		Phone.down(key);
		Phone.waitFor("the player to get there", until);
		Phone.up(key);
		Phone.frames(2);
	}

	@Test
	public void a_openingSpeechLocksThePlayerUntilItsPagesAreRead() {
		Phone.waitFor("the opening speech with its portrait, the player locked",
				() -> script.talking && script.portrait != null && game.mapView.inScript);
		assertEquals("清风道长", script.speakerName);
		int x = game.mapView.getX(0);
		// The player is locked while the script runs, so holding LEFT must not move him.
		Phone.hold(Phone.LEFT, 8);
		assertEquals(x, game.mapView.getX(0));
		int page = game.textRenderer.getPage();
		// Each '0' turns one page; the last press closes the speech.
		Phone.press('0');
		assertTrue(script.talking);
		assertEquals(page + 1, game.textRenderer.getPage());
		Phone.press('0');
		Phone.waitFor("the speech to close", () -> !script.talking);
	}

	@Test
	public void b_missionShowsInPanelAndMenuAndGuidesTheArrow() {
		Phone.waitFor("the mission panel", () -> script.missionOpen);
		Phone.press('0');
		Phone.waitFor("the end of the opening", () -> !game.mapView.inScript);
		assertEquals("初入江湖", GameConstants.missionTitles[0]);
		assertEquals("到村中找杂货店老板，买些药品再上路。", GameConstants.missionTexts[0]);
		GameState world = game.gameState;
		// The back key opens the menu; five RIGHTs reach tab 5, two FIREs open its dialog, and
		// three backs return to the map.
		Phone.press(world.backKey);
		Phone.press(Phone.RIGHT, 5);
		assertEquals(5, world.subState);
		Phone.press(Phone.FIRE, 2);
		assertTrue(world.subDialog);
		Phone.press(world.backKey, 3);
		assertEquals(0, world.state);

		assertTrue(world.pathfinder.enabled);
		final int tx = world.pathfinder.targetX(), ty = world.pathfinder.targetY();
		// Result 0 means the target is straight up; it turns to 8, meaning no arrow, once within 2
		// tiles.
		assertEquals(0, world.pathfinder.stepDirection(tx, ty, column(), row(), 2));
		walk(Phone.UP, () -> row() <= ty + 2);
		assertEquals(8, world.pathfinder.stepDirection(tx, ty, column(), row(), 2));
	}

	/** Talks to the old man and answers no: the script reads the answer and keeps the scene. */
	@Test
	public void c_talkingAnsweredNo() {
		// Walks down to row 18, then left until an NPC is selected.
		walk(Phone.DOWN, () -> row() >= 18);
		walk(Phone.LEFT, () -> game.npcView.selectedUnit != -1);
		talkAndAnswer(Phone.DOWN);
		// DOWN moved the cursor to the second answer, which is no.
		assertEquals(1, script.choiceCursor);
		Phone.waitFor("the caption", () -> script.captionOpen);
		Phone.press('0');
		Phone.waitFor("the end of the talk", () -> !game.mapView.inScript && !ResourceBundle.busy);
		assertEquals(8, game.gameState.sceneId);
	}

	/** Answering yes takes the branch whose command 16 changes the scene. */
	@Test
	public void d_talkingAnsweredYesChangesTheScene() {
		// Taken before the scene changes; a new scene must load a different array, not refill this
		// one.
		short[] oldArea = TileMap.getInfo((byte) 0);
		talkAndAnswer(Phone.UP);
		Phone.waitFor("the caption", () -> script.captionOpen);
		Phone.press('0');
		Phone.waitFor("the end of the talk", () -> !game.mapView.inScript && !ResourceBundle.busy);
		assertEquals(13, game.gameState.sceneId);
		assertNotSame(oldArea, TileMap.getInfo((byte) 0));
		int x = game.mapView.getX(0);
		// Moving right shows that the player is unlocked after the talk.
		Phone.hold(Phone.RIGHT, 8);
		assertTrue(game.mapView.getX(0) > x);
	}

	static void talkAndAnswer(int key) {
		Phone.press(Phone.FIRE);
		Phone.waitFor("the old man's speech, the player locked", () -> script.talking && game.mapView.inScript);
		Phone.press('0');
		Phone.waitFor("the yes/no question", () -> script.choiceOpen);
		Phone.press(key);
		Phone.press(Phone.FIRE);
	}

	/**
	 * A command answering false runs again with the same arguments; a query's answer picks the
	 * branch; scenes run from inside a command start at their first line, later ones queue; finish
	 * ends all; a missing plot, label or scene is an error or nothing.
	 */
	@Test
	public void e_runnerRules() throws Exception {
		final StringBuffer log = new StringBuffer();
		final ScriptRunner[] runner = new ScriptRunner[1];
		final int[] calls = { 0 };
		runner[0] = new ScriptRunner(new ScriptHost() {
			public boolean runCommand(int cmd) {
				ScriptRunner r = runner[0];
				log.append(cmd).append(r.stringArg(0)).append(' ');
				if (cmd == 9) {
					r.run("b");
					r.run("c");
				} else if (cmd == 10) {
					r.finish();
				}
				// Command 1 answers false twice and true on its third call, so it runs three times
				// with the same argument; every other command answers true.
				return cmd != 1 || ++calls[0] == 3;
			}

			public int getScriptValue(int id) {
				// A query's value is its id plus its first int argument: "? 5 1 = 6" computes 5 +
				// 1 = 6 and jumps to yes, skipping "2 no".
				return id + runner[0].intArg(0);
			}
		}, false, 3, 5, 5);
		// b runs from its first line as soon as command 9 has run, and c waits behind it; command
		// 10 finishes everything, so "5 after" and "3 never" never run.
		runner[0].prepare("@a\n1 x\n? 5 1 = 6 yes\n2 no\n:yes\n9 go\n3 never\n@b\n4 \"in b\"\n@c\n10 c\n5 after\n");
		runner[0].run("a");
		// Twelve updates are more than the six commands expected.
		for (int i = 0; i < 12; i++) {
			runner[0].update();
		}
		assertEquals("1x 1x 1x 9go 4in b 10c ", log.toString());

		// An unknown scene runs nothing and logs nothing.
		runner[0].run("none");
		runner[0].update();
		assertEquals("1x 1x 1x 9go 4in b 10c ", log.toString());
		try {
			runner[0].load("none");
			fail("a missing plot loaded");
		} catch (IOException expected) {
		}
		try {
			runner[0].prepare("@a\n> nowhere\n");
			fail("a jump to a missing label was taken");
		} catch (IllegalArgumentException expected) {
		}
	}

	/** The arrow's direction: straight while one distance is under half the other, none within 2 tiles. */
	@Test
	public void f_guideArrowDirections() {
		Pathfinder guide = new Pathfinder();
		int[][] cases = { { 1, -5, 0 }, { 5, -4, 1 }, { 5, 2, 2 }, { 4, 5, 3 }, { 0, 3, 4 }, { -5, 5, 5 }, { -3, 0, 6 },
				{ -5, -3, 7 }, { 2, -2, 8 } };
		for (int i = 0; i < cases.length; i++) {
			// The player stands at 20, 9 and the target is offset by the case's first two numbers;
			// the range is 2 tiles.
			assertEquals("case " + i, cases[i][2], guide.stepDirection(20 + cases[i][0], 9 + cases[i][1], 20, 9, 2));
		}
	}

	/**
	 * Missions: giving the current mission again adds no entry, a new load replaces the triggers
	 * and moves the earlier mission to record 1, and an NPC with no trigger finds none.
	 */
	@Test
	public void g_missionEntries() {
		SlotStore.reserve(80, 2, 2);
		SlotStore.load("/mission.dat", 0);
		// Setting the same mission twice must add only one entry.
		SlotStore.setMission(0);
		SlotStore.setMission(0);
		SlotStore.load("/mission.dat", 0);
		// The second load replaces the triggers instead of adding to them; find(10) gives -1 for
		// an NPC with no trigger.
		assertEquals(4, SlotStore.count());
		assertEquals("npc2", SlotStore.sceneAt(SlotStore.find(2)));
		assertEquals(-1, SlotStore.find(10));
		assertEquals("初入江湖", SlotStore.getTitle(1));
	}
}
