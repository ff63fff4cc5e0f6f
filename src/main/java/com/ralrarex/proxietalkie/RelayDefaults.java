/*
 * Holds the built-in relay address as a constant; the class can't be instantiated.
 */
package com.ralrarex.proxietalkie;

/**
 * Built-in relay defaults.
 */
public final class RelayDefaults {

    /** The default voice relay URL. */
    public static final String DEFAULT_RELAY_URL = "ws://203.0.113.10:8052";

    private RelayDefaults() {}
}
