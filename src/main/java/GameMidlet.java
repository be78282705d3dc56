/*
 * Starts the game once: the first startApp builds a GameManager with fixed arguments and starts
 * it; later calls do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    private static boolean started;

    public final void startApp()
    {
	    
	    if(! started){
	    	(new GameManager( this, (byte) 0, (short) 210, (short) 4 )).start();
		    started = true;
	    }
    }


    public final void pauseApp()
    {
    }

    public final void destroyApp( boolean unconditional )
    {
    }
}
