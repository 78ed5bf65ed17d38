/**
 * Links between board objects. A pair (tool 17) joins two objects through field 13 and keeps their
 * pair anchors under 75 px apart; a chain (tool 18) joins two objects through field 14, optionally
 * through a type 19 node (field 19 on both ends, the node's field 14 names the first end). Each
 * link is drawn by a link object of type 17 or 18 whose field 13 or 14 names the first end.
 */
public final class LinkRules {
    /** Types that take a pair (tool 17). */
    private static final byte[] PAIR_TYPES = { 4, 10, 11, 12, 13, 15, 16, 24, 29, 30, 31, 44 };
    /** Types that take a chain (tool 18); type 19 nodes are handled apart. */
    private static final byte[] CHAIN_TYPES = { 0, 1, 2, 3, 6, 9, 11, 24, 26, 27, 34, 36, 42, 45 };

    /**
     * Pairs a and b and returns the new type 17 link object, or -1 when a == b, either is already
     * paired, or their pair anchors are 75 px or more apart.
     */
    public static int tryConnect(int a, int b) {
        // The live checks come before any field is read, because a free id has a null row. 5625 is
        // 75 squared, so anchors 75 px or more apart are refused.
        if (a == b || !ObjectGrid.live(a) || !ObjectGrid.live(b) || ObjectGrid.attributes[a][13] != -1 || ObjectGrid.attributes[b][13] != -1 || distSq(a, b) >= 5625) return -1;
        // The link is spawned before either end is touched, so a full board returns -1 with both
        // objects unchanged.
        int link = ObjectGrid.spawn(17, 0, 0, true);
        if (link == -1) return -1;
        ObjectGrid.attributes[a][13] = (short) b;
        ObjectGrid.attributes[b][13] = (short) a;
        ObjectGrid.attributes[link][13] = (short) a;
        // Field 16 set makes isUnlocked count the link as a player part.
        ObjectGrid.attributes[link][16] = 1;
        // This runs after both ends name each other, because setFrames finds the second end
        // through the first end's field 13.
        setFrames(link, 20, 21, 13);
        return link;
    }

    /** Chains a and b and returns the new type 18 link object, or -1. */
    public static int tryConnectAlt(int a, int b) {
        return chain(a, b, -1);
    }

    /** Chains a and b through the type 19 node and returns the new type 18 link object, or -1. */
    public static int tryConnectThree(int a, int b, int node) {
        // The node must be type 19 and still free; its field 14 is -1 until a chain takes it.
        if (ObjectGrid.getType(node) != 19 || ObjectGrid.attributes[node][14] != -1) return -1;
        return chain(a, b, node);
    }

    private static int chain(int a, int b, int node) {
        // A type 19 node can only sit in the middle of a chain, never at an end.
        if (a == b || !ObjectGrid.live(a) || !ObjectGrid.live(b) || ObjectGrid.getType(a) == 19 || ObjectGrid.getType(b) == 19
                || ObjectGrid.attributes[a][14] != -1 || ObjectGrid.attributes[b][14] != -1) return -1;
        int link = ObjectGrid.spawn(18, 0, 0, true);
        if (link == -1) return -1;
        short[] first = ObjectGrid.attributes[a];
        short[] second = ObjectGrid.attributes[b];
        first[14] = (short) b;
        second[14] = (short) a;
        // Both ends name the link object; rebuild drops a type 18 link whose first end no longer
        // names it in field 34.
        first[34] = second[34] = (short) link;
        if (node != -1) {
            first[19] = second[19] = (short) node;
            ObjectGrid.attributes[node][14] = (short) a;
            // With a node, each end keeps its own length to the node; without one, both ends share
            // the end-to-end length.
            first[15] = (short) linkLength(a, node);
            second[15] = (short) linkLength(b, node);
        } else first[15] = second[15] = (short) linkLength(a, b);
        ObjectGrid.attributes[link][14] = (short) a;
        ObjectGrid.attributes[link][16] = 1;
        // This runs after both ends are set, because setFrames finds the second end through field
        // 14.
        setFrames(link, 22, 23, 14);
        return link;
    }

    /** Dissolves the pair of a and drops its link object. */
    static void unpair(int a) {
        if (!ObjectGrid.live(a) || ObjectGrid.attributes[a][13] == -1) return;
        int b = ObjectGrid.attributes[a][13];
        ObjectGrid.attributes[a][13] = -1;
        // b is cleared only while it still names a, so a pair b has formed since is left alone.
        if (ObjectGrid.live(b) && ObjectGrid.attributes[b][13] == a) ObjectGrid.attributes[b][13] = -1;
        // The loop walks backwards because collect shifts the later ids down. a's field is already
        // -1, so collect's call back into unpair returns at once.
        for (int i = ObjectGrid.count - 1; i >= 0; i--) {
            short id = ObjectGrid.ids[i];
            if (ObjectGrid.getType(id) == 17 && (ObjectGrid.attributes[id][13] == a || ObjectGrid.attributes[id][13] == b)) ObjectGrid.collect(id);
        }
    }

    /** Dissolves the chain of the end a: both ends, the node and the link object. */
    static void unchain(int a) {
        if (!ObjectGrid.live(a) || ObjectGrid.attributes[a][14] == -1) return;
        short[] first = ObjectGrid.attributes[a];
        int b = first[14];
        int node = first[19];
        int link = first[34];
        // The fields are cleared before collect(link), so collect's call back into unchain(a)
        // returns at once.
        first[14] = first[19] = first[34] = -1;
        first[15] = 0;
        if (ObjectGrid.live(b) && ObjectGrid.attributes[b][14] == a) {
            short[] second = ObjectGrid.attributes[b];
            second[14] = second[19] = second[34] = -1;
            second[15] = 0;
        }
        // getType gives -1 for -1 or a free id, so a chain without a node or link skips these
        // steps.
        if (ObjectGrid.getType(node) == 19) ObjectGrid.attributes[node][14] = -1;
        if (ObjectGrid.getType(link) == 18) ObjectGrid.collect(link);
    }

    /**
     * Lays the link object between the anchors (fields fx/fy) of its two ends: the one named in
     * its field pf and that one's partner in the same field.
     */
    public static void setFrames(int id, int fx, int fy, int pf) {
        int a = ObjectGrid.live(id) ? ObjectGrid.attributes[id][pf] : -1;
        if (!ObjectGrid.live(a)) return;
        int b = ObjectGrid.attributes[a][pf];
        if (!ObjectGrid.live(b)) return;
        int type = ObjectGrid.getType(id);
        // The link sits at the midpoint of the two anchors. For example, anchor x values 10 and 30
        // give 20.
        int x = (ObjectGrid.getX(a) + ObjectGrid.attributes[a][fx] + ObjectGrid.getX(b) + ObjectGrid.attributes[b][fx]) / 2;
        int y = (ObjectGrid.getY(a) + ObjectGrid.attributes[a][fy] + ObjectGrid.getY(b) + ObjectGrid.attributes[b][fy]) / 2;
        // The link's sprite is centred on the midpoint, not placed by its top-left corner.
        ObjectGrid.moveTo(id, x - SpriteCatalog.typeWidth(type) / 2, y - SpriteCatalog.typeHeight(type) / 2);
    }

    /** Has a pair partner (link objects excluded). */
    public static boolean hasPair(int id) {
        int type = ObjectGrid.getType(id);
        return type != 17 && type != 18 && ObjectGrid.getPartner(id) != -1;
    }

    /** Has a chain partner (link objects excluded). */
    public static boolean hasChain(int id) {
        int type = ObjectGrid.getType(id);
        return type != 17 && type != 18 && ObjectGrid.getSecondaryLink(id) != -1;
    }

    /** True when the chain between a and b runs through a node. */
    public static boolean sharesNode(int a, int b) {
        // Both ends at -1 mean there is no node, so the -1 check keeps that case from counting as
        // shared.
        return ObjectGrid.live(a) && ObjectGrid.live(b) && ObjectGrid.attributes[a][19] != -1 && ObjectGrid.attributes[a][19] == ObjectGrid.attributes[b][19];
    }

    /** Distance in px between the chain anchors of a and b. */
    public static int linkLength(int a, int b) {
        // The root is truncated, so 99.9 px counts as 99.
        return (int) Math.sqrt(anchorDistSq(a, b, 22, 23));
    }

    /** Squared distance in px between the pair anchors of a and b. */
    public static int distSq(int a, int b) {
        return anchorDistSq(a, b, 20, 21);
    }

    private static int anchorDistSq(int a, int b, int fx, int fy) {
        // A dead end gives the largest value, so every distance test against 5625 fails for it.
        if (!ObjectGrid.live(a) || !ObjectGrid.live(b)) return Integer.MAX_VALUE;
        int dx = ObjectGrid.getX(a) + ObjectGrid.attributes[a][fx] - ObjectGrid.getX(b) - ObjectGrid.attributes[b][fx];
        int dy = ObjectGrid.getY(a) + ObjectGrid.attributes[a][fy] - ObjectGrid.getY(b) - ObjectGrid.attributes[b][fy];
        return dx * dx + dy * dy;
    }

    /** Can the object take part in a chain (link mode A, tool 18)? Free type 19 nodes can. */
    public static boolean canStartA(int id) {
        int type = ObjectGrid.getType(id);
        return (type == 19 || ObjectAttributes.contains(CHAIN_TYPES, type)) && ObjectGrid.getSecondaryLink(id) == -1;
    }

    /** Can the object take part in a pair (link mode B, tool 17)? */
    public static boolean canStartB(int id) {
        return ObjectAttributes.contains(PAIR_TYPES, ObjectGrid.getType(id)) && ObjectGrid.getPartner(id) == -1;
    }

    /** Can b be the second end of a pair started at a? */
    public static boolean canPairWith(int a, int b) {
        // This is strict, matching tryConnect, which refuses a squared distance of 5625 or more.
        return a != b && canStartB(b) && distSq(a, b) < 5625;
    }

    /** Can b be the second end of a chain started at a? */
    public static boolean canConnectNode(int a, int b) {
        // A node can be the middle of a chain but never its second end.
        return a != b && ObjectGrid.getType(b) != 19 && canStartA(b);
    }

    /** Type 23: field f says whether it sits attached to another object (field 17). */
    public static void setBoardState(int id, int f) {
        // Writes 1 while field 17 names an attached object, else 0.
        if (ObjectGrid.live(id)) ObjectGrid.attributes[id][f] = (short) (ObjectGrid.attributes[id][17] != -1 ? 1 : 0);
    }

    /** Sets the object's transient active flag (field 7). */
    public static void setActive(int id, boolean active) {
        if (ObjectGrid.live(id)) ObjectGrid.attributes[id][7] = (short) (active ? 1 : 0);
    }
}
