import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu (right soft key in play): back, help, settings, parts box, restart and quit. */
public class GameMenuTest extends GameHarness {

	@Test
	public void menuGoesBackToPlayAndOpensHelpAndSettings() {
		StoryPlayTest.newStory();
		press(SOFT_RIGHT);
		// 10 is the in-game menu and 50 is play.
		assertEquals(10, state());
		press(SELECT); // back to the machine
		assertEquals(50, state());
		press(SOFT_RIGHT, DOWN, SELECT);
		assertEquals(25, state());
		press(SOFT_RIGHT);
		assertEquals(10, state());
		press(DOWN, SELECT);
		assertEquals(2, state());
		press(SOFT_RIGHT);
		assertEquals(10, state());
		press(SOFT_RIGHT);
		assertEquals(50, state());
		// Going through help and settings keeps the board: still only the level's part.
		assertEquals(1, num("ObjectGrid", "count"));
	}

	@Test
	public void partsBoxPlacesAPartAndRestartUndoesIt() {
		StoryPlayTest.newStory();
		press(SOFT_RIGHT, DOWN, DOWN, DOWN, DOWN, SELECT);
		assertEquals(12, state());
		press(SELECT, SELECT); // take the part, drop it in the middle
		assertEquals(50, state());
		assertEquals(2, num("ObjectGrid", "count"));
		assertFalse(bool("GameLogic", "dragging"));
		press(SOFT_RIGHT, DOWN, DOWN, DOWN, SELECT);
		// 33 is the restart question; the left soft key confirms it.
		assertEquals(33, state());
		press(SOFT_LEFT);
		assertEquals(50, state());
		assertEquals(1, num("ObjectGrid", "count"));
	}

	@Test
	public void quitLeavesTheLevelForTheMenus() {
		StoryPlayTest.newStory();
		press(SOFT_RIGHT, UP, SELECT); // the last row: main menu
		assertEquals(17, state());
		// Leaving the level empties the board.
		assertEquals(0, num("ObjectGrid", "count"));
		press(SOFT_RIGHT, DOWN, SELECT, SOFT_RIGHT); // main menu -> settings -> back
		// The back key in settings returns to the main menu, state 0.
		assertEquals(0, state());
	}
}
