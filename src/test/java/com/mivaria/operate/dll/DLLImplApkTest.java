/*
 * Tests for DLLImplApk. They check that startup loads the built-in OperateImpl and reports a
 * create-object track with its descriptor and result. They check that invoking an API the impl
 * lacks is tracked as failed. They also check how Descriptor builds the implementation APK path
 * from the options' main directory.
 */
package com.mivaria.operate.dll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.impl.OperateImpl;
import com.mivaria.operate.support.AlContext;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

public class DLLImplApkTest extends PlatformTest {

    @Test
    public void initLoadsBuiltInImplAndReportsIt() throws Exception {
        startSdk("dll");
        assertTrue(DLLImplApk.singleton().getImpl() instanceof OperateImpl);

        // The track carries the class simple name, the gid and the descriptor as JSON. Its result
        // is also JSON, with success as the string "true".
        Map<String, String> track = awaitTrack(DLLTrack.ACTION_CREATE_OBJECT);
        assertEquals(DLLTrack.EVENT_TYPE, track.get("event_type"));
        assertEquals("OperateImpl", track.get("track_id"));
        assertEquals("g1", track.get("gid"));
        JSONObject descriptor = new JSONObject(track.get("descriptor"));
        assertEquals("com.mivaria.operate.impl", descriptor.getString("impl_pkg"));
        assertEquals(807, descriptor.getInt("version_code"));
        JSONObject result = new JSONObject(track.get("result"));
        assertEquals("true", result.getString("success"));
        // The load is timed, so end_at can never be earlier than start_at.
        assertTrue(Long.parseLong(track.get("end_at")) >= Long.parseLong(track.get("start_at")));
    }

    @Test
    public void invokingAnApiTheImplLacksIsReportedAsFailed() throws Exception {
        startSdk("invoke");
        // The callback does nothing; the failure shows only in the invoke track, where success is
        // "false".
        DLLImplApk.singleton().invoke(activity, "no_such_api", new JSONObject(), result -> { });
        Map<String, String> track = awaitTrack(DLLTrack.ACTION_INVOKE_API);
        assertEquals("no_such_api", track.get("track_id"));
        assertEquals("false", new JSONObject(track.get("result")).getString("success"));
    }

    @Test
    public void descriptorNamesBuiltInImplAndItsPaths() {
        // AlContext must be initialised first, because the descriptor's paths come from its
        // options.
        AlContext.init(activity, options);
        Descriptor descriptor = Descriptor.create();
        assertEquals(Descriptor.IMPL_CLASS_NAME, descriptor.getImplFullClass());
        // Before workspace and implApk are set, both print as "null" in the path.
        assertTrue(descriptor.toString().contains("implApkAbsPath='" + DLLLoader.rootDir() + "/null/null'"));
        descriptor.workspace = "v807";
        descriptor.implApk = "impl.apk";
        // The path is mainDir, then "dll", then the workspace, then the APK name.
        assertEquals(AlContext.options().mainDir() + "/dll/v807/impl.apk", descriptor.getImplApkAbsPath());
    }
}
