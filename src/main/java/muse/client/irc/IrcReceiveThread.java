package muse.client.irc;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import muse.util.Log;
import muse.util.DebugLog;

/*
 * This class is instantiated by the IrcClient object and wait
 * for incoming msgs included these to display
 * and events from remote items
 * Call start to start the thread.
 */
class IrcReceiveThread implements Runnable {
    BufferedReader reader; // The data input stream
    IrcClient client;
    boolean debug=false;
    Thread thread=null;
    private String threadName;
    private volatile boolean stopped = false;
    private static transient String revisionId = "$Id: IrcClientReceiveThread.java,v 1.8 2002/04/22 15:12:05 devuser Exp $";

    IrcReceiveThread(IrcClient client, boolean debug, String threadName) {
       this.client = client;
       this.debug = debug;
        this.threadName = threadName;
   }
  // To start the thread
  public synchronized void start(){
    // Cleared on every start, so a reader started again after stop() loops again.
    stopped = false;
    thread=new Thread(this);
    thread.start();
  }

    public  void setDebug(boolean debug) {
        this.debug = debug;
    }




    public synchronized void stop() {
        stopped = true;
        try {
            if(thread!=null) thread.interrupt();
        } catch(Exception ex) {
            Log.logFatalException("Unexcepted error with the IRC connection,  please restart.", ex);
        }
    }

  /**
   * This is the main thread that receive packets
   */
  public void run() {
      Thread.currentThread().setName(threadName);

       if (debug) Log.logInfo(logPrefix()+"THREAD start ");
       try {
           // No charset is given, so incoming bytes are decoded with the platform default.
           reader = new BufferedReader(new InputStreamReader(client.getSocket().getInputStream()));

       } catch(java.lang.Error e1){
           Log.logFatalExceptionExit(logPrefix()+"IrcClientReceiveThread: unhandled exception reader",e1,1);
       } catch(Exception ex) {
           // If the input stream cannot be obtained, this counts as a lost connection and no line
           // is ever read.
           client.onConnectionLost(ex.getMessage());
           if(debug) Log.logInfo(logPrefix()+"THREAD stop ");
           return;
       }

       // Main loop
       while ( !stopped ) {
           try {
               // readLine strips the CR/LF and returns null only at end of stream.
               String msg = reader.readLine();

               // A line that arrives after stop() is dropped unparsed, and the loop then exits.
               if  (stopped) continue;

               if (msg != null) {
                  if(debug) Log.logInfo(logPrefix()+"RCVD: ["+msg+"]");
                  client.logLine(">" + msg);
                  IrcMessage message=new IrcMessage(msg);

                  // Lines that parse without a command, such as empty ones, are ignored.
                  if(message.getCommand()!=null)
                   client.handleMessage(message);
               }
               else {
                   // End of stream: the connection has been closed
                   if (debug) {

                       Log.logInfo(logPrefix()+"Socket closed");

                   }
                   client.onConnectionLost("Socket closed");
                   if(debug) Log.logInfo(logPrefix()+"THREAD stop ");
                   return;


               }
           }  catch(java.lang.Error e1){
               Log.logFatalExceptionExit(logPrefix()+"IrcClientReceiveThread: unhandled exception",e1,1);
           } catch (java.io.InterruptedIOException ex1) {
               if(debug)Log.logInfo(logPrefix()+"THREAD stop ");
               return;
           } catch (java.net.SocketException ex1) {
               client.onConnectionLost(ex1.getMessage());
               if(debug)Log.logInfo(logPrefix()+"THREAD stop ");
               return;
           } catch(Exception ex1) {
               DebugLog.debugTrace(this, "run", ex1, "Unknown exception ");
               ex1.printStackTrace();
               client.onConnectionLost(ex1.getMessage());
               if(debug)Log.logInfo(logPrefix()+"THREAD stop ");
               return;
           }
       }
       if(debug)Log.logInfo(logPrefix()+"THREAD stop ");
   }

  /**
   * Returns a string describing this object, used in all debugging messages.
   * @return the string describing this object.
   */
  public String logPrefix (){
     return "[IRC:"+Thread.currentThread().toString();
  }

}
