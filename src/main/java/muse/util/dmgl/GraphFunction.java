package muse.util.dmgl;

/**
 * an interface for representing a function that can be graphed using graphing
 * or metering functionality.
 */
public interface GraphFunction
{

    /**
     * get the current values to graph based on the passed frame time
     *
     * @param time frame time in current time unit
     * @return an array of float values corresponding to the values used to
     * interpolate in metering classes.
     */
    public float[] getValues(long time);

    /**
     * get the current range of the function's y value; the range would
     * correspond to height for metering classes.
     *
     * @param time frame time in current time unit
     * @return an array of two float values describing the current range chosen
     * by the function.
     */
    public float[] getYRange(long time);

}
