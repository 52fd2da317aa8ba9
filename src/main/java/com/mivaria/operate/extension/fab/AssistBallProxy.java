/*
 * Owns one AssistScrollerView for one Activity. init builds the view from the Builder's Conf,
 * registers it with AssistLifeCycleManger and attaches it; destroy unregisters and detaches it.
 * init must run before any other method, because they all use view. A click goes from the view to
 * onClick and then to listener.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

/**
 * The floating ball of one game Activity: builds its view, puts it in the Activity's window where
 * it was last saved, and hands its clicks to the listener, the FabController unless another is set.
 */
class AssistBallProxy implements AssistScrollerView.OnEventListener {
    public final Activity activity;
    public final AssistBall.Builder builder;
    public AssistScrollerView view;
    /**
     * Defaults to the FabController instance at the time the proxy is made; setListener replaces
     * it, and with null, clicks do nothing.
     */
    public AssistBall.OnAssistBallEventListener listener = FabController.getInstance();

    AssistBallProxy(AssistBall.Builder builder) {
        this.builder = builder;
        this.activity = builder.activity;
    }

    public void init() {
        view = new AssistScrollerView(activity, builder.conf());
        view.setEventListener(this);
        // Restored before attach, so the ball first appears at its saved place.
        view.restorePosition();
        AssistLifeCycleManger.register(view);
        attach();
    }

    public void attach() {
        view.attach();
    }

    /**
     * hidden shows it dimmed, as when partly past an edge.
     */
    public void show(boolean animate, boolean hidden) {
        // hidden is set before the view becomes visible, so the first draw already uses the dimmed
        // alpha.
        view.hidden = hidden;
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the ball where it is; it stays in the window.
     */
    public void hide() {
        view.setVisibility(View.GONE);
    }

    public void destroy() {
        AssistLifeCycleManger.unregister(view);
        view.detach(false);
    }

    public void refresh() {
        view.refreshProcessor();
    }

    public boolean isShowing() {
        // Both must hold: a ball that is still attached but GONE does not count as showing.
        return view.isAttached() && view.getVisibility() == View.VISIBLE;
    }

    public int activityHash() {
        // Activity keeps Object's hashCode, so this tells apart proxies of different Activity
        // instances.
        return activity.hashCode();
    }

    /**
     * The user center opened over the ball: its place is kept for when it comes back.
     */
    public void onDialogShown() {
        view.savePosition();
    }

    public void setIcon(Bitmap bitmap) {
        view.setIcon(bitmap);
    }

    public void setListener(AssistBall.OnAssistBallEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick() {
        // With a null listener a click is dropped.
        if (listener != null) {
            listener.onBallClicked();
        }
    }

    @Override
    public void onDismiss() {
        // The view hides itself.
    }
}
