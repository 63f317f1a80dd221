/*
 * Holds residence_proof_types, a list of ResidenceProofBean pairs that may be null.
 */
package com.jalnevik.coincola.bean.kyc

data class ResidenceProofResponse(
    val residence_proof_types: List<ResidenceProofBean>?
)
