/*
 * Paints cells of a map grid by each cell's type code, using the cell's short value as a
 * parameter. paintOverlay sets a colour for types 1 and 3 and hands type 4 to the battle view's
 * damage text. paintEffects treats a type 1 value as an NPC index and draws a dark ellipse under
 * some NPC kinds. Both methods read game, so neither may run after clear.
 */
import app.engine.CellBase;
import app.engine.TileMap;

import javax.microedition.lcdui.Graphics;

public class GridCell extends CellBase {
    GameCanvas game;

    public GridCell(int columns, int rows, int areaWidth, int areaHeight, 
    		GameCanvas game) {
        super(columns, rows, areaWidth, areaHeight);
    	this.game = game;
    }

    public void clear() {
    	// Setting game to null means any later paint of a type 1 or type 4 cell fails.
    	game = null;
    	releaseCell();
    }

    public void paintOverlay(Graphics graphics, int x, int y) {
    	byte type = this.cellType(x, y);
    	short value = this.cellValue(x, y);
        switch(type) {
        case 1:
            // Cases 1 and 3 only set the colour and draw nothing themselves.
            graphics.setColor(0, 0, 255);
            break;

        case 3: 
            graphics.setColor(255, 0, 0);
            break;
        
        case 4:
            game.battleView.drawDamageText(graphics, value);
            break;

        default:
            break;
        }
    }

    public void paintEffects(Graphics graphics, int x, int y) {
    	byte type = this.cellType(x, y);
    	short value = this.cellValue(x, y);
        switch(type) {
        case 1:
        	// An NPC gets a shadow only when it has an item and is not locked.
        	if (game.npcView.hasItem(value) && !game.npcView.isLocked(value))
        	{
	            if (game.npcView.getKind(value) == 168) {
	            	game.npcView.markDrawn(value);
	            	graphics.setColor(0x353232);
	            	// The clip is reset to the full 240 by 320 area so the ellipse is not cut by
	            	// an earlier clip.
	            	graphics.setClip(0, 0, 240, 320);
	            	// For kind 168 the ellipse is 10 pixels tall, two pixels wider than the NPC,
	            	// and 20 pixels below its y plus offset.
	            	graphics.fillArc(TileMap.toScreenX(game.npcView.getX(value) + game.npcView.getOffsetX(value)), TileMap.toScreenY(game.npcView.getY(value)) + game.npcView.getOffsetY(value) + 20, game.npcView.getWidth(value) + 2, 10, 0, 360);
	            }
	            if ((game.npcView.getKind(value) >= 151 && game.npcView.getKind(value) <= 164) || game.npcView.getKind(value) == 190 || game.npcView.getKind(value) == 17)
	        	{
                    game.npcView.markDrawn(value);
                    graphics.setColor(0x353232);
                    graphics.setClip(0, 0, 240, 320);
                    // For these kinds the ellipse is 15 pixels tall and four pixels wider,
                    // starting two pixels left of the NPC.
                    graphics.fillArc(TileMap.toScreenX(game.npcView.getX(value) + game.npcView.getOffsetX(value)) -2, TileMap.toScreenY(game.npcView.getY(value)) + game.npcView.getOffsetY(value), game.npcView.getWidth(value) + 4, 15, 0, 360);
                }
            }
            break;

        default:
            break;
        }
    }
}
