/*
 * Turns log records and model codes into display text. Log details are comma-separated fields that
 * are labelled and formatted according to the log type, and any detail that cannot be formatted
 * comes back unchanged.
 */
package kr.co.fenvalix.doorlock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayManagerTest {

    @Test
    public void logRecordsBecomeText() {
        LogDisplayManager manager = new LogDisplayManager(RuntimeEnvironment.getApplication());
        assertEquals("MobileKey Authorization (70)", manager.getType(70));
        // Type 1 has no name, so null is returned.
        assertNull(manager.getType(1));
        assertEquals("Result (Success),User (1),Id (00001234),Auth (1 MobileKey),State (100_Opened_UnLocked),Mode (Normal Mode),RTC RESET",
                manager.getMessage(70, "1,00001234,C1,1,100,0000,1"));
        assertEquals("Version (1.05),IG404 (60)", manager.getMessage(64, "1.05,60,0"));
        // The time keeps its +09:00 offset and loses the ISO "T" separator.
        assertEquals("User (2),Time (2026-01-02 10:00:00 +09:00)", manager.getMessage(65, "2,2026-01-02T10:00:00+09:00,0"));
        // too few fields, a short state, a type without a formatter: the raw detail
        assertEquals("1,2,", manager.getMessage(67, "1,2,"));
        assertEquals("0,0000,0", manager.getMessage(72, "0,0000,0"));
        assertEquals("raw", manager.getMessage(1, "raw"));
    }

    @Test
    public void modelCodesBecomeNames() {
        ModelDisplayManager manager = new ModelDisplayManager();
        // A numeric string maps like the same int, while "IG" is not a number and falls back to
        // model 0.
        assertEquals("IG404 (60)", manager.getModel("60"));
        assertEquals("ImGATE (5)", manager.getModel(5));
        assertEquals("ImGATE (0)", manager.getModel("IG"));
    }
}
