import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

    private static HG engine;
    static MoreGamesPanel moreGamesPanel = null;
    static boolean started = false;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static Font[] fonts;
    private static int previousValue = Integer.MIN_VALUE;
    static Image bufferImage = null;
    private static int keyState = 0;
    static boolean stopped = false;
    public static int frameCounter = 0;
    private boolean firstPaint = true;
    private boolean ready = false;
    private static int scrollX;
    private static int scrollMin;
    private static int scrollMax;
    private static int baseIndex;
    private static int currentIndex;
    private String[] messageLines;
    private int messageDuration;
    private int messageTimer;
    private int messageColor;
    /**
     * These are parallel arrays indexed by list slot, with room for 64 slots.
     */
    private short[] itemSprites = new short[64];
    private short[] itemFrames = new short[64];
    private byte[] itemStates = new byte[64];
    private short[] itemIds = new short[64];
    private short[] itemCosts = new short[64];
    private int itemCount = 0;
    private int selectedItem = 0;
    private int savedSelection = 0;
    private int listOffset = 0;
    private int mode = 0;
    private int previousMode = 0;
    private int category = 0;
    private int cursorX = 80;
    private int cursorY = 80;
    private int selectedType = -1;
    private int cursorTimer = 0;
    private short cursorSprite = 0;
    private int cursorFrames = 0;
    private short previousCursorSprite = 0;
    private int repeatX = 0;
    private int repeatY = 0;
    private int moveX = 0;
    private int moveY = 0;
    private boolean movingX = false;
    private boolean movingY = false;
    private short moneyFrame = 0;
    private boolean hudVisible = true;
    private boolean panelVisible = true;
    private boolean inputEnabled = true;
    private boolean placementValid = false;
    private Object[] textBox;
    private int[] textStyle;
    private int panelHeight;
    private int returnMode = 0;
    private short leftSoftKey = -1;
    private short rightSoftKey = -1;
    private boolean dialogActive = false;
    /**
     * screenHeight is read when the instance is created. Later changes do not update this field
     * until mode 7 resets it.
     */
    private int panelTop = screenHeight;
    private int lastActionFrame = 0;
    private int scrollOffset = 0;
    private boolean dragging = false;
    private boolean dragMoved = false;
    private int tutorialStep = 0;
    int pendingAction = 0;
    private int lastAction = 0;
    int money = 0;
    private int moneyDisplay = 0;

    // Rebuilds the item list for a category; the negated current category only refreshes it.
    private void setCategory(int newCategory) {
        if (newCategory == this.category) {
            return;
        }
        // Passing the negated current category keeps the category and the selection and only
        // re-reads the affordability states after money changes. A real change swaps selectedItem
        // with savedSelection, so each category keeps its own selection.
        if (newCategory != -this.category) {
            this.category = newCategory;
            int swap = this.selectedItem;
            this.selectedItem = this.savedSelection;
            this.savedSelection = swap;
        }
        switch (this.category) {
            case 1:
                this.itemCount = 0;
                for (int i = 0; i < Enemy.defs.length; i++) {
                    // 3072 equals 0xc00, so only definitions with both bits of that mask set are
                    // listed. The slot arrays hold 64 entries, so at most 64 may match.
                    if ((Enemy.defs[i][0] & 0xc00) == 3072) {
                        this.itemSprites[this.itemCount] = Enemy.defs[i][1];
                        this.itemFrames[this.itemCount] = (short) Math.max(0, Enemy.defs[i][3]);
                        // A negative cost index means the fixed cost of 200. The same expression
                        // is used when placing and when charging, and all three must agree.
                        this.itemCosts[this.itemCount] = Enemy.defs[i][8] >= 0 ? Enemy.costs[Enemy.defs[i][8]][0] : (short) 200;
                        // State -1 marks an affordable placeable entry and 0 an unaffordable one.
                        // handleInput only acts on -1, -2 and -3.
                        if (this.money >= this.itemCosts[this.itemCount]) {
                            this.itemStates[this.itemCount] = -1;
                        } else {
                            this.itemStates[this.itemCount] = 0;
                        }
                        this.itemIds[this.itemCount] = (short) i;
                        this.itemCount++;
                    }
                }
                break;
            case 2:
                // Only this category clears all 64 slots. Category 1 overwrites the first
                // itemCount slots and leaves the rest as they were.
                for (int i = 0; i < 64; i++) {
                    this.itemSprites[i] = -1;
                    this.itemStates[i] = 0;
                }
                this.itemCount = 2;
                this.itemSprites[0] = 135;
                this.itemFrames[0] = 0;
                // Tool entries store their own id (-2 or -3) as the state when affordable, so
                // handleInput can copy the id straight into selectedType.
                this.itemStates[0] = (byte) (this.money >= 200 ? -2 : 0);
                this.itemIds[0] = -2;
                this.itemCosts[0] = 200;
                this.itemSprites[1] = 136;
                this.itemFrames[1] = 0;
                this.itemStates[1] = (byte) (this.money >= 350 ? -3 : 0);
                this.itemIds[1] = -3;
                this.itemCosts[1] = 350;
                break;
            default:
                break;
        }
        // An empty list resets the selection to the first slot.
        if (this.itemCount == 0) {
            this.selectedItem = 0;
        }
    }

    private void setCursorSprite(int i) {
        if (this.cursorSprite == i) {
            return;
        }
        // Keeps the old sprite and starts a timer so the change can be shown over several frames.
        // Setting the same sprite again does nothing.
        this.previousCursorSprite = this.cursorSprite;
        this.cursorFrames = HG.spriteInfo[1325];
        this.cursorSprite = (short) i;
        this.cursorTimer = HG.spriteInfo[1324] + 5;
    }

    private void changeMode(int newMode) {
        this.lastActionFrame = frameCounter;
        switch (newMode) {
            case 3:
                // Clears the enemy selection, then shares mode 1's cursor sprite.
                Enemy.clearSelection();
                // falls through
            case 1:
                setCursorSprite(16384);
                break;
            case 2:
                setCursorSprite(16385);
                break;
            case 4:
            case 5:
            case 6:
                setCursorSprite(-1);
                break;
            default:
                break;
        }
        // previousMode is what a dialog in mode 4 returns to when returnMode is negative.
        this.previousMode = this.mode;
        this.mode = newMode;
        // The mode is already updated here, so buildPanel(7) in case 6 sees mode 6 and uses the
        // 54-pixel minimum height.
        switch (this.mode) {
            case 0:
                currentIndex = baseIndex;
                break;
            case 1:
                // The clamp keeps the offset between the last slot and the first. The division
                // rounds to the nearest slot: offset -78 gives 104 / 52 = 2, and offset -77 gives
                // 103 / 52 = 1.
                this.scrollOffset = clamp(this.scrollOffset, -((this.itemCount - 1) * 52), 0);
                this.selectedItem = -(this.scrollOffset - 26) / 52;
                if (this.tutorialStep == 49) {
                    this.tutorialStep = 0;
                    return;
                }
                break;
            case 2:
            case 3:
                if (this.cursorY > screenHeight - 54) {
                    this.cursorX = screenWidth / 2 + this.listOffset;
                    this.cursorY -= 16;
                }
                snapCursor();
                return;
            case 4:
                this.leftSoftKey = 16384;
                this.rightSoftKey = -1;
                return;
            case 6:
                buildPanel(7);
                this.leftSoftKey = 16384;
                this.rightSoftKey = 16385;
                snapCursor();
                return;
            case 7:
                this.panelTop = screenHeight;
                this.leftSoftKey = 16384;
                this.rightSoftKey = -1;
                return;
            default:
                break;
        }
    }

    private void finishPlacement() {
        if (this.dragging) {
            snapCursor();
        }
        this.dragging = false;
        this.dragMoved = false;
    }

    // Maps an x coordinate to an item slot of the list (slots are 52 pixels wide).
    private int indexAt(int x, boolean clampToList) {
        // The shift binds looser than the minus, so this is (screenWidth - 42) / 2. With
        // screenWidth 240 and no offsets, start is 99: x 150 gives slot 0 and x 151 gives slot 1.
        int start = (screenWidth - 42 >> 1) + this.scrollOffset + this.listOffset;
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
            // Shapes are stored as (column, row) pairs. This finds the largest column on the
            // lowest row, and each column is 16 pixels wide.
            for (int i = 0; i < Enemy.shapes[type].length; i += 2) {
                if (maxRow < Enemy.shapes[type][i + 1]) {
                    maxColumn = Enemy.shapes[type][i];
                    maxRow = Enemy.shapes[type][i + 1];
                } else if (maxRow == Enemy.shapes[type][i + 1]) {
                    maxColumn = Math.max(maxColumn, Enemy.shapes[type][i]);
                }
            }
            int shapeWidth = maxColumn << 4;
            left = this.cursorX - Enemy.defs[type][5] - 5;
            top = this.cursorY - Enemy.defs[type][6] - 5;
            width = Math.max(shapeWidth + HG.spriteInfo[1314] + HG.regionData[67] + Enemy.defs[type][5], HG.spriteInfo[Enemy.defs[type][1] * 10 + 4]) + 10;
            height = Enemy.defs[type][6] + HG.spriteInfo[1315] + HG.regionData[68] + 10;
        }
        // Both edges are inclusive. The box is padded by 5 pixels on every side.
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
                    scrollX -= 15;
                }
                if (isKeyActive(30)) {
                    scrollX += 15;
                }
                if (this.textBox != null) {
                    if (isKeyActive(20)) {
                        scrollText(this.textBox, 0, 2);
                    } else if (isKeyActive(15)) {
                        scrollText(this.textBox, 0, -2);
                    } else {
                        scrollText(this.textBox, 0, 0);
                    }
                }
                // Both scroll keys are applied before the clamp, so holding both leaves scrollX
                // unchanged.
                scrollX = clamp(scrollX, scrollMin, scrollMax);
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
                    // Any Y is past screenHeight - 54, so changeMode(2) always moves the cursor up
                    // out of the bottom strip and centres it over the list.
                    this.cursorY = Integer.MAX_VALUE;
                    setCategory(1);
                    changeMode(2);
                }
                if (isKeyActive(36) && this.selectedItem > 0) {
                    // listOffset and scrollOffset move by opposite amounts, so their sum in
                    // indexAt stays the same.
                    this.listOffset -= 52;
                    this.selectedItem--;
                    this.lastActionFrame = frameCounter;
                    this.scrollOffset += 52;
                }
                if (isKeyActive(37) && this.selectedItem < this.itemCount - 1) {
                    this.listOffset += 52;
                    this.selectedItem++;
                    this.lastActionFrame = frameCounter;
                    this.scrollOffset -= 52;
                }
                if (isKeyActive(35) && this.itemCount > 0) {
                    switch (this.itemStates[this.selectedItem]) {
                        case -3:
                        case -2:
                            // setCategory(1) comes after changeMode(3), so the list is back on the
                            // placeable category while the tool is in use.
                            this.selectedType = this.itemIds[this.selectedItem];
                            changeMode(3);
                            setCategory(1);
                            if (this.tutorialStep == 52) {
                                this.tutorialStep = 0;
                            }
                            break;
                        case -1:
                            changeMode(3);
                            this.selectedType = this.itemIds[this.selectedItem];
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
                if (this.selectedType >= 0) {
                    if (isKeyActive(38)) {
                        this.selectedType = Enemy.findSameGroup(this.selectedType, true);
                    } else if (isKeyActive(39)) {
                        this.selectedType = Enemy.findSameGroup(this.selectedType, false);
                    }
                }
                handleMovement();
                if (isKeyActive(35)) {
                    switch (this.selectedType) {
                        case -3:
                            if (this.money >= 350) {
                                Enemy.clearSelection();
                                PathNode.clearArea(this.cursorX + scrollX, this.cursorY, true);
                                changeMode(2);
                                if (this.tutorialStep == 53) {
                                    this.tutorialStep = 0;
                                }
                                this.money -= 350;
                                // Refreshes the affordable states after the charge without
                                // swapping the selection.
                                setCategory(-this.category);
                                return;
                            }
                            break;
                        case -2:
                            // This is an assignment: placementValid keeps the result of the check
                            // as well as gating the branch.
                            if (this.placementValid = PathNode.hasNodeAt(this.cursorX + scrollX, this.cursorY)) {
                                if (this.money >= 200) {
                                    PathNode.clearArea(this.cursorX + scrollX, this.cursorY, false);
                                    changeMode(2);
                                    if (this.tutorialStep == 53) {
                                        this.tutorialStep = 0;
                                    }
                                    this.money -= 200;
                                    setCategory(-this.category);
                                }
                                if (HG.isUnlocked(2)) {
                                    HG.triggerSound(13);
                                    return;
                                }
                                break;
                            }
                            if (HG.isUnlocked(2)) {
                                HG.triggerSound(7);
                                return;
                            }
                            break;
                        default:
                            // The screen cursor becomes map coordinates: scrollX is added to x,
                            // and screenHeight - 54 - 192 is subtracted from y. With screenHeight
                            // 320 that is 74, so cursorY 100 becomes 26.
                            if (this.placementValid = Enemy.canPlace(this.selectedType, this.cursorX + scrollX, this.cursorY - (screenHeight - 54 - 192))) {
                                if (this.money >= (Enemy.defs[this.selectedType][8] >= 0 ? Enemy.costs[Enemy.defs[this.selectedType][8]][0] : (short) 200)) {
                                    Enemy placed = new Enemy(this.selectedType, this.cursorX + scrollX, this.cursorY - (screenHeight - 54 - 192), true);
                                    placed.activate();
                                    // Moves the cursor one 16-pixel cell to the right after a
                                    // placement.
                                    this.cursorX += 16;
                                    changeMode(1);
                                    if (this.tutorialStep == 51) {
                                        this.tutorialStep = 0;
                                    }
                                    this.money -= Enemy.defs[this.selectedType][8] >= 0 ? Enemy.costs[Enemy.defs[this.selectedType][8]][0] : (short) 200;
                                    setCategory(-this.category);
                                    if (HG.isUnlocked(2)) {
                                        HG.triggerSound(13);
                                    }
                                    return;
                                }
                                break;
                            }
                            if (HG.isUnlocked(2)) {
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
                    this.dialogActive = false;
                    // Key 50 also clears dialogActive. Key 45 or 35 closes the dialog without
                    // clearing it.
                    if (this.returnMode >= 0) {
                        changeMode(this.returnMode);
                    } else {
                        changeMode(this.previousMode);
                    }
                }
                if (isKeyActive(20)) {
                    scrollText(this.textBox, 0, 2);
                    return;
                }
                if (isKeyActive(15)) {
                    scrollText(this.textBox, 0, -2);
                    return;
                }
                if (keyState == 0) {
                    scrollText(this.textBox, 0, 0);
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
                    // Confirming moves the pending action into lastAction and clears it, so it is
                    // taken once.
                    this.lastAction = this.pendingAction;
                    this.pendingAction = 0;
                }
                if (isKeyActive(50)) {
                    // Clearing both sprites directly means the transition started by changeMode(2)
                    // begins from no sprite.
                    this.cursorSprite = -1;
                    this.previousCursorSprite = -1;
                    changeMode(2);
                    this.cursorY = screenHeight / 2;
                    this.cursorX = screenWidth / 2;
                    snapCursor();
                }
                if (isKeyActive(20)) {
                    scrollText(this.textBox, 0, 2);
                    return;
                }
                if (isKeyActive(15)) {
                    scrollText(this.textBox, 0, -2);
                    return;
                }
                if (keyState == 0) {
                    scrollText(this.textBox, 0, 0);
                    return;
                }
                break;
            case 7:
                if (this.textBox != null) {
                    if (isKeyActive(20)) {
                        scrollText(this.textBox, 0, 2);
                        return;
                    }
                    if (isKeyActive(15)) {
                        scrollText(this.textBox, 0, -2);
                        return;
                    }
                    if (keyState != 0) {
                        return;
                    }
                    scrollText(this.textBox, 0, 0);
                }
                return;
            default:
                break;
        }
    }

    // Accumulates cursor movement; a reversed direction restarts the count.
    private void handleMovement() {
        this.movingY = false;
        this.movingX = false;
        if (isKeyActive(25)) {
            if (this.moveX > 0) {
                // Reversing only flips the sign, so the held count keeps growing: moveX 5 with
                // left held becomes -5 and then -6.
                this.moveX = -this.moveX;
            }
            this.moveX--;
            this.movingX = true;
        }
        if (isKeyActive(30)) {
            // If left and right are both held in one frame, right is applied last and wins: -6
            // becomes 6 and then 7.
            if (this.moveX < 0) {
                this.moveX = -this.moveX;
            }
            this.moveX++;
            this.movingX = true;
        }
        if (isKeyActive(15)) {
            if (this.moveY > 0) {
                this.moveY = -this.moveY;
            }
            this.moveY--;
            this.movingY = true;
        }
        if (isKeyActive(20)) {
            if (this.moveY < 0) {
                this.moveY = -this.moveY;
            }
            this.moveY++;
            this.movingY = true;
        }
    }

    // Aligns the cursor to the 16-pixel grid of the scrolled map and keeps it on screen.
    private void snapCursor() {
        // Rounds to the nearest multiple of 16, then shifts by the scroll phase so the cursor sits
        // on the map grid rather than the screen grid. With cursorX 29 and scrollX 20: (37 / 16)
        // << 4 = 32, minus 4 gives 28.
        this.cursorX = ((this.cursorX + 8) / 16 << 4) - scrollX % 16;
        // The vertical grid is anchored at screenHeight - 54, not at 0. With screenHeight 320 the
        // phase is 266 % 16 = 10, which is over 8, so the step below moves the cursor back up 16.
        this.cursorY = ((this.cursorY + 8) / 16 << 4) + (screenHeight - 54) % 16;
        if (scrollX % 16 > 8) {
            this.cursorX += 16;
        }
        if ((screenHeight - 54) % 16 > 8) {
            this.cursorY -= 16;
        }
        this.cursorY = clamp(this.cursorY, 0, screenHeight);
        // Both loops move in whole cells, so grid alignment is kept while cursorX is brought into
        // 20..screenWidth - 20.
        while (this.cursorX < 20) {
            this.cursorX += 16;
        }
        while (this.cursorX > screenWidth - 20) {
            this.cursorX -= 16;
        }
        // Clearing the move and repeat counters makes a held key start from zero after a snap.
        this.moveY = 0;
        this.moveX = 0;
        this.repeatY = 0;
        this.repeatX = 0;
    }

    private void paintPanel(Graphics g) {
        fillTiles(g, 129, 0, screenHeight - HG.spriteInfo[1285] - this.panelHeight - 10 - 4, screenWidth, screenHeight - HG.spriteInfo[1285]);
        if (this.mode != 7) {
            fillTiles(g, 128, 0, screenHeight - HG.spriteInfo[1285] - this.panelHeight - 10 - 4, screenWidth, screenHeight - HG.spriteInfo[1285] - this.panelHeight - 10 - 4 + 1);
        }
        fillTiles(g, 128, 0, screenHeight - HG.spriteInfo[1285], screenWidth, screenHeight);
        if (this.leftSoftKey != -1) {
            HG.drawSprite(g, HG.spriteInfo[1274] + 2, screenHeight, 127, this.leftSoftKey);
        }
        if (this.rightSoftKey != -1) {
            HG.drawSprite(g, screenWidth - (HG.spriteInfo[1274] << 1) - 2, screenHeight, 127, this.rightSoftKey);
        }
        // The field is read once, so the whole paint uses one buffer even if buildPanel replaces
        // textBox meanwhile. textBox must be set before this runs.
        Object[] box = this.textBox;
        int top = screenHeight - HG.spriteInfo[1285] - this.panelHeight - 4;
        synchronized (box) {
            int[] state = (int[]) box[0];
            // Judging by use, slots 2 and 3 are the view size, 4 and 5 the scroll position, 6 and
            // 7 the step added each paint, and 8 and 9 the content size. Empty content is skipped,
            // which also keeps the modulo below from dividing by zero.
            if (state[8] != 0 && state[9] != 0) {
                Vector lines = (Vector) box[1];
                Vector styles = (Vector) box[2];
                state[4] += state[6];
                state[5] += state[7];
                if ((state[0] & 2) == 2) {
                    // wrapping text box
                    state[4] %= state[8];
                    state[5] %= state[9];
                    // Java's % keeps the sign of the dividend. With a content width of 100, -3
                    // stays -3 and is then lifted to 97.
                    if (state[4] < 0) {
                        state[4] += state[8];
                    }
                    if (state[5] < 0) {
                        state[5] += state[9];
                    }
                } else {
                    // Without wrapping, the scroll stays between 0 and content size minus view
                    // size.
                    state[4] = clamp(state[4], 0, state[8] - state[2]);
                    state[5] = clamp(state[5], 0, state[9] - state[3]);
                }
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                int clipWidth = g.getClipWidth();
                // Draws inside the intersection of the current clip and the text box. The clip is
                // restored after the loop.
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
                        // Lines that end above the view only advance lineY.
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
                                        // If all content fits, no arrow is drawn, so centred and
                                        // right-aligned text can use the full width.
                                        if (state[5] <= 0 && state[3] >= state[9] - state[5]) {
                                            drawX = left + width / 2;
                                        } else {
                                            drawX = left + (width - arrowWidth) / 2;
                                        }
                                        // 17, 24 and 20 equal Graphics HCENTER|TOP, RIGHT|TOP and
                                        // LEFT|TOP.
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
                            // Stops at the first line that passes the bottom of the view.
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
        // The last digit is dropped: 1234 is drawn as 123, with the rightmost digit ending one
        // pixel left of x. The do-while loop draws 0 as "0" for values 0 to 9, and negative values
        // draw nothing.
        int rest = value / 10;
        int step = HG.spriteInfo[1434] + 1;
        int offset = 1;
        do {
            HG.drawSprite(g, x - offset, y, 143, rest % 10);
            rest /= 10;
            offset += step;
        } while (rest > 0);
    }

    private final void paintHud(Graphics g) {
        if (!this.hudVisible) {
            return;
        }
        if (this.mode != 7) {
            HG.drawSprite(g, screenWidth - 5, 5, 141, 0);
            HG.drawSprite(g, screenWidth - 5, 5, 142, this.moneyFrame);
            paintNumber(g, screenWidth - 5 - HG.spriteInfo[1424], 5, this.moneyDisplay);
            return;
        }
        HG.drawSprite(g, screenWidth / 2 + HG.spriteInfo[1414] / 2, screenHeight / 2 + 6, 141, 0);
        HG.drawSprite(g, screenWidth / 2 + HG.spriteInfo[1414] / 2, screenHeight / 2 + 6, 142, this.moneyFrame);
        paintNumber(g, screenWidth / 2 + HG.spriteInfo[1414] / 2 - HG.spriteInfo[1424], screenHeight / 2 + 6, this.moneyDisplay);
    }

    private final void paintMessage(Graphics g) {
        if (this.messageLines != null && this.messageTimer < this.messageDuration) {
            if (this.messageLines.length == 1) {
                HG.drawText(g, screenWidth / 2, screenHeight / 2, this.messageLines[0], 7, 33, 3, this.messageColor, 0);
                return;
            }
            for (int i = 0; i < this.messageLines.length; i++) {
                // Lines are stacked upward so the last one sits at the screen centre. With three
                // lines the offsets are -2, -1 and 0 font heights.
                HG.drawText(g, screenWidth / 2, screenHeight / 2 + (i - (this.messageLines.length - 1)) * HG.getFontHeight(7), this.messageLines[i], 7, 33, 3, this.messageColor, 0);
            }
        }
    }

    private synchronized void buildPanel(int i) {
        this.textBox = createTextBuffer(screenWidth - 4, 40, 0, 127);
        setText(this.textBox, HG.getString(i), this.textStyle);
        int[] state = (int[]) this.textBox[0];
        if (this.mode != 7) {
            // The panel is at least 54 minus the sprite height, at most about half the screen, and
            // otherwise as tall as the text. The view height is set to match, so longer text
            // scrolls.
            this.panelHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1), Math.max(54 - HG.spriteInfo[1285], state[9]));
        } else {
            // Mode 7 uses a smaller minimum of 27.
            this.panelHeight = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1), Math.max(27 - HG.spriteInfo[1285], state[9]));
        }
        state[3] = this.panelHeight;
    }
}
