/*
 * Wraps a ready-made string so that convertJS hands it to the JS bridge exactly as given, with no
 * JSON encoding.
 */
package com.jalnevik.coincola.bean.hybird;

import com.jalnevik.coincola.support.jsbridge.module.JsConvertible;

public class AjaxResponseBody implements JsConvertible {

    private final String body;
    public AjaxResponseBody(String body) {
        this.body = body;
    }

    @Override
    public String convertJS() {
        return body;
    }
}
