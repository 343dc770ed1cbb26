package com.brisato.session

import android.content.Context

/**
 * The signed-in user, read from the "session" preferences, which sign-in (not part of this
 * program) writes. Each value is empty when unset.
 */
class MySession(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    val session_userid: String = prefs.getString("session_userid", "")!!
    val session_realuserid: String = prefs.getString("session_realuserid", "")!!
}
