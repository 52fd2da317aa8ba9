/*
 * Checks that Res resolves resources by name at runtime once AlContext is initialised: a known
 * string name gives a nonzero id, an unknown name gives 0 rather than throwing, and getString
 * fills the format arguments. The last check shows lookups are per resource type, so one name as
 * id and as string gives different ids.
 */
package com.mivaria.operate.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.mivaria.operate.api.TheeOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResTest {

    @Before
    public void setUp() {
        AlContext.init(RuntimeEnvironment.getApplication(), new TheeOptions("g1", true));
    }

    @Test
    public void looksUpByNameAndFormats() {
        int id = Res.string("thee_login_error_config_miss");
        assertNotEquals(0, id);
        assertEquals("CM one-key login is not configured", Res.getString(id, new Object[]{"CM"}));
        assertEquals(0, Res.string("thee_no_such_string"));
        assertNotEquals(0, Res.layout("thee_confirm_dialog"));
        assertNotEquals(Res.id("thee_native_webview"), Res.string("thee_native_webview"));
    }
}
