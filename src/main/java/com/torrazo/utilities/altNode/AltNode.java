package com.torrazo.utilities.altNode;

import java.util.ArrayList;

/**
 * A node of a component document: kind 1 is an assignment (key = "value";), kind 2 a section
 * (KEY value { ... }), kind 0 a plain container. Paths are '/'-separated; a segment is "KEY" or
 * "KEY value"; a trailing '/' is ignored.
 */
public class AltNode
{
    public static final int CONTAINER = 0;
    public static final int ASSIGNMENT = 1;
    public static final int SECTION = 2;

    private int kind = CONTAINER;
    private String key = "";
    private String value = "";
    private ArrayList children = new ArrayList();
    private AltNode parent;

    public AltNode()
    {
    }

    /** A deep copy of node. */
    public AltNode(AltNode node)
    {
        kind = node.kind;
        key = node.key;
        value = node.value;
        for (int i = 0; i < node.getChildCount(); i++)
        {
            addChild(new AltNode(node.getChild(i)));
        }
    }

    public int getKind()
    {
        return kind;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key == null ? "" : key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value == null ? "" : value;
    }

    public AltNode getParent()
    {
        return parent;
    }

    public int getChildCount()
    {
        return children.size();
    }

    public AltNode getChild(int i)
    {
        return (AltNode) children.get(i);
    }

    public void addChild(AltNode child)
    {
        children.add(child);
        child.parent = this;
    }

    public void removeChild(int i)
    {
        AltNode child = (AltNode) children.remove(i);
        child.parent = null;
    }

    public void removeChild(AltNode child)
    {
        if (children.remove(child))
        {
            child.parent = null;
        }
    }

    private static String[] segments(String path)
    {
        ArrayList list = new ArrayList();
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].length() > 0) list.add(parts[i]);
        }
        return (String[]) list.toArray(new String[0]);
    }

    /** The child matching a segment; kind 0 matches any kind. */
    private AltNode findChild(String segment, int wantedKind)
    {
        int space = segment.indexOf(' ');
        String k = space < 0 ? segment : segment.substring(0, space);
        String v = space < 0 ? null : segment.substring(space + 1);
        for (int i = 0; i < getChildCount(); i++)
        {
            AltNode child = getChild(i);
            if (child.key.equals(k) && (v == null || child.value.equals(v))
                && (wantedKind == CONTAINER || child.kind == wantedKind))
            {
                return child;
            }
        }
        return null;
    }

    private AltNode makeChild(String segment, int newKind)
    {
        int space = segment.indexOf(' ');
        AltNode child = new AltNode();
        child.setKind(newKind);
        child.setKey(space < 0 ? segment : segment.substring(0, space));
        child.setValue(space < 0 ? "" : segment.substring(space + 1));
        addChild(child);
        return child;
    }

    /** The node at the path, or null. */
    public AltNode getNode(String path)
    {
        String[] segs = segments(path);
        AltNode node = this;
        for (int i = 0; i < segs.length && node != null; i++)
        {
            node = node.findChild(segs[i], i < segs.length - 1 ? SECTION : CONTAINER);
        }
        return node;
    }

    /** The section at the path, made with the sections on the way when missing. */
    public AltNode getSection(String path)
    {
        String[] segs = segments(path);
        AltNode node = this;
        for (int i = 0; i < segs.length; i++)
        {
            AltNode next = node.findChild(segs[i], SECTION);
            node = (next != null) ? next : node.makeChild(segs[i], SECTION);
        }
        return node;
    }

    public String getValue(String path)
    {
        return getValue(path, "");
    }

    public String getValue(String path, String defaultValue)
    {
        AltNode node = getNode(path);
        return node == null ? defaultValue : node.value;
    }

    /** The value at the path as a number, 0 when absent or not a number. */
    public int getValueInt(String path)
    {
        try
        {
            return Integer.parseInt(getValue(path).trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** Sets the assignment at the path, making the sections on the way. */
    public void setValue(String path, String newValue)
    {
        String[] segs = segments(path);
        String last = segs[segs.length - 1];
        AltNode section = getSection(path.substring(0, path.lastIndexOf(last)));
        AltNode node = section.findChild(last, ASSIGNMENT);
        if (node == null) node = section.makeChild(last, ASSIGNMENT);
        node.setValue(newValue);
    }

    public void setValue(String path, int newValue)
    {
        setValue(path, Integer.toString(newValue));
    }
}
