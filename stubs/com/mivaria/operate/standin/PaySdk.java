package com.mivaria.operate.standin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for the pay channel's SDK (a billing service): it answers a payment on the main thread
 * with its outcome, 3 unpaid. Only a test's own call to answerNext gives the next payment another
 * outcome (0 paid, 2 pending).
 */
public class PaySdk {
    public static final int PAID = 0;
    public static final int PENDING = 2;
    public static final int UNPAID = 3;

    private static volatile int next = UNPAID;

    public interface Callback {
        void onResult(int code, String message);
    }

    public static void answerNext(int code) {
        next = code;
    }

    public static void pay(Activity activity, String orderId, Callback callback) {
        int code = TextUtils.isEmpty(orderId) ? UNPAID : next;
        next = UNPAID;
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onResult(code, code == PAID ? "paid" : code == PENDING ? "pending" : "unpaid"));
    }
}
