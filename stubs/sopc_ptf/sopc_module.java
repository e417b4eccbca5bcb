// Host stand-in: a MODULE section of a system PTF. Not the host's code; a plain replacement
// written from the project's calls.
package sopc_ptf;

import jptf.jptf_2;

import sopc_library.sopc_class;

public class sopc_module extends sopc_object
{
    public sopc_module()
    {
    }

    /** A typed copy of source, e.g. a class's MODULE_DEFAULTS. */
    public sopc_module(sopc_system system, jptf_2 source)
    {
        copy_from(source);
    }

    public sopc_module(sopc_system system, String name)
    {
        set_name("MODULE");
        set_data(name);
        set_is_section(true);
    }

    public boolean is_visible()
    {
        return get_sbi_boolean("Is_Visible", true);
    }

    public int get_slave_count()
    {
        return sections("SLAVE").size();
    }

    public sopc_slave get_slave_by_index(int i)
    {
        return (sopc_slave) sections("SLAVE").get(i);
    }

    public sopc_slave get_slave_by_name(String name)
    {
        return (sopc_slave) get_section_by_path("SLAVE " + name);
    }

    public int get_master_count()
    {
        return sections("MASTER").size();
    }

    public sopc_master get_master_by_index(int i)
    {
        return (sopc_master) sections("MASTER").get(i);
    }

    public sopc_master get_master_by_name(String name)
    {
        return (sopc_master) get_section_by_path("MASTER " + name);
    }

    /** The library class named by the module's "class" assignment. */
    public sopc_class get_sopc_class()
    {
        return sopc_class.get_class_by_name(get_data("class"));
    }
}
