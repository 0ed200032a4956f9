/*
 * Checks the more-games page, links handed to the platform, Exit and the screen's orientation,
 * using the harness's recorded platform requests, its destroyed flag and screenshots. Each test
 * starts through launch with a screen size and an optional map of JAD properties. Those that need
 * the menus call toMainMenu, which answers the sound question with its default. pressToClose waits
 * until the MIDlet is destroyed, so it is the last key a test sends. assertGame reads the page's
 * selected index, description lines and link by reflection and checks a background pixel.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The more-games page, the JAD menu item, Exit, and the screen's orientation. */
public class MoreGamesTest extends GameHarness {
    /**
     * GAME_2 is handed in as a JAD property; JAD_ITEM is what the menu's last item requests.
     */
    private static final String GAME_1 = "http://localhost/games/railyard", GAME_2 = "http://localhost/games/canallocks",
            JAD_ITEM = "http://localhost/";

    @Test
    public void browseMoreGamesUseTheJadItemAndVisitAGame() throws Exception {
        GameState g = launch(240, 320, Collections.singletonMap("MoreGames-Game2-Link", GAME_2));
        toMainMenu();
        // Item 1 is More games and item 8, the last, is the JAD item.
        assertEquals("More games", texts().get(1));
        assertEquals("Visit our website", texts().get(8));
        press(KEY_DOWN);
        // More games opens screen 6, drawn outside the menu, so menuOpen turns false.
        press(KEY_SELECT);
        assertEquals(6, g.screen);
        assertFalse(HG.menuOpen);
        assertGame(0, "Sort the wagons before the", GAME_1);
        // Right and '4' step between the games and back.
        press(KEY_RIGHT);
        assertGame(1, "Guide the boats up the hill,", GAME_2);
        press('4');
        assertGame(0, "Sort the wagons before the", GAME_1);
        press(KEY_SOFT2);
        assertTrue(HG.menuOpen);
        assertEquals(0, HG.currentScreen);

        press(KEY_UP);                                       // wraps to the JAD item, last
        press(KEY_SELECT);
        assertEquals(Arrays.asList(JAD_ITEM), platformRequests);
        // The JAD request is recorded and the game keeps running with its menu open.
        assertFalse("no need to exit: the game goes on", isDestroyed());
        assertTrue(HG.menuOpen);

        // From the last item two downs wrap to Play and then More games; on the page the left soft
        // key visits the selected game.
        press(KEY_DOWN);
        press(KEY_DOWN);
        press(KEY_SELECT);
        pressToClose(KEY_SOFT1);                             // visit
        assertEquals(Arrays.asList(JAD_ITEM, GAME_1), platformRequests);
    }

    @Test
    public void aRefusedLinkLeavesTheGameRunning() throws Exception {
        GameState g = launch(240, 320, null);
        toMainMenu();
        // The harness refuses the requests from here on, so the game stays on page 6.
        platformRequestRefused = true;
        press(KEY_UP);
        press(KEY_SELECT);                                   // the JAD item
        press(KEY_DOWN);
        press(KEY_DOWN);
        press(KEY_SELECT);
        press(KEY_SOFT1);                                    // visit the first game
        assertEquals(Arrays.asList(JAD_ITEM, GAME_1), platformRequests);
        assertFalse(isDestroyed());
        assertEquals(6, g.screen);
        press(KEY_SOFT2);
        assertTrue(HG.menuOpen);
    }

    @Test
    public void exitSavesTheProgressAndCloses() throws Exception {
        GameState g = launch(240, 320, null);
        toMainMenu();
        // No record exists before Exit.
        assertNull(records("BBRECORDS12"));
        g.bestScore = 4500;                                      // a best score from an earlier game
        // Two ups from Play wrap to item 8 and then reach Exit at 7.
        press(KEY_UP);
        press(KEY_UP);
        assertEquals("Exit", texts().get(HG.selectedIndex));
        pressToClose(KEY_SELECT);
        // The record may be written only as the MIDlet closes, so it is waited for.
        waitFor("the progress saved", new Condition() {
            public boolean ok() throws Exception { return records("BBRECORDS12") != null; }
        });
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(records("BBRECORDS12").get(0)));
        // levelsOpen is skipped; the second int is the best score.
        saved.readInt();
        assertEquals(4500, saved.readInt());
    }

    @Test
    public void landscapeAtStartShowsTheMessageAndAKeyCloses() throws Exception {
        // A landscape size right at start marks the screen unsupported.
        launch(320, 240, null);
        waitFor("the message", new Condition() {
            public boolean ok() { return GameState.orientationLines != null; }
        });
        frames(3);
        assertTrue(GameState.screenUnsupported);
        assertEquals("This screen size is not supported. Press any key to exit.", join(GameState.orientationLines));
        assertEquals(0xFFFFFF, brightest());                 // white text on black
        // Any key closes the MIDlet here, '5' included.
        pressToClose('5');
    }

    @Test
    public void turningToLandscapeWarnsAndPausesTurningBackResumes() throws Exception {
        launch(240, 320, null);
        toMainMenu();
        // Turning while on the main menu pauses the game and sets landscape.
        resize(320, 240);
        frames(3);
        assertTrue(GameState.landscape);
        assertTrue(GameState.paused);
        assertEquals("Please hold the phone upright.", join(GameState.orientationLines));
        press('0');                                          // keys wait while the phone lies flat
        assertTrue(GameState.paused);
        resize(240, 320);
        frames(3);
        assertFalse(GameState.landscape);
        press('0');                                          // the pause screen's key
        assertFalse(GameState.paused);
        // The main menu comes back as it was.
        assertTrue(HG.menuOpen);
        assertEquals(0, HG.currentScreen);
    }

    private GameState launch(int w, int h, Map<String, String> jad) throws Exception {
        start(w, h, jad, null);
        // Returns the canvas without waiting for the sound question.
        return (GameState) waitForCanvas();
    }

    private void toMainMenu() throws Exception {
        awaitQuestion();
        press(KEY_SELECT);
        assertEquals(0, HG.currentScreen);
    }

    private void press(int key) throws Exception {
        key(key);
        frames(3);
    }

    private void pressToClose(int key) throws Exception {
        key(key);
        waitFor("the MIDlet to close", new Condition() {
            public boolean ok() { return isDestroyed(); }
        });
    }

    private void assertGame(int index, String firstLine, String link) throws Exception {
        MoreGamesPanel page = GameState.moreGames;
        assertEquals(index, getInt(page, "selected"));
        assertEquals(firstLine, ((String[]) get(page, "descLines"))[0]);
        assertEquals(link, get(page, "link"));
        // A pixel inside the page's background area.
        assertEquals("the game's background", 0x102040, pixel(120, 200));
    }

    private static List<String> texts() throws Exception {
        return Arrays.asList((String[]) get(HG.class, "itemTexts"));
    }

    private static String join(String[] lines) {
        StringBuffer b = new StringBuffer();
        // Lines are joined by single spaces, with none before the first.
        for (String l : lines) b.append(b.length() > 0 ? " " : "").append(l);
        return b.toString();
    }

    private int brightest() {
        java.awt.image.BufferedImage s = screenshot();
        // The largest masked RGB value is 0xFFFFFF only if some pixel is pure white.
        int max = 0;
        for (int y = 0; y < s.getHeight(); y++)
            for (int x = 0; x < s.getWidth(); x++) max = Math.max(max, s.getRGB(x, y) & 0xFFFFFF);
        return max;
    }
}
