/*
 * Draws a MIDP game's startup logo sequence and its exit screens. Each paint call draws the
 * current phase and counts a frame. Phase 0 shows the game logo over a row of five level slots
 * and, after 15 frames, either starts the intro with sound or waits for handleSoftKey; phase 1
 * shows a still intro for 15 frames; phase 2 steps through animFrames until finished is set. The
 * constructor must run first, since it loads the images and sets the static screen size and
 * soft-key layout shared with the static exit painters and key handlers. release frees the images
 * and closes the MIDI player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class LogoScreen {

    /**
     * Twelve images loaded from /logo/0.png to /logo/11.png and used only by index; a failed load
     * leaves that slot and every later one null.
     */
    Image[] logoImages;
    Image gameLogo;
    Image spLogo;
    Image cpLogo;
    /**
     * Static so the static exit painters can use the size given to the most recent constructor.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Number of filled slots drawn by paintStart, out of five; -1 hides the slot row.
     */
    byte selectedLevel;
    /**
     * 0 is the start screen, 1 the still intro and 2 the animation; only startPlayback and
     * paintIntro change it.
     */
    byte phase = 0;
    /**
     * Counts paint calls; it is reset to 0 on entering phases 1 and 2, so each phase times itself.
     */
    int frameCounter = 0;
    byte animIndex = 0;
    int tickCount = 0;
    /**
     * When true the left soft key confirms; when false every key handler swaps its confirm and
     * back key codes.
     */
    static boolean softKeyLeftIsConfirm = true;
    /**
     * Set by paintStart once the prompt is shown; handleSoftKey ignores keys until then.
     */
    boolean ready = false;
    boolean finished = false;
    /**
     * When false, the start screen skips the prompt and starts playback with sound by itself.
     */
    boolean hasExitPrompt = false;
    Player player = null;
    static Image backImage;
    // format: {imageIndex, x, y} per image; -1 = nothing drawn, 30 = SP logo, 31 = CP logo
    int[][][] animFrames = {
        {{3, 14, 81}, {4, 66, 87}},
        {{3, 14, 91}, {4, 66, 97}},
        {{-1}},
        {{5, 64, 68}},
        {{-1}},
        {{5, 64, 68}, {6, 114, 73}},
        {{6, 10, 73}, {7, 114, 73}},
        {{7, 10, 73}, {6, 114, 73}, {5, 64, 68}},
        {{6, 10, 73}, {7, 114, 73}},
        {{3, 64, 95}, {5, 115, 70}},
        {{3, 64, 81}, {5, 12, 70}},
        {{3, 64, 81}, {5, 115, 70}},
        {{3, 64, 81}, {30, 12, 90}},
        {{3, 64, 81}, {30, 12, 81}, {5, 115, 70}},
        {{3, 64, 81}, {30, 12, 81}, {31, 115, 90}},
        {{3, 64, 81}, {30, 12, 81}, {31, 115, 81}}
    };
    /**
     * Page of the two-step exit dialog: 0 asks for confirmation and 1 shows the back-image page;
     * handleExitKey moves it from 0 to 1.
     */
    static int exitState = 0;

    public LogoScreen(int width, int height, int level, boolean softKeyLeftIsConfirm, boolean hasExitPrompt) {
        screenWidth = width;
        screenHeight = height;
        selectedLevel = (byte) level;
        LogoScreen.softKeyLeftIsConfirm = softKeyLeftIsConfirm;
        this.hasExitPrompt = hasExitPrompt;
        logoImages = new Image[12];
        int i = 0;
        // All image loads share one try, so the first failure skips every load after it.
        try {
            for (; i < logoImages.length; i++) {
                logoImages[i] = Image.createImage(new StringBuffer().append("/logo/").append(i).append(".png").toString());
            }
            gameLogo = Image.createImage("/logo/GameLogo.png");
            cpLogo = Image.createImage("/logo/CPLogo.png");
            spLogo = Image.createImage("/logo/SPLogo.png");
            backImage = Image.createImage("/logo/back.png");
        } catch (Exception exception) {
            System.out.println("ShowLogo Load Image Error");
        }
        try {
            // A failure here leaves player null or unrealized; startPlayback then plays nothing.
            player = Manager.createPlayer("".getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
            // getControl needs a realized player, so realize comes first; volume is then set to 50
            // on VolumeControl's 0 to 100 scale.
            player.realize();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(50);
        } catch (Exception exception) {
            System.out.println("ShowLogo Load mid Error");
        }
    }

    /**
     * Drops every image and the frame table and closes the player, so paint must not run
     * afterward. backImage is static, and the exit painters reload it on demand.
     */
    public void release() {
        if (logoImages != null) {
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = null;
            }
            logoImages = null;
        }
        gameLogo = null;
        spLogo = null;
        cpLogo = null;
        animFrames = null;
        backImage = null;
        if (player != null) {
            try {
                // stop can throw MediaException; catching it here lets close still run.
                player.stop();
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
            player.close();
            player = null;
        }
    }

    /**
     * frameCounter is counted after the phase painter, so a phase that resets it to 0 starts its
     * next frame at 1.
     */
    public void paint(Graphics g) {
        switch (phase) {
            case 0:
                paintStart(g);
                break;
            case 1:
                paintIntro(g);
                break;
            case 2:
                paintAnimation(g);
                break;
        }
        frameCounter++;
    }

    /**
     * Centers the game logo and the label/slot row as one block. Anchor 17 is HCENTER | TOP, and 0
     * places by the top-left corner.
     */
    private void paintStart(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int blockHeight = gameLogo.getHeight() + 10 + logoImages[3].getHeight();
        // Half the logo height is taken off before centering, which lifts the block above the
        // exact middle.
        int top = (screenHeight - blockHeight - gameLogo.getHeight() / 2) / 2;
        g.drawImage(gameLogo, screenWidth / 2, top, 17);
        // The row is the label, a 3 px gap and five slots with 1 px after each, so slot k sits at
        // rowX + labelWidth + 3 + k * (slotWidth + 1).
        int rowWidth = logoImages[3].getWidth() + 3 + logoImages[1].getWidth() * 5 + 5;
        int rowX = (screenWidth - rowWidth) / 2;
        if (selectedLevel != -1) {
            for (int slot = 0; slot < 5; slot++) {
                // With selectedLevel 3, slots 0 to 2 use image 2 and slots 3 and 4 use image 1.
                if (slot < selectedLevel) {
                    g.drawImage(logoImages[2], rowX + logoImages[3].getWidth() + 3 + slot * logoImages[1].getWidth() + slot, top + gameLogo.getHeight() + 20, 0);
                } else {
                    g.drawImage(logoImages[1], rowX + logoImages[3].getWidth() + 3 + slot * logoImages[1].getWidth() + slot, top + gameLogo.getHeight() + 20, 0);
                }
            }
            g.drawImage(logoImages[3], rowX, top + gameLogo.getHeight() + 10, 0);
        } else {
            g.drawImage(logoImages[3], screenWidth / 2, top + gameLogo.getHeight() + 10, 17);
        }
        // After 15 frames: without a prompt, playback starts with sound and this returns before
        // anything else is drawn; otherwise ready is set and the prompt, a tiled strip and two
        // soft-key images appear.
        if (frameCounter > 15) {
            if (!hasExitPrompt) {
                startPlayback(true);
                return;
            }
            ready = true;
            g.drawImage(logoImages[8], screenWidth / 2, screenHeight - logoImages[10].getHeight() - 5 - logoImages[9].getHeight() - logoImages[8].getHeight(), 17);
            // One tile more than width / tileWidth covers any remainder: width 176 with 16 px
            // tiles draws 12 tiles, 192 px.
            for (int tile = 0; tile < screenWidth / logoImages[9].getWidth() + 1; tile++) {
                g.drawImage(logoImages[9], tile * logoImages[9].getWidth(), screenHeight - logoImages[10].getHeight() - 4 - logoImages[9].getHeight(), 0);
            }
            // The two soft-key images trade corners with softKeyLeftIsConfirm, so image 10 always
            // sits on the confirming side.
            if (softKeyLeftIsConfirm) {
                g.drawImage(logoImages[10], 2, screenHeight - logoImages[10].getHeight() - 2, 0);
                g.drawImage(logoImages[11], screenWidth - logoImages[11].getWidth() - 2, screenHeight - logoImages[11].getHeight() - 2, 0);
            } else {
                g.drawImage(logoImages[11], 2, screenHeight - logoImages[11].getHeight() - 2, 0);
                g.drawImage(logoImages[10], screenWidth - logoImages[10].getWidth() - 2, screenHeight - logoImages[10].getHeight() - 2, 0);
            }
        }
    }

    /**
     * Draws image 0 centered as a backdrop, with images 3 and 4 at fixed offsets from its corner;
     * after 15 frames it switches to phase 2 and restarts the count.
     */
    private void paintIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int originX = (screenWidth - logoImages[0].getWidth()) / 2;
        int originY = (screenHeight - logoImages[0].getHeight()) / 2;
        g.drawImage(logoImages[0], originX, originY, 0);
        g.drawImage(logoImages[3], originX + 14, originY + 81, 0);
        g.drawImage(logoImages[4], originX + logoImages[3].getWidth() + 18, originY + 87, 0);
        if (frameCounter > 15) {
            phase = 2;
            frameCounter = 0;
        }
    }

    private void paintAnimation(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int originX = (screenWidth - logoImages[0].getWidth()) / 2;
        int originY = (screenHeight - logoImages[0].getHeight()) / 2;
        g.drawImage(logoImages[0], originX, originY, 0);
        // Each entry of the current frame row is drawn relative to the centered backdrop: code 30
        // and 31 pick the separately loaded logos, -1 draws nothing, and any other code indexes
        // logoImages.
        for (int k = 0; k < animFrames[animIndex].length; k++) {
            if (animFrames[animIndex][k][0] != -1) {
                if (animFrames[animIndex][k][0] == 30) {
                    g.drawImage(spLogo, originX + animFrames[animIndex][k][1], originY + animFrames[animIndex][k][2], 0);
                } else if (animFrames[animIndex][k][0] == 31) {
                    g.drawImage(cpLogo, originX + animFrames[animIndex][k][1], originY + animFrames[animIndex][k][2], 0);
                } else {
                    g.drawImage(logoImages[animFrames[animIndex][k][0]], originX + animFrames[animIndex][k][1], originY + animFrames[animIndex][k][2], 0);
                }
            }
        }
        tickCount++;
        if (tickCount % 2 == 0) {
            // The index advances on every second paint and stops at the last row, 15, which then
            // stays on screen.
            animIndex = ++animIndex > animFrames.length - 1 ? (byte) (animFrames.length - 1) : animIndex;
            // The row-length test only holds the flag back at index 1, so in practice finished is
            // set on the first even tick with frameCounter above 60; by then the index has reached
            // 15 and stays there.
            if (animIndex > animFrames[animIndex].length - 1 && frameCounter > 60) {
                finished = true;
            }
        }
    }

    /**
     * Acts only in phase 0, so later calls do nothing. It moves to phase 1 before touching the
     * player, so the intro still runs when the player is null; play false stops the player instead
     * of starting it.
     */
    public void startPlayback(boolean play) {
        if (phase == 0) {
            phase = 1;
            frameCounter = 0;
            try {
                if (player == null) {
                    return;
                }
                if (play) {
                    player.start();
                } else {
                    player.stop();
                }
            } catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Draws the back-image page with soft-key labels placed by softKeyLeftIsConfirm. The clip is
     * reset first so it covers the whole screen whatever the caller clipped. backImage is reloaded
     * here after release or handleExitKeyAlt has nulled it.
     */
    public static void paintExitPrompt(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (backImage == null) {
            try {
                backImage = Image.createImage("/logo/back.png");
            } catch (Exception exception) {
                System.out.println("DrawExit Load Image Error");
            }
        }
        g.drawImage(backImage, screenWidth / 2, screenHeight / 2, 3);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backImage, screenWidth / 2, screenHeight / 2, 3);
        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", screenWidth / 2, screenHeight / 2 - 25, 17);
        g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", screenWidth / 2, screenHeight / 2, 17);
        g.drawString("wap.portal.example", screenWidth / 2, screenHeight / 2 + 25, 17);
        if (softKeyLeftIsConfirm) {
            g.drawString("\u786e\u8ba4", 2, screenHeight - 25, 0);
            g.drawString("\u8fd4\u56de", screenWidth - 2 - g.getFont().stringWidth("\u9000\u51fa"), screenHeight - 25, 0);
        } else {
            g.drawString("\u8fd4\u56de", 2, screenHeight - 25, 0);
            g.drawString("\u786e\u8ba4", screenWidth - 2 - g.getFont().stringWidth("\u786e\u8ba4"), screenHeight - 25, 0);
        }
    }

    /**
     * Draws the page chosen by exitState: 0 gives a single confirmation line, and otherwise the
     * back-image page with its own label pair; both follow the soft-key swap.
     */
    public static void paintExitDialog(Graphics g) {
        if (exitState == 0) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.drawString("\u786e\u8ba4\u9000\u51fa", screenWidth / 2, screenHeight / 2, 17);
            if (softKeyLeftIsConfirm) {
                g.drawString("\u786e\u8ba4", 2, screenHeight - 25, 0);
                g.drawString("\u8fd4\u56de", screenWidth - 2 - g.getFont().stringWidth("\u8fd4\u56de"), screenHeight - 25, 0);
            } else {
                g.drawString("\u8fd4\u56de", 2, screenHeight - 25, 0);
                g.drawString("\u786e\u8ba4", screenWidth - 2 - g.getFont().stringWidth("\u786e\u8ba4"), screenHeight - 25, 0);
            }
        } else {
            if (backImage == null) {
                try {
                    backImage = Image.createImage("/logo/back.png");
                } catch (Exception exception) {
                    System.out.println("DrawExit Load Image Error");
                }
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(backImage, screenWidth / 2, screenHeight / 2, 3);
            g.setColor(16777215);
            g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", screenWidth / 2, screenHeight / 2 - 25, 17);
            g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", screenWidth / 2, screenHeight / 2, 17);
            g.drawString("wap.portal.example", screenWidth / 2, screenHeight / 2 + 25, 17);
            if (softKeyLeftIsConfirm) {
                g.drawString("\u786e\u8ba4", 2, screenHeight - 25, 0);
                g.drawString("\u9000\u51fa", screenWidth - 2 - g.getFont().stringWidth("\u9000\u51fa"), screenHeight - 25, 0);
            } else {
                g.drawString("\u9000\u51fa", 2, screenHeight - 25, 0);
                g.drawString("\u786e\u8ba4", screenWidth - 2 - g.getFont().stringWidth("\u786e\u8ba4"), screenHeight - 25, 0);
            }
        }
    }

    /**
     * Two-step exit. On page 0, a confirm, fire or center key moves to page 1 and returns -1, and
     * back returns 0. On page 1, confirm calls platformRequest and exits, and back exits directly;
     * both return 1. Any other key returns -1. The swap changes only the local parameters.
     */
    public static int handleExitKey(int key, int confirmKey, int backKey, int fireKey, int centerKey, CMidlet midlet) {
        // swap the soft keys when the right one confirms
        int swap = confirmKey;
        if (!softKeyLeftIsConfirm) {
            confirmKey = backKey;
            backKey = swap;
        }
        if (exitState == 0) {
            if (key == fireKey || key == confirmKey || key == centerKey) {
                exitState = 1;
            } else if (key == backKey) {
                return 0;
            }
        } else {
            if (key == fireKey || key == confirmKey || key == centerKey) {
                try {
                    midlet.platformRequest("http://games.example/cms/go");
                    midlet.exitApp();
                } catch (Exception exception) {
                    // exitApp also runs on the failure path, so a failing platformRequest still
                    // quits.
                    midlet.exitApp();
                    exception.printStackTrace();
                }
                return 1;
            }
            if (key == backKey) {
                midlet.exitApp();
                return 1;
            }
        }
        return -1;
    }

    /**
     * Single-step version: confirm calls platformRequest and exits (1), back returns 0 and drops
     * backImage so the next prompt reloads it, and other keys return -1.
     */
    public static int handleExitKeyAlt(int key, int confirmKey, int backKey, int fireKey, int centerKey, CMidlet midlet) {
        int swap = confirmKey;
        if (!softKeyLeftIsConfirm) {
            confirmKey = backKey;
            backKey = swap;
        }
        if (key == confirmKey || key == fireKey || key == centerKey) {
            try {
                midlet.platformRequest("http://games.example/cms/go");
                midlet.exitApp();
            } catch (Exception exception) {
                midlet.exitApp();
                exception.printStackTrace();
            }
            return 1;
        }
        if (key == backKey) {
            backImage = null;
            return 0;
        }
        return -1;
    }

    /**
     * Answers the start-screen prompt only once ready is set: confirm starts the intro with sound
     * and returns true, and back starts it silently and returns false. Unhandled keys also return
     * false.
     */
    public boolean handleSoftKey(int key, int confirmKey, int backKey, int fireKey, int centerKey) {
        int swap = confirmKey;
        if (!softKeyLeftIsConfirm) {
            confirmKey = backKey;
            backKey = swap;
        }
        if (ready) {
            if (key == confirmKey || key == fireKey || key == centerKey) {
                startPlayback(true);
                return true;
            }
            if (key == backKey) {
                startPlayback(false);
                return false;
            }
        }
        return false;
    }
}
