/*
 * Validates and applies a new speed rate. applyAndPersist checks it, backupAndApply records the
 * three rate fields and writes the new rate, and ops.changeRate moves the engine. Only a true
 * result reaches ops.persist; a false one restores the backup.
 */
package com.mivaria.operate.impl.speedup;

import org.json.JSONObject;

/**
 * The rules for a new rate: args.speedupRate, from normal speed (1) up to the config's max rate,
 * becomes config.rate and the rate of the tool's direction (speedUpRate or speedDownRate).
 */
public class SpeedupRate {

    /**
     * Takes a valid new rate: stores it, has ops change the engine and, on success, persist it. A
     * refused rate puts the old rate fields back.
     */
    public static boolean applyAndPersist(SpeedupConfig config, JSONObject args, RateChangeOps ops) {
        // optDouble gives NaN for a missing or non-numeric value, and NaN fails both bounds in
        // isValid, so such args are refused with nothing changed.
        double rate = args.optDouble("speedupRate");
        if (!isValid(config, rate)) {
            return false;
        }
        // backupAndApply checks the rate again, and here that check always passes.
        RateBackup backup = backupAndApply(config, args);
        if (!ops.changeRate(rate)) {
            backup.restore(config);
            return false;
        }
        ops.persist();
        return true;
    }

    public static boolean isActive(SpeedupConfig config) {
        // Reads only the accelerating flag; the rate fields play no part.
        return config.accelerating;
    }

    /**
     * Backs up the rate fields, then takes args.speedupRate when it is valid; without one the
     * stored rate stays.
     */
    public static RateBackup backupAndApply(SpeedupConfig config, JSONObject args) {
        RateBackup backup = new RateBackup(config);
        double rate = args.optDouble("speedupRate");
        if (isValid(config, rate)) {
            config.rate = rate;
            if (config.isSpeedUp) {
                // E.g. with max 3 in speed-up mode, rate 2 sets rate and speedUpRate to 2 and
                // leaves speedDownRate alone, while rate 3.5 changes nothing.
                config.speedUpRate = rate;
            } else {
                config.speedDownRate = rate;
            }
        }
        return backup;
    }

    static boolean isValid(SpeedupConfig config, double rate) {
        return rate >= 1 && rate <= config.maxSpeedUpRate;
    }

    public interface RateChangeOps {
        boolean changeRate(double rate);

        void persist();
    }

    /**
     * The rate fields as they were; restore puts them back in memory.
     */
    public static class RateBackup {
        private final double rate;
        private final double speedUpRate;
        private final double speedDownRate;

        RateBackup(SpeedupConfig config) {
            rate = config.rate;
            speedUpRate = config.speedUpRate;
            speedDownRate = config.speedDownRate;
        }

        public void restore(SpeedupConfig config) {
            config.rate = rate;
            config.speedUpRate = speedUpRate;
            config.speedDownRate = speedDownRate;
        }
    }
}
