/*
 * Serves as the script host for a ScriptRunner. runCommand carries out numbered script commands
 * against the game canvas, its map and NPC views and the shared game state, and getScriptValue
 * answers numbered queries. Commands that take time, such as camera pans, walks, waits, text boxes
 * and menus, return false until they finish and keep their progress in fields, so calling them
 * again resumes them. Each paint call draws the black cover and any open overlays, clears the busy
 * flag and then advances the runner, while handleKey sends each key to the open overlays in a
 * fixed priority. Overlays use two flags: a show method opens and returns false, a key handler
 * sets done, and the next show call closes it and returns true.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.game.task.SlotStore;
import engine.game.item.data.ShopStock;
import engine.game.io.ImageLoader;
import app.engine.script.ScriptHost;
import app.engine.script.ScriptRunner;
import app.engine.TileMap;
import app.engine.ViewBase;

/**
 * The class passes itself to the ScriptRunner it creates, so the runner it owns gets this object
 * as its host. The open/done flag pairs and the two script cursors are per instance, but busy is
 * static.
 */
public class ResourceBundle implements ScriptHost
{
    public ResourceBundle( GameCanvas gc )
    {
        talking = false;
        talkDone = false;
        askingYesNo = false;
        yesNoDone = false;
        missionOpen = false;
        missionDone = false;
        talkSpeaker = 0;
        captionOpen = false;
        captionDone = false;
        sayOpen = false;
        sayDone = false;
        choiceOpen = false;
        choiceDone = false;
        tradeOpen = false;
        tradeDone = false;
        waitValue = 0;
        scriptIndex = 0;
        scriptPos = 0;
        waitCounter = 0;
        lastCmd = 0;
        runner = new ScriptRunner( this, false, 3, 5, 5 );
        game = gc;
        // The runner starts disabled, and no method in this class enables it again.
        runner.setEnabled( false );
        // busy is static, so this clears a flag that every instance shares, not one that belongs
        // to the new object.
        ResourceBundle.busy = false;
    }

    /**
     * Releases the runner and drops the canvas reference. Any later call that reads game, such as
     * paint, handleKey or runCommand, needs a non-null canvas, so this must be the last call made
     * on the object.
     */
    public void dispose()
    {
        runner.release();
        ResourceBundle.busy = false;
        game = null;
    }

    /**
     * Any exception from loading is printed and swallowed, so the caller gets no sign that the
     * load failed.
     */
    public void loadScript( String plot )
    {
        try
        {
            runner.load( plot );
            return;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public void playScript( String sceneName )
    {
        runner.play( sceneName );
    }

    public void setScriptText( String source )
    {
        runner.prepare( source );
    }

    /**
     * The result is always true whatever the runner does with the scene name.
     */
    public boolean runScene( String sceneName )
    {
        runner.run( sceneName );
        return true;
    }

    /**
     * Reads the entry at scriptIndex and then advances it. nextScriptText shares the same cursor,
     * and getScriptValue and reset rewind it to 0.
     */
    private int nextCommand()
    {
        return runner.commandAt( scriptIndex++ );
    }

    private String nextScriptText()
    {
        return runner.textAt( scriptIndex++ );
    }

    /**
     * Answers numbered script queries. Id 15 gives an actor's current action, 37 gives the last
     * choice-menu row and 48 gives the last trade-menu row. Any other id gives 0. Every query also
     * rewinds scriptIndex to 0.
     */
    public int getScriptValue( int id )
    {
        int value = 0;
        scriptIndex = 0;
        switch ( id )
        {
            case 15:
                // Argument 0 picks the view in the same way as the movement commands: 3 means
                // entry 0 of the map view, and 2 means the NPC whose id is argument 1. Any other
                // value leaves the result at 0.
                if ( runner.intArg( 0 ) == 3 )
                {
                    value = game.mapView.getAction( 0 );
                }
                else if ( runner.intArg( 0 ) == 2 )
                {
                    value = game.npcView.getAction( game.npcView.indexOf( ( short ) runner.intArg( 1 ) ) );
                }
                break;

            case 37:
                // Holds 0 or 1, as set by handleChoiceKey while command 36 is open.
                value = choiceCursor;
                break;

            case 48:
                // Holds 0, 1 or 2, as set by handleTradeKey while command 47 is open.
                value = tradeCursor;
                break;

            default:
                break;
        }
        return value;
    }

    /**
     * scriptPos is rewound to 0 at the start of every runCommand call, so within one command this
     * reads the arguments in order from argument 0.
     */
    private int nextScriptValue()
    {
        return runner.intArg( scriptPos++ );
    }

    private String nextScriptString()
    {
        return runner.stringArg( scriptPos++ );
    }

    /**
     * Carries out one script command and returns whether it has finished. A false result means the
     * command is still in progress. Its helper keeps its own state, so the same command must be
     * issued again, with the same arguments, until it returns true.
     */
    public boolean runCommand( int cmd )
    {
        // The command is logged only when it differs from lastCmd. Completion sets lastCmd to -1,
        // so a blocking command that is repeated across frames logs once when it starts, not once
        // per frame.
        if ( lastCmd != cmd )
        {
            lastCmd = ( byte ) cmd;
            System.out.println( "\u53D1\u5E03\u547D\u4EE4 runCmd\uFF1A" + lastCmd );
        }
        ResourceBundle.busy = true;
        // done starts as true. Commands that break without setting it (44 and 45), and numbers
        // with no case (14, 15, 37, 48 or any unknown value), therefore complete at once and also
        // reset lastCmd.
        boolean done = true;
        scriptPos = 0;
        switch ( cmd )
        {
            case 0:
                // Centers the camera in one step. Command 1 moves it gradually instead.
                game.scroller.centerOn( runner.intArg( 0 ), runner.intArg( 1 ), runner.intArg( 2 ) );
                break;

            case 1:
                // Arguments are the target tile and the per-update step on each axis. The command
                // stays pending until both axes are within one step of the target.
                done = panCameraTo( runner.intArg( 0 ), runner.intArg( 1 ), runner.intArg( 2 ), runner.intArg( 3 ) );
                break;

            case 2:
                game.startShake( 1 );
                break;

            case 3:
                // Arguments are: view kind, actor id, target row, up and down move actions, and up
                // and down stop actions.
                done = moveActorToRow( runner.intArg( 0 ), runner.intArg( 1 ), runner.intArg( 2 ), runner.intArg( 3 ), runner.intArg( 4 ), runner.intArg( 5 ), runner.intArg( 6 ) );
                break;

            case 4:
                // Arguments are: view kind, actor id, target column, move action and stop action.
                done = moveActorTo( runner.intArg( 0 ), runner.intArg( 1 ), runner.intArg( 2 ), runner.intArg( 3 ), runner.intArg( 4 ) );
                break;

            case 5:
                done = placeActor( runner.intArg( 0 ), runner.intArg( 1 ), runner.intArg( 2 ), runner.intArg( 3 ) );
                break;

            case 6:
                done = setActorFrame( runner.intArg( 0 ), runner.intArg( 1 ), runner.intArg( 2 ) );
                break;

            case 7:
                // Commands that return directly skip the lastCmd reset at the end. If the same
                // instant command is issued twice in a row, the second one is not logged.
                game.npcView.setLocked( game.npcView.indexOf( ( short ) runner.intArg( 0 ) ), true );
                return true;

            case 8:
                try
                {
                    // Loads another script named by argument 0. On an IOException the trace is
                    // printed and the command still reports completion.
                    runner.load( runner.stringArg( 0 ) );
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
                return true;

            case 9:
                // The loop bound is read again from argument 0 on every pass, and scene names
                // follow it. For example, arguments [2, "a", "b"] run "a" and then "b".
                for ( int j = 0; j < runner.intArg( 0 ); j++ )
                {
                    runner.run( runner.stringArg( j + 1 ) );
                }

                return true;

            case 10:
                // inScript is cleared before the runner is told to finish.
                game.mapView.inScript = false;
                runner.finish();
                return true;

            case 11:
                done = showSpeech( runner.intArg( 0 ), runner.intArg( 1 ), runner.stringArg( 2 ) );
                break;

            case 12:
                // Commands 12, 13, 22, 23, 30 and 41 flip their flag instead of setting it. A
                // script must issue them in pairs to get back to the starting value.
                game.gameState.cameraLocked = !game.gameState.cameraLocked;
                return true;

            case 13:
                game.gameState.inputLocked = !game.gameState.inputLocked;
                return true;

            case 16:
                game.gameState.sceneId = ( byte ) runner.intArg( 0 );
                // seenFlags is indexed by the new scene id, so the id must be a valid index. The
                // flag is written before loadScene so the load can see it.
                game.gameState.seenFlags[game.gameState.sceneId] = ( byte ) runner.intArg( 1 );
                game.gameState.loadScene();
                // Passes the player's current direction value as the action id at frame 0. Then it
                // clears the step count and reloads the map view for the new scene.
                game.mapView.setAction( game.mapView.playerIndex, game.mapView.direction, 0 );
                game.mapView.stepCount = 0;
                game.mapView.reload();
                return true;

            case 17:
                done = showYesNo( runner.stringArg( 0 ) );
                break;

            case 18:
                done = showMission( runner.intArg( 0 ) );
                break;

            case 19:
                // Arguments are: tile x, tile y, sprite id, action and layer. Layer 2 puts the
                // sprite in the NPC view, and any other layer puts it in the HUD layer.
                spawnSprite( runner.intArg( 0 ), runner.intArg( 1 ), runner.intArg( 2 ), runner.intArg( 3 ), runner.intArg( 4 ) );
                return true;

            case 20:
                // Stays pending for duration times 15 calls. waitFrames shows the count.
                done = waitFrames( runner.intArg( 0 ) );
                break;

            case 21:
                done = showCaption( runner.stringArg( 0 ) );
                break;

            case 22:
                game.gameState.playerHidden = !game.gameState.playerHidden;
                return true;

            case 23:
                game.gameState.blackScreen = !game.gameState.blackScreen;
                return true;

            case 24:
                // A blink that is already running is not restarted, so the remaining frames of
                // blinkTimer are kept.
                if ( !blinking )
                {
                    startBlink();
                }
                return true;

            case 25:
                // If argument 0 is 3, the target is map-view entry 0. Otherwise it is the NPC with
                // id argument 1. If argument 2 is 0 the actor is flipped, and any other value
                // unflips it.
                if ( runner.intArg( 0 ) == 3 )
                {
                    if ( runner.intArg( 2 ) == 0 )
                    {
                        game.mapView.setFlipped( 0, true );
                    }
                    else
                    {
                        game.mapView.setFlipped( 0, false );
                    }
                }
                else if ( runner.intArg( 2 ) == 0 )
                {
                    game.npcView.setFlipped( game.npcView.indexOf( ( short ) runner.intArg( 1 ) ), true );
                }
                else
                {
                    game.npcView.setFlipped( game.npcView.indexOf( ( short ) runner.intArg( 1 ) ), false );
                }
                return true;

            case 26:
                game.gameState.player.resetState();
                game.npcView.resetSelection();
                return true;

            case 27:
                game.gameState.stageId++;
                return true;

            case 28:
                done = showSay( runner.stringArg( 0 ) );
                break;

            case 29:
                // Rebuilds the constant tables and the player, then recomputes stats for indices 0
                // and 1. Only after both recomputes is statsDirty cleared.
                GameConstants.initTables();
                game.gameState.player.init();
                for ( int k = 0; k < 2; k++ )
                {
                    game.gameState.recomputeStats( 0 + k );
                }

                game.gameState.statsDirty = false;
                return true;

            case 30:
                game.gameState.weatherOn = !game.gameState.weatherOn;
                return true;

            case 31:
                // Unlike command 16, this writes a flag for any index given in argument 0 and
                // loads nothing. The index must be within seenFlags.
                game.gameState.seenFlags[runner.intArg( 0 )] = ( byte ) runner.intArg( 1 );
                return true;

            case 32:
                // waitStarted is set on the first command 32, and nothing in this class clears it.
                if ( !waitStarted )
                {
                    waitStarted = true;
                }
                // Completes when waitValue equals argument 0. checkWait then resets waitValue to
                // 0, so one matching value releases one wait.
                done = checkWait( runner.intArg( 0 ) );
                break;

            case 33:
                game.mapView.stopAll();
                return true;

            case 34:
                game.gameState.audio.playMusic( runner.intArg( 0 ), runner.intArg( 1 ) );
                return true;

            case 35:
                // Argument 0 must be a valid index into placeLocked. Only that one entry is
                // cleared.
                game.gameState.placeLocked[runner.intArg( 0 )] = 0;
                return true;

            case 36:
                done = showChoice();
                break;

            case 38:
                // Looks up a mission slot keyed by the id of the currently selected NPC. A
                // negative result means there is no slot, and then the command does nothing except
                // complete.
                int slot = SlotStore.find( game.npcView.idAt( game.npcView.selectedUnit ) );
                if ( slot >= 0 )
                {
                    // The slot's plot is loaded and its scene run through game.resources. After
                    // that, slot 0 is marked complete and the pathfinder is enabled.
                    game.resources.loadScript( SlotStore.plotAt( slot ) );
                    game.resources.runScene( SlotStore.sceneAt( slot ) );
                    SlotStore.complete( 0 );
                    game.gameState.pathfinder.setEnabled( true );
                }
                return true;

            case 39:
                // Appends argument 0 to row 0 of skillTable at position skillCounts[0], then bumps
                // the count. The count must stay below the row's length.
                GameConstants.skillTable[0][GameConstants.skillCounts[0]] = runner.intArg( 0 );
                GameConstants.skillCounts[0]++;
                return true;

            case 40:
                // Returns directly, so the command stays pending until the game state is
                // STATE_WORLD.
                return game.gameState.state == GameState.STATE_WORLD;

            case 41:
                toggled = !toggled;
                return true;

            case 42:
                // Marks member argument 0 active and copies its attributes 49 and 50 into slots 0
                // and 2. memberCount goes up on every call, so a script should only add a member
                // that is not already active.
                GameConstants.active[runner.intArg( 0 )] = 1;
                GameConstants.attrTable[runner.intArg( 0 )][0] = GameConstants.attrTable[runner.intArg( 0 )][49];
                GameConstants.attrTable[runner.intArg( 0 )][2] = GameConstants.attrTable[runner.intArg( 0 )][50];
                GameConstants.memberCount++;
                return true;

            case 43:
                // A member in state 2 is also counted in partySize, so that count is lowered too
                // before the state is cleared.
                if ( GameConstants.active[runner.intArg( 0 )] == 2 )
                {
                    GameConstants.partySize--;
                }
                // Whatever the earlier state, the member ends inactive and memberCount drops by
                // one.
                GameConstants.active[runner.intArg( 0 )] = 0;
                GameConstants.memberCount--;
                return true;

            case 44:
                // Commands 44 and 45 break rather than return, so they finish through the done
                // path and reset lastCmd.
                game.gameState.cutscene = true;
                game.npcView.resetSelection();
                break;

            case 45:
                game.gameState.cutscene = false;
                break;

            case 46:
                // Runs the same mission setup as showMission's first call, but opens no text box
                // and completes at once.
                SlotStore.load( "/mission.dat", runner.intArg( 0 ) );
                SlotStore.setMission( runner.intArg( 0 ) );
                game.gameState.updateTaskFlags();
                try
                {
                    game.gameState.pathfinder.open( runner.intArg( 0 ), 90 );
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
                return true;

            case 47:
                done = showTrade();
                break;

            case 49:
                try
                {
                    // Builds the file name from argument 0, so "a" gives "/goods/a.bin". If the
                    // constructor throws, shopStock keeps its earlier value, but the state still
                    // switches to STATE_SHOP.
                    game.gameState.shopStock = new ShopStock( "/goods/" + runner.stringArg( 0 ) + ".bin" );
                    game.gameState.shopStock.setGrid( 1, 6, false );
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
                game.gameState.state = GameState.STATE_SHOP;
                return true;

            case 50:
                game.gameState.state = GameState.STATE_SELL;
                // Music starts before the stock file is read, and a failed read leaves the sell
                // state and the music in place.
                game.gameState.audio.play( game.gameState.shopMusic );
                try
                {
                    game.gameState.shopStock = new ShopStock( "/goods/show1.bin" );
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
                return true;

            case 51:
                game.gameState.state = GameState.STATE_RECRUIT;
                return true;

            case 52:
                // The text renderer is opened before transition type 2 begins.
                game.textRenderer.open();
                game.beginTransition( ( byte ) 2 );
                return true;

            case 53:
                GameConstants.attrTable[0][12]++;
                return true;

            case 54:
                game.gameState.audio.vibrate( 200 );
                return true;
        }
        // Only commands that reach the end of the switch with done true reset lastCmd. Pending
        // commands keep it, so they are not logged again on later calls.
        if ( done )
        {
            lastCmd = -1;
        }
        return done;
    }

    /**
     * Called once per frame. It draws the black cover and the open overlays, then advances the
     * runner.
     */
    public void paint( Graphics g )
    {
        // The black cover is drawn first, so the overlays that follow appear on top of it.
        if ( game.gameState.blackScreen )
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        }
        // Overlays are drawn in this order, so a later one covers an earlier one if both are open.
        paintSpeech( g );
        paintYesNo( g );
        paintMission( g );
        paintCaption( g );
        paintChoice( g );
        paintTrade( g );
        frameCount++;
        // busy is cleared just before the runner update, and runCommand sets it again whenever it
        // dispatches a command.
        ResourceBundle.busy = false;
        game.resources.runner.update();
    }

    /**
     * Offers the key to the overlays in a fixed order, and the first handler that returns true
     * claims it. The speech, yes/no and mission handlers claim every key while open, so nothing
     * after them sees input. Caption and say claim only key 48. Choice and trade claim only their
     * confirm keys, so keyHandled is false after a cursor move.
     */
    public void handleKey( int key )
    {
        if ( handleSpeechKey( key ) )
        {
            game.gameState.keyHandled = true;
        }
        else if ( handleYesNoKey( key ) )
        {
            game.gameState.keyHandled = true;
        }
        else if ( handleMissionKey( key ) )
        {
            game.gameState.keyHandled = true;
        }
        else if ( handleCaptionKey( key ) )
        {
            game.gameState.keyHandled = true;
        }
        else if ( handleSayKey( key ) )
        {
            game.gameState.keyHandled = true;
        }
        else if ( handleChoiceKey( key ) )
        {
            game.gameState.keyHandled = true;
        }
        else if ( handleTradeKey( key ) )
        {
            game.gameState.keyHandled = true;
        }
        else
        {
            game.gameState.keyHandled = false;
        }
    }

    /**
     * Rewinds both cursors and the frame wait and clears lastCmd and busy. It does not close any
     * open overlay.
     */
    public void reset()
    {
        scriptIndex = 0;
        lastCmd = 0;
        scriptPos = 0;
        ResourceBundle.busy = false;
        waitCounter = 0;
    }

    /**
     * Moves the map origin one update toward the view that centers the given tile, and returns
     * true once it has arrived. Each axis moves by its step in the direction of the target. When
     * an axis is within one step its speed is zeroed. After both axes arrive, the view is snapped
     * to the exact target.
     */
    public boolean panCameraTo( int tileX, int tileY, int stepX, int stepY )
    {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        int centerX = tileX * GameUtils.TILE_SIZE;
        int centerY = tileY * GameUtils.TILE_SIZE;
        // The view's top-left corner is half a screen back from the tile's pixel position. For
        // example, a tile at pixel 400 on a 240-wide screen gives viewX 280.
        int viewX = centerX - width / 2;
        int viewY = centerY - height / 2;
        // The left and top clamps run before the right and bottom ones. If the map is smaller than
        // the screen, the later clamp wins and leaves a negative origin.
        if ( viewX < 0 )
        {
            viewX = 0;
        }
        if ( viewY < 0 )
        {
            viewY = 0;
        }
        if ( viewX + width > TileMap.getMapWidth() )
        {
            viewX = TileMap.getMapWidth() - width;
        }
        if ( viewY + height > TileMap.getMapHeight() )
        {
            viewY = TileMap.getMapHeight() - height;
        }
        // Takes the direction from the current origin. For example, origin 300 with target 280 and
        // step 8 sets the speed to -8.
        if ( TileMap.originX() != viewX )
        {
            if ( TileMap.originX() > viewX )
            {
                TileMap.setSpeedX( -stepX );
            }
            else
            if ( TileMap.originX() < viewX )
            {
                TileMap.setSpeedX( stepX );
            }
        }
        // Stops the axis once the gap is no larger than one step, so it cannot move past the
        // target. A gap of 20 with step 8 keeps moving, and a gap of 8 stops.
        if ( Math.abs( TileMap.originX() - viewX ) <= stepX )
        {
            TileMap.setSpeedX( 0 );
        }
        if ( TileMap.originY() != viewY )
        {
            if ( TileMap.originY() > viewY )
            {
                TileMap.setSpeedY( -stepY );
            }
            else
            if ( TileMap.originY() < viewY )
            {
                TileMap.setSpeedY( stepY );
            }
        }
        if ( Math.abs( TileMap.originY() - viewY ) <= stepY )
        {
            TileMap.setSpeedY( 0 );
        }
        TileMap.update();
        // This check uses the origin after the update. On arrival, both speeds are zeroed and
        // setView removes the leftover gap of at most one step.
        if ( Math.abs( TileMap.originX() - viewX ) <= stepX && Math.abs( TileMap.originY() - viewY ) <= stepY )
        {
            TileMap.setSpeedX( 0 );
            TileMap.setSpeedY( 0 );
            TileMap.setView( viewX, viewY );
            TileMap.update();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A kind of 3 selects the map view, and any other kind selects the NPC view. The actor's
     * column is its x divided by TILE_SIZE.
     */
    public boolean moveActorTo( int kind, int actorId, int targetX, int moveAction, int stopAction )
    {
        if ( kind == 3 )
        {
            int index = game.mapView.indexOf( ( short ) actorId );
            // The division truncates. Moving right, the actor arrives when it first enters the
            // target column. Moving left, it arrives as soon as x drops below the start of the
            // next column.
            int currentX = game.mapView.getX( index ) / GameUtils.TILE_SIZE;
            return stepTowards( game.mapView, index, moveAction, stopAction, currentX, targetX );
        }
        else
        {
            int index = game.npcView.indexOf( ( short ) actorId );
            int currentX = game.npcView.getX( index ) / GameUtils.TILE_SIZE;
            return stepTowards( game.npcView, index, moveAction, stopAction, currentX, targetX );
        }
    }

    /**
     * Walks one call's worth toward the target column and returns true only when current equals
     * target. Facing is set by flipping: flipped when moving toward smaller columns, not flipped
     * otherwise.
     */
    public boolean stepTowards( ViewBase view, int index, int moveAction, int stopAction, int current, int target )
    {
        // This kind comes from the view itself, not from the caller's kind argument. Only a view
        // whose kind is 3 gets a map-view speed here.
        byte kind = view.getKind();
        if ( current > target )
        {
            view.setFlipped( index, true );
            if ( view.getAction( index ) != moveAction )
            {
                view.setAction( index, moveAction, 0 );
            }
            // The leftward speed and direction are written on every call while the actor is to the
            // right of its target.
            if ( kind == 3 )
            {
                game.mapView.speedX = -3;
                game.mapView.direction = 2;
            }
            return false;
        }
        if ( current >= target )
        {
            // Arrival zeroes the map view's horizontal speed even when the actor being moved is an
            // NPC.
            game.mapView.speedX = 0;
            view.setAction( index, stopAction, 0 );
            return true;
        }
        view.setFlipped( index, false );
        if ( view.getAction( index ) != moveAction )
        {
            view.setAction( index, moveAction, 0 );
            // The rightward speed is set only when the move action first changes. If the action is
            // already the move action, the speed is left as it was.
            if ( kind == 3 )
            {
                game.mapView.speedX = 3;
                game.mapView.direction = 2;
            }
        }
        return false;
    }

    /**
     * The vertical counterpart of moveActorTo. It compares the actor's row, its y divided by
     * TILE_SIZE, with the target row.
     */
    public boolean moveActorToRow( int kind, int actorId, int targetY, int upAction, int downAction, int upStopAction, int downStopAction )
    {
        if ( kind == 3 )
        {
            int index = game.mapView.indexOf( ( short ) actorId );
            int currentY = game.mapView.getY( index ) / GameUtils.TILE_SIZE;
            return stepActor( game.mapView, index, upAction, downAction, upStopAction, downStopAction, currentY, targetY );
        }
        else
        {
            int index = game.npcView.indexOf( ( short ) actorId );
            int currentY = game.npcView.getY( index ) / GameUtils.TILE_SIZE;
            return stepActor( game.npcView, index, upAction, downAction, upStopAction, downStopAction, currentY, targetY );
        }
    }

    /**
     * Moves up while the current row is greater than the target and down while it is less. Up sets
     * speed -3 and direction 0, and down sets speed 3 and direction 1, and both are set only when
     * the action changes. Any exception is reported as not finished.
     */
    public boolean stepActor( ViewBase view, int index, int upAction, int downAction, int upStopAction, int downStopAction, int current, int target )
    {
        try
        {
            byte kind = view.getKind();
            if ( current > target )
            {
                if ( view.getAction( index ) != upAction )
                {
                    view.setAction( index, upAction, 0 );
                    if ( kind == 3 )
                    {
                        game.mapView.speedY = -3;
                        game.mapView.direction = 0;
                        return false;
                    }
                }
                return false;
            }
            if ( current < target )
            {
                if ( view.getAction( index ) != downAction )
                {
                    view.setAction( index, downAction, 0 );
                    if ( kind == 3 )
                    {
                        game.mapView.speedY = 3;
                        game.mapView.direction = 1;
                        return false;
                    }
                }
                return false;
            }
            // Arrival zeroes the map view's vertical speed whichever view is being moved.
            game.mapView.speedY = 0;
            // The stop action matches the move action that was playing. If neither is playing, for
            // example when the actor is already on the target row, the action is left unchanged.
            if ( view.getAction( index ) == upAction )
            {
                view.setAction( index, upStopAction, 0 );
            }
            else if ( view.getAction( index ) == downAction )
            {
                view.setAction( index, downStopAction, 0 );
            }
        }
        catch ( Exception e )
        {
            return false;
        }
        return true;
    }

    /**
     * Converts tile coordinates to pixels and places the actor at once. It always reports
     * completion.
     */
    public boolean placeActor( int kind, int actorId, int tileX, int tileY )
    {
        int x = tileX * GameUtils.TILE_SIZE;
        int y = tileY * GameUtils.TILE_SIZE;
        if ( kind == 3 )
        {
            game.mapView.setPosition( game.mapView.indexOf( ( short ) actorId ), x, y );
        }
        else
        {
            int index = game.npcView.indexOf( ( short ) actorId );
            game.npcView.setPosition( index, x, y );
        }
        return true;
    }

    public boolean setActorFrame( int kind, int actorId, int action )
    {
        if ( kind == 3 )
        {
            // Setting a frame on the player also stops both of its speeds. NPC speeds are not
            // touched.
            game.mapView.speedY = 0;
            game.mapView.speedX = 0;
            game.mapView.setAction( game.mapView.indexOf( ( short ) actorId ), action, 0 );
        }
        else
        {
            int index = game.npcView.indexOf( ( short ) actorId );
            game.npcView.setAction( index, action, 0 );
        }
        return true;
    }

    /**
     * Speech box with a speaker's name and an optional portrait. The first call opens it and
     * always returns false. Later calls return false until handleSpeechKey sets talkDone, and the
     * call after that closes the box and returns true.
     */
    public boolean showSpeech( int speaker, int slot, String text )
    {
        int width = GameCanvas.screenWidth;
        try
        {
            if ( !talking )
            {
                talkSpeaker = ( byte ) speaker;
                talkSlot = ( byte ) slot;
                game.textRenderer.open();
                // The text wraps at the screen width minus 20 pixels, with 50 passed as the box
                // height.
                game.textRenderer.setText( text, width - 20, 50, true, 0, 0xffffff );
                // talking is set before the portrait is loaded. If the load throws, the catch
                // returns false with the box already open and no portrait.
                talking = true;
                talkDone = false;
                // The previous portrait is dropped first, so speakers that have no image show
                // none.
                if ( portrait != null )
                {
                    portrait = null;
                }
                // Stops the player's movement while the box is open.
                game.mapView.speedY = 0;
                game.mapView.speedX = 0;
                // Only speakers 0, 1 and 2 load a portrait image. Listed speakers set a name only.
                // Ids with no name, including the ones grouped with default, keep the previous
                // speakerName.
                switch ( speaker )
                {
                    case 0:
                        portrait = ImageLoader.load( "/img/samll_talk2.dat" );
                        speakerName = "\u71D5 \u98DE";
                        break;

                    case 1:
                        portrait = ImageLoader.load( "/img/samll_talk3.dat" );
                        speakerName = "\u8C22\u7075\u73CA";
                        break;

                    case 2:
                        speakerName = "\u6E05\u98CE\u9053\u957F";
                        portrait = ImageLoader.load( "/img/samll_talk1.dat" );
                        break;

                    case 3:
                        speakerName = "\u4E5D\u5C3E\u5996\u72D0";
                        break;

                    case 4:
                        speakerName = "\u5C11 \u5E74";
                        break;

                    case 5:
                        speakerName = "\u4E2B \u9B1F";
                        break;

                    case 6:
                        speakerName = "\u7A0B\u7389\u6674";
                        break;

                    case 7:
                        speakerName = "\u5BB6 \u4E01";
                        break;

                    case 8:
                        speakerName = "\u5929\u5916\u97F3";
                        break;

                    case 9:
                        speakerName = "\u8718\u86DB\u7CBE";
                        break;

                    case 10:
                        speakerName = "\u8C22\u82F1";
                        break;

                    case 11:
                        speakerName = "\u5730\u6D77";
                        break;

                    case 12:
                        speakerName = "\u5929\u6D77";
                        break;

                    case 13:
                        speakerName = "\u5E08\u5144";
                        break;

                    case 14:
                        speakerName = "\u5978\u5546";
                        break;

                    case 15:
                        speakerName = "\u4F17\u5F1F\u5B50";
                        break;

                    case 16:
                        speakerName = "\u6797\u78A7\u8431";
                        break;

                    case 17:
                        speakerName = "\u9ED1\u9B54\u4EBA";
                        break;

                    case 18:
                        speakerName = "\u98CE \u864E";
                        break;

                    case 19:
                        speakerName = "\u5E7B\u96F7\u661F\u541B";
                        break;

                    case 20:
                        speakerName = "\u9547\u6E56\u9C7C\u5239";
                        break;

                    case 21:
                        speakerName = "\u91D1\u7532\u795E\u5175";
                        break;

                    case 22:
                        speakerName = "\u7BA1\u5BB6";
                        break;

                    case 23:
                        speakerName = "\u4E5D\u547D\u960E\u7F57";
                        break;

                    case 24:
                        speakerName = "\u8001\u8005";
                        break;

                    case 25:
                        speakerName = "\u767D\u8863\u5C11\u5973";
                        break;

                    case 26:
                        speakerName = "\u8D75\u4E00\u9F99";
                        break;

                    case 27:
                        speakerName = "\u80D6\u5BCC\u5546";
                        break;

                    case 28:
                        speakerName = "\u5C11\u5987";
                        break;

                    case 29:
                        speakerName = "\u8001\u677F\u5A18";
                        break;

                    case 30:
                        speakerName = "\u94C1\u5676\u54D2";
                        break;

                    case 31:
                        speakerName = "\u5C0F\u7070\u5B50";
                        break;

                    case 32:
                        speakerName = "\u5973\u5BCC\u5546";
                        break;

                    case 33:
                        speakerName = "\u8001\u8005";
                        break;

                    case 34:
                        speakerName = "\u91D1\u6D77";
                        break;

                    case 35:
                        speakerName = "\u4EBA\u6D77";
                        break;

                    case 36:
                        speakerName = "\u706B\u6D77";
                        break;

                    case 37:
                        speakerName = "\u5DE8\u733F\u7075\u517D";
                        break;

                    case 38:
                        speakerName = "\u5730\u77F3\u7075\u517D";
                        break;

                    case 39:
                        speakerName = "\u773C\u8760\u7075\u517D";
                        break;

                    case 40:
                        speakerName = "\u9B3C\u706B\u7075\u517D";
                        break;

                    case 41:
                        speakerName = "\u6728\u6D77";
                        break;

                    case 42:
                        speakerName = "\u6C34\u6D77";
                        break;

                    case 43:
                        speakerName = "\u571F\u6D77";
                        break;

                    case 44:
                        speakerName = "\u9633\u6D77";
                        break;

                    case 45:
                        speakerName = "\u9634\u6D77";
                        break;

                    case 46:
                        speakerName = "\u5929\u6D77";
                        break;

                    case 52:
                        speakerName = "\u8138\u9ED1\u8005";
                        break;

                    case 53:
                        speakerName = "\u767D\u8863\u5973";
                        break;

                    case 55:
                        speakerName = "\u5C60\u5DF1";
                        break;

                    case 56:
                        speakerName = "\u5DF2\u82CF";
                        break;

                    case 58:
                        speakerName = "\u4FEE\u771F\u5973";
                        break;

                    case 59:
                        speakerName = "\u4FEE\u771F\u7537";
                        break;

                    case 60:
                        speakerName = "\u8001\u8005";
                        break;

                    case 61:
                        speakerName = "\u4E01\u725F";
                        break;

                    case 62:
                        speakerName = "\u5987\u4EBA";
                        break;

                    case 63:
                        speakerName = "\u5C0F\u4E59";
                        break;

                    case 64:
                        speakerName = "\u8DEF\u4EBA";
                        break;

                    case 76:
                        speakerName = "\u725B\u8D35\u4EBA";
                        break;

                    case 77:
                        speakerName = "\u5987\u4EBA";
                        break;

                    case 78:
                        speakerName = "\u6E38\u5BA2";
                        break;

                    case 79:
                        speakerName = "\u96EA\u73B2";
                        break;

                    case 80:
                        speakerName = "\u9C7C\u5546";
                        break;

                    case 81:
                        speakerName = "\u5C0F\u76F8\u516C";
                        break;

                    case 82:
                        speakerName = "\u4FCF\u4F73\u4EBA";
                        break;

                    case 83:
                        speakerName = "\u5C0F\u5546\u8D29";
                        break;

                    case 84:
                        speakerName = "\u7B97\u547D\u8001\u5934";
                        break;

                    case 85:
                        speakerName = "\u836F\u5546";
                        break;

                    case 86:
                        speakerName = "\u6709\u94B1\u8001\u5934";
                        break;

                    case 87:
                        speakerName = "\u5C0F\u5546\u8D29";
                        break;

                    case 88:
                        speakerName = "\u5C0F\u8C46\u5B50";
                        break;

                    case 89:
                        speakerName = "\u8D3E\u6BCD";
                        break;

                    case 90:
                        speakerName = "\u5973\u8D27\u5546";
                        break;

                    case 91:
                        speakerName = "\u5C0F\u4E2B\u9B1F";
                        break;

                    case 93:
                        speakerName = "\u7B97\u547D\u8001\u5934";
                        break;

                    case 94:
                        speakerName = "\u9C7C\u5546";
                        break;

                    case 95:
                        speakerName = "\u9648\u7BA1\u5BB6";
                        break;

                    case 96:
                        speakerName = "\u9C9C\u9C7C\u897F\u65BD";
                        break;

                    case 97:
                        speakerName = "\u5C0F\u76F8\u516C";
                        break;

                    case 98:
                        speakerName = "\u4FCF\u4F73\u4EBA";
                        break;

                    case 99:
                        speakerName = "\u8001\u5BA2\u5546";
                        break;

                    case 100:
                        speakerName = "\u963F\u751F";
                        break;

                    case 101:
                        speakerName = "\u8001\u5A46";
                        break;

                    case 103:
                        speakerName = "\u814A\u5546";
                        break;

                    case 104:
                        speakerName = "\u7F8E\u5973";
                        break;

                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 54:
                    case 57:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 102:
                    default:
                        return false;
                }
                // Both the setup path and the listed ids return false, so the call that opens the
                // box never completes it.
                return false;
            }
            else
            {
                if ( !talkDone )
                {
                    return false;
                }
                // Closing calls open on the text renderer again and clears both flags, so the next
                // speech starts fresh.
                game.textRenderer.open();
                talkDone = false;
                talking = false;
                return true;
            }
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    /**
     * While the box is open it claims every key. Only key 48 pages the text, and done is set once
     * advance returns true.
     */
    public boolean handleSpeechKey( int key )
    {
        if ( !talking )
        {
            return false;
        }
        // 48, 50, 53 and 56 equal the Canvas codes KEY_NUM0, KEY_NUM2, KEY_NUM5 and KEY_NUM8. 1, 6
        // and 8 equal the UP, DOWN and FIRE game actions.
        if ( key == 48 )
        {
            if ( game.textRenderer.advance() )
            {
                talkDone = true;
            }
            return true;
        }
        else
        {
            return true;
        }
    }

    public void paintSpeech( Graphics g )
    {
        if ( !talking || talkDone )
        {
            return;
        }
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        g.setClip( 0, 0, width, height );
        // Draws a 64-pixel panel at the bottom of the screen and, above it, a 32-pixel name tab
        // starting at screenHeight - 96. Both start at x -6, so their left border sits off screen.
        GameUtils.drawFrame( g, 0xb7a28e, -6, GameCanvas.screenHeight - 64, 252, 64, game.gameState.panelImages[1], game.gameState.panelImages[0] );
        GameUtils.drawFrame( g, 0xb7a28e, -6, GameCanvas.screenHeight - 96, 89, 32, game.gameState.panelImages[1], game.gameState.panelImages[0] );
        if ( portrait != null )
        {
            // Anchor 40 is Graphics.BOTTOM|RIGHT, so the portrait's bottom-right corner rests on
            // the panel's top edge at the right side of the screen.
            g.drawImage( portrait, width, GameCanvas.screenHeight - 64, 40 );
        }
        g.setColor( 0xffffff );
        // Anchor 17 is Graphics.TOP|HCENTER, so the name is centered on x 38 within the tab.
        g.drawString( speakerName, 38, GameCanvas.screenHeight - 88, 17 );
        game.textRenderer.paint( g, 10, GameCanvas.screenHeight - 53 );
        g.setClip( 0, 0, width, height );
        // The indicator alternates between images 21 and 22 every two frames. Frame counters 0 and
        // 1 give 21, and 2 and 3 give 22.
        g.drawImage( game.gameState.uiImages[21 + ( game.gameState.frameCounter / 2 ) % 2], width, GameCanvas.screenHeight, 40 );
    }

    /**
     * Shows text in a centered box and returns true once the reader has paged past the end. It
     * uses the same open and done steps as showSpeech, with 100 passed as the box height.
     */
    public boolean showYesNo( String text )
    {
        int width = GameCanvas.screenWidth;
        if ( !askingYesNo )
        {
            game.textRenderer.open();
            game.textRenderer.setText( text, width - 20, 100, true, 0, 0xffffff );
            askingYesNo = true;
            yesNoDone = false;
        }
        else
        if ( yesNoDone )
        {
            game.textRenderer.open();
            yesNoDone = false;
            askingYesNo = false;
            return true;
        }
        return false;
    }

    /**
     * Claims every key while open, and key 48 pages the text.
     */
    public boolean handleYesNoKey( int key )
    {
        if ( !askingYesNo )
        {
            return false;
        }
        if ( key == 48 )
        {
            if ( game.textRenderer.advance() )
            {
                yesNoDone = true;
            }
            return true;
        }
        else
        {
            return true;
        }
    }

    public void paintYesNo( Graphics g )
    {
        if ( !askingYesNo || yesNoDone )
        {
            return;
        }
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        g.setClip( 0, 0, width, height );
        GameUtils.drawFrame( g, 0xb7a28e, -6, GameCanvas.screenHeight / 2 - 60, 252, 128, game.gameState.panelImages[1], game.gameState.panelImages[0] );
        game.textRenderer.paint( g, 10, GameCanvas.screenHeight / 2 - 50 );
        g.setClip( 0, 0, width, height );
        g.drawImage( game.gameState.uiImages[21 + ( game.gameState.frameCounter / 2 ) % 2], width, GameCanvas.screenHeight / 2 + 68, 40 );
    }

    /**
     * The first call loads mission missionId, updates the task flags, opens the pathfinder and
     * shows the mission's text 0. A failed pathfinder open is printed, and the box still opens.
     * After the text has been paged through, the next call closes the box and returns true.
     */
    public boolean showMission( int missionId )
    {
        int width = GameCanvas.screenWidth;
        if ( !missionOpen )
        {
            SlotStore.load( "/mission.dat", missionId );
            SlotStore.setMission( missionId );
            game.gameState.updateTaskFlags();
            try
            {
                game.gameState.pathfinder.open( missionId, 90 );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
            game.textRenderer.open();
            game.textRenderer.setText( SlotStore.getText( 0 ), width - 20, 100, true, 0, 0xffffff );
            missionOpen = true;
            missionDone = false;
        }
        else
        if ( missionDone )
        {
            game.textRenderer.open();
            missionDone = false;
            missionOpen = false;
            // On close, title 0 and text 0 of the loaded mission are copied into mission slot 0 of
            // GameConstants.
            GameConstants.missionTitles[0] = SlotStore.getTitle( 0 );
            GameConstants.missionTexts[0] = SlotStore.getText( 0 );
            return true;
        }
        return false;
    }

    /**
     * Claims every key while open, and key 48 pages the mission text.
     */
    public boolean handleMissionKey( int key )
    {
        if ( !missionOpen )
        {
            return false;
        }
        if ( key == 48 )
        {
            if ( game.textRenderer.advance() )
            {
                missionDone = true;
            }
            return true;
        }
        else
        {
            return true;
        }
    }

    public void paintMission( Graphics g )
    {
        if ( !missionOpen || missionDone )
        {
            return;
        }
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        g.setClip( 0, 0, width, height );
        GameUtils.drawFrame( g, 0xb7a28e, -6, GameCanvas.screenHeight / 2 - 60, 252, 128, game.gameState.panelImages[1], game.gameState.panelImages[0] );
        game.textRenderer.paint( g, 10, GameCanvas.screenHeight / 2 - 50 );
        g.drawImage( game.gameState.uiImages[21 + ( game.gameState.frameCounter / 2 ) % 2], width, GameCanvas.screenHeight / 2 + 68, 40 );
    }

    /**
     * A wait for 0 completes immediately whenever no value is pending, because this class only
     * ever writes 0 to waitValue.
     */
    public boolean checkWait( int value )
    {
        if ( waitValue == value )
        {
            waitValue = 0;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Tile coordinates are converted to pixels. The sprite gets frame values of 0 and an empty
     * name, and -1 for the last value. It always reports completion.
     */
    public boolean spawnSprite( int tileX, int tileY, int spriteId, int action, int layer )
    {
        if ( layer == 2 )
        {
            game.npcView.addEffect( tileX * GameUtils.TILE_SIZE, tileY * GameUtils.TILE_SIZE, ( short ) spriteId, ( byte ) 0, ( byte ) 0, false, "", ( byte ) 0, ( byte ) 0, ( byte ) action, ( short ) -1 );
        }
        else
        {
            game.gameState.hudLayer.addEffect( tileX * GameUtils.TILE_SIZE, tileY * GameUtils.TILE_SIZE, ( short ) spriteId, ( byte ) 0, ( byte ) 0, false, "", ( byte ) 0, ( byte ) 0, ( byte ) action, ( short ) -1 );
        }
        return true;
    }

    /**
     * Counts calls, not time, and shares waitCounter with reset. With duration 2 the counter must
     * pass 30, so the 31st call returns true. With duration 0, the first call returns true.
     */
    public boolean waitFrames( int duration )
    {
        waitCounter++;
        // 15 frames per unit of duration
        if ( waitCounter > duration * 15 )
        {
            waitCounter = 0;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Full-screen caption. The first call opens it and returns false. Once handleCaptionKey has
     * set captionDone, the next call closes it and returns true.
     */
    public boolean showCaption( String text )
    {
        if ( !captionOpen )
        {
            captionOpen = true;
            captionDone = false;
            game.textRenderer.open();
            game.textRenderer.setText( text, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 20, true, 0, 0xffffff );
            return false;
        }
        if ( captionDone )
        {
            captionOpen = false;
            captionDone = false;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Blacks out the whole screen, draws the text starting 20 pixels above the middle, and centers
     * the indicator near the bottom with anchor 3, HCENTER|VCENTER.
     */
    public void paintCaption( Graphics g )
    {
        int width = GameCanvas.screenWidth;
        if ( !captionOpen || captionDone )
        {
            return;
        }
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        g.setColor( 0 );
        g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        game.textRenderer.paint( g, 10, GameCanvas.screenHeight / 2 - 20 );
        g.drawImage( game.gameState.uiImages[21 + ( game.gameState.frameCounter / 2 ) % 2], width / 2, GameCanvas.screenHeight - 20, 3 );
    }

    /**
     * Only key 48 is claimed, so other keys fall through to the say, choice and trade handlers.
     */
    public boolean handleCaptionKey( int key )
    {
        if ( !captionOpen )
        {
            return false;
        }
        if ( key == 48 )
        {
            if ( game.textRenderer.advance() )
            {
                captionDone = true;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Works like showCaption, but it is finished by handleSayKey and drawn by paintSay.
     */
    public boolean showSay( String text )
    {
        if ( !sayOpen )
        {
            sayOpen = true;
            sayDone = false;
            game.textRenderer.open();
            game.textRenderer.setText( text, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 20, true, 0, 0xffffff );
            return false;
        }
        if ( sayDone )
        {
            sayOpen = false;
            sayDone = false;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Same layout as paintCaption, except the text starts at y 20.
     */
    public void paintSay( Graphics g )
    {
        int width = GameCanvas.screenWidth;
        if ( !sayOpen || sayDone )
        {
            return;
        }
        g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        g.setColor( 0 );
        g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        game.textRenderer.paint( g, 10, 20 );
        g.drawImage( game.gameState.uiImages[21 + ( game.gameState.frameCounter / 2 ) % 2], width / 2, GameCanvas.screenHeight - 20, 3 );
    }

    /**
     * Like handleCaptionKey, this claims only key 48 and lets other keys pass on.
     */
    public boolean handleSayKey( int key )
    {
        if ( !sayOpen )
        {
            return false;
        }
        if ( key == 48 )
        {
            if ( game.textRenderer.advance() )
            {
                sayDone = true;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Starts a blink that lasts 50 paintBlink calls.
     */
    public void startBlink()
    {
        blinking = true;
        blinkTimer = 50;
    }

    /**
     * Counts blinkTimer down once per call and fills the screen black or white. The fill still
     * happens on the call that reaches zero and clears blinking.
     */
    public void paintBlink( Graphics g )
    {
        if ( !blinking )
        {
            return;
        }
        blinkTimer--;
        if ( blinkTimer <= 0 )
        {
            blinking = false;
        }
        // The color flips every four counts. Timer values 48 down to 44 break down as 48 giving 12
        // and black, then 47 to 44 giving 11 and white, and 43 giving 10 and black again.
        if ( ( blinkTimer / 4 ) % 2 == 0 )
        {
            g.setColor( 0 );
        }
        else
        {
            g.setColor( 0xffffff );
        }
        g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
    }

    /**
     * Two-row menu with the cursor reset to row 0. Its result is read with getScriptValue(37).
     */
    public boolean showChoice()
    {
        if ( !choiceOpen )
        {
            choiceOpen = true;
            choiceDone = false;
            choiceCursor = 0;
            return false;
        }
        if ( choiceDone )
        {
            choiceOpen = false;
            choiceDone = false;
            return true;
        }
        else
        {
            return false;
        }
    }

    public void paintChoice( Graphics g )
    {
        if ( !choiceOpen || choiceDone )
        {
            return;
        }
        GameUtils.drawFrame( g, 0xb7a28e, GameCanvas.screenWidth / 2 - 30, GameCanvas.screenHeight / 2 - 15, 60, 30, game.gameState.panelImages[1], game.gameState.panelImages[0] );
        GameUtils.drawFrame( g, 0xb7a28e, GameCanvas.screenWidth / 2 - 30, GameCanvas.screenHeight / 2 + 15, 60, 30, game.gameState.panelImages[1], game.gameState.panelImages[0] );
        g.setColor( 0xffffff );
        g.drawString( "\u662F", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 3, 17 );
        g.drawString( "\u5426", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 25, 17 );
        // The cursor moves 30 pixels per row, matching the 30-pixel spacing of the two frames.
        game.gameState.drawBlinkCursor( g, game.gameState.uiImages[15], GameCanvas.screenWidth / 2 - 35, GameCanvas.screenHeight / 2 + choiceCursor * 30, 60, ( game.gameState.frameCounter / 2 ) % 2 );
    }

    /**
     * Confirm sets done and claims the key. The up keys pick row 0 and the down keys pick row 1
     * directly, but those moves return false, so the key counts as unhandled.
     */
    public boolean handleChoiceKey( int key )
    {
        if ( !choiceOpen )
        {
            return false;
        }
        if ( key == 53 || key == 8 || key == game.gameState.confirmKey )
        {
            choiceDone = true;
            return true;
        }
        if ( key == 50 || key == 1 )
        {
            choiceCursor = 0;
        }
        else
        if ( key == 56 || key == 6 )
        {
            choiceCursor = 1;
        }
        return false;
    }

    /**
     * Three-row menu with the cursor reset to row 0. Its result is read with getScriptValue(48).
     */
    public boolean showTrade()
    {
        if ( !tradeOpen )
        {
            tradeOpen = true;
            tradeDone = false;
            tradeCursor = 0;
            return false;
        }
        if ( tradeDone )
        {
            tradeOpen = false;
            tradeDone = false;
            return true;
        }
        else
        {
            return false;
        }
    }

    public void paintTrade( Graphics g )
    {
        if ( !tradeOpen || tradeDone )
        {
            return;
        }
        GameUtils.drawFrame( g, 0xb7a28e, GameCanvas.screenWidth / 2 - 30, GameCanvas.screenHeight / 2 - 15, 60, 30, game.gameState.panelImages[1], game.gameState.panelImages[0] );
        GameUtils.drawFrame( g, 0xb7a28e, GameCanvas.screenWidth / 2 - 30, GameCanvas.screenHeight / 2 + 15, 60, 30, game.gameState.panelImages[1], game.gameState.panelImages[0] );
        GameUtils.drawFrame( g, 0xb7a28e, GameCanvas.screenWidth / 2 - 30, GameCanvas.screenHeight / 2 + 45, 60, 30, game.gameState.panelImages[1], game.gameState.panelImages[0] );
        g.setColor( 0xffffff );
        g.drawString( "\u4E70", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 3, 17 );
        g.drawString( "\u5356", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 25, 17 );
        g.drawString( "\u53D6\u6D88", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + 53, 17 );
        // The cursor's y is half the screen height plus 30 pixels per row, so row 2 is drawn 60
        // pixels below row 0.
        game.gameState.drawBlinkCursor( g, game.gameState.uiImages[15], GameCanvas.screenWidth / 2 - 35, GameCanvas.screenHeight / 2 + tradeCursor * 30, 60, ( game.gameState.frameCounter / 2 ) % 2 );
    }

    /**
     * Up and down step the cursor one row and stop at rows 0 and 2. Only confirm claims the key.
     */
    public boolean handleTradeKey( int key )
    {
        if ( !tradeOpen )
        {
            return false;
        }
        if ( key == 53 || key == 8 || key == game.gameState.confirmKey )
        {
            tradeDone = true;
            return true;
        }
        else if ( key == 50 || key == 1 )
        {
            if ( tradeCursor > 0 )
            {
                tradeCursor--;
            }
        }
        else if ( ( key == 56 || key == 6 ) && tradeCursor < 2 )
        {
            tradeCursor++;
        }
        return false;
    }

    /**
     * Public so that paint can reach it as game.resources.runner and so other code can drive the
     * runner.
     */
    public ScriptRunner runner;
    /**
     * Goes up by one on every paint call.
     */
    int frameCount;
    boolean pending;
    GameCanvas game;
    /**
     * Each CODE_n equals n and names a command or query number. runCommand and getScriptValue
     * match on the literal values.
     */
    final int CODE_0 = 0;
    final int CODE_1 = 1;
    final int CODE_2 = 2;
    final int CODE_3 = 3;
    final int CODE_4 = 4;
    final int CODE_5 = 5;
    final int CODE_6 = 6;
    final int CODE_7 = 7;
    final int CODE_8 = 8;
    final int CODE_9 = 9;
    final int CODE_10 = 10;
    final int CODE_11 = 11;
    final int CODE_12 = 12;
    final int CODE_13 = 13;
    final int CODE_14 = 14;
    final int CODE_15 = 15;
    final int CODE_16 = 16; //换背景
    final int CODE_17 = 17;
    final int CODE_18 = 18;
    final int CODE_19 = 19; //创建动态地图精灵
    final int CODE_20 = 20; //帧循环
    final int CODE_21 = 21;
    final int CODE_22 = 22;
    final int CODE_23 = 23;
    final int CODE_24 = 24;
    final int CODE_25 = 25;
    final int CODE_26 = 26;
    final int CODE_27 = 27;
    final int CODE_28 = 28;
    final int CODE_29 = 29;
    final int CODE_30 = 30;
    final int CODE_31 = 31; //改flag
    final int CODE_32 = 32;
    final int CODE_33 = 33;
    final int CODE_34 = 34;
    final int CODE_35 = 35;
    final int CODE_36 = 36;
    final int CODE_37 = 37;
    final int CODE_38 = 38;
    final int CODE_39 = 39;
    final int CODE_40 = 40;
    final int CODE_41 = 41;
    final int CODE_42 = 42;
    final int CODE_43 = 43;
    final int CODE_44 = 44;
    final int CODE_45 = 45;
    final int CODE_46 = 46;
    final int CODE_47 = 47;
    final int CODE_48 = 48;
    final int CODE_49 = 49;
    final int CODE_50 = 50;
    final int CODE_51 = 51;
    final int CODE_52 = 52;
    final int CODE_53 = 53;
    final int CODE_54 = 54;
    /**
     * Each overlay has an open flag set by its show method and a done flag set by its key handler.
     * The show method clears both when it sees done.
     */
    public boolean talking;
    public boolean talkDone;
    public boolean askingYesNo;
    public boolean yesNoDone;
    public boolean missionOpen;
    public boolean missionDone;
    public byte talkSpeaker;
    /**
     * Stored from the speech command's second argument. Nothing in this class reads it.
     */
    public byte talkSlot;
    /**
     * Set only for speakers 0 to 2 and cleared when each new speech opens.
     */
    public Image portrait;
    public String speakerName;
    public boolean captionOpen;
    public boolean captionDone;
    public boolean sayOpen;
    public boolean sayDone;
    public boolean choiceOpen;
    public boolean choiceDone;
    /**
     * 0 or 1. It is reset to 0 each time the choice menu opens.
     */
    public byte choiceCursor;
    public boolean tradeOpen;
    public boolean tradeDone;
    /**
     * Ranges from 0 to 2 and is reset to 0 each time the trade menu opens.
     */
    public byte tradeCursor;
    public boolean blinking;
    /**
     * Counts down from 50 in paintBlink.
     */
    public byte blinkTimer;
    /**
     * Command 32 compares against this value. This class only ever sets it to 0.
     */
    public byte waitValue;
    public boolean waitStarted;
    public boolean toggled;
    /**
     * Cursor for nextCommand and nextScriptText. It is rewound by getScriptValue and reset.
     */
    int scriptIndex;
    /**
     * Argument cursor for nextScriptValue and nextScriptString. It is rewound at the start of
     * every runCommand call.
     */
    int scriptPos;
    /**
     * Number of calls counted so far by the current frame wait.
     */
    int waitCounter;
    /**
     * The last command that was logged, or -1 after a command completed through the done path.
     */
    int lastCmd;
    /**
     * Static, so it is shared by every instance. runCommand sets it, and paint, reset, dispose and
     * the constructor clear it.
     */
    static boolean busy = false;

}
