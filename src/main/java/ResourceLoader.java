import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads entries of a resource pack. A pack is a resource folder of that name, and its entries are
 * the files in it: entry "/0.txt" of pack "/menu.dat" is the resource "/menu.dat/0.txt". A missing
 * entry has size 0 and reads nothing.
 */
public final class ResourceLoader {

	private static String pack = "";
	private static byte[] entry = new byte[0];

	/**
	 * Opening a pack drops any entry read before.
	 */
	public static void openArchive(String name, int offset) {
		pack = name;
		entry = new byte[0];
	}

	/** Reads the whole entry into memory, so that its size is known before it is read. */
	public static void openEntry(String name) {
		entry = new byte[0];
		// The path is pack plus entry, for example "/menu.dat" + "/0.txt".
		InputStream stream = pack.getClass().getResourceAsStream(pack + name);
		if (stream == null) {
			Log.error("missing entry " + pack + name);
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			// The loop stops at end of stream (-1) and also on a read of 0.
			while ((length = stream.read(buffer, 0, buffer.length)) > 0) {
				bytes.write(buffer, 0, length);
			}
			stream.close();
			entry = bytes.toByteArray();
		} catch (Exception e) {
			// On a read failure the entry stays empty, with size 0.
			Log.error("cannot read " + pack + name);
		}
	}

	public static int getEntrySize() {
		return entry.length;
	}

	/** Copies the open entry into data, as far as both reach. */
	public static void read(byte[] data) {
		// A short entry leaves the rest of data untouched.
		System.arraycopy(entry, 0, data, 0, Math.min(entry.length, data.length));
	}

	public static void close() {
		entry = new byte[0];
	}
}
