/*
 * Runs the in-game side of a J2ME game: walking the tile world, the world-map place picker, the
 * pause menu with its status, equipment, item, crafting, party, mission, purchase-option and
 * system pages, and the shop, recruit, sell and quit screens. The static state byte picks both
 * what paint draws and how handleKey reacts. subState, menuCursor, optionCursor and the three
 * quantity digits are shared by every page and are cleared through resetMenuState and
 * handleMenuKey. Party data lives in the static GameConstants tables, and attrTable rows are
 * mostly reached through GameConstants.order. The calls must run in the order constructor, init,
 * enterStage and later leaveStage, because drawing and key code use the images and tables those
 * calls create; fades advance one step per paint, and frameCounter supplies the one-pixel blink
 * used by every cursor.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.game.io.BinaryFile;
import engine.game.io.ImageLoader;
import engine.game.item.data.DataTable;
import engine.game.item.data.ItemBag;
import engine.game.item.data.ItemStats;
import engine.game.item.data.RecipeBook;
import engine.game.item.data.ShopStock;
import engine.game.task.Pathfinder;
import engine.game.task.SlotStore;
import engine.map.ScreenUtil;
import app.engine.TileMap;
import app.engine.ViewBase;
import engine.ui.text.ChatBox;

public class GameState {

    /**
     * Chooses how drawBattleMeter paints: true draws a black screen with a layered bar whose white
     * fill follows progress, false only fills the screen white.
     */
    boolean showBars = true;
    int barCount;
    GameCanvas game;
    /**
     * Created in enterStage with this object, before the images and tables load. Its init runs
     * only after loadGameData, the recruit screen calls setupUnit on it, and leaveStage drops it.
     */
    BattleInit player;
    /**
     * Both layers are built and loaded in init and freed in dispose. menuLayer is painted over the
     * battle view and hudLayer on top of every STATE_WORLD frame, so paint must not run between
     * dispose and the next init.
     */
    ActionHandler menuLayer;
    PanelView hudLayer;

    //道具栏
    ItemBag itemBag;
    //制作表
    RecipeBook recipeBook;
    /**
     * Not created here. The shop and sell key handlers release it and set it to null when those
     * screens are left, so it must be assigned before state becomes STATE_SHOP or STATE_SELL, or
     * the draw and key code reach a null reference.
     */
    ShopStock shopStock;
    //怪物表
    DataTable sceneMonsters;
    //精灵表
    DataTable monsterStats;
    DataTable dataTable3;
    //属性表
    DataTable statSource;

    /**
     * Created for each stage in enterStage and reset in leaveStage. When enabled it steers the
     * guide arrow in drawTaskArrow. Crafting during task 11 in scene 29 turns it on, and picking a
     * world-map place retargets it unless task 11 is current.
     */
    Pathfinder pathfinder;
    SaveManager saveManager;

    /**
     * Static, so every instance shares one screen mode. paint and handleKey both switch on it, and
     * besides the STATE_ constants the value 126 selects the quit confirmation screen. handleKey
     * acts on a mode only while inputLocked, keyHandled and skipInput are all false.
     */
    static byte state = 0;
    /**
     * Counts painted frames from 0 to 99 and then wraps to 0. Drawing code takes frameCounter / 2
     * % 2 as a blink offset: frames 0 and 1 give 0 and frames 2 and 3 give 1, so cursors and
     * arrows shift by one pixel every two frames.
     */
    public int frameCounter = 0;
    /**
     * STATE_FADE_OUT makes paint run drawTransition, which grows black shapes over the screen and
     * then passes fadeNext to GameCanvas.beginTransition. STATE_FADE_IN runs drawBlockFadeIn while
     * battleFadeOut is false. That method grows squares and then returns to STATE_WORLD with
     * battleFadeOut set, so the walking or battle frame shrinks them away again.
     */
    static final byte STATE_WORLD = 0;
    static final byte STATE_MENU = 1;
    static final byte STATE_CLEAR = 2;
    static final byte STATE_FADE_OUT = 3;
    static final byte STATE_FADE_IN = 4;
    static final byte STATE_SHOP = 5;
    static final byte STATE_RECRUIT = 6;
    static final byte STATE_SELL = 7;

    private final byte fadeLimit = 16;
    /**
     * fadeStep is the side of each black square, or the wipe width, in pixels. fading gates
     * drawFade. fadeTick counts frames since startFadeOut, and the shrink only starts after ten of
     * them. fadeNext is the state passed to GameCanvas.beginTransition when a covering fade
     * completes.
     */
    private byte fadeStep = 0;
    private boolean fading = false;
    private int fadeTick = 0;
    private int fadeNext = 0;

    static final byte TOP_MARGIN = 50;
    static final byte BOTTOM_MARGIN = 30;
    static final int[] TEXT_COLORS = {0xffffff, 0xff0000};

    static final byte FLAG_A = 0;
    static final byte FLAG_B = 0;

    static final byte SLOT_W = 70;
    static final byte SLOT_H = 70;

    static final byte LABEL_W = 80;
    static final byte LABEL_H = 70;

    static final String SAMPLE_TEXT = "abc";

    static final byte LIMIT = 3;
    static final boolean FLAG_C = false;
    static final boolean FLAG_D = false;
    static final boolean FLAG_E = false;
    static final boolean FLAG_F = false;
    static final boolean FLAG_G = false;

    static final byte PAGE_SIZE = 12;
    static final byte LINE_COUNT = 12;
    static final boolean FLAG_H = false;

    static final String SAVE_CODE = "011";

    static final String GAME_TITLE = "侠义武魂录";

    static final String SMS_PATH = "/sms.dat";

    public static final String PHONE_MODEL = "N73";
    public static final String SMS_PREFIX = "sms";
    public static final String VENDOR_NAME = "nokia";
    public static final boolean IS_SUPPORTED = true;

    /**
     * Selects the fade drawing: 0 uses the grid of centred squares and 1 the stripe wipe from the
     * right edge. startFadeOut starts style 1 at 32 instead of 16. Any other value draws nothing,
     * in both drawFade and drawTransition.
     */
    private byte fadeStyle = 0;

    static final int ZERO_ID = 0;
    static final int CODE_70 = 70;
    static final int CODE_71 = 71;
    static final int CODE_72 = 72;
    static final int CODE_73 = 73;
    static final int CODE_74 = 74;
    static final int CODE_75 = 75;
    static final int CODE_76 = 76;
    static final int CODE_500 = 500;
    static final int CODE_168 = 168;
    static final int CODE_77 = 77;
    static final int CODE_78 = 78;
    static final int CODE_79 = 79;
    static final int CODE_80 = 80;
    static final int CODE_81 = 81;
    static final int CODE_82 = 82;
    static final int CODE_83 = 83;
    static final int CODE_84 = 84;
    static final int CODE_85 = 85;
    static final int CODE_86 = 86;
    static final int CODE_87 = 87;
    static final int CODE_88 = 88;
    static final int CODE_89 = 89;
    static final int CODE_90 = 90;
    static final int CODE_91 = 91;
    static final int CODE_92 = 92;
    static final int CODE_93 = 93;
    static final int CODE_94 = 94;
    static final int CODE_95 = 95;
    static final int CODE_170 = 170;
    static final int CODE_176 = 176;
    static final int CODE_20 = 20;
    static final int CODE_174 = 174;
    static final int CODE_177 = 177;
    static final int CODE_178 = 178;
    static final int CODE_175 = 175;
    static final int CODE_179 = 179;
    static final int CODE_181 = 181;
    static final int CODE_180 = 180;

    /**
     * Built in enterStage from the screen size and dropped in dispose.
     */
    public TileMap tileMap;

    /**
     * One byte per scene id, allocated with 100 entries in enterStage, so sceneId must stay below
     * 100. The starting scene is marked 1, and updateWorld and loadScene pass the entry for the
     * current scene to scroller.moveTo.
     */
    public byte seenFlags[];
    /**
     * stageId and sceneId together pick scripts in checkEndingTrigger. sceneId also selects
     * branches in updateTaskFlags and blocks saving in scenes 2 and 29, and map exits and
     * enterSelectedPlace replace it.
     */
    public byte stageId = 0;
    public byte sceneId = 0;
    public byte spareByte;
    /**
     * Entry point inside the scene, passed to GameUtils.setupStage when updateWorld builds the
     * stage. Map exits and enterSelectedPlace set it together with sceneId, and leaveStage resets
     * it to 0.
     */
    public byte entryIndex;
    public short spareShort;

    /**
     * updateTaskFlags recomputes these on every stage build: all six start true, and the current
     * task and scene clear some of them.
     */
    boolean taskFlag1 = false;
    boolean taskFlag2 = false;
    boolean taskFlag3 = false;
    boolean taskFlag4 = false;
    boolean taskFlag5 = false;
    boolean taskFlag6 = false;
    boolean spareFlag = false;

    /**
     * Player start tile in tile units; the pixel position is the tile times GameUtils.TILE_SIZE.
     * enterStage and a load request both place the player from these two values.
     */
    public byte startX = 20;
    public byte startY = 23;
    public boolean firstFrame = true;

    /**
     * True while the world-map place picker is up. It routes keys to moveSelection and makes the
     * STATE_WORLD paint call drawWorldMap instead of the walking view.
     */
    public boolean inWorldMap = false;
    /**
     * State of the popup in drawMessage. showMessage turns it on, messageWidth animates from 32 up
     * past messageMaxWidth and back, messageTimer counts the frames the text stays, and
     * messageClosing marks the shrink phase.
     */
    public boolean showMessage;
    public boolean messageClosing;
    public int messageWidth = 32;
    public int messageMaxWidth = 100;
    public int messageTimer = 10;
    public String messageText;

    /**
     * Loaded from panelNames by loadImages. Index 1 and index 0 are passed as the two border
     * images to GameUtils.drawFrame for dialog and message boxes.
     */
    public Image panelImages[];
    public String panelNames[] = {"jiao", "bian"};

    public boolean inBattle;
    public boolean battleFadeOut;
    public Image battleImages[];
    public String battleNames[] = {"zhandou1", "UI_UP", "UI_DOWN"};

    public Image worldMapImages[];
    public String worldMapImageNames[] = {"map", "peson", "jiao", "bian"};
    /**
     * Twelve names in the same order as placeLocked, navTable and the columns of placeCoords.
     * placeCursor indexes all four, and drawWorldMap prints the selected name.
     */
    public String placeNames[] = {"\u4fee\u771f\u8c37", "\u85cf\u4e66\u9601", "\u51b0\u51cc\u6e56", "\u51cc\u98ce\u796d\u575b",
            "\u5e9c\u4e0a", "\u95ed\u5173\u573a", "\u9634\u973e\u68ee\u6797", "\u96f7\u97f3\u6d1e",
            "\u4e03\u8d24\u9547", "\u4e3b\u89d2\u5bb6", "\u4fee\u771f\u5e02\u573a", "\u672a\u77e5\u68ee\u6797"};
    public byte placeCursor;
    /**
     * A value of 1 means the place cannot be entered from the world map; moveSelection shows
     * message 1 for it instead.
     */
    public byte placeLocked[] = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    //上、下、左、右相邻的地点
    public byte[][] navTable = {{4, 8, 3, 1}, {2, 7, 0, -1}, {-1, 1, -1, -1}, {4, -1, 6, 0}, {5, 3, -1, -1}, {-1, 4, -1, -1},
            {-1, -1, -1, 3}, {1, -1, 0, -1}, {0, 9, -1, -1}, {8, -1, 11, -1}, {-1, -1, -1, 11}, {-1, -1, 10, 9}};
    /**
     * Row 0 holds the screen x and row 1 the screen y of each place. drawWorldMap centres the
     * marker image ten pixels above that point.
     */
    public int[][] placeCoords = {{131, 170, 186, 70, 83, 57, 20, 212, 162, 168, 30, 136},
            {127, 79, 25, 142, 49, 28, 170, 128, 212, 275, 300, 302}};

    public Image uiImages[];
    /**
     * Loaded as /img/samll_<name>.dat into uiImages in the same order, so the fixed indices in the
     * drawing code depend on this order: 8 and 9 the side border, 10 and 11 the frame pieces, 12
     * the tab highlight, 13 the divider between a value and its maximum, 14 the digit strip, 15
     * the row cursor, 16 the arrow, 17 onward per-member images, 23 and 24 the soft-key images, 25
     * and 26 the music off and on images.
     */
    public String[] imageNames = {"0", "1", "2", "3", "4", "5", "6", "7", "bian_huang", "bian_hong", "kuang_jiao", "kuang_bian",
            "xuanzhong", "line", "number", "xuanze", "jiantou", "tou1", "tou2", "tou3", "zhizhen", "tishi1",
            "tishi2", "system", "menu", "k", "g", "num", "t1", "t2", "t3"};
    /**
     * Page shown inside the menu: 0 status, 1 equipment, 2 items, 3 crafting, 4 party, 5 missions,
     * 6 the three purchase options, 7 system, 8 skills, 9 using an item on a member. savedSub
     * keeps the page entered from the tab row, so resetMenuState can return to it.
     */
    public byte subState;
    public byte savedSub;
    /**
     * Index into GameUtils.MENU_TABS; moveMenuTab derives subState from it.
     */
    public byte tabIndex;
    /**
     * menuCursor is reused by every page for its vertical list and, on the status, equipment,
     * skill and use pages, as the member index. optionCursor picks within dialogs or the equipment
     * slot. The three digit fields hold a 0 to 999 quantity, with digitCursor 0 on hundreds, 1 on
     * tens and 2 on ones.
     */
    public byte menuCursor = 0;
    public byte optionCursor;
    public byte onesDigit;
    public byte tensDigit;
    public byte hundredsDigit;
    public byte digitCursor;
    public byte listCursor;
    /**
     * False while the menu tab row has focus and true once a page takes the keys. The shop reuses
     * it to mean that its quantity entry is open.
     */
    public boolean cursorActive;
    /**
     * slotMode moves focus from the category column into the item grid, and subDialog opens the
     * small option or quantity box on top. recipeMode, equipMode, infoPanel and musicPanel mark
     * the nested views of the craft, equipment and system pages.
     */
    public boolean slotMode;
    public boolean subDialog;
    public boolean recipeMode;
    public boolean equipMode;
    /**
     * Direction of the last member step: skipLockedSlot searches forward for an active slot when
     * it is true and backward when it is false.
     */
    public boolean scrollDown;
    public boolean infoPanel;
    public boolean musicPanel;
    /**
     * Set by the system page's load option. updateWorld then reloads save slot 0, places the
     * player at startX and startY, and clears the flag.
     */
    public boolean loadRequested;
    /**
     * When true, the left soft key (leftSoftCode) confirms and the right one goes back. init
     * copies the pair into confirmKey and backKey, so a change here only takes effect after init
     * runs again.
     */
    public boolean softKeysSwapped = true;
    public int confirmKey;
    public int backKey;
    public int leftSoftCode = -6;
    public int rightSoftCode = -7;
    public final byte maxTicks;
    public final byte slotCount;
    /**
     * Either flag blocks handleKey and handleKeyRelease; keyHandled also hides the task arrow.
     */
    public boolean inputLocked;
    public boolean keyHandled;
    public boolean stageEventFlag;
    /**
     * When true, drawWorld stops scrolling the view toward the player; leaveStage clears it.
     */
    public boolean cameraLocked;
    public boolean loaded;
    /**
     * Paints the whole screen black over the map layers in drawWorld, below the script, grid and
     * sprite layers.
     */
    public boolean blackScreen;
    public boolean stagePauseFlag;
    public boolean stageExtraFlag;
    /**
     * Three guide arrow images. drawTaskArrow draws the other five directions from them with
     * mirror and rotation transforms.
     */
    public Image arrowImages[];
    /**
     * When true, enterStage loads save slot 0 after the default party is set up; leaveStage clears
     * it.
     */
    public boolean hasSave;
    public boolean resumeFlag;
    /**
     * -1 until a save succeeds on the system page, and the load option is refused while it is -1.
     */
    public byte lastChoice;
    /**
     * Purchase records for the three options of page 6 and the drawLoadScreen flow. subChoice 1
     * sets choiceD to 2, 2 sets choiceC to 3 and 3 sets choiceB to 1, and page 6 refuses an option
     * with message 31 once its field holds that value. subChoice 0 writes choiceA.
     */
    public byte choiceA;
    public byte choiceB;
    public byte choiceC;
    public byte choiceD;
    /**
     * subChoice is the option being bought, 1 to 3 from page 6. softKeyPhase 0 shows its text, and
     * 1 hands the drawing over to game.settings.
     */
    public byte subChoice;
    public byte softKeyPhase;
    /**
     * Item id whose name message code 19 shows.
     */
    public byte pendingItem;
    public Audio audio;
    /** Track number (Audio.TRACKS) played by the sell screen, script command 50. */
    public int shopMusic = 0;
    /**
     * Set around saveGame on the system page, so handleKey ignores key presses that arrive during
     * the save.
     */
    boolean skipInput;
    boolean cameraCentered;
    boolean compactSave;
    boolean paused;
    boolean bossBattle;
    boolean storyBattle;
    boolean bigLayout;
    boolean cutscene;
    boolean playerHidden;
    boolean weatherOn;
    boolean statsDirty;

    /**
     * Only fixes defaults and creates the Audio object. The layers, images and tables are built
     * later in init and enterStage.
     */
    public GameState(GameCanvas game) {
        maxTicks = 100;
        slotCount = 6;
        lastChoice = -1;
        choiceA = 0;
        choiceB = 1;
        choiceC = 1;
        choiceD = 1;
        pendingItem = 0;
        this.game = game;
        audio = new Audio(game);
    }

    /**
     * Drops the canvas reference first and then empties the item bag. itemBag must therefore
     * exist, meaning loadGameData has run, and the object cannot be used afterwards.
     */
    public void release() {
        game = null;
        itemBag.clear();
        itemBag = null;
    }

    /**
     * Builds the menu and HUD layers and the save manager, loads their sprites and the menu tab
     * table, and then resolves the soft keys. With the default softKeysSwapped true, confirmKey
     * becomes -6 and backKey -7.
     */
    public void init() {
        menuLayer = new ActionHandler(game);
        hudLayer = new PanelView(game);
        saveManager = new SaveManager(game);
        menuLayer.loadSprites(30, (byte) 6);
        hudLayer.loadSprites(20, (byte) 7);
        GameUtils.initMenuTabs();
        if (softKeysSwapped) {
            confirmKey = leftSoftCode;
            backKey = rightSoftCode;
        } else {
            confirmKey = rightSoftCode;
            backKey = leftSoftCode;
        }
    }

    /**
     * Frees the images of the two layers and drops them. init must run again before any frame that
     * paints them.
     */
    public void dispose() {
        tileMap = null;
        menuLayer.freeImages();
        hudLayer.freeImages();
        menuLayer = null;
        hudLayer = null;
    }

    /**
     * Loads one stage in a fixed order: the tile map and shared sprites with a progress step after
     * each, the per-stage fields, images, constant tables, item data, the player setup, an
     * optional save and the settings, and finally the player sprite and the equipment stats of
     * each member. An IOException is printed and leaves the stage half built.
     */
    public void enterStage() {
        try {
            tileMap = new TileMap(game.screenWidth, game.screenHeight, 16, false);
            game.advanceProgress();
            // Each addSprite is followed by advanceProgress, so the loading bar moves once per
            // resource. Id 500 here is the same id every drawLabel call in this class passes.
            ScreenUtil.addSprite((short) 0, "nan1", 0);
            game.advanceProgress();
            ScreenUtil.addSprite((short) 500, "zi", 1);
            game.advanceProgress();
            ScreenUtil.addSprite((short) 78, "guang", 2);
            game.advanceProgress();
            ScreenUtil.addSprite((short) 180, "hua", 3);
            game.advanceProgress();
            String spriteName = "";
            // Adds sixteen sprites named t1 to t16 with ids 79 to 94 in slots 4 to 19. For j = 0
            // that is t1, id 79, slot 4; for j = 15 it is t16, id 94, slot 19.
            for (int j = 0; j < 16; j++) {
                spriteName = (new StringBuffer()).append("t").append(j + 1).toString();
                ScreenUtil.addSprite((short) (79 + j), spriteName, 4 + j);
                game.advanceProgress();
            }
            loaded = false;
            SlotStore.reserve(80, 2, 2);
            inBattle = false;
            stageId = 0;
            sceneId = 8;
            // Every entry starts on the spawn tile and keeps it on the first world frame; a save
            // loaded below puts its own tile there.
            startX = 20;
            startY = 23;
            firstFrame = true;
            // The pathfinder and seenFlags are fresh for each stage. Scene 8, the start scene set
            // above, is marked seen at once.
            pathfinder = new Pathfinder();
            seenFlags = new byte[100];
            seenFlags[sceneId] = 1;
            // A new game finds every pickup in place; a save loaded below brings back its own.
            game.pickupView.flags = new byte[game.pickupView.flags.length];
            // Order matters here. BattleInit is given this object, images load before the tables,
            // and player.init runs only after loadGameData has built the tables and the bag, so a
            // save loaded next overwrites those defaults.
            player = new BattleInit(this);
            loadImages();
            GameConstants.initTables();
            loadGameData();
            player.init();
            if (hasSave) {
                saveManager.loadGame(0);
            }
            // Settings come from slot 2 whether or not a game save exists.
            saveManager.loadSettings(2);
            // Places the player sprite at the start tile, converted to pixels through TILE_SIZE.
            game.mapView.addSprite(0, startX * GameUtils.TILE_SIZE, startY * GameUtils.TILE_SIZE, (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
            // Recomputes derived stats for attrTable rows 0 to memberCount - 1, so the max values
            // reflect the equipped items before the first frame.
            for (int i = 0; i < GameConstants.memberCount; i++) {
                recomputeStats(0 + i);
            }
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    /**
     * Undoes enterStage: drops the tables, bag, recipe book and player, resets the pathfinder,
     * constant tables, task slots and script runner, and clears the stage flags. It needs itemBag,
     * recipeBook and pathfinder, so it must follow a completed enterStage.
     */
    public void leaveStage() {
        seenFlags = null;
        statSource = null;
        sceneMonsters = null;
        monsterStats = null;
        dataTable3 = null;
        itemBag.clear();
        itemBag = null;
        recipeBook.release();
        recipeBook = null;
        player = null;
        cameraLocked = false;
        entryIndex = 0;
        pathfinder.reset();
        GameConstants.resetTables();
        hasSave = false;
        stageEventFlag = false;
        stagePauseFlag = false;
        stageExtraFlag = false;
        SlotStore.clear();
        game.resources.runner.reset();
        placeCursor = 0;
    }

    /**
     * Builds the walking view when neither the world map nor a battle is active. Otherwise it
     * loads the world-map images or starts the battle. Both paths start the reveal fade.
     */
    public void updateWorld() {
        if (!inWorldMap && !inBattle) {
            // loadRequested: the menu asked to load a game. The save is reloaded and the player is
            // placed at the saved start tile instead of the stage entry.
            if (loadRequested) {
                saveManager.loadGame(0);
            }
            // Resets the tile view to the origin and loads the current scene through the scroller
            // with its seen flag.
            TileMap.setView(0, 0);
            game.advanceProgress();
            game.scroller.moveTo(sceneId, seenFlags[sceneId], true);
            // A normal entry lets setupStage place the player at entryIndex. A load request
            // instead puts the player at the start tile in pixels and clears the request.
            if (!loadRequested) {
                GameUtils.setupStage(entryIndex, game.mapView, firstFrame);
            } else {
                loadRequested = false;
                int x = startX * GameUtils.TILE_SIZE;
                int y = startY * GameUtils.TILE_SIZE;
                game.mapView.setX(0, x);
                game.mapView.setY(0, y);
            }
            // Centres the camera on the player's tile: the pixel position divided by TILE_SIZE
            // gives the tile column and row.
            game.scroller.centerOn(game.mapView.getX(0) / GameUtils.TILE_SIZE, game.mapView.getY(0) / GameUtils.TILE_SIZE, GameUtils.TILE_SIZE);
            // firstFrame is true only for the first build after enterStage, so setupStage sees it
            // once.
            if (firstFrame) {
                firstFrame = false;
            }
            // Starts the shrinking-square reveal, then updates the player, runs any script for the
            // stage and scene pair, sets the walking music and recomputes the task flags.
            startFadeOut();
            game.mapView.update();
            checkEndingTrigger();
            GameCanvas.musicFile = "run.mid";
            updateTaskFlags();
            cameraCentered = false;
            return;
        }
        // World map or battle; loadWorldMapImages picks between them by the same two flags.
        loadWorldMapImages();
        startFadeOut();
    }

    /**
     * Reloads the current scene into the scroller without rebuilding the stage or moving the
     * player.
     */
    public void loadScene() {
        game.scroller.moveTo(sceneId, seenFlags[sceneId], true);
    }

    // Camera target for kinds other than the player (kind 0, MapView.updateCell): a unit of the
    // panel view (kind 1) or of the sprite view (kind 2).
    public void locateTarget(byte kind, int index) {
        // Positions are turned into screen space by subtracting the tile map origin. The target is
        // treated as a one-cell area whose cell size is the unit's absolute movement step, so a
        // move of -3 gives a width of 3.
        ViewBase view = kind == 1 ? game.npcView : game.spriteView;
        game.scroller.mapX = view.getX(index) - TileMap.originX();
        game.scroller.mapY = view.getY(index) - TileMap.originY();
        game.scroller.mapWidth = 1;
        game.scroller.mapHeight = 1;
        game.scroller.cellWidth = (byte) GameUtils.abs(view.getMoveX(index));
        game.scroller.cellHeight = (byte) GameUtils.abs(view.getMoveY(index));
    }

    /**
     * Zeroes the spawn bookkeeping of the player view and drops the world-map images if any are
     * held.
     */
    public void resetCounters() {
        game.mapView.spareTimer = 0;
        game.mapView.spawnCount = 0;
        game.mapView.spawnIndex = 0;
        if (worldMapImages != null) {
            worldMapImages = null;
        } else if (inWorldMap) {
        }
    }

    /**
     * Starts a script for specific stage and scene pairs. Pair 0 and 8, the pair enterStage sets,
     * loads t_plot0 and runs scene0; pair 7 and 2 loads t_plot2 and runs scene2; nine more pairs
     * run the End scene without loading a script. Pairs 34 with 14 and 43 with 14 match but do
     * nothing, as does any other pair. updateWorld and endBattle call it.
     */
    public void checkEndingTrigger() {
        if (stageId == 0 && sceneId == 8) {
            game.resources.loadScript("t_plot0");
            game.resources.runScene("scene0");
        } else if (stageId == 6 && sceneId == 8) {
            game.resources.runScene("End");
        } else if (stageId == 7 && sceneId == 2) {
            game.resources.loadScript("t_plot2");
            game.resources.runScene("scene2");
        } else if (stageId == 33 && sceneId == 39) {
            game.resources.runScene("End");
        } else if (stageId == 34 && sceneId == 14) {
        } else if (stageId == 41 && sceneId == 72) {
            game.resources.runScene("End");
        } else if (stageId == 43 && sceneId == 14) {
        } else if (stageId == 51 && sceneId == 55) {
            game.resources.runScene("End");
        } else if (stageId == 57 && sceneId == 64) {
            game.resources.runScene("End");
        } else if (stageId == 61 && sceneId == 72) {
            game.resources.runScene("End");
        } else if (stageId == 64 && sceneId == 39) {
            game.resources.runScene("End");
        } else if (stageId == 75 && sceneId == 92) {
            game.resources.runScene("End");
        } else if (stageId == 79 && sceneId == 42) {
            game.resources.runScene("End");
        }
    }

    /**
     * All six flags start true, and then the current task and scene switch some of them off. Tasks
     * that are not listed, such as 0, 1, 36, 49 to 56 and anything above 57, leave all six true.
     */
    public void updateTaskFlags() {
        taskFlag1 = true;
        taskFlag2 = true;
        taskFlag3 = true;
        taskFlag4 = true;
        taskFlag5 = true;
        taskFlag6 = true;
        // The current task is the value of the last SlotStore entry with type 0. Later entries
        // overwrite earlier ones, and the task stays 0 when there is none.
        int task = 0;
        for (int j = 0; j < SlotStore.count(); j++) {
            if (SlotStore.typeAt(j) == 0) {
                task = SlotStore.valueAt(j);
            }
        }

        System.out.println((new StringBuffer()).append("======任务").append(task).toString());
        // Example: task 3 in scene 13 clears flags 1, 2, 3 and 5 and keeps 4 and 6; task 3 in any
        // other scene keeps all six true.
        switch (task) {
            case 2:
                taskFlag5 = false;
                taskFlag4 = false;
                taskFlag3 = false;
                taskFlag2 = false;
                taskFlag1 = false;
                break;

            case 3:
                if (sceneId == 13) {
                    taskFlag5 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                break;

            case 4:
                if (sceneId == 13) {
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                break;

            // Tasks 5 to 7 only act in scene 18, where they clear flags 1 and 2.
            case 5:
            case 6:
            case 7:
                if (sceneId == 18) {
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                break;

            // From task 8 on, several scenes are tested. Each if stands alone, but only the one
            // matching the current scene takes effect.
            case 8:
            case 9:
            case 10:
                if (sceneId == 18) {
                    taskFlag2 = false;
                }
                if (sceneId == 13) {
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                break;

            case 11:
            case 12:
            case 57:
                if (sceneId == 18) {
                    taskFlag2 = false;
                }
                if (sceneId == 13) {
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                if (sceneId == 29) {
                    taskFlag3 = false;
                }
                break;

            case 13:
                if (sceneId == 18) {
                    taskFlag2 = false;
                }
                if (sceneId == 13) {
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                if (sceneId == 29) {
                    taskFlag3 = false;
                }
                if (sceneId == 42) {
                    taskFlag2 = false;
                }
                break;

            // Task 14 in scene 13 clears flags 2 to 5 and keeps flag 1, unlike tasks 13 and 15;
            // task 28 does the same.
            case 14:
                if (sceneId == 18) {
                    taskFlag2 = false;
                }
                if (sceneId == 13) {
                    taskFlag5 = false;
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                }
                if (sceneId == 29) {
                    taskFlag3 = false;
                }
                if (sceneId == 42) {
                    taskFlag2 = false;
                }
                if (sceneId == 40) {
                    taskFlag2 = false;
                }
                break;

            case 15:
                if (sceneId == 18) {
                    taskFlag2 = false;
                }
                if (sceneId == 13) {
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                if (sceneId == 29) {
                    taskFlag3 = false;
                }
                if (sceneId == 42) {
                    taskFlag2 = false;
                }
                break;

            // From task 16 the test that clears flag 2 moves from scene 18 to scene 19, and from
            // task 28 on it moves to scene 20.
            case 16:
                if (sceneId == 19) {
                    taskFlag2 = false;
                }
                if (sceneId == 13) {
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                if (sceneId == 29) {
                    taskFlag3 = false;
                }
                if (sceneId == 42) {
                    taskFlag2 = false;
                }
                if (sceneId == 40) {
                    taskFlag2 = false;
                }
                break;

            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                if (sceneId == 19) {
                    taskFlag2 = false;
                }
                if (sceneId == 13) {
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                if (sceneId == 42) {
                    taskFlag2 = false;
                }
                if (sceneId == 40) {
                    taskFlag2 = false;
                }
                break;

            case 20:
                if (sceneId == 19) {
                    taskFlag2 = false;
                }
                if (sceneId == 13) {
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                if (sceneId == 42) {
                    taskFlag2 = false;
                }
                break;

            case 27:
                if (sceneId == 19) {
                    taskFlag2 = false;
                }
                if (sceneId == 13) {
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                if (sceneId == 42) {
                    taskFlag2 = false;
                }
                break;

            case 28:
                if (sceneId == 20) {
                    taskFlag2 = false;
                }
                if (sceneId == 13) {
                    taskFlag5 = false;
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                }
                if (sceneId == 42) {
                    taskFlag2 = false;
                }
                if (sceneId == 40) {
                    taskFlag2 = false;
                }
                break;

            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                if (sceneId == 20) {
                    taskFlag2 = false;
                }
                if (sceneId == 13) {
                    taskFlag4 = false;
                    taskFlag3 = false;
                    taskFlag2 = false;
                    taskFlag1 = false;
                }
                if (sceneId == 42) {
                    taskFlag2 = false;
                }
                if (sceneId == 40) {
                    taskFlag2 = false;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws a progress bar on a black background: five stacked strips near the bottom and a white
     * fill proportional to current / total. The ratio is taken in thousandths, so total must not
     * be 0. Example: current 3, total 8 and screen width 240 give rate 375 and a fill 90 pixels
     * wide.
     */
    public void drawBattleMeter(Graphics g, int current, int total) {
        if (showBars) {
            g.setColor(0);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            g.setColor(2169625);
            g.fillRect(0, game.screenHeight - 50, game.screenWidth, 12);
            g.setColor(3550763);
            g.fillRect(0, game.screenHeight - 49, game.screenWidth, 10);
            g.setColor(8285018);
            g.fillRect(0, game.screenHeight - 48, game.screenWidth, 8);
            g.setColor(5851455);
            g.fillRect(0, game.screenHeight - 47, game.screenWidth, 6);
            g.setColor(3550763);
            g.fillRect(0, game.screenHeight - 46, game.screenWidth, 4);
            g.setColor(0xffffff);
            int rate = current * 1000 / total;
            g.fillRect(0, game.screenHeight - 46, rate * game.screenWidth / 1000, 4);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        }
    }

    /**
     * Screen for the purchase flow started from menu page 6. Phase 0 shows the settings text for
     * subChoice, with the two labels anchored BOTTOM|LEFT (36) and BOTTOM|RIGHT (40). Phase 1 lets
     * game.settings draw its own steps.
     */
    public void drawLoadScreen(Graphics g) {
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        GameUtils.drawFrame(g, 12034702, -6, 0, screenW + 12, screenH + 4, uiImages[11], uiImages[10]);
        g.setColor(0xffffff);
        switch (softKeyPhase) {
            case 0:
                game.textRenderer.setText(game.settings.getText(subChoice), screenW - 10, screenH - 20, false, 0, 0xffffff);
                game.textRenderer.paint(g, 10, 10);
                g.drawString("确定", 0, screenH, 36);
                g.drawString("返回", screenW, screenH, 40);
                break;

            case 1:
                game.settings.paint(g);
                // When settings reaches doneStep, the step goes back to idle so this block runs
                // once. The record for subChoice is then written, and the settings are saved to
                // slot 2.
                if (game.settings.step == game.settings.doneStep) {
                    game.settings.step = game.settings.idleStep;
                    if (subChoice == 0) {
                        choiceA = 1;
                    } else if (subChoice == 1) {
                        choiceD = 2;
                    } else if (subChoice == 2) {
                        choiceC = 3;
                    } else if (subChoice == 3) {
                        choiceB = 1;
                    }
                    saveManager.saveSettings(2);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Paints one walking frame: camera follow, the exit check, map layers, script layers and the
     * guide arrow. The player sprite is drawn either below the overlays or above them, and the two
     * conditions exclude each other, so it is drawn at most once.
     */
    private void drawWorld(Graphics g) {
        if (!cameraLocked) {
            game.scroller.scrollToTarget(0, 0, game.screenWidth / 2, game.screenHeight / 2, 1, 1);
        }
        // Standing in an exit area: type 0 opens the world map on this scene's place, type 1 loads
        // area [7] of scene [6].
        short exit[] = TileMap.exitAt(game.mapView.getX(0), game.mapView.getY(0));
        // selectPlaceOfScene runs before sceneId is replaced, so the world-map cursor lands on the
        // place of the scene being left. For type 1 the new scene and entry are taken first, and
        // startFadeToPlay then covers the screen before the switch.
        if (exit != null) {
            selectPlaceOfScene(exit[5], sceneId);
            inWorldMap = exit[5] == 0;
            if (!inWorldMap) {
                sceneId = (byte) exit[6];
                entryIndex = (byte) exit[7];
            }
            startFadeToPlay();
        }
        game.pickupView.draw(g, game.drawGrid, false);
        game.npcView.draw(g, game.drawGrid, true);
        // With moveState 0 and an action other than 18 or 19, the player goes under the script and
        // overlay layers. With moveState 1 or action 18 or 19, the player is drawn on top of them
        // further down.
        if (game.mapView.moveState == 0 && game.mapView.getAction(0) != 18 && game.mapView.getAction(0) != 19) {
            game.mapView.draw(g, game.drawGrid, true);
        }
        MapView.drawScene(g);
        if (blackScreen) {
            g.setColor(0);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        }
        game.resources.paint(g);
        game.resources.paintSay(g);
        game.drawGrid.draw(g);
        game.spriteView.draw(g);
        game.drawGrid.drawOverlay(g);
        if (game.mapView.moveState == 1 || game.mapView.getAction(0) == 18 || game.mapView.getAction(0) == 19) {
            game.mapView.draw(g);
        }
        // The arrow is drawn after every other layer, so it sits above them all.
        g.setColor(255, 0, 0);
        drawTaskArrow(g);
        for (int j = 0; j < SlotStore.count(); j++) {
            if (SlotStore.typeAt(j) == 0) {
                SlotStore.valueAt(j);
            }
        }
    }

    //任务指引箭头
    private void drawTaskArrow(Graphics g) {
        // Shown only when the pathfinder is on, no script is busy and keyHandled is clear. The
        // player position is converted to tiles with GameCanvas.tileSize.
        if (pathfinder.enabled && !ResourceBundle.busy && !keyHandled) {
            int tileX = game.mapView.getX(0) / GameCanvas.tileSize;
            int tileY = game.mapView.getY(0) / GameCanvas.tileSize;
            int kind = pathfinder.targetKind();
            int targetX;
            int targetY;
            // Kinds -1 and -2 give a tile directly. Any other kind names a map area, and its
            // centre becomes the target. Example: area[1] 10 and area[3] 5 give 10 + (5 + 1) / 2 =
            // 13.
            switch (kind) {
                case -2:
                case -1:
                    targetX = pathfinder.targetX();
                    targetY = pathfinder.targetY();
                    break;

                default:
                    short area[] = TileMap.getInfo((byte) kind);
                    targetX = area[1] + (area[3] + 1) / 2;
                    targetY = area[0] + (area[2] + 1) / 2;
                    break;
            }
            // Judging by where each case draws, stepDirection yields 0 to 7 clockwise from up. A
            // result of 8 returns without drawing.
            int dir = pathfinder.stepDirection(targetX, targetY, tileX, tileY, 2);
            if (dir == 8) {
                return;
            }

            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            int px = game.mapView.getX(0) - TileMap.originX();
            int py = game.mapView.getY(0) - TileMap.originY();
            // Arrows sit 60 pixels from the player's screen position, and wobble moves them one
            // pixel outward on alternate pairs of frames.
            int distance = 60;
            int wobble = frameCounter / 2 % 2;
            // Image 0 serves up and down, 1 the diagonals and 2 right and left. The other
            // directions use Sprite transforms: 1 (TRANS_MIRROR_ROT180) flips vertically, 3
            // (TRANS_ROT180) turns the image half round and 2 (TRANS_MIRROR) flips it
            // horizontally.
            switch (dir) {
                case 0:
                    g.drawImage(arrowImages[0], px - arrowImages[0].getWidth() / 2, py - distance - wobble, 0);
                    break;

                case 1:
                    g.drawImage(arrowImages[1], px + distance + wobble, py - distance - wobble, 24);
                    break;

                case 2:
                    g.drawImage(arrowImages[2], px + distance - arrowImages[2].getWidth() + wobble, py - arrowImages[2].getHeight() / 2, 0);
                    break;

                case 3:
                    g.drawRegion(arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 1, px + distance + wobble - arrowImages[1].getWidth(), py + distance + wobble - arrowImages[1].getHeight(), 0);
                    break;

                case 4:
                    g.drawRegion(arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 1, px - arrowImages[0].getWidth() / 2, py + distance + wobble - arrowImages[0].getHeight(), 0);
                    break;

                case 5:
                    g.drawRegion(arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 3, px - distance - wobble, py + distance + wobble - arrowImages[1].getHeight(), 0);
                    break;

                case 6:
                    g.drawRegion(arrowImages[2], 0, 0, arrowImages[2].getWidth(), arrowImages[2].getHeight(), 2, px - distance - wobble, py - arrowImages[2].getHeight() / 2, 0);
                    break;

                case 7:
                    g.drawRegion(arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 2, px - distance - wobble, py - distance - wobble, 0);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Paints the menu background, the tab icons, the tab highlight and the page for subState, then
     * the side border. The highlight shows only while the tab row has focus.
     */
    private void drawMenuScene(Graphics g) {
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        int tabX = 23;
        int tabY = 5;
        int step = 25;
        g.setColor(1452860);
        g.fillRect(0, 0, screenW, screenH);
        GameUtils.drawFrame(g, 12034702, 0, 0, screenW, screenH, uiImages[11], uiImages[10]);
        // Tabs are 25 pixels apart from x 23, so tab t starts at 23 + 25 t; for example tab 2 sits
        // at 73.
        for (int tab = 0; tab < GameUtils.MENU_TABS.length; tab++) {
            g.drawImage(uiImages[GameUtils.MENU_TABS[tab]], tabX + tab * step, tabY, 0);
        }

        if (!cursorActive) {
            // The highlight image and its mirrored copy bracket the active tab and move one pixel
            // apart and back with the blink.
            g.drawImage(uiImages[12], tabX - 1 + tabIndex * step - frameCounter / 2 % 2, tabY - 1, 0);
            g.drawRegion(uiImages[12], 0, 0, uiImages[12].getWidth(), uiImages[12].getHeight(), 2, frameCounter / 2 % 2 + tabX + 7 + tabIndex * step, tabY - 1, 0);
        }
        g.setColor(0);
        // The argument to drawButtons picks which soft-key labels each page shows. Page 7 draws
        // its own inside drawSystemScreen.
        if (subState == 0) {
            drawStatusScreen(g);
            drawButtons(g, 2);
        } else if (subState == 1) {
            drawEquipScreen(g);
            drawButtons(g, 0);
        } else if (subState == 2) {
            drawItemScreen(g);
            drawButtons(g, 0);
        } else if (subState == 3) {
            drawCraftScreen(g);
            drawButtons(g, 0);
        } else if (subState == 4) {
            drawPartyScreen(g);
            drawButtons(g, 0);
        } else if (subState == 5) {
            drawMissionScreen(g);
            drawButtons(g, 2);
        } else if (subState == 6) {
            // Three fixed rows 25 pixels apart. The cursor row uses menuCursor 0 to 2, the same
            // range the key handler wraps within for this page.
            for (int row = 0; row < 3; row++) {
                GameUtils.drawFrame(g, 12034702, screenW / 2 - 75, screenH / 2 + row * 25 - 65, 150, 20, uiImages[11], uiImages[10]);
            }
            g.setColor(0xffffff);
            g.drawString("双倍金钱", screenW / 2, screenH / 2 - 65, 17);
            g.drawString("三倍经验", screenW / 2, screenH / 2 - 40, 17);
            g.drawString("御剑飞行", screenW / 2, screenH / 2 - 15, 17);
            if (cursorActive) {
                g.setColor(0, 0, 255);
                drawBlinkCursor(g, uiImages[15], screenW / 2 - 80, screenH / 2 + menuCursor * 25 - 60, 145, frameCounter / 2 % 2);
            }
            drawButtons(g, 0);
        } else if (subState == 7) {
            drawSystemScreen(g);
        } else if (subState == 8) {
            drawSkillScreen(g);
            drawButtons(g, 2);
        } else if (subState == 9) {
            drawUseItemScreen(g);
            drawButtons(g, 0);
        }
        drawBorder(g);
    }

    /**
     * Leaves a page and returns to the tab row. subState goes back to savedSub, so a page reached
     * from another, such as skills (8) from status (0) or item use (9) from items (2), returns to
     * its tab's page. The cursors clear, the quantity resets to 001 with the cursor on the ones
     * digit, and item category 0 is selected.
     */
    public void resetMenuState() {
        subState = savedSub;
        menuCursor = 0;
        recipeMode = false;
        optionCursor = 0;
        itemBag.selectSlot(menuCursor);
        savedSub = 0;
        cursorActive = false;
        tensDigit = 0;
        hundredsDigit = 0;
        onesDigit = 1;
        digitCursor = 2;
        listCursor = 0;
    }

    /**
     * Mode 0 draws both labels, mode 1 only skillIds[23] and mode 2 only skillIds[24]. With
     * softKeysSwapped true, skillIds[23] goes to the left corner and skillIds[24] to the right,
     * and the sides swap otherwise, matching how init maps confirmKey and backKey.
     */
    public void drawButtons(Graphics g, int mode) {
        int rightX = game.screenWidth - 20;
        int labelY = game.screenHeight - 10;
        switch (mode) {
            case 0:
                if (softKeysSwapped) {
                    ScreenUtil.drawLabel(g, TileMap.originX() + 20, TileMap.originY() + labelY, (short) 500, GameConstants.skillIds[23], false);
                    ScreenUtil.drawLabel(g, TileMap.originX() + rightX, TileMap.originY() + labelY, (short) 500, GameConstants.skillIds[24], false);
                    break;
                }
                ScreenUtil.drawLabel(g, TileMap.originX() + 20, TileMap.originY() + labelY, (short) 500, GameConstants.skillIds[24], false);
                ScreenUtil.drawLabel(g, TileMap.originX() + rightX, TileMap.originY() + labelY, (short) 500, GameConstants.skillIds[23], false);
                break;

            case 1:
                if (softKeysSwapped) {
                    ScreenUtil.drawLabel(g, TileMap.originX() + 20, TileMap.originY() + labelY, (short) 500, GameConstants.skillIds[23], false);
                    break;
                }
                ScreenUtil.drawLabel(g, TileMap.originX() + rightX, TileMap.originY() + labelY, (short) 500, GameConstants.skillIds[23], false);
                break;

            case 2:
                if (softKeysSwapped) {
                    ScreenUtil.drawLabel(g, TileMap.originX() + rightX, TileMap.originY() + labelY, (short) 500, GameConstants.skillIds[24], false);
                    break;
                }
                ScreenUtil.drawLabel(g, TileMap.originX() + 20, TileMap.originY() + labelY, (short) 500, GameConstants.skillIds[24], false);
                break;

            default:
                break;
        }
    }

    /**
     * Status page for the member at menuCursor, read through GameConstants.order: bars, numbers
     * and labels all come from that attrTable row. skipLockedSlot runs first, so menuCursor is on
     * an active slot before any row is read.
     */
    public void drawStatusScreen(Graphics g) {
        skipLockedSlot();
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        int left = 6;
        int top = 30;
        int boxW = 80;
        int boxH = 80;
        int iconX = 100;
        int hp = GameConstants.attrTable[GameConstants.order[menuCursor]][0];
        int hpMax = GameConstants.attrTable[GameConstants.order[menuCursor]][49];
        int mp = GameConstants.attrTable[GameConstants.order[menuCursor]][2];
        int mpMax = GameConstants.attrTable[GameConstants.order[menuCursor]][50];
        int expValue = GameConstants.attrTable[GameConstants.order[menuCursor]][11];
        int expMax = GameConstants.attrTable[GameConstants.order[menuCursor]][18];
        int levelValue = GameConstants.attrTable[GameConstants.order[menuCursor]][10];
        int rankValue = GameConstants.attrTable[GameConstants.order[menuCursor]][12];
        // Bars use thousandths so the integer math keeps some precision, and hpMax, mpMax and
        // expMax must not be 0. Example: hp 45 of 120 gives 375, and the 83-pixel bar fills 375 *
        // 83 / 1000 = 31 pixels.
        int hpRate = hp * 1000 / hpMax;
        int mpRate = mp * 1000 / mpMax;
        int expRate = expValue * 1000 / expMax;
        // Only order values 0 to 2 have an image, at uiImages 17 to 19; other members show none.
        int portrait = -1;
        if (GameConstants.order[menuCursor] == 0) {
            portrait = 0;
        } else if (GameConstants.order[menuCursor] == 1) {
            portrait = 1;
        } else if (GameConstants.order[menuCursor] == 2) {
            portrait = 2;
        }
        GameUtils.drawFrame(g, 12034702, left, top, boxW, boxH, uiImages[11], uiImages[10]);
        if (portrait != -1) {
            g.drawImage(uiImages[17 + portrait], 44, 70, 3);
        }
        GameUtils.fillBar(g, 13943472, boxW + 5, top + 5, (screenW - boxW) / 2, boxH / 6);
        GameUtils.fillBar(g, 13943472, boxW + 5, top + 25, (screenW - boxW) / 2, boxH / 6);
        GameUtils.fillBar(g, 9074534, boxW + 10 + (screenW - boxW) / 2, top + 5, (screenW - boxW) / 2 - 25, boxH / 6);
        GameUtils.fillBar(g, 9074534, boxW + 10 + (screenW - boxW) / 2, top + 25, (screenW - boxW) / 2 - 25, boxH / 6);
        GameUtils.fillBar(g, 9074534, boxW + 5, top + 44, screenW - boxW - 20, 35);
        GameUtils.fillBar(g, 13943472, boxW + 6, top + 46, 50, 13);
        GameUtils.fillBar(g, 13943472, boxW + 6, top + 64, 50, 13);
        GameUtils.fillBar(g, 8194065, boxW + 60, top + 46, 83, 13);
        GameUtils.fillBar(g, 2382450, boxW + 60, top + 64, 83, 13);
        GameUtils.fillBar(g, 12458032, boxW + 60, top + 46, hpRate * 83 / 1000, 13);
        GameUtils.fillBar(g, 4765159, boxW + 60, top + 64, mpRate * 83 / 1000, 13);
        g.drawImage(uiImages[13], boxW + iconX, top + 48, 0);
        g.drawImage(uiImages[13], boxW + iconX, top + 66, 0);
        GameUtils.drawNumber(g, uiImages[14], hp, 145, top + 49, 6, 7, 5, false);
        GameUtils.drawNumber(g, uiImages[14], hpMax, 190, top + 49, 6, 7, 5, false);
        GameUtils.drawNumber(g, uiImages[14], mp, 145, top + 67, 6, 7, 5, false);
        GameUtils.drawNumber(g, uiImages[14], mpMax, 190, top + 67, 6, 7, 5, false);
        GameUtils.drawNumber(g, uiImages[14], levelValue, boxW + 27 + (screenW - boxW) / 2, top + 8, 6, 7, 2, false);
        GameUtils.drawNumber(g, uiImages[14], rankValue, boxW + 27 + (screenW - boxW) / 2, top + 28, 6, 7, 1, false);
        GameUtils.fillBar(g, 16392291, 195, top + boxH + 15, 30, 13);
        GameUtils.fillBar(g, 4765159, 195, top + boxH + 40, 30, 13);
        GameUtils.fillBar(g, 2565927, 195, top + boxH + 65, 30, 13);
        GameUtils.fillBar(g, 1505937, 195, top + boxH + 90, 30, 13);
        GameUtils.fillBar(g, 15906582, 195, top + boxH + 115, 30, 13);
        // Five rows 25 pixels apart. Each row pairs column 39 + row with label 4 + row on the
        // left, and column 44 + row with label 10 + row on the right.
        for (int row = 0; row < 5; row++) {
            GameUtils.fillBar(g, 9074534, left + 6, top + boxH + 15 + row * 25, (screenW - boxW) / 2 - 25, 13);
            GameUtils.fillBar(g, 3579446, left + 10 + (screenW - boxW) / 2 - 25, top + boxH + 15 + row * 25, (screenW - boxW) / 2 + 10, 13);
            ScreenUtil.drawLabel(g, TileMap.originX() + left + 33, TileMap.originY() + top + boxH + 21 + row * 25, (short) 500, GameConstants.skillIds[4 + row], false);
            ScreenUtil.drawLabel(g, TileMap.originX() + 180, TileMap.originY() + top + boxH + 21 + row * 25, (short) 500, GameConstants.skillIds[10 + row], false);
            GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[menuCursor]][39 + row], left + (screenW - boxW) / 2 + 20, top + boxH + 18 + row * 25, 6, 7, 4, false);
            GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[menuCursor]][44 + row], left + (screenW - boxW) / 2 + 117, top + boxH + 18 + row * 25, 6, 7, 3, false);
        }

        GameUtils.fillBar(g, 9074534, left + 6, top + boxH + 140, (screenW - boxW) / 2 - 25, 13);
        GameUtils.fillBar(g, 3579446, left + 10 + (screenW - boxW) / 2 - 25, top + boxH + 140, (screenW - boxW) / 2 + 70, 13);
        GameUtils.fillBar(g, 2784810, left + 10 + (screenW - boxW) / 2 - 25, top + boxH + 140, expRate * ((screenW - boxW) / 2 + 70) / 1000, 13);
        GameUtils.fillBar(g, 9074534, left + 6, top + boxH + 165, (screenW - boxW) / 2 - 25, 13);
        GameUtils.fillBar(g, 3579446, left + 10 + (screenW - boxW) / 2 - 25, top + boxH + 165, (screenW - boxW) / 2 + 70, 13);
        g.drawImage(uiImages[13], screenW / 2 + 30, top + boxH + 143, 0);
        GameUtils.drawNumber(g, uiImages[14], expValue, screenW / 2 - 15, top + boxH + 143, 6, 7, 7, true);
        GameUtils.drawNumber(g, uiImages[14], expMax, screenW / 2 + 50, top + boxH + 143, 6, 7, 7, true);
        ScreenUtil.drawLabel(g, TileMap.originX() + boxW + 30, TileMap.originY() + top + 11, (short) 500, GameConstants.skillIds[0], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + boxW + 30, TileMap.originY() + top + 31, (short) 500, GameConstants.skillIds[1], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + boxW + 30, TileMap.originY() + top + 51, (short) 500, GameConstants.skillIds[2], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + boxW + 30, TileMap.originY() + top + 71, (short) 500, GameConstants.skillIds[3], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + left + 27, TileMap.originY() + top + boxH + 146, (short) 500, GameConstants.skillIds[9], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + left + 32, TileMap.originY() + top + boxH + 171, (short) 500, GameConstants.skillIds[50], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + left + 40, TileMap.originY() + top + 70, (short) 500, GameConstants.costTypes[GameConstants.order[menuCursor]], false);
        GameUtils.drawNumber(g, uiImages[14], ItemBag.money, screenW / 2, top + boxH + 168, 6, 7, 5, true);
        // The side arrows appear when memberCount is above 1. The down arrow (transform 6,
        // TRANS_ROT270) shows for members with order 3 and above, the ones whose down key opens
        // the skill page.
        if (cursorActive) {
            if (GameConstants.memberCount > 1) {
                drawBlinkCursor(g, uiImages[16], 5, 93, 70, frameCounter / 2 % 2);
            }
            if (GameConstants.order[menuCursor] >= 3) {
                g.drawRegion(uiImages[16], 0, 0, uiImages[16].getWidth(), uiImages[16].getHeight(), 6, screenW / 2, screenH - 15 + frameCounter / 2 % 2, 3);
            }
        }
    }

    /**
     * Skill page for the member at menuCursor. Rows 0 to 2 show columns 20 to 22 on the left and
     * columns 23, 24 and then 26 on the right, followed by six boxes for columns 27 to 32.
     */
    public void drawSkillScreen(Graphics g) {
        int screenW = game.screenWidth;
        int leftX = 20;
        int rightX = 140;
        int top = 70;
        GameUtils.drawFrame(g, 12034702, 10, 30, screenW - 20, 30, uiImages[11], uiImages[10]);
        for (int row = 0; row < 3; row++) {
            GameUtils.drawFrame(g, 12034702, leftX, top + row * 25, screenW / 3, 20, uiImages[11], uiImages[10]);
            GameUtils.drawFrame(g, 12034702, rightX, top + row * 25, screenW / 3, 20, uiImages[11], uiImages[10]);
            ScreenUtil.drawLabel(g, TileMap.originX() + leftX + 25, TileMap.originY() + top + 10 + row * 25, (short) 500, GameConstants.skillIds[15 + row], false);
            ScreenUtil.drawLabel(g, TileMap.originX() + rightX + 25, TileMap.originY() + top + 10 + row * 25, (short) 500, GameConstants.skillIds[18 + row], false);
            GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[menuCursor]][20 + row], leftX + 50, top + 7 + row * 25, 6, 7, 2, false);
            if (row == 2) {
                GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[menuCursor]][26], rightX + 50, top + 7 + row * 25, 6, 7, 2, false);
            } else {
                GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[menuCursor]][23 + row], rightX + 50, top + 7 + row * 25, 6, 7, 2, false);
            }
        }
        GameUtils.drawFrame(g, 12034702, screenW / 2 - screenW / 3 / 2, 170, screenW / 3, 20, uiImages[11], uiImages[10]);
        GameUtils.drawFrame(g, 12034702, 20, 205, screenW / 3, 20, uiImages[11], uiImages[10]);
        GameUtils.drawFrame(g, 12034702, screenW / 2 - screenW / 3 / 2, 230, screenW / 3, 20, uiImages[11], uiImages[10]);
        GameUtils.drawFrame(g, 12034702, 140, 205, screenW / 3, 20, uiImages[11], uiImages[10]);
        GameUtils.drawFrame(g, 12034702, 20, 260, screenW / 3, 20, uiImages[11], uiImages[10]);
        GameUtils.drawFrame(g, 12034702, 140, 260, screenW / 3, 20, uiImages[11], uiImages[10]);
        ScreenUtil.drawLabel(g, TileMap.originX() + screenW / 2 - screenW / 3 / 2 + 25, TileMap.originY() + 180, (short) 500, GameConstants.skillIds[21], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + 45, TileMap.originY() + 215, (short) 500, GameConstants.skillIds[10], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + screenW / 2 - screenW / 3 / 2 + 25, TileMap.originY() + 240, (short) 500, GameConstants.skillIds[11], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + 165, TileMap.originY() + 215, (short) 500, GameConstants.skillIds[12], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + 45, TileMap.originY() + 270, (short) 500, GameConstants.skillIds[13], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + 165, TileMap.originY() + 270, (short) 500, GameConstants.skillIds[14], false);
        GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[menuCursor]][27], screenW / 2 - screenW / 3 / 2 + 50, 177, 6, 7, 2, false);
        GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[menuCursor]][28], 70, 212, 6, 7, 2, false);
        GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[menuCursor]][29], screenW / 2 - screenW / 3 / 2 + 50, 237, 6, 7, 2, false);
        GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[menuCursor]][30], 190, 212, 6, 7, 2, false);
        GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[menuCursor]][31], 70, 267, 6, 7, 2, false);
        GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[menuCursor]][32], 190, 267, 6, 7, 2, false);
        // The arrow at the top (transform 5, TRANS_ROT90) goes with the up key, which returns this
        // page to status.
        g.drawRegion(uiImages[16], 0, 0, uiImages[16].getWidth(), uiImages[16].getHeight(), 5, screenW / 2, 70 + frameCounter / 2 % 2, 3);
    }

    /**
     * Item page: six category boxes with their cursor while slotMode is off, the item grid of the
     * selected category with counts, and the description of the selected item. The use, drop and
     * back dialog sits on top while subDialog is set.
     */
    public void drawItemScreen(Graphics g) {
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        g.setColor(0, 0, 255);
        GameUtils.drawFrame(g, 12034702, 70, 30, 160, 208, uiImages[11], uiImages[10]);
        GameUtils.drawFrame(g, 12034702, 10, screenH - 80, screenW - 20, 64, uiImages[11], uiImages[10]);
        for (int i = 0; i < 6; i++) {
            GameUtils.drawFrame(g, 12034702, 10, 30 + i * 35, 70, 30, uiImages[11], uiImages[10]);
            ScreenUtil.drawLabel(g, TileMap.originX() + 45, TileMap.originY() + 45 + i * 35, (short) 500, GameConstants.skillIds[25 + i], false);
            GameUtils.fillBar(g, 9074534, 80, 33 + i * 35, 110, 25);
            GameUtils.fillBar(g, 9074534, 195, 33 + i * 35, 25, 25);
        }

        if (cursorActive && !slotMode) {
            drawBlinkCursor(g, uiImages[15], 15, 38 + menuCursor * 35, 47, frameCounter / 2 % 2);
        }
        if (itemBag.count() > 0) {
            int item = itemBag.getSelectedItem();
            // The description is prepared each frame for the selected item, but it is drawn in the
            // bottom box only in slot mode without the dialog.
            game.textRenderer.setText((new StringBuffer()).append(ItemStats.text(item, 1)).append(":").append(ItemStats.text(item, 2)).toString(), 165, 45, false, 0, 0xffffff);
            // Cells with an id below 0 are empty and draw nothing. Rows are 35 pixels apart, the
            // same spacing as the category boxes.
            for (int row = 0; row < itemBag.rows; row++) {
                for (int col = 0; col < itemBag.cols; col++) {
                    int id = itemBag.itemAt(col, row);
                    if (id >= 0) {
                        g.setColor(0xffffff);
                        g.drawString(ItemStats.text(id, 1), 137, 37 + row * 35, 17);
                        GameUtils.drawNumber(g, uiImages[14], itemBag.countAt(col, row), 200, 42 + row * 35, 6, 7, 2, false);
                    }
                    if (itemBag.cursorX() == col && itemBag.cursorY() == row && slotMode) {
                        g.setColor(0, 0, 255);
                        drawBlinkCursor(g, uiImages[15], 69, 40 + row * 35, 118, frameCounter / 2 % 2);
                    }
                }
            }
        }
        if (slotMode && !subDialog) {
            game.textRenderer.drawBox(g, 50, screenH - 65, -2, 5, true);
        }
        if (subDialog) {
            g.setClip(0, 0, screenW, screenH);
            GameUtils.drawFrame(g, 12034702, game.screenWidth / 2 - 100, game.screenHeight / 2, 200, 64, panelImages[1], panelImages[0]);
            g.setColor(0xffffff);
            g.drawString("使用", screenW / 2 - 50, game.screenHeight / 2 + 20, 17);
            g.drawString("丢弃", screenW / 2, game.screenHeight / 2 + 20, 17);
            g.drawString("返回", screenW / 2 + 50, game.screenHeight / 2 + 20, 17);
            g.setColor(0, 0, 255);
            // Options are 50 pixels apart, so optionCursor 0, 1 and 2 sit under use, drop and
            // back.
            drawBlinkCursor(g, uiImages[15], screenW / 2 - 76 + optionCursor * 50, game.screenHeight / 2 + 23, 38, frameCounter / 2 % 2);
        }
    }

    public void drawUseItemScreen(Graphics g) {
        skipLockedSlot();
        int n = 0;
        int members[] = {-1, -1, -1, -1, -1, -1, -1, -1};
        // Collects the order values of active members into members, so members[0..n-1]
        // lists the party members in order. The array holds 8 entries, so active must have no more
        // than 8 set.
        for (int j = 0; j < GameConstants.active.length; j++) {
            if (GameConstants.active[j] != 0) {
                members[n] = GameConstants.order[j];
                n++;
            }
        }

        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        // Unlike the status page, hp and mp here come from attrTable row menuCursor itself, while
        // the member names come from the compacted members list.
        int item = itemBag.getSelectedItem();
        int hp = GameConstants.attrTable[menuCursor][0];
        int hpMax = GameConstants.attrTable[menuCursor][49];
        int mp = GameConstants.attrTable[menuCursor][2];
        int mpMax = GameConstants.attrTable[menuCursor][50];
        int hpRate = hp * 1000 / hpMax;
        int mpRate = mp * 1000 / mpMax;
        // The description also shows how many of the selected item remain, so the count updates
        // after each use.
        game.textRenderer.setText((new StringBuffer()).append(ItemStats.text(item, 1)).append(":").append(ItemStats.text(item, 2)).append(";剩余：").append(itemBag.countOf(itemBag.getSelectedItem())).toString(), 100, 100, false, 0, 0xffffff);
        // One name frame per party member, using the compacted members, so memberCount must not exceed
        // the number of active slots.
        for (int i = 0; i < GameConstants.memberCount; i++) {
            GameUtils.drawFrame(g, 12034702, 10, 27 + i * 40, 100, 32, panelImages[1], panelImages[0]);
            ScreenUtil.drawLabel(g, TileMap.originX() + 60, TileMap.originY() + 41 + i * 40, (short) 500, GameConstants.costTypes[members[i]], false);
        }

        g.setColor(0, 0, 255);
        drawBlinkCursor(g, uiImages[15], 9, 38 + listCursor * 40, 89, frameCounter / 2 % 2);
        GameUtils.drawFrame(g, 12034702, 105, 47, 130, 112, uiImages[11], uiImages[10]);
        game.textRenderer.drawBox(g, 125, 55, -2, 5, true);
        g.setClip(0, 0, screenW, screenH);
        GameUtils.drawFrame(g, 12034702, 105, 160, 130, 112, uiImages[11], uiImages[10]);
        GameUtils.fillBar(g, 13943472, 115, 180, 50, 13);
        GameUtils.fillBar(g, 8194065, 115, 200, 83, 13);
        GameUtils.fillBar(g, 12458032, 115, 200, hpRate * 83 / 1000, 13);
        GameUtils.fillBar(g, 13943472, 115, 230, 50, 13);
        GameUtils.fillBar(g, 2382450, 115, 250, 83, 13);
        GameUtils.fillBar(g, 4765159, 115, 250, mpRate * 83 / 1000, 13);
        g.drawImage(uiImages[13], 155, 201, 0);
        g.drawImage(uiImages[13], 155, 251, 0);
        GameUtils.drawNumber(g, uiImages[14], hp, 120, 203, 6, 7, 5, false);
        GameUtils.drawNumber(g, uiImages[14], hpMax, 155, 203, 6, 7, 5, false);
        GameUtils.drawNumber(g, uiImages[14], mp, 120, 253, 6, 7, 5, false);
        GameUtils.drawNumber(g, uiImages[14], mpMax, 155, 253, 6, 7, 5, false);
        ScreenUtil.drawLabel(g, TileMap.originX() + 140, TileMap.originY() + 186, (short) 500, GameConstants.skillIds[2], false);
        ScreenUtil.drawLabel(g, TileMap.originX() + 140, TileMap.originY() + 236, (short) 500, GameConstants.skillIds[3], false);
    }

    /**
     * Crafting page. In recipe mode it lists the selected recipe's materials with the total needed
     * for the chosen quantity and the amount owned. Otherwise it shows the recipe grid with
     * product names and the description under the cursor.
     */
    public void drawCraftScreen(Graphics g) {
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        int product = 0;
        if (recipeMode) {
            int recipe = recipeBook.selectedRecipe();
            GameUtils.drawFrame(g, 12034702, screenW / 2 - 120, 0, 240, screenH, panelImages[1], panelImages[0]);
            // valueAt(recipe, 5) gives the material count and valueAt(recipe, 1) the product id.
            // need is the per-unit amount times the quantity: digits 0, 1, 2 give 12, so a
            // material needed 3 at a time shows 36.
            for (int i = 0; i < recipeBook.valueAt(recipeBook.selectedRecipe(), 5); i++) {
                String name = ItemStats.text(recipeBook.idAt(recipe, i), 1);
                int amount = hundredsDigit * 100 + tensDigit * 10 + onesDigit;
                int need = recipeBook.amountAt(recipe, i) * amount;
                int owned = itemBag.countOf(recipeBook.idAt(recipe, i));
                GameUtils.drawFrame(g, 12034702, 30, 60 + i * 42, 100, 25, uiImages[11], uiImages[10]);
                GameUtils.drawFrame(g, 12034702, 130, 60 + i * 42, 48, 25, uiImages[11], uiImages[10]);
                GameUtils.drawFrame(g, 12034702, 178, 60 + i * 42, 48, 25, uiImages[11], uiImages[10]);
                g.setColor(0xffffff);
                g.drawString(name, 45, 63 + i * 42, 0);
                GameUtils.drawNumber(g, uiImages[14], need, 139, 70 + i * 42, 6, 7, 5, false);
                GameUtils.drawNumber(g, uiImages[14], owned, 177, 70 + i * 42, 6, 7, 5, false);
                // The column headers, quantity label and digit box do not depend on i and are
                // redrawn on every material row; with no materials none of them appear.
                ScreenUtil.drawLabel(g, TileMap.originX() + 153, TileMap.originY() + 50, (short) 500, GameConstants.skillIds[33], false);
                ScreenUtil.drawLabel(g, TileMap.originX() + 201, TileMap.originY() + 50, (short) 500, GameConstants.skillIds[34], false);
                ScreenUtil.drawLabel(g, TileMap.originX() + screenW / 2, TileMap.originY() + 230, (short) 500, GameConstants.skillIds[32], false);
                GameUtils.drawFrame(g, 12034702, screenW / 2 - 32, 250, 64, 20, uiImages[11], uiImages[10]);
                GameUtils.drawNumber(g, uiImages[14], hundredsDigit, screenW / 2 - 11, 257, 6, 7, 1, false);
                GameUtils.drawNumber(g, uiImages[14], tensDigit, screenW / 2 - 3, 257, 6, 7, 1, false);
                GameUtils.drawNumber(g, uiImages[14], onesDigit, screenW / 2 + 8, 257, 6, 7, 1, false);
                g.setColor(0xffffff);
                // The underline under the active digit sits at screenW / 2 + 8 * digitCursor - 11,
                // moving 8 pixels per digit from hundreds to ones.
                g.fillRect(screenW / 2 + 8 * digitCursor - 11, 264, 6, 2);
            }

            return;
        }
        GameUtils.drawFrame(g, 12034702, screenW / 2 - 100, 30, 200, 208, panelImages[1], panelImages[0]);
        GameUtils.drawFrame(g, 12034702, screenW / 2 - 120, 240, 240, 64, uiImages[11], uiImages[10]);
        for (int row = 0; row < recipeBook.rows; row++) {
            for (int col = 0; col < recipeBook.cols; col++) {
                int recipe = recipeBook.recipeAt(col, row);
                if (recipe >= 0) {
                    product = recipeBook.valueAt(recipe, 1);
                    g.setColor(0xffffff);
                    g.drawString(ItemStats.text(product, 1), screenW / 2, 45 + row * 30, 17);
                }
                // product keeps the item of the last non-empty cell, so the description shows the
                // recipe under the cursor only when that cell holds a recipe.
                if (recipeBook.cursorX() == col && recipeBook.cursorY() == row && cursorActive) {
                    game.textRenderer.setText(ItemStats.text(product, 2), 100, 40, false, 0, 0xffffff);
                    game.textRenderer.drawBox(g, 50, screenH - 70, -2, 5, true);
                    g.setColor(0, 0, 255);
                    g.setClip(0, 0, screenW, screenH);
                    drawBlinkCursor(g, uiImages[15], screenW / 2 - 49, 50 + row * 30, 80, frameCounter / 2 % 2);
                }
            }
        }
    }

    //装备
    public void drawEquipScreen(Graphics g) {
        // Equipment page. In equip mode it lists bag items and the change each stat would get from
        // the selected item; otherwise it shows the member's six slots.
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        int left = 6;
        int top = 30;
        int boxW = 80;
        int boxH = 80;
        if (equipMode) {
            GameUtils.drawFrame(g, 12034702, screenW / 2 - 120, 0, 240, screenH, panelImages[1], panelImages[0]);
            GameUtils.drawFrame(g, 12034702, screenW / 2 - 120, 240, 240, 64, uiImages[11], uiImages[10]);
            GameUtils.drawFrame(g, 12034702, 120, 28, 100, 208, uiImages[11], uiImages[10]);
            for (int i = 0; i < 6; i++) {
                GameUtils.drawFrame(g, 12034702, 10, 30 + i * 35, 90, 25, uiImages[11], uiImages[10]);
            }

            if (itemBag.count() > 0) {
                int item = itemBag.getSelectedItem();
                // Each diff is the attribute plus the item stat minus the same attribute, which
                // equals the item stat, so the numbers show the item's own bonus. Rows 2 to 11
                // pair label petIds[row] with column 39 + row - 2 and item stat 9 + row - 2; row
                // 2, for example, uses column 39 and stat 9.
                int diff[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                diff[0] = GameConstants.attrTable[GameConstants.order[menuCursor]][49] + ItemStats.stat(item, 7) - GameConstants.attrTable[GameConstants.order[menuCursor]][49];
                diff[1] = GameConstants.attrTable[GameConstants.order[menuCursor]][50] + ItemStats.stat(item, 8) - GameConstants.attrTable[GameConstants.order[menuCursor]][50];
                for (int row = 2; row < 12; row++) {
                    ScreenUtil.drawLabel(g, TileMap.originX() + 150, TileMap.originY() + 40 + row * 16, (short) 500, GameConstants.petIds[row], false);
                    diff[row] = GameConstants.attrTable[GameConstants.order[menuCursor]][39 + (row - 2)] + ItemStats.stat(item, 9 + (row - 2)) - GameConstants.attrTable[GameConstants.order[menuCursor]][39 + (row - 2)];
                    GameUtils.drawNumber(g, uiImages[14], diff[row], 180, 38 + row * 16, 6, 7, 3, false);
                    g.setColor(0xffffff);
                    // A positive value gets a plus sign made of two bars, a negative value a
                    // single minus bar, and zero neither.
                    if (diff[row] > 0) {
                        g.fillRect(172, 40 + row * 16, 6, 2);
                        g.fillRect(174, 38 + row * 16, 2, 6);
                    } else if (diff[row] < 0) {
                        g.fillRect(172, 40 + row * 16, 6, 2);
                    }
                }

                for (int row = 0; row < itemBag.rows; row++) {
                    for (int col = 0; col < itemBag.cols; col++) {
                        int id = itemBag.itemAt(col, row);
                        if (id >= 0) {
                            g.setColor(0xffffff);
                            g.drawString(ItemStats.text(id, 1), 54, 35 + row * 35, 17);
                        }
                        if (itemBag.cursorX() == col && itemBag.cursorY() == row) {
                            game.textRenderer.setText((new StringBuffer()).append(ItemStats.text(item, 1)).append(":").append(ItemStats.text(item, 2)).toString(), 165, 50, false, 0, 0xffffff);
                            g.setColor(0, 0, 255);
                            drawBlinkCursor(g, uiImages[15], 10, 37 + row * 35, 74, frameCounter / 2 % 2);
                            game.textRenderer.drawBox(g, 50, screenH - 75, -2, 5, true);
                            g.setClip(0, 0, screenW, screenH);
                        }
                    }
                }
            }
        } else {
            GameUtils.drawFrame(g, 12034702, left, top, boxW, boxH, uiImages[11], uiImages[10]);
            g.drawImage(uiImages[17 + GameConstants.order[menuCursor]], 44, 70, 3);
            GameUtils.drawFrame(g, 12034702, boxW + 5, top + 4, 140, 25, uiImages[11], uiImages[10]);
            GameUtils.drawFrame(g, 12034702, boxW + 5, 59, 140, 48, uiImages[11], uiImages[10]);
            ScreenUtil.drawLabel(g, TileMap.originX() + 46, TileMap.originY() + 100, (short) 500, GameConstants.costTypes[GameConstants.order[menuCursor]], false);
            for (int i = 0; i < 6; i++) {
                // Slot columns 33 to 38 hold item ids, and -1 means empty, which prints the
                // empty-slot text.
                int slot = GameConstants.attrTable[GameConstants.order[menuCursor]][33 + i];
                GameUtils.drawFrame(g, 12034702, screenW / 2 - 100, 120 + i * 30, 200, 24, panelImages[1], panelImages[0]);
                ScreenUtil.drawLabel(g, TileMap.originX() + 54, TileMap.originY() + 131 + i * 30, (short) 500, GameConstants.skillIds[35 + i], false);
                if (slot != -1) {
                    g.setColor(0xffffff);
                    g.drawString(ItemStats.text(slot, 1), 75, 122 + i * 30, 0);
                } else {
                    g.setColor(0xffffff);
                    g.drawString("空", 75, 122 + i * 30, 0);
                }
            }
            // The side arrows only appear for menuCursor 0 and 1, the only pair this page switches
            // between.
            if (cursorActive) {
                if (GameConstants.active[0] != 0 && menuCursor == 1) {
                    g.drawRegion(uiImages[16], 0, 0, uiImages[16].getWidth(), uiImages[16].getHeight(), 0, 7 + frameCounter / 2 % 2, 96, 0);
                }
                if (GameConstants.active[1] != 0 && menuCursor == 0) {
                    g.drawRegion(uiImages[16], 0, 0, uiImages[16].getWidth(), uiImages[16].getHeight(), 2, 86 - frameCounter / 2 % 2 - 15, 96, 0);
                }
                g.setClip(0, 0, screenW, screenH);
                g.setColor(0, 0, 255);
                drawBlinkCursor(g, uiImages[15], 20, 125 + optionCursor * 30, screenW - 55, frameCounter / 2 % 2);
            }
        }
    }

    /**
     * Shop page: the stock list with each item's stat 3 as text beside its name, money at the top,
     * the description of the selected stock item, and the three-digit quantity box while
     * cursorActive is set.
     */
    public void drawShopScreen(Graphics g) {
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        g.setColor(1452860);
        g.fillRect(0, 0, screenW, screenH);
        GameUtils.drawFrame(g, 12034702, screenW / 2 - 120, 0, screenW, screenH, panelImages[1], panelImages[0]);
        GameUtils.drawFrame(g, 12034702, 10, screenH - 80, screenW - 20, 64, uiImages[11], uiImages[10]);
        ScreenUtil.drawLabel(g, TileMap.originX() + 40, TileMap.originY() + 20, (short) 500, GameConstants.skillIds[50], false);
        GameUtils.drawNumber(g, uiImages[14], ItemBag.money, screenW / 2 - 20, 17, 6, 7, 5, true);
        // With empty stock nothing is listed, but the quantity box can still appear.
        if (shopStock.count() > 0) {
            int item = shopStock.selectedItem();
            game.textRenderer.setText((new StringBuffer()).append(ItemStats.text(item, 1)).append(":").append(ItemStats.text(item, 2)).toString(), 165, 45, false, 0, 0xffffff);
            for (int row = 0; row < shopStock.rows; row++) {
                for (int col = 0; col < shopStock.cols; col++) {
                    int id = shopStock.stockAt(col, row);
                    if (id >= 0) {
                        g.setColor(0xffffff);
                        g.drawString(ItemStats.text(id, 1), 80, 37 + row * 35, 17);
                        g.drawString((new StringBuffer()).append("").append(ItemStats.stat(id, 3)).toString(), 160, 37 + row * 35, 17);
                    }
                    if (shopStock.cursorX() == col && shopStock.cursorY() == row) {
                        g.setColor(0, 0, 255);
                        drawBlinkCursor(g, uiImages[15], 25, 40 + row * 35, 100, frameCounter / 2 % 2);
                    }
                }
            }
        }

        if (cursorActive) {
            GameUtils.drawFrame(g, 12034702, screenW / 2 - 32, screenH / 2, 64, 20, uiImages[11], uiImages[10]);
            GameUtils.drawNumber(g, uiImages[14], hundredsDigit, screenW / 2 - 11, screenH / 2 + 7, 6, 7, 1, false);
            GameUtils.drawNumber(g, uiImages[14], tensDigit, screenW / 2 - 3, screenH / 2 + 7, 6, 7, 1, false);
            GameUtils.drawNumber(g, uiImages[14], onesDigit, screenW / 2 + 5, screenH / 2 + 7, 6, 7, 1, false);
            g.setClip(0, 0, screenW, screenH);
            g.setColor(0xffffff);
            g.fillRect(screenW / 2 + 8 * digitCursor - 11, screenH / 2 + 15, 6, 2);
        }
        game.textRenderer.drawBox(g, 50, screenH - 65, -2, 5, true);
        g.setClip(0, 0, screenW, screenH);
        g.setColor(0xffffff);
    }

    //招募成员
    public void drawRecruitScreen(Graphics g) {
        // Recruit page: four candidates whose names are costTypes 3 to 6, with the description of
        // the one at menuCursor. The confirm box shows petDescriptions[4] and two buttons labelled
        // skillIds 23 and 24, picked by optionCursor.
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        g.setColor(1452860);
        g.fillRect(0, 0, screenW, screenH);
        GameUtils.drawFrame(g, 12034702, screenW / 2 - 120, 0, screenW, screenH, panelImages[1], panelImages[0]);
        if (subDialog) {
            GameUtils.drawFrame(g, 12034702, screenW / 2 - 78, screenH / 2 - 120, 150, 96, panelImages[1], panelImages[0]);
            for (int j = 0; j < 2; j++) {
                GameUtils.drawFrame(g, 12034702, screenW / 2 - 30, screenH / 2 - 13 + j * 21, 60, 20, uiImages[11], uiImages[10]);
                ScreenUtil.drawLabel(g, TileMap.originX() + screenW / 2, TileMap.originY() + screenH / 2 - 4 + j * 20, (short) 500, GameConstants.skillIds[23 + j], false);
            }

            game.textRenderer.setText(GameConstants.petDescriptions[4], 120, 70, false, 0, 0xffffff);
            game.textRenderer.drawBox(g, screenW / 2 - 60, screenH / 2 - 95, -2, 5, true);
            g.setClip(0, 0, screenW, screenH);
            g.setColor(0, 0, 255);
            drawBlinkCursor(g, uiImages[15], screenW / 2 - 36, screenH / 2 - 14 + optionCursor * 21, 62, frameCounter / 2 % 2);
        } else {
            for (int i = 0; i < 4; i++) {
                GameUtils.drawFrame(g, 12034702, screenW / 2 - 60, screenH / 2 - 75 + i * 21, 120, 20, uiImages[11], uiImages[10]);
                ScreenUtil.drawLabel(g, TileMap.originX() + screenW / 2, TileMap.originY() + screenH / 2 - 65 + i * 21, (short) 500, GameConstants.costTypes[3 + i], false);
            }

            g.setColor(0, 0, 255);
            drawBlinkCursor(g, uiImages[15], screenW / 2 - 66, screenH / 2 - 76 + menuCursor * 21, 122, frameCounter / 2 % 2);
            GameUtils.drawFrame(g, 12034702, screenW / 2 - 120, 240, 240, 64, uiImages[11], uiImages[10]);
            game.textRenderer.setText(GameConstants.petDescriptions[menuCursor], 150, 55, false, 0, 0xffffff);
            game.textRenderer.drawBox(g, 50, screenH - 73, -2, 5, true);
            g.setClip(0, 0, screenW, screenH);
        }
    }

    //出售物品
    public void drawSellScreen(Graphics g) {
        // Sell page: five categories, the item grid for the selected one, and a quantity box while
        // subDialog is set.
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        GameUtils.drawFrame(g, 12034702, screenW / 2 - 120, 0, screenW, screenH, panelImages[1], panelImages[0]);
        GameUtils.drawNumber(g, uiImages[14], ItemBag.money, 100, 30, 6, 7, 2, false);
        GameUtils.drawFrame(g, 12034702, 90, 30, 140, 208, uiImages[11], uiImages[10]);
        GameUtils.drawFrame(g, 12034702, 10, screenH - 80, screenW - 20, 64, uiImages[11], uiImages[10]);
        ScreenUtil.drawLabel(g, TileMap.originX() + 40, TileMap.originY() + 20, (short) 500, GameConstants.skillIds[50], false);
        GameUtils.drawNumber(g, uiImages[14], ItemBag.money, screenW / 2 - 20, 17, 6, 7, 5, true);
        for (int i = 0; i < 5; i++) {
            GameUtils.drawFrame(g, 12034702, 10, 30 + i * 35, 90, 30, uiImages[11], uiImages[10]);
            ScreenUtil.drawLabel(g, TileMap.originX() + 55, TileMap.originY() + 45 + i * 35, (short) 500, GameConstants.skillIds[25 + i], false);
            GameUtils.fillBar(g, 9074534, 100, 33 + i * 35, 90, 25);
            GameUtils.fillBar(g, 9074534, 195, 33 + i * 35, 25, 25);
        }

        // The category cursor shows whenever the grid does not have focus.
        if (!slotMode) {
            g.setColor(0, 0, 255);
            drawBlinkCursor(g, uiImages[15], 15, 37 + menuCursor * 35, 60, frameCounter / 2 % 2);
        }
        if (itemBag.count() > 0) {
            int item = itemBag.getSelectedItem();
            game.textRenderer.setText((new StringBuffer()).append(ItemStats.text(item, 1)).append(":").append(ItemStats.text(item, 2)).toString(), 165, 45, false, 0, 0xffffff);
            for (int row = 0; row < itemBag.rows; row++) {
                for (int col = 0; col < itemBag.cols; col++) {
                    int id = itemBag.itemAt(col, row);
                    if (id >= 0) {
                        g.setColor(0xffffff);
                        g.drawString(ItemStats.text(id, 1), 140, 37 + row * 35, 17);
                        GameUtils.drawNumber(g, uiImages[14], itemBag.countAt(col, row), 200, 42 + row * 35, 6, 7, 2, false);
                    }
                    if (itemBag.cursorX() == col && itemBag.cursorY() == row && slotMode) {
                        g.setColor(0, 0, 255);
                        drawBlinkCursor(g, uiImages[15], 100, 38 + row * 35, 80, frameCounter / 2 % 2);
                    }
                }
            }
        }

        if (slotMode && !subDialog) {
            game.textRenderer.drawBox(g, 50, screenH - 65, -2, 5, true);
        }
        if (subDialog) {
            g.setClip(0, 0, screenW, screenH);
            g.setColor(0xffffff);
            GameUtils.drawFrame(g, 12034702, screenW / 2 - 32, screenH / 2, 64, 20, uiImages[11], uiImages[10]);
            GameUtils.drawNumber(g, uiImages[14], hundredsDigit, screenW / 2 - 11, screenH / 2 + 7, 6, 7, 1, false);
            GameUtils.drawNumber(g, uiImages[14], tensDigit, screenW / 2 - 3, screenH / 2 + 7, 6, 7, 1, false);
            GameUtils.drawNumber(g, uiImages[14], onesDigit, screenW / 2 + 5, screenH / 2 + 7, 6, 7, 1, false);
            g.setColor(0xffffff);
            g.fillRect(screenW / 2 + 8 * digitCursor - 11, screenH / 2 + 15, 6, 2);
        }
    }

    /**
     * Tiles uiImages[9] down both side edges every 16 pixels, with the right copy anchored
     * TOP|RIGHT (24) at the screen width, and puts uiImages[8] at the four corners.
     */
    public void drawBorder(Graphics g) {
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        g.setClip(0, 0, screenW, screenH);
        for (int i = 0; i < screenH / 16; i++) {
            g.drawImage(uiImages[9], 0, i * 16, 0);
            g.drawImage(uiImages[9], screenW, i * 16, 24);
        }
        g.drawImage(uiImages[8], 0, 5, 0);
        g.drawImage(uiImages[8], 0, screenH - 20, 0);
        g.drawImage(uiImages[8], screenW, 5, 24);
        g.drawImage(uiImages[8], screenW, screenH - 20, 24);
    }

    public void drawMissionScreen(Graphics g) {
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        // GameConstants.missionCount sets how many entries this list has, and the key handler for
        // sub-state 5 wraps menuCursor within the same count.
        for (int i = 0; i < GameConstants.missionCount; i++) {
            GameUtils.drawFrame(g, 12034702, screenW / 2 - 75, screenH / 2 + i * 25 - 65, 150, 20, uiImages[11], uiImages[10]);
        }

        for (int i = 0; i < GameConstants.missionCount; i++) {
            g.setColor(0xffffff);
            g.setClip(0, 0, screenW, screenH);
            g.drawString(GameConstants.missionTitles[i], screenW / 2, screenH / 2 + i * 25 - 65, 17);
        }

        if (cursorActive) {
            g.setColor(0, 0, 255);
            drawBlinkCursor(g, uiImages[15], screenW / 2 - 80, screenH / 2 + menuCursor * 25 - 60, 145, frameCounter / 2 % 2);
        }
        // The detail view covers the list with the missionTexts entry for the selected mission.
        if (subDialog) {
            GameUtils.drawFrame(g, 12034702, screenW / 2 - 120, 0, screenW, screenH, panelImages[1], panelImages[0]);
            game.textRenderer.setText(GameConstants.missionTexts[menuCursor], screenW - 30, screenH - 20, false, 0, 0xffffff);
            game.textRenderer.paint(g, 20, 20);
        }
    }

    //队伍成员
    public void drawPartyScreen(Graphics g) {
        int n = 0;
        int members[] = {-1, -1, -1, -1, -1, -1, -1, -1};
        for (int j = 0; j < GameConstants.active.length; j++) {
            if (GameConstants.active[j] != 0) {
                members[n] = GameConstants.order[j];
                n++;
            }
        }

        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        // members holds the order values of active members, and order is then applied again to that
        // value. The double lookup only reaches the same row when order maps these values back to
        // themselves.
        int hp = GameConstants.attrTable[GameConstants.order[members[menuCursor]]][0];
        int mp = GameConstants.attrTable[GameConstants.order[members[menuCursor]]][2];
        GameUtils.drawFrame(g, 12034702, 10, 30, 90, 30, uiImages[11], uiImages[10]);
        // A member with hp 0 or below gets the skillIds[49] label beside its state label.
        for (int i = 0; i < GameConstants.memberCount; i++) {
            GameUtils.drawFrame(g, 12034702, 10, 65 + i * 30, 160, 25, uiImages[11], uiImages[10]);
            if (GameConstants.attrTable[GameConstants.order[members[i]]][0] <= 0) {
                ScreenUtil.drawLabel(g, TileMap.originX() + 145, TileMap.originY() + 78 + i * 30, (short) 500, GameConstants.skillIds[49], false);
            }
            // An active value of 2 means the member is fighting and 1 means waiting.
            // GameConstants.partySize tracks how many hold 2.
            if (GameConstants.active[members[i]] == 2) {
                ScreenUtil.drawLabel(g, TileMap.originX() + 110, TileMap.originY() + 78 + i * 30, (short) 500, GameConstants.skillIds[47], false);
            } else if (GameConstants.active[members[i]] == 1) {
                ScreenUtil.drawLabel(g, TileMap.originX() + 110, TileMap.originY() + 78 + i * 30, (short) 500, GameConstants.skillIds[48], false);
            }
            ScreenUtil.drawLabel(g, TileMap.originX() + 60, TileMap.originY() + 77 + i * 30, (short) 500, GameConstants.costTypes[members[i]], false);
        }

        // The stat column shows hp, mp and then columns 39 to 43 for the member under the cursor,
        // but only while a row is selected.
        for (int row = 0; row < 7; row++) {
            ScreenUtil.drawLabel(g, TileMap.originX() + 176, TileMap.originY() + 77 + row * 30, (short) 500, GameConstants.petIds[row], false);
            if (cursorActive) {
                if (row == 0) {
                    GameUtils.drawNumber(g, uiImages[14], hp, 200, 75 + row * 30, 6, 7, 4, false);
                } else if (row == 1) {
                    GameUtils.drawNumber(g, uiImages[14], mp, 200, 75 + row * 30, 6, 7, 4, false);
                } else if (row > 1) {
                    GameUtils.drawNumber(g, uiImages[14], GameConstants.attrTable[GameConstants.order[members[menuCursor]]][39 + row - 2], 200, 75 + row * 30, 6, 7, 4, false);
                }
            }
        }

        if (cursorActive) {
            g.setClip(0, 0, screenW, screenH);
            g.setColor(0, 0, 255);
            drawBlinkCursor(g, uiImages[15], 9, 72 + menuCursor * 30, 150, frameCounter / 2 % 2);
        }
        // The fight and wait buttons are 40 pixels apart, matching optionCursor 0 and 1 in the
        // party key handler.
        if (subDialog) {
            GameUtils.drawFrame(g, 12034702, screenW / 2 - 60, screenH / 2 - 10, 120, 34, panelImages[1], panelImages[0]);
            g.setColor(0xffffff);
            g.drawString("战斗", screenW / 2 - 20, screenH / 2, 17);
            g.drawString("等待", screenW / 2 + 20, screenH / 2, 17);
            g.setColor(0, 0, 255);
            drawBlinkCursor(g, uiImages[15], screenW / 2 - 47 + optionCursor * 40, screenH / 2 + 3, 40, frameCounter / 2 % 2);
            GameUtils.drawFrame(g, 12034702, -6, screenH / 2 + 50, screenW + 12, 64, panelImages[1], panelImages[0]);
            game.textRenderer.setText("死亡成员请及时复活！", screenW - 20, 30, false, 0, 0xffffff);
            game.textRenderer.drawBox(g, 10, screenH / 2 + 70, -2, 5, true);
        }
    }

    //系统菜单
    public void drawSystemScreen(Graphics g) {
        // System page: six entries labelled skillIds 41 to 46, in the order the key handler acts
        // on them: return, save, load, help, music and quit.
        int screenW = game.screenWidth;
        int screenH = game.screenHeight;
        for (int i = 0; i < 6; i++) {
            GameUtils.drawFrame(g, 12034702, screenW / 2 - 75, screenH / 2 + i * 25 - 65, 150, 20, uiImages[11], uiImages[10]);
        }

        g.setColor(0xffffff);
        for (int i = 0; i < 6; i++) {
            ScreenUtil.drawLabel(g, TileMap.originX() + screenW / 2 - 20, TileMap.originY() + screenH / 2 + i * 25 - 56, (short) 500, GameConstants.skillIds[41 + i], false);
        }

        if (cursorActive) {
            g.setColor(0, 0, 255);
            drawBlinkCursor(g, uiImages[15], screenW / 2 - 80, screenH / 2 + menuCursor * 25 - 60, 145, frameCounter / 2 % 2);
        }
        if (infoPanel) {
            int boxW = 180;
            int boxH = screenH - 64;
            GameUtils.drawFrame(g, 12034702, screenW / 2 - boxW / 2, screenH / 2 - boxH / 2, boxW, boxH, uiImages[11], uiImages[10]);
            g.setColor(0xffffff);
            game.textRenderer.setText(MainMenuScreen.helpText, boxW - 30, boxH - 30, false, 0, 0xffffff);
            game.textRenderer.paint(g, screenW / 2 - boxW / 2 + 20, screenH / 2 - boxH / 2 + 20);
            g.setColor(0);
            // The down and up arrows show when more pages follow or come before the current one;
            // pages count from 1.
            if (game.textRenderer.getPage() < game.textRenderer.getPageCount()) {
                ChatBox.drawDownArrow(g, screenW / 2 - 5, screenH / 2 - boxH / 2 + boxH - 10 + frameCounter / 2 % 2, 0xffffff, 0, 5);
            }
            if (game.textRenderer.getPage() > 1) {
                ChatBox.drawUpArrow(g, screenW / 2 - 5, screenH / 2 - boxH / 2 + boxH - 20 + frameCounter / 2 % 2, 0xffffff, 0, 5);
            }
            drawButtons(g, 2);
        } else if (musicPanel) {
            int boxW = 180;
            int boxH = screenH - 64;
            GameUtils.drawFrame(g, 12034702, screenW / 2 - boxW / 2, screenH / 2 - boxH / 2, boxW, boxH, uiImages[11], uiImages[10]);
            g.setColor(0xffffff);
            // uiImages 26 and 25 show the on and off states of GameCanvas.musicEnabled, which this
            // panel toggles.
            if (GameCanvas.musicEnabled) {
                g.drawImage(uiImages[26], screenW / 2, screenH / 2, 3);
            } else {
                g.drawImage(uiImages[25], screenW / 2, screenH / 2, 3);
            }
            drawButtons(g, 0);
        } else {
            drawButtons(g, 0);
        }
    }

    /**
     * STATE_CLEAR paints nothing; this only resets page focus, the page and the cursor.
     */
    private void clearMenuState(Graphics g) {
        cursorActive = false;
        subState = 0;
        menuCursor = 0;
    }

    //按键按下
    public void handleKey(int key) {
        // Scripts see every key first, even while input is locked. The screen handling below runs
        // only when inputLocked, keyHandled and skipInput are all clear.
        game.resources.handleKey(key);
        if (!inputLocked && !keyHandled && !skipInput) {
            switch (state) {
                // Walking mode: the world-map picker takes keys first, then a battle, then the two
                // soft keys that open the menu; any other key moves the player.
                case STATE_WORLD:
                    if (inWorldMap) {
                        moveSelection(key);
                        break;
                    }
                    if (inBattle) {
                        game.battleView.handleKey(key);
                        return;
                    }
                    if (handleMenuKey(key)) {
                        return;
                    }
                    game.mapView.keyPressed(key);
                    break;

                case STATE_MENU:
                    // Inside a page, keys go to the handler for subState; with the tab row focused
                    // they go to moveMenuTab. Key pairs compare a digit key code with a game
                    // action: 50 (KEY_NUM2) with 1 (UP), 56 (KEY_NUM8) with 6 (DOWN), 52
                    // (KEY_NUM4) with 2 (LEFT), 54 (KEY_NUM6) with 5 (RIGHT) and 53 (KEY_NUM5)
                    // with 8 (FIRE).
                    if (cursorActive) {
                        if (subState == 0) {
                            // Status page: down opens the skill page for members with order 3 or
                            // more, and left and right step the member. listCursor stays within 0
                            // to memberCount - 1 and menuCursor moves with it. scrollDown records
                            // the direction so skipLockedSlot can jump over inactive slots on the
                            // next draw.
                            if (key == 56 || key == 6) {
                                if (GameConstants.order[menuCursor] >= 3) {
                                    subState = 8;
                                }
                            } else if (key == 52 || key == 2) {
                                scrollDown = false;
                                if (GameConstants.memberCount > 1 && listCursor > 0) {
                                    menuCursor--;
                                    listCursor--;
                                }
                            } else if (key == 54 || key == 5) {
                                scrollDown = true;
                                if (GameConstants.memberCount > 1 && listCursor < GameConstants.memberCount - 1) {
                                    listCursor++;
                                    menuCursor++;
                                }
                            } else if (key == backKey) {
                                resetMenuState();
                            }
                        } else if (subState == 1) {
                            // Equipment page. Outside equip mode, left moves from the member with
                            // order 1 to menuCursor 0 when slot 0 is active, and right moves from
                            // order 0 to menuCursor 1 when slot 1 is active. Up and down cycle
                            // slots 0 to 5 with wrap, or move in the bag list in equip mode.
                            // Confirm enters equip mode on bag category 1, or equips the selected
                            // item.
                            if (key == 52 || key == 2) {
                                if (!equipMode && GameConstants.active[0] != 0 && GameConstants.order[menuCursor] == 1) {
                                    menuCursor = 0;
                                }
                            } else if (key == 54 || key == 5) {
                                if (!equipMode) {
                                    if (GameConstants.active[1] != 0 && GameConstants.order[menuCursor] == 0) {
                                        menuCursor = 1;
                                    }
                                } else {
                                    game.textRenderer.open();
                                }
                            } else if (key == 50 || key == 1) {
                                if (!equipMode) {
                                    if (optionCursor > 0) {
                                        optionCursor--;
                                    } else {
                                        optionCursor = 5;
                                    }
                                } else {
                                    itemBag.moveUp(itemBag.cols);
                                    game.textRenderer.open();
                                }
                            } else if (key == 6 || key == 56) {
                                if (!equipMode) {
                                    if (optionCursor < 5) {
                                        optionCursor++;
                                    } else {
                                        optionCursor = 0;
                                    }
                                } else {
                                    itemBag.moveDown(itemBag.cols);
                                    game.textRenderer.open();
                                }
                            } else if (key == confirmKey || key == 53 || key == 8) {
                                if (!equipMode) {
                                    equipMode = true;
                                    itemBag.selectSlot(1);
                                    game.textRenderer.open();
                                } else {
                                    equipSelectedItem();
                                }
                            } else if (key == backKey) {
                                if (!equipMode) {
                                    resetMenuState();
                                } else {
                                    equipMode = false;
                                }
                            }
                        } else if (subState == 2) {
                            // Item page: up and down cycle the six categories and select each in
                            // the bag, or move within the grid; left and right cycle the three
                            // dialog options with wrap.
                            if (key == 50 || key == 1) {
                                if (!slotMode) {
                                    if (menuCursor > 0) {
                                        menuCursor--;
                                    } else {
                                        menuCursor = 5;
                                    }
                                    itemBag.selectSlot(menuCursor);
                                } else if (!subDialog) {
                                    game.textRenderer.open();
                                    itemBag.moveUp(itemBag.cols);
                                }
                            } else if (key == 56 || key == 6) {
                                if (!slotMode) {
                                    if (menuCursor < 5) {
                                        menuCursor++;
                                    } else {
                                        menuCursor = 0;
                                    }
                                    itemBag.selectSlot(menuCursor);
                                } else if (!subDialog) {
                                    game.textRenderer.open();
                                    itemBag.moveDown(itemBag.cols);
                                }
                            } else if (key == 52 || key == 2) {
                                if (subDialog) {
                                    if (optionCursor > 0) {
                                        optionCursor--;
                                    } else {
                                        optionCursor = 2;
                                    }
                                }
                            } else if (key == 54 || key == 5) {
                                if (subDialog) {
                                    if (optionCursor < 2) {
                                        optionCursor++;
                                    } else {
                                        optionCursor = 0;
                                    }
                                }
                            } else if (key == confirmKey || key == 53 || key == 8) {
                                // Confirm works through the steps. Outside the grid it enters the
                                // grid if the bag has items, else shows message 2. In the grid,
                                // categories 1, 2 and 5 do nothing, and category 3 jumps straight
                                // to the use page only for items 92 and 93. For categories 0 and 4
                                // it opens the dialog; then option 0 goes to the use page (9), 1
                                // drops the item and 2 closes the dialog.
                                if (!slotMode) {
                                    if (itemBag.count() > 0) {
                                        game.textRenderer.open();
                                        slotMode = true;
                                    } else {
                                        showMessageCode(2);
                                    }
                                } else if (menuCursor != 0 && menuCursor != 4) {
                                    if (menuCursor == 3) {
                                        int item = itemBag.getSelectedItem();
                                        if (item == 92 || item == 93) {
                                            game.textRenderer.open();
                                            subState = 9;
                                            subDialog = false;
                                            optionCursor = 0;
                                            slotMode = false;
                                            menuCursor = 0;
                                        }
                                    }
                                } else if (!subDialog && itemBag.count() > 0) {
                                    subDialog = true;
                                } else if (optionCursor == 0) {
                                    game.textRenderer.open();
                                    subState = 9;
                                    subDialog = false;
                                    optionCursor = 0;
                                    slotMode = false;
                                    menuCursor = 0;
                                } else if (optionCursor == 1) {
                                    // After a drop the category is selected again. If
                                    // itemBag.count() is still above 0 the grid keeps focus;
                                    // otherwise slotMode ends and focus returns to the categories.
                                    itemBag.dropSelected();
                                    itemBag.selectSlot(menuCursor);
                                    if (itemBag.count() > 0) {
                                        subDialog = false;
                                        optionCursor = 0;
                                        game.textRenderer.open();
                                    } else {
                                        subDialog = false;
                                        optionCursor = 0;
                                        slotMode = false;
                                    }
                                } else if (optionCursor == 2) {
                                    subDialog = false;
                                    optionCursor = 0;
                                }
                            } else if (key == backKey) {
                                if (!slotMode) {
                                    resetMenuState();
                                } else if (subDialog) {
                                    subDialog = false;
                                    optionCursor = 0;
                                } else {
                                    slotMode = false;
                                }
                            }
                        } else if (subState == 3) {
                            // Craft page: up and down move in the recipe grid or change the active
                            // digit. The ones digit stays between 1 and 9 and the others between 0
                            // and 9, so the quantity runs from 1 to 999.
                            if (key == 50 || key == 1) {
                                if (!recipeMode) {
                                    recipeBook.moveUp(recipeBook.cols);
                                    game.textRenderer.open();
                                } else if (digitCursor == 2) {
                                    if (onesDigit < 9) {
                                        onesDigit++;
                                    }
                                } else if (digitCursor == 1) {
                                    if (tensDigit < 9) {
                                        tensDigit++;
                                    }
                                } else if (digitCursor == 0 && hundredsDigit < 9) {
                                    hundredsDigit++;
                                }
                            } else if (key == 56 || key == 6) {
                                if (!recipeMode) {
                                    recipeBook.moveDown(recipeBook.cols);
                                    game.textRenderer.open();
                                } else if (digitCursor == 2) {
                                    if (onesDigit > 1) {
                                        onesDigit--;
                                    }
                                } else if (digitCursor == 1) {
                                    if (tensDigit > 0) {
                                        tensDigit--;
                                    }
                                } else if (digitCursor == 0 && hundredsDigit > 0) {
                                    hundredsDigit--;
                                }
                            } else if (key == 52 || key == 2) {
                                if (digitCursor > 0) {
                                    digitCursor--;
                                }
                            } else if (key == 54 || key == 5) {
                                if (digitCursor < 2) {
                                    digitCursor++;
                                }
                            } else if (key == confirmKey || key == 53 || key == 8) {
                                // The first confirm enters recipe mode. In recipe mode confirm
                                // checks bag room before materials, reporting message 7 or 9. On
                                // success it adds the product, consumes the materials, resets the
                                // quantity to 001 and selects bag category 3.
                                if (!recipeMode) {
                                    recipeMode = true;
                                } else {
                                    int amount = hundredsDigit * 100 + tensDigit * 10 + onesDigit;
                                    if (recipeBook.hasRoom(itemBag, recipeBook.selectedRecipe(), amount)) {
                                        if (recipeBook.hasMaterials(itemBag, recipeBook.selectedRecipe(), amount)) {
                                            showMessageCode(8);
                                            itemBag.addItem(recipeBook.valueAt(recipeBook.selectedRecipe(), 1), amount);
                                            recipeBook.consumeMaterials(itemBag, recipeBook.selectedRecipe(), amount);
                                            hundredsDigit = 0;
                                            tensDigit = 0;
                                            onesDigit = 1;
                                            digitCursor = 2;
                                            recipeMode = false;
                                            itemBag.selectSlot(3);
                                            // During task 11 in scene 29, crafting an item that
                                            // has a SlotStore entry runs that entry's script and
                                            // scene, calls SlotStore.complete(0) and turns the
                                            // guide arrow back on.
                                            int task = 0;
                                            for (int j = 0; j < SlotStore.count(); j++) {
                                                if (SlotStore.typeAt(j) == 0) {
                                                    task = SlotStore.valueAt(j);
                                                }
                                            }
                                            if (task == 11 && sceneId == 29) {
                                                int found = SlotStore.find(recipeBook.valueAt(recipeBook.selectedRecipe(), 1));
                                                if (found >= 0) {
                                                    game.resources.loadScript(SlotStore.plotAt(found));
                                                    game.resources.runScene(SlotStore.sceneAt(found));
                                                    SlotStore.complete(0);
                                                    pathfinder.setEnabled(true);
                                                }
                                            }
                                        } else {
                                            showMessageCode(9);
                                        }
                                    } else {
                                        showMessageCode(7);
                                    }
                                }
                            } else if (key == backKey) {
                                if (!recipeMode) {
                                    resetMenuState();
                                } else {
                                    recipeMode = false;
                                }
                            }
                        } else if (subState == 4) {
                            // Party page: left and right toggle between the fight and wait
                            // options, and up and down cycle members with wrap when at least one
                            // exists.
                            if (key == 52 || key == 2) {
                                if (subDialog) {
                                    optionCursor--;
                                    if (optionCursor < 0) {
                                        optionCursor = 1;
                                    }
                                }
                            } else if (key == 54 || key == 5) {
                                if (subDialog) {
                                    optionCursor++;
                                    if (optionCursor > 1) {
                                        optionCursor = 0;
                                    }
                                }
                            } else if (key == 50 || key == 1) {
                                if (!subDialog && GameConstants.memberCount > 0) {
                                    if (menuCursor > 0) {
                                        menuCursor--;
                                    } else {
                                        menuCursor = (byte) (GameConstants.memberCount - 1);
                                    }
                                }
                            } else if (key == 56 || key == 6) {
                                if (!subDialog && GameConstants.memberCount > 0) {
                                    if (menuCursor < GameConstants.memberCount - 1) {
                                        menuCursor++;
                                    } else {
                                        menuCursor = 0;
                                    }
                                }
                            } else if (key == confirmKey || key == 53 || key == 8) {
                                if (!subDialog) {
                                    subDialog = true;
                                    game.textRenderer.open();
                                } else {
                                    // The list is rebuilt here the same way as in drawPartyScreen,
                                    // so menuCursor indexes the same compacted list the page
                                    // shows.
                                    int n = 0;
                                    int members[] = {-1, -1, -1, -1, -1, -1, -1, -1};
                                    for (int j = 0; j < GameConstants.active.length; j++) {
                                        if (GameConstants.active[j] != 0) {
                                            members[n] = GameConstants.order[j];
                                            n++;
                                        }
                                    }
                                    // Fight moves a waiting member (active 1) to fighting (2)
                                    // while fewer than three are fighting, otherwise it shows
                                    // message 14. Wait moves a fighting member back to 1 and
                                    // lowers partySize, except at list position 0, which shows
                                    // message 21 and closes the dialog. Wait on a member that is
                                    // already waiting does nothing.
                                    if (optionCursor == 0) {
                                        if (GameConstants.partySize < 3 && GameConstants.active[members[menuCursor]] == 1) {
                                            GameConstants.partySize++;
                                            GameConstants.active[members[menuCursor]] = 2;
                                            showMessageCode(13);
                                        } else {
                                            showMessageCode(14);
                                        }
                                    } else if (GameConstants.active[members[menuCursor]] == 2) {
                                        if (menuCursor == 0) {
                                            showMessageCode(21);
                                            subDialog = false;
                                            return;
                                        }
                                        GameConstants.partySize--;
                                        GameConstants.active[members[menuCursor]] = 1;
                                        showMessageCode(13);
                                    }
                                }
                            } else if (key == backKey) {
                                if (!subDialog) {
                                    resetMenuState();
                                } else {
                                    subDialog = false;
                                }
                            }
                        } else if (subState == 5) {
                            // Mission page: the list wraps over missionCount entries, confirm
                            // opens the detail, and back closes it or leaves the page.
                            if (key == 50 || key == 1) {
                                if (!subDialog) {
                                    if (menuCursor > 0) {
                                        menuCursor--;
                                    } else {
                                        menuCursor = (byte) (GameConstants.missionCount - 1);
                                    }
                                }
                            } else if (key == 56 || key == 6) {
                                if (!subDialog) {
                                    if (menuCursor < GameConstants.missionCount - 1) {
                                        menuCursor++;
                                    } else {
                                        menuCursor = 0;
                                    }
                                }
                            } else if (key == confirmKey || key == 53 || key == 8) {
                                if (!subDialog) {
                                    subDialog = true;
                                    game.textRenderer.open();
                                }
                            } else if (key == backKey) {
                                if (!subDialog) {
                                    resetMenuState();
                                } else {
                                    subDialog = false;
                                }
                            }
                        } else if (subState == 6) {
                            if (key == 50 || key == 1) {
                                if (menuCursor > 0) {
                                    menuCursor--;
                                } else {
                                    menuCursor = 2;
                                }
                            } else if (key == 56 || key == 6) {
                                if (menuCursor < 2) {
                                    menuCursor++;
                                } else {
                                    menuCursor = 0;
                                }
                            } else if (key == confirmKey || key == 53 || key == 8) {
                                // Each option moves GameCanvas.state to 4 for the purchase flow
                                // with the matching subChoice, unless its record already holds the
                                // bought value, which shows message 31. Option 0 checks choiceD,
                                // option 1 choiceC and option 2 choiceB.
                                if (menuCursor == 0) {
                                    if (choiceD != 2) {
                                        GameCanvas.state = 4;
                                        game.gameState.softKeyPhase = 0;
                                        game.gameState.subChoice = 1;
                                    } else {
                                        showMessageCode(31);
                                    }
                                } else if (menuCursor == 1) {
                                    if (choiceC != 3) {
                                        GameCanvas.state = 4;
                                        game.gameState.softKeyPhase = 0;
                                        game.gameState.subChoice = 2;
                                    } else {
                                        showMessageCode(31);
                                    }
                                } else if (menuCursor == 2) {
                                    if (choiceB != 1) {
                                        GameCanvas.state = 4;
                                        game.gameState.softKeyPhase = 0;
                                        game.gameState.subChoice = 3;
                                    } else {
                                        showMessageCode(31);
                                    }
                                }
                            } else if (key == backKey) {
                                resetMenuState();
                            }
                        } else if (subState == 7) {
                            // System page: up and down cycle the six entries unless a panel is
                            // open. With the help panel open they scroll its text, and with the
                            // music panel open they do nothing.
                            if (key == 50 || key == 1) {
                                if (!infoPanel && !musicPanel) {
                                    if (!subDialog) {
                                        if (menuCursor > 0) {
                                            menuCursor--;
                                        } else {
                                            menuCursor = 5;
                                        }
                                    }
                                } else if (infoPanel) {
                                    game.textRenderer.scrollUp();
                                }
                            } else if (key == 56 || key == 6) {
                                if (!infoPanel && !musicPanel) {
                                    if (!subDialog) {
                                        if (menuCursor < 5) {
                                            menuCursor++;
                                        } else {
                                            menuCursor = 0;
                                        }
                                    }
                                } else if (infoPanel) {
                                    game.textRenderer.scrollDown();
                                }
                            } else if (key == confirmKey || key == 53 || key == 8) {
                                if (menuCursor == 0) {
                                    clearMenuKey();
                                } else if (menuCursor == 1) {
                                    // Saving is refused in stages 48 and 49, in scenes 2 and 29,
                                    // and wherever the player view reports that it cannot save.
                                    // All of these show message 25, as does a failed write.
                                    if (stageId >= 48 && stageId < 50 && stageId != 68 || sceneId == 2 || sceneId == 29
                                            || !game.mapView.canSave()) {
                                        showMessageCode(25);
                                    } else {
                                        skipInput = true;
                                        if (saveManager.saveGame(0)) {
                                            lastChoice = 1;
                                            showMessageCode(18);
                                        } else {
                                            showMessageCode(25);
                                        }
                                        skipInput = false;
                                    }
                                } else if (menuCursor == 2) {
                                    // Loading needs a save made this session (lastChoice is set on
                                    // save) and is refused in scene 2. loadRequested makes updateWorld
                                    // reload the save and put the player at the saved start tile.
                                    if (lastChoice != -1 && sceneId != 2) {
                                        // The player view is moved to its saved position and
                                        // refreshed, the menu is reset, and the covering fade runs
                                        // before updateWorld performs the reload.
                                        game.mapView.setPosition(game.mapView.savedX, game.mapView.savedY, 0);
                                        game.mapView.moveState = 0;
                                        game.mapView.update();
                                        resetMenuState();
                                        startFadeToPlay();
                                        if (!loadRequested) {
                                            loadRequested = true;
                                        }
                                    } else {
                                        showMessageCode(27);
                                    }
                                } else if (menuCursor == 3) {
                                    if (!infoPanel) {
                                        infoPanel = true;
                                        game.textRenderer.open();
                                    }
                                } else if (menuCursor == 4) {
                                    // The first confirm opens the music panel, and each further
                                    // confirm toggles GameCanvas.musicEnabled.
                                    if (!musicPanel) {
                                        musicPanel = true;
                                    } else {
                                        GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
                                    }
                                } else if (menuCursor == 5) {
                                    // 126 is the quit confirmation screen, whose keys go to
                                    // handleSystemKey.
                                    state = 126;
                                }
                            } else if (key == backKey) {
                                if (!subDialog) {
                                    if (!infoPanel && !musicPanel) {
                                        resetMenuState();
                                    } else if (infoPanel) {
                                        infoPanel = false;
                                    } else if (musicPanel) {
                                        musicPanel = false;
                                    }
                                } else {
                                    subDialog = false;
                                }
                            }
                        } else if (subState == 8) {
                            // Skill page: up returns to status, and back leaves through
                            // resetMenuState.
                            if (key == 50 || key == 1) {
                                subState = 0;
                            } else if (key == backKey) {
                                resetMenuState();
                            }
                        } else if (subState == 9) {
                            // Use page: up and down step the target member the way left and right
                            // do on the status page, and confirm applies the selected item to that
                            // member.
                            if (key == 50 || key == 1) {
                                scrollDown = false;
                                if (GameConstants.memberCount > 1 && listCursor > 0) {
                                    menuCursor--;
                                    listCursor--;
                                }
                            } else if (key == 56 || key == 6) {
                                scrollDown = true;
                                if (GameConstants.memberCount > 1 && listCursor < GameConstants.memberCount - 1) {
                                    listCursor++;
                                    menuCursor++;
                                }
                            } else if (key == confirmKey || key == 53 || key == 8) {
                                useItemOnMember();
                            } else if (key == backKey) {
                                resetMenuState();
                            }
                        }
                        break;
                    }
                    moveMenuTab(key);
                    break;

                case STATE_SHOP:
                    // Shop: right is tested before the main chain and moves the digit cursor only
                    // while quantity entry is open. Unlike crafting, down can take the ones digit
                    // to 0, and confirm on a quantity of 0 returns without a message and leaves
                    // entry open.
                    if ((key == 54 || key == 5) && cursorActive && digitCursor < 2) {
                        digitCursor++;
                    }
                    if (key == 52 || key == 2) {
                        if (cursorActive && digitCursor > 0) {
                            digitCursor--;
                        }
                    } else if (key == 50 || key == 1) {
                        if (!cursorActive) {
                            shopStock.moveUp(recipeBook.cols);
                            game.textRenderer.open();
                        } else if (digitCursor == 2) {
                            if (onesDigit < 9) {
                                onesDigit++;
                            }
                        } else if (digitCursor == 1) {
                            if (tensDigit < 9) {
                                tensDigit++;
                            }
                        } else if (digitCursor == 0 && hundredsDigit < 9) {
                            hundredsDigit++;
                        }
                    } else if (key == 56 || key == 6) {
                        if (!cursorActive) {
                            shopStock.moveDown(recipeBook.cols);
                            game.textRenderer.open();
                        } else if (digitCursor == 2) {
                            if (onesDigit > 0) {
                                onesDigit--;
                            }
                        } else if (digitCursor == 1) {
                            if (tensDigit > 0) {
                                tensDigit--;
                            }
                        } else if (digitCursor == 0 && hundredsDigit > 0) {
                            hundredsDigit--;
                        }
                    } else if (key == confirmKey || key == 53 || key == 8) {
                        // The first confirm opens quantity entry at 001. The second buys through
                        // shopStock.canBuy and buy, shows message 16 or 20, and closes entry
                        // either way.
                        if (!cursorActive) {
                            tensDigit = 0;
                            hundredsDigit = 0;
                            onesDigit = 1;
                            digitCursor = 2;
                            cursorActive = true;
                        } else {
                            int amount = hundredsDigit * 100 + tensDigit * 10 + onesDigit;
                            if (amount == 0) {
                                return;
                            }
                            if (shopStock.canBuy(amount, 100)) {
                                shopStock.buy(itemBag, amount, 100);
                                showMessageCode(16);
                            } else {
                                showMessageCode(20);
                            }
                            cursorActive = false;
                        }
                    }
                    // Back outside quantity entry releases the stock, drops it and returns to
                    // walking; inside entry it only closes entry.
                    if (key == backKey) {
                        if (!cursorActive) {
                            shopStock.release();
                            shopStock = null;
                            resetMenuState();
                            clearMenuKey();
                            break;
                        }
                        cursorActive = false;
                    }
                    break;

                case STATE_RECRUIT:
                    // Recruit page: left and right cycle the two confirm buttons at any time. Up
                    // and down cycle the four candidates with wrap while the box is closed, and
                    // step the buttons without wrap while it is open.
                    if (key == 52 || key == 2) {
                        if (optionCursor > 0) {
                            optionCursor--;
                        } else {
                            optionCursor = 1;
                        }
                    } else if (key == 54 || key == 5) {
                        if (optionCursor < 1) {
                            optionCursor++;
                        } else {
                            optionCursor = 0;
                        }
                    } else if (key == 50 || key == 1) {
                        if (!subDialog) {
                            game.textRenderer.open();
                            if (menuCursor > 0) {
                                menuCursor--;
                            } else {
                                menuCursor = 3;
                            }
                        } else if (optionCursor > 0) {
                            optionCursor--;
                        }
                    } else if (key == 56 || key == 6) {
                        if (!subDialog) {
                            game.textRenderer.open();
                            if (menuCursor < 3) {
                                menuCursor++;
                            } else {
                                menuCursor = 0;
                            }
                        } else if (optionCursor < 1) {
                            optionCursor++;
                        }
                    } else if (key == confirmKey || key == 53 || key == 8) {
                        if (!subDialog) {
                            subDialog = true;
                            game.textRenderer.open();
                        } else if (optionCursor == 0) {
                            // Recruiting costs 200 money. A new candidate (active 0) raises
                            // memberCount, and one that is fighting (2) lowers partySize because
                            // it becomes waiting. In every case active becomes 1, the unit is set
                            // up and its stats are recomputed, and the money is taken last.
                            if (itemBag.getMoney() >= 200) {
                                if (GameConstants.active[3 + menuCursor] == 0) {
                                    GameConstants.memberCount++;
                                } else if (GameConstants.active[3 + menuCursor] == 2) {
                                    GameConstants.partySize--;
                                }
                                GameConstants.active[3 + menuCursor] = 1;
                                player.setupUnit(menuCursor);
                                recomputeStats(3 + menuCursor);
                                showMessageCode(15);
                                subDialog = false;
                                optionCursor = 0;
                                menuCursor = 0;
                                game.textRenderer.open();
                                itemBag.setMoney(itemBag.getMoney() - 200);
                            } else {
                                showMessageCode(20);
                            }
                        } else {
                            game.textRenderer.open();
                            subDialog = false;
                            optionCursor = 0;
                        }
                    } else if (key == backKey) {
                        // Back with the box closed goes straight to walking without calling
                        // resetMenuState.
                        if (!subDialog) {
                            state = STATE_WORLD;
                            menuCursor = 0;
                        } else {
                            game.textRenderer.open();
                            subDialog = false;
                            optionCursor = 0;
                            menuCursor = 0;
                        }
                    }
                    break;

                case STATE_SELL:
                    // Sell page: up and down cycle the five categories, move in the grid, or
                    // change the active digit once the quantity box is open. All three digits
                    // range from 0 to 9 here.
                    if (key == 50 || key == 1) {
                        if (!slotMode) {
                            if (menuCursor > 0) {
                                menuCursor--;
                            } else {
                                menuCursor = 4;
                            }
                            itemBag.selectSlot(menuCursor);
                        } else if (!subDialog) {
                            game.textRenderer.open();
                            itemBag.moveUp(itemBag.cols);
                        } else if (digitCursor == 2) {
                            if (onesDigit < 9) {
                                onesDigit++;
                            }
                        } else if (digitCursor == 1) {
                            if (tensDigit < 9) {
                                tensDigit++;
                            }
                        } else if (digitCursor == 0 && hundredsDigit < 9) {
                            hundredsDigit++;
                        }
                    } else if (key == 56 || key == 6) {
                        if (!slotMode) {
                            if (menuCursor < 4) {
                                menuCursor++;
                            } else {
                                menuCursor = 0;
                            }
                            itemBag.selectSlot(menuCursor);
                        } else if (!subDialog) {
                            game.textRenderer.open();
                            itemBag.moveDown(itemBag.cols);
                        } else if (digitCursor == 2) {
                            if (onesDigit > 0) {
                                onesDigit--;
                            }
                        } else if (digitCursor == 1) {
                            if (tensDigit > 0) {
                                tensDigit--;
                            }
                        } else if (digitCursor == 0 && hundredsDigit > 0) {
                            hundredsDigit--;
                        }
                    } else if (key == 52 || key == 2) {
                        if (subDialog && digitCursor > 0) {
                            digitCursor--;
                        }
                    } else if (key == 54 || key == 5) {
                        if (subDialog && digitCursor < 2) {
                            digitCursor++;
                        }
                    } else if (key == confirmKey || key == 53 || key == 8) {
                        if (!slotMode) {
                            if (itemBag.count() > 0) {
                                game.textRenderer.open();
                                slotMode = true;
                            } else {
                                showMessageCode(2);
                            }
                        } else {
                            // The first confirm in the grid opens the quantity box at 000. With an
                            // empty category, focus returns to the category list. Otherwise it
                            // sells when 0 < quantity <= the selected stack count, through
                            // shopStock.sell, with message 16, and shows message 32 if not.
                            // Example: a stack of 5 accepts 1 to 5 and refuses 0 or 6.
                            if (!subDialog && itemBag.count() > 0) {
                                subDialog = true;
                                onesDigit = 0;
                                tensDigit = 0;
                                hundredsDigit = 0;
                                digitCursor = 2;
                            } else if (itemBag.count() <= 0) {
                                slotMode = false;
                                menuCursor = 0;
                            } else {
                                int amount = hundredsDigit * 100 + tensDigit * 10 + onesDigit;
                                if (amount <= itemBag.selectedCount() && amount > 0) {
                                    shopStock.sell(itemBag, amount, 50);
                                    showMessageCode(16);
                                    subDialog = false;
                                    optionCursor = 0;
                                    itemBag.selectSlot(menuCursor);
                                } else {
                                    showMessageCode(32);
                                }
                            }
                            game.textRenderer.open();
                        }
                    } else if (key == backKey) {
                        // Back steps out one level at a time: the quantity box, then the grid,
                        // then the shop itself, which also releases the stock.
                        if (!slotMode) {
                            resetMenuState();
                            shopStock.release();
                            shopStock = null;
                            clearMenuKey();
                        } else if (subDialog) {
                            subDialog = false;
                            optionCursor = 0;
                        } else {
                            slotMode = false;
                        }
                    }
                    break;

                case 126:
                    handleSystemKey(key);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Quit confirmation: two centred lines and soft-key labels in the bottom corners. The right
     * label is right-aligned by measuring its width with the current font.
     */
    public void drawExitScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        g.setColor(0xffffff);
        g.drawString("退出游戏", game.screenWidth >> 1, (game.screenHeight >> 1) - 20, 17);
        g.drawString("返回主菜单", game.screenWidth >> 1, (game.screenHeight >> 1) + 20, 17);
        g.drawString("确定", 2, game.screenHeight - 25, 0);
        g.drawString("返回", game.screenWidth - 2 - g.getFont().stringWidth("返回"), game.screenHeight - 25, 0);
    }

    /**
     * Uses the raw soft-key codes rather than confirmKey and backKey. -6 resets the menu and
     * starts the transition to GameCanvas.STATE_MENU, and -7 returns to the in-game menu.
     */
    public void handleSystemKey(int key) {
        if (key == -6) {
            resetMenuState();
            GameCanvas.beginTransition(GameCanvas.STATE_MENU);
        } else if (key == -7) {
            state = STATE_MENU;
        }
    }

    //按键松开
    public void handleKeyRelease(int key) {
        // Only walking mode forwards releases, to mapView.keyReleased; the world map and the other
        // modes ignore them.
        if (!inputLocked && !keyHandled) {
            switch (state) {
                case STATE_WORLD:
                    if (!inWorldMap) {
                        game.mapView.keyReleased(key);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Keys for the purchase flow that drawLoadScreen draws. In phase 0, up and down scroll the
     * text. Confirm calls settings.setChoice(subChoice, 0) every time and moves to phase 1 once
     * the text is fully shown, and back leaves through resetToWorld. In phase 1, handleTransition
     * decides when the flow ends.
     */
    public void handleMessageKey(int i) {
        switch (softKeyPhase) {
            case 0:
                if (i == 50 || i == 1) {
                    game.textRenderer.scrollUp();
                } else if (i == 56 || i == 6) {
                    game.textRenderer.scrollDown();
                } else if (i == confirmKey) {
                    if (game.textRenderer.isDone()) {
                        softKeyPhase = 1;
                    }
                    game.settings.setChoice(subChoice, 0);
                } else if (i == backKey) {
                    resetToWorld();
                }
                break;

            case 1:
                if (handleTransition(i)) {
                    resetToWorld();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Steps of game.settings. At step 1, confirm moves to confirmStep and back ends the flow. At
     * step 3, confirm calls confirm, and back cancels and ends the flow. At step 5, confirm ends
     * it. Returns true only when the caller should leave the flow.
     */
    private boolean handleTransition(int i) {
        switch (game.settings.step) {
            case 1:
                if (i == confirmKey) {
                    game.settings.step = game.settings.confirmStep;
                } else if (i == backKey) {
                    return true;
                }
                break;

            case 3:
                if (i == confirmKey) {
                    game.settings.confirm();
                } else if (i == backKey) {
                    game.settings.cancel();
                    return true;
                }
                break;

            case 5:
                if (i == confirmKey) {
                    return true;
                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Clears the purchase flow fields, sets GameCanvas.state to 3 and reopens the text renderer.
     */
    private void resetToWorld() {
        subChoice = 0;
        softKeyPhase = 0;
        GameCanvas.state = 3;
        game.textRenderer.open();
    }

    public void onKeyIgnored(int key) {
    }

    public void onUnusedAxis(int x, int y) {
    }

    public void onUnusedDrag(int x, int y) {
    }

    public void onUnusedPress(int x, int y) {
    }

    public void onUnusedRelease(int x, int y) {
    }

    //菜单页签切换
    public void moveMenuTab(int key) {
        // tabIndex wraps over the tabs in MENU_TABS. Every key, confirm included, then sets
        // subState from the tab, so the sub-state always matches the highlighted tab.
        byte lastTab = (byte) (GameUtils.MENU_TABS.length - 1);
        // Example with L tabs: left at tab 0 goes to L - 1, and right at L - 1 goes to 0. Confirm
        // stores the current page in savedSub before focus moves into it, and back returns to
        // walking through clearMenuKey.
        if (key == 52 || key == 2) {
            if (tabIndex > 0) {
                tabIndex--;
            } else {
                tabIndex = lastTab;
            }
        } else if (key == 54 || key == 5) {
            if (tabIndex < lastTab) {
                tabIndex++;
            } else {
                tabIndex = 0;
            }
        } else if (key == confirmKey || key == 53 || key == 8) {
            cursorActive = true;
            game.textRenderer.open();
            savedSub = subState;
        } else if (key == backKey) {
            clearMenuKey();
        }
        subState = (byte) GameUtils.MENU_TABS[tabIndex];
    }

    public void onPhaseChange(byte phase, int i) {
        // Phase 1 zeroes the scroller's offset and speed on both axes.
        if (phase == 1) {
            game.scroller.scrollX = 0;
            game.scroller.scrollY = 0;
            game.scroller.scrollSpeedX = 0;
            game.scroller.scrollSpeedY = 0;
        }
    }

    /**
     * Paints by state, then the shared fade overlay, then advances frameCounter. The battle and
     * walking branches add the message popup. The shop, recruit and sell screens add the message,
     * the script blink layer and the soft-key labels.
     */
    public void paint(Graphics g) {
        game.drawBackground(g);
        switch (state) {
            case STATE_WORLD:
                game.drawBackground(g);
                if (inWorldMap) {
                    drawWorldMap(g);
                    drawMessage(g);
                } else if (inBattle) {
                    game.battleView.paint(g);
                    menuLayer.draw(g);
                    drawMessage(g);
                    // drawBlockFadeIn sets battleFadeOut; drawFadeOutBlocks shrinks the squares
                    // and clears it.
                    if (battleFadeOut) {
                        drawFadeOutBlocks(g);
                    }
                } else {
                    // resumeFlag is consumed on the next world frame: it turns musicEnabled on once
                    // and then clears itself.
                    if (game.gameState.resumeFlag) {
                        GameCanvas.musicEnabled = true;
                        game.gameState.resumeFlag = false;
                    }
                    drawWorld(g);
                    // The HUD soft-key images and the message popup are skipped while a script is
                    // busy.
                    if (!ResourceBundle.busy) {
                        drawHudBars(g);
                    }
                    if (battleFadeOut) {
                        drawFadeOutBlocks(g);
                    }
                }
                hudLayer.draw(g);
                game.resources.paintBlink(g);
                break;

            case STATE_MENU:
                drawMenuScene(g);
                drawMessage(g);
                break;

            case STATE_CLEAR:
                clearMenuState(g);
                break;

            case STATE_FADE_OUT:
                drawTransition(g);
                break;

            case STATE_FADE_IN:
                if (!battleFadeOut) {
                    drawBlockFadeIn(g);
                }
                break;

            case STATE_SHOP:
                drawShopScreen(g);
                drawMessage(g);
                game.resources.paintBlink(g);
                drawButtons(g, 0);
                break;

            case STATE_RECRUIT:
                drawRecruitScreen(g);
                drawBorder(g);
                drawMessage(g);
                drawButtons(g, 0);
                game.resources.paintBlink(g);
                break;

            case STATE_SELL:
                drawSellScreen(g);
                drawBorder(g);
                drawMessage(g);
                drawButtons(g, 0);
                game.resources.paintBlink(g);
                break;

            case 126:
                drawExitScreen(g);
                break;

            default:
                break;
        }
        // The fade is drawn last so it covers every layer. frameCounter advances after it, so all
        // drawing in one frame uses the same blink value.
        drawFade(g);
        frameCounter++;
        if (frameCounter == 100) {
            frameCounter = 0;
        }
    }

    public void startFadeOut() {
        // Starts the reveal; style 0 begins with full 16-pixel squares that cover the screen.
        // Trace: squares of 16 are drawn while fadeTick runs 0 to 11, then 14, 12 and so on down
        // to 2, and fading ends on the frame after fadeStep reaches 0, 20 frames in all.
        fading = true;
        fadeStep = 16;
        fadeTick = 0;
        if (fadeStyle == 1) {
            fadeStep = 32;
        }
    }

    public void startFadeIn() {
        fadeStep = 0;
        fading = false;
        // Entering state 3 makes paint run drawTransition. fadeNext is the state handed to
        // GameCanvas.beginTransition once the screen is black: 2 here, 3 in startFadeToPlay.
        state = STATE_FADE_OUT;
        fadeNext = GameCanvas.STATE_MENU;
    }

    public void startFadeToPlay() {
        // Same as startFadeIn, but hands GameCanvas.STATE_PLAY over when the cover completes.
        fadeStep = 0;
        fading = false;
        state = STATE_FADE_OUT;
        fadeNext = GameCanvas.STATE_PLAY;
    }

    public void startBattleFade() {
        // Covers the screen through state 4. fadeTick is not reset here, so the shrink that
        // follows in the walking view starts at once unless fadeTick is still 10 or lower.
        state = STATE_FADE_IN;
        battleFadeOut = false;
        fadeStep = 0;
        fading = false;
    }

    public void endBattle() {
        // Leaves the battle through the same cover and reveal as startBattleFade, frees the battle
        // view and runs any script for the current stage and scene pair.
        inBattle = false;
        state = STATE_FADE_IN;
        battleFadeOut = false;
        fadeStep = 0;
        fading = false;
        game.battleView.releaseBattle();
        checkEndingTrigger();
    }

    private void drawFade(Graphics g) {
        // Runs only while fading, and after the state's own drawing, so its shapes lie over
        // everything.
        if (!fading) {
            return;
        }
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        g.setColor(0);
        switch (fadeStyle) {
            case 0:
                drawFadeBlocks(g);
                break;

            case 1:
                drawWipeOut(g);
                break;

            default:
                break;
        }
    }

    private void drawFadeBlocks(Graphics g) {
        // Squares are centred on each 16-pixel cell at 8 + 16 i, so with side 16 they tile the
        // screen. The loops include the index screen size / 16, so a partial cell at the right or
        // bottom edge is covered too.
        for (int i = 0; i <= game.screenWidth / 16; i++) {
            for (int j = 0; j <= game.screenHeight / 16; j++) {
                g.fillRect((8 + i * 16) - fadeStep / 2, (8 + j * 16) - fadeStep / 2, fadeStep, fadeStep);
            }
        }
        // Example: at fadeStep 10 each square spans 5 pixels either side of its centre, leaving
        // 6-pixel gaps between squares.
        if (fadeTick > 10) {
            fadeStep -= 2;
        }
        if (fadeStep < 0) {
            fadeStep = 0;
            fading = false;
        }
        fadeTick++;
    }

    private void drawWipeOut(Graphics g) {
        // Stripes come from the right: stripe i starts at screenW - 16 (i + 1) with width fadeStep
        // - i and is drawn only while fadeStep - 8 > i. Example: fadeStep 12 draws stripes 0 to 3
        // with the rightmost 12 pixels wide, so the leftmost stripes vanish first as fadeStep
        // falls.
        for (int i = 0; i < game.screenWidth / 16; i++) {
            if (fadeStep - 8 > i) {
                g.fillRect(game.screenWidth - i * 16 - 16, 0, fadeStep - i, game.screenHeight);
            }
        }

        if (fadeTick > 10) {
            fadeStep--;
        }
        if (fadeStep <= 0) {
            fading = false;
        }
        fadeTick++;
    }

    private void drawFadeOutBlocks(Graphics g) {
        // Shrinks the squares left by drawBlockFadeIn, starting from whatever fadeStep it ended
        // on, and clears battleFadeOut when they reach 0.
        g.setColor(0);
        for (int i = 0; i <= game.screenWidth / 16; i++) {
            for (int j = 0; j <= game.screenHeight / 16; j++) {
                g.fillRect((8 + i * 16) - fadeStep / 2, (8 + j * 16) - fadeStep / 2, fadeStep, fadeStep);
            }
        }

        if (fadeTick > 10) {
            fadeStep -= 2;
        }
        if (fadeStep <= 0) {
            fading = false;
            battleFadeOut = false;
        }
        fadeTick++;
    }

    private void drawTransition(Graphics g) {
        // Runs on every STATE_FADE_OUT frame, whether or not fading is set.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        g.setColor(0);
        switch (fadeStyle) {
            case 0:
                drawFadeInBlocks(g);
                break;

            case 1:
                drawWipeIn(g);
                break;

            default:
                break;
        }
    }

    private void drawFadeInBlocks(Graphics g) {
        // Grows squares through sizes 0, 2 and so on up to 16. After the frame drawn at 16,
        // fadeStep passes 16, so the cover completes in nine frames and fadeNext goes to
        // GameCanvas.beginTransition.
        for (int i = 0; i <= game.screenWidth / 16; i++) {
            for (int j = 0; j <= game.screenHeight / 16; j++) {
                g.fillRect((8 + i * 16) - fadeStep / 2, (8 + j * 16) - fadeStep / 2, fadeStep, fadeStep);
            }
        }
        fadeStep += 2;
        if (fadeStep > 16) {
            fadeStep = 0;
            fading = false;
            GameCanvas.beginTransition((byte) fadeNext);
        }
    }

    private void drawWipeIn(Graphics g) {
        // Grows the stripes by one pixel per frame. At 32 it resets and starts the transition to
        // fadeNext.
        for (int i = 0; i < game.screenWidth / 16; i++) {
            if (fadeStep - 8 > i) {
                g.fillRect(game.screenWidth - i * 16 - 16, 0, fadeStep - i, game.screenHeight);
            }
        }
        fadeStep++;
        if (fadeStep >= 32) {
            fadeStep = 0;
            fading = false;
            GameCanvas.beginTransition((byte) fadeNext);
        }
    }

    private void drawBlockFadeIn(Graphics g) {
        // Grows squares by 2 from 0 and keeps drawing past 16, so the screen is black long before
        // the 16th frame takes fadeStep to 32. It then sets battleFadeOut and returns to
        // STATE_WORLD, and drawFadeOutBlocks shrinks from that 32.
        for (int i = 0; i <= game.screenWidth / 16; i++) {
            for (int j = 0; j <= game.screenHeight / 16; j++) {
                g.fillRect((8 + i * 16) - fadeStep / 2, (8 + j * 16) - fadeStep / 2, fadeStep, fadeStep);
            }
        }
        fadeStep += 2;
        if (fadeStep >= 32) {
            battleFadeOut = true;
            state = STATE_WORLD;
        }
    }

    //大地图
    public void drawWorldMap(Graphics g) {
        // Draws the map, the marker at the selected place and the name box in the bottom right
        // corner.
        if (!inWorldMap) {
            return;
        }
        g.drawImage(worldMapImages[0], 0, 0, 0);
        g.drawImage(worldMapImages[1], placeCoords[0][placeCursor], placeCoords[1][placeCursor] - 10, 3);
        GameUtils.drawFrame(g, 12034702, game.screenWidth - 95, game.screenHeight - 32, 100, 32, worldMapImages[3], worldMapImages[2]);
        g.setColor(0);
        g.drawString((new StringBuffer()).append("").append(placeNames[placeCursor]).toString(), game.screenWidth - 48, game.screenHeight - 25, 17);
    }

    public void moveSelection(int key) {
        // Directions follow the navTable columns: up 0, down 1, left 2, right 3. FIRE or key 5
        // enters the place unless it is locked.
        if (key == 50 || key == 1) {
            if (navTable[placeCursor][0] != -1) {
                placeCursor = navTable[placeCursor][0];
            }
        } else if (key == 56 || key == 6) {
            if (navTable[placeCursor][1] != -1) {
                placeCursor = navTable[placeCursor][1];
            }
        } else if (key == 52 || key == 2) {
            if (navTable[placeCursor][2] != -1) {
                placeCursor = navTable[placeCursor][2];
            }
        } else if (key == 54 || key == 5) {
            if (navTable[placeCursor][3] != -1) {
                placeCursor = navTable[placeCursor][3];
            }
        } else if (key == 53 || key == 8) {
            // Locations with placeLocked 1 cannot be entered. Only index 0 starts unlocked.
            if (placeLocked[placeCursor] != 1) {
                inWorldMap = false;
                enterSelectedPlace();
                // The guide target moves to the new place, except during task 11, when the
                // pathfinder keeps its current target.
                int task = 0;
                for (int k = 0; k < SlotStore.count(); k++) {
                    if (SlotStore.typeAt(k) == 0) {
                        task = SlotStore.valueAt(k);
                    }
                }

                if (task != 11) {
                    game.gameState.pathfinder.setTarget(placeCursor, sceneId, entryIndex);
                }
                GameCanvas.beginTransition(GameCanvas.STATE_PLAY);
            } else if (!showMessage) {
                showMessageCode(1);
            }
        }
    }

    /**
     * Maps a scene id back to its map location. It is the inverse of enterSelectedPlace, so the
     * two tables must stay in step. Only type 0 is handled.
     */
    public void selectPlaceOfScene(int exitType, int scene) {
        if (exitType != 0) {
            return;
        }
        // Scenes that are not listed leave placeCursor as it was.
        if (scene == 13) {
            placeCursor = 0;
        } else if (scene == 43) {
            placeCursor = 1;
        } else if (scene == 22) {
            placeCursor = 2;
        } else if (scene == 30) {
            placeCursor = 3;
        } else if (scene == 40) {
            placeCursor = 4;
        } else if (scene == 42) {
            placeCursor = 5;
        } else if (scene == 47) {
            placeCursor = 6;
        } else if (scene == 56) {
            placeCursor = 7;
        } else if (scene == 1) {
            placeCursor = 8;
        } else if (scene == 9) {
            placeCursor = 9;
        } else if (scene == 82) {
            placeCursor = 10;
        } else if (scene == 91) {
            placeCursor = 11;
        }
    }

    public void enterSelectedPlace() {
        // Sets the scene and entry point for the chosen place. Place 0 enters scene 13 at entry 4
        // and every other place enters at entry 0; place 5, for example, gives scene 42. An index
        // above 11 changes nothing.
        if (placeCursor == 0) {
            sceneId = 13;
            entryIndex = 4;
        } else if (placeCursor == 1) {
            sceneId = 43;
            entryIndex = 0;
        } else if (placeCursor == 2) {
            sceneId = 22;
            entryIndex = 0;
        } else if (placeCursor == 3) {
            sceneId = 30;
            entryIndex = 0;
        } else if (placeCursor == 4) {
            sceneId = 40;
            entryIndex = 0;
        } else if (placeCursor == 5) {
            sceneId = 42;
            entryIndex = 0;
        } else if (placeCursor == 6) {
            sceneId = 47;
            entryIndex = 0;
        } else if (placeCursor == 7) {
            sceneId = 56;
            entryIndex = 0;
        } else if (placeCursor == 8) {
            sceneId = 1;
            entryIndex = 0;
        } else if (placeCursor == 9) {
            sceneId = 9;
            entryIndex = 0;
        } else if (placeCursor == 10) {
            sceneId = 82;
            entryIndex = 0;
        } else if (placeCursor == 11) {
            sceneId = 91;
            entryIndex = 0;
        }
    }

    public void drawHudBars(Graphics g) {
        // Draws the message popup, then the soft-key images in the bottom corners (anchor 40 is
        // BOTTOM|RIGHT and 36 is BOTTOM|LEFT).
        drawMessage(g);
        g.setColor(0xffffff);
        g.drawImage(uiImages[24], game.screenWidth, game.screenHeight, 40);
        g.drawImage(uiImages[23], 0, game.screenHeight, 36);
    }

    //闪烁光标，左右各一
    public void drawBlinkCursor(Graphics g, Image cursor, int x, int y, int len, int offset) {
        // The right copy is mirrored (transform 2, TRANS_MIRROR) at x + len and shifted by
        // -offset, so the pair moves apart and together. Example: x 15, len 47 and offset 1 put
        // the copies at 16 and 61.
        g.drawImage(cursor, x + offset, y, 0);
        g.drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), 2, -offset + x + len, y, 0);
    }

    public void drawMessage(Graphics g) {
        // Animates the popup one step per paint. Trace: the width grows 32, 40 and on to 104, the
        // first step past 100; the text is then drawn for 20 frames while messageTimer counts
        // down; then the box shrinks by 8 a frame back to 32 and hides.
        if (!showMessage) {
            return;
        }
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        GameUtils.drawFrame(g, 12034702, game.screenWidth / 2 - messageWidth / 2, game.screenHeight / 2, messageWidth, 32, panelImages[1], panelImages[0]);
        if (messageWidth < messageMaxWidth && !messageClosing) {
            messageWidth += 8;
        } else if (messageTimer > 0) {
            messageTimer--;
            g.setColor(0);
            g.drawString((new StringBuffer()).append("").append(messageText).toString(), game.screenWidth / 2, game.screenHeight / 2 + 5, 17);
        } else {
            messageClosing = true;
        }
        if (messageClosing) {
            if (messageWidth > 32) {
                messageWidth -= 8;
            } else {
                showMessage = false;
                messageClosing = false;
            }
        }
    }

    public void showMessageCode(int code) {
        // Ignored while a popup is showing, so the first message stays until it closes. Codes 0 to
        // 33 set the text, and an unknown code leaves the previous text. Codes 1 and 24 share a
        // text.
        if (showMessage) {
            return;
        }
        showMessage = true;
        messageWidth = 32;
        messageTimer = 20;
        if (code == 0) {
            messageText = "无法降落";
        } else if (code == 1) {
            messageText = "无法进入";
        } else if (code == 2) {
            messageText = "背包为空";
        } else if (code == 3) {
            messageText = "无法使用";
        } else if (code == 4) {
            messageText = "无需使用";
        } else if (code == 5) {
            messageText = "使用成功";
        } else if (code == 6) {
            messageText = "升级成功";
        } else if (code == 7) {
            messageText = "空间不足";
        } else if (code == 8) {
            messageText = "制作成功";
        } else if (code == 9) {
            messageText = "材料不足";
        } else if (code == 10) {
            messageText = "装备成功";
        } else if (code == 11) {
            messageText = "性别不符";
        } else if (code == 12) {
            messageText = "位置不符";
        } else if (code == 13) {
            messageText = "替换成功";
        } else if (code == 14) {
            messageText = "人员已满";
        } else if (code == 15) {
            messageText = "购买成功";
        } else if (code == 16) {
            messageText = "交易成功";
        } else if (code == 17) {
            messageText = "道具用尽";
        } else if (code == 18) {
            messageText = "保存成功";
        } else if (code == 19) {
            // pendingItem is read when this call runs, so it must be set before the call.
            messageText = (new StringBuffer()).append("").append(ItemStats.text(pendingItem, 1)).toString();
        } else if (code == 20) {
            messageText = "金钱不足";
        } else if (code == 21) {
            messageText = "无法替换";
        } else if (code == 22) {
            messageText = "魔法不足";
        } else if (code == 23) {
            messageText = "不会法术";
        } else if (code == 24) {
            messageText = "无法进入";
        } else if (code == 25) {
            messageText = "无法保存";
        } else if (code == 26) {
            messageText = "无法逃跑";
        } else if (code == 27) {
            messageText = "无法读取";
        } else if (code == 28) {
            messageText = "无法飞行";
        } else if (code == 29) {
            messageText = "没有购买";
        } else if (code == 30) {
            messageText = "逃跑失败";
        } else if (code == 31) {
            messageText = "已经购买";
        } else if (code == 32) {
            messageText = "交易失败";
        } else if (code == 33) {
            messageText = "请下飞剑";
        }
    }

    //对当前成员使用道具
    public void useItemOnMember() {
        // Applies the selected item to the member at menuCursor through order, with the effect
        // chosen by item id. Ids below 3 heal hp of a living member, 3 to 5 restore mp, 6 and 92
        // revive with hp, 7 and 93 revive with hp and mp, and 40 to 79 permanently raise skill
        // columns. Each success uses one item, then shows message 5, or resets the menu and shows
        // 17 when none are left.
        int item = itemBag.getSelectedItem();
        int hp = GameConstants.attrTable[GameConstants.order[menuCursor]][0];
        int hpMax = GameConstants.attrTable[GameConstants.order[menuCursor]][49];
        int mp = GameConstants.attrTable[GameConstants.order[menuCursor]][2];
        int mpMax = GameConstants.attrTable[GameConstants.order[menuCursor]][50];
        int k2 = GameConstants.attrTable[GameConstants.order[menuCursor]][20];
        int l2 = GameConstants.attrTable[GameConstants.order[menuCursor]][21];
        int k3 = GameConstants.attrTable[GameConstants.order[menuCursor]][22];
        int l3 = GameConstants.attrTable[GameConstants.order[menuCursor]][23];
        int i4 = GameConstants.attrTable[GameConstants.order[menuCursor]][24];
        int k4 = GameConstants.attrTable[GameConstants.order[menuCursor]][26];
        int l4 = GameConstants.attrTable[GameConstants.order[menuCursor]][27];
        int percent = ItemStats.stat(item, 7);
        int flat = ItemStats.stat(item, 8);
        // The new value is current + max * stat 7 / 100 + stat 8, clamped between 1 and max.
        // Example: hp 40 of 200 with stat 7 = 30 and stat 8 = 50 gives 40 + 60 + 50 = 150.
        if (item < 3) {
            if (hp <= 0) {
                showMessageCode(3);
            } else if (hp == hpMax) {
                showMessageCode(4);
            } else {
                int newHp = hp + hpMax * percent / 100 + flat;
                if (newHp <= 0) {
                    newHp = 1;
                }
                if (newHp >= hpMax) {
                    newHp = hpMax;
                }
                GameConstants.attrTable[GameConstants.order[menuCursor]][0] = newHp;
                itemBag.useSelected(1);
                if (itemBag.countOf(item) > 0) {
                    game.textRenderer.open();
                    showMessageCode(5);
                } else {
                    resetMenuState();
                    showMessageCode(17);
                }
            }
        } else if (item >= 3 && item < 6) {
            // Same formula for mp; a member with 0 mp gets message 3, just as a dead member does
            // for hp.
            if (mp <= 0) {
                showMessageCode(3);
            } else if (mp == mpMax) {
                showMessageCode(4);
            } else {
                int newMp = mp + mpMax * percent / 100 + flat;
                if (newMp <= 0) {
                    newMp = 1;
                }
                if (newMp >= mpMax) {
                    newMp = mpMax;
                }
                GameConstants.attrTable[GameConstants.order[menuCursor]][2] = newMp;
                itemBag.useSelected(1);
                if (itemBag.countOf(item) > 0) {
                    game.textRenderer.open();
                    showMessageCode(5);
                } else {
                    resetMenuState();
                    showMessageCode(17);
                }
            }
        } else if (item == 6 || item == 92) {
            // Revival only works on a member at 0 hp or below; a living member gets message 4.
            if (hp > 0) {
                showMessageCode(4);
            } else {
                int newHp = hp + hpMax * percent / 100 + flat;
                if (newHp <= 0) {
                    newHp = 1;
                }
                if (newHp >= hpMax) {
                    newHp = hpMax;
                }
                GameConstants.attrTable[GameConstants.order[menuCursor]][0] = newHp;
                itemBag.useSelected(1);
                if (itemBag.countOf(item) > 0) {
                    game.textRenderer.open();
                    showMessageCode(5);
                } else {
                    resetMenuState();
                    showMessageCode(17);
                }
            }
        } else if (item == 7 || item == 93) {
            // Both values use the same percent and flat stats, and only the upper clamp applies
            // here.
            if (hp > 0) {
                showMessageCode(4);
            } else {
                int newHp = hp + hpMax * percent / 100 + flat;
                int newMp = mp + mpMax * percent / 100 + flat;
                if (newHp >= hpMax) {
                    newHp = hpMax;
                }
                if (newMp >= mpMax) {
                    newMp = mpMax;
                }
                GameConstants.attrTable[GameConstants.order[menuCursor]][0] = newHp;
                GameConstants.attrTable[GameConstants.order[menuCursor]][2] = newMp;
                itemBag.useSelected(1);
                if (itemBag.countOf(item) > 0) {
                    game.textRenderer.open();
                    showMessageCode(5);
                } else {
                    resetMenuState();
                    showMessageCode(17);
                }
            }
        } else if (item >= 40 && item <= 79) {
            // Stats 7 to 13 add to columns 20, 21, 22, 23, 24, 26 and 27. Members with order 0 or
            // 1 get message 3, and the item is kept.
            int k5 = ItemStats.stat(item, 9);
            int l5 = ItemStats.stat(item, 10);
            int i51 = ItemStats.stat(item, 11);
            int j51 = ItemStats.stat(item, 12);
            int k51 = ItemStats.stat(item, 13);
            if (GameConstants.order[menuCursor] < 2) {
                showMessageCode(3);
                return;
            }
            GameConstants.attrTable[GameConstants.order[menuCursor]][20] = k2 + percent;
            GameConstants.attrTable[GameConstants.order[menuCursor]][21] = l2 + flat;
            GameConstants.attrTable[GameConstants.order[menuCursor]][22] = k3 + k5;
            GameConstants.attrTable[GameConstants.order[menuCursor]][23] = l3 + l5;
            GameConstants.attrTable[GameConstants.order[menuCursor]][24] = i4 + i51;
            GameConstants.attrTable[GameConstants.order[menuCursor]][26] = k4 + j51;
            GameConstants.attrTable[GameConstants.order[menuCursor]][27] = l4 + k51;
            itemBag.useSelected(1);
            if (itemBag.countOf(item) > 0) {
                game.textRenderer.open();
                showMessageCode(5);
            } else {
                resetMenuState();
                showMessageCode(17);
            }
            if (canUseTask()) {
                showMessageCode(6);
            } else {
                showMessageCode(5);
            }
        }
    }

    public void skipLockedSlot() {
        // Moves menuCursor off an inactive slot: up to six places back when scrollDown is false
        // and forward when it is true, stopping at the first active slot. Example: active {1, 1,
        // 0, 1} with menuCursor 2 moving forward ends at 3. The scan indexes active directly, so
        // an active slot must exist within six places in that direction.
        if (GameConstants.active[menuCursor] == 0) {
            if (!scrollDown) {
                for (int j = 1; j < 7; j++) {
                    if (GameConstants.active[menuCursor - j] != 0) {
                        menuCursor -= j;
                        return;
                    }
                }
                return;
            }
            for (int j = 1; j < 7; j++) {
                if (GameConstants.active[menuCursor + j] != 0) {
                    menuCursor = (byte) (j + menuCursor);
                    return;
                }
            }
        }
    }

    //装备选中的道具
    public void equipSelectedItem() {
        // Equips from the bag into slot optionCursor (attrTable columns 33 to 38) for members with
        // order 0 or 1; other members are ignored. A matching item replaces the old one, which
        // returns to the bag unless the slot was empty, and then the stats are recomputed and
        // message 10 shows. An item outside the slot's range gives message 12, and one in the
        // range that this member cannot wear gives 11.
        if (itemBag.count() <= 0) {
            return;
        }
        int item = itemBag.getSelectedItem();
        // Member order 0 accepts ids 109 to 118, 124 to 133, 134 to 144 and 145 to 155 in slots 0
        // to 3, and 166 to 184 except 171 in slots 4 and 5.
        if (GameConstants.order[menuCursor] == 0) {
            if (optionCursor == 0) {
                if (item >= 109 && item <= 118) {
                    if (item > 118) {
                        showMessageCode(11);
                        return;
                    }
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][33] != -1) {
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][33], 1);
                    }
                    GameConstants.attrTable[GameConstants.order[menuCursor]][33] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            } else if (optionCursor == 1) {
                if (item >= 124 && item <= 133) {
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][34] != -1) {
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][34], 1);
                    }
                    GameConstants.attrTable[GameConstants.order[menuCursor]][34] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            } else if (optionCursor == 2) {
                if (item >= 134 && item <= 144) {
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][35] != -1) {
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][35], 1);
                    }
                    GameConstants.attrTable[GameConstants.order[menuCursor]][35] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            } else if (optionCursor == 3) {
                if (item >= 145 && item <= 155) {
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][36] != -1) {
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][36], 1);
                    }
                    GameConstants.attrTable[GameConstants.order[menuCursor]][36] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            } else if (optionCursor == 4) {
                if (item >= 166 && item <= 184) {
                    if (item >= 156 && item <= 165 || item == 171) {
                        showMessageCode(11);
                        return;
                    }
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][37] != -1) {
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][37], 1);
                    }
                    GameConstants.attrTable[GameConstants.order[menuCursor]][37] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            } else if (optionCursor == 5) {
                if (item >= 166 && item <= 184) {
                    if (item >= 156 && item <= 165 || item == 171) {
                        showMessageCode(11);
                        return;
                    }
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][38] != -1) {
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][38], 1);
                    }
                    GameConstants.attrTable[GameConstants.order[menuCursor]][38] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            }
        } else if (GameConstants.order[menuCursor] == 1) {
            // Member order 1 accepts 119 to 123 in slot 0, where 109 to 118 give message 11. It
            // accepts 156 to 160, 161 to 165 and 145 to 155 in slots 1 to 3, and 166 to 184 except
            // 168 in slots 4 and 5.
            if (optionCursor == 0) {
                if (item >= 109 && item <= 123) {
                    if (item <= 118) {
                        showMessageCode(11);
                        return;
                    }
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][33] != -1) {
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][33], 1);
                    }
                    GameConstants.attrTable[GameConstants.order[menuCursor]][33] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            } else if (optionCursor == 1) {
                if (item >= 156 && item <= 160) {
                    // -1 marks an empty slot; slot 3 below tests > 0, which skips it too.
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][34] != -1) {
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][34], 1);
                    }
                    GameConstants.attrTable[GameConstants.order[menuCursor]][34] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            } else if (optionCursor == 2) {
                if (item >= 161 && item <= 165) {
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][35] != -1) {
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][35], 1);
                    }
                    GameConstants.attrTable[GameConstants.order[menuCursor]][35] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            } else if (optionCursor == 3) {
                if (item >= 145 && item <= 155) {
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][36] > 0) {
                        System.out.println((new StringBuffer()).append(GameConstants.attrTable[GameConstants.order[menuCursor]][36]).append("件").toString());
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][36], 1);
                    }
                    System.out.println("111");
                    GameConstants.attrTable[GameConstants.order[menuCursor]][36] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            } else if (optionCursor == 4) {
                if (item >= 166 && item <= 184) {
                    if (item == 168) {
                        showMessageCode(11);
                        return;
                    }
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][37] != -1) {
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][37], 1);
                    }
                    GameConstants.attrTable[GameConstants.order[menuCursor]][37] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            } else if (optionCursor == 5) {
                if (item >= 166 && item <= 184) {
                    if (item == 168) {
                        showMessageCode(11);
                        return;
                    }
                    if (GameConstants.attrTable[GameConstants.order[menuCursor]][38] != -1) {
                        itemBag.addItem(GameConstants.attrTable[GameConstants.order[menuCursor]][38], 1);
                    }
                    GameConstants.attrTable[GameConstants.order[menuCursor]][38] = item;
                    itemBag.removeItem(item, 1);
                    equipMode = false;
                    showMessageCode(10);
                    recomputeStats(GameConstants.order[menuCursor]);
                } else {
                    showMessageCode(12);
                }
            }
        }
    }

    //按装备重新计算属性
    public void recomputeStats(int member) {
        // Sums item stats 7 to 18 over the six slots and writes each derived column as base plus
        // bonus: 49 from 1, 50 from 3, 39 to 41 from 4 to 6, 42 from 25, 43 from 9, 44 from 13, 45
        // from 14, 46 from 15, 47 from 16 and 48 from 17. Example: base column 1 of 100, with
        // items giving stat 7 of 20 and 5, makes column 49 equal 125. Current hp and mp are not
        // clamped here.
        int hpBonus = 0;
        int mpBonus = 0;
        int ii = 0;
        int i1 = 0;
        int k1 = 0;
        int i2 = 0;
        int k2 = 0;
        int l2 = 0;
        int i3 = 0;
        int k3 = 0;
        int i4 = 0;
        int k4 = 0;
        for (int slot = 0; slot < 6; slot++) {
            int itemId = GameConstants.attrTable[member][33 + slot];
            if (itemId != -1) {
                hpBonus += ItemStats.stat(itemId, 7);
                mpBonus += ItemStats.stat(itemId, 8);
                ii += ItemStats.stat(itemId, 9);
                i1 += ItemStats.stat(itemId, 10);
                k1 += ItemStats.stat(itemId, 11);
                i2 += ItemStats.stat(itemId, 12);
                k2 += ItemStats.stat(itemId, 13);
                l2 += ItemStats.stat(itemId, 14);
                i3 += ItemStats.stat(itemId, 15);
                i4 += ItemStats.stat(itemId, 16);
                k3 += ItemStats.stat(itemId, 17);
                k4 += ItemStats.stat(itemId, 18);
            }
        }

        GameConstants.attrTable[member][49] = GameConstants.attrTable[member][1] + hpBonus;
        GameConstants.attrTable[member][50] = GameConstants.attrTable[member][3] + mpBonus;
        GameConstants.attrTable[member][39] = GameConstants.attrTable[member][4] + ii;
        GameConstants.attrTable[member][40] = GameConstants.attrTable[member][5] + i1;
        GameConstants.attrTable[member][41] = GameConstants.attrTable[member][6] + k1;
        GameConstants.attrTable[member][42] = GameConstants.attrTable[member][25] + i2;
        GameConstants.attrTable[member][43] = GameConstants.attrTable[member][9] + k2;
        GameConstants.attrTable[member][44] = GameConstants.attrTable[member][13] + l2;
        GameConstants.attrTable[member][46] = GameConstants.attrTable[member][15] + i3;
        GameConstants.attrTable[member][45] = GameConstants.attrTable[member][14] + i4;
        GameConstants.attrTable[member][48] = GameConstants.attrTable[member][17] + k3;
        GameConstants.attrTable[member][47] = GameConstants.attrTable[member][16] + k4;
    }

    public boolean canUseTask() {
        return true;
    }

    public void loadImages() {
        // Loads the panel, menu, arrow and battle images. Any exception ends loading silently and
        // leaves the later entries null, and battleImages is only allocated after the arrows have
        // loaded.
        panelImages = new Image[panelNames.length];
        uiImages = new Image[imageNames.length];
        arrowImages = new Image[3];
        int i = 0;
        try {
            for (; i < panelNames.length; i++) {
                panelImages[i] = ImageLoader.load((new StringBuffer()).append("/img/").append(panelNames[i]).append(".dat").toString());
            }

            for (int i1 = 0; i1 < imageNames.length; i1++) {
                uiImages[i1] = ImageLoader.load((new StringBuffer()).append("/img/samll_").append(imageNames[i1]).append(".dat").toString());
            }

            arrowImages[0] = ImageLoader.load("/img/TaskWay_0.dat");
            arrowImages[1] = ImageLoader.load("/img/TaskWay_1.dat");
            arrowImages[2] = ImageLoader.load("/img/TaskWay_2.dat");
            battleImages = new Image[battleNames.length];
            for (int j = 0; j < battleNames.length; j++) {
                battleImages[j] = ImageLoader.load((new StringBuffer()).append("/img/").append(battleNames[j]).append(".dat").toString());
            }
        } catch (Exception ex) {
        }
    }

    public void loadGameData() {
        // Builds the stage data: item stats, the three tables, the item bag and recipe book with
        // their grids, then one of each starting item from set 0 and 22000 money. The money is set
        // through game.gameState, so that field must already refer to this object.
        try {
            BinaryFile monsterFile = new BinaryFile("/goods/guai.bin");
            BinaryFile spriteFile = new BinaryFile("/goods/sprite.bin");
            BinaryFile statFile = new BinaryFile("/goods/shuxing");
            ItemStats.load("/goods/daoju.bin");
            statSource = new DataTable();
            statSource.load(statFile);
            sceneMonsters = new DataTable();
            sceneMonsters.load(monsterFile);
            monsterStats = new DataTable();
            monsterStats.load(spriteFile);

            itemBag = new ItemBag(100, 6);
            itemBag.setGrid(1, 5, false);
            recipeBook = new RecipeBook("/goods/hecheng.dat");
            recipeBook.setGrid(1, 6, false);
            for (int i = 0; i < GameConstants.startItemCounts[0]; i++) {
                itemBag.addItem(GameConstants.startItems[0][i], 1);
            }

            game.gameState.itemBag.setMoney(22000);
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    public void loadWorldMapImages() {
        // The world-map images are loaded again from /img on each call; in a battle, initBattle
        // runs instead. Exceptions are swallowed.
        try {
            if (inWorldMap) {
                worldMapImages = new Image[worldMapImageNames.length];
                for (int i = 0; i < worldMapImageNames.length; i++) {
                    worldMapImages[i] = ImageLoader.load((new StringBuffer()).append("/img/").append(worldMapImageNames[i]).append(".dat").toString());
                }
            } else if (inBattle) {
                game.battleView.initBattle();
            }
        } catch (Exception ex) {
        }
    }

    public boolean handleMenuKey(int key) {
        // Walking-mode soft keys: back opens the menu on the status page (tab 0) and confirm opens
        // it on the system page (tab 6). Both clear page focus, select bag category 0 and reset
        // the quantity to 001. MENU_TABS must map tab 6 to page 7, because moveMenuTab resets
        // subState from the tab on the next key.
        if (key == backKey) {
            itemBag.selectSlot(0);
            state = STATE_MENU;
            subState = 0;
            tabIndex = 0;
            cursorActive = false;
            tensDigit = 0;
            hundredsDigit = 0;
            onesDigit = 1;
            digitCursor = 2;
            return true;
        }
        if (key == confirmKey) {
            itemBag.selectSlot(0);
            state = STATE_MENU;
            subState = 7;
            tabIndex = 6;
            cursorActive = false;
            tensDigit = 0;
            hundredsDigit = 0;
            onesDigit = 1;
            digitCursor = 2;
            return true;
        }
        return false;
    }

    public void clearMenuKey() {
        // Returns to walking and puts the tab row back on tab 0; subState and the page cursors are
        // left as they are.
        state = STATE_WORLD;
        tabIndex = 0;
        cursorActive = false;
    }

    public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Compares the distance between centres on each axis with half the summed sizes, using
        // integer division. Example: 10-wide boxes at x 0 and 8 have centres 5 and 13, and 8 < 10,
        // so they overlap if y also overlaps; at x 10 the distance of 10 is not below 10, so
        // touching edges do not count.
        boolean overlap = false;
        if (Math.abs((x1 + w1 / 2) - (x2 + w2 / 2)) < Math.abs((w1 + w2) / 2) && Math.abs((y1 + h1 / 2) - (y2 + h2 / 2)) < Math.abs((h1 + h2) / 2)) {
            overlap = true;
        }
        return overlap;
    }
}
