/*
 * Shows a "more games" screen driven by a key=value resource named "mi". The constructor parses it
 * into props, registers a menu entry, counts slots and reads six colours. show either lays out the
 * first slot or, with no slots, opens the configured URL and returns to screen 5. While shown,
 * handleInput cycles through the slots via selectGame, which loads images and wraps the
 * description; paint draws from that state, and pointerPressed turns touches into key presses.
 * Activating a link may first show an exit text page (exitLines) before openLink calls
 * platformRequest.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGamesPanel
{
	private boolean hasConfig = false;
	private HG host = null;
	private boolean exitAllowed = false;
	private Hashtable props = null;
	private int[] colors = null;
	private int gameCount = 0;
	/**
	 * Slot index from 0 to gameCount - 1. Slot i is game i + 1 when that game's name exists,
	 * otherwise the operator entry.
	 */
	private int selected = 0;
	private String link = null;
	private Image keyIcons = null;
	private Image gameIcon = null;
	private int keyIconWidth = 0;
	private int keyIconHeight = 0;
	private int hitWidth = 0;
	private int hitHeight = 0;
	private int leftX = 0;
	private int textMargin = 0;
	private int textWidth = 0;
	private int textHeight = 0;
	private int scrollOffset = 0;
	private String[] descLines = null;
	/**
	 * The exit* fields describe the exit text page; exitLines being non-null is what marks that
	 * page as showing.
	 */
	private int exitScroll = 0;
	private int exitX = 0;
	private int exitWidth = 0;
	private int exitHeight = 0;
	private int exitY = 0;
	private String[] exitLines = null;
	/**
	 * Stays true unless moregames.device.platformrequest is present with a value other than
	 * exactly "true".
	 */
	private boolean platformOk = true;

	/**
	 * If loadConfigFile returns false, readConfig is skipped, so gameCount stays 0 and show goes
	 * straight to openLink.
	 */
	public MoreGamesPanel(HG midlet)
	{
		try
		{
			host = midlet;
			props = new Hashtable();
			hasConfig = loadConfigFile();
			if (hasConfig)
				readConfig();
		}
		catch (Exception e) {}
	}

	private void readConfig()
	{
		int insertAt = -1;
		try
		{
			if (props.containsKey("moregames.name"))
				try
				{
					props.get("moregames.name");
				}
				catch (Exception e) {}
			// The menu entry goes right after the index findStartIndex returns. When that is -1 or
			// the call throws, it goes at screenScripts[0].length / 4.
			insertAt = HG.findStartIndex(0, 205);
		}
		catch (Exception e) {}
		try
		{
			if (insertAt == -1)
				insertAt = HG.screenScripts[0].length / 4 - 1;
			HG.insertScriptEntry(0, insertAt + 1, 189, 20, 101, -1);
		}
		catch (Exception e) {}
		try
		{
			// When moregames.url is set, gameCount stays 0, and show then opens that URL
			// directly.
			if (!props.containsKey("moregames.url"))
			{
				// Game slots are numbered from 1 and counted up to the first missing name, so with
				// game.1 and game.3 defined only one is counted. An operator entry adds one more
				// slot; it is reached at index gameCount - 1 because selectGame falls through to
				// the operator branch when game.(index+1).name is absent.
				for (int i = 1; props.containsKey(new StringBuffer().append("moregames.game.").append(i).append(".name").toString()); ++i)
					++gameCount;
				if (props.containsKey("moregames.operator.name"))
					++gameCount;
			}
		}
		catch (Exception e) {}
		// A colour that fails to parse as hex ends this block, so it and every later slot stay 0
		// from the new array.
		try
		{
			colors = new int[6];
			if (props.containsKey("moregames.color.game.bg"))
				colors[0] = Integer.parseInt((String) props.get("moregames.color.game.bg"), 16);
			else
				colors[0] = 0;
			if (props.containsKey("moregames.color.game.desc"))
				colors[1] = Integer.parseInt((String) props.get("moregames.color.game.desc"), 16);
			else
				colors[1] = 16777215;
			if (props.containsKey("moregames.color.operator.bg"))
				colors[2] = Integer.parseInt((String) props.get("moregames.color.operator.bg"), 16);
			else
				colors[2] = 0;
			if (props.containsKey("moregames.color.operator.desc"))
				colors[3] = Integer.parseInt((String) props.get("moregames.color.operator.desc"), 16);
			else
				colors[3] = 16777215;
			if (props.containsKey("moregames.color.na.bg"))
				colors[4] = Integer.parseInt((String) props.get("moregames.color.na.bg"), 16);
			else
				colors[4] = 16711680;
			if (props.containsKey("moregames.color.na.desc"))
				colors[5] = Integer.parseInt((String) props.get("moregames.color.na.desc"), 16);
			else
				colors[5] = 16777215;
		}
		catch (Exception e) {}
		try
		{
			exitAllowed = true;
		}
		catch (Exception e) {}
		try
		{
			if (props.containsKey("moregames.device.platformrequest"))
			{
				String flag = (String) props.get("moregames.device.platformrequest");
				if (flag.equals("true"))
					platformOk = true;
				else
					platformOk = false;
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Returns false when the resource is empty, on any read or parse error, or when
	 * moregames.url.jad.key names an application property that is not set.
	 */
	private boolean loadConfigFile()
	{
		DataInputStream dis = null;
		try
		{
			StringBuffer text = new StringBuffer();
			dis = new DataInputStream(getClass().getResourceAsStream("mi"));
			int ch = 0;
			// An available() of zero or less is treated as an empty file, and no parsing happens.
			if (dis.available() <= 0)
				return false;
			while ((ch = readUtf8Char(dis)) != -1)
				text = text.append((char) ch);
			dis.close();
			parseConfig(text.toString());
			String keyName = (String) props.get("moregames.url.jad.key");
			if (keyName != null && host.getAppProperty(keyName) == null)
				return false;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				// This second close also runs after the close above, and when dis is null; the
				// catch absorbs either case.
				dis.close();
			}
			catch (Exception x) {}
		}
	}

	// Decodes one UTF-8 encoded character; returns -1 at end of stream.
	private static int readUtf8Char(InputStream in)
	{
		int result = -1;
		boolean done = false;
		int code = 0;
		int remaining = 0;
		try
		{
			int value = 0;
			while (!done && (value = in.read()) != -1)
				if (remaining > 0 && (value & 192) == 128)
				{
					--remaining;
					code |= (value & 63) << remaining * 6;
					if (remaining == 0)
					{
						result = code;
						done = true;
					}
				}
				else
				{
					// Any other byte restarts decoding. A stray continuation byte, or a lead byte
					// of the form 11111xxx, matches no branch and is dropped, and reading goes on.
					code = 0;
					remaining = 0;
					if ((value & 128) == 0)
					{
						result = value;
						done = true;
					}
					else if ((value & 224) == 192)
					{
						remaining = 1;
						code = (value & 31) << 6;
					}
					else if ((value & 240) == 224)
					{
						remaining = 2;
						code = (value & 15) << 12;
					}
					else if ((value & 248) == 240)
					{
						remaining = 3;
						code = (value & 7) << 18;
					}
				}
		}
		catch (Exception e) {}
		// If the stream ends in the middle of a sequence, the partial code is dropped and -1 is
		// returned.
		return result;
	}

	// Parses key=value lines, each terminated by a two-character line break.
	private void parseConfig(String input)
	{
		try
		{
			StringBuffer key = new StringBuffer();
			StringBuffer val = new StringBuffer();
			int lineEnd;
			// Lines end at '\r', and the next line starts two characters later, past the line
			// feed. Text after the last '\r' is never parsed, so the final line needs its own line
			// break.
			for (int start = 0; (lineEnd = input.indexOf('\r', start)) != -1; start = lineEnd + 2)
			{
				// A line with no '=' (or a blank one) is skipped.
				int sep = input.indexOf('=', start);
				// If sep lies beyond lineEnd, the nearest '=' belongs to a later line.
				if (sep == -1 || sep > lineEnd)
					continue;
				// The key is everything before the first '=' and the value everything after it, so
				// "a=b=c" stores key a with value "b=c". Nothing is trimmed, and a repeated key
				// keeps its last value.
				key = key.append(input.substring(start, sep++));
				val = val.append(input.substring(sep, lineEnd));
				props.put(key.toString(), val.toString());
				key = new StringBuffer();
				val = new StringBuffer();
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Always returns false, whatever was drawn.
	 */
	public final boolean paint(Graphics g)
	{
		// The panel is shown only until GameState reports landscape or screenUnsupported; after that only the
		// status message is drawn.
		if (!GameState.landscape && !GameState.screenUnsupported)
		{
			// While paused, only two centred strings over a filled background are drawn.
			if (GameState.paused)
			{
				int cx = GameState.screenWidth >> 1;
				int cy = GameState.screenHeight >> 1;
				int lineH = GameState.fonts[3].getHeight();
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.setColor(GameState.colors[3]);
				g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.setColor(GameState.colors[0]);
				g.drawString(HG.getString(212), cx, cy - lineH * 2, 17);
				g.drawString(HG.getString(231), cx, cy, 17);
				return false;
			}
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.setFont(GameState.fonts[3]);
			// The exit text page replaces the description and uses the game colours.
			if (exitLines != null)
			{
				g.setColor(colors[0]);
				g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
				g.setColor(colors[1]);
				drawTextLines(g, exitLines, 0, 0, 0, exitWidth, exitHeight);
			}
			else
			{
				// The slot is drawn as a game when game.(selected+1).name exists, otherwise as the
				// operator entry. The operator entry switches to the na colours when platformOk is
				// false.
				if (props.containsKey(new StringBuffer().append("moregames.game.").append(selected + 1).append(".name").toString()))
				{
					g.setColor(colors[0]);
					g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
					g.setColor(colors[1]);
					if (gameIcon != null)
						g.drawImage(gameIcon, (GameState.screenWidth >> 1) - (gameIcon.getWidth() >> 1), 4, 20);
				}
				else if (props.containsKey("moregames.operator.name"))
				{
					if (platformOk)
						g.setColor(colors[2]);
					else
						g.setColor(colors[4]);
					g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
					if (platformOk)
						g.setColor(colors[3]);
					else
						g.setColor(colors[5]);
					if (gameIcon != null)
						g.drawImage(gameIcon, GameState.screenWidth - keyIconWidth, GameState.screenHeight - keyIconHeight - gameIcon.getHeight(), 24);
				}
				drawTextLines(g, descLines, 0, leftX, textMargin, textWidth, textHeight);
			}
			boolean hasLink = false;
			g.setColor(colors[1]);
			// The link key is offered when the game slot has a link or link.jad.key, or when it
			// lacks a direct link and the operator has one. Without platform requests it is hidden
			// except on the exit page.
			if (props.containsKey(new StringBuffer().append("moregames.game.").append(selected + 1).append(".link").toString()) || props.containsKey(new StringBuffer().append("moregames.game.").append(selected + 1).append(".link.jad.key").toString()))
				hasLink = true;
			if (!props.containsKey(new StringBuffer().append("moregames.game.").append(selected + 1).append(".link").toString()) && (props.containsKey("moregames.operator.link") || props.containsKey("moregames.operator.link.jad.key")))
				hasLink = true;
			if (!platformOk && exitLines == null)
				hasLink = false;
			// The icon sheet holds six frames of keyIconWidth, and each draw shifts the sheet so
			// the clip shows one frame. Frame 5 shows at the left and frame 4 at the right; for
			// example, the right image starts at screenWidth - 5w while the clip starts at
			// screenWidth - w. The arrows show only when there is more than one slot.
			if (keyIcons != null && gameCount > 1 && exitLines == null)
			{
				g.setClip(0, 0, keyIconWidth, GameState.screenHeight);
				g.drawImage(keyIcons, -(5 * keyIconWidth), (GameState.screenHeight >> 1) - (keyIconHeight >> 1), 20);
				g.setClip(GameState.screenWidth - keyIconWidth, 0, keyIconWidth, GameState.screenHeight);
				g.drawImage(keyIcons, GameState.screenWidth - keyIconWidth - 4 * keyIconWidth, (GameState.screenHeight >> 1) - (keyIconHeight >> 1), 20);
			}
			if (hasLink)
				if (keyIcons == null || link == null)
				{
					g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
					if (props.containsKey("moregames.text.visit"))
						g.drawString((String) props.get("moregames.text.visit"), 0, GameState.screenHeight - keyIconHeight, 20);
				}
				else
				{
					g.setClip(0, GameState.screenHeight - keyIconHeight, keyIconWidth, keyIconHeight);
					g.drawImage(keyIcons, 0 * keyIconWidth, GameState.screenHeight - keyIconHeight, 20);
				}
			if (keyIcons != null)
			{
				g.setClip(GameState.screenWidth - keyIconWidth, GameState.screenHeight - keyIconHeight, keyIconWidth, keyIconHeight);
				// Frame 1 goes in the bottom-right corner, the same box that pointerPressed maps
				// to its second corner key.
				g.drawImage(keyIcons, GameState.screenWidth - keyIconWidth - 1 * keyIconWidth, GameState.screenHeight - keyIconHeight, 20);
			}
			else
			{
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
				if (props.containsKey("moregames.text.back"))
					g.drawString((String) props.get("moregames.text.back"), GameState.screenWidth, GameState.screenHeight - keyIconHeight, 24);
			}
			return false;
		}
		// This is the landscape or unsupported screen. The message is wrapped into
		// GameState.orientationLines once and the app paused; later paints only redraw those
		// lines.
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
		g.setColor(16777215);
		g.setFont(GameState.fonts[3]);
		if (GameState.orientationLines != null)
		{
			int len = GameState.orientationLines.length;
			int lineH = GameState.fonts[3].getHeight() + 2;
			int y = GameState.screenHeight / 2;
			for (int i = 0; i < len; ++i)
			{
				g.drawString(GameState.orientationLines[i], GameState.screenWidth >> 1, y, 17);
				y += lineH;
			}
		}
		else
			try
			{
				String msg = null;
				msg = GameState.screenUnsupported ? HG.getString(220) : HG.getString(219);
				// An empty message draws nothing and leaves orientationLines null, so the lookup
				// repeats on every paint.
				if (!msg.equals(""))
				{
					GameState.orientationLines = HG.wrapText(msg, GameState.fonts[3], GameState.screenWidth - 10, 0);
					host.pauseApp();
				}
			}
			catch (Exception e) {}
		return false;
	}

	private static void drawTextLines(Graphics g, String[] lines, int scroll, int clipX, int clipY, int clipW, int clipH)
	{
		if (lines == null)
			return;
		int lineH = GameState.fonts[3].getHeight();
		int total = lines.length * lineH;
		int count = lineH * lines.length > total ? lines.length + 2 : lines.length;
		int y = clipY - scroll % lineH;
		int idx = scroll / lineH % count;
		g.setClip(clipX, clipY, clipW, clipH);
		for (int i = 0; i < count; ++i)
		{
			if (idx < lines.length)
				g.drawString(lines[idx], GameState.screenWidth / 2, y, 17);
			y += lineH;
			if (++idx >= count)
				idx = 0;
		}
	}

	/**
	 * Lays out the panel for one slot. The soft-key sheet loads once, and if it is missing the
	 * font height stands in for the icon size. For example, a 240-wide screen with 20-pixel icons
	 * gives leftX 20, textWidth 200 and a wrap width of 180. Always returns false.
	 */
	private boolean selectGame(int index)
	{
		if (keyIcons == null)
		{
			try
			{
				keyIcons = Image.createImage("/mg/softkeyicons.png");
				keyIconWidth = keyIcons.getWidth() / 6;
				keyIconHeight = keyIcons.getHeight();
			}
			catch (Exception e)
			{
				keyIcons = null;
			}
		}
		if (keyIcons == null)
			keyIconWidth = keyIconHeight = GameState.fonts[3].getHeight();
		hitWidth = keyIconWidth + 10;
		hitHeight = keyIconHeight + 10;
		leftX = keyIconWidth;
		textWidth = GameState.screenWidth - 2 * leftX;
		textMargin = 4;
		textHeight = GameState.screenHeight - (textMargin + keyIconHeight);
		String desc = "";
		if (props.containsKey(new StringBuffer().append("moregames.game.").append(index + 1).append(".name").toString()))
		{
			desc = (String) props.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".desc").toString());
			try
			{
				gameIcon = Image.createImage(new StringBuffer().append("/mg/game").append(index + 1).append(".png").toString());
				// A game icon sits at the top, so the text starts below it: a 40-pixel icon gives
				// textMargin 48.
				textMargin = gameIcon.getHeight() + 8;
				textHeight = GameState.screenHeight - (textMargin + keyIconHeight);
			}
			catch (Exception e)
			{
				gameIcon = null;
			}
			link = (String) props.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".link").toString());
			if (props.containsKey(new StringBuffer().append("moregames.game.").append(index + 1).append(".link.jad.key").toString()))
			{
				link = (String) props.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".link.jad.key").toString());
				// With link.jad.key, the stored value names an application property whose value
				// becomes the link. MIDP getAppProperty gives null when that property is unset,
				// which hides the link icon.
				link = host.getAppProperty(link);
			}
		}
		else if (props.containsKey("moregames.operator.name"))
		{
			if (!platformOk)
				desc = (String) props.get("moregames.text.jarsize1");
			else
				desc = (String) props.get("moregames.operator.desc");
			try
			{
				gameIcon = Image.createImage("/mg/operator.png");
				// The operator icon is drawn at the bottom, so it shrinks textHeight instead of
				// moving textMargin.
				textHeight = GameState.screenHeight - (textMargin + keyIconHeight + gameIcon.getHeight());
			}
			catch (Exception e)
			{
				gameIcon = null;
			}
			link = (String) props.get("moregames.operator.link");
			if (props.containsKey("moregames.operator.link.jad.key"))
			{
				link = (String) props.get("moregames.operator.link.jad.key");
				link = host.getAppProperty(link);
			}
		}
		// A missing description property leaves descLines null, and drawTextLines then draws
		// nothing.
		descLines = desc != null ? HG.wrapText(desc, GameState.fonts[3], textWidth - 20, 0) : null;
		scrollOffset = 0;
		return false;
	}

	/**
	 * Maps touches onto the key codes the view already handles. The two bottom corner boxes,
	 * hitWidth by hitHeight, are tested before the side boxes. Returns true only when a region was
	 * hit.
	 */
	public final boolean pointerPressed(int x, int y)
	{
		if (x >= 0 && x <= hitWidth && y >= GameState.screenHeight - hitHeight && y <= GameState.screenHeight)
		{
			HG.gameView.keyPressed(-6);
			return true;
		}
		if (x >= GameState.screenWidth - hitWidth && x <= GameState.screenWidth && y >= GameState.screenHeight - hitHeight && y <= GameState.screenHeight)
		{
			HG.gameView.keyPressed(-7);
			return true;
		}
		// The side areas are centred on half the screen height, where paint draws the arrow icons.
		if (x >= 0 && x <= hitWidth && y >= (GameState.screenHeight >> 1) - (hitHeight >> 1) && y <= (GameState.screenHeight >> 1) + (hitHeight >> 1))
		{
			HG.gameView.keyPressed(52);
			return true;
		}
		if (x >= GameState.screenWidth - hitWidth && x <= GameState.screenWidth && y >= (GameState.screenHeight >> 1) - (hitHeight >> 1) && y <= (GameState.screenHeight >> 1) + (hitHeight >> 1))
		{
			HG.gameView.keyPressed(54);
			return true;
		}
		return false;
	}

	/**
	 * Keys come from GameState.isKeyActive, and the selection wraps at both ends: with gameCount
	 * 3, moving back from 0 gives 2 and forward from 2 gives 0. Always returns false.
	 */
	public final boolean handleInput()
	{
		if (exitLines == null)
		{
			if (GameState.isKeyActive(100))
			{
				if (selected > 0)
					selected--;
				else
					selected = gameCount - 1;
				selectGame(selected);
			}
			if (GameState.isKeyActive(101))
			{
				if (selected < gameCount - 1)
					selected++;
				else
					selected = 0;
				selectGame(selected);
			}
			// Leaving clears both images so selectGame loads them again next time, resets the
			// selection and returns to screen 5 with menu 0 open.
			if (GameState.isKeyActive(85))
			{
				gameIcon = null;
				keyIcons = null;
				selected = 0;
				HG.gameView.setScreen(5);
				HG.openScreen(0);
				HG.menuOpen = true;
			}
			// Activating needs a resolved link. The exit page comes first only when exits are
			// allowed, platform requests are on and moregames.text.exitapp exists; otherwise
			// openLink runs at once.
			if (GameState.isKeyActive(80) && link != null)
				if (!exitAllowed || exitLines != null || !platformOk || !props.containsKey("moregames.text.exitapp"))
					openLink();
				else
				{
					String exitText = (String) props.get("moregames.text.exitapp");
					exitHeight = GameState.screenHeight;
					exitWidth = GameState.screenWidth;
					exitX = 0;
					exitScroll = 0;
					exitY = 0;
					exitLines = HG.wrapText(exitText, GameState.fonts[3], exitWidth - 20, 0);
				}
		}
		else
		{
			// On the exit page, key 85 returns to the description and key 80 opens the link.
			if (GameState.isKeyActive(85))
			{
				exitWidth = 0;
				exitX = 0;
				exitHeight = 0;
				exitScroll = 0;
				exitLines = null;
			}
			if (GameState.isKeyActive(80) && platformOk)
				openLink();
		}
		return false;
	}

	/**
	 * moregames.url, when present, overrides the slot's link. destroyApp(true) runs whenever
	 * platformRequest returns true, and also after a false result while exitAllowed is set. If
	 * platformRequest throws, the exception is swallowed and the app keeps running.
	 */
	private void openLink()
	{
		if (props.containsKey("moregames.url"))
			link = (String) props.get("moregames.url");
		try
		{
			if (host.platformRequest(link) || exitAllowed)
				host.destroyApp(true);
		}
		catch (Exception e)
		{}
	}

	/**
	 * gameCount 0 covers both a failed config load and a set moregames.url. In either case the
	 * panel is never laid out: openLink runs and the menu screen comes back.
	 */
	public final void show()
	{
		if (gameCount > 0)
		{
			if (hasConfig)
				selectGame(0);
		}
		else
		{
			openLink();
			HG.gameView.setScreen(5);
			HG.openScreen(0);
			HG.menuOpen = true;
		}
	}
}
