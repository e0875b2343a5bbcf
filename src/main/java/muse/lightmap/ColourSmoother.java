/*
 * Blurs a square colour grid in place, replacing each entry with row and column at least 1 and row
 * + col below length - 1 by the truncated mean of its 3x3 neighbourhood. smooth repeats single
 * passes, and each pass stages all means in a shared buffer before copying them back.
 */
package muse.lightmap;

/**
 * Smooths a grid of colours by averaging each entry with its neighbours.
 * <p>[height][width][R,G,B] </p>
 */
class ColourSmoother {
    /**
     * Reused by every pass; it holds indices below 256.
     */
    private short[][][] buffer = new short[256][256][3];

    void smooth(short[][][] colours, int repeats) {
        for (int i = 0; i < repeats; i++) {
            smoothOnce(colours);
        }
    }

    private void smoothOnce(short[][][] colours) {
        int maskSize = 1;
        int ss = colours.length;

        int count = 0;
        int x = 0;

        for (int row = 1; row < colours.length - 1; row++) {
            // Columns are bounded by colours.length, not by the row's own length.
            for (int col = 1; col < colours.length - row - 1; col++) {
                // smooth the pixel
                short r = 0;
                short g = 0;
                short b = 0;
                count = 0;

                int tempCol = col - maskSize;

                // At row 1, col 1 all nine neighbours are in range, so count is 9; the centre
                // always counts, so count is never 0.
                for (int y2 = 0; y2 < 3; y2++) {
                    if (tempCol >= 0 && tempCol < colours[row].length) { // this is a possible matrix index
                        x = row - maskSize;
                        for (int x2 = 0; x2 < 3; x2++) {
                            if (x >= 0 && x < colours.length
                                    && tempCol < colours[x].length) {
                                r += colours[x][tempCol][0];
                                g += colours[x][tempCol][1];
                                b += colours[x][tempCol][2];
                                count++;
                            }
                            x++;
                        }
                    }
                    tempCol++;
                }
                r /= count;
                g /= count;
                b /= count;

                buffer[row][col][0] = r;
                buffer[row][col][1] = g;
                buffer[row][col][2] = b;
            }
        }

        // Copying only after the whole pass keeps every mean based on unsmoothed neighbours.
        for (int i = 1; i < colours.length - 1; i++) {
            for (int j = 1; j < colours.length - i - 1; j++) {
                colours[i][j][0] = buffer[i][j][0];
                colours[i][j][1] = buffer[i][j][1];
                colours[i][j][2] = buffer[i][j][2];
            }
        }
    }

}
