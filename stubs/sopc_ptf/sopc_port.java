// Host stand-in: a module's bus interface (slave or master). Not the host's code; a plain
// replacement written from the project's calls.
package sopc_ptf;

public class sopc_port extends sopc_object
{
    public String get_bus_type()
    {
        return get_sbi_assignment("Bus_Type");
    }

    public int get_data_width()
    {
        return misc.Misc.toInt(get_sbi_assignment("Data_Width"));
    }
}
