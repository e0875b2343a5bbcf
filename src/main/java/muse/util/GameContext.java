/*
 * Declares the services a game client depends on: sending packets, tracking entities by integer
 * id, renaming, updating and messaging them, and reaching the media, particle and UI controllers.
 * It also covers a string-keyed property store with defaults, key checks, removal and name
 * listing, plus logging, ticking, flushing and state clearing. The interface holds no state; all
 * behaviour and any required call order belong to implementing classes.
 */
package muse.util;

import muse.client.ClientUiController;
import muse.entity.Entity;
import muse.net.CDUPacket;
import muse.renderer.MediaManager;
import muse.renderer.ParticleManager;

/**
 * Support functions for client
 */
public interface GameContext
{
  public void sendPacket( CDUPacket p_packet );

  public int getPlayerId();

  public void setEntityState( Entity p_entity, int p_nOpCode );

  public void removeEntity( Entity p_entity );

  public void addEntity( Entity p_entity );

  public MediaManager getWorld();

  public void setEntityName( Entity p_entity,
                             String p_sValue );

  public Entity getEntity( int p_nEntityId );

  public void updateEntity( Entity p_entity );

  /**
   * Resolves a search string to an entity id, with a flag for partial matching and the entity the
   * search is made from; getEntity accepts the ids returned.
   */
  public int findEntityId( String p_sString, boolean p_bPartialMatch,
      Entity p_sourceEntity );

  public void sendEntityMessage( Entity p_entity, String p_sMessage );

  public ParticleManager getRenderer();

  public int lookupId( String p_sTokenPattern );

  public int setIntValue( String p_sKey, int p_nValue );

  /**
   * Values are keyed by entity id, unlike setIntValue, which is keyed by string.
   */
  public void setIntArray( int p_nEntityId, int[] p_nValues );

  public String getString( int p_nRefId );

  public void clearState();

  /** get the controlling client */
  public ClientUiController getClient();

  public abstract void tick();

  public abstract void log( String p_sMessage, Object[] p_parms );

  /** flush state */
  public abstract void flush();

  public abstract boolean hasKey( String p_sKey );

  /**
   * This returns the requested property value.  If no such property
   * exists then the default value is returned.
   */
  public abstract String getStringValue( String key,
                                         String defaultValue );

  public abstract String[] getNames();

  /**
   * This function removes the specified key.
   */
  public abstract void remove( String p_sKey );

  public abstract StateMachine getScores();
}
