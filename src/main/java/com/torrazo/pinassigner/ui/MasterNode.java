/*
 * Port-wiring tree node whose isMaster override returns true, so it is treated as a master.
 */
package com.torrazo.pinassigner.ui;

import jptf.jptf_2;

public class MasterNode extends NodeWithPortWiring
{
    public MasterNode(String name, jptf_2 ptf)
    {
    	super(name, ptf);
    }
    
    public MasterNode(String name)
    {
        super(name);
    }

	public boolean isMaster()
	{
		return true;
	}
}
