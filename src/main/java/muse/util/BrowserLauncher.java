package muse.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the user's browser: through the desktop when it can browse, else with xdg-open.
 */
public class BrowserLauncher {

    public static void openUrl(String url) throws Exception {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(new URI(url));
        } else {
            Runtime.getRuntime().exec(new String[] { "xdg-open", url });
        }
    }
}
