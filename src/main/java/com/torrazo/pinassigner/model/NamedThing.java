package com.torrazo.pinassigner.model;

import com.torrazo.pinassigner.util.NamedObject;

/**
 * Base of the named model objects. Things are ordered by name; two distinct objects never compare
 * equal, so pins of several devices with the same name can share one sorted set.
 */
public abstract class NamedThing implements NamedObject, Comparable
{
	private static long nextSerial = 0;

	/** Creation order, used only to tell apart distinct things with the same name. */
	private final long serial;
	private String name;

	public NamedThing(String name)
	{
		this.name = name;
		synchronized (NamedThing.class)
		{
			this.serial = nextSerial++;
		}
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int compareTo(Object o)
	{
		NamedThing other = (NamedThing) o;
		int result = getName().compareTo(other.getName());
		if (result == 0 && this != other)
		{
			result = (this.serial < other.serial) ? -1 : 1;
		}
		return result;
	}
}
