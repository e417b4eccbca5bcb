package com.torrazo.pinassigner.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Retrieve a NetlistReader.
 * Use <code>getAppropriateReader</code> to obtain an object which
 * can read a given format of netlist file.
 * The {@link NetlistReader#canRead(String)} method of the object
 * is guaranteed to return true.  Netlists can be obtained
 * by calling {@link NetlistReader#parse(String)} on the same
 * object.
 */
public class NetlistReaders
{
	/**
	 * Find the appropriate reader for a file name.
	 * This <code>NetlistReaders</code> may have an appropriate
	 * reader for particular netlist file formats.  It first
	 * asks each of them if they can read a given file (by calling the
	 * reader's {@link NetlistReader#canRead(String)} method.
	 * If no reader is found which can read the given file name
	 * then an object is returned which always indicates a parsing error.
	 * The {@link NetlistReader#canRead(String)} method of the
	 * object returned by this method is guaranteed to return true.
	 */
	public static NetlistReader getAppropriateReader(String netlistFileName)
	{

		// Order matters: the first reader whose canRead returns true is used, so a file that both
		// readers accept goes to the PADS reader.
		NetlistReader[] possibleReaders =
		{
			new PadsFileReader(),
			new WirelistFileReader()
		};

		NetlistReader reader = null;

		for (int i=0; i<possibleReaders.length; i++)
		{
			NetlistReader nextReader = possibleReaders[i];
			if (nextReader.canRead(netlistFileName))
			{
				reader = nextReader;
				break;
			}
		}

		// fall back to a reader which always generates an error message
		if (null == reader)
			reader = new UnsupportedNetlistReader();

		// This is never null, because the fallback reader accepts any name.
		return reader;

	}

	// no instances
	private NetlistReaders()
	{}


	/**
	 * Returns the file's first line. It returns "" for a null name, a path that is not a regular
	 * file, an empty file or a read error, so callers can call startsWith on the result without a
	 * null check.
	 */
	public static String getFirstLine(String filename)
	{

		if (null == filename)
			return "";

		String firstLine = "";

		File file = new File(filename);

		if (!file.isFile())
			return firstLine;

		BufferedReader in = null;

		try
			{
				in = new BufferedReader(new FileReader(file));
				firstLine = in.readLine();

				// empty file
				if (null == firstLine)
					firstLine = "";
			}
		catch (IOException e)
			{
				// punt -- return ""
				firstLine = "";
			}
		finally
			{
				if (null != in)
					try
						{
							in.close();
						}
					catch (IOException e)
						{
							// nothing we can do
						}
			}

		return firstLine;

	}

}
