package com.torrazo.pinassigner.model;

import com.torrazo.pinassigner.util.NumericNameUtils;

import java.util.Collection;
import java.util.TreeMap;

/**
 * Records a correspondence between the <em>ports</em> of a SOPC Builder <em>pin
 * sharing module</em> and the actual device <em>pins</em> connected to that
 * module.
 */
public class ModulePinMap
{

	private String sopcClassName, deviceKind;
	/**
	 * TreeMap keeps port names sorted, which getMappedPortPaths relies on.
	 */
	private TreeMap map = new TreeMap();

	/**
	 * Constructs a pin mapping for a certain class of SOPC device and a targeted
	 * device kind (such as EP1K30).
	 * @param deviceKind <code>null</code> is replaced by the empty string
	 * @param sopcClassName <code>null</code> is replaced by the empty string
	 */
	public ModulePinMap(String deviceKind, String sopcClassName)
	{

		if (null == deviceKind)
			deviceKind = "";

		if (null == sopcClassName)
			sopcClassName = "";

		this.deviceKind = deviceKind;
		this.sopcClassName = sopcClassName;
	}

	/**
	 * Make sure that a port of a module is to be connected to
	 * a certain device pin.</p>
	 * If the second argument to this method is
	 * the empty string then the port is mapped to <code>null</code>
	 * rather than to an empty string.
	 * @param moduleName the name of some port on a SOPC Builder
	 * module such as PLL1_c0 or GPIO1_RST
	 * @param padName name of a corresponding device pin such as PIN_18.  May
	 * be the empty string.
	 */
	public void addMap(String moduleName, String padName)
	{

		// A null key is ignored here; a TreeMap with natural ordering would reject it.
		if (null == moduleName)
			return;

		// An empty or null pad is stored as null, so getMappedDevicePinName cannot tell it from an
		// unmapped port.
		if ("".equals(padName))
			padName = null;

		// Mapping the same port again replaces the earlier pad.
		map.put(moduleName, padName);
	}

	/**
	 * Gets all mapped port names.</p> The order of the list is sorted using the
	 * natural order of the port names.
	 * @return an array containing all (possibly zero) mapped port names
	 */
	public String[] getMappedPortPaths()
	{
		Collection keys = map.keySet();
		return (String[])keys.toArray(new String[keys.size()]);
	}

	/**
	 * Retrieve the device pin name associated to the module pin name.</p> If the
	 * module pin doesn't have a corresponding name in the device,
	 * <code>null</code> is returned.
	 * @param modulePinName must be non-<code>null</code> pin name which is defined
	 * on the SOPC Builder Module side.
	 * @return the other (physical) side of the mapping
	 */
	public String getMappedDevicePinName(String modulePinName)
	{
		return(String)map.get(modulePinName);
	}

	/**
	 * Gets the Altera device part number this map is using.
	 * @return the <code>deviceKind</code> such as EP1K30
	 */
	public String getDeviceKind()
	{
		return deviceKind;
	}

	/**
	 * Gets the name of the SOPC Builder class name this map is using.
	 * @return the class name of this map. i.e., GPIO, TIMING etc.
	 */
	public String getSopcClassName()
	{
		return sopcClassName;
	}

	/**
	 * Gets a unique String to identify this <code>ModulePinMap</code> object.
	 * @return a single string containing <code>getDeviceKind()</code> + "_" +
	 * <code>getSopcClassName()</code>
	 */
	public String getId()
	{
		// For example, "EP1K30" and "GPIO" give "EP1K30_GPIO".
		return getDeviceKind() + "_" + getSopcClassName();
	}

	/**
	 * Record all the mappings supported by a pair of bus-specs.
	 * <p>The name of the assignment is only used in error messages;
	 * the pin and port assignments are recorded by calling
	 * {@link #addMap(String,String)}</p>
	 */
	protected boolean addPinMap(String desc, String ports, String pins)
	{

		ports = NumericNameUtils.expandBusInAssignment(ports, true);
		pins = NumericNameUtils.expandBusInAssignment(pins, false);

		// Ports and pins are paired by position. An empty spec still splits into one empty name,
		// which as a pin maps the port to null.
		String[] portNames = ports.split(",");
		String[] pinNames = pins.split(",");

		// True if at least one pair was mapped, even when the counts differ. For example, 3 ports
		// and 2 pins map two pairs and report the third port.
		boolean wasAssigned = false;
		for (int i = 0; i < portNames.length && i < pinNames.length; i++)
			{
				addMap(portNames[i], pinNames[i]);
				wasAssigned = true;
			}

		if (pinNames.length != portNames.length)
			{

				// At most one of these two loops runs.
				for (int i = pinNames.length; i < portNames.length; i++)
					Netlist.errorMessage(
						"Automap " + desc + " no pin for port '"
						+ portNames[i] + "'.");

				for (int i = portNames.length; i < pinNames.length; i++)
					Netlist.errorMessage(
						"Automap " + desc + " no port for pin '"
						+ pinNames[i] + "'.");
			}
		return wasAssigned;
	}

	/**
	 * Removes all port-to-pin mappings.
	 */
	public void removeAllPinMaps()
	{
		map.clear();
	}
}
