/*
 * Skin for meshes without animation, backed by the StaticSkinCore kept in core3, which setCore
 * sets and createClone copies. The animation methods report no animation, and computeVertices does
 * nothing. draw renders opaque textures first with blending off, then transparent ones with
 * blending on. It uses the LOD face lists when lodFlag is set and dims every material except a
 * highlighted one.
 */
package muse.util.character;

import java.util.Vector;

import muse.jni.dmgl.GL;
import muse.texture.GlContext;
import muse.texture.RenderResources;

public class StaticSkin extends Skin
{
   /**
    * Typed copy of the core passed to setCore; getFaceVertexCoords returns null while it is unset.
    */
   private StaticSkinCore core3;

   public Skin createClone()
   {
      StaticSkin skin = (StaticSkin) super.createClone();
      skin.core3 = core3;
      return skin;
   }
   public short getType()
   {
	  return 0;
   }
   public void setCore( Object core )
   {
	  super.setCore( core );
	  core3 = (StaticSkinCore) core;
   }
   public boolean isAnimated()
   {
	  return false;
   }
   public void getAnimationList( Vector altList )
   {
	  altList.clear();
   }
   public AnimationEngine getAnimationEngine()
   {
	  return null;
   }
   public void setAnimationEngine( AnimationEngine engine )
   {
   }
   public float[] getFaceVertexCoords()
   {
	  if( core3 == null )
	  {
		 return null;
	  }
	  // Sized for three vertices of three floats per face: two faces give 18 floats.
	  float[] verts = new float[core3.getFaceCount()* 3* 3];
	  int bindIndex = 0;

	  for( int i = 0; i < core3.faceVertices.length; i++ )
	  {
		 for( int j = 0; j < core3.faceVertices[i].length; j++ )
		 {
			// Vertex index v selects x, y and z at positions 3v to 3v+2; vertex 5 reads 15, 16 and
			// 17.
			verts[ bindIndex++ ] = core3.vertexCoords[ core3.faceVertices[i][j] * 3];
			verts[ bindIndex++ ] = core3.vertexCoords[ core3.faceVertices[i][j] * 3 + 1];
			verts[ bindIndex++ ] = core3.vertexCoords[ core3.faceVertices[i][j] * 3 + 2];
		 }
	  }
	  return verts;
   }
   public void getMinMaxCoords( float[] min, float[] max )
   {
	  core3.getMinMaxCoords( min, max );
   }
   public AnimatedSkinCore getAnimatedCore()
   {
	  return null;
   }
   public void computeVertices( GlContext gl, long msec, boolean force, 
   							boolean computeNormals )
   {

   }
   public void computeContactPoints(
   			long msec, float[] animVerts, float[] animNormals,
   							boolean jointCPOnly, boolean computeNormals )
   {
	  // Each contact point is recomputed from the supplied vertex and normal arrays.
	  for( int i = 0; i < getContactPointCount(); i++ )
	  {
		 contactPoints[i].compute( animVerts, animNormals );
	  }
   }
   public void bind( GlContext gl, RenderResources resources, boolean displayList )
   {
	  super.bind( gl, resources, displayList );
   }
   public void draw( GlContext gl )
   {
	  // Nothing is drawn until bind has run.
	  if( !bound )
	  {
		 return;
	  }

	  if( core3.vertexCoords == null )
	  {
		 return;
	  }

	  // The core transform is pushed here and popped at the end, so it does not leak into later
	  // drawing.
	  if( core3.coreTransformMatrix != null )
	  {
		 gl.pushMatrix();
		 gl.multMatrix(core3.coreTransformMatrix);
	  }

	  gl.interleavedArrayPointer( interleavedArray.length, interleavedArray );

	  // dim everything while a material is highlighted
	  if (highlightedMaterial != -1){
		  gl.color(0.4f,0.4f,0.4f,1);
	  }

	  // non-transparent skins
	  gl.disable(GL.GL_BLEND); // transparent surfaces are drawn last
	  for( int i = 0; i < textureOrder[0].length; i++)
	  {
		  Texture tex = getTexture(textureOrder[0][i]);
		  gl.bindTexture( GL.GL_TEXTURE_2D, tex.bind );

		  if (highlightedMaterial == tex.materialIndex)
			  gl.color(1,1,1,1);

		  // With lodFlag set, the reduced face list for tex.index replaces the texture's full face
		  // list.
		  if( lodFlag )
		  {
			 gl.drawInterleavedElements( lod.getFaceListSize( tex.index ), lod.getFaceLists( tex.index ));
		  }
		  else
		  {
			 gl.drawInterleavedElements( tex.faceVertices.length, tex.faceVertices );
		  }

		  if (highlightedMaterial == tex.materialIndex)
			  gl.color(0.4f,0.4f,0.4f,1); 
	  }
	  // transparent skins
	  gl.enable(GL.GL_BLEND);

	  for( int i = 0; i < textureOrder[1].length; i++)
	  {
	  	  Texture tex = getTexture(textureOrder[1][i]);
		  gl.bindTexture( GL.GL_TEXTURE_2D, tex.bind );

		  if (highlightedMaterial == tex.materialIndex)
			  gl.color(1,1,1,1);

		  if( lodFlag )
		  {
			 gl.drawInterleavedElements( lod.getFaceListSize( tex.index ), lod.getFaceLists( tex.index ));
		  }
		  else
		  {
			 gl.drawInterleavedElements( tex.faceVertices.length, tex.faceVertices );
		  }

		  if (highlightedMaterial == tex.materialIndex)
			  gl.color(0.4f,0.4f,0.4f,1); 
	  }

	  if( core3.coreTransformMatrix != null )
	  {
		 gl.popMatrix();
	  }
   }
}
