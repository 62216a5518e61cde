import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Owns the scene, the repaint timer and the sound manager. Key events are translated here before
 * they reach the scene.
 */
public final class GameCanvas extends Canvas {
	
	// declare internal class variables
	public  Game            scene;
	public  GameMIDlet      midlet;
	public  Display         display; 
    public  Timer           timer;
    public  RepaintTask     repaintTask;
    public  boolean         running;
    public  SoundManager    sound;
	
	public GameCanvas(Display display) {
		
		this.display = display;
		
		// Create scene
		scene = new Game();
		// The back reference is set before any timer or key event can reach the scene.
		scene.canvas = this;

		// Create timer that repaints the canvas every 60 ms
		timer = new Timer();
	    repaintTask = new RepaintTask(this);
		// Fixed-delay repaint every 60 ms from construction onward, about 16 frames per second,
		// whatever the value of running.
		timer.schedule(repaintTask, 0, 60);

		// Query screen size
		getWidth();
		getHeight();

		// Starting as true lets the first suspend() make this canvas current.
		running = true;

		// Instantiate a new sound manager object
		sound = new SoundManager();

	}

	// *****************************************************************************
	// * Render function
	// *****************************************************************************
	public final void paint(Graphics gfx) {

		// Grab current clip region
    	int cx = gfx.getClipX();
      	int cy = gfx.getClipY();
      	int vx = gfx.getClipWidth();
		int vy = gfx.getClipHeight();

      	// The clip area is cleared to black before the scene draws.
      	gfx.setColor(0);
      	gfx.fillRect(cx, cy, vx, vy);
		
		scene.render(gfx);

	}

	// *****************************************************************************
	// * Handle key press event for controlling actions
	// *****************************************************************************
	public final void keyPressed(int keyCode) {

		// These two codes are passed unchanged on press but reported as 120 and 121 on release.
		if (keyCode == -7) {
			scene.setSoftKeyDown(-7);			
		} else
		if (keyCode == -6) {
			scene.setSoftKeyDown(-6);			
		} else
		if (getGameAction(keyCode) != 0) {
			scene.setKeyDown(getGameAction(keyCode));
		} else
		if (keyCode > 0) {
			scene.setKeyDown(keyCode);
		}

	}

	// *****************************************************************************
	// * Handle key release event
	// *****************************************************************************
	public final void keyReleased(int keyCode) {

		if (keyCode == -7) {
			scene.setKeyUp(120);			// reported as 'x'
		} else
		if (keyCode == -6) {
			scene.setKeyUp(121);			// reported as 'y'
		} else
		if (getGameAction(keyCode) != 0) {
			scene.setKeyUp(getGameAction(keyCode));
		} else
		if (keyCode > 0) {
			scene.setKeyUp(keyCode);
		}

	}
	
	// *****************************************************************************
	// * Stops all sounds currently playing
	// *****************************************************************************
	public final void stopAllSounds() {

		sound.stopSound(99);

	}

	// *****************************************************************************
	// * Sets the running flag and repaints
	// *****************************************************************************
	public final void resume() {

		// Always repaints, even when already running.
		if (!running) {

			running = true;

		} 

		repaint();
		
	}

	// *****************************************************************************
	// * Clears the running flag and makes this canvas the current display
	// *****************************************************************************
	public final void suspend() {

		// Only the first call after running acts; further calls do nothing until running is set
		// again.
		if (running) {

			running = false;
			display.setCurrent(this);
			
		} 
		
	}
	

}
