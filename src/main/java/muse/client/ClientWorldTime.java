package muse.client;

import java.util.Date;

/**
 * Estimates server world time as client time plus an offset measured over SAMPLE_COUNT round
 * trips.
 */
public class ClientWorldTime implements muse.util.LongSource {
   private int lag;
   private long worldTimeDiff;

   private static final int SAMPLE_COUNT = 6;

   private int resyncCountdown;
   private int[] lagSamples = new int[SAMPLE_COUNT];
   private long[] serverTimes = new long[SAMPLE_COUNT];
   private long[] clientTimes = new long[SAMPLE_COUNT];
   private int resyncPending = 0;


   /**
    * Equals the plain client time until the first resync has completed.
    */
   public final long getValue() {
      return muse.util.TimeKeeper.getSystemTime() + worldTimeDiff;
   }


	public final int getLag() {
	  return lag;  
	}

   /** check if we should send out another time sync packet and wait for 6 samples */
   int checkResync(long clientTime) {
      if (resyncCountdown > 0) // waiting for answer
         return 0;

      // A zero offset means no sync has finished yet, so a batch of SAMPLE_COUNT requests is asked
      // for; only one batch is outstanding at a time.
      if (worldTimeDiff == 0) {
         // just wait for the server time packet to come in
         muse.util.DebugLog.debugPrint("ClientWorldTime: resyncing world time with server");
         resyncCountdown = SAMPLE_COUNT;
         return SAMPLE_COUNT;
      }
      return 0;
   }

   /** add a packet with a lag sample */
   // client sent serverTimeReq at clientTime
   // server received serverTimeReq at serverTime
   // server replied with serverTimeRes
   // client got serverTimeRes at clientTime + lag
   boolean addSample(int lag, long serverTime, long clientTime) {
      // Slots fill from SAMPLE_COUNT-1 down to 0; a call with no batch pending would index -1 and
      // throw.
      resyncCountdown--;
      lagSamples[resyncCountdown] = lag;
      serverTimes[resyncCountdown] = serverTime;
      clientTimes[resyncCountdown] = clientTime;
      int index = resyncCountdown;

      // true means more replies are still expected.
      if (index != 0)
         return true;

      // server response for each of the 6 samples received
      int min = 100000;
      int max = 0;
      int imin = 1, imax = 0;
      // If every lag is equal, imin and imax both stay 0 and that common value becomes the lag.
      for (int i = 0; i < SAMPLE_COUNT; i++) {
         if (lagSamples[i] > max) {
            max = lagSamples[i];
            imax = i;
         }
         if (lagSamples[i] < min) {
            min = lagSamples[i];
            imin = i;
         }
      }
      // sometimes big variation in lag between samples
      // discard min and max samples and average the rest
      if (imin == imax)
         this.lag = min;
      else {
         lagSamples[imin] = 0;
         lagSamples[imax] = 0;
         this.lag = 0;
         for (int i = 0; i < SAMPLE_COUNT; i++) {
            this.lag += lagSamples[i];
         }
         this.lag = this.lag / (SAMPLE_COUNT - 2);
      }

      // only resync world time with server once
      if (worldTimeDiff == 0L || resyncPending != 0) {
         resyncPending = 0;

         // Example: server 10000, client 9000 and lag 200 give 10000 - 9000 - 100 = 900 ms to add
         // to client time.
         for (int i = 0; i < SAMPLE_COUNT; i++) {
            if (i != imin && i != imax)
               // (serverTime - clientTime - lag/2)
               //    = ((serverTime+lag/2)-(clientTime+lag/2))
               // will give server time of reply for this lag sample
               worldTimeDiff = serverTimes[i] - clientTimes[i] - lagSamples[i] / 2;
         }
      }
      muse.util.DebugLog.debugPrint("ClientWorldTime: resynced world time with server:");
      muse.util.DebugLog.debugPrint(this.toString());
      return false;
   }

   public String toString() {
      return "ClientWorldTime:   lag = " + lag + "ms   worldTimeDiff = " +
         worldTimeDiff + "\nClientWorldTime:   worldTime = " + getValue() + "   " +
         new Date(getValue());
   }

}
