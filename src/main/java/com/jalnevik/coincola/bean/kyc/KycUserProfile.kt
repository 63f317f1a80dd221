/*
 * Holds one KYC profile's identity-document and personal fields as nullable strings, and lets
 * Android pass it between components as a Parcelable. writeToParcel writes all sixteen fields in
 * declaration order, and CREATOR.createFromParcel reads them back by position in that same order.
 * Because of this, the property list, the write list and the read list must always change
 * together.
 */
package com.jalnevik.coincola.bean.kyc

import android.os.Parcel
import android.os.Parcelable

data class KycUserProfile(
    val auth_role: String?,             //认证角色
    val cert_type: String?,             //证件分类
    var sub_cert_type: String?,         //子证件分类
    val cert_number: String?,           //证件号码
    val issued_date: String?,           //签发日期
    val expiry_date: String?,           //过期日期
    val last_name: String?,             //姓名（姓）
    val first_name: String?,            //姓名（名）
    val full_name: String?,             //姓名（全名）
    val gender: String?,                //性别
    val birth_country: String?,         //出生国家
    val birth_date: String?,            //证件上出生日期
    val address: String?,               //证件地址
    val issuing_country: String?,       //证件签发国家
    val nationality: String?,           //当前国籍
    val country_code: String?           //证件对应国籍
) : Parcelable {
    /**
     * Returns 0 because only strings are written, with no file descriptors or other special
     * contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * writeString accepts null, so a missing field comes back as null. The order of these calls is
     * the parcel format that createFromParcel relies on.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(auth_role)
        parcel.writeString(cert_type)
        parcel.writeString(sub_cert_type)
        parcel.writeString(cert_number)
        parcel.writeString(issued_date)
        parcel.writeString(expiry_date)
        parcel.writeString(last_name)
        parcel.writeString(first_name)
        parcel.writeString(full_name)
        parcel.writeString(gender)
        parcel.writeString(birth_country)
        parcel.writeString(birth_date)
        parcel.writeString(address)
        parcel.writeString(issuing_country)
        parcel.writeString(nationality)
        parcel.writeString(country_code)
    }

    companion object CREATOR : Parcelable.Creator<KycUserProfile> {
        override fun createFromParcel(parcel: Parcel): KycUserProfile {
            // The constructor arguments are positional, so the nth readString fills the nth
            // property. Inserting or reordering a field on only one side shifts every later value
            // into the wrong property.
            return KycUserProfile(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
            )
        }

        /**
         * Supplies the empty typed array that Android needs when it unparcels arrays of this
         * class.
         */
        override fun newArray(size: Int): Array<KycUserProfile?> {
            return arrayOfNulls(size)
        }

    }
}
