/*
 * Draws paged help text from the /Help.txt resource, decoded as UTF-16 by TextResourceReader,
 * beside a narrow bar whose yellow marker moves 7 pixels per page.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpPanel {

	public  TextResourceReader helpText;

    public HelpPanel() {

		try {

			helpText = new TextResourceReader(
				getClass().getResourceAsStream("/Help.txt"), "Unicode");

		} catch (Exception e) {

			System.out.println(e.toString());

		}

	}

	public final void drawHelp(Graphics g, int page) {
		
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		// draw help panel
		g.setColor(128, 128, 0);
		g.fillRect(160 - 2, 40 - 2, 15, 135 + 2);
		g.setColor(64, 64, 0);
		g.fillRect(160 - 1, 40 - 1, 12, 135);
		g.setColor(255, 255, 0);
		g.fillRect(160 - 1, 40 - 1 + page * 7, 12, 16);

		g.setColor(255, 255, 255);
		int line = 0;

		try {

			for (line = 0; line < 10; line++) {
	
				// Draw text
				g.drawString(
					helpText.getLine(page * 10 + line), 5, 30 + line * 15, 
					Graphics.TOP | Graphics.LEFT);
		
			}

		} catch (Exception e) {

			System.out.println(e.toString());

		}


	}

}
