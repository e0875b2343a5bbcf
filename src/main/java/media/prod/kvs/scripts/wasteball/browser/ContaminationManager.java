package media.prod.kvs.scripts.wasteball.browser;

import muse.client.panel.WidgetLoader;
import muse.util.Log;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;

/**
 * This class takes care of the display of Contamination
 *
 */
public class ContaminationManager
{
    private static final int MIN_CONTAMINATION = 0;

    /**
     * A contamination of 12 fills the meter, so 6 shows half the bar.
     */
    private static final int MAX_CONTAMINATION = 12;

    /** The background image of the contamination meter. */
    private DmglImage contaminationBox = null;

    private DmglImage meterContent = null;

    /**
     * The full texture rectangle of the meter image, as read after loading. Fill ratios are
     * applied to these originals, so repeated updates do not shrink the bar cumulatively.
     */
    private float[] textureCoords = new float[4];

    private int scaledWidth, scaledHeight;


    private DmglLabel scoreLabel = null;
    
    private DmglLabel appreciationLabel = null;

    private DmglImage scoreBox = null;

    /**
     * This class constructor.
     *
     * @param mainFrame The frame that the images of the class should be added to.
     * @param wl The Widgetloader containing the XML descriptions of the items
     */
    ContaminationManager(DmglFrame mainFrame, WidgetLoader wl)
    {
        // the score widgets, the contamination bar and the box around it
        appreciationLabel = new DmglLabel(mainFrame, "appreciationlabel");
        scoreLabel = new DmglLabel(mainFrame, "scorelabel");
        scoreBox = new DmglImage("scorebox", mainFrame);

        contaminationBox = new DmglImage("contaminationbox", mainFrame);
        meterContent = new DmglImage("metercontent", mainFrame);
        try
        {
            wl.loadLabel(appreciationLabel);
            wl.loadImage(scoreBox);
            wl.loadLabel(scoreLabel);
            wl.loadImage(contaminationBox);
            wl.loadImage(meterContent);
        }
        catch (Exception e)
        {
            Log.logFatalException("Error loading widget", e);
        }

        // Remember the full texture coordinates and size of the meter image
        meterContent.getTextureCoordinates(textureCoords);
        scaledWidth = meterContent.getScaledWidth();
        scaledHeight = meterContent.getScaledHeight();

        // Start out in first position
        setPosition(1);
    }

    /**
     * Sets the visibility of all the elements this manager is responsible for.
     *
     * @param visible boolean telling to show the elements or not.
     */
    void setWidgetsVisible(boolean visible)
    {
		appreciationLabel.setVisible(visible);
		scoreLabel.setVisible(visible);
		
        meterContent.setVisible(visible);
        contaminationBox.setVisible(visible);
        scoreBox.setVisible(visible);
    }

    /** Set the total score to be displayed */
    public void setScore(int score)
    {
    	scoreLabel.setText("" + score);
    }

    /** Set the current Contamination level. */
    public void setContamination(int newContamination)
    {
    	// Clamp to the range 0 to 1, so values below 0 or above 12 show an empty or full bar.
    	// Example: 3 gives 0.25, which is a quarter of the texture width and of scaledWidth.
    	float ratio = ((float)newContamination) / ((float)MAX_CONTAMINATION);

    	if (ratio < 0 )
    	{
    		ratio = 0;
    	}
    	if (ratio > 1)
    	{
    		ratio = 1;
    	}
    	//set the texture coords to show the correct part of the contamination bar in color.
        float textureWidth = ratio * textureCoords[2];

        meterContent.setTextureCoordinates(textureCoords[0],
                								  textureCoords[1],
                								  textureWidth,
                								  textureCoords[3]);
        
        // Scale image to fit in contaminationbox
		int w = (int)(ratio * (float)scaledWidth);

		meterContent.setSize(w, scaledHeight);

	}

    /**
     * Shows a rank as an ordinal. Values 1, 2 and 3 get their own suffix, and every other value
     * gets "th", so 4 becomes "4th".
     */
    public void setPosition(int pos)
    {
    	String text = null;
    	switch (pos)
    	{
    		case 1: text = "1st"; break;
    		case 2: text = "2nd"; break;
    		case 3: text = "3rd"; break;
    		default: text = pos + "th"; 
    	}
    	appreciationLabel.setText(text);
    }
    
	
}
