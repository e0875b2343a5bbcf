package muse.renderer;

/**
 * INTERNAL
 * purpose of this interface is to specilize in drawing geometry
 * based on layer support.
 */
interface GeometryRenderer
{
    public void drawRegularGeometry(Shader shader, int textureID);

    public void drawRegularGeometry(Shader shader, int textureID, int layerID);

    public void setLayer(int layerNum, float[] texCoord);

    public void setLayer(int layerNum);

    /**
     * CustomShader calls this with layer 0 before drawing the same faces once per shader layer.
     */
    public void useOnlyLayer(int layerNum, float[] texCoord);

    public void setup();

    public void cleanup();
}
