package muse.editor.skin;

import java.awt.Color;

import muse.util.character.Skin;

/**
 * Interface used by the skin viewer's manipulation widgets and display
 * panel to communicate with one another.
 *
 */
public interface SkinViewerListener
{


	////////////////////////////////////////////////////////////////////////////////////////////////
	// BUTTON ACTIONS //////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	
	/**
	 * Stop the animation.
	 */
	public void stopped();
	
	
	
	/**
	 * Start the animation.
	 */
	public void started();
	
	
	
	/**
	 * Close all resources and free memory.
	 */
	public void closeAll();


	////////////////////////////////////////////////////////////////////////////////////////////////
	// DISPLAY FLAGS ///////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Display the current frame and level of detail.
	 * 
	 * @param frame
	 * 		integer containing the current frame number.
	 * @param lod
	 * 		level of detail flag.
	 */
	public void frameDisplayed(int frame, boolean lod);
	

	
	/**
	 * Display the current frame rate in frames per second.
	 * 
	 * @param current
	 * 		FPS of the current frame.
	 * @param avg
	 * 		average FPS for the current skin and camera view.
	 */
	void showFPS(float current, float avg);



	/**
	 * Show the distance to the skin.
	 * 
	 * @param distance
	 * 		float containing the distance.
	 */
	void showDistance(float distance);



	/**
	 * Display the face name under the mouse.
	 * 
	 * @param s
	 * 		name of face which the mouse is pointing to
	 */
	public void showMouseTarget(String s);
	


	////////////////////////////////////////////////////////////////////////////////////////////////
	// MOUSE FUNCTIONS /////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	
	/**
	 * Set the mouse rotation mode.
	 * 
	 * @param mode
	 * 		mouse rotation mode to set.
	 */
	public void setMouseMode(int mode);
	
	
	
	/**
	 * Set the mouse target.
	 * 
	 * @param mode
	 * 		mouse mode.
	 */
	public void setMouseTarget(int mode);


	////////////////////////////////////////////////////////////////////////////////////////////////
	// LOD FUNCTIONS ///////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Refresh the LOD indicator.
	 */
	public void refreshLODIndicator();


	////////////////////////////////////////////////////////////////////////////////////////////////
	// TOGGLE FUNCTIONS ////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Enable the wireframe display.
	 * 
	 * @param b
	 * 		boolean indicating whether wireframe should be displayed.
	 */
	public void wireframeEnabled(boolean b);


	/**
	 * Enable the texture display.
	 * 
	 * @param b
	 * 		boolean indicating whether texture should be displayed.
	 */
	public void textureEnabled(boolean b);


	/**
	 * Enable the floor.
	 * 
	 * @param b
	 * 		boolean indicating whether floor should be displayed.
	 */
	public void floorEnabled(boolean b);


	/**
	 * Enable the reflection panel.
	 * 
	 * @param b
	 * 		boolean indicating whether reflection should be displayed.
	 */
	public void reflectionEnabled(boolean b);


	/**
	 * Enable the bounding box.
	 * 
	 * @param b
	 * 		boolean indicating whether bounding box panel should be displayed.
	 */
	public void boundingboxEnabled(boolean b);


	/**
	 * Enable the bounding cylinder.
	 * 
	 * @param b
	 * 		boolean indicating whether bounding cylinder panel should be displayed.
	 */
	public void boundingcylEnabled(boolean b);


	/**
	 * Enable the bounding sphere.
	 * 
	 * @param b
	 * 		boolean indicating whether bounding sphere panel should be displayed.
	 */
	public void boundingsphEnabled(boolean b);


	/**
	 * Enable the guides.
	 * 
	 * @param b
	 * 		boolean indicating whether guides should be displayed.
	 */
	public void guidesEnabled(boolean b);


	/**
	 * Enable the frame rate box.
	 * 
	 * @param b
	 * 		boolean indicating whether frame rate box should be displayed.
	 */
	public void fpsEnabled(boolean b);


	/**
	 * Show eye level.
	 * 
	 * @param b
	 * 		boolean indicating whether eye level should be displayed.
	 */
	public void eyeLevelEnabled(boolean b);


	/**
	 * Inform the validator the skin is bound.
	 */
	public void skinBound();


	////////////////////////////////////////////////////////////////////////////////////////////////
	// SETTINGS FUNCTIONS //////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Return whether faces are mixed with the neutral face.
	 * 
	 * @return true if mixing with the neutral face is enabled.
	 */
	public boolean mixNeutral();


	/**
	 * Return whether or not the skin can currently be moved around.
	 * 
	 * @return true
	 * 		if the skin can be moved, false otherwise.
	 */
	public boolean canMove();


	/**
	 * Return the current skin in the skin viewer.
	 * 
	 * @return skin currently being viewed.
	 */
	public Skin getSkin();


	/**
	 * Get the rotation X value.
	 * 
	 * @return float representing the rotation X.
	 */
	public float getRotX();


	/**
	 * Get the rotation Y value.
	 * 
	 * @return float representing the rotation Y.
	 */
	public float getRotY();


	/**
	 * Get the rotation Z value.
	 * 
	 * @return float representing the rotation Z.
	 */
	public float getRotZ();


	/**
	 * Get the translation X value.
	 * 
	 * @return float representing the translation X.
	 */
	public float getTransX();


	/**
	 * Get the translation Y value.
	 * 
	 * @return float representing the translation Y.
	 */
	public float getTransY();


	/**
	 * Get the translation Z value.
	 * 
	 * @return float representing the translation Z.
	 */
	public float getTransZ();


	/**
	 * Get the scale value.
	 * 
	 * @return float representing the scale.
	 */
	public float getScale();


	/**
	 * Get the color of the floor.
	 * 
	 * @return Color of the floor.
	 */
	public Color getFloorColor();



	/**
	 * Get the scene background color.
	 * 
	 * @return
	 * 		Color to set as background.
	 */
	public Color getBackgroundColor();



	/**
	 * Get the current animation FPS for the selected sample animation.
	 * 
	 * @return integer representing the current animation FPS.
	 */
	public int getAnimFPS();


	////////////////////////////////////////////////////////////////////////////////////////////////
	// CONTACT POINTS //////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Return the skin referenced by the keypoint with the given index.
	 */
	public Skin getContactSkin(int index);

	/**
	 * Return the point referenced by the keypoint with the given index.
	 */
	public int getContactSkinPoint(int index);

	/**
	 * Apply rotation values to the contact point.
	 * 
	 * @param axisDev
	 * 		array of floats containing the axis rotations.
	 */
	public void applyContactPointRotation(float[] axisDev);

	
	/**
	 * Apply translation values to the contact point.
	 * 
	 * @param axisDev
	 * 		array of floats containing the axis translations.
	 */
	public void applyContactPointTranslation(float[] axisDev);

	
	/**
	 * Set the current axis.
	 * 
	 * @param axis
	 * 		axis to set.
	 */
	public void setAxis(int axis);
	

	////////////////////////////////////////////////////////////////////////////////////////////////
	// LOD FUNCTIONS ///////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Refresh the current LOD if the view needs recalculation.
	 */
	public void recalcLOD();


	////////////////////////////////////////////////////////////////////////////////////////////////
	// CONTACT POINTS //////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Get the selected keypoint in the keypoint display panel.
	 * 
	 * @return selected keypoint.
	 */
	public int getSelectedContactPoint();
	
	
	/**
	 * Return if the texture panel is currently selected.
	 * @return
	 * 		true if texture panel is selected, false otherwise.
	 */
	public boolean isTexturePanelSelected();
	

}
