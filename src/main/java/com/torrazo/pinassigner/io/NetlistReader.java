package com.torrazo.pinassigner.io;

import com.torrazo.pinassigner.model.Netlist;

import java.io.FileNotFoundException;

/**
 * <b>Clients should not implement this interface.</b> Instead clients
 * should obtain implementations from this package and should call
 * the {@link NetlistReaders#getAppropriateReader(String)} to determine 
 * an appropriate reader for a given netlist file. The caller
 * should then invoke
 * {@link NetlistReader#parse(String)} to get a Netlist object
 * from the file.
 * @see NetlistReaders
 */
public interface NetlistReader
{
	/**
	 * Test whether this reader can handle a given file.
	 */
	public boolean canRead(String filename);


	/**
	 * Parses a netlist file.
	 */
	public Netlist parse(String filename)
		throws FileNotFoundException;

}
