/*
 * Plays the game through the harness by pressing keys, then waits on game fields read by
 * reflection (screen, mode, tutorialStep) and checks money, on-screen texts and the saved progress
 * record. Each test starts the game itself, walks the menus with toPlayScreen or startLevelOne,
 * builds with place (takePost, then moveTo), sends the train with go and waits on numbered screens
 * with awaitScreen. The helpers all read the shared field g, so it must be assigned by
 * toPlayScreen or coldRestart before any of them runs. Texts are matched against HG.getString ids
 * with all whitespace removed, so line wrapping does not matter.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Level scripts, the train run and the level's end. */
public class TrainTest extends GameHarness {
    // menu text ids; level money and posts from /data (post = bar slot 4, price 800; posts at 8 and 11 hold)
    static final int SELECT_LEVEL = 107, TUTORIAL = 206, BONUS = 188, LEVEL_1 = 158, LEVEL_30 = 187, NO = 190;
    /**
     * winRun places two posts, so the money it expects to be left is 3000 - 2 * 800 = 1400.
     */
    static final int MONEY = 3000, POST = 800, INTACT_BONUS = 500;

    /**
     * Holds the running game, taken from awaitQuestion or coldRestart; the helpers read its fields
     * by reflection.
     */
    GameState g;

    @Test
    public void levelOneIsLostWithoutBuildingAndRetriedWithTheStartMoney() throws Exception {
        startLevelOne();
        assertTrue("briefing", panelShows(68));
        key(KEY_SELECT);
        frames(3);
        // Mode 2 is the state that place checks for before it opens the bar.
        assertEquals("build cursor after the briefing", 2, getInt(g, "mode"));
        go();
        awaitScreen(102);
        assertFalse("lost", (Boolean) get(g, "levelWon"));
        assertTrue(messageShows(58));
        // The shift divides fallX by 16, the cell size moveTo also uses; for example, a fallX of
        // 100 gives column 6.
        int fell = getInt(GameState.class, "fallX") >> 4;   // column where the first car fell
        assertNull("a car fell where the deck broke away: column " + fell, GameState.unitSlots[fell]);
        assertNotNull("the deck on solid ground holds", GameState.unitSlots[0]);
        awaitScreen(113);
        assertTrue(messageShows(59));
        assertTrue("retry or menu", panelShows(60));

        key(KEY_SELECT);   // retry
        awaitLevel(0);
        assertEquals(MONEY, g.money);
        // Some time ticks away while the level loads, so timeLeft is compared with timeLimit
        // within 2000 rather than exactly.
        assertEquals(g.timeLimit, g.timeLeft, 2000);
        assertEquals("the money the level started with is saved again", 0, saved()[2]);

        key(KEY_SELECT);
        frames(3);
        go();
        awaitScreen(113);
        key(KEY_SOFT2);   // menu
        waitFor("main menu", 20000, new Condition() { public boolean ok() { return HG.menuOpen && HG.currentScreen == 0; } });
        assertEquals(0, g.money);
    }

    @Test
    public void levelOneIsWonAfterBuildingWithBonusesThenLevelTwoStarts() throws Exception {
        startLevelOne();
        key(KEY_SELECT);
        frames(3);
        int left = winRun();
        // The skipped build time is rounded up to whole thousands and pays 100 each; for example,
        // 2500 gives (2500 + 999) / 1000 = 3, so 300.
        int timeBonus = (getInt(g, "skippedTime") + 999) / 1000 * 100;
        assertTrue("time left when the train was sent", timeBonus > 0);
        // The bonuses come in a fixed order: screen 110 adds the time bonus, 111 adds the bonus
        // for no broken part, and 113 shows the result; each money check builds on the one before.
        awaitScreen(110);
        assertTrue(messageShows(4));
        assertEquals("time bonus added", left + timeBonus, g.money);
        awaitScreen(111);
        assertTrue(messageShows(1));
        assertEquals("no part broke", left + timeBonus + INTACT_BONUS, g.money);
        awaitScreen(113);
        assertTrue(messageShows(62));
        assertEquals("best score", left + timeBonus + INTACT_BONUS, g.bestScore);
        nextAfterResult();
        awaitLevel(1);
        assertEquals(1, g.levelsOpen);
        assertEquals(MONEY, g.money);
    }

    @Test
    public void theTutorialWaitsForEachStepAndEndsInLevelOne() throws Exception {
        start(240, 320);
        toPlayScreen();
        choose(TUTORIAL);
        awaitLevel(30);
        // Each closeDialog first waits for the script's wait op 55, so these three calls must
        // follow the script's dialog order.
        closeDialog(232);
        closeDialog(233);
        closeDialog(234);
        awaitWait(49);
        assertEquals(2, getInt(g, "mode"));
        key(KEY_SELECT);
        awaitWait(50);
        takePost();
        awaitWait(51);
        moveTo(9, 6);
        key(KEY_SELECT);
        closeDialog(237);
        awaitWait(52);
        key(KEY_SOFT1);
        frames(3);
        key(KEY_SELECT);   // take a tool
        awaitWait(53);
        key(KEY_SELECT);   // blast the post
        closeDialog(239);
        awaitWait(51);
        place(8, 6);
        place(11, 6);
        closeDialog(240);
        awaitWait(54);
        go();
        awaitScreen(120);
        // Tutorial screens 120 to 123 show the panel texts 99 to 102 (screen id minus 21), and
        // each needs FIRE to move on.
        for (int s = 120; s <= 123; s++) {
            awaitScreen(s);
            assertTrue("tutorial panel " + (s - 21), panelShows(s - 21));
            frames(3);
            key(KEY_SELECT);
        }
        awaitLevel(0);
        assertEquals(MONEY, g.money);
        assertTrue(panelShows(68));
    }

    @Test
    public void theLastLevelOpensTheBonusLevelWhichEndsWithoutWinScript() throws Exception {
        start(240, 320);
        // The record is written after start and then read back by coldRestart, so levels up to
        // index 29 are open and level 30 is offered in the list.
        writeProgress(29, 29);
        g = coldRestart();
        toPlayScreen();
        choose(SELECT_LEVEL);
        choose(LEVEL_30);
        awaitLevel(29);
        key(KEY_SELECT);
        frames(3);
        winRun();
        awaitScreen(113);
        assertTrue("campaign end", panelShows(6));
        // Index 3 of saved() is the campaign-done byte.
        assertEquals("campaign done, saved", 1, saved()[3]);
        nextAfterResult();
        waitFor("main menu", 20000, new Condition() { public boolean ok() { return HG.menuOpen && HG.currentScreen == 0; } });

        key(KEY_SELECT);
        frames(3);
        choose(BONUS);
        awaitLevel(31);
        key(KEY_SELECT);
        frames(3);
        int left = winRun();
        // All three bonus fields stay 0 here, so the money after the run equals what winRun left.
        assertEquals("no script 1: no bonus", 0, getInt(g, "timeBonus") + getInt(g, "bonusStep") + getInt(g, "bonusStepAlt"));
        awaitScreen(113);
        assertEquals(left, g.money);
        assertTrue(messageShows(62));
        nextAfterResult();
        waitFor("main menu after the bonus level", 20000, new Condition() { public boolean ok() { return HG.menuOpen && HG.currentScreen == 0; } });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBrokenJointDropsEveryPartOnItAndAScriptSwapSwaps() throws Exception {
        startLevelOne();
        key(KEY_SELECT);
        waitFor("the deck is laid", () -> GameState.unitSlots[1] != null);
        // With the level paused, the loop does not run while the joint and stress calls below are
        // made directly.
        key('0');   // pause: the level stands still
        frames(3);
        Enemy.rebuildJoints();
        // Column 1, row 6 is where the two deck parts laid at the start meet.
        PathNode joint = PathNode.grid[1][6];
        assertEquals("two deck parts meet at the joint", 2, joint.units.size());
        ((Vector<Object>) get(PathNode.class, "overloaded")).addElement(joint);
        set(PathNode.class, "nextUpdateTick", Integer.MIN_VALUE);
        // Before this call the joint is added to the overloaded list by hand, and nextUpdateTick
        // is set to the lowest int, so the update sees it already queued.
        PathNode.updateStress();
        assertEquals("both parts broke or fell", 0, joint.units.size());
        // The x position is the ground strip length times 16, the right map edge; 320 is the y
        // position.
        assertTrue("debris at the right map edge is stopped", Enemy.checkImpact(GameState.groundStrip.length << 4, 320, false));

        // push 1000, push 3000, swap, subtract, set the money, end
        ((byte[][]) get(g, "levelScripts"))[0] = new byte[] {100, 0, 0, 3, (byte) 0xE8, 100, 0, 0, 11, (byte) 0xB8, 102, 115, 98, 1, 1};
        // startScript is private, so reflection calls it with the level's scriptState and script
        // 0, which now holds the bytes above. Each op 100 is followed by a 4-byte big-endian int:
        // 0,0,3,0xE8 is 1000 and 0,0,11,0xB8 is 3000. The assertion below expects 2000.
        java.lang.reflect.Method start = GameState.class.getDeclaredMethod("startScript", int[].class, int.class);
        start.setAccessible(true);
        start.invoke(g, get(g, "scriptState"), 0);
        // Pressing '0' again resumes the level, and only the level's own loop steps the script, so
        // the money changes only after this key.
        key('0');   // resume: the level's loop runs the script
        waitFor("the script", () -> g.money != MONEY);
        assertEquals(3000 - 1000, g.money);
    }

    // ---- helpers ----

    /** Posts at columns 8 and 11 under the deck (row 6), then "go"; waits for a crossing without a fall. */
    private int winRun() throws Exception {
        place(8, 6);
        place(11, 6);
        int left = MONEY - 2 * POST;
        assertEquals(left, g.money);
        go();
        awaitScreen(102);
        assertTrue("won", (Boolean) get(g, "levelWon"));
        assertTrue(messageShows(61));
        return left;
    }

    /** '*' opens the start panel, FIRE sends the train. */
    private void go() throws Exception {
        key('*');
        frames(3);
        // Mode 6 is the start panel that '*' opens; FIRE there also sets the remaining build time
        // to 0.
        assertEquals(6, getInt(g, "mode"));
        key(KEY_SELECT);
        frames(3);
        assertEquals("build time ended", 0, g.timeLeft);
    }

    /** The result screen takes a key only after a second. */
    private void nextAfterResult() throws Exception {
        // 25 frames are waited so that the screen is ready for a key before FIRE is sent.
        frames(25);
        key(KEY_SELECT);
    }

    private void place(int col, int row) throws Exception {
        // The bar is opened only from the build cursor, so a second place call made while the bar
        // is already open skips this key.
        if (getInt(g, "mode") == 2) {
            key(KEY_SELECT);   // open the bar
            frames(3);
        }
        takePost();
        moveTo(col, row);
        int before = g.money;
        key(KEY_SELECT);
        frames(3);
        assertEquals("post placed at " + col + "," + row, before - POST, g.money);
    }

    private void takePost() throws Exception {
        assertEquals("bar open", 1, getInt(g, "mode"));
        // Four presses of '6' move the bar selection to slot 4, the post; placingType 5 then
        // confirms that it was taken.
        for (int i = 0; i < 4; i++) {
            key('6');
            frames(2);
        }
        key(KEY_SELECT);
        frames(3);
        assertEquals("post taken", 5, getInt(g, "placingType"));
    }

    /** Moves the part with the arrow keys until it is over grid cell (col, row). */
    private void moveTo(int col, int row) throws Exception {
        for (int i = 0; i < 40; i++) {
            // The cell is the screen cursor plus the camera offset, rounded to the nearest
            // 16-pixel cell; cursorX 120 with cameraX 0 gives (120 + 8) / 16 = 8. Rows start below
            // a top offset of 320 - 54 - 192 = 74, so cursorY 170 gives (170 - 74 + 8) / 16 = 6.
            int c = (getInt(g, "cursorX") + getInt(GameState.class, "cameraX") + 8) / 16;
            int r = (getInt(g, "cursorY") - (320 - 54 - 192) + 8) / 16;
            if (c == col && r == row) return;
            // The column is fixed first and the row only after it; 40 steps are allowed before the
            // test fails.
            key(c < col ? KEY_RIGHT : c > col ? KEY_LEFT : r < row ? KEY_DOWN : KEY_UP);
            frames(3);
        }
        fail("cursor did not reach " + col + "," + row);
    }

    private boolean messageShows(int id) throws Exception {
        String[] lines = (String[]) get(g, "messageLines");
        // The message is split over lines, so the lines are joined and whitespace is dropped on
        // both sides before comparing.
        return lines != null && squeeze(HG.getString(id)).equals(squeeze(String.join("", lines)));
    }

    private boolean panelShows(int id) throws Exception {
        Object[] box = (Object[]) get(g, "panelItems");
        StringBuilder b = new StringBuilder();
        // Slot 1 of panelItems holds the panel's text lines as a Vector.
        for (Object line : (Vector<?>) box[1]) b.append(line);
        return squeeze(HG.getString(id)).equals(squeeze(b.toString()));
    }

    private static String squeeze(String s) {
        return s.replaceAll("\\s", "");
    }

    /** The script's dialog with this text waits (op 55) until FIRE closes it. */
    private void closeDialog(final int id) throws Exception {
        awaitWait(55);
        // Mode 4 is the dialog state. Closing is accepted when the text changes even if mode stays
        // 4, because the next dialog can open right away.
        waitFor("dialog " + id, new Condition() { public boolean ok() throws Exception { return getInt(g, "mode") == 4 && panelShows(id); } });
        key(KEY_SELECT);
        waitFor("dialog closed", new Condition() { public boolean ok() throws Exception { return getInt(g, "mode") != 4 || !panelShows(id); } });
    }

    private void awaitWait(final int step) throws Exception {
        waitFor("tutorial wait " + step, new Condition() { public boolean ok() throws Exception { return getInt(g, "tutorialStep") == step; } });
        frames(2);
    }

    private void awaitScreen(final int s) throws Exception {
        waitFor("state " + s, 30000, new Condition() { public boolean ok() { return g.screen == s; } });
    }

    private void awaitLevel(final int level) throws Exception {
        // Screen 101 is level play; the extra frames let the level finish its start before keys
        // are sent.
        waitFor("level " + level, 20000, new Condition() { public boolean ok() { return g.screen == 101 && g.currentLevel == level; } });
        frames(5);
    }

    /** From the start: the level list, level 1, "tutorial first?" No; level 1 loaded with its briefing. */
    private void startLevelOne() throws Exception {
        start(240, 320);
        toPlayScreen();
        choose(SELECT_LEVEL);
        choose(LEVEL_1);
        // This answers the question about playing the tutorial first, so level 1 starts directly.
        choose(NO);
        awaitLevel(0);
    }

    private void toPlayScreen() throws Exception {
        g = awaitQuestion();
        // Two FIRE presses lead from the sound question to the Play screen, which is currentScreen
        // 1.
        key(KEY_SELECT);
        frames(3);
        key(KEY_SELECT);
        frames(3);
        assertEquals("Play", 1, HG.currentScreen);
    }

    /** BBRECORDS12 as an earlier session left it: opened, best, money 0, campaign not done, level. */
    private void writeProgress(int open, int level) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The field order is levels opened, best score, money, campaign-done byte and level, the
        // same order saved() reads back.
        o.writeInt(open);
        o.writeInt(0);
        o.writeInt(0);
        o.writeByte(0);
        o.writeInt(level);
        RecordStore rs = RecordStore.openRecordStore("BBRECORDS12", true);
        rs.addRecord(b.toByteArray(), 0, b.size());
        rs.closeRecordStore();
    }

    /** opened, best, money, campaign done, level */
    private int[] saved() throws Exception {
        // Only the first record of the store is read, in the order writeProgress writes it.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(records("BBRECORDS12").get(0)));
        return new int[] {in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readInt()};
    }
}
