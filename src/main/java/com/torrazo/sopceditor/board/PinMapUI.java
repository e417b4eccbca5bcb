/*
 * Builds and maintains the board editor's panel of module pin maps, each tying a device kind to a
 * component class and mapping that class's ports to device pins. Button and table actions arrive
 * through processEvent, which dispatches to handlers that change the netlist's maps, save them
 * through the document and, for new or removed maps, call rebuildUI. rebuildUI first writes each
 * map's kind and class to the datastore so group titles can show them, then replaces the whole UI
 * subgroup, and only then refills each map's table, because populateTable looks tables up by ids
 * that addWidgets creates. Table ids and action strings carry the map id as a suffix, which
 * handlers recover by stripping everything up to the last dot.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.ModulePinMap;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.util.NumericNameComparator;
import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import jptf.jptf_2;

import misc.Jptfesque;
import misc.Misc;

import sopc_library.sopc_class;

import sopc_ptf.sopc_master;
import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_node;
import sopc_wizard.sopc_section;
import sopc_wizard.sopc_wizard_2;

public class PinMapUI extends EditorUISection {
	private static final String datastoreSectionPrefix = "pin_map_";

	/**
	 * Offered as the first combo box choice and treated like an empty cell when the table is read
	 * back, so choosing it drops that port's mapping.
	 */
	private static final String NO_PIN = "<html><font color='gray'><i>No Connection</i>";

	public PinMapUI(BoardEditorFrame frame) {
		super(frame);
	}

	// This is the UI event handling method.
	public void processEvent(final sopc_event event) {
		final String action = event.get_action();
		// The new-map action is matched exactly, while the other two are matched by prefix because
		// a map id is appended to them.
		if (action.equals("cbNewPinMap")) {
			cbNewPinMap();
			rebuildUI();
		} else if (action.startsWith("cbPinMapTableChange"))
			cbPinMapTableChange(action);
		else if (action.startsWith("cbRemovePinMap"))
			cbRemovePinMap(action);
	}

	/**
	 * Shows a dialog listing candidate classes for the first selected device's kind; when the
	 * dialog returns 4 and a real class was chosen, an existing map for that kind and class is
	 * reused instead of duplicated, and the map is saved either way.
	 */
	private void cbNewPinMap() {
		final Device[] selectedDevices = frame.getSelectedDevices();
		if (selectedDevices.length == 0)
			return;
		final String kind = selectedDevices[0].getKind();
		// Maps are keyed by device kind, so without one no dialog is shown.
		if (kind == null || "".equals(kind))
			return;

		final jptf_2 wizardSection = frame.getEditorPtf()
				.get_child_by_path("WIZARD_UI new_pin_map_dialog");

		final jptf_2 moduleTypeSection = wizardSection
				.find_section_by_assignment("id", "module_type");

		// Get list of candidate sopc classes
		final ArrayList classes = new ArrayList();
		for (int i = 0; i < sopc_class.get_class_count(); i++) {
			final sopc_class candidate = sopc_class.get_class(i);
			if (!candidate.is_visible())
				continue;
			if (!candidate.is_module())
				continue;
			// A class is offered only when its defaults set Top_Level_Ports_Are_Enumerated to
			// exactly "1"; any other or missing value excludes it.
			if (!"1"
					.equals(candidate
							.get_ptf()
							.get_data(
									"MODULE_DEFAULTS/SYSTEM_BUILDER_INFO/Top_Level_Ports_Are_Enumerated")))
				continue;

			classes.add(candidate);
		}

		// Sorting by description, ignoring case, also decides the default, since the first entry
		// after sorting becomes defaultClassName.
		Collections.sort(classes, new Comparator() {
			public int compare(final Object o1, final Object o2) {
				final sopc_class class1 = (sopc_class) o1;
				final sopc_class class2 = (sopc_class) o2;
				return (class1.get_desc()
						.compareToIgnoreCase(class2.get_desc()));

			}
		});

		// fill in sections list
		String defaultClassName = "no_such_class";
		// With no candidates a gray placeholder carrying the sentinel class name is listed and OK
		// is disabled with its action cleared, so no class can be committed.
		if (classes.size() == 0) {
			final jptf_2 item = new jptf_2();
			item.set_name("ITEM");
			item.set_is_section(true);
			item.set_data("title", "<html><font color='gray'><i>no components</i>");
			item.set_data("value", "no_such_class");
			moduleTypeSection.add_child(item);

			final jptf_2 okButton = wizardSection.find_section_by_assignment(
					"title", "OK");
			if (okButton != null) {
				okButton.set_data("enable", false);
				okButton.set_data("action", "");
			}
		} else {
			for (int i = 0; i < classes.size(); i++) {
				final sopc_class candidate = (sopc_class) classes.get(i);
				final String desc = candidate.get_desc();
				final String name = candidate.get_name();
				if (i == 0)
					defaultClassName = name;

				final jptf_2 item = new jptf_2();
				item.set_name("ITEM");
				item.set_is_section(true);
				item.set_data("title", desc);
				item.set_data("value", name);
				moduleTypeSection.add_child(item);
			}
		}

		final Jptfesque moduleTypeGroup = new Jptfesque(moduleTypeSection, true);
		System.out.println(moduleTypeGroup.toString());

		// do dialog
		final jptf_2 result = new jptf_2();
		result.set_data("deviceKind", kind);
		result.set_data("sopcClass", defaultClassName);
		final int rc = sopc_wizard_2.new_guinevere_dialog(frame, wizardSection,
				result);
		if (rc == 4) {
			final String selectedName = result.get_data("sopcClass");
			// The sentinel value is still checked here, as it is what the result holds when
			// nothing real was listed.
			if (!selectedName.equals("no_such_class")) {
				final Netlist netlist = frame.getNetlist();
				ModulePinMap modulePinMap = netlist.getModulePinMap(kind,
						selectedName);
				if (modulePinMap == null) {
					modulePinMap = new ModulePinMap(kind, selectedName);
					netlist.addModulePinMap(modulePinMap);
				}
				frame.getDocument().saveModulePinMap(modulePinMap);
			}
		}
	}

	/**
	 * Builds a fresh subgroup with one collapsible group per map, or a placeholder text when there
	 * are none, and swaps it in at position 0 of pin_mapper_group. The old subgroup is looked up
	 * before the new one, which has the same id, is inserted, so the right node is deleted.
	 */
	public void rebuildUI() {
		final String groupId = "pin_mapper_group";
		final String subgroupId = "pin_mapper_subgroup";

		final Jptfesque root = new Jptfesque();

		root.set_name("GROUP");
		root.appendAssignment("id", subgroupId);
		root.set_is_section(true);

		final sopc_node oldSubgroup = frame.get_section_by_id(subgroupId);
		final ModulePinMap[] modulePinMaps = frame.getNetlist()
				.getModulePinMaps();
		// update datastore
		for (int i = 0; i < modulePinMaps.length; i++)
			updateDatastore(modulePinMaps[i]);

		if (modulePinMaps.length == 0) {
			root.beginSection("TEXT");
			root.appendAssignment("title", "(No pin mapper types)");
			root.endSection();
		} else {
			for (int i = 0; i < modulePinMaps.length; i++) {
				final ModulePinMap map = modulePinMaps[i];
				addWidgets(root, i, modulePinMaps.length, map);
			}
		}

		// If the outer group is absent, the existing UI is left as it is.
		final sopc_node groupNode = frame.get_section_by_id(groupId);
		if (groupNode != null) {
			groupNode.delete_ui(oldSubgroup);
			groupNode.insert_ui(root, 0);
		}

		// rebuild tables
		for (int i = 0; i < modulePinMaps.length; i++)
			populateTable(modulePinMaps[i]);
	}

	/**
	 * Stores kind and class under pin_map_<id>, the path addWidgets sets as the TYPE context, so
	 * the title templates $TYPE/device_type and $TYPE/sopc_class resolve to these values.
	 */
	private void updateDatastore(final ModulePinMap map) {
		final String prefix = datastoreSectionPrefix + map.getId();
		final String deviceKind = map.getDeviceKind();
		final String sopcClassName = map.getSopcClassName();

		setDataStoreSetting(prefix + "/device_type", deviceKind);
		setDataStoreSetting(prefix + "/sopc_class", sopcClassName);
	}

	/**
	 * Appends a flow group holding a context section and a titled, collapsible group that receives
	 * a retargeted copy of the table prototype. For index 0 of 3 the title ends in "(1 of 3)".
	 */
	private void addWidgets(final Jptfesque parent, final int index, final int count,
			final ModulePinMap map) {
		final String id = map.getId();
		final boolean isCollapsed = "1".equals(getDataStoreSetting(datastoreSectionPrefix + id + "/collapsed"));

		final String sectionId = datastoreSectionPrefix + id;
		final String typeName = datastoreSectionPrefix + id;

		Jptfesque group;
		jptf_2 o;

		// The outer section is kept so saved collapse states can be applied to sections inside it
		// after both sections are closed.
		group = parent.beginSection("GROUP");
		parent.appendAssignment("layout", "flow");
		parent.appendAssignment("align", "left");

		parent.beginSection("CONTEXT");
		parent.appendAssignment("TYPE", typeName);
		parent.appendAssignment("TEMP", typeName + "/DONT_SAVE_THESE");
		parent.endSection();

		parent.beginSection("GROUP");
		parent.appendAssignment("id", sectionId);
		parent.appendAssignment("layout", "vertical");
		parent.appendAssignment("title", "<b>"
				+ AltString.quote("{{ $TYPE/device_type }}")
				+ "</b> assigned to <b>"
				+ AltString.quote("{{ $TYPE/sopc_class }}")
				+ "</b>&nbsp;&nbsp;(" + (index + 1) + " of " + count + ")");
		parent.appendAssignment("collapsed", (isCollapsed ? "1" : "0"));

		o = frame.getEditorPtf().get_child_by_path(
				"PROTOTYPE pin_map_table_prototype");
		if (o != null) {
			final Jptfesque table = new Jptfesque(o, false);
			table.set_name("GROUP");

			// Every id and action gets the map id appended; for map id "3" this gives table
			// "pin_map_table_3" and actions "cbPinMapTableChange.3" and "cbRemovePinMap.3", which
			// is how the handlers and populateTable find the right map and table.
			o = table.find_section_by_assignment("id", "pin_map_table");
			o.set_data("id", "pin_map_table_" + id);
			final String mimeType = o.get_data("drag_mime_type");
			// A per-map drag mime type keeps drags from being accepted by another map's table.
			o.set_data("drag_mime_type", mimeType + "_" + id);

			o = table
					.find_section_by_assignment("assignment_name", "device_pin");
			o.set_data("action", "cbPinMapTableChange." + id);

			o = table.find_section_by_assignment("id", "remove_button");
			o.set_data("action", "cbRemovePinMap." + id);

			parent.appendChild(table);
		}

		// Closes the titled group first, then the outer flow group.
		parent.endSection(); // GROUP
		parent.endSection(); // GROUP

		// restore ui from old saved defaults
		final jptf_2 collapsibleNode = getDataStoreNode(
				datastoreSectionPrefix + id + "/collapsible");
		// Each saved child is named by a section id and holds "1" when collapsed; only the first
		// matching section in the new group gets the value, and ids with no match are ignored.
		if (collapsibleNode != null) {
			for (int iChild = 0; iChild < collapsibleNode.get_child_count(); iChild++) {
				final jptf_2 child = collapsibleNode.get_child(iChild);
				final String childId = child.get_name();
				final boolean childCollapsed = "1".equals(child.get_data());
				final Collection sections = group.get_sections_with_assignment(
						"id", childId);
				if (!sections.isEmpty()) {
					final jptf_2 section = (jptf_2) sections.iterator().next();
					section.set_data("collapsed", childCollapsed);
				}
			}
		}
	}

	/**
	 * Clears and refills the map's table with one row per component port, largest first, each
	 * showing its current pin. The device_pin choices are NO_PIN followed by the connected pins of
	 * all devices of the map's kind; with two connected pins there are three choices.
	 */
	private void populateTable(final ModulePinMap map) {
		final CBGvGenericTable gvTable = getGvTable("pin_map_table_"
				+ map.getId());
		if (gvTable != null) {
			gvTable.empty();

			final String[] portPaths = getPortPaths(map);
			Arrays.sort(portPaths,
					NumericNameComparator.getLargestFirstComparator());
			for (int i = 0; i < portPaths.length; i++) {
				final String portPath = portPaths[i];
				final String devicePinName = map.getMappedDevicePinName(portPath);
				final sopc_section row = new sopc_section();
				row.set_name("ROW");
				row.set_data("");
				row.set_data("component_port", portPath);
				row.set_data("device_pin", devicePinName);
				gvTable.addRow(row);
			}

			final Netlist netlist = frame.getNetlist();
			final String[] connectedPinNames = netlist
					.getConnectedPinNames(netlist.getDevicesOfKind(map
							.getDeviceKind()));
			Arrays.sort(connectedPinNames,
					NumericNameComparator.getLargestFirstComparator());
			
			// Index 0 is reserved for NO_PIN, so the pin names are copied in starting at index 1.
			final String[] comboboxNames = new String[connectedPinNames.length + 1];
			comboboxNames[0] = NO_PIN;
			System.arraycopy(connectedPinNames, 0, comboboxNames, 1, connectedPinNames.length);
			gvTable.setColumnComboBoxItems("device_pin", comboboxNames);
		}
	}

	/**
	 * Reads ports from the class's MODULE_DEFAULTS: slave ports, then master ports, each prefixed
	 * by its interface name, then module-level ports with no prefix. The notInSystemModule flag
	 * becomes addPorts' all argument, so interface ports are filtered by type only when the module
	 * is instantiated in the system module.
	 */
	private String[] getPortPaths(final ModulePinMap map) {
		final sopc_class moduleClass = sopc_class.get_class_by_name(map
				.getSopcClassName());
		if (moduleClass != null) {
			final jptf_2 defaultsSection = moduleClass.get_ptf()
					.get_section_by_path("MODULE_DEFAULTS");
			final sopc_module module = new sopc_module(null, defaultsSection);
			final boolean notInSystemModule = !module
					.get_sbi_boolean("Instantiate_In_System_Module", false);

			final ArrayList ports = new ArrayList();

			for (int i = 0; i < module.get_slave_count(); i++) {
				final sopc_slave slave = module.get_slave_by_index(i);
				addPorts(slave.get_child_by_path("PORT_WIRING"), ports,
						slave.get_data(), notInSystemModule);
			}

			for (int i = 0; i < module.get_master_count(); i++) {
				final sopc_master master = module.get_master_by_index(i);
				addPorts(master.get_child_by_path("PORT_WIRING"), ports,
						master.get_data(), notInSystemModule);
			}

			// Module-level ports are taken whatever their type, and the empty prefix means no
			// slash is added.
			addPorts(module.get_child_by_path("PORT_WIRING"), ports, "", true);

			return ((String[]) ports.toArray(new String[0]));
		}

		// Unknown class: fall back to the ports already mapped
		return (map.getMappedPortPaths());
	}

	/**
	 * Adds the visible PORT children of parent, splitting multi-bit ports into one entry per bit.
	 * Port "data" on slave "s1" with width 4 and lsb 2 adds s1/data[2] through s1/data[5]; width 1
	 * adds s1/data with no index, and a width of 0 or less adds nothing.
	 */
	private void addPorts(final jptf_2 parent, final ArrayList ports, final String prefix,
			final boolean all) {
		jptf_2 port;
		if (parent == null)
			return;

		for (int iPort = 0; iPort < parent.get_child_count(); iPort++) {
			port = parent.get_child(iPort);
			if (!port.get_name().equals("PORT"))
				continue;

			final String type = port.get_data("type");
			// When filtering, only ports with an empty or "export" type pass.
			if (!all && !"".equals(type) && !"export".equals(type))
				continue;

			// Any value other than "0" counts as visible.
			final boolean visible = !"0".equals(port.get_data("visible"));
			if (!visible)
				continue;

			final int width = Misc.toInt(port.get_data("width"));

			final String portName = port.get_data();
			final String fullPath = ("".equals(prefix) ? "" : prefix + "/")
					+ portName;

			if (width == 1)
				ports.add(fullPath);
			else {
				final int lsb = Misc.toInt(port.get_data("lsb"));

				for (int iBit = 0; iBit < width; iBit++)
					ports.add(fullPath + "[" + (iBit + lsb) + "]");
			}
		}
	}

	/**
	 * The new-map button is enabled only for exactly one selected device with a non-empty kind.
	 */
	public void enableOrDisableButtons() {
		final Device[] selectedDevices = frame.getSelectedDevices();
		boolean enable = false;
		if (selectedDevices.length == 1) {
			final Device selectedDevice = selectedDevices[0];
			if (!selectedDevice.getKind().equals(""))
				enable = true;
		}
		frame.set_action_enable("cbNewPinMap", enable);
	}

	/**
	 * The map id is the text after the last dot, so "cbRemovePinMap.3" gives "3"; nothing changes
	 * unless the user confirms.
	 */
	private void cbRemovePinMap(final String action) {
		final String mapId = action.replaceAll(".*\\.", "");
		final ModulePinMap modulePinMap = frame.getNetlist().getModulePinMap(
				mapId);
		final String title = "Remove map " + mapId + "?";
		final String message = "Really remove map " + mapId + "?";
		if (frame.yesNoDialog(title, message)) {
			frame.getNetlist().removeModulePinMap(modulePinMap);
			frame.getDocument().removePinMap(modulePinMap);
			rebuildUI();
		}
	}

	/**
	 * The table is read back as the whole truth for the map: all mappings are cleared, then each
	 * row whose pin is neither empty nor NO_PIN is re-added. The map is saved even when the table
	 * is not found, and the UI is not rebuilt.
	 */
	private void cbPinMapTableChange(final String action) {
		final String mapId = action.replaceAll(".*\\.", "");
		final ModulePinMap modulePinMap = frame.getNetlist().getModulePinMap(
				mapId);
		final CBGvGenericTable gvTable = getGvTable("pin_map_table_" + mapId);
		if (gvTable != null) {
			modulePinMap.removeAllPinMaps();
			for (int i = 0; i < gvTable.getRowCount(); i++) {
				final sopc_section row = gvTable.getRow(i);
				final String componentPort = row.get_data("component_port");
				final String devicePin = row.get_data("device_pin");
				if (!"".equals(devicePin) && !NO_PIN.equals(devicePin))
					modulePinMap.addMap(componentPort, devicePin);
			}
		}

		frame.getDocument().saveModulePinMap(modulePinMap);
	}

	public void warnAboutProblems() {
		warnAboutDuplicatePinMaps();
	}

	/**
	 * Compares every pair of ports within each map and warns once per pair sharing a pin, so three
	 * ports on one pin give three warnings; ports in different maps are never compared.
	 */
	private void warnAboutDuplicatePinMaps() {
		final ModulePinMap[] modulePinMaps = frame.getNetlist()
				.getModulePinMaps();
		for (int i = 0; i < modulePinMaps.length; i++) {
			final ModulePinMap map = modulePinMaps[i];
			final String id = map.getId();

			final String[] mappedPortPaths = map.getMappedPortPaths();
			for (int j = 0; j < mappedPortPaths.length - 1; j++) {
				final String portPath1 = mappedPortPaths[j];
				final String devicePinName1 = map.getMappedDevicePinName(portPath1);
				for (int k = j + 1; k < mappedPortPaths.length; k++) {
					final String portPath2 = mappedPortPaths[k];
					final String devicePinName2 = map
							.getMappedDevicePinName(portPath2);
					if (devicePinName2.equals(devicePinName1))
						addWarning("[w] In pin map <b>\"" + id
								+ "\"</b>: pin " + devicePinName1
								+ " is mapped to both " + portPath1 + " and "
								+ portPath2);
				}
			}
		}
	}
}
