import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and main loop: a full-screen canvas whose thread loads the game, then runs one
 * frame every 50 ms. Keys go to Game, the board (state 50) is drawn here and every other screen by
 * Game.paintScreen.
 */
public final class MainCanvas extends Canvas implements Runnable {

	/** True while the board may be edited; false while the machine runs. */
	public static boolean inBoard = true;
	public static boolean redrawNeeded = false;
	public static boolean playActive = false;
	public static int menuCursor = 0;
	public static boolean dialogOpen = false;
	public static boolean objectsMenuShown = false;
	public static int frameCount = 0;
	/** Frames for which the goal has held while the machine runs. */
	public static int winCounter = 0;
	public static Image levelBackground;
	public static Image menuImage;

	private Mid midlet;

	public MainCanvas(Mid midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		Sound.setDisplay(Display.getDisplay(midlet));
		new Thread(this).start();
	}

	public void run() {
		// Three splash images, each held 700 ms, about 2.1 s in all.
		for (int splash = 1; splash <= 3; splash++) {
			Game.loadSplash(splash);
			repaint();
			serviceRepaints();
			pause(700);
		}
		Game.clearSplash();
		// Loading holds the canvas lock that paint and keyPressed also take. Mid.ready is set
		// last, so neither acts on a half-loaded game.
		synchronized (this) {
			GlyphFont.loadAllFonts();
			Game.loadAssets();
			Game.loadSplash(0);
			// The language is asked on the very first start, then the sound question.
			Game.setState(Game.startNewGame ? 35 : 55);
			Game.selectedIndex = 1;
			Mid.ready = true;
		}
		while (true) {
			synchronized (this) {
				frameCount++;
				// State 51 ends the application from the game thread.
				if (Game.screenState == 51) {
					midlet.notifyDestroyed();
					return;
				}
				GameLogic.applyPendingSave();
				playActive = inBoard;
				if (Game.screenState == 50) {
					if (GameLogic.pendingMove) {
						GameLogic.moveSelected();
					}
					// While the machine runs the parts keep their places, and the level's rules judge the
					// board; the workshop has no win screen.
					if (!inBoard && !GameLogic.editorMode && GameLogic.isGoalMet()) {
						// The goal must hold for 15 frames in a row, since any miss resets the
						// count; that is at least 750 ms at 50 ms per frame. The == test fires
						// once.
						if (++winCounter == 15) {
							inBoard = true;
							Sound.stop();
							Game.setTalkCase(-1);
							Game.setState(56);
						}
					} else {
						winCounter = 0;
					}
				}
			}
			// Painting is requested outside the lock: paint is synchronized on this canvas, and
			// serviceRepaints waits for it to finish.
			repaint();
			serviceRepaints();
			pause(50);
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	protected synchronized void paint(Graphics g) {
		// The whole screen is cleared to black first; drawing is then clipped to the 240x300 game
		// area.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setClip(0, 0, 240, 300);
		if (!Mid.ready) {
			if (menuImage != null) {
				g.drawImage(menuImage, 0, 0, 20);
			}
			return;
		}
		if (Game.screenState != 50) {
			Game.paintScreen(g);
			return;
		}
		g.drawImage(levelBackground, 0, 0, 20);
		for (int index = 0; index < ObjectGrid.count; index++) {
			short id = ObjectGrid.ids[index];
			int sprite = ObjectGrid.attributes[id][9];
			// Field 27 shifts only the sprite, not the object's position.
			SpriteCatalog.setPosition(sprite, ObjectGrid.getX(id) + ObjectGrid.attributes[id][27], ObjectGrid.getY(id));
			SpriteCatalog.update(sprite);
			SpriteCatalog.draw(g, sprite);
		}
		GameLogic.drawBoard(g);
		if (Game.talkCase != -1) {
			Game.drawTalkBox(g);
		}
		Game.drawSoftKeys(g);
	}

	protected synchronized void keyPressed(int keyCode) {
		if (Mid.ready) {
			Game.setKeyFlag(keyCode, true);
			Game.handleKeyAction(keyCode);
		}
	}

	protected void keyRepeated(int keyCode) {
		// A held key repeats as a fresh press.
		keyPressed(keyCode);
	}

	protected synchronized void keyReleased(int keyCode) {
		Game.setKeyFlag(keyCode, false);
		// The release of the key that started a level ends the start-up guard, so '5' and select
		// work in play from the next press on.
		Game.inGame = false;
	}

	protected void showNotify() {
		midlet.prepareToResume();
	}

	protected void hideNotify() {
		midlet.prepareToPause();
	}

	/** Empties the board and the level's sprites, and stops the machine. */
	public static void resetLevel() {
		// collect may also remove attached pieces and link objects, so the loop takes ids[0] until
		// nothing is left.
		while (ObjectGrid.count != 0) {
			ObjectGrid.collect(ObjectGrid.ids[0]);
		}
		// The board is empty by now, so every sprite slot is freed.
		SpriteCatalog.clearAll();
		inBoard = true;
		winCounter = 0;
		GameLogic.pendingSave = -1;
		GameLogic.pendingMove = false;
		GameLogic.moveStep = 1;
		GameLogic.cancelLink();
	}
}
