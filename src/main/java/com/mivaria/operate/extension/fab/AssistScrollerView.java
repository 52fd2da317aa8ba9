/*
 * Shows a draggable floating ball in its own window through WindowManager and keeps two positions
 * for it. Ball coordinates may lie half a ball beyond the screen edge, while window coordinates
 * stay fully on screen. onScroll(dx, dy) runs setPosition, hands the result to the processor,
 * copies its hidden and edge state back, and pushes the layout only when the window coordinates
 * changed. attach and detach post the window add and remove to the main thread but flip the
 * attached flag at once; the removing flag blocks a new attach until the posted removal has run.
 * Positions persist as fractions of the screen size, so restorePosition maps them onto the current
 * screen.
 */
package com.mivaria.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlChecker;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.List;

/**
 * 可拖动的悬浮球视图，通过 WindowManager 添加到窗口中.
 */
class AssistScrollerView extends AssistBallView
        implements AssistLifeCycleManger.OnScreenChangedObserver, EventSource {

    /**
     * Bound to the main looper; window adds and removes are posted here, so they run on the UI
     * thread whichever thread calls attach or detach.
     */
    public final Handler handler;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams;
    // 当前悬浮球x,y坐标
    public int ballX, ballY;
    // 上次提交给 WindowManager 的坐标
    public int lastLayoutX, lastLayoutY;

    /**
     * 经过边界修正、尚未加上状态栏高度的 layoutParams.y，保存位置时使用
     */
    public int layoutY;

    /**
     * 屏幕宽高
     */
    public int screenWidth;
    /**
     * Taken from LayoutParamUtils in the constructor and replaced only by onScreenSizeChanged;
     * clamping and the saved fractions use these values.
     */
    public int screenHeight;

    public OnEventListener eventListener;
    /**
     * Set as soon as an add is posted and cleared as soon as a remove is posted, so it follows the
     * requested state rather than whether the window already holds the view.
     */
    public boolean attached;
    /**
     * True from detach until its posted removal runs; attach returns early while it is set.
     */
    public boolean removing;

    public final AssistScrollerProcessor processor;

    public AssistScrollerView(Context context, AssistBallView.Conf conf) {
        super(context, conf);
        this.processor = new AssistScrollerProcessor(this);
        this.layoutParams = LayoutParamUtils.createLayoutParams(context);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> screenSize = LayoutParamUtils.screenSize(context);
        screenWidth = screenSize.first;
        screenHeight = screenSize.second;

        this.attached = false;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onScreenChanged(Context context, boolean isLandscape) {
        // 无需处理
    }

    @Override
    public void onScreenSizeChanged(int width, int height) {
        Activity current = OperateProvider.getInstance().getTopActivity();
        // A change is taken only while the ball is attached or has a listener, a top activity
        // exists and the size actually differs from the stored one.
        if ((attached || eventListener != null) && current != null && (width != screenWidth || height != screenHeight)) {
            // This looks at the top running task only and compares it with the provider's current
            // activity. A size change reported while another app is in front, or with no current
            // activity, is ignored.
            List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) current
                    .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            if (runningTasks != null && runningTasks.size() > 0) {
                ComponentName topActivity = runningTasks.get(0).topActivity;
                // 仅当当前游戏页面位于前台时才更新屏幕尺寸
                if (topActivity != null
                        && topActivity.getClassName().equals(current.getClass().getName())) {
                    screenWidth = width;
                    screenHeight = height;
                    // The processor is refreshed now and again 100 ms later through a handler on
                    // the calling thread's looper.
                    processor.refresh();
                    new Handler(Looper.myLooper()).postDelayed(() -> processor.refresh(), 100L);
                }
            }
        }
    }

    @Override
    public int getBallX() {
        return ballX;
    }

    @Override
    public int getBallY() {
        return ballY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public void onDismissed() {
        if (eventListener != null) {
            eventListener.onDismiss();
        }
        // The listener is told first, then the base view's dismiss runs.
        performDismiss();
    }

    @Override
    public void fireClick() {
        if (eventListener != null) {
            eventListener.onClick();
        }
    }

    /**
     * 将悬浮球添加到窗口
     */
    public void attach() {
        Activity activity = OperateProvider.getInstance().getTopActivity();
        if (!this.attached) {
            if (AlChecker.isActivityValid(activity)) {
                // 正在移除,等待移除完成
                if (removing) {
                    return;
                }
                // appWindowManager appears only in the log line; the view itself is added through
                // windowManager taken from the constructor's context.
                WindowManager appWindowManager = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
                handler.post(() -> {
                    try {
                        windowManager.addView(this, layoutParams);
                        AlLog.v("[FAB] %s:%s, [%s, %s]",
                                windowManager.hashCode(), appWindowManager.hashCode(), layoutParams.x, layoutParams.y);
                    } catch (Throwable e) {
                        AlLog.e(e, "this is a ball attach exception: %s", e.getMessage());
                    }
                });
                // addView 在主线程异步执行，这里直接翻转标志位
                this.attached = true;
            }
        }
        // Reached also when the ball is already attached or the activity is invalid, so every call
        // except the removing case refreshes the processor.
        processor.refresh();
    }

    @Override
    public void onScroll(int dx, int dy) {
        // Moves before attach are ignored, so no layout update targets a window that holds no
        // view.
        if (!this.attached) {
            return;
        }

        // 1. 按位移更新位置
        setPosition(ballX + dx, ballY + dy);

        // 2. 更新处理器坐标
        processor.updatePosition(ballX, ballY);
        // 3. 同步内部状态
        hidden = processor.hidden;

        // updateEdgeState receives the processor's edge flags, just computed from the new
        // position.
        updateEdgeState(processor.atEdge, processor.atRight);

        // 4. 坐标有变化时更新布局
        if (lastLayoutX != layoutParams.x || lastLayoutY != layoutParams.y) {
            // Reached only when the window coordinates differ from the last submitted ones;
            // dragging further past the left edge while x is already 0 skips updateViewLayout.
            lastLayoutX = layoutParams.x;
            lastLayoutY = layoutParams.y;
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Throwable e) {
                AlLog.e(e, "this is a ball move exception: %s", e.getMessage());
            }
        }
    }

    /**
     * 设置悬浮球位置，并将窗口坐标限制在屏幕范围内
     */
    public final void setPosition(int absoluteX, int absoluteY) {
        // Window coordinates are clamped to [0, screen - ballSize], and ball coordinates to
        // [-half, screen - half]. With width 1080 and ball 120: x = -100 gives window x 0 and
        // ballX -60, and x = 1050 gives window x 960 and ballX 1020.
        // 更新调整后的ball view x, y坐标
        ballX = absoluteX;
        layoutParams.x = absoluteX;
        ballY = absoluteY;
        layoutParams.y = absoluteY;

        int half = ballSize() / 2;
        int size = ballSize();

        // 对窗口坐标做边界判定
        if (absoluteX < 0) {
            // 向左边界越界
            this.layoutParams.x = 0;
        } else {
            int maxX = screenWidth - size;
            if (absoluteX > maxX) {
                // 向右边界越界
                this.layoutParams.x = maxX;
            }
        }

        if (absoluteY < 0) {
            // 向上边界越界
            this.layoutParams.y = 0;
        } else {
            int maxY = screenHeight - size;
            if (absoluteY > maxY) {
                // 向下边界越界
                this.layoutParams.y = maxY;
            }
        }
        // 记录边界修正后的位置
        layoutY = this.layoutParams.y;

        // 调整x,y对应的视图位置
        Activity activity = OperateProvider.getInstance().getTopActivity();
        // layoutY was taken before the status bar offset below is added, so savePosition stores a
        // position that setPosition can offset again on restore.
        if (activity != null && activity.getWindow() != null) {
            Rect rect = new Rect();

            // 1. 从window中获取可见区域
            View view = activity.getWindow().getDecorView();
            view.getWindowVisibleDisplayFrame(rect);

            // 2. 从view中获取其在屏幕中的位置，得到顶部偏移高度
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // The offset is how far the visible frame starts below the decor view: with rect.top
            // 72 and the decor at y 0, it is 72.
            int statusHeight = rect.top - location[1];

            if (statusHeight > 0) {
                // 加上顶部偏移高度，并保证不越过下边界
                this.layoutParams.y += statusHeight;
                // The offset can push y past the bottom, so y is clamped again.
                if (layoutParams.y > screenHeight - size) {
                    // Example with height 2160 and ball 120: y 2000 passes the first clamp at
                    // 2040, becomes 2072 after an offset of 72, and is clamped back to 2040 here.
                    layoutParams.y = screenHeight - size;
                }
            }
        }

        // 悬浮球坐标允许超出屏幕半个球的距离
        if (absoluteX < -half) {
            // 向左边界越界
            ballX = -half;
        } else {
            int maxX = screenWidth - half;
            if (absoluteX > maxX) {
                // 向右边界越界
                ballX = maxX;
            }
        }

        if (absoluteY < -half) {
            // 向上边界越界
            ballY = -half;
        } else {
            int maxY = screenHeight - half;
            if (absoluteY > maxY) {
                // 向下边界越界
                ballY = maxY;
            }
        }
    }

    /**
     * 从窗口中移除悬浮球
     *
     * @param keepListener false 时清除事件监听
     */
    public void detach(boolean keepListener) {
        if (this.attached) {
            // removing is set before the post, so an attach in between returns early instead of
            // adding the view again.
            removing = true;
            processor.stop();
            if (!keepListener) {
                eventListener = null;
            }
            handler.post(() -> {
                removing = false;
                try {
                    // Removal is skipped when the view is not in a window.
                    if (!isAttachedToWindow()) {
                        return;
                    }
                    windowManager.removeViewImmediate(this);
                } catch (Throwable e) {
                    AlLog.e(e, "this is a ball remove exception: %s", e.getMessage());
                }
            });
            // Cleared immediately, so isAttached reports false while the removal is still queued.
            this.attached = false;
        }
    }

    public boolean isAttached() {
        return this.attached;
    }

    public void refreshProcessor() {
        this.processor.refresh();
    }

    public void restorePosition() {
        // -1 is the default when nothing has been saved; the check below treats the position as
        // unsaved only when both keys read -1.
        float pctX = SdkPreference.instance(this.getClass().getName()).getFloat("pctX", -1f);
        float pctY = SdkPreference.instance(this.getClass().getName()).getFloat("pctY", -1f);

        int finalX, finalY;
        // 按保存的比例换算为当前屏幕上的坐标
        finalX = (int) (screenWidth * pctX);
        // The cast truncates: pctX 0.25 on a 1080-wide screen gives 270. If only one key was
        // saved, the other stays -1 and yields a negative coordinate, which setPosition clamps to
        // the window edge.
        finalY = (int) (screenHeight * pctY);

        // 没有保存过位置时使用默认位置
        if (pctX == -1 && pctY == -1) {
            // The portrait default sits at the left edge, one seventh of the free height down plus
            // 6 dp; with height 1920 and ball 120 that is 257 px plus the dp offset. The landscape
            // default sits at the top, one seventh of the free width in.
            if (TheeOperate.getOptions().isPortrait()) {
                // 竖屏
                setPosition(0, (screenHeight - ballSize()) / 7 + Res.dip2px(6.0F));
                return;
            }
            // 横屏
            setPosition((screenWidth - ballSize()) / 7, 0);
            return;
        }
        setPosition(finalX, finalY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return processor.handleTouchEvent(event);
    }

    /**
     * 保存悬浮球位置
     * 以相对屏幕宽高的比例保存，以适应屏幕尺寸变化
     */
    public void savePosition() {
        // Window x lies in [0, width - ball], so the saved fraction stays below 1; x 540 on width
        // 1080 saves 0.5.
        float proportionX = layoutParams.x / (float) screenWidth;
        // layoutY is used instead of layoutParams.y, so the status bar offset is not saved and
        // then added twice on restore.
        float proportionY = layoutY / (float) screenHeight;
        SdkPreference.instance(this.getClass().getName()).putFloat("pctX", proportionX).apply();
        SdkPreference.instance(this.getClass().getName()).putFloat("pctY", proportionY).apply();
    }

    /**
     * 悬浮球事件回调
     */
    public interface OnEventListener {
        void onClick();

        void onDismiss();
    }

    public void setEventListener(OnEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void onScroll(int current) {
        // The single-value scroll is passed on to the base view's applyScroll.
        applyScroll(current);
    }
}
