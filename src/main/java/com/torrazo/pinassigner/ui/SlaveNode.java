package com.torrazo.pinassigner.ui;

import jptf.jptf_2;

/**
 * getSopcBusType reads the bus type from a slave's ptf.
 */
public class SlaveNode extends NodeWithPortWiring
{

    public SlaveNode(String info, jptf_2 ptf)
    {
        super(info, ptf);
    }

    public SlaveNode(String info)
    {
        super(info);
    }

    public boolean isSlave()
    {
        return true;
    }

}
