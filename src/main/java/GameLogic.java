/*
 * Runs the object puzzle board: it handles key input, moves and links objects, and loads,
 * snapshots, saves and checks levels, all through static state shared with Game, ObjectGrid,
 * LinkRules and SpriteCatalog. handleKey turns each key code into a selection, drag, slide,
 * rotate, link or screen change, and moveSelected then moves a held object a growing step on each
 * call while a direction stays pressed. loadRecord and loadLevelFromResource fill objectTypes,
 * savedPositions and savedObjects in one field order, loadLevel spawns the board from them, and
 * saveRecord writes that same order back. copyLevel captures or restores the whole board in the
 * saved* buffers, and isGoalMet later judges the level against that snapshot. saveGame and
 * loadGame keep the player settings in a separate record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameLogic {
    /**
     * Object id under the cursor, or -1 when nothing is selected. It holds an id from
     * ObjectGrid.ids, not a position in that array, and every ObjectGrid call in this class is
     * passed it directly.
     */
    public static int selectedIndex = -1;
    /**
     * Whether the current pick may be confirmed or dropped. moveSelected and the slide action set
     * it from isSelectionFree, link navigation sets it from the pairing rules, and drawBoard shows
     * pointer frame 2 while it is false.
     */
    public static boolean canSelect = false;
    /**
     * Set when a direction is pressed while an object is held. moveSelected clears it once no
     * direction is pressed. While it is set, confirm by code 53, slide and rotate are ignored.
     */
    public static boolean pendingMove = false;
    /**
     * True while an object is held. Direction keys then move the object through moveSelected
     * instead of moving the cursor.
     */
    public static boolean dragging = false;
    /**
     * Link mode opened by confirming a type 18 object. Candidates must pass LinkRules.canStartA,
     * and type 19 objects may join as the node.
     */
    static boolean linkModeA = false;
    /**
     * Link mode opened by confirming a type 17 object. Candidates must pass LinkRules.canStartB,
     * and links are made with LinkRules.tryConnect.
     */
    static boolean linkModeB = false;
    /**
     * Link endpoints chosen so far: the source first, then an optional type 19 object as
     * the node, then the target. All are reset to -1 when a link is made or cancelled.
     */
    static int linkSource = -1;
    /**
     * Chosen target; it is cleared again after a failed connection so another target can be tried.
     */
    private static int linkTarget = -1;
    /**
     * Chosen type 19 node, used only in link mode A, where it makes the link go through
     * tryConnectThree.
     */
    private static int linkNode = -1;
    /**
     * Free editing: no inventory refunds or charges, locked objects can be picked and moved, and
     * codes 55 and 57 change lock state and goal targets.
     */
    public static boolean editorMode = false;
    /**
     * Marks play of a saved puzzle; modeFor then returns -1, so no per-level rules, arrows or goal
     * checks apply.
     */
    public static boolean savedPuzzle = false;
    /**
     * Snapshot buffers for copyLevel and level data, indexed by object id (up to 55). savedObjects
     * rows mirror the 41 grid attributes; savedDefaults rows hold the first 22 default fields.
     */
    private static short[][] savedDefaults = new short[55][22];
    private static short[][] savedObjects = new short[55][41];
    /**
     * Positions per id, row 0 for x and row 1 for y, stored at 100 times the pixel value, since
     * every use divides by 100 before spawn or moveTo. Example: 4550 places the object at pixel
     * 45.
     */
    private static int[][] savedPositions = new int[2][55];
    /**
     * Ids captured by copyLevel in grid order. isGoalMet walks these, so it judges the board as it
     * was when last captured.
     */
    private static short[] savedIds = new short[55];
    /**
     * Number of valid entries in savedIds. It is set only when copyLevel captures.
     */
    static int savedCount;
    /**
     * Record store used for the unnamed save. loadRecord reads it when fromSlot is false, and that
     * store also carries the inventory overrides.
     */
    static String saveStoreName = "clsave";
    /**
     * Half-width in pixels of the band around the movement axis in findNeighbor. A candidate whose
     * centre is within 20 pixels across the axis counts as aligned.
     */
    private static int snapRadius = 20;
    /**
     * Pixels moved per moveSelected call. It grows by one on each call, so holding right for three
     * calls moves 1 + 2 + 3 = 6 pixels. It drops back to 1 on release, on a blocked move, or when
     * play stops.
     */
    static int moveStep = 1;
    /**
     * Header of the loaded level record: [0] is the object count and [1] the background index.
     */
    private static short[] levelHeader = new short[2];
    /**
     * Type of each record entry, indexed by record position; it is sized from levelHeader[0] on
     * each load.
     */
    private static short[] objectTypes;
    /**
     * Maps a spawned object id to its record index, or -1. loadLevel fills it so that modes,
     * targets and links can be read back from savedObjects for the new ids.
     */
    static short[] newIndexMap;
    /**
     * Pairs of (inventory type, count) read from the unnamed save; applyStatOverrides copies them
     * into Game.starInventory.
     */
    private static short[][] statOverrides;
    public static boolean storyMode = false;
    /**
     * Position in Game.levelOrder during story mode. saveGame and loadGame keep it in the settings
     * record.
     */
    public static int currentLevel = 0;
    /**
     * Board copy requested by code -21: 1 captures, 0 restores, -1 means none. applyPendingSave
     * carries it out and resets it.
     */
    static int pendingSave = -1;
    /**
     * Number of objects left out of the last saveRecord, that is link tools and type 23 objects
     * that carry an attached piece.
     */
    private static int hiddenCount = 0;

    /**
     * Dispatches one key code. Outside the board state, codes 42, 35 and the back key switch
     * screens. In state 50 the code acts on the board, either in normal mode or, while a link mode
     * is open, as link navigation. The handled-key flags are cleared at the end, so each press
     * acts once.
     */
    public static void handleKey(int key) {
        // During play, codes 53 and -20 do nothing unless editorMode is set.
        if (Game.inGame && (key == 53 || key == -20) && !editorMode) return;
        // modeFor(true) == 1 means level 1 is in play; there, while an object is held, the listed
        // navigation codes are dropped before they reach any other branch.
        if (dragging && modeFor(true) == 1 && (key == 50 || key == 56 || key == 54 || key == 52 || key == -6 || key == -1 || key == -2 || key == -5)) return;
        // When talkCase is 0 or 4, only codes 53, -20 and -22 get through. Any other talkCase lets
        // every code through.
        if (Game.talkCase != 0 && Game.talkCase != 4 || key == 53 || key == -20 || key == -22) {
            if ((key == 53 || key == -20) && Game.talkCase == 0) {
                // modeFor(false) is the raw slot index. Past Game.tierOneSize, confirm only pages
                // the dialogue. Example: with talkLineCount 3, step 2 becomes 3 and is pulled back
                // to 2, so the last line stays shown.
                if (modeFor(false) > Game.tierOneSize) {
                    Game.talkStep++;
                    Game.talkTick = 0;
                    Game.talkLines = null;
                    if (Game.talkStep >= Game.talkLineCount) {
                        Game.talkStep--;
                        Game.talkLines = null;
                    }
                    Game.setTalkCase(-1);
                    return;
                }
                // Once the win screen is drawn in bonus, story or saved puzzle play, confirm only
                // pages the dialogue and never reaches board actions.
                if (Game.winScreenDrawn && (Game.bonusMode || storyMode || savedPuzzle) && Game.talkCase == 0) {
                    Game.talkStep++;
                    Game.talkTick = 0;
                    Game.talkLines = null;
                    return;
                }
                // Otherwise confirm closes the dialogue and carries on into the board actions
                // below with the same key.
                Game.setTalkCase(-1);
            }
            // These dialogue cases close on any key that reaches here. Code -22 only closes them
            // and performs no action.
            if (Game.talkCase == 2 || Game.talkCase == 8 || Game.talkCase == 7 || Game.talkCase == 6 || Game.talkCase == 3 || Game.talkCase == 4 || Game.talkCase == 5) {
                Game.setTalkCase(-1);
                if (key == -22) return;
            }
            // Code 42 switches to state 12, but not while an object is held or a link mode is
            // open. pendingMove and moveStep are reset so no move carries over.
            if (key == 42 && MainCanvas.inBoard && !dragging && !linkModeA && !linkModeB) {
                pendingMove = false;
                moveStep = 1;
                Game.setState(12);
                Game.playingLevel = true;
                Game.starCount = 0;
                // starCount counts the inventory slots with a nonzero count, or every slot when
                // editorMode is set.
                for (int slot = 0; slot < Game.starInventory.length; slot++) {
                    if (editorMode || Game.starInventory[slot][1] != 0) Game.starCount++;
                }
                // On level 1 a nonempty inventory opens dialogue 100; otherwise any dialogue is
                // closed.
                if (modeFor(true) == 1 && Game.starCount != 0) Game.setTalkCase(100);
                else Game.setTalkCase(-1);
                // goalIndex is starCount - 1 capped at 4. Example: 3 slots give 2, 7 slots give 4,
                // and an empty inventory gives -1.
                if (Game.starCount >= 5) Game.goalIndex = 4;
                else Game.goalIndex = Game.starCount - 1;
                Game.scrollOffset = 0;
            } else if (key == 35 && MainCanvas.inBoard && selectedIndex != -1) {
                Game.setState(4);
                int type;
                // Slide forms share one menu entry: types 2 and 36 are shown as 34, and types 40
                // and 43 as 41.
                if ((type = ObjectGrid.getType(selectedIndex)) == 2 || type == 36) type = 34;
                if (type == 40 || type == 43) type = 41;
                for (int row = 0; row < Game.menuText[1].length; row++) {
                    if (Game.parseLeadingInt(Game.menuText[1][row]) == type) {
                        Game.iconIndex = type;
                        Game.selectedIndex = row;
                        break;
                    }
                }
                Game.createMechIcon();
                Game.playingLevel = true;
            } else if (Game.backKeyPressed && MainCanvas.inBoard) {
                if (canSelect || !dragging || selectedIndex == -1) {
                    Game.setState(10);
                    Game.altLayout = true;
                    Game.selectedIndex = 1;
                    dragging = false;
                }
            } else if (Game.screenState == 50) {
                if (!linkModeB && !linkModeA || !MainCanvas.inBoard) {
                    // Board actions need objects on the grid, a selection, and no pending move.
                    if (MainCanvas.inBoard && ObjectGrid.count != 0 && selectedIndex != -1 && !pendingMove) {
                        // Directions follow findNeighbor's centre comparisons: 6 right, 4 left, 2
                        // up, 8 down. While holding, a direction only flags pendingMove; otherwise
                        // it moves the cursor.
                        if (dragging) {
                            if (Game.rightPressed || Game.leftPressed || Game.downPressed || Game.upPressed) pendingMove = true;
                        } else {
                            if (Game.rightPressed) selectedIndex = findNeighbor(6, selectedIndex);
                            if (Game.leftPressed) selectedIndex = findNeighbor(4, selectedIndex);
                            if (Game.upPressed) selectedIndex = findNeighbor(2, selectedIndex);
                            if (Game.downPressed) selectedIndex = findNeighbor(8, selectedIndex);
                        }
                        // By operator precedence code -20 acts even with a pending move, while
                        // code 53 acts only without one.
                        if (key == -20 || key == 53 && !pendingMove) {
                            System.out.println("wwwwwwwwwwwwwwwwwwwwwwww");
                            // Confirming a type 18 or 17 object collects it as the link tool and
                            // opens mode A or B. The cursor then starts from the first grid object
                            // and goes to a candidate next to it. canSelect is false when that
                            // candidate is a type 19 node, since a node cannot be the source.
                            if (ObjectGrid.getType(selectedIndex) == 18) {
                                ObjectGrid.collect(selectedIndex);
                                linkModeA = true;
                                selectedIndex = ObjectGrid.ids[0];
                                canSelect = ObjectGrid.getType(selectedIndex = selectNextObject()) != 19;
                            } else if (ObjectGrid.getType(selectedIndex) == 17) {
                                ObjectGrid.collect(selectedIndex);
                                linkModeB = true;
                                selectedIndex = ObjectGrid.ids[0];
                                canSelect = ObjectGrid.getType(selectedIndex = selectNextObject()) != 19;
                            } else if (!dragging) {
                                if (!ObjectGrid.isUnlocked(selectedIndex) && !editorMode) {
                                    Game.setState(4);
                                    int type;
                                    if ((type = ObjectGrid.getType(selectedIndex)) == 2 || type == 36) type = 34;
                                    if (type == 40 || type == 43) type = 41;
                                    for (int row = 0; row < Game.menuText[1].length; row++) {
                                        if (Game.parseLeadingInt(Game.menuText[1][row]) == type) {
                                            Game.iconIndex = type;
                                            Game.selectedIndex = row;
                                            break;
                                        }
                                    }
                                    Game.createMechIcon();
                                    Game.playingLevel = true;
                                } else dragging = true;
                            } else if (canSelect) dragging = false;
                            else if (Game.optionFlags[2]) Game.setTalkCase(3);
                            // Sprites are refreshed after every pick, drop or link-mode change so
                            // that drawing matches the new state.
                            updateObjectStates();
                        }
                        // Returns the selected object to the inventory. This works only for
                        // unlocked objects, or for any object under editorMode.
                        if ((key == 48 || key == -8) && selectedIndex != -1 && (ObjectGrid.isUnlocked(selectedIndex) || editorMode)) {
                            pendingMove = false;
                            // removeSelected refunds the object to the inventory and moves the
                            // cursor to a neighbour, or to -1 when the grid becomes empty.
                            removeSelected();
                            updateObjectStates();
                        }
                        // Under editorMode, code 55 toggles the unlocked state, and a newly
                        // unlocked object loses its link target.
                        if (key == 55 && editorMode && ObjectGrid.getType(selectedIndex) != 17 && ObjectGrid.getType(selectedIndex) != 18) {
                            ObjectGrid.setUnlocked(selectedIndex, ObjectGrid.isUnlocked(selectedIndex) ? 0 : 1);
                            if (ObjectGrid.isUnlocked(selectedIndex)) ObjectGrid.setLinkedId(selectedIndex, -1);
                        }
                        // Code 49 slides between forms: 2 to 34 (variant 0) to 36 to 34 (variant
                        // 1) to 2, and in the same way 40 to 41 to 43 to 41 (variant 1) to 40.
                        // Each step collects the old object and spawns the next form, so
                        // selectedIndex takes the new id.
                        if (key == 49 && SpriteCatalog.canSlideType(ObjectGrid.getType(selectedIndex)) && !pendingMove && (ObjectGrid.isUnlocked(selectedIndex) || editorMode)) {
                            // Lock state and goal target are read before the swap and written onto
                            // the new object below, because a spawned replacement starts with its
                            // own values.
                            int savedLinkTarget = ObjectGrid.getLinkTarget(selectedIndex);
                            int savedUnlocked = ObjectGrid.isUnlocked(selectedIndex) ? 1 : 0;
                            if (ObjectGrid.getType(selectedIndex) == 2) {
                                int oldIndex = selectedIndex;
                                int left = ObjectGrid.getX(oldIndex);
                                int top = ObjectGrid.getY(oldIndex);
                                ObjectGrid.collect(oldIndex);
                                // The new form is centred on the old one: x moves by half the
                                // width difference. Example: widths 30 and 20 give +5. Integer
                                // division truncates toward zero, so a difference of -5 gives -2.
                                int x = left + (SpriteCatalog.typeWidth(2) - SpriteCatalog.typeWidth(34)) / 2;
                                int y = top + (SpriteCatalog.typeHeight(2) - SpriteCatalog.typeHeight(34)) / 2;
                                selectedIndex = ObjectGrid.spawn(34, x, y, true);
                            } else if (ObjectGrid.getType(selectedIndex) == 34 && ObjectGrid.getVariant(selectedIndex) == 0) {
                                int oldIndex = selectedIndex;
                                int left = ObjectGrid.getX(oldIndex);
                                int top = ObjectGrid.getY(oldIndex);
                                ObjectGrid.collect(oldIndex);
                                int x = left + (SpriteCatalog.typeWidth(34) - SpriteCatalog.typeWidth(36)) / 2;
                                int y = top + (SpriteCatalog.typeHeight(34) - SpriteCatalog.typeHeight(36)) / 2;
                                selectedIndex = ObjectGrid.spawn(36, x, y, true);
                            } else if (ObjectGrid.getType(selectedIndex) == 34 && ObjectGrid.getVariant(selectedIndex) == 1) {
                                int oldIndex = selectedIndex;
                                int left = ObjectGrid.getX(oldIndex);
                                int top = ObjectGrid.getY(oldIndex);
                                ObjectGrid.collect(oldIndex);
                                int x = left + (SpriteCatalog.typeWidth(34) - SpriteCatalog.typeWidth(2)) / 2;
                                int y = top + (SpriteCatalog.typeHeight(34) - SpriteCatalog.typeHeight(2)) / 2;
                                selectedIndex = ObjectGrid.spawn(2, x, y, true);
                            } else if (ObjectGrid.getType(selectedIndex) == 36) {
                                int oldIndex = selectedIndex;
                                int left = ObjectGrid.getX(oldIndex);
                                int top = ObjectGrid.getY(oldIndex);
                                ObjectGrid.collect(oldIndex);
                                int x = left + (SpriteCatalog.typeWidth(36) - SpriteCatalog.typeWidth(34)) / 2;
                                int y = top + (SpriteCatalog.typeHeight(36) - SpriteCatalog.typeHeight(34)) / 2;
                                // Coming back from 36 to 34 sets variant 1, which sends the next
                                // slide on to type 2 rather than to 36 again.
                                ObjectGrid.setVariant(selectedIndex = ObjectGrid.spawn(34, x, y, true), 1);
                            } else if (ObjectGrid.getType(selectedIndex) == 40) {
                                int oldIndex = selectedIndex;
                                int left = ObjectGrid.getX(oldIndex);
                                int top = ObjectGrid.getY(oldIndex);
                                ObjectGrid.collect(oldIndex);
                                // The 40, 41 and 43 forms centre themselves with the widths of
                                // types 2, 34 and 36 in the same pattern as the first cycle.
                                int x = left + (SpriteCatalog.typeWidth(2) - SpriteCatalog.typeWidth(34)) / 2;
                                int y = top + (SpriteCatalog.typeHeight(2) - SpriteCatalog.typeHeight(34)) / 2;
                                selectedIndex = ObjectGrid.spawn(41, x, y, true);
                            } else if (ObjectGrid.getType(selectedIndex) == 41 && ObjectGrid.getVariant(selectedIndex) == 0) {
                                int oldIndex = selectedIndex;
                                int left = ObjectGrid.getX(oldIndex);
                                int top = ObjectGrid.getY(oldIndex);
                                ObjectGrid.collect(oldIndex);
                                int x = left + (SpriteCatalog.typeWidth(34) - SpriteCatalog.typeWidth(36)) / 2;
                                int y = top + (SpriteCatalog.typeHeight(34) - SpriteCatalog.typeHeight(36)) / 2;
                                selectedIndex = ObjectGrid.spawn(43, x, y, true);
                            } else if (ObjectGrid.getType(selectedIndex) == 41 && ObjectGrid.getVariant(selectedIndex) == 1) {
                                int oldIndex = selectedIndex;
                                int left = ObjectGrid.getX(oldIndex);
                                int top = ObjectGrid.getY(oldIndex);
                                ObjectGrid.collect(oldIndex);
                                int x = left + (SpriteCatalog.typeWidth(34) - SpriteCatalog.typeWidth(2)) / 2;
                                int y = top + (SpriteCatalog.typeHeight(34) - SpriteCatalog.typeHeight(2)) / 2;
                                selectedIndex = ObjectGrid.spawn(40, x, y, true);
                            } else if (ObjectGrid.getType(selectedIndex) == 43) {
                                int oldIndex = selectedIndex;
                                int left = ObjectGrid.getX(oldIndex);
                                int top = ObjectGrid.getY(oldIndex);
                                ObjectGrid.collect(oldIndex);
                                int x = left + (SpriteCatalog.typeWidth(36) - SpriteCatalog.typeWidth(34)) / 2;
                                int y = top + (SpriteCatalog.typeHeight(36) - SpriteCatalog.typeHeight(34)) / 2;
                                ObjectGrid.setVariant(selectedIndex = ObjectGrid.spawn(41, x, y, true), 1);
                            } else if (ObjectGrid.isUnlocked(selectedIndex) || editorMode) {
                                ObjectGrid.setVariant(selectedIndex, ObjectGrid.getVariant(selectedIndex) ^ 1);
                                if (ObjectGrid.getLinkTarget(selectedIndex) != -1 && ObjectGrid.getType(selectedIndex) == 3) ObjectGrid.setLinkedId(selectedIndex, ObjectGrid.getMode(selectedIndex) ^ 1);
                                // If the flip leaves a paired object 75 pixels or more from its
                                // partner (5625 is 75 squared), the variant is flipped back, so
                                // the slide is undone.
                                if (LinkRules.hasPair(selectedIndex) && LinkRules.distSq(selectedIndex, ObjectGrid.getPartner(selectedIndex)) >= 5625) ObjectGrid.setVariant(selectedIndex, ObjectGrid.getVariant(selectedIndex) ^ 1);
                                updateObjectStates();
                            }
                            // After every slide the saved lock state and target go onto whichever
                            // object is now selected, whether it is new or the same one.
                            ObjectGrid.setUnlocked(selectedIndex, savedUnlocked);
                            ObjectGrid.setLinkedId(selectedIndex, savedLinkTarget);
                            // If the new form overlaps another object, it stays held and cannot be
                            // dropped until it is moved.
                            if (!isSelectionFree()) {
                                canSelect = false;
                                dragging = true;
                            } else canSelect = true;
                        }
                        // Code 51 rotates. Type 28 toggles its mode between 0 and 2; other types
                        // flip bit 0 of attribute 11, the same field getMode reads here.
                        if (key == 51 && ObjectGrid.isRotatable(ObjectGrid.getType(selectedIndex)) && !pendingMove && (ObjectGrid.isUnlocked(selectedIndex) || editorMode)) {
                            if (ObjectGrid.getType(selectedIndex) == 28) ObjectGrid.setMode(selectedIndex, ObjectGrid.getMode(selectedIndex) == 0 ? 2 : 0);
                            else ObjectGrid.setMode(selectedIndex, ObjectGrid.attributes[selectedIndex][11] ^ 1);
                            // A goal target follows the new orientation as mode ^ 1. Example: a
                            // rotation to mode 1 sets the target to 0.
                            if (ObjectGrid.getLinkTarget(selectedIndex) != -1) ObjectGrid.setLinkedId(selectedIndex, ObjectGrid.getMode(selectedIndex) ^ 1);
                            updateObjectStates();
                        }
                        // Under editorMode, code 57 toggles a goal link target on a locked object.
                        // Adding is capped at Limits.countLimit active targets, while clearing an
                        // existing target is always allowed.
                        if ((countGoalTargets() < Limits.countLimit || ObjectGrid.getLinkTarget(selectedIndex) != -1) && key == 57 && editorMode && !ObjectGrid.isUnlocked(selectedIndex) && ObjectGrid.getLinkMode(selectedIndex) != 0) {
                            if (ObjectGrid.getLinkTarget(selectedIndex) == -1) {
                                // A new target is the opposite of the current mode: mode 0 gives
                                // target 1, and any other mode gives 0.
                                ObjectGrid.setLinkedId(selectedIndex, ObjectGrid.getMode(selectedIndex) == 0 ? 1 : 0);
                                Game.setTalkCase(4);
                            } else ObjectGrid.setLinkedId(selectedIndex, -1);
                            // Type 28 uses modes 0 and 2, so target 1 is raised to 2 to match a
                            // reachable mode.
                            if (ObjectGrid.getType(selectedIndex) == 28 && ObjectGrid.getLinkTarget(selectedIndex) == 1) ObjectGrid.setLinkedId(selectedIndex, 2);
                        }
                    }
                } else {
                    // Link navigation accepts both direction code sets. findNeighbor returns its
                    // start when nothing lies in that direction, and cycleSelection then steps to
                    // the next eligible object in grid order.
                    int previous = selectedIndex;
                    if (key == -5 || key == 54) {
                        selectedIndex = findNeighbor(6, selectedIndex);
                        if (selectedIndex == previous) selectedIndex = cycleSelection(selectedIndex);
                    } else if (key == -2 || key == 52) {
                        selectedIndex = findNeighbor(4, selectedIndex);
                        if (selectedIndex == previous) selectedIndex = cycleSelection(selectedIndex);
                    } else if (key == -1 || key == 50) {
                        selectedIndex = findNeighbor(2, selectedIndex);
                        if (selectedIndex == previous) selectedIndex = cycleSelection(selectedIndex);
                    } else if (key == -6 || key == 56) {
                        selectedIndex = findNeighbor(8, selectedIndex);
                        if (selectedIndex == previous) selectedIndex = cycleSelection(selectedIndex);
                    }
                    if (key == -5 || key == -2 || key == -1 || key == -6 || key == 50 || key == 52 || key == 54 || key == 56) {
                        // Before a source is chosen, any non-19 object is pickable. After that, a
                        // candidate must pass the pairing rules of the active mode, and a type 19
                        // object is accepted only as the single node.
                        if (linkSource == -1 && selectedIndex != -1) canSelect = ObjectGrid.getType(selectedIndex) != 19;
                        if (linkSource != -1) {
                            if (ObjectGrid.getType(selectedIndex) != 19) {
                                if (linkModeB) canSelect = LinkRules.canPairWith(linkSource, selectedIndex);
                                if (linkModeA) canSelect = LinkRules.canConnectNode(linkSource, selectedIndex) && canLinkSelected() && isLinkAllowed();
                            } else if (linkNode != -1) canSelect = false;
                            else canSelect = true;
                        }
                    }
                    // By precedence the condition reads code 53, or code -21, or the soft key with
                    // a selection present.
                    if (key == 53 || key == -21 || Game.softKeyPressed && selectedIndex != -1) {
                        // The first confirm fixes the source, a type 19 pick becomes the
                        // node, and any other pick becomes the target that triggers the
                        // connection attempt.
                        if (linkSource == -1 && canSelect) {
                            linkSource = selectedIndex;
                            System.out.println("123123");
                            // The cursor leaves the source at once. findNeighbor never returns its
                            // start while another candidate exists, so the source is not offered
                            // as its own target.
                            selectedIndex = findAdjacentObject(selectedIndex);
                        } else if (linkTarget == -1) {
                            if (canSelect) {
                                if (ObjectGrid.getType(selectedIndex) == 19) {
                                    linkNode = selectedIndex;
                                    System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                                    selectedIndex = findAdjacentObject(selectedIndex);
                                } else {
                                    linkTarget = selectedIndex;
                                    // created receives the id returned by the LinkRules call, or
                                    // -1 when the connection is refused.
                                    boolean connected = false;
                                    int created = -1;
                                    // Mode B links two objects directly. Mode A uses
                                    // tryConnectThree when a node was chosen and tryConnectAlt
                                    // otherwise.
                                    if (linkModeB) {
                                        if ((created = LinkRules.tryConnect(linkSource, linkTarget)) == -1) connected = false;
                                        else connected = true;
                                    }
                                    if (linkModeA) {
                                        if (linkNode != -1) {
                                            if ((created = LinkRules.tryConnectThree(linkSource, linkTarget, linkNode)) != -1) connected = true;
                                            else connected = false;
                                        } else if ((created = LinkRules.tryConnectAlt(linkSource, linkTarget)) != -1) connected = true;
                                        else connected = false;
                                    }
                                    // A failed connection clears only the target, so another
                                    // target can be tried without choosing the source or node
                                    // again.
                                    if (!connected) linkTarget = -1;
                                    else {
                                        linkSource = -1;
                                        linkTarget = -1;
                                        linkNode = -1;
                                        linkModeB = false;
                                        linkModeA = false;
                                        dragging = false;
                                        // After a success the cursor moves to the object the link
                                        // created, or to the right-hand neighbour when the call
                                        // returned no id.
                                        if (created != -1) selectedIndex = created;
                                        else selectedIndex = findNeighbor(6, selectedIndex);
                                        updateObjectStates();
                                    }
                                }
                            } else if (linkModeB) {
                                if (Game.optionFlags[2]) Game.setTalkCase(2);
                            } else if (linkModeA) {
                                if (!canLinkSelected()) Game.setTalkCase(6);
                                else if (!isLinkAllowed()) Game.setTalkCase(11);
                            }
                        }
                        // Code -21 returns here, so in link mode it never reaches the board or
                        // off-board toggle below.
                        if (key == -21) {
                            Game.softKeyPressed = false;
                            Game.fireKeyPressed = false;
                            return;
                        }
                    }
                    // Codes 48 and -8 leave link mode through cancelLink, which refunds the tool,
                    // and put the cursor on an object next to the first grid object.
                    if (key == 48 || key == -8) {
                        pendingMove = false;
                        cancelLink();
                        selectedIndex = findAdjacentObject(-1);
                        return;
                    }
                }
                // Outside drags and link modes, code -21 switches between the board and an
                // off-board view. Leaving captures the board (pendingSave 1) and returning
                // restores it (pendingSave 0); applyPendingSave does the copy later. While
                // holding, it drops the object if that is allowed.
                if (key == -21 && !pendingMove) {
                    if (!dragging && !linkModeA && !linkModeB && !pendingMove) {
                        if (MainCanvas.inBoard) {
                            // Leaving needs objects on the grid and no copy already pending. Sound
                            // 2 plays when optionFlags[0] is set.
                            if (pendingSave == -1 && ObjectGrid.count != 0) {
                                pendingSave = 1;
                                MainCanvas.redrawNeeded = true;
                                MainCanvas.inBoard = false;
                                if (Game.optionFlags[0]) Sound.play(2, false);
                                MainCanvas.menuCursor = 0;
                            }
                        } else if (pendingSave == -1) {
                            Sound.stop();
                            MainCanvas.inBoard = true;
                            dragging = false;
                            MainCanvas.redrawNeeded = true;
                            pendingSave = 0;
                        }
                    } else if (canSelect && !pendingMove) dragging = false;
                }
            }
            // Both press flags are cleared after every key handled here, so one press is never
            // processed twice.
            Game.softKeyPressed = false;
            Game.fireKeyPressed = false;
        }
    }

    /**
     * Returns the selected object to the inventory, removes it from the grid, and picks a nearby
     * object as the new selection.
     */
    public static void removeSelected() {
        // No refund under editorMode. Family members 34 and 36 count as 2, and 41 and 43 as 40.
        // Paired and chained objects also return their tool slot.
        if (!editorMode) {
            int type;
            // Slide forms refund to their base slot: 34 and 36 to the slot of type 2, and 41 and
            // 43 to the slot of type 40. Every slot holding that type gets one more.
            if ((type = ObjectGrid.getType(selectedIndex)) == 34 || type == 36) type = 2;
            if (type == 41 || type == 43) type = 40;
            for (int slot = 0; slot < Game.starInventory.length; slot++) {
                if (Game.starInventory[slot][0] == type) Game.starInventory[slot][1]++;
            }
            // A paired object also returns one lockedSlotA tool, and a chained object (or a type
            // 19 node with a chain in attribute 14) one lockedSlotB tool.
            if (LinkRules.hasPair(selectedIndex)) Game.starInventory[Game.lockedSlotA][1]++;
            if (ObjectGrid.getType(selectedIndex) == 19 && ObjectGrid.attributes[selectedIndex][14] != -1) Game.starInventory[Game.lockedSlotB][1]++;
            else if (LinkRules.hasChain(selectedIndex)) Game.starInventory[Game.lockedSlotB][1]++;
        }
        int next;
        // Looks right, left, down, then up. A direction is passed over when it returns the
        // selected object itself or a type 18 or 17 object. The first other result stops the
        // search; if all four are passed over, next becomes -1.
        if (((next = findNeighbor(6, selectedIndex)) == selectedIndex && next != -1 || ObjectGrid.getType(next) == 18 || ObjectGrid.getType(next) == 17) && ((next = findNeighbor(4, selectedIndex)) == selectedIndex && next != -1 || ObjectGrid.getType(next) == 18 || ObjectGrid.getType(next) == 17) && ((next = findNeighbor(8, selectedIndex)) == selectedIndex && next != -1 || ObjectGrid.getType(next) == 18 || ObjectGrid.getType(next) == 17) && ((next = findNeighbor(2, selectedIndex)) == selectedIndex && next != -1 || ObjectGrid.getType(next) == 18 || ObjectGrid.getType(next) == 17)) next = -1;
        // The search runs before collect because findNeighbor measures from the selected object's
        // centre.
        ObjectGrid.collect(selectedIndex);
        if (ObjectGrid.count != 0) {
            if (next != -1) selectedIndex = next;
            else selectedIndex = 0;
            System.out.println(new StringBuffer().append("unlockedSelectedObj=").append(selectedIndex).toString());
        } else selectedIndex = -1;
        // The object is no longer held, so confirm is allowed again.
        dragging = false;
        canSelect = true;
    }

    /**
     * Runs the board copy requested by handleKey, then frees memory and resets the request so it
     * runs only once.
     */
    public static void applyPendingSave() {
        if (pendingSave == -1) return;
        switch (pendingSave) {
            case 0:
                copyLevel(false);
                break;
            case 1:
                copyLevel(true);
                break;
            default:
                break;
        }
        System.gc();
        pendingSave = -1;
    }

    /**
     * With capture true, copies every live object's 41 attributes, its first 22 defaults and its
     * position into the saved* buffers by id. With capture false, it restores the snapshot by
     * reusing or respawning each object and copying its state back. Link tools are never restored.
     */
    public static void copyLevel(boolean capture) {
        System.out.println(new StringBuffer().append("copy=").append(capture).toString());
        // Lets the selection be remapped only once, to the restored object for the saved id equal
        // to selectedIndex.
        int selectionPending = 1;
        MainCanvas.redrawNeeded = true;
        // A restore first resets the sprite batch; updateObjectStates at the end flushes it.
        if (!capture) SpriteCatalog.resetBatch();
        // A capture loops over the live count and a restore over the captured count, so a restore
        // rebuilds exactly what was captured.
        for (int index = 0; index < (capture ? ObjectGrid.count : savedCount); index++) {
            if (capture) {
                short id = ObjectGrid.ids[index];
                for (int field = 0; field < 41; field++) {
                    // Default field 6 holds the object type; it is the value passed to spawn below
                    // and switched on in updateObjectStates.
                    if (field < 22) savedDefaults[id][field] = ObjectAttributes.defaults[id][field];
                    savedObjects[id][field] = ObjectGrid.attributes[id][field];
                    if (field < 2) savedPositions[field][id] = ObjectAttributes.positions[field][id];
                }
                savedIds[index] = ObjectGrid.ids[index];
            } else {
                short original = savedIds[index];
                // Type 17 and 18 link tools are left out of the restore.
                if (savedDefaults[original][6] != 18 && savedDefaults[original][6] != 17) {
                    short restored;
                    // An object is reused when its slot still exists and still has the saved type.
                    // Otherwise a new one is spawned at the saved position divided by 100, so its
                    // id may differ from the saved one.
                    if (ObjectGrid.attributes[original] != null && ObjectAttributes.defaults[original][6] == savedDefaults[original][6]) {
                        restored = original;
                    } else {
                        restored = ObjectGrid.spawn(savedDefaults[original][6], savedPositions[0][original] / 100, savedPositions[1][original] / 100, true);
                    }
                    // Type 37 objects are kept or respawned, but none of their state is copied
                    // back.
                    if (savedDefaults[original][6] != 37 && savedDefaults[original][6] != 18 && savedDefaults[original][6] != 17) {
                        if (original == selectedIndex && selectionPending != 0) {
                            selectedIndex = restored;
                            selectionPending = 0;
                        }
                        // Modes 2 and 3 belong to type 28; any other type saved with one of them
                        // is restored with mode 1.
                        if ((savedObjects[original][11] == 2 || savedObjects[original][11] == 3) && ObjectGrid.getType(restored) != 28) savedObjects[original][11] = 1;
                        ObjectGrid.setMode(restored, savedObjects[original][11]);
                        if (ObjectGrid.getType(restored) != 3) ObjectGrid.setVariant(restored, savedObjects[original][12]);
                        ObjectGrid.attributes[restored][10] = 0;
                        ObjectGrid.attributes[restored][16] = savedObjects[original][16];
                        int linked = -1;
                        // A pair is rebuilt only when both ends name each other in the snapshot.
                        // Example: field 13 of A is B and field 13 of B is A.
                        if (savedObjects[original][13] != -1 && savedObjects[savedObjects[original][13]][13] == original) {
                            linked = LinkRules.tryConnect(restored, savedObjects[original][13]);
                        }
                        // A chain is rebuilt only when both ends name each other, the partner
                        // still exists and the restored object has no secondary link yet.
                        // tryConnectThree is used with a saved node in field 19, and tryConnectAlt
                        // without one.
                        if (savedObjects[original][14] != -1 && ObjectGrid.getType(restored) != 19 && savedObjects[savedObjects[original][14]][14] == original && ObjectGrid.attributes[savedObjects[original][14]] != null) {
                            if (savedObjects[original][19] != -1 && ObjectGrid.getSecondaryLink(restored) == -1) linked = LinkRules.tryConnectThree(restored, savedObjects[original][14], savedObjects[original][19]);
                            else if (ObjectGrid.getSecondaryLink(restored) == -1) linked = LinkRules.tryConnectAlt(restored, savedObjects[original][14]);
                            // The created link gets the lock state that the snapshot recorded for
                            // the object named in field 34.
                            if (linked != -1) ObjectGrid.setUnlocked(linked, savedObjects[savedObjects[original][34]][16]);
                        }
                        // Goal target, attached piece, link length, default fields 4 and 18, and
                        // attributes 26 and 18 are copied back as saved.
                        ObjectGrid.setLinkedId(restored, savedObjects[original][30]);
                        ObjectGrid.attributes[restored][17] = savedObjects[original][17];
                        ObjectAttributes.defaults[restored][4] = savedDefaults[original][4];
                        ObjectGrid.attributes[restored][15] = savedObjects[original][15];
                        ObjectGrid.attributes[restored][26] = savedObjects[original][26];
                        ObjectGrid.attributes[restored][18] = savedObjects[original][18];
                        SpriteCatalog.refreshSprite(ObjectGrid.attributes[restored][9]);
                        ObjectAttributes.defaults[restored][18] = savedDefaults[original][18];
                        // Attributes 4, 5, 29, 37 and 7 are cleared and 33 is set to -1 on every
                        // restored object, whatever was captured.
                        ObjectGrid.attributes[restored][4] = 0;
                        ObjectGrid.attributes[restored][5] = 0;
                        ObjectGrid.attributes[restored][29] = 0;
                        ObjectGrid.attributes[restored][33] = -1;
                        ObjectGrid.attributes[restored][37] = 0;
                        ObjectGrid.attributes[restored][7] = 0;
                        // The saved position is applied last, after every attribute has been set.
                        ObjectGrid.moveTo(restored, savedPositions[0][original] / 100, savedPositions[1][original] / 100);
                    }
                }
            }
        }
        // Only a capture updates savedCount; a restore leaves the old snapshot in place for later
        // restores and for isGoalMet.
        if (capture) savedCount = ObjectGrid.count;
        updateObjectStates();
        MainCanvas.redrawNeeded = false;
    }

    /**
     * Finds the nearest eligible object from `from` in a direction: 2 up, 4 left, 6 right, 8 down.
     * Objects inside the snapPadius band across the axis beat all others and are ranked by
     * distance along the axis; the rest are ranked by squared distance. It returns `from` when
     * nothing qualifies, or -1 when `from` itself is not selectable.
     */
    private static int findNeighbor(int direction, int from) {
        if (ObjectGrid.count == 0) return -1;
        if (ObjectGrid.count == 1) return ObjectGrid.ids[0];
        // With no start, the search measures from the first grid object.
        if (from == -1) from = ObjectGrid.ids[0];
        // The starting values cap the search: an aligned hit must be under 600 pixels away, and
        // any other hit must have a squared distance under 180000.
        int bestAligned = 600;
        int bestDistSq = 180000;
        int offAxis = 600;
        int along = -1;
        int alignedIndex = -1;
        int nearestIndex = -1;
        for (int index = 0; index < ObjectGrid.count; index++) {
            // Outside link mode only unlocked objects are candidates, unless optionFlags[3] or
            // editorMode is set. In a link mode a candidate must pass that mode's start check.
            if (ObjectGrid.ids[index] != from && (linkModeB || linkModeA || ObjectGrid.isUnlocked(ObjectGrid.ids[index]) || Game.optionFlags[3] || editorMode) && (!linkModeB || LinkRules.canStartB(ObjectGrid.ids[index])) && (!linkModeA || LinkRules.canStartA(ObjectGrid.ids[index]))) {
                // Type 37 objects and type 23 objects that carry an attached piece are never
                // cursor targets.
                if (ObjectGrid.getType(ObjectGrid.ids[index]) != 37 && (ObjectGrid.getType(ObjectGrid.ids[index]) != 23 || ObjectGrid.getLinkIndex(ObjectGrid.ids[index]) == -1)) {
                    switch (direction) {
                        case 2:
                            if (ObjectGrid.getCenterY(from) > ObjectGrid.getCenterY(ObjectGrid.ids[index])) {
                                along = ObjectGrid.getCenterY(from) - ObjectGrid.getCenterY(ObjectGrid.ids[index]);
                                offAxis = Math.abs(ObjectGrid.getCenterX(ObjectGrid.ids[index]) - ObjectGrid.getCenterX(from));
                            }
                            break;
                        case 4:
                            if (ObjectGrid.getCenterX(from) > ObjectGrid.getCenterX(ObjectGrid.ids[index])) {
                                along = ObjectGrid.getCenterX(from) - ObjectGrid.getCenterX(ObjectGrid.ids[index]);
                                offAxis = Math.abs(ObjectGrid.getCenterY(ObjectGrid.ids[index]) - ObjectGrid.getCenterY(from));
                            }
                            break;
                        case 6:
                            if (ObjectGrid.getCenterX(from) < ObjectGrid.getCenterX(ObjectGrid.ids[index])) {
                                along = ObjectGrid.getCenterX(ObjectGrid.ids[index]) - ObjectGrid.getCenterX(from);
                                offAxis = Math.abs(ObjectGrid.getCenterY(ObjectGrid.ids[index]) - ObjectGrid.getCenterY(from));
                            }
                            break;
                        case 8:
                            if (ObjectGrid.getCenterY(from) < ObjectGrid.getCenterY(ObjectGrid.ids[index])) {
                                along = ObjectGrid.getCenterY(ObjectGrid.ids[index]) - ObjectGrid.getCenterY(from);
                                offAxis = Math.abs(ObjectGrid.getCenterX(ObjectGrid.ids[index]) - ObjectGrid.getCenterX(from));
                            }
                            break;
                        default:
                            break;
                    }
                    int distSq;
                    // objects lying within the snap band on the movement axis win over merely nearby ones
                    if ((ObjectGrid
                            .getCenterX(ObjectGrid.ids[index]) > ObjectGrid
                            .getCenterX(from) - snapRadius && ObjectGrid
                            .getCenterX(ObjectGrid.ids[index]) < ObjectGrid
                                    .getCenterX(from) + snapRadius && ( direction == 2 || direction == 8)) || (ObjectGrid
                                            .getCenterY(ObjectGrid.ids[index]) > ObjectGrid
                                            .getCenterY(from) - snapRadius && ObjectGrid
                                            .getCenterY(ObjectGrid.ids[index]) < ObjectGrid
                                                    .getCenterY(from) + snapRadius && ( direction == 4 || direction == 6))) {
                        // Example: from centre (100,100) going right, A at (150,110) is inside the
                        // band and aligned at 50. B at (130,140) is outside it with squared
                        // distance 900 + 1600 = 2500. A wins even though B is closer.
                        if (along < bestAligned && along >= 0) {
                            bestAligned = along;
                            alignedIndex = index;
                        }
                    } else if ((distSq = along * along + offAxis * offAxis) < bestDistSq && along >= 0) {
                        bestDistSq = distSq;
                        nearestIndex = index;
                    }
                }
                // along is reset to -1 after each candidate. A candidate on the wrong side never
                // sets it, so the along >= 0 tests reject it.
                along = -1;
            }
        }
        // Any aligned hit is preferred; the nearest off-axis hit is used only when no object was
        // aligned.
        short found = -1;
        if (alignedIndex < 0 && nearestIndex >= 0) found = ObjectGrid.ids[nearestIndex];
        if (alignedIndex >= 0) found = ObjectGrid.ids[alignedIndex];
        if (found != -1) {
            // A locked type 18 or 17 object is skipped by searching on from it in the same
            // direction. If nothing lies beyond it, the cursor stays on `from`.
            if ((ObjectGrid.getType(found) == 18 || ObjectGrid.getType(found) == 17) && !ObjectGrid.isUnlocked(found)) {
                int beyond;
                if ((beyond = findNeighbor(direction, found)) != found) return beyond;
                return from;
            }
            if (ObjectGrid.getType(found) != 37 && (ObjectGrid.getType(found) != 23 || ObjectGrid.getLinkIndex(found) == -1)) return found;
        }
        // In normal play, when nothing is found and the start is a locked object, the result is
        // -1, unless optionFlags[3] is set.
        if (!linkModeB && !linkModeA && !editorMode && !ObjectGrid.isUnlocked(from) && !Game.optionFlags[3]) return -1;
        return from;
    }

    /**
     * Picks the first candidate next to the selection. It is used on entering a link mode.
     */
    public static int selectNextObject() {
        int next = -1;
        if (ObjectGrid.count != 0) {
            // With no selection, the search starts from the first grid object.
            if (selectedIndex == -1) selectedIndex = ObjectGrid.ids[0];
            System.out.println("234234");
            // findAdjacentObject returns its argument only when all four directions fail. Then no
            // candidate exists, so link mode is cancelled with a refund.
            if ((next = findAdjacentObject(selectedIndex)) == selectedIndex) {
                cancelLink();
                return findNeighbor(6, selectedIndex);
            }
            if (linkModeA) {
                // Link mode A skips past type 19 objects, searching on from each one. When only
                // nodes lie ahead, it stops on one after as many steps as there are objects.
                for (int step = 0; ObjectGrid.getType(next) == 19 && step < ObjectGrid.count; step++) next = findAdjacentObject(next);
            }
        }
        return next;
    }

    /**
     * Tries right, left and up in turn and stops at the first direction that yields a different
     * object. Down is tried last, and its result is returned as it is, even when it is the start
     * again.
     */
    public static int findAdjacentObject(int from) {
        int next;
        if ((next = findNeighbor(6, from)) == from && (next = findNeighbor(4, from)) == from && (next = findNeighbor(2, from)) == from) next = findNeighbor(8, from);
        return next;
    }

    /**
     * Walks the grid order after current, wrapping round to the start, and returns the first
     * object the active link mode could start from, other than the source. Example: ids 4, 7, 9
     * with current 7 tries 9, then 4, then 7. Outside a link mode nothing is eligible, so current
     * comes back.
     */
    private static int cycleSelection(int current) {
        if (ObjectGrid.count != 0) {
            int position;
            for (position = 0; position < ObjectGrid.count && ObjectGrid.ids[position] != current; position++) {}
            // When current is not on the grid, the position becomes the last index, so the second
            // loop scans the whole list from the start.
            if (position == ObjectGrid.count) position--;
            boolean eligible = false;
            for (int index = position + 1; index < ObjectGrid.count; index++) {
                short id = ObjectGrid.ids[index];
                if (linkModeB) eligible = LinkRules.canStartB(id);
                else if (linkModeA) eligible = LinkRules.canStartA(id);
                if (eligible && linkSource != id) return id;
            }
            for (int index = 0; index < position + 1; index++) {
                short id = ObjectGrid.ids[index];
                if (linkModeB) eligible = LinkRules.canStartB(id);
                else if (linkModeA) eligible = LinkRules.canStartA(id);
                if (eligible && linkSource != id) return id;
            }
        }
        return current;
    }

    /**
     * Leaves link mode and refunds the tool, except under editorMode. Mode B was opened by a type
     * 17 object and refunds lockedSlotA; mode A was opened by a type 18 object and refunds
     * lockedSlotB.
     */
    public static void cancelLink() {
        linkSource = -1;
        linkTarget = -1;
        linkNode = -1;
        if (linkModeB) {
            linkModeB = false;
            if (!editorMode) Game.starInventory[Game.lockedSlotA][1]++;
        } else if (linkModeA) {
            linkModeA = false;
            if (!editorMode) Game.starInventory[Game.lockedSlotB][1]++;
        }
        // Leaving link mode also ends any hold and allows confirming again.
        dragging = false;
        canSelect = true;
    }

    /**
     * Rebuilds every sprite from each object's type (default field 6) and mode (attribute 11). It
     * then applies per-type link state, rebuilds the grid and flushes the sprite batch. It runs
     * after any change that affects how objects are drawn.
     */
    public static void updateObjectStates() {
        // The sprite counters start at zero on every call, so each pass starts from scratch.
        SpriteCatalog.spriteCount = 0;
        SpriteCatalog.spriteIndex = 0;
        for (int i = 0; i < ObjectGrid.count; i++) {
            short id;
            if (ObjectGrid.getType(id = ObjectGrid.ids[i]) != 37) {
                short sprite = ObjectGrid.attributes[id][9];
                // Each case sets the sprite's mode, state or frames from the object's mode. The
                // default branch sets mode 0.
                switch (ObjectAttributes.defaults[id][6]) {
                    case 3:
                        // A type 3 object also drives the sprite of the object in its attribute
                        // 17, giving that sprite the same mode, 0 or 2.
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.setSpriteMode(ObjectGrid.attributes[ObjectGrid.attributes[id][17]][9], 0);
                        } else {
                            SpriteCatalog.setSpriteMode(sprite, 2);
                            SpriteCatalog.setSpriteMode(ObjectGrid.attributes[ObjectGrid.attributes[id][17]][9], 2);
                        }
                        SpriteCatalog.refreshSprite(ObjectGrid.attributes[ObjectGrid.attributes[id][17]][9]);
                        break;
                    case 6:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        }
                        break;
                    case 7:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        } else {
                            SpriteCatalog.setSpriteMode(sprite, 1);
                            SpriteCatalog.markSprite(sprite);
                        }
                        break;
                    case 14:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        } else {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteState(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        }
                        SpriteCatalog.lockSprite(sprite);
                        break;
                    case 20:
                        if (ObjectGrid.attributes[id][11] == 0) SpriteCatalog.setSpriteMode(sprite, 0);
                        else SpriteCatalog.setSpriteMode(sprite, 1);
                        break;
                    case 21:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        } else {
                            SpriteCatalog.setSpriteMode(sprite, 1);
                            SpriteCatalog.markSprite(sprite);
                        }
                        break;
                    case 24:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        } else {
                            SpriteCatalog.clearSprite(sprite);
                            SpriteCatalog.setSpriteState(sprite, 0);
                            SpriteCatalog.setSpriteOffset(sprite, 2);
                            SpriteCatalog.markSprite(sprite);
                        }
                        SpriteCatalog.lockSprite(sprite);
                        break;
                    case 25:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        } else {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteState(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        }
                        break;
                    case 26:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        }
                        if (ObjectGrid.attributes[id][11] == 1) {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 1);
                            SpriteCatalog.markSprite(sprite);
                        }
                        break;
                    case 27:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        } else {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 1);
                            SpriteCatalog.markSprite(sprite);
                        }
                        break;
                    case 28:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        } else {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 3);
                            SpriteCatalog.markSprite(sprite);
                        }
                        break;
                    case 29:
                        SpriteCatalog.resetSprite(sprite);
                        SpriteCatalog.setSpriteMode(sprite, 0);
                        SpriteCatalog.markSprite(sprite);
                        break;
                    case 30:
                        SpriteCatalog.setSpriteMode(sprite, 0);
                        SpriteCatalog.markSprite(sprite);
                        break;
                    case 38:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            // In mode 0, type 38 gets the frame sequence 0, 1, 0, 2.
                            SpriteCatalog.setSpriteFrames(sprite, new byte[] { 0, 1, 0, 2 });
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        } else {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 1);
                            SpriteCatalog.markSprite(sprite);
                        }
                        break;
                    case 44:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        } else {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteState(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        }
                        // falls through
                    case 39:
                        if (ObjectGrid.attributes[id][11] == 0) {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 0);
                            SpriteCatalog.markSprite(sprite);
                        } else {
                            SpriteCatalog.resetSprite(sprite);
                            SpriteCatalog.setSpriteMode(sprite, 1);
                            SpriteCatalog.markSprite(sprite);
                        }
                        // falls through
                    case 5:
                        SpriteCatalog.resetSprite(sprite);
                        SpriteCatalog.setSpriteMode(sprite, 0);
                        SpriteCatalog.markSprite(sprite);
                        // falls through
                    default:
                        SpriteCatalog.setSpriteMode(sprite, 0);
                }
                // Every sprite other than type 37 is marked and refreshed after its case,
                // whichever branch ran.
                SpriteCatalog.markSprite(sprite);
                SpriteCatalog.refreshSprite(sprite);
            }
            // These per-type link updates run for every object, type 37 included: type 20 in mode
            // 1 is deactivated, type 23 gets board state 25, and types 17 and 18 get their frames.
            if (ObjectGrid.getType(id) == 20 && ObjectGrid.getMode(id) == 1) LinkRules.setActive(id, false);
            if (ObjectGrid.getType(id) == 23) LinkRules.setBoardState(id, 25);
            if (ObjectGrid.getType(id) == 17) LinkRules.setFrames(id, 20, 21, 13);
            if (ObjectGrid.getType(id) == 18) LinkRules.setFrames(id, 22, 23, 14);
        }
        ObjectGrid.rebuild();
        SpriteCatalog.flushBatch();
    }

    /**
     * Counts objects with a goal target. handleKey and drawBoard compare the count with
     * Limits.countLimit before a new target may be added.
     */
    private static int countGoalTargets() {
        int active = 0;
        for (int i = 0; i < ObjectGrid.count; i++) {
            if (ObjectGrid.getLinkTarget(ObjectGrid.ids[i]) != -1) active++;
        }
        return active;
    }

    /**
     * Returns true at the first object with a goal target, and false for an empty grid.
     */
    public static boolean hasAnyGoalTarget() {
        for (int i = 0; i < ObjectGrid.count; i++) {
            if (ObjectGrid.getLinkTarget(ObjectGrid.ids[i]) != -1) return true;
        }
        return false;
    }

    /**
     * Moves the held object one step in the pressed direction and grows the step for the next
     * call. Only one axis moves per call: right, then down, then left, then up by priority, and
     * the other direction flags are cleared. Afterwards it refreshes sprites, link lengths and
     * canSelect.
     */
    public static void moveSelected() {
        // With no direction pressed, the move request ends and the step goes back to 1.
        if (!Game.rightPressed && !Game.leftPressed && !Game.upPressed && !Game.downPressed) {
            pendingMove = false;
            moveStep = 1;
        }
        // Without an active play state the move is dropped and the request cleared.
        if (MainCanvas.playActive) {
            // Right, down and left form one chain. Up is a separate test, but the earlier branches
            // clear upPressed, so up moves only when none of the others was pressed.
            if (Game.rightPressed) {
                Game.downPressed = false;
                Game.leftPressed = false;
                Game.upPressed = false;
                // Keeps the object on the 240-pixel-wide board. Example: x 200, width 30, step 15
                // reaches 245, so the step becomes 10 and the right edge stops at 240.
                if (moveStep + SpriteCatalog.typeWidth(ObjectGrid.getType(selectedIndex)) + ObjectGrid.getX(selectedIndex) >= 240) moveStep = 240 - ObjectGrid.getX(selectedIndex) - SpriteCatalog.typeWidth(ObjectGrid.getType(selectedIndex));
                if (canPlace(selectedIndex, ObjectGrid.getX(selectedIndex) + moveStep, ObjectGrid.getY(selectedIndex))) {
                    ObjectGrid.moveTo(selectedIndex, ObjectGrid.getX(selectedIndex) + moveStep, ObjectGrid.getY(selectedIndex));
                    // An object with an attached piece moves that piece by the same step.
                    if (ObjectGrid.getLinkIndex(selectedIndex) != -1) ObjectGrid.moveTo(ObjectGrid.getLinkIndex(selectedIndex), ObjectGrid.getX(ObjectGrid.getLinkIndex(selectedIndex)) + moveStep, ObjectGrid.getY(ObjectGrid.getLinkIndex(selectedIndex)));
                }
            } else if (Game.downPressed) {
                Game.leftPressed = false;
                Game.rightPressed = false;
                Game.upPressed = false;
                // The same clamp at the bottom of the 300-pixel-high board. Example: y 280, height
                // 15, step 9 reaches 304, so the step becomes 5.
                if (moveStep + SpriteCatalog.typeHeight(ObjectGrid.getType(selectedIndex)) + ObjectGrid.getY(selectedIndex) >= 300) moveStep = 300 - ObjectGrid.getY(selectedIndex) - SpriteCatalog.typeHeight(ObjectGrid.getType(selectedIndex));
                if (canPlace(selectedIndex, ObjectGrid.getX(selectedIndex), ObjectGrid.getY(selectedIndex) + moveStep)) {
                    ObjectGrid.moveTo(selectedIndex, ObjectGrid.getX(selectedIndex), ObjectGrid.getY(selectedIndex) + moveStep);
                    if (ObjectGrid.getLinkIndex(selectedIndex) != -1) ObjectGrid.moveTo(ObjectGrid.getLinkIndex(selectedIndex), ObjectGrid.getX(ObjectGrid.getLinkIndex(selectedIndex)), ObjectGrid.getY(ObjectGrid.getLinkIndex(selectedIndex)) + moveStep);
                }
            } else if (Game.leftPressed) {
                Game.downPressed = false;
                Game.rightPressed = false;
                Game.upPressed = false;
                // The step is cut to x so the object stops at 0. Example: x 3 with step 5 moves by
                // 3.
                if (ObjectGrid.getX(selectedIndex) - moveStep <= 0) moveStep = ObjectGrid.getX(selectedIndex);
                if (canPlace(selectedIndex, ObjectGrid.getX(selectedIndex) - moveStep, ObjectGrid.getY(selectedIndex))) {
                    ObjectGrid.moveTo(selectedIndex, ObjectGrid.getX(selectedIndex) - moveStep, ObjectGrid.getY(selectedIndex));
                    if (ObjectGrid.getLinkIndex(selectedIndex) != -1) ObjectGrid.moveTo(ObjectGrid.getLinkIndex(selectedIndex), ObjectGrid.getX(ObjectGrid.getLinkIndex(selectedIndex)) - moveStep, ObjectGrid.getY(ObjectGrid.getLinkIndex(selectedIndex)));
                }
            }
            if (Game.upPressed) {
                Game.downPressed = false;
                Game.leftPressed = false;
                Game.rightPressed = false;
                // The same stop at the top edge. Example: y 2 with step 4 moves by 2.
                if (ObjectGrid.getY(selectedIndex) - moveStep < 0) moveStep = ObjectGrid.getY(selectedIndex);
                if (canPlace(selectedIndex, ObjectGrid.getX(selectedIndex), ObjectGrid.getY(selectedIndex) - moveStep)) {
                    ObjectGrid.moveTo(selectedIndex, ObjectGrid.getX(selectedIndex), ObjectGrid.getY(selectedIndex) - moveStep);
                    if (ObjectGrid.getLinkIndex(selectedIndex) != -1) ObjectGrid.moveTo(ObjectGrid.getLinkIndex(selectedIndex), ObjectGrid.getX(ObjectGrid.getLinkIndex(selectedIndex)), ObjectGrid.getY(ObjectGrid.getLinkIndex(selectedIndex)) - moveStep);
                }
            }
            // Sprites are refreshed before link lengths, so the lengths are measured from the new
            // positions.
            updateObjectStates();
            // Chain lengths in attribute 15 follow the move. With a shared node, both ends are
            // measured to the node in field 19. A non-node object is measured to its secondary
            // link. A node is measured to each chained object.
            if (LinkRules.hasChain(selectedIndex)) {
                int secondary = ObjectGrid.getSecondaryLink(selectedIndex);
                if (LinkRules.sharesNode(selectedIndex, secondary)) {
                    ObjectGrid.attributes[selectedIndex][15] = (short) LinkRules.linkLength(selectedIndex, ObjectGrid.attributes[selectedIndex][19]);
                    ObjectGrid.attributes[secondary][15] = (short) LinkRules.linkLength(secondary, ObjectGrid.attributes[selectedIndex][19]);
                } else if (ObjectGrid.getType(selectedIndex) != 19) {
                    ObjectGrid.attributes[selectedIndex][15] = (short) LinkRules.linkLength(selectedIndex, ObjectGrid.getSecondaryLink(selectedIndex));
                    ObjectGrid.attributes[secondary][15] = (short) LinkRules.linkLength(selectedIndex, secondary);
                } else {
                    ObjectGrid.attributes[secondary][15] = (short) LinkRules.linkLength(selectedIndex, secondary);
                    ObjectGrid.attributes[ObjectGrid.getSecondaryLink(secondary)][15] = (short) LinkRules.linkLength(selectedIndex, ObjectGrid.getSecondaryLink(secondary));
                }
            }
            // A moved type 19 node with a chain updates the lengths of both objects chained
            // through it.
            if (ObjectGrid.getType(selectedIndex) == 19 && ObjectGrid.attributes[selectedIndex][14] != -1) {
                int secondary = ObjectGrid.getSecondaryLink(selectedIndex);
                ObjectGrid.attributes[secondary][15] = (short) LinkRules.linkLength(selectedIndex, secondary);
                ObjectGrid.attributes[ObjectGrid.getSecondaryLink(secondary)][15] = (short) LinkRules.linkLength(selectedIndex, ObjectGrid.getSecondaryLink(secondary));
            }
            // Dropping stays possible only while the moved object overlaps no other object.
            canSelect = isSelectionFree();
            // The step grows on every call while a direction is held, so a long press speeds up
            // the motion.
            moveStep++;
        } else {
            pendingMove = false;
            moveStep = 1;
        }
    }

    // linked objects may not drift 75 pixels or more away from their partner
    private static boolean canPlace(int id, int x, int y) {
        if (!LinkRules.hasPair(id)) return true;
        // Anchors are positions plus the offsets in attributes 20 and 21 for both the object and
        // its partner. Example: dx 60 and dy 50 give 3600 + 2500 = 6100, which is not below 5625,
        // so the move is refused.
        int anchorX = ObjectGrid.attributes[id][20] + x;
        int partnerX = ObjectGrid.attributes[ObjectGrid.getPartner(id)][20] + ObjectGrid.getX(ObjectGrid.getPartner(id));
        int anchorY = ObjectGrid.attributes[id][21] + y;
        int partnerY = ObjectGrid.attributes[ObjectGrid.getPartner(id)][21] + ObjectGrid.getY(ObjectGrid.getPartner(id));
        if ((anchorX - partnerX) * (anchorX - partnerX) + (anchorY - partnerY) * (anchorY - partnerY) < 5625) return true;
        // A refused move also resets the step, so the next try starts again at 1 pixel.
        moveStep = 1;
        return false;
    }

    /**
     * Level in play, or -1 in free play (editorMode or savedPuzzle). With resolveLevel the slot is
     * mapped through Game.levelOrder to a level number; without it the raw slot index comes back.
     */
    public static int modeFor(boolean resolveLevel) {
        if (editorMode) return -1;
        if (savedPuzzle) return -1;
        if (resolveLevel) {
            if (Game.bonusMode) return Game.levelOrder[Game.levelIndex];
            if (storyMode) return Game.levelOrder[currentLevel];
        } else {
            if (Game.bonusMode) return Game.levelIndex;
            if (storyMode) return currentLevel;
        }
        if (storyMode) return currentLevel;
        return -1;
    }

    /**
     * Same as modeFor(true): the level number in play, or -1 in free play.
     */
    public static int currentMode() {
        return modeFor(true);
    }

    /**
     * Builds the board from the record that loadRecord or loadLevelFromResource read. It resets
     * the inventory, refunds unlocked objects and placeable tools, spawns locked objects, restores
     * their modes and targets, and rebuilds links. Per-level setup follows, then sprites, dialogue
     * and state 50.
     */
    public static void loadLevel() {
        SpriteCatalog.flushBatch();
        SpriteCatalog.resetBatch();
        int mode = modeFor(true);
        // In story mode the level always comes from currentLevel, even when modeFor returns
        // -1.
        if (storyMode) mode = Game.levelOrder[currentLevel];
        // Level text is loaded only in story and bonus play.
        if (storyMode || Game.bonusMode) GlyphFont.loadLevelText(mode);
        SpriteCatalog.spriteState = 0;
        // Levels 10 and 48 always use background 8, whatever the record says.
        if (mode == 10) levelHeader[1] = 8;
        if (mode == 48) levelHeader[1] = 8;
        Game.backgroundIndex = levelHeader[1];
        MainCanvas.levelBackground = null;
        System.gc();
        // The background is loaded from /bgr/<index>.png after the old image is released.
        MainCanvas.levelBackground = Game.loadImage(new StringBuffer().append("/bgr/").append(Game.backgroundIndex).append(".png").toString());
        // initStats clears all counts, so the refunds below start from zero.
        initStats();
        // A fresh map with every entry -1, so a mapping from an earlier load cannot leak into this
        // one.
        newIndexMap = new short[55];
        for (int i = 0; i < newIndexMap.length; i++) newIndexMap[i] = -1;
        for (int index = 0; index < levelHeader[0]; index++) {
            // Link tools from the record are never spawned.
            if (objectTypes[index] != 18 && objectTypes[index] != 17) {
                short pair;
                // A pair with at least one unlocked end refunds one lockedSlotA tool. index < pair
                // counts it once from the lower end. Nothing is refunded while screenState is 53.
                if ((pair = savedObjects[index][13]) != -1 && index < pair && (savedObjects[index][16] == 1 || savedObjects[pair][16] == 1) && Game.screenState != 53) Game.starInventory[Game.lockedSlotA][1]++;
                short chain;
                // A chain with an unlocked end refunds one lockedSlotB tool in the same way,
                // except when counted from a type 19 node.
                if ((chain = savedObjects[index][14]) != -1 && index < chain && (savedObjects[index][16] == 1 || savedObjects[chain][16] == 1) && objectTypes[index] != 19 && Game.screenState != 53) Game.starInventory[Game.lockedSlotB][1]++;
                // An unlocked object outside editorMode is not placed; its inventory slot gets one
                // more instead, so the player places it. Slide forms count as types 2 and 40. Type
                // 37 and attached type 23 objects give no refund.
                if (savedObjects[index][16] == 1 && !editorMode) {
                    if (objectTypes[index] != 37 && (objectTypes[index] != 23 || savedObjects[index][17] == -1)) {
                        short type;
                        if ((type = objectTypes[index]) == 34 || type == 36) type = 2;
                        if (type == 41 || type == 43) type = 40;
                        for (int slot = 0; slot < Game.starInventory.length; slot++) {
                            if (type == Game.starInventory[slot][0]) {
                                Game.starInventory[slot][1]++;
                                break;
                            }
                        }
                    }
                } else if (objectTypes[index] != 23 || savedObjects[index][17] == -1) {
                    int spawned = -1;
                    if (objectTypes[index] != 18 && objectTypes[index] != 17) {
                        // A type 37 entry is not spawned. It takes the id of a piece already
                        // mapped to this record index by the type 3, 24 or 11 branch below.
                        if (objectTypes[index] == 37) {
                            for (int other = 0; other < levelHeader[0]; other++) {
                                if (newIndexMap[other] == index) {
                                    spawned = other;
                                    break;
                                }
                            }
                        } else {
                            spawned = ObjectGrid.spawn(objectTypes[index], savedPositions[0][index] / 100, savedPositions[1][index] / 100, true);
                            // The map remembers which record entry produced each spawned id.
                            newIndexMap[spawned] = (short) index;
                            ObjectGrid.setUnlocked(spawned, savedObjects[index][16]);
                        }
                    }
                    // Types 3, 24 and 11 bring an attached piece. That piece is mapped to the
                    // record entry named in field 17, so the matching type 37 entry can find it.
                    if (ObjectGrid.getType(spawned) == 3 || ObjectGrid.getType(spawned) == 24 || ObjectGrid.getType(spawned) == 11) newIndexMap[ObjectGrid.getLinkIndex(spawned)] = savedObjects[index][17];
                }
            }
        }
        // Second pass: mode, variant (not for type 3) and goal target are read back through
        // newIndexMap. Type 37 gets only its target, and type 23 with a piece is skipped.
        for (int i = 0; i < ObjectGrid.count; i++) {
            short id;
            if (ObjectGrid.getType(id = ObjectGrid.ids[i]) != 23 || ObjectGrid.getLinkIndex(id) == -1) {
                if (ObjectGrid.getType(id) != 37) {
                    ObjectGrid.setMode(id, savedObjects[newIndexMap[id]][11]);
                    if (ObjectGrid.getType(id) != 3) ObjectGrid.setVariant(id, savedObjects[newIndexMap[id]][12]);
                }
                ObjectGrid.setLinkedId(id, savedObjects[newIndexMap[id]][30]);
            }
            // Every type 23 object gets board state 25 whether or not it was skipped above.
            if (ObjectGrid.getType(id) == 23) LinkRules.setBoardState(id, 25);
        }
        int count = ObjectGrid.count;
        // Links are rebuilt from the record: by linkLevelPairs in normal play and by the inline
        // loop under editorMode. Links created here start deactivated.
        if (!editorMode) linkLevelPairs();
        else {
            for (int obj = 0; obj < count; obj++) {
                short original;
                if ((original = newIndexMap[obj]) != -1) {
                    int pairIndex = -1;
                    int chainIndex = -1;
                    int nodeIndex = -1;
                    // Finds the grid ids whose record index is this object's pair, chain partner
                    // and node. The last match in the scan wins.
                    for (int other = 0; other < count; other++) {
                        if (newIndexMap[other] == savedObjects[original][13]) pairIndex = other;
                        if (newIndexMap[other] == savedObjects[original][14]) chainIndex = other;
                        if (newIndexMap[other] == savedObjects[original][19]) nodeIndex = other;
                    }
                    int created;
                    // original < partner builds each pair once, from its lower record index.
                    if (savedObjects[original][13] != -1 && original < savedObjects[original][13] && (created = LinkRules.tryConnect(obj, pairIndex)) != -1) ObjectGrid.setUnlocked(created, 0);
                    if (savedObjects[original][14] != -1 && original < savedObjects[original][14]) {
                        int chained = -1;
                        if (savedObjects[original][19] != -1) chained = LinkRules.tryConnectThree(obj, chainIndex, nodeIndex);
                        else if (objectTypes[original] != 19) chained = LinkRules.tryConnectAlt(obj, chainIndex);
                        if (chained != -1) ObjectGrid.setUnlocked(ObjectGrid.attributes[obj][34], 0);
                    }
                }
            }
        }
        // Per-level adjustments run after links exist, so they can collect linked pieces, and
        // before the sprite refresh shows the result.
        applyLevelSetup(mode);
        updateObjectStates();
        // Normal play starts with no selection. editorMode or optionFlags[3] starts on id 0.
        if (!editorMode && !Game.optionFlags[3]) selectedIndex = -1;
        else selectedIndex = 0;
        // Level, story and saved-puzzle play open the intro dialogue at its first line.
        if (savedPuzzle || storyMode || Game.bonusMode) {
            Game.talkLines = null;
            Game.setTalkCase(0);
            Game.winScreenDrawn = true;
            Game.talkStep = 0;
        }
        System.gc();
        // Direction and soft-key flags are cleared on entering state 50, so no press recorded
        // before the load acts on the new board.
        Game.setState(50);
        Game.altLayout = true;
        Game.downPressed = false;
        Game.softKeyPressed = false;
        Game.leftPressed = false;
        Game.rightPressed = false;
        Game.upPressed = false;
        Game.inGame = true;
    }

    /**
     * Applies fixed per-level changes: it removes link tools with a refund, clears or forces goal
     * targets and modes on some types, and empties or fixes some inventory counts. It loops over
     * ids up to the object count taken at entry and skips ids whose attributes are null.
     */
    private static void applyLevelSetup(int mode) {
        int count = ObjectGrid.count;
        for (int id = 0; id < count; id++) {
            if (ObjectGrid.attributes[id] != null) {
                if (mode == 1 && ObjectGrid.getType(id) == 31) ObjectGrid.setLinkedId(id, 1);
                if (mode == 2) ObjectGrid.setLinkedId(id, -1);
                // Levels 3, 4, 11 and 16 take the type 17 and/or 18 tools off the board and return
                // them to lockedSlotA and lockedSlotB.
                if (mode == 3 && ObjectGrid.getType(id) == 17) {
                    ObjectGrid.collect(id);
                    Game.starInventory[Game.lockedSlotA][1]++;
                }
                if (mode == 4 && ObjectGrid.getType(id) == 18) {
                    ObjectGrid.collect(id);
                    Game.starInventory[Game.lockedSlotB][1]++;
                }
                if (mode == 8) ObjectGrid.setLinkedId(id, -1);
                if (mode == 11) {
                    MainCanvas.dialogOpen = false;
                    if (ObjectGrid.getType(id) == 18) {
                        ObjectGrid.collect(id);
                        Game.starInventory[Game.lockedSlotB][1]++;
                    } else if (ObjectGrid.getType(id) == 17) {
                        ObjectGrid.collect(id);
                        Game.starInventory[Game.lockedSlotA][1]++;
                    }
                }
                if (mode == 16) {
                    if (ObjectGrid.getType(id) == 18) {
                        ObjectGrid.collect(id);
                        Game.starInventory[Game.lockedSlotB][1]++;
                        // A collected object is passed over for the rest of the checks.
                        continue;
                    }
                    if (ObjectGrid.getType(id) == 44) ObjectGrid.setLinkedId(id, 2);
                }
                if (mode == 17) ObjectGrid.setLinkedId(id, -1);
                if (mode == 20) ObjectGrid.setLinkedId(id, -1);
                if (mode == 14) {
                    if (ObjectGrid.getType(id) == 26) ObjectGrid.setLinkedId(id, -1);
                    else if (ObjectGrid.getType(id) == 2 || ObjectGrid.getType(id) == 36) ObjectGrid.setLinkedId(id, 1);
                }
                if (mode == 28 && ObjectGrid.getType(id) == 39) ObjectGrid.setLinkedId(id, -1);
                if (mode == 21 && ObjectGrid.getType(id) == 9) ObjectGrid.setLinkedId(id, -1);
                if (mode == 25 && ObjectGrid.getType(id) == 26) ObjectGrid.setLinkedId(id, -1);
                if (mode == 26) ObjectGrid.setLinkedId(id, -1);
                if (mode == 18) ObjectGrid.setLinkedId(id, -1);
                if (mode == 13) ObjectGrid.setLinkedId(id, -1);
                if (mode == 15 && ObjectGrid.getType(id) == 10) ObjectGrid.setLinkedId(id, -1);
                // Slot 25 holds type 23 (see initStats). Levels 42, 45 and 53 start it at zero.
                if (mode == 42) {
                    Game.starInventory[25][1] = 0;
                    ObjectGrid.setLinkedId(id, -1);
                    if (ObjectGrid.getType(id) == 4) ObjectGrid.setMode(id, 0);
                }
                if (mode == 35) ObjectGrid.setLinkedId(id, -1);
                if (mode == 43) {
                    if (ObjectGrid.getType(id) == 31) ObjectGrid.setLinkedId(id, 0);
                    else ObjectGrid.setLinkedId(id, -1);
                }
                if (mode == 44) {
                    if (ObjectGrid.getType(id) == 15 && ObjectGrid.getLinkTarget(id) != -1) ObjectGrid.collect(id);
                    else if (ObjectGrid.getType(id) == 36 || ObjectGrid.getType(id) == 2) ObjectGrid.setLinkedId(id, -1);
                }
                if (mode == 36 && ObjectGrid.getType(id) == 10) ObjectGrid.setMode(id, 0);
                // Levels 47 and 57 set the lockedSlotB count to exactly 1, not one more.
                if (mode == 47) Game.starInventory[Game.lockedSlotB][1] = 1;
                if (mode == 45) Game.starInventory[25][1] = 0;
                if (mode == 33) {
                    if (ObjectGrid.getType(id) == 14) ObjectGrid.setLinkedId(id, -1);
                    if (ObjectGrid.getType(id) == 31) {
                        ObjectGrid.setLinkedId(id, 1);
                        ObjectGrid.setMode(id, 0);
                    }
                }
                if (mode == 38 && ObjectGrid.getType(id) != 31) ObjectGrid.setLinkedId(id, -1);
                if (mode == 39 && ObjectGrid.getType(id) == 27) ObjectGrid.setLinkedId(id, -1);
                if (mode == 41) {
                    if (ObjectGrid.getType(id) == 27) ObjectGrid.setLinkedId(id, 1);
                    if (ObjectGrid.getType(id) == 20) ObjectGrid.setLinkedId(id, 1);
                    if (ObjectGrid.getType(id) == 16) ObjectGrid.setLinkedId(id, 1);
                }
                if (mode == 30) {
                    ObjectGrid.setLinkedId(id, -1);
                    if (ObjectGrid.getType(id) == 16) ObjectGrid.setMode(id, 0);
                }
                if (mode == 31) {
                    if (ObjectGrid.getType(id) == 39) ObjectGrid.setLinkedId(id, 0);
                    else ObjectGrid.setLinkedId(id, -1);
                }
                if (mode == 53) Game.starInventory[25][1] = 0;
                // Level 54 collects the object in attribute 34 of each type 9 object and refunds
                // one lockedSlotB tool. The level 57 branch is reached whenever that test fails.
                if (mode == 54 && ObjectGrid.getType(id) == 9) {
                    ObjectGrid.collect(ObjectGrid.attributes[id][34]);
                    Game.starInventory[Game.lockedSlotB][1]++;
                } else if (mode == 57) Game.starInventory[Game.lockedSlotB][1] = 1;
            }
        }
    }

    /**
     * Rebuilds pairs and chains for spawned objects from their record partners. Each link is built
     * from its lower record index so it is made once. Every created link starts locked.
     */
    private static void linkLevelPairs() {
        int count = ObjectGrid.count;
        for (int obj = 0; obj < count; obj++) {
            if (newIndexMap[obj] != -1) {
                short pair = savedObjects[newIndexMap[obj]][13];
                short chain = savedObjects[newIndexMap[obj]][14];
                short node = savedObjects[newIndexMap[obj]][19];
                for (int other = 0; other < ObjectGrid.count; other++) {
                    if (newIndexMap[other] != -1) {
                        // Pairs go through tryConnect; the created object is locked.
                        if (newIndexMap[other] == pair && pair > newIndexMap[obj]) {
                            int created;
                            if ((created = LinkRules.tryConnect(obj, other)) != -1) ObjectGrid.setUnlocked(created, 0);
                        }
                        // With a node, the chain uses the first grid id mapped to that node index.
                        // Without one, tryConnectAlt is used unless this object is itself a type
                        // 19 node.
                        if (newIndexMap[other] == chain && chain > newIndexMap[obj]) {
                            int chained = -1;
                            if (node != -1) {
                                for (int nodeIndex = 0; nodeIndex < ObjectGrid.count; nodeIndex++) {
                                    if (newIndexMap[nodeIndex] == node) {
                                        chained = LinkRules.tryConnectThree(obj, other, nodeIndex);
                                        break;
                                    }
                                }
                            } else if (ObjectGrid.getType(obj) != 19) chained = LinkRules.tryConnectAlt(obj, other);
                            if (chained != -1) ObjectGrid.setUnlocked(ObjectGrid.attributes[obj][34], 0);
                        }
                    }
                }
                // When a recorded node chain did not form and both ends were locked, the chain
                // field is cleared and one lockedSlotB tool is refunded from the lower end.
                if (ObjectGrid.attributes[obj][19] == -1 && node != -1 && savedObjects[newIndexMap[obj]][16] == 0 && savedObjects[chain][16] == 0) {
                    ObjectGrid.attributes[obj][14] = -1;
                    if (newIndexMap[obj] < chain) Game.starInventory[Game.lockedSlotB][1]++;
                }
            }
        }
    }

    /**
     * Checks the win conditions of the level in play against the snapshot in savedIds. Live
     * objects must meet the per-level placement, link and goal-target rules, some removed objects
     * must not be missing, and levels 22 and 46 have extra final tests. Any failed rule returns
     * false at once.
     */
    public static boolean isGoalMet() {
        int mode = modeFor(true);
        // Only captured ids are checked, so objects spawned after the last capture do not count.
        for (int index = 0; index < savedCount; index++) {
            short id = savedIds[index];
            if (ObjectGrid.attributes[id] != null) {
                int type = ObjectGrid.getType(id);
                // Per-level rules test a type against a link or a box. inBounds(id, 0, 0, 240,
                // 300) means still on the board, so several levels require an object to leave the
                // board.
                if (mode == 2 && ObjectGrid.getType(id) == 6 && ObjectGrid.getLinkIndex(id) == -1) return false;
                if (mode == 4 && ObjectGrid.getType(id) == 9 && ObjectGrid.getSecondaryLink(id) == -1) return false;
                if (mode == 8 && ObjectGrid.getType(id) == 9 && inBounds(id, 0, 0, 240, 300)) return false;
                // Example for level 17: a type 0 object at (20,160) lies in the first box (0..52,
                // 150..183), so this check passes.
                if (mode == 17 && ObjectGrid.getType(id) == 0 && !inBounds(id, 0, 150, 52, 183) && !inBounds(id, 184, 218, 232, 260)) return false;
                if (mode == 20 && ObjectGrid.getType(id) == 1 && inBounds(id, 166, 215, 227, 281)) return false;
                if (mode == 28 && ObjectGrid.getType(id) == 6 && !inBounds(id, 132, 227, 200, 271)) return false;
                if (mode == 21 && ObjectGrid.getType(id) == 9 && inBounds(id, 0, 0, 240, 300)) return false;
                if (mode == 16 && ObjectGrid.getType(id) == 44) return false;
                if (mode == 25 && ObjectGrid.getType(id) == 1 && inBounds(id, 16, 158, 79, 221)) return false;
                if (mode == 26 && ObjectGrid.getType(id) == 42 && ObjectGrid.getLinkIndex(id) == -1) return false;
                if (mode == 18 && ObjectGrid.getType(id) == 45 && inBounds(id, 0, 0, 240, 300)) return false;
                if (mode == 13 && ObjectGrid.getType(id) == 0 && !inBounds(id, 24, 219, 69, 252) && !inBounds(id, 166, 219, 209, 252)) return false;
                if (mode == 42 && ObjectGrid.getType(id) == 6 && inBounds(id, 0, 0, 240, 300)) return false;
                // On level 35 a type 6 object that left the board is parked at (-100,-100), and
                // every type 6 object must have an attached piece.
                if (mode == 35 && ObjectGrid.getType(id) == 6) {
                    if (!inBounds(id, 0, 0, 240, 300)) ObjectGrid.moveTo(id, -100, -100);
                    if (ObjectGrid.getLinkIndex(id) == -1) return false;
                }
                // Level 44 needs each type 6 object lifted until y plus default field 1 plus 10 is
                // at most 0. Example: y -40 with field 1 at 25 gives -5, which passes.
                if (mode == 44 && ObjectGrid.getType(id) == 6 && ObjectGrid.getY(id) + ObjectAttributes.defaults[id][1] + 10 > 0) return false;
                if (mode == 30 && ObjectGrid.getType(id) == 45 && ObjectGrid.getLinkIndex(id) == -1) return false;
                if (mode == 33 && (ObjectGrid.getType(id) == 6 || ObjectGrid.getType(id) == 1) && inBounds(id, 0, 0, 240, 300)) return false;
                // Level 39: the first type 27 object decides. Off the board, it sets attribute 10
                // to 35 and the goal is met. Reaching the last entry without one fails.
                if (mode == 39) {
                    if (ObjectGrid.getType(id) == 27) {
                        if (inBounds(id, 0, 0, 240, 300)) return false;
                        ObjectGrid.attributes[id][10] = 35;
                        return true;
                    }
                    if (index == savedCount - 1) return false;
                }
                if (mode == 11 && ObjectGrid.getType(id) == 27 && inBounds(id, 0, 0, 240, 300)) return false;
                if (mode == 59 && ObjectGrid.getType(id) == 27 && inBounds(id, 0, 0, 240, 300)) return false;
                if (mode == 29 && ObjectGrid.getType(id) == 27 && inBounds(id, 0, 0, 240, 300)) return false;
                if (mode == 41 && ObjectGrid.getType(id) == 27 && inBounds(id, 0, 0, 240, 300)) return false;
                if (mode == 45 && ObjectGrid.getType(id) == 27 && inBounds(id, 0, 0, 240, 300)) return false;
                if (mode == 38 && ObjectGrid.getType(id) == 26 && ObjectGrid.getX(id) < 240) return false;
                // Link mode 1 compares the goal target with the sprite variant for type 21, with
                // the sprite frame for the listed types, and with the mode for all other types.
                int linkMode;
                if ((linkMode = ObjectGrid.getLinkMode(id)) != 0) {
                    if (linkMode == 1 && ObjectGrid.getLinkTarget(id) != -1) {
                        if (type != 31 && type != 30 && type != 44 && type != 29 && type != 4 && type != 10 && type != 11 && type != 15 && type != 16 && type != 24 && type != 12 && type != 13) {
                            if (type == 21) {
                                if (SpriteCatalog.spriteVariant(ObjectGrid.attributes[id][9]) != ObjectGrid.getLinkTarget(id)) return false;
                            } else if (ObjectGrid.getMode(id) != ObjectGrid.getLinkTarget(id)) return false;
                        } else if (SpriteCatalog.spriteFrame(ObjectGrid.attributes[id][9]) != ObjectGrid.getLinkTarget(id)) return false;
                    }
                    // With link mode 2 any object that still has a target fails, except on level
                    // 4.
                    if (linkMode == 2 && ObjectGrid.getLinkTarget(id) != -1 && mode != 4) return false;
                }
            }
        }
        // Removed objects: one that had a target and default field 20 equal to 1 fails the goal,
        // and on level 10 a missing type 6 object fails. Level 16 skips this pass.
        for (int index = 0; index < savedCount; index++) {
            short id = savedIds[index];
            if (ObjectGrid.attributes[id] == null && savedObjects[id] != null && mode != 16) {
                if (savedObjects[id][30] != -1 && savedDefaults[id][20] == 1) return false;
                if (mode == 10 && savedDefaults[id][6] == 6) return false;
            }
        }
        // Level 22 succeeds only if some type 44 object is in the first savedCount grid entries.
        if (mode == 22) {
            boolean found = false;
            for (int index = 0; index < savedCount; index++) {
                if (ObjectGrid.getType(ObjectGrid.ids[index]) == 44) found = true;
            }
            return found;
        }
        // Level 46 succeeds only when none of those entries is type 26 or 27.
        if (mode == 46) {
            boolean cleared = true;
            for (int index = 0; index < savedCount; index++) {
                if (ObjectGrid.getType(ObjectGrid.ids[index]) == 27 || ObjectGrid.getType(ObjectGrid.ids[index]) == 26) cleared = false;
            }
            return cleared;
        }
        return true;
    }

    /**
     * Tests only the top-left corner (x, y), inclusive on every edge. Example: x 240 passes for
     * right 240.
     */
    public static boolean inBounds(int id, int left, int top, int right, int bottom) {
        if (ObjectGrid.getX(id) >= left && ObjectGrid.getX(id) <= right && ObjectGrid.getY(id) >= top && ObjectGrid.getY(id) <= bottom) return true;
        return false;
    }

    /**
     * Reads record 1 of a save store into the level buffers for loadLevel. The store is the slot's
     * name, or saveStoreName when fromSlot is false, and that store also carries the inventory
     * overrides. Every value is an int, read in the order saveRecord writes.
     */
    public static void loadRecord(int slot, boolean fromSlot) {
        canSelect = true;
        String name = Game.savedNames[slot];
        // fromSlot false always reads the unnamed save, whatever the slot.
        if (!fromSlot) name = saveStoreName;
        levelHeader = new short[2];
        RecordStore recordStore = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        // A missing store leaves recordStore null; getRecord below then throws, and the catch
        // swallows it. levelHeader stays all zero, so the following loadLevel places no objects.
        try {
            recordStore = RecordStore.openRecordStore(name, false);
        } catch (Exception exception) {
            recordStore = null;
        }
        try {
            byte[] bytes = recordStore.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            levelHeader[0] = (short) dataInputStream.readInt();
            levelHeader[1] = (short) dataInputStream.readInt();
            // savedObjects and savedDefaults are reallocated on each load, so fields that are not
            // read here start at zero.
            objectTypes = new short[levelHeader[0]];
            savedObjects = new short[55][41];
            savedDefaults = new short[55][41];
            // Field order per object: type, x and y (times 100), field 11, 12, pair 13, chain 14,
            // lock 16, attached piece 17, node 19, target 30.
            for (int index = 0; index < levelHeader[0]; index++) {
                objectTypes[index] = (short) dataInputStream.readInt();
                savedPositions[0][index] = dataInputStream.readInt();
                savedPositions[1][index] = dataInputStream.readInt();
                savedObjects[index][11] = (short) dataInputStream.readInt();
                savedObjects[index][12] = (short) dataInputStream.readInt();
                savedObjects[index][13] = (short) dataInputStream.readInt();
                savedObjects[index][14] = (short) dataInputStream.readInt();
                savedObjects[index][16] = (short) dataInputStream.readInt();
                savedObjects[index][17] = (short) dataInputStream.readInt();
                savedObjects[index][19] = (short) dataInputStream.readInt();
                savedObjects[index][30] = (short) dataInputStream.readInt();
            }
            // Only the unnamed save has the override list: a count, then (type, count) pairs.
            if (!fromSlot) {
                int overrideCount = dataInputStream.readInt();
                statOverrides = new short[overrideCount][2];
                for (int entry = 0; entry < overrideCount; entry++) {
                    statOverrides[entry][0] = (short) dataInputStream.readInt();
                    statOverrides[entry][1] = (short) dataInputStream.readInt();
                }
            }
            recordStore.closeRecordStore();
            byteArrayInputStream.close();
            dataInputStream.close();
        } catch (Exception exception) {
            // Each close is tried on its own, so a failure or a null reference in one does not
            // skip the others.
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeException) {
            }
            try {
                byteArrayInputStream.close();
            } catch (Exception closeException) {
            }
            try {
                dataInputStream.close();
            } catch (Exception closeException) {
            }
        }
    }

    /**
     * Writes the board to a record store, with a named store for a slot or saveStoreName
     * otherwise. Link tools and type 23 objects with a piece are left out, and the remaining
     * objects are renumbered so that saved link indices point at saved positions. A settings save
     * follows unless a saved puzzle is being edited.
     */
    public static void saveRecord(boolean named) {
        // A held object is returned to the inventory before saving, so a half-placed object is
        // never written.
        if (dragging) removeSelected();
        // Columns per saved object: 0 pair, 1 chain, 2 node, 3 attached piece, each a saved index
        // or -1.
        int[][] links = new int[ObjectGrid.count][4];
        for (int i = 0; i < ObjectGrid.count; i++) {
            links[i][0] = links[i][1] = links[i][2] = links[i][3] = -1;
        }
        // saved objects are renumbered without the skipped ones, so every index is shifted by the skips before it
        int skipped = 0;
        for (int first = 0; first < ObjectGrid.count; first++) {
            if (ObjectGrid.getType(ObjectGrid.ids[first]) != 17 && ObjectGrid.getType(ObjectGrid.ids[first]) != 18 && (ObjectGrid.getType(ObjectGrid.ids[first]) != 23 || ObjectGrid.getLinkIndex(ObjectGrid.ids[first]) == -1)) {
                int skippedAfter = 0;
                for (int second = first + 1; second < ObjectGrid.count; second++) {
                    if (ObjectGrid.getType(ObjectGrid.ids[second]) == 17 || ObjectGrid.getType(ObjectGrid.ids[second]) == 18 || ObjectGrid.getType(ObjectGrid.ids[second]) == 23 && ObjectGrid.getLinkIndex(ObjectGrid.ids[second]) != -1) skippedAfter++;
                    else {
                        if (ObjectGrid.ids[second] == ObjectGrid.attributes[ObjectGrid.ids[first]][13]) {
                            // Example: the grid order is A, a type 17 tool, B, and A pairs with B.
                            // For first 0 and second 2, skippedAfter is 1, so links[0][0] = 1 and
                            // links[1][0] = 0. B is saved at index 1.
                            links[first - skipped][0] = second - skipped - skippedAfter;
                            links[second - skipped - skippedAfter][0] = first - skipped;
                        }
                        if (ObjectGrid.ids[second] == ObjectGrid.attributes[ObjectGrid.ids[first]][17]) {
                            links[first - skipped][3] = second - skipped - skippedAfter;
                            links[second - skipped - skippedAfter][3] = first - skipped;
                        }
                        if (ObjectGrid.ids[second] == ObjectGrid.attributes[ObjectGrid.ids[first]][14]) {
                            // A chain from a non-node object writes both ends, gives both ends the
                            // node's saved index in column 2, and points the node's column 1 back
                            // at the first end.
                            if (ObjectGrid.getType(ObjectGrid.ids[first]) != 19) {
                                links[first - skipped][1] = second - skipped - skippedAfter;
                                links[second - skipped - skippedAfter][1] = first - skipped;
                                int skippedNodes = 0;
                                for (int node = 0; node < ObjectGrid.count; node++) {
                                    if (ObjectGrid.getType(ObjectGrid.ids[node]) == 17 || ObjectGrid.getType(ObjectGrid.ids[node]) == 18 || ObjectGrid.getType(ObjectGrid.ids[node]) == 23 && ObjectGrid.getLinkIndex(ObjectGrid.ids[node]) != -1) skippedNodes++;
                                    else if (ObjectGrid.ids[node] == ObjectGrid.attributes[ObjectGrid.ids[first]][19]) {
                                        links[first - skipped][2] = node - skippedNodes;
                                        links[second - skipped - skippedAfter][2] = node - skippedNodes;
                                        links[node - skippedNodes][1] = first - skipped;
                                    }
                                }
                            }
                        }
                    }
                }
            } else skipped++;
        }
        hiddenCount = skipped;
        String storeName = Game.currentName;
        // A named save adds the current name to savedNames, with the count capped at 50. When an
        // existing puzzle is edited, the name is added in bonus mode only if it is not already
        // present.
        if (named) {
            if (!Game.editingSavedPuzzle) {
                Game.savedNames[Game.savedCount] = Game.currentName;
                if (Game.savedCount < 50) Game.savedCount++;
            } else {
                if (Game.bonusMode) {
                    boolean isNew = true;
                    for (int i = 0; i < Game.savedCount; i++) {
                        if (Game.savedNames[i].equals(Game.currentName)) isNew = false;
                    }
                    if (isNew) Game.savedNames[Game.savedCount++] = Game.currentName;
                }
                Game.editingSavedPuzzle = false;
            }
        } else storeName = saveStoreName;
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Deleting first leaves one record in the new store, which takes id 1, the record
            // loadRecord reads.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception exception) {
        }
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            // The object count written excludes the objects that are left out.
            dataOutputStream.writeInt(ObjectGrid.count - hiddenCount);
            dataOutputStream.writeInt(Game.backgroundIndex);
            int skippedSoFar = 0;
            for (int index = 0; index < ObjectGrid.count; index++) {
                short id = ObjectGrid.ids[index];
                if (ObjectGrid.getType(id) != 17 && ObjectGrid.getType(id) != 18 && (ObjectGrid.getType(id) != 23 || ObjectGrid.getLinkIndex(id) == -1)) {
                    dataOutputStream.writeInt(ObjectGrid.getType(id));
                    dataOutputStream.writeInt(ObjectAttributes.positions[0][id]);
                    dataOutputStream.writeInt(ObjectAttributes.positions[1][id]);
                    dataOutputStream.writeInt(ObjectGrid.attributes[id][11]);
                    dataOutputStream.writeInt(ObjectGrid.attributes[id][12]);
                    dataOutputStream.writeInt(links[index - skippedSoFar][0]);
                    dataOutputStream.writeInt(links[index - skippedSoFar][1]);
                    dataOutputStream.writeInt(ObjectGrid.attributes[id][16]);
                    dataOutputStream.writeInt(links[index - skippedSoFar][3]);
                    dataOutputStream.writeInt(links[index - skippedSoFar][2]);
                    dataOutputStream.writeInt(ObjectGrid.attributes[id][30]);
                } else skippedSoFar++;
            }
            // An unnamed save also stores the non-empty inventory slots as (type, count) pairs,
            // which become statOverrides on load.
            if (!named) {
                Game.starCount = 0;
                for (int slot = 0; slot < Game.starInventory.length; slot++) {
                    if (Game.starInventory[slot][1] != 0) Game.starCount++;
                }
                dataOutputStream.writeInt(Game.starCount);
                for (int slot = 0; slot < Game.starInventory.length; slot++) {
                    if (Game.starInventory[slot][1] != 0) {
                        dataOutputStream.writeInt(Game.starInventory[slot][0]);
                        dataOutputStream.writeInt(Game.starInventory[slot][1]);
                    }
                }
            }
            byte[] bytes = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);
            byteArrayOutputStream.close();
            dataOutputStream.close();
            recordStore.closeRecordStore();
            // The settings record is rewritten too unless editingSavedPuzzle is set.
            if (!Game.editingSavedPuzzle) saveGame();
        } catch (Exception exception) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeException) {
            }
        }
    }

    /**
     * Draws the board overlay: the selection pointer, action icons round the selection and
     * goal-target arrows beside objects. Then it draws the fixed hint arrows of the level in play.
     * The size of arrowImages[10] is used to place all arrows.
     */
    public static void drawBoard(Graphics graphics) {
        int width = Game.arrowImages[10].getWidth();
        int height = Game.arrowImages[10].getHeight();
        int mode = -1;
        // Objects are decorated only when no intro dialogue is showing or its last line has
        // passed.
        if (Game.talkCase != 0 || Game.introTalkLines == null || Game.talkStep == Game.introTalkLines.length) {
            for (int index = 0; index < ObjectGrid.count; index++) {
                if (MainCanvas.inBoard) {
                    if (Game.talkCase == 0 && Game.introTalkLines == null) break;
                    int pointerFrame = -1;
                    short id = ObjectGrid.ids[index];
                    int left;
                    int right = (left = ObjectGrid.getX(id)) + SpriteCatalog.typeWidth(ObjectGrid.getType(id));
                    int top = ObjectGrid.getY(id);
                    if (id == selectedIndex) {
                        if (selectedIndex == -1 && !linkModeA && !linkModeB) return;
                        // Pointer frames: 0 hovering, 1 holding, 2 blocked, 3 link mode, 4 locked.
                        // Frame 4 is drawn only with optionFlags[3].
                        if (!linkModeB && !linkModeA) {
                            if (dragging) {
                                pointerFrame = 1;
                                if (!canSelect) pointerFrame = 2;
                            } else pointerFrame = 0;
                            if (!ObjectGrid.isUnlocked(selectedIndex) && !editorMode) pointerFrame = 4;
                        } else {
                            // In link mode the frame turns to 2 when the current candidate would
                            // be refused by the same rules handleKey checks on confirm.
                            pointerFrame = 3;
                            if (linkSource == -1 && !canSelect) pointerFrame = 2;
                            if (ObjectGrid.getType(selectedIndex) == 19 && linkNode != -1) pointerFrame = 2;
                            if (linkSource != -1) {
                                if ((linkModeB && !LinkRules.canPairWith(linkSource, selectedIndex)) || (linkModeA && !LinkRules.canConnectNode(linkSource, selectedIndex))) pointerFrame = 2;
                                else if ((!canLinkSelected() || !isLinkAllowed()) && linkModeA) pointerFrame = 2;
                            }
                        }
                        // actIconsImage is a strip of icons spaced iconWidth + 1 apart. Each clip
                        // shows one icon: slide 0, rotate 1 or 2, lock 3 (unlocked) or 4, target 5
                        // (none) or 6.
                        int iconWidth = Game.actIconsImage.getWidth() / 8;
                        int iconHeight = Game.actIconsImage.getHeight();
                        // The slide icon sits above-left of the object, only when the object is
                        // not at the left edge.
                        if (SpriteCatalog.canSlideType(ObjectGrid.getType(id)) && (ObjectGrid.isUnlocked(id) || editorMode) && left > 0 && !linkModeA && !linkModeB) {
                            graphics.setClip(left - iconWidth, top - iconHeight, iconWidth - 1, iconHeight);
                            graphics.drawImage(Game.actIconsImage, left - iconWidth, top - iconHeight, 0);
                        }
                        // The rotate icon sits above-right of the object, only when its right edge
                        // is left of 239.
                        if (ObjectGrid.isRotatable(ObjectGrid.getType(id)) && (ObjectGrid.isUnlocked(id) || editorMode) && right < 239) {
                            int rotated = ObjectGrid.getMode(id) != 0 ? 1 : 0;
                            graphics.setClip(right, top - iconHeight, iconWidth, iconHeight);
                            graphics.drawImage(Game.actIconsImage, right - (rotated != 0 ? 2 * (iconWidth + 1) : iconWidth + 1), top - iconHeight, 0);
                        }
                        // In editorMode the lock and target icons sit below the object. The target
                        // icon appears only where code 57 would act.
                        if (editorMode && ObjectGrid.getType(id) != 18 && ObjectGrid.getType(id) != 17 && left >= 0) {
                            boolean unlocked = ObjectGrid.isUnlocked(id);
                            graphics.setClip(left - iconWidth, top + SpriteCatalog.typeHeight(ObjectGrid.getType(id)), iconWidth, iconHeight);
                            graphics.drawImage(Game.actIconsImage, left - (unlocked ? 4 * (iconWidth + 1) : 5 * (iconWidth + 1)) + 1, top + SpriteCatalog.typeHeight(ObjectGrid.getType(id)), 0);
                            if ((countGoalTargets() < Limits.countLimit || ObjectGrid.getLinkTarget(selectedIndex) != -1) && !ObjectGrid.isUnlocked(selectedIndex) && ObjectGrid.getLinkMode(selectedIndex) != 0 && right < 239) {
                                int unlinked = ObjectGrid.attributes[id][30] == -1 ? 1 : 0;
                                graphics.setClip(right, top + SpriteCatalog.typeHeight(ObjectGrid.getType(id)), iconWidth, iconHeight);
                                graphics.drawImage(Game.actIconsImage, right - (unlinked != 0 ? 5 * (iconWidth + 1) : 6 * (iconWidth + 1)), top + SpriteCatalog.typeHeight(ObjectGrid.getType(id)), 0);
                            }
                        }
                        graphics.setClip(0, 0, 240, 300);
                    }
                    if (pointerFrame != -1) {
                        int pointerHeight = Game.pointerImage.getHeight();
                        // The pointer strip holds five frames; frame n is shown by shifting the
                        // image left by n * (width + 1). Example: width 10 and frame 2 draw the
                        // image 22 pixels left of the clip.
                        int pointerWidth = (Game.pointerImage.getWidth() - 3) / 5;
                        int pointerX;
                        int pointerY;
                        // Link mode B points at the anchor in attributes 20 and 21, and mode A at
                        // the anchor in 22 and 23. Normal mode centres the pointer on the sprite,
                        // and link tools are pointed at their top-left corner.
                        if (linkModeB) {
                            pointerX = left + ObjectGrid.attributes[id][20];
                            pointerY = top + ObjectGrid.attributes[id][21];
                        } else if (linkModeA) {
                            pointerX = left + ObjectGrid.attributes[id][22];
                            pointerY = top + ObjectGrid.attributes[id][23];
                        } else if (ObjectGrid.getType(selectedIndex) != 18 && ObjectGrid.getType(selectedIndex) != 17) {
                            pointerX = (left + ObjectGrid.attributes[id][27] + ((ObjectAttributes.defaults[id][15]
                                    - pointerWidth) / 2));
                            pointerY = (top + ((ObjectAttributes.defaults[id][14] - pointerHeight) / 2)
                                    + ObjectAttributes.defaults[id][16] / 2);
                        } else {
                            pointerX = ObjectGrid.getX(selectedIndex) - pointerWidth / 2;
                            pointerY = ObjectGrid.getY(selectedIndex) - pointerHeight / 2;
                        }
                        graphics.setClip(pointerX, pointerY, pointerWidth, pointerHeight);
                        if (pointerFrame != 4 || Game.optionFlags[3]) graphics.drawImage(Game.pointerImage, pointerX - pointerFrame * pointerWidth - pointerFrame, pointerY, 20);
                        graphics.setClip(0, 0, 240, 300);
                    }
                    // Per-object hint arrows use the level number only in bonus and story play;
                    // otherwise mode stays -1.
                    if (Game.bonusMode) mode = modeFor(true);
                    if (storyMode) mode = modeFor(true);
                    // Objects with a goal target get an arrow, except on the listed levels and the
                    // last entry of levelNames.
                    if (!editorMode && ObjectGrid.getLinkTarget(id) != -1 && mode != 0 && mode != 14 && mode != 34 && mode != 36 && mode != 46 && mode != 48 && mode != 50 && mode != 51 && mode != Game.levelNames.length - 1) {
                        int gap = 3;
                        int hintX = (ObjectAttributes.positions[0][id] / 100
                                + ObjectGrid.attributes[id][27]);
                        int hintY = (ObjectAttributes.positions[1][id] / 100
                                + ObjectAttributes.defaults[id][14]);
                        short spriteWidth = ObjectAttributes.defaults[id][15];
                        short spriteHeight = ObjectAttributes.defaults[id][16];
                        // Objects whose sprite centre is left of x 120 get a right-side arrow,
                        // others a left-side one. Type 44 gets 10 extra pixels of gap.
                        if (hintX + spriteWidth / 2 < 120) {
                            if (ObjectGrid.getType(id) == 44) gap += 10;
                            graphics.drawImage(Game.arrowImages[10], hintX + spriteWidth + gap, hintY + spriteHeight * 5 / 6 - height / 2, 20);
                        } else graphics.drawImage(Game.arrowImages[11], hintX - width - 3, hintY + spriteHeight / 6 - height / 2, 20);
                    }
                }
            }
        }
        // Fixed arrows for the level in play, drawn at set screen coordinates after all objects.
        switch (modeFor(true)) {
            case 2:
                graphics.drawImage(Game.arrowImages[9], 72 - width, 212 - height / 2, 20);
                graphics.drawImage(Game.arrowImages[8], 168, 212 - height / 2, 20);
                return;
            case 8:
                graphics.drawImage(Game.arrowImages[8], 62, 72 - height / 2, 20);
                return;
            case 13:
                graphics.drawImage(Game.arrowImages[7], 52 - width / 2, 204, 20);
                graphics.drawImage(Game.arrowImages[7], 193 - width / 2, 204, 20);
                return;
            case 14:
                graphics.drawImage(Game.arrowImages[9], 38, 242 - height / 2, 20);
                graphics.drawImage(Game.arrowImages[9], 38, 203 - height / 2, 20);
                graphics.drawImage(Game.arrowImages[9], 38, 164 - height / 2, 20);
                graphics.drawImage(Game.arrowImages[9], 38, 128 - height / 2, 20);
                graphics.drawImage(Game.arrowImages[8], 160, 242 - height / 2, 20);
                graphics.drawImage(Game.arrowImages[8], 160, 203 - height / 2, 20);
                graphics.drawImage(Game.arrowImages[8], 160, 164 - height / 2, 20);
                graphics.drawImage(Game.arrowImages[8], 160, 128 - height / 2, 20);
                return;
            case 17:
                graphics.drawImage(Game.arrowImages[7], 26, 100 - height, 20);
                graphics.drawImage(Game.arrowImages[7], 208, 180 - height, 20);
                return;
            case 18:
                graphics.drawImage(Game.arrowImages[8], 20, 212 - height / 2, 20);
                return;
            case 20:
                graphics.drawImage(Game.arrowImages[7], 195, 220 - height, 20);
                return;
            case 21:
                graphics.drawImage(Game.arrowImages[6], 80 - width / 2, 15, 20);
                graphics.drawImage(Game.arrowImages[6], 128 - width / 2, 15, 20);
                graphics.drawImage(Game.arrowImages[6], 175 - width / 2, 15, 20);
                graphics.drawImage(Game.arrowImages[6], 220 - width / 2, 15, 20);
                return;
            case 25:
                graphics.drawImage(Game.arrowImages[10], 60, 172, 20);
                return;
            case 26:
                graphics.drawImage(Game.arrowImages[7], 223 - width / 2, 190, 20);
                graphics.drawImage(Game.arrowImages[9], 97, 245, 20);
                return;
            case 28:
                graphics.drawImage(Game.arrowImages[11], 190, 260 - height, 20);
                return;
            case 30:
                graphics.drawImage(Game.arrowImages[9], 30, 154 - height / 2, 20);
                graphics.drawImage(Game.arrowImages[10], 118, 283, 20);
                return;
            case 33:
                graphics.drawImage(Game.arrowImages[9], 52, 55 - height / 2, 20);
                return;
            case 34:
                graphics.drawImage(Game.arrowImages[7], 212 - width / 2, 192, 20);
                graphics.drawImage(Game.arrowImages[7], 175 - width / 2, 192, 20);
                graphics.drawImage(Game.arrowImages[7], 138 - width / 2, 192, 20);
                return;
            case 35:
                graphics.drawImage(Game.arrowImages[6], 62 - width / 2, 266, 20);
                graphics.drawImage(Game.arrowImages[7], 175 - width / 2, 193, 20);
                return;
            case 36:
                graphics.drawImage(Game.arrowImages[6], 31 - width / 2, 146, 20);
                graphics.drawImage(Game.arrowImages[9], 170, 276 - height / 2, 20);
                return;
            case 38:
                graphics.drawImage(Game.arrowImages[9], 222, 64 - height / 2, 20);
                return;
            case 39:
                graphics.drawImage(Game.arrowImages[6], 190 - width / 2, 8, 20);
                graphics.drawImage(Game.arrowImages[6], 120 - width / 2, 219, 20);
                return;
            case 42:
                graphics.drawImage(Game.arrowImages[10], 60, 14, 20);
                return;
            case 44:
                graphics.drawImage(Game.arrowImages[7], 205 - width / 2, 207, 20);
                graphics.drawImage(Game.arrowImages[6], 37 - width / 2, 20, 20);
                return;
            case 46:
                graphics.drawImage(Game.arrowImages[6], 19 - width / 2, 271, 20);
                graphics.drawImage(Game.arrowImages[6], 40 - width / 2, 271, 20);
                graphics.drawImage(Game.arrowImages[6], 62 - width / 2, 271, 20);
                graphics.drawImage(Game.arrowImages[8], 57, 202 - height / 2, 20);
                return;
            case 48:
                graphics.drawImage(Game.arrowImages[7], 135 - width / 2, 243, 20);
                graphics.drawImage(Game.arrowImages[7], 154 - width / 2, 243, 20);
                graphics.drawImage(Game.arrowImages[7], 173 - width / 2, 243, 20);
                graphics.drawImage(Game.arrowImages[7], 193 - width / 2, 243, 20);
                return;
            case 50:
                graphics.drawImage(Game.arrowImages[7], 161 - width / 2, 250, 20);
                graphics.drawImage(Game.arrowImages[7], 201 - width / 2, 250, 20);
                graphics.drawImage(Game.arrowImages[8], 205, 205, 20);
                return;
            case 51:
                graphics.drawImage(Game.arrowImages[9], 51, 239 - height / 2, 20);
                graphics.drawImage(Game.arrowImages[8], 163, 239 - height / 2, 20);
                break;
            default:
                break;
        }
    }

    /**
     * True when neither the selected object nor its attached piece overlaps another object;
     * only then may it be dropped.
     */
    public static boolean isSelectionFree() {
        if (ObjectGrid.getLinkIndex(selectedIndex) == -1) {
            if (ObjectAttributes.findOverlap(selectedIndex) == -1) return true;
            return false;
        }
        if (ObjectAttributes.findOverlap(selectedIndex) == -1 && ObjectAttributes.findOverlap(ObjectGrid.getLinkIndex(selectedIndex)) == -1) return true;
        return false;
    }

    /**
     * When source or target is type 3 or 37, the link is refused if the carrier's attached piece
     * already has a chain and both that link and the other object have default field 3
     * equal to 0.
     */
    public static boolean canLinkSelected() {
        if (linkSource == -1) return true;
        if (ObjectGrid.getType(linkSource) != 3 && ObjectGrid.getType(linkSource) != 37
                && ObjectGrid.getType(selectedIndex) != 3 && ObjectGrid.getType(selectedIndex) != 37) return true;
        int carrier = selectedIndex;
        int other = linkSource;
        if (ObjectGrid.getType(linkSource) == 3 || ObjectGrid.getType(linkSource) == 37) {
            carrier = linkSource;
            other = selectedIndex;
        }
        // With no chain on the carrier's attached piece, the link is always allowed.
        if (ObjectGrid.getSecondaryLink(ObjectGrid.getLinkIndex(carrier)) == -1) return true;
        if (ObjectAttributes.defaults[ObjectGrid.getSecondaryLink(ObjectGrid.getLinkIndex(carrier))][3] == 0
                && ObjectAttributes.defaults[other][3] == 0) return false;
        return true;
    }

    /**
     * Refuses a link only when both the source and the candidate are type 3 or 37. Example: a type
     * 3 source with a type 37 candidate is refused, and with any other type it is allowed.
     */
    private static boolean isLinkAllowed() {
        if (linkSource == -1) return true;
        int sourceType = ObjectGrid.getType(linkSource);
        int selectedType = ObjectGrid.getType(selectedIndex);
        if (sourceType != 3 && sourceType != 37) return true;
        if (selectedType != 3 && selectedType != 37) return true;
        return false;
    }

    /**
     * Writes the settings record "mech": language, option flags, run flags, player name, save
     * names, current and best level, level titles, start time and last message. loadGame reads
     * them back in the same order.
     */
    public static void saveGame() {
        boolean firstFlag = Game.optionFlags[0];
        boolean secondFlag = Game.optionFlags[1];
        // Flags 0 and 1 are written as false and restored afterwards, so the stored record always
        // holds false for them.
        Game.optionFlags[0] = false;
        Game.optionFlags[1] = false;
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Deleting first leaves a single record, id 1, for loadGame.
            RecordStore.deleteRecordStore("mech");
        } catch (Exception exception) {
        }
        try {
            recordStore = RecordStore.openRecordStore("mech", true);
            Log.log("save to recordstore");
            dataOutputStream.writeInt(Game.languageIndex);
            for (int i = 0; i < Game.optionFlags.length; i++) {
                dataOutputStream.writeBoolean(Game.optionFlags[i]);
            }
            dataOutputStream.writeBoolean(Game.isFirstRun);
            dataOutputStream.writeBoolean(Game.startNewGame);
            dataOutputStream.writeBoolean(Game.startLevelFromMenu);
            dataOutputStream.writeUTF(Game.playerName);
            dataOutputStream.writeInt(Game.savedCount);
            dataOutputStream.writeInt(GameLogic.currentLevel);
            dataOutputStream.writeInt(Game.maxLevelReached);
            // Names and titles are preceded by their counts, so loadGame knows how many strings to
            // read.
            for (int i = 0; i < Game.savedCount; i++) {
                dataOutputStream.writeUTF(Game.savedNames[i]);
            }
            dataOutputStream.writeInt(Game.tempCounter);
            for (int i = 0; i < Game.tempCounter; i++) {
                dataOutputStream.writeUTF(Game.savedLevelTitles[i]);
            }
            dataOutputStream.writeLong(Game.startTime);
            dataOutputStream.writeUTF(Game.lastMessage);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);
            byteArrayOutputStream.close();
            dataOutputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeException) {
            }
        }
        Game.optionFlags[0] = firstFlag;
        Game.optionFlags[1] = secondFlag;
    }

    /**
     * Reads the "mech" settings record in the order saveGame writes it. If the store is missing or
     * the data ends early, the exception is swallowed and fields read so far keep their new values
     * while the rest keep their old ones.
     */
    public static void loadGame() {
        RecordStore recordStore = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            recordStore = RecordStore.openRecordStore("mech", false);
        } catch (Exception exception) {
            recordStore = null;
        }
        try {
            byte[] bytes = recordStore.getRecord(1);
            byteArrayInputStream = new ByteArrayInputStream(bytes);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            Log.log("load from recordstore");
            Game.languageIndex = dataInputStream.readInt();
            for (int i = 0; i < Game.optionFlags.length; i++) {
                Game.optionFlags[i] = dataInputStream.readBoolean();
            }
            Game.isFirstRun = dataInputStream.readBoolean();
            Game.startNewGame = dataInputStream.readBoolean();
            Game.startLevelFromMenu = dataInputStream.readBoolean();
            Game.playerName = dataInputStream.readUTF();
            // savedCount comes from the record and sets how many names follow.
            Game.savedCount = dataInputStream.readInt();
            GameLogic.currentLevel = dataInputStream.readInt();
            Game.maxLevelReached = dataInputStream.readInt();
            for (int i = 0; i < Game.savedCount; i++) {
                Game.savedNames[i] = dataInputStream.readUTF();
            }
            Game.tempCounter = dataInputStream.readInt();
            for (int i = 0; i < Game.tempCounter; i++) {
                Game.savedLevelTitles[i] = dataInputStream.readUTF();
            }
            Game.startTime = dataInputStream.readLong();
            Game.lastMessage = dataInputStream.readUTF();
            recordStore.closeRecordStore();
            byteArrayInputStream.close();
            dataInputStream.close();
        } catch (Exception exception) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeException) {
            }
            try {
                byteArrayInputStream.close();
            } catch (Exception closeException) {
            }
            try {
                dataInputStream.close();
            } catch (Exception closeException) {
            }
        }
    }

    /**
     * Reads a bundled level file with the same object layout as loadRecord, without overrides,
     * into the same buffers, then calls loadLevel. loadLevel runs even when reading failed.
     */
    public static void loadLevelFromResource(String path) {
        try {
            InputStream inputstream = new Object().getClass().getResourceAsStream(path);
            byte[] bytes = new byte[2000];
            // The resource is read one byte at a time into a fixed 2000-byte buffer that the
            // parser then works through.
            for (int i = 0; i < bytes.length; i++) inputstream.read(bytes, i, 1);
            levelHeader = new short[2];
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bytes);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            levelHeader[0] = (short) datainputstream.readInt();
            levelHeader[1] = (short) datainputstream.readInt();
            // Unlike loadRecord, savedObjects is not reallocated here; fields not listed keep
            // their earlier values.
            objectTypes = new short[levelHeader[0]];
            for (int i = 0; i < levelHeader[0]; i++) {
                objectTypes[i] = (short) datainputstream.readInt();
                savedPositions[0][i] = datainputstream.readInt();
                savedPositions[1][i] = datainputstream.readInt();
                savedObjects[i][11] = (short) datainputstream.readInt();
                savedObjects[i][12] = (short) datainputstream.readInt();
                savedObjects[i][13] = (short) datainputstream.readInt();
                savedObjects[i][14] = (short) datainputstream.readInt();
                savedObjects[i][16] = (short) datainputstream.readInt();
                savedObjects[i][17] = (short) datainputstream.readInt();
                savedObjects[i][19] = (short) datainputstream.readInt();
                savedObjects[i][30] = (short) datainputstream.readInt();
            }
            datainputstream.close();
            bytearrayinputstream.close();
            inputstream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        loadLevel();
    }

    /**
     * Resets the inventory to 40 slots, column 0 a type and column 1 a count starting at 0. It
     * also records which slots hold the two link tools.
     */
    public static void initStats() {
        Game.starInventory = new short[40][2];
        Game.starInventory[0][0] = 0;
        Game.starInventory[2][0] = 46;
        Game.starInventory[1][0] = 42;
        Game.starInventory[3][0] = 1;
        Game.starInventory[4][0] = 45;
        Game.starInventory[5][0] = 9;
        Game.starInventory[6][0] = 6;
        Game.starInventory[7][0] = 2;
        Game.starInventory[8][0] = 40;
        Game.starInventory[9][0] = 3;
        Game.starInventory[10][0] = 5;
        Game.starInventory[11][0] = 8;
        Game.starInventory[12][0] = 4;
        Game.starInventory[13][0] = 14;
        Game.starInventory[14][0] = 10;
        Game.starInventory[15][0] = 11;
        Game.starInventory[16][0] = 15;
        Game.starInventory[17][0] = 16;
        Game.starInventory[18][0] = 12;
        Game.starInventory[19][0] = 13;
        Game.starInventory[20][0] = 19;
        Game.starInventory[21][0] = 18;
        // lockedSlotB is the slot of type 18, the tool that opens link mode A.
        Game.lockedSlotB = 21;
        Game.starInventory[22][0] = 17;
        // lockedSlotA is the slot of type 17, the tool that opens link mode B.
        Game.lockedSlotA = 22;
        Game.starInventory[23][0] = 35;
        Game.starInventory[24][0] = 7;
        // Slot 25 holds type 23; several levels set its count directly by index.
        Game.starInventory[25][0] = 23;
        Game.starInventory[26][0] = 24;
        Game.starInventory[27][0] = 21;
        Game.starInventory[28][0] = 20;
        Game.starInventory[29][0] = 22;
        Game.starInventory[30][0] = 28;
        Game.starInventory[31][0] = 25;
        Game.starInventory[32][0] = 26;
        Game.starInventory[33][0] = 27;
        Game.starInventory[34][0] = 29;
        Game.starInventory[35][0] = 44;
        Game.starInventory[36][0] = 30;
        Game.starInventory[37][0] = 31;
        Game.starInventory[38][0] = 38;
        Game.starInventory[39][0] = 39;
        Game.starCount = 0;
    }

    /**
     * Writes each saved (type, count) pair over the count of the first slot with that type. Types
     * missing from the inventory are ignored, and nothing happens when no overrides were loaded.
     */
    public static void applyStatOverrides() {
        if (statOverrides != null) {
            for (int i = 0; i < statOverrides.length; i++) {
                for (int slot = 0; slot < Game.starInventory.length; slot++) {
                    if (Game.starInventory[slot][0] == statOverrides[i][0]) {
                        Game.starInventory[slot][1] = statOverrides[i][1];
                        break;
                    }
                }
            }
        }
    }
}
