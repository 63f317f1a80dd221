package com.jalnevik.coincola.ui.home

import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.repository.require
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import session.UserSession

/**
 * The step the home screen's guide card leads the user to: sign up while signed out, then the
 * identity check by its level-1 state (verification, being checked, failed), then trading once
 * verified. A failed request throws, which the home screen takes as no guide.
 */
class GuideManager {

    fun getGuideState(): Flow<String> = flow {
        if (!UserSession.getInstance().isLoggedIn()) {
            emit("GuideSignUp")
            return@flow
        }
        val level1 = RetrofitClient.instance.apiService.getKycStateV1().require().level1
        emit(
            when (level1.status) {
                "SUCCESS" -> "GuideTrade"
                "PENDING" -> "AuthenticationChecking"
                "FAILED", "FAILURE" -> "AuthenticationFailed"
                else -> "GuideVerification"
            }
        )
    }
}
