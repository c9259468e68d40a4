/*
 * Drives whole unlock runs against simulated locks. Each test creates locks with lock(), adds
 * mobile keys to ServiceProperty, initializes ServiceManager and starts it through Host, then
 * waits on what the recording callback and the local broadcasts received. The cases cover a family
 * key, a guest key, a wrong key and a dropped link, links without services, a failed read, locks
 * that are only reported, master mode, the auto-lock time written after an unlock, and vibration
 * with sound. ServiceTestBase resets the settings before each test and stops everything after it.
 */
package kr.co.fenvalix.doorlock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Vibrator;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.co.fenvalix.doorlock.DoorLockAction;
import kr.co.fenvalix.doorlock.entity.ControlResult;
import kr.co.fenvalix.doorlock.entity.ControlResultCode;

import org.junit.Test;

import stubs.DoorLockDevice;

public class UnlockTest extends ServiceTestBase {

    /**
     * Initializes the manager, starts the service and returns the first result the callback got;
     * any later results stay in callback.results for the caller.
     */
    private ControlResult unlock() throws InterruptedException {
        ServiceManager.initialize(app);
        host.start();
        await(() -> !callback.results.isEmpty());
        return callback.results.get(0);
    }

    @Test
    public void familyKeyOpensTheLockThenDropsTheLinkAndScansAgain() throws Exception {
        lock("C0:FF:EE:00:00:01", "00000001", false, "KEY-1-SECRETCODE");
        // The key's id and code equal the lock's, and its sequence 1 is not below the lock's, so
        // the lock's login check passes.
        ServiceProperty.get().addMobileKey(key("00000001", "KEY-1-SECRETCODE").build());

        ControlResult result = unlock();
        assertEquals(ControlResultCode.BLE_CONTROL_SUCCESS, result.getResult());
        assertEquals("00000001", result.getSerial());
        assertEquals("C0:FF:EE:00:00:01", result.getAddress());
        assertFalse(result.isGuestKey());
        // The lock's reply carries the version bytes 1 and 5, which the test expects to see as
        // "1.05".
        assertEquals("1.05", result.getVersion());

        // States come in order: 1 first, then 2. Each state gives one status broadcast, and the
        // run gives one result broadcast.
        await(() -> callback.states.contains(2));
        assertEquals(Integer.valueOf(1), callback.states.get(0));
        assertEquals(2, local(DoorLockAction.ACTION_STATUS).size());
        assertEquals(1, local(DoorLockAction.ACTION_RESULT).size());
        // Statuses 11, 20 and 21 must each have come at least once during a successful unlock.
        assertTrue(callback.count(11) > 0 && callback.count(20) > 0 && callback.count(21) > 0);
        // the result comes to this app alone: its receiver is not exported
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver
                instanceof ServiceManager.ControlResultReceiver && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));

        // advance sits inside the condition, so each poll moves the looper clock one second, until
        // a second report with status 10 comes.
        await(() -> {
            advance(1); // until the next scan comes due
            return callback.count(10) == 2;
        });
    }

    @Test
    public void guestKeyGoesThroughTheGuestSession() throws Exception {
        lock("C0:FF:EE:00:00:03", "00000003", false, "GUEST-3-SECRETCODE");
        // Same run as the family key, but the key is marked as a guest key, and the result must
        // carry that mark.
        ServiceProperty.get().addMobileKey(key("00000003", "GUEST-3-SECRETCODE").setGuestKey(true).build());

        ControlResult result = unlock();
        assertEquals(ControlResultCode.BLE_CONTROL_SUCCESS, result.getResult());
        assertTrue(result.isGuestKey());
    }

    @Test
    public void wrongKeyAndDroppedLinkReachTheApp() throws Exception {
        DoorLockDevice lock = lock("C0:FF:EE:00:00:02", "00000002", false, "KEY-2-SECRETCODE");
        // The code differs from the lock's key, so the lock answers the login with a mismatch.
        ServiceProperty.get().addMobileKey(key("00000002", "WRONG-SECRETCODE").build());

        ServiceManager.initialize(app);
        host.start();
        await(() -> callback.states.contains(1) && ServiceManager.getInstance().getActionResult() != null);
        // The mismatch result is only expected once the main looper clock has moved on, so each
        // poll advances it one second.
        await(() -> {
            advance(1); // the lock's door status does not come
            return !callback.results.isEmpty();
        });
        assertEquals(ControlResultCode.BLE_CONTROL_MISMATCH, callback.results.get(0).getResult());
        // Stopped here so that the second half starts the service again from a stopped state.
        ServiceManager.stop();

        callback.results.clear();
        // The lock now drops the link once the app subscribes, and the right key replaces the
        // wrong one, so the only cause left for a failure is the dropped link, which gives
        // BLE_RECEIVE_ERROR.
        lock.setHangUp(true);
        ServiceProperty.get().clearMobileKey();
        ServiceProperty.get().addMobileKey(key("00000002", "KEY-2-SECRETCODE").build());
        ControlResult result = unlock();
        assertEquals(ControlResultCode.BLE_RECEIVE_ERROR, result.getResult());
    }

    @Test
    public void aLinkWithoutServicesIsClosedBeforeTheNextTry() throws Exception {
        // The next two connections find no services: the first two results are discover errors and
        // the third, on a link with services, succeeds.
        lock("C0:FF:EE:00:00:0D", "0000000D", false, "KEY-D-SECRETCODE").setBareConnections(2);
        ServiceProperty.get().addMobileKey(key("0000000D", "KEY-D-SECRETCODE").build());
        unlock();
        await(() -> callback.results.size() == 3);
        assertEquals(ControlResultCode.BLE_DISCOVER_ERROR, callback.results.get(0).getResult());
        assertEquals(ControlResultCode.BLE_DISCOVER_ERROR, callback.results.get(1).getResult());
        assertEquals(ControlResultCode.BLE_CONTROL_SUCCESS, callback.results.get(2).getResult());
    }

    @Test
    public void aFailedReadWithNoLockConnectedLeavesTheServiceWorking() throws Exception {
        ServiceProperty.get().addMobileKey(key("00000001", "KEY-1-SECRETCODE").build());
        ServiceManager.initialize(app);
        host.start();
        await(() -> callback.count(10) == 1);
        // A null read is handed to the service for an address with no lock behind it. The lock is
        // only created afterwards, and the test passes if an unlock result still comes.
        host.service().onReadData("C0:FF:EE:00:00:01", null);
        lock("C0:FF:EE:00:00:01", "00000001", false, "KEY-1-SECRETCODE");
        await(() -> !callback.results.isEmpty());
    }

    @Test
    public void locksThatAreNotToBeOpenedAreOnlyReported() throws Exception {
        Calendar now = Calendar.getInstance();
        // The next day of the week, with Saturday (7) wrapping to Sunday (1); e.g. Tuesday 3 gives
        // 4. The A2 key allows only that day, so today falls outside it.
        int otherDay = now.get(Calendar.DAY_OF_WEEK) % 7 + 1;
        // Each lock gives one reason not to open: A1 has a stay that is over, A2 is limited to
        // another day, A3 has a signal of -95 against the default -60, A4 sends a beacon, A5 is in
        // setup mode, and A6 sends a beacon behind a service-data structure.
        lock("C0:FF:EE:00:00:A1", "000000A1", false, "KEY-SECRETCODE");
        lock("C0:FF:EE:00:00:A2", "000000A2", false, "KEY-SECRETCODE");
        lock("C0:FF:EE:00:00:A3", "000000A3", false, "KEY-SECRETCODE").setRssi(-95);
        lock("C0:FF:EE:00:00:A4", "000000A4", false, "KEY-SECRETCODE").setBeacon("a5000000000000000000000000000001", 1, 0);
        lock("C0:FF:EE:00:00:A5", "000000A5", true, "KEY-SECRETCODE");
        DoorLockDevice behindServiceData = lock("C0:FF:EE:00:00:A6", "000000A6", false, "KEY-SECRETCODE");
        behindServiceData.setServiceData(new byte[]{3, 0x16, 0x0d, 0x18});
        behindServiceData.setBeacon("a5000000000000000000000000000001", 1, 0);
        ServiceProperty property = ServiceProperty.get();
        // This check-in/out window ends one second after the epoch, so it has long passed.
        property.addMobileKey(key("000000A1", "KEY-SECRETCODE").setCheckInOut(new Date(0), new Date(1000)).build());
        property.addMobileKey(key("000000A2", "KEY-SECRETCODE").setWeekDayHours(Collections.singleton(otherDay), 0, 0).build());
        property.addMobileKey(key("000000A3", "KEY-SECRETCODE").build());
        property.addMobileKey(key("000000A4", "KEY-SECRETCODE").build());
        property.addMobileKey(key("000000A5", "KEY-SECRETCODE").build());
        property.addMobileKey(key("000000A6", "KEY-SECRETCODE").build());

        ServiceManager.initialize(app);
        host.start();
        Map<String, Integer> seen = new HashMap<>();
        // Only statuses 12 to 18 are gathered, keeping the last one for each serial; the wait ends
        // once all six serials have one.
        await(() -> {
            for (ControlResult r : callback.realTime) {
                if (r.getRealTime() >= 12 && r.getRealTime() <= 18) {
                    seen.put(r.getSerial(), r.getRealTime());
                }
            }
            return seen.size() == 6;
        });
        assertEquals(Integer.valueOf(14), seen.get("000000A1"));
        assertEquals(Integer.valueOf(18), seen.get("000000A2"));
        assertEquals(Integer.valueOf(13), seen.get("000000A3"));
        // A4 and A6 must give the same status, so the service-data structure placed in front does
        // not hide the beacon.
        assertEquals(Integer.valueOf(17), seen.get("000000A4"));
        assertEquals(Integer.valueOf(16), seen.get("000000A5"));
        assertEquals(Integer.valueOf(17), seen.get("000000A6"));
        // No lock may reach status 20, which a successful unlock reports.
        assertEquals(0, callback.count(20));
    }

    @Test
    public void masterModeAnnouncesTheLockAndOpensItWithTheGivenKey() throws Exception {
        lock("C0:FF:EE:00:00:05", "00000005", false, "MASTER-5-SECRETCODE");
        // One lock in normal mode and one in setup mode. With master mode on, no mobile keys are
        // added.
        lock("C0:FF:EE:00:00:06", "00000006", true, "MASTER-6-SECRETCODE");
        ServiceProperty.get().setMasterMode(true);

        ServiceManager.initialize(app);
        ServiceManager manager = host.start();
        await(() -> !local(DoorLockAction.ACTION_MASTER).isEmpty());
        Intent master = local(DoorLockAction.ACTION_MASTER).get(0);
        // The master broadcast carries the normal lock's id; the setup-mode lock gets real-time
        // status 12 instead.
        assertEquals("00000005", master.getStringExtra(DoorLockAction.EXTRA_DATA));
        await(() -> callback.realTime.stream().anyMatch(r -> r.getRealTime() == 12 && "00000006".equals(r.getSerial())));

        // The key is only given after the announcement, and it alone opens the lock.
        manager.setMasterKey(key("00000005", "MASTER-5-SECRETCODE").build());
        await(() -> !callback.results.isEmpty());
        assertEquals(ControlResultCode.BLE_CONTROL_SUCCESS, callback.results.get(0).getResult());
    }

    @Test
    public void autoLockTimeIsWrittenAfterTheUnlock() throws Exception {
        lock("C0:FF:EE:00:00:07", "00000007", false, "KEY-7-SECRETCODE");
        // 5 fits in the lock's one signed byte, so the lock keeps it, and the callback is expected
        // to record "00000007=5".
        ServiceProperty.get().addMobileKey(key("00000007", "KEY-7-SECRETCODE").setAutoLockTimeEx(5).build());
        assertEquals(ControlResultCode.BLE_CONTROL_SUCCESS, unlock().getResult());
        await(() -> !callback.autoClose.isEmpty());
        assertEquals("00000007=5", callback.autoClose.get(0));
        ServiceManager.stop();

        // a time that the lock's setup cannot hold fails the follow-up
        callback.autoClose.clear();
        ServiceProperty.get().clearMobileKey();
        // 300 has bits above 0x7f, so the lock refuses the setup write, and the callback is
        // expected to get -1.
        ServiceProperty.get().addMobileKey(key("00000007", "KEY-7-SECRETCODE").setAutoLockTimeEx(300).build());
        // Unlike unlock(), this start is not preceded by another ServiceManager.initialize.
        host.start();
        await(() -> !callback.autoClose.isEmpty());
        assertEquals("00000007=-1", callback.autoClose.get(0));
    }

    @Test
    public void connectVibratesAndPlaySoundPlaysTheSoundResource() throws Exception {
        // Any resource id serves here, because the test only checks that SoundPool was asked to
        // play this id.
        int sound = 0x7f0b0001;
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        lock("C0:FF:EE:00:00:0B", "0000000B", false, "KEY-B-SECRETCODE");
        ServiceProperty.get().addMobileKey(key("0000000B", "KEY-B-SECRETCODE").build());
        ServiceProperty.get().setVibrate(true);
        ServiceProperty.get().setSoundResource(sound);

        unlock();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // With VIBRATE granted, the connect is expected to make the Vibrator run for 500 ms.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        ServiceManager.getInstance().playSound();
        // mSoundPool is private, so reflection reads it in order to ask Robolectric's SoundPool
        // shadow what was played.
        Field field = ServiceManager.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(ServiceManager.getInstance());
        await(() -> shadowOf(pool).wasResourcePlayed(sound));
    }
}
