/**
 * Log settings of the game: a tag, a level and a switch. Set once at start-up (GameCanvas.initViews).
 */
public class Logger
{
    public static String tag = "";
    public static byte level;
    public static boolean enabled;

    public static void setTag( String t )
    {
        tag = t;
    }

    /**
     * Sets the level and the switch together; neither can be changed alone.
     */
    public static void setLevel( byte l, boolean on )
    {
        level = l;
        enabled = on;
    }
}
