/*
 * Holds the shared constants for messaging: action names qualified by the package name, keys for
 * extra values, service command suffixes and numeric status codes. It has no behaviour, so a
 * sender and a receiver only match when both use the same constant.
 */
package kr.co.fenvalix.doorlock;

public class DoorLockAction {
    /**
     * Every ACTION_ string starts with this package name, so ACTION_SEARCH is
     * "kr.co.fenvalix.doorlock.ACTION_SEARCH". Moving the class to another package changes all of
     * them at once.
     */
    private static final String ACTION_PREFIX = DoorLockAction.class.getPackage().getName();

    public static final String CHANNEL_SERVICE = "Service";

    public static final String ACTION_NOTIFICATION = ACTION_PREFIX + ".ACTION_NOTIFICATION";
    public static final String ACTION_SERVICE = ACTION_PREFIX + ".ACTION_SERVICE";
    public static final String ACTION_SEARCH = ACTION_PREFIX + ".ACTION_SEARCH";
    public static final String ACTION_CONTROL = ACTION_PREFIX + ".ACTION_CONTROL";

    public static final String ACTION_REQUEST_CODE = ACTION_PREFIX + ".ACTION_REQUEST_CODE";

    /**
     * 결과 처리
     */
    public static final String ACTION_RESULT = ACTION_PREFIX + ".ACTION_RESULT";

    public static final String ACTION_STATUS = ACTION_PREFIX + ".ACTION_STATUS";
    public static final String ACTION_READ = ACTION_PREFIX + ".ACTION_READ";
    public static final String ACTION_WRITE = ACTION_PREFIX + ".ACTION_WRITE";
    public static final String ACTION_LOG = ACTION_PREFIX + ".ACTION_LOG";
    public static final String ACTION_PROGRESS = ACTION_PREFIX + ".ACTION_PROGRESS";
    public static final String ACTION_SCAN = ACTION_PREFIX + ".ACTION_SCAN";
    public static final String ACTION_MASTER = ACTION_PREFIX + ".ACTION_MASTER";
    public static final String ACTION_DFU = ACTION_PREFIX + ".ACTION_DFU";

    /**
     * Unlike the action names, the EXTRA_ keys carry no package prefix, so they are the same no
     * matter where the class lives.
     */
    public static final String EXTRA_PACKAGE = "Extra_Package";
    public static final String EXTRA_STATUS = "Extra_Status";
    public static final String EXTRA_RESULT = "Extra_Result";
    public static final String EXTRA_DATA = "Extra_Data";
    public static final String EXTRA_RSSI = "Extra_Rssi";
    public static final String EXTRA_ADDRESS = "Extra_Address";
    public static final String EXTRA_TOTAL = "Extra_Total";
    public static final String EXTRA_PROGRESS = "Extra_Progress";
    public static final String EXTRA_AUTO_CLOSE = "Extra_Auto_Close";
    public static final String EXTRA_DFU_STATUS = "Extra_Dfu_Status";
    public static final String EXTRA_DFU_PROGRESS = "Extra_Dfu_Progress";
    public static final String EXTRA_DFU_MESSAGE = "Extra_Dfu_Message";

    public static final String EXTRA_ID = "Extra_Id";
    public static final String EXTRA_FRONT = "Extra_Front";
    public static final String EXTRA_REAR = "Extra_Rear";

    public static final String EXTRA_SERVICE = "Extra_Service";
    /**
     * These suffixes begin with an underscore and have no package prefix, unlike every ACTION_
     * value above.
     */
    public static final String SERVICE_STOP = "_Stop";
    public static final String SERVICE_START = "_Start";
    public static final String SERVICE_RESTART = "_Restart";

    /**
     * The first four codes are separate single bits. 0x11 and 0x12 share bits with STATUS_CONNECT
     * and STATUS_DISCONNECT, so compare these codes for equality rather than testing them with a
     * bit mask.
     */
    public static final int STATUS_CONNECT = 0x01;
    public static final int STATUS_DISCONNECT = 0x02;
    public static final int STATUS_DOOR_REQUEST = 0x04;
    public static final int STATUS_DOOR_RESULT = 0x08;
    /**
     * These two values are the same numbers as ActionResult.CODE_BOOK_INSERT and CODE_BOOK_DELETE.
     */
    public static final int STATUS_CODE_BOOK_REQUEST = 0x11;
    public static final int STATUS_CODE_BOOK_RESULT = 0x12;
}
