/*
 * Checks path and file reference rules. Values set by path create their sections on the way, and a
 * segment "NAME data" picks a section by name and data. Reads of absent paths give the empty
 * string, a given default or 0. A copied section is independent of its source. File references
 * become relative only below the given folder.
 */
package com.torrazo.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrazo.sopceditor.util.EditorUtils;
import com.torrazo.utilities.altNode.AltNode;

import org.junit.Test;

/** The path rules of the document tree and of file references. */
public class DocumentPathsTest
{
    @Test
    public void pathsPickSectionsByKeyAndValueAndMakeThemWhenSetting()
    {
        AltNode root = new AltNode();
        root.setValue("CLASS/NETLIST_INFO/PIN_CONNECTION_TYPE Rnnn/ids", "R[0-9]+");
        root.setValue("CLASS/NETLIST_INFO/PIN_CONNECTION_TYPE Lnnn/ids", "L[0-9]+");
        // Setting an existing path replaces its value instead of adding a second Lnnn section, so
        // the count below stays at 2.
        root.setValue("CLASS/NETLIST_INFO/PIN_CONNECTION_TYPE Lnnn/ids", "L.*");
        assertEquals("R[0-9]+", root.getValue("CLASS/NETLIST_INFO/PIN_CONNECTION_TYPE Rnnn/ids"));
        assertEquals("L.*", root.getValue("CLASS/NETLIST_INFO/PIN_CONNECTION_TYPE Lnnn/ids"));
        // The trailing '/' here and its absence further down must name the same section.
        assertEquals(2, root.getSection("CLASS/NETLIST_INFO/").getChildCount());
        // A segment whose data matches no section reads as the empty string, not null.
        assertEquals("", root.getValue("CLASS/NETLIST_INFO/PIN_CONNECTION_TYPE Xnnn/ids"));
        assertEquals("none", root.getValue("CLASS/missing", "none"));
        root.setValue("CLASS/BOARD_DEFAULTS/CONFIGURATION img/menu_position", 7);
        assertEquals(7, root.getValueInt("CLASS/BOARD_DEFAULTS/CONFIGURATION img/menu_position"));
        // An integer that was never set reads as 0.
        assertEquals(0, root.getValueInt("CLASS/BOARD_DEFAULTS/CONFIGURATION img/offset"));

        AltNode copy = new AltNode(root.getSection("CLASS/NETLIST_INFO"));
        // The original still has two children after this removal, so the constructor must copy the
        // children rather than share them.
        copy.removeChild(0);
        assertEquals(2, root.getSection("CLASS/NETLIST_INFO").getChildCount());
        assertNull(copy.getNode("PIN_CONNECTION_TYPE Rnnn"));
    }

    @Test
    public void fileReferencesAreMadeRelativeOnlyInsideTheFolder()
    {
        assertEquals("netlist/b.net", AltFile.getRelativePath("/work/board/", "/work/board/netlist/b.net"));
        // A target outside the folder comes back unchanged and absolute.
        assertEquals("/work/other/b.net", AltFile.getRelativePath("/work/board/", "/work/other/b.net"));
        assertEquals("/work/board/netlist/b.net", AltFile.append("/work/board/", "netlist/b.net"));
        // An absolute reference is returned as it is rather than being joined to the folder.
        assertEquals("/abs/b.net", AltFile.append("/work/board/", "/abs/b.net"));
        assertEquals("b.net", AltFile.getName("c:\\boards\\b.net"));
        // Backslashes and double quotes are each escaped with a backslash, and the whole string is
        // wrapped in double quotes.
        assertEquals("\"say \\\"hi\\\" \\\\o/\"", AltString.quote("say \"hi\" \\o/"));
        assertArrayEquals(new int[] {1, 3}, EditorUtils.getListOfInts("[1, 3]"));
        // Empty input gives an empty array rather than null or an exception.
        assertArrayEquals(new int[0], EditorUtils.getListOfInts(""));
    }
}
