// Host stand-in: the host's PTF builder over jptf_2. Not the host's code; a plain replacement
// written from the project's calls.
package misc;

import java.util.ArrayList;

import jptf.jptf_2;

/**
 * Builds a PTF tree: beginSection opens a section under the current one, appendAssignment and
 * appendChild add to the current section, endSection closes it.
 */
public class Jptfesque extends jptf_2
{
    private final ArrayList<jptf_2> open = new ArrayList<jptf_2>();

    public Jptfesque()
    {
        open.add(this);
    }

    /** A deep copy of source; keepName false leaves the copy unnamed for the caller to name. */
    public Jptfesque(jptf_2 source, boolean keepName)
    {
        this();
        if (keepName) set_name(source.get_name());
        set_data(source.get_data());
        set_is_section(true);
        source.copy_ptf(this);
    }

    private jptf_2 current()
    {
        return open.get(open.size() - 1);
    }

    public Jptfesque beginSection(String name)
    {
        Jptfesque section = new Jptfesque();
        section.set_name(name);
        section.set_is_section(true);
        current().add_child(section);
        open.add(section);
        return section;
    }

    public void endSection()
    {
        if (open.size() > 1) open.remove(open.size() - 1);
    }

    public void appendAssignment(String key, String value)
    {
        jptf_2 a = new jptf_2();
        a.set_name(key);
        a.set_data(value);
        current().add_child(a);
    }

    public void appendChild(jptf_2 child)
    {
        current().add_child(child);
    }
}
