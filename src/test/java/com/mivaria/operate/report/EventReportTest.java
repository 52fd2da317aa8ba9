/*
 * Sends four kinds of event through EventReport and OpeExpReport after startSdk, then waits for
 * each by event name with awaitTrack and checks its fields: the raw data string, the click name,
 * the event_type constant each reporter sets, and the exception's issues and error text. The
 * closing loop holds every recorded track to the same gid and package, so these common params must
 * ride on all four events.
 */
package com.mivaria.operate.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.PlatformTest;

import org.junit.Test;

import java.util.Map;

public class EventReportTest extends PlatformTest {

    @Test
    public void reportsReachTrackEndpointWithCommonParams() throws Exception {
        startSdk("report");
        EventReport.report("bubble_click", "{\"id\":\"7\"}");
        // reportClick takes no argument, so the click name comes from this static field; it is set
        // before the call, and the test expects it back as click_name.
        EventId.EventAttribute.clickName = "Phone logintab";
        EventReport.reportClick();
        EventReport.reportBallClick();
        // The exception report is built fluently from the event name, an extra issues param and
        // the Throwable; the test only asks that error contains the message, not that it has an
        // exact format.
        new OpeExpReport().setEvent("init.check").put("issues", "[]").error(new IllegalStateException("boom")).report();

        Map<String, String> bubble = awaitTrack("bubble_click");
        assertEquals("{\"id\":\"7\"}", bubble.get("data"));
        assertEquals("Phone logintab", awaitTrack("click").get("click_name"));
        assertEquals(EventReport.EVENT_TYPE, awaitTrack("ball_click").get("event_type"));
        Map<String, String> exception = awaitTrack("init.check");
        assertEquals(OpeExpReport.EVENT_TYPE, exception.get("event_type"));
        assertEquals("[]", exception.get("issues"));
        assertTrue(exception.get("error").contains("boom"));
        for (Map<String, String> track : platform.tracks) {
            assertEquals("g1", track.get("gid"));
            assertEquals("com.mivaria.operate", track.get("package"));
        }
    }
}
