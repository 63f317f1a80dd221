package com.jalnevik.coincola.ui.wallet.fragment

import com.jalnevik.coincola.bean.wallet.DepositAddressBean
import com.jalnevik.coincola.lib.barcodescanner.QrCodeEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the deposit address as a QR code into the deposit page (kept for the enlarged view too).
 */
class BindAddressTag(private val addressBean: DepositAddressBean, private val parent: DepositFragment) {
    suspend operator fun invoke() {
        val address = addressBean.address ?: return
        val bitmap = withContext(Dispatchers.Default) { QrCodeEncoder.createQrCode(address, QR_SIZE, QR_SIZE, 0, null) }
        parent.bmpQrCode = bitmap
        parent.binding?.layoutAddress?.ivQrCode?.setImageBitmap(bitmap)
    }

    private companion object {
        const val QR_SIZE = 400
    }
}
