/**
 * Loads a stage on its own thread. Construction zeroes progress, shows screen -2 and clears the
 * splash unless mode is 1; run calls loadStage(mode), sets progress to 100, then shows screen
 * mode.
 */
public final class LoaderThread extends Thread
{
	private GameState owner;
	private int mode = -1;
	static int progress = 0;

	public LoaderThread(GameState game, int mode)
	{
		owner = game;
		this.mode = mode;
		progress = 0;
		owner.setScreen(-2);
		if (this.mode != 1)
		{
			GameState.splashImage = null;
			GameState.splashColor = 0;
		}
	}

	public final void run()
	{
		Thread.yield();
		owner.loadStage(mode);
		progress = 100;
		Thread.yield();
		owner.setScreen(mode);
	}
}
