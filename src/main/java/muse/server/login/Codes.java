/*
 * Integer codes for login states and request results. The groups reuse small values: LOGGED_OUT
 * and WAITING_FOR_AUTHENTICATION are both 1, and PROCESSING_LOGOUT and PROCESSING_LOGIN are both
 * 2, so a value only has meaning together with the group it was taken from.
 */
package muse.server.login;

/**
 * Status and result codes used by the login server.
 */
public interface Codes {
    public static final int LOGGED_OUT =  1;
    public static final int PROCESSING_LOGOUT = 2;
    public static final int LOGGED_IN = 0;
    public static final int WAITING_FOR_AUTHENTICATION = 1;
    public static final int PROCESSING_LOGIN = 2;
    public static final int PROCESSING_LOGON = 3;
    public static final int AUTHENTICATED = 4;
    public static final int AUTHENTICATED_GUEST = 5;
    public static final int BUILD_FINISHED = 6;
    public static final int BUILD_GUEST_FINISHED = 7;
    public static final int CHANGING_NAME_AND_PASSWORD = 8;
    public static final int ALLOWED_TO_PLAY = 9;
    public static final int NEW_NAME_AVAILABLE = 100;
    public static final int NEW_PASSWORD_AVAILABLE = 110;
    /**
     * Connect, register and disconnect results step by 10 from 500 to 560.
     */
    public static final int CONNECT_SUCCESS = 500;
    public static final int CONNECT_FAILED = 510;
    public static final int REGISTER_SUCCESS = 520;
    public static final int REGISTER_FAILED = 530;
    public static final int DISCONNECT_SUCCESS = 540;
    public static final int DISCONNECT_FAILED = 550;
    public static final int INVALID_REGISTRY_REQUEST = 560;
}
