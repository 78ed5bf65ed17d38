import static org.junit.Assert.*;

import org.junit.Test;

/** Settings from the main menu: options and the language are switched and kept across a restart. */
public class SettingsTest extends GameHarness {

	@Test
	public void optionsAndLanguageAreSwitchedAndKeptAcrossARestart() {
		startFresh();
		press(SELECT, SOFT_RIGHT, SELECT); // English, no sound, no name
		press(DOWN, SELECT);
		assertEquals(2, state());
		press(DOWN, DOWN, RIGHT); // row 3 (hints) off
		press(DOWN, LEFT); // row 4 (locked parts) off
		press(DOWN, DOWN, SELECT); // row 6: the next language
		// Row 0 of the menu texts switches with the language.
		assertEquals("17_Spielen", ((String[][]) get("Game", "menuText"))[0][0]);
		press(SOFT_RIGHT);
		assertEquals(0, state());

		// A second start reads the settings back from the record stores under user.home.
		start();
		assertEquals(1, num("Game", "languageIndex"));
		assertEquals("17_Spielen", ((String[][]) get("Game", "menuText"))[0][0]);
		boolean[] flags = (boolean[]) get("Game", "optionFlags");
		assertFalse(flags[2]);
		assertFalse(flags[3]);
		// Rows not switched keep their flag on.
		assertTrue(flags[4]);
	}
}
