package engine.map;

import app.engine.TileMap;
import engine.game.io.BinaryFile;
import engine.game.io.ImageLoader;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite sheets, registered by id into cache slots, and the word labels of sheet 500.
 * <p>
 * A sheet NAME is the file /sprite/NAME.bin (read with BinaryFile, numbers little-endian) and its
 * images /sprite/NAME_0.dat, /sprite/NAME_1.dat, ... (loaded with ImageLoader):
 * <pre>
 * u8 imageCount
 * u8 actionCount
 * per action:  u8 next       what follows the last frame: the action's own index loops, another
 *                            index switches to that action, 254 holds the last frame, 255 removes
 *                            the unit
 *              u8 frameCount
 *   per frame: s16 bodyDx, s16 bodyDy, u8 bodyW, u8 bodyH     body box, from the unit's point
 *              s16 hitDx, s16 hitDy, u8 hitW, u8 hitH         hit box, from the unit's point
 *              s16 moveX, s16 moveY                           step of this frame
 *              u8 hit                                         > 0: an attack lands on this frame
 *              u8 partCount
 *     per part: u8 image, s16 dx, s16 dy                      image's top-left from the point
 * </pre>
 * A flipped unit mirrors every x value (boxes, step and parts).
 */
public class ScreenUtil {
	/** Indexes into a frame record. */
	public static final int BODY_DX = 0, BODY_DY = 1, BODY_W = 2, BODY_H = 3, HIT_DX = 4, HIT_DY = 5, HIT_W = 6, HIT_H = 7,
			MOVE_X = 8, MOVE_Y = 9, HIT = 10, PARTS = 11;
	/**
	 * Values of next past any action index: 254 keeps the last frame, 255 removes the unit.
	 */
	public static final int HOLD = 254, REMOVE = 255;

	/**
	 * The registered id per slot. images, next and frames of a slot are set together with it.
	 */
	static short[] ids;
	static Image[][] images;
	static int[][] next;
	static short[][][][] frames;
	static int maxImages;

	/**
	 * slots sheets can be registered at once (slots 0 .. slots-1); a sheet holds up to imagesPerSheet
	 * images.
	 */
	public static void init(int slots, int imagesPerSheet) {
		ids = new short[slots];
		images = new Image[slots][];
		next = new int[slots][];
		frames = new short[slots][][][];
		maxImages = imagesPerSheet;
		for (int i = 0; i < slots; i++) {
			// -1 marks a free slot; ids are found by linear search.
			ids[i] = -1;
		}
	}

	/**
	 * Loads sheet name into slot and registers it as id; an id or slot registered before is
	 * replaced. A sheet that cannot be read is printed and left unregistered.
	 */
	public static void loadSprite(short id, String name, int slot) {
		try {
			addSprite(id, name, slot);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void addSprite(short id, String name, int slot) throws IOException {
		// Both the target slot and any slot already holding id are freed first, so an id is never
		// registered twice.
		releaseSprite(slot);
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				releaseSprite(i);
			}
		}
		BinaryFile in = new BinaryFile("/sprite/" + name + ".bin");
		try {
			int imageCount = in.readUnsignedByte();
			// This is checked before any image is loaded, so an oversized sheet costs no image
			// memory.
			if (imageCount > maxImages) {
				throw new IOException(name + ": " + imageCount + " images");
			}
			Image[] sheetImages = new Image[imageCount];
			for (int i = 0; i < imageCount; i++) {
				// Images load before the action table is read; one missing image fails the whole
				// sheet.
				sheetImages[i] = ImageLoader.load("/sprite/" + name + "_" + i + ".dat");
			}
			int actionCount = in.readUnsignedByte();
			int[] sheetNext = new int[actionCount];
			short[][][] sheetFrames = new short[actionCount][][];
			for (int a = 0; a < actionCount; a++) {
				sheetNext[a] = in.readUnsignedByte();
				sheetFrames[a] = new short[in.readUnsignedByte()][];
				for (int f = 0; f < sheetFrames[a].length; f++) {
					// rec holds the fixed fields; full then adds the part count and the parts.
					short[] rec = new short[PARTS + 1];
					rec[BODY_DX] = in.readShort();
					rec[BODY_DY] = in.readShort();
					rec[BODY_W] = (short) in.readUnsignedByte();
					rec[BODY_H] = (short) in.readUnsignedByte();
					rec[HIT_DX] = in.readShort();
					rec[HIT_DY] = in.readShort();
					rec[HIT_W] = (short) in.readUnsignedByte();
					rec[HIT_H] = (short) in.readUnsignedByte();
					rec[MOVE_X] = in.readShort();
					rec[MOVE_Y] = in.readShort();
					rec[HIT] = (short) in.readUnsignedByte();
					int parts = in.readUnsignedByte();
					// A frame with 2 parts is 12 + 2 * 3 = 18 shorts: 11 fixed fields, the count
					// at PARTS, then image, dx and dy per part.
					short[] full = new short[PARTS + 1 + parts * 3];
					// Copies indexes 0..10 (BODY_DX to HIT); PARTS itself is set on the next line.
					System.arraycopy(rec, 0, full, 0, PARTS);
					full[PARTS] = (short) parts;
					for (int p = 0; p < parts; p++) {
						full[PARTS + 1 + p * 3] = (short) in.readUnsignedByte();
						full[PARTS + 2 + p * 3] = in.readShort();
						full[PARTS + 3 + p * 3] = in.readShort();
					}
					sheetFrames[a][f] = full;
				}
			}
			// The slot is filled only after the whole file is read, so a failed load leaves it
			// free rather than half-filled.
			images[slot] = sheetImages;
			next[slot] = sheetNext;
			frames[slot] = sheetFrames;
			ids[slot] = id;
		} finally {
			// Closes the file on both success and failure.
			in.close();
		}
	}

	/**
	 * Frees one slot.
	 */
	public static void releaseSprite(int slot) {
		ids[slot] = -1;
		images[slot] = null;
		next[slot] = null;
		frames[slot] = null;
	}

	/**
	 * Drops every registration, so the sheets can be registered again on the next game entry; with
	 * collect set the freed images are collected at once.
	 */
	public static void reset(boolean collect) {
		for (int i = 0; i < ids.length; i++) {
			releaseSprite(i);
		}
		if (collect) {
			// System.gc only asks the VM to collect; it does not guarantee it.
			System.gc();
		}
	}

	/**
	 * Frees everything; init must run again before any other call.
	 */
	public static void release() {
		// Every lookup goes through ids, so no call may run after this until init.
		ids = null;
		images = null;
		next = null;
		frames = null;
	}

	static int slotOf(short id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Number of frames of an action of sheet id; 0 when the sheet or the action is missing.
	 */
	public static int frameCount(short id, int action) {
		int slot = slotOf(id);
		// frames[slot] is set for every registered slot, since addSprite sets it together with the
		// id.
		if (slot < 0 || action < 0 || action >= frames[slot].length) {
			return 0;
		}
		return frames[slot][action].length;
	}

	/**
	 * What follows the last frame of the action: an action index, HOLD or REMOVE.
	 */
	public static int nextAction(short id, int action) {
		int slot = slotOf(id);
		if (slot < 0 || action < 0 || action >= next[slot].length) {
			// A missing sheet or action holds the unit rather than removing it.
			return HOLD;
		}
		return next[slot][action];
	}

	/**
	 * The record of one frame (see the indexes above), or null when there is no such frame.
	 */
	public static short[] frame(short id, int action, int frame) {
		int slot = slotOf(id);
		if (slot < 0 || action < 0 || action >= frames[slot].length || frame < 0 || frame >= frames[slot][action].length) {
			return null;
		}
		return frames[slot][action][frame];
	}

	/**
	 * Draws one frame with its point at screen (x, y), mirrored when flip is set.
	 */
	public static void drawFrame(Graphics g, short id, int action, int frame, int x, int y, boolean flip) {
		short[] rec = frame(id, action, frame);
		if (rec == null) {
			return;
		}
		// This is the same slot frame just used, since rec was found.
		Image[] sheetImages = images[slotOf(id)];
		for (int p = 0; p < rec[PARTS]; p++) {
			Image img = sheetImages[rec[PARTS + 1 + p * 3]];
			int dx = rec[PARTS + 2 + p * 3];
			int dy = rec[PARTS + 3 + p * 3];
			if (flip) {
				// Mirrored about the point: a part at dx with width w spans x - dx - w to x - dx.
				// With x 100, dx 10 and width 20 it is drawn at 70.
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x - dx - img.getWidth(), y + dy,
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(img, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws frame frame of action 0 of sheet id (the words of sheet 500) at map point (x, y).
	 */
	public static void drawLabel(Graphics g, int x, int y, short id, int frame, boolean flip) {
		// Subtracting TileMap's origin turns the map point into the screen point drawFrame
		// expects.
		drawFrame(g, id, 0, frame, x - TileMap.originX(), y - TileMap.originY(), flip);
	}

}
