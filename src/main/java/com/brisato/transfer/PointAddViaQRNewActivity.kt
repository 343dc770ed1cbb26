package com.brisato.transfer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.browser.customtabs.CustomTabsIntent

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.brisato.AppDelegate
import com.brisato.R
import com.brisato.retrofit.AppKeyHolderClass
import com.brisato.retrofit.RetrofitClient
import com.brisato.session.MySession

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen holding the amount field, preset buttons and Pay button, and reacting to close deep
 * links.
 */
class PointAddViaQRNewActivity : AppCompatActivity() {
    /**
     * Set in initvalues. Both the Pay listener and retrofitGetAdminDetails read it, so initvalues
     * must run before either can.
     */
    lateinit var session: MySession

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature is requested before any content is set, as requestWindowFeature
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)

        // Set layout
        setContentView(R.layout.activity_addpayment_via_qr_new)

        // Status bar color
        window.statusBarColor = resources.getColor(R.color.back, theme)

        // Initialize views
        initvalues()

        // Set up back button functionality
        findViewById<ImageView>(R.id.userbackbut).setOnClickListener {
            onBackPressed()  // Handle back button click
        }
    }

    /**
     * Wires the preset buttons and the first Pay listener, then starts the admin details request.
     * session is created first because that request reads session_userid.
     */
    private fun initvalues() {
        session = MySession(applicationContext)


        // Each preset button writes a fixed amount and puts the cursor after it. For example,
        // "200" leaves the selection at index 3.
        findViewById<MaterialButton>(R.id.materialButton2).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("200")
            findViewById<TextInputEditText>(R.id.amount_field).setSelection(findViewById<TextInputEditText>(R.id.amount_field).text!!.length);
        }
        findViewById<MaterialButton>(R.id.materialButton3).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("100")
            findViewById<TextInputEditText>(R.id.amount_field).setSelection(findViewById<TextInputEditText>(R.id.amount_field).text!!.length);
        }
        findViewById<MaterialButton>(R.id.materialButton4).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("500")
            findViewById<TextInputEditText>(R.id.amount_field).setSelection(findViewById<TextInputEditText>(R.id.amount_field).text!!.length);
        }
        findViewById<MaterialButton>(R.id.materialButton5).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("5000")
            findViewById<TextInputEditText>(R.id.amount_field).setSelection(findViewById<TextInputEditText>(R.id.amount_field).text!!.length);
        }
        findViewById<MaterialButton>(R.id.materialButton6).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("1000")
            findViewById<TextInputEditText>(R.id.amount_field).setSelection(findViewById<TextInputEditText>(R.id.amount_field).text!!.length);
        }
        findViewById<MaterialButton>(R.id.materialButton7).setOnClickListener {
            findViewById<TextInputEditText>(R.id.amount_field).setText("2000")
            findViewById<TextInputEditText>(R.id.amount_field).setSelection(findViewById<TextInputEditText>(R.id.amount_field).text!!.length);
        }


        findViewById<AppCompatButton>(R.id.pay).setOnClickListener {
            // Only the trimmed length is checked, not the number. "99" (2 characters) shows the
            // toast, while "100" passes on to payment.
            if(findViewById<TextInputEditText>(R.id.amount_field).text.toString().trim().length < 3){
                AppDelegate.showToast(this, "Enter minimum 100 Rupees")
            }else{
                // The web payment uses session_realuserid, while the admin details request sends
                // session_userid as unique_token.
                val userid = session.session_realuserid
                val getpoints = findViewById<TextInputEditText>(R.id.amount_field).text.toString().trim()
                razorpaypayment(userid,getpoints);
            }

        }
        retrofitGetAdminDetails()
    }


    /**
     * If the launch intent already carries data, it is handled as a deep link and no page opens.
     * Otherwise both values are URI-encoded into the query, so a space in userid becomes %20.
     */
    private fun razorpaypayment(userid: String,amount:String) {
        if (intent.data != null) {
            handleDeepLink(intent)
        } else {
            val encodedUserid = Uri.encode(userid)
            val encodedamount = Uri.encode(amount)
            val url = "https://payments.example/pay/RazorpayPayment?redirect_app=true&userid=$encodedUserid&amount=$encodedamount"
            AppDelegate.openCustomWebPage(this, url)
        }
    }


    /**
     * Only scheme myapp with host close acts. finishAffinity closes this activity and those below
     * it in the task that share its affinity. A null intent, null data or any other link does
     * nothing.
     */
    private fun handleDeepLink(intent: Intent?) {
        intent?.data?.let {
            if (it.scheme == "myapp" && it.host == "close") {
                // Finish all activities in the task
                finishAffinity()
            }
        }
    }

    /**
     * The new intent is passed straight to handleDeepLink. setIntent isn't called, so
     * razorpaypayment still reads the original launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * Shows the progress overlay, then posts app_key, env_type "Prod" and unique_token. The
     * response and failure callbacks below hide the overlay again on their paths.
     */
    private fun retrofitGetAdminDetails() {
        myHideShowProgress(true);
        val jsonvalues = JsonObject()
        jsonvalues.addProperty("app_key", AppKeyHolderClass().appKey)
        jsonvalues.addProperty("env_type", "Prod")
        jsonvalues.addProperty("unique_token", session.session_userid)
        val call = RetrofitClient.service.AddpointbankdetailsApi(jsonvalues)
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    // toString gives JSON text, so the quotes are stripped. Both a boolean true
                    // and the string "true" end up as "true". A missing key yields "null", which
                    // goes to the else branch.
                    val status = response.body()?.get("status").toString().replace("\"", "")
                    val msg = response.body()?.get("msg").toString().replace("\"", "")
                    if (status == "true") {
                        val paymentdetailarray = response.body()?.get("bank_details") as? JsonArray
                        // Only the first bank entry is used. With a missing or empty bank_details
                        // Pay keeps opening the web payment. A first element that is not an object
                        // throws here.
                        if (paymentdetailarray == null || paymentdetailarray.isEmpty) {
                            myHideShowProgress(false);
                            return
                        }
                        val itemsjsonobject = paymentdetailarray[0] as JsonObject
                        val ac_holder_name = itemsjsonobject.get("ac_holder_name").toString().replace("\"", "")
                        val account_number = itemsjsonobject.get("account_number").toString().replace("\"", "")
                        val upi_payment_id = itemsjsonobject.get("upi_payment_id").toString().replace("\"", "")
                        val google_upi_payment_id = itemsjsonobject.get("google_upi_payment_id").toString().replace("\"", "")
                        val phonepay_upi_payment_id = itemsjsonobject.get("phonepay_upi_payment_id").toString().replace("\"", "")

                        val activity = this@PointAddViaQRNewActivity
                        // Replaces the listener set in initvalues, so from now on Pay opens
                        // PointAddViaQROneActivity instead of the web page. Taps can't arrive
                        // before this point because the window ignores touches while the overlay
                        // is up.
                        findViewById<AppCompatButton>(R.id.pay).setOnClickListener {
                            if (activity.findViewById<TextInputEditText>(R.id.amount_field).text.toString().trim().length < 3) {
                                AppDelegate.showToast(activity, "Enter minimum 100 Rupees")
                            } else {
                                val intent = Intent(activity, PointAddViaQROneActivity::class.java)
                                intent.putExtra("upiid", phonepay_upi_payment_id)
                                // The amount is read when Pay is tapped, so edits made after the
                                // response arrives are what get sent.
                                intent.putExtra("amount", activity.findViewById<TextInputEditText>(R.id.amount_field).text.toString().trim())
                                intent.putExtra("accountname", ac_holder_name)
                                activity.startActivity(intent)
                            }
                        }
                        myHideShowProgress(false);
                    } else {
                        myHideShowProgress(false);
                    }
                } else {
                    myHideShowProgress(false);
                }
            }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // Any failed call shows this same connection toast, whatever the cause.
                Toast.makeText(applicationContext, "Unable to Connect to Internet", Toast.LENGTH_LONG).show()
                myHideShowProgress(false);
            }
        })
    }

    /**
     * Opens the given URL in a Custom Tab that shows the page title.
     */
    fun openPaymentInCustomTab(paymentUrl: String) {
        val builder = CustomTabsIntent.Builder()
            .setShowTitle(true)  // Show the title bar
        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(this, Uri.parse(paymentUrl))
    }

    /**
     * true shows the overlay and sets FLAG_NOT_TOUCHABLE so the window ignores touches; false
     * hides it and clears the flag. Calls are not counted, so two shows followed by one hide leave
     * it hidden.
     */
    private fun myHideShowProgress(check: Boolean) {
        if (check) {
            findViewById<RelativeLayout>(R.id.progressbarnew).visibility = View.VISIBLE;
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
        } else {
            findViewById<RelativeLayout>(R.id.progressbarnew).visibility = View.GONE;
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
