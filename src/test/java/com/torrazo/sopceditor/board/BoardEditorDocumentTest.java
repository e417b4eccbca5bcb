/*
 * Builds a board class document with FPGA, flash, hardware images and netlist information, then
 * saves it to a folder and checks that a second document loaded from there returns every value.
 * Netlist edits are made on a Netlist read with the document's info section applied, then copied
 * into the document through its update and save calls. The saved info section is then applied to a
 * freshly read netlist to check that the netlist-level settings survive too.
 */
package com.torrazo.sopceditor.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.ModulePinMap;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.model.PinConnectionType;
import com.torrazo.sopceditor.doc.EditorNode;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BoardEditorDocumentTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void savedDocumentOpensWithEverything() throws Exception
    {
        File netlistFile = new File("examples/netlist/led_board.net").getAbsoluteFile();
        BoardEditorDocument doc = new BoardEditorDocument(true);
        doc.setNetlistFilename(netlistFile.getPath());
        doc.setFpgaDeviceName("U1");
        doc.setFpgaDeviceFamily("CYCLONEII");
        doc.saveFlashMemory("U5", "altera_avalon_epcs_flash_controller");
        doc.saveHardwareImage("factory", "U5", "0x40", 0);
        doc.saveHardwareImage("user", "U7", "0x80", 1);

        // "U1" names the FPGA device in the netlist.
        Netlist netlist = Netlist.readNetlist(netlistFile.getPath(), "U1");
        // Applying the new document's info section gives the netlist the document's defaults,
        // among them the ignore patterns and the Rnnn connection type.
        netlist.addNetlistInfo(EditorNode.convert(doc.getNetlistInfoSection()));
        netlist.getNet("CLK").setIgnored(true);
        // The document does not watch the netlist; each edit is copied in by an explicit update or
        // save call.
        doc.updateIgnoredNetsInNetlistInfo(netlist);
        PinConnectionType sw = netlist.getPinConnectionType("SWn");
        // The SWn type applies to any device whose name matches SW followed by digits, and joins
        // pin 1 with pin 3.
        sw.setDeviceNames("SW[0-9]+");
        sw.addPinConnection("1", "3");
        doc.savePinConnectionType(sw);
        netlist.createDeviceGroup("LEDS", "LED_GROUP", new Device[] {netlist.getDevice("U5")}, new java.util.HashMap());
        doc.saveDeviceGroup(netlist.getDevice("LEDS"));
        ModulePinMap map = new ModulePinMap("LED_BAR", "altera_avalon_pio");
        map.addMap("s1/out_port[0]", "A1");
        doc.saveModulePinMap(map);
        netlist.getDevice("U5").setDescription("Red LEDs");
        doc.updateDeviceDescription(netlist.getDevice("U5"));

        File folder = new File(temp.getRoot(), "my_board");
        // The folder name becomes the class name, and the netlist is copied under netlist/ and
        // stored by that relative path.
        doc.setComponentFolderPath(folder.getPath());
        assertTrue(doc.save(true));

        BoardEditorDocument loaded = new BoardEditorDocument(false);
        loaded.load(folder.getPath());
        assertEquals("my_board", loaded.getValue("CLASS"));
        assertEquals("netlist/led_board.net", loaded.getNetlistFilename());
        assertTrue(new File(folder, "netlist/led_board.net").isFile());
        assertEquals("U1", loaded.getFpgaDeviceName());
        assertEquals("CYCLONEII", loaded.getFpgaDeviceFamily());
        assertArrayEquals(new String[] {"U5"}, loaded.getFlashMemoryReferenceDesignators());
        assertEquals("0x00000000", loaded.getHardwareImages()[0].getValue("offset"));
        assertEquals("user", loaded.getHardwareImages()[1].getValue());
        assertEquals("Red LEDs", loaded.getDeviceDescription("U5"));

        // The stored netlist path is relative, so it is joined to the component folder before
        // reading.
        Netlist reread = Netlist.readNetlist(folder.getPath() + "/" + loaded.getNetlistFilename(), "U1");
        reread.addNetlistInfo(EditorNode.convert(loaded.getNetlistInfoSection()));
        assertTrue(reread.getNet("CLK").isIgnored());
        // VCC, C1 and R1 are covered by the defaults the new document starts with, not by any edit
        // in this test.
        assertTrue(reread.getNet("VCC").isIgnored());
        assertTrue(reread.getDevice("C1").isIgnored());
        assertEquals("Rnnn", reread.getDevice("R1").getPinConnectionType().getName());
        assertEquals("3", reread.getDevice("SW1").getPinConnectionType().getConnectedPinName("1"));
        assertEquals("LED_GROUP", reread.getDevice("LEDS").getKind());
        // The group built from U5 alone maps its four pins.
        assertEquals(4, reread.getDevice("LEDS").getPinMapOriginalNames().length);
        assertEquals("A1", reread.getModulePinMap("LED_BAR", "altera_avalon_pio").getMappedDevicePinName("s1/out_port[0]"));
        assertEquals("Red LEDs", reread.getDevice("U5").getDescription());
    }
}
