package muse.editor.terrain;

/**
 * CLASS: TimerThread
 * Simple thread that manages canvas refresh at a predefined interval
 */
class TimerThread extends Thread 
{    
    // Delay between refresh calls (in milliseconds)
    private int delay = 75;
    
    // Listener to call refresh method
    TerrainEditorCanvas listener;
    
    // Flag to track if thread is running
    private volatile boolean running = false;
    
    /**
     * Constructor for TimerThread
     * @param listener Canvas to be refreshed
     */
    public TimerThread( TerrainEditorCanvas listener )
    {
        // Store the listener to be called during refresh
        this.listener = listener;
    }
    
    /**
     * Synchronized run method to control thread execution
     * Continuously refreshes the canvas if running
     */
    public synchronized void run()
    {
        // The monitor is held for the whole loop. Only wait() releases it, so resumeTimer can
        // enter only while the timer is paused.
        while( true )  
        {
            // Method to be called continuously
            if ( running ) 
            {
                // Refreshes every 75 ms plus the time refresh takes. An interrupt during sleep is
                // printed and the loop goes on; the thread never exits.
                try 
                {
                    // Wait for specified delay
                    Thread.sleep( this.delay );
                    
                    // Refresh the associated canvas
                    listener.refresh();                    
                }
                catch ( InterruptedException e ) 
                {
                    // Log any errors during thread execution
                    System.out.println( "Error in class Timer.java - run() method : " + e );
                }            
            }
            else
            {
                // Blocks until resumeTimer sets running and calls notify.
                try 
                {
                    // Wait if thread is paused
                    wait();
                }
                catch ( InterruptedException e ) {}
            }
        }
    }  

    /**
     * Resume the timer thread
     */
    public synchronized void resumeTimer()
    {
        // Set running flag to true and notify waiting threads
        running = true;
        // Wakes the wait() in run.
        notify();
    }
    
    /**
     * Pause the timer thread
     */
    public void pause()
    {
        // Set running flag to false
        running = false;
    }
}
