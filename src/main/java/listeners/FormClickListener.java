package listeners;

import android.view.View;
import android.widget.EditText;

import com.elrobex.tv.SettingsActivity;

/** The Settings form's Save button: hands the three fields to SettingsActivity.saveSettings. */
public final class FormClickListener implements View.OnClickListener {

    public final EditText hubUrl;
    public final SettingsActivity activity;
    public final EditText hubUsername;
    public final EditText hubPassword;

    public FormClickListener(EditText hubUrl, SettingsActivity activity, EditText hubUsername, EditText hubPassword, int kind) {
        this.hubUrl = hubUrl;
        this.activity = activity;
        this.hubUsername = hubUsername;
        this.hubPassword = hubPassword;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity.saveSettings(hubUrl, activity, hubUsername, hubPassword, view);
    }
}
