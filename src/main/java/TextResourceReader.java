import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Decodes the whole resource into text on first use; getLine and read both serve from that string.
 */
public final class TextResourceReader extends Reader {

	public  String      text;
	private InputStream source;
	private int         position;
	/**
	 * Holds ENC_UTF8 or ENC_UNICODE; the constructor rejects any other name.
	 */
	private int         encoding;

	// Supported encodings	
	private static final int ENC_UTF8 = 10;
	private static final int ENC_UNICODE = 20;

	// *****************************************************************************
	// * Constructor
	// *****************************************************************************
	public TextResourceReader(InputStream source, String encoding) 
			throws UnsupportedEncodingException {
        
		this.source = source;
		// Names are matched exactly and case-sensitively.
		if ("UTF8".equals(encoding)) {
			this.encoding = ENC_UTF8;
		} else 
		if ("Unicode".equals(encoding)) {
			this.encoding = ENC_UNICODE;
		} else {
			throw new UnsupportedEncodingException(encoding);
		}

    }

	// *****************************************************************************
	// * Constructor
	// *****************************************************************************
	public TextResourceReader() {}
	
	// *****************************************************************************
	// * Get a line of text from the file.  Note that this function is slow and should
	// * only be used when the line number of the text required is known.
	// *****************************************************************************
	public final String getLine(int lineNum) throws IOException {
		
		// Lines are counted from 0; asking past the last newline returns "".
		int lastPos = 0;
		int currPos;
		int currLine = 0;

		if (text == null) load();
		
		// Find the beginning position of the given line
		while (currLine != lineNum) {
		
			currPos = text.indexOf('\n', lastPos);
			
			if (currPos == -1) {
				return "";
			} else {
				lastPos = currPos + 1;
				currLine++;
			}
			
		}
		
		if (lastPos >= text.length()) {
			return "";
		}
		
		currPos = text.indexOf('\n', lastPos);
		// A final line with no newline runs to the end of the text.
		if (currPos == -1) {
			currPos = text.length();
		}
		String temp = text.substring(lastPos, currPos);
		// Drops a trailing '\r' so CRLF files give the same lines as LF files.
		if (temp.endsWith("\r")) {
			return temp.substring(0, temp.length() - 1);
		} else {
			return temp;
		}
		
		
	}

	// *****************************************************************************
	// * Read text
	// *****************************************************************************
	public final int read(char[] cbuf, int off, int len) throws IOException {

		if (text == null) load();
		
		// Clamps to the characters left; at the end of the text this returns -1.
		if (position >= text.length()) {
			return -1;
		}
		if (len > text.length() - position) {
			len = text.length() - position;			
		}

		text.getChars(position, position + len, cbuf, off);

		position += len;

		return len;
	}

	// *****************************************************************************
	// * Close stream and deallocate resources
	// *****************************************************************************
	public final void close() throws IOException {

		source.close();

	}

	// *****************************************************************************
	// * Initial decode
	// *****************************************************************************
	public final void load() throws IOException {

		try {
			// Fill buffer with data
		
			int           tempLength = 0;
			byte []       tempArray  = new byte[4096];
			StringBuffer  sb         = null;
			int           high       = 0;
			int           low        = 0;
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

			// Reserves two bytes for the big-endian length prefix that readUTF expects; data over
			// 65535 bytes cannot be described by it.
			dataStream.write(0);
			dataStream.write(0);

			do {
		
				tempLength = source.read(tempArray);
				// Reading stops at the first call that returns 0 or -1.
				if (tempLength > 0) {
					dataStream.write(tempArray, 0, tempLength);
				}
		
			} while (tempLength > 0);
			source.close();

			// Now the buffer holds the whole file after two placeholder bytes
			dataStream.close();
			tempArray = dataStream.toByteArray();

			// write the data length into the two-byte prefix expected by readUTF
			tempArray[0] = (byte)((tempArray.length - 2 & 0xff00) >> 8);
			tempArray[1] = (byte) (tempArray.length - 2);

			// Now put into text field
			switch (encoding) {
				
				case ENC_UNICODE:
				{
					boolean bigEndian = true;

					// Put through one character at a time checking for byte order marks.
					sb = new StringBuffer();

					// The first code unit decides byte order: 0xFEFF means big-endian, 0xFFFE
					// means little-endian, and anything else is kept as a big-endian character.
					char firstChar = (char) 
						 ((tempArray[2] << 8 & 0xff00) |
						  (tempArray[3] & 0xff));
						
					switch (firstChar) {
					
						case 0xfeff :
							bigEndian = true;
							break;

						case 0xfffe :
							bigEndian = false;
							break;
						
						default :
							sb.append(firstChar);
							break;
						
					}

					// Index offsets inside each byte pair that select the high and low byte.
					high = (bigEndian) ? 0 : 1;
					low = (bigEndian) ? 1 : 0;

					for (int x = 4; x < tempArray.length; x += 2) {

						sb.append((char)
							(tempArray[x + high] << 8 & 0xff00 |
							tempArray[x + low] & 0xff));

					}

					text = sb.toString();
					break;

				}

				case ENC_UTF8:
				{

					DataInputStream dstream = new DataInputStream (
						new ByteArrayInputStream(tempArray));
					// readUTF decodes the modified UTF-8 format of DataInput.
					text = dstream.readUTF();
					dstream.close();
					break;

				}
				
			}

			// A UTF-8 byte order mark decodes to U+FEFF, so it is removed here.
			if (0xfeff == text.charAt(0)) {
				text = text.substring(1);
			}

		} catch (Exception e) {
		
			// Any failure is only printed, and text is left empty if nothing was decoded.
			System.out.println("e is " + e.toString());
			if (text == null) text = "";
		
		}

	}


}
