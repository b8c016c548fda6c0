/*
 * Shared fixture for the Robolectric tests. It starts the local feed server on first use and
 * writes response files under root, laid out as host followed by path, which the server then
 * returns. Helpers open Main, pump the main looper and read the latest alert.
 */
package com.talmedor.lotto

import android.app.AlertDialog
import android.os.Looper
import java.io.File
import java.net.BindException
import java.util.Calendar
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.FeedServer

/** Starts the feed server stand-in once and writes the files that the tests serve from it. */
object Feed {
    /**
     * System.getProperty gives null when feed.root is unset, and File then throws, so the property
     * must be set.
     */
    val root = File(System.getProperty("feed.root"))

    init {
        try {
            FeedServer.start(root, File(System.getProperty("feed.keystore")))
        } catch (e: BindException) {
            // already serving root for an earlier sandbox of this JVM
        }
    }

    /**
     * The newest draw date on or before today, computed the same way as Main.curdate.
     */
    val today: String = Main.drawdates(Calendar.getInstance())[0]

    fun put(hostpath: String, body: String) {
        // Creates any missing directories first, so any host/path can be written.
        File(root, hostpath).apply { parentFile.mkdirs(); writeText(body) }
    }

    /**
     * A later pair with the same key replaces an earlier one, because toMap keeps the last value.
     */
    fun putResults(date: String, vararg prizes: Pair<String, String>) =
        put("lotto-feed.example/data/$date.json", JSONObject(prizes.toMap()).toString())

    /** A complete draw: 123456 wins s1, 654321 wins b3 (321) and b2 (21). */
    fun putDraw(date: String) = putResults(date, "s1" to "123456", "n1" to "123455,123457",
        "s2" to "200001,200002", "s3" to "300001", "s4" to "400001", "s5" to "500001",
        "f3" to "999,888", "b3" to "321,777", "b2" to "21", "youtube_pass" to "clip1")

    fun main(): Main = Robolectric.buildActivity(Main::class.java).setup().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until cond holds, while the request threads answer. */
    fun waitFor(cond: () -> Boolean): Boolean {
        // Tries at most 400 rounds of 25 ms, about 10 s, before returning false.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(25)
        }
        return false
    }

    /**
     * Returns null when no alert has been shown yet.
     */
    fun alertText(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it as AlertDialog).message?.toString() }
}
