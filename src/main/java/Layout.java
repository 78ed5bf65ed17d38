/**
 * Screen layout of the 240x300 game area: menu titles sit at y 63 (66 in game), menu content ends
 * at y 238 and the in-game panel leaves a 40 px bottom bar.
 */
public final class Layout {

	/** Width in pixels that help texts wrap to; Game writes it back to 151. */
	public static int wrapWidth = 151;

	/** Content area of the menus, below the title (63 + 24 + 3) down to y 238. */
	public static int menuTop = 90;
	/**
	 * Runs from menuTop down to y 238: 238 - 90 = 148.
	 */
	public static int menuHeight = 148;

	/** Content area of the in-game panel, below the title (66 + 24 + 3) down to y 260. */
	public static int gameMenuTop = 93;
	public static int gameMenuLeft = 35;
	/**
	 * Runs from gameMenuTop down to y 260: 260 - 93 = 167, which leaves the 40 px bar at the
	 * bottom of the 300 px area.
	 */
	public static int gameMenuHeight = 167;

	/** Distance of the main menu rows below the title line, under the two greeting lines. */
	public static int titleOffset = 48;

	/** Space between a menu row and the markers on both sides of it. */
	public static int arrowGap = 4;

	/** Most objects the workshop may hold. */
	public static int maxObjects = 30;

	/** Letters on each phone key 0 to 9 for multi-tap name entry (ABC on 2 ... WXYZ on 9). */
	public static int[] keyGroupSizes = { 0, 0, 3, 3, 3, 3, 3, 4, 3, 4 };
}
