/*
 * Holds per-light-body bookkeeping: an index, a slot, nine ids, weights, and the entity cast to
 * LightBody.
 */
package muse.renderer;

import muse.entity.Entity;
import muse.entity.LightBody;

public class LightBodyState {

    int index =0;
    int slot;
    int[] ids=new int[9];
    float[] weights;

    private LightBody body;
    public LightBodyState(Entity body) {
        this.body=(LightBody)body;
    }

}
