/*
 * Keeps scheduled tasks in an array-based binary min-heap on startTime, rooted at index 1, so node
 * p has children 2p and 2p+1. insert adds at the end and sifts up; removeMin and updateMinKey
 * change the root and sift down, so peek sees the earliest start.
 */
package muse.util;

/**
 * Binary min-heap of scheduled tasks ordered by start time (1-based array).
 */
class EventHeap {
	private ScheduledTask[] nodes = new ScheduledTask[128];
	private int size = 0;
	
	void insert(ScheduledTask task) {
	    // size is raised before the check, so the 128th insert doubles the array to 256 and slot
	    // size stays in bounds.
	    size++;
	    if (size == nodes.length) {
	    	ScheduledTask[] newNodes = new ScheduledTask[2 * nodes.length];
	    	System.arraycopy(nodes, 0, newNodes, 0, size);
	    	nodes = newNodes;
	    }
	    nodes[size] = task;
	    siftUp(size);
	}
	
	ScheduledTask peek() {
	    return nodes[1];
	}
	
	void removeMin() {
	    // The heap must not be empty; the last task moves to the root before sifting down.
	    nodes[1] = nodes[size];
	    nodes[size--] = null;
	    siftDown(1);
	}
	
	void updateMinKey(long newKey) {
	    // Changing only the root can break order only with its children, so sifting down restores
	    // the heap for any new key.
	    nodes[1].startTime = newKey;
	    siftDown(1);
	}
	
	boolean isEmpty() {
	    return size == 0;
	}
	
	void clear() {
	    for (int i = 1; i <= size; i++) {
	    	nodes[i] = null;
	    }
	    size = 0;
	}
	
	private void siftUp(int p) {
	    int c;
	    while (p > 1) {
	    	c = p >> 1;
	    	if (nodes[c].startTime <= nodes[p].startTime) {
	    	    break;
	    	} else {
	    	    ScheduledTask tmp = nodes[c];
	    	    nodes[c] = nodes[p];
	    	    nodes[p] = tmp;
	    	}
	    	p = c;
	    }
	}
	
	private void siftDown(int p) {
	    int c;
	    while ((c = p << 1) <= size) {
	    	// Picks the smaller child; on a tie the left one is kept.
	    	if (c < size && nodes[c].startTime > nodes[c + 1].startTime) {
	    	    c++;
	    	}
	    	if (nodes[p].startTime <= nodes[c].startTime) {
	    	    break;
	    	} else {
	    	    ScheduledTask tmp = nodes[c];
	    	    nodes[c] = nodes[p];
	    	    nodes[p] = tmp;
	    	}
	    	p = c;
	    }
	}
	
}
