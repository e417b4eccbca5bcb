package com.torrazo.sopceditor.doc;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.altNode.AltNode;

import java.io.File;
import java.io.IOException;

import jptf.jptf_2;

/**
 * A component document: a root holding "CLASS <name> { ... }", kept as class.ptf in the
 * component folder.
 */
public abstract class EditorDocument
{
    public static final String CLASS_FILE = "class.ptf";

    private AltNode root = new AltNode();
    private String componentFolderPath = "";

    public EditorDocument()
    {
        root.getSection("CLASS");
    }

    /** The name of the class's defaults section, e.g. BOARD_DEFAULTS. */
    protected abstract String getDefaultsSectionString();

    public String getValue(String path)
    {
        return root.getValue(path);
    }

    public String getValue(String path, String defaultValue)
    {
        return root.getValue(path, defaultValue);
    }

    public void setValue(String path, String value)
    {
        root.setValue(path, value);
    }

    /** The section at the path, made when missing; never null. */
    public AltNode getSection(String path)
    {
        return root.getSection(path);
    }

    public void removeChild(String path)
    {
        AltNode node = root.getNode(path);
        if (node != null && node.getParent() != null) node.getParent().removeChild(node);
    }

    /** The component folder, ending in '/', or "" when not chosen yet. */
    public String getComponentFolderPath()
    {
        return componentFolderPath;
    }

    public void setComponentFolderPath(String folder)
    {
        String path = AltFile.goodSlash(folder);
        if (path.length() > 0 && !path.endsWith("/")) path += "/";
        componentFolderPath = path;
    }

    /** Loads <folder>/class.ptf; path is the class.ptf file or its folder. */
    public void load(String path) throws IOException
    {
        File file = new File(path);
        if (file.isDirectory()) file = new File(file, CLASS_FILE);
        jptf_2 ptf = jptf_2.new_jptf_from_file_validated(file.getPath());
        if (ptf.get_section_by_path("CLASS") == null) throw new IOException("No CLASS section in " + file);
        root = EditorNode.convert(ptf);
        setComponentFolderPath(AltFile.goodSlash(file.getAbsoluteFile().getParent()));
    }

    /** Called before saving: the class is named after its folder. */
    public void finalizeComponent()
    {
        String folder = componentFolderPath.endsWith("/")
            ? componentFolderPath.substring(0, componentFolderPath.length() - 1) : componentFolderPath;
        root.getSection("CLASS").setValue(AltFile.getName(folder));
        getSection("CLASS/" + getDefaultsSectionString());
    }

    /** Hook for the files that go with the component; isSaveAs when the folder changed. */
    protected boolean writeComponentBits(boolean isSaveAs)
    {
        return true;
    }

    /** Finalizes, writes the component's files and class.ptf; false when a part failed. */
    public boolean save(boolean isSaveAs) throws IOException
    {
        finalizeComponent();
        boolean valid = writeComponentBits(isSaveAs);
        AltFile.ensureDirectory(componentFolderPath);
        EditorNode.convert(root).write_to_file(componentFolderPath + CLASS_FILE);
        return valid;
    }
}
