package app.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Depth cells of one frame: the screen is cut into horizontal bands (rows), and each band holds up
 * to a fixed number of entries (type, value) in the order the views put them. The passes run the
 * paint hooks for every entry, band by band from the top, so lower units come later.
 */
public class CellBase
{
  int columns;
  int rows;
  int areaWidth;
  int areaHeight;
  byte[][] types;
  short[][] values;
  byte[] counts;

  /**
   * columns entries in each of rows bands over an area of areaWidth x areaHeight pixels.
   */
  public CellBase(int columns, int rows, int areaWidth, int areaHeight)
  {
    this.columns = columns;
    this.rows = rows;
    this.areaWidth = areaWidth;
    this.areaHeight = areaHeight;
    this.types = new byte[rows][columns];
    this.values = new short[rows][columns];
    this.counts = new byte[rows];
  }

  /**
   * Adds a unit drawn at screen point (x, y): type is its layer kind, value its slot. Points off
   * the area go to the nearest band; a full band drops the entry.
   */
  public void put(int type, int value, int x, int y)
  {
    // With 8 bands over 240 pixels, y 100 gives band 100 * 8 / 240 = 3; negative y lands in band
    // 0, y past the bottom in the last band.
    int row = Math.max(0, Math.min(rows - 1, y * rows / areaHeight));
    if (this.counts[row] < this.columns)
    {
      this.types[row][this.counts[row]] = (byte)type;
      this.values[row][this.counts[row]] = (short)value;
      this.counts[row] += 1;
    }
  }

  public byte cellType(int x, int y)
  {
    // x is the entry's place in its band and y the band; only places below the band's count hold
    // this frame's entries.
    return this.types[y][x];
  }

  public short cellValue(int x, int y)
  {
    return this.values[y][x];
  }

  public void paintOverlay(Graphics g, int x, int y) {}

  public void paintEffects(Graphics g, int x, int y) {}

  /**
   * Runs paintEffects for every entry; the entries stay for drawOverlay.
   */
  public void draw(Graphics g)
  {
    // Must run before drawOverlay, which empties the cells.
    for (int y = 0; y < this.rows; y++) {
      for (int x = 0; x < this.counts[y]; x++) {
        paintEffects(g, x, y);
      }
    }
  }

  /**
   * Runs paintOverlay for every entry and then empties the cells for the next frame.
   */
  public void drawOverlay(Graphics g)
  {
    for (int y = 0; y < this.rows; y++) {
      for (int x = 0; x < this.counts[y]; x++) {
        paintOverlay(g, x, y);
      }
    }
    reset();
  }

  public void reset()
  {
    // Only the counts are cleared; the old entries are overwritten by the next puts.
    for (int y = 0; y < this.rows; y++) {
      this.counts[y] = 0;
    }
  }

  /**
   * Every other method reads these arrays, so the cell cannot be used after this.
   */
  public void releaseCell()
  {
    this.types = null;
    this.values = null;
    this.counts = null;
  }
}
