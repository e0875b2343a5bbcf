/*
 * Draws a graph widget, as filled bars or a connected line, from values pulled from a
 * GraphFunction on every draw. Each value is scaled between the function's y-range bounds into the
 * widget's relative height, and x advances by relativeWidth divided by the number of values.
 * Drawing happens in a unit 0..1 projection, after which the projection is reset to canvas pixels.
 */
package muse.util.dmgl;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.util.Clock;

public class DmglGraph extends DmglWidget {
	/**
	 * Registers itself with the frame during construction.
	 */
	public DmglGraph(DmglFrame frame, String name) {
		super(frame, 0);

		this.frame.add(this);

		setName(name);

		window = this.frame.window;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public void setGraphFunction(GraphFunction graphFunction) {
		this.graphFunction = graphFunction;
	}

	public void setColor(float r, float g, float b, float alpha) {
		colorR = r;
		colorG = g;
		colorB = b;
		this.alpha = alpha;
	}

	public void draw() {
		draw(Clock.now());
	}

	/**
	 * Queries the graph function even when the widget is invisible. Example: yRange [0, 10], a
	 * value of 5 and relativeHeight 0.4 give a bar 0.2 high, and eight values over a relativeWidth
	 * of 0.8 give a barWidth of 0.1.
	 */
	public void draw(long dt) {
		values = graphFunction.getValues(dt);
		yRange = graphFunction.getYRange(dt);
		barWidth = relativeWidth / values.length;

		DmglWindow window = frame.window;

		if (!isVisible()) {
			return;
		}

		window.loadIdentity();
		window.ortho2D(0.0D, 1.0D, 0.0D, 1.0D);
		window.color(colorR, colorG, colorB, alpha);

		// A style other than BAR or LINE draws nothing.
		switch (style) {
		case BAR:
			drawBarStyle();
			break;

		case LINE:
			drawLineStyle();
		}

		// Colour and projection are reset so later widgets are not tinted and keep pixel
		// coordinates.
		window.color(1.0F, 1.0F, 1.0F, 1.0F);

		window.loadIdentity();
		window.ortho2D(0.0D, window.getCanvasWidth(), 0.0D, window
				.getCanvasHeight());
	}

	/**
	 * Draws one segment between each neighbouring pair of values, so n values give n-1 segments.
	 */
	public void drawLineStyle() {
		window.begin(GL.GL_LINES);
		for (int i = 0; i < values.length - 1; i++) {
			float x1 = relativeBottomLeftX + i * barWidth;
			float h1 = (values[i] - yRange[0]) / (yRange[1] - yRange[0])
					* relativeHeight;
			float h2 = (values[(i + 1)] - yRange[0])
					/ (yRange[1] - yRange[0]) * relativeHeight;

			window.vertex(x1, relativeBottomLeftY + h1);
			window.vertex(x1 + barWidth, relativeBottomLeftY + h2);
		}
		window.end();
	}

	/**
	 * Binds the frame's shared white texture so the current colour shows as a solid fill.
	 */
	public void drawBarStyle() {
		window.bindTexture(GL.GL_TEXTURE_2D,
				frame.whiteBind);
		window.begin(GL.GL_TRIANGLES);
		// Two triangles per bar.
		for (int i = 0; i < values.length; i++) {
			float x = relativeBottomLeftX + i * barWidth;
			float h = (values[i] - yRange[0]) / (yRange[1] - yRange[0])
					* relativeHeight;

			window.texCoord(0, 0);
			window.vertex(x, relativeBottomLeftY, 0.0F);
			window.texCoord(1, 0);
			window.vertex(x + barWidth, relativeBottomLeftY, 0.0F);
			window.texCoord(0, 1);
			window.vertex(x, relativeBottomLeftY + h, 0.0F);

			window.texCoord(1, 0);
			window.vertex(x + barWidth, relativeBottomLeftY, 0.0F);
			window.texCoord(1, 1);
			window.vertex(x + barWidth, relativeBottomLeftY + h, 0.0F);
			window.texCoord(0, 1);
			window.vertex(x, relativeBottomLeftY + h, 0.0F);
		}
		window.end();
	}

	public void processStates() {
	}

	private GraphFunction graphFunction;

	private int style;

	private float[] yRange;

	private float[] values;

	private float colorR = 0.0F;

	private float colorG = 0.0F;

	private float colorB = 0.0F;

	private float alpha = 1.0F;

	private boolean dirty;

	private boolean autoScale;

	private float barWidth;

	private DmglWindow window;

	public static final int BAR = 0;

	public static final int LINE = 1;
}
