/*
 * Hosts a single fragment whose class name comes from the launching Intent, passes it every extra
 * as arguments, and takes the title from the same Intent.
 */
package com.mivaria.operate.component;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.mivaria.operate.support.app.AbsActivity;
import com.mivaria.operate.support.app.HtmlFragment;

/**
 * The SDK's own Activity: shows the fragment that HtmlFragment.Creator names, with its title.
 */
public class OperateActivity extends AbsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(HtmlFragment.EXTRA_TITLE));
        // Only on a fresh start: after a recreation the fragment manager restores the fragment,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // The extra must name a Fragment subclass with a public no-arg constructor, as
            // Fragment.instantiate requires.
            Fragment fragment = Fragment.instantiate(this, intent.getStringExtra(HtmlFragment.EXTRA_FRAGMENT), intent.getExtras());
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
