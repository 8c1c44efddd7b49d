/*
 * Checks, through Robolectric's captured Android log under the "yo" tag, that each logging entry
 * point maps to the matching Android priority and formats its message. Log state is cleared before
 * each test so last() sees only that test's lines.
 */
package rs.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Before
    public void clear() {
        ShadowLog.clear();
    }

    /**
     * Throws if nothing was logged under "yo", which makes a missing log line fail the test.
     */
    private static ShadowLog.LogItem last() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("yo");
        return logs.get(logs.size() - 1);
    }

    @Test
    public void linesGoToTheAndroidLogAtTheirLevel() {
        Log.info("started");
        assertEquals(android.util.Log.INFO, last().type);
        assertEquals("started", last().msg);

        Log.warning("late");
        assertEquals(android.util.Log.WARN, last().type);
        // A second argument is joined to the message with a newline.
        Log.severe("broken", "detail");
        assertEquals(android.util.Log.ERROR, last().type);
        assertEquals("broken\ndetail", last().msg);
    }

    @Test
    public void argumentsAreFormattedAndBadFormatsAreKept() {
        // With a tag and arguments the text is formatted and prefixed by "tag: ".
        Log.d("Repo", "loaded %d items", 3);
        assertEquals(android.util.Log.DEBUG, last().type);
        assertEquals("Repo: loaded 3 items", last().msg);

        // Without arguments the text is not a format, so "%" stays.
        Log.log("Repo", "100% done");
        assertEquals("Repo: 100% done", last().msg);

        // A format that does not fit its arguments is not dropped: the raw text is kept with the
        // arguments appended in brackets.
        Log.info("Repo", "count %d", "x");
        assertEquals("Repo: count %d [x]", last().msg);
        // A null message is logged as the text "null" instead of throwing.
        Log.info(null);
        assertEquals("null", last().msg);
    }

    @Test
    public void aLoggedExceptionIsKeptAsTheLastStackTrace() {
        Log.logException(new IllegalStateException("boom"));
        assertTrue(last().msg.startsWith("java.lang.IllegalStateException: boom"));
        // The logged stack trace is also stored in Log.lastStackTrace, identical to the log
        // message.
        assertEquals(last().msg, Log.lastStackTrace);
    }
}
