package muse.editor.terrain;

class HeightMapEncoder {

    private final float threshold = 0.2f;

    public HeightMapEncoder() {
    }

    public byte[] encodeHeightMap(float[] map, int size) {

        int oldSize = size;
        byte[] rgb = new byte[size * size * 3];

        //because drawing is done by line rather than quad, we have a vertex for one
        //extra position, so add one to the size to be able to index our height map properly
        size++;
        //get average height
        float avg = 0;
        for (int i = 0; i < size * size; i++) {
            avg += map[i];
        }
        avg = avg / (size * size);

        //TODO we can average height of each quad in by normalizing heights of each four
        //surrounding values. we can then use the averages with the average of the map
        //to create a shade. remember this is per tile brighness
        int index = 0;
        for (int l = 0; l < oldSize; l++) {
            for (int w = 0; w < oldSize; w++) {
                float val;
                //normalize based on average
                if (map[l * size + w] < avg - threshold) {
                    val = -threshold;
                } else if (map[l * size + w] > avg + threshold) {
                    val = threshold;
                } else {
                    val = map[l * size + w] - avg;
                }
                //contrast using hi and low water marks
                // scale to between 0 and 0.5
                val = (val + threshold) * 1.25f;
                //TODO tint sand color shades by the surrounding four cells
                rgb[index] = (byte) ((.4 + val) * 255);
                rgb[index + 1] = (byte) ((.4 + val) * 255);
                rgb[index + 2] = -27;
                index += 3;

            }
        }
        return rgb;

    }
}
