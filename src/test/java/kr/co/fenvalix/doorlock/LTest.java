/*
 * Drives the static logger L. Console output is checked through Robolectric's ShadowLog by tag,
 * "FENVALIX " plus the level letter. File output is checked by reading the files L writes under a
 * temporary folder. L's switches are static and outlive a test, so quiet() turns console and file
 * logging off after each one.
 */
package kr.co.fenvalix.doorlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void quiet() {
        // Without this reset the file path of one test would still be set when the next test
        // starts.
        L.setLog(false);
        L.setLogFilePath(null, null, false);
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void consoleLevelsChooseWhatIsLogged() {
        // Only levels in the set reach the console, so U is logged and S is not.
        L.setLog(EnumSet.of(L.V.U));
        L.d(L.V.U, "user");
        L.d(L.V.S, "sdk");
        assertTrue(logged("FENVALIX U", "user"));
        assertFalse(logged("FENVALIX S", "sdk"));
        // Turning console logging off silences every level, error output included.
        L.setLog(false);
        L.e(L.V.U, "off");
        assertFalse(logged("FENVALIX U", "off"));
    }

    @Test
    public void fileLogGoesToTheDailyFileOnlyForItsLevel() throws Exception {
        File dir = folder.getRoot();
        // With the flag true a date goes in front of the name, so 2 January 2026 gives "2026-01-02
        // app.txt", and a null date drops the prefix.
        L.setLogFilePath(dir, "app", true);
        Date day = new GregorianCalendar(2026, 0, 2).getTime();
        assertEquals(dir.getAbsolutePath() + "/2026-01-02 app.txt", L.getLogFilePath(day));
        assertEquals(dir.getAbsolutePath() + "/app.txt", L.getLogFilePath(null));

        // Only B and S are written to a file: B ends up in today's dated file, S in the undated
        // one, and U in neither.
        L.setFileLog(EnumSet.of(L.V.B, L.V.S));
        L.d(L.V.B, "daily");
        L.w(L.V.S, "plain");
        L.i(L.V.U, "not in a file");
        String daily = new String(Files.readAllBytes(new File(L.getLogFilePath(new Date())).toPath()));
        String plain = new String(Files.readAllBytes(new File(L.getLogFilePath(null)).toPath()));
        assertTrue(daily.contains("[B] - daily") && !daily.contains("plain"));
        assertTrue(plain.contains("[S] - plain") && !plain.contains("not in a file"));

        // With the flag false the date is ignored, so any day gives the same undated path.
        L.setLogFilePath(dir, "fixed", false);
        assertEquals(dir.getAbsolutePath() + "/fixed.txt", L.getLogFilePath(day));
    }
}
