/*
 * Starts the real board editor frame through the app's setUpFrame, either empty or opening a saved
 * class file. It is worked as a user would: by setting data store values and posting events, and
 * by editing the Swing tables directly, then the tables, document and netlist are read back. The
 * Frame subclass records its message boxes instead of showing them. Tests that need answers from
 * other dialogs replace the static presenter, which is restored after each test. Saving writes
 * class.ptf into a temporary folder and reads it back with the validating reader. Most tests begin
 * with the example netlist loaded.
 */
package com.torrazo.sopceditor.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrazo.sopceditor.app.CBGvGenericTable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import jptf.jptf_2;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sopc_wizard.sopc_message;
import sopc_wizard.sopc_ui_combo;
import sopc_wizard.sopc_wizard_2;

/**
 * The board editor's jobs, run through the window's widgets and events as a user would; the
 * frame's own dialogs answer from the test.
 */
public class BoardEditorTest
{
    /**
     * Absolute, so it stays valid whichever folder the component is saved to.
     */
    static final String WIRELIST = new File("examples/netlist/led_board.net").getAbsolutePath();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The real frame, with its message boxes answered here. */
    static class Frame extends BoardEditorFrame
    {
        /**
         * Returned by every yes/no dialog; true unless a test changes it.
         */
        boolean answer = true;
        /**
         * Dialog titles and texts in the order shown. Tests read the first entry for the group
         * message and the last one for the preview.
         */
        List<String> shown = new ArrayList<String>();

        public boolean yesNoDialog(String title, String text)
        {
            shown.add(title);
            return answer;
        }

        public void messageDialog(String title, String text)
        {
            shown.add(title + ": " + text);
        }

        /**
         * Only the text is kept, so the preview's lines can be searched directly.
         */
        public void scrollableMessageDialog(String title, String text)
        {
            shown.add(text);
        }
    }

    Frame frame;

    Frame start(String... args) throws Exception
    {
        frame = new Frame();
        // With no args a new component is started; with a class file path that component is
        // opened.
        new BoardEditorGuinevereApp().setUpFrame(frame, args);
        return frame;
    }

    /**
     * The presenter is a static field, so its value is saved when the class loads and put back
     * after each test.
     */
    static final sopc_wizard_2.dialog_presenter SWING_DIALOGS = sopc_wizard_2.presenter;

    @After
    public void restoreDialogs()
    {
        sopc_wizard_2.presenter = SWING_DIALOGS;
    }

    void set(String key, String value)
    {
        // Storing a value and then posting an event makes the frame react as if the widget had
        // changed.
        frame.getDataStore().set_data(key, value);
        frame.post_event();
    }

    CBGvGenericTable table(String id)
    {
        return frame.getGvTable(id);
    }

    /** The Swing table a user clicks and types in. */
    javax.swing.JTable jtable(String id)
    {
        // The generic table's component is a scroll pane, and the editable JTable is its
        // viewport's view.
        return (javax.swing.JTable) ((javax.swing.JScrollPane) table(id).get_component()).getViewport().getView();
    }

    List<String> column(String id, String key)
    {
        List<String> values = new ArrayList<String>();
        CBGvGenericTable t = table(id);
        // Rows are read with getRow in this helper, while row searches getViewRow; the index row
        // returns is the one edit and select pass to the Swing table.
        for (int i = 0; i < t.getRowCount(); i++) values.add(t.getRow(i).get_data(key));
        return values;
    }

    int row(String id, String key, String value)
    {
        CBGvGenericTable t = table(id);
        for (int i = 0; i < t.getRowCount(); i++) if (t.getViewRow(i).get_data(key).equals(value)) return i;
        // Failing here names the missing value instead of passing -1 on to the Swing table.
        throw new AssertionError(value + " not in " + id);
    }

    void select(String id, int... rows)
    {
        // Clearing first makes the selection exactly the given rows.
        jtable(id).clearSelection();
        for (int r : rows) jtable(id).addRowSelectionInterval(r, r);
    }

    void edit(String id, int viewRow, int column, Object value)
    {
        jtable(id).setValueAt(value, viewRow, column);
    }

    String messages()
    {
        StringBuilder sb = new StringBuilder();
        for (sopc_message m : frame.get_messages()) sb.append(m.get_type()).append(": ").append(m.get_text()).append('\n');
        return sb.toString();
    }

    jptf_2 save(String folderName) throws Exception
    {
        // The component folder must be set before cbSave, since saving writes class.ptf there.
        File folder = new File(temp.getRoot(), folderName);
        set("componentFolder", folder.getPath());
        frame.post_event("cbSave");
        // Returns the CLASS section of the file just written, read back with the validating
        // reader.
        return jptf_2.new_jptf_from_file_validated(new File(folder, "class.ptf").getPath()).get_child_by_path("CLASS");
    }

    Frame startWithNetlist() throws Exception
    {
        start();
        set("netlistFile", WIRELIST);
        return frame;
    }

    @Test
    public void newComponentHasTheDefaults() throws Exception
    {
        start();
        BoardEditorDocument doc = frame.getDocument();
        // A new component starts with defaults: nets starting with VCC or GND ignored, devices
        // named C plus digits ignored, and an Rnnn connection type for R plus digits.
        assertEquals("(VCC|GND).*", doc.getValue("CLASS/NETLIST/NETLIST_INFO/IGNORE/net"));
        assertEquals("C[0-9]+", doc.getValue("CLASS/NETLIST/NETLIST_INFO/IGNORE/device"));
        assertEquals("R[0-9]+", doc.getValue("CLASS/NETLIST/NETLIST_INFO/PIN_CONNECTION_TYPE Rnnn/ids"));
        assertEquals("CYCLONE", frame.getDataStore().get_data("deviceFamily"));
        // Without a netlist the editor lists this message at once.
        assertTrue(messages(), messages().contains("The board netlist file is not specified."));
    }

    @Test
    public void choosingTheNetlistFillsNetsDevicesAndTheFpgaChoice() throws Exception
    {
        startWithNetlist();
        assertTrue(column("net_table", "name").containsAll(List.of("LED0", "LED0_R", "BUTTON_N", "CLK")));
        // VCC matches the default ignore pattern, so its hide column is "1".
        assertEquals("1", table("net_table").getRow(column("net_table", "name").indexOf("VCC")).get_data("hide"));
        // By default the device list leaves out U1, R1 and C1; they show only once showDevices is
        // "all".
        assertEquals(List.of("SW1", "U5"), column("device_table", "name"));
        assertEquals("A1", frame.getNetlist().getDevice("U5").getPinByNumber("1").getName());
        JComboBox combo = (JComboBox) frame.get_section_by_id("fpga_device").get_component();
        assertEquals(1, combo.getItemCount());
        // The single FPGA choice shows the device name with its part in parentheses.
        assertEquals("U1 (EP1C6Q240C8)", combo.getItemAt(0).toString());
        assertEquals("U1", frame.getDocument().getFpgaDeviceName());
        assertEquals("CYCLONE", frame.getDocument().getFpgaDeviceFamily());

        File broken = temp.newFile("broken.pads");
        Files.writeString(broken.toPath(), "!PADS-X\n*PART*\nU1 QFP\nU2 SO8\n*NET*\n*SIGNAL* A\nU1.1 U2.\nU1.2 U1.3 U1.4 U2.1\n*END*\n");
        set("netlistFile", broken.getPath());
        assertTrue(messages(), messages().contains("Problem in netlist file: 7: trouble parsing U2."));
        // No EP device: the devices with four or more pins are offered.
        assertEquals("U1", combo.getItemAt(0).toString());
    }

    @Test
    public void netsAndDevicesCanBeHiddenAndDescribed() throws Exception
    {
        startWithNetlist();
        set("showHiddenNets", "0");
        // Column 1 is the hide box: ticking it marks the net ignored in the netlist.
        edit("net_table", row("net_table", "name", "CLK"), 1, Boolean.TRUE);
        assertFalse(column("net_table", "name").contains("CLK"));
        assertTrue(frame.getNetlist().getNet("CLK").isIgnored());
        frame.getDataStore().set_data("showHiddenNets", "1");
        frame.post_event("cbUpdateNets");
        assertTrue(column("net_table", "name").contains("CLK"));

        frame.getDataStore().set_data("showDevices", "all");
        frame.post_event("cbUpdateDevices");
        assertTrue(column("device_table", "name").containsAll(List.of("U1", "R1", "C1")));
        set("showDevices", "connected");
        frame.post_event("cbUpdateDevices");
        // Column 4 hides a device. Once SW1 is hidden only U5 is left, so row 0 below is U5, and
        // column 3 holds its description.
        edit("device_table", row("device_table", "name", "SW1"), 4, Boolean.TRUE);
        assertEquals(List.of("U5"), column("device_table", "name"));
        edit("device_table", 0, 3, "Red LEDs");
        assertEquals("Red LEDs", frame.getDocument().getDeviceDescription("U5"));

        frame.post_event("cbPinMapperPreview");
        // The preview goes to the scrollable dialog, which records only its text, as the last
        // entry.
        String preview = frame.shown.get(frame.shown.size() - 1);
        assertTrue(preview, preview.contains("U5 (device of type LED_BAR), description \"Red LEDs\", has 4 visible pins"));
        assertTrue(preview, preview.contains("A1 (net LED0_R)"));
    }

    @Test
    public void selectedDevicesAreGroupedRenamedAndRemoved() throws Exception
    {
        startWithNetlist();
        // Rows 0 and 1 are SW1 and U5; the group is named by joining them with a dash, and its pin
        // table id carries that name.
        select("device_table", 0, 1);
        frame.post_event("cbGroupDevices");
        assertTrue(frame.shown.toString(), frame.shown.get(0).startsWith("Group SW1-U5 Added"));
        CBGvGenericTable pins = table("device_group_table_SW1-U5");
        // The group's pin table lists every original pin as device.pin.
        assertEquals(List.of("SW1.1", "U5.A1", "U5.A2", "U5.A3", "U5.A4"), column("device_group_table_SW1-U5", "original_pin_name"));

        edit("device_group_table_SW1-U5", 0, 1, "button");
        assertEquals("button", frame.getNetlist().getDevice("SW1-U5").getMappedPin("SW1.1").getName());
        // Giving U5.A1 the name SW1.1 already has raises the duplicate-name error; the blank name
        // for U5.A2 raises the must-specify error.
        edit("device_group_table_SW1-U5", 1, 1, "button");
        edit("device_group_table_SW1-U5", 2, 1, " ");
        assertTrue(messages(), messages().contains("must only have one pin \"<b>button"));
        assertTrue(messages(), messages().contains("pin <b>\"U5.A2\"</b> must specify a new name"));
        assertEquals(2, pins.getRowCount() - 3);

        // The event's suffix after the dot names the group. Removing it clears it from the netlist
        // and the document and brings its devices back into the list.
        frame.post_event("cbRemoveDeviceGroup.SW1-U5");
        assertNull(frame.getNetlist().getDevice("SW1-U5"));
        assertEquals("", frame.getDocument().getValue("CLASS/NETLIST/NETLIST_INFO/DEVICE_GROUP SW1-U5/name"));
        assertEquals(List.of("SW1", "U5"), column("device_table", "name"));
    }

    @Test
    public void passThroughsAreMadePairedAndRemoved() throws Exception
    {
        startWithNetlist();
        frame.getDataStore().set_data("showDevices", "all");
        frame.post_event("cbUpdateDevices");
        select("device_table", row("device_table", "name", "SW1"));
        // Answers the connection type dialog by choosing "name" and OK; the type made from SW1 is
        // named SWn and matches SW followed by digits.
        sopc_wizard_2.presenter = dialog -> {
            dialog.get_data_store().set_data("connectionType", "name");
            return sopc_wizard_2.DIALOG_OK;
        };
        frame.post_event("cbNewPinConnectionType");
        assertEquals("SW[0-9]+", frame.getDocument().getValue("CLASS/NETLIST/NETLIST_INFO/PIN_CONNECTION_TYPE SWn/ids"));
        // A new type starts with one row for each of SW1's four pins.
        assertEquals(List.of("1", "2", "3", "4"), column("pin_connection_table_SWn", "pin1"));
        assertEquals("SWn", table("device_table").getViewRow(row("device_table", "name", "SW1")).get_data("connection_type"));

        // Pairing pin 1 with pin 3 stores one CONNECT entry with pin1 = 1 and removes pin 3's own
        // row, leaving 1, 2 and 4.
        edit("pin_connection_table_SWn", 0, 1, "3");
        assertEquals("3", frame.getNetlist().getPinConnectionType("SWn").getConnectedPinName("1"));
        assertEquals("1", frame.getDocument().getValue("CLASS/NETLIST/NETLIST_INFO/PIN_CONNECTION_TYPE SWn/CONNECT/pin1"));
        assertEquals(List.of("1", "2", "4"), column("pin_connection_table_SWn", "pin1"));

        // Removing the type also drops its document section and its table.
        frame.post_event("cbRemovePinConnectionType.SWn");
        assertNull(frame.getDocument().getSection("CLASS/NETLIST/NETLIST_INFO").getNode("PIN_CONNECTION_TYPE SWn"));
        assertNull(table("pin_connection_table_SWn"));
    }

    /** The choices a table column's combo box offers. */
    List<String> choices(String id, int column)
    {
        // The column's editor is a DefaultCellEditor around a combo box, whose items are the
        // offered choices.
        JComboBox combo = (JComboBox) ((javax.swing.DefaultCellEditor) jtable(id)
            .getColumnModel().getColumn(column).getCellEditor()).getComponent();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < combo.getItemCount(); i++) items.add(combo.getItemAt(i).toString());
        return items;
    }

    @Test
    public void flashMemoriesAndHardwareImagesAreEditedAndChecked() throws Exception
    {
        startWithNetlist();
        // A new flash memory takes SW1, and the hardware image device column offers only flash
        // memory devices.
        frame.post_event("cbNewFlashMemory");
        assertEquals(List.of("SW1 (PUSH_BUTTON)"), choices("hardware_image_list", 1));
        frame.post_event("cbNewFlashMemory");
        assertEquals(List.of("SW1 (PUSH_BUTTON)", "SW1 (PUSH_BUTTON)"), column("flash_memory_list", "device"));
        // Two flash memories on one device raise the used-once message.
        assertTrue(messages(), messages().contains("The flash memory device 'SW1 (PUSH_BUTTON)' can only be used once."));
        edit("flash_memory_list", 1, 0, "U5 (LED_BAR)");
        // Moving the second flash memory to U5 adds U5 to the image device choices.
        assertEquals(List.of("SW1 (PUSH_BUTTON)", "U5 (LED_BAR)"), choices("hardware_image_list", 1));
        edit("flash_memory_list", 1, 1, "EPCS Serial Flash Memory");
        assertEquals("SW1,U5", frame.getDocument().getValue("CLASS/BOARD_DEFAULTS/reference_designators"));
        // The board-wide list holds both devices, while choosing EPCS adds U5 to that controller's
        // own list.
        assertEquals("U5", frame.getDocument().getValue("CLASS/BOARD_DEFAULTS/altera_avalon_epcs_flash_controller/reference_designators"));
        edit("flash_memory_list", 1, 0, "");
        // Emptying a flash memory's device raises the no-device message, and that flash memory no
        // longer appears in the image choices.
        assertTrue(messages(), messages().contains("A flash memory has no specified device."));

        frame.post_event("cbNewHardwareImage");
        frame.post_event("cbNewHardwareImage");
        assertEquals(List.of("SW1 (PUSH_BUTTON)"), choices("hardware_image_list", 1));
        // Both new images get the default name, so the used-once message appears until one is
        // renamed.
        assertTrue(messages(), messages().contains("The Hardware Image name 'new_hardware_image' can only be used once."));
        edit("hardware_image_list", 1, 0, "user_image");
        edit("hardware_image_list", 1, 2, "0x100000");
        // The offset typed in column 2 is stored exactly as given.
        assertEquals("0x100000", frame.getDocument().getHardwareImages()[1].getValue("offset"));
        select("hardware_image_list", 0);
        frame.post_event("cbRemoveHardwareImage");
        assertEquals(List.of("user_image"), column("hardware_image_list", "name"));
        select("flash_memory_list", 1);
        frame.post_event("cbRemoveFlashMemory");
        // Removing the second flash memory leaves SW1 as the only reference.
        assertArrayEquals(new String[] {"SW1"}, frame.getDocument().getFlashMemoryReferenceDesignators());
    }

    @Test
    public void pinMapsTieModulePortsToDevicePins() throws Exception
    {
        // Module classes for the pin map dialog come from this library.
        System.setProperty("sopc.library.path", new File("examples/library").getAbsolutePath());
        startWithNetlist();
        select("device_table", row("device_table", "name", "U5"));
        List<String> offered = new ArrayList<String>();
        sopc_wizard_2.presenter = dialog -> {
            // Records every module type the new pin map dialog offers, then answers OK.
            JComboBox classes = ((sopc_ui_combo) dialog.get_section_by_id("module_type")).get_component() instanceof JComboBox
                ? (JComboBox) dialog.get_section_by_id("module_type").get_component() : null;
            for (int i = 0; i < classes.getItemCount(); i++) offered.add(classes.getItemAt(i).toString());
            return sopc_wizard_2.DIALOG_OK;
        };
        frame.post_event("cbNewPinMap");
        assertEquals(List.of("Parallel I/O"), offered);
        String id = "pin_map_table_LED_BAR_altera_avalon_pio";
        // Ports are listed from bit 3 down to 0, so view row 3 is out_port[0] and row 2 is
        // out_port[1].
        assertEquals(List.of("s1/out_port[3]", "s1/out_port[2]", "s1/out_port[1]", "s1/out_port[0]"), column(id, "component_port"));
        edit(id, 3, 1, "A1");
        edit(id, 2, 1, "A1");
        assertEquals("A1", frame.getDocument().getValue("CLASS/NETLIST/NETLIST_INFO/AUTOMAP LED_BAR_altera_avalon_pio/MAP/pin"));
        // A1 is now mapped to both bits, which the conflict message reports; the document's MAP
        // entry still reads A1.
        assertTrue(messages(), messages().contains("pin A1 is mapped to both s1/out_port[0] and s1/out_port[1]"));
        // The first choice is the no-connection entry; choosing it removes out_port[1] from the
        // map and from the saved file.
        String noConnection = choices(id, 1).get(0);
        assertTrue(noConnection, noConnection.contains("No Connection"));
        edit(id, 2, 1, noConnection);
        assertEquals(List.of("s1/out_port[0]"), List.of(frame.getNetlist().getModulePinMaps()[0].getMappedPortPaths()));
        assertNull(save("pin_map").find_section_by_assignment("path", "s1/out_port[1]"));

        frame.post_event("cbRemovePinMap.LED_BAR_altera_avalon_pio");
        assertEquals(0, frame.getNetlist().getModulePinMaps().length);
        assertNull(table(id));
    }

    @Test
    public void systemFileAndFpgaPinLoopsAreChecked() throws Exception
    {
        startWithNetlist();
        set("initialSystemPtf", new File(temp.getRoot(), "missing.ptf").getPath());
        // A template system path that does not exist is reported.
        assertTrue(messages(), messages().contains("The template system does not exist."));
        set("initialSystemPtf", WIRELIST);
        // An existing file whose name does not end in ptf is reported for that instead.
        assertTrue(messages(), messages().contains("The template system name must end in ptf."));
        // No pass through joins FPGA pins yet, so no loop is reported.
        assertFalse(messages(), messages().contains("FPGA pins can be reached"));

        // A pass through on the LED bar joins two of its pins, and so two FPGA pins.
        frame.getNetlist().getDevice("U5").setPinConnectionType(frame.getNetlist().getPinConnectionType("Rnnn"));
        frame.getNetlist().getPinConnectionType("Rnnn").addPinConnection("A1", "A2");
        frame.deviceConnectionsChanged();
        // A1 and A2 are wired to FPGA pins 10 and 11, so joining them lets each pin reach the
        // other.
        assertTrue(messages(), messages().contains("FPGA pins can be reached from one another: 10 (IO10) on net LED0, 11 (IO11) on net LED1"));
    }

    @Test
    public void savedComponentHoldsEveryEditAndOpensAgain() throws Exception
    {
        startWithNetlist();
        File system = temp.newFile("initial.ptf");
        // The smallest system file content, written only so there is a template to copy.
        Files.writeString(system.toPath(), "SYSTEM s { }\n");
        set("initialSystemPtf", system.getPath());
        // Row 1 of the device table is U5.
        edit("device_table", 1, 3, "Red LEDs");
        frame.post_event("cbNewFlashMemory");
        frame.post_event("cbNewHardwareImage");
        select("device_table", 0, 1);
        frame.post_event("cbGroupDevices");

        // Saving copies the netlist and the template system into subfolders and stores them by
        // relative paths.
        jptf_2 cls = save("led_board");
        assertEquals("led_board", cls.get_data());
        assertEquals("board", cls.get_data("type"));
        assertEquals("com.torrazo.pinassigner.ui.SopcPinAssigner", cls.get_data("USER_INTERFACE/WIZARD_UI bind/PINASSIGNER/java"));
        assertEquals("netlist/led_board.net", cls.get_data("NETLIST/netlist_file"));
        assertEquals("system/initial.ptf", cls.get_data("BOARD_DEFAULTS/initial_system_file"));
        assertTrue(new File(temp.getRoot(), "led_board/netlist/led_board.net").isFile());
        assertTrue(new File(temp.getRoot(), "led_board/system/initial.ptf").isFile());
        assertEquals("U1", cls.get_data("NETLIST/fpga_component"));
        assertEquals("Red LEDs", cls.get_data("NETLIST/NETLIST_INFO/DEVICE_DESCRIPTIONS/DEVICE U5/description"));
        assertEquals("SW1,U5", cls.get_data("NETLIST/NETLIST_INFO/DEVICE_GROUP SW1-U5/devices"));
        // A new flash memory with no type chosen is saved under the default flash controller's
        // section.
        assertEquals("SW1", cls.get_data("BOARD_DEFAULTS/altera_avalon_cfi_flash/reference_designators"));
        assertEquals("SW1", cls.get_data("BOARD_DEFAULTS/CONFIGURATION new_hardware_image/reference_designator"));

        // Reopens the saved class file in a fresh frame and checks that every edit is back.
        start(new File(temp.getRoot(), "led_board/class.ptf").getPath());
        assertEquals("netlist/led_board.net", frame.getDataStore().get_data("netlistFile"));
        // The group is listed in place of SW1 and U5.
        assertEquals(List.of("SW1-U5"), column("device_table", "name"));
        assertEquals("Red LEDs", frame.getNetlist().getDevice("U5").getDescription());
        assertEquals(List.of("new_hardware_image"), column("hardware_image_list", "name"));
        // The relative netlist path resolves against the class folder, so no netlist message
        // appears.
        assertFalse(messages(), messages().contains("netlist file"));
    }
}
