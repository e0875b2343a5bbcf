package muse.renderer;

import muse.jni.dmgl.DmglWindow;
import muse.locale.Cell;

/**
 *<P>
 * This class is responsible for managing all of the view frustum culling.
 * It builds the six clip planes from the current matrices on the CPU and
 * does intersection tests with the spheres that are passed to it.
 *</p>
 *
 */

//  STRUCTURE ==================================================================

final class Frustum {

   /**
    * Each row holds a, b, c and d of ax + by + cz + d. update scales each row so that (a, b, c)
    * has unit length, which makes the sum a signed distance.
    */
   private float[][] planes = new float[6][4];  // 6 clipping planes
   private DmglWindow window;
   // These will be used for the intersection test
   private float[] modelView = new float[16];
   private float[] projection = new float[16];
   private float[] clipMatrix = new float[16];

   Frustum(DmglWindow window){
      this.window = window;
   }

   /**
    * A sphere is culled once its distance to any plane drops below -r. A distance of -3 with r = 2
    * is culled, while -1.5 is kept. Spheres near a corner but outside the frustum can still pass.
    * Before the first update every plane is zero, so any r of zero or more passes.
    */
   final boolean isPointVisible(float x, float y, float z, float r) {

      for(int i = 0; i < 6; i++ ) {

         // A sphere lying entirely behind any plane is not visible.
            
         if( planes[i][0] * x + planes[i][1] * y + planes[i][2] * z +
               planes[i][3] < -r ){

            return false;
         }
      }
      return true;
   }

   /**
    * The portal's centre and radius are tested as a bounding sphere.
    */
   final boolean isPortalVisible(Cell cell, int portalIndex) {

      if(isPointVisible(cell.portalCenter[portalIndex][0], cell.portalCenter[portalIndex][1],
      cell.portalCenter[portalIndex][2], cell.portalRadius[portalIndex])){
         return true;
      }
      return false;
   }

   final void update() {
      // Grab the two matrices from the underlying 3D context.
      window.get(2983, modelView);
      window.get(2982, projection);

      // Here we will multiply these two fields of matrix data together and store them in a
      // clipping matrix.  If we want to find out where a point in 3D space will be at when
      // it hits the screen, we need to multiply its coords with each of the values in this
      // matrix at the appropriate point.

      clipMatrix[0] = projection[0] * modelView[0] + projection[1] * modelView[4] + 
                      projection[2] * modelView[8] + projection[3] * modelView[12];
                      
      clipMatrix[1] = projection[0] * modelView[1] + projection[1] * modelView[5] + 
                      projection[2] * modelView[9] + projection[3] * modelView[13];
                      
      clipMatrix[2] = projection[0] * modelView[2] + projection[1] * modelView[6] + 
                      projection[2] * modelView[10] + projection[3] * modelView[14];
                      
      clipMatrix[3] = projection[0] * modelView[3] + projection[1] * modelView[7] + 
                      projection[2] * modelView[11] + projection[3] * modelView[15];

      clipMatrix[4] = projection[4] * modelView[0] + projection[5] * modelView[4] + 
                      projection[6] * modelView[8] + projection[7] * modelView[12];   
      
      clipMatrix[5] = projection[4] * modelView[1] + projection[5] * modelView[5] + 
                      projection[6] * modelView[9] + projection[7] * modelView[13];
                      
      clipMatrix[6] = projection[4] * modelView[2] + projection[5] * modelView[6] + 
                      projection[6] * modelView[10] + projection[7] * modelView[14];
                      
      clipMatrix[7] = projection[4] * modelView[3] + projection[5] * modelView[7] + 
                      projection[6] * modelView[11] + projection[7] * modelView[15];

                      
      clipMatrix[8] = projection[8] * modelView[0] + projection[9] * modelView[4] + 
                      projection[10] * modelView[8] + projection[11] * modelView[12];   
                      
      clipMatrix[9] = projection[8] * modelView[1] + projection[9] * modelView[5] + 
                      projection[10] * modelView[9] + projection[11] * modelView[13];
                      
      clipMatrix[10] = projection[8] * modelView[2] + projection[9] * modelView[6] + 
                       projection[10] * modelView[10] + projection[11] * modelView[14];
                       
      clipMatrix[11] = projection[8] * modelView[3] + projection[9] * modelView[7] + 
                       projection[10] * modelView[11] + projection[11] * modelView[15];

                       
      clipMatrix[12] = projection[12] * modelView[0] + projection[13] * modelView[4] + 
                       projection[14] * modelView[8] + projection[15] * modelView[12];   
                       
      clipMatrix[13] = projection[12] * modelView[1] + projection[13] * modelView[5] + 
                       projection[14] * modelView[9] + projection[15] * modelView[13];
                       
      clipMatrix[14] = projection[12] * modelView[2] + projection[13] * modelView[6] + 
                       projection[14] * modelView[10] + projection[15] * modelView[14];
                       
      clipMatrix[15] = projection[12] * modelView[3] + projection[13] * modelView[7] + 
                       projection[14] * modelView[11] + projection[15] * modelView[15];

      // Find the RIGHT clipping plane.
      planes[0][0] = clipMatrix[3] - clipMatrix[0];
      planes[0][1] = clipMatrix[7] - clipMatrix[4];
      planes[0][2] = clipMatrix[11] - clipMatrix[8];
      planes[0][3] = clipMatrix[15] - clipMatrix[12];

      // Normalize the RIGHT side
      float magnitude = (float)Math.sqrt(planes[0][0] * planes[0][0] + 
                               planes[0][1] * planes[0][1] + 
                               planes[0][2] * planes[0][2]);
      planes[0][0] /= magnitude;
      planes[0][1] /= magnitude;
      planes[0][2] /= magnitude;
      planes[0][3] /= magnitude;

      // Find the LEFT clipping plane.
      planes[1][0] = clipMatrix[3] + clipMatrix[0];
      planes[1][1] = clipMatrix[7] + clipMatrix[4];
      planes[1][2] = clipMatrix[11] + clipMatrix[8];
      planes[1][3] = clipMatrix[15] + clipMatrix[12];

      // Normalize the LEFT side.
      magnitude = (float)Math.sqrt(planes[1][0] * planes[1][0] +
                                   planes[1][1] * planes[1][1] +
                                   planes[1][2] * planes[1][2]);
      planes[1][0] /= magnitude;
      planes[1][1] /= magnitude;
      planes[1][2] /= magnitude;
      planes[1][3] /= magnitude;

      // Find the BOTTOM clipping plane.
      planes[2][0] = clipMatrix[3] + clipMatrix[1];
      planes[2][1] = clipMatrix[7] + clipMatrix[5];
      planes[2][2] = clipMatrix[11] + clipMatrix[9];
      planes[2][3] = clipMatrix[15] + clipMatrix[13];

      // Normalize the BOTTOM side.
      magnitude = (float)Math.sqrt(planes[2][0] * planes[2][0] +
                                   planes[2][1] * planes[2][1] +
                                   planes[2][2] * planes[2][2]);
      planes[2][0] /= magnitude;
      planes[2][1] /= magnitude;
      planes[2][2] /= magnitude;
      planes[2][3] /= magnitude;

      // Find the TOP clipping plane.
      planes[3][0] = clipMatrix[3] - clipMatrix[1];
      planes[3][1] = clipMatrix[7] - clipMatrix[5];
      planes[3][2] = clipMatrix[11] - clipMatrix[9];
      planes[3][3] = clipMatrix[15] - clipMatrix[13];

      // Normalize the TOP side.
      magnitude = (float)Math.sqrt(planes[3][0] * planes[3][0] +
                                   planes[3][1] * planes[3][1] +
                                   planes[3][2] * planes[3][2]);
      planes[3][0] /= magnitude;
      planes[3][1] /= magnitude;
      planes[3][2] /= magnitude;
      planes[3][3] /= magnitude;

      // Find the NEAR clipping plane.
      planes[4][0] = clipMatrix[3] - clipMatrix[2];
      planes[4][1] = clipMatrix[7] - clipMatrix[6];
      planes[4][2] = clipMatrix[11] - clipMatrix[10];
      planes[4][3] = clipMatrix[15] - clipMatrix[14];

      // Normalize the NEAR side.
      magnitude = (float)Math.sqrt(planes[4][0] * planes[4][0] +
                                   planes[4][1] * planes[4][1] +
                                   planes[4][2] * planes[4][2]);
      planes[4][0] /= magnitude;
      planes[4][1] /= magnitude;
      planes[4][2] /= magnitude;
      planes[4][3] /= magnitude;

      // Find the FAR Clipping plane.
      planes[5][0] = clipMatrix[3] + clipMatrix[2];
      planes[5][1] = clipMatrix[7] + clipMatrix[6];
      planes[5][2] = clipMatrix[11] + clipMatrix[10];
      planes[5][3] = clipMatrix[15] + clipMatrix[14];

      // Normalize the FAR side.
      magnitude = (float)Math.sqrt(planes[5][0] * planes[5][0] +
                                   planes[5][1] * planes[5][1] +
                                   planes[5][2] * planes[5][2]);
      planes[5][0] /= magnitude;
      planes[5][1] /= magnitude;
      planes[5][2] /= magnitude;
      planes[5][3] /= magnitude;
   }
   
   // Package access to the fetched matrices
   
   final float[] getModelView(){
      // This is the same array that update overwrites, so its contents change on the next update.
      return modelView;
   }
   
   final float[] getProjection(){
      return projection;
   }
   
   float[][] getFrustumPlanes(){
      // This is the live plane array, which update rewrites in place.
      return planes;
   }

}
