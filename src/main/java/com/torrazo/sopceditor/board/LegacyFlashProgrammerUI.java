/*
 * Construction always ends in a RuntimeException once the superclass constructor has run.
 */
package com.torrazo.sopceditor.board;

public class LegacyFlashProgrammerUI extends EditorUISection
{

	public LegacyFlashProgrammerUI(BoardEditorFrame frame)
	{
		super(frame);
		throw new RuntimeException("LegacyFlashProgrammerUI not supported");
	}

}
