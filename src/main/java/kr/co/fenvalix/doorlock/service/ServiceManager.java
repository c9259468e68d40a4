/*
 * Runs the background door-lock cycle on Android. It starts and binds the foreground
 * CookieService, schedules repeated BLE scans, picks a door lock that matches a stored mobile key,
 * connects to it and drives the DoorLockApi exchange until the lock disconnects. The
 * BleEventListener and DoorLockApiCallback methods mostly post messages to UiHandler, so the
 * shared state (mBle, mConnected, mActionResult, mMobileKey) changes on one HandlerThread. A
 * normal pass runs WHAT_FIND_BEACON → findBeacon → onFind (picks a device, stops the scan) →
 * onStopScan (connects) → read/write messages → WHAT_RESULT → WHAT_RECEIVE_DISCONNECT, which then
 * queues the next scan or reconnects at once. Results go out as a package-tagged ACTION_CONTROL
 * broadcast, which ControlResultReceiver hands to the static ServiceCallback. A single static
 * instance is created and torn down through start, stop and restart.
 */
package kr.co.fenvalix.doorlock.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.util.SparseBooleanArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.api.DoorLockApiCallback;
import kr.co.fenvalix.api.KeyStoreHelper;
import kr.co.fenvalix.dfu.DfuApi;
import kr.co.fenvalix.dfu.DfuCallback;
import kr.co.fenvalix.dfu.DfuStatus;
import kr.co.fenvalix.dfu.DfuValidation;
import kr.co.fenvalix.doorlock.DoorLockAction;
import kr.co.fenvalix.doorlock.L;
import kr.co.fenvalix.doorlock.entity.ActionResult;
import kr.co.fenvalix.doorlock.entity.BleDevice;
import kr.co.fenvalix.doorlock.entity.ControlResult;
import kr.co.fenvalix.doorlock.entity.ControlResultCode;
import kr.co.fenvalix.doorlock.entity.DisconnectCode;
import kr.co.fenvalix.doorlock.entity.DoorLockSetup;
import kr.co.fenvalix.doorlock.entity.MobileKey;

public class ServiceManager implements DoorLockApiCallback, BleEventListener {
    /**
     * Message codes handled by UiHandler.handleMessage; each is posted by a callback or a
     * scheduled step and always processed on mHandlerThread.
     */
    private static final int WHAT_FIND_BEACON = 1;
    private static final int WHAT_RECEIVE_CONNECT = 0x1001;
    private static final int WHAT_RECEIVE_DISCONNECT = 0x1021;
    private static final int WHAT_RECEIVE_MESSAGE = 0x4001;
    private static final int WHAT_RECEIVE_DOOR_STATUS = 0x4004;
    private static final int WHAT_WRITE_MESSAGE = 0x4011;
    private static final int WHAT_WRITE_DOING = 0x4012;
    private static final int WHAT_LOG_STATUS = 0x4081;
    private static final int WHAT_RESULT = 0x0011;
    private static final int WHAT_TIME_OUT = 0x4088;
    private static final int WHAT_PLAY_SOUND = 0x8004;

    /**
     * Period in ms of the self-repeating WHAT_WRITE_DOING message started after a setup result; it
     * keeps calling DoorLockApi.doing until onDisconnected removes it.
     */
    private static final int DELAY_WRITE_DOING = 1000;
    /**
     * Delay in ms after an authorization result that is not yet opened; if no opened result
     * cancels WHAT_RECEIVE_DOOR_STATUS within this time, the lock is disconnected.
     */
    private static final int TIMEOUT_RECEIVE_DOOR_STATUS = 2000;

    private static final int MAX_SCAN_TRY_COUNT = 10;
    /**
     * Minimum spacing in ms between scan starts. setNextSchedule adds the missing part of these 10
     * s to the configured period, measured from mLatestScan.
     */
    private static final long MINIMUM_SCAN_DELAY = 10 * 1000;

    /**
     * The single running instance, set by start and cleared by stop; getInstance returns null
     * while nothing runs.
     */
    private static ServiceManager sServiceManager;
    /**
     * Static, so it survives stop/start cycles; it changes only through setCallback, and every
     * caller checks it for null first.
     */
    private static ServiceCallback sServiceCallback;

    private Context mContext;
    /**
     * Hash of the package name. It is used both as the PendingIntent request code and as the
     * EXTRA_PACKAGE tag that ControlResultReceiver compares, so ACTION_CONTROL broadcasts without
     * this tag are ignored.
     */
    private int mPackageHashCode;
    private HandlerThread mHandlerThread;
    private UiHandler mUiHandler;
    private PendingIntent mPendingIntent;
    private PowerManager.WakeLock mWakeLock;
    private LocalBroadcastManager mLocalBroadcastManager;
    private ControlResultReceiver mControlResultReceiver;
    private CookieService mCookieService;

    private SoundPool mSoundPool;
    private Vibrator mVibrator;

    private ArrayList<MobileKey> mMobileKeys;
    private String mCardExtra;
    /**
     * Device being connected or connected. While it is non-null, onFind picks nothing else.
     * findBeacon clears it at each scan start and onDisconnected clears it on disconnect.
     */
    private BleDevice mBle;
    /**
     * Last chosen device. Unlike mBle it survives the disconnect, so the fast-reconnect path in
     * WHAT_RECEIVE_DISCONNECT can connect to it again without scanning.
     */
    private BleDevice mInterestBle;
    /**
     * Copy of mBle taken in onResult. The result handling uses it to report RSSI and duration and
     * to pick the address to disconnect.
     */
    private BleDevice mResultBle;
    /**
     * In master mode, the device waiting for setMasterKey. While it is set, isInterestBle requests
     * no further candidate.
     */
    private BleDevice mMasterCandidateBle;
    private MobileKey mMasterKey;
    private MobileKey mMobileKey;
    private ActionResult mActionResult;
    /**
     * Count of scans started since this instance was created. It is attached to every reported
     * ControlResult.
     */
    private int mScanCount;
    /**
     * Wall-clock time of the last scan start; setNextSchedule uses it to enforce
     * MINIMUM_SCAN_DELAY.
     */
    private long mLatestScan;
    private AtomicBoolean mScanning;
    private AtomicBoolean mConnected;
    private AtomicBoolean mBluetoothStatus;
    /**
     * Timestamps of disconnects that take the retry path. shouldRestartService counts those within
     * 10 minutes, and a disconnect after a real connection clears the set.
     */
    private HashSet<Long> mErrorSet;

    // for DFU
    private DfuApi mDfuApi;
    private DfuCallback mDfuCallback;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    static Notification getNotification(Context context) {
        // With no callback registered this returns null, so the caller gets no notification
        // object.
        if (sServiceCallback == null) {
            L.e(L.V.S, "ServiceManager.getNotification() : ServiceCallback not registered");
            return null;
        }
        return sServiceCallback.getNotification(context);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public static void initialize(Context context) {
        // Prepares DoorLockApi and KeyStoreHelper without starting anything. start repeats both
        // calls when it creates the first instance.
        DoorLockApi.initialize();

        Context appContext = context.getApplicationContext();
        KeyStoreHelper.initialize(appContext);
    }

    public static void setCallback(ServiceCallback callback) {
        sServiceCallback = callback;
    }

    /**
     * Starts CookieService as a foreground service on API 26 and later. If starting throws, it
     * returns null and creates no instance. Only the first call builds a ServiceManager; later
     * calls return the running one. Scanning does not begin here: the constructor binds to the
     * service, and onServiceConnected continues later on the main thread.
     */
    public static ServiceManager start(Context context) {
        Context appContext = context.getApplicationContext();
        L.d(L.V.S, "ServiceManager.start() : Context = " + appContext);
        try {
            Intent serviceIntent = new Intent(appContext, CookieService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(serviceIntent);
            } else {
                appContext.startService(serviceIntent);
            }
        } catch (Exception e) {
            L.e(L.V.S, "ServiceManager.start() : ", e);
            return null;
        }
        // A second start while running only logs and returns the existing instance; the service
        // start above is still issued.
        if (sServiceManager == null) {
            DoorLockApi.initialize();

            KeyStoreHelper.initialize(appContext);

            if (sServiceCallback == null) {
                L.e(L.V.S, "ServiceManager.start() : ServiceCallback not registered");
            } else {
                sServiceCallback.onStart(appContext);
            }

            // The application context is stored, so the manager never holds an Activity.
            sServiceManager = new ServiceManager(appContext);
        } else {
            L.e(L.V.S, "ServiceManager.start() : Already Running");
        }
        return sServiceManager;
    }

    /**
     * With no context, stop cannot stop CookieService when no instance exists; it only notifies
     * the callback.
     */
    public static void stop() {
        stop(null);
    }

    /**
     * onStop reaches the callback even when nothing is running. With no instance but a context,
     * this still stops CookieService, which covers a service left without a manager. Otherwise
     * destroy tears the instance down and the static reference is dropped.
     */
    public static void stop(Context context) {
        if (sServiceCallback == null) {
            L.e(L.V.S, "ServiceManager.stop() : ServiceCallback not registered");
        } else {
            sServiceCallback.onStop();
        }
        if (sServiceManager == null) {
            if (context != null) {
                Intent serviceIntent = new Intent(context, CookieService.class);
                context.stopService(serviceIntent);
            }
            L.e(L.V.S, "ServiceManager.stop() Not Running");
            return;
        }
        L.d(L.V.S, "ServiceManager.stop()");
        sServiceManager.destroy();
        sServiceManager = null;
    }

    /**
     * Used from the handler thread when the service reference is lost or errors pile up. Anyone
     * still holding the old instance then holds a destroyed object; getInstance returns the new
     * one.
     */
    public static void restart(Context context) {
        L.d(L.V.S, "restart()");
        stop();
        start(context);
    }

    public static ServiceManager getInstance() {
        return sServiceManager;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public ServiceConnection mServiceConnection = new ServiceConnection() {
        // Finishes startup once the binder arrives. It registers this object with CookieService,
        // records whether Bluetooth could be initialized, queues the first scan and reports status
        // 100 with the set of door-lock ids taken from the keys.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            L.v(L.V.S, "onServiceConnected() : name = " + name + ", MobileKeys = " + mMobileKeys.size());

            // The HashSet drops duplicates, so two keys for the same lock show that lock once in
            // the status text.
            HashSet<String> keys = new HashSet<>();
            for (MobileKey mk : mMobileKeys) {
                L.d(L.V.S, mk.toString());
                keys.add(mk.getDoorLock());
            }
            CookieService.LocalBinder localBinder = (CookieService.LocalBinder) binder;
            mCookieService = localBinder.getService();
            mCookieService.registerCallback(ServiceManager.this);

            // This flag gates findBeacon. When initialization returns false, no scan runs until
            // onBluetoothStateChanged(true) arrives.
            mBluetoothStatus.set(mCookieService.initializeBluetooth());
            requestFindBeacon();

            onRealTimeStatus(new ControlResult(100, keys.toString()));
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only logs; mCookieService keeps its old reference, and findBeacon restarts the
            // manager only when that reference is null.
            L.v(L.V.S, "onServiceDisconnected() : name = " + name);
        }
    };

    /**
     * Setup order matters. The handler thread and looper come first because everything later may
     * post to UiHandler. The keys are loaded before bindService, because onServiceConnected
     * iterates mMobileKeys and calls requestFindBeacon.
     */
    private ServiceManager(Context context) {
        mContext = context;
        mPackageHashCode = mContext.getPackageName().hashCode();
        L.v(L.V.S, "ServiceManager() : " + mPackageHashCode + ", this = " + this);

        mErrorSet = new HashSet<>();

        // All UiHandler work runs on this dedicated thread rather than the main looper. Posting
        // the callbacks here keeps the state changes serialized.
        mHandlerThread = new HandlerThread(ServiceManager.class.getSimpleName());
        mHandlerThread.start();

        mUiHandler = new UiHandler(mHandlerThread.getLooper());

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // Partial wake lock that keeps the CPU running from the connect in onStopScan until the
        // disconnect handling releases it.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeupAlarm");

        // Get a PendingIntent for alarm
        Intent alarmIntent = new Intent(DoorLockAction.ACTION_SEARCH);
        alarmIntent.putExtra(DoorLockAction.EXTRA_PACKAGE, mPackageHashCode);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
        // only this instance's ACTION_SEARCH alarm can fire; destroy cancels it.
        mPendingIntent = PendingIntent.getBroadcast(mContext, mPackageHashCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // for LocalBroadcastManager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        // for ControlResult
        mControlResultReceiver = new ControlResultReceiver();
        IntentFilter intentFilter = new IntentFilter(DoorLockAction.ACTION_CONTROL);
        // From API 33 a runtime receiver must declare whether it is exported. Here ACTION_CONTROL
        // is received not exported, matching sendResult, which targets this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mControlResultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mControlResultReceiver, intentFilter);
        }

        mScanning = new AtomicBoolean();
        mConnected = new AtomicBoolean();
        mBluetoothStatus = new AtomicBoolean();

        // Prepare Sound
        if (mSoundPool != null) {
            L.d(L.V.S, "SoundResource release");
            mSoundPool.release();
            mSoundPool = null;
        }
        // A pool is created only when a sound resource id above 0 is configured. WHAT_PLAY_SOUND
        // plays sample id 1 from this pool.
        if (ServiceProperty.getSoundResource() > 0) {
            L.d(L.V.S, "SoundResource load");
            mSoundPool = new SoundPool(255, AudioManager.STREAM_MUSIC, 100);
            mSoundPool.load(mContext, ServiceProperty.getSoundResource(), 1);
        }

        if (mVibrator != null) {
            L.e(L.V.S, "Vibrator cancel");
            mVibrator.cancel();
        }
        if (ServiceProperty.isVibrate()) {
            L.e(L.V.S, "Vibrator initialize");
            // The vibrator is taken only when VIBRATE is granted; otherwise mVibrator stays null
            // and vibrate() does nothing.
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            } else {
                L.e(L.V.S, Manifest.permission.VIBRATE + " is not granted");
            }
        }

        // A null DfuApi means no DFU. In that case onStopScan keeps scheduling scans when nothing
        // was found.
        createDfu(ServiceProperty.getDfuApi());

        mCardExtra = ServiceProperty.getCardExtra();
        mMobileKeys = ServiceProperty.getMobileKeys();

        Intent bindIntent = new Intent(mContext, CookieService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection callback comes later on
        // the main thread, which is where scanning is first requested.
        mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Tears down in this order: the DFU first, then the control receiver, the alarm, BLE
     * (disconnect, stop scan, unregister), the binding, queued messages and the thread, sound,
     * keys and wake lock. The final status is 101.
     */
    void destroy() {
        L.v(L.V.S, "destroy() : this = " + this);

        destroyDfu();

        if (mControlResultReceiver != null) {
            mContext.unregisterReceiver(mControlResultReceiver);
            mControlResultReceiver = null;
        }

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (mPendingIntent != null) {
            alarmManager.cancel(mPendingIntent);
            mPendingIntent = null;
        }

        // mCookieService is null when the binding never completed; the BLE cleanup is then skipped
        // but unbindService still runs.
        if (mCookieService != null) {
            if (mBle != null) {
                mCookieService.disconnect(mBle.getAddress());
            }
            mCookieService.stopScan();
            mCookieService.unregisterCallback(this);
            mCookieService.stopForeground(true);
            mCookieService.stopCommandThread();
            mCookieService = null;
        }
        mContext.unbindService(mServiceConnection);

        // Pending messages are dropped before quitSafely so no queued scan or reconnect runs after
        // teardown. quitSafely still lets the message being handled finish.
        mUiHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();

        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        mMobileKey = null;
        mCardExtra = null;
        mMasterCandidateBle = null;
        mMasterKey = null;
        mMobileKeys.clear();

        releaseWakelock();

        // Reported through the static callback after everything is released, so it reaches the app
        // even though the instance is gone.
        onRealTimeStatus(new ControlResult(101));
    }

    /**
     * Stops the whole service when there is nothing to look for: not master, not setup, and no
     * keys. Otherwise it halts any running scan and replaces a pending WHAT_FIND_BEACON with an
     * immediate one. It requires mCookieService to be set; it is called from onServiceConnected
     * and when the DFU reports MAIN.
     */
    void requestFindBeacon() {
        if (!ServiceProperty.isMaster() && !ServiceProperty.isSetup() && mMobileKeys.size() <= 0) {
            L.e(L.V.S, "requestFindBeacon() : It has not MobileKeys!");
            stop();
            return;
        }
        L.v(L.V.S, "requestFindBeacon() : Bluetooth = " + mBluetoothStatus.get());

        mCookieService.stopScan();
        // Removing first guarantees at most one scan request sits in the queue.
        mUiHandler.removeMessages(WHAT_FIND_BEACON);
        mUiHandler.sendEmptyMessage(WHAT_FIND_BEACON);
    }

    private void addHeartBeatAlarm() {
        // Fires an ACTION_SEARCH broadcast 60 000 ms from now. The earlier alarm is cancelled
        // first so only one stays pending. setExact is used from KitKat on, where plain set became
        // inexact.
        long alarm = System.currentTimeMillis() + 60000L;
        L.d(L.V.S, "addHeartBeatAlarm() : alarm = " + new Date(alarm));

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarm, mPendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarm, mPendingIntent);
        }
    }

    private void acquireWakelock() {
        // WakeLocks count references by default, so acquiring twice would need two releases. The
        // isHeld checks keep acquire and release paired.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
            L.v(L.V.S, "acquireWakelock");
        }
    }

    private void releaseWakelock() {
        if (mWakeLock.isHeld()) {
            L.v(L.V.S, "releaseWakelock");
            mWakeLock.release();
        }
    }

    /**
     * Queues the next WHAT_FIND_BEACON. Example: the last scan started 4 s ago, so waitTime = 4000
     * and scanInterval = 10000 − 4000 = 6000 plus the period. If it started 15 s ago, or
     * mLatestScan is still 0, only the period is used. A non-positive waitTime (clock moved back)
     * also gives only the period.
     */
    private void setNextSchedule(boolean isScreen) {
        // Once expired, nothing is scheduled and the scan cycle stops until something else posts
        // WHAT_FIND_BEACON.
        if (ServiceProperty.isExpire()) {
            L.e(L.V.S, "Service is expire!!");
            return;
        }

        boolean isScreenOn = true;
        // isScreen = true means the caller already knows the screen is on (onScreen, actionEvent),
        // so these checks are skipped. Otherwise, in screen-on mode a dark screen pauses scanning,
        // and in event mode scanning always pauses here. Event mode therefore scans only after
        // actionEvent or a screen-on event.
        if (!isScreen) {
            if (ServiceProperty.isScreenOnMode() || ServiceProperty.isEventActionMode()) {
                PowerManager pw = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                isScreenOn = pw.isScreenOn();
                if (!isScreenOn || ServiceProperty.isEventActionMode()) {
                    L.e(L.V.S, "Scan Paused");
                    return;
                }
            }
        }
        long scanInterval = 0;

        long waitTime = System.currentTimeMillis() - mLatestScan;
        if (waitTime > 0 && waitTime <= MINIMUM_SCAN_DELAY) {
            scanInterval = MINIMUM_SCAN_DELAY - waitTime;
        }
        // isScreenOn stays true unless screen-on or event mode checked it, so getPeriod picks the
        // screen-on period by default.
        scanInterval += ServiceProperty.getPeriod(isScreenOn);

        L.v(L.V.S, "Next Scan Interval = " + scanInterval);
        mUiHandler.removeMessages(WHAT_FIND_BEACON);
        mUiHandler.sendEmptyMessageDelayed(WHAT_FIND_BEACON, scanInterval);
    }

    /**
     * Runs on the handler thread. A lost service reference restarts the whole manager. With
     * Bluetooth off it does nothing and schedules nothing, so only onBluetoothStateChanged(true)
     * resumes the cycle. It clears mBle so onFind can pick a device, and it stamps mLatestScan.
     * With keys "A" and "B" the status text is "[A(X),B(X),Scan(O)]".
     */
    private void findBeacon() {
        if (mCookieService == null) {
            L.e(L.V.S, "findBeacon() - Service Error");
            restart(mContext);
            return;
        }
        if (mBluetoothStatus.get()) {
            L.d(L.V.S, "findBeacon() - mMobileKey size = " + mMobileKeys.size());
            mScanCount++;
            mBle = null;
            mScanning.set(true);
            mLatestScan = System.currentTimeMillis();
            mCookieService.startScan(ServiceProperty.getDuration());

            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (MobileKey mk : mMobileKeys) {
                String key = mk.getDoorLock();
                sb.append(key);
                sb.append("(X),");
                L.v(L.V.B, "            [x] : " + key);
            }
            sb.append("Scan(O)]");
            onRealTimeStatus(new ControlResult(10, sb.toString()));
        }
    }

    /**
     * DFU gets first look at every device; if it claims one, the scan stops and the device is not
     * considered. Only the first accepted device per scan is taken, because a non-null mBle
     * returns early. Connecting waits for onStopScan, which the stopScan call here leads to.
     */
    @Override
    public void onFind(BleDevice ble) {
        if (mDfuApi != null && mDfuApi.find(ble.getAddress(), ble.getName())) {
            mCookieService.stopScan();
            return;
        }
        if (mBle != null) {
            return;
        }
        if (isInterestBle(ble)) {
            mBle = ble;
            mInterestBle = mBle;
            mConnected.set(false);
            mCookieService.stopScan();
            onRealTimeStatus(new ControlResult(11, ble));
        }
    }

    /**
     * Called whenever a scan ends, by timeout or by stopScan. With a chosen device it holds the
     * wake lock and connects. Otherwise it schedules the next scan, unless DFU is active or
     * Bluetooth is off.
     */
    @Override
    public void onStopScan() {
        mScanning.set(false);
        if (mBle != null) {
            acquireWakelock();
            requestConnect(mBle);
        } else if (mDfuApi == null && mBluetoothStatus.get()) {
            setNextSchedule(false);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onConnected(String address, String name) {
        // Events for any address other than mBle's (case-insensitive) are ignored. mConnected
        // becomes true only on the handler thread.
        L.v(L.V.S, "onConnected : name = " + name + ", address = " + address);
        if (mBle != null && mBle.getAddress().equalsIgnoreCase(address)) {
            mUiHandler.sendEmptyMessage(WHAT_RECEIVE_CONNECT);

            onRealTimeStatus(new ControlResult(21, address, name));
        }
    }

    @Override
    public void onDisconnected(String address, int reason) {
        L.v(L.V.S, "onDisconnected : address = " + address + ", reason = " + reason);
        if (mBle != null && mBle.getAddress().equalsIgnoreCase(address)) {
            DoorLockApi.done();
            mUiHandler.removeMessages(WHAT_WRITE_DOING);

            Message message = mUiHandler.obtainMessage();
            message.what = WHAT_RECEIVE_DISCONNECT;
            message.obj = mBle;
            message.arg1 = reason;
            mBle = null;

            mUiHandler.sendMessage(message);
        }
    }

    @Override
    public void writeData(byte[] data, long timeout) {
        if (mConnected.get() && mCookieService != null) {
            Message message = mUiHandler.obtainMessage();
            message.what = WHAT_WRITE_MESSAGE;
            message.obj = data;
            mUiHandler.sendMessage(message);
            if (timeout > 0) {
                mUiHandler.sendEmptyMessageDelayed(WHAT_TIME_OUT, timeout);
            }
        }
    }

    @Override
    public void onResult(byte[] command, byte[] status) {
        mActionResult = new ActionResult(command, status);
        mResultBle = mBle;

        Message message = mUiHandler.obtainMessage();
        message.what = WHAT_RESULT;
        message.obj = mActionResult;
        message.arg1 = mScanCount;
        mUiHandler.sendMessage(message);
    }

    @Override
    public void onLogStatus(byte[] status) {
        Message message = mUiHandler.obtainMessage();
        message.what = WHAT_LOG_STATUS;
        message.obj = status;
        mUiHandler.sendMessage(message);
    }

    @Override
    public void onProgress(int direction, int total, int progress) {
        Intent intent = new Intent(DoorLockAction.ACTION_PROGRESS);
        intent.putExtra(DoorLockAction.EXTRA_STATUS, direction);
        intent.putExtra(DoorLockAction.EXTRA_TOTAL, total);
        intent.putExtra(DoorLockAction.EXTRA_PROGRESS, progress);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onReadData(String address, byte[] value) {
        Message message = mUiHandler.obtainMessage();
        message.what = WHAT_RECEIVE_MESSAGE;
        message.obj = value;
        mUiHandler.sendMessage(message);
    }

    @Override
    public void onWriteData(String address, byte[] data) {
        if (data == null) {
            onRealTimeStatus(new ControlResult(42, null, mBle));
        }
    }

    @Override
    public void onBluetoothStateChanged(boolean isEnabled) {
        mBluetoothStatus.set(isEnabled);
        if (sServiceCallback != null) {
            sServiceCallback.onBluetoothStateChanged(mContext, isEnabled);
        }
        if (isEnabled) {
            mUiHandler.removeMessages(WHAT_FIND_BEACON);
            mUiHandler.sendEmptyMessage(WHAT_FIND_BEACON);
        } else {
            mCookieService.stopScan();
            mUiHandler.removeMessages(WHAT_FIND_BEACON);
        }
    }

    @Override
    public void onScreen(boolean isOn) {
        if (isOn) {
            boolean requestScan = ServiceProperty.isScreenOnMode() || ServiceProperty.isEventActionMode();
            if (requestScan) {
                if (mScanning.get()) {
                    L.d(L.V.S, "onScreen : mScanning = true ");
                } else {
                    L.d(L.V.S, "onScreen : mScanning = false");
                    setNextSchedule(true);
                }
            }
        } else if (ServiceProperty.isForegroundMode()) {
            L.d(L.V.S, "onScreen : ForegroundMode and Stop!");
            stop();
        }
    }

    @Override
    public void onRealTimeStatus(ControlResult result) {
        if (sServiceCallback != null) {
            sServiceCallback.onRealTimeStatus(mContext, result);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void playSound() {
        // Played on the handler thread; it does nothing when no sound was loaded.
        mUiHandler.sendEmptyMessage(WHAT_PLAY_SOUND);
    }

    public void updateMobileKeys() {
        // Replaces the list reference. The new keys take effect at the next isInterestBle or
        // requestConnect.
        mMobileKeys = ServiceProperty.getMobileKeys();
        L.v(L.V.S, "updateMobileKeys() : " + mMobileKeys.size());

        for (MobileKey mk : mMobileKeys) {
            L.d(L.V.S, mk.toString());
        }
    }

    public void setForegroundScanMode(boolean foreground) {
        ServiceProperty.get().setForegroundMode(foreground);
    }

    public void setMasterKey(MobileKey mobileKey) {
        // Answer to the ACTION_MASTER request. The key is added to the list, so isInterestBle uses
        // the key-list branch from then on. If a candidate is waiting, it becomes mBle and the
        // scan is stopped, so onStopScan connects to it. In master mode the disconnect handling
        // clears the key and list again.
        L.d(L.V.S, "setMasterKey() : mobileKey = " + mobileKey);
        mMasterKey = mobileKey;
        mMobileKeys.add(mMasterKey);

        if (mMasterCandidateBle != null) {
            mBle = mMasterCandidateBle;
            mInterestBle = mBle;
            mConnected.set(false);

            mCookieService.stopScan();
            mMasterCandidateBle = null;
        }
    }

    public ActionResult getActionResult() {
        return mActionResult;
    }

    public String getAddress() {
        // Returns null unless connected, even when a result device is known.
        if (mConnected.get() && mResultBle != null) {
            return mResultBle.getAddress();
        }
        return null;
    }

    /**
     * Each action method that needs the lock calls DoorLockApi only while mConnected is true and
     * otherwise silently does nothing. DoorLockApi receives this object as its callback.
     */
    public void actionUserInsert(String memo) {
        actionUserInsert(memo, null);
    }

    public void actionUserInsert(String memo, String extra) {
        if (mConnected.get()) {
            DoorLockApi.codebookinstall(this, memo, extra);
        }
    }

    public void actionUserDelete(String hexMemo) {
        if (mConnected.get()) {
            // The hex memo is turned into bytes first; what an invalid hex string yields depends
            // on DoorLockApi.
            byte[] codebook = DoorLockApi.hexStringToByteArray(hexMemo);
            DoorLockApi.codebookdelete(this, codebook);
        }
    }

    public void actionCardUpdate() {
        if (mConnected.get()) {
            DoorLockApi.cardupdate(this);
        }
    }

    public void actionCardDelete() {
        if (mConnected.get()) {
            DoorLockApi.carddelete(this);
        }
    }

    public void actionCardRead() {
        if (mConnected.get()) {
            DoorLockApi.cardread(this);
        }
    }

    public void actionManage() {
        if (mConnected.get()) {
            DoorLockApi.codebooklist(this);
        }
    }

    public void actionLog() {
        actionLog(true);
    }

    public void actionLog(boolean newest) {
        if (mConnected.get()) {
            DoorLockApi.loglist(this, newest);
        }
    }

    public void actionSetupRead() {
        if (mConnected.get()) {
            DoorLockApi.setupread(this);
        }
    }

    public void actionSetupDoorLock(DoorLockSetup doorLockSetup) {
        if (mConnected.get()) {
            DoorLockApi.setupdoorlock(this,
                    doorLockSetup.getAutoLockTime(),
                    doorLockSetup.isAutoLock(),
                    doorLockSetup.isSound(),
                    doorLockSetup.isProtect(),
                    doorLockSetup.isUserCode());
        }
    }

    public void actionSetupDoorLockEx(DoorLockSetup doorLockSetup) {
        // The Ex variant also passes the extended auto-lock time. The WHAT_RESULT chain uses it to
        // apply a key's pending extended time after a SETUP_READ.
        if (mConnected.get()) {
            DoorLockApi.setupdoorlockex(this,
                    doorLockSetup.getAutoLockTime(),
                    doorLockSetup.isAutoLock(),
                    doorLockSetup.isSound(),
                    doorLockSetup.isProtect(),
                    doorLockSetup.isUserCode(),
                    doorLockSetup.getAutoLockTimeEx());
        }
    }

    public void actionUserCodeList() {
        if (mConnected.get()) {
            DoorLockApi.usercodelist(this);
        }
    }

    public void actionGuestKey(String memo) {
        if (mConnected.get()) {
            DoorLockApi.guestkeydisable(this, memo);
        }
    }

    public void actionCounter() {
        if (mConnected.get()) {
            DoorLockApi.counter(this);
        }
    }

    public void actionUserCode(boolean insert, String memo) {
        if (mConnected.get()) {
            DoorLockApi.usercode(this, insert, memo);
        }
    }

    public void actionProgramCode(String code) {
        if (mConnected.get()) {
            DoorLockApi.programcode(this, code);
        }
    }

    public void actionPeriodRead() {
        if (mConnected.get()) {
            DoorLockApi.periodread(this);
        }
    }

    public void actionPeriodWrite(int period) {
        actionPeriodWrite(period, 0);
    }

    public void actionPeriodWrite(int period, long simpleDate) {
        if (mConnected.get()) {
            DoorLockApi.periodwrite(this, period, simpleDate);
        }
    }

    public void actionSetupCardRead() {
        if (mConnected.get()) {
            DoorLockApi.setupcardread(this);
        }
    }

    public void actionSetupCardWrite(int passagemode, SparseBooleanArray statusArray) {
        if (mConnected.get()) {
            DoorLockApi.setupcardwrite(this, passagemode, statusArray);
        }
    }

    public void actionSetupTxRead() {
        if (mConnected.get()) {
            DoorLockApi.setuptxread(this);
        }
    }

    public void actionSetupTxWrite(int power, int duration) {
        if (mConnected.get()) {
            DoorLockApi.setuptxwrite(this, power, duration);
        }
    }

    public String actionPeriodKey(String memo, int identify, @NonNull Calendar start, @Nullable Calendar end) {
        // Needs no connection; the key string is built locally. A null end is passed as 0.
        return DoorLockApi.periodkey(memo, identify, start.getTimeInMillis(), end == null ? 0 : end.getTimeInMillis());
    }

    public String actionTempKey(String memo) {
        return DoorLockApi.tempkey(memo);
    }

    public String actionGuestKey(String memo, String codebook, byte type, Calendar start, Calendar end) {
        // Both start and end must be non-null, since both are read here.
        return DoorLockApi.guestkey(memo, codebook, type, start.getTimeInMillis(), end.getTimeInMillis());
    }

    public void actionDoorLockLog(boolean newest) {
        if (mConnected.get()) {
            DoorLockApi.doorlocklog(this, newest);
        }
    }

    public void actionMobileCard() {
        if (mConnected.get()) {
            DoorLockApi.mobilecard(this);
        }
    }

    public void actionEvent() {
        // In event mode, scans run only when the app calls this. Passing true skips the pause that
        // setNextSchedule applies in that mode.
        if (ServiceProperty.isEventActionMode()) {
            L.d(L.V.S, "actionEvent");
            setNextSchedule(true);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // for DFU
    public DfuValidation actionDfu() {
        // INVALID_FILE is also returned when there is no DfuApi or no connection. Only a SUCCESS
        // validation of the device token starts DoorLockApi.dfu.
        DfuValidation validation = DfuValidation.INVALID_FILE;
        if (mDfuApi != null && mConnected.get()) {
            String hexToken = DoorLockApi.device();
            if ((validation = mDfuApi.isValid(hexToken)) == DfuValidation.SUCCESS) {
                DoorLockApi.dfu(this);
            }
        }
        return validation;
    }

    private void createDfu(DfuApi dfuApi) {
        // A null argument is ignored, and an existing DfuApi is kept; the new one is not
        // registered.
        if (dfuApi == null) {
            return;
        }

        if (mDfuApi != null) {
            L.e(L.V.S, "createDfu - DfuApi is not null");
            return;
        }

        mDfuCallback = new DfuCallback() {
            @Override
            public final void onStatus(DfuStatus status, int progress) {
                // MAIN is not broadcast; it restarts scanning instead.
                if (status == DfuStatus.MAIN) {
                    requestFindBeacon();
                    return;
                }

                Intent intent = new Intent(DoorLockAction.ACTION_DFU);
                intent.putExtra(DoorLockAction.EXTRA_DFU_STATUS, status);
                intent.putExtra(DoorLockAction.EXTRA_DFU_PROGRESS, progress);
                mLocalBroadcastManager.sendBroadcast(intent);

                // Release the DFU once it has finished or been aborted
                switch (status) {
                    // The final status is broadcast first, then the DFU is released. With mDfuApi
                    // null, onStopScan resumes scheduling scans.
                    case COMPLETED:
                    case ABORTED:
                        destroyDfu();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public final void onError(DfuStatus status, int error, int deviceError, String errorMessage) {
                // Errors are always terminal: the message combines the text with both codes and
                // the DFU is released.
                Intent intent = new Intent(DoorLockAction.ACTION_DFU);
                intent.putExtra(DoorLockAction.EXTRA_DFU_STATUS, status);
                intent.putExtra(DoorLockAction.EXTRA_DFU_MESSAGE, String.format(Locale.getDefault(), "%s(%d, %d)", errorMessage, error, deviceError));
                mLocalBroadcastManager.sendBroadcast(intent);
                destroyDfu();
            }
        };

        mDfuApi = dfuApi;
        mDfuApi.callback(mDfuCallback);
    }

    private void destroyDfu() {
        // Safe to call repeatedly; it is used by destroy, on completion, on abort and on error.
        L.d(L.V.S, "DestroyDfu - " + mDfuApi);
        if (mDfuApi != null) {
            mDfuApi.stop();
            mDfuApi = null;
        }
        mDfuCallback = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void sendResult(ControlResult result) {
        // Limited to this package and tagged with mPackageHashCode, so ControlResultReceiver
        // accepts it and passes the result to ServiceCallback.onResult.
        Intent intent = new Intent(DoorLockAction.ACTION_CONTROL);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(DoorLockAction.EXTRA_PACKAGE, mPackageHashCode);
        intent.putExtra(DoorLockAction.EXTRA_RESULT, result);
        mContext.sendBroadcast(intent);
    }

    /**
     * Vibrates, takes the first key whose door lock matches the device's short name, primes
     * DoorLockApi in one of three modes, then connects; ble must be non-null. A guest key uses
     * useguest. Outside setup mode a matching key uses 0xa1 with its code and sequence. Setup
     * mode, or no matching key, uses 0xa2 with the key's code and sequence (or null and 0) plus
     * mCardExtra.
     */
    private void requestConnect(BleDevice ble) {
        vibrate();
        L.d(L.V.S, "name = " + (ble == null ? "" : ble.getName()));

        mMobileKey = null;
        for (MobileKey mk : mMobileKeys) {
            if (mk.isMatchDoorLock(ble.getShortName())) {
                mMobileKey = mk;
                break;
            }
        }
        if (!ServiceProperty.isSetup() && mMobileKey != null) {
            if (mMobileKey.isGuestKey()) {
                L.d(L.V.S, "guest : mobileKey = " + mMobileKey);
                DoorLockApi.useguest(this, ble.getShortName(), mMobileKey.getCode());
            } else {
                L.d(L.V.S, "family : 0xa1, mobileKey = " + mMobileKey);
                DoorLockApi.use(this, 0xa1, ble.getShortName(), mMobileKey.getCode(), mMobileKey.getSequence(), null);
            }
        } else {
            L.d(L.V.S, "setup : 0xa2, mobileKey = " + mMobileKey);
            DoorLockApi.use(this, 0xa2,
                    ble.getShortName(),
                    mMobileKey == null ? null : mMobileKey.getCode(),
                    mMobileKey == null ? 0 : mMobileKey.getSequence(),
                    mCardExtra);
        }

        // Connection exceptions are only logged; no status is reported and no retry is queued.
        try {
            mCookieService.connect(ble.getAddress());

            onRealTimeStatus(new ControlResult(20, ble.getAddress()));
        } catch (Exception e) {
            L.e(L.V.U, "requestConnect ", e);
        }
    }

    /**
     * Three branches. With keys, every key matching the short name is checked in order. A failed
     * check reports a status and the loop goes on, and the first key passing all checks returns
     * true. Example: an expired key reports 14, then a valid second key for the same lock returns
     * true. Non-matching devices return false without status 12 when keys exist.
     */
    private boolean isInterestBle(BleDevice ble) {
        if (mMobileKeys.size() > 0) {
            for (MobileKey mobileKey : mMobileKeys) {
                if (mobileKey.isMatchDoorLock(ble.getShortName())) {
                    if (ble.hasAuthRecord()) {
                        onRealTimeStatus(new ControlResult(17, ble));
                    } else if (mobileKey.isExpired()) {
                        onRealTimeStatus(new ControlResult(14, ble));
                    } else if (!mobileKey.isValidWeekDaysHours()) {
                        onRealTimeStatus(new ControlResult(18, ble));
                    } else if (ble.isWeaker(mobileKey.getRssiMin())) {
                        onRealTimeStatus(new ControlResult(13, ble));
                    } else if (ble.checkType(ServiceProperty.isSetup())) {
                        return true;
                    } else {
                        onRealTimeStatus(new ControlResult(16, ble));
                    }
                }
            }
            return false;
        } else if (ServiceProperty.isMaster()) {
            if (ble.checkType(false)) {
                if (mMasterKey == null || !mMasterKey.isMatchDoorLock(ble.getShortName())) {
                    if (mMasterCandidateBle == null) {
                        if (ble.isWeaker(ServiceProperty.getRssi())) {
                            onRealTimeStatus(new ControlResult(13, ble));
                            return false;
                        } else {
                            mMasterCandidateBle = ble;
                            // request key send broadcast
                            Intent intent = new Intent(DoorLockAction.ACTION_MASTER);
                            intent.putExtra(DoorLockAction.EXTRA_DATA, ble.getShortName());
                            mLocalBroadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        L.d(L.V.S, "isInterestBle() : request Key");
                    }
                } else {
                    return mMasterCandidateBle == null;
                }
            }
        } else if (ServiceProperty.isSetup() && ble.checkType(true)) {
            if (ble.isWeaker(ServiceProperty.getRssi())) {
                onRealTimeStatus(new ControlResult(13, ble));
                return false;
            } else {
                return true;
            }
        }
        onRealTimeStatus(new ControlResult(12, ble));

        return false;
    }

    /**
     * Sends a local ACTION_STATUS broadcast and also tells the callback.
     */
    private void status(int status, boolean value) {
        Intent intent = new Intent(DoorLockAction.ACTION_STATUS);
        intent.putExtra(DoorLockAction.EXTRA_STATUS, status);
        intent.putExtra(DoorLockAction.EXTRA_RESULT, value);
        mLocalBroadcastManager.sendBroadcast(intent);
        if (sServiceCallback != null) {
            sServiceCallback.onState(mContext, status);
        }
    }

    private void vibrate() {
        if (mVibrator == null) {
            return;
        }
        mVibrator.vibrate(500);
    }

    /**
     * Records this error and drops those 10 minutes (600 000 ms) old or older. It restarts when
     * more than 2 remain. Errors at minutes 0, 4 and 9 give 3 → true. At 0, 11 and 12 the entry at
     * 0 is pruned (0 ≤ 2), leaving 2 → false. Two errors in the same millisecond count once in the
     * set.
     */
    private boolean shouldRestartService() {
        long now = System.currentTimeMillis();
        mErrorSet.add(now);
        for (Iterator<Long> iterator = mErrorSet.iterator(); iterator.hasNext(); ) {
            long timestamp = iterator.next();
            if (timestamp <= now - 10 * 60 * 1000) {
                iterator.remove();
            }
        }
        L.v(L.V.S, "sErrorSet size = " + mErrorSet.size());

        return mErrorSet.size() > 2;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    final class ControlResultReceiver extends BroadcastReceiver {

        /**
         * Ignores broadcasts whose package hash differs. A result goes to onResult together with
         * goAsync's PendingResult; if the callback returns true it is finished here, otherwise the
         * callback must finish it. Without a result, the auto-close flag carries the id and data
         * from the extended auto-lock chain in WHAT_RESULT.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                L.e(L.V.S, "ControlResultReceiver - action is null");
                return;
            }
            if (sServiceCallback == null) {
                L.e(L.V.S, "ControlResultReceiver - sServiceCallback is null");
                return;
            }
            // Untagged intents read 0 and are dropped unless the package hash itself is 0.
            int packageHashCode = intent.getIntExtra(DoorLockAction.EXTRA_PACKAGE, 0);
            if (mPackageHashCode != packageHashCode) {
                return;
            }
            ControlResult result = intent.getParcelableExtra(DoorLockAction.EXTRA_RESULT);
            boolean autoClose = intent.getBooleanExtra(DoorLockAction.EXTRA_AUTO_CLOSE, false);
            if (result != null) {
                L.d(L.V.S, "ControlResultReceiver - result = " + result.toString());
                BroadcastReceiver.PendingResult pendingResult = goAsync();
                boolean send = sServiceCallback.onResult(context, result, pendingResult);
                if (send) {
                    pendingResult.finish();
                }
            } else if (autoClose) {
                String id = intent.getStringExtra(DoorLockAction.EXTRA_ID);
                // -1 is both the default and the value the handler sends on failure.
                int data = intent.getIntExtra(DoorLockAction.EXTRA_DATA, -1);
                sServiceCallback.onAutoCloseResult(context, id, data);
            } else {
                L.d(L.V.S, "ControlResultReceiver : Error!!");
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    final class UiHandler extends Handler {
        /**
         * Holds the enclosing instance; the same object as ServiceManager.this.
         */
        private ServiceManager serviceManager;

        UiHandler(Looper looper) {
            super(looper);
            serviceManager = ServiceManager.this;
        }

        @Override
        public final void handleMessage(Message msg) {
            // Every case runs on mHandlerThread, in posting order.
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_FIND_BEACON: {
                    serviceManager.findBeacon();
                    break;
                }
                case WHAT_WRITE_MESSAGE: {
                    // ACTION_WRITE is broadcast before the bytes are sent to mBle's address;
                    // status 40 carries them as hex.
                    Intent intent = new Intent(DoorLockAction.ACTION_WRITE);
                    serviceManager.mLocalBroadcastManager.sendBroadcast(intent);
                    byte[] writeData = (byte[]) msg.obj;
                    serviceManager.mCookieService.writeData(serviceManager.mBle.getAddress(), writeData);
                    serviceManager.onRealTimeStatus(new ControlResult(40, DoorLockApi.byteToHexString(writeData), serviceManager.mBle));
                    break;
                }
                case WHAT_WRITE_DOING: {
                    // Re-posts itself every DELAY_WRITE_DOING ms; only onDisconnected removes it.
                    DoorLockApi.doing(serviceManager);
                    serviceManager.mUiHandler.sendEmptyMessageDelayed(WHAT_WRITE_DOING, DELAY_WRITE_DOING);
                    break;
                }
                case WHAT_RECEIVE_CONNECT: {
                    // A null mBle means the disconnect was already processed, so the connection is
                    // not marked.
                    if (serviceManager.mBle == null) {
                        L.e(L.V.S, "WHAT_RECEIVE_CONNECT : mBle is null");
                        return;
                    }
                    serviceManager.mConnected.set(true);
                    serviceManager.status(DoorLockAction.STATUS_CONNECT, true);
                    break;
                }
                case WHAT_RECEIVE_MESSAGE: {
                    // Any incoming message cancels every pending write timeout, even before the
                    // payload is checked.
                    serviceManager.mUiHandler.removeMessages(WHAT_TIME_OUT);

                    byte[] data = (byte[]) msg.obj;
                    if (serviceManager.mBle == null) {
                        L.e(L.V.S, "WHAT_RECEIVE_MESSAGE : mBle is null");
                        return;
                    }
                    // A null payload ends the session by disconnecting; the disconnect handling
                    // then reports the outcome.
                    if (data == null) {
                        L.e(L.V.S, "WHAT_RECEIVE_MESSAGE : data is null");
                        serviceManager.mCookieService.disconnect(serviceManager.mBle.getAddress());
                        return;
                    }
                    Intent intent = new Intent(DoorLockAction.ACTION_READ);
                    serviceManager.mLocalBroadcastManager.sendBroadcast(intent);

                    // DoorLockApi parses the data and may call onResult, onLogStatus or writeData
                    // back on this object.
                    DoorLockApi.receive(serviceManager, data);

                    serviceManager.onRealTimeStatus(new ControlResult(45, DoorLockApi.byteToHexString(data), serviceManager.mBle));
                    break;
                }
                case WHAT_RECEIVE_DOOR_STATUS: {
                    // After the 2 s wait with no opened result, the lock is disconnected; a
                    // disconnect that came first makes this a no-op.
                    if (serviceManager.mBle == null) {
                        return;
                    }
                    L.e(L.V.S, "WHAT_RECEIVE_DOOR_STATUS : Timeout");
                    serviceManager.mCookieService.disconnect(serviceManager.mBle.getAddress());
                    break;
                }
                case WHAT_RECEIVE_DISCONNECT: {
                    // Chooses between a retry and the next scan. After a connection with a result,
                    // only an authorized but not opened result is reported, and no retry follows.
                    // After a connection without a result, or with no connection at all, the code
                    // from the event is reported and a retry follows. A retry restarts the manager
                    // on the third error in 10 minutes, otherwise it reconnects to mInterestBle at
                    // once. A TIMEOUT event always skips the retry.
                    serviceManager.mUiHandler.removeMessages(WHAT_RECEIVE_DOOR_STATUS);

                    BleDevice ble = (BleDevice) msg.obj;
                    int event = msg.arg1;
                    boolean shouldRestart = true;
                    if (serviceManager.mConnected.get()) {
                        L.d(L.V.S, "DISCONNECT : Connect, mActionResult = " + (serviceManager.mActionResult == null ? null : serviceManager.mActionResult.getType()));
                        if (serviceManager.mActionResult == null) {
                            ControlResult result = new ControlResult(ServiceProperty.isSetup(), ControlResultCode.getCode(event), ble.getShortName());
                            result.setScanCount(serviceManager.mScanCount);
                            result.setRssiAndDuration(ble);
                            serviceManager.sendResult(result);
                        } else {
                            if (serviceManager.mActionResult.isAuthorization() && !serviceManager.mActionResult.isOpened()) {
                                ControlResult result = new ControlResult(ServiceProperty.isSetup(), serviceManager.mActionResult);
                                result.setScanCount(serviceManager.mScanCount);
                                result.setRssiAndDuration(ble);
                                serviceManager.sendResult(result);
                            }
                            shouldRestart = false;
                            serviceManager.mActionResult = null;
                        }
                        // Any session that actually connected clears the error history, even one
                        // that ends on the retry path.
                        serviceManager.mErrorSet.clear();
                        serviceManager.mConnected.set(false);
                        serviceManager.status(DoorLockAction.STATUS_DISCONNECT, true);
                    } else {
                        ControlResult result = new ControlResult(ServiceProperty.isSetup(), ControlResultCode.getCode(event), ble.getShortName());
                        result.setScanCount(serviceManager.mScanCount);
                        result.setRssiAndDuration(ble);
                        serviceManager.sendResult(result);
                    }
                    if (shouldRestart && event != DisconnectCode.TIMEOUT) {
                        boolean restart = serviceManager.shouldRestartService();
                        if (restart) {
                            L.e(L.V.S, "ServiceManager : Restart!!!");
                            // This destroys the current instance from its own handler thread.
                            // quitSafely lets this message finish, so releaseWakelock below still
                            // runs on the old object.
                            restart(serviceManager.mContext);
                        } else {
                            // Fast path without a new scan: requestConnect re-primes DoorLockApi
                            // with the current keys and connects to the last chosen device again.
                            L.d(L.V.S, "Fast connect : address = " + serviceManager.mInterestBle.getAddress());
                            serviceManager.mBle = serviceManager.mInterestBle;
                            serviceManager.requestConnect(serviceManager.mBle);
                        }
                    } else {
                        // In master mode the master key and the list are forgotten, so the next
                        // find asks the app for a key again.
                        if (ServiceProperty.isMaster()) {
                            serviceManager.mMasterKey = null;
                            serviceManager.mMobileKeys.clear();
                        }
                        serviceManager.setNextSchedule(false);
                    }
                    serviceManager.releaseWakelock();
                    break;
                }
                // Setup results start the periodic doing writes. An opened authorization is
                // reported, then either the lock setup is read (to apply the key's extended
                // auto-lock time) or the lock is disconnected. A not-yet-opened authorization arms
                // the 2 s door-status timeout. Other results matter only in the extended auto-lock
                // chain.
                case WHAT_RESULT: {
                    ActionResult result = (ActionResult) msg.obj;
                    int scanCount = msg.arg1;

                    Intent intent = new Intent(DoorLockAction.ACTION_RESULT);
                    serviceManager.mLocalBroadcastManager.sendBroadcast(intent);

                    if (result.isSetup()) {
                        serviceManager.mUiHandler.sendEmptyMessageDelayed(WHAT_WRITE_DOING, DELAY_WRITE_DOING);
                    } else if (result.isAuthorization()) {
                        if (result.isOpened()) {
                            if (serviceManager.mCookieService == null) {
                                L.e(L.V.S, "mCookieService is null");
                            } else {
                                ControlResult controlResult = new ControlResult(ServiceProperty.isSetup(), result);
                                controlResult.setScanCount(scanCount);
                                controlResult.setRssiAndDuration(serviceManager.mResultBle);
                                serviceManager.sendResult(controlResult);

                                if (serviceManager.mConnected.get()) {
                                    if (serviceManager.mMobileKey != null && serviceManager.mMobileKey.needSetAutoLockTimeEx()) {
                                        serviceManager.actionSetupRead();
                                    } else {
                                        serviceManager.mCookieService.disconnect(serviceManager.mResultBle.getAddress());
                                    }
                                }
                            }
                            // The opened result cancels any door-status timeout armed by an
                            // earlier not-opened result.
                            serviceManager.mUiHandler.removeMessages(WHAT_RECEIVE_DOOR_STATUS);
                        } else {
                            serviceManager.mUiHandler.sendEmptyMessageDelayed(WHAT_RECEIVE_DOOR_STATUS, TIMEOUT_RECEIVE_DOOR_STATUS);
                        }
                    } else {
                        if (serviceManager.mMobileKey != null && serviceManager.mMobileKey.needSetAutoLockTimeEx() && serviceManager.mConnected.get()) {
                            if (result.getType() == ActionResult.SETUP_READ) { // getDoorLockSetup
                                DoorLockSetup doorLockSetup = result.getDoorLockSetup();
                                // A readable setup gets the key's extended time and is written
                                // back. An unreadable one is reported as auto-close data -1 and
                                // the lock stays connected.
                                if (doorLockSetup != null) {
                                    doorLockSetup.setAutoLockTimeEx(serviceManager.mMobileKey.getAutoLockTimeEx());
                                    serviceManager.actionSetupDoorLockEx(doorLockSetup);
                                } else {
                                    Intent intent2 = new Intent(DoorLockAction.ACTION_CONTROL);
                                    intent2.setPackage(serviceManager.mContext.getPackageName());
                                    intent2.putExtra(DoorLockAction.EXTRA_PACKAGE, serviceManager.mPackageHashCode);
                                    intent2.putExtra(DoorLockAction.EXTRA_ID, serviceManager.mMobileKey.getDoorLock());
                                    intent2.putExtra(DoorLockAction.EXTRA_AUTO_CLOSE, true);
                                    intent2.putExtra(DoorLockAction.EXTRA_DATA, -1);
                                    serviceManager.mContext.sendBroadcast(intent2);
                                }
                            } else if (result.getType() == ActionResult.SETUP_WRITE) { // setDoorLockSetupEx
                                Intent intent2 = new Intent(DoorLockAction.ACTION_CONTROL);
                                intent2.setPackage(serviceManager.mContext.getPackageName());
                                intent2.putExtra(DoorLockAction.EXTRA_PACKAGE, serviceManager.mPackageHashCode);
                                intent2.putExtra(DoorLockAction.EXTRA_ID, serviceManager.mMobileKey.getDoorLock());
                                // On success the applied time is reported and cleared from the
                                // key, so the next session skips the chain; on error -1 is
                                // reported. Either way the session then disconnects.
                                if (result.isError()) {
                                    intent2.putExtra(DoorLockAction.EXTRA_AUTO_CLOSE, true);
                                    intent2.putExtra(DoorLockAction.EXTRA_DATA, -1);
                                } else {
                                    intent2.putExtra(DoorLockAction.EXTRA_AUTO_CLOSE, true);
                                    intent2.putExtra(DoorLockAction.EXTRA_DATA, serviceManager.mMobileKey.getAutoLockTimeEx());
                                    serviceManager.mMobileKey.clearAutoLockTimeEx();
                                }
                                serviceManager.mContext.sendBroadcast(intent2);

                                serviceManager.mCookieService.disconnect(serviceManager.mResultBle.getAddress());
                            }
                        }
                    }
                    break;
                }
                case WHAT_LOG_STATUS: {
                    byte[] data = (byte[]) msg.obj;
                    // The first two bytes are the status and the next two the log code, both
                    // little-endian and masked to 0..65535. Bytes 0x34 0x12 give 0x1234 = 4660.
                    // data must hold at least 4 bytes.
                    int status = ByteBuffer.wrap(data, 0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
                    int logCode = ByteBuffer.wrap(data, 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;

                    Intent intent = new Intent(DoorLockAction.ACTION_LOG);
                    intent.putExtra(DoorLockAction.EXTRA_STATUS, status);
                    intent.putExtra(DoorLockAction.EXTRA_DATA, logCode);
                    serviceManager.mLocalBroadcastManager.sendBroadcast(intent);
                    break;
                }
                case WHAT_TIME_OUT: {
                    // The timeout is handed to DoorLockApi, which decides what follows.
                    DoorLockApi.timeout(serviceManager);
                    break;
                }
                case WHAT_PLAY_SOUND: {
                    if (serviceManager.mSoundPool != null) {
                        // Plays sample id 1 at full left and right volume with priority 1, no loop
                        // and normal rate.
                        serviceManager.mSoundPool.play(1, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                    break;
                }
            }
        }
    }
}
