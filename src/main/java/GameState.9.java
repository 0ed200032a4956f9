import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Canvas that also runs as a thread; holds the screen state, a small bytecode interpreter for
 * scripts kept in extraData, and a ring buffer of visual effects.
 */
public final class GameState extends Canvas implements Runnable {
    private static HG midlet;
    static boolean running = false;
    static Thread thread = null;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] palette;
    static Font[] fonts;
    static int[] metrics;
    private static int frameCount = 0;
    static boolean loaded = false;
    private long lastTime = -1L;
    static boolean dirty = false;
    private static int[][] grid = null;
    short[] values = new short[100];
    private boolean active = true;
    private boolean busy = false;
    static int nextState;
    private static int heroLevel;
    private static int heroExp;
    private static int coinCount;
    private int mode = 0;
    private int subMode = 0;
    private boolean hintShown = true;
    private boolean musicOn = true;
    private boolean alive = true;
    private boolean hintsOn = true;
    private Object[] cache;
    private int[] envelopeA;
    private int[] envelopeB;
    private int[] envelopeC;
    private int[] envelopeD;
    private int lastSlot;
    private int pendingDelay = 0;
    private float ratio = 0.0F;
    private static int bossHp;
    private static int bossMaxHp;
    private static int bossPhase;
    static int bossLevel;
    private static short[] clipIds;
    private static boolean clipLoaded = false;
    private byte[][] extraData = null;
    private int[] frameIndexes = new int[20];
    private int animFrame = 0;
    /**
     * Indexed by group; each entry lists string ids passed to HG.getString. Group 0 is empty, so
     * layoutGroupRow then adds only the label.
     */
    private int[][] groupIndices = {new int[0], {31, 41}, {48}, {37, 39}, {35, 33, 34, 32}, {38, 40, 42, 44}, {36}, {49},
            {46, 47}};
    /**
     * Parallel arrays sharing one slot index; all must keep the same length, because spawnEffect
     * wraps on effectTypes.length.
     */
    private static short[][] effectData = new short[50][];
    private static short[] effectX = new short[50];
    private static short[] effectY = new short[50];
    private static byte[] effectTypes = new byte[50];
    private static byte[] effectFlags = new byte[50];
    private static short[] effectTimers = new short[50];
    private static int effectIndex = 0;
    private int pauseTicks = 0;
    int heroMoveX = 0;
    int elapsedTime = 0;
    private int distance = 0;
    int distance2 = 0;
    private int bonusStep = 0;
    private int bonusStepAlt = 0;
    private int counterP = 0;
    private int bonus = 0;

    /**
     * Builds a two-line text buffer (string 63, then the label) and clamps the first entry's
     * height. The lower bound is 54 (27 in mode 7) minus spriteInfo[1285], raised to entry[9]. The
     * upper bound is half the screen minus a font-7 line minus twice spriteInfo[1285]. Math.min is
     * applied last, so the upper bound wins when the two conflict. Example: height 320, font 20,
     * spriteInfo 5, entry[9] 150 gives min(130, 150) = 130.
     */
    private synchronized void layoutSingleRow(int labelId) {
        this.cache = createTextBuffer(screenWidth - 4, 40, 0, 127);
        addText(this.cache, HG.getString(63), this.envelopeD);
        addText(this.cache, HG.getString(labelId), this.envelopeA);
        int[] entry = (int[]) this.cache[0];
        if (this.mode != 7) {
            this.lastSlot = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1),
                    Math.max(54 - HG.spriteInfo[1285], entry[9]));
        } else {
            this.lastSlot = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1),
                    Math.max(27 - HG.spriteInfo[1285], entry[9]));
        }
        // The clamped height is written back into the first cache entry, so the buffer and
        // lastSlot agree.
        entry[3] = this.lastSlot;
    }

    private synchronized void layoutGroupRow(int labelId, int group) {
        this.cache = createTextBuffer(screenWidth - 4, 40, 0, 127);
        addText(this.cache, HG.getString(labelId), this.envelopeA);
        for (int j = 0; j < groupIndices[group].length; j++) {
            addText(this.cache, HG.getString(groupIndices[group][j]), this.envelopeC);
        }
        int[] entry = (int[]) this.cache[0];
        this.lastSlot = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1),
                Math.max(54 - HG.spriteInfo[1285], entry[9] + 4 + 10));
        entry[3] = this.lastSlot;
    }

    private synchronized void layoutDetailRow(int labelId, int valueId) {
        this.cache = createTextBuffer(screenWidth - 4, 40, 0, 127);
        addText(this.cache, HG.getString(labelId), this.envelopeB);
        addText(this.cache, HG.getString(valueId), this.envelopeA);
        int[] entry = (int[]) this.cache[0];
        this.lastSlot = Math.min(screenHeight / 2 - fonts[7].getHeight() - (HG.spriteInfo[1285] << 1),
                Math.max(54 - HG.spriteInfo[1285], entry[9] + 4 + 10));
        entry[3] = this.lastSlot;
    }

    /**
     * Runs one slice of the frameIndexes script; it does not clear it.
     */
    private void resetScriptFrame() {
        runScript(this.frameIndexes);
    }

    // Slot layout: [0] running flag, [1] script id, [10] saved return address, [11] stack pointer; the stack starts at 12.
    private void startScript(int[] script, int scriptId) {
        if (script == null) {
            return;
        }
        this.animFrame = 0;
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
     * then loops until an opcode yields (shouldExit) or the script ends (flag). An ended script
     * keeps nothing and stays stopped until startScript.
     */
    private void runScript(int[] script) {
        if (script == null) {
            return;
        }
        if (script[0] == 0) {
            return;
        }
        byte[] data = this.extraData[script[1]];
        int ip = script[2];
        int op = script[3];
        int op1 = script[4];
        int op2 = script[5];
        int op3 = script[6];
        int op4 = script[7];
        int op5 = script[8];
        int sp = script[11];
        boolean flag = false;
        boolean shouldExit = false;
        do {
            // A nonzero op means an opcode left pending by the last slice; it runs again with its
            // saved operands, with no new fetch.
            if (op == 0) {
                if (ip >= data.length) {
                    flag = true;
                    break;
                }
                op = data[ip++];
                switch (op) {
                case 2:
                    // Big-endian signed 16-bit operand: bytes 0xFF 0xCE give -50.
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
                    op1 = mapOpcodeChar(
                            (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255)));
                    op2 = (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    op3 = data[ip++];
                    break;
                case 25:
                    op1 = mapOpcodeChar(
                            (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255)));
                    // Stored bytes are one more than the delay, so 0 gives -1.
                    op2 = data[ip++] - 1;
                    break;
                case 26:
                    op1 = mapOpcodeChar(
                            (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255)));
                    // One byte is skipped; op2 is always 0 for this opcode.
                    ip++;
                    op2 = 0;
                    op3 = data[ip++] - 1;
                    break;
                case 27:
                case 28:
                    op1 = (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    op2 = (data[ip++] & 255) << 16 | (short) ((data[ip++] & 255) << 8 | (data[ip++] & 255));
                    op1 = mapOpcodeChar(op1);
                    op2 = mapOpcodeChar(op2);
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
                    // Unsigned 16-bit absolute offset into data (0..65535), used as a jump target.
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
                    // Pops the value before reading the selector byte, so the stack must hold one
                    // value.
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
            // end = true means the opcode is finished and the next pass fetches a new one. end =
            // false keeps op pending, so it runs again on the next slice.
            boolean end = true;
            switch (op) {
            case 0:
                break;
            case 1:
                flag = true;
                break;
            case 2:
                // Each slice takes 50 off op1 and yields, falling through into case 3. Once op1 is
                // negative, the opcode finishes on that slice. Example: 120 runs 70, 20, -30, then
                // completes on the fourth slice.
                if (op1 >= 0) {
                    end = false;
                    op1 -= 50;
                }
            case 3:
                shouldExit = true;
                break;
            case 4:
                // Jumps to another script id. startScript zeroes the whole array, including the
                // saved return address, so the local ip and sp are reset to match. Exceptions here
                // are swallowed.
                try {
                    startScript(script, op1);
                    op = 0;
                    ip = 0;
                    sp = 12;
                    data = this.extraData[script[1]];
                } catch (Exception e) {
                }
                break;
            case 5:
                // Single-level call: a second call before a return ends the script. The return
                // address packs the script id above bit 16 and ip below it; id 3, ip 40 gives
                // 196648. The id is decoded with & 255 and ip with & 65535, so only ids up to 255
                // and offsets below 65536 survive the round trip.
                if (script[10] == -1) {
                    script[10] = ip + (script[1] << 16);
                    script[1] = op1;
                    data = this.extraData[script[1]];
                    ip = 0;
                    break;
                }
                flag = true;
                break;
            case 6:
                // A return with no pending call ends the script.
                if (script[10] != -1) {
                    script[1] = script[10] >> 16 & 255;
                    data = this.extraData[script[1]];
                    ip = script[10] & 65535;
                    script[10] = -1;
                    break;
                }
                flag = true;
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
                script[sp++] = op2;
                script[sp++] = op1;
                break;
            case 103:
                sp--;
                op1 = script[sp];
                script[sp++] = op1;
                script[sp++] = op1;
                break;
            // Copies the second value over the top: [b, a] becomes [b, a, b].
            case 104:
                sp--;
                op1 = script[sp];
                sp--;
                op2 = script[sp];
                script[sp++] = op2;
                script[sp++] = op1;
                script[sp++] = op2;
                break;
            // Conditional jumps pop their condition. 82 and 88 jump on nonzero, 83 and 87 on zero,
            // 86 on positive and 84 on negative.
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
            // 89 pops its first operand and then falls into 90, which otherwise uses the immediate
            // op1. It pushes the sign of (second popped minus first): stack [5, 3] gives 1.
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
                // A non-negative n pushes HG.randomInt(n); a negative n pushes HG.randomRange(n,
                // -n).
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
                // Integer division truncates toward zero; a zero divisor throws
                // ArithmeticException out of runScript.
                script[sp++] = op1 / op2;
                break;
            case 98:
                switch (op1) {
                case 0:
                    // Scales seconds by 120/100 into milliseconds: 5 gives 6000, written to both
                    // fields.
                    this.heroMoveX = this.elapsedTime = op2 * 1000 * 120 / 100;
                    if (HG.isUnlocked(2)) {
                        HG.triggerSound(9);
                    }
                    break;
                case 1:
                    this.distance2 = op2;
                    setMode(-this.subMode);
                    break;
                case 2:
                    // Raising bonus above distance2 also lifts distance2 and shows message 3.
                    this.bonus = op2 + 250;
                    if (this.bonus > this.distance2) {
                        showMessage(3, palette[13], 3);
                        this.distance2 = this.bonus;
                    }
                    break;
                case 3:
                    // Inverse of the 120/100 scale: 12 gives 10.
                    this.counterP = op2 * 100 / 120;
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
                    // Milliseconds rounded up to whole units: 1500 and 2000 both give 2, and 0
                    // gives 0.
                    op2 = this.pauseTicks / 1000 + (this.pauseTicks % 1000 > 0 ? 1 : 0);
                    break;
                case 1:
                    op2 = this.elapsedTime / 1000 + (this.elapsedTime % 1000 > 0 ? 1 : 0);
                    break;
                case 2:
                    op2 = this.distance / 1000 + (this.distance % 1000 > 0 ? 1 : 0);
                    break;
                case 3:
                    op2 = this.distance2;
                    break;
                case 4:
                    op2 = Enemy.spawnCount;
                    break;
                case 5:
                    op2 = Enemy.killCount;
                    break;
                case 6:
                    op2 = 0;
                    break;
                default:
                    op2 = 0;
                    break;
                }
                // Always pushes exactly one value; unknown selectors push 0.
                script[sp++] = op2;
                break;
            case 99:
                switch (op1) {
                case 0:
                    // Unlike the set form, this adds unscaled seconds and leaves heroMoveX
                    // untouched.
                    this.elapsedTime += op2 * 1000;
                    break;
                case 1:
                    this.distance2 += op2;
                    setMode(-this.subMode);
                    break;
                case 2:
                    this.bonus += op2 + 250;
                    if (this.bonus > this.distance2) {
                        showMessage(3, palette[13], 3);
                        this.distance2 = this.bonus;
                        setMode(-this.subMode);
                    }
                    break;
                case 3:
                    this.counterP += op2;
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
                GameState.nextState = 1;
                // op1 is multiplied by 16: 3 gives 48.
                GameState.coinCount = clamp(op1 << 4, GameState.heroLevel, GameState.heroExp);
                break;
            case 19:
                // Inclusive range op1..op2 (nothing when op1 > op2). Sets bit 1024 on every unit
                // row whose column 9 is in range; case 20 clears the same bit (-1025 is ~1024).
                for (int i2 = op1; i2 <= op2; i2++) {
                    int guide = 0;
                    while (guide < Enemy.unitTable.length) {
                        if (Enemy.unitTable[guide][9] == i2) {
                            int[] is = Enemy.unitTable[guide];
                            is[0] |= 1024;
                        }
                        guide++;
                    }
                }
                setMode(-this.subMode);
                break;
            case 20:
                for (int i2 = op1; i2 <= op2; i2++) {
                    int guide = 0;
                    while (guide < Enemy.unitTable.length) {
                        if (Enemy.unitTable[guide][9] == i2) {
                            int[] is = Enemy.unitTable[guide];
                            is[0] &= -1025;
                        }
                        guide++;
                    }
                }
                setMode(-this.subMode);
                break;
            case 29:
                musicOn = op1 == 1;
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
                // Two-phase wait. The first run stores op in animFrame, marks op1 with MAX_VALUE
                // and yields. Later slices keep yielding while animFrame still equals op. Once
                // animFrame changes (startScript sets it to 0), the marked op1 lets the opcode
                // finish.
                if (this.animFrame == op) {
                    shouldExit = true;
                    end = false;
                    break;
                }
                if (op1 != Integer.MAX_VALUE) {
                    this.animFrame = op;
                    shouldExit = true;
                    end = false;
                    op1 = Integer.MAX_VALUE;
                    break;
                }
                op1 = 0;
                break;
            case 21:
                // op1 is the clip count and must be at least 1, since slot 0 is always written.
                // With size 1 only slot 0 is set in every layout.
                int boss = op2;
                int size = op1;
                GameState.bossMaxHp = 0;
                GameState.bossPhase = 4;
                GameState.bossLevel = -4 * HG.spriteInfo[1064];
                GameState.bossHp = boss;
                GameState.clipLoaded = false;
                switch (HG.randomInt(3)) {
                case 0:
                    GameState.clipIds = new short[size];
                    for (int i3 = 1; i3 < size - 1; i3++) {
                        GameState.clipIds[i3] = 16385;
                    }
                    GameState.clipIds[0] = 16384;
                    break;
                case 1:
                    GameState.clipIds = new short[size];
                    for (int i3 = 1; i3 < size - 1; i3++) {
                        GameState.clipIds[i3] = 16386;
                    }
                    GameState.clipIds[0] = 16384;
                    if (size > 1) {
                        GameState.clipIds[size - 1] = 16385;
                    }
                    break;
                case 2:
                    GameState.clipIds = new short[size];
                    for (int i3 = 1; i3 < size - 1; i3++) {
                        GameState.clipIds[i3] = 16386;
                    }
                    GameState.clipIds[0] = 16384;
                    if (size > 1) {
                        GameState.clipIds[size - 1] = 16387;
                    }
                    break;
                }
                break;
            case 22:
                // Both values are truncated to 16 bits.
                Enemy.invalidType = (short) op1;
                Enemy.goalColumn = (short) op2;
                break;
            case 24:
                showMessage(op1, op2, op3);
                break;
            case 25:
                buildPanel(op1);
                // Cases 25 to 28 fill the text cache, switch to mode 4 and store the delay
                // operand.
                changeMode(4);
                this.pendingDelay = op2;
                break;
            case 26:
                layoutGroupRow(op1, op2);
                changeMode(4);
                this.pendingDelay = op3;
                break;
            case 27:
                layoutDetailRow(op1, op2);
                changeMode(4);
                this.pendingDelay = op3;
                break;
            case 28:
                // The label is drawn at random between two ids that were already passed through
                // mapOpcodeChar.
                layoutSingleRow(HG.randomRange(op1, op2));
                changeMode(4);
                this.pendingDelay = op3;
                break;
            case 31:
                hintShown = op1 == 1;
                break;
            case 32:
                hintsOn = op1 == 1;
                break;
            default:
                flag = true;
                break;
            }
            // Underflow is checked only after the opcode has run; the script is then ended.
            if (sp < 12) {
                flag = true;
            }
            if (end) {
                op = 0;
            }
        } while (!shouldExit && !flag);
        // An ended script saves no state, so the next runScript call returns at once.
        if (flag) {
            script[0] = 0;
            return;
        }
        // Resume state for the next slice; op4 and op5 are saved even though no opcode here
        // changes them.
        script[2] = ip;
        script[3] = op;
        script[11] = sp;
        script[4] = op1;
        script[5] = op2;
        script[6] = op3;
        script[7] = op4;
        script[8] = op5;
    }

    /**
     * Maps 82 to 89 onto 232 to 239 and 96 onto 240. Every other code is returned unchanged. It is
     * applied to string ids decoded by opcodes 24 to 28.
     */
    private static int mapOpcodeChar(int code) {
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
     * a flag, so other types keep the slot's previous values. Writes lock effectTypes. An
     * exception is swallowed, and if it comes before the wrap step the index does not advance.
     */
    public static void spawnEffect(int type, int x, int y) {
        if (type == 0) {
            return;
        }
        try {
            synchronized (effectTypes) {
                effectTypes[effectIndex] = (byte) type;
                effectX[effectIndex] = (short) x;
                effectY[effectIndex] = (short) y;
                if (effectData[effectIndex] == null) {
                    effectData[effectIndex] = HG.createAnimation(-1);
                }
                switch (type) {
                case 4:
                    HG.setAnimation(effectData[effectIndex], 3);
                    effectTimers[effectIndex] = 1000;
                    effectFlags[effectIndex] = 2;
                    break;
                case 5:
                    HG.setAnimation(effectData[effectIndex], 4);
                    effectTimers[effectIndex] = 500;
                    break;
                case 6:
                    HG.setAnimation(effectData[effectIndex], 7);
                    effectTimers[effectIndex] = 500;
                    break;
                case 10:
                    HG.setAnimation(effectData[effectIndex], 5);
                    effectTimers[effectIndex] = 500;
                    break;
                case 11:
                    HG.setAnimation(effectData[effectIndex], 6);
                    effectTimers[effectIndex] = 500;
                    break;
                case 12:
                    HG.setAnimation(effectData[effectIndex], 8);
                    effectTimers[effectIndex] = 500;
                    break;
                case 13:
                    HG.setAnimation(effectData[effectIndex], 5);
                    effectTimers[effectIndex] = 500;
                    break;
                default:
                    break;
                }
                // Ring buffer: the oldest slot is overwritten next.
                effectIndex = (effectIndex + 1) % effectTypes.length;
            }
        } catch (Exception e) {
        }
    }
}
