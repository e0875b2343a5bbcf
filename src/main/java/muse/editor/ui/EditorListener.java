package muse.editor.ui;

/**
 * EditorListener: interface to intercept editor events.
 */

public interface EditorListener {

  /**
   * Instructs the EditorListener to respond to a new selection event.
   * @param selection new selection.
   */
  public void handleSelection(ProgressListener selection);

  /**
   * Instructs the EditorListener to refresh its state and contents.
   */
  public void refresh();

  /**
   * Instructs the EditorListener to incorporate a new object.
   * @param newObject new ProgressEvent object to handle.
   */
  public void onAdded(ProgressEvent newObject);

  /**
   * Instructs the EditorListener to remove an existing object.
   * @param newObject new ProgressEvent object to handle.
   */
  public void onRemoved(ProgressEvent newObject);

  /**
   * Instructs the EditorListener that the index value has changed.
   * @param newIndex new index id to point to.
   */
  public void onIndexChanged(int newIndex);

  /**
   * Returns instance name for class that implements this interface.
   * @return String containing instance name.
   */
  public String getName2();

}
