package muse.editor.skin;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Exits the editor when the window is closed.
 */

class SkinEditorWindowListener extends WindowAdapter {
  private final SkinEditor editor;

  SkinEditorWindowListener (SkinEditor skinEditor) {
    this.editor = skinEditor;
  }

  /**
   * Closing the window runs the editor's own exit path instead of only disposing the frame.
   */
  @Override
  public void windowClosing(WindowEvent evt) {
    editor.exitApplication();
  }
}
