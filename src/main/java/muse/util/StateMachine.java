/*
 * Provides a base finite state machine that queues requested transitions and applies them one at a
 * time, notifying registered listeners of each. Callers queue a target state with optional user
 * data through pendTransition. It checks the target against the last queued target or the current
 * state, then wakes a background StateProcessor started by the constructor. resumeProcessing pops
 * the head entry, moves current into prior, runs the onTransition hook and calls notifyListeners.
 * Listeners are filed in four tables, chosen by whether their from and to states are specific or
 * the wildcard value 1. Subclasses supply validity rules, state names and logging by overriding
 * hooks.
 */
package muse.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclasses must call the protected int constructor and override the hooks they need; with no
 * overrides every state and transition passes the validity checks, while canTransitionTo reports
 * false.
 */
public abstract class StateMachine implements ShortConstants {
    /**
     * Expected number of states; it sets the listener table size and picks which vector sizing is
     * used.
     */
    private int expectedSize;
    private int tableCapacity;
    private int vectorCapacity;
    private int vectorIncrement;

    /**
     * Listeners registered with both from and to state equal to 1, called on every transition.
     */
    protected Vector anyStateListeners;
    /**
     * Keyed by a specific from state; holds listeners registered for that state with to state 1.
     */
    protected Hashtable toStateListeners;
    /**
     * Keyed by a specific to state; holds listeners registered with from state 1.
     */
    protected Hashtable fromStateListeners;
    /**
     * Two levels: from state maps to a Hashtable, which maps to state to the Vector of listeners
     * for that exact pair.
     */
    protected Hashtable fromToListeners;

    /**
     * Background processor created with a reference to this machine; pendTransition notifies its
     * monitor when work is queued.
     */
    private StateProcessor worker;
    /**
     * Non-null only until suspendProcessing runs; pendTransition checks it before notifying the
     * worker.
     */
    private Thread workerThread;

    // each entry is a Vector of { target state, user data }
    private Vector pendingQueue;

    /**
     * Both start null and change only through resumeProcessing or the setters, which ignore states
     * that fail isValidState.
     */
    protected Short currentState;
    protected Short priorState;

    /**
     * Private, so subclasses cannot bypass the sizing and worker startup done by the int
     * constructor.
     */
    private StateMachine() {
    }

    protected StateMachine(int expectedSize) {
        this.expectedSize = expectedSize;

        // tables are sized at twice the expected size
        tableCapacity = 2*this.expectedSize;

        // Vectors get capacity 10 growing by 10 when more than ten states are expected, otherwise
        // 5 and 5; expectedSize 8 gives tables of 16 and vectors of 5, while 20 gives 40 and 10.
        if(this.expectedSize > 10) {
            vectorCapacity = 10;
            vectorIncrement = 10;
        }
        else {
            vectorCapacity = 5;
            vectorIncrement = 5;
        }

        anyStateListeners = new Vector(vectorCapacity, vectorIncrement);
        toStateListeners = new Hashtable(tableCapacity);
        fromStateListeners = new Hashtable(tableCapacity);
        fromToListeners = new Hashtable(tableCapacity);
        pendingQueue = new Vector(vectorCapacity, vectorIncrement);

        // The worker thread starts inside this base constructor, so it is already running before
        // any subclass constructor body executes.
        worker = new StateProcessor(this);
        workerThread = new Thread(worker);
        workerThread.start();
    }

    /**
     * Checks against the target of the most recently queued entry when the queue is not empty,
     * otherwise against the current state, so a chain of pended transitions is judged as if each
     * earlier one had already happened; with current A and B queued, a request for C is checked
     * against B.
     */
    protected boolean isLegalNext(Short toState) {
        if(pendingQueue.isEmpty()) {
            return isValidTransition(toState, getCurrentState());
        }
        else {
            return isValidTransition(toState,
                                     (Short)((Vector)pendingQueue.lastElement()).firstElement());
        }
    }

    /**
     * Default accepts every pair; override to restrict which transitions can be pended or listened
     * for.
     */
    protected boolean isValidTransition(Short fromState, Short toState) { return true;
    }

    protected boolean isValidState(Short possibleState) { return true;
    }

    public Short getCurrentState() {
        return currentState;
    }

    /**
     * A state rejected by isValidState leaves currentState unchanged, with nothing reported.
     */
    protected void setCurrentState(Short state) {
        if (isValidState(state)) {
            currentState = state;
        }
    }

    public Short getPriorState() {
        return priorState;
    }

    // state value 1 stands for any state
    protected void setPriorState(Short state) {
        // Value 1 is never recorded as a prior state; the previous prior state is kept instead.
        if (isValidState(state) && state.shortValue() != 1) {
            priorState = state;
        }
    }

    // Queues a desire to transition to a new state.  No transition has
    // taken place yet; it is carried out later when the pending queue
    // is processed.

    public synchronized boolean pendTransition(Short toState, Object userData) {
        // Rejects the wildcard value 1 as a target, since it names no concrete state.
        if ((isValidState(toState)) && (toState.shortValue() != 1)) {
            if (isLegalNext(toState)) {
                // Each entry holds exactly two elements, target then user data, even when the user
                // data is null.
                Vector cur = new Vector();
                cur.ensureCapacity(2);
                cur.add(toState);
                cur.add(userData);
                pendingQueue.add(cur);

                // StateProcessor may be suspended, waiting for something to process
                // so wake it up if needed

                if(workerThread != null) {
                    // Object.notify requires holding the worker's monitor, hence the nested lock;
                    // only a thread waiting on that monitor is woken.
                    synchronized(worker) {
                        worker.notify();
                    }
                }
                return true;
            }
            else {
                // Names the same source state that isLegalNext used: the last queued target if
                // any, else the current state.
                if(pendingQueue.isEmpty()) {
                    logError("FSM ILLEGAL NEXT STATE: Attempt To Pend Invalid Transition from "+ getStateName(getCurrentState())+" to "+getStateName(toState)+" fails!");
                }
                else {
                    logError("FSM ILLEGAL NEXT STATE: Attempt To Pend Invalid Transition from "+ getStateName((Short)((Vector)pendingQueue.lastElement()).firstElement())+" to "+getStateName(toState)+" fails!");
                }
            }
        }

        // Did not make it thru for some reason
        logError("FSM ILLEGAL NEXT STATE: Attempt To Transition To Invalid State "+getStateName(toState));
        // Reached after either rejection, so an illegal transition logs its own message and then
        // the invalid-state message before returning false; the default logError shows neither.
        return false;
    }

    /**
     * Files the listener in one of four tables depending on which of fromState and toState equal
     * the wildcard 1, and returns false if either state or the pair fails validation. Registering
     * the same listener twice adds it twice, so it is called twice per matching transition.
     */
    public boolean registerListener(StateListener listener, Short fromState,
                                    Short toState) {
        // Null states are reported through DebugLog.fatal; callers should pass the wildcard value
        // 1 to mean any state.
        if(fromState == null || toState == null) {
            DebugLog.fatal("You cannot specify a null value for a state.  Use ANY_STATE instead");
        }

        if ((isValidState(fromState)) && (isValidState(toState))) {
            if (isValidTransition(fromState, toState)) {

                // Wildcard for both from and to: the listener goes into anyStateListeners.
                if (fromState.shortValue() == 1) {
                    if(toState.shortValue() == 1) {
                        anyStateListeners.add(listener);
                        logInfo("FSM registerForTransition() registering "+listener.listenerName()+" for all transitions");
                    }
                    else {
                        // technically could be registering for a specific new state
                        // from any old state.  Check for What state is registering
                        // to.  then check for what state it comes FROM

                        Vector fromStateList = (Vector)fromStateListeners.get(toState);
                        // Lists are created on the first registration for a key, using the same
                        // sizing as the constructor.
                        if(fromStateList != null) {
                            fromStateList.add(listener);
                        }
                        else {
                            fromStateList = new Vector(vectorCapacity,
                                                       vectorIncrement);
                            fromStateList.add(listener);
                            fromStateListeners.put(toState,fromStateList);
                        }
                    }
                } else {

                    // listeners for transitions from a single state to any state

                    if(toState.shortValue() == 1) {
                        Vector tolist = (Vector)toStateListeners.get(fromState);
                        if(tolist != null) {
                            tolist.add(listener);
                        }
                        else {
                            tolist = new Vector(vectorCapacity,vectorIncrement);
                            tolist.add(listener);
                            toStateListeners.put(fromState,tolist);
                        }
                    } else {

                        // Both states specific: the inner table for fromState is created on first
                        // use, then the Vector for toState inside it.
                        Hashtable topList = (Hashtable)fromToListeners.get(fromState);
                        if (topList != null) {
                            Vector tolist = (Vector)topList.get(toState);
                            if (tolist != null) {
                                tolist.add(listener);
                            } else {
                                tolist = new Vector(vectorCapacity,
                                                    vectorIncrement);
                                tolist.add(listener);
                                topList.put(toState,tolist);
                            }
                        }
                        else {
                            Vector tolist = new Vector(vectorCapacity,
                                                       vectorIncrement);
                            topList = new Hashtable(tableCapacity);
                            tolist.add(listener);

                            topList.put(toState,tolist);
                            fromToListeners.put(fromState,topList);
                        }
                    }
                }
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Calls the matching groups in a fixed order: all-transition listeners, the toState list in
     * fromStateListeners, the fromState list in toStateListeners, then the exact-pair list. A
     * listener present in several groups is called once per group. Callbacks run on the calling
     * thread while this machine's lock is held, so another thread calling pendTransition waits
     * until they return.
     */
    protected synchronized void notifyListeners(Short fromState, Short toState,
                                                Object userData) {
        if (!anyStateListeners.isEmpty()) {
            Enumeration e = anyStateListeners.elements();
            while (e.hasMoreElements()) {
                StateListener next = (StateListener)e.nextElement();
                next.handleStateTransition(fromState,toState,userData);
            }
        }

        // listeners for transitions from any state
        // to this particular state

        if(fromStateListeners.containsKey(toState)) {
            Enumeration e = ((Vector)fromStateListeners.get(toState)).elements();
            while (e.hasMoreElements()) {
                StateListener next = (StateListener)e.nextElement();
                next.handleStateTransition(fromState,toState,userData);
            }
        }

        // Notifying listeners registered for transitions from this
        // particular state to ANY_STATE

        if(toStateListeners.containsKey(fromState)) {
            Enumeration e = ((Vector)toStateListeners.get(fromState)).elements();
            while (e.hasMoreElements()) {
                StateListener next = (StateListener)e.nextElement();
                next.handleStateTransition(fromState,toState,userData);
            }
        }

        // listeners for this specific from/to pair

        if((fromToListeners.containsKey(fromState))) {
            Hashtable ttHash = (Hashtable)fromToListeners.get(fromState);
            // The outer key can exist without a list for this toState, so the inner table is
            // checked too.
            if((ttHash.containsKey(toState))) {
                Enumeration e = ((Vector)ttHash.get(toState)).elements();
                while (e.hasMoreElements()) {
                    StateListener next = (StateListener)e.nextElement();
                    next.handleStateTransition(fromState,toState,userData);
                }
            }
        }
    }

    /**
     * Returns the live queue field itself, so changes made through it directly affect processing.
     */
    public Vector getPendingQueue() {
        return pendingQueue;
    }

    // Hook for work at state transition processing; does nothing
    // unless subclasses override it.
    protected void onTransition(Short newState, Short oldState) {}

    ////////////////////////////////////////////////////////////
    //
    // THESE ARE "HOOKS" IF SUBCLASS DESIRES TO OVERRIDE THE
    // LOGGING FUNCTIONALITY
    //
    ////

    protected void logDebug(String msg) {}
    /**
     * By default only info messages reach Log; debug and error messages are dropped unless a
     * subclass overrides them.
     */
    protected void logInfo(String msg) {Log.logInfo(msg);}
    protected void logError(String msg) {}

    /**
     * The queue must not be empty, since Vector.firstElement throws NoSuchElementException
     * otherwise; check hasPending first.
     */
    public synchronized void resumeProcessing() {
        logDebug("State transition processing resumed.");

        // Prior state is taken before the new state is set, so it holds the state being left.
        setPriorState(getCurrentState());
        Vector toProcessor = (Vector)pendingQueue.firstElement();
        setCurrentState((Short)toProcessor.firstElement());

        // hook
        onTransition(getCurrentState(), getPriorState());

        // The entry is removed only after the hook, so hasPending still counts it while the hook
        // runs. If setCurrentState rejects the target, the entry is still dequeued and listeners
        // are called with the unchanged current state.
        pendingQueue.remove(0);
        // Entries built by pendTransition always have two elements, so they take this branch;
        // notifyListeners receives the new current state as its first argument and the prior state
        // as its second.
        if(toProcessor.size() > 1) {
            notifyListeners(getCurrentState(),
                            getPriorState(),
                            toProcessor.elementAt(1));
        }
        else {
            notifyListeners(getCurrentState(),getPriorState(),null);
        }
    }

    public boolean hasPending() {
        return !pendingQueue.isEmpty();
    }

    /**
     * Calls wake on the worker and drops the thread reference, after which pendTransition no
     * longer notifies the worker; queued entries stay in the queue.
     */
    public synchronized void suspendProcessing() {
        logDebug("State transition processing suspended.");
        if(workerThread != null) {
            worker.wake();
            workerThread = null;
        }
    }

    /**
     * The Short is unboxed to call stateNameOf, so a null state throws NullPointerException.
     */
    public String getStateName(Short state) {
        return stateNameOf(state);
    }

    // Subclasses should override this to return a readable state name.

    public String stateNameOf(short stateShort) {
        return "OVERRIDE THIS";
    }

    /**
     * The reference test covers both being null; otherwise equals compares values, so a different
     * Short object with the same value also matches.
     */
    public boolean isInState(Short state) {
        if(currentState==state || (currentState != null && currentState.equals(state))) {
            return true;
        }
        return false;
    }

    /**
     * Passes the proposed state first and the current state second; the default
     * isTransitionAllowed returns false, so this is false unless a subclass overrides it.
     */
    public boolean canTransitionTo(Short state) {
        return isTransitionAllowed(state,getCurrentState());
    }

    public boolean isTransitionAllowed(Short state,
            Short proposedState) { return false;
    }

    // Methods for helping subclasses dump more useful info

    protected String subclassDump() {
        return new String("");
    }

    /**
     * Builds a text listing of every listener table, using listenerName for each entry and
     * getStateName for each key. The all-transitions heading appears only when that list has
     * entries, but keys whose lists removeListener has emptied still print a heading.
     */
    protected String listenersDump() {
        String retVal = new String("");
        retVal = retVal + "\n";

        Enumeration enum1 = anyStateListeners.elements();
        if(enum1.hasMoreElements()) {
            retVal = retVal + "Listeners for All Transitions.....\n";
        }
        while(enum1.hasMoreElements()) {
            StateListener listener = (StateListener)enum1.nextElement();
            retVal = retVal + "    Listener: "+listener.listenerName()+"\n";
        }

        Short theKey = null;
        Enumeration theKeys = toStateListeners.keys();
        while(theKeys.hasMoreElements()) {
            theKey = (Short)theKeys.nextElement();
            retVal = retVal + "Listeners for Transitions To State "+getStateName(theKey)+".....\n";

            Enumeration enum2 = ((Vector)toStateListeners.get(theKey)).elements();
            while(enum2.hasMoreElements()) {
                StateListener listener = (StateListener)enum2.nextElement();
                retVal = retVal + "    Listener: "+listener.listenerName()+"\n";
            }

        }

        theKey = null;
        theKeys = fromStateListeners.keys();
        while(theKeys.hasMoreElements()) {
            theKey = (Short)theKeys.nextElement();
            retVal = retVal + "Listeners for Transitions From State "+getStateName(theKey)+".....\n";

            Enumeration enum2 = ((Vector)fromStateListeners.get(theKey)).elements();
            while(enum2.hasMoreElements()) {
                StateListener listener = (StateListener)enum2.nextElement();
                retVal = retVal + "    Listener: "+listener.listenerName()+"\n";
            }

        }

        theKey = null;
        theKeys = fromToListeners.keys();
        while(theKeys.hasMoreElements()) {
            theKey = (Short)theKeys.nextElement();

            Short theSubKey = null;
            // Walks every inner key of each from-state table, adding one heading per key pair.
            Enumeration theSubKeys = ((Hashtable)fromToListeners.get(theKey)).keys();
            while(theSubKeys.hasMoreElements()) {
                theSubKey = (Short)theSubKeys.nextElement();
                retVal = retVal + "Listeners for Transitions From State "+getStateName(theSubKey)+" To State "+getStateName(theKey)+".....\n";

                // subkey == toState
                // thekey == fromState

                Vector specificlisteners = (Vector)((Hashtable)fromToListeners.get(theKey)).get(theSubKey);
                if(specificlisteners!=null) {
                    Enumeration enum2 = specificlisteners.elements();
                    while(enum2.hasMoreElements()) {
                        StateListener listener = (StateListener)enum2.nextElement();
                        retVal = retVal + "    Listener: "+listener.listenerName()+"\n";
                    }
                }

            }
        }

        return retVal;
    }

    /**
     * Numbers entries from 1 in queue order, so entry 1 is the next one resumeProcessing will
     * apply.
     */
    protected String pendingDump() {
        if(pendingQueue.isEmpty()) {
            return new String("No Transitions Pending \n");
        }

        String retVal = new String();
        int i = 1;
        Enumeration e = pendingQueue.elements();
        while(e.hasMoreElements()) {
            Vector next = (Vector)e.nextElement();
            retVal = retVal + "Pending Transaction "+i+" to state "+stateNameOf(((Short)next.firstElement()).shortValue())+"\n";
            i++;
        }
        return retVal;
    }

    public void dumpState() {
        String retVal = new String("");
        retVal = retVal + "=================================================\n";
        retVal = retVal + "Dumping FSM contents...\n";
        // Null states are printed as null without calling getStateName, which would fail on
        // unboxing.
        retVal = retVal + "Current FSM State = "+currentState+" ( "+(currentState == null ? "null" : getStateName(currentState))+" )\n";
        retVal = retVal + "Prior FSM State = "+priorState+" ( "+(priorState == null ? "null" : getStateName(priorState))+" )\n";
        retVal = retVal + pendingDump();
        retVal = retVal + subclassDump();
        retVal = retVal + listenersDump();
        retVal = retVal + "\n";
        retVal = retVal + "==================================================";

        logInfo(retVal);
    }

    /**
     * Vector.remove takes out only the first matching element, so a listener registered twice
     * under the same key keeps one registration; emptied lists stay in their tables.
     */
    public void removeListener(StateListener rl) {
        if(rl != null) {
            if(anyStateListeners.remove(rl)) {
            }

            Enumeration e = null;

            e = toStateListeners.elements();
            while(e.hasMoreElements()) {
                if(((Vector)e.nextElement()).remove(rl)) {
                }
            }

            e = fromStateListeners.elements();
            while(e.hasMoreElements()) {
                if(((Vector)e.nextElement()).remove(rl)) {
                }
            }

            e = fromToListeners.elements();
            while(e.hasMoreElements()) {
                Hashtable thisFromQueue = (Hashtable)e.nextElement();
                Enumeration enumTo = thisFromQueue.elements();
                while(enumTo.hasMoreElements()) {
                    if(((Vector)enumTo.nextElement()).remove(rl)) {
                    }
                }
            }
        }
    }

    /**
     * Drops all queued entries without applying them or notifying listeners.
     */
    protected void clearPending() {
        pendingQueue.removeAllElements();
    }
}
