/*
 * Holds the regular and bold typefaces that Main.onCreate sets before setContentView.
 */
package com.talmedor.lotto

import android.graphics.Typeface

/** The app's fonts, loaded by Main at start. */
object AppStyle {
    lateinit var font: Typeface
    lateinit var font_bold: Typeface
}
