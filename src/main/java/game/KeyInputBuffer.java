/*
 * Buffers key presses and releases for a game loop to poll. keyPressed and keyReleased turn a
 * device key code into a character. They push it, with an action byte (0 press, 1 release), onto a
 * 60-slot ring. nextKey pops one entry per call and records its action in lastAction. The read and
 * write indexes and hasKeys are shared by both sides, and the entry points and reset lock the
 * instance.
 */
package game;

import z.playw.planet51racer.Mid;

public final class KeyInputBuffer {

    /**
     * Ten character rows filled from the constructor's '^'-separated text.
     */
    private char[][] textRows;
    public boolean hasKeys;
    /**
     * Action byte of the entry last returned by nextKey: 0 for a press, 1 for a release.
     */
    public byte lastAction;
    /**
     * Ring positions in 0-59. Equal indexes mean empty unless hasKeys shows the writer has lapped
     * the reader.
     */
    private short readIndex;
    private short writeIndex;
    private byte[] actionQueue;
    private char lastKey;
    private char[] keyQueue;
    public StringBuffer textBuffer;
    private boolean pending;
    private int digitIndex;
    private int repeatCount;
    private int position;
    private boolean pressEnabled;
    private boolean releaseEnabled;

    public KeyInputBuffer(String text) {
        this.digitIndex = -1;
        this.pending = false;
        this.repeatCount = 0;
        this.position = 0;
        this.hasKeys = false;
        this.pressEnabled = true;
        this.releaseEnabled = true;
        this.parseText(text);
    }

    /**
     * Takes the first ten pieces from GameDisplay.split, one per row, copying each character. The
     * split result needs at least ten entries.
     */
    private void parseText(String text) {
        final char[][] textRows;
        textRows = new char[10][];
        final String[] split;
        split = GameDisplay.split(text, '^');
        for (int i = 0; i < textRows.length; ++i) {
            final String s;
            s = split[i];
            textRows[i] = new char[s.length()];
            if (s != null) {
                for (int j = 0; j < s.length(); ++j) {
                    textRows[i][j] = s.charAt(j);
                }
            }
            else {
                textRows[i] = new char[0];
            }
        }
        this.init(textRows);
    }

    public final synchronized void reset() {
        // Drops unread entries by moving the read index up to the write index; the arrays keep
        // their contents.
        this.readIndex = this.writeIndex;
        this.hasKeys = false;
    }

    private void init(final char[][] rows) {
        this.textRows = rows;
        this.writeIndex = 0;
        this.readIndex = 0;
        this.actionQueue = new byte[60];
        this.keyQueue = new char[60];
        this.hasKeys = false;
        this.pending = false;
        this.position = 0;
        this.textBuffer = null;
    }

    // Takes the next queued key from the ring buffer, or '\b' when it is empty
    public final synchronized char nextKey() {
        if (!this.hasKeys) {
            return '\b';
        }
        // lastAction and lastKey are read from the same slot before the index moves, so they
        // describe the key returned.
        this.lastAction = this.actionQueue[this.readIndex];
        int key;
        key = (this.lastKey = this.keyQueue[this.readIndex]);
        ++this.readIndex;
        if (this.readIndex == this.keyQueue.length) {
            this.readIndex = 0;
        }
        // Empty once reading catches up with writing. For example, with one entry at slot 5, the
        // read index moves to 6, which equals the write index, so hasKeys turns false.
        this.hasKeys = (this.readIndex != this.writeIndex);
        return (char)key;
    }

    public final synchronized void keyPressed(int keyCode) {
        if (!this.pressEnabled) {
            return;
        }
        final int digit;
        // Number-pad codes map to their character in "0123456789*#". For example, code 53 gives
        // index 5 and '5', and code 35 gives index 11 and '#'.
        if ((digit = keyCodeToDigit(keyCode)) != -1) {
            this.enqueue((byte)0, "0123456789*#".charAt(digit));
            return;
        }

        char key;
        // Other codes go through Mid.keyToAction. A '\b' result queues nothing, which also keeps
        // '\b' free as nextKey's empty signal.
        if ((key = Mid.keyToAction(keyCode)) != '\b') {
            this.enqueue((byte)0, key);
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        if (!this.releaseEnabled) {
            return;
        }
        final int digit;
        if ((digit = keyCodeToDigit(keyCode)) != -1) {
            this.enqueue((byte)1, "0123456789*#".charAt(digit));
            return;
        }

        char key;
        if ((key = Mid.keyToAction(keyCode)) != '\b') {
            this.enqueue((byte)1, key);
        }
    }

    /**
     * Codes 48-57, 42 and 35 are the character codes of '0'-'9', '*' and '#'; any other code gives
     * -1.
     */
    private static int keyCodeToDigit(final int keyCode) {
        switch (keyCode) {
            default: {
                return -1;
            }
            case 48: {
                return 0;
            }
            case 49: {
                return 1;
            }
            case 50: {
                return 2;
            }
            case 51: {
                return 3;
            }
            case 52: {
                return 4;
            }
            case 53: {
                return 5;
            }
            case 54: {
                return 6;
            }
            case 55: {
                return 7;
            }
            case 56: {
                return 8;
            }
            case 57: {
                return 9;
            }
            case 42: {
                return 10;
            }
            case 35: {
                return 11;
            }
        }
    }

    /**
     * Writes at writeIndex without checking the reader, so past 60 unread entries the ring wraps
     * over the oldest ones. keyPressed and keyReleased call it while holding the lock.
     */
    public final void enqueue(final byte action, final char key) {
        actionQueue[writeIndex] = action;
        keyQueue[writeIndex] = key;
        ++writeIndex;
        if (writeIndex == keyQueue.length) {
            writeIndex = 0;
        }
        hasKeys = true;
    }
}
