package com.cmic.gen.sdk;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator SDK's gateway callback: the HTTP status or an SDK error code, and the
 * response's headers and body (null when nothing was sent).
 */
public interface TransmitCallback {
    void onResult(int code, Map<String, List<String>> headers, String body);
}
