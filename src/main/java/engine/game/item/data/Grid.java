package engine.game.item.data;

/**
 * A cursor over a list of entries shown as a window of cols x rows cells, filled row by row.
 * Shared by ItemBag, RecipeBook and ShopStock.
 */
class Grid {
    public int cols = 1;
    public int rows = 1;
    int size;
    int selected;
    int top;
    boolean wrap;

    public void setGrid(int cols, int rows, boolean wrap) {
        this.cols = cols;
        this.rows = rows;
        this.wrap = wrap;
        selected = 0;
        top = 0;
    }

    /** The list index in a visible cell, or -1 when the cell is empty. */
    int indexAt(int col, int row) {
        int i = top + row * cols + col;
        // col is checked because a col past the window width would land in the next row.
        return col < cols && i < size ? i : -1;
    }

    public int cursorX() {
        // top stays a multiple of cols. Example: cols 4, top 8, selected 13 is column 1, row 1.
        return (selected - top) % cols;
    }

    public int cursorY() {
        return (selected - top) / cols;
    }

    public void moveUp(int step) {
        if (selected - step >= 0) {
            selected -= step;
        } else if (wrap && size > 0) {
            selected = size - 1;
        }
        scroll();
    }

    public void moveDown(int step) {
        if (selected + step < size) {
            selected += step;
        } else if (wrap) {
            selected = 0;
        }
        scroll();
    }

    /** Keeps the selection inside the list and the window on the selection. */
    void scroll() {
        if (selected >= size) {
            // An empty list keeps selected at 0.
            selected = size > 0 ? size - 1 : 0;
        }
        // The window moves by whole rows until the selection is visible.
        while (selected < top) {
            top -= cols;
        }
        while (selected >= top + cols * rows) {
            top += cols;
        }
        if (top < 0) {
            top = 0;
        }
    }
}
