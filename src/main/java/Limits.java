/**
 * Fixed limits and sound files of the game.
 */
public final class Limits {

	/** Most goal targets that may be set on the objects of a workshop puzzle. */
	public static int countLimit = 5;

	/** Sounds by index: 2 is played once when the machine starts, 4 is the looping menu music. */
	public static String[] soundFiles = { null, null, "/start.mid", null, "/theme.mid" };
}
