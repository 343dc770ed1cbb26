/*
 * Builds a UPI payment link from the launching intent and draws it as a 400-pixel square QR code,
 * next to the account name and amount. qrBitmap turns the text into a bitmap pixel by pixel.
 */
package com.brisato.transfer

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.brisato.R

/**
 * Shows a QR code of the UPI payment link for the admin's UPI id, account name and amount.
 */
class PointAddViaQROneActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_add_via_qr_one)

        // A missing extra becomes an empty string, so the link still builds, with that field
        // empty.
        val upiid = intent.getStringExtra("upiid").orEmpty()
        val amount = intent.getStringExtra("amount").orEmpty()
        val accountname = intent.getStringExtra("accountname").orEmpty()
        findViewById<TextView>(R.id.accountname).text = accountname
        findViewById<TextView>(R.id.amount).text = amount

        // Each value is percent-encoded. For example, a@ybl becomes a%40ybl, and Admin One becomes
        // Admin%20One.
        val link = "upi://pay?pa=${Uri.encode(upiid)}&pn=${Uri.encode(accountname)}" +
            "&am=${Uri.encode(amount)}&cu=INR"
        findViewById<ImageView>(R.id.qrcode).setImageBitmap(qrBitmap(link, 400))
    }

    private fun qrBitmap(text: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // The array is filled row by row. Index it maps to column it % size and row it / size, so
        // with size 400, index 401 is (1, 1). Set modules are black.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
