/*
 * A generic callback whose type parameter fixes the payload a load hands back.
 */
package com.mivaria.operate.support.data;

/**
 * Receives a data load's outcome; status 0 means success.
 */
public interface DataListener<T> {
    void onFinished(int status, String info, T data);
}
