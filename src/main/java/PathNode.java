import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PathNode {

    // node per grid cell, null where there is none
    public static PathNode[][] grid = new PathNode[64][12];
    // every node currently in the grid
    private static Vector allNodes = new Vector(256);
    // nodes without a cost table; distances start from them
    private static Vector supportNodes = new Vector(64);
    // counts relaxation steps
    private static int visitCount = 0;
    private static boolean computed = false;

    // set when a full pass found no overloaded node after distances were computed
    static boolean settled = false;

    // linked neighbouring nodes
    private Vector neighbors = new Vector(8);
    // units resting on this node
    Vector units = new Vector(5);
    // cost and limit values; null for seed nodes
    private short[] material;

    // nodes whose stress plus penalty exceeded their limit
    private static Vector overloaded = new Vector(50);
    private int gridCol;
    private int gridRow;
    // tick after which updateStress runs again
    private static int nextUpdateTick = 0;

    private int stress;
    private int penalty;

    public final void connect(PathNode other) {
        // Neighbour lists stay symmetric, so removing a node must also remove it from each
        // neighbour's list.
        if (!neighbors.contains(other)) {
            neighbors.addElement(other);
            // mirror the link both directions
            other.neighbors.addElement(this);
        }
    }

    // queues neighbours that the added load pushes over their limit
    public final void propagateLoad(int load) {
        if (neighbors.size() > 0) {
            // The load is split evenly by integer division; with 7 over 2 neighbours, each gets 3.
            int share = load / neighbors.size();
            for (int i = 0; i < neighbors.size(); i++) {
                PathNode node;
                // Nodes already queued are not added again.
                if ((node = (PathNode) neighbors.elementAt(i)).material != null && node.stress + node.penalty + share > node.material[1] && !overloaded.contains(node)) {
                    overloaded.addElement(node);
                }
            }
        }
    }

    // relaxes the shortest walk from the seed set
    private void relax(PathNode from, int dist) {
        // Depth-first relaxation: a node is revisited only when a strictly shorter distance
        // reaches it, which ends the recursion.
        if (this.stress <= dist) {
            return;
        }
        this.stress = dist;
        visitCount++;
        // set when the path bends at this node
        int turned = 0;
        int twoNeighbors = 0;
        int oneOrNoneNeighbor = 0;
        // cleared when a neighbour lies at a higher row index, that is below this node
        int noneBelow = 1;
        if (neighbors.size() > 0) {
            twoNeighbors = neighbors.size() == 2 ? 1 : 0;
            oneOrNoneNeighbor = neighbors.size() < 2 ? 1 : 0;
            for (int k = 0; k < neighbors.size(); k++) {
                PathNode neighbor;
                if ((neighbor = (PathNode) neighbors.elementAt(k)) == from) {
                    if (material != null && material[10] != 0) {
                        if (neighbor.gridRow - gridRow > 0) {
                            noneBelow = 0;
                        }
                    }
                } else {
                    int dCol = neighbor.gridCol - gridCol;
                    int dRow = neighbor.gridRow - gridRow;
                    int step = 1;
                    if (material != null) {
                        // split step weight across the neighbours
                        step = material[2] / neighbors.size();
                        if (dCol > 0) {
                            step += material[4] * Math.abs(dCol);
                        } else if (dCol < 0) {
                            step += material[3] * Math.abs(dCol);
                        }
                        if (dRow > 0) {
                            step += material[6] * Math.abs(dRow);
                        } else if (dRow < 0) {
                            step += material[5] * Math.abs(dRow);
                        }
                        if (material[7] != 0) {
                            int backCol = gridCol - from.gridCol;
                            int backRow = gridRow - from.gridRow;
                            // A bend is recorded only on nodes with exactly two links, where the
                            // outgoing direction differs in sign from the incoming one.
                            if (neighbors.size() == 2 && (GameState.sign(backCol) != GameState.sign(dCol) || GameState.sign(backRow) != GameState.sign(dRow))) {
                                turned = (backCol != dCol || backRow != dRow) ? 1 : 0;
                            }
                        }
                        if (material[10] != 0 && dRow > 0) {
                            noneBelow = 0;
                        }
                    }
                    neighbor.relax(this, dist + step);
                }
            }
        }
        // the penalty is added only once per rebuild
        if (material != null && penalty == 0) {
            if (turned != 0) {
                penalty += material[7];
            }
            if (oneOrNoneNeighbor != 0) {
                penalty += material[8];
            }
            if (twoNeighbors != 0) {
                penalty += material[9];
            }
            if (noneBelow != 0) {
                penalty += material[10];
            }
        }
    }

    // returns the node at the cell, creating it if needed
    public static PathNode obtain(Enemy unit, int col, int row, short[] cost) {
        // The first argument indexes the first grid dimension; callers pass the column there.
        PathNode node = grid[col][row];
        try {
            if (node == null) {
                node = new PathNode();
                node.gridCol = col;
                node.gridRow = row;
                node.material = cost;
                node.penalty = 0;
                node.stress = 0;
                allNodes.addElement(node);
                grid[col][row] = node;
            } else if (node.material != null && (cost == null || node.material[12] < cost[12])) {
                node.material = cost;
            }
            if (node.material == null && !supportNodes.contains(node)) {
                supportNodes.addElement(node);
            }
            if (unit != null) {
                node.units.addElement(unit);
            }
        } catch (Exception e) {
        }
        return node;
    }

    private void flushUnits() {
        // destroys every unit on this node
        while (units.size() > 0) {
            ((Enemy) units.elementAt(0)).destroy();
        }
    }

    public static void clearArea(int x, int y, boolean large) {
        // removes the node at the point, or a 5x5 block of nodes, destroying their units
        HG.triggerSound(12);
        if (!large) {
            GameState.spawnEffect(6, x, y);
            // queue a short rumble
            GameState.shakeTimer = Math.max(GameState.shakeTimer, 6);
        } else {
            // Four offsets (-16 and 0 on each axis) give a 2x2 effect cluster, while the node
            // clear below covers 5x5.
            for (int dx = -16; dx < 16; dx += 16) {
                for (int dy = -16; dy < 16; dy += 16) {
                    GameState.spawnEffect(6, x + dx + HG.randomRange(-8, 8), y + dy + HG.randomRange(-8, 8));
                }
            }
            // queue a short rumble
            GameState.shakeTimer = Math.max(GameState.shakeTimer, 12);
        }
        // nearest grid cell
        int col = GameState.clamp((x + 8) / 16, 0, grid.length - 1);
        int row = GameState.clamp((y - (GameState.screenHeight - 54 - 192) + 8) / 16, 0, 11);
        if (large) {
            try {
                for (int dc = -2; dc < 3; dc++) {
                    for (int dr = -2; dr < 3; dr++) {
                        // Clamping at the edges can visit the same cell twice; the null check
                        // makes repeats harmless.
                        int c2 = GameState.clamp(col + dc, 0, grid.length - 1);
                        int r2 = GameState.clamp(row + dr, 0, 11);
                        if (c2 < grid.length && r2 < grid[c2].length && grid[c2][r2] != null) {
                            grid[c2][r2].flushUnits();
                            // Removed cells are only nulled in grid; allNodes and neighbour links
                            // still refer to them until the next resetGrid.
                            grid[c2][r2] = null;
                        }
                    }
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (grid[col][row] != null) {
            grid[col][row].flushUnits();
            grid[col][row] = null;
            return;
        }
    }

    public static void updateStress() {
        // skip the refresh until the timer expires
        if (GameState.tick > nextUpdateTick) {
            int removedAny = 0;
            // remove up to two queued nodes per call
            for (int pass = 0; pass < 2; pass++) {
                if (overloaded.size() > 0) {
                    PathNode node = (PathNode) overloaded.elementAt(0);
                    grid[node.gridCol][node.gridRow] = null;
                    allNodes.removeElement(node);
                    for (int k = 0; k < node.neighbors.size(); k++) {
                        // neighbours take this node's penalty before it is unlinked
                        PathNode other = (PathNode) node.neighbors.elementAt(k);
                        if (node.material != null) {
                            // A neighbour gains the removed node's entry 11 as penalty, which can
                            // push it over its own limit later.
                            other.penalty += node.material[11];
                        }
                        other.neighbors.removeElement(node);
                    }
                    node.neighbors.removeAllElements();
                    // destroy and release both detach the unit, which removes it from node.units,
                    // so the list is walked from its end.
                    for (int k = node.units.size() - 1; k >= 0; k--) {
                        Enemy unit = (Enemy) node.units.elementAt(k);
                        // Reachable nodes destroy their unit 80% of the time; unreachable nodes
                        // always release it.
                        if (node.stress != Integer.MAX_VALUE && HG.randomInt(100) >= 20) {
                            // reachable nodes usually destroy their units
                            unit.destroy();
                        } else {
                            // otherwise the unit falls
                            unit.release();
                        }
                    }
                    overloaded.removeElementAt(0);
                    removedAny = 1;
                }
            }
            if (removedAny == 0) {
                int hasOver = 0;
                // queue every node over its limit
                for (int k = 0; k < allNodes.size(); k++) {
                    PathNode node;
                    if ((node = (PathNode) allNodes.elementAt(k)).material != null && node.stress + node.penalty > node.material[1]) {
                        if (!overloaded.contains(node)) {
                            overloaded.addElement(node);
                        }
                        hasOver = 1;
                    }
                }
                if (hasOver == 0) {
                    // A second clean pass right after computing means the structure is stable.
                    if (computed) {
                        settled = true;
                        return;
                    }
                    // recompute all distances from the seed nodes
                    Enemy.rebuildJoints();
                    visitCount = 0;
                    for (int k = 0; k < allNodes.size(); k++) {
                        PathNode node;
                        (node = (PathNode) allNodes.elementAt(k)).stress = Integer.MAX_VALUE;
                        node.penalty = 0;
                    }
                    for (int k = 0; k < supportNodes.size(); k++) {
                        PathNode node;
                        (node = (PathNode) supportNodes.elementAt(k)).relax(node, 0);
                    }
                    // each node passes a share of its weight to its neighbours
                    for (int k = 0; k < allNodes.size(); k++) {
                        PathNode node;
                        int size;
                        if ((node = (PathNode) allNodes.elementAt(k)).material != null && (size = node.neighbors.size()) > 0) {
                            int share = node.material[2] / size;
                            for (int j = 0; j < size; j++) {
                                PathNode neighbor;
                                // unreachable nodes stay at the maximum
                                if ((neighbor = (PathNode) node.neighbors.elementAt(j)).stress < Integer.MAX_VALUE) {
                                    // The neighbour share is added after relaxation, so it does
                                    // not feed into the shortest-path choices.
                                    neighbor.stress += share;
                                }
                                visitCount++;
                            }
                        }
                    }
                    computed = true;
                    // The next check comes 50 ticks later; after a removal the delay is 50 to 299
                    // ticks.
                    nextUpdateTick = GameState.tick + 50;
                    return;
                }
                computed = false;
                settled = false;
                return;
            }
            computed = false;
            settled = false;
            nextUpdateTick = GameState.tick + HG.randomInt(250) + 50;
        }
    }

    // clears the whole grid and all node lists
    public static void resetGrid() {
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = null;
            }
        }
        computed = false;
        settled = false;
        allNodes.removeAllElements();
        supportNodes.removeAllElements();
        overloaded.removeAllElements();
    }

    public static boolean hasNodeAt(int x, int y) {
        // rebuilds the paths if needed, then reports whether a node exists at the point
        Enemy.rebuildJoints();
        int col = GameState.clamp((x + 8) / 16, 0, grid.length - 1);
        int row = GameState.clamp((y - (GameState.screenHeight - 54 - 192) + 8) / 16, 0, 11);
        if (col >= 0 && col <= grid.length - 1) {
            if (row >= 0 && row <= grid[0].length - 1) {
                if (grid[col][row] != null) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
        return false;
    }

    public static void drawNodes(Graphics graphics, int from, int to) {
        // draws a dot for each node within the span
        graphics.setColor(GameState.colors[25]);
        int firstCol = from / 16;
        int lastCol = to / 16;
        for (int col = firstCol; col < lastCol; col++) {
            for (int row = 0; row < 12; row++) {
                if (grid[col][row] != null) {
                    graphics.fillRect((col << 4) - 1, (row << 4) + (GameState.screenHeight - 54 - 192) - 1, 3, 3);
                }
            }
        }
    }

    private PathNode() {
    }
}
