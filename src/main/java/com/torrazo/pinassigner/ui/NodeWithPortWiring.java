/*
 * Base class for tree nodes whose children are ports read from a record's PORT_WIRING section.
 * updatePortWiring first adds or refreshes a PortNode for each enabled, visible PORT entry. It
 * then removes port children whose entry is missing, disabled or hidden. Tree changes go to the
 * model when one is given, and children that are not ports are left alone by both steps.
 */
package com.torrazo.pinassigner.ui;

import jptf.jptf_2;

import sopc_ptf.sopc_port;

public abstract class NodeWithPortWiring extends PANode
{
    public NodeWithPortWiring(String name, jptf_2 ptf)
    {
    	super(name, ptf);
    }
    
    public NodeWithPortWiring(String name)
    {
        super(name);
    }

	protected void updatePortWiring(jptf_2 ptf, boolean topLevel, PinAssignerTreeTableModel treeModel)
	{
		jptf_2 portWiring = ptf.get_child_by_path("PORT_WIRING");
		if ( portWiring == null )
		{
			// Without a PORT_WIRING section nothing is added or removed, so existing port children
			// stay.
			return;
		}

		updatePorts(portWiring, topLevel, treeModel);
		removeMissingDisabledAndInvisiblePorts(portWiring, treeModel);
	}

	private void updatePorts(jptf_2 portWiring, boolean topLevel, PinAssignerTreeTableModel treeModel)
	{
		for (int i=0; i<portWiring.get_child_count(); i++)
		{
			jptf_2 portPtf = portWiring.get_child(i);
			if ( !portPtf.get_name().equals("PORT") )
			{
				continue;
			}
			
			String widthString = portPtf.get_data("width");
			String type = portPtf.get_data("type");
			
			// Below top level, only ports whose type is empty or "export" are taken; e.g. a port
			// of type "address" is skipped.
			if ( !topLevel && !"".equals(type) && !"export".equals(type) )
			{
				continue;
			}
			
            // Is_Enabled and visible count as on unless they are exactly "0".
            boolean enabled = !"0".equals(portPtf.get_data("Is_Enabled"));
            boolean visible = !"0".equals(portPtf.get_data("visible"));
			if ( !enabled || !visible )
			{
			    continue;
			}
			
			int width = 1;
			try
			{
				width = Integer.parseInt(widthString);
			}
			catch (NumberFormatException exception)
			{
				// A missing or non-numeric width falls back to 1.
				width = 1;
			}
			
			PANode child = getChildByName(portPtf.get_data());
			// A same-named child that is not a port does not block this port, so a new PortNode is
			// added beside it.
			boolean isNew = child == null || !child.isPort();
			
			PortNode portNode;
			if ( !isNew )
			{
				portNode = (PortNode) child;

				boolean changed = false;
				if ( portNode.getWidth() != width || portNode.getPtf() != portPtf )
				{
					changed = true;
				}
				portNode.setWidth(width);
				portNode.setPtf(portPtf);
				
				// A multi-bit address port may also get an LSB from its tristate interface. That
				// result is OR-ed into changed so that one structure event covers both updates.
				if ( width > 1 && "address".equals(portPtf.get_data("type")) )
				{
					changed |= setLSBOfAddressPortInTristateInterface(portWiring, portNode); 
				}

				if ( changed && treeModel != null )
				{
				    treeModel.fireNodeStructureChanged(portNode);
				}
			}
			else
			{
			    portNode = new PortNode(portPtf.get_data(), portPtf, width);
			    add(portNode);
				if ( treeModel != null )
				{
					treeModel.fireNodeAdded(this, getLastChildIndex(), portNode);
				}
			}
			
			// Pin fields are read from board-specific paths. The modified event is sent only for
			// existing nodes, because a new node's added event already covers it.
			boolean changed = portNode.setFpgaPinNumber(
			        portPtf.get_data_by_path(getBoardSpecificPortSettingPath(PortNode.FPGA_PIN_ASSIGNMENT)),
			        portPtf.get_data_by_path(getBoardSpecificPortSettingPath(PortNode.DEVICE_PIN_ASSIGNMENT)));
			if ( changed && !isNew && treeModel != null )
			{
				treeModel.fireNodeModified(portNode);
			}
		}
	}


	private boolean setLSBOfAddressPortInTristateInterface(jptf_2 portPtf, PortNode portNode)
	{
		// The parent of the wiring section must be an sopc_port; otherwise the LSB is left
		// untouched.
		jptf_2 parent = portPtf.get_parent();
		if ( !(parent instanceof sopc_port) )
		{
			return false;
		}
		
		boolean changed = false;
		int lsb = 0;
		
		sopc_port port = (sopc_port) parent;
		if ( "avalon_tristate".equals(port.get_bus_type()) )
		{
			String alignment = port.get_sbi_assignment("Address_Alignment");
			// A numeric Address_Alignment maps 16 to 4, 8 to 3, 4 to 2 and 2 to 1, and any other
			// number gives 0. Otherwise the data width decides; e.g. width 32 is over 16 but not
			// over 32, which gives 2.
			if ( alignment.matches("^[0-9]+$") )
			{
				int size = Integer.parseInt(alignment);
				if ( size == 16 )
				{
					lsb = 4;
				}
				else if ( size == 8 )
				{
					lsb = 3;
				}
				else if ( size == 4 )
				{
					lsb = 2;
				}
				else if ( size == 2 )
				{
					lsb = 1;
				}
			}
			else
			{
				int width = port.get_data_width();
				if ( width > 64 )
				{
					lsb = 4;
				}
				else if ( width > 32 )
				{
					lsb = 3;
				}
				else if ( width > 16 )
				{
					lsb = 2;
				}
				else if ( width > 8 )
				{
					lsb = 1;
				}
			}
			// Only avalon_tristate ports reach setLSB, and its result tells whether anything
			// changed.
			changed = portNode.setLSB(lsb);
		}
		
		return changed;
	}

	private void removeMissingDisabledAndInvisiblePorts(jptf_2 portWiring, PinAssignerTreeTableModel treeModel)
	{
		// The loop runs backwards so that indices stay valid after a removal and match the index
		// reported to the model.
		for (int i=getChildCount()-1; i>=0; i--)
		{
			PANode node = getChild(i);
			if ( node.isPort() )
			{
				boolean shouldRemove = false;
				
				// Finds the entry by the path "PORT <name>", the same name that updatePorts gave
				// the node.
				jptf_2 portPtf = portWiring.get_child_by_path("PORT " + node.getName());
				if ( portPtf == null )
				{
				    shouldRemove = true;
				}
				else
				{
				    boolean enabled = !"0".equals(portPtf.get_data("Is_Enabled"));
				    boolean visible = !"0".equals(portPtf.get_data("visible"));
				    if ( !enabled || !visible )
				    {
                        shouldRemove = true;
				    }
				}
				
				if ( shouldRemove )
				{
				    removeChild(node);
					if ( treeModel != null )
					{
						treeModel.fireNodeRemoved(this, i, node);
					}
				}
			}
		}
	}

    public boolean canAssignDevice()
    {
        // A device can be assigned only when the node has at least one child.
        return getChildCount() > 0;
    }
}
