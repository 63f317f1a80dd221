// Stand-in for RongCloud's Conversation (the RongCloud SDK is not served by any registry): the kinds of conversation
// the stand-in carries.
package io.rong.imlib.model;

public final class Conversation {
    private Conversation() {
    }

    /** A one-to-one chat, whose target is the other user; or the service's own notices (SYSTEM). */
    public enum ConversationType { PRIVATE, SYSTEM }
}
