/*
 * Finds which app currently answers the home intent, reports it as a JSON status string, and walks
 * the user through dialogs for making this app the home launcher. The first-run prompt is gated by
 * a boolean kept in private SharedPreferences, and any answer to that prompt sets it. Every dialog
 * is built on the UI thread, through runOnUiThread or a posted runnable, and returns early if the
 * activity is finishing. Buttons are wired to listener objects that carry a numeric code. Force
 * and restore run ForceHomeLauncher on a new Thread, then post the result back to the UI thread
 * for display.
 */
package com.elrobex.tv

import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import org.json.JSONException
import org.json.JSONObject

object HomeLauncherHelper {
    /**
     * All three fields are null when nothing resolves the home intent; label falls back to the
     * package name when the application label cannot be read.
     */
    data class HomeInfo(val packageName: String?, val label: String?, val activityName: String?)

    private const val PREFS = "elrobex"
    /**
     * Once this key holds true in the PREFS file, maybePromptSetAsHome returns without prompting;
     * a different key string would not see flags stored under this one.
     */
    private const val KEY_PROMPT_DONE = "home_launcher_prompt_done_v3"

    fun currentHomeInfo(context: Context): HomeInfo {
        val intent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
        // With several launchers installed and no default chosen, the platform may resolve this
        // intent to its chooser activity, so the returned package is then not a launcher.
        val resolved = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        val ai = resolved?.activityInfo ?: return HomeInfo(null, null, null)
        val pkg = ai.packageName
        val act = ai.name
        // getApplicationInfo throws for an unknown or empty package name; the catch then uses the
        // raw package, so label is null only when pkg is null.
        val label = try {
            context.packageManager.getApplicationLabel(
                context.packageManager.getApplicationInfo(pkg ?: "", 0),
            ).toString()
        } catch (_: Exception) {
            pkg
        }
        return HomeInfo(pkg, label, act)
    }

    /**
     * Flattened component form "package/class", e.g. "com.elrobex.tv/com.elrobex.tv.MainActivity"
     * when the app's package name is com.elrobex.tv.
     */
    fun homeComponent(context: Context): String =
        context.packageName + "/" + MainActivity::class.java.name

    /**
     * Compares package names only, so any activity of this app that resolves as home counts as
     * default.
     */
    fun isDefaultHome(context: Context): Boolean =
        currentHomeInfo(context).packageName == context.packageName

    fun isLeanbackDevice(context: Context): Boolean {
        val pm = context.packageManager
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    fun isGoogleTvHome(context: Context): Boolean {
        // An unresolved home becomes the empty string, which matches none of the tests, so the
        // result is false.
        val pkg = currentHomeInfo(context).packageName.orEmpty()
        return pkg == "com.google.android.apps.tv.launcherx" ||
            pkg == "com.google.android.tvlauncher" ||
            pkg.contains("tungsten", ignoreCase = true)
    }

    /**
     * Each helper below resolves the home intent again, so one call queries the package manager
     * several times.
     */
    @Throws(JSONException::class)
    fun statusJson(context: Context): String {
        val home = currentHomeInfo(context)
        val json = JSONObject().apply {
            put("isDefault", isDefaultHome(context))
            put("leanback", isLeanbackDevice(context))
            put("googleTvHome", isGoogleTvHome(context))
            put("component", homeComponent(context))
            // JSONObject.NULL keeps the key present and serialized as null; a plain Kotlin null
            // would drop the key from the object.
            put("currentPackage", home.packageName ?: JSONObject.NULL)
            put("currentLabel", home.label ?: JSONObject.NULL)
        }
        return json.toString()
    }

    // ---------- first-run prompt ----------

    fun maybePromptSetAsHome(activity: Activity) {
        // Checks the current home before reading prefs, so a user who already chose this app never
        // sees the prompt, whatever the flag holds.
        if (isDefaultHome(activity)) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_PROMPT_DONE, false)) return

        // Dialogs need the UI thread and a live window.
        activity.runOnUiThread(DispatchRunnable(activity, 2, prefs))
    }

    // The isFinishing check skips showing on an activity that is closing.
    @JvmStatic
    fun showSetAsHomePrompt(activity: Activity, prefs: SharedPreferences) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(AppResources.string.home_launcher_title)
            .setMessage(AppResources.string.home_launcher_message)
            .setPositiveButton(AppResources.string.home_launcher_how, PrefsDialogListener(activity, prefs))
            .setNegativeButton(AppResources.string.home_launcher_not_now, DialogButtonListener(2, prefs))
            .setOnCancelListener {
                // Cancelling with back or a tap outside sets the same flag as either button, so
                // any response stops the prompt from returning.
                prefs.edit().putBoolean(KEY_PROMPT_DONE, true).apply()
            }
            .setCancelable(true)
            .show()
    }

    @JvmStatic
    fun onSetHomePromptClicked(prefs: SharedPreferences, activity: Activity, dialog: DialogInterface, which: Int) {
        // The flag is stored before the help dialog opens, so the prompt stays off even if the
        // user leaves that dialog without acting.
        prefs.edit().putBoolean(KEY_PROMPT_DONE, true).apply()
        showStatusAndHelp(activity)
    }

    @JvmStatic
    fun onPromptDismissed(prefs: SharedPreferences, dialog: DialogInterface, which: Int) {
        prefs.edit().putBoolean(KEY_PROMPT_DONE, true).apply()
    }

    /**
     * Tries the system home-settings screen first, then on non-Leanback devices with API 29+ a
     * ROLE_HOME request, and finally the in-app status and help dialog.
     */
    fun openHomeAppSettings(activity: Activity) {
        if (isDefaultHome(activity)) {
            Toast.makeText(activity, AppResources.string.home_launcher_already, Toast.LENGTH_SHORT).show()
            return
        }

        val settingsActions = listOf(
            Settings.ACTION_HOME_SETTINGS,
            Settings.ACTION_HOME_SETTINGS,
        )
        for (action in settingsActions) {
            try {
                val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The resolve check avoids starting an activity that does not exist; any exception
                // is swallowed and the loop moves to the next action.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                    Toast.makeText(activity, AppResources.string.home_launcher_pick_hint, Toast.LENGTH_LONG).show()
                    // The runnable is posted on the decor view 800 ms after settings open; with no
                    // window the safe calls skip the post.
                    activity.window?.decorView?.postDelayed(HomeLauncherRunnable(activity, 0), 800)
                    return
                }
            } catch (_: Exception) {
            }
        }

        // RoleManager exists only from API 29 (Q), hence the version check before it is used.
        if (!isLeanbackDevice(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val roleManager = activity.getSystemService(RoleManager::class.java)
                // A request is made only when the role exists on the device and this app does not
                // already hold it; otherwise control falls through to the help dialog.
                if (roleManager?.isRoleAvailable(RoleManager.ROLE_HOME) == true &&
                    !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
                ) {
                    activity.startActivity(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME))
                    return
                }
            } catch (_: Exception) {
            }
        }

        // Reached when no settings action resolved and no role request was started.
        showStatusAndHelp(activity)
    }

    @JvmStatic
    fun showStatusAfterSettings(activity: Activity) {
        // The finishing check keeps a delayed callback from opening the help dialog on an activity
        // that is closing.
        if (!activity.isFinishing) {
            showStatusAndHelp(activity)
        }
    }

    fun showInstructions(activity: Activity) {
        showStatusAndHelp(activity)
    }

    fun showStatusAndHelp(activity: Activity) {
        val home = currentHomeInfo(activity)
        val isUs = isDefaultHome(activity)

        // Chooses one of three lines: this app is home; the label is null or blank; or another app
        // is home, formatted with its label and package, e.g. "Launcher" and "?" when the package
        // is null.
        val statusLine = if (isUs) {
            activity.getString(AppResources.string.home_launcher_status_us)
        } else if (home.label.isNullOrBlank()) {
            activity.getString(AppResources.string.home_launcher_status_unknown)
        } else {
            activity.getString(
                AppResources.string.home_launcher_status_other,
                home.label,
                home.packageName ?: "?",
            )
        }

        val body = buildString {
            append(statusLine)
            append("\n\n")
            // The help text is formatted with homeComponent, so it shows the exact package/class
            // string for this app's home activity.
            append(activity.getString(AppResources.string.home_launcher_help_body, homeComponent(activity)))
        }

        // The text is built on the caller's thread and only the dialog display is moved to the UI
        // thread, so this method can be called from any thread.
        activity.runOnUiThread(DispatchRunnable(activity, 3, body))
    }

    @JvmStatic
    fun showHelpDialog(activity: Activity, body: String) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(AppResources.string.home_launcher_help_title)
            .setMessage(body)
            .setPositiveButton(AppResources.string.home_launcher_force, HomeLauncherDialogListener(activity, 4))
            .setNegativeButton(AppResources.string.home_launcher_restore, HomeLauncherDialogListener(activity, 5))
            .setNeutralButton(AppResources.string.home_launcher_ok, null)
            .setCancelable(true)
            .show()
    }

    @JvmStatic
    fun onHelpForceClicked(activity: Activity, dialog: DialogInterface, which: Int) {
        confirmAndForce(activity)
    }

    @JvmStatic
    fun onHelpRestoreClicked(activity: Activity, dialog: DialogInterface, which: Int) {
        confirmAndRestoreDefault(activity)
    }

    fun confirmAndForce(activity: Activity) {
        // Posting through runOnUiThread lets force be requested from any thread while the dialog
        // is still built on the UI thread.
        activity.runOnUiThread(HomeLauncherRunnable(activity, 1))
    }

    @JvmStatic
    fun showForceConfirm(activity: Activity) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(AppResources.string.home_launcher_force)
            .setMessage(AppResources.string.home_launcher_force_confirm)
            .setPositiveButton(AppResources.string.home_launcher_force_now, HomeLauncherDialogListener(activity, 3))
            .setNegativeButton(AppResources.string.home_launcher_not_now, null)
            .show()
    }

    @JvmStatic
    fun onForceConfirmed(activity: Activity, dialog: DialogInterface, which: Int) {
        // The work runs on a new Thread so it does not block the UI thread; the toast appears at
        // once, before any result exists.
        Thread(HomeLauncherRunnable(activity, 4)).start()
        Toast.makeText(activity, AppResources.string.home_launcher_forcing, Toast.LENGTH_SHORT).show()
    }

    fun confirmAndRestoreDefault(activity: Activity) {
        activity.runOnUiThread(HomeLauncherRunnable(activity, 3))
    }

    @JvmStatic
    fun showRestoreConfirm(activity: Activity) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(AppResources.string.home_launcher_restore)
            .setMessage(AppResources.string.home_launcher_restore_confirm)
            .setPositiveButton(AppResources.string.home_launcher_restore_now, HomeLauncherDialogListener(activity, 0))
            .setNegativeButton(AppResources.string.home_launcher_not_now, null)
            .show()
    }

    @JvmStatic
    fun onRestoreConfirmed(activity: Activity, dialog: DialogInterface, which: Int) {
        Thread(HomeLauncherRunnable(activity, 2)).start()
        Toast.makeText(activity, AppResources.string.home_launcher_restoring, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun forceHomeInBackground(activity: Activity) {
        // ForceHomeLauncher.force runs on the calling thread, and its result is handed to the UI
        // thread, because dialogs can be shown only there.
        val result = ForceHomeLauncher.force(activity)
        activity.runOnUiThread(ForceResultRunnable(activity, result, 1))
    }

    @JvmStatic
    fun restoreDefaultInBackground(activity: Activity) {
        val result = ForceHomeLauncher.restoreDefault(activity)
        activity.runOnUiThread(ForceResultRunnable(activity, result, 0))
    }

    @JvmStatic
    fun onForceResultAcknowledged(activity: Activity, dialog: DialogInterface, which: Int) {
        showStatusAndHelp(activity)
    }

    @JvmStatic
    fun onRestoreResultRecheck(activity: Activity, dialog: DialogInterface, which: Int) {
        showStatusAndHelp(activity)
    }

    @JvmStatic
    fun showForceResult(activity: Activity, result: ForceHomeLauncher.Result) {
        if (activity.isFinishing) return
        // The title depends only on result.ok; the message is whatever text ForceHomeLauncher
        // returned.
        AlertDialog.Builder(activity)
            .setTitle(
                if (result.ok) AppResources.string.home_launcher_force_ok_title
                else AppResources.string.home_launcher_force_fail_title,
            )
            .setMessage(result.message)
            .setPositiveButton(AppResources.string.home_launcher_ok, null)
            .setNeutralButton(AppResources.string.home_launcher_recheck, HomeLauncherDialogListener(activity, 2))
            .show()
    }

    @JvmStatic
    fun showRestoreResult(activity: Activity, result: ForceHomeLauncher.Result) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(
                if (result.ok) AppResources.string.home_launcher_restore_ok_title
                else AppResources.string.home_launcher_restore_fail_title,
            )
            .setMessage(result.message)
            .setPositiveButton(AppResources.string.home_launcher_ok, null)
            .setNeutralButton(AppResources.string.home_launcher_recheck, HomeLauncherDialogListener(activity, 1))
            .show()
    }

    private fun tryOpenRawSettings(activity: Activity) {
        // Listed from the most specific screen to general Settings; the first one that resolves
        // and starts ends the search.
        val actions = listOf(
            Settings.ACTION_HOME_SETTINGS,
            Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Settings.ACTION_SETTINGS,
        )
        for (action in actions) {
            try {
                val intent = Intent(action)
                if (action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
                    // The app-details screen needs a package: URI naming this app, or it has
                    // nothing to show.
                    intent.data = Uri.parse("package:${activity.packageName}")
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                    Toast.makeText(activity, AppResources.string.home_launcher_settings_hint, Toast.LENGTH_LONG).show()
                    return
                }
            } catch (_: Exception) {
            }
        }
        // Shown only when none of the four actions resolved or each one threw.
        Toast.makeText(activity, AppResources.string.home_launcher_unavailable, Toast.LENGTH_LONG).show()
    }
}
