package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.clicker.click.FloatingControlClick;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.Res;

import java.util.List;

/**
 * The auto-clicker: the active scheme and the editing of its tap points.
 */
public class ClickerController {
    private final SchemeHolder schemeHolder = new SchemeHolder();
    /** The tap points were moved since the last save. */
    public boolean editing;
    /** The active scheme was saved. */
    public boolean saved;
    /** The index of the highlighted tap point, -1 for none. */
    public int highlighted = -1;

    public SchemeHolder schemeHolder() {
        return schemeHolder;
    }

    /**
     * Tells the player a save that no page waits for went through.
     */
    public void onSchemeSaved() {
        DLLToast.show(DLLRes.getString(Res.string("thee_ope_clicker_save_success")));
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Whether a scheme is playing, when the circles let taps through; nothing here plays one.
     */
    public boolean isPlaying() {
        return false;
    }

    /**
     * Whether a tap point is highlighted.
     */
    public boolean hasHighlight() {
        return highlighted >= 0;
    }

    /**
     * A touch on a circle ends the highlight.
     */
    public void clearHighlight() {
        highlighted = -1;
    }

    /**
     * Highlights tap point idx, or takes its highlight off.
     */
    public void highlight(int idx, boolean on) {
        if (on) {
            highlighted = idx;
        } else if (highlighted == idx) {
            highlighted = -1;
        }
    }

    /**
     * The scheme being edited or played, and the size of the game content its taps are laid on.
     */
    public static class SchemeHolder {
        private volatile Scheme scheme;
        private int width;
        private int height;

        public Scheme getScheme() {
            return scheme;
        }

        public void setScheme(Scheme scheme) {
            this.scheme = scheme;
            FloatingControlClick.show(scheme);
        }

        /**
         * The active scheme's taps.
         */
        public List<TouchEvent> touchEvents() {
            return scheme.touchEvents;
        }

        public void setContentSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * The content's width: the current one until a layout change gives it.
         */
        public int contentWidth() {
            return width > 0 ? width : DLLImplApk.singleton().getProvider().getContentSize().first;
        }

        public int contentHeight() {
            return height > 0 ? height : DLLImplApk.singleton().getProvider().getContentSize().second;
        }
    }
}
