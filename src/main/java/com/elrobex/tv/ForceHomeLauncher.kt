/*
 * Switches the device's Home launcher to this app's main activity, or back to a stock launcher, by
 * running package-manager shell commands over an ADB connection the app opens to its own loopback
 * address. Both public entry points follow the same path: try an in-process shell first, probe a
 * few loopback ports for a listening daemon, load or create a key pair kept under the app's files
 * directory, and run enable or disable and set-home-activity commands. They then wait briefly and
 * ask HomeLauncherHelper whether this app is now the default Home. Every step appends to a
 * StringBuilder log that is returned in a Result with a user-facing message.
 */
package com.elrobex.tv

import android.content.Context
import android.util.Log

import dadb.AdbKeyPair
import dadb.Dadb

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Makes this app the Home launcher, or restores the stock one, by opening an
 * ADB connection to the device itself (Dadb over 127.0.0.1) and running the
 * package-manager and set-home-activity commands from the app.
 *
 * The TV must have Developer options + USB debugging enabled and the Allow prompt
 * accepted once.
 */
object ForceHomeLauncher {

    /**
     * Used only by the Log.e calls in the two catch blocks.
     */
    private const val TAG = "ForceHome"
    /**
     * Enabled one by one in restoreDefault and disabled with disable-user in force; each command's
     * exit code and output are logged but never checked, so a package missing on a given device
     * does not stop the loop.
     */
    private val STOCK_LAUNCHERS = listOf(
        "com.google.android.apps.tv.launcherx",
        "com.google.android.tungsten.setupwraith",
        "com.google.android.tvlauncher",
        "com.google.android.tvsuggestions",
        "com.mitv.tvhome",
        "com.mitv.mylus",
        "com.xiaomi.mitv.homepage",
        "com.xiaomi.mitv.tvplayer",
        "com.xiaomi.smarthome.tvhome"
    )
    // 5555 is the common "adb tcpip 5555" default.
    private val ADB_PORTS = intArrayOf(5555, 5037, 5556, 5038)

    /**
     * ok says whether the requested outcome was reached and isDefault whether this app was Home at
     * the end, so restoreDefault succeeds with ok=true, isDefault=false and force with ok=true,
     * isDefault=true.
     */
    data class Result(
        val ok: Boolean,
        val isDefault: Boolean,
        val message: String,
        val log: String = ""
    ) {
        // Serializes to a flat JSON object string holding the four fields plus a fixed component
        // key.
        fun toJson(): String = JSONObject().apply {
            put("ok", ok)
            put("isDefault", isDefault)
            put("message", message)
            put("log", log)
            put("component", "")
        }.toString()
    }

    /**
     * Re-enables the stock launchers through an unprivileged local shell, returns early if Home is
     * already stock, and otherwise uses ADB to enable them again, clear this app's stored default,
     * and point Home at the first stock component that is resolved and accepted. The final Result
     * is ok whenever this app is no longer the default Home, whatever the individual commands
     * reported.
     */
    fun restoreDefault(context: Context): Result {
        val log = StringBuilder("Restore stock Home launcher\n")

        // Packages whose HOME activity is looked up when pointing Home back at stock.
        val stock = listOf(
            "com.google.android.apps.tv.launcherx",
            "com.google.android.tvlauncher",
            "com.mitv.tvhome",
            "com.xiaomi.mitv.homepage"
        )
        // Best-effort local package enable for the stock launchers (no ADB).
        for (pkg in STOCK_LAUNCHERS) {
            // Each package runs in its own process, and an exception only skips that package;
            // readText blocks until the process closes its output, so the 5-second waitFor only
            // bounds the wait after that.
            try {
                val p = ProcessBuilder(
                    "sh", "-c",
                    "pm enable --user 0 $pkg"
                ).redirectErrorStream(true).start()
                val text = p.inputStream.bufferedReader().readText()
                p.waitFor(5, TimeUnit.SECONDS)
                log.append("local enable $pkg: ${text.trim()}\n")
            } catch (e: Exception) {
                log.append("local enable $pkg skip: ${e.message}\n")
            }
        }

        // Returns before any ADB or key-file work only when this app is not Home and
        // HomeLauncherHelper reports the stock Home; in every other case the ADB steps below run.
        if (!HomeLauncherHelper.isDefaultHome(context) && HomeLauncherHelper.isGoogleTvHome(context)) {
            return Result(
                ok = true,
                isDefault = false,
                message = "Stock Home is already the default launcher.",
                log = log.toString()
            )
        }

        // null means no port other than 5037 accepted a loopback connection; the message then
        // sends the user to the manual settings route.
        val port = findOpenAdbPort(log)
        if (port == null) {
            return Result(
                ok = false,
                isDefault = HomeLauncherHelper.isDefaultHome(context),
                message = "ADB is not listening on this box yet.\n\n" +
                    "Enable Developer options → USB/ADB debugging (and Network " +
                    "debugging), accept the allow prompt, then tap Restore " +
                    "default Home again.\n\n" +
                    "Or open Android settings → Apps → Default apps / Home app and " +
                    "pick Google TV / Home.",
                log = log.toString()
            )
        }

        // Key loading, connecting and every shell call share the single catch below, so a failure
        // partway still returns the log gathered so far.
        return try {
            val keyPair = loadOrCreateKeyPair(context)
            // use closes the ADB connection before the sleep and the app-side checks run.
            Dadb.create("127.0.0.1", port, keyPair).use { dadb ->
                log.append("Connected ADB 127.0.0.1:$port\n")
                for (pkg in STOCK_LAUNCHERS) {
                    val r = dadb.shell("pm enable --user 0 $pkg")
                    log.append("enable $pkg → exit=${r.exitCode} ${r.allOutput.trim()}\n")
                }
                // Clear our override and the stored home activity before
                // re-pointing set-home at stock.
                val cleared = dadb.shell("pm clear-default-activity ${context.packageName}")
                log.append("clear-default → exit=${cleared.exitCode} ${cleared.allOutput.trim()}\n")
                // The argument is an empty quoted string, run after clear-default-activity and
                // before any stock component is set.
                val emptied = dadb.shell("cmd package set-home-activity --user 0 ''")
                log.append("clear set-home empty → exit=${emptied.exitCode} ${emptied.allOutput.trim()}\n")

                // Holds the stock package Home was pointed at; staying null after the loop is what
                // triggers the hard-coded fallback list.
                var restoredPackage: String? = null
                for (pkg in stock) {
                    val resolved = dadb.shell(
                        "cmd package resolve-activity --brief -c android.intent.category.HOME $pkg"
                    )
                    log.append("resolve $pkg → ${resolved.allOutput.trim()}\n")
                    // First line that looks like pkg/Activity.
                    val line = resolved.allOutput.lineSequence()
                        .map { it.trim() }
                        .firstOrNull { it.contains('/') && !it.startsWith("No activity", ignoreCase = true) }
                    // Output lacking a slash, or only a "No activity" line, skips to the next
                    // stock package.
                    if (line.isNullOrBlank()) continue
                    // Multi-field lines: take the last token that looks like pkg/Activity.
                    val comp = if (line.startsWith("priority=") || line.contains(' ')) {
                        // For a line such as "priority=0 pkg/.Home", splitting on whitespace and
                        // taking the last token containing a slash yields "pkg/.Home"; if no token
                        // has a slash the package is skipped.
                        line.split(Regex("\\s+")).lastOrNull { it.contains('/') } ?: continue
                    } else {
                        line
                    }
                    val setResult = dadb.shell("cmd package set-home-activity $comp")
                    log.append("set-home $comp → exit=${setResult.exitCode} ${setResult.allOutput.trim()}\n")
                    val out = setResult.allOutput
                    // Acceptance needs exit 0 and no "error" text in any case; the loop stops at
                    // the first accepted package, so the order of the stock list decides which
                    // launcher wins.
                    if (setResult.exitCode == 0 && !out.contains("Error", ignoreCase = true)) {
                        restoredPackage = pkg
                        break
                    }
                    // Retry with a guessed pkg/.MainActivity component.
                    val guess = dadb.shell("cmd package set-home-activity $pkg/.MainActivity")
                    log.append("set-home guess → exit=${guess.exitCode} ${guess.allOutput.trim()}\n")
                }

                if (restoredPackage == null) {
                    // Last resort: known Google TV Home component names.
                    for (comp in listOf(
                        "com.google.android.apps.tv.launcherx/com.google.android.apps.tv.launcherx.home.HomeActivity",
                        "com.google.android.tvlauncher/.MainActivity",
                        "com.mitv.tvhome/.MainActivity"
                    )) {
                        val setResult = dadb.shell("cmd package set-home-activity $comp")
                        log.append("set-home fallback $comp → exit=${setResult.exitCode} ${setResult.allOutput.trim()}\n")
                        if (setResult.exitCode == 0 && !setResult.allOutput.contains("Error", ignoreCase = true)
                        ) {
                            // Keeps just the package part, e.g.
                            // com.google.android.tvlauncher/.MainActivity gives
                            // com.google.android.tvlauncher.
                            restoredPackage = comp.substringBefore('/')
                            break
                        }
                    }
                }

                // Logged only, to record what HOME resolves to once the changes are made.
                val queried = dadb.shell(
                    "cmd package resolve-activity --brief android.intent.action.MAIN -c android.intent.category.HOME"
                )
                log.append("resolve HOME → ${queried.allOutput.trim()}\n")
            }
            // Waits 400 ms after the connection closes before re-reading Home through
            // HomeLauncherHelper.
            Thread.sleep(400)
            val defaultNow = HomeLauncherHelper.isDefaultHome(context)
            val home = HomeLauncherHelper.currentHomeInfo(context)
            log.append("now HOME=${home.packageName} (${home.label})\n")
            // Success is judged by this app-side check, not by restoredPackage, so the result is
            // ok even if no set-home command was accepted.
            if (!defaultNow) {
                Result(
                    ok = true,
                    isDefault = false,
                    message = "Done. Default Home is “${home.label ?: home.packageName ?: "stock"}” again.\n\n" +
                        "Press the remote Home button to open it. " +
                        "ElroBex stays installed — open it from Apps anytime.",
                    log = log.toString()
                )
            } else {
                // The full log is copied into the message itself so the user sees each step's
                // output.
                Result(
                    ok = false,
                    isDefault = true,
                    message = "Stock launchers were re-enabled, but Home still points at ElroBex.\n\n" +
                        "Press Home on the remote — if a picker appears, choose " +
                        "Google TV / Home / Always.\n" +
                        "Or use Open Android settings → Default apps / Home app.\n\n" +
                        "Details:\n${log.toString().trim()}",
                    log = log.toString()
                )
            }
        } catch (t: Exception) {
            // isDefault is re-read here so the caller gets the current state even after a failure.
            Log.e(TAG, "restore failed", t)
            log.append("ERROR: ${t.message}\n")
            Result(
                ok = false,
                isDefault = HomeLauncherHelper.isDefaultHome(context),
                message = "Could not talk to local ADB (${t.message}).\n\n" +
                    "Enable USB/Network debugging, accept the RSA prompt, then try again.",
                log = log.toString()
            )
        }
    }

    /**
     * Tries an in-process set-home first and returns early if this app is already Home; otherwise
     * over ADB it disables every stock launcher, sets Home to MainActivity (retrying quoted on
     * failure), disables three main launchers again and sets Home once more. The Result depends
     * only on the isDefaultHome check made after the connection closes.
     */
    fun force(context: Context): Result {
        // With package name com.elrobex.tv this becomes
        // com.elrobex.tv/com.elrobex.tv.MainActivity.
        val component = "${context.packageName}/${MainActivity::class.java.name}"
        val log = StringBuilder("Target: $component\n")

        // Try 1: direct set-home-activity through the app's own shell.
        tryShellLocal(component, log)

        // stockMostlyDisabled only re-reads isDefaultHome, so this holds exactly when this app is
        // already the default Home.
        if (HomeLauncherHelper.isDefaultHome(context) && stockMostlyDisabled(context, log)) {
            return Result(true, true, "ElroBex is already the Home app.", log.toString())
        }

        // Port 5037 is never returned, so a daemon answering only there still leads to the setup
        // instructions.
        val port = findOpenAdbPort(log)
        if (port == null) {
            return Result(
                ok = false,
                isDefault = HomeLauncherHelper.isDefaultHome(context),
                message = "ADB is not listening on this box yet.\n\n" +
                    "On the Xiaomi Google TV:\n" +
                    "1) Settings → Device Preferences → About → tap Build 7 times\n" +
                    "2) Developer options → enable USB debugging / ADB debugging\n" +
                    "3) Enable Network debugging / Wireless debugging if shown\n" +
                    "4) From a PC once: adb connect <tv-ip>:5555   (or adb tcpip 5555)\n" +
                    "5) Accept the “Allow USB debugging?” prompt on the TV\n" +
                    "6) Tap Force Home again\n\n" +
                    "After that, the button can set Home without the PC.",
                log = log.toString()
            )
        }

        return try {
            val keyPair = loadOrCreateKeyPair(context)
            // Order here: disable all stock packages, set Home, query, disable three packages
            // again, then set Home a final time.
            Dadb.create("127.0.0.1", port, keyPair).use { dadb ->
                log.append("Connected ADB 127.0.0.1:$port\n")

                // Disable known stock Home surfaces, then set ours.
                for (pkg in STOCK_LAUNCHERS) {
                    val r = dadb.shell("pm disable-user --user 0 $pkg")
                    log.append("disable $pkg → exit=${r.exitCode} ${r.allOutput.trim()}\n")
                }
                val setResult = dadb.shell("cmd package set-home-activity $component")
                log.append("set-home → exit=${setResult.exitCode} ${setResult.allOutput.trim()}\n")
                // Same acceptance rule as in restoreDefault: a nonzero exit or any "error" text
                // triggers the quoted retry, whose own result is only logged.
                if (setResult.exitCode != 0 || setResult.allOutput.contains("Error", ignoreCase = true)
                ) {
                    // Retry with the component quoted.
                    val q = dadb.shell("cmd package set-home-activity \"$component\"")
                    log.append("set-home quoted → exit=${q.exitCode} ${q.allOutput.trim()}\n")
                }

                val queried = dadb.shell(
                    "cmd package resolve-activity --brief android.intent.action.MAIN -c android.intent.category.HOME"
                )
                log.append("resolve HOME → ${queried.allOutput.trim()}\n")
                // Disable the main stock launchers once more, then set Home again.
                for (pkg in listOf(
                    "com.google.android.apps.tv.launcherx",
                    "com.google.android.tungsten.setupwraith",
                    "com.mitv.tvhome"
                )) {
                    val r = dadb.shell("pm disable-user --user 0 $pkg")
                    log.append("re-disable $pkg → exit=${r.exitCode} ${r.allOutput.trim()}\n")
                }
                // Its result is only logged; whether Home moved is decided by the isDefaultHome
                // check below.
                val final = dadb.shell("cmd package set-home-activity $component")
                log.append("set-home final → exit=${final.exitCode} ${final.allOutput.trim()}\n")
            }
            Thread.sleep(400)
            val isDefault = HomeLauncherHelper.isDefaultHome(context)
            val home = HomeLauncherHelper.currentHomeInfo(context)
            log.append("now HOME=${home.packageName} (${home.label})\n")
            // Both outcomes report the package and label HomeLauncherHelper now sees, already
            // appended to the log.
            if (isDefault) {
                Result(
                    ok = true,
                    isDefault = true,
                    message = "Done. ElroBex is the Home app.\n\n" +
                        "Press the remote Home button to open this screen. " +
                        "Stock Google/Xiaomi Home was disabled.",
                    log = log.toString()
                )
            } else {
                Result(
                    ok = false,
                    isDefault = false,
                    message = "ADB ran, but Home still resolves to “${home.label ?: home.packageName ?: "unknown"}”.\n\n" +
                        "Press Home on the remote — if a picker appears, choose ElroBex / Always.\n\n" +
                        "Details:\n${log.toString().trim()}",
                    log = log.toString()
                )
            }
        } catch (t: Exception) {
            Log.e(TAG, "force failed", t)
            log.append("ERROR: ${t.message}\n")
            Result(
                ok = false,
                isDefault = HomeLauncherHelper.isDefaultHome(context),
                message = "Could not talk to local ADB (${t.message}).\n\n" +
                    "Enable USB/Network debugging, accept the RSA prompt, then try again.\n" +
                    "From a PC: adb connect <tv-ip>:5555",
                log = log.toString()
            )
        }
    }

    /**
     * Runs set-home-activity through sh inside the app's own process; the output and whether the
     * process ended within 5 s are logged, and a launch failure is logged instead of thrown, so
     * force always continues.
     */
    private fun tryShellLocal(component: String, log: StringBuilder) {
        try {
            val p = ProcessBuilder("sh", "-c", "cmd package set-home-activity $component")
                .redirectErrorStream(true)
                .start()
            val out = p.inputStream.bufferedReader().readText()
            log.append("local shell set-home (alive=${p.waitFor(5, TimeUnit.SECONDS)}): ${out.trim()}\n")
        } catch (e: Exception) {
            log.append("local shell unavailable: ${e.message}\n")
        }
    }

    /**
     * Probes ports in ADB_PORTS order and returns the first open one other than 5037, which is
     * logged but skipped; e.g. with 5555 closed and 5037 and 5556 open, three lines are logged and
     * 5556 is returned.
     */
    private fun findOpenAdbPort(log: StringBuilder): Int? {
        for (port in ADB_PORTS) {
            if (canConnect("127.0.0.1", port)) {
                log.append("Port $port open\n")
                // Prefer real TCP ADB ports over the ADB server.
                if (port != 5037) return port
            } else {
                log.append("Port $port closed\n")
            }
        }
        return null
    }

    /**
     * Opens and at once closes a plain TCP socket; any exception, including a timeout after 400
     * ms, counts as closed, and success only shows something is listening, not that it speaks ADB.
     */
    private fun canConnect(host: String, port: Int, timeoutMs: Int = 400): Boolean {
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), timeoutMs)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Keeps the pair in filesDir/adb so every connection offers the same public key; a fresh pair
     * is generated only when either file is missing, and is then read back from disk.
     */
    private fun loadOrCreateKeyPair(context: Context): AdbKeyPair {
        val dir = File(context.filesDir, "adb").apply { if (!exists()) mkdirs() }
        val priv = File(dir, "adbkey")
        val pub = File(dir, "adbkey.pub")
        if (!priv.exists() || !pub.exists()) {
            AdbKeyPair.generate(priv, pub)
        }
        return AdbKeyPair.read(priv, pub)
    }

    /**
     * Logs and returns HomeLauncherHelper.isDefaultHome; the state of the stock packages is not
     * queried.
     */
    private fun stockMostlyDisabled(context: Context, log: StringBuilder): Boolean {
        val isDefault = HomeLauncherHelper.isDefaultHome(context)
        log.append("isDefault=$isDefault\n")
        return isDefault
    }

}
