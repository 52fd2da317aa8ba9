/*
 * Checks how DLR.fill gets an image: from the download cache, by downloading it when missing, or
 * from the built in copy when the download fails, with tracking events for each step. The test
 * platform serves only the end header's bytes, so the end header downloads and the intercept
 * header fails. events() filters the recorded tracks by event name, and fillAndAwait waits for the
 * given count of apply events.
 */
package com.mivaria.operate.impl.dlr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.mivaria.operate.PlatformTest;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DLRTest extends PlatformTest {
    private static final String END = "thee_ope_impl_trial_play_end_header";
    private static final String INTERCEPT = "thee_ope_impl_trial_play_intercept_header";

    private List<Map<String, String>> events(String action) {
        return platform.tracks.stream().filter(t -> action.equals(t.get("event"))).collect(Collectors.toList());
    }

    private void fillAndAwait(String name, ImageView view, int applied) throws Exception {
        DLR.fill(new DLRFillOptions(name, view).build());
        await(() -> events(DLRTrack.ACTION_APPLY_RES).size() == applied);
    }

    @Test
    public void fillDownloadsOnceThenUsesCacheAndFallsBack() throws Exception {
        startSdk("dlr");
        try (InputStream in = getClass().getResourceAsStream("/dlr/trial/end_header.png")) {
            platform.files.put("trial/end_header.png", in.readAllBytes());
        }
        File cached = new File(DLR.dlrDir(), "trial/end_header.png");
        // Deleting the cached file first forces a download on this run.
        cached.delete();
        ImageView view = new ImageView(activity);
        fillAndAwait(END, view, 1);
        // 142 is the byte length of the test resource served above.
        assertEquals(142, cached.length());
        assertNotNull(view.getDrawable());
        Map<String, String> applied = events(DLRTrack.ACTION_APPLY_RES).get(0);
        assertEquals(DLRTrack.SOURCE_EXTERNAL, applied.get("element_type"));
        assertEquals(DLRTrack.EVENT_TYPE, applied.get("event_type"));

        // Two downloads are tracked, one per header. Only the end header's succeeds, and both
        // share the apply event's track_id.
        await(() -> events(DLRTrack.ACTION_DOWNLOAD_RES).size() == 2);
        for (Map<String, String> download : events(DLRTrack.ACTION_DOWNLOAD_RES)) {
            boolean ok = END.equals(download.get("element_name"));
            assertEquals(String.valueOf(ok), new JSONObject(download.get("result")).getString("success"));
            assertEquals(applied.get("track_id"), download.get("track_id"));
        }
        assertFalse("a failed download leaves no file", new File(DLR.dlrDir(), "trial/intercept_header.png").exists());

        ImageView header = new ImageView(activity);
        fillAndAwait(INTERCEPT, header, 2);
        // The intercept header, with no file to download, is filled from the built in copy.
        assertEquals(DLRTrack.SOURCE_BUILTIN, events(DLRTrack.ACTION_APPLY_RES).get(1).get("element_type"));
        assertNotNull(header.getDrawable());
        // the cached end header is not downloaded again
        await(() -> events(DLRTrack.ACTION_DETECT_VERSION).stream().filter(t -> END.equals(t.get("element_name"))).count() == 1);

        DLR.release(END);
        // Releasing the name clears the drawable from the view it was filled into.
        assertNull(view.getDrawable());
    }
}
