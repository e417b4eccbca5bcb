package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.model.PinConnectionType;
import com.torrazo.pinassigner.util.NumericNameComparator;
import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import jptf.jptf_2;

import misc.Jptfesque;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_node;
import sopc_wizard.sopc_section;
import sopc_wizard.sopc_wizard_2;

public class PinConnectionTypeUI extends EditorUISection {

	/**
	 * Used both as the label and as the "no connection" value in the pin2 column, and compared by
	 * equality.
	 */
	private static final String NO_PIN = "<html><font color='gray'><i>No Connection</i>";

	private static final String datastoreSectionPrefix = "pin_connection_type_";

	public PinConnectionTypeUI(BoardEditorFrame newFrame) {
		super(newFrame);
	}

	public void processEvent(sopc_event event) {
		String action = event.get_action();
		if (action.equals("cbNewPinConnectionType")) {
			cbNewPinConnectionType();
		} else if (action.startsWith("cbPinConnectionTableChange")) {
			cbPinConnectionTableChange(action);
		} else if (action.startsWith("cbRemovePinConnectionType")) {
			cbRemovePinConnectionType(action);
		}
	}

	public void rebuildUI() {

		String groupName = "pin_connection_type_group";
		String subgroupName = "pin_connection_type_subgroup";

		Jptfesque ptf = new Jptfesque();
		ptf.set_name("GROUP");
		ptf.appendAssignment("id", subgroupName);
		ptf.set_is_section(true);

		// Save the previous ui so we can remove the old devices from the group
		sopc_node oldui = frame.get_section_by_id(subgroupName);

		PinConnectionType[] pinConnectionTypes = frame.getNetlist()
				.getPinConnectionTypes();

		// Update the dataStore settings for each PinConnectionType
		for (int i = 0; i < pinConnectionTypes.length; i++) {
			updateDatastore(pinConnectionTypes[i]);
		}

		// Create widgets for each PinConnectionType
		if (pinConnectionTypes.length == 0) {
			ptf.beginSection("TEXT");
			ptf.appendAssignment("title", "(No pass throughs)");
			ptf.endSection();
		} else {
			for (int i = 0; i < pinConnectionTypes.length; i++) {
				PinConnectionType pinCon = pinConnectionTypes[i];
				addWidgets(ptf, i, pinConnectionTypes.length, pinCon);
			}
		}

		// Delete old widgets, and add new
		sopc_node group = frame.get_section_by_id(groupName);
		if (group != null) {
			group.delete_ui(oldui);
			group.insert_ui(ptf, 0);
		}

		// Populate table
		for (int i = 0; i < pinConnectionTypes.length; i++) {
			populateTable(pinConnectionTypes[i]);
		}
	}

	private void populateTable(PinConnectionType con) {

		// Get the gvTable
		CBGvGenericTable gvTable = getGvTable("pin_connection_table_"
				+ con.getName());
		if (gvTable != null) {
			gvTable.empty();

			Map allPinConnections = con.getAllPinConnections();
			String[] pinNames = frame.getNetlist()
					.getPinNamesForMatchingDevices(con);
			Arrays.sort(pinNames, NumericNameComparator
					.getSmallestFirstComparator());
			ArrayList pinsAlreadyShown = new ArrayList();

			// For each pin
			for (int i = 0; i < pinNames.length; i++) {
				String pin1 = pinNames[i];

				// If we haven't added it already
				if (!pinsAlreadyShown.contains(pin1)) {
					String pin2 = (String) allPinConnections.get(pin1);
					if (pin2 == null)
						pin2 = NO_PIN;

					// Create row and add it to the table
					sopc_section newRow = new sopc_section();
					newRow.set_name("ROW");
					newRow.set_data("");
					newRow.set_data("pin1", pin1);
					newRow.set_data("pin2", pin2);
					gvTable.addRow(newRow);

					// Keep track of these pins
					pinsAlreadyShown.add(pin1);
					if (!NO_PIN.equals(pin2)) {
						pinsAlreadyShown.add(pin2);

						// Also remove both pins from the connection map
						allPinConnections.remove(pin1);
						allPinConnections.remove(pin2);
					}
				}
			}

			// Configure combo boxes
			String[] comboboxNames = new String[pinNames.length + 1];
			comboboxNames[0] = NO_PIN;
			System.arraycopy(pinNames, 0, comboboxNames, 1, pinNames.length);
			gvTable.setColumnComboBoxItems("pin2", comboboxNames);
		}
	}

	private void updateDatastore(PinConnectionType con) {
		// Update the datastore section for this pass through
		String path = datastoreSectionPrefix + con.getName();
		setDataStoreSetting(path + "/name", con.getName());

		String description;
		String whatToDisplay;
		String kinds = con.getDeviceKinds();
		// A non-empty device kind takes precedence over device names.
		if (kinds.length() > 0) {
			description = "Devices of type:";
			whatToDisplay = kinds;
		} else {
			description = "Devices named:";
			whatToDisplay = con.getDeviceNames();
		}
		setDataStoreSetting(path + "/description", description);
		setDataStoreSetting(path + "/what", whatToDisplay);
	}

	private void addWidgets(Jptfesque group, int i, int max,
			PinConnectionType con) {

		// Whether this connection section should be collapsed
		boolean collapsed = "1".equals(getDataStoreSetting(datastoreSectionPrefix
				+ i + "/collapsed"));

		// Create the name to use for this section
		String name = con.getName();
		String niceName = "pin_connection_type_" + name;

		// Create the names of the datastore sections
		String collapsibleSectionName = datastoreSectionPrefix + name;
		String datastoreSectionName = datastoreSectionPrefix + name;

		// Create expander group
		Jptfesque expanderGroup = group.beginSection("GROUP");
		group.appendAssignment("layout", "flow");
		group.appendAssignment("align", "left");

		// Create datastore section and add it to ptf
		group.beginSection("CONTEXT");
		group.appendAssignment("TYPE", datastoreSectionName);
		group.appendAssignment("TEMP", datastoreSectionName + "/DONT_SAVE_THESE");
		group.endSection();

		// Add group for group box
		group.beginSection("GROUP");
		group.appendAssignment("id", collapsibleSectionName);
		group.appendAssignment("layout", "vertical");
		group.appendAssignment("title", "<b>"
				+ AltString.quote("{{ $TYPE/name }}") + "</b>" + "&nbsp;&nbsp;("
				+ (i + 1) + " of " + max + ")");
		group.appendAssignment("collapsed", collapsed ? "1" : "0");

		// Insert device widgets from prototype
		jptf_2 proto = frame.getEditorPtf().get_child_by_path(
				"PROTOTYPE " + "pin_connection_table_prototype");
		if (proto != null) {

			Jptfesque table = new Jptfesque(proto, false);
			table.set_name("GROUP");

			// Set id
			jptf_2 noPinConSection = table.find_section_by_assignment("id",
					"pin_connection_table");
			// Suffixing the id and the drag MIME type with the connection name keeps every
			// connection's table distinct.
			noPinConSection.set_data("id", "pin_connection_table_" + name);
			String oldMimeType = noPinConSection.get_data("drag_mime_type");
			noPinConSection.set_data("drag_mime_type", oldMimeType + "_" + name);

			// Set action
			jptf_2 pin2Column = table.find_section_by_assignment("assignment_name",
					"pin2");
			pin2Column.set_data("action", "cbPinConnectionTableChange." + name);

			// Set remove button action
			jptf_2 removeButton = table.find_section_by_assignment("id",
					"remove_button");
			removeButton.set_data("action", "cbRemovePinConnectionType." + name);

			// Add widgets
			group.appendChild(table);

		}

		// End expander box
		group.endSection();

		// End expander group
		group.endSection();

		// Set state from datastore
		jptf_2 collapsible = getDataStoreNode(datastoreSectionPrefix + i
				+ "/collapsible");
		if (collapsible != null) {
			for (int k = 0; k < collapsible.get_child_count(); k++) {
				jptf_2 child = collapsible.get_child(k);
				String childName = child.get_name();
				boolean childIsCollapsed = "1".equals(child.get_data());
				Collection sections = expanderGroup.get_sections_with_assignment("id",
						childName);
				if (!sections.isEmpty()) {
					jptf_2 childSection = (jptf_2) sections.iterator()
							.next();
					childSection.set_data("collapsed", childIsCollapsed);
				}
			}
		}
	}

	public void enableOrDisableButtons() {

		// "New pass through" button is enabled if exactly one device without a
		// pass through is selected.
		Device[] selected = frame.getSelectedDevices();
		boolean enable = false;
		// Enabled only when exactly one device is selected and it has no pass through yet.
		if (selected.length == 1
				&& selected[0].getPinConnectionType() == null) {
			enable = true;
		}
		frame.set_action_enable("cbNewPinConnectionType", enable);
	}

	private void cbNewPinConnectionType() {
		Device[] selectedDevices = frame.getSelectedDevices();
		// Only the first selected device is used, and nothing happens with an empty selection.
		if (selectedDevices.length == 0)
			return;
		Device device = selectedDevices[0];
		// It should be legal to add, since button should only be enabled then
		if (device.getPinConnectionType() != null)
			return;

		// Get the dialog used to create a new connection, update labels, and
		// show
		String wizardSection = "new_pin_connection_type_dialog";
		jptf_2 wizard = frame.getEditorPtf().get_child_by_path(
				"WIZARD_UI " + wizardSection);

		// Device
		jptf_2 deviceUI = wizard.find_section_by_assignment("id", "device");
		String deviceName = device.getName();
		deviceUI.set_data("title", "Only device '<b>" + deviceName + "</b>'");

		// Type
		String deviceType = device.getKind();
		jptf_2 typeUI = wizard.find_section_by_assignment("id", "type");
		// With no device kind the "type" option is hidden, so it cannot be chosen.
		if (!"".equals(deviceType)) {
			typeUI.set_data("title", "All devices of type '<b>" + deviceType
					+ "</b>'");
		} else {
			typeUI.set_data("visible", false);
		}

		// Name
		String namePattern = deviceName.replaceAll("[0-9]+$", "&lt;n&gt;");
		jptf_2 nameUI = wizard.find_section_by_assignment("id", "name");
		nameUI.set_data("title", "All devices named '<b>" + namePattern
				+ "</b>'");

		// Show the dialog
		jptf_2 ret = new jptf_2();
		ret.set_data("connectionType", "device");
		int result = sopc_wizard_2.new_guinevere_dialog(frame, wizard,
				ret);
		// 4 is the dialog's OK result
		if (result == 4) {
			Netlist netlist = frame.getNetlist();
			PinConnectionType con;
			String typeChosen = ret.get_data("connectionType");

			// Add the connection
			if (typeChosen.equals("type")) {
				con = netlist.getPinConnectionType(deviceType);
				con.setDeviceKinds(deviceType);
			} else if (typeChosen.equals("name")) {
				con = netlist.getPinConnectionType(deviceName.replaceAll(
						"[0-9]+$", "n"));
				con.setDeviceNames(deviceName.replaceAll("[0-9]+$", "[0-9]+"));
			} else {
				con = netlist.getPinConnectionType(deviceName);
				con.setDeviceNames(deviceName);
			}

			// Apply to pins on targets
			netlist.applyPinConnectionType(con);

			// If there's a clear match for the pins, go ahead and assign em
			String[] pins = netlist.getPinNamesForMatchingDevices(con);
			// Only exactly two matching pins are paired automatically; any other count is left for
			// the user.
			if (pins.length == 2) {
				con.addPinConnection(pins[0], pins[1]);
			}

			// Save to file
			frame.getDocument().savePinConnectionType(con);

			// Rebuild the ui
			rebuildUI();

			frame.deviceConnectionsChanged();

			// Show a result message
			String s1 = "Pass Through " + con.getName() + " Added";
			String s2 = "Created new pass through <b>" + con.getName()
					+ "</b> .<br>" + "You can edit it on the <b>"
					+ "Pass Throughs" + "</b> tab.";
			frame.messageDialog(s1, s2);
		}

	}

	private void cbPinConnectionTableChange(String action) {
		// Strips everything up to the last '.', leaving the connection name that addWidgets
		// appended to the action, so connection names must not contain '.'.
		String connectionName = action.replaceAll(".*\\.", "");
		PinConnectionType con = frame.getNetlist().getPinConnectionType(
				connectionName);

		// Get the gvTable
		CBGvGenericTable gvTable = getGvTable("pin_connection_table_"
				+ connectionName);
		if (gvTable != null) {
			// Configure the PinConnectionType based on the table values
			con.removeAllPinConnections();
			for (int i = 0; i < gvTable.getRowCount(); i++) {
				sopc_section row = gvTable.getRow(i);
				String pin1 = row.get_data("pin1");
				String pin2 = row.get_data("pin2");
				// Rows with no partner, the NO_PIN marker or a pin paired with itself are dropped
				// rather than stored.
				if (!pin1.equals(pin2) && !"".equals(pin2)
						&& !NO_PIN.equals(pin2)) {
					con.addPinConnection(pin1, pin2);
				}
			}
		}

		// Then populate the table again to normalize it
		populateTable(con);

		// Save the changed connection
		frame.getDocument().savePinConnectionType(con);

		frame.deviceConnectionsChanged();
	}

	private void cbRemovePinConnectionType(String action) {
		String connectionName = action.replaceAll(".*\\.", "");
		PinConnectionType pinCon = frame.getNetlist().getPinConnectionType(
				connectionName);

		// Confirm
		String s1 = "Remove pass through " + connectionName + "?";
		String s2 = "Are you sure you want to remove pass through <b>"
				+ connectionName + "</b>?";
		if (frame.yesNoDialog(s1, s2)) {
			frame.getNetlist().removePinConnectionType(pinCon);
			frame.getDocument().removePinConnectionType(pinCon);
			rebuildUI();
			frame.deviceConnectionsChanged();
		}
	}
}
