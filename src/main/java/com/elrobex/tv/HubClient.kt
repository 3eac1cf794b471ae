/*
 * Sends JSON HTTP requests to the hub address stored in HubPrefs, sharing session cookies with the
 * WebView CookieManager and returning results as JSON strings. fetch calls request with one retry
 * allowed. On a 401, request calls ensureSession, which checks /api/auth/me and otherwise posts
 * the stored username and password to /api/auth/login, then repeats the original call once.
 * Cookies from each response are stored before its body is read, so a fresh login is sent with the
 * retry.
 */
package com.elrobex.tv

import android.content.Context
import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONObject

/** HTTP to hub with session cookies. */
object HubClient {
    private const val CONNECT_MS = 12000
    private const val READ_MS = 45000

    /**
     * Failure shape shared by ensureSession and fetch, so callers check "ok" before reading other
     * keys.
     */
    private fun err(msg: String): String =
        JSONObject().put("ok", false).put("error", msg).toString()

    private fun storeCookies(hubUrl: String, conn: HttpURLConnection) {
        val cm = CookieManager.getInstance()
        // A null header map returns at once, which also skips the flush.
        for ((key, values) in conn.headerFields ?: return) {
            if (key == null || !key.equals("Set-Cookie", ignoreCase = true)) continue
            for (hv in values) {
                if (!hv.isNullOrBlank()) cm.setCookie(hubUrl, hv)
            }
        }
        // flush writes cookies to persistent storage; an exception here is swallowed so an already
        // completed response is still returned.
        try {
            cm.flush()
        } catch (_: Exception) {
        }
    }

    private fun request(
        context: Context,
        method: String,
        path: String,
        jsonBody: String?,
        allow401Once: Boolean
    ): JSONObject {
        val hubUrl = HubPrefs.INSTANCE.getHubUrl(context).trimEnd('/')
        val p = if (path.startsWith("/")) path else "/$path"
        val conn = URL("$hubUrl$p").openConnection() as HttpURLConnection
        conn.connectTimeout = CONNECT_MS
        conn.readTimeout = READ_MS
        val m = method.uppercase(Locale.ROOT)
        conn.requestMethod = m
        // Redirects are not followed, so a 3xx status and its body reach the caller unchanged.
        conn.instanceFollowRedirects = false
        conn.doInput = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "ElroBex-TV/${BuildConfig.VERSION_NAME}")
        CookieManager.getInstance().getCookie(hubUrl)?.takeIf { it.isNotBlank() }?.let {
            conn.setRequestProperty("Cookie", it)
        }
        if (jsonBody != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val code: Int
        val bodyText: String
        try {
            if (jsonBody != null) {
                OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { w ->
                    w.write(jsonBody)
                }
            }
            code = conn.responseCode
            // Runs for error statuses too, so cookies set alongside a 401 or 500 are kept.
            storeCookies(hubUrl, conn)
            val stream =
                if (code in 200..299) conn.inputStream else conn.errorStream
            bodyText = stream?.use { s ->
                BufferedReader(InputStreamReader(s, StandardCharsets.UTF_8)).readText()
            } ?: ""
        } finally {
            // Released on failure too, when connect, the body or the response throws.
            conn.disconnect()
        }
        // Only the first attempt retries, and login requests are excluded. The retry passes false,
        // so a second 401 comes back as ok true with status 401. If login fails, its error object
        // replaces the 401 response.
        if (allow401Once && code == 401 && !p.contains("/api/auth/login")) {
            val login = JSONObject(ensureSession(context))
            if (login.optBoolean("ok")) {
                return request(context, method, path, jsonBody, allow401Once = false)
            }
            return login
        }
        // "ok" here means the exchange completed, not HTTP success: a 500 yields ok true, status
        // 500.
        return JSONObject().put("ok", true).put("status", code).put("body", bodyText)
    }

    private fun tryParseJson(text: String?): JSONObject? {
        if (text.isNullOrBlank()) return null
        return try {
            JSONObject(text)
        } catch (_: Exception) {
            null
        }
    }

    fun ensureSession(context: Context): String {
        return try {
            val hubUrl = HubPrefs.INSTANCE.getHubUrl(context).trimEnd('/')
            if (hubUrl.isBlank()) {
                return err("Hub URL not set — open Settings")
            }
            val me = request(context, "GET", "/api/auth/me", null, allow401Once = false)
            // A valid existing session skips the login post entirely.
            if (me.optBoolean("ok") && me.optInt("status") in 200..299) {
                return JSONObject()
                    .put("ok", true)
                    .put("hub", hubUrl)
                    .put("user", tryParseJson(me.optString("body")))
                    .toString()
            }
            val loginBody = JSONObject()
                .put("username", HubPrefs.INSTANCE.getUsername(context))
                .put("password", HubPrefs.INSTANCE.getPassword(context))
                .toString()
            val login = request(context, "POST", "/api/auth/login", loginBody, allow401Once = false)
            if (login.optBoolean("ok") && login.optInt("status") in 200..299) {
                return JSONObject()
                    .put("ok", true)
                    .put("hub", hubUrl)
                    .put("user", tryParseJson(login.optString("body")))
                    .toString()
            }
            // Prefers a non-blank "error" from the hub's response body; otherwise the message
            // names the status, such as "Login failed (HTTP 401)".
            val fromBody = tryParseJson(login.optString("body"))
                ?.optString("error")?.takeIf { it.isNotBlank() }
            fromBody?.let { return err(it) }
            val httpHint = login.optString("error").ifBlank {
                "Login failed (HTTP ${login.optInt("status")})"
            }
            err(httpHint)
        } catch (e: Exception) {
            // Covers exceptions such as a malformed hub URL, refused connections or timeouts.
            err(e.message ?: "Could not reach hub")
        }
    }

    fun fetch(context: Context, method: String, path: String, jsonBody: String?): String {
        return try {
            val r = request(context, method, path, jsonBody, allow401Once = true)
            r.toString()
        } catch (e: Exception) {
            err(e.message ?: "Request failed")
        }
    }
}
