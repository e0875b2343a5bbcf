/*
 * Runs a background loop that calls refresh on the given FloorPreview every 50 ms. An interrupt is
 * printed and the loop then resumes, so the thread runs until the process ends.
 */
package muse.editor.playback;

class RefreshTimer extends Thread {

    private int intervalMs = 50;  //.05 seconds
    FloorPreview videoPanel;

    public RefreshTimer( FloorPreview component){
        videoPanel = component;
    }

    public synchronized void run(){
        while( true){
            try{
                while( true){
                    sleep( intervalMs );
                    videoPanel.refresh();
                }

            }catch(InterruptedException e){
                System.out.println("Error in class Timer.java - run() method : " + e);
            }
        }
    }
    
}
