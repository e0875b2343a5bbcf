/*
 * Shows a score on the HUD as a number, a horizontal meter filled in proportion to the score over
 * MAX_SCORE, and a rank message. The constructor creates and loads five widgets and records the
 * meter fill's full texture and size. setScore writes the label, rescales the fill from those
 * recorded values and picks the message. getScore reads the number back from the label text, so it
 * returns whatever setScore last wrote.
 */
package media.prod.kvs.scripts.residence.browser;

import muse.client.ClientScriptController;
import muse.client.panel.WidgetLoader;
import muse.util.Log;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;

/**
 * Kudos manager.
 */
public class KudosManager {
    /** Newbie threshold. */
    static final int NEWBIE_THRESHOLD = 200;
    /** Rookie threshold. */
    static final int ROOKIE_THRESHOLD = 500;
    /** Amateur threshold. */
    static final int AMATEUR_THRESHOLD = 1000;
    /** Competent threshold. */
    static final int COMPETENT_THRESHOLD = 1700;
    /** Skilled threshold. */
    static final int SKILLED_THRESHOLD = 2500;
    /** Pro threshold. */
    static final int PRO_THRESHOLD = 3300;
    /** Warrior threshold. */
    static final int WARRIOR_THRESHOLD = 4000;
    /** Champion threshold. */
    static final int CHAMPION_THRESHOLD = 5000;
    /** Master threshold. */
    static final int MASTER_THRESHOLD = 6000;

    /** Minimum score. */
    private static final int MIN_SCORE = 0;
    /** Maximum score. */
    private static final int MAX_SCORE = 6000;

    /** GUI image. */
    private DmglImage meterBox = null;
    /** GUI image. */
    private DmglImage meterContent = null;
    /** Texture coordinates. */
    private float[] textureCoords = new float[4];
    /** Meter width in pixels. */
    private int scaledWidth;
    /** Meter height in pixels. */
    private int scaledHeight;

    /** Score label. */
    private DmglLabel scoreLabel = null;
    /** Score box. */
    private DmglImage scoreBox = null;
    /** Appreciation label. */
    private DmglLabel appreciationLabel = null;
    /** Game. */
    private ClientScriptController game = null;

    /**
     * Constructor.
     * 
     * @param frame GUI frame.
     * @param loader Widget loader.
     * @param game Game.
     */
    KudosManager(DmglFrame frame, WidgetLoader loader, ClientScriptController game) {
        this.game = game;

        scoreLabel = new DmglLabel(frame, "scorelabel");
        appreciationLabel = new DmglLabel(frame, "appreciationlabel");
        scoreBox = new DmglImage("scorebox", frame);
        meterBox = new DmglImage("kudosmeterbox", frame);
        meterContent = new DmglImage("metercontent", frame);

        try {
            loader.loadImage(scoreBox);
            loader.loadLabel(scoreLabel);
            loader.loadImage(meterBox);
            loader.loadImage(meterContent);
            loader.loadLabel(appreciationLabel);
        } catch (Exception e) {
            Log.logFatalException("Error loading widget", e);
        }

        // Record the fill's full-size texture coordinates and scaled size before any setScore
        // shrinks it. setScore always scales from these originals, so repeated calls do not
        // compound the shrinking.
        meterContent.getTextureCoordinates(textureCoords);
        scaledWidth = meterContent.getScaledWidth();
        scaledHeight = meterContent.getScaledHeight();
    }

    /**
     * Shows or hides widgets.
     * 
     * @param visible The visibility.
     */
    void setWidgetsVisible(boolean visible) {
        appreciationLabel.setVisible(visible);
        scoreLabel.setVisible(visible);
        meterContent.setVisible(visible);
        meterBox.setVisible(visible);
        scoreBox.setVisible(visible);
    }

    /**
     * Updates score.
     * 
     * @param score Score value.
     */
    public void setScore(int score) {
        // Clamp the fill fraction to 0..1. For example, 1500 gives 0.25, -50 gives 0 and 7000
        // gives 1. The label and the appreciation message still use the raw, unclamped score.
        float fraction = (float) score / (float) MAX_SCORE;
        // Check bounds
        if (fraction < 0.0f) {
            fraction = 0.0f;
        }
        if (fraction > 1.0f) {
            fraction = 1.0f;
        }

        scoreLabel.setText(score + "");

        // Update contents
        float coordWidth = fraction * textureCoords[2];
        // Only the width component, index 2, is scaled, and the image width is scaled by the same
        // fraction, so the visible texture matches the shortened image. With a fraction of 0.25
        // and a scaledWidth of 200, the fill becomes 50 pixels wide.
        meterContent.setTextureCoordinates(textureCoords[0], textureCoords[1], coordWidth, textureCoords[3]);
        int width = (int) (fraction * scaledWidth);
        meterContent.setSize(width, scaledHeight);

        // Update appreciation text
        updateAppreciation(score);
    }

    /**
     * Returns score.
     * 
     * @return Score.
     */
    int getScore() {
        // Parses the text that setScore wrote. If the label holds anything other than an integer,
        // such as its loaded text before the first setScore call, Integer.parseInt throws
        // NumberFormatException.
        return Integer.parseInt(scoreLabel.getText());
    }

    /**
     * Updates appreciation text.
     * 
     * @param score Score.
     */
    private void updateAppreciation(int score) {
        String message;
        // Each band is named after the lower rank it has reached. A score of 800 is at least
        // ROOKIE_THRESHOLD (500) and below AMATEUR_THRESHOLD (1000), so it selects
        // APPRECIATION_ROOKIE. Scores below 200, including negative ones, get APPRECIATION_LOSER,
        // and scores of 6000 or more get APPRECIATION_MASTER.
        if (score < NEWBIE_THRESHOLD) {
            message = game.getMessage("APPRECIATION_LOSER");
        } else if (score < ROOKIE_THRESHOLD) {
            message = game.getMessage("APPRECIATION_NEWBIE");
        } else if (score < AMATEUR_THRESHOLD) {
            message = game.getMessage("APPRECIATION_ROOKIE");
        } else if (score < COMPETENT_THRESHOLD) {
            message = game.getMessage("APPRECIATION_AMATEUR");
        } else if (score < SKILLED_THRESHOLD) {
            message = game.getMessage("APPRECIATION_COMPETENT");
        } else if (score < PRO_THRESHOLD) {
            message = game.getMessage("APPRECIATION_SKILLED");
        } else if (score < WARRIOR_THRESHOLD) {
            message = game.getMessage("APPRECIATION_PRO");
        } else if (score < CHAMPION_THRESHOLD) {
            message = game.getMessage("APPRECIATION_WARRIOR");
        } else if (score < MASTER_THRESHOLD) {
            message = game.getMessage("APPRECIATION_CHAMPION");
        } else {
            message = game.getMessage("APPRECIATION_MASTER");
        }

        appreciationLabel.setText(message);
    }
}
