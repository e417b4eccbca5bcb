package com.torrazo.utilities;

import java.io.File;

/**
 * Path helpers. Paths use '/' separators; folder paths end in '/'.
 */
public class AltFile
{
    private AltFile()
    {
    }

    /** Backslashes to '/'. */
    public static String goodSlash(String path)
    {
        return path == null ? "" : path.replace('\\', '/');
    }

    /** The last part of the path, "" for an empty path. */
    public static String getName(String path)
    {
        String p = goodSlash(path);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public static boolean isAbsolute(String path)
    {
        String p = goodSlash(path);
        return p.startsWith("/") || p.matches("^[A-Za-z]:/.*") || new File(p).isAbsolute();
    }

    /** path as is when absolute, else resolved against dir (the working folder when dir is ""). */
    public static String getAbsolutePath(String dir, String path)
    {
        if (isAbsolute(path)) return goodSlash(path);
        return goodSlash(new File(append(dir, path)).getAbsolutePath());
    }

    /** path as is when absolute or dir is empty, else dir and path joined. */
    public static String append(String dir, String path)
    {
        String d = goodSlash(dir);
        String p = goodSlash(path);
        if (isAbsolute(p) || d.length() == 0) return p;
        return d.endsWith("/") ? d + p : d + "/" + p;
    }

    /** Makes the folder if missing; true when it exists afterwards. */
    public static boolean ensureDirectory(String dir)
    {
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    /** path relative to dir when it lies inside dir, else path unchanged. */
    public static String getRelativePath(String dir, String path)
    {
        String d = goodSlash(new File(dir).getAbsolutePath());
        if (!d.endsWith("/")) d += "/";
        String p = getAbsolutePath("", path);
        return p.startsWith(d) ? p.substring(d.length()) : goodSlash(path);
    }
}
