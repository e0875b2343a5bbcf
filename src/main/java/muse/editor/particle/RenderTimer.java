package muse.editor.particle;

import muse.util.DebugLog;

/**
 * Class used to get a rendering request to the java GL canvas at regular intervals
 */
class RenderTimer extends Thread 
{
	/**
	 * 16 ms between requests, so at most about 62 repaints per second (1000 / 16 = 62.5).
	 */
	private int sleepMillis=16;
	private ParticleCanvas canvas;
	/**
	 * Off until startRendering, so the thread can run without requesting repaints.
	 */
	private volatile boolean running=false;

	/**
	* Constructor RenderTimer keeps an internal reference to 
	* gl canvas object
	*/
	public RenderTimer(ParticleCanvas canvas)
	{
		this.canvas=canvas;
	}
	
	/**
	* Run loop sleeps for sleepMillis, and then requests
	* another draw call to the gl canvas while rendering is enabled.
	*/
	public void run()
	{
		while (true)
		{
			try
			{
				Thread.currentThread().sleep(sleepMillis);
				if(running) canvas.requestRepaint();
			}
			catch(InterruptedException e)
			{
				// An interrupt is only logged; the loop never ends.
				DebugLog.warn(new StringBuffer().append("Error in class Timer.java - run() method : ").append(e).toString());
			}
		}
	}
	
	/**
	 * Enables the repaint requests.
	 */
	public void startRendering() { running=true;  }
	/**
	 * Disables the repaint requests.
	 */
	public void stopRendering() { running=false;  }
}
