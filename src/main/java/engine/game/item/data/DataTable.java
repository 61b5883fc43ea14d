package engine.game.item.data;

import java.io.IOException;

import engine.game.io.BinaryFile;

/**
 * A table of rows and columns whose cells are numbers or texts (/goods/guai.bin, sprite.bin,
 * shuxing, and the item table daoju.bin through ItemStats).
 *
 * File layout (little-endian): u16 row count; per row: u8 cell count; per cell: u8 tag, then
 * tag 0 = s32 number, tag 1 = string (u16 byte length + UTF-8 bytes). A row may hold no cells.
 * A missing cell reads as 0 or "".
 */
public class DataTable {
    private Object[][] cells;

    public DataTable() {
    }

    public void load(BinaryFile f) throws IOException {
        // The row count is read unsigned, 0..65535.
        cells = new Object[f.readShort() & 0xffff][];
        for (int row = 0; row < cells.length; row++) {
            cells[row] = new Object[f.readUnsignedByte()];
            for (int col = 0; col < cells[row].length; col++) {
                // Any tag other than 0 is read as a string.
                if (f.readUnsignedByte() == 0) {
                    cells[row][col] = new Integer(f.readInt());
                } else {
                    cells[row][col] = f.readString();
                }
            }
        }
        // The file is closed here; the caller must not read f afterwards.
        f.close();
    }

    /** The number of rows. */
    int size() {
        return cells == null ? 0 : cells.length;
    }

    private Object cell(int row, int col) {
        // With no table loaded, or a row or column out of range, this gives null, which the
        // getters turn into 0 or "".
        if (cells == null || row < 0 || row >= cells.length || col < 0 || col >= cells[row].length) {
            return null;
        }
        return cells[row][col];
    }

    public int getInt(int row, int col) {
        Object o = cell(row, col);
        return o instanceof Integer ? ((Integer) o).intValue() : 0;
    }

    public String getString(int row, int col) {
        Object o = cell(row, col);
        return o instanceof String ? (String) o : "";
    }
}
