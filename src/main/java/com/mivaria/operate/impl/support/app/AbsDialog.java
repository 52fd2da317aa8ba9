/*
 * Drives a dialog's setup from Builder values, in an order onCreate fixes. beforeCreate requests
 * no title and sets cancelable and a transparent background. The layout is then inflated into
 * contentView, onPrepare, initData and initView are left for subclasses, and setupWindow sizes and
 * animates. Only cancelable, width, layout and animation are read here; Builder's texts and
 * listeners are not.
 */
package com.mivaria.operate.impl.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;

import com.mivaria.operate.impl.support.DLLRes;

/**
 * The base of the impl's dialogs: layout, width, animation and buttons come from a Builder. On
 * create it runs beforeCreate, sets the layout, then onPrepare and initViews.
 */
public abstract class AbsDialog extends android.app.Dialog {
    public final Builder builder;
    public View contentView;
    /**
     * Guards beforeCreate so a call made before onCreate is not repeated there.
     */
    private boolean prepared;

    public AbsDialog(Activity activity, Builder builder) {
        super(activity);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, since a window feature cannot be
        // requested once content is set.
        beforeCreate();
        super.onCreate(savedInstanceState);
        // Inflated with no parent; contentView is kept for setupWindow's animation.
        contentView = DLLRes.inflate(getContext(), builder.layout);
        setContentView(contentView);
        onPrepare();
        initViews();
    }

    /**
     * The window setup that must come before the content; runs once.
     */
    public void beforeCreate() {
        if (prepared) {
            return;
        }
        prepared = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void onPrepare() {
    }

    public void initViews() {
        // The window is sized and animated before subclass data and views are set up.
        setupWindow();
        initData();
        initView();
    }

    public void initData() {
    }

    public void initView() {
    }

    /**
     * Applies the builder's width (a dimen id, or a negative LayoutParams size) and animation.
     */
    public void setupWindow() {
        Window window = getWindow();
        if (window != null && builder.width != 0) {
            // A negative width passes through as a LayoutParams size, e.g. -1 for MATCH_PARENT; a
            // positive value is a dimen id turned into pixels; 0 skips this and keeps the window's
            // width. Height is always WRAP_CONTENT.
            int width = builder.width < 0 ? builder.width : DLLRes.resource().getDimensionPixelSize(builder.width);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (builder.animation != 0) {
            // Animates the content view, not the window.
            contentView.startAnimation(AnimationUtils.loadAnimation(getContext(), builder.animation));
        }
    }

    public void setOnClick(int id, View.OnClickListener listener) {
        // findViewById searches the content set in onCreate and gives null for a missing id, so
        // the id must be in the layout and these helpers work only after creation.
        findViewById(id).setOnClickListener(listener);
    }

    public void setVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static class Builder {
        public String title;
        public String negativeText;
        public DialogInterface.OnClickListener negativeListener;
        public String positiveText;
        public DialogInterface.OnClickListener positiveListener;
        /**
         * Defaults: cancelable true; width, layout and animation 0, which setupWindow reads as no
         * set width and no animation.
         */
        public boolean cancelable = true;
        public int width;
        public int layout;
        public int animation;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder negative(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder positive(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder animation(int anim) {
            animation = anim;
            return this;
        }
    }
}
