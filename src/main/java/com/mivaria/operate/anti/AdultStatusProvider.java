/*
 * Keeps ages per uid in a concurrent map; each read and write uses whoever is logged in at that
 * moment.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.provider.OperateProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether the logged-in player is an adult, from the age the heartbeat answers give for each uid.
 */
public class AdultStatusProvider {
    public static final int ADULT_AGE = 18;
    private static final Map<String, Integer> AGES = new ConcurrentHashMap<>();

    public static boolean isAdult() {
        // An unknown uid counts as age 0, so nobody is an adult until setAge has run for them; 18
        // or more is adult.
        return AGES.getOrDefault(uid(), 0) >= ADULT_AGE;
    }

    public static void setAge(int age) {
        AGES.put(uid(), age);
    }

    private static String uid() {
        return OperateProvider.getInstance().getUserProvider().getLoginEntity().getUid();
    }
}
