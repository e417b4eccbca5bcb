// Outside code stand-in: a tree whose nodes have column values. A small replacement written from
// the project's calls; no registry serves the original.
package com.sun.examples.JTreeTable;

import javax.swing.tree.TreeModel;

public interface TreeTableModel extends TreeModel
{
    int getColumnCount();

    String getColumnName(int column);

    Class getColumnClass(int column);

    Object getValueAt(Object node, int column);

    boolean isCellEditable(Object node, int column);

    void setValueAt(Object value, Object node, int column);
}
