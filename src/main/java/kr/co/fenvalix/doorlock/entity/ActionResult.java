/*
 * Decodes one response frame from the door lock into a result object that only exposes getters.
 * The constructor reads a little-endian int type from bytes 0–3 and an 8-byte serial from bytes
 * 4–11. It then switches on the type to parse fields from byte 12 of data onward, and for some
 * types it also reads records from the separate body array. Any field a type does not parse keeps
 * its Java default of 0 or null, so callers must check getType before trusting a getter. isOpened,
 * isError and isNotSupport classify mResult against the RESULT_ codes.
 */
package kr.co.fenvalix.doorlock.entity;

import android.util.SparseBooleanArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.fenvalix.api.BitSetUtil;
import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.doorlock.L;

public class ActionResult {
    public static final int AUTH = 0x01;
    public static final int SETUP = 0x02;
    public static final int GUEST = 0x04;
    public static final int CODE_BOOK_INSERT = 0x11;
    public static final int CODE_BOOK_DELETE = 0x12;
    public static final int CODE_BOOK_READ = 0x13;
    public static final int LOG_READ = 0x21;
    public static final int SETUP_READ = 0x32;
    public static final int SETUP_WRITE = 0x33;
    public static final int USER_CODE_READ = 0x38;
    public static final int GUEST_KEY = 0x41;
    public static final int COUNTER_SYNC = 0x42;
    public static final int USER_CODE_INSERT = 0x45;
    public static final int USER_CODE_DELETE = 0x46;
    public static final int PROGRAM_CODE = 0x48;
    public static final int CARD_UPDATE = 0x51;
    public static final int CARD_DELETE = 0x52;
    public static final int SEQUENCE_UPDATE = 0x54;
    public static final int DOOR_LOCK_LOG = 0x61;
    public static final int DOOR_LOCK_UPDATE = 0x62;
    public static final int CARD_DOOR_TYPE = 0x71;
    public static final int CARD_BLOCKING_READ = 0x72;
    public static final int CARD_BLOCKING_WRITE = 0x74;
    public static final int PERIOD_OTP_READ = 0x81;
    public static final int PERIOD_OTP_WRITE = 0x82;
    public static final int SETUP_SUPPORT_CARD_READ = 0x91;
    public static final int SETUP_SUPPORT_CARD_WRITE = 0x92;
    public static final int SETUP_SUPPORT_TX_READ = 0x94;
    public static final int SETUP_SUPPORT_TX_WRITE = 0x98;
    public static final int MOBILE_CARD = 0xA1;

    public static final int GENERAL_ERROR = 0xFF;

    private int mType;

    private int mResult;
    private int mStatus;

    private int mDoorControl;
    private int mDoorLockType;

    private int mBattery;

    private int mPeriodLength;
    private long mPeriodStartTime;

    private String mVersion;
    private String mSerial;
    private String mCode;
    private String mCodeSerial;
    /**
     * CODE_BOOK_READ fills this with hex serials and USER_CODE_READ with text entries. It stays
     * null for every other type.
     */
    private ArrayList<String> CodeBookSerial;

    private ArrayList<DoorLockLog> DoorLockLogs;

    private String mRtcStatus;
    private Date mRtcDate;

    private DoorLockSetup mDoorLockSetup;

    private int mDoorLockCardLength;
    private SparseBooleanArray mDoorLockCard;

    private byte mTxSupport;
    private int mTxAdvertise;
    private int mTxConnected;

    private int mDoorType;
    private int mHotelId;

    /**
     * data is read at fixed offsets without any length check, so a frame shorter than the last
     * offset a case uses throws. body may be null, and each case that uses it checks for that
     * first.
     */
    public ActionResult(byte[] data, byte[] body) {
        // Reads bytes 0–3 as little-endian, so the bytes 11 00 00 00 give 0x11, which is
        // CODE_BOOK_INSERT.
        mType = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get();

        ByteBuffer sb = ByteBuffer.allocate(8);
        sb.put(data, 4, 8);
        // The raw 8 bytes are decoded as text with the default charset, and any padding bytes are
        // kept in the string.
        mSerial = new String(sb.array());

        L.d(L.V.S, "Type = " + mType + ", Serial = " + mSerial);

        switch (mType) {
            case AUTH:
            case SETUP:
            case GUEST:
                // Masking with 0xff gives 0–255, which lets codes above 0x7F such as
                // RESULT_NOT_SUPPORT (0xC1) match. Without it they would read as negative numbers.
                mResult = data[12] & 0xff;
                mDoorControl = data[13] & 0xff;

                mDoorLockType = data[14] & 0xff;

                // Major and minor come from two signed bytes, so 1 and 5 give "1.05".
                mVersion = String.format(Locale.US, "%d.%02d", data[15], data[16]);

                // Battery is not masked, so it ranges from -128 to 127.
                mBattery = data[17];

                mRtcStatus = DoorLockApi.byteToHexString(data[18]);
                // Four little-endian bytes hold seconds since the epoch. Multiplying by 1000L
                // turns the product into a long, which stops it overflowing int when converted to
                // milliseconds.
                mRtcDate = new Date(ByteBuffer.wrap(data, 19, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L);
                break;

            case CODE_BOOK_INSERT:
                mResult = data[12] & 0xff;

                sb = ByteBuffer.allocate(8);
                sb.put(data, 13, 8);
                // The insert serial is 8 bytes of text (13–20), while CODE_BOOK_DELETE below reads
                // 4 bytes shown as hex.
                mCodeSerial = new String(sb.array());

                if (body != null && body.length > 0) {
                    mCode = new String(body);
                    L.v(L.V.S, "Code received, length = " + mCode.length());
                }
                break;
            case CODE_BOOK_DELETE:
                mResult = data[12] & 0xff;

                sb = ByteBuffer.allocate(4);
                sb.put(data, 13, 4);
                mCodeSerial = DoorLockApi.byteToHexString(sb.array());
                L.v(L.V.S, "Code Serial = " + mCodeSerial);
                break;
            case CODE_BOOK_READ:
                CodeBookSerial = new ArrayList<>();
                if (body != null && body.length > 0) {
                    // The count is a signed byte, so a value of 0x80 or more is negative and no
                    // entries are read.
                    int count = data[12];
                    int length = 4;
                    sb = ByteBuffer.allocate(length);
                    sb.order(ByteOrder.LITTLE_ENDIAN);
                    // Entries lie 16 bytes apart and only the first 4 of each are read. With a
                    // 32-byte body and count 3, entries 0 and 1 are read at 0 and 16, and entry 2
                    // stops the loop because 32+4 is more than 32.
                    for (int i = 0; i < count && i * (length * 4) + length <= body.length; i++) {
                        //noinspection ResultOfMethodCallIgnored
                        sb.put(body, i * (length * 4), length);
                        String serial = DoorLockApi.byteToHexString(sb.array());
                        // Slots that are all zero are treated as empty and skipped.
                        if (!serial.equalsIgnoreCase("00000000")) {
                            CodeBookSerial.add(serial);
                        }
                        // clear resets the position so the next put writes from index 0 again.
                        // Without it, the second put would overflow the 4-byte buffer.
                        sb.clear();
                    }
                }
                break;

            case LOG_READ:
                // For this type the result is at byte 20, after the 16-bit size, start and end
                // values at 12, 14 and 16.
                mResult = data[12 + 8] & 0xff;

                // On failure DoorLockLogs stays null. On success with an empty body it is an empty
                // list.
                if (mResult != RESULT_SUCCESS) {
                    break;
                }

                DoorLockLogs = new ArrayList<>();

                if (body != null && body.length > 0) {
                    int size = ByteBuffer.wrap(data, 12, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get() & 0xFFFF;
                    int start = ByteBuffer.wrap(data, 14, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get() & 0xFFFF;
                    int end = ByteBuffer.wrap(data, 16, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get() & 0xFFFF;

                    int length = 48;
                    // Each record is 48 bytes: a 2-byte index, a byte at +2, seconds at +4 and 40
                    // bytes of text at +8. The loop stops at size or at the first record that does
                    // not fully fit in body.
                    for (int i = 0; i < size && (i + 1) * length <= body.length; i++) {
                        int offset = i * length;
                        int index = ByteBuffer.wrap(body, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                        // The first argument puts wrapped indices in order. With start 65530,
                        // index 3 becomes 65538 and so sorts after index 65534.
                        DoorLockLogs.add(new DoorLockLog(
                                index < start ? index + 0xFFFF : index,
                                index,
                                body[offset + 2],
                                new Date(ByteBuffer.wrap(body, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 1000L),
                                new String(body, offset + 8, 40)));
                    }

                    L.d(L.V.S, "Log Size = " + size + ", Start = " + start + ", End = " + end);
                }
                break;
            case SETUP_READ:
                mResult = data[12] & 0xff;

                if (mResult != RESULT_SUCCESS) {
                    mDoorLockSetup = null;
                    break;
                }

                mDoorLockSetup = new DoorLockSetup();
                // Bytes 13–18 are read in this order, and for the flags any non-zero byte means
                // on.
                mDoorLockSetup.setAutoLockTime(data[13]);
                mDoorLockSetup.setAutoLock(data[14] != 0x00);
                mDoorLockSetup.setSound(data[15] != 0x0);
                mDoorLockSetup.setProtect(data[16] != 0x00);
                mDoorLockSetup.setUserCode(data[17] != 0x00);
                mDoorLockSetup.setAutoLockTimeEx(data[18]);
                break;
            case SETUP_WRITE:
            case GUEST_KEY:
            case COUNTER_SYNC:
            case USER_CODE_INSERT:
            case USER_CODE_DELETE:
            case PROGRAM_CODE:
            case CARD_UPDATE:
            case CARD_DELETE:
            case SEQUENCE_UPDATE:
            case DOOR_LOCK_UPDATE:
                mResult = data[12] & 0xff;
                break;

            case USER_CODE_READ:
                CodeBookSerial = new ArrayList<>();
                // There are up to 7 slots of 13 bytes, each a length byte followed by that many
                // bytes of text. For example, body[0] = 4 reads bytes 1–4 as the first entry.
                for (int i = 0; body != null && i < 7; i++) {
                    int offset = i * 13;
                    // Reading stops at the first slot that starts past the body, has a negative
                    // length byte, or has text running past the end.
                    if (offset >= body.length || body[offset] < 0 || offset + 1 + body[offset] > body.length) {
                        break;
                    }
                    CodeBookSerial.add(new String(body, offset + 1, body[offset]));
                }
                // falls through to read result and status
            case DOOR_LOCK_LOG:
                mResult = data[12] & 0xff;
                mStatus = data[13] & 0xff;
                break;
            case CARD_DOOR_TYPE:
                mResult = data[12] & 0xff;
                mDoorType = data[13] & 0xff;
                // The hotel id is a signed little-endian int. getCard treats 0 and -1 (all bytes
                // 0xFF) as no card.
                mHotelId = ByteBuffer.wrap(data, 14, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;
            case CARD_BLOCKING_READ:
            case CARD_BLOCKING_WRITE:
                mResult = data[12] & 0xff;
                break;
            case PERIOD_OTP_READ:
            case PERIOD_OTP_WRITE:
                mResult = data[12] & 0xff;
                mPeriodLength = data[13] & 0xff;
                // The signed int is widened to long, so a value with its top bit set stays
                // negative.
                mPeriodStartTime = ByteBuffer.wrap(data, 14, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;
            case SETUP_SUPPORT_CARD_READ:
            case SETUP_SUPPORT_CARD_WRITE:
                mResult = data[12] & 0xff;
                mDoorLockCardLength = data[13] & 0xff;
                // When the result is not success, mDoorLockCard stays null. On success it becomes
                // a map, which is empty if the body is empty.
                if (mResult != RESULT_SUCCESS) {
                    break;
                }
                mDoorLockCard = new SparseBooleanArray();
                if (body == null || body.length <= 0) {
                    break;
                }
                BitSetUtil util = new BitSetUtil(body);
                for (int i = 0; i < mDoorLockCardLength; i++) {
                    if (util.get(i)) {
                        // Bit i is stored under key i+1, so bits 0 and 2 being set give cards 1
                        // and 3.
                        mDoorLockCard.append(i + 1, true);
                    }
                }
                break;
            case SETUP_SUPPORT_TX_READ:
            case SETUP_SUPPORT_TX_WRITE:
                mResult = data[12] & 0xff;
                mTxSupport = data[13];
                mTxAdvertise = data[14] & 0xff;
                mTxConnected = data[15] & 0xff;
                break;

            case GENERAL_ERROR:
                // For GENERAL_ERROR the result code is in byte 13, not byte 12 as in the other
                // cases.
                mResult = data[13] & 0xff;
                break;
            case MOBILE_CARD:
            default:
                // MOBILE_CARD and any type not listed above read only the result byte.
                mResult = data[12] & 0xff;
                break;
        }
    }

    /**
     * Sets only the type and leaves every other field at its default.
     */
    private ActionResult(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public boolean isSetup() {
        return mType == SETUP;
    }

    public boolean isAuthorization() {
        // A guest result also counts as an authorization.
        return mType == AUTH || mType == GUEST;
    }

    public boolean isGuestKey() {
        return mType == GUEST;
    }

    static final int RESULT_SUCCESS = 0x53; // 'S'

    static final int RESULT_SUCCESS_NO_DOOR_CONTROL = 0x73; // 's'

    static final int RESULT_EMERGENCY = 0x45; // 'E'

    static final int RESULT_BLOCKING = 0x42; // 'B'

    static final int RESULT_OPENING = 0x4F; // 'O'

    static final int RESULT_FAILURE = 0x46; // 'F'

    static final int RESULT_MISMATCH = 0x4D; // 'M'

    static final int RESULT_RESERVATION = 0x52; // 'R'

    static final int RESULT_TIME = 0x54; // 'T'

    static final int RESULT_SEQUENCE = 0x4B; // 'K'

    static final int RESULT_DOOR_OPEN = 0x4F; // 'O'

    static final int RESULT_DOOR_CLOSE = 0x43; // 'C'

    static final int RESULT_DUPLICATE_NAME = 0x4E; // 'N'

    /**
     * These codes are above 0x7F and only match because the constructor masks the result byte with
     * 0xff.
     */
    static final int RESULT_NOT_SUPPORT = 0xC1; // 193

    static final int RESULT_TIME_ERROR = 0xE1; // 225

    static final int RESULT_CARD_SETUP_ERROR = 0xE2; // 226

    static final int RESULT_NOT_SUPPORT_AUTO_CLOSE = 0xE4; // 228

    static final int RESULT_NOT_SUPPORT_DOOR_LOCK_LOG = 0xE8; // 232

    public int getResult() {
        return mResult;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getDoorControl() {
        return mDoorControl;
    }

    public int getDoorLockType() {
        return mDoorLockType;
    }

    public int getBattery() {
        return mBattery;
    }

    public int getPeriodLength() {
        return mPeriodLength;
    }

    public long getPeriodStartTime() {
        return mPeriodStartTime;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getSerial() {
        return mSerial;
    }

    public String getCodeSerial() {
        return mCodeSerial;
    }

    public ArrayList<String> getCodeBookSerial() {
        return CodeBookSerial;
    }

    public String getCode() {
        return mCode;
    }

    public ArrayList<DoorLockLog> getDoorLockLogs() {
        return DoorLockLogs;
    }

    public boolean isOpened() {
        // True only for 'S' together with door control 'O' or 'C'. 's' (success with no door
        // control) gives false.
        return mResult == RESULT_SUCCESS && (mDoorControl == RESULT_DOOR_OPEN || mDoorControl == RESULT_DOOR_CLOSE);
    }

    public boolean isError() {
        // Any result other than 'S' or 's' counts as an error. That includes the 0 left in place
        // when a type never sets mResult.
        return mResult != RESULT_SUCCESS && mResult != RESULT_SUCCESS_NO_DOOR_CONTROL;
    }

    public boolean isNotSupport() {
        return mResult == RESULT_NOT_SUPPORT || mResult == RESULT_NOT_SUPPORT_AUTO_CLOSE || mResult == RESULT_NOT_SUPPORT_DOOR_LOCK_LOG;
    }

    public Date getRtcDate() {
        return mRtcDate;
    }

    public String getRtcStatus() {
        return mRtcStatus;
    }

    public DoorLockSetup getDoorLockSetup() {
        return mDoorLockSetup;
    }

    public int getDoorLockCardLength() {
        return mDoorLockCardLength;
    }

    public SparseBooleanArray getDoorLockCard() {
        return mDoorLockCard;
    }

    public int getTxAdvertise() {
        return mTxAdvertise;
    }

    public int getTxConnected() {
        return mTxConnected;
    }

    public String getCard() {
        // Returns null when no hotel id is set. Otherwise door type 3 and hotel id 0x1A2B give
        // "03_00001a2b".
        return mHotelId == 0 || mHotelId == -1 ? null : String.format("%02d_%08x", mDoorType, mHotelId);
    }
}
