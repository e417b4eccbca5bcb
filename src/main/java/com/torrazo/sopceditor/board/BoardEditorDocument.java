/*
 * Stores a board component's settings in the document's node tree and reads them back, under
 * CLASS/BOARD_DEFAULTS for hardware images, flash designators and device family, and under
 * CLASS/NETLIST for the netlist file, FPGA part and NETLIST_INFO records. The save methods for pin
 * connection types, automaps and device groups share one pattern: write the section's metadata
 * with setValue, remove that section's repeated children, then re-add them sorted by numeric name.
 * The ignore lists are rebuilt the same way from a Netlist's ignored flags. writeComponentBits
 * makes the component folder and, on save-as, copies absolute netlist and initial-system files
 * into it and stores their paths relative to that folder.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.ModulePinMap;
import com.torrazo.pinassigner.model.Net;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.model.PinConnectionType;
import com.torrazo.pinassigner.util.NumericNameComparator;
import com.torrazo.pinassigner.util.NumericNameUtils;
import com.torrazo.sopceditor.doc.EditorDocument;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.altNode.AltNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import misc.Misc;

//=============================================================================
  public class BoardEditorDocument extends EditorDocument {
//-----------------------------------------------------------------------------

    private static final String INITIAL_SYSTEM_FILE_PATH = "CLASS/BOARD_DEFAULTS/initial_system_file";

    //-------------------------------------------------------------------------
    public BoardEditorDocument (boolean usesDefaults) {
    //-------------------------------------------------------------------------

        if (usesDefaults) {
            // New documents start with regex ignore rules: nets whose name starts with VCC or GND,
            // and devices named C followed by digits.
            String ignorePath = "CLASS/NETLIST/NETLIST_INFO/IGNORE/";
            setValue (ignorePath + "net",    "(VCC|GND).*");
            setValue (ignorePath + "device", "C[0-9]+");
            // The section key holds a space, so the connection type is named "Rnnn"; it matches
            // devices named R plus digits and joins their pin 1 to pin 2, the same layout
            // savePinConnectionType writes.
            String connTypePath = "CLASS/NETLIST/NETLIST_INFO/PIN_CONNECTION_TYPE Rnnn/";
            setValue (connTypePath + "ids", "R[0-9]+");
            setValue (connTypePath + "CONNECT/pin1", "1");
            setValue (connTypePath + "CONNECT/pin2", "2");
            // The family is written under BOARD_DEFAULTS, the same key getFpgaDeviceFamily reads.
            setFpgaDeviceFamily ("CYCLONE");
        }
    }


    //-------------------------------------------------------------------------
    protected String getDefaultsSectionString () {
    //-------------------------------------------------------------------------

        return "BOARD_DEFAULTS";
    }


    //-------------------------------------------------------------------------
    public AltNode getNetlistInfoSection () {
    //-------------------------------------------------------------------------

        return getSection ("CLASS/NETLIST/NETLIST_INFO");
    }


    //-------------------------------------------------------------------------
    public AltNode getDeviceGroups () {
    //-------------------------------------------------------------------------

        AltNode n_netlist = new AltNode (getNetlistInfoSection());
        // Remove all children except for device groups...
        for (int i = n_netlist.getChildCount() - 1; i >= 0; i--) {
            // The loop walks backward, so removing child i leaves the indices of the children
            // still to be visited unchanged.
            AltNode n_child = n_netlist.getChild(i);
            // Only DEVICE_GROUP children remain in the returned node; the frame feeds that node to
            // the netlist when it rebuilds device groups.
            if (!n_child.getKey().equals("DEVICE_GROUP")) n_netlist.removeChild(i);
        }
        return n_netlist;
    }


    //-------------------------------------------------------------------------
    public AltNode getNetlistInfoIgnoreSection () {
    //-------------------------------------------------------------------------

        return getSection ("CLASS/NETLIST/NETLIST_INFO/IGNORE");
    }


    //-------------------------------------------------------------------------
    public AltNode [] getHardwareImages () {
    //-------------------------------------------------------------------------

        AltNode n_defaults = getSection ("CLASS/BOARD_DEFAULTS/");
        // Only CONFIGURATION sections count as hardware images; other defaults such as
        // device_family are skipped.
        ArrayList list = new ArrayList();
        for (int i = 0; i < n_defaults.getChildCount(); i++) {
            AltNode n_cfg = n_defaults.getChild (i);
            if (n_cfg.getKey().equals ("CONFIGURATION")) list.add (n_cfg);
        }
        // The comparator is an inner class, so it is built with this.new.
        Collections.sort (list, this.new HardwareImageComparator());
        return (AltNode [])list.toArray (new AltNode [0]);
    }


    //=========================================================================
    private class HardwareImageComparator implements Comparator {
    //-------------------------------------------------------------------------

        public int compare (Object o1, Object o2) {
            // Orders images by menu_position ascending, then by the section value (the image name)
            // when positions tie.
            AltNode n1 = (AltNode)o1;
            AltNode n2 = (AltNode)o2;

            int position_1 = n1.getValueInt ("menu_position");
            int position_2 = n2.getValueInt ("menu_position");
            // For example positions 1 and 2 sort 1 first; with both at 3, names "b" and "a" sort
            // "a" first by String.compareTo.
            if (position_1 < position_2) return -1;
            if (position_1 > position_2) return  1;

            String name_1 = n1.getValue();
            String name_2 = n2.getValue();
            return name_1.compareTo (name_2);
        }
    }


    //-------------------------------------------------------------------------
    public void removeHardwareImages () {
    //-------------------------------------------------------------------------

        AltNode n_defaults = getSection ("CLASS/BOARD_DEFAULTS/");
        // The loop walks backward so removal does not shift the children still to be visited.
        for (int i = n_defaults.getChildCount() - 1; i >= 0; i--) {
            AltNode n_cfg = n_defaults.getChild (i);
            if (n_cfg.getKey().equals ("CONFIGURATION")) n_defaults.removeChild (n_cfg);
        }
    }


    //-------------------------------------------------------------------------
    public void saveHardwareImage (String image_name, String rd, String offset, int position) {
    //-------------------------------------------------------------------------

        AltNode n_defaults = getSection ("CLASS/BOARD_DEFAULTS/");

        // Check to see if the reference designator we are
        // saving is a flash part...
        String flash_rds = n_defaults.getValue ("altera_avalon_epcs_flash_controller/reference_designators", "");
        // When rd appears in the comma list of EPCS flash designators, the caller's offset is
        // replaced by zero; e.g. list "U5,U7" with rd "U7" stores 0x00000000. An empty list splits
        // to one empty string, which matches only an empty rd.
        if (Arrays.asList (flash_rds.split (",")).contains (rd)) offset = "0x00000000";

        // Add this new hardware image...
        AltNode n_new = new AltNode();
        // The image is a SECTION whose own value is the image name, which HardwareImageComparator
        // compares on ties; the other fields become assignments inside it.
        n_new.setKind  (AltNode.SECTION);
        n_new.setKey   ("CONFIGURATION");
        n_new.setValue (image_name);
        n_new.setValue ("reference_designator", rd);
        n_new.setValue ("offset",    offset);
        // menu_position is the sort key read back by HardwareImageComparator.
        n_new.setValue ("menu_position", position);
        n_defaults.addChild (n_new);
    }



    //-------------------------------------------------------------------------
    public AltNode [] getFlashMemories () {
    //-------------------------------------------------------------------------

        AltNode n_defaults = getSection ("CLASS/BOARD_DEFAULTS/");
        ArrayList list = new ArrayList();
        for (int i = 0; i < n_defaults.getChildCount(); i++) {
            AltNode n_child = n_defaults.getChild (i);
            // A flash node counts only if it is one of the two flash controller kinds and its
            // reference_designators list is not empty.
            if ((n_child.getKey().equals ("altera_avalon_epcs_flash_controller") ||
                 n_child.getKey().equals ("altera_avalon_cfi_flash")) &&
                !"".equals (n_child.getValue ("reference_designators", ""))) {
                list.add (n_child);
            }
        }
        return (AltNode [])list.toArray (new AltNode [0]);
    }


    //-------------------------------------------------------------------------
    public String [] getFlashMemoryReferenceDesignators () {
    //-------------------------------------------------------------------------

        ArrayList results = new ArrayList();
        // Splits every flash node's comma list and collects the designators in node order.
        AltNode [] flashes = getFlashMemories();
        for (int i = 0; i < flashes.length; i++) {
            AltNode n_flash = flashes [i];
            String rd_list = n_flash.getValue ("reference_designators", "");
            String [] rds = rd_list.split (",");
            for (int j = 0; j < rds.length; j++) {
                String rd = rds [j];
                // Empty pieces are dropped, so "U5,,U7" yields U5 and U7.
                if (!"".equals (rd)) results.add (rd);
            }
        }
        return (String [])results.toArray (new String[0]);
    }

    //-------------------------------------------------------------------------
    public void removeFlashMemories () {
    //-------------------------------------------------------------------------

        AltNode n_defaults = getSection ("CLASS/BOARD_DEFAULTS/");
        // Clears the per-type lists and the combined list that saveFlashMemory also appends to,
        // leaving the keys present but empty.
        n_defaults.setValue ("altera_avalon_epcs_flash_controller/reference_designators", "");
        n_defaults.setValue ("altera_avalon_cfi_flash/reference_designators", "");
        n_defaults.setValue ("reference_designators", "");
    }



    //-------------------------------------------------------------------------
    public void saveFlashMemory (String rd, String prefix) {
    //-------------------------------------------------------------------------

        AltNode n_defaults = getSection ("CLASS/BOARD_DEFAULTS/");
        // The designator is recorded twice: in the prefix-specific list and in the combined list
        // at the top of BOARD_DEFAULTS.
        String [] paths = new String [] {
            prefix + "/reference_designators",
            "reference_designators"
        };
        for (int i = 0; i < paths.length; i++) {
            String key = paths [i];
            String old_list = n_defaults.getValue (key, "");
            // The check is on exact comma-separated entries, so "U5" is not taken as present in
            // "U55".
            boolean definitely_already_there = Arrays.asList (old_list.split (",")).contains (rd);
            if (!definitely_already_there) {
                // A comma is added only when the list already has entries; e.g. "" plus U7 gives
                // "U7", "U5" plus U7 gives "U5,U7", and "U5" plus U5 stays "U5".
                if (old_list.length() > 0) old_list += ",";
                old_list += rd;
            }
            // The value is written back even when unchanged, which also creates the key if it was
            // missing.
            n_defaults.setValue (key, old_list);
        }
    }

    //=========================================================================
    // PIN CONNECTION TYPES...
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    public void savePinConnectionType (PinConnectionType ct) {
    //-------------------------------------------------------------------------

        if (ct == null)  return;

        // Save the meta data for this connection type...
        String section = "CLASS/NETLIST/NETLIST_INFO/PIN_CONNECTION_TYPE " + ct.getName();
        // The section name embeds the connection type name, so renaming a type writes a new
        // section rather than updating the old one.
        setValue (section + "/kinds", ct.getDeviceKinds());
        setValue (section + "/ids",   ct.getDeviceNames());

        // Remove all existing "CONNECT", so we can safely add them anew...
        AltNode n_root = getSection (section);
        // Only SECTION children keyed CONNECT are removed; the kinds and ids assignments just
        // written are kept.
        for (int i = n_root.getChildCount() - 1; i >= 0; --i) {
            AltNode n_child = n_root.getChild (i);
            if (n_child.getKind() == AltNode.SECTION && n_child.getKey().equals ("CONNECT")) {
                n_root.removeChild (n_child);
            }
        }


        // Create new "CONNECT" children...
        Map connections = ct.getAllPinConnections();
        // The keys are copied into a list before the loop, because the loop removes entries from
        // the map itself.
        ArrayList orig_pins = new ArrayList (connections.keySet());
        // Sorting makes the lower-numbered pin of each pair land in pin1.
        NumericNameUtils.sortSmallestNumbersFirst (orig_pins);
        for (int i = 0; i < orig_pins.size(); i++) {
            String pin1 = (String)orig_pins.get (i);
            String pin2 = (String)connections.get (pin1);
            // A pin whose partner was already written has been removed from the map, so this skips
            // the reverse pair; e.g. map {1->2, 2->1} sorts to [1, 2], writes one CONNECT with
            // pin1=1 pin2=2, then finds nothing for 2.
            if (pin2 == null) continue;
            AltNode n_conn = new AltNode();
            n_conn.setKind  (AltNode.SECTION);
            n_conn.setKey   ("CONNECT");
            n_conn.setValue ("pin1", pin1);
            n_conn.setValue ("pin2", pin2);
            n_root.addChild (n_conn);
            // Both pins are removed so the pair is written once.
            connections.remove (pin1);
            connections.remove (pin2);
        }
    }


    //-------------------------------------------------------------------------
    public void removePinConnectionType (PinConnectionType ct) {
    //-------------------------------------------------------------------------

        String key = "CLASS/NETLIST/NETLIST_INFO/PIN_CONNECTION_TYPE " + ct.getName();
        // Removes the whole section, metadata and CONNECT children, under the key built the same
        // way savePinConnectionType builds it.
        removeChild (key);
    }


    //=========================================================================
    // MODULE PIN MAPS...
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    public void saveModulePinMap (ModulePinMap map) {
    //-------------------------------------------------------------------------

        if (map == null)  return;

        // Save the meta data for this automap...
        String section = "CLASS/NETLIST/NETLIST_INFO/AUTOMAP " + map.getId();
        // The AUTOMAP section is keyed by the map's id, which removePinMap uses to find it again.
        setValue (section + "/kind", map.getDeviceKind());
        setValue (section + "/sopc_class", map.getSopcClassName());

        // Remove all existing "MAP", so we can safely add them anew...
        AltNode n_root = getSection (section);
        for (int i = n_root.getChildCount() - 1; i >= 0; --i) {
            AltNode n_child = n_root.getChild (i);
            // The match ignores case, unlike the CONNECT and PIN removals, so MAP children in any
            // letter case are replaced.
            if (n_child.getKey().equalsIgnoreCase ("MAP")) {
                n_root.removeChild (n_child);
            }
        }

        // Create new "MAP" children...
        String paths [] = map.getMappedPortPaths();
        // Paths are sorted by numeric name order so the MAP entries are written in a stable order.
        Arrays.sort (paths, NumericNameComparator.getSmallestFirstComparator());
        for (int i = 0; i < paths.length; i++) {
            String path = paths [i];
            // Each MAP child pairs one mapped port path with its device pin name.
            String pin  = map.getMappedDevicePinName (path);
            AltNode n_map = new AltNode();
            n_map.setKind  (AltNode.SECTION);
            n_map.setKey   ("MAP");
            n_map.setValue ("path", path);
            n_map.setValue ("pin",  pin);
            n_root.addChild (n_map);
        }
    }


    //-------------------------------------------------------------------------
    public void removePinMap (ModulePinMap map) {
    //-------------------------------------------------------------------------

        String key = "CLASS/NETLIST/NETLIST_INFO/AUTOMAP " + map.getId();
        // Uses the same key as saveModulePinMap, so the whole automap section goes.
        removeChild (key);
    }



    //=========================================================================
    // DEVICE GROUPS...
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    public void saveDeviceGroup (Device device) {
    //-------------------------------------------------------------------------

        if (device == null)  return;

        // Save the meta data for this device group...
        String section = "CLASS/NETLIST/NETLIST_INFO/DEVICE_GROUP " + device.getName();
        // The name is stored both in the section key and as a field.
        setValue (section + "/name", device.getName());
        setValue (section + "/kind", device.getKind());
        // Joins member device names with commas and no spaces; e.g. joined devices R1 and R2 give
        // "R1,R2", and no joined devices give "".
        String id_list = "";
        Device [] joined = device.getJoinedDevices();
        for (int i = 0; i < joined.length; i++) {
            if (id_list.length() > 0) id_list += ",";
            id_list += joined [i].getName();
        }
        setValue (section + "/devices", id_list);

        // Remove all existing "PIN", so we can safely add them anew...
        AltNode n_root = getSection (section);
        for (int i = n_root.getChildCount() - 1; i >= 0; --i) {
            AltNode n_child = n_root.getChild (i);
            // Removes only the PIN children; the name, kind and devices fields just written stay.
            if (n_child.getKey().equals ("PIN")) {
                n_root.removeChild (n_child);
            }
        }

        // Create new "PIN" children...
        String orig_pins [] = device.getPinMapOriginalNames();
        // Original pin names are sorted by numeric name order before writing.
        Arrays.sort (orig_pins, NumericNameComparator.getSmallestFirstComparator());
        for (int i = 0; i < orig_pins.length; i++) {
            String old_name = orig_pins [i];
            // Each PIN child records an original pin name and the name of the pin it maps to in
            // the group.
            String new_name = device.getMappedPin (old_name).getName();
            AltNode n_pin = new AltNode();
            n_pin.setKind  (AltNode.SECTION);
            n_pin.setKey   ("PIN");
            n_pin.setValue ("old_name", old_name);
            n_pin.setValue ("new_name", new_name);
            n_root.addChild (n_pin);
        }
    }


    //-------------------------------------------------------------------------
    public void removeDeviceGroup (Device device) {
    //-------------------------------------------------------------------------

        String key = "CLASS/NETLIST/NETLIST_INFO/DEVICE_GROUP " + device.getName();
        // Uses the same key as saveDeviceGroup, so the group's metadata and PIN children go
        // together.
        removeChild (key);
    }


    //-------------------------------------------------------------------------
    public String getNetlistFilename () {
    //-------------------------------------------------------------------------

        return getValue ("CLASS/NETLIST/netlist_file", "");
    }

    //-------------------------------------------------------------------------
    public void setNetlistFilename (String filename) {
    //-------------------------------------------------------------------------

        setValue ("CLASS/NETLIST/netlist_file", filename);
    }


    //-------------------------------------------------------------------------
    public boolean isBasedOnNetlistFile () {
    //-------------------------------------------------------------------------

        return (getNetlistFilename().length() > 0);
    }


    //-------------------------------------------------------------------------
    public String getFpgaDeviceName () {
    //-------------------------------------------------------------------------

        return getValue ("CLASS/NETLIST/fpga_component", "");
    }

    //-------------------------------------------------------------------------
    public String getFpgaDeviceFamily () {
    //-------------------------------------------------------------------------

        return getValue ("CLASS/BOARD_DEFAULTS/device_family", "");
    }

    //-------------------------------------------------------------------------
    public void setFpgaDeviceName (String device_name) {
    //-------------------------------------------------------------------------

        setValue ("CLASS/NETLIST/fpga_component", device_name);
    }

    //-------------------------------------------------------------------------
    public void setFpgaDeviceFamily (String device_family) {
    //-------------------------------------------------------------------------

        setValue ("CLASS/BOARD_DEFAULTS/device_family", device_family);
    }


    //-------------------------------------------------------------------------
    public void finalizeComponent() {
    //-------------------------------------------------------------------------

        super.finalizeComponent();

        // These are written after the superclass finishes, so they take effect over any values it
        // set at the same keys.
        setValue ("CLASS/ASSOCIATED_FILES/Bind_Program", "bind");
        // Registers a wizard UI named bind whose Java class is the pin assigner.
        setValue ("CLASS/USER_INTERFACE/WIZARD_UI bind/PINASSIGNER/java", "com.torrazo.pinassigner.ui.SopcPinAssigner");

        // Marks the component class as a board.
        setValue ("CLASS/type", "board");
    }


    //-------------------------------------------------------------------------
    public String getInitialSystemPtfPath () {
    //-------------------------------------------------------------------------

        return getValue (INITIAL_SYSTEM_FILE_PATH, "");
    }


    //-------------------------------------------------------------------------
    public void setInitialSystemPtfPath (String ptf_path) {
    //-------------------------------------------------------------------------

        String old_value = getValue (INITIAL_SYSTEM_FILE_PATH);
        setValue (INITIAL_SYSTEM_FILE_PATH, ptf_path);
        if (!ptf_path.equals (old_value)) {}
    }


    //-------------------------------------------------------------------------
    protected boolean writeComponentBits (boolean isSaveAs) {
    //-------------------------------------------------------------------------

        boolean valid = true;

        // Failures jump to the catch block by throwing; any exception there sets valid to false
        // and is printed and logged.
        try {
            String componentDir = getComponentFolderPath();
            valid = AltFile.ensureDirectory (componentDir);
            // Without the component folder nothing else can be written, so the method stops here.
            if (!valid)  throw new Exception ("goto");

            // If we are doing a "save as..." operation, make a copy of
            // the referenced files under the new folder path...
            if (isSaveAs) {

                // If there is an associated FPGA device netlist file,
                // make a copy of it under the new folder path...
                String destDir = componentDir + "netlist/";
                // Copied netlists go in a netlist subfolder of the component folder.
                valid = AltFile.ensureDirectory (destDir);
                if (!valid)  throw new Exception ("goto");

                String path = getNetlistFilename();
                // Only absolute paths are copied; a relative path is left as it is.
                if (AltFile.isAbsolute (path)) {
                    path = Misc.copyFileToDir (AltFile.getAbsolutePath (destDir, path), destDir);
                    if (path == null) {
                        // A failed copy is logged and marks the result invalid, but the system
                        // file copy below is still tried.
                        AltConsole.dprint (2, "Error: Unable to copy \"" + getNetlistFilename() + "\"");
                        valid = false;
                    } else {
                        // The stored path becomes relative to the component folder, so the saved
                        // component refers to its own copy.
                        setNetlistFilename (AltFile.getRelativePath (componentDir, path));
                    }
                }

                // If there is an initial SOPC Builder system declared
                // for this board, make a copy of it as well...
                destDir = componentDir + "system/";
                // Copied system files go in a system subfolder; failing to create it aborts
                // through the catch block.
                if (!AltFile.ensureDirectory (destDir))  throw new Exception ("goto");

                path = getInitialSystemPtfPath();
                if (AltFile.isAbsolute (path)) {
                    // An absolute path is copied into the system folder, and on success its stored
                    // path is rewritten relative to the component folder.
                    path = Misc.copyFileToDir (AltFile.getAbsolutePath (componentDir, path), destDir);
                    if (path == null) {
                        AltConsole.dprint (2, "Error: Unable to copy \"" + getInitialSystemPtfPath() + "\"");
                        valid = false;
                    } else {
                        setInitialSystemPtfPath (AltFile.getRelativePath (componentDir, path));
                    }
                }

            }
        } catch (Exception e) {
            // Any exception, including the deliberate ones above, makes the save report failure.
            valid = false;
            e.printStackTrace();
            AltConsole.dprint (e.toString());
        }
        // True only when every step ran without a failed folder or copy.
        return valid;
    }


    //=========================================================================
    // NETLIST INFO IGNORES...
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    public void updateIgnoredNetsInNetlistInfo (Netlist netlist) {
    //-------------------------------------------------------------------------

        removeIgnoredTypeFromNetlistInfo ("net");
        // All net entries are removed first, so a net no longer flagged ignored drops out of the
        // stored list.
        AltNode n_ignores = getNetlistInfoIgnoreSection();

        Net [] nets = netlist.getNets();
        // Nets are sorted by numeric name order so the stored list order is stable.
        Arrays.sort (nets, NumericNameComparator.getSmallestFirstComparator());
        for (int i = 0; i < nets.length; i++) {
            Net net = nets [i];
            if (net.isIgnored()) {
                AltNode n_ignore = new AltNode();
                // Each ignored net is written as one ASSIGNMENT keyed net whose value is the net
                // name.
                n_ignore.setKind  (AltNode.ASSIGNMENT);
                n_ignore.setKey   ("net");
                n_ignore.setValue (net.getName());
                n_ignores.addChild (n_ignore);
            }
        }
    }


    //-------------------------------------------------------------------------
    private void removeIgnoredTypeFromNetlistInfo (String type) {
    //-------------------------------------------------------------------------

        AltNode n_ignores = getNetlistInfoIgnoreSection();
        // Walks backward so removals do not shift the children still to be visited.
        for (int i = n_ignores.getChildCount() - 1; i >= 0; --i) {
            AltNode n_ignore = n_ignores.getChild (i);
            if (n_ignore.getKey().equals (type)) {
                n_ignores.removeChild (n_ignore);
            }
        }
    }


    //-------------------------------------------------------------------------
    public void updateIgnoredDevicesInNetlistInfo (Netlist netlist) {
    //-------------------------------------------------------------------------

        removeIgnoredTypeFromNetlistInfo ("device");
        // Entries keyed comp are removed as well, while new entries are always written with the
        // key device.
        removeIgnoredTypeFromNetlistInfo ("comp");
        AltNode n_ignores = getNetlistInfoIgnoreSection();

        Device [] devices = netlist.getDevices();
        // Devices are sorted by numeric name order before the ignored ones are written.
        Arrays.sort (devices, NumericNameComparator.getSmallestFirstComparator());
        for (int i = 0; i < devices.length; i++) {
            Device device = devices [i];
            if (device.isIgnored()) {
                AltNode n_ignore = new AltNode();
                n_ignore.setKind  (AltNode.ASSIGNMENT);
                n_ignore.setKey   ("device");
                n_ignore.setValue (device.getName());
                n_ignores.addChild (n_ignore);
            }
        }
    }


    //=========================================================================
    // DEVICE DESCRIPTIONS...
    //-------------------------------------------------------------------------


    //-------------------------------------------------------------------------
    public void updateDeviceDescription (Device device) {
    //-------------------------------------------------------------------------

        String name = device.getName();
        // An empty description removes the device's DEVICE_DESCRIPTIONS entry instead of storing
        // an empty value.
        String description = device.getDescription();
        String key = "CLASS/NETLIST/NETLIST_INFO/DEVICE_DESCRIPTIONS/DEVICE " + name;

        if ("".equals (description)) {
            removeChild (key);
        } else {
            // The entry is keyed by device name, which getDeviceDescription reads back with "" as
            // the default.
            setValue (key + "/description", description);
        }
    }



    //-------------------------------------------------------------------------
    public String getDeviceDescription (String name) {
    //-------------------------------------------------------------------------

        return getValue ("CLASS/NETLIST/NETLIST_INFO/DEVICE_DESCRIPTIONS/DEVICE " + name + "/description", "");
    }


}
//=============================================================================
