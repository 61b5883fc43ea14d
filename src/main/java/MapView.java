/*
 * Scrolls the tile map so a tracked target stays inside a window, and can centre the view on a
 * cell. Given a target, scrollToTarget asks updateCell for its position and step size, then moves
 * at most one step per axis per call toward the window. Positions for kind 0 come from the owner
 * canvas's Stage, made relative to the TileMap origin; other kinds are passed to the owner's
 * GameState. The owner reference is dropped by release.
 */
import app.engine.TileMap;

public class MapView
  extends TileMap
{
  /**
   * Target rectangle relative to the map origin; cellWidth and cellHeight are the scroll step per
   * call.
   */
  public int mapX;
  public int mapY;
  public int mapWidth;
  public int mapHeight;
  public byte cellWidth;
  public byte cellHeight;
  public byte defaultCellSize = 8;
  GameCanvas owner;
  
  public MapView(int viewWidth, int viewHeight, int cellSize, boolean enabled, GameCanvas owner)
  {
    super(viewWidth, viewHeight, cellSize, enabled);
    this.owner = owner;
  }
  
  public void release()
  {
    this.owner = null;
    releaseImages(true);
  }
  
  public void moveTo(int target, int mode, boolean attachViews)
  {
    setFocus((short)target, (byte)mode);
    if (attachViews) {
      // Attaches the owner's pickup, NPC and sprite views, so the owner must not have been
      // released.
      attach(this.owner.pickupView, this.owner.npcView, this.owner.spriteView);
    }
  }
  
  private void updateCell(byte kind, int index)
  {
    // Kind 0 uses a 1 by 1 target at the Stage position, and its step is the absolute move speed,
    // or defaultCellSize when that is 0. Other kinds leave these fields as they were unless
    // locateTarget changes them.
    if (kind == 0)
    {
      this.mapX = (this.owner.mapView.getX(index) - TileMap.originX());
      this.mapY = (this.owner.mapView.getY(index) - TileMap.originY());
      this.mapWidth = 1;
      this.mapHeight = 1;
      this.cellWidth = (GameUtils.abs(this.owner.mapView.getMoveX(index)) == 0 ? this.defaultCellSize : (byte)GameUtils.abs(this.owner.mapView.getMoveX(index)));
      this.cellHeight = (GameUtils.abs(this.owner.mapView.getMoveY(index)) == 0 ? this.defaultCellSize : (byte)GameUtils.abs(this.owner.mapView.getMoveY(index)));
    }
    else
    {
      this.owner.gameState.locateTarget(kind, index);
    }
  }
  
  public void scrollToTarget(int kind, int index, int left, int top, int width, int height)
  {
    updateCell((byte)kind, index);
    // A step of 0 becomes 8, and any step of tileSize or more becomes tileSize - 2 = 14, so one
    // call never scrolls a full tile.
    this.cellWidth = (this.cellWidth == 0 ? this.defaultCellSize : this.cellWidth);
    this.cellHeight = (this.cellHeight == 0 ? this.defaultCellSize : this.cellHeight);
    this.cellWidth = (this.cellWidth >= GameCanvas.tileSize ? (byte)(GameCanvas.tileSize - 2) : this.cellWidth);
    this.cellHeight = (this.cellHeight >= GameCanvas.tileSize ? (byte)(GameCanvas.tileSize - 2) : this.cellHeight);
    // Example with left 0 and width 100: mapX 105 overshoots by 6, which is within a step of 8, so
    // scrollX(6); mapX 120 overshoots by 21, so scrollX(8). A target inside the window scrolls by
    // 0.
    if ((this.mapX + this.mapWidth > left + width) && (GameUtils.abs(this.mapX + this.mapWidth - (left + width)) > this.cellWidth)) {
      TileMap.scrollX(this.cellWidth);
    } else if ((this.mapX + this.mapWidth > left + width) && (GameUtils.abs(this.mapX + this.mapWidth - (left + width)) <= this.cellWidth)) {
      TileMap.scrollX(GameUtils.abs(this.mapX + this.mapWidth - (left + width)));
    } else if ((this.mapX < left) && (GameUtils.abs(this.mapX - left) > this.cellWidth)) {
      TileMap.scrollX(-this.cellWidth);
    } else if ((this.mapX < left) && (GameUtils.abs(this.mapX - left) <= this.cellWidth)) {
      TileMap.scrollX(-GameUtils.abs(this.mapX - left));
    } else {
      TileMap.scrollX(0);
    }
    if ((this.mapY + this.mapHeight > top + height) && (GameUtils.abs(this.mapY + this.mapHeight - (top + height)) > this.cellHeight)) {
      TileMap.scrollY(this.cellHeight);
    } else if ((this.mapY + this.mapHeight > top + height) && (GameUtils.abs(this.mapY + this.mapHeight - (top + height)) <= this.cellHeight)) {
      TileMap.scrollY(GameUtils.abs(this.mapY + this.mapHeight - (top + height)));
    } else if ((this.mapY < top) && (GameUtils.abs(this.mapY - top) > this.cellHeight)) {
      TileMap.scrollY(-this.cellHeight);
    } else if ((this.mapY < top) && (GameUtils.abs(this.mapY - top) <= this.cellHeight)) {
      TileMap.scrollY(-GameUtils.abs(this.mapY - top));
    } else {
      TileMap.scrollY(0);
    }
    TileMap.applyScroll();
  }
  
  public void centerOn(int column, int row, int cellSize)
  {
    // Example: a 240 px screen with 16 px cells has 15 columns, so startColumn = column - 7.
    // Column 3 gives -4, which is clamped to 0. On a 640 px map (40 columns), column 38 gives 31;
    // since 31 + 15 reaches 38, it becomes 40 - 2 - 15 = 23, so the view x is 368.
    byte columns = (byte)(GameCanvas.screenWidth / cellSize);
    byte rows = (byte)(GameCanvas.screenHeight / cellSize);
    int startColumn = column - (columns >> 1);
    int startRow = row - (rows >> 1);
    if (startColumn + columns >= TileMap.getMapWidth() / cellSize - 2) {
      startColumn = TileMap.getMapWidth() / cellSize - 2 - columns;
    }
    // This clamp comes after the right-edge clamp, so on a map narrower than the screen the view
    // starts at 0.
    if (startColumn <= 0) {
      startColumn = 0;
    }
    if (startRow + rows >= TileMap.getMapHeight() / cellSize - 2) {
      startRow = TileMap.getMapHeight() / cellSize - 2 - rows;
    }
    if (startRow <= 0) {
      startRow = 0;
    }
    TileMap.setView(startColumn * cellSize, startRow * cellSize);
  }
}
