/*
 * Checks how the user centre dialog sizes its two panes for each orientation: the page container
 * and the placeholder shown while the page loads. The helper open sets the orientation through
 * TheeOperate.init and sets UserCenterNewHandler.needRefresh before it builds and shows a dialog
 * on the gift tab. Expected sizes are read back from UserCenterNewHandler.getSizeByKey rather than
 * written as fixed numbers.
 */
package com.mivaria.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.mivaria.operate.PlatformTest;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.Res;

import org.junit.Test;

public class UserCenterDialogTest extends PlatformTest {

    private UserCenterDialog open(boolean portrait) {
        TheeOperate.init(activity, new TheeOptions("g1", portrait));
        UserCenterNewHandler.needRefresh = true;
        UserCenterDialog dialog = new UserCenterDialog(activity, "gift");
        dialog.show();
        return dialog;
    }

    private static ViewGroup.LayoutParams params(UserCenterDialog dialog, String id) {
        return dialog.findViewById(Res.id(id)).getLayoutParams();
    }

    @Test
    public void portraitPanesTakeTheWidthAndTheComputedHeightUntilThePageLoads() {
        UserCenterDialog dialog = open(true);
        ViewGroup.LayoutParams content = params(dialog, "thee_ope_id_container");
        ViewGroup.LayoutParams placeholder = params(dialog, "thee_ope_id_placeholder_container");
        // Each pane needs its own LayoutParams object; a shared one would let a change to one pane
        // resize the other.
        assertNotSame(content, placeholder);
        for (ViewGroup.LayoutParams p : new ViewGroup.LayoutParams[]{content, placeholder}) {
            // -1 is MATCH_PARENT, so in portrait both panes span the width and take the handler's
            // height.
            assertEquals(-1, p.width);
            assertEquals(UserCenterNewHandler.getSizeByKey("height"), p.height);
        }
        assertEquals(View.GONE, dialog.findViewById(Res.id("thee_ope_id_notch")).getVisibility());
        // A portrait window keeps the flag for drawing system bar backgrounds cleared.
        assertEquals(0, dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        View pane = dialog.findViewById(Res.id("thee_ope_id_placeholder_parent"));
        assertEquals(View.VISIBLE, pane.getVisibility());
        WebView page = dialog.findViewById(Res.id("thee_native_webview"));
        // Progress 100 from the chrome client counts as loaded and hides the placeholder's parent.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, pane.getVisibility());
    }

    @Test
    public void landscapePanesTakeTheLeftWidthTheTabImageAndTheImmersiveWindow() {
        UserCenterDialog dialog = open(false);
        for (String id : new String[]{"thee_ope_id_container", "thee_ope_id_placeholder_container"}) {
            // In landscape the panes span the handler's left size plus 4 dp converted with
            // Res.dip2px, and the full height.
            assertEquals(UserCenterNewHandler.getSizeByKey("left") + Res.dip2px(4), params(dialog, id).width);
            assertEquals(-1, params(dialog, id).height);
        }
        // The placeholder image takes the handler's tab width.
        assertEquals(UserCenterNewHandler.getSizeByKey("tabWidth"), params(dialog, "thee_ope_id_placeholder_iv").width);
        // The landscape window draws behind the system bars, with a transparent navigation bar.
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(Color.TRANSPARENT, dialog.getWindow().getNavigationBarColor());
        // API 35 lays the cutout out itself: the notch spacer stays hidden.
        assertEquals(View.GONE, dialog.findViewById(Res.id("thee_ope_id_notch")).getVisibility());
    }
}
