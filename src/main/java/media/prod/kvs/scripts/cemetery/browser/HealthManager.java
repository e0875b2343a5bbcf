package media.prod.kvs.scripts.cemetery.browser;

import muse.client.panel.WidgetLoader;
import muse.util.Log;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;

/**
 * Cemetery HUD panel for the health meter, score and race position.
 */
public class HealthManager {
   private static final int minHealth = 0;
   private static final int maxHealth = 100;
   private DmglImage healthBox = null;
   private DmglImage meterContent = null;
   private float[] textureCoords = new float[4];
   private int scaledWidth;
   private int scaledHeight;
   private DmglLabel scoreLabel = null;
   private DmglLabel appreciationLabel = null;
   private DmglImage scoreBox = null;

   HealthManager(DmglFrame var1, WidgetLoader var2) {
      this.appreciationLabel = new DmglLabel(var1, "appreciationlabel");
      this.scoreLabel = new DmglLabel(var1, "scorelabel");
      this.scoreBox = new DmglImage("scorebox", var1);
      this.healthBox = new DmglImage("healthbox", var1);
      this.meterContent = new DmglImage("metercontent", var1);

      // A widget that fails to load is logged, and construction carries on.
      try {
         var2.loadLabel(this.appreciationLabel);
         var2.loadImage(this.scoreBox);
         var2.loadLabel(this.scoreLabel);
         var2.loadImage(this.healthBox);
         var2.loadImage(this.meterContent);
      } catch (Exception var3) {
         Log.logFatalException("Error loading widget", var3);
      }

      // The full-size texture coordinates and size are captured once here, so setHealth always
      // scales from the full meter, not from its last shrunk state.
      this.meterContent.getTextureCoordinates(this.textureCoords);
      this.scaledWidth = this.meterContent.getScaledWidth();
      this.scaledHeight = this.meterContent.getScaledHeight();
      // Starts the position label at "1st".
      this.setPosition(1);
   }

   void setVisible(boolean var1) {
      this.appreciationLabel.setVisible(var1);
      this.scoreLabel.setVisible(var1);
      this.meterContent.setVisible(var1);
      this.healthBox.setVisible(var1);
      this.scoreBox.setVisible(var1);
   }

   public void setScore(int var1) {
      this.scoreLabel.setText((new StringBuffer()).append("").append(var1).toString());
   }

   /**
    * 1 to 3 get their own suffix. Any other value gets "th", so 4 shows "4th".
    */
   public void setPosition(int var1) {
      String var2 = null;
      switch(var1) {
      case 1:
         var2 = "1st";
         break;
      case 2:
         var2 = "2nd";
         break;
      case 3:
         var2 = "3rd";
         break;
      default:
         var2 = (new StringBuffer()).append(var1).append("th").toString();
      }

      this.appreciationLabel.setText(var2);
   }

   /**
    * var1 is on a 0 to 100 scale and clamped to it. 40 gives 0.4, so a 200 pixel meter becomes 80
    * pixels wide; 150 shows a full meter and -20 an empty one.
    */
   public void setHealth(int var1) {
      float var2 = (float)var1 / 100.0F;
      if (var2 < 0.0F) {
         var2 = 0.0F;
      }

      if (var2 > 1.0F) {
         var2 = 1.0F;
      }

      // Shrink the meter texture and width to the health fraction
      float var3 = var2 * this.textureCoords[2];
      this.meterContent.setTextureCoordinates(this.textureCoords[0], this.textureCoords[1], var3, this.textureCoords[3]);
      int var4 = (int)(var2 * (float)this.scaledWidth);
      this.meterContent.setSize(var4, this.scaledHeight);
   }
}
