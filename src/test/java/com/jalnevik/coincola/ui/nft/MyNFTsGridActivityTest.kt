/*
 * Walks the NFT avatar flow. MyNFTsGridActivity lists the signed-in user's NFTs. A tap on a ready
 * NFT starts NftAvatarPreviewActivity for a result, and that activity's use button saves the
 * avatar. Robolectric does not launch started activities itself, so the test builds the preview
 * from the intent the grid started and passes its result back through receiveResult.
 */
package com.jalnevik.coincola.ui.nft

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.user.NftAvatarResponse
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.NftEndpoints
import com.jalnevik.coincola.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import session.UserSession

@RunWith(RobolectricTestRunner::class)
class MyNFTsGridActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun pickingAnNftAsAvatarReturnsItToTheCaller() {
        val user = signInWithNfts()
        val grid = Robolectric.buildActivity(MyNFTsGridActivity::class.java, MyNFTsGridActivity.createIntent(app)).setup().visible().get()
        val cells = grid.findViewById<RecyclerView>(R.id.recycler_view)
        // Both cells must be bound before they are tapped.
        waitFor { cells.adapter!!.itemCount == 2 && cells.findViewHolderForAdapterPosition(1) != null }

        // The NFT being minted cannot be picked.
        cells.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The minting NFT at position 0 starts nothing.
        assertNull(shadowOf(grid).peekNextStartedActivityForResult())
        cells.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val previewIntent = shadowOf(grid).nextStartedActivityForResult.intent

        val preview = Robolectric.buildActivity(NftAvatarPreviewActivity::class.java, previewIntent).setup().get()
        preview.findViewById<View>(R.id.btn_use).performClick()
        // The preview finishes only after the save, so the checks below run after it.
        waitFor { preview.isFinishing }
        val image = "nft/image/$user-1.png"
        // The avatar is stored on the endpoint, in the user session, and with type NFT.
        assertEquals(image, NftEndpoints.avatar(user))
        assertEquals("NFT", UserSession.getInstance().avatarType)
        assertEquals(image, UserSession.getInstance().avatar)
        // The profile the app reloads keeps the NFT avatar.
        val profile = runBlocking { RetrofitClient.instance.apiService.getProfile() }.data!!.user
        assertEquals(listOf(image, "NFT"), listOf(profile.avatar, profile.avatar_type))

        // Hands the preview's result to the grid as if the started activity had returned.
        shadowOf(grid).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).resultIntent)
        assertTrue(grid.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(grid).resultCode)
        // The grid finishes with RESULT_OK and passes the image path on as an NftAvatarResponse.
        assertEquals(image, shadowOf(grid).resultIntent.getParcelableExtra<NftAvatarResponse>(MyNFTsGridActivity.EXTRA_NFT_AVATAR)!!.url)
    }
}
