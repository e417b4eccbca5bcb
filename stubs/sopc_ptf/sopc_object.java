// Host stand-in: base of the host's typed system PTF nodes. Not the host's code; a plain
// replacement written from the project's calls.
package sopc_ptf;

import jptf.jptf_2;

/**
 * A PTF section whose SYSTEM_BUILDER_INFO holds the "sbi" assignments. Its copies and built
 * children are typed: SYSTEM, MODULE, SLAVE, MASTER and CLOCK sections get their classes.
 */
public class sopc_object extends jptf_2
{
    /** The typed node for a section name, or null for a plain one. */
    public static jptf_2 typed(String name)
    {
        if ("SYSTEM".equals(name)) return new sopc_system();
        if ("MODULE".equals(name)) return new sopc_module();
        if ("SLAVE".equals(name)) return new sopc_slave();
        if ("MASTER".equals(name)) return new sopc_master();
        if ("CLOCK".equals(name)) return new sopc_clock();
        return null;
    }

    protected jptf_2 new_node(String name)
    {
        jptf_2 node = typed(name);
        return node != null ? node : new sopc_object();
    }

    /** Copies name, data and children (typed) of source into this node. */
    protected void copy_from(jptf_2 source)
    {
        if (source == null) return;
        set_name(source.get_name());
        set_data(source.get_data());
        set_is_section(true);
        for (int i = 0; i < source.get_child_count(); i++)
        {
            jptf_2 child = source.get_child(i);
            jptf_2 copy = child.is_section() ? new_node(child.get_name()) : new jptf_2();
            copy.set_name(child.get_name());
            copy.set_data(child.get_data());
            copy.set_is_section(child.is_section());
            if (copy instanceof sopc_object) ((sopc_object) copy).copy_from(child);
            else child.copy_ptf(copy);
            add_child(copy);
        }
    }

    public String get_sbi_assignment(String name)
    {
        return get_data("SYSTEM_BUILDER_INFO/" + name);
    }

    public String get_sbi_assignment(String name, String defaultValue)
    {
        jptf_2 node = get_child_by_path("SYSTEM_BUILDER_INFO/" + name);
        return node == null ? defaultValue : node.get_data();
    }

    public boolean get_sbi_boolean(String name, boolean defaultValue)
    {
        String value = get_sbi_assignment(name, defaultValue ? "1" : "0");
        return !"0".equals(value) && !"".equals(value);
    }

    public void set_sbi_assignment(String name, String value)
    {
        set_data("SYSTEM_BUILDER_INFO/" + name, value);
    }

    public boolean is_enabled()
    {
        return get_sbi_boolean("Is_Enabled", true);
    }

    /** The sections named name, in order. */
    protected java.util.List<jptf_2> sections(String name)
    {
        java.util.ArrayList<jptf_2> list = new java.util.ArrayList<jptf_2>();
        for (int i = 0; i < get_child_count(); i++)
        {
            jptf_2 c = get_child(i);
            if (c.is_section() && c.get_name().equals(name)) list.add(c);
        }
        return list;
    }
}
