package com.torrazo.pinassigner.model;

import com.torrazo.pinassigner.util.NamedObjectUtils;
import com.torrazo.pinassigner.util.NumericNameComparator;
import com.torrazo.pinassigner.util.NumericNameUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * This class represents bundles of wires (or nets)
 * connected to other ports.
 * Right now, the ports are modeled by objects of type
 * {@link com.torrazo.pinassigner.model.Pin}.
 * The ordering of these ports is recorded so that
 * the port list on a bus when requested by 
 * {@link #getOrderedPins()}
 * is the same as the order that ports were added in.
 */
public class Bus
	extends NamedThing
{

	// record pins as a HashMap so we 
	// can do containment checks quickly
	// and as a list so we can iterate over the 
	// collection and maintain their order
	private HashMap pins = new HashMap();
		// map names (String) to Pin objects
	private ArrayList orderedPins = new ArrayList();
		// list Pin objects
	
	/**
	 * Constructor.
	 * @param name the name of this bus
	 */
	public Bus (String name)
	{
		super (name);
	}
	
	/**
	 * Add a pin to this aggregator.
	 * If the pin is <code>null</code> then nothing happens.
	 * It shouldn't already be a member of this.
	 * @param pin the pin to add
	 */
	public void addPin (Pin pin)
	{
		if (null == pin)
			return;
			
		// Pins are keyed by the number that NumericNameUtils.getNumber takes from the name. A
		// second pin with the same number replaces the first in the map but stays in orderedPins,
		// so getPinCount and getOrderedPins can disagree.
		String pinKey = Integer.toString (NumericNameUtils.getNumber (pin.getName()));
		
		pins.put (pinKey, pin);
		orderedPins.add (pin);
	}

	/**
	 * Get the pins on this element, sorted by the numbers in their names.
	 * @return an array, possibly empty but never <code>null</code>
	 */
	public Pin[] getPorts()
	{
		// Built from the map, so getPorts holds at most one pin per number.
		ArrayList portList = new ArrayList (pins.values());
		NumericNameComparator compareAsNumber = new NumericNameComparator();
		
		Collections.sort (portList, compareAsNumber);
		
		return (Pin[]) portList.toArray (new Pin[portList.size()]);		
	}
	
	/**
	 * Get the pins on this element, ordered as added.
	 * @return an array, possibly empty but never <code>null</code>
	 */
	public Pin[] getOrderedPins()
	{
		return (Pin[]) orderedPins.toArray(new Pin[orderedPins.size()]);
	}
	
	/**
	 * Order the ports, putting the ports with highest-numbered names first.
	 */
	private void orderPorts ()	
	{
		// This reorders only orderedPins, which affects getOrderedPins and toString but not
		// getPorts.
		NumericNameUtils.sortLargestNumbersFirst (orderedPins);
	}
	
	/**
	 * Tell whether this element aggregates a given pin
	 * @param pin object to search for
	 * @return <code>true</code> if the pin is present, <code>false</code>
	 * otherwise.
	 */
	public boolean hasPin (Pin pin)
	{
		// containsValue scans every value, so this check is linear in the pin count.
		if (pins.containsValue (pin))
			return true;
		
		return false;
	}

	/**
	 * Get a pin, identified by the number in its name.
	 * @param index number of the pin to return
	 * @return a pin object, or <code>null</code>
	 */
	public Pin getPin (int index)
	{
		// The index becomes the same decimal string that addPin uses as the key.
		return (Pin) pins.get (Integer.toString (index));
	}

	/**
	 * Get the number of pins in this element
	 * @return count
	 */
	public int getPinCount()
	{
		return pins.size();
	}

	/**
	 * Remove a pin from this element.
	 * If the pin is <code>null</code> then this method
	 * does nothing.
	 * @param pin
	 */
	public void removePin (Pin pin)
	{
		if (null == pin)
			return;
			
		String pinKey = Integer.toString (NumericNameUtils.getNumber (pin.getName()));
		
		pins.remove (pinKey);
		orderedPins.remove (pin);
	}

	/**
	 * Create new elements, each of which represents a narrower bus
	 * than this bus currently contains.
	 * <p>
	 * Assuming that this bus contains <em>n</em> pins, and that the slice size has
	 * value <em>i</em> such that <em>0 &lt; i &lt;= n</em>, then
	 * <em>n-i+1</em> new aggregate ports are created, each of which will have width 
	 * <em>i</em>, taken from consecutive ports as returned by {@link #getPorts()}.
	 * If <em>i</em> is less than one an empty array is returned.
	 * If <em>i</em> exceeds <em>n</em> then this bus itself is returned,
	 * with its ports reordered highest-numbered first.
	 * </p>
	 */
	public Bus[] createBusSlices (int width)
	{
		// For example, 4 ports and width 2 give 3 slices: [p0,p1], [p1,p2], [p2,p3]. Slices share
		// Pin objects and take this bus's name.
		ArrayList slices = new ArrayList();
		
		if (width < 1)
			return new Bus[0];
		Pin[] onePins = getPorts();
		
		for (int i = 0; i < onePins.length - width + 1; i++)
		{
			Bus slice = new Bus (getName());
			slices.add (slice);
			
			for (int j = 0; j < width; j++)
				slice.addPin (onePins[i + j]);
						
		}		
	
		// When width exceeds the pin count, including an empty bus, no slice is made; this bus
		// itself is reordered in place and returned.
		if (slices.size() == 0)
		{
			orderPorts();
			slices.add (this);
		}
		
		return (Bus[]) slices.toArray (new Bus[slices.size()]);
		
	}
	
	/**
	 * Returns a representation of this aggregator.
	 * @return a {@link String} such as GMII_RX[7:0], which
	 * can be displayed to users or used as a key when stored
	 * in maps.
	 */
	public String toString()
	{
		
		String nameFromPins = 
			NumericNameUtils.getArrayDescription (NamedObjectUtils.getNames (getOrderedPins()));
		
		// The bus name is followed by a range built from the names of the ordered pins.
		return getName() + nameFromPins;
	}


	/** 
	 * Compare with another port.
	 * @param o some other object
	 * @return comparison of the string representation by {@link #toString()}
	 */
	public int compareTo (Object o) 
	{
		if (o instanceof Bus)
		{
			return toString().compareTo (o.toString());
		}	
		
		// Any argument that is not a Bus compares as -1.
		return -1;
	}

}
