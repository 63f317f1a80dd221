package com.jalnevik.coincola.ui.ad.publish.fragment

/** A page of the publish wizard: whether back moves to the page before it. */
interface AdPublishSteps {
    fun canBack(): Boolean
}
