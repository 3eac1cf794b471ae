/*
 * Holds integer resource IDs grouped by resource type in nested classes named like Android's
 * generated R class (string, layout, id, color, drawable, style, xml), so references read as
 * AppResources.string.save. Code passes these ints straight to framework calls such as getString,
 * Toast.makeText, setContentView and findViewById. Each value must therefore be an ID present in
 * the packaged resources; otherwise getString and setContentView throw
 * Resources.NotFoundException, and findViewById returns null. The fields are static but not final,
 * so callers read them at runtime instead of inlining them as compile-time constants. They also
 * cannot be used as switch case labels.
 */
package com.elrobex.tv;

/**
 * Resource IDs used by the app.
 */
public final class AppResources {

    /**
     * Private constructors here and in each nested class prevent instantiation, because the
     * classes only hold static fields.
     */
    private AppResources() {
    }

    /**
     * String IDs, resolved with Context.getString or passed directly to Toast.makeText, which
     * accepts a string resource ID.
     */
    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
        public static int app_name_launcher = 2131755037;

        /**
         * Used by SettingsActivity: settings_saved is the toast shown after a successful save, and
         * hub_username_required is the toast shown when the username field is blank.
         */
        public static int settings_saved = 2131755271;
        public static int settings_title = 2131755272;
        public static int hub_account_label = 2131755148;
        public static int hub_account_hint = 2131755147;
        public static int hub_username_hint = 2131755152;
        public static int hub_username_required = 2131755153;
        public static int hub_password_hint = 2131755149;
        public static int hub_url_label = 2131755151;
        public static int hub_url_hint = 2131755150;
        /**
         * Used as a format string: SettingsActivity passes VERSION_NAME and VERSION_CODE as its
         * two arguments, so the text needs two matching placeholders.
         */
        public static int settings_app_version = 2131755270;
        public static int save = 2131755265;
        public static int update_app = 2131755278;

        public static int home_launcher_settings_btn = 2131755138;
        public static int home_launcher_title = 2131755144;
        public static int home_launcher_message = 2131755125;
        public static int home_launcher_settings_hint = 2131755139;
        public static int home_launcher_not_now = 2131755126;
        public static int home_launcher_set = 2131755137;
        public static int home_launcher_unavailable = 2131755146;
        public static int home_launcher_status_other = 2131755140;
        public static int home_launcher_status_us = 2131755142;
        public static int home_launcher_status_unknown = 2131755141;
        public static int home_launcher_help_title = 2131755123;
        public static int home_launcher_help_body = 2131755122;
        public static int open_settings = 2131755259;

        public static int update_check_failed = 2131755281;
        public static int update_not_available = 2131755286;
        public static int update_available_title = 2131755280;
        public static int update_available_message = 2131755279;
        public static int update_later = 2131755285;
        public static int update_reinstall = 2131755287;
        public static int update_reinstall_message = 2131755288;
        public static int update_allow_installs = 2131755276;
        public static int update_apk_missing = 2131755277;
        public static int update_downloading = 2131755283;
        public static int update_failed = 2131755284;

        public static int home_launcher_stay = 2131755143;

        public static int open_android_settings = 2131755257;
        public static int home_launcher_force = 2131755116;
        public static int home_launcher_force_confirm = 2131755117;
        public static int home_launcher_forcing = 2131755121;
        public static int home_launcher_force_now = 2131755119;
        public static int home_launcher_ok = 2131755127;
        public static int home_launcher_try_settings = 2131755145;
        public static int home_launcher_how = 2131755124;
        public static int home_launcher_restore = 2131755130;
        public static int home_launcher_restore_btn = 2131755131;
        public static int home_launcher_restore_confirm = 2131755132;
        public static int home_launcher_restoring = 2131755136;
        public static int home_launcher_restore_now = 2131755134;
        public static int home_launcher_restore_fail_title = 2131755133;

        public static int connecting = 2131755056;
        public static int home_launcher_already = 2131755115;
        public static int home_launcher_force_fail_title = 2131755118;
        public static int home_launcher_force_ok_title = 2131755120;
        public static int home_launcher_pick_hint = 2131755128;
        public static int home_launcher_recheck = 2131755129;
        public static int home_launcher_restore_ok_title = 2131755135;
        public static int login_as_tv = 2131755156;
        /**
         * Shown as a short toast by AndroidSettingsHelper.open when no settings intent could be
         * started.
         */
        public static int open_android_settings_failed = 2131755258;
        public static int update_checking = 2131755282;
    }

    /**
     * Layout IDs. activity_settings is the content view that SettingsActivity sets in onCreate.
     */
    public static final class layout {
        private layout() {
        }

        public static int activity_settings = 2131558429;
        public static int activity_main = 2131558428;
    }

    /**
     * View IDs looked up with findViewById. SettingsActivity calls setText or setOnClickListener
     * on the hub fields, the version label and the settings buttons without a null check, so those
     * IDs must exist in activity_settings.
     */
    public static final class id {
        private id() {
        }

        public static int root = 2131362198;
        public static int playerHost = 2131362180;
        public static int playerView = 2131362181;
        public static int liveBadge = 2131362066;
        public static int liveBadgeKicker = 2131362067;
        public static int liveBadgeTitle = 2131362072;
        public static int liveBadgeNow = 2131362069;
        public static int liveBadgeNext = 2131362068;
        public static int liveBadgeProg = 2131362070;
        public static int liveBadgeProgFill = 2131362071;
        public static int splash = 2131362240;
        public static int webView = 2131362337;

        /**
         * save receives a FormClickListener holding the three hub fields, and appVersion receives
         * the formatted version text.
         */
        public static int save = 2131362201;
        public static int updateApp = 2131362317;
        public static int appVersion = 2131361867;
        public static int status = 2131362256;

        /**
         * These three, like updateApp, each get a SettingsButtonListener with their own action
         * number: updateApp 0, setHomeLauncher 1, restoreDefaultHome 2, openAndroidSettings 3.
         */
        public static int setHomeLauncher = 2131362225;
        public static int restoreDefaultHome = 2131362192;
        public static int openAndroidSettings = 2131362151;

        /**
         * Hub account fields, filled from HubPrefs when SettingsActivity is created and read back
         * in saveSettings.
         */
        public static int hubPassword = 2131362038;
        public static int hubUrl = 2131362039;
        public static int hubUsername = 2131362040;
        public static int vodChrome = 2131362327;
        public static int vodDuration = 2131362328;
        public static int vodForward = 2131362329;
        public static int vodLoading = 2131362330;
        public static int vodPlayPause = 2131362331;
        public static int vodPosition = 2131362332;
        public static int vodRewind = 2131362333;
        public static int vodSeek = 2131362334;
        public static int vodSubs = 2131362335;
        public static int vodTitle = 2131362336;
    }

    public static final class color {
        private color() {
        }

        public static int bg = 2131099682;
        public static int text = 2131100429;
        public static int accent = 2131099673;
        public static int vod_play_label = 2131100433;
        public static int vod_muted = 2131100432;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2131230945;
        public static int tv_banner = 2131231031;
        public static int live_badge_bg = 2131230955;
        public static int vod_chrome_bg = 2131231033;
        public static int vod_loading_ring = 2131231034;
        public static int vod_play_bg = 2131231035;
        public static int vod_chip_bg = 2131231032;
        public static int vod_seek_progress = 2131231036;
        public static int vod_seek_thumb = 2131231037;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_ElroBex = 2131821132;
        public static int Theme_ElroBex_Fullscreen = 2131821133;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131951617;
        public static int file_paths = 2131951616;
    }
}
