// Host stand-in: base of the host's plug-in widgets. The host creates one for a WIZARD_UI section
// naming its class in java = "...", then calls initialize(). Written from the project's calls.
package sopc_wizard;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class sopc_ui extends sopc_node
{
    /** False when the host runs typed commands without a window. */
    public static boolean gui_enabled = true;

    public sopc_ui()
    {
        component = new JPanel();
    }

    protected void initialize()
    {
    }

    public void set_component(JComponent c)
    {
        component = c;
    }

    public int get_assignment_int(String key, int defaultValue)
    {
        String value = section.get_data(key);
        try
        {
            return value.isEmpty() ? defaultValue : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public boolean get_assignment_bool(String key, boolean defaultValue)
    {
        String value = section.get_data(key);
        return value.isEmpty() ? defaultValue : !"0".equals(value);
    }

    public void process_event(sopc_event event)
    {
    }

    /** Posts an event with an empty action, which every part takes as "something changed". */
    public void post_event()
    {
        frame.post_event("");
    }
}
