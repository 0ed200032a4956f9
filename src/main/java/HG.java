/*
 * Holds the shared static state and helpers of a small game MIDlet. It loads a color palette,
 * fonts, images, language strings and sound players from bundled resources, and it drives the
 * scripted menus, sprite animations and sound playback that the GameState canvas shows. The
 * constructor loads the palette and fonts, measures glyph padding, starts the game thread and
 * reads the saved sound settings. Each menu screen is a flat int script read four values per row:
 * openScreen prepares the texts and layout, paintMenu and layoutScreen draw or measure them, the
 * cursor methods move the selection, and activateCursor passes commands to handleCommand. Sound
 * requests go through triggerSound, then queueTrack or playTrack, then the PlayerListener
 * callback. Small byte records are kept in numbered record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements CommandListener,
        PlayerListener {

    /**
     * Characters at which wrapText may end a word; 10 is the newline character. The separator
     * found stays attached to the end of the word in front of it, so "Hi, you" splits into "Hi,"
     * and " you".
     */
    private static char wordSeparators[] =
    {
        10, ' ', ',', '?', '-', ':', ';', '/', '.', '"',
        '!'
    };
    /**
     * One shared generator behind randomRange, randomInt and randomBool, so every random choice in
     * animations and sound groups draws from the same sequence.
     */
    public static final java.util.Random random = new java.util.Random();
    /**
     * Two-component int vectors, the same shape that angleBetween takes.
     */
    static int lastTurnVector[] = new int[2], turnVector[] = new int[2];

    // record store

    private static int recordStatus = 0;
    /**
     * Byte buffer that openWriter creates or empties; recordOut writes into it and flushRecord
     * copies its contents into record store 2.
     */
    static java.io.ByteArrayOutputStream recordBuffer;
    static java.io.DataOutputStream recordOut;
    /**
     * Set by loadRecord to the bytes of record store 2, so recordIn reads the saved data from its
     * start.
     */
    static java.io.ByteArrayInputStream recordBytesIn;
    static java.io.DataInputStream recordIn;

    // language

    private static byte langData[] = null, langFormat = 0;
    /**
     * Language code read from the /ldf header; selectLanguage uses it as the fallback file name.
     */
    private static String defaultLang = "";
    /**
     * Only filled for language format 3: each row pairs a language name (column 0) with the file
     * name to load for it (column 1).
     */
    private static String langTable[][] = null;
    /**
     * Becomes true once selectLanguage finishes without an error.
     */
    static boolean langLoaded = false;

    // sound

    private static int playerTable[][] = null;
    /**
     * Player objects indexed by slot. A row plays through the slot stored in playerState[row][2],
     * which can belong to another row that plays the same file.
     */
    private static Object players[];
    /**
     * Per row: the id in use, the sound file number and the players slot, each -1 while the row
     * has no player.
     */
    public static int playerState[][];
    public static byte playStatus[];
    /**
     * Ids that pauseAll stopped, stored in the rows they were playing in.
     */
    private static int savedIds[];
    public static long playerTimes[];
    /**
     * Levels for music and effect rows. playTrack passes 255 * volume / 125 to setLevel, so 100
     * gives 204 and 50 gives 102.
     */
    private static short musicVolume = 100, sfxVolume = 100;
    /**
     * File extension per type column of playerTable; mimeTypes below is the parallel array, so
     * both must keep the same order and length.
     */
    private static String fileExts[] =
    {
        ".mid", ".amr", ".wav", ".mp3",
        ".ott", ".mmf", ".spf", ".wav"
    };
    private static String mimeTypes[] =
    {
        "audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg",
        "", "audio/mmf", "", "audio/x-wav"
    };
    /**
     * Number of rows in playerTable after loadPlayers; every loop over the sound arrays is bounded
     * by it.
     */
    public static int playerCount = 0;
    private static InputThread musicThread;
    /**
     * When true, stopTrack also deallocates the player, and playTrack accepts a REALIZED player as
     * ready and prefetches it before starting.
     */
    private static boolean deallocateOnStop = true;
    /**
     * When true, a request for a row that is already playing is ignored by triggerSound and that
     * row is not stopped by playTrack.
     */
    private static boolean avoidRepeat = true;
    private static boolean soundOff = false;
    /**
     * When true, playTrack rewinds the player to media time 0 before starting, so a replay always
     * starts from the beginning.
     */
    private static boolean rewindOnPlay = true;
    private static boolean busy = false;

    /**
     * When true, queueTrack only remembers a pending id for playQueued to start; when false it
     * plays at once.
     */
    static boolean queueMode = true;
    static boolean needsRedraw = false;
    private static boolean muted = false;

    /**
     * retryCount limits recursive createPlayer retries: after it passes 2, a failed creation just
     * returns. stateRetries counts playTrack's readiness passes and is reset after each request.
     */
    private static int retryCount = 0, stateRetries = 0;
    private static boolean initialized = false;
    /**
     * Id waiting to be played by playQueued, -1 when none; queueTrack replaces it only with a
     * higher-priority id.
     */
    private static int pendingId = -1;
    /**
     * Set by pauseAll; while set, playerUpdate and queueTrack do nothing.
     */
    static boolean stopped = false;

    // menu

    static int scrollPos = 0, contentHeight = 0;
    /**
     * Horizontal start of menu content in pixels, set by openScreen.
     */
    private static int leftMargin = 0;
    /**
     * Top of the scrollable menu area. scrollPos starts equal to it, so scrollPos minus topMargin
     * is the scroll distance, negative once the content has moved up.
     */
    static int topMargin = 0;
    /**
     * contentWidth and viewHeight bound the visible menu area; hitBoxX and hitBoxWidth are the
     * horizontal extent of every touch box that layoutScreen registers.
     */
    private static int contentWidth = 0, viewHeight = 0, hitBoxX = 0, hitBoxWidth = 0;
    static int lastViewHeight = 0;
    /**
     * One script per screen with four ints per row: text id (the icon frame for soft-key rows),
     * argument, kind and extra value. Kinds: 50 header, 51 title, 100 opens the screen given by
     * the argument, 101 runs command number argument, 102 option, 103 wrapped text of the text id,
     * 104 generated text, 105 button bar, 250 hidden, 3 and 2 the left and right soft keys. Rows
     * whose kind lies in 100..199 are selectable; a text id of -1 gives an empty string.
     */
    static int screenScripts[][] =
    {
        {
            205, 1, 100, -1, -1, -1, 250, -1, 156, 8,
            100, -1, 194, 2, 100, -1, 117, 4, 100, -1,
            157, 3, 100, -1, 215, 2, 101, -1
        },
        {
            205, 1, 51, -1, 198, 1, 101, -1, 107, 7,
            100, -1, 206, 1, 101, 31, 188, 1, 250, -1
        },
        {
            200, -1, 50, -1, 202, 0, 102, 1, 201, 1,
            102, 1, 203, 2, 102, 1, -1, 6, 3, 192,
            -1, 7, 2, 106
        },
        {
            157, -1, 51, -1, -1, 1, 104, -1
        },
        {
            117, -1, 51, -1, 124, 14, 100, -1, 118, 15,
            100, -1, 126, 16, 100, -1, 120, 17, 100, -1,
            153, 18, 100, -1
        },
        {
            198, 3, 101, -1, 114, 4, 101, -1, 197, 13,
            101, -1, 194, 11, 100, -1, 117, 4, 100, -1,
            16388, 3, 2, 3
        },
        {
            105, -1, 51, -1, 208, 8, 101, -1, 190, 9,
            101, -1
        },
        {
            109, 7, 51, -1, 158, 10, 100, -1, 159, 1,
            250, 2, 160, 1, 250, 3, 161, 1, 250, 4,
            162, 1, 250, 5, 163, 1, 250, 6, 164, 1,
            250, 7, 165, 1, 250, 8, 166, 1, 250, 9,
            167, 1, 250, 10, 168, 1, 250, 11, 169, 1,
            250, 12, 170, 1, 250, 13, 171, 1, 250, 14,
            172, 1, 250, 15, 173, 1, 250, 16, 174, 1,
            250, 17, 175, 1, 250, 18, 176, 1, 250, 19,
            177, 1, 250, 20, 178, 1, 250, 21, 179, 1,
            250, 22, 180, 1, 250, 23, 181, 1, 250, 24,
            182, 1, 250, 25, 183, 1, 250, 26, 184, 1,
            250, 27, 185, 1, 250, 28, 186, 1, 250, 29,
            187, 1, 250, 30
        },
        {
            156, -1, 51, -1, -1, 3, 104, -1, 16389, 19,
            3, -1, 16388, 5, 2, -1
        },
        {
            108, 9, 51, -1, 2, 11, 101, 0, 4, 11,
            101, 2
        },
        {
            195, -1, 51, -1, 190, 1, 101, 1, 208, 15,
            101, 31
        },
        {
            200, -1, 50, -1, 202, 0, 102, 1, 201, 1,
            102, 1, 203, 2, 102, 1, -1, 6, 3, 192,
            -1, 7, 2, 106
        },
        new int[0],
        {
            156, -1, 51, -1, 116, 116, 103, -1, 16384, 18,
            3, -1, 16388, 5, 2, -1
        },
        {
            124, -1, 51, -1, 125, 125, 103, -1
        },
        {
            118, -1, 51, -1, -1, 6, 104, -1
        },
        {
            126, -1, 51, -1, 144, -1, 103, -1, -1, 127,
            105, -1, 127, -1, 103, -1, -1, 146, 105, -1,
            146, -1, 103, -1, -1, 150, 105, -1, 150, -1,
            103, -1, -1, 137, 105, -1, 137, -1, 103, -1,
            -1, 134, 105, -1, 134, -1, 103, -1, -1, 140,
            105, -1, 140, -1, 103, -1, -1, 132, 105, -1,
            132, -1, 103, -1
        },
        {
            120, -1, 51, -1, 123, 123, 103, -1
        },
        {
            153, -1, 51, -1, 154, 154, 103, -1
        }
    };

    /**
     * While false, drawScrollArrows hides the default soft keys unless the screen defines its own.
     */
    static boolean menuOpen = false;
    /**
     * Index into screenScripts of the shown screen; -1 makes the cursor methods and paintMenu skip
     * all item work.
     */
    static int currentScreen = -1;
    static int selectedIndex = 0;
    /**
     * Holds pairs pushed as screen then selected index; popScreen pops them in reverse order.
     */
    static java.util.Stack navStack = new java.util.Stack();
    /**
     * Display text per row of the current screen, filled by openScreen from the language strings.
     */
    private static String itemTexts[] = null;
    /**
     * Wrapped lines of each text row (kinds 103 and 104) in row order; layoutScreen and paintMenu
     * walk them with a counter that must advance in that same order.
     */
    private static String itemLines[][] = null;
    private static int itemCount = 0;
    /**
     * Per option row in order: 1 means checked, 2 unchecked.
     */
    private static byte itemChecked[];
    /**
     * Arguments of the right (kind 2) and left (kind 3) soft-key rows of the current screen, -1
     * when absent.
     */
    static int leftArg = -1, rightArg = -1;
    /**
     * Frame indexes of those soft keys; a value of 0 or more forces the key to show.
     */
    private static int leftIcon = -1, rightIcon = -1;
    /**
     * Recomputed by every paintMenu call: moreBelow and moreAbove tell the cursor methods that
     * text rows sit between the selection and further items, and itemSeen marks that a selectable
     * row has been passed.
     */
    private static boolean moreBelow = false, moreAbove = false, itemSeen = false;
    /**
     * lastVisible is the last selectable row drawn, firstBelow the first drawn row after the
     * selection once text was shown, and skipTarget a text row to jump to when moving up.
     */
    private static int lastVisible = 0, firstBelow = -1, skipTarget = -1;
    /**
     * Six sound flags saved as record store 1; flags 1, 2 and 5 are mutually exclusive as
     * setSoundMode enforces.
     */
    private static byte soundSettings[] = new byte[6];

    // animation

    public static short spriteInfo[] =
    {
        0, 1, 1, 20, 0, 0, 0, 0, 1, 0,
        1, 1, 1, 20, 0, 0, 0, 0, 1, 0,
        2, 2, 3, 20, 0, 0, 0, 0, 1, 0,
        3, 1, 1, 20, 0, 0, 0, 0, 2, 0,
        4, 1, 1, 20, 0, 0, 0, 0, 2, 0,
        5, 1, 1, 20, 0, 0, 0, 0, 2, 0,
        6, 2, 1, 36, 0, 0, 0, 0, 2, 0,
        7, 4, 3, 20, 0, 0, 0, 0, 2, 0,
        8, 4, 3, 36, 0, 0, 0, 0, 2, 0,
        9, 2, 1, 36, 0, 0, 0, 0, 2, 0,
        10, 4, 3, 20, 0, 0, 0, 0, 2, 0,
        11, 4, 3, 36, 0, 0, 0, 0, 2, 0,
        12, 2, 1, 36, 0, 0, 0, 0, 2, 0,
        13, 4, 3, 20, 0, 0, 0, 0, 2, 0,
        14, 4, 3, 36, 0, 0, 0, 0, 2, 0,
        15, 1, 1, 20, 0, 0, 0, 0, 3, 0,
        16, 1, 1, 20, 0, 0, 0, 0, 3, 0,
        17, 1, 1, 20, 0, 0, 0, 0, 3, 0,
        18, 2, 1, 20, 0, 0, 0, 0, 4, 0,
        19, 2, 1, 20, 0, 0, 0, 0, 4, 0,
        20, 2, 1, 20, 0, 0, 0, 0, 4, 0,
        21, 1, 1, 20, 0, 0, 0, 0, 5, 0,
        22, 2, 1, 20, 0, 0, 0, 0, 5, 0,
        23, 2, 1, 20, 0, 0, 0, 0, 5, 0,
        24, 2, 1, 20, 0, 0, 0, 0, 5, 0,
        25, 2, 1, 20, 0, 0, 0, 0, 5, 0,
        26, 1, 1, 20, 0, 0, 0, 0, 5, 0,
        27, 1, 1, 20, 0, 0, 0, 0, 5, 0,
        28, 2, 1, 20, 0, 0, 0, 0, 5, 0,
        29, 1, 1, 20, 0, 0, 0, 0, 5, 0,
        30, 1, 1, 20, 0, 0, 0, 0, 5, 0,
        31, 1, 1, 20, 0, 0, 0, 0, 5, 0,
        32, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        33, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        34, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        35, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        36, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        37, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        38, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        39, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        40, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        41, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        42, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        43, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        44, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        45, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        46, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        47, 4, 1, 20, 0, 0, 0, 0, 5, 0,
        48, 2, 1, 20, 0, 0, 0, 0, 5, 0,
        49, 2, 1, 20, 0, 0, 0, 0, 5, 0,
        50, 2, 1, 20, 0, 0, 0, 0, 5, 0,
        51, 2, 1, 20, 0, 0, 0, 0, 5, 0,
        52, 1, 1, 20, 0, 0, 0, 0, 5, 0,
        53, 1, 1, 20, 0, 0, 0, 0, 5, 0,
        54, 1, 1, 20, 0, 0, 0, 0, 5, 0,
        55, 1, 1, 20, 0, 0, 0, 0, 5, 0,
        56, 2, 1, 20, 0, 0, 0, 0, 5, 0,
        57, 2, 1, 20, 0, 0, 0, 0, 5, 0,
        58, 1, 1, 20, 0, 0, 0, 0, 6, 0,
        59, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        60, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        61, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        62, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        63, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        64, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        65, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        66, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        67, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        68, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        69, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        70, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        71, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        72, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        73, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        74, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        75, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        76, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        77, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        78, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        79, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        80, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        81, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        82, 4, 1, 20, 0, 0, 0, 0, 6, 0,
        83, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        84, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        85, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        86, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        87, 1, 1, 20, 0, 0, 0, 0, 6, 0,
        88, 1, 1, 20, 0, 0, 0, 0, 6, 0,
        89, 1, 1, 20, 0, 0, 0, 0, 6, 0,
        90, 1, 1, 20, 0, 0, 0, 0, 6, 0,
        -1, 1, 1, 20, 0, 0, 0, 0, 6, 0,
        -1, 1, 1, 20, 0, 0, 0, 0, 6, 0,
        93, 2, 1, 20, 0, 0, 0, 0, 6, 0,
        94, 1, 1, 20, 0, 0, 0, 0, 6, 0,
        95, 1, 1, 20, 0, 0, 0, 0, 6, 0,
        96, 1, 1, 20, 0, 0, 0, 0, 6, 0,
        97, 2, 1, 20, 0, 0, 0, 0, 7, 0,
        98, 2, 1, 20, 0, 0, 0, 0, 7, 0,
        99, 1, 1, 20, 0, 0, 0, 0, 7, 0,
        100, 1, 1, 20, 0, 0, 0, 0, 7, 0,
        101, 1, 1, 20, 0, 0, 0, 0, 7, 0,
        102, 2, 1, 20, 0, 0, 0, 0, 7, 0,
        103, 1, 1, 20, 0, 0, 0, 0, 7, 0,
        104, 1, 1, 20, 0, 0, 0, 0, 7, 0,
        105, 1, 1, 20, 0, 0, 0, 0, 7, 0,
        106, 2, 2, 36, 0, 0, 0, 0, 8, 0,
        107, 5, 1, 40, 0, 0, 0, 0, 10, 0,
        108, 3, 1, 33, 0, 0, 0, 0, 10, 0,
        109, 4, 1, 3, 0, 0, 0, 0, 10, 0,
        110, 1, 4, 6, 0, 0, 0, 0, 10, 0,
        111, 7, 1, 33, 0, 0, 0, 0, 10, 0,
        112, 5, 1, 33, 0, 0, 0, 0, 10, 0,
        113, 4, 1, 3, 0, 0, 0, 0, 10, 0,
        114, 4, 1, 3, 0, 0, 0, 0, 10, 0,
        115, 4, 1, 3, 0, 0, 0, 0, 10, 0,
        116, 1, 1, 36, 0, 0, 0, 9, 10, 0,
        117, 1, 1, 36, 0, 0, 0, 9, 10, 0,
        118, 1, 1, 36, 0, 0, 0, 0, 10, 0,
        119, 3, 1, 33, 0, 0, 0, 0, 10, 0,
        120, 2, 1, 33, 0, 0, 0, 3, 10, 0,
        121, 3, 1, 33, 0, 0, 0, 0, 10, 0,
        122, 2, 1, 33, 0, 0, 0, 0, 10, 0,
        123, 3, 1, 33, 0, 0, 0, 0, 10, 0,
        124, 2, 1, 33, 0, 0, 0, 1, 10, 0,
        125, 2, 1, 33, 0, 0, 0, 3, 10, 0,
        126, 5, 1, 33, 0, 0, 0, 4, 10, 0,
        127, 6, 1, 36, 0, 0, 0, 0, 11, 0,
        128, 1, 1, 20, 0, 0, 0, 0, 11, 0,
        129, 1, 1, 20, 0, 0, 0, 0, 11, 0,
        130, 2, 1, 20, 0, 0, 0, 0, 12, 0,
        131, 3, 1, 20, 0, 0, 0, 0, 12, 0,
        132, 3, 1, 36, 0, 0, 0, 0, 12, 0,
        133, 1, 1, 20, 0, 0, 2, 2, 12, 0,
        134, 1, 1, 40, 0, 0, -2, -2, 12, 0,
        135, 1, 1, 20, 0, 0, 0, 0, 12, 0,
        136, 1, 1, 20, 0, 0, 0, 0, 12, 0,
        137, 1, 1, 20, 0, 0, 0, 0, 12, 0,
        138, 1, 1, 20, 0, 0, 0, 0, 12, 0,
        139, 4, 1, 3, 0, 0, 0, 0, 12, 0,
        140, 1, 1, 24, 0, 0, 3, -2, 12, 0,
        141, 1, 1, 24, 0, 0, 3, -2, 12, 0,
        142, 4, 1, 24, 0, 0, 0, -1, 12, 0,
        143, 10, 1, 24, 0, 0, 0, 0, 12, 0,
        -1, 10, 1, 24, 0, 0, 0, 0, 12, 0,
        145, 1, 1, 20, 0, 0, -3, -2, 12, 0,
        146, 1, 1, 20, 0, 0, -3, -2, 12, 0,
        147, 1, 1, 20, 0, 0, -3, -2, 12, 0,
        148, 1, 1, 3, 0, 0, 0, 0, 12, 0,
        149, 1, 1, 20, 0, 0, 11, 1, 12, 0,
        150, 1, 1, 20, 0, 0, 18, 1, 12, 0,
        151, 1, 1, 20, 0, 0, 18, 1, 12, 0,
        152, 1, 1, 20, 0, 0, 0, 0, 12, 0,
        153, 1, 1, 20, 0, 0, 0, 0, 12, 0,
        154, 1, 1, 20, 0, 0, 0, 0, 12, 0,
        155, 1, 1, 20, 0, 0, 0, 0, 12, 0,
        156, 1, 1, 20, 0, 0, 0, 0, 12, 0,
        157, 1, 1, 36, 0, 0, 0, 2, 14, 0,
        158, 1, 1, 36, 0, 0, 0, 2, 14, 0,
        159, 1, 1, 36, 0, 0, 0, 0, 14, 0,
        160, 1, 1, 36, 0, 0, 0, 0, 14, 0,
        161, 2, 1, 36, 0, 0, 0, 2, 14, 0,
        162, 1, 1, 17, 0, 0, 0, 0, 14, 0
    };
    /**
     * Animation entries: [0] image id to show (-1 keeps the sprite's image), [1] animation to play
     * when the entry ends (-1 stops), or -2 to mark a random entry whose values from index 3 on
     * are animation indexes to choose from; [2] timing mode (0 adds 50 per update, 1 adds 1, other
     * values freeze). From index 3 come pairs of duration and frame, and a negative duration means
     * a random one below its magnitude.
     */
    private static short animTable[][] =
    {
        {
            -1, 0, -1, 0, -1
        },
        {
            -1, -1, 0, 0, 0
        },
        {
            -1, -2, 0, 9, 11, 12, 13
        },
        {
            107, -1, 0, -150, 0, -250, 1, -250, 2, -250,
            3, -250, 4, 0, -1
        },
        {
            108, -1, 0, 100, 0, 100, 1, 200, 2
        },
        {
            111, -1, 0, -150, 0, -150, 1, -150, 2, -150,
            3, -150, 4, -150, 5, -150, 6, 0, -1
        },
        {
            112, -1, 0, -150, 0, -150, 1, -150, 2, -150,
            3, -150, 4, 0, -1
        },
        {
            109, -1, 0, -150, 0, -150, 1, -150, 2, -150,
            3, 0, -1
        },
        {
            110, -1, 0, -150, 0, -150, 16, -150, 32, -150,
            48, 0, -1
        },
        {
            -1, 9, 0, 100, 0, 100, 1, 100, 2, 100,
            3
        },
        {
            -1, 10, 0, 100, 3, 100, 2, 100, 1, 100,
            0
        },
        {
            -1, 11, 0, 50, 0, 50, 1, 50, 2, 50,
            3
        },
        {
            -1, 12, 0, 50, 3, 50, 2, 50, 1, 50,
            0
        },
        {
            -1, 13, 0, 250, 3, 250, 2, 150, 1, 150,
            0
        },
        {
            -1, 14, 0, 250, 0, 250, 1, 150, 2, 150,
            3
        },
        {
            119, -2, 0, 0, 1, 2, 1
        },
        {
            120, -2, 0, 26, 27, 28
        },
        {
            121, -2, 0, 29, 30, 31
        },
        {
            122, -2, 0, 32, 33, 34
        },
        {
            123, -2, 0, 35, 36, 37
        },
        {
            124, -2, 0, 38, 39, 40
        },
        {
            125, -2, 0, 41, 42, 43
        },
        {
            126, -2, 0, 23, 24, 25
        },
        {
            126, 22, 0, 200, 0, -200, 0
        },
        {
            126, 22, 0, 100, 1, 50, 2, 50, 3, 200,
            1, 50, 4
        },
        {
            126, 22, 0, 200, 1, 100, 2, 50, 1, 100,
            4, 50, 3
        },
        {
            120, 16, 0, 200, 1, 150, 0
        },
        {
            120, 16, 0, 200, 1, 500, 0, -500, 0
        },
        {
            120, 16, 0, 200, 1, 200, 0
        },
        {
            121, 17, 0, 300, 0, -700, 0, 100, 1, 100,
            2, 100, 1, 100, 2, 100, 1, 100, 2
        },
        {
            121, 17, 0, 300, 0, -700, 0, 50, 1, 100,
            2, 50, 1, 200, 2
        },
        {
            121, 17, 0, 100, 1, 100, 2, 50, 1, 300,
            2, 50, 1, 200, 2
        },
        {
            122, 18, 0, 200, 1, 50, 0, 50, 1, 50,
            0, 50, 1, 50, 0
        },
        {
            122, 18, 0, 400, 1, 50, 0, 50, 1, 50,
            0, 50, 1, 50, 0, 50, 1, 50,
            0, 50, 1, 50, 0
        },
        {
            122, 18, 0, 50, 1, 50, 0
        },
        {
            123, 19, 0, 200, 2, 200, 1, 1000, 0, -1000,
            0, 200, 1
        },
        {
            123, 19, 0, 200, 2, 200, 1, 500, 0, -500,
            0, 200, 1
        },
        {
            123, 19, 0, 200, 2, 200, 1, 2000, 0, -2000,
            0, 200, 1
        },
        {
            124, 20, 0, 200, 1, 100, 0, 100, 1, 100,
            0, 100, 1, 100, 0
        },
        {
            124, 20, 0, 400, 1, 100, 0, 100, 1, 100,
            0, 100, 1, 100, 0
        },
        {
            124, 20, 0, 100, 1, 100, 0, 100, 1, 100,
            0
        },
        {
            125, 21, 0, 200, 1, 100, 0, 100, 1, 100,
            0, 100, 1, 100, 0, 100, 1, 100,
            0, 100, 1, 100, 0
        },
        {
            125, 21, 0, 400, 1, 100, 0, 100, 1, 100,
            0
        },
        {
            125, 21, 0, 100, 1, 100, 0, 100, 1, 100,
            0, 100, 1, 100, 0, 100, 1, 100,
            0, 100, 1, 100, 0
        }
    };

    /**
     * One image slot per ten-short spriteInfo record. Fields used here: [0] file number (-1 none),
     * [1] columns and [2] rows of the sheet, [3] Graphics anchor bits, [4] and [5] frame width and
     * height set by loadImages, [6] and [7] draw offset, and [9] the load flag that loadImages
     * reads.
     */
    public static Image[] images = new Image[spriteInfo.length / 10];

    /**
     * Seven shorts per region: column, row, width, height, x offset, y offset and transform. A
     * width of -1 makes column and row count in frames of the sprite's own size; otherwise they
     * are pixel coordinates in the sheet. drawSprite uses a region when bit 14 of the frame index
     * is set.
     */
    public static short regionData[] =
    {
        1, 0, -1, -1, 0, 0, 0, 0, 0, -1,
        -1, 0, 0, 0, 1, 1, -1, -1, 0, 0,
        0, 0, 1, -1, -1, 0, 0, 0, 2, 0,
        -1, -1, 0, 0, 0, 3, 0, -1, -1, 0,
        0, 0, 4, 0, -1, -1, 0, 0, 0, 5,
        0, -1, -1, 0, 0, 0, 0, 0, -1, -1,
        -6, -10, 0, 1, 0, -1, -1, -6, -10, 0,
        2, 0, -1, -1, -6, -10, 0, 1, 0, -1,
        -1, -1, 0, 0, 3, 0, -1, -1, -1, 0,
        0
    };

    // game canvas

    static GameState gameView = null;
    // running midlet
    static HG instance = null;

    /**
     * Opens a bundled resource through the running MIDlet's class and throws NullPointerException
     * when it is missing, so callers can treat a missing file and a read error in the same catch
     * block.
     */
    private static final java.io.DataInputStream openResource(
            final String fileName) {

        // VARIABLES

        java.io.DataInputStream is;
        java.io.InputStream resourceStream;

        // OPEN

        // open resource
        is = null;
        try {

            // Needs instance to be set, which the constructor does before loading anything.
            resourceStream = instance.getClass().getResourceAsStream(fileName);
            if (resourceStream != null) {
                is = new java.io.DataInputStream(resourceStream);
            }
        } catch (Exception e) {
        }
        if (is == null) {
            throw new NullPointerException();
        }
        return (is);
    }

    /**
     * Breaks text into lines narrower than maxWidth pixels in the given font and returns them
     * trimmed. Words are cut at separators and added to the current line until the next one would
     * reach maxWidth or the line already holds a newline; then the line is flushed into
     * resultString with a newline, and a word wider than maxWidth is split character by character.
     * lineCount sizes the result array, which is filled by splitting resultString at its newlines.
     */
    public static String[] wrapText(final String text, final Font font, final int maxWidth, int maxLines) {

        // VARIABLES

        int wordEndIndex, index, i, lineWidth, wordWidth, spaceWidth, lineCount;
        String line, curWord, textLeft, resultString, resultBuffer[], newlineChar;

        // GENERATE

        // init
        lineWidth = lineCount = 0;
        newlineChar = "\n";
        line = "";
        resultString = "";

        // word wrap
        textLeft = text;
        while (textLeft.length() > 0) {
            // find the end of the next word
            wordEndIndex = textLeft.length();
            // Picks the earliest separator of any kind, so in "a-b c" the word ends at '-'
            // although the space comes later.
            for (i = 0; i < wordSeparators.length; ++i) {
                if ((index =
                        textLeft.indexOf(wordSeparators[i])) < wordEndIndex
                        && index != -1) {
                    wordEndIndex = index;
                }
            }
            // No separator remains, so the rest is the final word and the loop ends after this
            // pass.
            if (wordEndIndex == textLeft.length()) {
                curWord = textLeft.substring(0, wordEndIndex);
                textLeft = "";
            } else {
                curWord = textLeft.substring(0, wordEndIndex + 1);
                textLeft = textLeft.substring(wordEndIndex + 1, textLeft.length());
            }
            // Single characters are measured as they are; longer words are measured trimmed so a
            // trailing space or newline adds no width.
            wordWidth =
                    curWord.length() <= 1
                    ? font.charsWidth(curWord.toCharArray(), 0, curWord.length())
                    : font.charsWidth(curWord.trim().toCharArray(), 0, curWord.trim().length());
            // One space width is added to the line when trimming removed whitespace from the word,
            // so the gap is kept for the following word.
            spaceWidth =
                    curWord.trim().length() != curWord.length() ? font.charWidth(' ') : 0;
            // Flush when the word would make the line reach maxWidth, or when the line already
            // carries a newline and must end.
            if (lineWidth + wordWidth >= maxWidth
                    || line.indexOf('\n') != -1) {
                // A single word wider than the whole line cannot just move down, so it is cut into
                // line-sized pieces.
                if (wordWidth > maxWidth) {
                    // split an overlong word over several lines
                    for (i = 0; i < curWord.length();) {
                        // Counts characters while the line plus the next one stays under maxWidth;
                        // i ends at the first character that overflows.
                        if (lineWidth + font.charWidth(curWord.charAt(i)) < maxWidth) {
                            lineWidth += font.charWidth(curWord.charAt(i));
                            ++i;
                        } else {
                            // Moves everything before the overflowing character, minus one, onto
                            // the current line and keeps the rest as the word to place.
                            if (i > 1) {
                                line += curWord.substring(0, i - 1);
                                curWord = curWord.substring(i - 1, curWord.length());
                                wordWidth =
                                        font.charsWidth(curWord.trim().toCharArray(), 0, curWord.trim().length());
                            }
                            // The remainder fits a line: emit the current line and start the next
                            // one with the remainder.
                            if (wordWidth < maxWidth) {
                                if ((line.indexOf('\n')) == 0) {
                                    ++lineCount;
                                }
                                resultString += line;
                                if (line.indexOf('\n') == -1
                                        || line.indexOf('\n') == 0) {
                                    resultString += newlineChar;
                                }
                                line = curWord;
                                lineWidth = wordWidth + spaceWidth;
                                ++lineCount;
                                break;
                            }
                            // The remainder is still too wide: emit this line, empty it and split
                            // the remainder again from its first character.
                            if ((line.indexOf('\n')) == 0) {
                                ++lineCount;
                            }
                            resultString += line;
                            if (line.indexOf('\n') == -1
                                    || line.indexOf('\n') == 0) {
                                resultString += newlineChar;
                            }
                            line = "";
                            ++lineCount;
                            i = lineWidth = 0;
                        }
                    }
                } else {
                    // Normal case: the word goes onto a new line and the old line, if any, is
                    // emitted first.
                    if (line.length() > 0) {
                        resultString += line;
                        // Adds a line break only when the emitted line and the new word bring none
                        // of their own, so newlines are not doubled.
                        if (line.indexOf('\n') == -1
                                && curWord.indexOf('\n') != 0) {
                            resultString += newlineChar;
                        }
                        // Counts a line unless the word itself starts with the newline that ends
                        // it; a newline-led word followed by another newline, or a line already
                        // holding one, still counts.
                        if (curWord.indexOf('\n') != 0
                                || (textLeft.indexOf('\n') == 0
                                && curWord.indexOf('\n') == 0)
                                || line.indexOf('\n') != -1) {
                            ++lineCount;
                        }
                    }
                    line = curWord;
                    lineWidth = wordWidth + spaceWidth;
                }
            } else {
                line += curWord;
                lineWidth += wordWidth + spaceWidth;
            }
            // After the last word, the line still being built is added without a trailing break.
            if (textLeft.length() == 0
                    && curWord.length() > 0) {
                resultString += line;
            }
        }
        // One slot more than the counted breaks, for the last line that has none.
        resultBuffer = new String[lineCount + 1];
        index = 0;
        // Takes text up to each newline as one trimmed line; stops when no newline is left or the
        // array is full.
        for (i = 0; index != -1 && lineCount + 1 != i; ++i) {
            if ((index = resultString.indexOf(newlineChar)) == -1) {
                resultBuffer[i] = resultString.substring(0, resultString.length()).trim();
            } else {
                resultBuffer[i] = resultString.substring(0, index).trim();
            }
            if (index >= resultString.length()
                    || index == -1) {
                resultString = "";
                break;
            }
            resultString = resultString.substring(index + 1, resultString.length());
        }
        // Text left after the counted lines is placed untrimmed in the slot where the loop
        // stopped.
        if (lineCount > 0 && resultString.length() > 0) {
            resultBuffer[i] = resultString;
        }
        return (resultBuffer);
    }

    /**
     * Sums the widths of the single characters; null text gives 0.
     */
    public static int textWidth(
            final String text,
            final Font font) {

        // VARIABLES

        // return value
        int result;
        // character index
        int c;

        // GET

        // get string's pixel size
        result = 0;
        if (text == null) {
            return (result);
        }
        for (c = 0; c < text.length(); ++c) {
            result += font.charWidth(text.charAt(c));
        }
        // return
        return (result);
    }

    /**
     * Returns an integer from min to max inclusive, swapping the bounds when given in reverse;
     * equal bounds return min without drawing a number. Masking with Integer.MAX_VALUE clears the
     * sign bit so the modulo is never negative: for min 3 and max 6 the draw is reduced modulo 4,
     * giving 3 to 6.
     */
    static public final int randomRange(
            int min,
            int max) {

        // temp value
        int temp;

        // VALIDATE

        // check if identical range
        if (max == min) {
            return min;
        }
        // make range keep ascending
        if (max < min) {
            temp = min;
            min = max;
            max = temp;
        }

        // GENERATE

        return (min
                + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1));
    }

    /**
     * Returns 0 to max - 1, or 0 when max is 0 or negative; for example randomInt(150) gives a
     * value from 0 to 149.
     */
    static public final int randomInt(final int max) {
        return max <= 0 ? 0 : (random.nextInt() & Integer.MAX_VALUE) % max;
    }

    /**
     * Tests the raw value: even numbers, negative ones included, give true, while odd ones leave a
     * remainder of 1 or -1 and give false.
     */
    static public final boolean randomBool() {
        return random.nextInt() % 2 == 0;
    }

    /**
     * Returns the angle from vector1 to vector2 in degrees, from -180 to 180. The sign follows the
     * z value of the cross product, negative when vector2 lies clockwise of vector1 in screen
     * terms. A cosine of 1 or beyond, or -1 or below, returns 0, so opposite vectors also give 0.
     * A zero-length vector makes the cosine NaN, which passes neither test and yields NaN.
     */
    static float angleBetween(
            final int vector1[], int vector2[]) {

        // VARIABLES

        // return value
        float result;
        // cosine of the angle between the two vectors, and its absolute value
        double cosine, c;

        // CALCULATE

        // get normalized dot product of the two vectors
        cosine = (vector1[0] * vector2[0] + vector1[1] * vector2[1])
                / (vectorLength(vector1) * vectorLength(vector2));
        // parallel vectors have no angle
        if (cosine >= 1 || cosine <= -1) {
            result = 0;
        } else {
            // approximate the arc cosine and convert it to degrees; the polynomial holds for
            // 0..1, so an obtuse angle is taken as 180 degrees less the angle of -cosine
            c = Math.abs(cosine);
            // Polynomial arc-cosine in radians, converted by 360 / 2π: for c = 0 it gives sqrt(1)
            // * 1.5707288 ≈ 1.5707, which is 90 degrees.
            result = (float) ((Math.sqrt(1.0 - c)
                    * (1.5707288 - c * 0.212114 + 0.074261 * (c * c) - 0.0187293 * (c * c * c)))
                    * 360.0 / 6.2831854820251465);
            if (cosine < 0) {
                result = 180 - result;
            }
            // check if vector is aiming to left side of the canvas
            if ((vector1[0] * vector2[1] - vector1[1] * vector2[0])
                    < 0) {
                result = -result;
            }
        }

        // RETURN

        // return
        return (result);
    }

    /**
     * Euclidean length of a two-component int vector.
     */
    static private double vectorLength(final int vector[]) {
        return (Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1]));
    }

    /**
     * Returns 11 fonts, each the default font unless resource "f" describes it. The file holds a
     * short count followed by one short of flag bits per font: bit 0 monospace, else bit 2
     * proportional, else the system face; bit 4 small, else bit 5 large, else medium; bits 6, 7
     * and 8 add bold, italic and underline. For example 0x51 (bits 0, 4 and 6) gives a small bold
     * monospace font. Any read error keeps the fonts read so far and leaves the rest as default.
     */
    private static Font[] loadFonts() {

        // VARIABLES

        // fonts to read from file, used as return value for this method
        Font f[];
        // temp value
        int value;
        // font map read from file
        int fontCount, style, fontIndex;
        // temps
        int i, size;
        // data
        java.io.DataInputStream is;

        // READ

        // init
        f = new Font[11];
        // Fills all slots first, so a missing or short file still leaves usable fonts at every
        // index.
        for (i = 0; i < 11; i++) {
            f[i] = Font.getDefaultFont();
        }

        // read
        is = null;
        try {

            is = new java.io.DataInputStream(openResource(
                    "f"));
            fontCount = is.readShort();
            // A count above 11 overflows the array; the exception ends the loop with the first 11
            // fonts set.
            for (fontIndex = 0; fontIndex < fontCount; fontIndex++) {
                value = is.readShort();
                i = size = style = 0;
                if ((value & 1) == 1) {
                    i = Font.FACE_MONOSPACE;
                } else if (((value >> 2) & 1) == 1) {
                    i = Font.FACE_PROPORTIONAL;
                }
                if (((value >> 4) & 1) == 1) {
                    size = Font.SIZE_SMALL;
                } else if (((value >> 5) & 1) == 1) {
                    size = Font.SIZE_LARGE;
                }
                if (((value >> 6) & 1) == 1) {
                    style = Font.STYLE_BOLD;
                }
                if (((value >> 7) & 1) == 1) {
                    style |= Font.STYLE_ITALIC;
                }
                if (((value >> 8) & 1) == 1) {
                    style |= Font.STYLE_UNDERLINED;
                }
                f[fontIndex] = Font.getFont(i, style, size);
            }
        } catch (Exception x) {
        } finally {
            try {
                is.close();
            } catch (Exception _e) {
            }
        }

        // RETURN

        // return
        return (f);
    }

    /**
     * Draws a sample string in each of the 11 fonts on an offscreen image with 7 pixels of margin
     * and scans for pixels that differ from the background. From the leftmost inked column and the
     * top and bottom inked rows it packs, per font, byte 0 the x padding, byte 1 the y padding and
     * byte 2 the glyph height into GameState.fontMetrics. drawText adds both paddings to its
     * position and getFontHeight reads byte 2. Needs GameState.colors and GameState.fonts loaded
     * first.
     */
    private static void computeFontMetrics() {

        // VARIABLES

        int width, height, index, i, row, col, glyphHeight, pad, xPadding, yPadding,
                xPaddingMin, yPaddingMin, yPaddingMax, background;
        int pixels[];
        String drawString;
        Image sheet;
        Graphics sheetBuffer;

        // PARSE

        // init
        GameState.fontMetrics = new int[11];
        drawString = "A(Fg\u00C4)";
        // The sheet is sized from font 0's height and string width plus 7 pixels on each side, and
        // is reused for every font.
        height = GameState.fonts[0].getHeight() + (7 << 1);
        width = GameState.fonts[0].stringWidth(drawString) + (7 << 1);
        pixels = new int[height * width];
        sheet = Image.createImage(width, height);
        sheetBuffer = sheet.getGraphics();
        // measure the drawn glyphs of each font
        for (index = 0; index < 11; ++index) {
            sheetBuffer.setColor(GameState.colors[0]);
            sheetBuffer.fillRect(0, 0, width, height);
            sheetBuffer.setFont(GameState.fonts[index]);
            sheetBuffer.setColor(GameState.colors[3]);
            sheetBuffer.drawString(drawString, 7, 7, Graphics.TOP | Graphics.LEFT);
            xPaddingMin = yPaddingMin = yPaddingMax = -1;
            sheet.getRGB(pixels, 0, width, 0, 0, width, height);
            // Pixel 0 lies inside the margin, so it always has the fill color and serves as the
            // background to compare against; the scan therefore starts at pixel 1.
            background = pixels[0] & 0xffffff;
            for (i = 1; i < pixels.length; ++i) {
                row = i / width;
                col = i % width;
                if ((pixels[i] & 0xffffff) != background) {
                    if (col < xPaddingMin
                            || xPaddingMin == -1) {
                        xPaddingMin = col;
                    }
                    if (row < yPaddingMin
                            || yPaddingMin == -1) {
                        yPaddingMin = row;
                    }
                    if (row > yPaddingMax
                            || yPaddingMax == -1) {
                        yPaddingMax = row;
                    }
                }
            }
            glyphHeight = yPaddingMax - yPaddingMin;
            pad = 0;
            // Ink shorter than the font height is padded evenly: font height 16 and ink height 12
            // give pad 2 and a stored height of 16.
            if (glyphHeight < GameState.fonts[index].getHeight()) {
                pad = (GameState.fonts[index].getHeight() - glyphHeight) / 2;
                glyphHeight += pad * 2;
            }
            // With ink starting at column 8, one pixel inside the 7-pixel margin, xPadding is 0.
            // With top ink at row 10 and pad 2, yPadding is 7 - 10 + 2 = -1. The byte casts keep
            // such negative values, and readers sign-extend them back.
            xPadding = (7 - xPaddingMin) + 1;
            yPadding = (7 - yPaddingMin) + pad;
            GameState.fontMetrics[index] &= ~0xff; // xPadding
            GameState.fontMetrics[index] |= (byte) xPadding & 0xff;
            GameState.fontMetrics[index] &= ~(0xff << 8); // yPadding
            GameState.fontMetrics[index] |= ((byte) yPadding << 8) & (0xff << 8);
            GameState.fontMetrics[index] &= ~(0xff << 16); // height
            GameState.fontMetrics[index] |= ((byte) glyphHeight << 16) & (0xff << 16);
        }
    }

    /**
     * Reads resource "c": an int count followed by that many int colors. Returns null when the
     * file cannot be opened or its count cannot be read; a later read error leaves the remaining
     * entries 0.
     */
    private static int[] loadColors() {

        // VARIABLES

        // color palette to read from file, used as return value for this method
        int colors[];
        // data
        java.io.DataInputStream is;
        // index
        int i;

        // LOAD

        // init
        colors = null;
        i = 0;
        is = null;

        try {

            // read color map
            is = new java.io.DataInputStream(openResource("c"));
            colors = new int[is.readInt()];
            for (i = 0; i < colors.length; i++) {
                colors[i] = is.readInt();
            }
        } catch (Exception x) {
        } finally {
            try {
                is.close();
            } catch (Exception _e) {
            }
        }

        // RETURN

        // return
        return (colors);
    }

    /**
     * Opens the numbered store without creating it; any exception, such as a missing store,
     * returns false.
     */
    public static final boolean recordStoreExists(int index) {

        // VARIABLES

        // record store
        javax.microedition.rms.RecordStore rs;

        // CHECK

        // read the database
        rs = null;
        try {

            // open record store
            rs =
                    javax.microedition.rms.RecordStore.openRecordStore(
                    "BBRECORDS1" + index,
                    false);
        } catch (Exception x) {
            return (false);
        }
        // close record store
        if (rs != null) {
            try {

                rs.closeRecordStore();
            } catch (Exception x) {
            }
        }
        // return
        return (true);
    }

    /**
     * Returns record 1 of the numbered store, or null when the store or record cannot be read.
     * recordStatus becomes 0 on success and -1 on failure.
     */
    private static byte[] readRecord(
            int index) {

        // VARIABLES

        // record bytes
        byte record[];
        // record database
        javax.microedition.rms.RecordStore rs;

        // READ

        // read the database
        recordStatus = -1;
        rs = null;
        record = null;
        try {

            // open record store
            rs =
                    javax.microedition.rms.RecordStore.openRecordStore(
                    "BBRECORDS1" + index,
                    false);
            // read the database values
            record = rs.getRecord(1);
            recordStatus = 0;
        } catch (Exception x) {
            record = null;
            recordStatus = -1;
        }
        // close record store
        if (rs != null) {
            try {

                rs.closeRecordStore();
            } catch (Exception x) {
            }
        }
        // return
        return (record);
    }

    /**
     * Stores the bytes as record 1 of the numbered store, creating the store if needed. An empty
     * store first gets a one-byte placeholder so that record 1 exists for setRecord. Saving needs
     * free space of at least twice the record length. Returns 0 on success, -2 for too little
     * space or a missing store, -1 for any other error.
     */
    private static int writeRecord(
            int index,
            byte record[]) {

        // VARIABLES

        // record database
        javax.microedition.rms.RecordStore rs;
        // empty record store check
        boolean empty;

        // WRITE

        // write to the database
        empty = false;
        recordStatus = 0;
        rs = null;
        try {

            // open record store
            rs =
                    javax.microedition.rms.RecordStore.openRecordStore(
                    "BBRECORDS1" + index,
                    true);
            // write the database values
            if (rs.getNumRecords() <= 0) {
                // Adds only the first byte as a placeholder; setRecord below replaces it with the
                // full array.
                rs.addRecord(record, 0, 1);
                empty = true;
            }
            // Example: a 6-byte record needs at least 12 free bytes, otherwise status -2 and the
            // placeholder stays.
            if (rs.getSizeAvailable()
                    < (record.length << 1)) {
                recordStatus = -2;
            } else {
                rs.setRecord(1, record, 0, record.length);
                empty = false;
            }

        } catch (javax.microedition.rms.RecordStoreNotFoundException x) {
            recordStatus = -2;
        } catch (Exception x) {
            recordStatus = -1;
        }
        // close record store
        if (rs != null) {
            try {

                rs.closeRecordStore();
                // remove record store again if it was created but not written
                if (empty) {
                    // When the placeholder was never replaced, the store is emptied and deleted,
                    // so a failed first save leaves no store that recordStoreExists would report.
                    if (recordStoreExists(index)) {
                        try {

                            rs =
                                    javax.microedition.rms.RecordStore.openRecordStore(
                                    "BBRECORDS1" + index,
                                    false);
                            if (rs.getNumRecords() == 1) {
                                rs.deleteRecord(1);
                            }
                            rs.closeRecordStore();
                            javax.microedition.rms.RecordStore.deleteRecordStore("BBRECORDS1" + index);
                        } catch (Exception x) {
                        }
                    }
                }
            } catch (Exception x) {
            }
        }
        // return
        return (recordStatus);
    }

    /**
     * Prepares recordOut for a new record: the buffer is created once and emptied on later calls,
     * and recordOut stays bound to that same buffer.
     */
    public static void openWriter() {

        // WRITE BUFFER

        // open record writer
        if (recordBuffer == null) {
            recordBuffer = new java.io.ByteArrayOutputStream();
        } else {
            recordBuffer.reset();
        }
        if (recordOut == null) {
            recordOut = new java.io.DataOutputStream(recordBuffer);
        }
    }

    /**
     * Copies whatever was written through recordOut into record store 2; an empty buffer writes
     * nothing.
     */
    public static void flushRecord(
            int index) {

        // VARIABLES

        byte record[];

        // SAVE

        // write record
        if (recordBuffer != null) {
            record = recordBuffer.toByteArray();
            if (record.length > 0) {
                // write to the record store
                writeRecord(2, record);
            }
        }
    }

    /**
     * Empties the write buffer, then points recordIn at the bytes of record store 2. When that
     * store cannot be read, recordIn keeps whatever stream it had before.
     */
    public static void loadRecord(
            int index) {

        // VARIABLES

        byte record[];

        // READ

        // close open recorded data
        openWriter();
        // read the database
        record = readRecord(2);
        if (record != null) {
            // open record store
            recordBytesIn = new java.io.ByteArrayInputStream(record);
            recordIn = new java.io.DataInputStream(recordBytesIn);
        }
    }

    /**
     * Reads /ldf: one ignored byte, the format byte, then a length-prefixed default language name,
     * and for format 3 a count of pairs, each two length-prefixed names. Lengths are read as
     * signed bytes, so a length above 127 turns negative and the array creation throws, which
     * returns -1. Returns 0 on success and closes the stream on every path.
     */
    public static int loadLangHeader() {

        // VARIABLES

        int i, c, length;
        byte language[];
        java.io.InputStream langFile;

        // LOAD

        // open file
        langFile = null;
        try {

            langFile = instance.getClass().getResourceAsStream("/ldf");
        } catch (Exception x) {
            return (-1);
        }
        if (langFile == null) {
            return (-1);
        }
        // parse header
        try {

            langFile.read();
            langFormat = (byte) langFile.read();
            i = (byte) langFile.read();
            language = new byte[i];
            langFile.read(language);
            defaultLang = new String(language);
            if (langFormat == 3) {
                i = (byte) langFile.read();
                langTable = new String[i][2];
                for (c = 0; c < i; ++c) {
                    length = (byte) langFile.read();
                    language = new byte[length];
                    langFile.read(language);
                    langTable[c][0] = new String(language);
                    length = (byte) langFile.read();
                    language = new byte[length];
                    langFile.read(language);
                    langTable[c][1] = new String(language);
                }
            }
        } catch (Exception x) {
            try {
                langFile.close();
            } catch (Exception _e) {
            }
            return (-1);
        }
        try {

            langFile.close();
        } catch (Exception _e) {
            return (-1);
        }
        return (0);
    }

    /**
     * Chooses and reads the language file. Format 0 has none and returns -1, format 1 always uses
     * the default, format 2 uses the argument, and format 3 looks the argument up in langTable,
     * falling back to the default. The file /lang/<name>.lng starts with a two-byte little-endian
     * total length that includes these two bytes; the rest becomes langData. Returns 0 or -1.
     */
    public static int selectLanguage(
            final String language) {

        // VARIABLES

        // result
        int result;
        // language file
        java.io.InputStream langFile;
        // temps
        int i, length;
        boolean notFound;
        byte header[], data[];
        String fileName;

        // FIND

        // load the file
        langFile = null;
        result = 0;
        fileName = null;
        try {

            switch (langFormat) {
                case 0:
                    result = -1;
                    break;
                case 1:
                    fileName = defaultLang;
                    break;
                case 2:
                    fileName = language;
                    break;
                case 3:
                    notFound = true;
                    for (i = 0; i < langTable.length && notFound; ++i) {
                        if (langTable[i][0].compareTo(language)
                                == 0) {
                            fileName = langTable[i][1];
                            notFound = false;
                        }
                    }
                    break;
            }
            // read file
            if (result == -1) {
                // The finally block below still runs and closes nothing, since no file was opened.
                return (result);
            }
            if (fileName == null) {
                fileName = defaultLang;
            }
            langFile =
                    instance.getClass().getResourceAsStream(
                    "/lang/"
                    + fileName
                    + '.'
                    + "lng");
            // A missing file for the chosen name retries once with the default language before
            // giving up.
            if (langFile == null
                    && fileName.compareTo(defaultLang)
                    != 0) {
                langFile =
                        instance.getClass().getResourceAsStream(
                        "/lang/"
                        + defaultLang
                        + '.'
                        + "lng");
            }
            if (langFile == null) {
                return (-1);
            }
            // read header
            header = new byte[2];
            langFile.read(header, 0, 2);
            // Example: header bytes 0x10, 0x02 give 0x0210 = 528, so 526 data bytes follow.
            if ((length = (((header[1] & 0xff)
                    << 8) | (header[0] & 0xff))
                    - 2) < 0) {
                return (-1);
            }
            data = new byte[length];
            // langData is replaced only when one read call returns the whole body.
            if (langFile.read(data) == length) {
                langData = data;
            }
        } catch (Exception _x) {
            result = -1;
        } finally {
            try {
                langFile.close();
            } catch (Exception _e) {
            }
        }
        // langLoaded is set only when the file was read without an error.
        if (result == 0) {
            langLoaded = true;
        }
        return (result);
    }

    /**
     * Looks up string number index in langData. Byte 0 selects the encoding; from byte 1 comes a
     * table of little-endian 16-bit offsets, and string n spans from the offset at bytes
     * 2n+3..2n+4 to the one at 2n+5..2n+6. For n = 0, index becomes 2, so start is read from bytes
     * 3 and 4 and end from bytes 5 and 6. Returns null when no language format is set and "" for
     * an out-of-range index. Carriage returns become newlines so wrapText breaks there.
     */
    public static String getString(int index) {

        // VARIABLES

        // return value
        String result;
        // string data
        byte strBytes[], utfBytes[];
        // offsets
        int i, start, end;
        StringBuffer sb;

        // CHECK

        // check languages
        result = "";
        if (langFormat == 0) {
            return (null);
        }
        ++index;

        index <<= 1;
        if (index < 0
                || index >= langData.length) {
            return ("");
        }
        end =
                ((langData[index + 4]
                & 0xff) << 8)
                | (langData[index + 3]
                & 0xff);
        start =
                ((langData[index + 2]
                & 0xff) << 8)
                | (langData[index + 1]
                & 0xff);
        strBytes = new byte[end - start];
        System.arraycopy(langData, start, strBytes, 0, strBytes.length);

        // GET

        // get the string
        switch (langData[0]) {

            case 0:
                // Encoding 0: bytes converted with the platform's default character encoding.
                result = new String(strBytes, 0, strBytes.length).replace('\r', '\n');
                break;
            case 1:
                // Encoding 1: two bytes per character, low byte first; an odd final byte is
                // dropped.
                sb = new StringBuffer(strBytes.length / 2);
                for (i = 0; i < strBytes.length - 1; i += 2) {
                    sb.append((char) (((strBytes[i + 1] & 0xff) << 8) | (strBytes[i] & 0xff)));
                }
                result = sb.toString().replace('\r', '\n');
                break;
            case 2:
                // Encoding 2: a big-endian length is placed in front so readUTF can decode the
                // bytes as modified UTF-8; a decode error leaves the result "".
                utfBytes = new byte[strBytes.length + 2];
                utfBytes[0] = (byte) (strBytes.length >>> 8);
                utfBytes[1] = (byte) strBytes.length;
                System.arraycopy(strBytes, 0, utfBytes, 2, strBytes.length);
                try {

                    result = new DataInputStream(new ByteArrayInputStream(utfBytes)).readUTF().replace('\r', '\n');
                } catch (Exception _e) {
                }
                break;
        }
        // return
        return (result);
    }

    /**
     * Makes sure the given row has a Player. playerTable columns are: id, sound file number, type
     * index into fileExts and mimeTypes, priority, flag bits, group (-1 for none), and follow-up
     * id. playerState holds the id, the sound file number, and the players slot actually in use.
     * Rows that play the same file share one Player through that slot.
     */
    private static void createPlayer(
            int row) {

        // VARIABLES

        int id, soundId, typeId, i;
        String soundFile, mimeType;
        InputStream fileStream;
        Player p;
        boolean notUsed;

        // CHECK

        // check if we have an existing player for this file
        if (row < 0) {
            return;
        }
        id = playerTable[row][0];
        soundId = playerTable[row][1];
        typeId = playerTable[row][2];
        notUsed = true;
        // A row that already has a file number assigned has a player, so nothing new is created.
        if (playerState[row][1] != -1) {
            notUsed = false;
        }
        if (notUsed) {
            // Another row that plays the same file lends its slot, so both rows share one Player.
            for (i = 0; i < playerCount; ++i) {
                if (playerState[i][1] == soundId) {
                    notUsed = false;
                    playerState[row][0] = id;
                    playerState[row][1] = playerState[i][1];
                    playerState[row][2] = i;
                    break;
                }
            }
        }
        if (notUsed) {
            // create player
            soundFile = "";
            // File names are zero-padded to two digits: file 4 of type 0 becomes "/04.mid", file
            // 12 becomes "/12.mid".
            if (soundId < 10) {
                soundFile = "0";
            }
            soundFile = "/" + soundFile + soundId + fileExts[typeId];
            mimeType = mimeTypes[typeId];
            fileStream = null;
            try {

                fileStream = instance.getClass().getResourceAsStream(soundFile);
            } catch (Exception _e) {
            }
            try {

                // available() throws on a null stream, so a missing file skips player creation and
                // leaves the slot null for the check below.
                fileStream.available();
                players[row] = Manager.createPlayer(fileStream, mimeType);
            } catch (Exception _e) {
            }
            // Each lifecycle step is caught on its own, so a failed realize still tries prefetch
            // and listener registration; a null player makes each step throw and be skipped.
            p = (Player) players[row];
            try {

                p.realize();
            } catch (Exception _e) {
            }
            try {

                p.prefetch();
            } catch (Exception _e) {
            }
            try {

                p.addPlayerListener(instance);
            } catch (Exception _e) {
            }
            // Records the row as its own slot even when creation failed; the null check below then
            // clears it.
            players[row] = p;
            playerState[row][0] = id;
            playerState[row][2] = row;
            playerState[row][1] = soundId;
            try {
                fileStream.close();
            } catch (Exception _e) {
            }
        }
        // check if player was created
        if (players[playerState[row][2]] == null) {
            // reset player
            for (i = 0; i < playerCount; ++i) {
                // Clears every row that shares the failed file, so the next attempt goes through
                // the creation path again.
                if (playerState[i][1] == playerState[row][1]) {
                    playerState[i][2] = playerState[i][1] = playerState[i][0] = -1;
                }
            }
            // try to recreate player
            if (++retryCount > 2) {
                return;
            }
            createPlayer(row);
        }
    }

    /**
     * Starts the track for id only when its priority is strictly higher than that of every playing
     * row. Lower-priority rows are stopped first: in queue mode through cancelAll, otherwise one
     * by one. It then waits up to three passes for a usable player, prefetches, optionally
     * rewinds, starts it for one pass and sets the volume.
     */
    private static void playTrack(int id) {

        // VARIABLES

        Player p;
        int row, row2, otherIndex, otherId, slot, priority, maxPriority, state, i;
        boolean higher, looping, otherLooping, allow, ready;
        VolumeControl playerVolume;

        // CHECK

        // only play if the track outranks all playing tracks
        row = findPlayerIndex(id);
        if (row < 0) {
            return;
        }
        p = null;
        // Example: playing rows of priority 4 and 3 make the maximum 4, so a request of priority 4
        // is refused and one of 5 plays. With nothing playing the maximum stays Integer.MIN_VALUE
        // and any track passes.
        maxPriority = Integer.MIN_VALUE;
        // playStatus values: -1 no player, 0 playing, 1 stopped, 2 reached its end, 3 paused, 4
        // requested.
        for (i = 0; i < playerCount; ++i) {
            if (playStatus[i] == 0
                    && maxPriority < playerTable[i][3]) {
                maxPriority = playerTable[i][3];
            }
        }
        higher = playerTable[row][3] > maxPriority;
        if (!higher) {
            return;
        }
        // stop tracks of lower priority
        row2 = findPlayerIndex(id);
        if (row2 >= 0) {
            priority = playerTable[row2][3];
            // Flag bit 3 marks tracks that playerUpdate restarts when they end.
            looping = ((playerTable[row2][4] >> 3) & 1) == 1;
            for (i = 0; i < playerCount; ++i) {
                // Rows to stop: lower priority and playing or requested, plus any row whose track
                // has ended (status 2) whatever its priority.
                allow = playerTable[i][3] < priority;
                if (playStatus[i] != 0 && playStatus[i] != 4) {
                    allow = false;
                }
                if (playStatus[i] == 2) {
                    allow = true;
                }
                if (!allow) {
                    continue;
                }
                otherId = playerState[i][0];
                otherLooping = ((playerTable[i][4] >> 3) & 1) == 1;
                // A row with flag bit 4 is only replaced by a track whose bit 3 loop flag matches
                // its own.
                if (((playerTable[i][4] >> 4) & 1) == 1
                        && otherLooping != looping) {
                    continue;
                }
                // A lookup result of 0 or -1 skips the row, so the row at index 0 is never stopped
                // by this loop.
                if ((otherIndex = findPlayerIndex(otherId)) <= 0) {
                    continue;
                }
                // With avoidRepeat, the same id that is still playing or requested is left
                // running.
                allow =
                        !avoidRepeat
                        || otherId != id
                        || (playStatus[otherIndex] != 0
                        && playStatus[otherIndex] != 4);
                if (allow) {
                    // In queue mode one eligible row is enough to stop every player.
                    if (queueMode) {
                        cancelAll();
                    } else {
                        playStatus[otherIndex] = 1;
                        stopOrRelease(otherId);
                    }
                }
            }
        }
        // wait for the player to become ready
        slot = playerState[row][2];
        ready = false;
        while (!ready && stateRetries < 3) {
            // Slot -1 means no player yet, so one is created before checking again.
            if (slot < 0) {
                createPlayer(row);
                slot = playerState[row][2];
            }
            if (slot >= 0
                    && players[slot] != null) {
                p = (Player) players[slot];
                // With deallocateOnStop, a realized player is also accepted and prefetched below.
                if (deallocateOnStop) {
                    ready =
                            p.getState() == Player.REALIZED
                            || p.getState() == Player.PREFETCHED;
                } else {
                    ready = p.getState() == Player.PREFETCHED;
                }
                // A player that is not ready makes all players stop before the next pass.
                if (!ready) {
                    cancelAll();
                }
            }
            ++stateRetries;
        }
        stateRetries = 0;
        if (ready) {
            try {
                // A CLOSED player is not prefetched; a prefetch failure abandons the request.
                if ((state = p.getState())
                        != Player.PREFETCHED
                        && state != Player.CLOSED) {
                    p.prefetch();
                }
            } catch (Exception _e) {
                return;
            }
            try {
                if (rewindOnPlay) {
                    p.setMediaTime(0);
                }
            } catch (Exception _e) {
            }
            try {

                // One pass only; repeating is done by playerUpdate, which requests the track again
                // on END_OF_MEDIA.
                p.setLoopCount(1);
                p.start();
                // Status 0 is set only when start did not throw, so priority checks see only
                // tracks that really started.
                playStatus[row] = 0;
            } catch (Exception _e) {
            }
            try {
                playerVolume =
                        ((VolumeControl) p.getControl("VolumeControl"));
                // Flag bit 5 selects the effect volume; other rows use the music volume.
                if (((playerTable[row][4] >> 5) & 1) != 1) {
                    playerVolume.setLevel(255 * musicVolume / 125);
                } else {
                    playerVolume.setLevel(255 * sfxVolume / 125);
                }
            } catch (Exception _e) {
            }
        }
    }

    /**
     * Stops the player behind id and marks the row stopped (1), deallocating when deallocateOnStop
     * is set. Unless flag bit 1 marks the sound to stay loaded, the player is also closed and the
     * row forgotten, so the next play recreates it.
     */
    public static void stopTrack(
            int id) {

        // VARIABLES

        // player of the track
        Player p;
        // player
        int row, slot;
        // release sound data unless it is marked to stay loaded
        boolean release;

        // STOP

        // cleanup
        if (id < 0) {
            // Negative ids stand for rows without a player, as passed by cancelAll.
            return;
        }
        // stop
        row = findPlayerIndex(id);
        if ((slot = playerState[row][2]) < 0) {
            return;
        }
        p = (Player) players[slot];
        try {

            if (p.getState() != Player.CLOSED) {
                p.stop();
            }
        } catch (Exception _e) {
        }
        playStatus[row] = 1;
        if (deallocateOnStop) {
            try {
                if (p.getState()
                        != Player.CLOSED) {
                    p.deallocate();
                }
            } catch (Exception _e) {
            }
        }
        release = ((playerTable[row][4] >> 1) & 1) != 1;
        if (release) {
            try {
                if (p.getState()
                        == Player.PREFETCHED) {
                    p.deallocate();
                }
                // After the deallocate above the player is REALIZED, so it is closed here.
                if (p.getState()
                        == Player.REALIZED
                        || p.getState() == Player.UNREALIZED) {
                    p.close();
                }
            } catch (Exception _e) {
            }
            // Clearing the row's state makes createPlayer build a new player the next time this
            // row plays.
            players[row] = null;
            playerState[row][0] = -1;
            playerState[row][1] = -1;
            playerState[row][2] = -1;
            playStatus[row] = -1;
        }
    }

    /**
     * Called by the media framework for events of any player. Events are ignored while sound is
     * stopped or when the player's slot has no row currently playing (status 0). STOPPED releases
     * the row. END_OF_MEDIA marks it ended (2) and then plays the follow-up id from column 6 when
     * it is above 0, or, for a row with flag bit 3, plays the same track again or another track of
     * its group.
     */
    public void playerUpdate(
            Player p,
            String event,
            Object eventData) {

        // VARIABLES

        // file and player state union
        int found, id, row, groupId, nextId, size, i, j;
        // whether current track can loop forever
        boolean looping, endedLoop;
        Vector allowed;

        if (stopped) {
            return;
        }
        // FIND

        // find player
        found = -1;
        for (i = 0; i < playerCount; ++i) {
            if (p == (Player) players[i]) {
                found = i;
                break;
            }
        }
        id = -1;
        row = -1;
        // Matches the slot found above against the rows, since rows sharing a file share one
        // Player.
        for (i = 0; i < playerCount; ++i) {
            if (found == playerState[i][2]
                    && playStatus[i] == 0) {
                row = findPlayerIndex(id = playerState[i][0]);
                break;
            }
        }

        // HANDLE

        // process sound update event
        if (row < 0) {
            return;
        }
        // remove completed sound
        if (event == PlayerListener.STOPPED) {

            stopOrRelease(id);
            return;
        }

        // END OF MEDIA

        if (event == PlayerListener.END_OF_MEDIA) {

            stopOrRelease(id);
            playStatus[row] = 2;
            looping = ((playerTable[row][4] >> 3) & 1) == 1;
            endedLoop = playStatus[row] == 2;
            if (playerTable[row][6] > 0) {
                // play the follow-up track
                playStatus[row] = 2;
                triggerSound(playerTable[row][6]);
                return;
            }
            if (looping && endedLoop) {
                // loop with another track of the same group
                nextId = id;
                // Column 5 is the group, -1 for none; a grouped track continues with another
                // member of its group.
                if (playerTable[row][5] >= 0) {
                    groupId = playerTable[row][5];
                    allowed = new java.util.Vector(1, 1);
                    for (j = 0; j < playerCount; ++j) {
                        if (playerTable[row][5] >= 0
                                && playerTable[j][5] == groupId
                                && id != playerTable[j][0]) {
                            allowed.addElement(new Integer(playerTable[j][0]));
                        }
                    }
                    size = allowed.size();
                    // allowed holds the group's other ids. Only when it has at least two entries
                    // is one picked at random; with fewer, nextId stays the ended id and the same
                    // track plays again.
                    if (size > 1) {
                        while (nextId == id) {
                            nextId = ((Integer) allowed.elementAt(randomInt(size))).intValue();
                        }
                    }
                }
                // A negative pick falls back to the row's own id.
                if (nextId < 0) {
                    nextId = playerTable[row][0];
                }
                playStatus[row] = 2;
                triggerSound(nextId);
            }
        }
    }

    /**
     * Builds playerTable from the fixed list, keeping only rows whose file exists, resets every
     * per-row sound array, creates players for rows flagged to preload, and advances the shared
     * loader progress. Starts the InputThread when any row is handled by it. Marks sound as
     * initialized.
     */
    public static void loadPlayers() {

        // VARIABLES

        // list of sound files to read
        int soundList[][];
        // cursor
        int i, tableRow, row, startProgress;
        // file exists check
        boolean exists[], looping, loaded, anyLooping;
        String soundFile;
        // stream opened by the check
        java.io.InputStream probe;

        // INIT

        // state
        startProgress = LoaderThread.progress;
        i = 0;
        // Columns: id, file number, type index, priority, flags, group, follow-up id, and an
        // eighth value copied along. Flag bits: 0 preload here, 1 keep loaded after stop, 2 play
        // and stop through InputThread, 3 replay on end, 4 replace only tracks with the same bit
        // 3, 5 use the effect volume. For example 12 sets bits 2 and 3, and 36 sets bits 2 and 5.
        soundList =
                new int[][]
                {
                    {
                        0, 0, 0, 1, 12, -1, -1, 40749
                    },
                    {
                        1, 1, 0, 4, 12, 2, -1, 49994
                    },
                    {
                        2, 2, 0, 4, 12, 2, -1, 35177
                    },
                    {
                        3, 3, 0, 4, 12, 2, -1, 52892
                    },
                    {
                        4, 4, 0, 6, 36, -1, -1, 12268
                    },
                    {
                        5, 10, 0, 3, 36, -1, -1, 4631
                    },
                    {
                        6, 11, 0, 3, 36, -1, -1, 4063
                    },
                    {
                        7, 12, 0, 3, 4, -1, -1, 618
                    },
                    {
                        8, 20, 0, 4, 4, -1, -1, 951
                    },
                    {
                        9, 21, 0, 2, 4, -1, -1, 2004
                    },
                    {
                        10, 22, 0, 2, 4, -1, -1, 1199
                    },
                    {
                        11, 23, 0, 3, 4, -1, -1, 1933
                    },
                    {
                        12, 24, 0, 4, 4, -1, -1, 1251
                    },
                    {
                        13, 25, 0, 3, 4, -1, -1, 701
                    }
                };
        exists = new boolean[soundList.length];
        // check if file exists
        for (row = 0; row < soundList.length; ++row) {
            // Same zero-padded naming as createPlayer: file 4 gives "/04.mid" and file 20 gives
            // "/20.mid".
            if (soundList[row][1] < 10) {
                soundFile = "/0" + soundList[row][1] + fileExts[soundList[row][2]];
            } else {
                soundFile = "/" + soundList[row][1] + fileExts[soundList[row][2]];
            }
            if ((probe = instance.getClass().getResourceAsStream(soundFile)) == null) {
                exists[row] = false;
            } else {
                exists[row] = true;
                ++i;
                try {
                    probe.close();
                } catch (Exception _e) {
                }
            }
        }
        // Rows of missing files are dropped, so a row index can differ from its id; lookups
        // therefore go by id through findPlayerIndex.
        playerTable = new int[i][8];
        tableRow = 0;
        for (row = 0; row < soundList.length; ++row) {
            if (!exists[row]) {
                continue;
            }
            System.arraycopy(soundList[row], 0, playerTable[tableRow], 0, soundList[row].length);
            ++tableRow;
        }
        playerCount = playerTable.length;

        // The per-row arrays are allocated on the first call only and reused after that.
        if (players == null) {
            players = new Object[playerCount];
            playerState = new int[playerCount][4];
            playStatus = new byte[playerCount];
            savedIds = new int[playerCount];
            playerTimes = new long[playerCount];
        }
        for (i = 0; i < playerCount; i++) {
            playerState[i][0] = -1;
            playerState[i][1] = -1;
            playerState[i][2] = -1;
            playStatus[i] = -1;
            savedIds[i] = -1;
            playerTimes[i] = -1;
            players[i] = null;
        }
        // create sound players
        System.gc();
        anyLooping = false;
        for (i = 0; i < playerCount; ++i) {
            // analyze sound file
            looping = ((playerTable[i][4] >> 2) & 1) == 1;
            loaded = ((playerTable[i][4]) & 1) == 1;
            if (loaded && players[i] == null) {
                createPlayer(i);
            }
            if (looping) {
                anyLooping = true;
            }
            // get next sound file
            LoaderThread.progress = ((100 - startProgress) * i / playerCount) + startProgress;
            Thread.yield();
        }
        // start the player
        if (anyLooping && musicThread == null) {
            (musicThread = new InputThread()).start();
        }
        initialized = true;
    }

    /**
     * Entry point for play requests by id. Nothing plays in sound mode 0 (all off). Otherwise a
     * row plays only when its flag bit 3 or bit 5 is set, mode 2 is on, or it is row 0. A grouped
     * row is replaced by a random member of its group, itself included. Bit 2 rows go to the
     * InputThread queue, other rows to queueTrack, and a row not already playing is marked
     * requested (4).
     */
    public static void triggerSound(
            int id) {

        // VARIABLES

        int row, flags, playId, group, c, i;
        boolean play, isLooping;
        Vector allowed;

        // PLAY

        // play the sound
        if (id < 0) {
            return;
        }
        row = findPlayerIndex(id);
        if (row >= 0) {
            flags = playerTable[row][4];
            if (isSoundMode(0)
                    || (((flags >> 3) & 1) != 1
                    && ((flags >> 5) & 1) != 1
                    && !isSoundMode(2)
                    && row != 0)) {
                return;
            }
            isLooping = (((flags >> 2) & 1) == 1);
            playId = id;
            // Example: ids 1, 2 and 3 share group 2, so a request for id 1 plays one of those
            // three at random.
            if (playerTable[row][5] >= 0) {
                // pick a random track of the same group
                allowed = new Vector(1, 1);
                group = playerTable[row][5];
                for (i = 0; i < playerCount; ++i) {
                    if (playerTable[row][5] >= 0
                            && playerTable[i][5] == group) {
                        allowed.addElement(new Integer(playerTable[i][0]));
                    }
                }
                c = allowed.size();
                if (c > 1) {
                    playId = ((Integer) allowed.elementAt(randomInt(c))).intValue();
                }
            }
            play = true;
            // The check uses the requested row, not the randomly picked one.
            if (avoidRepeat && playStatus[row] == 0) {
                play = false;
            }
            if (play) {
                if (isLooping) {
                    if (!InputThread.loopReady) {
                        (musicThread = new InputThread()).start();
                    }
                    InputThread.queueTrack(playId);
                } else {
                    queueTrack(playId);
                }
                if (playStatus[row] != 0) {
                    playStatus[row] = 4;
                }
            }
        }
    }

    /**
     * Routes a stop either to InputThread (flag bit 2) or to stopTrack; negative ids are ignored.
     */
    public static void stopOrRelease(
            int id) {

        // VARIABLES

        int playerId;

        // CHECK

        // looping sounds are stopped by their own thread
        if (id < 0) {
            return;
        }
        playerId = findPlayerIndex(id);
        if (((playerTable[playerId][4] >> 2) & 1) == 1) {
            InputThread.stopTrack(id);
        } else {
            stopTrack(id);
        }
    }

    /**
     * Stops every row by its current id; rows without a player hold -1 and are skipped by
     * stopOrRelease.
     */
    public static void cancelAll() {

        // VARIABLES

        int counter;

        // STOP

        // release or pause and stop at beginning
        for (counter = 0; counter < playerCount; ++counter) {
            stopOrRelease(playerState[counter][0]);
        }
    }

    /**
     * Does nothing while stopped. In queue mode only the pending id is updated: a new id replaces
     * it only with strictly higher priority, so with a pending priority of 3 another 3 is dropped
     * and a 4 replaces it. Otherwise the track plays at once.
     */
    public static void queueTrack(int id) {

        // VARIABLES

        int pendingPriority, priority;
        boolean allow;

        // EITHER DIRECT PLAY OR QUEUE SOUND

        if (stopped) {
            return;
        }
        // either then play or set next track
        if (queueMode) {
            // replace the queued sound only by one of higher priority
            allow = true;
            if (pendingId >= 0) {
                pendingPriority = playerTable[findPlayerIndex(pendingId)][3];
                priority = playerTable[findPlayerIndex(id)][3];
                if (priority <= pendingPriority) {
                    allow = false;
                }
            }
            if (allow) {
                pendingId = id;
            }
        } else {
            playTrack(id);
        }
    }

    /**
     * Plays the pending id, then clears it whether or not playTrack started it.
     */
    public static void playQueued() {

        // PLAY QUEUED

        // play the new activated sound
        if (pendingId < 0) {
            return;
        }
        playTrack(pendingId);
        pendingId = -1;
    }

    /**
     * Sets stopped, then for each playing or requested row saves its id in savedIds, stops it and
     * marks it paused (3). While stopped, queueTrack and playerUpdate ignore everything.
     */
    public static void pauseAll() {

        // VARIABLES

        int counter, id;

        if (!stopped) {
            System.currentTimeMillis();
        }

        stopped = true;
        for (counter = 0; counter < playerCount; ++counter) {
            if (playStatus[counter] == 0 || playStatus[counter] == 4) {
                id = playerState[counter][0];
                savedIds[counter] = id;
                stopOrRelease(id);
                playStatus[counter] = 3;
            }
        }
    }

    /**
     * Returns the row whose active id matches, else the row whose table id matches, else -1. An id
     * of -1 matches the first row without a player, so callers test for negative ids before
     * looking up.
     */
    public static int findPlayerIndex(
            int id) {

        // VARIABLES

        // result
        int result;
        int i;

        // GET

        // find the index containing the id
        result = -1;
        for (i = 0; i < playerCount; ++i) {
            if (playerState[i][0] == id) {
                result = i;
                break;
            }
        }
        if (result == -1) {
            for (i = 0; i < playerCount; ++i) {
                if (playerTable[i][0] == id) {
                    result = i;
                    break;
                }
            }
        }
        // return
        return (result);
    }

    /**
     * Measuring pass over a screen: the draw helpers are called with a null Graphics so they only
     * return heights. Returns the total content height. addHitBox is still called for option and
     * item rows, with y starting at the current scroll offset.
     */
    private static int layoutScreen(
            final int screenId) {

        // VARIABLES

        // height of content
        int y, h, result, optionIndex, blockIndex, itemIndex, arg;
        String text;
        int script[];
        String lines[];
        boolean isSelected;

        // MEASURE

        // init
        result = 0;
        script = screenScripts[screenId];
        // Needed because layoutScreen can be called before openScreen's own count is set.
        itemCount = countItems(screenId);
        blockIndex = 0;
        optionIndex = 0;
        // Starts at the current scroll offset so hit boxes line up with the rows as drawn.
        y = scrollPos;
        // measure each item
        for (itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
            text = null;
            if (itemTexts != null && itemTexts[itemIndex] != null) {
                text = itemTexts[itemIndex];
            }
            // Soft keys, the title and hidden rows take no space in the scrolling content.
            switch (script[(itemIndex << 2) + 2]) {
                case 2:
                case 3:
                case 51:
                case 250:
                    break;
                case 50:
                    h = drawHeader(null, text, 0);

                    result += h;
                    y += h;
                    break;
                case 102: {
                    h = drawOption(null, text, y, itemIndex == selectedIndex, optionIndex);

                    GameState.addHitBox(hitBoxX, y, hitBoxWidth, h, 0, itemIndex);

                    result += h;
                    ++optionIndex;
                    y += h;
                    break;
                }
                case 103:
                case 104:
                    // Must consume itemLines in the same order as paintMenu, which is why
                    // blockIndex advances for kinds 103 and 104 alike.
                    lines = itemLines[blockIndex];
                    ++blockIndex;

                    h = drawTextBlock(null, lines, 0);

                    result += h;
                    y += h;
                    break;
                case 105:
                    h = drawNavBar(null, script[(itemIndex << 2) + 1], 0);

                    result += h;
                    y += h;
                    break;
                default:
                    arg = script[(itemIndex << 2) + 1];
                    isSelected = (itemIndex == selectedIndex);
                    // field row
                    if (arg == 20) {
                        h = drawLabel(null, null, 0, isSelected);
                    } else {

                        h = drawItem(null, text, y, isSelected, itemIndex);

                    }
                    GameState.addHitBox(hitBoxX, y, hitBoxWidth, h, 0, itemIndex);
                    result += h;
                    y += h;
                    break;
            }
        }
        return (result);
    }

    /**
     * Box 0 (unselected rows) gets no scrolling and box 1 (the selected row) gets the values -2
     * and 0, and both delays are reset, so a newly selected long text starts again from its
     * beginning.
     */
    private static void resetItemTextEffects() {
        gameView.setTextScrollSpeed(0, 0, 0);
        gameView.resetTextScrollDelay(0, Graphics.TOP | Graphics.LEFT);
        gameView.setTextScrollSpeed(1, -2, 0);
        gameView.resetTextScrollDelay(1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws an option row: its text, and a square box that is filled when the option is checked.
     * The height is font 3's measured height plus 5; a null Graphics or text only returns it.
     * Example: a font height of 12 gives h 17, a box of 8 pixels and a box top 4 pixels below
     * yCursor.
     */
    private static int drawOption(Graphics g, String text, int yCursor, boolean isSelected, int optionIndex) {

        // VARIABLES

        // font and temps
        Font f;
        byte checkState;
        int h, optionSize, topOffset, radioX, textOffset;

        // DRAW

        // init
        f = GameState.fonts[3];
        h = (byte) (GameState.fontMetrics[3] >> 16) + 5;
        optionSize = h >> 1;
        // The box sits one seventh of the screen width plus 5 pixels in from the left margin, and
        // the text starts 10 pixels after the box.
        radioX = 5 + leftMargin + GameState.screenWidth / 7;
        topOffset = (((h - optionSize) >> 1) + yCursor);
        textOffset = optionSize + 10 + GameState.screenWidth / 7;
        if (g == null || text == null) {
            return (h);
        }
        if (isSelected) {
            f.stringWidth(text);
            g.setClip(0, topMargin, GameState.screenWidth, viewHeight);
            g.setColor(GameState.colors[17]);
            gameView.setTextBox(1, leftMargin + textOffset, yCursor, contentWidth - textOffset, h, 401);
            gameView.drawText(text, 1, 3, g);
            // Only the selected row steers scrolling, so the view follows the cursor.
            if (!GameState.noScroll) {
                scrollToCursor(yCursor, h, selectedIndex);
            }
        } else if (yCursor > -h && yCursor <= GameState.screenHeight) {
            g.setColor(GameState.colors[16]);
            gameView.setTextBox(0, leftMargin + textOffset, yCursor, contentWidth - textOffset, h, 273);
            gameView.drawText(text, 0, 3, g);
        }
        if (yCursor > -h && yCursor <= GameState.screenHeight) {
            checkState = itemChecked[optionIndex];
            g.setClip(leftMargin, topMargin, contentWidth, viewHeight);
            if (isSelected) {
                g.setColor(GameState.colors[17]);
            } else {
                g.setColor(GameState.colors[16]);
            }
            g.fillRect(radioX, topOffset, optionSize, optionSize);
            g.setColor(GameState.colors[14]);
            g.drawRect(radioX, topOffset, optionSize - 1, optionSize - 1);
            // The check mark is an inner square 2 pixels in on each side: an 8-pixel box gets a
            // 4-pixel mark.
            if (checkState == 1) {
                // draw the check mark
                radioX += 2;
                optionSize -= 4;
                g.fillRect(radioX, ((h - optionSize) >> 1) + yCursor, optionSize, optionSize);
            }
        }
        return (h);
    }

    /**
     * Draws one menu row, with an optional icon when the extra value's second byte is 255. Its low
     * byte then selects the icon. Layout bit 2 of textBoxes[4] centers the text and icon, and bit 0
     * aligns them left.
     */
    private static int drawItem(Graphics g, String text, int yCursor, boolean isSelected, int itemIndex) {

        // VARIABLES

        Font f;
        byte fontHeight;
        int h, iconArg, iconX, divider;
        short layout;
        boolean centered, leftAligned;
        Image optionImage;

        // DRAW

        // init
        f = GameState.fonts[3];
        // Measured glyph height of font 3; the row is 5 pixels taller.
        fontHeight = (byte) (GameState.fontMetrics[3] >> 16);
        h = fontHeight + 5;
        if (g == null) {
            return (h);
        }
        // Reads the extra value of this row in the current screen, so currentScreen must already
        // be set.
        iconArg = screenScripts[currentScreen][(itemIndex << 2) + 3];
        g.setFont(f);

        if (isSelected) {
            f.stringWidth(text);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setClip(leftMargin, topMargin, contentWidth, viewHeight);
            g.setColor(GameState.colors[17]);
            // Example: extra 65283 (0xFF03) has 255 in its second byte and selects icon 3.
            if (iconArg > 0
                    && ((iconArg >> 8) & 0xff) == 255) {
                // draw the item icon
                iconX = 0;
                divider = 1;
                layout = gameView.textBoxes[4];
                centered = (layout & 4) == 4;
                leftAligned = (layout & 1) == 1;
                if (centered) {
                    divider = 2;
                    // Centers the icon, the 18-pixel gap and the text as one unit: screen width
                    // 240 and text width 100 give 120 - 59 = 61.
                    iconX = (GameState.screenWidth / 2) - ((f.stringWidth(text) + 16 + 2) / 2);
                } else if (leftAligned) {
                    iconX = leftMargin;
                }
                optionImage = MenuConfig.getIcon(iconArg & 255);

                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.drawImage(optionImage, iconX, yCursor + fontHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                // The text starts 18 pixels to the right, or 9 when centered, since the centered
                // text box also centers the text itself.
                gameView.setTextBox(1, leftMargin + (16 + 2) / divider, yCursor, contentWidth, h, 404);
            } else {
                gameView.setTextBox(1, leftMargin, yCursor, contentWidth, h, 404);
            }
            gameView.drawText(text, 1, 3, g);
            if (!GameState.noScroll) {
                scrollToCursor(yCursor, h, selectedIndex);
            }
        } else if (yCursor > -h && yCursor <= viewHeight + topMargin) {
            g.setColor(GameState.colors[16]);
            if (iconArg > 0
                    && ((iconArg >> 8) & 0xff) == 255) {
                // draw the item icon
                iconX = 0;
                divider = 1;
                layout = gameView.textBoxes[4];
                centered = (layout & 4) == 4;
                leftAligned = (layout & 1) == 1;
                if (centered) {
                    divider = 2;
                    iconX = (GameState.screenWidth / 2) - ((f.stringWidth(text) + 16 + 2) / 2);
                } else if (leftAligned) {
                    iconX = leftMargin;
                }
                optionImage = MenuConfig.getIcon(iconArg & 255);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.drawImage(optionImage, iconX, yCursor + fontHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                gameView.setTextBox(0, leftMargin + (16 + 2) / divider, yCursor, contentWidth, h, 276);
            } else {
                gameView.setTextBox(0, leftMargin, yCursor, contentWidth, h, 276);
            }
            gameView.drawText(text, 0, 3, g);
        }
        return (h);
    }

    /**
     * Draws a row in the label colors (22 selected, 21 otherwise) without an icon. A null Graphics
     * only returns the height, font 3's measured height plus 5.
     */
    private static int drawLabel(Graphics g, String text, int yCursor, boolean isSelected) {

        // VARIABLES

        // item height
        int h;
        // font
        Font f;

        // DRAW

        // init
        f = GameState.fonts[3];
        h = (byte) (GameState.fontMetrics[3] >> 16) + 5;
        if (g == null) {
            return (h);
        }
        g.setFont(f);

        if (isSelected) {
            f.stringWidth(text);
            g.setClip(0, topMargin, GameState.screenWidth, viewHeight);
            g.setColor(GameState.colors[22]);
            gameView.setTextBox(1, leftMargin, yCursor, contentWidth, h, 404);
            gameView.drawText(text, 1, 3, g);
            if (!GameState.noScroll) {
                scrollToCursor(yCursor, h, selectedIndex);
            }
        } else if (yCursor > -h && yCursor <= viewHeight + topMargin) {
            g.setColor(GameState.colors[21]);
            gameView.setTextBox(0, leftMargin, yCursor, contentWidth, h, 276);
            gameView.drawText(text, 0, 3, g);
        }
        return (h);
    }

    /**
     * Eases scrollPos halfway, rounded up, toward the position that shows the item, one step per
     * call, so the scroll glides over several frames. Example: an item bottom 10 pixels below the
     * view moves scrollPos up 5, then 3, 1 and 1 on the following calls. The first selectable row
     * instead pulls the view back toward the unscrolled position.
     */
    private static void scrollToCursor(int yCursor, int itemHeight, int itemIndex) {

        // VARIABLES

        int bottom, viewBottom, v, topOffset;

        // ADJUST

        // adjust scroll offset
        bottom = (yCursor + itemHeight);
        viewBottom = (topMargin
                + viewHeight);
        if (itemIndex == firstSelectable(currentScreen)) {
            topOffset = (scrollPos
                    - topMargin);
            // Example: scrolled up by 7 gives topOffset -7; in Java -7 / 2 = -3 and -7 % 2 = -1,
            // so scrollPos grows by 4.
            scrollPos -= (topOffset / 2) + (topOffset % 2);
        } else if (bottom > viewBottom) {
            v = (bottom - viewBottom);
            scrollPos -= (v / 2) + (v % 2);
        } else if (yCursor < topMargin) {
            v = (topMargin
                    - yCursor);
            scrollPos += (v / 2) + (v % 2);
        }

    }

    /**
     * Draws a centered row of two or three button sprites for one button-bar id, each with an
     * optional shadow sprite 5 pixels to its right. Heights and widths come from the frame sizes
     * in spriteInfo at sprite * 10 + 5 and + 4, plus 5-pixel gaps. An unknown id draws nothing and
     * takes 5 pixels; a null Graphics only returns the height.
     */
    private static int drawNavBar(Graphics g, int navBarItemId, int yCursor) {

        // VARIABLES

        // sprites, their shadows and their frames
        int first, firstShadow, second, secondShadow, third, thirdShadow,
                firstFrame, secondFrame, thirdFrame, buttonHeights, widths, x;

        // LAYOUT

        // init
        firstShadow = secondShadow = third = thirdShadow = -1;
        thirdFrame = 0;
        switch (navBarItemId) {
            case 127:
                first = 94;
                second = 102;
                third = 30;
                thirdFrame = 0;
                secondFrame = 0;
                firstFrame = 0;
                // 305, 945 and 1025 are the frame heights of sprites 30, 94 and 102, and 304, 944
                // and 1024 their widths.
                buttonHeights = Math.max(spriteInfo[305], Math.max(spriteInfo[945], spriteInfo[1025]));
                widths = spriteInfo[944] + spriteInfo[1024] + spriteInfo[304] + (5 * 3);

                break;
            case 132:
                first = 98;
                firstShadow = 97;
                second = 98;
                secondShadow = 97;
                firstFrame = 0;
                secondFrame = 1;
                buttonHeights = Math.max(spriteInfo[985], spriteInfo[985]);
                widths = spriteInfo[984] + spriteInfo[984] + (5 * 2);

                break;
            case 134:
                first = 72;
                firstShadow = 71;
                second = 35;
                secondShadow = 34;
                third = 72;
                thirdShadow = 71;
                firstFrame = 3;
                secondFrame = 2;
                thirdFrame = 2;
                buttonHeights = Math.max(spriteInfo[725], Math.max(spriteInfo[725], spriteInfo[355]));
                widths = spriteInfo[724] + spriteInfo[354] + spriteInfo[724] + (5 * 3);

                break;
            case 137:
                first = 57;
                firstShadow = 56;
                second = 90;
                secondShadow = 89;
                third = 27;
                thirdShadow = 26;
                firstFrame = 1;
                secondFrame = 0;
                thirdFrame = 0;
                buttonHeights = Math.max(spriteInfo[275], Math.max(spriteInfo[575], spriteInfo[905]));
                widths = spriteInfo[574] + spriteInfo[904] + spriteInfo[274] + (5 * 3);

                break;
            case 140:
                first = 68;
                firstShadow = 67;
                second = 70;
                secondShadow = 69;
                third = 68;
                thirdShadow = 67;
                firstFrame = 0;
                secondFrame = 0;
                thirdFrame = 1;
                buttonHeights = Math.max(spriteInfo[685], Math.max(spriteInfo[685], spriteInfo[705]));
                widths = spriteInfo[684] + spriteInfo[704] + spriteInfo[684] + (5 * 3);

                break;
            case 146:
                first = 78;
                firstShadow = 77;
                second = 25;
                secondShadow = 24;
                third = 43;
                thirdShadow = 42;
                firstFrame = 0;
                secondFrame = 1;
                thirdFrame = 3;
                buttonHeights = Math.max(spriteInfo[435], Math.max(spriteInfo[785], spriteInfo[255]));
                widths = spriteInfo[784] + spriteInfo[254] + spriteInfo[434] + (5 * 3);

                break;
            case 150:
                first = 49;
                firstShadow = 48;
                second = 51;
                secondShadow = 50;
                third = 86;
                thirdShadow = 85;
                firstFrame = 0;
                secondFrame = 1;
                thirdFrame = 0;
                buttonHeights = Math.max(spriteInfo[865], Math.max(spriteInfo[495], spriteInfo[515]));
                widths = spriteInfo[494] + spriteInfo[514] + spriteInfo[864] + (5 * 3);

                break;
            default:
                return (5);
        }

        if (g == null) {
            return (buttonHeights + 5);
        }
        // Example: screen width 240 and total width 150 start the row at x = 45.
        x = (GameState.screenWidth - widths) / 2;
        if (first != -1) {
            if (firstShadow != -1) {
                drawSprite(g, x + 5, yCursor, firstShadow, firstFrame);
            }
            drawSprite(g, x, yCursor, first, firstFrame);
            // Advances by the button's frame width plus the 5-pixel gap.
            x += spriteInfo[(first * 10) + 4] + 5;
        }
        if (second != -1) {
            if (secondShadow != -1) {
                drawSprite(g, x + 5, yCursor, secondShadow, secondFrame);
            }
            drawSprite(g, x, yCursor, second, secondFrame);
            x += spriteInfo[(second * 10) + 4] + 5;
        }
        if (third != -1) {
            if (thirdShadow != -1) {
                drawSprite(g, x + 5, yCursor, thirdShadow, thirdFrame);
            }
            drawSprite(g, x, yCursor, third, thirdFrame);
        }
        return (buttonHeights + 5);
    }

    /**
     * Draws wrapped lines in font 10, one measured glyph height apart. The block is lines times
     * height plus 10 pixels; null lines take no space. A line is drawn only while at least half of
     * it lies inside the view: with height 12 and topMargin 40, a line at y 34 is drawn and one at
     * 33 is not.
     */
    private static int drawTextBlock(Graphics g, String lines[], int yCursor) {

        // VARIABLES

        // line height
        byte h;
        // iterator
        int i, start, linesCount, textBlockHeight;
        // font
        Font f;

        // DRAW

        // init
        if (lines == null) {
            return (0);
        }
        f = GameState.fonts[10];
        h = (byte) (GameState.fontMetrics[10] >> 16);
        linesCount = lines.length;
        textBlockHeight = (h * linesCount);
        if (g == null) {
            return (textBlockHeight + 10);
        }
        start = yCursor;
        g.setColor(GameState.colors[18]);
        g.setFont(f);
        g.setClip(leftMargin, topMargin, GameState.screenWidth - leftMargin, viewHeight);
        // process lines
        for (i = 0; i < linesCount; ++i) {
            if (start >= topMargin - h / 2
                    && start + h / 2 <= topMargin + viewHeight
                    && lines[i] != null) {

                g.drawString(lines[i], leftMargin,
                        start, Graphics.TOP | Graphics.LEFT);

            }
            start += h;
        }
        return (textBlockHeight + 10);
    }

    /**
     * Draws a header in font 1, skipping it when it starts below the view. The height is font 1's
     * measured height plus 5 and is returned even when nothing is drawn.
     */
    private static int drawHeader(Graphics g, String text, int yCursor) {

        // VARIABLES

        Font f;
        int h;

        // DRAW

        // init
        f = GameState.fonts[1];
        h = (byte) (GameState.fontMetrics[1] >> 16) + 5;
        if (g != null && yCursor <= viewHeight + topMargin) {
            g.setClip(leftMargin, topMargin, contentWidth, viewHeight);

            g.setColor(GameState.colors[19]);

            g.setFont(f);

            gameView.setTextBox(3, leftMargin, yCursor, contentWidth, h, 404);
            gameView.drawText(text, 3, 1, g);

        }
        return (h);
    }

    /**
     * Draws the screen title over the whole screen. paintMenu places it at topMargin minus its own
     * height, and openScreen had already added that height to topMargin, so the title sits just
     * above the scrolling content.
     */
    private static int drawTitle(Graphics g, String text, int yCursor) {

        // VARIABLES

        Font f;
        int h;

        // DRAW

        // init
        f = GameState.fonts[1];
        h = (byte) (GameState.fontMetrics[1] >> 16) + 5;
        if (g != null) {
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(GameState.colors[20]);
            g.setFont(f);
            gameView.setTextBox(2, leftMargin, yCursor, contentWidth, h, 148);
            gameView.drawText(text, 2, 1, g);
        }
        return (h);
    }

    /**
     * Draws the soft keys and the scroll arrows at the bottom edge with sprite 127. The left key
     * shows unless the selected row is text or a button bar, the right key when there is a screen
     * to go back to; both hide while the menu is closed unless the screen defines its own key
     * rows. Default frames 16384, 16388, 16390 and 16391 have bit 14 set, so drawSprite takes
     * regions 0, 4, 6 and 7. Returns font 3's height.
     */
    private static int drawScrollArrows(Graphics g) {

        // VARIABLES

        // font height
        byte h;
        // touch button behavior flags
        boolean showLeft, showRight, showDown, showUp;
        int kind, leftFrame, rightFrame, s;

        // DRAW

        // init
        h = (byte) (GameState.fontMetrics[3] >> 16);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        if (g != null) {
            kind = screenScripts[currentScreen][(selectedIndex << 2) + 2];
            showLeft = kind != 103
                    && kind != 104
                    && kind != 105;
            showRight = (navStack.size() > 0);
            leftFrame = 16384;
            rightFrame = 16388;
            if (!menuOpen) {
                showLeft = false;
                showRight = false;
            }
            if (leftIcon >= 0) {
                leftFrame = leftIcon;
                showLeft = true;
            }
            if (rightIcon >= 0) {
                rightFrame = rightIcon;
                showRight = true;
            }

            if (showLeft) {
                // 1274 is the frame width of sprite 127; the right key mirrors the left one by
                // twice that width plus 2.
                drawSprite(g, spriteInfo[1274] + 2, GameState.screenHeight, 127, leftFrame);
            }
            if (showRight) {
                drawSprite(g, GameState.screenWidth - (spriteInfo[1274] << 1) - 2, GameState.screenHeight, 127, rightFrame);
            }
            showDown = showUp = false;
            // layoutScreen also registers the rows' hit boxes again on every paint.
            if ((s = layoutScreen(currentScreen)) > viewHeight) {
                // Example: content 300, topMargin 40 and view 200 give 60; the initial scrollPos
                // of 40 makes -40 < 60, so the down arrow shows. The up arrow shows once the
                // content has scrolled more than 5 pixels.
                s -= topMargin + viewHeight;
                if (-scrollPos < s) {
                    showDown = true;
                }
                if (scrollPos < topMargin - 5) {
                    showUp = true;
                }
            }
            if (showDown) {
                drawSprite(g, GameState.screenWidth / 2 - spriteInfo[1274], GameState.screenHeight, 127, 16390);
            }
            if (showUp) {
                drawSprite(g, GameState.screenWidth / 2, GameState.screenHeight, 127, 16391);
            }
        }
        // return
        return (h);
    }

    /**
     * Runs a menu command: the argument of a kind-101 row, or a number passed in directly.
     */
    static void handleCommand(int id) {
        switch (id) {
            case 15:
            case 1:
                // Level rows keep level number plus one in their extra value, so the current level
                // is extra - 1.
                gameView.currentLevel = (screenScripts[currentScreen][(selectedIndex << 2) + 3]) - 1;
                gameView.reset();
                menuOpen = false;
                gameView.startWorker(101);
                break;
            case 2:
                gameView.setScreen(4);
                instance.destroyApp(false);
                break;
            case 3:

                GameState.resumeGame();

                break;
            case 4:
                navStack.removeAllElements();
                menuOpen = false;
                GameState.loading = false;
                gameView.startWorker(5);
                break;
            case 5:
                popScreen();
                break;
            // Applies a new sound choice: stops everything, then requests the music that fits the
            // screen (ids 0 or 5 on screen 5, ids 8 and 1 on screens from 101 up), saves the flags
            // and goes back.
            case 6:
                cancelAll();
                if (gameView.screen == 5) {
                    if (isSoundMode(1)) {
                        triggerSound(0);
                    } else if (isSoundMode(2)) {
                        triggerSound(5);
                    }
                } else if (gameView.screen >= 101) {
                    if (isSoundMode(2)) {
                        triggerSound(8);
                    }
                    if (isSoundMode(1)) {
                        triggerSound(1);
                    }
                }
                saveSoundSettings();
                popScreen();
                break;
            // Discards unsaved option changes by reloading the stored flags.
            case 7:
                loadSoundSettings();
                popScreen();
                break;
            case 8:
                // This stores unlock 1 or 2 depending on whether 2 is already set, and setSoundMode
                // makes them mutually exclusive.
                if (!isSoundMode(2)) {
                    setSoundMode(1, 1);
                } else {
                    setSoundMode(2, 1);
                }
                saveSoundSettings();
                gameView.setScreen(5);
                break;
            case 9:
                // Index 0 clears flags 1, 2 and 5, which is sound off.
                setSoundMode(0, 1);
                saveSoundSettings();
                gameView.setScreen(5);
                break;
            case 10:
                openScreen(9);
                break;
            case 11:
                // The selected row's extra value picks the reward: 0 opens 29 levels and marks
                // level 0 done, 2 adds 300 * 1000 to both the time left and the time limit. The
                // game is saved before it resumes.
                switch (screenScripts[currentScreen][(selectedIndex << 2) + 3]) {
                    case 0:
                        gameView.levelsOpen = 29;
                        gameView.levelDone[0] = true;
                        break;
                    case 2:
                        gameView.timeLeft += 300 * 1000;
                        gameView.timeLimit += 300 * 1000;
                        break;
                }
                gameView.save();

                GameState.resumeGame();

                break;
            case 12:
                popScreen();
                break;
            case 13:

                GameState.resumeGame();

                // Restores the starting money before the level restarts.
                gameView.money = gameView.startMoney;
                menuOpen = false;
                gameView.startWorker(101);
                break;
            case 14:
                // Continues a saved game only when money remains; otherwise starts over.
                if (gameView.money > 0) {
                    gameView.load();
                } else {
                    gameView.reset();
                }
                menuOpen = false;

                gameView.startWorker(101);

                break;
            case 16:
                openScreen(7);
                break;
            case 20:
                // No effect when there is no moreGames screen.
                if (GameState.moreGames == null) {
                    break;
                }
                menuOpen = false;
                gameView.setScreen(6);
                GameState.moreGames.show();
                break;
            case 17:
                openScreen(7);
                break;
            case 18:
                gameView.resetBestScore(0);
                popScreen();
                break;
            case 19:
                // Same effect as a kind-100 row: remember the way back, then open screen 13.
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedIndex));
                openScreen(13);
                break;
            case 204:
                // Takes the link index from the selected row's extra value in screen 0's script,
                // whichever screen is shown.
                MenuConfig.openPlatformLink(MenuConfig.getLink(screenScripts[0][(selectedIndex << 2) + 3]));
                break;
        }
    }

    /**
     * Number of four-int rows in the screen's script; an empty script has 0.
     */
    private static int countItems(
            int screenId) {
        int count, scriptSize;

        // count items
        count = 0;
        scriptSize = screenScripts[screenId].length / 4;
        for (int i = 0; i < scriptSize; ++i, ++count) {
        }

        return (count);
    }

    /**
     * Counts rows whose kind is from 100 to 199; screen 9's two kind-101 rows give 2.
     */
    private static int countSelectable(
            int screenId) {

        // VARIABLES

        // item count
        int count;
        // temps
        int i, id, length, index;
        int script[];

        // GET

        // count selectable items
        count = index = 0;
        length = (script = screenScripts[screenId]).length / 4;
        for (i = 0; i < length; ++i, index += 4) {
            id = script[index + 2];
            if (id > 99 && id < 200) {
                ++count;
            }
        }
        // return
        return (count);
    }

    /**
     * Looks up the row's first value as a string id; a negative id gives "".
     */
    private static String getItemText(
            int screenId, int itemIndex) {

        // VARIABLES

        // result
        String result;
        // text id
        int textId;

        // GET

        // get label
        result = "";
        if ((textId = screenScripts[screenId][itemIndex << 2]) >= 0) {
            result = getString(textId);
        }

        return (result);
    }

    /**
     * Returns the first row with a kind from 100 to 199, or -1. Screen 3, a title row then a
     * kind-104 row, gives 1.
     */
    private static int firstSelectable(int screenId) {

        // VARIABLES

        // result
        int result;
        // temps
        int id, c;
        boolean notDone;
        int screenScript[];

        // GET

        // get first selectable index
        result = -1;
        notDone = true;
        screenScript = screenScripts[screenId];
        c = 0;
        while (notDone) {
            // Row c's kind sits at 4c + 2; when c equals the row count this exceeds the length and
            // the search ends.
            if ((c << 2) + 2 <= screenScript.length) {
                id = screenScript[(c << 2) + 2];
                if (id > 99 && id < 200) {
                    result = c;
                    notDone = false;
                }
            } else {
                notDone = false;
            }
            ++c;
        }
        // return
        return (result);
    }

    /**
     * Returns the first row of screen 0 whose text id is 205, or -1; screen 0's script starts with
     * such a row, so it gives 0.
     */
    static int findStartIndex(int programId, int externalScreenId) {
        int i;
        int screenScript[];

        if (screenScripts.length <= 0) {
            return (-1);
        }
        screenScript = screenScripts[0];
        for (i = 0; i < screenScript.length; i += 4) {
            if (screenScript[i] == 205) {
                return (i / 4);
            }
        }
        return (-1);
    }

    /**
     * Inserts a new row into screen 0's script at the given row index, always with kind 101 so it
     * runs the given command. An index equal to the row count appends. Example: inserting at row 2
     * of a seven-row script gives eight rows, old rows 2 onward each moving down by one.
     */
    static void insertScriptEntry(int screenId, int screenEntryIndex, int textId, int command, int flags, int argument) {
        int entryIndex;
        int screenScript[], newScreenScript[];

        if (screenScripts.length <= 0) {
            return;
        }
        screenScript = screenScripts[0];
        entryIndex = screenEntryIndex << 2;
        if (entryIndex < 0 || entryIndex > screenScript.length) {
            return;
        }
        newScreenScript = new int[screenScript.length + 4];
        if (entryIndex == 0) {
            System.arraycopy(screenScript, 0, newScreenScript, 4, screenScript.length);
        } else if (entryIndex == screenScript.length) {
            System.arraycopy(screenScript, 0, newScreenScript, 0, screenScript.length);
        } else {
            System.arraycopy(screenScript, 0, newScreenScript, 0, entryIndex);
            System.arraycopy(screenScript, entryIndex, newScreenScript, entryIndex + 4, screenScript.length - entryIndex);
        }
        newScreenScript[entryIndex] = textId;
        newScreenScript[entryIndex + 1] = command;
        newScreenScript[entryIndex + 2] = 101;
        newScreenScript[entryIndex + 3] = argument;
        screenScripts[0] = newScreenScript;
    }

    /**
     * Moves the selection to the next selectable row, wrapping to the top. On a text or button-bar
     * row it first scrolls down one line of font 10 until the content's end, and jumps past the
     * text when paintMenu saw more items below. The recursion that skips unselectable rows ends
     * because at least one selectable row exists.
     */
    static void moveCursorDown() {
        int id, rows, j;

        if (currentScreen == -1) {
            return;
        }
        if (countSelectable(currentScreen) > 0) {
            id = screenScripts[currentScreen][(selectedIndex << 2) + 2]; // get selected item id
            rows = screenScripts[currentScreen].length / 4; // get item count
            if (id == 103 || id == 104 || id == 105) {
                // scroll through a text block before moving on
                j = layoutScreen(currentScreen); // get entire item height
                j -= topMargin + viewHeight; // get scrollable distance
                if (-scrollPos < j) {
                    scrollPos -= GameState.fonts[10].getHeight();
                }
                // moreBelow and firstBelow come from the last paintMenu call.
                if (moreBelow) {
                    if (firstBelow >= 0) {
                        selectedIndex = firstBelow;
                        return;
                    }
                    ++selectedIndex;
                }
                return;
            }
            ++selectedIndex; // increment
            if (selectedIndex >= rows) { // check if menu identifier is out of bounds
                selectedIndex = 0; // loop
            }
            // check if item is unselectable and loop until an item which is selectable
            if ((id = screenScripts[currentScreen][(selectedIndex << 2) + 2]) <= 99
                    || id >= 200) {
                moveCursorDown();
            }
        }

        // update
        resetItemTextEffects();
        layoutScreen(currentScreen);
    }

    /**
     * Moves the selection to the previous selectable row, wrapping to the last one. On a text row
     * it first scrolls up one line of font 10 while the content is scrolled, and a jump target
     * seen above the selection is taken directly.
     */
    static void moveCursorUp() {
        int previousIndex, id, last, first, kind, i;
        int script[];

        if (currentScreen == -1) {
            return;
        }
        previousIndex = selectedIndex; // get current selected index
        if (countSelectable(currentScreen) > 0) {
            script = screenScripts[currentScreen];
            id = script[(selectedIndex << 2) + 2]; // get selected item id
            if (id == 103 || id == 104 || id == 105) { // check if item is text box
                // scrollPos below topMargin means the content has moved up, so there is text left
                // to scroll back to.
                if (scrollPos < topMargin) { // check if can scroll up
                    scrollPos += GameState.fonts[10].getHeight(); // get text size + padding
                } else {
                    --selectedIndex; // set next selectable item
                }
                // When the row did not change, stepping once more leaves the text row.
                if (moreAbove) { // check if more text above
                    if (previousIndex == selectedIndex) { // check if failed to scroll
                        --selectedIndex; // set previous selectable item to skip to top
                    }
                }
            } else if (skipTarget >= 0
                    && skipTarget < selectedIndex) { // check if options has item to skip to
                selectedIndex = skipTarget; // set next selectable option to current selection
            } else {
                --selectedIndex; // decrement
            }
            first = firstSelectable(currentScreen); // get first selectable item
            last = -1; // set last selectable item to invalid
            // Searches backward for the last selectable row, the wrap target when the cursor
            // passes the first one.
            for (i = (screenScripts[currentScreen].length / 4) - 1; // loop backward through all items
                    i >= 0; --i) {
                kind = screenScripts[currentScreen][(i << 2) + 2];
                if (kind > 99 // identifier is selectable
                        && kind < 200) {
                    last = i; // set current selectable item as last selectable item
                    break; // break out of loop
                }
            }
            if (selectedIndex < first) { // check if menu identifier is out of bounds (first selectable > identifier)
                selectedIndex = last; // loop
            }
            // check if item is unselectable and loop until an item which is selectable
            if ((kind = script[(selectedIndex << 2) + 2]) <= 99
                    || kind >= 200) {
                moveCursorUp();
            }
        }

        // update
        resetItemTextEffects();
        layoutScreen(currentScreen);
    }

    /**
     * Acts on the selected row: kind 100 remembers the way back and opens the screen given by the
     * argument, kind 101 runs the command, kind 102 checks this option and clears the others that
     * share its extra value. Option arguments 0 to 2 also set the sound mode at once; the flags
     * are saved only by command 6.
     */
    static void activateCursor() {
        int j, j2, k, offset, arg, extra, optionIndex;
        int script[];

        if (currentScreen == -1) {
            return;
        }
        j = screenScripts[currentScreen].length / 4;
        if (selectedIndex < 0 || selectedIndex >= j) {
            return;
        }
        script = screenScripts[currentScreen];
        offset = (selectedIndex) << 2;
        arg = script[offset + 1];
        extra = script[offset + 3];

        switch (script[offset + 2]) {
            case 100:
                navStack.push(new Integer(currentScreen));
                navStack.push(new Integer(selectedIndex));
                openScreen(arg);
                break;
            case 101:
                handleCommand(arg);
                break;
            case 102:

                // check the option and clear the others of its group
                optionIndex = -1;
                // Turns the row index into the option's position in itemChecked: on screen 2 the
                // second option row (row 2) gives position 1.
                for (j = 0; j <= selectedIndex; ++j) {
                    if (screenScripts[currentScreen][(j << 2) + 2] == 102) {
                        ++optionIndex;
                    }
                }
                j = countItems(currentScreen);
                if (extra >= 0) {
                    k = 0;
                    for (j2 = 0; j2 < j; ++j2) {
                        if (screenScripts[currentScreen][(j2 << 2) + 2] == 102) {
                            if (screenScripts[currentScreen][(j2 << 2) + 3] == extra) {
                                itemChecked[k] = 2;
                            }
                            ++k;
                        }
                    }
                }
                itemChecked[optionIndex] = 1;
                switch (arg) {
                    case 0:
                        setSoundMode(0, 1);
                        break;
                    case 1:
                        setSoundMode(1, 1);
                        break;
                    case 2:
                        setSoundMode(2, 1);
                        break;
                }
                break;
        }
    }

    /**
     * Paints the background, then every visible row, then the logo and scene overlay, and the soft
     * keys and arrows last. The background is made of tile rows when image 162 is loaded and
     * nothing is loading, otherwise of a plain strip. Each call recomputes moreBelow, moreAbove,
     * firstBelow and skipTarget for the cursor methods.
     */
    static void paintMenu(Graphics g) {

        // VARIABLES

        int script[];
        int y, i, h, kind, arg, bottom, blockIndex, optionIndex;
        boolean textShown, isSelected;
        String text, lines[];

        // BACKGROUND

        if (images[162] != null && !GameState.loading) {
            try {
                // spriteInfo[15] is sprite 1's frame height and spriteInfo[1285] sprite 128's,
                // which fix where the bottom tile rows start.
                GameState.drawTileRows(g, 0, 0, 0, GameState.screenWidth,
                        GameState.screenHeight - spriteInfo[15] - spriteInfo[1285]);
                GameState.drawTileRows(g, 1, 0, GameState.screenHeight - spriteInfo[15] - spriteInfo[1285],
                        GameState.screenWidth, GameState.screenHeight - spriteInfo[15] - spriteInfo[1285] + 1);
                GameState.drawTileRows(g, 128, 0, GameState.screenHeight - spriteInfo[1285],
                        GameState.screenWidth, GameState.screenHeight - spriteInfo[1285] + 1);
            } catch (Exception _e) {
            }
        } else {
            gameView.setStripSize(GameState.screenWidth, GameState.screenHeight);
            GameState.drawTileRows(g, 129, 0, 0, GameState.screenWidth, GameState.screenHeight);
            gameView.paintStrip(g, 0, 5);
            GameState.drawTileRows(g, 128, 0, 0, GameState.screenWidth, 1);
            GameState.drawTileRows(g, 128, 0, GameState.screenHeight - spriteInfo[1285],
                    GameState.screenWidth, GameState.screenHeight - 1);
        }
        if (currentScreen == -1) {
            return;
        }

        // ITEMS

        script = screenScripts[currentScreen];
        y = scrollPos;
        blockIndex = 0;
        optionIndex = 0;
        moreBelow = false;
        moreAbove = false;
        textShown = false;
        itemSeen = false;
        firstBelow = -1;
        skipTarget = -1;
        for (i = 0; i < itemCount; i++) {
            // Rows with a negative kind take neither space nor drawing.
            if ((kind = script[(i << 2) + 2]) < 0) {
                continue;
            }
            if (itemTexts != null && itemTexts[i] != null) {
                text = itemTexts[i];
            } else {
                // A row without text is drawn with the literal text "null".
                text = "null";
            }
            g.setClip(leftMargin, topMargin, contentWidth, viewHeight);
            switch (kind) {
                case 2:
                case 3:
                case 250:
                    break;
                case 50:
                    y += drawHeader(g, text, y);
                    break;
                case 51:
                    // Measuring the title with a null Graphics gives its height, placing it
                    // directly above the content.
                    drawTitle(g, text, topMargin - drawTitle(null, null, 0));
                    break;
                case 103:
                case 104:
                    lines = itemLines[blockIndex];
                    blockIndex++;
                    h = drawTextBlock(null, lines, y);
                    bottom = y + h;
                    if (bottom > topMargin && y < topMargin + viewHeight) {
                        drawTextBlock(g, lines, y);
                        textShown = true;
                        // remember where to jump when scrolling up past the text
                        if (itemSeen && lastVisible < selectedIndex) {
                            moreAbove = true;
                            skipTarget = i;
                        }
                    }
                    y += h;
                    break;
                case 105:
                    arg = script[(i << 2) + 1];
                    h = drawNavBar(null, arg, y);
                    bottom = y + h;
                    if (bottom > topMargin && y < topMargin + viewHeight) {
                        drawNavBar(g, arg, y);
                        textShown = true;
                        if (itemSeen && lastVisible < selectedIndex) {
                            moreAbove = true;
                        }
                    }
                    y += h;
                    break;
                default:
                    arg = script[(i << 2) + 1];
                    isSelected = i == selectedIndex;
                    if (kind == 102) {
                        h = drawOption(null, text, y, isSelected, optionIndex);
                    } else {
                        h = drawItem(null, text, y, isSelected, i);
                    }
                    itemSeen = true;
                    bottom = y + h;
                    // The selected row is drawn even outside the view so its scrollToCursor call
                    // can bring it back in.
                    if (bottom > topMargin && y < topMargin + viewHeight || isSelected) {
                        if (kind == 102) {
                            drawOption(g, text, y, isSelected, optionIndex);
                            optionIndex++;
                        } else if (kind == 101 && arg == 20) {
                            drawLabel(g, text, y, isSelected);
                        } else {
                            drawItem(g, text, y, isSelected, i);
                        }
                        // remember where to jump when scrolling down past the text
                        if (textShown && i > selectedIndex) {
                            moreBelow = true;
                            if (firstBelow < 0) {
                                firstBelow = i;
                            }
                        }
                        itemSeen = true;
                        lastVisible = i;
                    } else if (kind == 102) {
                        optionIndex++;
                    }
                    y += h;
                    break;
            }
        }

        // OVERLAY

        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        try {
            if (!GameState.loading) {
                if (currentScreen == 0) {
                    // Screens 0 and 6 show sprite 162 centered at the top of the screen.
                    drawSprite(g, GameState.screenWidth / 2, 0, 162, 0);
                }
                if (currentScreen == 6) {
                    drawSprite(g, GameState.screenWidth / 2, 0, 162, 0);
                }
                gameView.paintScene(g);
            }
        } catch (Exception _e) {
        }
        drawScrollArrows(g);
    }

    /**
     * Goes back to the remembered screen and row. The index is popped first because it was pushed
     * last, and it is restored after openScreen, which resets the selection.
     */
    static void popScreen() {
        int index, screen;

        if (navStack.empty()) {
            return;
        }
        index = ((Integer) navStack.pop()).intValue();
        screen = ((Integer) navStack.pop()).intValue();
        openScreen(screen);
        selectedIndex = index;
    }

    /**
     * Shows a screen: sets up the layout, adjusts some scripts to the game's progress, fetches the
     * row texts, sets option states from the sound flags, wraps the text blocks, measures the
     * content and selects the first selectable row. Because the script changes are made in place,
     * they last until the next opening.
     */
    static void openScreen(int screenId) {

        // VARIABLES

        int i, i2, j, rows, options, blocks, kind, state;
        int script[];
        boolean found;
        String lineText;
        char date[];

        // INIT

        itemTexts = null;
        itemLines = null;
        itemCount = 0;
        currentScreen = screenId;
        // Reset on every screen change.
        gameView.starPresses = 0;

        GameState.resetHitBoxes(35);

        // Screens 0 and 6 start their content below the logo (1625 is sprite 162's frame height);
        // other screens start at twice sprite 128's height. 1285 and 1575 are the frame heights of
        // sprites 128 and 157, kept free at the bottom.
        leftMargin = 10;
        contentWidth = GameState.screenWidth - 20;
        topMargin = spriteInfo[1625] + 4;
        viewHeight = GameState.screenHeight - topMargin - (spriteInfo[1285] + spriteInfo[1575]);
        if (currentScreen != 0
                && currentScreen != 6) {
            leftMargin = 10;
            contentWidth = GameState.screenWidth - 20;
            topMargin = spriteInfo[1285] << 1;
            viewHeight = GameState.screenHeight - (spriteInfo[1285] + spriteInfo[1575]) - topMargin;
        }
        // Without the logo image, or while loading, every screen uses the plain layout.
        if (images[162] == null || GameState.loading) {
            leftMargin = 10;
            contentWidth = GameState.screenWidth - 20;
            topMargin = spriteInfo[1285] << 1;
            viewHeight = GameState.screenHeight - (spriteInfo[1285] << 1) - Math.max(spriteInfo[1285] << 1, spriteInfo[1285]);
        }
        // check for a title row
        found = false;
        script = screenScripts[screenId];
        rows = script.length / 4;
        for (i = 0; i < rows; ++i) {
            if (script[(i << 2) + 2] == 51) {
                found = true;
                break;
            }
        }
        // A title row moves the content down and shortens the view by the title height.
        if (found) {
            topMargin += drawTitle(null, null, 0);
            viewHeight -= drawTitle(null, null, 0);
        }
        hitBoxX = leftMargin;
        hitBoxWidth = contentWidth;
        lastViewHeight = viewHeight;
        switch (screenId) {
            // Row i + 4 of screen 1 becomes a command-1 row with extra i + 32 for each finished
            // level i, and handleCommand then starts level i + 31.
            case 1:
                gameView.load();
                for (i = 0; i < gameView.levelDone.length; ++i) {
                    if (gameView.levelDone[i]) {
                        screenScripts[1][(((i + 4) << 2) + 2)] = 101;
                        screenScripts[1][(((i + 4) << 2) + 1)] = 1;
                        screenScripts[1][(((i + 4) << 2) + 3)] = (short) (i + 32);
                    }
                }
                if (gameView.money == 0) {
                    // Item 1 of screen 1 is hidden (250) when no money remains, and otherwise
                    // becomes command 14.
                    screenScripts[1][6] = 250;
                    screenScripts[1][5] = -1;
                } else {
                    screenScripts[1][6] = 101;
                    screenScripts[1][5] = 14;
                }
                break;
            case 7:
                // Rows 2 to 30 of screen 7 stand for levels 1 to 29: a row runs its command while
                // the level is open and is hidden otherwise.
                for (i = 1; i < 30; ++i) {
                    if (i <= gameView.levelsOpen) {
                        screenScripts[7][(((i + 1) << 2) + 2)] = 101;
                    } else {
                        screenScripts[7][(((i + 1) << 2) + 2)] = 250;
                    }
                }
                break;
            case 8:
                // Row 2 of screen 8 is its left soft key: with a best score it shows region frame
                // 16389 and runs command 19, without one it holds -1 in both values so the key
                // stays hidden.
                if (gameView.bestScore <= 0) {
                    screenScripts[8][(((2) << 2) + 0)] = -1;
                    screenScripts[8][(((2) << 2) + 1)] = -1;
                } else {
                    screenScripts[8][(((2) << 2) + 0)] = 16389;
                    screenScripts[8][(((2) << 2) + 1)] = 19;
                }
                break;
        }
        gameView.setTextScrollSpeed(2, -2, 0);
        gameView.resetTextScrollDelay(2, Graphics.TOP | Graphics.LEFT);
        resetItemTextEffects();
        gameView.setTextClip(0, leftMargin, topMargin, contentWidth, viewHeight);
        gameView.setTextClip(1, leftMargin, topMargin, contentWidth, viewHeight);
        gameView.setTextClip(3, leftMargin, topMargin, contentWidth, viewHeight);
        // Content starts unscrolled.
        scrollPos = topMargin;
        script = screenScripts[currentScreen];
        itemCount = countItems(screenId);
        if (itemTexts == null || itemTexts.length != itemCount) {
            itemTexts = new String[itemCount];
        }

        blocks = 0;
        options = 0;
        leftArg = rightArg = leftIcon = rightIcon = -1;

        for (i2 = 0; i2 < itemCount; i2++) {
            switch (kind = script[(i2 << 2) + 2]) {
                // Soft-key rows keep their argument and icon frame; they have no text.
                case 2:
                    rightArg = script[(i2 << 2) + 1];
                    rightIcon = script[(i2 << 2)];
                    break;

                case 3:
                    leftArg = script[(i2 << 2) + 1];
                    leftIcon = script[(i2 << 2)];
                    break;

                // Option rows are counted and then fall through to fetch their text like ordinary
                // rows.
                case 102:
                    ++options;
                default:
                    itemTexts[i2] = getItemText(screenId, i2);
                    break;

                case 103:
                case 104:
                    ++blocks;
                    break;
            }
        }

        // Options with argument 0, 1 or 2 reflect sound modes 0 to 2, argument 7 reflects flag 5,
        // and every other option starts unchecked (2).
        if (options > 0) {
            if (itemChecked == null || itemChecked.length != options) {
                itemChecked = new byte[options];
            }
            j = 0;
            for (i2 = 0; i2 < itemCount; i2++) {
                if (script[(i2 << 2) + 2] == 102) {
                    state = 2;
                    switch (script[(i2 << 2) + 1]) {
                        case 0:
                            if (isSoundMode(0)) {
                                state = 1;
                            }
                            break;
                        case 1:
                            if (isSoundMode(1)) {
                                state = 1;
                            }
                            break;
                        case 2:
                            if (isSoundMode(2)) {
                                state = 1;
                            }
                            break;
                        case 7:
                            if (isSoundMode(5)) {
                                state = 1;
                            }
                            break;
                    }
                    itemChecked[j] = (byte) state;
                    j++;
                }
            }
        }

        if (blocks > 0) {
            itemLines = new String[blocks][];
            j = 0;
            for (i2 = 0; i2 < itemCount; i2++) {
                if (script[(i2 << 2) + 2] == 103) {
                    // Kind 103 wraps the row's own language string to the content width in font
                    // 10.
                    itemLines[j] = wrapText(getItemText(screenId, i2), GameState.fonts[10], contentWidth, 0);
                    ++j;
                } else if (script[(i2 << 2) + 2] == 104) {
                    lineText = null;
                    switch (script[(i2 << 2) + 1]) {
                        case 1:
                            date = new String("28-06-2011").toCharArray();
                            lineText = "(c) 20" + date[8] + date[9] + ",\n"
                                    + getString(218) + "\n" + getString(0) + "\n"
                                    + instance.getAppProperty("MIDlet-Version");
                            break;
                        case 3:
                            lineText = getString(214) + '\n' + String.valueOf(gameView.bestScore / 10);
                            break;
                        case 4:
                            lineText = composeText(new int[0][]);
                            break;
                        case 5:
                            lineText = composeText(new int[0][]);
                            break;
                        case 6:
                            lineText = composeText(new int[][] {{241}});
                            break;
                    }
                    itemLines[j] = wrapText(lineText, GameState.fonts[10], contentWidth, 0);
                    ++j;
                }
            }
        }
        // Content height and the initial selection come last, after all texts and lines exist.
        contentHeight = layoutScreen(screenId);
        selectedIndex = firstSelectable(screenId);
    }

    /**
     * Joins strings paragraph by paragraph: each inner array is one paragraph and ends with a
     * blank line, and ids 5 and 29 get a space and a newline after them. {{241}} gives string 241
     * followed by "\n\n"; no paragraphs give "".
     */
    private static String composeText(int ids[][]) {
        StringBuffer sb;
        int i, j, id;

        // join the strings paragraph by paragraph
        sb = new StringBuffer();
        for (i = 0; i < ids.length; ++i) {
            for (j = 0; j < ids[i].length; ++j) {
                id = ids[i][j];
                sb.append(getString(id));
                if (id == 5) {
                    sb.append(' ');
                }
                if (id == 29) {
                    sb.append('\n');
                }
            }
            sb.append('\n');
            sb.append('\n');
        }
        return (sb.toString());
    }

    /**
     * Loads the six sound flags from record store 1. A stored record of another length is replaced
     * by six zeros, which means sound off. Without a store, flag 1 alone is set and saved.
     */
    private static void loadSoundSettings() {

        // LOAD

        // check if there are previously stored settings
        if (recordStoreExists(1)) {
            // read previous values
            if ((soundSettings = readRecord(1)).length != 6) {
                soundSettings = new byte[6];
            }
        } else {
            // write default values
            soundSettings[0] = 0;
            soundSettings[1] = 1;
            soundSettings[2] = 0;
            soundSettings[5] = 0;
            soundSettings[3] = 0;
            soundSettings[4] = 0;
            // save new values
            saveSoundSettings();
        }
    }

    /**
     * The write status is not checked; the flags stay in memory either way.
     */
    private static void saveSoundSettings() {
        writeRecord(1, soundSettings);
    }

    /**
     * Flags 1, 2 and 5 are mutually exclusive: setting one clears the others. Index 0 clears all
     * three, which isSoundMode(0) reports as set.
     */
    private static void setSoundMode(int index, int state) {
        // Out-of-range indexes are ignored; indexes 3 and 4 are set on their own without touching
        // the exclusive flags.
        if (index < -1 || index >= soundSettings.length) {
            return;
        }
        if (index == 1) {
            soundSettings[1] = 1;
            soundSettings[2] = 0;
            soundSettings[5] = 0;
        } else if (index == 2) {
            soundSettings[1] = 0;
            soundSettings[2] = 1;
            soundSettings[5] = 0;
        } else if (index == 0) {
            soundSettings[1] = 0;
            soundSettings[2] = 0;
            soundSettings[5] = 0;
        } else if (index == 5) {
            soundSettings[1] = 0;
            soundSettings[2] = 0;
            soundSettings[5] = 1;
        } else {
            soundSettings[index] = 1;
        }
    }

    public static boolean isSoundMode(
            int index) {

        // Out-of-range indexes are reported as not set.
        if (index < -1 || index >= soundSettings.length) {
            return (false);
        }
        // GET

        // index 0 is set when none of the exclusive flags is set
        if (index == 0) {
            return (soundSettings[1] == 0
                    && soundSettings[2] == 0
                    && soundSettings[5] == 0);
        }
        // get unlock
        return (soundSettings[index] == 1);
    }

    /**
     * Creates a seven-short sprite state: [0] flags (bit 0 paused, bit 1 hidden), [1] animation
     * index, [2] image id, [3] frame, [4] elapsed ticks, [5] position of the current pair in the
     * animation entry, [6] duration of that pair. Animation 0 starts out, which drawAnim and
     * updateAnim skip until playAnim sets another.
     */
    public static final short[] newSprite(
            final int imageId) {

        // VARIABLES

        // sprite
        short sprite[];

        // CREATE

        // create and initialize sprite data
        sprite = new short[7];
        sprite[2] = (short) imageId;

        // return
        return (sprite);
    }

    /**
     * Starts an animation on the sprite, locking the array so the update thread never sees a
     * half-set state. Index -1 only stores -1, which stops updates while the last frame stays
     * drawable.
     */
    public static final void playAnim(
            final short sprite[],
            final int animTableIndex) {

        // VARIABLES

        // animation table entry
        short entry[];

        // PLAY

        // lock on the sprite
        synchronized (sprite) {
            if (animTableIndex != -1) {
                // get animation structure
                if ((entry = animTable[animTableIndex])[1] == -2) {
                    // recurse with a random next animation
                    playAnim(sprite, entry[randomRange(3, entry.length - 1)]);
                } else {
                    // Elapsed ticks are kept when the new animation uses the same timing mode, so
                    // switching stays in step; otherwise they restart at 0.
                    if (sprite[1] != -1) {
                        // reset frame tick when the timing mode changes
                        if (animTable[sprite[1]][2] != entry[2]) {
                            sprite[4] = 0;
                        }
                    } else {
                        // set current frame tick
                        sprite[4] = 0;
                    }
                    // set current animation
                    sprite[1] = (short) animTableIndex;
                    // set sprite frame
                    if (entry[0] != -1) {
                        sprite[2] = entry[0];
                    }
                    // set next state
                    sprite[5] = 3;
                    sprite[3] = entry[4];
                    // set next speed
                    sprite[6] = entry[3];
                    // A negative duration is random: -150 gives 0 to 149.
                    if (sprite[6] < 0) {
                        sprite[6] = (short) randomInt(-sprite[6]);
                    }

                }
            } else {
                sprite[1] = (short) animTableIndex;
            }
        }
    }

    /**
     * Advances the sprite's animation by one update: mode 0 adds 50 ticks, mode 1 adds one, other
     * modes freeze. While the elapsed ticks exceed the current duration, the next pair is taken;
     * past the last pair, the animation from [1] starts. Example with entry 4 (durations 100, 100,
     * 200; frames 0, 1, 2): after three mode-0 updates the ticks are 150, so 50 remain and frame 1
     * shows. Exceptions are swallowed.
     */
    public static final void updateAnim(
            final short sprite[]) {

        // VARIABLES

        // animation table entry
        short entry[];

        // UPDATE

        // lock on the sprite
        try {
            synchronized (sprite) {
                if (sprite[1] != -1
                        && sprite[1] != 0) {
                    // check if sprite is paused
                    if ((sprite[0] & (1 << 0)) != 0) {
                        return;
                    }
                    // get animation markup
                    entry = animTable[sprite[1]];
                    // get animation
                    switch (entry[2]) {
                        case 0:
                            // ticks every milliseconds
                            sprite[4] += 50;
                            break;
                        case 1:
                            // ticks every frame
                            ++sprite[4];
                            break;
                        default:
                            // don't update
                            return;
                    }
                    // update animation
                    while (sprite[4] > sprite[6]) {
                        // A zero duration resets the ticks instead of subtracting, which moves on
                        // by exactly one pair.
                        if (sprite[6] == 0) {
                            sprite[4] = 0;
                        } else {
                            sprite[4] -= sprite[6];
                        }
                        if (entry.length > (sprite[5] + 2)) {
                            // advance to next state
                            sprite[5] += 2;
                            // set sprite properties
                            sprite[3] = entry[sprite[5] + 1];
                            // get next speed
                            sprite[6] = entry[sprite[5]];
                            if (sprite[6] < 0) {
                                sprite[6] = (short) randomInt(-sprite[6]);
                            }
                        } else {
                            // play new animation when state has been exited
                            playAnim(sprite, entry[1]);
                        }
                    }

                }
            }
        } catch (Exception x) {
        }
    }

    /**
     * Draws the sprite's current frame at x, y unless the animation is 0, the hidden bit is set or
     * no image is assigned.
     */
    public static final void drawAnim(
            final Graphics g,
            final short sprite[],
            final int x,
            final int y) {

        try {

            // VERIFY

            // if ticking, visible and has a frame, proceed to draw
            if (sprite[1] == 0) {
                return;
            }
            if ((sprite[0] & (1 << 1)) != 0) {
                return;
            }
            if (sprite[2] == -1) {
                return;
            }

            // DRAW

            // draw sprite frame
            drawSprite(g, x, y, sprite[2], sprite[3]);

        } catch (Exception _e) {
        }
    }

    /**
     * Reads byte 2 of the packed metrics as a signed value.
     */
    public static int getFontHeight(
            int fontId) {
        return ((byte) (GameState.fontMetrics[fontId] >> 16));
    }

    /**
     * Draws text at x, y moved by the font's measured padding, anchored by position, in one of
     * four modes: 1 shadows in color2 one pixel down-right under color1, 2 the same with the
     * colors swapped, 3 an eight-way outline in color2 under color1, any other value plain color1.
     * Null text draws nothing, and errors are swallowed.
     */
    public static void drawText(
            Graphics g,
            int x,
            int y,
            String text,
            int fontId,
            int position,
            int drawMode,
            int color1,
            int color2) {

        // VARIABLES

        Font f;

        // DRAW

        // init
        if (text == null) {
            return;
        }
        try {
            x += (byte) (GameState.fontMetrics[fontId]);
            y += (byte) (GameState.fontMetrics[fontId] >> 8);

            // The high nibble of the anchor moves y, by the font's height for BOTTOM; the low
            // nibble moves x, by the text width for RIGHT and half of it for HCENTER.
            switch (position & 0xf0) {
                case Graphics.VCENTER:
                    y -= getFontHeight(fontId) >> 1;
                    break;
                case Graphics.BOTTOM:
                    y -= getFontHeight(fontId);
                    break;
            }
            f = GameState.fonts[fontId];
            g.setFont(f);

            switch (position & 0xf) {
                case Graphics.HCENTER:
                    x -= f.stringWidth(text) >> 1;
                    break;
                case Graphics.RIGHT:
                    x -= f.stringWidth(text);
                    break;
            }

            switch (drawMode) {

                case 1:
                    g.setColor(color2);
                    g.drawString(text, x + 1, y + 1,
                            (Graphics.LEFT | Graphics.TOP));
                    g.setColor(color1);
                    g.drawString(text, x,
                            y, (Graphics.LEFT | Graphics.TOP));
                    break;
                case 2:
                    g.setColor(color1);
                    g.drawString(text, x + 1, y + 1,
                            (Graphics.LEFT | Graphics.TOP));
                    g.setColor(color2);
                    g.drawString(text, x,
                            y, (Graphics.LEFT | Graphics.TOP));
                    break;
                case 3:
                    g.setColor(color2);
                    g.drawString(text, x - 1, y - 1, (Graphics.LEFT | Graphics.TOP));
                    g.drawString(text, x + 1, y - 1, (Graphics.LEFT | Graphics.TOP));
                    g.drawString(text, x + 1, y + 1, (Graphics.LEFT | Graphics.TOP));
                    g.drawString(text, x - 1, y + 1, (Graphics.LEFT | Graphics.TOP));
                    g.drawString(text, x, y - 1, (Graphics.LEFT | Graphics.TOP));
                    g.drawString(text, x, y + 1, (Graphics.LEFT | Graphics.TOP));
                    g.drawString(text, x - 1, y, (Graphics.LEFT | Graphics.TOP));
                    g.drawString(text, x + 1, y, (Graphics.LEFT | Graphics.TOP));
                    g.setColor(color1);
                    g.drawString(text, x, y, (Graphics.LEFT | Graphics.TOP));
                    break;
                default:
                    g.setColor(color1);
                    g.drawString(text, x, y, (Graphics.LEFT | Graphics.TOP));
                    break;
            }
        } catch (Exception _e) {
        }
    }

    /**
     * Loads sheet images for sprites whose load flag [9] is 1 and clears the images whose flag is
     * 0, so a call switches the loaded set. The frame size is the image size divided by the
     * sheet's columns and rows. Any failure, Throwable included, returns false at once; otherwise
     * the loader progress reaches the end of its range and true is returned.
     */
    public static boolean loadImages() {

        // VARIABLES

        // sprite id
        int id, i;
        // sprite image name
        String spriteFile;
        int startProgress;
        Image image;

        // READ

        // init
        startProgress = LoaderThread.progress;
        // clean
        for (i = 0; i < images.length; ++i) {
            if (spriteInfo[(i * 10) + 9] == 0) {
                images[i] = null;
            }
        }
        // parse
        for (i = 0; i < images.length; ++i) {
            // create sprite if it does not exist already
            if (spriteInfo[(i * 10) + 9] == 1
                    && images[i] == null
                    && (id = spriteInfo[(i * 10)]) != -1) {
                try {

                    // create sprite
                    if (id < 10) {
                        // File names are padded to three digits: 7 gives "/007.png", 45 gives
                        // "/045.png".
                        spriteFile = "00" + id + ".png";
                    } else if (id < 100) {
                        spriteFile = "0" + id + ".png";
                    } else {
                        spriteFile = "" + id + ".png";
                    }
                    // create image
                    image = Image.createImage("/" + spriteFile);
                    images[i] = image;
                    if (image != null) {
                        // get sprite size
                        spriteInfo[(i * 10) + 4] = (short) (image.getWidth() / spriteInfo[(i * 10) + 1]);
                        spriteInfo[(i * 10) + 5] = (short) (image.getHeight() / spriteInfo[(i * 10) + 2]);
                    }
                } catch (Throwable x) {
                    return (false);
                }
            }
            // get next sprite
            LoaderThread.progress = ((100 - startProgress) * i / images.length) + startProgress;
            Thread.yield();
        }
        // return
        return (true);
    }

    /**
     * Draws one frame of a sprite sheet. Frame index -1 or a missing image draws nothing. With bit
     * 14 set, the low 14 bits pick a region in regionData: 16390 picks region 6, whose values 4,
     * 0, -1, -1 mean column 4, row 0 at frame size. Otherwise bits 0..3 give the column, 4..7 the
     * row and 8..15 the transform, so 0x0021 is column 1, row 2, no transform. Errors are
     * swallowed.
     */
    public static void drawSprite(
            Graphics g,
            int x,
            int y,
            int spriteId,
            int spriteIndex) {

        // VARIABLES

        // image
        Image image;
        // sprite sheet cursor position
        int srcX, srcY;
        // frame size and alignment
        short width, height, alignFlags;
        // sprite parameters
        int spriteInfoIndex, regionId, k, cols, rows, transform;

        // DRAW

        try {
            // init
            image = images[spriteId];
            if (image == null) {
                return;
            }
            if (spriteIndex == -1) {
                return;
            }

            spriteInfoIndex = (spriteId * 10);

            // Uses Graphics anchor bits: 20 (TOP | LEFT) draws at x, y unchanged, 36 (BOTTOM |
            // LEFT) lifts the frame by its height and 3 (HCENTER | VCENTER) centers it.
            alignFlags = spriteInfo[spriteInfoIndex + 3];
            g.getClipX();
            g.getClipY();
            g.getClipWidth();
            g.getClipHeight();

            regionId = -1;
            if ((spriteIndex & (1 << 14)) != 0) {
                regionId = (spriteIndex & 0x3fff);
            }
            if (regionId != -1) {
                // predefined region
                k = regionId * 7;
                cols = regionData[k];
                rows = regionData[k + 1];
                width = regionData[k + 2];
                height = regionData[k + 3];
                transform = regionData[k + 6];
                x += regionData[k + 4];
                y += regionData[k + 5];
                if (width == -1) {
                    width = spriteInfo[spriteInfoIndex + 4];
                    height = spriteInfo[spriteInfoIndex + 5];
                    srcX = width * cols;
                    srcY = height * rows;
                } else {
                    srcX = cols;
                    srcY = rows;
                }
            } else {
                // frame packed as column, row and transform
                cols = (spriteIndex & 0xf);
                rows = (spriteIndex >> 4) & 0xf;
                transform = (spriteIndex >> 8) & 0xff;
                // get frame size
                width = spriteInfo[spriteInfoIndex + 4];
                height = spriteInfo[spriteInfoIndex + 5];
                // get next sprite frame position
                srcX = width * cols;
                srcY = height * rows;
            }

            // align the frame
            if (alignFlags != 0) {
                if ((alignFlags & (1 << 0)) != 0) {
                    x -= width >> 1;
                } else if ((alignFlags & (1 << 3)) != 0) {
                    x -= width;
                }
                if ((alignFlags & (1 << 1)) != 0) {
                    y -= height >> 1;
                } else if ((alignFlags & (1 << 5)) != 0) {
                    y -= height;
                }
            }
            // add sprite offset
            x += spriteInfo[spriteInfoIndex + 6];
            y += spriteInfo[spriteInfoIndex + 7];
            // draw sprite transform
            try {
                g.drawRegion(image, srcX, srcY, width, height, transform, x, y, (Graphics.LEFT | Graphics.TOP));
            } catch (Exception _e) {
                return;
            }

        } catch (Exception _e) {
        }
    }

    // constructors

    public HG() {
        // Set first, because openResource and the sound code load resources through this instance.
        instance = this;

        // A second construction keeps the existing canvas and everything already loaded.
        if (gameView != null) {
            return;
        }
        gameView = new GameState(this);

        // Order matters: computeFontMetrics paints with colors 0 and 3 and measures every loaded
        // font.
        GameState.colors = loadColors();
        GameState.fonts = loadFonts();
        computeFontMetrics();

        Display.getDisplay(this).setCurrent(gameView);

        // The canvas runs as its own thread from here on.
        GameState.gameThread = new Thread(gameView);
        GameState.gameThread.start();

        // Sound flags are loaded before the first screen so later sound requests see the chosen
        // mode.
        loadSoundSettings();

        gameView.load();
        gameView.setScreen(3);
    }

    /**
     * Only tells the platform that the MIDlet has ended.
     */
    public void destroyApp(
            boolean unconditional) {

        notifyDestroyed();
    }

    public void commandAction(
            Command command, Displayable d) {
    }

    /**
     * Marks the game paused and pauses the canvas; before the canvas exists nothing happens.
     */
    public void pauseApp() {
        if (gameView != null) {
            GameState.paused = true;

            gameView.pauseGame();

        }
    }

    protected void startApp() {
    }
}
