/*
 * Shows the netlist's nets in net_table, sorted smallest numbers first, with a hide checkbox for
 * each. Ignored nets are left out unless the showHiddenNets setting is "1". Ticking hide marks the
 * net ignored in the netlist, copies the ignored set into the document and reports changed device
 * connections.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.model.Net;
import com.torrazo.pinassigner.util.NumericNameComparator;
import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.sopceditor.util.EditorUtils;

import java.util.Arrays;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_section;

public class NetTableUI extends EditorUISection
{

	public NetTableUI(BoardEditorFrame frame)
	{
		super(frame);
	}

	public void processEvent(sopc_event evt)
	{
		String action = evt.get_action();
		
		if (action.equals("cbUpdateNets")) {
			rebuildUI();
		} else if (action.equals("cbHideNet")) {
			String changedRowsString = evt.get_data("changed_rows");
			cbHideNet(changedRowsString);
		}
	}

	private void cbHideNet(String changedRowsString)
	{
		CBGvGenericTable gvTable = getGvTable("net_table");
		if (gvTable == null) return;
		boolean displayIgnoredNets = getShowHiddenNets();
		int[] changedRows = EditorUtils.getListOfInts(changedRowsString);
		// Rows are handled from last to first because deleting a row shifts the view indices after
		// it; with changed rows 2 and 5, deleting row 2 first would move row 5 to index 4.
		for (int i=changedRows.length-1; i>=0; i--) {
			sopc_section section = gvTable.getViewRow(changedRows[i]);
			String netName = section.get_data("name");
			boolean ignoreNet = section.get_data("hide").equals("1");
			Net net = frame.getNetlist().getNet(netName);
			net.setIgnored(ignoreNet);
			// A row leaves the view only when its net becomes hidden while hidden nets are not
			// shown; unhiding a net keeps its row.
			if (ignoreNet && !displayIgnoredNets) {
				gvTable.deleteRow(section);
			}
		}
		frame.getDocument().updateIgnoredNetsInNetlistInfo(frame.getNetlist());
		frame.deviceConnectionsChanged();
	}

	private boolean getShowHiddenNets()
	{
		return getDataStoreSetting("showHiddenNets").equals("1");
	}

	public void rebuildUI()
	{
		Net[] nets = frame.getNetlist().getNets();
		Arrays.sort(nets, NumericNameComparator.getSmallestFirstComparator());
		boolean displayIgnoredNets = getShowHiddenNets(); 
		CBGvGenericTable gvTable = getGvTable("net_table");
		if (gvTable == null) return;
		gvTable.empty();
		for (int i=0; i<nets.length; i++) {
			Net net = nets[i];
			if (displayIgnoredNets || !net.isIgnored()) {
				addNet(gvTable, net);
			}
		}
	}

	private void addNet(CBGvGenericTable table, Net net)
	{
		String netName = net.getName();
		boolean ignored = net.isIgnored();
		sopc_section rowSection = new sopc_section();
		rowSection.set_name("ROW");
		rowSection.set_data("");
		rowSection.set_data("name", netName);
		rowSection.set_data("hide", ignored);
		table.addRow(rowSection);
	}

}
