/*
 * Stacks sit in the parallel arrays ids and amounts, and only the first used entries count. view
 * maps Grid positions (size, selected, top) to bag indexes. Each change to the stacks ends in
 * rebuild, which refilters by category and lets scroll clamp the cursor. money is static, so all
 * bags share it. save writes money, the stack count, then a short id and an int amount per stack,
 * and load reads them back in that order.
 */
package engine.game.item.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

import engine.game.io.Records;

/**
 * The bag: stacks of (item id, amount), at most capacity of them, and the money. The grid shows
 * the stacks of one category (ItemStats field 4) at a time. save/load keep the stacks and the
 * money in record 1 of the store "bag" + slot.
 */
public class ItemBag extends Grid {
    /** The money. */
    public static int money;

    private int[] ids;
    private int[] amounts;
    private int used;
    private int categories;
    private int category;
    /** Bag indexes of the stacks of the shown category. */
    private int[] view;

    public ItemBag(int capacity, int categories) {
        ids = new int[capacity];
        amounts = new int[capacity];
        // view is sized to capacity because one category may hold every stack.
        view = new int[capacity];
        this.categories = categories;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        ItemBag.money = money;
    }

    private int indexOf(int id) {
        for (int i = 0; i < used; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** True when id can be added: it is stacked already or a stack is free. */
    boolean hasRoom(int id) {
        return indexOf(id) >= 0 || used < ids.length;
    }

    public void addItem(int id, int n) {
        // A negative id, a non-positive amount, or a new id in a full bag is ignored without
        // error.
        if (id < 0 || n <= 0 || !hasRoom(id)) {
            return;
        }
        int i = indexOf(id);
        if (i < 0) {
            // A new stack is appended, so stacks keep the order in which they were first added.
            i = used++;
            ids[i] = id;
            amounts[i] = 0;
        }
        amounts[i] += n;
        rebuild();
    }

    public void removeItem(int id, int n) {
        int i = indexOf(id);
        if (i < 0) {
            return;
        }
        // Removing more than is held also drops the stack. Example: 5 held, 7 removed gives -2, so
        // the stack goes.
        amounts[i] -= n;
        if (amounts[i] <= 0) {
            used--;
            // used is decremented first, so used - i entries shift left. Example: used 4, i 1
            // gives used 3, and entries 2..3 move to 1..2.
            System.arraycopy(ids, i + 1, ids, i, used - i);
            System.arraycopy(amounts, i + 1, amounts, i, used - i);
        }
        rebuild();
    }

    public void useSelected(int n) {
        removeItem(getSelectedItem(), n);
    }

    public void dropSelected() {
        if (size > 0) {
            // Passing the stack's full amount removes the whole stack.
            removeItem(ids[view[selected]], amounts[view[selected]]);
        }
    }

    public int countOf(int id) {
        int i = indexOf(id);
        return i < 0 ? 0 : amounts[i];
    }

    public int selectedCount() {
        return size > 0 ? amounts[view[selected]] : 0;
    }

    public int count() {
        return size;
    }

    public int getSelectedItem() {
        return size > 0 ? ids[view[selected]] : -1;
    }

    public int itemAt(int col, int row) {
        int i = indexAt(col, row);
        return i < 0 ? -1 : ids[view[i]];
    }

    public int countAt(int col, int row) {
        int i = indexAt(col, row);
        return i < 0 ? 0 : amounts[view[i]];
    }

    /** Shows the stacks of one category, from the top. */
    public void selectSlot(int category) {
        // Example: with 5 categories, 6 becomes category 1.
        this.category = category % categories;
        selected = 0;
        top = 0;
        rebuild();
    }

    private void rebuild() {
        size = 0;
        for (int i = 0; i < used; i++) {
            if (ItemStats.stat(ids[i], 4) == category) {
                view[size++] = i;
            }
        }
        // scroll pulls selected back inside size when stacks of the shown category vanish.
        scroll();
    }

    public void clear() {
        used = 0;
        rebuild();
    }

    public void save(int slot) throws RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(money);
            out.writeShort(used);
            for (int i = 0; i < used; i++) {
                out.writeShort(ids[i]);
                out.writeInt(amounts[i]);
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
        Records.write("bag" + slot, bytes.toByteArray());
    }

    public void load(int slot) throws RecordStoreException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Records.read("bag" + slot)));
        try {
            money = in.readInt();
            // The record must hold no more stacks than this bag's capacity.
            used = in.readShort();
            for (int i = 0; i < used; i++) {
                ids[i] = in.readShort();
                amounts[i] = in.readInt();
            }
        } catch (IOException e) {
            // On a short record the stacks are emptied, but money may already hold the read value.
            used = 0;
            throw new RecordStoreException(e.toString());
        }
        // The view is rebuilt so the grid matches the loaded stacks.
        rebuild();
    }
}
