import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the game canvas once, shows it and starts its loop.
 */
public class CMidlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        start();
    }

    /**
     * Shows the game canvas, building it and starting its loop on the first call; a later call
     * (resume) shows it again only when something else is showing: setting the canvas that is
     * already current makes the emulator send it hideNotify after showNotify, which would leave it
     * hidden on the pause screen for good.
     */
    public void start()
    {
        // startApp also runs on each resume, so the canvas is built only once and keeps its state
        // across pauses.
        if ( canvas == null )
        {
            canvas = new GameCanvas( this );
        }
        Display display = Display.getDisplay( this );
        if ( display.getCurrent() != canvas )
        {
            display.setCurrent( canvas );
        }
        // This runs on every start, resumes included.
        canvas.startThread();
    }

    /**
     * Silences the music; the canvas moves to its pause screen by itself when hidden (hideNotify).
     */
    protected void pauseApp()
    {
        GameCanvas.stopMusic();
    }

    protected void destroyApp( boolean unconditional )
    {
        // canvas is null if destroyApp comes before startApp.
        if ( canvas != null )
        {
            canvas.stopThread();
        }
        GameCanvas.stopMusic();
    }

    public void exitApp()
    {
        destroyApp( true );
        notifyDestroyed();
    }
}
