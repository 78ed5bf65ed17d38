import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The board rules the workshop and the levels rest on, driven through the game's own code. */
public class WorkshopRulesTest extends GameHarness {

	static int spawn(int type, int x, int y) {
		// Returns the new part's id.
		return n("ObjectGrid", "spawn", type, x, y, true);
	}

	static short[] row(int id) {
		// The live row, so a write here changes the game's part.
		return ((short[][]) get("ObjectGrid", "attributes"))[id];
	}

	static short[] stock(int slot) {
		return ((short[][]) get("Game", "starInventory"))[slot];
	}

	/** Loads a bundled level as the Levels menu does. */
	static void level(int slot) {
		// Clears the board before the level is loaded.
		call("MainCanvas", "resetLevel");
		set("Game", "bonusMode", true);
		set("Game", "levelIndex", slot);
		call("GameLogic", "loadLevelFromResource", "/levels/" + slot + ".lev");
		// -1 closes the level's talk so play starts at once.
		call("Game", "setTalkCase", -1);
		assertEquals(50, state());
	}

	static void workshop() {
		WorkshopTest.startToMenu();
		set("Game", "maxLevelReached", 60);
		WorkshopTest.enterWorkshop();
	}

	@Test
	public void linkedPairStaysUnder75px() {
		workshop();
		// Centres at 15 and 90 are 75 px apart. Links need distSq below 75² = 5625.
		int a = spawn(4, 0, 100), b = spawn(4, 75, 100); // 30x30, anchors at the centres
		assertEquals("75 px apart: refused", -1, n("LinkRules", "tryConnect", a, b));
		call("ObjectGrid", "moveTo", b, 74, 100);
		assertTrue(n("LinkRules", "tryConnect", a, b) != -1);
		set("GameLogic", "selectedIndex", b);
		press(SELECT);
		hold(LEFT, 5);
		assertTrue(n("ObjectGrid", "getX", b) < 74);
		hold(RIGHT, 30); // pulled away as far as the link lets it
		int d = n("LinkRules", "distSq", a, b);
		// Held right it stops between 72 and 75 px, that is distSq from 5184 up to 5624.
		assertTrue("distSq " + d, d < 5625 && d >= 72 * 72);
		hold(UP, 30);
		assertTrue(n("LinkRules", "distSq", a, b) < 5625);
		press(SELECT);
		// A flip that would carry the pair anchor 75 px or more away is undone.
		int e = spawn(4, 0, 200), c = spawn(11, 60, 203); // 36x24 carrier, flips on key 1
		row(c)[20] = 0; // pair anchor on its left edge, so a flip moves it 36 px right
		// Centre of e at 15 and anchor of c at 60 give 45 px. A flip moves the anchor to 96, which
		// is 81 px.
		assertTrue(n("LinkRules", "tryConnect", e, c) != -1); // 45 px apart
		set("GameLogic", "selectedIndex", c);
		press('1');
		assertEquals("flip to 81 px refused", 0, n("ObjectGrid", "getVariant", c));
		// At x 40 the anchor is 25 px away, and 61 px after the flip.
		call("ObjectGrid", "moveTo", c, 40, 203);
		press('1');
		assertEquals("flip to 61 px allowed", 1, n("ObjectGrid", "getVariant", c));
	}

	@Test
	public void partDropsOnlyWhereItOverlapsNothingButItsOwnPieceAndLinks() {
		workshop();
		int a = spawn(4, 20, 20), b = spawn(4, 50, 20); // edge to edge, the rod's link object lies over both
		assertTrue(n("LinkRules", "tryConnect", a, b) != -1);
		// The carrier's link index is its piece.
		int t = spawn(3, 100, 100), piece = n("ObjectGrid", "getLinkIndex", t); // 36x24 carrier, its 12x12 piece on top
		call("ObjectGrid", "moveTo", piece, 112, 95); // sunk into its carrier
		// a spans y 20 to 49, so y 49 overlaps by one row and y 50 touches only.
		int c = spawn(1, 20, 49); // 30x30, one pixel into a
		set("GameLogic", "selectedIndex", a);
		assertEquals(c, n("ObjectAttributes", "findOverlap", a));
		assertEquals(0, n("GameLogic", "isSelectionFree"));
		call("ObjectGrid", "moveTo", c, 20, 50);
		assertEquals(1, n("GameLogic", "isSelectionFree"));
		set("GameLogic", "selectedIndex", b);
		assertEquals(1, n("GameLogic", "isSelectionFree"));
		set("GameLogic", "selectedIndex", t);
		assertEquals(1, n("GameLogic", "isSelectionFree"));
		call("ObjectGrid", "moveTo", piece, 112, 88);
		call("ObjectGrid", "moveTo", c, 100, 60); // over the piece only
		assertEquals(0, n("GameLogic", "isSelectionFree"));
		call("ObjectGrid", "moveTo", c, 130, 120); // over the carrier only
		assertEquals(0, n("GameLogic", "isSelectionFree"));
		WorkshopTest.place(0); // a part from the box, held at the centre over c
		hold(DOWN, 1);
		press(SELECT);
		assertTrue("not dropped on another part", bool("GameLogic", "dragging"));
	}

	@Test
	public void returnedPartsAndToolsGoBackToTheirSlots() {
		WorkshopTest.startToMenu();
		level(0);
		call("GameLogic", "initStats");
		// Types 34 and 36 go back to the slot of type 2, and 41 and 43 to that of 40.
		int[][] cases = { { 2, 7 }, { 34, 7 }, { 36, 7 }, { 40, 8 }, { 41, 8 }, { 43, 8 } }; // type, slot of its base type
		for (int[] k : cases) {
			int id = spawn(k[0], 100, 200);
			// Set to 1 so removeSelected returns the part to stock.
			call("ObjectGrid", "setUnlocked", id, 1);
			set("GameLogic", "selectedIndex", id);
			int before = stock(k[1])[1];
			call("GameLogic", "removeSelected");
			assertEquals("type " + k[0], before + 1, stock(k[1])[1]);
		}
		int a = spawn(4, 0, 0), b = spawn(4, 40, 0); // pair (tool 17, slot A = 22)
		int c = spawn(0, 0, 100), d = spawn(1, 100, 100); // chain (tool 18, slot B = 21)
		int e = spawn(9, 0, 200), f = spawn(6, 100, 200), node = spawn(19, 60, 160); // chain through a node
		assertTrue(n("LinkRules", "tryConnect", a, b) != -1);
		assertTrue(n("LinkRules", "tryConnectAlt", c, d) != -1);
		assertTrue(n("LinkRules", "tryConnectThree", e, f, node) != -1);
		// Removing a linked part gives back both its own count and its link tool.
		int[][] linked = { { a, 22, 12 }, { c, 21, 0 }, { node, 21, 20 } }; // part, its tool's slot, its own slot
		for (int[] k : linked) {
			set("GameLogic", "selectedIndex", k[0]);
			int tool = stock(k[1])[1], own = stock(k[2])[1];
			call("GameLogic", "removeSelected");
			assertEquals(tool + 1, stock(k[1])[1]);
			assertEquals(own + 1, stock(k[2])[1]);
		}
		// Removing a part clears the link on its partner as well.
		assertEquals(-1, n("ObjectGrid", "getPartner", b));
		assertEquals(-1, n("ObjectGrid", "getSecondaryLink", e));
		int[][] modes = { { 22, 0 }, { 21, 1 } }; // open link mode B (tool 17) or A (tool 18)
		for (int[] k : modes) {
			set("GameLogic", k[1] == 0 ? "linkModeB" : "linkModeA", true);
			int before = stock(k[0])[1];
			call("GameLogic", "cancelLink");
			assertEquals(before + 1, stock(k[0])[1]);
			assertFalse(bool("GameLogic", k[1] == 0 ? "linkModeB" : "linkModeA"));
		}
	}

	@Test
	public void beltSearchRestoreAndGoalFollowIdsNotListPlaces() {
		workshop();
		// The belt's first target: a node right of the first part is skipped, and the search goes on from the node.
		int first = spawn(1, 20, 100), below = spawn(1, 100, 250), node = spawn(19, 100, 100), beyond = spawn(1, 180, 100);
		spawn(1, 180, 250); // right of `below`, the part after `first` by id
		assertEquals(first + 1, below);
		set("GameLogic", "linkModeA", true);
		set("GameLogic", "selectedIndex", first);
		// first + 1 is below, but the search follows places. The node is skipped and the search
		// goes on to the part beyond it.
		assertEquals(beyond, n("GameLogic", "selectNextObject"));
		call("MainCanvas", "resetLevel"); // a flag and a node alone: the cursor stops on the node
		spawn(44, 20, 100);
		node = spawn(19, 100, 100);
		set("GameLogic", "linkModeA", true);
		set("GameLogic", "selectedIndex", 0);
		// When nothing lies past the node, the node itself is chosen.
		assertEquals(node, n("GameLogic", "selectNextObject"));
		set("GameLogic", "linkModeA", false);

		// A paired part taken away during the run and its id given to another part: the stop rebuilds the pair.
		call("MainCanvas", "resetLevel");
		int a = spawn(4, 0, 100), b = spawn(4, 40, 100);
		assertTrue(n("LinkRules", "tryConnect", a, b) != -1);
		// true saves the board for the run; false restores it at the stop.
		call("GameLogic", "copyLevel", true);
		call("ObjectGrid", "collect", a);
		// The freed id is reused by the next spawn.
		assertEquals(a, spawn(1, 150, 200));
		call("GameLogic", "copyLevel", false);
		// The restored partner is the original type-4 part at its original place.
		assertEquals("4@0,100", part(n("ObjectGrid", "getPartner", b)));

		// A goal part removed during the run fails the goal, also when its id lies past the list's length.
		call("MainCanvas", "resetLevel");
		spawn(1, 20, 20);
		int gap = spawn(1, 20, 60);
		spawn(1, 20, 100);
		int lamp = spawn(14, 100, 100);
		call("ObjectGrid", "collect", gap);
		// Makes the lamp a goal part, with the mode as its target.
		call("ObjectGrid", "setLinkedId", lamp, n("ObjectGrid", "getMode", lamp));
		call("GameLogic", "copyLevel", true);
		// The removed gap leaves ids past the count; the goal still finds the lamp.
		assertEquals(1, n("GameLogic", "isGoalMet"));
		call("ObjectGrid", "collect", lamp);
		assertEquals(0, n("GameLogic", "isGoalMet"));
	}

	/** Each part with its partners, by type and place; link objects counted by type. */
	static String board() {
		List<String> parts = new ArrayList<String>();
		int links = 0;
		short[] ids = (short[]) get("ObjectGrid", "ids");
		for (int i = 0; i < num("ObjectGrid", "count"); i++) {
			int id = ids[i], type = n("ObjectGrid", "getType", id);
			// Link objects are tallied as 1 per type 17 and 100 per type 18, so one pair and two
			// chains read 201.
			if (type == 17 || type == 18) links += type == 17 ? 1 : 100;
			else parts.add(part(id) + " pair " + part(row(id)[13]) + " chain " + part(row(id)[14]) + " node " + part(row(id)[19]) + " piece " + part(row(id)[17]) + " goal " + row(id)[30]);
		}
		// Sorted, so ids and list order do not affect the comparison.
		Collections.sort(parts);
		return parts + " links " + links;
	}

	static String part(int id) {
		return id == -1 ? "-" : n("ObjectGrid", "getType", id) + "@" + n("ObjectGrid", "getX", id) + "," + n("ObjectGrid", "getY", id);
	}

	@Test
	public void savedPuzzleLoadsBackWithItsPartsAndLinks() {
		workshop();
		// Each link object takes the next id, so the saved records skip ids between the parts.
		int a = spawn(4, 10, 10), b = spawn(4, 60, 10);
		assertTrue(n("LinkRules", "tryConnect", a, b) != -1);
		int c = spawn(0, 10, 100), d = spawn(1, 100, 100);
		assertTrue(n("LinkRules", "tryConnectAlt", c, d) != -1);
		int t = spawn(3, 150, 40);
		int e = spawn(9, 10, 200), node = spawn(19, 80, 150);
		assertTrue(n("LinkRules", "tryConnectThree", e, spawn(6, 150, 200), node) != -1);
		call("ObjectGrid", "setLinkedId", e, 1);
		String built = board();
		assertTrue(built, built.endsWith("links 201"));
		set("Game", "currentName", "Rt");
		call("GameLogic", "saveRecord", true);
		int slot = WorkshopTest.savedIndex("Rt");
		assertTrue(slot >= 0);
		// The same puzzle must come back identical in the editor and in play.
		for (boolean edit : new boolean[] { true, false }) {
			call("MainCanvas", "resetLevel");
			set("GameLogic", "editorMode", edit);
			set("GameLogic", "savedPuzzle", !edit);
			call("GameLogic", "loadRecord", slot, true);
			call("GameLogic", "loadLevel");
			assertEquals(edit ? "edit" : "play", built, board());
		}
		// Played, the player parts go to the parts box and each link they break gives its tool back once.
		call("MainCanvas", "resetLevel");
		set("GameLogic", "editorMode", true);
		spawn(3, 10, 40); // a carrier (and its piece) first
		int u = spawn(3, 100, 40), x = spawn(0, 150, 150); // a player carrier chained to a part
		assertTrue(n("LinkRules", "tryConnectAlt", u, x) != -1);
		node = spawn(19, 80, 150); // a player node, then a chain through it
		assertTrue(n("LinkRules", "tryConnectThree", spawn(9, 10, 200), spawn(6, 150, 200), node) != -1);
		call("ObjectGrid", "setUnlocked", u, 1);
		call("ObjectGrid", "setUnlocked", node, 1);
		set("Game", "currentName", "Ru");
		call("GameLogic", "saveRecord", true);
		call("MainCanvas", "resetLevel");
		set("GameLogic", "editorMode", false);
		call("GameLogic", "loadRecord", WorkshopTest.savedIndex("Ru"), true);
		call("GameLogic", "loadLevel");
		// Played, every link is broken, so no link object is left.
		assertTrue(board(), board().endsWith("links 0"));
		assertEquals(1, stock(9)[1]); // type 3
		assertEquals(1, stock(20)[1]); // type 19
		// Two chains were broken by removed parts, so two belts come back.
		assertEquals(2, stock(21)[1]); // tool 18
	}

	@Test
	public void everyBundledLevelGivesWhatItsRuleNeedsAndIsWonOnlyByIt() {
		WorkshopTest.startToMenu();
		int[] rules = (int[]) get("Game", "levelOrder");
		assertEquals(60, rules.length);
		for (int slot = 0; slot < rules.length; slot++) {
			level(slot);
			call("GameLogic", "copyLevel", true);
			// Every level must be unsolved as loaded.
			assertEquals("slot " + slot + " unmet untouched", 0, n("GameLogic", "isGoalMet"));
			// The move the level's talk asks for, with what it stocks: rule 22 the flag placed,
			// rule 4 each cog chained with a belt to a part from the box, or else to another cog.
			if (rules[slot] == 22) spawn(stocked(slot, 44), 100, 130);
			else {
				assertEquals("slot " + slot, 4, rules[slot]);
				// A copy of the ids at the start; parts spawned in the loop are not visited.
				short[] ids = ((short[]) get("ObjectGrid", "ids")).clone();
				for (int i = 0, count = num("ObjectGrid", "count"); i < count; i++) {
					if (!grid9(ids[i]) || grid("getSecondaryLink", ids[i]) != -1) continue;
					int part = stocked(slot, -1), other = -1;
					// Looked for only when the stock has no part: the last other cog with no
					// chain.
					for (int j = 0; j < count && part == -1; j++) {
						if (j != i && grid9(ids[j]) && grid("getSecondaryLink", ids[j]) == -1) other = ids[j];
					}
					// Takes a belt out of the stock and fails if the level stocks none.
					stocked(slot, 18);
					assertTrue("slot " + slot, n("LinkRules", "tryConnectAlt", ids[i], part != -1 ? spawn(part, 100, 130) : other) != -1);
				}
			}
			call("GameLogic", "copyLevel", true);
			assertEquals("slot " + slot + " met", 1, n("GameLogic", "isGoalMet"));
		}
	}

	/** Takes one of the type (-1: any part, no tool) out of the level's stock; fails if there is none. */
	static int stocked(int slot, int type) {
		for (short[] s : (short[][]) get("Game", "starInventory")) {
			// Type -1 takes any stocked part that is not tool 17 or 18.
			if (s[1] > 0 && (s[0] == type || type == -1 && s[0] != 17 && s[0] != 18)) {
				s[1]--;
				return s[0];
			}
		}
		// Reached only when nothing matched, and passes only for -1.
		assertEquals("slot " + slot + " stocks " + type, -1, type);
		return -1;
	}

	static boolean grid9(int id) {
		return n("ObjectGrid", "getType", id) == 9;
	}
}
