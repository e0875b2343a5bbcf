/*
 * Draws a textured quad centred on (centerX, centerY) that shows only while pulsing is on, tinted
 * by an oscillator. pulsatingStarted and pulsatingStopped toggle the flag that render checks.
 * setPulseColor stores the target tint, and render blends from white toward that tint by the
 * oscillator's current value.
 */
package muse.client.panel;

import muse.jni.dmgl.DmglWindow;
import muse.renderer.PulseEffect;
import muse.renderer.Renderer3;
import muse.renderer.TextureManager;
import muse.util.Oscillator;

class PulseSprite implements PulseEffect {
	Oscillator wave;
	boolean pulsing;
	float red,green,blue,alpha;
	int textureId;
	TextureManager textures;
	DmglWindow window;
	int centerX,centerY;
	int halfWidth,halfHeight;
	
	PulseSprite(TextureManager tm, Renderer3 renderer, 
			String texture, int centerX, int centerY, int halfWidth, int halfHeight) {
		wave = new Oscillator();
		this.textures = tm;
		this.window = renderer.getWindow();
		this.textureId = tm.lookupInt(texture,32);
		this.centerX = centerX;
		this.centerY = centerY;
		this.halfWidth = halfWidth;
		this.halfHeight = halfHeight;
	}
	
	public void pulsatingStarted() {
		pulsing = true;
	}

	public void pulsatingStopped() {
		pulsing = false;
	}

	public Oscillator getWave() {
		return wave;
	}

	public void setPulseColor(float r, float g, float b, float a) {
		red = r;
		green = g;
		blue = b;
		alpha = a;
	}

	public void render() {
		if(pulsing) {
			// Set blending / texturing state (GL_BLEND, GL_TEXTURE_2D)
			window.enable(3042);
			window.bindTexture(3553,textureId);

			float w = wave.getValue();			
			// Interpolates each channel from 1 toward the set colour. For example, with red=0.2
			// and w=0.5, r = 1+0.5*(0.2-1) = 0.6. At w=0 the sprite is white and fully
			// transparent, and at w=1 it shows the exact set colour.
			float r = 1.0F+w*(red-1.0F);
			float g = 1.0F+w*(green-1.0F);
			float b = 1.0F+w*(blue-1.0F);
			float a = w*alpha;
			window.color(r,g,b,a);

			// Two triangles (GL_TRIANGLES) forming the textured quad
			window.begin(4);
				// The six vertices form two triangles that share the diagonal from
				// (+halfWidth,-halfHeight) to (-halfWidth,+halfHeight). Texture coordinates map
				// the corners onto the whole 0..1 texture.
				window.texCoord(0,0);
				window.vertex(centerX-halfWidth,centerY-halfHeight,0);
				window.texCoord(1,0);
				window.vertex(centerX+halfWidth,centerY-halfHeight,0);
				window.texCoord(0,1);
				window.vertex(centerX-halfWidth,centerY+halfHeight,0);
				window.texCoord(1,0);
				window.vertex(centerX+halfWidth,centerY-halfHeight,0);
				window.texCoord(1,1);
				window.vertex(centerX+halfWidth,centerY+halfHeight,0);
				window.texCoord(0,1);
				window.vertex(centerX-halfWidth,centerY+halfHeight,0);
			window.end();

			// Restores opaque white so later geometry drawn through the same window is not tinted.
			window.color(1.0F,1.0F,1.0F,1.0F);
		}
	}

}
