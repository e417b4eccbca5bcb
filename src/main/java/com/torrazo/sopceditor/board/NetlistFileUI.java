/*
 * Keeps the board netlist path in step between the "netlistFile" datastore setting and the
 * document. rebuildUI copies the document's filename into the setting, and the chooser callback
 * overwrites it and posts an event. updateDocument then writes the setting back and reloads the
 * netlist. warnAboutProblems reports issues with the file and each netlist error.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.utilities.AltFile;

import java.io.File;

import sopc_wizard.sopc_event;

public class NetlistFileUI extends EditorUISection {

	public NetlistFileUI(BoardEditorFrame newFrame) {
		super(newFrame);
	}

	public void processEvent(sopc_event event) {
		String action = event.get_action();
		if (action.equals("cbChooseNetlistFile")) {
			cbChooseNetlistFile();
		}
	}

	private void cbChooseNetlistFile() {
		String currentFile = getDataStoreSetting("netlistFile");
		File chosenFile = chooseFile(currentFile);
		// A null choice or a path that is not an existing regular file leaves the setting
		// untouched and posts no event.
		if (chosenFile != null && chosenFile.isFile()) {
			setDataStoreSetting("netlistFile", AltFile.goodSlash(chosenFile
					.getPath()));
			frame.post_event();
		}
	}
	
	

	public void rebuildUI() {
		setDataStoreSetting("netlistFile", frame.getDocument()
				.getNetlistFilename());
	}

	public boolean updateDocument() {
		BoardEditorDocument document = frame.getDocument();
		boolean changesWereMade = false;

		String oldNetlistFilename = document.getNetlistFilename();
		String newNetlistFilename = AltFile.goodSlash(getDataStoreSetting("netlistFile"));
		// The netlist is reloaded only when the filename actually changed.
		if (!oldNetlistFilename.equals(newNetlistFilename)) {
			document.setNetlistFilename(newNetlistFilename);
			frame.tryToLoadNetlist();
			changesWereMade = true;
		}

		return changesWereMade;
	}

	public void warnAboutProblems() {
		// Check the netlist file itself
		warnIfFileHasIssues(getDataStoreSetting("netlistFile"), null, "board netlist file");

		// Now check for problems in the netlist itself
		String[] netlistErrors = frame.getNetlist().getErrors();
		for (int i = 0; i < netlistErrors.length; i++) {
			addWarning("Problem in netlist file: " + netlistErrors[i]);
		}
	}

}
