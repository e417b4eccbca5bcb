// Host stand-in: an event posted in a host frame: an action, data, and for typed commands the
// arguments (key=value) and the console. Written from the project's calls.
package sopc_wizard;

import java.util.ArrayList;
import java.util.List;

import jptf.jptf_2;

public class sopc_event extends jptf_2
{
    private final String action;
    private final ArrayList<String> args = new ArrayList<String>();

    public sopc_event(String action)
    {
        this.action = action == null ? "" : action;
    }

    /** A typed command: the action and its "key=value" arguments. */
    public sopc_event(String action, List<String> args)
    {
        this(action);
        this.args.addAll(args);
    }

    public String get_action()
    {
        return action;
    }

    /** Takes the first remaining argument whose key matches keyPattern (e.g. "device|comp"). */
    public String get_next_arg(String keyPattern)
    {
        for (int i = 0; i < args.size(); i++)
        {
            String arg = args.get(i);
            int eq = arg.indexOf('=');
            if (eq > 0 && arg.substring(0, eq).matches(keyPattern))
            {
                args.remove(i);
                return arg.substring(eq + 1);
            }
        }
        return "";
    }

    public void println(String text)
    {
        System.out.println(text);
    }
}
