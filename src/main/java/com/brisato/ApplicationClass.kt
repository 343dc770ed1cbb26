package com.brisato

/**
 * Top-level constant, visible to every file in package com.brisato.
 */
val ONESIGNAL_APP_ID: String = "YOUR_ONESIGNAL_APP_ID"
