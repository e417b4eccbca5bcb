// Host stand-in: a PTF section handed between host widgets (table rows). Written from the
// project's calls.
package sopc_wizard;

import jptf.jptf_2;

public class sopc_section extends jptf_2
{
    public sopc_section()
    {
        set_is_section(true);
    }
}
