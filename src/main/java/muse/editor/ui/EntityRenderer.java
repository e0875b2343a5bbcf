/*
 * Draws one editor entity at a time through a JoglCanvas. renderEntity reads the entity's bounding
 * box, rotation and position into reusable arrays and sets the selected or default color. It then
 * pushes a matrix, applies the translation and rotations, binds the skin on first use through the
 * TextureManager, sets wireframe and texturing state, and hands the skin to drawSkin. Entities of
 * type 8 or of class LaserCutterMind with an active property also get an additive beam from
 * drawBillboard before the matrix is popped. The scratch arrays are overwritten on every call, so
 * each call must finish before the next one reads them.
 */
package muse.editor.ui;

import java.util.Hashtable;

import jogl.JoglCanvas;

import muse.entity.Entity;
import muse.entity.LaserCutterMind;
import muse.entity.SystemInterface;
import muse.texture.GlContext;
import muse.util.DebugLog;
import muse.util.character.BoneSkin;
import muse.util.character.ShapeSkin;
import muse.util.character.Skin;
import muse.util.character.StaticSkin;

/**
 * <p>Renders entity.
 */
public class EntityRenderer
{

	private JoglCanvas canvas;
	private TextureManager textureManager;
	private SkinManager2 scene;

	private int[] boundingBox = new int[3];
	private int[] halfBox = new int[3];
	private float[] rotation = new float[3];
	private float[] position = new float[3];

	/**
	 * Codes compared with Skin.getType() in drawSkin; a skin that reports any other code is bound
	 * but never drawn.
	 */
	private static final int STATIC_SKIN_TYPE = 0;
	private static final int SHAPE_SKIN_TYPE = 1;
	private static final int BONE_SKIN_TYPE = 2;

	private static final float HALF_PI = (float) (Math.PI / 2.0f);

	private static final float RAD_TO_DEG = 57.295776f;
	private static final float DEG_TO_RAD = (float) (Math.PI / 180.0f);

	//Array indices
	private int INDEX_X = 0;
	private int INDEX_Y = 1;
	private int INDEX_Z = 2;
	private int INDEX_W = 3;

	/**
	 * RGBA values passed to canvas.color. Under TextureManager's GL_MODULATE texture environment
	 * they also tint textured skins: white shows textures unchanged, and the grey default halves
	 * each channel.
	 */
	private float[] selectedColor = {1.0f, 1.0f, 1.0f, 1.0f};
	private float[] defaultColor = {0.5f, 0.5f, 0.5f, 1.0f};

	private Hashtable skinCache = new Hashtable();
	private Hashtable cache = new Hashtable();

	public EntityRenderer(JoglCanvas canvas,
		TextureManager textureManager, SkinManager2 scene)
	{
		this.canvas = canvas;
		this.textureManager = textureManager;
		this.scene = scene;
	}

	/**
	 * Copies the first four components instead of keeping the caller's array, so later changes to
	 * that array do not affect rendering; an array shorter than four throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setSelectedColor(float[] color)
	{
		selectedColor[INDEX_X] = color[INDEX_X];
		selectedColor[INDEX_Y] = color[INDEX_Y];
		selectedColor[INDEX_Z] = color[INDEX_Z];
		selectedColor[INDEX_W] = color[INDEX_W];
	}

	public void setDefaultColor(float[] color)
	{
		defaultColor[INDEX_X] = color[INDEX_X];
		defaultColor[INDEX_Y] = color[INDEX_Y];
		defaultColor[INDEX_Z] = color[INDEX_Z];
		defaultColor[INDEX_W] = color[INDEX_W];
	}

	public void renderEntity(Entity entity, boolean selected, boolean textured, boolean filled)
	{
		if( entity == null )
		{
			return;
		}

		entity.getBoundingBox(boundingBox);
		entity.getRotation(rotation);
		entity.getPosition(position);

		//Color

		if( selected )
		{
			canvas.color(selectedColor[INDEX_X], selectedColor[INDEX_Y],
				selectedColor[INDEX_Z], selectedColor[INDEX_W]);

		}
		else
		{
			canvas.color(defaultColor[INDEX_X], defaultColor[INDEX_Y],
				defaultColor[INDEX_Z], defaultColor[INDEX_W]);
		}

		//Apply transformations
		canvas.pushMatrix();
		// The transforms compose onto the pushed matrix, so vertices are turned by roll first,
		// then pitch, then heading, and only then moved to the entity position; reordering these
		// calls changes which axis each angle turns around.
		canvas.translate(position[0], position[1], position[2]);
		canvas.rotate(rotation[1], 0.0f, 1.0f, 0.0f); //heading
		canvas.rotate(rotation[0], 1.0f, 0.0f, 0.0f); //pitch
		canvas.rotate(rotation[2], 0.0f, 0.0f, 1.0f); //roll

		Skin skin = entity.getSkin();

		if( skin != null )
		{
			// Binding runs once per skin because isBound skips it on later frames, and
			// entity.skinBound is called only when a bind actually ran.
			if ( ! skin.isBound() )
			{
				skin.bind((GlContext) canvas, textureManager, false);
				entity.skinBound(skin);
			}
		}
		else
		{
			DebugLog.debugPrint("Null skin");
		}

		if( !filled )
		{
			canvas.polygonMode(JoglCanvas.GL_FRONT_AND_BACK, JoglCanvas.GL_LINE);
		}

		//Texture maps (GL_TEXTURE_2D)
		if( textured)
		{
			canvas.enable(JoglCanvas.GL_TEXTURE_2D);
		}
		else
		{
			canvas.disable(JoglCanvas.GL_TEXTURE_2D);
		}

		if (skin != null && skin.getCore() != null)
			drawSkin(skin);

		// Visual representation of the laser-beam inside the laser-cutter.
		if (entity.isType(8) ||
			entity instanceof LaserCutterMind)
		{
			// The beam is drawn only while the active property is true. The texture name resolves
			// to a GL id through lookupIndex, which gives 0 if even the placeholder fails, and the
			// color property is read into colorBuffer.
			if (SystemInterface.getInstance().getPropertyBool(entity, "active"))
			{
				int index = textureManager.lookupIndex(SystemInterface.getInstance().getPropertyString(entity, "texture"));
				int length = SystemInterface.getInstance().getPropertyInt(entity, "length");
				SystemInterface.getInstance().getProperty(entity, "color").getFloatArray(entity, colorBuffer);

				drawBillboard(index, length, colorBuffer, 1);
			}
		}
		canvas.popMatrix();

	}


	public void drawSkin(Skin skin)
	{
		// Cut-out skins turn off face culling so both sides of their faces show, and drop
		// fragments whose alpha is 0.5 or less; the restore below always re-enables culling.
		if( skin.useAlphaTest() )
		{
			canvas.disable(JoglCanvas.GL_CULL_FACE);
			canvas.enable(JoglCanvas.GL_ALPHA_TEST);
			canvas.alphaFunc(JoglCanvas.GL_GREATER, 0.5f);
		}

		switch( skin.getType() )
		{

		case STATIC_SKIN_TYPE:
			((StaticSkin) skin).draw((GlContext) canvas);
			break;

		case SHAPE_SKIN_TYPE:
			ShapeSkin s1 = ((ShapeSkin) skin);
			s1.computeVertices((GlContext) canvas, 0L, false, false);
			s1.draw((GlContext) canvas);
			break;

		case BONE_SKIN_TYPE:
			BoneSkin s2 = (BoneSkin) skin;
			s2.computeVertices((GlContext) canvas, 0L, false, false);
			s2.draw((GlContext) canvas);
			break;

		}

		if( skin.useAlphaTest() )
		{
			canvas.enable(JoglCanvas.GL_CULL_FACE);
			canvas.disable(JoglCanvas.GL_ALPHA_TEST);
		}
	}


	private float[] colorBuffer = { 0.0f, 1.0f, 0.0f };


    private void drawBillboard(int texture, int length, float color[], int textSize)
    {
		// Texture repeat count along the beam, one tile per 128 units: length 256 gives aR 2, so
		// the image repeats twice under TextureManager's GL_REPEAT wrapping.
		float aR = length / 128.0f;

		// GL_CULL_FACE, GL_BLEND, additive blending (GL_ONE, GL_ONE)
		canvas.disable(JoglCanvas.GL_CULL_FACE);
		canvas.enable(JoglCanvas.GL_BLEND);
		// Additive blending adds the beam color to what is already drawn, so the two quads
		// brighten where they overlap and their draw order does not matter.
		canvas.blendFunc(JoglCanvas.GL_ONE, JoglCanvas.GL_ONE);

		canvas.color(color[0], color[1], color[2]);

		canvas.bindTexture(JoglCanvas.GL_TEXTURE_2D, texture);

		// Two quads run from z 0 to length, each made of two triangles. The first lies in the
		// plane x = 0 and the second in y = 0, crossed so the beam keeps visible width when seen
		// edge-on to either one.
		canvas.begin(JoglCanvas.GL_TRIANGLES);

		canvas.texCoord(0,0);
		canvas.vertex(0,-textSize,0);

		canvas.texCoord(aR,0);
		canvas.vertex(0,-textSize,length);

		canvas.texCoord(0,1);
		canvas.vertex(0,textSize,0);

		canvas.texCoord(aR,0);
		canvas.vertex(0,-textSize,length);

		canvas.texCoord(aR,1);
		canvas.vertex(0,textSize,length);

		canvas.texCoord(0,1);
		canvas.vertex(0,textSize,0);

		canvas.texCoord(0,0);
		canvas.vertex(textSize,0,0);

		canvas.texCoord(aR,0);
		canvas.vertex(textSize,0,length);

		canvas.texCoord(aR,1);
		canvas.vertex(-textSize,0,length);

		canvas.texCoord(0,0);
		canvas.vertex(textSize,0,0);

		canvas.texCoord(aR,1);
		canvas.vertex(-textSize,0,length);

		canvas.texCoord(0,1);
		canvas.vertex(-textSize,0,0);

		canvas.end();

		canvas.color(1.0f,1.0f,1.0f);

		canvas.blendFunc(JoglCanvas.GL_SRC_ALPHA, JoglCanvas.GL_ONE_MINUS_SRC_ALPHA);
		canvas.enable(JoglCanvas.GL_CULL_FACE);
    }



	/**
	 * Emits the eight corners of the entity's box as points around its origin. Halving uses
	 * integer division, so a box of {5, 4, 3} puts corners at ±2, ±2, ±1. Unlike renderEntity, the
	 * translation and rotations go onto the current matrix with no push or pop, so they stay in
	 * effect after return.
	 */
	void drawBoundingBox(Entity entity, float heightInterpolation)
	{
		entity.getBoundingBox(boundingBox);

		halfBox[0] = boundingBox[0] / 2;
		halfBox[1] = boundingBox[1] / 2;
		halfBox[2] = boundingBox[2] / 2;

		entity.getRotation(rotation);
		entity.getPosition(position);

		canvas.translate(position[0], position[1], position[2]);
		canvas.rotate(rotation[1], 0.0f, 1.0f, 0.0f); //heading
		canvas.rotate(rotation[0], 1.0f, 0.0f, 0.0f); //pitch
		canvas.rotate(rotation[2], 0.0f, 0.0f, 1.0f); //roll

		canvas.passThrough(heightInterpolation);

		canvas.begin(JoglCanvas.GL_POINTS);

		canvas.vertex(-halfBox[0], -halfBox[1], -halfBox[2]);
		canvas.vertex(-halfBox[0], halfBox[1], -halfBox[2]);
		canvas.vertex(halfBox[0], halfBox[1], -halfBox[2]);
		canvas.vertex(halfBox[0], -halfBox[1], -halfBox[2]);

		canvas.vertex(-halfBox[0], -halfBox[1], halfBox[2]);
		canvas.vertex(halfBox[0], -halfBox[1], halfBox[2]);
		canvas.vertex(halfBox[0], halfBox[1], halfBox[2]);
		canvas.vertex(-halfBox[0], halfBox[1], halfBox[2]);

		canvas.end();

	}
}
