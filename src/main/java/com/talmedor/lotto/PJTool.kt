/*
 * Stateless helpers: UTF-8 URL encoding, short age strings in English or Thai units, JSON parsing,
 * and MD5 hex hashing. Each one catches its expected exception and returns an empty string or null
 * instead, so callers must check results. jsonResponse also shows failures in a Toast when it is
 * given a Context.
 */
package com.talmedor.lotto

import android.content.Context
import android.util.Log
import android.widget.Toast

import java.math.BigInteger
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlin.math.abs

import org.json.JSONException
import org.json.JSONObject

object PJTool {
    fun urlencode(txt: String): String {
        return try {
            // An empty result can mean either empty input or an encoding failure.
            URLEncoder.encode(txt, "UTF-8")
        } catch (ex: Exception) {
            ""
        }
    }

    fun urldecode(txt: String): String {
        return try {
            // Malformed escapes such as a lone '%' throw, and the empty string is returned
            // instead.
            URLDecoder.decode(txt, "UTF-8")
        } catch (ex: Exception) {
            ""
        }
    }

    //-- time difference in seconds
    fun timediff(time: Long, now: Long): String {
        // abs makes past and future times read alike. Each cutoff is where the next unit would
        // round to 1: d=50 gives round(50/60)=1, so "1m", while d=3239 still gives "54m".
        val d: Long = abs(now - time)
        if (d < 50) {
            return d.toString() + "s"
        } else if (d < 3240) {
            return Math.round(d / 60.0f).toString() + "m"
        } else if (d < 77760) {
            return Math.round(d / 3600.0f).toString() + "h"
        } else if (d < 2366769) {
            return Math.round(d / 86400.0f).toString() + "D"
        } else if (d < 28401233) {
            // d=2400000 gives round(0.91)=1, so "1M".
            return Math.round(d.toDouble() / 2629744.0).toInt().toString() + "M"
        }
        return Math.round(d.toDouble() / 31556926.0).toInt().toString() + "Y"
    }

    //-- time difference in Unix time
    fun timediff(time: Long): String {
        // now is the current Unix time rounded to whole seconds, so time must be in seconds as
        // well.
        return timediff(time, Math.round(System.currentTimeMillis() / 1000.0).toLong())
    }

    /**
     * Uses the same cutoffs and rounding as timediff, with a space and Thai unit words in place of
     * the letter suffixes.
     */
    fun timediffthai(time: Long, now: Long): String {
        val d = abs(now - time)
        if (d < 50) {
            return d.toString() + " วินาที"
        } else if (d < 3240) {
            return Math.round(d / 60.0f).toString() + " นาที"
        } else if (d < 77760) {
            return Math.round(d / 3600.0f).toString() + " ชั่วโมง"
        } else if (d < 2366769) {
            return Math.round(d / 86400.0f).toString() + " วัน"
        } else if (d < 28401233) {
            return Math.round(d.toDouble() / 2629744.0).toInt().toString() + " เดือน"
        }
        return Math.round(d.toDouble() / 31556926.0).toInt().toString() + " ปี"
    }

    fun json_decode_to_object(json: String): JSONObject? {
        return try {
            JSONObject(json)
        } catch (ex: JSONException) {
            // Any text that is not a JSON object, a top-level array included, yields null.
            null
        }
    }

    fun jsonResponse(c: Context?, response: String, title: String, oktag: Boolean): JSONObject? {
        //-- Response from server is Error Message
        if (oktag && !response.startsWith("ok:")) {
            c?.run { Toast.makeText(c, "$title Error: \n$response", Toast.LENGTH_LONG).show() }
            Log.i("PJTool.jsonResponse", "$title Error: \n$response")
            return null
        }

        //-- Response from server is OK, try to decode JSON data
        return try {
            // substring(3) drops the prefix, so "ok:{"n":1}" parses as {"n":1}.
            JSONObject(if (oktag) response.substring(3) else response)
        } catch (e1: JSONException) {
            c?.run {
                Toast.makeText(
                    c,
                    "$title Communicate Error!\nPlease try again later.\n-- ${e1.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
            Log.w("PJTool.jsonResponse", "$title: Communicate Error -- ${e1.message}")
            null
        }
    }

    fun md5(input: String): String? {
        return try {
            // Create MD5 Hash
            val digest: MessageDigest = MessageDigest.getInstance("MD5")
            digest.update(input.toByteArray())
            val messageDigest: ByteArray = digest.digest()

            // Create Hex String
            val hexString = BigInteger(1, messageDigest).toString(16)

            //-- Left-pad with zeros to 32 hex digits
            var hex = hexString
            // BigInteger drops leading zero digits. A digest starting with byte 0x0f therefore
            // gives 31 hex characters and gets one '0' added.
            while (hex.length < 32) hex = "0$hex"
            hex
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }
}
