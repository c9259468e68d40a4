/*
 * Holds process-wide settings for the scanning service in one lazily created instance. Clients get
 * it through get() and call the instance setters. Package code and clients read values through
 * static getters that also go through get(), so a read before any setup returns defaults. reset()
 * makes the next get() start over with those defaults.
 */
package kr.co.fenvalix.doorlock.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import kr.co.fenvalix.dfu.DfuApi;
import kr.co.fenvalix.doorlock.L;
import kr.co.fenvalix.doorlock.entity.MobileKey;

public final class ServiceProperty {

    /**
     * The default scan period, and also the value getPeriod returns in fast mode, whatever Period
     * was set to.
     */
    private static final int FAST_PERIOD = 100;
    private static final int DURATION_DEFAULT = 60 * 1000; // 60 seconds
    private static final int DURATION_EVENT_ACTION = 10 * 1000; // 10 seconds

    private static ServiceProperty sServiceProperty;

    private long Period = FAST_PERIOD;
    private long Duration = DURATION_DEFAULT;
    private int Rssi = -90;
    private int SoundResource = 0;
    private boolean Vibrate = false;
    private boolean SetupMode = false;
    private boolean MasterMode = false;
    private boolean ScreenOnMode = false;
    private boolean EventActionMode = false;
    private boolean ForegroundMode = false;
    private boolean ServiceTestMode = false;
    private boolean GuestKeyMode = false;
    private Date ExpireDate;
    private String CardExtra;
    private ArrayList<MobileKey> MobileKeys = new ArrayList<>();
    private HashSet<String> ScanOnlyDoorLock = new HashSet<>();
    private DfuApi DfuApi;

    @NonNull
    public static ServiceProperty get() {
        if (sServiceProperty == null) {
            sServiceProperty = new ServiceProperty();
        }
        return sServiceProperty;
    }

    /**
     * Drops the instance, including its mobile keys and scan-only entries. A reference held from
     * an earlier get() keeps its values but is no longer the one the getters read.
     */
    public static void reset() {
        sServiceProperty = null;
    }

    public static boolean isSetup() {
        return get().SetupMode;
    }

    public static boolean isMaster() {
        return get().MasterMode;
    }

    static boolean isScreenOnMode() {
        return get().ScreenOnMode;
    }

    static boolean isEventActionMode() {
        return get().EventActionMode;
    }

    public static boolean isForegroundMode() {
        return get().ForegroundMode;
    }

    public static boolean isServiceTest() { return get().ServiceTestMode; }

    public static boolean isGuestKey() {
        return get().GuestKeyMode;
    }

    /**
     * True only when neither setup mode nor master mode is on.
     */
    public static boolean needMobileKey() {
        return !(get().SetupMode || get().MasterMode);
    }

    public static boolean hasMobileKey() {
        return get().MobileKeys.size() > 0;
    }

    /**
     * A null expiry never expires; otherwise expiry holds from the stored instant onward, that
     * instant included.
     */
    public static boolean isExpire() {
        Date expireDate = get().ExpireDate;
        return expireDate != null && System.currentTimeMillis() >= expireDate.getTime();
    }

    /**
     * fastMode ignores the configured Period and returns FAST_PERIOD, 100.
     */
    static long getPeriod(boolean fastMode) {
        return fastMode ? FAST_PERIOD : get().Period;
    }

    static long getDuration() {
        return get().Duration;
    }

    static int getRssi() {
        return get().Rssi;
    }

    static int getSoundResource() {
        return get().SoundResource;
    }

    static boolean isVibrate() {
        return get().Vibrate;
    }

    static String getCardExtra() {
        return get().CardExtra;
    }

    static DfuApi getDfuApi() { return get().DfuApi; }

    /**
     * Returns a copy, so callers can't change the stored list through it.
     */
    static ArrayList<MobileKey> getMobileKeys() {
        return new ArrayList<>(get().MobileKeys);
    }

    /**
     * Returns the stored set itself; changes made by the caller change what later reads see.
     */
    static HashSet<String> getScanOnlyDoorLock() {
        return get().ScanOnlyDoorLock;
    }

    /**
     * Private so that get() is the only way to obtain an instance.
     */
    private ServiceProperty() {
        // no instance
    }

    public final void setPeriod(long period) {
        Period = period;
    }

    public final void setDuration(long duration) {
        Duration = duration;
    }

    public final void setRssi(int rssi) {
        Rssi = rssi;
    }

    public final void setSoundResource(int soundResource) {
        SoundResource = soundResource;
    }

    public final void setVibrate(boolean vibrate) {
        Vibrate = vibrate;
    }

    public final void setSetupMode(boolean setupMode) {
        SetupMode = setupMode;
    }

    public final void setMasterMode(boolean masterMode) {
        MasterMode = masterMode;
    }

    public final void setScreenOnMode(boolean screenOnMode) {
        ScreenOnMode = screenOnMode;
    }

    /**
     * Also overwrites Duration: on gives 10,000 ms and off gives 60,000 ms, so any earlier
     * setDuration value is lost; call setDuration afterwards to keep a custom one.
     */
    public final void setEventActionMode(boolean eventActionMode) {
        EventActionMode = eventActionMode;
        Duration = EventActionMode ? DURATION_EVENT_ACTION : DURATION_DEFAULT;
    }

    public final void setForegroundMode(boolean foregroundMode) {
        ForegroundMode = foregroundMode;
    }
    public final void setServiceTestMode(boolean serviceTestMode) {
        ServiceTestMode = serviceTestMode;
    }

    public final void setGuestKeyMode(boolean guestKeyMode) {
        GuestKeyMode = guestKeyMode;
    }

    /**
     * Null clears the expiry, so isExpire returns false.
     */
    public final void setExpireDate(@Nullable Date expireDate) {
        L.d(L.V.S, "ServiceProperty.setExpireDate() - " + expireDate);
        ExpireDate = expireDate;
    }

    public final void setCardExtra(String cardExtra) {
        CardExtra = cardExtra;
    }

    public final void clearMobileKey() {
        MobileKeys.clear();
    }

    /**
     * A null key is refused and returns false; duplicates are kept, since the list doesn't check
     * for them.
     */
    public final boolean addMobileKey(MobileKey mobileKey) {
        return mobileKey != null && MobileKeys.add(mobileKey);
    }

    /**
     * Repeated values are stored once.
     */
    public final void addScanOnlyDoorLock(String scanOnlyDoorLock) {
        ScanOnlyDoorLock.add(scanOnlyDoorLock);
    }

    public final void setDfuApi(DfuApi dfuApi) {
        DfuApi = dfuApi;
    }
}
