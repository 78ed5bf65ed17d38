import static org.junit.Assert.*;

import org.junit.Test;

/** The first start: language, sound question, name entry, then the main menu greets the player. */
public class StartupTest extends GameHarness {

	@Test
	public void firstStartAsksLanguageSoundAndNameThenGreetsByName() {
		startFresh();
		// 35 is the language choice, shown on a start with empty record stores.
		assertEquals(35, state());
		press(DOWN, SELECT); // the second language
		assertEquals(1, num("Game", "languageIndex"));
		assertEquals("17_Spielen", ((String[][]) get("Game", "menuText"))[0][0]);
		assertEquals(55, state());
		press(SOFT_LEFT); // yes: sound and music on
		assertTrue(((boolean[]) get("Game", "optionFlags"))[1]);
		assertEquals(7, state());
		// 50 and 54 are the character codes of keys 2 and 6.
		press(50, 50, 54, 54, 54, 50, 50); // multi-tap: 2 2 -> B, 6 6 6 -> o, 2 2 -> b
		assertEquals("Bob", get("Game", "playerName"));
		press(SELECT);
		assertEquals(0, state());
		assertTrue(((String) get("Game", "greetingLine")).contains("Bob"));

		start(); // a later start asks only the sound question, then greets the saved name
		// The name and language are saved, so only the sound question (55) is asked again.
		assertEquals(55, state());
		press(SOFT_RIGHT);
		assertEquals(0, state());
		assertTrue(((String) get("Game", "greetingLine")).contains("Bob"));
		assertEquals("17_Spielen", ((String[][]) get("Game", "menuText"))[0][0]);
	}
}
