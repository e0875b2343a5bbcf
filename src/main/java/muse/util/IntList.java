package muse.util;

/**
* Pretty much just a resizing array of ints.
*
*/
public class IntList {
    private int[] values;
    private int size = 0;

    public IntList() {
        this(10);
    }
    public IntList(int preSize) {
        values = new int[preSize];
    }

    /** resizes the list as needed */
    public void add(int value) {
        if (size >= values.length) {
            // enlarge vector by a preset amount, currently 50% plus one (so 0 and 1 grow too):
            int[] newArray = new int[(int)(values.length * 1.5F) + 1];
            System.arraycopy(values, 0, newArray, 0, values.length);
            values = newArray;
        }
        values[size] = value;
        size++;
    }

    /** Removes based on the the provided value, not the list index */
    public void remove(int value) {
        int index = indexOf(value);
        if (index != -1)
            swapRemoveAt(index);
    }

    /** Returns the index into the IntList for the provided value */
    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value)
                return i;
        }

        return -1;
    }

    /** Uses an index into this list, not an actual value to be removed */
    public int removeAndGet(int index) {
        int value = values[index];
        swapRemoveAt(index);
        return value;
    }

    /** Uses an index into this list, not an actual value to be removed */
    public void removeAt(int index) {
        checkIndex(index);
        swapRemoveAt(index);
    }

    public boolean isEmpty() {
        if (size <= 0)
            return true;
        return false;
    }

    /** Moves the last value into the removed slot, so order is not kept */
    private void swapRemoveAt(int index) {
        checkIndex(index);
        values[index] = values[size - 1];
        --size;
    }

    public int get(int index) {
        checkIndex(index);
        return values[index];
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException("Index: " + index
                    + " is out of range: [" + 0 + "," + (size - 1) + "]");
        }
    }

    public int size() {
        return size;
    }

    public boolean contains(int value) {
        if (indexOf(value) != -1)
            return true;
        return false;
    }

    public void clear() {
        size = 0;
    }

    public String toString() {
        if (size > 0) {
            String s = "( ";
            for (int i = 0; i < size - 1; i++) {
                s += values[i] + ", ";
            }
            s += values[size - 1];
            s += " )";
            return s;
        } else {
            return "( empty )";
        }
    }
}
