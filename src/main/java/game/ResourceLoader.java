package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;


public final class ResourceLoader {
	private static ResourceLoader instance;
	private int fileCount = 0;
	/*
	* List of assets, as read from original resource file
	*/
	private int entryCount;
	public String names[];
	private short fileIndexes[];
	private char offsets[];
	private char sizes[];
	/*
	* Simple cache
	* NB: Uses a lot of heap, but once files are loaded, they can be quickly looked
	* up from the cache instead of re-reading from the JAR and can be
	* cleared easily with clearCache()
	*/
	private byte[][] cache;
	
	/**
	 * The first call scans every resource file to build the index; later calls reuse it.
	 */
	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
			instance.loadIndex();
		}
		return instance;
	}


	/**
	* Attempt to load info for all resource files, loading
	* resource.1, resource.2 until not found (file == null)
	*/
	private void loadIndex() {
		entryCount = 0;
		names = new String[200];
		fileIndexes = new short[200];
		offsets = new char[200];
		sizes = new char[200];
		cache = new byte[200][];
		
		// Files are tried as resource.1, resource.2 and so on; the first missing number ends the
		// scan, so later files are never indexed.
		for (int fileNum = 1; true; fileNum++) {
			/* Try and read fileNum */
			InputStream f = getClass().getResourceAsStream("/resource."+fileNum);
			if (f == null) {
				// no such file, all assets found
				break;
			}
			DataInputStream dataIn = new DataInputStream(f);
			// found, read the assets for this file
			fileCount = fileNum;
			while(readEntry((short)fileNum, dataIn) == true) ;
			try {
				dataIn.close();
			} catch (IOException ex) {
				
			}
		}
		int newCount = 0;
		// cut down lists to actual length
		for(newCount = 0; (newCount < names.length) && (names[newCount] != null); newCount++) ;
		short newFileIndexes[] = new short[newCount];
		char newOffsets[] = new char[newCount];
		char newSizes[] = new char[newCount];
		for(int i = 0; i < newFileIndexes.length; i++) {
			newFileIndexes[i] = fileIndexes[i];
			newOffsets[i] = offsets[i];
			newSizes[i] = sizes[i];
		}
		fileIndexes = newFileIndexes;
		offsets = newOffsets;
		sizes = newSizes;
	}

	/**
	* Attempts to read a resource entry: name (UTF), offset (char)
	* and size (char). The list ends with the name *EOF*.
	*
	* @return true if next entry could be read, false on EOF or error
	*/
	private boolean readEntry(short fileNum, DataInputStream dataIn) {
		try {
			fileIndexes[entryCount] = fileNum;
			names[entryCount] = dataIn.readUTF();
			// The marker is not counted, so the next file's first entry overwrites this slot.
			if (names[entryCount].equals("*EOF*")) {
				return false; // hit EOF, not an error
			}
			// Offsets and sizes are unsigned 16-bit values, so each is 0 to 65535.
			offsets[entryCount] = dataIn.readChar();
			sizes[entryCount] = dataIn.readChar();
			entryCount++;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	* Attempts to locate and load a resource with name.
	*
	* @return byte[] with the entry or null if not found
	*/
	private byte[] findAndLoad(String name) {
		int resIndex = 0;
		if ((resIndex = indexOf(name)) == -1) {
			return null;
		}
		return readEntryBytes(resIndex);
	}

	/**
	* Loads the specified resources into memory
	*/
	public final void preload(String wanted[]) {
		int startIndex = 0;
		for (int fileNum = 1; fileNum <= fileCount; fileNum++) {
			// hit the next file
			DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/resource."+fileNum));
			try {
				// Only the first entry's offset is skipped to; the rest are read back to back, so
				// a file's entries must lie contiguously in index order.
				dataIn.skip(offsets[startIndex]);
				// loop through the file entries we have between startIndex
				// and startIndex + number of entries we have in this file
				for (int i = startIndex; i < entryCount; i++) {
					if (names[i].equals("*EOF*")) {
						// done!
						return;
					}
					// An entry from a later file ends this one; the outer loop reopens at that
					// entry.
					if (fileIndexes[i] > fileNum) {
						// file mismatch, skip back and change files
						startIndex = i;
						break;
					}

					// load this file
					byte[] buf = new byte[sizes[i]];
					int n = 0;
					n = dataIn.read(buf);
					// A single read may return fewer bytes, so reading repeats until sizes[i]
					// bytes have arrived.
					while (n < sizes[i]) {
						n += dataIn.read(buf, n, sizes[i]-n);
					}
					// store in cache
					if (contains(wanted, names[i])) {
						cache[i] = buf;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				try { dataIn.close(); } catch (IOException e) { }
			}
		}
	}

	/**
	* Removes the specified resource from the cache
	*/
	public final void evict(String resName) {
		int resIndex = 0;
		if ((resIndex = indexOf(resName)) != -1) {
			cache[resIndex] = null;
		}
	}

	private static boolean contains(String[] list, String name) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(name)) return true;
		}
		return false;
	}

	/* Get the cache index for given entry */
	private int indexOf(String name) {
		for (int i = 0; i < entryCount; i++) {
			if (names[i] == null) {
				return -1;
			}
			if (name.equals(names[i])) {
				return i;
			}
		}
		return -1;
	}
	/* get a resource at index, returning cache as needed */
	private byte[] readEntryBytes(int entry) {
		if (cache[entry] != null) {
			return cache[entry];
		}

		DataInputStream dataIn = new DataInputStream(getClass().getResourceAsStream("/resource."+fileIndexes[entry]));
		byte[] buf = new byte[sizes[entry]];
		try {
			// The offset counts from the start of this entry's numbered file.
			dataIn.skip(offsets[entry]);
			int n = 0;
			n = dataIn.read(buf);
			while (n < sizes[entry]) {
				n += dataIn.read(buf, n, sizes[entry]-n);
			}
			return buf;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try { dataIn.close(); } catch (IOException e) { }
		}
	}

	public final void clearCache() {
		for (int i = 0; i < entryCount; i++) {
			if (names[i] == null) return;
			cache[i] = null;
		}
	}

	public final Image getImage(String resName) {
		byte[] buf;
		if ((buf = findAndLoad(resName)) == null) {
			System.out.println("Resource "+resName+" not found");
			return null;
		}
		return Image.createImage(buf, 0, buf.length);
	}

	public final byte[] getBytes(String resName) {
		return findAndLoad(resName);
	}
}
