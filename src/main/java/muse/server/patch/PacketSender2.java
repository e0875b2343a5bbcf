package muse.server.patch;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import muse.net.CDUPacket;
import muse.net.CDUServerControl;
import muse.server.login.PatchServerInfo;
import muse.server.login.ResourceServerInfo;
import muse.util.Log;
import muse.util.ObjectRing;

/**
 * Daemon thread that handles the common dispatching of CDUPackets.
 */
class PacketSender2 implements Runnable {

    /**
     * 50 is both the number of objects put in each pool and the queue length at which addPacket2
     * starts rejecting.
     */
    private int maxPackets = 50;

    // initial capacity of the packet queues
    private int initialCapacity = 10;

    // lock used for synchronizing the addPacket method
    private Object lock;
    /**
     * Each pool is filled in the constructor with maxPackets objects and handed out through
     * next(); objects are reused, never created per send.
     */
    private ObjectRing controlPool, loginInfoPool, dataPool;
    private Thread thread;
    private boolean running;
    private Vector packets;
    private Vector streams;
    private Vector protocolVersions;
    private String name;

    PacketSender2(String name) {
        this.name = name;

        // synchronization lock
        lock = new Object();
        packets = new Vector(initialCapacity);
        streams = new Vector(initialCapacity);
        protocolVersions = new Vector(initialCapacity);
        // object pools
        controlPool = new ObjectRing(maxPackets);
        loginInfoPool = new ObjectRing(maxPackets);
        dataPool = new ObjectRing(maxPackets);
        // Pre-fill all three pools so that no allocation happens while a packet is being built.
        for (int i = 0; i < maxPackets; i++) {
            controlPool.add(new CDUServerControl(true));

            loginInfoPool.add(new PatchServerInfo());

            dataPool.add(new ResourceServerInfo());
        }
    }

    /**
     * Provides a unique (thread safe) CDUServerControl which can be used to send to the login server.
     * @return If successfully locked, the CDUPacket which can be modified; otherwise null
     * (PacketSender not running, or every pooled control is locked).
     */
    final CDUServerControl acquireControl() {
        CDUServerControl packet = null;
        synchronized (lock) {
            // When the sender is not running this returns null, and callers must check for it.
            if (running) {
                /** get the next packet of this type */
                packet = (CDUServerControl) controlPool.next();
                // Keeps drawing until an unlocked control turns up, at most maxPackets draws; if
                // all are locked, null is returned. The lock is held throughout.
                int tries = 1;
                while (packet.isLocked()) {
                    if (tries >= maxPackets) {
                        packet = null;
                        break;
                    }
                    packet = (CDUServerControl) controlPool.next();
                    tries++;
                }
                // prepare for return to caller
                if (packet != null) {
                    packet.lock();
                }
            }
        }
        return packet;
    }

    final void unlockPacket(CDUPacket packet) {
        synchronized (lock) {
            packet.unlock();
        }
    }

    /**
     * Fills the control packet with pooled server info used to update the login server
     * with current information about this server. Unsupported types are logged and ignored.
     * 
     * All info objects are object-pooled, so the developer must not expect that the
     * contents of the packet will be the same as when set.
     * 
     * @param type 2 for patch server info, 3 for resource server info.
     * */
    final void setInfo(CDUServerControl control, String url, int socketPort, int connectionLimit, int webPort, long loginInfo, int userLimit, long downloadKey, String userSet, byte type, long versions) {
        synchronized (lock) {
            // object to be returned
            PatchServerInfo serverInfo = null;
            ResourceServerInfo resourceInfo = null;
            // determine which type to return and cast appropriately
            switch (type) {
                case CDUServerControl.PATCH_INFO:
                    serverInfo = (PatchServerInfo) loginInfoPool.next();
                    serverInfo.populate(url, socketPort, connectionLimit, webPort, loginInfo, userLimit, downloadKey, userSet, versions);
                    /** prepare the control packet */
                    control.infoData = serverInfo;
                    control.set(0, 0, -1, type);
                    break;
                case CDUServerControl.RESOURCE_INFO:
                    resourceInfo = (ResourceServerInfo) dataPool.next();
                    resourceInfo.populate(url, socketPort, connectionLimit, webPort, loginInfo, userLimit, downloadKey, userSet, versions);
                    /** prepare the control packet */
                    control.infoData = resourceInfo;
                    control.set(0, 0, -1, type);
                    break;
                // Any other type leaves the control packet unchanged.
                default:
                    Log.logWarningTagged(name, "ServerControl.set: ignoring unsupported infoType - " + type);
            }
        }
    }

    /**
     * Start the control thread and begin the packet processing
     */
    public final void start() {
        // start the ServerControl thread
        running = true;
        // running is set before the thread exists so the check at the top of run() passes. As a
        // daemon, the thread does not keep the JVM alive.
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.setName("ServerControl");
        thread.start();
    }

    /**
     * Stop transmitting packets. If the thread is waiting, this will send the
     * thread a notification to die.
     */
    public final void stop() {
        synchronized (lock) {
            running = false;
            // Wakes the sender thread if it is waiting, so it sees running == false and leaves its
            // loop.
            lock.notify();
        }
    }

    /**
     * Adds a CDUPacket to the transmission queue operation. Vectors contain the packet to be sent,
     * the DataOutputStream by which to send the packet, and the protocol version to write the
     * packet in.
     * <p>
     * If too many packets are queued in the internal buffer, the packet is NOT added and a
     * warning is logged.
     * <p>
     * NOTE! It is the responsibility of the caller to obtain a thread-safe packet from
     * acquireControl().
     */
    public final void addPacket2(CDUPacket packet, DataOutputStream output, byte protocolVersion) {
        // The size is checked outside the lock with '>', so with maxPackets 50 the queue can reach
        // 51 entries before a packet is refused.
        if (packets.size() > maxPackets) {
            Log.logWarningTagged(name, "addPacket(): WARNING: packet NOT added.\n" + "Too many packets in stack: " + packets.size());
            // don't add if too many packets are in the queue... must keep it small
            // caller responsibility to reuse
            return;
        }
        synchronized (lock) {
            // The three vectors grow in step: index i of each belongs to the same send, and run()
            // removes index 0 of all three together.
            packets.addElement(packet);
            streams.addElement(output);
            // Boxed because Vector holds only objects; run() unboxes it with byteValue().
            protocolVersions.addElement(new Byte(protocolVersion));
            // notify waiting thread...
            lock.notify();
        }
    }

    /**
     * Writes the specified CDUPacket to the DataOutputStream.
     * @param packet The packet to be written to the stream
     * @param out The output stream which will receive the data.
     * @param protocolVersion The protocol version to write the packet in.
     */
    private final void writePacket(CDUPacket packet, DataOutputStream out, byte protocolVersion) throws IOException {
        // send to output stream...
        packet.write(out, protocolVersion);
        // Flushed so that each packet leaves at once instead of waiting in a buffer.
        out.flush();
    }

    /**
     * This thread sends all packets that have been added to the queue.
     */
    public void run() {
        CDUPacket currentPacket = null;
        // Only a thread started through start() gets past this check.
        if (!running) {
            Log.logWarningTagged(name, "Illegal attempt to start ServerControl.run(). Should have used startServerControl()");
            return;
        }
        Log.logInfoTagged(name, "ServerControl: thread started...");

        // loop until stopped
        while (running) {
            synchronized (lock) {
                /** get the next packet from the queue, or wait if none exist */
                try {
                    // lock.wait() releases the lock, so addPacket2() and stop() can take it and
                    // notify this thread.
                    if (packets.size() == 0) {
                        packets.clear();
                        streams.clear();
                        protocolVersions.clear();
                        // be lazy until the next packet is added (wait will notify)
                        lock.wait();
                    } else {
                        // get the next packet
                        currentPacket = (CDUPacket) packets.remove(0);
                        // send the packet via its DataOutputStream
                        writePacket(currentPacket, (DataOutputStream) streams.remove(0), ((Byte) protocolVersions.remove(0)).byteValue());
                        // no longer locked from the caller
                        unlockPacket(currentPacket);
                    }
                } catch (InterruptedException e) {
                    // ignore this
                } catch (Exception e) {
                    // A failed write drops every queued packet, not just the current one; the
                    // thread keeps looping as long as running is true.
                    Log.logWarningTaggedException(name, "ServerControl.run(): Exception occurred while sending packet.", e);
                    // the packet should already be unlocked, but force it just in case
                    if (currentPacket != null) {
                        // unlockPacket takes the same lock again. Java monitors are reentrant, so
                        // this call does not block.
                        unlockPacket(currentPacket);
                    }
                    // clear the packets -- it's the end of the line
                    for (int i = 0; i < packets.size(); i++) {
                        unlockPacket((CDUPacket) packets.elementAt(i));
                    }
                    packets.clear();
                    streams.clear();
                    protocolVersions.clear();
                }
            }
        }
        Log.logInfoTagged(name, "ServerControl: Done.");
    }

    public final boolean isRunning() {
        // This reports whether the thread is alive, not the running flag, so it stays true after
        // stop() until the loop exits.
        return (thread != null && thread.isAlive());
    }
}
