package engine.game.item.data;

import java.io.IOException;

import engine.game.io.BinaryFile;

/**
 * A shop's stock (/goods/NAME.bin, DataTable layout): one row per item, field 0 the item id. The
 * price is field 3 of the item table; an amount costs price x amount x rate / 100, paid from and
 * to the bag's money.
 */
public class ShopStock extends Grid {
    private DataTable table;

    public ShopStock(String path) throws IOException {
        table = new DataTable();
        table.load(new BinaryFile(path));
        size = table.size();
    }

    public int count() {
        return size;
    }

    public int stockAt(int col, int row) {
        int i = indexAt(col, row);
        return i < 0 ? -1 : table.getInt(i, 0);
    }

    public int selectedItem() {
        return size > 0 ? table.getInt(selected, 0) : -1;
    }

    private static int price(int id, int amount, int rate) {
        // Example: price 50, amount 3, rate 80 gives 50 * 3 * 80 / 100 = 120; integer division
        // rounds down.
        return ItemStats.stat(id, 3) * amount * rate / 100;
    }

    public boolean canBuy(int amount, int rate) {
        // An empty shop never allows a purchase.
        return size > 0 && ItemBag.money >= price(selectedItem(), amount, rate);
    }

    public void buy(ItemBag bag, int amount, int rate) {
        int id = selectedItem();
        bag.addItem(id, amount);
        bag.setMoney(bag.getMoney() - price(id, amount, rate));
    }

    public void sell(ItemBag bag, int amount, int rate) {
        // The id is read before useSelected, which may remove the stack and move the selection.
        int id = bag.getSelectedItem();
        bag.useSelected(amount);
        bag.setMoney(bag.getMoney() + price(id, amount, rate));
    }

    public void release() {
        table = null;
        size = 0;
    }
}
