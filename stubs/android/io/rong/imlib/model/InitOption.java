// Stand-in for RongCloud's InitOption (the RongCloud SDK is not served by any registry). The area code picks a
// RongCloud data centre and enablePush its push service; the stand-in's IM runs on the app's backend and reaches
// no push service, so both are taken and not used.
package io.rong.imlib.model;

public final class InitOption {
    public enum AreaCode { BJ, SG, SG_B, NA }

    private InitOption() {
    }

    public static final class Builder {
        public Builder enablePush(boolean enable) {
            return this;
        }

        public Builder setAreaCode(AreaCode areaCode) {
            return this;
        }

        public InitOption build() {
            return new InitOption();
        }
    }
}
