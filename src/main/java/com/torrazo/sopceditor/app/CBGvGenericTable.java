/*
 * Builds a sortable table over a list of row sections, with one column for each child section of
 * its own PTF section that has an assignment_name; the column order is the order of those
 * children. initialize must run first, since it collects the columns, creates the JTable on the
 * inner RowModel and installs the editors. RowModel reads and writes each cell in the row's data
 * under the column's key, and every edit is passed to the frame as that column's action. The
 * updating flag lets a whole-table refresh run without the selection listener posting an event.
 */
package com.torrazo.sopceditor.app;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import jptf.jptf_2;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_section;
import sopc_wizard.sopc_ui;

/**
 * A table widget for a frame-PTF section naming this class in java = "...". Each child section
 * with an assignment_name is a column: title, editor (text, combo, check or none) and action.
 * Rows are sections keyed by the columns' assignment names. A cell edit stores the value in its
 * row (checks as "1"/"0") and posts the column's action with changed_rows set to the edited view
 * row; a selection change posts an empty event.
 */
public class CBGvGenericTable extends sopc_ui
{
    /**
     * Column sections in the order they appear in the PTF; index i here is model column i in
     * RowModel and column i in the table's column model.
     */
    private ArrayList columns = new ArrayList();
    /**
     * Rows in model order; the row sorter can show them in another order, so view indices go
     * through convertRowIndexToModel and back.
     */
    private ArrayList rows = new ArrayList();
    /**
     * Combo items by assignment name, kept even when no column has that key.
     */
    private HashMap comboItems = new HashMap();
    private RowModel model = new RowModel();
    private JTable table;
    /**
     * True only while changed() refreshes the table, so selection changes caused by that refresh
     * post nothing.
     */
    private boolean updating = false;

    protected void initialize()
    {
        // The columns are collected before the JTable is created, because the table builds its
        // columns from getColumnCount when it is constructed and updateEditor then looks them up
        // by the same index.
        super.initialize();
        jptf_2 section = get_section();
        for (int i = 0; i < section.get_child_count(); i++)
        {
            jptf_2 child = section.get_child(i);
            // A child with an empty assignment_name is not a column.
            if (child.is_section() && !"".equals(child.get_data("assignment_name")))
            {
                columns.add(child);
            }
        }
        table = new JTable(model);
        table.setAutoCreateRowSorter(true);
        table.getSelectionModel().addListSelectionListener(e -> {
            // Only the final selection change posts an event; intermediate ones during a drag are
            // skipped.
            if (!e.getValueIsAdjusting() && !updating) post_event();
        });
        for (int i = 0; i < columns.size(); i++)
        {
            updateEditor(i);
        }
        JScrollPane scroller = new JScrollPane(table);
        scroller.setPreferredSize(new Dimension(get_assignment_int("width", 560), get_assignment_int("height", 160)));
        set_component(scroller);
    }

    private jptf_2 column(int i)
    {
        return (jptf_2) columns.get(i);
    }

    /**
     * Linear search that returns the first column with that key, or -1 when no column has it.
     */
    private int columnIndex(String key)
    {
        for (int i = 0; i < columns.size(); i++)
        {
            if (column(i).get_data("assignment_name").equals(key)) return i;
        }
        return -1;
    }

    private String key(int i)
    {
        return column(i).get_data("assignment_name");
    }

    private String editor(int i)
    {
        return column(i).get_data("editor");
    }

    /**
     * A combo column gets a combo box of its stored items, or an empty one when none are stored;
     * any other column gets no editor of its own, so JTable falls back to its default editor for
     * the column class (a check box for Boolean, a text field for String).
     */
    private void updateEditor(int i)
    {
        TableColumn tableColumn = table.getColumnModel().getColumn(i);
        if ("combo".equals(editor(i)))
        {
            String[] items = (String[]) comboItems.get(key(i));
            tableColumn.setCellEditor(new DefaultCellEditor(new JComboBox(items == null ? new String[0] : items)));
        }
        else
        {
            tableColumn.setCellEditor(null);
        }
    }

    /**
     * The try/finally resets the flag even when a listener throws during the refresh.
     */
    private void changed()
    {
        updating = true;
        try
        {
            model.fireTableDataChanged();
        }
        finally
        {
            updating = false;
        }
    }

    public void empty()
    {
        rows.clear();
        changed();
    }

    public void addRow(sopc_section row)
    {
        rows.add(row);
        changed();
    }

    /** The row at a model index. */
    public sopc_section getRow(int i)
    {
        return (sopc_section) rows.get(i);
    }

    /** The row shown at a view index. */
    public sopc_section getViewRow(int i)
    {
        return getRow(table.convertRowIndexToModel(i));
    }

    public int getRowCount()
    {
        return rows.size();
    }

    /**
     * Removes the first row equal to the argument and refreshes the table.
     */
    public void deleteRow(jptf_2 row)
    {
        rows.remove(row);
        changed();
    }

    /**
     * The rows are collected as objects before anything is removed, because removing by index
     * would shift the later indices; each selected view index is first converted to its model row.
     */
    public void deleteSelectedRows()
    {
        int[] selected = getSelectedRows();
        ArrayList doomed = new ArrayList();
        for (int i = 0; i < selected.length; i++)
        {
            doomed.add(getViewRow(selected[i]));
        }
        rows.removeAll(doomed);
        changed();
    }

    /** The selected view rows. */
    public int[] getSelectedRows()
    {
        return table.getSelectedRows();
    }

    /**
     * The editor is rebuilt only when some column has the key.
     */
    public void setColumnComboBoxItems(String key, String[] items)
    {
        comboItems.put(key, items);
        int i = columnIndex(key);
        if (i >= 0) updateEditor(i);
    }

    /** "text" or "combo". */
    public void setEditorType(String key, String type)
    {
        int i = columnIndex(key);
        if (i < 0) return;
        column(i).set_data("editor", type);
        updateEditor(i);
    }

    /**
     * changed_rows holds the view index of the edited row; for example, if model row 3 is shown
     * first after sorting, the value is "0". On the event thread the event is posted through
     * invokeLater, so it runs after setValueAt and the table's edit handling have returned; off
     * the event thread, or when headless, it is posted at once.
     */
    private void cellEdited(int modelRow, int col)
    {
        final sopc_event event = new sopc_event(column(col).get_data("action"));
        event.set_data("changed_rows", Integer.toString(table.convertRowIndexToView(modelRow)));
        if (SwingUtilities.isEventDispatchThread() && !GraphicsEnvironment.isHeadless())
        {
            SwingUtilities.invokeLater(() -> get_frame().post_event(event));
        }
        else
        {
            get_frame().post_event(event);
        }
    }

    private class RowModel extends AbstractTableModel
    {
        public int getRowCount()
        {
            return rows.size();
        }

        public int getColumnCount()
        {
            return columns.size();
        }

        public String getColumnName(int col)
        {
            return column(col).get_data("title");
        }

        /**
         * Boolean columns are drawn and edited as check boxes by JTable.
         */
        public Class getColumnClass(int col)
        {
            return "check".equals(editor(col)) ? Boolean.class : String.class;
        }

        /**
         * A check cell is true only for the stored text "1"; any other value counts as false.
         */
        public Object getValueAt(int row, int col)
        {
            String value = getRow(row).get_data(key(col));
            if ("check".equals(editor(col))) return Boolean.valueOf("1".equals(value));
            return value;
        }

        /**
         * Only text, combo and check columns can be edited; any other editor value makes the
         * column read-only.
         */
        public boolean isCellEditable(int row, int col)
        {
            String editor = editor(col);
            return "text".equals(editor) || "combo".equals(editor) || "check".equals(editor);
        }

        /**
         * true is stored as "1", false as "0" and null as "", and anything else by toString; the
         * row is redrawn before the action is posted.
         */
        public void setValueAt(Object value, int row, int col)
        {
            String text = (value instanceof Boolean) ? (((Boolean) value).booleanValue() ? "1" : "0")
                                                     : (value == null ? "" : value.toString());
            getRow(row).set_data(key(col), text);
            fireTableRowsUpdated(row, row);
            cellEdited(row, col);
        }
    }
}
