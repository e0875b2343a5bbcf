package muse.net;

/**
 * Interface that Entitys need to implement when they wish to receive network
 * messages.
 */
public interface StandAloneNetworkable
{
  /**
   * Receives each network message addressed to the implementing entity.
   */
  public void deliverCDU(CDUPacket cdu) ;
  
  public void setFullyLoggedIn(boolean b);
}
