// Outside code stand-in: a table whose first column is a tree. A small replacement written from
// the project's calls; no registry serves the original.
package com.sun.examples.JTreeTable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Rows are the tree's visible rows. Column 0 is painted by the tree; a click on it expands or
 * collapses the row. Columns marked by setCanAssignMultipleRows take an edited value into every
 * selected row.
 */
public class JTreeTable extends JTable
{
    private final TreeTableModel treeTableModel;
    private final TreeRenderer tree;
    private final Adapter adapter;
    private final HashSet<Integer> multipleRowColumns = new HashSet<Integer>();

    public JTreeTable(TreeTableModel model)
    {
        this.treeTableModel = model;
        this.tree = new TreeRenderer(model);
        this.adapter = new Adapter();
        setModel(adapter);
        tree.setRootVisible(true);
        tree.setRowHeight(getRowHeight());
        setDefaultRenderer(TreeTableModel.class, tree);
        addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                int row = rowAtPoint(e.getPoint());
                // A click anywhere in column 0 toggles the row. The example's tree column editor
                // instead forwards clicks to the tree, so only the tree's own handle or gesture
                // toggles.
                if (row >= 0 && columnAtPoint(e.getPoint()) == 0)
                {
                    if (tree.isExpanded(row)) tree.collapseRow(row);
                    else tree.expandRow(row);
                }
            }
        });
    }

    public JTree getTree()
    {
        return tree;
    }

    public void expandRoot()
    {
        tree.expandPath(new TreePath(treeTableModel.getRoot()));
    }

    public void setCanAssignMultipleRows(int column, boolean can)
    {
        if (can) multipleRowColumns.add(column);
        else multipleRowColumns.remove(column);
    }

    public void addCustomIconRenderer(CustomIconTreeCellRenderer renderer)
    {
        tree.setCellRenderer(renderer);
    }

    public String getToolTipText(MouseEvent e)
    {
        int row = rowAtPoint(e.getPoint());
        int column = columnAtPoint(e.getPoint());
        if (row < 0 || column < 0 || !(treeTableModel instanceof AbstractTreeTableModel)) return null;
        return ((AbstractTreeTableModel) treeTableModel).getToolTipText(adapter.nodeForRow(row), convertColumnIndexToModel(column));
    }

    /** An edit goes to every selected row when the column allows it and the edited row is selected. */
    public void setValueAt(Object value, int row, int column)
    {
        int modelColumn = convertColumnIndexToModel(column);
        ArrayList<Object> nodes = new ArrayList<Object>();
        if (multipleRowColumns.contains(modelColumn) && isRowSelected(row))
        {
            for (int r : getSelectedRows())
            {
                if (treeTableModel.isCellEditable(adapter.nodeForRow(r), modelColumn)) nodes.add(adapter.nodeForRow(r));
            }
        }
        else
        {
            nodes.add(adapter.nodeForRow(row));
        }
        for (Object node : nodes) treeTableModel.setValueAt(value, node, modelColumn);
    }

    private class Adapter extends AbstractTableModel implements TreeModelListener, TreeExpansionListener
    {
        Adapter()
        {
            treeTableModel.addTreeModelListener(this);
            tree.addTreeExpansionListener(this);
        }

        Object nodeForRow(int row)
        {
            TreePath path = tree.getPathForRow(row);
            return path == null ? null : path.getLastPathComponent();
        }

        public int getRowCount()
        {
            return tree.getRowCount();
        }

        public int getColumnCount()
        {
            return treeTableModel.getColumnCount();
        }

        public String getColumnName(int column)
        {
            return treeTableModel.getColumnName(column);
        }

        public Class getColumnClass(int column)
        {
            return treeTableModel.getColumnClass(column);
        }

        public Object getValueAt(int row, int column)
        {
            return treeTableModel.getValueAt(nodeForRow(row), column);
        }

        public boolean isCellEditable(int row, int column)
        {
            // Column 0 is never editable here. The example adapter asks the model for every
            // column, including the tree column.
            return column != 0 && treeTableModel.isCellEditable(nodeForRow(row), column);
        }

        public void setValueAt(Object value, int row, int column)
        {
            treeTableModel.setValueAt(value, nodeForRow(row), column);
        }

        public void treeNodesChanged(TreeModelEvent e)
        {
            // The table is refreshed at once here. The example adapter posts its model-change
            // refreshes later with invokeLater.
            if (getRowCount() > 0) fireTableRowsUpdated(0, getRowCount() - 1);
        }

        public void treeNodesInserted(TreeModelEvent e)
        {
            fireTableDataChanged();
        }

        public void treeNodesRemoved(TreeModelEvent e)
        {
            fireTableDataChanged();
        }

        public void treeStructureChanged(TreeModelEvent e)
        {
            fireTableDataChanged();
        }

        public void treeExpanded(TreeExpansionEvent e)
        {
            fireTableDataChanged();
        }

        public void treeCollapsed(TreeExpansionEvent e)
        {
            fireTableDataChanged();
        }
    }

    /** The tree, painted one row at a time into column 0. */
    private class TreeRenderer extends JTree implements TableCellRenderer
    {
        private int visibleRow;

        TreeRenderer(TreeTableModel model)
        {
            super(model);
        }

        public void setBounds(int x, int y, int w, int h)
        {
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        public void paint(Graphics g)
        {
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            visibleRow = row;
            return this;
        }
    }
}
