package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Pin;

import java.util.ArrayList;
import java.util.Arrays;

import sopc_wizard.sopc_event;

/**
 * Warns about groups of FPGA pins that can reach one another. Results are cached until the device
 * groups, connections or netlist file change.
 */
public class FpgaPinLoopDetector extends EditorUISection
{
	
	private Pin[][] cachedFpgaPinLoops = null;
	
	public FpgaPinLoopDetector(BoardEditorFrame frame)
	{
		super(frame);
	}

	public void processEvent(sopc_event evt)
	{
		String action = evt.get_action();

		if (action.equals("deviceGroupsChanged")) {
			resetFpgaPinLoopCache();
		} else if (action.equals("deviceConnectionsChanged")) {
			resetFpgaPinLoopCache();
		} else if (action.equals("netlistFileChanged")) {
			resetFpgaPinLoopCache();
		}
	}

	private void resetFpgaPinLoopCache()
	{
		cachedFpgaPinLoops = null;
		frame.post_event_deferred("");
	}
	
	public void warnAboutProblems()
	{
		// Each group produces one warning listing its pins.
		Pin[][] fpgaPinLoopGroups = getFpgaPinLoops();
		for (int i=0; i<fpgaPinLoopGroups.length; i++) {
			Pin[] pinsAroundLoop = fpgaPinLoopGroups[i];
			String warning = "[w] FPGA pins can be reached from one another: ";
			for (int j=0; j<pinsAroundLoop.length; j++) {
				Pin pin = pinsAroundLoop[j];
				if (j>0) {
					warning += ", ";
				}
				warning += pin.getNumber() + " (" + pin.getName() + ") on net " + pin.getNet().getName();
			}
			addWarning(warning);
		}
	}
	
	private Pin[][] getFpgaPinLoops()
	{
		// We start looking for loops from all FPGA pins. Pins of a loop
		// already found are skipped, so no loop is searched twice. FirstPin
		// is just a starting pin in the loop, and not necessarily the
		// "first" pin in the loop.
		if (cachedFpgaPinLoops != null) {
			return cachedFpgaPinLoops;
		}
		ArrayList pinLoops = new ArrayList();
		Device fpgaDevice = frame.getNetlist().getFpgaDevice();
		if (fpgaDevice == null) {
			// This empty result is not cached, so the check runs again on the next call.
			return new Pin[0][0];
		}
		ArrayList searchedPins = new ArrayList();
		Pin[] allPins = fpgaDevice.getPins();
		for (int i=0; i<allPins.length; i++) {
			Pin firstPin = allPins[i];
			if ( searchedPins.contains(firstPin) ) {
				continue;
			}
			Pin[] connectedToPins = firstPin.getConnectedPinsOn(fpgaDevice);
			if (connectedToPins.length == 0) {
				// This pin reaches no other FPGA pin.
				continue;
			} else {
				ArrayList loop = new ArrayList();
				loop.add(firstPin);
				loop.addAll(Arrays.asList(connectedToPins));
				// Every pin in the group is marked as searched, so each group is reported only
				// once.
				searchedPins.addAll(loop);
				pinLoops.add(loop.toArray(new Pin[0]));
			}
		}
		cachedFpgaPinLoops = (Pin[][]) pinLoops.toArray(new Pin[0][0]);
		return cachedFpgaPinLoops;
	}

}
