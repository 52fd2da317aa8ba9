/*
 * Only the listed result codes end the sequence; any other code counts as not final, and the
 * success flag is never looked at.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.support.AlResult;

/**
 * The anti-addiction state a heartbeat result leaves. It is final once the platform has decided on
 * the player (play on, a tip, or a block); failures and a cleared token are followed by more
 * answers.
 */
public class AgaStatus {

    public static boolean isFinal(AlResult<?> result) {
        switch (result.code()) {
            case 100:
            case 200:
            case 201:
            case 202:
            case 203:
            case 401:
                return true;
            default:
                return false;
        }
    }
}
