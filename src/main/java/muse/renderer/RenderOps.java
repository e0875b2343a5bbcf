package muse.renderer;

/**
 * Time, duration, UV offset and color setters, plus a reset.
 */
public interface RenderOps {
	/** Sets the start time. */
	void setTime( long time );
	
	/** Sets the duration. */
	void setDuration( long duration );
	
	/** Sets the offset. */
	void setOffset( float u, float v );
	
	/** Sets the color. */
	void setColor( float[] rgb );
	
	/** Resets the state. */
	void reset();
}
