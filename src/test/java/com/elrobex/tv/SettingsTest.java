package com.elrobex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the text of the view with this id; that view must be an EditText, or the cast throws.
     */
    private static void type(SettingsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void saveChecksUrlThenUsernameThenStoresAndCloses() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Spaces alone count as empty, and the URL is checked before the username, so this must
        // give the URL error.
        type(activity, AppResources.id.hubUrl, "  ");
        activity.findViewById(AppResources.id.save).performClick();
        assertEquals("Enter hub URL", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        type(activity, AppResources.id.hubUrl, "hub.example");
        type(activity, AppResources.id.hubUsername, " ");
        activity.findViewById(AppResources.id.save).performClick();
        assertEquals("Enter a username", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        type(activity, AppResources.id.hubUsername, "  lounge ");
        type(activity, AppResources.id.hubPassword, "");
        activity.findViewById(AppResources.id.save).performClick();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("lounge", HubPrefs.INSTANCE.getUsername(context));
        assertEquals("", HubPrefs.INSTANCE.getPassword(context));
        assertEquals("https://hub.example", HubPrefs.INSTANCE.getHubUrl(context));
    }

    @Test
    public void accountFallsBackToTheBuildDefaults() {
        // Robolectric gives each test fresh preferences, so the account saved by the first test is
        // not seen here.
        assertEquals("tv", HubPrefs.INSTANCE.getUsername(context));
        assertEquals(BuildConfig.TV_PASSWORD, HubPrefs.INSTANCE.getPassword(context));
        // A blank username still reads back as the default "tv", while the password is kept
        // exactly as given.
        HubPrefs.INSTANCE.setCredentials(context, "   ", "secret");
        assertEquals("tv", HubPrefs.INSTANCE.getUsername(context));
        assertEquals("secret", HubPrefs.INSTANCE.getPassword(context));
    }
}
