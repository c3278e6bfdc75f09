/*
 * Robolectric test of AppLog: it logs every Severity with and without a Throwable, then a function
 * entry, and reads the lines back from ShadowLog under the tag vpnandroid, checking each line's
 * level, its "tag: message" text and its cause.
 */
package com.cisco.anyconnect.vpn.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @Test
    public void eachSeverityLogsAtItsOwnLevelUnderOneTag() {
        Throwable cause = new Exception("cause");
        AppLog.Severity[] severities = AppLog.Severity.values();
        for (AppLog.Severity severity : severities) {
            AppLog.logDebugMessage(severity, "Conn", "plain " + severity);
            AppLog.logDebugMessage(severity, "Conn", "with cause", cause);
        }
        AppLog.logDebugBuildFunctionEntry("Conn", "run");

        // Levels follow Severity declaration order, so the first maps to ERROR, then WARN, INFO
        // and DEBUG. Reordering the enum or adding a fifth severity breaks the test.
        int[] levels = {Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG};
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("vpnandroid");
        assertEquals(2 * severities.length + 1, logs.size());
        for (int i = 0; i < severities.length; i++) {
            ShadowLog.LogItem plain = logs.get(2 * i);
            ShadowLog.LogItem withCause = logs.get(2 * i + 1);
            assertEquals(levels[i], plain.type);
            assertEquals("Conn: plain " + severities[i], plain.msg);
            assertEquals(levels[i], withCause.type);
            assertEquals("Conn: with cause", withCause.msg);
            assertSame(cause, withCause.throwable);
        }
        assertEquals(Log.DEBUG, logs.get(2 * severities.length).type);
        assertEquals("Conn::run entry", logs.get(2 * severities.length).msg);
    }
}
