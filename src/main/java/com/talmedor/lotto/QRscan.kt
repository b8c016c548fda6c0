/*
 * Camera activity that decodes one barcode, limited to DATA_MATRIX, and returns its text to the
 * caller as the "qrtext" extra with RESULT_OK before finishing. onCreate configures the
 * BarcodeView and starts single decoding. onResume and onPause start and stop the camera, and
 * onPause switches the torch off first. A torch button toggles the flash and its own look, and is
 * hidden on devices without a flash.
 */
package com.talmedor.lotto

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoderFactory
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.camera.CameraSettings

class QRscan : AppCompatActivity() {
    var barcodeView: BarcodeView? = null
    var torchbt: ImageButton? = null
    /**
     * Set once in onCreate; every torch action checks it.
     */
    var has_flash_light = false
    var flash_light_on = false

    // Scan result callback
    private val callback: BarcodeCallback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            // Only a result with text ends the activity; the caller reads that text from the
            // result Intent.
            if (result.text != null) {
                val intent = Intent()
                intent.putExtra("qrtext", result.text)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //-- Get FlashLightState
        has_flash_light = applicationContext.packageManager.hasSystemFeature(
            PackageManager.FEATURE_CAMERA_FLASH
        )

        //-- Create view
        setContentView(layoutInflater.inflate(R.layout.qrscan, null, false))
        barcodeView = findViewById(R.id.barcodeView)
        torchbt = findViewById(R.id.torchbt)
        // Only DATA_MATRIX codes are decoded; other formats are not reported.
        val formats = listOf(BarcodeFormat.DATA_MATRIX)
        val factory: DecoderFactory = DefaultDecoderFactory(formats)
        barcodeView?.run {
            setDecoderFactory(factory)
        }

        //-- Enable continuous autofocus
        val settings = CameraSettings()
        settings.isContinuousFocusEnabled = true
        barcodeView?.run {
            setCameraSettings(settings)
        }

        //-- Begin single barcode detection
        barcodeView?.decodeSingle(callback)

        //-- Set action of flash light button
        if (has_flash_light) {
            torchbt?.run {
                setOnClickListener { switch_flash_light() }
            }
        } else {
            torchbt?.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        barcodeView!!.resume()
        super.onResume()
    }

    override fun onPause() {
        // Switching off first keeps flash_light_on and the button look in step with the camera,
        // which pause closes.
        if (flash_light_on) switch_flash_light()
        barcodeView!!.pause()
        super.onPause()
    }

    private fun switch_flash_light() {
        // Also guards calls on devices without a flash.
        if (!has_flash_light) return

        //-- Set new state
        flash_light_on = !flash_light_on

        //-- Set flash-light
        barcodeView!!.setTorch(flash_light_on)

        //-- Change button status
        if (flash_light_on) {
            // Full opacity and a background mark the torch as on. Alpha 0.7 and resource 0, which
            // clears the background, mark it as off.
            torchbt!!.alpha = 1f
            torchbt!!.setBackgroundResource(R.drawable.torchbtbg)
        } else {
            torchbt!!.alpha = 0.7f
            torchbt!!.setBackgroundResource(0)
        }
    }
}
