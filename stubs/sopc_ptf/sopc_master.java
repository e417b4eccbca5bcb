// Host stand-in: a MASTER section of a system PTF.
package sopc_ptf;

public class sopc_master extends sopc_port
{
}
