/*
 * Base for the screen tests. Each test gets its own MockWebServer, the shared Retrofit client
 * points at it, and a signed-in user u1 with real user id r1 is set up. Tests queue answers, run
 * the screen, then read what was posted.
 */
package com.brisato

import android.os.Looper

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.brisato.retrofit.RetrofitClient

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Points the app at a MockWebServer and signs a user in through the session preferences. */
abstract class ApiTest {
    val server = MockWebServer()

    @Before
    fun startServer() {
        // A request with no answer queued gets a 404 at once.
        (server.dispatcher as QueueDispatcher).setFailFast(true)
        server.start()
        // Setting baseUrl rebuilds the shared service, so screens created afterwards post to this
        // server.
        RetrofitClient.baseUrl = server.url("/").toString()
        // commit writes synchronously, so MySession reads these values when an activity is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).edit()
            .putString("session_userid", "u1").putString("session_realuserid", "r1").commit()
    }

    @After
    fun stopServer() = server.shutdown()

    fun answer(json: String) = server.enqueue(MockResponse().setBody(json))

    /** Later requests find no server and fail. */
    fun disconnect() = server.shutdown()

    fun sent(path: String): JsonObject {
        val request = server.takeRequest()
        assertEquals(path, request.path)
        return JsonParser.parseString(request.body.readUtf8()).asJsonObject
    }

    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 10 ms for up to 10 s, idling the main looper so that posted Retrofit
        // callbacks run. The final check fails with "timed out".
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("timed out", done())
    }
}
