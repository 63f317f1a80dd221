package com.jalnevik.coincola.ui.nft

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalnevik.coincola.stub.server.NftEndpoints
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Signs a new user in (the session the stand-in issued, in the app's user session) and gives the
 * user an NFT that came in ("Ape #1", done) and one being minted ("Ape #2").
 */
internal fun signInWithNfts(): String {
    val userId = "u-" + UUID.randomUUID()
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("user_session", Context.MODE_PRIVATE)
        .edit().clear().putString("token", NftEndpoints.signIn(userId)).putString("user_id", userId)
        .putString("nickname", "Nick").commit()
    NftEndpoints.receive(userId, "$userId-1", "Apes", "Ape #1", "SUCCEED")
    NftEndpoints.receive(userId, "$userId-2", "Apes", "Ape #2", "MINTING")
    return userId
}

