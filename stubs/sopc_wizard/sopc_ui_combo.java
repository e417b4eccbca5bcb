// Host stand-in: a COMBO widget bound to a data-store key. Written from the project's calls.
package sopc_wizard;

import javax.swing.JComboBox;

import jptf.jptf_2;

public class sopc_ui_combo extends sopc_node
{
    static class item
    {
        final String label;
        final String value;

        item(String label, String value)
        {
            this.label = label;
            this.value = value;
        }

        public String toString()
        {
            return label;
        }
    }

    final JComboBox<item> combo = new JComboBox<item>();

    sopc_ui_combo(jptf_2 section)
    {
        for (int i = 0; i < section.get_child_count(); i++)
        {
            jptf_2 c = section.get_child(i);
            if (c.get_name().equals("ITEM")) add_item(c.get_data("title"), c.get_data("value"));
        }
        combo.addActionListener(e -> {
            if (frame == null || frame.refreshing || combo.getSelectedItem() == null) return;
            frame.dataStore.set_data(section.get_data("key"), ((item) combo.getSelectedItem()).value);
            frame.post_event(section.get_data("action"));
        });
        component = combo;
    }

    public void delete_items()
    {
        boolean was = frame.refreshing;
        frame.refreshing = true;
        combo.removeAllItems();
        frame.refreshing = was;
    }

    public void add_item(String label, String value)
    {
        boolean was = frame != null && frame.refreshing;
        if (frame != null) frame.refreshing = true;
        combo.addItem(new item(label.contains("<") && !label.startsWith("<html>") ? "<html>" + label : label, value));
        if (frame != null) frame.refreshing = was;
    }

    public void rebuild()
    {
        refresh();
    }

    /** Selects the item whose value is the data store's. */
    void refresh()
    {
        String value = frame.dataStore.get_data(section.get_data("key"));
        for (int i = 0; i < combo.getItemCount(); i++)
        {
            if (combo.getItemAt(i).value.equals(value))
            {
                if (combo.getSelectedIndex() != i) combo.setSelectedIndex(i);
                return;
            }
        }
    }
}
