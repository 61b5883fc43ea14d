package app.engine;

import engine.map.ScreenUtil;

import javax.microedition.lcdui.Graphics;

/**
 * A layer of units (slots). Each unit shows a sheet (its kind is the sheet id) playing an action,
 * at a map point. Every draw call runs one frame: for each slot in use the hooks update and onKey,
 * then the animation step, then the drawing (and, for the cell forms, the entry in the depth
 * cell).
 */
public class ViewBase {
	boolean autoPlay;
	int delay = 1;
	int tick;
	byte layerKind;

	boolean[] used;
	int[] posX;
	int[] posY;
	short[] kinds;
	byte[] params;
	byte[] counts;
	short[] ids;
	boolean[] flips;
	int[] actions;
	int[] frames;
	short[] counters;
	boolean[] locked;
	boolean[] active;
	boolean[] dead;
	boolean[] done;
	boolean[] fresh;
	boolean[] placed;
	boolean[] shaded;

	/**
	 * With autoPlay clear the animations step only every delay frames (see initialize).
	 */
	public ViewBase(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * Makes the table of size slots, all free, for layer kind layer.
	 */
	public void loadSprites(int size, byte layer) {
		layerKind = layer;
		used = new boolean[size];
		posX = new int[size];
		posY = new int[size];
		kinds = new short[size];
		params = new byte[size];
		counts = new byte[size];
		ids = new short[size];
		flips = new boolean[size];
		actions = new int[size];
		frames = new int[size];
		counters = new short[size];
		locked = new boolean[size];
		active = new boolean[size];
		dead = new boolean[size];
		done = new boolean[size];
		fresh = new boolean[size];
		placed = new boolean[size];
		shaded = new boolean[size];
	}

	public byte getKind() {
		return layerKind;
	}

	/**
	 * Drops the table; loadSprites must run again before the layer is used.
	 */
	public void freeImages() {
		used = null;
		posX = null;
		posY = null;
		kinds = null;
		params = null;
		counts = null;
		ids = null;
		flips = null;
		actions = null;
		frames = null;
		counters = null;
		locked = null;
		active = null;
		dead = null;
		done = null;
		fresh = null;
		placed = null;
		shaded = null;
	}

	/**
	 * Frees every slot.
	 */
	public void clear() {
		// Only the used flags are reset; addSprite overwrites every other field of a slot it
		// fills.
		for (int i = 0; i < used.length; i++) {
			used[i] = false;
		}
	}

	/**
	 * Animation frames of a layer made with autoPlay clear are each held for n frames.
	 */
	public void initialize(int n) {
		delay = n;
		// Resetting tick puts the next step n frames away.
		tick = 0;
	}

	/**
	 * Puts a unit into slot index, replacing what was there. All its flags start clear except
	 * active; the entry counts as new (actionKind 1) until its update is complete.
	 */
	public void addSprite(int index, int x, int y, short kind, byte param, byte unusedByte, boolean flip, String unusedText, byte count,
			byte unusedByte2, byte action, short id) {
		used[index] = true;
		posX[index] = x;
		posY[index] = y;
		kinds[index] = kind;
		params[index] = param;
		counts[index] = count;
		ids[index] = id;
		flips[index] = flip;
		actions[index] = action;
		frames[index] = 0;
		counters[index] = 0;
		locked[index] = false;
		active[index] = true;
		dead[index] = false;
		done[index] = false;
		fresh[index] = true;
		placed[index] = true;
		shaded[index] = false;
	}

	/**
	 * Puts a unit into the slot that was given to a unit of the same kind by the slot form (that
	 * unit moves and takes the new action), otherwise into the first free slot. Returns the slot,
	 * or -1 when the table is full.
	 */
	public int addEffect(int x, int y, short kind, byte param, byte unusedByte, boolean flip, String unusedText, byte count, byte unusedByte2,
			byte action, short id) {
		int slot = -1;
		// The first placed unit of this kind wins; the loop stops once a slot is found.
		for (int i = 0; i < used.length && slot < 0; i++) {
			if (used[i] && placed[i] && kinds[i] == kind) {
				slot = i;
			}
		}
		for (int i = 0; i < used.length && slot < 0; i++) {
			if (!used[i]) {
				slot = i;
			}
		}
		if (slot >= 0) {
			// Only a slot reused from a placed unit stays placed. A free slot filled here is left
			// unplaced, so later calls never reuse it by kind.
			boolean keep = placed[slot] && used[slot];
			addSprite(slot, x, y, kind, param, unusedByte, flip, unusedText, count, unusedByte2, action, id);
			placed[slot] = keep;
		}
		return slot;
	}

	/**
	 * Slot of the unit added with this id, or -1.
	 */
	public int indexOf(short id) {
		for (int i = 0; i < used.length; i++) {
			if (used[i] && ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	public short idAt(int slot) {
		return ids[slot];
	}

	public short getKind(int slot) {
		return kinds[slot];
	}

	/**
	 * The param given at add, read unsigned (0..255).
	 */
	public int getParam(int slot) {
		// A param stored as -1 reads 255 here; actionParam returns it signed.
		return params[slot] & 0xff;
	}

	public byte actionParam(int slot) {
		return params[slot];
	}

	/**
	 * 1 while the entry is new: from its add until its update is complete (updateAnimation).
	 */
	public byte actionKind(int slot) {
		return (byte) (fresh[slot] ? 1 : 0);
	}

	/**
	 * The count given at add.
	 */
	public byte actionCount(int slot) {
		return counts[slot];
	}

	public boolean isDone(int slot) {
		return done[slot];
	}

	public void setDone(int slot, boolean value) {
		done[slot] = value;
	}

	public int getX(int slot) {
		return posX[slot];
	}

	public int getY(int slot) {
		return posY[slot];
	}

	public void setX(int slot, int x) {
		posX[slot] = x;
	}

	public void setY(int slot, int y) {
		posY[slot] = y;
	}

	public void setPosition(int slot, int x, int y) {
		posX[slot] = x;
		posY[slot] = y;
	}

	public void move(int slot, byte dx, byte dy) {
		// Steps are bytes, so each call moves at most -128..127 per axis.
		posX[slot] += dx;
		posY[slot] += dy;
	}

	public int getAction(int slot) {
		return actions[slot];
	}

	/**
	 * Starts action at frame.
	 */
	public void setAction(int slot, int action, int frame) {
		actions[slot] = action;
		frames[slot] = frame;
	}

	/**
	 * true = facing left: the sheet is mirrored.
	 */
	public void setFlipped(int slot, boolean flip) {
		flips[slot] = flip;
	}

	/**
	 * Index of the unit's current frame, or -1 when its sheet has no such frame.
	 */
	public int prepare(int slot) {
		return frames[slot] < ScreenUtil.frameCount(kinds[slot], actions[slot]) ? frames[slot] : -1;
	}

	/**
	 * Completes this frame's update of the slot: the entry no longer counts as new.
	 */
	public void updateAnimation(int slot) {
		fresh[slot] = false;
	}

	short[] frame(int slot) {
		return ScreenUtil.frame(kinds[slot], actions[slot], frames[slot]);
	}

	int value(int slot, int field) {
		short[] rec = frame(slot);
		return rec == null ? 0 : rec[field];
	}

	/**
	 * An x offset of the current frame, mirrored when flipped: offset for a point, offset + width
	 * for the left edge of a box.
	 */
	int mirrored(int slot, int field, int width) {
		int dx = value(slot, field);
		// Flipped, an offset of 4 with width 10 becomes -14, so the box covers the mirrored span.
		// A point (width 0) at 4 becomes -4.
		return flips[slot] ? -dx - width : dx;
	}

	public int getOffsetX(int slot) {
		return mirrored(slot, ScreenUtil.BODY_DX, getWidth(slot));
	}

	public int getOffsetY(int slot) {
		return value(slot, ScreenUtil.BODY_DY);
	}

	public byte getWidth(int slot) {
		// The cast keeps the low 8 bits, so a value over 127 comes back negative.
		return (byte) value(slot, ScreenUtil.BODY_W);
	}

	public byte getHeight(int slot) {
		return (byte) value(slot, ScreenUtil.BODY_H);
	}

	public int getHitDx(int slot) {
		return mirrored(slot, ScreenUtil.HIT_DX, getHitWidth(slot));
	}

	public int getHitDy(int slot) {
		return value(slot, ScreenUtil.HIT_DY);
	}

	public int getHitWidth(int slot) {
		return value(slot, ScreenUtil.HIT_W);
	}

	public int getHitHeight(int slot) {
		return value(slot, ScreenUtil.HIT_H);
	}

	/**
	 * Step of the current frame.
	 */
	public int getMoveX(int slot) {
		return mirrored(slot, ScreenUtil.MOVE_X, 0);
	}

	public int getMoveY(int slot) {
		return value(slot, ScreenUtil.MOVE_Y);
	}

	/**
	 * Greater than 0 on the frames where the unit's attack lands.
	 */
	public int getHitCount(int slot) {
		return value(slot, ScreenUtil.HIT);
	}

	/**
	 * A locked unit is not drawn; its hooks still run.
	 */
	public boolean isLocked(int slot) {
		return locked[slot];
	}

	public void setLocked(int slot, boolean value) {
		locked[slot] = value;
	}

	public boolean isActive(int slot) {
		return active[slot];
	}

	public void setActive(int slot, boolean value) {
		active[slot] = value;
	}

	/**
	 * A dead unit keeps its frame: its animation stops.
	 */
	public boolean isDead(int slot) {
		return dead[slot];
	}

	public void setDead(int slot, boolean value) {
		dead[slot] = value;
	}

	/**
	 * In use and not yet shaded this frame (markDrawn).
	 */
	public boolean hasItem(short slot) {
		return used[slot] && !shaded[slot];
	}

	public void markDrawn(short slot) {
		shaded[slot] = true;
	}

	public short getCounter(int slot) {
		return counters[slot];
	}

	public void setCounter(int slot, short value) {
		counters[slot] = value;
	}

	/**
	 * Hook run first for every slot in use each frame.
	 */
	public void update(int slot) {
	}

	/**
	 * Hook run second for every slot in use each frame.
	 */
	public void onKey(int slot) {
	}

	/**
	 * Runs the frame and draws the units; with register set each unit is also put into cell as
	 * (layer kind, slot) at its screen point.
	 */
	public void draw(Graphics g, CellBase cell, boolean register) {
		// Only frames with autoPlay clear count in tick; with delay 3 the animations advance on
		// ticks 3, 6, 9 and so on. A delay of 0 then throws ArithmeticException.
		boolean step = autoPlay || ++tick % delay == 0;
		for (int i = 0; i < used.length; i++) {
			if (!used[i]) {
				continue;
			}
			// Every unit in use starts the frame unshaded, so hasItem is true again until
			// markDrawn.
			shaded[i] = false;
			update(i);
			// update may free the slot, and so may advance. It is checked again after each stage,
			// so a freed unit is neither stepped nor drawn.
			if (used[i]) {
				onKey(i);
			}
			if (!used[i]) {
				continue;
			}
			// A dead unit keeps its frame; its hooks and drawing still run.
			if (step && !dead[i]) {
				advance(i);
			}
			if (!used[i]) {
				continue;
			}
			// The screen point is the map point less the TileMap origin.
			int x = posX[i] - TileMap.originX();
			int y = posY[i] - TileMap.originY();
			if (!locked[i]) {
				ScreenUtil.drawFrame(g, kinds[i], actions[i], frames[i], x, y, flips[i]);
			}
			// A locked unit is still registered in the cell; only its drawing is skipped.
			if (register && cell != null) {
				cell.put(layerKind, i, x, y);
			}
		}
	}

	public void draw(Graphics g) {
		draw(g, null, false);
	}

	/**
	 * Next frame; after the last one the sheet says whether the action loops, holds, switches or
	 * removes the unit.
	 */
	void advance(int slot) {
		int count = ScreenUtil.frameCount(kinds[slot], actions[slot]);
		// With a count of 4 the frames run 0..3; at frame 3 the end-of-action rule applies.
		if (frames[slot] + 1 < count) {
			frames[slot]++;
			return;
		}
		int next = ScreenUtil.nextAction(kinds[slot], actions[slot]);
		// REMOVE frees the slot even when the action has no frames. HOLD, or an action with no
		// frames, keeps the current frame.
		if (next == ScreenUtil.REMOVE) {
			used[slot] = false;
		} else if (next != ScreenUtil.HOLD && count > 0) {
			// The next action starts from frame 0.
			setAction(slot, next, 0);
		}
	}
}
