import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs its own loop. Each frame handles the delayed state sound, pointer input, key
 * input, key group states, game logic, repaint and frame pacing, in that order.
 */
public final class GameState extends Canvas implements Runnable {

    private static MainMidlet midlet = null;
    private static long lastFrameTime;
    static MoreGamesPanel moreGamesPanel = null;
    private static boolean running = true;
    static boolean paused = false;
    static boolean busy = false;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] palette;
    static Font[] fonts;
    static int[] fontSizes;
    static Image splashImage = null;
    static int backgroundColor = 0;
    private static int counter = 0;
    // Countdown in milliseconds before the delayed sound of the current state is played.
    private static int cursorY2 = 0;
    /**
     * Integer.MIN_VALUE makes the first splash image load without waiting. Adding 3000 to it
     * cannot overflow.
     */
    private static int splashTime = Integer.MIN_VALUE;

    private long lastTickTime = -1L;

    int state = -1;

    private int idleTicks = 0;
    private static int inputState = 0;
    private static int pointerX = 0;
    private static int pointerY = 0;
    private static int lastInputMode = 0;
    private static int lastTouchX = 0;
    private static int lastTouchY = 0;
    static boolean dirty = false;
    private static int[][] activeHitBoxes = null;
    private static byte[][] keyTable;
    private static int entryCount;
    /**
     * Per-key timers for 20 keys. A hold value of 20 means newly pressed, 30 means held and 10
     * means released.
     */
    private static byte[] keyHoldTimers = new byte[20];
    private static byte[] keyReleaseTimers = new byte[20];
    private short[] counters = new short[10];
    public static int tickCount = 0;
    public static int frameCount = 0;
    private boolean active = true;
    private boolean running2 = false;
    short holdCounter = 0;
    static int nextState;
    private static int cameraX;
    private static int cameraY;
    private static int heroLevel;
    private static int heroExp;
    private static int homeState;
    private int menuCursor;
    private int currentCount;
    private boolean animating = false;
    static byte[][] cellData;
    static Enemy[] sprites;
    static int frontHeight;
    private short[] itemIds = new short[64];
    private short[] itemCounts = new short[64];
    private byte[] itemLocked = new byte[64];
    private short[] itemIds2 = new short[64];
    private short[] itemThresholds = new short[64];
    private int itemCount = 0;
    private int selectedItem = 0;
    private int mode = 0;
    private int subMode = 0;
    private int cursorX = 80;
    private int cursorY = 80;
    private int targetIndex = -1;
    private boolean draggingX = false;
    private boolean hintShown = true;
    private boolean musicOn = true;
    private boolean alive = true;
    private boolean hintsOn = true;

    private Object[] cache;
    private int lastSlot;
    /**
     * Takes screenHeight as it is when the instance is created.
     */
    private int floorY = GameState.screenHeight;
    private int hintStartTime = 0;

    private int messageY = 0;
    private static int dividerY = 210;
    private int scrollAccumulator = 0;
    private boolean buttonDown = false;
    private boolean buttonHeld = false;
    private float scale = 0.0f;
    private static int bossHp;
    private static int bossMaxHp;
    private static int bossPhase;
    static int bossLevel;
    private static int focusY;
    private static int remainingSlots;
    private static short[] clipIds;
    private static boolean clipLoaded = false;
    private static boolean clipPlaying = false;
    private int animFrame = 0;
    /**
     * Eight effect slots. Only slots with a nonzero flag advance their animation.
     */
    private static byte[] activeFlags = new byte[8];
    private static short[][] animTable = new short[8][];
    private int pauseTicks = 0;
    int elapsedTime = 0;
    int distance2 = 0;
    int maxDistance = 0;
    private int bonusStep = 0;
    private int bonusStepAlt = 0;
    private int checkpoint = 0;
    int currentAction = 0;
    private boolean airborne = false;
    int bestStreak = 0;

    public final void run() {
        while (running) {
            int pointX;
            int pointY;
            // The countdown drops 50 per frame while neither paused nor busy. On reaching zero it
            // is forced to exactly 0 and the state's sound plays. It is then set to -1 so the ">
            // 0" test stops it firing again. Example: 120 gives 70, then 20, then -30, so the
            // sound plays on the third frame. States other than 5, 6, 101 and 102 leave it at 0
            // and play nothing.
            if (cursorY2 > 0 && !paused && !busy && (cursorY2 -= 50) <= 0 && (cursorY2 = 0) == 0 && this.state != 3 && MainMidlet.currentScreen != 6) {
                if (this.state != 5 && this.state != 6) {
                    if (this.state == 101 || this.state == 102) {
                        if (MainMidlet.isUnlocked(1)) {
                            MainMidlet.triggerSound(1);
                        }

                        cursorY2 = -1;
                    }
                } else {
                    if (MainMidlet.isUnlocked(1)) {
                        MainMidlet.triggerSound(0);
                    }

                    cursorY2 = -1;
                }
            }

            boolean reset;

            // Pointer input is ignored in state 101 when mode is 0 and the game is not paused.
            if (this.mode != 0 || this.state != 101 || paused) {
                reset = false;
                switch (inputState) {
                case 0:
                    reset = true;
                    break;
                case 1:
                    if (lastInputMode == 2) {
                        reset = this.handlePointer(pointerX, pointerY, true);
                    } else if (lastInputMode == 3) {
                        reset = true;
                        if (!MainMidlet.menuOpen) {
                            switch (this.state) {
                            case 101:
                                this.finishPlacement();
                                break;
                            default:
                                break;
                            }
                        }
                    }

                    inputState = 0;
                    break;
                case 2:
                    GameState.dirty = false;
                    if (lastInputMode == 0) {
                        reset = this.handlePointer(pointerX, pointerY, false);
                    }
                    break;
                case 3:
                    pointX = GameState.pointerX;
                    pointY = GameState.pointerY;
                    int prevPointX = GameState.lastTouchX;
                    int prevPointY = GameState.lastTouchY;
                    if (MainMidlet.menuOpen) {
                        GameState.dirty = true;
                        if (MainMidlet.contentHeight > MainMidlet.lastViewHeight) {
                            // The drag moves content opposite to the finger. scrollPos is kept
                            // within [-(contentHeight - topEdge - viewHeight), topEdge]. Example:
                            // content 500, topEdge 20 and view 300 allow -180 to 20.
                            int scrollDelta = prevPointY - pointY;
                            MainMidlet.scrollPos -= scrollDelta;
                            int topEdge = MainMidlet.contentHeight - MainMidlet.topEdge - MainMidlet.lastViewHeight;
                            if (MainMidlet.scrollPos > MainMidlet.topEdge) {
                                MainMidlet.scrollPos = MainMidlet.topEdge;
                            } else if (-MainMidlet.scrollPos > topEdge) {
                                MainMidlet.scrollPos = -topEdge;
                            }

                            int hitIndex;
                            if ((hitIndex = findHitBox(pointX, pointY)) >= 0) {
                                // The item index is stored in the upper 16 bits of the hit box's
                                // third value.
                                MainMidlet.selectedIndex = (short) (activeHitBoxes[hitIndex][2] >> 16);
                            }
                        }

                        reset = false;
                    } else {
                        boolean handled = false;
                        switch (this.state) {
                        case 101:
                        case 113:
                        case 120:
                        case 121:
                        case 122:
                        case 123:
                            int deltaX = pointX - prevPointX;
                            int deltaY = pointY - prevPointY;
                            int selectedIndex;
                        switch (this.mode) {
                            case 0:
                                cameraX += deltaX;
                                cameraY -= deltaY;
                                cameraX = clamp(cameraX, heroLevel, heroExp);
                                cameraY = clamp(cameraY, 0, homeState);
                                break;
                            case 1:
                                if (pointY >= dividerY) {
                                    this.hintStartTime = tickCount;
                                    this.scrollAccumulator += deltaX;
                                    // The bar is 52 px per item, so the offset is kept within
                                    // [-(itemCount-1)*52, 0]. Subtracting 26 before dividing
                                    // rounds to the nearest slot. Example: -80 gives 106/52 = 2,
                                    // while -70 gives 96/52 = 1.
                                    this.scrollAccumulator = clamp(this.scrollAccumulator, -((this.itemCount - 1) * 52), 0);
                                    this.selectedItem = -(this.scrollAccumulator - 26) / 52;
                                } else if (prevPointY >= dividerY && pointY < dividerY) {
                                    // Item dragged out of the bottom bar onto the field.
                                    this.cursorY = pointY;
                                    this.cursorX = pointX;
                                    // Item kinds -3 and -2 enter placement and also call
                                    // setMode(1), while -1 only enters placement. Other values are
                                    // not dragged out.
                                    switch (this.itemLocked[this.selectedItem]) {
                                    case -3:
                                    case -2:
                                        this.targetIndex = this.itemIds2[this.selectedItem];
                                        this.changeMode(3);
                                        this.setMode(1);
                                        if (this.animFrame == 52) {
                                            this.animFrame = 0;
                                        }
                                        break;
                                    case -1:
                                        this.changeMode(3);
                                        this.targetIndex = this.itemIds2[this.selectedItem];
                                        if (this.animFrame == 50) {
                                            this.animFrame = 0;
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
                                cameraX = clamp(cameraX, heroLevel, heroExp);
                                cameraY = clamp(cameraY, 0, homeState);
                                this.cursorX = pointX;
                                this.cursorY = pointY;
                                break;
                            case 3:
                                // The rotate gesture starts only when the button is not already
                                // down and the drag's start point is not a valid drop for the
                                // target. Once buttonHeld is set, it stays in rotate mode for the
                                // rest of the drag.
                                if (this.buttonHeld || !this.buttonDown && !this.canDropAt(prevPointX, prevPointY, this.targetIndex)) {
                                    // Circular drag around the cursor rotates through the unit group.
                                    if (!this.buttonHeld) {
                                        // On the first rotate frame, both vectors are the same
                                        // offset from the cursor and scale restarts at 0, so no
                                        // angle is counted on this frame.
                                        MainMidlet.cursor[0] = MainMidlet.cursorPrev[0] = prevPointX - this.cursorX;
                                        MainMidlet.cursor[1] = MainMidlet.cursorPrev[1] = prevPointY - this.cursorY;
                                        this.scale = 0.0f;
                                    } else {
                                        MainMidlet.cursor[0] = MainMidlet.cursorPrev[0];
                                        MainMidlet.cursor[1] = MainMidlet.cursorPrev[1];
                                        MainMidlet.cursorPrev[0] = pointX - this.cursorX;
                                        MainMidlet.cursorPrev[1] = pointY - this.cursorY;
                                    }

                                    // One step needs 360 / (2 × group size) of accumulated angle;
                                    // a group of 3 needs 60. Subtracting a step instead of zeroing
                                    // keeps the leftover angle, so a fast turn can carry into the
                                    // next step.
                                    if (this.targetIndex >= 2 && this.buttonHeld) {
                                        selectedIndex = 360 / (Enemy.countGroup(this.targetIndex) << 1);
                                        this.scale += MainMidlet.angleBetween(MainMidlet.cursor, MainMidlet.cursorPrev);
                                        if (this.scale >= selectedIndex) {
                                            this.targetIndex = Enemy.findSameGroup(this.targetIndex, true);
                                            this.itemIds2[this.selectedItem] = (short) this.targetIndex;
                                            this.itemIds[this.selectedItem] = (short) Math.max(0, Enemy.unitTable[this.targetIndex][1]);
                                            this.itemCounts[this.selectedItem] = (short) Math.max(0, Enemy.unitTable[this.targetIndex][3]);
                                            this.scale -= selectedIndex;
                                        } else if (this.scale <= -selectedIndex) {
                                            this.targetIndex = Enemy.findSameGroup(this.targetIndex, false);
                                            this.itemIds2[this.selectedItem] = (short) this.targetIndex;
                                            this.itemIds[this.selectedItem] = (short) Math.max(0, Enemy.unitTable[this.targetIndex][1]);
                                            this.itemCounts[this.selectedItem] = (short) Math.max(0, Enemy.unitTable[this.targetIndex][3]);
                                            this.scale += selectedIndex;
                                        }
                                    }

                                    this.buttonHeld = true;
                                } else {
                                    // Moving the cursor near an edge scrolls the camera.
                                    this.cursorX += deltaX;
                                    this.cursorY += deltaY;
                                    if (this.cursorX < 20 || this.cursorX > GameState.screenWidth - 20) {
                                        cameraX += deltaX;
                                        cameraX = clamp(cameraX, heroLevel, heroExp);
                                    }

                                    if (this.cursorY < 20 || this.cursorY > dividerY - 20) {
                                        cameraY -= deltaY;
                                        cameraY = clamp(cameraY, 0, homeState);
                                    }

                                    this.buttonDown = true;
                                }
                                break;
                            case 4:
                            case 6:
                                setBounds(this.cache, 0, -deltaY);
                                break;
                            case 7:
                                if (this.cache != null) {
                                    setBounds(this.cache, 0, -deltaY);
                                } else if (this.lastSlot > GameState.screenHeight - MainMidlet.spriteInfo[1285]) {
                                    this.messageY += deltaY;
                                    this.messageY = clamp(this.messageY, -(this.lastSlot - (GameState.screenHeight - MainMidlet.spriteInfo[1285])), 0);
                                }
                            }
                            default:
                        }

                        // handled is never set here, so a drag stays in inputState 3. The last
                        // touch point then moves on, and the next frame measures its delta from
                        // this frame's point.
                        reset = handled;
                    }
                }

                // Consumed input clears inputState. Otherwise this input becomes the "previous"
                // mode and point that the next event is compared with.
                if (reset) {
                    inputState = 0;
                } else {
                    lastInputMode = inputState;
                    lastTouchX = pointerX;
                    lastTouchY = pointerY;
                }
            }

            if (paused) {
                if (isKeyActive(90)) {
                    this.tick();
                }
            } else if (MainMidlet.menuOpen) {
                if (isKeyActive(90)) {
                    paused = true;
                    this.resetMenu();
                }

                if (isKeyActive(60)) {
                    MainMidlet.moveCursorDown();
                }

                if (isKeyActive(55)) {
                    MainMidlet.moveCursorUp();
                }

                if (isKeyActive(80)) {
                    if (MainMidlet.leftArg >= 0) {
                        MainMidlet.handleCommand(MainMidlet.leftArg);
                    } else {
                        MainMidlet.activateCursor();
                    }
                }

                if (isKeyActive(75)) {
                    MainMidlet.activateCursor();
                }

                if (isKeyActive(85)) {
                    if (MainMidlet.rightArg >= 0) {
                        MainMidlet.handleCommand(MainMidlet.rightArg);
                    } else {
                        MainMidlet.popScreen();
                    }
                }

                // A timer value of 20 lasts one frame per press. holdCounter therefore counts
                // presses, and the tenth press on screen 5 runs command 10.
                if (MainMidlet.currentScreen == 5) {
                    if (keyHoldTimers[16] == 20) {
                        ++this.holdCounter;
                        if (this.holdCounter == 10) {
                            MainMidlet.handleCommand(10);
                        }
                    }
                }
            } else if (this.state == 6 && moreGamesPanel != null) {
                moreGamesPanel.handleInput();
            } else if (this.state != -2) {
                if (this.state != 3) {
                    if (isKeyActive(90)) {
                        paused = true;
                        this.resetMenu();
                    }

                    switch (this.mode) {
                    case 6:
                        break;
                    case 7:
                        // In state 113, key 50 opens the menu only while airborne. Otherwise it is
                        // left to state 113's own handling below.
                        if (((this.state != 113 || this.airborne)) && isKeyActive(50)) {
                            busy = true;
                            this.resetMenu();
                            clearKeyFlags();
                            resetKeyTimers();
                        }
                        break;
                    default:
                        if (isKeyActive(50)) {
                            busy = true;
                            this.resetMenu();
                            clearKeyFlags();
                            resetKeyTimers();
                        }
                    }
                }

                switch (this.state) {
                case 3:
                    if (isKeyActive(35)) {
                        splashTime = Integer.MIN_VALUE;
                    }
                    break;
                case 101:
                    this.handleInput();
                    break;
                case 102:
                    if (isKeyActive(45) || isKeyActive(50) || isKeyActive(35)) {
                        this.currentCount = 0;
                        this.menuCursor = 1;
                    }
                    break;
                case 110:
                    // Fallthrough is intended. Skipping from 110 credits both bonus steps,
                    // skipping from 111 credits only the alternate step, and every skip moves to
                    // 113.
                    if (isKeyActive(45) || isKeyActive(35)) {
                        this.distance2 += this.bonusStep;
                    }
                    // falls through
                case 111:
                    if (isKeyActive(45) || isKeyActive(35)) {
                        this.distance2 += this.bonusStepAlt;
                    }
                    // falls through
                case 112:
                    if (isKeyActive(45) || isKeyActive(35)) {
                        this.runCommand(113);
                    }
                    break;
                case 113:
                    this.handleInput();
                    if (isKeyActive(45) || isKeyActive(35)) {
                        if (this.airborne) {
                            // Within 1000 ticks (20 frames) of idleTicks, the key only records the
                            // checkpoint. Later presses count an action, save, and end the run at
                            // 30 actions.
                            if (GameState.tickCount - this.idleTicks < 1000) {
                                this.checkpoint = this.distance2;
                            } else {
                                ++this.currentAction;
                                this.bestStreak = Math.max(this.currentAction, this.bestStreak);
                                this.save();
                                if (this.currentAction < 30) {
                                    this.startWorker(101);
                                } else {
                                    this.startWorker(5);
                                }
                            }
                        } else {
                            this.distance2 = this.maxDistance;
                            this.startWorker(101);
                        }
                    }

                    // Without airborne, key 50 restores the maximum distance and leaves for state
                    // 5.
                    if (isKeyActive(50) && !this.airborne) {
                        this.distance2 = this.maxDistance;
                        this.startWorker(5);
                    }
                    break;
                case 120:
                case 121:
                case 122:
                    this.handleInput();
                    if (isKeyActive(45) || isKeyActive(35)) {
                        this.runCommand(this.state + 1);
                    }
                    break;
                case 123:
                    this.handleInput();
                    if (isKeyActive(45) || isKeyActive(35)) {
                        this.currentAction = 0;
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
                int midKeyIndex = findKeyIndex(key[0]);
                int keyLength = key.length;
                boolean justPressed = false;
                boolean held = false;

                for (int i = 2; i < keyLength; ++i) {
                    byte singleKey = key[i];
                    if (keyHoldTimers[singleKey] == 20) {
                        justPressed = true;
                    } else if (keyHoldTimers[singleKey] == 30) {
                        held = true;
                    }
                }

                if (justPressed) {
                    shapeIndex[midKeyIndex] = 5;
                } else if (held) {
                    shapeIndex[midKeyIndex] = 10;
                } else {
                    shapeIndex[midKeyIndex] = 0;
                }
            }

            // This must run after the group pass. Promoting 20 to 30 here means a press reports as
            // "just pressed" for exactly one frame. A release value of 10 or 40 returns the key to
            // 10 and clears the release timer.
            for (int keyIndex = 0; keyIndex < 20; ++keyIndex) {
                if (keyHoldTimers[keyIndex] == 20) {
                    keyHoldTimers[keyIndex] = 30;
                }

                if (keyReleaseTimers[keyIndex] == 10 || keyReleaseTimers[keyIndex] == 40) {
                    keyHoldTimers[keyIndex] = 10;
                    keyReleaseTimers[keyIndex] = 0;
                }
            }

            // The game clock only advances while neither paused nor busy. State 4 is the exception
            // so that it can save and exit even while paused. tickCount counts 50 per frame, not
            // real elapsed time.
            if (!(paused || busy) || this.state == 4) {
                tickCount += 50;
                ++frameCount;
                switch (this.state) {
                case 1:
                    MenuConfig.init(MainMidlet.instance);
                    counter = 0;
                    this.runCommand(2);
                    break;
                case 3:
                    // With splashTime at Integer.MIN_VALUE this test passes at once, which is how
                    // key 35 skips the wait. Images are loaded as /s00.png, /s01.png, and so on.
                    // The first one that fails to load ends the splash with startWorker(1).
                    if (GameState.tickCount >= GameState.splashTime + 3000) {
                        GameState.splashTime = tickCount;

                        try {
                            splashImage = Image.createImage("/s" + GameState.counter / 10 + GameState.counter % 10 + '.' + "png");
                            backgroundColor = palette[26];
                            ++GameState.counter;
                        } catch (Exception e) {
                            this.startWorker(1);
                        }
                    }
                    break;
                case 4:
                    this.save();
                    MainMidlet.instance.destroyApp(false);
                    break;
                case 101:
                    this.resetScriptFrame();
                    // Empty slots are refilled every tenth frame until the clip is loaded.
                    if (!GameState.clipLoaded && GameState.frameCount % 10 == 0) {
                        fillEmptySlots();
                    }

                    spawnWave: {
                        // Spawning starts only once the timer has run out and clipIds is set.
                        // While time remains, the kill count is held at 0.
                        if (this.elapsedTime > 0) {
                            Enemy.killCount = 0;
                        } else if (GameState.clipIds != null) {
                            if (!GameState.clipLoaded) {
                                this.changeMode(0);
                                // If the slots cannot be filled yet, the wave setup is skipped and
                                // retried on the next frame. clipLoaded stays false until it
                                // succeeds.
                                if (!fillEmptySlots()) {
                                    break spawnWave;
                                }

                                GameState.clipLoaded = true;
                                GameState.remainingSlots = GameState.clipIds.length;
                                GameState.clipPlaying = false;
                                GameState.nextState = 4;
                                if (MainMidlet.isUnlocked(1)) {
                                    MainMidlet.triggerSound(4);
                                }

                                if (this.animFrame == 54) {
                                    this.animFrame = 0;
                                }
                            }

                            PathNode.updateFlow();

                            // Example: screenHeight 320 and goalColumn 2 give 320 - 246 + 32 =
                            // 106.
                            final int spawnY = screenHeight - 54 - 192 + (Enemy.goalColumn << 4);
                            GameState.bossLevel += GameState.bossPhase;

                            if (GameState.bossLevel > -2 * MainMidlet.spriteInfo[1064]) {
                                GameState.nextState = 2;

                                if (!GameState.clipPlaying) {
                                    if (MainMidlet.isUnlocked(2)) {
                                        MainMidlet.triggerSound(10);
                                    }

                                    GameState.clipPlaying = true;
                                }
                            }

                            // bossLevel moves by bossPhase each frame. Slot s sits
                            // spriteInfo[1064] × s behind it and maps to a 16 px column, rounded
                            // at half a spacing. Example: spacing 32, bossLevel 100 and slot 1
                            // give (100 - 32 + 16) / 16 = 5.
                            if (GameState.bossLevel < (GameState.clipIds.length + 2) * MainMidlet.spriteInfo[1064] + GameState.screenWidth && GameState.remainingSlots > 0) {
                                for (int slot = 0; slot < GameState.clipIds.length; slot++) {
                                    if (GameState.clipIds[slot] != -1) {
                                        int focusIdx = (GameState.bossLevel - slot * MainMidlet.spriteInfo[1064] + MainMidlet.spriteInfo[1064] / 2) / 16;
                                        if (focusIdx >= 0 && focusIdx < GameState.sprites.length) {
                                            if (GameState.sprites[focusIdx] == null) {
                                                spawnSprite(9, GameState.bossLevel - slot * MainMidlet.spriteInfo[1064], spawnY, (short) 106, GameState.clipIds[slot]);
                                                // bossMaxHp becomes 1 on the first spawn only, so
                                                // focusY records the first spawn column. airborne
                                                // later tests whether any spawn happened.
                                                if (GameState.bossMaxHp != 1) {
                                                    GameState.bossMaxHp = 1;
                                                    GameState.focusY = focusIdx << 4;
                                                }

                                                GameState.clipIds[slot] = -1;
                                                --GameState.remainingSlots;
                                            } else {
                                                // An occupied column passes a share of bossHp to its
                                                // sprite, split over the slots from this one to the
                                                // end. The divisor is at least 1 because slot <
                                                // length.
                                                GameState.sprites[focusIdx].distributeLoad(
                                                        GameState.bossHp / (GameState.clipIds.length - slot));
                                            }
                                        }
                                    }
                                }
                            } else {
                                this.airborne = GameState.bossMaxHp != 1;
                                // The 30th action leads to state 120 instead of 102 once the path
                                // stalls.
                                switch (this.currentAction) {
                                case 30:
                                    if (PathNode.stalled) {
                                        this.runCommand(120);
                                    }
                                    break;
                                default:
                                    if (PathNode.stalled) {
                                        this.runCommand(102);
                                    }
                                }
                            }
                        }
                    }

                    this.tickTimer();
                    this.updateScroll();
                    if (GameState.nextState == 0) {
                        this.pauseTicks += 50;
                        this.elapsedTime -= 50;
                        // Warn once when the remaining time drops to ten seconds.
                        if (this.elapsedTime + 50 > 10000 && this.elapsedTime <= 10000) {
                            if (MainMidlet.isUnlocked(2)) {
                                MainMidlet.triggerSound(9);
                            }
                            this.showMessage(8, palette[12], 3);
                        }
                    }

                    if (this.elapsedTime < 0) {
                        this.elapsedTime = 0;
                    }

                    updateSprites();
                    if (GameState.nextState != 4 && GameState.nextState != 2 && this.subMode != 2) {
                        if (this.mode == 3 && (this.targetIndex == -2 || this.targetIndex == -3)) {
                            clearEffects();
                        } else if (this.mode == 6) {
                            clearEffects();
                        } else if (this.elapsedTime < 1000) {
                            clearEffects();
                        } else {
                            for (int effectIndex = 0; effectIndex < activeFlags.length; effectIndex++) {
                                if (activeFlags[effectIndex] != 0) {
                                    MainMidlet.updateAnim(animTable[effectIndex]);
                                }
                            }

                            // Every 70 frames a random cell may receive one of 8 effects, if it
                            // holds a sprite and the tested cell entry is -1.
                            if (GameState.frameCount % 70 == 0) {
                                int targetUnitIndex = MainMidlet.randomInt(cellData.length);
                                if (sprites[targetUnitIndex] != null && cellData[targetUnitIndex][12 - Enemy.goalColumn - 2] == -1) {
                                    addEffect(MainMidlet.randomInt(8), targetUnitIndex);
                                }
                            }
                        }
                    } else {
                        clearEffects();
                    }

                    this.updateState();
                    this.updateParticles();
                    updateShake();
                    this.running2 = false;
                    break;
                case 102:
                    if (this.currentCount == this.menuCursor) {
                        this.changeMode(7);
                        this.runCommand(103);
                    }

                    this.resetScriptFrame();
                    this.tickTimer();
                    this.updateScroll();
                    updateSprites();
                    this.updateState();
                    this.updateParticles();
                    updateShake();
                    this.running2 = false;
                    break;
                case 103:
                    this.updateState();
                    updateShake();
                    // The state moves on once floorY reaches 0. The branch follows airborne.
                    if (this.floorY == 0) {
                        if (this.airborne) {
                            this.runCommand(110);
                        } else {
                            this.runCommand(113);
                        }
                    }
                    break;
                case 110:
                case 111:
                case 112:
                    this.resetScriptFrame();
                    this.tickTimer();
                    this.updateState();
                    // The state advances when the count matches or the checkpoint distance is
                    // reached. Both counters reset first, so the next state starts from zero.
                    if (this.currentCount == this.menuCursor || this.checkpoint == this.distance2) {
                        this.menuCursor = 0;
                        this.currentCount = 0;
                        this.runCommand(this.state + 1);
                    }
                    break;
                case 113:
                    this.updateState();
                    break;
                case 120:
                case 121:
                case 122:
                case 123:
                    updateSprites();
                    this.updateParticles();
                    updateShake();
                    this.tickTimer();
                    // The 120 to 123 states force mode 4 and turn hints back on every frame.
                    this.changeMode(4);
                    this.hintsOn = true;
                    break;
                default:
                    break;
                }
            }

            if (MainMidlet.directMode) {
                MainMidlet.playQueued();
            }

            // A long gap between frames means the app was suspended: pause the game.
            long idleTime;
            // A gap of over 2500 ms between frames is taken as a suspension, and the game pauses.
            // The timestamp is only checked after the first frame.
            if (this.lastTickTime > 0L && !paused && this.state != -2 && (idleTime = System.currentTimeMillis() - this.lastTickTime) > 2500L) {
                paused = true;
                this.resetMenu();
            }

            this.lastTickTime = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            // Keep at least 50 ms between frames.
            long frameTime;
            // Frames are padded to at least 50 ms. A slower frame is not made up.
            if ((frameTime = System.currentTimeMillis() - lastFrameTime) < 50L) {
                try {
                    Thread.sleep(50L - frameTime);
                } catch (Exception e) {
                }
            }

            lastFrameTime = System.currentTimeMillis();
        }

        // On leaving the loop, groups still marked just-pressed are demoted to held, so no press
        // is reported a second time.
        for (int keyIndex = 0; keyIndex < entryCount; ++keyIndex) {
            byte[] key = keyTable[keyIndex];
            int shapeKeyIndex = findKeyIndex(key[0]);
            if (shapeIndex[shapeKeyIndex] == 5) {
                shapeIndex[shapeKeyIndex] = 10;
            }
        }
    }
}
