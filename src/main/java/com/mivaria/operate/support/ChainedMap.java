/*
 * An insertion-ordered map whose chain method puts and returns the map. jsonfy turns it into a
 * JSONObject.
 */
package com.mivaria.operate.support;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * A map whose puts chain.
 */
public class ChainedMap<K, V> extends LinkedHashMap<K, V> {

    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    public JSONObject jsonfy() {
        return new JSONObject(this);
    }
}
