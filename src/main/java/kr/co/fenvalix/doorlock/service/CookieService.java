/*
 * Runs Bluetooth LE scan, connect, disconnect and write requests one at a time on a single command
 * thread, and fans GATT, adapter-state and screen events out to every registered listener. Each
 * public request method packs its parameters into a Bundle and appends a BleCommand carrying one
 * of the TimedTask executors to a bounded deque. The command thread takes commands in order; when
 * a command's run returns true it waits on that command until a callback path calls
 * cancelCurrentTask. Open connections are held in gattClients, keyed by address. GattCallback
 * discovers services after a connect, reports onConnected, then posts message 4000 to a background
 * handler that enables notifications. initializeBluetooth starts the command thread, so queued
 * commands wait until it has run; stopCommandThread tears down the thread, the clients and the
 * receiver.
 */
package kr.co.fenvalix.doorlock.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.fenvalix.api.DoorLockApi;
import kr.co.fenvalix.doorlock.DoorLockAction;
import kr.co.fenvalix.doorlock.L;
import kr.co.fenvalix.doorlock.entity.BleDevice;
import kr.co.fenvalix.doorlock.entity.ControlResult;
import kr.co.fenvalix.doorlock.entity.DisconnectCode;

public class CookieService extends Service implements BleEventListener {
    //region Properties

    private final IBinder binder = new LocalBinder();
    /**
     * Runs on handlerThread's looper. Only message 4000 is handled, and it runs notifyExecutor, so
     * notification setup happens off both the command thread and the GATT binder threads.
     */
    private Handler eventHandler;
    /**
     * Every on* method of this class forwards to each listener here. Set semantics mean a listener
     * registered twice is still called once.
     */
    private Set<BleEventListener> callbacks;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * An entry means this service still owns that client and has not yet reported its disconnect.
     * Each teardown path removes the entry before calling disconnect, so the STATE_DISCONNECTED
     * callback that follows finds nothing and does not report a second time.
     */
    private Map<String, BluetoothGatt> gattClients;
    private HandlerThread handlerThread;
    /**
     * Assigned by startCommandThread and cleared by stopCommandThread; null before the first
     * initializeBluetooth.
     */
    private Thread commandThread;
    /**
     * Chosen by SDK level in initializeBluetooth; it stays unassigned when no adapter could be
     * obtained.
     */
    private BaseScanner scanner;
    private StateReceiver stateReceiver;
    /**
     * Written by connectExecutor.execute just before processConnect reads it; both run on the
     * command thread.
     */
    private BluetoothDevice deviceToConnect;
    /**
     * Set only when a write is retried after a fresh discoverServices, so that the next
     * onServicesDiscovered only reports a status instead of repeating the post-connect setup.
     */
    private volatile boolean retryWrite = false;
    /**
     * Gate for connectExecutor: true means no connect is in progress. execute sets it false, and
     * onDisconnected plus each teardown path set it true again. While it is false, a connect
     * command does nothing and returns false.
     */
    private volatile boolean executing = true;
    /**
     * Disconnect reason to report if the link drops; 0 means DISCONNECTED. It becomes
     * NOTIFICATION_ERROR after discovery and RECEIVE_ERROR once notifications are enabled, and
     * goes back to 0 when data arrives or a disconnect is reported.
     */
    private volatile int lastStatus;
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the service.
     */
    private Handler mainHandler = new Handler();

    /**
     * The command the command thread is handling, or null between commands. Other threads read it
     * in stopScan and cancelCurrentTask, so it is volatile.
     */
    volatile BleCommand currentTask;
    /**
     * Counted down once when the command loop ends. A new latch is made on each start because a
     * CountDownLatch cannot be reset.
     */
    CountDownLatch commandThreadExit;
    /**
     * Both the loop condition of the command thread and the guard that keeps startCommandThread
     * from starting a second loop.
     */
    AtomicBoolean threadRunning;
    /**
     * Created with a capacity of 10, so putLast in the request methods blocks the calling thread
     * while ten commands are waiting.
     */
    LinkedBlockingDeque<BleCommand> taskQueue;

 //endregion

    //region Methods from Android Service

    @Override
    public void onCreate() {
        super.onCreate();
        L.v(L.V.B, "onCreate : this = " + this);

        // setThreadPriority without a thread id changes the thread calling onCreate. It does not
        // affect the handler thread or the command thread created later.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

        // Notification setup posted by GattCallback runs here at background priority, so a slow
        // descriptor write never holds up the command loop.
        handlerThread = new HandlerThread("EventHandlerThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        eventHandler = new Handler(handlerThread.getLooper(), handlerCallback);
        callbacks = Collections.synchronizedSet(new HashSet<>());
        threadRunning = new AtomicBoolean();
        taskQueue = new LinkedBlockingDeque<>(10);
        // GATT callbacks on binder threads and the command thread both change the map.
        gattClients = Collections.synchronizedMap(new HashMap<>());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        L.v(L.V.B, "onBind() : this = " + this);
        return binder;
    }

    /**
     * Lets a client in the same process get this service instance directly from the IBinder
     * returned by onBind.
     */
    public final class LocalBinder extends Binder {
        public CookieService getService() {
            return CookieService.this;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        L.v(L.V.B, "onLowMemory() : this = " + this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        L.v(L.V.B, "onTrimMemory() : level = " + level + ", this = " + this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        L.v(L.V.B, "onTaskRemoved() : this = " + this + ", rootIntent = " + rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // quitSafely lets messages that are already due run, then stops the looper. The command
        // thread and the GATT clients are not touched here; stopCommandThread releases them.
        handlerThread.quitSafely();
        unregisterStateReceiver();
        L.v(L.V.B, "onDestroy : this = " + this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.v(L.V.B, "onStartCommand : this = " + this +
                ", intent = " + intent + ", flags = " + flags + ", startId = " + startId);

        // From Android O on, the service enters the foreground. It uses the notification from
        // ServiceManager, or, when that is null, a bare one on a low-importance channel with
        // badge, vibration and lights off.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = ServiceManager.getNotification(this);
            if(notification == null) {
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel =  new NotificationChannel(DoorLockAction.CHANNEL_SERVICE,
                        "Service", NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                channel.enableVibration(false);
                channel.enableLights(false);
                notificationManager.createNotificationChannel(channel);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this, DoorLockAction.CHANNEL_SERVICE)
                        .setDefaults(0);
                notification = builder.build();
            }
            // The id comes from the package name's hashCode, so every start of the same app reuses
            // the same foreground notification id.
            startForeground(this.getApplicationContext().getPackageName().hashCode(), notification);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    //endregion

    //region Register and Unregister Callback methods

    public final boolean registerCallback(final BleEventListener callback) {
        // add returns false when the listener is already present, so a second registration changes
        // nothing and is reported as false.
        final boolean result = callbacks.add(callback);
        L.v(L.V.B,
                "registerCallback : result = " + result  + ", callback = " + callback +
                        ", mCallbacks size = " + callbacks.size());
        return result;
    }

    public final boolean unregisterCallback(final BleEventListener callback) {
        // Returns false when the listener was never registered; nothing else happens in that case.
        final boolean result = callbacks.remove(callback);
        L.v(L.V.B,
                "unregisterCallback : result = " + result +
                        ", callback = " + callback + ", mCallbacks size = " + callbacks.size());
        return result;
    }

    //endregion

    //region Public Methods

    public final boolean startScan(final long timeOut) {
        L.d(L.V.B, "startScan() : timeOut = " + timeOut);
        try {
            Bundle extras = new Bundle();
            // The timeout is stored on the one shared scanExecutor when the request is queued, not
            // when it runs. If scans with 5000 and then 8000 are both queued, both use 8000.
            scanExecutor.setTimeout(timeOut);
            // putLast blocks while the queue holds ten commands. An interrupt during that wait is
            // the only case in which this returns false.
            taskQueue.putLast(new BleCommand(BleCommand.CommandType.SCAN_START, scanExecutor, extras));
            return true;
        } catch (InterruptedException ie) {
            L.e(L.V.B, "startScan() : ", ie);
            return false;
        }
    }

    public final boolean stopScan() {
        L.d(L.V.B, "stopScan()");
        // Only a scan that is already the current command is ended. A scan still waiting in the
        // queue is left there, and the call returns false.
        if (currentTask != null && currentTask.getType() == BleCommand.CommandType.SCAN_START) {
            cancelCurrentTask();
            return true;
        }
        return false;
    }

    public final boolean connect(final String address) {
        L.d(L.V.B, "connect() : address = " + address);
        try {
            Bundle extras = new Bundle();
            // Every executor looks up its client in gattClients under this address string.
            extras.putString("Extra_Address", address);
            taskQueue.putLast(new BleCommand(BleCommand.CommandType.CONNECT, connectExecutor, extras));
            return true;
        } catch (InterruptedException e) {
            L.e(L.V.B, "connect() : ", e);
            return false;
        }
    }

    public final boolean disconnect(final String address) {
        L.d(L.V.B, "disconnect() : address = " + address);
        try {
            Bundle extras = new Bundle();
            extras.putString("Extra_Address", address);
            taskQueue.putLast(new BleCommand(BleCommand.CommandType.DISCONNECT, disconnectExecutor, extras));
            return true;
        } catch (InterruptedException e) {
            L.e(L.V.B, "disconnect() : ", e);
            return false;
        }
    }

    public final boolean writeData(final String address, final byte[] val) {
        L.d(L.V.B, "writeData() : address = " + address);
        try {
            Bundle extras = new Bundle();
            extras.putString("Extra_Address", address);
            // The write always targets one fixed service and characteristic, with no-response
            // write type. Extra_Value_Type true makes writeExecutor read the byte array instead of
            // an int.
            extras.putString("Extra_GroupUuid", "6e40ca01-b5a3-f393-e0a9-e50e24dcca9e");
            extras.putString("Extra_ChildUuid", "6e40ca03-b5a3-f393-e0a9-e50e24dcca9e");
            extras.putInt("Extra_Write_Type", BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            extras.putBoolean("Extra_Value_Type", true);
            // Copies val into a fresh array, so later changes to the caller's array do not alter
            // the queued value. A null val throws here, before anything is queued.
            extras.putByteArray("Extra_AlertLevel", ByteBuffer.allocate(val.length).put(val).array());
            taskQueue.putLast(new BleCommand(BleCommand.CommandType.WRITE_DATA, writeExecutor, extras));
            return true;
        } catch (InterruptedException e) {
            L.e(L.V.B, "writeData() : ", e);
            return false;
        }
    }

    //endregion

    //region Public Interface method

    @Override
    public void onFind(final BleDevice device) {
        // Runs on whatever thread raised the event: the command thread, a GATT binder thread or
        // the handler thread.
        for (final BleEventListener callback : callbacks) {
            callback.onFind(device);
        }
    }

    @Override
    public void onStopScan() {
        L.v(L.V.B, "onStopScan()");
        for (final BleEventListener callback : callbacks) {
            callback.onStopScan();
        }
    }

    @Override
    public void onConnected(final String address, final String name) {
        for (final BleEventListener callback : callbacks) {
            callback.onConnected(address, name);
        }
    }

    @Override
    public void onDisconnected(final String address, final int reason) {
        // Every disconnect report passes through here. Resetting the connect gate lets the next
        // queued connect go ahead even when the reporting path did not reset it itself.
        executing = true;
        for (final BleEventListener callback : callbacks) {
            callback.onDisconnected(address, reason);
        }
    }

    @Override
    public void onWriteData(final String address, final byte[] data) {
        for (final BleEventListener callback : callbacks) {
            callback.onWriteData(address, data);
        }
    }

    @Override
    public void onReadData(final String address, final byte[] data) {
        for (final BleEventListener callback : callbacks) {
            callback.onReadData(address, data);
        }
    }

    @Override
    public void onBluetoothStateChanged(final boolean on) {
        for (final BleEventListener callback : callbacks) {
            callback.onBluetoothStateChanged(on);
        }
    }

    @Override
    public void onScreen(final boolean on) {
        for (final BleEventListener callback : callbacks) {
            callback.onScreen(on);
        }
    }

    @Override
    public void onRealTimeStatus(final ControlResult controlResult) {
        for (final BleEventListener callback : callbacks) {
            callback.onRealTimeStatus(controlResult);
        }
    }

    //endregion

    //region Initialize and Terminate Bluetooth methods

    public final boolean initializeBluetooth() {
        L.d(L.V.B, "initializeBluetooth");

        // The manager is fetched once and reused until stopCommandThread clears it.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                L.e(L.V.B, "initializeBluetooth() : Unable to initialize BluetoothManager.");
            }
        }

        // The adapter is fetched again on every call, even when the manager was kept from an
        // earlier one.
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            L.e(L.V.B, "initializeBluetooth() : Unable to obtain a BluetoothAdapter.");
        } else {
            // LollipopScanner is used from API 21 on, and BluetoothScannerCompat below that. Both
            // get this service and the adapter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanner = new LollipopScanner(this, bluetoothAdapter);
            } else {
                scanner = new BluetoothScannerCompat(this, bluetoothAdapter);
            }
        }

        // Each session starts with an empty client map; clients left from before are closed.
        // startCommandThread returns early if the loop is already running.
        closeGattClients();
        startCommandThread();

        // The receiver is registered only once per session; stopCommandThread and onDestroy
        // unregister it and null the field so it can be registered again.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            stateReceiver = new StateReceiver();
            this.registerReceiver(stateReceiver, filter);
        }

        // Reports the adapter's enabled state, false without an adapter. Commands can still be
        // queued when it is false, but a connect then fails with 2001 or 2002.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public final void stopCommandThread() {
        L.d(L.V.B, "stopCommandThread : size = " + taskQueue.size());

        // The queue is emptied and the loop flagged to end first, so a completed command is not
        // followed by a queued one. If a command is current it is completed rather than
        // interrupted. Otherwise the thread is blocked in takeFirst and the interrupt ends it.
        taskQueue.clear();
        threadRunning.set(false);
        if (!cancelCurrentTask()) {
            commandThread.interrupt();
        }

        try {
            // Waits at most 5 s; the references below are cleared even if the thread has not
            // exited by then. commandThread and commandThreadExit are set only by
            // initializeBluetooth, which must have run first.
            commandThreadExit.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            commandThread.interrupt();
            L.e(L.V.B, "stopCommandThread : ", e);
        }

        // These references are cleared after the wait, so the next initializeBluetooth fetches the
        // manager and adapter again and builds a new scanner and thread.
        commandThread = null;
        scanner = null;
        bluetoothAdapter = null;
        bluetoothManager = null;
        closeGattClients();
        threadRunning.set(false);
        // With stateReceiver cleared, a later initializeBluetooth registers a fresh receiver.
        unregisterStateReceiver();

        L.d(L.V.B, "stopCommandThread : end");
    }

    //endregion

    //region Private TimeOut Executor to execute gatt command

    private TimedTask scanExecutor = new TimedTask() {
        @Override
        public final boolean execute(final Bundle extras) {
            // Starts scanning with the scanner built by initializeBluetooth and reports success.
            scanner.startScan();
            return true;
        }

        @Override
        public final boolean prepare(final Bundle extras) {
            // Stops the scan and reports the stop whenever the scan command is prepared, whatever
            // the base prepare returned. scanner is assigned only by initializeBluetooth when an
            // adapter was obtained.
            final boolean result = super.prepare(extras);
            scanner.stopScan();
            onStopScan();
            onRealTimeStatus(new ControlResult(19));
            return result;
        }
    };

    /**
     * Unlike the other executors, this one is built with a 2000L argument to the TimedTask
     * constructor.
     */
    private TimedTask connectExecutor = new TimedTask(2000L) {

        @Override
        public final boolean execute(final Bundle extras) {
            // A second connect that reaches here while one is still in progress returns false at
            // once and reports nothing.
            if (executing) {
                L.d(L.V.B, "mExecutorConnect : mCurrentExecState = true");
                executing = false;
                String address = extras.getString("Extra_Address");
                // Each attempt starts from a zero status, so a drop before discovery is reported
                // as DISCONNECTED.
                lastStatus = 0;
                // Each failure branch follows the same order: reset lastStatus, drop any pending
                // notification message, report onDisconnected with its own code, then complete the
                // command so the loop moves on.
                if (bluetoothAdapter == null || address == null) {
                    L.e(L.V.B, "mExecutorConnect : bluetooth or address error");
                    lastStatus = 0;
                    eventHandler.removeMessages(4000);
                    onDisconnected(address, DisconnectCode.BLUETOOTH_ERROR);
                    cancelCurrentTask();
                    return false;
                }
                if (!bluetoothAdapter.isEnabled()) {
                    L.e(L.V.B, "mExecutorConnect : bluetooth disabled, address : " + address);
                    lastStatus = 0;
                    eventHandler.removeMessages(4000);
                    onDisconnected(address, DisconnectCode.BLUETOOTH_DISABLED);
                    cancelCurrentTask();
                    return false;
                }

                // The map lookup is by the address string passed to connect; the address check
                // that follows ignores case.
                BluetoothGatt gatt = gattClients.get(address);
                // An existing client for the same address is closed and the connect fails with
                // 2003 rather than reusing it. The caller has to call connect again to get a
                // fresh connection.
                if ((gatt != null) && (address.equalsIgnoreCase(gatt.getDevice().getAddress()))) {
                    L.e(L.V.B, "mExecutorConnect : mBluetoothGattClients.remove() : address : " + address);
                    gattClients.remove(address);
                    executing = true;
                    L.d(L.V.B, "gattDisconnect: " + gatt.toString());
                    gatt.disconnect();
                    gatt.close();
                    lastStatus = 0;
                    eventHandler.removeMessages(4000);
                    onDisconnected(address, DisconnectCode.GATTERROR);
                    cancelCurrentTask();
                    return false;
                }
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    L.e(L.V.B, "mExecutorConnect : mBluetoothAdapter.getRemoteDevice error : " + address);
                    lastStatus = 0;
                    eventHandler.removeMessages(4000);
                    onDisconnected(address, DisconnectCode.REMOTE_DEVICE);
                    cancelCurrentTask();
                    return false;
                }
                // The connect is asynchronous. execute returns true, and the command completes
                // later in GattCallback, either after services are discovered or when a disconnect
                // is reported.
                deviceToConnect = device;
                processConnect();
                return true;
            }
            L.d(L.V.B, "mExecutorConnect : mCurrentExecState = false");
            return false;
        }

        @Override
        public final boolean prepare(final Bundle extras) {
            // When the base prepare returns true, the attempt is treated as timed out. If a client
            // exists for the address, disconnectExecutor reports ERROR first, and TIMEOUT is
            // reported after it.
            final boolean result = super.prepare(extras);
            if(result) {
                disconnectExecutor.execute(extras);
                String address = extras.getString("Extra_Address");
                lastStatus = 0;
                eventHandler.removeMessages(4000);
                onDisconnected(address, DisconnectCode.TIMEOUT);
                cancelCurrentTask();
                return true;
            }
            return false;
        }
    };

    private TimedTask disconnectExecutor = new TimedTask() {
        @Override
        public final boolean execute(final Bundle extras) {
            String address = extras.getString("Extra_Address");
            BluetoothGatt gatt = gattClients.get(address);
            // Without a client for the address, nothing is reported and the command is not
            // completed here.
            if (gatt == null) {
                L.e(L.V.B, "mExecutorDisconnect() : mBluetoothGatts startScan fail : " + address);
                return false;
            }
            L.e(L.V.B, "mExecutorDisconnect() : address = " + address);
            // Removed before disconnect, so the STATE_DISCONNECTED callback for this client takes
            // the already-reported branch and stays silent.
            gattClients.remove(address);
            executing = true;
            L.d(L.V.B, "gattDisconnect: " + gatt.toString());
            gatt.disconnect();
            gatt.close();
            lastStatus = 0;
            eventHandler.removeMessages(4000);
            onDisconnected(address, DisconnectCode.ERROR);
            cancelCurrentTask();
            return false;
        }
    };

    private TimedTask writeExecutor = new TimedTask() {
        @Override
        public final boolean execute(final Bundle extras) {
            String address = extras.getString("Extra_Address");
            String groupUuid = extras.getString("Extra_GroupUuid");
            String characteristicUuid = extras.getString("Extra_ChildUuid");
            int writeType = extras.getInt("Extra_Write_Type", BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            BluetoothGatt gatt = gattClients.get(address);
            // Exactly one of these two holds the value, as chosen by Extra_Value_Type. writeData
            // always sends bytes.
            byte[] bytesTypeVal = null;
            int intTypeVal = 0;
            boolean valueType = extras.getBoolean("Extra_Value_Type", false);
            if (valueType) {
                bytesTypeVal = extras.getByteArray("Extra_AlertLevel");
            } else {
                intTypeVal = extras.getInt("Extra_AlertLevel");
            }

            if (gatt != null) {
                BluetoothGattService service = gatt.getService(UUID.fromString(groupUuid));
                if (service == null) {
                    L.e(L.V.B, "WriteCharacteristic() : service is null, address = " + address);
                    // Listeners get a null onWriteData only for the fixed write characteristic, so
                    // a caller of writeData always hears about this failure.
                    if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(characteristicUuid)) {
                        onWriteData(address, null);
                    }
                    return false;
                }
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
                if (characteristic == null) {
                    L.e(L.V.B, "WriteCharacteristic() : characteristic is null, address = " + address);
                    if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(characteristicUuid)) {
                        onWriteData(address, null);
                    }
                    return false;
                }
                characteristic.setWriteType(writeType);
                if (valueType) {
                    characteristic.setValue(bytesTypeVal);
                } else {
                    // Writes one unsigned byte at offset 0; for example, intTypeVal 5 gives the
                    // value {0x05}.
                    characteristic.setValue(intTypeVal, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                }

                // true only means the write was queued. The result arrives in
                // onCharacteristicWrite, which also completes the current command.
                boolean result = gatt.writeCharacteristic(characteristic);
                if (result) {
                    return true;
                } else {
                    L.e(L.V.B, "WriteCharacteristic() : result is false, address = " + address);
                    // retryWrite makes the discovery started below only report a status. The
                    // second write is tried at once, without waiting for that discovery to finish.
                    retryWrite = true;
                    gatt.discoverServices();
                    onRealTimeStatus(new ControlResult(29, address));
                    boolean resultTwo = gatt.writeCharacteristic(characteristic);
                    if (resultTwo) {
                        onRealTimeStatus(new ControlResult(41));
                        return true;
                    } else {
                        if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(characteristicUuid)) {
                            onWriteData(address, null);
                        }
                        return false;
                    }
                }
            } else {
                L.e(L.V.B, "WriteCharacteristic() : mBluetoothGatt startScan fail, address = " + address);
                if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(characteristicUuid)) {
                    onWriteData(address, null);
                }
                return false;
            }
        }
    };

    private TimedTask notifyExecutor = new TimedTask() {
        @Override
        public final boolean execute(Bundle extras) {
            boolean executeResult = true;
            String address = extras.getString("Extra_Address");
            String addressName = extras.getString("Extra_Name");
            String groupUuid = extras.getString("Extra_GroupUuid");
            String characteristicUuid = extras.getString("Extra_ChildUuid");
            boolean notificationSet = extras.getBoolean("Extra_KeyPress");

            BluetoothGatt gatt = gattClients.get(address);
            // A missing client makes the getService call below throw, and the catch records the
            // failure.
            if (gatt == null) {
                L.e(L.V.B, "mExecutorSetNotification() : mBluetoothGatts startScan fail,  addres = " + address);
                executeResult = false;
            }

            BluetoothGattService service = null;
            try {
                service = gatt.getService(UUID.fromString(groupUuid));
                if (service == null) {
                    L.e(L.V.B, "mExecutorSetNotification() : service is null, address = " + address);
                    executeResult = false;
                }
            } catch (NullPointerException ne) {
                L.e(L.V.B, "mExecutorSetNotification() : ", ne);
                executeResult = false;
            }

            if(service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
                if (characteristic == null) {
                    L.e(L.V.B, "mExecutorSetNotification() : characteristic is null, address = " + address);
                    executeResult = false;
                }

                if (characteristic != null && (characteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // Turns on local delivery of notifications for the characteristic. The
                    // descriptor write below asks the peripheral to start sending them.
                    boolean responseSet = gatt.setCharacteristicNotification(characteristic, notificationSet);
                    if (!responseSet) {
                        L.e(L.V.B, "mExecutorSetNotification() fail");
                        executeResult = false;
                    }

                    // Client characteristic configuration descriptor
                    final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    boolean responseWrite = gatt.writeDescriptor(descriptor);
                    if (!responseWrite) {
                        L.e(L.V.B, "mExecutorSetNotification : writeDescriptor() fail");
                        executeResult = false;
                    }
                }
            }

            // On success, RECEIVE_ERROR becomes the reason reported if the link drops before the
            // first data arrives. On failure, listeners get a ControlResult with code 36, the
            // address and the name.
            if(executeResult) {
                lastStatus = DisconnectCode.RECEIVE_ERROR;
                return true;
            } else {
                onRealTimeStatus(new ControlResult(36, address, addressName));
                return false;
            }
        }
    };

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // Returning false lets Handler's own handleMessage run as well. On this plain Handler
            // that does nothing.
            switch (msg.what) {
                case 4000:
                    L.v(L.V.B, "Handler WHAT_SET_NOTIFICATION");
                    notifyExecutor.execute((Bundle) msg.obj);
                    break;
            }
            return false;
        }
    };

    //endregion

    //region Private Helper Methods

    private boolean cancelCurrentTask() {
        // The return value tells stopCommandThread whether there was a command to complete, or
        // whether the thread has to be interrupted out of takeFirst.
        if (currentTask != null) {
            currentTask.complete();
            return true;
        }

        return false;
    }

    private void startCommandThread() {
        // Keeps a second loop from being started while one is running.
        if (threadRunning.get()) {
            L.e(L.V.B, "startCommandThread() : Thread is running!!");
            return;
        }

        commandThreadExit = new CountDownLatch(1);
        commandThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    threadRunning.set(true);

                    while (threadRunning.get()) {
                        // Blocks until a command arrives. An interrupt here ends the loop through
                        // the outer catch.
                        currentTask = taskQueue.takeFirst();
                        // The loop waits only when run returns true. An interrupt during that wait
                        // is logged and the loop carries on, so it does not end the thread.
                        if (currentTask.run()) {
                            try {
                                currentTask.await();
                            } catch (InterruptedException e) {
                                L.e(L.V.B, "CommandThread : setWait ", e);
                            }
                        }

                        // start is called after the wait, or at once when run returned false. Then
                        // the slot is cleared before the next take.
                        currentTask.start();
                        currentTask = null;
                    }
                } catch (InterruptedException ie) {
                    L.e(L.V.B, "CommandThread interrupted");
                }

                // Reached on both normal and interrupted exit, which releases stopCommandThread's
                // wait.
                commandThreadExit.countDown();
            }
        });
        commandThread.start();
    }

    private void processConnect() {
        if (deviceToConnect == null) {
            L.e(L.V.B, "processConnect() : DeviceToConnect is null");
            return;
        }

        // autoConnect is false, so this is a direct connection attempt. Each connection gets its
        // own GattCallback.
        BluetoothGatt gatt = deviceToConnect.connectGatt(CookieService.this, false, new GattCallback());
        L.d(L.V.B, "processConnect() : connectGatt : " + deviceToConnect.getAddress());

        if (gatt == null) {
            L.e(L.V.B, "processConnect() : connectGatt fail. : " + deviceToConnect.getAddress());
        } else {
            // Nothing is stored if connectGatt returns null. The connect command is then left
            // current, to be completed by the TimedTask timing or by stopCommandThread.
            gattClients.put(deviceToConnect.getAddress(), gatt);
        }
    }

    private void closeGattClients() {
        // Emptied before the links are dropped, so their disconnect callbacks report nothing.
        ArrayList<BluetoothGatt> clients = new ArrayList<>(gattClients.values());
        gattClients.clear();
        for (BluetoothGatt gatt : clients) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private void unregisterStateReceiver() {
        // onDestroy and stopCommandThread both call this; whichever runs second finds the field
        // null and does nothing.
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    //endregion

    //region Major Event receivers

    final class StateReceiver extends BroadcastReceiver {
        private CookieService service = CookieService.this;

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            L.v(L.V.B, "onReceive() action = " + action);
            // onBluetoothStateChanged fires only for the settled ON and OFF states. The two
            // transitional states produce just a ControlResult.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        L.v(L.V.B, "      STATE_OFF");
                        service.onBluetoothStateChanged(false);
                        service.onRealTimeStatus(new ControlResult(110));
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        L.v(L.V.B, "      STATE_TURNING_OFF");
                        service.onRealTimeStatus(new ControlResult(111));
                        break;
                    case BluetoothAdapter.STATE_ON:
                        L.v(L.V.B, "      STATE_ON");
                        service.onBluetoothStateChanged(true);
                        service.onRealTimeStatus(new ControlResult(120));
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        L.v(L.V.B, "      STATE_TURNING_ON");
                        service.onRealTimeStatus(new ControlResult(121));
                        break;
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                service.onScreen(true);
                service.onRealTimeStatus(new ControlResult(140));
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                service.onScreen(false);
                service.onRealTimeStatus(new ControlResult(130));
            }
        }
    }

    final class GattCallback extends BluetoothGattCallback {
        private CookieService service = CookieService.this;

        @Override
        public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            L.d(L.V.B, "onConnectionsStateChange() : status = " + status + ", newState = " + newState);
            // After connecting, discovery starts, and the connect command stays current until
            // onServicesDiscovered or a disconnect completes it.
            if (gatt == null) {
                L.e(L.V.B, "onConnectionsStateChange() : gatt is null");
                return;
            }

            final String address = gatt.getDevice().getAddress();
            final String addressName = gatt.getDevice().getName();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                service.onRealTimeStatus(new ControlResult(29, address));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A link that ends with status 133 gets an extra ControlResult carrying that
                // status and the name, on top of the normal disconnect handling.
                if (status == 133) {
                    service.onRealTimeStatus(new ControlResult(91, Integer.toString(status), addressName));
                }

                executing = true;
                // An entry means no other path has reported this client yet. If the entry is gone,
                // a teardown elsewhere already removed the client and reported the disconnect.
                if (service.gattClients.get(address) != null) {
                    L.v(L.V.B, "mBluetoothGattClients.remove() : address : " + address);
                    gattClients.remove(address);
                    executing = true;
                    L.d(L.V.B, "gattDisconnect: " + gatt.toString());
                    gatt.disconnect();
                    gatt.close();
                    // A zero status reports DISCONNECTED; otherwise the stored code is reported. A
                    // drop after discovery but before notification setup reports
                    // NOTIFICATION_ERROR, and a drop after setup but before any data reports
                    // RECEIVE_ERROR.
                    if (lastStatus == 0) {
                        lastStatus = 0;
                        eventHandler.removeMessages(4000);
                        onDisconnected(address, DisconnectCode.DISCONNECTED);
                        cancelCurrentTask();
                    } else {
                        int tmpStatus = lastStatus;
                        lastStatus = 0;
                        eventHandler.removeMessages(4000);
                        onDisconnected(address, tmpStatus);
                        cancelCurrentTask();
                    }
                } else {
                    L.e(L.V.B, "mBluetoothGattClients.remove() : Aready Notified, address : " + address);
                }
            }
        }

        @Override
        public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            L.d(L.V.B, "onServicesDiscovered() : status : " + status);
            // This discovery was started by writeExecutor's retry, so only a status is reported
            // and the connect setup below is skipped.
            if (retryWrite) {
                L.d(L.V.B, "onServicesDiscovered() : mBRetryWrite == true");
                retryWrite = false;
                service.onRealTimeStatus(new ControlResult(33));
             } else {
                if (gatt == null) {
                    L.e(L.V.B, "onServicesDiscovered() : gatt is null");
                    service.onRealTimeStatus(new ControlResult(32));
                 } else {
                    String addressName = gatt.getDevice().getName();
                    String address = gatt.getDevice().getAddress();

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> gattServices = gatt.getServices();
                        // A successful discovery with at least one service counts as connected.
                        if (gattServices != null && gattServices.size() > 0) {
                            service.onRealTimeStatus(new ControlResult(30, address, addressName));
                            L.d(L.V.B, "responseConnect : address = " + address);
                            lastStatus = DisconnectCode.NOTIFICATION_ERROR;
                            service.onConnected(address, addressName);

                            // The connect command completes here, so the next queued command can
                            // run while notification setup waits on the handler thread.
                            cancelCurrentTask();
                            Bundle extras = new Bundle();
                            extras.putString("Extra_Address", address);
                            extras.putString("Extra_Name", addressName);
                            extras.putString("Extra_GroupUuid", "6e40ca01-b5a3-f393-e0a9-e50e24dcca9e");
                            extras.putString("Extra_ChildUuid", "6e40ca02-b5a3-f393-e0a9-e50e24dcca9e");
                            extras.putBoolean("Extra_KeyPress", true);
                            // Dropping any earlier setup message leaves at most one pending, for
                            // the latest discovered client.
                            eventHandler.removeMessages(4000);
                            Message msg = eventHandler.obtainMessage();
                            msg.what = 4000;
                            msg.obj = extras;
                            eventHandler.sendMessage(msg);
                        } else {
                            service.onRealTimeStatus(new ControlResult(34, address, addressName));
                            L.e(L.V.B, "SERVICE DISCOVER ERROR service is null : address : " + address);
                            // The client is removed before disconnect, so the STATE_DISCONNECTED
                            // callback that follows does not report a second time.
                            gattClients.remove(address);
                            gatt.disconnect();
                            gatt.close();
                            lastStatus = 0;
                            eventHandler.removeMessages(4000);
                            onDisconnected(address, DisconnectCode.SERVICES_IS_NULL);
                            cancelCurrentTask();
                        }
                    } else {
                        service.onRealTimeStatus(new ControlResult(31,
                                Integer.toString(status), addressName));
                        L.e(L.V.B, "SERVICE DISCOVER ERROR : address : " + address);
                        gattClients.remove(address);
                        executing = true;
                        L.d(L.V.B, "gattDisconnect: " + gatt.toString());
                        gatt.disconnect();
                        gatt.close();
                        lastStatus = 0;
                        eventHandler.removeMessages(4000);
                        onDisconnected(address, DisconnectCode.DISCOVER_ERROR);
                        cancelCurrentTask();
                    }
                }
            }
        }

        @Override
        public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            String uuid = characteristic.getUuid().toString();
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                L.d(L.V.B, "onCharacteristicRead() : value = " + DoorLockApi.byteToHexString(data));
                // Only reads of the notify characteristic reach listeners. The status reset means
                // a later drop is reported as DISCONNECTED.
                if (uuid.equals("6e40ca02-b5a3-f393-e0a9-e50e24dcca9e")) {
                    lastStatus = 0;
                    service.onReadData(address, data);
                }
            } else {
                L.d(L.V.B, "onCharacteristicRead() : address = " + address + ", status = " + status + ", uuid = " + uuid);
                if (uuid.equals("6e40ca02-b5a3-f393-e0a9-e50e24dcca9e")) {
                    lastStatus = 0;
                    service.onReadData(address, null);
                }
            }
        }

        @Override
        public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            String uuid = characteristic.getUuid().toString();
            String address = gatt.getDevice().getAddress();

            // Completion of the write queued by writeExecutor; data and failures of the fixed
            // write characteristic reach listeners through onWriteData.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                L.d(L.V.B, "onCharacteristicWrite() : value = " + DoorLockApi.byteToHexString(data));
                if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(uuid)) {
                    service.onWriteData(address, data);
                }
            } else {
                L.e(L.V.B, "onCharacteristicWrite() : address = " + address + ", status = " + status + ", uuid = " + uuid);
                if ("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e".equalsIgnoreCase(uuid)) {
                    service.onWriteData(address, null);
                }
            }
             // Runs for every write result, success or not, and completes the current write
             // command so the queue moves on.
             cancelCurrentTask();
             }

        @Override
        public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final String address = gatt.getDevice().getAddress();
            String uuid = characteristic.getUuid().toString();
            // Notifications from any other characteristic are ignored. Data from this one resets
            // lastStatus so that a later drop reports DISCONNECTED.
            if ("6e40ca02-b5a3-f393-e0a9-e50e24dcca9e".equals(uuid)) {
                byte[] data = characteristic.getValue();
                L.d(L.V.B, "onCharacteristicChanged() : value = " + DoorLockApi.byteToHexString(data));
                if (uuid.equals("6e40ca02-b5a3-f393-e0a9-e50e24dcca9e")) {
                    lastStatus = 0;
                    service.onReadData(address, data);
                }
            }
        }

        @Override
        public final void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            // Only logs the RSSI and status; nothing is forwarded to listeners.
            L.v(L.V.B, "onReadRemoteRssi() : rssi = " + rssi + ", status = " + status);
            gatt.getDevice();
        }
    }

    //endregion
}
