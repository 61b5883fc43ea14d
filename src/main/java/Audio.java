import javax.microedition.lcdui.Display;

/**
 * Sound for the script commands (34 music, 50 shop music, 54 vibrate). Music goes through
 * GameCanvas's one player: a new musicFile, a stop, and a fresh start, so the render loop's
 * playMusic keeps it; nothing plays while music is switched off.
 */
public class Audio
{
    /** Track numbers of the scripts: the game's own tunes under /mid. */
    public static final String[] TRACKS = { "menu.mid", "run.mid", "firght.mid" };

    private GameCanvas game;

    public Audio( GameCanvas game )
    {
        this.game = game;
    }

    /**
     * Plays track number track, loopCount times (-1 endlessly).
     */
    public void playMusic( int track, int loopCount )
    {
        GameCanvas.stopMusic();
        // track must be 0 to 2. Any other value throws ArrayIndexOutOfBoundsException, and by then
        // the old music has already been stopped.
        GameCanvas.musicFile = TRACKS[track];
        // The byte cast keeps -1 as -1, but loop counts above 127 wrap.
        GameCanvas.playMusic( ( byte ) loopCount );
    }

    public void play( int track )
    {
        playMusic( track, -1 );
    }

    public void vibrate( int ms )
    {
        Display.getDisplay( game.midlet ).vibrate( ms );
    }
}
