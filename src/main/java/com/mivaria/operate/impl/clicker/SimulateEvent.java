package com.mivaria.operate.impl.clicker;

/**
 * The taps the clicker plays into the game.
 */
public class SimulateEvent {
    /** The meta state that marks them, a bit no key sets. */
    public static final int META_STATE = 1 << 28;
}
