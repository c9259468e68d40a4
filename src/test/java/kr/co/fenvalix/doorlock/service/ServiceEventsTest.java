/*
 * Starts ServiceManager through the test host and checks how it reacts to lifecycle, Bluetooth,
 * screen, timer and firmware events. The callback records numbered events, and the tests assert
 * only how many times each number occurs. Each test prepares ServiceProperty, lock stubs and keys
 * before initialize and host.start. Time moves only through advance(), so scheduled scans start
 * when a test advances time.
 */
package kr.co.fenvalix.doorlock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import kr.co.fenvalix.dfu.DfuApi;
import kr.co.fenvalix.dfu.DfuCallback;
import kr.co.fenvalix.dfu.DfuStatus;
import kr.co.fenvalix.dfu.DfuValidation;
import kr.co.fenvalix.doorlock.DoorLockAction;
import kr.co.fenvalix.doorlock.entity.ControlResultCode;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class ServiceEventsTest extends ServiceTestBase {

    @Test
    public void serviceStartsInTheForegroundAndStopsAndRestartsWithTheAppsKeys() throws Exception {
        // The stub lock holds the same key that is added below, so starting the service yields one
        // successful control.
        lock("C0:FF:EE:00:00:01", "00000001", false, "KEY-1-SECRETCODE");
        ServiceProperty.get().addMobileKey(key("00000001", "KEY-1-SECRETCODE").build());
        Notification notification = new Notification.Builder(app, "app").build();
        callback.notification = notification;

        ServiceManager.initialize(app);
        ServiceManager manager = host.start();
        // The start reports event 100 once along with one control result.
        await(() -> callback.count(100) == 1 && callback.results.size() == 1);
        assertSame(manager, ServiceManager.getInstance());
        assertEquals(1, callback.started);
        // The app's notification is the one shown in the foreground.
        assertSame(notification, shadowOf(host.service()).getLastForegroundNotification());

        // without the app's notification the service uses its silent channel; the keys stay
        callback.notification = null;
        // The restart stops the service once, counting event 101, then starts it again and reaches
        // the lock with the same key.
        ServiceManager.restart(app);
        await(() -> callback.count(100) == 2 && callback.results.size() == 2);
        assertEquals(ControlResultCode.BLE_CONTROL_SUCCESS, callback.results.get(1).getResult());
        assertEquals(1, callback.stopped);
        assertEquals(1, callback.count(101));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the app's notification, the service creates its own channel and runs its
        // foreground notification on it.
        assertNotNull(notifications.getNotificationChannel(DoorLockAction.CHANNEL_SERVICE));
        assertEquals(DoorLockAction.CHANNEL_SERVICE, shadowOf(host.service()).getLastForegroundNotification().getChannelId());

        // stop() clears the static instance and counts a second stop.
        ServiceManager.stop();
        assertNull(ServiceManager.getInstance());
        assertEquals(2, callback.stopped);
        assertEquals(2, callback.count(101));

        // Starting again without a new initialize still reaches the lock, so the key survived the
        // stop.
        host.start();
        await(() -> callback.results.size() == 3);
        assertEquals(ControlResultCode.BLE_CONTROL_SUCCESS, callback.results.get(2).getResult());
    }

    @Test
    public void aPhoneWithoutBluetoothStartsTheServiceWithoutScanning() throws Exception {
        // With Bluetooth unsupported, event 100 still comes, but scan event 10 never does.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ServiceProperty.get().addMobileKey(key("00000001", "KEY-1-SECRETCODE").build());
        ServiceManager.initialize(app);
        host.start();
        await(() -> callback.count(100) == 1);
        assertEquals(0, callback.count(10));
    }

    @Test
    public void offlineKeysComeFromAllTheirInputs() throws Exception {
        ServiceProperty.get().addMobileKey(key("00000001", "KEY-1-SECRETCODE").build());
        ServiceManager.initialize(app);
        ServiceManager manager = host.start();
        // Key generation waits until the first scan has started.
        await(() -> callback.count(10) == 1);
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 1);

        String period = manager.actionPeriodKey("memo", 8, start, end);
        // The same inputs give the same period key, and a null end changes it.
        assertEquals(period, manager.actionPeriodKey("memo", 8, start, end));
        assertNotEquals(period, manager.actionPeriodKey("memo", 8, start, null));
        assertNotEquals(manager.actionTempKey("memo"), manager.actionTempKey("other"));
        String guest = manager.actionGuestKey("memo", "codebook", (byte) 1, start, end);
        assertNotNull(guest);
        // The byte argument changes the guest key.
        assertNotEquals(guest, manager.actionGuestKey("memo", "codebook", (byte) 2, start, end));
    }

    /** The app's firmware updater: it records what the library asks of it. */
    private static final class Dfu implements DfuApi {
        volatile String found;
        volatile String token;
        volatile DfuCallback callback;
        volatile boolean stopped;

        public boolean find(String address, String name) {
            found = address + " " + name;
            return false;
        }

        public void callback(DfuCallback callback) {
            this.callback = callback;
        }

        public DfuValidation isValid(String path) {
            token = path;
            // Records the path it receives as token and accepts every file.
            return DfuValidation.SUCCESS;
        }

        public boolean stop() {
            stopped = true;
            return true;
        }
    }

    @Test
    public void firmwareUpdateIsValidatedStartedAndReported() throws Exception {
        lock("C0:FF:EE:00:00:D0", "000000D0", true, null);
        Dfu dfu = new Dfu();
        ServiceProperty.get().setSetupMode(true);
        ServiceProperty.get().setDfuApi(dfu);

        ServiceManager.initialize(app);
        ServiceManager manager = host.start();
        await(() -> manager.getActionResult() != null && manager.getActionResult().isSetup());
        // find receives the address and the advertised name, which is the short name given to
        // lock() with a four-letter prefix.
        assertEquals("C0:FF:EE:00:00:D0 CHDS000000D0", dfu.found);

        assertEquals(DfuValidation.SUCCESS, manager.actionDfu());
        assertNotNull(dfu.token);
        // Statuses are driven by hand through the callback the service registered, and each
        // becomes an ACTION_DFU broadcast.
        dfu.callback.onStatus(DfuStatus.PROGRESS, 40);
        dfu.callback.onStatus(DfuStatus.COMPLETED, 100);
        await(() -> local(DoorLockAction.ACTION_DFU).size() == 2);
        Intent progress = local(DoorLockAction.ACTION_DFU).get(0);
        assertEquals(DfuStatus.PROGRESS, progress.getSerializableExtra(DoorLockAction.EXTRA_DFU_STATUS));
        assertEquals(40, progress.getIntExtra(DoorLockAction.EXTRA_DFU_PROGRESS, 0));
        // After COMPLETED the updater has been stopped, and a second actionDfu is refused with
        // INVALID_FILE.
        assertTrue(dfu.stopped);
        assertEquals(DfuValidation.INVALID_FILE, manager.actionDfu());
    }

    private void send(String action, int state) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /** Waits for scan number n to start and end. */
    private void scanned(int n) throws InterruptedException {
        await(() -> callback.count(10) == n && callback.count(19) == n);
    }

    @Test
    public void bluetoothAndScreenEventsDriveTheScans() throws Exception {
        ServiceProperty property = ServiceProperty.get();
        property.addMobileKey(key("00000001", "KEY-1-SECRETCODE").build());
        // Screen-on mode with a 200 duration; foreground scan mode then starts scan 1.
        property.setScreenOnMode(true);
        property.setDuration(200);

        ServiceManager.initialize(app);
        ServiceManager manager = host.start();
        manager.setForegroundScanMode(true);
        scanned(1);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is disabled before the OFF broadcast, which yields event 110, and enabled
        // before ON, which starts scan 2. The bluetooth list records false and then true.
        shadowOf(adapter).setEnabled(false);
        send(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_OFF);
        await(() -> callback.count(110) == 1);
        shadowOf(adapter).setEnabled(true);
        send(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.STATE_ON);
        scanned(2);
        assertEquals(Arrays.asList(false, true), callback.bluetooth);

        // Screen on counts event 140, and advancing 11 lets the scheduled scan 3 run.
        send(Intent.ACTION_SCREEN_ON, 0);
        await(() -> callback.count(140) == 1);
        advance(11);
        scanned(3);

        // In event-action mode, actionEvent schedules scan 4, which the advance then runs.
        property.setEventActionMode(true);
        property.setDuration(200);
        manager.actionEvent();
        advance(11);
        scanned(4);

        // once expired, nothing schedules a scan
        property.setExpireDate(new Date(System.currentTimeMillis() - 1000));
        manager.actionEvent();
        advance(11);
        // An always-false condition simply waits 300, giving a stray scan time to show before the
        // count is checked.
        host.await(() -> false, 300);
        assertEquals(4, callback.count(10));

        // Screen off stops the service: the instance is cleared, with one stop and one event 120.
        send(Intent.ACTION_SCREEN_OFF, 0);
        await(() -> ServiceManager.getInstance() == null);
        assertEquals(1, callback.stopped);
        assertEquals(1, callback.count(120));
    }
}
