package game;

/**
 * Holds a position, y (row) first, then x (column), and flag bits. The display argument is
 * not stored.
 */
final class Anchor {
	
	public int posY;
	public int posX;
	public short flags;
	
    public Anchor(GameDisplay display, int row, int column, short flags) {
    	this.posY = row;
    	this.posX = column;
    	this.flags   = flags;
    }
}
