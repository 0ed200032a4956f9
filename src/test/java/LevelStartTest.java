/*
 * Starts levels through the Play screen's entries and checks both the loaded level state and the
 * progress record in BBRECORDS12. Tests that need earlier progress start the game, write a record
 * with writeProgress and then call coldRestart, after which the menus reflect that record. Then
 * toPlayScreen answers the sound question and opens Play, reachable lists the texts the cursor can
 * reach, and awaitLevel waits for the level screen. Progress is compared as five values in the
 * record's order. This shows level 1 saves a fresh start, while the tutorial (level 30) and the
 * bonus level (31) leave the record unchanged.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start a level from the level list, the tutorial, Continue and the bonus level; keep progress. */
public class LevelStartTest extends GameHarness {
    // menu text ids: Play screen (1), level list (7), "tutorial first?" (10)
    static final int CONTINUE = 198, SELECT_LEVEL = 107, TUTORIAL = 206, BONUS = 188, LEVEL_1 = 158, LEVEL_5 = 162, NO = 190, YES = 208;
    static final int LEVEL_MONEY = 3000, TUTORIAL_MONEY = 4000, BUILD_MS = 60000;   // set by the level scripts in /data

    /**
     * Filled by toPlayScreen or coldRestart; awaitLevel's condition reads it, so one of them must
     * run before awaitLevel.
     */
    GameState g;

    @Test
    public void levelOneFromTheListAsksForTheTutorialAndSavesTheStart() throws Exception {
        start(240, 320);
        toPlayScreen();
        // With no saved record, Play offers only two items.
        assertEquals("no Continue, no bonus level", Arrays.asList(SELECT_LEVEL, TUTORIAL), reachable());
        choose(SELECT_LEVEL);
        assertEquals("only level 1 is open", Arrays.asList(LEVEL_1), reachable());
        choose(LEVEL_1);
        assertEquals("tutorial first?", 10, HG.currentScreen);
        choose(NO);
        awaitLevel();
        assertEquals(0, g.currentLevel);
        assertEquals(LEVEL_MONEY, g.money);
        assertEquals(BUILD_MS, g.timeLimit);
        assertNotNull("terrain", GameState.cells);
        assertNotNull("deck part from /data", GameState.unitSlots[0]);
        // The HUD counter moneyDisplay reaches the level's money only after some frames, so it is
        // waited for rather than asserted.
        waitFor("HUD money", new Condition() { public boolean ok() throws Exception { return getInt(g, "moneyDisplay") == LEVEL_MONEY; } });
        // Starting level 1 from the list saves a record of all zeros, current level 0 included.
        assertArrayEquals("opened, best, money, done, level", new int[] {0, 0, 0, 0, 0}, progress());
    }

    @Test
    public void continueResumesTheSavedLevelWithTheSavedMoney() throws Exception {
        start(240, 320);
        writeProgress(4, 5000, 2500, 0, 4);
        g = coldRestart();
        toPlayScreen();
        assertEquals(Arrays.asList(CONTINUE, SELECT_LEVEL, TUTORIAL), reachable());
        choose(SELECT_LEVEL);
        // levelsOpen 4 in the record yields five list entries.
        assertEquals("levels 1 to 5 are open", 5, reachable().size());
        // The right soft key backs out of the level list to Play, where Continue is.
        key(KEY_SOFT2);
        frames(3);
        choose(CONTINUE);
        awaitLevel();
        assertEquals(4, g.currentLevel);
        // startMoney takes the saved 2500, while money is reset to the level script's 3000.
        assertEquals("money the run started with", 2500, g.startMoney);
        assertEquals(LEVEL_MONEY, g.money);
        assertEquals(BUILD_MS, g.timeLimit);
        assertArrayEquals(new int[] {4, 5000, 2500, 0, 4}, progress());
    }

    @Test
    public void continueIsHiddenWithoutSavedMoneyButTheOpenedLevelsStart() throws Exception {
        start(240, 320);
        // With saved money 0, Continue is hidden, yet the opened levels still start from the list.
        writeProgress(4, 5000, 0, 0, 4);
        g = coldRestart();
        toPlayScreen();
        assertEquals(Arrays.asList(SELECT_LEVEL, TUTORIAL), reachable());
        choose(SELECT_LEVEL);
        assertEquals("the opened levels still show", 5, reachable().size());
        choose(LEVEL_5);
        awaitLevel();
        assertEquals(4, g.currentLevel);
        assertEquals(LEVEL_MONEY, g.money);
        assertArrayEquals(new int[] {4, 5000, 0, 0, 4}, progress());
    }

    @Test
    public void theTutorialIsNotSavedAsTheCurrentLevel() throws Exception {
        start(240, 320);
        writeProgress(4, 5000, 2500, 0, 4);
        g = coldRestart();
        toPlayScreen();
        choose(TUTORIAL);
        awaitLevel();
        // The tutorial loads as level 30 and leaves the saved progress, level 4 included,
        // untouched.
        assertEquals(30, g.currentLevel);
        assertEquals(TUTORIAL_MONEY, g.money);
        assertArrayEquals(new int[] {4, 5000, 2500, 0, 4}, progress());

        g = coldRestart();   // the other way in: level 1, "Yes"
        toPlayScreen();
        choose(SELECT_LEVEL);
        choose(LEVEL_1);
        choose(YES);
        awaitLevel();
        assertEquals(30, g.currentLevel);
        assertEquals(TUTORIAL_MONEY, g.money);
        assertArrayEquals(new int[] {4, 5000, 2500, 0, 4}, progress());
    }

    @Test
    public void theBonusLevelOpensAfterTheCampaignAndIsNotSaved() throws Exception {
        start(240, 320);
        // A campaign-done byte of 1 adds the bonus item to Play, after Tutorial.
        writeProgress(29, 5000, 2500, 1, 29);
        g = coldRestart();
        toPlayScreen();
        assertEquals(Arrays.asList(CONTINUE, SELECT_LEVEL, TUTORIAL, BONUS), reachable());
        choose(BONUS);
        awaitLevel();
        // The bonus level loads as level 31 and is not written as the current level.
        assertEquals(31, g.currentLevel);
        assertEquals(LEVEL_MONEY, g.money);
        assertEquals(BUILD_MS, g.timeLimit);
        assertArrayEquals(new int[] {29, 5000, 2500, 1, 29}, progress());
    }

    // ---- helpers ----

    /** Answers the sound question and opens Play from the main menu. */
    private void toPlayScreen() throws Exception {
        g = awaitQuestion();
        // The first select takes the question's default answer; the second opens Play, the main
        // menu's default item.
        key(KEY_SELECT);
        frames(3);
        assertEquals("main menu", 0, HG.currentScreen);
        key(KEY_SELECT);
        frames(3);
        assertEquals("Play", 1, HG.currentScreen);
    }

    /** Text ids of the items the cursor can reach on the current screen, in order. */
    private List<Integer> reachable() throws Exception {
        List<Integer> r = new ArrayList<Integer>();
        // Each item fills four ints in its screen script and the first is its text id, so item 2's
        // id sits at index 8.
        int first = HG.selectedIndex;
        do {
            r.add(HG.screenScripts[HG.currentScreen][HG.selectedIndex << 2]);
            key(KEY_DOWN);
            frames(2);
        } while (HG.selectedIndex != first && r.size() < 40);
        return r;
    }

    /** The level loaded, with its script run. */
    private void awaitLevel() throws Exception {
        waitFor("level", new Condition() { public boolean ok() { return g.screen == 101; } });
        assertFalse(HG.menuOpen);
        // Two more frames after the level screen appears let the level's script run before the
        // checks.
        frames(2);
    }

    /** Progress as a previous session left it in BBRECORDS12: opened, best money, money, campaign done, level. */
    private void writeProgress(int open, int best, int money, int done, int level) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The layout is three ints, one byte and one int, 17 bytes in all, in the order progress()
        // reads them.
        o.writeInt(open);
        o.writeInt(best);
        o.writeInt(money);
        o.writeByte(done);
        o.writeInt(level);
        byte[] d = b.toByteArray();
        // true creates the store if it does not exist yet.
        RecordStore rs = RecordStore.openRecordStore("BBRECORDS12", true);
        rs.addRecord(d, 0, d.length);
        rs.closeRecordStore();
    }

    private int[] progress() throws Exception {
        List<byte[]> r = records("BBRECORDS12");
        assertNotNull("BBRECORDS12 written", r);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.get(0)));
        // Read in the same order as written; the done byte is widened to an int.
        return new int[] {in.readInt(), in.readInt(), in.readInt(), in.readByte(), in.readInt()};
    }
}
