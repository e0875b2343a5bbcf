package muse.net;

import muse.entity.Locale;

/**
 * Handles incoming packets by keeping them on a packet stack.
 */
public interface CDUHandler {
    
    /** gives handler a new packet to add to its current working packet stack*/
    public void addCDUPacket(CDUPacket packet);
    
    public void addPriorityCDUPacket(CDUPacket packet);
    
    /** sets the locale */
    public void setLocale(Locale nextLocale);
    
    public void unloadLocale();    
   
    public boolean isPriorityPacket(CDUPacket cdup);
    
    public void purgePacketStack();
    
    public void processStack();
    
}
