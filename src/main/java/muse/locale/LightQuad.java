package muse.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  Class for storing bsp data
 */
public class LightQuad {

	private int[] cellCoords;

	public short[] lightList;
	public short lightCount;

	public int xMid, yMid, zMid;
	public LightQuad[] lightQuads;

	public LightQuad(){
		cellCoords = new int[3];
		lightQuads = new LightQuad[8];
	}

	/**
	 * Finds the light list of the deepest node containing the given point.
	 * @param coords the point; overwritten with the point snapped to its light volume cell when descending
	 * @return the list of light indices
	 */
	public short[] getClosestLights(float coords[]) {
		int index = 0;

		// first check the distance against the x coord
		cellCoords[0] = Math.round(coords[0]);
		cellCoords[1] = Math.round(coords[1]);
		cellCoords[2] = Math.round(coords[2]);

		// divide by 4 to get to lightVolume coordinamtes
		cellCoords[0] >>= 2;
		cellCoords[1] >>= 2;
		cellCoords[2] >>= 2;

		//now check all the boundaries

		if (cellCoords[0] < xMid)
			index = index + 2;

		if (cellCoords[1] > yMid)
			index = index + 4;

		if (cellCoords[2] < zMid)
			index = index + 1;


		if (lightQuads[index] == null)
			return lightList;

		// store the snapped coordinates back into coords before descending,
		// so the child divides them down to the same light volume coordinates
		coords[0] = cellCoords[0] << 2;
		coords[1] = cellCoords[1] << 2;
		coords[2] = cellCoords[2] << 2;

		return lightQuads[index].getClosestLights(coords);
	}


	/**
	 *  Writes this class out to a data stream, such as a network buffer
	 *
	 *@param  out                 The place to write it (a <code>DataOutputStream</code>
	 *      )
	 *@exception  IOException     If the <code>DataOutputStream</code> cannot be wrritten
	 *      to
	 */
	public void write(DataOutputStream out) throws IOException {


		// write out all this important stuff in this node
		out.writeShort(lightCount);

		for (int i = 0; i < lightCount; i++) {
			out.writeShort(lightList[i]);
		}

		out.writeInt(xMid);
		out.writeInt(yMid);
		out.writeInt(zMid);

		for (int i = 0; i < 8; i++) {
			if (lightQuads[i] == null) {
				// indicate that there is no full node
				out.writeBoolean(false);
			}
			else {
				// indicate that this node is full
				out.writeBoolean(true);
				lightQuads[i].write(out);
			}
		}
	}


	/**
	 *  Reads in this class from a data stream.  This data stream must have been created with the
	 *  <code>muse.locale.LightQuad.write</code> method.
	 *
	 *@param  in                   The place to read it from (a <code>DataInputStream</code>
	 *      )
	 *@exception  IOException      If the <code>DataInputStream</code> cannot be read
	 *      from
	 */
	public void read(DataInputStream in) throws IOException {
		// read in all of this nodes information
		lightCount = in.readShort();
		if (lightCount < 0)
			throw new IOException("LightQuad: invalid light count " + lightCount);
		lightList = new short[lightCount];
		for (int i = 0; i < lightCount; i++)
			lightList[i] = in.readShort();

		// read in the dividing planes
		xMid = in.readInt();
		yMid = in.readInt();
		zMid = in.readInt();

		for (int i = 0; i < 8; i++) {
			// see if there is a full node here
			if (in.readBoolean()) {
				lightQuads[i] = new LightQuad();
				lightQuads[i].read(in);
			}
		}
	}
}
