/*
 * Wraps one image loaded from a resource path and draws it either with its top-left corner at the
 * given point or centred horizontally on a 32-pixel-wide cell. A failed load is only printed, and
 * image is left null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage  {
	
	public  Image image;
	/**
	 * drawWidth and drawHeight are rewritten by each centred draw: the image width, and the image
	 * height minus 8.
	 */
	public  int   drawWidth;
	public  int   drawHeight;
	
    public SpriteImage(String imageName) {
		
		try {
			image = Image.createImage(imageName);
		} catch (IOException ie) {
			System.out.println("** FAILED TO LOAD -> " + imageName);
		}

	}
	
	// *****************************************************************************
	// * Draws a map tile  
	// *****************************************************************************
	public final void draw(int sx, int sy, Graphics g) {

		g.drawImage(image, sx, sy, Graphics.TOP| Graphics.LEFT);

	}

	// *****************************************************************************
	// * Draws a sprite (shifts down to align boxes and sprite correctly).
	// *****************************************************************************
	public final void drawCentered(int x, int y, Graphics g) {

		drawHeight = image.getHeight() - 8;
		drawWidth = image.getWidth();
		// The cell is 32 pixels wide, so the image centre lands at x+16. A 24x40 image at (100,50)
		// gets its left edge at 104 and its top at 26, so its bottom edge is at y+16, which is 66.
		x += 16;

		g.drawImage(image, x - (drawWidth >> 1), y - drawHeight + 8,
						Graphics.TOP | Graphics.LEFT);

	}
	
	// *****************************************************************************
	// * Draws a sprite (shifts down to align boxes and sprite correctly).
	// *****************************************************************************
	public final void drawCenteredShifted(int x, int y, Graphics g) {

		drawHeight = image.getHeight() - 8;
		drawWidth = image.getWidth();
		x += 16;

		// Adding 4 instead of 8 draws the image 4 pixels higher than drawCentered does; the same
		// 24x40 image at (100,50) gets its top at 22.
		g.drawImage(image, x - (drawWidth >> 1), y - drawHeight + 4,
						Graphics.TOP | Graphics.LEFT);

	}
	
	// *****************************************************************************
	// * Draws a map tile at custom coordinates
	// *****************************************************************************
	public final void drawAt(int screenX, int screenY, Graphics g) {
		
		g.drawImage(image, screenX, screenY, Graphics.TOP| Graphics.LEFT);

	}
	
}
