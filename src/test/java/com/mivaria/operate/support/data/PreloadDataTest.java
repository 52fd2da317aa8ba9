/*
 * Exercises PreloadData's load-once caching with a Profile whose load only records the listener,
 * so the test decides when and how each load ends by calling onFinished on it. The first test
 * shows repeated preload calls share one load and all get its result, and that after success later
 * calls reuse the cached data without loading again. The second shows a failure leaves the state
 * FAILED and allows a new load, and that a finish from the older load is ignored once the newer
 * one has completed: statuses stay 5 then 0 and the data stays 42.
 */
package com.mivaria.operate.support.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreloadDataTest {

    /** Loads only when the test finishes the load it started. */
    static class Profile extends PreloadData {
        final List<DataListener<Object>> loads = new ArrayList<>();

        @Override
        public void load(DataListener<Object> listener) {
            loads.add(listener);
        }
    }

    @Test
    public void loadsOnceForAllWaitingListeners() {
        Profile profile = new Profile();
        List<String> got = new ArrayList<>();
        // The listener is handed the PreloadData itself; interpret gives its data as the requested
        // type.
        DataListener<PreloadData> listener = (status, info, data) -> got.add(status + " " + data.interpret(String.class));
        profile.preload(listener);
        profile.preload(listener);
        assertEquals(1, profile.loads.size());
        // Until onFinished is called the state is PENDING and both registrations wait on the one
        // load.
        assertEquals(PreloadData.PENDING, profile.getState());

        profile.loads.get(0).onFinished(0, "SUCCESS", "nick");
        assertEquals(List.of("0 nick", "0 nick"), got);
        // Asking for a type the data is not gives null rather than throwing.
        assertNull(profile.interpret(Integer.class));

        profile.preload(listener);
        assertEquals(1, profile.loads.size());
        // A preload after success answers at once from the cache with status 0 and starts no load.
        assertEquals("0 nick", got.get(2));
    }

    @Test
    public void failedLoadCanBeRetried() {
        Profile profile = new Profile();
        List<Integer> statuses = new ArrayList<>();
        profile.preload((status, info, data) -> statuses.add(status));
        profile.loads.get(0).onFinished(5, "offline", null);
        assertEquals(PreloadData.FAILED, profile.getState());

        profile.preload((status, info, data) -> statuses.add(status));
        assertEquals(2, profile.loads.size());
        profile.loads.get(1).onFinished(0, "SUCCESS", 42);
        profile.loads.get(0).onFinished(0, "SUCCESS", 1);
        assertEquals(List.of(5, 0), statuses);
        assertSame(42, profile.interpret(Integer.class));
    }
}
