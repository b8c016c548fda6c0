/*
 * Drives PJAsyncHttpRequest against the local FeedServer and checks the PJTool string, time, JSON
 * and hash helpers. Every request is built by request(), whose callbacks write "ok:" or "error:"
 * plus the payload into the shared answer field. sendAndWait() clears that field, sends, and then
 * waits until a callback fills it. Files written with Feed.put are what the server answers, and
 * FeedServer.LOG shows the method, path, Cookie header and body that a request really sent.
 */
package com.talmedor.lotto

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.FeedServer

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val main = Feed.main()
    /**
     * Only the callbacks in request() set this; null means no callback has run since the last
     * reset.
     */
    private var answer: String? = null
    /**
     * Only the success callback records this, so it keeps its last value after an error.
     */
    private var onMainThread = false

    private fun request(url: String, method: PJAsyncHttpRequest.Method = PJAsyncHttpRequest.Method.GET, cookies: Boolean = false) =
        PJAsyncHttpRequest(main, url, method, { answer = "ok:$it"; onMainThread = Looper.myLooper() == Looper.getMainLooper() },
            { answer = "error:$it" }).apply { cookie_enable = cookies }

    private fun sendAndWait(r: PJAsyncHttpRequest, body: Map<String, String>? = null): String? {
        // Cleared first so that a callback from an earlier request cannot end the wait at once.
        answer = null
        if (body == null) r.send() else r.send(body)
        Feed.waitFor { answer != null }
        return answer
    }

    @Test
    fun getPostAndErrors() {
        Feed.put("lotto.example/hello.txt", "hello")
        // The server ignores the query string, so ?x=1 still finds hello.txt.
        assertEquals("ok:hello", sendAndWait(request("https://lotto.example/hello.txt?x=1")))
        assertTrue(onMainThread)
        assertEquals("error:ERROR 404", sendAndWait(request("https://lotto.example/missing.txt")))
        // There is no wait here: answer is read right after send(), so an unsupported scheme must
        // be rejected before send() returns.
        answer = null
        request("ftp://lotto.example/hello.txt").send()
        assertEquals("error:Invalid URL!", answer)

        // Form values are URL-encoded and joined with &: "1 2" becomes 1+2 and "x&y" becomes
        // x%26y, as the log line checked next shows.
        assertEquals("ok:hello", sendAndWait(request("https://lotto.example/hello.txt", PJAsyncHttpRequest.Method.POST), mapOf("a" to "1 2", "b" to "x&y")))
        assertTrue(FeedServer.LOG.last().startsWith("POST lotto.example/hello.txt cookie=null body=a=1+2&b=x%26y"))
        assertEquals("", PJAsyncHttpRequest.mk_postdata_string(emptyMap()))
    }

    @Test
    fun cookies() {
        Feed.put("lotteryhub.example/api.json", "{}")
        Feed.put("lotto.example/hello.txt", "hello")
        // Because of the unrelated "other" entry, the later header check also proves that only
        // lh_session is sent.
        val prefs = main.getSharedPreferences("cookie", Context.MODE_PRIVATE)
        prefs.edit().putString("other", "x").commit()
        // With cookies off, the server still sets lh_session, but nothing may be stored.
        sendAndWait(request("https://lotteryhub.example/api.json"))
        assertNull(prefs.getString("lh_session", null))

        // With cookies on, the value is stored under the cookie's name without its Path attribute,
        // since it must come back exactly as lh_session=<value>.
        sendAndWait(request("https://lotteryhub.example/api.json", cookies = true))
        val session = prefs.getString("lh_session", null)!!
        // The client now sends the cookie, and the server, seeing lh_session=, sets no new one.
        sendAndWait(request("https://lotteryhub.example/api.json", cookies = true))
        assertTrue(FeedServer.LOG.last().contains(" cookie=lh_session=$session body="))
        // Cookies stay with lotteryhub.example: another host gets none, even when that host name
        // is in its query string.
        sendAndWait(request("https://lotto.example/hello.txt", cookies = true))
        assertTrue(FeedServer.LOG.last().contains(" cookie=null "))
        sendAndWait(request("https://lotto.example/hello.txt?from=lotteryhub.example", cookies = true))
        assertTrue(FeedServer.LOG.last().contains(" cookie=null "))
    }

    @Test
    fun stringHelpers() {
        // A space becomes +, & becomes %26, and a non-ASCII character becomes its percent-encoded
        // UTF-8 bytes.
        assertEquals("a+b%26c%E0%B8%81", PJTool.urlencode("a b&cก"))
        assertEquals("a b&cก", PJTool.urldecode("a+b%26c%E0%B8%81"))
        // A malformed escape gives an empty string rather than an exception.
        assertEquals("", PJTool.urldecode("%zz"))
        // The pairs pin each unit boundary: from minutes up, the next unit starts at nine tenths
        // of it (3240 s is 0.9 h, so 1h; 77760 s is 0.9 day, so 1D), values below a boundary round
        // (3239 s is 53.98 min, so 54m), and seconds turn to minutes at 50.
        val edges = listOf(49L to "49s", 50L to "1m", 3239L to "54m", 3240L to "1h", 77759L to "22h", 77760L to "1D",
            2366768L to "27D", 2366769L to "1M", 28401232L to "11M", 28401233L to "1Y")
        for ((d, s) in edges) assertEquals(s, PJTool.timediff(1000, 1000 + d))
        // The order of the times does not matter: 1000 and 1090 are 90 s apart, which is 1.5
        // minutes and rounds up to 2m.
        assertEquals("2m", PJTool.timediff(1090, 1000))
        // The one-argument form measures up to now; both results are accepted in case a second
        // ticks over.
        assertTrue(PJTool.timediff(System.currentTimeMillis() / 1000 - 5) in setOf("5s", "6s"))
        assertEquals("1 ชั่วโมง", PJTool.timediffthai(0, 3240))
        assertEquals("49 วินาที", PJTool.timediffthai(49, 0))
        assertEquals(1, PJTool.json_decode_to_object("""{"a":1}""")!!.getInt("a"))
        assertNull(PJTool.json_decode_to_object("nope"))
        // With true, the text must start with ok:; without that prefix, or with unparsable JSON
        // after it, the result is null. With false, the text is parsed as it stands.
        assertEquals(2, PJTool.jsonResponse(null, """ok:{"b":2}""", "t", true)!!.getInt("b"))
        assertNull(PJTool.jsonResponse(null, """{"b":2}""", "t", true))
        assertNull(PJTool.jsonResponse(null, "ok:broken", "t", true))
        assertEquals(2, PJTool.jsonResponse(null, """{"b":2}""", "t", false)!!.getInt("b"))
        // The first value is the standard MD5 of the empty string; hashes come back as lower-case
        // hex.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", PJTool.md5(""))
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", PJTool.md5("363"))
    }
}
