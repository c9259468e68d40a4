/*
 * Describes one mobile key for a lock: the lock identifier and address, a code and sequence, a
 * guest flag, an optional extended auto-lock time, signal limits, and optional date and
 * weekday-hour windows. Keys are created only through the nested Builder, whose setters write
 * straight into a single key object that build returns. isExpired and isValidWeekDaysHours test
 * the windows against the device clock at the time of the call.
 */
package kr.co.fenvalix.doorlock.entity;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class MobileKey {

    private String mDoorLock;
    private String mAddress;

    private String mCode;
    private short mSequence;

    private boolean mGuestKey;
    private int mAutoLockTimeEx;

    private Date mCheckInTime;
    private Date mCheckOutTime;

    private boolean mValidWeekDayHours;
    private Set<Integer> mWeekDays;
    private int mStartHour;
    private int mEndHour;

    private int mRssiMax;
    private int mRssiMin;

    private MobileKey(String _doorLock) {
        mDoorLock = _doorLock;
        // These default signal limits are replaced only through Builder.setRssi.
        mRssiMax = -70;
        mRssiMin = -90;

        // -1 marks that no extended auto-lock time is set; needSetAutoLockTimeEx is true for any
        // value of 0 or more, and clearAutoLockTimeEx restores -1.
        mAutoLockTimeEx = -1;
    }

    public String getDoorLock() {
        return mDoorLock;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getRssiMax() {
        return mRssiMax;
    }

    public int getRssiMin() {
        return mRssiMin;
    }

    public boolean isMatchDoorLock(String _doorLock) {
        // mDoorLock is never null because the Builder substitutes DEFAULT for a null id, and the
        // match ignores case.
        return mDoorLock.equalsIgnoreCase(_doorLock);
    }

    public String getCode() {
        return mCode;
    }

    public short getSequence() {
        return mSequence;
    }

    public boolean isGuestKey() {
        return mGuestKey;
    }

    public boolean needSetAutoLockTimeEx() {
        return mAutoLockTimeEx >= 0;
    }

    public int getAutoLockTimeEx() {
        return mAutoLockTimeEx;
    }

    public void clearAutoLockTimeEx() {
        mAutoLockTimeEx = -1;
    }

    public Date getCheckInTime() {
        // With no check-in set, this returns a time 10 seconds before now, and getCheckOutTime
        // likewise returns 10 seconds after, so callers always get a window around the current
        // moment.
        if (mCheckInTime == null) {
            return new Date(System.currentTimeMillis() - 10000);
        }
        return mCheckInTime;
    }

    public Date getCheckOutTime() {
        if (mCheckOutTime == null) {
            return new Date(System.currentTimeMillis() + 10000);
        }
        return mCheckOutTime;
    }

    public boolean isExpired() {
        if (mCheckInTime != null && mCheckOutTime != null) {
            long current = System.currentTimeMillis();
            // Both ends are inclusive, so a key is expired only when now is before check-in or
            // after check-out.
            return !(current >= mCheckInTime.getTime() &&
                    current <= mCheckOutTime.getTime());
        }

        // 체크인 아웃이 설정되지 않았으면 항상 유효
        return false;
    }

    public boolean isValidWeekDaysHours() {
        if (mValidWeekDayHours) {
            Calendar calendar = Calendar.getInstance();
            // DAY_OF_WEEK runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7), so mWeekDays
            // must use those values; the start hour is inclusive and the end hour exclusive.
            int weekDays = calendar.get(Calendar.DAY_OF_WEEK);
            int weekHours = calendar.get(Calendar.HOUR_OF_DAY);

            return mWeekDays.contains(weekDays) && mStartHour <= weekHours && mEndHour > weekHours;
        }

        // 요일 시간이 설정되지 않았으면 항상 유효
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("MobileKey {");
        builder.append(" DoorLock = " + mDoorLock);
        builder.append(", Code = " + ((mCode == null) ? "" : mCode.substring(0, 8)));
        builder.append(", Guest = " + mGuestKey);
        builder.append(", RssiMax = " + mRssiMax);
        builder.append(", RssiMin= " + mRssiMin);
        builder.append(", AutoLockTimeEx = " + mAutoLockTimeEx);
        builder.append("}");

        return builder.toString();
    }

    static public class Builder {

        private final String DEFAULT = "00000000";
        private final MobileKey key;

        public Builder(String _doorLock) {
            key = new MobileKey((_doorLock == null) ? DEFAULT : _doorLock);
        }

        public Builder setAddress(String _address) {
            key.mAddress = _address;
            return this;
        }

        public Builder setGuestKey(boolean _guest) {
            key.mGuestKey = _guest;
            return this;
        }

        public Builder setCode(String _code) {
            key.mCode = _code;
            return this;
        }

        public Builder setSequence(String _sequence) {
            // Throws NumberFormatException for text that is not a whole number within the short
            // range.
            key.mSequence = Short.parseShort(_sequence);
            return this;
        }

        public Builder setSequence(short _sequence) {
            key.mSequence = _sequence;
            return this;
        }

        public Builder setCheckInOut(Date _in, Date _out) {
            key.mCheckInTime = _in;
            key.mCheckOutTime = _out;
            return this;
        }

        public Builder setWeekDayHours(Set<Integer> _weekDays, int _startHour, int _endHour) {
            key.mValidWeekDayHours = true;
            key.mWeekDays = _weekDays;
            key.mStartHour = _startHour;
            // An end hour of 0 means midnight; for example, start 22 with end 0 becomes 22 to 24,
            // which allows hours 22 and 23.
            key.mEndHour = (_endHour == 0) ? 24 : _endHour;

            return this;
        }

        public Builder setRssi(double _max, double _middle, double _min) {
            // The max is rounded up and the min rounded down, so -70.4 gives -70 and -89.6 gives
            // -90.
            key.mRssiMax = (int)Math.ceil(_max);
            key.mRssiMin = (int)Math.floor(_min);
            return this;
        }

        public Builder setAutoLockTimeEx(int _timeEx) {
            key.mAutoLockTimeEx = _timeEx;
            return this;
        }

        public MobileKey build() {
            // Returns the same instance each time, so a setter called after build still changes
            // that key.
            return key;
        }
    }
}
