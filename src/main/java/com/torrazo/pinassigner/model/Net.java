package com.torrazo.pinassigner.model;

/**
 * A class to represent nets -- presumed sets of nodes connected electrically.
 * <p>
 * For a given pin, it is possible to obtain the
 * names of all other pins according to supposed connectivity
 * of the signals.
 * </p>
 */
public class Net
	extends NamedThingWithPins
{

	/**
	 * Constructs a <code>Net</code> object.
	 * @param name the string name of this net as it appears in the netlist.
	 * It should not be <code>null</code>.
	 */
	public Net(String name)
	{
		super(name);
	}


	/**
	 * Add a pin to this net.
	 * The behavior of this method is very much like
	 * {@link NamedThingWithPins#addPin(Pin)}, but
	 * it also assigns a reference to this net in the pin object.
	 * @param pin a pin to include in this net; must not be <code>null</code>.
	 */
	public void addPin(Pin pin)
	{

		// The pin must not be null. Its net becomes the last net it was added to, even if an
		// earlier net still lists it.
		super.addPin(pin);
		pin.setNet(this);
	}


}
