package com.jalnevik.coincola.di

/**
 * Marks an activity or fragment whose @Inject fields AppInjector fills when it is created.
 */
interface Injectable
