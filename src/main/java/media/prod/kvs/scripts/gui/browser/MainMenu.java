/*
 * Builds the main menu frame from its XML layout, turns off escape handling in the panel manager,
 * then removes the frame from the script controller. Other code reaches the frame through getFrame
 * or asks it to show the server-down dialog.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.util.script.ClientScript;

public class MainMenu extends ClientScript{

    private MainMenuFrame mainMenuFrame;
    
    public void initialize(){
        //ensure the mouse pointer is set
        sc.setHandCursor("interface/pointers/arrow.png");

        mainMenuFrame = new MainMenuFrame(sc);
        new WidgetLoader().loadFrame(mainMenuFrame, "/scripts/gui/browser/MainMenu.xml");
        mainMenuFrame.initialize();
        PanelManager.getInstance().setEscapeEnabled(false);
        sc.removeFrame(mainMenuFrame);
    }
    
    public MainMenuFrame getFrame(){
        return mainMenuFrame;
    } 
    
    public void showServerDownDialog(){
        mainMenuFrame.showServerDownDialog();
    }
}
