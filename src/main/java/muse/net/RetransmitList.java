/*
 * Keeps the most recent sent datagrams with their sequence numbers in a fixed ring so they can be
 * sent again on request. addPacket writes into the slot after the newest and returns any packet it
 * displaces to DatagramPool. fetchPacket searches backwards from the newest slot for a sequence.
 * The list owns its packets until they are displaced or cleared.
 */
package muse.net;

import java.net.DatagramPacket;

import muse.util.pool.DatagramPool;

public class RetransmitList
{
  private int capacity;
  private String name;  
  private PacketSlot[] slots;
  private int nextIndex;
  /**
   * A new Integer object, so each list has its own monitor rather than sharing a cached value.
   */
  private Integer lock = new Integer(0);
            
  public RetransmitList(int capacity)
  {
    this.capacity = capacity;

    slots = new PacketSlot[this.capacity];
    for(int i=0; i<this.capacity; i++)
    {
      slots[i] = new PacketSlot();
      
      slots[i].setPacket(null);
      slots[i].setSequence(0);
    }
  }

  public RetransmitList(int capacity, String name)
  {
    this.name = name;
    this.capacity = capacity;

    slots = new PacketSlot[this.capacity];
    for(int i=0; i<this.capacity; i++)
    {
      slots[i] = new PacketSlot();
      
      slots[i].setPacket(null);
      slots[i].setSequence(0);
    }
  }

  public void addPacket(DatagramPacket packet, int sequence)
  {
    synchronized(lock)
    {
      // capacity must be at least 1, since the first add indexes slot 0.
      if(slots[nextIndex].getPacket() != null)
      {
        DatagramPool.release(slots[nextIndex].getPacket());
      }
      
      slots[nextIndex].setSequence(sequence);
      slots[nextIndex].setPacket(packet);
      
      if(nextIndex == this.capacity - 1)
      {
        nextIndex = 0;
      }
      else
      {
        nextIndex++;
      }
    }
  }

  public DatagramPacket fetchPacket(int processSequence)
  {
    // look back to find the sequence we need to resend
    int start = nextIndex;
    int look;
    // Starts one slot before nextIndex, the newest entry, so the newest match wins when a sequence
    // appears twice. Example: capacity 4 and nextIndex 1 search slots 0, 3, 2, 1.
    if(start == 0)
    {
      look = this.capacity - 1;
    }
    else
    {
      look = start - 1;
    }
    for(int n = 0; n < this.capacity; n++)
    {
      synchronized(lock)
      {
        if(slots[look].getSequence() == processSequence)
        {
          // Returns the list's own reference, which a later addPacket or clearList may release to
          // DatagramPool; unused or cleared slots keep a sequence with a null packet, so a match
          // there returns null.
          return slots[look].getPacket();
        }
      }

      look--;
      if(look < 0)
      {
        look = this.capacity - 1;
      }
    }

    return null;
  }

  public void clearList()
  {
    synchronized(lock)
    {
      for(int i=0; i<capacity; i++)
      {
        if(slots[i].getPacket() != null)
        {
          DatagramPool.release(slots[i].getPacket());
          slots[i].setPacket(null);
        }
      }
    }
  }
  
  public final int size()
  {
    // Returns the slot count, not how many slots hold packets.
    return capacity;
  }
  
  public final String getName()
  {
    return name;
  }
  
  class PacketSlot
  {
    private int sequence;
    private DatagramPacket packet;

    PacketSlot()
    {
    }

    void setSequence(int sequence)
    {
      this.sequence = sequence;
    }

    int getSequence()
    {
      return sequence;
    }

    void setPacket(DatagramPacket packet)
    {
      this.packet = packet;
    }

    DatagramPacket getPacket()
    {
      return packet;
    }
  }
}
