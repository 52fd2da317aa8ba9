/*
 * builder makes a Builder for one game Activity; the Builder keeps that Activity and turns its
 * ball-size dimension into a Conf.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;

import com.mivaria.operate.support.Res;

/**
 * The floating ball's entry: a Builder for the game Activity it floats over, and the listener told
 * of its clicks.
 */
public class AssistBall {

    public static Builder builder(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        public final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public AssistBallView.Conf conf() {
            // Reads the dimension again on each call and returns a new Conf, in px for the
            // Activity's density.
            return new AssistBallView.Conf(activity.getResources().getDimensionPixelSize(Res.dimen("thee_ope_fab_size")));
        }
    }

    public interface OnAssistBallEventListener {
        void onBallClicked();
    }
}
