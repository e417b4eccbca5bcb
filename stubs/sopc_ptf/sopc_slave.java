// Host stand-in: a SLAVE section of a system PTF.
package sopc_ptf;

public class sopc_slave extends sopc_port
{
}
