import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The story and its levels through the keys: parts and links taken from the inventory, the machine
 * run and stopped, the win screen, the autosave, and the tier lists of the load menu.
 */
public class StoryPlayTest extends GameHarness {
	// Inventory slots (GameLogic.initStats): plank 2, lamp 14, chain tool 18, pair tool 17, flag 44.
	static final int PLANK = 7, LAMP = 13, CHAIN = 21, PAIR = 22, FLAG = 35;

	/** A first start on empty record stores, on to the main menu (language, no sound, name). */
	static void firstStart() {
		startFresh();
		press(SELECT, SOFT_RIGHT, SELECT);
		assertEquals(0, state());
	}

	/**
	 * Main menu -> play menu -> new story: level 0, whose intro talk ignores 5 while the key that
	 * started the level is held, then pages to its end.
	 */
	static void newStory() {
		firstStart();
		press(SELECT);
		assertEquals(17, state());
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Pressed without release, as the key that opened the level is still down.
		display.keyPressed(SELECT);
		frames(2);
		assertEquals(50, state());
		assertEquals(0, num("Game", "talkCase"));
		// 53 is the character code of key 5.
		display.keyPressed(53); // still held down from the menu: swallowed
		frames(2);
		assertEquals(0, num("Game", "talkStep"));
		display.keyReleased(SELECT);
		frames(2);
		pageTalk();
		assertTrue(bool("GameLogic", "storyMode"));
		assertEquals(0, num("GameLogic", "currentLevel"));
		assertEquals(1, num("ObjectGrid", "count")); // the kite; the flag waits in the inventory
		assertEquals(1, inv()[FLAG][1]);
	}

	static void pageTalk() {
		// Alternates 5 and select, at most 20 presses. talkCase turns -1 when the talk is over.
		for (int i = 0; i < 20 && num("Game", "talkCase") == 0; i++) {
			press(i % 2 == 0 ? 53 : SELECT);
		}
		assertEquals(-1, num("Game", "talkCase"));
	}

	static short[][] inv() {
		return (short[][]) get("Game", "starInventory");
	}

	static int sel() {
		return num("GameLogic", "selectedIndex");
	}

	static int field(int id, int f) {
		// Column f of the part's row in the live attribute table.
		return ((short[][]) get("ObjectGrid", "attributes"))[id][f];
	}

	static boolean dragging() {
		return bool("GameLogic", "dragging");
	}

	/** Opens the inventory, steps the cursor left and takes that item. */
	static void take(int left) {
		press(STAR);
		assertEquals(12, state());
		for (int i = 0; i < left; i++) {
			press(LEFT);
		}
		press(SELECT);
		assertEquals(50, state());
	}

	@Test
	public void partsAreTakenMovedTurnedFlippedDroppedAndReturned() {
		newStory();
		// Writes the counts straight into the game's own array.
		inv()[LAMP][1] = 1;
		inv()[PLANK][1] = 1;
		// The inventory lists plank, lamp, flag; the cursor starts on the last.
		take(0);
		// The taken part becomes the selection, so its id is read from there.
		int flag = sel();
		assertEquals(44, grid("getType", flag));
		assertEquals(2, num("ObjectGrid", "count"));
		assertEquals(0, inv()[FLAG][1]);
		assertTrue(dragging());
		assertEquals(105, grid("getX", flag));
		press('3', '1'); // a flag neither turns nor slides
		assertEquals(0, grid("getMode", flag));
		assertEquals(44, grid("getType", flag));
		press(SELECT);
		assertFalse(dragging());

		take(0); // the lamp, put down on the flag
		int lamp = sel();
		assertEquals(14, grid("getType", lamp));
		press(SELECT);
		assertTrue("dropped onto another part", dragging());
		press('3');
		assertEquals(1, grid("getMode", lamp));
		hold(UP, 10);
		// The lamp starts at y 135. More than 16 px in 10 frames shows that the step grows while
		// the key is held.
		int dy = 135 - grid("getY", lamp);
		assertTrue("a held key speeds up: " + dy, dy > 16);
		assertEquals(105, grid("getX", lamp));
		press(53);
		assertFalse(dragging());
		// Key 0 puts the part back in the box: its count returns and its id reads type -1.
		press('0');
		assertEquals(2, num("ObjectGrid", "count"));
		assertEquals(1, inv()[LAMP][1]);
		assertEquals(-1, grid("getType", lamp));

		take(1); // the plank; key 1 slides it to its short form
		int plank = sel();
		assertEquals(2, grid("getType", plank));
		press('1');
		assertEquals(34, grid("getType", sel()));
		assertEquals(110, grid("getX", sel()));
		hold(RIGHT, 10);
		assertTrue(grid("getX", sel()) > 126);
		press(SELECT);
		assertFalse(dragging());
		press(CLEAR);
		assertEquals(1, inv()[PLANK][1]);
		assertEquals(2, num("ObjectGrid", "count"));
	}

	@Test
	public void pairAndChainLinksAreMadeAndTakenBackWithTheirTools() {
		newStory();
		inv()[PLANK][1] = 1;
		inv()[FLAG][1] = 2;
		inv()[PAIR][1] = 1;
		inv()[CHAIN][1] = 1;
		// Three steps left from the flag reaches the plank.
		take(3); // plank, chain tool, pair tool, flag: the plank, moved down out of the way
		int plank = sel();
		hold(DOWN, 10);
		press(SELECT);
		take(0);
		int flag = sel();
		press(SELECT);
		take(0); // a second flag, moved off the first
		int other = sel();
		hold(LEFT, 9);
		press(SELECT);
		assertFalse(dragging());
		assertEquals(4, num("ObjectGrid", "count"));
		// The pair tool joins the two flags, the chain tool the plank and the level's kite.
		checkLink(0, PAIR, "linkModeB", 13, flag, other);
		checkLink(1, CHAIN, "linkModeA", 14, plank, 0);
	}

	/** Moves the cursor onto the part by the arrow keys. */
	static void cursorTo(int id) {
		int[] keys = { RIGHT, DOWN, LEFT, UP };
		for (int i = 0; i < 40 && sel() != id; i++) {
			// Five presses each of right, down, left and up in turn, 40 presses at most.
			press(keys[i / 5 % 4]);
		}
		assertEquals(id, sel());
	}

	/** With the belt taken: chooses a, then b, by the arrow keys. */
	static void chain(int a, int b) {
		assertTrue(bool("GameLogic", "linkModeA"));
		cursorTo(a);
		press(SELECT);
		cursorTo(b);
		press(SELECT);
		assertFalse(bool("GameLogic", "linkModeA"));
		// Column 14 holds the chain partner.
		assertEquals(b, field(a, 14));
	}

	/** Takes the tool, links the two parts, then picks the link up and cancels it with clear. */
	static void checkLink(int left, int slot, String mode, int f, int a, int b) {
		take(left);
		assertTrue(bool("GameLogic", mode));
		assertEquals(0, inv()[slot][1]);
		// The first select picks a part and the second its partner. The link object raises the
		// count from 4 to 5.
		press(SELECT, SELECT);
		assertFalse(bool("GameLogic", mode));
		assertEquals(5, num("ObjectGrid", "count"));
		assertEquals(b, field(a, f));
		assertEquals(a, field(b, f));
		assertEquals(0, inv()[slot][1]);
		// Selecting the link again lifts it: link mode is back on, the partner is cleared and the
		// count drops to 4.
		press(SELECT);
		assertTrue(bool("GameLogic", mode));
		assertEquals(-1, field(a, f));
		assertEquals(4, num("ObjectGrid", "count"));
		press(CLEAR);
		assertFalse(bool("GameLogic", mode));
		assertEquals(1, inv()[slot][1]);
	}

	@Test
	public void theMachineRunsStopsAndWinsOnToTheNextLevelWhichIsKept() {
		newStory();
		take(0); // level 0: the flag placed anywhere free meets the goal
		press(SELECT, SOFT_LEFT);
		// inBoard is false while the machine runs.
		assertFalse(bool("MainCanvas", "inBoard"));
		frames(20);
		assertEquals(56, state());
		press(SELECT);
		assertEquals(50, state());
		assertEquals(1, num("GameLogic", "currentLevel"));
		// maxLevelReached runs one ahead of the level being played.
		assertEquals(2, num("Game", "maxLevelReached"));
		assertEquals("level 1's cog keeps its sprite", 9, ((short[][]) get("SpriteCatalog", "spriteData"))[field(0, 9)][0]);
		assertEquals(1, inv()[3][1]); // level 1's crate and a belt for its cog
		assertEquals(1, inv()[CHAIN][1]);
		pageTalk();
		press(SOFT_LEFT); // run untouched: the cog has no belt
		frames(20);
		assertEquals(50, state());
		// The second left soft key stops the run and puts the board back.
		press(SOFT_LEFT);

		// The crate chained to a plank and the cog left alone, so running wins nothing.
		inv()[PLANK][1] = 1;
		take(2);
		int crate = sel();
		press(SELECT);
		take(1);
		int plank = sel();
		hold(DOWN, 8);
		press(SELECT);
		take(0);
		chain(crate, plank);
		int count = num("ObjectGrid", "count");
		int[] at = { grid("getX", crate), grid("getY", crate), grid("getX", plank), grid("getY", plank) };
		// A run that wins nothing must leave ids, places, links and count as they were before it.
		press(SOFT_LEFT);
		assertFalse(bool("MainCanvas", "inBoard"));
		frames(20);
		assertEquals(50, state());
		press(SOFT_LEFT);
		assertTrue(bool("MainCanvas", "inBoard"));
		assertEquals(count, num("ObjectGrid", "count"));
		assertArrayEquals(at, new int[] { grid("getX", crate), grid("getY", crate), grid("getX", plank), grid("getY", plank) });
		assertEquals(plank, field(crate, 14));
		assertEquals(crate, field(plank, 14));

		cursorTo(plank); // the plank back in the box gives the belt back: now the cog takes it
		// With the plank gone, its chain link goes too and the belt returns to stock.
		press(CLEAR);
		assertEquals(1, inv()[CHAIN][1]);
		take(0);
		chain(0, crate);
		press(SOFT_LEFT);
		frames(20);
		assertEquals(56, state());
		press(SELECT);
		assertEquals(2, num("GameLogic", "currentLevel"));

		start(); // a restart keeps the progress and the autosave of level 2
		// Continue picks up the autosaved level, not level 0.
		press(SOFT_RIGHT, SELECT);
		assertEquals(17, state());
		assertEquals(3, num("Game", "maxLevelReached"));
		press(SELECT); // Continue
		assertEquals(50, state());
		assertTrue(bool("GameLogic", "storyMode"));
		assertEquals(2, num("GameLogic", "currentLevel"));
		assertEquals(1, inv()[FLAG][1]); // level 2's flag, and its lamps, balloon and trampoline on the board
		assertEquals(4, num("ObjectGrid", "count"));
		assertEquals(14, grid("getType", ((short[]) get("ObjectGrid", "ids"))[0]));
	}

	@Test
	public void tierListsOpenAsFarAsTheProgressAndLoadTheChosenLevel() {
		firstStart();
		set("Game", "maxLevelReached", 17); // 17 levels open: 15 and 16 of tier two
		press(SELECT, DOWN, DOWN, SELECT); // play menu, Levels
		assertEquals(26, state());
		press(DOWN, DOWN, SELECT); // tier three: locked
		assertEquals(59, state());
		// Neither select nor 5 opens a locked tier.
		press(SELECT, 53);
		assertEquals(59, state());
		press(SOFT_RIGHT, UP, SELECT); // tier two
		assertEquals(58, state());
		assertEquals(15, num("Game", "selectedIndex"));
		// The cursor stops at 15 because only levels below maxLevelReached can be chosen.
		press(DOWN, DOWN); // only levels 15 and 16 can be chosen
		assertEquals(15, num("Game", "selectedIndex"));
		press(DOWN, SELECT);
		assertEquals(50, state());
		assertTrue(bool("Game", "bonusMode"));
		assertEquals(16, num("Game", "levelIndex"));
		assertEquals(4, num("ObjectGrid", "count")); // level 16: two cogs, a balloon and a trampoline fixed, two weights to place
		assertEquals(105, grid("getX", 0));
		assertEquals(5, grid("getType", 3));
		assertEquals(2, inv()[6][1]);
	}
}
