/*
 * Replaces the static ErrorReporter.reporter to capture reports, and reads Robolectric's log for
 * the default reporter's output. The first test shows that the static calls and both singleton
 * accessors reach the same reporter in call order; the second shows the logged report carrying the
 * key values and log lines recorded earlier.
 */
package rs.lib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {
    @After
    public void restore() {
        // The reporter is a static field, so each test puts back a default one to keep its
        // replacement from leaking into other tests.
        ErrorReporter.reporter = new ErrorReporter.Reporter();
    }

    @Test
    public void everyFormGoesToTheReporter() {
        List<Object> seen = new ArrayList<>();
        // Both report overloads are overridden, so key-value pairs and throwables land in one list
        // in the order they arrive.
        ErrorReporter.reporter = new ErrorReporter.Reporter() {
            @Override
            public void report(Throwable e) {
                seen.add(e);
            }

            @Override
            public void report(String key, String value) {
                seen.add(key + "=" + value);
            }
        };
        Exception a = new IllegalStateException("a");
        Exception b = new IllegalStateException("b");
        // A null value reaches the reporter and prints as "id=null".
        ErrorReporter.setCustomValue("id", null);
        // INSTANCE, instance and the static methods are three ways to the same reporter; the
        // expected list records all three in call order.
        ErrorReporter.INSTANCE.report(a);
        ErrorReporter.instance.reportException(b);

        assertEquals(List.of("id=null", a, b), seen);
    }

    @Test
    public void reportsAreLoggedWithTheValuesAndLinesKeptBeforeThem() {
        ErrorReporter.report("requestId", "current");
        // A second value for the same key replaces the first, so only "forecast" appears in the
        // report.
        ErrorReporter.report("requestId", "forecast");
        // Lines given to log are kept and show up in the report prefixed with "log: ".
        ErrorReporter.log("radarApi=2");
        // Clearing here means the last "yo" entry can only come from the report below.
        ShadowLog.clear();

        ErrorReporter.report(new IllegalStateException("cityId matches regionId"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("yo");
        ShadowLog.LogItem item = logs.get(logs.size() - 1);
        assertEquals(android.util.Log.ERROR, item.type);
        assertTrue(item.msg, item.msg.contains("IllegalStateException: cityId matches regionId"));
        assertTrue(item.msg, item.msg.contains("\nrequestId=forecast"));
        assertFalse(item.msg, item.msg.contains("requestId=current"));
        assertTrue(item.msg, item.msg.contains("\nlog: radarApi=2"));
    }
}
