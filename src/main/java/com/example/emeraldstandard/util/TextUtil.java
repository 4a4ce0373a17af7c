/*
 * Prefixes chat text with a § formatting code, one for each kind of message.
 */
package com.example.emeraldstandard.util;

public final class TextUtil {
    private TextUtil() {}

    public static String info(String message) { return "§7" + message; }
    public static String warn(String message) { return "§c" + message; }
    public static String ok(String message) { return "§a" + message; }
}
