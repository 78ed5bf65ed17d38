import static org.junit.Assert.*;


import org.junit.Test;

/** The workshop: build, lock, set goals, save under a name, then play, edit and delete saved puzzles. */
public class WorkshopTest extends GameHarness {

	/** Starts the game and answers the first screens up to the main menu (state 0). */
	static void startToMenu() {
		start();
		// Each opening screen may or may not show, so each is answered only when present.
		if (state() == 35) press(SELECT);
		if (state() == 55) press(SOFT_RIGHT);
		if (state() == 7) press(50, SOFT_LEFT);
		assertEquals(0, state());
	}

	/** Moves the cursor of the menu shown to the row leading to the target state and selects it. */
	static void pick(String rowsField, int target) {
		for (int i = 0; i < 10; i++) {
			Object rows = get("Game", rowsField);
			// Menu rows may be a single array or an array of arrays, of which only the first is
			// searched; a row whose text starts with "<target>_" leads to that state.
			String row = (rows instanceof String[][] ? ((String[][]) rows)[0] : (String[]) rows)[num("Game", "selectedIndex")];
			if (row.startsWith(target + "_")) {
				press(SELECT);
				return;
			}
			press(DOWN);
		}
		// Ten moves down without a match means the row is not in this menu.
		fail("no row " + target + " in " + rowsField);
	}

	/** From the main or play menu into an empty workshop board. */
	static void enterWorkshop() {
		if (state() == 0) pick("menuText", 17);
		pick("currentListItems", 54);
		assertEquals(71, state());
		press(SELECT);
		assertEquals(54, state());
		press(SELECT);
		assertEquals(50, state());
		assertTrue(bool("GameLogic", "editorMode"));
	}

	/** Takes a part from the parts box (the cursor starts on the fifth item); it comes held at the centre. */
	static int place(int right) {
		press(STAR);
		assertEquals(12, state());
		for (int i = 0; i < right; i++) press(RIGHT);
		press(SELECT);
		assertEquals(50, state());
		assertTrue(bool("GameLogic", "dragging"));
		return num("GameLogic", "selectedIndex");
	}

	/** In-game menu, "Main menu" row, then the save question and name entry with the keys given. */
	static void leaveAndName(int... keys) {
		press(SOFT_RIGHT);
		assertEquals(10, state());
		pick("mainMenuItems", 0);
		assertEquals(18, state());
		press(SOFT_LEFT);
		assertEquals(19, state());
		press(keys);
		press(SOFT_LEFT);
	}

	static int savedIndex(String name) {
		for (int i = 0; i < num("Game", "savedCount"); i++) {
			if (((String[]) get("Game", "savedNames"))[i].equals(name)) return i;
		}
		// -1 means no saved puzzle has this name.
		return -1;
	}

	/** From the play menu to My puzzles with the cursor on the named puzzle. */
	static void myPuzzle(String name) {
		pick("currentListItems", 26);
		pick("levelItems", 52);
		assertEquals(52, state());
		set("Game", "selectedIndex", savedIndex(name));
	}

	@Test
	public void buildSaveThenPlayEditAndDeleteSavedPuzzles() {
		startToMenu();
		set("Game", "maxLevelReached", 60);
		pick("menuText", 17);
		pick("currentListItems", 54);
		press(SELECT);
		int background = num("Game", "backgroundIndex");
		press(RIGHT);
		assertEquals((background + 1) % 12, num("Game", "backgroundIndex"));
		press(LEFT, LEFT);
		// Backgrounds wrap over 12; starting from 0, RIGHT gives 1 and two LEFTs give 11.
		assertEquals((background + 11) % 12, num("Game", "backgroundIndex"));
		press(SELECT);
		assertEquals(50, state());

		int a = place(1); // type 9, moved right and dropped
		assertEquals(9, grid("getType", a));
		int x = grid("getX", a);
		hold(RIGHT, 10);
		assertTrue(grid("getX", a) > x);
		press(SELECT);
		assertFalse(bool("GameLogic", "dragging"));
		int b = place(1);
		press(SELECT);
		assertFalse(bool("GameLogic", "dragging"));
		assertEquals(2, num("ObjectGrid", "count"));
		assertEquals(1, grid("isUnlocked", b));
		// '7' toggles the lock, so two presses return the part to unlocked.
		press('7');
		assertEquals(0, grid("isUnlocked", b));
		press('7');
		assertEquals(1, grid("isUnlocked", b));
		// Locking and then '9' makes the part a goal pointing at target 1.
		press('7', '9');
		assertEquals(1, grid("getLinkTarget", b));
		press(SOFT_RIGHT); // closes the goal talk
		set("Limits", "countLimit", 1);
		press(RIGHT);
		assertEquals(a, num("GameLogic", "selectedIndex"));
		press('7', '9');
		// With the limit lowered to 1, the single goal already set blocks a second one.
		assertEquals("goal refused over Limits.countLimit", -1, grid("getLinkTarget", a));
		press('7'); // a stays a player part
		int before = num("Game", "savedCount");
		leaveAndName(52, 53); // "Gj"
		assertEquals(17, state());
		assertEquals(before + 1, num("Game", "savedCount"));
		// A new save is appended, so it takes the old count as its index.
		assertEquals(before, savedIndex("Gj"));
		assertEquals(0, num("ObjectGrid", "count"));

		enterWorkshop();
		int c = place(1);
		press(SELECT, '7', '9', SOFT_RIGHT);
		assertEquals(1, grid("getLinkTarget", c));
		leaveAndName(52, 53);
		// A taken name keeps name entry open, so a key can be added to the same name.
		assertEquals("a taken name is refused", 19, state());
		assertTrue(bool("Game", "nameTaken"));
		press(54, SOFT_LEFT); // "Gjm"
		assertEquals(17, state());
		assertEquals(before + 2, num("Game", "savedCount"));

		myPuzzle("Gjm");
		press(POUND);
		assertEquals(before + 1, num("Game", "savedCount"));
		assertEquals(-1, savedIndex("Gjm"));
		// Deleting the later entry leaves the earlier one's index unchanged.
		assertEquals(before, savedIndex("Gj"));

		set("Game", "selectedIndex", before);
		press(STAR); // edit: every part on the board
		assertEquals(50, state());
		assertTrue(bool("GameLogic", "editorMode"));
		assertEquals(2, num("ObjectGrid", "count"));
		press(SOFT_RIGHT);
		pick("mainMenuItems", 0);
		// An edited puzzle skips name entry and overwrites itself, so the count stays the same.
		press(SOFT_LEFT); // saved again under its own name
		assertEquals(17, state());
		assertEquals(before + 1, num("Game", "savedCount"));

		myPuzzle("Gj");
		press(SELECT); // play: the locked goal part on the board, the player part in the inventory
		assertEquals(50, state());
		assertTrue(bool("GameLogic", "savedPuzzle"));
		assertFalse(bool("GameLogic", "editorMode"));
		assertEquals(1, num("ObjectGrid", "count"));
		int id = ((short[]) get("ObjectGrid", "ids"))[0];
		assertEquals(9, grid("getType", id));
		assertEquals(1, grid("getLinkTarget", id));
		assertEquals(0, grid("isUnlocked", id));
		assertEquals(1, ((short[][]) get("Game", "starInventory"))[5][1]);
		press(SELECT); // pages the goal talk away
		assertEquals(-1, num("Game", "talkCase"));
		press(STAR, SELECT); // the player part comes back from the parts box
		assertEquals(2, num("ObjectGrid", "count"));
	}
}
