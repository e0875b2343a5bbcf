package muse.bsp.compile;

class PortalData { // buffers for the portal algorithm
    int portalCount;
    /**
     * Portal i's two triangles are 18 floats starting at i*18.
     */
    float[] vertexData;
    boolean[] portalFlipped;
    PortalData(int portalCount) {
        this.portalCount = portalCount;
        vertexData = new float[portalCount*9*2]; // two triangles per portal
        portalFlipped = new boolean[portalCount];
    }
}
