/*
 * Checks the path from launch to the main menu and each main menu entry: the splash (2), the title
 * (3), the main menu (4), screens 5, 6 (help) and 7 (new game menu), and quitting. Tune checks
 * capture System.out through Handset.printed, since AudioClip.play prints the name of each clip it
 * plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartUpTest {

	private Handset handset;

	@Before
	public void start() throws InterruptedException {
		handset = new Handset();
	}

	@After
	public void stop() {
		handset.quit();
	}

	private void toMainMenu() {
		handset.until(3);
		handset.frames(25);
		handset.press(Handset.FIRE);
		assertEquals(4, handset.scene.screenState);
	}

	@Test
	public void startUpShowsSplashTitleThenMainMenuWithItsTune() {
		// The canvas must already be on the display when the constructor returns.
		assertSame(handset.canvas, handset.midlet.display.getCurrent());
		handset.until(2);
		assertEquals(2, handset.scene.screenState);
		handset.until(3);
		handset.frames(25);
		// Key 9 on the title also opens the main menu, and that same press starts the menu tune.
		String played = Handset.printed(() -> handset.press(Handset.KEY_9));
		assertEquals(4, handset.scene.screenState);
		assertTrue(played.contains("/SFX/menu.mmf"));
	}

	@Test
	public void titleTimesOutToTheMainMenu() {
		handset.until(3);
		// With no key pressed, the title gives way to the main menu within 170 frames.
		handset.frames(170);
		assertEquals(4, handset.scene.screenState);
	}

	@Test
	public void mainMenuWrapsAndOpensEachEntry() {
		toMainMenu();
		// UP from the first entry wraps to the fourth, index 3, and DOWN wraps back to 0.
		handset.press(Handset.UP);
		assertEquals(3, handset.scene.menuSelection);
		handset.press(Handset.DOWN);
		assertEquals(0, handset.scene.menuSelection);

		handset.press(Handset.DOWN);
		handset.frames(11);
		handset.press(Handset.SOFT_LEFT);
		assertEquals(5, handset.scene.screenState);
		handset.frames(11);
		handset.press(Handset.SOFT_RIGHT);
		assertEquals(4, handset.scene.screenState);

		handset.press(Handset.DOWN);
		handset.press(Handset.DOWN);
		handset.frames(11);
		handset.press(Handset.FIRE);
		assertEquals(6, handset.scene.screenState);
		handset.press(Handset.FIRE);
		assertEquals(4, handset.scene.screenState);

		handset.frames(11);
		// 53 is Canvas.KEY_NUM5 in MIDP, so the number 5 key opens the new game menu just as FIRE
		// does.
		handset.press(53);
		assertEquals(7, handset.scene.screenState);
		handset.frames(11);
		handset.press(Handset.SOFT_RIGHT);
		assertEquals(4, handset.scene.screenState);

		handset.press(Handset.UP);
		handset.frames(11);
		handset.press(Handset.FIRE);
		assertTrue(handset.destroyed());
	}

	@Test
	public void soundOffStopsTheTuneAndSoundOnPlaysIt() {
		toMainMenu();
		handset.press(Handset.DOWN);
		handset.frames(11);
		handset.press(Handset.FIRE);
		handset.frames(11);

		// FIRE on that screen turns sound off; leaving it then plays nothing, as no printed line
		// contains play.
		handset.press(Handset.FIRE);
		assertFalse(handset.scene.soundOn);
		String silent = Handset.printed(() -> handset.press(Handset.SOFT_RIGHT));
		assertEquals(4, handset.scene.screenState);
		assertFalse(silent.contains("play"));

		handset.press(Handset.DOWN);
		handset.frames(11);
		handset.press(Handset.FIRE);
		handset.frames(11);
		String played = Handset.printed(() -> handset.press(Handset.FIRE));
		assertTrue(handset.scene.soundOn);
		assertTrue(played.contains("/SFX/menu.mmf"));
	}

	@Test
	public void helpPagesShowHelpTxtTenLinesAPage() throws Exception {
		toMainMenu();
		Game scene = handset.scene;
		handset.press(Handset.DOWN);
		handset.press(Handset.DOWN);
		handset.frames(11);
		handset.press(Handset.FIRE);
		assertEquals(6, scene.screenState);
		BufferedReader help = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("/Help.txt"), "UTF-16"));
		// Help.txt is read as UTF-16; past its end the expected line is empty, matching getLine
		// beyond the text.
		for (int line = 0; line < 180; line++) {
			String expected = help.readLine();
			assertEquals(expected == null ? "" : expected, scene.helpPanel.helpText.getLine(line));
		}
		// Pages don't wrap: UP on page 0 stays there, and twenty DOWNs stop at page 17, the last
		// of 18 pages of ten lines for 180 lines.
		handset.press(Handset.UP);
		assertEquals(0, scene.itemSelection);
		for (int page = 0; page < 20; page++) {
			handset.press(Handset.DOWN);
		}
		assertEquals(17, scene.itemSelection);
		handset.press(Handset.SOFT_RIGHT);
		assertEquals(4, scene.screenState);
	}
}
