import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

import engine.game.task.SlotStore;

/** Saving and loading from the system tab, 继续游戏, and 开始游戏 over a save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	/**
	 * One game is shared by all the tests, which run in name order and build on each other's
	 * saves.
	 */
	static GameCanvas game;
	/** What the save of test 1 holds: tile, money, potions, attr and exp tables, mission and guide. */
	static int savedCol, savedRow, savedMoney, savedPotions, savedMissions, savedGuideKind;
	static int[][] savedAttrs, savedExp;
	static String savedTitle;

	static void deleteSaves() {
		// Saves are the stores named "1111" plus 0 to 2; deleting a store that does not exist
		// throws, and that is ignored.
		for (int i = 0; i < 3; i++) {
			try {
				RecordStore.deleteRecordStore("1111" + i);
			} catch (Exception e) {
				// no such store
			}
		}
	}

	static boolean saveExists() {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores gives null when the MIDlet has no stores at all; only slot 0 is looked
		// for.
		return names != null && Arrays.asList(names).contains("11110");
	}

	@BeforeClass
	public static void newGame() {
		Phone.start();
		// Deleted before the game starts, so t0 finds nothing to read.
		deleteSaves();
		game = Phone.newGame();
		Phone.waitFor("the opening speech to end", new Phone.Condition() {
			public boolean holds() {
				// '0' is pressed once per frame to page through the speech; it is done once a
				// mission has been given and the script has ended.
				Phone.press('0');
				return SlotStore.count() > 0 && !game.mapView.inScript;
			}
		});
	}

	@AfterClass
	public static void cleanUp() {
		deleteSaves();
	}

	static GameState state() {
		return game.gameState;
	}

	/** Opens the system tab on its entry: 0 back, 1 保存, 2 读取, 5 exit to the main menu. */
	static void point(int entry) {
		Phone.waitFor("the message to close", new Phone.Condition() {
			public boolean holds() {
				return !state().showMessage;
			}
		});
		// The first soft key opens the menu and the second goes to the system tab.
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.DOWN, entry);
	}

	static void system(int entry) {
		point(entry);
		Phone.press(Phone.SOFT_LEFT);
	}

	static void closeMenu() {
		Phone.press(Phone.SOFT_RIGHT, 2);
		assertEquals(0, GameState.state);
	}

	/**
	 * Deep copy of the first seven rows, so a snapshot does not follow later changes to the live
	 * tables.
	 */
	static int[][] copy(int[][] table) {
		int[][] c = new int[7][];
		for (int i = 0; i < 7; i++) {
			c[i] = table[i].clone();
		}
		return c;
	}

	/** Spoils the money, the potions and the hero's HP. */
	static void spoil() {
		// Every value differs from what t1 saved (7 against 54321, no potions, 1 HP against 300),
		// so a load that restores nothing fails the checks.
		state().itemBag.setMoney(7);
		state().itemBag.removeItem(3, 100);
		GameConstants.attrTable[0][0] = 1;
	}

	static void assertSavedGameBack() {
		assertEquals(13, state().sceneId);
		// Compared in pixels: t1 stored tile = pixel / TILE_SIZE, so this holds only if the player
		// stood on a tile edge when saving.
		assertEquals(savedCol * GameUtils.TILE_SIZE, game.mapView.getX(0));
		assertEquals(savedRow * GameUtils.TILE_SIZE, game.mapView.getY(0));
		assertEquals(savedMoney, state().itemBag.getMoney());
		assertEquals(savedPotions, state().itemBag.countOf(3));
		assertArrayEquals(savedAttrs, copy(GameConstants.attrTable));
		assertArrayEquals(savedExp, copy(GameConstants.skillTable));
		assertEquals(savedMissions, SlotStore.count());
		assertEquals(savedTitle, GameConstants.missionTitles[0]);
		assertEquals(savedGuideKind, state().pathfinder.targetKind());
		assertTrue(state().pathfinder.enabled);
	}

	/**
	 * 保存 on a phone that cannot store it says so (25); before any save 读取 is refused (27); 保存
	 * is refused in scene 29 (25) and writes nothing.
	 */
	@Test
	public void t0_refusals() {
		// a phone whose record store is full: no store opens
		final RecordStoreManager phone = MIDletBridge.getRecordStoreManager();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(
				RecordStoreManager.class.getClassLoader(), new Class<?>[] { RecordStoreManager.class }, (proxy, method, args) -> {
					// Every store open fails as if the phone were full; all other calls go to the
					// real manager.
					if (method.getName().equals("openRecordStore")) {
						throw new RecordStoreFullException();
					}
					return method.invoke(phone, args);
				}));
		// The real manager is put back even if the check fails, or every later save would fail
		// too.
		try {
			system(1);
			assertEquals("无法保存", state().messageText);
		} finally {
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(phone);
		}
		closeMenu();
		system(2);
		// No save exists yet, because they were deleted before the class started.
		assertEquals("无法读取", state().messageText);
		closeMenu();
		point(1);
		// Scene 29 is set only between pointing at the entry and confirming it, and scene 8 is
		// restored right after.
		state().sceneId = 29;
		Phone.press(Phone.SOFT_LEFT);
		state().sceneId = 8;
		assertEquals("无法保存", state().messageText);
		// Neither refusal may have written a store.
		assertFalse(saveExists());
		closeMenu();
	}

	/** System tab, 保存: message 18 and the save on the phone. */
	@Test
	public void t1_save() {
		// down through scene 8's exit to the world map, and into place 0, scene 13
		Phone.down(Phone.DOWN);
		// DOWN stays held until the world map shows; only then is the key released.
		Phone.waitFor("the world map", new Phone.Condition() {
			public boolean holds() {
				return state().inWorldMap;
			}
		});
		Phone.up(Phone.DOWN);
		Phone.waitFor("the world map", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == GameCanvas.STATE_PLAY && GameState.state == 0;
			}
		});
		Phone.press(Phone.FIRE);
		Phone.waitFor("scene 13", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == GameCanvas.STATE_PLAY && GameState.state == 0 && state().sceneId == 13;
			}
		}, 20000);
		// Steps away from the entrance, so the saved tile is not just where scene 13 starts.
		Phone.hold(Phone.UP, 8);
		// Values set just before saving, so that load and continue have something distinctive to
		// restore.
		state().itemBag.setMoney(54321);
		state().itemBag.addItem(3, 4);
		GameConstants.attrTable[0][0] = 300;
		savedCol = game.mapView.getX(0) / GameUtils.TILE_SIZE;
		savedRow = game.mapView.getY(0) / GameUtils.TILE_SIZE;
		savedMoney = 54321;
		savedPotions = state().itemBag.countOf(3);
		savedAttrs = copy(GameConstants.attrTable);
		savedExp = copy(GameConstants.skillTable);
		savedMissions = SlotStore.count();
		savedTitle = SlotStore.getTitle(0);
		savedGuideKind = state().pathfinder.targetKind();
		assertTrue(savedMissions > 0);
		system(1);
		assertEquals("保存成功", state().messageText);
		assertTrue(saveExists());
		closeMenu();
	}

	/** System tab, 读取, after the save and a walk into scene 8: back at the saved place and state. */
	@Test
	public void t2_load() {
		// Spoiled before leaving the scene, so only a real load can bring the values back.
		spoil();
		// up through scene 13's exit into scene 8
		Phone.down(Phone.UP);
		Phone.waitFor("scene 8", new Phone.Condition() {
			public boolean holds() {
				return state().sceneId == 8;
			}
		});
		Phone.up(Phone.UP);
		Phone.waitFor("scene 8", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == GameCanvas.STATE_PLAY && GameState.state == 0;
			}
		});
		system(2);
		Phone.waitFor("the saved scene", new Phone.Condition() {
			public boolean holds() {
				return GameState.state == 0 && state().sceneId == 13;
			}
		});
		Phone.frames(10);
		assertSavedGameBack();
	}

	/** Out to the main menu, 继续游戏: the saved scene, tile, stats, items and money. */
	@Test
	public void t3_continue() {
		// Moves off the saved tile, so continuing has to put the player back.
		Phone.hold(Phone.RIGHT, 12);
		spoil();
		// Entry 1 of the main menu is 继续游戏.
		Phone.toMainMenuEntry(1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the saved game", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == GameCanvas.STATE_PLAY && GameState.state == 0;
			}
		}, 20000);
		Phone.frames(10);
		assertFalse(game.mapView.inScript);
		assertSavedGameBack();
	}

	/** 开始游戏 over a save warns; back returns to the menu, confirm starts a new game. */
	@Test
	public void t4_newGameOverSave() {
		// Entry 0 is 开始游戏; with a save on the phone it shows a warning first.
		Phone.toMainMenuEntry(0);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		// the warning is up: the menu neither starts nor moves
		assertEquals(2, GameCanvas.state);
		// RIGHT must not move the cursor while the warning is up.
		assertEquals(0, game.menu.menuIndex);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(1, game.menu.menuIndex);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals(2, GameCanvas.state);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("a new game", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == GameCanvas.STATE_PLAY && game.mapView.inScript;
			}
		}, 20000);
		assertEquals(8, state().sceneId);
		// A new game starts at tile 20, 23 with 22000 money and no missions; starting over does
		// not delete the save.
		assertEquals(20 * GameUtils.TILE_SIZE, game.mapView.getX(0));
		assertEquals(23 * GameUtils.TILE_SIZE, game.mapView.getY(0));
		assertEquals(22000, state().itemBag.getMoney());
		assertEquals(0, SlotStore.count());
		assertTrue(saveExists());
	}
}
