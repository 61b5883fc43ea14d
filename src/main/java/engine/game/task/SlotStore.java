package engine.game.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

import engine.game.io.BinaryFile;
import engine.game.io.Records;
import engine.game.item.data.DataTable;

/**
 * The missions. A list of entries (type, value): type 0 entries record the missions given, and
 * the last one is the current mission; type 1 entries are the triggers of the loaded mission, with
 * the key (an NPC id or an item id) as value and the plot file and scene they run. Records hold
 * the title and text of loaded missions; record 0 is the mission loaded last.
 *
 * /mission.dat is in the DataTable layout, one row per mission id: 0 title, 1 text, 2..5 the guide
 * target (scene, kind: -1 = tile else area index, column, row; read by Pathfinder), 6 the number
 * of triggers, then per trigger i: 7 + 3i key, 8 + 3i plot file, 9 + 3i scene name.
 */
public class SlotStore {
    /**
     * Entries 0..used-1, oldest first; the four arrays pair by index.
     */
    private static int[] types;
    private static int[] values;
    private static String[] plots;
    private static String[] scenes;
    private static int used;
    /** [record][0] title, [record][1] text. */
    private static String[][] texts;
    private static int[] missionIds;

    /** Room for size entries and for records missions of fields texts each. */
    public static void reserve(int size, int records, int fields) {
        // reserve must run before any other method; clear then fills every record with empty texts
        // and id -1.
        types = new int[size];
        values = new int[size];
        plots = new String[size];
        scenes = new String[size];
        texts = new String[records][fields];
        missionIds = new int[records];
        clear();
    }

    public static void clear() {
        used = 0;
        for (int i = 0; i < texts.length; i++) {
            texts[i][0] = "";
            texts[i][1] = "";
            missionIds[i] = -1;
        }
    }

    public static int count() {
        return used;
    }

    public static int typeAt(int i) {
        return types[i];
    }

    public static int valueAt(int i) {
        return values[i];
    }

    private static void add(int type, int value, String plot, String scene) {
        // When the list is full, the oldest entry is dropped and the rest shift down, so the list
        // keeps the newest entries.
        if (used == types.length) {
            used--;
            System.arraycopy(types, 1, types, 0, used);
            System.arraycopy(values, 1, values, 0, used);
            System.arraycopy(plots, 1, plots, 0, used);
            System.arraycopy(scenes, 1, scenes, 0, used);
        }
        types[used] = type;
        values[used] = value;
        plots[used] = plot;
        scenes[used] = scene;
        used++;
    }

    /** Loads mission id into record 0 (the older records move down) and puts up its triggers. */
    public static void load(String path, int id) {
        DataTable table = new DataTable();
        try {
            // A table that cannot be read leaves the records and entries unchanged.
            table.load(new BinaryFile(path));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Records shift from the end so none is overwritten before it is copied; the last record
        // falls off.
        for (int r = texts.length - 1; r > 0; r--) {
            texts[r][0] = texts[r - 1][0];
            texts[r][1] = texts[r - 1][1];
            missionIds[r] = missionIds[r - 1];
        }
        texts[0][0] = table.getString(id, 0);
        texts[0][1] = table.getString(id, 1);
        missionIds[0] = id;
        // The previous mission's triggers are removed; type 0 entries keep their order.
        int kept = 0;
        for (int i = 0; i < used; i++) {
            if (types[i] != 1) {
                types[kept] = types[i];
                values[kept] = values[i];
                plots[kept] = plots[i];
                scenes[kept] = scenes[i];
                kept++;
            }
        }
        used = kept;
        // Trigger k is in fields 7 + 3k, 8 + 3k and 9 + 3k; trigger 2 is at 13, 14 and 15. Adding
        // many triggers can push the oldest given missions out.
        for (int k = 0; k < table.getInt(id, 6); k++) {
            add(1, table.getInt(id, 7 + 3 * k), table.getString(id, 8 + 3 * k), table.getString(id, 9 + 3 * k));
        }
    }

    /** Makes id the current mission. */
    public static void setMission(int id) {
        // The current mission is the value of the last type 0 entry, or -1 when there is none.
        int current = -1;
        for (int i = 0; i < used; i++) {
            if (types[i] == 0) {
                current = values[i];
            }
        }
        // Giving the current mission again adds nothing, so repeated calls do not fill the list.
        if (current != id) {
            add(0, id, "", "");
        }
    }

    /** The trigger entry whose key is key, or -1. */
    public static int find(int key) {
        // The search runs newest first, so of two triggers with the same key the later one wins.
        for (int i = used - 1; i >= 0; i--) {
            if (types[i] == 1 && values[i] == key) {
                return i;
            }
        }
        return -1;
    }

    public static String plotAt(int i) {
        return plots[i];
    }

    public static String sceneAt(int i) {
        return scenes[i];
    }

    /** Called once a trigger's script has started: the mission of record r stays the current one. */
    public static void complete(int r) {
        // A record holding -1 (never loaded) changes nothing.
        if (missionIds[r] >= 0) {
            setMission(missionIds[r]);
        }
    }

    public static String getText(int r) {
        return texts[r][1];
    }

    public static String getTitle(int r) {
        return texts[r][0];
    }

    /** Saves the entries and records in record 1 of the store "task" + slot. */
    public static void writeSlot(int slot) throws RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Layout (big-endian): s16 entry count; per entry a u8 type, s32 value and two UTF
            // strings; then per record an s32 mission id, title and text. readSlot reads the
            // record count of the current reserve.
            out.writeShort(used);
            for (int i = 0; i < used; i++) {
                out.writeByte(types[i]);
                out.writeInt(values[i]);
                // plots and scenes are never null: add only gets table strings, which fall back to
                // "", or "" itself.
                out.writeUTF(plots[i]);
                out.writeUTF(scenes[i]);
            }
            for (int r = 0; r < texts.length; r++) {
                out.writeInt(missionIds[r]);
                out.writeUTF(texts[r][0]);
                out.writeUTF(texts[r][1]);
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
        Records.write("task" + slot, bytes.toByteArray());
    }

    public static void readSlot(int slot) throws RecordStoreException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Records.read("task" + slot)));
        try {
            // The count is signed and must fit the arrays made by reserve.
            used = in.readShort();
            for (int i = 0; i < used; i++) {
                types[i] = in.readByte();
                values[i] = in.readInt();
                plots[i] = in.readUTF();
                scenes[i] = in.readUTF();
            }
            for (int r = 0; r < texts.length; r++) {
                missionIds[r] = in.readInt();
                texts[r][0] = in.readUTF();
                texts[r][1] = in.readUTF();
            }
        } catch (IOException e) {
            // A short record empties the entries, while records already read keep their new
            // values.
            used = 0;
            throw new RecordStoreException(e.toString());
        }
    }
}
