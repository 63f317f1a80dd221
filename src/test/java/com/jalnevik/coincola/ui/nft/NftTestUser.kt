package com.jalnevik.coincola.ui.nft

import com.jalnevik.coincola.stub.server.AccountEndpoints
import com.jalnevik.coincola.stub.server.NftEndpoints
import session.UserSession
import java.util.UUID

/**
 * Signs a new account in (the token the stand-in issued, in the app's user session) and gives the
 * user an NFT that came in ("Ape #1", done) and one being minted ("Ape #2"). Returns the account's id.
 */
internal fun signInWithNfts(): String {
    val email = "nick-${UUID.randomUUID()}@example.com"
    val token = AccountEndpoints.signUp("Nick", email, "secret1")
    val userId = AccountEndpoints.id(token)
    UserSession.getInstance().signIn(token, userId, "Nick", email, null, null, true)
    NftEndpoints.receive(userId, "$userId-1", "Apes", "Ape #1", "SUCCEED")
    NftEndpoints.receive(userId, "$userId-2", "Apes", "Ape #2", "MINTING")
    return userId
}
