package com.torrazo.pinassigner.util;

/**
 * Anything with a name; the name utilities use it for uniqueness checks and numeric sorting.
 */
public interface NamedObject {
	public String getName(); //we just need a name
}
