package com.brisato.retrofit

/**
 * Holds the key the API server knows this app by.
 */
class AppKeyHolderClass {
    val appKey: String = "YOUR_APP_KEY"
}
