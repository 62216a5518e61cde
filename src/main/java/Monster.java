/**
 * One monster slot. On the map the monster stands at tileMap[row][col] as 50 + its slot number,
 * and tileValue keeps the cell beneath it. state is its facing (0, 3, 6 or 9) and walk its battle
 * frame.
 */
public final class Monster {
	public int health;
	public int attack;
	public int row;
	public int col;
	public int tileValue;
	public boolean walking;
	public int moveTimer;
	public int state;
	public int walk;

	public final void reset() {
		health = 0;
		attack = 0;
		row = 0;
		col = 0;
		tileValue = 0;
		walking = false;
		moveTimer = 0;
		state = 0;
		walk = 0;
	}

	public final void place(int x, int y, int facing) {
		col = x;
		row = y;
		state = facing;
		walking = true;
		moveTimer = 16;
		walk = 0;
	}
}
