// Host stand-in: the host's small helpers. Not the host's code; a plain replacement written from
// the project's calls.
package misc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Misc
{
    /** The number in s, or 0 when s is not a number. */
    public static int toInt(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    /** Copies the file into the folder; returns the new path ('/' separated), or null on failure. */
    public static String copyFileToDir(String file, String dir)
    {
        try
        {
            File source = new File(file);
            File target = new File(dir, source.getName());
            if (!source.getCanonicalFile().equals(target.getCanonicalFile()))
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.getPath().replace('\\', '/');
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
