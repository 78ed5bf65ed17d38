/*
 * Ties the MIDlet lifecycle to the game. The constructor shows a MainCanvas. startApp and
 * showNotify both call prepareToResume, and pauseApp and hideNotify both call prepareToPause. The
 * static paused flag makes each pair act only once until the opposite call runs, so repeated
 * callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet {

	public Mid() {
		Display.getDisplay(this).setCurrent(new MainCanvas(this));
	}

	public static boolean paused = true;

	public static boolean ready = false;

	public synchronized void prepareToResume() {
		if (paused) {
			paused = false;

			if (Game.screenState == 50) {
				GameLogic.pendingSave = 0;
			}

			if (Game.optionFlags[1] && Game.altLayout == false
					&& Game.screenState != 12 && Game.screenState != 10) {
				Sound.play("/theme.mid", true);
			}
		}
	}

	public void startApp() {
		prepareToResume();
	}
	
	public void showNotify() {
		prepareToResume();
	}

	public boolean getPauseState() {
		return paused;
	}

	public synchronized void prepareToPause() {
		if (paused == false) {
			paused = true;
			// A drag still in progress is dropped with removeSelected before the game pauses.
			if (GameLogic.dragging)
				GameLogic.removeSelected();
			Sound.stop();

			// Pausing in screen state 50 switches to state 10 and resets moveStep to 1 with no
			// pending move.
			if (Game.screenState == 50) {
				Game.setState(10);

				GameLogic.pendingMove = false;
				GameLogic.moveStep = 1;

				// pendingSave becomes 1 only when the board was being edited; while the machine runs,
				// it is stopped here.
				if (MainCanvas.inBoard) {
					GameLogic.pendingSave = 1;
				} else {
					MainCanvas.inBoard = true;
					GameLogic.pendingSave = 0;
				}
				Game.selectedIndex = 1;
			}
		}
	}

	public void pauseApp() {
		prepareToPause();
	}
	
	public void hideNotify() {
		prepareToPause();
	}

	public void destroyApp(boolean destroy) {
	}
}
