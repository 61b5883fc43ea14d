/*
 * Static helpers shared by the game's views: a centre-distance overlap test, integer scaling,
 * random ranges drawn from GameCanvas.random, tile-aware movement that slides a unit past a
 * blocked corner, placement of unit 0 at a stage entrance, and drawing of framed panels, rounded
 * bars and image-strip numbers. The only static these methods write is MENU_TABS, which stays null
 * until initMenuTabs fills it. TILE_SIZE converts tile counts to positions in setupStage and
 * positions back to tiles in SaveManager. drawFrame and drawNumber both end by resetting the clip
 * to the full GameCanvas screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.engine.Entity;
import app.engine.TileMap;
import app.engine.ViewBase;

public class GameUtils extends Entity {
	public static final byte KEY_0 = '0';
	public static final byte KEY_1 = '1';
	public static final byte KEY_2 = '2';
	public static final byte KEY_3 = '3';
	public static final byte KEY_4 = '4';
	public static final byte KEY_5 = '5';
	public static final byte KEY_6 = '6';
	public static final byte KEY_7 = '7';
	public static final byte KEY_8 = '8';
	public static final byte KEY_9 = '9';
	public static final byte KEY_STAR = '*';
	public static final byte KEY_HASH = '#';
	public static final byte ACTION_1 = 1;
	public static final byte ACTION_6 = 6;
	public static final byte ACTION_2 = 2;
	public static final byte ACTION_5 = 5;
	public static final byte ACTION_8 = 8;
	public static final byte ACTION_3 = 3;
	public static final byte ACTION_4 = 4;
	static final boolean DEBUG_ENABLED = true;
	public static final byte SOFT_LEFT_KEY = -6;

	public static final byte SOFT_RIGHT_KEY = -7;

	public static final byte GAME_LEFT_KEY = -6;
	public static final byte GAME_RIGHT_KEY = -7;
	static int TILE_SIZE = 16;

	static int[] MENU_TABS;

	static final int STATE_NONE = 0;
	static final int STATE_WALK = 1;
	static final int STATE_ATTACK = 2;
	static final int STATE_HURT = 3;
	static final int STATE_FLEE = 4;
	static final int STATE_GUARD = 5;
	static final int STATE_DEAD = 6;
	static final int STATE_STUN = 7;
	static final int STATE_SPAWN = 8;
	static final int STATE_VICTORY = 9;
	/**
	 * Row 1 is row 0 without entry 6, and only row 1 is ever copied into MENU_TABS.
	 */
	static final int[][] MENU_TAB_TABLE = { { 0, 1, 2, 3, 4, 5, 6, 7 },
			{ 0, 1, 2, 3, 4, 5, 7 } };

	public static int abs(int a) {
		if (a >= 0) {
			return a;
		}
		return -a;
	}

	// 判断是否碰撞的算法
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		// Compares the distance between the centres with half the summed sizes on each axis, and
		// the test is strict, so boxes that only share an edge do not overlap: x1=0,w1=10 and
		// x2=10,w2=10 give centres 5 and 15, dx=10, which is not below 10.
		int dx = abs((x1 + (w1 >> 1)) - (x2 + (w2 >> 1)));
		int dy = abs((y1 + (h1 >> 1)) - (y2 + (h2 >> 1)));
		if (dx < abs(w1 + w2 >> 1) && dy < abs(h1 + h2 >> 1)) {
			return true;
		}
		return false;
	}

	public static int scaleValue(int value, int base, int scale) {
		if (base == 0 || value == 0) {
			return 0;
		}
		// Scales value by scale/base, keeping three decimals in the intermediate step: value=50,
		// base=200, scale=80 gives 50000/200=250, then 250*80=20000, then 20000/1000=20.
		return (value * 1000) / base * scale / 1000;
	}

	public static int randomBetween(int a, int b) {
		if (a == b) {
			return a;
		}
		// randomBelow can be negative because Java's % keeps the dividend's sign, so abs folds it
		// to 0..|b-a|-1; the result never reaches b, and when b is below a the range still runs
		// upward from a.
		return a + abs(randomBelow(Math.abs(b - a)));
	}

	public static int randomBelow(int range) {
		if (range == 0) {
			return 0;
		}
		return GameCanvas.random.nextInt() % range;
	}

	/**
	 * 根据前方地块是否阻挡修正移动量，单侧被挡时向另一侧滑开
	 */
	public static void applyMove(ViewBase view, int unit, int left, int top,
			int right, int bottom, int dx, int dy, int blockTileA, int blockTileB) {
		int moveX = 0;
		int moveY = 0;
		// The two leading corners are probed at the step's destination; when only one is on
		// blockTileA or blockTileB the vertical step is dropped and the unit is nudged 2 sideways,
		// away from the blocked corner, so it can slip past the tile edge.
		if (dy > 0) {
			if ((TileMap.tileAt(left, bottom + dy) == blockTileA || TileMap
					.tileAt(left, bottom + dy) == blockTileB)
					&& (TileMap.tileAt(right, bottom + dy) == blockTileA || TileMap
							.tileAt(right, bottom + dy) == blockTileB)) {
				moveY = 0;
			} else if ((TileMap.tileAt(left, bottom + dy) == blockTileA || TileMap
					.tileAt(left, bottom + dy) == blockTileB)) {
				moveY = 0;
				moveX = 2;
			} else if ((TileMap.tileAt(right, bottom + dy) == blockTileA || TileMap
					.tileAt(right, bottom + dy) == blockTileB)) {
				moveY = 0;
				moveX = -2;
			} else {
				moveY = dy;
			}
		} else if (dy < 0) {
			if ((TileMap.tileAt(left, top + dy) == blockTileA || TileMap.tileAt(
					left, top + dy) == blockTileB)
					&& (TileMap.tileAt(right, top + dy) == blockTileA || TileMap
							.tileAt(right, top + dy) == blockTileB)) {
				moveY = 0;
			} else if ((TileMap.tileAt(left, top + dy) == blockTileA || TileMap
					.tileAt(left, top + dy) == blockTileB)) {
				moveY = 0;
				moveX = 2;
			} else if ((TileMap.tileAt(right, top + dy) == blockTileA || TileMap
					.tileAt(right, top + dy) == blockTileB)) {
				moveY = 0;
				moveX = -2;
			} else {
				moveY = dy;
			}
		}
		// The horizontal pass runs second and overwrites moveX whenever dx is non-zero, and moveY
		// when one of its corners is blocked, so on a diagonal step its decision wins over any
		// nudge from the vertical pass.
		if (dx > 0) {
			if ((TileMap.tileAt(right + dx, top) == blockTileA || TileMap.tileAt(
					right + dx, top) == blockTileB)
					&& (TileMap.tileAt(right + dx, bottom) == blockTileA || TileMap
							.tileAt(right + dx, bottom) == blockTileB)) {
				moveX = 0;
			} else if ((TileMap.tileAt(right + dx, top) == blockTileA || TileMap
					.tileAt(right + dx, top) == blockTileB)) {
				moveX = 0;
				moveY = 2;
			} else if ((TileMap.tileAt(right + dx, bottom) == blockTileA || TileMap
					.tileAt(right + dx, bottom) == blockTileB)) {
				moveX = 0;
				moveY = -2;
			} else {
				moveX = dx;
			}
		} else if (dx < 0) {
			if ((TileMap.tileAt(left + dx, top) == blockTileA || TileMap.tileAt(
					left + dx, top) == blockTileB)
					&& (TileMap.tileAt(left + dx, bottom) == blockTileA || TileMap
							.tileAt(left + dx, bottom) == blockTileB)) {
				moveX = 0;
			} else if ((TileMap.tileAt(left + dx, top) == blockTileA || TileMap
					.tileAt(left + dx, top) == blockTileB)) {
				moveX = 0;
				moveY = 2;
			} else if ((TileMap.tileAt(left + dx, bottom) == blockTileA || TileMap
					.tileAt(left + dx, bottom) == blockTileB)) {
				moveX = 0;
				moveY = -2;
			} else {
				moveX = dx;
			}
		}
		view.move(unit, (byte) moveX, (byte) moveY);
	}

	public static void setupStage(byte stageIndex, ViewBase stage, boolean facingOnly) {
		short[] stageInfo = TileMap.getInfo(stageIndex);
		int anim = 0;
		int offsetX = 0;
		int offsetY = 0;
		// Entry 4 picks the case: 0 gives action 0 and y offset -30, 1 gives action 1 and +30, 2
		// flips unit 0 with action 2 and x offset -30, 3 unflips it with action 2 and +30; any
		// other value keeps action 0 and no offset.
		if (stageInfo[4] == 1) {
			anim = 1;
			offsetY = 30;
		}
		if (stageInfo[4] == 0) {
			anim = 0;
			offsetY = -30;
		}
		if (stageInfo[4] == 2) {
			stage.setFlipped(0, true);
			anim = 2;
			offsetX = -30;
		}

		if (stageInfo[4] == 3) {
			stage.setFlipped(0, false);
			anim = 2;
			offsetX = 30;
		}
		// With facingOnly set, only the facing is applied; the position and animation are left
		// unchanged.
		if (facingOnly) {
			return;
		}
		if (stageInfo[0] != -1) {
			System.out
					.println("========================================================================");
			int startX = stageInfo[1] * GameUtils.TILE_SIZE;
			int startY = stageInfo[0] * GameUtils.TILE_SIZE;
			int stageWidth = stageInfo[3] * GameUtils.TILE_SIZE;
			int stageHeight = stageInfo[2] * GameUtils.TILE_SIZE;
			// The unit goes to the centre of the entrance area plus the offset: entries
			// {2,3,4,6,1} give start (48,32), size 96 by 64, centre (96,64), and with the y offset
			// of 30 the unit lands at (96,94).
			int entranceX = startX + stageWidth / 2;
			int entranceY = startY + stageHeight / 2;
			stage.setX(0, entranceX + offsetX);
			stage.setY(0, entranceY + offsetY);
		}
		stage.setAction(0, anim, 0);
	}

	// 画界面边框
	public static void drawFrame(Graphics g, int color, int x, int y, int w,
			int h, Image borderTile, Image cornerTile) {
		// Everything is drawn from innerX, 6 right of x; each edge loop draws w/16-2 (or h/16-2)
		// tiles spaced 16 apart starting one tile in, so w=96 gives four top and bottom tiles
		// between the corners, and the corners are drawn last over the rest.
		int innerX = x + 6;
		for (int i = 0; i < w / 16 - 2; i++) {
			g.drawRegion(borderTile, 0, 0, borderTile.getWidth(),
					borderTile.getHeight(), 4, innerX + i * 16 + 16, y + 16, 36);
			g.drawRegion(borderTile, 0, 0, borderTile.getWidth(),
					borderTile.getHeight(), 6, innerX + i * 16 + 16, y + h - 16,
					0);
		}
		g.setColor(color);
		g.fillRect(innerX + 5, y + 5, w - 18, h - 10);

		for (int i = 0; i < h / 16 - 2; i++) {
			g.drawImage(borderTile, innerX, y + i * 16 + 16, 0);
			g.drawRegion(borderTile, 0, 0, borderTile.getWidth(),
					borderTile.getHeight(), 3, innerX + w - 12,
					y + i * 16 + 16, 24);
		}

		g.drawImage(cornerTile, innerX, y, 0);
		g.drawRegion(cornerTile, 0, 0, cornerTile.getWidth(),
				cornerTile.getHeight(), 6, innerX, y + h, 36);
		g.drawRegion(cornerTile, 0, 0, cornerTile.getWidth(),
				cornerTile.getHeight(), 5, innerX + w - 12, y, 24);
		g.drawRegion(cornerTile, 0, 0, cornerTile.getWidth(),
				cornerTile.getHeight(), 3, innerX + w - 12, y + h, 40);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	// 画圆角矩形
	public static void fillBar(Graphics g, int color, int x, int y, int w,
			int h) {
		// Three overlapping rectangles cover the box grown by one pixel on every side, except the
		// three-pixel L at each outer corner, which gives the rounded look.
		g.setColor(color);
		g.fillRect(x + 1, y - 1, w - 2, h + 2);
		g.fillRect(x, y, w, h);
		g.fillRect(x - 1, y + 1, w + 2, h - 2);
	}

	// 画数字
	static void drawNumber(Graphics g, Image img, int value, int x, int y,
			int charW, int charH, int digitCount, boolean leftToRight) {
		// Works from the least significant digit; each slot is clipped to charW by charH and img
		// is shifted left by digit*charW, so img must hold glyphs 0 to 9 side by side, charW
		// apart. Slot i sits at x+(digitCount-1-i)*charW-i, so with charW=8 and digitCount=3 the
		// slots are at x+16, x+7 and x-2.
		int divisor = 1;
		byte digitIndex = 0;
		for (int i = 0; i < digitCount; i++) {
			if (value >= divisor) {
				digitIndex = (byte) (value / divisor % 10);
			}
			// With leftToRight true every slot is drawn, so 42 with digitCount 4 shows 0042;
			// otherwise only slots up to the highest non-zero digit are drawn, giving 42, or the
			// units slot alone for 0, and a negative value draws nothing.
			if (leftToRight) {
				g.setClip(x + (digitCount - 1 - i) * charW - i, y, charW, charH);
				g.drawImage(img, x + (digitCount - 1 - i) * charW - digitIndex
						* charW - i, y, 0);
			} else if (divisor <= value || (value == 0 && i == 0)) {
				g.setClip(x + (digitCount - 1 - i) * charW - i, y, charW, charH);
				g.drawImage(img, x + (digitCount - 1 - i) * charW - digitIndex
						* charW - i, y, 0);
			}
			divisor *= 10;
			digitIndex = 0;
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	static void initMenuTabs() {
		// Row 1 of MENU_TAB_TABLE has exactly 7 entries, which matches this length.
		MENU_TABS = new int[7];
		int tableIndex = 1;
		for (int i = 0; i < MENU_TABS.length; i++) {
			MENU_TABS[i] = MENU_TAB_TABLE[tableIndex][i];
		}
	}
}
