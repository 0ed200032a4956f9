/*
 * Runs the game on one full-screen MIDP Canvas: input callbacks only record pointer points and key
 * slots, and run turns them into key-group states, handles input by screen and mode, advances the
 * screen each 50 ms frame and repaints. setScreen switches screens and resets level state;
 * loadStage flags sprite groups and reads unit, material, layer, actor and script data from /data.
 * runScript interprets each level's byte script, which sets time, money, unlocked unit groups,
 * panels and the trainCars row. When build time ends the row crosses, and a car over an empty unit
 * slot falls, which loses the level.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core game engine canvas and all game logic.
 */
public final class GameState extends Canvas implements Runnable {

    /**
     * Set once by the constructor. The input handlers call destroyApp on it to quit,
     * checkDisplaySize calls pauseApp on it, and loadStage passes it to MoreGamesPanel.
     */
    private static HG midlet;
    /**
     * Built by loadStage(1). While it is non-null and screen is 6, paint, handlePointer and the
     * run loop all hand over to it.
     */
    static MoreGamesPanel moreGames = null;
    private static boolean running = true;
    /**
     * Set by hideNotify, key group 90, a tap on the pause button and a frame gap over 2500 ms.
     * While it is set, paint shows the pause screen and the game clock stops.
     */
    static boolean paused = false;
    /**
     * Set when key group 50 asks for the in-game menu; pauseGame then opens menu page 5.
     * resumeGame clears it together with HG.menuOpen, and the game clock stops while it is set.
     */
    static boolean loading = false;
    /**
     * Time the previous frame ended; the run loop sleeps so that frames start at least 50 ms
     * apart.
     */
    private static long lastFrameTime;
    static Thread gameThread = null;
    /**
     * Static, and written by the constructor and sizeChanged. Instance field initialisers such as
     * panelSlideY and sceneTrainTarget run before the constructor body, so they see the value from
     * before it.
     */
    static int screenWidth = 0;
    static int screenHeight = 0;
    /**
     * Palette read by fixed index. Nothing in this class fills it, so it must be set before the
     * first paint or setScreen(101).
     */
    static int[] colors;
    static Font[] fonts;
    static int[] fontMetrics;
    /**
     * Tick of the last splash image load. Integer.MIN_VALUE + 3000 does not overflow, so the
     * splash step test passes at once and the next image loads on the next frame.
     */
    private static int lastImageLoadTime = Integer.MIN_VALUE;
    /**
     * Current splash picture. paint draws it centred on splashColor for screen 3, and on loading
     * screen -2 with the progress bar beneath it.
     */
    static Image splashImage = null;
    static int splashColor = 0;
    /**
     * Number of splash images loaded so far. Its two low decimal digits form the next file name,
     * so index 7 loads /s07.png.
     */
    private static int splashIndex = 0;
    /**
     * Milliseconds until the music restarts after a resume. resumeGame sets 1000, the run loop
     * takes 50 per unpaused frame, and after playing it is parked at -1 so it stops counting.
     */
    private static int soundDelay = 0;
    /**
     * Set while a display wider than tall needs the turn-the-device message. Input is then ignored
     * and paint shows only orientationLines.
     */
    static boolean landscape = false;
    /**
     * Set when the canvas is already wider than tall at construction. Any later input then calls
     * destroyApp, and paint shows the quit message.
     */
    static boolean screenUnsupported = false;
    /**
     * Wrapped orientation or quit message, kept between calls so the text is wrapped once.
     * sizeChanged drops it only while screenUnsupported is set.
     */
    static String[] orientationLines = null;
    /**
     * Last loader thread started by startWorker. The loading screen draws progress only once this
     * is non-null.
     */
    private static LoaderThread loader;
    private long lastTickTime = -1L;
    /**
     * Current screen number as passed to setScreen. It selects both the paint path and the
     * per-frame update in run.
     */
    int screen = -1;
    /**
     * tick at the last setScreen call. paint and run compare against it to delay the loading bar,
     * the result soft keys and key handling on screen 113.
     */
    private int commandTick = 0;
    /**
     * Pointer phase written by recordPointer on the event thread: 0 idle, 1 released, 2 pressed, 3
     * dragging. The run loop reads it and sets it back to 0 once the input is consumed.
     */
    private static int dragState = 0;
    /**
     * Latest pointer position, updated on press, release and accepted drag moves.
     */
    private static int pointerX = 0;
    private static int pointerY = 0;
    /**
     * dragState seen on the previous frame. A release counts as a tap only after phase 2, and as
     * the end of a drag only after phase 3.
     */
    private static int lastInputMode = 0;
    /**
     * Pointer point of the previous frame, at first the press point. Drag deltas in run are
     * measured from it.
     */
    private static int lastTouchX = 0;
    private static int lastTouchY = 0;
    /**
     * Boxes added since resetHitBoxes; addHitBox refuses more than the 35 rows allocated.
     */
    private static int hitBoxCount = 0;
    private static boolean dirty2 = false;
    /**
     * Cleared on each new press and set while a drag scrolls a menu.
     */
    static boolean noScroll = false;
    /**
     * Hit boxes as three packed ints each. findHitBox searches activeHitBoxes, which resetHitBoxes
     * points at this array.
     */
    private static int[][] hitBoxes = null;
    private static int[][] activeHitBoxes = null;
    /**
     * Key-group table. Each row is {group id, repeat flag, keyStates slot, ...}. A repeat flag of
     * 15 keeps the group active while its key is held, so {25, 15, 1, 9} fires every frame while
     * slot 1 or 9 is held, and {36, 0, 1, 9} fires only on the press frame.
     */
    private static byte[][] keyTable;
    /**
     * Row count of keyTable, used by the group loops in run.
     */
    private static int entryCount;
    /**
     * One expression fills keyTable, sets entryCount to its row count (22), and sizes keyGroupStates
     * to match. Rows hold three or four bytes, so code reading them must not assume a fixed width.
     */
    private static byte[] keyGroupStates = new byte[entryCount = (keyTable = new byte[][]{{15, 15, 0, 7}, {20, 15, 3, 13},
            {25, 15, 1, 9}, {30, 15, 2, 11}, {35, 0, 4, 10}, {36, 0, 1, 9}, {37, 0, 2, 11}, {38, 0, 8}, {39, 0, 6},
            {40, 0, 15, 16}, {50, 0, 17}, {45, 0, 18}, {55, 0, 0, 7}, {60, 0, 3, 13}, {65, 0, 1, 9}, {70, 0, 2, 11},
            {75, 0, 4, 10}, {85, 0, 17}, {80, 0, 18}, {90, 0, 5}, {100, 0, 9, 1}, {101, 0, 11, 2}}).length];
    /**
     * State per key slot: 20 on the frame a press arrives, 30 while held, 10 after release. The
     * run loop turns 20 into 30 at the end of each frame.
     */
    private static byte[] keyStates = new byte[20];
    /**
     * Pending-release marker per slot. A value of 10, or 40, turns the slot's state to 10 at the
     * end of the frame and resets the marker to 0.
     */
    private static byte[] keyReleaseTimers = new byte[20];
    /**
     * Ten shorts per text box: x, y, width, height, flags, active flag, then the bound rect x, y,
     * width, height. The array holds ten boxes.
     */
    short[] textBoxes = new short[100];
    /**
     * Five shorts per text box: horizontal speed, vertical speed, current scroll offset, delay
     * reload and delay countdown.
     */
    private short[] textEffects = new short[50];
    /**
     * Per box, the edge a bouncing text last hit: 0 none, 1 the lower limit, 2 the upper limit.
     */
    private short[] bounceEdges = new short[10];
    private String[] singleLine = new String[1];
    /**
     * Game clock in ms. It advances 50 per frame, and only while the game runs.
     */
    public static int tick = 0;
    /**
     * Frame counter advanced together with tick. Many animations test frame modulo a period.
     */
    public static int frame = 0;
    private boolean menuSoundPending = true;
    /**
     * True from the start of a level load in loadStage(101) until the next update frame of screen
     * 101 or 102. paint skips drawScene meanwhile.
     */
    private boolean levelLoading = false;
    /**
     * Star-key presses counted on menu page 5. The tenth runs command 10; later presses pass 10
     * and trigger nothing.
     */
    short starPresses = 0;
    /**
     * Camera mode used by updateScroll: 0 follows the cursor near the edges, 1 and 4 ease to
     * cameraTargetX, 2 follows the row of cars, 3 bounces between the edges.
     */
    static int scrollMode;
    /**
     * Horizontal camera offset in level pixels, kept within cameraMinX..cameraMaxX.
     */
    private static int cameraX;
    /**
     * Vertical offset, kept within 0..cameraMaxY. drawScene shifts the scene down by it and
     * drawHud widens the top bar by it.
     */
    private static int cameraY;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static int cameraBaseY;
    private static int cameraMaxY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Step of the bouncing camera in scrollMode 3. updateScroll flips its sign at each edge.
     */
    private static int cameraBounceStep;
    /**
     * Wrapped lines of the current centre message; null or an expired timer hides it.
     */
    private String[] messageLines;
    /**
     * Message life in ms, where 0 means no message. tickTimer raises messageTimer by 50 until it
     * reaches this value.
     */
    private int messageDuration;
    private int messageTimer;
    private int messageColor;
    private int pauseTicks;
    /** Fixed-point (16.16) easing curve falling from 1.0 to 0 in 32 steps. */
    private static final int[] easeTable = {65536, 65378, 64906, 64125, 63041, 61666, 60013, 58098, 55938, 53555, 50972,
            48214, 45307, 42280, 39160, 35979, 32768, 29556, 26375, 23255, 20228, 17321, 14563, 11980, 9597, 7437, 5522,
            3869, 2494, 1410, 629, 157, 0};
    /**
     * Toggled on every gameplay paint. slowBlinkOn toggles whenever this turns on, so at half the
     * rate.
     */
    private boolean blinkOn = false;
    private boolean slowBlinkOn = false;
    /**
     * Background layer from the level data, indexed [column][row]. drawScene draws row 0 of each
     * column.
     */
    private static byte[][] rawTiles;
    /**
     * Two-row animated ground layer, indexed [column][row]. A -1 cell is not drawn.
     */
    static byte[][] groundStrip;
    /**
     * Two-row item layer, indexed [column][row], holding tileset frames after loadLevel's
     * conversion. Row 0 is drawn above row 1.
     */
    static byte[][] blockers;
    /**
     * Terrain layer [column][row] with row 0 highest. Its column count fixes the level width at
     * cells.length * 16 pixels.
     */
    static byte[][] cells;
    /**
     * One optional unit per terrain column. A filled slot is what stops a passing car from
     * falling, and fillEmptySlots fills gaps from both ends.
     */
    static Enemy[] unitSlots;
    /**
     * Shared drift of all background clouds, between -20 and 20 and never 0. Its sign sets every
     * cloud's direction.
     */
    private short cloudDirection;
    private static short[] cloudSprites;
    /**
     * Cloud x in hundredths of a pixel, so a speed of 30 moves 0.3 px per frame.
     */
    private static short[] cloudX;
    private static byte[] cloudSpeeds;
    /**
     * Tileset ids read from the level. loadStage flags them for loading and drawScene draws with
     * them; each is -1 until a level loads.
     */
    private static short backgroundTileset = -1;
    private static short groundStripTileset = -1;
    private static short itemTileset = -1;
    private static short terrainTileset = -1;
    private static int backgroundWidth;
    private static int groundStripWidth;
    private static int itemLayerWidth;
    private static int terrainWidth;
    private static int backgroundHeight;
    private static int groundStripHeight;
    private static int itemLayerHeight;
    /**
     * Rows in the terrain layer after readLayer has dropped its leading rows.
     */
    static int terrainRows;
    private DataInputStream input;
    /**
     * Item strip, held in five parallel arrays of 64: sprite, frame, state, type and cost per
     * slot. A state of 0 means unaffordable, -1 marks an affordable unit, and -2 and -3 mark
     * affordable tools.
     */
    private short[] itemSprites = new short[64];
    private short[] itemFrames = new short[64];
    private byte[] itemStates = new byte[64];
    private short[] itemTypes = new short[64];
    private short[] itemCosts = new short[64];
    /**
     * Entries in use in the strip arrays.
     */
    private int itemCount = 0;
    /**
     * Index of the strip slot at the centre.
     */
    private int selectedItem = 0;
    /**
     * Selection of the other category, swapped in and out by setCategory.
     */
    private int savedSelection = 0;
    /**
     * Pixels the strip still has to slide. updateHud keeps 80 percent of it each frame, so
     * truncation brings it exactly to 0.
     */
    private int scrollX = 0;
    /**
     * Input mode: 0 camera only, 1 item strip, 2 free cursor, 3 placing, 4 dialog, 6 a panel whose
     * confirm ends the build time, 7 the result panel.
     */
    private int mode = 0;
    /**
     * 1 lists unit types and 2 lists the two tools; setCategory switches between them and rebuilds
     * the strip.
     */
    private int category = 0;
    /**
     * Mode before the last changeMode. Mode 4 returns to it when returnMode is negative.
     */
    private int previousMode = 0;
    /**
     * Cursor in screen pixels; cursorX + cameraX gives the level x used for placement.
     */
    private int cursorX = 80;
    private int cursorY = 80;
    /**
     * What mode 3 places: -2 and -3 are the two tools of category 2, and 0 or more is a unit type
     * index.
     */
    private int placingType = -1;
    /**
     * Slide offset of the new soft-key icon. setSoftKeyIcon sets it and updateHud shrinks it to 80
     * percent each frame.
     */
    private int softKeySlide = 0;
    private short softKeyIcon = 0;
    /**
     * Slide of the icon being replaced, so the old icon slides out while the new one slides in.
     */
    private int oldSoftKeySlide = 0;
    private short oldSoftKeyIcon = 0;
    /**
     * Glide speed used after a held direction is released; 0 stops once the grid is reached.
     */
    private int cursorSpeedX = 0;
    private int cursorSpeedY = 0;
    /**
     * Signed count of frames a direction group has been held. It is reset when updateHud uses it,
     * and up to 4 counts as a tap.
     */
    private int cursorStepX = 0;
    private int cursorStepY = 0;
    /**
     * Set by handleMovement on each frame a horizontal direction is active. updateHud then moves
     * the cursor instead of snapping it.
     */
    private boolean keyHeldX = false;
    private boolean keyHeldY = false;
    /**
     * Frame of the money icon, cycling 0..3 every fourth frame while the shown amount catches up.
     */
    private short moneyIconFrame = 0;
    private boolean cursorShown = true;
    private boolean hudShown = true;
    /**
     * Set by script opcode 30.
     */
    private boolean alive = true;
    /**
     * Script opcode 32 can turn gameplay input off; both handleInput and the tap handling check
     * it.
     */
    private boolean inputEnabled = true;
    /**
     * Whether the cursor spot is a legal drop for placingType. updateHud recomputes it in mode 3.
     */
    private boolean placementValid = false;
    /**
     * Text buffer from createTextBuffer that paintPanel draws. The build*Panel methods replace it
     * whole.
     */
    private Object[] panelItems;
    /**
     * Line styles of seven ints: [0] alignment bits, [1] width and [2] line height written by
     * addText, [3] font index, and [4] to [6] passed on to HG.drawText, with [5] a palette colour.
     * setScreen(101) builds them.
     */
    private int[] bodyStyle;
    private int[] labelStyle;
    private int[] listStyle;
    private int[] tipStyle;
    /**
     * Visible height of the panel text, capped by the build*Panel methods. paintPanel places the
     * panel above the bottom bar using it.
     */
    private int panelHeight;
    /**
     * Mode the dialog (mode 4) returns to, set from the script. A negative value means
     * previousMode.
     */
    private int returnMode = 0;
    /**
     * Soft-key sprite frames for the panel screens; -1 hides a key.
     */
    private short leftButtonIcon = -1;
    private short rightButtonIcon = -1;
    private boolean softKeysHidden = false;
    /**
     * Top of the sliding result panel. changeMode(7) puts it at the bottom and updateHud shrinks
     * it to 0, which screen 103 waits for.
     */
    private int panelSlideY = screenHeight;
    /**
     * Hint text of the selected strip item, scrolled by drawHud from statusX.
     */
    private String statusText = null;
    private int statusX = 0;
    /**
     * tick of the last selection change. drawHud waits 1000 after it before scrolling the hint.
     */
    private int selectTime = 0;
    /**
     * Scroll of a result panel taller than the space, changed by drags in mode 7.
     */
    private int panelScrollY = 0;
    private boolean statusVisible = true;
    /**
     * Top of the bottom strip; touches at or below it act on the strip.
     */
    private static int hudTop = 210;
    /**
     * Strip scroll in pixels. When settled it is -selectedItem * 52, which cancels the
     * selectedItem * 52 term in the slot positions.
     */
    private int scrollAccumulator = 0;
    /**
     * Set once a drag in mode 3 has moved the cursor; finishPlacement then snaps it to the grid.
     */
    private boolean cursorDragged = false;
    /**
     * Set while a drag in mode 3 turns the ghost through its group.
     */
    private boolean rotating = false;
    private boolean selectedOnRelease = false;
    /**
     * Degrees turned since the last group step in a rotate drag.
     */
    private float rotateAngle = 0.0F;
    /**
     * Load that the row passes to each occupied column, shared over the remaining cars.
     */
    private static int trainLoad;
    /**
     * 0 while no car has fallen and 1 after the first; levelWon is its inverse.
     */
    private static int trainFell;
    private static int trainSpeed;
    static int trainX;
    private static int fallX;
    private static int carsOnTrack;
    private static short[] trainCars;
    private static boolean trainRunning = false;
    private static boolean trainOnScreen = false;
    private byte[][] levelScripts = null;
    private int[] scriptState = new int[20];
    private int tutorialStep = 0;
    private int[][] actionGroups = {new int[0], {31, 41}, {48}, {37, 39}, {35, 33, 34, 32}, {38, 40, 42, 44}, {36}, {49},
            {46, 47}};
    private static short[][] effectFrames = new short[50][];
    private static short[] effectX = new short[50];
    private static short[] effectY = new short[50];
    private static byte[] effectStates = new byte[50];
    private static byte[] effectSpeedX = new byte[50];
    private static byte[] effectSpeedY = new byte[50];
    private static short[] effectLife = new short[50];
    private static int nextEffect = 0;
    static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static byte[] activeFlags = new byte[8];
    private static short[][] activeSequences = new short[8][];
    private static short[] activePositions = new short[8];
    private static int nextActive = 0;
    private short[] backLayerTiles = {161, 0, -1, -1, 161, 0, 160, 0, -1, -1, 159, 0, -1, -1, 161, 0, 160, 0, -1, -1, -1, -1, 161,
            0, 161, 0, 161, 0, -1, -1, 159, 0, -1, -1, -1, -1, 159, 0, -1, -1, 161, 0, 160, 0, -1, -1, -1, -1, 161, 0,
            -1, -1, 161, 0, 159, 0, 160, 0, 159, 0, -1, -1, 161, 0, -1, -1, -1, -1, 159, 0, 161, 0, -1, -1, -1, -1, -1,
            -1, 161, 1, -1, -1};
    private short[] frontLayerTiles = {157, 0, -1, -1, -1, -1, -1, -1, 161, 1, -1, -1, 161, 1, -1, -1, -1, -1, -1, -1, 157, 0, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, -1, -1, -1, -1, 157, 0, 161,
            1, -1, -1, -1, -1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, -1, -1, 161,
            1, -1, -1, 158, 0, -1, -1, -1, -1, 157, 0, -1, -1, 161, 1, -1, -1, -1, -1, 161, 1, -1, -1, -1, -1, -1, -1,
            158, 0, -1, -1, -1, -1, -1, -1, -1, -1, 157, 0, -1, -1, -1, -1, -1, -1, -1, -1, 161, 1, -1, -1, -1, -1, 161,
            1, -1, -1, -1, -1, -1, -1, -1, -1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, -1, -1, 161, 1, -1, -1,
            158, 0, -1, -1, -1, -1, 157, 0, -1, -1, 161, 1, -1, -1, -1, -1, 161, 1, -1, -1, -1, -1};
    private short[] midLayerTiles = {9, 0, 9, 1, 9, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 9, 0, 9, 1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, 9, 1, 9, 0, 9, 1, 9, 1, 9, 0, -1, -1, -1, -1, -1, -1, -1, -1};
    private int frontScroll = 32;
    private int midScroll = 32;
    private int backScroll = 32;
    private int sceneTrainStart = 0;
    /**
     * This is taken from screenWidth at construction, like panelSlideY. A width of 240 gives 80, while
     * an unset width of 0 gives 0.
     */
    private int sceneTrainTarget = screenWidth / 3;
    private int sceneTrainStep = 0;
    private short[] stripCloudSprites = new short[5];
    private short[] stripCloudX = new short[5];
    private short[] stripCloudY = new short[5];
    private short stripWidth;
    private short stripHeight;
    private short[] decorSprites = new short[3];
    private short[] decorX = new short[3];
    private short mapScale;
    private int buildTime = 0;
    int timeLeft = 0;
    int timeLimit = 0;
    private int skippedTime = 0;
    int money = 0;
    int startMoney = 0;
    private int bonusStep = 0;
    private int bonusStepAlt = 0;
    private int timeBonus = 0;
    private int minimumBudget = 0;
    private int checkpoint = 0;
    int currentLevel = 0;
    private boolean levelWon = false;
    int levelsOpen = 0;
    int bestScore = 0;
    boolean[] levelDone = {false};
    private int moneyDisplay = 0;
    private static final int ANIM_COUNT = 50;

    /**
     * screen is -1 while a command runs and only takes the command's value once the switch has
     * finished. If the command throws, screen stays -1.
     */
    public final void setScreen(int command) {
        this.screen = -1;
        commandTick = tick;
        switch (command) {
            case -2:
                messageLines = null;
                break;
            case 2:
                HG.openScreen(6);
                HG.menuOpen = true;
                break;
            case 3:
                clearKeyStates();
                releaseAllKeys();
                splashImage = null;
                lastImageLoadTime = Integer.MIN_VALUE;
                HG.menuOpen = false;
                break;
            case 5:
                HG.openScreen(0);
                HG.menuOpen = true;
                // The menuSoundPending flag lets the stop-and-play sound sequence run only once. It runs
                // again only after command 101 sets menuSoundPending back to true.
                if (menuSoundPending) {
                    HG.cancelAll();
                    HG.playQueued();
                    if (HG.isSoundMode(1)) {
                        HG.triggerSound(0);
                    } else if (HG.isSoundMode(2)) {
                        HG.triggerSound(5);
                    }
                    menuSoundPending = false;
                    break;
                }
                break;
            case 101:
                HG.cancelAll();
                // The save runs before startMoney and the counters change, so it stores the
                // values of the run that is ending.
                save();
                startMoney = money;
                timeLimit = 0;
                timeLeft = 0;
                money = 0;
                bonusStep = 0;
                minimumBudget = 0;
                bonusStepAlt = 0;
                timeBonus = 0;
                skippedTime = 0;
                trainCars = null;
                trainRunning = false;
                for (int i = 0; i < Enemy.unitTable.length; i++) {
                    Enemy.unitTable[i][0] &= ~0x400;
                }
                inputEnabled = true;
                alive = true;
                cursorShown = true;
                hudShown = true;
                messageDuration = 0;
                pauseTicks = 0;
                inputEnabled = true;
                hudTop = screenHeight - 54;
                setSoftKeyIcon(-1);
                softKeyIcon = -1;
                oldSoftKeyIcon = -1;
                mode = 0;
                scrollAccumulator = -(selectedItem * 52);
                selectedItem = 0;
                savedSelection = 0;
                cursorX = screenWidth / 2;
                cursorY = screenHeight / 2;
                snapCursor();
                // All 64 slots are reset here. itemSprites and itemFrames become -1, and itemStates
                // and itemTypes become 0. itemCosts is left unchanged.
                for (int i = 0; i < 64; i++) {
                    itemFrames[i] = -1;
                    itemSprites[i] = -1;
                    itemStates[i] = 0;
                    itemTypes[i] = 0;
                }
                bodyStyle = new int[7];
                bodyStyle[0] = 1;
                bodyStyle[4] = 0;
                bodyStyle[3] = 4;
                bodyStyle[5] = colors[6];
                bodyStyle[6] = 0;
                labelStyle = new int[7];
                labelStyle[0] = 1;
                labelStyle[4] = 0;
                labelStyle[3] = 5;
                labelStyle[5] = colors[7];
                labelStyle[6] = 0;
                listStyle = new int[7];
                listStyle[0] = 1;
                listStyle[4] = 0;
                listStyle[3] = 6;
                listStyle[5] = colors[8];
                listStyle[6] = 0;
                tipStyle = new int[7];
                tipStyle[0] = 1;
                tipStyle[4] = 0;
                tipStyle[3] = 5;
                tipStyle[5] = colors[9];
                tipStyle[6] = 0;
                for (int i2 = 0; i2 < effectStates.length; i2++) {
                    effectStates[i2] = 0;
                }
                for (int i2 = 0; i2 < activeFlags.length; i2++) {
                    activeFlags[i2] = 0;
                }
                resetView();
                if (levelScripts != null) {
                    // The script is started and run only when levelScripts exists. The setCategory(1)
                    // call after it then sets the mode.
                    startScript(scriptState, 0);
                    runScript(scriptState);
                }
                setCategory(1);
                softKeyIcon = -1;
                oldSoftKeyIcon = -1;
                checkpoint = money;
                // Each cells row adds 24 units, so 10 rows give 240. The short cast wraps once
                // there are more than 1365 rows.
                mapScale = (short) ((cells.length << 4) * 3 / 2);
                int nextInt = HG.random.nextInt();
                for (int idx = 0; idx < 3; idx++) {
                    decorSprites[idx] = (short) (116 + Math.abs((nextInt + idx) % 3));
                    decorX[idx] = (short) HG.randomRange(idx * mapScale / 3, (idx + 1) * mapScale / 3);
                }
                releaseAllKeys();
                clearKeyStates();
                menuSoundPending = true;
                if (HG.isSoundMode(1)) {
                    HG.triggerSound(1);
                }
                break;
            case 102:
                // scrollMode is set to 3 whatever the outcome.
                scrollMode = 3;
                if (levelWon) {
                    HG.cancelAll();
                    HG.triggerSound(5);
                    showMessage(61, colors[10], 3);
                    // Action 29 sets levelDone[0] and saves only in the levelWon branch.
                    if (currentLevel == 29) {
                        levelDone[0] = true;
                        save();
                    }
                    // Script 1 runs only if levelScripts has a second entry.
                    if (levelScripts != null && levelScripts.length > 1) {
                        startScript(scriptState, 1);
                        runScript(scriptState);
                        break;
                    }
                } else {
                    HG.cancelAll();
                    HG.triggerSound(6);
                    showMessage(58, colors[11], 3);
                    break;
                }
                break;
            case 103:
                // Command 103 sets panelSlideY to the bottom edge, while 110 to 113 set it to 0.
                panelSlideY = screenHeight;
                mode = 7;
                break;
            case 110:
                panelSlideY = 0;
                mode = 7;
                money += timeBonus;
                if (timeBonus > 0) {
                    showMessage(4, colors[13], 3);
                    break;
                } else {
                    messageDuration = 0;
                    messageTimer = 0;
                    break;
                }
            case 111:
                panelSlideY = 0;
                mode = 7;
                money += bonusStep;
                if (bonusStep > 0) {
                    showMessage(1, colors[13], 3);
                    break;
                } else {
                    messageDuration = 0;
                    messageTimer = 0;
                    break;
                }
            case 112:
                panelSlideY = 0;
                mode = 7;
                money += bonusStepAlt;
                if (bonusStepAlt > 0) {
                    showMessage(2, colors[13], 3);
                    break;
                } else {
                    messageDuration = 0;
                    messageTimer = 0;
                    break;
                }
            case 113:
                panelSlideY = 0;
                mode = 7;
                if (levelWon) {
                    showMessage(62, colors[10], 1);
                    leftButtonIcon = 16384;
                    rightButtonIcon = -1;
                    if (currentLevel == 29) {
                        buildPanel(6);
                    }
                    // bestScore only ever grows. It is updated before save so the stored value
                    // includes this run.
                    bestScore = Math.max(bestScore, money);
                    save();
                    break;
                } else {
                    showMessage(59, colors[11], 1);
                    buildPanel(60);
                    pauseTicks = 0;
                    leftButtonIcon = 16384;
                    rightButtonIcon = 16385;
                    break;
                }
            case 120:
                inputEnabled = true;
                buildPanel(99);
                if (levelWon) {
                    showMessage(61, colors[10], 3);
                } else {
                    showMessage(58, colors[11], 3);
                }
                pauseTicks = 0;
                leftButtonIcon = 16384;
                rightButtonIcon = 16388;
                // money is zeroed before save, so the saved state holds no money for this
                // run.
                money = 0;
                save();
                break;
            case 121:
                inputEnabled = true;
                buildPanel(100);
                pauseTicks = 0;
                leftButtonIcon = 16384;
                rightButtonIcon = 16388;
                break;
            case 122:
                inputEnabled = true;
                buildPanel(101);
                pauseTicks = 0;
                leftButtonIcon = 16384;
                rightButtonIcon = 16388;
                break;
            case 123:
                showMessage(62, colors[10], 3);
                buildPanel(102);
                pauseTicks = 0;
                leftButtonIcon = 16384;
                rightButtonIcon = 16388;
                break;
            default:
                break;
        }
        this.screen = command;
    }

    public final void startWorker(int index) {
        (loader = new LoaderThread(this, index)).start();
    }

    protected final void pointerPressed(int x, int y) {
        if (screenUnsupported) {
            midlet.destroyApp(false);
            return;
        }
        if (landscape) {
            return;
        }
        recordPointer(x, y, 2);
    }

    protected final void pointerReleased(int x, int y) {
        if (screenUnsupported) {
            midlet.destroyApp(false);
            return;
        }
        if (landscape) {
            return;
        }
        recordPointer(x, y, 1);
    }

    protected final void pointerDragged(int x, int y) {
        if (screenUnsupported) {
            midlet.destroyApp(false);
            return;
        }
        if (landscape) {
            return;
        }
        recordPointer(x, y, 3);
    }

    /** Pointer event kinds: 1 released, 2 pressed, 3 dragged. */
    private static void recordPointer(int px, int py, int kind) {
        switch (kind) {
            case 1:
                dragState = 1;
                pointerX = px;
                pointerY = py;
                return;
            case 2:
                dragState = 2;
                lastTouchX = px;
                pointerX = px;
                lastTouchY = py;
                pointerY = py;
                return;
            case 3:
                if (dragState == 3) {
                    pointerX = px;
                    pointerY = py;
                    return;
                }
                // The x and y distances from the press point are added together. A drag starts only
                // when that sum exceeds 20; for example, 15 right and 10 down gives 25. Below
                // that, the event is ignored and the pointer position is not updated.
                if (Math.abs(lastTouchX - px) + Math.abs(lastTouchY - py) > 20) {
                    dragState = 3;
                    pointerX = px;
                    pointerY = py;
                }
                break;
            default:
                break;
        }
    }

    private boolean handlePointer(int x, int y, boolean pressed) {
        boolean handled = false;
        if (paused) {
            if (pressed) {
                resumeGame();
            }
        } else if (screen == 3) {
            if (pressed) {
                lastImageLoadTime = Integer.MIN_VALUE;
            }
        } else if (screen == 6 && moreGames != null && !HG.menuOpen && pressed) {
            moreGames.pointerPressed(x, y);
        } else {
            boolean softKeyHit;
            if (HG.menuOpen) {
                int keyWidth = HG.spriteInfo[1274] + 20;
                int keyHeight = HG.spriteInfo[1275] + 10;
                int leftX = HG.spriteInfo[1274] + 2 - 10;
                int rightX = screenWidth - HG.spriteInfo[1274] - keyWidth - 2 + 10;
                if (x > leftX && x < leftX + keyWidth && y > screenHeight - keyHeight && y < screenHeight) {
                    if (pressed) {
                        keyPressed(-6);
                        softKeyHit = true;
                    } else {
                        softKeyHit = false;
                    }
                } else if (x > rightX && x < rightX + keyWidth && y > screenHeight - keyHeight && y < screenHeight) {
                    if (pressed) {
                        keyPressed(-7);
                        softKeyHit = true;
                    } else {
                        softKeyHit = false;
                    }
                } else {
                    if (pressed && HG.currentScreen == 5 && x <= 30 && y <= 30) {
                        keyPressed(42);
                    } else {
                        int selectedIndex;
                        if ((selectedIndex = findHitBox(x, y)) >= 0) {
                            short boxId = (short) (activeHitBoxes[selectedIndex][2] >> 16);
                            if (pressed) {
                                // A second tap on the selected entry activates it
                                if (HG.selectedIndex == boxId) {
                                    keyPressed(-5);
                                } else {
                                    HG.selectedIndex = boxId;
                                }
                            }
                        }
                    }
                    softKeyHit = false;
                }
            } else {
                switch (screen) {
                    case 101:
                    case 113:
                    case 120:
                    case 121:
                    case 122:
                    case 123:
                        {
                            if (inputEnabled) {
                                // Pause button in the top-left corner
                                if (hudShown && x <= HG.spriteInfo[1454] && y <= HG.spriteInfo[1455]
                                        && mode != 4) {
                                    if (pressed) {
                                        paused = true;
                                        pauseGame();
                                    }
                                    break;
                                }
                                if (statusVisible && x >= 5
                                        && x <= 5 + (HG.spriteInfo[1464] + HG.spriteInfo[1454] + HG.spriteInfo[1474])
                                        && y <= HG.spriteInfo[1455] && mode != 4) {
                                    if (pressed) {
                                        changeMode(6);
                                    }
                                    break;
                                }
                                int keyWidth = HG.spriteInfo[1324] + 20;
                                int keyHeight = HG.spriteInfo[1325] + 10;
                                int leftMargin = 5;
                                int rightMargin = 5;
                                boolean leftKeyEnabled = true;
                                boolean messageHit = false;
                                switch (mode) {
                                    case 2:
                                        // In mode 2 the left soft key is inert while softKeyIcon
                                        // is -1.
                                        leftKeyEnabled = softKeyIcon != -1;
                                        break;
                                    case 4:
                                        {
                                            keyWidth = HG.spriteInfo[1274] + 20;
                                            keyHeight = HG.spriteInfo[1275] + 10;
                                            leftMargin = HG.spriteInfo[1274] + 2 - 10;
                                            rightMargin = screenWidth - HG.spriteInfo[1274] - keyWidth - 2 + 10;
                                            int messageTop = screenHeight - HG.spriteInfo[1285] - panelHeight - 4;
                                            int messageWidth = screenWidth - 4;
                                            if (panelItems != null && x > 2 && x < messageWidth + 2 && y > messageTop
                                                    && y < screenHeight - HG.spriteInfo[1285] && pressed) {
                                                keyPressed(-6);
                                                messageHit = true;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                if (!messageHit) {
                                    if (leftKeyEnabled && x > leftMargin && x < keyWidth + leftMargin
                                            && y > screenHeight - keyHeight && y < screenHeight) {
                                        if (pressed) {
                                            keyPressed(-6);
                                        }
                                        break;
                                    }
                                    if (x > screenWidth - keyWidth - rightMargin && x < screenWidth - rightMargin
                                            && y > screenHeight - keyHeight && y < screenHeight) {
                                        if (pressed) {
                                            keyPressed(-7);
                                        }
                                        break;
                                    }
                                    switch (mode) {
                                        case 1:
                                            if (!pressed) {
                                                if (y < hudTop) {
                                                    cursorX = x;
                                                    cursorY = y;
                                                    finishPlacement();
                                                    setCategory(1);
                                                    changeMode(2);
                                                    break;
                                                }
                                                selectedOnRelease = false;
                                            }
                                            // Toolbar row below hudTop
                                            if (y >= hudTop && itemCount > 0) {
                                                int previous = selectedItem;
                                                int index;
                                                if ((index = indexAt(x, false)) < 0 || index >= itemCount) {
                                                    break;
                                                }
                                                // A release that changed the selection set
                                                // selectedOnRelease, so the next press on the toolbar
                                                // only clears the mark instead of acting.
                                                if (pressed && selectedOnRelease) {
                                                    selectedOnRelease = false;
                                                    break;
                                                }
                                                if (selectedItem != index) {
                                                    selectTime = tick;
                                                    // Each toolbar slot is 52 px wide. scrollAccumulator and
                                                    // scrollX move by the same amount in opposite
                                                    // directions; moving from item 1 to item 4 gives
                                                    // distance 3, so scrollAccumulator drops by 156 and
                                                    // scrollX rises by 156.
                                                    int distance = Math.abs(selectedItem - index);
                                                    selectedItem = index;
                                                    if (previous > selectedItem) {
                                                        scrollAccumulator += distance * 52;
                                                        scrollX -= distance * 52;
                                                    } else {
                                                        scrollAccumulator -= distance * 52;
                                                        scrollX += distance * 52;
                                                    }
                                                    if (!pressed) {
                                                        selectedOnRelease = true;
                                                    }
                                                    break;
                                                }
                                            }
                                            if (pressed) {
                                                if (y < hudTop) {
                                                    cursorX = x;
                                                    cursorY = y;
                                                    finishPlacement();
                                                    setCategory(1);
                                                    changeMode(2);
                                                    break;
                                                }
                                                if (itemCount > 0) {
                                                    // Types -3 and -2 also call setCategory(1); type -1 does
                                                    // not. Each clears only its own tutorial step.
                                                    switch (itemStates[selectedItem]) {
                                                        case -3:
                                                        case -2:
                                                            placingType = itemTypes[selectedItem];
                                                            changeMode(3);
                                                            setCategory(1);
                                                            if (tutorialStep == 52) {
                                                                tutorialStep = 0;
                                                            }
                                                            break;
                                                        case -1:
                                                            changeMode(3);
                                                            placingType = itemTypes[selectedItem];
                                                            if (tutorialStep == 50) {
                                                                tutorialStep = 0;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                            break;
                                        case 2:
                                            if (y < hudTop) {
                                                if (!pressed) {
                                                    cursorX = x;
                                                    cursorY = y;
                                                }
                                                break;
                                            }
                                            // && binds before ||, so while tutorialStep is 53 the
                                            // toolbar responds only in category 2; at any other
                                            // step it always responds.
                                            if (category == 2 && tutorialStep == 53 || tutorialStep != 53) {
                                                int index = indexAt(x, true);
                                                int distance = Math.abs(selectedItem - index);
                                                if (selectedItem > index) {
                                                    scrollAccumulator += distance * 52;
                                                    scrollX -= distance * 52;
                                                } else {
                                                    scrollAccumulator -= distance * 52;
                                                    scrollX += distance * 52;
                                                }
                                                selectedItem = index;
                                                changeMode(1);
                                                dragState = 0;
                                            }
                                            break;
                                        case 3:
                                            if (y >= hudTop) {
                                                // Under tutorial step 53 this is blocked only in
                                                // category 1.
                                                if (category != 1 && tutorialStep == 53 || tutorialStep != 53) {
                                                    int index = indexAt(x, true);
                                                    int distance = Math.abs(selectedItem - index);
                                                    if (selectedItem > index) {
                                                        scrollAccumulator += distance * 52;
                                                        scrollX -= distance * 52;
                                                    } else {
                                                        scrollAccumulator -= distance * 52;
                                                        scrollX += distance * 52;
                                                    }
                                                    selectedItem = index;
                                                    changeMode(1);
                                                    dragState = 0;
                                                }
                                                break;
                                            }
                                            // A press above the toolbar confirms placement through
                                            // the select key, and only where hitTest accepts
                                            // the spot.
                                            if (pressed && mode == 3 && hitTest(x, y, placingType)) {
                                                keyPressed(-5);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        }
                    case 102:
                        if (pressed) {
                            keyPressed(-5);
                        }
                        break;
                    default:
                        break;
                }
                softKeyHit = false;
            }
            handled = softKeyHit;
        }
        return handled;
    }

    static void resetHitBoxes(int unused) {
        if (hitBoxes == null || hitBoxes.length != 35) {
            hitBoxes = new int[35][3];
        }
        if (hitBoxes != null) {
            int length = hitBoxes.length;
            while (--length >= 0) {
                hitBoxes[length][2] = -1;
            }
        }
        hitBoxCount = 0;
        activeHitBoxes = hitBoxes;
    }

    // Each hit box packs y:x, height:width and id:type into three ints
    static boolean addHitBox(int x, int y, int width, int height, int unused, int id) {
        if (hitBoxes != null && hitBoxes.length > hitBoxCount) {
            hitBoxes[hitBoxCount][0] = (short) y << 16 & ~0xffff | (short) x & 0xffff;
            hitBoxes[hitBoxCount][1] = (short) height << 16 & ~0xffff | (short) width & 0xffff;
            hitBoxes[hitBoxCount][2] = (short) id << 16 & ~0xffff;
            hitBoxCount++;
            return true;
        }
        return false;
    }

    private static int findHitBox(int x, int y) {
        int length = activeHitBoxes.length;
        while (--length >= 0) {
            if ((short) activeHitBoxes[length][2] >= 0) {
                short left = (short) activeHitBoxes[length][0];
                int top = (short) (activeHitBoxes[length][0] >> 16);
                short width = (short) activeHitBoxes[length][1];
                short height = (short) (activeHitBoxes[length][1] >> 16);
                // Type 0 boxes scroll with the menu
                if ((short) activeHitBoxes[length][2] == 0) {
                    // While the menu is open, a menu box moves down by HG.scrollPos -
                    // HG.topMargin, matching the scrolled drawing.
                    top -= HG.menuOpen ? -(HG.scrollPos - HG.topMargin) : 0;
                }
                if (x >= left && x <= left + width && y >= top && y <= top + height) {
                    return length;
                }
            }
        }
        return -1;
    }

    protected final void keyPressed(int keyCode) {
        if (landscape) {
            return;
        }
        if (screenUnsupported) {
            midlet.destroyApp(false);
            return;
        }
        releaseAllKeys();
        int slot = -1;
        switch (keyCode) {
            case -7:
                slot = 17;
                break;
            case -6:
                slot = 18;
                break;
            case -5:
                slot = 4;
                break;
            case -4:
                slot = 2;
                break;
            case -3:
                slot = 1;
                break;
            case -2:
                slot = 3;
                break;
            case -1:
                slot = 0;
                break;
            case 35:
                slot = 15;
                break;
            case 42:
                slot = 16;
                break;
            case 48:
                slot = 5;
                break;
            case 49:
                slot = 6;
                break;
            case 50:
                slot = 7;
                break;
            case 51:
                slot = 8;
                break;
            case 52:
                slot = 9;
                break;
            case 53:
                slot = 10;
                break;
            case 54:
                slot = 11;
                break;
            case 55:
                slot = 12;
                break;
            case 56:
                slot = 13;
                break;
            case 57:
                slot = 14;
                break;
            default:
                break;
        }
        if (slot >= 0) {
            keyStates[slot] = 20;
            keyReleaseTimers[slot] = 0;
        }
    }

    /**
     * Repeats are ignored, so holding a key does not refresh its keyStates count.
     */
    protected final void keyRepeated(int keyCode) {}

    protected final void keyReleased(int keyCode) {
        if (landscape) {
            return;
        }
        if (screenUnsupported) {
            midlet.destroyApp(false);
            return;
        }
        // A release only sets the timer; keyStates is left for the game loop to read.
        switch (keyCode) {
            case -7:
                keyReleaseTimers[17] = 10;
                return;
            case -6:
                keyReleaseTimers[18] = 10;
                break;
            case -5:
                keyReleaseTimers[4] = 10;
                return;
            case -4:
                keyReleaseTimers[2] = 10;
                return;
            case -3:
                keyReleaseTimers[1] = 10;
                return;
            case -2:
                keyReleaseTimers[3] = 10;
                return;
            case -1:
                keyReleaseTimers[0] = 10;
                return;
            case 35:
                keyReleaseTimers[15] = 10;
                return;
            case 42:
                keyReleaseTimers[16] = 10;
                return;
            case 48:
                keyReleaseTimers[5] = 10;
                return;
            case 49:
                keyReleaseTimers[6] = 10;
                return;
            case 50:
                keyReleaseTimers[7] = 10;
                return;
            case 51:
                keyReleaseTimers[8] = 10;
                return;
            case 52:
                keyReleaseTimers[9] = 10;
                return;
            case 53:
                keyReleaseTimers[10] = 10;
                return;
            case 54:
                keyReleaseTimers[11] = 10;
                return;
            case 55:
                keyReleaseTimers[12] = 10;
                return;
            case 56:
                keyReleaseTimers[13] = 10;
                return;
            case 57:
                keyReleaseTimers[14] = 10;
                return;
            default:
                break;
        }
    }

    private static void releaseAllKeys() {
        for (int i = 0; i < 20; i++) {
            keyReleaseTimers[i] = 10;
        }
    }

    private static int findEntry(int id) {
        int found = -1;
        for (int i = entryCount - 1; i >= 0; i--) {
            if (id == keyTable[i][0]) {
                found = i;
                break;
            }
        }
        return found;
    }

    static boolean isKeyActive(int id) {
        boolean complete = false;
        int index;
        // keyGroupStates runs parallel to entries. Value 5 is always complete; value 10 is complete
        // only when entry[1] is 15.
        if ((index = findEntry(id)) >= 0 && !(complete = keyGroupStates[index] == 5)) {
            byte[] entry = keyTable[index];
            if (keyGroupStates[index] == 10) {
                complete = entry[1] == 15;
            }
        }
        return complete;
    }

    private static void clearKeyStates() {
        int length = keyGroupStates.length;
        for (int i = 0; i < length; i++) {
            keyGroupStates[i] = 0;
        }
    }

    private void drawOutlinedText(String text, int x, int y, int box, Graphics graphics) {
        short flags = textBoxes[box * 10 + 4];
        short clipX = textBoxes[box * 10];
        short clipY = textBoxes[box * 10 + 1];
        int clipWidth = textBoxes[box * 10 + 2];
        int clipHeight = textBoxes[box * 10 + 3];
        boolean bounded = (flags & 0x100) == 256;
        boolean outlined = (flags & 0x80) == 128;
        boolean shadowed = (flags & 0x200) == 512;
        if (bounded) {
            short boundX = textBoxes[box * 10 + 6];
            short boundY = textBoxes[box * 10 + 7];
            int boundRight = boundX + textBoxes[box * 10 + 8];
            int boundBottom = boundY + textBoxes[box * 10 + 9];
            int right = clipX + clipWidth;
            int bottom = clipY + clipHeight;
            if (clipX < boundX) {
                clipX = boundX;
            }
            if (clipY < boundY) {
                clipY = boundY;
            }
            if (right > boundRight) {
                clipWidth -= right - boundRight;
            }
            if (bottom > boundBottom) {
                clipHeight -= bottom - boundBottom;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        y += 2;
        int color = graphics.getColor();
        int edgeColor = colors[14];
        if (shadowed) {
            edgeColor = colors[15];
        }
        if (outlined) {
            graphics.setColor(edgeColor);
            // The eight offset copies form a one-pixel outline under the main text.
            graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        } else if (shadowed) {
            graphics.setColor(edgeColor);
            graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void setTextClip(int box, int x, int y, int width, int height) {
        textBoxes[box * 10 + 6] = (short) x;
        textBoxes[box * 10 + 7] = (short) y;
        textBoxes[box * 10 + 8] = (short) width;
        textBoxes[box * 10 + 9] = (short) height;
    }

    public final void setTextBox(int box, int x, int y, int width, int height, int flags) {
        textBoxes[box * 10] = (short) x;
        textBoxes[box * 10 + 1] = (short) y;
        textBoxes[box * 10 + 2] = (short) width;
        textBoxes[box * 10 + 3] = (short) height;
        textBoxes[box * 10 + 4] = (short) flags;
        textBoxes[box * 10 + 5] = 1;
    }

    public final void setTextScrollSpeed(int index, int value, int unused) {
        textEffects[index * 5] = (short) value;
        textEffects[index * 5 + 1] = 0;
        textEffects[index * 5 + 2] = 0;
    }

    public final void resetTextScrollDelay(int index, int unused) {
        textEffects[index * 5 + 3] = 20;
        textEffects[index * 5 + 4] = 20;
    }

    // =================================================================
    //  RENDERING
    // =================================================================

    public final void drawText(String label, int box, int fontIndex, Graphics g) {
        String[] tokens = null;

        if (textBoxes[box * 10 + 5] != 1) {
            return;
        }

        // Word-wrap if flag 0x20 is set
        boolean needWrap = (textBoxes[box * 10 + 4] & 0x20) == 32;
        Font f = fonts[fontIndex];

        if (needWrap) {
            tokens = HG.wrapText(label, f, textBoxes[box * 10 + 2], 0);
        } else {
            // The unwrapped case reuses the single shared slot in singleLine, so tokens from an
            // earlier call are overwritten and nothing is allocated per frame.
            singleLine[0] = label;
            tokens = singleLine;
        }

        // Re-check active
        if (textBoxes[box * 10 + 5] != 1) {
            return;
        }

        // --- Frame / border ---
        short flags = textBoxes[box * 10 + 4];
        short boxX = textBoxes[box * 10];
        int boxY = textBoxes[box * 10 + 1];
        short boxW = textBoxes[box * 10 + 2];
        short boxH = textBoxes[box * 10 + 3];
        Font font = fonts[fontIndex];
        int lineH = HG.getFontHeight(fontIndex);
        if ((flags & 8) == 8)
            boxY += (boxH - lineH) / 2;
        int textH = tokens.length * lineH;
        int textW = font.stringWidth(tokens[0]);

        boolean alignLeft = (flags & 1) == 1;
        boolean alignRight = (flags & 2) == 2;
        boolean alignCenter = (flags & 0x04) == 4;

        boolean autoScroll = (flags & 0x10) == 16;
        boolean bouncing = (flags & 0x0040) == 64;

        int posX = 0;
        int posY = 0;
        boolean needsScroll = textEffects[box * 5] != 0;
        short speed = textEffects[box * 5];
        short verticalSpeed = textEffects[box * 5 + 1];

        boolean hasClip = false;
        int repeatW = -1;

        if (!bouncing) {
            if (autoScroll) {
                int repeatThreshold = textW - boxW + 20;
                int absOffset = textEffects[box * 5 + 2];
                if (absOffset < 0) absOffset = -absOffset;
                if (textW > boxW) {
                    hasClip = true;
                    if (textEffects[box * 5 + 3] > 0 && textEffects[box * 5 + 4] >= 0)
                        textEffects[box * 5 + 4]--;
                    if (absOffset >= repeatThreshold)
                        repeatW = textW + 20;
                } else if (verticalSpeed == 0) {
                    textEffects[box * 5 + 2] = 0;
                }
                if (textH > boxH) {
                    hasClip = true;
                    if (textEffects[box * 5 + 3] > 0 && textEffects[box * 5 + 4] >= 0)
                        textEffects[box * 5 + 4]--;
                    if (textH <= absOffset)
                        textEffects[box * 5 + 2] = boxH;
                } else if (speed == 0) {
                    textEffects[box * 5 + 2] = 0;
                }
            }
        } else if (autoScroll) {
            if (textW > boxW) hasClip = true;
            else if (verticalSpeed == 0) {
                textEffects[box * 5 + 2] = 0;
            }
            if (textH > boxH) hasClip = true;
            else if (speed == 0) {
                textEffects[box * 5 + 2] = 0;
            }
        }

        // Bouncing mode: keep the offset inside the box and record which edge was hit
        if (bouncing && hasClip) {
            short offset = textEffects[box * 5 + 2];
            int remain = boxH - textH;
            bounceEdges[box] = 0;
            if (offset < remain) {
                textEffects[box * 5 + 2] = (short) remain;
                bounceEdges[box] = 1;
            }
            if (offset > 0) {
                textEffects[box * 5 + 2] = 0;
                bounceEdges[box] = 2;
            }
        }

        g.setFont(font);
        for (int i = 0; i < tokens.length; i++) {
            int lw = font.stringWidth(tokens[i]);

            if (alignLeft)
                posX = boxX + 1;
            else if (alignRight)
                posX = boxX + (boxW - lw);
            else if (alignCenter) {
                posX = boxX + (boxW - lw >> 1);
                if (posX < textBoxes[box * 10])
                    posX = textBoxes[box * 10];
            }
            posY = boxY;

            if (needsScroll) {
                speed = textEffects[box * 5];
                if (speed != 0) {
                    posX += textEffects[box * 5 + 2];
                    if (lw > boxW &&
                            posX + repeatW <= textBoxes[box * 10] &&
                            repeatW != -1) {
                        textEffects[box * 5 + 2] = 0;
                    }
                }
            } else {
                posY += textEffects[box * 5 + 2];
            }
            // fontMetrics packs two signed offsets, and the byte casts sign-extend them. For example
            // 0x03FE gives x -2 and y +3.
            posX += (byte) fontMetrics[fontIndex];
            posY += (byte) (fontMetrics[fontIndex] >> 8);
            drawOutlinedText(tokens[i], posX, posY + i * lineH, box, g);

            if (repeatW > 0) {
                drawOutlinedText(tokens[i], posX + repeatW, posY + i * lineH, box, g);
            }
        }

        if (hasClip) {
            font.stringWidth(tokens[0]);
            if (!bouncing && textEffects[box * 5 + 4] <= 0) {
                if (speed != 0) {
                    textEffects[box * 5 + 2] += speed;
                    return;
                }
                textEffects[box * 5 + 2] += verticalSpeed;
            }
        }
    }

    // =================================================================
    //  ORIENTATION CHECK
    // =================================================================

    private static void checkDisplaySize(int w, int h, boolean force) {
        // Wider than tall counts as landscape. The constructor passes force, which sets
        // screenUnsupported; afterwards a landscape screen only sets landscape, and only while no
        // quit is pending.
        if (w > h) {
            if (force) screenUnsupported = true;
            else if (!screenUnsupported) landscape = true;

            if (orientationLines == null) {
                String text;
                if (screenUnsupported) {
                    text = HG.getString(220);
                } else {
                    text = HG.getString(219);
                }
                // An empty string leaves orientationLines null, so paint keeps retrying the wrap until text
                // is available.
                if (!text.equals("")) {
                    orientationLines = HG.wrapText(text, fonts[3], screenWidth - 10, 0);
                }
            }
            if (orientationLines != null && !screenUnsupported) {
                midlet.pauseApp();
            }
        } else {
            // orientationLines is kept, so a later landscape switch reuses the already wrapped message.
            if (!screenUnsupported) landscape = false;
        }
    }

    // =================================================================
    //  CONSTRUCTOR
    // =================================================================

    public GameState(HG midlet) {
        try {
            GameState.midlet = midlet;
            setFullScreenMode(true);
            screenWidth = getWidth();
            screenHeight = getHeight();
            checkDisplaySize(screenWidth, screenHeight, true);
        } catch (Exception e) {
            // silent
        }
    }

    // =================================================================
    //  PAINT — main rendering dispatcher
    // =================================================================

    public final void paint(Graphics g) {
        // The landscape or quit message overrides every other screen. The first successful wrap
        // here also calls pauseGame when no quit is pending.
        if (landscape || screenUnsupported) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.setFont(fonts[3]);
            if (orientationLines != null) {
                int numLines = orientationLines.length;
                int lineH = HG.getFontHeight(3) + 2;
                // Centers the line block vertically. With screenHeight 320, 3 lines and lineH 14,
                // startY = 160 - 21 = 139.
                int startY = (screenHeight >> 1) - (numLines * lineH >> 1);
                for (int i = 0; i < numLines; i++) {
                    g.drawString(orientationLines[i], (screenWidth >> 1), startY, Graphics.TOP | Graphics.HCENTER);
                    startY += lineH;
                }
            } else {
                try {
                    String text;
                    if (screenUnsupported) {
                        text = HG.getString(220);
                    } else {
                        text = HG.getString(219);
                    }
                    if (!text.equals("")) {
                        orientationLines = HG.wrapText(text, fonts[3], screenWidth - 10, 0);
                        if (!screenUnsupported) pauseGame();
                    }
                } catch (Exception e2) {
                }
            }
            return;
        }

        if (paused) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(colors[3]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (HG.getString(213) != null) {
                String resume = HG.getString(213) + ' ' + HG.getString(36);
                g.setFont(fonts[3]);
                g.setColor(colors[0]);
                int btnH = HG.getFontHeight(3) + Math.abs(2);
                setTextBox(0, 0, screenHeight / 2 - 3 - btnH, screenWidth, btnH + Math.abs(2), 0x001C);
                drawText(HG.getString(212), 0, 3, g);
                setTextBox(1, 0, screenHeight / 2 + 3 + 15, screenWidth, btnH + Math.abs(2), 0x001C);
                drawText(HG.getString(231), 1, 3, g);
            } else {
                paused = false;
            }
        } else if (HG.menuOpen) {
            HG.paintMenu(g);
        } else if (screen == 6 && moreGames != null) {
            moreGames.paint(g);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            // blinkOn flips every paint and slowBlinkOn every second paint, giving two
            // slower blink rates.
            blinkOn = !blinkOn;
            if (blinkOn) slowBlinkOn = !slowBlinkOn;

            switch (screen) {
                case -2:
                    try {
                        if (HG.langLoaded && loader != null &&
                                HG.getString(196) != null) {
                            int progVal = LoaderThread.progress;
                            if (progVal > 100) progVal = 100;
                            if (splashImage != null) {
                                g.setColor(splashColor);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                                g.setColor(colors[3]);
                                int cx = screenWidth / 2;
                                int imageTop = screenHeight / 2 + (screenHeight >> 4) / 3;
                                int textY = imageTop + splashImage.getHeight() + (screenHeight >> 4);
                                try {
                                    if (fonts != null) {
                                        int lh = HG.getFontHeight(1);
                                        g.setFont(fonts[1]);
                                        g.drawString(HG.getString(196), cx, textY - lh, Graphics.TOP | Graphics.HCENTER);
                                    }
                                } catch (Exception ex) {
                                    // silent
                                }
                                int barY = textY + (screenHeight >> 4) / 3;
                                int barW = screenWidth >> 1;
                                int barH = screenHeight >> 4;
                                g.drawRect(cx - barW / 2, barY, barW, barH);
                                g.fillRect(cx + 2 - barW / 2, barY + 2,
                                        (barW - 3) * progVal / 100, barH - 3);
                            } else {
                                g.setColor(colors[3]);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                // Without a splash image, the loading text and bar appear only
                                // after 500 ticks since commandTick.
                                if (tick - commandTick > 500) {
                                    g.setColor(colors[0]);
                                    int cx = screenWidth / 2;
                                    int barY = screenHeight / 2;
                                    try {
                                        if (fonts != null) {
                                            int lh = HG.getFontHeight(1);
                                            g.setFont(fonts[1]);
                                            g.drawString(HG.getString(196), cx, barY - lh, Graphics.TOP | Graphics.HCENTER);
                                        }
                                    } catch (Exception ex) {
                                        // silent
                                    }
                                    int barW = screenWidth >> 1;
                                    int barH = screenHeight >> 4;
                                    int barY2 = barY + barH / 3;
                                    g.drawRect(cx - barW / 2, barY2, barW, barH);
                                    g.fillRect(cx + 2 - barW / 2, barY2 + 2,
                                            (barW - 3) * progVal / 100, barH - 3);
                                }
                            }
                        }
                        return;
                    } catch (Exception e2) {
                        return;
                    }
                case -1:
                    break;
                case 3:
                    if (splashImage != null) {
                        g.setColor(splashColor);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                    }
                    break;
                case 101:
                    if (!levelLoading) {
                        drawScene(g);
                    }
                    break;
                case 102:
                    if (!levelLoading) {
                        drawScene(g);
                    }
                    break;
                case 103:
                    drawHud(g);
                    break;
                case 110:
                case 111:
                case 112:
                    drawHud(g);
                    paintMoney(g);
                    paintMessage(g);
                    break;
                case 113:
                    drawHud(g);
                    if (levelWon) {
                        paintMoney(g);
                        if (currentLevel == 29) {
                            paintPanel(g);
                        }
                    } else {
                        paintPanel(g);
                    }
                    paintMessage(g);
                    break;
                case 120:
                case 121:
                case 122:
                case 123:
                    drawScene(g);
                    drawHud(g);
                    paintPanel(g);
                    paintMessage(g);
                    break;
                default:
                    g.setColor(colors[3]);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
            }
        }
    }

    /**
     * paused must be set before pauseGame so that pauseGame takes its paused branch.
     */
    public final void hideNotify() {
        paused = true;
        pauseGame();
    }

    public final void showNotify() {
    }

    /**
     * Leaving pause sets timer to 1000. Otherwise a pending loading flag is cleared together with
     * HG.menuOpen.
     */
    public static void resumeGame() {
        clearKeyStates();
        releaseAllKeys();
        if (paused) {
            paused = false;
            soundDelay = 1000;
        } else if (loading) {
            loading = false;
            HG.menuOpen = false;
        }
    }

    public final void pauseGame() {
        if (screen == 3) {
            paused = false;
            return;
        }
        if (paused) {
            if (HG.isSoundMode(1) || HG.isSoundMode(2) || HG.isSoundMode(5)) {
                HG.cancelAll();
            } else {
                HG.cancelAll();
            }
        } else if (loading) {
            HG.navStack.removeAllElements();
            HG.openScreen(5);
            HG.menuOpen = true;
        }
    }

    public final void run() {
        while (running) {
            int pointX;
            int pointY;
            if (soundDelay > 0 && !paused && !loading && (soundDelay -= 50) <= 0 && (soundDelay = 0) == 0 && this.screen != 3 && HG.currentScreen != 6) {
                if (this.screen != 5 && this.screen != 6) {
                    if (this.screen == 101 || this.screen == 102) {
                        if (HG.isSoundMode(1)) {
                            HG.triggerSound(1);
                        }

                        soundDelay = -1;
                    }
                } else {
                    if (HG.isSoundMode(1)) {
                        HG.triggerSound(0);
                    }

                    soundDelay = -1;
                }
            }

            boolean reset;

            if (this.mode != 0 || this.screen != 101 || paused) {
                reset = false;
                switch (dragState) {
                case 0:
                    reset = true;
                    break;
                case 1:
                    if (lastInputMode == 2) {
                        reset = this.handlePointer(pointerX, pointerY, true);
                    } else if (lastInputMode == 3) {
                        reset = true;
                        if (!HG.menuOpen) {
                            switch (this.screen) {
                            case 101:
                                this.finishPlacement();
                                break;
                            default:
                                break;
                            }
                        }
                    }

                    dragState = 0;
                    break;
                case 2:
                    GameState.noScroll = false;
                    if (lastInputMode == 0) {
                        reset = this.handlePointer(pointerX, pointerY, false);
                    }
                    break;
                case 3:
                    pointX = GameState.pointerX;
                    pointY = GameState.pointerY;
                    int prevPointX = GameState.lastTouchX;
                    int prevPointY = GameState.lastTouchY;
                    if (HG.menuOpen) {
                        GameState.noScroll = true;
                        if (HG.contentHeight > HG.lastViewHeight) {
                            // The drag moves content opposite to the finger. scrollPos is kept
                            // within [-(contentHeight - topMargin - terrainWidth), topMargin]. Example:
                            // content 500, topMargin 20 and view 300 allow -180 to 20.
                            int scrollDelta = prevPointY - pointY;
                            HG.scrollPos -= scrollDelta;
                            int maxScroll = HG.contentHeight - HG.topMargin - HG.lastViewHeight;
                            if (HG.scrollPos > HG.topMargin) {
                                HG.scrollPos = HG.topMargin;
                            } else if (-HG.scrollPos > maxScroll) {
                                HG.scrollPos = -maxScroll;
                            }

                            int hitIndex;
                            if ((hitIndex = findHitBox(pointX, pointY)) >= 0) {
                                HG.selectedIndex = (short) (activeHitBoxes[hitIndex][2] >> 16);
                            }
                        }

                        reset = false;
                    } else {
                        boolean handled = false;
                        switch (this.screen) {
                        case 101:
                        case 113:
                        case 120:
                        case 121:
                        case 122:
                        case 123:
                            int deltaX = pointX - prevPointX;
                            int deltaY = pointY - prevPointY;
                            int stepAngle;
                        switch (this.mode) {
                            case 0:
                                cameraX += deltaX;
                                cameraY -= deltaY;
                                cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
                                cameraY = clamp(cameraY, 0, cameraMaxY);
                                break;
                            case 1:
                                if (pointY >= hudTop) {
                                    this.selectTime = tick;
                                    this.scrollAccumulator += deltaX;
                                    this.scrollAccumulator = clamp(this.scrollAccumulator, -((this.itemCount - 1) * 52), 0);
                                    this.selectedItem = -(this.scrollAccumulator - 26) / 52;
                                } else if (prevPointY >= hudTop && pointY < hudTop) {
                                    // Item dragged out of the bottom bar onto the field.
                                    this.cursorY = pointY;
                                    this.cursorX = pointX;
                                    // Item kinds -3 and -2 enter placement and also call
                                    // setCategory(1), while -1 only enters placement. Other values are
                                    // not dragged out.
                                    switch (this.itemStates[this.selectedItem]) {
                                    case -3:
                                    case -2:
                                        this.placingType = this.itemTypes[this.selectedItem];
                                        this.changeMode(3);
                                        this.setCategory(1);
                                        if (this.tutorialStep == 52) {
                                            this.tutorialStep = 0;
                                        }
                                        break;
                                    case -1:
                                        this.changeMode(3);
                                        this.placingType = this.itemTypes[this.selectedItem];
                                        if (this.tutorialStep == 50) {
                                            this.tutorialStep = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                    }
                                }
                                break;
                            case 2:
                                cameraX += deltaX;
                                cameraY -= deltaY;
                                cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
                                cameraY = clamp(cameraY, 0, cameraMaxY);
                                this.cursorX = pointX;
                                this.cursorY = pointY;
                                break;
                            case 3:
                                // The rotate gesture starts only when the button is not already
                                // down and the drag's start point is not a valid drop for the
                                // target. Once rotating is set, it stays in rotate mode for the
                                // rest of the drag.
                                if (this.rotating || !this.cursorDragged && !this.hitTest(prevPointX, prevPointY, this.placingType)) {
                                    // Circular drag around the cursor rotates through the unit group.
                                    if (!this.rotating) {
                                        HG.lastTurnVector[0] = HG.turnVector[0] = prevPointX - this.cursorX;
                                        HG.lastTurnVector[1] = HG.turnVector[1] = prevPointY - this.cursorY;
                                        this.rotateAngle = 0.0f;
                                    } else {
                                        HG.lastTurnVector[0] = HG.turnVector[0];
                                        HG.lastTurnVector[1] = HG.turnVector[1];
                                        HG.turnVector[0] = pointX - this.cursorX;
                                        HG.turnVector[1] = pointY - this.cursorY;
                                    }

                                    if (this.placingType >= 2 && this.rotating) {
                                        stepAngle = 360 / (Enemy.countGroup(this.placingType) << 1);
                                        this.rotateAngle += HG.angleBetween(HG.lastTurnVector, HG.turnVector);
                                        if (this.rotateAngle >= stepAngle) {
                                            this.placingType = Enemy.findSameGroup(this.placingType, true);
                                            this.itemTypes[this.selectedItem] = (short) this.placingType;
                                            this.itemSprites[this.selectedItem] = (short) Math.max(0, Enemy.unitTable[this.placingType][1]);
                                            this.itemFrames[this.selectedItem] = (short) Math.max(0, Enemy.unitTable[this.placingType][3]);
                                            this.rotateAngle -= stepAngle;
                                        } else if (this.rotateAngle <= -stepAngle) {
                                            this.placingType = Enemy.findSameGroup(this.placingType, false);
                                            this.itemTypes[this.selectedItem] = (short) this.placingType;
                                            this.itemSprites[this.selectedItem] = (short) Math.max(0, Enemy.unitTable[this.placingType][1]);
                                            this.itemFrames[this.selectedItem] = (short) Math.max(0, Enemy.unitTable[this.placingType][3]);
                                            this.rotateAngle += stepAngle;
                                        }
                                    }

                                    this.rotating = true;
                                } else {
                                    // Moving the cursor near an edge scrolls the camera.
                                    this.cursorX += deltaX;
                                    this.cursorY += deltaY;
                                    if (this.cursorX < 20 || this.cursorX > GameState.screenWidth - 20) {
                                        cameraX += deltaX;
                                        cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
                                    }

                                    if (this.cursorY < 20 || this.cursorY > hudTop - 20) {
                                        cameraY -= deltaY;
                                        cameraY = clamp(cameraY, 0, cameraMaxY);
                                    }

                                    this.cursorDragged = true;
                                }
                                break;
                            case 4:
                            case 6:
                                setScrollStep(this.panelItems, 0, -deltaY);
                                break;
                            case 7:
                                if (this.panelItems != null) {
                                    setScrollStep(this.panelItems, 0, -deltaY);
                                } else if (this.panelHeight > GameState.screenHeight - HG.spriteInfo[1285]) {
                                    this.panelScrollY += deltaY;
                                    this.panelScrollY = clamp(this.panelScrollY, -(this.panelHeight - (GameState.screenHeight - HG.spriteInfo[1285])), 0);
                                }
                            }
                            default:
                        }

                        // handled is never set here, so a drag stays in dragState 3. The last
                        // touch point then moves on, and the next frame measures its delta from
                        // this frame's point.
                        reset = handled;
                    }
                }

                // Consumed input clears dragState. Otherwise this input becomes the "previous"
                // mode and point that the next event is compared with.
                if (reset) {
                    dragState = 0;
                } else {
                    lastInputMode = dragState;
                    lastTouchX = pointerX;
                    lastTouchY = pointerY;
                }
            }

            if (paused) {
                if (isKeyActive(90)) {
                    this.resumeGame();
                }
            } else if (HG.menuOpen) {
                if (isKeyActive(90)) {
                    paused = true;
                    this.pauseGame();
                }

                if (isKeyActive(60)) {
                    HG.moveCursorDown();
                }

                if (isKeyActive(55)) {
                    HG.moveCursorUp();
                }

                if (isKeyActive(80)) {
                    if (HG.leftArg >= 0) {
                        HG.handleCommand(HG.leftArg);
                    } else {
                        HG.activateCursor();
                    }
                }

                if (isKeyActive(75)) {
                    HG.activateCursor();
                }

                if (isKeyActive(85)) {
                    if (HG.rightArg >= 0) {
                        HG.handleCommand(HG.rightArg);
                    } else {
                        HG.popScreen();
                    }
                }

                // A timer value of 20 lasts one frame per press. starPresses therefore counts
                // presses, and the tenth press on screen 5 runs command 10.
                if (HG.currentScreen == 5) {
                    if (keyStates[16] == 20) {
                        ++this.starPresses;
                        if (this.starPresses == 10) {
                            HG.handleCommand(10);
                        }
                    }
                }
            } else if (this.screen == 6 && moreGames != null) {
                moreGames.handleInput();
            } else if (this.screen != -2) {
                if (this.screen != 3) {
                    if (isKeyActive(90)) {
                        paused = true;
                        this.pauseGame();
                    }

                    switch (this.mode) {
                    case 6:
                        break;
                    case 7:
                        // In state 113, key 50 opens the menu only while levelWon. Otherwise it is
                        // left to state 113's own handling below.
                        if (((this.screen != 113 || this.levelWon)) && isKeyActive(50)) {
                            loading = true;
                            this.pauseGame();
                            clearKeyStates();
                            releaseAllKeys();
                        }
                        break;
                    default:
                        if (isKeyActive(50)) {
                            loading = true;
                            this.pauseGame();
                            clearKeyStates();
                            releaseAllKeys();
                        }
                    }
                }

                switch (this.screen) {
                case 3:
                    if (isKeyActive(35)) {
                        lastImageLoadTime = Integer.MIN_VALUE;
                    }
                    break;
                case 101:
                    this.handleInput();
                    break;
                case 102:
                    if (isKeyActive(45) || isKeyActive(50) || isKeyActive(35)) {
                        this.messageTimer = 0;
                        this.messageDuration = 1;
                    }
                    break;
                case 110:
                    if (isKeyActive(45) || isKeyActive(35)) {
                        this.money += this.bonusStep;
                    }
                    // falls through
                case 111:
                    if (isKeyActive(45) || isKeyActive(35)) {
                        this.money += this.bonusStepAlt;
                    }
                    // falls through
                case 112:
                    if (isKeyActive(45) || isKeyActive(35)) {
                        this.setScreen(113);
                    }
                    break;
                case 113:
                    this.handleInput();
                    if (isKeyActive(45) || isKeyActive(35)) {
                        if (this.levelWon) {
                            // Within 1000 ticks (20 frames) of commandTick, the key only records the
                            // checkpoint. Later presses count an action, save, and end the run at
                            // 30 actions.
                            if (GameState.tick - this.commandTick < 1000) {
                                this.checkpoint = this.money;
                            } else {
                                ++this.currentLevel;
                                this.levelsOpen = Math.max(this.currentLevel, this.levelsOpen);
                                this.save();
                                if (this.currentLevel < 30) {
                                    this.startWorker(101);
                                } else {
                                    this.startWorker(5);
                                }
                            }
                        } else {
                            this.money = this.startMoney;
                            this.startWorker(101);
                        }
                    }

                    // Without levelWon, key 50 restores the starting money and leaves for state
                    // 5.
                    if (isKeyActive(50) && !this.levelWon) {
                        this.money = this.startMoney;
                        this.startWorker(5);
                    }
                    break;
                case 120:
                case 121:
                case 122:
                    this.handleInput();
                    if (isKeyActive(45) || isKeyActive(35)) {
                        this.setScreen(this.screen + 1);
                    }
                    break;
                case 123:
                    this.handleInput();
                    if (isKeyActive(45) || isKeyActive(35)) {
                        this.currentLevel = 0;
                        this.startWorker(101);
                    }
                    break;
                default:
                    break;
                }
            }

            // Derive each key group's state from the hold timers of its keys.
            for (int keyIndex = 0; keyIndex < entryCount; ++keyIndex) {
                byte[] key = keyTable[keyIndex];
                int entryIndex = findEntry(key[0]);
                int keyLength = key.length;
                boolean justPressed = false;
                boolean held = false;

                for (int i = 2; i < keyLength; ++i) {
                    byte singleKey = key[i];
                    if (keyStates[singleKey] == 20) {
                        justPressed = true;
                    } else if (keyStates[singleKey] == 30) {
                        held = true;
                    }
                }

                if (justPressed) {
                    keyGroupStates[entryIndex] = 5;
                } else if (held) {
                    keyGroupStates[entryIndex] = 10;
                } else {
                    keyGroupStates[entryIndex] = 0;
                }
            }

            for (int keyIndex = 0; keyIndex < 20; ++keyIndex) {
                if (keyStates[keyIndex] == 20) {
                    keyStates[keyIndex] = 30;
                }

                if (keyReleaseTimers[keyIndex] == 10 || keyReleaseTimers[keyIndex] == 40) {
                    keyStates[keyIndex] = 10;
                    keyReleaseTimers[keyIndex] = 0;
                }
            }

            // The game clock only advances while neither paused nor busy. State 4 is the exception
            // so that it can save and exit even while paused. tick counts 50 per frame, not
            // real elapsed time.
            if (!(paused || loading) || this.screen == 4) {
                tick += 50;
                ++frame;
                switch (this.screen) {
                case 1:
                    MenuConfig.init(HG.instance);
                    splashIndex = 0;
                    this.setScreen(2);
                    break;
                case 3:
                    // With lastImageLoadTime at Integer.MIN_VALUE this test passes at once, which is how
                    // key 35 skips the wait. Images are loaded as /s00.png, /s01.png, and so on.
                    // The first one that fails to load ends the splash with startWorker(1).
                    if (GameState.tick >= GameState.lastImageLoadTime + 3000) {
                        GameState.lastImageLoadTime = tick;

                        try {
                            splashImage = Image.createImage("/s" + GameState.splashIndex / 10 + GameState.splashIndex % 10 + '.' + "png");
                            splashColor = colors[26];
                            ++GameState.splashIndex;
                        } catch (Exception e) {
                            this.startWorker(1);
                        }
                    }
                    break;
                case 4:
                    this.save();
                    HG.instance.destroyApp(false);
                    break;
                case 101:
                    this.runLevelScript();
                    if (!GameState.trainRunning && GameState.frame % 10 == 0) {
                        fillEmptySlots();
                    }

                    spawnWave: {
                        // Spawning starts only once the timer has run out and trainCars is set.
                        // While time remains, the kill count is held at 0.
                        if (this.timeLeft > 0) {
                            Enemy.destroyedCount = 0;
                        } else if (GameState.trainCars != null) {
                            if (!GameState.trainRunning) {
                                this.changeMode(0);
                                // If the slots cannot be filled yet, the wave setup is skipped and
                                // retried on the next frame. trainRunning stays false until it
                                // succeeds.
                                if (!fillEmptySlots()) {
                                    break spawnWave;
                                }

                                GameState.trainRunning = true;
                                GameState.carsOnTrack = GameState.trainCars.length;
                                GameState.trainOnScreen = false;
                                GameState.scrollMode = 4;
                                if (HG.isSoundMode(1)) {
                                    HG.triggerSound(4);
                                }

                                if (this.tutorialStep == 54) {
                                    this.tutorialStep = 0;
                                }
                            }

                            PathNode.updateStress();

                            // Example: screenHeight 320 and deckRow 2 give 320 - 246 + 32 =
                            // 106.
                            final int spawnY = screenHeight - 54 - 192 + (Enemy.deckRow << 4);
                            GameState.trainX += GameState.trainSpeed;

                            if (GameState.trainX > -2 * HG.spriteInfo[1064]) {
                                GameState.scrollMode = 2;

                                if (!GameState.trainOnScreen) {
                                    if (HG.isSoundMode(2)) {
                                        HG.triggerSound(10);
                                    }

                                    GameState.trainOnScreen = true;
                                }
                            }

                            // trainX moves by trainSpeed each frame. Slot s sits
                            // spriteInfo[1064] × s behind it and maps to a 16 px column, rounded
                            // at half a spacing. Example: spacing 32, trainX 100 and slot 1
                            // give (100 - 32 + 16) / 16 = 5.
                            if (GameState.trainX < (GameState.trainCars.length + 2) * HG.spriteInfo[1064] + GameState.screenWidth && GameState.carsOnTrack > 0) {
                                for (int slot = 0; slot < GameState.trainCars.length; slot++) {
                                    if (GameState.trainCars[slot] != -1) {
                                        int column = (GameState.trainX - slot * HG.spriteInfo[1064] + HG.spriteInfo[1064] / 2) / 16;
                                        if (column >= 0 && column < GameState.unitSlots.length) {
                                            if (GameState.unitSlots[column] == null) {
                                                spawnSprite(9, GameState.trainX - slot * HG.spriteInfo[1064], spawnY, (short) 106, GameState.trainCars[slot]);
                                                // trainFell becomes 1 on the first spawn only, so
                                                // fallX records the first spawn column. levelWon
                                                // later tests whether any spawn happened.
                                                if (GameState.trainFell != 1) {
                                                    GameState.trainFell = 1;
                                                    GameState.fallX = column << 4;
                                                }

                                                GameState.trainCars[slot] = -1;
                                                --GameState.carsOnTrack;
                                            } else {
                                                // An occupied column passes a share of trainLoad to its
                                                // sprite, split over the slots from this one to the
                                                // end. The divisor is at least 1 because slot <
                                                // length.
                                                GameState.unitSlots[column].distributeLoad(
                                                        GameState.trainLoad / (GameState.trainCars.length - slot));
                                            }
                                        }
                                    }
                                }
                            } else {
                                this.levelWon = GameState.trainFell != 1;
                                switch (this.currentLevel) {
                                case 30:
                                    if (PathNode.settled) {
                                        this.setScreen(120);
                                    }
                                    break;
                                default:
                                    if (PathNode.settled) {
                                        this.setScreen(102);
                                    }
                                }
                            }
                        }
                    }

                    this.tickTimer();
                    this.updateScroll();
                    if (GameState.scrollMode == 0) {
                        this.buildTime += 50;
                        this.timeLeft -= 50;
                        // Warn once when the remaining time drops to ten seconds.
                        if (this.timeLeft + 50 > 10000 && this.timeLeft <= 10000) {
                            if (HG.isSoundMode(2)) {
                                HG.triggerSound(9);
                            }
                            this.showMessage(8, colors[12], 3);
                        }
                    }

                    if (this.timeLeft < 0) {
                        this.timeLeft = 0;
                    }

                    updateSprites();
                    if (GameState.scrollMode != 4 && GameState.scrollMode != 2 && this.category != 2) {
                        if (this.mode == 3 && (this.placingType == -2 || this.placingType == -3)) {
                            clearEffects();
                        } else if (this.mode == 6) {
                            clearEffects();
                        } else if (this.timeLeft < 1000) {
                            clearEffects();
                        } else {
                            for (int effectIndex = 0; effectIndex < activeFlags.length; effectIndex++) {
                                if (activeFlags[effectIndex] != 0) {
                                    HG.updateAnim(activeSequences[effectIndex]);
                                }
                            }

                            if (GameState.frame % 70 == 0) {
                                int targetUnitIndex = HG.randomInt(cells.length);
                                if (unitSlots[targetUnitIndex] != null && cells[targetUnitIndex][12 - Enemy.deckRow - 2] == -1) {
                                    toggleEffect(HG.randomInt(8), targetUnitIndex);
                                }
                            }
                        }
                    } else {
                        clearEffects();
                    }

                    this.updateHud();
                    this.updateParticles();
                    updateShake();
                    this.levelLoading = false;
                    break;
                case 102:
                    if (this.messageTimer == this.messageDuration) {
                        this.changeMode(7);
                        this.setScreen(103);
                    }

                    this.runLevelScript();
                    this.tickTimer();
                    this.updateScroll();
                    updateSprites();
                    this.updateHud();
                    this.updateParticles();
                    updateShake();
                    this.levelLoading = false;
                    break;
                case 103:
                    this.updateHud();
                    updateShake();
                    // The state moves on once panelSlideY reaches 0. The branch follows levelWon.
                    if (this.panelSlideY == 0) {
                        if (this.levelWon) {
                            this.setScreen(110);
                        } else {
                            this.setScreen(113);
                        }
                    }
                    break;
                case 110:
                case 111:
                case 112:
                    this.runLevelScript();
                    this.tickTimer();
                    this.updateHud();
                    if (this.messageTimer == this.messageDuration || this.checkpoint == this.money) {
                        this.messageDuration = 0;
                        this.messageTimer = 0;
                        this.setScreen(this.screen + 1);
                    }
                    break;
                case 113:
                    this.updateHud();
                    break;
                case 120:
                case 121:
                case 122:
                case 123:
                    updateSprites();
                    this.updateParticles();
                    updateShake();
                    this.tickTimer();
                    this.changeMode(4);
                    this.inputEnabled = true;
                    break;
                default:
                    break;
                }
            }

            if (HG.queueMode) {
                HG.playQueued();
            }

            // A long gap between frames means the app was suspended: pause the game.
            long idleTime;
            if (this.lastTickTime > 0L && !paused && this.screen != -2 && (idleTime = System.currentTimeMillis() - this.lastTickTime) > 2500L) {
                paused = true;
                this.pauseGame();
            }

            this.lastTickTime = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            // Keep at least 50 ms between frames.
            long frameTime;
            if ((frameTime = System.currentTimeMillis() - lastFrameTime) < 50L) {
                try {
                    Thread.sleep(50L - frameTime);
                } catch (Exception e) {
                }
            }

            lastFrameTime = System.currentTimeMillis();
        }

        for (int keyIndex = 0; keyIndex < entryCount; ++keyIndex) {
            byte[] key = keyTable[keyIndex];
            int shapeKeyIndex = findEntry(key[0]);
            if (keyGroupStates[shapeKeyIndex] == 5) {
                keyGroupStates[shapeKeyIndex] = 10;
            }
        }
    }

	/** Store the new canvas size and lay out the current screen again. */
	public final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;

		if (screenUnsupported)
			orientationLines = null;

		checkDisplaySize(w, h, false);

		switch (screen) {
		case 101:
		case 102:
			resetView();
			if (mode == 0) {
				cameraY = cameraTargetY = cameraMaxY = 27;
			}
			break;

		default:
			mode = 7;
			setStripSize(screenWidth, screenHeight);
		}

		// refresh the open menu for the new size
		if (HG.menuOpen)
			HG.openScreen(HG.currentScreen);
	}

	/** Prepare the resources of the given loading stage and load the flagged images.
	@param stage the loading stage.
	@return false if the images could not be loaded. */
	public final boolean loadStage(int stage) {
		int i;

		// clear every sprite flag, then flag the sprites of group 11
		for (i = HG.images.length; --i >= 0;) {
			HG.spriteInfo[i * 10 + 9] = 0;
		}
		for (i = HG.images.length; --i >= 0;) {
			if (HG.spriteInfo[i * 10 + 8] == 11)
				HG.spriteInfo[i * 10 + 9] = 1;
		}

		release: {
			switch (stage) {
			case 1:
				// reset the progress count
				LoaderThread.progress = 0; // used by gauge

				Runtime.getRuntime();
				LoaderThread.progress += 5;

				HG.loadLangHeader();

				// parse the locale if available, but always uppercase it
				String localeStr;
				if ((localeStr = System.getProperty("microedition.locale")) != null)
					localeStr = localeStr.toUpperCase();

				HG.selectLanguage(localeStr);
				LoaderThread.progress += 5; // used by gauge

				// set up the more games panel
				moreGames = new MoreGamesPanel(midlet);
				LoaderThread.progress += 5; // used by gauge

				if (screenUnsupported) {
					break release;
				}

				// get the player list
				HG.loadPlayers();

				LoaderThread.progress += 5; // used by gauge
				break;
			case 2:
			case 5:
				break;
			case 101:
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 1)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 3)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 8)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 10)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 10)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 12)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 4)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 5)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 6)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 7)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				break release;

			default:
				break release;
			}

			clearLevel();

			for (i = HG.images.length; --i >= 0;) {
				if (HG.spriteInfo[i * 10 + 8] == 14)
					HG.spriteInfo[i * 10 + 9] = 1;
			}

			HG.spriteInfo[99] = 1;

			for (i = HG.images.length; --i >= 0;) {
				if (HG.spriteInfo[i * 10 + 8] == 1)
					HG.spriteInfo[i * 10 + 9] = 1;
			}
			for (i = HG.images.length; --i >= 0;) {
				if (HG.spriteInfo[i * 10 + 8] == 8)
					HG.spriteInfo[i * 10 + 9] = 1;
			}
			for (i = HG.images.length; --i >= 0;) {
				if (HG.spriteInfo[i * 10 + 8] == 5)
					HG.spriteInfo[i * 10 + 9] = 1;
			}

			// flag single sprites
			HG.spriteInfo[789] = 1;
			HG.spriteInfo[779] = 1;

			HG.spriteInfo[259] = 1;
			HG.spriteInfo[249] = 1;
			HG.spriteInfo[439] = 1;
			HG.spriteInfo[429] = 1;

			HG.spriteInfo[949] = 1;
			HG.spriteInfo[1029] = 1;

			HG.spriteInfo[309] = 1;

			HG.spriteInfo[499] = 1;
			HG.spriteInfo[489] = 1;
			HG.spriteInfo[519] = 1;
			HG.spriteInfo[509] = 1;

			HG.spriteInfo[869] = 1;
			HG.spriteInfo[859] = 1;
			HG.spriteInfo[579] = 1;
			HG.spriteInfo[569] = 1;
			HG.spriteInfo[909] = 1;
			HG.spriteInfo[899] = 1;

			HG.spriteInfo[279] = 1;
			HG.spriteInfo[269] = 1;

			HG.spriteInfo[729] = 1;
			HG.spriteInfo[719] = 1;

			HG.spriteInfo[359] = 1;
			HG.spriteInfo[349] = 1;

			HG.spriteInfo[729] = 1;
			HG.spriteInfo[719] = 1;

			HG.spriteInfo[689] = 1;
			HG.spriteInfo[679] = 1;
			HG.spriteInfo[709] = 1;
			HG.spriteInfo[699] = 1;

			HG.spriteInfo[689] = 1;
			HG.spriteInfo[679] = 1;

			HG.spriteInfo[989] = 1;
			HG.spriteInfo[979] = 1;
			HG.spriteInfo[989] = 1;
			HG.spriteInfo[979] = 1;
		}

		switch (stage) {
		case 101: {
			final int level = currentLevel;

			// load the level data
			levelLoading = true;
			clearLevel();
			try {
				input = new DataInputStream(getClass().getResourceAsStream("/data"));

				int sectionSize;
				if (Enemy.unitTable == null) {
					loadUnitTypes(input);
				} else {
					sectionSize = input.readShort(); // section size
					input.skip(sectionSize);
				}

				if (Enemy.materialTable == null) {
					loadMaterials(input);
				} else {
					sectionSize = input.readShort(); // section size
					input.skip(sectionSize);
				}

				input.readShort();

				if (input.readShort() - 1 < level) {
					throw new Exception("Invalid Level Selected!");
				}

				// jump to the current level
				for (i = 0; i < level; i++) {
					sectionSize = input.readShort(); // section size
					input.skip(sectionSize);
				}
				loadLevel(input);
				loadActors(input);
				loadExtra(input);

				input.close();
			} catch (Exception e) {
			}

			// The tile and background sprites named by the loaded level are flagged here, so
			// HG.loadImages picks them up with the rest.
			HG.spriteInfo[terrainTileset * 10 + 9] = 1;
			HG.spriteInfo[groundStripTileset * 10 + 9] = 1;
			HG.spriteInfo[itemTileset * 10 + 9] = 1;
			HG.spriteInfo[backgroundTileset * 10 + 9] = 1;

			break;
		}
		default:
			break;
		}

		Thread.yield();

		// load the flagged images
		if (!HG.loadImages()) {
			return false;
		}

		return true;
	}

	/** Create an empty text buffer: a bounds array and the vectors of lines and their attributes. */
	private static Object[] createTextBuffer(int mw, int fg, int y, int h) {
		Object[] vs = new Object[3];

		int[] bounds = new int[10];
		bounds[0] = 0; // flags
		bounds[1] = 0x7F; // frame sprite
		bounds[2] = mw; // wrap width
		bounds[3] = 40;

		Vector lines = new Vector();
		Vector styles = new Vector();

		vs[0] = bounds;
		vs[1] = lines;
		vs[2] = styles;

		return vs;
	}

	/** Add a string to a text buffer, wrapping it unless the buffer holds single lines, and grow its bounds. */
	private static void addText(Object[] b, Object object, int[] s) {
		synchronized (b) {
			int[] bounds = (int[]) b[0];
			Vector lines = (Vector) b[1];
			Vector styles = (Vector) b[2];

			if (object instanceof String) {
				String text = object.toString();
				final int lineHeight = HG.getFontHeight(s[3]) + 2;

				if ((bounds[0] & 1) == 1) {
					lines.addElement(object);
					styles.addElement(s);

					int w = HG.textWidth(text, GameState.fonts[s[3]]);
					s[1] = w;
					s[2] = lineHeight;

					if ((bounds[0] & 5) == 5) {
						// accumulate the row
						bounds[8] += w;
						bounds[9] = Math.max(bounds[9], lineHeight);
					} else {
						// accumulate the column
						bounds[8] = Math.max(bounds[8], w);
						bounds[9] += lineHeight;
					}
				} else {
					final short frameWidth = HG.spriteInfo[bounds[1] * 10 + 4];

					// wrap the text to the buffer width less the frame
					String[] t = HG.wrapText(text, GameState.fonts[s[3]], bounds[2] - frameWidth, 0);
					s[1] = bounds[2];
					s[2] = lineHeight;

					for (int i = 0; i < t.length; i++) {
						lines.addElement(t[i]);
						styles.addElement(s);

						bounds[9] += lineHeight;
					}

					bounds[8] = Math.max(bounds[8], s[1]);
				}
			}
		}
	}

	/** Set the vertical offset of a text buffer. */
	private static void setScrollStep(Object[] b, int x, int y) {
		synchronized (b) {
			int[] bounds = (int[]) b[0];

			bounds[6] = 0;
			bounds[7] = y;
		}
	}

	/** Limit a scroll step to -5..5. */
	private static int clampSpeed(int i, int x) {
		final int max = 5;
		final int min = -5;

		if (i < min)
			return min;
		if (i > max)
			return max;
		return i;
	}

	/** Clamp a value into a range.
	@param i the value to use.
	@param min the lower bound.
	@param max the upper bound.
	@return the clamped value, or min if the range is empty. */
	public static final int clamp(int i, int min, int max) {
		if (min < max) {
			if (i < min) {
				return min;
			}
			if (i > max) {
				return max;
			}
			return i;
		}

		return min;
	}

	/** Return the sign of a number.
	@param i the value to use.
	@return -1, 0 or 1. */
	public static final int sign(int i) {
		if (i < 0) {
			return -1;
		}
		if (i > 0) {
			return 1;
		}
		return 0;
	}

	/** Move the camera toward its targets according to the scrolling mode. */
	private synchronized final void updateScroll() {
		int delta;

		switch (scrollMode) {
		case 0:
			if (scrollMode == 0) {
				// keep the cursor away from the screen edges
				if (cameraX > cameraMinX && cursorX < 20) {
					delta = clampSpeed((20 - cursorX) / 2, 5);
					cameraX -= delta;
					cursorX += delta;
				}

				if (cameraX < cameraMaxX && cursorX > screenWidth - 20) {
					delta = clampSpeed((screenWidth - 20 - cursorX) / 2, 5);
					cameraX -= delta;
					cursorX += delta;
				}

				cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
			}
			break;

		case 1:
		case 4:
			if ((delta = cameraTargetX - cameraX) > 0) {
				delta = clamp(delta / 20, 3, 15);
			}
			if (delta < 0) {
				delta = clamp(delta / 20, -15, -3);
			}

			if (Math.abs(delta) > Math.abs(cameraTargetX - cameraX)) {
				delta = cameraTargetX - cameraX;
			}

			cameraX += delta;
			if (delta == 0) {
				scrollMode = 0;
				if (tutorialStep == 48)
					tutorialStep = 0;
			}
			break;

		case 2:
			if (trainFell == 0) {
				if ((delta = clamp(trainX - screenWidth / 2, cameraMinX, cameraMaxX) - cameraX) > 0) {
					delta = clamp(delta / 20, 3, 15);
				}
				if (delta < 0) {
					delta = clamp(delta / 20, -15, -3);
				}

				cameraX += delta;
				Math.abs(delta);
				Math.abs(cameraTargetX - cameraX);
			}
			else {
				if ((delta = fallX - screenWidth / 2 - cameraX) > 0) {
					delta = clamp(delta / 20, 3, 15);
				}
				if (delta < 0) {
					delta = clamp(delta / 20, -15, -3);
				}

				if (Math.abs(delta) > Math.abs(cameraTargetX - cameraX)) {
					delta = cameraTargetX - cameraX;
				}

				cameraX += delta;
			}
			break;

		case 3:
			// bounce between the edges
			if ((cameraX += cameraBounceStep) > cameraMaxX || cameraX < 0) {
				cameraBounceStep = -cameraBounceStep;
			}
			break;
		}

		// vertical scrolling
		if ((delta = cameraTargetY - cameraY) > 0) {
			delta = clamp(delta / 20, 3, 15);
		}
		if (delta < 0) {
			delta = clamp(delta / 20, -15, -3);
		}

		if (Math.abs(delta) < Math.abs(3)) {
			delta = cameraTargetY - cameraY;
		}

		cameraY += delta;

		// perform final clamps
		cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
		cameraY = clamp(cameraY, 0, cameraMaxY);
	}

	/** Advance the message timer by 50 ms and clear it once it has expired. */
	private synchronized final void tickTimer() {
		if (messageTimer < messageDuration) {
			messageTimer += 50;
		} else {
			messageTimer = messageDuration = 0;
		}
	}

	/** Show a wrapped message for the given number of seconds, or 3 seconds if negative. */
	private synchronized final void showMessage(int textId, int color, int duration) {
		messageColor = color;

		messageLines = HG.wrapText(HG.getString(textId), GameState.fonts[7], screenWidth, 0);

		messageTimer = 0;

		if (duration >= 0) {
			messageDuration = duration * 1000;
		} else {
			messageDuration = 3000;
		}
	}

	/** Reset the scroll limits, camera and shake to their initial values. */
	private synchronized final void resetView() {
		cameraMinX = 8;
		cameraMaxX = Math.max((cells.length << 4) - screenWidth - 1 - 8, cameraMinX);
		cameraX = cameraTargetX = (cells.length << 4) / 2 - screenWidth / 2;
		scrollMode = 0;
		cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
		cameraBounceStep = 3;
		cameraTargetY = 0;
		cameraY = 0;
		cameraBaseY = 0;
		cameraMaxY = 27;
		pauseTicks = 0;
		shakeTimer = 0;
		shakeY = 0; // no vertical shake
		shakeX = 0; // no horizontal shake
	}

	/** Move the background clouds and recycle those that leave the screen. */
	private void updateParticles() {
		for (int i = 0; i < cloudSprites.length; i++) {
			cloudX[i] += cloudSpeeds[i];

			// check if this cloud is outside the screen
			if (cloudX[i] < -HG.spriteInfo[cloudSprites[i] * 10 + 4] * 100
					|| cloudX[i] > (screenWidth + (screenWidth >> 3) + HG.spriteInfo[cloudSprites[i] * 10 + 4]) * 100) {
				// pick a new sprite and speed
				cloudSprites[i] = (short) (15 + HG.randomInt(3));
				cloudSpeeds[i] = (byte) (HG.randomRange(-30, 30) + cloudDirection);
				if (cloudSpeeds[i] == 0)
					cloudSpeeds[i] = 50;

				cloudSpeeds[i] = (byte) (Math.abs(cloudSpeeds[i]) * sign(cloudDirection));

				// start at the edge it moves in from
				if (cloudSpeeds[i] > 0) {
					cloudX[i] = (short) (-HG.spriteInfo[cloudSprites[i] * 10 + 4] * 100);
				} else {
					cloudX[i] = (short) ((screenWidth + (screenWidth >> 3) + HG.spriteInfo[cloudSprites[i] * 10 + 4]) * 100);
				}
			}
		}
	}

	/** Update the current shake offset. */
	private static void updateShake() {
		// while the peak is positive set the shake to a random value between
		// plus and minus the peak and decrement the peak every other frame
		if (shakeTimer > 0) {
			shakeX = HG.randomRange(-shakeTimer, shakeTimer);
			shakeY = HG.randomRange(-shakeTimer, shakeTimer);

			if (frame % 2 == 0)
				shakeTimer--;
		} else {
			shakeY = 0; // no vertical shake
			shakeX = 0; // no horizontal shake
		}
	}

    // =================================================================
    // RENDERING
    // =================================================================

    private void drawScene(Graphics g) {
        // Every translate in this method is undone at step 17 in reverse order, so drawHud and
        // paintMessage draw in screen coordinates.
        g.translate(shakeX, cameraY + shakeY);

        // 1. Sky / soil background.
        try {
            int tileWidth = HG.spriteInfo[14];
            for (int x = 0; x < screenWidth; x += tileWidth) {
                for (int y = 0; y < screenHeight - 54 - HG.spriteInfo[15] - 32; y += HG.spriteInfo[5]) {
                    HG.drawSprite(g, x, y, 0, 0);
                }
                HG.drawSprite(g, x, screenHeight - 54 - HG.spriteInfo[15] - 32, 1, 0);
            }
        } catch (Exception ee) {
        }

        // 2. Background layer, scrolled in proportion to its width.
        try {
            g.translate(-cameraX * rawTiles.length / cells.length, 0);
            for (int i = 0; i < rawTiles.length; i++) {
                int x = i << 4;
                if (x < cameraX + screenWidth) {
                    HG.drawSprite(g, x,
                            screenHeight - 54 - 32,
                            backgroundTileset, rawTiles[i][0]);
                }
            }
            g.translate(cameraX * rawTiles.length / cells.length, 0);
        } catch (Exception ee) {
        }

        // 3. Clouds (parallax).
        try {
            int cloudShift = cameraX * (screenWidth + screenWidth / 8) / (cells.length << 4);
            g.translate(-cloudShift, 0);
            for (int i = 0; i < cloudSprites.length; i++) {
                int sx = cloudX[i] / 100;
                int sy = (i << 4 << 1) + 10;
                HG.drawSprite(g, sx, sy, cloudSprites[i], 0);
            }
            g.translate(cloudShift, 0);
        } catch (Exception ee) {
        }

        // 4. Switch to level coordinates.
        g.translate(-cameraX, 0);

        // 5. Animated ground strip.
        try {
            for (int col = cameraX / 16; col <= (cameraX + screenWidth) / 16; col++) {
                int sx = col << 4;
                if (groundStrip[col][1] != -1) {
                    HG.drawSprite(g, sx, screenHeight - 54 - 16,
                            groundStripTileset, 1 + ((col + tick / 500) % 3 << 4));
                }
                if (groundStrip[col][0] != -1) {
                    HG.drawSprite(g, sx, screenHeight - 54 - 32,
                            groundStripTileset, (col + tick / 400) % 3 << 4);
                }
            }
        } catch (Exception ee) {
        }

        // 6. Items.
        try {
            for (int col = cameraX / 16; col <= (cameraX + screenWidth) / 16; col++) {
                for (int row = 0; row < 2; row++) {
                    short itemFrame = blockers[col][1 - row];
                    if (itemFrame != -1) {
                        HG.drawSprite(g, col << 4,
                                screenHeight - 54 - 16 * (row + 1),
                                itemTileset, itemFrame);
                    }
                }
            }
        } catch (Exception ee) {
        }

        // 7. Advance the actors' sliding state.
        try {
            Enemy.advanceFalling();
        } catch (Exception ee) {
        }

        // 8. Actors behind the terrain.
        try {
            Enemy.drawShadows(g, cameraX, cameraX + screenWidth);
            int last = Enemy.drawUntilTop(g, cameraX, cameraX + screenWidth);
            // 9. Clip sprite row, if loaded.
            if (trainRunning) {
                // The row extends left from trainX, with entry i at trainX - i times tileset
                // 106's width (spriteInfo[1064]). It is skipped once the first entry starts more
                // than one width left of x = 0.
                if (trainCars != null && trainX >= -HG.spriteInfo[1064]) {
                    int gy = screenHeight - 54 - 192 + (Enemy.deckRow << 4);
                    for (int i = 0; i < trainCars.length; i++) {
                        if (trainCars[i] != -1) {
                            HG.drawSprite(g,
                                    trainX - i * HG.spriteInfo[1064],
                                    gy, 106, trainCars[i]);
                            // Every 5 frames, from the first sprite of the row.
                            if (i == 0 && frame % 5 == 0) {
                                spawnEffect(4,
                                        trainX + (HG.spriteInfo[1064] / 4) * 3,
                                        gy - HG.spriteInfo[1065]);
                            }
                        }
                    }
                }
                drawSprites(g, false);
            } else {
                // 10. Animation slots.
                try {
                    // Either the clip row or the slots are drawn, never both. Code changing
                    // activeFlags, activeSequences or activePositions needs this same lock for a slot to be
                    // read whole.
                    synchronized (activeFlags) {
                        for (int ci = 0; ci < activeFlags.length; ci++) {
                            if (activeFlags[ci] != 0) {
                                HG.drawAnim(g, activeSequences[ci],
                                        activePositions[ci] << 4,
                                        screenHeight - 54 - 192 + (Enemy.deckRow << 4));
                            }
                        }
                    }
                } catch (Exception ee) {
                }
            }

            // 11. Further actors.
            int lastRange = Enemy.drawFrom(g, cameraX, cameraX + screenWidth, last);

            // 12. Terrain.
            for (int col = cameraX / 16; col <= (cameraX + screenWidth) / 16; col++) {
                if (col >= cells.length)
                    break;
                for (int row = cells[col].length - 1; row >= 0; row--) {
                    HG.drawSprite(g, col << 4,
                            screenHeight - 54 - ((cells[col].length - row - 1) << 4),
                            terrainTileset, cells[col][row]);
                }
            }

            // 13. Actors in front of the terrain.
            Enemy.drawSpan(g, cameraX, cameraX + screenWidth, lastRange);

            // 14. Path nodes.
            if (mode == 3) {
                PathNode.drawNodes(g, cameraX, cameraX + screenWidth + 32);
            }
        } catch (Exception ee) {
        }

        // 15. Sprite overlay.
        try {
            drawSprites(g, true);
        } catch (Exception ee) {
        }

        // 16. Ground-line sprites at half camera speed.
        try {
            for (int i = 0; i < 3; i++) {
                HG.drawSprite(g,
                        decorX[i] - cameraX / 2,
                        screenHeight - 54,
                        decorSprites[i], 0);
            }
        } catch (Exception ee) {
        }

        // 17. Back to screen coordinates, then the overlays.
        g.translate(cameraX, 0);
        g.translate(-shakeX, -cameraY - shakeY);
        try {
            drawHud(g);
            paintMessage(g);
        } catch (Exception ee) {
        }
    }

    /**
     * Tiles one tileset frame over the rectangle from (0, startY) to
     * (width, endY), stepping by the tileset's cell size.
     */
    public static void drawTileRows(Graphics g, int tileIndex, int unused,
            int startY, int width, int endY) {
        for (int y = startY; y < endY; y += HG.spriteInfo[tileIndex * 10 + 5]) {
            for (int x = 0; x < width; x += HG.spriteInfo[tileIndex * 10 + 4]) {
                HG.drawSprite(g, x, y, tileIndex, 0);
            }
        }
    }

    /**
     * Reads the actor type table: per type nine shorts, then two
     * byte-pair lists.
     */
    private static void loadUnitTypes(DataInputStream s) {
        try {
            s.readShort();
            int n = s.readShort();
            Enemy.unitTable = new short[n][];
            Enemy.footprints = new byte[n][];
            Enemy.links = new byte[n][];
            for (int i = 0; i < n; i++) {
                Enemy.unitTable[i] = new short[10];
                Enemy.unitTable[i][0] = s.readShort();
                Enemy.unitTable[i][1] = s.readShort();
                Enemy.unitTable[i][2] = s.readShort();
                Enemy.unitTable[i][3] = s.readShort();
                Enemy.unitTable[i][5] = s.readShort();
                Enemy.unitTable[i][6] = s.readShort();
                Enemy.unitTable[i][7] = s.readShort();
                Enemy.unitTable[i][8] = s.readShort();
                Enemy.unitTable[i][9] = s.readShort();

                byte footprintCount = s.readByte();
                // Each list holds count pairs, so footprintCount entries take 2 * footprintCount
                // bytes. A negative count throws and ends the whole table load.
                Enemy.footprints[i] = new byte[footprintCount << 1];
                s.read(Enemy.footprints[i]);

                byte linkCount = s.readByte();
                Enemy.links[i] = new byte[linkCount << 1];
                s.read(Enemy.links[i]);
            }
        } catch (Exception ee) {
        }
    }

    /** Reads the actor state table: per entry fourteen shorts and one int. */
    private static void loadMaterials(DataInputStream s) {
        try {
            s.readShort();
            int n = s.readShort();
            Enemy.materialTable = new short[n][];
            Enemy.materialTextIds = new int[n];
            for (int i = 0; i < n; i++) {
                Enemy.materialTable[i] = new short[14];
                Enemy.materialTable[i][0] = s.readShort();
                Enemy.materialTable[i][1] = s.readShort();
                Enemy.materialTable[i][2] = s.readShort();
                Enemy.materialTable[i][3] = s.readShort();
                Enemy.materialTable[i][4] = s.readShort();
                Enemy.materialTable[i][5] = s.readShort();
                Enemy.materialTable[i][6] = s.readShort();
                Enemy.materialTable[i][7] = s.readShort();
                Enemy.materialTable[i][8] = s.readShort();
                Enemy.materialTable[i][9] = s.readShort();
                Enemy.materialTable[i][10] = s.readShort();
                Enemy.materialTable[i][11] = s.readShort();
                Enemy.materialTable[i][12] = s.readShort();
                Enemy.materialTable[i][13] = s.readShort();
                Enemy.materialTextIds[i] = s.readInt();
            }
        } catch (Exception ee) {
        }
    }

    /**
     * Level loader.
     *
     * <pre>
     *   s16  header
     *   s8   header byte
     *   then four layers (background, ground, items, terrain), each:
     *     s16  width
     *     s16  height
     *     s16  tileset id
     *     packed tile data (see readLayer)
     * </pre>
     *
     * Afterwards the clouds are randomised and the actor slots allocated.
     */
    private final void loadLevel(DataInputStream s) {
        try {
            s.readShort();
            s.readByte();
            backgroundWidth = s.readShort();
            backgroundHeight = s.readShort();
            backgroundTileset = s.readShort();
            rawTiles = readLayer(s, backgroundWidth, backgroundHeight);
            backgroundHeight = rawTiles[0].length;
            groundStripWidth = s.readShort();
            groundStripHeight = s.readShort();
            groundStripTileset = s.readShort();
            groundStrip = readLayer(s, groundStripWidth, groundStripHeight);
            groundStripHeight = groundStrip[0].length;
            itemLayerWidth = s.readShort();
            itemLayerHeight = s.readShort();
            itemTileset = s.readShort();
            blockers = readLayer(s, itemLayerWidth, itemLayerHeight);
            itemLayerHeight = blockers[0].length;
            // Turn each tile index into (column | row << 4) within the tileset.
            short cellsPerRow = HG.spriteInfo[itemTileset * 10 + 1];
            for (int i = 0; i < blockers.length; i++)
                for (int j = 0; j < blockers[i].length; j++)
                    if (blockers[i][j] != -1)
                        blockers[i][j] = (byte) ((blockers[i][j] % cellsPerRow) | ((blockers[i][j] / cellsPerRow) << 4));
            terrainWidth = s.readShort();
            terrainRows = s.readShort();
            terrainTileset = s.readShort();
            cells = readLayer(s, terrainWidth, terrainRows);
            terrainRows = cells[0].length;
            // Same conversion for the terrain layer.
            short cellsPerRow2 = HG.spriteInfo[terrainTileset * 10 + 1];
            for (int i = 0; i < cells.length; i++)
                for (int j = 0; j < cells[i].length; j++)
                    if (cells[i][j] != -1)
                        cells[i][j] = (byte) ((cells[i][j] % cellsPerRow2) | ((cells[i][j] / cellsPerRow2) << 4));
        } catch (Exception ee) {
        }
        // Randomise the clouds and their drift direction.
        try {
            if (cloudSprites == null) {
                int n = (screenHeight - 54 - 48 - 10) / 32;
                cloudSprites = new short[n];
                cloudX = new short[n];
                cloudSpeeds = new byte[n];
            }
            cloudDirection = (short) HG.randomRange(-20, 20);
            if (cloudDirection == 0)
                cloudDirection = 1;
            for (int i = 0; i < cloudSprites.length; i++) {
                cloudSprites[i] = (short) (15 + HG.randomInt(3));
                cloudSpeeds[i] = (byte) (HG.randomRange(-30, 30) + cloudDirection);
                if (cloudSpeeds[i] == 0)
                    cloudSpeeds[i] = 1;
                // Keeps each speed's magnitude but gives every cloud the same sign,
                // sign(cloudDirection). Zero was replaced above, so no cloud stands still.
                cloudSpeeds[i] = (byte) (Math.abs(cloudSpeeds[i]) * sign(cloudDirection));
                cloudX[i] = (short) (HG.randomInt(screenWidth + screenWidth / 8) * 100);
            }
        } catch (Exception ee) {
        }
        // Allocate the actor slots.
        try {
            unitSlots = new Enemy[cells.length];
        } catch (Exception ee) {
        }
    }

    /**
     * Reads a packed tile layer:
     *
     * <pre>
     *   s8 marker — must be 5 else returns null
     *   s8 rows to drop from h
     *   for y in 0..height:
     *       for x in 0..w:
     *           s8 count
     *           if count <= 1: tile = -count
     *           else: s8 tile value, repeated count times in reading order
     * </pre>
     */
    private static byte[][] readLayer(DataInputStream s, int w, int h) {
        byte[][] m = null;
        try {
            int marker = s.readByte();
            if (marker != 5)
                return null;
            int height = h - s.readByte();
            m = new byte[w][height];
            for (int idx = 0; idx < height; idx++) {
                for (int i = 0; i < w; i++) {
                    int cnt = s.readByte();
                    if (cnt <= 1) {
                        m[i][idx] = (byte) (-cnt);
                    } else {
                        byte tile = s.readByte();
                        int row = idx, col = i;
                        for (int t = 0; t < cnt; t++) {
                            row = idx + (i + t) / w;
                            col = (i + t) % w;
                            m[col][row] = tile;
                        }
                        idx = row;
                        i = col;
                    }
                }
            }
        } catch (Exception ee) {
        }
        return m;
    }

    /** Reads the initial actors (count + per-entry byte triplets). */
    private static void loadActors(DataInputStream s) {
        try {
            short count = s.readShort();
            for (int i = 0; i < count; i++) {
                byte type = s.readByte();
                byte column = s.readByte();
                byte row = s.readByte();
                // Stream positions, column and row, are counted in 16-pixel
                // tiles.
                Enemy actor = new Enemy(type, column << 4, row << 4, false);
                actor.register();
                // A type whose low three bits are 5 marks the column slot and row.
                if ((Enemy.unitTable[type][0] & 7) == 5) {
                    Enemy.deckRow = row;
                    Enemy.deckType = type;
                    unitSlots[column] = actor;
                }
            }
        } catch (Exception ee) {
        }
    }

    /** Reads the optional extra data: count, then length-prefixed byte blocks. */
    private final void loadExtra(DataInputStream s) {
        try {
            byte n = s.readByte();
            if (n > 0) {
                levelScripts = new byte[n][];
                for (int i = 0; i < n; i++) {
                    short len = s.readShort();
                    levelScripts[i] = new byte[len];
                    s.read(levelScripts[i]);
                }
            } else {
                levelScripts = null;
            }
        } catch (Exception ee) {
        }
    }

    private static void clearLevel() {
        rawTiles = null;
        groundStrip = null;
        blockers = null;
        cells = null;
        unitSlots = null;
        Enemy.resetAll();
        PathNode.resetGrid();
    }

    /**
     * Fills the first and the last empty actor slot with the marked actor
     * type. Returns true when no slot was empty.
     */
    private static boolean fillEmptySlots() {
        if (Enemy.deckType == -1)
            return false;
        boolean allDone = true;
        // Fill from the left until we find an empty slot.
        int leftFill = -1;
        for (leftFill = 0; leftFill < unitSlots.length && unitSlots[leftFill] != null; leftFill++) {
        }
        if (leftFill < unitSlots.length) {
            unitSlots[leftFill] = new Enemy(Enemy.deckType, leftFill << 4, Enemy.deckRow << 4, false);
            unitSlots[leftFill].register();
            allDone = false;
        }
        // Fill from the right as well.
        int rightFill = -1;
        for (rightFill = unitSlots.length - 1; rightFill > leftFill && unitSlots[rightFill] != null; rightFill--) {
        }
        if (rightFill > leftFill) {
            unitSlots[rightFill] = new Enemy(Enemy.deckType, rightFill << 4, Enemy.deckRow << 4, false);
            unitSlots[rightFill].register();
            allDone = false;
        }
        return allDone;
    }

    private void drawHud(Graphics graphics) {
        switch (mode) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, cameraY + shakeY);
                // The top bar is cameraY + shakeY tall and the bottom bar 54 - cameraY,
                // so a change in cameraY grows one bar by as much as it shrinks the other.
                graphics.fillRect(0, screenHeight - 54 + cameraY + shakeY, screenWidth, 54 - cameraY);
                return;
            case 7:
                setStripSize(screenWidth, screenHeight);
                drawTileRows(graphics, 129, 0, panelSlideY, screenWidth, screenHeight);
                drawTileRows(graphics, 128, 0, panelSlideY, screenWidth, panelSlideY + 1);
                paintStrip(graphics, 0, panelSlideY + 5);
                drawTileRows(graphics, 128, 0, screenHeight - HG.spriteInfo[1285], screenWidth, screenHeight);
                if (screen != 113 && screen != 103 || tick - commandTick > 1000) {
                    if (leftButtonIcon != -1) {
                        HG.drawSprite(graphics, HG.spriteInfo[1274] + 2, screenHeight, 127, leftButtonIcon);
                    }
                    if (rightButtonIcon != -1) {
                        HG.drawSprite(graphics, screenWidth - (HG.spriteInfo[1274] << 1) - 2,
                                screenHeight, 127, rightButtonIcon);
                        return;
                    }
                }
                break;
            default:
                {
                    setStripSize(screenWidth, 49);
                    switch (mode) {
                        case 0:
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                            drawTileRows(graphics, 129, 0, screenHeight - 54 + HG.spriteInfo[1285], screenWidth,
                                    screenHeight);
                            drawTileRows(graphics, 128, 0, screenHeight - 54, screenWidth, screenHeight - 54 + 1);
                            paintStrip(graphics, 0, screenHeight - 54 + 5);
                        default:
                            {
                                graphics.setColor(colors[5]);
                                int barY = screenHeight - 42 - 4;
                                switch (mode) {
                                    case 1:
                                        if (itemCount > 0) {
                                            graphics.fillRect(screenWidth / 2 - 21 + scrollX + scrollAccumulator
                                                    + selectedItem * 52 + 2, barY + 2, 38, 38);
                                        }
                                    default:
                                        // 物品栏: 当前项向右
                                        for (int slot = selectedItem; slot < itemCount; slot++) {
                                            int offset = slot - selectedItem;
                                            // Slots are 52 px apart. The current slot is centred
                                            // once settled, because scrollAccumulator is then
                                            // -selectedItem * 52, and scrollX is the slide still
                                            // left to run. Stops at the first slot past the right
                                            // edge.
                                            int slotX = screenWidth / 2 - 21 + scrollX + offset * 52 + scrollAccumulator
                                                    + selectedItem * 52;
                                            if (slotX > screenWidth) {
                                                break;
                                            }
                                            graphics.drawRect(slotX, barY, 41, 41);
                                            HG.drawSprite(graphics,
                                                    slotX + (42 - HG.spriteInfo[itemSprites[slot] * 10 + 4]) / 2,
                                                    barY + (42 - HG.spriteInfo[itemSprites[slot] * 10 + 5]) / 2,
                                                    itemSprites[slot], itemFrames[slot]);
                                            if (itemStates[slot] == 0) {
                                                HG.drawSprite(graphics, slotX, barY, 133, 0);
                                                HG.drawSprite(graphics, slotX + 42, barY + 42, 134, 0);
                                            }
                                        }
                                        // 物品栏: 当前项向左
                                        for (int slot = selectedItem - 1; slot >= 0; slot--) {
                                            int offset = selectedItem - slot;
                                            int slotX = screenWidth / 2 - 21 + scrollX - offset * 52 + scrollAccumulator
                                                    + selectedItem * 52;
                                            if (slotX < -42) {
                                                break;
                                            }
                                            graphics.drawRect(slotX, barY, 41, 41);
                                            HG.drawSprite(graphics,
                                                    slotX + (42 - HG.spriteInfo[itemSprites[slot] * 10 + 4]) / 2,
                                                    barY + (42 - HG.spriteInfo[itemSprites[slot] * 10 + 5]) / 2,
                                                    itemSprites[slot], itemFrames[slot]);
                                            if (itemStates[slot] == 0) {
                                                HG.drawSprite(graphics, slotX, barY, 133, 0);
                                                HG.drawSprite(graphics, slotX + 42, barY + 42, 134, 0);
                                            }
                                        }
                                        break;
                                    case 4:
                                    case 6:
                                        paintPanel(graphics);
                                        break;
                                }
                                if (mode == 1) {
                                    if (selectedItem > 0) {
                                        int arrowX = screenWidth / 2 + scrollX - 21 + scrollAccumulator + selectedItem * 52;
                                        if (scrollX < -10) {
                                            HG.drawSprite(graphics, arrowX, barY + 21, 139, 16388);
                                        } else {
                                            HG.drawSprite(graphics, arrowX, barY + 21, 139, 16385);
                                        }
                                    }
                                    if (selectedItem < itemCount - 1) {
                                        int arrowX = screenWidth / 2 + scrollX + 21 + scrollAccumulator + selectedItem * 52;
                                        if (scrollX > 10) {
                                            HG.drawSprite(graphics, arrowX, barY + 21, 139, 16396);
                                        } else {
                                            HG.drawSprite(graphics, arrowX, barY + 21, 139, 16395);
                                        }
                                    }
                                    // 滚动提示文字
                                    if (itemSprites.length != 0) {
                                        if (tick - selectTime > 1000) {
                                            switch (category) {
                                                case 1:
                                                    {
                                                        short unitType = itemTypes[selectedItem];
                                                        if (Enemy.unitTable[unitType][8] >= 0) {
                                                            statusText = HG.getString(
                                                                    Enemy.materialTextIds[Enemy.unitTable[unitType][8]]);
                                                        } else if ((Enemy.unitTable[unitType][0] & 7) == 2) {
                                                            statusText = HG.getString(131);
                                                        } else {
                                                            switch (backgroundTileset) {
                                                                case 10:
                                                                    statusText = HG.getString(128);
                                                                    break;
                                                                case 13:
                                                                    statusText = HG.getString(129);
                                                                    break;
                                                                default:
                                                                    statusText = HG.getString(130);
                                                                    break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                case 2:
                                                    if (itemSprites.length > 0) {
                                                        if (selectedItem == 0) {
                                                            statusText = HG.getString(122);
                                                        } else {
                                                            statusText = HG.getString(121);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            Font font = fonts[3];
                                            int textHeight = HG.getFontHeight(3);
                                            if (statusX > screenWidth / 4 - font.stringWidth(statusText)) {
                                                graphics.setColor(colors[5]);
                                                graphics.drawLine(screenWidth / 4 - 1, screenHeight - textHeight - 2,
                                                        screenWidth / 4 - 1, screenHeight);
                                                graphics.drawLine(screenWidth / 4 * 3, screenHeight - textHeight - 2,
                                                        screenWidth / 4 * 3, screenHeight);
                                                graphics.setClip(screenWidth / 4, 0, screenWidth - 2 * (screenWidth / 4),
                                                        screenHeight);
                                                graphics.setFont(font);
                                                graphics.setColor(colors[3]);
                                                graphics.drawString(statusText, statusX + 1, screenHeight, 36);
                                                graphics.setColor(colors[12]);
                                                graphics.drawString(statusText, statusX, screenHeight - 1, 36);
                                                statusX -= 3;
                                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                            }
                                        } else {
                                            // Until 1000 ms after selectTime, the hint waits at the
                                            // right edge of the window.
                                            statusX = screenWidth / 4 * 3;
                                        }
                                    }
                                    // 价格气泡
                                    if (scrollX == 0) {
                                        HG.drawSprite(graphics,
                                                screenWidth / 2 + HG.spriteInfo[1404] / 2 - 2,
                                                screenHeight - 54 - HG.spriteInfo[1405] / 2, 140, 0);
                                        paintNumber(graphics,
                                                screenWidth / 2 + HG.spriteInfo[1404] / 2
                                                        - HG.spriteInfo[1434] / 4 - 2,
                                                screenHeight - 54 - HG.spriteInfo[1405] / 2,
                                                itemCosts[selectedItem]);
                                    }
                                }
                                break;
                            }
                    }
                    HG.drawSprite(graphics, 0, 0, 130, 1);
                    HG.drawSprite(graphics, screenWidth - HG.spriteInfo[1304], 0, 130, 0);
                    // 软键按钮
                    if (oldSoftKeyIcon != -1) {
                        HG.drawSprite(graphics, 5 + HG.spriteInfo[1324] - softKeySlide,
                                screenHeight + HG.spriteInfo[1325] - oldSoftKeySlide, 132, oldSoftKeyIcon);
                        if (softKeyIcon == -1) {
                            HG.drawSprite(graphics,
                                    screenWidth - 5 - 2 * HG.spriteInfo[1324] + softKeySlide,
                                    screenHeight + HG.spriteInfo[1325] - oldSoftKeySlide, 132, 16388);
                        }
                    }
                    if (softKeyIcon != -1) {
                        if (softKeyIcon != 16385 || tutorialStep != 53 || !blinkOn) {
                            HG.drawSprite(graphics, 5 - softKeySlide, screenHeight + softKeySlide, 132,
                                    softKeyIcon);
                        }
                        // The right soft key slides with softKeySlide only when it is the sole
                        // button.
                        if (oldSoftKeyIcon == -1) {
                            HG.drawSprite(graphics,
                                    screenWidth - 5 - HG.spriteInfo[1324] + softKeySlide,
                                    screenHeight + softKeySlide, 132, 16388);
                        } else {
                            HG.drawSprite(graphics, screenWidth - 5 - HG.spriteInfo[1324],
                                    screenHeight, 132, 16388);
                        }
                    }
                    paintMoney(graphics);
                    // 状态栏与倒计时条
                    if (hudShown) {
                        HG.drawSprite(graphics, 5, 5, 145, 0);
                        HG.drawSprite(graphics, 5 + HG.spriteInfo[1454], 5, 146, 0);
                        HG.drawSprite(graphics,
                                5 + HG.spriteInfo[1454] + HG.spriteInfo[1464], 5, 147, 0);
                        int elapsed;
                        // The division needs timeLimit to be nonzero, and elapsed is assigned
                        // only when it is. The bar appears once more than 1000 ms have elapsed, or
                        // at once when blinkOn is set.
                        if (timeLimit != 0 && ((elapsed = timeLimit - timeLeft) > 1000 || blinkOn)) {
                            int barWidth = (HG.spriteInfo[1464] + 10) * elapsed / timeLimit;
                            HG.drawSprite(graphics, 5, 5, 149, 0);
                            for (int x = 0; x < barWidth; x += HG.spriteInfo[1504]) {
                                HG.drawSprite(graphics, x + 5, 5, 150, 0);
                            }
                            HG.drawSprite(graphics, barWidth + 5, 5, 151, 0);
                        }
                    }
                    if (mode != 4) {
                        // 光标
                        if (cursorShown) {
                            int offsetX = 0;
                            int offsetY = 0;
                            if (mode == 3) {
                                switch (placingType) {
                                    case -3:
                                        offsetX = HG.spriteInfo[1384] / 2;
                                        offsetY = HG.spriteInfo[1385] / 2;
                                        HG.drawSprite(graphics, cursorX - offsetX, cursorY - offsetY, 138, 0);
                                        break;
                                    case -2:
                                        offsetX = HG.spriteInfo[1374] / 2;
                                        offsetY = HG.spriteInfo[1375] / 2;
                                        HG.drawSprite(graphics, cursorX - offsetX, cursorY - offsetY, 137, 0);
                                        break;
                                    default:
                                        {
                                            short anchorX = Enemy.unitTable[placingType][5];
                                            short anchorY = Enemy.unitTable[placingType][6];
                                            if (Enemy.unitTable[placingType][3] != -32768) {
                                                HG.drawSprite(graphics, cursorX - anchorX, cursorY - anchorY,
                                                        Enemy.unitTable[placingType][1], Enemy.unitTable[placingType][3]);
                                            } else {
                                                HG.drawSprite(graphics, cursorX - anchorX, cursorY - anchorY,
                                                        Enemy.unitTable[placingType][1], 0);
                                            }
                                            if (placementValid) {
                                                Enemy.drawFootprint(graphics, placingType, cursorX, cursorY,
                                                        frame % 20 < 3 ? 16777215 : 9437184);
                                            }
                                            // 取最下方的格子, 同一行取最右
                                            int cellX = 0;
                                            int cellY = Integer.MIN_VALUE;
                                            for (int k = 0; k < Enemy.footprints[placingType].length; k += 2) {
                                                if (cellY < Enemy.footprints[placingType][k + 1]) {
                                                    cellX = Enemy.footprints[placingType][k];
                                                    cellY = Enemy.footprints[placingType][k + 1];
                                                } else if (cellY == Enemy.footprints[placingType][k + 1]) {
                                                    cellX = Math.max(cellX, Enemy.footprints[placingType][k]);
                                                }
                                            }
                                            offsetX = cellX << 4;
                                            offsetY = 0;
                                            break;
                                        }
                                }
                            }
                            switch (mode) {
                                case 2:
                                    HG.drawSprite(graphics, cursorX, cursorY, 131, 16392);
                                    return;
                                case 3:
                                    if (placementValid) {
                                        HG.drawSprite(graphics, cursorX + offsetX, cursorY + offsetY, 131, 16393);
                                        return;
                                    }
                                    HG.drawSprite(graphics, cursorX + offsetX, cursorY + offsetY, 131, 16394);
                                    return;
                                case 5:
                                case 6:
                                    HG.drawSprite(graphics, 15, 13, 131, 16393);
                                    HG.drawSprite(graphics, 11, 12, 148, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }
        }
    }

    private void updateHud() {
        // Computed before scrollX decays below, so the clouds move half as far as the item
        // strip does this frame, in the same direction. Example: scrollX 100 decays to 80, so
        // the clouds step -(100 - 80) / 2 = -10.
        int cloudStepX = -(scrollX - scrollX * 80 / 100) / 2;
        int driftY = 0;
        // 云朵飘动, 移出范围后回收
        for (int idx = 0; idx < 5; idx++) {
            if (stripCloudSprites[idx] != -1) {
                stripCloudX[idx] += cloudStepX;
                stripCloudY[idx] += driftY;
                // A cloud is recycled once it is wholly past the left edge or beyond
                // stripWidth on the right.
                if (stripCloudX[idx] < -HG.spriteInfo[stripCloudSprites[idx] * 10 + 4]) {
                    stripCloudSprites[idx] = -1;
                } else if (stripCloudX[idx] > stripWidth) {
                    stripCloudSprites[idx] = -1;
                }
            }
        }
        for (int idx = 0; idx < 5; idx++) {
            if (stripCloudSprites[idx] == -1) {
                stripCloudSprites[idx] = (short) (152 + HG.randomInt(5));
                stripCloudX[idx] = (short) (HG.randomBool()
                        ? -HG.spriteInfo[stripCloudSprites[idx] * 10 + 4] : stripWidth);
                stripCloudY[idx] = (short) HG.randomRange(-HG.spriteInfo[stripCloudSprites[idx] * 10 + 5],
                        stripHeight);
            }
        }
        scrollX = scrollX * 80 / 100;
        softKeySlide = (softKeySlide << 3) / 10;
        oldSoftKeySlide = (oldSoftKeySlide << 3) / 10;
        panelSlideY = panelSlideY * 80 / 100;
        // 金币数字逐渐追上实际值
        int goldDiff;
        if ((goldDiff = money - moneyDisplay) != 0) {
            if (frame % 4 == 0) {
                moneyIconFrame++;
                moneyIconFrame %= 4;
            }
            // Closes 5 percent of the gap per frame. Truncation makes gaps under 20 shrink by one
            // per frame and a gap of 1 vanish, so moneyDisplay always lands on money. Example: a
            // gap of 1000 leaves 950. The product overflows for gaps beyond about 22 million.
            int remaining = goldDiff * 95 / 100;
            moneyDisplay = money - remaining;
        } else if (moneyIconFrame != 0 && frame % 4 == 0) {
            moneyIconFrame++;
            moneyIconFrame %= 4;
        }
        if (mode != 0 && dragState == 0) {
            // 光标对齐到16像素网格
            if (!keyHeldX) {
                if (cursorStepX <= 4 && cursorStepX > 0) {
                    // A short tap (step 1 to 4) jumps straight to the next column. Columns follow
                    // world tiles, shifted by cameraX % 16. Example: cameraX 5, cursorX 40 gives
                    // (45 / 16) * 16 - 5 = 27, so a right tap lands on 43.
                    cursorX = ((cursorX + cameraX % 16) / 16 << 4) - cameraX % 16 + 16;
                    cursorStepX = 0;
                } else if (cursorStepX >= -4 && cursorStepX < 0) {
                    cursorX = ((cursorX + cameraX % 16) / 16 << 4) - cameraX % 16 - 16;
                    cursorStepX = 0;
                } else {
                    cursorStepX = 0;
                    int gridX = ((cursorX + cameraX % 16) / 16 << 4) - cameraX % 16;
                    if (cursorX != gridX) {
                        if (cursorX < gridX) {
                            cursorX += cursorSpeedX;
                            if (cursorSpeedX > 0) {
                                if (cursorX > gridX) {
                                    cursorX = gridX;
                                }
                            } else {
                                gridX -= 16;
                                if (cursorX < gridX) {
                                    cursorX = gridX;
                                }
                            }
                        } else {
                            cursorX += cursorSpeedX;
                            if (cursorSpeedX > 0) {
                                gridX += 16;
                                if (cursorX > gridX) {
                                    cursorX = gridX;
                                }
                            } else if (cursorX < gridX) {
                                cursorX = gridX;
                            }
                        }
                    } else {
                        cursorSpeedX = 0;
                    }
                }
            } else {
                if (cursorStepX > 4) {
                    cursorSpeedX = 8;
                }
                if (cursorStepX < -4) {
                    cursorSpeedX = -8;
                }
                cursorX += cursorSpeedX;
            }
            if (!keyHeldY) {
                if (cursorStepY <= 4 && cursorStepY > 0) {
                    cursorY = (cursorY / 16 << 4) + (screenHeight - 54) % 16 + 16;
                    cursorStepY = 0;
                } else if (cursorStepY >= -4 && cursorStepY < 0) {
                    cursorY = (cursorY / 16 << 4) + (screenHeight - 54) % 16 - 16;
                    cursorStepY = 0;
                } else {
                    cursorStepY = 0;
                    int gridY = (cursorY / 16 << 4) + (screenHeight - 54) % 16;
                    if (cursorY != gridY) {
                        if (cursorY < gridY) {
                            cursorY += cursorSpeedY;
                            if (cursorSpeedY > 0) {
                                if (cursorY > gridY) {
                                    cursorY = gridY;
                                }
                            } else {
                                gridY -= 16;
                                if (cursorY < gridY) {
                                    cursorY = gridY;
                                }
                            }
                        } else {
                            cursorY += cursorSpeedY;
                            if (cursorSpeedY > 0) {
                                gridY += 16;
                                if (cursorY > gridY) {
                                    cursorY = gridY;
                                }
                            } else if (cursorY < gridY) {
                                cursorY = gridY;
                            }
                        }
                    } else {
                        cursorSpeedY = 0;
                    }
                }
            } else {
                if (cursorStepY > 4) {
                    cursorSpeedY = 8;
                }
                if (cursorStepY < -4) {
                    cursorSpeedY = -8;
                }
                cursorY += cursorSpeedY;
            }
            cursorX = clamp(cursorX, 0, screenWidth);
            cursorY = clamp(cursorY, 0, screenHeight);
            if (mode == 3) {
                if (placingType == -2) {
                    // Placement tests use world x (screen x plus cameraX). Type -2 only needs a
                    // free tile, and -3 is always accepted.
                    placementValid = PathNode.hasNodeAt(cursorX + cameraX, cursorY);
                } else if (placingType != -3) {
                    placementValid = Enemy.canPlace(placingType, cursorX + cameraX,
                            cursorY - (screenHeight - 54 - 192));
                } else {
                    placementValid = true;
                }
            }
            if (mode == 0 || mode == 7) {
                return;
            }
            // 光标移入底部物品栏
            if (mode != 1 && cursorY > screenHeight - 54) {
                if (itemCount > 0) {
                    changeMode(1);
                    int distance = screenWidth / 2 - cursorX;
                    int slots = (distance + sign(distance) * 21) / 52;
                    int target;
                    if ((target = clamp(selectedItem - slots, 0, itemCount - 1)) != selectedItem) {
                        // The strip is offset by the jump, so the new slot starts where it was
                        // drawn and slides to the centre as scrollX decays. scrollAccumulator
                        // cancels selectedItem * 52 in the drawing code.
                        scrollX -= slots * 52;
                        scrollAccumulator = -target * 52;
                    }
                    selectedItem = target;
                    cursorStepY = 0;
                    cursorStepX = 0;
                    cursorSpeedY = 0;
                    cursorSpeedX = 0;
                } else {
                    cursorY = screenHeight - 54;
                }
            }
            if (mode == 2 && 5 < cursorX
                    && 5 + (HG.spriteInfo[1464] + HG.spriteInfo[1454]
                            + HG.spriteInfo[1474]) - 2 > cursorX
                    && 5 < cursorY && 5 + HG.spriteInfo[1455] - 2 > cursorY) {
                changeMode(6);
            }
        }
    }

    // Rebuilds the item list for a category; the negated current category only refreshes it.
    private void setCategory(int newCategory) {
        if (newCategory == this.category) {
            return;
        }
        if (newCategory != -this.category) {
            this.category = newCategory;
            int swap = this.selectedItem;
            this.selectedItem = this.savedSelection;
            this.savedSelection = swap;
        }
        switch (this.category) {
            case 1:
                this.itemCount = 0;
                for (int i = 0; i < Enemy.unitTable.length; i++) {
                    if ((Enemy.unitTable[i][0] & 0xc00) == 3072) {
                        this.itemSprites[this.itemCount] = Enemy.unitTable[i][1];
                        this.itemFrames[this.itemCount] = (short) Math.max(0, Enemy.unitTable[i][3]);
                        this.itemCosts[this.itemCount] = Enemy.unitTable[i][8] >= 0 ? Enemy.materialTable[Enemy.unitTable[i][8]][0] : (short) 200;
                        if (this.money >= this.itemCosts[this.itemCount]) {
                            this.itemStates[this.itemCount] = -1;
                        } else {
                            this.itemStates[this.itemCount] = 0;
                        }
                        this.itemTypes[this.itemCount] = (short) i;
                        this.itemCount++;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < 64; i++) {
                    this.itemSprites[i] = -1;
                    this.itemStates[i] = 0;
                }
                this.itemCount = 2;
                this.itemSprites[0] = 135;
                this.itemFrames[0] = 0;
                // Tool entries store their own id (-2 or -3) as the state when affordable, so
                // handleInput can copy the id straight into placingType.
                this.itemStates[0] = (byte) (this.money >= 200 ? -2 : 0);
                this.itemTypes[0] = -2;
                this.itemCosts[0] = 200;
                this.itemSprites[1] = 136;
                this.itemFrames[1] = 0;
                this.itemStates[1] = (byte) (this.money >= 350 ? -3 : 0);
                this.itemTypes[1] = -3;
                this.itemCosts[1] = 350;
                break;
            default:
                break;
        }
        if (this.itemCount == 0) {
            this.selectedItem = 0;
        }
    }

    private void setSoftKeyIcon(int sprite) {
        if (this.softKeyIcon == sprite) {
            return;
        }
        this.oldSoftKeyIcon = this.softKeyIcon;
        this.oldSoftKeySlide = HG.spriteInfo[1325];
        this.softKeyIcon = (short) sprite;
        this.softKeySlide = HG.spriteInfo[1324] + 5;
    }

    private void changeMode(int newMode) {
        this.selectTime = tick;
        switch (newMode) {
            case 3:
                Enemy.rebuildJoints();
                // falls through
            case 1:
                setSoftKeyIcon(16384);
                break;
            case 2:
                setSoftKeyIcon(16385);
                break;
            case 4:
            case 5:
            case 6:
                setSoftKeyIcon(-1);
                break;
            default:
                break;
        }
        this.previousMode = this.mode;
        this.mode = newMode;
        switch (this.mode) {
            case 0:
                cameraTargetY = cameraBaseY;
                break;
            case 1:
                this.scrollAccumulator = clamp(this.scrollAccumulator, -((this.itemCount - 1) * 52), 0);
                this.selectedItem = -(this.scrollAccumulator - 26) / 52;
                if (this.tutorialStep == 49) {
                    this.tutorialStep = 0;
                    return;
                }
                break;
            case 2:
            case 3:
                if (this.cursorY > screenHeight - 54) {
                    this.cursorX = screenWidth / 2 + this.scrollX;
                    this.cursorY -= 16;
                }
                snapCursor();
                return;
            case 4:
                this.leftButtonIcon = 16384;
                this.rightButtonIcon = -1;
                return;
            case 6:
                buildPanel(7);
                this.leftButtonIcon = 16384;
                this.rightButtonIcon = 16385;
                snapCursor();
                return;
            case 7:
                this.panelSlideY = screenHeight;
                this.leftButtonIcon = 16384;
                this.rightButtonIcon = -1;
                return;
            default:
                break;
        }
    }

    private void finishPlacement() {
        if (this.cursorDragged) {
            snapCursor();
        }
        this.cursorDragged = false;
        this.rotating = false;
    }

    // Maps an x coordinate to an item slot of the list (slots are 52 pixels wide).
    private int indexAt(int x, boolean clampToList) {
        int start = (screenWidth - 42 >> 1) + this.scrollAccumulator + this.scrollX;
        int index = (x - start) / 52;
        if (clampToList) {
            index = clamp(index, 0, this.itemCount - 1);
        } else if (x - start < 0) {
            return -1;
        }
        return index;
    }

    private boolean hitTest(int x, int y, int type) {
        int left;
        int top;
        int width;
        int height;
        if (type == -3) {
            left = this.cursorX - HG.spriteInfo[1364] / 2 - 5;
            top = this.cursorY - HG.spriteInfo[1365] / 2 - 5;
            width = HG.spriteInfo[1364] / 2 + (HG.spriteInfo[1314] - HG.regionData[67]) + 10;
            height = HG.spriteInfo[1365] / 2 + HG.spriteInfo[1315] + 10;
        } else if (type == -2) {
            left = this.cursorX - HG.spriteInfo[1354] / 2 - 5;
            top = this.cursorY - HG.spriteInfo[1355] / 2 - 5;
            width = HG.spriteInfo[1354] / 2 + (HG.spriteInfo[1314] - HG.regionData[67]) + 10;
            height = HG.spriteInfo[1355] / 2 + HG.spriteInfo[1315] + 10;
        } else {
            int maxColumn = 0;
            int maxRow = Integer.MIN_VALUE;
            for (int i = 0; i < Enemy.footprints[type].length; i += 2) {
                if (maxRow < Enemy.footprints[type][i + 1]) {
                    maxColumn = Enemy.footprints[type][i];
                    maxRow = Enemy.footprints[type][i + 1];
                } else if (maxRow == Enemy.footprints[type][i + 1]) {
                    maxColumn = Math.max(maxColumn, Enemy.footprints[type][i]);
                }
            }
            int shapeWidth = maxColumn << 4;
            left = this.cursorX - Enemy.unitTable[type][5] - 5;
            top = this.cursorY - Enemy.unitTable[type][6] - 5;
            width = Math.max(shapeWidth + HG.spriteInfo[1314] + HG.regionData[67] + Enemy.unitTable[type][5], HG.spriteInfo[Enemy.unitTable[type][1] * 10 + 4]) + 10;
            height = Enemy.unitTable[type][6] + HG.spriteInfo[1315] + HG.regionData[68] + 10;
        }
        if (x >= left && x <= left + width && y >= top && y <= top + height) {
            return true;
        }
        return false;
    }

    private void handleInput() {
        if (!this.inputEnabled) {
            return;
        }
        switch (this.mode) {
            case 0:
                if (isKeyActive(25)) {
                    cameraX -= 15;
                }
                if (isKeyActive(30)) {
                    cameraX += 15;
                }
                if (this.panelItems != null) {
                    if (isKeyActive(20)) {
                        setScrollStep(this.panelItems, 0, 2);
                    } else if (isKeyActive(15)) {
                        setScrollStep(this.panelItems, 0, -2);
                    } else {
                        setScrollStep(this.panelItems, 0, 0);
                    }
                }
                // Both scroll keys are applied before the clamp, so holding both leaves cameraX
                // unchanged.
                cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
                return;
            case 1:
                if (!this.inputEnabled) {
                    return;
                }
                if (isKeyActive(40)) {
                    changeMode(6);
                }
                if (isKeyActive(45)) {
                    setCategory(1);
                    changeMode(2);
                }
                if (isKeyActive(15)) {
                    // One row into the bottom strip, so changeMode(2) moves the cursor up onto the
                    // field's bottom row and centres it over the list.
                    this.cursorY = screenHeight - 54 + 16;
                    setCategory(1);
                    changeMode(2);
                }
                if (isKeyActive(36) && this.selectedItem > 0) {
                    // scrollX and scrollAccumulator move by opposite amounts, so their sum in
                    // indexAt stays the same.
                    this.scrollX -= 52;
                    this.selectedItem--;
                    this.selectTime = tick;
                    this.scrollAccumulator += 52;
                }
                if (isKeyActive(37) && this.selectedItem < this.itemCount - 1) {
                    this.scrollX += 52;
                    this.selectedItem++;
                    this.selectTime = tick;
                    this.scrollAccumulator -= 52;
                }
                if (isKeyActive(35) && this.itemCount > 0) {
                    switch (this.itemStates[this.selectedItem]) {
                        case -3:
                        case -2:
                            this.placingType = this.itemTypes[this.selectedItem];
                            changeMode(3);
                            setCategory(1);
                            if (this.tutorialStep == 52) {
                                this.tutorialStep = 0;
                            }
                            break;
                        case -1:
                            changeMode(3);
                            this.placingType = this.itemTypes[this.selectedItem];
                            if (this.tutorialStep == 50) {
                                this.tutorialStep = 0;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                if (!this.inputEnabled) {
                    return;
                }
                if (isKeyActive(40)) {
                    changeMode(6);
                }
                if (isKeyActive(45)) {
                    setCategory(2);
                    changeMode(1);
                }
                handleMovement();
                if (isKeyActive(35) && this.itemCount > 0) {
                    changeMode(1);
                }
                break;
            case 3:
                if (!this.inputEnabled) {
                    return;
                }
                if (isKeyActive(40)) {
                    changeMode(6);
                }
                if (isKeyActive(45)) {
                    setCategory(1);
                    changeMode(2);
                }
                if (this.placingType >= 0) {
                    if (isKeyActive(38)) {
                        this.placingType = Enemy.findSameGroup(this.placingType, true);
                    } else if (isKeyActive(39)) {
                        this.placingType = Enemy.findSameGroup(this.placingType, false);
                    }
                }
                handleMovement();
                if (isKeyActive(35)) {
                    switch (this.placingType) {
                        case -3:
                            if (this.money >= 350) {
                                Enemy.rebuildJoints();
                                PathNode.clearArea(this.cursorX + cameraX, this.cursorY, true);
                                changeMode(2);
                                if (this.tutorialStep == 53) {
                                    this.tutorialStep = 0;
                                }
                                this.money -= 350;
                                setCategory(-this.category);
                                return;
                            }
                            break;
                        case -2:
                            if (this.placementValid = PathNode.hasNodeAt(this.cursorX + cameraX, this.cursorY)) {
                                if (this.money >= 200) {
                                    PathNode.clearArea(this.cursorX + cameraX, this.cursorY, false);
                                    changeMode(2);
                                    if (this.tutorialStep == 53) {
                                        this.tutorialStep = 0;
                                    }
                                    this.money -= 200;
                                    setCategory(-this.category);
                                }
                                if (HG.isSoundMode(2)) {
                                    HG.triggerSound(13);
                                    return;
                                }
                                break;
                            }
                            if (HG.isSoundMode(2)) {
                                HG.triggerSound(7);
                                return;
                            }
                            break;
                        default:
                            // The screen cursor becomes map coordinates: cameraX is added to x,
                            // and screenHeight - 54 - 192 is subtracted from y. With screenHeight
                            // 320 that is 74, so cursorY 100 becomes 26.
                            if (this.placementValid = Enemy.canPlace(this.placingType, this.cursorX + cameraX, this.cursorY - (screenHeight - 54 - 192))) {
                                if (this.money >= (Enemy.unitTable[this.placingType][8] >= 0 ? Enemy.materialTable[Enemy.unitTable[this.placingType][8]][0] : (short) 200)) {
                                    Enemy placed = new Enemy(this.placingType, this.cursorX + cameraX, this.cursorY - (screenHeight - 54 - 192), true);
                                    placed.register();
                                    this.cursorX += 16;
                                    changeMode(1);
                                    if (this.tutorialStep == 51) {
                                        this.tutorialStep = 0;
                                    }
                                    this.money -= Enemy.unitTable[this.placingType][8] >= 0 ? Enemy.materialTable[Enemy.unitTable[this.placingType][8]][0] : (short) 200;
                                    setCategory(-this.category);
                                    if (HG.isSoundMode(2)) {
                                        HG.triggerSound(13);
                                    }
                                    return;
                                }
                                break;
                            }
                            if (HG.isSoundMode(2)) {
                                HG.triggerSound(7);
                                return;
                            }
                            break;
                    }
                }
                break;
            case 4:
                if (isKeyActive(45) || isKeyActive(35)) {
                    if (this.tutorialStep == 55) {
                        this.tutorialStep = 0;
                    }
                    if (this.returnMode >= 0) {
                        changeMode(this.returnMode);
                    } else {
                        changeMode(this.previousMode);
                    }
                }
                if (isKeyActive(50)) {
                    if (this.tutorialStep == 55) {
                        this.tutorialStep = 0;
                    }
                    this.softKeysHidden = false;
                    // Key 50 also clears softKeysHidden. Key 45 or 35 closes the dialog without
                    // clearing it.
                    if (this.returnMode >= 0) {
                        changeMode(this.returnMode);
                    } else {
                        changeMode(this.previousMode);
                    }
                }
                if (isKeyActive(20)) {
                    setScrollStep(this.panelItems, 0, 2);
                    return;
                }
                if (isKeyActive(15)) {
                    setScrollStep(this.panelItems, 0, -2);
                    return;
                }
                if (dragState == 0) {
                    setScrollStep(this.panelItems, 0, 0);
                    return;
                }
                break;
            case 5:
                if (isKeyActive(35)) {
                    changeMode(6);
                }
                if (isKeyActive(20)) {
                    changeMode(2);
                    this.cursorX = 21;
                    this.cursorY = 37 + HG.spriteInfo[1455];
                    snapCursor();
                }
                if (isKeyActive(30)) {
                    changeMode(2);
                    this.cursorX = 5 + (HG.spriteInfo[1464] + HG.spriteInfo[1454] + HG.spriteInfo[1474]);
                    this.cursorY = 21;
                    snapCursor();
                    return;
                }
                break;
            case 6:
                if (isKeyActive(45) || isKeyActive(35)) {
                    // Confirming moves the remaining build time into skippedTime and clears it, so it is
                    // taken once.
                    this.skippedTime = this.timeLeft;
                    this.timeLeft = 0;
                }
                if (isKeyActive(50)) {
                    this.softKeyIcon = -1;
                    this.oldSoftKeyIcon = -1;
                    changeMode(2);
                    this.cursorY = screenHeight / 2;
                    this.cursorX = screenWidth / 2;
                    snapCursor();
                }
                if (isKeyActive(20)) {
                    setScrollStep(this.panelItems, 0, 2);
                    return;
                }
                if (isKeyActive(15)) {
                    setScrollStep(this.panelItems, 0, -2);
                    return;
                }
                if (dragState == 0) {
                    setScrollStep(this.panelItems, 0, 0);
                    return;
                }
                break;
            case 7:
                if (this.panelItems != null) {
                    if (isKeyActive(20)) {
                        setScrollStep(this.panelItems, 0, 2);
                        return;
                    }
                    if (isKeyActive(15)) {
                        setScrollStep(this.panelItems, 0, -2);
                        return;
                    }
                    if (dragState != 0) {
                        return;
                    }
                    setScrollStep(this.panelItems, 0, 0);
                }
                return;
            default:
                break;
        }
    }

    // Accumulates cursor movement; a reversed direction restarts the count.
    private void handleMovement() {
        this.keyHeldY = false;
        this.keyHeldX = false;
        if (isKeyActive(25)) {
            if (this.cursorStepX > 0) {
                // Reversing only flips the sign, so the held count keeps growing: cursorStepX 5 with
                // left held becomes -5 and then -6.
                this.cursorStepX = -this.cursorStepX;
            }
            this.cursorStepX--;
            this.keyHeldX = true;
        }
        if (isKeyActive(30)) {
            if (this.cursorStepX < 0) {
                this.cursorStepX = -this.cursorStepX;
            }
            this.cursorStepX++;
            this.keyHeldX = true;
        }
        if (isKeyActive(15)) {
            if (this.cursorStepY > 0) {
                this.cursorStepY = -this.cursorStepY;
            }
            this.cursorStepY--;
            this.keyHeldY = true;
        }
        if (isKeyActive(20)) {
            if (this.cursorStepY < 0) {
                this.cursorStepY = -this.cursorStepY;
            }
            this.cursorStepY++;
            this.keyHeldY = true;
        }
    }

    // Aligns the cursor to the 16-pixel grid of the scrolled map and keeps it on screen.
    private void snapCursor() {
        // Rounds to the nearest multiple of 16, then shifts by the scroll phase so the cursor sits
        // on the map grid rather than the screen grid. With cursorX 29 and cameraX 20: (37 / 16)
        // << 4 = 32, minus 4 gives 28.
        this.cursorX = ((this.cursorX + 8) / 16 << 4) - cameraX % 16;
        this.cursorY = ((this.cursorY + 8) / 16 << 4) + (screenHeight - 54) % 16;
        if (cameraX % 16 > 8) {
            this.cursorX += 16;
        }
        if ((screenHeight - 54) % 16 > 8) {
            this.cursorY -= 16;
        }
        this.cursorY = clamp(this.cursorY, 0, screenHeight);
        while (this.cursorX < 20) {
            this.cursorX += 16;
        }
        while (this.cursorX > screenWidth - 20) {
            this.cursorX -= 16;
        }
        this.cursorStepY = 0;
        this.cursorStepX = 0;
        this.cursorSpeedY = 0;
        this.cursorSpeedX = 0;
    }

    private void paintPanel(Graphics g) {
        drawTileRows(g, 129, 0, screenHeight - HG.spriteInfo[1285] - this.panelHeight - 10 - 4, screenWidth, screenHeight - HG.spriteInfo[1285]);
        if (this.mode != 7) {
            drawTileRows(g, 128, 0, screenHeight - HG.spriteInfo[1285] - this.panelHeight - 10 - 4, screenWidth, screenHeight - HG.spriteInfo[1285] - this.panelHeight - 10 - 4 + 1);
        }
        drawTileRows(g, 128, 0, screenHeight - HG.spriteInfo[1285], screenWidth, screenHeight);
        if (this.leftButtonIcon != -1) {
            HG.drawSprite(g, HG.spriteInfo[1274] + 2, screenHeight, 127, this.leftButtonIcon);
        }
        if (this.rightButtonIcon != -1) {
            HG.drawSprite(g, screenWidth - (HG.spriteInfo[1274] << 1) - 2, screenHeight, 127, this.rightButtonIcon);
        }
        // The field is read once, so the whole paint uses one buffer even if buildPanel replaces
        // panelItems meanwhile. panelItems must be set before this runs.
        Object[] box = this.panelItems;
        int top = screenHeight - HG.spriteInfo[1285] - this.panelHeight - 4;
        synchronized (box) {
            int[] state = (int[]) box[0];
            if (state[8] != 0 && state[9] != 0) {
                Vector lines = (Vector) box[1];
                Vector styles = (Vector) box[2];
                state[4] += state[6];
                state[5] += state[7];
                if ((state[0] & 2) == 2) {
                    // wrapping text box
                    state[4] %= state[8];
                    state[5] %= state[9];
                    if (state[4] < 0) {
                        state[4] += state[8];
                    }
                    if (state[5] < 0) {
                        state[5] += state[9];
                    }
                } else {
                    state[4] = clamp(state[4], 0, state[8] - state[2]);
                    state[5] = clamp(state[5], 0, state[9] - state[3]);
                }
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                int clipWidth = g.getClipWidth();
                int left = Math.max(clipX, 2);
                int boxTop = Math.max(clipY, top);
                int width = Math.min(clipX - 2 + clipWidth, state[2]);
                int height = Math.min(clipY - top + clipHeight, state[3]);
                if (width > 0 && height > 0) {
                    g.setClip(left, boxTop, width, height);
                    int scrollY = state[5];
                    int bottom = scrollY + state[3];
                    int lineY = -scrollY - 3;
                    short arrowWidth = HG.spriteInfo[state[1] * 10 + 4];
                    short arrowHeight = HG.spriteInfo[state[1] * 10 + 5];
                    for (int line = 0; line < lines.size(); line++) {
                        Object entry = lines.elementAt(line);
                        int[] lineStyle = (int[]) styles.elementAt(line);
                        if (lineY + lineStyle[2] < 0) {
                            lineY += lineStyle[2];
                        } else {
                            int drawY = lineY + boxTop;
                            if (entry instanceof String) {
                                drawY++;
                                int drawX;
                                int anchor;
                                switch (lineStyle[0] & 0xd) {
                                    case 1:
                                        if (state[5] <= 0 && state[3] >= state[9] - state[5]) {
                                            drawX = left + width / 2;
                                        } else {
                                            drawX = left + (width - arrowWidth) / 2;
                                        }
                                        anchor = 17;
                                        break;
                                    case 8:
                                        if (state[5] <= 0 && state[3] >= state[9] - state[5]) {
                                            drawX = left + width;
                                        } else {
                                            drawX = left + width - arrowWidth;
                                        }
                                        anchor = 24;
                                        break;
                                    default:
                                        drawX = left;
                                        anchor = 20;
                                        break;
                                }
                                HG.drawText(g, drawX, drawY, (String) entry, lineStyle[3], anchor, lineStyle[4], lineStyle[5], lineStyle[6]);
                            }
                            if ((lineY += lineStyle[2]) > bottom) {
                                break;
                            }
                        }
                    }
                    // scroll arrows
                    if (state[5] > 0) {
                        HG.drawSprite(g, left + width - arrowWidth, boxTop + arrowHeight, state[1], 16391);
                    }
                    if (state[3] < state[9] - state[5]) {
                        HG.drawSprite(g, left + width - arrowWidth, boxTop + height, state[1], 16390);
                    }
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
    }

    // Draws value / 10 right-aligned at x, one digit sprite at a time.
    private static void paintNumber(Graphics g, int x, int y, int value) {
        if (value < 0) {
            return;
        }
        int rest = value / 10;
        int step = HG.spriteInfo[1434] + 1;
        int offset = 1;
        do {
            HG.drawSprite(g, x - offset, y, 143, rest % 10);
            rest /= 10;
            offset += step;
        } while (rest > 0);
    }

    private final void paintMoney(Graphics g) {
        if (!this.hudShown) {
            return;
        }
        if (this.mode != 7) {
            HG.drawSprite(g, screenWidth - 5, 5, 141, 0);
            HG.drawSprite(g, screenWidth - 5, 5, 142, this.moneyIconFrame);
            paintNumber(g, screenWidth - 5 - HG.spriteInfo[1424], 5, this.moneyDisplay);
            return;
        }
        HG.drawSprite(g, screenWidth / 2 + HG.spriteInfo[1414] / 2, screenHeight / 2 + 6, 141, 0);
        HG.drawSprite(g, screenWidth / 2 + HG.spriteInfo[1414] / 2, screenHeight / 2 + 6, 142, this.moneyIconFrame);
        paintNumber(g, screenWidth / 2 + HG.spriteInfo[1414] / 2 - HG.spriteInfo[1424], screenHeight / 2 + 6, this.moneyDisplay);
    }

    private final void paintMessage(Graphics g) {
        if (this.messageLines != null && this.messageTimer < this.messageDuration) {
            if (this.messageLines.length == 1) {
                HG.drawText(g, screenWidth / 2, screenHeight / 2, this.messageLines[0], 7, 33, 3, this.messageColor, 0);
                return;
            }
            for (int i = 0; i < this.messageLines.length; i++) {
                HG.drawText(g, screenWidth / 2, screenHeight / 2 + (i - (this.messageLines.length - 1)) * HG.getFontHeight(7), this.messageLines[i], 7, 33, 3, this.messageColor, 0);
            }
        }
    }

    private synchronized void buildPanel(int stringId) {
        this.panelItems = createTextBuffer(screenWidth - 4, 40, 0, 127);
        addText(this.panelItems, HG.getString(stringId), this.bodyStyle);
        int[] state = (int[]) this.panelItems[0];
        if (this.mode != 7) {
            this.panelHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1), Math.max(54 - HG.spriteInfo[1285], state[9]));
        } else {
            this.panelHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1), Math.max(27 - HG.spriteInfo[1285], state[9]));
        }
        state[3] = this.panelHeight;
    }

    private synchronized void buildTipPanel(int labelId) {
        this.panelItems = createTextBuffer(screenWidth - 4, 40, 0, 127);
        addText(this.panelItems, HG.getString(63), this.tipStyle);
        addText(this.panelItems, HG.getString(labelId), this.bodyStyle);
        int[] entry = (int[]) this.panelItems[0];
        if (this.mode != 7) {
            this.panelHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1),
                    Math.max(54 - HG.spriteInfo[1285], entry[9]));
        } else {
            this.panelHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1),
                    Math.max(27 - HG.spriteInfo[1285], entry[9]));
        }
        // The clamped height is written back into the first cache entry, so the buffer and
        // panelHeight agree.
        entry[3] = this.panelHeight;
    }

    private synchronized void buildGroupPanel(int labelId, int group) {
        this.panelItems = createTextBuffer(screenWidth - 4, 40, 0, 127);
        addText(this.panelItems, HG.getString(labelId), this.bodyStyle);
        for (int j = 0; j < actionGroups[group].length; j++) {
            addText(this.panelItems, HG.getString(actionGroups[group][j]), this.listStyle);
        }
        int[] entry = (int[]) this.panelItems[0];
        this.panelHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1),
                Math.max(54 - HG.spriteInfo[1285], entry[9] + 4 + 10));
        entry[3] = this.panelHeight;
    }

    private synchronized void buildTitledPanel(int labelId, int valueId) {
        this.panelItems = createTextBuffer(screenWidth - 4, 40, 0, 127);
        addText(this.panelItems, HG.getString(labelId), this.labelStyle);
        addText(this.panelItems, HG.getString(valueId), this.bodyStyle);
        int[] entry = (int[]) this.panelItems[0];
        this.panelHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1),
                Math.max(54 - HG.spriteInfo[1285], entry[9] + 4 + 10));
        entry[3] = this.panelHeight;
    }

    /**
     * Runs one slice of the scriptState script; it does not clear it.
     */
    private void runLevelScript() {
        runScript(this.scriptState);
    }

    // Slot layout: [0] running flag, [1] script id, [10] saved return address, [11] stack pointer; the stack starts at 12.
    private void startScript(int[] script, int scriptId) {
        if (script == null) {
            return;
        }
        this.tutorialStep = 0;
        for (int i = 0; i < script.length; i++) {
            script[i] = 0;
        }
        if (scriptId < 0) {
            return;
        }
        script[0] = 1;
        script[1] = scriptId;
        script[11] = 12;
        script[10] = -1;
    }

    /**
     * Runs one slice of a script. It resumes from the saved ip, pending opcode, operands and sp,
     * then loops until an opcode yields (shouldExit) or the script ends (scriptEnded). An ended
     * script keeps nothing and stays stopped until startScript.
     */
    private void runScript(int[] script) {
        if (script == null) {
            return;
        }
        if (script[0] == 0) {
            return;
        }
        byte[] data = this.levelScripts[script[1]];
        int ip = script[2];
        int op = script[3];
        int op1 = script[4];
        int op2 = script[5];
        int op3 = script[6];
        int op4 = script[7];
        int op5 = script[8];
        int sp = script[11];
        boolean scriptEnded = false;
        boolean shouldExit = false;
        do {
            if (op == 0) {
                if (ip >= data.length) {
                    scriptEnded = true;
                    break;
                }
                op = data[ip++];
                switch (op) {
                case 2:
                    op1 = (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    break;
                case 4:
                case 5:
                    op1 = data[ip++] & 255;
                    break;
                case 18:
                    op1 = data[ip++] & 255;
                    break;
                case 19:
                case 20:
                    op1 = data[ip++];
                    op2 = data[ip++];
                    break;
                case 21:
                    op1 = data[ip++];
                    op2 = (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    break;
                case 22:
                    op1 = (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    op2 = data[ip++];
                    break;
                case 24:
                    op1 = mapStringId(
                            (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255)));
                    op2 = (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    op3 = data[ip++];
                    break;
                case 25:
                    op1 = mapStringId(
                            (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255)));
                    op2 = data[ip++] - 1;
                    break;
                case 26:
                    op1 = mapStringId(
                            (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255)));
                    ip++;
                    op2 = 0;
                    op3 = data[ip++] - 1;
                    break;
                case 27:
                case 28:
                    op1 = (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    op2 = (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    op1 = mapStringId(op1);
                    op2 = mapStringId(op2);
                    op3 = data[ip++] - 1;
                    break;
                case 29:
                case 30:
                case 31:
                case 32:
                    op1 = data[ip++];
                    break;
                case 81:
                case 82:
                case 83:
                case 84:
                case 86:
                case 87:
                case 88:
                    op1 = (data[ip++] & 255) << 8 | (data[ip++] & 255);
                    break;
                case 90:
                    op1 = ((data[ip++] & 255) << 8 | (data[ip++] & 255)) << 16
                            | ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    break;
                case 97:
                    op1 = data[ip++] & 255;
                    break;
                case 98:
                    op2 = script[--sp];
                    op1 = data[ip++] & 255;
                    break;
                case 99:
                    op1 = data[ip++] & 255;
                    op2 = ((data[ip++] & 255) << 8 | (data[ip++] & 255)) << 16
                            | ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    break;
                case 100:
                    op1 = ((data[ip++] & 255) << 8 | (data[ip++] & 255)) << 16
                            | ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    break;
                case 113:
                    op1 = (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    break;
                case 127:
                    ip++;
                    break;
                default:
                    break;
                }
            }
            // opFinished = true means the opcode is finished and the next pass fetches a new one.
            // opFinished = false keeps op pending, so it runs again on the next slice.
            boolean opFinished = true;
            switch (op) {
            case 0:
                break;
            case 1:
                scriptEnded = true;
                break;
            case 2:
                if (op1 >= 0) {
                    opFinished = false;
                    op1 -= 50;
                }
            case 3:
                shouldExit = true;
                break;
            case 4:
                try {
                    startScript(script, op1);
                    op = 0;
                    ip = 0;
                    sp = 12;
                    data = this.levelScripts[script[1]];
                } catch (Exception e) {
                }
                break;
            case 5:
                if (script[10] == -1) {
                    script[10] = ip + (script[1] << 16);
                    script[1] = op1;
                    data = this.levelScripts[script[1]];
                    ip = 0;
                    break;
                }
                scriptEnded = true;
                break;
            case 6:
                if (script[10] != -1) {
                    script[1] = script[10] >> 16 & 255;
                    data = this.levelScripts[script[1]];
                    ip = script[10] & 65535;
                    script[10] = -1;
                    break;
                }
                scriptEnded = true;
                break;
            case 100:
                script[sp++] = op1;
                break;
            case 101:
                sp--;
                break;
            case 102:
                sp--;
                op1 = script[sp];
                sp--;
                op2 = script[sp];
                script[sp++] = op1;
                script[sp++] = op2;
                break;
            case 103:
                sp--;
                op1 = script[sp];
                script[sp++] = op1;
                script[sp++] = op1;
                break;
            case 104:
                sp--;
                op1 = script[sp];
                sp--;
                op2 = script[sp];
                script[sp++] = op2;
                script[sp++] = op1;
                script[sp++] = op2;
                break;
            case 82:
                sp--;
                if (script[sp] != 0) {
                    ip = op1;
                    break;
                }
                break;
            case 83:
                sp--;
                if (script[sp] == 0) {
                    ip = op1;
                    break;
                }
                break;
            case 86:
                sp--;
                if (script[sp] > 0) {
                    ip = op1;
                    break;
                }
                break;
            case 88:
                sp--;
                if (script[sp] != 0) {
                    ip = op1;
                    break;
                }
                break;
            case 81:
                ip = op1;
                break;
            case 89:
                sp--;
                op1 = script[sp];
            case 90:
                sp--;
                op2 = script[sp];
                op3 = 0;
                if (op2 > op1) {
                    op3 = 1;
                } else if (op2 < op1) {
                    op3 = -1;
                }
                script[sp++] = op3;
                break;
            case 84:
                sp--;
                if (script[sp] < 0) {
                    ip = op1;
                    break;
                }
                break;
            case 87:
                sp--;
                if (script[sp] == 0) {
                    ip = op1;
                    break;
                }
                break;
            case 113:
                if (op1 >= 0) {
                    script[sp++] = HG.randomInt(op1);
                    break;
                }
                script[sp++] = HG.randomRange(op1, -op1);
                break;
            case 114:
                sp--;
                op2 = script[sp];
                sp--;
                op1 = script[sp];
                script[sp++] = op1 + op2;
                break;
            case 115:
                sp--;
                op2 = script[sp];
                sp--;
                op1 = script[sp];
                script[sp++] = op1 - op2;
                break;
            case 116:
                sp--;
                op2 = script[sp];
                sp--;
                op1 = script[sp];
                script[sp++] = op1 * op2;
                break;
            case 117:
                sp--;
                op2 = script[sp];
                sp--;
                op1 = script[sp];
                script[sp++] = op1 / op2;
                break;
            case 98:
                switch (op1) {
                case 0:
                    this.timeLimit = this.timeLeft = op2 * 1000 * 120 / 100;
                    if (HG.isSoundMode(2)) {
                        HG.triggerSound(9);
                    }
                    break;
                case 1:
                    this.money = op2;
                    setCategory(-this.category);
                    break;
                case 2:
                    // Raising minimumBudget above money also lifts money and shows message 3.
                    this.minimumBudget = op2 + 250;
                    if (this.minimumBudget > this.money) {
                        showMessage(3, colors[13], 3);
                        this.money = this.minimumBudget;
                    }
                    break;
                case 3:
                    this.timeBonus = op2 * 100 / 120;
                    break;
                case 4:
                    this.bonusStepAlt = op2;
                    break;
                case 5:
                    this.bonusStep = op2;
                    break;
                }
                break;
            case 97:
                switch (op1) {
                case 0:
                    op2 = this.buildTime / 1000 + (this.buildTime % 1000 > 0 ? 1 : 0);
                    break;
                case 1:
                    op2 = this.timeLeft / 1000 + (this.timeLeft % 1000 > 0 ? 1 : 0);
                    break;
                case 2:
                    op2 = this.skippedTime / 1000 + (this.skippedTime % 1000 > 0 ? 1 : 0);
                    break;
                case 3:
                    op2 = this.money;
                    break;
                case 4:
                    op2 = Enemy.placedCount;
                    break;
                case 5:
                    op2 = Enemy.destroyedCount;
                    break;
                case 6:
                    op2 = 0;
                    break;
                default:
                    op2 = 0;
                    break;
                }
                script[sp++] = op2;
                break;
            case 99:
                switch (op1) {
                case 0:
                    // Unlike the set form, this adds unscaled seconds and leaves timeLimit
                    // untouched.
                    this.timeLeft += op2 * 1000;
                    break;
                case 1:
                    this.money += op2;
                    setCategory(-this.category);
                    break;
                case 2:
                    this.minimumBudget += op2 + 250;
                    if (this.minimumBudget > this.money) {
                        showMessage(3, colors[13], 3);
                        this.money = this.minimumBudget;
                        setCategory(-this.category);
                    }
                    break;
                case 3:
                    this.timeBonus += op2;
                    break;
                case 4:
                    this.bonusStepAlt += op2;
                    break;
                case 5:
                    this.bonusStep += op2;
                    break;
                }
                break;
            case 127:
                StringBuffer buf = new StringBuffer();
                if (12 < sp) {
                    buf.append("(bottom) ");
                    for (int i = sp - 1; i >= 12; i--) {
                        buf.append(script[i]);
                        if (i > 12) {
                            buf.append(", ");
                        }
                    }
                    buf.append(" (top)");
                } else {
                    buf.append("(empty)");
                }
                break;
            case 18:
                GameState.scrollMode = 1;
                GameState.cameraTargetX = clamp(op1 << 4, GameState.cameraMinX, GameState.cameraMaxX);
                break;
            case 19:
                for (int group = op1; group <= op2; group++) {
                    int type = 0;
                    while (type < Enemy.unitTable.length) {
                        if (Enemy.unitTable[type][9] == group) {
                            Enemy.unitTable[type][0] |= 1024;
                        }
                        type++;
                    }
                }
                setCategory(-this.category);
                break;
            case 20:
                for (int group = op1; group <= op2; group++) {
                    int type = 0;
                    while (type < Enemy.unitTable.length) {
                        if (Enemy.unitTable[type][9] == group) {
                            Enemy.unitTable[type][0] &= -1025;
                        }
                        type++;
                    }
                }
                setCategory(-this.category);
                break;
            case 29:
                hudShown = op1 == 1;
                break;
            case 30:
                alive = op1 == 1;
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                // Two-phase wait. The first run stores op in tutorialStep, marks op1 with MAX_VALUE
                // and yields. Later slices keep yielding while tutorialStep still equals op. Once
                // tutorialStep changes (startScript sets it to 0), the marked op1 lets the opcode
                // finish.
                if (this.tutorialStep == op) {
                    shouldExit = true;
                    opFinished = false;
                    break;
                }
                if (op1 != Integer.MAX_VALUE) {
                    this.tutorialStep = op;
                    shouldExit = true;
                    opFinished = false;
                    op1 = Integer.MAX_VALUE;
                    break;
                }
                op1 = 0;
                break;
            case 21:
                int size = op1;
                GameState.trainFell = 0;
                GameState.trainSpeed = 4;
                GameState.trainX = -4 * HG.spriteInfo[1064];
                GameState.trainLoad = op2;
                GameState.trainRunning = false;
                switch (HG.randomInt(3)) {
                case 0:
                    GameState.trainCars = new short[size];
                    for (int slot = 1; slot < size - 1; slot++) {
                        GameState.trainCars[slot] = 16385;
                    }
                    GameState.trainCars[0] = 16384;
                    break;
                case 1:
                    GameState.trainCars = new short[size];
                    for (int slot = 1; slot < size - 1; slot++) {
                        GameState.trainCars[slot] = 16386;
                    }
                    GameState.trainCars[0] = 16384;
                    if (size > 1) {
                        GameState.trainCars[size - 1] = 16385;
                    }
                    break;
                case 2:
                    GameState.trainCars = new short[size];
                    for (int slot = 1; slot < size - 1; slot++) {
                        GameState.trainCars[slot] = 16386;
                    }
                    GameState.trainCars[0] = 16384;
                    if (size > 1) {
                        GameState.trainCars[size - 1] = 16387;
                    }
                    break;
                }
                break;
            case 22:
                Enemy.deckType = (short) op1;
                Enemy.deckRow = (short) op2;
                break;
            case 24:
                showMessage(op1, op2, op3);
                break;
            case 25:
                buildPanel(op1);
                changeMode(4);
                this.returnMode = op2;
                break;
            case 26:
                buildGroupPanel(op1, op2);
                changeMode(4);
                this.returnMode = op3;
                break;
            case 27:
                buildTitledPanel(op1, op2);
                changeMode(4);
                this.returnMode = op3;
                break;
            case 28:
                // The label is drawn at random between two ids that were already passed through
                // mapStringId.
                buildTipPanel(HG.randomRange(op1, op2));
                changeMode(4);
                this.returnMode = op3;
                break;
            case 31:
                cursorShown = op1 == 1;
                break;
            case 32:
                inputEnabled = op1 == 1;
                break;
            default:
                scriptEnded = true;
                break;
            }
            if (sp < 12) {
                scriptEnded = true;
            }
            if (opFinished) {
                op = 0;
            }
        } while (!shouldExit && !scriptEnded);
        if (scriptEnded) {
            script[0] = 0;
            return;
        }
        script[2] = ip;
        script[3] = op;
        script[11] = sp;
        script[4] = op1;
        script[5] = op2;
        script[6] = op3;
        script[7] = op4;
        script[8] = op5;
    }

    private static int mapStringId(int code) {
        int result = code;
        switch (code) {
        case 82:
            result = 232;
            break;
        case 83:
            result = 233;
            break;
        case 84:
            result = 234;
            break;
        case 85:
            result = 235;
            break;
        case 86:
            result = 236;
            break;
        case 87:
            result = 237;
            break;
        case 88:
            result = 238;
            break;
        case 89:
            result = 239;
            break;
        case 96:
            result = 240;
            break;
        }
        return result;
    }

    /**
     * Type 0 is ignored. Otherwise the next ring slot is overwritten. Its animation object is
     * created once and then reused. Only the listed types reset the timer, and only type 4 writes
     * a flag, so other types keep the slot's previous values. Writes lock effectStates. An
     * exception is swallowed, and if it comes before the wrap step the index does not advance.
     */
    public static void spawnEffect(int type, int x, int y) {
        if (type == 0) {
            return;
        }
        try {
            synchronized (effectStates) {
                effectStates[nextEffect] = (byte) type;
                effectX[nextEffect] = (short) x;
                effectY[nextEffect] = (short) y;
                if (effectFrames[nextEffect] == null) {
                    effectFrames[nextEffect] = HG.newSprite(-1);
                }
                switch (type) {
                case 4:
                    HG.playAnim(effectFrames[nextEffect], 3);
                    effectLife[nextEffect] = 1000;
                    effectSpeedX[nextEffect] = 2;
                    break;
                case 5:
                    HG.playAnim(effectFrames[nextEffect], 4);
                    effectLife[nextEffect] = 500;
                    break;
                case 6:
                    HG.playAnim(effectFrames[nextEffect], 7);
                    effectLife[nextEffect] = 500;
                    break;
                case 10:
                    HG.playAnim(effectFrames[nextEffect], 5);
                    effectLife[nextEffect] = 500;
                    break;
                case 11:
                    HG.playAnim(effectFrames[nextEffect], 6);
                    effectLife[nextEffect] = 500;
                    break;
                case 12:
                    HG.playAnim(effectFrames[nextEffect], 8);
                    effectLife[nextEffect] = 500;
                    break;
                case 13:
                    HG.playAnim(effectFrames[nextEffect], 5);
                    effectLife[nextEffect] = 500;
                    break;
                default:
                    break;
                }
                // Ring buffer: the oldest slot is overwritten next.
                nextEffect = (nextEffect + 1) % effectStates.length;
            }
        } catch (Exception e) {
        }
    }

  public static void spawnSprite(int type, int x, int y, short image, short imageFrame) {
    if (type == 0) {
      return;
    }
    try {
      synchronized (effectStates) {
        effectStates[nextEffect] = (byte)type;
        effectX[nextEffect] = (short)x;
        effectY[nextEffect] = (short)y;
        if (effectFrames[nextEffect] == null) {
          effectFrames[nextEffect] = HG.newSprite(image);
        }
        switch (type) {
        case 7:
          effectStates[nextEffect] = 8;
          HG.playAnim(effectFrames[nextEffect], 2);
          effectFrames[nextEffect][2] = image;
          effectFrames[nextEffect][3] = imageFrame;
          effectLife[nextEffect] = 32767;
          effectSpeedX[nextEffect] = (byte)HG.randomRange(-5, 5);
          effectSpeedY[nextEffect] = (byte)(-HG.randomInt(10));
          break;
        case 9:
          effectFrames[nextEffect][2] = image;
          effectFrames[nextEffect][3] = imageFrame;
          HG.playAnim(effectFrames[nextEffect], -1);
          effectLife[nextEffect] = 32767;
          effectSpeedX[nextEffect] = 4;
          effectSpeedY[nextEffect] = (byte)HG.randomRange(-2, 0);

          shakeTimer = Math.max(shakeTimer, 4);
        }

        nextEffect = (nextEffect + 1) % effectStates.length;
      }
    }
    catch (Exception e)
    {
    }
  }

  private static void updateSprites() {
    try {
      synchronized (effectStates) {
        for (int i = 0; i < effectStates.length; i++) {
          if (effectStates[i] != 0) {
            effectLife[i] = (short)(effectLife[i] - 50);
            if (effectLife[i] < 0) {
              effectLife[i] = 0;
              effectStates[i] = 0;
            } else {
              HG.updateAnim(effectFrames[i]);
              switch (effectStates[i]) {
              case 4:
                effectX[i] += effectSpeedX[i];
                if (HG.randomInt(5) == 0) {
                  effectX[i] += HG.randomRange(-1, 1);
                  effectY[i] += (screenHeight - 54 - 192 + (Enemy.deckRow << 4) - (HG.spriteInfo[1065] << 1) - effectY[i]) / 20;
                  effectY[i] += HG.randomRange(-1, 1);
                }
                break;
              case 7:
              case 8:
                effectX[i] += effectSpeedX[i];
                effectY[i] += effectSpeedY[i];
                if ((frame % 3 == 0) || (effectSpeedY[i] < 0)) {
                  effectSpeedY[i] += 1;
                }

                if (Enemy.checkImpact(effectX[i] + 8, effectY[i], false)) {
                  effectStates[i] = 0;
                }

                break;
              case 9:
                effectX[i] += effectSpeedX[i];
                effectY[i] += effectSpeedY[i];
                if ((frame % 3 == 0) || (effectSpeedY[i] < 0)) {
                  effectSpeedY[i] += 1;
                }

                if (Enemy.checkImpact(effectX[i] + HG.spriteInfo[1064] / 2, effectY[i], true)) {
                  effectStates[i] = 0;
                }

                break;
              case 5:
              case 6:
              default:
                break;
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  private static void drawSprites(Graphics g, boolean foreground) {
    try {
      synchronized (effectStates) {
        for (int i = 0; i < effectStates.length; i++) {
          if (foreground) {
            switch (effectStates[i]) {
            case 0:
            case 4:
            case 9:
            case 13:
              break;
            default:
              HG.drawAnim(g, effectFrames[i], effectX[i], effectY[i]);
            }
          }
          else {
            switch (effectStates[i]) {
            case 4:
            case 9:
            case 13:
              HG.drawAnim(g, effectFrames[i], effectX[i], effectY[i]);
              break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            }
          }
        }
      }
    }
    catch (Exception e) {
    }
  }

  private static void toggleEffect(int type, int column) {
    if (type <= 0) {
      return;
    }
    try {
      synchronized (activeFlags) {
        boolean removed = false;
        for (int idx = 0; idx < activeFlags.length; idx++) {
          if ((activeFlags[idx] != 0) && (activePositions[idx] == column)) {
            activeFlags[idx] = 0;

            spawnEffect(5, column << 4, screenHeight - 54 - 192 + (Enemy.deckRow << 4));
            removed = true;
          }
        }
        if (!removed) {
          // type + 1 is stored so a live slot is never 0, since 0 marks a free slot.
          activeFlags[nextActive] = (byte)(type + 1);
          activePositions[nextActive] = (short)column;
          if (activeSequences[nextActive] == null) {
            activeSequences[nextActive] = HG.newSprite(-1);
          }
          HG.playAnim(activeSequences[nextActive], 15 + type);

          spawnEffect(5, column << 4, screenHeight - 54 - 192 + (Enemy.deckRow << 4));
          nextActive = (nextActive + 1) % activeFlags.length;
        }
      }
    }
    catch (Exception e) {
    }
  }

  private static void clearEffects() {
    for (int i = 0; i < activeFlags.length; i++) {
      if (activeFlags[i] != 0) {
        activeFlags[i] = 0;
        spawnEffect(5, activePositions[i] << 4, screenHeight - 54 - 192 + (Enemy.deckRow << 4));
      }
    }
  }

  public final void paintScene(Graphics g)
  {
    int phase = frame % 4;
    if (phase == 0) sceneTrainStep += 1;
    // The next-hill distance is scaled by two neighbouring table entries blended by the frame
    // phase, weights (4 - phase)/4 and phase/4, then divided by 65536. Example: distance 100,
    // sceneTrainStep 0, phase 2 gives (100*65536*2/4 + 100*65378*2/4) / 65536 = 99. The products fit in
    // an int only while sceneTrainTarget - sceneTrainStart stays below 8192.
    int hillX = ((sceneTrainTarget - sceneTrainStart) * easeTable[clamp(sceneTrainStep, 0, easeTable.length - 1)] * (4 - phase) / 4 + (sceneTrainTarget - sceneTrainStart) * easeTable[clamp(sceneTrainStep + 1, 0, easeTable.length - 1)] * phase / 4) / 65536;
    int hillLeft = sceneTrainTarget - hillX;
    if (hillLeft == sceneTrainTarget)
    {
      sceneTrainStart = sceneTrainTarget;
      sceneTrainTarget = HG.randomRange(HG.spriteInfo[1064] / 2, screenWidth / 2);

      sceneTrainStep = 0;
    }

    frontScroll += 6;
    midScroll += 4;
    backScroll += 2;
    int x;
    for (x = 0; x < screenWidth + HG.spriteInfo[94]; x += HG.spriteInfo[94]) {
      int cell = (backScroll + x) / HG.spriteInfo[94] % (backLayerTiles.length / 2);
      short tileA = backLayerTiles[(cell << 1)];
      short tileB = backLayerTiles[(cell << 1) + 1];
      if ((tileA != -1) && (tileB != -1))
      {
        HG.drawSprite(g, x - backScroll % HG.spriteInfo[94], screenHeight - HG.spriteInfo[1285], tileA, tileB);
      }
    }

    g.setClip(0, 0, screenWidth, screenHeight - HG.spriteInfo[1285]);

    for (x = 0; x < screenWidth + 40; x += 40)
    {
      int cell = (midScroll + x) / 40 % (midLayerTiles.length / 2);
      short tileA = midLayerTiles[(cell << 1)];
      short tileB = midLayerTiles[(cell << 1) + 1];
      if ((tileA != -1) && (tileB != -1)) {
        HG.drawSprite(g, x - midScroll % 40, screenHeight - HG.spriteInfo[1285], tileA, tileB);
      }
    }

    for (x = -32; x < screenWidth + 16; x += 16)
    {
      int cell = (frontScroll + x) / 16 % (frontLayerTiles.length / 2);
      short tileA = frontLayerTiles[(cell << 1)];
      short tileB = frontLayerTiles[(cell << 1) + 1];
      switch (tileA) {
      case 25:
        HG.drawSprite(g, x - frontScroll % 16 + 5, screenHeight - 16 - HG.spriteInfo[1285], tileA - 1, tileB);
      }
    }

    g.setClip(0, 0, screenWidth, screenHeight);

    HG.drawSprite(g, hillLeft, screenHeight - HG.spriteInfo[1285], 106, 16384);

    for (x = hillLeft - HG.spriteInfo[1064]; x >= -HG.spriteInfo[1064]; x -= HG.spriteInfo[1064]) {
      HG.drawSprite(g, x, screenHeight - HG.spriteInfo[1285], 106, 16386);
    }
    for (x = -32; x < screenWidth + 16; x += 16)
    {
      int cell = (frontScroll + x) / 16 % (frontLayerTiles.length / 2);
      short tileA = frontLayerTiles[(cell << 1)];
      short tileB = frontLayerTiles[(cell << 1) + 1];
      switch (tileA) {
      case -1:
        break;
      case 25:
        HG.drawSprite(g, x - frontScroll % 16, screenHeight - 16 - HG.spriteInfo[1285], tileA, tileB);
        break;
      default:
        HG.drawSprite(g, x - frontScroll % 16, screenHeight - HG.spriteInfo[1285], tileA, tileB);
      }
    }
  }

  public final void paintStrip(Graphics g, int xOffset, int yOffset)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(0, yOffset, stripWidth, stripHeight);

    for (int k = 0; k < stripCloudSprites.length; k++) {
      if (stripCloudSprites[k] != -1) {
        HG.drawSprite(g, stripCloudX[k], stripCloudY[k] + yOffset, stripCloudSprites[k], 0);
      }
    }

    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final void setStripSize(int width, int height) {
    if ((stripWidth != width) || (stripHeight != height)) {
      stripWidth = (short)width;
      stripHeight = (short)height;
      for (int k = 0; k < stripCloudSprites.length; k++) {
        stripCloudSprites[k] = (short)(152 + HG.randomInt(5));
        stripCloudX[k] = (short)HG.randomRange(-HG.spriteInfo[(stripCloudSprites[k] * 10 + 4)], stripWidth);
        stripCloudY[k] = (short)HG.randomRange(0, stripHeight - HG.spriteInfo[(stripCloudSprites[k] * 10 + 5)]);
      }
    }
  }

  public final void reset() {
    bonusStep = (minimumBudget = bonusStepAlt = timeBonus = skippedTime = money = 0);
    levelWon = false;
    save();
  }

  public final void resetBestScore(int unused) {
    // Other stored fields are read back first so that only bestScore is cleared in the record.
    load();
    bestScore = 0;
    save();
  }

  public final void load() {
    try {
      if (HG.recordStoreExists(2)) {
        HG.loadRecord(2);
        levelsOpen = HG.recordIn.readInt();
        bestScore = HG.recordIn.readInt();
        money = HG.recordIn.readInt();
        for (int idx = 0; idx < levelDone.length; idx++) {
          levelDone[idx] = (HG.recordIn.readByte() == 1);
        }

        currentLevel = HG.recordIn.readInt();

        HG.recordBuffer = null;
        HG.recordOut = null;
        HG.recordBytesIn = null;
        HG.recordIn = null;
      }
    }
    catch (Exception e) {
    }
  }

  public final void save() {
    // Nothing is written once currentLevel reaches 30.
    if (currentLevel >= 30) {
      return;
    }
    try {
      HG.openWriter();
      // Field order must match load: levelsOpen, bestScore, money, one byte per flag, then
      // currentLevel.
      HG.recordOut.writeInt(levelsOpen);
      HG.recordOut.writeInt(bestScore);
      HG.recordOut.writeInt(money);
      for (int idx = 0; idx < levelDone.length; idx++) {
        HG.recordOut.writeByte(levelDone[idx] ? 1 : 0);
      }

      HG.recordOut.writeInt(currentLevel);

      HG.flushRecord(2);
      HG.recordBuffer = null;
      HG.recordOut = null;
      HG.recordBytesIn = null;
      HG.recordIn = null;
    }
    catch (Exception e) {
    }
  }
}
