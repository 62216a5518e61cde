/*
 * Drives the real game through Handset from a fresh New Game on level 1 and checks play on the
 * gameplay screen, state 8: loading each level, walking and stamina, the gold key and stairs, the
 * level map, the inventory, battles and weapon wear. Each test gets its own Handset from newGame,
 * and stop destroys the MIDlet afterwards. Tests that depend on dice replace scene.random, either
 * with a seeded Random or with a subclass whose nextInt returns set values. The helpers place the
 * player by writing playerX and playerY, then let the game's own movement take one step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The play jobs, from New Game in the real MIDlet with the shipped levels. */
public class GameplayTest {

	private Handset handset;
	private Game scene;

	@Before
	public void newGame() throws InterruptedException {
		handset = new Handset();
		scene = handset.scene;
		// Title (3), then FIRE to the main menu, FIRE to the New Game menu (7) and FIRE into the
		// game (8).
		handset.until(3);
		handset.frames(25);
		handset.press(Handset.FIRE);
		handset.frames(11);
		handset.press(Handset.FIRE);
		// The seed is set just before the press that starts the game, so whatever that start draws
		// from random is the same on every run.
		scene.random = new Random(5);
		handset.frames(11);
		handset.press(Handset.FIRE);
		assertEquals(8, scene.screenState);
	}

	@After
	public void stop() {
		handset.quit();
	}

	/**
	 * Scans rows, then columns, and returns the first match as {row, col}; a missing value throws
	 * AssertionError and fails the test that asked for it.
	 */
	private int[] find(int value) {
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				if (scene.tileMap[y][x] == value) {
					return new int[] {y, x};
				}
			}
		}
		throw new AssertionError("no cell " + value);
	}

	/** Stands the player just above the cell and walks down onto it. */
	private void stepOnto(int[] cell) {
		scene.playerY = cell[0] - 1;
		scene.playerX = cell[1];
		step(Handset.DOWN);
	}

	private void step(int key) {
		// One held frame starts the move; the release frame plus five more let it finish before
		// the test reads the result, seven frames in all.
		handset.hold(key, 1);
		handset.frames(5);
	}

	@Test
	public void everyLevelLoadsWithItsStartKeyExitAndMonsters() {
		for (int level = 1; level <= 15; level++) {
			scene.level = level;
			scene.resetMonsters();
			scene.clearItemSlots();
			scene.loadLevel();
			assertEquals(2, scene.playerX);
			assertEquals(3, scene.playerY);
			assertEquals(48, scene.tileMap[scene.exitY][scene.exitX]);
			find(15);
			find(24);
			assertTrue(scene.monsterCount > 0);
			for (int n = 0; n < scene.monsterCount; n++) {
				Monster monster = scene.monsters[n];
				// Monster n stands on the map as 50 + n, so monster 0 shows as 50 and monster 3 as
				// 53.
				assertEquals(50 + n, scene.tileMap[monster.row][monster.col]);
			}
			assertTrue(scene.itemCount > 0);
		}
	}

	@Test
	public void newGameStartsLevelOneAtTheStartCell() {
		assertEquals(1, scene.level);
		assertEquals(2, scene.playerX);
		assertEquals(3, scene.playerY);
		assertEquals(100, scene.health);
		assertEquals(500, scene.stamina);
		assertEquals(9, scene.items[15].type);
		assertEquals(2, scene.items[19].type);
	}

	@Test
	public void walkingMovesBlocksAndCostsStamina() {
		// From (2,3), down to row 4 costs one stamina, 500 to 499; left at column 2 is blocked and
		// costs nothing; right and up reach (3,3) for two more, 497. With stamina at 0 a step
		// takes health instead, 100 to 99.
		step(Handset.DOWN);
		assertEquals(4, scene.playerY);
		assertEquals(499, scene.stamina);
		step(Handset.LEFT);
		assertEquals(2, scene.playerX);
		assertEquals(499, scene.stamina);
		step(Handset.RIGHT);
		step(Handset.UP);
		assertEquals(3, scene.playerX);
		assertEquals(3, scene.playerY);
		assertEquals(497, scene.stamina);
		scene.stamina = 0;
		step(Handset.DOWN);
		assertEquals(99, scene.health);
	}

	@Test
	public void theGoldKeyTurnsTheExitIntoStairsThatEndTheLevel() {
		// Cell 15 holds the gold key: stepping on it shows its message and rewrites the exit cell
		// from 48 to 21, and stepping on 21 ends the level with state 9.
		stepOnto(find(15));
		assertTrue(scene.showGoldKeyMessage);
		assertEquals(21, scene.tileMap[scene.exitY][scene.exitX]);
		handset.frames(101);
		stepOnto(new int[] {scene.exitY, scene.exitX});
		assertEquals(9, scene.screenState);
	}

	@Test
	public void theLevelMapOpensTheMapScreen() {
		// Without the map, key 9 leaves the game on screen 8; after picking up cell 24 the same
		// key opens screen 13, and the right soft key closes it.
		handset.press(Handset.KEY_9);
		assertEquals(8, scene.screenState);
		stepOnto(find(24));
		assertTrue(scene.hasLevelMap);
		handset.frames(60);
		handset.press(Handset.KEY_9);
		assertEquals(13, scene.screenState);
		handset.frames(11);
		handset.press(Handset.SOFT_RIGHT);
		assertEquals(8, scene.screenState);
	}

	@Test
	public void inventorySlotsTakeOnlyTheirKindsAndEatingHeals() {
		// Screen 12 is the inventory and slot 23 the hand; three UPs and FIRE pick up the type 2
		// item from slot 19, and slots 18 down to 15 each refuse it.
		handset.press(Handset.SOFT_LEFT);
		assertEquals(12, scene.screenState);
		handset.press(Handset.UP);
		handset.press(Handset.UP);
		handset.press(Handset.UP);
		handset.press(Handset.FIRE);
		assertEquals(2, scene.items[23].type);
		assertEquals(0, scene.items[19].type);
		for (int slot = 18; slot >= 15; slot--) {
			handset.press(Handset.UP);
			handset.press(Handset.FIRE);
			assertEquals(2, scene.items[23].type);
		}
		assertEquals(9, scene.items[15].type);
		handset.press(Handset.SOFT_RIGHT);
		assertEquals(9, scene.items[15].type);
		assertEquals(1, scene.items[15].bonus);

		handset.press(Handset.UP);
		handset.press(Handset.FIRE);
		assertEquals(2, scene.items[22].type);
		// From slot 22 the right soft key eats the type 2 item: 30 health becomes 80 and the slot
		// empties.
		scene.health = 30;
		handset.press(Handset.SOFT_RIGHT);
		assertEquals(80, scene.health);
		assertEquals(0, scene.items[22].type);
	}

	@Test
	public void leavingDropsTheHandAndAnItemCellOpensWithItInHand() {
		// Takes the type 9 item from slot 15 into the hand, then leaves: it is dropped on the
		// player's start cell, row 3, column 2, as tile 16.
		handset.press(Handset.SOFT_LEFT);
		handset.press(Handset.DOWN);
		handset.press(Handset.FIRE);
		assertEquals(9, scene.items[23].type);
		handset.press(Handset.SOFT_LEFT);
		assertEquals(8, scene.screenState);
		assertEquals(16, scene.tileMap[3][2]);
		assertEquals(0, scene.items[15].type);

		handset.press(Handset.SOFT_LEFT);
		assertEquals(12, scene.screenState);
		assertEquals(9, scene.items[23].type);
		handset.press(Handset.FIRE);
		handset.press(Handset.SOFT_LEFT);
		assertEquals(scene.floorTile, scene.tileMap[3][2]);

		// On a cell holding 18 the inventory stays shut and the can't-do message shows instead.
		scene.tileMap[3][2] = 18;
		handset.press(Handset.SOFT_LEFT);
		assertEquals(8, scene.screenState);
		assertTrue(scene.showCantDo);
	}

	private void meetMonster() {
		// Puts the player just left of monster 0; one frame starts the battle, 45 more reach
		// screen 11, and 6 more pass before any key is pressed.
		Monster monster = scene.monsters[0];
		scene.playerY = monster.row;
		scene.playerX = monster.col - 1;
		handset.frames(1);
		assertTrue(scene.inBattle);
		handset.frames(45);
		assertEquals(11, scene.screenState);
		handset.frames(6);
	}

	@Test
	public void aWonBattleLeavesASkull() {
		meetMonster();
		Monster monster = scene.monsters[0];
		monster.health = 1;
		for (int turn = 0; turn < 40 && scene.battleState != 4; turn++) {
			handset.press(Handset.FIRE);
			handset.frames(40);
		}
		assertEquals(4, scene.battleState);
		handset.frames(85);
		assertEquals(8, scene.screenState);
		assertEquals(20, scene.tileMap[monster.row][monster.col]);
	}

	@Test
	public void runningAwayCanCostHealth() {
		meetMonster();
		scene.random = new Random() {
			public int nextInt() {
				return 0;
			}
		};
		handset.press(Handset.UP);
		handset.press(Handset.FIRE);
		assertEquals(8, scene.screenState);
		assertEquals(98, scene.health);
		assertTrue(scene.showRunMessage);
	}

	@Test
	public void deathInBattleReachesGameOverThenTheMainMenu() {
		meetMonster();
		scene.monsters[0].health = 100;
		scene.health = 1;
		scene.random = new Random() {
			public int nextInt() {
				return 255;
			}
		};
		handset.press(Handset.FIRE);
		handset.frames(30);
		assertEquals(5, scene.battleState);
		handset.frames(80);
		assertEquals(10, scene.screenState);
		handset.frames(121);
		assertEquals(4, scene.screenState);
	}

	@Test
	public void weaponWearsOnAMissAndBreaksAtNothing() {
		// nextInt cycles 255, 0, 255. The first attack wears the slot 15 weapon from 20 to 10; the
		// second empties the slot and sets break message 1.
		final int[] rolls = {255, 0, 255};
		scene.random = new Random() {
			int next;

			public int nextInt() {
				return rolls[next++ % rolls.length];
			}
		};
		scene.items[15].condition = 20;
		scene.playerAttack();
		assertEquals(10, scene.items[15].condition);
		scene.playerAttack();
		assertEquals(0, scene.items[15].type);
		assertEquals(1, scene.breakMessageType);
	}

	@Test
	public void stairsLeadToTheNextLevelWithGearAndAfterFifteenToVictory() {
		scene.items[16].type = 8;
		int set = scene.monsterSetIndex;
		scene.tileMap[scene.exitY][scene.exitX] = 21;
		stepOnto(new int[] {scene.exitY, scene.exitX});
		handset.frames(101);
		assertEquals(8, scene.screenState);
		assertEquals(2, scene.level);
		assertEquals(set + 1, scene.monsterSetIndex);
		assertEquals(8, scene.items[16].type);
		assertEquals(9, scene.items[15].type);
		assertFalse(scene.hasLevelMap);

		// From level 15 the stairs lead to screen 14 instead of the next level, and 351 frames
		// later to the main menu.
		scene.level = 15;
		scene.tileMap[scene.exitY][scene.exitX] = 21;
		stepOnto(new int[] {scene.exitY, scene.exitX});
		handset.frames(101);
		assertEquals(14, scene.screenState);
		handset.frames(351);
		assertEquals(4, scene.screenState);
	}
}
