// Host stand-in: the system-builder host's system window, reduced to the part that hosts the pin
// mapper. Not the host's code; a plain replacement written from the project's calls.
//
//   java sopc_builder.sopc_builder_2 <system.ptf>                      shows the pin mapper
//   java sopc_builder.sopc_builder_2 <system.ptf> <command> [k=v ...]  runs typed commands
//
// The component library is read from the folders in -Dsopc.library.path. The system's board class
// (WIZARD_SCRIPT_ARGUMENTS/board_class) is found there, its USER_INTERFACE/WIZARD_UI bind is built
// (which creates the pin mapper plug-in from its java name), and after commands the system PTF is
// written back.
package sopc_builder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import jptf.jptf_2;

import misc.Jptfesque;

import sopc_library.sopc_class;

import sopc_ptf.sopc_system;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_message;
import sopc_wizard.sopc_ui;
import sopc_wizard.sopc_wizard_2;

public class sopc_builder_2 extends sopc_wizard_2
{
    public sopc_system m_ptf_system;
    private String systemFile;

    public static void main(String[] args) throws Exception
    {
        if (args.length == 0)
        {
            System.err.println("usage: sopc_builder_2 <system.ptf> [command [key=value ...] ...]");
            System.exit(2);
        }
        List<sopc_event> commands = parseCommands(args);
        final sopc_builder_2 host = new sopc_builder_2();
        if (!commands.isEmpty())
        {
            sopc_ui.gui_enabled = false;
            System.setProperty("java.awt.headless", "true");
            host.open(args[0]);
            for (sopc_event command : commands) host.post_event(command);
            host.save();
            return;
        }
        SwingUtilities.invokeLater(() -> {
            try
            {
                host.open(args[0]);
                host.post_event("load");
                host.show_window();
            }
            catch (IOException e)
            {
                System.err.println(e.getMessage());
                System.exit(1);
            }
        });
    }

    /** A word starts a command; the key=value words after it are its arguments. */
    static List<sopc_event> parseCommands(String[] args)
    {
        ArrayList<sopc_event> commands = new ArrayList<sopc_event>();
        int i = 1;
        while (i < args.length)
        {
            String name = args[i++];
            ArrayList<String> commandArgs = new ArrayList<String>();
            while (i < args.length && args[i].contains("=")) commandArgs.add(args[i++]);
            commands.add(new sopc_event(name, commandArgs));
        }
        return commands;
    }

    /** Reads the system PTF and builds the window: board class choice, then the board's bind UI. */
    public void open(String filename) throws IOException
    {
        systemFile = filename;
        m_ptf_system = sopc_system.read(filename);
        Jptfesque ui = new Jptfesque();
        ui.set_name("WIZARD_UI");
        ui.set_data("host");
        ui.set_is_section(true);
        ui.appendAssignment("title", "System " + m_ptf_system.get_data() + " (" + filename + ")");
        ui.beginSection("GROUP");
        ui.appendAssignment("layout", "flow");
        ui.beginSection("TEXT");
        ui.appendAssignment("title", "Target board:");
        ui.endSection();
        ui.beginSection("COMBO");
        ui.appendAssignment("key", "board_class");
        ui.appendAssignment("action", "change");
        for (int i = 0; i < sopc_class.get_class_count(); i++)
        {
            sopc_class c = sopc_class.get_class(i);
            if (!"board".equals(c.get_ptf().get_data("type"))) continue;
            ui.beginSection("ITEM");
            ui.appendAssignment("title", c.get_desc());
            ui.appendAssignment("value", c.get_name());
            ui.endSection();
        }
        ui.endSection();
        ui.beginSection("BUTTON");
        ui.appendAssignment("title", "Save system");
        ui.appendAssignment("action", "save");
        ui.endSection();
        ui.endSection();
        dataStore.set_data("board_class", m_ptf_system.get_board_component());
        sopc_class board = sopc_class.get_class_by_name(m_ptf_system.get_board_component());
        jptf_2 bind = board == null ? null : board.get_ptf().get_section_by_path("USER_INTERFACE/WIZARD_UI bind");
        if (bind != null) bind.copy_ptf(ui);
        else System.err.println("The board class '" + m_ptf_system.get_board_component() + "' has no pin mapper.");
        build_ui(ui);
    }

    public void save() throws IOException
    {
        m_ptf_system.get_parent().write_to_file(systemFile);
    }

    public void process_event(sopc_event event)
    {
        if ("change".equals(event.get_action()))
        {
            String boardClass = dataStore.get_data("board_class");
            if (!boardClass.equals(m_ptf_system.get_board_component()))
                m_ptf_system.set_data("WIZARD_SCRIPT_ARGUMENTS/board_class", boardClass);
        }
        else if ("save".equals(event.get_action()))
        {
            try
            {
                save();
                add_message(new sopc_message(null, "message", "Saved " + systemFile));
            }
            catch (IOException e)
            {
                add_message(new sopc_message(null, "error", "Cannot save " + systemFile + ": " + e.getMessage()));
            }
        }
    }

    /** Plug-ins remake their messages on "update", which follows every other event. */
    protected void after_event(sopc_event event)
    {
        String action = event.get_action();
        if (sopc_ui.gui_enabled && !action.equals("update") && !action.equals("") && !action.equals("save"))
            post_event_deferred("update");
    }
}
