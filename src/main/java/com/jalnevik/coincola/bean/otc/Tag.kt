package com.jalnevik.coincola.bean.otc

/**
 * A gift-card ad's tag (PHYSICAL_CARD, E_CODES ...), listed beside its payment providers.
 */
data class Tag(override val code: String) : AdapterConstrain(code)
