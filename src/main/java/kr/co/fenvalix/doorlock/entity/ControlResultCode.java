/*
 * Defines the app's result codes for lock actions and translates two other code sets into them:
 * raw ActionResult values from the lock and DisconnectCode values from a failed connection.
 * ControlResult calls the first mapping when it is built from an ActionResult, and its getLogType
 * groups the resulting codes into log categories.
 */
package kr.co.fenvalix.doorlock.entity;

import kr.co.fenvalix.doorlock.L;

public class ControlResultCode {

    public static final int BLE_NOT_FOUND = 0;
    public static final int BLE_NOT_CLOSE = 320;
    /**
     * The four 35x codes are the outputs of getCode(int); ControlResult.getLogType maps 350 to one
     * category and 351 to 353 to another.
     */
    public static final int BLE_CONNECT_ERROR = 350;
    public static final int BLE_DISCOVER_ERROR = 351;
    public static final int BLE_NOTIFICATION_ERROR = 352;
    public static final int BLE_RECEIVE_ERROR = 353;

    public static final int BLE_CONTROL_SUCCESS = 300;
    public static final int BLE_CONTROL_DOOR = 302;

    public static final int BLE_AUTH_SUCCESS = 306;
    public static final int BLE_AUTH_EMERGENCY = 307;
    public static final int BLE_AUTH_BLOCKING = 308;
    public static final int BLE_AUTH_OPENING = 309;

    public static final int BLE_CONTROL_FAILURE = 310;
    public static final int BLE_CONTROL_MISMATCH = 311;
    public static final int BLE_CONTROL_TIME = 312;
    public static final int BLE_CONTROL_RESERVATION = 313;
    public static final int BLE_CONTROL_SEQUENCE = 314;
    public static final int BLE_GENERAL_ERROR = 315;
    public static final int BLE_CONTROL_TIME_OUT = 316;

    public static final int BLE_DOOR_LOCK_INSTALL = 256;
    public static final int BLE_DOOR_LOCK_DELETE = 257;

    public static final int ERROR = 0xffff;

    /**
     * Maps the raw result value from the lock. RESULT_SUCCESS is the only result that looks at
     * doorControl: RESULT_DOOR_OPEN there gives BLE_CONTROL_SUCCESS, and any other value gives
     * BLE_CONTROL_DOOR. Unlisted results fall to BLE_GENERAL_ERROR.
     */
    public static int getCode(int result, int doorControl) {
        // Both inputs are logged before mapping, so each call leaves a trace even when the result
        // falls through to BLE_GENERAL_ERROR.
        L.d(L.V.U, "getCode - result = " + result + ", doorControl = " + doorControl);

        switch (result) {
            case ActionResult.RESULT_SUCCESS:
                // Only the 300 from this branch counts as log type 5 in ControlResult.getLogType;
                // the 302 alternative falls into category 4.
                if (doorControl == ActionResult.RESULT_DOOR_OPEN) {
                    return BLE_CONTROL_SUCCESS;
                } else {
                    return BLE_CONTROL_DOOR;
                }
            case ActionResult.RESULT_FAILURE:
                return BLE_CONTROL_FAILURE;
            case ActionResult.RESULT_MISMATCH:
                return BLE_CONTROL_MISMATCH;
            case ActionResult.RESULT_OPENING:
                return BLE_AUTH_OPENING;
            case ActionResult.RESULT_BLOCKING:
                return BLE_AUTH_BLOCKING;
            case ActionResult.RESULT_EMERGENCY:
                return BLE_AUTH_EMERGENCY;
            case ActionResult.RESULT_RESERVATION:
                return BLE_CONTROL_RESERVATION;
            case ActionResult.RESULT_SEQUENCE:
                return BLE_CONTROL_SEQUENCE;
            case ActionResult.RESULT_SUCCESS_NO_DOOR_CONTROL:
                return BLE_AUTH_SUCCESS;
            case ActionResult.RESULT_TIME:
                return BLE_CONTROL_TIME;
        }
        return BLE_GENERAL_ERROR;
    }

    /**
     * Maps a DisconnectCode to a connection-stage result. Discovery failures and a null service
     * list both give BLE_DISCOVER_ERROR, notification and receive errors get their own codes, and
     * every other value, including TIMEOUT and NOT_FOUND, gives BLE_CONNECT_ERROR.
     */
    public static int getCode(int error) {
        switch (error) {
            case DisconnectCode.DISCOVER_ERROR:
            case DisconnectCode.SERVICES_IS_NULL:
                return BLE_DISCOVER_ERROR;
            case DisconnectCode.NOTIFICATION_ERROR:
                return BLE_NOTIFICATION_ERROR;
            case DisconnectCode.RECEIVE_ERROR:
                return BLE_RECEIVE_ERROR;
            default:
                return BLE_CONNECT_ERROR;
        }
    }
}
