/*
 * Dagger module generating injectors for the help center, ticket creation, ticket details and chat
 * activities. AppComponent includes it, and AppInjector injects each activity as it is created.
 */
package com.jalnevik.coincola.di

import com.jalnevik.coincola.ui.zendesk.CreateTicketActivity
import com.jalnevik.coincola.ui.zendesk.HelpCenterActivity
import com.jalnevik.coincola.ui.zendesk.TicketDetailsActivity
import com.jalnevik.coincola.ui.zendesk.chat.ChatActivity
import dagger.Module
import dagger.android.ContributesAndroidInjector

/**
 * Injectors of the help center, ticket and live chat screens.
 */
@Module
abstract class ZendeskModule {

    @ContributesAndroidInjector
    abstract fun helpCenterActivity(): HelpCenterActivity

    @ContributesAndroidInjector
    abstract fun createTicketActivity(): CreateTicketActivity

    @ContributesAndroidInjector
    abstract fun ticketDetailsActivity(): TicketDetailsActivity

    /**
     * ChatActivity comes from the chat subpackage but joins the same module.
     */
    @ContributesAndroidInjector
    abstract fun chatActivity(): ChatActivity
}
