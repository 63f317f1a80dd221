/*
 * Carries one NFT record: identity, collection, chain and contract, image, ownership, creation and
 * status, all as strings.
 */
package com.jalnevik.coincola.bean.nft

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class NftEntity(

        val nft_id: String,

        val collection_id: String,

        val collection_name: String,

        val name: String?,

        val description: String?,

        val chain: String,

        val chain_name: String?,

        val contract: String,

        val token_id: String?,

        val image: String,

        val quantity: String?,

        val creator: String?,

        val owner: String?,

        val created: String,

        val status: String

) : Parcelable
