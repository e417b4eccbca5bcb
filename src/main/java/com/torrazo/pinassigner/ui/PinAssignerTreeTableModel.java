package com.torrazo.pinassigner.ui;

import com.torrazo.pinassigner.model.Bus;
import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.ModulePinMap;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.model.Pin;
import com.torrazo.pinassigner.util.NumericNameUtils;
import com.sun.examples.JTreeTable.AbstractTreeTableModel;
import com.sun.examples.JTreeTable.TreeTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import jptf.jptf_2;

import sopc_wizard.sopc_ui;

/**
 * This is a model used by the pin assigner GUI.
 * It contains methods to get/set values for every
 * cell in the table (both port name columns and
 * the pin value column.) It also updates the shared
 * signal setting of ports whenever the pin value
 * is updated.
 */

public class PinAssignerTreeTableModel extends AbstractTreeTableModel {
    
    /**
     * Column indices. SOPC_NAME must stay 0: getColumnClass gives column 0 the tree type, and
     * isCellEditable lets column 0 through even for nodes that are not editable.
     */
    public static final int SOPC_NAME = 0;
    public static final int DEVICE_NAME = 1;
    public static final int DEVICE_PIN = 2;
	public static final int NUM_COLUMNS = 3;

    /**
     * A ditto mark shown in the device column when a row's device matches the row above, so a run
     * of rows on one device shows the name only once.
     */
    public static final String REPEATED_DEVICE = "     \"";
    /**
     * Display-only placeholder, shown only when a cell has no value and the node can be assigned.
     */
    public static final String CLICK_TO_ASSIGN = "<html><small><font color='gray'><i><b>click to assign...</b></i></font></small>";
    
    private sopc_ui ui;
    
    private Netlist netlist;
    
    private String[] columnNames = {"Source Signal", "Target Device", "Device Pin"};
    
    public PinAssignerTreeTableModel(PANode root, Netlist netlist, sopc_ui ui) {
        super(root);
        this.netlist = netlist;
        
        this.ui = ui;
    }
    
    @Override
    public int getColumnCount() {
        return NUM_COLUMNS;
    }
    
    /**
     * Only the device column may be set on several selected rows at once.
     */
    public boolean canAssignMultipleRows(int column) {
        switch (column) {
            case SOPC_NAME:
                return false;
            case DEVICE_PIN:
                return false;
            case DEVICE_NAME:
                return true;
        }
        return false;
    }
    
    /**
     * Unknown columns fall back to a width of 100.
     */
    public int getPreferredColumnWidth(int column) {
    	int width = 100;
    	switch (column) {
		case SOPC_NAME:
			width = 220;
			break;
		case DEVICE_NAME:
    		width = 150;
			break;
		case DEVICE_PIN:
			width = 130;
			break;
    	}
    	return width;
	}
    
    public String getColumnName(int column) {
        if (column >= 0 && column < columnNames.length) {
            return columnNames[column];
        } else {
            return "none";
        }
    }
    
    /**
     * Single-bit ports show their FPGA pin as device name, dot, pin number. Other rows report a
     * status, checked in this order: disabled, automatic, not enumerated, then counts.
     */
    public String getToolTipText(Object nodeAsObject, int column) {
    	StringBuffer tip = new StringBuffer();
    	tip.append("<html>");
		PANode node = (PANode)nodeAsObject;
        if (node.isSingleBitPort()) {
	    	tip.append("<b>" + node.getName() + "</b>");
    		Pin pin = node.getFpgaPin();
    		if (pin != null) {
    			String pinName = pin.getDevice().getName() + "." + pin.getNumber();
        		tip.append("<br>FPGA pin assignment: <b>" + pinName + "</b>");
    		} else {
        		tip.append("<br>FPGA pin assignment: <i>none</i>");
    		}
        } else {
	    	tip.append("<b>" + node.getName() + "</b><br>");
	        if (!node.isEnabled()) {
                tip.append("Module is disabled");
	        } else {
	            if (node instanceof ModuleNode && ((ModuleNode)node).pinsAssignedAutomatically()) {
	                tip.append("Module pins will be assigned automatically");
	            } else if (node instanceof ModuleNode && !((ModuleNode)node).topLevelPortsAreEnumerated()) {
	                tip.append("Module is not enabled for the pin mapper");
	            } else {
	                // The argument picks all ports (false) or assigned ones (true). For example, 3
	                // assigned of 8 gives "3 of 8 pins are assigned".
	                int total = node.getSingleBitPortCount(false);
	                int assigned = node.getSingleBitPortCount(true);
	                if (total == assigned) {
		                tip.append("All pins are assigned");
	                } else {
		                tip.append("" + assigned + " of " + total + " pins are assigned");
	                }
	            }
	        }
        }
        return tip.toString();
    }
    
    public Object getValueAt(Object nodeAsObject, int column) {
    	PANode node = (PANode)nodeAsObject;
    	if (node == null) {
    		return null;
    	}
    	switch (column) {
    		case (SOPC_NAME) :
    			return node.getName();
    		case (DEVICE_NAME) :
    		{
    			String value = null;
    			// A repeated device becomes a ditto. The project marker outranks the node's own
    			// device.
    			if ( ! isDeviceNameRepeatedFromPreviousRow(node)) {
					if (node.isPinAssignedInQuartus()) {
						value = "<html><b>Assign in Quartus II Project</b>";
					} else {
    					Device device = node.getDevice();
	    				if (device != null) {
    	    				value = device.toString();
    					} 
					}
    			} else {
                    value = REPEATED_DEVICE;
    			}
                // A ditto row never gets the placeholder, because value is already non-null.
                if (value == null && node.canAssignDevice()) {
                    value = CLICK_TO_ASSIGN;
                }
    			return value;
    		}            
    		case (DEVICE_PIN) :
                // The project marker appears only on nodes that can take a pin or bus. Other
                // project-assigned nodes fall through and show their bus or pin.
                if (node.isPinAssignedInQuartus() &&
                        (node.canAssignPin() || node.canAssignBus())) {
                    return "<html><b>Assign in Quartus II Project</b>";
                } else if (node.isMultiBitPort()) {
                    Bus bus = node.getBus();
                    if (bus != null) {
                        return bus.toString();
                    }
                } else {
                    Pin pin = node.getDevicePin();
                    if (pin != null) {
                        return pin.getName();
                    }
                }
                if (node.canAssignPin() || node.canAssignBus()) {
                    return CLICK_TO_ASSIGN;
                }
    			return null;
			default:
				return null;
    	}
    }
    
    /**
     * Compares a row with the previous sibling, or with the parent for a first child. A top-level
     * node, or one with neither a device nor the project flag, is never a repeat.
     */
    private boolean isDeviceNameRepeatedFromPreviousRow(PANode module) {
    	PANode parent = module.getParent();
    	if (parent == null || (module.getDevice() == null && !module.isPinAssignedInQuartus())) {
    		return false;
    	}
    	
    	PANode previousRow = null;
    	int index = getIndexOfChild(parent, module);
    	if (index > 0) {
    		previousRow = (PANode)getChild(parent, index - 1);
    		// If the previous sibling has children, its last child is the row drawn just above.
    		// When that child's device or project flag differs from the sibling's, the sibling is
    		// not compared. Only the last direct child is checked.
    		if (previousRow.getChildCount() > 0) {
    			PANode child = previousRow.getChild(previousRow.getChildCount() - 1);
    			if (child.getDevice() != previousRow.getDevice()) {
    				previousRow = null;
				} else if (child.isPinAssignedInQuartus() != previousRow.isPinAssignedInQuartus()) {
    				previousRow = null;
				}
    		}
    	} else if (index == 0) {
    		previousRow = parent;
    	}
    	
		if (previousRow != null) {
			Device device = module.getDevice();
			// Devices are compared by identity, so two distinct Device objects never count as a
			// repeat.
			if ((device != null && device == previousRow.getDevice()) ||
			   (module.isPinAssignedInQuartus() && previousRow.isPinAssignedInQuartus())) {
				return true;
			}
		}
    	
    	return false;
    }
    
    public void setValueAt(Object aValue, Object nodeAsObject, int column) {
    	PANode node = (PANode)nodeAsObject;
    	// The project marker only sets the flag; the column is ignored. Any other value clears the
    	// flag first, even on the pin column.
    	if ("<html><b>Assign in Quartus II Project</b>".equals(aValue)) {
    		if (node != null) {
    			node.setPinAssignedInQuartus(true);
                fireNodeModified(node);
    			fireChildrenChanged(node);
    		}
    	} else {
    		if (node != null) {
    			node.setPinAssignedInQuartus(false);
    		}
	        // The "Unassigned" display string becomes "", which setDevice and setDevicePin both
	        // treat as a clear.
	        if ("<html><i>Unassigned</i>".equals(aValue)) {
	            aValue = "";
	        }
	        switch (column) {
	            case (DEVICE_NAME) :
	                setDevice(aValue, node);
	                break;
	            case (DEVICE_PIN) :
	                setDevicePin(aValue, node);
	                break;
	        }
    	}
        if (ui != null) {
            ui.post_event();
        }
        // Every edit recomputes shared flags over the whole tree, because one pin change can make
        // other ports shared or unshared.
        updateSharedPortSettings();
    }
    
    private void setDevice(Object aValue, PANode nodeAsObject) {
        // Values that are neither a Device nor "" are ignored without any change.
        if (aValue instanceof Device || "".equals(aValue)) {
            
            if ("".equals(aValue)) {
                aValue = null;
            }
            
            PANode node = nodeAsObject;
            // A slave or master that is its parent's only child hands the assignment to the
            // parent, so the device lands on the module row.
            if (node.isSlave() || node.isMaster()) {
                PANode parent = node.getParent();
                if (parent.getChildCount() == 1) {
                    node = parent;
                }
            }
           
            Device newDevice = (Device)aValue;
    		Device oldDevice = node.getDevice();
    		String oldPinName = null;
    		
    		// Only a different device (by identity) clears the pins and bus. The old pin name is
    		// kept so it can be carried over below.
    		if (oldDevice != newDevice) {
    			Pin oldPin = node.getDevicePin();
    			if (oldPin != null) {
    				oldPinName = oldPin.getName();
    			}
    			
                node.setFpgaPin(null);
                node.setDevicePin(null);
    			node.setBus(null);
    		}
    		
            node.setDevice(newDevice);

            // keep the previous pin if the new device has a pin of the same
            // name that is connected to the FPGA
            if (oldPinName != null && newDevice != null) {
            	Pin equivalentNewPin = newDevice.getPinByName(oldPinName);
            	if (equivalentNewPin != null) {
            		Pin equivalentFpgaPin = equivalentNewPin.getConnectedPinOn(netlist.getFpgaDevice());
            		if (equivalentFpgaPin != null) {
            	        node.setDevicePin(equivalentNewPin);
            	        node.setFpgaPin(equivalentFpgaPin);
            		}
            	}
            }

            // Modules with a non-empty "class" entry get the netlist pin map for this device kind
            // and class applied to their ports.
            if (node.isModule() && newDevice != null) {
                jptf_2 ptf = node.getPtf();
                if (ptf != null) {
                    String sopcClassName = ptf.get_data("class");
                    if (! "".equals(sopcClassName)) {
                        ModulePinMap pinMap = getNetlist().getModulePinMap(newDevice.getKind(), sopcClassName);
                        assignPinMap(node, newDevice, pinMap);
                    }
                }
            }
            // A single-bit port is pinned automatically only when the device has exactly one pin
            // connected to the FPGA. That pin then replaces any pin carried over above. With zero
            // or several such pins, nothing changes.
            if (node.isSingleBitPort() && newDevice != null) {
                Pin[] connectedPins = newDevice.getConnectedPinsOn(netlist.getFpgaDevice());
                if (connectedPins.length == 1) {
                    Pin fpgaPin = connectedPins[0];
                    node.setDevicePin(fpgaPin.getConnectedPinOn(newDevice));
                    node.setFpgaPin(fpgaPin);
                }
            }
            
            this.fireChildrenChanged(node);
            
            // fireNodeModified walks up to the root, so ancestor rows (counts, tooltips, dittos)
            // refresh too.
            this.fireNodeModified(node);
        }
    }
    
    /**
     * Paths that match no port are skipped silently. "no_assignment" marks the port
     * project-assigned. A pin found neither by name nor by number leaves the port unchanged.
     */
    private void assignPinMap(PANode master, Device device, ModulePinMap pinMap) {
        if (pinMap == null) {
            return;
        }
        String[] paths = pinMap.getMappedPortPaths();
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            PANode port = master.getChildByPath(path);
            if (port != null) {
                String mappedPinName = pinMap.getMappedDevicePinName(path);
                if ("no_assignment".equals(mappedPinName)) {
                    port.setPinAssignedInQuartus(true);
                } else {
                    Pin pin = device.getPinByName(mappedPinName);
                    if (pin == null) {
                        // fall back to looking the pin up by its number
                        pin = device.getPinByNumber(mappedPinName);
                    }
                    if (null != pin) {
                        port.setDevicePin(pin);
                        port.setFpgaPin(pin.getConnectedPinOn(netlist.getFpgaDevice()));
                    }
                }
            }
        }
    }

    private void setDevicePin(Object aValue, PANode nodeAsObject) {
        // Null or "" clears both pins. "" then matches neither branch below, so the clear is all
        // that happens.
        if (aValue == null || aValue.equals("")) {
            nodeAsObject.setDevicePin(null);
            nodeAsObject.setFpgaPin(null);
        }
        if (aValue instanceof Pin) {
            Pin pin = (Pin)aValue;
            nodeAsObject.setDevicePin(pin);
            nodeAsObject.setFpgaPin(pin.getConnectedPinOn(netlist.getFpgaDevice()));
        } else if (aValue instanceof Bus) {
            PANode node = nodeAsObject;
            Bus bus = (Bus)aValue;
            // The bus is stored before assignBusSignals runs, which spreads it over the bit ports.
            // Only this branch fires an event.
            node.setBus(bus);
            node.assignBusSignals();
            this.fireChildrenChanged(node);
        }
    }
    
    /**
     * Updates the value of a port's shared indicator based on whether
     * the pin assigned to the port is used by any other ports.
     */
    private void updateSharedPortSettings() {
        // Two passes. First every port is reset: a port without a device pin gets its original
        // setting, all others false. Then ports that share an FPGA pin are marked. For example,
        // ports A, B and C on one pin: A is stored, B marks B and A, C marks C.
        ArrayList portNodes = new ArrayList();
        addPortNodes((PANode)this.getRoot(), portNodes);
        HashMap fpgaPinToNodeMap = new HashMap();
        
        // a port without a device pin keeps its original shared setting,
        // a port with a device pin is not shared
        for (int i = 0; i < portNodes.size(); i++) {
            PortNode node = (PortNode)portNodes.get(i);
            boolean isShared = false;
            // A port with a device pin but no FPGA pin ends up not shared.
            if (node.getDevicePin() == null) {
                isShared = node.wasOriginallyShared();
            }
            node.setShared(isShared);
        }
        
        // now set shared ports together if they have the same FPGA pin assigned
        for (int i = 0; i < portNodes.size(); i++) {
            PortNode node = (PortNode)portNodes.get(i);
            Pin pin = node.getFpgaPin();
            if (pin != null) {
                PortNode otherNode = (PortNode)fpgaPinToNodeMap.get(pin);
                if (otherNode == null) {
                    fpgaPinToNodeMap.put(pin, node);
                } else {
                    node.setShared(true);
                    if (! otherNode.isShared()) {
                        otherNode.setShared(true);
                    }
                }
            }
        }
    }
    
    /**
     * Adds all leaf child ports to an ArrayList
     */
    private void addPortNodes(PANode node, ArrayList portNodes) {
        // Only leaves are collected, so a bus contributes its bit ports rather than itself. Leaves
        // that are not PortNodes are skipped.
        if (node.getChildCount() == 0) {
            if (node instanceof PortNode) {
                portNodes.add(node);
            }
        } else {
            for (int i = 0; i < node.getChildCount(); i++) {
                PANode child = node.getChild(i);
                addPortNodes(child, portNodes);
            }
        }
    }
    
    public void fireNodeRemoved(PANode parent, int offset, PANode removedChild) {
    	fireTreeNodesRemoved(this, parent.getTreePath(),
    			new int[] {offset}, new Object[] {removedChild});
    }
    
    public void fireNodeAdded(PANode parent, int offset, PANode addedChild) {
    	fireTreeNodesInserted(this, parent.getTreePath(),
    			new int[] {offset}, new Object[] {addedChild});
    }
    
    public void fireNodeModified(PANode node) {
        while (node != null) {
            // One change event per ancestor, from the node up to the root, each with empty index
            // arrays.
            fireTreeNodesChanged(this, node.getTreePath(), new int[] {}, new Object[] {});
            node = node.getParent();
        }
    }
    
    public void fireNodeStructureChanged(PANode node) {
    	this.fireTreeStructureChanged(this, node.getTreePath(), null, null);
    }
    
    public void fireChildrenChanged(PANode node) {
        // Passes the children with an empty index array.
        Object[] children = node.getChildren();
        this.fireTreeNodesChanged(this, node.getTreePath(),
                new int[] {}, children);
    }
    
    public void update() {
    	// The root must be a SystemNode, otherwise this cast throws.
    	SystemNode root = (SystemNode)this.getRoot();
        this.fireTreeStructureChanged(this, root.getTreePath(), new int[] {}, root.getChildren());
    }

    @Override
    public Object getChild(Object object, int index) {
        PANode parent = (PANode)object;
        return parent.getChild(index);
    }

    @Override
    public int getChildCount(Object object) {
        return ((PANode)object).getChildCount();
    }

    /**
     * Column 0 reports the TreeTableModel type, which marks it as the tree column.
     */
    @Override
    public Class getColumnClass(int column) {
        if (column == SOPC_NAME) {
            return TreeTableModel.class;
        } else {
            return String.class;
        }
    }
    
    @Override
    public boolean isCellEditable(Object object, int column) {
        if (object == null) {
            return false;
        }
        PANode node = (PANode)object;
        // Column 0 stays editable for every node. The other columns require isEditable.
        if (column != SOPC_NAME && ! node.isEditable()) {
            return false;
        }
        switch (column) {
            case DEVICE_PIN:
                if (node.canAssignBus()) {
                    return true;
                }
                if (node.canAssignPin()) {
                    return true;
                }
                return false;
        }
        return true;
    }
    
    public void setNetlist(Netlist netlist) {
        SystemNode root = (SystemNode)this.getRoot();
        // The root gets the new netlist before this model does, then its children are refreshed.
        root.setNetlist(netlist);
        this.netlist = netlist;
        fireChildrenChanged(root);
    }
    
    public Netlist getNetlist() {
        if (netlist == null) {
            // Never returns null. With no netlist set, each call gives a new empty Netlist, so
            // nothing stored in it is kept.
            return new Netlist();
        } else {
            return netlist;
        }
    }
    
    /**
     * Adds an assignment to a node.
     * 
     * Requires the path to a node and pin/device assignments.
     * 
     * The path should consist of a full path to the node in the SOPC builder
     * system, for example ".upr2_control_top_inst.ufifo1_inst.ufifo1_dcfifo.m_dcfifo".
     * If the path is left blank or null, it will be ignored.
     * 
     * Pin assignments are expanded and split at commas; each part is a
     * "device.pin" name and is assigned to the ports in bit order.  For a bus,
     * the ports under the bus are assigned, so a whole bus can be assigned at once.
     * 
     * The method also accepts "no_assignment" or "assign_in_quartus", which tells it to
     * ignore any pin settings and assign in the Quartus II project settings.
     * 
     * Errors in paths/assignments are reported in the returned list, and the method
     * keeps on processing the remaining assignments.
     * 
     * @param path is the path to the PANode/SOPC node/port where the assignment should be made.
     * Set to null or empty to ignore this set of assignments.
     * @param pinAssignment is a list of pin names for the port.
     * Set to null or empty to ignore.
     * Set to "assign_in_quartus" or "no_assignment" to assign to the Quartus project.
     * Set to "unassigned" to remove all pin assignment information.
     * @param deviceAssignment is a device name.
     * Set to null or empty to ignore.  Set to one of the keyword "assign_in_quartus" or "no_assignment" to
     * use the Quartus project assignment.  Set to "unassigned" to unassign the device.
     * @return an ArrayList containing messages produced while trying to make the assignments.  The
     * returned list is never null.
     */
    public ArrayList addPinAssignment(String path, String pinAssignment, String deviceAssignment) {
    	ArrayList problems = new ArrayList();
    	// Only "" becomes null. Null stays null and whitespace is kept.
    	path = returnNonEmptyStringOrNull(path);
    	pinAssignment = returnNonEmptyStringOrNull(pinAssignment);
    	deviceAssignment = returnNonEmptyStringOrNull(deviceAssignment);
    	// Without an FPGA device nothing is applied, and this single message is returned.
    	if (getNetlist().getFpgaDevice() == null) {
        	problems.add("The FPGA device was not found in the netlist.");
    	} else if (path != null) {
    		PANode root = (PANode)getRoot();
    		PANode panode = root.getChildByPath(path);
    		if (panode != null) {
    			// Precedence: pin "unassigned", then device "unassigned", then a project keyword
    			// in either field, then device and pin.
    			if (isUnassignedPinValue(pinAssignment)) {
    				// unassign may mean "unassign everything" for this path
    				panode.setPinAssignedInQuartus(false);
    				panode.setFpgaPin(null);
    				panode.setDevicePin(null);
    				panode.setBus(null);
    	            fireNodeModified(panode);
    			} else if (isUnassignedPinValue(deviceAssignment)) {
    				// device unassigned means unassign device, nothing else
    				panode.setPinAssignedInQuartus(false);
    				// Calls the node directly rather than setDevice, so pins and bus stay as they
    				// were.
    				panode.setDevice(null);
    	            fireNodeModified(panode);
    	            fireChildrenChanged(panode);
    			} else if (isAssignedInQuartusValue(deviceAssignment) || isAssignedInQuartusValue(pinAssignment)) {
    				// assigned in Quartus means ignore everything but the fact it is assigned
			        panode.setPinAssignedInQuartus(true);
		            fireChildrenChanged(panode);
		            fireNodeModified(panode);
    			} else {
    				// any other assignment should be handled like a pin assignment
    				panode.setPinAssignedInQuartus(false);
    				// The device goes first because setDevice clears the pins when the device
    				// changes. The list also collects success messages.
    				assignDevice(panode, deviceAssignment, problems);
    	        	assignPin(panode, pinAssignment, problems);
    			}
    			// Runs only when the path resolved to a node.
    			updateSharedPortSettings();
	        } else {
	        	problems.add("Bad SOPC path : " + path);
	        }
    	}
    	return problems;
    }

    public void unassignAllPins() {
        SystemNode root = (SystemNode)getRoot();
        unassignNode(root);
    }

    /**
     * Unassigns any pin assigned on this node or below.
     */
    private void unassignNode(PANode node) {
        // Children are cleared before their parent. Pins are cleared only on nodes that have a
        // device. The project flag is cleared everywhere, without an event.
        if (node == null) {
            return;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            unassignNode(node.getChild(i));
        }
        if (node.getDevice() != null) {
	        node.setFpgaPin(null);
	        node.setDevicePin(null);
	        node.setDevice(null);
	        node.setBus(null);
	        fireNodeModified(node);
        }
        node.setPinAssignedInQuartus(false);
    }
    
    /**
     * Automatically assigns devices to modules.  Will unassign the pins already assigned.
     * For each unassigned module in the order they appear in the SOPC system:
     * 
     * - Find the pin maps for its sopc class name that map at least one of its ports.
     * - Take the first available device whose kind matches one of those pin maps.
     * - Assign that device to the module and remove it from the available devices.
     */
    public void autoAssignPins() {
        // Only direct children of the root that are modules are considered, in tree order.
        unassignAllPins();
        
        Device[] devices = getNetlist().getDevicesConnectedToFpga();
        // A mutable copy, so each device can be given to at most one module per run.
        ArrayList availableDevices = new ArrayList(Arrays.asList(devices));
        
        SystemNode root = (SystemNode)getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            PANode node = root.getChild(i);
            if (node.isModule() && ! node.isAssigned()) {
                autoAssignModule((ModuleNode)node, availableDevices);
            }
        }
    }
    
    /**
     * Tries to assign the module to one of the available devices in the ArrayList.
     * If so, removes that device from the list.  Uses the pin maps for the module
     * to consider devices for assignment.
     */
    private void autoAssignModule(ModuleNode node, ArrayList availableDevices) {
        // Takes the first device, in netlist order, whose kind matches any compatible pin map.
        // With none, the module stays unassigned.
        ArrayList pinMaps = getCompatiblePinMaps(node);
        
        ArrayList deviceNames = new ArrayList();
        for (Iterator i = pinMaps.iterator(); i.hasNext();) {
            ModulePinMap pinMap = (ModulePinMap)i.next();
            deviceNames.add(pinMap.getDeviceKind());
        }
        
        // now iterate through the list of available devices and pick one with a compatible name
        // deviceNames is cumulative of all pin maps for this implementation.
        ArrayList compatibleDevices = new ArrayList();
        for (Iterator i = availableDevices.iterator(); i.hasNext();) {
            Device device = (Device)i.next();
            if (deviceNames.contains(device.getKind())) {
                compatibleDevices.add(device);
            }
        }
        
        // Messages from the assignment are discarded.
        ArrayList dummyList = new ArrayList();
        if (compatibleDevices.size() > 0) {
            Device device = (Device)compatibleDevices.get(0);
            assignDevice(node, device.getName(), dummyList);
            // Removed so later modules cannot receive the same device.
            availableDevices.remove(device);
        }
    }
    
    /**
     * Gets a list of all pin maps for the module's sopc class name that
     * map at least one of the module's single bit ports.
     */
    private ArrayList getCompatiblePinMaps(ModuleNode node) {
        String sopcClassName = node.getSopcClassName();
        ModulePinMap[] pinMaps = getNetlist().getModulePinMaps(sopcClassName);
        
        ArrayList compatiblePinMaps = new ArrayList();
        
        for (int i = 0; i < pinMaps.length; i++) {
            ModulePinMap pinMap = pinMaps[i];
            if (moduleHasAtLeastOneMappedPin(node, pinMap)) {
                compatiblePinMaps.add(pinMap);
            }
        }
        
        return compatiblePinMaps;
    }
    
    /**
     * Returns true iff a port path of the pin map leads to a single bit
     * port of the module.
     */
    private boolean moduleHasAtLeastOneMappedPin(ModuleNode node, ModulePinMap pinMap) {
        String[] paths = pinMap.getMappedPortPaths();
        for (int j = 0; j < paths.length; j++) {
            PANode subnode = node.getChildByPath(paths[j]);
            if (subnode != null && subnode.isSingleBitPort()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Exact, case-sensitive match on the table marker or either keyword.
     */
    private boolean isAssignedInQuartusValue(Object object) {
    	if ("<html><b>Assign in Quartus II Project</b>".equals(object)) {
    		return true;
    	}
    	if ("no_assignment".equals(object)) {
    		return true;
    	}
    	if ("assign_in_quartus".equals(object)) {
    		return true;
    	}
    	return false;
    }
    
    private boolean isUnassignedPinValue(Object value) {
        // Exact, case-sensitive match, so "Unassigned" without the markup is not recognised.
        if ("<html><i>Unassigned</i>".equals(value)) {
            return true;
        }
        if ("unassigned".equals(value)) {
            return true;
        }
        return false;
    }
    
    private void assignDevice(PANode modulePort, String deviceName, ArrayList problems) {
        // No device given means nothing is done and no message is added.
        if (deviceName == null) {
            return;
        }
        Device device = netlist.getDevice(deviceName);
        if (device != null) {
            setDevice(device, modulePort);
            // Success messages go into the same list as errors.
            problems.add("Set device for " + modulePort.getPath() + " to " + deviceName);
        } else {
            problems.add("No such device " + deviceName);
        }
    }
    
    /**
     * 
     * @param modulePort is the port or bus to assign the pin values to.
     * @param pinAssignment is a string of pin names assigned in order.
     * @param problems is the list of problems used to report any errors.
     */
    private void assignPin(PANode modulePort, String pinAssignment, ArrayList problems) {
        if (pinAssignment == null) {
            return;
        }
        if (! modulePort.isPort()) {
            problems.add(modulePort.getPath() + " is not a port.");
            return;
        }

        PortNode port = (PortNode)modulePort;
        // After expansion, parts are split at commas and are not trimmed, so spaces become part of
        // the name. Parts are matched to ports in order. Extra parts are reported and dropped. Too
        // few leave the trailing ports untouched, so "d.1,d.2" on a 4-bit bus sets only the first
        // two.
        pinAssignment = NumericNameUtils.expandBusInAssignment(pinAssignment, false);
        PortNode[] ports = getListOfPorts(port);
        String[] assignments = pinAssignment.split(",");
        if (assignments.length > ports.length) {
            problems.add("In bus " + modulePort.getPath() + ", only " + ports.length + " pins assigned for assignment " + pinAssignment);
        }
        for (int i = 0; i < ports.length && i < assignments.length; i++) {
            handleDevicePinAssignment(ports[i], assignments[i], problems);
        }
    }
    
    private void handleDevicePinAssignment(PortNode modulePort, String devicePinAssignment, ArrayList problems) {
        // The device is everything before the first dot, the pin everything after the last. For
        // example, "U3.A12" gives "U3" and "A12", and "a.b.c" gives "a" and "c". With no dot, both
        // are the whole string.
        String deviceName = devicePinAssignment.replaceAll("\\..*$", "");
        String pinName = devicePinAssignment.replaceAll("^.*\\.", "");
        Device device = netlist.getDevice(deviceName);
        if (device != null) {
            Pin devicePin = device.getPinByName(pinName);
            if (devicePin != null) {
                // Sets only the pins. The port's device is not changed and no event is fired.
                setDevicePin(devicePin, modulePort);
                problems.add("Set device pin for " + modulePort.getPath() + " to " + devicePinAssignment);
            } else {
                problems.add("No pin named " + pinName + " on " + deviceName);
            }
        } else {
            problems.add("No device named " + deviceName);
        }
    }
    
    /**
     * Gets a list of all ports beneath a module port.  If it isn't a bus,
     * the list holds just the port itself.
     */
    private PortNode[] getListOfPorts(PortNode modulePort) {
        ArrayList list = new ArrayList();
        if (modulePort.isBus()) {
            // Every child of a bus must be a PortNode, or the array conversion below throws.
            list.addAll(Arrays.asList(modulePort.getChildren()));
        } else {
            list.add(modulePort);
        }
        return (PortNode[])list.toArray(new PortNode[list.size()]);
    }
    
    /**
     * Converts empty strings to null.
     * 
     * @param value
     * @return the same value, or null if it is an empty string.
     */
    private String returnNonEmptyStringOrNull(String value) {
    	if ("".equals(value)) {
    		return null;
    	}
    	return value;
    }
}
