/*
 * One callback that receives an operation's result when it finishes.
 */
package com.mivaria.operate.support;

public interface AlListener<T> {
    void onFinished(AlResult<T> result);
}
