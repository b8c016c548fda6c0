/*
 * Serves app-lotstat.json.php from Feed's file tree, opens the statistics screen through open(),
 * and asserts on the three text views that the screen fills: otext from olist, wtext from wlist
 * and alltext from list. The tests also check the red error text and the ad boxes for unpaid and
 * paid users. open() builds a fresh Main each time, so a test that changes the served file calls
 * it again to load the change.
 */
package com.talmedor.lotto

import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import billing.Billing
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LotstatTest {
    /**
     * The path is host plus path under Feed.root, the same layout FeedServer serves and
     * errorsShowInRed deletes from.
     */
    private val stat = "lotto.example/app-lotstat.json.php"

    private fun open(): Main {
        val main = Feed.main()
        main.findViewById<View>(R.id.menubt_lotstat).performClick()
        Feed.idle()
        return main
    }

    /**
     * This returns the CharSequence itself, not a String, so errorsShowInRed can read its spans.
     */
    private fun text(main: Main, id: Int) = main.findViewById<TextView>(id).text

    @Test
    fun statistics() {
        // From olist b2 the test expects three most-drawn numbers in order, then only the first
        // five of the seven least-drawn numbers with nonzero counts, and finally 00, whose count
        // is 0, on the last line.
        Feed.put(stat, """{"okey":"m12d16","wkey":"wd3",
            "olist":{"b2":{"f":[["21",9],["34",7],["56",5]],"n":[["01",2],["02",1],["03",1],["04",1],["05",1],["06",1],["07",1],["00",0]]}},
            "wlist":{"b2":{"f":[["11",4]]},"b3":{"f":[["123",3]]}},
            "list":{"count":480,"b2":{"f":[["99",40]]},"b3":{"n":[["000",0]]}}}""")
        val main = open()
        // The data arrives asynchronously, so the test waits for the heading instead of reading it
        // at once.
        assertTrue(Feed.waitFor { text(main, R.id.otext).startsWith("สถิติหวยที่เคยออกในงวดวันที่ 16 ธันวาคม") })
        val o = text(main, R.id.otext).toString()
        assertTrue(o.contains("เลขที่ออกบ่อยที่สุด  21  34  56\n"))
        assertTrue(o.contains("เลขที่ออกน้อยที่สุด  01  02  03  04  05\n"))
        assertTrue(o.endsWith("เลขที่ไม่เคยออกเลย  00"))
        assertTrue(text(main, R.id.wtext).startsWith("สถิติหวยที่เคยออกในวันพุธ\nเลขที่ออกบ่อยที่สุด  11"))
        // A count of 480 matches the 20 in the expected heading, at the 24 draws a year that
        // Main.drawdates lists.
        assertTrue(text(main, R.id.alltext).startsWith("สถิติหวยรวม 20 ปีที่ผ่านมา"))

        val b2 = main.findViewById<Button>(R.id.b2_bt)
        val b3 = main.findViewById<Button>(R.id.b3_bt)
        // olist has no b3 entry, so otext falls back to its no-data text, while wtext and alltext
        // switch to their b3 lists.
        b3.performClick()
        assertEquals("ไม่พบข้อมูลรายงวด", text(main, R.id.otext).toString())
        assertTrue(text(main, R.id.wtext).endsWith("  123"))
        assertTrue(text(main, R.id.alltext).endsWith("เลขที่ไม่เคยออกเลย  000"))
        // The selected button turns white, and the one selected before it goes back to the text2
        // colour.
        assertEquals(Color.WHITE, b3.currentTextColor)
        assertEquals(main.getColor(R.color.text2), b2.currentTextColor)
        // list has no s1_3 entry, so alltext shows its own no-data text.
        main.findViewById<View>(R.id.s1_3_bt).performClick()
        assertEquals("ไม่พบข้อมูลสถิติหวย", text(main, R.id.alltext).toString())
    }

    @Test
    fun errorsShowInRed() {
        // An HTML body cannot be parsed as JSON.
        Feed.put(stat, "<html>down</html>")
        var main = open()
        assertTrue(Feed.waitFor { text(main, R.id.otext).toString() == "CANNOT PARSE DATA!" })
        // single() also asserts that exactly one colour span covers the text.
        val span = (text(main, R.id.otext) as Spanned).let { it.getSpans(0, it.length, ForegroundColorSpan::class.java).single() }
        assertEquals(0xffdd0000.toInt(), span.foregroundColor)
        // On failure, wtext is left empty rather than given an error of its own.
        assertEquals("", text(main, R.id.wtext).toString())

        // Deleting the served file makes FeedServer answer 404, which shows as ERROR 404.
        java.io.File(Feed.root, stat).delete()
        main = open()
        assertTrue(Feed.waitFor { text(main, R.id.otext).toString() == "ERROR 404" })
    }

    @Test
    fun ads() {
        var main = open()
        // Every load through the AdView stub reports no fill, and the test expects the banner to
        // be placed in the box while the box stays hidden.
        val top = main.findViewById<LinearLayout>(R.id.admobtopbox)
        assertTrue(top.getChildAt(0) is AdView)
        assertEquals(View.GONE, top.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.admobmrbox).visibility)
        // The bottom banner is expected to be visible on the main screen even with no fill.
        main.findViewById<View>(R.id.menubt_main).performClick()
        Feed.idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.admob_bottom).visibility)

        // Billing keeps its paid set in a static field, so the finally block resets it to keep
        // later tests unpaid.
        Billing.setPaid("vip_monthly", true)
        try {
            main = open()
            assertEquals(View.GONE, main.findViewById<View>(R.id.admobtopbox).visibility)
            // A paid user gets no ad view in this box at all, not just a hidden one.
            assertEquals(0, main.findViewById<LinearLayout>(R.id.admobmrbox).childCount)
            assertFalse(main.findViewById<View>(R.id.admobmrbox).isShown)
        } finally {
            Billing.setPaid("vip_monthly", false)
        }
    }
}
