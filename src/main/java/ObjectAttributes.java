/**
 * Per-object data beside ObjectGrid.attributes: the defaults row each object takes from its type
 * at spawn, the positions at 100 times pixel scale, and the overlap test that decides where a part
 * may be dropped. Also holds the small per-type tables of the board.
 */
public final class ObjectAttributes {
    /**
     * Per object: 1 height, 3 chain flag, 6 type, 14..16 pointer box (y offset, width, height),
     * 20 goal kind (0 none, 1 reach a state, 2 be gone). Other fields start at 0.
     */
    public static short[][] defaults = new short[55][22];
    /** Row 0 is x and row 1 is y, both at 100 times pixel scale, indexed by id. */
    public static int[][] positions = new int[2][55];

    /** Types whose goal is to reach a state (mode, sprite frame or variant). */
    private static final byte[] GOAL_STATE = { 3, 4, 7, 10, 11, 12, 13, 14, 15, 16, 20, 21, 24, 25, 26, 27, 28, 29, 30, 31, 38, 39, 44 };
    /** Types whose goal is to be gone from the board. */
    private static final byte[] GOAL_GONE = { 2, 9, 34, 36 };
    /** Types with the chain flag (default field 3): a carrier's chained piece may take another chain to them. */
    private static final byte[] CHAIN_FLAG = { 9 };

    /** True when the list holds the type. */
    static boolean contains(byte[] list, int type) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == type) return true;
        }
        return false;
    }

    /**
     * Fills the defaults row of a new object and its anchors in ObjectGrid.attributes: the pair
     * anchor (20/21) at the centre, the chain anchor (22/23) at the top centre, or the centre for a
     * type 19 node.
     */
    static void fill(int id, int type) {
        short[] row = defaults[id];
        // Rows are reused when an id is freed, so every field is zeroed first.
        for (int i = 0; i < row.length; i++) row[i] = 0;
        int width = SpriteCatalog.typeWidth(type);
        int height = SpriteCatalog.typeHeight(type);
        row[6] = (short) type;
        row[1] = (short) height;
        row[15] = (short) width;
        row[16] = (short) height;
        if (contains(GOAL_STATE, type)) row[20] = 1;
        // Checked second, so it would win for a type on both lists.
        if (contains(GOAL_GONE, type)) row[20] = 2;
        if (contains(CHAIN_FLAG, type)) row[3] = 1;
        short[] attributes = ObjectGrid.attributes[id];
        attributes[20] = (short) (width / 2);
        attributes[21] = (short) (height / 2);
        attributes[22] = (short) (width / 2);
        // A node's chain anchor is its centre, so a chain through it bends at the middle.
        attributes[23] = (short) (type == 19 ? height / 2 : 0);
    }

    /**
     * The id of another object whose box overlaps this one, else -1. The object's own attached
     * piece, an object attached to it and the type 17/18 link objects do not count.
     */
    public static int findOverlap(int id) {
        if (!ObjectGrid.live(id)) return -1;
        int type = ObjectGrid.getType(id);
        int left = ObjectGrid.getX(id);
        int top = ObjectGrid.getY(id);
        int right = left + SpriteCatalog.typeWidth(type);
        int bottom = top + SpriteCatalog.typeHeight(type);
        for (int i = 0; i < ObjectGrid.count; i++) {
            short other = ObjectGrid.ids[i];
            int otherType = ObjectGrid.getType(other);
            // Pieces attached either way and link objects never block a drop.
            if (other == id || other == ObjectGrid.attributes[id][17] || ObjectGrid.attributes[other][17] == id || otherType == 17 || otherType == 18) continue;
            int otherLeft = ObjectGrid.getX(other);
            int otherTop = ObjectGrid.getY(other);
            // Edges only touching do not count: a box ending at x 10 and one starting at x 10 give
            // 10 < 10, false.
            if (left < otherLeft + SpriteCatalog.typeWidth(otherType) && otherLeft < right && top < otherTop + SpriteCatalog.typeHeight(otherType) && otherTop < bottom) return other;
        }
        return -1;
    }
}
