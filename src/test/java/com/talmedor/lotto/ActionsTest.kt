/*
 * Drives the user actions of Main under Robolectric: playing draw clips, sharing and rating, the
 * donation picker and the VIP purchase. Results are served from files written through Feed.
 * Billing's paid flags are switched within a test so that both the failing and the succeeding
 * purchase paths run. Alerts, toasts and started intents are read from Robolectric shadows.
 */
package com.talmedor.lotto

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import billing.Billing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    /**
     * Billing's paid flags outlive a test, so both products used here are reset; otherwise a later
     * test would start already paid.
     */
    @After
    fun unpaid() {
        listOf("donate1k", "vip_yearly").forEach { Billing.setPaid(it, false) }
    }

    /**
     * Every result set gets 123456 as its first prize. The helper waits for that text on screen
     * because the draw view loads asynchronously.
     */
    private fun showing(date: String, vararg prizes: Pair<String, String>): Main {
        Feed.putResults(date, "s1" to "123456", *prizes)
        val main = Feed.main()
        main.pastshow(date)
        Feed.waitFor { main.findViewById<TextView>(R.id.s1)?.text.toString() == "123456" }
        return main
    }

    @Test
    fun watchClip() {
        // With both ids present, the clip button plays youtube_pass. The next checks show that
        // youtube_live is used when it is the only id, and that the button is hidden when neither
        // exists.
        val main = showing("2003-01-01", "youtube_pass" to "clip1", "youtube_live" to "live1")
        main.findViewById<View>(R.id.clipbt).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals("clip1", started.getStringExtra("youtube_id"))
        val web = Robolectric.buildActivity(Youtube::class.java, started).setup().get().findViewById<WebView>(R.id.webview)
        assertEquals("https://www.youtube.com/embed/clip1", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)

        val live = showing("2003-01-16", "youtube_live" to "live1")
        live.findViewById<View>(R.id.clipbt).performClick()
        assertEquals("live1", shadowOf(live).nextStartedActivity.getStringExtra("youtube_id"))
        assertEquals(View.GONE, showing("2003-02-01").findViewById<View>(R.id.clipbt).visibility)

        // An empty id makes the player finish at once with an error toast.
        val empty = Robolectric.buildActivity(Youtube::class.java, Intent().putExtra("youtube_id", "")).setup().get()
        assertTrue(empty.isFinishing)
        assertEquals("Invalid Youtube ID", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareAndRate() {
        val main = Feed.main()
        main.findViewById<View>(R.id.sharebt).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        // Sharing goes through a chooser whose wrapped ACTION_SEND carries the share text followed
        // by the store link.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(main.getString(R.string.sharetext__)))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.talmedor.lotto"))

        // Five stars opens the store, while three stars stays in the app and shows a thank-you
        // toast.
        main.findViewById<View>(R.id.rate5bt).performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.endsWith("details?id=com.talmedor.lotto"))
        main.findViewById<View>(R.id.rate3bt).performClick()
        assertEquals("Thank you for rating 3 stars.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun donate() {
        val main = Feed.main()
        main.findViewById<View>(R.id.donatebt).performClick()
        Feed.idle()
        val bt3 = main.findViewById<DonateBT>(R.id.donatebt3)
        val bt5 = main.findViewById<DonateBT>(R.id.donatebt5)
        // The third amount starts selected; clicking another amount moves the mark to it.
        assertEquals(View.VISIBLE, bt3.icon!!.visibility)
        assertEquals(View.GONE, bt5.icon!!.visibility)
        assertEquals("1,000 baht", bt5.title!!.text.toString())
        bt5.performClick()
        assertEquals(View.GONE, bt3.icon!!.visibility)
        assertEquals(View.VISIBLE, bt5.icon!!.visibility)
        val next = main.findViewById<View>(R.id.donatenextbt)
        // The first purchase fails because donate1k is unpaid. After it is marked paid, the same
        // button thanks the user, and isvip stays false because the id lacks the vip_ prefix.
        next.performClick()
        assertEquals(main.getString(R.string.cannot_purchase), Feed.alertText())
        Billing.setPaid("donate1k", true)
        next.performClick()
        assertEquals(main.getString(R.string.thank_you_for_support_us_), Feed.alertText())
        assertFalse(main.isvip)
    }

    @Test
    fun vip() {
        val main = Feed.main()
        main.findViewById<View>(R.id.menubt_vip).performClick()
        Feed.idle()
        val monthly = main.findViewById<Button>(R.id.vip_monthly_bt)
        // The monthly button carries its price on a second line.
        assertEquals("Subscribe to VIP monthly\n49 baht", monthly.text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.notetext2).visibility)
        assertTrue(main.findViewById<TextView>(R.id.notetext).text.startsWith(main.getString(R.string.subscribe_to_vip_for_no_ads)))
        monthly.performClick()
        assertEquals(main.getString(R.string.cannot_purchase), Feed.alertText())
        // A paid yearly subscription switches isvip on at once.
        Billing.setPaid("vip_yearly", true)
        main.findViewById<View>(R.id.vip_yearly_bt).performClick()
        assertEquals(main.getString(R.string.you_can_start_vip_using_this_app_now), Feed.alertText())
        assertTrue(main.isvip)

        main.findViewById<View>(R.id.menubt_main).performClick()
        Feed.idle()
        // Once the user is a VIP, the main screen hides its ad, and the VIP screen hides the buy
        // button and shows the subscribed note.
        assertEquals(View.GONE, main.findViewById<View>(R.id.admob_bottom).visibility)
        main.findViewById<View>(R.id.menubt_vip).performClick()
        Feed.idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.vip_monthly_bt).visibility)
        assertTrue(main.findViewById<TextView>(R.id.notetext).text.startsWith(main.getString(R.string.you_subscripted_to_vip)))
        // A fresh Main also starts as a VIP because onCreate asks Billing about ownership.
        assertTrue(Feed.main().isvip)
    }
}
