package muse.lightmap;

import muse.editor.ui.EditorListener;
import muse.locale.Cell;
import muse.locale.LightQuad;
import muse.locale.LocaleData;

class LightTreeBuilder {

	private EditorListener editor = null;
	private boolean enabled = false;

	LightTreeBuilder(EditorListener editor, boolean enabled) {
		this.editor = editor;
		this.enabled = enabled;

	}

	void assignLights(Cell c, LocaleData ld) {
		short[] list = null;
		// the initial light node is centered in the cell and spans the cell's half dimensions
		LightQuad lq = new LightQuad();
		lq.xMid = c.xl + (c.xr - c.xl) / 2;
		lq.yMid = c.yb + (c.yt - c.yb) / 2;
		lq.zMid = c.zf + (c.zb - c.zf) / 2;
		list = new short[ld.lightCount];
		for (short i = 0; i < list.length; i++)
			list[i] = i;
		short[] filtered = filterLights(list, ld, lq, c.h_width, c.h_height, c.h_depth);
		// assign the remaining lights to this quad
		lq.lightList = filtered;
		lq.lightCount = (short) filtered.length;
		// the tree is built from the complete light list
		c.lightTree
				= buildLightTree(0, list, lq, ld, c.h_width, c.h_height, c.h_depth);

	}

	LightQuad buildLightTree(int level, short[] lightList, LightQuad lq,
			LocaleData ld, int w, int h, int d) {
		if (lightList.length == 0) {
			return null;
		}
		// only keep lights that really affect this quad
		short[] list = filterLights(lightList, ld, lq, w, h, d);
		// add the remaining lights to this quad
		lq.lightList = list;
		lq.lightCount = (short) lq.lightList.length;
		if (lq.lightCount == 0) // no lights affecting anymore, throw away
			return null;
		if (level >= 0) // max level reached
			return lq;
		else
			level++;
		// create all sub-quads
		LightQuad lq1 = new LightQuad();
		lq1.xMid = lq.xMid - w / 2;
		lq1.yMid = lq.yMid + h / 2;
		lq1.zMid = lq.zMid + d / 2;
		lq.lightQuads[7]
				= buildLightTree(level, lightList, lq1, ld, w / 2, h / 2, d / 2);

		//----------------------------------
		lq1 = new LightQuad();
		lq1.xMid = lq.xMid - w / 2;
		lq1.yMid = lq.yMid + h / 2;
		lq1.zMid = lq.zMid - d / 2;
		lq.lightQuads[6]
				= buildLightTree(level, lightList, lq1, ld, w / 2, h / 2, d / 2);

		//----------------------------------
		lq1 = new LightQuad();
		lq1.xMid = lq.xMid + w / 2;
		lq1.yMid = lq.yMid + h / 2;
		lq1.zMid = lq.zMid + d / 2;
		lq.lightQuads[5]
				= buildLightTree(level, lightList, lq1, ld, w / 2, h / 2, d / 2);

		//----------------------------------
		lq1 = new LightQuad();
		lq1.xMid = lq.xMid + w / 2;
		lq1.yMid = lq.yMid + h / 2;
		lq1.zMid = lq.zMid - d / 2;
		lq.lightQuads[4]
				= buildLightTree(level, lightList, lq1, ld, w / 2, h / 2, d / 2);

		//----------------------------------
		lq1 = new LightQuad();
		lq1.xMid = lq.xMid - w / 2;
		lq1.yMid = lq.yMid - h / 2;
		lq1.zMid = lq.zMid + d / 2;
		lq.lightQuads[3]
				= buildLightTree(level, lightList, lq1, ld, w / 2, h / 2, d / 2);

		//----------------------------------
		lq1 = new LightQuad();
		lq1.xMid = lq.xMid - w / 2;
		lq1.yMid = lq.yMid - h / 2;
		lq1.zMid = lq.zMid - d / 2;
		lq.lightQuads[2]
				= buildLightTree(level, lightList, lq1, ld, w / 2, h / 2, d / 2);

		//----------------------------------
		lq1 = new LightQuad();
		lq1.xMid = lq.xMid + w / 2;
		lq1.yMid = lq.yMid - h / 2;
		lq1.zMid = lq.zMid + d / 2;
		lq.lightQuads[0]
				= buildLightTree(level, lightList, lq1, ld, w / 2, h / 2, d / 2);

		//----------------------------------
		lq1 = new LightQuad();
		lq1.xMid = lq.xMid + w / 2;
		lq1.yMid = lq.yMid - h / 2;
		lq1.zMid = lq.zMid - d / 2;
		lq.lightQuads[1]
				= buildLightTree(level, lightList, lq1, ld, w / 2, h / 2, d / 2);

		return lq;
	}

	private short[] filterLights(short[] list, LocaleData ld, LightQuad lq, int w, int h, int d) {
		int xl = lq.xMid - w;
		int xr = lq.xMid + w;
		int yt = lq.yMid + h;
		int yb = lq.yMid - h;
		int zf = lq.zMid - d;
		int zb = lq.zMid + d;
		// contains all lights that affect this area
		short[] intersection = new short[list.length];
		int intersection_pos = 0;
		// contains all lights outside of this area
		short[] potential_intersection = new short[list.length];
		int potential_pos = 0;
		for (int i = 0; i < list.length; i++) {
			boolean found = false;
			// check if light is *completely* in - faster than only intersects
			int[] pos = ld.lightPosition[list[i]];
			if (pos[0] >= xl && pos[0] <= xr) {
				if (pos[1] >= yb && pos[1] <= yt) {
					if (pos[2] >= zf && pos[2] <= zb) {
						//completely in
						intersection[intersection_pos++] = list[i];
						found = true;
					}
				}
			}
			if (!found) {
				potential_intersection[potential_pos++] = list[i];
			}
		}
		for (int i = 0; i < potential_pos; i++) {
			if (isInRadius(xl, xr, yb, yt, zf, zb, ld.lightPosition[potential_intersection[i]],
					ld.lightFar[potential_intersection[i]])) {
				intersection[intersection_pos++] = potential_intersection[i];
			}
		}
		// now resize the array
		short[] intersection_final = new short[intersection_pos];
		for (int i = 0; i < intersection_final.length; i++) {
			intersection_final[i] = intersection[i];
		}
		return intersection_final;
	}

	// evaluates if the given light position is within the radius r of the
	// quad's box
	private boolean isInRadius(int xl, int xr, int yb, int yt, int zf, int zb,
			int[] p, short r) {
		// squared distance from the light's position to the box
		// l[axis][0] = lower bound, l[axis][1] = upper bound (axis 0=x, 1=y, 2=z)
		int[][] l = new int[3][2];
		l[0][0] = xl;
		l[0][1] = xr;
		l[1][0] = yb;
		l[1][1] = yt;
		l[2][0] = zf;
		l[2][1] = zb;
		int dist = 0;
		for (int i = 0; i < 3; i++) {
			if (p[i] < l[i][0]) {
				dist += (p[i] - l[i][0]) * (p[i] - l[i][0]);
			} else if (p[i] > l[i][1]) {
				dist += (p[i] - l[i][1]) * (p[i] - l[i][1]);

			}
		}
		return (dist <= (r * r));
	}
}
