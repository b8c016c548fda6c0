/*
 * Uses the library's CaptureActivity unchanged, under this package's own class name.
 */
package com.talmedor.lotto

import com.journeyapps.barcodescanner.CaptureActivity

class ZXingCapture : CaptureActivity()
