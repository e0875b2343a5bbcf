/*
 * Holds the two-position state shared by switch widgets, plus a rectangular hot spot in canvas
 * pixels that replaces the widget's own hit test. The named constructor registers the widget with
 * the frame, enables mouse selection, and makes the frame its action handler.
 */
package muse.util.dmgl;

public abstract class DmglSwitch extends DmglWidget
{
        public static final int POSITION1 = 1;
        public static final int POSITION2 = 2;

        /**
         * Starts at 1, equal to IN_POSITION1; subclasses may store other codes here.
         */
        protected int state = POSITION1;

        public static final int PRESSED = 0;
        public static final int IN_POSITION1 = 1;
        public static final int IN_POSITION2 = 2;

        protected int hotLeft;
	protected int hotRight;
	protected int hotBottom;
	protected int hotTop;


	public DmglSwitch() {
	}

        public void setFrame(DmglFrame dmglFrame)
        {
            super.setFrame(dmglFrame);
            super.setMouseSelection(true);
        }

	public DmglSwitch(DmglFrame dmglFrame, String name) {

		super(dmglFrame);
            super.setName(name);
            frame.add(this);

            // set react to mouse events
            super.setMouseSelection(true);
            super.setActionHandler(frame);

	}

        public void setState(int nState)
        {
            state = nState;
        }

        public int getState()
        {
            return state;
        }

	/**
	 * Edges are fractions of the canvas, so 0.25 on a 640-pixel width gives 160.
	 */
	public void setHotSpot (
				float nLeftEdge,
				float nBottomEdge,
				float nRightEdge,
				float nTopEdge
	) {

		int screenWidth = frame.window.getCanvasWidth();
		int screenHeight = frame.window.getCanvasHeight();

		hotLeft = (int) (nLeftEdge * screenWidth);
		hotBottom = (int) (nBottomEdge * screenHeight);
		hotRight = (int) (nRightEdge * screenWidth);
		hotTop = (int) (nTopEdge * screenHeight);
	}

        public boolean contains(int x, int y) {
            // override dmglWidget.contains
            if (x > hotLeft && x < hotRight &&
                y > hotBottom && y < hotTop) {
                return true;
            }
            return false;
        }
        public void processStates()
        {

        }
}
