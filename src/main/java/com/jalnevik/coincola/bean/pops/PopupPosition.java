/*
 * Screens where a popup can appear, as string constants checked by lint.
 */
package com.jalnevik.coincola.bean.pops;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({//定义注解接受的类型
        PopupPosition.HOME,//首页
        PopupPosition.OTC,//OTC页
        PopupPosition.EXCHANGE,//交易页
        PopupPosition.MAIN,//主页
        PopupPosition.MINE,//我的页
        PopupPosition.WALLET,//钱包页
})
@Retention(RetentionPolicy.SOURCE)//指定注解只保存在源码中
public @interface PopupPosition {
    // HOME maps to HOMEPAGE, not HOME, so compare against the constant rather than its name.
    String HOME = "HOMEPAGE";
    String EXCHANGE = "EXCHANGE";
    String MAIN = "MAIN";
    String MINE = "MINE";
    String OTC = "OTC";
    String WALLET = "WALLET";
}
