import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMid extends MIDlet
{
	protected WordGameCanvas view;
	
	protected boolean firstStart;
	
	public MainMid()
	{
		// The display is made before the canvas starts its thread, which shows the intro on it;
		// two first calls at once would each make a display of their own.
		Display.getDisplay(this);
		view = new WordGameCanvas(this);
		firstStart = true;
	}
	
	/**
	 * Clearing the current screen is all the cleanup this does, and the call ignores the
	 * unconditional flag.
	 */
	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
	}
	
	public final void pauseApp()
	{
		view.hideNotify();
	}
	
	public final void startApp()
	{
		// The first time the canvas is shown, the platform already calls showNotify. Later resumes
		// must call it explicitly to undo the hideNotify from pauseApp; the canvas is still current
		// then, and setting it again would have the host hide it once more.
		if (firstStart)
		{
			Display.getDisplay(this).setCurrent(view);
			/**
			 * View's showNotify() is already called
			 * in startApp() so we won't call it twice
			 * at start up
			 */
			firstStart = false;
		}
		else
			view.showNotify();
	}

	public final void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
	
	public final void openWebsite()
	{
		try
		{
			platformRequest("http://portal.example/go/game");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
