package com.torrazo.pinassigner.ui;

import com.sun.examples.JTreeTable.CustomIconTreeCellRenderer;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

/**
 * A PinAssigner constant implementation of CustomIconTreeCellRenderer.
 */
public class PinAssignerCustomIconTreeCellRenderer extends
        CustomIconTreeCellRenderer
{
    // The current path.
    private TreePath path;

    // System icon.
    private SixteenBySixteenIcon systemIcon = new SystemIcon();

    // Module icon.
    private SixteenBySixteenIcon moduleIcon = new ModuleIcon();

    // Port icons.
    private SixteenBySixteenIcon portInOutIcon = new PortInOutIcon();

    private SixteenBySixteenIcon portInputIcon = new PortInputIcon();

    private SixteenBySixteenIcon portOutputIcon = new PortOutputIcon();

    // Bus icons.
    private SixteenBySixteenIcon busInOutIcon = new BusInOutIcon();

    private SixteenBySixteenIcon busInputIcon = new BusInputIcon();

    private SixteenBySixteenIcon busOutputIcon = new BusOutputIcon();

    /**
     * @inheritDoc
     */
    public Icon getIcon()
    {
        // A pointer to the icon we are going to return.
        SixteenBySixteenIcon icon;

        // Get the path.
        TreePath path = this.path;

        // Get the last component.
        if (path == null)
            return super.getIcon();
        // When no path has been set, the default icon is used.
        Object component = path.getLastPathComponent();

        // Check to make sure it's the right type.
        if (!(component instanceof PANode))
            return super.getIcon();
        // The icon fields are shared by every node of a kind and are recolored on each call. A
        // returned icon therefore only reflects the node most recently asked for.
        PANode node = (PANode) component;

        // Get the appropriate icon.
        if (node instanceof SystemNode)
            icon = systemIcon;
        else if (node instanceof PortNode)
        {
            // Check the node type.
            PortNode portNode = (PortNode) node;

            // Check to see if it is a bus. We'll want the bus icon in that
            // case.
            if (portNode.isBus())
            {
                // Input is tested before output, so a port reporting both gets the input icon. A
                // port reporting neither gets the in/out icon.
                if (portNode.isInput())
                    icon = busInputIcon;
                else if (portNode.isOutput())
                    icon = busOutputIcon;
                else
                    icon = busInOutIcon;
            }

            // It is a single port.
            else
            {
                // This uses the same order as for busses: input, then output, then in/out.
                if (portNode.isInput())
                    icon = portInputIcon;
                else if (portNode.isOutput())
                    icon = portOutputIcon;
                else
                    icon = portInOutIcon;
            }
        }
        else
            icon = moduleIcon;

        // Set the colors.
        setIconColors(node, icon);

        // Return the icon.
        return (icon);
    }

    /**
     * This method sets the colors of an icon class based on a PANode.
     * 
     * @param node
     *            The node.
     * @param icon
     *            The icon to change the color.
     */
    private void setIconColors(PANode node, SixteenBySixteenIcon icon)
    {
        // Store whether items are assigned, enabled, or enumerated.
        boolean enabled = node.isEnabled();
        // Only module nodes can clear enumerated or set assignedAutomatically. Other nodes always
        // get the assigned, unassigned or disabled colors.
        boolean enumerated = true;
        boolean unassigned = !node.isAssigned();
        boolean assignedAutomatically = false;
        if (node instanceof ModuleNode)
        {
            enumerated = ((ModuleNode) node).topLevelPortsAreEnumerated();

            // Has its pins assigned automatically?
            assignedAutomatically = ((ModuleNode) node)
                    .pinsAssignedAutomatically();
        }

        // If it is not enabled, use a disabled border color.
        Color borderColor;
        // Disabled overrides every other state. For enabled nodes, the enumeration check comes
        // before the assignment check. An unenumerated module therefore shows auto-assigned or
        // unsupported even when it is assigned.
        if (!enabled)
            borderColor = getDisabledBorderColor();
        else
        {
            if (!enumerated)
            {
                if (assignedAutomatically)
                {
                    borderColor = getAutoAssignedBorderColor();
                }
                else
                    borderColor = getUnsupportedBorderColor();
            }
            else
            {
                if (unassigned)
                    borderColor = getUnassignedBorderColor();
                else
                {
                    borderColor = getAssignedBorderColor();
                }
            }
        }

        // Set the border color.
        icon.setBorderColor(borderColor);

        // Color depends on assigned, etc.
        Color color;
        // The fill follows the same decision order as the border above, so the two must be changed
        // together.
        if (!enabled)
            color = getDisabledFillColor();
        else
        {
            if (!enumerated)
            {
                if (assignedAutomatically)
                    color = getAutoAssignedFillColor();
                else
                    color = getUnsupportedFillColor();
            }
            else
            {
                if (unassigned)
                    color = getUnassignedFillColor();
                else
                    color = getAssignedFillColor();
            }
        }

        // Set the color.
        icon.setFillColor(color);
    }

    // STATIC AND STATIC-LIKE CONSTANTS.

    /**
     * @return The color used for the fill color when a node is unassigned.
     */
    public static Color getUnassignedFillColor()
    {
        return Color.red;
    }

    /**
     * @return The color used for the border color when a node is unassigned.
     */
    public static Color getUnassignedBorderColor()
    {
        // Each darker() scales by 0.7 and truncates: 255 -> 178 -> 124 -> 86, giving (86, 0, 0).
        return Color.red.darker().darker().darker();
    }

    /**
     * @return The color used when a node is assigned.
     */
    public static Color getAssignedFillColor()
    {
        return new Color(128, 255, 128);
    }

    /**
     * @return The color used for the border color when a node is assigned.
     */
    public static Color getAssignedBorderColor()
    {
        return Color.black;
    }

    /**
     * @return The color used for the fill color when a node is automatically
     *         assigned by Quartus II.
     */
    public static Color getAutoAssignedFillColor()
    {
        return new Color(0, 128, 255);
    }

    /**
     * @return The color used for the border color when a node is automatically
     *         assigned by Quartus II.
     */
    public static Color getAutoAssignedBorderColor()
    {
        return Color.black;
    }

    /**
     * @return The color used for the fill color when a node is not supported.
     */
    public static Color getUnsupportedFillColor()
    {
        return Color.yellow;
    }

    /**
     * @return The color used for the border color when a node is not supported.
     */
    public static Color getUnsupportedBorderColor()
    {
        return Color.black;
    }

    /**
     * @return The color used for the fill color when a node is disabled.
     */
    public static Color getDisabledFillColor()
    {
        return Color.lightGray;
    }

    /**
     * @return The color used for the border color when a node is disabled.
     */
    public static Color getDisabledBorderColor()
    {
        return Color.darkGray;
    }

    /**
     * @return The color used for the fill color when a node is disabled.
     */
    public static Color getUIDisabledFillColor()
    {
        return Color.lightGray;
    }

    /**
     * @return The color used for the border color when a node is disabled.
     */
    public static Color getUIDisabledBorderColor()
    {
        // This is gray, which is lighter than the dark gray returned by getDisabledBorderColor.
        return Color.gray;
    }

    /**
     * Sets the current tree path.
     * 
     * @param path
     *            The tree path.
     */
    public void setPath(TreePath path)
    {
        // getIcon reads this path, so it must be set to the node being painted before the icon is
        // requested.
        this.path = path;
    }

    /**
     * @return Provides the path of the current node.
     */
    public TreePath getPath()
    {
        return (path);
    }
}
