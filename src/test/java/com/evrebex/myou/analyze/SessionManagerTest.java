/*
 * Checks SessionManager's continue window: ending a session and starting again within
 * AnalyzeConfig's continue millis keeps the same session id, and starting after the window creates
 * a new one. Session state lives in the shared preferences from SharedPrefsHelper.
 */
package com.evrebex.myou.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrebex.myou.BelneRioConfig;
import com.evrebex.myou.SharedPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.TestServer;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    @Test
    public void sessionIsExtendedWithinContinueMillisAndRenewedAfter() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BelneRioConfig.setAppKey(TestServer.APP_KEY);
        SharedPreferences prefs = SharedPrefsHelper.getPrefs(ctx);
        SessionManager sessions = SessionManager.getInstance();
        AnalyzeConfig.setContinueSessionMillis(300);
        // A value of 0 is refused, so the window stays 300 ms.
        AnalyzeConfig.setContinueSessionMillis(0); // refused: 300 stays
        try {
            // startSession returns true when it creates a new session.
            assertTrue(sessions.startSession(ctx));
            String first = prefs.getString("session_id", null);
            sessions.endSession(ctx);
            // Restarting straight away, inside 300 ms, continues the session: false is returned
            // and the id is unchanged.
            assertFalse(sessions.startSession(ctx));
            assertEquals(first, prefs.getString("session_id", null));
            sessions.endSession(ctx);
            // Sleeping 400 ms goes past the 300 ms window, so the next start creates a new id.
            Thread.sleep(400);
            assertTrue(sessions.startSession(ctx));
            assertNotEquals(first, prefs.getString("session_id", null));
            // After renewal, launch_session_id still holds the first session's id.
            assertEquals(first, prefs.getString("launch_session_id", null));
        } finally {
            // Sets 30000 back so the short window does not carry into other tests that share the
            // config.
            AnalyzeConfig.setContinueSessionMillis(30000);
        }
    }
}
