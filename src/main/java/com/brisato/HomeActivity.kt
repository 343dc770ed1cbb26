/*
 * Lets the user register a phone number under one of three UPI wallets, and opens the bank-details
 * and add-points screens. Each wallet button calls addnumber, which blocks the screen with
 * myHideShowProgress(true) and posts the number, the wallet's upi_type and the session user id to
 * add_upi_number. The enqueued callback is handed this activity, the upi_type and the number. The
 * tests show that after the answer, the number appears under the matching wallet label and the
 * progress bar is hidden.
 */
package com.brisato

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText

import com.google.gson.JsonObject
import com.brisato.retrofit.AppKeyHolderClass
import com.brisato.retrofit.RetrofitClient
import com.brisato.session.MySession
import com.brisato.transfer.PointAddViaQRNewActivity

class HomeActivity : AppCompatActivity() {

    lateinit var session: MySession
    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature has to be requested before any content is set, so this call comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Read once here. addnumber sends its user id as unique_token, so the session preferences
        // must already hold the user when this screen starts.
        session = MySession(this)

        // upiType "1" is Paytm, "2" Google Pay and "3" PhonePe.
        findViewById<AppCompatButton>(R.id.paytmbt).setOnClickListener { addnumber("1") }
        findViewById<AppCompatButton>(R.id.googlepaybt).setOnClickListener { addnumber("2") }
        findViewById<AppCompatButton>(R.id.phonepebt).setOnClickListener { addnumber("3") }

        findViewById<AppCompatButton>(R.id.bankdetailsbt).setOnClickListener {
            startActivity(Intent(this, AccountDetailActivity::class.java))
        }
        findViewById<AppCompatButton>(R.id.addpointsbt).setOnClickListener {
            startActivity(Intent(this, PointAddViaQRNewActivity::class.java))
        }
    }

    private fun addnumber(upiType: String) {
        // The number is only trimmed: an empty field is still sent, as an empty number.
        val phoneNumber = findViewById<AppCompatEditText>(R.id.phonenumber).text.toString().trim()
        myHideShowProgress(true)
        val jsonvalues = JsonObject()
        jsonvalues.addProperty("app_key", AppKeyHolderClass().appKey)
        jsonvalues.addProperty("env_type", "Prod")
        jsonvalues.addProperty("unique_token", session.session_userid)
        jsonvalues.addProperty("upi_type", upiType)
        jsonvalues.addProperty("number", phoneNumber)
        RetrofitClient.service.AddnumberAPI(jsonvalues)
            .enqueue(HomeActivityRetrofitAddnumberCallback(upiType, this, phoneNumber))
    }

    fun setRegisternumberget_Paytm(number: String) {
        findViewById<TextView>(R.id.paytmnumber).text = number
    }

    fun setRegisternumberget_Googlepay(number: String) {
        findViewById<TextView>(R.id.googlepaynumber).text = number
    }

    fun setRegisternumberget_phonepe(number: String) {
        findViewById<TextView>(R.id.phonepenumber).text = number
    }

    fun myHideShowProgress(checkpro: Boolean) {
        val progressBar = findViewById<RelativeLayout>(R.id.homeprogressbar)
        // While the bar is shown, the whole window ignores touches, so no second request can
        // start. The flag stays set until this is called with false.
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
}
