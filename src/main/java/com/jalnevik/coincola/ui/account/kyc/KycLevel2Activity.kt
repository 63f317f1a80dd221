package com.jalnevik.coincola.ui.account.kyc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.KycStateResponse
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.ui.account.kyc.fragment.ErrorFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.Level2AdditionalFragment
import com.jalnevik.coincola.ui.account.kyc.fragment.ProofResidenceFragment

/**
 * KYC level 2 in two steps: the additional answers, then the proof of residence, which submits
 * both. A failed review opens on its reason, from which the user starts over.
 */
class KycLevel2Activity : BaseActivity(), KycLevel {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_level2)
        setTitle(R.string.personal_real_name_authentication)
        if (savedInstanceState == null) {
            val state = intent.getParcelableExtra<KycStateResponse>(EXTRA_STATE)
            show(if (state?.status == "FAILED") ErrorFragment.newInstance(state.reason ?: "") else Level2AdditionalFragment())
        }
    }

    /** The additional answers stand: the proof of residence follows. */
    fun nextStep() = show(ProofResidenceFragment())

    override fun retry() = show(Level2AdditionalFragment())

    private fun show(step: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.kyc_level2_steps, step).commit()
    }

    companion object {
        private const val EXTRA_STATE = "kyc_state"

        fun createIntent(context: Context): Intent = Intent(context, KycLevel2Activity::class.java)

        fun createIntent(context: Context, state: KycStateResponse): Intent =
            createIntent(context).putExtra(EXTRA_STATE, state)
    }
}
