/*
 * Launches the board editor through runApplication and overrides getFramePtfPath so the inherited
 * application uses the board editor's frame layout file.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.sopceditor.app.EditorGuinevereApp;

public class BoardEditorGuinevereApp extends EditorGuinevereApp
{

    public static void main(String[] args)
    {
        BoardEditorGuinevereApp app = new BoardEditorGuinevereApp();
        app.runApplication(args);
    }

    protected String getFramePtfPath()
    {
        return "resources/board_editor/BoardEditorFrame.ptf";
    }

}
