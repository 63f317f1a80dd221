/*
 * Pairs a scene string with its payment providers and carries both through a Parcel. The size is
 * written before the providers, and each provider writes and reads itself in place.
 */
package com.jalnevik.coincola.bean.otc.advertise

import android.os.Parcel
import android.os.Parcelable
import com.jalnevik.coincola.bean.otc.PaymentProvider

data class PaymentMethodResponse(
    val scene: String,
    val payment_providers: List<PaymentProvider>
) : Parcelable {
    /**
     * A null scene makes readString()!! throw. The provider count read first sets how many entries
     * are rebuilt.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!.toString(),
        ArrayList<PaymentProvider>().apply {
            repeat(parcel.readInt()) {
                add(PaymentProvider.CREATOR.createFromParcel(parcel))
            }
        }
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(scene)
        // An empty list writes only 0, which reads back as an empty list.
        parcel.writeInt(payment_providers.size)
        payment_providers.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<PaymentMethodResponse> {
        override fun createFromParcel(parcel: Parcel): PaymentMethodResponse {
            return PaymentMethodResponse(parcel)
        }

        override fun newArray(size: Int): Array<PaymentMethodResponse?> {
            return arrayOfNulls(size)
        }
    }
}
