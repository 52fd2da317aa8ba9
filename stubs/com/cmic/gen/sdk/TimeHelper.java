package com.cmic.gen.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the operator SDK's clock: the wall-clock time as reports write it.
 */
public class TimeHelper {

    public static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }
}
