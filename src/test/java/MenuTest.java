/*
 * Drives the menus of a 240 by 320 game by keys and taps and checks them through the game's static
 * fields: item texts, selected index, current screen, scroll position and the hit boxes laid out
 * for touch. Each test launches with a chosen microedition.locale system property and waits for
 * the sound question. assertSelected checks the selection twice, by index and by a highlight
 * colour found in a screenshot row through the item's hit box. Taps on menu items come in pairs,
 * the first selecting and the second acting, and the bottom corners act as the soft keys.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Start, the sound question, the main menu, Help and its pages, About, by keys and by touch; the language. */
public class MenuTest extends GameHarness {
    /**
     * Soft key corners of the 240 by 320 screen, 10 px above its bottom edge.
     */
    private static final int LEFT_CORNER_X = 20, RIGHT_CORNER_X = 220, CORNER_Y = 310;

    @Test
    public void startAnswerTheQuestionAndWalkTheMenusByKeysAndTouch() throws Exception {
        GameState g = launch("en");
        assertEquals(Arrays.asList("Enable sound?", "Yes", "No"), texts());
        // Yes is preselected; '8' moves down and '2' up, like the arrow keys.
        assertSelected(1);
        press('8');
        assertSelected(2);
        press('2');
        assertSelected(1);
        press(KEY_SELECT);                                   // Yes
        assertScreen(0);
        assertEquals(5, g.screen);
        assertEquals(Arrays.asList("Play", "More games", "", "Best score", "Sound", "Help", "About", "Exit", "Visit our website"),
                texts());
        assertSelected(0);
        press(KEY_DOWN);
        assertSelected(1);
        press(KEY_DOWN);                                     // over the hidden row
        assertSelected(3);
        press(KEY_UP);
        press('8');
        press('8');
        press('8');
        // Worked: from 3, up lands on 1, skipping empty row 2, and three '8' presses then go 3, 4,
        // 5, which is Help.
        assertSelected(5);
        press(KEY_SELECT);                                   // Help
        assertScreen(4);
        assertEquals(Arrays.asList("Help", "How to play", "Controls", "Building parts", "Tips", "Scoring"), texts());
        press(KEY_DOWN);
        press(KEY_DOWN);
        press('5');                                          // Building parts: text blocks and picture rows
        assertScreen(16);
        assertEquals("You build with these parts:", lines().get(0));
        int top = HG.scrollPos;
        press(KEY_DOWN);
        // Scrolling down lowers scrollPos.
        assertTrue("a long page scrolls by a line", HG.scrollPos < top);
        press(KEY_SOFT2);
        assertScreen(4);
        // Going back restores each screen's selection: 3 on Help, then 5 on the main menu.
        assertSelected(3);
        press(KEY_SOFT2);
        assertScreen(0);
        assertSelected(5);
        press(KEY_DOWN);
        // The left soft key acts on the selection, here About at 6.
        press(KEY_SOFT1);                                    // About
        assertScreen(3);
        assertEquals(Arrays.asList("(c) 2011,", "HG game team", "Train Bridge", "1.0.0"), lines());
        press(KEY_SOFT2);
        assertScreen(0);
        assertSelected(6);

        touch(120, itemY(5));                                // first tap selects
        assertScreen(0);
        assertSelected(5);
        touch(120, itemY(5));                                // second tap acts
        assertScreen(4);
        touch(120, itemY(2));
        touch(120, itemY(2));
        assertScreen(15);
        // The right corner works as back.
        touch(RIGHT_CORNER_X, CORNER_Y);
        assertScreen(4);
        touch(120, itemY(3));
        touch(120, itemY(3));
        assertScreen(16);
        top = HG.scrollPos;
        slide(120, 250, 100);
        // Worked: the slide from 250 to 100 drags through 220, 190, 160, 130, 100, and that 150 px
        // drag must move scrollPos by more than 100.
        assertTrue("a drag scrolls the page", HG.scrollPos < top - 100);
        touch(RIGHT_CORNER_X, CORNER_Y);
        // Two backs lead from page 16 to Help, then to the main menu.
        touch(RIGHT_CORNER_X, CORNER_Y);
        assertScreen(0);
        touch(120, itemY(6));
        touch(LEFT_CORNER_X, CORNER_Y);                      // the left corner acts on the selection
        assertScreen(3);
        touch(RIGHT_CORNER_X, CORNER_Y);
        assertScreen(0);
        assertSelected(6);
    }

    @Test
    public void anUnknownLocaleFallsBackToTheDefaultFile() throws Exception {
        // Taken before launch, so a newly read language file shows as a different object.
        Object earlier = get(HG.class, "langData");
        launch("xx-YY");
        assertNotSame("a language file was read", earlier, get(HG.class, "langData"));
        // An unknown locale still gives the English texts.
        assertEquals(Arrays.asList("Enable sound?", "Yes", "No"), texts());
    }

    @Test
    public void aTapOutsideEveryItemSelectsNothing() throws Exception {
        launch("en");
        press(KEY_SELECT);
        assertScreen(0);
        touch(120, 20);                                      // the logo
        // The taps land on the logo, 40 px below item 7's middle and between the soft key corners;
        // none of them selects or opens anything.
        touch(120, itemY(7) + 40);                           // below the last item
        touch(120, CORNER_Y);                                // between the soft keys
        assertScreen(0);
        assertSelected(0);
    }

    private GameState launch(String locale) throws Exception {
        // The locale is passed as a system property with no JAD properties.
        start(240, 320, null, Collections.singletonMap("microedition.locale", locale));
        return awaitQuestion();
    }

    private void press(int key) throws Exception {
        key(key);
        frames(3);
    }

    private void touch(int x, int y) throws Exception {
        pointerPress(x, y);
        // Frames between press and release let the game handle them as separate events.
        frames(2);
        pointerRelease(x, y);
        frames(3);
    }

    /** A finger moved up or down the screen, one step a frame. */
    private void slide(int x, int y0, int y1) throws Exception {
        pointerPress(x, y0);
        frames(2);
        for (int i = 1; i <= 5; i++) {
            // Integer steps from y0 to y1, so the last drag lands exactly on y1.
            pointerDrag(x, y0 + (y1 - y0) * i / 5);
            frames(2);
        }
        pointerRelease(x, y1);
        frames(3);
    }

    /** Middle of the item's hit box, as laid out on screen. */
    private static int itemY(int item) throws Exception {
        for (int[] box : (int[][]) get(GameState.class, "hitBoxes")) {
            // A box is skipped when the low 16 bits of box[2], read as a short, are negative; the
            // high half of box[2] is the item. Worked: box[0] = 100 << 16 and box[1] = 30 << 16
            // give 100 + 15 = 115.
            if ((short) box[2] >= 0 && box[2] >> 16 == item) return (box[0] >> 16) + (box[1] >> 16) / 2;
        }
        throw new AssertionError("no hit box for item " + item);
    }

    private static List<String> texts() throws Exception {
        // Texts of the current screen's items in order; a hidden row shows as "".
        return Arrays.asList((String[]) get(HG.class, "itemTexts"));
    }

    /** The wrapped lines of the screen's text blocks. */
    private static List<String> lines() throws Exception {
        List<String> r = new java.util.ArrayList<String>();
        // The blocks are flattened into one list in order.
        for (String[] block : (String[][]) get(HG.class, "itemLines")) r.addAll(Arrays.asList(block));
        return r;
    }

    private void assertScreen(int screen) {
        // Every screen checked here is a menu screen, so the menu must be open too.
        assertTrue("menu open", HG.menuOpen);
        assertEquals("screen", screen, HG.currentScreen);
    }

    private void assertSelected(int item) throws Exception {
        assertEquals("selection", item, HG.selectedIndex);
        BufferedImage s = screenshot();
        int y = itemY(item);
        boolean drawn = false;
        for (int x = 0; x < s.getWidth() && !drawn; x++) {
            // The mask drops the alpha byte so the pixel can be compared with the colors entries.
            int c = s.getRGB(x, y) & 0xFFFFFF;
            drawn = c == GameState.colors[17] || c == GameState.colors[22];   // items, the "More games" label
        }
        assertTrue("the selected item is drawn highlighted", drawn);
    }
}
