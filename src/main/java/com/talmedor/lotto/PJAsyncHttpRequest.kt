/*
 * Sends one HTTP GET or POST per send() call on a new background thread and hands the response
 * body or an error message to caller-supplied callbacks. The worker opens an HttpURLConnection,
 * optionally attaches cookies from the "cookie" shared preferences, writes the POST body and reads
 * the reply. response() and error() then deliver the result, posting it to the UI thread when
 * asked and the context is Main. timeout and cookie_enable are read inside the worker, so set them
 * before calling send().
 */
package com.talmedor.lotto

import android.content.Context
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class PJAsyncHttpRequest(
    val context: Context,
    val urlstr: String,
    val method: Method,
    val onResponse: (res: String) -> Unit,
    val onError: (errMsg: String) -> Unit,
    val responseInMainThread: Boolean = true
) {
    companion object {
        val TAG = "PJAsyncHttpRequest"

        /**
         * Builds a form body by URL-encoding each key and value as UTF-8 and joining the pairs
         * with "&" in the map's iteration order; for example {"a b": "1&2"} gives "a+b=1%262", and
         * an empty map gives an empty string.
         */
        fun mk_postdata_string(map: Map<String, String>): String {
            if (map.isEmpty()) {
                return ""
            } else {
                return map.entries.map {
                    "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
                }.joinToString("&")
            }
        }
    }

    enum class Method {GET, POST}
    /**
     * Applied in milliseconds to both the connect and the read timeout, so the default 5 becomes
     * 5000 ms each.
     */
    var timeout = 5 // seconds
    var cookie_enable = false

    fun send(postdata: String? = null) {
        // A URL not starting with "http", in any letter case, is reported through onError at once
        // on the calling thread, and no thread is started.
        if (!urlstr.startsWith("http", true)) {
            error("Invalid URL!")
            return
        }
        val th = Thread {
            val serverUrl = URL(urlstr)
            var msg = ""
            try {
                var con = serverUrl.openConnection() as HttpURLConnection

                if (method == Method.POST) con.requestMethod = "POST"
                else con.requestMethod = "GET"
                con.doInput = true
                con.connectTimeout = timeout * 1000
                con.readTimeout = timeout * 1000
                // Cookies are attached only for the host accepted by is_cookie_host; for any other
                // host get_cookie_string returns an empty string and no Cookie header is set.
                if (cookie_enable) {
                    var cookie_string = get_cookie_string()
                    if (cookie_string != null && cookie_string.length > 0) {
                        con.setRequestProperty("Cookie", cookie_string)
                    }
                }
                // The body, or an empty string when postdata is null, is written as UTF-8 before
                // the response code is read; GET requests send no body.
                if (method == Method.POST) {
                    con.doOutput = true
                    val ostr = con.getOutputStream()
                    val writer = BufferedWriter(OutputStreamWriter(con.outputStream, "UTF-8"))
                    writer.write(postdata ?: "")
                    writer.flush()
                    writer.close()
                    ostr.close()
                }
                con.connect()
                val resp_code = con.responseCode
                // Any code other than 200, such as 204 or 404, ends the request through onError as
                // "ERROR <code>", and onResponse is not called.
                if (resp_code != 200) {
                    con.disconnect()
                    error("ERROR $resp_code")
                    return@Thread
                }
                // Set-Cookie headers are stored only from a 200 response.
                if (cookie_enable) {
                    var cookie = con.headerFields["Set-Cookie"]
                    if (cookie != null) save_cookies_from_server(cookie)
                }
                val inb = BufferedReader(InputStreamReader(con.inputStream))
                val inbuf = CharArray(1000)
                // Starting at 1 lets the loop run at least once; it reads up to 1000 chars at a
                // time and stops when read returns -1 at end of stream.
                var rlen = 1
                while (rlen > 0) {
                    rlen = inb.read(inbuf)
                    if (rlen > 0) msg += String(inbuf, 0, rlen)
                }
                inb.close()
                con.disconnect()
            } catch (e: Exception) {
                error(e.message ?: "UNKNOWN ERROR!")
                return@Thread
            }
            response(msg)
        }
        th.start()
    }

    /**
     * Encodes the map with mk_postdata_string; it only has an effect for POST, since GET writes no
     * body.
     */
    fun send(postdata: Map<String, String>) = send(mk_postdata_string(postdata))

    /**
     * Runs onResponse through runOnUiThread only when responseInMainThread is set and context is
     * Main; otherwise it runs on the calling thread, which for send() is the worker thread.
     */
    private fun response(res: String) {
        if (responseInMainThread && context is Main) {
            context.runOnUiThread { onResponse(res) }
        } else {
            onResponse(res)
        }
    }

    /**
     * Delivers errors by the same threading rule as response().
     */
    private fun error(errMsg: String) {
        if (responseInMainThread && context is Main) {
            context.runOnUiThread { onError(errMsg) }
        } else {
            onError(errMsg)
        }
    }

    /**
     * Stores only names in AppVal.cookie_accept_list, and only when urlstr's host is the checked
     * host or one under it. Values are URL-decoded into the "cookie" prefs. Only the first cookie
     * parsed from each header is used, and a later duplicate name overwrites an earlier one.
     */
    protected fun save_cookies_from_server(setcookies: List<String>?) {
        if (setcookies == null || setcookies.isEmpty()) return
        val cookies = HashMap<String, String>()
        for (header in setcookies) {
            val parsed = HttpCookie.parse(header)
            if (parsed.isEmpty()) continue
            val c = parsed[0]
            val ck = c.name
            val cv = c.value
            if (ck != null && cv != null && AppVal.cookie_accept_list.contains(ck) && is_cookie_host()) {
                cookies[ck] = PJTool.urldecode(cv)
            }
        }
        if (cookies.isNotEmpty()) {
            val pref = context.applicationContext.getSharedPreferences("cookie", Context.MODE_PRIVATE)
            val pe = pref.edit()
            for (k in cookies.keys) pe.putString(k, cookies[k])
            pe.apply()
        }
    }

    /** The host whose cookies are kept: lotteryhub.example or one under it. */
    private fun is_cookie_host() = URL(urlstr).host.let { it == "lotteryhub.example" || it.endsWith(".lotteryhub.example") }

    /**
     * Rebuilds the Cookie header from prefs in AppVal.cookie_accept_list order, skipping names
     * with no stored value and URL-encoding values again because they are stored decoded; pairs
     * are joined with ";" and no space, as in "a=1;b=2".
     */
    protected fun get_cookie_string(): String {
        if (!is_cookie_host()) {
            return ""
        }
        val cookie_string_sb = StringBuilder()
        val prefs = context.applicationContext.getSharedPreferences("cookie", Context.MODE_PRIVATE)
        for (ck in AppVal.cookie_accept_list) {
            val cv = prefs.getString(ck, null)
            if (cv != null) {
                if (cookie_string_sb.isNotEmpty()) cookie_string_sb.append(";")
                cookie_string_sb.append(ck).append("=").append(PJTool.urlencode(cv))
            }
        }
        return cookie_string_sb.toString()
    }
}
