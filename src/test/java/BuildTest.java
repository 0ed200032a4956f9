import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** The build phase — camera, build bar, parts and variants, money, the two tools, the "go" panel. */
public class BuildTest extends GameHarness {
    // /data: types 1-4 beams (price 150, one group), 5 steel post (price 800); deck on row 6; level money 3000
    static final int BEAM = 1, POST = 5, BEAM_PRICE = 150, POST_PRICE = 800, MONEY = 3000;
    static final int DEMOLISH_FEE = 200, BLAST_FEE = 350, NO = 190, SOUND = 194, EFFECTS = 203, PREVIEW = 8, REFUSED = 7;
    /**
     * With the 320-pixel-high screen that toBuild() starts, this is 74; joint row r is at screen y
     * 74 + 16r, so row 6 is at 170.
     */
    static final int FIELD_TOP = 320 - 54 - 192;   // screen y of joint row 0
    static final int CURSOR = 2, BAR = 1, HOLDING = 3, GO_PANEL = 6;   // GameState.mode

    GameState g;

    @Test
    public void placesPartsByKeysAndByTouchWhereverTheCameraIs() throws Exception {
        toBuild();
        int camera = layoutX();
        // Holding RIGHT for 30 frames pushes the cursor past the right edge, which is what makes
        // the camera follow.
        hold(KEY_RIGHT, 30);                          // the cursor runs into the right edge
        frames(10);
        assertTrue("the view scrolled right", layoutX() > camera);

        select(POST);
        frames(25);                                   // the hint starts after a second
        // itemCosts is indexed by the bar slot, so this reads the price of whatever slot is
        // selected now.
        assertEquals("price bubble", POST_PRICE, ((short[]) get(g, "itemCosts"))[getInt(g, "selectedItem")]);
        assertEquals("hint", HG.getString(Enemy.materialTextIds[2]), get(g, "statusText"));
        press(KEY_SELECT);
        cursorTo(11, 6);
        assertTrue("ghost shows placeable", (Boolean) get(g, "placementValid"));
        press(KEY_SELECT);
        assertPart(POST, 11, 6);
        assertEquals(MONEY - POST_PRICE, g.money);
        // canPlace takes pixel coordinates: 3 << 4 = 48 is joint row 3, and x 0 is the map's left
        // edge.
        assertTrue("a beam fits at the left map edge", Enemy.canPlace(BEAM, 0, 3 << 4));
        // The money shown on the HUD may lag g.money, so this polls instead of checking once.
        waitFor("HUD money", () -> getInt(g, "moneyDisplay") == MONEY - POST_PRICE);

        // drag the view back to the left; open the bar, drag the post out of it to column 8, tap it
        press(KEY_SOFT1);                             // out of the bar
        camera = layoutX();
        dragSlowly(120, 150, 60, 150);
        assertTrue("the drag scrolled the view", layoutX() < camera);
        // Column 8 is at world x 128; subtracting the camera gives its screen x.
        int x = (8 << 4) - layoutX();                 // screen x of column 8
        touch(x, 290);
        assertEquals("a tap on the bar opens it", BAR, mode());
        // The drag ends at the screen y of joint row 6, so the ghost should land on column 8 near
        // row 6.
        dragSlowly(x, 290, x, FIELD_TOP + (6 << 4));
        assertEquals(HOLDING, mode());
        int col = column(), row = row();
        assertTrue("ghost on a joint by the finger", col == 8 && Math.abs(row - 6) <= 1);
        // A tap on the ghost itself places it.
        touch(getInt(g, "cursorX"), getInt(g, "cursorY"));
        assertPart(POST, col, row);
        assertEquals(MONEY - 2 * POST_PRICE, g.money);
    }

    @Test
    public void aRefusedPlaceChangesNothingAndSoundsTheRefusal() throws Exception {
        toBuild();
        press(KEY_SOFT2);                             // in-game menu: Sound, Effects, apply, resume
        choose(SOUND);
        choose(EFFECTS);
        press(KEY_SOFT1);
        ((HG) midlet).playerUpdate(player(PREVIEW), PlayerListener.END_OF_MEDIA, null);   // the preview ends
        press(KEY_SOFT2);
        pick(POST);
        cursorTo(10, 7);                              // its foot would sit in the valley floor
        assertFalse("ghost shows not placeable", (Boolean) get(g, "placementValid"));
        // Both FIRE and a tap are tried; neither may place the part or take money.
        press(KEY_SELECT);
        touch(getInt(g, "cursorX"), getInt(g, "cursorY"));
        assertNull(part(POST, 10, 7));
        assertEquals(MONEY, g.money);
        assertEquals("still holding the part", HOLDING, mode());
        waitFor("the refusal sound", () -> playing(REFUSED));
    }

    @Test
    public void variantsCycleWithOneAndThreeAndByACircularDrag() throws Exception {
        toBuild();
        pick(BEAM);
        press('3');
        assertEquals(BEAM + 1, hover());
        press('1');
        press('1');
        // From BEAM + 1, two presses of '1' go to BEAM and then wrap to BEAM + 3, the last of the
        // four.
        assertEquals("wraps round the group", BEAM + 3, hover());
        press('3');
        press('3');
        assertEquals(BEAM + 1, hover());
        cursorTo(9, 4);
        // a 60 degree turn around the ghost, starting off it: one step of 360 / (2 x 4 variants)
        int x = getInt(g, "cursorX"), y = getInt(g, "cursorY");
        // Three points at radius about 60 around the ghost, at 0, 30 and 60 degrees. One step is
        // 45 degrees, so 60 degrees turns exactly one variant.
        stroke(x + 60, y, x + 52, y + 30, x + 30, y + 52);
        assertEquals("turned to the next variant", BEAM + 2, hover());
        // (1,0) to (-10,1) is 180 - atan(1/10), about 174.3 degrees, checked within one degree.
        assertEquals("a sharp turn in one frame", 174.3, HG.angleBetween(new int[] {1, 0}, new int[] {-10, 1}), 1);
        press(KEY_SELECT);
        assertPart(BEAM + 2, 9, 4);
        assertEquals(MONEY - BEAM_PRICE, g.money);
    }

    @Test
    public void eachToolRemovesThePartsUnderItAndTakesItsFee() throws Exception {
        toBuild();
        // Each beam spans joints (c,2) and (c,3). Demolishing (8,3) hits only column 8's beam, and
        // column 9 must survive.
        for (int c : new int[] {8, 9, 12, 15}) {      // upright beams on joints (c,2)-(c,3)
            pick(BEAM + 1);
            cursorTo(c, 2);
            press(KEY_SELECT);
            assertPart(BEAM + 1, c, 2);
        }
        int money = MONEY - 4 * BEAM_PRICE;
        assertEquals(money, g.money);

        tool(0);                                      // demolish joint (8,3)
        cursorTo(8, 3);
        // Cleared first so the check below shows that this demolish started the shake.
        GameState.shakeTimer = 0;
        press(KEY_SELECT);
        assertEquals(money -= DEMOLISH_FEE, g.money);
        assertNull(part(BEAM + 1, 8, 2));
        assertPart(BEAM + 1, 9, 2);
        assertTrue("shake", GameState.shakeTimer > 0);
        assertTrue("explosion and debris", effects().contains((byte) 12) && effects().contains((byte) 8));
        assertEquals("back to the cursor", CURSOR, mode());

        // Centred on (13,3), the blast covers columns 11 to 15. It must take the beams at 12 and
        // 15 and leave the one at 9.
        tool(1);                                      // blast joints (11..15, 1..5)
        cursorTo(13, 3);
        press(KEY_SELECT);
        assertEquals(money -= BLAST_FEE, g.money);
        assertNull(part(BEAM + 1, 12, 2));
        assertNull(part(BEAM + 1, 15, 2));
        assertPart(BEAM + 1, 9, 2);

        tool(0);                                      // no joint under the cursor: no fee
        // No part is left at (11,0), so FIRE must neither charge nor leave tool mode.
        cursorTo(11, 0);
        press(KEY_SELECT);
        assertEquals(money, g.money);
        assertEquals("still holding the tool", HOLDING, mode());
    }

    @Test
    public void whatCostsMoreThanTheMoneyIsGreyedAndCannotBePicked() throws Exception {
        toBuild();
        for (int c = 8; c <= 10; c++) {
            pick(POST);
            cursorTo(c, 6);
            press(KEY_SELECT);
        }
        assertEquals(MONEY - 3 * POST_PRICE, g.money);
        // After three posts 600 is left, less than a post's 800, so its itemStates entry (indexed
        // by type - 1) reads 0.
        assertEquals("post greyed", 0, ((byte[]) get(g, "itemStates"))[POST - 1]);
        press(KEY_SELECT);                            // the post is still selected in the bar
        assertEquals("not picked", BAR, mode());
        // '4' moves one slot left, to the 150 beam that the money still covers.
        press('4');
        press(KEY_SELECT);
        assertEquals("a cheaper part is", HOLDING, mode());

        tool(1);                                      // 600 left: one blast
        cursorTo(16, 3);
        press(KEY_SELECT);
        assertEquals(MONEY - 3 * POST_PRICE - BLAST_FEE, g.money);
        press(KEY_SOFT1);
        // After the 350 blast, 250 is left, less than the blast fee, so that slot (index 1 in the
        // tool bar) reads 0.
        press('6');
        assertEquals("blast greyed", 0, ((byte[]) get(g, "itemStates"))[1]);
        press(KEY_SELECT);
        assertEquals("not picked", BAR, mode());
    }

    @Test
    public void upOrLeftSoftLeaveTheBarAndStarHashOrTheStatusBarOpenTheGoPanel() throws Exception {
        toBuild();
        // Read before any waiting, so the countdown check below has a baseline.
        int time = getInt(g, "timeLeft");
        press(KEY_SELECT);
        assertEquals(BAR, mode());
        press(KEY_UP);
        frames(2);
        assertEquals("UP: back to the cursor", CURSOR, mode());
        press(KEY_SELECT);
        press(KEY_SOFT1);
        frames(2);
        assertEquals("left soft: back to the cursor", CURSOR, mode());
        assertTrue("build time counts down", getInt(g, "timeLeft") < time);

        for (int k : new int[] {'*', '#'}) {
            press(k);
            assertEquals(GO_PANEL, mode());
            press(KEY_SOFT2);                         // back to building
            assertEquals(CURSOR, mode());
        }
        // The top-left of the screen; the test name puts the status bar there.
        touch(30, 10);
        assertEquals("go panel by touch", GO_PANEL, mode());
        assertTrue("still building", getInt(g, "timeLeft") > 0);
    }

    // ---- helpers ----

    /** Real start: sound question, Play, level list, level 1, "tutorial first?" No, briefing closed with FIRE. */
    private void toBuild() throws Exception {
        start(240, 320);
        g = awaitQuestion();
        // Sound: Yes, then Play, then Select level.
        for (int i = 0; i < 3; i++) press(KEY_SELECT);   // sound: Yes; Play; Select level
        assertEquals("level list", 7, HG.currentScreen);
        press(KEY_SELECT);                            // level 1
        choose(NO);
        waitFor("briefing", () -> g.screen == 101 && mode() == 4);
        frames(2);
        press(KEY_SELECT);
        assertEquals("build cursor", CURSOR, mode());
        assertEquals(MONEY, g.money);
    }

    private void press(int key) throws Exception {
        key(key);
        // Three painted frames give the game loop time to act on the key before the next check.
        frames(3);
    }

    /** From the cursor or the bar: the bar's slot for this part type, picked with FIRE. */
    private void pick(int type) throws Exception {
        select(type);
        press(KEY_SELECT);
        assertEquals("holding the part", type, hover());
    }

    /** Opens the bar if needed and moves to the slot of this part type with 4/6. */
    private void select(int type) throws Exception {
        if (mode() != BAR) press(KEY_SELECT);
        // selectedItem is zero-based, so type t sits in slot t - 1. Eight steps at most, so an
        // absent slot ends in pick's assertion instead of an endless loop.
        for (int i = 0; i < 8 && getInt(g, "selectedItem") != type - 1; i++) {
            press(getInt(g, "selectedItem") < type - 1 ? '6' : '4');
        }
    }

    /** Left soft from the cursor opens the tools; FIRE picks tool n (0 demolish, 1 blast). */
    private void tool(int n) throws Exception {
        // Only from the cursor does left soft open the tools, so it first leaves the bar or tool
        // mode.
        if (mode() != CURSOR) press(KEY_SOFT1);
        press(KEY_SOFT1);
        assertEquals("tool bar", 2, getInt(g, "category"));
        for (int i = 0; i < 4 && getInt(g, "selectedItem") != n; i++) press(n == 1 ? '6' : '4');
        press(KEY_SELECT);
        // Tools are held as negative types: demolish is -2 and blast is -3.
        assertEquals(-2 - n, hover());
    }

    /** Steps the cursor with the arrows to joint (col, row) of the level. */
    private void cursorTo(int col, int row) throws Exception {
        // Columns are reached first, then rows. The step limit of 40 turns an unreachable joint
        // into the assertions below.
        for (int i = 0; i < 40 && (column() != col || row() != row); i++) {
            press(column() < col ? KEY_RIGHT : column() > col ? KEY_LEFT : row() < row ? KEY_DOWN : KEY_UP);
        }
        frames(6);
        assertEquals("column", col, column());
        assertEquals("row", row, row());
    }

    /** Straight drag in four steps. */
    private void dragSlowly(int x0, int y0, int x1, int y1) throws Exception {
        // Integer division can leave a remainder, so the last point is x1, y1 itself. For example,
        // 120 to 60 goes in steps of -15.
        int dx = (x1 - x0) / 4, dy = (y1 - y0) / 4;
        stroke(x0, y0, x0 + dx, y0 + dy, x0 + 2 * dx, y0 + 2 * dy, x0 + 3 * dx, y0 + 3 * dy, x1, y1);
    }

    private void touch(int x, int y) throws Exception {
        stroke(x, y);
    }

    /** Finger down on the first point, through the others a frame each (as a finger moves), up on the last. */
    private void stroke(int... xy) throws Exception {
        // xy needs an even count of at least two. A single point is a tap, because press and
        // release share it.
        pointerPress(xy[0], xy[1]);
        frames(2);
        for (int i = 2; i < xy.length; i += 2) {
            pointerDrag(xy[i], xy[i + 1]);
            frames(2);
        }
        pointerRelease(xy[xy.length - 2], xy[xy.length - 1]);
        frames(4);
    }

    private int mode() throws Exception { return getInt(g, "mode"); }
    private int layoutX() throws Exception { return getInt(g, "cameraX"); }
    private int hover() throws Exception { return getInt(g, "placingType"); }
    /**
     * Joints are 16 pixels apart, and the + 8 rounds to the nearest one: cursor x 120 with camera
     * 0 gives column 8.
     */
    private int column() throws Exception { return (getInt(g, "cursorX") + layoutX() + 8) / 16; }
    private int row() throws Exception { return (getInt(g, "cursorY") - FIELD_TOP + 8) / 16; }

    private Object part(int type, int col, int row) throws Exception {
        for (Object p : (Vector<?>) get(Enemy.class, "activeUnits")) {
            // Parts store pixel positions, so a joint (col, row) is at (col << 4, row << 4).
            if (getInt(p, "typeId") == type && getInt(p, "posX") == col << 4 && getInt(p, "posY") == row << 4) return p;
        }
        return null;
    }

    private void assertPart(int type, int col, int row) throws Exception {
        assertNotNull("part " + type + " at " + col + "," + row, part(type, col, row));
    }

    private List<Byte> effects() throws Exception {
        List<Byte> r = new ArrayList<Byte>();
        for (byte b : (byte[]) get(GameState.class, "effectStates")) r.add(b);
        return r;
    }

    /** The Player of the sound with this id, or null. */
    private static Player player(int id) throws Exception {
        int[][] table = (int[][]) get(HG.class, "playerTable");
        int[][] state = (int[][]) get(HG.class, "playerState");
        Object[] players = (Object[]) get(HG.class, "players");
        for (int i = 0; i < table.length; i++) {
            // Column 0 of playerTable is the sound id. A negative playerState[i][2] means no
            // Player was made for that row, so the search goes on.
            if (table[i][0] == id && state[i][2] >= 0) return (Player) players[state[i][2]];
        }
        return null;
    }

    private static boolean playing(int id) throws Exception {
        return player(id) != null && player(id).getState() == Player.STARTED;
    }
}
