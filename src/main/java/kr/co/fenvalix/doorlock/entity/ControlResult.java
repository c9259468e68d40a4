/*
 * Carries the outcome of one door-lock action or one log event between Android components as a
 * Parcelable. The setup constructors take an ActionResult and map its raw result through
 * ControlResultCode.getCode, while the int-first constructors build log entries stamped with the
 * current time. setRssiAndDuration adds the device's address, signal and elapsed time afterwards,
 * and getLogType folds the result code into a small log category.
 */
package kr.co.fenvalix.doorlock.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class ControlResult implements Parcelable {

    private boolean Setup;
    private boolean GuestKey;

    private int Result;
    private int Type;
    private int Battery;
    private int ScanCount;
    private int Rssi;
    private String Serial;
    private String Address;
    private String Version;
    private long Duration;
    private Date EventTime;
    private String RtcStatus;
    private Date RtcTime;
    private int LogType;
    private String LogData1;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor below must read back in
        // exactly the same order, so adding or moving a field means changing both.
        dest.writeInt((Setup) ? 1 : 0);
        dest.writeInt((GuestKey) ? 1 : 0);
        dest.writeInt(Result);
        dest.writeInt(Type);
        dest.writeInt(Battery);
        dest.writeInt(ScanCount);
        dest.writeInt(Rssi);
        dest.writeString(Serial);
        dest.writeString(Address);
        dest.writeString(Version);
        dest.writeLong(Duration);
        dest.writeLong(EventTime.getTime());
        dest.writeString(RtcStatus);
        // A null RtcTime is written as 0, which reads back as a Date at time 0 rather than null.
        dest.writeLong((RtcTime == null) ? 0 : RtcTime.getTime());
        dest.writeInt(LogType);
        dest.writeString(LogData1);
    }

    public static final Parcelable.Creator<ControlResult> CREATOR = new Parcelable.Creator<ControlResult>() {
        @Override
        public final ControlResult createFromParcel(Parcel source) {
            return new ControlResult(source);
        }

        @Override
        public final ControlResult[] newArray(int size) {
            return new ControlResult[size];
        }
    };

    private ControlResult(Parcel source) {
        Setup = source.readInt() == 1;
        GuestKey = source.readInt() == 1;
        Result = source.readInt();
        Type = source.readInt();
        Battery = source.readInt();
        ScanCount = source.readInt();
        Rssi = source.readInt();
        Serial = source.readString();
        Address = source.readString();
        Version = source.readString();
        Duration = source.readLong();
        EventTime = new Date(source.readLong());
        RtcStatus = source.readString();
        RtcTime = new Date(source.readLong());
        LogType = source.readInt();
        LogData1 = source.readString();
    }

    /**
     * With null data only Setup is set and every other field keeps its default, which the
     * three-argument constructor relies on before it fills Result and Serial.
     */
    public ControlResult(boolean _setup, ActionResult _data) {
        Setup = _setup;
        if (_data != null) {
            Result = ControlResultCode.getCode(_data.getResult(), _data.getDoorControl());
            GuestKey = _data.isGuestKey();
            Serial = _data.getSerial();
            Type =_data.getDoorLockType();
            Version =_data.getVersion();
            Battery = _data.getBattery();
            RtcStatus = _data.getRtcStatus();
            RtcTime = _data.getRtcDate();
        }
    }

    public ControlResult(boolean _setup, int _result, String _serial) {
        this(_setup, null);
        Result = _result;
        Serial = _serial;
    }

    public ControlResult(int _log) {
        // Every log constructor chains here, so each log entry records its creation time as
        // EventTime.
        LogType = _log;
        EventTime = Calendar.getInstance().getTime();
    }

    public ControlResult(int _log, String _log1) {
        this(_log);
        LogData1 = _log1;
    }

    /**
     * This overload puts the device's address into LogData1, whereas the overload with an explicit
     * log string keeps that string and stores no address.
     */
    public ControlResult(int _log, BleDevice _it) {
        this(_log);
        if (_it != null) {
            Rssi = _it.getRssi();
            Serial = _it.getShortName();
            LogData1 = _it.getAddress();
        }
    }

    public ControlResult(int _log, String _log1, BleDevice _it) {
        this(_log, _log1);
        if (_it != null) {
            Rssi = _it.getRssi();
            Serial = _it.getShortName();
        }
    }

    public ControlResult(int _log, String _log1, String _iot) {
        this(_log, _log1);
        Serial = _iot;
    }

    /**
     * This chains through the string overloads, so Serial holds the given _iot value and Rssi is
     * set last.
     */
    public ControlResult(int _log, int _rssi, String _log1, String _iot) {
        this(_log, _log1, _iot);
        Rssi = _rssi;
    }

    public boolean isSetup() {
        return Setup;
    }

    public boolean isGuestKey() {
        return GuestKey;
    }

    public long getDuration() {
        return Duration;
    }

    public int getResult() {
        return Result;
    }

    public int getLogType() {
        // Example: 300 gives 5, 350 gives 2, 351 to 353 give 3, and any other code, such as 302 or
        // 310, gives 4.
        switch (Result) {
            case ControlResultCode.BLE_CONTROL_SUCCESS:
                return 5;
            case ControlResultCode.BLE_CONNECT_ERROR:
                return 2;
            case ControlResultCode.BLE_DISCOVER_ERROR:
            case ControlResultCode.BLE_NOTIFICATION_ERROR:
            case ControlResultCode.BLE_RECEIVE_ERROR:
                return 3;
            default:
                return 4;
        }
    }

    public int getType() {
        return Type;
    }

    public int getScanCount() {
        return ScanCount;
    }

    public void setScanCount(int scanCount) {
        ScanCount = scanCount;
    }

    public int getRssi() {
        return Rssi;
    }

    /**
     * Duration is now minus the time BleDevice.checkType stamped; for example, a device stamped at
     * 1000 ms and a call at 4500 ms give 3500. Without a device, signal and duration are zeroed,
     * the event time becomes now, and Address keeps its previous value.
     */
    public void setRssiAndDuration(BleDevice _it) {
        if (_it != null) {
            Address = _it.getAddress();
            Rssi = _it.getRssi();
            Duration = (System.currentTimeMillis() - _it.getTimestamp());
            EventTime = new Date(_it.getTimestamp());
        } else {
            Rssi = 0;
            Duration = 0;
            EventTime = Calendar.getInstance().getTime();
        }
    }

    public int getBattery() {
        return Battery;
    }

    public String getSerial() {
        return Serial;
    }

    public String getAddress() {
        return Address;
    }

    public String getVersion() {
        return Version;
    }

    public Date getEventTime() {
        return EventTime;
    }

    public String getRtcStatus() {
        return RtcStatus;
    }

    public Date getRtcTime() {
        return RtcTime;
    }

    public int getRealTime() {
        return LogType;
    }

    public String getLogData1() {
        return LogData1;
    }

    @Override
    public String toString() {
        return "ControlResult {" + "Setup = " + Setup +
                ", ControlResult = " + Result +
                ", Duration = " + Duration +
                ", Serial = " + Serial +
                ", ScanCount = " + ScanCount +
                ", Rssi = " + Rssi +
                ", RtcTime = " + ((RtcTime == null) ? "" : RtcTime.toString()) +
                " }";
    }
}
