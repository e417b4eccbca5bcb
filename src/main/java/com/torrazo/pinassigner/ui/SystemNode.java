package com.torrazo.pinassigner.ui;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Netlist;

import java.util.ArrayList;

import jptf.jptf_2;

import sopc_ptf.sopc_clock;
import sopc_ptf.sopc_module;
import sopc_ptf.sopc_system;

public class SystemNode extends PANode {
	
	private String boardName;
	private Device fpgaDevice;
	
	//Constructor
	public SystemNode(String name) {
		super(name);
	}

	private Netlist netlist;
	
	/**
	 * Always returns null here; the netlist's device is read through getFpgaDevice instead.
	 */
	public Device getDevice() {
		return null;
	}
	
	private void setFpgaDevice(Device device) {
		this.fpgaDevice = device;
	}

	protected Device getFpgaDevice() {
		return this.fpgaDevice;
	}

	public void setBoardName(String name) {
		this.boardName = name;
	}
	
	//Avoid NPEs
	public String getBoardName() {
		return this.boardName == null ? "" : this.boardName;
	}
	
	/**
	 * A system node is never editable.
	 */
	public boolean isEditable() {
		return false;
	}

	//Assumes that the model values in ptf have already been set.  The 
	//ptf is just used to detect if the number of children has changed
	public void updateModelFromSopcSystem(
		sopc_system ptf,
		PinAssignerTreeTableModel model) {
		
		// Identity comparison: only a different ptf object replaces the stored one and fires a
		// modified event.
		if (getPtf() != ptf) {
			setPtf(ptf);
			if (model != null) {
				model.fireNodeModified(this);
			}	
		}
		
		sopc_module[] modules = getModules(ptf);
		
		for (int i = 0; i < modules.length; i++) {
			boolean moduleIsNew = false;
			sopc_module module = modules[i];
			
			//1. Does module exist?  Search by name first, then by ptf
			ModuleNode node = (ModuleNode)getChildByName(module.get_data());
			if (node == null)
				node = (ModuleNode)getChildByPtf(module);
			
			if (node == null) {
				node = new ModuleNode(module.get_data(), module);
				moduleIsNew = true;
			}
				
			// New modules get a null model, so their updates fire no events while the node is not
			// yet in the tree.
			node.updatePortsMastersAndSlaves(module, moduleIsNew ? null : model);
				
			// Existing nodes are never re-added; only new, displayable modules are appended.
			if (node.shouldDisplay() && moduleIsNew)
				add(node);
			
			//Hidden modules are neither added nor announced to the model
			if (!node.shouldDisplay())
				moduleIsNew = false;
			
			if (moduleIsNew && model != null)
				model.fireNodeAdded(this, getLastChildIndex(), node);
		}
		
		// Children are scanned from last to first so removing child i does not shift the ones
		// still to visit. Child 0 is the global signals node from getModules and is never removed
		// here.
		int childCount = getChildCount();
		
		//There is always a global signals node and at least one 
		//other node, so the loop end index can be 1
		//
		for (int i = childCount - 1; i >= 1; i--) {
			PANode child = getChild(i);
			
			//We don't care about the global signals out here
			if (!(child instanceof ModuleNode))
				continue;
			
			ModuleNode moduleNode = (ModuleNode)child;
			
			boolean removeNode = false;
			
			//If the node shouldn't be displayed, then just remove it
			if (!moduleNode.shouldDisplay()) {
				removeNode = true;				
			} else {
				//Otherwise, I need to check if the module is enabled in the
				//sopc ptf.  If not, then remove the node.
				//
				sopc_module module = 
					ptf.get_module_by_name(child.getName());
				
				// A module renamed or deleted in the ptf is also removed, because it is no longer
				// found by its name.
				if (module == null || (module != null && !module.is_enabled())) {
					removeNode = true;
				}
			}
			
			// The index passed to the model is the child's position before it was removed.
			if (removeNode) {
				removeChild(child);
			
				//Notify the model of the removal
				if (model != null)
					model.fireNodeRemoved(this, i, child);
			}
		}
				
		//Ensure that this system has a clock and reset node.
		addDefaultClockAndResetPinAssignmentsIfNecessary();
		
		//Common settings, device, voltages, etc may change if a component has 
		//new settings.  Ensure that the common settings are updated after
		//each model update.
		//
		if (propagateCommonSettingsUpTheTree() && model != null) {
			model.fireNodeModified(this);
		}
	}
	
	private void addDefaultClockAndResetPinAssignmentsIfNecessary() {
		boolean hasClocksOrResets = 
			getSingleBitPortCount(true) != 0;
		
		if (!hasClocksOrResets)
			return;
		
		// Child 0 must be the global signals ModuleNode; any other type there makes this cast
		// throw.
		ModuleNode globalNode = (ModuleNode)getChild(0);
		
		for (int i = 0; i < globalNode.getChildCount(); i++) {
			PANode node = globalNode.getChild(i);
			jptf_2 ptf = node.getPtf();
			if (ptf == null)
				continue;
			
			String pinAssignment = "BOARD_COMPONENT " + getBoardName();
			// This is true when the node has no child at the board component path for the current
			// board name.
			boolean pinAssignedOutsideOfSopc =
				ptf.get_child_by_path(pinAssignment) == null;
			
			//Only pins without a board component assignment are cleared.
			//
			if (!pinAssignedOutsideOfSopc)
				continue;
			
			//Blank out the pin fpgaPin and Device Pins.  The user will have to
			//choose the assignments manually.
			//
			node.setFpgaPin(null);		
			node.setDevicePin(null);
			
			// Cleared pins are flagged so the user assigns them manually.
			node.setPinAssignedInQuartus(true);
		}
	}
 
	/**
	 * The synthetic global signals module always comes first, which keeps it at child index 0.
	 * Other modules are kept only if both visible and enabled.
	 */
	private sopc_module[] getModules(sopc_system ptf) {
		ArrayList modules = new ArrayList();
		
		modules.add(getGlobalSignalsModule(ptf));
			
		for (int i = 0; i < ptf.get_module_count(); i++) {
			sopc_module module = ptf.get_module_by_index(i);
			
			if (module.is_visible() && module.is_enabled())
				modules.add(module);
		}
		
		return (sopc_module[])modules.toArray(new sopc_module[0]);
	}
	
	private sopc_module getGlobalSignalsModule(sopc_system ptf) {
		// This module is rebuilt on every update and is never part of the system's own module
		// list.
		sopc_module gsm = new sopc_module(null, "global_signals");
		
		gsm.set_sbi_assignment(
			"Instantiate_In_System_Module",
			"0");
			
		gsm.set_sbi_assignment(
				"Top_Level_Ports_Are_Enumerated",
				"1");
				
		//Add the clocks
		sopc_clock[] clocks = ptf.get_clocks();
		for (int i = 0; i < clocks.length; i++) {
			sopc_clock clock = clocks[i];
			//Clock sources are not added as ports
			if (clock.isClockSource())
				continue;

			// An external source makes the clock port an input; any other source makes it an
			// output.
			boolean isInput = clock.get_data("source").equals("External");
			
			String clockName = clock.get_data();
			jptf_2 portNode = gsm.find_or_build_path("PORT_WIRING/PORT " + clockName, true);
			portNode.set_is_section(true);
			portNode.set_data("direction", isInput ? "input" : "output");
			portNode.set_data("width", 1);
			portNode.set_data("type", "clk");
			portNode.set_data("pin_assignment_node_path", "WIZARD_SCRIPT_ARGUMENTS/CLOCKS/CLOCK " + clock.get_data());
			
			copyPinAssignments(clock, portNode);
		}
				
		//Add the reset_n.  This will likely need to be generalized in that
		//we should have a node under the WIZARD_SCRIPT_ARGUMENTS that is
		//called reset_n and it should be mapped to a top level port
		//reset_n.  For now, we just assume that it is needed.
		
		String nodePath = "WIZARD_SCRIPT_ARGUMENTS/RESETS/RESET reset_n";
		// This is looked up or built in the system ptf, not in gsm, so the system ptf itself may
		// gain this reset section.
		jptf_2 resetNode = ptf.find_or_build_path(nodePath, true);
		resetNode.set_is_section(true);
		
		jptf_2 portNode = gsm.find_or_build_path("PORT_WIRING/PORT reset_n", true);

		int width = 1;
		
		portNode.set_data("direction", "input");
		portNode.set_data("width", width);
		portNode.set_data("type", "reset_n");
		portNode.set_data("pin_assignment_node_path", nodePath);
		
		copyPinAssignments(resetNode, portNode);
		
		return gsm;
	}
	
	private void copyPinAssignments(jptf_2 src, jptf_2 dest) {
		for (int i = 0; i < src.get_child_count(); i++) {
			jptf_2 child = src.get_child(i);
			if (child.is_section() && child.get_name().equals("BOARD_COMPONENT")) {
				//Copy the ptf part 
				jptf_2 newGuy = new jptf_2();
				// Only BOARD_COMPONENT sections are copied, each into a new node, rather than
				// adding the source child to dest.
				newGuy.set_name(child.get_name());
				newGuy.set_data(child.get_data());
				child.copy_ptf(newGuy);
				dest.add(newGuy);
			}
		}
	}
	
	protected sopc_system getSopcSystem() {
		sopc_system system = null;
		jptf_2 ptf = getPtf();
		
		// Returns null when there is no ptf or it is not an sopc_system.
		if (ptf != null && ptf instanceof sopc_system) {
			system = (sopc_system)ptf;
		}
		
		return system;
	}
		
   /**
    * Always false when there is no sopc system.
    */
   protected boolean arePinAssignmentsRequired() {
	   boolean required = false;
	   
	   if (getSopcSystem() != null) {
		   required = 
			getSingleBitPortCount(true) != 0;
	   }
	   
	   return required;
   }
   
   public Netlist getNetlist() {
	   return this.netlist;
   }
   
   //You should always be able to get to the system ptf
   protected jptf_2 getSystemPtf() {
	   return getPtf();
   }

   public void setNetlist(Netlist netlist) {
	   //Remove the two way references from all nodes before setting the
	   //netlist.  If the netlist is null, then the system node will
	   //still be in an inconsistent state and will need to have the references
	   //removed.
	   //
	   removeNetlistReferences();
			   
	   // A null netlist also clears the FPGA device.
	   this.netlist = netlist;
	   Device device = null;
	   
	   if (netlist != null) {
		   device = netlist.getFpgaDevice();
	   }
	   
	   setFpgaDevice(device);
   }
	   
}
