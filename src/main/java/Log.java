/**
 * Console log of the game: every message goes to standard output with its level.
 */
public final class Log {

	/**
	 * Every level goes to standard output; nothing is filtered or kept.
	 */
	public static void debug(String message) {
		System.out.println("DEBUG " + message);
	}

	public static void log(String message) {
		System.out.println("INFO " + message);
	}

	public static void error(String message) {
		System.out.println("ERROR " + message);
	}
}
