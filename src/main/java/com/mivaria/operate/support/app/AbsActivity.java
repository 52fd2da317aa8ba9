package com.mivaria.operate.support.app;

import android.app.Activity;

/**
 * The base of the SDK's activities.
 */
public abstract class AbsActivity extends Activity {
}
