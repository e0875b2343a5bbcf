/*
 * Runs a worker thread that writes queued IRC lines to the client's socket in the order they were
 * queued. Callers add lines with enqueue, which appends CRLF and puts them on a linked FIFO queue.
 * The worker takes lines from the queue and writes and flushes each one. When the queue is empty
 * the worker sleeps on a lock object, and an add to an empty queue wakes it through resume. The
 * signalled flag keeps a wake-up that comes before the wait from being lost.
 */
package muse.client.irc;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;

import muse.util.Log;
import muse.util.DebugLog;

class IrcSendThread implements Runnable {
    private DataOutputStream out;    // The data output stream
    private IrcClient client;
    private MessageQueue queue;
    private boolean paused=false;             // Boolean to kill this thread
    private boolean debug=false;
    private Thread thread=null;
    private String threadName;
    private Object lock=new Object();
    /**
     * If resume runs before awaitWork reaches its wait, this flag stays true, so the next
     * awaitWork returns at once instead of sleeping through the new line.
     */
    private boolean signalled=false;          // Set by resume under lock, cleared by awaitWork
    private static transient String revisionId = "$Id: IrcClientSendThread.java,v 1.12 2002/04/22 15:12:05 devuser Exp $";

    IrcSendThread(IrcClient client, boolean debug, String threadName){
        queue=new MessageQueue();
        this.client = client;
        this.debug = debug;
        this.threadName = threadName;
        DebugLog.debugPrint("Debug="+this.debug);
    }

    /**
     * Queues a line to be sent, terminated by CRLF.
     */
    synchronized void enqueue(String line){
        // Callers pass the line without a terminator; CRLF is added here.
        queue.queueOp(MessageQueue.ADD, line+"\r\n");
    }


    public  void setDebug(boolean debug) {
        this.debug = debug;
    }

    // To start the thread
    public synchronized void start(){
        thread=new Thread(this);
        // The owner must be set before the queue can wake the worker; lines queued before this
        // point are still sent, because the loop tries TAKE before it ever waits.
        queue.setOwner(this);
        thread.start();
    }

    /**
     * Sets paused so the run loop exits at its next check, then blocks the calling thread on lock
     * until a notify arrives; an exception from wait ends the JVM with status 0.
     */
    public void pause(){
        paused = true;
        try {
            synchronized(lock) {
                lock.wait();
            }
        }
        catch(Exception e1) {
            DebugLog.warnWithException("wait", e1);
            System.exit(0);
        }
    }

    public void awaitWork(){
        try {
            synchronized(lock) {
                // The flag is read and cleared while lock is held, so a resume cannot fall between
                // the check and the wait.
                if(!signalled) lock.wait();
                signalled=false;
            }
        }
        catch(Exception e1) {
            DebugLog.warnWithException("wait", e1);
            System.exit(0);
        }
    }


    public void resume(){
        try {
            synchronized(lock) {
                signalled=true;
                lock.notify();
            }
        }
        catch(Exception e1) {
            DebugLog.warnWithException("wait", e1);
            System.exit(0);
        }
    }

    /**
     * This is the main thread that execute comands
     */
    public void run() {
        if(debug)Log.logInfo(logPrefix()+"Send thread in run method.");

        paused=false;

        Thread.currentThread().setName(threadName);

        if(debug)  Log.logInfo(logPrefix()+"THREAD start");

        try {
            // Create data I/O streams
            out=new DataOutputStream(new BufferedOutputStream(client.getSocket().getOutputStream()));
        } catch(java.lang.Error e1){
            Log.logFatalExceptionExit(logPrefix()+"IrcClientSendThread: unhandled exception Output",e1,1);
        } catch(Exception ex) {
            DebugLog.debugTrace(this, "run",ex,"IO Exception");
            // A failure to open the output stream is reported to the client as a lost connection,
            // and the thread ends without sending anything.
            client.onConnectionLost(ex.getMessage());
            if(debug)   Log.logInfo(logPrefix()+"THREAD start");
            return;
        }

        String cmd=null;
        // Main loop
        while(!paused) {
            try {
                cmd=null;
                if(debug)  Log.logInfo(logPrefix()+"Waiting");
                // null means the queue is empty.
                while(!paused && (cmd=(String)queue.queueOp(MessageQueue.TAKE, null))==null){
                    awaitWork();
                }

                if(paused) continue;

                if(debug) Log.logInfo(logPrefix()+"SEND: ["+cmd+"]");
                // Dropping only the last char removes the "\n" but keeps the "\r": for "PING
                // x\r\n" the log gets "<PING x\r".
                client.logLine("<"+cmd.substring(0,cmd.length()-1));
                    // writeBytes writes only the low eight bits of each char, so each char becomes
                    // one byte.
                    out.writeBytes(cmd);
                    // The buffered stream holds bytes until it fills, so without the flush a short
                    // line could sit unsent.
                    out.flush();

            } catch(java.lang.Error e1){
                Log.logFatalExceptionExit(logPrefix()+"IrcClientSendThread: unhandled exception",e1,1);
            } catch(Exception ex) {
                // Other exceptions end the thread after a stack trace, without calling
                // onConnectionLost.
                ex.printStackTrace();
                Log.logInfo(logPrefix()+"THREAD stop");
                return;
            }
        }
        if(debug) Log.logInfo(logPrefix()+"THREAD stop");
    }

    /**
     * Returns a string describing this object, used in all debugging messages.
     * @return the string describing this object.
     */
    public String logPrefix (){
        return "[IRC:"+Thread.currentThread().toString();
    }

    /**
     * A single node of the message queue.
     */
    class Node2 {
        Object value;
        Node2 next;
        Node2(Object value) {
            this.value=value;
            next=null;
        }
    }

    /**
     * Linked FIFO queue; adding to an empty queue wakes up the owner.
     */
    class MessageQueue {
        Node2 firstNode, head, tail;
        IrcSendThread owner;
        final static int TAKE=1, ADD=2;

        protected void setOwner(IrcSendThread owner){
            this. owner=owner;
        }

        /**
         * Synchronized, so enqueue and the worker never change head or tail at the same time.
         * Trace: ADD "a" to an empty queue sets head=tail and wakes the owner. ADD "b" then only
         * links a node. TAKE returns "a", then "b" and clears tail, and a further TAKE returns
         * null.
         */
        synchronized Object queueOp(int tag, Object value){
            switch (tag) {
                case TAKE:
                    if (head==null)
                        return null;
                    else{
                        Object v=head.value;
                        head=head.next;
                        // Clearing tail when the last node is taken lets the next ADD see an empty
                        // queue and wake the owner again.
                        if (head==null)
                            tail=null;
                        return v;
                    }
                case ADD:
                    //  enqueue
                    if (tail==null)	{ tail = new Node2(value);  head=tail;    if(owner!=null) owner.resume();}
                    else            { tail.next = new Node2(value); tail=tail.next; }
                    return value;

                default:
                    DebugLog.fixme("INTERNAL BUG: ignoring unknown tag "+tag);
                    return null;
            }
        }
    }
}
