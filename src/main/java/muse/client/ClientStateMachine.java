/*
 * Defines the client's lifecycle as numbered states on top of the StateMachine base class: not
 * running, startup, patching, main menu, a chain of login steps, logged-in panels and a logoff
 * sequence. isValidState lists which IDs exist, isValidTransition lists which moves are legal, and
 * onTransition logs each move. Leaf states group under metastates whose ID is the leaf ID with its
 * low four bits cleared, as isTransitionAllowed encodes. pendTransition is synchronized and, while
 * canTransitionTo(codeBox112) holds, passes only main-menu and logoff requests on to the base
 * class.
 */
package muse.client;

import muse.client.protocol.ProtocolCodes;
import muse.util.Log;
import muse.util.ShortConstants;
import muse.util.StateMachine;

/**
 * Implements ProtocolCodes and ShortConstants so their constants, such as codeBox17, codeBox112
 * and codeBox113, can be used unqualified.
 */
public class ClientStateMachine extends StateMachine implements ProtocolCodes,  ShortConstants {

    public ClientStateMachine() {
        super(24);
        // The default log stream is switched before the first logDebug call below runs.
        Log.setDefaultStream ("browser");
        logDebug ("Set Initial Client FSM State = 17");
        // Starts in codeBox17, which the log line above records as state 17 (NotRunningState in
        // stateNameOf); priorState is set to match so both fields agree before any transition.
        currentState = codeBox17;
        priorState = currentState;
    }

    /**
     * The outer switch selects the current state, the inner switch lists the
     * states it may move to. State IDs are named in stateNameOf.
     */
    protected boolean isValidTransition(Short oldState,
            Short parent) {
        // Throws NullPointerException if parent is null; the switch then compares the unboxed
        // value against the literal IDs.
        Short state = parent.shortValue();
        switch (state) {
            // A parent of AnyState (1) accepts every oldState, and each inner switch also lists 1,
            // so AnyState on either side always passes.
            case 1: // AnyState
                return true;
            // From NotRunningState the only other accepted value is 33; e.g. isValidTransition(33,
            // 17) returns true and isValidTransition(65, 17) returns false.
            case 17: // NotRunningState
                switch (oldState.shortValue()) {
                    case 1:
                    case 33:
                        return true;
                }
                return false;
            // Startup runs 33, then 34, then 35, and each step also accepts 113 so logoff can
            // begin mid-startup.
            case 33: // StartupState
                switch (oldState.shortValue()) {
                    case 1:
                    case 34:
                    case 113:
                        return true;
                }
                return false;
            case 34: // StartupSynchronizeTextState
                switch (oldState.shortValue()) {
                    case 1:
                    case 35:
                    case 113:
                        return true;
                }
                return false;
            // Initialization branches either to the main menu (65) or straight to the login send
            // step (81).
            case 35: // StartupInitializeState
                switch (oldState.shortValue()) {
                    case 1:
                    case 65:
                    case 81:
                    case 113:
                        return true;
                }
                return false;
            // Patching leads only on to the login send step (81), apart from AnyState and logoff.
            case 49: // PatchState
                switch (oldState.shortValue()) {
                    case 1:
                    case 81:
                    case 113:
                        return true;
                }
                return false;
            // From the main menu the client may begin login at 81 or at 85, or open setup panels
            // (98).
            case 65: // MainMenuState
                switch (oldState.shortValue()) {
                    case 1:
                    case 81:
                    case 85:
                    case 98:
                    case 113:
                        return true;
                }
                return false;
            // The login chain runs 81, 82, 83, 85, 86, 87, 88, 89 and then 97; from 82 onward each
            // step may also fall back to 65, and 82 may skip straight to 85.
            case 81: // LoginSendLoginCDUState
                switch (oldState.shortValue()) {
                    case 1:
                    case 49:
                    case 65:
                    case 82:
                    case 113:
                        return true;
                }
                return false;
            case 82: // LoginLoginAcceptedState
                switch (oldState.shortValue()) {
                    case 1:
                    case 65:
                    case 83:
                    case 85:
                    case 113:
                        return true;
                }
                return false;
            case 83: // LoginLoadSoundRulesState
                switch (oldState.shortValue()) {
                    case 1:
                    case 65:
                    case 85:
                    case 113:
                        return true;
                }
                return false;
            case 85: // LoginSendConnectCDUState
                switch (oldState.shortValue()) {
                    case 1:
                    case 65:
                    case 86:
                    case 113:
                        return true;
                }
                return false;
            case 86: // LoginECRendererLoginState
                switch (oldState.shortValue()) {
                    case 1:
                    case 65:
                    case 87:
                    case 113:
                        return true;
                }
                return false;
            case 87: // LoginMuseServerLoginState
                switch (oldState.shortValue()) {
                    case 1:
                    case 65:
                    case 88:
                    case 113:
                        return true;
                }
                return false;
            case 88: // LoginLocaleLoginState
                switch (oldState.shortValue()) {
                    case 1:
                    case 65:
                    case 89:
                    case 113:
                        return true;
                }
                return false;
            case 89: // LoginFinalHousekeepingState
                switch (oldState.shortValue()) {
                    case 1:
                    case 65:
                    case 97:
                    case 113:
                        return true;
                }
                return false;
            // LoggedInState moves on only to InGamePanelsState (99) or logoff; the panel states 98
            // and 99 can move between each other and back to 97.
            case 97: // LoggedInState
                switch (oldState.shortValue()) {
                    case 1:
                    case 99:
                    case 113:
                        return true;
                }
                return false;
            case 98: // SetupPanelsState
                switch (oldState.shortValue()) {
                    case 1:
                    case 65:
                    case 97:
                    case 99:
                    case 113:
                        return true;
                }
                return false;
            case 99: // InGamePanelsState
                switch (oldState.shortValue()) {
                    case 1:
                    case 97:
                    case 98:
                    case 113:
                        return true;
                }
                return false;
            // Logoff proceeds 113, 114, 115, 116, and only 113 lists itself, so a repeated logoff
            // prompt is accepted; 114 and 115 allow nothing but the next step or AnyState.
            case 113: // LogoffUserPromptState
                switch (oldState.shortValue()) {
                    case 1:
                    case 113:
                    case 114:
                        return true;
                }
                return false;
            case 114: // LogoffNetworkShutdownState
                switch (oldState.shortValue()) {
                    case 1:
                    case 115:
                        return true;
                }
                return false;
            case 115: // LogoffUnloadLocaleState
                switch (oldState.shortValue()) {
                    case 1:
                    case 116:
                        return true;
                }
                return false;
            // From cleanup the machine may return to NotRunningState (17), change screen (117) or
            // exit (118); 117 then leads only to the main menu.
            case 116: // LogoffCleanupState
                switch (oldState.shortValue()) {
                    case 1:
                    case 17:
                    case 117:
                    case 118:
                        return true;
                }
                return false;
            case 117: // LogoffChangeScreenState
                switch (oldState.shortValue()) {
                    case 1:
                    case 65:
                        return true;
                }
                return false;
            // Metastate IDs, 118 and unknown IDs have no outer case, so any move whose parent is
            // one of them is refused.
            default:
                return false;
        }
    }

    /**
     * Accepts exactly 31 IDs: AnyState, the seven metastates 16, 32, 48, 64, 80, 96 and 112, and
     * 23 leaf states; 84 falls inside the login range but is not among them.
     */
    protected boolean isValidState(Short state) {
        Short st = state.shortValue();
        switch (st) {
            case 1:
            case 16:
            case 17:
            case 32:
            case 33:
            case 34:
            case 35:
            case 48:
            case 49:
            case 64:
            case 65:
            case 80:
            case 81:
            case 82:
            case 83:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 96:
            case 97:
            case 98:
            case 99:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
                return true;
        }
        return false;
    }

    /**
     * Synchronized so the filter below and the base-class pend run under one lock on this machine;
     * returns the base result when the filter lets the request through.
     */
    public  synchronized boolean pendTransition (Short state, Object caller) {
        // While this holds, only 65 and 113 through 118 pass; e.g. a request for 97 returns false
        // and nothing is pended, while 114 goes on to the base class.
        if (canTransitionTo(codeBox112)) {
            switch (state.shortValue()) {
                case 65:
                case 113:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                    break;
                default:
                    return false;
            }
        } else if (state == codeBox113) {
            clearPending();
        }

        if (super.pendTransition (state, caller)) {
            return true;
        }
        return false;
    }

    /**
     * Logs each change as "FSM Transition from X to Y", with both names taken from getStateName.
     */
    protected void onTransition(Short newState, Short oldState) {
        logDebug("FSM Transition from " + this.getStateName(oldState) +
                                 " to " +  this.getStateName(newState));
    }

    /**
     * Debug messages are written at Log's info level.
     */
    protected void logDebug(String msg) {
        Log.logInfo (msg);
    }

    /**
     * Empty body: messages passed to logInfo produce no output.
     */
    protected void logInfo(String msg) {
    }

    /**
     * Errors are written at Log's warning level.
     */
    protected void logError(String msg) {
        Log.logWarning (msg);
    }

    /**
     * Covers every ID isValidState accepts; any other value, e.g. 84, yields "Unknown(84)".
     */
    public String stateNameOf(short s) {
        switch (s) {
            case 1:
                return "AnyState";
            case 16:
                return "NotRunningMetaState";
            case 17:
                return "NotRunningState";
            case 32:
                return "StartupMetaState";
            case 33:
                return "StartupState";
            case 34:
                return "StartupSynchronizeTextState";
            case 35:
                return "StartupInitializeState";
            case 48:
                return "PatchMetaState";
            case 49:
                return "PatchState";
            case 64:
                return "MainMenuMetaState";
            case 65:
                return "MainMenuState";
            case 80:
                return "LoginMetaState";
            case 81:
                return "LoginSendLoginCDUState";
            case 82:
                return "LoginLoginAcceptedState";
            case 83:
                return "LoginLoadSoundRulesState";
            case 85:
                return "LoginSendConnectCDUState";
            case 86:
                return "LoginECRendererLoginState";
            case 87:
                return "LoginMuseServerLoginState";
            case 88:
                return "LoginLocaleLoginState";
            case 89:
                return "LoginFinalHousekeepingState";
            case 96:
                return "LoggedInMetaState";
            case 97:
                return "LoggedInState";
            case 98:
                return "SetupPanelsState";
            case 99:
                return "InGamePanelsState";
            case 112:
                return "LogoffMetaState";
            case 113:
                return "LogoffUserPromptState";
            case 114:
                return "LogoffNetworkShutdownState";
            case 115:
                return "LogoffUnloadLocaleState";
            case 116:
                return "LogoffCleanupState";
            case 117:
                return "LogoffChangeScreenState";
            case 118:
                return "LogoffExitAppState";
            default:
                return "Unknown(" + s + ")";
        }
    }

    // True when newState is the metastate that contains checkState.
    public boolean isTransitionAllowed(final Short newState, final Short checkState) {
        // Each leaf maps to its metastate by clearing the low four bits, e.g. 85 is 0x55 and maps
        // to 0x50 = 80; AnyState, the metastates themselves and unknown IDs give false for every
        // newState.
        switch (checkState.shortValue()) {
            case 17:
                switch (newState.shortValue()) {
                    case 16:
                        return true;
                }
                return false;
            case 33:
            case 34:
            case 35:
                switch (newState.shortValue()) {
                    case 32:
                        return true;
                }
                return false;
            case 49:
                switch (newState.shortValue()) {
                    case 48:
                        return true;
                }
                return false;
            case 65:
                switch (newState.shortValue()) {
                    case 64:
                        return true;
                }
                return false;
            case 81:
            case 82:
            case 83:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
                switch (newState.shortValue()) {
                    case 80:
                        return true;
                }
                return false;
            case 97:
            case 98:
            case 99:
                switch (newState.shortValue()) {
                    case 96:
                        return true;
                }
                return false;
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
                switch (newState.shortValue()) {
                    case 112:
                        return true;
                }
                return false;
            default:
                return false;
        }
    }

    // Weight of the current state in the login sequence, up to 100 once logged in; 0 otherwise
    int getRetryWeight() {
        // Weights grow along the login chain 81, 82, 83, 85, 86, 87, 88, 89, 97 as 1, 2, 5, 15,
        // 25, 45, 75, 95, 100; e.g. in LoginMuseServerLoginState (87) it returns 45, while
        // startup, menu, panel and logoff states give 0.
        int weight = 0;
        int st = this.getCurrentState();
        switch(st){
            case 82 :
                weight = 2;
                break;
            case 81 :
                weight = 1;
                break;
            case 83 :
                weight = 5;
                break;
            case 85:
                weight = 15;
                break;
            case 86:
                weight = 25;
                break;
            case 87:
                weight = 45;
                break;
            case 88 :
                weight = 75;
                break;
            case 89:
                weight = 95;
                break;
            case 97 :
                weight = 100;
                break;
        }
        return weight;
    }

    protected String subclassDump() {

        // Builds a text table by calling stateNameOf for each listed ID: leaf states first, with
        // 65 placed last, then metastates under their own heading.
        String s = new String("");

        s += "\n---------------- VALID STATES -----------------\n";
        s += stateNameOf ((short) 1) + ", State ID = " + 1 + "\n";
        s += stateNameOf ((short) 17) + ", State ID = " + 17 + "\n";
        s += stateNameOf ((short) 33) + ", State ID = " + 33 + "\n";
        s += stateNameOf ((short) 34) + ", State ID = " + 34 + "\n";
        s += stateNameOf ((short) 35) + ", State ID = " + 35 + "\n";
        s += stateNameOf ((short) 49) + ", State ID = " + 49 + "\n";
        s += stateNameOf ((short) 81) + ", State ID = " + 81 + "\n";
        s += stateNameOf ((short) 82) + ", State ID = " + 82 + "\n";
        s += stateNameOf ((short) 83) + ", State ID = " + 83 + "\n";
        s += stateNameOf ((short) 85) + ", State ID = " + 85 + "\n";
        s += stateNameOf ((short) 86) + ", State ID = " + 86 + "\n";
        s += stateNameOf ((short) 87) + ", State ID = " + 87 + "\n";
        s += stateNameOf ((short) 88) + ", State ID = " + 88 + "\n";
        s += stateNameOf ((short) 89) + ", State ID = " + 89 + "\n";
        s += stateNameOf ((short) 97) + ", State ID = " + 97 + "\n";
        s += stateNameOf ((short) 98) + ", State ID = " + 98 + "\n";
        s += stateNameOf ((short) 99) + ", State ID = " + 99 + "\n";
        s += stateNameOf ((short) 113) + ", State ID = " + 113 + "\n";
        s += stateNameOf ((short) 114) + ", State ID = " + 114 + "\n";
        s += stateNameOf ((short) 115) + ", State ID = " + 115 + "\n";
        s += stateNameOf ((short) 116) + ", State ID = " + 116 + "\n";
        s += stateNameOf ((short) 117) + ", State ID = " + 117 + "\n";
        s += stateNameOf ((short) 118) + ", State ID = " + 118 + "\n";
        s += stateNameOf ((short) 65) + ", State ID = " + 65 + "\n";
        s += "-------------- VALID METASTATES ----------------\n";
        s += stateNameOf ((short) 16) + ", State ID = " + 16 + "\n";
        s += stateNameOf ((short) 32) + ", State ID = " + 32 + "\n";
        s += stateNameOf ((short) 48) + ", State ID = " + 48 + "\n";
        s += stateNameOf ((short) 112) + ", State ID = " + 112 + "\n";
        s += stateNameOf ((short) 64) + ", State ID = " + 64 + "\n";
        s += stateNameOf ((short) 80) + ", State ID = " + 80 + "\n";
        s += stateNameOf ((short) 96) + ", State ID = " + 96 + "\n";
        s += stateNameOf ((short) 112) + ", State ID = " + 112 + "\n";

        // The closing rule has no trailing newline.
        s += ( "------------------------------------------------");
        return s;
    }
}
