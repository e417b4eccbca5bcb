// Host stand-in: the host's GUI builder and event loop. Not the host's code; a plain replacement
// written from the project's calls. It builds Swing widgets from a WIZARD_UI section, keeps the
// data store they are bound to, and posts events to the frame and its plug-ins.
package sopc_wizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import jptf.jptf_2;

/**
 * Sections built: GROUP (id, title, layout vertical, horizontal, flow or tabs), TEXT (title),
 * BUTTON (title, action, enable), EDIT, COMBO (ITEMs), CHECK and RADIO (value), bound to the
 * data-store key named by key = "..." and posting their action; CONTEXT (TYPE, for {{ $TYPE/x }}
 * in titles); any section with java = "class" becomes that sopc_ui plug-in. visible = "0" hides a
 * widget.
 */
public class sopc_ui_frame
{
    protected jptf_2 dataStore = new jptf_2();
    protected sopc_node root;
    boolean refreshing = false;
    private boolean dispatching = false;
    private final ArrayList<String> deferred = new ArrayList<String>();
    private final ArrayList<sopc_message> messages = new ArrayList<sopc_message>();
    private final HashMap<String, Boolean> actionEnabled = new HashMap<String, Boolean>();
    private final HashMap<String, ButtonGroup> radioGroups = new HashMap<String, ButtonGroup>();
    private final JEditorPane messagePane = new JEditorPane("text/html", "");
    private JFrame window;
    private Thread owner;
    private String title = "";

    /** Builds the widgets of a WIZARD_UI section. */
    public void build_ui(jptf_2 wizardUi)
    {
        title = wizardUi.get_data("title");
        owner = Thread.currentThread();
        root = new sopc_node();
        root.frame = this;
        root.section = wizardUi;
        root.content = new JPanel();
        root.content.setLayout(new BoxLayout(root.content, BoxLayout.Y_AXIS));
        root.component = root.content;
        // Events that plug-ins post while they are built run once the whole UI is there.
        boolean wasDispatching = dispatching;
        dispatching = true;
        try
        {
            build_children(wizardUi, root);
        }
        finally
        {
            dispatching = wasDispatching;
        }
        refresh();
        while (!dispatching && !deferred.isEmpty()) post_event(deferred.remove(0));
    }

    public jptf_2 get_data_store()
    {
        return dataStore;
    }

    public JComponent get_root_component()
    {
        return root.component;
    }

    /** The window: the widgets above the message list; made on first use. */
    public JFrame get_window()
    {
        if (window == null)
        {
            window = new JFrame(title);
            window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            messagePane.setEditable(false);
            JScrollPane messages = new JScrollPane(messagePane);
            messages.setPreferredSize(new Dimension(600, 110));
            messages.setBorder(BorderFactory.createTitledBorder("Messages"));
            window.getContentPane().add(new JScrollPane(root.component), BorderLayout.CENTER);
            window.getContentPane().add(messages, BorderLayout.PAGE_END);
        }
        return window;
    }

    public void show_window()
    {
        JFrame w = get_window();
        w.pack();
        w.setVisible(true);
    }

    // ---------------------------------------------------------------- building

    private void build_children(jptf_2 section, sopc_node node)
    {
        for (int i = 0; i < section.get_child_count(); i++)
        {
            jptf_2 child = section.get_child(i);
            if (child.get_name().equals("CONTEXT"))
            {
                node.context_type = child.get_data("TYPE");
                continue;
            }
            sopc_node built = build(child, node);
            if (built != null) node.add_built(built);
        }
    }

    /** The widget for a section, or null for sections that are not widgets. */
    sopc_node build(jptf_2 section, sopc_node parent)
    {
        if (!section.is_section()) return null;
        String kind = section.get_name();
        String java = section.get_data("java");
        sopc_node node;
        if (!java.isEmpty())
        {
            sopc_ui ui;
            try
            {
                ui = (sopc_ui) Class.forName(java).getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException("Cannot create plug-in " + java, e);
            }
            ui.frame = this;
            ui.section = section;
            ui.parent = parent;
            ui.initialize();
            node = ui;
        }
        else if (kind.equals("GROUP")) node = group(section, parent);
        else if (kind.equals("COMBO")) node = new sopc_ui_combo(section);
        else if (kind.equals("TEXT") || kind.equals("BUTTON") || kind.equals("EDIT")
                 || kind.equals("CHECK") || kind.equals("RADIO")) node = new widget(section);
        else return null;
        node.frame = this;
        node.section = section;
        node.parent = parent;
        if ("0".equals(section.get_data("visible"))) node.component.setVisible(false);
        node.component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return node;
    }

    private sopc_node group(jptf_2 section, sopc_node parent)
    {
        sopc_node node = new sopc_node();
        node.frame = this;
        node.section = section;
        node.parent = parent;
        String layout = section.get_data("layout");
        if (layout.equals("tabs"))
        {
            node.content = new JTabbedPane();
        }
        else
        {
            // A row of widgets is as tall as its widgets; it does not stretch in a column.
            node.content = layout.equals("flow") ? new JPanel()
            {
                public Dimension getMaximumSize()
                {
                    return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
                }
            } : new JPanel();
            if (layout.equals("horizontal")) node.content.setLayout(new BoxLayout(node.content, BoxLayout.X_AXIS));
            else if (layout.equals("flow")) node.content.setLayout(new FlowLayout(FlowLayout.LEFT));
            else node.content.setLayout(new BoxLayout(node.content, BoxLayout.Y_AXIS));
        }
        String groupTitle = section.get_data("title");
        boolean inTabs = parent != null && parent.content instanceof JTabbedPane;
        if (groupTitle.isEmpty() || inTabs)
        {
            node.component = node.content;
        }
        else
        {
            JPanel box = new JPanel(new BorderLayout());
            box.setBorder(BorderFactory.createEtchedBorder());
            JLabel label = new JLabel();
            box.add(label, BorderLayout.PAGE_START);
            box.add(node.content, BorderLayout.CENTER);
            node.component = box;
            node.title_label = label;
        }
        build_children(section, node);
        return node;
    }

    /** TEXT, BUTTON, EDIT, CHECK and RADIO widgets. */
    class widget extends sopc_node
    {
        widget(jptf_2 s)
        {
            String kind = s.get_name();
            String key = s.get_data("key");
            if (kind.equals("TEXT"))
            {
                component = new JLabel();
            }
            else if (kind.equals("BUTTON"))
            {
                JButton b = new JButton();
                b.addActionListener(e -> post_event(section.get_data("action")));
                component = b;
            }
            else if (kind.equals("EDIT"))
            {
                JTextField t = new JTextField(s.get_data("columns").isEmpty() ? 30 : Integer.parseInt(s.get_data("columns")));
                t.addActionListener(e -> commit_text(t));
                t.addFocusListener(new FocusAdapter()
                {
                    public void focusLost(FocusEvent e)
                    {
                        commit_text(t);
                    }
                });
                component = t;
            }
            else if (kind.equals("CHECK"))
            {
                JCheckBox c = new JCheckBox();
                c.addActionListener(e -> {
                    if (refreshing) return;
                    dataStore.set_data(key, c.isSelected());
                    post_event(section.get_data("action"));
                });
                component = c;
            }
            else
            {
                JRadioButton r = new JRadioButton();
                radioGroups.computeIfAbsent(key, k -> new ButtonGroup()).add(r);
                r.addActionListener(e -> {
                    if (refreshing || !r.isSelected()) return;
                    dataStore.set_data(key, section.get_data("value"));
                    post_event(section.get_data("action"));
                });
                component = r;
            }
        }

        private void commit_text(JTextField t)
        {
            String key = section.get_data("key");
            if (refreshing || t.getText().equals(dataStore.get_data(key))) return;
            dataStore.set_data(key, t.getText());
            post_event(section.get_data("action"));
        }

        void refresh()
        {
            String key = section.get_data("key");
            String text = expand(section.get_data("title"), this);
            if (component instanceof JLabel) ((JLabel) component).setText(text);
            if (component instanceof JButton)
            {
                JButton b = (JButton) component;
                b.setText(text);
                String action = section.get_data("action");
                b.setEnabled(!"0".equals(section.get_data("enable")) && !action.isEmpty()
                             && actionEnabled.getOrDefault(action, Boolean.TRUE));
            }
            if (component instanceof JTextField)
            {
                JTextField t = (JTextField) component;
                if (!t.isFocusOwner() && !t.getText().equals(dataStore.get_data(key))) t.setText(dataStore.get_data(key));
            }
            if (component instanceof JToggleButton)
            {
                JToggleButton c = (JToggleButton) component;
                c.setText(text);
                c.setSelected(c instanceof JRadioButton
                              ? dataStore.get_data(key).equals(section.get_data("value"))
                              : "1".equals(dataStore.get_data(key)));
            }
        }
    }

    private static final Pattern TEMPLATE = Pattern.compile("\\{\\{\\s*(.*?)\\s*\\}\\}");

    /** A title with {{ key }} and {{ $TYPE/key }} replaced from the data store. */
    String expand(String text, sopc_node node)
    {
        Matcher m = TEMPLATE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String key = m.group(1).replace("$TYPE", node.get_context_type());
            m.appendReplacement(sb, Matcher.quoteReplacement(dataStore.get_data(key)));
        }
        m.appendTail(sb);
        String result = sb.toString();
        return result.contains("<") && !result.startsWith("<html>") ? "<html>" + result : result;
    }

    /** Shows the data store's values in every widget. */
    public void refresh()
    {
        if (root == null) return;
        boolean was = refreshing;
        refreshing = true;
        try
        {
            refresh(root);
        }
        finally
        {
            refreshing = was;
        }
    }

    private void refresh(sopc_node node)
    {
        node.refresh();
        if (node.title_label != null) node.title_label.setText(expand(node.section.get_data("title"), node));
        for (sopc_node child : node.children) refresh(child);
    }

    // ---------------------------------------------------------------- ids, actions, messages

    public sopc_node get_section_by_id(String id)
    {
        return root == null ? null : find(root, id);
    }

    private sopc_node find(sopc_node node, String id)
    {
        if (node.section != null && id.equals(node.section.get_data("id"))) return node;
        for (sopc_node child : node.children)
        {
            sopc_node found = find(child, id);
            if (found != null) return found;
        }
        return null;
    }

    private void collect_plugins(sopc_node node, List<sopc_ui> list)
    {
        if (node instanceof sopc_ui) list.add((sopc_ui) node);
        for (sopc_node child : node.children) collect_plugins(child, list);
    }

    public void set_action_enable(String action, boolean enabled)
    {
        actionEnabled.put(action, enabled);
    }

    public void add_message(sopc_message message)
    {
        messages.add(message);
    }

    public List<sopc_message> get_messages()
    {
        return new ArrayList<sopc_message>(messages);
    }

    private void show_messages()
    {
        StringBuilder html = new StringBuilder("<html><body style='font-family:sans-serif;font-size:10px'>");
        for (sopc_message m : messages)
        {
            String color = m.get_type().equals("error") ? "#c00000" : m.get_type().equals("warning") ? "#a06000" : "#000000";
            html.append("<div><font color='").append(color).append("'><b>").append(m.get_type())
                .append(":</b></font> ").append(m.get_text()).append("</div>");
        }
        messagePane.setText(html.append("</body></html>").toString());
    }

    // ---------------------------------------------------------------- events

    /** Handles an event; subclasses add their own handling. */
    public void process_event(sopc_event event)
    {
    }

    /** Called once after each event has gone to the frame and its plug-ins. */
    protected void after_event(sopc_event event)
    {
    }

    public void post_event()
    {
        post_event("");
    }

    public void post_event(String action)
    {
        post_event(new sopc_event(action));
    }

    /**
     * Sends the event to the frame and then to every plug-in. An event posted from inside another
     * is handled at once; when the outermost one is done, the message list is remade by the
     * handlers, widgets show the data store, and the deferred events follow.
     */
    public void post_event(sopc_event event)
    {
        boolean outer = !dispatching;
        if (outer)
        {
            dispatching = true;
            messages.clear();
        }
        try
        {
            process_event(event);
            ArrayList<sopc_ui> plugins = new ArrayList<sopc_ui>();
            if (root != null) collect_plugins(root, plugins);
            for (sopc_ui ui : plugins) ui.process_event(event);
            if (outer) after_event(event);
        }
        finally
        {
            if (outer) dispatching = false;
        }
        if (outer)
        {
            refresh();
            show_messages();
            while (!deferred.isEmpty()) post_event(deferred.remove(0));
        }
    }

    /** Posts the event after the current one; from a thread other than the one that built the
     *  frame (a background reader), on the GUI thread. */
    public void post_event_deferred(String action)
    {
        if (dispatching)
        {
            deferred.add(action);
        }
        else if (sopc_ui.gui_enabled && Thread.currentThread() != owner)
        {
            SwingUtilities.invokeLater(() -> post_event(action));
        }
        else
        {
            post_event(action);
        }
    }
}
