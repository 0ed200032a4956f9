import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Core game engine canvas and all game logic.
 */
public final class GameState extends Canvas implements Runnable {

    private static HG midlet;
    static MoreGamesPanel activeScreen = null;
    private static boolean running = true;
    static boolean paused = false;
    static boolean busy = false;
    private static long lastFrameTime;
    static Thread thread = null;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] palette;
    static Font[] fonts;
    static int[] fontSizes;
    private static int lastImageLoadTime = Integer.MIN_VALUE;
    static Image splashImage = null;
    static int backgroundColor = 0;
    private static int counter = 0;
    private static int cursorY2 = 0;
    static boolean inputBlocked = false;
    static boolean quitRequested = false;
    static String[] labels = null;
    private static LoaderThread loader;
    private long lastTickTime = -1L;
    int state = -1;
    private int idleTicks = 0;
    private static int dragState = 0;
    private static int pointerX = 0;
    private static int pointerY = 0;
    private static int lastInputMode = 0;
    private static int lastTouchX = 0;
    private static int lastTouchY = 0;
    private static int tableCount = 0;
    private static boolean dirty2 = false;
    static boolean dirty = false;
    private static int[][] hitBoxes = null;
    private static int[][] activeHitBoxes = null;
    private static byte[][] keyTable;
    private static int entryCount;
    /**
     * Reading and assigning static fields through a null-cast reference never dereferences it, so
     * this cannot throw. One expression fills keyTable, sets entryCount to its row count (22), and
     * sizes shapeIndex to match. Rows hold three or four bytes, so code reading them must not
     * assume a fixed width.
     */
    private static byte[] shapeIndex = new byte[((GameState) null).entryCount = (((GameState) null).keyTable = new byte[][]{{15, 15, 0, 7}, {20, 15, 3, 13},
            {25, 15, 1, 9}, {30, 15, 2, 11}, {35, 0, 4, 10}, {36, 0, 1, 9}, {37, 0, 2, 11}, {38, 0, 8}, {39, 0, 6},
            {40, 0, 15, 16}, {50, 0, 17}, {45, 0, 18}, {55, 0, 0, 7}, {60, 0, 3, 13}, {65, 0, 1, 9}, {70, 0, 2, 11},
            {75, 0, 4, 10}, {85, 0, 17}, {80, 0, 18}, {90, 0, 5}, {100, 0, 9, 1}, {101, 0, 11, 2}}).length];
    private static byte[] keyHoldTimers = new byte[20];
    private static byte[] keyReleaseTimers = new byte[20];
    short[] itemFlags = new short[100];
    private short[] itemData = new short[50];
    private short[] counters = new short[10];
    private String[] labels2 = new String[1];
    public static int tickCount = 0;
    public static int frameCount = 0;
    private boolean active = true;
    private boolean running2 = false;
    short holdCounter = 0;
    static int nextState;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutMargin;
    private static int textLineHeight;
    private static int textOffsetX;
    private static int textOffsetY;
    private static int textMaxWidth;
    private String[] menuItems;
    private int menuCursor;
    private int currentCount;
    private int menuScroll;
    private int pauseTicks;
    /** Fixed-point (16.16) easing curve falling from 1.0 to 0 in 32 steps. */
    private static final int[] easeTable = {65536, 65378, 64906, 64125, 63041, 61666, 60013, 58098, 55938, 53555, 50972,
            48214, 45307, 42280, 39160, 35979, 32768, 29556, 26375, 23255, 20228, 17321, 14563, 11980, 9597, 7437, 5522,
            3869, 2494, 1410, 629, 157, 0};
    private boolean easingActive = false;
    private boolean easingReversed = false;
    private static byte[][] rawTiles;
    static byte[][] tileRows;
    static byte[][] tileLayers;
    static byte[][] cellData;
    static Enemy[] enemies;
    private short spawnTimer;
    private static short[] pathX;
    private static short[] pathY;
    private static byte[] pathFlags;
    private static short anchorX = -1;
    private static short anchorY = -1;
    private static short targetX = -1;
    private static short targetY = -1;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileSize;
    static int levelIndex;
    private DataInputStream input;
    private short[] itemIds = new short[64];
    private short[] itemCounts = new short[64];
    private byte[] itemLocked = new byte[64];
    private short[] itemIds2 = new short[64];
    private short[] itemTimers = new short[64];
    private int itemCount = 0;
    private int selectedItem = 0;
    private int jumpCount = 0;
    private int scrollX = 0;
    private int mode = 0;
    private int subMode = 0;
    private int modeTimer = 0;
    private int cursorX = 80;
    private int cursorY = 80;
    private int hoverIndex = -1;
    private int hoverTimer = 0;
    private short cursorSprite = 0;
    private int cursorFrame = 0;
    private short lastCursorSprite = 0;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int dragDeltaX = 0;
    private int dragDeltaY = 0;
    private boolean dragging = false;
    private boolean dragMoved = false;
    private short selectionTimer = 0;
    private boolean hintShown = true;
    private boolean musicOn = true;
    private boolean alive = true;
    private boolean hintsOn = true;
    private boolean needsRedraw = false;
    private Object[] panelItems;
    private int[] envelopeA;
    private int[] envelopeB;
    private int[] envelopeC;
    private int[] envelopeD;
    private int envelopeTick;
    private int envelopeFrame = 0;
    private short leftButtonIcon = -1;
    private short nextStateFlags = -1;
    private boolean softKeysHidden = false;
    /**
     * This captures the static screenHeight when the instance is built. If the canvas is created
     * before the screen size is known, it starts at 0 until commands 103, 110 to 113 set it again.
     */
    private int floorY = ((GameState) null).screenHeight;
    private String statusText = null;
    private int statusX = 0;
    private int statusY = 0;
    private int statusTimer = 0;
    private boolean statusVisible = true;
    private static int hudTop = 210;
    private int scrollAccumulator = 0;
    private boolean scrolling = false;
    private boolean scrollLeft = false;
    private boolean scrollRight = false;
    private float scrollVelocity = 0.0F;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    static int clipHeight;
    private static int clipFrame;
    private static int clipFrameCount;
    private static short[] clipIds;
    private static boolean clipLoaded = false;
    private static boolean clipPlaying = false;
    private byte[][] extraData = null;
    private int[] frameIndexes = new int[20];
    private int frameIndexCount = 0;
    private int[][] actionGroups = {new int[0], {31, 41}, {48}, {37, 39}, {35, 33, 34, 32}, {38, 40, 42, 44}, {36}, {49},
            {46, 47}};
    private static short[][] effectFrames = new short[50][];
    private static short[] effectX = new short[50];
    private static short[] effectY = new short[50];
    private static byte[] effectStates = new byte[50];
    private static byte[] effectTypes = new byte[50];
    private static byte[] effectTimers = new byte[50];
    private static short[] effectDelays = new short[50];
    private static int effectCount = 0;
    static int effectLimit;
    private static int effectOriginX;
    private static int effectOriginY;
    private static byte[] activeFlags = new byte[8];
    private static short[][] activeSequences = new short[8][];
    private static short[] activePositions = new short[8];
    private static int activeCount = 0;
    private short[] shortPattern = {161, 0, -1, -1, 161, 0, 160, 0, -1, -1, 159, 0, -1, -1, 161, 0, 160, 0, -1, -1, -1, -1, 161,
            0, 161, 0, 161, 0, -1, -1, 159, 0, -1, -1, -1, -1, 159, 0, -1, -1, 161, 0, 160, 0, -1, -1, -1, -1, 161, 0,
            -1, -1, 161, 0, 159, 0, 160, 0, 159, 0, -1, -1, 161, 0, -1, -1, -1, -1, 159, 0, 161, 0, -1, -1, -1, -1, -1,
            -1, 161, 1, -1, -1};
    private short[] longPattern = {157, 0, -1, -1, -1, -1, -1, -1, 161, 1, -1, -1, 161, 1, -1, -1, -1, -1, -1, -1, 157, 0, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, -1, -1, -1, -1, 157, 0, 161,
            1, -1, -1, -1, -1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, -1, -1, 161,
            1, -1, -1, 158, 0, -1, -1, -1, -1, 157, 0, -1, -1, 161, 1, -1, -1, -1, -1, 161, 1, -1, -1, -1, -1, -1, -1,
            158, 0, -1, -1, -1, -1, -1, -1, -1, -1, 157, 0, -1, -1, -1, -1, -1, -1, -1, -1, 161, 1, -1, -1, -1, -1, 161,
            1, -1, -1, -1, -1, -1, -1, -1, -1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, 25, 1, 25, 0, -1, -1, 161, 1, -1, -1,
            158, 0, -1, -1, -1, -1, 157, 0, -1, -1, 161, 1, -1, -1, -1, -1, 161, 1, -1, -1, -1, -1};
    private short[] bonusPattern = {9, 0, 9, 1, 9, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 9, 0, 9, 1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, 9, 1, 9, 0, 9, 1, 9, 1, 9, 0, -1, -1, -1, -1, -1, -1, -1, -1};
    private int gridWidth = 32;
    private int gridHeight = 32;
    private int gridStep = 32;
    private int gridOffset = 0;
    /**
     * This is taken from screenWidth at construction, like floorY. A width of 240 gives 80, while
     * an unset width of 0 gives 0.
     */
    private int columnWidth = ((GameState) null).screenWidth / 3;
    private int columnOffset = 0;
    private short[] particleX = new short[5];
    private short[] particleY = new short[5];
    private short[] particleLife = new short[5];
    private short particleOriginX;
    private short particleOriginY;
    private short[] hudIcons = new short[3];
    private short[] hudX = new short[3];
    private short mapScale;
    private int hudOffset = 0;
    int elapsedTime = 0;
    int heroMoveX = 0;
    private int distance = 0;
    int distance2 = 0;
    int maxDistance = 0;
    private int bonusStep = 0;
    private int bonusStepAlt = 0;
    private int counterP = 0;
    private int bonus = 0;
    private int checkpoint = 0;
    int currentAction = 0;
    private boolean airborne = false;
    int levelCount = 0;
    int peakDistance = 0;
    boolean[] flags = {false};

    /**
     * state is -1 while a command runs and only takes the command's value once the switch has
     * finished. If the command throws, state stays -1.
     */
    public final void runCommand(int command) {
        this.state = -1;
        idleTicks = tickCount;
        int code = command;
        GameState game = this;
        switch (code) {
            case -2:
                game.menuItems = null;
                break;
            case 2:
                HG.openScreen(6);
                HG.menuOpen = true;
                break;
            case 3:
                clearKeyFlags();
                resetKeyTimers();
                splashImage = null;
                lastImageLoadTime = Integer.MIN_VALUE;
                HG.menuOpen = false;
                break;
            case 5:
                HG.openScreen(0);
                HG.menuOpen = true;
                // The active flag lets the stop-and-play sound sequence run only once. It runs
                // again only after command 101 sets active back to true.
                if (game.active) {
                    HG.stopAll();
                    HG.playQueued();
                    if (HG.isUnlocked(1)) {
                        HG.triggerSound(0);
                    } else if (HG.isUnlocked(2)) {
                        HG.triggerSound(5);
                    }
                    game.active = false;
                    break;
                }
                break;
            case 101:
                HG.stopAll();
                GameState gameA = game;
                // The save runs before maxDistance and the counters change, so it stores the
                // values of the run that is ending.
                game.save();
                gameA.maxDistance = gameA.distance2;
                gameA.heroMoveX = 0;
                gameA.elapsedTime = 0;
                gameA.distance2 = 0;
                gameA.bonusStep = 0;
                gameA.bonus = 0;
                gameA.bonusStepAlt = 0;
                gameA.counterP = 0;
                gameA.distance = 0;
                clipIds = null;
                clipLoaded = false;
                // Bit 0x400 is cleared in the first word of every unitTable row, and the other
                // bits are kept.
                for (int i = 0; i < Enemy.unitTable.length; i++) {
                    Enemy.unitTable[i][0] &= ~0x400;
                }
                GameState gameB = gameA;
                gameB.hintsOn = true;
                gameB.alive = true;
                gameB.hintShown = true;
                gameA.musicOn = true;
                gameB.menuCursor = 0;
                gameB.pauseTicks = 0;
                gameB.hintsOn = true;
                // This keeps the HUD 54 pixels above the bottom edge, replacing the starting value
                // of 210. A 320-pixel screen gives 266.
                hudTop = screenHeight - 54;
                gameB.setCursorSprite(-1);
                gameB.cursorSprite = -1;
                gameB.lastCursorSprite = -1;
                gameB.mode = 0;
                // This must be computed before selectedItem is zeroed on the next line.
                // selectedItem 3 gives -156.
                gameB.scrollAccumulator = -(gameB.selectedItem * 52);
                gameB.selectedItem = 0;
                gameB.jumpCount = 0;
                // The cursor starts at the screen centre, so 240x320 gives (120, 160), and then it
                // is aligned by snapCursor.
                gameB.cursorX = screenWidth / 2;
                gameB.cursorY = screenHeight / 2;
                gameB.snapCursor();
                // All 64 slots are reset here. itemIds and itemCounts become -1, and itemLocked
                // and itemIds2 become 0. itemTimers is left unchanged.
                for (int i = 0; i < 64; i++) {
                    short[] ids = gameB.itemIds;
                    gameB.itemCounts[i] = -1;
                    ids[i] = -1;
                    gameB.itemLocked[i] = 0;
                    gameB.itemIds2[i] = 0;
                }
                // Each envelope is a new 7-int array. They differ only in index 3 (4, 5, 6, 5) and
                // in the palette colour at index 5 (entries 6 to 9).
                gameB.envelopeA = new int[7];
                gameB.envelopeA[0] = 1;
                gameB.envelopeA[4] = 0;
                gameB.envelopeA[3] = 4;
                gameB.envelopeA[5] = palette[6];
                gameB.envelopeA[6] = 0;
                gameB.envelopeB = new int[7];
                gameB.envelopeB[0] = 1;
                gameB.envelopeB[4] = 0;
                gameB.envelopeB[3] = 5;
                gameB.envelopeB[5] = palette[7];
                gameB.envelopeB[6] = 0;
                gameB.envelopeC = new int[7];
                gameB.envelopeC[0] = 1;
                gameB.envelopeC[4] = 0;
                gameB.envelopeC[3] = 6;
                gameB.envelopeC[5] = palette[8];
                gameB.envelopeC[6] = 0;
                gameB.envelopeD = new int[7];
                gameB.envelopeD[0] = 1;
                gameB.envelopeD[4] = 0;
                gameB.envelopeD[3] = 5;
                gameB.envelopeD[5] = palette[9];
                gameB.envelopeD[6] = 0;
                // Only the state and flag arrays are cleared. Positions, timers and sequences in
                // the parallel effect and active arrays keep their old contents.
                for (int i2 = 0; i2 < effectStates.length; i2++) {
                    effectStates[i2] = 0;
                }
                for (int i2 = 0; i2 < activeFlags.length; i2++) {
                    activeFlags[i2] = 0;
                }
                gameA.resetView();
                if (gameA.extraData != null) {
                    // The script is started and run only when extraData exists. The setMode(1)
                    // call after it then sets the mode.
                    gameA.startScript(gameA.frameIndexes, 0);
                    gameA.runScript(gameA.frameIndexes);
                }
                gameA.setMode(1);
                gameA.cursorSprite = -1;
                gameA.lastCursorSprite = -1;
                gameA.checkpoint = gameA.distance2;
                // Each cellData row adds 24 units, so 10 rows give 240. The short cast wraps once
                // there are more than 1365 rows.
                int total = (cellData.length << 4) * 3 / 2;
                GameState gameC = gameA;
                gameA.mapScale = (short) total;
                int nextInt = HG.random.nextInt();
                for (int idx = 0; idx < 3; idx++) {
                    // Java's % keeps the sign of a negative nextInt, so abs is needed to keep the
                    // offset in 0..2. This gives icons 116 to 118.
                    gameC.hudIcons[idx] = (short) (116 + Math.abs((nextInt + idx) % 3));
                    // Each of the three HUD markers falls within its own third of mapScale. With
                    // 240 the bounds are 0-80, 80-160 and 160-240.
                    gameC.hudX[idx] = (short) HG.randomRange(idx * gameC.mapScale / 3, (idx + 1) * gameC.mapScale / 3);
                }
                // Key timers and flags are cleared again after setup, so the new run starts with
                // no input state left over.
                resetKeyTimers();
                clearKeyFlags();
                game.active = true;
                if (HG.isUnlocked(1)) {
                    HG.triggerSound(1);
                }
                break;
            case 102:
                // nextState is set to 3 whatever the outcome.
                nextState = 3;
                if (game.airborne) {
                    HG.stopAll();
                    HG.triggerSound(5);
                    game.showMessage(61, palette[10], 3);
                    // Action 29 sets flags[0] and saves only in the airborne branch.
                    if (game.currentAction == 29) {
                        game.flags[0] = true;
                        game.save();
                    }
                    // Script 1 runs only if extraData has a second entry.
                    if (game.extraData != null && game.extraData.length > 1) {
                        game.startScript(game.frameIndexes, 1);
                        game.runScript(game.frameIndexes);
                        break;
                    }
                } else {
                    HG.stopAll();
                    HG.triggerSound(6);
                    game.showMessage(58, palette[11], 3);
                    break;
                }
                break;
            case 103:
                // Command 103 sets floorY to the bottom edge, while 110 to 113 set it to 0.
                game.floorY = screenHeight;
                game.mode = 7;
                break;
            case 110:
                game.floorY = 0;
                game.mode = 7;
                // The bonus is added even when it is zero or negative. Only a positive value shows
                // the message, and otherwise the menu cursor and count are reset.
                game.distance2 += game.counterP;
                if (game.counterP > 0) {
                    game.showMessage(4, palette[13], 3);
                    break;
                } else {
                    game.menuCursor = 0;
                    game.currentCount = 0;
                    break;
                }
            case 111:
                game.floorY = 0;
                game.mode = 7;
                game.distance2 += game.bonusStep;
                if (game.bonusStep > 0) {
                    game.showMessage(1, palette[13], 3);
                    break;
                } else {
                    game.menuCursor = 0;
                    game.currentCount = 0;
                    break;
                }
            case 112:
                game.floorY = 0;
                game.mode = 7;
                game.distance2 += game.bonusStepAlt;
                if (game.bonusStepAlt > 0) {
                    game.showMessage(2, palette[13], 3);
                    break;
                } else {
                    game.menuCursor = 0;
                    game.currentCount = 0;
                    break;
                }
            case 113:
                game.floorY = 0;
                game.mode = 7;
                if (game.airborne) {
                    game.showMessage(62, palette[10], 1);
                    game.leftButtonIcon = 16384;
                    game.nextStateFlags = -1;
                    if (game.currentAction == 29) {
                        game.buildPanel(6);
                    }
                    // peakDistance only ever grows. It is updated before save so the stored value
                    // includes this run.
                    game.peakDistance = Math.max(game.peakDistance, game.distance2);
                    game.save();
                    break;
                } else {
                    game.showMessage(59, palette[11], 1);
                    game.buildPanel(60);
                    game.pauseTicks = 0;
                    game.leftButtonIcon = 16384;
                    game.nextStateFlags = 16385;
                    break;
                }
            case 120:
                game.hintsOn = true;
                game.buildPanel(99);
                if (game.airborne) {
                    game.showMessage(61, palette[10], 3);
                } else {
                    game.showMessage(58, palette[11], 3);
                }
                game.pauseTicks = 0;
                game.leftButtonIcon = 16384;
                game.nextStateFlags = 16388;
                // distance2 is zeroed before save, so the saved state holds no distance for this
                // run.
                game.distance2 = 0;
                game.save();
                break;
            case 121:
                game.hintsOn = true;
                game.buildPanel(100);
                game.pauseTicks = 0;
                game.leftButtonIcon = 16384;
                game.nextStateFlags = 16388;
                break;
            case 122:
                game.hintsOn = true;
                game.buildPanel(101);
                game.pauseTicks = 0;
                game.leftButtonIcon = 16384;
                game.nextStateFlags = 16388;
                break;
            case 123:
                game.showMessage(62, palette[10], 3);
                game.buildPanel(102);
                game.pauseTicks = 0;
                game.leftButtonIcon = 16384;
                game.nextStateFlags = 16388;
                break;
            default:
                break;
        }
        this.state = command;
    }

    /**
     * The static loader reference is replaced on every call. An earlier worker keeps running but
     * is no longer referenced here.
     */
    public final void startWorker(int index) {
        (loader = new LoaderThread(this, index)).start();
    }

    protected final void pointerPressed(int x, int y) {
        // Once a quit is requested, any pointer event closes the MIDlet, so midlet must be set
        // before then. A blocked-input check comes next and drops the event.
        if (quitRequested) {
            midlet.destroyApp(false);
            return;
        }
        if (inputBlocked) {
            return;
        }
        handlePointer(x, y, 2);
    }

    protected final void pointerReleased(int x, int y) {
        if (quitRequested) {
            midlet.destroyApp(false);
            return;
        }
        if (inputBlocked) {
            return;
        }
        handlePointer(x, y, 1);
    }

    protected final void pointerDragged(int x, int y) {
        if (quitRequested) {
            midlet.destroyApp(false);
            return;
        }
        if (inputBlocked) {
            return;
        }
        handlePointer(x, y, 3);
    }

    /** Pointer event kinds: 1 released, 2 pressed, 3 dragged. */
    private static void handlePointer(int px, int py, int kind) {
        // Only static fields are updated here. The game loop reads dragState and pointerX/Y later.
        switch (kind) {
            case 1:
                dragState = 1;
                pointerX = px;
                pointerY = py;
                return;
            case 2:
                dragState = 2;
                // A press records the drag origin in lastTouchX/Y. Releases and drags never change
                // it, so a drag without a press measures from the last press, or from (0, 0).
                lastTouchX = px;
                pointerX = px;
                lastTouchY = py;
                pointerY = py;
                return;
            case 3:
                // Once a drag is recognised, every later drag event updates the position with no
                // threshold.
                if (dragState == 3) {
                    pointerX = px;
                    pointerY = py;
                    return;
                }
                // The x and y offsets from the press point are added together. A drag starts only
                // when the absolute value of that sum exceeds 20; for example, 15 right and 10
                // down gives 25. Below that, the event is ignored and the pointer position is not
                // updated.
                if (Math.abs(lastTouchX - px + lastTouchY - py) > 20) {
                    dragState = 3;
                    pointerX = px;
                    pointerY = py;
                }
                break;
            default:
                break;
        }
    }

}
