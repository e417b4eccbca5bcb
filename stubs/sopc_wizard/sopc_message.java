// Host stand-in: an entry of a host frame's message list ("error", "warning" or "message").
package sopc_wizard;

public class sopc_message
{
    private final sopc_ui source;
    private final String type;
    private final String text;

    public sopc_message(sopc_ui source, String type, String text)
    {
        this.source = source;
        this.type = type;
        this.text = text;
    }

    public String get_type()
    {
        return type;
    }

    public String get_text()
    {
        return text;
    }

    public String toString()
    {
        return type + ": " + text;
    }
}
