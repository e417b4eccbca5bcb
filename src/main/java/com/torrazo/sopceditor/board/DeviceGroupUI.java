/*
 * Builds and edits the panels for device groups, where each group of several joined devices gets a
 * collapsible panel with a table that maps each original pin name to a new one. Events reach
 * processEvent from the frame: group or connection changes rebuild every panel, while actions that
 * end in ".<group>" send removals and table edits to that group. rebuildUI first writes each
 * group's name and member list to the datastore, then builds the widget tree from a prototype and
 * swaps it into the frame, and it fills each table last by looking it up under the id that
 * addWidgets gave it. Table edits rename the mapped pins in the netlist and save the group to the
 * document, and warnAboutProblems reads the same tables back to flag empty and repeated names.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.model.Pin;
import com.torrazo.pinassigner.util.NamedObjectUtils;
import com.torrazo.pinassigner.util.NumericNameUtils;
import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import jptf.jptf_2;

import misc.Jptfesque;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_node;
import sopc_wizard.sopc_section;

public class DeviceGroupUI extends EditorUISection
{
    /**
     * "device_group_" + group name is the datastore section that holds a group's settings and also
     * the UI id of its panel, so one string addresses both.
     */
    private static final String datastoreSectionPrefix = "device_group_";

    public DeviceGroupUI(BoardEditorFrame frame)
    {
        super(frame);
    }


    /**
     * Dispatches on the action string, and unrecognized actions are ignored. Prefixed actions such
     * as "cbRemoveDeviceGroup.<group>" carry the group name, which the handlers strip off after
     * the last dot.
     */
    public void processEvent(sopc_event event)
    {
        String name = event.get_action();

        if (name.equals("deviceGroupsChanged"))
        {
            rebuildUI();
        }
        else if (name.equals("deviceConnectionsChanged"))
        {
            rebuildUI();
        }
        else if (name.startsWith("cbRemoveDeviceGroup"))
        {
            cbRemoveDeviceGroup(name);
        }
        else if (name.startsWith("cbDeviceGroupTableChange"))
        {
            cbDeviceGroupTableChange(name);
        }
        else if (name.equals("cbGroupDevices"))
        {
            cbGroupDevices();
        }
    }


    public void rebuildUI()
    {
        // groupId names the container that the frame already holds. subgroupId is given to the
        // fresh wrapper built here, so the next rebuild can find that wrapper and delete it.
        String groupId    = "device_group_group";
        String subgroupId = "device_group_subgroup";

        // create a <GROUP> wrapper
        Jptfesque section = new Jptfesque();
        section.set_name("GROUP");
        section.appendAssignment("id", subgroupId);
        section.set_is_section(true);

        // remember the old subgroup so that it can be deleted later
        sopc_node oldSubgroup = frame.get_section_by_id(subgroupId);

        // create a UI entry for each device group
        Device[] groups = frame.getNetlist().getDeviceGroups();
        // Sorting fixes the order of the panels and the "i of n" numbers in their titles.
        NamedObjectUtils.sort(groups);

        // create an entry in the datastore for each one
        for (int i=0; i<groups.length; i++)
        {
            Device group = groups[i];
            // The datastore entries are written before any widgets are built, because each panel
            // title reads device_name from the section written here.
            updateDatastore(group);
        }

        // With no groups, the wrapper holds only a placeholder text, and the populate loop below
        // does nothing.
        if (groups.length == 0)
        {
            section.beginSection("TEXT");
            section.appendAssignment("title", "(No device groups)");
            section.endSection();
        }
        else for (int i=0; i<groups.length; i++)
        {
            Device group = groups[i];
            addWidgets(section, i, groups.length, group);
        }

        // delete the old grouping ui, and add the new one.
        sopc_node deviceGroupSection = frame.get_section_by_id(groupId);
        // The old wrapper is deleted before the new one goes in at index 0, so only one element
        // carries subgroupId and it stays first in the container. If the container is absent,
        // nothing is swapped.
        if (deviceGroupSection != null)
        {
            deviceGroupSection.delete_ui(oldSubgroup);
            deviceGroupSection.insert_ui(section, 0);
        }

        // update the data in each table as the very last step.
        for (int i=0; i<groups.length; i++)
        {
            Device group = groups[i];
            // Tables are filled only after insert_ui, because populateTable finds each table by
            // the id "device_group_table_<group>" that addWidgets assigned.
            populateTable(group);
        }
    }


    /**
      Stores the group's name and the list of its joined devices
      in the datastore, so that the UI can refer to them.
     */
    private void updateDatastore(Device group)
    {
        // attach info about each device to the datastore
        String sectionName = datastoreSectionPrefix + group.getName();
        String groupName = group.getName();
        String deviceList = "";
        Device[] subdevices = group.getJoinedDevices();
        // Member names are joined with ", ", so devices U1 and U2 give "U1, U2". A group with no
        // joined devices stores an empty string.
        for (int i=0; i<subdevices.length; i++)
        {
            if (deviceList.length() > 0) deviceList += ", ";
            deviceList += subdevices[i].getName();
        }

        // Both keys sit under device_group_<name>, the same path that the panel's CONTEXT TYPE
        // points at.
        setDataStoreSetting(sectionName+"/"+"device_name", groupName);
        setDataStoreSetting(sectionName+"/"+"grouped_devices", deviceList);
    }


    /**
     * Appends one panel for a group to section: a CONTEXT that binds $TYPE to the group's
     * datastore section, and a vertical group that holds a copy of the table prototype, with its
     * ids and actions renamed for this group. i is zero-based.
     */
    private void addWidgets(Jptfesque section, int i, int deviceCount, Device group)
    {
        String groupName = group.getName();

        // Only the stored string "1" counts as collapsed, so a missing or any other value leaves
        // the panel open.
        boolean collapsed = "1".equals(getDataStoreSetting(datastoreSectionPrefix + groupName + "/" + "collapsed"));

        String entryId = datastoreSectionPrefix + groupName;
        String contextStashKey = datastoreSectionPrefix + groupName;

        // create an entry for this device group
        Jptfesque entry = section.beginSection("GROUP");
        section.appendAssignment("layout", "flow");
        section.appendAssignment("align", "left");
        {
            section.beginSection("CONTEXT");
            section.appendAssignment("TYPE", contextStashKey );
            section.appendAssignment("TEMP", contextStashKey + "/" + "DONT_SAVE_THESE");

            section.endSection();
        }
        {

            section.beginSection("GROUP");
            section.appendAssignment("id", entryId);
            section.appendAssignment("layout", "vertical");
            // The title pulls device_name through the $TYPE binding set in CONTEXT above and adds
            // a one-based position, e.g. i=0 with 2 groups gives "(1 of 2)".
            section.appendAssignment("title", "Device group <b>" + AltString.quote("{{ $TYPE/device_name }}") + "</b>&nbsp;&nbsp;"
                                          + "(" + (i+1) + " of " + deviceCount + ")");
            section.appendAssignment("collapsed", (collapsed) ? "1" : "0");


            jptf_2 deviceGroupPrototype = frame.getEditorPtf().get_child_by_path("PROTOTYPE device_group_table_prototype");
            // Without the prototype in the editor layout, the panel gets a title but no table, and
            // populateTable later finds nothing to fill.
            if (deviceGroupPrototype != null)
            {
                Jptfesque temp = new Jptfesque(deviceGroupPrototype, false);
                temp.set_name("GROUP");

                jptf_2 table_section = temp.find_section_by_assignment("id", "device_group_table");
                // Each copy gets the id device_group_table_<group>, the name under which
                // populateTable, cbDeviceGroupTableChange and the warnings look the table up. Each
                // table also gets its own drag MIME type by suffixing the group name.
                table_section.set_data("id", "device_group_table_" + groupName);
                String mime = table_section.get_data("drag_mime_type");
                table_section.set_data("drag_mime_type", mime + "_" + groupName);

                jptf_2 txt = temp.find_section_by_assignment("assignment_name", "new_pin_name");
                // Edits in the new-name column and clicks on the remove button fire actions that
                // end in ".<group>", which processEvent routes by prefix.
                txt.set_data("action", "cbDeviceGroupTableChange." + groupName );

                jptf_2 btn = temp.find_section_by_assignment("id", "remove_button");
                btn.set_data("action", "cbRemoveDeviceGroup." + groupName );

                // append this to the section.
                section.appendChild(temp);
            }
            section.endSection();
        }
        section.endSection();

        // update collapsed state of each piece
        jptf_2 saved = getDataStoreNode(datastoreSectionPrefix + groupName + "/" + "collapsible");
        // Saved flags under device_group_<name>/collapsible are children named by the UI id of
        // each collapsible piece, holding "1" when collapsed. Each flag is applied to the first
        // matching section inside this entry, and ids with no match are skipped.
        if (saved != null)
        {
            for (int j=0; j<saved.get_child_count(); j++)
            {
                jptf_2 piece = saved.get_child(j);
                String id           = piece.get_name();
                boolean isCollapsed = "1".equals(piece.get_data());

                // update the appropriate thing in the ui
                Collection<jptf_2> pieces = entry.get_sections_with_assignment("id", id);
                if (!pieces.isEmpty())
                {
                    jptf_2 uiPiece = pieces.iterator().next();
                    uiPiece.set_data("collapsed", isCollapsed);
                }
            }
        }
    }


    /**
     * Refills the group's table from the model with one row per original pin name, sorted with
     * PinNameComparator, each row showing the mapped pin's current name. most_recent_pin_name
     * records that name so that cbDeviceGroupTableChange can tell which rows the user edited.
     */
    private void populateTable(Device group)
    {
        String masterName = "device_group_table_" + group.getName();
        CBGvGenericTable masterTable = getGvTable(masterName);
        if (masterTable != null)
        {
            // Emptying the table first keeps a rebuild from duplicating rows.
            masterTable.empty();

            // for each original pin name, populate the table with a row.
            String[] pins = group.getPinMapOriginalNames();
            Arrays.sort(pins, new PinNameComparator());

            for (int i=0; i<pins.length; i++)
            {
                String oldName = pins[i];
                Pin newPin = group.getMappedPin(oldName);

                sopc_section row = new sopc_section();
                row.set_name("ROW");
                row.set_data("");
                row.set_data("original_pin_name", oldName);
                row.set_data("new_pin_name", newPin.getName());
                row.set_data("most_recent_pin_name", newPin.getName());

                masterTable.addRow( row );
            }
        }
    }


    /**
     * Grouping needs at least two selected devices, so selecting one device or none disables the
     * action.
     */
    public void enableOrDisableButtons()
    {
        boolean enabled;
        int deviceCount;

        deviceCount = frame.getSelectedDevices().length;

        // group devices button enabled?
        enabled = (deviceCount > 1);
        frame.set_action_enable("cbGroupDevices", enabled);
    }


    private void cbRemoveDeviceGroup(String action)
    {
        // Everything up to and including the last dot is removed, so "cbRemoveDeviceGroup.U1-U2"
        // gives "U1-U2". The group is removed from both the netlist and the document only after
        // the user confirms.
        String deviceGroupName = action.replaceAll(".*\\.", "");
        Device group = frame.getNetlist().getDevice(deviceGroupName);

        String title = "Remove device group "+deviceGroupName+"?";
        String text  = "Are you sure you want to remove device group <b>"+deviceGroupName+"</b>?";
        if (frame.yesNoDialog(title, text))
        {
            frame.getNetlist().removeDevice(group);
            frame.getDocument().removeDeviceGroup(group);
            frame.deviceGroupsChanged();
        }
    }


    /**
     * A row is applied only when its trimmed new name is non-empty and differs from
     * most_recent_pin_name. The group is saved to the document even when no row was applied.
     */
    private void cbDeviceGroupTableChange(String action)
    {
        String deviceGroupName = action.replaceAll(".*\\.", "");
        Device group = frame.getNetlist().getDevice(deviceGroupName);

        CBGvGenericTable masterTable = getGvTable("device_group_table_" + deviceGroupName);
        if (masterTable != null)
        {
            for (int i=0; i<masterTable.getRowCount(); i++)
            {
                sopc_section row = masterTable.getRow(i);
                String originalName = row.get_data("original_pin_name");
                String mostRecentName = row.get_data("most_recent_pin_name");
                String newName = row.get_data("new_pin_name").trim();

                // only apply names that changed and are not empty
                if (!newName.equals(mostRecentName) && !"".equals(newName))
                {
                    // the device group's pins are "original names" mapped
                    // to "new names". apply this change to the device group's pins.
                    Pin newPin = group.getMappedPin(originalName);
                    // The name and the number both take the new text, so renaming a pin to "A3"
                    // also makes its number "A3".
                    newPin.setName(newName);
                    newPin.setNumber(newName);

                    // Updating most_recent_pin_name stops the same edit from being applied again
                    // on the next change event. An emptied cell leaves the pin unchanged here and
                    // is flagged by warnAboutEmptyNames.
                    row.set_data("most_recent_pin_name", newName);
                }
            }
        }

        // save this device to the document.
        frame.getDocument().saveDeviceGroup(group);
    }



    private void cbGroupDevices()
    {
        // Nothing happens unless the device table exists.
        CBGvGenericTable masterTable = getGvTable("device_table");
        if (masterTable == null)
        {
            return;
        }

        Device[]   selectedDevices = frame.getSelectedDevices();
        if (selectedDevices.length < 1) return;
        String[] deviceNames = NamedObjectUtils.getNames( selectedDevices );

        String groupName = "";
        // When the names share a common part, that part is kept once and followed by
        // getArrayDescription's summary of the names, built with "-" and "-and-" as the given
        // separators. Otherwise all names are joined with dashes, so U1 and J2 give "U1-J2".
        if (NumericNameUtils.allItemsInListHaveCommonName(deviceNames))
        {
            String commonPart = NumericNameUtils.getName(deviceNames[0]);
            String subPart = NumericNameUtils.getArrayDescription(
                    deviceNames,
                    "",
                    "",
                    "-",
                    "-and-"
                );
            groupName = commonPart + subPart;
        }
        else
        {
            // generate a name by concatenating them all together, with dashes
            for (int i=0; i<selectedDevices.length; i++)
            {
                Device device = selectedDevices[i];
                if (groupName.length() > 0) groupName += "-";
                groupName += device.getName();
            }
        }

        // add the new group device to the data model
        Netlist netlist = frame.getNetlist();
        // uniqueName comes from groupName checked against every netlist device, and it is the name
        // used for the lookup, the save and the messages. The second argument of createDeviceGroup
        // is groupName with each run of dashes or spaces turned into one underscore, so
        // "U1-and-U2" gives "U1_and_U2".
        String uniqueName = NamedObjectUtils.getUniqueName(groupName, netlist.getDevices());
        netlist.createDeviceGroup(uniqueName, groupName.replaceAll("[- ]+", "_"), selectedDevices, new HashMap<>());
        Device newDevice = netlist.getDevice(uniqueName);

        // save the new group to the document
        frame.getDocument().saveDeviceGroup(newDevice);

        // refresh the list.
        frame.deviceGroupsChanged();

        // alert the user
        String title = "Group " + uniqueName + " Added";
        String text = "Created device group <b>" + uniqueName + "</b>.<br>"
                       + "You can edit it on the <b>Groups</b> tab.";
        frame.messageDialog(title, text);

        // refresh the UI
        frame.refreshGuinevereUI();
    }


    /**
      Warns about duplicate and empty pin names in the device groups.
     */
    public void warnAboutProblems()
    {
        warnAboutDuplicateNames();
        warnAboutEmptyNames();
    }


    /**
     * Reads the on-screen tables rather than the model, so an emptied cell that
     * cbDeviceGroupTableChange declined to apply is still reported, with one "[e]" warning per
     * empty row.
     */
    private void warnAboutEmptyNames()
    {
        Netlist netlist = frame.getNetlist();
        Device[] deviceList = netlist.getDeviceGroups();
        for (int i=0; i<deviceList.length; i++)
        {
            Device device = deviceList[i];
            String deviceName = device.getName();

            // get related table.
            String tableName = "device_group_table_" + deviceName;
            CBGvGenericTable masterTable = getGvTable(tableName);
            // if not found, then the table doesn't even exist
            if (masterTable != null)
            {
                // check each name in the table
                for (int k=0; k<masterTable.getRowCount(); k++)
                {
                    sopc_section row = masterTable.getRow(k);
                    String originalName = row.get_data("original_pin_name");
                    String name = row.get_data("new_pin_name").trim();

                    if ("".equals(name))
                    {
                        addWarning(
                                "[e]"
                              + " In device group <b>"
                              + "\""
                              + device.getName()
                              + "</b>\", pin <b>\""
                              + originalName
                              + "\"</b> must specify a new name"
                            );
                    }
                }
            }
        }
    }


    private void warnAboutDuplicateNames()
    {
        Netlist netlist = frame.getNetlist();
        Device[] deviceList = netlist.getDeviceGroups();
        for (int i=0; i<deviceList.length; i++)
        {
            Device device = deviceList[i];

            // build list of pin names from the group's table
            String[] names = getPinNames(device);

            // After sorting, equal names sit next to each other, so comparing neighbours finds the
            // repeats.
            Arrays.sort(names, new PinNameComparator());

            // for each adjacent pair in the sorted array, if they're the
            // same name, give a warning.
            for (int k=0; k<names.length-1; k++)
            {
                String name = names[k];
                if (name.equals(names[k+1]))
                {
                    // Repeated empty names are left to warnAboutEmptyNames. The while loop skips
                    // the rest of a run so each name warns once, e.g. A1, A1, A1, B2 gives one
                    // warning about A1.
                    if (!"".equals(name))
                    {
                        addWarning(
                                "[e]"
                              + " Device group <b>"
                              + "\""
                              + device.getName()
                              + "</b>\""
                              + " must only have one pin \"<b>"+name+"\"</b>"
                            );
                        // skip any further copies of the name
                        while ((k < names.length-1) && name.equals(names[k+1]))
                          k++;
                    }
                }
            }
        }
    }

    /**
     * Returns the trimmed new names from the group's table, or an empty array when the table is
     * absent, in which case the duplicate check finds nothing.
     */
    private String[] getPinNames(Device device)
    {
        ArrayList<String> names = new ArrayList<String>();

        String deviceName = device.getName();

        // read table
        String tableName = "device_group_table_" + deviceName;
        CBGvGenericTable masterTable = getGvTable(tableName);
        // if not found, then the table doesn't even exist
        if (masterTable != null)
        {
            // build list of all names in the table.
            for (int k=0; k<masterTable.getRowCount(); k++)
            {
                sopc_section row = masterTable.getRow(k);
                String name = row.get_data("new_pin_name").trim();
                names.add(name);
            }
        }

        return names.toArray(new String[0]);
    }


}
