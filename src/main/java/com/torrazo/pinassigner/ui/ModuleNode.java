/*
 * Tree node for a module record that answers display and assignment queries from the module's
 * settings. In updatePortsMastersAndSlaves it brings its children in line with the record: it
 * renames itself, and then, only when top-level ports are enumerated, it refreshes its own ports
 * and adds or removes slave and master nodes. Each tree change is reported to the model when one
 * is given. The queries fall back to defaults when the stored record is not an sopc_module.
 */
package com.torrazo.pinassigner.ui;

import jptf.jptf_2;

import sopc_library.sopc_class;

import sopc_ptf.sopc_master;
import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;

public class ModuleNode extends NodeWithPortWiring
{
    public ModuleNode(String name, jptf_2 ptf)
    {
    	super(name, ptf);
    }
    
    public ModuleNode(String name)
    {
        super(name);
    }

	public boolean isModule()
	{
		return true;
	}

    /**
     * A node whose record is missing or is not an sopc_module counts as enabled.
     */
    public boolean isEnabled()
    {
        jptf_2 ptf = getPtf();
        if ( ptf != null && ptf instanceof sopc_module )
        {
            return ((sopc_module) ptf).is_enabled();
        }
        else
        {
            return true;
        }
    }

	public boolean topLevelPortsAreEnumerated()
	{
	    boolean enumerated = false;
	    jptf_2 ptf = getPtf();
	    if ( ptf instanceof sopc_module )
	    {
	        // The setting is read with "0" as its default, so a missing setting reads as false,
	        // and any value other than "0" reads as true.
	        enumerated = !"0".equals(((sopc_module) ptf).get_sbi_assignment("Top_Level_Ports_Are_Enumerated", "0"));
	    }
	    return enumerated;
	}

    public boolean pinsAssignedAutomatically()
    {
        boolean auto = false;
        jptf_2 ptf = getPtf();
        if ( ptf instanceof sopc_module )
        {
            auto = !"0".equals(((sopc_module) ptf).get_sbi_assignment("Pins_Assigned_Automatically", "0"));
        }
        return auto;
    }
	
	/**
	 * Hides a module that has no children while its top-level ports are enumerated; any other
	 * module is shown.
	 */
	public boolean shouldDisplay()
	{
	    if ( getChildCount() == 0 && topLevelPortsAreEnumerated() )
	    {
	        return false;
	    }
	    else
	    {
	        return true;
	    }
	}
	
	public boolean isAssigned()
	{
	    // A module with no children has nothing to assign, so it reports true; otherwise the
	    // PANode check decides.
	    if ( getChildCount() == 0 )
	    {
	        return true;
	    }
	    else
	    {
	        return super.isAssigned();
	    }
	}
	
    protected void updatePortsMastersAndSlaves(sopc_module ptf, PinAssignerTreeTableModel treeModel)
    {
        // The rename runs before the enumeration check, so the name follows the record even when
        // the rest of the update is skipped.
        if ( !ptf.get_data().equals(getName()) )
        {
            setName(ptf.get_data());
            if ( treeModel != null )
            {
                treeModel.fireNodeModified(this);
            }
        }

        // When top-level ports are not enumerated, the ports, slaves and masters are all left as
        // they are.
        if ( !topLevelPortsAreEnumerated() )
        {
            return;
        }

		// Ports count as top level unless the module is instantiated in the system module; e.g.
		// when Instantiate_In_System_Module is true, topLevel is false and updatePorts keeps only
		// ports whose type is empty or export.
		boolean topLevel = !ptf.get_sbi_boolean("Instantiate_In_System_Module", false);
        updateTopLevelPorts(ptf, topLevel, treeModel);
		updateSlaveNodes(ptf, topLevel, treeModel);
		updateMasterNodes(ptf, topLevel, treeModel);
	}
	
	private void updateTopLevelPorts(sopc_module ptf, boolean topLevel, PinAssignerTreeTableModel treeModel)
	{
	    if ( ptf.is_enabled() )
		{
	    	// Takes the new record when a different one is passed, so later queries read the
	    	// current settings.
	    	if ( ptf != getPtf() )
	    	{
	    	    setPtf(ptf);
	    	    if ( treeModel != null )
	    	    {
	    	        treeModel.fireNodeModified(this);
	    	    }
	    	}
	    	
			updatePortWiring(ptf, topLevel, treeModel);
		}
	    else
	    {
	        // For a disabled module every port child is removed. The loop runs backwards so that
	        // removing child i does not shift the indices still to visit, and i is the index
	        // passed to fireNodeRemoved.
	        for (int i=getChildCount()-1; i>=0; i--)
	        {
	            PANode node = getChild(i);
	            if ( node.isPort() )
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

	protected void updateSlaveNodes(sopc_module ptf, boolean topLevel, PinAssignerTreeTableModel treeModel)
	{
		updateSlaves(ptf, topLevel, treeModel);
		// Adding and updating comes first, then slaves that are gone or disabled are pruned.
		removeUnusedSlaves(ptf, treeModel);
	}

	protected void updateMasterNodes(sopc_module ptf, boolean topLevel, PinAssignerTreeTableModel treeModel)
	{
		updateMasters(ptf, topLevel, treeModel);
		removeUnusedMasters(ptf, treeModel);
	}

	private void updateSlaves(sopc_module ptf, boolean topLevel, PinAssignerTreeTableModel treeModel)
	{
	    if ( !ptf.is_enabled() )
	    {
	        return;
	    }
	    
		for (int i=0; i<ptf.get_slave_count(); i++)
		{
			sopc_slave slavePtf = ptf.get_slave_by_index(i);

			PANode child = getChildByName(slavePtf.get_data());
			// A same-named child of another type, such as a port, is left alone and this slave is
			// skipped.
			if ( child != null && !(child instanceof SlaveNode) )
			{
				continue;
			}
			SlaveNode slaveNode = (SlaveNode) child;
			
			boolean isNew = slaveNode == null;
			if ( isNew )
			{
				slaveNode = new SlaveNode(slavePtf.get_data(), slavePtf);
			}

			slaveNode.updatePortWiring(slavePtf, topLevel, treeModel);
			// A new slave node is attached only if its wiring produced at least one port. An
			// existing slave node stays even when it is now empty.
			if ( slaveNode.getChildCount() > 0 && isNew )
			{
			    add(slaveNode);
			    if ( treeModel != null )
			    {
                    treeModel.fireNodeAdded(this, getLastChildIndex(), slaveNode);
			    }
			}
		}
	}


	private void updateMasters(sopc_module ptf, boolean topLevel, PinAssignerTreeTableModel treeModel)
	{
	    if ( !ptf.is_enabled() )
	    {
	        return;
	    }

		// Follows the same steps as updateSlaves, applied to masters.
		for (int i=0; i<ptf.get_master_count(); i++)
		{
			sopc_master masterPtf = ptf.get_master_by_index(i);

			PANode child = getChildByName(masterPtf.get_data());
			if ( child != null && !(child instanceof MasterNode) )
			{
				continue;
			}
			MasterNode masterNode = (MasterNode) child;
			
			boolean isNew = masterNode == null;
			if ( isNew )
			{
				masterNode = new MasterNode(masterPtf.get_data(), masterPtf);
			}

			masterNode.updatePortWiring(masterPtf, topLevel, treeModel);
			if ( masterNode.getChildCount() > 0 && isNew )
			{
			    add(masterNode);
				if ( treeModel != null )
				{
					treeModel.fireNodeAdded(this, getLastChildIndex(), masterNode);
				}
			}
		}
	}

	private void removeUnusedSlaves(sopc_module ptf, PinAssignerTreeTableModel treeModel)
	{
	    for (int i=getChildCount()-1; i>=0; i--)
		{
			PANode node = getChild(i);
			if ( node.isSlave() )
			{
				String slaveName = node.getName();
				sopc_slave slavePtf = ptf.get_slave_by_name(slaveName);
				
				// Removes a slave child when the module is disabled, the module has no slave of
				// that name, or that slave is disabled.
				if ( !ptf.is_enabled() || slavePtf == null || !slavePtf.is_enabled() )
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

	private void removeUnusedMasters(sopc_module ptf, PinAssignerTreeTableModel treeModel)
	{
	    for (int i=getChildCount()-1; i>=0; i--)
		{
			PANode node = getChild(i);
			if ( node.isMaster() )
			{
				String masterName = node.getName();
				sopc_master masterPtf = ptf.get_master_by_name(masterName);
				
				if ( !ptf.is_enabled() || masterPtf == null || !masterPtf.is_enabled() )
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
	
	public String getSopcClassName()
	{
		String sopcClassName = "";
		jptf_2 ptf = getPtf();
		if ( ptf != null && ptf instanceof sopc_module)
		{
		    sopc_class sopcClass = ((sopc_module) ptf).get_sopc_class();
		    if ( sopcClass != null )
		    {
		        sopcClassName = sopcClass.get_name();
		    }
		}
		// Returns an empty string when there is no module record or the record has no class.
		return sopcClassName;
	}
}
