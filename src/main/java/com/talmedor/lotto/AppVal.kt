/*
 * Holds fixed values shared across the app, readable without any setup.
 */
package com.talmedor.lotto

object AppVal {
    /** The cookies of lotteryhub.example that PJAsyncHttpRequest keeps and sends back. */
    val cookie_accept_list = listOf("lh_session")
}
