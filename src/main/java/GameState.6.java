import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main game canvas: holds the level layers, the clouds and the actor
 * slots, loads them from the level streams and draws the scene.
 */
public final class GameState extends Canvas implements Runnable {

    private static MainMidlet engine;

    // ===== global flags =====
    static boolean paused = false;
    static boolean busy = false;
    private static long lastFrameTime;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] palette;
    static Font[] fonts;

    // ===== scene / HUD =====
    private long lastTickTime = -1L;
    static boolean dirty = false;
    public static int tickCount = 0;
    public static int frameCount = 0;
    private boolean running2 = false;

    // ===== level data =====
    /** Camera / scroll position. */
    private static int cameraX;
    private static int cameraY;
    /** Background tile indices. */
    private static byte[][] mapData;
    /** Ground strip tile layer (animated frames). */
    static byte[][] floorLayer;
    /** Items (foreground tileset indices). */
    static byte[][] itemLayer;
    /** Level tile indices, layered terrain. */
    static byte[][] cellData;
    /** One actor slot per level column. */
    static Enemy[] sprites;
    /** Cloud drift direction, set in {@link #loadLevel(DataInputStream)}. */
    private short direction;
    /** Cloud sprites data. */
    private static short[] cloudSprites;
    private static short[] cloudPositions;
    private static byte[] cloudSpeeds;

    // Layer tileset ids, set in loadLevel.
    private static short bgIndex = -1;
    private static short floorTile = -1;
    private static short cloudIndex = -1;
    private static short frontTile = -1;
    private static int cameraX2;
    private static int floorWidth;
    private static int itemWidth;
    private static int frontWidth;
    private static int scrollMaxX;
    private static int floorHeight;
    private static int itemHeight;
    static int frontHeight;

    // ===== UI state =====
    /** Mode 3 also draws the path nodes. */
    private int mode = 0;
    private boolean draggingY = false;

    private float scale = 0.0F;
    /** X position of the scrolling clip sprite row. */
    static int bossLevel;
    /** Sprite frames of the clip row, -1 = empty. */
    private static short[] clipIds;
    private static boolean clipLoaded = false;
    /** Optional extra data blocks read by loadExtra. */
    private byte[][] extraData = null;
    /** Extra scene drawing offsets. */
    private static int shakeX;
    private static int shakeY;

    // --- Animation slots (eight of them) ---
    private static byte[] activeFlags = new byte[8];       // non-zero when the slot is drawn
    private static short[][] animTable = new short[8][];   // animation data per slot
    private static short[] effectKey = new short[8];       // column of each slot

    // --- Three ground-line sprites scrolled at half camera speed ---
    private short[] hudIcons = new short[3];
    private short[] hudX = new short[3];

    // =================================================================
    // RENDERING
    // =================================================================

    private void drawScene(Graphics g) {
        // Every translate in this method is undone at step 17 in reverse order, so paintBoard and
        // paintMessage draw in screen coordinates.
        g.translate(shakeX, cameraY + shakeY);

        // 1. Sky / soil background.
        try {
            // spriteInfo holds ten entries per tileset (+1 cells per row, +4 cell width, +5 cell
            // height). So 14 and 15 are tileset 1's width and height, and 5 is tileset 0's height.
            // Tileset 0 fills the sky, and one row of tileset 1 ends on top of the ground strip.
            int skySrc = MainMidlet.spriteInfo[14];
            for (int x = 0; x < screenWidth; x += skySrc) {
                for (int y = 0; y < screenHeight - 54 - MainMidlet.spriteInfo[15] - 32; y += MainMidlet.spriteInfo[5]) {
                    MainMidlet.drawSprite(g, x, y, 0, 0);
                }
                MainMidlet.drawSprite(g, x, screenHeight - 54 - MainMidlet.spriteInfo[15] - 32, 1, 0);
            }
        } catch (Exception ee) {
        }

        // 2. Background layer, scrolled in proportion to its width.
        try {
            // Background columns scroll in proportion to the layer widths. A 50-column background
            // under a 100-column level moves at half camera speed.
            g.translate(-cameraX * mapData.length / cellData.length, 0);
            for (int i = 0; i < mapData.length; i++) {
                int tile = i << 4;
                if (tile < cameraX + screenWidth) {
                    MainMidlet.drawSprite(g, tile,
                            screenHeight - 54 - 32,
                            bgIndex, mapData[i][0]);
                }
            }
            g.translate(cameraX * mapData.length / cellData.length, 0);
        } catch (Exception ee) {
        }

        // 3. Clouds (parallax).
        try {
            // Over the whole level the clouds shift by screenWidth * 9 / 8 pixels. With
            // screenWidth 240, a 100-column (1600 px) level and cameraX 800, the shift is 800 *
            // 270 / 1600 = 135.
            int ksky = cameraX * (screenWidth + screenWidth / 8) / (cellData.length << 4);
            g.translate(-ksky, 0);
            for (int i = 0; i < cloudSprites.length; i++) {
                // Positions are kept in hundredths of a pixel.
                int sx = cloudPositions[i] / 100;
                int sy = (i << 4 << 1) + 10;
                MainMidlet.drawSprite(g, sx, sy, cloudSprites[i], 0);
            }
            g.translate(ksky, 0);
        } catch (Exception ee) {
        }

        // 4. Switch to level coordinates.
        g.translate(-cameraX, 0);

        // 5. Animated ground strip.
        try {
            // The end bound includes the partly visible last column, which can lie past the layer.
            // The resulting exception ends this step.
            for (int col = cameraX / 16; col <= (cameraX + screenWidth) / 16; col++) {
                int sx = col << 4;
                // Index 1 is the lower row and index 0 the one above it. Frames are column | row
                // << 4, so the lower row uses tileset column 1 and the upper row column 0. Each
                // cycles through rows 0 to 2 at its own rate, every 500 and every 400 ticks.
                if (floorLayer[col][1] != -1) {
                    MainMidlet.drawSprite(g, sx, screenHeight - 54 - 16,
                            floorTile, 1 + ((col + tickCount / 500) % 3 << 4));
                }
                if (floorLayer[col][0] != -1) {
                    MainMidlet.drawSprite(g, sx, screenHeight - 54 - 32,
                            floorTile, (col + tickCount / 400) % 3 << 4);
                }
            }
        } catch (Exception ee) {
        }

        // 6. Items.
        try {
            for (int col = cameraX / 16; col <= (cameraX + screenWidth) / 16; col++) {
                for (int row = 0; row < 2; row++) {
                    // Same row order as the ground strip: index 1 is drawn lowest.
                    short orig = (short) itemLayer[col][1 - row];
                    if (orig != -1) {
                        MainMidlet.drawSprite(g, col << 4,
                                screenHeight - 54 - 16 * (row + 1),
                                cloudIndex, orig);
                    }
                }
            }
        } catch (Exception ee) {
        }

        // 7. Advance the actors' sliding state.
        try {
            Enemy.advanceSliding();
        } catch (Exception ee) {
        }

        // 8. Actors behind the terrain.
        try {
            Enemy.drawRange(g, cameraX, cameraX + screenWidth);
            // last and later lastRange hand the position where one actor pass stopped to the next
            // pass, so the passes and the terrain between them must keep this order.
            int last = Enemy.drawUntilTop(g, cameraX, cameraX + screenWidth);
            // 9. Clip sprite row, if loaded.
            if (clipLoaded) {
                // The row extends left from bossLevel, with entry i at bossLevel - i times tileset
                // 106's width (spriteInfo[1064]). It is skipped once the first entry starts more
                // than one width left of x = 0.
                if (clipIds != null && bossLevel >= -MainMidlet.spriteInfo[1064]) {
                    int gy = screenHeight - 54 - 192 + (Enemy.goalColumn << 4);
                    for (int i = 0; i < clipIds.length; i++) {
                        if (clipIds[i] != -1) {
                            MainMidlet.drawSprite(g,
                                    bossLevel - i * MainMidlet.spriteInfo[1064],
                                    gy, 106, clipIds[i]);
                            // Every 5 frames, from the first sprite of the row.
                            if (i == 0 && frameCount % 5 == 0) {
                                queueSound(4,
                                        bossLevel + (MainMidlet.spriteInfo[1064] / 4) * 3,
                                        gy - MainMidlet.spriteInfo[1065]);
                            }
                        }
                    }
                }
                drawSprites(g, false);
            } else {
                // 10. Animation slots.
                try {
                    // Either the clip row or the slots are drawn, never both. Code changing
                    // activeFlags, animTable or effectKey needs this same lock for a slot to be
                    // read whole.
                    synchronized (activeFlags) {
                        for (int ci = 0; ci < activeFlags.length; ci++) {
                            if (activeFlags[ci] != 0) {
                                MainMidlet.drawAnim(g, animTable[ci],
                                        effectKey[ci] << 4,
                                        screenHeight - 54 - 192 + (Enemy.goalColumn << 4));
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
                if (col >= cellData.length)
                    break;
                // Draws from the last row, which sits on the ground line, upward. With 12 rows,
                // row 0 lands 176 pixels higher.
                for (int row = cellData[col].length - 1; row >= 0; row--) {
                    MainMidlet.drawSprite(g, col << 4,
                            screenHeight - 54 - ((cellData[col].length - row - 1) << 4),
                            frontTile, cellData[col][row]);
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
                MainMidlet.drawSprite(g,
                        hudX[i] - cameraX / 2,
                        screenHeight - 54,
                        hudIcons[i], 0);
            }
        } catch (Exception ee) {
        }

        // 17. Back to screen coordinates, then the overlays.
        g.translate(cameraX, 0);
        g.translate(-shakeX, -cameraY - shakeY);
        try {
            paintBoard(g);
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
        // A cell size of 0 would keep this loop from ending.
        for (int y = startY; y < endY; y += MainMidlet.spriteInfo[tileIndex * 10 + 5]) {
            for (int x = 0; x < width; x += MainMidlet.spriteInfo[tileIndex * 10 + 4]) {
                MainMidlet.drawSprite(g, x, y, tileIndex, 0);
            }
        }
    }

    /**
     * Reads the actor type table: per type nine shorts, then two
     * byte-pair lists.
     */
    private static void loadSpriteData(DataInputStream s) {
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
                // Index 4 stays 0; only nine of the ten fields come from the stream.
                Enemy.unitTable[i][5] = s.readShort();
                Enemy.unitTable[i][6] = s.readShort();
                Enemy.unitTable[i][7] = s.readShort();
                Enemy.unitTable[i][8] = s.readShort();
                Enemy.unitTable[i][9] = s.readShort();

                byte k1 = s.readByte();
                // Each list holds k pairs, so k1 entries take 2 * k1 bytes. A negative count
                // throws and ends the whole table load.
                Enemy.footprints[i] = new byte[k1 << 1];
                s.read(Enemy.footprints[i]);

                byte k2 = s.readByte();
                Enemy.links[i] = new byte[k2 << 1];
                s.read(Enemy.links[i]);
            }
        } catch (Exception ee) {
        }
    }

    /** Reads the actor state table: per entry fourteen shorts and one int. */
    private static void loadActorData(DataInputStream s) {
        try {
            s.readShort();
            int n = s.readShort();
            Enemy.stateTable = new short[n][];
            Enemy.indexTable = new int[n];
            for (int i = 0; i < n; i++) {
                Enemy.stateTable[i] = new short[14];
                Enemy.stateTable[i][0] = s.readShort();
                Enemy.stateTable[i][1] = s.readShort();
                Enemy.stateTable[i][2] = s.readShort();
                Enemy.stateTable[i][3] = s.readShort();
                Enemy.stateTable[i][4] = s.readShort();
                Enemy.stateTable[i][5] = s.readShort();
                Enemy.stateTable[i][6] = s.readShort();
                Enemy.stateTable[i][7] = s.readShort();
                Enemy.stateTable[i][8] = s.readShort();
                Enemy.stateTable[i][9] = s.readShort();
                Enemy.stateTable[i][10] = s.readShort();
                Enemy.stateTable[i][11] = s.readShort();
                Enemy.stateTable[i][12] = s.readShort();
                Enemy.stateTable[i][13] = s.readShort();
                Enemy.indexTable[i] = s.readInt();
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
            cameraX2 = s.readShort();
            scrollMaxX = s.readShort();
            bgIndex = s.readShort();
            mapData = readLayer(s, cameraX2, scrollMaxX);
            // Replaced by the stored height, which is the header height minus the dropped rows.
            scrollMaxX = mapData[0].length;
            floorWidth = s.readShort();
            floorHeight = s.readShort();
            floorTile = s.readShort();
            floorLayer = readLayer(s, floorWidth, floorHeight);
            floorHeight = floorLayer[0].length;
            itemWidth = s.readShort();
            itemHeight = s.readShort();
            cloudIndex = s.readShort();
            itemLayer = readLayer(s, itemWidth, itemHeight);
            itemHeight = itemLayer[0].length;
            // Turn each tile index into (column | row << 4) within the tileset.
            short cellsPerRow = MainMidlet.spriteInfo[cloudIndex * 10 + 1];
            for (int i = 0; i < itemLayer.length; i++)
                for (int j = 0; j < itemLayer[i].length; j++)
                    if (itemLayer[i][j] != -1)
                        itemLayer[i][j] = (byte) ((itemLayer[i][j] % cellsPerRow) | ((itemLayer[i][j] / cellsPerRow) << 4));
            frontWidth = s.readShort();
            frontHeight = s.readShort();
            frontTile = s.readShort();
            cellData = readLayer(s, frontWidth, frontHeight);
            frontHeight = cellData[0].length;
            // Same conversion for the terrain layer.
            short cellsPerRow2 = MainMidlet.spriteInfo[frontTile * 10 + 1];
            for (int i = 0; i < cellData.length; i++)
                for (int j = 0; j < cellData[i].length; j++)
                    if (cellData[i][j] != -1)
                        cellData[i][j] = (byte) ((cellData[i][j] % cellsPerRow2) | ((cellData[i][j] / cellsPerRow2) << 4));
        } catch (Exception ee) {
        }
        // Randomise the clouds and their drift direction.
        try {
            if (cloudSprites == null) {
                // Sized only once, from the screen height at the first load. A height of 320 gives
                // (320 - 112) / 32 = 6 clouds, one per 32-pixel row from y = 10. Later loads keep
                // this count.
                int n = (screenHeight - 54 - 48 - 10) / 32;
                cloudSprites = new short[n];
                cloudPositions = new short[n];
                cloudSpeeds = new byte[n];
            }
            direction = (short) MainMidlet.randomRange(-20, 20);
            // Zero is replaced so the direction always has a sign.
            if (direction == 0)
                direction = 1;
            for (int i = 0; i < cloudSprites.length; i++) {
                cloudSprites[i] = (short) (15 + MainMidlet.randomInt(3));
                cloudSpeeds[i] = (byte) (MainMidlet.randomRange(-30, 30) + direction);
                if (cloudSpeeds[i] == 0)
                    cloudSpeeds[i] = 1;
                // Keeps each speed's magnitude but gives every cloud the same sign,
                // sign(direction). Zero was replaced above, so no cloud stands still.
                cloudSpeeds[i] = (byte) (Math.abs(cloudSpeeds[i]) * sign(direction));
                // The random range times 100 must fit in a short, which holds for screen widths up
                // to about 290 pixels.
                cloudPositions[i] = (short) (MainMidlet.randomInt(screenWidth + screenWidth / 8) * 100);
            }
        } catch (Exception ee) {
        }
        // Allocate the actor slots.
        try {
            // One slot per terrain column; loadActors indexes it by column.
            sprites = new Enemy[cellData.length];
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
            // A wrong marker yields null. The caller's [0].length on it throws and ends that
            // loading block.
            if (marker != 5)
                return null;
            int height = h - s.readByte();
            // Layers are indexed [column][row]. A run reaching past the last row throws, and the
            // catch then returns the partly filled array.
            m = new byte[w][height];
            for (int idx = 0; idx < height; idx++) {
                for (int i = 0; i < w; i++) {
                    int cnt = s.readByte();
                    // A count of 1 stores -1, the empty marker the draw code skips. A count of 0
                    // stores tile 0, and a negative count stores its magnitude, so a single tile
                    // needs only one byte.
                    if (cnt <= 1) {
                        m[i][idx] = (byte) (-cnt);
                    } else {
                        byte tile = s.readByte();
                        int row = idx, col = i;
                        for (int t = 0; t < cnt; t++) {
                            // A run may wrap past the end of a row. With w = 10, i = 8 and cnt = 4
                            // it fills columns 8 and 9 of this row and columns 0 and 1 of the
                            // next.
                            row = idx + (i + t) / w;
                            col = (i + t) % w;
                            m[col][row] = tile;
                        }
                        // Points both loops at the run's last cell, so the loop increments resume
                        // at the cell after it. In the example above, reading continues at column
                        // 2 of the next row. A run ending in the last column moves on to the next
                        // row.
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
                byte itemTile = s.readByte();
                byte row = s.readByte();
                // Stream positions are in 16-pixel tiles: itemTile is the column and row is the
                // row.
                Enemy lf = new Enemy(type, itemTile << 4, row << 4, false);
                lf.register();
                // A type whose low three bits are 5 marks the column slot and row.
                if ((Enemy.unitTable[type][0] & 7) == 5) {
                    Enemy.goalColumn = row;
                    Enemy.invalidType = type;
                    sprites[itemTile] = lf;
                }
            }
        } catch (Exception ee) {
        }
    }

    /** Reads the optional extra data: count, then length-prefixed byte blocks. */
    private final void loadExtra(DataInputStream s) {
        try {
            byte n = s.readByte();
            // A count of zero or less clears earlier extra data.
            if (n > 0) {
                extraData = new byte[n][];
                for (int i = 0; i < n; i++) {
                    short len = s.readShort();
                    extraData[i] = new byte[len];
                    s.read(extraData[i]);
                }
            } else {
                extraData = null;
            }
        } catch (Exception ee) {
        }
    }

    private static void clearLevel() {
        // The draw steps read these layers inside try blocks, so a frame drawn after clearing
        // skips them.
        mapData = null;
        floorLayer = null;
        itemLayer = null;
        cellData = null;
        sprites = null;
        Enemy.resetAll();
        PathNode.resetGrid();
    }

    /**
     * Fills the first and the last empty actor slot with the marked actor
     * type. Returns true when no slot was empty.
     */
    private static boolean fillEmptySlots() {
        // Without a marked type nothing is filled and the result is false.
        if (Enemy.invalidType == -1)
            return false;
        boolean allDone = true;
        // Fill from the left until we find an empty slot.
        int leftFill = -1;
        for (leftFill = 0; leftFill < sprites.length && sprites[leftFill] != null; leftFill++) {
        }
        if (leftFill < sprites.length) {
            sprites[leftFill] = new Enemy(Enemy.invalidType, leftFill << 4, Enemy.goalColumn << 4, false);
            sprites[leftFill].register();
            allDone = false;
        }
        // Fill from the right as well.
        int rightFill = -1;
        // Stops at leftFill so the two scans never fill the same slot. Each call fills at most two
        // slots, closing in from both ends. With one empty slot, this call fills it and returns
        // false, and the next call returns true.
        for (rightFill = sprites.length - 1; rightFill > leftFill && sprites[rightFill] != null; rightFill--) {
        }
        if (rightFill > leftFill) {
            sprites[rightFill] = new Enemy(Enemy.invalidType, rightFill << 4, Enemy.goalColumn << 4, false);
            sprites[rightFill].register();
            allDone = false;
        }
        return allDone;
    }
}
