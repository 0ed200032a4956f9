import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Issue 5: the sound question, the sound screens, the stored setting, music and effects. */
public class SoundTest extends GameHarness {

    private static final int YES = 208, NO = 190, SOUND = 194, MUSIC = 201, EFFECTS = 203;
    private static final byte[] STORED_OFF = {0, 0, 0, 0, 0, 0}, STORED_MUSIC = {0, 1, 0, 0, 0, 0},
            STORED_EFFECTS = {0, 0, 1, 0, 0, 0};
    private GameState g;

    @Test
    public void yesPlaysMenuMusicThenLevelMusicThatLoops() throws Exception {
        startAndAnswer(YES);
        assertArrayEquals(STORED_MUSIC, stored());
        waitPlaying(0);

        enterLevel();
        waitFor("a level track", () -> playing(1) || playing(2) || playing(3));
        assertFalse("menu music stopped", playing(0));

        // the phone reports the end of the level track: the loop thread starts a level track again
        int ended = playing(1) ? 1 : playing(2) ? 2 : 3;
        Player old = player(ended);
        ((HG) midlet).playerUpdate(old, PlayerListener.END_OF_MEDIA, null);
        waitFor("the level music to go on", () -> (playing(1) || playing(2) || playing(3)) && player(ended) != old);
    }

    @Test
    public void soundScreenCancelsWithRightSoftAppliesWithLeftAndIsReadBackOnANewStart() throws Exception {
        startAndAnswer(NO);
        assertArrayEquals(STORED_OFF, stored());
        frames(10);
        assertNothingPlays();

        // tick Music, then cancel: the stored Off comes back, nothing starts
        pick(SOUND);
        pick(MUSIC);
        key(KEY_SOFT2);
        frames(5);
        assertEquals(0, HG.currentScreen);
        assertTrue("Off again", HG.isUnlocked(0));
        assertArrayEquals(STORED_OFF, stored());
        assertNothingPlays();
        pick(SOUND);
        assertEquals("Off shown ticked", 1, ((byte[]) get(HG.class, "itemChecked"))[0]);

        // Effects, applied: stored, and the menu plays its effect jingle instead of music
        pick(EFFECTS);
        key(KEY_SOFT1);
        frames(5);
        assertEquals(0, HG.currentScreen);
        assertArrayEquals(STORED_EFFECTS, stored());
        waitPlaying(5);
        assertFalse(playing(0));

        // a new start reads the setting back; "Yes" keeps Effects
        set(HG.class, "unlocks", new byte[6]);   // a new VM starts with empty statics
        g = coldRestart();
        waitForQuestion();
        assertTrue(HG.isUnlocked(2));
        pick(YES);
        assertArrayEquals(STORED_EFFECTS, stored());
        waitPlaying(5);
        assertFalse(playing(0));
    }

    @Test
    public void withSoundOffNoEventStartsAPlayer() throws Exception {
        startAndAnswer(NO);
        enterLevel();
        placePart();
        frames(5);
        assertNothingPlays();
        // start the train at once (# then FIRE): with one part there is no bridge, the level is lost
        key('#');
        frames(3);
        key(KEY_SELECT);
        waitFor("the level to be lost", 30000, () -> g.screen == 102);
        frames(5);
        assertNothingPlays();
    }

    @Test
    public void effectsChosenInGamePlayThePreviewAndThePlacingJingle() throws Exception {
        startAndAnswer(NO);
        enterLevel();
        key(KEY_SOFT2);
        frames(3);
        pick(SOUND);
        pick(EFFECTS);
        key(KEY_SOFT1);
        frames(3);
        assertEquals("back on the in-game menu", 5, HG.currentScreen);
        assertArrayEquals(STORED_EFFECTS, stored());
        waitPlaying(8);
        ((HG) midlet).playerUpdate(player(8), PlayerListener.END_OF_MEDIA, null);   // the preview ends
        key(KEY_SOFT2);   // resume
        frames(3);

        placePart();
        waitPlaying(13);
    }

    // ---- helpers ----

    private void startAndAnswer(int answer) throws Exception {
        HG.gameView = null;   // an earlier test of this JVM built the game: build it again, as coldRestart does
        GameState.paused = false;
        GameState.loading = false;
        start(240, 320);
        g = (GameState) waitForCanvas();
        waitForQuestion();
        pick(answer);
        waitFor("the main menu", () -> HG.menuOpen && HG.currentScreen == 0);
    }

    private void waitForQuestion() throws Exception {
        waitFor("the sound question", 30000, () -> HG.menuOpen && HG.currentScreen == 6);
        frames(2);
    }

    /** Moves the highlight down to the item with this text and selects it. */
    private void pick(int text) throws Exception {
        for (int i = 0; i < 40 && HG.screenScripts[HG.currentScreen][HG.selectedIndex << 2] != text; i++) {
            key(KEY_DOWN);
            frames(3);
        }
        assertEquals(text, HG.screenScripts[HG.currentScreen][HG.selectedIndex << 2]);
        key(KEY_SELECT);
        frames(3);
    }

    /** Play, level list, level 1, "tutorial first?" No. */
    private void enterLevel() throws Exception {
        pick(205);
        pick(107);
        pick(158);
        pick(NO);
        waitFor("the level", 30000, () -> g.screen == 101 && !HG.menuOpen);
        frames(5);
    }

    /** FIRE walks the build bar into a part and places it; stops once money was spent. */
    private void placePart() throws Exception {
        int money = g.lives;
        for (int i = 0; i < 10 && g.lives == money; i++) {
            key(KEY_SELECT);
            frames(4);
        }
        assertTrue("a part was placed", g.lives < money);
    }

    private byte[] stored() throws Exception {
        return records("BBRECORDS11").get(0);
    }

    /** The Player of the row with this sound id, or null. */
    private static Player player(int id) throws Exception {
        int[][] table = (int[][]) get(HG.class, "playerTable");
        int[][] state = (int[][]) get(HG.class, "playerState");
        Object[] players = (Object[]) get(HG.class, "players");
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == id) return state[i][2] < 0 ? null : (Player) players[state[i][2]];
        }
        throw new AssertionError("no sound " + id);
    }

    private static boolean playing(int id) throws Exception {
        Player p = player(id);
        return p != null && p.getState() == Player.STARTED;
    }

    private void waitPlaying(final int id) throws Exception {
        waitFor("sound " + id + " to play", () -> playing(id));
    }

    private static void assertNothingPlays() throws Exception {
        for (int id = 0; id <= 13; id++) assertFalse("sound " + id + " plays", playing(id));
    }
}
