package com.torrazo.pinassigner.model;

import com.torrazo.pinassigner.io.NetlistReader;
import com.torrazo.pinassigner.io.NetlistReaders;
import com.torrazo.pinassigner.util.NumericNameComparator;
import com.torrazo.pinassigner.util.NumericNameUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jptf.jptf_2;

import sopc_library.sopc_class;

public class Netlist {
	/** Set by enableDebugOutput / disableDebugOutput */
	private static boolean enableDebugOutput = false;

	/** The name of the file this netlist came from */
	private String filename = "";

	/** map of name->net in the netlist */
	private HashMap nets = new HashMap();

	/** map of name->device in the netlist */
	private HashMap devices = new HashMap();

	/** map of name->PinConnectionType in the netlist */
	private HashMap pinConnectionTypes = new HashMap();

	/** list of defined ModulePinMap objects */
	private ArrayList moduleMappings = new ArrayList();

	/** The name of the Device entry, from devices, used as the device containing the fpga */
	private String fpgaDeviceName = "";

	/** A list of errors encountered creating or using the netlist */
	private ArrayList errors = new ArrayList();

	public String getFilename() {
		return this.filename;
	}
	
	public void setFpgaDeviceName(String fpgaDeviceName) {
		// A null name is stored as "", so getFpgaDevice then returns null.
		if (fpgaDeviceName == null) fpgaDeviceName = "";
		this.fpgaDeviceName = fpgaDeviceName;
	}

	/**
	 * Returns the device associated with the fpga, as determined by the
	 * <code>getFpgaDeviceName()</code> call.  If there is a match, and that
	 * match refers to a legit device, that device object is returned.  If
	 * not, null is returned.
	 */
	public Device getFpgaDevice() {
		// Don't make this a static variable.  There can be more than one netlist with its own fpga.
		// The correct way to set the device is by calling setFpgaDeviceName().
		return getDevice(this.fpgaDeviceName);
	}

	public String getFpgaDeviceName() {
		return this.fpgaDeviceName;
	}

	/**
	 * Adds the device to the netlist's map of devices.
	 * @param device Device object to add into the netlist.
	 */
	public void addDevice(Device device) {
		if (device != null) {
			// A device with the same name replaces the one already stored.
			this.devices.put(device.getName(), device);
		}
	}

	/**
	 * Returns the device object associated with a given device name.
	 * @param deviceName The name of the Device
	 * @return The specified Device, or null if deviceName is invalid.
	 */
	public Device getDevice(String deviceName) {
		// An empty or null name returns null without a map lookup.
		if (deviceName != null && !"".equals(deviceName)) {
			return (Device)this.devices.get(deviceName);
		}
		else {
			// It has no name.  Don't even try to look.
			return null;
		}
	}

	public void removeDevice(Device device) {
		// Only remove the pin objects from their nets, not the pins from their devices.

		// Release the joined devices, and then remove the device itself.
		Device[] joinedDevices = device.getJoinedDevices();
		for (int i = 0; i < joinedDevices.length; ++i) {
			joinedDevices[i].setInJoinedDevice(false);
		}

		// Get all pins of this device: all pins in joinedDevices plus the pins that are in the device object itself.
		Pin[] allPins = device.getAllPins();
		for (int i = 0; i < allPins.length; ++i) {
			Pin pin = allPins[i];
			pin.getNet().removePin(pin);
		}
		this.devices.remove(device.getName());
	}

	/**
	 * Looks up a PinConnectionType object based on specified name.
	 * If no object exists with the desired name, one is created.
	 */
	public PinConnectionType getPinConnectionType(String name) {
		// This lookup creates and stores a new type when the name is unknown, so it changes the
		// map.
		PinConnectionType pinConnectionType = (PinConnectionType)this.pinConnectionTypes.get(name);
		if (pinConnectionType == null) {
			// Not found.  Insert a new one.
			pinConnectionType = new PinConnectionType(name);
			this.pinConnectionTypes.put(name, pinConnectionType);
		}
		return pinConnectionType;
	}

	public PinConnectionType[] getPinConnectionTypes() {
		PinConnectionType[] pinConnectionTypes = (PinConnectionType[])this.pinConnectionTypes.values()
			.toArray(new PinConnectionType[0]);
		// Builds a new array on every call, sorted with smaller numbers first.
		Arrays.sort(pinConnectionTypes, NumericNameComparator.getSmallestFirstComparator());
		return pinConnectionTypes;
	}

	public void removePinConnectionType(PinConnectionType pct) {
		if (pct != null) {
			// Remove the reference to the objects on devices that use it as their type.
			this.pinConnectionTypes.remove(pct.getName());

			Device[] matchingDevices = getDevices(pct);
			for (int i = 0; i < matchingDevices.length; ++i) {
				matchingDevices[i].setPinConnectionType(null);
			}
		}
	}

	/**
	 * Adds the specified net to this netlist.  It creates a map name->net
	 * @param net The net to add to the netlist.
	 */
	public void addNet(Net net) {
		if (net != null) {
			String netName = net.getName();
			// A net with the same name replaces the one already stored.
			this.nets.put(netName, net);
		}
	}

	/**
	 * Returns the net obj associated with a given net name.
	 * @param netName The name of the Net
	 * @return The specified Net, or null if netName is invalid.
	 */
	public Net getNet(String netName) {
		if (netName != null && !"".equals(netName)) {
			return (Net)this.nets.get(netName);
		}
		else {
			// It has no name.  Don't even try to look.
			return null;
		}
	}

	/**
	 * Returns the entire list of nets in this netlist.
	 * @return The array of nets in this netlist.
	 */
	public Net[] getNets() {
		Collection values = this.nets.values();
		// HashMap order, so the order of nets is unspecified.
		return (Net[])values.toArray(new Net[values.size()]);
	}

	/**
	 * Returns an array of busses.  The busses returned are connected to the specified device.
	 * If a bus is wider than specified that bus will be split into multiple busses.  This is
	 * done in an attempt to allow the widths to match the number of pins available on the
	 * other (fpga) device.
	 */
	public Bus[] getBusses(Device fromDevice, int busWidth) {
		TreeMap busses = new TreeMap();
		Device fpga = this.getFpgaDevice();
		if (fromDevice != null && fpga != null) {
			Pin[] pinsToAnalyze = fpga.getConnectedPinsOn(fromDevice);
			// Only pins whose name differs from its root name, meaning they have a numeric suffix,
			// are grouped into busses; single pins are skipped. The TreeMap keeps busses in
			// root-name order before they are sliced.
			for (int i = 0; i < pinsToAnalyze.length; ++i) {
				Pin pin = pinsToAnalyze[i];
				
				String pinName = pin.getName();
				String name = NumericNameUtils.getName(pinName); // name without brackets

				if (!pinName.equals(name)) {
					// This was a numeric suffix.  Create the bus name object.
					Bus bus = (Bus)busses.get(name);
					if (bus == null) {
						bus = new Bus(name);
						busses.put(name, bus);
					}

					// Add the pin to this bus.
					bus.addPin(pin);
				}
			}
			
			// Split each bus into slices no wider than busWidth.
			ArrayList splitList = new ArrayList();
			Iterator busIterator = busses.values().iterator();
			while (busIterator.hasNext()) {
				Bus bus = (Bus)busIterator.next();
				Bus[] splitBusses = bus.createBusSlices(busWidth);
				splitList.addAll(Arrays.asList(splitBusses));
			}
			return (Bus[])splitList.toArray(new Bus[splitList.size()]);
		}
		else {
			// Reached when either device is missing, and the map is still empty here, so this
			// returns an empty array.
			return (Bus[])busses.values().toArray(new Bus[busses.size()]);
		}
	}

	/**
	 * Returns an array of the list of pins connecting the specified device object to the
	 * FPGA in the netlist.
	 * 
	 * @param device Device to find connections for.
	 * @return Array of <code>Pin</code> objects.
	 */
	public Pin[] getPinsConnectingDeviceToFpga(Device device) {
		return getConnectedPinsOnTargetDevice(getFpgaDevice(), device);
	}

	public Pin[] getConnectedPinsOnTargetDevice(Device sourceDevice, Device targetDevice) {
		Pin[] pinsToRtn;
		if (sourceDevice != null && targetDevice != null) {
			pinsToRtn = sourceDevice.getConnectedPinsOn(targetDevice);
		}
		else {
			pinsToRtn = new Pin[0];
		}
		return pinsToRtn;
	}

	/**
	 * Returns an array of the list of devices connected to the fpga in the netlist.
	 *
	 * @return Array of <code>Device</code> objects
	 */
	public Device[] getDevicesConnectedToFpga() {
		Device fpga = getFpgaDevice();
		Device[] devices;
		if (fpga == null) {
			devices = new Device[0];
		}
		else {
			// ".*" matches every name, so this returns every device connected to the fpga.
			devices = fpga.getConnectedDevices(".*");
		}
		return devices;
	}

	/**
	 * Searches in the specified netlist info section for the sections defined below and
	 * inserts them into this structure:
	 * 	COMPONENT_TYPE / PIN_CONNECTION_TYPE
	 *  IGNORE
	 *  DEVICE_GROUP
	 *  AUTOMAP
	 *  IMPORT
	 *  DEVICE_DESCRIPTIONS
	 */
	public void addNetlistInfo(jptf_2 ptfSectionNetlistInfo) {
		if (ptfSectionNetlistInfo == null) return;

		// The global netlist info (in the altera_board_netlist_support entry) holds items that can be
		// imported into this netlist by IMPORT sections.
		sopc_class altera_board_netlist_support_class = sopc_class.get_class_by_name("altera_board_netlist_support");
		jptf_2 netlistInfoGlobal = null;
		if (altera_board_netlist_support_class != null) {
			jptf_2 ptf = altera_board_netlist_support_class.get_ptf();
			if (ptf != null) {
				netlistInfoGlobal = ptf.get_child_by_path("NETLIST_INFO");
			}
		}

		// The first pass reads ignore and pin connection type entries.
		// The second pass creates the DEVICE_GROUP entries as devices.
		// The third pass repeats the first pass so device groups are included, and handles
		// the AUTOMAP, IMPORT and DEVICE_DESCRIPTIONS entries.
		for (int i = 0; i < ptfSectionNetlistInfo.get_child_count(); ++i) {
			jptf_2 item = ptfSectionNetlistInfo.get_child(i);
			if ("IGNORE".equals(item.get_name())) {
				// This item specifies the list of devices and nets to be completely ignored.
				processIgnoreSection(item);
			}
			else if ("COMPONENT_TYPE".equals(item.get_name()) || "PIN_CONNECTION_TYPE".equals(item.get_name())) {
				// This item specifies pin connection info.
				processPinConnectionTypeSection(item);
			}
		}
		for (int i = 0; i < ptfSectionNetlistInfo.get_child_count(); ++i) {
			jptf_2 item = ptfSectionNetlistInfo.get_child(i);
			if ("DEVICE_GROUP".equals(item.get_name())) {
				// This item specifies a group of devices that can be combined into one new device.  It can build
				// upon pin connection info defined in the first pass.
				processDeviceGroupSection(item);
			}
		}
		for (int i = 0; i < ptfSectionNetlistInfo.get_child_count(); ++i) {
			jptf_2 item = ptfSectionNetlistInfo.get_child(i);
			if ("IGNORE".equals(item.get_name())) {
				processIgnoreSection(item);
			}
			else if ("COMPONENT_TYPE".equals(item.get_name()) || "PIN_CONNECTION_TYPE".equals(item.get_name())) {
				processPinConnectionTypeSection(item);
			}
			else if ("AUTOMAP".equals(item.get_name())) {
				processAutomapSection(item);
			}
			else if ("IMPORT".equals(item.get_name())) {
				if (netlistInfoGlobal != null) {
					processImportSection(item, netlistInfoGlobal);
				}
			}
			else if ("DEVICE_DESCRIPTIONS".equals(item.get_name())) {
				processDeviceDescriptionsSection(item);
			}
		}
	}

	private void processIgnoreSection(jptf_2 ignoreItem) {
		for (int i = 0; i < ignoreItem.get_child_count(); ++i) {
			jptf_2 child = ignoreItem.get_child(i);
			String childName = child.get_name();
			String data = child.get_data();
			if ("net".equals(childName)) {
				boolean foundNet = false;
				Net[] nets = getNets();
				for (int j = 0; j < nets.length; ++j) {
					Net net = nets[j];
					// The IGNORE data is a regular expression that must match the whole name, so
					// "U.*" ignores every net starting with U. Several nets can match, and a
					// pattern that matches none is only reported in debug output.
					if (net.getName().matches(data)) {
						foundNet = true;
						net.setIgnored(true);
					}
				}
				if (!foundNet) {
					debugMessage("No nets ignored with name: " + data);
				}
			}
			else if ("comp".equals(childName) || "device".equals(childName)) {
				boolean foundDevice = false;
				Device[] devices = getDevices();
				for (int j = 0; j < devices.length; ++j) {
					Device device = devices[j];
					if (device.getName().matches(data)) {
						foundDevice = true;
						device.setIgnored(true);
					}
				}
				if (!foundDevice) {
					debugMessage("No devices ignored with name: " + data);
				}
			}
			else if ("kind".equals(childName)) {
				boolean foundDeviceKind = false;
				Device[] devices = getDevices();
				for (int j = 0; j < devices.length; ++j) {
					Device device = devices[j];
					if (device.getKind().matches(data)) {
						foundDeviceKind = true;
						device.setIgnored(true);
					}
				}
				if (!foundDeviceKind) {
					debugMessage("No devices ignored with kind: " + data);
				}
			}
		}
	}

	private void processPinConnectionTypeSection(jptf_2 pinConnectionTypeNode) {
		// Returns an existing type of the same name if one exists, so repeated or imported
		// sections add to that type rather than replacing it.
		PinConnectionType pinConnectionType = getPinConnectionType(pinConnectionTypeNode.get_data());

		pinConnectionType.setDeviceNames(pinConnectionTypeNode.get_data("ids"));
		pinConnectionType.setDeviceKinds(pinConnectionTypeNode.get_data("kinds"));

		// Look at the list of pin connections for this type of device.
		for (int i = 0; i < pinConnectionTypeNode.get_child_count(); ++i) {
			jptf_2 child = pinConnectionTypeNode.get_child(i);
			String childName = child.get_name();
			if ("connect".equals(childName)) {
				String attr = child.get_data();
				// The entry needs exactly two comma-separated names. Pieces are not trimmed, and
				// trailing empty pieces are dropped, so "a," splits to one piece and is reported
				// as an error.
				String[] pins = attr.split(",");
				if (pins.length == 2) {
					pinConnectionType.addPinConnection(pins[0], pins[1]);
				}
				else {
					errorMessage("bad value in connect = \"" + attr + "\"");
				}
			}
			else if ("CONNECT".equals(childName)) {
				String pin1 = child.get_data("pin1");
				String pin2 = child.get_data("pin2");
				// Both attributes must be non-empty, otherwise nothing is added for this entry.
				if (!"".equals(pin1) && !"".equals(pin2)) {
					pinConnectionType.addPinConnection(pin1, pin2);
				}
				else {
					errorMessage("CONNECT must list both 'pin1' and 'pin2' for component type '" + pinConnectionTypeNode.get_data() + "'");
				}
			}
		}

		if (!applyPinConnectionType(pinConnectionType)) {
			debugMessage("Pin connection type matches no devices: " + pinConnectionType.getName());
		}
	}

	public boolean applyPinConnectionType(PinConnectionType pct) {
		boolean matched = false;

		String[] deviceNames = pct.getDeviceNames().split(",");
		String[] deviceKinds= pct.getDeviceKinds().split(",");
        
		Device[] devices = getDevices();
		for (int i = 0; i < devices.length; ++i) {
			Device device = devices[i];
                        
            // If the device name matches one of the names in the list (comma-separated), use this type.
			String name = device.getName();
			// A device with a null name or kind is skipped for that test only.
			if (name != null) {
				for (int k = 0; k < deviceNames.length; ++k) {
					String deviceName = deviceNames[k];
					// The pattern must match the whole name; an invalid pattern throws
					// PatternSyntaxException. A device matched by both name and kind gets the same
					// type twice. A later applied type replaces an earlier one, so the last
					// matching section wins.
					if (name.matches(deviceName)) {
						device.setPinConnectionType(pct);
						matched = true;
						break; // break out of deviceNames loop, device has been handled.
					}
				}
			}

			// If there is a "kinds" property, then find this kind in the list.  If it is found, then use this rule.
			String type = device.getKind();
			if (type != null) {
				for (int k = 0; k < deviceKinds.length; ++k) {
					String deviceType = deviceKinds[k];
					// An empty kinds list names no kind, so devices without a kind are not matched.
					if (deviceType.length() > 0 && type.matches(deviceType)) {
						device.setPinConnectionType(pct);
						matched = true;
						break; // break out of device kinds list.
					}
				}
			}
		}

		return matched;
	}

	private void processAutomapSection(jptf_2 automapItem) {
		String kind = automapItem.get_data("kind");
		String cls = automapItem.get_data("sopc_class");
		if ("".equals(kind)) {
			return;
		}
		if ("".equals(cls)) {
			return;
		}

		// See if the sopc class exists.
		sopc_class sopcClass = sopc_class.get_class_by_name(cls);
		if (sopcClass == null) {
			errorMessage("Unknown sopc class in AUTOMAP: " + cls);
			// Don't return.
		}
		
		ModulePinMap modulePinMap = new ModulePinMap(kind, cls);
		for (int i = 0; i < automapItem.get_child_count(); ++i) {
			jptf_2 child = automapItem.get_child(i);
			if ("map".equals(child.get_name())) {
				// This maps a signal on a device to a signal in the class
				String pin_map = child.get_data();
				String[] names = pin_map.split(",");
				boolean matchedSomething = false;
				// An entry without exactly two names counts as mapping nothing and is reported.
				if (names.length == 2) {
					matchedSomething = modulePinMap.addPinMap(kind, names[0], names[1]);
				}
				if (!matchedSomething) {
					errorMessage("Automap " + kind + " mapped no pins for mapping '" + pin_map + "'.");
				}
			}
			else if ("MAP".equals(child.get_name()) && child.is_section()) {
				// This maps a signal on a device to a signal in the class
				String ifcName = child.get_data("path");
				String boardPin = child.get_data("pin");
				boolean matchedSomething = false;
				if (!"".equals(ifcName) && !"".equals(boardPin)) {
					matchedSomething = modulePinMap.addPinMap(kind, ifcName, boardPin);
				}
				if (!matchedSomething) {
					errorMessage("Automap " + kind + " mapped no pins;"
						+ "path='" + ifcName + "', pin='" + boardPin + "'.");
				}
			}
		}

		// Add this mapping to the list for this netlist.
		addModulePinMap(modulePinMap);
	}

	private void processDeviceGroupSection(jptf_2 deviceGroupItem) {
		String deviceGroupName = deviceGroupItem.get_data("name");
		String deviceGroupKind = deviceGroupItem.get_data("kind");
		String devices = deviceGroupItem.get_data("devices");

		if ("".equals(deviceGroupName)) {
			return;
		}
		if ("".equals(deviceGroupKind)) {
			// The kind defaults to the group name.
			deviceGroupKind = deviceGroupName;
		}
		if ("".equals(devices)) {
			return;
		}

		// Create a list of devices in this group from the comma-separated string.
		devices = NumericNameUtils.expandBusInAssignment(devices, false);
		ArrayList deviceList = new ArrayList();
		String[] names = devices.split(",");
		for (int j = 0; j < names.length; ++j) {
			String deviceName = names[j];
			Device device = getDevice(deviceName);
			if (device != null) {
				deviceList.add(device);
			}
		}
		Device[] devicesArray = (Device[])deviceList.toArray(new Device[0]);

		// Collect any pin name mappings defined by PIN sections.  This maps old name (key) to new name (value).
		HashMap pinRenameMappings = new HashMap();

		// Collect any pin mappings defined by the PIN item.
		for (int i = 0; i < deviceGroupItem.get_child_count(); ++i) {
			jptf_2 pin = deviceGroupItem.get_child(i);
			if (pin.is_section() && "PIN".equals(pin.get_name())) {
				// Expand bus names into individual items, if any exist.
				String newNames = NumericNameUtils.expandBusInAssignment(pin.get_data("new_name"), false);
				String oldNames = NumericNameUtils.expandBusInAssignment(pin.get_data("old_name"), false);
				String[] newNamesArray = newNames.split(",");
				String[] oldNamesArray = oldNames.split(",");

				// Map from the old name to the new name.
				for (int j = 0; j < newNamesArray.length && j < oldNamesArray.length; ++j) {
					pinRenameMappings.put(oldNamesArray[j], newNamesArray[j]);
				}
			}
		}
		
		createDeviceGroup(deviceGroupName, deviceGroupKind, devicesArray, pinRenameMappings);
	}
	
	public void createDeviceGroup(String deviceGroupName, String deviceGroupKind, Device[] devices, Map pinRenameMappings) {
		if ("".equals(deviceGroupKind)) {
			deviceGroupKind = deviceGroupName;
		}
		
		Device deviceGroup = new Device(deviceGroupName, "", deviceGroupKind);

		// For each of the pins in the devices, insert the pins into a device
		// group.  Rename specific ones.
		ArrayList connecting = new ArrayList();
		HashMap pinMap = new HashMap();
		Device fpga = getFpgaDevice();
		for (int j = 0; j < devices.length; ++j) {
			Device device = devices[j];
			// With no fpga device, no pins are collected and no devices are joined, but the group
			// device is still created and added.
			if (device != null && fpga != null) {
				// For each of the pins on the other device that connect to the fpga,
				// record each fpga pin so that a pin doesn't get imported twice.
				Pin[] pins = getPinsConnectingDeviceToFpga(device);
				for (int k = 0; k < pins.length; ++k) {
					Pin pin = pins[k];
					Pin fpgaPin = pin.getConnectedPinOn(fpga);
					// Keyed by the fpga pin, so when several grouped devices reach the same fpga
					// pin, only the first device in the array contributes a pin. Reordering the
					// devices array changes which pin survives.
					if (pinMap.get(fpgaPin) == null) {
						pinMap.put(fpgaPin, pin);
						connecting.add(pin);
					}
				}

				// Add the device to the group so that the individual components that got
				// grouped are still known.
				deviceGroup.addJoinedDevice(device);
			}
		}

		// Now rename pins that are defined in pinRenameMappings, and add them to the device group.
		for (Iterator renameIterator = pinRenameMappings.keySet().iterator(); renameIterator.hasNext(); ) {
			// HashMap key order is unspecified, so renamed pins are added to the group in no fixed
			// order.
			String oldPinName = (String)renameIterator.next(); // includes device, e.g. U1A.GPIOA4
			String newPinName = (String)pinRenameMappings.get(oldPinName);
			Pin oldPin = getPin(oldPinName);
			if (oldPin == null) {
				errorMessage("DEVICE_GROUP: couldn't find old pin '" + oldPinName + "' for new name pin " + newPinName + ".");
			}
			else {
				// TODO Check to see if user is using new name for a pin that isn't renamed.
				Pin newPin = new Pin(newPinName);
				newPin.setNumber(newPinName);
				// The new pin is placed on the old pin's net, so the group pin has the same
				// connectivity as the pin it replaces.
				oldPin.getNet().addPin(newPin);
				deviceGroup.addPin(newPin);
				deviceGroup.addPinMap(oldPinName, newPin);

				// After creating the pin on the device group, make sure that the pin from the old device
				// does not go down to the loop below.
				connecting.remove(oldPin);
			}
		}

		// Collect a map of root names for the remaining pins.  The data is an ArrayList of items to rename.
		HashMap pinNameMap = createNameToPinHashMap(connecting);

		// Now rename the remaining pins and add them to the device group.
		Set keySet = pinNameMap.keySet();
		for (Iterator keyIterator = keySet.iterator(); keyIterator.hasNext(); ) {
			String pinName = (String)keyIterator.next();
			ArrayList list = (ArrayList)pinNameMap.get(pinName);
			sortPinList(list, devices);

			// Get the next available number for this pin name.  This is needed for single and multiple-bit pins.
			int index = 0;
			Pin[] childPins = deviceGroup.getAllPins();
			for (int i = 0; i < childPins.length; ++i) {
				Pin pin = childPins[i];
				if (NumericNameUtils.getName(pin.getName()).equals(pinName)) {
					int pinNumber = NumericNameUtils.getNumber(pin.getName());
					if (pinNumber >= index) {
						index = pinNumber + 1;
					}
				}
			}

			//To allow: A0-->IO_0 B0 -->IO_0 C0 -->IO_0
			//the sort will put A0 B0 C0 on the list in this order
			//--> set name as root name if only one name is found, otherwise like "LED"+0, +1...
			for (int j = 0; j < list.size(); ++j) { //add the pins
				Pin pin = (Pin)list.get(j);
				String newName;
				// A root name used by only one pin keeps that pin's full original name, with no
				// number applied.
				if (list.size() == 1) { //if only one pin with this name, keep the original one
					newName = pin.getName();
				}
				else { //pin group node names start with 0
					int pinNumber = NumericNameUtils.getNumber(pin.getName());
					if (index > pinNumber) {
						pinNumber = index;
					}
					else {
						index = pinNumber;
					}
					newName = pinName + "" + pinNumber;
					index++;
				}
				
				// For bus pin naming, the device name is not included in the pin name.
				Pin newPin = new Pin(newName);
				newPin.setNumber(newName);
				pin.getNet().addPin(newPin);
				deviceGroup.addPin(newPin);

				// Add the corresponding pin name mapping from a device-prepended name to a pin name.
				deviceGroup.addPinMap(pin.getDevice().getName() + "." + pin.getName(), newPin);
			}
		}

		addDevice(deviceGroup);
	}

	private void processImportSection(jptf_2 importSection, jptf_2 netlistInfoGlobal) {
		if (netlistInfoGlobal == null) return;

		// Look at all of the imports.  For each, there will be an associated PIN_CONNECTION_TYPE,
		// AUTOMAP, or DEVICE_GROUP.  Tack them on to the local netlist.
		for (int i = 0; i < importSection.get_child_count(); ++i) {
			jptf_2 child = importSection.get_child(i);
			if (!child.is_section()) {
				String name = child.get_name();
				String reference = child.get_data();
				if (!"".equals(reference)) {
					if ("pin_connection_type".equals(name)) {
						jptf_2 pinConnections = netlistInfoGlobal.get_child_by_path("PIN_CONNECTION_TYPE " + reference);
						if (pinConnections != null) {
							processPinConnectionTypeSection(pinConnections);
						}
					}
					else if ("automap".equals(name)) {
						jptf_2 automap = netlistInfoGlobal.get_child_by_path("AUTOMAP " + reference);
						if (automap != null) {
							processAutomapSection(automap);
						}
					}
					else if ("device_group".equals(name)) {
						jptf_2 equivalences = netlistInfoGlobal.get_child_by_path("DEVICE_GROUP " + reference);
						if (equivalences != null) {
							processDeviceGroupSection(equivalences);
						}
					}
				}
			}
		}
	}

	private void processDeviceDescriptionsSection(jptf_2 descriptions) {
		// Look at all of the DEVICE sections and set the description on each named device.
		for (int i = 0; i < descriptions.get_child_count(); ++i) {
			jptf_2 child = descriptions.get_child(i);
			if (child.is_section()) {
				String name = child.get_name();
				String reference = child.get_data();
				if (!"".equals(reference) && "DEVICE".equals(name)) {
					String deviceName = reference;
					String description = child.get_data("description");
					if (!"".equals(description)) {
						// Add the description to the corresponding device.
						Device device = getDevice(deviceName);
						if (device != null) {
							device.setDescription(description);
						}
					}
				}
			}
		}
	}

	/**
	 * Sorts the specified list of pins: first by the order of their device in
	 * the specified device array, then by name using numeric comparison.
	 * @param list The list of Pin objects to be sorted.
	 * @param connectedDeviceArray The devices that define the device order.
	 */
	private void sortPinList(ArrayList list, Device[] connectedDeviceArray) {
		// Record the device order in a string, and use smallest-number-first comparison order.
		String devices = ",";
		for (int i = 0; i < connectedDeviceArray.length; ++i) {
			// Use indexOf(), later, to check position; the commas keep U1 from matching inside U10.
			devices += connectedDeviceArray[i].getName() + ",";
		}
		final String deviceOrder = devices;

		// This is the comparator that understand numbers in the names and properly sorts 1, 2, 3, ... 10, etc.
		// Use the smallest numbers first.
		final NumericNameComparator smallestNumberFirstComparator = new NumericNameComparator(true);

		Collections.sort(list, new Comparator() {
			public int compare(Object object0, Object object1) {
				Pin pin0 = (Pin)object0;
				Pin pin1 = (Pin)object1;

				// Sort by device first.  They will be grouped by device and ordered accordingly.
				int deviceIndex0 = deviceOrder.indexOf("," + pin0.getDevice().getName() + ",");
				int deviceIndex1 = deviceOrder.indexOf("," + pin1.getDevice().getName() + ",");
				if (deviceIndex0 != deviceIndex1) {
					return deviceIndex0 - deviceIndex1;
				}

				// They are from the same device.  Sort by name.  Use the numeric comparator.
				return smallestNumberFirstComparator.compare(pin0, pin1);
			}
		});
	}

	/**
	 * Creates a mapping of root pin name to the list of pins that have that root name.
	 */
	private HashMap createNameToPinHashMap(ArrayList list) {
		HashMap rtn = new HashMap();
		for (int i = 0; i < list.size(); ++i) {
			Pin pin = (Pin)list.get(i);
			String pinName = NumericNameUtils.getName(pin.getName());
			ArrayList listForName = (ArrayList)rtn.get(pinName);
			if (listForName == null) {
				listForName = new ArrayList();
				rtn.put(pinName, listForName);
			}
			listForName.add(pin);
		}
		return rtn;
	}

	/**
	 * The expectation is that the fullPinName already contain the device name, and the string should be split into
	 * the device name and pin name.  For example, "U1C.J8-E11".
	 * @param fullPinName The name of the pin, including its component.
	 * @return The Pin object found in the netlist.
	 */
	private Pin getPin(String fullPinName) {
		// Splits at the last dot that has a non-dot on both sides, so "U1C.J8-E11" gives device
		// "U1C" and pin "J8-E11", and "A.B.C" gives device "A.B" and pin "C". The pin pattern is
		// also greedy, so both expressions cut at the same dot. A name with no such dot does not
		// match, and the whole string is used as both device name and pin name.
		String deviceName = fullPinName.replaceAll("(.*[^.])\\.[^.].*$", "$1");
		String pinName = fullPinName.replaceAll("^.*[^.]\\.([^.].*)", "$1");
		// TODO This will need to expand pin names in brackets (e.g. A[4] vs  A-4) somehow.

		Device device = getDevice(deviceName);
		Pin pin = null;
		if (device != null) {
			pin = device.getPinByName(pinName);
		}
		return pin;
	}


	public void addModulePinMap(ModulePinMap map) {
		this.moduleMappings.add(map);
	}
	
	public ModulePinMap[] getModulePinMaps() {
		return (ModulePinMap[]) this.moduleMappings.toArray(new ModulePinMap[0]);
	}
	public ModulePinMap[] getModulePinMaps(String sopcClassName) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < moduleMappings.size(); ++i) {
			ModulePinMap map = (ModulePinMap)moduleMappings.get(i);
			// Returns every map for the class, in the order they were added.
			if (map.getSopcClassName().equals(sopcClassName)) {
				list.add(map);
			}
		}
		return (ModulePinMap[]) list.toArray(new ModulePinMap[list.size()]);
	}

	public ModulePinMap getModulePinMap(String deviceKind, String sopcClassName) {
		for (int i = 0; i < moduleMappings.size(); ++i) {
			ModulePinMap map = (ModulePinMap)moduleMappings.get(i);
			// Returns the first map added for this kind and class.
			if (map.getDeviceKind().equals(deviceKind)	&& map.getSopcClassName().equals(sopcClassName)) {
				return map;
			}
		}
		return null;
	}
	
	/**
	 * Retrieves the specified ModulePinMap object.
	 * @param id The id of the object to retrieve.
	 * @return The corresponding ModulePinMap object, or null if there
	 * is no such object for the specified id.
	 */
	public ModulePinMap getModulePinMap(String id) {
		for (int i = 0; i < moduleMappings.size(); ++i) {
			ModulePinMap map = (ModulePinMap)moduleMappings.get(i);
			if (map.getId().equals(id)) {
				return map;
			}
		}
		return null;
	}
	
	public void removeModulePinMap(ModulePinMap autoMap) {
		if (autoMap != null) {
			moduleMappings.remove(autoMap);
		}
	}
	
	/**
	 * Only errors passed through here are stored and counted by hasErrors. Messages sent straight
	 * to errorMessage while reading sections are printed but not stored.
	 */
	public void addError(String error) {
		errorMessage(error);
		this.errors.add(error);
	}
	
	public String[] getErrors() {
		return (String[])this.errors.toArray(new String[this.errors.size()]);
	}
	
	public boolean hasErrors() {
		return (this.errors.size() > 0);
	}

	public static void debugMessage(String message) {
		if (enableDebugOutput) {
			System.out.println(message);
		}
	}

	static void errorMessage(String message) {
		// Always show errors.
		System.err.println(message);
	}

	/**
	 * Prints out all connections on the fpga, and their
	 * connections to boards.
	 */
	public void debugDumpFpgaConnections() {
		Device fpga = getFpgaDevice();
		debugMessage("FPGA is " + fpga.getName() + " " + fpga.getKind() + " " + fpga.getFootprint());
		Device[] connectedDevices = fpga.getConnectedDevices();
		Arrays.sort(connectedDevices, new NumericNameComparator());
		for (int i = 0; i < connectedDevices.length; ++i) {
			Device device = connectedDevices[i];
			debugMessage("  " + device.getName() + " " + device.getKind() + " " + device.getFootprint());
			// For each of the connected devices, list the pins that connect to them.
			Pin[] pins = fpga.getConnectedPinsOn(device);
			Arrays.sort(pins, new NumericNameComparator());
			for (int j = 0; j < pins.length; ++j) {
				Pin pin = pins[j];
				debugMessage("    " + pin.getName() + " " + pin.getNumber() + " (" + pin.getNet().getName() + ")");
			}
		}
	}

	public void debugDumpMultipleConnectionsToFpgaPins() {
		// Looking for pins on fpga that connect to more than one device and pin.
		Pin[] pins = getFpgaDevice().getPins();
		for (int i = 0; i < pins.length; ++i) {
			Pin pin = pins[i];
			Pin[] connectedPins = pin.getConnectedPinsOn(null);
			if (connectedPins.length > 1) {
				debugMessage("fpga pin " + pin.getNumber() + " connects to:");
				for (int j = 0; j < connectedPins.length; ++j) {
					Pin connectingPin = connectedPins[j];
					debugMessage("  " + connectingPin.getDevice().getName() + "." + connectingPin.getName());
				}
			}
		}
	}

	/**
	 * Reads a netlist at the specified file and returns the Netlist
	 * object that it creates.  If the file can't be found, a blank
	 * Netlist object is returned with an error message.
	 * 
	 * @param netlistFile The file to load as the netlist
	 * @param fpgaDeviceName The name of the fpga object within the device.
	 */
	public static Netlist readNetlist(String netlistFile, String fpgaDeviceName) {
		if (netlistFile == null) netlistFile = "";
		if (fpgaDeviceName == null) fpgaDeviceName = "";
		
		NetlistReader reader = NetlistReaders.getAppropriateReader(netlistFile);
		Netlist netlist;
		try {
            debugMessage("Reading netlist: " + netlistFile);
			// The file name is recorded only when parsing succeeds. Only FileNotFoundException is
			// caught here; other exceptions reach the caller.
			netlist = reader.parse(netlistFile);
			netlist.filename = netlistFile;
		}
		catch (FileNotFoundException ex) {
			netlist = new Netlist();
			// No file.  Empty netlist with an error.
			netlist.addError("Board netlist file not found: " + netlistFile);
		}		
		
		// The fpga name is set even on the empty netlist returned after a missing file.
		netlist.setFpgaDeviceName(fpgaDeviceName);
		return netlist;
	}

	/**
	 * Sets the enableDebugOutput flag so that debug text will be output
	 * from this class.
	 */
	public static void enableDebugOutput() {
		enableDebugOutput = true;
	}

	/**
	 * Turns off debug print statements in this class.
	 */
	public static void disableDebugOutput() {
		enableDebugOutput = false;
	}

	/**
	 * Returns the list of devices that are connected based on the specified type, or the devices
	 * without a type, if the specified type is null.  Devices joined into a device group are excluded.
	 * @param pct The PinConnectionType to match, or null to look for devices without a type.
	 * @return array Device objects of the specified type.
	 */
	public Device[] getDevices(PinConnectionType pct) {
		ArrayList list = new ArrayList();
		Device[] devices = getDevices();
		for (int i = 0; i < devices.length; ++i) {
			Device device = devices[i];

			// Find the devices that match this pin connection type, not including
			// those that are joined into device groups.
			if (!device.isInJoinedDevice() && device.getPinConnectionType() == pct) {
				list.add(device);
			}
		}
		return (Device[])list.toArray(new Device[0]);
	}

	/**
	 * Returns the list of all devices of the specified kind, not including devices
	 * that have been joined into a device group.
	 * @param kind The "kind" to match (e.g. "LVDS").
	 * @return array Device objects of the specified kind.
	 */
	public Device[] getDevicesOfKind(String kind) {
		ArrayList list = new ArrayList();
		Device[] devices = getDevices();
		for (int i = 0; i < devices.length; ++i) {
			Device device = devices[i];

			// Find the devices that are the desired kind, not including
			// those that are joined into device groups.
			if (!device.isInJoinedDevice() && device.getKind().equals(kind)) {
				list.add(device);
			}
		}
		return (Device[])list.toArray(new Device[0]);
	}

	public Device[] getDevices() {
		Collection values = this.devices.values();
		// HashMap order, so the order of devices is unspecified.
		return (Device[])values.toArray(new Device[values.size()]);
	}
        
	public Device[] getDeviceGroups() {
            ArrayList tmpList = new ArrayList();            
            
            Collection values = this.devices.values();
            Iterator it = values.iterator();
            
            while (it.hasNext()){
                Device tmp = (Device)it.next();
                if (tmp.isDeviceGroup()){
                    tmpList.add(tmp);
                }
            }
            return (Device[])tmpList.toArray(new Device[0]);
	}

	
	public String[] getPinNamesForMatchingDevices(PinConnectionType pct) {
		// Get the devices that match this pin connection type.  Then get the list of
		// names and return them as an array of Strings.
		Device[] devices = getDevices(pct);
		return getPinNames(devices);
	}

	/** Returns an array of the pin names from these devices.  Duplicate names will be removed before being returned. */
	private String[] getPinNames(Device[] devices) {
		// TreeSet orders names as plain strings, so "A10" sorts before "A2". Names shared by
		// several devices appear once.
		TreeSet uniquePinNames = new TreeSet();
		for (int i = 0; i < devices.length; ++i) {
			Pin[] pins = devices[i].getAllPins();
			for (int j = 0; j < pins.length; ++j) {
				String pinName = pins[j].getName();
				uniquePinNames.add(pinName);
			}
		}
		return (String[])uniquePinNames.toArray(new String[0]);
	}

	/** Returns an array of the pin names that connect the specified devices to the fpga.  Duplicate names will be removed before being returned. */
	public String[] getConnectedPinNames(Device[] devices) {
		// Sorted as plain strings and without duplicates, as in getPinNames.
		TreeSet uniquePinNames = new TreeSet();
		for (int i = 0; i < devices.length; ++i) {
			Pin[] pins = getPinsConnectingDeviceToFpga(devices[i]);
			for (int j = 0; j < pins.length; ++j) {
				String pinName = pins[j].getName();
				uniquePinNames.add(pinName);
			}
		}
		return (String[])uniquePinNames.toArray(new String[0]);
	}

}
