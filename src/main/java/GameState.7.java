import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas implements Runnable {
    private static GameResources resources;
    static GameSession session = null;
    static boolean loaded = false;
    static boolean running = false;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] palette;
    static Font[] fontList;
    static boolean ready = false;
    static String[] texts = null;
    private long nextTickTime = -1L;
    int lastKey = -1;
    private int lastKeyTime = 0;
    private static int draggingState = 0;
    static boolean isPaused = false;
    public static int currentTime = 0;
    public static int frameCount = 0;
    private boolean paused = false;
    private static int scrollX;
    private static int barOffset;
    private boolean timerVisible = false;
    private static short selectedStage = -1;
    private short[] inventorySprites = new short[64];
    private short[] inventoryFrames = new short[64];
    private byte[] inventoryAvailable = new byte[64];
    private short[] inventoryUnitTypes = new short[64];
    private short[] inventoryCosts = new short[64];
    private int inventoryCount = 0;
    private int itemCursor = 0;
    private int inventoryX = 0;
    // 状态: 0 无人操作, 1 召唤防御塔, 2 查看, 3 点中英雄, 4 使用魔法, 5 选择防御塔, 6 手动控制英雄, 7 暂停
    private int mode = 0;
    private int hintMode = 0;
    private int cursorX = 80;
    private int cursorY = 80;
    private int selectedType = -1;
    private int buttonSlide = 0;
    private short primaryButton = 0;
    private int buttonSlideY = 0;
    private short secondaryButton = 0;
    private int cursorSpeedX = 0;
    private int cursorSpeedY = 0;
    private int cursorStepX = 0;
    private int cursorStepY = 0;
    private boolean keyHeldX = false;
    private boolean keyHeldY = false;
    private short goldAnimFrame = 0;
    private boolean showCursor = true;
    private boolean showStatusBar = true;
    private boolean placementValid = false;
    private short leftIcon = -1;
    private short rightIcon = -1;
    private int pauseBarY = screenHeight;
    private String hintText = null;
    private int hintScrollX = 0;
    private int hintTime = 0;
    private int inventoryBaseX = 0;
    private float scale = 0.0F;
    private int tutorialStep = 0;
    private static int verticalShift;
    private short[] cloudSprites = new short[5];
    private short[] cloudX = new short[5];
    private short[] cloudY = new short[5];
    private short cloudAreaWidth;
    private short cloudAreaHeight;
    int timerTotal = 0;
    int timerRemaining = 0;
    int gold = 0;
    private int displayedGold = 0;

    /**
     * Draws the overlay for the current mode. Mode 0 draws only the letterbox bars and mode 7
     * draws the pause screen. All other modes share the bottom panel, soft keys, status bar and
     * cursor.
     */
    private void drawHud(Graphics graphics) {
        switch (mode) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, barOffset + verticalShift);
                // The top bar is barOffset + verticalShift tall and the bottom bar 54 - barOffset,
                // so a change in barOffset grows one bar by as much as it shrinks the other.
                graphics.fillRect(0, screenHeight - 54 + barOffset + verticalShift, screenWidth, 54 - barOffset);
                return;
            case 7:
                prepareArea(screenWidth, screenHeight);
                fillTiles(graphics, 129, 0, pauseBarY, screenWidth, screenHeight);
                fillTiles(graphics, 128, 0, pauseBarY, screenWidth, pauseBarY + 1);
                drawDivider(graphics, 0, pauseBarY + 5);
                fillTiles(graphics, 128, 0, screenHeight - GameResources.spriteInfo[1285], screenWidth, screenHeight);
                // Icons stay hidden for 1000 ms after a press of key 113 or 103.
                if (lastKey != 113 && lastKey != 103 || currentTime - lastKeyTime > 1000) {
                    if (leftIcon != -1) {
                        GameResources.drawSprite(graphics, GameResources.spriteInfo[1274] + 2, screenHeight, 127, leftIcon);
                    }
                    if (rightIcon != -1) {
                        GameResources.drawSprite(graphics, screenWidth - (GameResources.spriteInfo[1274] << 1) - 2,
                                screenHeight, 127, rightIcon);
                        return;
                    }
                }
                break;
            default:
                {
                    prepareArea(screenWidth, 49);
                    switch (mode) {
                        case 0:
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                            fillTiles(graphics, 129, 0, screenHeight - 54 + GameResources.spriteInfo[1285], screenWidth,
                                    screenHeight);
                            fillTiles(graphics, 128, 0, screenHeight - 54, screenWidth, screenHeight - 54 + 1);
                            drawDivider(graphics, 0, screenHeight - 54 + 5);
                        // Modes 1, 2, 3 and 5 draw the panel background and then fall through.
                        // Modes 4 and 6 skip it.
                        default:
                            {
                                graphics.setColor(palette[5]);
                                int barY = screenHeight - 42 - 4;
                                switch (mode) {
                                    case 1:
                                        if (inventoryCount > 0) {
                                            graphics.fillRect(screenWidth / 2 - 21 + inventoryX + inventoryBaseX
                                                    + itemCursor * 52 + 2, barY + 2, 38, 38);
                                        }
                                    // Mode 1 falls through after the highlight, so the slots are
                                    // drawn over it.
                                    default:
                                        // 物品栏: 当前项向右
                                        for (int slot = itemCursor; slot < inventoryCount; slot++) {
                                            int offset = slot - itemCursor;
                                            // Slots are 52 px apart. The current slot is centred
                                            // once settled, because inventoryBaseX is then
                                            // -itemCursor * 52, and inventoryX is the slide still
                                            // left to run. Stops at the first slot past the right
                                            // edge.
                                            int slotX = screenWidth / 2 - 21 + inventoryX + offset * 52 + inventoryBaseX
                                                    + itemCursor * 52;
                                            if (slotX > screenWidth) {
                                                break;
                                            }
                                            graphics.drawRect(slotX, barY, 41, 41);
                                            GameResources.drawSprite(graphics,
                                                    slotX + (42 - GameResources.spriteInfo[inventorySprites[slot] * 10 + 4]) / 2,
                                                    barY + (42 - GameResources.spriteInfo[inventorySprites[slot] * 10 + 5]) / 2,
                                                    inventorySprites[slot], inventoryFrames[slot]);
                                            // Unavailable items get corner sprite 133 at the top
                                            // left and 134 at the bottom right.
                                            if (inventoryAvailable[slot] == 0) {
                                                GameResources.drawSprite(graphics, slotX, barY, 133, 0);
                                                GameResources.drawSprite(graphics, slotX + 42, barY + 42, 134, 0);
                                            }
                                        }
                                        // 物品栏: 当前项向左
                                        for (int slot = itemCursor - 1; slot >= 0; slot--) {
                                            int offset = itemCursor - slot;
                                            int slotX = screenWidth / 2 - 21 + inventoryX - offset * 52 + inventoryBaseX
                                                    + itemCursor * 52;
                                            // Stops once a slot is wholly past the left edge, that
                                            // is, left of -42.
                                            if (slotX < -42) {
                                                break;
                                            }
                                            graphics.drawRect(slotX, barY, 41, 41);
                                            GameResources.drawSprite(graphics,
                                                    slotX + (42 - GameResources.spriteInfo[inventorySprites[slot] * 10 + 4]) / 2,
                                                    barY + (42 - GameResources.spriteInfo[inventorySprites[slot] * 10 + 5]) / 2,
                                                    inventorySprites[slot], inventoryFrames[slot]);
                                            if (inventoryAvailable[slot] == 0) {
                                                GameResources.drawSprite(graphics, slotX, barY, 133, 0);
                                                GameResources.drawSprite(graphics, slotX + 42, barY + 42, 134, 0);
                                            }
                                        }
                                        break;
                                    case 4:
                                    case 6:
                                        drawSkillPanel(graphics);
                                        break;
                                }
                                if (mode == 1) {
                                    if (itemCursor > 0) {
                                        int arrowX = screenWidth / 2 + inventoryX - 21 + inventoryBaseX + itemCursor * 52;
                                        // The arrow frame changes while the strip still has more
                                        // than 10 px to slide.
                                        if (inventoryX < -10) {
                                            GameResources.drawSprite(graphics, arrowX, barY + 21, 139, 16388);
                                        } else {
                                            GameResources.drawSprite(graphics, arrowX, barY + 21, 139, 16385);
                                        }
                                    }
                                    if (itemCursor < inventoryCount - 1) {
                                        int arrowX = screenWidth / 2 + inventoryX + 21 + inventoryBaseX + itemCursor * 52;
                                        if (inventoryX > 10) {
                                            GameResources.drawSprite(graphics, arrowX, barY + 21, 139, 16396);
                                        } else {
                                            GameResources.drawSprite(graphics, arrowX, barY + 21, 139, 16395);
                                        }
                                    }
                                    // 滚动提示文字
                                    if (inventorySprites.length != 0) {
                                        if (currentTime - hintTime > 1000) {
                                            switch (hintMode) {
                                                case 1:
                                                    {
                                                        short unitType = inventoryUnitTypes[itemCursor];
                                                        if (UnitTypes.stats[unitType][8] >= 0) {
                                                            hintText = GameResources.getText(
                                                                    UnitTypes.nameIds[UnitTypes.stats[unitType][8]]);
                                                        } else if ((UnitTypes.stats[unitType][0] & 7) == 2) {
                                                            hintText = GameResources.getText(131);
                                                        } else {
                                                            switch (selectedStage) {
                                                                case 10:
                                                                    hintText = GameResources.getText(128);
                                                                    break;
                                                                case 13:
                                                                    hintText = GameResources.getText(129);
                                                                    break;
                                                                default:
                                                                    hintText = GameResources.getText(130);
                                                                    break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                case 2:
                                                    if (inventorySprites.length > 0) {
                                                        if (itemCursor == 0) {
                                                            hintText = GameResources.getText(122);
                                                        } else {
                                                            hintText = GameResources.getText(121);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            Font font = fontList[3];
                                            int textHeight = GameResources.fontHeight(3);
                                            // The hint scrolls left 3 px per frame in a window
                                            // over the middle half of the screen. It stops being
                                            // drawn once its right end has left the window.
                                            // Example: screenWidth 240 and a 90 px text give a
                                            // window of 60 to 180, and the text is gone after (180
                                            // + 30) / 3 = 70 frames.
                                            if (hintScrollX > screenWidth / 4 - font.stringWidth(hintText)) {
                                                graphics.setColor(palette[5]);
                                                graphics.drawLine(screenWidth / 4 - 1, screenHeight - textHeight - 2,
                                                        screenWidth / 4 - 1, screenHeight);
                                                graphics.drawLine(screenWidth / 4 * 3, screenHeight - textHeight - 2,
                                                        screenWidth / 4 * 3, screenHeight);
                                                graphics.setClip(screenWidth / 4, 0, screenWidth - 2 * (screenWidth / 4),
                                                        screenHeight);
                                                graphics.setFont(font);
                                                graphics.setColor(palette[3]);
                                                // Anchor 36 is BOTTOM | LEFT. The copy drawn first,
                                                // one pixel down and right, acts as a shadow.
                                                graphics.drawString(hintText, hintScrollX + 1, screenHeight, 36);
                                                graphics.setColor(palette[12]);
                                                graphics.drawString(hintText, hintScrollX, screenHeight - 1, 36);
                                                hintScrollX -= 3;
                                                // Restores the full clip for everything drawn after
                                                // the hint.
                                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                            }
                                        } else {
                                            // Until 1000 ms after hintTime, the hint waits at the
                                            // right edge of the window.
                                            hintScrollX = screenWidth / 4 * 3;
                                        }
                                    }
                                    // 价格气泡
                                    if (inventoryX == 0) {
                                        GameResources.drawSprite(graphics,
                                                screenWidth / 2 + GameResources.spriteInfo[1404] / 2 - 2,
                                                screenHeight - 54 - GameResources.spriteInfo[1405] / 2, 140, 0);
                                        drawNumber(graphics,
                                                screenWidth / 2 + GameResources.spriteInfo[1404] / 2
                                                        - GameResources.spriteInfo[1434] / 4 - 2,
                                                screenHeight - 54 - GameResources.spriteInfo[1405] / 2,
                                                inventoryCosts[itemCursor]);
                                    }
                                }
                                break;
                            }
                    }
                    GameResources.drawSprite(graphics, 0, 0, 130, 1);
                    GameResources.drawSprite(graphics, screenWidth - GameResources.spriteInfo[1304], 0, 130, 0);
                    // 软键按钮
                    if (secondaryButton != -1) {
                        GameResources.drawSprite(graphics, 5 + GameResources.spriteInfo[1324] - buttonSlide,
                                screenHeight + GameResources.spriteInfo[1325] - buttonSlideY, 132, secondaryButton);
                        if (primaryButton == -1) {
                            GameResources.drawSprite(graphics,
                                    screenWidth - 5 - 2 * GameResources.spriteInfo[1324] + buttonSlide,
                                    screenHeight + GameResources.spriteInfo[1325] - buttonSlideY, 132, 16388);
                        }
                    }
                    if (primaryButton != -1) {
                        // Frame 16385 is hidden on tutorial step 53 while the timer is visible.
                        if (primaryButton != 16385 || tutorialStep != 53 || !timerVisible) {
                            GameResources.drawSprite(graphics, 5 - buttonSlide, screenHeight + buttonSlide, 132,
                                    primaryButton);
                        }
                        // The right soft key slides with buttonSlide only when it is the sole
                        // button.
                        if (secondaryButton == -1) {
                            GameResources.drawSprite(graphics,
                                    screenWidth - 5 - GameResources.spriteInfo[1324] + buttonSlide,
                                    screenHeight + buttonSlide, 132, 16388);
                        } else {
                            GameResources.drawSprite(graphics, screenWidth - 5 - GameResources.spriteInfo[1324],
                                    screenHeight, 132, 16388);
                        }
                    }
                    drawOverlay(graphics);
                    // 状态栏与倒计时条
                    if (showStatusBar) {
                        GameResources.drawSprite(graphics, 5, 5, 145, 0);
                        GameResources.drawSprite(graphics, 5 + GameResources.spriteInfo[1454], 5, 146, 0);
                        GameResources.drawSprite(graphics,
                                5 + GameResources.spriteInfo[1454] + GameResources.spriteInfo[1464], 5, 147, 0);
                        int elapsed;
                        // The division needs timerTotal to be nonzero, and elapsed is assigned
                        // only when it is. The bar appears once more than 1000 ms have elapsed, or
                        // at once when timerVisible is set.
                        if (timerTotal != 0 && ((elapsed = timerTotal - timerRemaining) > 1000 || timerVisible)) {
                            // Full length is sprite 146's width plus 10. Example: width 60, total
                            // 30000 and remaining 12000 give 70 * 18000 / 30000 = 42 px.
                            int barWidth = (GameResources.spriteInfo[1464] + 10) * elapsed / timerTotal;
                            GameResources.drawSprite(graphics, 5, 5, 149, 0);
                            // Steps by sprite 150's width, which must be positive for this loop to
                            // end.
                            for (int x = 0; x < barWidth; x += GameResources.spriteInfo[1504]) {
                                GameResources.drawSprite(graphics, x + 5, 5, 150, 0);
                            }
                            GameResources.drawSprite(graphics, barWidth + 5, 5, 151, 0);
                        }
                    }
                    if (mode != 4) {
                        // 光标
                        if (showCursor) {
                            int offsetX = 0;
                            int offsetY = 0;
                            if (mode == 3) {
                                switch (selectedType) {
                                    case -3:
                                        // For -3 and -2 the sprite is centred on the cursor, and
                                        // the marker below is shifted by the same half size.
                                        offsetX = GameResources.spriteInfo[1384] / 2;
                                        offsetY = GameResources.spriteInfo[1385] / 2;
                                        GameResources.drawSprite(graphics, cursorX - offsetX, cursorY - offsetY, 138, 0);
                                        break;
                                    case -2:
                                        offsetX = GameResources.spriteInfo[1374] / 2;
                                        offsetY = GameResources.spriteInfo[1375] / 2;
                                        GameResources.drawSprite(graphics, cursorX - offsetX, cursorY - offsetY, 137, 0);
                                        break;
                                    default:
                                        {
                                            short anchorX = UnitTypes.stats[selectedType][5];
                                            short anchorY = UnitTypes.stats[selectedType][6];
                                            // -32768 marks a type with no frame of its own, and
                                            // frame 0 is drawn instead.
                                            if (UnitTypes.stats[selectedType][3] != -32768) {
                                                GameResources.drawSprite(graphics, cursorX - anchorX, cursorY - anchorY,
                                                        UnitTypes.stats[selectedType][1], UnitTypes.stats[selectedType][3]);
                                            } else {
                                                GameResources.drawSprite(graphics, cursorX - anchorX, cursorY - anchorY,
                                                        UnitTypes.stats[selectedType][1], 0);
                                            }
                                            if (placementValid) {
                                                UnitTypes.drawRange(graphics, selectedType, cursorX, cursorY,
                                                        frameCount % 20 < 3 ? 16777215 : 9437184);
                                            }
                                            // 取最下方的格子, 同一行取最右
                                            int cellX = 0;
                                            int cellY = Integer.MIN_VALUE;
                                            for (int k = 0; k < UnitTypes.ranges[selectedType].length; k += 2) {
                                                if (cellY < UnitTypes.ranges[selectedType][k + 1]) {
                                                    cellX = UnitTypes.ranges[selectedType][k];
                                                    cellY = UnitTypes.ranges[selectedType][k + 1];
                                                } else if (cellY == UnitTypes.ranges[selectedType][k + 1]) {
                                                    cellX = Math.max(cellX, UnitTypes.ranges[selectedType][k]);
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
                                    GameResources.drawSprite(graphics, cursorX, cursorY, 131, 16392);
                                    return;
                                case 3:
                                    if (placementValid) {
                                        GameResources.drawSprite(graphics, cursorX + offsetX, cursorY + offsetY, 131, 16393);
                                        return;
                                    }
                                    GameResources.drawSprite(graphics, cursorX + offsetX, cursorY + offsetY, 131, 16394);
                                    return;
                                case 5:
                                case 6:
                                    // Modes 5 and 6 draw the marker at a fixed spot over the
                                    // status bar instead of at the cursor.
                                    GameResources.drawSprite(graphics, 15, 13, 131, 16393);
                                    GameResources.drawSprite(graphics, 11, 12, 148, 0);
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

    /**
     * Per-frame animation: cloud drift, slide decay, gold counting, and cursor grid snapping with
     * its entry into the item bar.
     */
    private void updateEffects() {
        // Computed before inventoryX decays below, so the clouds move half as far as the item
        // strip does this frame, in the same direction. Example: inventoryX 100 decays to 80, so
        // the clouds step -(100 - 80) / 2 = -10.
        int cloudStepX = -(inventoryX - inventoryX * 80 / 100) / 2;
        int driftY = 0;
        // 云朵飘动, 移出范围后回收
        for (int idx = 0; idx < 5; idx++) {
            if (cloudSprites[idx] != -1) {
                cloudX[idx] += cloudStepX;
                cloudY[idx] += driftY;
                // A cloud is recycled once it is wholly past the left edge or beyond
                // cloudAreaWidth on the right.
                if (cloudX[idx] < -GameResources.spriteInfo[cloudSprites[idx] * 10 + 4]) {
                    cloudSprites[idx] = -1;
                } else if (cloudX[idx] > cloudAreaWidth) {
                    cloudSprites[idx] = -1;
                }
            }
        }
        for (int idx = 0; idx < 5; idx++) {
            if (cloudSprites[idx] == -1) {
                // Free cloud slots refill in the same frame with sprite 152 plus random(5). A new
                // cloud starts just off the left or right edge at a random height, which may begin
                // partly above the area.
                cloudSprites[idx] = (short) (152 + GameResources.random(5));
                cloudX[idx] = (short) (GameResources.randomBoolean()
                        ? -GameResources.spriteInfo[cloudSprites[idx] * 10 + 4] : (int) cloudAreaWidth);
                cloudY[idx] = (short) GameResources.random(-GameResources.spriteInfo[cloudSprites[idx] * 10 + 5],
                        cloudAreaHeight);
            }
        }
        // Each decay keeps 80 percent and truncates toward zero, so the value always reaches 0:
        // 100, 80, 64, ... and 1 * 80 / 100 is 0.
        inventoryX = inventoryX * 80 / 100;
        // The same 80 percent decay, written as << 3 then / 10.
        buttonSlide = (buttonSlide << 3) / 10;
        buttonSlideY = (buttonSlideY << 3) / 10;
        pauseBarY = pauseBarY * 80 / 100;
        // 金币数字逐渐追上实际值
        int goldDiff;
        if ((goldDiff = gold - displayedGold) != 0) {
            if (frameCount % 4 == 0) {
                goldAnimFrame++;
                goldAnimFrame %= 4;
            }
            // Closes 5 percent of the gap per frame. Truncation makes gaps under 20 shrink by one
            // per frame and a gap of 1 vanish, so displayedGold always lands on gold. Example: a
            // gap of 1000 leaves 950. The product overflows for gaps beyond about 22 million.
            int remaining = goldDiff * 95 / 100;
            displayedGold = gold - remaining;
        } else if (goldAnimFrame != 0 && frameCount % 4 == 0) {
            goldAnimFrame++;
            goldAnimFrame %= 4;
        }
        if (mode != 0 && draggingState == 0) {
            // 光标对齐到16像素网格
            if (!keyHeldX) {
                if (cursorStepX <= 4 && cursorStepX > 0) {
                    // A short tap (step 1 to 4) jumps straight to the next column. Columns follow
                    // world tiles, shifted by scrollX % 16. Example: scrollX 5, cursorX 40 gives
                    // (45 / 16) * 16 - 5 = 27, so a right tap lands on 43.
                    cursorX = ((cursorX + scrollX % 16) / 16 << 4) - scrollX % 16 + 16;
                    cursorStepX = 0;
                } else if (cursorStepX >= -4 && cursorStepX < 0) {
                    cursorX = ((cursorX + scrollX % 16) / 16 << 4) - scrollX % 16 - 16;
                    cursorStepX = 0;
                } else {
                    cursorStepX = 0;
                    // After a longer press the cursor keeps gliding at its speed to the next
                    // column in its direction of travel and stops exactly on it. Speed is zeroed
                    // only once aligned.
                    int gridX = ((cursorX + scrollX % 16) / 16 << 4) - scrollX % 16;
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
                // While a key is held, steps beyond 4 switch to a fixed glide of 8 px per frame.
                // Shorter steps keep the current speed.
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
                if (selectedType == -2) {
                    // Placement tests use world x (screen x plus scrollX). Type -2 only needs a
                    // free tile, and -3 is always accepted.
                    placementValid = TileMap.isFree(cursorX + scrollX, cursorY);
                } else if (selectedType != -3) {
                    // Units are checked in field coordinates. Here y is measured from the top of
                    // the 192 px field, whose bottom edge is at screenHeight - 54.
                    placementValid = UnitTypes.canPlace(selectedType, cursorX + scrollX,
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
                if (inventoryCount > 0) {
                    setMode(1);
                    int distance = screenWidth / 2 - cursorX;
                    // Picks the slot nearest the cursor, rounding by half a slot (21 of 52 px).
                    // Example: screenWidth 240 and cursorX 30 give distance 90, and (90 + 21) / 52
                    // = 2 slots to the left.
                    int slots = (distance + sign(distance) * 21) / 52;
                    int target;
                    if ((target = clamp(itemCursor - slots, 0, inventoryCount - 1)) != itemCursor) {
                        // The strip is offset by the jump, so the new slot starts where it was
                        // drawn and slides to the centre as inventoryX decays. inventoryBaseX
                        // cancels itemCursor * 52 in the drawing code.
                        inventoryX -= slots * 52;
                        inventoryBaseX = -target * 52;
                    }
                    itemCursor = target;
                    // Clears pending steps and speeds so the grid snap does not carry the last
                    // move into the item bar.
                    cursorStepY = 0;
                    cursorStepX = 0;
                    cursorSpeedY = 0;
                    cursorSpeedX = 0;
                } else {
                    // With no items to pick, the cursor cannot go below the field.
                    cursorY = screenHeight - 54;
                }
            }
            // In mode 2, a cursor over the status bar (sprites 145 to 147 side by side, inset 2
            // px) switches to mode 6.
            if (mode == 2 && 5 < cursorX
                    && 5 + (GameResources.spriteInfo[1464] + GameResources.spriteInfo[1454]
                            + GameResources.spriteInfo[1474]) - 2 > cursorX
                    && 5 < cursorY && 5 + GameResources.spriteInfo[1455] - 2 > cursorY) {
                setMode(6);
            }
        }
    }
}
