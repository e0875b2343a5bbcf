/*
 * Drives the score, position and health widgets on the HUD frame. The constructor loads five
 * widgets from the shared loader. It then records the health meter's full texture coordinates and
 * scaled size once. setHealth therefore always scales from these original values rather than from
 * the meter's current, possibly shrunk, size. The position label starts at "1st".
 */
package media.prod.kvs.scripts.cemetery.browser;

import muse.client.panel.WidgetLoader;
import muse.util.Log;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;

public class HealthManager {
   private static final int minHealth = 0;
   private static final int maxHealth = 100;
   private DmglImage healthBox = null;
   private DmglImage meterContent = null;
   /**
    * Full-size texture rectangle of the meter, read once at construction. setHealth scales only
    * the third entry and passes the others through unchanged.
    */
   private float[] textureCoords = new float[4];
   private int scaledWidth;
   private int scaledHeight;
   private DmglLabel scoreLabel = null;
   private DmglLabel appreciationLabel = null;
   private DmglImage scoreBox = null;

   HealthManager(DmglFrame frame, WidgetLoader loader) {
      this.appreciationLabel = new DmglLabel(frame, "appreciationlabel");
      this.scoreLabel = new DmglLabel(frame, "scorelabel");
      this.scoreBox = new DmglImage("scorebox", frame);
      this.healthBox = new DmglImage("healthbox", frame);
      this.meterContent = new DmglImage("metercontent", frame);

      // A load failure is logged as fatal, but the constructor still carries on with the widgets
      // as they are.
      try {
         loader.loadLabel(this.appreciationLabel);
         loader.loadImage(this.scoreBox);
         loader.loadLabel(this.scoreLabel);
         loader.loadImage(this.healthBox);
         loader.loadImage(this.meterContent);
      } catch (Exception e) {
         Log.logFatalException("Error loading widget", e);
      }

      // This must run after loading, so that the coordinates and size come from the loaded image.
      this.meterContent.getTextureCoordinates(this.textureCoords);
      this.scaledWidth = this.meterContent.getScaledWidth();
      this.scaledHeight = this.meterContent.getScaledHeight();
      this.setPosition(1);
   }

   void setVisible(boolean visible) {
      this.appreciationLabel.setVisible(visible);
      this.scoreLabel.setVisible(visible);
      this.meterContent.setVisible(visible);
      this.healthBox.setVisible(visible);
      this.scoreBox.setVisible(visible);
   }

   public void setScore(int score) {
      // Shows the score as plain decimal text, such as 1250 as "1250".
      this.scoreLabel.setText((new StringBuffer()).append("").append(score).toString());
   }

   /**
    * Only 1, 2 and 3 get their own suffixes. Every other value takes "th", so 4 gives "4th", 21
    * gives "21th" and 0 gives "0th".
    */
   public void setPosition(int position) {
      String suffixed = null;
      switch(position) {
      case 1:
         suffixed = "1st";
         break;
      case 2:
         suffixed = "2nd";
         break;
      case 3:
         suffixed = "3rd";
         break;
      default:
         suffixed = (new StringBuffer()).append(position).append("th").toString();
      }

      this.appreciationLabel.setText(suffixed);
   }

   /**
    * health is on a 0 to 100 scale and clamped to it. 40 gives 0.4, so a 200 pixel meter becomes 80
    * pixels wide; 150 shows a full meter and -20 an empty one.
    */
   public void setHealth(int health) {
      float fraction = (float)health / 100.0F;
      if (fraction < 0.0F) {
         fraction = 0.0F;
      }

      if (fraction > 1.0F) {
         fraction = 1.0F;
      }

      // Shrink the meter texture and width to the health fraction
      float meterTexWidth = fraction * this.textureCoords[2];
      this.meterContent.setTextureCoordinates(this.textureCoords[0], this.textureCoords[1], meterTexWidth, this.textureCoords[3]);
      // The cast truncates. Health 33 on a 200 pixel meter gives 0.33 × 200 = 66.
      int meterWidth = (int)(fraction * (float)this.scaledWidth);
      this.meterContent.setSize(meterWidth, this.scaledHeight);
   }
}
