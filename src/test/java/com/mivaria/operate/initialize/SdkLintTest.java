/*
 * Tests the integration checks run when the SDK starts: the issues reported in the init.check
 * event and the dialog that lists the enabled ones. It also covers the sdk_lint_flag file, parsed
 * as a binary bit mask, and the binary-manifest reader. The SdkLintTools helpers are tested for
 * configChanges bits, providers, reflective symbol lookup, and native libraries across base and
 * split APKs. The flag file is written under the app's files directory before the SDK or SdkLint
 * reads it, and zip builds throwaway APKs whose entries are empty files.
 */
package com.mivaria.operate.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ProviderInfo;
import android.widget.TextView;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.initialize.xml.AndroidManifestParserHelper;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SdkLintTest extends PlatformTest {

    private void writeFlag(String flags) throws Exception {
        File dir = new File(activity.getFilesDir(), "thee_operate");
        dir.mkdirs();
        // The content is a string of binary digits that SdkLint.parseFlags turns into a bit mask.
        Files.write(new File(dir, "sdk_lint_flag").toPath(), flags.getBytes());
    }

    @Test
    public void initReportsIssuesAndShowsTheEnabledOnes() throws Exception {
        // a and b switch the dialog on, c becomes its heading, and e is the documentation link to
        // which each issue's anchor is appended as a fragment.
        platform.config.put("lint_prompt", new JSONObject().put("a", true).put("b", true)
                .put("c", "SDK check").put("e", "https://doc.example/lint"));
        // Forces the debuggable check and the disabled configChanges check.
        writeFlag("10001");
        startSdk("s1");
        // The event carries the issues as a JSON array string, each with an anchor naming the
        // failed check.
        JSONArray issues = new JSONArray(awaitTrack("init.check").get("issues"));
        List<String> anchors = new ArrayList<>();
        for (int i = 0; i < issues.length(); i++) {
            anchors.add(issues.getJSONObject(i).getString("anchor"));
        }
        assertTrue(anchors.toString(), anchors.containsAll(Arrays.asList("debuggable_flag", "permissions_required", "queries_required",
                "activity_config_changes", "activities_required", "services_required", "receivers_required", "apk_sign_version")));
        await(() -> ShadowDialog.getLatestDialog() instanceof SdkIssueDialog);
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(Res.id("thee_ope_init_issue_text"))).getText().toString();
        assertTrue(shown, shown.startsWith("SDK check") && shown.contains("https://doc.example/lint#debuggable_flag"));
        // Only missing permissions are listed: ACCESS_WIFI_STATE appears, while the declared
        // INTERNET does not.
        assertTrue(shown.contains("android.permission.ACCESS_WIFI_STATE") && !shown.contains("android.permission.INTERNET"));
        // The configChanges issue is reported in the event but left out of the dialog.
        assertFalse(shown.contains("#activity_config_changes"));
    }

    @Test
    public void flagsParseAsBinaryAndAllMustBeSet() throws Exception {
        // Surrounding whitespace is trimmed, so " 101\n" reads as binary 101, which is 5.
        assertEquals(5, SdkLint.parseFlags(" 101\n"));
        // Any digit other than 0 or 1, as well as empty or null input, gives 0.
        assertEquals(0, SdkLint.parseFlags("12"));
        assertEquals(0, SdkLint.parseFlags(""));
        assertEquals(0, SdkLint.parseFlags(null));
        // A 1 followed by 32 zeros is 2^32, beyond an int, so it also gives 0.
        assertEquals(0, SdkLint.parseFlags("1" + "0".repeat(32)));
        AlContext.init(activity, options);
        writeFlag("11");
        SdkLint lint = new SdkLint(activity, false, null);
        // "11" is 3, and hasFlags needs every bit of its argument set: 3 and the empty mask 0
        // pass, while 5 fails for lack of bit 4.
        assertTrue(lint.hasFlags(3) && lint.hasFlags(0));
        assertFalse(lint.hasFlags(5));
    }

    @Test
    public void readsTheBinaryManifestOfAnApk() throws Exception {
        // Reads the compiled resource package from the build output and decodes its binary
        // AndroidManifest.xml into XML text.
        String manifest = AndroidManifestParserHelper.readManifest("target/resources.ap_");
        assertTrue(manifest, manifest.contains("<manifest") && manifest.contains("package=\"com.mivaria.operate\""));
        assertTrue(manifest.contains("android:name=\"android.permission.INTERNET\""));
        // A zip without a manifest and a missing file both give null.
        assertNull(AndroidManifestParserHelper.readManifest(zip("other.txt").getPath()));
        assertNull(AndroidManifestParserHelper.readManifest("target/no-such.apk"));
    }

    @Test
    public void configChangesNeedEveryFlag() {
        int all = 128 | 1024 | 32 | 256 | 64 | 2048 | 1073741824;
        // The listed bits are the required set. An extra bit does no harm, but clearing any one of
        // them, here 1024, is reported.
        assertFalse(SdkLintTools.hasMissingConfigFlags(all | 4));
        assertTrue(SdkLintTools.hasMissingConfigFlags(all & ~1024));
    }

    @Test
    public void theFirstProviderOfTheClassDecides() {
        ProviderInfo wrong = provider("p", SdkLintTools.pushProviderName, "p.Other");
        ProviderInfo right = provider("p", SdkLintTools.pushProviderName, "p.TheePushProvider");
        // Providers of another package are skipped, so the matching one from package p decides.
        assertTrue(SdkLintTools.hasPushProvider(Arrays.asList(provider("q", SdkLintTools.pushProviderName, "x"), right), "p"));
        // The first provider of the class in package p decides, so a wrong authority ahead of the
        // right one fails the check.
        assertFalse(SdkLintTools.hasPushProvider(Arrays.asList(wrong, right), "p"));
        // A push provider is not a file provider, and a null list counts as none.
        assertFalse(SdkLintTools.hasFileProvider(Collections.singletonList(right), "p"));
        assertFalse(SdkLintTools.hasFileProvider(null, "p"));
    }

    @Test
    public void findsTheMissingClassesAndDeclaredMethods() {
        List<String> missing = SdkLintTools.findMissingSymbols(new String[]{
                "java.lang.String#trim", "java.lang.String#nope", "no.such.Cls", "#trim", "java.lang.String#wait", "java.util.List"});
        // Only methods declared by the class itself count, so wait, inherited from Object, is
        // reported for String.
        assertEquals(Arrays.asList("java.lang.String#nope", "no.such.Cls", "java.lang.String#wait"), missing);
    }

    @Test
    public void nativeLibrariesCountOverBaseAndSplitApks() throws Exception {
        List<String> expect = Arrays.asList("liba.so", "libb.so");
        String base = zip("lib/x86/liba.so").getPath();
        String split = zip("lib/x86/libb.so", "lib/arm/liba.so").getPath();
        // The base supplies x86 liba and the split supplies x86 libb, so both are found; the
        // split's arm liba counts only for arm.
        assertTrue(SdkLintTools.checkSoIntegrityFromApks(base, new String[]{split}, expect, "x86"));
        // The split alone on arm has only liba, so libb is missing.
        assertFalse(SdkLintTools.checkSoIntegrityFromApks(split, null, expect, "arm"));
        // A null ABI fails the check.
        assertFalse(SdkLintTools.checkSoIntegrityFromApks(base, null, expect, null));
        // An empty ABI passes, and so does an APK path that does not exist.
        assertTrue(SdkLintTools.checkSoIntegrityFromApks(base, null, expect, ""));
        assertTrue(SdkLintTools.checkSoIntegrityFromApks("target/no-such.apk", null, expect, "x86"));
    }

    private static ProviderInfo provider(String pkg, String name, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.packageName = pkg;
        info.name = name;
        info.authority = authority;
        return info;
    }

    private static File zip(String... entries) throws Exception {
        File file = File.createTempFile("lint", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.closeEntry();
            }
        }
        return file;
    }
}
