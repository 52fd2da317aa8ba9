package com.mivaria.operate.report;

/**
 * Report events and what goes with them.
 */
public class EventId {

    /**
     * The context of the next reports, written by the UI as it goes.
     */
    public static class EventAttribute {
        /** What reportClick reports as clicked. */
        public static String clickName = "";
        /** The login tab last chosen. */
        public static String loginType = "";
        /** The login tab shown first. */
        public static String defaultTab = "";
        /** User-center time already counted, in ms. */
        public static long durationOffset;
        /** When the user center was last opened, in ms. */
        public static long startTime;
    }
}
