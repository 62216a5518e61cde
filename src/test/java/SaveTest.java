/*
 * Checks the pause menu, saving and loading a game, and the sound setting kept in the GameData
 * record store. Each test starts on the main menu with that store deleted, so record 1, the
 * settings, and record 2, the saved game, begin empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.samsung.util.LCDLight;

/** The pause menu, the saved game and the kept sound setting, with MicroEmulator's memory store. */
public class SaveTest {

	private Handset handset;
	private Game scene;

	@Before
	public void toMainMenu() throws Exception {
		handset = new Handset();
		scene = handset.scene;
		try {
			// Deleting throws when no store exists yet; that case already gives the empty start
			// wanted.
			RecordStore.deleteRecordStore("GameData");
		} catch (Exception nothingStored) {
		}
		handset.until(3);
		handset.frames(25);
		handset.press(Handset.FIRE);
	}

	@After
	public void stop() {
		handset.quit();
	}

	private void openNewGameMenu() {
		handset.frames(11);
		handset.press(Handset.FIRE);
		assertEquals(7, scene.screenState);
		handset.frames(11);
	}

	private void pauseAndChoose(int entry) {
		handset.press(Handset.SOFT_RIGHT);
		assertTrue(scene.paused);
		// PauseMenu.open sets the selection to 0, so entry counts DOWN presses: 0 Resume, 1 Save
		// Game, 2 Quit Game.
		for (int n = 0; n < entry; n++) {
			handset.press(Handset.DOWN);
		}
		handset.press(Handset.FIRE);
	}

	@Test
	public void pauseResumesAndQuitsToTheMainMenu() {
		openNewGameMenu();
		handset.press(Handset.FIRE);
		pauseAndChoose(0);
		assertFalse(scene.paused);
		assertEquals(8, scene.screenState);
		// A second right soft key leaves the pause without choosing; then UP wraps from Resume to
		// Quit Game, which returns to the main menu.
		handset.press(Handset.SOFT_RIGHT);
		handset.press(Handset.SOFT_RIGHT);
		assertFalse(scene.paused);
		handset.press(Handset.SOFT_RIGHT);
		handset.press(Handset.UP);
		handset.press(Handset.FIRE);
		assertEquals(4, scene.screenState);
	}

	@Test
	public void loadGameBringsBackTheSavedLevelAndGear() {
		openNewGameMenu();
		handset.press(Handset.FIRE);
		// Turning the exit into stairs and stepping onto it reaches level 2, so the save holds
		// something other than the start.
		scene.tileMap[scene.exitY][scene.exitX] = 21;
		scene.playerY = scene.exitY - 1;
		scene.playerX = scene.exitX;
		handset.hold(Handset.DOWN, 1);
		handset.frames(110);
		assertEquals(2, scene.level);
		int set = scene.monsterSetIndex;
		scene.health = 70;
		scene.stamina = 300;
		scene.items[20].type = 12;
		scene.items[20].condition = 44;
		scene.items[20].bonus = 2;
		pauseAndChoose(1);
		assertFalse(scene.paused);

		// These changes come after the save, so loading must undo them; it also rebuilds level 2's
		// map, putting the exit back to 48 and monster 0 back as 50 on floor.
		scene.health = 10;
		scene.items[20].type = 0;
		pauseAndChoose(2);
		assertEquals(4, scene.screenState);
		openNewGameMenu();
		handset.press(Handset.DOWN);
		handset.press(Handset.FIRE);

		assertEquals(8, scene.screenState);
		assertEquals(2, scene.level);
		assertEquals(set, scene.monsterSetIndex);
		assertEquals(70, scene.health);
		assertEquals(300, scene.stamina);
		assertEquals(12, scene.items[20].type);
		assertEquals(44, scene.items[20].condition);
		assertEquals(2, scene.items[20].bonus);
		assertEquals(1, scene.floorTile);
		assertEquals(48, scene.tileMap[scene.exitY][scene.exitX]);
		assertEquals(50, scene.tileMap[scene.monsters[0].row][scene.monsters[0].col]);
		assertEquals(scene.floorTile, scene.monsters[0].tileValue);
	}

	@Test
	public void loadGameWithNothingSavedStartsLevelOneAtTheStartCell() {
		openNewGameMenu();
		// With record 2 empty, PauseMenu.reset returns before touching anything, leaving level 1
		// as startLevel set it.
		handset.press(Handset.DOWN);
		handset.press(Handset.FIRE);
		assertEquals(8, scene.screenState);
		assertEquals(1, scene.level);
		assertEquals(100, scene.health);
		assertEquals(2, scene.playerX);
		assertEquals(3, scene.playerY);
		assertEquals(48, scene.tileMap[scene.exitY][scene.exitX]);
	}

	@Test
	public void theSoundSettingIsKeptForTheNextStart() {
		assertTrue(new Game().soundOn);
		// Two passes toggle sound off, then on; leaving that screen stores the value, and a new
		// Game must read back the same one.
		for (int choice = 0; choice < 2; choice++) {
			handset.press(Handset.DOWN);
			handset.frames(11);
			handset.press(Handset.FIRE);
			handset.frames(11);
			handset.press(Handset.FIRE);
			boolean chosen = scene.soundOn;
			handset.press(Handset.SOFT_RIGHT);
			assertEquals(4, scene.screenState);
			assertEquals(chosen, new Game().soundOn);
		}
	}

	@Test
	public void theBacklightIsKeptOn() {
		assertTrue(scene.backlightOn);
		// After clearing lastBacklightTime, a single frame must light the screen until more than
		// two seconds from now.
		scene.lastBacklightTime = 0;
		handset.frames(1);
		assertTrue(LCDLight.litUntil > System.currentTimeMillis() + 2000);
	}
}
