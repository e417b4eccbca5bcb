/*
 * Checks the name helpers behind busses and pin maps: expanding bus ranges, describing indexed
 * names, sorting by number within one base name, reading numbers out of names and making unique
 * names.
 */
package com.torrazo.pinassigner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The name rules behind busses, group names and pin maps. */
public class NumericNameUtilsTest
{
    @Test
    public void busRangesExpandInEitherDirection()
    {
        // The flag picks the form: true keeps bracketed bits ("rs[1],rs[0]"), false adds the
        // number to the name ("U5.A1"); a name with no range comes back unchanged.
        assertEquals("rs[1],rs[0]", NumericNameUtils.expandBusInAssignment("rs[1..0]", true));
        assertEquals("U5.A1,U5.A2", NumericNameUtils.expandBusInAssignment("U5.A[1..2]", false));
        assertEquals("data", NumericNameUtils.expandBusInAssignment("data", true));
        // Runs of consecutive numbers collapse to a..b, and the given order is kept, so the
        // repeated 3 after 4 is listed on its own.
        assertEquals("[0..2,5]", NumericNameUtils.getArrayDescription(new String[] {"d0", "d1", "d2", "d5"}));
        assertEquals("[3..4,3]", NumericNameUtils.getArrayDescription(new String[] {"d3", "d4", "d3"}));
    }

    @Test
    public void numbersSortByValueWithinOneBaseName()
    {
        List<String> names = new ArrayList<String>(Arrays.asList("pll_12", "pll_4", "LED[10]", "LED[9]", "clk"));
        NumericNameUtils.sortSmallestNumbersFirst((ArrayList) names);
        // Numbers compare as values, so 9 comes before 10 and 4 before 12.
        assertEquals(Arrays.asList("clk", "LED[9]", "LED[10]", "pll_4", "pll_12"), names);
        // Inside brackets a minus sign belongs to the number, while in "pll-3" the dash only
        // separates it from the name.
        assertEquals(-2, NumericNameUtils.getNumber("bridge[-2]"));
        assertEquals(3, NumericNameUtils.getNumber("pll-3"));
        // "pin" and "pin_1" are taken, so the first free suffix is _2.
        assertEquals("pin_2", NamedObjectUtils.getUniqueName("pin", new NamedObject[] {() -> "pin", () -> "pin_1"}));
        assertTrue(NumericNameUtils.allItemsInListHaveCommonName(new String[] {"U1", "U12"}));
    }
}
