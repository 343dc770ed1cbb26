/*
 * Shared UI helpers: showing a message as a short toast, and opening a URL in a Custom Tab whose
 * toolbar shows the page title.
 */
package com.brisato

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent

object AppDelegate {
    fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun openCustomWebPage(context: Context, url: String) {
        val customTabsIntent = CustomTabsIntent.Builder().setShowTitle(true).build()
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }
}
