package com.jalnevik.coincola.support.jsbridge.module

/**
 * Marks a JsModule method that pages may call through the JS bridge.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class JsMethod
