/*
 * Drives the bank-details screen against ApiTest's mock server. It checks the load request, the
 * locked state after saved details, editing and saving, the checks made before any request, and
 * server refusals or failures. Answers are queued in the order the screen asks for them: first the
 * details load, then the save.
 */
package com.brisato

import android.os.Vibrator
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText

import java.io.ByteArrayOutputStream
import java.io.PrintStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountDetailActivityTest : ApiTest() {
    /**
     * A single saved record with full bank details and only the first wallet number. It has no
     * branch address, which the save test relies on.
     */
    private val saved = """{"status":true,"msg":"ok","payment_details":[{"ac_holder_name":"Asha",
        "bank_name":"SBI","ac_number":"123456789","ifsc_code":"SBIN0001","paytm_number":"9000000001",
        "google_pay_number":"","phone_pay_number":""}]}"""

    private lateinit var activity: AccountDetailActivity

    private fun open() {
        // setup() runs the activity through create, start and resume. The progress bar going away
        // means the details load has answered.
        activity = Robolectric.buildActivity(AccountDetailActivity::class.java).setup().get()
        waitFor { activity.findViewById<RelativeLayout>(R.id.accountprogressbar).visibility == View.GONE }
    }

    private fun field(id: Int) = activity.findViewById<AppCompatEditText>(id)

    private fun save() {
        activity.findViewById<AppCompatButton>(R.id.savebt).performClick()
        waitFor { activity.findViewById<RelativeLayout>(R.id.accountprogressbar).visibility == View.GONE }
    }

    /**
     * With no snackbar shown, the null text becomes the string "null", so waitFor keeps polling
     * instead of failing.
     */
    private fun snackbar() =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    /**
     * The read-only state: a wallet field disabled, save hidden and the edit control shown.
     */
    private fun locked() = !field(R.id.paytmdetals).isEnabled &&
        activity.findViewById<AppCompatButton>(R.id.savebt).visibility == View.GONE &&
        activity.findViewById<RelativeLayout>(R.id.editbutton).visibility == View.VISIBLE

    @Test
    fun savedDetailsLoadAndLock() {
        answer(saved)
        // Standard output is captured around the load and restored in finally, to check that the
        // account number is never printed.
        val out = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed))
        try { open() } finally { System.setOut(out) }
        assertFalse(printed.toString().contains("123456789"))
        val body = sent("/check_user_upi_number")
        assertEquals("u1", body["unique_token"].asString)
        assertEquals("Prod", body["env_type"].asString)
        assertTrue(body.has("app_key"))
        assertEquals("Asha", field(R.id.accountholdername).text.toString())
        assertEquals("SBIN0001", field(R.id.Ifscdetals).text.toString())
        assertEquals("9000000001", field(R.id.paytmdetals).text.toString())
        assertTrue(locked())
    }

    @Test
    fun editThenSaveSendsDetailsAndLocks() {
        answer(saved)
        answer("""{"status":true,"msg":"Details saved"}""")
        open()
        // Tapping edit unlocks the fields but keeps the loaded values, so the save still carries
        // bank_name SBI.
        activity.findViewById<RelativeLayout>(R.id.editbutton).performClick()
        assertTrue(field(R.id.accountholdername).isEnabled)
        field(R.id.gpaydetals).setText("9000000002")
        save()
        // Requests are taken in arrival order, so the load must be consumed before the save can be
        // read.
        sent("/check_user_upi_number")
        val body = sent("/add_bank_details")
        assertEquals("u1", body["unique_token"].asString)
        assertEquals("SBI", body["bank_name"].asString)
        // The loaded record had no branch address, so an empty string is sent.
        assertEquals("", body["branch_address"].asString)
        assertEquals("9000000002", body["google_pay_number"].asString)
        waitFor { snackbar() == "Details saved" }
        assertTrue(locked())
    }

    @Test
    fun incompleteDetailsAreRefusedBeforeSending() {
        answer("""{"status":false,"msg":"none"}""")
        open()
        // A partial bank entry (holder and bank name only) is refused with a toast and a 200 ms
        // vibration.
        field(R.id.accountholdername).setText("Asha")
        field(R.id.bankname).setText("SBI")
        activity.findViewById<AppCompatButton>(R.id.savebt).performClick()
        assertEquals("Please fill all bank details.", ShadowToast.getTextOfLatestToast())
        assertEquals(200L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)

        // With only the bank name left, the screen gives the other message, which asks for full
        // bank details or a UPI number.
        field(R.id.accountholdername).setText("")
        activity.findViewById<AppCompatButton>(R.id.savebt).performClick()
        assertEquals(
            "Please enter either full bank details or at least one UPI detail.",
            ShadowToast.getTextOfLatestToast()
        )
        // Only the load reached the server; neither refused save sent anything.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun upiOnlySaveRefusedByServerStaysEditable() {
        answer("""{"status":false,"msg":"none"}""")
        answer("""{"status":false,"msg":"Invalid number"}""")
        open()
        field(R.id.phonepedetals).setText("9000000003")
        save()
        sent("/check_user_upi_number")
        assertEquals("9000000003", sent("/add_bank_details")["phone_pay_number"].asString)
        waitFor { snackbar() == "Invalid number" }
        // A save the server refuses keeps the form unlocked for correction.
        assertFalse(locked())
        assertTrue(field(R.id.phonepedetals).isEnabled)
    }

    @Test
    fun emptyDetailsListLeavesTheFormEmptyAndEditable() {
        // A true status with an empty list leaves the form as if nothing was saved.
        answer("""{"status":true,"msg":"ok","payment_details":[]}""")
        open()
        assertEquals("", field(R.id.paytmdetals).text.toString())
        assertFalse(locked())
    }

    @Test
    fun failedLoadToastsAndClearsProgress() {
        // The load fails with the server down; open still returns because the progress bar is
        // hidden on failure.
        disconnect()
        open()
        assertEquals("Unable to Connect to Internet", ShadowToast.getTextOfLatestToast())
    }
}
