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

/**
 * Reads files in PADS format.
 */
public class PadsFileReader
	implements NetlistReader
{

	/**
	 * Tells whether this reader can handle a given file name
	 * The first line of this file (if any) must begin 
	 * with the text <code>!PADS-</code>
	 */
	public boolean canRead(String filename)
	{
		boolean canRead;

		String firstLine = NetlistReaders.getFirstLine(filename);
		// Here the header must be the very first line, although parse itself skips any lines
		// before the header.
		canRead = firstLine.startsWith("!PADS-");

		return canRead;
	}

	/**
	 * Parse a netlist file.
	 * Reads a netlist file in PADS format.
	 */
	public Netlist parse(String filename)
		throws FileNotFoundException
	{

		Netlist netlist = new Netlist();

		File file = new File(filename);

		// A missing file throws FileNotFoundException to the caller; later I/O errors are recorded
		// in the netlist instead.
		LineNumberReader in =
			new LineNumberReader(new BufferedReader(new FileReader(file)));

		boolean inPartSection = false;
		boolean inNetSection = false;
		Net currentNet = null;

		try
			{

				// skip everything up to and including the PADS header line
				String line = in.readLine();

				// Without a header line the reader is at end of file, so the main loop reads
				// nothing and an empty netlist is returned.
				while ((null != line) && (!line.startsWith("!PADS-")))
					{
						line = in.readLine();
					}

				final String endOfBlocSequence = "*END*";
				final String netNameSignal = "*SIGNAL*";
				final String partsSection = "*PART*";
				final String netsSection = "*NET*";

				while (null != (line = in.readLine()))
					{
						// Trimming lets indented section markers and "*END*" still match.
						line = line.trim();

						// change sections

						if (line.startsWith(partsSection))
							{
								inPartSection = true;
								inNetSection = false;
								continue;
							} // if starting a part-list section

						if (line.startsWith(netsSection))
							{
								inPartSection = false;
								inNetSection = true;
								continue;
							} // if starting a net-list section

						// net name?
						if (line.startsWith(netNameSignal))
							{
								// "*SIGNAL* VCC" gives "VCC". A bare "*SIGNAL*" gives "", which
								// clears currentNet, so the following pin lines are reported as
								// unrecognized input.
								String netName = line.replaceFirst("\\*SIGNAL\\*\\s*", "");

								if (!netName.equals(""))
									{
										// A repeated signal name reuses the existing net, so its
										// pins accumulate.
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
								continue;
							} // if *SIGNAL*


						// end of block?
						if (line.equals(endOfBlocSequence))
							break;

						// parsing the net section?
						if (inNetSection && (null != currentNet))
							{
								// Pins on a line are separated by one or more spaces, each written
								// as DEVICE.PIN, e.g. "U1.5 R3.2".
								String[] pinFullNames = line.split(" +");

								for (int pfnIdx = 0; pfnIdx < pinFullNames.length; pfnIdx++)
									{
										String pinFullName = pinFullNames[pfnIdx];

										// "U1.5" gives device "U1" and pin "5"; "A.B.C" gives
										// device "A" and pin "C".
										String deviceName = pinFullName.replaceAll("\\..*$", "");
										String pinName = pinFullName.replaceAll("[^.]*\\.", "");

										// sometimes we get a funny line with an empty or
										// otherwise incomplete pin info -- report those

										if (deviceName.equals("") || pinName.equals(""))
											{
												// Tokens such as ".5" or "U1." leave one part empty
												// and are reported, not added.
												netlist.addError("" + in.getLineNumber() + ": trouble parsing " + pinFullName);
												continue;
											}

										Device device = netlist.getDevice(deviceName);

										if (null == device)
											{
												device = new Device(deviceName);
												netlist.addDevice(device);
											} // if creating a new device


										// A new Pin object is made for every occurrence, with the
										// same text used as both name and number.
										Pin pin = new Pin(pinName);
										pin.setNumber(pinName);

										currentNet.addPin(pin);
										device.addPin(pin);

									} // for each full pin name
								continue;
							} // if netlist parsing

						// parsing the part section
						if (inPartSection)
							{
								// "U1 SOIC14" gives device "U1" and footprint "SOIC14". A line
								// with no space gives the same text for both, and a blank line
								// here is reported as having no device name.
								String deviceName = line.replaceAll(" .*$", "");
								String footprint = line.replaceAll("^.* ", "");

								if (!deviceName.equals(""))
									{
										if (!footprint.equals(""))
											{
												netlist.addDevice(new Device(deviceName, footprint));
											} // if footprint not blank
										else
											{
												netlist.addError("" + in.getLineNumber() + ": no footprint : " + line);
											}
									} // if device name not blank
								else
									{
										netlist.addError("" + in.getLineNumber() + ": no device name : " + line);
									}

								continue;
							} // if parsing the part section

							// we really shouldn't be down here:
						// not in a recognized section, not a blank line
						if (!line.equals(""))
							{
								// Blank lines outside the net and part sections are skipped
								// silently.
								netlist.addError("" + in.getLineNumber() + ": unrecognized input: " + line);
							}
					} // while another line is present
			} // try
		catch (IOException e)
			{
				// Reading stops at the first I/O error, and everything parsed so far is kept.
				netlist.addError("got an exception reading the file");
			}
		finally
			{
				try { in.close(); } catch (IOException e) { }
			}

		return netlist;
	}

}
