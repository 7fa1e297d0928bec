/*
 * Prints each message on standard error as a single "E/tag: msg" or "W/tag: msg" line.
 */
package com.minomex.tdm.system;

/**
 * Writes each message as one line to standard error, with its level and tag.
 */
public class TDMLog {
    public static void Error(String tag, String msg) {
        System.err.println("E/" + tag + ": " + msg);
    }

    public static void Warning(String tag, String msg) {
        System.err.println("W/" + tag + ": " + msg);
    }
}
