// Host stand-in: a CLOCK section of a system PTF (WIZARD_SCRIPT_ARGUMENTS/CLOCKS).
package sopc_ptf;

public class sopc_clock extends sopc_object
{
    /** A clock that only feeds other clocks; marked is_clock_source = "1". */
    public boolean isClockSource()
    {
        return "1".equals(get_data("is_clock_source"));
    }
}
