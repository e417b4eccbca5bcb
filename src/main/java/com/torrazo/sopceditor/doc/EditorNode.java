package com.torrazo.sopceditor.doc;

import com.torrazo.utilities.altNode.AltNode;

import jptf.jptf_2;

/**
 * Converts between the document's AltNode tree and the host's PTF tree.
 */
public class EditorNode
{
    private EditorNode()
    {
    }

    /** key to name, value to data, kind 2 to section. */
    public static jptf_2 convert(AltNode node)
    {
        jptf_2 ptf = new jptf_2();
        ptf.set_name(node.getKey());
        ptf.set_data(node.getValue());
        ptf.set_is_section(node.getKind() != AltNode.ASSIGNMENT);
        for (int i = 0; i < node.getChildCount(); i++)
        {
            ptf.add_child(convert(node.getChild(i)));
        }
        return ptf;
    }

    /** The reverse of convert; a nameless root becomes a container. */
    public static AltNode convert(jptf_2 ptf)
    {
        AltNode node = new AltNode();
        node.setKey(ptf.get_name());
        node.setValue(ptf.get_data());
        if (!"".equals(ptf.get_name()))
        {
            node.setKind(ptf.is_section() ? AltNode.SECTION : AltNode.ASSIGNMENT);
        }
        for (int i = 0; i < ptf.get_child_count(); i++)
        {
            node.addChild(convert(ptf.get_child(i)));
        }
        return node;
    }
}
