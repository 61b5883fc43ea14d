import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import engine.game.task.SlotStore;

public class SaveManager {
	GameCanvas game;
	/**
	 * The record store name is this prefix followed by the slot number, so slot 2 is stored as
	 * "11112".
	 */
	String saveKeyPrefix = "1111";

	public SaveManager(GameCanvas game) {
		this.game = game;
	}

	public void onLoad() {

	}

	/**
	 * 读档
	 */
	public void loadGame(int param) {
		String tag = new StringBuffer().append(saveKeyPrefix).append(param)
				.toString();
		try {
			byte[] data = readRecord(tag);
			int offset = 0;
			// The read order must match saveGame exactly: flag byte, scene, stage, row, column,
			// flag, cursor, unlock flags, then the int tables.
			if (data[offset++] == 1) {
				game.gameState.compactSave = true;
			} else {
				game.gameState.compactSave = false;
			}
			game.gameState.sceneId = data[offset++];
			game.gameState.stageId = data[offset++];
			game.gameState.startX = data[offset++];
			game.gameState.startY = data[offset++];
			GameConstants.flag = data[offset++];
			game.gameState.titleCursor = data[offset++];
			for (int fi = 0; fi < game.gameState.titleLocked.length; fi++) {
				game.gameState.titleLocked[fi] = data[offset++];
			}

			// Java evaluates arguments left to right, so the four offset++ reads are taken in
			// little-endian order.
			GameConstants.counter = readInt(data[offset++],
					data[offset++], data[offset++], data[offset++]);
			GameConstants.partySize = readInt(data[offset++],
					data[offset++], data[offset++], data[offset++]);

			for (int row = 0; row < 7; row++) {
				GameConstants.order[row] = readInt(data[offset++],
						data[offset++], data[offset++], data[offset++]);
				GameConstants.active[row] = readInt(data[offset++],
						data[offset++], data[offset++], data[offset++]);
				GameConstants.indexes[row] = readInt(data[offset++],
						data[offset++], data[offset++], data[offset++]);
			}
			for (int row = 0; row < 7; row++) {
				for (int col = 0; col < 15; col++) {
					GameConstants.expTable[row][col] = readInt(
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
			for (int i = 0; i < game.hudView.flags.length; i++) {
				game.hudView.flags[i] = data[offset++];
			}

			SlotStore.readSlot(param);
			GameConstants.slotNames[0] = SlotStore.getText(0);
			GameConstants.slotLabels[0] = SlotStore.getTitle(0);

			game.gameState.itemBag.load(param);
			game.gameState.pathfinder.load(saveKeyPrefix);

		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the save could not be written.
	 */
	public boolean saveGame(int param) {

		// This fixed size must cover every byte and int written below, or writeInt throws
		// ArrayIndexOutOfBounds.
		byte[] output = new byte[2199];
		int offset = 0;
		Stage stage = game.mapView;
		GameCanvas2 state = game.gameState;
		// startX is taken from X and startY from Y, in tile units truncated to a byte.
		state.startX = (byte) (stage.getX(0) / GameUtils.TILE_SIZE);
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
		offset = writeByte(output, offset, GameConstants.flag);
		offset = writeByte(output, offset, game.gameState.titleCursor);
		for (int i = 0; i < game.gameState.titleLocked.length; i++) {
			offset = writeByte(output, offset, game.gameState.titleLocked[i]);
		}

		offset = writeInt(output, offset, GameConstants.counter);
		offset = writeInt(output, offset, GameConstants.partySize);

		for (int i = 0; i < 7; i++) {

			offset = writeInt(output, offset, GameConstants.order[i]);
			offset = writeInt(output, offset, GameConstants.active[i]);
			offset = writeInt(output, offset, GameConstants.indexes[i]);
		}
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 15; j++) {
				offset = writeInt(output, offset, GameConstants.expTable[i][j]);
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
		for (int i = 0; i < game.hudView.flags.length; i++) {
			offset = writeByte(output, offset, game.hudView.flags[i]);
		}

		// The main record is written before the slot, item and pathfinder data; a failure in any
		// of them makes the save fail.
		boolean saved = writeRecord(saveKeyPrefix + param, output, output.length);

		try {
			SlotStore.writeSlot(param);
			game.gameState.itemBag.save(param);
			game.gameState.pathfinder.save(saveKeyPrefix);
			// This overwrites the record of slot param+1 with a blank 2057-byte record.
			createRecord(param + 1);

		} catch (Exception e) {
			System.out.println("出错了");
			saved = false;
		}
		return saved;
	}

	// 保存用户设置数据
	public void saveSettings(int param) {
		try {

			byte[] muOutput = new byte[10];
			int vo = 0;
			vo = writeByte(muOutput, vo, game.gameState.choiceA);
			vo = writeByte(muOutput, vo, game.gameState.choiceB);
			vo = writeByte(muOutput, vo, game.gameState.choiceC);
			vo = writeByte(muOutput, vo, game.gameState.choiceD);

			// The blank record goes to slot param+1, while the settings are stored under slot
			// param.
			createRecord(param + 1);
			writeRecord(saveKeyPrefix + param, muOutput, muOutput.length);
			System.out.println("保存了");
		} catch (Exception e) {
			System.out.println("出错了");
		}
	}

	// 读取值
	public void loadSettings(int param) {
		try {
			System.out.println("============================================1");

			byte[] muData = readRecord(saveKeyPrefix + param);
			int offset = 0;
			game.gameState.choiceA = muData[offset++];
			game.gameState.choiceB = muData[offset++];
			game.gameState.choiceC = muData[offset++];
			game.gameState.choiceD = muData[offset++];

		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value & 255);
		buffer[offset++] = (byte) (value >> 8 & 255);
		buffer[offset++] = (byte) (value >> 16 & 255);
		buffer[offset++] = (byte) (value >> 24 & 255);
		return offset;
	}

	public int writeByte(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value & 255);
		return offset;
	}

	// 按小端序把四个字节拼成 int
	public static int readInt(byte b1, byte b2, byte b3, byte b4) {
		// The masks strip sign extension from each byte. For example, bytes 0x01, 0xFF, 0, 0 give
		// 0xFF01 = 65281.
		return b1 & 0xff | b2 << 8 & 0xff00 | b3 << 16 & 0xff0000 | b4 << 24
				& ~0xffffff;
	}

	/**
	 * 读取记录
	 */
	static byte[] readRecord(String recordId) throws RecordStoreException {
		byte[] result = null;
		RecordStore store = null;
		// The store is created if it is missing; getRecord(1) then throws if it has no record.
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
				// A new store gets record 1 via addRecord, and then setRecord writes the same data
				// again.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, length);
				}
				store.setRecord(1, data, 0, length);
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/**
	 * 写入一条空白存档记录
	 */
	public void createRecord(int param) {
		byte[] temp = new byte[2057];
		int offset = 0;
		writeRecord(saveKeyPrefix + param, temp, temp.length);
		// This write happens after the record is stored, so it has no effect on the saved data.
		offset = writeByte(temp, offset, 1);
	}

	public void loadVersion(int param) {
		try {

			byte[] muData = readRecord(saveKeyPrefix + param);
			int offset = 0;
			game.gameState.lastChoice = muData[offset++];

		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

}
