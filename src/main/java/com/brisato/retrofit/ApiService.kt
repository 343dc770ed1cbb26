package com.brisato.retrofit

import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The API server's calls. Each posts a JSON body and answers {"status": ..., "msg": ..., ...}.
 */
interface ApiService {
    @POST("add_bank_details")
    fun AddBankDetails(@Body body: JsonObject): Call<JsonObject>

    @POST("check_user_upi_number")
    fun CheckuserUpinumberAPI(@Body body: JsonObject): Call<JsonObject>

    @POST("add_point_bank_details")
    fun AddpointbankdetailsApi(@Body body: JsonObject): Call<JsonObject>

    @POST("add_upi_number")
    fun AddnumberAPI(@Body body: JsonObject): Call<JsonObject>
}
