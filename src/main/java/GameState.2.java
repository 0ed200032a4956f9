import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
    private static HG engine;
    static MoreGamesPanel moreGamesPanel = null;
    static boolean paused = false;
    static boolean globalFlag = false;
    private static long timeStamp;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] colors;
    /**
     * Integer.MIN_VALUE is the value a press in state 3 writes back.
     */
    private static int splashTimer = Integer.MIN_VALUE;
    static Image cachedImage = null;
    static boolean inputLocked = false;
    static boolean exitRequested = false;
    int state = -1;
    private static int idleTicks = 0;
    private static int hitBoxCount = 0;
    static boolean optionFlag = false;
    private static int[][] hitBoxes = null;
    private static int[][] activeHitBoxes = null;
    private static byte[][] entries;
    private static int entryCount;
    /**
     * Per-key counters, one slot per mapped key: a press sets hold to 20 and release to 0, and a
     * release sets release to 10.
     */
    private static byte[] keyHold = new byte[20];
    private static byte[] keyRelease = new byte[20];
    short[] textBoxes = new short[100];
    private short[] textEffects = new short[50];
    public static int frameTick = 0;
    public static int auxCounter = 0;
    private boolean localFlag = false;
    static int savedValue;
    private byte[] itemTypes = new byte[64];
    private short[] itemIds = new short[64];
    private int itemCount = 0;
    private int selectedItem = 0;
    private int scrollOffset = 0;
    private int mode = 0;
    private int subMode = 0;
    private int cursorX = 80;
    private int cursorY = 80;
    private int placingId = -1;
    private short cursorSprite = 0;
    private boolean visible = true;
    private boolean pauseButtonEnabled = true;
    private boolean touchEnabled = true;
    private Object[] messageParts;
    private int messageHeight;
    private int selectTime = 0;
    private boolean menuButtonEnabled = true;
    /**
     * Taps at or below this y fall in the item toolbar.
     */
    private static int toolbarTop = 210;
    private int scrollShift = 0;
    private boolean dragSelected = false;
    private float animPhase = 0.0F;
    private int tutorialStep = 0;

    /**
     * Routes a tap or release to the same handlers the keys use. It returns true only when the
     * menu is open and a press lands on a soft key; every other path returns false.
     */
    private boolean handlePointer(int x, int y, boolean pressed) {
        boolean handled = false;
        if (paused) {
            if (pressed) {
                act();
            }
        } else if (state == 3) {
            if (pressed) {
                splashTimer = Integer.MIN_VALUE;
            }
        } else if (state == 6 && moreGamesPanel != null && !HG.menuOpen && pressed) {
            moreGamesPanel.pointerPressed(x, y);
        } else {
            boolean softKeyHit;
            if (HG.menuOpen) {
                int keyWidth = HG.spriteInfo[1274] + 20;
                int keyHeight = HG.spriteInfo[1275] + 10;
                int leftX = HG.spriteInfo[1274] + 2 - 10;
                int rightX = screenWidth - HG.spriteInfo[1274] - keyWidth - 2 + 10;
                // Soft key rectangles use strict bounds and sit flush with the bottom edge. The
                // left key is 10 px wider than its sprite allows on each side.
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
                    // On screen 5, a press in the 30 x 30 top-left corner acts as KEY_STAR.
                    if (pressed && HG.currentScreen == 5 && x <= 30 && y <= 30) {
                        keyPressed(42);
                    } else {
                        int selectedIndex;
                        if ((selectedIndex = findHitBox(x, y)) >= 0) {
                            short hi = (short) (activeHitBoxes[selectedIndex][2] >> 16);
                            if (pressed) {
                                // A second tap on the selected entry activates it
                                if (HG.selectedIndex == hi) {
                                    keyPressed(-5);
                                } else {
                                    HG.selectedIndex = hi;
                                }
                            }
                        }
                    }
                    softKeyHit = false;
                }
            } else {
                switch (state) {
                    case 101:
                    case 113:
                    case 120:
                    case 121:
                    case 122:
                    case 123:
                        {
                            if (touchEnabled) {
                                // Pause button in the top-left corner
                                if (pauseButtonEnabled && x <= HG.spriteInfo[1454] && y <= HG.spriteInfo[1455]
                                        && mode != 4) {
                                    if (pressed) {
                                        paused = true;
                                        resetMenu();
                                    }
                                    break;
                                }
                                if (menuButtonEnabled && x >= 5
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
                                        // In mode 2 the left soft key is inert while cursorSprite
                                        // is -1.
                                        leftKeyEnabled = cursorSprite != -1;
                                        break;
                                    case 4:
                                        {
                                            keyWidth = HG.spriteInfo[1274] + 20;
                                            keyHeight = HG.spriteInfo[1275] + 10;
                                            leftMargin = HG.spriteInfo[1274] + 2 - 10;
                                            rightMargin = screenWidth - HG.spriteInfo[1274] - keyWidth - 2 + 10;
                                            // In mode 4 the message box sits above the bottom
                                            // sprite strip. A press inside it counts as the left
                                            // soft key, and messageHit stops the same press also
                                            // reaching the soft keys below.
                                            int messageTop = screenHeight - HG.spriteInfo[1285] - messageHeight - 4;
                                            int messageWidth = screenWidth - 4;
                                            if (messageParts != null && x > 2 && x < messageWidth + 2 && y > messageTop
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
                                            // On release in mode 1, a release above the toolbar
                                            // places at the release point. Otherwise the drag mark
                                            // is cleared before the toolbar check can set it
                                            // again.
                                            if (!pressed) {
                                                if (y < toolbarTop) {
                                                    cursorX = x;
                                                    cursorY = y;
                                                    finishPlacement();
                                                    setMode(1);
                                                    changeMode(2);
                                                    break;
                                                }
                                                dragSelected = false;
                                            }
                                            // Toolbar row below toolbarTop
                                            if (y >= toolbarTop && itemCount > 0) {
                                                int previous = selectedItem;
                                                int index;
                                                if ((index = indexAt(x, false)) < 0 || index >= itemCount) {
                                                    break;
                                                }
                                                // A release that changed the selection set
                                                // dragSelected, so the next press on the toolbar
                                                // only clears the mark instead of acting.
                                                if (pressed && dragSelected) {
                                                    dragSelected = false;
                                                    break;
                                                }
                                                if (selectedItem != index) {
                                                    selectTime = frameTick;
                                                    // Each toolbar slot is 52 px wide. scrollShift and
                                                    // scrollOffset move by the same amount in opposite
                                                    // directions; moving from item 1 to item 4 gives
                                                    // distance 3, so scrollShift drops by 156 and
                                                    // scrollOffset rises by 156.
                                                    int distance = Math.abs(selectedItem - index);
                                                    selectedItem = index;
                                                    if (previous > selectedItem) {
                                                        scrollShift += distance * 52;
                                                        scrollOffset -= distance * 52;
                                                    } else {
                                                        scrollShift -= distance * 52;
                                                        scrollOffset += distance * 52;
                                                    }
                                                    if (!pressed) {
                                                        dragSelected = true;
                                                    }
                                                    break;
                                                }
                                            }
                                            // A press reaches here only if it is above the toolbar
                                            // or on the item already selected, so the first press
                                            // on a new item only selects it.
                                            if (pressed) {
                                                if (y < toolbarTop) {
                                                    cursorX = x;
                                                    cursorY = y;
                                                    finishPlacement();
                                                    setMode(1);
                                                    changeMode(2);
                                                    break;
                                                }
                                                if (itemCount > 0) {
                                                    // Types -3 and -2 also call setMode(1); type -1 does
                                                    // not. Each clears only its own tutorial step.
                                                    switch (itemTypes[selectedItem]) {
                                                        case -3:
                                                        case -2:
                                                            placingId = itemIds[selectedItem];
                                                            changeMode(3);
                                                            setMode(1);
                                                            if (tutorialStep == 52) {
                                                                tutorialStep = 0;
                                                            }
                                                            break;
                                                        case -1:
                                                            changeMode(3);
                                                            placingId = itemIds[selectedItem];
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
                                            if (y < toolbarTop) {
                                                if (!pressed) {
                                                    cursorX = x;
                                                    cursorY = y;
                                                }
                                                break;
                                            }
                                            // && binds before ||, so while tutorialStep is 53 the
                                            // toolbar responds only in subMode 2; at any other
                                            // step it always responds.
                                            if (subMode == 2 && tutorialStep == 53 || tutorialStep != 53) {
                                                // This acts on press and release alike, and the
                                                // index is used without the range check that mode 1
                                                // applies.
                                                int index = indexAt(x, true);
                                                int distance = Math.abs(selectedItem - index);
                                                if (selectedItem > index) {
                                                    scrollShift += distance * 52;
                                                    scrollOffset -= distance * 52;
                                                } else {
                                                    scrollShift -= distance * 52;
                                                    scrollOffset += distance * 52;
                                                }
                                                selectedItem = index;
                                                changeMode(1);
                                                idleTicks = 0;
                                            }
                                            break;
                                        case 3:
                                            if (y >= toolbarTop) {
                                                // Under tutorial step 53 this is blocked only in
                                                // subMode 1.
                                                if (subMode != 1 && tutorialStep == 53 || tutorialStep != 53) {
                                                    int index = indexAt(x, true);
                                                    int distance = Math.abs(selectedItem - index);
                                                    if (selectedItem > index) {
                                                        scrollShift += distance * 52;
                                                        scrollOffset -= distance * 52;
                                                    } else {
                                                        scrollShift -= distance * 52;
                                                        scrollOffset += distance * 52;
                                                    }
                                                    selectedItem = index;
                                                    changeMode(1);
                                                    idleTicks = 0;
                                                }
                                                break;
                                            }
                                            // A press above the toolbar confirms placement through
                                            // the select key, and only where canPlaceAt accepts
                                            // the spot.
                                            if (pressed && mode == 3 && canPlaceAt(x, y, placingId)) {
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
                        // In state 102 any press acts as the select key.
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
        // The table always holds 35 slots; it is reallocated only when it is missing or a
        // different size.
        if (hitBoxes == null || hitBoxes.length != 35) {
            hitBoxes = new int[35][3];
        }
        if (hitBoxes != null) {
            int length = hitBoxes.length;
            while (--length >= 0) {
                // Writing -1 sets both id and type to -1. findHitBox skips any box whose type half
                // is negative, so this clears every slot.
                hitBoxes[length][2] = -1;
            }
        }
        hitBoxCount = 0;
        // findHitBox reads activeHitBoxes, so this must run before the first tap is routed or the
        // lookup has no array.
        activeHitBoxes = hitBoxes;
    }

    // Each hit box packs y:x, height:width and id:type into three ints
    static boolean addHitBox(int x, int y, int width, int height, int unused, int id) {
        // Returns false once 35 boxes have been added since the last reset.
        if (hitBoxes != null && hitBoxes.length > hitBoxCount) {
            // Coordinates are cut to 16 bits each; the low half is masked so a negative x does not
            // smear its sign bits into y. For example, x=10, y=20 packs to 0x0014000A. Readers
            // undo the packing by casting back to short.
            hitBoxes[hitBoxCount][0] = (short) y << 16 & ~0xffff | (short) x & 0xffff;
            hitBoxes[hitBoxCount][1] = (short) height << 16 & ~0xffff | (short) width & 0xffff;
            // The low half, the type, is always 0 here, so every added box counts as a menu box in
            // findHitBox and scrolls with the menu.
            hitBoxes[hitBoxCount][2] = (short) id << 16 & ~0xffff;
            hitBoxCount++;
            return true;
        }
        return false;
    }

    private static int findHitBox(int x, int y) {
        int length = activeHitBoxes.length;
        // Scans from the last added box down, so a later box wins where boxes overlap. Edges are
        // inclusive on all four sides.
        while (--length >= 0) {
            if ((short) activeHitBoxes[length][2] >= 0) {
                short left = (short) activeHitBoxes[length][0];
                int top = (short) (activeHitBoxes[length][0] >> 16);
                short width = (short) activeHitBoxes[length][1];
                short height = (short) (activeHitBoxes[length][1] >> 16);
                // Type 0 boxes scroll with the menu
                if ((short) activeHitBoxes[length][2] == 0) {
                    // While the menu is open, a menu box moves down by menuScrollY -
                    // menuScrollBaseY, matching the scrolled drawing.
                    top -= HG.menuOpen ? -(HG.menuScrollY - HG.menuScrollBaseY) : 0;
                }
                if (x >= left && x <= left + width && y >= top && y <= top + height) {
                    return length;
                }
            }
        }
        return -1;
    }

    protected final void keyPressed(int i) {
        if (inputLocked) {
            return;
        }
        // After an exit request, any key press or release ends the app.
        if (exitRequested) {
            engine.destroyApp(false);
            return;
        }
        // Marking every slot released first means only the newest key counts as held.
        releaseAllKeys();
        int slot = -1;
        switch (i) {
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
            // Slots 5 to 14 take Canvas.KEY_NUM0 to KEY_NUM9 (codes 48 to 57). Slot 15 takes
            // KEY_POUND (35) and slot 16 takes KEY_STAR (42).
            keyHold[slot] = 20;
            keyRelease[slot] = 0;
        }
    }

    /**
     * Repeats are ignored, so holding a key does not refresh its keyHold count.
     */
    protected final void keyRepeated(int i) {}

    protected final void keyReleased(int i) {
        if (inputLocked) {
            return;
        }
        if (exitRequested) {
            engine.destroyApp(false);
            return;
        }
        // A release only sets the timer; keyHold is left for the game loop to read.
        switch (i) {
            case -7:
                keyRelease[17] = 10;
                return;
            case -6:
                keyRelease[18] = 10;
                break;
            case -5:
                keyRelease[4] = 10;
                return;
            case -4:
                keyRelease[2] = 10;
                return;
            case -3:
                keyRelease[1] = 10;
                return;
            case -2:
                keyRelease[3] = 10;
                return;
            case -1:
                keyRelease[0] = 10;
                return;
            case 35:
                keyRelease[15] = 10;
                return;
            case 42:
                keyRelease[16] = 10;
                return;
            case 48:
                keyRelease[5] = 10;
                return;
            case 49:
                keyRelease[6] = 10;
                return;
            case 50:
                keyRelease[7] = 10;
                return;
            case 51:
                keyRelease[8] = 10;
                return;
            case 52:
                keyRelease[9] = 10;
                return;
            case 53:
                keyRelease[10] = 10;
                return;
            case 54:
                keyRelease[11] = 10;
                return;
            case 55:
                keyRelease[12] = 10;
                return;
            case 56:
                keyRelease[13] = 10;
                return;
            case 57:
                keyRelease[14] = 10;
                return;
            default:
                break;
        }
    }

    private static void releaseAllKeys() {
        for (int i = 0; i < 20; i++) {
            keyRelease[i] = 10;
        }
    }

    private static int findEntry(int id) {
        int found = -1;
        for (int i = entryCount - 1; i >= 0; i--) {
            // Ids are compared with a byte, so an id outside -128..127 never matches. The scan
            // goes newest first and returns -1 when entryCount is 0.
            if (id == entries[i][0]) {
                found = i;
                break;
            }
        }
        return found;
    }

    static boolean isEntryComplete(int id) {
        boolean complete = false;
        int index;
        // shapeIndex runs parallel to entries. Value 5 is always complete; value 10 is complete
        // only when entry[1] is 15.
        if ((index = findEntry(id)) >= 0 && !(complete = shapeIndex[index] == 5)) {
            byte[] entry = entries[index];
            if (shapeIndex[index] == 10) {
                complete = entry[1] == 15;
            }
        }
        return complete;
    }

    private static void resetShapeIndex() {
        int length = shapeIndex.length;
        for (int i = 0; i < length; i++) {
            shapeIndex[i] = 0;
        }
    }

    private void drawText(String text, int x, int y, int box, Graphics graphics) {
        // Each box uses 10 shorts: 0 to 3 hold the clip rectangle, 4 the flags, 5 a set marker,
        // and 6 to 9 the bounding rectangle. With 100 shorts, boxes 0 to 9 fit.
        short flags = textBoxes[box * 10 + 4];
        short clipX = textBoxes[box * 10];
        short clipY = textBoxes[box * 10 + 1];
        int clipWidth = textBoxes[box * 10 + 2];
        int clipHeight = textBoxes[box * 10 + 3];
        // Flag 0x100 limits the clip to the bounding rectangle, 0x80 draws an outline, and 0x200
        // draws a drop shadow.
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
            // Only the right and bottom overhang is trimmed from the width and height.
            if (right > boundRight) {
                clipWidth -= right - boundRight;
            }
            if (bottom > boundBottom) {
                clipHeight -= bottom - boundBottom;
            }
        }
        // The clip is left set after drawing; callers that need another clip must set it again.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        y += 2;
        int color = graphics.getColor();
        int edgeColor = colors[14];
        if (shadowed) {
            // With both flags set the outline wins, but it is drawn in the shadow colour.
            edgeColor = colors[15];
        }
        if (outlined) {
            graphics.setColor(edgeColor);
            // Anchor 20 is Graphics.TOP | LEFT. The eight offset copies form a one-pixel outline
            // under the main text.
            graphics.drawString(text, x + 1, y + 1, 20);
            graphics.drawString(text, x + 1, y, 20);
            graphics.drawString(text, x + 1, y - 1, 20);
            graphics.drawString(text, x, y + 1, 20);
            graphics.drawString(text, x, y - 1, 20);
            graphics.drawString(text, x - 1, y + 1, 20);
            graphics.drawString(text, x - 1, y, 20);
            graphics.drawString(text, x - 1, y - 1, 20);
        } else if (shadowed) {
            graphics.setColor(edgeColor);
            graphics.drawString(text, x + 1, y + 1, 20);
        }
        // Restores the caller's colour before the main pass, so the colour set on entry is also
        // the colour on exit.
        graphics.setColor(color);
        graphics.drawString(text, x, y, 20);
    }

    public final void setTextClip(int box, int x, int y, int width, int height) {
        // These bounds take effect only when the box flags include 0x100.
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
        // Slot 5 marks the box as set.
        textBoxes[box * 10 + 5] = 1;
    }

    public final void setTextEffect(int index, int value, int unused) {
        // Each effect takes 5 shorts, so 50 shorts hold effects 0 to 9. Setting a value zeroes its
        // two counters.
        textEffects[index * 5] = (short) value;
        textEffects[index * 5 + 1] = 0;
        textEffects[index * 5 + 2] = 0;
    }

    public final void resetTextEffectTimers(int index, int unused) {
        // Slots 3 and 4 restart at 20.
        textEffects[index * 5 + 3] = 20;
        textEffects[index * 5 + 4] = 20;
    }
}
