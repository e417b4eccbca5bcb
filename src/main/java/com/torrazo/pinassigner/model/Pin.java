package com.torrazo.pinassigner.model;

import java.util.Stack;
import java.util.TreeSet;

public class Pin extends NamedThing
{
	private String number = "";
	private Device device;
	private Net    net;
	private boolean ignored = false;
	
	public Pin(String name)
	{
		super(name);
	}
	
	public Device getDevice()
	{
		return this.device;
	}
	public void setDevice(Device device)
	{
		this.device = device;
	}

	public Net getNet()
	{
		return this.net;
	}
	public void setNet(Net net)
	{
		this.net = net;
	}

	public String getNumber()
	{
		return this.number;
	}
	public void setNumber(String number)
	{
		// A null number is stored as "", so toString and other callers can compare it without null
		// checks.
		this.number = number != null ? number : "";
	}

	public String toString()
	{
		String ret = getName();

		String pinName = null;
		// The device suffix appears only for a non-empty number that differs from the pin name.
		// For example, pin "A" numbered "12" on device "U1" with net "N" prints "A (U1.12, N)".
		if ( getDevice() != null && !getName().equals(getNumber()) && !"".equals(getNumber()) )
		{
		    pinName = getDevice().getName() + "." + getNumber();
		}

		String netName = null;
		if ( getNet() != null )
		{
		    netName = getNet().getName();
		}
		
		if ( pinName != null || netName != null )
		{
			ret += " (";

			if ( pinName != null )
			{			
				ret += pinName;
				if ( netName != null )
				{
					ret += ", ";
				}
			}
			if ( netName != null )
			{
				ret += netName;
			}

			ret += ")";
		}
		
		return ret;
	}

	public boolean isIgnored()
	{
		// An ignored device or net makes the pin ignored, whatever its own flag says.
		if ( this.device != null && this.device.isIgnored() )
		{
			return true;
		}
		if ( this.net != null && this.net.isIgnored() )
		{
			return true;
		}
		return this.ignored;
	}
	public void setIgnored(boolean ignored)
	{
		this.ignored = ignored;
	}
	
	public Pin getConnectedPinOnSameDevice() 
	{
		Device device = getDevice();
		if ( device == null )
		{
			return null;
		}
		
		return device.getConnectedPinOnSameDevice(this);
	}

	/**
	 * Returns one of the pins connected to this pin on the specified device.
	 */
	public Pin getConnectedPinOn(Device otherDevice) 
	{
		Pin[] pins = getConnectedPinsOn(otherDevice);
		if ( pins.length == 0 )
		{
			return null;
		}
		else
		{
			return pins[0];
		}
	}

	/**
	 * Returns the set of pins on the given device which are connected to this
	 * pin either directly through another pin on the same device or
	 * indirectly through one or more other devices.
	 */
	public Pin[] getConnectedPinsOn(Device device)
	{
		// The TreeSet keeps each pin once, even when several paths reach it.
		TreeSet set = new TreeSet();
		trace(device, new Stack(), set);
		return (Pin[]) set.toArray(new Pin[set.size()]);
	}

	/**
	 * Adds to the treeset all the pins on the given device which are connected
	 * to this pin either directly through another pin on the same device or 
	 * indirectly through one or more other devices.
	 */
	public void getConnectedPinsOn(Device device, TreeSet set)
	{
		trace(device, new Stack(), set);
	}

	private void trace(Device device, Stack stack, TreeSet set)
	{
		Net net = getNet();
		if ( net == null )
		{
			return;
		}

		// The stack holds the pins and nets on the current path. Entering either one again would
		// loop forever.
		if ( stack.contains(this) )
		{
			return;
		}

		if ( stack.contains(net) )
		{
			return;
		}

		// This caps the depth. Each hop pushes two entries, so about 50 hops are followed.
		if ( stack.size() > 100 )
		{
            return;
        }

		stack.push(this);
		stack.push(net);

		Pin pins[] = net.getPins();
		for ( int i=0; i<pins.length; i++ )
		{
			Pin pin = pins[i];
			if ( pin == this )
			{
			    continue;
			}
			else if ( stack.contains(pin) )
			{
			    continue;
			}
            else if ( pin.getDevice().isInJoinedDevice() )
            {
                continue;
            }

			// A pin with a partner on its own device passes the trace on through that partner. A
			// pin without one is an end point, collected if it is on the requested device, or on
			// any device when device is null.
			Pin connection = pin.getConnectedPinOnSameDevice();
			if ( connection != null )
			{
			    if ( !connection.isIgnored() )
			    {
			        connection.trace(device, stack, set);
			    }
			}
			else
			{
				if ( device == null || pin.getDevice() == device )
				{
					set.add(pin);
				}
			}
		}

		// These pops must match the two pushes, so sibling branches see the correct path.
		stack.pop();
		stack.pop();
	}
}
