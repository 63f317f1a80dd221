// Stand-in for Zopim chat's VisitorInfo (the Zendesk/Zopim chat SDK is not served by any registry): who the chat
// visitor is.
package com.zopim.android.sdk.model;

import java.util.Objects;

public final class VisitorInfo {
    private final String name;
    private final String email;

    private VisitorInfo(Builder builder) {
        name = builder.name;
        email = builder.email;
    }

    /** The same visitor: same name and email. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VisitorInfo)) return false;
        VisitorInfo other = (VisitorInfo) o;
        return Objects.equals(name, other.name) && Objects.equals(email, other.email);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, email);
    }

    public static final class Builder {
        private String name;
        private String email;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public VisitorInfo build() {
            return new VisitorInfo(this);
        }
    }
}
