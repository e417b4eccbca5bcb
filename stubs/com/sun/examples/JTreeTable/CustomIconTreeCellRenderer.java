// Outside code stand-in: a tree cell renderer that tells its subclass which path it paints, so
// the subclass can choose the icon. Written from the project's calls.
package com.sun.examples.JTreeTable;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class CustomIconTreeCellRenderer extends DefaultTreeCellRenderer
{
    public abstract void setPath(TreePath path);

    public abstract TreePath getPath();

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
            boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        setPath(row >= 0 ? tree.getPathForRow(row) : null);
        return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }
}
