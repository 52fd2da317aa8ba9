/*
 * Base dialog whose look comes from a Builder: the theme at construction, then in onCreate the
 * layout, window animation and width. onCreate inflates builder.layout into contentView and then
 * calls onShowContent. That hook is where subclasses fill the views, so contentView and
 * findViewById are usable there. The builder stays public for the dialog's whole life, so
 * subclasses read its title, button text and listener from it.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The base of the SDK's dialogs: its layout, size, animation and buttons come from a Builder.
 */
public abstract class AbsDialog extends Dialog {
    public final Builder builder;
    public View contentView;

    public AbsDialog(Activity activity, Builder builder) {
        // A theme of 0 makes Dialog use the context's default dialog theme.
        super(activity, builder.theme);
        this.builder = builder;
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // builder.layout must be a valid layout id. The layout is inflated without a parent.
        contentView = getLayoutInflater().inflate(builder.layout, null);
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            if (builder.transition != 0) {
                window.setWindowAnimations(builder.transition);
            }
            if (builder.width != 0) {
                // Negative values pass through as LayoutParams sizes; for example, -1 is
                // MATCH_PARENT. Positive values are dimen ids turned into pixels. The height is
                // always WRAP_CONTENT.
                int width = builder.width < 0 ? builder.width : getContext().getResources().getDimensionPixelSize(builder.width);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        onShowContent();
    }

    /**
     * Called once the content view exists, to fill it.
     */
    public void onShowContent() {
    }

    public static class Builder {
        public String title;
        public String positiveText;
        public DialogInterface.OnClickListener positiveListener;
        /**
         * Defaults to true, so the back key cancels the dialog unless a caller turns this off.
         */
        public boolean cancelable = true;
        /**
         * A window animation style id. 0 leaves the theme's animation in place.
         */
        public int transition;
        /**
         * A dialog theme style id, read only at construction.
         */
        public int theme;
        /** A dimen id, or a negative LayoutParams size such as MATCH_PARENT; 0 keeps the theme's. */
        public int width;
        public int layout;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder positiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder transition(int style) {
            transition = style;
            return this;
        }

        public Builder theme(int style) {
            theme = style;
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
    }
}
