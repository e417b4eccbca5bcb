// Host stand-in: the SYSTEM section of a system PTF, with its reader. Not the host's code; a
// plain replacement written from the project's calls.
package sopc_ptf;

import java.io.File;
import java.io.IOException;

import jptf.jptf_2;

public class sopc_system extends sopc_object
{
    /** Reads a system PTF; the SYSTEM section, typed, whose parent is the file's root. */
    public static sopc_system read(String filename) throws IOException
    {
        jptf_2 root = jptf_2.read(new File(filename), sopc_object::typed);
        for (int i = 0; i < root.get_child_count(); i++)
        {
            if (root.get_child(i) instanceof sopc_system) return (sopc_system) root.get_child(i);
        }
        throw new IOException("No SYSTEM section in " + filename);
    }

    public int get_module_count()
    {
        return sections("MODULE").size();
    }

    public sopc_module get_module_by_index(int i)
    {
        return (sopc_module) sections("MODULE").get(i);
    }

    public sopc_module get_module_by_name(String name)
    {
        return (sopc_module) get_section_by_path("MODULE " + name);
    }

    public String get_wsa_assignment(String name)
    {
        return get_data("WIZARD_SCRIPT_ARGUMENTS/" + name);
    }

    public String get_board_component()
    {
        return get_wsa_assignment("board_class");
    }

    public sopc_clock[] get_clocks()
    {
        jptf_2 clocks = get_section_by_path("WIZARD_SCRIPT_ARGUMENTS/CLOCKS");
        java.util.ArrayList<sopc_clock> list = new java.util.ArrayList<sopc_clock>();
        for (int i = 0; clocks != null && i < clocks.get_child_count(); i++)
        {
            if (clocks.get_child(i) instanceof sopc_clock) list.add((sopc_clock) clocks.get_child(i));
        }
        return list.toArray(new sopc_clock[0]);
    }
}
