/*
 * Drives the game through the harness with simulated keys, touches and frames, then checks the
 * running game's fields. It covers the in-game menu, which freezes the level clock, and pause by
 * key, by pauseApp or by hideNotify, where only a key or a touch resumes. It also covers the
 * best-score reset behind a confirmation screen and a hidden menu reached by ten star presses.
 * Every test first passes the sound question through startAndAnswerYes, which also fills g, so
 * anything reading g needs it called first. Saved progress is checked by reading the first
 * BBRECORDS12 record field by field in its written order.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;

import org.junit.Test;

/** In-game menu, pause and resume, best score, the hidden cheat menu. */
public class InGameMenuTest extends GameHarness {

    /**
     * Text ids of menu items, handed to choose.
     */
    private static final int YES = 208, BEST = 156;
    private static final int MAIN_MENU = 114, RESTART = 197, ALL_LEVELS = 2, TIME_BONUS = 4;
    /**
     * Canvas returned by awaitQuestion; null until startAndAnswerYes has run.
     */
    private GameState g;

    @Test
    public void inGameMenuResumesRestartsTheLevelAndGoesToTheMainMenu() throws Exception {
        startAndAnswerYes();
        enterLevel();
        // Kept for the check after Restart: the restarted level must begin with this amount again.
        int startMoney = g.money;

        // The right soft key inside a level opens the in-game menu, screen 5.
        key(KEY_SOFT2);
        frames(3);
        assertTrue(HG.menuOpen);
        assertEquals(5, HG.currentScreen);
        // Five frames with no change in timeLeft show the level clock stops while the menu is
        // open.
        int time = g.timeLeft;
        frames(5);
        assertEquals("the level waits under the menu", time, g.timeLeft);
        key(KEY_SOFT2);   // right soft on the menu: resume
        frames(5);
        assertFalse(HG.menuOpen);
        assertTrue("the level goes on", g.timeLeft < time);

        // A part is placed first so that Restart is checked against a level that has changed.
        placePart();
        key(KEY_SOFT2);
        frames(3);
        choose(RESTART);
        // Screen 101 with the menu closed is the running level; the money test keeps waiting until
        // the level's values are set again.
        waitFor("the level again", 30000, () -> g.screen == 101 && !HG.menuOpen && g.money > 0);
        assertEquals("money back", startMoney, g.money);

        key(KEY_SOFT2);
        frames(3);
        choose(MAIN_MENU);
        waitFor("the main menu", 30000, () -> g.screen == 5 && HG.menuOpen && HG.currentScreen == 0);
        // Sound id 0 must be the one playing once the main menu is back.
        waitFor("the menu music", () -> playing(0));
        assertFalse(GameState.loading);
    }

    @Test
    public void pauseByKeyOrByThePhoneAndAKeyOnlyResumes() throws Exception {
        startAndAnswerYes();
        enterLevel();
        waitFor("level music", this::levelMusic);

        // '0' pauses, and the level music stops at once rather than after a delay.
        key('0');
        frames(3);
        assertTrue(GameState.paused);
        assertFalse("music stopped", levelMusic());
        int time = g.timeLeft;
        // while paused, the keys of the level do nothing
        key(KEY_SOFT2);
        frames(3);
        key(KEY_SELECT);
        frames(3);
        assertTrue(GameState.paused);
        assertFalse(HG.menuOpen);
        // The clock stayed frozen through both key presses.
        assertEquals(time, g.timeLeft);

        key('0');
        frames(3);
        assertFalse(GameState.paused);
        assertFalse("resuming opens nothing", HG.menuOpen);
        frames(3);
        assertTrue("the level goes on", g.timeLeft < time);
        // Music returns only after a delay, so it is checked as stopped straight away and then
        // waited for.
        assertFalse(levelMusic());
        waitFor("the music after a moment", this::levelMusic);

        ((HG) midlet).pauseApp();   // a call comes in
        // pauseApp pauses the same way as the key, and '0' still resumes it.
        frames(3);
        assertTrue(GameState.paused);
        assertFalse(levelMusic());
        key('0');
        waitFor("the music after a moment", this::levelMusic);

        g.hideNotify();   // the phone covers the game
        frames(3);
        assertTrue(GameState.paused);
        assertFalse(levelMusic());
        // A touch press and release resumes too, not only a key.
        pointerPress(120, 160);   // a touch also resumes
        frames(2);
        pointerRelease(120, 160);
        frames(3);
        assertFalse(GameState.paused);
    }

    @Test
    public void bestScoreIsResetAfterItsConfirmationAndSaved() throws Exception {
        startAndAnswerYes();
        g.bestScore = 12340;   // as a won level leaves it
        g.levelsOpen = 4;
        // Saved so the record holds levelsOpen 4 before the reset, which proves the reset keeps
        // the other fields.
        g.save();

        choose(BEST);
        assertEquals(8, HG.currentScreen);
        // leftArg is the left soft key's argument; once the score is 0 it becomes -1 and no reset
        // is offered.
        assertEquals(19, HG.leftArg);
        // The left soft key opens confirmation screen 13; the right soft key there answers no and
        // goes back to screen 8 with the score untouched.
        key(KEY_SOFT1);
        frames(3);
        assertEquals(13, HG.currentScreen);
        key(KEY_SOFT2);   // no
        frames(3);
        assertEquals(8, HG.currentScreen);
        assertEquals(12340, g.bestScore);

        key(KEY_SOFT1);
        frames(3);
        key(KEY_SOFT1);   // yes
        frames(3);
        assertEquals(8, HG.currentScreen);
        assertEquals(0, g.bestScore);
        assertEquals("no reset offered at 0", -1, HG.leftArg);
        // The first int is levelsOpen and the second the best score.
        DataInputStream in = progress();
        assertEquals("other progress kept", 4, in.readInt());
        assertEquals("best score saved as 0", 0, in.readInt());
    }

    @Test
    public void hiddenMenuOpensAllLevelsAndAddsBuildTime() throws Exception {
        startAndAnswerYes();
        enterLevel();

        openHiddenMenu();
        choose(ALL_LEVELS);
        assertFalse("the game resumes", HG.menuOpen);
        assertEquals(29, g.levelsOpen);
        assertTrue("bonus level open", g.levelDone[0]);
        DataInputStream in = progress();
        assertEquals("saved", 29, in.readInt());
        // Money and the next int are skipped to reach the byte read below, which the opened
        // campaign sets to 1.
        in.readInt();
        in.readInt();
        assertEquals(1, in.readByte());

        openHiddenMenu();
        int time = g.timeLeft;
        choose(TIME_BONUS);
        assertFalse(HG.menuOpen);
        // Worked: if time was 50000, timeLeft must exceed 349000; the 1000 ms slack covers frames
        // that pass between reading and checking.
        assertTrue("300 s more", g.timeLeft > time + 299000);
    }

    // ---- helpers ----

    private void startAndAnswerYes() throws Exception {
        start(240, 320);
        g = awaitQuestion();
        choose(YES);
        waitFor("the main menu", () -> HG.menuOpen && HG.currentScreen == 0);
    }

    /** In-game menu, then * ten times. */
    private void openHiddenMenu() throws Exception {
        key(KEY_SOFT2);
        frames(3);
        // The first nine presses must leave screen 5 unchanged; the tenth switches to screen 9, so
        // a change in the count shows up here.
        for (int i = 0; i < 9; i++) {
            key('*');
            frames(2);
        }
        assertEquals(5, HG.currentScreen);
        key('*');
        frames(3);
        assertEquals(9, HG.currentScreen);
    }

    /** The progress record: levelsOpen, best score, money, level flags, level. */
    private DataInputStream progress() throws Exception {
        // Only the first record is read.
        return new DataInputStream(new ByteArrayInputStream(records("BBRECORDS12").get(0)));
    }

    /**
     * Finds the playerTable row whose column 0 is the sound id; playerState[i][2] indexes players
     * and is negative when none is loaded. Returns true only if that Player is STARTED, and false
     * when no row matches.
     */
    private static boolean playing(int id) throws Exception {
        int[][] table = (int[][]) get(HG.class, "playerTable");
        int[][] state = (int[][]) get(HG.class, "playerState");
        Object[] players = (Object[]) get(HG.class, "players");
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == id && state[i][2] >= 0 && players[state[i][2]] != null) {
                return ((Player) players[state[i][2]]).getState() == Player.STARTED;
            }
        }
        return false;
    }

    private boolean levelMusic() throws Exception {
        // Any of sound ids 1 to 3 counts as level music.
        return playing(1) || playing(2) || playing(3);
    }
}
