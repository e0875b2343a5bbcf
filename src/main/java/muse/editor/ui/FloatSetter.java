/*
 * Callback interface that hands a single float value to an implementer.
 */
package muse.editor.ui;

public interface FloatSetter {
	public void setValue(float value);
}
