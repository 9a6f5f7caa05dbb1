/*
 * Holds one stage's position, size, animation range, visibility and tile index, filled in stream
 * order by load and moved via setCursor.
 */
package game;

import java.io.DataInputStream;

public final class StageInfo {

	public String  name;
	public int x;
	public int width;
	public int y;
	public int height;
	public int aniSpeed;
	public int animationStart;
	public int animationEnd;
	public boolean visible = false;
	public int tileIndex;
	public int scrollOffsetX;
	public int scrollOffsetY;
	public long lastUpdated = 0;

	public final void setCursor(int offsetX, int offsetY) {
		this.scrollOffsetX = offsetX;
		this.scrollOffsetY = offsetY;
	}

	public final void load(DataInputStream stream, String stageName) {
		try {
			name = stageName;
			x = stream.readInt();
			width = stream.readInt();
			y = stream.readInt();
			height = stream.readInt();
			aniSpeed = stream.readInt();
			animationStart = stream.readInt();
			animationEnd = stream.readInt();
			// One int field sits here in the stream and is read only to skip it.
			stream.readInt();
			visible = stream.readBoolean();
			tileIndex = stream.readInt();
			x = 240 * x / 240;
			y = 240 * y / 240;
			// Width and height are shifted by GameWorld.baseOffset minus 48; for example,
			// baseOffset 60 turns width 100 into 112.
			width = width - 48 + GameWorld.baseOffset;
			height = height - 48 + GameWorld.baseOffset;
			width = 320 * width / 320;
			height = 320 * height / 320;
		} catch (Exception e) {
		}
	}

	public StageInfo() {
		// Both cursor offsets start at -100 until setCursor is called.
		scrollOffsetX = -100;
		scrollOffsetY = -100;
		lastUpdated = 0;
	}

}
