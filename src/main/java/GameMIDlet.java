import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Receives the canvas commands below and forwards the app lifecycle calls to the game canvas.
 */
public class GameMIDlet extends MIDlet implements CommandListener {
	
	private Command exitCommand      = new Command("Exit", Command.EXIT, 99);
	private Command stopGoCommand    = new Command("Stop/Go", Command.SCREEN, 1);
	private Command helpCommand      = new Command("Help", Command.HELP, 2);
	private Command soundOnCommand   = new Command("Sound: ON", Command.SCREEN, 1);
	private Command soundOffCommand  = new Command("Sound: OFF", Command.SCREEN, 1);
	private Command aboutCommand     = new Command("About", Command.HELP, 30);
	
	public  GameCanvas gameCanvas;
	/**
	 * Obtained in the field initializer, so it already exists when the constructor passes it to
	 * the canvas.
	 */
	public  Display display = Display.getDisplay(this);

	public GameMIDlet() {
		
		// Create a new instance of the game canvas and give it the display
		// and a reference back to this MIDlet.
		gameCanvas = new GameCanvas(display);
		gameCanvas.midlet = this;
		
	}
	
	/**
	 * suspend() is the call that makes the canvas current, and it only acts while running is true,
	 * which the canvas constructor sets.
	 */
	public void startApp() {
		// Make the game canvas the current display.
		gameCanvas.suspend();	
	}

	public void pauseApp() {
		gameCanvas.resume();
	}

	public void destroyApp(boolean unconditional) {
		// stop all sounds and the repaint timer
		gameCanvas.stopAllSounds();
		gameCanvas.timer.cancel();

		// shut down the app
		notifyDestroyed();
	}

	public void commandAction(Command command, Displayable displayable) {
		// Commands are matched by identity, so only these exact instances trigger an action.
		if (command == stopGoCommand) {

			// To stop/go the game, just set the gamecanvas in the appropriate 
			// state.
			if (gameCanvas.running) {
				gameCanvas.suspend();
			} else {
				gameCanvas.resume();
			}

		} else if (command == helpCommand) {

			gameCanvas.resume();
			
		} else if (command == exitCommand) {

			destroyApp(false);
			notifyDestroyed();

		} else if (command == aboutCommand) {

			// About has no action.

		} else if (command == soundOnCommand) {

			// Exactly one of the two sound commands is shown at a time; each handler swaps itself
			// for the other.
			gameCanvas.scene.soundOn = true;
			gameCanvas.removeCommand(soundOnCommand);				
			gameCanvas.addCommand(soundOffCommand);
			
		} else if (command == soundOffCommand) {

			gameCanvas.scene.soundOn = false;
			gameCanvas.removeCommand(soundOffCommand);
			gameCanvas.addCommand(soundOnCommand);
		}

	}
	
	
}
