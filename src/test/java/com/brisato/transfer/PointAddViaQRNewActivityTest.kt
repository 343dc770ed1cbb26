/*
 * Drives the add-points screen. On start it posts the user to add_point_bank_details. Pay refuses
 * amounts under 100; above that it shows a QR screen for the admin's UPI id when admin details are
 * served, and otherwise opens a web payment page. The tests also check the preset amount buttons
 * and the close link that ends the screen.
 */
package com.brisato.transfer

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.brisato.ApiTest
import com.brisato.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PointAddViaQRNewActivityTest : ApiTest() {
    /**
     * The close link, which the manifest routes to this screen as a browsable link.
     */
    private val closeLink = Intent(Intent.ACTION_VIEW, Uri.parse("myapp://close"))

    /**
     * The wait ends once the admin-details load has answered or failed. A test with nothing queued
     * gets a 404 and so the web path.
     */
    private fun open(intent: Intent? = null): PointAddViaQRNewActivity {
        val activity = Robolectric.buildActivity(PointAddViaQRNewActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<RelativeLayout>(R.id.progressbarnew).visibility == View.GONE }
        return activity
    }

    private fun PointAddViaQRNewActivity.pay(amount: String) {
        findViewById<TextInputEditText>(R.id.amount_field).setText(amount)
        findViewById<AppCompatButton>(R.id.pay).performClick()
    }

    @Test
    fun presetButtonsFillTheAmount() {
        val activity = open()
        val amount = activity.findViewById<TextInputEditText>(R.id.amount_field)
        val presets = mapOf(
            R.id.materialButton2 to "200", R.id.materialButton3 to "100", R.id.materialButton4 to "500",
            R.id.materialButton5 to "5000", R.id.materialButton6 to "1000", R.id.materialButton7 to "2000"
        )
        // Each preset replaces the amount and puts the cursor at its end; for example, 5000 leaves
        // selectionStart at 4.
        for ((button, value) in presets) {
            activity.findViewById<MaterialButton>(button).performClick()
            assertEquals(value, amount.text.toString())
            assertEquals(value.length, amount.selectionStart)
        }
    }

    @Test
    fun payOpensTheWebPaymentPageWhenNoAdminDetails() {
        answer("""{"status":false,"msg":"none"}""")
        val activity = open()
        val body = sent("/add_point_bank_details")
        assertEquals("u1", body["unique_token"].asString)
        // 99 is under the 100 minimum: a toast is shown and no activity starts.
        activity.pay("99")
        assertEquals("Enter minimum 100 Rupees", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.pay("500")
        // 500 opens the web payment page as a view intent that carries the real user id r1 and the
        // amount.
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(
            "https://payments.example/pay/RazorpayPayment?redirect_app=true&userid=r1&amount=500",
            tab.dataString
        )
    }

    @Test
    fun emptyAdminDetailsKeepTheWebPayment() {
        // A true status with an empty admin list still takes the web path.
        answer("""{"status":true,"msg":"ok","bank_details":[]}""")
        val activity = open()
        activity.pay("500")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun closeLinkReachesTheScreenAndFinishesIt() {
        // The link, sent with the browsable category as a browser would send it, must resolve to
        // this screen in single-task mode. That way it reaches the running instance rather than a
        // new one.
        val resolved = RuntimeEnvironment.getApplication().packageManager
            .resolveActivity(Intent(closeLink).addCategory(Intent.CATEGORY_BROWSABLE), PackageManager.MATCH_DEFAULT_ONLY)
        assertEquals(PointAddViaQRNewActivity::class.java.name, resolved!!.activityInfo.name)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, resolved.activityInfo.launchMode)

        val running = Robolectric.buildActivity(PointAddViaQRNewActivity::class.java).setup()
        assertFalse(running.get().isFinishing)
        // Delivered to a running screen through onNewIntent, the link finishes it.
        running.newIntent(closeLink)
        assertTrue(running.get().isFinishing)

        // When started fresh by the link, the screen stays open until pay is tapped, and only then
        // finishes.
        val launched = Robolectric.buildActivity(PointAddViaQRNewActivity::class.java, closeLink).setup().get()
        assertFalse(launched.isFinishing)
        launched.pay("500")
        assertTrue(launched.isFinishing)
    }

    @Test
    fun payShowsTheAdminUpiQrWhenAdminDetailsAreServed() {
        answer("""{"status":true,"msg":"ok","bank_details":[{"ac_holder_name":"Admin One",
            "account_number":"111","upi_payment_id":"a@upi","google_upi_payment_id":"a@okaxis",
            "phonepay_upi_payment_id":"a@ybl"}]}""")
        val activity = open()
        activity.pay("50")
        assertEquals("Enter minimum 100 Rupees", ShadowToast.getTextOfLatestToast())
        activity.pay("500")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PointAddViaQROneActivity::class.java.name, intent.component!!.className)
        // Of the three admin ids served, the one from phonepay_upi_payment_id is passed on.
        assertEquals("a@ybl", intent.getStringExtra("upiid"))

        // The QR screen is built from the very intent that pay started.
        val qrScreen = Robolectric.buildActivity(PointAddViaQROneActivity::class.java, intent).setup().get()
        assertEquals("Admin One", qrScreen.findViewById<TextView>(R.id.accountname).text.toString())
        assertEquals("500", qrScreen.findViewById<TextView>(R.id.amount).text.toString())
        val bitmap = (qrScreen.findViewById<ImageView>(R.id.qrcode).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Decoding the pixels with the zxing reader checks the QR round trip and the
        // percent-encoding of each parameter.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(
            "upi://pay?pa=a%40ybl&pn=Admin%20One&am=500&cu=INR",
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        )
    }

    @Test
    fun openPaymentInCustomTabOpensTheUrl() {
        val activity = open()
        // Called directly, it starts a view intent for the given URL.
        activity.openPaymentInCustomTab("https://payments.example/pay/x")
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://payments.example/pay/x", tab.dataString)
    }
}
