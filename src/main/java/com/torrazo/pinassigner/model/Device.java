package com.torrazo.pinassigner.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Instances of this class represent devices such as FPGAs or
 * other parts.
 * Each device has a (potentially empty) list of pins.
 * <p>
 * Clients can retrieve the set of pins associated with this device,
 * and the set of pins <em>connected</em> to pins on this device.
 * Connected pins, returned by {@link #getConnectedPinsOn(Device)},
 * are pins that appear on the same {@link com.torrazo.pinassigner.model.Net Net}
 * object as some pin on this device does.
 * </p>
 */
public class Device
	extends NamedThingWithPins
	implements Comparable
{

	private String footprint;
	private String kind;

	private PinConnectionType type;

	private boolean partOfJoinedDevice;
	private ArrayList joinedDevices;

	private String description;	// name of the schematic symbol such as 74HC245

	/**
	 * Constructs a device with unspecified footprint
	 * and kind.
	 * @param name the name of the device as it appears in the netlist
	 */
	public Device(String name)
	{
		// Footprint and kind both start as "".
		this(name, "");
	}

	/**
	 * Constructs a device with unspecified kind
	 * @param name the name of the device as it appears in the netlist
	 * @param footprint the footprint name as it appears in the netlist
	 */
	public Device(String name, String footprint)
	{
		this(name, footprint, "");
	}

	/**
	 * Constructs a device.
	 * @param name the name of the device as it appears in the netlist
	 * @param footprint the footprint name as it appears in the netlist
	 * @param kind the "kind" of device a given part name refers to.
	 */
	public Device(String name, String footprint, String kind)
	{
		super(name);
		// Unlike the setters, the constructor does not replace null with "".
		this.footprint = footprint;
		this.kind = kind;

		this.partOfJoinedDevice = false;
		// Only setDescription changes the description after construction.
		this.description = "";
	}

	/**
	 * Access the footprint for this device.
	 * This attributed is set either by the
	 * {@link Device#Device(String,String) two-arg constructor} or 
	 * by {@link Device#setFootprint(String)}.
	 * @return this attribute, or the empty string if not specified.
	 */
	public String getFootprint()
	{
		return footprint;
	}


	/**
	 * Change the footprint.
	 * @param footprint the new footprint. Replaces previous value.
	 * If this is <code>null</code> then the previous value gets replaced
	 * by the empty string.
	 */
	public void setFootprint(String footprint)
	{
		if (null == footprint)
			footprint = "";
		this.footprint = footprint;
	}

	/**
	 * A null type means no same-device connection, and getConnectedPinOnSameDevice then returns
	 * null.
	 */
	public PinConnectionType getPinConnectionType()
	{
		return type;
	}

	public void setPinConnectionType(PinConnectionType type)
	{
		this.type = type;
	}

	/**
	 * Access the "kind" of device this instance
	 * represents.
	 * This attribute is set in
	 * {@link Device#Device(String,String,String)}.
	 * @return a value, or the empty string if not specified.
	 */
	public String getKind()
	{
		return kind;
	}


	/**
	 * Change the kind.
	 * @param kind the new kind. Replaces previous value.
	 * If this is <code>null</code> then the previous value gets replaced
	 * by the empty string.
	 */
	public void setKind(String kind)
	{
		if (null == kind)
			kind = "";
		this.kind = kind;
	}

	/**
	 * Test whether this contributes to a joined device.
	 * @return <code>true</code> if this has been added to another device
	 * by {@link #addJoinedDevice(Device)},
	 * <code>false</code> otherwise.
	 */
	public boolean isInJoinedDevice()
	{
		return partOfJoinedDevice;
	}

	public void setInJoinedDevice(boolean setTrue)
	{
		partOfJoinedDevice = setTrue;
	}

	/**
	 * Test whether this device appears as a group.
	 * @return <code>true</code> if this device appears as a group,
	 * <code>false</code> otherwise
	 */
	public boolean isDeviceGroup()
	{
		// This builds a copy on each call.
		return getJoinedDevices().length > 0;
	}


	/**
	 * This device joins to another device.
	 * @param dev another device which contributes to forming this one.
	 * The pins on the other device
	 * are not added to the pins on this device,
	 * but rather the extra device is noted as a part
	 * of this one and marked as being in a joined device.
	 * If <code>null</code> or already joined then this method does nothing.
	 */
	public void addJoinedDevice(Device dev)
	{
		if (null == dev)
			return;

		if (null == joinedDevices)
			joinedDevices = new ArrayList();

		// contains uses equals(Object), which this class does not override (equals(Device) is an
		// overload), so only the same object counts as already joined.
		if (joinedDevices.contains(dev))
			return;

		joinedDevices.add(dev);
		// The flag is set on the other device and is not cleared by this class.
		dev.setInJoinedDevice(true);
	}

	/**
	 * The array of devices which are contained in this.
	 * @return a (possibly empty) array, but never <code>null</code>
	 */
	public Device[] getJoinedDevices()
	{
		ArrayList joinedDevicesCopy = new ArrayList();

		if (null != this.joinedDevices)
			joinedDevicesCopy.addAll(this.joinedDevices);

		return (Device[])joinedDevicesCopy.toArray(
					   new Device[joinedDevicesCopy.size()]);
	}


	// documented in NamedThingWithPins
	public void addPin(Pin pin)
	{
		super.addPin(pin);

		// The pin must not be null. Its device becomes the last device it was added to.
		pin.setDevice(this);
	}


	// devices are ordered by name
	public int compareTo(Object o)
	{

		// A non-Device argument compares as equal (0).
		int result = 0;

		if (o instanceof Device)
			{
				Device other = (Device)o;
				result = getName().compareTo(other.getName());
			}

		return result;

	}

	/**
	 * Test equality by comparison of names.
	 * @param d
	 * @return <code>true</code> iff the names are equal
	 */
	public boolean equals(Device d)
	{
		if (null == d)
			return false;

		// Name-based, consistent with hashCode.
		return getName().equals(d.getName());
	}


	/**
	 * Provide hash code based on name
	 */
	public int hashCode()
	{
		return getName().hashCode();
	}

	/**
	 * Access the Pin that is connected to a certain Pin on
	 * the same device according to the device's PinConnectionType.
	 *
	 * @return the connected pin if a PinConnectionType is set
	 * and a pin with the connected name exists, <code>null</code> otherwise
	 */
	public Pin getConnectedPinOnSameDevice(Pin originPin)
	{
		Pin otherPin = null;

		// originPin is dereferenced only when a type is set.
		if (null != type)
			otherPin = getPinByName(type.getConnectedPinName(originPin.getName()));

		return otherPin;
	}


	// the name followed by the description, kind or footprint in parentheses
	public String toString()
	{


		String appendix;

		// Precedence is description, then kind, then footprint, e.g. "U1 (SOIC14)". With all three
		// empty, only the name is returned.
		if (!"".equals(description))
			appendix = description;
		else
			if (null != kind && !"".equals(kind))
				appendix = kind;
			else
				appendix = getFootprint();

		if (!"".equals(appendix))
			appendix = " (" + appendix + ")";


		return getName() + appendix;
	}


	/**
	 * Find all the devices anywhere on the nets connected to this device.
	 * @return an array of other devices on the net, or zero length
	 * if the net is unconnected.  Never <code>null</code>.
	 */
	public Device[] getConnectedDevices()
	{
		return getConnectedDevices(null);
	}

	/**
	 * Find all the devices anywhere on the nets connected to this device.
	 * This method uses a regular expression to allow filtering for only
	 * the device names that are desired.
	 * @return an array of connected devices on the net which match a criterion,
	 * or zero length if the net is unconnected.  Never <code>null</code>.
	 * @param regex a regular expression that filters the devices to match the names.
	 * A value of <code>null</code> doesn't apply any filtering.
	 */
	public Device[] getConnectedDevices(String regex)
	{

		// The TreeSet uses compareTo, so the result is sorted by name and devices with equal names
		// collapse into one entry.
		TreeSet deviceSet = new TreeSet();

		// null collects connected pins on every device; this device's own pins are dropped below.
		Pin[] connectedPins = getConnectedPinsOn(null);

		for (int i = 0; i < connectedPins.length; i++)
			{
				Pin pin = connectedPins[i];
				Device device = pin.getDevice();
				// Identity comparison, so another device with the same name is kept.
				if (device == this)
					continue;

				// String.matches requires the regex to match the whole name.
				if (null != regex)
					if ( !device.getName().matches(regex))
						continue;

				deviceSet.add(pin.getDevice());
			}
		Device[] dummy = new Device[0];
		return (Device[])deviceSet.toArray(dummy);

	}

	/**
	 * Find all the pin (from a given device) that anywhere on the nets connected to this device.
	 * The method returns an array sorted according to the natural ordering of pins.
	 * @param connectedDevice to whose pins we're interested to get connected to.
	 * @return an array of other pins on the connected device and this device's net, or zero length
	 * if the net is unconnected. Never <code>null</code>.
	 */
	public Pin[] getConnectedPinsOn(Device connectedDevice)
	{
		// getPins leaves out ignored pins, and an ignored device contributes none. The set removes
		// duplicates and sorts the result.
		TreeSet connectedPinsSet = new TreeSet();
		Pin[] myPins = getPins();
		for (int p = 0; p < myPins.length; p++)
			myPins[p].getConnectedPinsOn(connectedDevice, connectedPinsSet);

		Pin[] dummy = new Pin[0];

		return (Pin[])connectedPinsSet.toArray(dummy);
	}

	/**
	 * Get the "description" ("name of schematic symbol").
	 * @return "" by default.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Set the "description" aka the schematic symbol name.
	 * "Crystal_Osc" and "Jumper_Header_4" would be names associated with
	 * a crystal oscillator and a four-pin header, for example.
	 * @param description the new description; <code>null</code>
	 * is replaced by the empty string.
	 */
	public void setDescription(String description)
	{
		if (null == description)
			description = "";
		this.description = description;
	}

	/**
	 * Maps original names to Pin objects, despite the parameter being named alternatePinName.
	 */
	private HashMap pinMap = new HashMap();

	/**
	 * Map an original pin name to an alternate one.
	 * @param originalPinName
	 * @param alternatePinName
	 */
	public void addPinMap(String originalPinName, Pin alternatePinName)
	{
		pinMap.put(originalPinName, alternatePinName);
	}

	public String[] getPinMapOriginalNames()
	{
		String[] ignore = new String[0];

		// HashMap order, so the result has no defined order.
		return (String[])pinMap.keySet().toArray(ignore);
	}

	public Pin getMappedPin(String originalLocation)
	{
		return(Pin)pinMap.get(originalLocation);
	}

}
