/*
 * The phone's part where Android would act and Robolectric does not: it registers the key store
 * stand-in, turns Bluetooth on, creates CookieService when the library starts it and lets the
 * library bind it, and lets time pass (the main looper and the clock) while the app waits.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.co.fenvalix.doorlock.service.CookieService;
import kr.co.fenvalix.doorlock.service.ServiceManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class Host {
    private final Application app;
    private ServiceController<CookieService> service;
    private int startId;

    public Host(Application app) {
        this.app = app;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** ServiceManager.start as an app calls it, with the service that it starts and binds. */
    public ServiceManager start() {
        if (service == null) {
            Intent intent = new Intent(app, CookieService.class);
            service = Robolectric.buildService(CookieService.class, intent).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, CookieService.class), service.get().onBind(intent));
        }
        ServiceManager manager = ServiceManager.start(app);
        startCommands();
        return manager;
    }

    public CookieService service() {
        return service.get();
    }

    private void startCommands() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Lets time pass until the condition holds, for at most timeout real milliseconds. */
    public boolean await(BooleanSupplier condition, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            startCommands();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }
}
