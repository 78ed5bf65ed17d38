/**
 * The board: up to 55 objects, each a row of 41 short fields in attributes (a null row is a free
 * id), listed in ascending id order in ids[0..count-1]. Positions live in
 * ObjectAttributes.positions and the per-type defaults in ObjectAttributes.defaults. Fields: 9
 * sprite, 11 mode, 12 variant, 13 pair partner, 14 chain partner, 15 chain length, 16 unlocked,
 * 17 attached piece, 19 node, 20/21 pair anchor, 22/23 chain anchor, 27 sprite x offset, 30 goal
 * target, 34 the chain's link object. Getters give -1 (or false) for -1 and free ids.
 */
public final class ObjectGrid {
    /** Live ids in ascending order; entries 0..count-1 are valid. */
    public static short[] ids = new short[55];
    public static int count = 0;
    /** One row of 41 fields per id, null for a free id. */
    public static short[][] attributes = new short[55][];

    /** Types that key 3 turns: type 28 between modes 0 and 2, the others toggle mode bit 0. */
    private static final byte[] ROTATABLE = { 7, 14, 20, 25, 26, 27, 28, 38, 39 };

    /** True when id names an object on the board. */
    static boolean live(int id) {
        return id >= 0 && id < attributes.length && attributes[id] != null;
    }

    private static int field(int id, int field) {
        return live(id) ? attributes[id][field] : -1;
    }

    private static void setField(int id, int field, int value) {
        if (live(id)) attributes[id][field] = (short) value;
    }

    /**
     * Puts a new object of the type at pixel x,y (off-board allowed) under the lowest free id and
     * returns that id, or -1 when the board is full. With attach, carriers 3, 24 and 11 also get
     * their type 37 piece on top, linked through field 17 both ways.
     */
    public static short spawn(int type, int x, int y, boolean attach) {
        short id = -1;
        // The lowest free id is taken, so ids are reused in order.
        for (int i = 0; i < attributes.length && id == -1; i++) {
            if (attributes[i] == null) id = (short) i;
        }
        if (id == -1) return -1;
        short[] row = attributes[id] = new short[41];
        // These fields use -1 for "none"; it must be set before fill and before any link code
        // reads the row.
        row[13] = row[14] = row[17] = row[19] = row[30] = row[33] = row[34] = -1;
        ObjectAttributes.fill(id, type);
        ObjectAttributes.positions[0][id] = x * 100;
        ObjectAttributes.positions[1][id] = y * 100;
        // When the sprite pool is full this is -1, which every sprite call ignores.
        row[9] = (short) SpriteCatalog.create(type);
        int at = count;
        // Insertion keeps ids ascending. With ids 0, 2, 5 and new id 3, 5 moves up and the list
        // reads 0, 2, 3, 5.
        for (; at > 0 && ids[at - 1] > id; at--) ids[at] = ids[at - 1];
        ids[at] = id;
        count++;
        if (attach && (type == 3 || type == 24 || type == 11)) {
            // The piece is centred over the carrier and sits just above it. A carrier 20 wide with
            // a piece 10 wide gives an x offset of 5.
            short piece = spawn(37, x + (SpriteCatalog.typeWidth(type) - SpriteCatalog.typeWidth(37)) / 2, y - SpriteCatalog.typeHeight(37), false);
            // On a full board the carrier stays without a piece.
            if (piece != -1) {
                row[17] = piece;
                attributes[piece][17] = id;
            }
        }
        return id;
    }

    /**
     * Removes the object (no refund) and releases its sprite. Its pair and chain are dissolved
     * with their link objects, and its attached type 37 piece goes too; a link object takes its
     * link with it.
     */
    public static void collect(int id) {
        if (!live(id)) return;
        short[] row = attributes[id];
        // The type is read before the row goes; the defaults row is not cleared here.
        int type = ObjectAttributes.defaults[id][6];
        // The row is nulled first, so the unpair and unchain calls below see this id as gone and
        // do not come back to it.
        attributes[id] = null;
        int at = 0;
        while (ids[at] != id) at++;
        count--;
        for (; at < count; at++) ids[at] = ids[at + 1];
        SpriteCatalog.release(row[9]);
        // A link object dissolves the link of the first end it names.
        if (type == 17) LinkRules.unpair(row[13]);
        else if (type == 18) LinkRules.unchain(row[14]);
        else {
            LinkRules.unpair(row[13]);
            LinkRules.unchain(row[14]);
            int piece = row[17];
            // Only a piece that still points back is released; removing a type 37 piece leaves its
            // carrier on the board.
            if (live(piece) && attributes[piece][17] == id) {
                attributes[piece][17] = -1;
                if (getType(piece) == 37) collect(piece);
            }
        }
    }

    /** Drops link objects whose link is gone; runs at the end of each update pass. */
    public static void rebuild() {
        // The loop walks backwards because collect shifts the later ids down.
        for (int i = count - 1; i >= 0; i--) {
            short id = ids[i];
            short[] row = attributes[id];
            int type = getType(id);
            // The field is cleared before collect, so collect does not dissolve a newer pair or
            // chain that the end has since joined.
            if (type == 17 && (!live(row[13]) || attributes[row[13]][13] == -1)) {
                row[13] = -1;
                collect(id);
            } else if (type == 18 && (!live(row[14]) || attributes[row[14]][34] != id)) {
                row[14] = -1;
                collect(id);
            }
        }
    }

    public static int getType(int id) {
        return live(id) ? ObjectAttributes.defaults[id][6] : -1;
    }

    public static int getX(int id) {
        // No live check here: a free id still gives its last stored position, and -1 gives 0.
        return id < 0 ? 0 : ObjectAttributes.positions[0][id] / 100;
    }

    public static int getY(int id) {
        return id < 0 ? 0 : ObjectAttributes.positions[1][id] / 100;
    }

    public static void moveTo(int id, int x, int y) {
        if (!live(id)) return;
        ObjectAttributes.positions[0][id] = x * 100;
        ObjectAttributes.positions[1][id] = y * 100;
    }

    public static int getCenterX(int id) {
        // For an unknown type the width is 0, so the centre is the left edge.
        return getX(id) + SpriteCatalog.typeWidth(getType(id)) / 2;
    }

    public static int getCenterY(int id) {
        return getY(id) + SpriteCatalog.typeHeight(getType(id)) / 2;
    }

    /** The attached piece (field 17). */
    public static int getLinkIndex(int id) {
        return field(id, 17);
    }

    /** The goal target (field 30), -1 for none. */
    public static int getLinkTarget(int id) {
        return field(id, 30);
    }

    public static void setLinkedId(int id, int target) {
        setField(id, 30, target);
    }

    /** The chain partner (field 14). */
    public static int getSecondaryLink(int id) {
        return field(id, 14);
    }

    /** The pair partner (field 13). */
    public static int getPartner(int id) {
        return field(id, 13);
    }

    public static int getMode(int id) {
        return field(id, 11);
    }

    public static void setMode(int id, int mode) {
        setField(id, 11, mode);
    }

    public static int getVariant(int id) {
        return field(id, 12);
    }

    /** Sets the variant; a change of bit 0 mirrors the sprite and the anchors across the width. */
    public static void setVariant(int id, int variant) {
        if (!live(id)) return;
        short[] row = attributes[id];
        // Only a change of bit 0 mirrors; other variant bits are stored as they are.
        if (((row[12] ^ variant) & 1) != 0) {
            int width = SpriteCatalog.typeWidth(getType(id));
            // Only the x anchors are mirrored. With a width of 30, an anchor at 10 moves to 20.
            row[20] = (short) (width - row[20]);
            row[22] = (short) (width - row[22]);
            SpriteCatalog.flip(row[9]);
        }
        row[12] = (short) variant;
    }

    /** True for a player part (field 16 set). */
    public static boolean isUnlocked(int id) {
        return field(id, 16) > 0;
    }

    public static void setUnlocked(int id, int unlocked) {
        setField(id, 16, unlocked);
    }

    /** The goal kind of the object: 0 none, 1 reach a state, 2 be gone. */
    public static int getLinkMode(int id) {
        // The goal kind comes from the type defaults, not from the object's own fields.
        return live(id) ? ObjectAttributes.defaults[id][20] : 0;
    }

    public static boolean isRotatable(int type) {
        return ObjectAttributes.contains(ROTATABLE, type);
    }
}
