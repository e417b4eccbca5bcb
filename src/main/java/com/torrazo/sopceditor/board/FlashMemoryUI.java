/*
 * Edits the board's flash memory list as a table with a device and a flash type per row. rebuildUI
 * fills the table from the document, one row per reference designator, and offers as device
 * choices the netlist devices with four or more pins. updateDocument writes the rows back, mapping
 * display type names to internal names and trimming device labels at the first space. The add and
 * remove callbacks change only the table and post cbFlashMemoriesChanged, which HardwareImageUI
 * answers by refreshing its device choices. warnAboutProblems flags rows with no device and
 * devices used on more than one row.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.util.NumericNameUtils;
import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.utilities.altNode.AltNode;

import java.util.ArrayList;
import java.util.HashMap;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_section;

public class FlashMemoryUI extends EditorUISection
{

	/**
	 * Display names for the flash_type column; addFlashMemory and updateDocument map each to an
	 * internal name below, and anything that is not the EPCS entry is treated as CFI.
	 */
	private static String cfiNiceName = "CFI Flash Memory";
	private static String epcsNiceName = "EPCS Serial Flash Memory";
	
	private static final String cfiInternalName = "altera_avalon_cfi_flash";
	private static final String epcsInternalName = "altera_avalon_epcs_flash_controller";
	
	public FlashMemoryUI(BoardEditorFrame p_frame)
	{
		super(p_frame);
	}

	public void processEvent(sopc_event evt)
	{
		String action = evt.get_action();
		
		if (action.equals("cbNewFlashMemory")) {
			cbNewFlashMemory();
		} else if (action.equals("cbRemoveFlashMemory")) {
			cbRemoveFlashMemory();
		}
	}

	public void rebuildUI()
	{
		CBGvGenericTable gvFlashMemoryTable = getGvTable("flash_memory_list");
		if (gvFlashMemoryTable == null) return;
		// Emptied before refilling so that a second rebuild does not append duplicate rows.
		gvFlashMemoryTable.empty();
		AltNode[] flashMemories = frame.getDocument().getFlashMemories();
		for (int i=0; i<flashMemories.length; i++) {
			addFlashMemory(gvFlashMemoryTable, flashMemories[i]);
		}
		
		Device[] allFlashDevices = getPossibleFlashMemories();
		String[] flashDeviceNames = new String[allFlashDevices.length];
		for (int i=0; i<allFlashDevices.length; i++) {
			flashDeviceNames[i] = allFlashDevices[i].toString();
		}
		gvFlashMemoryTable.setColumnComboBoxItems("device", flashDeviceNames);
		gvFlashMemoryTable.setColumnComboBoxItems("flash_type", new String[] { cfiNiceName, epcsNiceName });
		
		String editorType = "text";
		// The device column is a combo box only when the document is based on a netlist file;
		// otherwise it takes free text, though its combo items are still set above.
		if (frame.getDocument().isBasedOnNetlistFile()) {
			editorType = "combo";
		}
		gvFlashMemoryTable.setEditorType("device", editorType);
	}

	private Device[] getPossibleFlashMemories()
	{
		ArrayList devices = new ArrayList();
		Device[] allDevices = frame.getNetlist().getDevices();
		for (int i=0; i<allDevices.length; i++) {
			Device device = allDevices[i];
			// Any device with at least four pins is offered as a candidate.
			int numFlashPins = device.getAllPins().length;
			if (numFlashPins >= 4) {
				devices.add(device);
			}
		}
		// The sorted order matters: cbNewFlashMemory takes index 0 as the default device for a new
		// row.
		NumericNameUtils.sortSmallestNumbersFirst(devices);
		return (Device[]) devices.toArray(new Device[0]);
	}
	
	private void addFlashMemory(CBGvGenericTable table, AltNode flashMemory)
	{
		String internalType = flashMemory.getKey();
		String niceType = cfiNiceName;
		if (epcsInternalName.equals(internalType)) {
			niceType = epcsNiceName;
		}
		// One node can hold several comma-separated designators, and each becomes its own row, so
		// "U3,U4" gives two rows; an empty value still gives one row, because splitting "" yields
		// a single empty string.
		String[] referenceDesignators = flashMemory.getValue("reference_designators", "").split(",");
		for (int i=0; i<referenceDesignators.length; i++) {
			String rd = referenceDesignators[i];
			String deviceDisplay = rd;
			// Flash memories are stored by reference designator, but
			// are displayed by their Device's name where one is found.
			Device device = frame.getNetlist().getDevice(rd);
			if (device != null) {
				deviceDisplay = device.toString();
			}
			sopc_section rowSection = new sopc_section();
			rowSection.set_name("ROW");
			rowSection.set_data("");
			rowSection.set_data("device", deviceDisplay);
			rowSection.set_data("flash_type", niceType);
			table.addRow(rowSection);
		}
	}

	private void cbNewFlashMemory()
	{
		CBGvGenericTable gvFlashMemoryTable = getGvTable("flash_memory_list");
		if (gvFlashMemoryTable == null) return;
		// With no candidate device the new row shows "unnamed", which is not empty and so passes
		// the missing-device check; the type always starts as CFI.
		String bestGuessDeviceName = "unnamed";
		Device[] possibleFlashes = getPossibleFlashMemories();
		if (possibleFlashes.length > 0) {
			bestGuessDeviceName = possibleFlashes[0].toString();
		}
		sopc_section rowSection = new sopc_section();
		rowSection.set_name("ROW");
		rowSection.set_data("");
		rowSection.set_data("device", bestGuessDeviceName);
		rowSection.set_data("flash_type", cfiNiceName);
		gvFlashMemoryTable.addRow(rowSection);
		frame.post_event("cbFlashMemoriesChanged");
	}
	
	private void cbRemoveFlashMemory()
	{
		CBGvGenericTable gvFlashMemoryTable = getGvTable("flash_memory_list");
		if (gvFlashMemoryTable == null) return;
		gvFlashMemoryTable.deleteSelectedRows();
		frame.post_event("cbFlashMemoriesChanged");
	}
	
	public boolean updateDocument()
	{
		BoardEditorDocument doc = frame.getDocument();
		doc.removeFlashMemories();
		CBGvGenericTable gvFlashMemoryTable = getGvTable("flash_memory_list");
		if (gvFlashMemoryTable == null) return false;
		for (int memoryIndex=0; memoryIndex<gvFlashMemoryTable.getRowCount(); memoryIndex++) {
			sopc_section rowSection = gvFlashMemoryTable.getRow(memoryIndex);
			// A label such as "U7 extra" is saved as "U7" by the trim below.
			String deviceDisplay = rowSection.get_data("device");
			String niceFlashType = rowSection.get_data("flash_type");
			// Only the exact EPCS display name maps to the EPCS controller; any other flash_type
			// text is saved as CFI.
			String internalFlashType = cfiInternalName;
			if (niceFlashType.equals(epcsNiceName)) {
				internalFlashType = epcsInternalName;
			}
			// Here we only save the Device's name, dropping anything
			// from the first space on.
			doc.saveFlashMemory(deviceDisplay.replaceAll(" .*", ""), internalFlashType);
		}
		return false;
	}
	
	public void warnAboutProblems()
	{
		CBGvGenericTable gvFlashMemoryTable = getGvTable("flash_memory_list");
		if (gvFlashMemoryTable == null) return;
		warnAboutMissingFlashMemoryDevices(gvFlashMemoryTable);
		warnAboutRepeatedFlashMemoryDevices(gvFlashMemoryTable);
	}
	
	private void warnAboutMissingFlashMemoryDevices(CBGvGenericTable gvFlashMemoryTable)
	{
		for (int rowIndex=0; rowIndex<gvFlashMemoryTable.getRowCount(); rowIndex++) {
			sopc_section rowSection = gvFlashMemoryTable.getRow(rowIndex);
			String deviceName = rowSection.get_data("device");
			// Only an exactly empty device string counts as missing.
			if ("".equals(deviceName)) {
				addWarning("[e] A flash memory has no specified device. Please specify the device.");
			}
		}
	}
	
	private void warnAboutRepeatedFlashMemoryDevices(CBGvGenericTable gvFlashMemoryTable)
	{
		// A device name goes from absent to "unique" to "duplicate", and a warning is added only
		// on the step from unique to duplicate, so a device on three rows gives one warning,
		// raised at its second row.
		HashMap map = new HashMap();
		for (int rowIndex=0; rowIndex<gvFlashMemoryTable.getRowCount(); rowIndex++) {
			sopc_section rowSection = gvFlashMemoryTable.getRow(rowIndex);
			String deviceName = rowSection.get_data("device");
			if (map.get(deviceName) == null) {
				map.put(deviceName, "unique");
			} else {
				if (map.get(deviceName).equals("unique")) {
					addWarning("[e] The flash memory device '" + deviceName + "' can only be used once.");
					map.put(deviceName, "duplicate");
				}
			}
		}
	}
	
}
