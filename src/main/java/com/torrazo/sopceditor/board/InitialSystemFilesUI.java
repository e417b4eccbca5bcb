/*
 * Keeps the template system PTF path in the initialSystemPtf data store setting. rebuildUI copies
 * the path from the document, a file chooser can replace it, and updateDocument writes it back
 * through AltFile.goodSlash.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.utilities.AltFile;

import java.io.File;

import sopc_wizard.sopc_event;

public class InitialSystemFilesUI extends EditorUISection
{
	private static final String INITIAL_SYSTEM_PTF_SETTING = "initialSystemPtf";

	public InitialSystemFilesUI(BoardEditorFrame frame)
	{
		super(frame);
	}

	public void rebuildUI()
	{
		setDataStoreSetting(INITIAL_SYSTEM_PTF_SETTING, frame.getDocument().getInitialSystemPtfPath());
	}

	public boolean updateDocument()
	{
		frame.getDocument().setInitialSystemPtfPath(AltFile.goodSlash(getDataStoreSetting(INITIAL_SYSTEM_PTF_SETTING)));
		return false;
	}

	public void processEvent(sopc_event evt)
	{
		String action = evt.get_action();
		if (action.equals("cbChooseInitialSystemPtf")) {
			cbChooseInitialSystemPtf();
		}
	}

	private void cbChooseInitialSystemPtf()
	{
		handleFileChoosingEvent(INITIAL_SYSTEM_PTF_SETTING, "ptf");
	}

	private void handleFileChoosingEvent(String dataStoreSetting, String type)
	{
		String initialPath = getDataStoreSetting(dataStoreSetting);
		File file = chooseFile(initialPath, type);
		// A cancelled dialog, or a choice that is not an existing regular file, leaves the setting
		// unchanged and posts no event.
		if (file == null || !(file.isFile())) {
			return;
		}
		setDataStoreSetting(dataStoreSetting, AltFile.goodSlash(file.getPath()));
		frame.post_event();
	}

	public void warnAboutProblems()
	{
		// The same setting is checked as a "ptf" file, so a path typed in the data store is
		// checked as well as a chosen one.
		warnIfFileHasIssues(getDataStoreSetting(INITIAL_SYSTEM_PTF_SETTING), "ptf", "template system");
	}
}
