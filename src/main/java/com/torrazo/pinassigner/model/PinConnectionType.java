/*
 * Holds a named set of pin pairings, stored in both directions, plus device-kind and device-name
 * strings whose setters turn null into an empty string.
 */
package com.torrazo.pinassigner.model;

import java.util.HashMap;
import java.util.Map;

public class PinConnectionType extends NamedThing
{
	private String deviceKind = "";
	private String deviceNames = "";
	private HashMap pinConnections = new HashMap();
	
	public PinConnectionType(String name)
	{
		super(name);
	}

	/**
	 * Keeps each pairing one-to-one by dropping the old partners' entries first; e.g. with A↔B and
	 * C↔D stored, adding (A, C) removes B and D and leaves A↔C.
	 */
	public void addPinConnection(String pin1, String pin2)
	{
		String old1From1 = getConnectedPinName(pin1);
		String old2From2 = getConnectedPinName(pin2);
		pinConnections.remove(old1From1);
		pinConnections.remove(old2From2);
		pinConnections.remove(pin2);
		pinConnections.put(pin1, pin2);
		pinConnections.put(pin2, pin1);
	}		
	
	public String getConnectedPinName(String name)
	{
		return (String) pinConnections.get(name);
	}
	
	public Map getAllPinConnections()
	{
		// Returns a copy, so changes by the caller don't reach this object; each pair appears
		// under both of its keys.
		return new HashMap(pinConnections);
	}

	public void removeAllPinConnections()
	{
		pinConnections.clear();
	}
	
	public String getDeviceKinds()
	{
		return this.deviceKind;
	}
	public void setDeviceKinds(String deviceKind)
	{
		if ( deviceKind == null )
		{
			deviceKind = "";
		}
		this.deviceKind = deviceKind;
	}
	
	public String getDeviceNames()
	{
		return this.deviceNames;
	}
	public void setDeviceNames(String deviceNames)
    {
		if ( deviceNames == null )
		{
			deviceNames = "";
		}
        this.deviceNames = deviceNames;
    }
}
