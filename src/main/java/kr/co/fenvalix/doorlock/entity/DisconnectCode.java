/*
 * Lists disconnect and failure reasons as numeric codes grouped by thousands. Only DISCOVER_ERROR,
 * SERVICES_IS_NULL, NOTIFICATION_ERROR and RECEIVE_ERROR get distinct results in
 * ControlResultCode.getCode(int), and all others fall to BLE_CONNECT_ERROR.
 */
package kr.co.fenvalix.doorlock.entity;

public class DisconnectCode {
    public static final int ERROR = 1002;
    public static final int NOT_FOUND = 1003;
    public static final int TIMEOUT = 1004;

    public static final int BLUETOOTH_ERROR = 2001;
    public static final int BLUETOOTH_DISABLED = 2002;
    public static final int GATTERROR = 2003;
    public static final int GATTSERVERERROR = 2004;

    public static final int REMOTE_DEVICE = 3001;
    public static final int DISCONNECTED = 4001;

    public static final int DISCOVER_ERROR = 5001;
    public static final int SERVICES_IS_NULL = 5002;

    public static final int NOTIFICATION_ERROR = 6002;
    public static final int RECEIVE_ERROR = 6003;
}
