package com.torrazo.pinassigner.model;

import java.util.ArrayList;

/**
 * Objects that have names and collections of pins.
 * <p>
 * Objects of this type must be given names (see {@link NamedThing}),
 * and can have a collection of pins.  The {@link #getPins()} method
 * can be used to retrieve them.
 * </p>
 */
public abstract class NamedThingWithPins
	extends NamedThing
{

	/**
	 * A list keeps insertion order and allows the same pin twice.
	 */
	private ArrayList pins = new ArrayList();
	private boolean ignored;


	/**
	 * Constructs a NamedThingWithPins object.
	 * @param name the name of this thing, must be non-<code>null</code>
	 */
	public NamedThingWithPins(String name)
	{
		super(name);
	}


	/**
	 * Access the pins associated with this device.
	 * If this object is marked as being ignored, then a zero-length
	 * array is returned.  Pins which are marked to be ignored
	 * are not included in the returned array.
	 * @return a new collection of pins associated with this device,
	 * in no particular order, which can be modified without
	 * influencing this class, and which will not be <code>null</code>
	 * or change length.
	 */
	public Pin[] getPins()
	{
		// An ignored object yields an empty array. A new array is built on every call.
		ArrayList reportablePins = new ArrayList();

		if (!isIgnored())
			{
				Pin[] allPins = getAllPins();
				Pin pin;

				for (int i = 0; i < allPins.length; i++)
					{
						pin = allPins[i];
						if (!pin.isIgnored())
							reportablePins.add(pin);
					} // for each pin
			} // if not ignored
		return (Pin[])reportablePins.toArray(new Pin[reportablePins.size()]);

	}

	/**
	 * Access all the pins associated with this element.
	 * This method returns all the pins, including ignored ones,
	 * whereas {@link #getPins()} leaves them out.
	 * @return an array containing pins associated with
	 * this element, but which might be marked to be ignored.
	 * The array will not be <code>null</code>.
	 */
	public Pin[] getAllPins()
	{
		return (Pin[])pins.toArray(new Pin[pins.size()]);
	}


	/**
	 * Add a new pin to this device.
	 * This method doesn't protect against the addition
	 * of the same pin object twice.  A client should
	 * call this method only once for a given pin.
	 * @param pin the pin to add.  This value should not be <code>null</code>.
	 */
	public void addPin(Pin pin)
	{

		// null is accepted here, but Device and Net dereference the pin after calling this.
		pins.add(pin);
	}


	/**
	 * Remove a pin from this collection of pins.
	 * The method makes no checks about whether the
	 * set of known pins might have a duplicated pin.
	 * @param pin
	 */
	public void removePin(Pin pin)
	{
		if (null == pin)
			return;

		// Removes only the first occurrence, matched with equals.
		pins.remove(pin);
	}

	/**
	 * Find a pin with a certain number.
	 * The logical pin identifiers and names
	 * are not searched.
	 * @param number the identifier for this pin as
	 * identified in the netlist, such as E09
	 * @return a matching pin, or <code>null</code>
	 * if one cannot be found.
	 */
	public Pin getPinByNumber(String number)
	{
		// A null or empty number returns null. The search covers ignored pins too and returns the
		// first match in insertion order.
		if ((null != number) && !("".equals(number)))
			{
				Pin matchedPin = null;

				Pin[] pins = getAllPins();
				Pin pin;
				for (int p = 0; p < pins.length; p++)
					{
						pin = pins[p];
						if (pin.getNumber().equals(number))
							{
								matchedPin = pin;
								break;
							}
					}
				return matchedPin;

			}
		else
			{
				return null;
			}
	}


	/**
	 * Find a pin with a certain name.
	 * The pin numbers and logical pin identifiers are not searched.
	 * @param name the user-defined name for this pin such as
	 * AVCC if this is a power supply on the device.
	 * @return a matching pin, or <code>null</code> if none
	 * can be found.
	 */
	public Pin getPinByName(String name)
	{
		// Same rules as getPinByNumber, matching on the pin name.
		if ((null != name) && !("".equals(name)))
			{
				Pin matchedPin = null;

				Pin[] pins = getAllPins();
				Pin pin;
				for (int p = 0; p < pins.length; p++)
					{
						pin = pins[p];
						if (pin.getName().equals(name))
							{
								matchedPin = pin;
								break;
							}
					}
				return matchedPin;

			}
		else
			{
				return null;
			}
	}

	/**
	 * Test whether this device or net is
	 * marked as being ignored for placement.
	 * @return <code>true</code> if this object is marked to be ignored.
	 */
	public boolean isIgnored()
	{
		// The flag affects only getPins; getAllPins and the lookups still see every pin.
		return this.ignored;
	}


	/**
	 * Mark this object, so that clients can choose to
	 * ignore it.
	 * @param setIgnored <code>true</code> if the device should
	 * be considered to be ignored because it's on a list
	 * of devices to ignore, or <code>false</code>
	 * if the pins in it should become visible to the
	 * Pin Placer once again.
	 */
	public void setIgnored(boolean setIgnored)
	{
		this.ignored = setIgnored;
	}



}
