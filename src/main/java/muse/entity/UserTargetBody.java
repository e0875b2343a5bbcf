/*
 * Lets the user place a target by clicking in the view. On a mouse event with code 350 and state
 * true, it casts a ray from the camera through the cursor and asks the locale's TargetFinder what
 * surface it hits. If the spot is accepted, it writes position, rotation and cell name into
 * "destination"; otherwise it shows a three-second notice. pickTargetAt fills targetPosition,
 * targetRotation and targetCellName, which guiMouseButtons then formats, so picking must succeed
 * before those fields are read. targetFinder is fetched in initialize and cleared in destroyed,
 * and clicks are ignored while it is null.
 */
package muse.entity;

import muse.math.Vector3;
import muse.util.Color2;

/**
 *	The client system for the UserTarget.  Intercepts user input
 *	via the UI on the client and sends this information to the core via the
 *	parent property mapping system.
 */
public class UserTargetBody extends AnimatedBody {

  private TargetFinder targetFinder;
  private float[] targetNormals=new float[3];
  private int[] targetPosition = new int[3];
  private float[] targetRotation=new float[3];
  private String targetCellName;
  private Vector3 normalRotation=new Vector3();
  /**
   * Refilled from the UI on every unproject, so these arrays are reused rather than reallocated
   * per click.
   */
  private int[] viewport=new int[4];
  private float[] cursorPosition=new float[3];
  private Object[] sparePickingArgs=new Object[1];
  private static Color2 targetColor=new Color2(0.9f,1.0f,1.0f,1.0f);

  // Reused scratch values for orienting the target towards the player.
  private Vector3 lookRotation=new Vector3();
  private float[] tmp2=new float[3];
  private float[] tmp3=new float[3];

  public void initialize() {
      super.initialize();
      targetFinder=((LocaleBody) theLocale).getTarget();
  }

  public int getFirstPersonViewType() {
      return 0;
  }

  public void enableUserTarget(boolean enable){
    if (enable) {
        registerUserTarget();
    } else {
        unregisterUserTarget();
    }
  }

  public void enableUserTargetAnimation(boolean enable){
      setProperty("loop",enable);
      setProperty("animation","ACTION");
  }

  public void guiMouseButtons(int eventCode,boolean state,int mX,int mY){
      if(targetFinder!=null && state && eventCode == 350) {
        if (pickTargetAt(mX,mY) && isValidTarget()) {
            // Seven pipe-separated fields in the order UserTargetMind.parseDestination reads them.
            // For example, position (12,40,-3), rotation (0,90,0) and cell "hall" give
            // "12|40|-3|0.0|90.0|0.0|hall"; the rotations print as floats.
            setProperty("destination",targetPosition[0]+"|"+
                              targetPosition[1]+"|"+targetPosition[2]+"|"+
                              targetRotation[0]+"|"+targetRotation[1]+"|"+
                              targetRotation[2]+"|"+targetCellName); 
        } else {
            theLocale.getUI().showNotice(
                getString("CANNOT_PLACE_TARGET_HERE"),
                1000*3,null);
        }
      }
  }

  private boolean isValidTarget() {
      // With no hit entity, or one whose name starts with neither "bump" nor "platform",
      // acceptance comes from surface parameter 9 of the hit shader. Entities with those prefixes
      // are always accepted.
      if (targetFinder.isTargetValid()) {
          if (targetFinder.getTargetEntity()==null || 
                (!targetFinder.getTargetEntityName().startsWith("bump") 
                && !targetFinder.getTargetEntityName().startsWith("platform"))) {
              return targetFinder.getTargetShader().getSurfaceParam(9);
          } else {
              // We are bumping into a target class of object.
              return true;
          }
      } else {
          return false;
      }
  }

  private boolean pickTargetAt(int mX,int mY){
      // Cast a ray through the cursor and look for a surface under it.
      float[] cursorPos=new float[3];
      float[] scratch=new float[3];
      cursorPos[0]=mX;
      cursorPos[1]=mY;
      cursorPos[2]=1.0f;
      // The far end of the ray comes from unprojecting the cursor at depth 1.0. The start is the
      // camera position written into cursorPosition.
      unprojectCursor(cursorPos,scratch);
      theLocale.getUI().getCamera().getPosition(cursorPosition);
      targetFinder.findTarget(this,cursorPosition,scratch);
      if (targetFinder.isTargetValid()) {
          targetCellName=localeCore.getCellName(targetFinder.getCellID());
          targetFinder.getPositionNormals(targetNormals);
          targetFinder.getPositionInt(targetPosition);
          // Now we offset this so it rests on the surface.
          targetPosition[0]+=(int)(getHalfHeight()*targetNormals[0]);
          targetPosition[1]+=(int)(getHalfHeight()*targetNormals[1]);
          targetPosition[2]+=(int)(getHalfHeight()*targetNormals[2]);
          if (getPropertyBool("useSurfaceNormals")) {
              normalRotation.set(targetNormals);
              normalRotation.toAngles(targetRotation);
              // Orients to the surface normal, with a fixed 90-degree offset on the first angle.
              targetRotation[0]+=90.0f;
          } else {
              // Rotate towards the player by default.
              localeCore.getPlayer().getPosition(tmp3);
              getPosition(tmp2);
              lookRotation.setBetween(tmp2,tmp3);
              lookRotation.toAngles(targetRotation);
              // Only the middle angle of the direction toward the player is kept; the other two
              // are zeroed.
              targetRotation[0]=0;
              targetRotation[2]=0;
          }
          return true;
     } else {
          return false;
      }
  }

   private void unprojectCursor(
				float[] cursorXY,float[] targetWorld
			) {
            float[] pMatrix=theLocale.getUI().getCamera().getNormalMatrix();
            float[] mvMatrix=theLocale.getUI().getCamera().getModelMatrix();
            theLocale.getUI().getViewport(viewport);
            targetFinder.unProject(targetWorld,cursorXY,mvMatrix,
				pMatrix,viewport);
    }

    private final void registerUserTarget() {
        if (theLocale.getUI()!=null) {
            theLocale.getUI().canOpenWindow(this, 220);
        }
    }
	
	private final void unregisterUserTarget() {
		// Also checks theLocale, because destroyed calls this during teardown.
		if (theLocale != null && theLocale.getUI() != null) {
			theLocale.getUI().tryOpenWindow(this, 220);
        }
    }

	public void destroyed() {
		// Runs before super.destroyed, while theLocale and its UI may still be reachable.
		unregisterUserTarget();
		super.destroyed();
		
		// Cleanup
		targetFinder = null;
	}

}
