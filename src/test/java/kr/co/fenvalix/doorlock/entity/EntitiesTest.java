/*
 * Hand-builds raw reply bytes and checks how ActionResult decodes each reply type. It also checks
 * that ControlResult and DoorLockSetup survive a Parcel, and how lock replies and disconnects map
 * to ControlResultCode. The remaining tests cover the validity rules of MobileKey and the ordering
 * and type checks of BleDevice. Every reply starts with header(), so offsets count from a 4-byte
 * little-endian type and an 8-byte serial, and the first type-specific byte sits at offset 12.
 */
package kr.co.fenvalix.doorlock.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntitiesTest {

    /** A reply header: the type, the serial, then the type's own bytes. */
    private static byte[] header(int type, int... fields) {
        // 12 bytes cover the int type plus the 8-character serial. Each field is cut to one byte,
        // so 0xA5 is stored as -91.
        ByteBuffer b = ByteBuffer.allocate(12 + fields.length).order(ByteOrder.LITTLE_ENDIAN);
        // The serial must be exactly eight bytes, or every later offset in these tests would
        // shift.
        b.putInt(type).put("SERIAL01".getBytes());
        for (int field : fields) {
            b.put((byte) field);
        }
        return b.array();
    }

    @Test
    public void authorizationReplyIsParsed() {
        // The eleven fields fill bytes 12 to 22. putInt at 19 overwrites the last four zeros with
        // 1000, little-endian.
        byte[] data = ByteBuffer.wrap(header(ActionResult.AUTH, 'S', 'C', 87, 1, 5, 90, 0xA5, 0, 0, 0, 0))
                .order(ByteOrder.LITTLE_ENDIAN).putInt(19, 1000).array();
        ActionResult result = new ActionResult(data, null);
        assertTrue(result.isAuthorization() && result.isOpened() && !result.isError());
        assertEquals("SERIAL01", result.getSerial());
        // Bytes 15 and 16, holding 1 and 5, form the version "1.05".
        assertEquals("1.05", result.getVersion());
        assertEquals(90, result.getBattery());
        assertEquals("A5", result.getRtcStatus());
        // The four bytes count seconds, so 1000 becomes 1,000,000 milliseconds.
        assertEquals(new Date(1000000L), result.getRtcDate());
        // The same reply with 'X' in place of 'C' as the second field is not opened.
        assertFalse(new ActionResult(header(ActionResult.AUTH, 'S', 'X', 0, 0, 0, 0, 0, 0, 0, 0, 0), null).isOpened());
        // A lowercase 's' result in a GUEST reply marks a guest key.
        assertTrue(new ActionResult(header(ActionResult.GUEST, 's', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), null).isGuestKey());
        // The byte 0xE4 as the first field of a SETUP_WRITE reply flags the command as not
        // supported.
        assertTrue(new ActionResult(header(ActionResult.SETUP_WRITE, 0xE4), null).isNotSupport());
        // In a GENERAL_ERROR reply the result is the second field, after 0x32.
        assertEquals('F', new ActionResult(header(ActionResult.GENERAL_ERROR, 0x32, 'F'), null).getResult());
    }

    @Test
    public void codeBookRepliesAreParsed() {
        // The eight ASCII digits after the result byte become the code serial text, and the body
        // bytes become the code.
        byte[] insert = header(ActionResult.CODE_BOOK_INSERT, 'S', '0', '0', '0', '0', '1', '0', '0', '1');
        ActionResult inserted = new ActionResult(insert, "CODE".getBytes());
        assertEquals("00001001", inserted.getCodeSerial());
        assertEquals("CODE", inserted.getCode());
        // For a delete, four raw bytes render as hex, so 10, 11, 12 and 13 read "0A0B0C0D".
        assertEquals("0A0B0C0D", new ActionResult(header(ActionResult.CODE_BOOK_DELETE, 'S', 10, 11, 12, 13), null).getCodeSerial());

        // records 16 bytes apart: an empty serial is skipped, a record past the body is not read
        byte[] body = new byte[40];
        // The header asks for 5 records at offsets 0, 16, 32, 48 and 64 of a 40-byte body. Each
        // record's first four bytes render as hex: record 0 is all zero and skipped, record 1
        // reads 00000007 from bytes 16 to 19, and record 2 reads 01000000 from bytes 32 to 35.
        body[19] = 7;
        body[32] = 1;
        ActionResult list = new ActionResult(header(ActionResult.CODE_BOOK_READ, 5), body);
        assertEquals(Arrays.asList("00000007", "01000000"), list.getCodeBookSerial());

        // Two 13-byte slots, each a length byte then ASCII digits. Slot 0 gives "12" from length
        // 2, and slot 1, whose first byte is 0xFF, adds nothing.
        byte[] slots = new byte[26];
        slots[0] = 2;
        slots[1] = '1';
        slots[2] = '2';
        slots[13] = -1;
        ActionResult codes = new ActionResult(header(ActionResult.USER_CODE_READ, 'S', 1), slots);
        assertEquals(Collections.singletonList("12"), codes.getCodeBookSerial());
    }

    @Test
    public void logAndSetupRepliesAreParsed() {
        // Log records are 48 bytes apart. The body holds two of them plus 10 spare bytes.
        ByteBuffer body = ByteBuffer.allocate(48 * 2 + 10).order(ByteOrder.LITTLE_ENDIAN);
        // Record layout: 2-byte index, type byte, one more byte, 4-byte seconds, then text. Index
        // 65534, type 70 and 60 seconds here.
        body.putShort((short) 65534).put((byte) 70).put((byte) 0).putInt(60).put("first".getBytes());
        body.position(48);
        body.putShort((short) 3).put((byte) 33).put((byte) 0).putInt(120).put("second".getBytes());
        byte[] data = ByteBuffer.wrap(header(ActionResult.LOG_READ, 5, 0, 0xFA, 0xFF, 3, 0, 0, 0, 'S'))
                .order(ByteOrder.LITTLE_ENDIAN).array();
        List<DoorLockLog> logs = new ArrayList<>(new ActionResult(data, body.array()).getDoorLockLogs());
        assertEquals(2, logs.size());
        // Index 3 follows the wrap after 65534, so its order is lifted by 0xFFFF to 65538. The
        // sort then puts that second record first, ahead of the one with index 65534.
        Collections.sort(logs);
        assertEquals(3, logs.get(0).getIndex());
        assertEquals(3 + 0xFFFF, logs.get(0).getOrder());
        assertFalse(logs.get(0).isLogType());
        assertEquals("first", logs.get(1).getContent());
        // 60 seconds becomes 60000 milliseconds.
        assertEquals(new Date(60000), logs.get(1).getEventTime());
        // An 'F' result gives a null list, not an empty one.
        assertNull(new ActionResult(header(ActionResult.LOG_READ, 0, 0, 0, 0, 0, 0, 0, 0, 'F'), null).getDoorLockLogs());

        assertNull(new ActionResult(header(ActionResult.SETUP_READ, 'F', 1, 1, 1, 1, 1, 1), null).getDoorLockSetup());
        // After 'S' come the auto-lock time 7 and the bytes 1, 0, 1, 0, read back as auto lock on,
        // sound off, protect on, user code off.
        DoorLockSetup setup = new ActionResult(header(ActionResult.SETUP_READ, 'S', 7, 1, 0, 1, 0, 9), null).getDoorLockSetup();
        assertEquals(7, setup.getAutoLockTime());
        assertTrue(setup.isAutoLock() && !setup.isSound() && setup.isProtect() && !setup.isUserCode());

        ActionResult failed = new ActionResult(header(ActionResult.SETUP_SUPPORT_CARD_READ, 'F', 16), new byte[]{1, 0});
        // The card length 16 is decoded even when the result is 'F', but the card map is not.
        assertEquals(16, failed.getDoorLockCardLength());
        assertNull(failed.getDoorLockCard());
        // A success with no body gives an empty map, not null.
        assertEquals(0, new ActionResult(header(ActionResult.SETUP_SUPPORT_CARD_READ, 'S', 16), null).getDoorLockCard().size());

        // A card number of four 0xFF bytes gives no card.
        assertNull(new ActionResult(header(ActionResult.CARD_DOOR_TYPE, 'S', 3, 0xFF, 0xFF, 0xFF, 0xFF), null).getCard());
        // The type byte 3 and the little-endian number 0x00001A2B render as "03_" plus eight
        // lowercase hex digits.
        assertEquals("03_00001a2b", new ActionResult(header(ActionResult.CARD_DOOR_TYPE, 'S', 3, 0x2B, 0x1A, 0, 0), null).getCard());
    }

    @Test
    public void resultsSurviveAParcel() {
        byte[] data = header(ActionResult.GUEST, 'S', 'O', 87, 1, 5, 90, 0, 0, 0, 0, 0);
        // Passing true marks the result as setup, which the copy keeps.
        ControlResult result = new ControlResult(true, new ActionResult(data, null));
        result.setScanCount(3);
        // A null RSSI and duration must still write and read back without breaking the parcel.
        result.setRssiAndDuration(null);
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // The parcel is rewound so that reading starts at the first written value.
        parcel.setDataPosition(0);
        ControlResult copy = ControlResult.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSetup() && copy.isGuestKey());
        assertEquals(ControlResultCode.BLE_CONTROL_SUCCESS, copy.getResult());
        // A successful control carries log type 5.
        assertEquals(5, copy.getLogType());
        assertEquals(3, copy.getScanCount());
        assertEquals("SERIAL01", copy.getSerial());
        assertEquals(result.getEventTime(), copy.getEventTime());
        // Zero RTC bytes read back as the epoch.
        assertEquals(new Date(0), copy.getRtcTime());

        DoorLockSetup setup = new DoorLockSetup();
        // Only the Ex time is set, so the plain auto-lock time keeps its default of 10 through the
        // parcel.
        setup.setAutoLockTimeEx(4);
        setup.setUserCode(true);
        parcel = Parcel.obtain();
        setup.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DoorLockSetup setupCopy = DoorLockSetup.CREATOR.createFromParcel(parcel);
        assertEquals(10, setupCopy.getAutoLockTime());
        assertEquals(4, setupCopy.getAutoLockTimeEx());
        assertTrue(setupCopy.isUserCode() && !setupCopy.isSound());
    }

    @Test
    public void lockRepliesAndDisconnectsMapToResultCodes() {
        // Each triple holds the first reply byte, the second reply byte and the expected code. The
        // second byte only changes the answer when the first is 83, so 79 gives 300 and 67 gives
        // 302, and a first byte of 1 gives 315.
        int[][] replies = {{83, 79, 300}, {83, 67, 302}, {70, 0, 310}, {77, 0, 311}, {79, 0, 309}, {66, 0, 308},
                {69, 0, 307}, {82, 0, 313}, {75, 0, 314}, {115, 0, 306}, {84, 0, 312}, {1, 0, 315}};
        for (int[] r : replies) {
            assertEquals(r[2], ControlResultCode.getCode(r[0], r[1]));
        }
        assertEquals(ControlResultCode.BLE_DISCOVER_ERROR, ControlResultCode.getCode(DisconnectCode.SERVICES_IS_NULL));
        assertEquals(ControlResultCode.BLE_NOTIFICATION_ERROR, ControlResultCode.getCode(DisconnectCode.NOTIFICATION_ERROR));
        assertEquals(ControlResultCode.BLE_RECEIVE_ERROR, ControlResultCode.getCode(DisconnectCode.RECEIVE_ERROR));
        assertEquals(ControlResultCode.BLE_CONNECT_ERROR, ControlResultCode.getCode(DisconnectCode.TIMEOUT));
        // Failures carry their own log types: 2 for connect, 3 for receive, 4 for a mismatch.
        assertEquals(2, new ControlResult(false, ControlResultCode.BLE_CONNECT_ERROR, null).getLogType());
        assertEquals(3, new ControlResult(false, ControlResultCode.BLE_RECEIVE_ERROR, null).getLogType());
        assertEquals(4, new ControlResult(false, ControlResultCode.BLE_CONTROL_MISMATCH, null).getLogType());
    }

    @Test
    public void mobileKeyValidityRules() {
        long now = System.currentTimeMillis();
        // A null door lock becomes "00000000", with a span that brackets now and no weekday limit.
        MobileKey open = new MobileKey.Builder(null).build();
        assertEquals("00000000", open.getDoorLock());
        assertFalse(open.isExpired());
        assertTrue(open.isValidWeekDaysHours());
        assertFalse(open.needSetAutoLockTimeEx());
        assertTrue(open.getCheckInTime().getTime() < now && open.getCheckOutTime().getTime() > now);

        assertFalse(new MobileKey.Builder("a").setCheckInOut(new Date(now - 1000), new Date(now + 60000)).build().isExpired());
        assertTrue(new MobileKey.Builder("a").setCheckInOut(new Date(now + 60000), new Date(now + 120000)).build().isExpired());
        // A null check-in leaves the key unexpired even with check-out at the epoch.
        assertFalse(new MobileKey.Builder("a").setCheckInOut(null, new Date(0)).build().isExpired());

        // DAY_OF_WEEK runs from 1 to 7, so today % 7 + 1 is tomorrow, with 7 wrapping to 1.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        assertTrue(new MobileKey.Builder("a").setWeekDayHours(Collections.singleton(today), 0, 0).build().isValidWeekDaysHours());
        assertFalse(new MobileKey.Builder("a").setWeekDayHours(Collections.singleton(today % 7 + 1), 0, 0).build().isValidWeekDaysHours());

        // RSSI values are rounded: -70.4 gives -70 and -89.6 gives -90. The sequence "12" parses
        // to 12, and even an Ex time of 0 counts as set.
        MobileKey key = new MobileKey.Builder("CHDL0001").setRssi(-70.4, 0, -89.6).setSequence("12").setAutoLockTimeEx(0).build();
        assertEquals(-70, key.getRssiMax());
        assertEquals(-90, key.getRssiMin());
        assertEquals(12, key.getSequence());
        // The door lock match ignores case.
        assertTrue(key.needSetAutoLockTimeEx() && key.isMatchDoorLock("chdl0001"));
    }

    private static BleDevice ble(String name, String address, int rssi) {
        // The Robolectric shadow sets the name, which the type checks below read.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new BleDevice(device, rssi);
    }

    @Test
    public void bleDevicesSortStrongestFirstAndKnowTheirType() {
        BleDevice family = ble("CHDL00000001", "C0:FF:EE:00:00:01", -75);
        BleDevice setup = ble("CHDS00000002", "C0:FF:EE:00:00:02", -60);
        BleDevice other = ble("PHONE", "C0:FF:EE:00:00:03", -50);
        List<BleDevice> devices = new ArrayList<>(Arrays.asList(family, other, setup));
        // Sorting puts the strongest first: -50, then -60, then -75.
        Collections.sort(devices);
        assertEquals(Arrays.asList(other, setup, family), devices);

        assertEquals("C0:FF:EE:00:00:01", family.getAddress());
        // The short name drops the first four characters of the advertised name.
        assertEquals("00000001", family.getShortName());
        assertFalse(other.isDoorLock());
        // A name beginning CHDL passes checkType only with false, and one beginning CHDS passes it
        // with true.
        assertTrue(family.checkType(false) && !family.checkType(true) && setup.checkType(true));
        assertTrue(family.getTimestamp() > 0);
        // -75 counts as weaker than -70, and no reading counts as weaker than 0.
        assertTrue(family.isWeaker(-70) && !family.isWeaker(0));

        family.setUserId("A5000000");
        assertFalse(family.hasAuthRecord());
        family.setCounts(0, 1);
        // Setting counts of 0 and 1 creates an auth record, after which the family device no
        // longer passes checkType(false).
        assertTrue(family.hasAuthRecord());
        assertFalse(family.checkType(false));
    }
}
