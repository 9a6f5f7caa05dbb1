/*
 * Checks a pack-reading loader against hand-built pack files. Each test writes packs and a copy of
 * the compiled loader class into a new folder, then loads that copy through a class loader with no
 * parent, so the packs beside it are the ones it finds. Calls go through reflection, because that
 * copy's class differs from the test's own class.
 */
package game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ResourceLoader reads /resource.1, /resource.2, ... from its own class loader, so each test loads a
 * fresh copy of the class next to packs written into a temporary folder.
 */
public class ResourceLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes one pack: the index (name, offset, size), *EOF*, then the data back to back. */
	static byte[] pack(String[] names, byte[][] data) throws Exception {
		// Each index entry is writeUTF (a two-byte length plus the UTF-8 bytes) and two chars
		// (four bytes); the end marker adds 2 + 5. For example, "a.bin" takes 2 + 5 + 4 = 11.
		int indexSize = 0;
		for (int i = 0; i < names.length; i++) indexSize += 2 + names[i].getBytes("UTF-8").length + 4;
		indexSize += 2 + 5;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		// Offsets count from the start of the pack, so the first data byte follows the index. In
		// the first test the index is 11 + 11 + 7 = 29, so a.bin sits at 29 and b.txt at 32.
		int offset = indexSize;
		for (int i = 0; i < names.length; i++) {
			d.writeUTF(names[i]);
			// writeChar stores 16 bits, so offsets and sizes must stay below 65536.
			d.writeChar(offset);
			d.writeChar(data[i].length);
			offset += data[i].length;
		}
		d.writeUTF("*EOF*");
		for (int i = 0; i < data.length; i++) d.write(data[i]);
		return out.toByteArray();
	}

	private Object loaderOver(byte[][] packs) throws Exception {
		File dir = folder.newFolder();
		for (int i = 0; i < packs.length; i++) {
			// Packs are numbered from 1 with no gap, since the loader stops at the first missing
			// number.
			FileOutputStream f = new FileOutputStream(new File(dir, "resource." + (i + 1)));
			f.write(packs[i]);
			f.close();
		}
		File classDir = new File(dir, "game");
		classDir.mkdirs();
		// A parent-less loader cannot see the test class path, so the class bytes must sit under
		// the new folder.
		InputStream in = ResourceLoader.class.getResourceAsStream("ResourceLoader.class");
		FileOutputStream f = new FileOutputStream(new File(classDir, "ResourceLoader.class"));
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) f.write(buf, 0, n);
		f.close();
		// The MIDP classes' location is added so the copied class can still link against lcdui.
		URL midp = javax.microedition.lcdui.Image.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL(), midp }, null);
		return loader.loadClass("game.ResourceLoader").getMethod("getInstance").invoke(null);
	}

	private static byte[] get(Object loader, String name) throws Exception {
		return (byte[]) loader.getClass().getMethod("getBytes", String.class).invoke(loader, name);
	}

	@Test
	public void findsEntriesInEveryPackUntilTheFirstMissingNumber() throws Exception {
		Object loader = loaderOver(new byte[][] {
				pack(new String[] { "a.bin", "b.txt" }, new byte[][] { { 1, 2, 3 }, "hello".getBytes("UTF-8") }),
				pack(new String[] { "c.dat" }, new byte[][] { { 9, 8 } }) });
		assertArrayEquals(new byte[] { 1, 2, 3 }, get(loader, "a.bin"));
		assertEquals("hello", new String(get(loader, "b.txt"), "UTF-8"));
		assertArrayEquals(new byte[] { 9, 8 }, get(loader, "c.dat"));
		assertNull(get(loader, "missing"));
		// The end marker ends the index and is not an entry.
		assertNull(get(loader, "*EOF*"));
		assertNull(loader.getClass().getMethod("getImage", String.class).invoke(loader, "missing.png"));
	}

	@Test
	public void preloadKeepsOnlyTheWantedEntriesAndClearCacheDropsThem() throws Exception {
		Object loader = loaderOver(new byte[][] {
				pack(new String[] { "a", "b" }, new byte[][] { { 1 }, { 2, 2 } }),
				pack(new String[] { "c" }, new byte[][] { { 3, 3, 3 } }) });
		Method preload = loader.getClass().getMethod("preload", String[].class);
		// Wrapping the array stops invoke from spreading it as varargs.
		preload.invoke(loader, new Object[] { new String[] { "b", "c" } });
		byte[] b = get(loader, "b");
		byte[] c = get(loader, "c");
		assertArrayEquals(new byte[] { 2, 2 }, b);
		assertArrayEquals(new byte[] { 3, 3, 3 }, c);
		// The same array instance means it came from the cache.
		assertSame("cached", b, get(loader, "b"));
		assertSame("cached", c, get(loader, "c"));
		assertNotSame("not wanted, read again", get(loader, "a"), get(loader, "a"));
		loader.getClass().getMethod("evict", String.class).invoke(loader, "b");
		assertNotSame(b, get(loader, "b"));
		loader.getClass().getMethod("clearCache").invoke(loader);
		assertNotSame(c, get(loader, "c"));
	}
}
