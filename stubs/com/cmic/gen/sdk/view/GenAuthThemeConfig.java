package com.cmic.gen.sdk.view;

/**
 * Stand-in for the operator SDK's auth page settings: the terms text the page shows.
 */
public class GenAuthThemeConfig {
    public final String privacyText;

    private GenAuthThemeConfig(Builder builder) {
        privacyText = builder.privacyText;
    }

    public static class Builder {
        private String privacyText = "";

        public Builder setPrivacyText(String text) {
            privacyText = text;
            return this;
        }

        public GenAuthThemeConfig build() {
            return new GenAuthThemeConfig(this);
        }
    }
}
