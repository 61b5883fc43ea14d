/*
 * Drives one started game through the shopkeeper and beast-trainer screens with Phone key presses,
 * then checks money, item counts and party members against the values read just before. The
 * helpers build on each other: walk moves until an NPC is in reach, talk starts its script and
 * skips speech, openShop picks buy or sell and waits for the shop state, confirm presses '5' and
 * returns the message, and leave backs out to the map. The tests share game and gs and the
 * player's position: t2 to t4 reopen the shop where t1 stood, and t6 continues inside the recruit
 * screen t5 left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.game.item.data.ItemStats;

/**
 * Shops: the player walks to the shopkeeper (NPC 152) and the beast trainer (NPC 153)
 * of scene 8, talks, and buys, sells and recruits with the keys. One game runs through the tests
 * in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	/**
	 * Static and shared by every test, so a test inherits the previous one's map position, screen
	 * and money.
	 */
	static GameCanvas game;
	static GameState gs;

	@BeforeClass
	public static void newGame() {
		game = Phone.newGame();
		gs = game.gameState;
		// Waits for the script to start first, since skipSpeech returns at once while no script
		// runs.
		Phone.waitFor("the opening script", () -> game.mapView.inScript, 20000);
		skipSpeech();
	}

	/** Presses '0' until the running script has ended or has opened a screen. */
	static void skipSpeech() {
		Phone.waitFor("the script to end", () -> {
			// Presses only while a script runs on the map, so no '0' reaches a screen the script
			// has just opened.
			if (game.mapView.inScript && gs.state == 0 && !game.resources.tradeOpen) {
				Phone.press('0');
			}
			return !game.mapView.inScript || gs.state != 0 || game.resources.tradeOpen;
		}, 20000);
	}

	static Phone.Condition reach(int npc) {
		// The && checks the index first, so getKind is never called while no unit is selected (-1
		// or below).
		return () -> game.npcView.selectedUnit >= 0 && game.npcView.getKind(game.npcView.selectedUnit) == npc;
	}

	/** Walks with a key held until the condition holds. */
	static void walk(int key, Phone.Condition until) {
		Phone.down(key);
		Phone.waitFor("the walk's end", until, 20000);
		Phone.up(key);
		// Lets two frames pass after the key is released, before the next test step.
		Phone.frames(2);
	}

	/** Talks to the NPC in reach: confirm runs its script. */
	static void talk() {
		// Without this wait, FIRE could advance a script that is still running instead of starting
		// a new talk.
		Phone.waitFor("the last script to end", () -> !game.mapView.inScript);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the talk", () -> game.mapView.inScript);
		skipSpeech();
	}

	/** Opens the shopkeeper's screen: choice 0 buys, 1 sells. */
	static void openShop(int choice, int state) {
		talk();
		// DOWN pressed choice times: 0 keeps the cursor on the first option, 1 moves it to the
		// second.
		Phone.press(Phone.DOWN, choice);
		Phone.press(Phone.FIRE);
		Phone.waitFor("shop state " + state, () -> gs.state == state);
	}

	/** Presses the confirm key '5' after the last message closed, and returns the new one. */
	static String confirm() {
		// Waiting first means the returned text is the message '5' opened, not one still showing.
		Phone.waitFor("the message to close", () -> !gs.showMessage);
		Phone.press('5');
		// null when the key opened no message, as with the zero amount in t2.
		return gs.showMessage ? gs.messageText : null;
	}

	static void leave() {
		Phone.waitFor("back on the map", () -> {
			if (gs.state != 0) {
				// Pressed on every poll until the game is back on the map with no script running.
				Phone.press(Phone.SOFT_RIGHT);
			}
			return gs.state == 0 && !game.mapView.inScript;
		});
	}

	@Test
	public void t1_buying() {
		walk(Phone.UP, reach(152));
		openShop(0, 5);
		Phone.press(Phone.DOWN);
		int item = gs.shopStock.selectedItem();
		int money = gs.itemBag.getMoney();
		int had = gs.itemBag.countOf(item);
		Phone.press(Phone.FIRE);
		Phone.press('2');
		assertEquals("交易成功", confirm());
		// Price is stat 3; buying two of an item priced 50 lowers money by 100.
		assertEquals(money - ItemStats.stat(item, 3) * 2, gs.itemBag.getMoney());
		assertEquals(had + 2, gs.itemBag.countOf(item));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, gs.state);
		assertNull(gs.shopStock);
	}

	@Test
	public void t2_buyingRefusesTooLittleMoneyAndZero() {
		openShop(0, 5);
		int item = gs.shopStock.selectedItem();
		int money = gs.itemBag.getMoney();
		int had = gs.itemBag.countOf(item);
		Phone.press(Phone.FIRE);
		// This key sequence enters an amount the money cannot cover.
		Phone.press('4', 2);
		Phone.press('2', 9);
		assertEquals("金钱不足", confirm());
		Phone.press(Phone.FIRE);
		Phone.press('8');
		// A zero amount opens no message and gives the cursor back.
		assertNull(confirm());
		assertTrue(gs.cursorActive);
		assertEquals(money, gs.itemBag.getMoney());
		assertEquals(had, gs.itemBag.countOf(item));
		leave();
	}

	@Test
	public void t3_selling() {
		openShop(1, 7);
		Phone.press(Phone.FIRE);
		int item = gs.itemBag.getSelectedItem();
		int had = gs.itemBag.selectedCount();
		int money = gs.itemBag.getMoney();
		Phone.press(Phone.FIRE);
		Phone.press('2');
		assertEquals("交易成功", confirm());
		assertEquals(had - 1, gs.itemBag.countOf(item));
		// Selling returns half the price, rounded down by integer division: price 75 gives 37.
		assertEquals(money + ItemStats.stat(item, 3) / 2, gs.itemBag.getMoney());
		leave();
	}

	@Test
	public void t4_sellingRefusesMoreThanTheBagHolds() {
		openShop(1, 7);
		Phone.press(Phone.FIRE, 2);
		int item = gs.itemBag.getSelectedItem();
		int had = gs.itemBag.selectedCount();
		int money = gs.itemBag.getMoney();
		Phone.press('4', 2);
		Phone.press('2');
		assertEquals("交易失败", confirm());
		assertEquals(had, gs.itemBag.countOf(item));
		assertEquals(money, gs.itemBag.getMoney());
		leave();
	}

	@Test
	public void t5_recruiting() {
		// Walks down until the player's y reaches 284, the row from which walking left reaches NPC
		// 153.
		walk(Phone.DOWN, () -> game.mapView.getY(0) >= 284);
		walk(Phone.LEFT, reach(153));
		talk();
		assertEquals(6, gs.state);
		int money = gs.itemBag.getMoney();
		int party = GameConstants.memberCount;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("购买成功", confirm());
		assertEquals(1, GameConstants.active[4]);
		assertEquals(party + 1, GameConstants.memberCount);
		// The second entry costs 200.
		assertEquals(money - 200, gs.itemBag.getMoney());
	}

	@Test
	public void t6_recruitingAgainKeepsThePartyAndWithoutMoneyRefuses() {
		int party = GameConstants.memberCount;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("购买成功", confirm());
		assertEquals(party, GameConstants.memberCount);
		// One below the 200 price, so the next recruit is refused and the money stays 199.
		gs.itemBag.setMoney(199);
		Phone.press(Phone.FIRE);
		assertEquals("金钱不足", confirm());
		assertEquals(199, gs.itemBag.getMoney());
		assertEquals(0, GameConstants.active[3]);
		assertFalse(gs.state == 0);
		leave();
	}
}
