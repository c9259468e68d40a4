/*
 * Runs one unlock with the right key code and one with a wrong code against the same simulated
 * lock, and prints each callback and the result. For each code it installs a new callback that
 * stores the result in an AtomicReference, resets ServiceProperty, adds the key, then initializes
 * and starts the service and waits up to 15 seconds before stopping it. The lock keeps advertising
 * through both rounds and is stopped at the end.
 */
package kr.co.fenvalix.example;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

import kr.co.fenvalix.doorlock.entity.ControlResult;
import kr.co.fenvalix.doorlock.entity.MobileKey;
import kr.co.fenvalix.doorlock.service.ServiceCallback;
import kr.co.fenvalix.doorlock.service.ServiceManager;
import kr.co.fenvalix.doorlock.service.ServiceProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DoorLockDevice;
import stubs.Host;

/**
 * The library used as an app uses it: a mobile key for one lock (the lock stand-in), the service
 * started, the unlock result printed; then the same with a wrong key code.
 * Run with: mvn -B -q test -Dtest=UnlockExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockExample {

    @Test
    public void unlock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host(app);
        // The lock's sequence 1 matches the key's, so only the code decides the outcome.
        DoorLockDevice lock = new DoorLockDevice("C0:FF:EE:00:00:01", "00001234", false, "KEY-00001234", 1);
        lock.start();

        for (String code : new String[]{"KEY-00001234", "WRONG-KEY"}) {
            // A new holder each round, so the wait cannot see the previous round's result.
            AtomicReference<ControlResult> result = new AtomicReference<>();
            ServiceManager.setCallback(new ServiceCallback() {
                public Notification getNotification(Context context) {
                    return null;
                }

                public void onStart(Context context) {
                    System.out.println("onStart");
                }

                public void onStop() {
                    System.out.println("onStop");
                }

                public void onState(Context context, int state) {
                    System.out.println("onState " + state);
                }

                public void onAutoCloseResult(Context context, String macAddress, int error) {
                }

                public boolean onResult(Context context, ControlResult controlResult, BroadcastReceiver.PendingResult pendingResult) {
                    System.out.println("onResult " + controlResult);
                    result.set(controlResult);
                    return true;
                }

                public void onBluetoothStateChanged(Context context, boolean activated) {
                }

                public void onRealTimeStatus(Context context, ControlResult from) {
                    System.out.println("onRealTimeStatus " + from.getRealTime());
                }
            });
            // Reset before the key is added, so the second round holds only the wrong code and not
            // both.
            ServiceProperty.reset();
            ServiceProperty.get().addMobileKey(new MobileKey.Builder("00001234").setCode(code).setSequence((short) 1).build());
            System.out.println("== unlock with key code " + code);
            ServiceManager.initialize(app);
            host.start();
            // The wait's outcome is not checked: on a timeout the line below prints "none" instead
            // of failing.
            host.await(() -> result.get() != null, 15000);
            System.out.println("unlock result: " + (result.get() == null ? "none" : result.get().getResult()));
            // Stopped each round so that the next initialize finds a stopped service.
            ServiceManager.stop();
        }
        lock.stop();
    }
}
