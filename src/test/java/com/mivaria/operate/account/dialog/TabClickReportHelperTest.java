package com.mivaria.operate.account.dialog;

import static org.junit.Assert.assertEquals;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.report.EventId;

import org.junit.Test;

public class TabClickReportHelperTest extends PlatformTest {

    @Test
    public void tabClickReportsBeforeLoginTypeChanges() throws Exception {
        startSdk("tabs");
        EventId.EventAttribute.loginType = "One-key login";
        TabClickReportHelper.reportTabClick("phone");
        assertEquals("Phone login", EventId.EventAttribute.loginType);
        TabClickReportHelper.reportTabClick("qq");
        assertEquals("Phone login", EventId.EventAttribute.loginType);

        assertEquals("Phone logintab", awaitTrack("click").get("click_name"));
        assertEquals("One-key login", awaitTrack("click").get("login_type"));
    }
}
