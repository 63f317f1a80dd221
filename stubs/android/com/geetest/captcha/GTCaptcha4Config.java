// Stand-in for Geetest's GTCaptcha4Config (com.geetest.captcha is not served by any registry): how the captcha
// dialog behaves.
package com.geetest.captcha;

public final class GTCaptcha4Config {
    final boolean canceledOnTouchOutside;

    private GTCaptcha4Config(Builder b) {
        canceledOnTouchOutside = b.canceledOnTouchOutside;
    }

    /**
     * Debug logging, the load time-out and the language belong to the real captcha's web page, which this
     * stand-in has none of: they are taken and not used.
     */
    public static final class Builder {
        private boolean canceledOnTouchOutside = true;

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setTimeOut(int millis) {
            return this;
        }

        public Builder setLanguage(String language) {
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceled) {
            canceledOnTouchOutside = canceled;
            return this;
        }

        public GTCaptcha4Config build() {
            return new GTCaptcha4Config(this);
        }
    }
}
