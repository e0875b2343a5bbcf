/*
 * Loads skin cores from ".dma" files obtained through a ResourceBroker, caches them by lowercased
 * name, and hands Skin instances to Skinable users. Before the loader thread runs, initializeSkin
 * resolves a skin at once on the caller's thread and notifies the listener. Once run() has
 * started, initializeSkin queues a SkinRequest and wakes run() through wakeLock. run() resolves
 * the skin and appends skin, user and listener to three parallel lists under listLock, and
 * bindNewSkins later drains those lists in batches, binding each skin and notifying its listener.
 * A core that cannot be loaded is fetched from the broker, whose callback re-queues the request,
 * falling back to "noskin".
 */
package muse.util.character;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import muse.client.ResourceBroker;
import muse.client.ResourceListener;
import muse.entity.Entity;
import muse.texture.GlContext;
import muse.texture.RenderResources;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;

public class SkinManager implements Runnable, ResourceListener
{
	/** the list of pending requests, processed from the front */
   private List pendingRequests = new LinkedList();
   /**
    * loadedSkins, skinables and listeners are parallel lists: entry i of each belongs to the same
    * request, so run() adds to all three together and bindNewSkins removes index 0 from all three
    * together.
    */
   private List loadedSkins = new LinkedList();
   private List skinables = new LinkedList();
   private List listeners = new LinkedList();

   /**
    * Guards the request queue, the three parallel lists and, during unloadLocale, the core cache.
    */
   private Object listLock = new Object();
   /**
    * Monitor that run() waits on while the queue is empty; every producer notifies it after
    * enqueuing.
    */
   private Object wakeLock = new Object();
   private ResourceBroker resourceLoader;
   /**
    * Set only by run(); until then initializeSkin resolves synchronously instead of queuing.
    */
   private boolean loaderStarted = false;
   /** This is the amount of skins that can be bound in each loop. */
   private final int maxBindBatch = 20;
   /**
    * Maps a lowercased skin name to its SkinCore, so "Robe" and "robe" share one core.
    */
   private Hashtable coreCache;

   public SkinManager( ResourceBroker loader )
   {
	  // resourceReceived and fetchFileCanceled substitute "noskin" for any skin that cannot be
	  // fetched, so a missing fallback file ends the program at construction.
	  File lFile = new File(MediaLocation.getMediaDir() + "/skins/noskin.dma");
	  if (!lFile.exists())
	    Log.logFatalAndExit("SkinManager: A mandatory skin is missing: " + MediaLocation.getMediaDir() + "/skins/noskin.dma" + "\nPlease re-install.");

	  coreCache = new Hashtable( 30);
	  resourceLoader = loader;
	  DebugLog.debugPrint( "SkinManager created." );
   }
   /**
    * Both modes drop every queued request and every loaded but unbound skin without notifying
    * listeners. With activeOnly, only cores whose isOn(1) is true are unloaded and removed;
    * otherwise every core is unloaded and the cache is emptied.
    */
   public void unloadLocale( boolean activeOnly )
   {
	  Log.logInfo( "SkinManager - unloadLocale - unloading skins: " + activeOnly );
	  
	  if( activeOnly )
	  {
		 SkinCore core;
		 synchronized (listLock)
		 {
			loadedSkins.clear();
			pendingRequests.clear();
			skinables.clear();
			listeners.clear();
			Enumeration ids = coreCache.elements();
			while( ids.hasMoreElements() )
			{
			   core = (SkinCore) ids.nextElement();
			   if( !core.isOn( 1 ))
			   {
				  continue;
			   }
			   coreCache.remove( core.getID().toLowerCase() );
			   core.unload();
			}
		 }
	  }
	  else
	  {
		 synchronized (listLock)
		 {
			loadedSkins.clear();
			pendingRequests.clear();
			skinables.clear();
			listeners.clear();
			Enumeration en = coreCache.elements();
			SkinCore core;
			while( en.hasMoreElements() )
			{
			   core = (SkinCore) en.nextElement();
			   core.unload();
			}
			coreCache.clear();		// clear all the references in the table
		 }
	  }
   }
   /**
    * Resolves on the calling thread and binds at once with displayList false; nothing is queued
    * and no file is requested from the server.
    */
   public boolean initializeSkin(GlContext gl, RenderResources resourceCreator, 
   							 Skinable user, String skinName, Skin pref)
   {
	  Skin skin = resolveSkin(user, pref, skinName);
	  
	  if (skin == null)
	  {
		 DebugLog.warn("Skin " + skinName + " not found. " + " Cannot bind the skin.");
		 return false;
	  }
	  else
	  {
		 skin.bind(gl, resourceCreator, false);
		 return true;
	  }
   }
   /**
    * A request for a skin. If the loader thread is running, the request is
    * queued; a skin that cannot be found is then requested from the server.
    */
   public boolean initializeSkin(SkinManagerListener listener, Skinable user,
                                        String skinName, Skin pref, boolean bindImmediately )
   {
	  if (skinName == null || skinName.length() == 0)
	  {
		 DebugLog.debugPrint("SkinManager[initializeSkin]: a NULL skin");
		 return false;
	  }
	  // When queued, true means only that the request was accepted; the listener is called later
	  // from bindNewSkins, or the skin is fetched from the server first.
	  if( loaderStarted )
	  {
		 // Passing true lets enqueueRequest place requests from Entity users of type 1 at the
		 // back, while other requests go to the front.
		 boolean canHaveHiRes = true;
		 enqueueRequest( new SkinRequest( skinName, listener, user, pref, bindImmediately), canHaveHiRes, false);
		 synchronized( wakeLock )
		 {
			wakeLock.notify();
		 }
		 return true;
	  }
	  else
	  {
		 // On this path the skin reaches the listener without being bound here.
		 Skin skin = resolveSkin(user, pref, skinName);
		 
		 if( skin == null )
		 {
			DebugLog.warn("SkinManager: Cannot find skin " + skinName );
			Log.logWarningTagged("browser.log", "Cannot find skin " + skinName 
				+ " used by skin user " + user.toString());
			return false;
		 }
		 else
		 {
			if( listener != null )
			{
			   listener.skinInitialized( skin, user );
			}
			else
			{
			   DebugLog.warnWithException( "SkinManager: Skin initialized but no listener to notify", 
			   								new Throwable() );
			}
			return true;
		 }
	  }
   }

   public void preloadSkinCore( String skinName )
   {
	  // Loads and caches the core without creating a Skin, so a later request for this name hits
	  // the cache.
	  if( !((skinName == null) || (skinName.length() == 0)))
	  {
		 getCore( skinName );
	  }
   }
   /**
    * Obtain the skin height, or -1 if the skin cannot be loaded.
    */
   public short getSkinHeight( String skinName )
   {
	  // On a cache miss this reads the skin file from disk before answering.
	  SkinCore core = getCore( skinName );
	  if( core == null )
	  {
		 DebugLog.warn( "Unable to load skin: " + skinName + ". Aborting" );
		 return -1;
	  }
	  return core.boxHeight;
   }
   /**
    * @return the display list, -1 if the skin cannot be loaded,
    * or -2 if it is not a static skin.
    */
   public int loadSkinDisplayList( GlContext gl, RenderResources resourceCreator, 
   								String skinName, boolean forceFullDisplayList )
   {
	  SkinCore core = getCore( skinName );
	  if( core == null )
	  {
		 DebugLog.warn( "Unable to load skin: " + skinName + ". Aborting" );
		 return -1;
	  }
	  switch( core.getType() )
	  {
	  
		 case Skin.TYPE_STATIC:
			{
			   // A core reporting TYPE_STATIC is treated as a StaticSkinCore; its default skin is
			   // bound with displayList true before the display list is built.
			   StaticSkinCore statSkin = (StaticSkinCore) core;
			   Skin targetSkin = statSkin.createDefaultSkin();
			   targetSkin.bind( gl, resourceCreator, true );
			   return statSkin.createDisplayList( gl, forceFullDisplayList );
			}
		 default:
			{
			   DebugLog.warn("Skin " + skinName + " is not a Static Skin.");
			}
	  }
	  return -2;
   }
   public void updateMissingSkin( String skinName, boolean usingDefault )
   {
	  DebugLog.warnWithException( "Should be using resource(s)Received()!", new Throwable() );
   }
   /**
    * Meant to run on the rendering thread: it takes the oldest entries first, binds each only when
    * both gl and resourceCreator are non-null, but notifies the listener either way. An exception
    * ends the batch; entries not yet taken stay for the next call.
    */
   public void bindNewSkins( GlContext gl, RenderResources resourceCreator )
   {
	  if( loadedSkins.size() == 0 )
	  {
		 return;
	  }
	  synchronized( listLock )
	  {
		 int count = loadedSkins.size();
		 if( count > maxBindBatch )
		 {
			count = maxBindBatch;
		 }
		 
		 Skin skin;
		 Skinable user;
		 SkinManagerListener listener;
		 
		 try
		 {
			for( int i = 0; i < count; ++i )
			{
			   // Removing index 0 from all three lists in step keeps them aligned.
			   skin = (Skin) loadedSkins.remove(0);
			   user = (Skinable) skinables.remove(0);
			   listener = (SkinManagerListener) listeners.remove(0);
			   
			   if( gl != null && resourceCreator != null )
			   {
				  skin.bind( gl, resourceCreator, false );
			   }
			   if( listener != null )
			   {
				  listener.skinInitialized( skin, user );
			   }
			}
		 }
		 catch( Exception e )
		 {
			DebugLog.warnWithException( "SkinManager[bindNewSkins]:  Exception while binging new skins", e );
		 }
	  }
   }
   /**
    * Builds a non-urgent request and hands it to the broker, which reports back through
    * resourceReceived or fetchFileCanceled.
    */
   private void requestSkin( SkinManagerListener listener, Skinable user,
                                 Skin pref, String skinName )
   {
	  DebugLog.debugPrint( 
	  	"Unable to load skincore " + skinName + ". Requesting it from the server" );
	  
	  SkinRequest req = new SkinRequest(skinName, listener, user, pref, false);
	  
	  // In stand-alone mode no fetch is made: for "hat", resourceReceived("hat.dma", null, req)
	  // runs at once, so the request is re-queued as "noskin".
	  if (Entity.isStandAlone)
         resourceReceived(skinName + ".dma", null, req);
      else
         resourceLoader.fetchFile( skinName + ".dma", this, req,
                                     ResourceBroker.PRIORITY_NORMAL );
   }

   /**
    * Placement: a request from an Entity user with isType(1) true goes to the back when canBeHiRes
    * is set, and piggyback requests also go to the back; every other request goes to the front. So
    * with queue [A], a new front request B gives [B, A].
    */
   private void enqueueRequest( SkinRequest request, boolean canBeHiRes, boolean piggyback )
   {
	  synchronized( listLock )
	  {
		 if( request.skinable != null && canBeHiRes &&
			request.skinable instanceof Entity &&
			((Entity) request.skinable).isType( 1 ))
		 {
			pendingRequests.add( request );
		 }
		 else if( piggyback )
		 {
			pendingRequests.add( request );
		 }
		 else
		 {
			pendingRequests.add( 0, request );
		 }
	  }
   }

   /**
    * Cache hits return the shared core. On a miss the core is read from file and frozen, with its
    * contact points, before caching; a null result is not cached, so the next call tries the file
    * again.
    */
   private SkinCore getCore( String skinName )
   {
      SkinCore core;
      if( coreCache.containsKey( skinName.toLowerCase() ))
      {
         core = (SkinCore) coreCache.get( skinName.toLowerCase() );
         return core;
      }
      core = loadCoreFromFile( skinName );

      if( core != null )
      {
         core.freeze();
         core.freezeContactPoints();
         coreCache.put( skinName.toLowerCase(), core );
      }
      return core;
   }
   /**
    * Forces the file to be reloaded from disk next time its used.
    * Call this on skins that have been modified after being loaded.
    */
   public void releaseSkin( String skinName )
   {
	  // Unloading and removing the entry makes the next getCore read the file again.
	  SkinCore core = (SkinCore) coreCache.get( skinName.toLowerCase() );
	  core.unload();
	  coreCache.remove( skinName.toLowerCase() );
   }

   /**
    * Called when the skin asked for is not in the cache.
    */
   private SkinCore loadCoreFromFile( String skinName )
   {
	  if( (skinName == null) | (skinName.length() == 0) )
	  {
		 return null;
	  }
      // A null file here makes resolveSkin return null, which sends run() to requestSkin.
      File file = resourceLoader.getFile( skinName + ".dma" );

	  if( file == null )
	  {
		 DebugLog.debugPrint( "Skin doesn't exist = \"" + 
		 				skinName + "\"" );
		 return null;
	  }
	  SkinCore core = null;
	  try
	  {
		 DataInputStream in = new DataInputStream(
			 	new BufferedInputStream( new FileInputStream( file ) ));
		 try
		 {
			core = SkinCore.readSkin(in);
		 }
		 finally
		 {
			// The stream is closed even when readSkin throws; the exception is then logged and
			// null returned.
			in.close();
		 }
	  }
	  catch( Exception e )
	  {
		 DebugLog.warnWithException( "Major error! Unable to load skin input stream: " + skinName +
							   	 " File is corrupted.", e );
	  }

	  return core;
   }
   /**
    * Walks every entry of coreCache and forwards shaderChanged to each.
    */
   void notifyShaderChanged()
   {
	  
	  Enumeration it = coreCache.elements();
	  
	  
	  Skin skin;
	  while( it.hasMoreElements())
	  {
		 skin = (Skin) it.nextElement();

		 skin.shaderChanged();
	  }
   }
   /** Resolves the skin for the given preference or name;
    * returns null if its core cannot be loaded.
	*/
   private Skin resolveSkin( Skinable user, Skin pref, String skinName )
   {
	  // With a preference, its ID replaces skinName and the preference itself receives the core
	  // and is returned. Without one, a default skin is created and also assigned to the user.
	  // Example: pref with ID "robe" and skinName "cape" loads "robe".
	  int mode;
	  if( pref == null )
	  {
		 mode = 1;
	  }
	  else
	  {
		 mode = 0;
		 skinName = pref.getID();
	  }
	  
	  SkinCore core = getCore( skinName );
	  if( core != null )
	  {
		 if( mode == 0 )
		 {
			// skin validated and pref is not null
			pref.setCore( core );
			return pref;
		 }
		 else
		 {
			// skin validated but pref is null
			Skin skin = core.createDefaultSkin();
            
            if( user != null )
			{
			   user.setSkin( skin, skin.getID() );
			}
			return skin;
		 }
	  }
	  return null;
   }
   /**
    * Processes queued skin requests in a separate thread.
    */
   public void run()
   {
	  // From here on, initializeSkin queues its requests instead of resolving them.
	  Thread.currentThread().setName("SkinManager");
	  loaderStarted = true;
	  DebugLog.debugPrint( "SkinManager loader thread created." );

	  try
	  {
		 Skinable user;
		 Skin pref;
		 String name;
		 SkinManagerListener listener;
		 SkinRequest req;
		 Skin skin;

		 while( true )
		 {
			synchronized( wakeLock )
			{
			   // The size is checked again after each wakeup, and interrupts are ignored so the
			   // thread keeps waiting.
			   while( pendingRequests.size() == 0 )
			   {
				  try
				  {
					 wakeLock.wait();
				  }
				  catch( InterruptedException e )
				  {
				  }
			   }
			}
			synchronized( listLock )
			{
			   /* take the next task off the queue */
			   req = ((SkinRequest) pendingRequests.remove(0));
			   user = req.skinable;
			   pref = req.skin;
			   name = req.skinName;
			   listener = req.listener;
			}

			// Called outside listLock, so reading a file from disk does not hold up bindNewSkins.
			skin = resolveSkin( user, pref, name );
			
			if( skin != null )
			{
			   // bindNewSkins takes them off on the renderer thread under the same lock
			   synchronized( listLock )
			   {
				  skinables.add( user );
				  listeners.add( listener );
				  loadedSkins.add( skin );
			   }
			}
			else
			{
			   // A missing core goes to the server; the request returns to the queue through
			   // resourceReceived.
			   requestSkin( listener, user, pref, name );
			}
		 }
	  }

	  catch( Exception e )
	  {
		 // Any exception or error ends the process, since no other thread drains the queue.
		 Log.logFatalTaggedExceptionExit("browser.log", "SkinManager.run: Unhandled Exception", e, 1);
	  }

	  catch( Error e )
	  {
		 Log.logFatalTaggedExceptionExit("browser.log", "SkinManager.run: Unhandled Error", e, 1);
	  }
   }


   /**
    * A null context is ignored. The request is re-queued at the front either way: on success run()
    * now finds the downloaded file, and on a null resource it falls back to "noskin" with the
    * preference dropped.
    */
   public void resourceReceived(String filename, File resource, Object context)
   {
      DebugLog.debugPrint("SkinManager.resourceReceived: Skin '"
	  			+ filename + "' received from server: " + (resource != null));
      if(context == null)
         return;

      try
      {
         SkinRequest reqData = (SkinRequest) context;

         /* check if the skin doesn't exist */
         if( resource == null )
         {
            reqData.skinName = "noskin";
            reqData.skin = null;
         }

         enqueueRequest(reqData, false, false);

         synchronized( wakeLock )
         {
            wakeLock.notify();
         }

      }
      catch (Exception e)
      {
         DebugLog.warnWithException( "SkinManager.resourceReceived: Unexpected error - "
            + filename + ":" + context, e );
         return;
      }
   }

   /**
    * A cancelled fetch always falls back to "noskin" and re-queues the request at the front.
    */
   public void fetchFileCanceled( String filename, Object req )
   {
	  try
	  {
			  DebugLog.debugPrint( "SkinManager.fetchFileCanceled: loading default skin for "
				  		+ filename );

		 SkinRequest reqData = (SkinRequest) req;
		 reqData.skinName = "noskin";
		 reqData.skin = null;

		 enqueueRequest( reqData, false, false );

		 synchronized( wakeLock )
		 {
			wakeLock.notify();
		 }
	  }
	  catch (Exception ex)
	  {
		 DebugLog.warnWithException( "SkinManager.fetchFileCanceled: Unexpected error - "
				+ filename + ":" + req, ex );
		 return;
	  }
   }

   /**
    * Mutable, because resourceReceived and fetchFileCanceled rewrite skinName and skin before
    * re-queuing.
    */
   protected class SkinRequest
   {
      protected String skinName;
      protected SkinManagerListener listener;
      protected Skinable skinable;
      protected Skin skin;
      protected boolean urgent;

      protected SkinRequest( String name, SkinManagerListener list, Skinable user,
                                      Skin skin, boolean urgent)
      {
         skinName = name;
         listener = list;
         skinable = user;
         this.skin = skin;
         this.urgent = urgent;
      }
   }

	/**
	 * Forwards restore to every cached core.
	 */
	public void restore(){
		for (SkinCore core : (Collection<SkinCore>)coreCache.values())
			core.restore();
	}
   
}
