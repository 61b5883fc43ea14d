package app.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import engine.map.ScreenUtil;

/**
 * The scene map and the camera. The map state is static: every caller names the class. The
 * instance side (setFocus, attach, releaseImages) is used through MapView.
 *
 * Scene file /map/ID.txt (ID = scene id 0..99), plain ASCII, tokens split by white space; a '#'
 * starts a comment that runs to the end of the line. In this order:
 * <pre>
 * columns rows                       size in 16x16 tiles
 * one token per tile row             a digit per tile: 1 and 3 block (1 not in the big layout),
 *                                    any other digit lets units pass
 * count, then count area rows        row col height width side exit scene entry
 *                                    (tiles; side 0..3 as GameUtils.setupStage reads it;
 *                                    row -1 = no placement; exit -1 = none, 0 = to the world map,
 *                                    1 = to area 'entry' of scene 'scene')
 * count, then count sheets           id name (registered with ScreenUtil.loadSprite in slots 28..)
 * count, then count objects          layer x y kind param flip action id
 *                                    (layer 0 pickupView, 1 npcView, 2 spriteView; x y map pixels;
 *                                    flip 0 or 1)
 * </pre>
 */
public class TileMap
{
  /** Scene sheets take the sprite slots from here on. */
  static final int FIRST_SLOT = 28;
  /** Area row of an index the scene does not hold: no placement, no entry side, no exit. */
  static final short[] NO_AREA = { -1, 0, 0, 0, -1, -1, 0, 0 };

  public static int scrollX;
  public static int scrollY;
  public static int scrollSpeedX;
  public static int scrollSpeedY;

  static int viewWidth;
  static int viewHeight;
  static int tileSize;
  static int viewX;
  static int viewY;

  static int columns;
  static int rows;
  static byte[] tiles;
  static short[][] areas;
  static int[][] objects;
  static int sheetCount;

  private static String text;
  private static int pos;

  /**
   * The view and tile sizes are static, so each new instance overwrites them for all callers.
   */
  public TileMap(int viewWidth, int viewHeight, int cellSize, boolean enabled)
  {
    TileMap.viewWidth = viewWidth;
    TileMap.viewHeight = viewHeight;
    tileSize = cellSize;
  }

  /**
   * Startup: no scene, the view at the map origin.
   */
  public static void init()
  {
    columns = 0;
    rows = 0;
    tiles = null;
    areas = new short[0][];
    objects = new int[0][];
    viewX = 0;
    viewY = 0;
  }

  /**
   * A new entry into play: the previous game's scene is dropped and the camera stands still.
   */
  public static void load(boolean keep)
  {
    init();
    scrollX = 0;
    scrollY = 0;
    scrollSpeedX = 0;
    scrollSpeedY = 0;
  }

  /**
   * After this tileAt reports every point blocked and exitAt finds no exit.
   */
  public static void dispose()
  {
    tiles = null;
    areas = null;
    objects = null;
    text = null;
  }

  public static int originX()
  {
    return viewX;
  }

  public static int originY()
  {
    return viewY;
  }

  public static void setView(int x, int y)
  {
    viewX = x;
    viewY = y;
  }

  /**
   * The per-frame follow step (MapView.scrollToTarget), applied by applyScroll.
   */
  public static void scrollX(int step)
  {
    scrollX = step;
  }

  public static void scrollY(int step)
  {
    scrollY = step;
  }

  /**
   * The per-frame pan speed (script camera pans), applied by update.
   */
  public static void setSpeedX(int speed)
  {
    scrollSpeedX = speed;
  }

  public static void setSpeedY(int speed)
  {
    scrollSpeedY = speed;
  }

  public static void applyScroll()
  {
    moveView(scrollX, scrollY);
  }

  public static void update()
  {
    moveView(scrollSpeedX, scrollSpeedY);
  }

  /**
   * Moves the view and keeps it inside the map; a map smaller than the view keeps it at 0.
   */
  private static void moveView(int dx, int dy)
  {
    // Min before max: a map 640 wide in a 240 view gives viewX 0..400, while a map narrower than
    // the view gives a negative limit that max lifts to 0.
    viewX = Math.max(0, Math.min(viewX + dx, getMapWidth() - viewWidth));
    viewY = Math.max(0, Math.min(viewY + dy, getMapHeight() - viewHeight));
  }

  public static int toScreenX(int x)
  {
    return x - originX();
  }

  public static int toScreenY(int y)
  {
    return y - originY();
  }

  public static int getMapWidth()
  {
    return columns * tileSize;
  }

  public static int getMapHeight()
  {
    return rows * tileSize;
  }

  /**
   * Tile code at map point (x, y); outside the map (or with no scene) it is 3, which always blocks.
   */
  public static int tileAt(int x, int y)
  {
    // The x < 0 and y < 0 checks are needed because integer division rounds toward zero: -5 / 16
    // is 0 and would read column 0.
    if (tiles == null || x < 0 || y < 0 || x >= getMapWidth() || y >= getMapHeight()) {
      return 3;
    }
    // With 16-pixel tiles and 20 columns, point (35, 50) is row 3, column 2, index 3 * 20 + 2 =
    // 62.
    return tiles[y / tileSize * columns + x / tileSize];
  }

  public static short[] getInfo(byte index)
  {
    // The shared NO_AREA row is returned for any index out of range, so callers must not write
    // into the result.
    if (areas == null || index < 0 || index >= areas.length) {
      return NO_AREA;
    }
    return areas[index];
  }

  /**
   * The exit area that holds map point (x, y), or null.
   */
  public static short[] exitAt(int x, int y)
  {
    for (int i = 0; areas != null && i < areas.length; i++)
    {
      short[] a = areas[i];
      // Half-open tile bounds: row 2, col 5, height 1, width 3 with 16-pixel tiles covers x
      // 80..127 and y 32..47. The first matching area in file order wins.
      if (a[5] != -1 && a[0] != -1 && x >= a[1] * tileSize && x < (a[1] + a[3]) * tileSize && y >= a[0] * tileSize && y < (a[0] + a[2]) * tileSize) {
        return a;
      }
    }
    return null;
  }

  /**
   * Draws the scene layer over the units drawn before it: the blocking tiles (1 blue, 3 brown)
   * and the outlines of the exit areas. The open ground is left to the background.
   */
  public static void drawScene(Graphics g)
  {
    if (tiles == null) {
      return;
    }
    g.setClip(0, 0, viewWidth, viewHeight);
    int firstColumn = Math.max(0, viewX / tileSize);
    int firstRow = Math.max(0, viewY / tileSize);
    // The division can reach one tile past the view's right edge; the clamp keeps it inside the
    // map.
    int lastColumn = Math.min(columns - 1, (viewX + viewWidth) / tileSize);
    int lastRow = Math.min(rows - 1, (viewY + viewHeight) / tileSize);
    for (int r = firstRow; r <= lastRow; r++) {
      for (int c = firstColumn; c <= lastColumn; c++)
      {
        int code = tiles[r * columns + c];
        if (code == 1 || code == 3)
        {
          g.setColor(code == 1 ? 0x3060a0 : 0x6a4a2a);
          g.fillRect(c * tileSize - viewX, r * tileSize - viewY, tileSize, tileSize);
        }
      }
    }
    g.setColor(0xffff00);
    for (int i = 0; i < areas.length; i++) {
      if (areas[i][5] != -1 && areas[i][0] != -1) {
        // drawRect covers width + 1 pixels, so the minus 1 keeps the outline within the area's own
        // tiles.
        g.drawRect(areas[i][1] * tileSize - viewX, areas[i][0] * tileSize - viewY, areas[i][3] * tileSize - 1, areas[i][2] * tileSize - 1);
      }
    }
  }

  /**
   * Loads scene sceneId from /map/ID.txt and registers the sheets its objects use. A scene that
   * cannot be read leaves an empty map, where every tile blocks.
   */
  public void setFocus(short sceneId, byte variant)
  {
    // The old scene's sheets are freed before init empties the map, so their slots can be reused
    // from FIRST_SLOT.
    releaseImages(false);
    init();
    try
    {
      // A missing file gives a null stream, and the read below then throws into the catch, leaving
      // the empty map.
      InputStream in = getClass().getResourceAsStream("/map/" + sceneId + ".txt");
      StringBuffer sb = new StringBuffer();
      int ch;
      while ((ch = in.read()) != -1) {
        sb.append((char)ch);
      }
      in.close();
      text = sb.toString();
      pos = 0;
      int newColumns = nextInt();
      int newRows = nextInt();
      // The scene is built in locals and published only at the end, so a parse error leaves the
      // empty map from init rather than a partial scene.
      byte[] newTiles = new byte[newColumns * newRows];
      for (int r = 0; r < newRows; r++)
      {
        String line = next();
        for (int c = 0; c < newColumns; c++) {
          // A row token shorter than columns throws; extra characters are ignored.
          newTiles[r * newColumns + c] = (byte)(line.charAt(c) - '0');
        }
      }
      short[][] newAreas = new short[nextInt()][8];
      for (int i = 0; i < newAreas.length; i++) {
        for (int j = 0; j < 8; j++) {
          newAreas[i][j] = (short)nextInt();
        }
      }
      int sheets = nextInt();
      for (int i = 0; i < sheets; i++)
      {
        short id = (short)nextInt();
        ScreenUtil.loadSprite(id, next(), FIRST_SLOT + i);
        // Counted per sheet, so sheets registered before a failure are still freed by
        // releaseImages.
        sheetCount = i + 1;
      }
      int[][] newObjects = new int[nextInt()][8];
      for (int i = 0; i < newObjects.length; i++) {
        for (int j = 0; j < 8; j++) {
          newObjects[i][j] = nextInt();
        }
      }
      columns = newColumns;
      rows = newRows;
      tiles = newTiles;
      areas = newAreas;
      objects = newObjects;
    }
    catch (Exception e)
    {
      // Any read or parse error ends here with the map left empty, in which every tile blocks.
      e.printStackTrace();
    }
    text = null;
  }

  private static String next()
  {
    // A '#' starts a comment only between tokens; inside a token it is read as part of it.
    while (pos < text.length() && (text.charAt(pos) <= ' ' || text.charAt(pos) == '#'))
    {
      if (text.charAt(pos) == '#') {
        while (pos < text.length() && text.charAt(pos) != '\n') {
          pos += 1;
        }
      } else {
        pos += 1;
      }
    }
    int start = pos;
    while (pos < text.length() && text.charAt(pos) > ' ') {
      pos += 1;
    }
    // At the end of the text this returns an empty token, which makes nextInt throw.
    return text.substring(start, pos);
  }

  private static int nextInt()
  {
    return Integer.parseInt(next());
  }

  /**
   * Empties the three views and hands each of them the scene objects of its layer.
   */
  public void attach(ViewBase hud, ViewBase panel, ViewBase sprite)
  {
    ViewBase[] views = { hud, panel, sprite };
    hud.clear();
    panel.clear();
    sprite.clear();
    for (int i = 0; i < objects.length; i++)
    {
      int[] o = objects[i];
      // o[0] must be 0..2 to pick a view; only flip value 1 mirrors the object.
      views[o[0]].addEffect(o[1], o[2], (short)o[3], (byte)o[4], (byte)0, o[5] == 1, "", (byte)0, (byte)0, (byte)o[6], (short)o[7]);
    }
  }

  /**
   * Frees the sheets the scene registered; a second call finds none left.
   */
  public void releaseImages(boolean all)
  {
    for (int i = 0; i < sheetCount; i++) {
      ScreenUtil.releaseSprite(FIRST_SLOT + i);
    }
    sheetCount = 0;
  }
}
