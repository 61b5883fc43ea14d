/*
 * Plays one game through a run of battle tests taken in name order, so each test starts from the
 * battle, bag, money and stage the one before left in the shared static game and battle view. The
 * setup skips the opening with key 0 and raises the stage to 7. fight walks right until a battle
 * opens, then waits for the command menu (battle state 2). Later states are checked by number: 5
 * and 7 target select, 6 skill list, 8 bag, 10 talismans, 11 unit select, 4 reward panel, 12
 * level-up panel, 13 defeat text. hp slots 0 to 2 are party members and 3 to 5 are monsters.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle, played on one game: the chasing monster of scene 8 starts each battle. The
 * story stage is set to 7 as a loaded save at that stage would, so the whole command menu is open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static GameCanvas game;
	/**
	 * Reassigned by every fight, so a test sees the battle view of the battle it is in.
	 */
	static BattleScreen b;

	@BeforeClass
	public static void startGame() {
		game = Phone.newGame();
		// Each poll presses 0 while a script runs, so the opening ends within the 30 s limit
		// instead of waiting on speech.
		Phone.waitFor("the end of the opening", () -> {
			if (game.mapView.inScript) Phone.press('0');
			return game.gameState.stageId > 0 && !game.mapView.inScript;
		}, 30000);
		game.gameState.stageId = 7;
	}

	/**
	 * A monster that has fought stands still until its map is entered again: here as coming back
	 * into play from the menu enters it.
	 */
	static void newBattle() {
		// The transition of kind 3 is only started while cameraCentered is set, and the wait lasts
		// until the canvas is back in state 3 with the flag cleared.
		if (game.gameState.cameraCentered) {
			GameCanvas.beginTransition((byte) 3);
			Phone.waitFor("the map entered again", () -> GameCanvas.state == 3 && !game.gameState.cameraCentered, 20000);
		}
		fight();
	}

	/** Walks right into the chasing monster until the battle waits for a command. */
	static void fight() {
		// Each poll either presses 0 to end a running script or holds right for 5, so walking
		// resumes as soon as a script ends; the limit is 40 s.
		Phone.waitFor("a battle", () -> {
			if (game.mapView.inScript) Phone.press('0');
			else if (!game.gameState.inBattle) Phone.hold(Phone.RIGHT, 5);
			return game.gameState.inBattle;
		}, 40000);
		b = game.battleView;
		commandMenu();
	}

	static void commandMenu() {
		Phone.waitFor("the command menu", () -> b.state == 2 && game.gameState.menuLayer.getAction(0) != 0, 20000);
	}

	/** Turns the command menu to command c (1 攻击 .. 6) and confirms it. */
	static void choose(int c) {
		turn(c);
		Phone.press(Phone.FIRE);
	}

	static void turn(int c) {
		// At most 12 presses: if the menu never reaches c, for example while a low stage fixes the
		// command, the assertion fails instead of looping.
		for (int i = 0; i < 12 && b.command != c; i++) Phone.press(Phone.RIGHT);
		assertEquals("the command", c, b.command);
	}

	/** The text of the message the key brings up. */
	static String message(int key) {
		// Waiting for the previous message to close makes sure the text returned belongs to this
		// key press.
		Phone.waitFor("no message", () -> !game.gameState.showMessage, 5000);
		Phone.press(key);
		assertTrue("a message shows", game.gameState.showMessage);
		return game.gameState.messageText;
	}

	static void backOnMap() {
		Phone.waitFor("the map", () -> !game.gameState.inBattle && game.gameState.state == 0 && GameCanvas.state == 3, 20000);
	}

	@Test
	public void a_encounter() {
		fight();
		assertTrue(b.enemyCount >= 1 && b.enemyCount <= 3);
		for (int k = 0; k < 3; k++)
			assertEquals("monster " + k, k < b.enemyCount, b.hp[3 + k] > 0);
		assertTrue("the hero stands in slot 0", b.hp[0] > 0 && b.partyIndex[0] == 0);
	}

	@Test
	public void b_attack() {
		final int t = b.target + 3, before = b.hp[t], hero = b.hp[0];
		// Damage is attack minus defense with a floor of 1: attack 12 against defense 15 still
		// hits for 1. The check also accepts a double hit or a kill that stops at 0.
		final int hit = Math.max(1, b.attack[0] - b.defense[t]);
		choose(1);
		assertEquals("target select", 5, b.state);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the hit", () -> b.hp[t] < before, 5000);
		assertTrue(before - b.hp[t] == hit || before - b.hp[t] == 2 * hit || b.hp[t] == 0);
		assertEquals("the number shown", before - b.hp[t], b.flashValue[t]);
		// Once the timer drops below 30, the damage number has been on screen for some frames.
		Phone.waitFor("the number drawn", () -> b.flashTimer[t] < 30, 3000);
		Phone.waitFor("a monster's turn", () -> b.activeUnit >= 3, 10000);
		commandMenu();
		assertTrue("monsters attacked back", b.hp[0] < hero);
	}

	@Test
	public void c_magic() {
		turn(2);
		assertEquals("不会法术", message(Phone.FIRE));
		// Gives the hero one skill, 185; with only 4 MP it is refused, and with the saved MP it
		// costs 5 and hits for 30, never below 0 HP.
		GameConstants.skillCounts[0] = 1;
		GameConstants.skillTable[0][0] = 185;
		final int mp = b.mp[0];
		b.mp[0] = 4;
		Phone.press(Phone.FIRE);
		assertEquals("skill list", 6, b.state);
		assertEquals("魔法不足", message(Phone.FIRE));
		b.mp[0] = mp;
		Phone.press(Phone.FIRE);
		assertEquals("target select", 7, b.state);
		final int t = b.target + 3, before = b.hp[t];
		Phone.press(Phone.FIRE);
		assertEquals("the spell's MP", mp - 5, b.mp[0]);
		Phone.waitFor("the spell's hit", () -> b.hp[t] < before, 5000);
		assertEquals(Math.max(0, before - 30), b.hp[t]);
		commandMenu();
	}

	/** Flee is refused on stage 6, stages below 6 fix the command, a revive item spares the living. */
	@Test
	public void d_menuBranches() {
		// Stage 6 refuses flight and the battle goes on; at stage 1 pressing right leaves the
		// command on 5; stage 7 is restored before the bag is opened.
		game.gameState.stageId = 6;
		turn(5);
		assertEquals("无法逃跑", message(Phone.FIRE));
		assertTrue(game.gameState.inBattle);
		game.gameState.stageId = 1;
		Phone.press(Phone.RIGHT);
		assertEquals(5, b.command);
		game.gameState.stageId = 7;
		choose(3);
		// Two presses down select item 6; it is refused because no one needs it, and the bag still
		// holds one.
		Phone.press(Phone.DOWN, 2);
		assertEquals(6, game.gameState.itemBag.getSelectedItem());
		Phone.press(Phone.FIRE);
		assertEquals("无需使用", message(Phone.FIRE));
		assertEquals("the item is kept", 1, game.gameState.itemBag.countOf(6));
		commandMenu();
	}

	@Test
	public void e_items() {
		b.hp[0] = 50;
		choose(3);
		assertEquals("the bag", 8, b.state);
		assertEquals("止血草", engine.game.item.data.ItemStats.text(game.gameState.itemBag.getSelectedItem(), 1));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// The first press picks the item and the second confirms it; with 200 max HP the hero goes
		// from 50 to 50 + 40 + 20 = 110.
		assertEquals("healed by 20% of max + 20", 50 + b.maxHp[0] / 5 + 20, b.hp[0]);
		commandMenu();
		b.mp[0] = 0;
		choose(3);
		for (int i = 0; i < 9 && game.gameState.itemBag.getSelectedItem() != 3; i++) Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// MP starts from 0, so the result is maxMp / 5 + 10 and nothing more: with 60 max MP that
		// is 22.
		assertEquals("MP from none by 20% of max + 10", b.maxMp[0] / 5 + 10, b.mp[0]);
		commandMenu();
		turn(6);
		assertEquals("背包为空", message(Phone.FIRE));
		// The first press on command 6 finds no talisman; adding item 80 opens the talisman list,
		// then monster select, and the hit takes 100 HP, stopping at 0.
		game.gameState.itemBag.addItem(80, 1);
		Phone.press(Phone.FIRE);
		assertEquals("the talismans", 10, b.state);
		Phone.press(Phone.FIRE);
		assertEquals("monster select", 11, b.state);
		final int t = b.target + 3, before = b.hp[t];
		Phone.press(Phone.FIRE);
		Phone.waitFor("the talisman's hit", () -> b.hp[t] == Math.max(0, before - 100), 5000);
		assertEquals("the talisman is used up", 0, game.gameState.itemBag.count());
		// The talisman may have ended the battle, so the reward panel (state 4) is accepted as
		// well as the command menu.
		Phone.waitFor("the next command or the reward panel", () -> b.state == 2 || b.state == 4, 20000);
	}

	@Test
	public void f_flee() {
		// Up to 5 presses confirm the reward panels left open by the talisman before a fresh
		// battle starts.
		if (b.state == 4) {
			// the talisman won the battle: its panels are confirmed
			for (int i = 0; i < 5 && game.gameState.inBattle; i++) Phone.press(Phone.FIRE);
			newBattle();
		}
		// Flight can fail, so up to 30 tries are made; each failure shows its message and passes
		// the turn to a monster.
		for (int i = 0; i < 30 && game.gameState.inBattle; i++) {
			turn(5);
			Phone.waitFor("no message", () -> !game.gameState.showMessage, 5000);
			Phone.press(Phone.FIRE);
			if (game.gameState.inBattle) {
				assertEquals("逃跑失败", game.gameState.messageText);
				assertTrue("the turn passes", b.activeUnit >= 3);
				commandMenu();
			}
		}
		backOnMap();
	}

	/** A second member fights, as after recruiting her and a save; a revive talisman raises her. */
	@Test
	public void g_talismanRevivesAFallenAlly() {
		// The party is set to two before newBattle so the new battle seats both; ally = 1 -
		// activeUnit is the member who is not acting, 0 or 1.
		GameConstants.active[1] = 2;
		GameConstants.partySize = 2;
		newBattle();
		final int ally = 1 - b.activeUnit;
		b.hp[ally] = 0;
		game.gameState.itemBag.addItem(92, 1);
		choose(6);
		for (int i = 0; i < 9 && game.gameState.itemBag.getSelectedItem() != 92; i++) Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("ally select", 11, b.state);
		for (int i = 0; i < 3 && b.target != ally; i++) Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// Revival restores half the maximum HP, using integer division: 151 max HP gives 75.
		assertEquals("up with half the HP", b.maxHp[ally] / 2, b.hp[ally]);
		assertEquals("the talisman is used up", 0, game.gameState.itemBag.countOf(92));
		GameConstants.active[1] = 0;
		GameConstants.partySize = 1;
		commandMenu();
		game.gameState.itemBag.setMoney(20000);
		// Command 4 with 20000 money; each poll confirms the reward (4) and level-up (12) panels
		// until the battle ends.
		choose(4);
		Phone.waitFor("the end of the battle", () -> {
			if (b.state == 4 || b.state == 12) Phone.press(Phone.FIRE);
			return !game.gameState.inBattle;
		}, 20000);
		backOnMap();
	}

	@Test
	public void h_massAttack() {
		newBattle();
		game.gameState.itemBag.setMoney(19999);
		turn(4);
		// 19999 money is refused and 22000 leaves 2000, so the command costs exactly 20000.
		assertEquals("金钱不足", message(Phone.FIRE));
		game.gameState.itemBag.setMoney(22000);
		// experience at the threshold: this battle's experience takes the hero past it
		GameConstants.attrTable[0][11] = GameConstants.attrTable[0][18];
		Phone.press(Phone.FIRE);
		assertEquals(2000, game.gameState.itemBag.getMoney());
		Phone.waitFor("all monsters down", () -> b.hp[3] + b.hp[4] + b.hp[5] == 0, 5000);
	}

	@Test
	public void i_victory() {
		Phone.waitFor("the reward panel", () -> b.state == 4, 5000);
		// The expected money adds this battle's reward to the bag's money before the panel is
		// confirmed.
		final int money = game.gameState.itemBag.getMoney() + b.moneyReward, level = GameConstants.attrTable[0][10];
		final int[][] drops = b.items;
		final int[] want = new int[drops.length];
		for (int k = 0; k < drops.length; k++) {
			want[k] = game.gameState.itemBag.countOf(drops[k][0]);
			// Drops of the same id are summed: with 3 in the bag and drops of that id worth 1 and
			// 2, the bag must end at 6.
			for (int[] d : drops) if (d[0] == drops[k][0]) want[k] += d[1];
		}
		Phone.press(Phone.FIRE);
		assertEquals("the level-up panel", 12, b.state);
		// Confirming the reward moves to the level-up panel, and attribute 10 of member 0 goes up
		// by 1.
		assertEquals(level + 1, GameConstants.attrTable[0][10]);
		Phone.press(Phone.FIRE);
		backOnMap();
		assertEquals(money, game.gameState.itemBag.getMoney());
		for (int k = 0; k < drops.length; k++)
			assertEquals("the drops", want[k], game.gameState.itemBag.countOf(drops[k][0]));
	}

	@Test
	public void j_defeat() {
		// Attribute 0 of the first member in order is set to 1 before the attack; the battle must
		// then reach the defeat text (13) and go back to the main menu (canvas state 2).
		GameConstants.attrTable[GameConstants.order[0]][0] = 1;
		newBattle();
		choose(1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the defeat text", () -> b.state == 13, 20000);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the main menu", () -> GameCanvas.state == 2, 20000);
	}
}
