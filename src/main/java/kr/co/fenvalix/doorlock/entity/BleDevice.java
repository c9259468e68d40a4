/*
 * Wraps a scanned Bluetooth device with its upper-cased address, a type taken from its name
 * prefix, a filtered signal strength, and authorization data that setUserId and setCounts supply
 * later. checkType filters by type and also stamps the time of the check, which
 * ControlResult.setRssiAndDuration later reads to compute a duration. compareTo orders devices
 * with the strongest signal first.
 */
package kr.co.fenvalix.doorlock.entity;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import kr.co.fenvalix.doorlock.service.KalmanFilter;

public final class BleDevice implements Comparable {

    private String name;
    private String address;
    private int state;
    private int deviceType;
    private int rssi;
    private String userId;
    private int matchCount;
    private int replyCount;
    private long timestamp;

    private KalmanFilter rssiFilter;

    private BleDevice(String _name, String _address, int _rssi) {
        name = _name;
        address = _address.toUpperCase();

        // A null or empty name gives 0, a name starting with CHDL gives 1, and one starting with
        // CHDS gives 2, so isDoorLock is true only for those two prefixes.
        deviceType = _name == null || TextUtils.isEmpty(_name) ? 0 :
                _name.startsWith("CHDL") ? 1 :
                        _name.startsWith("CHDS")
                                ? 2 : 0;

        rssi = _rssi;

        // -1 means no counts yet, so hasAuthRecord stays false until setCounts supplies a positive
        // value.
        matchCount = -1;
        replyCount = -1;

        state = 1;

        rssiFilter = new KalmanFilter();
        rssi = (int) rssiFilter.filter(_rssi);
    }

    public BleDevice(BluetoothDevice _device, int _rssi) {
        this(_device.getName(), _device.getAddress(), _rssi);
    }

    public final String getName() {
        return name;
    }

    // Last 8 characters of the device name
    public final String getShortName() {
        String result = name;
        if (result != null && result.length() > 8) {
            int length = result.length();
            // Example: a 12-character name keeps its last 8 characters, while null and names of 8
            // or fewer come back unchanged.
            result = result.substring(length - 8, length);
        }

        return result;
    }

    public final String getAddress() {
        return address;
    }

    public final int getRssi() {
        return rssi;
    }

    public final boolean isWeaker(int _weakest) {
        // A limit of 0 turns the check off; for example, an rssi of -85 against a limit of -80
        // counts as weaker.
        return rssi < _weakest && _weakest != 0;
    }

    public final void setUserId(String _id) {
        userId = _id.toLowerCase();
    }

    public final void setCounts(int _in, int _reply) {
        matchCount = _in;
        replyCount = _reply;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final boolean isDoorLock() {
        return deviceType != 0;
    }

    public final boolean hasAuthRecord() {
        // The prefix check is lower-case, which matches because setUserId lowercases the id.
        return userId != null && userId.startsWith("a5") && (matchCount > 0 || replyCount > 0);
    }

    public final boolean checkType(boolean _guest) {
        // Because && stops evaluation early, the timestamp is written only when there is no auth
        // record; the != 0 test just lets the assignment sit inside the expression. Guests match
        // type 2 and everyone else type 1.
        return !hasAuthRecord() &&
                (_guest ? ((timestamp = System.currentTimeMillis()) != 0 && deviceType == 2)
                        : ((timestamp = System.currentTimeMillis()) != 0 && deviceType == 1));
    }

    @Override
    public final String toString() {
        return "Ble {" +
                "N=" + name +
                ", A=" + address +
                ", R=" + rssi +
                ", B=" + hasAuthRecord() +
                ", U=" + userId +
                " }";
    }

    @Override
    public final int compareTo(Object o) {
        BleDevice d = (BleDevice) o;
        return rssi > d.rssi ? -1 : rssi == d.rssi ? 0 : 1;
    }
}
