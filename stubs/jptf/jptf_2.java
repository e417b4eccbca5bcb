// Host stand-in: the system-builder host's PTF tree, with a reader and a writer. Not the host's
// code; a plain replacement written from the project's calls.
package jptf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * A PTF node: a section "NAME data { ... }" or an assignment "name = "data";". Paths are
 * '/'-separated; a segment is "NAME" or "NAME data"; a trailing '/' is ignored.
 */
public class jptf_2
{
    private String name = "";
    private String data = "";
    private boolean section = false;
    private final ArrayList<jptf_2> children = new ArrayList<jptf_2>();
    private jptf_2 parent;

    public jptf_2()
    {
    }

    public String get_name() { return name; }
    public void set_name(String name) { this.name = name == null ? "" : name; }
    public String get_data() { return data; }
    public void set_data(String data) { this.data = data == null ? "" : data; }
    public boolean is_section() { return section || !children.isEmpty(); }
    public void set_is_section(boolean section) { this.section = section; }
    public jptf_2 get_parent() { return parent; }
    public int get_child_count() { return children.size(); }

    public jptf_2 get_child(int i)
    {
        return (i < 0 || i >= children.size()) ? null : children.get(i);
    }

    public void add_child(jptf_2 child)
    {
        children.add(child);
        child.parent = this;
    }

    public void add(jptf_2 child)
    {
        add_child(child);
    }

    private static String[] segments(String path)
    {
        ArrayList<String> list = new ArrayList<String>();
        for (String s : path.split("/")) if (!s.isEmpty()) list.add(s);
        return list.toArray(new String[0]);
    }

    private jptf_2 find_child(String segment, boolean sectionsOnly)
    {
        int space = segment.indexOf(' ');
        String key = space < 0 ? segment : segment.substring(0, space);
        String value = space < 0 ? null : segment.substring(space + 1);
        for (jptf_2 c : children)
        {
            if (!c.name.equals(key)) continue;
            if (value != null && !c.data.equals(value)) continue;
            if (sectionsOnly && !c.is_section()) continue;
            return c;
        }
        return null;
    }

    private jptf_2 make_child(String segment, boolean asSection)
    {
        int space = segment.indexOf(' ');
        jptf_2 c = new_node(space < 0 ? segment : segment.substring(0, space));
        c.set_name(space < 0 ? segment : segment.substring(0, space));
        if (space >= 0) c.set_data(segment.substring(space + 1));
        c.section = asSection;
        add_child(c);
        return c;
    }

    /** Node factory for children built by paths; subclasses make typed children. */
    protected jptf_2 new_node(String name)
    {
        return new jptf_2();
    }

    public jptf_2 get_child_by_path(String path)
    {
        String[] segs = segments(path);
        jptf_2 node = this;
        for (int i = 0; i < segs.length && node != null; i++)
        {
            node = node.find_child(segs[i], i < segs.length - 1);
        }
        return segs.length == 0 ? null : node;
    }

    public jptf_2 get_section_by_path(String path)
    {
        jptf_2 node = get_child_by_path(path);
        return node != null && node.is_section() ? node : null;
    }

    public jptf_2 find_or_build_path(String path, boolean build)
    {
        jptf_2 node = this;
        for (String seg : segments(path))
        {
            jptf_2 next = node.find_child(seg, false);
            if (next == null)
            {
                if (!build) return null;
                next = node.make_child(seg, true);
            }
            node = next;
        }
        return node;
    }

    /** The data of the node at the path, or "" when absent. */
    public String get_data(String path)
    {
        jptf_2 node = get_child_by_path(path);
        return node == null ? "" : node.data;
    }

    public String get_data_by_path(String path)
    {
        return get_data(path);
    }

    /** Sets the assignment at the path, creating the sections on the way. */
    public void set_data(String path, String value)
    {
        String[] segs = segments(path);
        jptf_2 node = this;
        for (int i = 0; i < segs.length - 1; i++)
        {
            jptf_2 next = node.find_child(segs[i], true);
            node = next != null ? next : node.make_child(segs[i], true);
        }
        String last = segs[segs.length - 1];
        jptf_2 target = node.find_child(last, false);
        if (target == null) target = node.make_child(last, false);
        target.set_data(value);
    }

    public void set_data(String path, boolean value)
    {
        set_data(path, value ? "1" : "0");
    }

    public void set_data(String path, int value)
    {
        set_data(path, Integer.toString(value));
    }

    /** The first section at or below this node holding the assignment key = value. */
    public jptf_2 find_section_by_assignment(String key, String value)
    {
        Collection<jptf_2> found = get_sections_with_assignment(key, value);
        return found.isEmpty() ? null : found.iterator().next();
    }

    public Collection<jptf_2> get_sections_with_assignment(String key, String value)
    {
        ArrayList<jptf_2> result = new ArrayList<jptf_2>();
        collect(key, value, result);
        return result;
    }

    private void collect(String key, String value, List<jptf_2> result)
    {
        for (jptf_2 c : children)
        {
            if (!c.is_section() && c.name.equals(key) && c.data.equals(value))
            {
                result.add(this);
                break;
            }
        }
        for (jptf_2 c : children) if (c.is_section()) c.collect(key, value, result);
    }

    /** Copies this node's children, deeply, into dest. */
    public void copy_ptf(jptf_2 dest)
    {
        for (jptf_2 c : children) dest.add_child(c.deep_copy());
    }

    public jptf_2 deep_copy()
    {
        jptf_2 copy = new_node(name);
        copy.name = name;
        copy.data = data;
        copy.section = section;
        copy_ptf(copy);
        return copy;
    }

    // ---------------------------------------------------------------- reading and writing

    public static jptf_2 new_jptf_from_file_validated(String filename) throws IOException
    {
        return read(new File(filename), null);
    }

    /** Reads PTF text into a root container; factory (may be null) makes the section nodes. */
    public static jptf_2 read(File file, Function<String, jptf_2> factory) throws IOException
    {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return parse(text, factory);
    }

    public static jptf_2 parse(String text, Function<String, jptf_2> factory) throws IOException
    {
        List<String> tokens = tokenize(text);
        jptf_2 root = new jptf_2();
        root.section = true;
        int end = parse_body(tokens, 0, root, factory);
        if (end != tokens.size()) throw new IOException("PTF: unexpected '" + tokens.get(end) + "'");
        return root;
    }

    private static final String QUOTED = "\u0000";

    private static List<String> tokenize(String text) throws IOException
    {
        ArrayList<String> tokens = new ArrayList<String>();
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '#') { while (i < text.length() && text.charAt(i) != '\n') i++; continue; }
            if (c == '{' || c == '}' || c == '=' || c == ';') { tokens.add(String.valueOf(c)); i++; continue; }
            if (c == '"')
            {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < text.length() && text.charAt(i) != '"')
                {
                    if (text.charAt(i) == '\\' && i + 1 < text.length()) i++;
                    sb.append(text.charAt(i++));
                }
                if (i >= text.length()) throw new IOException("PTF: unterminated string");
                i++;
                tokens.add(QUOTED + sb);
                continue;
            }
            int start = i;
            while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "{}=;\"#".indexOf(text.charAt(i)) < 0) i++;
            tokens.add(text.substring(start, i));
        }
        return tokens;
    }

    private static boolean is_word(String t)
    {
        return t.startsWith(QUOTED) || !(t.equals("{") || t.equals("}") || t.equals("=") || t.equals(";"));
    }

    private static String value(String t)
    {
        return t.startsWith(QUOTED) ? t.substring(1) : t;
    }

    private static int parse_body(List<String> tokens, int i, jptf_2 parent, Function<String, jptf_2> factory) throws IOException
    {
        while (i < tokens.size() && !tokens.get(i).equals("}"))
        {
            String name = tokens.get(i);
            if (!is_word(name)) throw new IOException("PTF: unexpected '" + name + "'");
            i++;
            if (i < tokens.size() && tokens.get(i).equals("="))
            {
                i++;
                StringBuilder v = new StringBuilder();
                while (i < tokens.size() && is_word(tokens.get(i)))
                {
                    if (v.length() > 0) v.append(' ');
                    v.append(value(tokens.get(i++)));
                }
                if (i >= tokens.size() || !tokens.get(i).equals(";")) throw new IOException("PTF: missing ';' after " + value(name));
                i++;
                jptf_2 a = new jptf_2();
                a.set_name(value(name));
                a.set_data(v.toString());
                parent.add_child(a);
                continue;
            }
            StringBuilder d = new StringBuilder();
            while (i < tokens.size() && is_word(tokens.get(i)))
            {
                if (d.length() > 0) d.append(' ');
                d.append(value(tokens.get(i++)));
            }
            if (i >= tokens.size() || !tokens.get(i).equals("{")) throw new IOException("PTF: missing '{' after " + value(name));
            jptf_2 s = factory == null ? null : factory.apply(value(name));
            if (s == null) s = new jptf_2();
            s.set_name(value(name));
            s.set_data(d.toString());
            s.section = true;
            parent.add_child(s);
            i = parse_body(tokens, i + 1, s, factory);
            if (i >= tokens.size()) throw new IOException("PTF: missing '}' for " + value(name));
            i++;
        }
        return i;
    }

    public static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void write(StringBuilder out, String indent)
    {
        if (is_section())
        {
            out.append(indent).append(name);
            if (!data.isEmpty()) out.append(' ').append(data.matches("[\\w.\\-]+") ? data : quote(data));
            out.append('\n').append(indent).append("{\n");
            for (jptf_2 c : children) c.write(out, indent + "   ");
            out.append(indent).append("}\n");
        }
        else
        {
            out.append(indent).append(name).append(" = ").append(quote(data)).append(";\n");
        }
    }

    /** PTF text of this node; a root container (no name) gives its children. */
    public String toString()
    {
        StringBuilder out = new StringBuilder();
        if (name.isEmpty()) for (jptf_2 c : children) c.write(out, "");
        else write(out, "");
        return out.toString();
    }

    public void write_to_file(String filename) throws IOException
    {
        Files.write(new File(filename).toPath(), toString().getBytes(StandardCharsets.UTF_8));
    }
}
