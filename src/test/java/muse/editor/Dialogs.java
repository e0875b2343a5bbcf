package muse.editor;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;

/** Finds what the editors' dialogs show, for the editors' tests. */
public final class Dialogs {
    private Dialogs() {
    }

    /** The first component of that type in a showing dialog, waited for. */
    public static <T> T shown(Class<T> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    for (Component k : ((JDialog) w).getContentPane().getComponents()) {
                        if (type.isInstance(k)) {
                            return type.cast(k);
                        }
                    }
                }
            }
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }
}
