/*
 * Chooses a weapon for the owner by dividing each weapon's squared distance by a weight for its
 * subtype and taking the lowest result. Candidates live in a static list shared by all instances:
 * each constructor replaces it, initialize fills it with type-256 entities of subtypes 19 to 22,
 * and unloadLocale empties it. execute scans it under its lock, skipping hidden weapons and those
 * whose parent EID differs from the owner's. It stores the winner in options and calls finish with
 * whether one was found.
 */
package media.prod.kvs.ai.wasteball;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.WeaponBody;
import muse.entity.WeaponMind;
import muse.server.a.path.CompletionListener;
import muse.server.a.path.PathTask;
import muse.server.ai.AIEvent;
import muse.server.ai.AIEventListener;
import muse.server.ai.AIManager;

/**
 * NPC find weapon
 */
public class TaskFindWeapon extends PathTask {
	private float[] ownPosition    = new float[3];
	private float[] weaponPosition = new float[3];
	private static List weaponCache = null;

	public TaskFindWeapon(Entity owner, LocaleCore locale, AIEventListener supervisor) {
		this.entity   = owner;
		this.listener = supervisor;
		this.event    = new AIEvent();
		weaponCache   = new ArrayList();
		this.initialize(locale);
	}

	public void unloadLocale(boolean now) {
		synchronized(weaponCache) {
			weaponCache.clear();
		}
		super.unloadLocale(now);
	}

	public void initialize(LocaleCore locale) {
		super.initialize(locale);
		this.loadWeapons();
	}

	// find nearest visible weapon with the owner's parent, weighted by weapon type
	public void execute(Object source, Object options, CompletionListener listener) {
		super.execute(source, options, listener);
		// If the cache is empty or every weapon is filtered out, target stays null and
		// finish(false) follows.
		float minScoreSq = Float.MAX_VALUE;
		int parentEID    = this.entity.getParentEID();
		Entity item;
		Entity target = null;
		WeaponBody body;
		this.entity.getLowestPosition(this.ownPosition);
		List cache = weaponCache;
		synchronized(cache) {
		for (int i=0; i < cache.size(); i++) {
			item = (Entity)cache.get(i);
			if (!item.isHidden() && item.getParentEID() == parentEID) {
				float  distSq;
				// A larger weight favours a subtype, from 1.8 for subtype 21 down to 1.2 for 19;
				// the default of 1000 applies only to a cached weapon of none of these four
				// subtypes.
				float  score = 1000.0f;
				body = (WeaponBody)((WeaponMind)item).getBody();
				switch (body.getSubType()) {
				case 19:
					score = 1.2f;
					break;

				case 20:
					score = 1.6f;
					break;

				case 21:
					score = 1.8f;
					break;

				case 22:
					score = 1.4f;
					break;
				}
				item.getLowestPosition(this.weaponPosition);
				// Example: subtype 21 at squared distance 8100 scores 8100 / 1.8 = 4500, while
				// subtype 19 at 3600 scores 3600 / 1.2 = 3000, so the subtype-19 weapon wins.
				distSq = AIManager.getInstance().distanceSq(this.ownPosition, this.weaponPosition) / score;
				if (distSq < minScoreSq) {
					minScoreSq = distSq;
					target     = item;
				}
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
		return "TaskFindWeapon";
	}

	private void loadWeapons() {
		synchronized(weaponCache) {
			// Loaded only while empty, so repeated initialize calls add no duplicates; 200 is only
			// an initial capacity.
			if (weaponCache.size() == 0) {
				int maxEntities = 200;
				Vector searchList = new Vector(maxEntities);
				this.locale.getEntitys(searchList);
				Entity entity;
				WeaponBody body;
				for(int i=0; i<searchList.size(); i++) {
					entity = (Entity)searchList.get(i);
					// Only type-256 entities are cast to WeaponMind, and only subtypes 19 to 22
					// are kept, matching the weights used in execute.
					if (entity.isType(256)) {
						body = (WeaponBody)((WeaponMind)entity).getBody();
						switch (body.getSubType()) {
						case 19:
						case 20:
						case 21:
						case 22:
							weaponCache.add(entity);
						}
					}
				}

				searchList.clear();
			}
		}
	}
}
