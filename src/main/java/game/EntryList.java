/*
 * Reads an int count, then that many records (each a UTF name plus stage fields), appending each
 * parsed StageInfo to stages in order.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

public final class EntryList {
	public Vector stages = new Vector();

	public final void load(DataInputStream stream) {
		// A failed read of the count or a name ends loading silently, and stages already added
		// stay in the list.
		try {
			int stageCount = stream.readInt();
			for (int i = 0; i < stageCount; i++) {
				StageInfo stage;
				String name = stream.readUTF();
				(stage = new StageInfo()).load(stream, name);
				stages.addElement(stage);
			}
		} catch (Exception e) {
		}
	}
}
