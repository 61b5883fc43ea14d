package engine.game.item.data;

import java.io.IOException;

import engine.game.io.BinaryFile;

/**
 * The recipes (/goods/hecheng.dat, DataTable layout), one row per recipe. Fields: 0 recipe
 * number, 1 product item id, 2..4 unused, 5 number of materials, then per material i the item id
 * at 6 + 2i and the amount needed for one product at 7 + 2i.
 */
public class RecipeBook extends Grid {
    private DataTable table;

    public RecipeBook(String path) throws IOException {
        table = new DataTable();
        table.load(new BinaryFile(path));
        // There is one grid entry per recipe row, so a grid index is a recipe row.
        size = table.size();
    }

    public int recipeAt(int col, int row) {
        return indexAt(col, row);
    }

    public int selectedRecipe() {
        return size > 0 ? selected : -1;
    }

    public int valueAt(int recipe, int field) {
        return table.getInt(recipe, field);
    }

    public int idAt(int recipe, int i) {
        return table.getInt(recipe, 6 + 2 * i);
    }

    public int amountAt(int recipe, int i) {
        return table.getInt(recipe, 7 + 2 * i);
    }

    public boolean hasRoom(ItemBag bag, int recipe, int amount) {
        // True when the product can go into the bag: its stack exists or a stack is free.
        return bag.hasRoom(valueAt(recipe, 1));
    }

    public boolean hasMaterials(ItemBag bag, int recipe, int amount) {
        for (int i = 0; i < valueAt(recipe, 5); i++) {
            // Each material needs its per-product amount times amount; 3 per product for 4
            // products needs 12.
            if (bag.countOf(idAt(recipe, i)) < amountAt(recipe, i) * amount) {
                return false;
            }
        }
        return true;
    }

    public void consumeMaterials(ItemBag bag, int recipe, int amount) {
        // Call this only after hasMaterials. removeItem drops a stack that reaches 0 or below and
        // gives no error.
        for (int i = 0; i < valueAt(recipe, 5); i++) {
            bag.removeItem(idAt(recipe, i), amountAt(recipe, i) * amount);
        }
    }

    public void release() {
        table = null;
        // After release the grid is empty, and the table must not be read again.
        size = 0;
    }
}
