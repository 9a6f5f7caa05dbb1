package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import z.playw.planet51racer.Mid;

/**
 * With a pg_server in the JAD, "More games" asks first and then hands the game's URL to the
 * device (platformRequest), which closes the game. The extended data ends the URL once.
 */
public class RacerInfoUrlTest {

	/**
	 * Written from the message listener and read by the polling condition, so volatile makes the
	 * write visible to the polling thread.
	 */
	static volatile String requested;

	@Test
	public void moreInfoWithServerRequestsTheGameUrl() throws Exception {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				// Only messages that carry an http URL are kept; any other message leaves the
				// field as it was.
				if (text != null && text.indexOf("http://") != -1) requested = text;
			}
		});
		assertTrue(Racer.startToTitleMenu("sflags: 010\npg_server: pg.example.com\noptextendeddata: xd\n"));
		Racer.choose(14);
		assertTrue(Racer.waitReader());
		assertEquals(Racer.texts()[57], Racer.readerText());
		Racer.canvas().keyPressed(Racer.FIRE); // yes: the game ends before the key is let go
		assertTrue(Emulator.waitUntil(5000, new Emulator.Condition() {
			public boolean holds() {
				return Mid.midlet == null && requested != null;
			}
		}));
		// Only the end is compared, so the message may hold text before the URL; the extended data
		// must appear once, as the last part.
		assertTrue(requested, requested.endsWith("http://pg.example.com/pg/dg?5&169&&&&&2&xd"));
	}
}
