package com.torrazo.pinassigner.ui;

import com.torrazo.pinassigner.model.Netlist;
import com.sun.examples.JTreeTable.JTreeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import jptf.jptf_2;

import sopc_builder.sopc_builder_2;

import sopc_library.sopc_class;

import sopc_ptf.sopc_system;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_message;
import sopc_wizard.sopc_ui;
import sopc_wizard.sopc_ui_frame;

/**
 * The pin mapper panel. It holds one current netlist and reads replacements on a background
 * thread. The result is handed over through newNetlist and swapped in only when
 * NEW_BOARD_NETLIST_FILE_EVENT is processed.
 */
public class SopcPinAssigner extends sopc_ui
{
    final String NEW_BOARD_NETLIST_FILE_EVENT = "new_board_netlist_file";

    private PinAssigner pinAssigner;
    private Netlist netlist;
    private Netlist newNetlist;
    /**
     * True from the start of a read until the ready event is processed. While set, it suppresses
     * re-reads and model updates, and the command events poll it.
     */
    private boolean waitingForNetlist = false;
    /** The background reader, when there is one. */
    private Thread netlistReader;
    /**
     * Board class the current netlist belongs to. A mismatch with the system's board_class
     * triggers a re-read.
     */
    private String boardClassName = "";
    /** Board class of the netlist being read, handed over with newNetlist. */
    private String newBoardClassName = "";
    private String topInstructions = "<html>The pin mapper lets you map signals on the system module to pins on " +
    		"target devices on the printed circuit board." +
    		"<br>SOPC Builder will make pin assignments for the Quartus II project when you generate the system.";
    private String bottomInstructions =
        "The top-level pins in the Quartus II project must have the same names as the " +
        "source signals on the system module.";
    /**
     * Actions that refresh the pin mapper; "" is listed so events with an empty action refresh it
     * too.
     */
    private final List interestingEventActions = Arrays.asList(
        new String[]{
            "update",
            "change",
            "select",
            "new_module",
            "delete_module",
            "load",
            "",
            "auto_address",
            "auto_irq"
        }
    );

    //---------------------------------------------------------------------------
    protected void initialize()
    {
        super.initialize();

        // An empty netlist lets the pin table be built before the background read finishes.
        netlist = new Netlist();

        pinAssigner = new PinAssigner(getSopcSystem(), netlist, this);
        JTreeTable pinTable = pinAssigner.getPinTable();
        pinTable.addCustomIconRenderer(new PinAssignerCustomIconTreeCellRenderer());

        // Organize the GUI
        JScrollPane tableScroller = new JScrollPane(pinTable);
        JPanel component = new JPanel(new BorderLayout());
        component.add(new JLabel(topInstructions), BorderLayout.PAGE_START);
        component.add(tableScroller, BorderLayout.CENTER);
        JPanel southPanel = new JPanel(new GridLayout(0, 1));
        southPanel.add(getIconLegend());
        southPanel.add(new JLabel(bottomInstructions));
        component.add(southPanel, BorderLayout.PAGE_END);
        component.setBorder(BorderFactory.createTitledBorder("Pin Mapper"));

        // Allow customized size for the pin table
        int table_width = get_assignment_int("width", 640);
        int table_height = get_assignment_int("height", 380);
        tableScroller.setPreferredSize(new Dimension(table_width, table_height));

        set_component(component);

        // Read the board netlist in the background, to check for available pins
        // and devices.
        readNetlistInTheBackground();
    }

    private JComponent getIconLegend()
    {
        JPanel iconLegend = new JPanel(new GridLayout());

        // Define the fill color for ModuleIcons that represent the different assignment states
        ModuleIcon unassigned = new ModuleIcon();
        ModuleIcon assigned = new ModuleIcon();
        ModuleIcon unsupported = new ModuleIcon();
        ModuleIcon autoAssigned = new ModuleIcon();
        unassigned.setFillColor(PinAssignerCustomIconTreeCellRenderer.getUnassignedFillColor());
        assigned.setFillColor(PinAssignerCustomIconTreeCellRenderer.getAssignedFillColor());
        unsupported.setFillColor(PinAssignerCustomIconTreeCellRenderer.getUnsupportedFillColor());
        autoAssigned.setFillColor(PinAssignerCustomIconTreeCellRenderer.getAutoAssignedFillColor());
        JLabel unassignedLabel = new JLabel("Incomplete mapping", unassigned, SwingConstants.LEFT);
        JLabel assignedLabel = new JLabel("All signals mapped", assigned, SwingConstants.LEFT);
        JLabel autoAssignedLabel = new JLabel("Pins auto-assigned", autoAssigned, SwingConstants.LEFT);
        JLabel unsupportedLabel = new JLabel("Assign in Quartus II", unsupported, SwingConstants.LEFT);

        // Show ghosted icons in the GUI legend when the pin mapper is disabled
        ModuleIcon disabled = new ModuleIcon();
        disabled.setFillColor(PinAssignerCustomIconTreeCellRenderer.getUIDisabledFillColor());
        disabled.setBorderColor(PinAssignerCustomIconTreeCellRenderer.getUIDisabledBorderColor());
        unassignedLabel.setDisabledIcon(disabled);
        assignedLabel.setDisabledIcon(disabled);
        autoAssignedLabel.setDisabledIcon(disabled);
        unsupportedLabel.setDisabledIcon(disabled);

        // Add the labels to the panel
        iconLegend.add(unassignedLabel);
        iconLegend.add(assignedLabel);
        iconLegend.add(autoAssignedLabel);
        iconLegend.add(unsupportedLabel);

        return iconLegend;
    }

    /**
     * Use a thread to read the netlist in the background to prevent the GUI
     * from freezing while we wait to read the netlist.  We need to read the
     * netlist in the background whenever we're setting up or changing the
     * target fpga device or the target printed circuit board.
     */
    private synchronized void readNetlistInTheBackground()
    {
        waitingForNetlist = true;

        // The finally block posts the ready event even when reading throws, so waitingForNetlist
        // is still cleared. If the read fails before newNetlist is assigned, newNetlist stays null
        // and the old netlist remains in use.
        Runnable readNetlistRunnable = new Runnable()
        {
            public void run()
            {
                try
                {
                    newBoardClassName = getCurrentTargetBoardClassName();
                    String netlistFilename = getNetlistFilename();
                    String fpgaDevice = getFpgaDevice();
                    if ("".equals(netlistFilename) || "".equals(fpgaDevice))
                    {
                        // We're missing one of the netlist file or the system
                        // fpga device.  This usually means that we don't have
                        // any target printed circuit board.  Just create an
                        // empty netlist.
                        newNetlist = new Netlist();
                    }
                    else
                    {
                        // If we have a netlist, read it and also read the
                        // automapped pin assignments collected from other
                        // projects that might be embedded in the board netlist
                        // .ptf file.
                        newNetlist = Netlist.readNetlist(getNetlistFilename(), getFpgaDevice());
                        // getTargetBoardClass is non-null here, because both names are empty when
                        // there is no board class.
                        jptf_2 executableNetlistInfo = getTargetBoardClass().get_ptf().get_child_by_path("NETLIST/NETLIST_INFO");
                        newNetlist.addNetlistInfo(executableNetlistInfo);

                        // Look for automap pin assignments in the board directory
                        String automapFile = getTargetBoardClass().get_path() + "/automap.ptf";
                        // A missing automap.ptf is skipped, and a load failure is ignored so the
                        // board netlist is still used.
                        if (new File(automapFile).exists())
                        {
                            try
                            {
                                jptf_2 automapPtf = jptf_2.new_jptf_from_file_validated(automapFile);
                                newNetlist.addNetlistInfo(automapPtf.get_child_by_path("NETLIST_INFO"));
                            }
                            catch (Exception ex)
                            {
                                // Ignore errors from this, this is just
                                // a pin mapper database that could not load.
                            }
                        }
                    }
                }
                finally
                {
                    // Post an event from the main thread indicating the netlist is ready.
                    sopc_ui_frame frame = get_frame();
                    if (frame != null)
                        frame.post_event_deferred(NEW_BOARD_NETLIST_FILE_EVENT);
                }
            }
        };
        // Without a GUI the read runs on the calling thread, and the ready event is still posted.
        if (sopc_ui.gui_enabled)
        {
            netlistReader = new Thread(readNetlistRunnable, "Board Netlist Reader");
            netlistReader.start();
        }
        else
            readNetlistRunnable.run();
    }

    //---------------------------------------------------------------------------
    public void process_event(sopc_event ev)
    {
        super.process_event(ev);
        // The ready event is not in interestingEventActions, so the refresh block below does not
        // run for it.
        if (ev.get_action().equals(NEW_BOARD_NETLIST_FILE_EVENT))
        {
            waitingForNetlist = false;
            if (newNetlist != null)
            {
                // Switch to the newly read netlist, but clear the reference to
                // it to ensure it doesn't use up extra memory.
                netlist = newNetlist;
                newNetlist = null;

                // Name the board whose netlist was read before the ports are rebuilt from its
                // sections; a board chosen since then differs, and the next event re-reads.
                boardClassName = newBoardClassName;
                pinAssigner.setTargetBoard(boardClassName);

                pinAssigner.setNetlist(getSopcSystem(), netlist);
            }
        }
        if (sopc_ui.gui_enabled && interestingEventActions.contains(ev.get_action()))
        {
            // Update the pin mapper model from the sopc system model, when this
            // is "interesting" for the PIN_MAPPER.
            if (isNewTargetBoard() && !waitingForNetlist)
            {
                // The target board has changed => re-read the netlist.  Ensure
                // we don't do this twice by checking that we're not already
                // waiting for the netlist.
                readNetlistInTheBackground();
            }
            else if (!waitingForNetlist)
            {
                // The target board hasn't changed.  Just update the
                // rendering based on the updated SOPC Builder model.
                pinAssigner.updateModelFromSopcSystem(getSopcSystem());
            }
            // While the netlist is being read, the update to the pin mapper UI
            // happens once the new netlist event arrives.
            handleErrorsAndWarnings();
            // Check if the pin assigner should be visible/enabled.
            boolean enabled = get_assignment_bool("enabled", true);
            pinAssigner.setEnabled(enabled);
        }
        // Command actions first wait for any pending read, so assignments resolve against the new
        // netlist.
        if ("assign_pin".equals(ev.get_action()))
        {
            // Perform the requested pin assignment.  Ensure the netlist is read!
            blockWhileStillReadingTheNetlist();
            String portPath = ev.get_next_arg("path");
            String fpgaPin = ev.get_next_arg("devicepin|comppin");
            String fpgaName = ev.get_next_arg("device|comp");

            List errors = pinAssigner.addPinAssignment(portPath, fpgaPin, fpgaName);
            for (Object error : errors)
            {
                ev.println(error.toString());
            }
        }
        else if ("unassign_all_pins".equals(ev.get_action()))
        {
            blockWhileStillReadingTheNetlist();
            pinAssigner.unassignPins();
        }
        else if ("auto_assign_pins".equals(ev.get_action()))
        {
            blockWhileStillReadingTheNetlist();
            pinAssigner.autoAssignPins();
        }
    }

    private void blockWhileStillReadingTheNetlist()
    {
        // Polls every 100 ms on the calling thread. An interrupt is swallowed and the wait
        // continues. Once the reader is done, its ready event may wait behind this one on this
        // thread, so it is handled here.
        while (waitingForNetlist)
        {
            if (netlistReader == null || !netlistReader.isAlive())
            {
                process_event(new sopc_event(NEW_BOARD_NETLIST_FILE_EVENT));
                break;
            }
            // Wait for the netlist to be read before performing pin
            // assignments.  The SOPC Builder main thread blocks.
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException nyi)
            {
            }
        }
    }

    /**
     * The lists are raw and their elements are cast to String, so pinAssigner must add only
     * Strings.
     */
    private void handleErrorsAndWarnings()
    {
        ArrayList errors = new ArrayList();
        ArrayList warnings = new ArrayList();
        ArrayList messages = new ArrayList();
        pinAssigner.getMessages(messages, warnings, errors);
        for (String msgString : (ArrayList<String>)errors)
        {
            sopc_message msg = new sopc_message(this, "error", msgString);
            get_frame().add_message(msg);
        }
        for (String msgString : (ArrayList<String>)warnings)
        {
            sopc_message msg = new sopc_message(this, "warning", msgString);
            get_frame().add_message(msg);
        }
        for (String msgString : (ArrayList<String>)messages)
        {
            sopc_message msg = new sopc_message(this, "message", msgString);
            get_frame().add_message(msg);
        }
    }

    private boolean isNewTargetBoard()
    {
        return !boardClassName.equals(getCurrentTargetBoardClassName());
    }

    private String getCurrentTargetBoardClassName()
    {
        return getSopcSystem().get_wsa_assignment("board_class");
    }

    private sopc_class getTargetBoardClass()
    {
        return sopc_class.get_class_by_name(getCurrentTargetBoardClassName());
    }

    /**
     * Returns "" when there is no board class or no NETLIST/netlist_file entry. Otherwise the file
     * is resolved relative to the board class directory.
     */
    private String getNetlistFilename()
    {
        String filename = "";
        sopc_class boardClass = getTargetBoardClass();
        if (boardClass != null)
        {
            String shortFilename = boardClass.get_ptf().get_data("NETLIST/netlist_file");
            if (!"".equals(shortFilename))
                filename = boardClass.get_path() + "/" + shortFilename;
        }
        return filename;
    }

    /**
     * Returns "" when there is no board class. Either empty name makes the reader build an empty
     * netlist.
     */
    private String getFpgaDevice()
    {
        String fpgaDevice = "";
        sopc_class boardClass = getTargetBoardClass();
        if (boardClass != null)
        {
            fpgaDevice = boardClass.get_ptf().get_data("NETLIST/fpga_component");
        }
        return fpgaDevice;
    }

    private sopc_system getSopcSystem()
    {
        // Relies on the frame being a sopc_builder_2.
        return ((sopc_builder_2)get_frame()).m_ptf_system;
    }
}
