/*
 * Int constants that mark who sent a red packet. The IntDef lets lint check annotated ints against
 * the values 1 and 0.
 */
package com.jalnevik.coincola.bean.redpacket;

import androidx.annotation.IntDef;

@IntDef({RedPacketType.TYPE_SYSTEM, RedPacketType.TYPE_SELF})
public @interface RedPacketType {

    // 系统平台红包
    int TYPE_SYSTEM = 1;

    // 用户自己发的红包
    int TYPE_SELF = 0;

}
