import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The one sprite system: the per-type images (board objects, inventory grid, encyclopedia icon)
 * and a fixed pool of sprite slots. A board object's slot is its field 9. Frames are logical:
 * each slot keeps the frame number its animation steps through, and every frame of a type is
 * drawn with images[type][0]. A slot index of -1 or a free slot is ignored everywhere.
 */
public final class SpriteCatalog {
    /** Number of sprite slots: the board's 55 ids plus the encyclopedia icon fit in it. */
    private static final int POOL = 64;
    /** spriteData columns; TYPE is -1 for a free slot. */
    private static final int TYPE = 0, X = 1, Y = 2, ANIM = 3, STEP = 4, FRAME = 5, TICK = 6, SPEED = 7, FLAGS = 8, PARTS = 9;
    /** FLAGS bits. */
    private static final int MIRROR = 1, LOCKED = 2, MARKED = 4;
    /** Paints per animation step of a new slot. */
    private static final int DEFAULT_SPEED = 2;

    /** images[type][frame]; frame 0 is loaded for every type 0..46 from /obj/&lt;type&gt;.png. */
    public static Image[][] images = new Image[47][1];
    /**
     * Per slot: 0 type, 1 x, 2 y, 3 animation, 4 step in the sequence, 5 frame shown, 6 paints
     * since the last step, 7 paints per step, 8 flags, 9 enabled parts, 10 a flag free for the
     * caller (zeroed by create).
     */
    public static short[][] spriteData = new short[POOL][11];
    /** A custom frame sequence per slot (setSpriteFrames), null for the animation's own. */
    private static byte[][] sequences = new byte[POOL][];
    /** Sprites marked in the current update pass (GameLogic zeroes it at the start of a pass). */
    public static int spriteCount = 0;
    /** Sprites refreshed in the current update pass (GameLogic zeroes it at the start of a pass). */
    public static int spriteIndex = 0;
    /** Update passes flushed since the level began (GameLogic zeroes it when a level loads). */
    public static int spriteState = 0;

    /** Animations per type; an animation at or beyond the count falls back to 0. */
    private static final byte[] ANIMS = {
        2, 1, 1, 3, 1, 2, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1,
        2, 2, 2, 2, 4, 2, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1 };
    /** Frames per animation; animation a of type t shows frames a*n .. a*n+n-1. */
    private static final byte[] FRAMES = {
        1, 1, 1, 1, 1, 1, 1, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 1, 1, 1,
        1, 1, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 2, 1, 1, 1, 1, 1, 1, 1 };

    static {
        for (int type = 0; type < images.length; type++) {
            try {
                images[type][0] = Image.createImage(new StringBuffer().append("/obj/").append(type).append(".png").toString());
            } catch (Exception e) {
                // A missing image becomes a 1x1 image, so the type still has a size and can be
                // drawn.
                images[type][0] = Image.createImage(1, 1);
            }
        }
        // All slots start free.
        for (int spr = 0; spr < POOL; spr++) spriteData[spr][TYPE] = -1;
    }

    /** Width of the type's image, 0 for an unknown type. */
    public static int typeWidth(int type) {
        return type >= 0 && type < images.length ? images[type][0].getWidth() : 0;
    }

    /** Height of the type's image, 0 for an unknown type. */
    public static int typeHeight(int type) {
        return type >= 0 && type < images.length ? images[type][0].getHeight() : 0;
    }

    /** Hot box of the type's icon: the whole image. */
    public static int getPointerX(int type) {
        return 0;
    }

    public static int getPointerY(int type) {
        return 0;
    }

    public static int getPointerWidth(int type) {
        return typeWidth(type);
    }

    public static int getPointerHeight(int type) {
        return typeHeight(type);
    }

    /** True for the slide families 2/34/36 and 40/41/43 and for the types key 1 mirrors. */
    public static boolean canSlideType(int type) {
        switch (type) {
            case 2: case 34: case 36: case 40: case 41: case 43:
            case 3: case 5: case 11: case 21: case 24:
                return true;
            default:
                return false;
        }
    }

    /** Takes the lowest free slot for a sprite of the type at rest at 0,0; -1 when the pool is full. */
    public static int create(int type) {
        for (int spr = 0; spr < POOL; spr++) {
            if (spriteData[spr][TYPE] == -1) {
                short[] data = spriteData[spr];
                // Every column is zeroed, including the caller's flag in column 10.
                for (int i = 0; i < data.length; i++) data[i] = 0;
                data[TYPE] = (short) type;
                data[SPEED] = DEFAULT_SPEED;
                // Any sequence left by the slot's previous user is dropped.
                sequences[spr] = null;
                return spr;
            }
        }
        return -1;
    }

    /** Frees the slot; a free slot or -1 is left alone. */
    public static void release(int spr) {
        if (live(spr)) {
            spriteData[spr][TYPE] = -1;
            sequences[spr] = null;
        }
    }

    /**
     * Frees every slot that no board object holds and zeroes the counters; the images stay. The
     * win screen calls it after the next level is loaded, whose sprites must stay.
     */
    public static void clearAll() {
        boolean[] held = new boolean[POOL];
        for (int i = 0; i < ObjectGrid.count; i++) {
            int spr = ObjectGrid.attributes[ObjectGrid.ids[i]][9];
            // Field 9 can be -1 when the pool was full, so only indices in range count.
            if (spr >= 0 && spr < POOL) held[spr] = true;
        }
        for (int spr = 0; spr < POOL; spr++) {
            if (!held[spr]) release(spr);
        }
        spriteCount = spriteIndex = spriteState = 0;
    }

    /** Puts every slot at rest and zeroes the counters; no slot is freed. */
    public static void resetAll() {
        resetBatch();
        spriteState = 0;
    }

    public static void setPosition(int spr, int x, int y) {
        if (!live(spr)) return;
        spriteData[spr][X] = (short) x;
        spriteData[spr][Y] = (short) y;
    }

    /**
     * One paint's worth of animation: every SPEED paints the next step of the sequence. A locked
     * slot or a one-frame sequence does not move (so a frame set by setSpriteOffset stays).
     */
    public static void update(int spr) {
        // A sequence of one frame never steps.
        if (!live(spr) || length(spr) < 2) return;
        short[] data = spriteData[spr];
        // The tick counts up before the compare, so with SPEED 2 the step moves on every second
        // paint. A locked slot does not tick at all.
        if ((data[FLAGS] & LOCKED) != 0 || ++data[TICK] < data[SPEED]) return;
        data[TICK] = 0;
        // The step wraps: with a length of 4, step 3 goes back to 0.
        data[STEP] = (short) ((data[STEP] + 1) % length(spr));
        data[FRAME] = (short) frameAt(spr, data[STEP]);
    }

    /** Draws the slot's image at its position, mirrored when flipped; the clip is not touched. */
    public static void draw(Graphics g, int spr) {
        if (!live(spr)) return;
        int type = spriteData[spr][TYPE];
        if (type < 0 || type >= images.length) return;
        Image image = images[type][0];
        int x = spriteData[spr][X];
        int y = spriteData[spr][Y];
        if ((spriteData[spr][FLAGS] & MIRROR) != 0) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Toggles the mirror. */
    public static void flip(int spr) {
        if (live(spr)) spriteData[spr][FLAGS] ^= MIRROR;
    }

    /** Sets bit n of the enabled extra parts (one image per type: nothing more is drawn). */
    public static void enablePart(int spr, int n) {
        if (live(spr)) spriteData[spr][PARTS] |= (short) (1 << n);
    }

    /** Paints per animation step (at least 1). */
    public static void setSpeed(int spr, int n) {
        if (live(spr)) spriteData[spr][SPEED] = (short) (n < 1 ? 1 : n);
    }

    /**
     * Chooses the animation (one the type lacks becomes 0). The step and a custom sequence are
     * kept; a changed animation shows its frame at the current step.
     */
    public static void setSpriteMode(int spr, int anim) {
        if (!live(spr)) return;
        short[] data = spriteData[spr];
        // The animation is checked against the type's count. Type 28 has 4 animations, so 5
        // becomes 0.
        if (anim < 0 || anim >= ANIMS[typeIndex(spr)]) anim = 0;
        if (data[ANIM] == anim) return;
        data[ANIM] = (short) anim;
        // Frames come from the new animation at the same step. For type 7 (4 frames), animation 1
        // at step 2 shows frame 6.
        data[STEP] = (short) (data[STEP] % length(spr));
        data[FRAME] = (short) frameAt(spr, data[STEP]);
    }

    /** Gives the slot its own frame sequence until the next reset; the same sequence again does not rewind. */
    public static void setSpriteFrames(int spr, byte[] seq) {
        if (!live(spr) || seq == null || seq.length == 0) return;
        byte[] old = sequences[spr];
        // Sequences are compared by content, so a new array with the same values does not rewind.
        boolean same = old != null && old.length == seq.length;
        for (int i = 0; same && i < seq.length; i++) same = old[i] == seq[i];
        // The array itself is kept, not a copy, so later changes to it show on the slot.
        sequences[spr] = seq;
        if (!same) {
            spriteData[spr][STEP] = 0;
            spriteData[spr][TICK] = 0;
            spriteData[spr][FRAME] = seq[0];
        }
    }

    /** Shows frame n; the step in the sequence is kept. */
    public static void setSpriteOffset(int spr, int n) {
        if (live(spr)) spriteData[spr][FRAME] = (short) n;
    }

    /** Moves to step s of the sequence (wrapped) and shows its frame. */
    public static void setSpriteState(int spr, int s) {
        if (!live(spr)) return;
        int len = length(spr);
        // Negative steps wrap too: with a length of 4, -1 becomes 3.
        s = ((s % len) + len) % len;
        spriteData[spr][STEP] = (short) s;
        spriteData[spr][TICK] = 0;
        spriteData[spr][FRAME] = (short) frameAt(spr, s);
    }

    /** resetSprite, and also drops the enabled parts and the caller's flag. */
    public static void clearSprite(int spr) {
        if (!live(spr)) return;
        resetSprite(spr);
        spriteData[spr][PARTS] = 0;
        spriteData[spr][10] = 0;
    }

    /**
     * The rest pose: animation 0 with its own sequence, first step and frame, unlocked. Type,
     * position, mirror, speed and parts are kept.
     */
    public static void resetSprite(int spr) {
        if (!live(spr)) return;
        short[] data = spriteData[spr];
        sequences[spr] = null;
        data[ANIM] = 0;
        data[STEP] = 0;
        data[TICK] = 0;
        data[FRAME] = (short) frameAt(spr, 0);
        // Only the lock is cleared; the mirror and mark bits stay.
        data[FLAGS] &= ~LOCKED;
    }

    /** Stops the animation until the next resetSprite, clearSprite or resetBatch. */
    public static void lockSprite(int spr) {
        if (live(spr)) spriteData[spr][FLAGS] |= LOCKED;
    }

    /** Registers the slot in this pass; counted in spriteCount once per pass. */
    public static void markSprite(int spr) {
        // An already marked slot is not counted again in the same pass.
        if (!live(spr) || (spriteData[spr][FLAGS] & MARKED) != 0) return;
        spriteData[spr][FLAGS] |= MARKED;
        spriteCount++;
    }

    /** Wraps the step into the current sequence after a change and counts the slot in spriteIndex. */
    public static void refreshSprite(int spr) {
        if (!live(spr)) return;
        // spriteIndex counts every call, so one slot refreshed twice counts twice.
        spriteData[spr][STEP] = (short) (spriteData[spr][STEP] % length(spr));
        spriteIndex++;
    }

    /** Ends an update pass: the marks are cleared and spriteState counts the pass. */
    public static void flushBatch() {
        // Marks are cleared on every slot, free or not.
        for (int spr = 0; spr < POOL; spr++) spriteData[spr][FLAGS] &= ~MARKED;
        spriteState++;
    }

    /** Puts every live slot at rest and clears marks and pass counters; the slots stay allocated. */
    public static void resetBatch() {
        for (int spr = 0; spr < POOL; spr++) {
            if (live(spr)) {
                resetSprite(spr);
                spriteData[spr][FLAGS] &= ~MARKED;
            }
        }
        spriteCount = spriteIndex = 0;
    }

    /** The frame shown; -1 for no sprite. */
    public static int spriteFrame(int spr) {
        return live(spr) ? spriteData[spr][FRAME] : -1;
    }

    /** The mirror bit (0 or 1), matching the object's variant; -1 for no sprite. */
    public static int spriteVariant(int spr) {
        return live(spr) ? spriteData[spr][FLAGS] & MIRROR : -1;
    }

    private static boolean live(int spr) {
        return spr >= 0 && spr < POOL && spriteData[spr][TYPE] != -1;
    }

    /** The slot's type as an index into the tables (0 for a type outside them). */
    private static int typeIndex(int spr) {
        int type = spriteData[spr][TYPE];
        // A type outside the tables uses type 0's counts.
        return type >= 0 && type < ANIMS.length ? type : 0;
    }

    private static int length(int spr) {
        return sequences[spr] != null ? sequences[spr].length : FRAMES[typeIndex(spr)];
    }

    private static int frameAt(int spr, int step) {
        // The step is wrapped into the custom sequence.
        if (sequences[spr] != null) return sequences[spr][step % sequences[spr].length];
        int n = FRAMES[typeIndex(spr)];
        // Animation a of a type with n frames shows frames a*n onward. With n = 4, animation 1 at
        // step 5 shows 4 + 1 = 5.
        return spriteData[spr][ANIM] * n + step % n;
    }
}
