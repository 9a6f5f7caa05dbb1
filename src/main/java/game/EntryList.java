package game;

import java.io.DataInputStream;
import java.util.Vector;

public final class EntryList {
	public Vector entries = new Vector();

	/**
	 * Reads a count, then that many named stages; a failed read keeps the stages already added.
	 */
	public final void load(DataInputStream stream) {
		try {
			int frameCount = stream.readInt();
			for (int i = 0; i < frameCount; i++) {
				StageInfo frame;
				String fileName = stream.readUTF();
				(frame = new StageInfo()).load(stream, fileName);
				entries.addElement(frame);
			}
		} catch (Exception e) {
		}
	}
}
