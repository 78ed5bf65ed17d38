/*
 * Runs the menus, dialogs, text pages and robot talk boxes around the puzzle play of a MIDP game,
 * all as static state in one class. A caller records key presses with setKeyFlag, then
 * handleKeyAction reads those flags and the raw key code, changes GameLogic and ObjectGrid flags,
 * and moves screenState on through setState. paintScreen draws whatever screenState names on each
 * frame, and state 50 hands its keys to GameLogic.handleKey. loadAssets has to run before the
 * first paint, because the painters draw backgroundImage, buttonsImage, arrowImages and the gear
 * and clock frames directly. Talk boxes are chosen with setTalkCase and drawn frame by frame by
 * drawTalkBox.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All members are static, so every screen reads and writes the same single copy of this state.
 */
public final class Game {
	/**
	 * True until a name is confirmed in state 7; the '#' key on the main menu sets it again, and
	 * states 35 and 55 read it to send the player to name entry instead of the main menu.
	 */
	public static boolean isFirstRun = true;
	/**
	 * Lets the idle timer in drawNameField move the cursor on once; updateNameInput sets it back
	 * to true on every key.
	 */
	private static boolean cursorVisible = true;
	/**
	 * slideActive, slideForward and slideStep drive the three-frame move of the selection arrows
	 * that moveSelection starts; forward means the selection went down, so the arrows start on the
	 * row above.
	 */
	private static boolean slideActive = false;
	private static boolean slideForward = true;
	/**
	 * Records whether drawTalkBox drew a box over the win screen on the last frame.
	 */
	public static boolean winScreenDrawn = false;
	/**
	 * Highlighted row of the current list. In titled lists row 0 is the title, so rows start at 1;
	 * the saved puzzle list and tier lists (52, 57 to 60) use absolute indexes starting at 0 or at
	 * the tier's first level.
	 */
	public static int selectedIndex = 0;
	/**
	 * Row last opened in the saved puzzle list, restored when leaving a saved puzzle through the
	 * in-game menu.
	 */
	private static int savedSelection = 0;
	/**
	 * Number of the current screen. Both paintScreen and handleKeyAction switch on it, and menu
	 * entries carry their target number before the first underscore.
	 */
	public static int screenState = 0;
	/**
	 * Position in nameChars that the next tap writes, from 0 to nameLength - 1.
	 */
	public static int nameCursor = 0;
	/**
	 * Object type taken from the objects grid in state 12, kept until it is spawned or turned into
	 * a link mode.
	 */
	private static int pendingType = -1;
	/**
	 * Index of the open level: into levelNames in bonus mode, into savedNames for a saved puzzle.
	 */
	public static int levelIndex = 0;
	/**
	 * Line of a multi-step talk now showing; drawTalkBox ends the talk once it reaches
	 * talkLineCount.
	 */
	public static int talkStep = 0;
	/**
	 * Selected item in the objects grid, counted over the entries the grid shows, not over all of
	 * starInventory.
	 */
	public static int goalIndex = 0;
	public static boolean inGame = false;
	/**
	 * Row picked in the last menu, used to put the cursor back when leaving the workshop screens
	 * 54 and 71.
	 */
	private static int lastSelection = 0;
	/**
	 * Number of entries the objects grid shows: all of starInventory in editor mode, otherwise
	 * those with a nonzero count. It is counted when state 12 is opened from the in-game menu.
	 */
	public static int starCount = 0;
	/**
	 * Taps on the current number key, from 1 to its group size; 0 means the cursor position has
	 * had no tap yet.
	 */
	private static int tapCount = 0;
	/**
	 * One frame index, 0 to 3, shared by the gear and clock animations, so both always show the
	 * same frame.
	 */
	private static int gearFrame = 0;
	/**
	 * Frames since the last key in name entry; drawNameField moves the cursor on when it reaches
	 * 48.
	 */
	private static int blinkTimer = 0;
	/**
	 * Key code of the previous tap, so that a different key starts a new character.
	 */
	private static int lastKey = 0;
	private static int slideStep = 0;
	public static String lastMessage = "";
	/**
	 * Set while a menu is shown over a level; it switches the layout values (gameMenuTop and the
	 * rest) and moves titles from y 63 to y 66.
	 */
	public static boolean altLayout = false;
	/**
	 * True while the objects grid or a part page is opened from inside a level, so back leads to
	 * play state 50.
	 */
	public static boolean playingLevel = false;
	/**
	 * Sprite type of the part page, parsed from the chosen part list entry.
	 */
	static int iconIndex = -1;
	/**
	 * Both scroll flags are set by each painter from what it drew and read by drawScrollArrows and
	 * by the key handlers, so a scroll key only works once a frame has been painted.
	 */
	private static boolean scrollUpAvailable = false;
	private static boolean scrollDownAvailable = false;
	/**
	 * Index into iconNames; every change to it is followed by GlyphFont.loadMenuStrings.
	 */
	public static int languageIndex = 0;
	/**
	 * Scroll position whose unit depends on the screen: wrapped lines on help and part pages, rows
	 * of three cells in the objects grid, whole lines on the controls page.
	 */
	public static int scrollOffset = 0;
	/**
	 * Handle from SpriteCatalog.create for the part page sprite; released on back in state 4.
	 */
	private static int spriteIndex = 0;
	/**
	 * True while currentName matches a saved puzzle; it shows the warning text and blocks saving
	 * in state 19.
	 */
	private static boolean nameTaken = false;
	/**
	 * Copy of optionFlags taken when the settings screen opens.
	 */
	private static boolean[] savedOptions = new boolean[5];
	/**
	 * Five settings shown as yes or no in state 2. Index 1 gates every Sound.play of track 4,
	 * index 2 gates the hint talks checked in drawTalkBox, and index 3 is cleared after the last
	 * level of tier one in story mode.
	 */
	public static boolean[] optionFlags = { false, false, true, true, true };
	/**
	 * Each entry is a pair: [i][0] is an object type and [i][1] the count left. The counts for the
	 * two link types live in slots lockedSlotA and lockedSlotB.
	 */
	public static short[][] starInventory;
	/**
	 * Set when a saved puzzle is opened in the editor with '*', so saving writes it back under its
	 * old name without asking.
	 */
	public static boolean editingSavedPuzzle = false;
	/**
	 * Cleared once a language has been chosen in state 35.
	 */
	public static boolean startNewGame = true;
	/**
	 * Takes the yes or no answer of the sound question in state 55.
	 */
	public static boolean startLevelFromMenu = false;
	/**
	 * Workshop background, 0 to 11, loaded from /bgr/<index>.png.
	 */
	public static int backgroundIndex = 0;
	/**
	 * Most characters an entered name may have; nameChars is sized from it.
	 */
	private static int nameLength = 8;
	/**
	 * lockedSlotA is the inventory slot used up when type 17 is picked (link mode B) and refunded
	 * if the grid reopens in that mode; lockedSlotB does the same for type 18 and link mode A.
	 */
	static int lockedSlotA = 26;
	static int lockedSlotB = 27;
	public static long startTime = 0L;
	/**
	 * Number of valid names at the front of savedNames.
	 */
	static int savedCount = 0;
	static int tempCounter = 0;
	/**
	 * Names of saved puzzles; each one is also the RecordStore name that '#' deletes in state 52.
	 */
	static String[] savedNames = new String[50];
	/**
	 * Set while a level picked from a tier list is played, so winning or quitting returns to that
	 * tier list.
	 */
	public static boolean bonusMode = false;
	/**
	 * Titles of the built-in levels, indexed by level number.
	 */
	static String[] levelNames;
	static int[] levelOrder;
	static String[] savedLevelTitles = new String[50];
	/**
	 * Both patterns must be the same length, because jitterPhase indexes both.
	 */
	private static byte[] jitterX = { 1, 1, 0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 0, 1, 1, 0, 1, 0, 1 };
	private static byte[] jitterY = { 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1 };
	private static byte jitterPhase = 0;
	/**
	 * Number of unlocked levels, from 1 up to totalLevels. The tier lists show entries up to it,
	 * and the workshop opens only above the first three tiers (45).
	 */
	public static int maxLevelReached = 1;
	/**
	 * Levels per tier; four tiers of 15 make totalLevels 60, and each tier has its own list
	 * screen, 57 to 60.
	 */
	public static int tierOneSize = 15;
	private static int tierTwoSize = 15;
	private static int tierThreeSize = 15;
	private static int tierFourSize = 15;
	/**
	 * Worked out once when the class initialises, so changing a tier size later leaves it as it
	 * was.
	 */
	private static int totalLevels = tierOneSize + tierTwoSize + tierThreeSize + tierFourSize;
	/**
	 * The name being typed: '?' at position 0 marks an empty name and '_' marks unused places,
	 * which are left out when the text is built.
	 */
	private static char[] nameChars = new char[nameLength];
	/**
	 * "?" means no name has been entered yet; drawMenu then puts greetingParts[3] in the greeting
	 * instead.
	 */
	public static String playerName = "?";
	/**
	 * Name for the puzzle being saved in state 19, or the title of the level that was opened.
	 */
	public static String currentName = "?";
	/**
	 * Text pages indexed by screen number; row 0 of each page is its title and the other rows are
	 * entries or body text.
	 */
	public static String[][] menuText;
	public static String[] yesNoLabels;
	public static String[] greetingParts;
	public static String[] objectNames;
	public static String[] helpTexts;
	public static String[] iconNames;
	public static String[] mainMenuItems;
	public static String[] objectsTitle;
	public static String[] robotTalkTexts;
	public static String[] detailTexts;
	public static String[] keyHelpLines;
	public static String[] introTalkLines;
	public static String[] playMenuItems;
	public static String[] pauseItems;
	public static String[] nameItems;
	public static String[] communityItems;
	public static String[] communityAboutItems;
	public static String[] helpPages;
	public static String[] hintItems;
	public static String[] objectiveItems;
	public static String[] helpMenuItems;
	public static String[] levelItems;
	public static String[] goalObjectNames;
	public static String[] goalQualifiers;
	public static String[] globalsItems;
	public static String[] actionItems;
	public static String[] controlItems;
	public static String[] newStoryItems;
	public static String[] languageMenuItems;
	public static String[] hintTalkTexts;
	public static String[] tutorialTalkTexts;
	/**
	 * Key flags set by setKeyFlag; any key release clears all of them at once.
	 */
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean softKeyPressed;
	public static boolean fireKeyPressed;
	public static boolean backKeyPressed;

	/**
	 * Loads each image only while its field is still null, then the saved game and the menu
	 * strings, then eight frames from /amenu.dat: entries 0 to 3 become gear frames and 4 to 7
	 * clock frames. A failed frame is logged and leaves its array slot null. The gc calls request
	 * a collection between the large loads.
	 */
	public static void loadAssets() {
		resetNameInput();
		GameLogic.initStats();
		if (actIconsImage == null) {
			actIconsImage = loadImage("/act_icons.png");
		}
		if (backgroundImage == null) {
			backgroundImage = loadImage("/bg.png");
		}
		if (winImage == null) {
			winImage = loadImage("/winscreen.png");
		}
		if (pointerImage == null) {
			pointerImage = loadImage("/pointers.png");
		}
		if (robotImage == null) {
			robotImage = loadImage("/robots.png");
		}
		if (buttonsImage == null) {
			buttonsImage = loadImage("/buttons.png");
		}
		if (robotImage2 == null) {
			robotImage2 = loadImage("/robots2.png");
		}
		GameLogic.loadGame();
		GlyphFont.loadMenuStrings();
		arrowImages = new Image[12];
		gearImages = new Image[4];
		clockImages = new Image[4];
		ResourceLoader.openArchive("/amenu.dat", 0);
		for (int imageIndex = 0; imageIndex < 8; imageIndex++) {
			ResourceLoader.openEntry(new StringBuffer().append("/").append(imageIndex).append(".png").toString());
			byte[] bytes;
			// The buffer is sized to the current archive entry before read fills it.
			ResourceLoader.read(bytes = new byte[ResourceLoader.getEntrySize()]);
			if (imageIndex < 4) {
				try {
					gearImages[imageIndex] = Image.createImage(bytes, 0, bytes.length);
				} catch (Exception loadError) {
					System.err.println("not loaded gear");
					loadError.printStackTrace();
				}
			} else {
				try {
					clockImages[imageIndex - 4] = Image.createImage(bytes, 0, bytes.length);
				} catch (Exception loadError) {
					System.err.println("not loaded clock");
					loadError.printStackTrace();
				}
			}
		}
		System.gc();
		// Fills arrowImages from the /arrows set; the code uses 0 and 1 as side arrows, 2 and 3 as
		// scroll arrows and 4 and 5 as talk box pointers.
		GlyphFont.loadImageSet("/arrows", new byte[12], arrowImages, 0);
		System.gc();
	}

	/**
	 * Type 1, 2 or 3 picks its own file and any other value /menu.png; the result goes to
	 * MainCanvas.menuImage, which the menu background draws.
	 */
	public static void loadSplash(int splashType) {
		String splashPath = "/menu.png";
		switch (splashType) {
		case 1:
			splashPath = "/logo.png";
			break;
		case 2:
			splashPath = "/gf_logo.png";
			break;
		case 3:
			splashPath = "/splash.png";
			break;
		default:
		}
		MainCanvas.menuImage = loadImage(splashPath);
		Log.debug(new StringBuffer().append("Can.iMenu = ").append(splashPath).toString());
	}

	/**
	 * Drops the splash reference so its memory can be collected.
	 */
	public static void clearSplash() {
		MainCanvas.menuImage = null;
		System.gc();
	}

	/**
	 * Draws one frame: background first, then the screen for screenState. In a level (altLayout,
	 * playingLevel or win state 56) it draws the level background and the centered panel, except
	 * that 54 draws its own background and 56 has no panel; on menus it draws the splash and moves
	 * the gear and clock on one frame per call.
	 */
	public static void paintScreen(Graphics graphics) {
		// A player named "Amoeba" has maxLevelReached forced to 60 on every paint, and the win
		// screen also leaves it unchanged for that name.
		if (playerName.equals("Amoeba")) {
			maxLevelReached = 60;
		}
		if (altLayout || playingLevel || screenState == 56) {
			if (screenState != 54) {
				graphics.drawImage(MainCanvas.levelBackground, 0, 0, 0);
			}
			if (screenState != 56 && screenState != 54) {
				graphics.drawImage(backgroundImage, (240 - backgroundImage.getWidth()) / 2, 50, 20);
			}
		} else {
			if (MainCanvas.menuImage != null) {
				graphics.drawImage(MainCanvas.menuImage, 0, 0, 20);
			}
			// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT in MIDP Graphics, so the gear
			// sits in the bottom left and the clock in the bottom right corner above y 300.
			graphics.drawImage(gearImages[gearFrame], 0, 300, 36);
			graphics.drawImage(clockImages[gearFrame], 240, 300, 40);
			if (++gearFrame == 4) {
				gearFrame = 0;
			}
		}
		switch (screenState) {
		case 0:
			drawMenu(graphics, menuText[0], true);
			drawSoftKeyBar(graphics, 0, 2);
			return;
		case 1:
			drawPartsList(graphics, menuText[1]);
			drawSoftKeyBar(graphics, 0, 2);
			return;
		// Settings: rows 1 to 5 append yes or no from optionFlags[row - 1], and row 6 appends the
		// language name, which is the part of iconNames[languageIndex] after its first underscore.
		case 2: {
			GlyphFont.drawScrollingString(menuText[2][0], graphics, 0, (altLayout ? 66 : 63), 2, true, true, 1);
			String[] lines;
			(lines = new String[menuText[2].length])[0] = menuText[2][0];
			for (int idx = 1; idx < menuText[2].length; idx++) {
				if (idx - 1 < optionFlags.length) {
					lines[idx] = new StringBuffer().append(menuText[2][idx]).append(": ")
							.append((optionFlags[idx - 1] ? yesNoLabels[0] : yesNoLabels[1])).toString();
				}
				if (idx - 1 == 5) {
					int underscore = iconNames[languageIndex].indexOf(95);
					lines[idx] = new StringBuffer().append(menuText[2][idx]).append(": ")
							.append(iconNames[languageIndex].substring(underscore + 1)).toString();
				}
			}
			int top = (altLayout ? Layout.gameMenuTop : Layout.menuTop);
			// Centers the rows between top and a bottom margin of 62 px on menus or 40 px in a
			// level.
			int startY = (300 - top - lines.length * GlyphFont.mediumLineHeight - (altLayout ? 40 : 62)) / 2 + top;
			// In a level the last row, the language, is left out, matching the shorter range
			// handleKeyAction gives moveSelection there.
			for (int row = 1; row < (altLayout ? lines.length - 1 : lines.length); row++) {
				if (row == selectedIndex) {
					drawScrollingItem(graphics, lines, row, 1, startY - GlyphFont.mediumLineHeight);
				}
				GlyphFont.drawScrollingString(lines[row], graphics, 0,
						startY + GlyphFont.mediumLineHeight * (row - 1), 1, row == selectedIndex, false, 0);
			}
			drawSoftKeyBar(graphics, 0, 2);
			return;
		}
		case 3:
			drawInfoText(graphics, menuText[3], 1);
			drawSoftKeyBar(graphics, 0, 3);
			return;
		case 4:
			drawPartPage(graphics);
			return;
		case 7:
			drawNameField(graphics, playerName, objectNames);
			return;
		case 8:
			drawScrollingText(graphics, helpTexts);
			drawSoftKeyBar(graphics, 8, 2);
			return;
		case 10:
			drawMenu(graphics, mainMenuItems, false);
			return;
		case 12:
			drawInventoryGrid(graphics);
			return;
		case 14:
			drawControlsText(graphics);
			drawSoftKeyBar(graphics, 8, 2);
			return;
		case 17:
			// At level 0 the Continue entry (row 1) is left out, so the list is one shorter.
			if (GameLogic.currentLevel == 0) {
				(currentListItems = new String[playMenuItems.length - 1])[0] = playMenuItems[0];
				for (int idx = 2; idx < playMenuItems.length; idx++) {
					currentListItems[idx - 1] = playMenuItems[idx];
				}
			} else {
				currentListItems = playMenuItems;
			}
			drawMenu(graphics, currentListItems, false);
			drawSoftKeyBar(graphics, 0, 2);
			return;
		// With goals defined the save prompt text (pauseItems) is shown, without goals the
		// objective text.
		case 18:
			if (GameLogic.hasAnyGoalTarget()) {
				drawInfoText(graphics, pauseItems, 1);
				return;
			}
			drawInfoText(graphics, objectiveItems, 0);
			return;
		case 19:
			drawNameField(graphics, currentName, nameItems);
			return;
		case 20:
			drawMenu(graphics, communityItems, false);
			drawSoftKeyBar(graphics, 0, 2);
			return;
		case 21:
			drawInfoText(graphics, communityAboutItems, 1);
			drawSoftKeyBar(graphics, 8, 2);
			return;
		case 22:
			drawInfoText(graphics, helpPages, 1);
			drawSoftKeyBar(graphics, 0, 2);
			return;
		case 23:
			drawInfoText(graphics, hintItems, 1);
			drawSoftKeyBar(graphics, 8, 2);
			return;
		case 25:
			drawMenu(graphics, helpMenuItems, false);
			drawSoftKeyBar(graphics, 0, 2);
			return;
		case 26:
			drawMenu(graphics, levelItems, false);
			drawSoftKeyBar(graphics, 0, 2);
			return;
		case 31:
			drawInfoText(graphics, globalsItems, 1);
			drawSoftKeyBar(graphics, 8, 2);
			return;
		case 32:
			drawHelpText(graphics, actionItems);
			drawSoftKeyBar(graphics, 8, 2);
			return;
		case 33:
			drawInfoText(graphics, controlItems, 1);
			drawSoftKeyBar(graphics, 0, 2);
			return;
		// The new story text is drawn only when state 17 did not start the story at once, that is
		// when the current level is above 0 or every level is reached.
		case 34:
			if (GameLogic.currentLevel == 0 && maxLevelReached != totalLevels) {
				break;
			}
			GlyphFont.drawScrollingString(newStoryItems[0], graphics, 0, 63, 2, true, false, 1);
			// gap centers the three medium lines under the large title in the 238 px above the
			// soft keys.
			int gap = (238 - 3 * GlyphFont.mediumLineHeight - 63 - GlyphFont.largeLineHeight) / 2;
			GlyphFont.drawScrollingString(newStoryItems[1], graphics, 0,
					63 + GlyphFont.largeLineHeight + gap, 1, true, false, 2);
			GlyphFont.drawScrollingString(newStoryItems[2], graphics, 0,
					63 + GlyphFont.largeLineHeight + gap + GlyphFont.mediumLineHeight, 1, true, false, 3);
			GlyphFont.drawScrollingString(newStoryItems[3], graphics, 0,
					63 + GlyphFont.largeLineHeight + gap + 2 * GlyphFont.mediumLineHeight, 1, true, false, 4);
			drawSoftKeyBar(graphics, 0, 3);
			return;
		case 35:
			drawMenu(graphics, languageMenuItems, false);
			drawSoftKeyBar(graphics, 0, 8);
			return;
		case 40:
			drawHelpText(graphics, detailTexts);
			drawSoftKeyBar(graphics, 8, 2);
			break;
		case 52:
			drawPagedMenu(graphics, savedNames, 0, savedCount);
			if (savedCount != 0) {
				drawSoftKeyBar(graphics, 0, 2);
				return;
			}
			drawSoftKeyBar(graphics, 8, 2);
			return;
		case 54:
			drawHelloScreen(graphics);
			return;
		case 55:
			GlyphFont.drawScrollingString(yesNoLabels[3], graphics, 0,
					63 + (175 - GlyphFont.mediumLineHeight) / 2 - GlyphFont.mediumLineHeight, 1, true, false, 1);
			GlyphFont.drawScrollingString(yesNoLabels[4], graphics, 0,
					63 + (175 - GlyphFont.mediumLineHeight) / 2, 1, true, false, 2);
			drawSoftKeyBar(graphics, 0, 3);
			return;
		// The win image is centered on the screen; winScreenDrawn records whether a talk box was
		// drawn over it.
		case 56: {
			drawSoftKeyBar(graphics, 0, 6);
			graphics.drawImage(winImage, (240 - winImage.getWidth()) / 2, (300 - winImage.getHeight()) / 2, 20);
			if (talkCase != -1) {
				winScreenDrawn = drawTalkBox(graphics);
			}
			return;
		}
		// Each tier list shows only unlocked levels. With maxLevelReached 20, tier one lists 15
		// levels from 0, tier two lists 5 from level 15, and tiers three and four are empty and
		// get a blank left soft key.
		case 57:
			drawPagedMenu(graphics, levelNames, 0, (maxLevelReached > tierOneSize ? tierOneSize : maxLevelReached));
			drawSoftKeyBar(graphics, 0, 2);
			return;
		case 58:
			drawPagedMenu(graphics, levelNames, tierOneSize,
					(maxLevelReached > tierOneSize ? maxLevelReached - tierOneSize : 0));
			if (maxLevelReached > tierOneSize) {
				drawSoftKeyBar(graphics, 0, 2);
				return;
			}
			drawSoftKeyBar(graphics, 8, 2);
			return;
		case 59:
			drawPagedMenu(graphics, levelNames, tierTwoSize + tierOneSize,
					(maxLevelReached > tierOneSize + tierTwoSize
							? maxLevelReached - tierOneSize - tierTwoSize : 0));
			if (maxLevelReached > tierOneSize + tierTwoSize) {
				drawSoftKeyBar(graphics, 0, 2);
				return;
			}
			drawSoftKeyBar(graphics, 8, 2);
			return;
		case 60:
			drawPagedMenu(graphics, levelNames, tierThreeSize + tierTwoSize + tierOneSize,
					(maxLevelReached > tierOneSize + tierTwoSize + tierThreeSize
							? maxLevelReached - tierOneSize - tierTwoSize - tierThreeSize : 0));
			if (maxLevelReached > tierOneSize + tierTwoSize + tierThreeSize) {
				drawSoftKeyBar(graphics, 0, 2);
				return;
			}
			drawSoftKeyBar(graphics, 8, 2);
			return;
		case 71:
			drawWorkshopHello(graphics);
			return;
		default:
		}
	}

	// Menu entries carry their target state as a number before the first underscore.
	public static int parseLeadingInt(String text) {
		// Gives -1 when there is no underscore; a prefix that is not a number makes
		// Integer.parseInt throw NumberFormatException. Example: "12_Objects" gives 12.
		int underscore = text.indexOf(95);
		int result = -1;
		if (underscore != -1) {
			result = Integer.parseInt(text.substring(0, underscore));
		}
		return result;
	}

	/**
	 * Draws a list with the selected row framed by arrows. The main menu has no title row: it
	 * draws a two-line greeting, then rows from 0 in the large font, each shaken by the jitter
	 * patterns. Other menus draw row 0 as title and rows 1 and up as entries.
	 */
	private static void drawMenu(Graphics graphics, String[] lines, boolean isMainMenu) {
		// A '?' as first character means no name was entered, so greetingParts[3] is used where
		// the name would go.
		if (playerName.charAt(0) == '?') {
			greetingLine = new StringBuffer().append(greetingParts[0]).append(" ")
					.append(greetingParts[3]).append(markers[0]).toString();
			welcomeLine = new StringBuffer().append(greetingParts[1]).append(" ")
					.append(greetingParts[3]).append(greetingParts[2]).toString();
		} else {
			greetingLine = new StringBuffer().append(greetingParts[0]).append(" ")
					.append(playerName).append(markers[0]).toString();
			welcomeLine = new StringBuffer().append(greetingParts[1]).append(" ")
					.append(playerName).append(greetingParts[2]).toString();
		}
		int yOffset = 0;
		int xOffset = 0;
		if (isMainMenu) {
			GlyphFont.drawScrollingString(greetingLine, graphics,
					(240 - GlyphFont.measureString(greetingLine, 1, false)) / 2, 63, 1, true, false, 1);
			GlyphFont.drawScrollingString(welcomeLine, graphics,
					(240 - GlyphFont.measureString(welcomeLine, 0, false)) / 2,
					63 + GlyphFont.largeLineHeight, 0, true, false, 2);
		}
		int startY;
		if (!isMainMenu) {
			if (!altLayout && !playingLevel && screenState != 10) {
				GlyphFont.drawScrollingString(lines[0], graphics, 0, 63, 2, true, false, 3);
				// Centers the entries below the title in the 238 px menu area.
				startY = 31 + (238 - (lines.length - 1) * GlyphFont.mediumLineHeight
						- GlyphFont.largeLineHeight) / 2;
			} else {
				GlyphFont.drawScrollingString(lines[0], graphics, 0, 66, 2, true, false, 3);
				int lineY;
				startY = (lineY = 66 + (GlyphFont.largeLineHeight + lineGap))
						+ ((300 - (lines.length - 1) * GlyphFont.mediumLineHeight - 40 - lineY) / 2
								- GlyphFont.largeLineHeight);
			}
		} else {
			startY = Layout.titleOffset + 63;
		}
		// The jitter phase moves on once per drawn row and carries over between frames, so each
		// row gets a new offset every frame; with 19 pattern entries the offsets repeat after 19
		// rows.
		for (int row = (isMainMenu ? 0 : 1); row < lines.length; row++) {
			if (isMainMenu) {
				yOffset = jitterY[jitterPhase];
				xOffset = jitterX[jitterPhase];
				if (++jitterPhase == jitterX.length) {
					jitterPhase = 0;
				}
			}
			if (row == selectedIndex) {
				drawScrollingItem(graphics, lines, row, (isMainMenu ? 2 : 1), startY);
			}
			GlyphFont.drawScrollingString(lines[row], graphics, xOffset,
					startY + yOffset + row * (0 + (isMainMenu ? GlyphFont.largeLineHeight : GlyphFont.mediumLineHeight)),
					(isMainMenu ? 2 : 1), row == selectedIndex, true, 0);
		}
		// The language menu draws its own soft keys in paintScreen.
		if (screenState != 35) {
			drawSoftKeyBar(graphics, 0, 2);
		}
	}

	/**
	 * While a slide runs, the arrows start on the neighbour row the selection came from and move
	 * one third of a line per frame; after three frames slideActive is cleared and later frames
	 * draw them on the row itself.
	 */
	private static void drawScrollingItem(Graphics graphics, String[] lines, int index, int type, int y) {
		int lineHeight = GlyphFont.getLineHeight(type);
		if (slideActive) {
			if (slideForward) {
				drawSlidingPair(graphics, lines[(index - 1)], lines[index], y + lineHeight * (index - 1), slideForward,
						type, slideStep);
			} else {
				drawSlidingPair(graphics, lines[(index + 1)], lines[index], y + lineHeight * (index + 1), slideForward,
						type, slideStep);
			}
			if (++slideStep == 3) {
				slideActive = false;
				slideStep = 0;
				return;
			}
		} else {
			drawArrowsAround(graphics, lines[index], 0, y + lineHeight * index, type);
		}
	}

	/**
	 * Draws the title, then lines[1] wrapped to 151 px, from line scrollOffset on while two more
	 * lines still fit, and sets the scroll flags from whether lines remain above or below.
	 */
	private static void drawHelpText(Graphics graphics, String[] lines) {
		Layout.wrapWidth = 151;
		int startY = (altLayout ? 66 : 63);
		GlyphFont.drawScrollingString(lines[0], graphics, 0, startY, 2, true, false, 1);
		String[] wrapped = GlyphFont.wrapText(lines[1], 0, Layout.wrapWidth);
		int top = (altLayout ? Layout.gameMenuTop : Layout.menuTop);
		int bottom = (altLayout ? Layout.gameMenuHeight : Layout.menuHeight);
		int used = 0;
		drawScrollArrows(graphics, top, bottom + 1);
		int lineBudget = 2 * GlyphFont.smallLineHeight;
		int wrapIndex;
		// used grows by one small line per drawn line, and the loop stops once used plus two line
		// heights reaches bottom, so the last two lines of the area stay empty.
		for (wrapIndex = scrollOffset; (wrapIndex < wrapped.length) && (used + lineBudget < bottom); used +=
				GlyphFont.smallLineHeight, wrapIndex++) {
			GlyphFont.drawString(wrapped[wrapIndex], graphics,
					(altLayout ? Layout.gameMenuLeft : 47),
					top + (GlyphFont.smallLineHeight + 1) * (wrapIndex - scrollOffset)
							+ arrowImages[3].getHeight(), 0);
		}
		if (wrapIndex < wrapped.length) {
			scrollDownAvailable = true;
		} else {
			scrollDownAvailable = false;
		}
		if (scrollOffset > 0) {
			scrollUpAvailable = true;
		} else {
			scrollUpAvailable = false;
		}
		Layout.wrapWidth = 151;
	}

	/**
	 * Places arrow 0 left and arrow 1 right of the text centered in 240 px, with the text width
	 * capped at 160; xOffset pushes both outward and arrowPad centers them on the line.
	 */
	private static void drawArrowsAround(Graphics graphics, String text, int xOffset, int y, int type) {
		int arrowPad = GlyphFont.getLineHeight(type) / 2 - 6;
		int width;
		if ((width = GlyphFont.measureString(text, type, true)) > 160) {
			width = 160;
		}
		graphics.drawImage(arrowImages[0], (240 - width) / 2 - xOffset - Layout.arrowGap, y + arrowPad, 24);
		graphics.drawImage(arrowImages[1], (width + 240) / 2 + xOffset + Layout.arrowGap, y + arrowPad, 20);
	}

	/**
	 * Only the arrows move, from the row of first toward the row of second. Each step moves y by a
	 * third of the line height and changes the gap on each side by a sixth of the width
	 * difference. Example: first 100 px, second 160 px, step 2: offsetX is 10, so each arrow sits
	 * 20 px further out, two thirds of the 30 px needed.
	 */
	private static void drawSlidingPair(Graphics graphics, String first, String second, int y, boolean forward,
			int type, int step) {
		int lineHeight = GlyphFont.getLineHeight(type) / 3;
		GlyphFont.resetScroll(0);
		int firstWidth = GlyphFont.measureString(first, type, true);
		int secondWidth = GlyphFont.measureString(second, type, true);
		if (firstWidth > 160) {
			firstWidth = 160;
		}
		if (secondWidth > 160) {
			secondWidth = 160;
		}
		int offsetX = -(firstWidth - secondWidth) / 6;
		if (forward) {
			drawArrowsAround(graphics, first, step * offsetX, y + step * lineHeight, type);
			return;
		}
		drawArrowsAround(graphics, first, step * offsetX, y - step * lineHeight, type);
	}

	/**
	 * Scrolls so that once the selection passes the window it is the last visible row. Example: 5
	 * rows fit and selectedIndex is 7, so firstVisible is 3 and rows 3 to 7 show.
	 */
	private static void drawPartsList(Graphics graphics, String[] lines) {
		int firstVisible = 1;
		GlyphFont.drawScrollingString(lines[0], graphics, 0, (altLayout ? 66 : 63), 2, true, false, 1);
		int visibleCount;
		int maxVisible = ((visibleCount = (altLayout ? Layout.gameMenuHeight : Layout.menuHeight))
				/ GlyphFont.mediumLineHeight);
		if ((selectedIndex - 1) >= maxVisible) {
			firstVisible = (selectedIndex - maxVisible + 1);
		}
		int min = Math.min((lines.length - 1), maxVisible);
		int startY = (altLayout ? Layout.gameMenuTop + 4 : Layout.menuTop) + 5;
		for (int row = 0; row < min; row++) {
			if (row + firstVisible == selectedIndex) {
				if (slideActive) {
					if (slideForward) {
						drawSlidingPair(graphics, lines[(row + firstVisible - 1)], lines[(row + firstVisible)],
								(startY + GlyphFont.mediumLineHeight * (row - 1)),
								slideForward, 1, slideStep);
					} else {
						// Going up while the list is scrolled, slideStep 3 draws the arrows at
						// their end position in one frame and ends the slide.
						if (selectedIndex >= maxVisible) {
							slideStep = 3;
						}
						drawSlidingPair(graphics, lines[(row + firstVisible + 1)], lines[(row + firstVisible)],
								(startY + GlyphFont.mediumLineHeight * (row + 1)),
								slideForward, 1, slideStep);
					}
					if (++slideStep >= 3) {
						slideActive = false;
						slideStep = 0;
					}
				} else {
					drawArrowsAround(graphics, lines[(row + firstVisible)], 0,
							startY + GlyphFont.mediumLineHeight * row, 1);
				}
			}
			GlyphFont.drawScrollingString(lines[(row + firstVisible)], graphics, 0,
					startY + GlyphFont.mediumLineHeight * row, 1, (row + firstVisible == selectedIndex), true, 0);
		}
		// Down scrolling is possible while entries remain below the window, up scrolling once the
		// first entry is hidden.
		if ((lines.length - firstVisible) > maxVisible) {
			scrollDownAvailable = true;
		} else {
			scrollDownAvailable = false;
		}
		if (firstVisible == 1) {
			scrollUpAvailable = false;
		} else {
			scrollUpAvailable = true;
		}
		drawScrollArrows(graphics, (startY - 4), visibleCount + 8);
	}

	/**
	 * Draws the title and lines[1] wrapped and stacked in the given font; in a level the block is
	 * centered in 194 px below y 66, on menus it starts at a fixed y from Layout.titleOffset.
	 */
	private static void drawInfoText(Graphics graphics, String[] lines, int font) {
		int y0 = (altLayout ? 66 : 63);
		GlyphFont.drawScrollingString(lines[0], graphics, 0, y0, 2, true, false, 1);
		String[] wrapped = GlyphFont.wrapText(lines[1], 1, Layout.wrapWidth);
		int startY;
		if (altLayout) {
			startY = 66 + (194 - (wrapped.length - 1) * GlyphFont.getLineHeight(font)) / 2;
		} else {
			startY = 63 + (237 - Layout.titleOffset - 62) / 2 + 10;
		}
		for (int row = 0; row < wrapped.length; row++) {
			GlyphFont.drawScrollingString(wrapped[row], graphics, 0, startY + GlyphFont.getLineHeight(font) * row, font,
					true, false, 0);
		}
		// Only the save prompt (18) gets soft keys here; other callers draw their own.
		if (screenState == 18) {
			drawSoftKeyBar(graphics, 0, 3);
		}
	}

	/**
	 * Draws the part's sprite at the top left of the text area, the first mechIconLines beside it
	 * and the rest at full width below, all clipped to the area and moved up by scrollOffset small
	 * lines.
	 */
	private static void drawPartPage(Graphics graphics) {
		int itemX = (!altLayout && !playingLevel) ? 47 : Layout.gameMenuLeft;
		int itemY = (!altLayout && !playingLevel ? Layout.menuTop : Layout.gameMenuTop) + GlyphFont.mediumLineHeight;
		int clipW = 240 - itemX * 2;
		int bottomY = (!altLayout && !playingLevel ? Layout.menuHeight : Layout.gameMenuHeight)
				- GlyphFont.mediumLineHeight;
		GlyphFont.drawScrollingString(menuText[1][0], graphics, 0, (!altLayout && !playingLevel ? 63 : 66), 2, true, false,
				1);
		GlyphFont.drawScrollingString(menuText[1][selectedIndex], graphics, 0,
				(!altLayout && !playingLevel ? 63 : 66) + GlyphFont.largeLineHeight
						+ lineGap, 1, true, true, 2);
		// visibleLines is how many text lines fit beside the icon; remainderPx is the leftover
		// icon height, added to push the full-width lines below the icon.
		int visibleLines = SpriteCatalog.images[iconIndex][0].getHeight() / GlyphFont.smallLineHeight;
		int remainderPx = SpriteCatalog.images[iconIndex][0].getHeight() % GlyphFont.smallLineHeight;
		// fitLines is how many small lines fit in the area in total.
		int fitLines = (bottomY - remainderPx - 5) / GlyphFont.smallLineHeight;
		graphics.setClip(itemX, itemY, clipW, 300);
		partIconY = itemY - scrollOffset * GlyphFont.smallLineHeight;
		SpriteCatalog.setPosition(spriteIndex, itemX, partIconY);
		SpriteCatalog.update(spriteIndex);
		SpriteCatalog.draw(graphics, spriteIndex);
		int shownCount = 0;
		if (visibleLines > mechIconLines.length) {
			visibleLines = mechIconLines.length;
		}
		int row;
		for (row = scrollOffset; row < visibleLines; row++) {
			GlyphFont.drawString(mechIconLines[row], graphics,
					itemX + 5 + SpriteCatalog.images[iconIndex][0].getWidth(),
					itemY + 5 + (row - scrollOffset) * (GlyphFont.smallLineHeight + 1),
					0);
			shownCount++;
		}
		int firstRest = Math.max(scrollOffset, visibleLines);
		int restCount = Math.min(fitLines - shownCount, mechIconLines.length - firstRest);
		for (row = firstRest; row < firstRest + restCount; row++) {
			GlyphFont.drawString(mechIconLines[row], graphics, itemX,
					remainderPx + 5 + itemY + (row - scrollOffset) * (GlyphFont.smallLineHeight + 1), 0);
		}
		graphics.setClip(0, 0, 240, 300);
		// More lines than fit below the scroll position enable scrolling down.
		if (mechIconLines.length - scrollOffset > fitLines) {
			scrollDownAvailable = true;
		} else {
			scrollDownAvailable = false;
		}
		if (scrollOffset == 0) {
			scrollUpAvailable = false;
		} else {
			scrollUpAvailable = true;
		}
		drawScrollArrows(graphics, itemY, bottomY + 2);
		drawSoftKeyBar(graphics, 8, 2);
	}

	/**
	 * Switches the talk box and clears its cached lines, step and timing. While talk 2, 3 or 6 is
	 * showing only -1 can replace it, and setting the same case again keeps its progress.
	 */
	public static void setTalkCase(int newTalkCase) {
		if ((newTalkCase != talkCase) && ((talkCase != 2 && talkCase != 3 && talkCase != 6)
				|| (newTalkCase == -1))) {
			talkLines = null;
			talkCase = newTalkCase;
			talkStep = 0;
			System.out.println("setTalkCase");
			talkTick = 0;
		}
	}

	/**
	 * Wraps the selection inside limit to count - 1 and starts a slide. Example with limit 1 and
	 * count 4: down from 3 gives 4, which wraps to 1; up from 1 gives 0, which wraps to 3; a wrap
	 * jumps without a slide. With count 0 the step leaves the index as it is.
	 */
	private static void moveSelection(int limit, int count) {
		if ((screenState == 52) && (count == 0)) {
			return;
		}
		if (downPressed) {
			if (count != 0) {
				selectedIndex++;
			}
			slideActive = true;
			slideForward = true;
			if (selectedIndex == count) {
				selectedIndex = limit;
				slideActive = false;
				return;
			}
		} else if (upPressed) {
			slideActive = true;
			slideForward = false;
			if (count != 0) {
				selectedIndex--;
			}
			if (selectedIndex == (limit - 1)) {
				selectedIndex = count - 1;
				slideActive = false;
			}
		}
	}

	/**
	 * Calls GlyphFont.resetScroll(-1) before each state change made through here.
	 */
	public static void setState(int newState) {
		GlyphFont.resetScroll(-1);
		screenState = newState;
	}

	// Switches state only when the back key is held.
	private static void changeStateIfPending(int newState, int newSelection) {
		if (backKeyPressed) {
			// Also clears both scroll offsets so the new screen starts at its top.
			setState(newState);
			selectedIndex = newSelection;
			scrollOffset = 0;
			scrollOffsetPx = 0;
		}
	}

	/**
	 * Maps key codes to flags; 50, 52, 54 and 56 are the MIDP codes of keys 2, 4, 6 and 8, so the
	 * number pad steers like the direction keys.
	 */
	public static void setKeyFlag(int key, boolean pressed) {
		switch (key) {
		case -22:
			backKeyPressed = pressed;
			break;
		case -21:
			fireKeyPressed = pressed;
			break;
		case -20:
			softKeyPressed = pressed;
			break;
		case -6:
			downPressed = pressed;
			break;
		case -5:
			rightPressed = pressed;
			break;
		case -2:
			leftPressed = pressed;
			break;
		case -1:
			upPressed = pressed;
			break;
		case 50:
			upPressed = pressed;
			break;
		case 52:
			leftPressed = pressed;
			break;
		case 54:
			rightPressed = pressed;
			break;
		case 56:
			downPressed = pressed;
			break;
		default:
		}
		// Any release clears every flag, not only the released key's, so two keys held together
		// both stop on one release.
		if (!pressed) {
			downPressed = false;
			softKeyPressed = false;
			leftPressed = false;
			rightPressed = false;
			upPressed = false;
			fireKeyPressed = false;
			backKeyPressed = false;
		}
	}

	/**
	 * Acts on the flags from setKeyFlag and the raw key for the current state, moving the
	 * selection, switching state through setState and setting GameLogic flags. Key code 53 (key 5
	 * in MIDP numbering) confirms like fire, while 35 ('#') and 42 ('*') have extra meanings in
	 * some states. Fire and back are cleared at the end so one press acts only once.
	 */
	public static void handleKeyAction(int key) {
		switch (screenState) {
		case 0:
			// Main menu: back goes to confirm screen 3, confirming enters the entry's target with
			// row 1 selected, and '#' clears the player name and reopens name entry.
			moveSelection(0, menuText[screenState].length);
			changeStateIfPending(3, 0);
			if (fireKeyPressed || softKeyPressed
					|| (key == 53)) {
				setState(parseLeadingInt(menuText[screenState][selectedIndex]));
				// Snapshot of the settings taken as the settings screen opens.
				if (screenState == 2) {
					for (int idx = 0; idx < optionFlags.length; idx++) {
						savedOptions[idx] = optionFlags[idx];
					}
				}
				lastSelection = selectedIndex;
				if (screenState != 0) {
					selectedIndex = 1;
				}
				if (screenState == 8) {
					// Restarts the auto-scroll delay of drawScrollingText for the page in state 8.
					scrollTicks = 0;
				}
			}
			if (key == 35) {
				isFirstRun = true;
				playerName = "?";
				resetNameInput();
				setState(7);
			}
			break;
		// Part list: confirming opens the part page (4) for the type before the underscore and
		// builds its sprite and text with createMechIcon; back goes to the help menu at row 3.
		case 1:
			moveSelection(1, menuText[screenState].length);
			if (fireKeyPressed || softKeyPressed
					|| (key == 53)) {
				playingLevel = false;
				setState(4);
				iconIndex = parseLeadingInt(menuText[1][selectedIndex]);
				createMechIcon();
				lastSelection = selectedIndex;
			}
			changeStateIfPending(25, 3);
			break;
		case 2:
			// In a level the language row is out of range. Back saves and returns to the main or
			// in-game menu. Left flips the selected row's flag or steps the language back; right,
			// fire, soft key or 5 flip it or step forward, wrapping at both ends.
			moveSelection(1, (altLayout
					? menuText[screenState].length - 1
					: menuText[screenState].length));
			if (backKeyPressed) {
				GameLogic.saveGame();
				if (!altLayout) {
					setState(0);
					selectedIndex = 1;
				} else {
					setState(10);
					selectedIndex = 3;
				}
			}
			if (leftPressed) {
				switch (selectedIndex - 1) {
				case 0:
					optionFlags[selectedIndex - 1] = !optionFlags[selectedIndex - 1];
					break;
				case 1:
					optionFlags[selectedIndex - 1] = !optionFlags[selectedIndex - 1];
					// Flipping option 1 starts track 4 looped only outside a level and stops sound
					// otherwise.
					if (optionFlags[1] && !altLayout) {
						Sound.play(4, true);
					} else {
						Sound.stop();
					}
					break;
				case 2:
					optionFlags[selectedIndex - 1] = !optionFlags[selectedIndex - 1];
					break;
				case 3:
					optionFlags[selectedIndex - 1] = !optionFlags[selectedIndex - 1];
					break;
				case 4:
					optionFlags[selectedIndex - 1] = !optionFlags[selectedIndex - 1];
					break;
				case 5:
					if (--languageIndex == -1) {
						languageIndex = iconNames.length - 1;
					}
					GlyphFont.loadMenuStrings();
					break;
				default:
				}
			}
			if (!fireKeyPressed && !rightPressed && !softKeyPressed && key != 53) {
				break;
			}
			switch (selectedIndex - 1) {
			case 0:
				optionFlags[selectedIndex - 1] = !optionFlags[selectedIndex - 1];
				break;
			case 1:
				optionFlags[selectedIndex - 1] = !optionFlags[selectedIndex - 1];
				if (optionFlags[1] && !altLayout) {
					Sound.play(4, true);
				} else {
					Sound.stop();
				}
				break;
			case 2:
				optionFlags[selectedIndex - 1] = !optionFlags[selectedIndex - 1];
				break;
			case 3:
				optionFlags[selectedIndex - 1] = !optionFlags[selectedIndex - 1];
				break;
			case 4:
				optionFlags[selectedIndex - 1] = !optionFlags[selectedIndex - 1];
				break;
			case 5:
				if (++languageIndex == iconNames.length) {
					languageIndex = 0;
				}
				GlyphFont.loadMenuStrings();
				break;
			default:
			}
			break;
		// Confirm screen: back returns to the main menu at row 4; fire saves, goes to state 51,
		// cancels any link and stops sound.
		case 3:
			changeStateIfPending(0, 4);
			if (fireKeyPressed) {
				GameLogic.saveGame();
				setState(51);
				nameCursor = 0;
				GameLogic.cancelLink();
				Sound.stop();
			}
			break;
		// Part page: up and down scroll the text within what the last paint allowed.
		case 4:
			if (downPressed && scrollDownAvailable) {
				scrollOffset++;
			}
			if (upPressed && (scrollUpAvailable && (scrollOffset > 0))) {
				scrollOffset--;
			}
			if (backKeyPressed) {
				if (playingLevel) {
					changeStateIfPending(50, 1);
					playingLevel = false;
				} else {
					changeStateIfPending(1, selectedIndex);
				}
				// The part sprite is released on every back press, whichever state back leads to.
				SpriteCatalog.release(spriteIndex);
				scrollOffset = 0;
				scrollDownAvailable = false;
				scrollUpAvailable = false;
			}
			break;
		// Player name entry; fire or the soft key confirms and saves whatever text is in the
		// field.
		case 7:
			updateNameInput(key, playerName);
			if (!fireKeyPressed && !softKeyPressed) {
				break;
			}
			resetNameInput();
			isFirstRun = false;
			GameLogic.saveGame();
			setState(0);
			break;
		case 8:
			changeStateIfPending(0, 3);
			break;
		// In-game menu; any link in progress is cancelled while it is open.
		case 10:
			if (GameLogic.linkModeA || GameLogic.linkModeB) {
				GameLogic.cancelLink();
			}
			// Back returns to play and selects the first object from findAdjacentObject that is
			// not an unlocked link object (type 17 or 18), then works out canSelect again for the
			// active link mode.
			if (backKeyPressed) {
				changeStateIfPending(50, 1);
				GameLogic.selectedIndex = -1;
				while (((GameLogic.selectedIndex = GameLogic.findAdjacentObject(GameLogic.selectedIndex)) != -1)
						&& (((ObjectGrid.getType(GameLogic.selectedIndex) == 18)
								|| (ObjectGrid.getType(GameLogic.selectedIndex) == 17))
								&& ObjectGrid.isUnlocked(GameLogic.selectedIndex))) {
				}
				if (GameLogic.selectedIndex != -1) {
					GameLogic.canSelect = GameLogic.isSelectionFree();
				}
				if (GameLogic.linkModeB) {
					if (GameLogic.linkSource == -1) {
						GameLogic.canSelect = LinkRules.canStartB(GameLogic.selectedIndex);
					} else {
						GameLogic.canSelect = LinkRules.canPairWith(GameLogic.linkSource, GameLogic.selectedIndex);
					}
				}
				if (GameLogic.linkModeA) {
					if (GameLogic.linkSource == -1) {
						GameLogic.canSelect = LinkRules.canStartA(GameLogic.selectedIndex);
					} else {
						GameLogic.canSelect = LinkRules.canConnectNode(GameLogic.linkSource, GameLogic.selectedIndex);
					}
					if (GameLogic.canSelect) {
						GameLogic.canSelect = GameLogic.canLinkSelected();
					}
				}
				GameLogic.updateObjectStates();
			}
			moveSelection(1, mainMenuItems.length);
			if (!fireKeyPressed && key != -20 && key != 53) {
				break;
			}
			// The entry's leading number is the next state; 12 (objects grid), 16 (talk) and 0
			// (quit the level) get extra handling below.
			setState(parseLeadingInt(mainMenuItems[selectedIndex]));
			if (screenState == 2) {
				for (int idx = 0; idx < optionFlags.length; idx++) {
					savedOptions[idx] = optionFlags[idx];
				}
			}
			if (screenState == 12) {
				MainCanvas.objectsMenuShown = true;
				playingLevel = true;
				// Counts the entries the grid will show and selects index 4, the centre of the
				// first 3 by 3 page, when there are 5 or more, otherwise the last one.
				starCount = 0;
				for (int idx = 0; idx < starInventory.length; idx++) {
					if (GameLogic.editorMode || starInventory[idx][1] != 0) {
						starCount++;
					}
				}
				if ((GameLogic.currentMode() == 1) && starCount != 0) {
					setTalkCase(100);
				} else {
					setTalkCase(-1);
				}
				if (starCount >= 5) {
					goalIndex = 4;
				} else {
					goalIndex = starCount - 1;
				}
				scrollOffset = 0;
				// Reopening the grid during a link refunds the item taken for it to its locked
				// slot, undoing the decrement made in state 12.
				if (GameLogic.linkModeA) {
					starInventory[lockedSlotB][1]++;
					GameLogic.linkModeA = false;
				}
				if (GameLogic.linkModeB) {
					starInventory[lockedSlotA][1]++;
					GameLogic.linkModeB = false;
				}
			}
			// State 16 is never kept: it starts talk 4 in the editor or talk 0 otherwise and then
			// goes to play state 50.
			if (screenState == 16) {
				if (GameLogic.editorMode) {
					setTalkCase(4);
					talkStep = 0;
				} else {
					setTalkCase(0);
					if ((GameLogic.currentMode() == 0) && (talkStep > 0)) {
						talkStep = 1;
					}
				}
				setState(50);
			}
			if (screenState != 0) {
				selectedIndex = 1;
				break;
			}
			// Entry 0 quits the level. In the editor a level with objects goes to the save prompt
			// 18 and an empty one to the play menu. Otherwise the mode flags pick the saved puzzle
			// list, the play menu or the played level's tier list; with none set the state stays
			// 10.
			setState(10);
			selectedIndex = 0;
			if (GameLogic.editorMode) {
				if (ObjectGrid.count != 0) {
					setState(18);
				} else {
					altLayout = false;
					setState(17);
					selectedIndex = (GameLogic.currentLevel == 0 ? 2 : 3);
					altLayout = false;
					playingLevel = false;
					if (optionFlags[1]) {
						Sound.play(4, true);
					}
				}
			} else {
				if (GameLogic.savedPuzzle) {
					setState(52);
					selectedIndex = savedSelection;
				}
				if (GameLogic.storyMode) {
					setState(17);
					// Story progress is saved before the play menu opens.
					GameLogic.saveRecord(false);
					selectedIndex = 1;
				}
				if (bonusMode) {
					setState(26);
					altLayout = false;
					// Example: played level 20 is not below 15 but is below 30, so the tier two
					// list 58 opens with row 20 selected.
					int playedLevel = GameLogic.modeFor(false);
					selectedIndex = GameLogic.modeFor(false);
					if (playedLevel < tierOneSize) {
						screenState = 57;
					} else if (playedLevel < tierOneSize + tierTwoSize) {
						setState(58);
					} else if (playedLevel < tierOneSize + tierTwoSize + tierThreeSize) {
						setState(59);
					} else {
						setState(60);
					}
				}
				altLayout = false;
				GameLogic.editorMode = false;
				GameLogic.selectedIndex = -1;
				if (optionFlags[1]) {
					Sound.play(4, true);
				}
				// Leaving play clears sprites, level, selection and every mode flag, and drops
				// fire and soft key so they do not act again on the next screen.
				SpriteCatalog.clearAll();
				MainCanvas.resetLevel();
				GameLogic.savedPuzzle = false;
				bonusMode = false;
				GameLogic.storyMode = false;
				fireKeyPressed = false;
				softKeyPressed = false;
			}
			GameLogic.cancelLink();
			setTalkCase(-1);
			break;
		// Objects grid. Picking needs items to place and, in the editor, no more than
		// Layout.maxObjects objects; back always works.
		case 12:
			if (((starCount != 0) && ((ObjectGrid.count <= Layout.maxObjects) || !GameLogic.editorMode))
					|| backKeyPressed) {
				if (softKeyPressed
						|| backKeyPressed || fireKeyPressed || (key == 53)) {
					setState(50);
					selectedIndex = 1;
					if (!backKeyPressed && ((starCount != 0)
							&& ((ObjectGrid.count <= Layout.maxObjects) || !GameLogic.editorMode))) {
						GameLogic.dragging = true;
						// Outside the editor goalIndex counts only entries with a nonzero count,
						// so the loop walks to the goalIndex-th such entry. Example: counts 0, 2,
						// 1 and goalIndex 1 pick the third entry. Its count drops by one unless it
						// is a link type.
						if (!GameLogic.editorMode) {
							int counter = -1;
							for (int idx = 0; idx < starInventory.length; idx++) {
								if (starInventory[idx][1] != 0) {
									counter++;
								}
								if (counter == goalIndex) {
									if (((pendingType =
											starInventory[idx][0]) != 17) && (pendingType != 18)) {
										starInventory[idx][1]--;
									}
									break;
								}
							}
						} else {
							pendingType = starInventory[goalIndex][0];
						}
						// Other types are spawned centered on (120, 150), 70 px lower in GameLogic
						// mode 8, marked unlocked and left to drag.
						if ((pendingType != 17) && (pendingType != 18)) {
							if (GameLogic.currentMode() != 8) {
								int spriteX = 120 - SpriteCatalog.typeWidth(pendingType) / 2;
								int spriteY = 150 - SpriteCatalog.typeHeight(pendingType) / 2;
								GameLogic.selectedIndex = ObjectGrid.spawn(pendingType, spriteX, spriteY, true);
							} else {
								int spriteX = 120 - SpriteCatalog.typeWidth(pendingType) / 2;
								int spriteY = 150 - SpriteCatalog.typeHeight(pendingType) / 2 + 70;
								GameLogic.selectedIndex = ObjectGrid.spawn(pendingType, spriteX, spriteY, true);
							}
							ObjectGrid.setUnlocked(GameLogic.selectedIndex, 1);
							GameLogic.canSelect = GameLogic.isSelectionFree();
							GameLogic.linkModeA = false;
							GameLogic.linkModeB = false;
							setTalkCase(-1);
						} else if (ObjectGrid.count > 0) {
							if (pendingType == 17) {
								GameLogic.linkModeB = true;
								starInventory[lockedSlotA][1]--;
							} else if (pendingType == 18) {
								GameLogic.linkModeA = true;
								starInventory[lockedSlotB][1]--;
							}
							Log.debug("return star");
							GameLogic.selectedIndex = ObjectGrid.ids[0];
							if ((GameLogic.selectedIndex = GameLogic.selectNextObject()) != -1) {
								GameLogic.canSelect = ObjectGrid.getType(GameLogic.selectedIndex) != 19;
							}
							GameLogic.dragging = false;
						} else {
							GameLogic.dragging = false;
						}
					}
					// Back restarts talk 0 at step 1 in mode 1 when there are items, then selects
					// the first object that is not type 17 or 18.
					if (backKeyPressed) {
						if ((starCount != 0) && GameLogic.currentMode() == 1) {
							setTalkCase(0);
							talkStep = 1;
						} else {
							setTalkCase(-1);
						}
						GameLogic.selectedIndex = -1;
						do {
							System.out.println("3333333");
						} while (((GameLogic.selectedIndex = GameLogic.findAdjacentObject(GameLogic.selectedIndex)) != -1)
								&& ((ObjectGrid.getType(GameLogic.selectedIndex) == 18)
										|| (ObjectGrid.getType(GameLogic.selectedIndex) == 17)));
					}
					scrollOffset = 0;
				}
				// Three columns and nine visible cells; scrollOffset counts rows. Example with 12
				// items: moving right onto index 6 scrolls to row 1, showing items 3 to 11, and
				// index 9 needs no more scroll because 9 + 2 is not below 9, the first index of
				// the last row.
				if (rightPressed) {
					goalIndex++;
					if (starCount >= 9) {
						if ((goalIndex >= 6) && ((goalIndex % 3 == 0)
								&& (goalIndex + 2 < starCount - 1 - ((starCount - 1) % 3)))) {
							scrollOffset++;
						}
					}
					if (goalIndex == starCount) {
						goalIndex = 0;
						scrollOffset = 0;
					}
				}
				if (leftPressed) {
					goalIndex--;
					if (scrollOffset > 0) {
						if (starCount >= 9) {
							if ((goalIndex % 3 == 2)
									&& (goalIndex < starCount - 3 - ((starCount % 3 == 0 ? 1 : 0)) - (starCount %
											3))) {
								scrollOffset--;
							}
						}
					}
					// Left from 0 wraps to the last item and scrolls to the last page: 12 items
					// give 12 / 3 - 3 = 1, 10 items give 3 - 3 + 1 = 1, and small counts clamp to
					// 0.
					if (goalIndex == -1) {
						goalIndex = starCount - 1;
						if ((scrollOffset = starCount / 3 - 3 + (starCount % 3 == 0 ? 0 : 1)) < 0) {
							scrollOffset = 0;
						}
					}
				}
				// Down moves a whole row; past the end it wraps to the same column in row 0.
				// Example with 8 items: index 7 plus 3 is 10, which becomes 10 % 3 = 1.
				if (downPressed) {
					if ((goalIndex += 3) < starCount - 1 - ((starCount - 1) % 3)) {
						if (goalIndex >= 6) {
							if (starCount >= 9) {
								scrollOffset++;
							}
						}
					}
					if (goalIndex >= starCount) {
						goalIndex %= 3;
						scrollOffset = 0;
					}
				}
				// Up past the top wraps to the same column in the last row, one row higher if that
				// cell is empty. Example with 8 items: index 1 gives -2 and then 6 + 1 = 7; index
				// 2 gives 8, past the end, so 5.
				if (upPressed) {
					goalIndex -= 3;
					if (starCount >= 9) {
						if ((scrollOffset > 0)
								&& (goalIndex < starCount - 3 - (starCount % 3) - (starCount % 3 == 0 ? 3 : 0))) {
							scrollOffset--;
							break;
						}
					}
					if (scrollOffset == 0) {
						if (goalIndex < 0) {
							goalIndex = starCount - (starCount % 3) + (goalIndex + 3) % 3;
							if (starCount > 9) {
								scrollOffset = goalIndex / 3 - 2 -
										(starCount % 3 == 0 ? 1 : 0);
							}
							if (goalIndex >= starCount) {
								goalIndex -= 3;
							}
						}
					}
				}
			}
			break;
		// Controls page: the 8 and 2 keys, or their device codes, scroll one line within the flags
		// the last paint set.
		case 14:
			if (((key == -6) || (key == 56)) && scrollDownAvailable) {
				scrollOffset++;
			}
			if (((key == -1) || (key == 50)) && scrollUpAvailable) {
				scrollOffset--;
			}
			if (backKeyPressed) {
				changeStateIfPending(25, 2);
				scrollOffset = 0;
				scrollDownAvailable = false;
				scrollUpAvailable = false;
			}
			break;
		// Play menu; entering it leaves editor and saved puzzle modes. The chosen entry's number
		// is the next state, and 54 is turned into the workshop greeting 71, whose background
		// loads only once the workshop is open.
		case 17:
			GameLogic.editorMode = false;
			GameLogic.savedPuzzle = false;
			SpriteCatalog.resetAll();
			moveSelection(1, currentListItems.length);
			changeStateIfPending(0, 0);
			if (!fireKeyPressed && !softKeyPressed && key != 53) {
				break;
			}
			setState(parseLeadingInt(currentListItems[selectedIndex]));
			lastSelection = selectedIndex;
			if (screenState == 54) {
				setState(71);
				if (maxLevelReached > tierOneSize + tierTwoSize + tierThreeSize) {
					MainCanvas.levelBackground =
							loadImage(new StringBuffer().append("/bgr/").append(backgroundIndex)
									.append(".png")
									.toString());
					Log.debug("load image backround");
				}
				break;
			}
			if (screenState == 26) {
				selectedIndex = 1;
				break;
			}
			if (screenState == 34) {
				// Only a fresh story (level 0, with not all levels reached) starts here. Otherwise
				// the new story confirm screen 34 is shown.
				if (GameLogic.currentLevel != 0 || maxLevelReached == totalLevels) {
					break;
				}
				Log.debug("STATE_NEW; Game.level_game = 0 && levels_available != 60");
				Sound.stop();
				GameLogic.storyMode = true;
				String[] stores;
				// A fresh story deletes the old save store before level 0 is loaded.
				if ((stores = RecordStore.listRecordStores()) != null) {
					for (int idx = 0; idx < stores.length; idx++) {
						if (stores[idx].equals(GameLogic.saveStoreName)) {
							try {
								RecordStore.deleteRecordStore(GameLogic.saveStoreName);
							} catch (Exception deleteError) {
								deleteError.printStackTrace();
							}
						}
					}
				}
				GameLogic.loadLevelFromResource(new StringBuffer().append("/levels/").append(GameLogic.currentLevel).append(".lev")
						.toString());
				break;
			}
			if (screenState != 53) {
				break;
			}
			GameLogic.storyMode = true;
			// Loads save 0 with editorMode on for loadLevel, then turns it off again. The order
			// matters because loadLevel reads the flag.
			GameLogic.loadRecord(0, false);
			GameLogic.editorMode = true;
			GameLogic.loadLevel();
			GameLogic.editorMode = false;
			GameLogic.applyStatOverrides();
			setTalkCase(0);
			winScreenDrawn = true;
			GameLogic.selectedIndex = -1;
			System.out.println("22222222");
			GameLogic.selectedIndex = GameLogic.findAdjacentObject(GameLogic.selectedIndex);
			setState(50);
			altLayout = true;
			Sound.stop();
			break;
		// Save prompt. With goals defined, back discards the level and returns to the play menu;
		// without goals, back returns to play.
		case 18:
			if (backKeyPressed) {
				if (GameLogic.hasAnyGoalTarget()) {
					GameLogic.cancelLink();
					nameTaken = false;
					setState(17);
					selectedIndex = (GameLogic.currentLevel == 0 ? 2 : 3);
					GameLogic.editorMode = false;
					GameLogic.selectedIndex = -1;
					editingSavedPuzzle = false;
					bonusMode = false;
					if (optionFlags[1]) {
						Sound.play(4, true);
					}
					MainCanvas.resetLevel();
				} else {
					setState(50);
				}
			}
			if (fireKeyPressed) {
				if (GameLogic.hasAnyGoalTarget()) {
					resetNameInput();
					currentName = "?";
					// An opened saved puzzle or tier level is saved again under its own name
					// without asking for one.
					if (editingSavedPuzzle) {
						if (!bonusMode) {
							currentName = savedNames[levelIndex];
						} else {
							currentName = levelNames[levelIndex];
						}
						GameLogic.saveRecord(true);
						MainCanvas.resetLevel();
						editingSavedPuzzle = false;
						setState(17);
						bonusMode = false;
						GameLogic.savedPuzzle = false;
						GameLogic.storyMode = false;
						selectedIndex = (GameLogic.currentLevel == 0 ? 2 : 3);
						if (optionFlags[1]) {
							Sound.play(4, true);
						}
						break;
					}
					// A new puzzle asks for its name in state 19.
					setState(19);
					nameTaken = false;
					selectedIndex = 0;
					break;
				}
				MainCanvas.resetLevel();
				editingSavedPuzzle = false;
				bonusMode = false;
				setState(17);
				selectedIndex = (GameLogic.currentLevel == 0 ? 2 : 3);
				if (optionFlags[1]) {
					Sound.play(4, true);
				}
			}
			break;
		// Puzzle name entry; back leaves only while the name is still empty.
		case 19:
			if (currentName.equals("?")) {
				changeStateIfPending(18, 0);
			}
			updateNameInput(key, currentName);
			if (!fireKeyPressed && !softKeyPressed) {
				break;
			}
			// A name is accepted only when it is not '?' and no saved puzzle uses it; otherwise
			// nameTaken shows the warning.
			if (!hasSavedName() && !currentName.equals("?")) {
				resetNameInput();
				GameLogic.dragging = false;
				selectedIndex = (GameLogic.currentLevel == 0 ? 2 : 3);
				nameTaken = false;
				GameLogic.saveRecord(true);
				MainCanvas.resetLevel();
				setState(17);
				if (optionFlags[1]) {
					Sound.play(4, true);
				}
				break;
			}
			nameTaken = true;
			break;
		case 21:
			changeStateIfPending(20, 6);
			break;
		// Help menu. An entry with leading number 0 keeps the state; the controls page starts at
		// scrollOffset 1 because row 0 of keyHelpLines is its title.
		case 25:
			moveSelection(1, helpMenuItems.length);
			if (fireKeyPressed || softKeyPressed
					|| (key == 53)) {
				if (parseLeadingInt(helpMenuItems[selectedIndex]) != 0) {
					setState(parseLeadingInt(helpMenuItems[selectedIndex]));
				}
				if (screenState == 14) {
					scrollOffset = 1;
					scrollUpAvailable = false;
					scrollDownAvailable = true;
				}
				if (screenState == 1) {
					selectedIndex = 1;
				}
				if (screenState == 32) {
					scrollOffset = 0;
				}
				scrollUpAvailable = false;
			}
			if (!altLayout) {
				if (playingLevel) {
					changeStateIfPending(50, 1);
					break;
				}
				changeStateIfPending(0, 2);
				break;
			}
			changeStateIfPending(10, 2);
			break;
		// The back row differs because the play menu drops its Continue row at level 0.
		case 26:
			if (GameLogic.currentLevel == 0) {
				changeStateIfPending(17, 3);
			} else {
				changeStateIfPending(17, 4);
			}
			moveSelection(1, levelItems.length);
			if (!fireKeyPressed && !softKeyPressed && key != 53) {
				break;
			}
			// Each tier list starts its selection at the tier's first level index.
			setState(parseLeadingInt(levelItems[selectedIndex]));
			switch (screenState) {
			case 58:
				selectedIndex = tierOneSize;
				break;
			case 59:
				selectedIndex = tierOneSize + tierTwoSize;
				break;
			case 60:
				selectedIndex = tierOneSize + tierTwoSize + tierThreeSize;
				break;
			default:
				selectedIndex = 0;
			}
			break;
		case 32:
			if (((key == -6) || (key == 56)) && scrollDownAvailable) {
				scrollOffset++;
			}
			if (((key == -1) || (key == 50)) && (scrollUpAvailable && (scrollOffset > 0))) {
				scrollOffset--;
			}
			if (backKeyPressed) {
				changeStateIfPending(25, 1);
				scrollOffset = 0;
				scrollDownAvailable = false;
				scrollUpAvailable = false;
			}
			break;
		// Restart confirm: reloads a saved puzzle from its record, otherwise the built-in level of
		// bonus or story mode; in the editor it just returns to play.
		case 33:
			changeStateIfPending(10, 4);
			if (fireKeyPressed) {
				GameLogic.cancelLink();
				MainCanvas.resetLevel();
				int levelToLoad = -1;
				if (GameLogic.savedPuzzle && !bonusMode) {
					GameLogic.loadRecord(levelIndex, true);
					GameLogic.loadLevel();
					break;
				}
				if (!GameLogic.editorMode) {
					if (bonusMode) {
						levelToLoad = levelIndex;
					}
					if (GameLogic.storyMode) {
						levelToLoad = GameLogic.currentLevel;
						GameLogic.saveRecord(false);
					}
					GameLogic.loadLevelFromResource(new StringBuffer().append("/levels/").append(levelToLoad).append(".lev")
							.toString());
					break;
				}
				setState(50);
			}
			break;
		// New story confirm: fire resets to level 0, saves and starts it; back returns to the play
		// menu.
		case 34:
			if (fireKeyPressed) {
				GameLogic.currentLevel = 0;
				GameLogic.saveGame();
				GameLogic.storyMode = true;
				GameLogic.loadLevelFromResource(new StringBuffer().append("/levels/").append(GameLogic.currentLevel).append(".lev")
						.toString());
				Sound.stop();
				setState(50);
			}
			changeStateIfPending(17, (GameLogic.currentLevel == 0 ? 1 : 2));
			break;
		// Language menu; strings reload only when the chosen language differs from the current
		// one.
		case 35:
			moveSelection(1, languageMenuItems.length);
			if (!fireKeyPressed && !softKeyPressed && key != 53) {
				break;
			}
			if (parseLeadingInt(languageMenuItems[selectedIndex]) != languageIndex) {
				languageIndex = parseLeadingInt(languageMenuItems[selectedIndex]);
				GlyphFont.loadMenuStrings();
			}
			startNewGame = false;
			GameLogic.saveGame();
			// With music off the sound question 55 comes first.
			if (!optionFlags[1]) {
				setState(55);
				break;
			}
			if (isFirstRun) {
				setState(7);
			} else {
				setState(0);
			}
			selectedIndex = 0;
			break;
		case 40:
			if (((key == -6) || (key == 56)) && scrollDownAvailable) {
				scrollOffset++;
			}
			if (((key == -1) || (key == 50)) && (scrollUpAvailable && (scrollOffset > 0))) {
				scrollOffset--;
			}
			if (backKeyPressed) {
				changeStateIfPending(25, 4);
				scrollOffset = 0;
				scrollDownAvailable = false;
				scrollUpAvailable = false;
			}
			break;
		// Play: keys go to GameLogic, and fire and soft key are dropped so they are not seen again
		// here.
		case 50:
			GameLogic.handleKey(key);
			fireKeyPressed = false;
			softKeyPressed = false;
			break;
		// Saved puzzles: '*' opens the entry in the editor and fire plays it. '#' deletes the
		// record store named by the entry and shifts later names down; the selection moves up if
		// it was on the old last entry. Example: 3 names, deleting index 2 leaves 2 names and
		// selection 1.
		case 52:
			moveSelection(0, savedCount);
			changeStateIfPending(26, 5);
			if ((fireKeyPressed || softKeyPressed
					|| (key == 53) || (key == 42)) && (savedCount != 0)) {
				if (key == 42) {
					GameLogic.editorMode = true;
					editingSavedPuzzle = true;
				} else {
					GameLogic.savedPuzzle = true;
				}
				levelIndex = selectedIndex;
				savedSelection = selectedIndex;
				GameLogic.loadRecord(levelIndex, true);
				GameLogic.loadLevel();
				setState(50);
				Sound.stop();
			}
			if ((key == 35) && (savedCount != 0)) {
				if (savedCount > 0) {
					try {
						RecordStore.deleteRecordStore(savedNames[selectedIndex]);
					} catch (RecordStoreException deleteError) {
						deleteError.printStackTrace();
					}
					for (int idx = selectedIndex; idx < savedCount; idx++) {
						savedNames[idx] = savedNames[(idx + 1)];
					}
					savedCount--;
					if (selectedIndex >= savedCount && savedCount != 0) {
						selectedIndex--;
					}
				}
				GameLogic.saveGame();
			}
			break;
		case 54:
			// Workshop keys work only once the workshop is open; back works always.
			if (maxLevelReached > tierOneSize + tierTwoSize + tierThreeSize || backKeyPressed) {
				if (leftPressed) {
					if (--backgroundIndex < 0) {
						backgroundIndex = 11;
					}
					// The old background is dropped and a collection requested, with a 100 ms
					// pause, before the next one is loaded, so the two are not held at the same
					// time.
					MainCanvas.levelBackground = null;
					try {
						System.gc();
						Thread.sleep(100L);
					} catch (Exception sleepError) {
						sleepError.printStackTrace();
					}
					MainCanvas.levelBackground =
							loadImage(new StringBuffer().append("/bgr/").append(backgroundIndex)
									.append(".png")
									.toString());
				}
				if (rightPressed) {
					if (++backgroundIndex == 12) {
						backgroundIndex = 0;
					}
					MainCanvas.levelBackground = null;
					try {
						System.gc();
						Thread.sleep(100L);
					} catch (Exception sleepError) {
						sleepError.printStackTrace();
					}
					MainCanvas.levelBackground =
							loadImage(new StringBuffer().append("/bgr/").append(backgroundIndex)
									.append(".png")
									.toString());
				}
				if (softKeyPressed
						|| fireKeyPressed || (key == 53)) {
					GameLogic.editorMode = true;
					GameLogic.initStats();
					setState(50);
					setTalkCase(-1);
				}
				if (backKeyPressed) {
					altLayout = false;
					changeStateIfPending(17, lastSelection);
					backgroundIndex = 0;
					setTalkCase(-1);
					// Music restarts only when Sound.getState() returns 200 and option 1 is on.
					if (Sound.getState() == 200) {
						if (optionFlags[1]) {
							Sound.play(4, true);
						}
					}
				}
			}
			break;
		// Sound question: fire turns options 0 and 1 on and starts music, back turns both off.
		case 55:
			if (!fireKeyPressed && !backKeyPressed) {
				break;
			}
			optionFlags[0] = fireKeyPressed;
			optionFlags[1] = optionFlags[0];
			if (optionFlags[1]) {
				Sound.play(4, true);
			}
			startLevelFromMenu = optionFlags[1];
			if (isFirstRun) {
				setState(7);
			} else {
				setState(0);
			}
			selectedIndex = 0;
			break;
		// Win screen. In story mode it loads the next level and sets maxLevelReached to its number
		// plus one, so finishing level 14 loads 15 and unlocks 16; after the last level it returns
		// to level 0 and shows the ending text in state 8. Saved puzzles return to their list and
		// tier levels to their tier list.
		case 56:
			if (fireKeyPressed || softKeyPressed) {
				if (GameLogic.storyMode) {
					if (GameLogic.currentLevel == tierOneSize - 1) {
						optionFlags[3] = false;
					}
					if (GameLogic.currentLevel < totalLevels - 1) {
						MainCanvas.resetLevel();
						GameLogic.currentLevel++;
						GameLogic.loadLevelFromResource(new StringBuffer().append("/levels/").append(GameLogic.currentLevel)
								.append(".lev").toString());
						if (!playerName.equals("Amoeba")) {
							maxLevelReached = GameLogic.currentLevel + 1;
						}
						GameLogic.saveRecord(false);
					} else {
						MainCanvas.resetLevel();
						if (!playerName.equals("Amoeba")) {
							maxLevelReached = GameLogic.currentLevel + 1;
						}
						GameLogic.currentLevel = 0;
						GameLogic.saveGame();
						setState(8);
						altLayout = false;
						scrollTicks = 0;
						if (optionFlags[1]) {
							selectedIndex = 1;
						}
						GameLogic.savedPuzzle = false;
						GameLogic.storyMode = false;
					}
				} else if (GameLogic.savedPuzzle && !bonusMode) {
					MainCanvas.resetLevel();
					setState(52);
					if (optionFlags[1]) {
						Sound.play(4, true);
					}
					selectedIndex = levelIndex;
					GameLogic.savedPuzzle = false;
					GameLogic.storyMode = false;
				} else if (bonusMode) {
					MainCanvas.resetLevel();
					setState(26);
					if (optionFlags[1]) {
						Sound.play(4, true);
					}
					int playedLevel;
					selectedIndex = playedLevel = GameLogic.modeFor(false);
					if (playedLevel < tierOneSize) {
						setState(57);
					} else if (playedLevel < tierOneSize + tierTwoSize) {
						setState(58);
					} else if (playedLevel < tierOneSize + tierTwoSize + tierThreeSize) {
						setState(59);
					} else {
						setState(60);
					}
					if (playedLevel == 59) {
						bonusMode = false;
					}
					bonusMode = false;
					GameLogic.saveGame();
				}
				SpriteCatalog.clearAll();
				MainCanvas.winCounter = 0;
			}
			// Back returns to play and calls copyLevel with false and then true.
			if (backKeyPressed) {
				setState(50);
				GameLogic.copyLevel(false);
				GameLogic.copyLevel(true);
				MainCanvas.objectsMenuShown = false;
			}
			break;
		// Tier one list; selection covers levels 0 up to min(maxLevelReached, 15) - 1, and
		// confirming plays the level in bonus mode.
		case 57:
			changeStateIfPending(26, 1);
			moveSelection(0, Math.min(maxLevelReached, tierOneSize));
			if (!fireKeyPressed && !softKeyPressed && key != 53 || maxLevelReached == 0) {
				break;
			}
			bonusMode = true;
			levelIndex = selectedIndex;
			currentName = levelNames[levelIndex];
			GameLogic.loadLevelFromResource(new StringBuffer().append("/levels/").append(selectedIndex).append(".lev").toString());
			Sound.stop();
			break;
		case 58:
			changeStateIfPending(26, 2);
			// Example: maxLevelReached 20 gives a range of 15 to 19.
			moveSelection(tierOneSize, tierOneSize + Math.min(maxLevelReached - tierOneSize, tierTwoSize));
			if (!fireKeyPressed && !softKeyPressed && key != 53 || maxLevelReached <= tierOneSize) {
				break;
			}
			bonusMode = true;
			levelIndex = selectedIndex;
			currentName = levelNames[levelIndex];
			levelIndex = selectedIndex;
			GameLogic.loadLevelFromResource(new StringBuffer().append("/levels/").append(selectedIndex).append(".lev").toString());
			Sound.stop();
			break;
		case 59:
			changeStateIfPending(26, 3);
			moveSelection(tierTwoSize + tierOneSize,
					tierTwoSize + tierOneSize + Math.min(maxLevelReached - tierOneSize -
							tierTwoSize, tierThreeSize));
			if (!fireKeyPressed && !softKeyPressed && key != 53 || maxLevelReached <= tierOneSize + tierTwoSize) {
				break;
			}
			bonusMode = true;
			levelIndex = selectedIndex;
			currentName = levelNames[levelIndex];
			GameLogic.loadLevelFromResource(new StringBuffer().append("/levels/").append(selectedIndex).append(".lev").toString());
			Sound.stop();
			break;
		case 60:
			changeStateIfPending(26, 4);
			moveSelection(tierThreeSize + tierTwoSize + tierOneSize,
					tierThreeSize + tierTwoSize
							+ tierOneSize + Math.min(maxLevelReached - tierOneSize - tierTwoSize -
									tierThreeSize, tierFourSize));
			if (!fireKeyPressed && !softKeyPressed && key != 53
					|| maxLevelReached <= tierOneSize + tierTwoSize + tierThreeSize) {
				break;
			}
			bonusMode = true;
			levelIndex = selectedIndex;
			currentName = levelNames[levelIndex];
			levelIndex = selectedIndex;
			GameLogic.loadLevelFromResource(new StringBuffer().append("/levels/").append(selectedIndex).append(".lev").toString());
			Sound.stop();
			break;
		// Workshop greeting: confirming opens the workshop screen 54 and, once it is open,
		// switches to the level layout, loads the background and stops music.
		case 71:
			if (fireKeyPressed
					|| softKeyPressed || key == 53) {
				setState(54);
				setTalkCase(-1);
				if (maxLevelReached > tierOneSize + tierTwoSize + tierThreeSize) {
					altLayout = true;
				}
				if (maxLevelReached > tierOneSize + tierTwoSize + tierThreeSize) {
					MainCanvas.levelBackground =
							loadImage(new StringBuffer().append("/bgr/").append(backgroundIndex)
									.append(".png")
									.toString());
				}
				if (maxLevelReached > tierOneSize + tierTwoSize + tierThreeSize) {
					Sound.stop();
				}
			}
			if (backKeyPressed) {
				altLayout = false;
				changeStateIfPending(17, lastSelection);
				backgroundIndex = 0;
				setTalkCase(-1);
				if (Sound.getState() == 200) {
					if (optionFlags[1]) {
						Sound.play(4, true);
					}
				}
			}
			break;
		default:
		}
		fireKeyPressed = false;
		backKeyPressed = false;
		Log.debug(new StringBuffer().append("current state = ").append(screenState).toString());
	}

	/**
	 * Creates the part page sprite for iconIndex, sets its mode, parts and speed per type, and
	 * splits the part's description into mechIconLines: as many lines as fit beside the icon are
	 * wrapped to the narrow width next to it, and the rest of the text is wrapped again at full
	 * width.
	 */
	public static void createMechIcon() {
		SpriteCatalog.setSpriteMode(spriteIndex = SpriteCatalog.create(iconIndex), 1);
		if (iconIndex == 24) {
			SpriteCatalog.enablePart(spriteIndex, 0);
		}
		if (iconIndex == 23) {
			SpriteCatalog.setSpriteMode(spriteIndex, 0);
		}
		if (iconIndex == 26) {
			SpriteCatalog.enablePart(spriteIndex, 0);
		}
		if (iconIndex == 20) {
			SpriteCatalog.setSpriteMode(spriteIndex, 0);
		}
		if (iconIndex == 9) {
			SpriteCatalog.setSpriteMode(spriteIndex, 0);
		}
		if (iconIndex == 6) {
			SpriteCatalog.setSpriteMode(spriteIndex, 0);
		}
		if (iconIndex == 34 || iconIndex == 41
				|| iconIndex == 18 || iconIndex == 17
				|| iconIndex == 3
				|| iconIndex == 22 || iconIndex == 35
				|| iconIndex == 19) {
			SpriteCatalog.setSpriteMode(spriteIndex, 0);
		}
		if (iconIndex == 7) {
			SpriteCatalog.setSpriteMode(spriteIndex, 0);
		}
		if (iconIndex == 21) {
			SpriteCatalog.setSpriteMode(spriteIndex, 0);
		}
		if (iconIndex == 30) {
			SpriteCatalog.setSpriteOffset(spriteIndex, 3);
			SpriteCatalog.setSpriteMode(spriteIndex, 0);
		}
		if (iconIndex == 25) {
			SpriteCatalog.enablePart(spriteIndex, 0);
		}
		if (iconIndex == 5) {
			SpriteCatalog.flip(spriteIndex);
		}
		if (iconIndex == 27) {
			SpriteCatalog.enablePart(spriteIndex, 0);
			SpriteCatalog.enablePart(spriteIndex, 1);
			SpriteCatalog.enablePart(spriteIndex, 2);
			SpriteCatalog.enablePart(spriteIndex, 3);
		}
		if (iconIndex == 29) {
			SpriteCatalog.enablePart(spriteIndex, 0);
		}
		if (iconIndex == 0) {
			SpriteCatalog.spriteData[spriteIndex][10] = 1;
		}
		if (iconIndex == 28) {
			SpriteCatalog.enablePart(spriteIndex, 0);
			SpriteCatalog.enablePart(spriteIndex, 1);
			SpriteCatalog.enablePart(spriteIndex, 2);
		}
		SpriteCatalog.setSpeed(spriteIndex, 9);
		int visibleLines = SpriteCatalog.images[iconIndex][0].getHeight() / GlyphFont.smallLineHeight;
		int itemX = (!altLayout && !playingLevel) ? 47 : Layout.gameMenuLeft;
		int itemY = (!altLayout && !playingLevel ? Layout.menuTop : Layout.gameMenuTop) + GlyphFont.mediumLineHeight;
		int textWidth = 240 - itemX * 2;
		String built = "";
		// The description row is selectedIndex - 1 because row 0 of the part list is its title.
		String[] firstLines = GlyphFont.wrapText(menuText[4][(selectedIndex - 1)], 0,
				textWidth - 5 - SpriteCatalog.images[iconIndex][0].getWidth());
		if (visibleLines > firstLines.length) {
			visibleLines = firstLines.length;
		}
		for (int row = 0; row < visibleLines; row++) {
			built = new StringBuffer().append(built).append(firstLines[row]).toString();
		}
		// The rest starts after the narrow lines joined together, so wrapText's pieces have to
		// join back into the exact start of the text.
		String[] restLines = GlyphFont.wrapText(
				menuText[4][(selectedIndex - 1)].substring(built.length()), 0,
				textWidth);
		mechIconLines = new String[visibleLines + restLines.length];
		for (int row = 0; row < mechIconLines.length; row++) {
			mechIconLines[row] = row < visibleLines ? firstLines[row] : restLines[
					(row - visibleLines)];
		}
		partIconY = itemY - scrollOffset * GlyphFont.smallLineHeight;
		System.gc();
		Log.debug("end createMechIcon");
	}

	// Cycles through the characters of a phone key group and returns the current character code.
	private static int nextKeyChar(int group) {
		// tapCount counts 1 to the number of characters on the key and then wraps. offset adds
		// the sizes of all lower keys.
		if (++tapCount > Layout.keyGroupSizes[group]) {
			tapCount = 1;
		}
		int offset = 0;
		for (int idx = 0; idx < group; idx++) {
			offset += Layout.keyGroupSizes[idx];
		}
		int frame;
		// Position 0 gets upper case: tap 1 gives 65 + offset, which is 'A' plus offset in ASCII,
		// and later positions add 97 for lower case. Example: offset 3 and a second tap give 69
		// ('E') at position 0 and 101 ('e') elsewhere.
		if (nameCursor == 0) {
			frame = offset + (tapCount + 64);
		} else {
			frame = offset + (tapCount + 96);
		}
		return frame;
	}

	/**
	 * Soft keys for play state 50 and for screens whose painters leave them out. In play the left
	 * key cycles with frameCount: cell 1 on every third frame and cells 4 and 5 between.
	 */
	public static void drawSoftKeys(Graphics graphics) {
		if (screenState == 50) {
			if (talkCase == 0) {
				drawSoftKeyBar(graphics, 8, 7);
				return;
			}
			if (GameLogic.dragging) {
				if (GameLogic.canSelect) {
					drawSoftKeyBar(graphics, 0, 7);
					return;
				}
				drawSoftKeyBar(graphics, 0, 8);
				return;
			}
			if (MainCanvas.objectsMenuShown) {
				drawSoftKeyBar(graphics, 1, 7);
				return;
			}
			if (MainCanvas.frameCount % 3 == 0) {
				drawSoftKeyBar(graphics, 1, 8);
				return;
			}
			drawSoftKeyBar(graphics, MainCanvas.frameCount % 3 + 3, 8);
			return;
		}
		if (screenState == 56) {
			drawSoftKeyBar(graphics, 0, 6);
			return;
		}
		if (screenState == 10 || screenState == 2 || screenState == 1
				|| screenState == 25
				|| screenState == 54
				|| screenState == 19
				|| screenState == 33) {
			drawSoftKeyBar(graphics, 0, 2);
			return;
		}
		if (screenState == 32 || screenState == 4 || screenState == 14) {
			drawSoftKeyBar(graphics, 8, 2);
			return;
		}
		if (screenState == 12) {
			if (starCount != 0) {
				drawSoftKeyBar(graphics, 0, 2);
				return;
			}
			drawSoftKeyBar(graphics, 8, 2);
			return;
		}
		if (screenState == 18) {
			drawSoftKeyBar(graphics, 0, 3);
		}
	}

	// Index 8 or above leaves that soft key blank.
	private static void drawSoftKeyBar(Graphics graphics, int leftIndex, int rightIndex) {
		// buttonsImage holds eight cells side by side, each an eighth of its width. Example: at
		// 479 px wide the cells are 60 px, and left index 2 is drawn at x -120 so image pixels
		// from 120 show in the clip at x 0.
		int halfWidth = (buttonsImage.getWidth() + 1) / 8;
		int height = buttonsImage.getHeight();
		if (leftIndex < 8) {
			graphics.setClip(0, 300 - height, halfWidth - 1, height);
			graphics.drawImage(buttonsImage, 0 - leftIndex * halfWidth, 300 - height, 20);
			graphics.setClip(0, 0, 240, 300);
		}
		if (rightIndex < 8) {
			graphics.setClip(240 - halfWidth + 1, 300 - height, halfWidth, height);
			// The right cell is shifted to end at the right edge: index 2 with 60 px cells puts
			// the image at 240 - 180 + 1 = 61, so cell 2, which starts at 120 in the image, lands
			// at x 181 where the clip begins.
			graphics.drawImage(buttonsImage, 240 - (rightIndex + 1) * halfWidth + 1, 300 - height, 20);
			graphics.setClip(0, 0, 240, 300);
		}
	}

	/**
	 * Draws the prompt lines, the typed name framed by corner marks, and a warning when a puzzle
	 * name is taken.
	 */
	private static void drawNameField(Graphics graphics, String text, String[] lines) {
		if (screenState == 19) {
			// In state 19 the shown text is built again from nameChars, skipping '_', and the
			// taken check runs again every frame.
			text = "";
			for (int idx = 0; idx < nameLength; idx++) {
				if (nameChars[idx] != '_') {
					text = new StringBuffer().append(text).append(nameChars[idx]).toString();
				}
			}
			nameTaken = hasSavedName();
		}
		for (int row = 0; row < lines.length; row++) {
			GlyphFont.drawScrollingString(lines[row], graphics, (240 - GlyphFont.measureString(lines[row], 1, false)) / 2,
					63 + row * GlyphFont.mediumLineHeight, 1, true, false, 0);
		}
		int fieldY = 147;
		if (altLayout && nameTaken) {
			fieldY -= 20;
		}
		GlyphFont.drawStringCentered(text, graphics, fieldY, 2, blinkTimer);
		int left = (240 - GlyphFont.measureString(text, 2, false)) / 2 - 2;
		int right = (240 + GlyphFont.measureString(text, 2, false)) / 2 + 2;
		graphics.setColor(8405267);
		// Eight short bars form the four corner marks around the name.
		graphics.fillRect(left, fieldY - 3, 8, 1);
		graphics.fillRect(left, fieldY - 3, 1, 8);
		graphics.fillRect(right - 8, fieldY - 3, 8, 1);
		graphics.fillRect(right, fieldY - 3, 1, 8);
		graphics.fillRect(left, fieldY - 8 + GlyphFont.largeLineHeight + lineGap, 1, 8);
		graphics.fillRect(left, fieldY + GlyphFont.largeLineHeight + lineGap, 8, 1);
		graphics.fillRect(right, fieldY - 8 + GlyphFont.largeLineHeight + lineGap, 1, 8);
		graphics.fillRect(right - 8, fieldY + GlyphFont.largeLineHeight + lineGap, 8, 1);
		// After a pause without key presses the cursor moves on to the next character.
		if (++blinkTimer == 48 && cursorVisible) {
			if (nameChars[nameCursor] != '?') {
				nameCursor++;
				cursorVisible = false;
			}
			if (nameCursor == nameLength) {
				nameCursor = 0;
			}
			tapCount = 0;
			blinkTimer = 0;
		}
		if (nameTaken) {
			GlyphFont.drawScrollingString("Puzzle with this name ", graphics, 0, fieldY + 2 * GlyphFont.largeLineHeight,
					0, true, false, 1);
			GlyphFont.drawScrollingString(" already exists.", graphics, 0,
					fieldY + 2 * GlyphFont.largeLineHeight + GlyphFont.smallLineHeight, 0, true, false, 2);
			GlyphFont.drawScrollingString("Choose another name.", graphics, 0,
					fieldY + 2 * GlyphFont.largeLineHeight + 2 * GlyphFont.smallLineHeight, 0, true, false, 3);
		}
		// Player name entry shows no right soft key while the name is still '?'.
		if (text.equals("?") && screenState != 19) {
			drawSoftKeyBar(graphics, 0, 8);
			return;
		}
		drawSoftKeyBar(graphics, 0, 2);
	}

	/**
	 * Multi-tap entry: taps on one key cycle its characters at the cursor, and a different key
	 * first moves the cursor on. Example: 2, 2, then 3 writes the second character of key 2's
	 * group at position 0 and the first of key 3's group at position 1.
	 */
	private static void updateNameInput(int key, String text) {
		if (screenState == 19) {
			nameTaken = hasSavedName();
		}
		blinkTimer = 0;
		cursorVisible = true;
		// Code -8 is left out here so a delete does not move the cursor forward first.
		if (lastKey != key && key != -8) {
			if (tapCount != 0) {
				nameCursor++;
			}
			if (nameCursor == nameLength) {
				nameCursor = 0;
			}
			tapCount = 0;
			lastKey = key;
		}
		// Delete clears from the cursor to the end and steps back; at position 0 it writes '?'
		// again to mark an empty name.
		if (key == -8 || backKeyPressed) {
			tapCount = 0;
			for (int pos = nameCursor; pos < nameLength; pos++) {
				nameChars[pos] = '_';
			}
			if (nameCursor > 0) {
				nameCursor--;
			} else {
				nameChars[0] = '?';
			}
		}
		if (key == 50) {
			nameChars[nameCursor] = (char) nextKeyChar(2);
		}
		if (key == 51) {
			nameChars[nameCursor] = (char) nextKeyChar(3);
		}
		if (key == 52) {
			nameChars[nameCursor] = (char) nextKeyChar(4);
		}
		if (key == 53) {
			nameChars[nameCursor] = (char) nextKeyChar(5);
		}
		if (key == 54) {
			nameChars[nameCursor] = (char) nextKeyChar(6);
		}
		if (key == 55) {
			nameChars[nameCursor] = (char) nextKeyChar(7);
		}
		if (key == 56) {
			nameChars[nameCursor] = (char) nextKeyChar(8);
		}
		if (key == 57) {
			nameChars[nameCursor] = (char) nextKeyChar(9);
		}
		String entered = "";
		for (int idx = 0; idx < nameLength; idx++) {
			if (nameChars[idx] != '_') {
				entered = new StringBuffer().append(entered).append(nameChars[idx]).toString();
			}
		}
		if (screenState == 7) {
			playerName = entered;
			return;
		}
		if (screenState == 19) {
			currentName = entered;
		}
	}

	/**
	 * Draws up to nine items in a 3 by 3 grid of 60 by 45 px cells from x 34, starting at row
	 * scrollOffset, each centered in its cell, with the pointer over the item at goalIndex and an
	 * "xN" count when N is not 1. In the editor with too many objects a message replaces the grid.
	 */
	private static void drawInventoryGrid(Graphics graphics) {
		GlyphFont.drawScrollingString(objectsTitle[0], graphics, 0, 66, 2, true, false, 1);
		int gridTop = 66 + GlyphFont.largeLineHeight + lineGap + 3;
		int cellX = 0;
		if (ObjectGrid.count > Layout.maxObjects && GameLogic.editorMode) {
			String[] lines = GlyphFont.wrapText("You've already reached 30 objects", 0, backgroundImage.getWidth() - 20);
			for (int row = 0; row < lines.length; row++) {
				GlyphFont.drawString(lines[row], graphics, (240 - GlyphFont.measureString(lines[row], 0, false)) / 2 + 5,
						(300 - gridTop - GlyphFont.smallLineHeight * lines.length - 40) / 2 + gridTop
								+ (GlyphFont.smallLineHeight + 1) * row, 0);
			}
		} else {
			int cell = 0;
			int itemIndex = 0;
			if (starCount != 0) {
				// The loop stops after nine drawn cells or when the items left run out; itemIndex
				// counts every shown entry so the first scrollOffset * 3 are skipped.
				for (int slot = 0; cell < 9 && cell + scrollOffset * 3 < starCount
						&& slot < starInventory.length; slot++) {
					if (cell % 3 == 0 && cell != 0) {
						cellX = 0;
					}
					if (starInventory[slot][1] != 0 || GameLogic.editorMode) {
						if (itemIndex >= scrollOffset * 3) {
							graphics.drawImage(SpriteCatalog.images[starInventory[slot][0]][0],
									cellX + 34 + (60 - SpriteCatalog.typeWidth(starInventory[slot][0])) / 2,
									gridTop + cell / 3 * 45 + (45 - SpriteCatalog.typeHeight(starInventory[slot][0])) / 2, 0);
							// Types 11 and 24 get sprite 23 drawn over their left side.
							if (starInventory[slot][0] == 11) {
								graphics.drawImage(SpriteCatalog.images[23][0],
										cellX + 34 + (60 - SpriteCatalog.typeWidth(starInventory[slot][0])) / 2 - 12,
										gridTop + cell / 3 * 45 + (45 - SpriteCatalog.typeHeight(starInventory[slot][0])) / 2
												+ 2, 0);
							}
							if (starInventory[slot][0] == 24) {
								graphics.drawImage(SpriteCatalog.images[23][0],
										cellX + 34 + (60 - SpriteCatalog.typeWidth(starInventory[slot][0])) / 2 - 14,
										gridTop + cell / 3 * 45 + (45 - SpriteCatalog.typeHeight(starInventory[slot][0])) / 2
												+ 2, 0);
							}
							// The clip cuts the pointer image to a fifth of its width, so only its
							// first frame shows, centered on the sprite's pointer area.
							if (itemIndex == goalIndex) {
								graphics.setClip(cellX + 34 + (60 - SpriteCatalog.typeWidth(starInventory[slot][0])) / 2
										+ SpriteCatalog.getPointerX(starInventory[slot][0])
										+ (SpriteCatalog.getPointerWidth(starInventory[slot][0])
												- pointerImage.getWidth() / 5) / 2,
										gridTop + cell / 3 * 45 + (45 - SpriteCatalog.typeHeight(starInventory[slot][0])) / 2
												+ SpriteCatalog.getPointerY(starInventory[slot][0])
												+ (SpriteCatalog.getPointerHeight(starInventory[slot][0])
														- pointerImage.getHeight()) / 2,
										pointerImage.getWidth() / 5, pointerImage.getHeight());
								graphics.drawImage(pointerImage,
										cellX + 34 + (60 - SpriteCatalog.typeWidth(starInventory[slot][0])) / 2
												+ SpriteCatalog.getPointerX(starInventory[slot][0])
												+ (SpriteCatalog.getPointerWidth(starInventory[slot][0])
														- pointerImage.getWidth() / 5) / 2,
										gridTop + cell / 3 * 45 + (45 - SpriteCatalog.typeHeight(starInventory[slot][0])) / 2
												+ SpriteCatalog.getPointerY(starInventory[slot][0])
												+ (SpriteCatalog.getPointerHeight(starInventory[slot][0])
														- pointerImage.getHeight()) / 2, 20);
								graphics.setClip(0, 0, 240, 300);
							}
							cellX += 60;
							cell++;
							// cellX and cell have already moved on, so the label position steps
							// back one cell with - 60 and cell - 1.
							if (!GameLogic.editorMode && starInventory[slot][1] != 1) {
								GlyphFont.drawString(new StringBuffer().append("x").append(starInventory[slot][1])
										.toString(), graphics, cellX + 34 - 60 + 5,
										gridTop + (cell - 1) / 3 * 45 - 2, 0);
							}
						}
						itemIndex++;
					}
				}
			} else {
				GlyphFont.drawScrollingString(yesNoLabels[2], graphics, 0,
						gridTop + (300 - gridTop - 40) / 2 - GlyphFont.smallLineHeight, 1, true, false, 1);
			}
			// More than nine items below the scroll row enable scrolling down.
			if (starCount - scrollOffset * 3 > 9) {
				scrollDownAvailable = true;
			} else {
				scrollDownAvailable = false;
			}
			if (scrollOffset == 0) {
				scrollUpAvailable = false;
			} else {
				scrollUpAvailable = true;
			}
			drawScrollArrows(graphics, gridTop + arrowImages[2].getHeight() + 1, 135);
		}
		if (starCount != 0) {
			if (ObjectGrid.count <= Layout.maxObjects) {
				drawSoftKeyBar(graphics, 0, 2);
				return;
			}
			drawSoftKeyBar(graphics, 8, 2);
			return;
		}
		drawSoftKeyBar(graphics, 8, 2);
	}

	/**
	 * The up arrow ends just above y and the down arrow starts at y + height, both at x 120.
	 */
	private static void drawScrollArrows(Graphics graphics, int y, int height) {
		if (scrollUpAvailable) {
			graphics.drawImage(arrowImages[2], 120, y - arrowImages[3].getHeight(), 20);
		}
		if (scrollDownAvailable) {
			graphics.drawImage(arrowImages[3], 120, y + height, 20);
		}
	}

	// Lines starting with '_' are headings; other lines start with the key glyph they describe.
	private static void drawControlsText(Graphics graphics) {
		int titleY = altLayout ? 66 : 63;
		GlyphFont.drawScrollingString(keyHelpLines[0], graphics, 0, titleY, 2, true, false, 1);
		int areaHeight = altLayout ? Layout.gameMenuHeight : Layout.menuHeight;
		int left = altLayout ? Layout.gameMenuLeft : 47;
		int areaTop = titleY + GlyphFont.largeLineHeight + arrowImages[3].getHeight() + 3;
		drawScrollArrows(graphics, areaTop + 1, areaHeight);
		int lineY = areaTop + 4;
		int row = scrollOffset;
		int used = 0;
		graphics.setClip(0, areaTop, 240, areaHeight);
		// Fills the clipped area from line scrollOffset; a heading takes a medium line and a key
		// line takes a key line plus 1 px.
		for (; used + GlyphFont.keyLineHeight < areaHeight - lineGap && row < keyHelpLines.length; row++) {
			if (keyHelpLines[row].charAt(0) == '_') {
				GlyphFont.drawScrollingString(keyHelpLines[row].substring(1), graphics, 0, lineY, 1, true, false, 0);
				lineY += GlyphFont.mediumLineHeight;
				used += GlyphFont.mediumLineHeight;
			} else {
				char keyChar;
				int textX;
				// Digits, '#' and '*' are drawn by drawChar with argument 3 and 2 px extra space;
				// any other key character uses argument 0.
				if ((keyChar = keyHelpLines[row].charAt(0)) != '0' && keyChar != '1' && keyChar != '2'
						&& keyChar != '3' && keyChar != '4' && keyChar != '5' && keyChar != '6' && keyChar != '7'
						&& keyChar != '8' && keyChar != '9' && keyChar != '#' && keyChar != '*') {
					textX = left + GlyphFont.drawChar(graphics, keyChar, left, lineY, 0, true);
				} else {
					textX = left + GlyphFont.drawChar(graphics, keyChar, left, lineY, 3, true);
					textX += 2;
				}
				GlyphFont.drawString(keyHelpLines[row].substring(1), graphics, textX, lineY, 0);
				lineY += GlyphFont.keyLineHeight + 1;
				used += GlyphFont.keyLineHeight + 1;
			}
		}
		// Any line left below the area enables scrolling down; up needs an offset above 1, since
		// scrolling starts at 1 to skip the title.
		int remaining = 0;
		for (int rest = row; rest < keyHelpLines.length; rest++) {
			if (keyHelpLines[rest].charAt(0) == '_') {
				remaining += GlyphFont.mediumLineHeight;
			} else {
				remaining += GlyphFont.keyLineHeight;
			}
		}
		scrollDownAvailable = remaining > 0;
		scrollUpAvailable = scrollOffset > 1;
		graphics.setClip(0, 0, 240, 300);
	}

	/**
	 * Pixel-scrolled text in the menu area: lines starting with '_' use the medium font, others
	 * the small one. Holding up or down moves 6 px a frame, and with no key held it creeps 1 px a
	 * frame once 30 frames have passed, until the last line is in view.
	 */
	private static void drawScrollingText(Graphics graphics, String[] lines) {
		GlyphFont.drawScrollingString(lines[0], graphics, 0, 63, 2, true, false, 1);
		int top = Layout.menuTop;
		int height = Layout.menuHeight;
		graphics.setClip(0, top, 240, height);
		int lineY = top + 4;
		int filled = 0;
		int atTop = 0;
		int atBottom = 0;
		for (int row = 1; row < lines.length; row++) {
			if (lines[row].charAt(0) == '_') {
				GlyphFont.drawScrollingString(lines[row], graphics, 0, lineY - scrollOffsetPx, 1, true, true, 1);
				if (lineY - scrollOffsetPx >= top) {
					filled += GlyphFont.mediumLineHeight;
				}
				lineY += GlyphFont.mediumLineHeight + 1;
			} else {
				GlyphFont.drawScrollingString(lines[row], graphics, 0, lineY - scrollOffsetPx, 0, true, false, 0);
				if (lineY - scrollOffsetPx >= top) {
					filled += GlyphFont.smallLineHeight;
				}
				lineY += GlyphFont.smallLineHeight;
			}
			// Stops once the visible lines fill the area.
			if (filled >= height) {
				break;
			}
			if (row == lines.length - 1 && lineY - scrollOffsetPx + GlyphFont.smallLineHeight < top + height) {
				atBottom = 1;
			}
			if (row == 1 && scrollOffsetPx <= 0) {
				atTop = 1;
			}
		}
		scrollTicks++;
		scrollDownAvailable = false;
		scrollUpAvailable = false;
		if (downPressed && atBottom == 0) {
			scrollOffsetPx += 6;
			scrollDownAvailable = true;
		}
		if (upPressed && atTop == 0) {
			scrollOffsetPx -= 6;
			scrollUpAvailable = true;
		}
		// Scrolls on by itself after a short delay while no key is held.
		if (atBottom == 0 && scrollTicks > 30 && !scrollDownAvailable && !scrollUpAvailable) {
			scrollOffsetPx++;
		}
		graphics.setClip(0, 0, 240, 300);
		drawScrollArrows(graphics, top - 3, height + 6);
	}

	/**
	 * Draws the robot and its speech box for talkCase and returns true when a box was drawn. Lines
	 * are wrapped once per talk case and kept in talkLines until setTalkCase clears them; once
	 * talkStep reaches talkLineCount the talk ends with setTalkCase(-1).
	 */
	public static boolean drawTalkBox(Graphics graphics) {
		int boxHeight = 6;
		int boxWidth;
		int textWidth = (boxWidth = 240 - robotImage.getWidth() / 2 - 4) - 6;
		textDrawn = true;
		if (talkKeyHintLines == null) {
			talkKeyHintLines = GlyphFont.wrapText(hintTalkTexts[20], 0, textWidth);
		}
		// With option 2 off these hint talks are not drawn, but they are not ended either.
		if (!optionFlags[2] && (talkCase == 11 || talkCase == 2 || talkCase == 3 || talkCase == 6 || talkCase == 8
				|| talkCase == 7)) {
			return false;
		}
		talkLineCount = 1;
		// Story and bonus intros run through every introTalkLines step; most other talks have one.
		if ((bonusMode || GameLogic.storyMode) && (talkCase == 0 || talkCase == 12)) {
			talkLineCount = introTalkLines.length;
		}
		if (talkCase == 2) {
			talkLineCount = 2;
		}
		if (talkCase == 10) {
			talkLineCount = 3;
		}
		if (talkCase != -1 && talkStep < talkLineCount) {
			if (talkLines == null) {
				switch (talkCase) {
				case 0:
				case 12: {
					if (!bonusMode && !GameLogic.storyMode) {
						if (GameLogic.savedPuzzle) {
							talkLines = GlyphFont.wrapText(buildGoalText(new StringBuffer().append(playerName)
									.append(robotTalkTexts[4]).toString()), 0, textWidth);
							break;
						}
						setTalkCase(-1);
						return false;
					}
					String line = introTalkLines[talkStep];
					int underscore;
					// An underscore in the intro line is replaced by the player name.
					if ((underscore = introTalkLines[talkStep].indexOf(95)) != -1) {
						line = new StringBuffer().append(introTalkLines[talkStep].substring(0, underscore))
								.append(playerName)
								.append(introTalkLines[talkStep].substring(underscore + 1,
										introTalkLines[talkStep].length()))
								.toString();
					}
					talkLines = GlyphFont.wrapText(line, 0, textWidth);
					break;
				}
				case 1:
					talkLines = GlyphFont.wrapText(robotTalkTexts[0], 0, textWidth);
					break;
				case 2:
					talkLines = GlyphFont.wrapText(robotTalkTexts[2], 0, textWidth);
					talkStep = 1;
					talkLineCount = 2;
					break;
				case 3:
					talkLines = GlyphFont.wrapText(robotTalkTexts[1], 0, textWidth);
					break;
				case 4:
					talkLines = GlyphFont.wrapText(buildGoalText(robotTalkTexts[3]), 0, textWidth);
					break;
				case 6:
					talkLines = GlyphFont.wrapText(robotTalkTexts[5], 0, textWidth);
					break;
				case 7:
					talkLines = GlyphFont.wrapText(robotTalkTexts[6], 0, textWidth);
					break;
				case 8:
					talkLines = GlyphFont.wrapText(robotTalkTexts[7], 0, textWidth);
					break;
				// Level hints exist only for level 0, level 1 and the last level of tier one (14);
				// other levels return without a box.
				case 9: {
					int levelNumber = -1;
					if (bonusMode) {
						levelNumber = levelIndex;
					}
					if (GameLogic.storyMode) {
						levelNumber = GameLogic.currentLevel;
					}
					int textIndex = -1;
					if (levelNumber == 0) {
						textIndex = 0;
					}
					if (levelNumber == 1) {
						textIndex = 1;
					}
					if (levelNumber == tierOneSize - 1) {
						textIndex = 2;
					}
					if (!bonusMode && !GameLogic.storyMode) {
						break;
					}
					if (textIndex == -1) {
						return false;
					}
					String line = hintTalkTexts[textIndex];
					int underscore;
					if ((underscore = hintTalkTexts[textIndex].indexOf(95)) != -1) {
						// This form also drops the text's last character (length() - 1).
						line = new StringBuffer().append(hintTalkTexts[textIndex].substring(0, underscore))
								.append(playerName)
								.append(hintTalkTexts[textIndex].substring(underscore + 1,
										hintTalkTexts[textIndex].length() - 1))
								.toString();
					}
					talkLines = GlyphFont.wrapText(line, 0, textWidth);
					break;
				}
				case 10:
					// Tutorial text for the current step; a step past the array's end is caught
					// and leaves talkLines as it was.
					try {
						talkLines = GlyphFont.wrapText(tutorialTalkTexts[talkStep], 0, textWidth);
						talkLineCount = tutorialTalkTexts.length;
						break;
					} catch (Exception ignored) {
						break;
					}
				case 11:
					talkLines = GlyphFont.wrapText(robotTalkTexts[8], 0, textWidth);
					break;
				case 13:
					talkLines = GlyphFont.wrapText(robotTalkTexts[9], 0, textWidth);
					break;
				case 100:
					talkLines = GlyphFont.wrapText(hintTalkTexts[3], 0, textWidth);
					break;
				case 101:
					talkLines = GlyphFont.wrapText(hintTalkTexts[4], 0, textWidth);
					break;
				case 102:
					talkLines = GlyphFont.wrapText(hintTalkTexts[5], 0, textWidth);
					break;
				case 104:
					talkLines = GlyphFont.wrapText(hintTalkTexts[6], 0, textWidth);
					break;
				case 105:
					talkLines = GlyphFont.wrapText(hintTalkTexts[7], 0, textWidth);
					break;
				case 106:
					talkLines = GlyphFont.wrapText(hintTalkTexts[8], 0, textWidth);
					break;
				case 107:
					talkLines = GlyphFont.wrapText(hintTalkTexts[9], 0, textWidth);
					break;
				case 108:
					talkLines = GlyphFont.wrapText(hintTalkTexts[10], 0, textWidth);
					break;
				case 109:
					talkLines = GlyphFont.wrapText(hintTalkTexts[11], 0, textWidth);
					break;
				case 110:
					talkLines = GlyphFont.wrapText(hintTalkTexts[12], 0, textWidth);
					break;
				case 111:
					talkLines = GlyphFont.wrapText(hintTalkTexts[13], 0, textWidth);
					break;
				case 112:
					talkLines = GlyphFont.wrapText(hintTalkTexts[14], 0, textWidth);
					break;
				case 113:
					talkLines = GlyphFont.wrapText(hintTalkTexts[15], 0, textWidth);
					break;
				case 114:
					talkLines = GlyphFont.wrapText(hintTalkTexts[16], 0, textWidth);
					break;
				case 115:
					talkLines = GlyphFont.wrapText(hintTalkTexts[17], 0, textWidth);
					break;
				case 116:
					talkLines = GlyphFont.wrapText(hintTalkTexts[18], 0, textWidth);
					break;
				case 117:
					talkLines = GlyphFont.wrapText(hintTalkTexts[19], 0, textWidth);
					break;
				default:
				}
			}
			// The box grows by one small line plus 1 px per text line. talkTick counts frames, and
			// once it reaches the line count times the first line's length flashPhase is put back
			// to 0 each frame. Example: 3 lines with 20 characters in the first stop the animation
			// after 60 frames. The catch covers null or empty talkLines.
			try {
				for (int line = 0; line < talkLines.length; line++) {
					boxHeight += GlyphFont.smallLineHeight + 1;
				}
				if (++talkTick >= talkLines.length * talkLines[0].length()) {
					flashPhase = 0;
				}
			} catch (Exception ignored) {
			}
			int boxX;
			int iconX;
			// The robot sits on the right for even steps and on the left for odd ones.
			if (talkStep % 2 == 0) {
				boxX = 2;
				// Phase 0 draws only the right half of robotImage; phases 1 and 2 add a different
				// quarter-width frame of robotImage2 on top.
				switch (flashPhase) {
				case 0:
					graphics.setClip(240 - robotImage.getWidth() / 2 + 1, 0, robotImage.getWidth() / 2,
							robotImage.getHeight());
					graphics.drawImage(robotImage, 240 - robotImage.getWidth() + 1, 0, 0);
					break;
				case 1:
					graphics.setClip(240 - robotImage.getWidth() / 2 + 1, 0, robotImage.getWidth() / 2,
							robotImage.getHeight());
					graphics.drawImage(robotImage, 240 - robotImage.getWidth() + 1, 0, 0);
					graphics.setClip(208, 21, robotImage2.getWidth() / 4, robotImage2.getHeight());
					graphics.drawImage(robotImage2, 240 - robotImage2.getWidth() / 2 - 1 - 32, 21, 0);
					break;
				case 2:
					graphics.setClip(240 - robotImage.getWidth() / 2 + 1, 0, robotImage.getWidth() / 2,
							robotImage.getHeight());
					graphics.drawImage(robotImage, 240 - robotImage.getWidth() + 1, 0, 0);
					graphics.setClip(208, 21, robotImage2.getWidth() / 4, robotImage2.getHeight());
					graphics.drawImage(robotImage2, 208 - 3 * robotImage2.getWidth() / 4 - 1, 21, 0);
					break;
				default:
				}
				graphics.setClip(0, 0, 240, 300);
				iconX = boxWidth + 2;
			} else {
				switch (flashPhase) {
				case 0:
					graphics.setClip(0, 0, robotImage.getWidth() / 2, robotImage.getHeight());
					graphics.drawImage(robotImage, 0, 0, 0);
					break;
				case 1:
					graphics.setClip(0, 0, robotImage.getWidth() / 2, robotImage.getHeight());
					graphics.drawImage(robotImage, 0, 0, 0);
					graphics.setClip(15, 25, robotImage2.getWidth() / 4, robotImage2.getHeight());
					graphics.drawImage(robotImage2, 15, 25, 0);
					break;
				case 2:
					graphics.setClip(0, 0, robotImage.getWidth() / 2, robotImage.getHeight());
					graphics.drawImage(robotImage, 0, 0, 0);
					graphics.setClip(15, 25, robotImage2.getWidth() / 4, robotImage2.getHeight());
					graphics.drawImage(robotImage2, 15 - robotImage2.getWidth() / 4 - 1, 25, 0);
					break;
				default:
				}
				graphics.setClip(0, 0, 240, 300);
				// The box moves right of the left-hand robot, and the pointer sits just left of
				// the box.
				iconX = (boxX = 2 + robotImage.getWidth() / 2 - 1) - arrowImages[4].getWidth() + 1;
			}
			if (++flashPhase == 3) {
				flashPhase = 0;
			}
			// Talk 0 and 13 get one more line for the key hint at the bottom right of the box.
			if (talkCase == 0 || talkCase == 13) {
				boxHeight += GlyphFont.smallLineHeight;
			}
			// Fill, then outline in the same colour as the name field corners.
			graphics.setColor(15784611);
			graphics.fillRect(boxX, 2, boxWidth, boxHeight);
			graphics.setColor(8405267);
			graphics.drawRect(boxX, 2, boxWidth, boxHeight);
			// Pointer 4 or 5 by the parity of talkStep, matching the robot's side.
			graphics.drawImage(arrowImages[talkStep % 2 + 4], iconX, 10, 0);
			for (int line = 0; line < talkLines.length; line++) {
				GlyphFont.drawString(talkLines[line], graphics, boxX + 5,
						2 + line * (GlyphFont.smallLineHeight + 1) + 3, 0);
			}
			if (talkCase == 0 || talkCase == 13) {
				GlyphFont.drawString(talkKeyHintLines[0], graphics, boxX + boxWidth - GlyphFont.smallLineHeight - 1,
						boxHeight + 2 - GlyphFont.smallLineHeight - 1, 0);
			}
			textDrawn = false;
			return true;
		}
		setTalkCase(-1);
		talkLines = null;
		return false;
	}

	/**
	 * Builds the prefix, a space, each goal object's name once joined by ", ", and a closing '.'.
	 * Link mode 1 with a target adds the type's name, some with a qualifier chosen by whether the
	 * target is 0; link mode 2 adds a name only for types 2, 34 and 36 (all goalObjectNames[2]),
	 * 9, 26 and 27. Repeats are skipped by searching the text built so far, prefix included.
	 */
	private static String buildGoalText(String prefix) {
		if (!GameLogic.hasAnyGoalTarget()) {
			return "No goals defined.";
		}
		int listed = 0;
		String result = new StringBuffer().append(prefix).append(" ").toString();
		for (int idx = 0; idx < ObjectGrid.count; idx++) {
			short objectId;
			int goalKind;
			if ((goalKind = ObjectGrid.getLinkMode(objectId = ObjectGrid.ids[idx])) != 0) {
				if (goalKind == 1 && ObjectGrid.getLinkTarget(objectId) != -1) {
					switch (ObjectGrid.getType(objectId)) {
					case 3:
						if (result.indexOf(goalObjectNames[3]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[3]).toString();
						}
						break;
					case 4:
						if (result.indexOf(goalObjectNames[4]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[4]).toString();
						}
						break;
					case 7:
						if (result.indexOf(goalObjectNames[7]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result)
									.append(ObjectGrid.getLinkTarget(objectId) == 0 ? goalQualifiers[3] : goalQualifiers[4])
									.append(" ").append(goalObjectNames[7]).toString();
						}
						break;
					case 10:
						if (result.indexOf(goalObjectNames[10]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[10]).toString();
						}
						break;
					case 11:
						if (result.indexOf(goalObjectNames[11]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[11]).toString();
						}
						break;
					case 12:
						if (result.indexOf(goalObjectNames[12]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[12]).toString();
						}
						break;
					case 13:
						if (result.indexOf(goalObjectNames[13]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[13]).toString();
						}
						break;
					case 14:
						if (result.indexOf(goalObjectNames[14]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalQualifiers[0]).append(" ")
									.append(ObjectGrid.getLinkTarget(objectId) == 0 ? yesNoLabels[0].toLowerCase()
											: yesNoLabels[1].toLowerCase())
									.append(" ").append(goalObjectNames[14]).toString();
						}
						break;
					case 15:
						if (result.indexOf(goalObjectNames[15]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[15]).toString();
						}
						break;
					case 16:
						if (result.indexOf(goalObjectNames[16]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[16]).toString();
						}
						break;
					case 20:
						if (result.indexOf(goalObjectNames[20]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalQualifiers[0]).append(" ")
									.append(ObjectGrid.getLinkTarget(objectId) == 0 ? yesNoLabels[0].toLowerCase()
											: yesNoLabels[1].toLowerCase())
									.append(" ").append(goalObjectNames[20]).toString();
						}
						break;
					case 21:
						if (result.indexOf(goalObjectNames[21]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[21]).toString();
						}
						break;
					case 24:
						if (result.indexOf(goalObjectNames[24]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[24]).toString();
						}
						break;
					case 25:
						if (result.indexOf(goalObjectNames[25]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result)
									.append(ObjectGrid.getLinkTarget(objectId) == 0 ? goalQualifiers[1] : goalQualifiers[6])
									.append(" ").append(goalObjectNames[25]).toString();
						}
						break;
					case 26:
						if (result.indexOf(goalObjectNames[26]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result)
									.append(ObjectGrid.getLinkTarget(objectId) == 0 ? goalQualifiers[5] : goalQualifiers[6])
									.append(" ").append(goalObjectNames[26]).toString();
						}
						break;
					case 27:
						if (result.indexOf(goalObjectNames[27]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result)
									.append(ObjectGrid.getLinkTarget(objectId) == 0 ? goalQualifiers[5] : goalQualifiers[6])
									.append(" ").append(goalObjectNames[27]).toString();
						}
						break;
					case 28:
						if (result.indexOf(goalObjectNames[28]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[28]).toString();
						}
						break;
					case 29:
						if (result.indexOf(goalObjectNames[29]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[29]).toString();
						}
						break;
					case 30:
						if (result.indexOf(goalObjectNames[30]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[30]).toString();
						}
						break;
					case 31:
						if (result.indexOf(goalObjectNames[31]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[31]).toString();
						}
						break;
					case 38:
						if (result.indexOf(goalObjectNames[38]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[38]).toString();
						}
						break;
					case 39:
						if (result.indexOf(goalObjectNames[39]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[39]).toString();
						}
						break;
					case 44:
						if (result.indexOf(goalObjectNames[44]) == -1) {
							if (listed != 0) {
								result = new StringBuffer().append(result).append(", ").toString();
							}
							result = new StringBuffer().append(result).append(goalObjectNames[44]).toString();
						}
						break;
					default:
					}
					// listed is set after any goal object, so the next name gets a comma before
					// it.
					listed = 1;
				} else if (goalKind == 2 && ObjectGrid.getLinkTarget(objectId) != -1) {
					if ((ObjectGrid.getType(objectId) == 2 || ObjectGrid.getType(objectId) == 36 || ObjectGrid.getType(objectId) == 34)
							&& result.indexOf(goalObjectNames[2]) == -1) {
						if (listed != 0) {
							result = new StringBuffer().append(result).append(", ").toString();
						}
						result = new StringBuffer().append(result).append(goalObjectNames[2]).toString();
					}
					if (ObjectGrid.getType(objectId) == 9 && result.indexOf(goalObjectNames[9]) == -1) {
						if (listed != 0) {
							result = new StringBuffer().append(result).append(", ").toString();
						}
						result = new StringBuffer().append(result).append(goalObjectNames[9]).toString();
					}
					if (ObjectGrid.getType(objectId) == 26 && result.indexOf(goalObjectNames[26]) == -1) {
						if (listed != 0) {
							result = new StringBuffer().append(result).append(", ").toString();
						}
						result = new StringBuffer().append(result).append(goalObjectNames[26]).toString();
					}
					if (ObjectGrid.getType(objectId) == 27 && result.indexOf(goalObjectNames[27]) == -1) {
						if (listed != 0) {
							result = new StringBuffer().append(result).append(", ").toString();
						}
						result = new StringBuffer().append(result).append(goalObjectNames[27]).toString();
					}
					listed = 1;
				}
			}
		}
		return new StringBuffer().append(result).append(".").toString();
	}

	/**
	 * A resource that fails with IOException gives a 1 by 1 image instead.
	 */
	public static Image loadImage(String path) {
		Image image;
		try {
			image = Image.createImage(path);
		} catch (IOException loadError) {
			image = Image.createImage(1, 1);
			loadError.printStackTrace();
		}
		return image;
	}

	/**
	 * Draws items from first to first + count - 1 in a window of visibleRows that scrolls to keep
	 * the selection as its last row, with a title per state and, for an empty list, a message per
	 * state. The saved list (52) reserves space for two key help lines above the list.
	 */
	private static void drawPagedMenu(Graphics graphics, String[] items, int first, int count) {
		int skipped = 0;
		int visibleRows;
		if (screenState == 52) {
			visibleRows = (Layout.menuHeight - 2 * GlyphFont.keyLineHeight) / GlyphFont.mediumLineHeight;
		} else {
			visibleRows = Layout.menuHeight / GlyphFont.mediumLineHeight;
		}
		// Example: visibleRows 6, first 15, selectedIndex 23: 23 - 15 is at least 6, so skipped is
		// 3 and rows 18 to 23 show.
		if (selectedIndex - first >= visibleRows) {
			scrollUpAvailable = true;
		} else {
			scrollUpAvailable = false;
		}
		if (selectedIndex < first + count - 1) {
			scrollDownAvailable = true;
		} else {
			scrollDownAvailable = false;
		}
		if (selectedIndex - first >= visibleRows) {
			skipped = selectedIndex - first - visibleRows + 1;
		}
		int shown = Math.min(count, visibleRows);
		int end = first + skipped + shown;
		int arrowSpan = Layout.menuHeight + 4;
		if (screenState == 52) {
			GlyphFont.drawScrollingString(yesNoLabels[8], graphics, 0, 60, 2, true, false, 1);
		}
		if (screenState == 57) {
			GlyphFont.drawScrollingString(yesNoLabels[9], graphics, 0, 60, 2, true, false, 1);
		}
		if (screenState == 58) {
			GlyphFont.drawScrollingString(yesNoLabels[10], graphics, 0, 60, 2, true, false, 1);
		}
		if (screenState == 59) {
			GlyphFont.drawScrollingString(yesNoLabels[11], graphics, 0, 60, 2, true, false, 1);
		}
		if (screenState == 60) {
			GlyphFont.drawScrollingString(yesNoLabels[12], graphics, 0, 60, 2, true, false, 1);
		}
		int listTop = 60 + (GlyphFont.largeLineHeight + lineGap);
		if (count != 0) {
			if (screenState == 52) {
				// talkCase and altLayout are switched for this one call and then set back to -1
				// and false, whatever they held before.
				talkCase = 200;
				altLayout = true;
				GlyphFont.drawScrollingString(yesNoLabels[13], graphics, 0, 63 + GlyphFont.largeLineHeight + 2, 0, true,
						false, 2);
				altLayout = false;
				talkCase = -1;
				GlyphFont.drawScrollingString(yesNoLabels[14], graphics, 0,
						63 + GlyphFont.keyLineHeight + 2 + GlyphFont.largeLineHeight, 0, true, false, 3);
				listTop += 2 * GlyphFont.keyLineHeight - 1;
				arrowSpan -= 2 * GlyphFont.keyLineHeight
						+ (Layout.menuHeight / GlyphFont.mediumLineHeight - visibleRows) * GlyphFont.mediumLineHeight / 2;
				arrowSpan += 4;
			}
			int startY = listTop + (300 - listTop - shown * GlyphFont.mediumLineHeight - 62) / 2;
			if (count > visibleRows) {
				drawScrollArrows(graphics, startY - 3, arrowSpan);
			}
			for (int idx = first + skipped; idx < end; idx++) {
				// Moving up onto the last shown row stops a slide.
				if (selectedIndex == end - 1 && !slideForward) {
					slideActive = false;
				}
				if (idx == selectedIndex) {
					if (slideActive) {
						if (slideForward) {
							drawSlidingPair(graphics, items[idx - 1], items[idx],
									startY + GlyphFont.mediumLineHeight * (idx - skipped - first - 1), slideForward, 1,
									slideStep);
						} else {
							if (selectedIndex - first - skipped >= visibleRows) {
								slideStep = 3;
							}
							drawSlidingPair(graphics, items[idx + 1], items[idx],
									startY + GlyphFont.mediumLineHeight * (idx - skipped - first + 1), slideForward, 1,
									slideStep);
						}
						if (++slideStep >= 3) {
							slideActive = false;
							slideStep = 0;
						}
					} else {
						drawArrowsAround(graphics, items[idx], 0,
								startY + GlyphFont.mediumLineHeight * (idx - skipped - first), 1);
					}
				}
				GlyphFont.drawScrollingString(items[idx], graphics, 0,
						startY + GlyphFont.mediumLineHeight * (idx - skipped - first), 1, idx == selectedIndex, false, 0);
			}
			return;
		}
		// An empty list shows a message instead: state 52 uses one text while the workshop is
		// locked and another once it is open.
		String[] emptyLines = null;
		if (screenState == 52) {
			if (maxLevelReached <= tierOneSize + tierTwoSize + tierThreeSize) {
				emptyLines = GlyphFont.wrapText(yesNoLabels[17], 1, Layout.wrapWidth);
			} else {
				emptyLines = GlyphFont.wrapText(yesNoLabels[2], 1, Layout.wrapWidth);
			}
		}
		if (screenState == 58) {
			emptyLines = GlyphFont.wrapText(yesNoLabels[15], 1, Layout.wrapWidth);
		}
		if (screenState == 59) {
			emptyLines = GlyphFont.wrapText(yesNoLabels[16], 1, Layout.wrapWidth);
		}
		if (screenState == 60) {
			emptyLines = GlyphFont.wrapText(yesNoLabels[17], 1, Layout.wrapWidth);
		}
		int top = Layout.menuTop;
		for (int row = 0; row < emptyLines.length; row++) {
			GlyphFont.drawString(emptyLines[row], graphics, (240 - GlyphFont.measureString(emptyLines[row], 1, false)) / 2,
					(300 - top - GlyphFont.mediumLineHeight * emptyLines.length - 62) / 2 + top
							+ GlyphFont.mediumLineHeight * row, 1);
		}
	}

	/**
	 * Until more than 45 levels (three tiers) are unlocked it shows the locked message with only a
	 * back key; after that it draws the workshop background and talk 13.
	 */
	private static void drawWorkshopHello(Graphics graphics) {
		if (maxLevelReached <= tierOneSize + tierTwoSize + tierThreeSize) {
			altLayout = false;
			String[] lines = GlyphFont.wrapText(yesNoLabels[17], 1, Layout.wrapWidth);
			int top = Layout.menuTop;
			for (int row = 0; row < lines.length; row++) {
				GlyphFont.drawString(lines[row], graphics, (240 - GlyphFont.measureString(lines[row], 1, false)) / 2,
						(300 - top - GlyphFont.mediumLineHeight * lines.length - 62) / 2 + top
								+ GlyphFont.mediumLineHeight * row - GlyphFont.largeLineHeight, 1);
			}
			drawSoftKeyBar(graphics, 8, 2);
			return;
		}
		if (MainCanvas.levelBackground != null) {
			graphics.drawImage(MainCanvas.levelBackground, 0, 0, 0);
		} else {
			graphics.drawImage(MainCanvas.menuImage, 0, 0, 20);
		}
		// talkCase is written directly every frame, not through setTalkCase, so cached lines and
		// step are kept.
		talkCase = 13;
		Log.debug("drawWorkShopHello; talkCase = ROB_WORK_SHOP_HELLO");
		drawTalkBox(graphics);
		drawSoftKeyBar(graphics, 0, 2);
	}

	/**
	 * Same lock check as the greeting; once open it draws the background, both side arrows at the
	 * screen edges and talk 1.
	 */
	private static void drawHelloScreen(Graphics graphics) {
		if (maxLevelReached <= tierOneSize + tierTwoSize + tierThreeSize) {
			altLayout = false;
			String[] lines = GlyphFont.wrapText(yesNoLabels[17], 1, Layout.wrapWidth);
			int top = Layout.menuTop;
			for (int row = 0; row < lines.length; row++) {
				GlyphFont.drawString(lines[row], graphics, (240 - GlyphFont.measureString(lines[row], 1, false)) / 2,
						(300 - top - GlyphFont.mediumLineHeight * lines.length - 62) / 2 + top
								+ GlyphFont.mediumLineHeight * row - GlyphFont.largeLineHeight, 1);
			}
			drawSoftKeyBar(graphics, 8, 2);
			return;
		}
		if (MainCanvas.levelBackground != null) {
			graphics.drawImage(MainCanvas.levelBackground, 0, 0, 0);
		} else {
			graphics.drawImage(MainCanvas.menuImage, 0, 0, 20);
		}
		graphics.drawImage(arrowImages[1], 2, 150, 20);
		graphics.drawImage(arrowImages[0], 240 - arrowImages[0].getWidth() - 2, 150, 20);
		talkCase = 1;
		drawTalkBox(graphics);
		drawSoftKeyBar(graphics, 0, 2);
	}

	/**
	 * Linear search of the first savedCount names for currentName.
	 */
	private static boolean hasSavedName() {
		for (int idx = 0; idx < savedCount; idx++) {
			if (savedNames[idx].equals(currentName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Empty name: '?' at position 0, '_' elsewhere, cursor and tap state back at 0.
	 */
	private static void resetNameInput() {
		nameChars[0] = '?';
		for (int idx = 1; idx < nameChars.length; idx++) {
			nameChars[idx] = '_';
		}
		lastKey = 0;
		tapCount = 0;
		nameCursor = 0;
	}

	/**
	 * Draws text in a box 10 px wider than the text and one medium line plus 5 px tall, centered
	 * on x 120 with its top at y.
	 */
	public static void drawTitleBox(Graphics graphics, String text, int y) {
		int width = GlyphFont.measureString(text, 1, false);
		graphics.setColor(15784611);
		graphics.fillRect(120 - (width + 10) / 2, y, width + 10, GlyphFont.mediumLineHeight + 5);
		graphics.setColor(8405267);
		graphics.drawRect(120 - (width + 10) / 2, y, width + 10, GlyphFont.mediumLineHeight + 5);
		GlyphFont.drawString(text, graphics, 120 - (width + 10) / 2 + 5, y + 3, 1);
	}

	private static Image backgroundImage;
	private static Image winImage;
	public static Image[] arrowImages;
	private static Image[] gearImages;
	private static Image[] clockImages;
	private static Image robotImage;
	private static Image robotImage2;
	private static Image buttonsImage;
	public static Image pointerImage;
	public static Image actIconsImage;
	/**
	 * Top of the part icon, moved up by scrollOffset small lines on the part page.
	 */
	private static int partIconY = GlyphFont.largeLineHeight + 63 + GlyphFont.mediumLineHeight;
	/**
	 * Pixel offset of drawScrollingText; changeStateIfPending resets it.
	 */
	private static int scrollOffsetPx = 0;
	public static final String[] stringKeys =
			{
					"STR_MAINMENU:", "STR_MECHANIPEDIA:",
					"STR_SETTINGS:", "STR_CONFIRM:",
					"STR_MECHANIPEDIA_DESC:",
					"STR_HELLO:", "STR_OPTIONS:",
					"STR_ENTERNAME:", "STR_ABOUT:",
					"STR_LANGUAGES:", "STR_INGAMEMENU:",
					"STR_HELP:", "STR_OBJECTS:",
					"STR_WORKSHOP:", "STR_CONTROLS:",
					"STR_HINTS:", "STR_OBJECTIVE:",
					"STR_PLAYMENU:", "STR_CONFIRMSAVE:",
					"STR_LEVELNAME:", "STR_COMMUNITY:",
					"STR_COM_ABOUT:", "STR_FANSITE:",
					"STR_MORE_GAMES:", "STR_CONFIRMGOAL:",
					"STR_MECH_MENU:", "STR_LOADLEVEL:",
					"STR_OBJECT_NAMES:", "STR_ACTIONS:",
					"STR_UPLOAD:", "STR_DOWNLOAD:",
					"STR_TELLAFRIEND:", "STR_GLOBALS:",
					"STR_RESTART:", "STR_NEW:",
					"STR_LANGS:", "LEV_STR:",
					"LEVEL_STRINGS:",
					"LEVEL_NUMBERS:", "STR_END:",
					"STR_WORKSHOP_HELP:"
			};
	private static String[] talkKeyHintLines;
	/**
	 * Extra spacing under large title lines in several layouts.
	 */
	static int lineGap = 3;
	private static String greetingLine;
	private static String welcomeLine;
	private static String[] currentListItems = null;
	private static String[] markers = { "!", "*" };
	private static String[] mechIconLines;
	/**
	 * Frames drawn since the scrolling page opened; auto scroll waits until it passes 30.
	 */
	private static int scrollTicks = 0;
	/**
	 * -1 means no talk box.
	 */
	public static int talkCase = -1;
	public static int talkTick = 0;
	/**
	 * Robot animation frame, 0 to 2, moving on each drawn talk frame.
	 */
	private static int flashPhase = 0;
	public static int talkLineCount = 1;
	public static String[] talkLines = null;
	/**
	 * Set at the start of drawTalkBox and cleared after a box has been drawn.
	 */
	public static boolean textDrawn = true;
}
