package muse.server;

import java.util.Vector;

import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.entity.PlayerBody;
import muse.net.CDUConstants;
import muse.net.CDUEntity;
import muse.net.CDUHandler;
import muse.net.CDUImport;
import muse.net.CDUInventory;
import muse.net.CDUPacket;
import muse.net.CDUPropertyChange;
import muse.net.CDUResource;
import muse.net.CDUResourceRequest;
import muse.util.DebugLog;
import muse.util.pool.PacketFactory;

/**
 * Handles packets sent from clients that are directly manipulating the world.
 * This is a queue based thread that processes all incoming packets from
 * remote clients that are intended directly for the Locale or Entities therein.
 */
public class ServerCduHandler implements Runnable, CDUHandler, LocaleListener {

	/** Reference to the server to dispatch requests to */
	private MuseServer server;
	/** The dispatcher used to send packets back to the clients */
	private CduDispatcher clientSender;
	/** Reference to the Locale (Body/Mind) of the Server. */
	private LocaleMind locale;
	/** The entityID of our Locale to test packets against */
	private int localeEntityId;
	private AdminCommands commandProcessor;
	private Object lock=new Object();
	private Vector packetQueue;
	/** Set true when shutting down the Handler */
	private boolean stopped = false;
	/** The Thread this object runs in */
	private Thread thread;

	/**
	 * Constructs a ServerCduHandler object and registers with the
	 * Locale for Update notifications.
	 * @param server The Server we're tied to
	 * @param commandProcessor The handler for Admin commands sent to the server
	 */
	ServerCduHandler (MuseServer server, AdminCommands commandProcessor) {
		this.server = server;
		this.commandProcessor = commandProcessor;
		server.addLocaleChangedListener(this);
		packetQueue = new Vector(10);
	}

	public void processStack () {
	}

	/**
	 * The main Thread.
	 */
	public void run () {
		CDUPacket cdup = null;
		Thread.currentThread().setName("ServerCDUHandler");
		thread = Thread.currentThread();

		while (!stopped) {
			try {

				synchronized(lock) {
					if (packetQueue.isEmpty()) {
						try {
							lock.wait();
						}
						catch(InterruptedException e){
							if(stopped==true)
								continue;
							DebugLog.debugTrace(this,"run",e,"Error with wait() ");
						}
					}
					if (packetQueue.isEmpty())
						continue;
					cdup = (CDUPacket)packetQueue.remove(0);
				}

				//Handle packets coming from the clients..................
				if (cdup.receivingEntity == server.serverEID) { // the server is receiving the packet

					switch (cdup.PID) {
						case CDUConstants.ENTITY: //CDUEntity
							CDUEntity cdue = (CDUEntity) cdup;
							switch (cdup.subType) {
								case CDUEntity.EXISTING_ENTITY: // CDUEntity.constructor
									DebugLog.debugObjectMessage(this,"run","Someone trying to add an Entity directly to the server!");
									break;
								case CDUEntity.IMPORT_ENTITY: // notify server the creation of a new Entity by another entity.
									DebugLog.debugObjectMessage(this,"run","New Entity class from a client!");
									server.handleEntity(cdue);
									break;

								case CDUEntity.CREATE : // instanciation request of a Class name.
									DebugLog.debugObjectMessage(this,"run","Client requesting instanciation of a new class");
									ClientConnection client = locale.getClient(cdue.clientEID);
									if (client == null) {
										DebugLog.warn("ServerCDUHandler: no client for instanciation request " + cdue.clientEID);
										break;
									}
									String cmd = ".create " + cdue.getEntityCoreName() + " " + cdue.getEntityName();
									client.sendChatMessage(commandProcessor.runCommand(client.getLanguage(), cmd, client.getPlayerBody(), cdup.clientEID));
									break;
								case CDUEntity.DELETE: // delete request
								case CDUEntity.DELETE_ENTITY_CLASS:
									DebugLog.debugPrint("Client requesting to delete an Entity");
									client = locale.getClient(cdue.clientEID);
									cmd = ".delete " + cdue.getEntityName();
									client.sendChatMessage(commandProcessor.runCommand(client.getLanguage(), cmd, client.getPlayerBody(), cdup.clientEID));
									break;
								case CDUEntity.LOAD :
									// request load Entity.
									DebugLog.debugPrint("Client requesting load of Entity");
									client = locale.getClient(cdue.clientEID);
									cmd = ".load " + cdue.getEntityName();
									client.sendChatMessage(commandProcessor.runCommand(client.getLanguage(), cmd, client.getPlayerBody(), cdup.clientEID));
									break;
								case CDUEntity.UNLOAD : // request unload into db
									DebugLog.debugPrint("Client requesting unload of Entity");
									client = locale.getClient(cdue.clientEID);
									cmd = ".unload " + cdue.getEntityName();
									client.sendChatMessage(commandProcessor.runCommand(client.getLanguage(), cmd, client.getPlayerBody(), cdup.clientEID));
									break;
								default:
									DebugLog.debugObjectMessage(this,"run","Unhandled CDUEntity subType");
									break;
							}
							break;
						case CDUConstants.RESOURCE_REQUEST: // CDUResource
						{
							CDUResource cdu = null;
							switch (cdup.subType) {
								case 2: // CDUImageRequest event
								case 3: // CDUSoundRequest event
								case 7: // CEUBodyRequest event
								case 8: // CduPropertyRequest event
								case 9: // CDUBodyRepositoryRequest event
								case 11: // CDUAttributeRequest event
								case 14: // CDUScriptRequest event
									DebugLog.debugPrint("A client is requesting a resource: "+cdup);
									String key = ((CDUResourceRequest) cdup).resName;
									cdu = (CDUResource) PacketFactory.getPacket(CDUConstants.RESOURCE);
									cdu.set(server.getEntityID(), cdup.originatingEntity, -1, cdup.subType);
									byte[] resource = server.loadResource(cdup.subType, key);
									if (resource != null) {
										cdu.setResource(resource, resource.length);
									}
									else {
										cdu.setResource(new byte[0], 0);
									}
									cdu.resName = key;
									break;
								default: break;
							}

							if (cdu == null) {
								DebugLog.warn("Unhandled CDUResource subType = " + cdup.subType);
								break;
							}

							if (cdu.getResourceLength() == 0) {
								DebugLog.warn("Unable to find requested Resource = " + ((CDUResourceRequest) cdup).resName);
							}

							DebugLog.debugPrint("Sending a resource to a clientHandler");
							int clientID = cdup.originatingEntity;
							// get the clientHandler that sent the request...
							ClientConnection client = locale.getClient(clientID);
							if (client != null) {
								clientSender.enqueue(client, cdu);
							}
							else {
								DebugLog.warn("Couldn't find the Client that requested the Resource!");
							}
							break;
						}
						case CDUConstants.IMPORT: //CDUImport
							switch (cdup.subType) {

								case CDUImport.OTHER:
									ClientConnection client = locale.getClient(cdup.clientEID);
									String cmd = new String(((CDUImport) cdup).skinByteCode);
									if (client == null) {
										DebugLog.warn("ServerCDUHandler[]: null aClient");
										DebugLog.debugPrint("ServerCDUHandler: cdup.clientEID = " + cdup.clientEID);
									}
									else if (commandProcessor == null) {
										DebugLog.warn("ServerCDUHandler[]: null entityCmds");
									}
									else if (cdup == null) {
										DebugLog.warn("ServerCDUHandler[]: null cdup");
									}
									else {
										client.sendChatMessage(commandProcessor.runCommand(client.getLanguage(), cmd, client.getPlayerBody(), cdup.clientEID));
									}
									break;
								default: break;
							}
							break;
						case CDUConstants.CONTROL: // CDUControl
							DebugLog.warn("CDUControl no longer handled in this thread...");
							break;
						case CDUConstants.INVENTORY: // CDUInventory
							locale.inventoryRequest((CDUInventory) cdup);
							break;
						default:
							DebugLog.debugPrint("Illegal packet for server received. PID=" + cdup.PID);
							break;
					}

				}
				//Handle packets intended directly for the Locale....................
				else if (cdup.receivingEntity == localeEntityId && locale != null) {
					try {
						locale.processCDUPacket(cdup);
					} catch (Exception e) {
						DebugLog.warn("ServerCDUHandler has exception: " + e);
						e.printStackTrace();
						cdup.unlock();
						continue;
					}
				}
				//Handle packets that are going to other Entities...............
				else {
					Entity entity = locale.getEntity(cdup.receivingEntity);
					if (entity != null) {
						byte cType = cdup.PID;
						CDUPacket cduTemp = cdup;
						
						if(cType == CDUConstants.PROPERTY_CHANGE && entity.isType(1)) {
							if(cdup.subType==1){
								clientSender.broadcastExcept(locale.getClientList(), ((CDUPropertyChange)cdup).clientEID, cdup);
								entity.processCDUPacket(cdup);
							}else{
								clientSender.enqueue(locale.getClient(((PlayerBody) entity.getBody()).getClientEID()) , cdup);
							}
						}
						else
						{
							entity.processCDUPacket(cdup);
						}
					}
				}

				cdup.unlock();
			} //try
			catch (Exception e)
			{
				if(!stopped)
					DebugLog.fatalWithException("Critical Loop.  Attempting to recover...", e);

				if (cdup != null) {
					cdup.unlock();
				}
			}

		} //while loop
	}

	/**
	 * Adds a CDUPacket to the receiving CDU Handler that indicates
	 * we can process it at our leasure.
	 *
	 * @param cdup The packet being added
	 */
	public void addCDUPacket (CDUPacket cdup) {
			synchronized(lock)
			{
				cdup.lock();
				packetQueue.addElement(cdup);
				lock.notify();
			}
	}

	/**
	 * Indicates that the client is a priority packet that must be processed
	 * sooner than later.  This method is called by the ClientHandler of
	 * a high priority packet which may be a system Control requests or similar
	 * types of packets the client needs a response to.
	 *
	 * @param cdup The packet being added
	 */
	public void addPriorityCDUPacket (CDUPacket cdup) {
			synchronized(lock){
				cdup.lock();
				packetQueue.insertElementAt(cdup,0);
				lock.notify();
			}
	}

	/**
	 * Adds a reference to the clientSender dispatcher so we know how
	 * to send results to the remote clients.
	 * @param dispatcher The Dispatcher we'll send packets back thru.
	 */
	void setClientSender (CduDispatcher dispatcher) {
		clientSender = dispatcher;
	}

	/**
	 * Stores the new Locale and the entityID used to test packets against.
	 */
	public void setLocale2 (Locale locale) {
		this.locale = (LocaleMind) locale;
		this.localeEntityId = this.locale.getEntityID();
	}

	public void purgePacketStack(){
	}
	
	public void setLocale (Locale locale) {
	}
	
	public boolean isPriorityPacket (CDUPacket cdup) {
		return false;
	}

	/**
	 * Shuts down the CDUHandler.
	 */
	private void stop () {
		stopped = true;
		thread.interrupt();
	}
	
	/**
	 * Informs the CDUHandler to release all it's locks on data
	 * so it can be garbage collected, when the Locale this Handler
	 * connects to is being destroyed.
	 */
	public void unloadLocale()
	{
		commandProcessor = null;
		locale = null;
		server = null;
		stop();
	}
}
