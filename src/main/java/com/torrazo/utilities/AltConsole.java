/*
 * Writes debug lines to standard error, each prefixed with its level in brackets; the one-argument
 * form uses level 1.
 */
package com.torrazo.utilities;

/**
 * Debug printing to stderr.
 */
public class AltConsole
{
    private AltConsole()
    {
    }

    public static void dprint(String text)
    {
        dprint(1, text);
    }

    public static void dprint(int level, String text)
    {
        System.err.println("[" + level + "] " + text);
    }
}
