package com.mivaria.operate.impl.dlr;

import java.util.HashMap;

/**
 * Downloadable resources at hand: name to local file path.
 */
public class DLRIndex extends HashMap<String, String> {
}
