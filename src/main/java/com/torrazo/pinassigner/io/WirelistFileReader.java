package com.torrazo.pinassigner.io;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Net;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.model.Pin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads files in Wire List format.
 * <p>
 * This class has very little smarts about what's in a Wire List netlist file.
 * Right now it is able to read components and nets with pins on them,
 * and it knows about the name of each net, the device, and the name
 * of each pin.
 * Information about the direction of the pin, bus structure, and the meaning
 * of each pin name is not available, but can be set after a
 * <code>Netlist</code>
 * object is created by this class.
 * </p>
 */
public class WirelistFileReader
	implements NetlistReader
{

	/* instance variables */
	private LineNumberReader in;
	/**
	 * Parse state lives in fields so that the helper methods can share it. spaceRemovingMap is not
	 * cleared between parse calls on the same instance.
	 */
	private Netlist netlist;

	/* contains entries which map names with spaces
	   to similar names with underscores instead of spaces */
	private HashMap spaceRemovingMap = new HashMap();

	/**
	 * Set from the NODE header. Until that header is seen it stays 0, and since split always
	 * returns at least one field, every pin line before it is reported as bad.
	 */
	private int expectedPinTokenCount;

	private Net currentNet;


	/**
	 * Tells whether this reader can handle a given file name
	 * The first line of this file (if any) must begin
	 * with the text <code>Wire List</code>
	 */
	public boolean canRead(String filename)
	{
		boolean canRead;

		String firstLine = NetlistReaders.getFirstLine(filename);
		canRead = firstLine.startsWith("Wire List");

		return canRead;
	}


	/**
	 * Parse a netlist file.
	 * Reads a netlist file in Wire List format.
	 */
	public Netlist parse(String filename)
		throws FileNotFoundException
	{

		netlist = new Netlist();

		File file = new File(filename);

		in = new LineNumberReader(new BufferedReader(new FileReader(file)));

		boolean inComponentSection = false;
		boolean inWireSection = false;
		// Reset so a net from an earlier parse does not carry over.
		currentNet = null;

		// petty hack to handle the space in "Open Collector"
		spaceRemovingMap.put("Open Collector", "Open_Collector");

		try
			{

				expectedPinTokenCount = 0;

				// skip everything up to and including the Wire List header line
				String line = in.readLine();

				while ((null != line) && ( !line.startsWith("Wire List")))
					{
						line = in.readLine();
					} // advance to the first line

				/*
				   strategy:

				   if we haven't started a section, check for what kind of section we're starting
				   if we're in a section, see what kind of section we're in and go from there
				 */

				final String componentSectionHeader = "<<< Component List >>>";
				final String wireSectionHeader = "<<< Wire List >>>";
				final String nodeHeader = "NODE";

				while ((line = in.readLine()) != null)
					{

						// All later matching sees "/" wherever the file had "\".
						line = line.trim().replaceAll("\\\\", "/");

						if (line.startsWith(componentSectionHeader))
							{
								inComponentSection = true;
								inWireSection = false;
								continue;
							} // if starting a component section

						if (line.startsWith(wireSectionHeader))
							{
								inComponentSection = false;
								inWireSection = true;
								continue;
							} // if starting a wire section

						// For example, a header that splits into four columns on runs of two or
						// more spaces gives an expected count of three.
						if (line.startsWith(nodeHeader))
							{
								// the NODE header determines how many columns
								// each following pin line must have
								expectedPinTokenCount = line.split("  +").length - 1;
								continue;
							} // if we reach the node header

						// A "[n]" line starts a net wherever it appears, even outside the wire
						// section.
						if (line.startsWith("["))
							{
								parseNet(line);
								continue;
							}

						if (line.length() == 0)
							{
								// A blank line ends the current net. Pin lines that follow it
								// without a new "[n]" line are reported as unrecognized input.
								currentNet = null;
								continue;
							}

						// we're in a wire section and we know the line is a pin
						if (inWireSection && currentNet != null)
							{
								parsePin(line);
								continue;
							}

						// parsing the component section
						if (inComponentSection)
							{
								parseDevice(line);
								continue;
							} // if starting a component section

						// we really shouldn't be down here:
						// not in a recognized section, not a blank line
						if ((inWireSection || inComponentSection)
							&& !line.equals(""))
							{
								// Only text inside a section is reported; text before the first
								// section header is ignored.
								String msg = line;
								msg = (new StringBuffer()).append(in.getLineNumber())
									.append(": unrecognized input: ").append(msg).toString();
								netlist.addError(msg);
							}
					} // while another line is present
			} // try
		catch (IOException e)
			{
				netlist.addError("got an exception reading the file");
			}
		finally
			{
				try { in.close(); } catch (IOException e) { }
			}

		return netlist;
	}


	// parse a line from the component section
	private void parseDevice(String line)
	{

		// Spaces are inserted at fixed columns, rightmost first, so the earlier insert does not
		// shift the later column. This turns a single space at a column boundary into a split
		// point.
		StringBuffer lineBuf = new StringBuffer(line);

		if (lineBuf.length() >= 40)
			lineBuf.insert(40, ' '); // a space in Description?

		if (lineBuf.length() >= 30)
			lineBuf.insert(30, ' '); // a space in Device Name?

		line = lineBuf.toString();

		// Exactly three columns are required: description, device name and footprint.
		String[] deviceInfoTokens = line.split("  +");

		if (deviceInfoTokens.length != 3)
			{
				netlist.addError("" + in.getLineNumber() + ": bad device : " + line);
				return;
			}

		String description = deviceInfoTokens[0];
		String devicename = deviceInfoTokens[1];
		String footprint = deviceInfoTokens[2];

		if (devicename.equals(""))
			{
				netlist.addError("" + in.getLineNumber() + ": no device name : " + line);
				return;
			}
		if (footprint.equals(""))
			{
				netlist.addError("" + in.getLineNumber() + ": no footprint: " + line);
				return;
			}

		// The underscore form is also recorded so that later pin lines get the same replacement.
		if (description.indexOf(' ') != -1)
			{
				String originalDescription = description;
				description = description.replaceAll(" ", "_");
				spaceRemovingMap.put(originalDescription, description);
			}

		// The description column is passed as the device kind; Device.getDescription stays "".
		Device device = new Device(devicename, footprint, description);
		netlist.addDevice(device);

	}

	// parse a line that appears to contain a new and unique net name
	private void parseNet(String line)
	{
		// "[12] DATA#" becomes "DATA_N", the same "#" rule that pin lines use.
		final String newNetIdx = "\\[[0-9]+\\]\\s*";

		String netName = line.replaceFirst(newNetIdx, "");
		netName = netName.replaceAll("#", "_N");

		if (!netName.equals(""))
			{
				// A repeated net name reuses the existing net.
				currentNet = netlist.getNet(netName);

				if (null == currentNet)
					{
						currentNet = new Net(netName);
						netlist.addNet(currentNet);
					}
			}
		else
			{
				currentNet = null;
			}
	}

	// parse a line that seems to contain a pin
	private void parsePin(String line)
	{

		// Columns are padded rightmost first (55, 40, 24, 16) so each insert leaves the smaller
		// offsets unchanged.
		StringBuffer lineBuf = new StringBuffer(line);

		// expand line so that two tokens with single spaces aren't merged
		// together
		if (lineBuf.length() >= 55)
			lineBuf.insert(55, ' '); // There's a space in a Type Name!

		if (lineBuf.length() >= 40)
			lineBuf.insert(40, ' '); // There's a space in a Pin Name!

		if (lineBuf.length() >= 24)
			lineBuf.insert(24, ' ');      // A space somewhere

		if (lineBuf.length() >= 16)
			lineBuf.insert(16, ' ');      // A space somewhere

		line = lineBuf.toString();

		// replace each occurrence of replaceable into with its replacement
		line = line.replaceAll("#", "_N");
		// Known multi-word names are replaced by their underscore forms before the line is split.
		line = removeDubiousSpaces(line, spaceRemovingMap);

		String[] fields = line.split("  +");

		final int PIN_NAME_OFFSET = 0,
			PIN_NUMBER_OFFSET = 1,
			TYPE_NAME_OFFSET = 2;

		// The field count must equal the column count taken from the NODE header.
		if (fields.length != expectedPinTokenCount)
			{
				netlist.addError("" + in.getLineNumber() + ": bad pin : " + line);
				return;
			}

		// "{Open Collector}" in the type column gives the pin name "Open_Collector".
		String pinNumber = fields[PIN_NUMBER_OFFSET].replaceAll(" +", "_");
				String pinName =
				fields[TYPE_NAME_OFFSET]
					.replaceAll(" +", "_")
					.replaceAll("\\{", "")
					.replaceAll("\\}", "");
		String pinFullName = fields[PIN_NAME_OFFSET];
		// A device missing from the component list is created here with an empty footprint.
		String deviceName = pinFullName;

		Device device = netlist.getDevice(deviceName);

		if (null == device)
			{
				device = new Device(deviceName);
				netlist.addDevice(device);
			}

		Pin pin = new Pin(pinName);
		pin.setNumber(pinNumber);

		// currentNet is non-null because parse calls this only when a net is open.
		currentNet.addPin(pin);
		device.addPin(pin);
	}

	// replace each occurrence of oldVal with newVal in string
	// return the new string -- this isn't a reliable way to replace whole
	// words since a whole word could easily be a substring of another word
	// e.g. AB3 <--> CAB300
	private String removeDubiousSpaces(String string, HashMap replaceables)
	{

		for (Iterator iter = replaceables.keySet().iterator(); iter.hasNext(); )
			{
				String oldVal = (String)iter.next();
				String newVal = (String)replaceables.get(oldVal);

				// various parameters have regex meaning
				// must be quoted so they are taken as plain text
				String regexSafeOldVal = Pattern.quote(oldVal);
				String regexSafeNewVal = Matcher.quoteReplacement(newVal);

				string = string.replaceAll(regexSafeOldVal, regexSafeNewVal);
			} // for each key

		return string;
	}

}
