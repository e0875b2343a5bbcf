/*
 * Keeps thirteen rings of preallocated CDU packets, one per packet type, grouped into entity,
 * resource and system sizes, and returns the next unlocked packet for a requested type. The first
 * construction registers the static instance that getPacket, getInstance and isCreated rely on. A
 * later construction is ignored on a host server and otherwise ends the process. takePacket and
 * countLocked hold one shared lock while walking a ring. When a ring has no unlocked packet,
 * takeFromPool forcibly unlocks a quarter of it so the search can finish.
 */
package muse.util.pool;

import muse.net.CDUBrainEntity;
import muse.net.CDUConnect;
import muse.net.CDUConstants;
import muse.net.CDUControl;
import muse.net.CDUEntity;
import muse.net.CDUImport;
import muse.net.CDUInterEntity;
import muse.net.CDUInventory;
import muse.net.CDULogin;
import muse.net.CDUPacket;
import muse.net.CDUPatch;
import muse.net.CDUPropertyChange;
import muse.net.CDUResource;
import muse.net.CDUResourceConnect;
import muse.net.CDUResourceRequest;
import muse.util.DebugLog;
import muse.util.ObjectRing;
import muse.util.PropertiesManager;

/**
 * PacketFactory creates and maintains pools of CDU packets, giving access
 * to already formed CDU packets for decoding/encoding. Only one instance
 * may be created unless the client runs as host server.
 */
public class PacketFactory implements CDUConstants
{
  /**
   * Set by the first constructor that runs; getPacket dereferences it, so construction must come
   * first.
   */
  private static PacketFactory instance;

  // CDUEntity pools
  private ObjectRing entityPool;
  private ObjectRing interEntityPool;
  private ObjectRing brainPool;
  private ObjectRing propertyChangePool;

  // CDUResource pools
  private ObjectRing resourceRequestPool;
  private ObjectRing resourcePool;
  private ObjectRing inventoryPool;

  // system-level pools
  private ObjectRing loginPool;
  private ObjectRing patchPool;
  private ObjectRing resourceConnectPool;
  private ObjectRing connectPool;
  private ObjectRing controlPool;
  private ObjectRing importPool;

  /**
   * These defaults are replaced by createPools; reinitialize reads back the stored values.
   */
  private int entityCount = 3 * 1000;
  private int resourceCount = 3 * 1000;
  private int systemCount = 3 * 1000;
  /**
   * Serializes takePacket against countLocked so two threads never advance a ring's cursor at
   * once.
   */
  private Object lock = new Object();

  /**
   * Constructs a new PacketFactory whose pools all have the specified size.
   * @param size int
   */
  public PacketFactory(int size) {
    // Uses the one size for the system, resource and entity groups alike.
    this (size, size, size);
  }
  
  /**
   * The argument order is system, resource, then entity. A repeat construction on a host server
   * returns with no pools built and leaves instance on the first factory; elsewhere it logs a
   * fatal error and exits with status -10.
   */
  public PacketFactory(int systemCount, int resourceCount, int entityCount) {
    if (isCreated()) { 
      if (PropertiesManager.getBooleanProperty("client", "isHostServer")) {
        return;
      } else {
        System.out.println("CAN ONLY BE ONE CDUPacketFactory.  Exiting...");
        DebugLog.fatalWithException("Only one CDUPacketFactory can be instanciated",
              new Throwable());
        System.exit( -10);
      }
    }
    instance = this;
    createPools(systemCount, resourceCount, entityCount);
  }

  /**
   * Each ring is named after its packet type so takeFromPool's warning can say which ring ran dry,
   * and every packet is built with the true-argument constructor. With the defaults this allocates
   * 4 x 3000 + 3 x 3000 + 6 x 3000 = 39,000 packets.
   */
  private void createPools(int systemCount, int resourceCount, int entityCount)
  {
    this.entityCount = entityCount;
    this.resourceCount = resourceCount;
    this.systemCount = systemCount;
    entityPool = new ObjectRing(this.entityCount, "ENTITY");
    interEntityPool = new ObjectRing(this.entityCount, "INTER_ENTITY");
    brainPool = new ObjectRing(this.entityCount, "BRAIN_ENTITY");
    propertyChangePool = new ObjectRing(this.entityCount, "PROPERTY_CHANGE");
    resourceRequestPool = new ObjectRing(this.resourceCount, "RESOURCE_REQUEST");
    resourcePool = new ObjectRing(this.resourceCount, "RESOURCE");
    inventoryPool = new ObjectRing(this.resourceCount, "INVENTORY");
    loginPool = new ObjectRing(this.systemCount, "LOGIN");
    patchPool = new ObjectRing(this.systemCount, "PATCH");
    resourceConnectPool = new ObjectRing(this.systemCount, "RESOURCE_CONNECT");
    connectPool = new ObjectRing(this.systemCount, "CONNECT");
    controlPool = new ObjectRing(this.systemCount, "CONTROL");
    importPool = new ObjectRing(this.systemCount, "IMPORT");

    // do the adding
    for (int i = 0; i < this.entityCount; i++) {
      entityPool.add(new CDUEntity(true));
      interEntityPool.add(new CDUInterEntity(true));
      brainPool.add(new CDUBrainEntity(true));
      propertyChangePool.add(new CDUPropertyChange(true));
    }

    for (int i = 0; i < this.resourceCount; i++)
    {
      resourceRequestPool.add(new CDUResourceRequest(true));
      resourcePool.add(new CDUResource(true));
      inventoryPool.add(new CDUInventory(true));
    }

    for (int i = 0; i < this.systemCount; i++) {
      loginPool.add(new CDULogin(true));
      connectPool.add(new CDUConnect(true));
      importPool.add(new CDUImport(true));
      controlPool.add(new CDUControl(true));
      patchPool.add(new CDUPatch(true));
      resourceConnectPool.add(new CDUResourceConnect(true));
    }

  }

  /**
   * Replaces every ring with new packets at the stored sizes; packets that callers still hold are
   * no longer pooled.
   */
  public void reinitialize() {
    createPools(this.systemCount, this.resourceCount, this.entityCount);
  }


  /**
   * Static method to obtain a CDUPacket of the given type. This packet
   * can be filled from streamed data, or should be set with data prior to being send.
   * @param packetType short
   * @return CDUPacket
   */
  public static CDUPacket getPacket(short packetType) {
    // Static entry point forwarding to the registered instance.
    return instance.takePacket(packetType);
  }

  /**
   * An unknown type logs a warning, prints a stack trace and returns null; any exception while
   * taking is treated as fatal and exits with status -10.
   */
  private CDUPacket takePacket(short packetType) {
    synchronized (lock) {
      CDUPacket retPacket = null;
      int retries = 0;
      try {
      switch (packetType) {
        case ENTITY:
          retPacket = takeFromPool(entityPool);
          break;
        case BRAIN_ENTITY:
          retPacket = takeFromPool(brainPool);
          break;
        case RESOURCE_REQUEST:
          retPacket = takeFromPool(resourceRequestPool);
          break;
        case INTER_ENTITY:
          retPacket = takeFromPool(interEntityPool);
          break;
        case IMPORT:
          retPacket = takeFromPool(importPool);
          break;
        case PROPERTY_CHANGE:
          retPacket = takeFromPool(propertyChangePool);
          break;
        case RESOURCE:
          retPacket = takeFromPool(resourcePool);
          break;
        case CONTROL:
          retPacket = takeFromPool(controlPool);
          break;
        case INVENTORY:
          retPacket = takeFromPool(inventoryPool);
          break;
        case LOGIN:
          retPacket = takeFromPool(loginPool);
          break;
        case PATCH:
          retPacket = takeFromPool(patchPool);
          break;
        case CONNECT:
          retPacket = takeFromPool(connectPool);
          break;
        case RESOURCE_CONNECT:
          retPacket = takeFromPool(resourceConnectPool);
          break;
        default:
          DebugLog.warnWithException("Request for an invalid packet type : " + packetType,
                                       new Throwable());
          (new Throwable()).printStackTrace();
          retPacket = null;
          break;
      }
      } catch (Exception e) {
        DebugLog.fatalWithException("CDUPacketFactory: ERROR", e);
        System.exit( -10);
      }
      return retPacket;
    }
  }

  /**
   * Walks the ring until it finds an unlocked packet. The retry check runs before the increment,
   * so the rescue fires once more than capacity packets have been tried. It then unlocks the next
   * capacity / 4 packets, for example 750 for a ring of 3000 (i runs from 749 down to 0), and the
   * retry count starts again.
   */
  private final CDUPacket takeFromPool(ObjectRing pool) {
    CDUPacket packet = null;
    int retries = 0;
    while (packet == null || packet.isLocked()) {
      packet = (CDUPacket) pool.next();
      if (retries > pool.getCapacity()) {
        DebugLog.warn("Couldn't find any unlocked " + pool.getName() +
                   " Packets. Array size: " + pool.getCapacity() + "  Unlocking first 25%!");
        for (int i = (pool.getCapacity()   / 4) -1; i >= 0; i--) {
           ((CDUPacket) pool.next()).unlock();
        }
        retries = 0;
      }
      retries++;

    }
    return packet;

  }

  public static PacketFactory getInstance() {
    return instance;
  }

  /**
   * Counts locked packets for one type, returning -1 for a type with no case or if counting
   * throws.
   */
  public int getLockedCount(short entityType) {
    try {
      switch (entityType) {
        case ENTITY:
          return countLocked(entityPool);
        case BRAIN_ENTITY:
          return countLocked(brainPool);
        case RESOURCE_REQUEST:
          return countLocked(resourceRequestPool);
        case INTER_ENTITY:
          return countLocked(interEntityPool);
        case IMPORT:
          return countLocked(importPool);
        case PROPERTY_CHANGE:
          return countLocked(propertyChangePool);
        case RESOURCE:
          return countLocked(resourcePool);
        case CONTROL:
          return countLocked(controlPool);
        case INVENTORY:
          return countLocked(inventoryPool);
        case LOGIN:
          return countLocked(loginPool);
        case PATCH:
          return countLocked(patchPool);
        case CONNECT:
          return countLocked(connectPool);
        case RESOURCE_CONNECT:
          return countLocked(resourceConnectPool);
      }
    } catch (Exception e) {
      DebugLog.warnWithException("Error getting lock count", e);
      return -1;
    }
    DebugLog.warnWithException("Request for an invalid packet type : " + entityType,
                                new Throwable());
    return  -1;
  }

  /**
   * Uses the ring's own capacity as the number of next() calls, checks isLocked on each packet it
   * returns, and holds the shared lock throughout.
   */
  private int countLocked(ObjectRing pool) {
    int lockedCount = 0;
    int size = pool.getCapacity();
    synchronized (lock) {
      for (int i = 0; i < size; i++) {
        if ( ( (CDUPacket) pool.next()).isLocked()) {
          lockedCount++;
        }
      }
    }
    return lockedCount;
  }

  /**
   * True once any constructor has stored an instance; the constructors use it to detect a repeat.
   */
  public static boolean isCreated() {
    if(instance != null) return true;
    else return false;
  }
}
