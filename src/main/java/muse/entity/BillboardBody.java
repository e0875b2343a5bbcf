/*
 * Client-side animated billboard that turns property changes into fields and draws nothing itself;
 * the getters expose frame, textures, sizes and offset. processPropertyChange stores size, timing,
 * frame count, offset and flare size, and marks textures dirty when length, texture or
 * flareTexture change. The next update() then rebinds one texture per frame plus the flare
 * texture. Frame textures are named by putting the frame index before the texture's extension.
 * updateCurrentFrame steps currentFrame by elapsed raw time, either looping or ping-ponging, and
 * the soundname property drives a looping sound.
 */
package muse.entity;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.util.TimeKeeper;

/**
 * An animated, transparent billboard with an optional flare texture
 * and a looping sound.
 */

public class BillboardBody extends EntityBody {
	
	/**
	 * Holds half of the width property; both processPropertyChange and setAnimationWidth divide by
	 * two.
	 */
	private int animationWidth;
	private int animationHeight;
	private int frameCount;
	private int[] textureArray;
	private int currentFrame	=	0;	
	private boolean active;
	private boolean pingPong;
	private boolean forward = true;
	private long lastFrameTime;
	private long currentTime;
	private	long	frameDuration;
	/**
	 * Sound handle; initialize binds it from soundname, and a later soundname change replaces it.
	 */
	int soundbind = -7;
	/**
	 * Set by length, texture or flareTexture changes and cleared by update after reloading.
	 */
	private boolean textureDirty = false;
	/**
	 * Filled in place by the offset property, so getOffset always hands out this same
	 * three-element array.
	 */
	private int[] offset = new int[3];
	private int flareTextureBind;
	private int flareSize;


	public void initialize() {
		super.initialize();
					
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
		
		getProperty("width").setCallback(this);
		getProperty("width").forceCallback();

		getProperty("height").setCallback(this);
		getProperty("height").forceCallback();

		getProperty("pingpong").setCallback(this);
		getProperty("pingpong").forceCallback();
		
		getProperty("fps").setCallback(this);
		getProperty("fps").forceCallback();

		getProperty("soundname").setCallback(this);

		getProperty("length").setCallback(this);
		getProperty("length").forceCallback();
		
		getProperty("texture").setCallback(this);
		
		getProperty("offset").setCallback(this);
		getProperty("offset").forceCallback();
		
		getProperty("flareTexture").setCallback(this);
		
		getProperty("flareSize").setCallback(this);
		getProperty("flareSize").forceCallback();
		
		// soundname only has a callback above, so the sound is bound here once.
		soundbind = addSound(getPropertyString("soundname").trim());
		
		setTransparent(true);		

	}

	public void update(long time) {
		super.update(time);		
		
		// Deferring the reload to the update tick means several texture-related changes before one
		// tick cause a single rebind.
		if(textureDirty) {
			loadTextures();
			textureDirty = false;
		}		
	}
	
	
	private void loadTextures() {
	
		String textureBase = getPropertyString("texture");

		// find extension
		int dotAt = textureBase.lastIndexOf('.');
		
		// Without a dot no frame textures are bound and textureArray keeps its previous value.
		// Example: "animations/flame/flame.jpg" with length 3 binds animations/flame/flame0.jpg,
		// flame1.jpg and flame2.jpg.
		if(dotAt != -1) {
			String extension = textureBase.substring(dotAt);
			String textureName = textureBase.substring(0,dotAt);
						
			textureArray = new int[frameCount];
			for(int i = 0; i < frameCount; i++) {
				String textureFile = textureName + i + extension;
				textureArray[i] = theLocale.bindTexture(textureFile);
			}
		}
				
		// now the flare texture
		String flareName = getPropertyString("flareTexture");
		// An empty flareTexture leaves the flare bind at 0.
		if(flareName.length() > 0) {
			flareTextureBind = theLocale.bindTexture(flareName);
		} else {
			flareTextureBind = 0;
		}
		
	}

	protected void processPropertyChange(Property property, String value) {
		String name = property.getName();

		if(name.equals("active")) {
			active = ((Boolean)property.getBoolean(this)).booleanValue();
		} else if(name.equals("width")) {
			animationWidth = ((Integer)property.getInt(this)).intValue() / 2;
		} else if(name.equals("height")) {
			animationHeight = ((Integer)property.getInt(this)).intValue();
		} else if(name.equals("flareSize")) {
			flareSize = ((Integer)property.getInt(this)).intValue() / 2;
		} else if(name.equals("pingpong")) {
			pingPong = ((Boolean)property.getBoolean(this)).booleanValue();
		} else if(name.equals("fps")) {
			int fps = ((Integer)property.getInt(this)).intValue();
			// frameDuration is in milliseconds with integer division: fps 12 gives 83, and fps of
			// zero or less falls back to 1000.
			if(fps > 0)
				frameDuration = 1000/fps;
			else
				frameDuration = 1000;
		} else if(name.startsWith("soundname")) {
			// Replaces the bound sound and starts it looping at once.
			removeSound(soundbind);
			soundbind = addSound((property.getString(this)).trim());
			theLocale.playSoundLoop(soundbind, true);						
		} else if(name.equals("length")) {
			frameCount = ((Integer)property.getInt(this)).intValue();
			// A new frame count needs a new texture array of that size.
			textureDirty = true;
		} else if(name.equals("texture")) {
			textureDirty = true;
		} else if(name.equals("flareTexture")) {
			textureDirty = true;
		} else if(name.equals("offset")) {
		
			property.getIntArray(this, offset);
			
		}
				
		super.processPropertyChange(property, value);
		
	}
	public void processEntityEvent(Event event) {
		switch (event.type) {
			case Event.CONTROL:
				switch (((ControlEvent)event).primary) {
					// Only primary value 2 restarts the sound loop; other control events do
					// nothing here.
					case 2:
					theLocale.playSoundLoop(soundbind, true);
				}
				break;
				
			default:
				break;
		}
		

		super.processEntityEvent(event);
	}
	
	/**
	*	Always visible.
	*
	*/
		
	public final boolean isVisible() {
		return true;
	}

	
	public int[] getTextureArray() {
		return textureArray;
	}
	
	public int getFlareTextureBind() {
		return flareTextureBind;
	}	
	
	public	int	getFlareSize() {
		return flareSize;
	}		
	
	public	int[]	getOffset() {
		return	offset;
	}
	
	public void updateCurrentFrame() {
		currentTime = TimeKeeper.getRawTime();
		// The frame advances at most once per call, however much time has passed.
		if (currentTime-lastFrameTime > frameDuration) {
			lastFrameTime = currentTime;		
		
			if (pingPong) {
				if(forward) {
					currentFrame++;
					
					if(currentFrame >= frameCount) {
						forward = false;
						// With frameCount 4 the frames run 0,1,2,3,2,1,0,1...; max keeps a
						// one-frame animation at 0.
						currentFrame = Math.max(frameCount - 2, 0);
					}
				} else {
					currentFrame--;
					
					if(currentFrame <= 0) {
						currentFrame = 0;
						forward = true;
					}
				}
			} else {
				currentFrame++;
				if(currentFrame >= frameCount) {
					// A frameCount of 0 or 1 keeps the frame at 0.
					currentFrame = 0;
				}
			}
		}
	}
	
	public int getCurrentFrame() {
		return currentFrame;
	}

	public boolean isActive() {
		return active;
	}
	
	public boolean isPingPong() {
		return pingPong;
	}

	public int getAnimationWidth() {
		return animationWidth;
	}
	
	public int getAnimationHeight() {
		return animationHeight;
	}
	
	/**
	 * Halves the width the same way the width property does.
	 */
	void setAnimationWidth(int width) {
		this.animationWidth = width/2;
	}

	void setAnimationHeight(int height) {
		this.animationHeight = height;
	}
	
}
