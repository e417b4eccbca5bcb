package com.torrazo.utilities;

public class AltString
{
    private AltString()
    {
    }

    /** s in double quotes, with inner double quotes and backslashes escaped. */
    public static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
