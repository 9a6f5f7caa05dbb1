/*
 * Checks that EventQueue's poll returns queued events in order with their coordinates in eventX
 * and eventY, returns -1 when empty, and that reset drops pending events.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class EventQueueTest {

	@Test
	public void pollsInOrderAcrossTheEndOfTheRing() {
		EventQueue q = new EventQueue();
		assertEquals(-1, q.poll());
		// Queueing and polling 150 presses first moves the queue's positions forward, so the next
		// 100 events cross the ring's end.
		for (int i = 0; i < 150; i++) q.enqueuePress(i, -i);
		for (int i = 0; i < 150; i++) q.poll();
		q.enqueueRelease(1, 2);
		for (int i = 0; i < 99; i++) q.enqueueDrag(i, i * 2);
		// A release polls as 1; each drag polls as 2.
		assertEquals(1, q.poll());
		assertEquals(1, q.eventX);
		assertEquals(2, q.eventY);
		for (int i = 0; i < 99; i++) {
			assertEquals(2, q.poll());
			assertEquals(i, q.eventX);
			assertEquals(i * 2, q.eventY);
		}
		assertFalse(q.hasEvents);
		assertEquals(-1, q.poll());
	}

	@Test
	public void resetDropsPendingEvents() {
		EventQueue q = new EventQueue();
		q.enqueuePress(5, 6);
		q.enqueueRelease(7, 8);
		q.reset();
		assertEquals(-1, q.poll());
		q.enqueueDrag(9, 10);
		assertEquals(2, q.poll());
		assertEquals(9, q.eventX);
	}
}
