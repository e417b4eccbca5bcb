// Host stand-in: a widget that a host frame built from a WIZARD_UI section. Not the host's code;
// a plain replacement written from the project's calls.
package sopc_wizard;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import jptf.jptf_2;

/**
 * A built section: its Swing component, the panel its children go into (groups), and its child
 * widgets. A CONTEXT section inside a group sets $TYPE for the titles below it.
 */
public class sopc_node
{
    protected sopc_ui_frame frame;
    protected jptf_2 section;
    protected JComponent component;
    protected JComponent content;
    protected sopc_node parent;
    protected final ArrayList<sopc_node> children = new ArrayList<sopc_node>();
    protected String context_type;
    JLabel title_label;

    public jptf_2 get_section()
    {
        return section;
    }

    public JComponent get_component()
    {
        return component;
    }

    public sopc_ui_frame get_frame()
    {
        return frame;
    }

    /** Removes a child widget (and its component); null is ignored. */
    public void delete_ui(sopc_node child)
    {
        if (child == null || !children.remove(child)) return;
        if (content != null) content.remove(child.component);
        child.parent = null;
        revalidate();
    }

    /** Builds section as a child widget at index. */
    public void insert_ui(jptf_2 newSection, int index)
    {
        sopc_node child = frame.build(newSection, this);
        if (child == null) return;
        index = Math.max(0, Math.min(index, children.size()));
        children.add(index, child);
        if (content instanceof JTabbedPane)
            ((JTabbedPane) content).insertTab(frame.expand(newSection.get_data("title"), this), null, child.component, null, index);
        else if (content != null)
            content.add(child.component, index);
        frame.refresh();
        revalidate();
    }

    void add_built(sopc_node child)
    {
        children.add(child);
        if (content instanceof JTabbedPane)
            ((JTabbedPane) content).addTab(frame.expand(child.section.get_data("title"), this), child.component);
        else if (content != null)
            content.add(child.component);
    }

    private void revalidate()
    {
        if (content != null)
        {
            content.revalidate();
            content.repaint();
        }
    }

    /** The $TYPE in force here, from the nearest CONTEXT. */
    String get_context_type()
    {
        for (sopc_node n = this; n != null; n = n.parent)
            if (n.context_type != null) return n.context_type;
        return "";
    }

    /** Shows the data store's values; widgets override. */
    void refresh()
    {
    }
}
