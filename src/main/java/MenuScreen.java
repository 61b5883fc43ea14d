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

    public void update(int preferred) {
        short kind = getKind(preferred);
        updatePosition(preferred);
        if (!isLocked(preferred) && kind == 18) {
            // Params for kind 18 start at 100, so the flag slot is param - 100 and must fall
            // within 0-139.
            int slot = getParam(preferred) - 100;
            // A set flag means the item was already collected, so the object is hidden again
            // without granting anything.
            if (flags[slot] == 1) {
                setHidden(preferred, true);
                return;
            }
            if (checkCollision(preferred)) {
                GameCanvas2 state = game.gameState;
                game.gameState.showMessage = false;
                state.messageClosing = false;
                game.gameState.messageWidth = 0;
                game.gameState.messageTimer = 0;
                // Setting the flag before the reward makes each slot pay out only once.
                flags[slot] = 1;
                setHidden(preferred, true);
                game.gameState.pendingItem = (byte) GameUtils.approach(0, 8);
                game.gameState.itemBag.add(game.gameState.pendingItem, 1);
                game.gameState.showMessageCode(19);
            }
        }
        updateAnimation(preferred);
    }

    public boolean checkCollision(int index) {
        getKind(index);
        updatePosition(index);
        int x1 = getX(index) + getOffsetX(index);
        int y1 = getY(index) + getOffsetY(index);
        byte w1 = getWidth(index);
        byte h1 = getHeight(index);
        int index2 = 0;
        // The comparison is always made against object 0 of mapView.
        int x2 = game.mapView.getX(index2) + game.mapView.getOffsetX(index2);
        int y2 = game.mapView.getY(index2) + game.mapView.getOffsetY(index2);
        byte w2 = game.mapView.getWidth(index2);
        byte h2 = game.mapView.getHeight(index2);
        if (game.gameState.rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2)) {
            return true;
        }
        return false;
    }

    public void onKey(int tick) {
    }
}
