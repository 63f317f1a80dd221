package com.jalnevik.coincola.model.network.retrofit.api;

import com.jalnevik.coincola.model.network.retrofit.response.Response;

import io.reactivex.k0_2;

import w7.c_2;
import w7.e;
import w7.o_2;

public interface LoginRegisterApi {

    @e
    @o_2("2fa_sms_auth")
    k0_2<Response<Void>> post2faSmsCode(
            @c_2("country_code") String countryCode,
            @c_2("mobile") String mobile,
            @c_2("sms_code_type") String type
    );

    @e
    @o_2("2fa_email_auth")
    k0_2<Response<Void>> post2faEmailCode(
            @c_2("email") String account,
            @c_2("email_code_type") String type
    );

    /**
     * Generic variant: sends both the phone fields and email alongside code_type and type.
     */
    @e
    @o_2("2fa_code/request")
    k0_2<Response<Void>> post2faCodeByLogout(
            @c_2("code_type") String codeType,
            @c_2("type") String type,
            @c_2("country_code") String countryCode,
            @c_2("mobile") String mobile,
            @c_2("email") String email
    );

    /**
     * The account parameter is sent as the email field.
     */
    @e
    @o_2("2fa_email_code/request")
    k0_2<Response<Void>> post2faEmailCodeByLogout(
            @c_2("email") String account,
            @c_2("email_code_type") String type
    );

    /**
     * The account parameter is sent as the mobile field.
     */
    @e
    @o_2("2fa_sms_code/request")
    k0_2<Response<Void>> post2faSmsCodeByLogout(
            @c_2("country_code") String countryCode,
            @c_2("mobile") String account,
            @c_2("sms_code_type") String type
    );
}
