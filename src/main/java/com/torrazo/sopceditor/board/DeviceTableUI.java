/*
 * Fills and handles the device table, which lists devices with their type, connection type,
 * description and a hide flag. processEvent rebuilds the table on group, connection or update
 * events, and it routes checkbox and description edits whose changed view rows arrive as a
 * serialized list. The showDevices datastore setting picks which devices rebuildUI lists and
 * whether a hidden row stays after cbHideDevice. Edits go into the netlist devices and then the
 * document, and cbPinMapperPreview reports the pins that link each device to the FPGA in a
 * scrollable dialog.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.model.Pin;
import com.torrazo.pinassigner.model.PinConnectionType;
import com.torrazo.pinassigner.util.NamedObjectUtils;
import com.torrazo.pinassigner.util.NumericNameComparator;
import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.sopceditor.util.EditorUtils;

import java.util.Arrays;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_section;

public class DeviceTableUI extends EditorUISection
{
    public DeviceTableUI(BoardEditorFrame frame)
    {
        super(frame);
    }

    public void processEvent(sopc_event event)
    {
        String name = event.get_action();

        if (name.equals("deviceGroupsChanged"))
        {
           rebuildUI();
        }
        else if (name.equals("deviceConnectionsChanged"))
        {
            // Every view shows the Pass through column, so the visible table is rebuilt.
            rebuildUI();
        }
        else if (name.equals("cbUpdateDevices"))
        {
            rebuildUI();
        }
        else if (name.equals("cbHideDevice"))
        {
            cbHideDevice(event.get_data("changed_rows")); // the list of rows, serialized as a string. they may not all have changed.
        }
        else if (name.equals("cbUpdateDeviceDescription"))
        {
            cbUpdateDeviceDescription(event.get_data("changed_rows")); // the list of rows, serialized as a string. they may not all have changed.
        }
        else if (name.equals("cbPinMapperPreview"))
        {
            cbPinMapperPreview();
        }
    }

    public void rebuildUI()
    {
        // With showDevices set to "connected", only devices connected to the FPGA are listed, and
        // with "all", ignored devices are kept as well. Any other value lists every device but
        // leaves out ignored ones.
        String rawVisibility = getDataStoreSetting("showDevices");
        boolean onlyShowConnected = rawVisibility.equals("connected");
        boolean showAll           = rawVisibility.equals("all");

        Netlist netlist = frame.getNetlist();

        // visible devices are based on settings in the datastore
        Device[] devices;
        if (onlyShowConnected)
        {
            devices = netlist.getDevicesConnectedToFpga();
        }
        else
        {
            devices = netlist.getDevices();
        }

        // add all devices to table in static UI
        Arrays.sort(devices, NumericNameComparator.getSmallestFirstComparator());

        CBGvGenericTable table = getGvTable("device_table");
        if (table != null)
        {
            // The table is emptied and refilled on every rebuild, so rows follow the current
            // netlist and filter in the smallest-first name order sorted above.
            table.empty();

            for (int i=0; i<devices.length; i++)
            {
                Device device = devices[i];
                // Devices joined into a group get no row of their own.
                if (!device.isInJoinedDevice())
                {
                    if (showAll || !device.isIgnored()) // only add this device if we're either displaying all, or it's just not ignored.
                    {
                        addDevice(table, device);
                    }
                }
            }
        }
    }


    /**
     * A device with no pin connection type shows an empty connection_type, and hide takes the
     * device's ignored flag.
     */
    private void addDevice(CBGvGenericTable table, Device device)
    {
        String name = device.getName();
        String type = device.getKind();
        PinConnectionType pinConnectionType = device.getPinConnectionType();
        String connectionType = "";
        if (pinConnectionType != null)
        {
            connectionType = pinConnectionType.getName();
        }
        String description = device.getDescription();
        boolean ignore = device.isIgnored();

        sopc_section row = new sopc_section();
        row.set_name("ROW");
        row.set_data("");
        row.set_data("name", name);
        row.set_data("device_type", type);
        row.set_data("connection_type", connectionType);
        row.set_data("description", description);
        row.set_data("hide", ignore);

        table.addRow( row );
    }


    /**
     * changedRows lists view-row indices that may include unchanged rows. For each listed row, the
     * hide checkbox, read as "1" when checked, is written to the matching netlist device.
     */
    private void cbHideDevice(String changedRows)
    {
        CBGvGenericTable table = getGvTable("device_table");
        if (table == null)
        {
            return;
        }

        Netlist netlist = frame.getNetlist();

        // visible devices are based on settings in the datastore
        String rawVisibility = getDataStoreSetting("showDevices");
        boolean showAll = rawVisibility.equals("all");

        // for each set row, set it into the netlist object, and delete it if appropriate.
        int[] rows = EditorUtils.getListOfInts(changedRows);
        // Rows are walked from the last listed index to the first, so for an ascending list,
        // deleting a row does not shift the view indices still to be visited.
        for (int i=rows.length-1; i>=0; i--)
        {
            sopc_section row = table.getViewRow(rows[i]);
            String name = row.get_data("name");
            boolean hide = row.get_data("hide").equals("1");
            netlist.getDevice(name).setIgnored(hide);

            // if the table doesn't show ignored devices, remove the hidden row
            if (hide && !showAll)
            {
                table.deleteRow(row);
            }

        }
        // The document's ignored-device info is updated once from the netlist after all rows are
        // applied.
        frame.getDocument().updateIgnoredDevicesInNetlistInfo(netlist);
        frame.deviceConnectionsChanged();
    }


    /**
     * Only descriptions that differ from the device's current one are written, so listed rows that
     * did not change cause no document update.
     */
    private void cbUpdateDeviceDescription(String changedRows)
    {
        CBGvGenericTable table = getGvTable("device_table");
        if (table == null)
        {
            return;
        }

        // for each set row, copy a changed description into the netlist object and the document.
        int[] rows = EditorUtils.getListOfInts(changedRows);
        for (int i=rows.length-1; i>=0; i--)
        {
            sopc_section row = table.getViewRow(rows[i]);
            String name = row.get_data("name");
            String description = row.get_data("description");
            Device device = frame.getNetlist().getDevice(name);
            if (!description.equals(device.getDescription()))
            {
                device.setDescription(description);
                frame.getDocument().updateDeviceDescription(device);
            }
        }
    }



    /**
     * Builds a plain-text report of each FPGA-connected device in sorted order. Each device shows
     * its visible pin count, e.g. "has 3 visible pins out of 8" when 3 of its 8 pins link it to
     * the FPGA, followed by one indented line per visible pin and its net.
     */
    private void cbPinMapperPreview()
    {
        StringBuffer text = new StringBuffer();
        text.append("This is a list of all devices and pins visible to the pin mapper.\n\n");
        text.append("For each device, the number of pins visible to the pin mapper is shown,\nalong with the total number of non-filtered pins connected to nets.\n\n");

        Netlist netlist = frame.getNetlist();
        Device[] devices = netlist.getDevicesConnectedToFpga();
        NamedObjectUtils.sort(devices);

        for (int i=0; i<devices.length; i++)
        {
            Device device = devices[i];
            text.append( device.getName() );
            text.append( " (device of type " + device.getKind() + ")");
            // The description clause is added only for non-empty descriptions.
            if (device.getDescription().length() > 0)
            {
                text.append( ", description \"" + device.getDescription() + "\"");
            }

            Pin[] pins = netlist.getPinsConnectingDeviceToFpga(device);
            NamedObjectUtils.sort(pins);
            int visibleCount = pins.length;
            int fullCount    = device.getPins().length;
            text.append( ", has " + (visibleCount) + " visible pins out of " + fullCount + "\n");
            for (int j=0; j<pins.length; j++)
            {
                Pin pin = pins[j];
                String pinName = pin.getName();
                String netName = pin.getNet().getName();
                text.append("    " + pinName + " (net " + netName + ")\n");
            }
            text.append("\n");
        }

        text.append("If you expected to see more pins or different devices, you may need to edit or create pass throughs.\n");

        frame.scrollableMessageDialog(
                    "Pin Mapper Preview",
                    text.toString()
                );
    }
}
