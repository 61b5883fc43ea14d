/*
 * Plays one new game through the map tests in name order, each test continuing from the position
 * the last one left. Positions are in pixels, 16 to a tile. walk holds a key until a condition
 * holds, and walkTo turns that into a stop at a coordinate. The tests check walls and water, a
 * pickup, an NPC prompt, the world map, scene 13, and a return to scene 8, and a second new game
 * checks the pickup again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.engine.TileMap;
import engine.game.item.data.ItemStats;

/**
 * The map, played on one game: scene 8, walking, the pickup, the NPC prompt, the world map and
 * scene 13. Each test goes on from where the one before left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

	static GameCanvas game;

	static Stage player() {
		return game.mapView;
	}

	@BeforeClass
	public static void newGame() {
		game = Phone.newGame();
	}

	/**
	 * Reads one coordinate of unit 0, so walkTo can stop on either axis.
	 */
	interface Position {
		int of();
	}

	static final Position X = new Position() {
		public int of() {
			return player().getX(0);
		}
	};

	static final Position Y = new Position() {
		public int of() {
			return player().getY(0);
		}
	};

	/** Holds a walking key until the condition holds. */
	static void walk(int key, Phone.Condition until) {
		// The key is released in finally, so a timeout does not leave it held for later tests; the
		// 3 frames give the last step time to finish.
		Phone.down(key);
		try {
			Phone.waitFor("the walk", until, 10000);
		} finally {
			Phone.up(key);
			Phone.frames(3);
		}
	}

	/** Walks until the position reaches the value, from below (up) or from above. */
	static void walkTo(int key, final Position p, final int value, final boolean up) {
		walk(key, new Phone.Condition() {
			public boolean holds() {
				// With up set the walk stops at the first position at or above value, otherwise at
				// or below it; stepping past value still ends the walk.
				return up ? p.of() >= value : p.of() <= value;
			}
		});
	}

	static int bagTotal() {
		int n = 0;
		// Only ids 0 to 7 are counted.
		for (int id = 0; id < 8; id++) {
			n += game.gameState.itemBag.countOf(id);
		}
		return n;
	}

	static void waitForScene(final int scene) {
		Phone.waitFor("scene " + scene, new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == GameCanvas.STATE_PLAY && GameState.state == 0
						&& !game.gameState.inWorldMap && game.gameState.sceneId == scene;
			}
		}, 20000);
	}

	/** The scene's script speaks; its speech advances on key 0 and holds the player meanwhile. */
	static void closeSpeech() {
		Phone.waitFor("the script to end", new Phone.Condition() {
			public boolean holds() {
				if (player().inScript) {
					Phone.press('0');
				}
				// Key 0 is pressed on each poll while the script runs, and the wait also lasts
				// until ResourceBundle.busy is clear.
				return !player().inScript && !ResourceBundle.busy;
			}
		}, 20000);
	}

	@Test
	public void a_newGameShowsScene8AndThePlayerWalks() {
		assertEquals(8, game.gameState.sceneId);
		// The start is tile (20, 23), which is pixel (320, 368).
		assertEquals(20 * 16, player().getX(0));
		assertEquals(23 * 16, player().getY(0));
		closeSpeech();
		assertEquals("the opening speech kept the player still", 23 * 16, player().getY(0));
		int viewX = TileMap.originX();
		walkTo(Phone.RIGHT, X, 352, true);
		assertTrue("the view follows", TileMap.originX() > viewX);
		// Key 2 walks up to 7 * 16 + 8 = 120, and 10 more frames held there must not move the
		// player.
		walkTo('2', Y, 7 * 16 + 8, false);
		Phone.hold('2', 10);
		assertEquals("the wall (tile 3) above stops the player", 7 * 16 + 8, player().getY(0));
		walkTo('8', Y, 13 * 16, true);
		walkTo(Phone.LEFT, X, 9 * 16 + 8, false);
		Phone.hold(Phone.LEFT, 10);
		assertEquals("the water (tile 1) stops the player", 9 * 16 + 8, player().getX(0));
	}

	@Test
	public void b_aPickupAddsAnItemOnce() {
		walkTo(Phone.RIGHT, X, 240, true);
		walkTo(Phone.DOWN, Y, 352, true);
		final int before = bagTotal();
		walk(Phone.RIGHT, new Phone.Condition() {
			public boolean holds() {
				// x > 420 also ends the walk, so a pickup that never pays out fails the next
				// assertion instead of timing out.
				return bagTotal() > before || player().getX(0) > 420;
			}
		});
		assertEquals(before + 1, bagTotal());
		assertTrue(game.gameState.itemBag.countOf(game.gameState.pendingItem) > 0);
		assertTrue(game.gameState.showMessage);
		assertEquals("message 19 names the item", ItemStats.text(game.gameState.pendingItem, 1),
				game.gameState.messageText);
		walkTo(Phone.LEFT, X, 330, false);
		// Walking off and back over the same spot must not add a second item.
		walkTo(Phone.RIGHT, X, 400, true);
		assertEquals("it does not pay out again", before + 1, bagTotal());
	}

	@Test
	public void c_anNpcInReachShowsThePrompt() {
		PanelView hud = game.gameState.hudLayer;
		walkTo(Phone.UP, Y, 320, false);
		walkTo(Phone.LEFT, X, 290, false);
		// HUD slot 10 holds kind 180 and is unlocked while the NPC is within reach at x 290;
		// walking to 330 locks it again.
		assertEquals("the prompt", 180, hud.getKind(10));
		assertFalse("the prompt shows", hud.isLocked(10));
		walkTo(Phone.RIGHT, X, 330, true);
		assertTrue("walking away removes it", hud.isLocked(10));
	}

	@Test
	public void d_theExitOpensTheWorldMapAndPlace0EntersScene13() {
		GameState world = game.gameState;
		walk(Phone.DOWN, new Phone.Condition() {
			public boolean holds() {
				return game.gameState.inWorldMap;
			}
		});
		Phone.waitFor("the world map", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == GameCanvas.STATE_PLAY && GameState.state == 0;
			}
		});
		// From place 0, right moves to the neighbour in navTable[0][3]; a second right has no
		// neighbour there, so the cursor stays.
		world.placeCursor = 0;
		Phone.press(Phone.RIGHT);
		assertEquals(world.navTable[0][3], world.placeCursor);
		Phone.press(Phone.RIGHT);
		assertEquals("no neighbour: the cursor stays", world.navTable[0][3], world.placeCursor);
		Phone.press(Phone.FIRE);
		assertTrue("a locked place refuses", world.inWorldMap);
		assertTrue(world.showMessage);
		assertEquals("message 1", "无法进入", world.messageText);
		Phone.press(Phone.LEFT);
		assertEquals(0, world.placeCursor);
		Phone.press(Phone.FIRE);
		waitForScene(13);
		// 19 * 16 + 24 = 328 across; 27 * 16 + 16 - 30 = 418 down.
		assertEquals("entry 4 (side 0): its centre, 30 pixels up", 19 * 16 + 24, player().getX(0));
		assertEquals(27 * 16 + 16 - 30, player().getY(0));
	}

	@Test
	public void e_theViewStopsAtTheMapEdge() {
		Phone.frames(20);
		// After 20 frames the view stops at the bottom edge, so the player is drawn below the
		// screen centre.
		assertEquals(TileMap.getMapHeight() - GameCanvas.screenHeight, TileMap.originY());
		assertTrue("the player is below the centre", player().getY(0) - TileMap.originY() > GameCanvas.screenHeight / 2);
	}

	@Test
	public void f_anExitToAnotherSceneAndACollectedPickupStaysCollected() {
		// Walking up is held until the scene becomes 8; the player arrives at y 418 again.
		walk(Phone.UP, new Phone.Condition() {
			public boolean holds() {
				return game.gameState.sceneId == 8;
			}
		});
		waitForScene(8);
		assertEquals("scene 8, area 0", 27 * 16 + 16 - 30, player().getY(0));
		closeSpeech();
		int before = bagTotal();
		walkTo(Phone.UP, Y, 352, false);
		walkTo(Phone.RIGHT, X, 400, true);
		assertEquals(before, bagTotal());
	}

	/** 退出游戏 to the main menu and 开始游戏: the pickup collected in the first game pays out again. */
	@Test
	public void g_aNewGameFindsThePickupInPlace() {
		// Main menu entry 0, then a new game; the walk back to the pickup must add one item again.
		Phone.toMainMenuEntry(0);
		Phone.newGame();
		closeSpeech();
		int before = bagTotal();
		walkTo(Phone.UP, Y, 352, false);
		walkTo(Phone.RIGHT, X, 400, true);
		assertEquals(before + 1, bagTotal());
	}
}
