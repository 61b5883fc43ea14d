/*
 * Updates each unit of this view against the player, who is unit 0 of game.mapView. Units with
 * param 100 switch to a random action every 50 updates, kind 168 units turn toward the player and
 * start a battle on reaching it, and other kinds turn to face the player while in reach. Only one
 * in-reach unit at a time holds selectedUnit and owns HUD sprite 10; it lets go when that unit
 * leaves reach. Each active, living unit then moves through GameUtils.applyMove.
 */
import app.engine.ViewBase;

public class MoveController extends ViewBase {

	private GameCanvas game;
	/**
	 * -1 while no unit holds the HUD marker.
	 */
	int selectedUnit = -1;

	public MoveController(boolean autoPlay, GameCanvas game) {
		super(autoPlay);
		this.game = game;
	}

	@Override
	public void onKey(int key) {

	}

	@Override
	public void update(int unit) {
		short type = getKind(unit);
		prepare(unit);
		int oldLeft = getX(unit) + getOffsetX(unit);
		int oldTop = getY(unit) + getOffsetY(unit);
		int oldRight = oldLeft + getWidth(unit);
		int oldBottom = oldTop + getHeight(unit);
		try {
			// Idle animation runs for any living unit, active or not.
			if (!isDead(unit)) {
				advanceAnimation(unit);
			}
			if (isActive(unit) && !isDead(unit)) {
				if (type == 168) {
					if (canTouchPlayer(unit) && !game.gameState.cutscene) {
						moveTowardPlayer(unit);
					} else if (getAction(unit) != 0) {
						setAction(unit, 0, 0);
					}
				} else if (isWithinReach(unit)) {
					faceTarget(unit);
					// The first unit found in reach outside a cutscene claims the marker, placed
					// at its top-right corner; other units in reach only turn until it is
					// released.
					if ((selectedUnit == -1) && !game.gameState.cutscene) {
						selectedUnit = unit;
						game.gameState.hudLayer.addSprite(10, oldRight, oldTop, (short) 180, (byte) 0,
								(byte) 0, false, "", (byte) 0, (byte) 0,
								(byte) 2, (short) 0);
					}
				} else {
					// Only the holder releases the marker, locking HUD sprite 10 and freeing
					// selectedUnit for the next unit in reach.
					if (selectedUnit == unit) {
						if (!game.gameState.hudLayer.isLocked(10)) {
							game.gameState.hudLayer.setLocked(10, true);
						}
						selectedUnit = -1;
					}
				}
				if (game.gameState.bigLayout) {
					GameUtils.applyMove(this, unit, oldLeft, oldTop, oldRight,
							oldBottom, getMoveX(unit), getMoveY(unit), 3, 3);
				} else {
					GameUtils.applyMove(this, unit, oldLeft, oldTop, oldRight,
							oldBottom, getMoveX(unit), getMoveY(unit), 1, 3);
				}

				updateAnimation(unit);
			}
			// Kind 19 units are pinned 35 above the mapView unit with the same index while stageId
			// is below 13.
			if (type == 19 && game.gameState.stageId < 13 && !isDead(unit)) {
				setPosition(unit, game.mapView.getX(unit),
						game.mapView.getY(unit) - 35);
			}
		} catch (Exception e) {
			System.out.println("错误" + unit);
			System.out.println("ID：" + type);
			System.out.println("UID:" + idAt(unit));
			System.out.println("动作" + getAction(unit));
		}

	}

	/**
	 * Unlike isWithinReach, this uses the unit's hit box rather than its body box.
	 */
	public boolean canTouchPlayer(int unit) {
		getKind(unit);
		prepare(unit);
		int monsterX = getX(unit) + getHitDx(unit);
		int monsterY = getY(unit) + getHitDy(unit);
		int monsterW = getHitWidth(unit);
		int monsterH = getHitHeight(unit);

		int playerId = 0;
		int playerX = game.mapView.getX(playerId)
				+ game.mapView.getHitDx(playerId);
		int playerY = game.mapView.getY(playerId)
				+ game.mapView.getHitDy(playerId);
		int playerW = game.mapView.getHitWidth(playerId);
		int playerH = game.mapView.getHitHeight(playerId);
		if (game.gameState.rectsOverlap(monsterX, monsterY, monsterW, monsterH,
				playerX, playerY, playerW, playerH)) {
			return true;
		}
		return false;

	}

	/**
	 * Sets no position itself: action 5 with the facing when the unit's x is left or right of the
	 * player's hit box, otherwise action 4 when above or 3 when below, horizontal checked first.
	 */
	public void moveTowardPlayer(int unit) {
		getKind(unit);
		prepare(unit);
		int monsterX = getX(unit);
		int monsterY = getY(unit);
		int playerId = 0;
		int playerX = game.mapView.getX(playerId)
				+ game.mapView.getHitDx(playerId);
		int playerY = game.mapView.getY(playerId)
				+ game.mapView.getHitDy(playerId);
		int playerRight = game.mapView.getHitWidth(playerId) + playerX;
		int playerBottom = game.mapView.getHitHeight(playerId) + playerY;

		if (monsterX < playerX && monsterX < playerRight) {
			if (getAction(unit) != 5) {
				setFlipped(unit, false);
				setAction(unit, 5, 0);
			}
		} else if (monsterX > playerX && monsterX > playerRight) {
			if (getAction(unit) != 5) {
				setFlipped(unit, true);
				setAction(unit, 5, 0);
			}
		} else if (monsterY < playerY && monsterY < playerBottom) {
			if (getAction(unit) != 4) {
				setAction(unit, 4, 0);
			}
		} else if (monsterY > playerY && monsterY > playerBottom) {
			if (getAction(unit) != 3) {
				setAction(unit, 3, 0);
			}
		} else {
			// With the unit inside the hit box on both axes, a battle starts only if its action is
			// still non-zero, mapView.encounters is 0 and cameraCentered is unset; setting
			// cameraCentered and marking the unit dead keeps this from firing again while that
			// flag stays set.
			if (getAction(unit) != 0 && game.mapView.encounters == 0
					&& !game.gameState.cameraCentered) {
				System.out.println("近来几次");
				game.gameState.cameraCentered = true;
				setAction(unit, 0, 0);
				setDead(unit, true);
				startFightScene();

			}
		}

	}

	public void startFightScene() {
		int playerId = 0;
		// 记下进入战斗前的音乐开关
		game.gameState.resumeFlag = GameCanvas.musicEnabled;
		// This writes through the instance, so it sets the same static that was just saved
		// above.
		game.musicEnabled = false;
		game.musicFile = "firght.mid";
		// Player unit 0 enters mapView.fightAnim with timer and step reset, and inBattle is set
		// before the images load and the fade starts.
		game.mapView.setAction(playerId, game.mapView.fightAnim, 0);
		game.mapView.fightTimer = 0;
		game.mapView.fightStep = 0;
		game.gameState.inBattle = true;
		game.gameState.loadWorldMapImages();
		game.gameState.startBattleFade();

	}

	public boolean isWithinReach(int unit) {
		int monsterX = getX(unit) + getOffsetX(unit);
		int monsterY = getY(unit) + getOffsetY(unit);
		int monsterW = getWidth(unit);
		int monsterH = getHeight(unit);
		int playerId = 0;
		int playerX = game.mapView.getX(playerId)
				+ game.mapView.getHitDx(playerId);
		int playerY = game.mapView.getY(playerId)
				+ game.mapView.getHitDy(playerId);
		int playerW = game.mapView.getHitWidth(playerId);
		int playerH = game.mapView.getHitHeight(playerId);
		if (game.gameState.rectsOverlap(monsterX, monsterY, monsterW, monsterH,
				playerX, playerY, playerW, playerH)) {
			return true;
		}
		return false;

	}

	/**
	 * Answers the player's action from the matching side: player action 2 gives action 2, flipped
	 * true when the player is left and false when right; player action 1 above gives 0; player
	 * action 0 below gives 1. Kind 15 never changes.
	 */
	public void faceTarget(int unit) {
		int playerId = 0;
		if (getKind(unit) == 15) {
		} else {
			if (game.mapView.getX(playerId) < getX(unit)
					&& game.mapView.getAction(playerId) == 2) {
				setFlipped(unit, true);
				if (getAction(unit) != 2) {
					setAction(unit, 2, 0);
				}
			} else if (game.mapView.getX(playerId) > getX(unit)
					&& game.mapView.getAction(playerId) == 2) {
				setFlipped(unit, false);
				if (getAction(unit) != 2) {
					setAction(unit, 2, 0);
				}
			} else if (game.mapView.getY(playerId) < getY(unit)
					&& game.mapView.getAction(playerId) == 1) {
				if (getAction(unit) != 0) {
					setAction(unit, 0, 0);
				}
			} else if (game.mapView.getY(playerId) > getY(unit)
					&& game.mapView.getAction(playerId) == 0) {
				if (getAction(unit) != 1) {
					setAction(unit, 1, 0);
				}
			}
		}
	}

	// 计数满 50 次后随机换一个动作和朝向
	public void advanceAnimation(int unit) {
		if (getParam(unit) == 100) {
			// The counter is stored per unit and returns to 0 after each switch, so a new action
			// comes every 50 calls.
			int stepCount = getCounter(unit) + 1;
			setCounter(unit, (short) stepCount);
			if (stepCount == 50) {
				// randomBetween(0,5) yields 0 to 4. Actions 2 and 5 get a random facing, but 5 is never
				// produced here.
				int action = GameUtils.randomBetween(0, 5);
				if (action == 2 || action == 5) {

					if (GameUtils.randomBetween(0, 2) == 0) {
						setFlipped(unit, false);
					} else {
						setFlipped(unit, true);
					}
				}

				setAction(unit, action, 0);
				setCounter(unit, (short) 0);
			}
		}

	}

	public void onResume() {

	}

	public void onPause() {

	}

	public void resetSelection() {
		selectedUnit = -1;
	}

}
