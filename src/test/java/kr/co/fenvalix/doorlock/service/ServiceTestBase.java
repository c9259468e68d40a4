/*
 * Shared set-up for the service tests, acting as the app that uses the library. Before each test
 * it takes Robolectric's application, builds a Host on it, resets ServiceProperty, installs the
 * recording App callback and registers a receiver for the library's six local broadcast actions,
 * which it collects in local. Tests create locks through lock(), which starts their advertising
 * and keeps them so stopHost can stop them once ServiceManager is stopped and the receiver is
 * removed. await polls through Host and fails after 20 seconds; advance moves the main looper's
 * clock so delayed tasks run.
 */
package kr.co.fenvalix.doorlock.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kr.co.fenvalix.doorlock.DoorLockAction;
import kr.co.fenvalix.doorlock.entity.ControlResult;
import kr.co.fenvalix.doorlock.entity.MobileKey;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DoorLockDevice;
import stubs.Host;

/** The app's side of the service tests: its ServiceCallback, its local broadcasts, its locks. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    protected Application app;
    protected Host host;
    protected final App callback = new App();
    /**
     * Copy-on-write lists let a test read and iterate while another thread adds to them, without a
     * ConcurrentModificationException.
     */
    protected final List<Intent> local = new CopyOnWriteArrayList<>();
    private final List<DoorLockDevice> locks = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            local.add(intent);
        }
    };

    /** Records every call the library makes to the app. */
    protected static final class App implements ServiceCallback {
        /**
         * volatile so a notification set on the test thread is seen by any thread that asks for
         * it; it stays null unless a test sets it.
         */
        volatile Notification notification;
        int started, stopped;
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final List<String> autoClose = new CopyOnWriteArrayList<>();
        final List<ControlResult> results = new CopyOnWriteArrayList<>();
        final List<Boolean> bluetooth = new CopyOnWriteArrayList<>();
        final List<ControlResult> realTime = new CopyOnWriteArrayList<>();

        public Notification getNotification(Context context) {
            return notification;
        }

        public void onStart(Context context) {
            started++;
        }

        public void onStop() {
            stopped++;
        }

        public void onState(Context context, int state) {
            states.add(state);
        }

        public void onAutoCloseResult(Context context, String id, int error) {
            // Each entry is stored as id=error so a test can compare one string, e.g.
            // "00000007=5".
            autoClose.add(id + "=" + error);
        }

        public boolean onResult(Context context, ControlResult result, BroadcastReceiver.PendingResult pendingResult) {
            results.add(result);
            return true;
        }

        public void onBluetoothStateChanged(Context context, boolean activated) {
            bluetooth.add(activated);
        }

        public void onRealTimeStatus(Context context, ControlResult from) {
            realTime.add(from);
        }

        long count(int status) {
            // Counts the real-time reports with one status, e.g. count(10) == 2 once two reports
            // with status 10 have come.
            return realTime.stream().filter(r -> r.getRealTime() == status).count();
        }
    }

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        // The shared static settings are reset before the callback is installed, so no earlier
        // test's keys or modes remain.
        ServiceProperty.reset();
        ServiceManager.setCallback(callback);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{DoorLockAction.ACTION_RESULT, DoorLockAction.ACTION_STATUS, DoorLockAction.ACTION_LOG,
                DoorLockAction.ACTION_PROGRESS, DoorLockAction.ACTION_MASTER, DoorLockAction.ACTION_DFU}) {
            filter.addAction(action);
        }
        // Only intents sent through LocalBroadcastManager in this process reach local; system-wide
        // broadcasts with these actions do not.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopHost() {
        // JUnit runs this after every test, even a failed one, so the static service, the receiver
        // and each lock's radio thread do not carry into the next test.
        ServiceManager.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (DoorLockDevice lock : locks) {
            lock.stop();
        }
    }

    protected DoorLockDevice lock(String address, String id, boolean setupMode, String key) {
        // Every lock starts at sequence 1, the same value key() sets, so a key built here is not
        // below the sequence the lock accepts.
        DoorLockDevice lock = new DoorLockDevice(address, id, setupMode, key, 1);
        locks.add(lock);
        lock.start();
        return lock;
    }

    protected static MobileKey.Builder key(String id, String code) {
        return new MobileKey.Builder(id).setCode(code).setSequence((short) 1);
    }

    protected void await(BooleanSupplier condition) throws InterruptedException {
        // Fails the test when the condition is still false after 20000 ms.
        assertTrue(host.await(condition, 20000));
    }

    /** Lets the library's delayed messages (timeouts, the next scan) come due. */
    protected static void advance(long seconds) {
        // idleFor moves the main looper's clock forward and runs, in order, every task that comes
        // due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Keeps arrival order and gives an empty list when no broadcast with that action came.
     */
    protected List<Intent> local(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent intent : local) {
            if (action.equals(intent.getAction())) {
                out.add(intent);
            }
        }
        return out;
    }
}
