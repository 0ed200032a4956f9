import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas implements Runnable
{
  private static MainMidlet midlet;
  static boolean busy = false;
  static int screenWidth = 0;
  static int screenHeight = 0;
  private static int frameTick = 0;
  private long lastTickTime = -1L;
  private int idleTicks = 0;
  static boolean dirty = false;
  short[] itemFlags = new short[1 * 100];

  public static int frameCount = 0;
  private boolean running2 = false;
  

  /**
   * Entries fall from 65536 to 0 and paintScene divides by 65536, so the first entry keeps the
   * full distance and the last keeps none.
   */
  private static final int[] angleTable = { 65536, 65378, 64906, 64125, 63041, 61666, 60013, 58098, 55938, 53555, 50972, 48214, 45307, 42280, 39160, 35979, 32768, 29556, 26375, 23255, 20228, 17321, 14563, 11980, 9597, 7437, 5522, 3869, 2494, 1410, 629, 157, 0 };

  private static final int ANIM_COUNT = 50;
  private static short[][] animFrames = new short[ANIM_COUNT][];
  private static short[] animDurations = new short[ANIM_COUNT];
  private static short[] animSteps = new short[ANIM_COUNT];
  private static byte[] animTypes = new byte[ANIM_COUNT];
  private static byte[] animLoops = new byte[ANIM_COUNT];
  private static byte[] animFlags = new byte[ANIM_COUNT];
  private static short[] animSpeeds = new short[ANIM_COUNT];
  private static int animCount = 0;

  static int peakLevel;  

  private static byte[] activeFlags = new byte[8];
  private static short[][] animTable = new short[activeFlags.length][];
  private static short[] effectKey = new short[8];
  private static int effectHead = 0;
  private int bgOffsetFar = 32;
  private int bgOffsetMid = 32;
  private int bgOffsetNear = 32;
  private int airTime = 0;
  private int nextHill = screenWidth / 3;
  private int hillPhase = 0;

  private short[] attackHits = new short[5];
  private short[] attackDamages = new short[attackHits.length];
  private short[] attackRanges = new short[attackHits.length];
  private short attackPower;
  private short defense;

  private int distance = 0;

  int distance2 = 0;
  private int bonusStep = 0;

  private int counterR = 0;
  private int counterP = 0;
  private int bonus = 0;

  int currentAction = 0;
  private boolean airborne = false;

  int bestStreak = 0;
  int peakDistance = 0;
  boolean[] flags = { false };

  public static void spawnSprite(int type, int x, int y, short frameIndex, short value) {
    if (type == 0) {
      return;
    }
    try {
      synchronized (animTypes) {
        animTypes[animCount] = (byte)type;
        animDurations[animCount] = (short)x;
        animSteps[animCount] = (short)y;
        if (animFrames[animCount] == null) {
          animFrames[animCount] = MainMidlet.newSprite(frameIndex);
        }
        switch (type) {
        case 7:
          // Type 7 is stored as 8, so no live slot ever holds 7.
          animTypes[animCount] = 8;
          MainMidlet.playAnim(animFrames[animCount], 2);
          animFrames[animCount][2] = frameIndex;
          animFrames[animCount][3] = value;
          // Life drops by 50 per update, so 32767 lasts 655 updates before the slot is freed.
          animSpeeds[animCount] = 32767;
          animLoops[animCount] = (byte)MainMidlet.randomRange(-5, 5);
          animFlags[animCount] = (byte)(-MainMidlet.randomInt(10));
          break;
        case 9:
          animFrames[animCount][2] = frameIndex;
          animFrames[animCount][3] = value;
          MainMidlet.playAnim(animFrames[animCount], -1);
          animSpeeds[animCount] = 32767;
          animLoops[animCount] = 4;
          animFlags[animCount] = (byte)MainMidlet.randomRange(-2, 0);

          peakLevel = Math.max(peakLevel, 4);
        }

        // Slots form a ring of ANIM_COUNT entries. When all are in use the oldest is overwritten,
        // and its frame array is reused rather than reallocated.
        animCount = (animCount + 1) % animTypes.length;
      }
    }
    catch (Exception e)
    {
    }
  }

  private static void updateSprites() {
    try {
      synchronized (animTypes) {
        for (int i = 0; i < animTypes.length; i++) {
          if (animTypes[i] != 0) {
            animSpeeds[i] = (short)(animSpeeds[i] - 50);
            if (animSpeeds[i] < 0) {
              animSpeeds[i] = 0;
              animTypes[i] = 0;
            } else {
              MainMidlet.updateAnim(animFrames[i]);
              switch (animTypes[i]) {
              case 4:
                animDurations[i] += animLoops[i];
                if (MainMidlet.randomInt(5) == 0) {
                  animDurations[i] += MainMidlet.randomRange(-1, 1);
                  // On updates where randomInt(5) returns 0, the y position closes 1/20 of its gap
                  // to the ground line, plus jitter.
                  animSteps[i] += (screenHeight - 54 - 192 + (Enemy.goalColumn << 4) - (MainMidlet.spriteInfo[1065] << 1) - animSteps[i]) / 20;
                  animSteps[i] += MainMidlet.randomRange(-1, 1);
                }
                break;
              case 7:
              case 8:
                animDurations[i] += animLoops[i];
                animSteps[i] += animFlags[i];
                // Vertical speed grows by 1 every update while negative, and only every third
                // frame once it reaches zero or above.
                if ((frameCount % 3 == 0) || (animFlags[i] < 0)) {
                  animFlags[i] += 1;
                }

                if (Enemy.tryStep(animDurations[i] + 8, animSteps[i], false)) {
                  animTypes[i] = 0;
                }

                break;
              case 9:
                animDurations[i] += animLoops[i];
                animSteps[i] += animFlags[i];
                if ((frameCount % 3 == 0) || (animFlags[i] < 0)) {
                  animFlags[i] += 1;
                }

                if (Enemy.tryStep(animDurations[i] + MainMidlet.spriteInfo[1064] / 2, animSteps[i], true)) {
                  animTypes[i] = 0;
                }

                break;
              case 5:
              case 6:
              default:
                break;
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  private static void drawSprites(Graphics g, boolean foreground) {
    try {
      synchronized (animTypes) {
        for (int i = 0; i < animTypes.length; i++) {
          // The two passes split the types so each live sprite is drawn once: 4, 9 and 13 only in
          // the background pass, the rest only in the foreground pass.
          if (foreground) {
            switch (animTypes[i]) {
            case 0:
            case 4:
            case 9:
            case 13:
              break;
            default:
              MainMidlet.drawAnim(g, animFrames[i], animDurations[i], animSteps[i]);
            }
          }
          else {
            switch (animTypes[i]) {
            case 4:
            case 9:
            case 13:
              MainMidlet.drawAnim(g, animFrames[i], animDurations[i], animSteps[i]);
              break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            }
          }
        }
      }
    }
    catch (Exception e) {
    }
  }

  private static void addEffect(int trigger, int timer) {
    if (trigger <= 0) {
      return;
    }
    try {
      synchronized (activeFlags) {
        int i = timer;

        boolean bool = false;
        // An active effect with the same key is switched off instead of being added again, so a
        // repeated call toggles it.
        for (int idx = 0; idx < activeFlags.length; idx++) {
          if ((activeFlags[idx] != 0) && (effectKey[idx] == i)) {
            activeFlags[idx] = 0;

            queueSound(5, i << 4, screenHeight - 54 - 192 + (Enemy.goalColumn << 4));
            bool = true;
          }
        }
        if (!bool) {
          // trigger + 1 is stored so a live slot is never 0, since 0 marks a free slot.
          activeFlags[effectHead] = (byte)(trigger + 1);
          effectKey[effectHead] = (short)timer;
          if (animTable[effectHead] == null) {
            animTable[effectHead] = MainMidlet.newSprite(-1);
          }
          MainMidlet.playAnim(animTable[effectHead], 15 + trigger);

          queueSound(5, timer << 4, screenHeight - 54 - 192 + (Enemy.goalColumn << 4));
          // Effects use a ring of 8 slots, and a new one overwrites the oldest.
          effectHead = (effectHead + 1) % activeFlags.length;
        }
      }
    }
    catch (Exception e) {
    }
  }

  private static void clearEffects() {
    for (int i = 0; i < activeFlags.length; i++) {
      if (activeFlags[i] != 0) {
        activeFlags[i] = 0;
        queueSound(5, effectKey[i] << 4, screenHeight - 54 - 192 + (Enemy.goalColumn << 4));
      }
    }
  }

  public final void paintScene(Graphics g)
  {
    int phase;
    if ((phase = frameCount % 4) == 0) hillPhase += 1;
    int left;
    // The next-hill distance is scaled by two neighbouring table entries blended by the frame
    // phase, weights (4 - phase)/4 and phase/4, then divided by 65536. Example: distance 100,
    // hillPhase 0, phase 2 gives (100*65536*2/4 + 100*65378*2/4) / 65536 = 99. The products fit in
    // an int only while nextHill - airTime stays below 8192.
    int hillX = (left = (nextHill - airTime) * angleTable[clamp(hillPhase, 0, angleTable.length - 1)] * (4 - phase) / 4 + (nextHill - airTime) * angleTable[clamp(hillPhase + 1, 0, angleTable.length - 1)] * phase / 4) / 65536;
    int hillLeft;
    // hillX reaches 0 once the curve runs out. The reached hill becomes the new base, a new target
    // is picked and the curve restarts.
    if ((hillLeft = nextHill - hillX) == nextHill)
    {
      airTime = nextHill;
      nextHill = MainMidlet.randomRange(MainMidlet.spriteInfo[1064] / 2, screenWidth / 2);

      hillPhase = 0;
    }

    // Offsets advance by different amounts per frame, so the three layers scroll at different
    // speeds.
    bgOffsetFar += 6;
    bgOffsetMid += 4;
    bgOffsetNear += 2;
    int x;
    for (x = 0; x < screenWidth + MainMidlet.spriteInfo[94]; x += MainMidlet.spriteInfo[94]) {
      // Each table holds (tileA, tileB) pairs, so a cell count is length / 2 and cell c starts at
      // index 2c. A -1 marks an empty cell.
      int cell = (bgOffsetNear + x) / MainMidlet.spriteInfo[94] % (movementTable.length / 2);
      short tileA = movementTable[(cell << 1)];
      short tileB = movementTable[(cell << 1) + 1];
      if ((tileA != -1) && (tileB != -1))
      {
        MainMidlet.drawSprite(g, x - bgOffsetNear % MainMidlet.spriteInfo[94], screenHeight - MainMidlet.spriteInfo[1285], tileA, tileB);
      }
    }

    // Mid and back layers are clipped above the ground strip. Full-screen clipping is restored
    // before the hill and front tiles.
    g.setClip(0, 0, screenWidth, screenHeight - MainMidlet.spriteInfo[1285]);

    for (x = 0; x < screenWidth + 40; x += 40)
    {
      int cell = (bgOffsetMid + x) / 40 % (collisionTable.length / 2);
      short tileA = collisionTable[(cell << 1)];
      short tileB = collisionTable[(cell << 1) + 1];
      if ((tileA != -1) && (tileB != -1)) {
        MainMidlet.drawSprite(g, x - bgOffsetMid % 40, screenHeight - MainMidlet.spriteInfo[1285], tileA, tileB);
      }
    }

    for (x = -32; x < screenWidth + 16; x += 16)
    {
      int cell = (bgOffsetFar + x) / 16 % (actionTable.length / 2);
      short tileA = actionTable[(cell << 1)];
      short tileB = actionTable[(cell << 1) + 1];
      switch (tileA) {
      case 25:
        MainMidlet.drawSprite(g, x - bgOffsetFar % 16 + 5, screenHeight - 16 - MainMidlet.spriteInfo[1285], tileA - 1, tileB);
      }
    }

    g.setClip(0, 0, screenWidth, screenHeight);

    MainMidlet.drawSprite(g, hillLeft, screenHeight - MainMidlet.spriteInfo[1285], 106, 16384);

    for (x = hillLeft - MainMidlet.spriteInfo[1064]; x >= -MainMidlet.spriteInfo[1064]; x -= MainMidlet.spriteInfo[1064]) {
      MainMidlet.drawSprite(g, x, screenHeight - MainMidlet.spriteInfo[1285], 106, 16386);
    }
    for (x = -32; x < screenWidth + 16; x += 16)
    {
      int cell = (bgOffsetFar + x) / 16 % (actionTable.length / 2);
      short tileA = actionTable[(cell << 1)];
      short tileB = actionTable[(cell << 1) + 1];
      switch (tileA) {
      case -1:
        break;
      case 25:
        MainMidlet.drawSprite(g, x - bgOffsetFar % 16, screenHeight - 16 - MainMidlet.spriteInfo[1285], tileA, tileB);
        break;
      default:
        MainMidlet.drawSprite(g, x - bgOffsetFar % 16, screenHeight - MainMidlet.spriteInfo[1285], tileA, tileB);
      }
    }
  }

  public final void paintStrip(Graphics g, int xOffset, int yOffset)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // The strip is clipped to the size last given to setStripSize. The caller's clip is restored
    // afterwards.
    g.setClip(0, yOffset, attackPower, defense);

    for (int k = 0; k < attackHits.length; k++) {
      if (attackHits[k] != -1) {
        MainMidlet.drawSprite(g, attackDamages[k], attackRanges[k] + yOffset, attackHits[k], 0);
      }
    }

    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final void setStripSize(int width, int height) {
    // Positions are re-rolled only when the size changes, so repeated calls with the same size
    // keep the layout. x spans from minus entry 4 of the sprite's record up to the width, and y
    // from 0 to the height minus entry 5.
    if ((attackPower != width) || (defense != height)) {
      attackPower = (short)width;
      defense = (short)height;
      for (int k = 0; k < attackHits.length; k++) {
        attackHits[k] = (short)(152 + MainMidlet.randomInt(5));
        attackDamages[k] = (short)MainMidlet.randomRange(-MainMidlet.spriteInfo[(attackHits[k] * 10 + 4)], attackPower);
        attackRanges[k] = (short)MainMidlet.randomRange(0, defense - MainMidlet.spriteInfo[(attackHits[k] * 10 + 5)]);
      }
    }
  }

  public final void reset() {
    bonusStep = (bonus = counterR = counterP = distance = distance2 = 0);
    airborne = false;
    save();
  }

  public final void restart(int maxPower) {
    // Other stored fields are read back first so that only peakDistance is cleared in the record.
    load();
    peakDistance = 0;
    save();
  }

  public final void load() {
    try {
      // With no record, the fields keep their current values.
      if (MainMidlet.recordStoreExists(2)) {
        MainMidlet.loadRecord(2);
        bestStreak = MainMidlet.recordIn.readInt();
        peakDistance = MainMidlet.recordIn.readInt();
        distance2 = MainMidlet.recordIn.readInt();
        for (int idx = 0; idx < flags.length; idx++) {
          flags[idx] = (MainMidlet.recordIn.readByte() == 1);
        }

        currentAction = MainMidlet.recordIn.readInt();

        MainMidlet.recordBuffer = null;
        MainMidlet.recordOut = null;
        MainMidlet.recordBytesIn = null;
        MainMidlet.recordIn = null;
      }
    }
    catch (Exception e) {
    }
  }

  public final void save() {
    // Nothing is written once currentAction reaches 30.
    if (currentAction >= 30) {
      return;
    }
    try {
      MainMidlet.openWriter();
      // Field order must match load: bestStreak, peakDistance, distance2, one byte per flag, then
      // currentAction.
      MainMidlet.recordOut.writeInt(bestStreak);
      MainMidlet.recordOut.writeInt(peakDistance);
      MainMidlet.recordOut.writeInt(distance2);
      for (int idx = 0; idx < flags.length; idx++) {
        MainMidlet.recordOut.writeByte(flags[idx] ? 1 : 0);
      }

      MainMidlet.recordOut.writeInt(currentAction);

      MainMidlet.flushRecord(2);
      MainMidlet.recordBuffer = null;
      MainMidlet.recordOut = null;
      MainMidlet.recordBytesIn = null;
      MainMidlet.recordIn = null;
    }
    catch (Exception e) {
    }
  }
}
