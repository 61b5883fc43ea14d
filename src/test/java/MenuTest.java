import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu, tab by tab, played on one new game; the system tab's exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GameCanvas c;
	static GameState g;

	@BeforeClass
	public static void newGame() {
		c = Phone.newGame();
		g = c.gameState;
		// The opening speech runs first; it moves the story on to stage 1.
		Phone.waitFor("the opening", new Phone.Condition() {
			public boolean holds() {
				// Key 0 is pressed on every poll until the speech moves the stage on.
				Phone.press('0');
				return g.stageId > 0;
			}
		}, 30000);
		talkThrough();
		// A beast from the trainer (his script, as the NPC runs it) makes a second member.
		c.resources.loadScript("t_npc");
		c.resources.runScene("npc3");
		Phone.waitFor("the recruit screen", new Phone.Condition() {
			public boolean holds() {
				Phone.press('0');
				// State 6 is the recruit screen.
				return GameState.state == 6;
			}
		});
		Phone.press(Phone.FIRE, 2);
		assertEquals(2, GameConstants.memberCount);
		Phone.press(Phone.SOFT_RIGHT);
		talkThrough();
	}

	static void talkThrough() {
		Phone.waitFor("the script to end", new Phone.Condition() {
			public boolean holds() {
				Phone.press('0');
				return !c.mapView.inScript && !g.inputLocked && GameState.state == 0;
			}
		}, 30000);
	}

	/** Opens the menu from the world with the right soft key on tab n and enters it. */
	static void tab(int n) {
		toWorld();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.RIGHT, n);
		Phone.press(Phone.FIRE);
		// Entering a tab makes the cursor active.
		assertTrue(g.cursorActive);
	}

	static void toWorld() {
		waitMessage();
		Phone.waitFor("the world", new Phone.Condition() {
			public boolean holds() {
				// The right soft key closes one layer on each poll until the world shows.
				if (GameState.state == 0) {
					return true;
				}
				Phone.press(Phone.SOFT_RIGHT);
				return false;
			}
		});
	}

	static void waitMessage() {
		Phone.waitFor("the message to close", new Phone.Condition() {
			public boolean holds() {
				return !g.showMessage;
			}
		});
	}

	/** Confirms and returns the message the game shows. */
	static String confirm() {
		waitMessage();
		Phone.press(Phone.FIRE);
		// null when the confirm brings up no message.
		return g.showMessage ? g.messageText : null;
	}

	/** Uses the bag's item id on the first member from the items tab; returns the message. */
	static String use(final int id) {
		tab(2);
		Phone.press(Phone.FIRE);
		Phone.waitFor("item " + id, new Phone.Condition() {
			public boolean holds() {
				if (g.itemBag.getSelectedItem() == id) {
					return true;
				}
				Phone.press(Phone.DOWN);
				return false;
			}
		});
		Phone.press(Phone.FIRE, 2);
		// Sub-state 9 is where the item's target is chosen.
		assertEquals(9, g.subState);
		return confirm();
	}

	static int[] member(int row) {
		return GameConstants.attrTable[row];
	}

	@Test
	public void a_statusShowsMembersAndSwitches() {
		tab(0);
		assertEquals(0, g.subState);
		// order maps a cursor position to a row of attrTable.
		assertEquals(0, GameConstants.order[g.menuCursor]);
		assertEquals(1, member(0)[10]);
		assertEquals(120, member(0)[1]);
		Phone.press(Phone.RIGHT);
		assertEquals(3, GameConstants.order[g.menuCursor]);
		assertTrue(member(3)[49] > 0);
		Phone.press(Phone.LEFT);
		assertEquals(0, g.menuCursor);
	}

	@Test
	public void c_equipRefusesWrongSlot() {
		tab(1);
		Phone.press(Phone.FIRE);
		assertEquals(124, g.itemBag.getSelectedItem());
		assertEquals("位置不符", confirm());
		assertEquals(109, member(0)[33]);
		assertEquals(1, g.itemBag.countOf(124));
	}

	@Test
	public void b_equipTakesFromBagAndSwapReturns() {
		tab(1);
		int attack = member(0)[39];
		Phone.press(Phone.FIRE);
		assertTrue(g.equipMode);
		assertEquals(109, g.itemBag.getSelectedItem());
		assertEquals("装备成功", confirm());
		assertEquals(109, member(0)[33]);
		assertEquals(0, g.itemBag.countOf(109));
		// Item 109 adds 8 attack.
		assertEquals(attack + 8, member(0)[39]);
		// The helmet in the bag replaces the worn one, which goes back into the bag.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(125, g.itemBag.getSelectedItem());
		int guard = member(0)[40];
		assertEquals("装备成功", confirm());
		assertEquals(125, member(0)[34]);
		assertEquals(1, g.itemBag.countOf(124));
		assertEquals(0, g.itemBag.countOf(125));
		// Taking off 124 removes 2 guard and wearing 125 adds 5.
		assertEquals(guard - 2 + 5, member(0)[40]);
	}

	@Test
	public void d_potionRaisesHpToMaxAndLeavesBag() {
		// 5 HP short of the maximum. The potion fills it and, being the last one, empties the
		// slot.
		member(0)[0] = member(0)[49] - 5;
		assertEquals("道具用尽", use(0));
		assertEquals(member(0)[49], member(0)[0]);
		assertEquals(0, g.itemBag.countOf(0));
	}

	@Test
	public void e_emptyCategoryAndDrop() {
		tab(2);
		// Up selects a category with nothing in it.
		Phone.press(Phone.UP);
		assertEquals("背包为空", confirm());
		Phone.press(Phone.DOWN);
		int items = g.itemBag.count();
		Phone.press(Phone.FIRE, 2);
		assertTrue(g.subDialog);
		Phone.press(Phone.RIGHT);
		int dropped = g.itemBag.getSelectedItem();
		Phone.press(Phone.FIRE);
		assertEquals(0, g.itemBag.countOf(dropped));
		assertEquals(items - 1, g.itemBag.count());
	}

	@Test
	public void f_potionRules() {
		// Percent of the maximum plus a flat amount: 10 + 40 * 20 / 100 + 10 MP.
		g.itemBag.addItem(3, 2);
		member(0)[2] = 10;
		assertEquals("使用成功", use(3));
		assertEquals(28, member(0)[2]);
		assertEquals(1, g.itemBag.countOf(3));
		// Nothing is used on a full or living member.
		g.itemBag.addItem(0, 1);
		assertEquals("无需使用", use(0));
		assertEquals("无需使用", use(6));
		assertEquals(1, g.itemBag.countOf(0));
		assertEquals(1, g.itemBag.countOf(6));
	}

	@Test
	public void g_craftNeedsMaterialsThenMakes() {
		tab(3);
		Phone.press(Phone.FIRE);
		assertTrue(g.recipeMode);
		// Up selects a recipe whose materials are missing.
		Phone.press(Phone.UP);
		assertEquals("材料不足", confirm());
		assertEquals(0, g.itemBag.countOf(80));
		Phone.press(Phone.DOWN);
		assertEquals("制作成功", confirm());
		assertEquals(1, g.itemBag.countOf(80));
		assertEquals(0, g.itemBag.countOf(8));
	}

	@Test
	public void h_craftRules() {
		// A full bag has no room for a new product.
		for (int i = 0; i < 100; i++) {
			g.itemBag.addItem(300 + i, 1);
		}
		tab(3);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("空间不足", confirm());
		for (int i = 0; i < 100; i++) {
			g.itemBag.removeItem(300 + i, 1);
		}
		// Each material is needed once per product: two talismans take 4 shards and 2 herbs.
		g.itemBag.addItem(8, 4);
		g.itemBag.addItem(0, 1);
		Phone.press('2');
		assertEquals("制作成功", confirm());
		assertEquals(2, g.itemBag.countOf(92));
		assertEquals(0, g.itemBag.countOf(8));
		assertEquals(0, g.itemBag.countOf(0));
	}

	@Test
	public void i_partyMemberFightsAndWaits() {
		tab(4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("替换成功", confirm());
		// Fight sets active[3] to 2 and wait sets it back to 1, and partySize follows.
		assertEquals(2, GameConstants.active[3]);
		assertEquals(2, GameConstants.partySize);
		Phone.press(Phone.RIGHT);
		assertEquals("替换成功", confirm());
		assertEquals(1, GameConstants.active[3]);
		assertEquals(1, GameConstants.partySize);
		// The leader cannot be set to wait.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals("无法替换", confirm());
		assertEquals(2, GameConstants.active[0]);
	}

	@Test
	public void j_systemHelpSoundAndExit() {
		toWorld();
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(7, g.subState);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.FIRE);
		assertTrue(g.infoPanel);
		// The help text is longer than a page, so down moves to page 2.
		assertTrue(c.textRenderer.getPageCount() > 1);
		Phone.press(Phone.DOWN);
		assertEquals(2, c.textRenderer.getPage());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE, 2);
		boolean music = GameCanvas.musicEnabled;
		Phone.press(Phone.FIRE);
		assertEquals(!music, GameCanvas.musicEnabled);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// State 126 asks to confirm the exit, and the left soft key accepts it.
		assertEquals(126, GameState.state);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the main menu", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == 2;
			}
		});
	}
}
