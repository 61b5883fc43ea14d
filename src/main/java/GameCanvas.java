/*
 * Runs the game's full-screen MIDP canvas. One render thread loops at a fixed frame interval,
 * handling MIDI playback and repainting, while key and pointer callbacks are routed by the shared
 * static state to the main menu, the game state or the pause screen. Every screen change goes
 * through beginTransition, which switches to the load state. The loop then advances
 * updateTransition one step per frame, calling onExit for the old state and onEnter for the new
 * one, before the progress meter fills and the target state is set. Entering and leaving play
 * build up or tear down the views created in initViews, calling advanceProgress between steps so
 * the load meter repaints.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import engine.ui.text.ChatBox;
import engine.game.io.ImageLoader;
import engine.map.ScreenUtil;
import app.engine.TileMap;
import app.engine.ViewBase;

public class GameCanvas
  extends Canvas
  implements Runnable
{
  private Thread renderThread;
  /**
   * Static, so stopThread on any instance ends the loop, which checks this flag once per frame.
   */
  private static boolean running;
  /**
   * Minimum milliseconds per frame: the loop yields until this much time has passed since
   * frameStart, which caps the rate near 1000 / 55 ≈ 18 frames per second.
   */
  private byte frameInterval = 55;
  private static long fpsTimer;
  private static long frameStart;
  /**
   * Frames counted in the current one-second window; lastFps keeps the count from the last
   * finished window.
   */
  private static byte frameCount;
  private static byte lastFps;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Current screen; the run loop, paint and the key and pointer handlers all switch on it.
   * hideNotify sets 0, which paints the pause screen, and pushPause sets 4.
   */
  public static byte state;
  /**
   * The state that a key or pointer press in state 0 returns to.
   */
  public static byte previousState;
  private static final byte STATE_INIT = 0;
  private static final byte STATE_LOAD = 1;
  public static final byte STATE_MENU = 2;
  public static final byte STATE_PLAY = 3;
  public static final byte STATE_PAUSE = 4;
  /**
   * Stage 0 to 4 of updateTransition; transitionFrom and transitionTo hold the states being left
   * and entered.
   */
  private static byte transitionStep;
  private static byte transitionFrom;
  private static byte transitionTo;
  /**
   * Load-meter value, kept within 0..progressMax by updateTransition.
   */
  private static byte progress;
  private static byte progressMax = 50;
  public static byte tileSize = 16;
  private static Font defaultFont = Font.getFont(0, 0, 8);
  public static boolean firstRun = true;
  private boolean hidden = false;
  private final byte KEY_NONE = 0;
  private final byte KEY_SOFT = 0;
  public static final byte SOUND_OFF = 0;
  public static final byte SOUND_LOW = 1;
  public static final byte SOUND_MID = 2;
  public static final byte SOUND_HIGH = 3;
  public static final byte SOUND_MAX = 4;
  public static final byte LEVEL_A = 5;
  public static final byte LEVEL_B = 6;
  public static final byte NO_ACTION = -1;
  private static String[] buttonLabels = { "确认", "返回", "是", "否", "跳过", "退出", "变更" };
  private static Image backImage = null;
  public static Random random;
  public ChatBox textRenderer;
  public ResourceBundle resources;
  public MainMenuScreen menu;
  public CMidlet midlet;
  public GameState gameState;
  public Stage mapView;
  public ViewBase spriteView;
  public MenuScreen pickupView;
  public MoveController npcView;
  public BattleScreen battleView;
  public MapView scroller;
  public GridCell drawGrid;
  public boolean shaking = false;
  /**
   * shakeStep indexes applyShake's offset table, shakeCycle counts completed passes over it, and
   * shakeLimit is the pass count given to startShake.
   */
  private byte shakeStep = 0;
  private byte shakeCycle = 0;
  private byte shakeLimit = 0;
  public Settings settings;
  public boolean paused;
  public Image background;
  public String titleText;
  public String message = "";
  public int mouseX = 0;
  public int mouseY = 0;
  public int keyCount = 0;
  public static boolean started = false;
  public static String infoText = "";
  public static int infoValue = 0;
  public static int initialMode = Settings.defaultMode;
  /**
   * Single slot used by pushPause and popPause.
   */
  private byte savedState = 0;
  public static boolean ready = false;
  public static boolean musicEnabled = false;
  public static Player player = null;
  /**
   * Guards playMusic so the per-frame call creates a player only once, and lets stopMusic do
   * nothing when no music is playing.
   */
  private static boolean musicPlaying;
  public static byte volume = 4;
  public static String musicFile = "";
  /**
   * Both arrays are replaced on every loadPackedImage call.
   */
  public static String[] dataStrings;
  public static byte[] dataHeader;
  
  public GameCanvas(CMidlet midlet)
  {
    this.midlet = midlet;
    // Width and height are read after switching to full-screen mode, so they describe the whole
    // display.
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    random = new Random();
    this.textRenderer = new ChatBox(defaultFont, 0, 0);
    ChatBox.setTextColors(GameState.TEXT_COLORS);
    this.resources = new ResourceBundle(this);
    this.settings = new Settings();
    // The static state is still 0 here, so the first transition's onExit does nothing.
    // beginTransition also resets progress to 0, so the meter steps taken in initViews do not
    // carry into the menu transition.
    initViews();
    beginTransition(STATE_MENU);
  }
  
  private void initViews()
  {
    ImageLoader.loadPalette("pt.plte");
    ScreenUtil.init(50, 30);
    // Each call raises the meter by one and repaints synchronously, so the screen updates during
    // slow construction.
    advanceProgress();
    this.drawGrid = new GridCell(4, 15, screenWidth, screenHeight, this);
    this.pickupView = new MenuScreen(false, this);
    advanceProgress();
    this.npcView = new MoveController(true, this);
    advanceProgress();
    this.spriteView = new ViewBase(true);
    advanceProgress();
    this.battleView = new BattleScreen(true, this);
    advanceProgress();
    // Sprites are loaded only after all four views exist.
    this.pickupView.loadSprites(70, (byte)0);
    advanceProgress();
    this.npcView.loadSprites(70, (byte)1);
    advanceProgress();
    this.spriteView.loadSprites(80, (byte)2);
    advanceProgress();
    this.battleView.loadSprites(70, (byte)4);
    advanceProgress();
    this.mapView = new Stage(this);
    advanceProgress();
    // GameState receives this canvas only after every view field above has been assigned, and
    // gameState.init runs last, after TileMap.init.
    this.gameState = new GameState(this);
    TileMap.init();
    Logger.setTag("abc");
    Logger.setLevel((byte)3, true);
    this.gameState.init();
  }
  
  /**
   * gameState.release runs after the views are nulled, so it must not touch those fields.
   */
  public void dispose()
  {
    // gameState.dispose runs first, while the views are still set. scroller is created only by
    // initGame, so dispose expects a game to have been entered at least once.
    this.gameState.dispose();
    this.mapView.freeImages();
    this.spriteView.freeImages();
    this.pickupView.freeImages();
    this.npcView.freeImages();
    this.battleView.freeImages();
    this.scroller.release();
    this.drawGrid.clear();
    TileMap.dispose();
    this.mapView = null;
    this.spriteView = null;
    this.pickupView = null;
    this.npcView = null;
    this.battleView = null;
    this.drawGrid = null;
    this.scroller = null;
    backImage = null;
    this.gameState.release();
    ScreenUtil.release();
  }
  
  /**
   * Only the first call creates a thread; renderThread is never cleared here, so later calls do
   * nothing.
   */
  synchronized void startThread()
  {
    if (this.renderThread == null)
    {
      running = true;
      this.renderThread = new Thread(this);
      this.renderThread.start();
    }
  }
  
  /**
   * The loop finishes its current frame and then exits.
   */
  public void stopThread()
  {
    running = false;
  }
  
  protected void hideNotify()
  {
    // State 4 is left untouched, so that screen is still shown when the canvas returns.
    if (state == 4) {
      return;
    }
    // previousState is not overwritten when already 0, so repeated hide events keep the real state
    // to return to.
    if (state != 0) {
      previousState = state;
    }
    state = 0;
    // While hidden is set, key and pointer presses do not leave state 0.
    this.hidden = true;
  }
  
  /**
   * The state is not restored here; the pause screen stays until a key or pointer press.
   */
  protected void showNotify()
  {
    this.hidden = false;
  }
  
  public void run()
  {
    fpsTimer = System.currentTimeMillis();
    while (running)
    {
      frameStart = System.currentTimeMillis();
      // playMusic runs every frame in menu and play, but it only creates a player when none is
      // playing. The other states call stopMusic every frame, which does nothing once the music is
      // stopped.
      switch (state)
      {
      case STATE_PLAY: 
        playMusic((byte)-1);
        break;
      case STATE_MENU: 
        playMusic((byte)-1);
        break;
      case STATE_LOAD: 
        // The transition advances exactly one stage per frame.
        updateTransition();
        stopMusic();
        break;
      case 4: 
        stopMusic();
        break;
      case 0: 
        stopMusic();
      }
      repaint();
      // serviceRepaints blocks until paint returns, so drawing time counts toward frameInterval.
      serviceRepaints();
      while (System.currentTimeMillis() - frameStart < this.frameInterval)
      {
        Thread.yield();
      }
      // On the frame that closes a one-second window, the count is saved and reset instead of
      // incremented.
      if (System.currentTimeMillis() - fpsTimer >= 1000L)
      {
        lastFps = frameCount;
        frameCount = 0;
        fpsTimer = System.currentTimeMillis();
      }
      else
      {
        frameCount = (byte)(frameCount + 1);
      }
    }
  }
  
  /**
   * Only the state switch happens immediately; onExit and onEnter run later on the render thread.
   * If this is called during a transition, transitionFrom becomes 1, for which onExit does
   * nothing.
   */
  public static void beginTransition(byte target)
  {
    transitionFrom = state;
    transitionTo = target;
    transitionStep = 0;
    progress = 0;
    state = STATE_LOAD;
  }
  
  public void onEnter(byte target)
  {
    // Targets other than play and menu do nothing. An existing menu is reused and only restarted.
    switch (target)
    {
    case STATE_PLAY: 
      enterGame();
      break;
    case STATE_MENU: 
      if (this.menu == null) {
        this.menu = new MainMenuScreen();
      }
      this.menu.start(this, this.midlet);
      break;
    }
  }
  
  /**
   * Leaving play (3) calls exitPlay, which decides between leaveGame and pauseGame by
   * transitionTo, not by source.
   */
  public void onExit(byte source)
  {
    // After the menu is released, the field is nulled so the next menu entry builds a new
    // MainMenuScreen.
    switch (source)
    {
    case STATE_PLAY: 
      exitPlay();
      break;
    case STATE_MENU: 
      this.menu.release();
      this.menu = null;
      break;
    }
  }
  
  public void advanceProgress()
  {
    // The meter is capped at progressMax - 5 = 45 (from 44 it goes to 45, then stays), so load
    // work alone never fills it; stage 3 of updateTransition adds the rest.
    if (progress < progressMax - 5)
    {
      progress = (byte)(progress + 1);
      repaint();
      serviceRepaints();
    }
  }
  
  /**
   * Each frame runs one stage and then adds 1 to progress, clamped to progressMax. Stage 3 adds
   * progressMax / 10 = 5 more. Starting stage 3 at 10, progress goes 16, 22, 28, 34, 40, 46; at 46
   * it adds 5 to reach 51, which sets stage 4, and the +1 and clamp leave 50. The next frame then
   * switches state to transitionTo.
   */
  private void updateTransition()
  {
    if (transitionStep == 0)
    {
      stopMusic();
      transitionStep = 1;
    }
    else if (transitionStep == 1)
    {
      onExit(transitionFrom);
      // Memory freed by onExit is collected before onEnter allocates the next screen.
      System.gc();
      transitionStep = 2;
    }
    else if (transitionStep == 2)
    {
      onEnter(transitionTo);
      System.gc();
      transitionStep = 3;
    }
    else if (transitionStep == 3)
    {
      progress = (byte)(progress + progressMax / 10);
      if (progress >= progressMax) {
        transitionStep = 4;
      }
    }
    else if ((progress >= progressMax) && (transitionStep == 4))
    {
      state = transitionTo;
    }
    progress = (byte)(progress + 1);
    if (progress > progressMax) {
      progress = progressMax;
    }
  }
  
  /**
   * firstRun is true only before the first game entry and after leaveGame, which resets it.
   */
  private void enterGame()
  {
    if (firstRun) {
      initGame();
    } else {
      // Later entries skip the build steps in initGame and only run prepareWorld.
      prepareWorld();
    }
  }
  
  private void exitPlay()
  {
    // A play-to-play transition takes the pauseGame path, and enterGame then runs only
    // prepareWorld because firstRun is already false. Other targets do nothing here.
    if (transitionTo == STATE_MENU) {
      leaveGame();
    } else if (transitionTo == STATE_PLAY) {
      pauseGame();
    }
  }
  
  private void initGame()
  {
    // Cleared first, so the next play entry takes the prepareWorld-only path.
    firstRun = false;
    advanceProgress();
    // A new MapView is made each time a game is started with firstRun set.
    this.scroller = new MapView(screenWidth, screenHeight, tileSize, false, this);
    advanceProgress();
    TileMap.load(false);
    advanceProgress();
    this.gameState.enterStage();
    advanceProgress();
    this.mapView.prepare();
    advanceProgress();
    this.npcView.resetSelection();
    advanceProgress();
    this.pickupView.onEnter();
    advanceProgress();
    prepareWorld();
    advanceProgress();
  }
  
  private void leaveGame()
  {
    // Set so the next enterGame rebuilds everything through initGame.
    firstRun = true;
    resetInput();
    advanceProgress();
    this.pickupView.clear();
    advanceProgress();
    this.npcView.clear();
    advanceProgress();
    this.spriteView.clear();
    advanceProgress();
    this.mapView.clear();
    advanceProgress();
    this.battleView.clear();
    advanceProgress();
    this.npcView.onResume();
    advanceProgress();
    this.mapView.restore();
    advanceProgress();
    this.pickupView.onStop();
    advanceProgress();
    this.battleView.onResume();
    advanceProgress();
    this.gameState.leaveStage();
    advanceProgress();
    // The released scroller is replaced by a new MapView in the next initGame.
    this.scroller.release();
    advanceProgress();
    ScreenUtil.reset(true);
    advanceProgress();
  }
  
  private void prepareWorld()
  {
    this.drawGrid.reset();
    advanceProgress();
    resetInput();
    advanceProgress();
    // The static GameState.state is reset before updateWorld runs.
    GameState.state = 0;
    advanceProgress();
    this.gameState.updateWorld();
    advanceProgress();
  }
  
  /**
   * Clears the sprite views and counters but keeps mapView, scroller and the loaded TileMap,
   * unlike leaveGame.
   */
  public void pauseGame()
  {
    this.pickupView.clear();
    advanceProgress();
    this.npcView.clear();
    advanceProgress();
    this.spriteView.clear();
    advanceProgress();
    this.battleView.clear();
    advanceProgress();
    this.gameState.resetCounters();
    advanceProgress();
  }
  
  private void resetInput()
  {
    this.resources.reset();
    this.mapView.resetState();
    this.npcView.onPause();
    this.battleView.onPause();
    this.pickupView.onStart();
    // Any running shake is stopped, so it does not continue into the next entry.
    this.shaking = false;
    this.shakeStep = 0;
    this.shakeCycle = 0;
    this.shakeLimit = 0;
    if (this.background != null) {
      // Dropping the image makes drawBackground fall back to the plain fill colour.
      this.background = null;
    }
  }
  
  protected void paint(Graphics graphics)
  {
    graphics.setFont(defaultFont);
    graphics.translate(0, 0);
    switch (state)
    {
    case STATE_PLAY: 
      // The shake translation is applied before gameState paints, so the whole play frame is
      // offset.
      applyShake(graphics);
      this.gameState.paint(graphics);
      break;
    case STATE_MENU: 
      this.menu.paint(graphics);
      break;
    case STATE_LOAD: 
      // Until ready is set, the load state shows only a black screen.
      if (!ready)
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        return;
      }
      this.gameState.drawBattleMeter(graphics, progress, progressMax);
      break;
    case 4: 
      this.gameState.drawLoadScreen(graphics);
      break;
    case 0: 
      drawPause(graphics);
      break;
    }
  }
  
  /** Clears the frame to the ground colour, or to the background image when one is set. */
  public void drawBackground(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0x3a5a2a);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    if (this.background != null) {
      graphics.drawImage(this.background, 0, 0, 0);
    }
  }
  
  private void drawPause(Graphics graphics)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(16777215);
    // Anchor 17 is HCENTER | TOP; the second line is drawn 50 px below the first.
    graphics.drawString("暂停", screenWidth / 2, screenHeight / 2 - 10, 17);
    graphics.drawString("按任意键继续", screenWidth / 2, screenHeight / 2 - 10 + 50, 17);
  }
  
  protected void keyPressed(int keyCode)
  {
    // Handlers receive either the raw key code or a game-action constant (see mapKey).
    int key = mapKey(keyCode);
    switch (state)
    {
    case STATE_PLAY: 
      this.gameState.handleKey(key);
      break;
    case STATE_MENU: 
      this.menu.handleKey(key);
      break;
    // Any key resumes the saved state unless the canvas is hidden. Keys in the load state are
    // ignored.
    case 0: 
      if (!this.hidden) {
        state = previousState;
      }
      break;
    case 4: 
      this.gameState.handleMessageKey(key);
    }
  }
  
  protected void keyReleased(int keyCode)
  {
    int key = mapKey(keyCode);
    switch (state)
    {
    case STATE_PLAY: 
      this.gameState.handleKeyRelease(key);
      break;
    case STATE_MENU: 
      this.menu.onKeyIgnored(key);
      break;
    case 4: 
      this.gameState.onKeyIgnored(key);
    }
  }
  
  /** Digit keys, '#', '*' and the soft keys pass through; other keys map to game actions. */
  public int mapKey(int keyCode)
  {
    // MIDP game actions are 0 or small positive constants, such as Canvas.FIRE = 8, so they cannot
    // collide with the pass-through codes 35, 42, 48..57 or the negative codes.
    if ((keyCode == 48) || (keyCode == 49) || (keyCode == 50) || (keyCode == 51) || (keyCode == 52) || (keyCode == 53) || (keyCode == 54) || (keyCode == 55) || (keyCode == 56) || (keyCode == 57) || (keyCode == 35) || (keyCode == 42) || (keyCode == -6) || (keyCode == -7)) {
      return keyCode;
    }
    return getGameAction(keyCode);
  }
  
  /**
   * Same rule as keyPressed: in state 0 a press resumes unless hidden, and the load and menu
   * states ignore the pointer.
   */
  protected void pointerPressed(int x, int y)
  {
    switch (state)
    {
    case 0: 
      if (!this.hidden) {
        state = previousState;
      }
      break;
    case STATE_PLAY: 
      this.gameState.onUnusedPress(x, y);
      break;
    case 4: 
      this.gameState.onUnusedDrag(x, y);
    }
  }
  
  protected void pointerReleased(int x, int y)
  {
    switch (state)
    {
    case STATE_PLAY: 
      this.gameState.onUnusedRelease(x, y);
      break;
    case 4: 
      this.gameState.onUnusedAxis(x, y);
    }
  }
  
  public void applyShake(Graphics graphics)
  {
    if (!this.shaking) {
      return;
    }
    // One frame per entry: the first four entries move 2 to 3 px around the origin and the last
    // four move 1 px, alternating axes.
    int[][] offsets = { { -2, 0 }, { 0, -3 }, { 2, 0 }, { 0, 3 }, { -1, 0 }, { 0, -1 }, { 1, 0 }, { 0, 1 } };
    int dx = 0 + offsets[this.shakeStep][0];
    int dy = 0 + offsets[this.shakeStep][1];
    graphics.translate(dx, dy);
    this.shakeStep = (byte)(this.shakeStep + 1);
    if (this.shakeStep > offsets.length - 1)
    {
      this.shakeCycle = (byte)(this.shakeCycle + 1);
      this.shakeStep = 0;
      // The shake stops after shakeLimit + 1 passes of 8 frames; for example, startShake(2) shakes
      // for 24 painted frames. applyShake is called only from paint in the play state, so frames
      // count only there.
      if (this.shakeCycle > this.shakeLimit)
      {
        this.shakeCycle = 0;
        this.shaking = false;
      }
    }
  }
  
  public void startShake(int cycles)
  {
    // A new request is ignored while a shake is running.
    if (this.shaking) {
      return;
    }
    this.shaking = true;
    this.shakeStep = 0;
    // The count is truncated to a byte.
    this.shakeLimit = ((byte)cycles);
    this.shakeCycle = 0;
  }
  
  public static void drawBlank(Graphics graphics, byte first, byte second, int value) {}
  
  private static void drawLabel(Graphics graphics, String text, boolean alignLeft, int color)
  {
    graphics.setColor(color);
    if (alignLeft) {
      // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, each inset 5 px from the bottom
      // corner.
      graphics.drawString(text, 5, screenHeight - 5, 36);
    } else {
      graphics.drawString(text, screenWidth - 5, screenHeight - 5, 40);
    }
  }
  
  private static void setClipButton(Graphics graphics, byte button, boolean enabled)
  {
    int x = 0;
    int y = screenHeight - 12;
    // Clips to a 24 by 12 area in the bottom-left corner, only when enabled and the button is
    // neither 2 nor 3.
    if ((enabled) && (button != 2) && (button != 3)) {
      graphics.setClip(x, y, 24, 12);
    }
  }
  
  public static void setVolume(int level)
  {
    // player must already exist. Levels 0..4 map to level * 10 (for example, 3 becomes 30); other
    // values are stored in volume but leave the device level unchanged.
    VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
    volume = (byte)level;
    switch (volume)
    {
    case 0: 
      control.setLevel(0);
      break;
    case 1: 
      control.setLevel(10);
      break;
    case 2: 
      control.setLevel(20);
      break;
    case 3: 
      control.setLevel(30);
      break;
    case 4: 
      control.setLevel(40);
    }
  }
  
  public static void playMusic(byte loopCount)
  {
    // The retry below runs at most once. After the held player is closed, the recursive call sees
    // a closed player, or the failed new one, which was closed, so its retry condition fails.
    if ((musicEnabled) && (!musicPlaying))
    {
      Object loader = new Object();
      Player held = player;
      try
      {
        String path = new StringBuffer().append("/mid/").append(musicFile).toString();
        // A loop count of -1 makes the player repeat until it is closed.
        player = Manager.createPlayer(loader.getClass().getResourceAsStream(path), "audio/midi");
        player.setLoopCount(loopCount);
        player.prefetch();
        // The stored volume is applied to each new player before it starts.
        setVolume(volume);
        player.start();
        musicPlaying = true;
      }
      catch (Exception e)
      {
        System.out.println(new StringBuffer().append("Open mid Err ").append(e).append(" FileName:").append(musicFile).toString());
        // a player made here that failed is closed, so that it holds nothing on the device
        if (player != held)
        {
          player.close();
        }
        // the device is still holding the previous player: close it and retry, once
        if (e.toString().equals("javax.microedition.media.MediaException: -18") && held != null && held.getState() != Player.CLOSED)
        {
          held.close();
          playMusic(loopCount);
        }
      }
    }
    else if ((!musicEnabled) && (musicPlaying))
    {
      // Turning music off takes effect on the next frame that calls playMusic.
      stopMusic();
    }
  }
  
  public static void stopMusic()
  {
    try
    {
      // musicPlaying is cleared only after close succeeds, so a failing close is tried again on
      // later frames by the run loop.
      if (musicPlaying)
      {
        player.realize();
        player.close();
        musicPlaying = false;
      }
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("Close Mid Err ").append(e).toString());
    }
  }
  
  /**
   * Reads a two-byte header, nine length-prefixed UTF-8 strings and an
   * optional length-prefixed image from the given resource.
   */
  public static Image loadPackedImage(String path)
  {
    // Any failure is caught and returns null. Strings read before the failure stay in dataStrings
    // and the rest stay null. A length above 32767 reads as a negative short, so the array
    // allocation throws and is caught the same way.
    Image image = null;
    int count = 9;
    dataStrings = new String[count];
    dataHeader = new byte[2];
    Object loader = new Object();
    DataInputStream in = null;
    try
    {
      in = new DataInputStream(loader.getClass().getResourceAsStream(path));
      byte[] single = new byte[1];
      in.read(single);
      dataHeader[0] = single[0];
      in.read(single);
      dataHeader[1] = single[0];
      for (int j = 0; j < count; j++)
      {
        byte[] lengthBytes = new byte[2];
        in.readFully(lengthBytes);
        short length = readShort(lengthBytes);
        byte[] textBytes = new byte[length];
        in.readFully(textBytes);
        dataStrings[j] = decodeString(textBytes);
        System.out.println(new StringBuffer().append("data=").append(dataStrings[j]).toString());
      }
      byte[] imageLengthBytes = new byte[2];
      in.readFully(imageLengthBytes);
      // A length of 0 means the resource carries no image.
      int imageLength = readShort(imageLengthBytes);
      if (imageLength != 0)
      {
        byte[] imageBytes = new byte[imageLength];
        in.readFully(imageBytes);
        image = Image.createImage(imageBytes, 0, imageBytes.length);
      }
      loader = null;
      System.gc();
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("LoadData:").append(e.toString()).toString());
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (in != null)
        {
          in.close();
        }
      }
      catch (IOException e)
      {
      }
    }
    return image;
  }
  
  /** Little-endian 16-bit value. */
  public static short readShort(byte[] data)
  {
    // Example: bytes {0x34, 0x12} give 0x1234 = 4660, and {0xFF, 0x01} give 0x01FF = 511. Masking
    // the low byte stops its sign from spreading into the high half.
    short s = 0;
    s = data[0];
    s &= 0xFF;
    short high = ((short)(data[1] << 8));
    high = ((short)(high & 0xFF00));
    s = (short)(high | s);
    return s;
  }
  
  public static String decodeString(byte[] data)
  {
    // Leading and trailing whitespace is trimmed; if decoding fails, the result is "".
    String str = "";
    try
    {
      str = new String(data, "UTF-8").trim();
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("getString:").append(e.toString()).toString());
    }
    return str;
  }
  
  public void pushPause()
  {
    // Only one level is kept: a second pushPause before popPause saves 4, so popPause then returns
    // to 4.
    this.savedState = state;
    state = 4;
  }
  
  public void popPause()
  {
    state = this.savedState;
  }
  
  public boolean handleBack(int key)
  {
    // Keys arrive mapped by mapKey, so 8 is Canvas.FIRE and 53 is the '5' key. Step 1: -6 jumps to
    // confirmStep and -7 returns true. Step 5: -6, FIRE or 5 return true. Step 3: those same keys
    // confirm, and -7 cancels and returns true. All other steps and keys return false.
    switch (this.settings.step)
    {
    case 1: 
      if (key == -6)
      {
        this.settings.step = this.settings.confirmStep;
        return false;
      }
      if (key == -7) {
        return true;
      }
      break;
    case 5: 
      if ((key == -6) || (key == 8) || (key == 53)) {
        return true;
      }
      break;
    case 3: 
      if ((key == -6) || (key == 8) || (key == 53))
      {
        this.settings.confirm();
        return false;
      }
      if (key == -7)
      {
        this.settings.cancel();
        return true;
      }
      break;
    }
    return false;
  }
}
