/*
 * Checks tickets end to end: typed in, passed to chklot directly, or scanned through QRscan and
 * returned to Main. putDraw writes a full result set for today's draw, and loaded waits until it
 * is cached, so checks against today read the cache. Other dates are either fetched or seeded into
 * the cache by hand. The expected alert texts pin down both the prize matching and the amount
 * formatting.
 */
package com.talmedor.lotto

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChkLotTest {
    private fun loaded(): Main {
        Feed.putDraw(Feed.today)
        val main = Feed.main()
        // Waits until the pastshow preferences hold "lot" plus today, so later checks take the
        // cached path.
        Feed.waitFor { main.getSharedPreferences("pastshow", Context.MODE_PRIVATE).contains("lot" + Feed.today) }
        return main
    }

    @Test
    fun checkTicket() {
        val main = loaded()
        val field = main.findViewById<EditText>(R.id.chklottext)
        field.setText("654321")
        main.findViewById<View>(R.id.chklotbt).performClick()
        // 654321 matches b3 with 321 and b2 with 21, listed in winlist order; the field is cleared
        // after the check.
        assertEquals("654321 won:\nLast 3 digits prize 4,000 baht\nLast 2 digits prize 2,000 baht", Feed.alertText())
        assertEquals("", field.text.toString())

        field.setText("123456")
        // The keyboard's Go action checks the ticket the same way the button does.
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("123456 won:\n1st prize 6,000,000 baht", Feed.alertText())

        main.chklot("111111", Feed.today, -1, -1)
        assertEquals("111111 does not match any prize.", Feed.alertText())
        main.chklot("12345", Feed.today, -1, -1)
        assertEquals(main.getString(R.string.please_enter_6_numbers_to_check_lottery), Feed.alertText())
    }

    @Test
    fun uncachedDateIsFetchedAndUndrawnSaysSo() {
        val main = Feed.main()
        Feed.putDraw("2001-01-16")
        // 2001-01-16 is not cached, so chklot fetches it, and waitFor lets the request thread
        // answer. 200002 is the second entry of the s2 list.
        main.chklot("200002", "2001-01-16", -1, -1)
        assertTrue(Feed.waitFor { Feed.alertText() == "200002 won:\n2nd prize 200,000 baht" })
        // Results without s1 count as an unfinished draw.
        Feed.putResults("2001-02-01", "b2" to "21")
        main.chklot("654321", "2001-02-01", -1, -1)
        assertTrue(Feed.waitFor { Feed.alertText() == main.getString(R.string.please_check_again_after_all_prizes_drawn_) })
    }

    @Test
    fun matchingRules() {
        val main = Feed.main()
        // Seeding the cache directly keeps these checks off the network, so each alert appears
        // synchronously.
        main.getSharedPreferences("pastshow", Context.MODE_PRIVATE).edit().putString("lot2002-01-01",
            """{"s1":"123456","n1":"123455,123457","s3":"300001,300002","f3":"999,888","b3":"321,777","b2":"21"}""").commit()
        fun check(num: String): String? = main.chklot(num, "2002-01-01", -1, -1).let { Feed.alertText() }
        assertEquals("123457 won:\nSide prizes of the 1st prize 100,000 baht", check("123457"))
        assertEquals("300002 won:\n3rd prize 80,000 baht", check("300002"))
        assertEquals("888000 won:\nFirst 3 digits prize 4,000 baht", check("888000"))
        // 000888 ends in 888, but f3 looks at the first three digits, 000, and b3 does not list
        // 888.
        assertEquals("000888 does not match any prize.", check("000888"))
        assertEquals("000021 won:\nLast 2 digits prize 2,000 baht", check("000021"))
        // 321000 starts with 321, which is only a b3 value, so it wins nothing.
        assertEquals("321000 does not match any prize.", check("321000"))
        assertEquals(main.getString(R.string.please_enter_6_numbers_to_check_lottery), check("12345a"))
    }

    @Test
    fun scanTicket() {
        val main = loaded()
        // With the camera granted and a flash present, qrshow starts the scanner straight away and
        // the torch button is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        main.findViewById<View>(R.id.qrbt).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(QRscan::class.java.name, started.intent.component!!.className)

        val scan = Robolectric.buildActivity(QRscan::class.java, started.intent).setup().get()
        val torch = scan.findViewById<ImageButton>(R.id.torchbt)
        // Each tap toggles the torch, and the alpha goes to 1 and back to 0.7.
        torch.performClick()
        assertEquals(1f, torch.alpha)
        assertNotNull(torch.background)
        torch.performClick()
        assertEquals(0.7f, torch.alpha)
        // The private barcode callback is reached by reflection to feed in a fake scan. The first
        // six-digit run, 654321, is what Main checks.
        val callback = QRscan::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(scan) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result("LOT 22 654321 01", null, null, BarcodeFormat.DATA_MATRIX), null))
        assertTrue(scan.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals("654321 won:\nLast 3 digits prize 4,000 baht\nLast 2 digits prize 2,000 baht", Feed.alertText())

        // Text without six digits in a row gets the unreadable-code alert.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("qrtext", "no ticket 123"))
        assertEquals(main.getString(R.string.cannot_read_this_qrcode_), Feed.alertText())
    }

    @Test
    fun cameraRefusedAndNoFlash() {
        val main = Feed.main()
        main.qrshow()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        // Refusing shows the toast. Robolectric records the permission request as a started
        // activity, and no scanner follows it.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(main.getString(R.string.you_have_not_allow_camera__), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).nextStartedActivity.action)
        assertEquals(null, shadowOf(main).nextStartedActivity)

        // Without the flash feature, the torch button is hidden.
        val scan = Robolectric.buildActivity(QRscan::class.java).setup().get()
        assertEquals(View.GONE, scan.findViewById<View>(R.id.torchbt).visibility)
    }

    @Test
    fun captureActivityStarts() {
        // ZXingCapture must come up without finishing itself.
        val capture = Robolectric.buildActivity(ZXingCapture::class.java).setup().get()
        assertFalse(capture.isFinishing)
    }
}
