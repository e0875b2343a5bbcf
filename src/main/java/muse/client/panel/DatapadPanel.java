/*
 * Shows a datapad entity's text one page at a time, with previous, next and return buttons.
 * setDatapadBody must run before updatePages, processKey or processAction, since all three read
 * the stored body. load builds the widgets once through the loader. updatePages then applies the
 * body's textures, sizes and button state and loads its pages through TextManager. Pages turn
 * through button actions, and closing, by button or key, hands control back to the 3D world
 * through the shared PanelManager.
 */
package muse.client.panel;

import muse.client.ClientUiController;
import muse.entity.Entity;
import muse.game.entity.DatapadBody;
import muse.jni.dmgl.DmglKeys;
import muse.renderer.Renderer3;
import muse.util.DebugLog;
import muse.util.KeyCodes;
import muse.util.Log;
import muse.util.TextManager;
import muse.util.TimeKeeper;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglText;

/**
* Single-page datapad reader.
*/
class DatapadPanel extends DmglFrame implements DmglKeys, KeyCodes {

    private Renderer3 renderer;
    private PanelManager controller;
    private DatapadBody datapadBody;
    
    /**
     * 1-based index of the page on screen, kept between 1 and maxPage by processAction; maxPage is
     * 0 when no pages loaded.
     */
    private int pageNumber = 1;
    private int maxPage;
    
    private boolean initialized = false;

    DmglButton previousButton;
    DmglButton nextButton;
    DmglButton returnButton;

    DmglText pageText;

    DmglImage background;


    public DatapadPanel(Renderer3 renderer, ClientUiController uiController) {
        super(renderer, renderer.getFontRenderer(), renderer.mediaManager);
        this.renderer = renderer;
        controller = PanelManager.getInstance();
    }


    public void load(WidgetLoader loader) {
        // The frame is reinitialized on every load, but the widgets are created only the first
        // time.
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

        background     = new DmglImage("Datapad Background", this);
        pageText       = new DmglText(this, "Datapad Page");
        previousButton = new DmglButton(this, "Datapad Previous Button");
        nextButton     = new DmglButton(this, "Datapad Next Button");
        returnButton   = new DmglButton(this, "Datapad Return Button");

        try {
            loader.loadImage(background);
            loader.loadText(pageText);
            loader.loadButton(previousButton);
            loader.loadButton(nextButton);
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
            
			// Key codes 350 and 352 close the panel only while the body reports its buttons
			// disabled; with buttons enabled these keys are ignored, and they never reach
			// dispatchKeyboard.
			case 350:
			case 352:

				// Only close when the buttons aren't enabled
				if (!datapadBody.buttonsEnabled()) {
					close();
				}

				break;

            default:
                dispatchKeyboard(key);
        }
    }


    public void repaint() { 
        draw(TimeKeeper.getRawTime());
    }


    final void setDatapadBody(Entity e) {
        // Stores the entity's body, cast to DatapadBody, so a body of any other type throws
        // ClassCastException here.
        datapadBody = (DatapadBody)e.getBody();
    }


    void updatePages() {
        background.addTexture(0, datapadBody.getDatapadBackground());

        boolean state = datapadBody.buttonsEnabled();
        // All three buttons share one active state taken from the body, the same state
        // processAction checks before handling any press.
        previousButton.setActive(state);
        nextButton.setActive(state);
        returnButton.setActive(state);

        pageText.setSize(datapadBody.textWidth, datapadBody.textHeight);
        background.setSize(datapadBody.bckWidth, datapadBody.bckHeight);

        // clean up
        pageNumber = 1;
        // display; -10 means the pages were loaded
        if(TextManager.loadPages(datapadBody.getMediaURL()) == -10){
            // On success, maxPage comes from TextManager's page count and page 1 is shown scrolled
            // to the top; processAction later asks TextManager for pages by number alone, so it
            // relies on the pages loaded here.
            maxPage = TextManager.getPageCount();
            pageText.clear();
            pageText.setText(TextManager.getPage(pageNumber));
            pageText.scrollToTop();
        } else {
            // failed to read text
            if (datapadBody.getMediaURL() != null && !datapadBody.getMediaURL().equals("")) {
                // The warning is skipped when the URL is null or empty, so a datapad with no media
                // just shows a blank page; with maxPage 0, next from page 1 gives 2 > 0 and falls
                // back to 1.
                DebugLog.warn("DatapadPanel: error occured while loading mediaURL [" + datapadBody.getMediaURL() + "]");
            }
            maxPage = 0;
            pageText.setText("");
        }
    }


    private void close() {
        controller.closePanel(this);
        controller.returnTo3DWorld();
    }


    public void processAction(int eventId, Object sender) {
        // While the body's buttons are disabled, every button action is ignored.
        if (!datapadBody.buttonsEnabled()) {
            return;
        }

		if (sender instanceof DmglButton) {
			DmglButton activeButton = (DmglButton) sender;

			// handle next page event
            if (activeButton == nextButton && eventId == 0) {
                // Example with maxPage 3 on page 3: next raises pageNumber to 4, which exceeds 3,
                // so it drops back to 3 and the text is left unchanged.
                pageNumber ++;

                // out of page range, return to previous page
                if (pageNumber > maxPage) {
                    pageNumber --;
                    return;
                }

                // for normal cases 
                pageText.setText(TextManager.getPage(pageNumber));
			
            // handle previous page event
            } else if (activeButton == previousButton && eventId == 0) {
                pageNumber --;

                // out of page range, return to next page
                if (pageNumber < 1) { // number too small
                    // On page 1, previous gives 0, which is reset to 1 with no redraw.
                    pageNumber = 1;
                    return;
                }

                pageText.setText(TextManager.getPage(pageNumber));

            // handle return button event
			} else if (activeButton == returnButton && eventId == 0) {
                close();
			}
		}
    }
}
