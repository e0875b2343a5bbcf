/*
 * Body whose requestTrigger passes its arguments unchanged to NPCBody.
 */
package media.prod.kvs.entity;

import muse.entity.NPCBody;

public class KVSBody extends NPCBody {
	public void requestTrigger(int trigger, int eid) {
		super.requestTrigger(trigger, eid);
	}

}
