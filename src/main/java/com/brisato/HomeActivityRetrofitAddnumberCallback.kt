/*
 * Handles the server reply to a request that registers a phone number for one UPI type on
 * HomeActivity. On a true status it passes the number to the HomeActivity setter chosen by upiType
 * and toasts the server's message; otherwise it toasts a fixed text or nothing. Every path ends by
 * hiding HomeActivity's progress overlay.
 */
package com.brisato

import android.widget.Toast

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for the add-number request made by HomeActivity.
 */
class HomeActivityRetrofitAddnumberCallback(private val upiType:String,private val homeActivity: HomeActivity,private val phoneNumber:String) : Callback<JsonObject> {
    /**
     * upiType "1" goes to the Paytm setter and "2" to the Google Pay setter; any other value falls
     * through to the PhonePe setter. Status is read with the same quote stripping, so a boolean
     * true and the string "true" both count as success.
     */
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        if (response.isSuccessful) {
            var status = (response.body()?.get("status")).toString().replace("\"", "")
            val msg = response.body()?.get("msg").toString().replace("\"", "")
            if (status == "true") {
                if (upiType == "1") {
                    homeActivity.setRegisternumberget_Paytm(phoneNumber)
                } else if (upiType == "2") {
                    homeActivity.setRegisternumberget_Googlepay(phoneNumber)
                } else {
                    homeActivity.setRegisternumberget_phonepe(phoneNumber)
                }
                Toast.makeText(
                    homeActivity.applicationContext,
                    msg,
                    Toast.LENGTH_LONG
                ).show()
                homeActivity.myHideShowProgress(false)
            } else {
                // A false status shows a fixed message instead of the server's msg; non-2xx
                // responses show nothing.
                Toast.makeText(
                    homeActivity.applicationContext,
                    "Invalid User!",
                    Toast.LENGTH_LONG
                ).show()
                homeActivity.myHideShowProgress(false)
            }
        } else {
            homeActivity.myHideShowProgress(false)
        }
    }

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        Toast.makeText(
            homeActivity.applicationContext,
            "Unable to Connect to Internet",
            Toast.LENGTH_LONG
        ).show()
        homeActivity.myHideShowProgress(false)
    }

}
