package com.jalnevik.coincola.bean.kyc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 获取支持的证件类型 response
 */
@Parcelize
data class SupportCertTypeResponse(

        /**
         * 国家码
         */
        val country_code: String?,

        /**
         * 支持的证件类型
         */
        val cert_types: List<CertTypeBean>

) : Parcelable
