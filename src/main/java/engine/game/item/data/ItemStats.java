package engine.game.item.data;

import java.io.IOException;

import engine.game.io.BinaryFile;

/**
 * The item table (/goods/daoju.bin, DataTable layout), one row per item, equipment or skill id.
 * Fields: 1 name, 2 description, 3 price (and damage of enemy-target items), 4 bag category
 * (0 consumables, 1 equipment, 2 materials, 3 talismans, 4 stat items, 5 others), 7..18 the
 * numbers the menus and the battle read. An unknown id gives "" and 0.
 */
public class ItemStats {
    private static DataTable table = new DataTable();

    public static void load(String path) throws IOException {
        // The new table replaces the old one only after a full load, so a failed load keeps the
        // previous table.
        DataTable t = new DataTable();
        t.load(new BinaryFile(path));
        table = t;
    }

    public static String text(int id, int field) {
        return table.getString(id, field);
    }

    public static int stat(int id, int field) {
        return table.getInt(id, field);
    }

}
