/*
 * Runs map objects of kind 18 as one-time pickups. update checks each unlocked one against the
 * player box from mapView entry 0; on first overlap it records the object in flags, locks it, adds
 * a random item to the bag and shows message 19. flags is indexed by the object's parameter minus
 * 100, so it covers parameters 100 to 239.
 */
import app.engine.ViewBase;

public class MenuScreen extends ViewBase {

    private GameCanvas game;
    public byte[] flags = new byte[140];

    public MenuScreen(boolean init, GameCanvas game) {
        super(init);
        this.game = game;
    }

    public void onEnter() {
        initialize(8);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void update(int index) {
        short kind = getKind(index);
        prepare(index);
        if (!isLocked(index) && kind == 18) {
            int slot = getParam(index) - 100;
            // Already collected earlier: lock it without giving the item again.
            if (flags[slot] == 1) {
                setLocked(index, true);
                return;
            }
            // Message state is cleared before showMessageCode so the new message starts fresh
            // instead of continuing one already on screen.
            if (checkCollision(index)) {
                game.gameState.showMessage = false;
                game.gameState.messageClosing = false;
                game.gameState.messageWidth = 0;
                game.gameState.messageTimer = 0;
                flags[slot] = 1;
                setLocked(index, true);
                game.gameState.pendingItem = (byte) GameUtils.randomBetween(0, 8);
                game.gameState.itemBag.addItem(game.gameState.pendingItem, 1);
                game.gameState.showMessageCode(19);
            }
        }
        updateAnimation(index);
    }

    public boolean checkCollision(int index) {
        getKind(index);
        prepare(index);
        int x1 = getX(index) + getOffsetX(index);
        int y1 = getY(index) + getOffsetY(index);
        byte w1 = getWidth(index);
        byte h1 = getHeight(index);
        int playerId = 0;
        int x2 = game.mapView.getX(playerId) + game.mapView.getOffsetX(playerId);
        int y2 = game.mapView.getY(playerId) + game.mapView.getOffsetY(playerId);
        byte w2 = game.mapView.getWidth(playerId);
        byte h2 = game.mapView.getHeight(playerId);
        if (game.gameState.rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2)) {
            return true;
        }
        return false;
    }

    public void onKey(int index) {
    }
}
