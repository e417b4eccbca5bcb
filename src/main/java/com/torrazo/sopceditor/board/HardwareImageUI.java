/*
 * Edits the list of hardware images, each a name, a flash device and an offset, shown as rows of
 * the hardware_image_list table. rebuildUI fills the rows from the document and then sets the
 * device column's choices from the flash memories the document records. cbFlashMemoriesChanged
 * refreshes only those choices and leaves the rows as they are. updateDocument replaces the
 * document's images with the table rows in row order, and warnAboutProblems reports image names
 * used more than once.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.util.NumericNameUtils;
import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.utilities.altNode.AltNode;

import java.util.ArrayList;
import java.util.HashMap;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_section;

public class HardwareImageUI extends EditorUISection
{

	public HardwareImageUI(BoardEditorFrame frame)
	{
		super(frame);
	}

	public void processEvent(sopc_event evt)
	{
		String action = evt.get_action();

		if (action.equals("cbNewHardwareImage")) {
			cbNewHardwareImage();
		} else if (action.equals("cbRemoveHardwareImage")) {
			cbRemoveHardwareImage();
		} else if (action.equals("cbFlashMemoriesChanged")) {
			resetComboBoxItems();
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Hardware Images Callbacks and Helpers
	// ////////////////////////////////////////////////////////////////////////

	public void rebuildUI()
	{
		CBGvGenericTable gvHardwareImageTable = getGvTable("hardware_image_list");
		if (gvHardwareImageTable == null) return;
		gvHardwareImageTable.empty();
		AltNode hardwareImageNode[] = frame.getDocument().getHardwareImages();
		for (int i=0; i<hardwareImageNode.length; i++) {
			addHardwareImage(gvHardwareImageTable, hardwareImageNode[i]);
		}
		resetComboBoxItems();
	}

	private void resetComboBoxItems()
	{
		CBGvGenericTable gvHardwareImageTable = getGvTable("hardware_image_list");
		if (gvHardwareImageTable == null) return;
		// The candidates mix Device objects and plain designator strings, so they are held as
		// Object and turned into labels with toString.
		Object[] allFlashDevices = getPossibleFlashMemories();
		String[] flashDeviceNames = new String[allFlashDevices.length];
		for (int i=0; i<allFlashDevices.length; i++) {
			flashDeviceNames[i] = allFlashDevices[i].toString();
		}
		gvHardwareImageTable.setColumnComboBoxItems("device", flashDeviceNames);
	}

	private Object[] getPossibleFlashMemories()
	{
		ArrayList devices = new ArrayList();
		String[] flashReferenceDesignators = frame.getDocument().getFlashMemoryReferenceDesignators();
		Netlist netlist = frame.getNetlist();
		for (int i=0; i<flashReferenceDesignators.length; i++) {
			String rd = flashReferenceDesignators[i];
			// A designator found in the netlist is listed as its Device; one that is not found is
			// still offered as the bare string, so flash memories absent from the netlist stay
			// selectable.
			Device device = netlist.getDevice(rd);
			if (device != null) {
				devices.add(device);
			} else {
				devices.add(rd);
			}
		}
		// The sorted order matters: cbNewHardwareImage takes index 0 as its default device.
		NumericNameUtils.sortSmallestNumbersFirst(devices);
		return devices.toArray(new Object[0]);
	}

	private void addHardwareImage(CBGvGenericTable table, AltNode hardwareImage)
	{
		// The node's own value is the image name, while the designator and the offset are child
		// values.
		String imageName = hardwareImage.getValue();
		String referenceDesignator = hardwareImage.getValue("reference_designator");
		String offset = hardwareImage.getValue("offset");
		String deviceDisplay = referenceDesignator;
		// Images are stored by reference designator, but are
		// displayed by their Device's name where one is found.
		Device device = frame.getNetlist().getDevice(referenceDesignator);
		if (device != null) {
			deviceDisplay = device.toString();
		}
		sopc_section rowSection = new sopc_section();
		rowSection.set_name("ROW");
		rowSection.set_data("");
		rowSection.set_data("name", imageName);
		rowSection.set_data("device", deviceDisplay);
		rowSection.set_data("offset", offset);
		table.addRow(rowSection);
	}

	private void cbNewHardwareImage()
	{
		CBGvGenericTable gvHardwareImageTable = getGvTable("hardware_image_list");
		if (gvHardwareImageTable == null) return;
		// With no flash memories the new row's device stays empty; every new row gets the same
		// name, so adding two rows without renaming them triggers the duplicate-name warning.
		String bestGuessDeviceName = "";
		Object[] flashDevices = getPossibleFlashMemories();
		if (flashDevices.length > 0) {
			bestGuessDeviceName = flashDevices[0].toString();
		}
		sopc_section rowSection = new sopc_section();
		rowSection.set_name("ROW");
		rowSection.set_data("");
		rowSection.set_data("name", "new_hardware_image");
		rowSection.set_data("device", bestGuessDeviceName);
		rowSection.set_data("offset", "0x000000");
		gvHardwareImageTable.addRow(rowSection);
	}

	private void cbRemoveHardwareImage()
	{
		CBGvGenericTable gvHardwareImageTable = getGvTable("hardware_image_list");
		if (gvHardwareImageTable == null) return;
		// Unlike removal in the flash memory list, this posts no event.
		gvHardwareImageTable.deleteSelectedRows();
	}

	public boolean updateDocument()
	{
		BoardEditorDocument doc = frame.getDocument();
		doc.removeHardwareImages();
		CBGvGenericTable gvHardwareImageTable = getGvTable("hardware_image_list");
		if (gvHardwareImageTable == null) return false;
		// The row index goes to saveHardwareImage, so the saved images follow the table's row
		// order.
		for (int imageIndex=0; imageIndex<gvHardwareImageTable.getRowCount(); imageIndex++) {
			sopc_section rowSection = gvHardwareImageTable.getRow(imageIndex);
			String imageName = rowSection.get_data("name");
			String deviceDisplay = rowSection.get_data("device");
			String offset = rowSection.get_data("offset");
			// Here we only save the Device's name, dropping anything
			// from the first space on.
			doc.saveHardwareImage(imageName, deviceDisplay.replaceAll(" .*", ""), offset, imageIndex);
		}
		return false;
	}

	public void warnAboutProblems()
	{
		CBGvGenericTable gvHardwareImageTable = getGvTable("hardware_image_list");
		if (gvHardwareImageTable == null) return;
		// The first sighting of a name marks it "unique", the second adds one warning and marks it
		// "duplicate", and later repeats add nothing, so three rows named "boot" give one warning.
		HashMap map = new HashMap();
		for (int rowIndex=0; rowIndex<gvHardwareImageTable.getRowCount(); rowIndex++) {
			sopc_section rowSection = gvHardwareImageTable.getRow(rowIndex);
			String imageName = rowSection.get_data("name");
			if (map.get(imageName) == null) {
				map.put(imageName, "unique");
			} else {
				if (map.get(imageName).equals("unique")) {
					addWarning("[e] The Hardware Image name '" + imageName + "' can only be used once.");
					map.put(imageName, "duplicate");
				}
			}
		}
	}

}
