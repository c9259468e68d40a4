/*
 * Holds a lock's settings, made up of two auto-lock time values and four on/off switches, and
 * passes them between Android components as a Parcelable. The copy constructor duplicates all six
 * fields into a new object, so setters on the copy leave the source unchanged.
 */
package kr.co.fenvalix.doorlock.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DoorLockSetup implements Parcelable {

    private int AutoLockTime;
    private int AutoLockTimeEx;
    private boolean AutoLock;
    private boolean Sound;
    private boolean Protect;
    private boolean UserCode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, and booleans travel
        // as 1 or 0.
        dest.writeInt(AutoLockTime);
        dest.writeInt(AutoLockTimeEx);
        dest.writeInt((AutoLock) ? 1 : 0);
        dest.writeInt((Sound) ? 1 : 0);
        dest.writeInt((Protect) ? 1 : 0);
        dest.writeInt((UserCode) ? 1 : 0);
    }

    public static final Creator<DoorLockSetup> CREATOR = new Creator<DoorLockSetup>() {
        public DoorLockSetup createFromParcel(Parcel source) {
            return new DoorLockSetup(source);
        }

        public DoorLockSetup[] newArray(int size) {
            return new DoorLockSetup[size];
        }
    };

    private DoorLockSetup(Parcel source) {
        AutoLockTime = source.readInt();
        AutoLockTimeEx = source.readInt();
        // Any value other than 1 reads back as false.
        AutoLock = source.readInt() == 1;
        Sound = source.readInt() == 1;
        Protect = source.readInt() == 1;
        UserCode = source.readInt() == 1;
    }

    /**
     * New settings start with AutoLockTime 10, AutoLockTimeEx 0 and all four switches false.
     */
    public DoorLockSetup() {
        AutoLockTime = 10;
        AutoLockTimeEx = 0;
    }

    public DoorLockSetup(DoorLockSetup _setup) {
        // _setup must not be null; because all fields are primitives, the copy shares no state
        // with it.
        AutoLockTime = _setup.AutoLockTime;
        AutoLockTimeEx = _setup.AutoLockTimeEx;
        AutoLock = _setup.AutoLock;
        Sound = _setup.Sound;
        Protect = _setup.Protect;
        UserCode = _setup.UserCode;
    }

    public int getAutoLockTime() {
        return AutoLockTime;
    }

    /**
     * The setters store values as given, with no range checks.
     */
    public void setAutoLockTime(int autoLockTime) {
        AutoLockTime = autoLockTime;
    }

    public int getAutoLockTimeEx() {
        return AutoLockTimeEx;
    }

    public void setAutoLockTimeEx(int autoLockTimeEx) {
        AutoLockTimeEx = autoLockTimeEx;
    }

    public boolean isAutoLock() {
        return AutoLock;
    }

    public void setAutoLock(boolean autoLock) {
        AutoLock = autoLock;
    }

    public boolean isSound() {
        return Sound;
    }

    public void setSound(boolean sound) {
        Sound = sound;
    }

    public boolean isProtect() {
        return Protect;
    }

    public void setProtect(boolean protect) {
        Protect = protect;
    }

    public boolean isUserCode() {
        return UserCode;
    }

    public void setUserCode(boolean userCode) {
        UserCode = userCode;
    }
}
