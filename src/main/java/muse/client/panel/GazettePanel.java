/*
 * Shows a gazette entity's text as two facing pages, with the odd page on the left and the
 * following page on the right. Page numbers, header images, a background and previous, next and
 * return buttons surround them. setGazetteBody must run before updatePages or processAction, which
 * read the stored body. load builds the widgets once, and updatePages loads the pages through
 * TextManager and shows the first spread. Each accepted turn moves two pages, plays the gazette's
 * sound and refills both sides, and return or Esc closes back to the 3D world through the shared
 * PanelManager.
 */
package muse.client.panel;

import muse.client.ClientUiController;
import muse.entity.Entity;
import muse.game.entity.GazetteBody;
import muse.jni.dmgl.DmglKeys;
import muse.renderer.Renderer3;
import muse.util.KeyCodes;
import muse.util.Log;
import muse.util.TextManager;
import muse.util.TimeKeeper;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglText;

/**
 * Two-page gazette reader.
 */
class GazettePanel extends DmglFrame implements DmglKeys, KeyCodes {

    private Renderer3 renderer;
    private PanelManager controller;
    private GazetteBody gazetteBody;
    
    /**
     * Page number shown on the left; it starts at 1 and moves in steps of 2, so it stays odd and
     * the right side shows pageNumber + 1.
     */
    private int pageNumber = 1;
    private int maxPage;
    
    private boolean initialized = false;

    DmglButton previousButton;
    DmglButton nextButton;
    DmglButton returnButton;

    DmglText leftPageText;
    DmglText rightPageText;

    DmglLabel leftPageNumber;
    DmglLabel rightPageNumber;

    DmglImage headerLeft;
    DmglImage headerRight;
    DmglImage background;


    public GazettePanel(Renderer3 renderer, ClientUiController uiController) {
        super(renderer, renderer.getFontRenderer(), renderer.mediaManager);
        this.renderer = renderer;
        controller = PanelManager.getInstance();
    }


    public void load(WidgetLoader loader) {
        // The frame is reinitialized on every load while the widgets are built only once.
        super.initialize();
        if ( ! initialized ) {
            createWidgets(loader);
        }    
        initialized = true;
        resized();
    }


    public void reset() {
        
    }    


    public void createWidgets(WidgetLoader loader) {
        if (initialized) {
            return;
        }
        background      = new DmglImage("Gazette Panel Background", this);
        headerLeft      = new DmglImage("Gazette Panel Header Left", this);
        headerRight     = new DmglImage("Gazette Panel Header Right", this);

        previousButton  = new DmglButton(this, "Gazette Panel Previous Button");
        nextButton      = new DmglButton(this, "Gazette Panel Next Button");

        leftPageText    = new DmglText(this, "Gazette Panel Page Left");
        rightPageText   = new DmglText(this, "Gazette Panel Page Right");

        leftPageNumber  = new DmglLabel(this, "Gazette Panel Left Page Number");
        rightPageNumber = new DmglLabel(this, "Gazette Panel Right Page Number");

        returnButton    = new DmglButton(this, "Gazette Panel Return Button");

        try {
            loader.loadImage(headerLeft);
            loader.loadImage(headerRight);
            loader.loadImage(background);
            loader.loadButton(previousButton);
            loader.loadButton(nextButton);
            loader.loadText(leftPageText);
            loader.loadText(rightPageText);
            loader.loadLabel(leftPageNumber);
            loader.loadLabel(rightPageNumber);
            loader.loadButton(returnButton);
        } catch (Exception e) {
            Log.logFatalAndExit("Error loading widgets." + e);
        } 

        previousButton.setActionHandler(this);
        nextButton.setActionHandler(this);
        returnButton.setActionHandler(this);
    }


    public void resized() {
    }


    public void processKey(int key) {
        switch (key) {
            case 27: // Esc
                close();
                break;
            
            default:
                // Only Esc is handled here; every other key goes to the frame's keyboard dispatch.
                dispatchKeyboard(key);
        }
    }


    public void repaint() { 
        draw(TimeKeeper.getRawTime());
    }


    final void setGazetteBody(Entity e) {
        // The entity itself is cast to GazetteBody, so an entity of any other type throws
        // ClassCastException here.
        gazetteBody = (GazetteBody)e;
    }


    void updatePages() {
        // Both header images receive the same header texture.
        headerLeft.addTexture(0, gazetteBody.getGazetteHeader());
        headerRight.addTexture(0, gazetteBody.getGazetteHeader());
        background.addTexture(0, gazetteBody.getGazetteBackground());

        // clean up
        pageNumber = 1;
        // display; -10 means the pages were loaded
        if(TextManager.loadPages(gazetteBody.getMediaURL()) == -10){
            maxPage = TextManager.getPageCount();
            leftPageText.setText(TextManager.getPage(pageNumber));
            leftPageNumber.setText(Integer.toString(pageNumber));
            String nextPage = TextManager.getPage(pageNumber + 1);

            // An empty second page means only one page loaded, so the right side and its number
            // are left blank.
            if(nextPage.length() <= 0) {
                // successfully read text but 1 page
                rightPageText.setText("");
                rightPageNumber.setText("");
            } else {
                rightPageText.setText(nextPage);
                rightPageNumber.setText(Integer.toString(pageNumber + 1));  
            }
        } else {
            // failed to read text
            maxPage = 0;
            // On a failed load every text and number is blanked and maxPage is 0, so a next press
            // (1 + 2 = 3 > 0) falls back without sound.
            leftPageText.setText("");
            leftPageNumber.setText("");
            rightPageText.setText("");
            rightPageNumber.setText("");
        }
    }


    private void close() {
        controller.closePanel(this);
        controller.returnTo3DWorld();
    }


    public void processAction(int eventId, Object sender) {
		if (sender instanceof DmglButton) {
			DmglButton activeButton = (DmglButton) sender;

			// handle next page event
            if (activeButton == nextButton && eventId == 0) {
                // Example with maxPage 5: from spread 1-2, next gives 3 and shows 3-4; next again
                // gives 5, which equals maxPage, so page 5 shows alone; a further next gives 7 > 5
                // and reverts to 5 with no sound or redraw. With maxPage 4, spread 3-4 is the
                // last, since 5 > 4.
                pageNumber += 2;

                // out of page range, return to previous page
                if (pageNumber > maxPage) {
                    pageNumber -= 2;
                    return;
                }
                // The sound plays only after the range check passes, so a rejected turn is silent.
                renderer.mediaManager.playSound2(gazetteBody.getGazetteSoundBindNumber());

                // for normal cases 
                leftPageText.setText(TextManager.getPage(pageNumber));
                leftPageNumber.setText(Integer.toString(pageNumber));

                // edge cases (end of pages)
                if (pageNumber == maxPage) {
                    // the next page is not actually available, clear out text and page #'s
                    rightPageText.setText("");
                    rightPageNumber.setText("");
                } else {
                    // normal operation of right text
                    rightPageText.setText(TextManager.getPage(pageNumber + 1));
                    rightPageNumber.setText(Integer.toString(pageNumber + 1));
                }
			
            // handle previous page event
            } else if (activeButton == previousButton && eventId == 0) {
                // From 3, previous gives 1 and shows 1-2; from 1 it gives -1, which is reset to 1
                // and returns with no sound or redraw.
                pageNumber -= 2;

                // out of page range, return to next page
                if (pageNumber < 1) { // number too small
                    pageNumber = 1;
                    return;
                }

                renderer.mediaManager.playSound2(gazetteBody.getGazetteSoundBindNumber());
                // for normal cases
                leftPageText.setText(TextManager.getPage(pageNumber));
                leftPageNumber.setText(Integer.toString(pageNumber));
                // The right page is refilled without the pageNumber == maxPage check, because the
                // left page was reached by earlier next presses, so a page after it always exists.
                rightPageText.setText(TextManager.getPage(pageNumber + 1));
                rightPageNumber.setText(Integer.toString(pageNumber + 1));

            // handle return button event
			} else if (activeButton == returnButton && eventId == 0) {
                close();
			}
		}
    }
}
