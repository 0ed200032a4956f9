import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** The sound question, the sound screens, the stored setting, music and effects. */
public class SoundTest extends GameHarness {

    /**
     * Text ids of the question answers and the sound screen items; choose() picks the entry that
     * shows this text.
     */
    private static final int YES = 208, NO = 190, SOUND = 194, MUSIC = 201, EFFECTS = 203;
    /**
     * The stored sound record is six bytes: all zero for Off, byte 1 set for Music, byte 2 set for
     * Effects.
     */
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
        choose(SOUND);
        choose(MUSIC);
        key(KEY_SOFT2);
        frames(5);
        // Screen 0 is the main menu, the screen the start waits for once the question is answered.
        assertEquals(0, HG.currentScreen);
        assertTrue("Off again", HG.isSoundMode(0));
        assertArrayEquals(STORED_OFF, stored());
        assertNothingPlays();
        choose(SOUND);
        // The sound screen opens with the stored mode ticked, so after the cancel the Off entry
        // must show 1 again.
        assertEquals("Off shown ticked", 1, ((byte[]) get(HG.class, "itemChecked"))[0]);

        // Effects, applied: stored, and the menu plays its effect jingle instead of music
        choose(EFFECTS);
        key(KEY_SOFT1);
        frames(5);
        assertEquals(0, HG.currentScreen);
        assertArrayEquals(STORED_EFFECTS, stored());
        waitPlaying(5);
        assertFalse(playing(0));

        // a new start reads the setting back; "Yes" keeps Effects
        set(HG.class, "soundSettings", new byte[6]);   // a new VM starts with empty statics
        coldRestart();
        g = awaitQuestion();
        // Mode 2 must already hold before "Yes" is chosen, so it can only have come from the
        // record.
        assertTrue(HG.isSoundMode(2));
        choose(YES);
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
        // Screen 102 is the run's end, before the lost or won messages; the train run can take
        // long, hence the 30 s limit.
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
        choose(SOUND);
        choose(EFFECTS);
        key(KEY_SOFT1);
        frames(3);
        // The applied setting returns to the in-game menu (screen 5), not to the level.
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
        start(240, 320);
        g = awaitQuestion();
        choose(answer);
        waitFor("the main menu", () -> HG.menuOpen && HG.currentScreen == 0);
    }

    private byte[] stored() throws Exception {
        // The first record of BBRECORDS11 holds the sound setting.
        return records("BBRECORDS11").get(0);
    }

    /** The Player of the row with this sound id, or null. */
    private static Player player(int id) throws Exception {
        int[][] table = (int[][]) get(HG.class, "playerTable");
        int[][] state = (int[][]) get(HG.class, "playerState");
        Object[] players = (Object[]) get(HG.class, "players");
        for (int i = 0; i < table.length; i++) {
            // Column 2 of the state row is an index into players, negative while no Player exists
            // for that sound.
            if (table[i][0] == id) return state[i][2] < 0 ? null : (Player) players[state[i][2]];
        }
        // An unknown id fails the test, so a wrong id cannot pass as "not playing".
        throw new AssertionError("no sound " + id);
    }

    private static boolean playing(int id) throws Exception {
        Player p = player(id);
        // Only STARTED counts; a created but stopped or unstarted Player is silent.
        return p != null && p.getState() == Player.STARTED;
    }

    private void waitPlaying(final int id) throws Exception {
        waitFor("sound " + id + " to play", () -> playing(id));
    }

    private static void assertNothingPlays() throws Exception {
        // Ids 0 through 13 are checked; an id missing from the table fails through player().
        for (int id = 0; id <= 13; id++) assertFalse("sound " + id + " plays", playing(id));
    }
}
