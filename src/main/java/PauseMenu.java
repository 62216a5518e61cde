import javax.microedition.lcdui.Graphics;

/**
 * The pause screen shown by updateGameplay while paused.
 */
public final class PauseMenu {

	public Game game;

	public PauseMenu(Game game) {
		this.game = game;
	}

	public final void open() {
		game.menuSelection = 0;
	}

	public final void setup() {
	}

	public final void close() {
	}

	public final void reset() {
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

		if (game.wasKeyPressed(6) || game.wasKeyPressed(56)) {
			game.menuSelection++;
			if (game.menuSelection > 2) {
				game.menuSelection = 0;
			}
		} else if (game.wasKeyPressed(1) || game.wasKeyPressed(50)) {
			game.menuSelection--;
			if (game.menuSelection < 0) {
				game.menuSelection = 2;
			}
		} else if (game.wasKeyPressed(53) || game.wasKeyPressed(8) || game.wasKeyPressed(121)) {
			switch (game.menuSelection) {
			case 0:
				return 1;
			case 1:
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
