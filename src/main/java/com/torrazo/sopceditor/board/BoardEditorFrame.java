/*
 * Hosts the board editor: it holds a BoardEditorDocument and a Netlist and fans the frame's work
 * out to a fixed array of UI sections. Attaching a document resets the netlist, sets display
 * defaults and loads the netlist file from the component folder, merging the document's
 * NETLIST_INFO into it. Document-to-GUI rebuilds each section and GUI-to-document asks each
 * section to write back; events and validation warnings go to every section in array order. When
 * device connections change, device groups are rebuilt from the document while keeping each
 * group's ignored flag and description, then written back.
 */
package com.torrazo.sopceditor.board;

import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.sopceditor.app.CBGvGenericTable;
import com.torrazo.sopceditor.app.EditorFrame;
import com.torrazo.sopceditor.doc.EditorDocument;
import com.torrazo.sopceditor.doc.EditorNode;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.altNode.AltNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JDialog;

import jptf.jptf_2;

import sopc_wizard.sopc_event;

//=============================================================================
public class BoardEditorFrame extends EditorFrame {
//-----------------------------------------------------------------------------

    private BoardEditorDocument theDocument;
    /**
     * Replaced when a document is attached and again when a netlist file is loaded; stays empty
     * when no file is found.
     */
    private Netlist netlist = new Netlist();

    /**
     * Sections are built with this frame and called in this order for rebuilding, saving, events,
     * button states and warnings.
     */
    private EditorUISection [] uiSections = new EditorUISection [] {
        new NetlistFileUI  (this),
        new FpgaDeviceUI   (this),
        new HardwareImageUI(this),
        new FlashMemoryUI  (this),
        new NetTableUI     (this),
        new DeviceTableUI  (this),
        new DeviceGroupUI  (this),
        new PinConnectionTypeUI(this),
        new PinMapUI       (this),
        new FpgaPinLoopDetector(this),
        new InitialSystemFilesUI(this),
    };


    //-------------------------------------------------------------------------
    public BoardEditorDocument getDocument () {
    //-------------------------------------------------------------------------

        return theDocument;
    }

    //-------------------------------------------------------------------------
    public Netlist getNetlist () {
    //-------------------------------------------------------------------------

        return netlist;
    }


    //-------------------------------------------------------------------------
    public jptf_2 getDataStore () {
    //-------------------------------------------------------------------------

        return dataStore;
    }


    //-------------------------------------------------------------------------
    public void setEditorDocument (EditorDocument doc) {
    //-------------------------------------------------------------------------

        theDocument = (BoardEditorDocument)doc;
        // A fresh netlist replaces the previous document's, so if tryToLoadNetlist finds no file
        // the sections see an empty netlist instead of stale data.
        netlist = new Netlist();
        super.setEditorDocument (doc);

        // These display defaults are reset in the data store every time a document is attached.
        dataStore.set_data ("showHiddenNets",     true);
        dataStore.set_data ("showDevices", "connected");

        // Now load the netlist, if any...
        tryToLoadNetlist();
    }


    //-------------------------------------------------------------------------
    protected EditorDocument getNewDocument (boolean createDefaults) {
    //-------------------------------------------------------------------------

        return new BoardEditorDocument (createDefaults);
    }


    //-------------------------------------------------------------------------
    protected void insideDocumentToGui() {
    //-------------------------------------------------------------------------

        for (int i = 0; i < uiSections.length; i++) {
            // Each section rebuilds its widgets from the document, then button states are
            // refreshed after all of them.
            uiSections [i].rebuildUI();
        }
        enableOrDisableButtons();
    }


    //-------------------------------------------------------------------------
    private void enableOrDisableButtons () {
    //-------------------------------------------------------------------------

        for (int i = 0; i < uiSections.length; i++) {
            uiSections [i].enableOrDisableButtons();
        }
    }


    //-------------------------------------------------------------------------
    private void updateAfterNetlistChanged () {
    //-------------------------------------------------------------------------

        documentToGUI();
        // The event is deferred and posted after the GUI has been refreshed from the document.
        post_event_deferred ("netlistFileChanged");
    }


    //-------------------------------------------------------------------------
    protected String getFileList() {
    //-------------------------------------------------------------------------

        String list = "<b>class.ptf</b> (component description)";
        // Builds an HTML summary that always lists class.ptf and adds the netlist and initial
        // system file names only when their paths give a non-empty name.
        String path = theDocument.getNetlistFilename();
        String name = AltFile.getName (path);
        if (!"".equals (name)) {
            list += "<br>" +
                    "<b>" + name + "</b> " +
                    "(board netlist)";
        }

        // The system file gets a blank line and a heading of its own.
        path = theDocument.getInitialSystemPtfPath();
        name = AltFile.getName (path);
        if (!"".equals (name)) {
            list += "<br><br>" +
                    "Board resource SOPC Builder system:" +
                    "<br>" +
                    "<b>" + name + "</b>";
        }

        return list;
    }


    //-------------------------------------------------------------------------
    public void process_event (sopc_event event) {
    //-------------------------------------------------------------------------

        super.process_event (event);

        // The superclass handles the event first, then every section sees it in array order.
        for (int i = 0; i < uiSections.length; i++) {
            uiSections [i].processEvent (event);
        }
    }


    //-------------------------------------------------------------------------
    // Device Groups changed:
    //     somebody has added a new device group, changed an
    //     existing group, or removed an existing group...
    //-------------------------------------------------------------------------
    public void deviceGroupsChanged() {
    //-------------------------------------------------------------------------

        post_event ("deviceGroupsChanged");
    }


    //-------------------------------------------------------------------------
    // Device connections changed:
    //     rebuild the device groups and notify the UI...
    //-------------------------------------------------------------------------
    public void deviceConnectionsChanged() {
    //-------------------------------------------------------------------------

        rebuildDeviceGroups();
        // Groups are rebuilt before the deferred event is posted.
        post_event_deferred ("deviceConnectionsChanged");
    }



    //-------------------------------------------------------------------------
    private void rebuildDeviceGroups() {
    //-------------------------------------------------------------------------

        // Remember which groups were ignored so it can be restored
        // after the groups are recreated.
        HashMap preservers = new HashMap();
        {
            // Remove all the device groups...
            Device [] groups = netlist.getDeviceGroups();
            // Each group's ignored flag is saved by name before the group is taken out of the
            // netlist.
            for (int i = 0; i < groups.length; i++) {
                Device group = groups [i];
                preservers.put (group.getName(), new Boolean (group.isIgnored()));
                netlist.removeDevice (group);
            }
        }

        // Recreate each device group...
        jptf_2 defaults = EditorNode.convert (new AltNode (theDocument.getDeviceGroups()));
        netlist.addNetlistInfo (defaults);

        // Restore description and ignored status of each group...
        Device [] groups = netlist.getDeviceGroups();
        for (int i = 0; i < groups.length; i++) {
            Device group = groups [i];

            // Descriptions come from the document, so they survive the rebuild.
            String desc = theDocument.getDeviceDescription (group.getName());
            group.setDescription (desc);

            Boolean saved = (Boolean)preservers.get (group.getName());
            // Only groups that existed before get their old flag back; a new group keeps whatever
            // addNetlistInfo set.
            if (saved != null) group.setIgnored (saved.booleanValue());

            // Writing each group back refreshes its stored device list and re-sorts its PIN
            // entries.
            theDocument.saveDeviceGroup (group);
        }
    }


    //-------------------------------------------------------------------------
    public void refreshGuinevereUI () {
    //-------------------------------------------------------------------------

        post_event_deferred ("");
    }


    //-------------------------------------------------------------------------
    public Device [] getSelectedDevices () {
    //-------------------------------------------------------------------------

        ArrayList devices = new ArrayList();

        // With no device table, an empty array is returned.
        CBGvGenericTable table = getGvTable ("device_table");
        if (table != null) {
            int rows [] = table.getSelectedRows();
            for (int i = 0; i < rows.length; i++) {
                int row  = rows [i];
                jptf_2 viewRecord = table.getViewRow (row);
                String name = viewRecord.get_data ("name");
                // Rows are looked up by name in the current netlist; names not found there are
                // skipped.
                Device device = netlist.getDevice (name);
                if (device != null) devices.add (device);
            }
        }

        return (Device [])devices.toArray (new Device [0]);
    }



    //-------------------------------------------------------------------------
    protected boolean insideGuiToDocument() {
    //-------------------------------------------------------------------------

        // Let each UI section write its edits into the document...
        boolean changes_made = false;
        // The non-short-circuit |= makes every section write its edits, and the result is true if
        // any section reported a change.
        for (int i = 0; i < uiSections.length; i++) {
            changes_made |= uiSections [i].updateDocument();
        }
        // The folder path is updated after all sections have written, so it sees their values.
        updateComponentFolderPath();

        enableOrDisableButtons();
        return changes_made;
    }


    //-------------------------------------------------------------------------
    protected void aboutToChangeFolderPath () {
    //-------------------------------------------------------------------------

        String componentDir = theDocument.getComponentFolderPath();

        // Make any relative file references absolute before the folder changes...
        String path = theDocument.getNetlistFilename();
        // A relative reference is resolved against the current folder before the folder changes,
        // or it would point into the new folder. The absolute form is also what writeComponentBits
        // copies during a save-as.
        if (!path.equals ("") && !AltFile.isAbsolute (path)) {
            String new_path = AltFile.getAbsolutePath (componentDir, path);
            theDocument.setNetlistFilename (new_path);
            // The data store gets the new path too, so the UI shows the same value as the
            // document.
            getDataStore().set_data ("netlistFile", new_path);
        }

        path = theDocument.getInitialSystemPtfPath();
        // The initial system file gets the same treatment under the initialSystemPtf key.
        if (!path.equals ("") && !AltFile.isAbsolute (path)) {
            String new_path = AltFile.getAbsolutePath (componentDir, path);
            theDocument.setInitialSystemPtfPath (new_path);
            getDataStore().set_data ("initialSystemPtf", new_path);
        }
    }


    //=========================================================================
    // FPGA DEVICE NETLIST FILE...
    //-------------------------------------------------------------------------

    //-------------------------------------------------------------------------
    public void tryToLoadNetlist () {
    //-------------------------------------------------------------------------

        String absolutePath = AltFile.append (theDocument.getComponentFolderPath(), theDocument.getNetlistFilename());

        // Loading happens only when a regular file exists at the folder-plus-filename path;
        // otherwise the netlist is left unchanged and no event is posted.
        File file = new File (absolutePath);
        if (file.isFile()) {
            String deviceName = theDocument.getFpgaDeviceName();
            // The FPGA device name goes to the data store and is passed to the reader.
            dataStore.set_data ("fpgaDevice", deviceName);

            JDialog dialog = createNetlistIsLoadingDialog();
            if (dialog != null) dialog.setVisible (true);
            {
                // The stored NETLIST_INFO is applied right after reading, so the loaded netlist
                // carries the saved ignores, connection types, automaps, groups and descriptions.
                netlist = Netlist.readNetlist (absolutePath, deviceName);

                AltNode n_netlistInfo = theDocument.getNetlistInfoSection();
                jptf_2 info = EditorNode.convert (n_netlistInfo);
                netlist.addNetlistInfo (info);

            }
            if (dialog != null) dialog.setVisible (false);

            // Rebuilds the GUI and posts netlistFileChanged once the netlist is in place.
            updateAfterNetlistChanged();
        }
    }


    //-------------------------------------------------------------------------
    private JDialog createNetlistIsLoadingDialog () {
    //-------------------------------------------------------------------------

        JDialog result = null;

        // Returns null, so the null checks in tryToLoadNetlist skip showing and hiding a dialog.
        return result;
    }



    /**
     * Each section adds its own warnings, in array order.
     */
    protected void validateAndAddErrorMessages () {
        for (int i = 0; i < uiSections.length; i++) {
            uiSections [i].warnAboutProblems();
        }
    }


}
//=============================================================================
