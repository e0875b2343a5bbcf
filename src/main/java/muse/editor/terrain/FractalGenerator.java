package muse.editor.terrain;

import java.util.Random;

import muse.util.DebugLog;

/**
 * CLASS: FractalGenerator
 * Provides methods for generating fractal terrain using the diamond-square algorithm
 */
class FractalGenerator 
{
    // Random number generator for terrain generation
    private Random random;

    /**
     * Constructor initializes the random number generator
     */
    public FractalGenerator()
    {
        // Unseeded here. generateFractal reseeds it, so the same seed gives the same terrain.
        this.random = new Random();
    }

    /**
     * Generate a random float in the specified range
     * @param min Minimum value
     * @param max Maximum value
     * @return Random float between min and max
     */
    public float randomRange(float min, float max)
    {
        // nextFloat is in [0, 1), so the result is in [min, max). randomRange(-0.5f, 0.5f) gives
        // values from -0.5 up to, but not including, 0.5.
        return (random.nextFloat() * (max - min)) + min;
    }

    /**
     * Generate a symmetric random value around zero
     * @param range Maximum absolute value for the random number
     * @return Random value in range [-range, range]
     */
    public float randomSymmetric(float range)
    {
        return randomRange(-range, range);
    }

    /**
     * Calculate the average of four neighboring terrain values
     * Implements wrapping to handle terrain edges
     * @param row Row position
     * @param col Column position
     * @param d Distance from center
     * @param s Row stride of the height map
     * @param n Index of the last row and column
     * @param array Height map array
     * @return Average value of neighboring points
     */
    public float averageNeighborsWrap(int row, int col, int d, int s, 
            int n, float[] array)
    {
        // Handle edge cases with different wrapping strategies
        if (row == 0)
        {
            // Row n mirrors row 0, so the wrapped neighbour skips that duplicate. For s=9, n=8,
            // d=2, row 0 uses rows 6 and 2.
            return (array[row * s + col - d] + 
                    array[row * s + col + d] + 
                    array[(n - d) * s + col] + 
                    array[(row + d) * s + col]) * 0.25f;
        }
        else if (row == s-1)
        {
            return (array[row * s + col - d] + 
                    array[row * s + col + d] + 
                    array[(row - d) * s + col] + 
                    array[(0 + d) * s + col]) * 0.25f;
        }

        // Same wrap for columns. Column n mirrors column 0, so col 0 reads column n-d and col s-1
        // reads column d.
        if (col == 0)
        {
            return (array[(row - d) * s + col] + 
                    array[(row + d) * s + col] + 
                    array[row * s + col + d] + 
                    array[row * s + n - d]) * 0.25f;
        }
        else if (col == s-1)
        {
            return (array[(row - d) * s + col] + 
                    array[(row + d) * s + col] + 
                    array[row * s + col - d] + 
                    array[row * s + 0 + d]) * 0.25f;
        }

        // Standard averaging for interior points
        return (array[(row - d) * s + col] + 
                array[(row + d) * s + col] + 
                array[row * s + col - d] + 
                array[row * s + col + d]) * 0.25f;
    }

    /**
     * Calculate the average of diagonal neighboring terrain values
     * @param row Row position
     * @param col Column position
     * @param d Distance from center
     * @param s Row stride of the height map
     * @param array Height map array
     * @return Average of diagonal points
     */
    public float averageDiagonals(int row, int col, int d, int s, 
            float[] array)
    {
        // No wrapping here. It needs d <= row, col <= s-1-d, which holds for the square centres
        // the diamond step passes.
        return (array[(row - d) * s + col - d] + 
                array[(row - d) * s + col + d] + 
                array[(row + d) * s + col - d] + 
                array[(row + d) * s + col + d]) * 0.25f;
    }

    /**
     * Size check used before generating a fractal.
     * All 32 bits are examined, so only numbers with exactly one set bit pass.
     * @param k Number to check
     * @return true if exactly one bit of k is set
     */
    public boolean isPowerOfTwo(int k)
    {
        // The set bits of all 32 are counted. 8 passes; 6, 0 and 7 fail.
        return Integer.bitCount(k) == 1;
    }

    /**
     * Generate a fractal terrain using the diamond-square algorithm
     * @param n Length of the height array
     * @param s Size of one side of the terrain grid
     * @param seed Seed for random number generation
     * @param h Initial height range
     * @param r Roughness factor
     * @return Generated fractal terrain array
     */
    public float [] generateFractal(int n, int s, long seed, 
            float h, float r)
    {
        // Initialize height array
        float[] a = new float[n];

        // Validate input - must be power of 2
        if (!isPowerOfTwo(s) || s == 1)
        {
            // A rejected size still returns a zeroed array of length n.
            DebugLog.debugObjectMessage(this, "fill2DFractArray", 
                    " The size is not a power of 2.");
            return a;
        }

        // Adjust array size to account for boundary
        s = s + 1; 

        // s has already gained the extra border row. A side of 8 gives s=9 and d=4, and the caller
        // must pass n of at least 81.
        int d = s / 2;
        boolean stillGoing = true;

        // Seed the random number generator
        this.random.setSeed(seed);

        // Calculate scaling factor for height
        float scale = (float)Math.pow(2, -r);
        // scale = 2^-r; r=1 gives 0.5. The first pass already uses h*scale, and each later pass
        // halves the noise again.
        h *= scale;

        // Initialize corner points
        a[0 * s + s - 1] = 0; 
        // The four corners are pinned to 0; every other value comes from them plus noise.
        a[(s-1) * s + s - 1] = 0; 
        a[(s-1) * s + 0] = 0; 
        a[0 * s + 0] = 0;  

        // Diamond-Square algorithm
        while (stillGoing)
        {
            // Diamond step - calculate points for each square
            for (int y = d; y < s-1; y += (d+d))
            {
                // Sets the centre of each 2d-wide square from its four corners.
                for (int x = d; x < s-1; x += (d+d))
                {
                    a[y * s + x] = h * randomSymmetric(0.5f) + 
                            averageDiagonals(y, x, d, s, a);
                }
            }

            // Square step - calculate points along square edges
            boolean offset = false;
            // offset flips before each row, so rows y=0, 2d, and so on start at x=d, and rows y=d,
            // 3d start at x=0. For s=9, d=4: y=0 sets x=4, and y=4 sets x=0.
            for (int y = 0; y < s-1; y += d)
            {
                // Alternate between even and odd rows/columns
                if (!offset)
                {
                    offset = true;
                }
                else
                {
                    offset = false;
                }

                // Calculate points along the current line
                for (int x = 0; x < s-1; x += (d+d))
                {
                    if (offset)
                    {
                        if (x == 0)
                        {
                            x += d;
                        }
                    }

                    // Passes s-1 as n so the edge neighbours wrap around the grid.
                    a[y * s + x] = h * randomSymmetric(0.5f) + 
                            averageNeighborsWrap(y, x, d, s, s-1, a);

                    // Handle boundary conditions
                    if (y == 0)
                    {
                        // Row 0 is copied into the last row, so the top and bottom edges match.
                        a[(s-1) * s + x] = a[y * s + x];
                    }
                    
                    if (x == 0)
                    {
                        // Column 0 is copied into the last column, so the left and right edges
                        // match.
                        a[y * s + s-1] = a[y * s + x];
                    }
                }
            }

            // Scale down for next iteration
            h *= scale;
            // For s=9, the passes run with d = 4, 2, 1; reaching 0 ends the loop.
            d = d >> 1;

            // Stop when resolution is reached
            if (d == 0)
            {
                stillGoing = false;
            }
        }

        return a;
    }
}
