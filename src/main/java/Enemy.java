import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Enemy {

    // per-type unit attributes
    static short[][] unitTable;

    // per-type footprint cells, as pairs of grid offsets
    static byte[][] footprints;
    // per-type links between footprint cells, as pairs of indices
    static byte[][] links;

    // cost tables referenced by unit types
    static short[][] materialTable;

    static int[] materialTextIds;

    // registered units, ordered by sortKey
    private static Vector activeUnits = new Vector(128);
    // position snapped to the 16-pixel grid
    private int posX;
    private int posY;
    // index into the per-type tables
    private int typeId;
    // painter ordering key for draw depth
    private int sortKey;
    // fall speed; non-zero once the unit has been released
    private int fallSpeed;
    // path nodes currently assigned to this unit
    private Vector pathNodes = new Vector(4);

    // units of this type are also tracked in GameState.unitSlots
    public static int deckType = -1;
    // grid index of the seed nodes placed at both map edges
    public static int deckRow = 6;
    // counts units created with the counting flag set
    public static short placedCount;
    // counts units destroyed since the last reset
    public static short destroyedCount;

    // true once rebuildJoints has run; cleared whenever units change
    private static boolean jointsBuilt;

    private void detach() {
        // releases this unit from its path nodes
        jointsBuilt = false;
        for (int i = 0; i < pathNodes.size(); i++) {
            ((PathNode) pathNodes.elementAt(i)).units.removeElement(this);
        }
        pathNodes.removeAllElements();
        if (GameState.scrollMode == 4) {
            // Shift binds looser than multiply, so this is (-4 * spriteInfo[1064]) * 2.
            GameState.trainX = -4 * HG.spriteInfo[1064] << 1;
        }
        // Only units of the tracked type hold a slot; every slot that refers to this unit is
        // cleared.
        if (typeId == deckType) {
            for (int i = 0; i < GameState.unitSlots.length; i++) {
                if (GameState.unitSlots[i] == this) {
                    GameState.unitSlots[i] = null;
                }
            }
        }
    }

    public final void distributeLoad(int load) {
        // splits the load across the path nodes the unit touches
        if (pathNodes.size() > 0) {
            // Integer division drops the remainder; a load of 10 over 3 nodes sends 3 to each.
            // With no nodes the load is left whole and the loop below does nothing.
            load /= pathNodes.size();
        }
        for (int i = 0; i < pathNodes.size(); i++) {
            ((PathNode) pathNodes.elementAt(i)).propagateLoad(load);
        }
    }

    public final void destroy() {
        if (HG.isSoundMode(2) && destroyedCount == 0) {
            HG.triggerSound(11);
        }
        // units of kind 4 are only detached
        if ((unitTable[typeId][0] & 7) != 4) {
            int icon = -1;
            if (unitTable[typeId][8] != -1) {
                // An unmatched value in column 13 leaves icon at -1.
                switch (materialTable[unitTable[typeId][8]][13]) {
                    case 1:
                        icon = 115;
                        break;
                    case 2:
                        icon = 114;
                        break;
                    case 3:
                        icon = 113;
                        break;
                }
            } else {
                icon = 114;
            }
            // pathNodes must still be filled here, so detach runs only after the debris loop.
            for (int i = 0; i < pathNodes.size(); i++) {
                // one debris sprite per occupied node
                GameState.spawnSprite(7, posX, posY
                        + (GameState.screenHeight - 54 - 192), (short) icon, (short) 0);
            }
            GameState.spawnEffect(12, posX, posY
                    + (GameState.screenHeight - 54 - 192));
            // queue a short rumble
            GameState.shakeTimer = Math.max(GameState.shakeTimer, 6);
            destroyedCount++;
            detach();
            // Unregistering happens after detach, so the path nodes no longer refer to this unit
            // once it leaves the draw list.
            unregister();
            return;
        }
        detach();
    }

    public final void release() {
        // detaches the unit and starts it falling
        detach();
        // A non-zero fallSpeed excludes the unit from rebuildJoints and hands it to
        // advanceFalling.
        fallSpeed = 1;
    }

    private void drawSelf(Graphics graphics, boolean shadow) {
        // align to the sprite hotspot
        int x = posX
                - unitTable[typeId][5];
        // screenHeight - 54 - 192 is the screen y of grid row 0; the same offset converts posY to
        // screen space throughout this class.
        int y = GameState.screenHeight - 54 - 192
                + posY
                - unitTable[typeId][6];
        if (shadow) {
            // skip shadow draw when sprite id marks none
            if (unitTable[typeId][2] == -1) {
                return;
            }
            HG.drawSprite(graphics, x + 5, y, unitTable[typeId][2], unitTable[typeId][3]);
            return;
        }
        // -32768 marks a two-frame animation
        if (unitTable[typeId][3] == -32768) {
            // The frame alternates between 0 and 1 and depends on the column, so neighbouring
            // units are out of step.
            HG.drawSprite(graphics, x, y, unitTable[typeId][1], (posX + GameState.tick / 650) % 2);
            return;
        }
        HG.drawSprite(graphics, x, y, unitTable[typeId][1], unitTable[typeId][3]);
    }

    public static int countGroup(int index) {
        // counts the types that share the group of the given type
        int count = 0;
        short group = unitTable[index][9];
        for (int j = 0; j < unitTable.length; j++) {
            if (unitTable[j][9] == group) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns index itself when no other type shares its group.
     */
    public static int findSameGroup(int index, boolean forward) {
        // finds the next or previous type in the same group, wrapping around
        short group = unitTable[index][9];
        if (forward) {
            for (int j = index + 1; j < unitTable.length; j++) {
                if (unitTable[j][9] == group) {
                    return j;
                }
            }
            for (int j = 0; j < index; j++) {
                if (unitTable[j][9] == group) {
                    return j;
                }
            }
            return index;
        }
        for (int j = index - 1; j >= 0; j--) {
            if (unitTable[j][9] == group) {
                return j;
            }
        }
        for (int j = unitTable.length - 1; j > index; j--) {
            if (unitTable[j][9] == group) {
                return j;
            }
        }
        return index;
    }

    public Enemy(int type, int x, int y, boolean byPlayer) {
        this.typeId = type;
        // snap to the nearest 16-pixel grid point
        posX = (x + 8) / 16 << 4;
        posY = (y + 8) / 16 << 4;
        if (byPlayer) {
            placedCount++;
        }
    }

    public final synchronized void register() {
        // Any change to the unit set forces rebuildJoints to run again on its next call.
        jointsBuilt = false;
        // The key packs the type layer above bit 15, the inverted row above bit 7 and the column
        // in the low bits, so the layer dominates, then lower units (larger posY) come first. For
        // example layer 1, posY 160, posX 48 gives 32768 + 4096 + 48 = 36912.
        sortKey = (unitTable[typeId][7] << 15) + (192 - posY << 7) + posX;
        // find the insertion point
        for (int i = 0; i < activeUnits.size(); i++) {
            // Inserting before the first strictly larger key keeps activeUnits sorted, and equal
            // keys stay in registration order.
            if (((Enemy) activeUnits.elementAt(i)).sortKey > sortKey) {
                activeUnits.insertElementAt(this, i);
                return;
            }
        }
        activeUnits.addElement(this);
    }

    private synchronized void unregister() {
        activeUnits.removeElement(this);
    }

    public static void resetAll() {
        activeUnits.removeAllElements();
        placedCount = 0;
        destroyedCount = 0;
        jointsBuilt = false;
    }

    public static void rebuildJoints() {
        if (jointsBuilt) {
            return;
        }
        try {
            PathNode.resetGrid();
            for (int i = 0; i < activeUnits.size(); i++) {
                // Falling units keep their old node list, which detach has already emptied.
                Enemy unit;
                // only units that are not falling take part
                if ((unit = (Enemy) activeUnits.elementAt(i)).fallSpeed == 0) {
                    unit.pathNodes.removeAllElements();
                    for (int j = 0; j < footprints[unit.typeId].length; j += 2) {
                        short material = unitTable[unit.typeId][8];
                        // Footprint pairs are added in order, so links can refer to cells by their
                        // index in pathNodes.
                        unit.pathNodes.addElement(PathNode.obtain(unit, unit.posX / 16 + footprints[unit.typeId][j], unit.posY / 16 + footprints[unit.typeId][j + 1],
                                material != -1 ? materialTable[material] : null));
                    }
                    // link the footprint nodes
                    for (int j = 0; j < links[unit.typeId].length; j += 2) {
                        ((PathNode) unit.pathNodes.elementAt(links[unit.typeId][j])).connect((PathNode) unit.pathNodes.elementAt(links[unit.typeId][j + 1]));
                    }
                }
            }
            // nodes resting on a terrain top spanning two columns become seeds
            for (int i = 0; i < GameState.cells.length - 1; i++) {
                for (int j = 0; j < GameState.cells[i].length; j++) {
                    // A cell qualifies when it and the next column are filled and the cells above
                    // both are empty, or it lies in the top row.
                    if (GameState.cells[i][j] != -1 && GameState.cells[i + 1][j] != -1 && (j == 0 || GameState.cells[i][j - 1] == -1 && GameState.cells[i + 1][j - 1] == -1)) {
                        int col = i + 1;
                        int row = 12 - GameState.terrainRows + j;
                        // Only existing nodes get the seed call; with a null cost, obtain adds
                        // them to the seed list.
                        if (PathNode.grid[col][row] != null) {
                            PathNode.obtain(null, col, row, null);
                        }
                    }
                }
            }
            // seed nodes at both map edges
            PathNode.obtain(null, 0, deckRow, null);
            PathNode.obtain(null, GameState.cells.length, deckRow, null);
        } catch (Exception e) {
        }
        // The flag is set after the try, so later calls skip the rebuild until a unit change
        // clears it again.
        jointsBuilt = true;
    }

    public static void advanceFalling() {
        // moves released units down, accelerating every three frames
        for (int i = 0; i < activeUnits.size(); i++) {
            Enemy unit;
            if ((unit = (Enemy) activeUnits.elementAt(i)).fallSpeed > 0) {
                unit.posY += unit.fallSpeed;
                // Speed grows by 1 every third frame, so a unit falls 1, 1, 1, 2, 2, 2, ... pixels
                // per frame.
                if (GameState.frame % 3 == 0) {
                    unit.fallSpeed++;
                }
                // remove the unit once it hits the ground or terrain
                if (checkImpact(unit.posX, unit.posY
                        + (GameState.screenHeight - 54 - 192), false)) {
                    unit.unregister();
                    // the next unit has moved into this index
                    i--;
                }
            }
        }
    }

    public static boolean checkImpact(int x, int y, boolean spread) {
        // returns true when the point is off the map or hits ground or terrain, spawning an impact effect
        if (x >= 0 && x < GameState.groundStrip.length << 4) {
            // Points below screenHeight - 62 hit the ground; the column flag decides which impact
            // effect is used.
            if (y > GameState.screenHeight - 54 - 8) {
                int column = x / 16;
                if (GameState.groundStrip[column][1] == -1) {
                    if (!spread) {
                        GameState.spawnEffect(10, x, y);
                    } else {
                        GameState.spawnEffect(13, x + HG.spriteInfo[1114] / 2, y);
                        GameState.spawnEffect(13, x - HG.spriteInfo[1114] / 2, y);
                    }
                } else if (!spread) {
                    GameState.spawnEffect(11, x, y);
                } else {
                    GameState.spawnEffect(11, x + HG.spriteInfo[1124] / 2, y);
                    GameState.spawnEffect(11, x - HG.spriteInfo[1124] / 2, y);
                }
                return true;
            }
            // sample the terrain cell at the point
            int col = x / 16;
            // Converts to a cell row, shifted by the number of rows missing from the 12-row map in
            // cells.
            int row = (y - (GameState.screenHeight - 54 - 192)) / 16 - (12 - GameState.cells[0].length);
            // Column 0 and row 0 are never tested against terrain.
            if (col > 0 && row > 0 && col < GameState.cells.length && row < GameState.cells[col].length && GameState.cells[col][row] != -1) {
                GameState.spawnEffect(11, x, y - 16);
                return true;
            }
            return false;
        }
        return true;
    }

    public static void drawShadows(Graphics graphics, int from, int to) {
        // draws the shadows of units within the visible span
        for (int i = 0; i < activeUnits.size(); i++) {
            Enemy unit;
            // The window is widened by 32 pixels on each side and 5 more on the left to cover the
            // shadow offset of 5.
            if ((unit = (Enemy) activeUnits.elementAt(i)).posX >= from - 32 - 5 && unit.posX <= to + 32) {
                unit.drawSelf(graphics, true);
            }
        }
    }

    public static int drawUntilTop(Graphics graphics, int from, int to) {
        // draws units until the sort key passes the first layer, returning where it stopped
        for (int i = 0; i < activeUnits.size(); i++) {
            Enemy unit;
            // 65536 is 2 << 15, so this stops at the first unit whose layer is 2 or higher, or at
            // layer 2 with a nonzero position part.
            if ((unit = (Enemy) activeUnits.elementAt(i)).sortKey > 65536) {
                return i;
            }
            if (unit.posX >= from - 32 - 5 && unit.posX <= to + 32) {
                unit.drawSelf(graphics, false);
            }
        }
        return activeUnits.size();
    }

    public static int drawFrom(Graphics graphics, int from, int to, int start) {
        // continues drawing until the sort key passes the second layer
        for (int i = start; i < activeUnits.size(); i++) {
            Enemy unit;
            // 131072 is 4 << 15; the return value is used as the start of the next drawing pass.
            if ((unit = (Enemy) activeUnits.elementAt(i)).sortKey > 131072) {
                return i;
            }
            if (unit.posX >= from - 32 - 5 && unit.posX <= to + 32) {
                unit.drawSelf(graphics, false);
            }
        }
        return activeUnits.size();
    }

    public static void drawSpan(Graphics graphics, int from, int to, int start) {
        // resumes rendering after the marker
        for (int i = start; i < activeUnits.size(); i++) {
            Enemy unit;
            if ((unit = (Enemy) activeUnits.elementAt(i)).posX >= from - 32 - 5 && unit.posX <= to + 32) {
                unit.drawSelf(graphics, false);
            }
        }
    }

    public static boolean canPlace(int type, int x, int y) {
        // aligns the point to the tile grid
        int px = (x + 8) / 16 << 4;
        int py = (y + 8) / 16 << 4;
        int kind;
        switch (kind = unitTable[type][0] & 7) {
            case 1:
                for (int k = 0; k < footprints[type].length; k += 2) {
                    int col = px / 16 + footprints[type][k];
                    int row = py / 16 + footprints[type][k + 1];
                    // bounds check against the valid column span
                    if (col < 0 || col > GameState.groundStrip.length) {
                        return false;
                    }
                    // reject points outside the row range
                    if (row < 0 || row > 10) {
                        return false;
                    }
                    int lane;
                    // lane maps the 0..10 placement row into terrain row space; terrain is checked
                    // only strictly inside the lane range.
                    if ((lane = row + (GameState.terrainRows - 12)) > 0 && lane < GameState.terrainRows - 1) {
                        if (col < GameState.cells.length && GameState.cells[col][lane] != -1 && GameState.cells[col][lane - 1] != -1) {
                            return false;
                        }
                        // Column 0 has no column to its left to test.
                        if (col > 0 && GameState.cells[col - 1][lane - 1] != -1) {
                            return false;
                        }
                    }
                }
                break;
            case 2:
            case 3:
                for (int k = 0; k < footprints[type].length; k += 2) {
                    int col = px / 16 + footprints[type][k];
                    int row = py / 16 + footprints[type][k + 1];
                    if (col < 0 || col > GameState.groundStrip.length - 1) {
                        return false;
                    }
                    // Ground units of kinds 2 and 3 may only sit on row 10.
                    if (row != 10) {
                        return false;
                    }
                    if (GameState.cells[col][GameState.terrainRows - 2] != -1) {
                        return false;
                    }
                    if (col > 0 && GameState.cells[col - 1][GameState.terrainRows - 2] != -1) {
                        return false;
                    }
                    // Kind 3 also needs no blocker in this column or the one to its left, and kind
                    // 2 needs no column flag there.
                    if (kind == 3 && (GameState.blockers[col][1] != -1 || col > 0 && GameState.blockers[col - 1][1] != -1)) {
                        return false;
                    }
                    if (kind == 2 && (GameState.groundStrip[col][1] != -1 || col > 0 && GameState.groundStrip[col - 1][1] != -1)) {
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    public static void drawFootprint(Graphics graphics, int type, int x, int y, int color) {
        // draws every cell of the type's footprint
        graphics.setColor(color);
        for (int k = 0; k < footprints[type].length; k += 2) {
            // mark the cell with a fixed-size square
            graphics.fillRect((footprints[type][k] << 4) + x - 2, (footprints[type][k + 1] << 4) + y - 2, 4, 4);
        }
    }
}
