/*
 * Parses a list of integers written with commas, optional square brackets and spaces.
 */
package com.torrazo.sopceditor.util;

import java.util.ArrayList;

public class EditorUtils
{
    private EditorUtils()
    {
    }

    /** "1,3" or "[1, 3]" to {1, 3}; "" to an empty array. */
    public static int[] getListOfInts(String text)
    {
        ArrayList list = new ArrayList();
        // Brackets and all whitespace are stripped before the split, and empty parts such as those
        // from ",," are skipped; a part that is not a number makes Integer.valueOf throw.
        String[] parts = (text == null ? "" : text).replaceAll("[\\[\\]\\s]", "").split(",");
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].length() > 0) list.add(Integer.valueOf(parts[i]));
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = ((Integer) list.get(i)).intValue();
        }
        return result;
    }
}
