/*
 * Static strings that the impl sets as the player acts and that its reports read later; they start
 * empty, and reading one does not clear it.
 */
package com.mivaria.operate.impl.report;

/**
 * The impl's report events and what goes with them.
 */
public class ImplEventId {

    /**
     * The context of the impl's next reports, written as the player acts.
     */
    public static class EventAttribute {
        /** The speed-up action the next speed-up event reports. */
        public static String action = "";
        /** Where a download was started from. */
        public static String downloadSource = "";
        /** Where an exit popup jumped to. */
        public static String exitPopJump = "";
        public static String exitPopJumpLabel = "";
    }
}
