import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that shows the landscape and quit message, the pause screen and the per-state
 * painting. It also draws text items. The item tables hold 10 items: 100/10 flag shorts, 50/5 data
 * shorts and 10 counters, so an item index must stay in 0..9.
 */
public final class GameState extends Canvas implements Runnable {

    private static HG midlet;
    static MoreGamesPanel activeScreen = null;
    static boolean paused = false;
    static boolean busy = false;
    static Thread thread = null;
    static int screenWidth = 0, screenHeight = 0;
    static int[] palette;
    static Font[] fonts;
    static int[] fontSizes;          // per font: text x offset in the low byte, y offset in the next byte
    static Image splashImage = null;
    static int backgroundColor = 0;
    private static int timer = 0;
    static boolean flagC3 = false;
    static boolean quitRequested = false;
    static String[] labels = null;

    int state = -1;
    private int idleTicks = 0;
    static boolean dirty = false;
    private static int[][] hitBoxes = null;
    // 10 shorts per item: 0=x, 1=y, 2=width, 3=height, 4=flags, 5=visible
    short[] itemFlags = new short[100];
    // 5 shorts per item: 0=horizontal speed, 1=vertical speed, 2=scroll offset,
    // 3=delay enabled, 4=delay countdown
    private short[] itemData = new short[50];
    private short[] counters = new short[10];
    private String[] labels2 = new String[1];
    public static int tickCount = 0;
    private boolean firstRun = true;
    private boolean running2 = false;
    private boolean frameToggle = false;
    private boolean halfFrameToggle = false;
    private String pendingText = null;
    int subState = 0;
    private boolean hudVisible = false;

    // =================================================================
    //  RENDERING
    // =================================================================

    public final void drawText(String label, int x, int y, Graphics g) {
        String[] tokens = null;
        // Despite the names, x is the item index and y is the font index into fonts and fontSizes,
        // not coordinates.
        final int idx = x;

        if (itemFlags[idx * 10 + 5] != 1) {
            return;
        }

        // Word-wrap if flag 0x20 is set
        boolean needWrap = (itemFlags[idx * 10 + 4] & 0x20) == 32;
        Font f = fonts[y];

        if (needWrap) {
            tokens = HG.wrapText(label, f, itemFlags[idx * 10 + 2], 0);
        } else {
            // The unwrapped case reuses the single shared slot in labels2, so tokens from an
            // earlier call are overwritten and nothing is allocated per frame.
            String[] single = labels2;
            single[0] = label;
            tokens = single;
        }

        // Re-check active
        if (itemFlags[idx * 10 + 5] != 1) {
            return;
        }

        // --- Frame / border ---
        short flags = itemFlags[idx * 10 + 4];
        short boxX = itemFlags[idx * 10];
        int boxY = itemFlags[idx * 10 + 1];
        short boxW = itemFlags[idx * 10 + 2];
        short boxH = itemFlags[idx * 10 + 3];
        Font font = fonts[y];
        int lineH = HG.getFontAscent(y);
        if ((flags & 8) == 8)
            boxY += (boxH - lineH) / 2;
        int textH = tokens.length * lineH;
        int textW = font.stringWidth(tokens[0]);

        boolean alignLeft = (flags & 1) == 1;
        boolean alignRight = (flags & 2) == 2;
        boolean alignCenter = (flags & 0x04) == 4;

        boolean autoScroll = (flags & 0x10) == 16;
        boolean isClipped = (flags & 0x0040) == 64;

        int posX = 0;
        int posY = 0;
        boolean needsScroll = itemData[idx * 5] != 0;
        short speed = itemData[idx * 5];
        short visiblePx = itemData[idx * 5 + 1];

        boolean hasClip = false;
        int repeatW = -1;

        if (!isClipped) {
            if (autoScroll) {
                // Once the absolute scroll offset reaches textW - boxW + 20, a second copy is
                // drawn repeatW px to the right, leaving a 20 px gap. With textW 150 and boxW 100
                // that happens at 70, and repeatW is 170.
                int redMark = textW - boxW + 20;
                int threshold = itemData[idx * 5 + 2];
                if (threshold < 0) threshold = -threshold;
                if (textW > boxW) {
                    hasClip = true;
                    // The delay countdown only drops while the delay is enabled and the countdown
                    // is not negative. Both the width and height branches can decrement it in the
                    // same frame.
                    if (itemData[idx * 5 + 3] > 0 && itemData[idx * 5 + 4] >= 0)
                        itemData[idx * 5 + 4]--;
                    if (threshold >= redMark)
                        repeatW = textW + 20;
                } else if (visiblePx == 0) {
                    itemData[idx * 5 + 2] = 0;
                }
                if (textH > boxH) {
                    hasClip = true;
                    if (itemData[idx * 5 + 3] > 0 && itemData[idx * 5 + 4] >= 0)
                        itemData[idx * 5 + 4]--;
                    if (textH <= threshold)
                        itemData[idx * 5 + 2] = boxH;
                } else if (speed == 0) {
                    itemData[idx * 5 + 2] = 0;
                }
            }
        } else if (autoScroll) {
            if (textW > boxW) hasClip = true;
            else if (visiblePx == 0) {
                itemData[idx * 5 + 2] = 0;
            }
            if (textH > boxH) hasClip = true;
            else if (speed == 0) {
                itemData[idx * 5 + 2] = 0;
            }
        }

        // Bouncing mode: keep the offset inside the box and record which edge was hit
        if (isClipped && hasClip) {
            short offset = itemData[idx * 5 + 2];
            int remain = boxH - textH;
            counters[idx] = 0;
            if (offset < remain) {
                itemData[idx * 5 + 2] = (short) remain;
                counters[idx] = 1;
            }
            if (offset > 0) {
                itemData[idx * 5 + 2] = 0;
                counters[idx] = 2;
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
                // Subtraction binds tighter than >>, so this is (boxW - lw) / 2 rounded down. With
                // boxW 100 and lw 41 that is 29. Text wider than the box would start left of the
                // box, so posX is clamped to its left edge.
                posX = boxX + (boxW - lw >> 1);
                if (posX < itemFlags[idx * 10])
                    posX = itemFlags[idx * 10];
            }
            posY = boxY;

            // A nonzero horizontal speed applies the offset to x; otherwise the same offset slot
            // moves the text along y.
            if (needsScroll) {
                speed = itemData[idx * 5];
                if (speed != 0) {
                    posX += itemData[idx * 5 + 2];
                    // When the repeated copy has scrolled past the left edge, the offset wraps
                    // back to 0 so the loop is seamless.
                    if (lw > boxW &&
                            posX + repeatW <= itemFlags[idx * 10] &&
                            repeatW != -1) {
                        itemData[idx * 5 + 2] = 0;
                    }
                }
            } else {
                posY += itemData[idx * 5 + 2];
            }
            // fontSizes packs two signed offsets, and the byte casts sign-extend them. For example
            // 0x03FE gives x -2 and y +3.
            posX += (byte) fontSizes[y];
            posY += (byte) (fontSizes[y] >> 8);
            drawOutlinedText(tokens[i], posX, posY + i * lineH, idx, g);

            if (repeatW > 0) {
                drawOutlinedText(tokens[i], posX + repeatW, posY + i * lineH, idx, g);
            }
        }

        if (hasClip) {
            font.stringWidth(tokens[0]);
            // The offset advances only in non-bouncing mode after the delay has run out. It uses
            // the horizontal speed when set, else the vertical speed.
            if (!isClipped && itemData[idx * 5 + 4] <= 0) {
                if (speed != 0) {
                    itemData[idx * 5 + 2] += speed;
                    return;
                }
                itemData[idx * 5 + 2] += visiblePx;
            }
        }
    }

    // =================================================================
    //  ORIENTATION CHECK
    // =================================================================

    private static void checkDisplaySize(int w, int h, boolean force) {
        // Wider than tall counts as landscape. The constructor passes force, which sets
        // quitRequested; afterwards landscape only sets flagC3, and only while no quit is pending.
        if (w > h) {
            if (force) quitRequested = true;
            else if (!quitRequested) flagC3 = true;

            if (labels == null) {
                String text;
                if (quitRequested) {
                    text = HG.getString(220);
                } else {
                    text = HG.getString(219);
                }
                // An empty string leaves labels null, so paint keeps retrying the wrap until text
                // is available.
                if (!text.equals("")) {
                    labels = HG.wrapText(text, fonts[3], screenWidth - 10, 0);
                }
            }
            if (labels != null && !quitRequested) {
                midlet.pauseApp();
            }
        } else {
            // labels is kept, so a later landscape switch reuses the already wrapped message.
            if (!quitRequested) flagC3 = false;
        }
    }

    // =================================================================
    //  CONSTRUCTOR
    // =================================================================

    public GameState(HG midlet) {
        // Any failure is swallowed, so screenWidth and screenHeight can stay 0.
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
        // here also calls resetMenu when no quit is pending.
        if (flagC3 || quitRequested) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.setFont(fonts[3]);
            if (labels != null) {
                int numLines = labels.length;
                int lineH = HG.getFontAscent(3) + 2;
                // Centers the line block vertically. With screenHeight 320, 3 lines and lineH 14,
                // startY = 160 - 21 = 139. Anchor 0x11 is TOP | HCENTER.
                int startY = (screenHeight >> 1) - (numLines * lineH >> 1);
                for (int i = 0; i < numLines; i++) {
                    g.drawString(labels[i], (screenWidth >> 1), startY, 0x11);
                    startY += lineH;
                }
            } else {
                try {
                    String text;
                    if (quitRequested) {
                        text = HG.getString(220);
                    } else {
                        text = HG.getString(219);
                    }
                    if (!text.equals("")) {
                        labels = HG.wrapText(text, fonts[3], screenWidth - 10, 0);
                        if (!quitRequested) resetMenu();
                    }
                } catch (Exception e2) {
                }
            }
            return;
        }

        if (paused) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(palette[3]);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Without string 213 the pause screen is dropped on this paint, and normal painting
            // resumes on the next.
            if (HG.getString(213) != null) {
                String resume = HG.getString(213) + ' ' + HG.getString(36);
                g.setFont(fonts[3]);
                g.setColor(palette[0]);
                int btnH = HG.getFontAscent(3) + Math.abs(2);
                setSprite(0, 0, screenHeight / 2 - 3 - btnH, screenWidth, btnH + Math.abs(2), 0x001C);
                drawText(HG.getString(212), 0, 3, g);
                setSprite(1, 0, screenHeight / 2 + 3 + 15, screenWidth, btnH + Math.abs(2), 0x001C);
                drawText(HG.getString(231), 1, 3, g);
            } else {
                paused = false;
            }
        } else if (HG.menuOpen) {
            HG.paintScreen(g);
        } else if (state == 6 && activeScreen != null) {
            activeScreen.paint(g);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            // frameToggle flips every paint and halfFrameToggle every second paint, giving two
            // slower blink rates.
            frameToggle = !frameToggle;
            if (frameToggle) halfFrameToggle = !halfFrameToggle;

            switch (state) {
                case -2:
                    try {
                        if (HG.langLoaded && loader != null &&
                                HG.getString(196) != null) {
                            int progVal = LoaderThread.progress;
                            // Clamped so the fill never overruns the frame. The fill is inset 2
                            // px: with barW 120 and progress 50 it is 117 * 50 / 100 = 58 px wide.
                            if (progVal > 100) progVal = 100;
                            if (splashImage != null) {
                                g.setColor(backgroundColor);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                                g.setColor(palette[3]);
                                int cx = screenWidth / 2;
                                int imageTop = screenHeight / 2 + (screenHeight >> 4) / 3;
                                int textY = imageTop + splashImage.getHeight() + (screenHeight >> 4);
                                try {
                                    if (fonts != null) {
                                        int lh = HG.getFontAscent(1);
                                        g.setFont(fonts[1]);
                                        g.drawString(HG.getString(196), cx, textY - lh, 0x11);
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
                                g.setColor(palette[3]);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                // Without a splash image, the loading text and bar appear only
                                // after 500 ticks since idleTicks.
                                if (tickCount - idleTicks > 500) {
                                    g.setColor(palette[0]);
                                    int cx = screenWidth / 2;
                                    int barY = screenHeight / 2;
                                    try {
                                        if (fonts != null) {
                                            int lh = HG.getFontAscent(1);
                                            g.setFont(fonts[1]);
                                            g.drawString(HG.getString(196), cx, barY - lh, 0x11);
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
                        // The loading state always returns here, and any drawing error just ends
                        // this paint.
                        return;
                    } catch (Exception e2) {
                        return;
                    }
                case -1:
                    break;
                case 3:
                    if (splashImage != null) {
                        g.setColor(backgroundColor);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
                    }
                    break;
                case 101:
                    if (!running2) {
                        drawScene(g);
                    }
                    break;
                case 102:
                    if (!running2) {
                        drawScene(g);
                    }
                    break;
                case 103:
                    paintBoard(g);
                    break;
                case 110:
                case 111:
                case 112:
                    paintBoard(g);
                    paintHud(g);
                    paintMessage(g);
                    break;
                case 113:
                    paintBoard(g);
                    if (hudVisible) {
                        paintHud(g);
                        if (subState == 29) {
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
                    paintBoard(g);
                    paintPanel(g);
                    paintMessage(g);
                    break;
                default:
                    g.setColor(palette[3]);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
            }
        }
    }

    /**
     * paused must be set before resetMenu so that resetMenu takes its paused branch.
     */
    public final void hideNotify() {
        paused = true;
        resetMenu();
    }

    public final void showNotify() {
    }

    /**
     * Leaving pause sets timer to 1000. Otherwise a pending busy flag is cleared together with
     * HG.menuOpen.
     */
    public static void tick() {
        clearKeyFlags();
        resetKeyTimers();
        if (paused) {
            paused = false;
            timer = 1000;
        } else if (busy) {
            busy = false;
            HG.menuOpen = false;
        }
    }

    private static LoaderThread loader;

    public final void resetMenu() {
        // In state 3 a pause is simply cancelled with no menu action.
        if (state == 3) {
            paused = false;
            return;
        }
        if (paused) {
            if (HG.isUnlocked(1) || HG.isUnlocked(2) || HG.isUnlocked(5)) {
                HG.stopAll();
            } else {
                HG.stopAll();
            }
        } else if (busy) {
            // The navigation stack is emptied before opening screen 5, so that screen becomes the
            // only entry.
            HG.navStack.removeAllElements();
            HG.openScreen(5);
            HG.menuOpen = true;
        }
    }
}
