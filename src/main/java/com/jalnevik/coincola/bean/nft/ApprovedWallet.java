/*
 * Wallet result sent over the JS bridge: convertJS turns every public field into JSON through
 * JsonUtils.toJson. The shorter constructors leave chainId, and also error, as null.
 */
package com.jalnevik.coincola.bean.nft;

import com.jalnevik.coincola.support.JsonUtils;
import com.jalnevik.coincola.support.jsbridge.module.JsConvertible;

public class ApprovedWallet implements JsConvertible {
    public String type;
    public String address;
    public String chainId;
    public String error;

    @Override
    public String convertJS() {
        // Serializes this object itself, so any public field added later also goes into the bridge
        // payload.
        return JsonUtils.toJson(this);
    }

    public ApprovedWallet() {
    }

    public ApprovedWallet(String type, String address, String chainId, String error) {
        this.type = type;
        this.address = address;
        this.chainId = chainId;
        this.error = error;
    }

    public ApprovedWallet(String type, String address) {
        this.type = type;
        this.address = address;
    }

    public ApprovedWallet(String type, String address, String chainId) {
        this.type = type;
        this.address = address;
        this.chainId = chainId;
    }
}
