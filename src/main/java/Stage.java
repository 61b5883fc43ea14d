import app.engine.ViewBase;

import javax.microedition.lcdui.Canvas;

/**
 * The map layer (layer kind 3) holding the player in slot 0: walking by keys, blocked by tiles 1
 * and 3, walking by script speed, and the short pause after a fight starts.
 */
public class Stage extends ViewBase {

	GameCanvas game;
	/** While set (a script runs) the keys do not move the player; script command 10 clears it. */
	public boolean inScript;
	public int playerIndex = 0;
	/** 0 up, 1 down, 2 side; also the idle action. */
	public int direction = 1;
	public int speedX;
	public int speedY;
	public int stepCount;
	/** 1 while the player walks (drawn over the scene), 0 when standing. */
	public int moveState;
	public int savedX;
	public int savedY;
	/** Not 0 for a short time after a fight started, so a touching monster cannot start another. */
	public int encounters;
	/** The player's action when a fight starts: the idle of its facing. */
	public int fightAnim = 1;
	public int fightTimer;
	/** Set to 0 when a fight starts; the next world frame starts the pause. */
	public int fightStep = 1;
	public int spareTimer;
	public int spawnCount;
	public int spawnIndex;
	/** Walking direction held by a key: 0 up, 1 down, 2 left, 3 right, -1 none. */
	int heldDir = -1;

	public Stage(GameCanvas game) {
		super(true);
		this.game = game;
		loadSprites(1, (byte) 3);
	}

	/**
	 * A fresh start: besides the walk state, the facing, step count and fight pause go back to
	 * their start values.
	 */
	public void prepare() {
		resetState();
		inScript = false;
		direction = 1;
		stepCount = 0;
		encounters = 0;
		fightStep = 1;
	}

	/**
	 * Unlike prepare, this keeps the facing, the step count and fightStep.
	 */
	public void restore() {
		resetState();
		inScript = false;
		encounters = 0;
	}

	public void resetState() {
		heldDir = -1;
		speedX = 0;
		speedY = 0;
		moveState = 0;
	}

	public void update() {
		update(playerIndex);
	}

	public void keyPressed(int key) {
		if (inScript) {
			return;
		}
		int dir = directionOf(key);
		if (dir != -1) {
			walk(dir);
		} else if ((key == Canvas.FIRE || key == GameUtils.KEY_5) && game.npcView.selectedUnit != -1) {
			// Confirm beside an NPC: script command 38 runs the script of the NPC in reach.
			game.resources.runCommand(38);
		}
	}

	public void keyReleased(int key) {
		int dir = directionOf(key);
		// Only the key of the held direction stops the walk, so releasing an older key after
		// pressing a new one keeps walking.
		if (dir != -1 && dir == heldDir) {
			stopAll();
		}
	}

	/** Walking direction of a key (game action or digit): 0 up, 1 down, 2 left, 3 right, -1 none. */
	private static int directionOf(int key) {
		if (key == Canvas.UP || key == GameUtils.KEY_2) {
			return 0;
		} else if (key == Canvas.DOWN || key == GameUtils.KEY_8) {
			return 1;
		} else if (key == Canvas.LEFT || key == GameUtils.KEY_4) {
			return 2;
		} else if (key == Canvas.RIGHT || key == GameUtils.KEY_6) {
			return 3;
		}
		return -1;
	}

	void walk(int dir) {
		heldDir = dir;
		// Left and right share facing 2; the flip set below tells them apart.
		direction = dir < 2 ? dir : 2;
		if (dir >= 2) {
			setFlipped(playerIndex, dir == 2);
		}
		// Walk actions are the idles plus 3 (3 up, 4 down, 5 side), set only when the action
		// differs, so a repeated press does not set it again.
		if (getAction(playerIndex) != direction + 3) {
			setAction(playerIndex, direction + 3, 0);
		}
		moveState = 1;
	}

	/**
	 * Stops the player in the idle of its facing.
	 */
	public void stopAll() {
		resetState();
		setAction(playerIndex, direction, 0);
	}

	public boolean canSave() {
		return !inScript;
	}

	/**
	 * After a scene change: the player stands, and the view is centred on it.
	 */
	public void reload() {
		resetState();
		// The scroller takes tile positions, so the pixel position is divided by the tile size.
		game.scroller.centerOn(getX(playerIndex) / GameUtils.TILE_SIZE, getY(playerIndex) / GameUtils.TILE_SIZE,
				GameUtils.TILE_SIZE);
	}

	/**
	 * The player's frame: script speed or the held key moves it, tiles 1 and 3 block the key walk.
	 */
	public void update(int slot) {
		if (slot != playerIndex) {
			return;
		}
		if (game.resources.runner.isRunning()) {
			inScript = true;
		}
		// A script that starts while a key is held stops the walk at once, so the key walk below
		// does not run.
		if (inScript && heldDir != -1) {
			stopAll();
		}
		// fightStep 0 starts a 30-frame pause: fightTimer counts 1 to 30 and clears encounters on
		// the 30th.
		if (fightStep == 0) {
			fightStep = 1;
			fightTimer = 0;
			encounters = 1;
		}
		if (encounters > 0 && ++fightTimer >= 30) {
			encounters = 0;
		}
		fightAnim = direction;
		// Script speed wins over a held key and moves without the tile check.
		if (speedX != 0 || speedY != 0) {
			move(slot, (byte) speedX, (byte) speedY);
			stepCount++;
		} else if (heldDir != -1) {
			// Collision box in map pixels: position plus the frame offset, with the frame's size.
			int left = getX(slot) + getOffsetX(slot);
			int top = getY(slot) + getOffsetY(slot);
			GameUtils.applyMove(this, slot, left, top, left + getWidth(slot), top + getHeight(slot), getMoveX(slot),
					getMoveY(slot), 1, 3);
			stepCount++;
		}
	}
}
