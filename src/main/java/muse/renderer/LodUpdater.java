package muse.renderer;

import java.util.Vector;

import muse.entity.Entity;
import muse.entity.PlayerMind;
import muse.entity.VisibleObject;
import muse.util.character.Skin;

public final class LodUpdater {

	private PlayerMind       playerMind;
	private Renderer3        renderContext;
    private float[]          playerPosition = new float[3];
    private float[]          objectPosition = new float[3];
	private boolean          lodEnabled = true;
	private float            lodScale = 1.0f;

    public LodUpdater(Renderer3 context) {
        renderContext = context;
	}

	/**
	  * Update distances and LODs based on current render state.
     * @param livingObjects - Objects to be processed.
     * @param renderState   - Current render state.
	  */
    protected final void updateObjectLods(Vector livingObjects, float renderState) {
        // playerMind must have been set through setPlayerMind before this is called.
        playerMind.getPosition(playerPosition);
        for (int i = 0; i < livingObjects.size(); i++) {
            VisibleObject viz = ((VisibleObject)livingObjects.elementAt(i));
            viz.getPosition(objectPosition);
            viz.setDistanceToPlayer((float)Math.sqrt((playerPosition[0] - objectPosition[0]) * (playerPosition[0] - objectPosition[0]) +
                                              (playerPosition[1] - objectPosition[1]) * (playerPosition[1] - objectPosition[1]) +
                                              (playerPosition[2] - objectPosition[2]) * (playerPosition[2] - objectPosition[2])));
            // Type 1 objects are entities
            if(lodEnabled && viz.getVisibleObjectType() == 1) {
                Entity ent = ((Entity)viz);
                // Outside the LOD render state, a distance of 0 gives every entity its start
                // level.
                if(renderState == Renderer3.LOD_RENDER_STATE)
                    applyLod(ent, renderContext.getCurrentCamera().distanceTo(ent));
                else applyLod(ent, 0);
            }
		}
	}

	private void applyLod(Entity entity, float distance) {
        Skin skin = entity.getSkin();

		// Bail if no valid skin's or lod not enabled.
        if(skin == null || !skin.isVisible() || !skin.isBound() || !skin.lodEnabled())
            return;

		// Gather info from LOD Core.
        float startDistance = skin.lod.getCore().getStartDistance(),
                 endDistance   = skin.lod.getCore().getEndDistance();
        // The core stores levels as percentages, so 20 becomes a ratio of 0.2.
        float endLevel = skin.lod.getCore().getEndLevel() / 100.0f,
                 veryLowLevel = skin.lod.getCore().getStartVeryLowLevel() / 100.0f;
        float startLevel = 1.0f;
        // A scale of 0 starts at the very-low level. A scale between 0 and 1 pulls both distances
        // closer, and a scale of 1 or more leaves them unchanged.
        if (lodScale == 0) {
            startLevel = veryLowLevel;
        } else if (lodScale < 1.0f) {
            startDistance *= lodScale;
            endDistance *= lodScale;
        }
        float lodRatio = 1.0f;
		// The ratio is interpolated linearly. For example, distances 10 to 50 with levels 1.0 to
		// 0.2 give 0.6 at a distance of 30. When the two distances are equal, the interpolation
		// branch is never reached.
		if(distance < startDistance)
            lodRatio = startLevel;
        else if (distance < endDistance)
			lodRatio = ((distance - startDistance) * (endLevel - startLevel)) / (endDistance - startDistance) + startLevel;
		else
            lodRatio = endLevel;

        // Pass computed ratio to geometry.
        skin.lod.setRatio(lodRatio);
    }

    protected void setPlayerMind(PlayerMind mind) {
		playerMind = mind;
	}

	/**
	  * Turn LOD processing either on or off.
     * @param flag - Boolean.
	  */
    public void setLodEnabled(boolean flag) {
        lodEnabled = flag;
	}

	/**
	  * Uniform scale for LOD computations.
     * @param scale - LOD scale.
	  */
    public void setLodScale(float scale) {
        lodScale = scale;
	}
}
