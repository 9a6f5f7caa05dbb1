package game;

/**
 * Holds an x, y offset and flag bits. The display argument is not stored.
 */
final class Anchor {
	
	public int offsetX;
	public int offsetY;
	public short flags;
	
    public Anchor(GameDisplay display, int x, int y, short flags) {
    	this.offsetX = x;
    	this.offsetY = y;
    	this.flags   = flags;
    }
}
