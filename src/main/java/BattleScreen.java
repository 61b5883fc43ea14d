/*
 * Runs a turn-based battle between up to three party members in slots 0-2 and up to three enemies
 * in slots 3-5, with stats held in parallel six-element arrays indexed by slot. initBattle fills
 * those arrays from the shared attribute table and the monster table, sorts the turn order by
 * speed and picks the first actor; releaseBattle sets them to null, so most methods need
 * initBattle to have run first. paint advances a state machine each frame: turn start hands party
 * slots to the command menu and enemy slots to an automatic attack, while handleKey walks the
 * player through the command, list and target states. Each choice ends in executeAction, which
 * queues an effect and holds the machine in the wait state until ready is true, after which paint
 * checks for victory or defeat and moves the turn on. update and onKey apply hit damage and fallen
 * poses to the sprites, and grantRewards pays drops and money once, after any level-up screens.
 */
import engine.game.item.data.ItemStats;
import engine.map.ScreenUtil;
import app.engine.TileMap;
import app.engine.ViewBase;
import javax.microedition.lcdui.Graphics;

public class BattleScreen extends ViewBase {

	/**
	 * The canvas that holds shared game state, screen size, music settings and the text renderer;
	 * the UI and bag calls go through it.
	 */
	private GameCanvas game;
	/**
	 * Frame count for the enemy-turn delay; paint's wait state resets it to 0, and the enemy-turn
	 * state attacks once it reaches 30.
	 */
	int waitTimer = 0;

	/**
	 * Number of battle sprites loaded from draw index 20. initBattle sets it to the last enemy
	 * slot plus one, then adds two for the menu and hit-effect sheets, and releaseBattle frees
	 * that many.
	 */
	byte spriteCount;
	/**
	 * Position in turnOrder of the next unit to consider; advanceTurn moves it forward and wraps
	 * from 5 to 0.
	 */
	int turnIndex;
	/**
	 * Slot numbers 0-5 ordered by descending speed, rebuilt by sortTurnOrder.
	 */
	int[] turnOrder = { 0, 0, 0, 0, 0, 0 };
	/**
	 * Selected command, an index into labels from 1 to 6; the left and right keys wrap it within
	 * that range.
	 */
	byte command = 1;
	byte cursorRow = 0;
	byte scrollRow = 0;

	int screenWidth = GameCanvas.screenWidth;

	/**
	 * State codes read by the switch in paint and written throughout handleKey. stateInit shares
	 * the value 0 with stateWait, so both land in the same case.
	 */
	final byte stateInit = 0;
	final byte stateWait = 0;
	final byte stateTurnStart = 1;
	final byte stateCommandMenu = 2;
	final byte stateEnemyTurn = 3;
	final byte stateRewards = 4;
	final byte stateAttackTarget = 5;
	final byte stateSkillList = 6;
	final byte stateSkillTarget = 7;
	final byte stateItemList = 8;
	final byte stateItemTarget = 9;
	final byte stateTalismanList = 10;
	final byte stateTalismanTarget = 11;
	final byte stateLevelUp = 12;
	final byte stateDefeat = 13;

	/**
	 * Index into the active member's skillTable row while a skill is chosen; the item and talisman
	 * lists also reset it to 0.
	 */
	byte skillIndex;
	byte state;
	/**
	 * Row of attrTable and costTypes shown on the level-up screen, set by grantRewards to the
	 * first row that checkLevelUp reports.
	 */
	byte levelUpRow;
	/**
	 * Selected target. For enemies it is 0-2 and the slot is target + 3; for allies it is the slot
	 * itself.
	 */
	byte target;

	/**
	 * Kind of action passed to executeAction, from 1 to 12; applyStatus also reads it to tell the
	 * all-target types 5 and 10 from single-target ones.
	 */
	byte actionType;
	/**
	 * Column 9 of the chosen skill or item: 1 picks among living enemies, 2 among living allies,
	 * and any other value lets the cursor reach every party slot, which the talisman path uses for
	 * fallen allies.
	 */
	byte targetKind;
	/**
	 * Column 10 of the chosen skill or item; 2 means the action hits a whole side with no target
	 * step.
	 */
	byte targetScope;
	/**
	 * Slot 0-5 whose turn it is, set by advanceTurn.
	 */
	public byte activeUnit;
	/**
	 * Number of enemies placed by initBattle, 1 to 3; the target selectors use enemyCount - 1 as
	 * the highest enemy index.
	 */
	byte enemyCount;

	/**
	 * Screen offsets per slot. Party slots 0-2 add them to the screen width, so their negative x
	 * places them near the right edge, while enemy slots 3-5 use x as measured from the left.
	 * Example: slot 1 on a 240-pixel-wide screen sits at x 170.
	 */
	int[] offsetX = { -50, -70, -40, 50, 70, 40 };
	int[] offsetY = { 20, 70, -20, 5, 55, -35 };

	/**
	 * Command names indexed by command; index 0 is never shown, since command stays within 1-6.
	 */
	public String[] labels = { "", "攻击", "法术攻击", "道具", "灭", "逃跑", "符令" };

	/**
	 * Per-slot stats with six entries each, allocated in initBattle and set to null in
	 * releaseBattle. Slots left unfilled keep 0, which the victory and defeat checks count as
	 * fallen.
	 */
	int[] maxHp;
	int[] maxMp;
	int[] hp;
	int[] mp;
	int[] attack;
	int[] defense;
	int[] magic;
	int[] speed;
	int[] evade;
	int[] critRate;
	int[] luck;
	int[] hit;
	int[] resist;
	int[] dodge;
	String[] names;
	int[] level;
	int[] fireRes;
	int[] iceRes;
	int[] thunderRes;
	int[] poisonRes;
	int[] sleepRes;
	/**
	 * Damage popup state per slot: applyDamage sets the timer to 30 and the value to the damage,
	 * and drawDamageText counts the timer down.
	 */
	int[] flashTimer;
	int[] flashValue;
	/**
	 * Drop rows of item id and count, 15 rows; only rows with a count above 0 are shown and added
	 * to the bag.
	 */
	int[][] items;
	/**
	 * Sums over all enemies, built in initBattle.
	 */
	int moneyReward;
	int expReward;

	/**
	 * Set when the paid mass attack is used; while it is true, applyDamage shows a fixed 2000 on
	 * every enemy slot instead of changing one target's hp.
	 */
	boolean massAttack;
	/**
	 * paint's wait state does nothing until this is true; executeAction sets it to false.
	 */
	boolean ready;
	/**
	 * When false at the end of the wait state, the turn is not advanced and the same unit gets the
	 * command menu again. Opening the item or talisman list clears it, and startCommandPhase sets
	 * it.
	 */
	boolean active;
	/**
	 * Chooses applyDamage's formula: true uses attack minus defense, false uses pendingDamage.
	 */
	boolean normalAttack;
	/**
	 * Makes grantRewards pay items and money only once, even though each confirm calls it again.
	 */
	boolean rewardsGiven;
	/**
	 * Set by a successful flee so that saveUnitStats skips experience.
	 */
	boolean escaped;
	/**
	 * Fixed damage for skill and talisman actions, read by applyDamage when normalAttack is false.
	 */
	int pendingDamage;

	/**
	 * For each slot, the index k into the GameConstants tables of the member there, or -1; enemy
	 * slots keep -1.
	 */
	int[] partyIndex;

	/**
	 * Fills turnOrder with 0-5 and bubble-sorts it by speed, fastest first. The strict comparison
	 * keeps equal speeds in slot order, so speeds {5, 9, 3, 1, 1, 1} give the order {1, 0, 2, 3,
	 * 4, 5}. Six passes over the five adjacent pairs are enough to sort six entries.
	 */
	public void sortTurnOrder() {
		for (int i = 0; i < 6; i++)
			turnOrder[i] = i;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 5; j++) {
				if (speed[turnOrder[j]] < speed[turnOrder[j + 1]]) {
					int tmp = turnOrder[j];
					turnOrder[j] = turnOrder[j + 1];
					turnOrder[j + 1] = tmp;
				}
			}
		}
	}

	/**
	 * Scans turnOrder from turnIndex for the first unit with hp above 0, makes it activeUnit and
	 * leaves turnIndex on the entry after it. Example: with order {1, 0, 2, 3, 4, 5}, turnIndex 1
	 * and hp[0] = 0, slot 0 is skipped, slot 2 is picked and turnIndex becomes 3. If all six units
	 * are fallen, activeUnit keeps its old value and turnIndex ends where it began.
	 */
	public void advanceTurn() {
		for (int attempts = 0; attempts < 6; attempts++) {
			int idx = turnOrder[turnIndex];
			if (hp[idx] > 0) {
				activeUnit = (byte) idx;
				if (turnIndex < 5)
					turnIndex++;
				else
					turnIndex = 0;
				break;
			}
			if (turnIndex < 5)
				turnIndex++;
			else
				turnIndex = 0;
		}
	}

	/**
	 * True only when every enemy slot 3-5 has hp 0. A true result also writes party stats back
	 * through saveUnitStats, so each call that returns true repeats that write.
	 */
	public boolean enemiesDefeated() {
		for (int k = 3; k < 6; k++) {
			if (hp[k] != 0)
				return false;
		}
		saveUnitStats();
		return true;
	}

	/**
	 * True only when every party slot 0-2 has hp 0; slots with no member count as fallen because
	 * their hp stays 0.
	 */
	public boolean partyDefeated() {
		for (int k = 0; k < 3; k++) {
			if (hp[k] != 0)
				return false;
		}
		return true;
	}

	/**
	 * Called on each confirm in the rewards and level-up states. It first shows a level-up screen
	 * for the first of the seven rows that checkLevelUp reports and returns. Once no row is
	 * reported, it pays the drops and money, ends the battle and switches the music.
	 */
	public void grantRewards() {

		for (int k = 0; k < 7; k++) {
			if (game.gameState.player.checkLevelUp(k)) {
				state = stateLevelUp;
				levelUpRow = (byte) k;
				return;
			}
		}
		if (!rewardsGiven) {
			rewardsGiven = true;
			for (int k = 0; k < 15; k++) {
				if (items[k][1] > 0) {
					// Each drop row is added with its count, so an id dropped by several enemies
					// is added in separate calls.
					game.gameState.itemBag.addItem(items[k][0], items[k][1]);
				}
			}
			// resumeFlag keeps the music setting from before the switch; paint's turn-start case
			// turns music back on when the flag is set.
			game.gameState.endBattle();
			game.gameState.resumeFlag = game.musicEnabled;
			game.musicEnabled = false;
			game.musicFile = "run.mid";

			// moneyReward is added to money, not to experience. Negative totals are clamped so money
			// never drops, and no money is added once the balance is above 90000.
			if (moneyReward < 0)
				moneyReward = 0;
			if (game.gameState.itemBag.getMoney() <= 90000) {
				game.gameState.itemBag.setMoney(game.gameState.itemBag.getMoney() + moneyReward);
			}
		}

	}

	/**
	 * Opens the command menu for the active party member: it places the menu sprite at the screen
	 * centre, preselects the first living enemy and resets the command to attack. In a boss battle
	 * on stages 1-5 it loads that stage's script and forces the one command the stage allows,
	 * because on stages below 6 handleKey ignores left and right and refuses the other commands.
	 */
	public void startCommandPhase() {
		int cx = game.screenWidth;
		int cy = game.screenHeight;
		active = true;
		// target is set before the menu opens so the attack cursor starts on a living enemy.
		target = selectFirstAliveBackRow();
		state = stateCommandMenu;
		game.gameState.menuLayer.addSprite(0, cx / 2 + TileMap.originX(), cy / 2 + TileMap.originY(), (short) 77, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
		command = 1;
		if (game.gameState.bossBattle) {
			if (game.gameState.stageId == 1) {
				game.resources.loadScript("BossLevel1");
			} else if (game.gameState.stageId == 2) {
				game.resources.loadScript("BossLevel2");
				command = 2;
			} else if (game.gameState.stageId == 3) {
				game.resources.loadScript("BossLevel3");
				command = 3;
			} else if (game.gameState.stageId == 4) {
				game.resources.loadScript("BossLevel4");
				command = 6;
			} else if (game.gameState.stageId == 5) {
				game.resources.loadScript("BossLevel5");
				command = 4;
			}
			// Sets menu sprite 0 to the forced command, as the left and right keys do after each
			// change.
			game.gameState.menuLayer.setAction(0, command, 0);
		}
	}

	/**
	 * Keeps the canvas; the battle arrays stay null until initBattle runs.
	 */
	public BattleScreen(boolean autoPlay, GameCanvas game) {
		super(autoPlay);
		this.game = game;
	}

	/**
	 * Starts enemy targeting for a plain attack; normalAttack makes applyDamage use attack minus
	 * defense.
	 */
	public void enterAttackSelect() {
		state = stateAttackTarget;
		if (!game.gameState.menuLayer.isLocked(0))
			game.gameState.menuLayer.setLocked(0, true);
		normalAttack = true;
	}

	/**
	 * Opens the skill list at its first entry with the cursor and scroll reset, so paint and the
	 * up and down keys start from row 0.
	 */
	public void enterSkillList() {
		state = stateSkillList;
		if (!game.gameState.menuLayer.isLocked(0))
			game.gameState.menuLayer.setLocked(0, true);
		skillIndex = 0;
		cursorRow = 0;
		scrollRow = 0;
		game.textRenderer.open();
		targetKind = 0;
	}

	/**
	 * Opens the item list after handleKey has called selectSlot(0), using a 1-by-5 grid. Clearing
	 * active means the same member acts again once the item action finishes.
	 */
	public void enterItemList() {
		state = stateItemList;
		if (!game.gameState.menuLayer.isLocked(0))
			game.gameState.menuLayer.setLocked(0, true);
		skillIndex = 0;
		target = 0;
		game.textRenderer.open();
		targetKind = 0;
		game.gameState.itemBag.setGrid(1, 5, false);
		active = false;
	}

	/**
	 * Works like enterItemList for the talisman list, which handleKey opens after selectSlot(3);
	 * target keeps its previous value.
	 */
	public void enterTalismanList() {
		state = stateTalismanList;
		if (!game.gameState.menuLayer.isLocked(0))
			game.gameState.menuLayer.setLocked(0, true);
		skillIndex = 0;
		game.textRenderer.open();
		targetKind = 0;
		game.gameState.itemBag.setGrid(1, 5, false);
		active = false;
	}

	/**
	 * Saves party hp, mp and experience through saveUnitStats and shows the rewards screen.
	 */
	public void enterResultPhase() {
		if (!game.gameState.menuLayer.isLocked(0))
			game.gameState.menuLayer.setLocked(0, true);
		saveUnitStats();
		state = stateRewards;
	}

	/**
	 * Starts the visual for the chosen actionType, with state 0 waiting for the animation to
	 * finish. Types 2-5 are skills from skillTable, 7-11 are bag items, 6 is the item already
	 * applied in handleKey, and 12 is the paid mass attack. Types 4 and 5 only add effects here;
	 * their damage is applied later through applyStatus and applyDamage.
	 */
	public void executeAction() {

		// stateWait with ready false keeps paint waiting until ready is true again; paint then
		// checks the outcome and may advance the turn.
		state = stateWait;
		ready = false;
		if (!game.gameState.menuLayer.isLocked(0))
			game.gameState.menuLayer.setLocked(0, true);
		if (actionType == 1) {
			game.gameState.menuLayer.addEffect(getX(activeUnit), getY(activeUnit), (short) 78, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);

		} else if (actionType == 2) {

			// Column 12 of the skill entry picks the effect sprite as 79 plus that offset; for
			// example, an offset of 3 shows effect 82.
			int effectOffset = ItemStats.stat(GameConstants.skillTable[partyIndex[activeUnit]][skillIndex], 12);

			game.gameState.menuLayer.addEffect(getX(target), getY(target), (short) (79 + effectOffset), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
			// Heals or restores the ally at once with the skill's own values; skills take nothing
			// from the bag.
			applyItemEffect(target, 2);
		} else if (actionType == 3) {
			int effectOffset = ItemStats.stat(GameConstants.skillTable[partyIndex[activeUnit]][skillIndex], 12);
			// Only living allies get the effect and the heal; fallen ones are skipped.
			for (int k = 0; k < 3; k++) {
				if (hp[k] == 0)
					continue;
				game.gameState.menuLayer.addEffect(getX(k), getY(k), (short) (79 + effectOffset), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
				applyItemEffect(k, 2);
			}
		} else if (actionType == 4) {
			int effectOffset = ItemStats.stat(GameConstants.skillTable[partyIndex[activeUnit]][skillIndex], 12);
			// The enemy index in target is relative, so the effect is shown on slot target + 3;
			// the damage comes later, when update sees the hit.
			game.gameState.menuLayer.addEffect(getX(target + 3), getY(target + 3), (short) (79 + effectOffset), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);

		} else if (actionType == 5) {
			int effectOffset = ItemStats.stat(GameConstants.skillTable[partyIndex[activeUnit]][skillIndex], 12);
			for (int k = 0; k < 3; k++) {
				if (hp[k + 3] == 0)
					continue;
				game.gameState.menuLayer.addEffect(getX(k + 3), getY(k + 3), (short) (79 + effectOffset), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);

			}
		} else if (actionType == 6) {

			// The item was already applied in handleKey, so only a fixed effect is shown on the
			// ally.
			game.gameState.menuLayer.addEffect(getX(target), getY(target), (short) 87, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);

		} else if (actionType == 7) {
			// For bag items, the effect offset comes from column 12 of the selected item.
			int effectOffset = ItemStats.stat(game.gameState.itemBag.getSelectedItem(), 12);
			game.gameState.menuLayer.addEffect(getX(target), getY(target), (short) (79 + effectOffset), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
			applyItemEffect(target, 1);
		} else if (actionType == 8) {
			int effectOffset = ItemStats.stat(game.gameState.itemBag.getSelectedItem(), 12);
			for (int k = 0; k < 3; k++) {
				if (hp[k] == 0)
					continue;
				game.gameState.menuLayer.addEffect(getX(k), getY(k), (short) (79 + effectOffset), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
				applyItemEffect(k, 1);
			}
		} else if (actionType == 9) {
			int effectOffset = ItemStats.stat(game.gameState.itemBag.getSelectedItem(), 12);

			game.gameState.menuLayer.addEffect(getX(target + 3), getY(target + 3), (short) (79 + effectOffset), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
			// Uses one talisman; its damage is pendingDamage, applied when the hit lands.
			game.gameState.itemBag.useSelected(1);

		} else if (actionType == 10) {
			int effectOffset = ItemStats.stat(game.gameState.itemBag.getSelectedItem(), 12);
			// One talisman is used for each living enemy, so three living enemies use three.
			for (int k = 0; k < 3; k++) {
				if (hp[k + 3] == 0)
					continue;
				game.gameState.menuLayer.addEffect(getX(k + 3), getY(k + 3), (short) (79 + effectOffset), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
				game.gameState.itemBag.useSelected(1);
			}
		} else if (actionType == 11) {
			int effectOffset = ItemStats.stat(game.gameState.itemBag.getSelectedItem(), 12);
			game.gameState.menuLayer.addEffect(getX(target), getY(target), (short) (79 + effectOffset), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
			// Follows the same path as type 7, but handleKey reaches it only for a fallen ally, so
			// the revive ids in applyItemEffect apply.
			applyItemEffect(target, 1);
		} else if (actionType == 12) {
			// Paid mass attack: effect 83 is shown on each living enemy, and massAttack, set right
			// after this call, decides what applyDamage shows.
			for (int k = 0; k < 3; k++) {
				if (hp[k + 3] == 0)
					continue;
				game.gameState.menuLayer.addEffect(getX(k + 3), getY(k + 3), (short) 83, (byte) 10, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
			}
		}
	}

	/**
	 * Handles one key for the current state. Keys 1 or 50 move up or back through targets and
	 * lists, 6 or 56 move down or forward, 2 or 52 and 5 or 54 cycle commands, the confirm key, 53
	 * or 8 confirm, and the back key returns to the command menu. The selection states lead to
	 * executeAction.
	 */
	public void handleKey(int key) {
		// Input is read only while menu sprite 0 is locked or has a non-zero action; the enter
		// methods lock it before each list or target step.
		if (game.gameState.menuLayer.isLocked(0) || game.gameState.menuLayer.getAction(0) != 0) {

			if (key == 1 || key == 50) {

				if (state == stateAttackTarget) {
					// A base of 1 makes the selector test enemy slots target + 3.
					selectPrevAlive(1, enemyCount - 1);
				} else if (state == stateSkillList) {
					// cursorRow is the cursor row inside a six-row window (0-5), and scrollRow is how
					// far the list has scrolled. Moving up uses up the cursor row before scrolling
					// the list.
					if (skillIndex > 0) {
						if (cursorRow > 0)
							cursorRow--;
						else
							scrollRow--;
						skillIndex--;
						game.textRenderer.open();
					}
				} else if ((state == stateSkillTarget) || (state == stateTalismanTarget)) {
					// Kind 1 walks living enemies, kind 2 living allies, and any other kind walks
					// every party slot so that a fallen member can be chosen.
					if (targetKind == 1)
						selectPrevAlive(1, enemyCount - 1);
					else if (targetKind == 2)
						selectPrevAlive(0, GameConstants.partySize - 1);
					else {
						if (target > 0)
							target--;
						else
							target = (byte) (GameConstants.partySize - 1);
					}
				} else if ((state == stateItemList) || (state == stateTalismanList)) {
					game.textRenderer.open();
					game.gameState.itemBag.moveUp(game.gameState.itemBag.cols);
				} else if (state == stateItemTarget) {
					// Item targets cycle every party slot without checking hp, because revive
					// items need fallen members; the confirm step checks hp for each item.
					if (target > 0)
						target--;
					else
						target = (byte) (GameConstants.partySize - 1);
				}
			} else if (key == 6 || key == 56) {
				if (state == stateAttackTarget) {
					selectNextAlive(1, enemyCount - 1);
				} else if (state == stateSkillList) {
					// Example: with 8 skills, moving down from skillIndex 5 at cursorRow 5 makes
					// scrollRow 1 and skillIndex 6; at skillIndex 7 nothing moves.
					if (skillIndex < GameConstants.skillCounts[partyIndex[activeUnit]] - 1) {
						if (cursorRow < 5)
							cursorRow++;
						else
							scrollRow++;
						skillIndex++;
						game.textRenderer.open();
					}
				} else if ((state == stateSkillTarget) || (state == stateTalismanTarget)) {
					if (targetKind == 1)
						selectNextAlive(1, enemyCount - 1);
					else if (targetKind == 2)
						selectNextAlive(0, GameConstants.partySize - 1);
					else {
						if (target < GameConstants.partySize - 1)
							target++;
						else
							target = 0;
					}
				} else if ((state == stateItemList) | (state == stateTalismanList)) {
					game.textRenderer.open();
					game.gameState.itemBag.moveDown(game.gameState.itemBag.cols);
				} else if (state == stateItemTarget) {
					if (target < GameConstants.partySize - 1)
						target++;
					else
						target = 0;
				}
			} else if (key == 2 || key == 52) {
				// On stages below 6 the command cannot be changed, so the one set by
				// startCommandPhase stays.
				if (game.gameState.stageId < 6)
					return;
				if (state == stateCommandMenu) {
					// Commands wrap between 1 and 6, so these keys never reach command 7 below.
					if (command > 1)
						command--;
					else
						command = 6;
					game.gameState.menuLayer.setAction(0, command, 0);
				}
			} else if (key == 5 || key == 54) {
				if (game.gameState.stageId < 6)
					return;
				if (state == stateCommandMenu) {
					if (command < 6)
						command++;
					else
						command = 1;
					game.gameState.menuLayer.setAction(0, command, 0);
				}
			} else if (key == game.gameState.confirmKey || key == 53 || key == 8) {
				if (state == stateCommandMenu) {
					if (command == 1)
						enterAttackSelect();
					else if (command == 2) {
						// On stages below 6, each command other than attack works only on its own
						// stage, matching the command that startCommandPhase forces in boss
						// battles.
						if ((game.gameState.stageId < 6) && (game.gameState.stageId != 2))
							return;
						if (GameConstants.skillCounts[partyIndex[activeUnit]] > 0)
							enterSkillList();
						else
							game.gameState.showMessageCode(23);
					} else if (command == 3) {
						if ((game.gameState.stageId < 6) && (game.gameState.stageId != 3))
							return;
						game.gameState.itemBag.selectSlot(0);
						if (game.gameState.itemBag.count() > 0)
							enterItemList();
						else
							game.gameState.showMessageCode(2);
					} else if (command == 4) {
						if ((game.gameState.stageId < 6) && (game.gameState.stageId != 5))
							return;
						int money = game.gameState.itemBag.getMoney();
						// Example: 25000 money leaves 5000 after the attack; with less than 20000
						// a message is shown and the menu stays open.
						if (money >= 20000) {
							actionType = 12;
							executeAction();
							// massAttack is set after executeAction; applyDamage reads it when the
							// hits land.
							massAttack = true;
							game.gameState.itemBag.setMoney(money - 20000);
						}
					else {
							game.gameState.showMessageCode(20);
						}
					} else if (command == 5) {
						active = true;
						
						// Fleeing is blocked on stage 6 and on the story-battle stages that have a
						// fixed enemy in initBattle. Elsewhere it works when the roll is below 4
						// of 0-9, if randomBetween returns values over that range; a failed attempt
						// passes the turn.
						if((game.gameState.stageId != 6)&&(game.gameState.stageId != 33)&&(game.gameState.stageId != 41)&&(game.gameState.stageId != 51)&&(game.gameState.stageId != 57)
								&&(game.gameState.stageId != 61)
								&&(game.gameState.stageId != 64)&&
								(game.gameState.stageId != 75)&&(game.gameState.stageId != 79)){
							int roll = GameUtils.randomBetween(0, 10);
							if (roll < 4) {
								// A successful flee skips experience in saveUnitStats and ends the
								// battle without the rewards screen.
								escaped = true;
								saveUnitStats();
								game.gameState.endBattle();
								game.gameState.resumeFlag = game.musicEnabled;
								game.musicEnabled = false;
								game.musicFile = "run.mid";
							} else {
								// A failed flee hands the turn to the next living unit and returns
								// to turn start.
								advanceTurn();
								game.gameState.showMessageCode(30);
								state = stateTurnStart;
							}
						}else
						{
							game.gameState.showMessageCode(26);
						}
					} else if (command == 6) {
						if ((game.gameState.stageId < 6) && (game.gameState.stageId != 4))
							return;
						game.gameState.itemBag.selectSlot(3);
						if (game.gameState.itemBag.count() > 0)
							enterTalismanList();
						else
							game.gameState.showMessageCode(2);
					} else if (command == 7) {

					}
				} else if (state == stateAttackTarget) {
					actionType = 1;
					executeAction();
				} else if (state == stateSkillList) {
					// The skill's kind and scope decide the path: all-target skills act at once,
					// and the others go to target selection.
					targetKind = (byte) ItemStats.stat(GameConstants.skillTable[partyIndex[activeUnit]][skillIndex], 9);
					targetScope = (byte) ItemStats.stat(GameConstants.skillTable[partyIndex[activeUnit]][skillIndex], 10);
					int mpCost = ItemStats.stat(GameConstants.skillTable[partyIndex[activeUnit]][skillIndex], 7);
					// mpCost holds the MP cost from column 7 of the skill entry; the skill is
					// refused when current MP is lower. Column 10 equal to 2 marks an all-target
					// skill, and column 9 equal to 2 marks an ally skill.
					if (mp[activeUnit] < mpCost) {
						game.gameState.showMessageCode(22);
						return;
					}
					if (targetScope == 2) {
						if (targetKind == 2) {
							actionType = 3;
						} else {
							actionType = 5;
						}
						// MP is taken here for all-target skills; single-target skills pay on the
						// target confirm below.
						mp[activeUnit] -= mpCost;
						executeAction();
					} else {
						state = stateSkillTarget;
					}
				} else if (state == stateSkillTarget) {
					normalAttack = false;
					int mpCost = ItemStats.stat(GameConstants.skillTable[partyIndex[activeUnit]][skillIndex], 7);
					// Column 8 of the skill entry is its fixed damage.
					pendingDamage = ItemStats.stat(GameConstants.skillTable[partyIndex[activeUnit]][skillIndex], 8);
					mp[activeUnit] -= mpCost;
					if (targetKind == 2) {
						actionType = 2;
					} else {
						actionType = 4;
					}
					executeAction();
				} else if (state == stateItemList) {
					state = stateItemTarget;
				} else if (state == stateItemTarget) {
					// Restores the chosen member by item id range: below 3 heals HP of a living
					// member, 3-5 restores MP of a living member, 6 and 92 revive with HP, and 7
					// and 93 revive with HP and MP. The amount is current + max * column 7 / 100 +
					// column 8, with a floor of 1 in the first three cases and a cap at the
					// maximum; for example, hp 50, max 400, 25 and 20 give 170. An item is used
					// only on success.
					int targetHp = hp[target];
					int targetMaxHp = maxHp[target];
					int targetMp = mp[target];
					int targetMaxMp = maxMp[target];
					int item = game.gameState.itemBag.getSelectedItem();

					int value = ItemStats.stat(item, 7);
					int range = ItemStats.stat(item, 8);
					if (item < 3) {

						if (targetHp <= 0) {
							game.gameState.showMessageCode(3);
						} else {

							int newHp = targetHp + (targetMaxHp * value) / 100 + range;
							if (newHp <= 0) {
								newHp = 1;
							}
							if (newHp >= targetMaxHp)
								newHp = targetMaxHp;
							hp[target] = newHp;
							game.gameState.itemBag.useSelected(1);

						}
					} else if ((item >= 3) && (item < 6)) {

						if (targetHp <= 0) {
							game.gameState.showMessageCode(3);
						} else {

							int newMp = targetMp + (targetMaxMp * value) / 100 + range;
							if (newMp <= 0) {
								newMp = 1;
							}
							if (newMp >= targetMaxMp)
								newMp = targetMaxMp;
							mp[target] = newMp;

							game.gameState.itemBag.useSelected(1);
						}
					} else if ((item == 6) || (item == 92) ) {
						if (targetHp > 0 ) {
							game.gameState.showMessageCode(4);
						} else {
							int newHp = targetHp + (targetMaxHp * value) / 100 + range;
							if (newHp <= 0) {
								newHp = 1;
							}
							if (newHp >= targetMaxHp)
								newHp = targetMaxHp;
							
							hp[target] = newHp;
							// Sets the revived member's sprite action to 0, out of the fallen
							// action 3.
							setAction(target, 0, 0);
							game.gameState.itemBag.useSelected(1);
						}

					} else if ((item == 7) || (item == 93)) {
						if (targetHp > 0) {
							game.gameState.showMessageCode(4);
						} else {
							int newHp = targetHp + (targetMaxHp * value) / 100 + range;
							int newMp = targetMp + (targetMaxMp * value) / 100 + range;
							if (newHp >= targetMaxHp)
								newHp = targetMaxHp;
							if (newMp >= targetMaxMp)
								newMp = targetMaxMp;
							hp[target] = newHp;
							mp[target] = newMp;
							game.gameState.itemBag.useSelected(1);
						}
					}
					// executeAction runs after every branch above, including refusals and ids in
					// no range, and shows effect 87 on the target.
					actionType = 6;
					executeAction();
				} else if (state == stateTalismanList) {
					int item = game.gameState.itemBag.getSelectedItem();
					targetKind = (byte) ItemStats.stat(game.gameState.itemBag.getSelectedItem(), 9);
					targetScope = (byte) ItemStats.stat(game.gameState.itemBag.getSelectedItem(), 10);
					// targetKind 0 means the selected item has no battle use.
					if (targetKind == 0) {
						game.gameState.showMessageCode(3);
						return;
					}
					if (targetScope == 2) {
						if (targetKind == 2) {
							actionType = 8;
						} else {
							actionType = 10;
							normalAttack = false;
							// Column 3 of the talisman is its damage when used on all enemies.
							pendingDamage = ItemStats.stat(item, 3);
						}
						executeAction();
					} else {
						state = stateTalismanTarget;
					}
				} else if (state == stateTalismanTarget) {
					int item = game.gameState.itemBag.getSelectedItem();
					normalAttack = false;
					pendingDamage = ItemStats.stat(item, 3);
					// Kind 1 hits an enemy, kind 2 needs a living ally, and any other kind needs a
					// fallen one; a wrong choice shows message 3 and keeps the target step open.
					if (targetKind == 1) {
						actionType = 9;
					} else if (targetKind == 2) {
						if (hp[target] <= 0) {
							game.gameState.showMessageCode(3);
							return;
						}
						actionType = 7;
					} else {
						if (hp[target] > 0) {
							game.gameState.showMessageCode(3);
							return;
						}
						actionType = 11;
					}
					executeAction();
				} else if (state == stateRewards) {
					grantRewards();
				} else if (state == stateLevelUp) {
					grantRewards();
				} else if (state == stateDefeat) {
					// Leaving the defeat screen clears the grid and the menu layer and starts
					// transition 2.
					game.textRenderer.open();
					game.drawGrid.reset();
					game.gameState.menuLayer.clear();
					game.beginTransition((byte) 2);
				}
			} else if (key == game.gameState.backKey) {
				// Boss battles cannot back out of a selection, so the forced command stays.
				if (state == stateDefeat || game.gameState.bossBattle)
					return;
				if (state == stateAttackTarget || state == stateSkillList || state == stateSkillTarget || state == stateItemList || state == stateItemTarget || state == stateTalismanList || state == stateTalismanTarget)
					startCommandPhase();
			}
		}
	}


	/**
	 * Draws the battle each frame and also advances the state machine: the wait, turn-start and
	 * enemy-turn cases change state here rather than in handleKey. The HP and MP bars of the
	 * active unit come first, then the panel for the current state.
	 */
	public void paint(Graphics g) {
		int screenWidth = game.screenWidth;
		int screenHeight = game.screenHeight;
		int unitMaxHp = maxHp[activeUnit];
		int unitMaxMp = maxMp[activeUnit];
		int unitHp = hp[activeUnit];
		int unitMp = mp[activeUnit];
		// Values are in thousandths, scaled to a 54-pixel bar; for example, hp 150 of 400 gives
		// 375 and a bar 375 * 54 / 1000 = 20 pixels wide.
		int hpPermille = (unitHp * 1000) / unitMaxHp;
		int mpPermille = (unitMp * 1000) / unitMaxMp;
		g.drawImage(game.gameState.battleImages[0], 0, 0, 0);
		draw(g, game.drawGrid, true);
		game.drawGrid.drawOverlay(g);
		g.setColor(0x8E0808);
		g.fillRect(133, 267, 72, 25);

		g.setColor(0x06439D);
		g.fillRect(133, 291, 72, 25);

		g.setColor(0xFF0000);

		g.fillRect(140, 267, hpPermille * 54/1000, 25);

		g.setColor(0x0000FF);
		g.fillRect(140, 291, mpPermille* 54/1000, 25);

		
		g.drawImage(game.gameState.battleImages[1], 0, 0, 0);
		g.drawImage(game.gameState.battleImages[2], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0x00ffffff);

		GameUtils.drawNumber(g, game.gameState.uiImages[14], unitHp, 144, 260, 6, 7, 5, false);
		g.drawImage(game.gameState.uiImages[13], 178, 288, 0);
		GameUtils.drawNumber(g, game.gameState.uiImages[14], unitMaxHp, 190, 260, 6, 7, 5, false);

		GameUtils.drawNumber(g, game.gameState.uiImages[14], unitMp, 144, 290, 6, 7, 5, false);
		g.drawImage(game.gameState.uiImages[13], 178, 258, 0);
		GameUtils.drawNumber(g, game.gameState.uiImages[14], unitMaxMp, 190, 290, 6, 7, 5, false);

		g.setColor(0x00ffffff);

		switch (state) {
		default:
			break;
		// Shows who is acting: a party slot uses its member's name, and enemy slots share one
		// label.
		case stateWait:
			if (activeUnit < 3) {
				g.drawString(GameConstants.petNames[partyIndex[activeUnit]] + "行动中", 10, 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("妖兽行动中", 10, 2, Graphics.TOP | Graphics.LEFT);
			}

			waitTimer = 0;
			if (!ready)
				break;

			// Once the action is done, the outcome is checked in this order, so a battle in which
			// both sides fall counts as a win.
			if (enemiesDefeated()) {
				state = stateRewards;
			} else if (partyDefeated()) {
				state = stateDefeat;
				game.textRenderer.open();
			} else
				state = stateTurnStart;
			// With active false the turn stays with the same unit, so after an item or talisman
			// the member returns to the command menu.
			if (!active)
				break;
			advanceTurn();

			drawUnitIcon(g);

			break;

		case stateTurnStart:
			// Turns music back on once when resumeFlag was set by grantRewards or a successful
			// flee.
			if (game.gameState.resumeFlag) {
				game.musicEnabled = true;
				game.gameState.resumeFlag = false;
			}

			// Turn start waits while the game is paused.
			if (game.gameState.paused)
				break;

			if (!game.gameState.menuLayer.isLocked(0))
				game.gameState.menuLayer.setLocked(0, true);
			// In boss battles only slot 0 takes commands; party slots 1 and 2 are also sent to the
			// enemy-turn case.
			if (game.gameState.bossBattle) {
				if (activeUnit != 0)
					state = stateEnemyTurn;
				else {
					startCommandPhase();
				}
			} else {
				// Outside boss battles, normalAttack is reset here each turn, so an earlier
				// skill's fixed damage does not carry into a plain attack.
				normalAttack = true;
				if (activeUnit > 2)
					state = stateEnemyTurn;
				else {
					startCommandPhase();
				}
			}

			break;

		case stateCommandMenu:
			drawUnitIcon(g);

			// The cursor over the active member bobs by one pixel, since frameCounter / 2 % 2
			// flips between 0 and 1 every two frames.
			g.drawImage(game.gameState.uiImages[20], screenWidth + offsetX[activeUnit], screenHeight / 2 + offsetY[activeUnit] - 50 + game.gameState.frameCounter / 2 % 2, 0);
			g.drawString("" + labels[command], 10, 2, Graphics.TOP | Graphics.LEFT);
			break;
		case stateEnemyTurn:
			// After 30 frames the unit attacks. Boss battles always aim at slot 0; other battles
			// pick a random party slot and fall back to the first living one if that slot is
			// fallen.
			if (waitTimer < 30) {
				waitTimer++;
			} else {

				if (game.gameState.bossBattle) {
					target = 0;
				} else {
					target = (byte) GameUtils.randomBetween(0, GameConstants.partySize);
				}

				if (hp[target] <= 0) {
					for (int i = 0; i < GameConstants.partySize; i++) {
						if (hp[i] > 0) {
							target = (byte) i;
							break;
						}
					}
				}
				actionType = 1;
				executeAction();
			}
			break;
		case stateRewards: {
			GameUtils.drawFrame(g, 12034702, screenWidth / 2 - 80, 20, 160, 192, game.gameState.panelImages[1], game.gameState.panelImages[0]);
			g.setColor(0x00ffffff);

			g.drawString("经验", screenWidth / 2 - 30, 30, 17);
			g.drawString("" + expReward, screenWidth / 2 + 30, 30, 17);
			g.drawString("" + moneyReward, screenWidth / 2 + 30, 60, 17);
			g.drawString("灵石", screenWidth / 2 - 30, 60, 17);
			// Drop names are listed 30 pixels apart from y 90, skipping rows with a count of 0.
			byte	row=0;
			for (int i = 0; i < 15; i++) {
				if (items[i][1] > 0) {
					g.drawString(ItemStats.text(items[i][0], 1),screenWidth / 2 - 30, 30*row+90, 17);	
					row++;
				}
			}

			ScreenUtil.drawLabel(g, TileMap.originX() + screenWidth / 2, TileMap.originY() + screenHeight / 2 + 50, (short) 500, GameConstants.skillIds[23], false);
			break;
		}
		case stateAttackTarget:
			g.setColor(0xff0000);
			g.drawImage(game.gameState.uiImages[20], offsetX[target + 3], screenHeight / 2 + offsetY[target + 3] - 50 + game.gameState.frameCounter / 2 % 2, 0);
			break;

		case stateSkillList: {
			int cost = ItemStats.stat(GameConstants.skillTable[partyIndex[activeUnit]][skillIndex], 7);
			// Entries of -1 get no description text.
			if (GameConstants.skillTable[partyIndex[activeUnit]][skillIndex] != -1) {

				game.textRenderer.setText(ItemStats.text(GameConstants.skillTable[partyIndex[activeUnit]][skillIndex], 2) + "消耗" + cost + "法力", 165, 75, false, 0, 0x00ffffff);
			}
			GameUtils.drawFrame(g, 12034702, screenWidth / 2 - 80, 20, 160, 192, game.gameState.panelImages[1], game.gameState.panelImages[0]);
			GameUtils.drawFrame(g, 12034702, 0, 218, screenWidth, 96, game.gameState.panelImages[1], game.gameState.panelImages[0]);
			g.setColor(0x00ffffff);
			// Clipping to the list panel hides rows scrolled above or below it; each row is drawn
			// at 30 + i * 30 - scrollRow * 30.
			g.setClip(screenWidth / 2 - 80, 20, 160, 192);
			for (int i = 0; i < GameConstants.skillCounts[partyIndex[activeUnit]]; i++) {
				g.drawString(""+ItemStats.text(GameConstants.skillTable[partyIndex[activeUnit]][i], 1),  screenWidth / 2,30 + i * 30 - scrollRow * 30, 17);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000ff);
			game.gameState.drawBlinkCursor(g, game.gameState.uiImages[15],  screenWidth / 2 - 57, 32 + cursorRow * 30, 100, game.gameState.frameCounter / 2 % 2);

			game.textRenderer.drawBox(g, 30, screenHeight - 90, -2, 5, true);
			break;
		}
		case stateSkillTarget:
		case stateTalismanTarget:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xff0000);
			// Enemy targets are drawn at the enemy slot's offset from the left; other kinds use
			// the party offset from the right edge.
			if (targetKind == 1)
				g.drawImage(game.gameState.uiImages[20], offsetX[target + 3], screenHeight / 2 + offsetY[target + 3] - 50 + game.gameState.frameCounter / 2 % 2, 0);
			else
				g.drawImage(game.gameState.uiImages[20], screenWidth + offsetX[target], screenHeight / 2 + offsetY[target] - 50 + game.gameState.frameCounter / 2 % 2, 0);
			drawUnitIcon(g);
			break;

		case stateItemList:
		case stateTalismanList: {
			GameUtils.drawFrame(g, 12034702, screenWidth / 2 - 80, 20, 160, 192, game.gameState.panelImages[1], game.gameState.panelImages[0]);
			GameUtils.drawFrame(g, 12034702, 0, 218, screenWidth, 96, game.gameState.panelImages[1], game.gameState.panelImages[0]);
			if (game.gameState.itemBag.count() > 0) {

				int selectedItem = game.gameState.itemBag.getSelectedItem();

				game.textRenderer.setText(ItemStats.text(selectedItem, 1) + ":" + ItemStats.text(selectedItem, 2), 165, 75, false, 0, 0x00ffffff);
				// Each grid cell holding an item id of 0 or more shows its name and count, with
				// rows 35 pixels apart; the blinking cursor marks the bag's cursor cell.
				for (int row = 0; row < game.gameState.itemBag.rows; row++) {
					for (int col = 0; col < game.gameState.itemBag.cols; col++) {
						int item = game.gameState.itemBag.itemAt(col, row);
						if (item >= 0) {
							g.setColor(0x00ffffff);
							g.drawString(ItemStats.text(item, 1), 100, 37 + row * 35, 17);

							GameUtils.drawNumber(g, game.gameState.uiImages[14], game.gameState.itemBag.countAt(col, row), 160, 42 + row * 35, 6, 7, 2, false);
						}

						if ((game.gameState.itemBag.cursorX() == col) && (game.gameState.itemBag.cursorY() == row)) {
							g.setColor(0x000000ff);
							game.gameState.drawBlinkCursor(g, game.gameState.uiImages[15],screenWidth / 2 - 80, 38 + row * 35, 105, game.gameState.frameCounter / 2 % 2);
						}
					}
				}
			}
			game.textRenderer.drawBox(g, 30, screenHeight - 90, -2, 5, true);
			break;
		}
		case stateItemTarget:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xff0000);
			g.drawImage(game.gameState.uiImages[20], screenWidth + offsetX[target], screenHeight / 2 + offsetY[target] - 50 + game.gameState.frameCounter / 2 % 2, 0);
			drawUnitIcon(g);
			break;
		case stateLevelUp: {
			GameUtils.drawFrame(g, 12034702, screenWidth / 2 - 80, 20, 160, 192, game.gameState.panelImages[1], game.gameState.panelImages[0]);
			g.setColor(0x00ffffff);

			ScreenUtil.drawLabel(g, TileMap.originX() + screenWidth / 2, TileMap.originY() + 30, (short) 500, GameConstants.costTypes[levelUpRow], false);

			// Seven labelled rows 23 pixels apart from y 50. The first five show attrTable columns
			// 20-24, and columns 26 and 27 fill rows 6 and 7 at y 165 and 188. The two small
			// rectangles draw a plus sign before each value.
			for (int i = 0; i < 7; i++) {
				ScreenUtil.drawLabel(g, TileMap.originX() + screenWidth / 2 - 50, TileMap.originY() + 50 + i * 23, (short) 500, GameConstants.skillIds[15 + i], false);
				if (i < 5)
					GameUtils.drawNumber(g, game.gameState.uiImages[14], GameConstants.attrTable[levelUpRow][20 + i], 145, 50 + i * 23, 6, 7, 5, false);

				g.fillRect(136, 52 + i * 23, 6, 2);
				g.fillRect(138, 50 + i * 23, 2, 6);
			}

			GameUtils.drawNumber(g, game.gameState.uiImages[14], GameConstants.attrTable[levelUpRow][26], 145, 165, 6, 7, 5, false);
			GameUtils.drawNumber(g, game.gameState.uiImages[14], GameConstants.attrTable[levelUpRow][27], 145, 188, 6, 7, 5, false);
			
			ScreenUtil.drawLabel(g, TileMap.originX() + screenWidth / 2, TileMap.originY() + screenHeight / 2 + 50, (short) 500, GameConstants.skillIds[23], false);
			break;
		}
		case stateDefeat: {
			// Defeat screen: a black background, a message wrapped by the text renderer and a
			// prompt; confirm in handleKey leaves it.
			g.setColor(0x00000000);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			game.textRenderer.setText("修真之路上难免会遇到荆棘与坎坷，英雄可重新来过，正果大道就在前方！", GameCanvas.screenWidth - 20, GameCanvas.screenHeight, false, 0, 0x00ffffff);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0x00ffffff);
			g.drawString("按确认键返回菜单", screenWidth / 2, screenHeight / 2, 17);
			game.textRenderer.paint(g, 10, 10);
		}
			break;
		}
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * Shared by skills (type 2, entry from skillTable) and items (type 1, the selected bag item).
	 * Item ids choose the effect in the same id ranges as handleKey state 9. The bag item is used
	 * only on type 1, so skills cost nothing here.
	 */
	public void applyItemEffect(int target, int type) {
		// itemId picks the source: the selected bag item for type 1, or the current skill for type
		// 2.
		int itemId = 0;
		if (type == 1)
			itemId = game.gameState.itemBag.getSelectedItem();
		else if (type == 2)
			itemId = GameConstants.skillTable[partyIndex[activeUnit]][skillIndex];
		int value = ItemStats.stat(itemId, 7);
		int range = ItemStats.stat(itemId, 8);
		int unitHp = hp[target];
		int unitMaxHp = maxHp[target];
		int unitMp = this.mp[target];
		int unitMaxMp = maxMp[target];
		// Ids below 3 heal HP by column 7 percent of max plus column 8, kept between 1 and the
		// maximum. Example: hp 80, max 200, column 7 of 10 and column 8 of 5 give 80 + 20 + 5 =
		// 105.
		if (itemId < 3) {
			unitHp = unitHp + (unitMaxHp * value) / 100 + range;
			if (unitHp <= 0) {
				unitHp = 1;
			}
			if (unitHp >= unitMaxHp)
				unitHp = unitMaxHp;
			if (type == 1) {
				game.gameState.itemBag.useSelected(1);
			}
			hp[target] = unitHp;

		}

		// These ids heal a percentage of max HP given by column 8, for example 100 + 400 * 25 /
		// 100 = 200. This test is separate from the itemId < 3 branch above, which writes hp first.
		if ((itemId == 191) || (itemId == 192)||(itemId == 86)||(itemId == 87)||(itemId == 102)||(itemId == 103)) {

			int newHp = unitHp + (unitMaxHp * range) / 100;
			if (newHp <= 0) {
				newHp = 1;
			}
			if (newHp >= unitMaxHp)
				newHp = unitMaxHp;
			if (type == 1) {
				game.gameState.itemBag.useSelected(1);
			}
			hp[target] = newHp;

		} else if ((itemId >= 3) && (itemId < 6)) {

			// Ids 3-5 restore MP with the same formula and limits, using MP values.
			int newMp = unitMp + (unitMaxMp * value) / 100 + range;
			if (newMp <= 0) {
				newMp = 1;
			}
			if (newMp >= unitMaxMp)
				newMp = unitMaxMp;
			if (type == 1) {
				game.gameState.itemBag.useSelected(1);
			}
			this.mp[target] = newMp;

		} else if ((itemId == 6) || (itemId == 92)) {
			int newHp = unitHp + (unitMaxHp * value) / 100 + range;
			if (newHp <= 0) {
				newHp = 1;
			}
			if (newHp >= unitMaxHp)
				newHp = unitMaxHp;
			if (type == 1) {
				game.gameState.itemBag.useSelected(1);
			}
			hp[target] = newHp;

			// The revive ids reset the sprite action to 0 after setting hp.
			setAction(target, 0, 0);
		} else if ((itemId == 7) || (itemId == 93)) {
			// These ids raise both HP and MP by the same percent and flat amount, capped at the
			// maximum, with no floor of 1.
			int newHp = unitHp + (unitMaxHp * value) / 100 + range;
			int newMp = unitMp + (unitMaxMp * value) / 100 + range;
			if (newHp >= unitMaxHp)
				newHp = unitMaxHp;
			if (newMp >= unitMaxMp)
				newMp = unitMaxMp;
			if (type == 1) {
				game.gameState.itemBag.useSelected(1);
			}
			hp[target] = newHp;
			this.mp[target] = newMp;
			setAction(target, 0, 0);
		}
	}

	/**
	 * Moves target one step back, wrapping to max; if the unit there is fallen, it steps back up
	 * to three more times and stops on the first living one. Example with base 1, max 2 and target
	 * 0: target wraps to 2, and if hp[5] is 0 it moves to 1 and stops if hp[4] is above 0. If no
	 * unit is alive, target ends on the last slot tried.
	 */
	public void selectPrevAlive(int base, int max) {
		if (target > 0) {
			target--;
			if (hp[target + base * 3] <= 0) {
				for (int i = 0; i < 3; i++) {
					if (target > 0)
						target--;
					else
						target = (byte) max;
					if (hp[target + base * 3] > 0)
						break;
				}
			}
		} else {
			target = (byte) max;
			if (hp[target + base * 3] <= 0) {
				for (int i = 0; i < 3; i++) {
					if (target > 0)
						target--;
					else
						target = (byte) max;
					if (hp[target + base * 3] > 0)
						break;
				}
			}
		}
	}

	/**
	 * Mirror of selectPrevAlive: moves forward, wraps from max to 0, and takes up to three more
	 * steps past fallen units.
	 */
	public void selectNextAlive(int base, int max) {
		if (target < max) {
			target++;
			if (hp[target + base * 3] <= 0) {
				for (int i = 0; i < 3; i++) {
					if (target < max)
						target++;
					else
						target = 0;
					if (hp[target + base * 3] > 0)
						break;
				}
			}
		} else {
			target = 0;
			if (hp[target + base * 3] <= 0) {
				for (int i = 0; i < 3; i++) {
					if (target < max)
						target++;
					else
						target = 0;
					if (hp[target + base * 3] > 0)
						break;
				}
			}
		}
	}

	/**
	 * Returns the index 0-2 of the first enemy slot with non-zero hp and stores it in target; with
	 * no such enemy it returns 0 and leaves target unchanged. Example: hp[3] = 0 and hp[4] = 12
	 * give 1.
	 */
	public byte selectFirstAliveBackRow() {
		for (int i = 0; i < 3; i++) {
			if (hp[i + 3] != 0) {
				target = (byte) i;
				return target;
			}
		}
		return 0;
	}

	/**
	 * Applies one hit from attackerIndex to targetIndex. A plain attack deals attack minus
	 * defense, at least 1, and doubles when randomBetween(0, 100) falls below the attacker's evade
	 * value; for example, attack 30 and defense 12 give 18, or 36 when doubled. Other actions deal
	 * pendingDamage. In boss battles, hits from slots 3-5 deal 0. Hp stops at 0, and the amount is
	 * shown for 30 frames.
	 */
	public void applyDamage(int attackerIndex, int targetIndex) {
		int targetHp = hp[targetIndex];
		int damage;
		if (normalAttack) {
			if (attack[attackerIndex] <= defense[targetIndex]) {
				damage = 1;
			} else {
				damage = attack[attackerIndex] - defense[targetIndex];
			}
			if (GameUtils.randomBetween(0, 100) < evade[attackerIndex]) {
				damage = damage + damage;
			}
		} else {
			damage = pendingDamage;
		}
		if (game.gameState.bossBattle) {
			if (attackerIndex > 2)
				damage = 0;
		}
		if (!massAttack) {
			targetHp -= damage;
			if (targetHp < 0)
				targetHp = 0;
			this.hp[targetIndex] = targetHp;
			flashTimer[targetIndex] = 30;
			flashValue[targetIndex] = damage;
		} else {
			damage = 2000;
			for (int k = 3; k < 6; k++) {
				flashTimer[k] = 30;
				flashValue[k] = damage;
			}
		}
	}

	/**
	 * Called from update when a slot reports hits. The victims depend on activeUnit's side and on
	 * actionType: types 5 and 10 hit every living unit of the other side, and the other types hit
	 * the single target. A victim already showing the hit action 4 takes no more damage until
	 * onKey clears that action.
	 */
	public void applyStatus() {
		if (activeUnit >= 3) {
			if (actionType == 5 || actionType == 10) {
				for (int k = 0; k < 3; k++) {
					if (hp[k] == 0)
						continue;
					if ((getAction(k)) != 4) {
						setAction(k, 4, 0);
						game.gameState.menuLayer.addEffect(getX(k), getY(k), (short) 93, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);

						applyDamage(activeUnit, k);

					}
				}
			} else {
				// For an enemy actor, target is a party slot and is used directly.
				if ((getAction(target)) != 4) {
					setAction(target, 4, 0);

					game.gameState.menuLayer.addEffect(getX(target), getY(target), (short) 93, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);

					applyDamage(activeUnit, target);
				}
			}
		} else {
			if (actionType == 5 || actionType == 10) {
				for (int k = 0; k < 3; k++) {
					if (hp[k + 3] == 0)
						continue;
					if (!(getAction(k + 3) == 4)) {
						setAction(k + 3, 4, 0);
						game.gameState.menuLayer.addEffect(getX(k + 3), getY(k + 3), (short) 93, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);

						applyDamage(activeUnit, k + 3);

					}
				}
			} else {
				// For a party actor, target is relative, so the enemy slot is target + 3.
				if (!(getAction(target + 3) == 4)) {
					setAction(target + 3, 4, 0);
					game.gameState.menuLayer.addEffect(getX(target + 3), getY(target + 3), (short) 93, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
					applyDamage(activeUnit, target + 3);
					System.out.println("2222222");
				}
			}
		}
	}

	/**
	 * Writes current party hp and mp back to the shared attrTable rows. Survivors also add expReward
	 * to column 11, except after fleeing.
	 */
	public void saveUnitStats() {
		// Rows are found through order[partyIndex[i]], the same mapping initBattle reads from;
		// empty party slots are skipped. It is called by enemiesDefeated, enterResultPhase and a
		// successful flee.
		for (int i = 0; i < 3; i++) {
			if (partyIndex[i] == -1)
				continue;
			GameConstants.attrTable[GameConstants.order[partyIndex[i]]][0] = hp[i];
			GameConstants.attrTable[GameConstants.order[partyIndex[i]]][2] = mp[i];
			if (!escaped)
				if (hp[i] > 0)
					GameConstants.attrTable[GameConstants.order[partyIndex[i]]][11] += expReward;

		}

	}

	/**
	 * Draws portrait uiImages[28 + n] at the bottom left for partyIndex values 0-2; any other
	 * value, including the -1 of enemy slots, draws nothing.
	 */
	public void drawUnitIcon(Graphics g) {
		int screenHeight = game.screenHeight;
		int iconIndex =-1;
		if(partyIndex[activeUnit] ==0){

			iconIndex=0;
		}else  if(partyIndex[activeUnit] ==1){

			iconIndex=1;
		}else  if(partyIndex[activeUnit] ==2){

			iconIndex=2;
		}
		if(iconIndex!=-1)
		g.drawImage(game.gameState.uiImages[28+iconIndex], 10, screenHeight, Graphics.LEFT|Graphics.BOTTOM);


	}

	/**
	 * While the slot's timer runs, draws its damage number and decrements the timer. y is base +
	 * timer, so over 30 frames the number rises 30 pixels; party slots are placed from the right
	 * edge and shifted 30 pixels left.
	 */
	public void drawDamageText(Graphics g, int slot) {
		int screenWidth = game.screenWidth;
		int screenHeight = game.screenHeight;
		if (flashTimer[slot] > 0) {
			flashTimer[slot]--;
			if (slot < 3) {
				GameUtils.drawNumber(g, game.gameState.uiImages[27], flashValue[slot],screenWidth + offsetX[slot] - 30, screenHeight / 2 + offsetY[slot] - 50 +flashTimer[slot], 12, 16, 5, false);
			} else {
				GameUtils.drawNumber(g, game.gameState.uiImages[27], flashValue[slot],offsetX[slot], screenHeight / 2 + offsetY[slot] - 50 + flashTimer[slot], 12, 16, 5, false);
			}
		}
	}

	/**
	 * Per-slot step: the animation is advanced, hits trigger applyStatus, and a unit with hp 0 or
	 * less that is neither hit (action 4) nor fallen (action 3) is set to 3. Waiting for action 4
	 * to end lets the hit reaction play before the fall.
	 */
	public void update(int slot) {
		updateAnimation(slot);
		prepare(slot);
		if (getHitCount(slot) > 0)
			applyStatus();
		if ((hp[slot] <= 0) && (getAction(slot) != 4) && (getAction(slot) != 3)) {
			setAction(slot, 3, 0);
		}
		updateAnimation(slot);
	}

	/**
	 * Resolves a slot's action: action 1 adds effect 78 on the active unit. Action 4 becomes 3
	 * when hp is 0 or less, with a fallen effect for enemy slots, and becomes 0 otherwise. A
	 * fallen enemy slot is locked once, and a fallen unit whose hp is again above 0 returns to 0.
	 */
	public void onKey(int slot) {
		updateAnimation(slot);
		prepare(slot);
		if (getAction(slot) == 1) {
			game.gameState.menuLayer.addEffect(getX(activeUnit), getY(activeUnit), (short) 78, (byte) 2, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
		}

		if (getAction(slot) == 4) {
			if (hp[slot] <= 0) {
				if (getAction(slot) != 3) {
					setAction(slot, 3, 0);
					if (slot < 3) {
					} else {

						game.gameState.menuLayer.addEffect(getX(slot), getY(slot), (short) 95, (byte) 2, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);

					}
				}

			} else {
				setAction(slot, 0, 0);
			}
		}

		if ((getAction(slot) == 3) && (!isLocked(slot))) {
			if (slot >= 3) {
				setLocked(slot, true);
				// the post-decrement result is assigned back, so the count stays the same
				enemyCount = enemyCount--;
			}

		}
		if ((getAction(slot) == 3) && (hp[slot] > 0)) {
			setAction(slot, 0, 0);
		}
	}

	/**
	 * Sets up a battle: it resets flags and rewards, allocates the per-slot arrays, fills party
	 * slots from attrTable and enemy slots from monsterStats, builds drops, sorts turns and loads
	 * two shared sprites. It must run before paint, handleKey or update touch the arrays.
	 */
	public void initBattle() {

		int drawIndex = 20;
		int petIndex = 0;
		int enemyIndex = 3;
		int dropIndex = 0;
		ready = true;
		rewardsGiven = false;
		escaped = false;
		massAttack = false;
		expReward = 0;
		moneyReward = 0;
		spriteCount = 0;
		turnIndex = 0;

		active = true;
		maxHp = new int[6];
		maxMp = new int[6];
		hp = new int[6];
		mp = new int[6];
		attack = new int[6];
		defense = new int[6];
		magic = new int[6];
		speed = new int[6];
		evade = new int[6];
		critRate = new int[6];
		luck = new int[6];
		hit = new int[6];
		resist = new int[6];
		dodge = new int[6];
		level = new int[6];
		fireRes = new int[6];
		iceRes = new int[6];
		thunderRes = new int[6];
		poisonRes = new int[6];
		sleepRes = new int[6];
		flashValue = new int[6];

		flashTimer = new int[6];
		items = new int[15][2];
		partyIndex = new int[6];

		// Every slot starts at -1, so unused party slots and all enemy slots read as having no
		// member.
		for (int i = 0; i < partyIndex.length; i++) {
			partyIndex[i] = -1;
		}
		names = new String[6];
		for (int k = 0; k < 7; k++) {
			// Members whose active value is 2 fill slots from 0 upward in k order; each gets its
			// sprite and the attrTable row order[k].
			if (GameConstants.active[k] != 2)
				continue;
			partyIndex[petIndex] = k;

			addEnemySprite(GameConstants.order[k], petIndex);

			level[petIndex] = GameConstants.attrTable[GameConstants.order[k]][10];
			maxHp[petIndex] = GameConstants.attrTable[GameConstants.order[k]][49];
			maxMp[petIndex] = GameConstants.attrTable[GameConstants.order[k]][50];
			hp[petIndex] = GameConstants.attrTable[GameConstants.order[k]][0];
			mp[petIndex] = GameConstants.attrTable[GameConstants.order[k]][2];

			attack[petIndex] = GameConstants.attrTable[GameConstants.order[k]][39];
			defense[petIndex] = GameConstants.attrTable[GameConstants.order[k]][40];
			magic[petIndex] = GameConstants.attrTable[GameConstants.order[k]][41];
			speed[petIndex] = GameConstants.attrTable[GameConstants.order[k]][42];
			evade[petIndex] = GameConstants.attrTable[GameConstants.order[k]][43];
			critRate[petIndex] = GameConstants.attrTable[GameConstants.order[k]][44];
			luck[petIndex] = GameConstants.attrTable[GameConstants.order[k]][45];
			hit[petIndex] = GameConstants.attrTable[GameConstants.order[k]][46];
			resist[petIndex] = GameConstants.attrTable[GameConstants.order[k]][47];
			dodge[petIndex] = GameConstants.attrTable[GameConstants.order[k]][48];

			if (petIndex >= 3)
				break;
			petIndex++;

		}

		int sceneRow = 0;
		// Finds the sceneMonsters row whose column 0 equals the current map id; if none matches, row 0
		// is used.
		for (int k = 0; k < 41; k++) {

			if (game.gameState.sceneId == game.gameState.sceneMonsters.getInt(k, 0)) {
				sceneRow = k;
				break;
			}
		}
		// 1 to 3 enemies if randomBetween(1, 4) excludes its upper bound. Boss and story battles always
		// have one.
		enemyCount = (byte) GameUtils.randomBetween(1, 4);
		if (game.gameState.bossBattle)
			enemyCount = 1;
		if (game.gameState.storyBattle)
			enemyCount = 1;
		for (int j = 0; j < enemyCount; j++) {
			// Each enemy picks a random column of the scene row starting at 1, so the same code
			// can appear more than once.
			int enemyColumn = GameUtils.randomBetween(1, 4);
			int petCode = game.gameState.sceneMonsters.getInt(sceneRow, enemyColumn);
			System.out.println("怪物名字" + petCode);
			// Boss battles always use code 42, and story battles on the listed stages use fixed
			// codes; other story stages keep the random code.
			if (game.gameState.bossBattle) {
				petCode = 42;
			}
			if (game.gameState.storyBattle) {
				if (game.gameState.stageId == 33) {
					petCode = 40;
				} else if (game.gameState.stageId == 41) {
					petCode = 41;
				} else if (game.gameState.stageId == 51) {
					petCode = 43;
				} else if (game.gameState.stageId == 57) {
					petCode = 44;
				} else if (game.gameState.stageId == 61) {
					petCode = 45;
				} else if (game.gameState.stageId == 64) {
					petCode = 46;
				} else if (game.gameState.stageId == 75) {
					petCode = 48;
				} else if (game.gameState.stageId == 79) {
					petCode = 48;
				}

			}
			addEnemyGraphic(petCode, enemyIndex);


			names[enemyIndex] = game.gameState.monsterStats.getString(petCode, 0);
			this.level[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 1);
			hp[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 2);
			maxHp[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 2);
			// Codes from 47 upward get 40000 HP, whatever column 2 holds.
			if (petCode >= 47) {
				maxHp[enemyIndex] = 40000;
				hp[enemyIndex] = 40000;
			}
			// MP also comes from column 2, the same column as HP.
			mp[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 2);
			maxMp[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 2);
			attack[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 3);
			defense[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 4);
			magic[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 5);
			speed[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 6);
			evade[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 7);
			critRate[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 8);
			luck[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 9);
			hit[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 10);
			resist[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 11);
			dodge[enemyIndex] = game.gameState.monsterStats.getInt(petCode, 12);

			// expReward is scaled by choiceC and moneyReward by choiceD. Later, moneyReward goes to money
			// and expReward to the survivors' column 11.
			expReward += game.gameState.monsterStats.getInt(petCode, 13) * game.gameState.choiceC;
			moneyReward += game.gameState.monsterStats.getInt(petCode, 14) * game.gameState.choiceD;
			int dropCount = game.gameState.monsterStats.getInt(petCode, 15);
			// Each enemy adds drop rows at the running index dropIndex: the first row is id 40
			// with a 2-in-20 chance, and later rows come from column pairs (id, percent) starting
			// at 18. items holds 15 rows, so the drop counts of all enemies together must fit in
			// that.
			for (int k = 0; k < dropCount; k++) {
				if (k == 0) {
					if (GameUtils.randomBetween(0, 20) < 2) {
						items[dropIndex][0] = 40;
						items[dropIndex][1]++;
					}
				} else {
					items[dropIndex][0] = game.gameState.monsterStats.getInt(petCode, 16 + k * 2);
					if (GameUtils.randomBetween(0, 100) < game.gameState.monsterStats.getInt(petCode, 16 + k * 2 + 1)) {
						items[dropIndex][1]++;
					}
				}
				dropIndex++;
			}

			enemyIndex++;
		}

		// Enemy speeds are forced to 1, so enemies act after any faster party member, and ties
		// keep slot order in sortTurnOrder.
		speed[3] = 1;
		speed[5] = 1;
		speed[4] = 1;


		sortTurnOrder();
		advanceTurn();
		// Example: two enemies leave enemyIndex at 5, so the menu sheet loads at draw index 25 and
		// the hit effect at 26, and spriteCount ends at 7, covering indices 20-26 for
		// releaseBattle.
		spriteCount = (byte) enemyIndex;

		ScreenUtil.loadSprite((short) 77, "zdui", drawIndex + spriteCount);
		game.advanceProgress();
		spriteCount++;
		ScreenUtil.loadSprite((short) 95, "tx3", drawIndex + spriteCount);
		game.advanceProgress();
		spriteCount++;

		state = stateTurnStart;
		// A lone member with 0 HP is set to 1 so the battle does not open as a defeat.
		if (GameConstants.partySize == 1) {
			if (hp[0] == 0) {
				hp[0] = 1;
			}
		}
	}

	/**
	 * Loads the figure sheet for a party member into sprite 70 + slot at draw index 20 + slot,
	 * then places it measured from the right edge. figureId 0-6 each have a sheet; other ids load
	 * nothing, but the sprite is still added.
	 */
	public void addEnemySprite(int figureId, int slot) {
		int screenWidth = game.screenWidth;
		int screenHeight = game.screenHeight;
		int drawIndex = 20;
		if (figureId == 0) {
			ScreenUtil.loadSprite((short) (70 + slot), "nan", drawIndex + slot);
			game.advanceProgress();
		} else if (figureId == 1) {
			ScreenUtil.loadSprite((short) (70 + slot), "nv", drawIndex + slot);
			game.advanceProgress();
		} else if (figureId == 2) {
			ScreenUtil.loadSprite((short) (70 + slot), "lt", drawIndex + slot);
			game.advanceProgress();
		} else if (figureId == 3) {
			ScreenUtil.loadSprite((short) (70 + slot), "ls1", drawIndex + slot);
			game.advanceProgress();
		} else if (figureId == 4) {
			ScreenUtil.loadSprite((short) (70 + slot), "ls2", drawIndex + slot);
			game.advanceProgress();
		} else if (figureId == 5) {
			ScreenUtil.loadSprite((short) (70 + slot), "ls3", drawIndex + slot);
			game.advanceProgress();
		} else if (figureId == 6) {
			ScreenUtil.loadSprite((short) (70 + slot), "ls4", drawIndex + slot);
			game.advanceProgress();
		}

		addSprite(slot, screenWidth + TileMap.originX() + offsetX[slot], screenHeight / 2 + TileMap.originY() + offsetY[slot], (short) (70 + slot), (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);

	}

	/**
	 * Loads the enemy sheet by petCode range into sprite 70 + enemyIndex; for example, code 13
	 * loads xg4, and codes outside 0-38 load none. advanceProgress runs nine times whatever the
	 * code. Boss battles and the listed story stages use fixed sprite ids, the others use 70 +
	 * enemyIndex, and all are placed measured from the left.
	 */
	public void addEnemyGraphic(int petCode, int enemyIndex) {

		int screenHeight = game.screenHeight;
		int drawIndex = 20;
		if ((petCode >= 0) && (petCode <= 3)) {

			ScreenUtil.loadSprite((short) (70 + enemyIndex), "xg1", drawIndex + enemyIndex);

		}
		game.advanceProgress();
		if ((petCode >= 4) && (petCode <= 7)) {

			ScreenUtil.loadSprite((short) (70 + enemyIndex), "xg2", drawIndex + enemyIndex);

		}
		game.advanceProgress();
		if ((petCode >= 8) && (petCode <= 11)) {
			ScreenUtil.loadSprite((short) (70 + enemyIndex), "xg3", drawIndex + enemyIndex);

		}
		game.advanceProgress();
		if ((petCode >= 12) && (petCode <= 15)) {
			ScreenUtil.loadSprite((short) (70 + enemyIndex), "xg4", drawIndex + enemyIndex);

		}
		game.advanceProgress();
		if ((petCode >= 16) && (petCode <= 19)) {
			ScreenUtil.loadSprite((short) (70 + enemyIndex), "xg5", drawIndex + enemyIndex);

		}

		game.advanceProgress();
		if ((petCode >= 20) && (petCode <= 24)) {

			ScreenUtil.loadSprite((short) (70 + enemyIndex), "xg6", drawIndex + enemyIndex);

		}
		game.advanceProgress();
		if ((petCode >= 25) && (petCode <= 28)) {

			ScreenUtil.loadSprite((short) (70 + enemyIndex), "xg7", drawIndex + enemyIndex);

		}
		game.advanceProgress();
		if ((petCode >= 29) && (petCode <= 33)) {

			ScreenUtil.loadSprite((short) (70 + enemyIndex), "xg8", drawIndex + enemyIndex);

		}
		game.advanceProgress();
		if ((petCode >= 34) && (petCode <= 38)) {

			ScreenUtil.loadSprite((short) (70 + enemyIndex), "xg9", drawIndex + enemyIndex);

		}
		game.advanceProgress();
		if (game.gameState.bossBattle) {
			addSprite(enemyIndex, TileMap.originX() + offsetX[enemyIndex], screenHeight / 2 + TileMap.originY() + offsetY[enemyIndex], (short) 20, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
		} else if (game.gameState.storyBattle && game.gameState.stageId == 33) {
			addSprite(enemyIndex, TileMap.originX() + offsetX[enemyIndex], screenHeight / 2 + TileMap.originY() + offsetY[enemyIndex], (short) 170, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
			
		}  else if (game.gameState.storyBattle && game.gameState.stageId == 41) {
			addSprite(enemyIndex, TileMap.originX() + offsetX[enemyIndex], screenHeight / 2 + TileMap.originY() + offsetY[enemyIndex], (short) 175, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
			
		} else if (game.gameState.storyBattle && game.gameState.stageId == 51) {
			addSprite(enemyIndex, TileMap.originX() + offsetX[enemyIndex], screenHeight / 2 + TileMap.originY() + offsetY[enemyIndex], (short) 176, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
		} else if (game.gameState.storyBattle && game.gameState.stageId == 57) {
			addSprite(enemyIndex, TileMap.originX() + offsetX[enemyIndex], screenHeight / 2 + TileMap.originY() + offsetY[enemyIndex], (short) 174, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
		} else if (game.gameState.storyBattle && game.gameState.stageId == 61) {
			addSprite(enemyIndex, TileMap.originX() + offsetX[enemyIndex], screenHeight / 2 + TileMap.originY() + offsetY[enemyIndex], (short) 177, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
		} else if (game.gameState.storyBattle && game.gameState.stageId == 64) {
			System.out.println("这个还是");
			addSprite(enemyIndex, TileMap.originX() + offsetX[enemyIndex], screenHeight / 2 + TileMap.originY() + offsetY[enemyIndex], (short) 178, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
		} else if (game.gameState.storyBattle && game.gameState.stageId == 75) {
			System.out.println("这个呢");
			
			addSprite(enemyIndex, TileMap.originX() + offsetX[enemyIndex], screenHeight / 2 + TileMap.originY() + offsetY[enemyIndex], (short) 179, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
		
		}else if (game.gameState.storyBattle && game.gameState.stageId == 79) {
			addSprite(enemyIndex, TileMap.originX() + offsetX[enemyIndex], screenHeight / 2 + TileMap.originY() + offsetY[enemyIndex], (short) 181, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
		} else {
			addSprite(enemyIndex, TileMap.originX() + offsetX[enemyIndex], screenHeight / 2 + TileMap.originY() + offsetY[enemyIndex],(short) (70 + enemyIndex), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
		}
	}

	/**
	 * Sets all per-slot arrays to null, frees the sprites at draw indices 20 to 20 + spriteCount -
	 * 1, clears both layers and marks the game as out of battle. Methods that read the arrays then
	 * need initBattle to run again first.
	 */
	public void releaseBattle() {
		int drawIndex = 20;
		maxHp = null;
		maxMp = null;
		hp = null;
		mp = null;
		attack = null;
		defense = null;
		magic = null;
		speed = null;
		evade = null;
		critRate = null;
		luck = null;
		hit = null;
		resist = null;
		dodge = null;
		names = null;
		level = null;
		fireRes = null;
		iceRes = null;
		thunderRes = null;
		poisonRes = null;
		sleepRes = null;
		flashTimer = null;
		items = null;
		partyIndex = null;
		flashValue = null;
		for (int k = 0; k < spriteCount; k++) {
			ScreenUtil.releaseSprite(drawIndex + k);
		}
		command = 1;
		game.drawGrid.reset();
		clear();
		game.gameState.menuLayer.clear();
		game.gameState.inBattle = false;

	}
}
