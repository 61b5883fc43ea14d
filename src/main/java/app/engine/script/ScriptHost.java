package app.engine.script;

/**
 * The game side of a running script: ScriptRunner hands each command and each value query to its
 * host, with the arguments readable through the runner's intArg and stringArg.
 */
public interface ScriptHost
{
    /**
     * Runs command cmd once. Returns true when it has finished; false makes the runner call the
     * same command again on the next step.
     */
    public boolean runCommand( int cmd );

    /**
     * Answers value query id for a conditional of the script.
     */
    public int getScriptValue( int id );
}
