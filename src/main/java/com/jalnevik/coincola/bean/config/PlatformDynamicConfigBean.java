/*
 * Holds a platform config snapshot with per-key OTC and gift card settings, red packet limits and
 * a maintenance window, and inherits updated_at.
 */
package com.jalnevik.coincola.bean.config;

import java.util.Map;

public class PlatformDynamicConfigBean extends ConfigBaseBean {

    /**
     * Keyed by string, with each value an OtcConfigBean; gift_card reuses the same value type.
     */
    public Map<String, OtcConfigBean> otc;

    public Map<String, OtcConfigBean> gift_card;

    public RedPacketConfig red_packet;

    public MaintenanceBean maintenance;

    public static class OtcConfigBean {
        @Deprecated public Map<String, String> balance_least_buy;//{"CNY":"50","USD":"7"}
        @Deprecated public Map<String, String> balance_least_sell;//{"BTC":"0.005","ETH":"0.05"}
        @Deprecated public Map<String, String> charge_rate;//{"CNY":"1.02","USD":"1.01"}
        public Map<String, Integer> payment_deadline;//{"ALIPAY":900,"BANKTRANSFER":1500}
    }

    public static class MaintenanceBean {
        public boolean enabled;
        public long start;
        public long end;
        public String oversea_url;//海外域名
        public String mainland_url;//国内域名
    }
}
