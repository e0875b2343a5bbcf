package media.prod.kvs.combat;

import java.util.Random;

import media.prod.kvs.combat.projectile.KVSProjectile;

import muse.client.combat.CombatManager;
import muse.jni.dmgl.DmglWindow;
import muse.renderer.Renderer3;
import muse.renderer.SkinRenderer;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.character.AnimatedSkin;
import muse.util.character.Skin;
import muse.util.pool.SpatialState;

/**
 * Client side loading of textures and rendering of Projectiles.
 * (Encapsulates the viewer part of the MVC architecture for
 * Projectiles)
 */
public class ProjectileRenderer
{
	/**
	 * Window to draw to.
	 */
	private DmglWindow window;
	/**
	 * Combat client to load textures from.
	 */
	private CombatManager combatClient;

	/**
	 * Number of small wasteball scorch textures
	 */
	public static final int NUM_WASTEBALL_SMALL_SCORCH = 3;
	/**
	 * Number of large wasteball scorch textures
	 */
	public static final int NUM_WASTEBALL_BIG_SCORCH = 3;
	/**
	 * Number of wasteball vial scorch textures
	 */
	public static final int NUM_WASTEBALL_VIAL_SCORCH = 3;
	/**
	 * Textures for small wasteball hits.
	 */
	private int[] smallScorchTextures = new int[NUM_WASTEBALL_SMALL_SCORCH];
	/**
	 * Textures for big wasteball hits.
	 */
	private int[] bigScorchTextures = new int[NUM_WASTEBALL_BIG_SCORCH];
	/**
	 * Textures for wasteball vial hits.
	 */
	private int[] vialScorchTextures = new int[NUM_WASTEBALL_VIAL_SCORCH];
	/**
	 * Randomly picks which wasteball scorch to use.
	 */
	private Random random = new Random();
	/**
	 * Decal texture.
	 */
	int decalTexture = -1;
	/**
	 * Textures for projectile blob billboard frames.
	 */
	int[] blobTextures = new int[5];
	/**
	 * Whether KVSProjectile pyramids should be drawn when an error occurs.
	 */
	private boolean drawPyramids = false;
	/**
	 * Current system time to keep looks consistent through each frame.
	 */
	private long currentTime = 0;

	/**
	 * Constructor of a ProjectileRenderer.
	 *
	 * @param window DmglWindow object that should be drawn into.
	 * @param combatClient Combat System Client that will be used to load textures and other data.
	 */
	ProjectileRenderer(DmglWindow window, CombatManager combatClient)
	{
		this.window = window;
		this.combatClient = combatClient;
	}

	/**
	 * Load textures used in flare and scorch rendering.
	 */
	void loadTextures()
	{
		// -1 is this class's "no texture" value, and getScorchTexture also returns it for unknown
		// types; every slot starts at -1 before its load.
		for (int i = 0; i < NUM_WASTEBALL_SMALL_SCORCH; i++)
			smallScorchTextures[i] = -1;
		smallScorchTextures[0] =
			combatClient.getRenderer()
				.lookupInt("wasteball/wb_b_wall_hit_blob_01.png", 48);
		smallScorchTextures[1] =
			combatClient.getRenderer()
				.lookupInt("wasteball/wb_b_wall_hit_blob_02.png", 48);
		smallScorchTextures[2] =
			combatClient.getRenderer()
				.lookupInt("wasteball/wb_b_wall_hit_blob_03.png", 48);

		for (int i = 0; i < NUM_WASTEBALL_BIG_SCORCH; i++)
			bigScorchTextures[i] = -1;
		bigScorchTextures[0] =
			combatClient.getRenderer()
				.lookupInt("wasteball/wb_b_wall_hit_blob_01.png", 48);
		bigScorchTextures[1] =
			combatClient.getRenderer()
				.lookupInt("wasteball/wb_b_wall_hit_blob_02.png", 48);
		bigScorchTextures[2] =
			combatClient.getRenderer()
				.lookupInt("wasteball/wb_b_wall_hit_blob_03.png", 48);

		// The vial set uses the _04 to _06 blobs, while the small and big sets share the _01 to
		// _03 blobs.
		for (int i = 0; i < NUM_WASTEBALL_VIAL_SCORCH; i++)
			vialScorchTextures[i] = -1;
		vialScorchTextures[0] =
			combatClient.getRenderer()
				.lookupInt("wasteball/wb_b_wall_hit_blob_04.png", 48);
		vialScorchTextures[1] =
			combatClient.getRenderer()
				.lookupInt("wasteball/wb_b_wall_hit_blob_05.png", 48);
		vialScorchTextures[2] =
			combatClient.getRenderer()
				.lookupInt("wasteball/wb_b_wall_hit_blob_06.png", 48);

		decalTexture = combatClient.getRenderer().lookupInt("wasteball/wb_b_wall_hit_blob_01.png", 48);
	}

	/**
	 * Render the KVSProjectile.
	 * If the display list or skin for the KVSProjectile is not available
	 * then a simple pyramid is rendered as a hit indicator.
	 *
	 * @param projectile KVSProjectile to render
	 */
	void renderProjectile(KVSProjectile projectile)
	{
		// A display list takes precedence over a skin. Both branches need distance strictly
		// greater than minimumRenderingDistance. A closer projectile draws nothing unless
		// drawPyramids is set, and then it draws as a pyramid.
		if (projectile.hasList()
			&& projectile.distance > projectile.minimumRenderingDistance)
		{
			// -1 marks a display list that was never created, even though hasList() is true.
			if (projectile.getList() != -1)
			{
				window.pushMatrix();
				window.translate(
					projectile.pos[0],
					projectile.pos[1],
					projectile.pos[2]);
				// Rotations apply about Y, then X, then Z; a different order gives a different
				// orientation. The skin branch uses the same order so both kinds of projectile
				// face the same way.
				window.rotate(
					projectile.rot[1],
					0.0F,
					1.0F,
					0.0F);
				window.rotate(
					projectile.rot[0],
					1.0F,
					0.0F,
					0.0F);
				window.rotate(
					projectile.rot[2],
					0.0F,
					0.0F,
					1.0F);
				window.callList(projectile.getList());
				window.popMatrix();
			}
			else
			{
				Log.logWarning("ProjectileRenderer - Display list not created "
					+ "for projectile. A pyramid will be rendered.");
				renderPyramid(projectile);
			}
		}
		else if (projectile.hasSkin() // is a skinned model projectile and is 
				// far enough away to show it.
				&& projectile.distance > projectile.minimumRenderingDistance)
		{
			Skin skin = projectile.getSkin();
			if (skin != null && skin.isBound())
			{						
				// The time is read once so the interval test and the stored last time use the same
				// instant.
				currentTime = TimeKeeper.getRawTime();
				// Frame interval in ms: at 25 FPS, 1000 / 25 = 40 ms must pass before the pose
				// advances. The cast assumes every animated skin is an AnimatedSkin. An FPS of 0
				// gives an infinite interval in float arithmetic, so the pose never advances.
				if (skin.isAnimated() 
						&& (currentTime - projectile.getAnimLastTime()) >=
							(1000.0F/((AnimatedSkin)skin).getCurrentAnimFPS()))
				{
					if (skin.getAnimationEngine() != null)
					{
						skin.getAnimationEngine().updateAnimation(TimeKeeper.getRawTime());
					}
					// The last time is stored even when there is no animation engine, so the
					// interval still throttles the check.
					projectile.setAnimLastTime(currentTime);
				}				
				SkinRenderer skinRenderer = 
					Renderer3.getInstance().getEntityRenderer().getSkinRenderer();
				window.pushMatrix();
				window.translate(
					projectile.pos[0],
					projectile.pos[1],
					projectile.pos[2]);
				window.rotate(
					projectile.rot[1],
					0.0F,
					1.0F,
					0.0F);
				window.rotate(
					projectile.rot[0],
					1.0F,
					0.0F,
					0.0F);
				window.rotate(
					projectile.rot[2],
					0.0F,
					0.0F,
					1.0F);				
				skinRenderer.renderSkinWithPose(skin,
						projectile.pos,
						projectile.rot,
						false);
				window.popMatrix();
			}
			else
			{
				Log.logWarning("Projectile has no skin or skin is not bound. A pyramid will be rendered.");
				renderPyramid(projectile);
			}
		}
		else if (drawPyramids)
		{
			renderPyramid(projectile);
		}
	}

	/**
	 * Draw a simple pyramid where the KVSProjectile should be.
	 *
	 * @param projectile KVSProjectile to be rendered
	 */
	private void renderPyramid(KVSProjectile projectile)
	{
		// Texturing is off for the untextured pyramid and is always switched back on afterwards,
		// whatever its state was before.
		window.disable(3553); // GL_TEXTURE_2D
		window.begin(4); // GL_TRIANGLES

			// Six triangles: four sides meet at an apex 10 units above pos, and two triangles
			// close the 10 by 10 base on the y = pos[1] plane, with corners at plus and minus 5 in
			// x and z.
			window.vertex(
				projectile.pos[0],
				projectile.pos[1] + 10,
				projectile.pos[2]);
			window.vertex(
				projectile.pos[0] + 5,
				projectile.pos[1],
				projectile.pos[2] - 5);
			window.vertex(
				projectile.pos[0] - 5,
				projectile.pos[1],
				projectile.pos[2] - 5);

			window.vertex(
				projectile.pos[0],
				projectile.pos[1] + 10,
				projectile.pos[2]);
			window.vertex(
				projectile.pos[0] - 5,
				projectile.pos[1],
				projectile.pos[2] + 5);
			window.vertex(
				projectile.pos[0] + 5,
				projectile.pos[1],
				projectile.pos[2] + 5);

			window.vertex(
				projectile.pos[0],
				projectile.pos[1] + 10,
				projectile.pos[2]);
			window.vertex(
				projectile.pos[0] + 5,
				projectile.pos[1],
				projectile.pos[2] + 5);
			window.vertex(
				projectile.pos[0] + 5,
				projectile.pos[1],
				projectile.pos[2] - 5);

			window.vertex(
				projectile.pos[0],
				projectile.pos[1] + 10,
				projectile.pos[2]);
			window.vertex(
				projectile.pos[0] - 5,
				projectile.pos[1],
				projectile.pos[2] - 5);
			window.vertex(
				projectile.pos[0] - 5,
				projectile.pos[1],
				projectile.pos[2] + 5);

			window.vertex(
				projectile.pos[0] - 5,
				projectile.pos[1],
				projectile.pos[2] - 5);
			window.vertex(
				projectile.pos[0] + 5,
				projectile.pos[1],
				projectile.pos[2] + 5);
			window.vertex(
				projectile.pos[0] - 5,
				projectile.pos[1],
				projectile.pos[2] + 5);

			window.vertex(
				projectile.pos[0] - 5,
				projectile.pos[1],
				projectile.pos[2] - 5);
			window.vertex(
				projectile.pos[0] + 5,
				projectile.pos[1],
				projectile.pos[2] - 5);
			window.vertex(
				projectile.pos[0] + 5,
				projectile.pos[1],
				projectile.pos[2] + 5);

		window.end();
		window.enable(3553); // GL_TEXTURE_2D
	}

	/**
	 * Setup GL state for transparency rendering.
	 */
	void beginTransparentPass()
	{
		// Depth writes stay off during the pass so overlapping transparent quads do not block one
		// another in the depth buffer.
		window.enable(3042); // GL_BLEND
		window.depthMask(false);
	}

	/**
	 * Cleanup the GL state from transparency rendering.
	 */
	void endTransparentPass()
	{
		window.disable(3042); // GL_BLEND
		// Blending is left disabled, and the blend function is reset to standard alpha blending,
		// which undoes any setBlendFunc call made during the pass.
		window.blendFunc(770, 771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
		window.depthMask(true);
	}

	/**
	 * @param a blend function src
	 * @param b blend function dst
	 */
	void setBlendFunc(int a, int b)
	{
		window.blendFunc(a, b);
	}
	
	/**
	 * specify a texture to render as effect glow
	 */
	void bindTexture(int textureID)
	{	
		window.bindTexture(3553, textureID); // GL_TEXTURE_2D
	}

	/**
	 * Draw the SpatialState of the Projectile as a billboard.
	 *
	 * @param state SpatialState of the Projectile to render as a billboard
	 * @param alpha Alpha value to use when drawing the billboard
	 */
	void drawBillboard(SpatialState state, float alpha)
	{
		// A white tint lets the texture colour through so only alpha varies. The colour is reset
		// to opaque white afterwards so later draws are not faded.
		window.color(1.0f, 1.0f, 1.0f, alpha);

		window.pushMatrix();
			window.translate(
				state.position[0],
				state.position[1],
				state.position[2]);
			// Only the Y and X rotations are applied; the quad lies in its local XY plane.
			window.rotate(state.orientation[1], 0, 1, 0);
			window.rotate(state.orientation[0], 1, 0, 0);

			// level is the half-size: a level of 8 gives a 16 by 16 quad centred on the position.
			int size = state.level;
			window.begin(4); // GL_TRIANGLES

				// Two triangles share the diagonal from (size, -size) to (-size, size) and map the
				// full 0..1 texture range.
				window.texCoord(0, 0);
				window.vertex(-size, -size, 0);

				window.texCoord(1, 0);
				window.vertex(size, -size, 0);

				window.texCoord(0, 1);
				window.vertex(-size, size, 0);

				window.texCoord(1, 0);
				window.vertex(size, -size, 0);

				window.texCoord(1, 1);
				window.vertex(size, size, 0);

				window.texCoord(0, 1);
				window.vertex(-size, size, 0);

			window.end();
		window.popMatrix();

		window.color(1.0f, 1.0f, 1.0f, 1.0f);
	}
	
	/**
	 * draw a projectile blob billboard texture frame
	 * 
	 * @param state SpatialState to render; its flags select the blob texture
	 * @param alpha Alpha value to use when drawing the frame
	 */
	void drawBillboardFrame(SpatialState state, float alpha)
	{
		window.color(1.0f, 1.0f, 1.0f, alpha);

		// flags indexes blobTextures directly, so it must be 0 to 4; any other value throws
		// ArrayIndexOutOfBoundsException.
		window.bindTexture(3553, blobTextures[state.flags]); // GL_TEXTURE_2D

		window.pushMatrix();
			window.translate(
				state.position[0],
				state.position[1],
				state.position[2]);
			window.rotate(state.orientation[1], 0, 1, 0);
			window.rotate(state.orientation[0], 1, 0, 0);
			
			int size = state.level;
			window.begin(4); // GL_TRIANGLES

			// Here v runs from -1 to 0 rather than 0 to 1 as in drawBillboard; what is sampled
			// then depends on the bound texture's wrap mode.
			window.texCoord(0, -1);
			window.vertex(-size, -size, 0);

				window.texCoord(1, -1);
				window.vertex(size, -size, 0);
				
				window.texCoord(0, 0);
				window.vertex(-size, size, 0);

				window.texCoord(1, -1);
				window.vertex(size, -size, 0);

				window.texCoord(1, 0);
				window.vertex(size, size, 0);

				window.texCoord(0, 0);
				window.vertex(-size, size, 0);

			window.end();
		window.popMatrix();

		window.color(1.0f, 1.0f, 1.0f, 1.0f);
	}

	/**
	 * Get the Scorch texture that should be applied based projectile type
	 *
	 * @param projectileType Type of the projectile that the scorch will be based on
	 * @return Texture to be used for the scorch. -1 for no texture
	 */
	int getScorchTexture(short projectileType)
	{
		// Each call picks one of three variants at random, so repeated hits of one type vary.
		switch (projectileType)
		{
			case 19:
			case 22:
				return bigScorchTextures[random.nextInt(NUM_WASTEBALL_BIG_SCORCH)];
			case 20:
			case 21:
				return smallScorchTextures[random.nextInt(NUM_WASTEBALL_SMALL_SCORCH)];
			case 23:
				return vialScorchTextures[random.nextInt(NUM_WASTEBALL_VIAL_SCORCH)];
			default:
				return -1;
		}
	}
}
