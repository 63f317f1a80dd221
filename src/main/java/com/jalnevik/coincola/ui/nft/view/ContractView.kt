package com.jalnevik.coincola.ui.nft.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.jalnevik.coincola.R

/**
 * The holder of an NFT: the user's id, marked with the NFT sign when the user wears an NFT as
 * avatar.
 */
class ContractView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    fun bind(userId: String?, isNft: Boolean) {
        text = userId
        setCompoundDrawablesRelativeWithIntrinsicBounds(if (isNft) R.drawable.icon_nft else 0, 0, 0, 0)
    }
}
