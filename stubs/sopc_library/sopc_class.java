// Host stand-in: the host's component library. Not the host's code; a plain replacement written
// from the project's calls. The library is every class.ptf found in the folders (or their
// sub-folders) of the path list in the system property "sopc.library.path".
package sopc_library;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jptf.jptf_2;

public class sopc_class
{
    public static final String LIBRARY_PATH_PROPERTY = "sopc.library.path";

    private static String loadedPath = null;
    private static long loadedStamp = 0;
    private static ArrayList<sopc_class> classes = new ArrayList<sopc_class>();

    private final jptf_2 ptf;
    private final String path;

    private sopc_class(jptf_2 ptf, String path)
    {
        this.ptf = ptf;
        this.path = path;
    }

    /** The folders' class.ptf files, read again when the path list or a class file changes. */
    private static synchronized ArrayList<sopc_class> library()
    {
        String libraryPath = System.getProperty(LIBRARY_PATH_PROPERTY, "");
        ArrayList<File> files = new ArrayList<File>();
        long stamp = 0;
        for (String dir : libraryPath.split(File.pathSeparator))
        {
            if (dir.isEmpty()) continue;
            File folder = new File(dir);
            addClassFile(new File(folder, "class.ptf"), files);
            File[] subfolders = folder.listFiles();
            if (subfolders == null) continue;
            java.util.Arrays.sort(subfolders);
            for (File sub : subfolders) addClassFile(new File(sub, "class.ptf"), files);
        }
        for (File f : files) stamp = stamp * 31 + f.lastModified() + f.getPath().hashCode();
        if (libraryPath.equals(loadedPath) && stamp == loadedStamp) return classes;
        ArrayList<sopc_class> list = new ArrayList<sopc_class>();
        for (File f : files)
        {
            try
            {
                jptf_2 root = jptf_2.new_jptf_from_file_validated(f.getPath());
                jptf_2 cls = root.get_section_by_path("CLASS");
                if (cls != null) list.add(new sopc_class(cls, f.getAbsoluteFile().getParent().replace('\\', '/')));
            }
            catch (IOException e)
            {
                System.err.println("Library: cannot read " + f + ": " + e.getMessage());
            }
        }
        classes = list;
        loadedPath = libraryPath;
        loadedStamp = stamp;
        return classes;
    }

    private static void addClassFile(File file, ArrayList<File> files)
    {
        if (file.isFile()) files.add(file);
    }

    public static sopc_class get_class_by_name(String name)
    {
        for (sopc_class c : library()) if (c.get_name().equals(name)) return c;
        return null;
    }

    public static int get_class_count()
    {
        return library().size();
    }

    public static sopc_class get_class(int i)
    {
        return library().get(i);
    }

    /** The CLASS section. */
    public jptf_2 get_ptf()
    {
        return ptf;
    }

    /** The class's folder, without a trailing '/'. */
    public String get_path()
    {
        return path;
    }

    public String get_name()
    {
        return ptf.get_data();
    }

    /** USER_INTERFACE/USER_LABELS/name, or the class name. */
    public String get_desc()
    {
        String desc = ptf.get_data("USER_INTERFACE/USER_LABELS/name");
        return desc.isEmpty() ? get_name() : desc;
    }

    public boolean is_module()
    {
        return ptf.get_section_by_path("MODULE_DEFAULTS") != null;
    }

    /** Hidden only with visible = "0". */
    public boolean is_visible()
    {
        return !"0".equals(ptf.get_data("visible"));
    }
}
