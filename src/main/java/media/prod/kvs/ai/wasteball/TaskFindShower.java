/*
 * Finds the shower entity nearest the owner and reports it as the task result. Showers are kept in
 * one static list shared by all instances; each constructor installs a new list, initialize fills
 * it from the locale, and unloadLocale empties it. execute scans the list under its lock, stores
 * the nearest entity in options, and calls finish with true only if one was found.
 */
package media.prod.kvs.ai.wasteball;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import media.prod.kvs.entity.DecontaminationShowerMind;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.server.a.path.CompletionListener;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;

/**
 * find nearest decon shower
 */
public class TaskFindShower extends PathTask {
	private float[] entityPosition = new float[3];
	private float[] candidatePosition = new float[3];
	private static List showerCache = null;

	public TaskFindShower(Entity owner, LocaleCore locale, AIEventListener supervisor) {
		this.entity   = owner;
		this.listener = supervisor;
		this.event    = new AIEvent();
		showerCache = new ArrayList();
		this.initialize(locale);
	}

	public void initialize(LocaleCore locale) {
		super.initialize(locale);
		this.loadShowers();
	}

	public void unloadLocale(boolean now) {
		synchronized(showerCache) {
			showerCache.clear();
		}
		super.unloadLocale(now);
	}

	// find nearest decon shower
	public void execute(Object source, Object options, CompletionListener listener) {
		super.execute(source, options, listener);
		// Any finite distance beats this start, so the first shower becomes the candidate. With an
		// empty list, target stays null and finish(false) follows. On ties, the earlier shower
		// wins.
		float minDistSq = Float.MAX_VALUE;
		Entity target   = null;
		Entity item;
		float  distSq; 

		this.entity.getLowestPosition(this.entityPosition);
		// A local reference, so the lock and the loop use the same list even if showerCache is
		// reassigned meanwhile.
		List cache = showerCache;
		synchronized(cache) {
		for (int i=0; i < cache.size(); i++) {
			item = (Entity)cache.get(i);
			item.getLowestPosition(this.candidatePosition);
			distSq = AIManager.getInstance().distanceSq(this.entityPosition, this.candidatePosition);
			if (distSq < minDistSq) {
				minDistSq = distSq;
				target    = item;
			}
		}
		}
		this.options = target;

		this.finish(target != null);
	}

	public boolean executeInCurrentThread() {
		return false;
	}

	public String getName() {
		return "TaskFindShower";
	}

	private void loadShowers() {
		synchronized(showerCache) {
			// Filled only while empty, so repeated initialize calls add no duplicates; 200 is only
			// the Vector's initial capacity.
			if (showerCache.size() == 0) {
				int maxEntities = 200;
				Vector searchList = new Vector(maxEntities);
				this.locale.getEntitys(searchList);
				Entity entity;
				for(int i=0; i<searchList.size(); i++) {
					entity = (Entity)searchList.get(i);
					if (entity instanceof DecontaminationShowerMind) {
						showerCache.add(entity);
					}
				}

				searchList.clear();
			}
		}
	}
}
