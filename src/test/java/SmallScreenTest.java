import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs in a JVM of its own: MicroEmulator's default device gives a normal Canvas 176x176. */
public class SmallScreenTest {

	@Test
	public void anotherScreenSizeQuitsAfterAboutFiftyFrames() throws InterruptedException {
		Handset handset = new Handset(new String[0]);
		handset.frames(45);
		assertFalse(handset.destroyed());
		handset.frames(10);
		assertTrue(handset.destroyed());
	}
}
