/*
 * Reads up to five optional menu items from application properties and adds them to the HG menu
 * script. init loads them once into a static Hashtable keyed by the same property names, then
 * inserts one script entry per item that has both a name and a link. getLink and getIcon later
 * look items up by entry id, and openPlatformLink hands a chosen link to the platform.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class MenuConfig
{
	private static Hashtable items;
	private static int itemCount = 0;
	private static HG host = null;
	private static boolean loaded = false;

	/**
	 * Properties are read only on the first call, but addMenuEntries runs on every call with a
	 * non-null midlet.
	 */
	public static void init(HG midlet)
	{
		if (midlet == null)
			return;
		host = midlet;
		if (items == null)
		{
			items = new Hashtable();
			itemCount = loadItems();
		}
		addMenuEntries();
	}

	private static int loadItems()
	{
		int i = 0;
		for (; i < 5; ++i)
		{
			String name = readAppProperty(new StringBuffer().append("menu-item-").append(String.valueOf(i)).append("-name").toString());
			String link = readAppProperty(new StringBuffer().append("menu-item-").append(String.valueOf(i)).append("-link").toString());
			String prio = null;
			Image icon = null;
			// A slot is kept only when both name and link are set. prio and icon are optional, and
			// an icon that fails to load leaves no icon key.
			if (name == null || link == null)
				continue;
			items.put(new StringBuffer().append("menu-item-").append(String.valueOf(i)).append("-name").toString(), name);
			items.put(new StringBuffer().append("menu-item-").append(String.valueOf(i)).append("-link").toString(), link);
			prio = readAppProperty(new StringBuffer().append("menu-item-").append(String.valueOf(i)).append("-prio").toString());
			if (prio != null)
				items.put(new StringBuffer().append("menu-item-").append(String.valueOf(i)).append("-prio").toString(), prio);
			String iconPath = readAppProperty(new StringBuffer().append("menu-item-").append(String.valueOf(i)).append("-icon").toString());
			if (iconPath != null)
				try
				{
					icon = Image.createImage(new StringBuffer().append("/").append(iconPath).toString());
					items.put(new StringBuffer().append("menu-item-").append(String.valueOf(i)).append("-icon").toString(), icon);
				}
				catch (Exception e) {}
		}
		// Always returns 5 once the loop ends, so addMenuEntries visits every slot and relies on
		// getLink to skip empty ones.
		return i;
	}

	private static void addMenuEntries()
	{
		for (int i = 0; i < itemCount; ++i)
		{
			int entryId;
			if (getLink(i) != null)
			{
				entryId = i;
				// items with an icon are flagged in the upper byte
				if (items.containsKey(new StringBuffer().append("menu-item-").append(String.valueOf(i)).append("-icon").toString()))
					entryId = 65280 | i;
				// A prio value is used as the insert position. Without one, the entry goes at
				// screenScripts[0].length / 4; for example, 40 elements give position 10. A prio
				// of exactly -1 counts as absent.
				if (getPriority(i) != -1)
					HG.insertScriptEntry(0, getPriority(i), getTextId(i), 204, 101, entryId);
				else
					HG.insertScriptEntry(0, HG.screenScripts[0].length / 4 - 1 + 1, getTextId(i), 204, 101, entryId);
			}
		}
	}

	/**
	 * Masks off the upper byte so a flagged id still finds its slot: 65280 | 3 is 65283, and 65283
	 * & 255 gives 3.
	 */
	public static String getLink(int index)
	{
		return (String) items.get(new StringBuffer().append("menu-item-").append(String.valueOf(index & 255)).append("-link").toString());
	}

	/**
	 * The name property holds a number, not text; a non-numeric value makes Integer.valueOf throw.
	 */
	private static int getTextId(int index)
	{
		String num = (String) items.get(new StringBuffer().append("menu-item-").append(String.valueOf(index)).append("-name").toString());
		return Integer.valueOf(num).intValue();
	}

	public static Image getIcon(int index)
	{
		if (items.containsKey(new StringBuffer().append("menu-item-").append(String.valueOf(index)).append("-icon").toString()))
			return (Image) items.get(new StringBuffer().append("menu-item-").append(String.valueOf(index)).append("-icon").toString());
		return null;
	}

	private static int getPriority(int index)
	{
		if (items.containsKey(new StringBuffer().append("menu-item-").append(String.valueOf(index)).append("-prio").toString()))
		{
			String prio = (String) items.get(new StringBuffer().append("menu-item-").append(String.valueOf(index)).append("-prio").toString());
			return Integer.valueOf(prio).intValue();
		}
		return -1;
	}

	/**
	 * Returns null for a null, empty or "null" key, and also when getAppProperty throws.
	 */
	private static String readAppProperty(String key)
	{
		if (key != null && !key.equals("") && !key.equals("null"))
			try
			{
				return host.getAppProperty(key);
			}
			catch (Exception e)
			{
				return null;
			}
		else
			return null;
	}

	/**
	 * A true result from MIDP platformRequest means the request may wait until the MIDlet exits,
	 * so the app is then destroyed; a false result or an exception leaves it running.
	 */
	public static void openPlatformLink(String link)
	{
		if (link == null)
			return;
		try
		{
			if (host.platformRequest(link))
				host.destroyApp(false);
		}
		catch (Exception e)
		{}
	}
}
