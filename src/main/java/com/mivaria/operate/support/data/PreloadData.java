/*
 * Caches the result of one asynchronous load that subclasses supply through load(), so several
 * callers can share one request and read the result later. preload() starts the load only from RAW
 * or FAILED, queues listeners while it is PENDING, and answers at once when it is FULFILLED;
 * complete() stores the outcome and calls every queued listener. Both share state and listeners
 * under lock, and all callbacks run after the lock is released.
 */
package com.mivaria.operate.support.data;

import com.mivaria.operate.support.AlLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 预加载数据支持
 */
public abstract class PreloadData {

    public static final int RAW = 6;
    public static final int PENDING = 2;
    public static final int FAILED = 3;
    public static final int FULFILLED = 0;

    /**
     * Volatile so getState and fulfilled can read it without taking the lock.
     */
    public volatile int state = RAW;
    public volatile Object result;
    public final Object lock = new Object();
    public final List<DataListener<PreloadData>> listeners = new ArrayList<>();

    public int getState() {
        return state;
    }

    public final boolean fulfilled() {
        return state == FULFILLED;
    }

    /**
     * 获取预加载结果，并转换为指定类型
     *
     * @param clazz 对应的类型
     * @return 返回具体类型，结果为空或类型不符时返回 null
     */
    public <T> T interpret(Class<T> clazz) {
        // Returns null for a missing result or a wrong type, for example asking for String when
        // the result is an Integer.
        if (result == null || !(clazz.isAssignableFrom(result.getClass()))) {
            return null;
        }
        return clazz.cast(result);
    }

    /**
     * 提前预下载，并打印结果
     */
    public void prepare() {
        preload((status, info, data) ->
                AlLog.v("[PREPARE] prepare preload data: %s, %s", status, info));
    }

    /**
     * 加载数据
     */
    public abstract void load(DataListener<Object> listener);

    /**
     * 外部添加预加载监听实现
     *
     * @param listener 预加载监听
     */
    public final void preload(DataListener<PreloadData> listener) {
        boolean startLoad;
        boolean donePreload = false;
        synchronized (lock) {
            if (state == FULFILLED) {
                donePreload = true;
                startLoad = false;
            } else if (state == PENDING) {
                listeners.add(listener);
                startLoad = false;
            } else {
                // Both RAW and FAILED land here, so calling preload after a failure starts a fresh
                // load.
                state = PENDING;
                listeners.add(listener);
                startLoad = true;
            }
        }
        if (donePreload) {
            // Called after the lock is released, so a listener that calls preload again cannot
            // deadlock.
            listener.onFinished(0, "SUCCESS", this);
        } else if (startLoad) {
            AlLog.v("[PRELOAD] start preload data: %s", this.getClass());
            load(new DataListener<Object>() {
                @Override
                public void onFinished(int status, String info, Object data) {
                    complete(status, info, data);
                }
            });
        }
    }

    /**
     * 预加载完成
     *
     * @param status 状态码，参考 {@link DataListener#onFinished(int, String, Object)}
     * @param info   说明
     * @param data   对应类型的数据，具体可参考类的 {@link #load(DataListener)} 实现
     */
    public final void complete(int status, String info, Object data) {
        List<DataListener<PreloadData>> cbs;
        synchronized (lock) {
            // A second or late completion, with no load pending, is ignored, so listeners are
            // called at most once per load.
            if (state != PENDING) return;
            AlLog.v("[PRELOAD] end preload data: %s", this.getClass());
            if (status == 0) {
                result = data;
                state = FULFILLED;
            } else {
                state = FAILED;
            }
            // The list is copied and cleared under the lock, so listeners added afterward wait for
            // the next load and callbacks run without holding the lock.
            cbs = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (DataListener<PreloadData> cb : cbs) {
            cb.onFinished(status, info, this);
        }
    }
}
