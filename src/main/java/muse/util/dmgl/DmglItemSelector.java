/*
 * Lays out icon widgets in a grid, each with a numbered text label. It tracks one selected index
 * whose icon is active and bordered, while the other icons are inactive. icons and labels are
 * parallel vectors kept at the same indices; add, remove and clear rerun layoutIcons, which
 * re-marks the selection and repositions every icon. Cell sizes are fractions of the canvas,
 * converted to pixels once in the constructor, and trigger forwards to the selected icon.
 */
package muse.util.dmgl;

import java.util.Vector;

public class DmglItemSelector extends DmglWidget {
	/**
	 * Sets the font scale to 0.8 before reading the character height, so the cell height includes
	 * room for one label line. Example: on a 1280-pixel-wide canvas, (0.0047 + 0.0703 + 0.0031) ×
	 * 1280 ≈ 99.97, which casts to a cellWidth of 99. Later setIconSize or setIconGap calls do not
	 * change these cell sizes.
	 */
	public DmglItemSelector(DmglFrame frame, String name) {
		super(frame, ITEMSELECTOR);

		setName(name);

		this.frame.add(this);
		icons = new Vector(5);
		labels = new Vector(5);

		canvasWidth = this.frame.window
				.getCanvasWidth();
		canvasHeight = this.frame.window
				.getCanvasHeight();

		this.frame.fontRenderer.setFontScaleToWindow(0.8F);

		cellWidth = (int) ((gapLeft + iconWidth + gapRight) * canvasWidth);
		cellHeight = (int) ((gapBottom + iconHeight + gapTop) * canvasHeight + this.frame.fontRenderer
				.getCharHeight());
	}

	/**
	 * Resizes the icon to the icon fraction of the canvas and lays the grid out again; the icon is
	 * not added to the frame here.
	 */
	public void add(DmglWidget widget, String label) {
		widget.setSize((int) (iconWidth * canvasWidth),
				(int) (iconHeight * canvasHeight));

		icons.addElement(widget);
		labels.addElement(label);
		layoutIcons();
	}

	/**
	 * Keeps the same icon selected when an earlier one is removed: with selection 3, removing
	 * index 1 makes the selection 2. Removing the selected icon moves the selection to 0.
	 */
	public void remove(DmglWidget widget) {
		int index = icons.indexOf(widget);

		if (index == selectedIndex) {
			selectedIndex = 0;
		} else if (index < selectedIndex) {
			selectedIndex -= 1;
		}

		labels.removeElementAt(index);
		icons.removeElement(widget);
		frame.remove(widget);
		widget = null;
		layoutIcons();
	}

	public void clear() {
		for (int i = 0; i < icons.size(); i++) {
			frame.remove((DmglWidget) icons.elementAt(i));
		}

		labels.clear();
		icons.clear();

		layoutIcons();
	}

	public void setTextColor(float r, float g, float b) {
		textColorR = r;
		textColorG = g;
		textColorB = b;
	}

	/**
	 * Columns fit between equal left and right margins of getLocX(), and rows is the ceiling of
	 * icons over columns, computed by integer division. Example: canvas 1280, x 40 and cellWidth
	 * 99 give 1200 / 99 = 12 columns, and 14 icons give (14 + 11) / 12 = 2 rows. Row i sits at
	 * getLocY() + (rows - i - 1) × cellHeight, so row 0 gets the largest y; the last row may be
	 * partial.
	 */
	private void layoutIcons() {
		for (int i = 0; i < icons.size(); i++) {
			if (selectedIndex == i) {
				((DmglWidget) icons.elementAt(i)).setActive(true);
			} else {
				((DmglWidget) icons.elementAt(i)).setActive(false);
			}

		}

		// Grid layout: rows are filled top-down, left to right.
		columns = ((frame.window
				.getCanvasWidth() - 2 * getLocX()))
				/ cellWidth;
		int rows = (int) Math
				.floor((icons.size() + (columns - 1)) / columns);
		for (int i = 0; i < rows; i++) {
			int cols = Math.min(columns, icons.size() - i * columns);
			for (int j = 0; j < cols; j++)
				((DmglWidget) icons.elementAt(i * columns + j)).setLocation(j
						* cellWidth + getLocX(), rows * cellHeight
						+ getLocY() - (i + 1) * cellHeight);
		}
	}

	/**
	 * Moves to the lower index, wrapping from 0 to the last icon; does nothing while the selection
	 * is negative.
	 */
	public void selectNext() {
		if (selectedIndex < 0) {
			return;
		}

		((DmglWidget) icons.elementAt(selectedIndex)).setActive(false);

		selectedIndex -= 1;

		if (selectedIndex < 0) {
			selectedIndex = (icons.size() - 1);
		}

		((DmglWidget) icons.elementAt(selectedIndex)).setActive(true);
	}

	/**
	 * Moves to the higher index, wrapping from the last icon back to 0 by modulo.
	 */
	public void selectPrevious() {
		if (selectedIndex < 0) {
			return;
		}

		((DmglWidget) icons.elementAt(selectedIndex)).setActive(false);

		selectedIndex = ((selectedIndex + 1) % icons.size());

		((DmglWidget) icons.elementAt(selectedIndex)).setActive(true);
	}

	public void setIconSize(float width, float height) {
		iconWidth = width;
		iconHeight = height;
	}

	public void setIconGap(float lg, float rg, float tg, float bg) {
		gapLeft = lg;
		gapRight = rg;
		gapTop = tg;
		gapBottom = bg;
	}

	/**
	 * Accepts any index. An out-of-range index deactivates the old icon without activating
	 * another, and a negative one makes selectNext and selectPrevious do nothing.
	 */
	public void setSelectedIconIndex(int index) {
		if ((selectedIndex >= 0) && (selectedIndex < getSize()))
			((DmglWidget) icons.elementAt(selectedIndex)).setActive(false);

		selectedIndex = index;

		if ((selectedIndex >= 0) && (selectedIndex < getSize()))
			((DmglWidget) icons.elementAt(selectedIndex)).setActive(true);
	}

	public int getSelectedIconIndex() {
		return selectedIndex;
	}

	/**
	 * Vector.elementAt throws when the index is out of range, for example on an empty selector.
	 */
	public DmglWidget getSelectedWidget() {
		return (DmglWidget) icons.elementAt(selectedIndex);
	}

	public void setFontScale(float scale) {
		fontScale = scale;
	}

	public float getFontScale() {
		return fontScale;
	}

	public int getSize() {
		return icons.size();
	}

	public void trigger() {
		getSelectedWidget().trigger();
	}

	public void setVisible(boolean v) {
		super.setVisible(v);

		if (v) {
			for (int i = 0; i < icons.size(); i++)
				((DmglWidget) icons.elementAt(i)).setVisible(true);
		} else
			for (int i = 0; i < icons.size(); i++)
				((DmglWidget) icons.elementAt(i)).setVisible(false);
	}

	/**
	 * Casts every icon to DmglButton, so only buttons may be added. Labels are numbered from 1,
	 * e.g. "1 Map" for index 0, and placed at the icon's locationY plus its height plus 3 pixels.
	 */
	public void draw() {
		if (!isVisible()) {
			return;
		}

		frame.fontRenderer.setColor(
				textColorR, textColorG, textColorB);
		frame.fontRenderer
				.setFontScaleToWindow(fontScale);
		for (int i = 0; i < icons.size(); i++) {
			DmglButton widget = (DmglButton) icons.elementAt(i);
			if (selectedIndex == i) {
				widget.showBorder(true);
			} else {
				widget.showBorder(false);
			}
			String text = (i + 1) + " " + (String) labels.elementAt(i);

			frame.fontRenderer
					.drawCharsTextured(widget.locationX, widget.locationY
							+ widget.getHeight() + 3,
							text.toCharArray(), text.length());
		}

		// Restores scale and style so text drawn afterwards is not affected.
		frame.fontRenderer.setFontScale(1.0F);
		frame.fontRenderer.resetStyle();
	}

	public void processStates() {
	}

	public void resized() {
	}

	private Vector icons;

	private Vector labels;

	private float iconWidth = 0.0703F;

	private float iconHeight = 0.0938F;

	private float gapLeft = 0.0047F;

	private float gapRight = 0.0031F;

	private float gapTop = 0.0047F;

	private float gapBottom = 0.0047F;

	private int columns;

	private int selectedIndex = 0;

	private float textColorR = 1.0F;

	private float textColorG = 1.0F;

	private float textColorB = 1.0F;

	/**
	 * Matches the scale the constructor used when measuring the label height.
	 */
	private float fontScale = 0.8F;

	private int cellWidth;

	private int cellHeight;

	private int canvasWidth;

	private int canvasHeight;

	private boolean initialized = false;
}
