/*
 * Checks HubClient's session handling against TestHub. A stale session cookie leads to a login and
 * a retried request, and the new cookie is reused afterwards. Wrong credentials surface the hub's
 * own error text. fetch returns a JSON envelope with status and body, or with error on failure.
 */
package com.elrobex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HubClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void hub() throws Exception {
        TestHub.start();
    }

    @Test
    public void staleSessionLogsInOnceAndRetries() throws Exception {
        // Planting a stale cookie on the hub origin in CookieManager makes the first request start
        // with a session the hub does not accept.
        CookieManager.getInstance().setCookie("https://hub.example", "hub_session=stale");
        JSONObject put = new JSONObject(HubClient.INSTANCE.fetch(context, "PUT", "/api/library/items/7/progress", "{\"positionSec\":42}"));
        assertEquals(200, put.getInt("status"));
        // The new session cookie is kept: the read needs no further login.
        JSONObject get = new JSONObject(HubClient.INSTANCE.fetch(context, "GET", "/api/library/items/7/progress", null));
        // The body is JSON text inside the envelope, so it is parsed a second time to read
        // positionSec.
        assertEquals(42, new JSONObject(get.getString("body")).getInt("positionSec"));
    }

    @Test
    public void wrongPasswordGivesTheHubsError() throws Exception {
        // With the bad password ensureSession fails, and fetch carries the same message in its
        // error field.
        HubPrefs.INSTANCE.setCredentials(context, "tv", "wrong");
        JSONObject session = new JSONObject(HubClient.INSTANCE.ensureSession(context));
        assertFalse(session.getBoolean("ok"));
        assertEquals("Invalid username or password", session.getString("error"));
        JSONObject fetch = new JSONObject(HubClient.INSTANCE.fetch(context, "GET", "/api/library/items/7/progress", null));
        assertEquals("Invalid username or password", fetch.getString("error"));
    }
}
