/*
 * Drives the pin mapper in three ways. One is command words passed to the host's main, checked in
 * what it prints and in the system file it saves. Another is a second thread posting a command
 * while the netlist is still being read. The third is the window's tree table, edited on the Swing
 * event thread. Each test works on a fresh copy of the example system in a temporary folder, with
 * the library path property set to the example library, so saved assignments never touch the
 * examples. The window helpers share host, table and model; openWindow must fill these before
 * node, row or offered are called.
 */
package com.torrazo.pinassigner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.examples.JTreeTable.JTreeTable;
import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.NamedThing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sopc_builder.sopc_builder_2;
import sopc_ptf.sopc_system;
import sopc_wizard.sopc_event;
import sopc_wizard.sopc_message;
import sopc_wizard.sopc_ui;

/**
 * The pin mapper as the host runs it: created from the board class's bind UI, by its table and by
 * typed commands, on the example system and boards.
 */
public class PinMapperTest
{
    /**
     * Prefix of the LED module's out_port wiring for the led_board component in the system file;
     * tests append component_pin or pin_assignment to read one stored value.
     */
    static final String OUT_PORT = "MODULE led_pio/SLAVE s1/PORT_WIRING/PORT out_port/BOARD_COMPONENT led_board/";
    /**
     * The same prefix for the button module's single-bit in_port.
     */
    static final String IN_PORT = "MODULE button_pio/SLAVE s1/PORT_WIRING/PORT in_port/BOARD_COMPONENT led_board/";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The copy that run, saved and openWindow work on; copySystem makes a new one before every
     * test.
     */
    File system;

    @Before
    public void copySystem() throws Exception
    {
        // A system property stays set for later tests in the same JVM;
        // aBoardWithoutItsFpgaDeviceIsReported replaces it with its own folder listed first.
        System.setProperty("sopc.library.path", new File("examples/library").getAbsolutePath());
        system = new File(temp.getRoot(), "led_system.ptf");
        // Commands save into this copy, so the example file keeps its original assignments.
        Files.copy(new File("examples/system/led_system.ptf").toPath(), system.toPath());
    }

    @After
    public void restoreGui()
    {
        // The GUI flag is a shared static, so it is put back to true after every test whatever the
        // test or the host left in it.
        sopc_ui.gui_enabled = true;
    }

    /**
     * Calls main with the system path first and the words after it, so run("unassign_all_pins")
     * passes {path, "unassign_all_pins"}. It returns everything main printed to standard out.
     */
    String run(String... words) throws Exception
    {
        String[] args = new String[words.length + 1];
        args[0] = system.getPath();
        System.arraycopy(words, 0, args, 1, words.length);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before the string is taken.
        System.setOut(new PrintStream(printed, true));
        try
        {
            sopc_builder_2.main(args);
        }
        finally
        {
            // Restored in finally so standard out is back even when main throws.
            System.setOut(out);
        }
        return printed.toString();
    }

    /**
     * Rereads the file from disk, so asserts see only what the commands actually saved.
     */
    sopc_system saved() throws Exception
    {
        return sopc_system.read(system.getPath());
    }

    @Test
    public void commandsAssignPortsAndBussesAndReportProblems() throws Exception
    {
        // Five commands in one call: two valid ones, then a bad module path, an unknown device and
        // an unknown pin. Each bad one must print its own message without stopping the others.
        String printed = run("assign_pin", "path=button_pio/s1/in_port", "devicepin=SW1.1", "device=SW1",
                             "assign_pin", "path=led_pio/s1/out_port", "devicepin=U5.A[4..1]", "device=U5",
                             "assign_pin", "path=led_pio/s9/x", "devicepin=U5.A1",
                             "assign_pin", "path=led_pio/s1/out_port", "device=U7",
                             "assign_pin", "path=button_pio/s1/in_port", "devicepin=U5.Z9");
        // The range A[4..1] runs downward, so the highest bit out_port[3] gets A4 and out_port[0]
        // gets A1.
        assertTrue(printed, printed.contains("Set device pin for led_pio/s1/out_port/out_port[3] to U5.A4"));
        assertTrue(printed, printed.contains("Bad SOPC path : led_pio/s9/x"));
        assertTrue(printed, printed.contains("No such device U7"));
        assertTrue(printed, printed.contains("No pin named Z9 on U5"));
        sopc_system ptf = saved();
        assertEquals("SW1.1", ptf.get_data(IN_PORT + "component_pin"));
        assertEquals("20", ptf.get_data(IN_PORT + "pin_assignment"));
        // Stored as device.pinNumber in bit order, so out_port[0] through [3] become U5.1 to U5.4.
        // A1 is pin number 1 on U5.
        assertEquals("U5.1,U5.2,U5.3,U5.4", ptf.get_data(OUT_PORT + "component_pin"));
        // pin_assignment holds the FPGA pins that the device pins are wired to, in the same bit
        // order.
        assertEquals("10,11,12,13", ptf.get_data(OUT_PORT + "pin_assignment"));

        run("unassign_all_pins");
        // Unassigning empties each of the four bit entries but keeps the list, leaving three
        // commas. The single-bit port's entry becomes the empty string.
        assertEquals(",,,", saved().get_data(OUT_PORT + "component_pin"));
        assertEquals("", saved().get_data(IN_PORT + "pin_assignment"));

        run("auto_assign_pins");
        // After everything was cleared, automatic assignment puts the same four pins back on the
        // LED port.
        assertEquals("U5.1,U5.2,U5.3,U5.4", saved().get_data(OUT_PORT + "component_pin"));
    }

    @Test
    public void aCommandOnTheHostThreadWaitsForTheNetlistBeingRead() throws Exception
    {
        // Built without main so that open and post_event run on a thread the test controls.
        final sopc_builder_2 commandHost = new sopc_builder_2();
        Thread hostThread = new Thread(() -> {
            try
            {
                commandHost.open(system.getPath());
                commandHost.post_event(new sopc_event("assign_pin",
                    List.of("path=button_pio/s1/in_port", "devicepin=SW1.1", "device=SW1")));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        hostThread.setDaemon(true);
        // The reader makes no device while this is held, so the command comes while it reads.
        synchronized (NamedThing.class)
        {
            hostThread.start();
            // The half second gives the host thread time to open the file and post its command
            // while the lock is still held.
            Thread.sleep(500);
        }
        // The ten-second limit turns a host thread stuck waiting into a failed assert instead of a
        // hung test. Being a daemon, the thread cannot keep the JVM alive either.
        hostThread.join(10000);
        assertFalse("the host thread still waits", hostThread.isAlive());
        // Read from the host's in-memory system, since this host never saves through main.
        assertEquals("SW1.1", commandHost.m_ptf_system.get_data(IN_PORT + "component_pin"));
    }

    @Test
    public void iconsAreDrawnWhereTheyAreAsked()
    {
        for (SixteenBySixteenIcon icon : new SixteenBySixteenIcon[] {new SystemIcon(), new ModuleIcon(), new PortInputIcon(),
                 new PortOutputIcon(), new PortInOutIcon(), new BusInputIcon(), new BusOutputIcon(), new BusInOutIcon()})
        {
            // A new ARGB image is fully transparent (all zero), so only the icon's own drawing
            // makes a pixel non-zero.
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics g = image.getGraphics();
            // Painting at (16,16) on a 32 by 32 image leaves room to catch an icon that draws
            // outside its offset.
            icon.paintIcon(null, g, 16, 16);
            g.dispose();
            boolean inside = false;
            for (int x = 0; x < 32; x++)
                for (int y = 0; y < 32; y++)
                {
                    boolean painted = image.getRGB(x, y) != 0;
                    // A painted pixel above or left of (16,16) means the icon ignored the x and y
                    // it was given.
                    assertTrue(icon.getClass().getSimpleName() + " at " + x + "," + y, !painted || (x >= 16 && y >= 16));
                    inside |= painted;
                }
            // The icon must also paint at least one pixel inside its square.
            assertTrue(icon.getClass().getSimpleName(), inside);
        }
    }

    @Test
    public void aBoardWithoutItsFpgaDeviceIsReported() throws Exception
    {
        File library = temp.newFolder("library");
        File board = new File(library, "led_board");
        new File(board, "netlist").mkdirs();
        Files.copy(new File("examples/netlist/led_board.net").toPath(), new File(board, "netlist/led_board.net").toPath());
        String cls = Files.readString(new File("examples/library/led_board/class.ptf").toPath());
        // The private led_board class names U99 as its FPGA device, which the copied netlist does
        // not contain.
        Files.writeString(new File(board, "class.ptf").toPath(), cls.replace("fpga_component = \"U1\"", "fpga_component = \"U99\""));
        // Listed ahead of the example library; the expected message shows that the host then reads
        // this led_board.
        System.setProperty("sopc.library.path", library.getPath() + File.pathSeparator + new File("examples/library").getAbsolutePath());
        String printed = run("assign_pin", "path=button_pio/s1/in_port", "devicepin=SW1.1");
        assertTrue(printed, printed.contains("The FPGA device was not found in the netlist."));
    }

    // ---------------------------------------------------------------- the window

    sopc_builder_2 host;
    /**
     * Filled by openWindow from the host's root component.
     */
    JTreeTable table;
    PinAssignerTreeTableModel model;

    void onGui(Runnable r) throws Exception
    {
        // Runs on the event thread and blocks until done. An assertion error thrown inside comes
        // back wrapped and fails the test.
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits until the background reader's netlist (of the given file) is in the model. */
    void awaitNetlist(String file) throws Exception
    {
        // Polls up to 200 times with 20 ms sleeps, about four seconds in all. The empty runnable
        // lets queued events run before the model is checked, and endsWith lets callers give just
        // the file name.
        for (int i = 0; i < 200; i++)
        {
            onGui(() -> { });
            if (model.getNetlist().getFilename().endsWith(file)) return;
            Thread.sleep(20);
        }
        throw new AssertionError("netlist " + file + " not read");
    }

    static JTreeTable find(Component c)
    {
        // Depth-first search that returns the first JTreeTable found under c, or null if there is
        // none.
        if (c instanceof JTreeTable) return (JTreeTable) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (find(child) != null) return find(child);
        return null;
    }

    PANode node(String path)
    {
        // The path is relative to the root and uses slashes, as in "led_pio/s1/out_port".
        return ((PANode) model.getRoot()).getChildByPath(path);
    }

    int row(String path)
    {
        PANode node = node(path);
        // JTree gives -1 as the row of a node whose parents are collapsed, so the node is made
        // visible first.
        table.getTree().makeVisible(new javax.swing.tree.TreePath(node.getTreePath()));
        return table.getTree().getRowForPath(new javax.swing.tree.TreePath(node.getTreePath()));
    }

    List<String> offered(String path, int column)
    {
        int row = row(path);
        // A fresh editor for the cell shows which choices the table would offer there. Column 1
        // holds devices and column 2 pins.
        JComboBox combo = (JComboBox) new PinAssignerComboBoxEditor(model)
            .getTableCellEditorComponent(table, table.getValueAt(row, column), true, row, column);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < combo.getItemCount(); i++) items.add(combo.getItemAt(i).toString());
        return items;
    }

    String messages()
    {
        StringBuilder sb = new StringBuilder();
        // One message per line, so tests can search or match across all of them.
        for (sopc_message m : host.get_messages()) sb.append(m).append('\n');
        return sb.toString();
    }

    void openWindow() throws Exception
    {
        sopc_ui.gui_enabled = true;
        // Host creation, opening and the load event all run on the event thread, where the host
        // builds its Swing window.
        onGui(() -> {
            try
            {
                host = new sopc_builder_2();
                host.open(system.getPath());
                host.post_event("load");
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            table = find(host.get_root_component());
            // The model is taken from the tree inside the table, whose model is the pin assigner's
            // tree-table model.
            model = (PinAssignerTreeTableModel) table.getTree().getModel();
        });
        // Waits outside onGui so the event thread stays free to deliver the background reader's
        // result.
        awaitNetlist("led_board.net");
    }

    @Test
    public void theTableShowsTheSystemAndAssignsDevicesAndPins() throws Exception
    {
        openWindow();
        onGui(() -> {
            assertEquals("global_signals", node("global_signals").getName());
            assertEquals("reset_n", node("global_signals/reset_n").getName());
            assertEquals("clk", node("global_signals/clk").getName());
            // One child per bit of the four-bit out_port.
            assertEquals(4, node("led_pio/s1/out_port").getChildCount());
            assertTrue(table.getTree().getCellRenderer() instanceof PinAssignerCustomIconTreeCellRenderer);

            // Two fixed entries come first, then each netlist device as "name (type)".
            assertEquals(List.of("<html><i>Unassigned</i>", "<html><b>Assign in Quartus II Project</b>",
                                 "SW1 (PUSH_BUTTON)", "U5 (LED_BAR)"), offered("led_pio", 1));
            Device u5 = model.getNetlist().getDevice("U5");
            Device sw1 = model.getNetlist().getDevice("SW1");
            // Both modules selected: the device goes to each.
            int led = row("led_pio");
            // With both module rows selected, setting the device on one row assigns it to every
            // selected module.
            int button = row("button_pio");
            table.setRowSelectionInterval(led, led);
            table.addRowSelectionInterval(button, button);
            table.setValueAt(sw1, row("led_pio"), 1);
            assertEquals(sw1, node("button_pio").getDevice());
            assertEquals(sw1, node("led_pio").getDevice());
            // Cleared so that the next setValueAt changes only led_pio.
            table.clearSelection();

            // The pin map for LED_BAR and this class assigns the LED module's ports.
            table.setValueAt(u5, row("led_pio"), 1);
            // The pin column shows the whole port's range rather than a single pin.
            assertEquals("A[4..1]", table.getValueAt(row("led_pio/s1/out_port"), 2));
            assertEquals("U5.1,U5.2,U5.3,U5.4", host.m_ptf_system.get_data(OUT_PORT + "component_pin"));
            assertTrue(offered("button_pio/s1/in_port", 2).contains("1 (BUTTON_N)"));
            assertTrue(offered("led_pio/s1/out_port", 2).contains("A[4..1]"));
            // (?s) lets .* cross the newlines between the joined messages.
            assertTrue(messages(), messages().matches("(?s).*error: \\d of 7 pins are mapped.*"));
            assertTrue(messages(), messages().contains("Pin assignments for <b>uart</b> must be made"));

            // A1 already drives out_port[0], so giving it to in_port as well raises the shared-pin
            // message.
            table.setValueAt(model.getNetlist().getDevice("U5").getPinByName("A1"), row("button_pio/s1/in_port"), 2);
            assertTrue(messages(), messages().contains("Port <b>button_pio/s1/in_port</b> has a shared pin assignment"));

            // NO_ASSIGNMENT marks the module's ports as assigned elsewhere, and the system file
            // stores the marker string for them.
            table.setValueAt(PinAssignerComboBoxEditor.NO_ASSIGNMENT, row("button_pio"), 1);
            assertTrue(node("button_pio/s1/in_port").isPinAssignedInQuartus());
            assertEquals("use_quartus_pin_assignment", host.m_ptf_system.get_data(IN_PORT + "component_pin"));
        });
    }

    @Test
    public void anotherBoardClassReadsThatBoardsNetlist() throws Exception
    {
        openWindow();
        onGui(() -> {
            // Assigned on led_board first, so the test can check that nothing is carried to the
            // other board.
            table.setValueAt(model.getNetlist().getDevice("U5"), row("led_pio"), 1);
            host.get_data_store().set_data("board_class", "pads_board");
            // Changing the board class makes the host read the other board's netlist in the
            // background, hence the wait for the pads file.
            host.post_event("change");
        });
        awaitNetlist("led_board.pads");
        onGui(() -> {
            assertEquals("pads_board", host.m_ptf_system.get_board_component());
            // led_board's assignments are not carried onto the other board
            assertFalse(node("led_pio/s1/out_port/out_port[0]").isAssigned());
        });
    }
}
