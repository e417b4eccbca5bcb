/*
 * Marks a node, built with or without a ptf entry, as a slave by having isSlave return true.
 */
package com.torrazo.pinassigner.ui;

import jptf.jptf_2;

public class SlaveNode extends NodeWithPortWiring
{

    public SlaveNode(String name, jptf_2 ptf)
    {
        super(name, ptf);
    }

    public SlaveNode(String name)
    {
        super(name);
    }

    public boolean isSlave()
    {
        return true;
    }

}
