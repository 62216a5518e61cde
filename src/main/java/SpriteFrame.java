/**
 * Holder for one item: where it lies on the map, its type, its size or condition and its bonus,
 * with no behaviour of its own.
 */
public final class SpriteFrame {
	public int row;
	public int column;
	public int type;
	public int condition;
	public int bonus;
}
