package muse.util.dmgl;

import java.util.List;
import java.util.Vector;

import muse.jni.dmgl.MouseButtonListener;
import muse.jni.dmgl.MouseDraggedListener;
import muse.jni.dmgl.MouseMovedListener;
import muse.util.TimeKeeper;

/* This class handles the mouse for the class DmglFrame.
 */
public class DmglMouseManager implements MouseButtonListener, MouseDraggedListener, MouseMovedListener
{
  /**
   * setPointer ignores these values.
   */
  public static final int
          POINTER_NORMAL = 0,
          POINTER_BUSY = 1,
          POINTER_SELECT = 2,
          POINTER_TEXTSELECT = 3;

  private DmglFrame frame;

  // Last known mouse pointer coordinates.
  public int locX, locY;

  public int
          width = 0,
          height = 0;

  /**
   * Kept in ascending getLocZ order. Press and release go to the first match, so the lowest z
   * wins. With equal z, the widget added first wins.
   */
  private Vector widgets = new Vector();

  private Vector motionWidgets = new Vector();

  /**
   * These flags record which listeners have been registered. suspend(false) re-registers only
   * those, and suspend(true) leaves the flags set.
   */
  private boolean
          mouseButtonListenerAdded = false,
          draggedListenerAdded = false,
          movedListenerAdded = false;

  private DmglWidget hoverWidget = null;

  // This is the basic constructor for the mouse handler class.
  public DmglMouseManager(DmglFrame owner)
  {
    this.frame = owner;
  }

  // This method is like a multiplexor for adding or removing the
  // mouse button, moved and dragged listeners.
  public void suspend(boolean doIt)
  {
    // Removes all three listeners, even ones that were never added.
    if (doIt)
    {
      frame.renderSurface.getInputManager().removeMouseButtonListener(this);
      frame.window.removeMouseDraggedListener(this);
      frame.window.removeMouseMovedListener(this);
    }
    else
    {
      if (mouseButtonListenerAdded)
      {
        frame.renderSurface.getInputManager().addMouseButtonListener(this);
      }

      if (draggedListenerAdded)
      {
        frame.window.addMouseDraggedListener(this);
      }

      if (movedListenerAdded)
      {
        frame.window.addMouseMovedListener(this);
      }
    }
  }

  // This method sets the given coordinates to the current mouse pointer
  // position
  public void setLocation(int xPos, int yPos)
  {
    locX = xPos;
    locY = yPos;
  }

  // This method will be called by a handler object to include itself into
  // the widget list.
  public boolean addWidget(DmglWidget w)
  {
    // if there is not already a button listener add it
    if (!mouseButtonListenerAdded)
    {
      frame.renderSurface.getInputManager().addMouseButtonListener(this);
      mouseButtonListenerAdded = true;
    }

    // Check if the widget is already in the list.
    if (widgets.contains(w))
    {
      return false;
    }

    widgets.addElement(w);

    sortByZ(widgets);

    return true;
  }

  // This method sorts the given list according to the z-values of the
  // widget which are in the list.
  private void sortByZ(List v)
  {
    int i, j;

    if (v.size() > 1) // sort if there are enough elements
    {
      for (i = 0; i < v.size() - 1; i++)
      {
        for (j = 0; j < v.size() - 1 - i; j++)
        {
          if (((DmglWidget) v.get(j + 1)).getLocZ() < ((DmglWidget) v.get(j)).getLocZ())
          {
            DmglWidget w = (DmglWidget) v.get(j);
            v.remove(j);
            v.add(j + 1, w);
          }
        }
      }
    }
  }

  // this method can be used to remove the widget from being handled
  // in the standard widget list.
  public void removeWidget(DmglWidget w)
  {
    // The button listener stays registered even when the list becomes empty.
    widgets.removeElement(w);
  }

  /**
   * The moved and dragged listeners are always registered together.
   */
  public boolean addMotionWidget(DmglWidget w)
  {
    // If there is no moved mouse listener we add it.
    if (!movedListenerAdded)
    {
      frame.window.addMouseMovedListener(this);
      frame.window.addMouseDraggedListener(this);

      movedListenerAdded = true;
      draggedListenerAdded = true;
    }

    if (motionWidgets.contains(w))
    {
      return false;
    }

    motionWidgets.add(w);

    sortByZ(motionWidgets);

    return true;
  }

  // Removes the widget from the motion handler list.
  public void removeMotionWidget(DmglWidget w)
  {
    motionWidgets.remove(w);
  }

  // This is the main method for checking the mouse pressed event. It searches
  // the widget list for the first active, visible widget under the pointer,
  // marks it as pressed and focused and notifies it.
  public boolean mousePressed(int x, int y, int n)
  {
    setLocation(x, y);

    if (frame.isMuted())
    {
      return false;
    }

    // Go through all widgets and check if they want to handle the
    // mouse event.
    for (int i = 0; i < widgets.size(); i++)
    {
      DmglWidget w = (DmglWidget) widgets.elementAt(i);
      if (w.isActive() &&
              w.isVisible() &&
              w.contains(x, y))
      {
        w.setPressed(true);
        w.setFocused(true);
        w.pressed(locX, locY, n);
        return true;
      }
    }

    // no one accepted the mouse press
    return false;
  }

  // This is the main method for handling the release of a mouse button.
  public boolean mouseReleased(int x, int y, int n)
  {
    setLocation(x, y);

    if (frame.isMuted())
    {
      return false;
    }

    // Go through all widgets and check if they want to handle
    // the mouse event.
    for (int i = 0; i < widgets.size(); i++)
    {
      DmglWidget w = (DmglWidget) widgets.elementAt(i);
      if (w.isActive() &&
              w.isPressed() &&
              w.isVisible())
      {
        w.setPressed(false);
        w.released(locX, locY, n);
        return true;
      }
    }

    // no one accepts this event
    return false;
  }

  // this method checks if the mouse has moved over a widget of the motion list.
  // if this happens the method changes the state - this is the HOVER state.
  // events will be fired here.
  public void mouseMoved(int x, int y, int n)
  {
    setLocation(x, y);

    if (frame.isMuted())
    {
      return;
    }

    // Go through all widgets that are in this list.
    // A HOVER state can be enabled but also disabled at this moment.
    for (int i = 0; i < motionWidgets.size(); i++)
    {
      DmglWidget w = (DmglWidget) motionWidgets.get(i);
      // the tooltip will also be called here
      if (w.contains(x, y))
      {
        w.setToolTipAnchor(TimeKeeper.getRawTime(), x, y);
      }
      else
      {
        // the pointer is not over this widget
        // this can mean that it was left
        if (w.isFocused())
        {
          w.setFocused(false);
          w.exited(locX, locY, n);
          if (w == hoverWidget)
          {
            hoverWidget = null;
          }
        }

        // if a tooltip is shown we now remove it.
        if (w.isToolTipShown())
        {
          w.hideToolTip();
        }
      }
    }

    // Now we check if some one is interested in this event
    for (int i = 0; i < motionWidgets.size(); i++)
    {
      DmglWidget w = (DmglWidget) motionWidgets.get(i);

      if (w.contains(x, y) &&
              w.isActive())
      {
        // if the flag is not set we have at this moment
        // entered the widget.
        if (!w.isFocused())
        {
          // if there is already a hoverWidget we must send exited
          // to it.
          if (hoverWidget != null && hoverWidget != w)
          {
            hoverWidget.setFocused(false);
            hoverWidget.exited(locX, locY, n);

            // we must also remove the tooltip from the old widget
            if (hoverWidget.isToolTipShown())
            {
              hoverWidget.hideToolTip();
            }
          }

          w.setFocused(true);
          w.entered(locX, locY, n);
          hoverWidget = w;
        }
        // Only the first active widget under the pointer, in z order, is considered.
        break;
      }
    }
  }

  // This method handles the mouse dragged event.
  // It notifies every active, pressed and visible motion widget.
  public void mouseDragged(int x, int y, int n)
  {
    setLocation(x, y);

    if (frame.isMuted())
    {
      return;
    }

    for (int i = 0; i < motionWidgets.size(); i++)
    {
      DmglWidget w = (DmglWidget) motionWidgets.elementAt(i);
      if (w.isActive() &&
              w.isPressed() &&
              w.isVisible())
      {
        w.dragged(locX, locY, n);
      }
    }
  }

  // Currently it does nothing.
  public void setPointer(int type)
  {
  }

  // This method returns the info if the mouse pointer is currently
  // located over a widget.
  public boolean isOverWidget(int apX, int apY)
  {
    // Ignores whether a widget is active, and checks only the button widget list.
    for (int i = 0; i < widgets.size(); i++)
    {
      DmglWidget w = (DmglWidget) widgets.elementAt(i);
      if (w.isVisible() &&
              w.contains(apX, apY))
      {
        return true;
      }
    }
    return false;
  }
}
