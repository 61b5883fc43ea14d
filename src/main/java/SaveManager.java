/*
 * Saves game progress and settings in MIDP record stores, one store per slot named saveKeyPrefix
 * followed by the slot number, each keeping its data as record 1. saveGame writes the progress
 * record in a fixed byte order and loadGame reads it back field for field, so the two must change
 * together. Ints travel as four little-endian bytes through writeInt and readInt. SlotStore,
 * itemBag and pathfinder data are handled after the main record in both directions, and settings
 * and lastChoice use the same store naming.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import engine.game.task.SlotStore;

public class SaveManager {
	GameCanvas game;
	String saveKeyPrefix = "1111";

	public SaveManager(GameCanvas game) {
		this.game = game;
	}

	public void onLoad() {

	}

	/**
	 * 读档
	 */
	public void loadGame(int slot) {
		String recordName = new StringBuffer().append(saveKeyPrefix).append(slot)
				.toString();
		try {
			// readRecord opens with create set, so for a slot never saved an empty store is
			// created and getRecord(1) throws InvalidRecordIDException, a RecordStoreException
			// caught below, before any field changes.
			byte[] data = readRecord(recordName);
			int offset = 0;
			// saveGame writes 2 when compactSave is off; any value other than 1 reads as false.
			if (data[offset++] == 1) {
				game.gameState.compactSave = true;
			} else {
				game.gameState.compactSave = false;
			}
			game.gameState.sceneId = data[offset++];
			game.gameState.stageId = data[offset++];
			game.gameState.startX = data[offset++];
			game.gameState.startY = data[offset++];
			GameConstants.missionCount = data[offset++];
			game.gameState.placeCursor = data[offset++];
			for (int i = 0; i < game.gameState.placeLocked.length; i++) {
				game.gameState.placeLocked[i] = data[offset++];
			}

			// Java evaluates arguments left to right, so the first byte read becomes the low byte,
			// matching writeInt.
			GameConstants.memberCount = readInt(data[offset++],
					data[offset++], data[offset++], data[offset++]);
			GameConstants.partySize = readInt(data[offset++],
					data[offset++], data[offset++], data[offset++]);

			for (int row = 0; row < 7; row++) {
				GameConstants.order[row] = readInt(data[offset++],
						data[offset++], data[offset++], data[offset++]);
				GameConstants.active[row] = readInt(data[offset++],
						data[offset++], data[offset++], data[offset++]);
				GameConstants.skillCounts[row] = readInt(data[offset++],
						data[offset++], data[offset++], data[offset++]);
			}
			for (int row = 0; row < 7; row++) {
				for (int col = 0; col < 15; col++) {
					GameConstants.skillTable[row][col] = readInt(
							data[offset++], data[offset++], data[offset++],
							data[offset++]);
				}
			}
			for (int row = 0; row < 7; row++) {
				for (int col = 0; col < 51; col++) {
					GameConstants.attrTable[row][col] = readInt(
							data[offset++], data[offset++], data[offset++],
							data[offset++]);
				}
			}
			for (int i = 0; i < game.gameState.seenFlags.length; i++) {
				game.gameState.seenFlags[i] = data[offset++];
			}
			for (int i = 0; i < game.pickupView.flags.length; i++) {
				game.pickupView.flags[i] = data[offset++];
			}

			SlotStore.readSlot(slot);
			GameConstants.missionTexts[0] = SlotStore.getText(0);
			GameConstants.missionTitles[0] = SlotStore.getTitle(0);

			game.gameState.itemBag.load(slot);
			game.gameState.pathfinder.load(saveKeyPrefix);

		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the save could not be written.
	 */
	public boolean saveGame(int slot) {

		// The fixed fields take 1947 bytes (7 single bytes, 2 ints, 7×3 ints, 7×15 ints, 7×51
		// ints), so placeLocked, seenFlags and pickupView.flags together must fit in the remaining
		// 252; any unused tail is saved as zeros.
		byte[] output = new byte[2199];
		int offset = 0;
		// startX is taken from X and startY from Y, in tile units truncated to a byte.
		game.gameState.startX = (byte) (game.mapView.getX(0) / GameUtils.TILE_SIZE);
		game.gameState.startY = (byte) (game.mapView.getY(0) / GameUtils.TILE_SIZE);
		System.out.println("存的行:" + game.gameState.startX);
		System.out.println("存的列：" + game.gameState.startY);
		if (game.gameState.compactSave) {
			offset = writeByte(output, offset, 1);
		} else {
			offset = writeByte(output, offset, 2);
		}

		offset = writeByte(output, offset, game.gameState.sceneId);
		offset = writeByte(output, offset, game.gameState.stageId);
		offset = writeByte(output, offset, game.gameState.startX);
		offset = writeByte(output, offset, game.gameState.startY);
		offset = writeByte(output, offset, GameConstants.missionCount);
		offset = writeByte(output, offset, game.gameState.placeCursor);
		for (int i = 0; i < game.gameState.placeLocked.length; i++) {
			offset = writeByte(output, offset, game.gameState.placeLocked[i]);
		}

		offset = writeInt(output, offset, GameConstants.memberCount);
		offset = writeInt(output, offset, GameConstants.partySize);

		for (int i = 0; i < 7; i++) {

			offset = writeInt(output, offset, GameConstants.order[i]);
			offset = writeInt(output, offset, GameConstants.active[i]);
			offset = writeInt(output, offset, GameConstants.skillCounts[i]);
		}
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 15; j++) {
				offset = writeInt(output, offset, GameConstants.skillTable[i][j]);
			}
		}
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 51; j++) {
				offset = writeInt(output, offset,
						GameConstants.attrTable[i][j]);
			}
		}
		for (int i = 0; i < game.gameState.seenFlags.length; i++) {
			offset = writeByte(output, offset, game.gameState.seenFlags[i]);
		}
		for (int i = 0; i < game.pickupView.flags.length; i++) {
			offset = writeByte(output, offset, game.pickupView.flags[i]);
		}

		// The main record is written before the slot, item and pathfinder data; a failure in any
		// of them makes the save fail.
		boolean saved = writeRecord(saveKeyPrefix + slot, output, output.length);

		try {
			SlotStore.writeSlot(slot);
			game.gameState.itemBag.save(slot);
			game.gameState.pathfinder.save(saveKeyPrefix);
			// This overwrites the record of slot+1 with a blank 2057-byte record.
			createRecord(slot + 1);

		} catch (Exception e) {
			System.out.println("出错了");
			saved = false;
		}
		return saved;
	}

	// 保存用户设置数据
	public void saveSettings(int slot) {
		try {

			// Only the first 4 of the 10 bytes carry data, and loadSettings reads those 4 in the
			// same order.
			byte[] output = new byte[10];
			int offset = 0;
			offset = writeByte(output, offset, game.gameState.choiceA);
			offset = writeByte(output, offset, game.gameState.choiceB);
			offset = writeByte(output, offset, game.gameState.choiceC);
			offset = writeByte(output, offset, game.gameState.choiceD);

			// The blank record goes to slot+1, while the settings are stored under slot
			// itself.
			createRecord(slot + 1);
			writeRecord(saveKeyPrefix + slot, output, output.length);
			System.out.println("保存了");
		} catch (Exception e) {
			System.out.println("出错了");
		}
	}

	// 读取值
	public void loadSettings(int slot) {
		try {
			System.out.println("============================================1");

			byte[] data = readRecord(saveKeyPrefix + slot);
			int offset = 0;
			game.gameState.choiceA = data[offset++];
			game.gameState.choiceB = data[offset++];
			game.gameState.choiceC = data[offset++];
			game.gameState.choiceD = data[offset++];

		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Low byte first: 0x1234 is stored as 34 12 00 00.
	 */
	public int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value & 255);
		buffer[offset++] = (byte) (value >> 8 & 255);
		buffer[offset++] = (byte) (value >> 16 & 255);
		buffer[offset++] = (byte) (value >> 24 & 255);
		return offset;
	}

	public int writeByte(byte[] buffer, int offset, int value) {
		// Only the low 8 bits survive, so 300 is stored as 44.
		buffer[offset++] = (byte) (value & 255);
		return offset;
	}

	// 按小端序把四个字节拼成 int
	public static int readInt(byte b1, byte b2, byte b3, byte b4) {
		// Masking each shifted byte stops sign extension from spilling into higher bits while the
		// top byte keeps b4's sign: FF FF FF FF reads as -1 and 34 12 00 00 as 4660.
		return b1 & 0xff | b2 << 8 & 0xff00 | b3 << 16 & 0xff0000 | b4 << 24
				& ~0xffffff;
	}

	/**
	 * 读取记录
	 */
	static byte[] readRecord(String recordId) throws RecordStoreException {
		byte[] result = null;
		RecordStore store = null;
		store = RecordStore.openRecordStore(recordId, true);
		try {
			result = store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
		return result;
	}

	/**
	 * 保存记录; false when the record store could not be opened or written.
	 */
	static boolean writeRecord(String recordId, byte[] data, int length) {
		try {
			RecordStore store = RecordStore.openRecordStore(recordId, true);
			try {
				// A new store's first addRecord gets id 1, so the setRecord that follows rewrites
				// that same record; later saves only replace record 1.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, length);
				}
				store.setRecord(1, data, 0, length);
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (RecordStoreException e) {
			// Only RecordStoreException becomes false; other exceptions reach the caller.
			return false;
		}
	}

	/**
	 * 写入一条空白存档记录
	 */
	public void createRecord(int slot) {
		// 2057 zero bytes become the slot's record 1, replacing any earlier content.
		byte[] blank = new byte[2057];
		int offset = 0;
		writeRecord(saveKeyPrefix + slot, blank, blank.length);
		offset = writeByte(blank, offset, 1);
	}

	public void loadVersion(int slot) {
		try {

			byte[] data = readRecord(saveKeyPrefix + slot);
			int offset = 0;
			// Only the first byte of the slot's record is read; for a settings record that byte is
			// choiceA.
			game.gameState.lastChoice = data[offset++];

		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

}
