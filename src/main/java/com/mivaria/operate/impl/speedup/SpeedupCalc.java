/*
 * Pure arithmetic, with no state.
 */
package com.mivaria.operate.impl.speedup;

/**
 * Turns the player's rate into the engine's.
 */
public class SpeedupCalc {

    /**
     * Rate 1 is normal speed (engine rate 1). A higher rate is scaled away from normal by multiple,
     * up to maxSpeedUpRate; the engine runs that much faster, or that much slower when the tool
     * slows the game down (isSpeedUp false).
     */
    public static double toEngineRate(boolean isSpeedUp, double multiple, double maxSpeedUpRate, double rate) {
        // E.g. with multiple 2 and max 5, rate 1.5 gives 2 (0.5 when slowing), and rate 4 gives 7,
        // capped to 5 (0.2 when slowing).
        double factor = Math.min(1 + (rate - 1) * multiple, maxSpeedUpRate);
        return isSpeedUp ? factor : 1 / factor;
    }
}
