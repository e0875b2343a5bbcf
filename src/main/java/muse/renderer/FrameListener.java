/*
 * Per-frame callback contract, with reset, visibility and enable switches.
 */
package muse.renderer;

public interface FrameListener {
	void update(long ellapsedMillis);

	void reset();

	void setVisible(boolean visible);

	boolean isVisible();

	void setEnabled(boolean enabled);
}
