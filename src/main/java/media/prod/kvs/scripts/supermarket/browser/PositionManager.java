/*
 * Holds the race position and score widgets of the supermarket HUD. The constructor creates a
 * position label, a score label and a score box, loads them through the widget loader, and starts
 * by showing "1st". setPosition turns a rank into ordinal text, setScore prints the score as a
 * plain integer, and setWidgetsVisible shows or hides all three together.
 */
package media.prod.kvs.scripts.supermarket.browser;

import muse.client.panel.WidgetLoader;
import muse.util.Log;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;

public class PositionManager
{

    private DmglLabel scoreLabel = null;
    private DmglLabel positionLabel = null;
    private DmglImage scoreBox = null;

    // ----- <init> -------------------------------------------------------------------------

    PositionManager (DmglFrame frame, WidgetLoader widgetLoader)
    {
        positionLabel = new DmglLabel (frame, "positionLabel");
        scoreLabel = new DmglLabel (frame, "scoreLabel");
        scoreBox = new DmglImage ("scorebox", frame);

        try
        {
            widgetLoader. loadLabel (positionLabel);
            widgetLoader. loadImage (scoreBox);
            widgetLoader. loadLabel (scoreLabel);
        }
        catch (Exception e)
        {
            // A load failure is only logged, and the constructor still goes on to set the position
            // text.
            Log.logFatalException ("Error loading widget", e);
        }

        setPosition(1);
    }

    void setWidgetsVisible (boolean visible)
    {
        positionLabel.setVisible (visible);
        scoreLabel.setVisible (visible);
        scoreBox.setVisible (visible);
    }

    // ----- setScore -----------------------------------------------------------------------

    public void setScore(int score)
    {
        scoreLabel.setText(score + "");
    }

    // ----- setPosition --------------------------------------------------------------------

    public void setPosition(int position)
    {
        String positionText = null;

        // Ranks 1 to 3 get their own suffixes, and every other value gets "th": 4 shows "4th" and
        // 11 shows "11th".
        switch (position)
        {
            case 1:
                positionText = "1st";
                break;
            case 2:
                positionText = "2nd";
                break;
            case 3:
                positionText = "3rd";
                break;
            default:
                positionText = position +"th";
                break;
        }
        positionLabel.setText(positionText);
    }

}
