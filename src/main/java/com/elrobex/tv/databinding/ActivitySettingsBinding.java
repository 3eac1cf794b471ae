/*
 * Finds the nine child views of the activity_settings layout and keeps them in final fields under
 * a ScrollView root. bind checks each id in a fixed order and throws on the first one missing, and
 * both inflate overloads end by calling bind.
 */
package com.elrobex.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elrobex.tv.AppResources;

public final class ActivitySettingsBinding {
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final TextView appVersion;
    @NonNull
    public final EditText hubPassword;
    @NonNull
    public final EditText hubUrl;
    @NonNull
    public final EditText hubUsername;
    @NonNull
    public final Button openAndroidSettings;
    @NonNull
    public final Button restoreDefaultHome;
    @NonNull
    public final Button save;
    @NonNull
    public final Button setHomeLauncher;
    @NonNull
    public final Button updateApp;

    private ActivitySettingsBinding(@NonNull final ScrollView rootView, @NonNull final TextView appVersion, @NonNull final EditText hubPassword, @NonNull final EditText hubUrl, @NonNull final EditText hubUsername, @NonNull final Button openAndroidSettings, @NonNull final Button restoreDefaultHome, @NonNull final Button save, @NonNull final Button setHomeLauncher, @NonNull final Button updateApp) {
        this.rootView = rootView;
        this.appVersion = appVersion;
        this.hubPassword = hubPassword;
        this.hubUrl = hubUrl;
        this.hubUsername = hubUsername;
        this.openAndroidSettings = openAndroidSettings;
        this.restoreDefaultHome = restoreDefaultHome;
        this.save = save;
        this.setHomeLauncher = setHomeLauncher;
        this.updateApp = updateApp;
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull final View rootView) {
        // The id of the last looked-up view; reported if that view is missing.
        int id = AppResources.id.appVersion;
        final TextView textView = (TextView)rootView.findViewById(id);
        if (textView != null) {
            id = AppResources.id.hubPassword;
            final EditText editText = (EditText)rootView.findViewById(id);
            if (editText != null) {
                id = AppResources.id.hubUrl;
                final EditText editText2 = (EditText)rootView.findViewById(id);
                if (editText2 != null) {
                    id = AppResources.id.hubUsername;
                    final EditText editText3 = (EditText)rootView.findViewById(id);
                    if (editText3 != null) {
                        id = AppResources.id.openAndroidSettings;
                        final Button button = (Button)rootView.findViewById(id);
                        if (button != null) {
                            id = AppResources.id.restoreDefaultHome;
                            final Button button2 = (Button)rootView.findViewById(id);
                            if (button2 != null) {
                                id = AppResources.id.save;
                                final Button button3 = (Button)rootView.findViewById(id);
                                if (button3 != null) {
                                    id = AppResources.id.setHomeLauncher;
                                    final Button button4 = (Button)rootView.findViewById(id);
                                    if (button4 != null) {
                                        id = AppResources.id.updateApp;
                                        final Button button5 = (Button)rootView.findViewById(id);
                                        if (button5 != null) {
                                            // The root is cast only here, after all nine children
                                            // are found, so a root of another class passes every
                                            // lookup and then fails with ClassCastException.
                                            return new ActivitySettingsBinding((ScrollView)rootView, textView, editText, editText2, editText3, button, button2, button3, button4, button5);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached from any failed check. The exception type is NullPointerException even though
        // nothing was dereferenced.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull final LayoutInflater layoutInflater) {
        // With no parent and no attach, the layout_ attributes on the inflated root are not
        // resolved against a parent.
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull final LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, final boolean b) {
        // Passes viewGroup for layout params but never lets the inflater attach, so the layout's
        // own root comes back. When b is true the view is added afterwards, which needs a non-null
        // viewGroup.
        final View inflate = layoutInflater.inflate(AppResources.layout.activity_settings, viewGroup, false);
        if (b) {
            viewGroup.addView(inflate);
        }
        // bind runs after any addView, so a failed lookup leaves the view already inside
        // viewGroup.
        return bind(inflate);
    }

    @NonNull
    public ScrollView getRoot() {
        return this.rootView;
    }
}
