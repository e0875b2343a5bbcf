package muse.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import muse.entity.Entity;

/**
 * Tree node with a label, a key and numbered children. It is serialized depth-first, and read()
 * binds each node to a BodyGroup looked up by its label.
 */
public class Node2 {

    // INVALID: no label is stored in the stream (label reads as "INVALID")
    private static final int INVALID = 0;

    private static final int HAS_NAME = 1;

    /**
     * Static, so it is shared by every node. It decides whether read() expects a flag and label at
     * all.
     */
    private static int versionFlag = HAS_NAME;
    private static int defaultVersionFlag = HAS_NAME;

    private String label;
    private BodyGroup store; // set when read, not written

    public int[] childIds;
    public Node2[] children;
    public int key = -1;
    public int order = -1;

    public Node2() {
        // In versioned mode read() skips the label, so nodes built here keep "INVALID" as their
        // label.
        if (versionFlag == INVALID) {
            label = "INVALID";
        }

        childIds = new int[0];
        children = new Node2[0];
    }

    public Node2(String label, int order) {
        this.label = label;
        this.order = order;

        childIds = new int[0];
        children = new Node2[0];
    }

    /**
     * true makes read() skip the flag and label; false restores HAS_NAME.
     */
    static final void setVersioned(boolean versionOn) {
        if (versionOn) {
            versionFlag = INVALID;
        }
        else {
            versionFlag = defaultVersionFlag;
        }
    }

    /**
     * store is only set by read(), so this and the next two methods throw NullPointerException on
     * a node that was never read.
     */
    public final boolean isValid() {
        return store.isActive();
    }

    public final Vector getItems() {
        return store.getBodies();
    }

    public final void setEntity(boolean valid, Entity e) {
        store.setActiveAndAddBody(valid, e);
    }

    /**
     * Grows both arrays by one so childIds[i] stays paired with children[i], which write() depends
     * on.
     */
    public void addChild(Node2 n, int locid) {
        int oldChildCount = childIds.length;
        int[] newChildIds = new int[oldChildCount + 1];

        System.arraycopy(childIds, 0, newChildIds, 0, oldChildCount);

        newChildIds[oldChildCount] = locid;
        childIds = newChildIds;

        Node2[] newChildren = new Node2[oldChildCount + 1];

        System.arraycopy(children, 0, newChildren, 0, oldChildCount);

        newChildren[oldChildCount] = n;
        children = newChildren;
    }

    public void setKey(int locid) {
        key = locid;
    }

    /**
     * Format: flag, UTF label, key, child count, then for each child its id followed by its whole
     * subtree. label must be non-null, since writeUTF throws on null. The flag and label are
     * written in versioned mode too, since Cell.write stamps the current version.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(HAS_NAME);
        out.writeUTF(label);
        out.writeInt(key);

        out.writeInt(childIds.length);

        for (int i = 0; i < childIds.length; i++) {
            out.writeInt(childIds[i]);
            children[i].write(out);
        }
    }

    void read(DataInputStream in) throws IOException {
        int flag = INVALID;

        // With versionFlag zero, flag stays INVALID, so no label is read.
        if (versionFlag > 0) {
            flag = in.readInt();
        }

        if (flag > 0) {
            label = in.readUTF();
        }

        // The lookup happens after the label is settled, so unread labels look up "INVALID".
        store = BodyGroup.getOrCreate(label);

        key = in.readInt();

        int childCount = in.readInt();

        childIds = new int[childCount];
        children = new Node2[childCount];

        for (int i = 0; i < childCount; i++) {
            childIds[i] = in.readInt();

            // Children start with the no-arg constructor so they get the versioned default label.
            // Recursion depth equals tree depth.
            Node2 n = new Node2();
            children[i] = n;
            n.read(in);
        }
    }
}
