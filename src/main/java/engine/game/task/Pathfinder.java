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
 * The task guide arrow: where it points and whether it shows. The target is a tile (kind -1,
 * column and row) or a map area (kind = the area index). A mission's target comes from
 * /mission.dat (see SlotStore); a place chosen on the world map aims it at the entry area.
 */
public class Pathfinder {
    public boolean enabled;
    /**
     * -1 marks a tile target at (x, y); any other value is an area index.
     */
    private int kind = -1;
    private int x;
    private int y;

    public Pathfinder() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int targetKind() {
        return kind;
    }

    public int targetX() {
        return x;
    }

    public int targetY() {
        return y;
    }

    /**
     * The direction from (curX, curY) to (tx, ty): 0 up, 1 up-right, 2 right, 3 down-right, 4 down,
     * 5 down-left, 6 left, 7 up-left, or 8 when both distances are within near tiles.
     */
    public int stepDirection(int tx, int ty, int curX, int curY, int near) {
        int dx = tx - curX;
        int dy = ty - curY;
        // Being within near tiles on both axes counts as arrived.
        if (Math.abs(dx) <= near && Math.abs(dy) <= near) {
            return 8;
        }
        // A component less than half of the other counts as straight.
        int h = Math.abs(dx) * 2 < Math.abs(dy) ? 0 : dx;
        // Example: dx 5, dy -2 gives 4 < 5, so v is 0, giving 2 (right). dx 5, dy -3 keeps both,
        // giving 1 (up-right).
        int v = Math.abs(dy) * 2 < Math.abs(dx) ? 0 : dy;
        if (v < 0) {
            return h > 0 ? 1 : h < 0 ? 7 : 0;
        }
        if (v > 0) {
            return h > 0 ? 3 : h < 0 ? 5 : 4;
        }
        // v is 0 here; h = 0 would need dx = dy = 0, which near >= 0 already returns as 8.
        return h > 0 ? 2 : 6;
    }

    /** Aims at the entry area of the place chosen on the world map, in the scene it enters. */
    public void setTarget(int location, int scene, int entry) {
        // Only the entry area is kept. location and scene leave the target alone, and the tile
        // coordinates are cleared.
        kind = entry;
        x = 0;
        y = 0;
    }

    /**
     * Aims at the guide target of mission missionId and shows the arrow. The second argument (90
     * at every call) is not used: nothing in the game shows what it means.
     */
    public void open(int missionId, int n) throws IOException {
        DataTable table = new DataTable();
        // The mission table is read on every call. An unknown missionId gives kind 0 at 0, 0. A
        // failed read throws before anything changes.
        table.load(new BinaryFile("/mission.dat"));
        kind = table.getInt(missionId, 3);
        x = table.getInt(missionId, 4);
        y = table.getInt(missionId, 5);
        enabled = true;
    }

    public void reset() {
        enabled = false;
        kind = -1;
        x = 0;
        y = 0;
    }

    /** Saves the guide in record 1 of the store prefix + "way". */
    public void save(String prefix) throws RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Layout: a boolean, then s32 kind, x and y; load must read them in the same order.
            out.writeBoolean(enabled);
            out.writeInt(kind);
            out.writeInt(x);
            out.writeInt(y);
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
        Records.write(prefix + "way", bytes.toByteArray());
    }

    public void load(String prefix) throws RecordStoreException {
        // A missing store throws before anything changes; a short record may leave the first
        // fields already replaced.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Records.read(prefix + "way")));
        try {
            enabled = in.readBoolean();
            kind = in.readInt();
            x = in.readInt();
            y = in.readInt();
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
    }
}
