/*
 * Queues pointer press, release and drag events with their coordinates in a 200-slot ring buffer
 * for later polling. The synchronized enqueue methods store the event type (0 press, 1 release, 2
 * drag) in eventTypes and the x, y pair in eventCoords at twice the slot index, then advance
 * writeIndex. poll copies the slot at readIndex into the public eventType, eventX and eventY
 * fields and advances readIndex. reset drops everything pending by moving the read position to the
 * write position.
 */
package game;

public final class EventQueue {

	public byte eventType; // type of event that is being polled
	public int eventX; // x-coordinate of event
	public int eventY; // y-coordinate of event
	private boolean pressEnabled = true;
	private boolean releaseEnabled = true;
	private boolean dragEnabled = true;
	public boolean hasEvents = false;
	private short readIndex;
	private short writeIndex;
	private byte[] eventTypes;
	private int[] eventCoords;


    public EventQueue()
	{
		writeIndex = 0;
		readIndex = 0;
		eventTypes = new byte[200];
		eventCoords = new int[400];
		hasEvents = false;
	}

    public final synchronized void reset()
	{
		readIndex = writeIndex;
		hasEvents = false;
	}

    public final synchronized int poll()
	{
		if (!hasEvents) return -1;
		
		eventType = eventTypes[readIndex];
		eventX = eventCoords[readIndex << 1];
		eventY = eventCoords[(readIndex << 1) + 1];
		readIndex++;
		if(readIndex == eventTypes.length) readIndex = 0;
		// Both indexes wrap from 199 back to 0, and equal indexes mean nothing is left to read, so
		// hasEvents is recomputed after each read.
		hasEvents = readIndex != writeIndex;
		return eventType;
	}
	
    public final synchronized void enqueuePress(int x, int y)
    {
        if (!pressEnabled) return;
        enqueue((byte)0, x, y);
    }
    
    public final synchronized void enqueueRelease(int x, int y)
    {
        if (!releaseEnabled) return;
        enqueue((byte)1, x, y);
    }
	
    public final synchronized void enqueueDrag(int x, int y)
    {
        if (!dragEnabled) return;
        enqueue((byte)2, x, y);
    }

    
    private void enqueue(byte type, int x, int y) {
    	eventTypes[writeIndex] = type;
    	eventCoords[writeIndex << 1] = x;
    	eventCoords[(writeIndex << 1) + 1] = y;
    	writeIndex++;
    	
    	if (writeIndex == eventTypes.length) {
            writeIndex = 0;
    	}
    	hasEvents = true;
    }
    
}
