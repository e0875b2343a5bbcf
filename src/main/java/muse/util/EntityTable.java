package muse.util;

import java.util.Enumeration;
import java.util.Vector;

import muse.entity.Entity;

/**
* A simple hash table of entities keyed by an int id.  Chain nodes are taken
* from and returned to a pool, and a reusable enumerator walks over the
* stored entities one bucket at a time.
*
*/
public class EntityTable {

    public class EntityEnumerator implements Enumeration {

        /** The row (bucket) that we are currently in */
        private int bucketIndex = 0;
        /** How many unique entities have we enumerated over so far? */
        private int enumeratedCount = 0;
        private Node2 currentNode;
        private Node2 nextNode;

        public synchronized void reset() {
            bucketIndex = 0;
            enumeratedCount = 0;
            currentNode = null;
            nextNode = null;
        }

        public boolean hasMoreElements() {
            if (enumeratedCount < count)
                return true;
            return false;
        }

        public Object nextElement() {
            return null;
        }

        public synchronized Entity nextEntity() {
            /* Jump out early because we're done, just in case someone
            keeps calling nextEntity() when all the entities have been
            enumerated: */
            if (enumeratedCount >= count)
                return null;

            if (nextNode != null) {
                currentNode = nextNode;
                nextNode = nextNode.next;
                enumeratedCount++;

                return currentNode.entity;
            } else {
                while(bucketIndex < bucketCount) {
                    if (buckets[bucketIndex] == null) {
                        bucketIndex++;
                    } else {
                        currentNode = buckets[bucketIndex];
                        nextNode = currentNode.next;
                        bucketIndex++;
                        enumeratedCount++;

                        return currentNode.entity;
                    }
                }

                // Extra check to make sure we jump out of this if for
                // the last time:
                enumeratedCount = count + 1;
                return null;
            }
        }

    }

    ///////////////////////////////////////////////////////

    private Node2[] buckets;
    private ObjectFifo pool;
    private int bucketCount = 97;
    private int count = 0;
    private final static int POOL_SIZE = 100;
    private EntityEnumerator enumerator;
    private Node2 scratchNode;

    private final Object lock = new Object();

    public EntityTable() {
        buckets = new Node2[bucketCount + 1];
        pool = new ObjectFifo(POOL_SIZE);

        try {
            pool.setPrototype(new Node2());
        } catch(Exception e) {
            DebugLog.warnWithException("You should NEVER see this!"
                    + e.getMessage(), e);
        }
        for ( int i = 0; i < POOL_SIZE; i++ ) {
            pool.enqueue(new Node2());
        }

        enumerator = new EntityEnumerator();
        enumerator.reset();
    }

    public EntityTable(int initialSize) {
        buckets = new Node2[bucketCount + 1];
        pool = new ObjectFifo(initialSize);

        try {
            pool.setPrototype(new Node2());
        } catch(Exception e) {
            DebugLog.warnWithException("You should NEVER see this!"
                    + e.getMessage(), e);
        }
        for ( int i = 0; i < initialSize; i++ ) {
            pool.enqueue(new Node2());
        }

        enumerator = new EntityEnumerator();
        enumerator.reset();
    }

    public EntityEnumerator getEnumerator() {
        enumerator.reset();
        return enumerator;
    }

    public void clear() {
        count = 0;
        synchronized (lock) {
            for (int i = 0; i <= bucketCount; i++) {
                if (buckets[i] != null) {
                    releaseChain(buckets[i]);
                    buckets[i] = null;
                }
            }
        }
        // not really necessary, unless references in nodes aren't nulled:
        enumerator.reset();
    }

    private void releaseChain(Node2 nodeChain) {
        if (nodeChain.next != null) {
            releaseChain(nodeChain.next);
            nodeChain.next = null;
        }
        pool.enqueue(nodeChain);
    }

    public void addEntity(int id, Entity entity) {
        synchronized (lock) {
            int hash = Math.abs(id % bucketCount); // avoid negative numbers
            Node2 node = (Node2)pool.dequeue();
            try {
                node.entity = entity;
                node.index = id;
            } catch(Exception e) {
                System.out.println("EntityTable: getObject() failed.  "
                        + "Current table size is: " + count);
                System.out.println("EntityTable: Unable to add Entity: "
                        + entity.getEntityName());
                return;
            }
            if (buckets[hash] == null) {
                buckets[hash] = node;
                count++;
            } else {
                Node2 scan = buckets[hash];
                if (scan.index == id) {
                    // no duplicate indexes allowed
                    pool.enqueue(node);
                    return;
                }
                while (scan.next != null) {
                    scan = scan.next;
                    if (scan.index == id) {
                        // no duplicate indexes allowed
                        pool.enqueue(node);
                        return;
                    }
                }
                // scan.next is null now, add node after it
                scan.next = node;
                count++;
            }
        }
    }

    public Entity getEntity(int id) {
        synchronized (lock) {
            int hash = Math.abs(id % bucketCount); // avoid negative numbers
            Node2 scan = buckets[hash];
            if (scan != null) {
                if (scan.index == id) {
                    return scan.entity;
                }
                while(scan.next != null) {
                    scan = scan.next;
                    if (scan.index == id) {
                        return scan.entity;
                    }
                }
                return null; // scan.next is null and sth wasn't found...
            } else {
                return null;
            }
        }
    }

    public int size() {
        return count;
    }

    public boolean containsId(int id) {
        synchronized (lock) {
            int hash = Math.abs(id % bucketCount); // avoid negative numbers
            Node2 scan = buckets[hash];
            if (scan != null) {
                if (scan.index == id) {
                    return true;
                }
                while(scan.next != null) {
                    scan = scan.next;
                    if (scan.index == id) {
                        return true;
                    }
                }
                // scan.next is null and sth wasn't found...
                return false;
            } else {
                return false;
            }
        }
    }

    public void removeEntity(int id) {
        synchronized (lock) {
            int hash = Math.abs(id % bucketCount); // avoid negative numbers
            Node2 scanOne = buckets[hash];
            if (scanOne == null) { // bail early
                return;
            } else if (scanOne.next == null) { // only one node on this chain
                if (scanOne.index == id) {
                    pool.enqueue(scanOne);
                    buckets[hash] = null;
                    count--;
                }
                return;
            } else if (scanOne.index == id) {

                // The second node in this chain is okay to leave:
                buckets[hash] = scanOne.next;
                // The removed node goes back to the pool without a chain:
                scanOne.next = null;
                pool.enqueue(scanOne);
                count--;
                return;
            }
            // Peek ahead a bit, but keep a scratchpad to the previous node:
            scratchNode = scanOne;
            scanOne = scanOne.next;

            while(scanOne != null) {
                if (scanOne.next == null) {
                    // end of the list; can remove this node by checking id:
                    if (scanOne.index == id) {
                        scratchNode.next = null;
                        pool.enqueue(scanOne);
                        count--;
                        return;
                    }
                    // The id in question must not be in this chain...
                    return;
                } else {
                    if (scanOne.index == id) {
                        // connect this last node to the node after scanOne:
                        scratchNode.next = scanOne.next;
                        // null any references:
                        scanOne.next = null;
                        pool.enqueue(scanOne);
                        count--;
                        return;
                    }
                    scratchNode = scanOne;
                    scanOne = scanOne.next;
                }
            }
        }
    }

    public final Vector collectInto(Vector vec) {
        synchronized (lock) {
            for (int i = 0; i < bucketCount; i++) {
                if (buckets[i] != null) {
                    Node2 scan = buckets[i];
                    while(scan != null) {
                        vec.add(scan.entity);
                        scan = scan.next;
                    }
                }
            }
        }
        return vec;
    }

    /**
     * Releases all nodes and the pool; the table is unusable afterwards.
     */
    public void destroy() {
        clear();
        buckets = null;
        pool.clear();
        pool = null;
        scratchNode = null;
    }
}
