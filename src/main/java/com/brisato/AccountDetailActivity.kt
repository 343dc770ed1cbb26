/*
 * Shows, edits and saves a user's bank account and UPI payout details. On create it requests the
 * saved record keyed by the session user id and fills the seven text fields, locking them through
 * inactive() when enough is already stored; the edit button calls active() to unlock them and
 * reveal the save button. Saving validates the fields, posts them with saveaccountdetails() and
 * locks the form again on a true status. Each network call shows an overlay and blocks window
 * touches through myHideShowProgress(true), and every callback path clears it again.
 */
package com.brisato

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.brisato.retrofit.AppKeyHolderClass
import com.brisato.retrofit.RetrofitClient
import com.brisato.session.MySession

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountDetailActivity : AppCompatActivity() {

    /**
     * Built in onCreate before UserBankDetails() runs, because both request builders read
     * session_userid from it and send it as unique_token.
     */
    lateinit var session: MySession
    lateinit var appkey: AppKeyHolderClass
    override fun onCreate(savedInstanceState: Bundle?) {
        // The title feature has to be requested before setContentView installs the layout; the
        // action bar is also hidden in case the theme supplies one.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_details)


        session = MySession(this)

        val newBackBtn = findViewById<ImageView>(R.id.newbackbtn)

        newBackBtn.setOnClickListener {
            onBackPressed()
            finish()
        }
        // Starts loading saved details at once; the click listeners below are attached before the
        // asynchronous response arrives, and touches stay blocked meanwhile by the progress
        // overlay.
        UserBankDetails()

        val savebt = findViewById<AppCompatButton>(R.id.savebt)

        // Fields are read from the views at click time, so the edits made after active() unlocked
        // them are what gets sent.
        savebt.setOnClickListener {
            val accountnameN = findViewById<AppCompatEditText>(R.id.accountholdername).text.toString()
            val banknameN = findViewById<AppCompatEditText>(R.id.bankname).text.toString()
            val accountno = findViewById<AppCompatEditText>(R.id.acnumber).text.toString()
            val ifsc = findViewById<AppCompatEditText>(R.id.Ifscdetals).text.toString()
            val phonepeno = findViewById<AppCompatEditText>(R.id.phonepedetals).text.toString()
            val googleno = findViewById<AppCompatEditText>(R.id.gpaydetals).text.toString()
            val paytmno = findViewById<AppCompatEditText>(R.id.paytmdetals).text.toString()


            // Validation logic
            if (accountnameN.isNotEmpty()) {
                // Account holder name is not empty, check if other bank details are also not empty
                if (banknameN.isNotEmpty() && accountno.isNotEmpty() && ifsc.isNotEmpty()) {
                    // All bank details are not empty, proceed to save
                    saveaccountdetails(
                        banknameN,
                        accountnameN,
                        accountno,
                        ifsc,
                        phonepeno,
                        googleno,
                        paytmno
                    )
                } else {
                    // Bank details are incomplete, notify user
                    Toast.makeText(
                        this@AccountDetailActivity,
                        "Please fill all bank details.",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Only this incomplete-bank branch vibrates; the missing-UPI branch below just
                    // shows its toast.
                    vibrate()
                }
            } else {
                // With no holder name the bank fields are not checked at all: bank name, account
                // and IFSC all blank with only a PhonePe number filled still saves, sending the
                // blank bank fields along.
                if (phonepeno.isEmpty() && googleno.isEmpty() && paytmno.isEmpty()) {
                    // Account holder name is empty and all UPI details are also empty, notify user
                    Toast.makeText(
                        this@AccountDetailActivity,
                        "Please enter either full bank details or at least one UPI detail.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Account holder name is empty, but at least one UPI detail is filled, proceed to save
                    saveaccountdetails(
                        banknameN,
                        accountnameN,
                        accountno,
                        ifsc,
                        phonepeno,
                        googleno,
                        paytmno
                    )
                }
            }

        }



        // The edit button is the only way back to an editable form after inactive() has locked it;
        // active() hides this button again.
        val editbtn = findViewById<RelativeLayout>(R.id.editbutton)
        editbtn.setOnClickListener {
            active()
        }


    }

    /**
     * Unlocks all seven fields and swaps the save button in for the edit button; inactive() below
     * reverses this, except that it leaves focusability alone.
     */
    private fun active() {
        findViewById<AppCompatEditText>(R.id.accountholdername).isEnabled = true
        findViewById<AppCompatEditText>(R.id.accountholdername).isFocusable = true
        findViewById<AppCompatEditText>(R.id.bankname).isEnabled = true
        findViewById<AppCompatEditText>(R.id.acnumber).isEnabled = true
        findViewById<AppCompatEditText>(R.id.Ifscdetals).isEnabled = true
        findViewById<AppCompatEditText>(R.id.phonepedetals).isEnabled = true
        findViewById<AppCompatEditText>(R.id.gpaydetals).isEnabled = true
        findViewById<AppCompatEditText>(R.id.paytmdetals).isEnabled = true

        findViewById<AppCompatButton>(R.id.savebt).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.editbutton).visibility = View.GONE

    }

    private fun inactive() {
        findViewById<AppCompatEditText>(R.id.accountholdername).isEnabled = false
        findViewById<AppCompatEditText>(R.id.bankname).isEnabled = false
        findViewById<AppCompatEditText>(R.id.acnumber).isEnabled = false
        findViewById<AppCompatEditText>(R.id.Ifscdetals).isEnabled = false
        findViewById<AppCompatEditText>(R.id.phonepedetals).isEnabled = false
        findViewById<AppCompatEditText>(R.id.gpaydetals).isEnabled = false
        findViewById<AppCompatEditText>(R.id.paytmdetals).isEnabled = false

        findViewById<AppCompatButton>(R.id.savebt).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.editbutton).visibility = View.VISIBLE

    }

    /**
     * Builds the add-details payload and posts it asynchronously. The parameter order differs from
     * the JSON order, so callers must pass the bank name first and the UPI numbers as PhonePe,
     * Google Pay, Paytm. Empty strings are sent as they are, so the UPI-only path sends blank bank
     * fields. The overlay raised here is lowered in both callbacks.
     */
    private fun saveaccountdetails(
        bankname: String, accountName: String, acNumber: String,
        ifsccode: String, phonepe: String, gpay: String, paytmno: String
    ) {
        myHideShowProgress(true)
        val jsonvalues = JsonObject()
        jsonvalues.addProperty("app_key", AppKeyHolderClass().appKey)
        jsonvalues.addProperty("env_type", "Prod")
        jsonvalues.addProperty("unique_token", session.session_userid)
        jsonvalues.addProperty("bank_name", bankname)
        // branch_address is always sent empty; no field on this screen collects it.
        jsonvalues.addProperty("branch_address", "")
        jsonvalues.addProperty("ac_holder_name", accountName)
        jsonvalues.addProperty("ac_number", acNumber)
        jsonvalues.addProperty("ifsc_code", ifsccode)
        jsonvalues.addProperty("paytm_number", paytmno)
        jsonvalues.addProperty("google_pay_number", gpay)
        jsonvalues.addProperty("phone_pay_number", phonepe)

        RetrofitClient.service.AddBankDetails(jsonvalues)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (response.isSuccessful) {
                        // Quote stripping makes a boolean true and a string "true" compare alike:
                        // a JsonPrimitive true prints true, the string prints "true" with quotes,
                        // and both end as true. A null body prints as null and takes the else
                        // branch.
                        var status = (response.body()?.get("status")).toString().replace("\"", "")
                        val msg = response.body()?.get("msg").toString().replace("\"", "")
                        if (status == "true") {
                            Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG)
                                .show()

                            // The form is locked only after the server confirms; on a false status
                            // the fields stay editable so the user can correct them and send
                            // again.
                            inactive()
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG)
                                .show()
                        }
                    }
                    // Runs after either branch and also for non-2xx responses, which show no
                    // message at all.
                    myHideShowProgress(false)
                }

                // Transport errors such as no connection or a timeout end here; the form keeps the
                // values the user entered.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        "Unable to Connect to Internet",
                        Snackbar.LENGTH_LONG
                    ).show()
                    myHideShowProgress(false)
                }
            })
    }

    /**
     * Fetches the saved payout details for the session user and copies them into the fields. A
     * false status or an HTTP error leaves the fields as the layout set them and only clears the
     * overlay.
     */
    private fun UserBankDetails() {
        myHideShowProgress(true)
        val jsonvalues = JsonObject()
        jsonvalues.addProperty("app_key", AppKeyHolderClass().appKey)
        jsonvalues.addProperty("env_type", "Prod")
        jsonvalues.addProperty("unique_token", session.session_userid)
        RetrofitClient.service.CheckuserUpinumberAPI(jsonvalues)
            .enqueue(object : Callback<JsonObject> {
                @SuppressLint("SetTextI18n")
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (response.isSuccessful) {
                        var status = (response.body()?.get("status")).toString().replace("\"", "")
                        val msg = response.body()?.get("msg").toString().replace("\"", "")
                        if (status == "true") {
                            // as? yields null when payment_details is absent or not an array,
                            // which falls back to the empty record below.
                            val paymentdetailarray =
                                response.body()?.get("payment_details") as? JsonArray
                            var itemsjsonobject = JsonObject()
                            // Only the first payment record is read into the form. With none saved
                            // the empty record leaves the form empty and editable.
                            if (paymentdetailarray != null && !paymentdetailarray.isEmpty) {
                                // The first element must be a JSON object; the hard cast throws
                                // otherwise.
                                itemsjsonobject = paymentdetailarray[0] as JsonObject
                            }
                            // A missing or JSON-null key reads as an empty string.
                            fun field(key: String) = itemsjsonobject.get(key)
                                ?.takeUnless { it.isJsonNull }?.toString().orEmpty().replace("\"", "")
                            // Each value loses its quotes, so a string "ABC" becomes ABC and a
                            // number 1234 stays 1234.
                            val paytmno = field("paytm_number")
                            val accountnameN = field("ac_holder_name")
                            val accountno = field("ac_number")
                            val banknameN = field("bank_name")
                            val ifsc = field("ifsc_code")
                            val googleno = field("google_pay_number")
                            val phonepeno = field("phone_pay_number")
                            findViewById<AppCompatEditText>(R.id.accountholdername).setText(
                                accountnameN
                            )
                            findViewById<AppCompatEditText>(R.id.bankname).setText(
                                banknameN
                            )
                            findViewById<AppCompatEditText>(R.id.acnumber).setText(accountno)
                            findViewById<AppCompatEditText>(R.id.Ifscdetals).setText(ifsc)
                            findViewById<AppCompatEditText>(R.id.phonepedetals).setText(phonepeno)
                            findViewById<AppCompatEditText>(R.id.gpaydetals).setText(googleno)
                            findViewById<AppCompatEditText>(R.id.paytmdetals).setText(paytmno)

                            // Lock the fields once saved details are present
                            if (paytmno.length > 2 || accountno.length > 5 || googleno.length > 2) {
                                inactive()
                            }
                            myHideShowProgress(false)
                        } else {
                            myHideShowProgress(false)
                        }
                    } else {
                        myHideShowProgress(false)
                    }
                }

                // The toast uses the application context, so it does not depend on this window.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    Toast.makeText(
                        this@AccountDetailActivity.applicationContext,
                        "Unable to Connect to Internet",
                        Toast.LENGTH_LONG
                    ).show()
                    myHideShowProgress(false)
                }
            })
    }

    /**
     * Shows or hides the overlay and toggles FLAG_NOT_TOUCHABLE, so the window ignores all
     * touches, including the back icon, while a request is pending. Every true call needs a
     * matching false call, or the screen stays frozen.
     */
    private fun myHideShowProgress(checkpro: Boolean) {
        val progressBar = findViewById<RelativeLayout>(R.id.accountprogressbar)
        if (checkpro) {
            progressBar.visibility = View.VISIBLE
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        } else {
            progressBar.visibility = View.GONE
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }
    /**
     * Buzzes once for 200 ms, using the vibration API that matches the device's SDK level.
     */
    private fun vibrate() {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Use vibrate(VibrationEffect) for devices running Android versions Oreo (8.0) or higher
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            // Use deprecated vibrate(duration) for devices running versions lower than Oreo
            vibrator.vibrate(200)
        }
    }


}
