import static org.junit.Assert.*;

import org.junit.Test;

/** Help from the main menu: its pages, the parts list with a part's page, and the credits. */
public class HelpTest extends GameHarness {

	@Test
	public void partPageShowsThePartAndReleasesItsSpriteOnBack() {
		startFresh();
		press(SELECT, SOFT_RIGHT, SELECT, DOWN, DOWN, SELECT); // main menu -> help
		assertEquals(25, state());
		press(DOWN, DOWN, SELECT);
		assertEquals(1, state());
		press(DOWN, SELECT); // the second part: the kite, type 42
		assertEquals(4, state());
		int sprite = num("Game", "spriteIndex");
		short[][] sprites = (short[][]) get("SpriteCatalog", "spriteData");
		// Column 0 of a sprite slot holds the type loaded into it. After back, -1 marks the slot
		// as freed.
		assertEquals(42, sprites[sprite][0]);
		press(SOFT_RIGHT);
		assertEquals(1, state());
		assertEquals(-1, sprites[sprite][0]);
		press(SOFT_RIGHT);
		assertEquals(25, state());
	}

	@Test
	public void helpPagesAndCreditsOpenAndGoBack() {
		startFresh();
		press(SELECT, SOFT_RIGHT, SELECT, DOWN, DOWN, SELECT);
		// The state each help row opens, for rows 1 to 4.
		int[] rows = { 32, 14, 1, 40 };
		for (int row = 1; row <= 4; row++) {
			assertEquals(row, num("Game", "selectedIndex"));
			press(SELECT);
			assertEquals(rows[row - 1], state());
			// DOWN after back moves to the next row, which the loop checks first.
			press(SOFT_RIGHT, DOWN);
			assertEquals(25, state());
		}
		press(SOFT_RIGHT);
		assertEquals(0, state());
		press(DOWN, SELECT);
		assertEquals(8, state());
		press(SOFT_RIGHT);
		assertEquals(0, state());
	}
}
