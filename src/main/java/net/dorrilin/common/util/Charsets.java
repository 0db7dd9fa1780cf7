/*
 * Exposes the JDK UTF-8 charset under one shared name; the private constructor prevents instances.
 */
package net.dorrilin.common.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charset constants (Guava-style).
 */
public final class Charsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
