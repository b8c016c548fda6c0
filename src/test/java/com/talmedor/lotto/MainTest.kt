/*
 * Checks Main's main screen: the draw title and fetch alarm at start-up, how served results fill
 * the prize views and are cached by date in the "pastshow" preferences, the past-draw menu and
 * spinner, the image popup, and Main's date helpers. Feed.putResults and Feed.putDraw write the
 * files the app fetches asynchronously, so assertions on fetched text go through Feed.waitFor,
 * while cached text is read at once. texts() flattens the visible view tree into lines that
 * start() prints.
 */
package com.talmedor.lotto

import android.app.AlarmManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.Calendar
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * Walks depth first in child order. A view that is not VISIBLE hides its whole subtree, and
     * Buttons are included because they are TextViews.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotEmpty() -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** The start: also the README's start command, which prints what the main screen shows. */
    @Test
    fun start() {
        val main = Feed.main()
        val title = main.findViewById<TextView>(R.id.lottitle2)
        // English is the default locale here; dateRules switches to Thai.
        assertEquals("Draw date " + main.localedate(main.curdate), title.text.toString())
        // The wait ends when a toast appears, as a failed fetch shows, or when s1 leaves the
        // waiting text. The outcome is printed, not asserted, so either passes.
        Feed.waitFor { ShadowToast.shownToastCount() > 0 || main.findViewById<TextView>(R.id.s1).text.toString() != main.getString(R.string.wait_for_drawing) }
        println(texts(main.findViewById(R.id.mainbox)).joinToString("\n", "---- main screen ----\n", "\n----"))
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)!!
        // single() fails unless exactly one scheduled alarm targets FetchAlarm, matched through
        // the intent saved in its PendingIntent.
        val alarm = shadowOf(am).scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == FetchAlarm::class.java.name }
        assertEquals(AlarmManager.INTERVAL_HOUR * 7, alarm.intervalMs)
    }

    @Test
    fun drawResults() {
        // Only three fields are served. f3's comma-separated value is expected to show joined by
        // two spaces, and a field left out keeps the waiting text.
        Feed.putResults(Feed.today, "s1" to "123456", "b2" to "21", "f3" to "999,888")
        val main = Feed.main()
        val s1 = main.findViewById<TextView>(R.id.s1)
        assertTrue(Feed.waitFor { s1.text.toString() == "123456" })
        assertEquals("999  888", main.findViewById<TextView>(R.id.f3).text.toString())
        assertEquals(main.getString(R.string.wait_for_drawing), main.findViewById<TextView>(R.id.s5).text.toString())
        // Prize amounts are expected with grouped thousands.
        assertEquals("each prize 6,000,000 baht", main.findViewById<TextView>(R.id.s1prizelabel).text.toString())
        assertEquals("each prize 2,000 baht", main.findViewById<TextView>(R.id.b2prizelabel).text.toString())
        // The result is cached under "lot" plus the draw date.
        val cache = main.getSharedPreferences("pastshow", Context.MODE_PRIVATE).getString("lot" + Feed.today, "")
        assertTrue(cache!!.contains("123456"))

        // the cached result shows without a request, even when the feed has changed
        Feed.putResults(Feed.today, "s1" to "000000")
        val again = Feed.main()
        // This is read at once, with no wait, so a cached date must be shown synchronously.
        assertEquals("123456", again.findViewById<TextView>(R.id.s1).text.toString())
    }

    @Test
    fun incompleteResultsAreNotCachedAndFailedFetchToasts() {
        // Replacing the first four characters keeps today's month and day but moves the year to
        // 1999.
        val date = Feed.today.replaceRange(0, 4, "1999")
        Feed.putResults(date, "b2" to "11")
        val main = Feed.main()
        main.pastshow(date)
        // ?. is used because b2 does not exist until the result view is built; until then the text
        // reads as "null" and the wait goes on.
        assertTrue(Feed.waitFor { main.findViewById<TextView>(R.id.b2)?.text.toString() == "11" })
        assertEquals(main.getString(R.string.wait_for_drawing), main.findViewById<TextView>(R.id.s1).text.toString())
        // With s1 missing, the result is not cached, and the "" default stands for the absent key.
        assertEquals("", main.getSharedPreferences("pastshow", Context.MODE_PRIVATE).getString("lot$date", ""))

        // No file is served for this date, so the fetch fails and the 404 shows as a toast.
        main.pastshow("1998-01-01")
        assertTrue(Feed.waitFor { ShadowToast.getTextOfLatestToast() == "ERROR 404" })

        // going back before the answer comes: the answer is still cached under its own date
        val left = Feed.today.replaceRange(0, 4, "1997")
        Feed.putDraw(left)
        main.pastshow(left)
        // Running pending fragment transactions at once makes both the switch and the return
        // happen before the response can arrive.
        main.supportFragmentManager.executePendingTransactions()
        main.fragment_back_to_main()
        main.supportFragmentManager.executePendingTransactions()
        assertTrue(Feed.waitFor { main.getSharedPreferences("pastshow", Context.MODE_PRIVATE).contains("lot$left") })
    }

    @Test
    fun pastDraws() {
        // Index 3 is the fourth most recent draw date, expected as the fourth menu button and as
        // spinner position 3.
        val past = Main.drawdates(Calendar.getInstance())[3]
        Feed.putDraw(past)
        val main = Feed.main()
        main.findViewById<View>(R.id.menubt_pastlist).performClick()
        Feed.idle()
        val menu = main.findViewById<LinearLayout>(R.id.datemenu)
        assertEquals(24, menu.childCount)
        val bt = menu.getChildAt(3) as Button
        assertEquals(main.localedate(past), bt.text.toString())
        bt.performClick()
        // Feed.putDraw serves a draw whose s1 is 123456.
        assertTrue(Feed.waitFor { main.findViewById<TextView>(R.id.s1)?.text.toString() == "123456" })
        assertEquals("Draw date " + main.localedate(past), main.findViewById<TextView>(R.id.lottitle2).text.toString())
        val spinner = main.findViewById<Spinner>(R.id.date_spinner)
        assertEquals(24, spinner.count)
        assertEquals(3, spinner.selectedItemPosition)

        main.findViewById<View>(R.id.menubt_pastlist).performClick()
        Feed.idle()
        // Picking the first, most recent date goes back to the main fragment instead of showing a
        // past result.
        main.findViewById<LinearLayout>(R.id.datemenu).getChildAt(0).performClick()
        Feed.idle()
        assertTrue(main.f_main!!.isVisible)
    }

    @Test
    fun imagePopup() {
        val main = Feed.main()
        val box = main.findViewById<ConstraintLayout>(R.id.mainbox)
        val popup = PJImgPopup(main, box)
        // With a link, a click on the image opens it, and the popup's background is added to box.
        popup.show("https://lotto.example/img/ad.png", 300, 200, "https://lotto.example/promo")
        assertEquals(View.VISIBLE, popup.img!!.visibility)
        assertTrue(box.indexOfChild(popup.bg) >= 0)
        popup.img!!.performClick()
        // The started activity carries the link as its data.
        assertEquals("https://lotto.example/promo", shadowOf(main).nextStartedActivity.dataString)
        popup.closebt!!.performClick()
        assertEquals(View.GONE, popup.img!!.visibility)
        assertEquals(View.GONE, popup.bg!!.visibility)
        // Shown again without a link, the popup is reused and its close button is visible again.
        popup.show("https://lotto.example/img/ad.png", 300, 200)
        assertEquals(View.VISIBLE, popup.closebt!!.visibility)
        assertTrue(popup.img!!.background is BitmapDrawable)
    }

    @Test
    fun dateRules() {
        // is_ymd accepts only a four-digit year and a two-digit month and day, separated by
        // dashes; an empty string gives false.
        assertTrue(Main.is_ymd("2024-01-16"))
        assertFalse(Main.is_ymd("2024-1-16"))
        assertFalse(Main.is_ymd("16-01-2024"))
        assertFalse(Main.is_ymd(""))
        // Draws fall on the 1st and the 16th: the 16th is itself a draw day, and the 15th maps
        // back to the 1st.
        assertEquals("2024-01-16", Main.drawdates(GregorianCalendar(2024, 0, 16))[0])
        assertEquals("2024-01-01", Main.drawdates(GregorianCalendar(2024, 0, 15))[0])
        // From 1 January the list steps back across the year end, two dates a month, 24 in all,
        // ending at 16 January of the year before.
        val list = Main.drawdates(GregorianCalendar(2024, 0, 1))
        assertEquals(listOf("2024-01-01", "2023-12-16", "2023-12-01"), list.take(3))
        assertEquals(24, list.size)
        assertEquals("2023-01-16", list.last())
        // The Thai short date uses the Buddhist-era year, 2024 + 543 = 2567, shortened to 67; the
        // English one keeps 2024.
        assertEquals("16 ม.ค. 67", Main.thaishortdate("2024-01-16"))
        assertEquals("16 Jan 2024", Main.engshortdate("2024-01-16"))
        val main = Feed.main()
        assertEquals("16 January 2024", main.localedate("2024-01-16"))
        // The date is read from a Main made after the switch to th, which is expected to spell the
        // month in Thai and give the year as 2567.
        RuntimeEnvironment.setQualifiers("th")
        assertEquals("16 มกราคม 2567", Feed.main().localedate("2024-01-16"))
    }
}
