package muse.server.ai;

import java.util.ArrayList;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.LocaleMind;
import muse.entity.SystemInterface;
import muse.entity.WorldEvent;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.server.a.path.CompletionListener;
import muse.server.a.path.PathTask;
import muse.util.DebugLog;

/**
 * Runs queued <code>PathTask</code>s on a worker thread and offers ray cast,
 * distance and property helpers.
 */
public class AIManager implements CompletionListener, Runnable {
	/**
	 * Created eagerly; one worker thread and one task queue are shared by all callers.
	 */
	private static final AIManager instance = new AIManager();
	private LocaleCore locale;
	private Thread thread;
	private boolean running;
	private PathTask currentTask;
	private ArrayList taskQueue;
	/**
	 * These scratch buffers are shared; the geometry methods lock taskQueue so concurrent callers
	 * do not overwrite them in mid-calculation.
	 */
	private float[] tmpPos = new float[3];
	private float[] tmpPos2 = new float[3];
	private float[] tmpStart = new float[3];
	private float[] tmpEnd = new float[3];
	private Vector3 tmpMatrix = new Vector3();
	private Vector3 tmpMatrix2 = new Vector3();
	private Vector tmpEntities = new Vector();

	private AIManager() {
		locale = null;
		thread = null;
		taskQueue = new ArrayList();
	}

	public static AIManager getInstance() {
		return (instance);
	}

	public void setLocale(LocaleCore locale) {
		this.locale = locale;
		// Queued tasks are dropped and thread is cleared, so addTask refuses work until startAI is
		// called again.
		synchronized (taskQueue) {
			taskQueue.clear();
			thread = null;
			running = false;
			taskQueue.notify();
		}
	}

	public void shutdown(boolean orderly) {
		stopAI();
		locale = null;
	}

	/**
	 * Starts the worker thread.
	 */
	public void startAI() {
		DebugLog.debugPrint("AIManager.startAI called...");
		// running is set to true by run on the new thread, not here.
		thread = new Thread(this, "AIManager Task");
		thread.start();
	}

	public void stopAI() {
		if (thread != null) {
			synchronized (taskQueue) {
				// The flag is cleared and the waiting loop is woken under the lock it waits on.
				running = false;
				taskQueue.clear();
				taskQueue.notify();
			}
		}
		currentTask = null;
		thread = null;
	}

	/**
	 * Tasks are either executed immediately via <code>execute</code> or
	 * queued and processed in the <code>run</code> loop.
	 */
	public boolean addTask(PathTask task, boolean immediate, Object arg1, Object arg2) {
		boolean success = true;
		// Without a started thread a task is neither run nor queued, and false is returned.
		if (thread == null) {
			DebugLog.warnWithException("AIManager.addTask: ( " + task.getName() + " ) but startAI() has not yet been called!", new Throwable());
			success = false;
		}
		else if (immediate) {
			// Immediate tasks run on the caller's thread with no completion listener and never
			// touch currentTask.
			task.execute(arg1, arg2, null);
		}
		else {
			synchronized (taskQueue) {
				// isTaskQueued returns true when the task is absent, so the running task and
				// duplicates are refused with false.
				if (isTaskQueued(task)) {
					QueuedTask queuedTask = new QueuedTask(task, arg1, arg2);
					taskQueue.add(queuedTask);
					// wake WorkerThread if necessary
					taskQueue.notify();
				}
				else {
					success = false;
				}
			} // end synchronized
		}
		return (success);
	}

	/**
	 * A <code>PathTask</code> will only be queued if it is not the
	 * <code>currentTask</code> and has not already been queued for execution.
	 * @param task, the <code>PathTask</code> to add to our <code>taskQueue</code>
	 * @return <code>false</code> if the <code>PathTask</code> is the current task
	 * or already exists in the <code>taskQueue</code>
	 */
	private boolean isTaskQueued(PathTask task) {
		boolean flag = true;
		if (currentTask == task) {
			flag = false;
		}
		else {
			// The comparison is by identity: a distinct PathTask instance is never treated as a
			// duplicate.
			for (int i = 0; (i < taskQueue.size()) && flag; i++) {
				if ( ( (QueuedTask) taskQueue.get(i)).task == task) {
					flag = false;
				}
			}
		}
		return (flag);
	}

	/**
	 * Removes all queued tasks whose listener is the given one.
	 */
	public void removeTasksFor(AIEventListener listener) {
		synchronized (taskQueue) {
			// The loop walks backwards so that removing an index does not skip the next element.
			for (int i = taskQueue.size() - 1; i >= 0; i--) {
				if ( ( (QueuedTask) taskQueue.get(i)).task.getListener() == listener) {
					taskQueue.remove(i);
				}
			}
		}
	}

	/**
	 * Process queued <code>PathTask</code> requests one at a time and
	 * call <code>wait</code> until there is a need to run again (we use
	 * <code>notify</code> to interrupt the <code>wait</code> call).
	 */
	public void run() {
		running = true;
		currentTask = null;
		while (running) {
		  try {
				QueuedTask queuedTask = null;
				synchronized (taskQueue) {
					// A task is taken only when none is running, so tasks run one at a time in
					// queue order.
					if ( (taskQueue.size() > 0) && (currentTask == null)) {
						queuedTask = (QueuedTask) taskQueue.remove(0);
					}
				}
				if (queuedTask != null) {
					// Note current task
					currentTask = queuedTask.task;
					// execute runs outside the lock; completion arrives through onFinished, which
					// clears currentTask.
					queuedTask.task.execute(queuedTask.arg1, queuedTask.arg2, this);
					Object e = null;
				}
				// Wait until a task is queued or the current task finishes
				synchronized (taskQueue) {
					// The thread sleeps while the queue is empty or a task is running. wait(0) has
					// no timeout and ends on a notify from addTask, onFinished or stopAI.
					if (taskQueue.size() == 0 || currentTask != null) {
						try {
							taskQueue.wait(0L);
						}
						catch (InterruptedException e2) {
						}
					}
				}
			}
		  catch (Exception e) {
		    // The error is logged and the loop continues for as long as running stays true.
		    DebugLog.warnWithException("AIManager.run: unexpected error! Attempting to recover...", e);
		    synchronized (taskQueue) {
		      currentTask = null;
		    }
		  }
		}
		DebugLog.debugPrint("AIManager.run: stopped");
	}

	/**
	 * Called when a <code>PathTask</code> has finished; clears the current task
	 * and wakes the worker thread.
	 * @param task, the current <code>PathTask</code> being executed
	 * @param successful boolean, did the <code>PathTask</code> succeed?
	 * @param arg Object, any additional data associated with the task
	 */
	public void onFinished(PathTask task, Entity entity, boolean successful, Object arg) {
		// Ignored once stopAI or setLocale has cleared the thread.
		if (thread != null) {
			synchronized (taskQueue) {
				currentTask = null;
				taskQueue.notify();
			}
		}
	}

	/**
	 * Sends a WorldEvent of type 23 / sub-type 2002 produced by the given Entity.
	 * @param text String - stored in <code>paramH</code>
	 * @param isSpell boolean - stored in <code>paramB</code> as 1 or 0
	 * @param entity Entity - the producer of the event
	 */
	private void dispatchAIEvent(String text, boolean isSpell, Entity entity) {
		WorldEvent event = locale.getEmptyWorldEvent(23, 2002);
		event.producerEID = entity.getEntityID();
		event.paramA = entity.getCellID();
		event.paramB = isSpell ? 1 : 0;
		event.paramC = 0;
		event.paramD = 0f;
		event.paramE = 0f;
		event.paramF = 0f;
		event.paramG = entity.getEntityName();
		event.paramH = text;
		entity.getLowestPosition(tmpPos);
		event.pos[0] = tmpPos[0];
		event.pos[1] = tmpPos[1];
		event.pos[2] = tmpPos[2];
		locale.disperseWorldEvent(event);
	}

	/**
	 * Ray cast against a single <code>Entity</code>; see <code>rayCast</code>.
	 * <p>
	 * @param locale
	 * @param radius float. The bounding cylinder radius, e.g. <code>entity.getRadius()</code>
	 * @param transform Collision - A temporary Collision instance
	 * @param start: the ray start
	 * @param end: the ray end
	 * @param entity The Entity passed on to the ray check, can be <code>null</code>
	 * @return the nearest intersection distance, or <code>Float.MAX_VALUE</code>
	 */
	public float rayCastEntity(LocaleCore locale, float radius, Collision transform, int cellID, float[] start, float[] end, Entity entity) {
		// The shared tmpEntities vector is reused under the lock; with a null entity the ray check
		// receives null instead of a list.
		synchronized (taskQueue) {
			Vector entities = null;
			if (entity != null) {
				entities = tmpEntities;
				entities.clear();
				entities.add(entity);
			}
			return (rayCast(locale, radius, transform, cellID, start, end, entities));
		}
	}

	/**
	 * Casts three rays: one from start to end and two offset by <code>radius</code>
	 * to either side.
	 * <p>
	 * @param locale
	 * @param radius float. The bounding cylinder radius, e.g. <code>entity.getRadius()</code>
	 * @param transform Collision - A temporary Collision instance
	 * @param start: the ray start
	 * @param end: the ray end
	 * @param entities: A list of Entity instances passed on to the ray check
	 * @return the nearest intersection distance, or <code>Float.MAX_VALUE</code>
	 */
	public float rayCast(LocaleCore locale, float radius, Collision transform, int cellID, float[] start, float[] end, Vector entities) {
		synchronized (taskQueue) {
			float intersectionDistance = Float.MAX_VALUE;
			tmpMatrix.setBetween(start[2], 0f, end[0], end[2], 0f, start[0]);
			// The side offset has length radius; a radius of 0 puts all three rays on the centre
			// line.
			tmpMatrix.setLength(radius);
			// Center ray
			if (locale.checkRay(transform, cellID, start, end, entities)) {
				intersectionDistance = distance(start, transform.getIntersection(tmpPos2));
			}
			// Ray offset to one side
			tmpMatrix2.set(start);
			tmpMatrix2.add(tmpMatrix);
			tmpMatrix2.toFloats(tmpStart);
			tmpMatrix2.set(end);
			tmpMatrix2.add(tmpMatrix);
			tmpMatrix2.toFloats(tmpEnd);
			if (locale.checkRay(transform, cellID, tmpStart, tmpEnd, entities)) {
				float newIntersectionDistance = distance(tmpStart, transform.getIntersection(tmpPos2));
				if (newIntersectionDistance < intersectionDistance) {
					intersectionDistance = newIntersectionDistance;
				}
			}
			// Ray offset to the other side
			tmpMatrix2.set(start);
			// Negating flips the offset to the other side; tmpMatrix is rebuilt at the start of
			// every call.
			tmpMatrix.scale( -1f);
			tmpMatrix2.add(tmpMatrix);
			tmpMatrix2.toFloats(tmpStart);
			tmpMatrix2.set(end);
			tmpMatrix2.add(tmpMatrix);
			tmpMatrix2.toFloats(tmpEnd);
			if (locale.checkRay(transform, cellID, tmpStart, tmpEnd, entities)) {
				float newIntersectionDistance = distance(tmpStart, transform.getIntersection(tmpPos2));
				if (newIntersectionDistance < intersectionDistance) {
					intersectionDistance = newIntersectionDistance;
				}
			}
			return (intersectionDistance);
		}
	}

	/**
	 * Weighted distance calculation does not do a square root...<br>
	 * The Y-axis difference is raised to the fourth power instead of squared.
	 * <p>
	 * @param start float[]
	 * @param end float[]
	 * @return the weighted squared distance from <code>start</code> to <code>end</code>.
	 */
	public float weightedDistanceSq(float[] start, float[] end) {
		synchronized (taskQueue) {
			float xDistance = start[0] - end[0];
			float yDistance = start[1] - end[1];
			float zDistance = start[2] - end[2];
			// Example: dx 3, dy 2, dz 4 gives 9 + 16 + 16 = 41, where distanceSq gives 29. Height
			// gaps above 1 cost more than the same horizontal gap, and gaps below 1 cost less.
			return ( (xDistance * xDistance) + (yDistance * yDistance * yDistance * yDistance) + (zDistance * zDistance));
		}
	}

	/**
	 * Calculates distance without doing a square root. Faster than <code>distance()</code><br>
	 * Does NOT weight the Y-axis.
	 * <p>
	 * @param start float[]
	 * @param end float[]
	 * @return the squared distance from <code>start</code> to <code>end</code>.
	 */
	public float distanceSq(float[] start, float[] end) {
		synchronized (taskQueue) {
			float xDistance = start[0] - end[0];
			float yDistance = start[1] - end[1];
			float zDistance = start[2] - end[2];
			// Example: (0,0,0) to (3,0,4) gives 25, and distance returns 5.
			return ( (xDistance * xDistance) + (yDistance * yDistance) + (zDistance * zDistance));
		}
	}

	/**
	 * Does NOT weight the Y-axis.
	 * <p>
	 * @param start float[]
	 * @param end float[]
	 * @return the distance from <code>start</code> to <code>end</code>.
	 */
	public float distance(float[] start, float[] end) {
		synchronized (taskQueue) {
			// Calling distanceSq while holding the lock is fine because Java monitors are
			// reentrant.
			return ( (float) Math.sqrt(distanceSq(start, end)));
		}
	}

	/**
	 * Obtain the boolean value of the property requested.
	 * @param property String
	 * @return boolean
	 */
	public boolean getBoolProperty(Entity entity, String property) {
		return (SystemInterface.getInstance().getPropertyBool(entity, property));
	}

	/**
	 * Obtain the string value of the property requested.
	 * @param property String
	 * @return String
	 */
	public String getStringProperty(Entity entity, String property) {
		return (SystemInterface.getInstance().getPropertyString(entity, property));
	}

	public void setProperty(Entity entity, String property, String value) {
		SystemInterface sysint = SystemInterface.getInstance();
		// Only existing properties are written; a missing one is logged and nothing is created.
		// locale must be a LocaleMind, or the cast throws ClassCastException.
		if (sysint.getProperty(entity, property) != null) {
			sysint.setProperty( (LocaleMind) locale, entity, property, value);
		}
		else {
			DebugLog.warn("AIManager.setProperty: property " + property + " does NOT exist for entity: " + entity.getEntityName());
		}
	}

	/**
	 * Simple data package of the values used to execute a <code>PathTask</code>.
	 * All instances of this class are held in the <code>taskQueue</code>.
	 */
	class QueuedTask {
		public PathTask task;
		public Object arg1;
		public Object arg2;

		public QueuedTask(PathTask task, Object arg1, Object arg2) {
			this.task = task;
			this.arg1 = arg1;
			this.arg2 = arg2;
		}
	}
}
