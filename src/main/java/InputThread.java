/*
 * Hands track ids from any caller to HG on a background loop. queueTrack appends to a static
 * Vector that it creates on first use. run wakes every 50 ms and forwards the entries present at
 * the start of each pass unless HG.stopped is set, and it calls HG.pauseAll while stopped.
 * loopReady turns true once the loop has started.
 */
import java.util.Vector;

public final class InputThread extends Thread
{
	static boolean loopReady = false;
	private static Vector queue;
	private static boolean pending = false;
	private static boolean idle = false;
	private static int tickCount = 0;

	public static void queueTrack(int trackId)
	{
		if (queue == null)
			queue = new Vector(1, 1);
		if (idle)
			pending = false;
		queue.addElement(new Integer(trackId));
	}

	public static void stopTrack(int trackId)
	{
		if (trackId >= 0)
			HG.stopTrack(trackId);
	}

	public final void run()
	{
		while (true)
			try
			{
				tickCount++;
				idle = false;
				loopReady = true;
				int count = 0;
				if (queue != null)
					count = queue.size();
				if (count > 0 && !HG.stopped)
					for (int i = 0; i < count; ++i)
					{
						// Always takes index 0 and removes it after forwarding, so keys reach
						// HG.queueTrack in the order queueTrack added them.
						HG.queueTrack(((Integer) queue.elementAt(0)).intValue());
						queue.removeElementAt(0);
					}
				if (HG.stopped)
					HG.pauseAll();
				idle = true;
				sleep(50);
			}
			catch (Exception e) {}
	}
}
