/*
 * An NPC mind that answers chat commands. Private messages are always handled, and public ones
 * only when they start with the entity's name. handleChat lowercases the message and tests
 * keywords in a fixed order, and the first match picks an animation change, a move or a reply;
 * text with no keyword goes to MuseServer.theNLP. The motion callbacks only log.
 */
package muse.game.entity;

import java.util.StringTokenizer;

import muse.entity.Locale;
import muse.entity.NPCMind;
import muse.entity.WorldEvent;
import muse.entity.event.MotionEvent;
import muse.server.MuseServer;
import muse.util.DebugLog;
import muse.util.MotionListener;

////////////////////////////////////////////////////////////////////////////////
/** The Mind of the BabeBot NPC, which reacts to chat commands.
  */
////////////////////////////////////////////////////////////////////////////////
public final class BabeBotMind extends NPCMind implements MotionListener
{
  /**
   * One buffer is overwritten for every coordinate triple parsed from a "move to" command.
   */
  private float [] moveTarget = new float[3];


  //*******
  //******* SHORT METHODS
  //************************************************************
  public final void coreInitialize(Locale locale)
  {
    super.coreInitialize( locale );

          // Gives the NPC the "dweller" skin when no skin is set yet.
          if (getSkin() == null )
          {
            if( locale == null ) DebugLog.printLine( "NULL LOCALE" );
            getProperty( "skin" ).setValue( this, "dweller" );
          }
          locale.registerForEvent(this, 1, 20 );


  }





  //*******
  //******* LONG METHODS
  //************************************************************
  public void initialize()
  { super.initialize();

    // IRCEnabled is set only when the server reports IRC support; otherwise the property is left
    // as it was.
    if( serverHasIRC() )
      setProperty("IRCEnabled", "true");
  }

  public void privateMessageReceived( String par_message, String par_from ) {
	handleChat( par_message, par_from, true );
  }

  public void publicMessageReceived( String par_message, String par_from ) {
	handleChat( par_message, par_from, false );
  }

  private void handleChat( String par_message, String par_from, boolean isPrivate )
  {
    // The same one-element array is passed as both of respond's int[] arguments.
    int [] dec = { 0 };
    // startsWith is case-sensitive and checks the original message, so for the name "Babe" the
    // message "Babe run" is handled but "hey Babe run" is ignored.
    if( (!isPrivate) && (!par_message.startsWith( getEntityName() )) ) 
	  return;

    String lowerCaseMsg = par_message.toLowerCase();

    // Keyword order decides ties: "stop running" matches "run" before "stop" is checked, and "walk
    // then run" also selects RUN.
    if( lowerCaseMsg.indexOf( "crouch" ) != -1 )
    {
      setAnimationState( "CROUCH", this.currentTime );
	  sayPrivate( par_from, "Ok.. I CROUCH" );
    }
    else if( lowerCaseMsg.indexOf( "run" ) != -1 )
    {
      setAnimationState( "RUN", this.currentTime );
      setAnimation( "FORWARD", false, currentTime );
	  sayPrivate( par_from, "Ok.. I will now RUN" );
    }
    else if( lowerCaseMsg.indexOf( "walk" ) != -1 )
    {
      setAnimationState( "WALK", this.currentTime );
      setAnimation( "FORWARD", false, currentTime );
	  sayPrivate( par_from, "Ok.. I will now WALK" );
    }
    else if( lowerCaseMsg.indexOf( "stand" ) != -1 )
    { 
      // Stand keeps the RUN state and switches the animation to IDLE.
      setAnimationState( "RUN", this.currentTime );
      setAnimation( "IDLE", false, currentTime );
	  sayPrivate( par_from, "Ok.. I STAND up" );
    }
    else if( lowerCaseMsg.indexOf( "die" ) != -1 )
    {
      setAnimationState( "DEAD", this.currentTime );
	  sayPrivate( par_from, "Ok.. I will DIE for you! Tell me to LIVE soon!" );
    }
    else if( lowerCaseMsg.indexOf( "live" ) != -1 )
    { sayPrivate( par_from, "Oh... I resurrect!" ); }
    else if( lowerCaseMsg.indexOf( "move to" ) != -1 )
    { 
      try
      { 
        // The +8 skips the seven characters of "move to" plus one following character.
        String moveTo = par_message.substring( lowerCaseMsg.indexOf( "move to" ) + 8 );

        StringTokenizer st = new StringTokenizer( moveTo );
        boolean done = false;
        // Each full triple of integers issues one moveTo, so "move to 1 2 3 4 5 6" sends two. One
        // or two leftover tokens make nextToken throw, and a non-integer makes parseInt throw;
        // either leads to the error reply, while moves already issued stay issued.
        do {
          moveTarget[0] = Integer.parseInt( st.nextToken() );
          moveTarget[1] = Integer.parseInt( st.nextToken() );
          moveTarget[2] = Integer.parseInt( st.nextToken() );


          // this is passed as the listener, so motionStarted and motionComplete get called back.
          theLocale.moveTo( this, moveTarget, -1, 1, 1, this, 1 );

          if( st.countTokens() == 0 )
            done = true;
        } while( !done );

	    sayPrivate( par_from, "Yes master! I will move there." );
      }
      catch( Exception e )
      { sayPrivate( par_from, "Stupid master - you gave me a wrong command: " + e ); }
    }
    else if( lowerCaseMsg.indexOf( "stop" ) != -1 )
    {
      setAnimation( "IDLE", false, currentTime );
      sayPrivate( par_from, "Ok, I stop." );
    }
    else {
  	  // Only the first of the returned replies is sent, always as a private message.
  	  String[] replies = MuseServer.theNLP.respond( this, par_message, dec, dec, par_from );
  	  sayPrivate( par_from, replies[0] );
    }
  }


  //*****************
  //*****************
  //***** METHODS

  public void handleWorldEvent( WorldEvent we )
  { System.out.println( getEntityName() + " got a WorldEvent\n" + we ); }

  /**
   * Logs startingPosition with the text "Moved to"; no state changes.
   */
  public void motionComplete( String moveIDString, float[] startingPosition,
                         int motionID )
  { DebugLog.debugPrint( "BabeBot:  Motion completed." + "  Moved to " + startingPosition[0] + ":" + startingPosition[1] + ":" + startingPosition[2] ); }


  public void motionStarted( String moveIDString,
                        float[] destinationPosition,
                        int motionID )
  { DebugLog.debugPrint( "BabeBot:  Motion started." + "  Moved to " + destinationPosition[0] + ":" + destinationPosition[1] + ":" + destinationPosition[2] ); }



  /**
   * Collisions are only logged; the motion is not changed here.
   */
  public void collision( MotionEvent motion, String offendingTile, String offendingObject, float[] offendingPoint )
  {
    DebugLog.debugPrint( "BabeBot: collision  entityName: " + offendingTile + "  hitEntity: " + offendingObject );

  }




}
