/*
 * Checks where LeLog sends each call. Untagged d and e reach logcat under push_stream and the
 * push_stream.log file under LeLog.path in external storage, while a tagged d reaches logcat only.
 * With isDeveloper off, a w is dropped but an e is still written. ShadowLog captures logcat; the
 * static isDeveloper flag and the open log files outlive a test, so tearDown restores the flag and
 * frees the files.
 */
package com.letv.recorder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LeLogTest {
    private final File logFile = new File(Environment.getExternalStorageDirectory(), LeLog.path + "/push_stream.log");

    /** Each test has its own external storage, so a file opened by an earlier test is closed first. */
    @Before
    public void setUp() {
        LeLog.freeLogFiles();
    }

    @After
    public void tearDown() {
        // The second test turns this static flag off; setting it back keeps later tests from
        // starting with it off.
        LeLog.isDeveloper = true;
        LeLog.freeLogFiles();
    }

    private String fileText() throws Exception {
        // A file that was never created reads as empty, so the checks for absent text pass instead
        // of throwing.
        return logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void debugGoesToLogcatAndTheFileAndTaggedDebugToLogcatOnly() throws Exception {
        LeLog.d("推流开始");
        LeLog.d("Camera", "console only");
        // In logcat the text follows a prefix that ends in "]"; the file line shows that prefix
        // holding the thread name after "D/push_stream: [".
        assertTrue(ShadowLog.getLogsForTag("push_stream").stream()
                .anyMatch(item -> item.type == Log.DEBUG && item.msg.endsWith("]推流开始")));
        assertEquals(1, ShadowLog.getLogsForTag("Camera").size());
        String text = fileText();
        assertTrue(text, text.contains(" D/push_stream: [" + Thread.currentThread().getName()));
        assertTrue(text.contains("推流开始"));
        assertFalse(text.contains("console only"));
    }

    @Test
    public void errorsAreWrittenEvenWhenDeveloperLoggingIsOff() throws Exception {
        LeLog.isDeveloper = false;
        LeLog.w("quiet");
        // e takes the throwable, whose class and message appear in the logged text as
        // IllegalStateException: boom.
        LeLog.e("推流失败", new IllegalStateException("boom"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("push_stream");
        assertFalse(logs.stream().anyMatch(item -> item.msg.contains("quiet")));
        ShadowLog.LogItem item = logs.stream().filter(i -> i.msg.contains("推流失败")).findFirst().get();
        assertEquals(Log.ERROR, item.type);
        assertFalse("the console gets line breaks", item.msg.contains("<br>"));
        assertTrue(item.msg.contains("IllegalStateException: boom"));
        String text = fileText();
        assertTrue("the file keeps the markup", text.contains("<br>"));
        assertFalse(text.contains("quiet"));
    }
}
