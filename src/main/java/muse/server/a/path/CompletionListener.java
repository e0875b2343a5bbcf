/*
 * Callback receiving a finished path task, its entity, the success flag and the options.
 */
package muse.server.a.path;

import muse.entity.Entity;

public interface CompletionListener
{
	void onFinished(final PathTask task,final Entity entity,final boolean succeeded,final Object options);
}
