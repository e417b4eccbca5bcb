package com.torrazo.sopceditor.app;

import com.torrazo.sopceditor.doc.EditorDocument;
import com.torrazo.utilities.AltFile;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jptf.jptf_2;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_message;
import sopc_wizard.sopc_node;
import sopc_wizard.sopc_wizard_2;

/**
 * The editor window. Before and after every event the GUI is written into the document, and after
 * it the document is validated; warnings show in the window's message list. The data-store key
 * "componentFolder" holds the component folder, and the action "cbSave" saves.
 */
public abstract class EditorFrame extends sopc_wizard_2
{
    public static final String COMPONENT_FOLDER_KEY = "componentFolder";

    private EditorDocument document;
    private jptf_2 editorPtf = new jptf_2();
    /** The folder the document was last loaded from or saved to. */
    private String savedFolderPath = "";

    protected abstract EditorDocument getNewDocument(boolean createDefaults);

    protected abstract void insideDocumentToGui();

    protected abstract boolean insideGuiToDocument();

    protected void validateAndAddErrorMessages()
    {
    }

    /** Called before the document moves to another folder. */
    protected void aboutToChangeFolderPath()
    {
    }

    /** The files that make up the component, as HTML. */
    protected String getFileList()
    {
        return "<b>" + EditorDocument.CLASS_FILE + "</b>";
    }

    public void setEditorPtf(jptf_2 ptf)
    {
        editorPtf = ptf;
    }

    /** A fresh copy of the loaded frame PTF, which callers may change. */
    public jptf_2 getEditorPtf()
    {
        return editorPtf.deep_copy();
    }

    public void setEditorDocument(EditorDocument doc)
    {
        document = doc;
        savedFolderPath = doc.getComponentFolderPath();
        dataStore.set_data(COMPONENT_FOLDER_KEY, savedFolderPath);
        documentToGUI();
    }

    public void documentToGUI()
    {
        insideDocumentToGui();
        refresh();
    }

    protected void after_event(sopc_event event)
    {
        if (document == null) return;
        insideGuiToDocument();
        validateAndAddErrorMessages();
    }

    /** Moves the document when the folder field changed. */
    protected void updateComponentFolderPath()
    {
        String folder = AltFile.goodSlash(dataStore.get_data(COMPONENT_FOLDER_KEY).trim());
        if (folder.length() > 0)
        {
            folder = AltFile.getAbsolutePath("", folder);
            if (!folder.endsWith("/")) folder += "/";
        }
        if (!folder.equals(document.getComponentFolderPath()))
        {
            aboutToChangeFolderPath();
            document.setComponentFolderPath(folder);
        }
    }

    public void process_event(sopc_event event)
    {
        // The sections act on a document that holds what the window shows, also for an event
        // posted from inside another one.
        if (document != null) insideGuiToDocument();
        if ("cbSave".equals(event.get_action())) cbSave();
    }

    private void cbSave()
    {
        String folder = document.getComponentFolderPath();
        if (folder.length() == 0)
        {
            messageDialog("Save", "Enter the component folder first.");
            return;
        }
        boolean valid;
        try
        {
            valid = document.save(!folder.equals(savedFolderPath));
        }
        catch (IOException e)
        {
            messageDialog("Save failed", "Could not write " + folder + EditorDocument.CLASS_FILE + ":<br>" + e.getMessage());
            return;
        }
        savedFolderPath = folder;
        documentToGUI();
        messageDialog(valid ? "Saved" : "Saved, with problems",
                      "Saved in <b>" + folder + "</b>:<br>" + getFileList()
                      + (valid ? "" : "<br><br>Some referenced files could not be copied."));
    }

    public CBGvGenericTable getGvTable(String id)
    {
        sopc_node node = get_section_by_id(id);
        return (node instanceof CBGvGenericTable) ? (CBGvGenericTable) node : null;
    }

    /** "[e] text" shows as an error, "[w] text" and anything else as a warning. */
    public void addWarning(String text)
    {
        String type = "warning";
        if (text.startsWith("[e]")) type = "error";
        String shown = text.replaceFirst("^\\[[we]\\]\\s*", "");
        add_message(new sopc_message(null, type, shown));
    }

    private static String html(String text)
    {
        return text.startsWith("<html>") ? text : "<html>" + text;
    }

    public boolean yesNoDialog(String title, String text)
    {
        return JOptionPane.showConfirmDialog(get_window(), html(text), title, JOptionPane.YES_NO_OPTION)
            == JOptionPane.YES_OPTION;
    }

    public void messageDialog(String title, String text)
    {
        JOptionPane.showMessageDialog(get_window(), html(text), title, JOptionPane.INFORMATION_MESSAGE);
    }

    public void scrollableMessageDialog(String title, String text)
    {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        JScrollPane pane = new JScrollPane(area);
        pane.setPreferredSize(new Dimension(560, 400));
        JOptionPane.showMessageDialog(get_window(), pane, title, JOptionPane.PLAIN_MESSAGE);
    }
}
