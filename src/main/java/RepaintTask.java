/*
 * Timer task whose every run asks the held canvas to repaint.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask {
	
	public Canvas canvas;
	
	public RepaintTask(Canvas canvas) {
		
		this.canvas = canvas;
		
	}

	public final void run() {
	
		canvas.repaint();
	
	}

}
