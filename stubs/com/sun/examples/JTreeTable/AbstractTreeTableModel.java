// Outside code stand-in: base of tree table models, with the tree event plumbing. A small
// replacement written from the project's calls; no registry serves the original.
package com.sun.examples.JTreeTable;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public abstract class AbstractTreeTableModel implements TreeTableModel
{
    protected Object root;
    private final ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

    public AbstractTreeTableModel(Object root)
    {
        this.root = root;
    }

    public Object getRoot()
    {
        return root;
    }

    public boolean isLeaf(Object node)
    {
        return getChildCount(node) == 0;
    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        for (int i = 0; i < getChildCount(parent); i++)
        {
            if (getChild(parent, i) == child) return i;
        }
        return -1;
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        listeners.remove(l);
    }

    public Class getColumnClass(int column)
    {
        return Object.class;
    }

    /** The tree column is editable so that it can take the clicks that expand rows. */
    public boolean isCellEditable(Object node, int column)
    {
        return getColumnClass(column) == TreeTableModel.class;
    }

    public void setValueAt(Object value, Object node, int column)
    {
    }

    /** The tool tip of a cell, or null. */
    public String getToolTipText(Object node, int column)
    {
        return null;
    }

    private interface Delivery
    {
        void deliver(TreeModelListener l, TreeModelEvent e);
    }

    private void fire(Object source, Object[] path, int[] indices, Object[] children, Delivery d)
    {
        TreeModelEvent e = new TreeModelEvent(source, path, indices, children);
        // Listeners are called in the order they were added, each on a snapshot of the list.
        // Swing's DefaultTreeModel and the JTreeTable example walk their listener list from the
        // last added to the first.
        for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners)) d.deliver(l, e);
    }

    protected void fireTreeNodesChanged(Object source, Object[] path, int[] indices, Object[] children)
    {
        fire(source, path, indices, children, TreeModelListener::treeNodesChanged);
    }

    protected void fireTreeNodesInserted(Object source, Object[] path, int[] indices, Object[] children)
    {
        fire(source, path, indices, children, TreeModelListener::treeNodesInserted);
    }

    protected void fireTreeNodesRemoved(Object source, Object[] path, int[] indices, Object[] children)
    {
        fire(source, path, indices, children, TreeModelListener::treeNodesRemoved);
    }

    protected void fireTreeStructureChanged(Object source, Object[] path, int[] indices, Object[] children)
    {
        fire(source, path, indices, children, TreeModelListener::treeStructureChanged);
    }
}
