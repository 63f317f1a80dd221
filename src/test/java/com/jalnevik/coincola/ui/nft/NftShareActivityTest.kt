/*
 * Checks that the NFT share screen puts the signed-in user's invite link into its QR code. A user
 * who owns NFTs is signed in and the account tab is opened. The referral code is then read from
 * the stub server with the session token. The first NFT's detail is fetched through the app's
 * Retrofit client and passed in the screen's intent. Once the card is ready, the QR bitmap is
 * decoded with ZXing, and the decoded URI's deep_link_value parameter must equal the register link
 * that carries that code.
 */
package com.jalnevik.coincola.ui.nft

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.ui.account.openAccountTab
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import session.UserSession

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NftShareActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun shareCardCarriesTheInviteLink() {
        val user = signInWithNfts()
        openAccountTab()
        val code = AccountEndpoints.referralCode(UserSession.getInstance().token)
        val nft = runBlocking { RetrofitClient.instance.nftApi.getNftDetail("$user-1").data!! }
        val activity = Robolectric.buildActivity(NftShareActivity::class.java, NftShareActivity.createIntent(app, nft)).setup().visible().get()
        val save = activity.findViewById<View>(R.id.btn_save)
        // The test takes an enabled save button as the sign that the card is ready, and only then
        // reads the name and the QR image.
        waitFor { save.isEnabled }
        assertEquals("Ape #1", activity.findViewById<TextView>(R.id.tv_nft_name).text.toString())

        val qr = (activity.findViewById<ImageView>(R.id.iv_qr_code).drawable as BitmapDrawable).bitmap
        // getPixels fills the array row by row with a stride equal to the width, which is the ARGB
        // layout that RGBLuminanceSource expects.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // PURE_BARCODE tells the reader that the image holds nothing but the code, as a rendered
        // bitmap does, so it does not search for a code inside a larger picture.
        val link = Uri.parse(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text)
        assertEquals("cc://tradeapp.example/register?invite_code=$code", link.getQueryParameter("deep_link_value"))
    }
}
