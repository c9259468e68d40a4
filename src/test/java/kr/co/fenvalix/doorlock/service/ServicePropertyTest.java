/*
 * Checks the settings that ServiceProperty hands out through static calls: whether a mobile key is
 * still needed, when the expiry date counts as passed, and which period and duration are given in
 * each mode. It also checks that KalmanFilter moves a reading toward the last one, but keeps its
 * previous value when a reading jumps far away.
 */
package kr.co.fenvalix.doorlock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServicePropertyTest {

    @Test
    public void settingsDecideKeysExpiryAndTiming() {
        // ServiceProperty is shared through static calls, so the test resets it first and last to
        // keep one test's keys and modes out of the next test.
        ServiceProperty.reset();
        ServiceProperty property = ServiceProperty.get();
        assertTrue(ServiceProperty.needMobileKey());
        // A null key is refused, so no key is held and needMobileKey stays true until master mode
        // is turned on.
        assertFalse(property.addMobileKey(null));
        assertFalse(ServiceProperty.hasMobileKey());
        property.setMasterMode(true);
        assertFalse(ServiceProperty.needMobileKey());

        // No expiry date is set after reset, so nothing counts as expired yet.
        assertFalse(ServiceProperty.isExpire());
        property.setExpireDate(new Date(System.currentTimeMillis() + 60000));
        assertFalse(ServiceProperty.isExpire());
        property.setExpireDate(new Date(System.currentTimeMillis() - 1));
        assertTrue(ServiceProperty.isExpire());

        property.setPeriod(5000);
        // The asserts expect 100 with the flag set, whatever period was set, and the set value
        // (5000) without it.
        assertEquals(100, ServiceProperty.getPeriod(true));
        assertEquals(5000, ServiceProperty.getPeriod(false));
        property.setDuration(1000);
        property.setEventActionMode(true);
        // Duration follows the event-action mode and not the 1000 set: 10000 with the mode on and
        // 60000 with it off.
        assertEquals(10000, ServiceProperty.getDuration());
        property.setEventActionMode(false);
        assertEquals(60000, ServiceProperty.getDuration());
        ServiceProperty.reset();
    }

    @Test
    public void kalmanFilterSmoothsAndIgnoresJumps() {
        KalmanFilter filter = new KalmanFilter();
        assertEquals(-60, filter.filter(-60), 0.001);
        double next = filter.filter(-64);
        assertTrue(next < -60 && next > -64);
        // -90 lies far from the smoothed value between -60 and -64, so the filter is expected to
        // return that value unchanged.
        assertEquals(next, filter.filter(-90), 0.001);
    }
}
