/*
 * Base class for the board editor's UI sections. Each section holds the frame it was built with,
 * and subclasses override the empty hooks for rebuilding, events, button state and warnings. The
 * remaining methods forward to the frame's datastore, tables and warning list, check that a file
 * named relative to the component folder exists with the required extension, and open a
 * single-file chooser.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.sopceditor.util.FileTypeFilter;
import com.torrazo.utilities.AltFile;

import java.io.File;

import javax.swing.JFileChooser;

import jptf.jptf_2;

import sopc_wizard.sopc_event;

public abstract class EditorUISection
{
    /**
     * Every helper below reaches the datastore, tables and dialogs through this frame.
     */
    protected BoardEditorFrame frame;

    public EditorUISection(BoardEditorFrame frame)
    {
        this.frame = frame;
    }


    public void rebuildUI()
    {
    }


    /**
      Returns false by default.
     */
    public boolean updateDocument()
    {
        return false;
    }

    public void processEvent(sopc_event event)
    {
    }



    public void enableOrDisableButtons()
    {
    }


    public void warnAboutProblems()
    {
    }


    // ----- delegation methods and information passing convenience methods -----


    public String getDataStoreSetting(String name)
    {
        // Names may be slash-separated paths, as in the "device_group_<name>/collapsed" key used
        // by DeviceGroupUI.
        jptf_2 dataStore = frame.getDataStore();
        return dataStore.get_data(name);
    }


    public jptf_2 getDataStoreNode(String path)
    {
        jptf_2 dataStore = frame.getDataStore();
        return dataStore.get_child_by_path(path);
    }






    public void setDataStoreSetting(String key, String value)
    {
        frame.getDataStore().set_data(key, value);
    }


    public void setDataStoreSetting(String key, boolean value)
    {
        // Booleans are stored as "1" or "0", the form that readers compare against "1".
        String str = (value) ? "1" : "0";
        setDataStoreSetting(key, str);
    }


    public void setDataStoreSetting(String key, int value)
    {
        String str = Integer.toString(value);
        setDataStoreSetting(key, str);
    }



    public CBGvGenericTable getGvTable(String name)
    {
        return frame.getGvTable(name);
    }


    public void addWarning(String text)
    {
        frame.addWarning(text);
    }


    /**
     * The checks run in order and only the first one that fails is reported, as one "[w]" warning.
     * For example, an existing file data.txt with requiredExtension "hex" gives "name must end in
     * hex". The extension check ignores case and is skipped when requiredExtension is null.
     */
    public void warnIfFileHasIssues(String filename, String requiredExtension, String description)
    {
        String projectDir = frame.getDocument().getComponentFolderPath();
        String filepath = AltFile.append(projectDir, filename);
        File file = new File(filepath);

        boolean problem = false;
        String reason = "";

        if ("".equals(filename))
        {
            problem = true;
            reason = "is not specified";
        }
        else if (!file.exists())
        {
            problem = true;
            reason = "does not exist";
        }
        else if (file.isDirectory())
        {
            problem = true;
            reason = "must not be a directory";
        }
        else if (!file.isFile())
        {
            problem = true;
            reason = "has a problem, but does exist, and isn't a directory";
        }
        else if (requiredExtension != null && !filename.toLowerCase().endsWith("." + requiredExtension.toLowerCase()))
        {
            problem = true;
            reason = "name must end in " + requiredExtension;
        }

        if (problem)
        {
            addWarning("[w] " + "The " + description + " " + reason + ".");
        }
    }


    protected File chooseFile(String path)
    {
        return chooseFile(path, null);
    }


    protected File chooseFile(String path, String filterExtensionsAsCommaDelimitedString)
    {
        if (path == null)
        {
            path = "";
        }

        // A null or empty path gives a File that does not exist, so its absolute path, the current
        // working directory, becomes the starting folder.
        File pathFile = new File(path);

        // if it denotes a directory, then go up one level
        if (pathFile.exists() && pathFile.isDirectory())
        {
            // An existing directory opens the chooser in its parent. A root directory has no
            // parent, which leaves directoryString empty.
            pathFile = pathFile.getParentFile();
        }

        String directoryString = "";
        if (pathFile != null)
        {
            directoryString = pathFile.getAbsolutePath();
        }

        // file chooser
        JFileChooser chooser = new JFileChooser(directoryString);
        chooser.setMultiSelectionEnabled(false);

        // if an extension filter is specified, add it
        if (filterExtensionsAsCommaDelimitedString != null && !"".equals(filterExtensionsAsCommaDelimitedString))
        {
            // Extensions are split on commas as given, without trimming, so "hex,bin" yields hex
            // and bin.
            String[] extensions = filterExtensionsAsCommaDelimitedString.split(",");
            FileTypeFilter filter = new FileTypeFilter(extensions);
            chooser.setFileFilter(filter);
        }

        // show the open dialog
        int result = chooser.showOpenDialog(frame.get_window());
        File newFile = null;
        // JFileChooser returns 1 for cancel, in which case null is returned. Any other result
        // reads the selected file.
        if (result != 1) // != cancel
        {
            newFile = chooser.getSelectedFile();
        }

        return newFile;
    }



}
