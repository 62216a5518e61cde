/**
 * Holder for a frame's source position, size and an offset, with no behaviour of its own.
 */
public final class SpriteFrame {
	public int srcX;
	public int srcY;
	public int width;
	public int height;
	public int offset;
}
