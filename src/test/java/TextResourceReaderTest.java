/*
 * Feeds TextResourceReader raw bytes and checks its decoding, its line access through getLine and
 * its use as a Reader.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.junit.Test;

public class TextResourceReaderTest {

	private static TextResourceReader reader(String encoding, int... bytes)
			throws UnsupportedEncodingException {
		// Takes ints so values above 127, such as 0xfe, need no casts at the call; each is
		// narrowed to its low byte.
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			data[i] = (byte) bytes[i];
		}
		return new TextResourceReader(new ByteArrayInputStream(data), encoding);
	}

	@Test
	public void unicodeTakesEitherByteOrderWithOrWithoutMark() throws IOException {
		TextResourceReader bigEndian = reader("Unicode", 0xfe, 0xff, 0, 'a', 0, '\n', 0, 'b', 0, '\n');
		TextResourceReader littleEndian = reader("Unicode", 0xff, 0xfe, 'a', 0, '\n', 0, 'b', 0, '\n', 0);
		TextResourceReader unmarked = reader("Unicode", 0, 'a', 0, '\n', 0, 'b', 0, '\n');
		for (TextResourceReader text : new TextResourceReader[] {bigEndian, littleEndian, unmarked}) {
			assertEquals("a", text.getLine(0));
			assertEquals("b", text.getLine(1));
			assertEquals("", text.getLine(2));
		}
	}

	@Test
	public void utf8DropsItsMarkAndCarriageReturns() throws IOException {
		// The three-byte mark and the carriage return are dropped; the two bytes after the newline
		// give one character.
		TextResourceReader text = reader("UTF8", 0xef, 0xbb, 0xbf, 'o', 'n', 'e', '\r', '\n', 0xc3, 0xa9);
		assertEquals("one", text.getLine(0));
		assertEquals("\u00e9", text.getLine(1));
	}

	@Test
	public void theLastLineNeedsNoNewline() throws IOException {
		assertEquals("end", reader("UTF8", 'x', '\n', 'e', 'n', 'd').getLine(1));
	}

	@Test(expected = UnsupportedEncodingException.class)
	public void anyOtherEncodingIsRefused() throws IOException {
		reader("UTF-16", 0, 'a');
	}

	@Test
	public void readsAsAReaderUpToTheEnd() throws IOException {
		TextResourceReader text = reader("UTF8", 'a', 'b', 'c', '\n', 'd');
		char[] buffer = new char[8];
		// Reading 2, then up to 8 at offset 2, returns only the 3 characters left; after that read
		// reports -1.
		assertEquals(2, text.read(buffer, 0, 2));
		assertEquals(3, text.read(buffer, 2, 8));
		assertEquals("abc\nd", new String(buffer, 0, 5));
		assertEquals(-1, text.read(buffer, 0, 8));

		BufferedReader lines = new BufferedReader(reader("UTF8", 'a', '\n', 'b'));
		assertEquals("a", lines.readLine());
		assertEquals("b", lines.readLine());
		assertEquals(null, lines.readLine());
	}
}
