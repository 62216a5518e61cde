import java.io.IOException;
import java.io.InputStream;

public final class LevelLoader {
	
	public  byte map[][] = null; 
	
	public LevelLoader() {
		
        map = new byte[64][64];	
		
	}

	/**
	 * Reads 4096 raw bytes from /Levels/Level<n>.map, row by row, into map[row][column].
	 */
	public final boolean loadLevel(int levelNum) {
		// This function loads the given level from a resource file.  The array 
		// is always 64x64 in size, and the primary dimension (first index) is
		// always the row, and the secondary dimension (second index) is the
		// column.

		String level = "/Levels/Level" + levelNum + ".map";
		InputStream data = null;	
		
		try {

			data = getClass().getResourceAsStream(level);
			
			// Read in the map from an external resource file.
			for (int y = 0; y < 64; y++)	{
			   for (int x = 0; x < 64; x++) {
				  // Past the end of the file read() gives -1, which is stored as a cell value of
				  // -1.
				  map[y][x] = (byte) data.read();   
			   }
			}
				
			return true;

		} catch (IOException e) {

			System.out.println("ERROR: Couldn't read level file...");
			return false;

		} finally {

			try {
				if (data != null) data.close();
			} catch (IOException e) {
			}

		}
	
	}

}
