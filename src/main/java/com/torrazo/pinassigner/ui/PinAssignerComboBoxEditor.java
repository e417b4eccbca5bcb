package com.torrazo.pinassigner.ui;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.util.NamedObject;
import com.torrazo.pinassigner.util.NumericNameComparator;
import com.sun.examples.JTreeTable.JTreeTable;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * This is a combo box editor which allows for the context of some columns to
 * change based on information in other columns for the same row.
 */
public class PinAssignerComboBoxEditor extends DefaultCellEditor
{
    private PinAssignerTreeTableModel model;

    // The constant for an unassigned item name.
    public static final String NO_ITEM = "<html><i>Unassigned</i>";

    public static final String NO_ASSIGNMENT = "<html><b>Assign in Quartus II Project</b>";

    /**
     * Constructor.
     * 
     * @param model
     *            An instance of a PinAssignerTreeTableModel.
     */
    public PinAssignerComboBoxEditor(PinAssignerTreeTableModel model)
    {
        // The combo box starts empty. Its items are rebuilt on every edit in
        // getTableCellEditorComponent, so one editor serves every row.
        super(new JComboBox(new String[] {}));
        this.model = model;
    }

    /**
     * @return The netlist of the model.
     */
    private Netlist getNetlist()
    {
        return model.getNetlist();
    }

    /**
     * @inheritDoc
     */
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column)
    {
        // Invoke super.
        Component c = super.getTableCellEditorComponent(table, value,
                isSelected, row, column);

        // Because this class represents several combo boxes so some of the
        // following does not apply.
        if (c instanceof JComboBox)
        {
            // Get the combo box.
            JComboBox comboBox = (JComboBox) c;

            // Remove all of the items.
            comboBox.removeAllItems();

            // Make sure we can see all of the choices.
            comboBox.setMaximumRowCount(35);

            // Attempt to set the items.
            PANode node = (PANode) ((JTreeTable) table).getTree()
                    .getPathForRow(row).getLastPathComponent();
            Device device = node.getDevice();

            // First item.
            comboBox.addItem(NO_ITEM);
            // Only columns 1 and 2 offer the Quartus option. Other columns start with just the
            // unassigned item.
            if (column == PinAssignerTreeTableModel.DEVICE_NAME || column == PinAssignerTreeTableModel.DEVICE_PIN)
                comboBox.addItem(NO_ASSIGNMENT);

            // Populate the model.
            List objects = null;
            boolean namedObjects = false;
            // Column 1 lists devices, and column 2 lists busses or pins. Only the device list sets
            // namedObjects, which is passed to the comparator. When no branch applies, objects
            // stays null and only the leading items are shown.
            if (node.canAssignDevice() && column == PinAssignerTreeTableModel.DEVICE_NAME)
            {
                objects = Arrays.asList(getNetlist().getDevicesConnectedToFpga());
                namedObjects = true;
            }
            else if (node.canAssignBus() && column == PinAssignerTreeTableModel.DEVICE_PIN)
            {
                objects = Arrays.asList(getNetlist().getBusses(device, node.getChildCount()));
            }
            else if (node.canAssignPin() && column == PinAssignerTreeTableModel.DEVICE_PIN)
            {
                objects = Arrays.asList(getNetlist().getPinsConnectingDeviceToFpga(device));
            }

            // Attempt to assign a value for QF pins.
            Object selectedObject = null;
            // A Quartus pin assignment overrides the cell value, so the match below looks for
            // NO_ASSIGNMENT. If it finds nothing, NO_ASSIGNMENT stays preselected.
            if (node.isPinAssignedInQuartus())
            {
                // For QF assignments, we don't want to show anything
                // in the cell editor, other than the "assign in
                // quartus project" message.
                selectedObject = NO_ASSIGNMENT;
                value = NO_ASSIGNMENT;
            }

            // Determine the string to match against the items.
            String stringToMatch = null;
            // A null value is matched as "<null>", so it normally ends up on NO_ITEM.
            if (value == null)
                stringToMatch = "<null>";
            else
            {
                // The device node holds its name in "     \"". If this value
                // is encountered, use the device node. However, if it is a pin
                // assigned in quartus, then use the quartus assignment.
                if ("     \"".equals(value.toString()))
                {
                    // A device node's cell text is this marker. It is replaced by the device
                    // itself, or by NO_ASSIGNMENT, before matching.
                    if (node.isPinAssignedInQuartus())
                        value = NO_ASSIGNMENT;
                    else
                        value = node.getDevice();
                }

                // Extract the string.
                stringToMatch = value.toString();
            }

            // Set the objects.
            if (objects != null)
            {
                // Convert to list.
                ArrayList array = new ArrayList(objects);

                // Sort the array by name, if necessary.
                if (array.size() > 0 && array.get(0) != null
                        && array.get(0) instanceof NamedObject)
                    Collections.sort(array, new NumericNameComparator(
                            namedObjects));

                // Put them in the model.
                for (Iterator i = array.iterator(); i.hasNext(); )
                {
                    // Place the item in the model.
                    Object o = i.next();
                    // Items are added in sorted order before matching, so any match found here is
                    // an item already in the list.
                    comboBox.addItem(o);

                    // Compare..
                    String str = o.toString();
                    // An item matches on its whole text or on the text before its first space, so
                    // "A5 (x)" matches "A5". The loop keeps going, so the last match wins.
                    if (str.equals(stringToMatch)
                            || str.replaceAll(" .*$", "").equals(stringToMatch))
                        selectedObject = o;
                }
            }

            // If the assigned item was not found, select the unassigned item.
            if (selectedObject == null || "".equals(selectedObject))
                selectedObject = NO_ITEM;

            // Set the selected item.
            comboBox.setSelectedItem(selectedObject);
        }

        // Return.
        return (c);
    }
}
