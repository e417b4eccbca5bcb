/*
 * Tests reading PADS and wire-list netlists from the example files, applying NETLIST_INFO rules
 * (ignore patterns, pass-through pin connection types, device groups and automaps) and finding
 * connected pins. names sorts its result, so the assertions do not depend on the order the netlist
 * returns things in. readWithInfo reads a file with U1 as the second argument and then adds a
 * NETLIST_INFO section parsed from a string.
 */
package com.torrazo.pinassigner.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jptf.jptf_2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.torrazo.pinassigner.util.NamedObjectUtils;

public class NetlistTest
{
    static final String WIRELIST = "examples/netlist/led_board.net";
    static final String PADS = "examples/netlist/led_board.pads";
    /**
     * An IGNORE section for the VCC and GND nets, spliced into several NETLIST_INFO strings.
     */
    static final String NO_POWER = "IGNORE { net = \"(VCC|GND)\"; }";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static String[] names(NamedThing[] things)
    {
        String[] names = NamedObjectUtils.getNames(things);
        Arrays.sort(names);
        return names;
    }

    static Netlist readWithInfo(String file, String info) throws Exception
    {
        Netlist netlist = Netlist.readNetlist(file, "U1");
        // The NETLIST_INFO section itself is passed, not the root of the parse.
        netlist.addNetlistInfo(jptf_2.parse(info, null).get_child_by_path("NETLIST_INFO"));
        return netlist;
    }

    @Test
    public void readsPadsDevicesNetsAndPins()
    {
        Netlist netlist = Netlist.readNetlist(PADS, "U1");
        assertFalse(Arrays.toString(netlist.getErrors()), netlist.hasErrors());
        // The PADS example is expected to give six devices and seven nets; pins are named by their
        // numbers, so LED0's pins read "1" and "10".
        assertArrayEquals(new String[] {"C1", "R1", "R2", "SW1", "U1", "U5"}, names(netlist.getDevices()));
        assertEquals(7, netlist.getNets().length);
        assertEquals("QFP240", netlist.getDevice("U1").getFootprint());
        Pin pin = netlist.getDevice("U1").getPinByNumber("10");
        assertEquals("LED0", pin.getNet().getName());
        assertArrayEquals(new String[] {"1", "10"}, names(netlist.getNet("LED0").getPins()));
    }

    @Test
    public void readsWireListDevicesNetsAndPins()
    {
        // The wire list is expected to give eight devices with kinds read from the file, pins with
        // both a name and a number, and U1 as the FPGA device.
        Netlist netlist = Netlist.readNetlist(WIRELIST, "U1");
        assertFalse(Arrays.toString(netlist.getErrors()), netlist.hasErrors());
        assertEquals(8, netlist.getDevices().length);
        assertEquals("EP1C6Q240C8", netlist.getDevice("U1").getKind());
        assertEquals("PUSH_BUTTON", netlist.getDevice("SW1").getKind());
        Pin pin = netlist.getDevice("U5").getPinByName("A1");
        assertEquals("1", pin.getNumber());
        assertEquals("LED0_R", pin.getNet().getName());
        assertEquals(netlist.getDevice("U1"), netlist.getFpgaDevice());
    }

    @Test
    public void wireListDescriptionsAreTakenAsPlainText() throws Exception
    {
        File wires = temp.newFile("paren.net");
        // "LED_BAR     " and "LED (RED    " are both twelve characters long, so the column layout
        // stays the same; the expected kind "LED_(RED" shows the space turned into an underscore
        // and the parenthesis kept.
        Files.writeString(wires.toPath(), Files.readString(new File(WIRELIST).toPath()).replace("LED_BAR     ", "LED (RED    "));
        Netlist netlist = Netlist.readNetlist(wires.getPath(), "U1");
        assertFalse(Arrays.toString(netlist.getErrors()), netlist.hasErrors());
        assertEquals("LED_(RED", netlist.getDevice("U5").getKind());
    }

    @Test
    public void reportsBrokenLinesUnknownFormatsAndMissingFiles() throws Exception
    {
        File broken = temp.newFile("broken.pads");
        // ".2" names a pin with no device in front of it, so exactly one error is expected, while
        // U1 from the same line is still read.
        Files.writeString(broken.toPath(), "!PADS-X\n*NET*\n*SIGNAL* N1\nU1.1 .2\n*END*\n");
        Netlist netlist = Netlist.readNetlist(broken.getPath(), "");
        assertEquals(1, netlist.getErrors().length);
        assertTrue(netlist.getErrors()[0], netlist.getErrors()[0].contains("trouble parsing .2"));
        assertNotNull(netlist.getDevice("U1"));

        File other = temp.newFile("other.txt");
        Files.writeString(other.toPath(), "just text\n");
        // A file that no reader accepts and a file that does not exist both give errors, and the
        // missing file gives no devices.
        assertTrue(Netlist.readNetlist(other.getPath(), "").getErrors()[0].contains("not an appropriate netlist reader"));
        Netlist missing = Netlist.readNetlist(new File(temp.getRoot(), "none.net").getPath(), "U1");
        assertTrue(missing.hasErrors());
        assertEquals(0, missing.getDevices().length);
    }

    @Test
    public void passThroughsLeadToTheDevicesBeyondThem() throws Exception
    {
        Netlist plain = Netlist.readNetlist(WIRELIST, "U1");
        // Without NETLIST_INFO, every device except U1 counts as connected to the FPGA.
        assertArrayEquals(new String[] {"C1", "R1", "R2", "R3", "R4", "SW1", "U5"}, names(plain.getDevicesConnectedToFpga()));

        Netlist netlist = readWithInfo(WIRELIST,
            "NETLIST_INFO { " + NO_POWER + " PIN_CONNECTION_TYPE Rnnn { ids = \"R[0-9]+\"; CONNECT { pin1 = \"1\"; pin2 = \"2\"; } } }");
        // With power ignored and R devices passing pin 1 through to pin 2, the resistors leave the
        // list and only SW1 and U5 remain; U5's four pins connect to the FPGA, the first one
        // returned to IO10.
        assertArrayEquals(new String[] {"SW1", "U5"}, names(netlist.getDevicesConnectedToFpga()));
        Pin[] ledPins = netlist.getPinsConnectingDeviceToFpga(netlist.getDevice("U5"));
        assertArrayEquals(new String[] {"A1", "A2", "A3", "A4"}, names(ledPins));
        assertEquals("IO10", ledPins[0].getConnectedPinOn(netlist.getFpgaDevice()).getName());
    }

    @Test
    public void passThroughsByNameLeaveDevicesWithoutAKindAlone() throws Exception
    {
        Netlist netlist = readWithInfo(PADS,
            "NETLIST_INFO { " + NO_POWER + " PIN_CONNECTION_TYPE Rnnn { ids = \"R[0-9]+\"; CONNECT { pin1 = \"1\"; pin2 = \"2\"; } } }");
        // R2 gets the Rnnn type because its name matches the ids pattern, while U5 gets none.
        assertNull(netlist.getDevice("U5").getPinConnectionType());
        assertEquals("Rnnn", netlist.getDevice("R2").getPinConnectionType().getName());
        assertArrayEquals(new String[] {"SW1", "U5"}, names(netlist.getDevicesConnectedToFpga()));
        // U1's pin named "10" is expected to have no connected pins on the FPGA device itself.
        assertEquals(0, netlist.getDevice("U1").getPinByName("10").getConnectedPinsOn(netlist.getFpgaDevice()).length);
    }

    @Test
    public void ignoresNetsDevicesAndKinds() throws Exception
    {
        Netlist netlist = readWithInfo(WIRELIST,
            "NETLIST_INFO { IGNORE { net = \"(VCC|GND).*\"; device = \"C[0-9]+\"; kind = \"PUSH_.*\"; } }");
        // Each pattern applies to its own field: VCC is ignored but LED0 is not, C1 matches the
        // device pattern and SW1 matches through its kind PUSH_BUTTON. An ignored device keeps no
        // pins, and only R1 to R4 remain connected.
        assertTrue(netlist.getNet("VCC").isIgnored());
        assertFalse(netlist.getNet("LED0").isIgnored());
        assertTrue(netlist.getDevice("C1").isIgnored());
        assertTrue(netlist.getDevice("SW1").isIgnored());
        assertEquals(0, netlist.getDevice("SW1").getPins().length);
        assertArrayEquals(new String[] {"R1", "R2", "R3", "R4"}, names(netlist.getDevicesConnectedToFpga()));
    }

    @Test
    public void deviceGroupsAndAutomapsAreBuilt() throws Exception
    {
        Netlist netlist = readWithInfo(WIRELIST,
            "NETLIST_INFO { " + NO_POWER
            + " PIN_CONNECTION_TYPE Rnnn { ids = \"R[0-9]+\"; connect = \"1,2\"; }"
            + " DEVICE_GROUP LEDS { name = \"LEDS\"; kind = \"LED_GROUP\"; devices = \"U5,SW1\";"
            + "   PIN { old_name = \"SW1.1\"; new_name = \"button\"; } }"
            + " AUTOMAP LED_GROUP_pio { kind = \"LED_GROUP\"; sopc_class = \"pio\"; MAP { path = \"s1/out[1..0]\"; pin = \"A[1..2]\"; } } }");
        // LEDS joins U5 and SW1 as one group device; SW1.1 is renamed "button" and found under
        // both names, the group has five pins in all, and it replaces its members in the connected
        // list.
        Device group = netlist.getDevice("LEDS");
        assertTrue(group.isDeviceGroup());
        assertTrue(netlist.getDevice("U5").isInJoinedDevice());
        assertEquals("LED_GROUP", group.getKind());
        assertNotNull(group.getPinByName("button"));
        assertEquals("button", group.getMappedPin("SW1.1").getName());
        assertEquals(5, group.getAllPins().length);
        assertArrayEquals(new String[] {"LEDS"}, names(netlist.getDevicesConnectedToFpga()));

        ModulePinMap map = netlist.getModulePinMap("LED_GROUP", "pio");
        // The ranges pair up in order: out[1] goes to A1 and out[0] to A2, while out[2], outside
        // the range, maps to nothing.
        assertEquals("A1", map.getMappedDevicePinName("s1/out[1]"));
        assertEquals("A2", map.getMappedDevicePinName("s1/out[0]"));
        assertNull(map.getMappedDevicePinName("s1/out[2]"));

        // D1's name stands inside D10's: the group still numbers D10's pins first, as listed.
        File pads = temp.newFile("overlap.pads");
        // U1.1 connects to D10.2 and U1.2 to D1.1, so each member device has one pin on the FPGA.
        Files.writeString(pads.toPath(), "!PADS-X\n*PART*\nU1 QFP\nD10 SO8\nD1 SO8\n*NET*\n"
            + "*SIGNAL* A\nU1.1 D10.2\n*SIGNAL* B\nU1.2 D1.1\n*END*\n");
        Device overlap = readWithInfo(pads.getPath(), "NETLIST_INFO { DEVICE_GROUP G { name = \"G\"; devices = \"D10,D1\"; } }").getDevice("G");
        assertEquals("2", overlap.getMappedPin("D10.2").getName());
        assertEquals("3", overlap.getMappedPin("D1.1").getName());
    }

    @Test
    public void pinsOfTheSameNameOnSeveralDevicesAreAllFound()
    {
        Netlist netlist = Netlist.readNetlist(WIRELIST, "U1");
        // GND holds C1's pin 2 and SW1's pins 2 and 4 beside the FPGA's own pin.
        Pin[] onGround = netlist.getDevice("U1").getPinByName("GND").getConnectedPinsOn(null);
        assertEquals(3, onGround.length);
        // All three pins are named "1"; distinct NamedThings with the same name still compare
        // unequal by creation order, and the pin at index 2 is expected to find just the other
        // two.
        Device a = new Device("A");
        Device b = new Device("B");
        Net net = new Net("N");
        for (Device d : new Device[] {a, b, new Device("F")})
        {
            Pin p = new Pin("1");
            d.addPin(p);
            net.addPin(p);
        }
        Pin fpgaPin = net.getPins()[2];
        assertEquals(2, fpgaPin.getConnectedPinsOn(null).length);
    }
}
