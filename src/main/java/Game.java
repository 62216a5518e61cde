/*
 * Runs a tile-based dungeon game as a state machine on a MIDP canvas. Each render call dispatches
 * on screenState to one update method, which both draws that screen and reads input;
 * updateKeyStates then expires key releases so each one is seen for a single frame. Screen changes
 * normally call leaveScreen on the old code, which drops its images, and then setScreen on the new
 * one, which loads them. Several in-game hops instead assign screenState directly and keep the
 * gameplay sprites loaded. Gameplay uses a 64 x 64 tileMap, where codes 50 and up name a slot in
 * monsters, and an items array of ground, equipment, pack and hand slots. Movement scrolls the
 * isometric view, an adjacent monster starts a turn-based battle, and the key, exit, level map and
 * inventory all act by rewriting tileMap cells.
 */
import com.samsung.util.LCDLight;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
	//General
	public boolean paused = false;
	/**
	 * Current screen code, one of the values listed on the constructor; render and handleKeyEvent
	 * both switch on it.
	 */
	public int screenState;
	/**
	 * Frame counter reset by setScreen; each screen uses it for its own delays, such as the
	 * 50-frame splash or the 10-frame select guard in menus.
	 */
	public int timer;
	public int menuSelection;
	public int itemSelection;
	/**
	 * Frame counter for the walk cycle and battle animations; in battle state 3 both
	 * drawMonsterSprite and drawPlayerSprite raise it, so there it climbs by two per frame.
	 */
	public int actionTimer; 
	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int centerY;
	/**
	 * Brightness for blinking text, raised by 32 per call and wrapped past 255, giving 0, 32, ...,
	 * 224 and then 0 again; several draw methods each advance it, so its speed depends on how many
	 * of them run in a frame.
	 */
	public int pulse;
	public boolean soundOn;
	/**
	 * Read only by updateBacklight; while true, the LCD light is renewed every two seconds.
	 */
	public boolean backlightOn;
	/**
	 * Time in milliseconds of the last backlight check.
	 */
	public long lastBacklightTime;
	
	public Graphics graphics;
	public GameCanvas canvas;
	public HelpPanel helpPanel;
	public Random random;	
	public PauseMenu pauseMenu;
	
	/**
	 * One entry per key code 0..127: 1 while the key is down, -1 from its release until the end of
	 * the next render, and 0 otherwise; wasKeyPressed reports the -1 state, so screens act on
	 * release.
	 */
	private int[] keyStates;

	
	//Images
	public Image background;
	public Image handImage;
	public Image screenImage;
	public Image menuBackground;
	
	//Level Loading
	public SpriteImage[] tileSprites; 
	
	//Player
	public SpriteImage[] playerSprites;
	/**
	 * Offsets added to a facing's first sprite, so walk frames 0..3 show sprites base, base + 1,
	 * base, base + 2.
	 */
	public byte[] walkCycle = {0, 1, 0, 2,};
	/**
	 * Screen position of the cell x 63, y 0 in drawMap; every other cell is placed from this
	 * corner.
	 */
	public int scrollX;
	public int scrollY;
	public boolean showGoldKeyMessage;
	public int messageTimer;
	/**
	 * Player health, capped at 100 by useItem; once it reaches 0, updatePlaying ends the game.
	 */
	public int health;
	public int healthBonus;
	/**
	 * Spent one point per finished step or attack by drainStamina; at 0, each of these costs
	 * health instead. Capped at 500.
	 */
	public int stamina;
	public int maxHealth;
	public int maxStamina;
	public int spareCounter;
	public int level;
	public int playerX;
	public int playerY;
	/**
	 * Index into walkCycle while walking; after death it also counts the frames of the smoke
	 * animation and, in battle state 5, the 80-frame wait.
	 */
	public int playerFrame;
	/**
	 * First sprite of the facing: 0, 3, 6 or 9 for the four walk directions; 6 is also set when an
	 * item is found.
	 */
	public int playerAnimState;
	public boolean moving;
	/**
	 * True for up and right moves, whose tile step is added to playerX/playerY only after
	 * scrolling ends; down and left moves change the position at once.
	 */
	public boolean facingForward;
	/**
	 * Scroll frames left in the current step; updateAutoMove sets it to 4 and updateScroll counts
	 * it down.
	 */
	public int moveSteps;
	/**
	 * Pixels the view shifts per scroll frame; four frames add up to one 16 x 8 px cell offset.
	 */
	public int moveStepX;
	public int moveStepY;
	/**
	 * Cell offset that updateScroll adds at the end of an up or right step.
	 */
	public int tileStepX;
	public int tileStepY;
	/**
	 * Window of cells within 6 of the player, set by computeViewBounds and used by drawMap to skip
	 * the rest.
	 */
	public int viewMaxX;
	public int viewMinX;
	public int viewMaxY;
	public int viewMinY;
	/**
	 * Plain floor code for the current level, taken from loadLevel's table; it replaces the start
	 * marker, picked-up items, the gold key and the level map.
	 */
	public int floorTile;
	/**
	 * Cell of the exit marker 48; checkTileEvent turns it into stairs 21 once the key is taken.
	 */
	public int exitY;
	public int exitX;
	/**
	 * Frames left of the level-map message; while positive, it blocks moves, monster checks, pause
	 * and inventory.
	 */
	public int invulnTimer;
	/**
	 * Slot in monsters of the current opponent, found as its tile code minus 50.
	 */
	public int monsterIndex;
	/**
	 * Which of the four monster sprite sets levels up to 12 use, cycling 1..4.
	 */
	public int monsterSetIndex;
	/**
	 * Battle phase: 1 choosing, 2 player attacking, 3 monster attacking, 4 won, 5 dead.
	 */
	public int battleState;
	/**
	 * Frames the "Prepare for battle" box shows before the battle screen opens; set to 45.
	 */
	public int battleTimer;
	/**
	 * Last damage dealt to each side, shown as floating text until it fades; 0 hides it.
	 */
	public int hpDamage;
	public int monsterDamage;
	/**
	 * Red level of the damage text, lowered by 4 per frame until it reaches 0.
	 */
	public int hpFlashRed;
	public int monsterFlashRed;
	/**
	 * Vertical speed of the floating damage text, starting at -10 so the text rises and then
	 * falls.
	 */
	public int hpBounce;
	public int hpY;
	public int monsterBounce;
	public int monsterY;
	/**
	 * 0 shows nothing; 1 to 4 show that the weapon, helmet, shield or armour broke, fading with
	 * breakMessageAlpha.
	 */
	public int breakMessageType;
	public int breakMessageAlpha;
	public int runMessageTimer;
	/**
	 * Cell codes indexed [y][x]: 0 empty, 1..11 ground drawn alone, 12..49 an object drawn over
	 * floorTile, and 50 and up a monster in slot code - 50. Codes 1..30 are walkable. 15 is the
	 * gold key, 21 stairs, 24 the level map and 48 the closed exit.
	 */
	public int[][] tileMap;
	/**
	 * Set by finding the level map; it lets GAME_D open the map screen.
	 */
	public boolean hasLevelMap;
	public int cantDoTimer;

	
	//Monsters
	public Monster[] monsters;
	public SpriteImage[] monsterSprites;
	/**
	 * Monsters placed this level; spawnMonster uses it as the next slot and as the tile offset.
	 */
	public byte monsterCount;
	/**
	 * animFrame advances once every third gameplay frame and cycles 0..3; walking monsters use it
	 * as their walkCycle index.
	 */
	public byte animTick;
	public byte animFrame;
	/**
	 * Set when a monster is adjacent, and kept through the lead-in box, the battle and the
	 * inventory until a win, death or running away.
	 */
	public boolean inBattle;
	/**
	 * Whether the last monster or player attack landed; this picks the hurt sprites and keeps a
	 * second hit sound from playing.
	 */
	public boolean monsterHit;
	public boolean playerHit;
	/**
	 * While true, the run box shows and checkMonsterNearby is skipped, which gives the player time
	 * to get away.
	 */
	public boolean showRunMessage;
	
	//Items
	public byte[] fightCycleIndex = {12, 12,12, 13,};
	/**
	 * monsterCycleIndex gives the monster's idle sprite for walk 0..3, and fightCycleIndex above
	 * gives the armed player's idle sprite for frame 0..3.
	 */
	public byte[] monsterCycleIndex = {9, 9,12, 12,};

	/**
	 * Slots 0..14 and 24..31 hold items lying on the map, with their row (y) and column
	 * (x). Slot 15 is the weapon, 16 the helmet, 17 the shield, 18 the armour, 19..22 the pack and
	 * 23 the item in hand. Each SpriteFrame stores the item type (0 none, 1 ration, 2 health, 3
	 * stamina, 4..8 armour pieces, 9..15 weapons), its size or condition, and its bonus.
	 */
	public SpriteFrame[] items;
	/**
	 * Number of map items counted by spawnItem this level; it is also the slot spawnItem and
	 * setItemStats write.
	 */
	public byte itemCount = 0;
	/**
	 * Selected inventory slot, 15..22; hand slot 23 is listed but cannot be selected.
	 */
	public byte inventoryCursor = 22;
	
	/**
	 * Shows the "Cant Do that here!" box for 31 frames while blocking inventory, pause and moves.
	 */
	public boolean showCantDo;

	

	/**
	 * Game State Control
	 * 
	 * 0 Startup Screen
	 * 2 Logo Screen
	 * 3 Title Page
	 * 4 Main Menu
	 * 5 Options Menu
	 * 6 Instructions Screen
	 * 7 New Game Menu
	 * 8 Game Screen
	 * 9 Level Completed Screen
	 * 10 Game Over Screen
	 * 11 Battle Screen
	 * 12 Inventory Screen
	 * 13 LevelMap Screen
	 * 14 End Game
	 */
	public Game() {
		pulse = 0;
		// Seeded from the clock, so each run produces different monsters and rolls.
		random = new Random(System.currentTimeMillis());
		helpPanel = new HelpPanel();
		itemSelection = 1;
		soundOn = true;
		menuSelection = 0;
		timer = 0;
		lastBacklightTime = 0;
		// All keys start at 0, neither held nor released.
		keyStates = new int[128];
		background = null;	
		pauseMenu = new PauseMenu(this);
		pauseMenu.open();
		pauseMenu.setup();
		menuBackground = null;
		handImage = null;
		// Level Loading
		level = 1;
		// All 64 x 64 cells start at 0, meaning empty, until loadLevel copies a map.
		tileMap = new int[64][64];
		
		//Monsters
		monsters = new Monster[15];
		
		//Items
		items = new SpriteFrame[32];
		// Screen 0 loads nothing, so setScreen here only resets the timer, the selection and the
		// keys; the canvas is first read once render reaches checkScreenSize.
		screenState = 0;
		setScreen(screenState);
	}

	/**
	 * Prepares a screen on entry: clears timer, menuSelection and every key state, then loads that
	 * screen's images or game data. An image that fails to load leaves its field as it was, since
	 * each IOException is ignored. Callers normally run leaveScreen on the old code first; the
	 * in-game hops to screens 9, 12 and 13 skip it, so the gameplay sprites and monsters stay
	 * loaded.
	 */
	public final void setScreen(int screenState) {
		timer = 0;
		menuSelection = 0;
		// Clears the release that triggered the change, so the new screen does not act on it.
		clearKeyStates();
		switch (screenState) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			try {
				background = Image.createImage("/BGLogo.PNG");
			} catch (IOException e) {
			}
			break;
		case 3:
			try {
				background = Image.createImage("/Title.PNG");
			} catch (IOException e) {
			}
			break;
		case 4:
			try {
				background = Image.createImage("/Logo.PNG");
			} catch (IOException e) {
			}
			try {
				handImage = Image.createImage("/Hand.PNG");
			} catch (IOException e) {
			}
			try {
				menuBackground = Image.createImage("/MenuBack.PNG");
			} catch (IOException e) {
			}

			if (soundOn == true) {
				canvas.sound.playSound(5);
			}
			break;
		case 5:
			try {
				background = Image.createImage("/Logo.PNG");
			} catch (IOException e) {
			}
			try {
				handImage = Image.createImage("/Hand.PNG");
			} catch (IOException e) {
			}
			try {
				menuBackground = Image.createImage("/MenuBack.PNG");
			} catch (IOException e) {
			}
			break;
		case 6:
			itemSelection = 0;
			try {
				menuBackground = Image.createImage("/MenuBack.PNG");
			} catch (IOException e) {
			}		
			break;
		case 7:
			try {
				background = Image.createImage("/Logo.PNG");
			} catch (IOException e) {
			}
			try {
				handImage = Image.createImage("/Hand.PNG");
			} catch (IOException e) {
			}
			try {
				menuBackground = Image.createImage("/MenuBack.PNG");
			} catch (IOException e) {
			}
			break;
		case 8:
			timer = 0;
			actionTimer = 0;
			// Only New Game comes through here; the Load Game entry calls startLevel directly
			// instead.
			startNewGame();
			break;
		case 9:
			timer = 0;
			// Monster sprites are dropped here and reloaded by updateLevelIntro for the next
			// level, while the tile and player sprites stay.
			unloadMonsterSprites();
			if (soundOn) {
				canvas.sound.stopSound(99);
				canvas.sound.playSound(8);
			}
			break;
		case 10:
			timer = 0;
			try {screenImage = Image.createImage("/gameover.png");
			} catch (IOException e) {}
			break;
		case 11:
			break;
		case 12:
			try {
				screenImage = Image.createImage("/inv.PNG");
			} catch (IOException e) {
			}
			// Opening the inventory on an item cell (12..17) moves that cell's ground record into
			// hand slot 23 through pickUpItem; otherwise slot 23 is emptied.
			if (tileMap[playerY][playerX] >= 12 && tileMap[playerY][playerX] <= 17) {
				pickUpItem();
			} else {
				items[23].type = 0;
				items[23].condition = 0;
				items[23].bonus = 0;
				items[23].row = 0;
				items[23].column = 0;

			}
			
			break;
		case 13:
			try {
				screenImage = Image.createImage("/Map.PNG");
			} catch (IOException e) {
			}
			break;
		case 14:
			try {
				background = Image.createImage("/Logo.PNG");
			} catch (IOException e) {
			}
			try {
				handImage = Image.createImage("/Hand.PNG");
			} catch (IOException e) {
			}
			try {
				menuBackground = Image.createImage("/MenuBack.PNG");
			} catch (IOException e) {
			}
			if (soundOn == true) {
				canvas.sound.playSound(5);
			}
		}
	}

	/**
	 * Called once per frame with the canvas Graphics: stores it for the draw helpers, renews the
	 * backlight, runs the current screen's update, and then expires the key releases.
	 */
	public final void render(Graphics graphics) {
		this.graphics = graphics;
		updateBacklight();
		switch (screenState) {
		case 0:
			checkScreenSize();
			break;
		case 1:
			break;
		case 2:
			updateSplash();
			break;
		case 3:
			updateTitle();
			break;
		case 4:
			updateMainMenu();
			break;
		case 5:
			updateOptionsMenu();
			break;
		case 6:
			updateHelpScreen();
			break;
		case 7:
			updateNewGameMenu();
			break;
		case 8:
			updateGameplay();
			break;
		case 9:
			updateLevelIntro();
			break;
		case 10:
			updateGameOver();
			break;
		case 11:
			updateBattle();
			break;
		case 12:
			updateInventory();
			break;
		case 13:
			updateMap();
			break;
		case 14:
			updateVictory();
			break;
		}

		// Must stay last, so that every update has seen this frame's releases before they turn
		// back to 0.
		updateKeyStates();
	}

	/**
	 * Releases what the given screen loaded by nulling its image fields; screen 8 instead frees
	 * all gameplay sprites, monsters and items through unloadGameplay. It never changes
	 * screenState itself.
	 */
	public final void leaveScreen(int screenState) {
		switch (screenState) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			background = null;
			timer = 0;
			break;
		case 3:
			 background = null;
			break;
		case 4:
			menuSelection = 0;
			menuBackground = null;
			handImage = null;
			background = null;
			timer = 0;
			break;
		case 5:
			menuSelection = 0;
			menuBackground = null;
			background = null;
			handImage = null;
			timer = 0;
			break;
		case 6:
			menuBackground = null;
			break;
		case 7:
			menuSelection = 0;
			menuBackground = null;
			background = null;
			handImage = null;
			timer = 0;
			break;
		case 8:
			unloadGameplay();
			break;
		case 9:
			break;
		case 10:
			screenImage = null;			
			break;
		case 11:
			break;
		case 12:
			screenImage = null;		
			break;
		case 13:
			screenImage = null;				
			break;
		case 14:
			menuSelection = 0;
			menuBackground = null;
			handImage = null;
			background = null;
			timer = 0;
		}

	}

	public final void checkScreenSize() {
		boolean showAlert = false;
		screenHeight = canvas.getHeight();
		// Centre is half of each dimension: 88 and 110 on a 176 x 220 screen.
		centerY = canvas.getHeight() >> 1;
		screenWidth = canvas.getWidth();
		centerX = canvas.getWidth() >> 1;
		if (screenWidth != 176 || screenHeight != 220) {
			showAlert = true;
		}
		// A 176x220 screen goes straight on; any other size quits after a short wait
		if (++timer > 50 || !showAlert) {
			if (!showAlert) {
				leaveScreen(screenState);
				screenState = 2;
				setScreen(screenState);
			} else {
				leaveScreen(screenState);
				canvas.midlet.destroyApp(false);
			}

		}
	}

	public final void updateSplash() {
		// Anchor 20 is Graphics.TOP | LEFT, so subtracting half the image size centres the image;
		// after 51 frames the title follows.
		graphics.drawImage(background, centerX - (background.getWidth() >> 1), centerY - (background.getHeight() >> 1), 20);
		if (++timer > 50) {
			leaveScreen(screenState);
			screenState = 3;
			setScreen(screenState);
		}
	}

	public final void updateTitle() {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(background, centerX - (background.getWidth() >> 1), centerY - (background.getHeight() >> 1), 20);	
		// The prompt appears after 20 frames. From then on timer rises by two per frame, once here
		// and once below, so the title moves on by itself after about 160 frames, or sooner when
		// any key is released (999).
		if(++timer > 20){
			drawCenteredText("Press Any Key", 1);
			if(++timer > 300 || wasKeyPressed(999)){
				leaveScreen(screenState);
				screenState = 4;
				setScreen(screenState);
			}
		}		
	}

	public final void updateMainMenu() {
		pulse += 32;
		if (pulse > 255) {
			pulse = 0;
		}
		drawBackground();
		graphics.drawImage(background, centerX - 37, 10, 20);
		drawSelectLabel();
    	drawMenuItem(0, "Play Game", 55, 100);
    	drawMenuItem(1, "Options", 55, 115);
    	drawMenuItem(2, "Instructions", 55, 130);
    	drawMenuItem(3, "Quit Game", 55, 145);
		// The hand's y is 97 + 15 * selection, 3 px above the entry rows at 100, 115, 130 and 145.
		graphics.drawImage(handImage, 10, 97 + (menuSelection * 15), 20);
		
		// Moving up and down wraps; 121 is the left soft key. Only selecting waits for timer > 10,
		// so releasing the key that opened this menu cannot also pick an entry.
		if (wasKeyPressed(Canvas.DOWN) || wasKeyPressed(Canvas.KEY_NUM8)) {
			// Down is tested first, so if both down and up were released in one frame, down wins.
			menuSelection++;
			if (menuSelection > 3) {
				menuSelection = 0;
			}
		} else if (!wasKeyPressed(Canvas.UP) && !wasKeyPressed(Canvas.KEY_NUM2)) {
			timer++;
			if (timer > 10) {
				if (wasKeyPressed(Canvas.KEY_NUM5) || wasKeyPressed(Canvas.FIRE) || wasKeyPressed(121)) {
					switch (menuSelection) {
					case 0:
						leaveScreen(screenState);
						screenState = 7;
						setScreen(screenState);
						break;
					case 1:
						leaveScreen(screenState);
						screenState = 5;
						setScreen(screenState);
						break;
					case 2:
						leaveScreen(screenState);
						screenState = 6;
						setScreen(screenState);
						break;
					case 3:
						leaveScreen(screenState);
						canvas.midlet.destroyApp(false);
					}

				}
			}
		}
		else {
			// Reached only when up or 2 was released.
			menuSelection--;
			if (menuSelection < 0) {
				menuSelection = 3;
			}
		}
	}

	public final void updateOptionsMenu() {
		pulse += 32;
		if (pulse > 255) {
			pulse = 0;
		}
		drawBackground();
		graphics.drawImage(background, centerX - 37, 10, 20);
		drawSelectLabel();
		drawBackLabel();

		// The label shows the current state; selecting it flips soundOn below.
		if (soundOn) {
			drawMenuItem(0, "Sound On", 55, 100);
		} else {
			drawMenuItem(0, "Sound Off", 55, 100);
		}
		drawMenuItem(1, "Back", 55, 115);
		graphics.drawImage(handImage, 10, 97 + (menuSelection * 15), 20);
		
		if (wasKeyPressed(Canvas.DOWN) || wasKeyPressed(Canvas.KEY_NUM8)) {
			menuSelection++;
			if (menuSelection > 1) {
				menuSelection = 0;
			}
		} else if (!wasKeyPressed(Canvas.UP) && !wasKeyPressed(Canvas.KEY_NUM2)) {
			timer++;
			if (timer > 10) {
				if (wasKeyPressed(Canvas.KEY_NUM5) || wasKeyPressed(Canvas.FIRE) || wasKeyPressed(121)) {
					switch (menuSelection) {
					case 0:
						// Turning sound off stops sound 99; turning it on plays sound 5 and then
						// sets the flag.
						if (soundOn) {
							canvas.sound.stopSound(99);
							soundOn = false;
						} else {
							canvas.sound.playSound(5);
							soundOn = true;
						}
						break;
					case 1:
						pauseMenu.close();
						leaveScreen(screenState);
						screenState = 4;
						setScreen(screenState);
						break;
					}
				} else if (wasKeyPressed(120)) {					
					// 120 returns to the main menu, as the Back entry does.
					pauseMenu.close();
					leaveScreen(screenState);
					screenState = 4;
					setScreen(screenState);
				}
			}
		}
		else {
			menuSelection--;
			if (menuSelection < 0) {
				menuSelection = 1;
			}
		}
	}

	/**
	 * Scrolls the help text: itemSelection is clamped to 0..17 rather than wrapped, and 5, FIRE or
	 * 120 return to the main menu without the 10-frame guard the other menus use.
	 */
	public final void updateHelpScreen() {
		drawBackground();
		drawBackLabel();
		helpPanel.drawHelp(graphics, itemSelection);
		if (wasKeyPressed(Canvas.DOWN) || wasKeyPressed(Canvas.KEY_NUM8)) {
			itemSelection++;
			if (itemSelection > 17) {
				itemSelection = 17;
			}
		} else if (!wasKeyPressed(Canvas.UP) && !wasKeyPressed(Canvas.KEY_NUM2)) {
			if (wasKeyPressed(Canvas.KEY_NUM5) || wasKeyPressed(Canvas.FIRE) || wasKeyPressed(120)) {			
				leaveScreen(screenState);
				screenState = 4;
				setScreen(screenState);
			}
		}
		else {
			itemSelection--;
			if (itemSelection < 0) {
				itemSelection = 0;
			}
		}
		
	}

	public final void updateNewGameMenu() {
		pulse += 32;
		if (pulse > 255) {
			pulse = 0;
		}
		drawBackground();
		graphics.drawImage(background, centerX - 37, 10, 20);
		drawSelectLabel();
		drawBackLabel();
		drawMenuItem(0, "New Game", 55, 100);
		drawMenuItem(1, "Load Game", 55, 115);
		drawMenuItem(2, "Back", 55, 130);
		graphics.drawImage(handImage, 10, 97 + (menuSelection * 15), 20);
		
		if (wasKeyPressed(Canvas.DOWN) || wasKeyPressed(Canvas.KEY_NUM8)) {
			menuSelection++;
			if (menuSelection > 2) {
				menuSelection = 0;
			}
		} else if (!wasKeyPressed(Canvas.UP) && !wasKeyPressed(Canvas.KEY_NUM2)) {
			timer++;
			if (timer > 10) {
				if (wasKeyPressed(Canvas.KEY_NUM5) || wasKeyPressed(Canvas.FIRE) || wasKeyPressed(121)) {
					switch (menuSelection) {
					case 0: //Play game					
						if (soundOn) {
							canvas.sound.stopSound(99);
							canvas.sound.playSound(7);								
						}
						this.leaveScreen(screenState);
						this.screenState = 8;
						this.setScreen(screenState);
						paused = false;
						break;
					case 1: //Load game						
						if (soundOn) {
							canvas.sound.stopSound(99);
							canvas.sound.playSound(7);								
						}
						this.leaveScreen(screenState);
						this.screenState = 8;
						// Load Game sets screenState and calls startLevel directly rather than
						// setScreen(8), so timer, menuSelection and the key states are not reset
						// for this path.
						startLevel();
						paused = false;
						break;
					case 2:
						leaveScreen(screenState);
						screenState = 4;
						setScreen(screenState);
					}

				}
				else if (wasKeyPressed(120)) {					
					leaveScreen(screenState);
					screenState = 4;
					setScreen(screenState);
				}
			}
		}
		else {
			menuSelection--;
			if (menuSelection < 0) {
				menuSelection = 2;
			}
		}
	}

	/**
	 * While paused, only the pause menu runs and the game does not advance. Otherwise
	 * updatePlaying draws and steps the game, and then the soft keys and GAME_D are read; each is
	 * refused during a battle, a message box, or with no health.
	 */
	public final void updateGameplay() {
		int result;		
		if (paused) {
			// 1 resumes the game, 2 quits to the main menu
			result = pauseMenu.update(graphics);
			if (result == 1) {
				paused = !paused;
			}
			if (result == 2) {
				leaveScreen(screenState);
				screenState = 4;
				setScreen(screenState);
			}
			return;
		} else {
			updatePlaying();
		}
		// The paused path has already returned, so a release of 120 here always pauses.
		if (wasKeyPressed(120) && !inBattle && !showGoldKeyMessage && !showCantDo && invulnTimer <= 0 && health > 0) {
			paused = !paused;
			if (paused) {
				if (soundOn) {
					canvas.sound.stopSound(99);
				}
				pauseMenu.open();
			}
		} else if (wasKeyPressed(121) && !inBattle && !showGoldKeyMessage && !showCantDo && invulnTimer <= 0 && health > 0) {
			// Exiting the inventory rewrites this cell with the dropped item or floor. The
			// inventory opens only on cells up to 17; elsewhere showCantDo puts up its box.
			if (tileMap[playerY][playerX] <= 17) {
				screenState = 12;
				setScreen(screenState);
			} else {
				showCantDo = true;
			}
		} else if (wasKeyPressed(Canvas.GAME_D) && !inBattle && !showGoldKeyMessage && !showCantDo && invulnTimer <= 0 && hasLevelMap) {
			// Opens the map through setScreen without leaveScreen(8), so the level stays loaded.
			screenState = 13;
			setScreen(screenState);
		}
	}

	/**
	 * Shows the level-complete card for 101 frames, then advances level. Past level 15 it opens
	 * the victory screen. Otherwise it resets movement, monsters and ground items, loads the next
	 * map, and returns to gameplay by assigning screenState; startNewGame therefore does not run,
	 * and health, stamina, equipment and pack carry over.
	 */
	public final void updateLevelIntro() {
		Font myFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		graphics.setFont(myFont);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 0, 0);
		String text = "Level " + level;
		int xShift = centerX - (myFont.stringWidth(text) >> 1);
		graphics.drawString(text, xShift, 10, 20);
		text = "Completed";
		xShift = centerX - (myFont.stringWidth(text) >> 1);
		graphics.drawString(text, xShift, 27, 20);
		playerSprites[17].drawCenteredShifted(70, 81, graphics);
		tileSprites[15].drawAt(87, 61, graphics);
		

		// The "Get Ready" lines appear only when another level follows.
		if (level + 1 <= 15) {
			text = "Get Ready For";
			xShift = centerX - (myFont.stringWidth(text) >> 1);
			graphics.drawString(text, xShift, 110, 20);
			text = "Level " + (level + 1);
			xShift = centerX - (myFont.stringWidth(text) >> 1);
			graphics.drawString(text, xShift, 130, 20);
		}
		

		if (++timer > 100) {
			level++;
			if (level > 15) {
				leaveScreen(screenState);
				screenState = 14;
				setScreen(screenState);
				if (soundOn) {
					canvas.sound.stopSound(99);
					canvas.sound.playSound(10);
				}
			} else {
				// Same starting scroll as startLevel and startNewGame.
				scrollX = 998;
				scrollY = -432;
				showRunMessage = false;
				runMessageTimer = 0;
				hasLevelMap = false;
				invulnTimer = 0;
				moveSteps = 0;
				moving = false;
				moveStepX = 0;
				moveStepY = 0;
				tileStepX = 0;
				tileStepY = 0;
				// loadLevel replaces this position with the start marker's cell when the map has
				// one.
				playerX = 2;
				playerY = 3;
				playerFrame = 0;
				playerAnimState = 0;
				// Order matters: resetMonsters empties the slots before loadLevel's spawnMonster
				// fills them, and resetMonsterFloors needs the floorTile that loadLevel sets.
				resetMonsters();
				clearItemSlots();
				// false advances monsterSetIndex, so successive levels up to 12 cycle through sets
				// 1..4.
				loadMonsterSprites(false);
				loadLevel();
				resetMonsterFloors();
				leaveScreen(screenState);
				screenState = 8;
			}
		}
	}

	/**
	 * Keeps drawing the frozen level with the player's death animation. The game-over image
	 * appears after 55 frames; after 121 frames, this screen and gameplay are released and the
	 * main menu opens.
	 */
	public final void updateGameOver() {
		drawMap();
		drawPlayerInfo();
		drawLevelLabel();
		if (timer > 55) {
			graphics.drawImage(screenImage, centerX - 42, 20, 20);
		}
		if (++timer > 120) {			
			leaveScreen(screenState);
			// Gameplay reached this screen without leaveScreen(8), so its sprites, monsters and
			// items are still held until this call.
			leaveScreen(8);
			screenState = 4;
			setScreen(screenState);
		}
	}

	public final void drawBackLabel() {
		int yPos = 0;
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 255, 255);
		int xPos = screenWidth - (font.stringWidth("Back") + 5);
		yPos = screenHeight - 16;
		graphics.drawString("Back", xPos, yPos, 20);	
	}

	public final void drawSelectLabel() {
		int yPos = 0;
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 255, 255);
		int xPos = 5;
		yPos = screenHeight - 16;
		graphics.drawString("Select", xPos, yPos, 20);
	}

	/**
	 * Screens above 7 that are not paused draw the selected entry in pulsing red and the others in
	 * grey; menus and the pause menu use pulsing yellow and light grey. Battle captions pass ids
	 * 98 and 99, which menuSelection never holds, so they always draw in the unselected colour.
	 */
	public final void setMenuItemColor(int menuItem) {
		if (screenState > 7 && !paused) {
			if (menuSelection == menuItem){
				graphics.setColor(pulse, 0, 0);
			}
			else{
				graphics.setColor(100, 100, 100);
			}		

		} else {
			if (menuSelection == menuItem) {
				graphics.setColor(pulse, pulse, 0);
			} else {
				graphics.setColor(176, 175, 171);
			}
		}
	}
	
	/**
	 * Draws text centred along the bottom in large bold type; style 1 first stamps it in black at
	 * the four diagonal 1 px offsets to form an outline. It also advances pulse, which tints the
	 * blue channel.
	 */
	public final void drawCenteredText(String text, int colorStyle){
		pulse += 32;
		if (pulse > 255) {
			pulse = 0;
		}
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
		graphics.setFont(font);
		int xPos = centerX - (font.stringWidth(text) >> 1);
		int yPos = screenHeight - (font.getHeight() + 4);

		if(colorStyle == 1){
			graphics.setColor(0, 0, 0);
			graphics.drawString(text, xPos - 1, yPos - 1, 20);
			graphics.drawString(text, xPos - 1, yPos + 1, 20);
			graphics.drawString(text, xPos + 1, yPos - 1, 20);
			graphics.drawString(text, xPos + 1, yPos + 1, 20);
		}
		
		graphics.setColor(255, 255, pulse);
		graphics.drawString(text, xPos, yPos, 20);
	}
	public final void drawMenuItem(int menuItem, String menuItemText, int xPos, int yPos) {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(font);
		setMenuItemColor(menuItem);
		graphics.drawString(menuItemText, xPos, yPos, 20);
	}

	/**
	 * Every two seconds, while backlightOn is set, asks the Samsung LCDLight API to keep the light
	 * on for three seconds, which overlaps the next call by a second; any exception is only
	 * printed. lastBacklightTime moves on whether or not the light is on.
	 */
	public final void updateBacklight() {
		if ((System.currentTimeMillis() - lastBacklightTime) > 2000) {
			if (backlightOn) {
				try {
					LCDLight.on(3000);
				} catch (Exception e) {
					System.out.println("Samsung Back Lighting Error");
				}
			}
			lastBacklightTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns 0..max-1 for a positive max: the low 8 bits of nextInt give 0..255, which is then
	 * scaled by max / 256. With max 100, a draw of 255 gives 25500 >> 8 = 99; max 0 always gives
	 * 0.
	 */
	public final int randomScaled(int max) {
		int rand = (random.nextInt() & 255);
		return (max * rand) >> 8;
	}

	/**
	 * Turns each -1 release back to 0 at the end of a frame; it always returns 1.
	 */
	public final int updateKeyStates() {
		for (int i = 0; i < 128; i++) {
			if (keyStates[i] == -1) {
				keyStates[i] = 0;
			}
		}
		return 1;
	}

	public final void clearKeyStates() {
		for (int i = 0; i < 128; i++) {
			keyStates[i] = 0;
		}
	}

	/**
	 * keyCode must be 0..127; the negative soft-key codes go through setSoftKeyDown.
	 */
	public final void setKeyDown(int keyCode) {
		keyStates[keyCode] = 1;
	}

	/**
	 * The soft keys are held in the slots their releases are reported in: -7 in 120, -6 in 121.
	 */
	public final void setSoftKeyDown(int keyCode) {
		setKeyDown(keyCode == -7 ? 120 : 121);
	}

	/**
	 * The release is what screens read, through wasKeyPressed; handleKeyEvent also calls this to
	 * fake a FIRE release.
	 */
	public final void setKeyUp(int keyCode) {
		keyStates[keyCode] = -1;
	}

	/**
	 * Code 999 asks whether any key is down; updateAutoMove uses held state so that holding a
	 * direction keeps walking.
	 */
	public final boolean isKeyHeld(int keyValue) {
		if (keyValue == 999) {
			for (int i = 0; i < 128; i++) {
				if (isKeyHeld(i)) {
					return true;
				}
			}
			return false;
		}
		if (keyStates[keyValue] == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only until the end of the render after a release; code 999 means any key.
	 */
	public final boolean wasKeyPressed(int keyCode) {
		if (keyCode == 999) {
			for (int n = 0; n < 128; n++) {
				if (wasKeyPressed(n)) {
					return true;
				}
			}
			return false;
		}
		if (keyStates[keyCode] == -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts play at level 1 for the Load Game entry. Unlike startNewGame, it resets the player
	 * before loadLevel, reloads monster set 1 without advancing it, and calls pauseMenu.reset.
	 */
	public final void startLevel() {
		// Level Loading
		level = 1;

		// Monsters
		monsterSetIndex = 1;
		hasLevelMap = false;
		invulnTimer = 0;
		showRunMessage = false;
		runMessageTimer = 0;
		scrollX = 998;
		scrollY = -432;
		try {
			background = Image.createImage("/scroll.PNG");
		} catch (IOException e) {
		}		
		// Runs before loadLevel, so the start cell that loadLevel finds is kept.
		resetPlayerState();
		// initItems must run before setStartingItems and loadLevel, and createMonsters before
		// resetMonsters and loadLevel, because these write into the objects those calls create.
		initItems();
		setStartingItems();
		createMonsters();
		resetMonsters();
		loadTileSprites();
		loadPlayerSprites();
		loadLevel();
		pauseMenu.reset();
		loadMonsterSprites(true);
		resetMonsterFloors();
		inBattle = false;
		showCantDo = false;
		cantDoTimer = 0;
	}

	/**
	 * Starts a new game from setScreen(8), building items, monsters, sprites and the level 1 map.
	 */
	public final void startNewGame() {
		// Level Loading
		level = 1;

		// Monsters
		monsterSetIndex = 1;
		hasLevelMap = false;
		invulnTimer = 0;
		showRunMessage = false;
		runMessageTimer = 0;
		scrollX = 998;
		scrollY = -432;
		try {
			background = Image.createImage("/scroll.PNG");
		} catch (IOException e) {
		}
		initItems();
		setStartingItems();
		createMonsters();
		resetMonsters();
		loadTileSprites();
		loadPlayerSprites();
		// false advances monsterSetIndex from 1 to 2, so a new game opens with the second sprite
		// set.
		loadMonsterSprites(false);
		loadLevel();
		resetMonsterFloors();
		inBattle = false;
		showCantDo = false;
		cantDoTimer = 0;
		// Runs after loadLevel, so its position 2, 3 replaces the start cell that loadLevel found.
		resetPlayerState();
	}

	/**
	 * Draws the map and status panel, then runs the overlays and their timers: the battle lead-in
	 * and the run, map, key and cant-do boxes. With no step under way, it checks for an adjacent
	 * monster and reads the held direction keys; during a step it scrolls. Health at 0 ends the
	 * game.
	 */
	public final void updatePlaying() {
		drawMap();
		drawPlayerInfo();
		drawLevelLabel();
		drawPauseLabel();

		// Counts down the 45-frame lead-in, then switches straight to the battle screen without
		// setScreen, resetting only what the battle needs.
		if (inBattle) {
			drawPrepareBattle();
			if (--battleTimer <= 0) {				
				breakMessageType = 0;
				breakMessageAlpha = 255;
				clearKeyStates();
				timer = 0;
				menuSelection = 0;
				battleState = 1;
				screenState = 11;
			}
		}
		if (showRunMessage) {
			drawRunMessage();
			if (--runMessageTimer <= 0) {
				showRunMessage = false;
			}
		}

		// invulnTimer doubles as the display time of the level-map box.
		if (invulnTimer > 0) {
			invulnTimer--;
			drawLevelMapMessage();
		}
		if (showGoldKeyMessage) {
			drawGoldKeyMessage();
			if (++messageTimer > 100) {
				messageTimer = 0;
				showGoldKeyMessage = false;
			}
		}

		if (showCantDo) {
			drawCantDoMessage();
			if (++cantDoTimer > 30) {
				cantDoTimer = 0;
				showCantDo = false;
			}
		}

		// Every third frame moves the shared monster walk frame on, wrapping 3 to 0.
		if (++animTick >= 3) {
			animTick = 0;
			if (++animFrame > 3) {
				animFrame = 0;
			}
		}

		if (!moving) {
			// Monsters are looked for only between steps, with no box showing and the player
			// alive.
			if (moveSteps <= 0 && !inBattle && !showGoldKeyMessage && !showCantDo && !showRunMessage && invulnTimer <= 0
					&& health > 0) {
				checkMonsterNearby();
			}
			if (!inBattle && !showGoldKeyMessage && !showCantDo && invulnTimer <= 0) {
				updateAutoMove();
			}
		} else {
			updateScroll();
		}

		// Checked last, so health lost through drainStamina, running away, or a battle that ended
		// in state 5 leads here; playerFrame 0 restarts the death animation drawn by drawPlayer.
		if (health <= 0) {
			if (soundOn) {
				canvas.sound.stopSound(99);
				canvas.sound.playSound(10);
			}
			playerFrame = 0;
			health = 0;
			screenState = 10;
			setScreen(screenState);
		}
	}

	/**
	 * Empties the ground slots 0..14 and 24..31 between levels; equipment, pack and hand (15..23)
	 * are kept.
	 */
	public final void clearItemSlots() {
		int i = 0;		
		itemCount = 0;
		for (i = 0; i <= 14; i++) {
			items[i].type = 0;
			items[i].condition = 0;
			items[i].bonus = 0;
			items[i].row = 0;
			items[i].column = 0;
		}

		for (i = 24; i <= 31; i++) {
			items[i].type = 0;
			items[i].condition = 0;
			items[i].bonus = 0;
			items[i].row = 0;
			items[i].column = 0;
		}

	}

	/**
	 * Draws the shared message box: an 80 x 29 fill at 68, 28 with a 1 px border, speech sprite 18
	 * at its foot, and then two lines of text. The other message methods draw the same box.
	 */
	public final void drawRunMessage() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 222, 173);
		graphics.fillRect(68, 28, 80, 29);
		graphics.setColor(181, 148, 82);
		graphics.drawLine(67, 28, 67, 56);
		graphics.drawLine(147, 28, 147, 56);
		graphics.drawLine(68, 27, 146, 27);
		graphics.drawLine(68, 57, 146, 57);

		playerSprites[18].drawAt(95, 56, graphics);

		graphics.setColor(0, 0, 0);
		graphics.drawString("Run for", 70, 28, 20);
		graphics.drawString("your life!", 70, 41, 20);
	}

	public final void drawLevelMapMessage() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 222, 173);
		graphics.fillRect(68, 28, 80, 29);
		graphics.setColor(181, 148, 82);
		graphics.drawLine(67, 28, 67, 56);
		graphics.drawLine(147, 28, 147, 56);
		graphics.drawLine(68, 27, 146, 27);
		graphics.drawLine(68, 57, 146, 57);

		playerSprites[18].drawAt(95, 56, graphics);

		graphics.setColor(0, 0, 0);
		graphics.drawString("Found the", 70, 28, 20);
		graphics.drawString("level map!", 70, 41, 20);
	}
	
	public final void drawGoldKeyMessage() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 222, 173);
		graphics.fillRect(68, 28, 80, 29);
		graphics.setColor(181, 148, 82);
		graphics.drawLine(67, 28, 67, 56);
		graphics.drawLine(147, 28, 147, 56);
		graphics.drawLine(68, 27, 146, 27);
		graphics.drawLine(68, 57, 146, 57);

		playerSprites[18].drawAt(95, 56, graphics);

		graphics.setColor(0, 0, 0);
		graphics.drawString("Found The", 70, 28, 20);
		graphics.drawString("Gold Key!", 70, 41, 20);
	}
	
	public final void drawCantDoMessage() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 222, 173);
		graphics.fillRect(68, 28, 60, 29);
		graphics.setColor(255, 222, 173);
		graphics.fillRect(68, 28, 80, 29);
		graphics.setColor(181, 148, 82);
		graphics.drawLine(67, 28, 67, 56);
		graphics.drawLine(147, 28, 147, 56);
		graphics.drawLine(68, 27, 146, 27);
		graphics.drawLine(68, 57, 146, 57);

		playerSprites[18].drawAt(95, 56, graphics);

		graphics.setColor(0, 0, 0);
		graphics.drawString("Cant Do", 70, 28, 20);
		graphics.drawString("that here!", 70, 41, 20);
	}
	
	/**
	 * Drops all level resources for leaveScreen(8). After this, items and monsters are null until
	 * startNewGame or startLevel recreate them, so no gameplay code may run in between.
	 */
	public final void unloadGameplay() {
		unloadMonsterSprites();
		unloadPlayerSprites();
		unloadTileSprites();
		clearMonsters();
		releaseItems();
		background = null;
	}
	
	public final void drawPrepareBattle() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 222, 173);
		graphics.fillRect(68, 28, 80, 29);
		graphics.setColor(181, 148, 82);
		graphics.drawLine(67, 28, 67, 56);
		graphics.drawLine(147, 28, 147, 56);
		graphics.drawLine(68, 27, 146, 27);
		graphics.drawLine(68, 57, 146, 57);

		playerSprites[18].drawAt(95, 56, graphics);

		graphics.setColor(0, 0, 0);
		graphics.drawString("Prepare ", 70, 28, 20);
		graphics.drawString("for battle!", 70, 42, 20);
	}

	/**
	 * Scans the 3 x 3 block around the player, including the player's own cell; any monster code
	 * starts the lead-in. When several are adjacent, the last one found, with x outer and y inner,
	 * sets monsterIndex. It reads one cell past the player on each side without clamping, which
	 * needs the player to be at least one cell inside the map.
	 */
	public final void checkMonsterNearby() {
		int x, y = 0;
		for (x = (playerX - 1); x <= (playerX + 1); x++) {
			for (y = (playerY - 1); y <= (playerY + 1); y++) {
				if (tileMap[y][x] >= 50) {
					inBattle = true;
					battleTimer = 45;
					monsterIndex = (tileMap[y][x] - 50);					
					
					if (soundOn) {
						canvas.sound.stopSound(99);
						canvas.sound.playSound(1);
					}
				}
			}
		}
	}

	/**
	 * Needs createMonsters first; monsterCount restarts at 0 so that spawnMonster fills from slot
	 * 0.
	 */
	public final void resetMonsters() {
		int n = 0;
		for (n = 0; n < 15; n++) {
			monsters[n].reset();
		}
		monsterCount = 0;
	}

	/**
	 * Fills all 15 slots; loadLevel can place no more monsters than this.
	 */
	public final void createMonsters() {
		int i = 0;
		for (i = 0; i < 15; i++) {
			monsters[i] = new Monster();
		}
	}

	/**
	 * Leaves every slot null until createMonsters runs again.
	 */
	public final void clearMonsters() {
		int n = 0;
		for (n = 0; n < 15; n++) {
			monsters[n] = null;
		}
	}

	/**
	 * Copies the 64 x 64 map for the current level. It replaces the start marker 30 with floor,
	 * records the exit 48, and registers monsters and items through spawnMonster and spawnItem. A
	 * monster beyond the 15 slots, or an item beyond the 14 item slots, becomes floor. The gold key
	 * (15) stays on the map with no item record.
	 */
	public final void loadLevel() {
		int y = 0, x = 0;
		itemCount = 0;
		monsterCount = 0;
		LevelLoader loader = new LevelLoader();
		loader.loadLevel(level);

		// Floor code per level, indexed by level - 1, so level must be 1..15: level 1 gives 4 and
		// level 2 gives 1.
		byte[] tile = {4, 1, 7, 1, 1, 7, 1, 7, 7, 1, 7, 7, 1, 4, 7,};

		floorTile = tile[level - 1];

		for (y = 0; y < 64; y++) {
			for (x = 0; x < 64; x++) {
				tileMap[y][x] = loader.map[y][x];
				// The start marker sets the player's cell and becomes plain floor.
				if (tileMap[y][x] == 30) {
					playerX = x;
					playerY = y;
					tileMap[y][x] = floorTile;
				} else if (tileMap[y][x] == 48) {
					exitY = y;
					exitX = x;
				} else if (tileMap[y][x] == 50) {// New Monster found
					if (monsterCount < 15) {
						// spawnMonster rewrites this cell to 50 + slot; the scan has already
						// passed it, so it is not met again.
						spawnMonster(y, x);
					} else {
						// Error loading too many monsters
						tileMap[y][x] = floorTile;
					}
				} else if (tileMap[y][x] >= 12 && tileMap[y][x] <= 17) {// New item found

					// With 14 items already counted, later items become floor; the gold key (15)
					// always stays, since it needs no slot.
					if (itemCount < 14 || tileMap[y][x] == 15) {
						if (tileMap[y][x] != 15) {// Check it is not a key token
							spawnItem(y, x);
						}

					} else {
						// Error loading too many items
						tileMap[y][x] = floorTile;
					}
				}
			}
		}
	}

	/**
	 * itemCount is raised before anything is written, so map items use slots 1..14 and slot 0 is
	 * never filled here. The size or condition is 10 + 0..89 = 10..99.
	 */
	public final void spawnItem(int y, int x) {
		itemCount++;

		if (itemCount > 14) {
			return;
		}

		if (tileMap[y][x] == 12) {// Health Elixier
			items[itemCount].type = 2;
		} else if (tileMap[y][x] == 17) {// Stamina Elixier
			items[itemCount].type = 3;
		} else if (tileMap[y][x] == 13) {// Armour, shield or helmet
			// randomScaled(5) is 0..4, so armour pieces get types 4..8; weapons below get 9 + 0..6
			// = 9..15.
			items[itemCount].type = 4 + randomScaled(5);
		} else if (tileMap[y][x] == 16) {// Weapon
			items[itemCount].type = 9 + randomScaled(7);
		} else if (tileMap[y][x] == 14) {// Ration
			items[itemCount].type = 1;
		}

		// The position lets pickUpItem find this record when the player opens the inventory on
		// this cell.
		items[itemCount].row = y;
		items[itemCount].column = x;
		items[itemCount].condition = (10 + randomScaled(90));
		// setItemStats reads items[itemCount], the slot just filled.
		setItemStats();

	}

	/**
	 * Sets the item's bonus: a weapon adds it to damage, and each point of helmet, shield or
	 * armour adds 10 to the block threshold in monsterAttack. randomScaled(3) is 0..2, so metal
	 * armour gets 1..3 and a long sword 2..4.
	 */
	public final void setItemStats() {
		// Consumables fall to the default case and get bonus 0.
		switch (items[itemCount].type) {
			case 4 :
				items[itemCount].bonus = 1;// Leather Armour
				break;

			case 5 :
				items[itemCount].bonus = (1 + randomScaled(3));// Metal Armour
				break;
			case 6 :
				items[itemCount].bonus = 1;// Wood Shield
				break;
			case 7 :
				items[itemCount].bonus = (1 + randomScaled(2));// Metal Shield
				break;
			case 8 :
				items[itemCount].bonus = 1;// Metal Helmet
				break;
			case 9 :
				items[itemCount].bonus = 1;// Dagger
				break;
			case 10 :
				items[itemCount].bonus = (1 + randomScaled(3));// Short Sword
				break;
			case 11 :
				items[itemCount].bonus = (2 + randomScaled(3));// Long Sword
				break;
			case 12 :
				items[itemCount].bonus = 2;// Club
				break;
			case 13 :
				items[itemCount].bonus = (1 + randomScaled(3));// Mace
				break;
			case 14 :
				items[itemCount].bonus = (1 + randomScaled(3));// Staff
				break;
			case 15 :
				items[itemCount].bonus = (2 + randomScaled(3));// Axe
				break;
			default :
				items[itemCount].bonus = 0;
				break;
		}
	}

	/**
	 * Fills slot monsterCount for the cell at y, x, first changing the cell from 50 to 50 + slot,
	 * the code that drawMap and checkMonsterNearby turn back into a slot. The caller must check
	 * that monsterCount is below 15.
	 */
	public final void spawnMonster(int y, int x) {
		int sprite = 0;

		// Set Location
		tileMap[y][x] = tileMap[y][x] + monsterCount;
		// 0, 3, 6 or 9: the first sprite of a random facing, also used as the monster's walk
		// direction.
		sprite = (randomScaled(4)) * 3;
		monsters[monsterCount].place(x, y, sprite);

		// Set Health
		if (level <= 3) {
			// Health and the attack bonus grow in bands of three levels: level 1 gives 8 +
			// randomScaled(2) = 8..9, level 5 gives 12 + 0..4, and level 13 gives 30 + 0..12.
			monsters[monsterCount].health = (8 + randomScaled(2 * level));
			monsters[monsterCount].attack = 0;
		}

		else if (level <= 6) {
			monsters[monsterCount].health = (12 + randomScaled(level));
			monsters[monsterCount].attack = 1;
		}

		else if (level <= 9) {
			monsters[monsterCount].health = (16 + randomScaled(level));
			monsters[monsterCount].attack = 2;
		}

		else if (level <= 12) {
			monsters[monsterCount].health = (22 + randomScaled(level));
			monsters[monsterCount].attack = 4;
		}

		else {// Demon
			monsters[monsterCount].health = (30 + randomScaled(level));
			monsters[monsterCount].attack = 8;
		}

		// Raised last, because the tile code and slot above use the old value.
		monsterCount++;
	}

	/**
	 * Pulse advances here only on the gameplay screen; in battle, drawBattleMenu advances it.
	 */
	public final void drawPlayerInfo() {
		if (screenState == 8) {
			pulse += 32;
			if (pulse > 255) {
				pulse = 0;
			}
		}
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(font);
		// Drawn after drawMap, so the panel image lies on top of the map.
		graphics.drawImage(background, 0, 0, 20);
		// Shown as percentages of the maxima: with maxHealth 100 and maxStamina 500, stamina 250
		// reads 50%. At 10% or below, a value blinks red.
		int healthText = (100 * health) / maxHealth;
		int staminaText = (100 * stamina) / maxStamina;
		if (healthText > 10) {
			graphics.setColor(0, 0, 0);
		} else {
			graphics.setColor(pulse, 0, 0);
		}
		graphics.drawString(healthText + "%", 31, 166, 20);
		if (staminaText > 10) {
			graphics.setColor(0, 0, 0);
		} else {
			graphics.setColor(pulse, 0, 0);
		}
		graphics.drawString(staminaText + "%", 31, 182, 20);
	}

	public final void drawLevelLabel() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(0, 0, 0);
		graphics.drawString("Level " + level, 70, 166, 20);

		// The exit reads 21 only after the gold key is taken.
		if (tileMap[exitY][exitX] == 21) {
			graphics.drawString("Find The Exit!", 70, 182, 20);
		} else {
			graphics.drawString("Find The Key!", 70, 182, 20);
		}
	}

	/**
	 * Runs one frame of a step. moveSteps starts at 4, so after the decrement four frames (3, 2,
	 * 1, 0) shift the view, 16 x 8 px in all, which is the offset between neighbouring cells in
	 * drawMap. On the fifth frame the step finishes: stamina is spent, an up or right move commits
	 * its tile offset, and the new cell is checked.
	 */
	public final void updateScroll() {
		moveSteps--;
		if (moveSteps >= 0) {
			scrollX += moveStepX;
			scrollY += moveStepY;
			actionTimer++;
			// actionTimer is reset to 0 each time, so the check passes every scroll frame and
			// playerFrame cycles 0..3.
			if (actionTimer >= 1) {
				actionTimer = 0;
				playerFrame++;
				if (playerFrame > 3) {
					playerFrame = 0;
				}
			}
		} else {
			drainStamina();
			if (facingForward) {
				playerX += tileStepX;
				playerY += tileStepY;
			}
			moving = false;
			checkTileEvent();
		}
	}

	/**
	 * Acts on the cell a step has just reached.
	 */
	public final void checkTileEvent() {

		if (tileMap[playerY][playerX] == 15) { // Pick up Gold Key
			tileMap[playerY][playerX] = floorTile;
			// The exit becomes stairs 21, which isWalkable accepts, while 48 is refused.
			tileMap[exitY][exitX] = 21;
			playerAnimState = 6;
			showGoldKeyMessage = true;
			messageTimer = 0;

			if (soundOn) {
				canvas.sound.stopSound(99);
				canvas.sound.playSound(7);
			}
		} else if (tileMap[playerY][playerX] == 21) { // Stairs Down			
			// setScreen(9) without leaveScreen(8) keeps the tile and player sprites for the next
			// level.
			screenState = 9;
			setScreen(screenState);
		} else if (tileMap[playerY][playerX] == 24) { // Level Map	
			tileMap[playerY][playerX] = floorTile;
			playerAnimState = 6;
			hasLevelMap = true;
			// Shows the map box for 60 frames, during which updatePlaying blocks moves and monster
			// checks.
			invulnTimer = 60;
			if (soundOn) {
				canvas.sound.stopSound(99);
				canvas.sound.playSound(4);
			}
		}
	}

	/**
	 * Starts a step from the held direction, checked in the order down, up, left, right, so only
	 * one applies; the facing changes even when the cell is blocked. Down and left change
	 * playerX/playerY at once, with facingForward false. Up and right set tileStep for
	 * updateScroll to add at the end. The scroll steps keep the player at its fixed screen spot: a
	 * right step moves cells 16 px right and 8 px up, so the scroll moves -4, +2 four times.
	 */
	public final void updateAutoMove() {

		if (isKeyHeld(Canvas.DOWN) || isKeyHeld(Canvas.KEY_NUM8)) {
			playerAnimState = 6;
			if (isWalkable(playerX, playerY + 1)) {
				moving = true;
				moveSteps = 4;
				moveStepX = -4;
				moveStepY = -2;
				facingForward = false;
				playerY++;
			}
		}

		else if (isKeyHeld(Canvas.UP) || isKeyHeld(Canvas.KEY_NUM2)) {
			playerAnimState = 3;
			if (isWalkable(playerX, playerY - 1)) {
				moving = true;
				moveSteps = 4;
				moveStepX = 4;
				moveStepY = 2;
				tileStepX = 0;
				tileStepY = -1;
				facingForward = true;
			}
		}

		else if (isKeyHeld(Canvas.LEFT) || isKeyHeld(Canvas.KEY_NUM4)) {
			playerAnimState = 9;
			if (isWalkable(playerX - 1, playerY)) {
				moving = true;
				moveSteps = 4;
				moveStepX = 4;
				moveStepY = -2;
				facingForward = false;
				playerX--;
			}
		}

		else if (isKeyHeld(Canvas.RIGHT) || isKeyHeld(Canvas.KEY_NUM6)) {
			playerAnimState = 0;
			if (isWalkable(playerX + 1, playerY)) {
				moving = true;
				moveSteps = 4;
				moveStepX = -4;
				moveStepY = 2;
				tileStepX = 1;
				tileStepY = 0;
				facingForward = true;
			}
		} else {
			// No direction held: the player stands on the first walk frame.
			playerFrame = 0;
		}
	}

	/**
	 * Codes 1..30 pass; 0, 31..49 (including the closed exit 48) and monster codes of 50 and up
	 * block. Arguments are x then y.
	 */
	public final boolean isWalkable(int x, int y) {
		int tile = 0;
		tile = tileMap[y][x];
		if (tile > 0 && tile <= 30) {
			return true;
		}
		return false;
	}

	/**
	 * x walks from 63 down to 0 and y walks upward, and tileMap is read as [y][x].
	 * Each step down in x moves a cell 16 px left and 8 px down; each step up in y moves it 16 px
	 * right and 8 px down. Cells painted later in this order overlap earlier ones.
	 */
	public final void drawMap() {
		int firstTile = 0;
		int lastTile = 0;
		int x = 63;
		int currentX = scrollX;
		int currentY = scrollY;
		int y = 0;
		// Limits drawing to cells within 6 of the player.
		computeViewBounds();
		
		do {
			for (y = 0; y <= 63; y++) {
				if (x >= viewMinX && x <= viewMaxX) {
					if (y >= viewMinY && y <= viewMaxY) {
						firstTile = tileMap[y][x];
						lastTile = 0;
						// Cells whose corner lies at 170 px or more across, or 138 px or more
						// down, are skipped.
						if (((currentY + (y << 3)) < 138)
								&& ((currentX + (y << 4)) < 170)) {
							lastTile = firstTile;
							if (lastTile != 0) {
								// Codes up to 11 are ground and are drawn alone.
								if (lastTile <= 11) {
									tileSprites[lastTile].draw((currentX + (y << 4)), (currentY + (y << 3)), graphics);
								} else if (lastTile >= 12 && lastTile <= 49) {
									if (lastTile == 33) {
										// The candle stand sits on floorTile + 2 rather than
										// floorTile, and one of the flame sprites 50..53 is picked
										// at random each frame.
										tileSprites[(floorTile + 2)].draw((currentX + (y << 4)), (currentY + (y << 3)), graphics);
										tileSprites[lastTile].drawCentered((currentX + (y << 4)), (currentY + (y << 3)), graphics);
										tileSprites[(50 + randomScaled(4))].drawCentered((currentX + (y << 4)) - 1, (currentY + (y << 3)) - 30, graphics); // candle flickering
									} else {
										tileSprites[floorTile].draw((currentX + (y << 4)), (currentY + (y << 3)), graphics);
										tileSprites[lastTile].drawCentered((currentX + (y << 4)), (currentY + (y << 3)), graphics);
									}
								} else if (lastTile >= 50) {
									// A monster cell first shows what lies under the monster (its
									// saved tileValue), then the monster itself.
									if (monsters[(lastTile - 50)].tileValue <= 11) {
										tileSprites[monsters[(lastTile - 50)].tileValue].draw((currentX + (y << 4)), (currentY + (y << 3)), graphics);
									} else {
										tileSprites[floorTile].draw((currentX + (y << 4)), (currentY + (y << 3)), graphics);
										tileSprites[monsters[(lastTile - 50)].tileValue].drawCentered((currentX + (y << 4)),
												(currentY + (y << 3)), graphics);
									}
									drawMonster(lastTile, (currentX + (y << 4)), (currentY + (y << 3)));
								}
							}
						}
						// The player is drawn at its fixed screen spot during this pass, so cells
						// painted after it cover it.
						if (playerX == x && playerY == y) {
							drawPlayer();
						}
					}
				}
			}
			x--;
			currentX -= 16;
			currentY += 8;
		} while (x >= 0);
	}

	/**
	 * On the gameplay screen, draws the walk sprite, or the pose holding the key or the map while
	 * that message shows. On other screens, after death, draws the crucifix with smoke sprites
	 * 16..19; pfall holds each smoke frame for three calls, and after 12 calls playerFrame stops
	 * and no smoke is drawn.
	 */
	public final void drawPlayer() {
		int[] pfall = {16, 16, 16, 17, 17, 17, 18, 18, 18, 19, 19, 19,};

		if (screenState == 8) {
			if (showGoldKeyMessage) {
				playerSprites[17].drawCenteredShifted(70, 81, graphics);
				tileSprites[15].drawAt(87, 61, graphics);				
			}
			else if (invulnTimer > 0) {
				playerSprites[17].drawCenteredShifted(70, 81, graphics);
				tileSprites[24].drawAt(87, 61, graphics);	
			}
			else {
				playerSprites[playerAnimState + walkCycle[playerFrame]].drawCenteredShifted(70, 81, graphics);
			}
		} else {
			playerSprites[21].drawCenteredShifted(70, 81, graphics);			
			if (playerFrame <= 11) {
				monsterSprites[(pfall[playerFrame])].drawCenteredShifted(70, 81, graphics);
				playerFrame++;
			}
		}
	}

	/**
	 * Draws monster tileValue - 50 at x, y and, outside battle, moves it. moveTimer counts draw
	 * calls, so only monsters inside the drawn window move. Every 16 calls the monster tries one
	 * cell in its facing: state 0 col + 1, 3 row - 1, 6 row + 1, 9 col - 1. When blocked, it turns
	 * to the next facing, with 9 wrapping to 0.
	 */
	public final void drawMonster(int tileValue, int x, int y) {
		byte thisWalk = 0;
		int monsterNumber = tileValue - 50;
		if (!inBattle) {
			if (monsters[monsterNumber].walking) {
				thisWalk = animFrame;
			} else {
				thisWalk = 0;
			}
			monsters[monsterNumber].moveTimer--;
			if (monsters[monsterNumber].moveTimer <= 0) {
				monsters[monsterNumber].moveTimer = 16;

				if (monsters[monsterNumber].state == 6) {
					if (canMonsterMoveTo(monsters[monsterNumber].row + 1, monsters[monsterNumber].col)) {
						// A move puts back the tile the monster stood on, saves the new cell's
						// tile in tileValue, and writes the monster's code there.
						tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col] = monsters[monsterNumber].tileValue;
						monsters[monsterNumber].row++;
						monsters[monsterNumber].tileValue = tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col];
						tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col] = tileValue;
					} else {
						monsters[monsterNumber].state += 3;
						monsters[monsterNumber].walk = 0;
						if (monsters[monsterNumber].state > 9) {
							monsters[monsterNumber].state = 0;
						}
					}
				}

				else if (monsters[monsterNumber].state == 9) {
					if (canMonsterMoveTo(monsters[monsterNumber].row, monsters[monsterNumber].col - 1)) {
						tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col] = monsters[monsterNumber].tileValue;
						monsters[monsterNumber].col--;
						monsters[monsterNumber].tileValue = tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col];
						tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col] = tileValue;
					} else {
						monsters[monsterNumber].state += 3;
						monsters[monsterNumber].walk = 0;
						if (monsters[monsterNumber].state > 9) {
							monsters[monsterNumber].state = 0;
						}
					}
				}

				else if (monsters[monsterNumber].state == 0) {
					if (canMonsterMoveTo(monsters[monsterNumber].row, monsters[monsterNumber].col + 1)) {
						tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col] = monsters[monsterNumber].tileValue;
						monsters[monsterNumber].col++;
						monsters[monsterNumber].tileValue = tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col];
						tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col] = tileValue;
					} else {
						monsters[monsterNumber].state += 3;
						monsters[monsterNumber].walk = 0;
						if (monsters[monsterNumber].state > 9) {
							monsters[monsterNumber].state = 0;
						}
					}
				} else if (monsters[monsterNumber].state == 3) {
					if (canMonsterMoveTo(monsters[monsterNumber].row - 1, monsters[monsterNumber].col)) {
						tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col] = monsters[monsterNumber].tileValue;
						monsters[monsterNumber].row--;
						monsters[monsterNumber].tileValue = tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col];
						tileMap[monsters[monsterNumber].row][monsters[monsterNumber].col] = tileValue;
					} else {
						monsters[monsterNumber].state += 3;
						monsters[monsterNumber].walk = 0;
						if (monsters[monsterNumber].state > 9) {
							monsters[monsterNumber].state = 0;
						}
					}
				}
			}
			// randomScaled(100) gives 0..99, so values 0 and 1 make a random new facing a 2 in 100
			// chance per draw.
			if (randomScaled(100) <= 1) {
				monsters[monsterNumber].state = randomScaled(4) * 3;
			}
		}
		// thisWalk stays 0 in battle or when the monster is not walking, so the facing's first
		// sprite shows.
		monsterSprites[monsters[monsterNumber].state + walkCycle[thisWalk]].drawCenteredShifted(x, y, graphics);
	}

	/**
	 * Like isWalkable, but it also keeps monsters off the gold key, the stairs and codes 10 and
	 * 11. Arguments are y then x, the reverse of isWalkable.
	 */
	public final boolean canMonsterMoveTo(int y, int x) {
		if (tileMap[y][x] > 0 && tileMap[y][x] <= 30) {
			if (tileMap[y][x] != 15 && tileMap[y][x] != 21 && tileMap[y][x] != 10 && tileMap[y][x] != 11) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * A 13 x 13 window around the player, clamped to the map's 0..63.
	 */
	public final void computeViewBounds() {
		viewMaxX = (playerX + 6);
		viewMinX = (playerX - 6);
		viewMaxY = (playerY + 6);
		viewMinY = (playerY - 6);
		if (viewMaxX > 63) {
			viewMaxX = 63;
		}
		if (viewMinX < 0) {
			viewMinX = 0;
		}
		if (viewMaxY > 63) {
			viewMaxY = 63;
		}
		if (viewMinY < 0) {
			viewMinY = 0;
		}
	}

	/**
	 * The sprite index equals the tile code for 1..49; slots 0, 25..30 and 41 hold no sprite.
	 * Slots 50..53 are the candle flames, reached only by drawMap, since codes of 50 and up mean
	 * monsters.
	 */
	public final void loadTileSprites() {
		tileSprites = new SpriteImage[54];

		tileSprites[0] = null; //Nothing
		tileSprites[1] = new SpriteImage("/Tiles/Floor_Normal.PNG");
		tileSprites[2] = new SpriteImage("/Tiles/Floor_Medium.PNG");
		tileSprites[3] = new SpriteImage("/Tiles/Floor_Light.PNG");
		tileSprites[4] = new SpriteImage("/Tiles/Grass_Normal.PNG");
		tileSprites[5] = new SpriteImage("/Tiles/Grass_Medium.PNG");
		tileSprites[6] = new SpriteImage("/Tiles/Grass_Light.PNG");
		tileSprites[7] = new SpriteImage("/Tiles/Mud_Normal.PNG");
		tileSprites[8] = new SpriteImage("/Tiles/Mud_Medium.PNG");
		tileSprites[9] = new SpriteImage("/Tiles/Mud_Light.PNG");
		tileSprites[10] = new SpriteImage("/Tiles/wood.PNG");
		tileSprites[11] = new SpriteImage("/Tiles/wood2.PNG");
		
		tileSprites[12] = new SpriteImage("/Items/BlueBottle.PNG");
		tileSprites[13] = new SpriteImage("/Items/Floor_armour.PNG");
		tileSprites[14] = new SpriteImage("/Items/Floor_food1.PNG");
		tileSprites[15] = new SpriteImage("/Items/Floor_key.PNG");
		tileSprites[16] = new SpriteImage("/Items/Floor_weapon.PNG");
		tileSprites[17] = new SpriteImage("/Items/RedBottle.PNG");
		tileSprites[18] = new SpriteImage("/Scenery/Flowers.PNG");
		tileSprites[19] = new SpriteImage("/Scenery/Rocks.PNG");
		tileSprites[20] = new SpriteImage("/Scenery/Skull.PNG");
		tileSprites[21] = new SpriteImage("/Scenery/StepsDown.PNG");
		tileSprites[22] = new SpriteImage("/Scenery/OpenDoor_NESE.PNG");
		tileSprites[23] = new SpriteImage("/Scenery/OpenDoor_NWSE.PNG");
		tileSprites[24] = new SpriteImage("/Items/Map.PNG");
		
		tileSprites[25] = null; //Nothing
		tileSprites[26] = null; //Nothing
		tileSprites[27] = null; //Nothing
		tileSprites[28] = null; //Nothing
		tileSprites[29] = null; //Nothing
		tileSprites[30] = null; //Nothing
		tileSprites[31] = new SpriteImage("/Scenery/Barrel.PNG");
		tileSprites[32] = new SpriteImage("/Scenery/Boulder.PNG");
		tileSprites[33] = new SpriteImage("/Scenery/CandleStand.PNG");
		tileSprites[34] = new SpriteImage("/Scenery/CellDoor_NESW.PNG");
		tileSprites[35] = new SpriteImage("/Scenery/ChestClosed.PNG");
		tileSprites[36] = new SpriteImage("/Scenery/ClosedDoor_NWSE.PNG");
		tileSprites[37] = new SpriteImage("/Scenery/ClosedDoor_SWNE.PNG");
		tileSprites[38] = new SpriteImage("/Scenery/Crate.PNG");
		tileSprites[39] = new SpriteImage("/Scenery/Mushroom.PNG");
		tileSprites[40] = new SpriteImage("/Scenery/Grave.PNG");
		tileSprites[41] = null; //Nothing
		tileSprites[42] = new SpriteImage("/Scenery/Pillar.PNG");
		tileSprites[43] = new SpriteImage("/Scenery/PillarBroken.PNG");
		tileSprites[44] = new SpriteImage("/Scenery/Plant.PNG");
		tileSprites[45] = new SpriteImage("/Scenery/Statue_SE.PNG");
		tileSprites[46] = new SpriteImage("/Scenery/Statue_SW.PNG");
		tileSprites[47] = new SpriteImage("/Scenery/StepsUp.PNG");
		tileSprites[48] = new SpriteImage("/Scenery/TrapDoor.PNG");
		tileSprites[49] = new SpriteImage("/Tiles/Floor_LOS.PNG");
		tileSprites[50] = new SpriteImage("/Scenery/Candle_1.PNG");
		tileSprites[51] = new SpriteImage("/Scenery/Candle_2.PNG");
		tileSprites[52] = new SpriteImage("/Scenery/Candle_3.PNG");
		tileSprites[53] = new SpriteImage("/Scenery/Candle_4.PNG");
	}

	public final void unloadTileSprites() {
		int n = 0;
		for (n = 0; n < 54; n++) {
			tileSprites[n] = null;
		}
	}

	/**
	 * Walking sprites come in four blocks of three (0, 3, 6, 9), matching playerAnimState plus
	 * walkCycle. 12..17 are fight poses, 18 the speech sprite at the foot of each message box, 21
	 * the crucifix and 22 the head shown after death.
	 */
	public final void loadPlayerSprites() {
		playerSprites = new SpriteImage[23];

		playerSprites[0] = new SpriteImage("/Player/NE_1.PNG");
		playerSprites[1] = new SpriteImage("/Player/NE_2.PNG");
		playerSprites[2] = new SpriteImage("/Player/NE_3.PNG");
		playerSprites[3] = new SpriteImage("/Player/NW_1.PNG");
		playerSprites[4] = new SpriteImage("/Player/NW_2.PNG");
		playerSprites[5] = new SpriteImage("/Player/NW_3.PNG");
		playerSprites[6] = new SpriteImage("/Player/SE_1.PNG");
		playerSprites[7] = new SpriteImage("/Player/SE_2.PNG");
		playerSprites[8] = new SpriteImage("/Player/SE_3.PNG");
		playerSprites[9] = new SpriteImage("/Player/SW_1.PNG");
		playerSprites[10] = new SpriteImage("/Player/SW_2.PNG");
		playerSprites[11] = new SpriteImage("/Player/SW_3.PNG");
		playerSprites[12] = new SpriteImage("/Player/Fight_1.PNG");
		playerSprites[13] = new SpriteImage("/Player/Fight_2.PNG");
		playerSprites[14] = new SpriteImage("/Player/Fight_3.PNG");
		playerSprites[15] = new SpriteImage("/Player/Fight_4.PNG");
		playerSprites[16] = new SpriteImage("/Player/Fight_5.PNG");
		playerSprites[17] = new SpriteImage("/Player/Fight_6.PNG");
		playerSprites[18] = new SpriteImage("/Player/Speech.PNG");
		playerSprites[19] = new SpriteImage("/MenuBack.PNG");
		playerSprites[20] = new SpriteImage("/Hand.PNG");
		playerSprites[21] = new SpriteImage("/Player/crucifix.PNG");
		playerSprites[22] = new SpriteImage("/Player/Head.PNG");
	}

	public final void unloadPlayerSprites() {
		int i = 0;
		for (i = 0; i < 23; i++) {
			playerSprites[i] = null;
		}
	}

	/**
	 * Full health 100 and stamina 500 also become the maxima that drawPlayerInfo uses for its
	 * percentages.
	 */
	public final void resetPlayerState() {
		//Player
		moveSteps = 0;
		moving = false;
		moveStepX = 0;
		moveStepY = 0;
		tileStepX = 0;
		tileStepY = 0;
		playerX = 2;
		playerY = 3;
		playerFrame = 0;
		playerAnimState = 0;
		health = 100;
		healthBonus = 0;
		stamina = 500;
		maxHealth = health;
		maxStamina = 500;
		showGoldKeyMessage = false;
		messageTimer = 0;
	}

	/**
	 * Builds a fresh 20-sprite array: 0..11 are walk frames in four facing blocks of three, 12..15
	 * fight frames, and 16..19 smoke shared by all sets. Levels up to 12 use set monsterSetIndex;
	 * later levels always use the Demon set and leave the index unchanged.
	 */
	public final void loadMonsterSprites(boolean loadAgain) {
		int x = 0, i = 0;
		monsterSprites = new SpriteImage[20];
		if (level <= 12) {
			// Unless reloading, the set advances first, with 4 wrapping to 1: a value of 4 loads
			// set 1.
			if (!loadAgain) {
				monsterSetIndex++;
				if (monsterSetIndex > 4) {
						monsterSetIndex = 1;
				}
				x = monsterSetIndex;
			}
			else {
				x = monsterSetIndex;
			}
			
			if (x == 1) {
				monsterSprites[0] = new SpriteImage("/Monsters/Bat/NE_1.PNG");
				monsterSprites[1] = new SpriteImage("/Monsters/Bat/NE_2.PNG");
				monsterSprites[2] = new SpriteImage("/Monsters/Bat/NE_2.PNG");
				monsterSprites[3] = new SpriteImage("/Monsters/Bat/NW_1.PNG");
				monsterSprites[4] = new SpriteImage("/Monsters/Bat/NW_2.PNG");
				monsterSprites[5] = new SpriteImage("/Monsters/Bat/NW_2.PNG");
				monsterSprites[6] = new SpriteImage("/Monsters/Bat/SE_1.PNG");
				monsterSprites[7] = new SpriteImage("/Monsters/Bat/SE_2.PNG");
				monsterSprites[8] = new SpriteImage("/Monsters/Bat/SE_2.PNG");
				monsterSprites[9] = new SpriteImage("/Monsters/Bat/SW_1.PNG");
				monsterSprites[10] = new SpriteImage("/Monsters/Bat/SW_2.PNG");
				monsterSprites[11] = new SpriteImage("/Monsters/Bat/SW_2.PNG");
				monsterSprites[12] = new SpriteImage("/Monsters/Bat/Fight_1.PNG");
				monsterSprites[13] = new SpriteImage("/Monsters/Bat/Fight_1.PNG");
				monsterSprites[14] = new SpriteImage("/Monsters/Bat/Fight_2.PNG");
				monsterSprites[15] = new SpriteImage("/Monsters/Bat/Fight_3.PNG");
			}

			else if (x == 2) {
				monsterSprites[0] = new SpriteImage("/Monsters/Zombie/NE_1.PNG");
				monsterSprites[1] = new SpriteImage("/Monsters/Zombie/NE_2.PNG");
				monsterSprites[2] = new SpriteImage("/Monsters/Zombie/NE_3.PNG");
				monsterSprites[3] = new SpriteImage("/Monsters/Zombie/NW_1.PNG");
				monsterSprites[4] = new SpriteImage("/Monsters/Zombie/NW_2.PNG");
				monsterSprites[5] = new SpriteImage("/Monsters/Zombie/NW_3.PNG");
				monsterSprites[6] = new SpriteImage("/Monsters/Zombie/SE_1.PNG");
				monsterSprites[7] = new SpriteImage("/Monsters/Zombie/SE_2.PNG");
				monsterSprites[8] = new SpriteImage("/Monsters/Zombie/SE_3.PNG");
				monsterSprites[9] = new SpriteImage("/Monsters/Zombie/SW_1.PNG");
				monsterSprites[10] = new SpriteImage("/Monsters/Zombie/SW_2.PNG");
				monsterSprites[11] = new SpriteImage("/Monsters/Zombie/SW_3.PNG");
				monsterSprites[12] = new SpriteImage("/Monsters/Zombie/Fight_1.PNG");
				monsterSprites[13] = new SpriteImage("/Monsters/Zombie/Fight_2.PNG");
				monsterSprites[14] = new SpriteImage("/Monsters/Zombie/Fight_3.PNG");
				monsterSprites[15] = new SpriteImage("/Monsters/Zombie/Fight_4.PNG");
			}

			else if (x == 3) {
				monsterSprites[0] = new SpriteImage("/Monsters/Skeleton/NE_1.PNG");
				monsterSprites[1] = new SpriteImage("/Monsters/Skeleton/NE_2.PNG");
				monsterSprites[2] = new SpriteImage("/Monsters/Skeleton/NE_3.PNG");
				monsterSprites[3] = new SpriteImage("/Monsters/Skeleton/NW_1.PNG");
				monsterSprites[4] = new SpriteImage("/Monsters/Skeleton/NW_2.PNG");
				monsterSprites[5] = new SpriteImage("/Monsters/Skeleton/NW_3.PNG");
				monsterSprites[6] = new SpriteImage("/Monsters/Skeleton/SE_1.PNG");
				monsterSprites[7] = new SpriteImage("/Monsters/Skeleton/SE_2.PNG");
				monsterSprites[8] = new SpriteImage("/Monsters/Skeleton/SE_3.PNG");
				monsterSprites[9] = new SpriteImage("/Monsters/Skeleton/SW_1.PNG");
				monsterSprites[10] = new SpriteImage("/Monsters/Skeleton/SW_2.PNG");
				monsterSprites[11] = new SpriteImage("/Monsters/Skeleton/SW_3.PNG");
				monsterSprites[12] = new SpriteImage("/Monsters/Skeleton/Fight_2.PNG");
				monsterSprites[13] = new SpriteImage("/Monsters/Skeleton/Fight_1.PNG");
				monsterSprites[14] = new SpriteImage("/Monsters/Skeleton/Fight_3.PNG");
				monsterSprites[15] = new SpriteImage("/Monsters/Skeleton/Fight_4.PNG");
			}

			else if (x == 4) {
				monsterSprites[0] = new SpriteImage("/Monsters/Ghost/NE_1.PNG");
				monsterSprites[1] = new SpriteImage("/Monsters/Ghost/NE_2.PNG");
				monsterSprites[2] = new SpriteImage("/Monsters/Ghost/NE_3.PNG");
				monsterSprites[3] = new SpriteImage("/Monsters/Ghost/NW_1.PNG");
				monsterSprites[4] = new SpriteImage("/Monsters/Ghost/NW_2.PNG");
				monsterSprites[5] = new SpriteImage("/Monsters/Ghost/NW_3.PNG");
				monsterSprites[6] = new SpriteImage("/Monsters/Ghost/SE_1.PNG");
				monsterSprites[7] = new SpriteImage("/Monsters/Ghost/SE_2.PNG");
				monsterSprites[8] = new SpriteImage("/Monsters/Ghost/SE_3.PNG");
				monsterSprites[9] = new SpriteImage("/Monsters/Ghost/SW_1.PNG");
				monsterSprites[10] = new SpriteImage("/Monsters/Ghost/SW_2.PNG");
				monsterSprites[11] = new SpriteImage("/Monsters/Ghost/SW_3.PNG");
				monsterSprites[12] = new SpriteImage("/Monsters/Ghost/Fight_2.PNG");
				monsterSprites[13] = new SpriteImage("/Monsters/Ghost/Fight_1.PNG");
				monsterSprites[14] = new SpriteImage("/Monsters/Ghost/Fight_3.PNG");
				monsterSprites[15] = new SpriteImage("/Monsters/Ghost/Fight_4.PNG");
			}
		}
		else{
			monsterSprites[0] = new SpriteImage("/Monsters/Demon/NE_1.PNG");
			monsterSprites[1] = new SpriteImage("/Monsters/Demon/NE_2.PNG");
			monsterSprites[2] = new SpriteImage("/Monsters/Demon/NE_3.PNG");
			monsterSprites[3] = new SpriteImage("/Monsters/Demon/NW_1.PNG");
			monsterSprites[4] = new SpriteImage("/Monsters/Demon/NW_2.PNG");
			monsterSprites[5] = new SpriteImage("/Monsters/Demon/NW_3.PNG");
			monsterSprites[6] = new SpriteImage("/Monsters/Demon/SE_1.PNG");
			monsterSprites[7] = new SpriteImage("/Monsters/Demon/SE_2.PNG");
			monsterSprites[8] = new SpriteImage("/Monsters/Demon/SE_3.PNG");
			monsterSprites[9] = new SpriteImage("/Monsters/Demon/SW_1.PNG");
			monsterSprites[10] = new SpriteImage("/Monsters/Demon/SW_2.PNG");
			monsterSprites[11] = new SpriteImage("/Monsters/Demon/SW_3.PNG");
			monsterSprites[12] = new SpriteImage("/Monsters/Demon/Fight_2.PNG");
			monsterSprites[13] = new SpriteImage("/Monsters/Demon/Fight_1.PNG");
			monsterSprites[14] = new SpriteImage("/Monsters/Demon/Fight_3.PNG");
			monsterSprites[15] = new SpriteImage("/Monsters/Demon/Fight_4.PNG");
		}		

		// Smoke frames serve both a slain monster and the player's death.
		monsterSprites[16] = new SpriteImage("/Monsters/smoke_2.PNG");
		monsterSprites[17] = new SpriteImage("/Monsters/smoke_3.PNG");
		monsterSprites[18] = new SpriteImage("/Monsters/smoke_4.PNG");
		monsterSprites[19] = new SpriteImage("/Monsters/smoke_5.PNG");
	}

	public final void unloadMonsterSprites() {
		int n = 0;
		for (n = 0; n < 20; n++) {
			monsterSprites[n] = null;
		}
	}

	/**
	 * Draws the battle screen each frame and runs the state machine in battleState: 1 waits for a
	 * menu choice, 2 and 3 play the player's and the monster's attack, 4 plays the win and 5 the
	 * death.
	 */
	public final void updateBattle() {
		int[] pfall = {
			16, 16, 16, 17, 17, 17, 18, 18, 18, 19, 19, 19,
		};

		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(font);
		int textTopLeft = 0;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		drawPlayerInfo();
		// The select label shows only while both sides are alive.
		if (health > 0) {
			if (monsters[monsterIndex].health > 0) {
				drawSelectLabel();
			}
		}
		textTopLeft = centerX - (font.stringWidth("BATTLE MODE") >> 1);
		graphics.setColor(255, 0, 0);
		graphics.drawString("BATTLE MODE", textTopLeft, 5, 20);

		tileSprites[floorTile].drawAt(86, 77, graphics);
		tileSprites[floorTile].drawAt(70, 85, graphics);
		tileSprites[floorTile].drawAt(54, 93, graphics);

		// Either side at 0 health forces state 4 or 5 before the switch; the monster is checked
		// first.
		if (monsters[monsterIndex].health <= 0) {
			battleState = 4;
		} else if (health <= 0) {
			battleState = 5;
		}

		switch (battleState) {
		case 1:
			drawMonsterSprite();
			drawPlayerSprite();
			drawBattleMessages();
			drawBattleMenu();
			break;
		case 2:
			drawMonsterSprite();
			drawPlayerSprite();
			drawBattleMessages();
			drawMenuItem(99, "Player", 75, 163);
			drawMenuItem(98, "Attacks!", 75, 175);
			break;
		case 3:
			drawMonsterSprite();
			drawPlayerSprite();
			drawBattleMessages();
			drawMenuItem(99, "Monster", 75, 163);
			drawMenuItem(98, "Attacks!", 75, 175);
			break;
		case 4:
			playerSprites[17].drawCenteredShifted(58, 92, graphics);
			tileSprites[20].draw(95, 76, graphics);
			drawMonsterSprite();
			drawBattleMessages();
			drawVictoryBanner();
			drawMenuItem(99, "You", 75, 163);
			drawMenuItem(98, "Won!", 75, 175);
			// The dead monster's health keeps falling by 1 per frame as the win timer, so from 0
			// the screen stays for about 80 frames. Play then resumes without setScreen.
			if (--monsters[monsterIndex].health <= -80) {
				inBattle = false;
				screenState = 8;
				// The monster's cell shows a skull (20) if it stood on a code up to 9, otherwise
				// the tile it saved; either way the cell no longer holds a monster code.
				if (monsters[monsterIndex].tileValue <= 9) {
					tileMap[monsters[monsterIndex].row][monsters[monsterIndex].col] = 20;
				} else {
					tileMap[monsters[monsterIndex].row][monsters[monsterIndex].col] = monsters[monsterIndex].tileValue;
				}
			}
			break;
		case 5:
			playerSprites[22].drawCenteredShifted(58, 92, graphics);
			// Smoke rises over the head for the first 12 frames.
			if (playerFrame <= 11) {
				monsterSprites[(pfall[playerFrame])].drawCenteredShifted(58, 92, graphics);
			}
			monsterSprites[(monsterCycleIndex[0])].drawCenteredShifted(82, 81, graphics);
			drawBattleMessages();

			playerFrame += 1;
			drawMenuItem(99, "You are", 75, 163);
			drawMenuItem(98, "dead!", 75, 175);
			// After 80 frames play resumes with health at 0, so updatePlaying goes straight on to
			// the game-over screen.
			if (playerFrame >= 80) {
				playerFrame = 0;
				inBattle = false;
				screenState = 8;
			}
			break;
		}
	}

	/**
	 * The break notice fades by 4 per frame from 255, lasting about 64 frames. Damage numbers
	 * start with bounce -10 and gain 1 per frame, capped at 9 and 13, so they rise and then drop:
	 * from y 90 the player's runs 81, 73, 66 and on. Each ends when its red fades out or it
	 * reaches y 150.
	 */
	public final void drawBattleMessages() {
		int textTopLeft = 0;
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(font);
		if (breakMessageType != 0) {
			graphics.setColor(breakMessageAlpha, breakMessageAlpha, breakMessageAlpha);
			switch (breakMessageType) {
				case 1 :
					textTopLeft = centerX - (font.stringWidth("Weapon Broke!") >> 1);
					graphics.drawString("Weapon Broke!", textTopLeft, 130, 20);
					break;
				case 2 :
					textTopLeft = centerX - (font.stringWidth("Helmet Broke!") >> 1);
					graphics.drawString("Helmet Broke!", textTopLeft, 130, 20);
					break;
				case 3 :
					textTopLeft = centerX - (font.stringWidth("Shield Broke!") >> 1);
					graphics.drawString("Shield Broke!", textTopLeft, 130, 20);
					break;
				case 4 :
					textTopLeft = centerX - (font.stringWidth("Armour Broke!") >> 1);
					graphics.drawString("Armour Broke!", textTopLeft, 130, 20);
					break;
			}
			breakMessageAlpha -= 4;
			if (breakMessageAlpha <= 0) {
				breakMessageType = 0;
				breakMessageAlpha = 255;
			}
		}
		if (hpDamage > 0) {
			graphics.setColor(hpFlashRed, 0, 0);
			graphics.drawString("HP -" + hpDamage, 58, hpY, 20);
			if (hpBounce <= 8) {
				hpBounce++;
			}
			hpY += hpBounce;
			hpFlashRed -= 4;
			if (hpFlashRed <= 0 || hpY >= 150) {
				hpDamage = 0;
				hpFlashRed = 255;
			}
		}
		if (monsterDamage > 0) {
			graphics.setColor(monsterFlashRed, 0, 0);
			graphics.drawString("HP -" + monsterDamage, 82, monsterY, 20);
			if (monsterBounce <= 12) {
				monsterBounce++;
			}
			monsterY += monsterBounce;
			monsterFlashRed -= 4;
			if (monsterFlashRed <= 0 || monsterY >= 150) {
				monsterDamage = 0;
				monsterFlashRed = 255;
			}
		}
	}

	/**
	 * Two rolls of 0..99. The first must reach 50 + level to swing: at level 1 that is 51..99, 49
	 * in 100. The second must reach 20 + level to land 1..8 damage plus the weapon's bonus, 2..9
	 * with the starting dagger. Below it, the weapon loses 3..10 condition and is emptied once
	 * that reaches 0.
	 */
	public final void playerAttack() {
		int damage = 0;
		int pHit = 0;
		pHit = randomScaled(100);
		if (pHit >= 50 + level) {
			if (soundOn) {
				canvas.sound.stopSound(99);
				canvas.sound.playSound(3);
			}
			pHit = randomScaled(100);
			if (pHit >= 20 + level) {
				damage = 1 + randomScaled(8);
				damage += items[15].bonus;
				monsters[monsterIndex].health -= damage;
				monsterDamage = damage;
				playerHit = true;
				monsterFlashRed = 255;
				monsterBounce = -10;
				monsterY = 70;
				// A kill switches to the win state and restarts the smoke count in walk.
				if (monsters[monsterIndex].health <= 0) {
					battleState = 4;
					monsters[monsterIndex].walk = 0;
					if (soundOn) {
						canvas.sound.stopSound(99);
					}
				}
			} else {
				items[15].condition -= (3 + randomScaled(8));
				if (items[15].condition <= 0) {
					// The notice appears only when a weapon was really held; bare hands have
					// nothing to break.
					if (items[15].type != 0) {
						breakMessageType = 1;
						breakMessageAlpha = 255;
					}
					items[15].type = 0;
					items[15].condition = 0;
					items[15].bonus = 0;
					items[15].row = 0;
					items[15].column = 0;
				}
			}
		} else {
			playerHit = false;
			if (soundOn) {
				canvas.sound.stopSound(99);
				canvas.sound.playSound(6);
			}
		}
	}

	/**
	 * Two rolls of 0..99. The first must exceed 70 - level (at level 1, 70..99, 30 in 100). The
	 * second must exceed the block threshold; a hit then does 1..4 plus the monster's attack. A
	 * blocked blow wears 3..12 condition off the shield, or if there is none the armour, or else
	 * the helmet, and empties that piece at 0.
	 */
	public final void monsterAttack() {
		int damage = 0, pHit = 0;
		// 10 per bonus point of helmet, shield and armour: with no armour the threshold is 0, so
		// only a second roll of 0 blocks, and nothing wears.
		int blockThreshold = 10 * (items[16].bonus + items[18].bonus + items[17].bonus);
		// Monster attacks
		pHit = randomScaled(100);
		if (pHit > 70 - level) {
			pHit = randomScaled(100);
			if (pHit > blockThreshold) {
				monsterHit = true;
				if (soundOn) {
					// Skips the sound when the player landed a blow this round, since that hit
					// already played it.
					if (!playerHit) {
						canvas.sound.stopSound(99);
						canvas.sound.playSound(3);
					}
				}
				damage = 1 + randomScaled(4);
				damage += monsters[monsterIndex].attack;
				health -= damage;
				hpFlashRed = 255;
				hpDamage = damage;
				hpBounce = -10;
				hpY = 90;
				if (health <= 0) {
					battleState = 5;
					playerFrame = 0;
				}
			} // Monster Hit
			else {// Hit Armour or shield
				// Once the shield is gone its type is 0, so later blocked blows wear the armour,
				// then the helmet.
				if (items[17].type != 0) {
					items[17].condition -= (3 + randomScaled(10));
					if (items[17].condition <= 0) {
						if (items[17].type != 0) {
							breakMessageType = 3;
							breakMessageAlpha = 255;
						}
						items[17].type = 0;
						items[17].condition = 0;
						items[17].bonus = 0;
						items[17].row = 0;
						items[17].column = 0;
					}
				} else if (items[18].type != 0) {
					items[18].condition -= (3 + randomScaled(10));
					if (items[18].condition <= 0) {
						items[18].type = 0;
						items[18].condition = 0;
						items[18].bonus = 0;
						items[18].row = 0;
						items[18].column = 0;
						breakMessageType = 4;
						breakMessageAlpha = 255;
					}

				} else if (items[16].type != 0) {
					items[16].condition -= (3 + randomScaled(10));
					if (items[16].condition <= 0) {
						items[16].type = 0;
						items[16].condition = 0;
						items[16].bonus = 0;
						items[16].row = 0;
						items[16].column = 0;
						breakMessageType = 2;
						breakMessageAlpha = 255;
					}
				}
			} // Armour or shield hit

		} else {
			monsterHit = false;
		}
	}

	/**
	 * Reads the menu once more than 5 frames of the battle have passed. Attack spends stamina and
	 * moves to state 2. Inventory opens screen 12 through setScreen, which resets timer; leaving
	 * it returns with state 3, so the monster strikes next.
	 */
	public final void drawBattleMenu() {
		pulse += 32;
		if (pulse > 255) {
			pulse = 0;
		}
		drawMenuItem(0, "Attack", 75, 163);
		drawMenuItem(1, "Inventory", 75, 175);
		drawMenuItem(2, "Run Away", 75, 187);
		if (++timer > 5) {
			int escapeRoll = 0;
			if (wasKeyPressed(Canvas.DOWN) || wasKeyPressed(Canvas.KEY_NUM8)) {				
				if (soundOn) {
					canvas.sound.stopSound(99);					
					canvas.sound.playSound(4);
				}
				menuSelection++;
				if (menuSelection > 2) {
					menuSelection = 0;
				}
			} else if (!wasKeyPressed(Canvas.UP) && !wasKeyPressed(Canvas.KEY_NUM2)) {
				if (wasKeyPressed(Canvas.KEY_NUM5) || wasKeyPressed(Canvas.FIRE) || wasKeyPressed(121)) {
					actionTimer = 0;
					playerFrame = 0;
					monsters[monsterIndex].walk = 0;
					monsterHit = false;
					playerHit = false;

					switch (menuSelection) {
					case 0:
						// Each attack costs one stamina, or one health when stamina is spent.
						drainStamina();
						battleState = 2;
						break;
					case 1:
						screenState = 12;
						setScreen(screenState);
						break;
					case 2:
						escapeRoll = randomScaled(100);
						// Values 0..70 out of 0..99, 71 in 100, cost 2..11 health on the way out.
						if (escapeRoll <= 70) {
							health -= (2 + randomScaled(10));
						}

						// Leaves the monster on the map; the run box then holds off new encounters
						// for 100 frames.
						inBattle = false;
						showRunMessage = true;
						runMessageTimer = 100;
						screenState = 8;
						hpDamage = 0;
						monsterDamage = 0;
						breakMessageType = 0;
						break;
					}
				}
			}else {
				if (soundOn) {
					canvas.sound.stopSound(99);					
					canvas.sound.playSound(4);
				}
				menuSelection--;
				if (menuSelection < 0) {
					menuSelection = 2;
				}
			}
		}
	}

	/**
	 * State 1 idles, advancing the frame every 3 calls. State 2 holds the attack pose for 8
	 * frames, then calls playerAttack and hands over to state 3. State 3 waits until actionTimer
	 * reaches 20, then calls monsterAttack and returns to state 1; drawMonsterSprite raises the
	 * same counter first, so that wait is 10 frames.
	 */
	public final void drawPlayerSprite() {
		switch (battleState) {
		case 1:
			if (++actionTimer >= 3) {
				actionTimer = 0;
				if (++playerFrame > 3) {
					playerFrame = 0;
				}
				if (++monsters[monsterIndex].walk > 3) {
					monsters[monsterIndex].walk = 0;
				}
			}
			// Unarmed, the idle pose is walk sprite 0.
			if (items[15].type == 0) {
				playerSprites[0].drawCenteredShifted(58, 92, graphics);
			} else {
				playerSprites[(fightCycleIndex[playerFrame])].drawCenteredShifted(58, 92, graphics);
			}
			break;

		case 2: // player attack
			// A player already at 0 health skips the attack but still passes the turn.
			if (++actionTimer >= 8) {
				actionTimer = 0;
				if (health > 0) {
					playerAttack();
				}
				battleState = 3;
			}
			if (items[15].type == 0) {
				playerSprites[16].drawCenteredShifted(58, 92, graphics);
			} else {
				playerSprites[14].drawCenteredShifted(58, 92, graphics);
			}
			break;

		case 3:
			// A dead monster skips its attack, though updateBattle switches to state 4 first in
			// that case.
			if (++actionTimer >= 20) {
				actionTimer = 0;
				if (monsters[monsterIndex].health > 0) {
					monsterAttack();
				}
				battleState = 1;
			}

			if (monsterHit) {
				playerSprites[15].drawCenteredShifted(58, 92, graphics);
			} else {
				if (items[15].type == 0) {
					playerSprites[0].drawCenteredShifted(58, 92, graphics);
				} else {
					playerSprites[(fightCycleIndex[playerFrame])].drawCenteredShifted(58, 92, graphics);
				}
			}
			break;
		}
	}

	/**
	 * In state 3, sprite 15 shows for 5 frames and sprite 13 after that, since actionTimer climbs
	 * by two per frame there. In state 4, smoke sprites 16..19 play one every 4 frames; then walk
	 * stays at 4 and nothing is drawn.
	 */
	public final void drawMonsterSprite() {
		switch (battleState) {
		case 1:
			monsterSprites[monsterCycleIndex[monsters[monsterIndex].walk]].drawCenteredShifted(82, 81, graphics);
			break;

		case 2:
			if (playerHit) {
				monsterSprites[14].drawCenteredShifted(82, 81, graphics);
			} else {
				monsterSprites[(monsterCycleIndex[monsters[monsterIndex].walk])].drawCenteredShifted(82, 81, graphics);
			}
			break;

		case 3:
			actionTimer++;
			if (actionTimer <= 10) {
				monsterSprites[15].drawCenteredShifted(82, 81, graphics);
			} else {
				monsterSprites[13].drawCenteredShifted(82, 81, graphics);
			}
			break;

		case 4:
			if (++actionTimer >= 4) {
				actionTimer = 0;
				if (++monsters[monsterIndex].walk > 3) {
					monsters[monsterIndex].walk = 4;
				}
			}
			if (monsters[monsterIndex].walk <= 3) {
				monsterSprites[16 + monsters[monsterIndex].walk].drawAt(95, 61, graphics);
			}
			break;
		}
	}

	public final void drawVictoryBanner() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 222, 173);
		graphics.fillRect(68, 28, 60, 29);
		graphics.setColor(181, 148, 82);
		graphics.drawLine(67, 28, 67, 56);
		graphics.drawLine(127, 28, 127, 56);
		graphics.drawLine(68, 27, 126, 27);
		graphics.drawLine(68, 57, 126, 57);

		playerSprites[18].drawAt(95, 56, graphics);

		graphics.setColor(0, 0, 0);
		graphics.drawString("Victory !!", 72, 34, 20);
	}

	/**
	 * Called per finished step and per attack: costs 1 stamina, or 1 health once stamina is 0.
	 * Health reaching 0 ends the game through updatePlaying.
	 */
	public final void drainStamina() {
		if (stamina > 0) {
			stamina--;
		} else {
			health--;
		}
	}

	/**
	 * Each monster's saved under-tile starts as floorTile, so its start cell turns to floor once
	 * it moves away. Needs loadLevel to have set floorTile.
	 */
	public final void resetMonsterFloors() {
		int n = 0;
		for (n = 0; n < 15; n++) {
			monsters[n].tileValue = floorTile;
		}
	}

	/**
	 * Draws equipment 15..18, pack 19..22 and hand 23, with details of the selected slot. Up and
	 * down wrap the cursor over 15..22; FIRE or 5 swaps with the hand, 120 uses the selected item,
	 * and 121 closes the screen.
	 */
	public final void updateInventory() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 255, 255);
		graphics.drawImage(screenImage, 0, 0, 20);
		drawInventoryHighlight();
		drawItemName();
		drawExitLabel();
		drawItemListName(15, 90, 26);
		drawItemListName(16, 90, 41);
		drawItemListName(17, 90, 56);
		drawItemListName(18, 90, 71);
		drawItemListName(19, 90, 96);
		drawItemListName(20, 90, 111);
		drawItemListName(21, 90, 126);
		drawItemListName(22, 90, 141);
		drawItemListName(23, 90, 166);
		if (wasKeyPressed(Canvas.DOWN) || wasKeyPressed(Canvas.KEY_NUM8)) {			
			if (soundOn) {
				canvas.sound.stopSound(99);
				canvas.sound.playSound(4);
			}
			inventoryCursor++;
			// Down from the last pack slot wraps to the weapon slot.
			if (inventoryCursor > 22) {
				inventoryCursor = 15;
			}
		} else if (!wasKeyPressed(Canvas.UP) && !wasKeyPressed(Canvas.KEY_NUM2)) {
			if (wasKeyPressed(Canvas.KEY_NUM5) || wasKeyPressed(Canvas.FIRE)) {
				swapItems();
			} else if (wasKeyPressed(120)) {
				useItem();
			} else if (wasKeyPressed(121)) {
				screenImage = null;
				inventoryCursor = 22;
				// On exit the hand item is dropped onto the player's cell; with an empty hand a
				// ground or item cell becomes floor, since its item was taken. Keep this in step
				// with the -6 path in handleKeyEvent.
				if (items[23].type != 0) {
					dropItem();
				} else if (tileMap[playerY][playerX] <= 17) {
					tileMap[playerY][playerX] = floorTile;
				}
				if (inBattle) {
					battleState = 3;
					screenState = 11;
				} else {
					screenState = 8;
				}
			}
		}
		else {
			if (soundOn) {
				canvas.sound.stopSound(99);
				canvas.sound.playSound(4);
			}
			
			inventoryCursor--;
			if (inventoryCursor < 15) {
				inventoryCursor = 22;
			}
		}
	}

	/**
	 * Shows details of the selected slot at y 97: consumables show their size and the Eat / Drink
	 * label, gear its condition and bars.
	 */
	public final void drawItemName() {
		int yPos = 97;
		graphics.setColor(255, 255, 255);

		switch (items[inventoryCursor].type) {
			case 0 :
				graphics.drawString("Nothing", 7, yPos, 20);
				break;
			case 1 :
				graphics.drawString("Ration", 7, yPos, 20);
				drawItemSize(7, yPos + 14);
				drawEatDrinkLabel();								
				break;
			case 2 :
				graphics.drawString("Health Elixier", 7, yPos, 20);
				drawItemSize(7, yPos + 14);
				drawEatDrinkLabel();
								
				break;
			case 3 :
				graphics.drawString("Stamina Elixier", 7, yPos, 20);
				drawItemSize(7, yPos + 14);
				drawEatDrinkLabel();				
				break;
			case 4 :
				graphics.drawString("Leath. Armour", 7, yPos, 20);				
				drawArmourStats(7, yPos + 14);
				break;
			case 5 :
				graphics.drawString("Metal Armour", 7, yPos, 20);				
				drawArmourStats(7, yPos + 14);
				break;
			case 6 :
				graphics.drawString("Wood Shield", 7, yPos, 20);				
				drawArmourStats(7, yPos + 14);
				break;
			case 7 :
				graphics.drawString("Metal Shield", 7, yPos, 20);				
				drawArmourStats(7, yPos + 14);
				break;
			case 8 :
				graphics.drawString("Metal Helmet", 7, yPos, 20);				
				drawArmourStats(7, yPos + 14);
				break;
			case 9 :
				graphics.drawString("Dagger", 7, yPos, 20);				
				drawWeaponStats(7, yPos + 14);
				break;
			case 10 :
				graphics.drawString("Short Sword", 7, yPos, 20);				
				drawWeaponStats(7, yPos + 14);
				break;
			case 11 :
				graphics.drawString("Long Sword", 7, yPos, 20);				
				drawWeaponStats(7, yPos + 14);
				break;
			case 12 :
				graphics.drawString("Club", 7, yPos, 20);				
				drawWeaponStats(7, yPos + 14);
				break;
			case 13 :
				graphics.drawString("Mace", 7, yPos, 20);				
				drawWeaponStats(7, yPos + 14);
				break;
			case 14 :
				graphics.drawString("Staff", 7, yPos, 20);				
				drawWeaponStats(7, yPos + 14);
				break;
			case 15 :
				graphics.drawString("Axe", 7, yPos, 20);							
				drawWeaponStats(7, yPos + 14);
		}

	}

	public final void drawItemSize(int xPos, int yPos) {
		graphics.setColor(255, 255, 255);

		// Splits sizes 10..99 into thirds; the bar is condition / 2 px wide, at most 49.
		if (items[inventoryCursor].condition <= 33) {
			graphics.drawString("Small Size", xPos, yPos, 20);
		} else if (items[inventoryCursor].condition <= 66) {
			graphics.drawString("Medium Size", xPos, yPos, 20);
		} else {
			graphics.drawString("Large Size", xPos, yPos, 20);
		}

		graphics.setColor(64, 64, 255);
		graphics.fillRect(24, 157, items[inventoryCursor].condition / 2, 11);
	}

	/**
	 * Condition bands 10..33, 34..66 and 67..99 read broken, good and perfect; the red bar is 10
	 * px per bonus point, so a long sword with bonus 4 draws 40 px.
	 */
	public final void drawWeaponStats(int xPos, int yPos) {
		graphics.setColor(255, 255, 255);
		if (items[inventoryCursor].condition <= 33) {
			graphics.drawString("It's Broken", xPos, yPos, 20);
		} else if (items[inventoryCursor].condition <= 66) {
			graphics.drawString("Good Condition", xPos, yPos, 20);
		} else {
			graphics.drawString("Perfect", xPos, yPos, 20);
		}
		graphics.setColor(255, 64, 64);
		graphics.fillRect(24, 129, (items[inventoryCursor].bonus * 10), 11);
		graphics.setColor(64, 64, 255);
		graphics.fillRect(24, 157, (items[inventoryCursor].condition / 2), 11);
	}

	/**
	 * The dark green bar shows the total protection worn, and the light green bar over it this
	 * item's own bonus, both at 10 px per point.
	 */
	public final void drawArmourStats(int xPos, int yPos) {
		int protection = 0;
		graphics.setColor(255, 255, 255);
		if (items[inventoryCursor].condition <= 33) {
			graphics.drawString("It's Broken", xPos, yPos, 20);
		} else if (items[inventoryCursor].condition <= 66) {
			graphics.drawString("Good Condition", xPos, yPos, 20);
		} else {
			graphics.drawString("Perfect", xPos, yPos, 20);
		}
		protection = items[16].bonus + items[18].bonus + items[17].bonus;
		graphics.setColor(0, 128, 0);
		graphics.fillRect(24, 143, (protection * 10), 11);
		graphics.setColor(64, 255, 64);
		graphics.fillRect(24, 143, (items[inventoryCursor].bonus * 10), 11);
		graphics.setColor(64, 64, 255);
		graphics.fillRect(24, 157, (items[inventoryCursor].condition / 2), 11);
	}

	/**
	 * Consumes the selected consumable. A health elixir adds its size (10..99) to health, a
	 * stamina elixir five times its size to stamina, and a ration half its size to health and five
	 * times that half to stamina; health is capped at 100 and stamina at 500. A ration of 61 gives
	 * +30 health and +150 stamina. The sound plays whatever the slot holds.
	 */
	public final void useItem() {
		if (soundOn) {
			canvas.sound.stopSound(99);
			canvas.sound.playSound(2);
		}
		if (items[inventoryCursor].type == 2) {
			// With health 80, an elixir of 45 gives 125, which is capped back to 100.
			health += items[inventoryCursor].condition;
			if (health > 100) {
				health = 100;
			}
			items[inventoryCursor].type = 0;
			items[inventoryCursor].condition = 0;
		} else if (items[inventoryCursor].type == 3) {
			stamina += (items[inventoryCursor].condition * 5);
			if (stamina > 500) {
				stamina = 500;
			}
			items[inventoryCursor].type = 0;
			items[inventoryCursor].condition = 0;
		} else if (items[inventoryCursor].type == 1) {
			health += (items[inventoryCursor].condition / 2);
			stamina += ((items[inventoryCursor].condition / 2) * 5);
			if (health > 100) {
				health = 100;
			}
			if (stamina > 500) {
				stamina = 500;
			}
			items[inventoryCursor].type = 0;
			items[inventoryCursor].condition = 0;
		}
		// Only a consumed item is cleared; gear keeps its bonus and place.
		if (items[inventoryCursor].type == 0) {
			items[inventoryCursor].row = 0;
			items[inventoryCursor].column = 0;
			items[inventoryCursor].bonus = 0;
		}
	}

	/**
	 * Exchanges the selected slot with the hand (23). With both full, they trade if the hand item
	 * fits the slot; with an empty hand, the slot's item is taken; with an empty slot, the hand
	 * item goes in if it fits. Moved items get the player's cell as their position.
	 */
	public final void swapItems() {
		int type = 0, condition = 0, bonus = 0;

		if (items[23].type > 0 && items[inventoryCursor].type > 0) {
			// Pack slots 19..22 take anything; 15 takes weapons (9..15), 16 helmets (8), 17
			// shields (6, 7) and 18 armour (4, 5). The same rule repeats below.
			if (inventoryCursor >= 19 && inventoryCursor <= 22 || inventoryCursor == 15 && items[23].type >= 9 || inventoryCursor == 16 && items[23].type == 8 || inventoryCursor == 17 && (items[23].type == 6 || items[23].type == 7) || inventoryCursor == 18 && (items[23].type == 4 || items[23].type == 5)) {
				type = items[23].type;
				condition = items[23].condition;
				bonus = items[23].bonus;
				items[23].type = items[inventoryCursor].type;
				items[23].condition = items[inventoryCursor].condition;
				items[23].bonus = items[inventoryCursor].bonus;
				items[23].row = playerY;
				items[23].column = playerX;
				items[inventoryCursor].type = type;
				items[inventoryCursor].condition = condition;
				items[inventoryCursor].bonus = bonus;
				items[inventoryCursor].row = playerY;
				items[inventoryCursor].column = playerX;
			}
		} else if (items[23].type == 0) // No Item on the cursor
		{
			if (items[inventoryCursor].type > 0) // An item is selected
			{
				items[23].type = items[inventoryCursor].type;
				items[23].condition = items[inventoryCursor].condition;
				items[23].bonus = items[inventoryCursor].bonus;
				items[23].row = playerY;
				items[23].column = playerX;
				items[inventoryCursor].type = 0;
				items[inventoryCursor].condition = 0;
				items[inventoryCursor].bonus = 0;
				items[inventoryCursor].row = 0;
				items[inventoryCursor].column = 0;
			}
		} else if (items[23].type > 0) {
			if (items[inventoryCursor].type == 0) {
				if (inventoryCursor >= 19 && inventoryCursor <= 22 || inventoryCursor == 15 && items[23].type >= 9 || inventoryCursor == 16 && items[23].type == 8 || inventoryCursor == 17 && (items[23].type == 6 || items[23].type == 7) || inventoryCursor == 18 && (items[23].type == 4 || items[23].type == 5)) {
					items[inventoryCursor].type = items[23].type;
					items[inventoryCursor].condition = items[23].condition;
					items[inventoryCursor].bonus = items[23].bonus;
					items[inventoryCursor].row = playerY;
					items[inventoryCursor].column = playerX;
					items[23].type = 0;
					items[23].condition = 0;
					items[23].bonus = 0;
					items[23].row = 0;
					items[23].column = 0;
				}
			}
		}
	}

	/**
	 * Writes the hand item's map code onto the player's cell, the reverse of spawnItem: ration 14,
	 * health 12, stamina 17, gear 13, weapons 16. The record then moves to the first empty ground
	 * slot at the player's cell, so pickUpItem can find it again. If no ground slot is empty, slot
	 * 23 keeps the item.
	 */
	public final void dropItem() {
		int n = 0;
		switch (items[23].type) {
			case 1 :
				tileMap[playerY][playerX] = 14;
				break;
			case 2 :
				tileMap[playerY][playerX] = 12;
				break;
			case 3 :
				tileMap[playerY][playerX] = 17;
				break;
			case 4 :
			case 5 :
			case 6 :
			case 7 :
			case 8 :
				tileMap[playerY][playerX] = 13;
				break;
			case 9 :
			case 10 :
			case 11 :
			case 12 :
			case 13 :
			case 14 :
			case 15 :
				tileMap[playerY][playerX] = 16;
		}

		for (n = 0; n < 32; n++) {
			// && binds tighter than ||, so this reads (n in 0..14 or 24..31) and empty; slot 0,
			// which spawnItem never fills, is tried first.
			if ((n <= 14 || n >= 24 && n <= 31) && items[n].type == 0) {
				items[n].type = items[23].type;
				items[n].condition = items[23].condition;
				items[n].bonus = items[23].bonus;
				items[n].row = playerY;
				items[n].column = playerX;
				items[23].type = 0;
				items[23].condition = 0;
				items[23].bonus = 0;
				items[23].row = 0;
				items[23].column = 0;
				break;
			}
		}
	}

	/**
	 * Boxes the selected row. slotBounds gives the top and bottom y per slot, indexed by cursor -
	 * 15: slot 15 uses 27..42, and slot 19 jumps to 97..112, past the gap between the equipment
	 * and pack lists.
	 */
	public final void drawInventoryHighlight() {
		int indexVal = inventoryCursor - 15;
		int[][] slotBounds = {{27, 42,}, {42, 57,}, {57, 72,}, {72, 87,}, {97, 112,}, {112, 127,}, {127, 142,}, {142, 157,}, {167, 182,},};
		pulse += 32;
		if (pulse > 255) {
			pulse = 0;
		}
		graphics.setColor(pulse, pulse, 0);
		graphics.drawLine(88, slotBounds[indexVal][0], 88, slotBounds[indexVal][1]);
		graphics.drawLine(171, slotBounds[indexVal][0], 171, slotBounds[indexVal][1]);
		graphics.drawLine(88, slotBounds[indexVal][0], 171, slotBounds[indexVal][0]);
		graphics.drawLine(88, slotBounds[indexVal][1], 171, slotBounds[indexVal][1]);
	}

	/**
	 * Names follow the item type codes; a code outside 0..15 draws nothing.
	 */
	public final void drawItemListName(int itemIndex, int xPos, int yPos) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(128, 128, 128);
		switch (items[itemIndex].type) {
			case 0 :
				graphics.drawString("Nothing", xPos, yPos, 20);
				break;
			case 1 :
				graphics.drawString("Ration", xPos, yPos, 20);
				break;
			case 2 :
				graphics.drawString("Health Elixier", xPos, yPos, 20);
				break;
			case 3 :
				graphics.drawString("Stamina Elixier", xPos, yPos, 20);
				break;
			case 4 :
				graphics.drawString("Leather Armour", xPos, yPos, 20);
				break;
			case 5 :
				graphics.drawString("Metal Armour", xPos, yPos, 20);
				break;
			case 6 :
				graphics.drawString("Wood Shield", xPos, yPos, 20);
				break;
			case 7 :
				graphics.drawString("Metal Shield", xPos, yPos, 20);
				break;
			case 8 :
				graphics.drawString("Metal Helmet", xPos, yPos, 20);
				break;
			case 9 :
				graphics.drawString("Dagger", xPos, yPos, 20);
				break;
			case 10 :
				graphics.drawString("Short Sword", xPos, yPos, 20);
				break;
			case 11 :
				graphics.drawString("Long Sword", xPos, yPos, 20);
				break;
			case 12 :
				graphics.drawString("Club", xPos, yPos, 20);
				break;
			case 13 :
				graphics.drawString("Mace", xPos, yPos, 20);
				break;
			case 14 :
				graphics.drawString("Staff", xPos, yPos, 20);
				break;
			case 15 :
				graphics.drawString("Axe", xPos, yPos, 20);
		}
	}

	/**
	 * Creates the 32 item records; this must run before setStartingItems, loadLevel, or any item
	 * access that follows releaseItems.
	 */
	public final void initItems() {
		int i = 0;		
		for (i = 0; i < 32; i++) {
			items[i] = new SpriteFrame();
		}
		itemCount = 0;
	}

	/**
	 * Leaves every item slot null until initItems runs again.
	 */
	public final void releaseItems() {
		int i = 0;
		for (i = 0; i < 32; i++) {
			items[i] = null;
		}
		itemCount = 0;
	}

	/**
	 * Clears position, type and condition in every slot, then equips a dagger (type 9, condition
	 * 60, bonus 1) and puts a health elixir of size 50 in pack slot 19.
	 */
	public final void setStartingItems() {
		int i = 0;

		for (i = 0; i < 32; i++) {
			items[i].row = 0;
			items[i].column = 0;
			items[i].type = 0;
			items[i].condition = 0;
		}

		// Put default item into inventory
		items[15].row = 0;
		items[15].column = 0;
		items[15].type = 9;
		items[15].condition = 60;
		items[15].bonus = 1;

		items[19].row = 0;
		items[19].column = 0;
		items[19].type = 2; // Health potion
		items[19].condition = 50;
		items[19].bonus = 0;

		itemCount = 0;

	}

	/**
	 * Moves the first ground record at the player's cell into hand slot 23, searching 0..14 and
	 * then 24..31. If none matches, the hand is left as it is.
	 */
	public final void pickUpItem() {
		int i;
		// Locate item by position
		for (i = 0; i <= 14; i++) {
			if (items[i].row == playerY && items[i].column == playerX) {
				items[23].type = items[i].type;
				items[23].condition = items[i].condition;
				items[23].bonus = items[i].bonus;
				items[23].row = playerY;
				items[23].column = playerX;
				items[i].type = 0;
				items[i].condition = 0;
				items[i].bonus = 0;
				items[i].row = 0;
				items[i].column = 0;
				return;
			}
		}

		for (i = 24; i <= 31; i++) {
			if (items[i].row == playerY && items[i].column == playerX) {
				items[23].type = items[i].type;
				items[23].condition = items[i].condition;
				items[23].bonus = items[i].bonus;
				items[23].row = playerY;
				items[23].column = playerX;
				items[i].type = 0;
				items[i].condition = 0;
				items[i].bonus = 0;
				items[i].row = 0;
				items[i].column = 0;
				return;
			}
		}
	}

	public final void drawEatDrinkLabel() {
		int yPos = 0;
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 255, 255);
		int xPos = screenWidth - (font.stringWidth("Eat / Drink") + 5);
		yPos = screenHeight - 15;
		graphics.drawString("Eat / Drink", xPos, yPos, 20);
	}

	public final void drawExitLabel() {
		int yPos = 0;
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 255, 255);
		int xPos = 5;
		yPos = screenHeight - 15;
		graphics.drawString("Exit", xPos, yPos, 20);
	}

	/**
	 * Tiles menuBackground across the top every 32 px until the screen width is covered.
	 */
	public final void drawBackground() {
		int xPos = 0;
		while (xPos < screenWidth) {
			graphics.drawImage(menuBackground, xPos, 0, 20);
			xPos += 32;
		}
	}

	/**
	 * Labels both soft keys during play: Inventory on the left and Pause on the right.
	 */
	public final void drawPauseLabel() {
		int yPos = 0;
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.setColor(255, 255, 255);
		int xPos = screenWidth - (font.stringWidth("Pause") + 5);
		yPos = screenHeight - 15;
		graphics.drawString("Pause", xPos, yPos, 20);
		graphics.drawString("Inventory", 5, screenHeight - 15, 20);
	}

	/**
	 * Draws the whole level at 2 px per cell from 24, 15, so cell 63 lands at x 150. Items (12..17
	 * and the map 24) are drawn in blue and other non-empty cells in black, followed by the
	 * blinking player and exit markers and a legend.
	 */
	public final void updateMap() {
		int x = 0;
		int y = 0;
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		graphics.drawImage(screenImage, 0, 0, 20);
		drawBackLabel();
		graphics.setColor(0, 0, 0);
		pulse += 32;
		// Wrapping to 128 instead of 0 means that, after its first wrap, pulse cycles 128..224, so
		// the markers never go fully dark.
		if (pulse >= 255) {
			pulse = 128;
		}		
		for (x = 63; x >= 0; x--) {
			for (y = 0; y < 64; y++) {
				if (tileMap[y][x] != 0) {
					if ((tileMap[y][x] >= 12 && tileMap[y][x] <= 17) || tileMap[y][x] == 24) { // item showing
						graphics.setColor(0, 0, 255);
					} else {
						graphics.setColor(0, 0, 0);
					}
					// x is the column and y the row, so the map is drawn top-down, not in the
					// isometric view.
					graphics.fillRect(24 + (x << 1), 15 + (y << 1), 2, 2);
				}
			}
		}
		graphics.setColor(pulse, pulse, 0);
		// Markers are 4 px, twice a cell, with their corner on the player's cell; the exit marker
		// below is drawn the same way.
		graphics.fillRect(24 + (playerX << 1), 15 + (playerY << 1), 4, 4);
		graphics.fillRect(10, 163, 10, 10);
		
		graphics.setColor(pulse, 0, 0);
		graphics.fillRect(24 + (exitX << 1), 15 + (exitY << 1), 4, 4);
		graphics.fillRect(10, 178, 10, 10);
		
		graphics.setColor(0, 0, 255);
		graphics.fillRect(10, 193, 10, 10);
		

		graphics.setColor(255, 255, 255);
		graphics.drawString("= Your Location", 30, 160, 20);
		graphics.drawString("= Level Exit", 30, 175, 20);
		graphics.drawString("= Items", 30, 190, 20);

		// After 10 frames, 120 or GAME_D returns to play by assigning screenState; leaveScreen
		// drops only the map image.
		if (++timer > 10) {
			if (wasKeyPressed(120) || wasKeyPressed(Canvas.GAME_D)) {
				leaveScreen(screenState);
				screenState = 8;
			}
		}
	}

	/**
	 * Shows the final message for 351 frames, then opens the main menu.
	 */
	public final void updateVictory() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		drawBackground();
		graphics.drawImage(background, centerX - 37, 10, 20);		
		graphics.setFont(boldFont);
		graphics.setColor(255, 255, 0);
		int xPos = centerX - (font.stringWidth("Congratulations!") >> 1);
		graphics.drawString("Congratulations!", xPos, 85, 20);
		graphics.setFont(font);
		graphics.setColor(255, 255, 255);		
		graphics.drawString("You have completed all 15", 15, 105, 20);
		graphics.drawString("levels and defeated the", 15, 120, 20);
		graphics.drawString("undead and their demon", 15, 135, 20);
		graphics.drawString("masters!", 15, 150, 20);
		graphics.drawString("But there are many more", 15, 170, 20);
		graphics.drawString("monsters and dungeons to", 15, 185, 20);
		graphics.drawString("explore in the Chaos Realms!", 15, 200, 20);

		if (++timer > 350) {
			leaveScreen(screenState);
			screenState = 4;
			setScreen(screenState);
		}
	}
	


	/**
	 * Handles a raw key code for the current screen. Several screens fake a release of FIRE,
	 * which their update method reads as a select on the next render.
	 */
	public final void handleKeyEvent(int keyCode) {
		switch (screenState) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4: //Menu
			// Any key on the main menu fakes a FIRE release, which selects the highlighted entry
			// once the 10-frame guard has passed.
			setKeyUp(Canvas.FIRE);
			break;
		case 5: //Options
			// -6 selects; any other key leaves for the main menu at once.
			if (keyCode == -6) {
				setKeyUp(Canvas.FIRE);
			}
			else {
				pauseMenu.close();
				leaveScreen(screenState);
				screenState = 4;
				setScreen(screenState);
			}
			break;
		case 6: //Instructions
			setKeyUp(Canvas.FIRE);
			break;
		case 7: //New Game
			// Same rule as the options screen: -6 selects and any other key goes back.
			if (keyCode == -6) {
				setKeyUp(Canvas.FIRE);
			}
			else {
				leaveScreen(screenState);
				screenState = 4;
				setScreen(screenState);
			}
			break;
		case 8: //Game
			// -7 only opens the pause menu; while the game is paused, this method ignores it.
			if (keyCode == -7) {
				if (paused){
					return;
				}
				else {
					paused = !paused;									
				}
					
				
				if (paused) {
					if (soundOn) {
						canvas.sound.stopSound(99);
					}
					pauseMenu.open();
				}
			}
			else if (keyCode == -6) {
				// While paused, -6 selects in the pause menu; otherwise it opens the inventory
				// under the same rules as the 121 path in updateGameplay.
				if (paused) {
					setKeyUp(Canvas.FIRE);
				} 
				else {
					if (!inBattle && !showGoldKeyMessage && !showCantDo && invulnTimer <= 0 && health > 0) {
						if (tileMap[playerY][playerX] <= 17) {
							screenState = 12;
							setScreen(screenState);
						} else {
							showCantDo = true;
						}
					}
				}
			}
			break;
		case 9: //Level Completed
				
			break;
		case 10: //Dead Screen
			break;
		case 11: //Fight Screen
			// -6 fakes FIRE, so drawBattleMenu acts on the highlighted choice.
			if (keyCode == -6) {
				setKeyUp(Canvas.FIRE);
			}
			break;
		case 12: //Inventory
			// -7 uses the selected item; -6 closes the inventory just as the 121 path in
			// updateInventory does.
			if (keyCode == -7) {
				useItem();				
			} else if (keyCode == -6) {
				screenImage = null;
				inventoryCursor = 22;
				if (items[23].type != 0) {
					dropItem();
				} else if (tileMap[playerY][playerX] <= 17) {
					tileMap[playerY][playerX] = floorTile;
				}
				if (inBattle) {
					battleState = 3;
					screenState = 11;
				} else {
					screenState = 8;
				}
			}
			break;
		case 13: //Map
			// -7 leaves the map the same way 120 does in updateMap.
			if (keyCode == -7) {
				leaveScreen(screenState);
				screenState = 8;
			}
			break;
		case 14: //Winner
			break;
		}
	}

	

}
