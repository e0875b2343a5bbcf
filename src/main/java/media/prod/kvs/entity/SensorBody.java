/*
 * Sensor trap body that reuses the camera body's smash handling, with its own pair of texture
 * paths for the off texture.
 */
package media.prod.kvs.entity;

public class SensorBody extends SurveillanceCameraBody {
	
	/**
	 * Returned in place of the camera's paths, so a smashed sensor swaps these textures instead.
	 */
	private static final String texturePathBackslash2 = "house\\hs_trap_sensor_01.jpg";

	private static final String texturePathSlash2 = "house/hs_trap_sensor_02.jpg";

	protected String getOffTexturePathBackslash() 
	{
		return texturePathBackslash2;
	}

	protected String getOffTexturePath() 
	{
		return texturePathSlash2;
	}
	
}
