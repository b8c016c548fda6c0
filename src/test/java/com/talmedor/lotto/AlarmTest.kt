/*
 * Tests the alarm and notification chain. A FetchAlarm broadcast reads the next draw time,
 * schedules the draw and pre-draw alarms, and logs what it did; the receivers then post
 * notifications through lot_notify. Scheduled alarms and posted notifications are read from
 * Robolectric's AlarmManager and NotificationManager shadows. Alarm times are in milliseconds,
 * while the feed and the preferences keep seconds, hence the factors of 1000.
 */
package com.talmedor.lotto

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.FeedServer

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val pref = app.getSharedPreferences("app", Context.MODE_PRIVATE)
    /**
     * Kept in seconds, to match nextunixtime and lotalerttime.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Finds the last scheduled alarm whose PendingIntent targets the given receiver and returns
     * its trigger time in ms, or null when none is scheduled.
     */
    private fun alarmAt(receiver: Class<*>): Long? = shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms
        .lastOrNull { shadowOf(it.operation).savedIntent.component?.className == receiver.name }?.triggerAtMs

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

    @Test
    fun backgroundFetch() {
        // Three days ahead, 259200 s after now.
        val next = now + 3 * 86400
        Feed.put("data.example/data/app.next.json", """{"nextunixtime":$next}""")
        app.sendBroadcast(Intent(app, FetchAlarm::class.java))
        // the begin alarm is the last thing the fetch sets
        assertTrue(Feed.waitFor { alarmAt(LotBeginAlarm::class.java) != null })
        assertEquals(next * 1000, alarmAt(LotAlarm::class.java))
        // The begin alarm fires 5 hours early: next minus 18000 s, then times 1000.
        assertEquals((next - 5 * 3600) * 1000, alarmAt(LotBeginAlarm::class.java))
        assertEquals(next, pref.getLong("lotalerttime", 0))
        assertTrue(pref.getString("background_fetch_log", "")!!.contains("RUN>FETCH"))

        val requests = FeedServer.LOG.count { it.contains("app.next.json") }
        pref.edit().remove("background_fetch_log").commit()
        // A second fetch while lotalerttime is still ahead logs EXISTS. Once lotalerttime is in
        // the past, the first log line ends with SKIP, and the unchanged request count shows that
        // neither call reached the feed.
        FetchAlarm.fetch(app)
        assertTrue(pref.getString("background_fetch_log", "")!!.contains("RUN>EXISTS"))
        pref.edit().putLong("lotalerttime", now - 60).commit()
        FetchAlarm.fetch(app)
        assertTrue(pref.getString("background_fetch_log", "")!!.lines()[0].endsWith("RUN>SKIP"))
        assertEquals(requests, FeedServer.LOG.count { it.contains("app.next.json") })
    }

    @Test
    fun outOfRangeTimesSetNothing() {
        // A time 61 days out is rejected as too far, and a past time as already over. Neither
        // schedules the draw alarm or stores lotalerttime.
        FetchAlarm.alert_set(app, now + 61L * 86400)
        assertTrue(pref.getString("background_fetch_log", "")!!.contains("NEXT:TOOFAR"))
        FetchAlarm.alert_set(app, now - 10)
        assertTrue(pref.getString("background_fetch_log", "")!!.contains("NEXT:INPAST"))
        assertEquals(null, alarmAt(LotAlarm::class.java))
        assertEquals(0, pref.getLong("lotalerttime", 0))

        // a draw under 5 hours away gets no begin alarm
        FetchAlarm.alert_set(app, now + 3600)
        // A draw one hour out still gets its draw alarm. Its begin alarm would fall 3600 − 18000
        // s, that is 4 hours, in the past.
        assertEquals((now + 3600) * 1000, alarmAt(LotAlarm::class.java))
        assertEquals(null, alarmAt(LotBeginAlarm::class.java))
    }

    @Test
    fun drawNotifications() {
        // Each draw receiver posts its own text, with a tap action that opens Main and the draw
        // icon.
        for ((receiver, text) in listOf(LotAlarm::class.java to R.string.check_lottery_, LotBeginAlarm::class.java to R.string.watch_live_drawing_)) {
            app.sendBroadcast(Intent(app, receiver))
            Feed.idle()
            val n = notifications().last()
            assertEquals(app.getString(text), n.extras.getString(NotificationCompat.EXTRA_TEXT))
            assertEquals(Main::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
            assertEquals(R.drawable.lotto_noti, n.smallIcon.resId)
        }

        // Set for ten minutes ahead; the stored title and message are what LotChangeAlarm later
        // posts.
        FetchAlarm.alert_lotchange_set(app, now + 600, "Draw moved", "The draw moves to the 17th")
        assertEquals((now + 600) * 1000, alarmAt(LotChangeAlarm::class.java))
        app.sendBroadcast(Intent(app, LotChangeAlarm::class.java))
        Feed.idle()
        // single() holds because every draw notice uses the same id, so this one replaced the two
        // before it.
        val n = notifications().single()
        assertEquals("Draw moved", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("The draw moves to the 17th", n.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test
    fun luckyNumbers() {
        // Builds "[10,11,...,18]", nine numbers. Nine numbers give no notification, while adding
        // 19 to make ten does.
        val nine = (10..18).joinToString(",", "[", "]")
        FetchAlarm.topnum_fetch_act(app, JSONObject("""{"date":"2024-01-16","topb2":$nine}"""))
        assertEquals(0, notifications().size)
        FetchAlarm.topnum_fetch_act(app, JSONObject("""{"date":"2024-01-16","topb2":${nine.replace("]", ",19]")}}"""))
        val n = notifications().single()
        // The date is formatted as in engshortdate, and the tap action carries open=topnum for
        // Main.
        assertEquals("Lucky numbers 16 Jan 2024", n.extras.getString(NotificationCompat.EXTRA_TEXT))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(Main::class.java.name, open.component!!.className)
        assertEquals("topnum", open.getStringExtra("open"))
        // The alert time is stored in seconds, so it is at least the test's start.
        assertTrue(pref.getLong("topnum_lastalert", 0) >= now)
    }
}
