/*
 * Generates tileable fractal values by the diamond-square method. fillFractal seeds the shared
 * Random, then repeatedly halves a step size. At each step it sets every square's centre from
 * averageDiagonal and every edge midpoint from averageCross, each plus scaled random noise. The
 * grid has maxWidth+1 values per row, stored row-major in one float array, and the last row and
 * column are kept equal to the first so the result wraps. Because the seed is set at the start of
 * fillFractal, equal arguments give equal arrays.
 */
package muse.renderer;

import java.util.Random;

import muse.util.DebugLog;

class FractalGenerator
{
    /**
     * Just a generator for random numbers
     */
    private Random random;

    public FractalGenerator()
    {
        // Left unseeded here; fillFractal reseeds it before use.
        random = new Random();
    }

    public float randomRange(float min, float max)
    {
        // nextFloat is in [0,1), so the result lies in [min, max); for example, 0.25 with min -0.5
        // and max 0.5 gives -0.25.
        return ((random.nextFloat() * (max - min)) + min);
    }

    public float randomSymmetric(float range)
    {
        return randomRange(-range, range);
    }

    /**
     * Averages the four neighbours at distance rectNum along the row and column. On a border row
     * or column, the neighbour that would fall outside is taken from the opposite side instead,
     * using rectSize as the far edge, which makes the surface tile. textureSize is the row stride,
     * maxWidth+1 when called from fillFractal.
     */
    public float averageCross(
        int row,
        int col,
        int rectNum,
        int textureSize,
        int rectSize,
        float[] image)
    {
        // From fillFractal, row 0 is only reached with col at odd multiples of rectNum, and col 0
        // only on rows away from the borders, so at most one border case applies per call.
        if (row == 0)
        {
            return (
                (
                    image[(row * textureSize) + (col - rectNum)]
                        + image[(row * textureSize) + (col + rectNum)]
                        + image[(rectSize - rectNum) * textureSize + col]
                        + image[(row + rectNum) * textureSize + col])
                    * 0.25f);
        }
        else if (row == textureSize - 1)
        {
            return (
                (
                    image[(row * textureSize) + (col - rectNum)]
                        + image[(row * textureSize) + (col + rectNum)]
                        + image[(row - rectNum) * textureSize + col]
                        + image[((0 + rectNum) * textureSize) + col])
                    * 0.25f);
        }
        else if (col == 0)
        {
            return (
                (
                    image[(row - rectNum) * textureSize + col]
                        + image[(row + rectNum) * textureSize + col]
                        + image[(row * textureSize) + (col + rectNum)]
                        + image[(row * textureSize) + (rectSize - rectNum)])
                    * 0.25f);
        }
        else if (col == textureSize - 1)
        {
            return (
                (
                    image[(row - rectNum) * textureSize + col]
                        + image[(row + rectNum) * textureSize + col]
                        + image[(row * textureSize) + (col - rectNum)]
                        + image[((row * textureSize)) + (0 + rectNum)])
                    * 0.25f);
        }
        else
        {
            return (
                (
                    image[(row - rectNum) * textureSize + col]
                        + image[(row + rectNum) * textureSize + col]
                        + image[row * textureSize + (col - rectNum)]
                        + image[row * textureSize + (col + rectNum)])
                    * 0.25f);
        }
    }

    /**
     * Averages the four corners of the square of half-size rectNum centred on (row, col); callers
     * must keep the centre at least rectNum away from every edge.
     */
    public float averageDiagonal(
        int row,
        int col,
        int rectNum,
        int textureSize,
        float[] image)
    {
        return (
            (
                image[(row - rectNum) * textureSize + col - rectNum]
                    + image[(row - rectNum) * textureSize + col + rectNum]
                    + image[(row + rectNum) * textureSize + col - rectNum]
                    + image[(row + rectNum) * textureSize + col + rectNum])
                * 0.25f);
    }

    public float[] fillFractal(
        int imageLength,
        int maxWidth,
        long randomSeed,
        float baseNoiseMagnitude,
        float roughness)
    {
        int rectSize = maxWidth;
        // The array must hold at least (maxWidth+1) squared values, since indices run up to
        // maxWidth*(maxWidth+1)+maxWidth.
        float[] image = new float[imageLength];
        // An odd width, or one that is not a power of 2, returns an all-zero array of imageLength.
        if (maxWidth % 2 != 0 || (maxWidth & (maxWidth - 1)) != 0)
        {
            DebugLog.warn(
                "FractalGenerator: Error in fill2DFractArray - The size is not a power of 2.");
            return image; //give em something empty
        }
        // Rows are one longer than maxWidth so that both opposite edges are stored; with maxWidth
        // 4 the grid is 5x5 and needs 25 floats.
        int rowLength = maxWidth + 1;
        random.setSeed(randomSeed);
        // Noise shrinks by a factor of 2^-roughness per pass; roughness 1 gives ratio 0.5, so the
        // first pass uses half of baseNoiseMagnitude, the next a quarter, and so on.
        float ratio = (float) Math.pow(2, -roughness);
        float scale = baseNoiseMagnitude * ratio;
        int rectNum = rectSize / 2;
        // Sets the four corners to zero; these are the fixed starting values the first diamond
        // step averages.
        image[0 * rowLength + rectSize] = 0;
        image[rectSize * rowLength + rectSize] = 0;
        image[rectSize * rowLength] = 0;
        image[0 * rowLength] = 0;
        boolean shouldContinue = true;
        while (shouldContinue)
        {
            // Diamond step: sets the centres of every square of side 2*rectNum. With maxWidth 4,
            // the first pass sets only (2,2), the mean of the four corners plus noise in
            // [-0.5,0.5)*scale.
            for (int row = rectNum; row < rectSize; row += rectNum + rectNum)
            {
                for (int col = rectNum; col < rectSize;
                    col += rectNum + rectNum)
                {
                    image[(row * rowLength) + col]
                        = (scale * (randomSymmetric(0.5f)))
                            + (averageDiagonal(
                                row, col, rectNum, rowLength, image));
                }
            }
            // alternates per row so every other row starts half a step in
            int shifted = 0;
            // Square step: sets the edge midpoints. With maxWidth 4, row 0 sets (0,2), whose two
            // vertical neighbours both resolve to (2,2) through wrapping; row 2 sets (2,0) from
            // (0,0), (4,0) and (2,2) counted twice.
            for (int row = 0; row < rectSize; row += rectNum)
            {
                if (shifted == 0)
                {
                    shifted = 1;
                }
                else
                {
                    shifted = 0;
                }
                for (int col = 0; col < rectSize; col += rectNum + rectNum)
                {
                    if ((shifted != 0) && (col == 0))
                    {
                        col += rectNum;
                    }
                    image[(row * rowLength) + col]
                        = (scale * (randomSymmetric(0.5f)))
                            + averageCross(row, col, rectNum, rowLength,
                                rectSize, image);
                    // Copies the first row and column onto the last so opposite edges match; the
                    // loops stop before rectSize, so those cells are written only here.
                    if (row == 0)
                    {
                        image[(rectSize * rowLength) + col]
                            = image[(row * rowLength) + col];
                    }
                    if (col == 0)
                    {
                        image[row * rowLength + rectSize] = image[(
                            row * rowLength) + col];
                    }
                }
            }
            scale *= ratio;
            // Halving ends the loop after log2(maxWidth) passes, for example two passes for 4.
            rectNum >>= 1;
            if (rectNum == 0)
            {
                shouldContinue = false;
            }
        }
        return image;
    } //fillFractal
}
