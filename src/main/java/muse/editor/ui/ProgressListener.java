/*
 * Callback that receives each ProgressEvent a progress source reports.
 */
package muse.editor.ui;

public interface ProgressListener
{
	public void handleEvent(ProgressEvent event);
}
