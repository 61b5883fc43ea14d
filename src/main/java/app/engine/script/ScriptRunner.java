package app.engine.script;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads a plot and steps through one of its scenes, one command per update(), through its host.
 *
 * A plot named NAME is the resource /script/NAME.txt, UTF-8 text, one instruction a line:
 *
 *   # comment                      blank lines and lines that start with # are skipped
 *   @name                          starts the scene called name; it runs to the next @ line
 *   ID ARG ARG ...                 command ID with its arguments. An argument is an int (-12)
 *                                  or a string, quoted ("two words", may hold #r) or bare
 *                                  (shop1). Ints and strings share one positional list, read
 *                                  with intArg(i) and stringArg(i)
 *   :label                         a place in the scene to jump to
 *   > label                        jumps to label
 *   ? ID ARG ... = VALUE label     asks the host value query ID (its arguments are read the same
 *                                  way) and jumps to label when the answer equals VALUE
 *
 * Labels belong to their scene. Jumps and conditionals take no step of their own. A command that
 * returns false is run again on the next update(). A scene ends after its last line (then the next
 * scene queued by the same command starts, see run) or when a command calls finish().
 */
public class ScriptRunner
{
    private static final int COMMAND = 0;
    private static final int JUMP = 1;
    private static final int BRANCH = 2;
    private static final Object EQUALS = new Object();
    private static final Object[] NO_ARGS = new Object[0];

    private ScriptHost host;
    private boolean trace;
    private int argCapacity;
    private int sceneCapacity;
    private Hashtable scenes;
    private Scene current;
    private int pc;
    private Object[] args = NO_ARGS;
    private Vector queue;
    private boolean inStep;
    private int stepRuns;
    private int changes;

    /**
     * trace prints each command as it runs; the sizes are the first capacities of the argument
     * list, the scene table and the scene queue.
     */
    public ScriptRunner( ScriptHost host, boolean trace, int argCapacity, int sceneCapacity, int queueCapacity )
    {
        this.host = host;
        this.trace = trace;
        this.argCapacity = argCapacity;
        this.sceneCapacity = sceneCapacity;
        scenes = new Hashtable( sceneCapacity );
        queue = new Vector( queueCapacity );
    }

    public void setEnabled( boolean trace )
    {
        this.trace = trace;
    }

    /**
     * Replaces the loaded plot with /script/NAME.txt. A scene already running goes on to its end.
     */
    public void load( String plot ) throws IOException
    {
        InputStream in = getClass().getResourceAsStream( "/script/" + plot + ".txt" );
        if ( in == null )
        {
            throw new IOException( "no plot " + plot );
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[512];
            int n;
            // read returns -1 at the end of the stream; with a non-empty buffer it never returns
            // 0.
            while ( ( n = in.read( buffer ) ) > 0 )
            {
                out.write( buffer, 0, n );
            }
        }
        finally
        {
            in.close();
        }
        // current keeps its own Scene object, which is why a running scene is not cut off by a new
        // plot.
        scenes = parse( new String( out.toByteArray(), "UTF-8" ) );
    }

    /**
     * Replaces the loaded plot with the plot text given, in the format of a plot file.
     */
    public void prepare( String source )
    {
        try
        {
            scenes = parse( source );
        }
        catch ( IOException e )
        {
            // A syntax error in the given text surfaces as IllegalArgumentException with the same
            // line message.
            throw new IllegalArgumentException( e.getMessage() );
        }
    }

    /**
     * Starts the named scene of the loaded plot at its first line. A second or later call made
     * while one command runs queues its scene instead: the queued scenes run in order, each after
     * the one before it ends.
     */
    public void run( String name )
    {
        Scene scene = find( name );
        if ( scene == null )
        {
            return;
        }
        // Outside a command, the scene starts at once. Inside one, the first run starts its scene
        // at once and drops the queue; each further run in the same command is queued behind it.
        if ( inStep && stepRuns++ > 0 )
        {
            queue.addElement( scene );
        }
        else
        {
            queue.removeAllElements();
            start( scene );
        }
    }

    /**
     * Starts the named scene at once, dropping any queued scene.
     */
    public void play( String name )
    {
        Scene scene = find( name );
        if ( scene != null )
        {
            queue.removeAllElements();
            start( scene );
        }
    }

    /**
     * Ends the running script and its queue.
     */
    public void finish()
    {
        current = null;
        queue.removeAllElements();
        // Bumping changes keeps the calling command's update from moving pc.
        changes++;
    }

    public boolean isRunning()
    {
        return current != null;
    }

    public void reset()
    {
        finish();
        // With no arguments left, intArg and stringArg throw until the next line sets them.
        args = NO_ARGS;
        inStep = false;
    }

    public void release()
    {
        reset();
        scenes = new Hashtable( sceneCapacity );
        host = null;
    }

    /**
     * Runs at most one command of the running scene. The position only moves on when the command
     * answers true and did not run, play or finish a scene itself.
     */
    public void update()
    {
        Scene scene = current;
        if ( scene == null )
        {
            return;
        }
        // Jumps and conditionals are followed in this one call until a command or the end is
        // reached. A cycle of jumps with no command in it never returns.
        while ( pc < scene.kinds.length && scene.kinds[pc] != COMMAND )
        {
            if ( scene.kinds[pc] == JUMP )
            {
                pc = scene.targets[pc];
            }
            else
            {
                // The query's own arguments are made current so the host can read them through
                // intArg and stringArg.
                args = scene.args[pc];
                pc = host.getScriptValue( scene.ids[pc] ) == scene.values[pc] ? scene.targets[pc] : pc + 1;
            }
        }
        // The next queued scene becomes current here, but its first command only runs on the next
        // update.
        if ( pc >= scene.kinds.length )
        {
            if ( queue.size() > 0 )
            {
                start( ( Scene ) queue.elementAt( 0 ) );
                queue.removeElementAt( 0 );
            }
            else
            {
                current = null;
            }
            return;
        }
        args = scene.args[pc];
        if ( trace )
        {
            System.out.println( "script " + scene.name + ":" + pc + " cmd " + scene.ids[pc] );
        }
        // Every start and finish bumps changes. If the command started or ended a scene, the new
        // position (0) is kept instead of being stepped past.
        int mark = changes;
        boolean done;
        inStep = true;
        stepRuns = 0;
        try
        {
            done = host.runCommand( scene.ids[pc] );
        }
        finally
        {
            // inStep is cleared even when the command throws, so a later run outside a command
            // starts at once.
            inStep = false;
        }
        // A false answer leaves pc in place, so the same command runs again on the next update.
        if ( done && mark == changes )
        {
            pc++;
        }
    }

    public int intArg( int i )
    {
        return ( ( Integer ) args[i] ).intValue();
    }

    public String stringArg( int i )
    {
        return args[i].toString();
    }

    /**
     * The command id on line i of the running scene, or -1 where that line is a jump or a
     * conditional.
     */
    public int commandAt( int i )
    {
        // Valid only while a scene is running; i indexes its lines as pc does.
        return current.kinds[i] == COMMAND ? current.ids[i] : -1;
    }

    /**
     * The first string argument on line i of the running scene, or null when it has none.
     */
    public String textAt( int i )
    {
        Object[] list = current.args[i];
        for ( int j = 0; j < list.length; j++ )
        {
            if ( list[j] instanceof String )
            {
                return ( String ) list[j];
            }
        }
        return null;
    }

    private Scene find( String name )
    {
        Scene scene = ( Scene ) scenes.get( name );
        if ( scene == null )
        {
            System.out.println( "no scene " + name );
        }
        return scene;
    }

    private void start( Scene scene )
    {
        current = scene;
        pc = 0;
        changes++;
    }

    private Hashtable parse( String source ) throws IOException
    {
        Hashtable table = new Hashtable( sceneCapacity );
        Scene scene = null;
        Vector lines = null;
        Hashtable labels = null;
        int lineNo = 0;
        int from = 0;
        while ( from < source.length() )
        {
            int end = source.indexOf( '\n', from );
            if ( end < 0 )
            {
                end = source.length();
            }
            String line = source.substring( from, end ).trim();
            from = end + 1;
            lineNo++;
            // A byte-order mark at the start of the text is dropped so the first line is still
            // recognised.
            if ( line.length() > 0 && line.charAt( 0 ) == '\uFEFF' )
            {
                line = line.substring( 1 ).trim();
            }
            if ( line.length() == 0 || line.charAt( 0 ) == '#' )
            {
                continue;
            }
            char c = line.charAt( 0 );
            if ( c == '@' )
            {
                if ( scene != null )
                {
                    scene.build( lines, labels );
                }
                scene = new Scene( line.substring( 1 ).trim() );
                // A later scene of the same name replaces the earlier one in the table.
                table.put( scene.name, scene );
                lines = new Vector();
                labels = new Hashtable();
                continue;
            }
            if ( scene == null )
            {
                throw new IOException( "line " + lineNo + ": outside a scene" );
            }
            if ( c == ':' )
            {
                // A label names the index of the next instruction line. A label after the last
                // line makes its jumps end the scene. A repeated label takes the later place.
                labels.put( line.substring( 1 ).trim(), new Integer( lines.size() ) );
            }
            else if ( c == '>' )
            {
                // Line records are kind, id, args, compare value and label name; a jump has no id,
                // arguments or value.
                lines.addElement( new Object[] { new Integer( JUMP ), null, NO_ARGS, null, line.substring( 1 ).trim() } );
            }
            else
            {
                // The ? is cut off so the query id is the first token, as it is for a command.
                Vector tokens = tokens( c == '?' ? line.substring( 1 ) : line, lineNo );
                if ( tokens.size() == 0 || !( tokens.elementAt( 0 ) instanceof Integer ) )
                {
                    throw new IOException( "line " + lineNo + ": no id" );
                }
                Object id = tokens.elementAt( 0 );
                if ( c == '?' )
                {
                    int eq = tokens.indexOf( EQUALS );
                    // After = there must be an int VALUE and then a label; tokens after the label
                    // are ignored.
                    if ( eq < 0 || eq + 2 >= tokens.size() || !( tokens.elementAt( eq + 1 ) instanceof Integer ) )
                    {
                        throw new IOException( "line " + lineNo + ": expected ? ID ARG ... = VALUE label" );
                    }
                    lines.addElement( new Object[] { new Integer( BRANCH ), id, list( tokens, 1, eq ), tokens.elementAt( eq + 1 ), tokens.elementAt( eq + 2 ).toString() } );
                }
                else
                {
                    lines.addElement( new Object[] { new Integer( COMMAND ), id, list( tokens, 1, tokens.size() ), null, null } );
                }
            }
        }
        if ( scene != null )
        {
            scene.build( lines, labels );
        }
        return table;
    }

    private Object[] list( Vector tokens, int from, int to )
    {
        Object[] list = new Object[to - from];
        for ( int i = from; i < to; i++ )
        {
            list[i - from] = tokens.elementAt( i );
        }
        return list;
    }

    /**
     * Splits a line into Integers and Strings; a bare = becomes EQUALS.
     */
    private Vector tokens( String line, int lineNo ) throws IOException
    {
        Vector tokens = new Vector( argCapacity );
        int i = 0;
        int n = line.length();
        while ( i < n )
        {
            char c = line.charAt( i );
            if ( c == ' ' || c == '\t' )
            {
                i++;
            }
            else if ( c == '"' )
            {
                int close = line.indexOf( '"', i + 1 );
                if ( close < 0 )
                {
                    throw new IOException( "line " + lineNo + ": unclosed string" );
                }
                // A quoted string ends at the next quote, so it cannot hold a quote itself.
                tokens.addElement( line.substring( i + 1, close ) );
                i = close + 1;
            }
            else
            {
                int end = i;
                while ( end < n && line.charAt( end ) != ' ' && line.charAt( end ) != '\t' )
                {
                    end++;
                }
                String word = line.substring( i, end );
                i = end;
                // Only a bare = is the separator; a quoted "=" stays a string argument.
                if ( word.equals( "=" ) )
                {
                    tokens.addElement( EQUALS );
                    continue;
                }
                try
                {
                    // A word that parses as an int becomes an Integer, so bare 12 and -12 are ints
                    // and stringArg still gives their digits. intArg on a string argument throws
                    // ClassCastException.
                    tokens.addElement( new Integer( Integer.parseInt( word ) ) );
                }
                catch ( NumberFormatException e )
                {
                    tokens.addElement( word );
                }
            }
        }
        return tokens;
    }

    /**
     * One scene: per line its kind, command or query id, arguments, the value a conditional
     * compares with and the line a jump or conditional leads to.
     */
    private static final class Scene
    {
        final String name;
        int[] kinds;
        int[] ids;
        Object[][] args;
        int[] values;
        int[] targets;

        Scene( String name )
        {
            this.name = name;
        }

        void build( Vector lines, Hashtable labels ) throws IOException
        {
            int n = lines.size();
            kinds = new int[n];
            ids = new int[n];
            args = new Object[n][];
            values = new int[n];
            targets = new int[n];
            for ( int i = 0; i < n; i++ )
            {
                Object[] line = ( Object[] ) lines.elementAt( i );
                kinds[i] = ( ( Integer ) line[0] ).intValue();
                // Jumps have no id; -1 fills their place.
                ids[i] = line[1] == null ? -1 : ( ( Integer ) line[1] ).intValue();
                args[i] = ( Object[] ) line[2];
                values[i] = line[3] == null ? 0 : ( ( Integer ) line[3] ).intValue();
                if ( line[4] != null )
                {
                    // Labels are looked up when the scene closes (at the next @ line or the end of
                    // the text), so a jump may lead forward.
                    Integer target = ( Integer ) labels.get( line[4] );
                    if ( target == null )
                    {
                        throw new IOException( "scene " + name + ": no label " + line[4] );
                    }
                    targets[i] = target.intValue();
                }
            }
        }
    }
}
