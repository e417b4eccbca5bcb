package com.torrazo.pinassigner.io;

import com.torrazo.pinassigner.model.Netlist;

import java.io.FileNotFoundException;

/**
 * Doesn't read netlist files, just records errors
 */
class UnsupportedNetlistReader
	implements NetlistReader
{

	/**
	 * Test whether this reader can handle a given file.
	 * This class can handle any file name at all,
	 * so this method always returns true.
	 */
	public boolean canRead(String filename)
	{
		// Always true, so the fallback from getAppropriateReader keeps the rule that canRead
		// returns true.
		return true;
	}


	/**
	 * Creates an error message for this unreadable netlist.
	 */
	public Netlist parse(String filename)
		throws FileNotFoundException
	{
		// The file is never opened, so no exception is thrown; the result holds only this error.
		Netlist netlist = new Netlist();

		netlist.addError(
			"The netlist file could not be read, or there was "
				+ "not an appropriate netlist reader for "
				+ filename);

		return netlist;
	}
}
