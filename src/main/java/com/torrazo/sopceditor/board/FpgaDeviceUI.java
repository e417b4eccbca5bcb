package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.util.NumericNameUtils;

import java.util.ArrayList;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_ui_combo;

/**
 * Keeps the FPGA device name and family in step across the data store, the document and the
 * netlist.
 */
public class FpgaDeviceUI extends EditorUISection
{
	public FpgaDeviceUI(BoardEditorFrame frame)
	{
		super(frame);
	}

	public void processEvent(sopc_event evt)
	{
		String action = evt.get_action();

		if (action.equals("cbFpgaDevice")) {
			cbFpgaDevice();
		}

		if ("cbDeviceFamily".equals(action)) {
			cbDeviceFamily();
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Device Family Callbacks and Helpers
	// ////////////////////////////////////////////////////////////////////////

	private void cbFpgaDevice()
	{
		String deviceName = getDataStoreSetting("fpgaDevice");
		Device fpgaDevice = frame.getNetlist().getDevice(deviceName);
		// A device that is missing or has an unknown kind gives an empty family, which overwrites
		// the stored family.
		String fpgaDeviceFamily = getFpgaDeviceFamily(fpgaDevice);
		setDataStoreSetting("deviceFamily", fpgaDeviceFamily);
		BoardEditorDocument doc = frame.getDocument();
		doc.setFpgaDeviceName(deviceName);
		doc.setFpgaDeviceName(deviceName);
		doc.setFpgaDeviceFamily(fpgaDeviceFamily);

		Netlist netlist = frame.getNetlist();
		netlist.setFpgaDeviceName(deviceName);
		frame.deviceConnectionsChanged();
	}

	private void cbDeviceFamily()
	{
		String family = getDataStoreSetting("deviceFamily");
		frame.getDocument().setFpgaDeviceFamily(family);
	}

	// ////////////////////////////////////////////////////////////////////////
	// FPGA Device Callbacks and Helpers
	// ////////////////////////////////////////////////////////////////////////

	public void rebuildUI()
	{
		BoardEditorDocument doc = frame.getDocument();
		Netlist netlist = frame.getNetlist();

		// copy the document's values into the data store and netlist
		setDataStoreSetting("deviceFamily", doc.getFpgaDeviceFamily());
		String fpgaDeviceName = doc.getFpgaDeviceName();
		setDataStoreSetting("fpgaDevice", fpgaDeviceName);
		netlist.setFpgaDeviceName(fpgaDeviceName);

		// update the UI (rebuild the combo box)
		sopc_ui_combo fpgaDeviceCombo = getFpgaDeviceCombo();
		if (fpgaDeviceCombo == null) return;
		String currentDeviceName = fpgaDeviceName;
		boolean foundCurrentDeviceName = false;
		fpgaDeviceCombo.delete_items();
		Device[] devices = getPossibleFPGADevices();
		for (int i=0; i<devices.length; i++) {
			Device device = devices[i];
			String deviceName = device.getName();
			// If the document's device is still offered, the preselection below is skipped.
			foundCurrentDeviceName |= deviceName.equals(currentDeviceName);
			String label = device.getName();
			String kind = device.getKind();
			// For example, name U1 with kind EP2C35 is labelled "U1 (EP2C35)", while the item
			// value stays "U1".
			if (!"".equals(kind)) {
				label += " (" + kind + ")";
			}
			fpgaDeviceCombo.add_item(label, deviceName);
		}

		if (devices.length == 0) {
			// A placeholder with an empty value stands in when there are no candidates.
			fpgaDeviceCombo.add_item("<html><i><font color='#808080'>No Devices</font></i></html>", "");
		}
		fpgaDeviceCombo.rebuild();

		if (foundCurrentDeviceName) {
			return;
		}
		// Try to preselect a device
		Device bestFpgaDevice = null;
		for (int i=0; i<devices.length; i++) {
			Device device = devices[i];
			if (i == 0) {
				// Best guess.
				bestFpgaDevice = device;
			}
			// The first device whose kind starts with EP1 or EP2 followed by C or S wins;
			// otherwise the first device in sorted order is used.
			if (device.getKind().matches("^EP[12][CS].*")) {
				bestFpgaDevice = device;
				break;
			}
		}
		String bestFpgaDeviceName = "";
		if (bestFpgaDevice != null) {
			bestFpgaDeviceName = bestFpgaDevice.getName();
		}
		// Acts only when the guess is non-empty and differs from the document. The event is
		// deferred so that cbFpgaDevice runs after this rebuild and derives the family.
		if (!bestFpgaDeviceName.equals(doc.getFpgaDeviceName()) &&
			!"".equals(bestFpgaDeviceName)
		) {
			// Set the data store and document values, then fire the
			// same event a user change of the device would fire.
			setDataStoreSetting("fpgaDevice", bestFpgaDeviceName);
			doc.setFpgaDeviceName(bestFpgaDeviceName);
			frame.post_event_deferred("cbFpgaDevice");
		}
	}

	private String getFpgaDeviceFamily(Device fpgaDevice)
	{
		String fpgaDeviceFamily = "";

		if (fpgaDevice == null) {
			return fpgaDeviceFamily;
		}

		String kind = fpgaDevice.getKind();
		// The SGX prefixes must be tested before EP1S and EP2S, which would also match them.
		if (kind.startsWith("EP1C")) {
			fpgaDeviceFamily = "CYCLONE";
		} else if (kind.startsWith("EP2C")) {
			fpgaDeviceFamily = "CYCLONEII";
		} else if (kind.startsWith("EP1SGX")) {
			fpgaDeviceFamily = "STRATIXGX";
		} else if (kind.startsWith("EP2SGX")) {
			fpgaDeviceFamily = "STRATIXIIGX";
		} else if (kind.startsWith("EP1S")) {
			fpgaDeviceFamily = "STRATIX";
		} else if (kind.startsWith("EP2S")) {
			fpgaDeviceFamily = "STRATIXII";
		}
		return fpgaDeviceFamily;
	}

	private sopc_ui_combo getFpgaDeviceCombo()
	{
		return (sopc_ui_combo) frame.get_section_by_id("fpga_device");
	}

	/**
	 * @return An array of candidate FPGA Devices from the netlist, sorted
	 *         smallest numbers first. The order in this array corresponds
	 *         to the order which the UI presents.
	 */
	private Device[] getPossibleFPGADevices()
	{
		ArrayList devices = new ArrayList();
		Device[] allDevices = frame.getNetlist().getDevices();

		// First collect only the true FPGA devices.
		for (int i=0; i<allDevices.length; i++) {
			Device device = allDevices[i];
			// Only kinds of "EP" followed by a digit count as true FPGA devices.
			if (device.getKind().matches("^EP[0-9].*")) {
				devices.add(device);
			}
		}

		// If that resulted in no devices, fall back to all devices
		// with at least four pins.
		if (devices.size() == 0) {
			for (int i=0; i<allDevices.length; i++) {
				Device device = allDevices[i];
				int numJtagPins = device.getAllPins().length;
				if (numJtagPins >= 4) {
					devices.add(device);
				}
			}
		}

		NumericNameUtils.sortSmallestNumbersFirst(devices);
		return (Device[]) devices.toArray(new Device[0]);
	}

}
