/*
 * Loads a binary sprite sheet of frame sizes, sequences and timed animations, and draws them in
 * one of two modes. The seven-argument constructor expands palettes and keeps run-length frame
 * data; drawCached decodes a frame into an int pixel cache on first use, per palette, and builds
 * an RGB image from it on each draw. The two-argument constructor instead rebuilds each frame as
 * an encoded image from shared byte sections plus per-frame data and keeps ready Image objects.
 * Both modes share the sequence and animation tables: drawAnimation picks a sequence from elapsed
 * time, drawSequence places its frames at their offsets, and drawFrame dispatches by mode. Shared
 * sheets reuse one static cache and cursor, and all of them are invalidated together when it
 * fills.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decodes sprite frames either into cached ARGB pixel runs (run mode) or into ready Image objects
 * (image mode), and plays sequences and timed animations over them.
 */
public final class SpriteSheet {
    
    /**
     * True only when the caller asked for the shared cache and no frame exceeds 16000 pixels; such
     * a sheet draws into sharedCache and registers itself in instances.
     */
    private boolean shared = false;
    /**
     * All shared sheets, kept so that a full shared cache can invalidate the decoded frames of
     * every one of them at once.
     */
    private static Vector instances;
    /**
     * Length of cache in pixels; a frame that would run past it makes drawCached restart the cache
     * from position 0.
     */
    private int capacity;
    private int[] cache = null;
    private static int[] sharedCache = null;
    private int[] source;
    /**
     * Start of each decoded frame in cache, indexed by baseFrameCount * currentPalette +
     * frameIndex, or -1 when that frame has not been decoded for that palette since the last
     * reset.
     */
    private int[] offsets;
    /**
     * Next free position in cache for this sheet; shared sheets load it from sharedCursor before
     * decoding and store it back afterwards.
     */
    private int cursor;
    /**
     * Next free position in sharedCache, common to all shared sheets.
     */
    private static int sharedCursor;
    /**
     * Expanded ARGB colours: paletteCount blocks of paletteSize colours, each colour stored
     * entryStride times in a row.
     */
    private int[] palette;
    private int[] clipBuffer;
    /**
     * Start of each frame's run bytes in runData plus a final entry equal to the total length, so
     * frame i spans frameStarts[i] up to frameStarts[i + 1].
     */
    private int[] frameStarts;
    private byte[] runData;
    private byte runShift;
    private int runMask;
    private int paletteSize;
    private int runLengthBits;
    private int entryStride;
    private byte[] rawPalette = null;
    private Image[] images;
    private byte paletteCount;
    /**
     * Selects both the palette block used for decoding and the row of offsets looked up, so each
     * palette keeps its own decoded copy of a frame.
     */
    private byte currentPalette = 0;
    private int baseFrameCount;
    /**
     * Width then height for each frame, one logical value each, read through readUnsigned.
     */
    private byte[] sizeData;
    /**
     * Cumulative start of each sequence in logical values, three per entry (frame, x offset, y
     * offset); the last element marks the end of the final sequence.
     */
    private short[] sequenceOffsets;
    private byte[] sequenceData;
    /**
     * Cumulative byte offsets into animationData at three bytes per entry, whose first byte is a
     * sequence index and second a duration.
     */
    private short[] animationOffsets;
    private byte[] animationData;
    private int[] animationDurations;
    private short animationCount;
    private boolean clamped;
    private int lastIndex;
    private boolean imageMode;
    /**
     * When true, size and sequence values are two bytes each, so logical index n sits at bytes 2n
     * and 2n + 1.
     */
    private boolean wideEntries;
    private int[] rgbBuffer = null;
    /**
     * CRC-32 lookup table, built on the first loadImage call and then reused by every sheet.
     */
    private static int[] crcTable;
    
    /**
     * Run-mode sheet read from the start of data, with every stored palette kept in stored order.
     */
    public SpriteSheet(byte[] data, int cacheSize, boolean useSharedCache) {
        this(data, 0, null, false, cacheSize, false, useSharedCache);
    }
    
    /**
     * Run-mode sheet that never uses the shared cache; the sixth argument is not passed on.
     */
    public SpriteSheet(byte[] data, int offset, int[] paletteIndices, boolean keepRawPalette, int minCacheSize, boolean unused) {
        this(data, offset, paletteIndices, keepRawPalette, minCacheSize, false, false);
    }
    
    /**
     * Reads the run-mode format in stream order: frame sizes, palette header and colours, run data
     * and frame starts, sequences, animations, and then sets up the pixel cache.
     */
    private SpriteSheet(byte[] data, int offset, int[] paletteIndices, boolean keepRawPalette, int minCacheSize, boolean unused, boolean bShared) {
        shared = bShared;
        try {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(data, offset, data.length - offset);
            DataInputStream stream = new DataInputStream(byteInput);
            imageMode = false;
            int maxFrameArea = 0;
            byte formatID;
            // Format byte 1 is followed by the wide flag; any other format keeps one-byte values.
            if ((formatID = stream.readByte()) == 1) wideEntries = (stream.readByte() == 1);
            short frameCount = stream.readShort();
            baseFrameCount = frameCount;
            // Two logical values per frame, so four bytes each in wide mode and two otherwise.
            if (wideEntries == true) sizeData = new byte[baseFrameCount << 2];
            else			         sizeData = new byte[baseFrameCount << 1];
            
            // Tracks the largest width * height, which sets the minimum private cache size; a 64 x
            // 48 frame gives 3072.
            for (int i = 0; i < frameCount; i++) {
                readValue(stream, sizeData, i << 1);
                readValue(stream, sizeData, (i << 1) + 1);
                int frameArea;
                maxFrameArea = (frameArea = readUnsigned(sizeData, i << 1) * readUnsigned(sizeData, (i << 1) + 1)) > maxFrameArea ? frameArea : maxFrameArea;
            }
            
            byte storedPaletteCount = stream.readByte();
            paletteSize = 255 & stream.readByte();
            runLengthBits = 255 & stream.readByte();
            // Each colour is repeated entryStride times so a whole run can be copied straight out
            // of the palette. For example, runLengthBits 3 gives 2 << 2 = 8 copies, and runLengthBits 0
            // gives 1.
            entryStride = runLengthBits == 0 ? 1 : (2 << (runLengthBits - 1));
            
            // Without a selection, copy i of the palette is stored palette i.
            if (paletteIndices == null) {
                paletteIndices = new int[storedPaletteCount];
                for (int i = 0; i < storedPaletteCount; i++) paletteIndices[i] = i;
            }
            
            paletteCount = (byte)paletteIndices.length;
            // Only the selected copies are expanded, so paletteIndices can reorder, skip or repeat
            // stored palettes.
            palette = new int[paletteCount * paletteSize * entryStride];
            
            byte[] packedPalette = new byte[storedPaletteCount * paletteSize << 1];
            stream.read(packedPalette);
            
            if (paletteIndices != null) {
                int i = 0;
                
                while (i < paletteIndices.length) {
                    // Byte offset of the chosen stored palette in packedPalette, at two bytes per
                    // colour.
                    int paletteStart = paletteIndices[i] * paletteSize << 1;
                    int entryInCopy = 0;
                    
                    while (entryInCopy < paletteSize) {
                        // Expand the packed 4-bit channels to 8 bits each
                        int rgb = ((packedPalette[paletteStart] & 240) * 17 << 20)
                        | ((packedPalette[paletteStart] & 15) * 17 << 16)
                        | ((packedPalette[paletteStart + 1] & 240) * 17 << 4)
                        | ((packedPalette[paletteStart + 1] & 15) * 17);
                        
                        // The first packed byte holds alpha (high nibble) and red, the second
                        // green and blue, and each nibble n becomes n * 17; bytes 0xF8 0x0C give
                        // 0xFF8800CC, which is then written entryStride times.
                        for (int ki = 0; ki < entryStride; ki++) {
                            int index = entryInCopy * entryStride + ki;
                            palette[i * entryStride * paletteSize + index] = rgb;
                        }
                        
                        entryInCopy++;
                        paletteStart += 2;
                    }
                    i++;
                }
            }
            
            if (keepRawPalette) {
                rawPalette = new byte[storedPaletteCount * (paletteSize << 1)];
                System.arraycopy(packedPalette, 0, rawPalette, 0, storedPaletteCount * (paletteSize  << 1));
            }
            
            offsets = new int[frameCount * paletteCount << 1];
            resetOffsets();
            
            int runDataLength = stream.readInt();
            // One extra slot holds the end sentinel set below.
            frameStarts = new int[frameCount + 1];
            for (int i = 0; i < frameCount; i++) {
                frameStarts[i] = stream.readInt();
            }
            frameStarts[frameCount] = runDataLength;
            
            runData = new byte[runDataLength];
            for (int i = 0; i < runDataLength; i++) {
                runData[i] = stream.readByte();
            }
            
            // A run byte holds the colour index in its low (8 - runLengthBits) bits and the run length
            // minus one in its high runLengthBits bits. With runLengthBits 3, mask 31 and shift 5 give
            // lengths 1 to 8, matching entryStride.
            runShift = (byte)(8 - runLengthBits);
            runMask = 255 >>> runLengthBits;
            
            short sequenceCount = stream.readShort();
            sequenceOffsets = new short[sequenceCount + 1];
            sequenceOffsets[0] = 0;
            
            int si;
            for (si = 0; si < sequenceCount; si++) {
                // Each stored value is a cumulative entry count, and times three it becomes a
                // logical-value offset; counts 2 and 5 give offsets 6 and 15.
                sequenceOffsets[si + 1] = (short)(stream.readShort() * 3);
            }
            
            int totalEntries;
            if (wideEntries == true) {
                // The byte length is twice the logical count in wide mode, because readValue
                // places each value at twice its logical index.
                sequenceData = new byte[sequenceOffsets[si] << 1];
                totalEntries = sequenceData.length / 6;
                
                for (int i = 0; i < totalEntries; i++) {
                    int entryOffset = i * 3;
                    readValue(stream, sequenceData, entryOffset);
                    readValue(stream, sequenceData, entryOffset + 1);
                    readValue(stream, sequenceData, entryOffset + 2);
                }
            } else {
                sequenceData = new byte[sequenceOffsets[si]];
                totalEntries = sequenceData.length / 3;
                
                for (int i = 0; i < totalEntries; i++) {
                    int entryOffset = i * 3;
                    readValue(stream, sequenceData, entryOffset);
                    readValue(stream, sequenceData, entryOffset + 1);
                    readValue(stream, sequenceData, entryOffset + 2);
                }
            }
            
            animationCount = stream.readShort();
            animationOffsets = new short[animationCount + 1];
            animationOffsets[0] = 0;
            int gi;
            for (gi = 0; gi < animationCount; gi++) {
                // Animation entries are three bytes. The second byte is a duration in 10 ms units.
                animationOffsets[gi + 1] = (short)(stream.readShort() * 3);
            }
            
            animationData = new byte[animationOffsets[gi]];
            stream.read(animationData);
            
            // An animation's total duration is the sum of its entry durations, used to loop or clamp
            // the time.
            animationDurations = new int[animationOffsets.length - 1];
            for (int i = 0; i < animationDurations.length; i++) {
                animationDurations[i] = 0;
                int entryCount = (animationOffsets[i + 1] - animationOffsets[i]) / 3;
                
                for (int j = 0; j < entryCount; j++) {
                    animationDurations[i] += 255 & animationData[animationOffsets[i] + j * 3 + 1];
                }
            }
            // Shared caches have a fixed 16000 pixels. Private caches are sized to the largest
            // frame or to minCacheSize, whichever is larger; a sheet with a larger frame than the
            // shared pool keeps a private one.
            if (maxFrameArea > 16000) shared = false;
            // For example, a shared request whose largest frame has 20000 pixels falls back to a
            // private cache of at least 20000, while a private sheet with largest frame 2048 and
            // minCacheSize 4096 gets 4096.
            capacity = shared ? 16000 : maxFrameArea > minCacheSize ? maxFrameArea : minCacheSize;
            if (shared) {
                // The first shared sheet allocates sharedCache at 16000; later shared sheets reuse
                // the same array and sharedCursor.
                if (sharedCache == null) {
                    sharedCache = new int[capacity];
                    sharedCursor = 0;
                }
                cache = sharedCache;
            } else {
                cache = new int[capacity];
            }
            if (shared) {
                if (instances == null) {
                    instances = new Vector();
                }
                instances.addElement(this);
            }
            System.gc();
        } catch (Exception e) {
            // Read failures are only printed, so the sheet is left with whatever fields were
            // filled before the failure.
            e.printStackTrace();
        }
    }
    
    /**
     * Marks every frame of every palette as undecoded, so the next draw decodes it again into the
     * cache.
     */
    private void resetOffsets() {
        int len = offsets.length;
        for (int i = 0; i < len; i++) offsets[i] = -1;
    }

    public final void setPalette(int frame) {
        // Indexes at or above paletteCount are ignored and the current palette stays.
        if (frame >= paletteCount) return;
        currentPalette = (byte)frame;
    }
    
    /**
     * Draws one run-mode frame: decodes it into cache when needed, crops any part left of or above
     * the origin, and draws the pixels as an RGB image with alpha.
     */
    private void drawCached(Graphics graphics, int frameIndex, int drawX, int drawY, int transform) {
        // Other shared sheets may have advanced the shared cursor since this sheet last decoded.
        if (shared) cursor = sharedCursor;
        int frameWidth = getFrameWidth(frameIndex);
        int frameHeight = getFrameHeight(frameIndex);
        int pixelStart;
        // Decode the run-length frame into the pixel cache on first use
        if ((pixelStart = offsets[baseFrameCount * currentPalette + frameIndex]) == -1) {
            int cacheOffset = cursor;
            // When the frame does not fit behind the cursor, the whole cache is treated as free
            // and every entry pointing into it is invalidated; with capacity 16000 and cursor
            // 15000, a 40 x 30 frame (1200 pixels) restarts at 0.
            if (capacity - (cacheOffset + frameWidth * frameHeight) < 0) {
                SpriteSheet spriteSheet = this;
                if (shared) {
                    // The update step resets each sheet after it is fetched, which includes this
                    // sheet, since shared sheets register themselves.
                    for (Enumeration elements = instances.elements(); elements.hasMoreElements(); spriteSheet.resetOffsets()) {
                        spriteSheet = (SpriteSheet)elements.nextElement();
                    }
                    sharedCursor = 0;
                } else {
                    spriteSheet.resetOffsets();
                    spriteSheet.cursor = 0;
                }
                cacheOffset = 0;
            }
            // Recorded before decoding, so later draws of this frame and palette skip straight to
            // the pixels.
            offsets[baseFrameCount * currentPalette + frameIndex] = cacheOffset;
            pixelStart = cacheOffset;
            
            // Runs fill the frame row by row. With runLengthBits 3, byte 0xA3 gives colour 3 (0xA3
            // & 31) and length 6 ((163 >>> 5) + 1).
            for (int end = frameStarts[frameIndex]; end < frameStarts[frameIndex + 1]; end++) {
                int colorOffset = runMask & runData[end];
                int runLength = ((255 & runData[end]) >>> runShift) + 1;
                
                // Because each colour is stored entryStride times and no run is longer than that,
                // one arraycopy from the colour's first copy writes the whole run.
                System.arraycopy(palette, currentPalette * entryStride * paletteSize + colorOffset * entryStride, cache, cacheOffset, runLength);
                cacheOffset += runLength;
            }
            
            // The cursor moves past this frame so the next decoded frame is placed after it.
            cursor = cacheOffset;
            
            if (shared) sharedCursor = cursor;
        }
        
        source = cache;
        int xOffset = 0;
        int yOffset = 0;
        
        boolean translated = false;
        
        // Negative positions are cropped by hand: the skipped columns and rows are counted and
        // drawing starts at 0 on that axis.
        if (drawX < 0 || drawY < 0) {
            if (drawX < 0) {
                xOffset = 0 - drawX;
                drawX = 0;
            }
            
            if (drawY < 0) {
                yOffset = 0 - drawY;
                drawY = 0;
            }
        }
        
        if (xOffset == 0 && yOffset == 0) {
            source = cache;
        } else {
            // For example, a 32 x 16 frame at x -10 keeps 22 columns per row, taken from column 10
            // onward, or from column 0 with transform 2.
            int clippedWidth = frameWidth - xOffset;
            int clippedHeight = frameHeight - yOffset;
            // With transform 2, the copy starts at column 0 of the frame, so the cropped columns come
            // from the right side instead.
            if (transform == 2) {
                xOffset  = 0;
            }

            int cachedStart = offsets[baseFrameCount * currentPalette + frameIndex];
            int startPos = cachedStart + yOffset * frameWidth + xOffset;
            
            // Nothing is drawn when the crop removes the whole width or height.
            if (clippedWidth <= 0 || clippedHeight <= 0) {
                return;
            }
            
            int clipEnd = clippedWidth * clippedHeight;
            
            // clipBuffer only grows and is reused across draws.
            if (clipBuffer == null || clipBuffer.length < clipEnd) {
                clipBuffer = new int[clipEnd];
            }
            
            int srcPos = startPos;
            
            // Copies one cropped row per step, advancing the source by the full frame width.
            for (int dstPos = 0; dstPos < clipEnd; dstPos += clippedWidth) {
                System.arraycopy(cache, srcPos, clipBuffer, dstPos, clippedWidth);
                srcPos += frameWidth;
            }
            
            source = clipBuffer;
            pixelStart = 0;
            frameWidth  = clippedWidth;
            frameHeight = clippedHeight;
        }
        
        if (!((drawX >= 0 && drawY >= 0))) { translated = true; }

        // Backup real draw position
        int realDrawX = 0;
        int realDrawY = 0;
        if (translated) {
             realDrawX = drawX;
             realDrawY = drawY;
            drawX = 0;
            drawY = 0;
            graphics.translate(realDrawX, realDrawY);
        }
        
        // rgbBuffer holds the pixels from index 0, because createRGBImage takes no offset into its
        // array; it only grows and is reused across draws.
        if (rgbBuffer == null || rgbBuffer.length < frameWidth * frameHeight) {
        	rgbBuffer = new int[frameWidth * frameHeight];
        }
        
        // Data to image
        System.arraycopy(source, pixelStart, rgbBuffer, 0, frameWidth * frameHeight);
        // transform is passed to drawRegion, and the position is always taken as
        // top-left (20).
        graphics.drawRegion(Image.createRGBImage(rgbBuffer, frameWidth, frameHeight, true), 0, 0, frameWidth, frameHeight, transform, drawX, drawY, 20);
        
        // Translate back after drawing
        if (translated) graphics.translate(-realDrawX, -realDrawY);
    }
    
    /**
     * Image-mode sheet: every frame becomes an Image built from the stream, so draws need no pixel
     * cache.
     */
    public SpriteSheet(byte[] data, int offset) {
        imageMode = true;
        
        try {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(data, offset, data.length - offset);
            DataInputStream stream = new DataInputStream(byteInput);
            byte formatID;
            
            // Same format byte and wide flag rule as the run-mode constructor.
            if ((formatID = stream.readByte()) == 1) wideEntries = (stream.readByte() == 1);
            
            baseFrameCount = stream.readShort();
            if (wideEntries == true) sizeData = new byte[baseFrameCount << 2];
            else 			         sizeData = new byte[baseFrameCount << 1];
            
            for (int i = 0; i < baseFrameCount; i++) {
                int wordOffset = i << 1; // i * 2
                readValue(stream, sizeData, wordOffset);
                readValue(stream, sizeData, wordOffset + 1);
            }
            
            // Slots from baseFrameCount up hold optional alternate images, which drawImageFrame
            // uses for transform 2.
            images = new Image[baseFrameCount << 1];
            
            // Three shared sections follow in order: two that lead every image and one that trails
            // every image's own data.
            byte[] headerSection = new byte[stream.readInt()];
            stream.read(headerSection);
            
            byte[] paletteSection = new byte[stream.readInt()];
            stream.read(paletteSection);
            
            byte[] finalSection = new byte[stream.readInt()];
            stream.read(finalSection);
            
            // The fourth int, read first in this expression, is the room left for one image's
            // data; the two leading sections are copied in once here and reused for every image.
            byte[] combinedSection = new byte[stream.readInt() + headerSection.length + paletteSection.length + finalSection.length];
            System.arraycopy(headerSection, 0, combinedSection, 0, headerSection.length);
            System.arraycopy(paletteSection, 0, combinedSection, headerSection.length, paletteSection.length);
            
            // Base frames are read in order, each with its own width and height from sizeData.
            for (int i = 0; i < baseFrameCount; i++) {
                images[i] = loadImage(stream, combinedSection, headerSection, paletteSection, finalSection, readUnsigned(sizeData, i << 1), readUnsigned(sizeData, (i << 1) + 1));
            }
            
            int extraImageCount = 255 & stream.readByte();
            
            // Each alternate image names its base frame by an unsigned byte and takes that frame's
            // width and height.
            for (int i = 0; i < extraImageCount; i++) {
                int imageIndex = 255 & stream.readByte();
                images[imageIndex + baseFrameCount] = loadImage(stream, combinedSection, headerSection, paletteSection, finalSection, getFrameWidth(imageIndex), getFrameHeight(imageIndex));
            }
            
            short sequenceCount = stream.readShort();
            sequenceOffsets = new short[sequenceCount + 1];
            sequenceOffsets[0] = 0;

            int si;
            for (si = 0; si < sequenceCount; si++) {
                sequenceOffsets[si + 1] = (short)(stream.readShort() * 3);
            }
            
            // Sequence values are read as raw bytes here; wide pairs arrive high byte first, the
            // order readSigned and readUnsigned expect.
            if (wideEntries == true) sequenceData = new byte[sequenceOffsets[si] << 1];
            else 			         sequenceData = new byte[sequenceOffsets[si]];
            
            stream.read(sequenceData);
            
            animationCount = stream.readShort();
            animationOffsets = new short[animationCount + 1];
            animationOffsets[0] = 0;
            int gi;
            
            for (gi = 0; gi < animationCount; gi++) {
                animationOffsets[gi + 1] = (short)(stream.readShort() * 3);
            }
            
            animationData = new byte[animationOffsets[gi]];
            stream.read(animationData);
            animationDurations = new int[animationOffsets.length - 1];
            
            for (int i = 0; i < animationDurations.length; i++) {
                animationDurations[i] = 0;
                int entryCount = (animationOffsets[i + 1] - animationOffsets[i]) / 3;
                
                for (int j = 0; j < entryCount; j++) {
                    animationDurations[i] += 255 & animationData[animationOffsets[i] + j * 3 + 1];
                }
            }
            
            // Image mode has one palette, so setPalette can only select 0.
            paletteCount  = 1;
            currentPalette = 0;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds one encoded image in buffer from the leading sections, this image's data and the
     * trailing section, patches width, height and a checksum in at fixed offsets, and hands the
     * used length to Image.createImage.
     */
    private static Image loadImage(DataInputStream stream, byte[] buffer, byte[] headerSection, byte[] paletteSection, byte[] footer, int width, int height) {
        try {
            // Read the actual image from the stream
            int prefixOffset = headerSection.length + paletteSection.length;
            // Image data goes right after the two leading sections, overwriting the previous
            // image's data in the same buffer.
            int imageDataLength = stream.readInt();
            stream.read(buffer, prefixOffset, imageDataLength);
            
            // Write ending
            System.arraycopy(footer, 0, buffer, prefixOffset + imageDataLength, footer.length);
            
            // Write width & height
            writeInt(width, buffer, 16);
            writeInt(height, buffer, 20);
            
            // Generate CRC
            int remaining = 17;
            // The checksum covers the 17 bytes from offset 12, which include the width and height
            // just written, and is stored at offset 29.
            int pos = 12;
            
            // Standard reflected CRC-32 table with polynomial 0xEDB88320, filled once and kept in
            // a static field.
            if (crcTable == null) {
            	crcTable = new int[256];
	            for (int entry = 0; entry < 256; ++entry) {
	                int value = entry;
	                int bit = 8;
	                while (--bit >= 0) {
	                    if ((value & 1) != 0) {
	                        value = 0xEDB88320 ^ value >>> 1;
	                        continue;
	                    }
	                    value >>>= 1;
	                }
	                crcTable[entry] = value;
	            }
            }
            
            // Compute CRC
            
            int crc = -1;
            // Table-driven CRC-32: the low byte of crc xor the next buffer byte picks the table
            // entry, and crc shifts right by 8; it starts at -1 and is inverted after the loop.
            while (--remaining >= 0) {
                crc = crcTable[(crc ^ buffer[pos++]) & 255] ^ crc >>> 8;
            }
            
            crc = ~crc;
            
            // Write CRC
            writeInt(crc, buffer, 29);

            // Decode the image
            return Image.createImage(buffer, 0, prefixOffset + imageDataLength + footer.length);
        } catch (Throwable error) {
            // Any failure reaches the caller as the original throwable, without a throws clause on
            // this method.
            throw sneakyThrow(error);
        }
    }
     
    /**
     * Draws an image-mode frame with its top-left corner at x, y; transforms other than 2 are not
     * applied to the image.
     */
    private void drawImageFrame(Graphics graphics, int frame, int x, int y, int transform) {
        // transform 2 uses the alternate image when one was loaded.
        if (transform == 2 && images[frame + baseFrameCount] != null) frame += baseFrameCount;
        graphics.drawImage(images[frame], x, y, 20);
    }
    
    /**
     * Stores one logical value at index index. In wide mode it is two bytes at index *
     * 2. Returns the bytes read, or 0 after a printed failure.
     */
    private int readValue(DataInputStream stream, byte[] buffer, int index) {
        try {
            if (wideEntries) {
                int offset = index << 1; // i * 2
                buffer[offset] = stream.readByte();
                buffer[offset + 1] = stream.readByte();
                return 2;
            } else {
                buffer[index] = stream.readByte();
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Writes value big-endian, most significant byte first.
     */
    private static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte)(value >> 24);
        buffer[offset + 1] = (byte)(value >> 16 & 255);
        buffer[offset + 2] = (byte)(value >> 8 & 255);
        buffer[offset + 3] = (byte)value;
    }
    
    /**
     * Frame sizes are unsigned, so a one-byte width reads 0 to 255 and a wide one 0 to 65535.
     */
    public final int getFrameWidth(int frameIndex) {
        return readUnsigned(sizeData, frameIndex << 1);
    }
    
    public final int getFrameHeight(int frameIndex) {
        return readUnsigned(sizeData, (frameIndex << 1) + 1);
    }
    
    /**
     * Horizontal extent of a sequence from the leftmost entry edge to the rightmost; entries at x
     * -4 width 10 and x 8 width 6 give 14 - (-4) = 18.
     */
    public final int getSequenceWidth(int sequenceIndex) {
        int minX = Integer.MAX_VALUE;
        
        int maxX = Integer.MIN_VALUE;
        
        for (int i = sequenceOffsets[sequenceIndex]; i < sequenceOffsets[sequenceIndex + 1]; i += 3) {
            int elementX = readSigned(sequenceData, i + 1);
            int elementWidth = getFrameWidth(readUnsigned(sequenceData, i));
            minX = Math.min(minX, elementX);
            maxX = Math.max(maxX, elementX + elementWidth);
        }
        
        return maxX - minX;
    }
    
    /**
     * Wide bytes 0xFF 0xF6 give -10, and a single byte 0xF6 also gives -10.
     */
    private int readSigned(byte[] data, int index) {
        if (wideEntries) {
            int offset = index << 1; // index * 2
            // The high byte keeps its sign; the low byte is masked to 0..255.
            return (data[offset] << 8) | (data[offset + 1] & 0xFF);
        } else {
            return data[index];
        }
    }
    
    /**
     * Wide bytes 0x01 0x2C give 300; a single byte 0xF6 gives 246.
     */
    private int readUnsigned(byte[] data, int index) {
        if (wideEntries) {
            int offset = index << 1; // index * 2
            return 0xFFFF & ((data[offset] << 8) | (data[offset + 1] & 0xFF));
        } else {
            return 255 & data[index];
        }
    }
    
    /**
     * Vertical counterpart of getSequenceWidth, using each entry's y offset and frame height.
     */
    public final int getSequenceHeight(int sequenceIndex) {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        
        for (int i = sequenceOffsets[sequenceIndex]; i < sequenceOffsets[sequenceIndex + 1]; i += 3) {
            int elementY = readSigned(sequenceData, i + 2);
            int elementHeight = getFrameHeight(readUnsigned(sequenceData, i));
            minY = Math.min(minY, elementY);
            maxY = Math.max(maxY, elementY + elementHeight);
        }
        return maxY - minY;
    }
    
    /**
     * imageMode is set only by the constructor that built the sheet, so the two calls pick one
     * decoding path.
     */
    public final void drawFrame(Graphics graphics, int frameIndex, int drawX, int drawY, int transform) {
        if (imageMode) drawImageFrame(graphics, frameIndex, drawX, drawY, transform);
        if (!imageMode) drawCached(graphics, frameIndex, drawX, drawY, transform);
    }
    
    /**
     * align bits: HCENTER centres horizontally, RIGHT right-aligns, VCENTER centres vertically, BOTTOM bottom-aligns.
     * The first matching bit on each axis wins.
     */
    public final void drawFrameAligned(Graphics graphics, int frameIndex, int drawX, int drawY, int transform, int align) {
        // Image mode measures the loaded Image rather than sizeData; for example, width 30 with
        // HCENTER moves x 100 to 85.
        if (imageMode) {
            if ((align & Graphics.HCENTER) != 0) drawX -= images[frameIndex].getWidth() >> 1;
            else if ((align & Graphics.RIGHT) != 0) drawX -= images[frameIndex].getWidth();
            
            if ((align & Graphics.VCENTER) != 0) drawY -= images[frameIndex].getHeight() >> 1;
            else if ((align & Graphics.BOTTOM) != 0) drawY -= images[frameIndex].getHeight();
            
            drawImageFrame(graphics, frameIndex, drawX, drawY, transform);
        }
        
        // Run mode takes the size from sizeData, then draws with the adjusted top-left corner.
        if (!imageMode) {
            int width = getFrameWidth(frameIndex);
            int height = getFrameHeight(frameIndex);
            
            if ((align & Graphics.HCENTER) != 0) drawX -= width >> 1;
            else if ((align & Graphics.RIGHT) != 0) drawX -= width;
            
            if ((align & Graphics.VCENTER) != 0) drawY -= height >> 1;
            else if ((align & Graphics.BOTTOM) != 0) drawY -= height;
 
            drawCached(graphics, frameIndex, drawX, drawY, transform);
        }
    }
    
    /**
     * Entries are drawn in order, so later entries are painted over earlier ones.
     */
    public final void drawSequence(Graphics graphics, int sequenceIndex, int baseX, int baseY, int transform) {
        for (int i = sequenceOffsets[sequenceIndex]; i < sequenceOffsets[sequenceIndex + 1]; i += 3) {
            int frame = readUnsigned(sequenceData, i);
            
            if (transform == 2) { // mirrored: flip the x offset
                // Mirroring reflects the entry's span about baseX: x offset 4 with width 10 covers
                // baseX - 14 to baseX - 4 instead of baseX + 4 to baseX + 14.
                drawFrame(graphics, frame, baseX - readSigned(sequenceData, i + 1) - getFrameWidth(frame), baseY + readSigned(sequenceData, i + 2), transform);
            } else {
                drawFrame(graphics, frame, baseX + readSigned(sequenceData, i + 1), baseY + readSigned(sequenceData, i + 2), transform);
            }
        }
    }
    
    /**
     * Draws the sequence active at timeMs. Returns the entry index, or -1 once a non-looping animation
     * has passed its total duration.
     */
    public final int drawAnimation(Graphics graphics, int animationIndex, long timeMs, int baseX, int baseY, int transform, boolean loop) {
    	// Reset on every call so the return value reflects only this call.
    	clamped = false;
        // Times are compared in 10 ms units, truncating, so 79 ms becomes 7.
        timeMs /= 10L;

        if (loop) { // looping animation
            // Looping divides by the total duration, so an animation with zero total duration throws.
            timeMs %= animationDurations[animationIndex];
        } else if (timeMs >= animationDurations[animationIndex]) { // clamp above max value
            clamped = true;
            timeMs = animationDurations[animationIndex];
        }
        
        // With durations 5, 3 and 4 (total 12), 70 ms is 7 units: sum reaches 5 (still below 7,
        // index 1) and then 8, so entry 1 is drawn; a time of exactly 5 stays on entry 0, and 0
        // draws entry 0.
        int sum = 0;
        int index = 0;
        
        // find the entry whose accumulated duration reaches the time
        while (sum < timeMs) {
            // index advances only while the running sum is still short of the time, so a boundary
            // time belongs to the entry that ends there.
            if ((sum += 255 & animationData[animationOffsets[animationIndex] + index * 3 + 1]) < timeMs) {
                index++;
            }
        }
        
        lastIndex = index;
        
        // The entry's first byte is the sequence index, taken as unsigned below.
        byte sequenceIndex = animationData[animationOffsets[animationIndex] + index * 3];
        drawSequence(graphics, 255 & sequenceIndex, baseX, baseY, transform);
        // A clamped non-looping animation still draws its last entry before reporting -1.
        if (clamped) return -1;
        
        return lastIndex;
    }
    
    /**
     * Same as the full overload with transform 0.
     */
    public final void drawAnimation(Graphics graphics, int animationIndex, long timeMs, int baseX, int baseY, boolean loop) {
        drawAnimation(graphics, animationIndex, timeMs, baseX, baseY, 0, loop);
    }
    
    /**
     * Same 10 ms units as drawAnimation. True once the whole animation duration has elapsed.
     */
    public final boolean isExpired(int animationIndex, int timeMs) {
        // For example, an animation totalling 12 units counts as expired from 120 ms on.
        if (timeMs / 10 >= animationDurations[animationIndex]) return true;
        else return false;
    }

    /**
     * Total duration of an animation, in 10 ms units.
     */
    public final int getAnimationDuration(int animationIndex) {
        return animationDurations[animationIndex];
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged; the
        // RuntimeException return type lets loadImage write throw sneakyThrow(error), and no value
        // is ever returned.
        throw (T) thrown;
    }
}
