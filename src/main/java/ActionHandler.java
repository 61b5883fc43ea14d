import app.engine.TileMap;
import app.engine.ViewBase;
import engine.map.ScreenUtil;

/**
 * Runs and applies action entries of code 78 to 95 on the party; the action table and its
 * accessors are inherited from ViewBase.
 */
public class ActionHandler extends ViewBase {

	GameCanvas game;
	/**
	 * Horizontal offsets per table index; update and onKey read them by target or by
	 * unit, and by target + 3 for the low branch. With six entries, target must be 0..2 when the
	 * +3 form is used, and target and unit must be 0..5 otherwise.
	 */
	int [] dxTable = {-50, -70, -40, 50, 70, 40};
	int [] dyTable = {20, 70, -20, 5, 55, -35};
	public ActionHandler(GameCanvas game) {
		super(true);
		this.game = game;
	}
	    
	/**
	 * Applies one stored action, then always marks it complete. Any exception, such as an
	 * out-of-range table index, is caught and printed, so the action is then left incomplete.
	 */
	public void update(int index) {
		try {
			int width = GameCanvas.screenWidth;
			int height = GameCanvas.screenHeight;
			short type = getKind(index);
			byte param = actionParam(index);
			byte unit = game.battleView.activeUnit;
			byte target = game.battleView.target;
			byte actionType = game.battleView.actionType;
			byte count = actionCount(index);
			if (type == 78) {
				if (actionKind(index) == 1 && param == 0) {
					if (!game.battleView.isActive(unit)) {
						game.battleView.setActive(unit, true);
					}
				} else if (actionKind(index) == 1 && param == 1) {
					// Units 3 and up are placed from the right screen edge (originX + width) using
					// offsets 0..2. Lower units start from originX and use offsets 3..5, nudged
					// right by 20.
					if (unit >= 3) {
						game.battleView.addEffect(TileMap.originX() +
						        width + dxTable[target] - 20, 
						        TileMap.originY() + height / 2 + 
						        dyTable[target], game.battleView.getKind(unit), 
						        (byte) 0, (byte) 0, false, "", (byte) 0, 
						        (byte) 0, actionType, (short) 0);
					} else {				
						game.battleView.addEffect(TileMap.originX() + dxTable[target + 3] +
								20, TileMap.originY() + height / 2 +dyTable[target + 3] + 5, game.battleView.
								getKind(unit), (byte) 0, (byte) 0, true, "", (byte) 0, 
								(byte) 0, actionType, (short) 0);
					}
					
				} else if (actionKind(index) == 1 && param == 2) {
					// Param 2 does the same as param 0. It only makes the current unit active and
					// adds nothing.
					if (!game.battleView.isActive(unit)) {
						game.battleView.setActive(unit, true);
					}
				} else if (actionKind(index) == 1 && param == 3) {
					// Param 3 indexes the tables by unit instead of target, so unit must be below
					// 6. The sides are swapped compared with param 1: units 3 and up start at
					// originX and lower units at originX + width.
					if ( unit >= 3) {
						game.battleView.addEffect(TileMap.originX() +
						        dxTable[unit], TileMap.originY() + height / 2 + 
						        dyTable[unit], game.battleView.getKind(unit), (byte) 0, 
						        (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, 
						        (short) 0);
					} else {				
						game.battleView.addEffect(TileMap.originX() + width + dxTable[unit], 
							TileMap.originY() + height / 2 + dyTable[unit], game.battleView.getKind(unit), 
							(byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, 
							(short) 0);
					} 
					game.battleView.ready = true;
				}
			} else {
				// For any other code, a positive count resets the whole party.
				if (count > 0) {
                    game.battleView.clear();
				}
			}
			updateAnimation(index);
		} catch (Exception e) {
			System.out.println("扇子错误");
		}
	}
	
 
    /**
     * Applies an action once: each branch checks isDone and sets it first, so a repeated call on
     * the same index does nothing. Code 78 with param 0 or 2 queues a follow-up code 78 entry with
     * param 1 or 3, which update then turns into an added unit.
     */
    public  void onKey(int index) {
    	int width = GameCanvas.screenWidth;
		int height = GameCanvas.screenHeight;
		short type = getKind(index); 
		byte param = actionParam(index);
		byte unit = game.battleView.activeUnit;
		byte target = game.battleView.target;
		byte actionType = game.battleView.actionType;
		// An entry applies when its animation has played to the last frame.
		if (prepare(index) + 1 < ScreenUtil.frameCount(type, getAction(index))) {
			return;
		}
		if (type == 78 && !isDone(index)) {  
			setDone(index, true);
			if (param == 0) {
				
				if (unit >= 3) {
					addEffect(TileMap.originX() +
					        width + dxTable[target] - 20, 
					        TileMap.originY() + height / 2 + 
					        dyTable[target], (short) 78, 
					        (byte) 1, (byte) 0, false, "", (byte) 0, 
					        (byte) 0, (byte) 0, (short) 0);
				} else {				
					// Unlike the param 1 placement in update, this y has no extra +5.
					addEffect(TileMap.originX() + dxTable[target + 3] +
							20, TileMap.originY() + height / 2 +dyTable[target + 3],
							(short) 78, (byte) 1, (byte) 0, false, "", (byte) 0, 
							(byte) 0, (byte) 0, (short) 0);
				} 
			}  else if(param == 2) {
	
				// Indexes by unit, so unit must be 0..5. No side split is made here.
				addEffect(TileMap.originX() +
				        dxTable[unit], TileMap.originY() + height / 2 + 
				        dyTable[unit], (short) 78, (byte) 3, 
				        (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, 
				        (short) 0);
			}
        }
        // The effect of a skill or item on the monsters (79 + its column 12) is where its hit lands.
        if (type >= 79 && type <= 90 && !isDone(index) && (actionType == 4 || actionType == 5 || actionType == 9 || actionType == 10)) {
        	game.battleView.applyStatus();
        }
        // action codes 79..95: mark done; with param 10 some codes chain the next code for the slots 3..5
        if(type == 79 && !isDone(index)) {
        	setDone(index, true);
        	game.battleView.ready = true;
        } else if (type == 80 && !isDone(index)) {
        	setDone(index, true);
        	game.battleView.ready = true;
        } else if (type == 81 && !isDone(index)) {
        	setDone(index, true);
        	game.battleView.ready = true;
        } else if(type == 82 && !isDone(index)) {
        	setDone(index, true);
        	game.battleView.ready = true;
        } else if(type == 83 && !isDone(index)) {
        	// Param 10 walks slots 3..5 and queues code 84 for each filled one. Code 84 queues 88
        	// and 88 queues 92, so the chain is 83, 84, 88, 92. Code 83 queues on the menu layer;
        	// the later steps queue on this view.
        	if (param == 10) {
            	for (int i = 0; i < 3; i++) {
                	if (game.battleView.hp[i+3] != 0) {
                		game.gameState.menuLayer.addEffect(game.battleView.getX(i+3), 
            				game.battleView.getY(i+3), (short) 84, (byte) 10, (byte) 0, false, 
            				    "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
                	}
            	}
            	setDone(index, true);
        	} else {
        		setDone(index, true);
        		game.battleView.ready = true;
        	}
        } else if(type == 84 && !isDone(index)) {
	        if (param == 10) {
	        	for (int i = 0; i < 3; i++) {
	            	if (game.battleView.hp[i + 3] != 0) {
			            addEffect(game.battleView.getX(i + 3), game.battleView.getY(i + 3),
			            		(short) 88, (byte) 10, (byte) 0, false, 
			                    "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
	            	}	
		        }
	        	setDone(index, true);
	        } else {
	        	setDone(index, true);
	        	game.battleView.ready = true;
	        }
        } else if(type == 85 && !isDone(index)) {
        	setDone(index, true);
        	game.battleView.ready = true;
        } else if(type == 86 && !isDone(index)) {
        	setDone(index, true);
        	game.battleView.ready = true;
        } else if(type == 87 && !isDone(index)) {
        	setDone(index, true);
        	game.battleView.ready = true;
        } else if(type == 88 && !isDone(index)) {
	        if (param == 10) {
	        	for (int i = 0; i < 3; i++) {
	            	if (game.battleView.hp[i + 3] != 0) {
			            addEffect(game.battleView.getX(i + 3), game.battleView.getY(i + 3),
			            		(short) 92, (byte) 10, (byte) 0, false, 
			                    "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
	            	}	
		        }
	        	setDone(index, true);
	        } else {
	        	setDone(index, true);
	        	game.battleView.ready = true;
	        }
        } else if(type == 89 && !isDone(index)) {
        	setDone(index, true);
        	game.battleView.ready = true;
        } else if(type == 90 && !isDone(index)) {
        	setDone(index, true);
        	game.battleView.ready = true;
        } else if(type == 91 && !isDone(index)) {
        	setDone(index, true);
        	game.battleView.ready = true;
        } else if(type == 92 && !isDone(index)) {
        	if (param == 10) {
	            // Code 92 closes the chain. It clears slots 3..5 and their stat 4 only when
	            // massAttack is set, and it resets that flag so the clearing happens once.
	            if (game.battleView.massAttack) {
	            	game.battleView.massAttack = false;
	            	for (int i = 0; i< 3; i++) {
	            		if (game.battleView.hp[i + 3] != 0) {
	            			game.battleView.hp[i + 3] = 0;
	            			game.battleView.setAction(i + 3, 4, 0);
	            		}
	            	}
	            	game.battleView.ready = true;
	            }
            	setDone(index, true);
        	} else {
        		setDone(index, true);
            	game.battleView.ready = true;
        	}
        } else if(type == 93 && !isDone(index)){
        	// Codes 93 and 95 mark done without asking for a redraw.
        	setDone(index, true);
        } else if(type == 94 && !isDone(index)) {
        	setDone(index, true);
        	game.battleView.ready = true;
        } else if(type == 95 && !isDone(index)) {
        	setDone(index, true);
        }
   }
}
