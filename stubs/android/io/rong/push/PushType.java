// Stand-in for RongCloud push's PushType (the RongCloud SDK is not served by any registry): the channel a push came
// through.
package io.rong.push;

public enum PushType {
    /** Firebase Cloud Messaging. */
    GOOGLE
}
