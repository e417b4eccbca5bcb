/*
 * Filters a Swing file chooser: folders always show, and a file shows when its name ends in one of
 * the extensions.
 */
package com.torrazo.sopceditor.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and the files with one of the given extensions.
 */
public class FileTypeFilter extends FileFilter
{
    private String[] extensions;

    public FileTypeFilter(String[] extensions)
    {
        this.extensions = extensions;
    }

    public boolean accept(File file)
    {
        if (file.isDirectory()) return true;
        String name = file.getName().toLowerCase();
        for (int i = 0; i < extensions.length; i++)
        {
            // The match ignores case and the extension is trimmed, so " PTF" accepts "class.ptf".
            if (name.endsWith("." + extensions[i].trim().toLowerCase())) return true;
        }
        return false;
    }

    public String getDescription()
    {
        // The extensions are joined as given, so {"ptf", "v"} reads "*.ptf, *.v".
        return "*." + String.join(", *.", extensions);
    }
}
