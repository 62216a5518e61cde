import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The pause screen shown by updateGameplay while paused. It also keeps the settings (record 1)
 * and the saved game (record 2) in one record store.
 */
public final class PauseMenu {

	private static final String STORE = "GameData";

	public Game game;

	public PauseMenu(Game game) {
		this.game = game;
	}

	public final void open() {
		game.menuSelection = 0;
	}

	/**
	 * Restores the stored sound setting (on when nothing is stored) and keeps the backlight on.
	 */
	public final void setup() {
		DataInputStream in = read(1);
		game.soundOn = true;
		game.backlightOn = true;
		try {
			if (in != null) {
				game.soundOn = in.readBoolean();
			}
		} catch (Exception e) {
			System.out.println("Load Error");
		}
	}

	/**
	 * Stores the sound setting when the Options screen is left.
	 */
	public final void close() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeBoolean(game.soundOn);
			write(1, bytes.toByteArray());
		} catch (Exception e) {
			System.out.println("Save Error");
		}
	}

	/**
	 * Stores the level, monster set, health, stamina and the gear in slots 15..22.
	 */
	public final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(game.level);
			out.writeInt(game.monsterSetIndex);
			out.writeInt(game.health);
			out.writeInt(game.stamina);
			for (int i = 15; i <= 22; i++) {
				out.writeInt(game.items[i].type);
				out.writeInt(game.items[i].condition);
				out.writeInt(game.items[i].bonus);
			}
			write(2, bytes.toByteArray());
		} catch (Exception e) {
			System.out.println("Save Error");
		}
	}

	/**
	 * Run by startLevel: brings back a saved game and loads its level's map again. With nothing
	 * saved the game stays as startLevel made it.
	 */
	public final void reset() {
		DataInputStream in = read(2);
		if (in == null) {
			return;
		}
		try {
			game.level = in.readInt();
			game.monsterSetIndex = in.readInt();
			game.health = in.readInt();
			game.stamina = in.readInt();
			for (int i = 15; i <= 22; i++) {
				game.items[i].type = in.readInt();
				game.items[i].condition = in.readInt();
				game.items[i].bonus = in.readInt();
			}
		} catch (Exception e) {
			System.out.println("Load Error");
		}
		game.clearItemSlots();
		game.resetMonsters();
		game.loadLevel();
	}

	private final void write(int record, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(STORE, true);
		try {
			while (store.getNumRecords() < 2) {
				store.addRecord(new byte[0], 0, 0);
			}
			store.setRecord(record, data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Returns null when the record holds nothing yet.
	 */
	private final DataInputStream read(int record) {
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() >= record) {
				data = store.getRecord(record);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Load Error");
		}
		if (data == null || data.length == 0) {
			return null;
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * Returns 0 while the menu stays open, 1 to resume and 2 to quit to the main menu.
	 */
	public final int update(Graphics g) {
		int xPos = 0;
		game.pulse += 32;
		if (game.pulse > 255) {
			game.pulse = 0;
		}
		while (xPos < game.screenWidth) {
			game.playerSprites[19].drawAt(xPos, 0, g);
			xPos += 32;
		}
		game.drawSelectLabel();
		game.drawBackLabel();
		game.drawMenuItem(0, "Resume", 55, 100);
		game.drawMenuItem(1, "Save Game", 55, 115);
		game.drawMenuItem(2, "Quit Game", 55, 130);
		game.playerSprites[20].drawAt(10, 97 + (game.menuSelection * 15), g);

		if (game.wasKeyPressed(Canvas.DOWN) || game.wasKeyPressed(Canvas.KEY_NUM8)) {
			game.menuSelection++;
			if (game.menuSelection > 2) {
				game.menuSelection = 0;
			}
		} else if (game.wasKeyPressed(Canvas.UP) || game.wasKeyPressed(Canvas.KEY_NUM2)) {
			game.menuSelection--;
			if (game.menuSelection < 0) {
				game.menuSelection = 2;
			}
		} else if (game.wasKeyPressed(Canvas.KEY_NUM5) || game.wasKeyPressed(Canvas.FIRE) || game.wasKeyPressed(121)) {
			switch (game.menuSelection) {
			case 0:
				return 1;
			case 1:
				save();
				return 1;
			case 2:
				return 2;
			}
		} else if (game.wasKeyPressed(120)) {
			return 1;
		}
		return 0;
	}
}
