import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/** Main game canvas: screen layout, level loading, camera scrolling and screen effects. */
public final class GameState extends Canvas implements Runnable {

	private static HG midlet;

	static MoreGamesPanel moreGames = null;

	static boolean busy = false; // is blocked

	static Thread thread = null; // main thread

	static int screenWidth = 0; // canvas width

	static int screenHeight = 0; // canvas height

	static int[] palette;

	static Font[] fonts;

	static int[] fontSizes;

	static Image splashImage = null;

	static boolean quitRequested = false;

	static String[] labels = null;

	private long lastTickTime = -1L;

	int state = -1; // current screen identifier

	static boolean dirty = false;

	public static int frameCount = 0; // frame counter

	private boolean active = true;

	private boolean running2 = false;

	static int nextState; // scrolling mode

	private static int cameraX;

	private static int cameraY;

	private static int heroLevel;

	private static int heroExp;

	private static int enemyCount;

	private static int homeState;

	private static int coinCount;

	private static int keyCount;

	private static int lives;

	private String[] menuItems;

	private int messageLimit;

	private int currentCount;

	private int messageColor;

	private int shakeCounter;

	private boolean blinkPhase = false;

	private boolean animating = false;

	static byte[][] regionData;

	private short direction;

	/** Background cloud sprite indices, positions and speeds. */
	private static short[] cloudSprites;

	private static short[] cloudPositions;

	private static byte[] cloudSpeeds;

	private static short bgIndex = -1;

	private static short floorTile = -1;

	private static short cloudIndex = -1;

	private static short frontTile = -1;

	private DataInputStream dataStream;

	private int mode = 0;

	private int cursorX = 80; // horizontal cursor coordinate

	private boolean draggingX = false;

	private boolean draggingY = false;

	private float scale = 0.0F;

	private static int bossMaxHp;

	static int bossLevel;

	private static int focusY;

	private int animFrame = 0;

	static int peakLevel; // remaining shake strength

	private static int shakeX;

	private static int shakeY;

	int currentAction = 0;

	boolean[] flagHolder = { false };

	/** Store the new canvas size and lay out the current screen again. */
	public final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;

		if (quitRequested)
			labels = null;

		checkDisplaySize(w, h, false);

		switch (state) {
		case 101:
		case 102:
			resetView();
			if (mode == 0) {
				// In mode 0, the vertical limit, target and position are all set to 27, so the
				// view rests there.
				cameraY = keyCount = homeState = 27;
			}
			break;

		default:
			mode = 7;
			setStripSize(screenWidth, screenHeight);
		}

		// refresh the open menu for the new size
		if (HG.menuOpen)
			HG.openScreen(HG.currentScreen);
	}

	/** Prepare the resources of the given loading stage and load the flagged images.
	@param stage the loading stage.
	@return false if the images could not be loaded. */
	public final boolean isUnlocked(int stage) {
		int i;

		// clear every sprite flag, then flag the sprites of group 11
		for (i = HG.images.length; --i >= 0;) {
			HG.spriteInfo[i * 10 + 9] = 0;
		}
		for (i = HG.images.length; --i >= 0;) {
			if (HG.spriteInfo[i * 10 + 8] == 11)
				HG.spriteInfo[i * 10 + 9] = 1;
		}

		// Stage 1 (unless a quit is requested) and stages 2 and 5 leave only the switch, so they
		// go on to clear the level and flag the common groups and single sprites below. Stage 101,
		// any other stage and stage 1 after a quit request jump past all of that.
		release: {
			switch (stage) {
			case 1:
				// reset the progress count
				LoaderThread.progress = 0; // used by gauge

				Runtime.getRuntime();
				LoaderThread.progress += 5;

				HG.loadLangHeader();

				// parse the locale if available, but always uppercase it
				String localeStr;
				if ((localeStr = System.getProperty("microedition.locale")) != null)
					localeStr = localeStr.toUpperCase();

				HG.selectLanguage(localeStr);
				LoaderThread.progress += 5; // used by gauge

				// set up the more games panel
				moreGames = new MoreGamesPanel(midlet);
				LoaderThread.progress += 5; // used by gauge

				if (quitRequested) {
					break release;
				}

				// get the player list
				HG.loadPlayers();

				LoaderThread.progress += 5; // used by gauge
				break;
			case 2:
			case 5:
				break;
			case 101:
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 1)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 3)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 8)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 10)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 10)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 12)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 4)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 5)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 6)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				for (i = HG.images.length; --i >= 0;) {
					if (HG.spriteInfo[i * 10 + 8] == 7)
						HG.spriteInfo[i * 10 + 9] = 1;
				}
				break release;

			default:
				break release;
			}

			clearLevel();

			for (i = HG.images.length; --i >= 0;) {
				if (HG.spriteInfo[i * 10 + 8] == 14)
					HG.spriteInfo[i * 10 + 9] = 1;
			}

			// Literal indices address slot 9 of one sprite's record. For example, 99 is the flag
			// of sprite 9 (9 * 10 + 9).
			HG.spriteInfo[99] = 1;

			for (i = HG.images.length; --i >= 0;) {
				if (HG.spriteInfo[i * 10 + 8] == 1)
					HG.spriteInfo[i * 10 + 9] = 1;
			}
			for (i = HG.images.length; --i >= 0;) {
				if (HG.spriteInfo[i * 10 + 8] == 8)
					HG.spriteInfo[i * 10 + 9] = 1;
			}
			for (i = HG.images.length; --i >= 0;) {
				if (HG.spriteInfo[i * 10 + 8] == 5)
					HG.spriteInfo[i * 10 + 9] = 1;
			}

			// flag single sprites
			HG.spriteInfo[789] = 1;
			HG.spriteInfo[779] = 1;

			HG.spriteInfo[259] = 1;
			HG.spriteInfo[249] = 1;
			HG.spriteInfo[439] = 1;
			HG.spriteInfo[429] = 1;

			HG.spriteInfo[949] = 1;
			HG.spriteInfo[1029] = 1;

			HG.spriteInfo[309] = 1;

			HG.spriteInfo[499] = 1;
			HG.spriteInfo[489] = 1;
			HG.spriteInfo[519] = 1;
			HG.spriteInfo[509] = 1;

			HG.spriteInfo[869] = 1;
			HG.spriteInfo[859] = 1;
			HG.spriteInfo[579] = 1;
			HG.spriteInfo[569] = 1;
			HG.spriteInfo[909] = 1;
			HG.spriteInfo[899] = 1;

			HG.spriteInfo[279] = 1;
			HG.spriteInfo[269] = 1;

			HG.spriteInfo[729] = 1;
			HG.spriteInfo[719] = 1;

			HG.spriteInfo[359] = 1;
			HG.spriteInfo[349] = 1;

			HG.spriteInfo[729] = 1;
			HG.spriteInfo[719] = 1;

			HG.spriteInfo[689] = 1;
			HG.spriteInfo[679] = 1;
			HG.spriteInfo[709] = 1;
			HG.spriteInfo[699] = 1;

			HG.spriteInfo[689] = 1;
			HG.spriteInfo[679] = 1;

			HG.spriteInfo[989] = 1;
			HG.spriteInfo[979] = 1;
			HG.spriteInfo[989] = 1;
			HG.spriteInfo[979] = 1;
		}

		switch (stage) {
		case 101: {
			final int temp = currentAction;

			// load the level data
			GameState game = this;
			game.running2 = true;
			clearLevel();
			try {
				game.dataStream = new DataInputStream(getClass().getResourceAsStream("/data"));

				// Each data section starts with its length as a short. Sections whose tables
				// already exist are skipped by that length, so the stream stays aligned for the
				// sections after them.
				int base;
				if (Enemy.unitTable == null) {
					loadSpriteData(game.dataStream);
				} else {
					base = game.dataStream.readShort(); // section size
					game.dataStream.skip(base);
				}

				if (Enemy.stateTable == null) {
					loadActorData(game.dataStream);
				} else {
					base = game.dataStream.readShort(); // section size
					game.dataStream.skip(base);
				}

				// This short is read only to move past it to the level count.
				game.dataStream.readShort();

				// Valid levels are 0 to count - 1. With a count of 5, level 5 fails because 5 - 1
				// < 5.
				if ((base = game.dataStream.readShort()) - 1 < temp) {
					throw new Exception("Invalid Level Selected!");
				}

				// jump to the current level
				for (i = 0; i < temp; i++) {
					base = game.dataStream.readShort(); // section size
					game.dataStream.skip(base);
				}
				game.loadLevel(game.dataStream);
				loadActors(game.dataStream);
				game.loadExtra(game.dataStream);

				game.dataStream.close();
			} catch (Exception e) {
			}

			// The tile and background sprites named by the loaded level are flagged here, so
			// loadImages picks them up with the rest.
			HG.spriteInfo[frontTile * 10 + 9] = 1;
			HG.spriteInfo[floorTile * 10 + 9] = 1;
			HG.spriteInfo[cloudIndex * 10 + 9] = 1;
			HG.spriteInfo[bgIndex * 10 + 9] = 1;

			break;
		}
		default:
			break;
		}

		// Gives other threads, such as the one drawing the gauge, a chance to run before the long
		// image load.
		Thread.yield();

		// load the flagged images
		if (!HG.loadImages()) {
			return false;
		}

		return true;
	}

	/** Create an empty text buffer: a bounds array and the vectors of lines and their attributes. */
	private static Object[] createTextBuffer(int mw, int fg, int y, int h) {
		Object[] vs = new Object[3];

		// Slots 8 and 9 grow with each addText call to hold the total width and height of the
		// text. Bit 1 of the flags keeps strings as single lines, and bits 1 and 4 together lay
		// them out in one row.
		int[] bounds = new int[10];
		bounds[0] = 0; // flags
		bounds[1] = 0x7F; // frame sprite
		bounds[2] = mw; // wrap width
		bounds[3] = 40;

		Vector vr1 = new Vector();
		Vector vr2 = new Vector();

		vs[0] = bounds;
		vs[1] = vr1;
		vs[2] = vr2;

		return vs;
	}

	/** Add a string to a text buffer, wrapping it unless the buffer holds single lines, and grow its bounds. */
	private static void addText(Object[] b, Object object, int[] s) {
		synchronized (b) {
			int[] bounds = (int[]) b[0];
			Vector lines = (Vector) b[1];
			Vector fonts = (Vector) b[2];

			if (object instanceof String) {
				String s2 = object.toString();
				final int ascent = HG.getFontAscent(s[3]);
				final int ascent2 = ascent + 2;

				if ((bounds[0] & 1) == 1) {
					lines.addElement(object);
					// Every line added by one call shares the same attribute array s, so the width
					// and height written into it apply to all those lines.
					fonts.addElement(s);

					int w = HG.textWidth(s2, GameState.fonts[s[3]]);
					s[1] = w;
					s[2] = ascent2;

					if ((bounds[0] & 5) == 5) {
						// accumulate the row
						bounds[8] += w;
						bounds[9] = Math.max(bounds[9], ascent2);
					} else {
						// accumulate the column
						bounds[8] = Math.max(bounds[8], w);
						bounds[9] += ascent2;
					}
				} else {
					// The wrap width is reduced by slot 4 of the frame sprite's record. For
					// example, a width of 100 with a value of 8 wraps at 92.
					final short mw = HG.spriteInfo[bounds[1] * 10 + 4];

					// wrap the text to the buffer width less the frame
					String[] t = HG.wrapText(s2, GameState.fonts[s[3]], bounds[2] - mw, 0);
					s[1] = bounds[2];
					s[2] = ascent2;

					for (int i = 0; i < t.length; i++) {
						lines.addElement(t[i]);
						fonts.addElement(s);

						bounds[9] += ascent2;
					}

					bounds[8] = Math.max(bounds[8], s[1]);
				}
			}
		}
	}

	/** Set the vertical offset of a text buffer. */
	private static void setBounds(Object[] b, int x, int y) {
		synchronized (b) {
			int[] bounds = (int[]) b[0];

			bounds[6] = 0;
			bounds[7] = y;
		}
	}

	/** Limit a scroll step to -5..5. */
	private static int clampSpeed(int i, int x) {
		final int max = 5;
		final int min = -5;

		if (i < min)
			return min;
		if (i > max)
			return max;
		return i;
	}

	/** Clamp a value into a range.
	@param i the value to use.
	@param min the lower bound.
	@param max the upper bound.
	@return the clamped value, or min if the range is empty. */
	public static final int clamp(int i, int min, int max) {
		// Returns min when the range is empty or a single value.
		if (min < max) {
			if (i < min) {
				return min;
			}
			if (i > max) {
				return max;
			}
			return i;
		}

		return min;
	}

	/** Return the sign of a number.
	@param i the value to use.
	@return -1, 0 or 1. */
	public static final int sign(int i) {
		if (i < 0) {
			return -1;
		}
		if (i > 0) {
			return 1;
		}
		return 0;
	}

	/** Move the camera toward its targets according to the scrolling mode. */
	private synchronized final void updateScroll() {
		int delta;

		switch (nextState) {
		case 0:
			GameState g = this;
			if (nextState == 0) {
				// keep the cursor away from the screen edges
				if (cameraX > heroLevel && g.cursorX < 20) {
					delta = clampSpeed((20 - g.cursorX) / 2, 5);
					cameraX -= delta;
					g.cursorX += delta;
				}

				if (cameraX < heroExp && g.cursorX > screenWidth - 20) {
					delta = clampSpeed((screenWidth - 20 - g.cursorX) / 2, 5);
					cameraX -= delta;
					g.cursorX += delta;
				}

				cameraX = clamp(cameraX, heroLevel, heroExp);
			}
			break;

		case 1:
		case 4:
			if ((delta = coinCount - cameraX) > 0) {
				// The step is a twentieth of the distance, limited to 3..15 pixels. A distance of
				// 100 moves 5, and a distance of 10 still moves 3.
				delta = clamp(delta / 20, 3, 15);
			}
			if (delta < 0) {
				delta = clamp(delta / 20, -15, -3);
			}

			// The step never passes the target: with 2 pixels left, it moves 2. A step of 0 means
			// the target has been reached.
			if (Math.abs(delta) > Math.abs(coinCount - cameraX)) {
				delta = coinCount - cameraX;
			}

			cameraX += delta;
			if (delta == 0) {
				nextState = 0;
				if (animFrame == 48)
					animFrame = 0;
			}
			break;

		case 2:
			if (bossMaxHp == 0) {
				if ((delta = clamp(bossLevel - screenWidth / 2, heroLevel, heroExp) - cameraX) > 0) {
					delta = clamp(delta / 20, 3, 15);
				}
				if (delta < 0) {
					delta = clamp(delta / 20, -15, -3);
				}

				cameraX += delta;
				Math.abs(delta);
				Math.abs(coinCount - cameraX);
			}
			else {
				if ((delta = focusY - screenWidth / 2 - cameraX) > 0) {
					delta = clamp(delta / 20, 3, 15);
				}
				if (delta < 0) {
					delta = clamp(delta / 20, -15, -3);
				}

				if (Math.abs(delta) > Math.abs(coinCount - cameraX)) {
					delta = coinCount - cameraX;
				}

				cameraX += delta;
			}
			break;

		case 3:
			// bounce between the edges
			if ((cameraX += lives) > heroExp || cameraX < 0) {
				lives = -lives;
			}
			break;
		}

		// vertical scrolling
		if ((delta = keyCount - cameraY) > 0) {
			delta = clamp(delta / 20, 3, 15);
		}
		if (delta < 0) {
			delta = clamp(delta / 20, -15, -3);
		}

		if (Math.abs(delta) < Math.abs(3)) {
			delta = keyCount - cameraY;
		}

		cameraY += delta;

		// perform final clamps
		cameraX = clamp(cameraX, heroLevel, heroExp);
		cameraY = clamp(cameraY, 0, homeState);
	}

	/** Advance the message timer by 50 ms and clear it once it has expired. */
	private synchronized final void tickTimer() {
		if (currentCount < messageLimit) {
			// Each call counts as 50 ms. Once the limit is reached, both values return to 0, which
			// hides the message.
			currentCount += 50;
		} else {
			currentCount = messageLimit = 0;
		}
	}

	/** Show a wrapped message for the given number of seconds, or 3 seconds if negative. */
	private synchronized final void showMessage(int i, int color, int duration) {
		messageColor = color;

		menuItems = HG.wrapText(HG.getString(i), GameState.fonts[7], screenWidth, 0);

		currentCount = 0;

		if (duration >= 0) {
			// The duration is given in seconds: 2 becomes 2000 ms.
			messageLimit = duration * 1000;
		} else {
			messageLimit = 3000;
		}
	}

	/** Reset the scroll limits, camera and shake to their initial values. */
	private synchronized final void resetView() {
		heroLevel = 8;
		// Each region column is 16 pixels wide. With 40 columns and a 240-pixel screen, the limits
		// are 8..391. The maximum is never below 8, so clamp never gets an inverted range.
		heroExp = Math.max((regionData.length << 4) - screenWidth - 1 - 8, heroLevel);
		// Starts centred on the level: 640 / 2 - 240 / 2 = 200.
		cameraX = coinCount = (regionData.length << 4) / 2 - screenWidth / 2;
		nextState = 0;
		cameraX = clamp(cameraX, heroLevel, heroExp);
		lives = 3;
		keyCount = 0;
		cameraY = 0;
		enemyCount = 0;
		homeState = 27;
		shakeCounter = 0;
		peakLevel = 0;
		shakeY = 0; // no vertical shake
		shakeX = 0; // no horizontal shake
	}

	/** Move the background clouds and recycle those that leave the screen. */
	private void updateParticles() {
		for (int i = 0; i < cloudSprites.length; i++) {
			cloudPositions[i] += cloudSpeeds[i];

			// check if this cloud is outside the screen
			if (cloudPositions[i] < -HG.spriteInfo[cloudSprites[i] * 10 + 4] * 100
					|| cloudPositions[i] > (screenWidth + (screenWidth >> 3) + HG.spriteInfo[cloudSprites[i] * 10 + 4]) * 100) {
				// pick a new sprite and speed
				cloudSprites[i] = (short) (15 + HG.randomInt(3));
				cloudSpeeds[i] = (byte) (HG.randomRange(-30, 30) + direction);
				if (cloudSpeeds[i] == 0)
					cloudSpeeds[i] = 50;

				// Only the magnitude of the random speed is kept, and its sign is taken from
				// direction, so every recycled cloud moves the same way. A speed of 0 becomes 50
				// first, so a cloud does not stand still whenever direction is non-zero.
				cloudSpeeds[i] = (byte) (Math.abs(cloudSpeeds[i]) * sign(direction));

				// start at the edge it moves in from
				if (cloudSpeeds[i] > 0) {
					cloudPositions[i] = (short) (-HG.spriteInfo[cloudSprites[i] * 10 + 4] * 100);
				} else {
					cloudPositions[i] = (short) ((screenWidth + (screenWidth >> 3) + HG.spriteInfo[cloudSprites[i] * 10 + 4]) * 100);
				}
			}
		}
	}

	/** Update the current shake offset. */
	private static void updateShake() {
		// while the peak is positive set the shake to a random value between
		// plus and minus the peak and decrement the peak every other frame
		if (peakLevel > 0) {
			shakeX = HG.randomRange(-peakLevel, peakLevel);
			shakeY = HG.randomRange(-peakLevel, peakLevel);

			// The peak drops every other frame, so a peak of 4 shakes for 8 frames.
			if (frameCount % 2 == 0)
				peakLevel--;
		} else {
			shakeY = 0; // no vertical shake
			shakeX = 0; // no horizontal shake
		}
	}

}
