/*
 * Drives the home screen through the mock server. It covers registering a number under each wallet
 * button, the toasts for refused and failed requests, and the buttons that start the bank-details
 * and add-points screens, whose back arrows close them.
 */
package com.brisato

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText

import com.brisato.transfer.PointAddViaQRNewActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : ApiTest() {
    /**
     * Lazy, so the activity is built inside the test, after ApiTest's setup has pointed the client
     * at the server and written the session user.
     */
    private val home by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup().get() }

    private fun register(button: Int, number: String) {
        home.findViewById<AppCompatEditText>(R.id.phonenumber).setText(number)
        home.findViewById<AppCompatButton>(button).performClick()
        // The progress bar is hidden once the callback has run, whether the request succeeded or
        // not.
        waitFor { home.findViewById<RelativeLayout>(R.id.homeprogressbar).visibility == View.GONE }
    }

    private fun shown(id: Int) = home.findViewById<TextView>(id).text.toString()

    @Test
    fun registeredNumberShowsUnderItsWallet() {
        answer("""{"status":true,"msg":"Number registered"}""")
        register(R.id.paytmbt, "9000000001")
        val body = sent("/add_upi_number")
        assertEquals("u1", body["unique_token"].asString)
        // The first wallet button sends upi_type 1, and the number appears only under its own
        // label.
        assertEquals("1", body["upi_type"].asString)
        assertEquals("9000000001", body["number"].asString)
        assertEquals("9000000001", shown(R.id.paytmnumber))
        assertEquals("Number registered", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun googlePayAndPhonePeEachShowUnderTheirOwn() {
        // This answer gives status as the string "true". The number still shows, so both forms
        // count as success.
        answer("""{"status":"true","msg":"ok"}""")
        answer("""{"status":true,"msg":"ok"}""")
        register(R.id.googlepaybt, "9000000002")
        register(R.id.phonepebt, "9000000003")
        // Requests are taken in the order they were sent, so the second wallet's request comes
        // first.
        assertEquals("2", sent("/add_upi_number")["upi_type"].asString)
        assertEquals("3", sent("/add_upi_number")["upi_type"].asString)
        assertEquals("9000000002", shown(R.id.googlepaynumber))
        assertEquals("9000000003", shown(R.id.phonepenumber))
        assertEquals("", shown(R.id.paytmnumber))
    }

    @Test
    fun refusedOrFailedRequestShowsNoNumber() {
        // A false status gives the fixed "Invalid User!" toast, not the server's msg.
        answer("""{"status":false,"msg":"No such user"}""")
        register(R.id.paytmbt, "9000000001")
        assertEquals("Invalid User!", ShadowToast.getTextOfLatestToast())
        // Nothing queued: the server answers 404.
        register(R.id.paytmbt, "9000000001")
        disconnect()
        register(R.id.paytmbt, "9000000001")
        assertEquals("Unable to Connect to Internet", ShadowToast.getTextOfLatestToast())
        // After a refusal, a 404 and a connection failure, the label is still empty.
        assertEquals("", shown(R.id.paytmnumber))
    }

    @Test
    fun buttonsOpenTheOtherScreensAndBackArrowsCloseThem() {
        home.findViewById<AppCompatButton>(R.id.bankdetailsbt).performClick()
        // nextStartedActivity hands back started intents in order, one per call.
        val account = shadowOf(home).nextStartedActivity
        assertEquals(AccountDetailActivity::class.java.name, account.component!!.className)
        home.findViewById<AppCompatButton>(R.id.addpointsbt).performClick()
        val points = shadowOf(home).nextStartedActivity
        assertEquals(PointAddViaQRNewActivity::class.java.name, points.component!!.className)

        // Each screen is built from the intent that home started, then its back arrow must finish
        // it.
        val accountScreen = Robolectric.buildActivity(AccountDetailActivity::class.java, account).setup().get()
        accountScreen.findViewById<ImageView>(R.id.newbackbtn).performClick()
        assertTrue(accountScreen.isFinishing)
        val pointsScreen = Robolectric.buildActivity(PointAddViaQRNewActivity::class.java, points).setup().get()
        pointsScreen.findViewById<ImageView>(R.id.userbackbut).performClick()
        assertTrue(pointsScreen.isFinishing)
    }
}
