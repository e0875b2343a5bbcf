/*
 * Queues packets from the server and dispatches them on whichever thread calls processStack.
 * Producers add packets under packetLock with addCDUPacket or addPriorityCDUPacket. processStack
 * drains the queue: it routes packets to the player's mind, to the current locale or its entities,
 * and handles the connect, resource, inter-entity and login packets addressed to the client
 * itself. Until setLocale supplies a locale, only packets that isPriorityPacket accepts leave the
 * queue. This holds back world traffic while the connect packet starts a LocaleLoader thread to
 * fetch the locale, and unloadLocale returns the handler to that waiting mode.
 */
package muse.client;

import java.util.Vector;

import muse.client.fsm.MuseCodes;
import muse.client.protocol.ProtocolCodes;
import muse.client.patch.Codex;
import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleBody;
import muse.entity.event.LabelEvent;
import muse.jni.systeminfo.SystemInfo;
import muse.locale.LocaleData;
import muse.net.CDUConnect;
import muse.net.CDUHandler;
import muse.net.CDUInterEntity;
import muse.net.CDULogin;
import muse.net.CDUPacket;
import muse.net.CDUPropertyChange;
import muse.net.CDUResource;
import muse.util.DebugLog;
import muse.util.Log;

class ClientCDUHandler implements CDUHandler, ClientCallbacks
{
   private MuseClientServer server;
   /**
    * Packet being dispatched; processStack sets it inside the lock and reads it after the lock is
    * released.
    */
   private CDUPacket        currentPacket;
   private LocaleLoader     localeLoader;

   /**
    * Entity ID of the locale named by the last connect packet; packets addressed to it are put
    * back in the queue while the locale is missing or not initialized.
    */
   private int          pendingLocaleEID;
   /**
    * Null until setLocale is called; while it is null, processStack only takes priority packets
    * from the queue.
    */
   private LocaleBody   locale;
   /**
    * FIFO queue of pending packets with the front at index 0, guarded by packetLock.
    */
   private Vector       packetStack;
   private Object       packetLock = new Object();

   /**
    * Creates the queue with room for ten packets and a single LocaleLoader, which each connect
    * packet sets up again.
    */
   ClientCDUHandler(MuseClientServer server)
   {
      this.server = server;
      packetStack = new Vector(10);
      localeLoader = new LocaleLoader(server);
   }

   /**
    * Drains the queue until it is empty or a packet stops it early. Each pass takes the front
    * packet inside packetLock and dispatches it outside the lock, so producers can keep adding
    * meanwhile. It returns early after a player packet, a held-back or requeued packet, a rejected
    * connect, a refused login, an unavailable patch or a caught Exception; in each case the
    * remaining packets stay queued for the next call.
    */
   public void processStack()
   {
      if (packetStack.isEmpty())
         return;

      while(!packetStack.isEmpty())
      {
         try {
            synchronized(packetLock)
            {
               // With a locale, every packet is taken in order. Without one, the front packet is
               // taken only if it is a priority packet; otherwise the call stops and the whole
               // queue waits, including priority packets behind it.
               if (locale != null)
               {
                  currentPacket = (CDUPacket) packetStack.firstElement();
                  packetStack.removeElementAt(0);
               }
               else if (isPriorityPacket(currentPacket = (CDUPacket) packetStack.firstElement()))
                  packetStack.removeElementAt(0);
               else
                  return;
            }

            // Packets for the player's own entity go to the player mind and end this call, so any
            // later packets wait for the next call.
            if (currentPacket.receivingEntity == server.playerEID)
            {
               server.getPlayerMind().processCDUPacket(currentPacket);
               return;
            }

            // Packets for an ID other than the client's own ID or 0 are world traffic for the
            // locale; packets for the client's ID or 0 fall through to the PID switch below.
            if (currentPacket.receivingEntity != server.getPlayerId() && currentPacket.receivingEntity != 0)
            {
               if (locale != null && locale.isInitialized())
               {
                  // is it for our locale?
                  if (currentPacket.receivingEntity == locale.getEntityID())
                     locale.processCDUPacket(currentPacket);
                  else
                  {
                     // no; so look for sub-entity in locale
                     Entity ent = locale.getEntity(currentPacket.receivingEntity);
                     // An entity found in the locale handles its own packet.
                     if (ent != null)
                        ent.processCDUPacket(currentPacket);
                     else
                     {
                        // Sync entities are handled here for two packet kinds only: PID 4 with
                        // subType 101 goes to the entity, and a PID 8 property change is stored on
                        // the locale. Any other packet for a sync entity is dropped. A packet for
                        // an ID that is neither a locale entity nor a sync entity is also dropped
                        // while the locale is not visible.
                        ent = locale.getSyncEntity(currentPacket.receivingEntity);
                        if (ent != null)
                        {
                           // this is a syncEntity, so process it now
                           if (currentPacket.PID == 4 &&
                               currentPacket.subType == 101)
                              ent.processCDUPacket(currentPacket);
                           else if (currentPacket.PID==8)
                              locale.storePropertyChange(currentPacket.receivingEntity,((CDUPropertyChange) currentPacket).property);
                        }
                        else if (locale.isVisible())
                        {
                           // couldn't find the entity, so request it from the server
                           // and keep any property change until it arrives
                           if ( !locale.isDownloadingEntity(currentPacket.receivingEntity) )
                           {
                              DebugLog.debugPrint("ClientCDUHandler[processStack]: " +
                                                 "Missing entity. No such EID :" +
                                                  currentPacket.receivingEntity +
                                                  "  PID: " +
                                                  currentPacket.PID);

                              // IDs 0 and -1 are never requested from the server.
                              if ( (currentPacket.receivingEntity != 0)
                                    && ( currentPacket.receivingEntity != -1) )
                              {

                                 DebugLog.debugPrint("ClientCDUHandler[processStack]: " +
                                                        "requesting entity from server :" + currentPacket.receivingEntity );

                                 // After the request, a PID 8 property change for the missing
                                 // entity is stored on the locale; other packet kinds for it are
                                 // dropped.
                                 locale.addEntity(currentPacket.receivingEntity, (short) 0);

                                 DebugLog.debugPrint("ClientCDUHandler[processStack]: " +
                                                        "CDUPacket for missing entity: " +
                                                        currentPacket);

                                 if (currentPacket.PID==8)
                                    locale.storePropertyChange(currentPacket.receivingEntity,((CDUPropertyChange) currentPacket).property);
                              }
                           }
                           else if (currentPacket.PID==8)
                              locale.storePropertyChange(currentPacket.receivingEntity,((CDUPropertyChange) currentPacket).property);
                        }
                     }
                  }
               }
               else
               {
                  // Reached while the locale is missing or not initialized. A packet for the
                  // pending locale goes to the back of the queue; any other packet here is
                  // dropped; processing then stops until the next call. Example: with
                  // pendingLocaleEID 500, a packet for entity 500 is requeued.
                  if (currentPacket.receivingEntity == pendingLocaleEID)
                  {
                     // we must have no current locale, and have a pending locale. We have not yet received
                     // the LocaleBody CDUPacket (the packet has not arrived yet; we have just started downloading the locale).
                     // Since the current packet is for pending locale, add the packet back on to the
                     // stack, and then return. We will try again later when we have the pending locale
                     packetStack.addElement(currentPacket);
                  }
                  return;
               }

               // The locale branch has handled this packet, so the loop moves on to the next
               // queued one.
               continue;
            }

            // The remaining packets are addressed to the client itself and are dispatched by PID;
            // PID 3 and unknown PIDs are ignored.
            switch(currentPacket.PID)
            {
               case 15:
                  {
                     CDUConnect   cdu = (CDUConnect) currentPacket;
                     DebugLog.debugPrint("ClientCDUHandler: Connected to server "+
                                        "(server version = "+cdu.codeVersion.getVersionString()+")");

                     // A connect packet with localeEID 0 is a rejection: the server's message
                     // becomes the argument of a LOGIN_REFUSED message, and processing stops.
                     if(cdu.localeEID == 0)
                     {
                        DebugLog.warn("WorldServer rejected us!");
                        Object args[] = { cdu.message };
                        ClientMessage msg = new ClientMessage(1, 0, "LOGIN_REFUSED", args, "Login Attempt Rejected By World Server!");
                        server.getScores().pendTransition(MuseCodes.SHOW_MESSAGE,msg);
                        return;
                     }

                     // The client adopts whatever client ID the server assigns.
                     if(cdu.clientID != server.getPlayerId())
                     {
                        DebugLog.warn("Server changed our clientEID from: "+server.getPlayerId()+
                                         " to "+cdu.clientID);
                        server.setClientEID(cdu.clientID);
                     }

                     // Setting the e-commerce flag is best effort; a failure anywhere along the
                     // getter chain is logged and the connect goes on.
                     try
                     {
                        server.getClient().
                               getLoginPanel().
                               getEcommManager().
                               setEnabled(cdu.ecommerceEnabled);
                     }
                     catch (Exception e)
                     {
                        DebugLog.warnWithException("ClientCDUHandler CDUConnect: Could not set ecommerce enabled flag",e);
                     }

                     server.setInitialEntities(cdu.nVisibleEntitys, cdu.visibleEntitys,
                                               cdu.nPlayers, cdu.playerEIDList);
                     server.getSystemInterface().setInitialInventory(cdu.player,cdu.invItems,cdu.nInvItems);
                     // If the server assigned a different player entity, the old one is removed
                     // before the new one is set, and the client properties are saved; otherwise
                     // the player is simply set again.
                     if (server.getPlayerMind().getEntityID() != cdu.player.getEntityID())
                     {
                        System.out.println("**** SERVER CHANGED OUR PLAYER *** ");
                        server.removeEntity(cdu.player);
                        server.setPlayer(cdu.player);
                        server.saveClientProperties();
                     }
                     else
                        server.setPlayer(cdu.player);

                     server.setIrcHost(cdu.ircServer);
                     // An empty IRC host turns scanning off; any non-empty host turns it on.
                     if (cdu.ircServer.length() == 0)
                        server.noScan = true;
                     else
                        server.noScan = false;

                     // sanity checks before starting the locale download
                     if(server == null || cdu == null)
                     {
                        DebugLog.fatal("==> ClientCDUHandler error 1 <==");
                        System.exit(99);
                     }

                     if(cdu.theLocale == null)
                     {
                        DebugLog.fatal("==> ClientCDUHandler error 2 <==");
                        System.exit(99);
                     }

                     if(cdu.cellIDs == null)
                     {
                        DebugLog.fatal("==> ClientCDUHandler error 3 <==");
                        System.exit(99);
                     }

                     // The LocaleLoader runs on its own thread. pendingLocaleEID is set so that
                     // packets for the new locale are held back until the locale body arrives.
                     if (!Entity.isStandAlone)
                     {
                        // start a thread to download the locale files.
                        localeLoader.setup(cdu.localeEID, cdu.theLocale, cdu.cellIDs);
                        pendingLocaleEID = cdu.localeEID;
                        Thread t = new Thread(localeLoader);
                        t.start();
                     }
                     else
                     {
                        // in standalone mode no locale files are streamed; bind the
                        // locale body with the server's locale data directly.
                        LocaleData localeData = server.getLocaleData();
                        server.setLocale(cdu.theLocale, localeData);
                        // the locale is bound: the login goes on with the renderer (state 86)
                        server.getScores().pendTransition(ProtocolCodes.codeBox86, null);
                     }

                     // allow GC for packet and body
                     cdu.theLocale = null;
                  }
                  break;

               case 9:
                  {
                     CDUResource   resource = (CDUResource) currentPacket;

                     // The switch has only a default branch, so every resource subtype is saved
                     // under its subtype and name.
                     switch ( resource.subType)
                     {
                        default:
                        {
                           server.saveResource(resource.subType,resource.resName,
                                                resource.getResource(),resource.getResourceLength());
                        }
                     }
                  }
                  break;

               case 6:
                  {
                     CDUInterEntity iDat = (CDUInterEntity) currentPacket;

                     // Only label events are used, and their text goes to the server log; other
                     // inter-entity events are ignored.
                     if (iDat.getEvent() instanceof LabelEvent)
                     {
                        LabelEvent lEvent = (LabelEvent) iDat.getEvent();
                        server.logMessage(lEvent.label);
                     }
                  }
                  break;

               case 13:
                  {

                     // The TCP connection is closed before the login status is examined, whatever
                     // the outcome.
                     server.serverTcpHandler.terminateConnection();
                     CDULogin cdul = (CDULogin) currentPacket;

                     // Status 23 delivers a world list in the message and ends the handling of
                     // this packet.
                     if (cdul.status == 23)
                     {
                        server.listOfWorldsReady(cdul.message);
                        break;
                     }

                     // The rest applies only when the state machine may enter LOGGING_IN;
                     // otherwise a warning with a stack trace is logged.
                     if (server.getScores().canTransitionTo(MuseCodes.LOGGING_IN))
                     {
                        // Status 3 is a refusal: a test client exits with -1, and any other client
                        // shows LOGIN_REFUSED and stops processing.
                        if (cdul.status == 3)
                        {
                           String msg = ((CDULogin) currentPacket).message;
                           if (server.isTestClient())
                              System.exit(-1);

                           Object args[] = { cdul.message };
                           ClientMessage clientMsg = new ClientMessage(1, 0, "LOGIN_REFUSED", args, "Login Attempt Rejected By Login Server!");
                           server.getScores().pendTransition(MuseCodes.SHOW_MESSAGE,clientMsg);
                           return;
                        }

                        // set resource server coordinates in Resource Broker
                        if (cdul.resourceURL != null && cdul.resourcePort != 0)
                        {
                           ResourceBroker.getInstance().setServerCoordinates(cdul.resourceURL,
                                                                             cdul.resourcePort,
                                                                             cdul.resourceKey,
                                                                             cdul.resourceCodexCRC32,
                                                                             false);
                        }
                        else // got CDULogin back from older login server version
                        {
                           DebugLog.debugPrint("ClientCDUHandler.run: Got CDULogin back from older LS... "+cdul.toString());
                           DebugLog.debugPrint("ClientCDUHandler.run: Login Server returned no Resource " +
                                               "Server coordinates.\nDownloads from Resource Server will be disabled.");
                        }

                        final boolean jarMode = (MuseClientServer.jarMode != true);
                        // When jarMode is false and the patch URL is exactly "NONE",
                        // PATCH_UNAVAILABLE is shown and processing stops.
                        if (jarMode == false && cdul.patchURL.equals("NONE") == true )
                        {
                           ClientMessage clientMsg = new ClientMessage(1, 0, "PATCH_UNAVAILABLE", null, "INFORMATION");
                           server.getScores().pendTransition(MuseCodes.SHOW_MESSAGE,clientMsg);
                           return;
                        }

                        // set world server coordinates only
                        server.setIrcInfo(cdul.worldURL,
                                              cdul.worldPort,
                                              cdul.worldUDPPort,
                                              cdul.worldKey);

                        Log.logInfo("ClientCDUHandler.run() - setConnectInfo - world server TCP port: " + cdul.worldPort + " worldServerUDPPort: " + cdul.worldUDPPort);

                        // Pauses half a second before the patch decision; any interruption is
                        // ignored.
                        try { Thread.sleep(500); } catch (Exception e) {}

                        // With jarMode true and patch mode off, patching is skipped and
                        // PATCH_COMPLETE is pended with a null codex.
                        if (jarMode == true && server.isPatchMode() == false)
                        {
                           DebugLog.debugPrint("Patching has been disabled...");

                           Codex patchCodex = null;
                           server.getScores().pendTransition(MuseCodes.PATCH_COMPLETE,patchCodex);
                        }
                        else // patching enabled
                        {
                           // get the system dir
                           String systemDir = SystemInfo.getSystemDirectory();

                           // should look like "c:/path" not "c:\path"
                           if (systemDir != null)
                              systemDir = systemDir.replace('\\', '/');

                           // create and refresh patch codex
                           Codex patchCodex = new Codex(server.getBrandInfo(), systemDir);
                           patchCodex.verifyAndRefresh();

                           // check to see if no patching is needed
                           long localCRC     = patchCodex.getChecksum();
                           long remoteCRC    = cdul.patchCodexCRC32;
                           // Patching is skipped only when the server reports a non-zero checksum
                           // equal to the local codex checksum. Example: local 1234 and remote
                           // 1234 skip patching; a remote value of 0 always patches.
                           boolean skipPatch = (remoteCRC != 0 && remoteCRC == localCRC);
                           if (skipPatch)
                           {
                              // if patch codex on client matches patch codex
                              // on patch server, skip patching step
                              DebugLog.debugPrint("ClientCDUHandler.run: No patch required");
                              patchCodex = null;
                              server.getScores().pendTransition(MuseCodes.PATCH_COMPLETE,patchCodex);
                           }
                           else // go ahead and patch
                           {
                              patchCodex = null;
                              // The patch server's URL, port and key are passed to the controller
                              // as one space-separated string starting with ".patch".
                              server.controller.showLoadingText(".patch " +  cdul.patchURL + " " +
                                                     cdul.patchPort + " " +
                                                     cdul.patchKey);
                           }
                        }
                     }
                     else
                        DebugLog.warnWithException("Got a Login packet but not logging in! ",new Throwable());

                     DebugLog.debugPrint("ClientCDUHandler: FSM state: "+
                                         server.getScores().getStateName(server.getScores().getCurrentState()));
                  }
                  break;

               case 3:
                  break;

               default:
                  break;
            }
         }
         catch( Error err )
         {
              // An Error ends the client with exit code 1.
              Log.logFatalExceptionExit("ClientCDUHandler: unhandled exception", err, 1);
         }
         catch( Exception e )
         {
            // An Exception abandons this call. The packet that caused it has already left the
            // queue, and the rest stay queued.
            DebugLog.warnWithException("In a critical Loop. Attempting to recover...",e);
            return;
         }
      }  // while stack
   }

   public void setLocale(Locale newLocale)
   {
      // The cast requires a LocaleBody. The loader's own references to the locale and its data are
      // cleared afterwards.
      locale = (LocaleBody) newLocale;

      localeLoader.unload();
   }

   public void unloadLocale()
   {
      // Puts processStack back into the mode where only priority packets are taken from the queue.
      locale = null;

      localeLoader.unload();
   }

   public void addCDUPacket(CDUPacket cdu)
   {
      // Null packets are ignored. A packet is appended to the back, and one thread waiting on
      // packetLock, if any, is woken.
      if (cdu==null)
         return;

      synchronized(packetLock)
      {
         packetStack.addElement(cdu);
         packetLock.notify();
      }
   }

   // add priority packet to front
   public void addPriorityCDUPacket(CDUPacket cdu)
   {
      // Puts the packet at the front so it is handled next. While no locale is set, it is still
      // held back unless isPriorityPacket accepts it.
      if (cdu==null)
         return;

      synchronized(packetLock)
      {
         packetStack.insertElementAt(cdu, 0);
         packetLock.notify();
      }
   }

   public boolean isPriorityPacket(CDUPacket cdu)
   {
      boolean priority = false;

      if (cdu != null)
      {
         // PIDs 9, 13, 14 and 15 are priority; case 15 sets the flag before falling through to the
         // break. A null packet is never a priority.
         switch( cdu.PID )
         {
            case 9:
            case 13:
            case 14:
            case 15:
               priority = true;

            default:
               break;
         }
      }

      return priority;
   }

   public void purgePacketStack()
   {
      synchronized(packetLock)
      {
         // Drops every queued packet; a packet that processStack has already taken is still
         // handled.
         packetStack.removeAllElements();
      }
   }
}
