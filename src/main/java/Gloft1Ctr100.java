import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gloft1Ctr100 extends MIDlet
{

	/*******************************************************************************************************/
	/*************************************************** Attributes ****************************************/
	/*******************************************************************************************************/
	public static Gloft1Ctr100 app = null;

	/*******************************************************************************************************/
	/****************************************************** Methods ****************************************/
	/*******************************************************************************************************/




	/*******************************************************************************************************/
	/*				MIDlet Management Methods																*/
	/*******************************************************************************************************/
	public static GameCanvas screen = null;

	/**
	 * The first call creates the game canvas and publishes this MIDlet in app; a later call
	 * after a pause only puts the same screen back and replays showNotify.
	 */
	public final void startApp()
	{
		if(screen == null)
		{
			app = this;
			screen = new GameCanvas();
			Display.getDisplay(this).setCurrent(screen);
		}
		else
		{
			Display.getDisplay(this).setCurrent(screen);
			screen.showNotify();
		}
	}

	public final void pauseApp() {}

	public final void destroyApp(boolean unconditional)
	{
		if(InGamePromo.launchUrl !=null)
		{
			// A pending InGamePromo.launchUrl is handed to the platform before exit, and any failure
			// is ignored so the exit still goes ahead.
			try{app.platformRequest(InGamePromo.launchUrl);}
			catch (Exception e) {}
		}
		// screen and app are cleared after notifyDestroyed, so code still running cannot rely on
		// them after this call.
		notifyDestroyed();
		screen = null;
		app = null;
	}

}
