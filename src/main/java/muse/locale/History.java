/*
 * Keeps an ordered list of Waypoint entries with a cursor index for stepping back and forth
 * through them. The cursor is not clamped: forward, back and setIndex may move it past either end,
 * and getEntry returns null until it is back in range.
 */
package muse.locale;

import java.util.ArrayList;
import java.util.List;

public class History {

    private ArrayList items;
    private int index = 0;

    public History() {
        items = new ArrayList();
    }

    /**
     * Copies the given elements into a new list, so later changes to the argument do not affect
     * this history; null gives an empty one.
     */
    public History(List items) {
        this.items = new ArrayList();

        if (items != null) {
            for (int i = 0, s = items.size(); i < s; i++) {
                this.items.add(items.get(i));
            }
        }
    }
    
    /**
     * clear() also resets the cursor to 0.
     */
    public void setItems(List items) {
        clear();

        if (items != null) {
            for (int i = 0, s = items.size(); i < s; i++) {
                this.items.add(items.get(i));
            }
        }
    }


    public void clear() {
        index = 0;
        items.clear();
    }


    public Waypoint getEntry(int index) {
        int s = items.size();

        if ((index >= 0) && (index < s)) {
            return (Waypoint) (items.get(index));
        }

        return null;
    }


    public Waypoint first() {
        return getEntry(0);
    }


    public Waypoint last() {
        return getEntry(items.size() - 1);
    }


    public Waypoint current() {
        return getEntry(index);
    }


    /**
     * With two entries and the cursor at 1, forward moves to 2 and returns null; a following back
     * returns entry 1 again.
     */
    public Waypoint forward() {
        index++;

        return getEntry(index);
    }


    public Waypoint back() {
        index--;

        return getEntry(index);
    }


    public void setIndex(int index) {
        this.index = index;
    }


    public int getIndex() {
        return index;
    }


    public int size() {
        return items.size();
    }


    /**
     * Shifts the cursor down only when the removed entry sat before it. An
     * absent entry (indexOf -1) leaves it unchanged.
     */
    public void removeEntry(Waypoint e) {
        int i = items.indexOf(e);

        // remove(Object) drops only the first equal entry, the same one indexOf found.
        items.remove(e);

        if ((i < index) && (i >= 0)) {
            index--;
        }
    }


    /**
     * Unlike removeEntry, the cursor is not shifted, so inserting at or before it makes current()
     * return a different entry.
     */
    public void insertEntry(int i, Waypoint e) {
        items.add(i, e);
    }
}
