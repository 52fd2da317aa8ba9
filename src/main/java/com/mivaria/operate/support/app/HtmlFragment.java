/*
 * Fragment base for SDK web pages, together with Creator. Creator packs the title, fragment class
 * name, navigation value and url into an intent, then starts a given SDK activity with it. The
 * EXTRA_ keys are the names under which those values travel.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.mivaria.operate.support.ActivityExt;

/**
 * The base of the SDK's web page fragments; Creator opens one in an SDK activity.
 */
public class HtmlFragment extends Fragment {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_FRAGMENT = "fragment";
    public static final String EXTRA_NAVIGATION = "navigation";
    public static final String EXTRA_URL = "url";

    /**
     * A static factory named like the class. Each call returns a fresh Creator with its own
     * intent.
     */
    public static Creator Creator() {
        return new Creator();
    }

    public static class Creator {
        private final Intent intent = new Intent();

        public Creator title(String title) {
            intent.putExtra(EXTRA_TITLE, title);
            return this;
        }

        public Creator clazz(Class<? extends HtmlFragment> fragment) {
            // Only the class name is stored, since the extra is a string.
            intent.putExtra(EXTRA_FRAGMENT, fragment.getName());
            return this;
        }

        public Creator navigation(int navigation) {
            intent.putExtra(EXTRA_NAVIGATION, navigation);
            return this;
        }

        public Creator url(String url) {
            intent.putExtra(EXTRA_URL, url);
            return this;
        }

        public void start(Activity activity, Class<? extends AbsActivity> activityCls) {
            // setClass makes the intent explicit. A failed start is logged by ActivityExt rather
            // than thrown. Calling start twice reuses the same intent and extras.
            ActivityExt.start(activity, intent.setClass(activity, activityCls));
        }
    }
}
