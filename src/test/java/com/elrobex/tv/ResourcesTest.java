/*
 * Checks that the Settings screen's content view binds through its generated view-binding class
 * and shows the app version and the hub URL. It also checks that the main layout inflates through
 * its binding with a player view and a root.
 */
package com.elrobex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import com.elrobex.tv.databinding.ActivityMainBinding;
import com.elrobex.tv.databinding.ActivitySettingsBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void settingsScreenBindsThroughThePinnedIds() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ActivitySettingsBinding settings = ActivitySettingsBinding.bind(content.getChildAt(0));
        // The version text reads as "Version", then the name, then the code in brackets.
        assertEquals("Version 1.9.30 (128)", settings.appVersion.getText().toString());
        assertEquals("https://hub.example", settings.hubUrl.getText().toString());

        // Inflating the main binding from the settings screen's inflater checks that layout
        // without starting MainActivity.
        ActivityMainBinding main = ActivityMainBinding.inflate(activity.getLayoutInflater());
        assertNotNull(main.playerView);
        assertEquals(main.root, main.getRoot());
    }
}
