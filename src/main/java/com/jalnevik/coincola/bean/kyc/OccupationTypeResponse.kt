/*
 * Holds occupations, a list of OccupationTypeBean entries that may be null.
 */
package com.jalnevik.coincola.bean.kyc

data class OccupationTypeResponse(
    val occupations: List<OccupationTypeBean>?
)
