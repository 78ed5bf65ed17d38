import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The host pausing and resuming the MIDlet, and Exit from the main menu. */
public class LifecycleTest extends GameHarness {

	@Test
	public void pauseInPlayOpensTheMenuAndPlayGoesOnAfterResume() throws Exception {
		StoryPlayTest.newStory();
		MIDletBridge.getMIDletAccess().pauseApp();
		frames(2);
		assertEquals(10, state());
		MIDletBridge.getMIDletAccess().startApp();
		press(SELECT);
		assertEquals(50, state());
		assertEquals(1, num("ObjectGrid", "count"));
		MIDletBridge.getMIDletAccess().pauseApp(); // resumed, so a second pause acts again
		frames(2);
		assertEquals(10, state());
	}

	@Test
	public void exitAfterConfirmEndsTheMidlet() throws Exception {
		startFresh();
		press(SELECT, SOFT_RIGHT, SELECT, UP, SELECT); // main menu -> exit
		assertEquals(3, state());
		press(SOFT_RIGHT);
		assertEquals(0, state());
		press(SELECT);
		assertEquals(3, state());
		Object mid = MIDletBridge.getCurrentMIDlet();
		// Taken before the MIDlet ends, because type() goes through the current MIDlet's loader,
		// and that loader changes.
		Field screen = type("Game").getDeclaredField("screenState");
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(SOFT_LEFT); // the host ends it: no key release
		Object now = mid;
		// At most 100 × 20 ms. Null means no MIDlet is current yet.
		for (int i = 0; i < 100 && (now == mid || now == null); i++) { // until the host's launcher is up
			sleep(20);
			now = MIDletBridge.getCurrentMIDlet();
		}
		// 51 is the state the game leaves as it ends.
		assertEquals(51, screen.get(null));
		assertNotSame(mid, now);
	}
}
