/*
 * Plays one video in a WebView by loading the embed page for the youtube_id extra. If that ID is
 * missing or empty, it shows a Toast and finishes instead. The isvip extra is read and only
 * logged.
 */
package com.talmedor.lotto

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class Youtube : AppCompatActivity() {
    var youtube_id: String? = null
    var isvip: Boolean = false
    var webview: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.youtube)
        youtube_id = intent.getStringExtra("youtube_id")
        isvip = intent.getBooleanExtra("isvip", false)
        Log.i("Youtube", "onCreate: YOUTUBE_ID = $youtube_id , ISVIP = $isvip")

        // Catches both an absent extra and an empty string.
        if (youtube_id == null || ((youtube_id?.length ?: 0) <= 0)) {
            Toast.makeText(this, "Invalid Youtube ID", Toast.LENGTH_SHORT).show()
            finish()
            // The return keeps onCreate from touching the WebView after finish.
            return
        }

        webview = findViewById(R.id.webview)
        webview?.settings?.javaScriptEnabled = true
        val youtube_url = "https://www.youtube.com/embed/$youtube_id"
        webview?.loadUrl(youtube_url)
    }
}
