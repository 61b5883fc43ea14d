/*
 * Runs a title and menu screen as a byte state machine. start loads the menu images, picks the
 * intro or main-menu state and builds menuOrder. Each paint call then dispatches on state to one
 * draw method, and handleKey moves between states or hands control to GameCanvas. The state field
 * is the only link between painting and input, and tick, bumped once per paint, drives the
 * one-pixel blink of arrows, prompts and the loading flash. start must run before paint or
 * handleKey, because images, introAnim, loader and game are set there; release drops them again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.game.io.ImageLoader;

/**
 * Holds the state of one menu session, while the static launches and firstRun fields carry over
 * between instances so the intro is shown once.
 */
public class MainMenuScreen {
  /**
   * Created anew by each start call; its finished and ready flags gate the intro state in
   * drawIntro and handleKey.
   */
  private LogoScreen introAnim;
  private boolean running = false;

  /**
   * Set from the intro's soft-key answer and copied into GameCanvas.musicEnabled when the intro
   * finishes.
   */
  public boolean soundOn = false;
  /**
   * Filled in imageNames order, so every index the draw methods use is a position in imageNames; a
   * slot whose load failed stays null.
   */
  public Image[] images;
  public Image[] logoImages;
  public String[] logoNames = {
    "LOGO1",
    "LOGO2",
    "sphinx"
  }
  ;
  public String[] imageNames = {
    "menu",
    "number5",
    "jiantou",
    "kuang",
    "bian",
    "jiao",
    "z1",
    "z2",
    "z3",
    "z4",
    "z5",
    "z6",
    "more",
    "z8",
    "z9",
    "banquan",
    "sound_0",
    "sound_1",
    "queding",
    "fanhui"
  }
  ;

  public String[] menuItems = {
    "开始游戏",
    "继续游戏",
    "更多游戏",
    "游戏帮助",
    "游戏设置",
    "游戏关于",
    "退出游戏"
  }
  ;

  static String helpText =
                          "移动说明：#r方向键上、下、左、右和数字键2、4、6、8为控制角色移动，*键为切换飞行状态#r对话/调查说明：#r确认键、5键为控制角色进行对话#r战斗说明#r方向键上、下、左、右和数字键2、4、6、8为控制菜单的选择和敌人的选择#r当主角在大地图上与“鬼火”相碰时便会进入战斗#r战斗为回合制，以角色的速度值来判断谁先行动#r角色行动指令分为：攻击、法术、符令、物品、逃跑、灭#r攻击：让角色去攻击一次敌人，攻击结束后，该角色的行动结束；#r法术：让角色使用一种法术攻击敌人，会消耗相应的法力值，行动结束后，将继续其他角色行动#r符令：使用自制好的各种符令攻击敌人，只消耗符令的个数，并不消耗回合数，可以一直使用#r物品：使用已有的物品（回血药，回蓝药），只消耗物品的个数，并不消耗回合数，可以一直使用#r逃跑：脱离本场战斗，逃跑有50%的机率成功，失败后，该角色的回合结束#r灭：2W块使用一次的技能，使用后可以使敌全体立即死亡";

  public String aboutText =
                          "游戏名称：#r侠义武魂录#r示例游戏公司#r客服电话：#r00000000000#rEMAIL：service@company.example";
  public String[] slogans = { 
    "超魄力画面加无敌的打击感媲美家用机",
    "场景美轮美奂斩杀爽快无比故事曲折动人",
    "主角曹操推翻传统，超级变身更添杀戮快感"
  };
  // image indices of the entries shown in the main menu
  public byte[] menuOrder;
  /**
   * Position in menuOrder rather than an image index; handleKey wraps it at both ends.
   */
  public byte menuIndex;

  public int timer;
  /**
   * Cleared only when the image at index 1 fails to load; failures at any other index leave it
   * true.
   */
  public boolean imagesLoaded;

  /**
   * Selects both the draw method in paint and the key handling in handleKey; it holds one of the
   * constants below.
   */
  private byte state = 0;
  /**
   * Incremented once per paint, so tick / 2 % 2 runs 0, 0, 1, 1, ... and blinking elements shift
   * one pixel every two frames.
   */
  private int tick = 0;

  /**
   * State values 0 to 14; handleKey has no case for stateBlank or stateEmpty, so keys do nothing
   * in those states.
   */
  private final byte stateIntro = 0;
  private final byte stateConfirm = 1;
  private final byte statePressKey = 2;
  private final byte stateMainMenu = 3;
  private final byte stateSettings = 4;
  private final byte stateHelpPage = 5;
  private final byte stateAbout = 6;
  private final byte stateMoreGames = 7;
  private final byte stateLoading = 8;
  private final byte stateContinue = 9;
  private final byte stateNewGame = 10;
  private final byte stateBlank = 11;
  private final byte stateExit = 12;
  private final byte stateEmpty = 13;
  private final byte stateCopyright = 14;

  /**
   * Counts loader cycles that drawLoading sees complete; two of them end the loading state, and
   * release sets it back to zero.
   */
  public byte frames;
  /**
   * Static, so it survives new instances; start plays the intro only while it is still zero and
   * then increments it.
   */
  static byte launches;
  
  private GameCanvas game;
  private CMidlet midlet;
  FrameSequence loader;
  /**
   * Static flag read only by the constructor; start assigns state again from launches, so that
   * later check decides which state is used.
   */
  private static boolean firstRun = true;
  public byte option;
  public String[] appIds;

  /**
   * Wires the screen to the canvas and midlet and resets per-session data. Every image is
   * attempted even when one fails, because each load has its own try block.
   */
  public void start(GameCanvas gameCanvas, CMidlet midlet) {
    introAnim = new LogoScreen(GameCanvas.screenWidth, GameCanvas.screenHeight, -1, true, true);
    game = gameCanvas;
    this.midlet = midlet;
    System.out.println("状态：" + state + ":" + timer);
    
    timer = 59;
    if(launches == 0) {
      state = stateIntro;
      launches++;
    }
    else state = stateMainMenu;

    
    imagesLoaded = true;
    images = new Image[imageNames.length];
    for (int index = 0; index < imageNames.length; index++){
      try {
        // Each name becomes the resource path /img/<name>.dat.
        images[index] = ImageLoader.load("/img/" + imageNames[index] + ".dat");
      } catch (Exception e) {
        // Only a failure at index 1 counts toward imagesLoaded; other failures are swallowed.
        if (index == 1)
          imagesLoaded = false;
      }
    }
    logoImages = new Image[logoNames.length];
    // Because paused is set to true here, the check below takes the else branch and builds the
    // seven-entry order that includes 12.
    game.paused = true;
    if (!game.paused) {
      menuOrder = new byte[6];
      menuOrder[0] = 6;
      menuOrder[1] = 7;
      
      menuOrder[2] = 8;
      menuOrder[3] = 9;
      menuOrder[4] = 10;
      menuOrder[5] = 11;
    } else {
      // Values are image indices in display order; handleKey maps 6 to new game, 7 to continue, 12
      // to more games, 8 to help, 9 to about, 10 to settings and 11 to exit.
      menuOrder = new byte[7];
      menuOrder[0] = 6;
      menuOrder[1] = 7;
      menuOrder[2] = 12;
      menuOrder[3] = 8;
      menuOrder[4] = 9;
      menuOrder[5] = 10;
      menuOrder[6] = 11;
    }
    
    GameCanvas.musicFile = "menu.mid";
    // A fresh loader for each start, reset before drawLoading advances it.
    loader = new FrameSequence();
    loader.reset();
  }

  /**
   * Drops the references taken in start and releases the loader and intro animation. start must
   * run again before this screen is painted or given keys, and release needs a prior start, since
   * it calls into loader.
   */
  public void release() {
    game = null;
    images = null;
    loader.release();
    loader = null;
    frames = 0;
    logoImages = null;
    introAnim.release();
  }

  /**
   * Paints the intro over a black screen. Once the intro reports finished, it moves to
   * statePressKey, applies the sound choice to music and sets GameCanvas.ready, which also makes
   * later intro keys ignored.
   */
  private void drawIntro(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    introAnim.paint(g);
    if (introAnim.finished) {
    	System.out.println("ssssssssssssss");
        state = statePressKey;
        running = false;
        GameCanvas.musicEnabled = soundOn;
        GameCanvas.ready = true;
    }
  }

  /**
   * Stacks images 16 and 17 at the centre, the second lowered by the first's height, and pins the
   * yes and no labels to the bottom corners with anchors 36 (left and bottom) and 40 (right and
   * bottom). It sets showBars on every frame it draws.
   */
  private void drawConfirm(Graphics g) {
    int sw = GameCanvas.screenWidth;
    int sh = GameCanvas.screenHeight;
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(0xffffff);
    g.drawImage(this.images[16], sw / 2, sh / 2, 3);
    g.drawImage(this.images[17], sw / 2, sh / 2 + this.images[16].getHeight(), 3);
    g.drawString("是", 0, GameCanvas.screenHeight, 36);
    g.drawString("否", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
    this.game.gameState.showBars = true;
  }
  /**
   * Draws the backdrop at the top-left and a prompt anchored centre-top 50 pixels above the
   * bottom, bobbing one pixel with tick.
   */
  private void drawPressKey(Graphics g) {
    int sw = GameCanvas.screenWidth;
    int sh = GameCanvas.screenHeight;
    g.setColor(0xffffff);
    g.drawImage(this.images[0], 0, 0, 0);
    g.drawString("按任意键进入游戏", sw / 2, sh - 50 + ((tick / 2) % 2), 17);
  }
  /**
   * Frames the selected entry with arrows and border pieces mirrored about the screen centre. The
   * right pair uses drawRegion with transform 2, Sprite.TRANS_MIRROR, anchored right-top (24).
   * With sw 240, arrow width 10 and border width 50, the left arrow's x is 62 or 63 and the right
   * arrow's right edge is 180 or 179, so both step one pixel inward on alternate tick pairs.
   */
  private void drawTitle(Graphics g) {
    int sw = GameCanvas.screenWidth;
    int sh = GameCanvas.screenHeight;
    g.drawImage(this.images[0], 0, 0, 0);
    g.drawImage(this.images[2], sw / 2 - (this.images[2].getWidth() + this.images[3].getWidth()) + (tick / 2 % 2) + 2, sh - 40, 0);
    g.drawImage(this.images[3], sw / 2 - this.images[3].getWidth() + 2, sh - 50, 0);
    g.drawRegion(this.images[2], 0, 0, this.images[2].getWidth(), this.images[2].getHeight(), 2, sw / 2 + (this.images[2].getWidth() + this.images[3].getWidth()) - (tick / 2 % 2), sh - 40, 24);
    g.drawRegion(this.images[3], 0, 0, this.images[3].getWidth(), this.images[3].getHeight(), 2, sw / 2 + this.images[3].getWidth(), sh - 50, 24);
    g.setColor(0xffffff);
    // menuOrder turns the selected position into the image drawn as the current entry, centred 35
    // pixels above the bottom.
    g.drawImage(this.images[this.menuOrder[this.menuIndex]], sw / 2, sh - 35, 3);
  }
 
  private void drawMoreGames(Graphics g) {
    LogoScreen.paintExitPrompt(g);
  }

  /**
   * Draws the shared box, 180 wide and sh - 64 tall, centred on screen; on a 240x320 screen it
   * spans x 30 to 210 and y 32 to 288. Image 13 or 14 shows the current music setting, and image
   * 19 is anchored bottom-right inside the box.
   */
  private void drawSettings(Graphics g) {
      int sw = GameCanvas.screenWidth;
      int sh = GameCanvas.screenHeight;
      int dw = 180;
      int dh = sh - 64;
      GameUtils.drawFrame(g, 0xb7a28e, sw / 2 - dw / 2, sh / 2 - dh / 2, dw, dh, images[4], images[5]);
      g.setColor(0xffffff);
      g.drawImage(images[19], sw / 2 - dw / 2 + dw - 15, sh / 2 - dh / 2 + dh - 5, 40);
      if (GameCanvas.musicEnabled)
        g.drawImage(images[13], sw / 2, sh / 2, 3);
      else g.drawImage(images[14], sw / 2, sh / 2, 3);
  }
  
  /**
   * Lays out the help text in an area 30 pixels narrower and shorter than the box, starting 20
   * pixels in, under image 8 as a heading. The down arrow shows while later pages remain and the
   * up arrow from page 2 on, both bobbing with tick.
   */
  private void drawHelpPage(Graphics g) {
    int sw = GameCanvas.screenWidth;
    int sh = GameCanvas.screenHeight;
    int dw = 180;
    int dh = sh - 64;
    GameUtils.drawFrame(g, 0xb7a28e, sw / 2 - dw / 2, sh / 2 - dh / 2, dw, dh, images[4], images[5]);
    g.setColor(0xffffff);
    g.drawImage(images[8], sw / 2, sh / 2 - dh / 2 + 3, 17);
    
    // setText is called every frame with the same text; getPage and the scroll calls rely on
    // textRenderer keeping its page across these calls, and reset() is only called when entering
    // the page.
    game.textRenderer.setText(helpText, dw - 30, dh - 30, false, 0, 0xffffff);
    game.textRenderer.paint(g, sw / 2 - dw / 2 + 20, sh / 2 - dh / 2 + 20);
    g.setColor(0);
    if (game.textRenderer.getPage() < game.textRenderer.getPageCount())
      game.textRenderer.drawDownArrow(g, sw / 2 - 5, sh / 2 - dh / 2 + dh - 10 + (tick / 2 % 2), 0xffffff, 0, 5);
    if (game.textRenderer.getPage() > 1)
      game.textRenderer.drawUpArrow(g, sw / 2 - 5, sh / 2 - dh / 2 + dh - 20 + (tick / 2 % 2), 0xffffff, 0, 5);
    // Restores a full-screen clip so the back image near the box's bottom edge is drawn whatever
    // clip text painting left behind.
    g.setClip(0, 0, sw, sh);
    g.drawImage(images[19], sw / 2 - dw / 2 + dw - 15, sh / 2 - dh / 2 + dh - 5, 40);
  }
  /**
   * Uses the help page layout with aboutText and image 9 as heading, but puts the back image 10
   * pixels in from the right and on the box's bottom edge instead of 15 and 5.
   */
  private void drawAboutPage(Graphics g) {
    int sw = GameCanvas.screenWidth;
    int sh = GameCanvas.screenHeight;
    int dw = 180;
    int dh = sh - 64;
    GameUtils.drawFrame(g, 0xb7a28e, sw / 2 - dw / 2, sh / 2 - dh / 2, dw, dh, images[4], images[5]);
    g.setColor(0xffffff);
    g.drawImage(images[9], sw / 2, sh / 2 - dh / 2 + 3, 17);
    
    game.textRenderer.setText(aboutText, dw - 30, dh - 30, false, 0, 0xffffff);
    game.textRenderer.paint(g, sw / 2 - dw / 2 + 20, sh / 2 - dh / 2 + 20);
    g.setColor(0);
    if (game.textRenderer.getPage() < game.textRenderer.getPageCount())
      game.textRenderer.drawDownArrow(g, sw / 2 - 5, sh / 2 - dh / 2 + dh - 10 + (tick / 2 % 2), 0xffffff, 0, 5);
    if (game.textRenderer.getPage() > 1)
      game.textRenderer.drawUpArrow(g, sw / 2 - 5, sh / 2 - dh / 2 + dh - 20 + (tick / 2 % 2), 0xffffff, 0, 5);
    g.setClip(0, 0, sw, sh);
    g.drawImage(images[19], sw / 2 - dw / 2 + dw - 10, sh / 2 - dh / 2 + dh, 40);
  }

  /**
   * Does nothing until start has created loader. It draws the current loader frame centred on
   * black, blacks out the top 60 rows and the band from y 250, and advances the loader twice per
   * paint. When the second advance returns true, a full-screen flash in black or white, chosen by
   * tick, is drawn and frames is counted; at the second such count the screen moves to
   * statePressKey.
   */
  private void drawLoading(Graphics g) {
    if (loader != null) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setClip(0, 0, 240, 320);
      loader.draw(g, GameCanvas.screenWidth/2, GameCanvas.screenHeight/2);
      g.fillRect(0, 0, GameCanvas.screenWidth, 60);
      loader.nextFrame();
      g.fillRect(0, 250, GameCanvas.screenWidth, 70);
      if (loader.nextFrame()) {
        frames++;
        if (tick / 2 % 2 == 0)
          g.setColor(0);
        else g.setColor(0xffffff);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (frames >= 2) {
          state = statePressKey;
        }
      }
    }
  }

  /**
   * Warns that starting will overwrite the save, with image 18 as confirm at the bottom-left and
   * image 19 as back at the bottom-right; the keys are handled in the stateNewGame case.
   */
  private void drawNewGame(Graphics g) {
    int sw = GameCanvas.screenWidth;
    int sh = GameCanvas.screenHeight;
    int dw = 180;
    int dh = sh - 64;
    GameUtils.drawFrame(g, 0xb7a28e, sw / 2 - dw / 2, sh / 2 - dh / 2, dw, dh, images[4], images[5]);
    g.setColor(0xffffff);
    g.drawString("开始游戏会", sw / 2, sh / 2, 17);
    g.drawString("覆盖新的存档", sw / 2, sh / 2 + 28, 17);
    g.setClip(0, 0, sw, sh);
    g.drawImage(images[18], sw / 2 - dw / 2 + 10, sh / 2 - dh / 2 + dh, 36);
    g.drawImage(images[19], sw / 2 - dw / 2 + dw - 10, sh / 2 - dh / 2 + dh, 40);
  }

  private void drawBlank(Graphics g) {
  }

  private void drawEmpty(Graphics g) {
  }
  
  /**
   * Draws only the box and the two labels; in handleKey, backKey is the only key that leaves this
   * state.
   */
  private void drawContinue(Graphics g) {
    int sw = GameCanvas.screenWidth;
    int sh = GameCanvas.screenHeight;
    int dw = 180;
    int dh = sh - 64;
    GameUtils.drawFrame(g, 0xb7a28e, sw / 2 - dw / 2, sh / 2 - dh / 2, dw, dh, images[4], images[5]);
    g.setColor(0xffffff);
    // softKeysSwapped decides which soft-key side shows confirm and which shows back; anchors 36 and
    // 40 pin the labels to the bottom-left and bottom-right corners.
    if (game.gameState.softKeysSwapped) {
      g.drawString("确定", sw / 2 - dw / 2 + 10, sh / 2 - dh / 2 + dh, 36);
      g.drawString("返回", sw / 2 - dw / 2 + dw - 10, sh / 2 - dh / 2 + dh, 40);
    } else {
      g.drawString("确定", sw / 2 - dw / 2 + dw - 10, sh / 2 - dh / 2 + dh, 40);
      g.drawString("返回", sw / 2 - dw / 2 + 10, sh / 2 - dh / 2 + dh, 36);
    }
  }

  /**
   * Applies one key code according to state and sets the next state, ignoring keys that no branch
   * matches. 53, 50, 52, 54 and 56 are the Canvas key codes for 5, 2, 4, 6 and 8, and 1, 2, 5, 6
   * and 8 equal Canvas.UP, LEFT, RIGHT, DOWN and FIRE, so keypad and action codes are accepted
   * alike. Back is compared with game.gameState.backKey rather than a fixed code.
   */
  public void handleKey(int key) {
    switch (state) {
    case stateIntro:
      // Keys are only passed on while the intro is ready and GameCanvas.ready is still false; the first
      // accepted soft key sets GameCanvas.ready, so later keys in this state are ignored.
      if (!GameCanvas.ready && introAnim.ready) {
        if (key == -6 || key == -7
                || key == 8
                || key == 53) {
          soundOn = introAnim.handleSoftKey(key,
                  -6, -7, 8,
                  53);
          GameCanvas.ready = true;
        }
      }
      break;
    case stateConfirm:
      // Both answers go on to the press-key screen; they differ only in the music setting.
      if (key == -6 || key == 8 || key == 53) {
        GameCanvas.musicEnabled = true;
        state = statePressKey;
      } else if (key == game.gameState.backKey) {
        GameCanvas.musicEnabled = false;
        state = statePressKey;
      }
      break;
    // Any key at all leaves the prompt.
    case statePressKey:
      state = stateMainMenu;
      break;
    case stateMainMenu:
      // 4 or LEFT steps back and 6 or RIGHT steps forward, wrapping: with seven entries, back from
      // 0 gives 6 and forward from 6 gives 0.
      if (key == 52 || key == 2) {
        if (menuIndex > 0) {
          menuIndex--;
        } else
          menuIndex = (byte) (menuOrder.length - 1);
      } else if (key == 54 || key == 5) {
        if (menuIndex < menuOrder.length - 1) {
          menuIndex++;
        } else
          menuIndex = 0;
      } else if (key == 53 || key == 8) {
        // Dispatch uses the image index stored in menuOrder, not menuIndex, so the chosen action
        // follows the entry shown.
        if (menuOrder[menuIndex] == 6) {
          game.gameState.saveManager.loadVersion(1);
          // A lastChoice of -1 starts straight away; any other value first shows the overwrite
          // warning in stateNewGame.
          if (game.gameState.lastChoice == -1)
            GameCanvas.beginTransition(GameCanvas.STATE_PLAY);
          else
            state = stateNewGame;
        } else if (menuOrder[menuIndex] == 7) {
          this.game.gameState.saveManager.loadVersion(1);
          // Continue only flags the pending data when lastChoice is set; with -1 it still
          // transitions, with nothing extra flagged.
          if (this.game.gameState.lastChoice != -1) {
            this.game.gameState.hasSave = true;
            this.game.gameState.resumeFlag = true;
          }
          GameCanvas.beginTransition(GameCanvas.STATE_PLAY);
        } else if (menuOrder[menuIndex] == 12) {
          state = stateMoreGames;
        } else if (menuOrder[menuIndex] == 8) {
          state = stateHelpPage;
          game.textRenderer.open();
        } else if (menuOrder[menuIndex] == 9) {
          state = stateAbout;
          game.textRenderer.open();
        } else if (menuOrder[menuIndex] == 10) {
          state = stateSettings;
        } else if (menuOrder[menuIndex] == 11) {
          state = stateExit;
        }
      }
      break;
    case stateSettings:
      // Confirm keys toggle music in place; only backKey leaves settings.
      if (key == game.gameState.backKey)
        state = stateMainMenu;
      else if (key == 53 || key == 8) {
        GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
      }
      break;
    case stateMoreGames:
      // A zero result from the exit helper returns to the main menu; any other result keeps this
      // state.
      if (LogoScreen.handleExitKeyAlt(key,
              -6, -7, 8,
              53, midlet) == 0) {
        state = stateMainMenu;
      }
      break;
    case stateHelpPage:
      // 8 or DOWN scrolls forward and 2 or UP back; only backKey leaves.
      if (key == 6 || key == 56) {
        game.textRenderer.scrollDown();
      } else if (key == 1 || key == 50) {
        game.textRenderer.scrollUp();
      } else if (key == game.gameState.backKey)
        state = stateMainMenu;
      break;
    case stateAbout:
      if (key == 6 || key == 56) {
        game.textRenderer.scrollDown();
      } else if (key == 1 || key == 50) {
        game.textRenderer.scrollUp();
      } else if (key == game.gameState.backKey)
        state = stateMainMenu;
      break;
    case stateExit:
      if (LogoScreen.handleExitKey(key, -6, -7, 8, 53, midlet) == 0) {
        state = stateMainMenu;
      }
      break;
    case stateLoading:
      // Loading, continue and new-game states all return to the main menu on backKey.
      if (key == game.gameState.backKey)
        state = stateMainMenu;
      break;
    case stateContinue:
      if (key == game.gameState.backKey)
        state = stateMainMenu;
      break;
    case stateNewGame:
      if (key == game.gameState.backKey)
        state = stateMainMenu;
      else if (key == 53 || key == 8 || key == -6) {
        GameCanvas.beginTransition(GameCanvas.STATE_PLAY);
      }
      break;
    case stateCopyright:
    {
      handleMenuKey(key);  
    }
      break;
    }
  }

  public void onKeyIgnored(int key) {
  }
  
  /**
   * Sets appIds and an initial state from firstRun, so only the first instance begins at the
   * intro; start later assigns state again from launches.
   */
  public MainMenuScreen() {
    appIds = new String[] {"APP_ID_1", "APP_ID_2", "APP_ID_3"};
    if (firstRun) {
      state = stateIntro;
      firstRun = false;
    } else state = stateMainMenu;
  }
  
  /**
   * Calls exactly one draw method for the current state, stateExit drawing through
   * LogoScreen.paintExitDialog, then increments tick in every state, even those that draw nothing.
   */
  public void paint(Graphics g) {
  switch (state) {
        case stateIntro:
      {
        drawIntro(g);
      }
      break;
    case stateConfirm:
      {
        drawConfirm(g);
      }
      break;
    case statePressKey:
      {
        drawPressKey(g);
      }
      break;
    case stateMainMenu:
      {
        drawTitle(g);
      }
      break;
	case stateCopyright:
	{
		drawCopyright(g);
	}
	break;
	
    case stateSettings:
      {
        drawSettings(g);
      }
      break;
    case stateHelpPage:
      {
        drawHelpPage(g);
      }
      break;
    case stateAbout:
      {
        drawAboutPage(g);
      }
      break;
    case stateMoreGames:
      {
        drawMoreGames(g);
      }
      break;
    case stateLoading:
      {
              drawLoading(g);
      }
      break;
    case stateNewGame:
      {
        drawNewGame(g);
      }
      break;
    case stateContinue:
      {
        drawContinue(g);
      }
      break;
      
    case stateBlank:
      {
        drawBlank(g);
      }
      break;
    case stateEmpty:
      {
        drawEmpty(g);
      }
      break;
    case stateExit:
      {
        LogoScreen.paintExitDialog(g);
      }
      break;
    }
    tick++;
    }
 
  /**
   * Shows a notice with yes and no labels at the bottom corners and a "page / count" line when the
   * text spans more than one page. The text is set only while textRenderer.isReady() returns true.
   * (sh - 50) / 25 * 25 rounds the text height down to a multiple of 25: with sh 320 it gives 250.
   */
  public void drawCopyright(Graphics g)
  {
	  g.setColor(0);
	  g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	  g.setColor(0xffffff);
	  g.drawString("版权声明", (GameCanvas.screenWidth >> 1), 10, Graphics.HCENTER | Graphics.TOP);
	    g.drawString("是", 0, GameCanvas.screenHeight, 36);
	    g.drawString("否", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
	    String notice = "您正在使用的应用程序由示例工作室开发，并拥有其全部知识产权和版权。此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。";
	    if (this.game.textRenderer.isReady()) {
	    	this.game.textRenderer.setText(notice, GameCanvas.screenWidth - 20,
	    			((GameCanvas.screenHeight - 50) / 25 * 25), false, 0, 0xffffff);
	    }
	    this.game.textRenderer.paint(g, 10, 30);

	    if (this.game.textRenderer.getPageCount() > 1)
	      g.drawString(new String(this.game.textRenderer.getPage() + " / "
	              + this.game.textRenderer.getPageCount()), 
	              GameCanvas.screenWidth / 2, 
	              GameCanvas.screenHeight - 25, 17);
  }

  /**
   * 2 or UP and 8 or DOWN page through the notice; -6, FIRE or 5 move to the intro state and open
   * textRenderer, and -7 turns music off and calls midlet.start().
   */
  public void handleMenuKey(int keyCode) {
    switch (keyCode) {
    case 50:
    case 1:
      this.game.textRenderer.scrollUp();
      break;
    case 56:
    case 6:
      this.game.textRenderer.scrollDown();
      break;
    case -6:
    case 8:
    case 53:
      this.state = stateIntro;
      this.game.textRenderer.open();
      break;
    case -7:
      GameCanvas.musicEnabled = false;
      this.midlet.start();
      break;
    }
  }
}
