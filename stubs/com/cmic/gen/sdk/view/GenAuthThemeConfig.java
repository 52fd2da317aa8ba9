package com.cmic.gen.sdk.view;

/**
 * Stand-in for the operator SDK's auth page settings; its plain page takes none.
 */
public class GenAuthThemeConfig {

    public static class Builder {

        public GenAuthThemeConfig build() {
            return new GenAuthThemeConfig();
        }
    }
}
