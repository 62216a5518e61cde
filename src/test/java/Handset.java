import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, stops its repaint timer and steps its
 * frames by hand on a 176x220 image.
 */
public class Handset {

	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int KEY_9 = 57;

	public final GameMIDlet midlet;
	public final GameCanvas canvas;
	public final Game scene;
	private final Graphics gfx;

	/** The handset descriptor; a later start in the same JVM keeps the first device. */
	public Handset() throws InterruptedException {
		this("--device", "handset/device.xml");
	}

	public Handset(String... device) throws InterruptedException {
		String[] args = new String[device.length + 3];
		System.arraycopy(device, 0, args, 0, device.length);
		args[device.length] = "--appclassloader";
		args[device.length + 1] = "system";
		args[device.length + 2] = "GameMIDlet";
		Headless.main(args);
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.gameCanvas;
		canvas.timer.cancel();
		// lets a repaint that the timer already queued finish before the test paints
		Thread.sleep(200);
		scene = canvas.scene;
		gfx = Image.createImage(176, 220).getGraphics();
	}

	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.paint(gfx);
		}
	}

	/** Presses and releases a key, then steps the frame that reads the release. */
	public void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	/** Holds a key down for the given frames, then releases it. */
	public void hold(int keyCode, int n) {
		canvas.keyPressed(keyCode);
		frames(n);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	public boolean destroyed() {
		return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}

	/** Steps frames until the scene shows the screen, at most 400. */
	public void until(int screenState) {
		for (int i = 0; i < 400 && scene.screenState != screenState; i++) {
			frames(1);
		}
	}

	/** Runs the steps and returns what they printed: the audio stand-in names each clip played. */
	public static String printed(Runnable steps) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			steps.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	public void quit() {
		if (!destroyed()) {
			midlet.destroyApp(true);
		}
	}
}
