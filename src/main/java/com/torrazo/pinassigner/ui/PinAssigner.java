/*
 * Builds the Swing pin table for an SOPC system and gathers its validation messages.
 * createPinTable roots a SystemNode holding the netlist in a PinAssignerTreeTableModel and wraps
 * it in a JTreeTable whose non-first columns get combo-box editors and renderers;
 * updateModelFromSopcSystem then fills the tree from the system and expands the root. setNetlist
 * swaps the netlist, refills the tree and updates the model, in that order. getMessages collects
 * netlist errors, then warnings from two inner validators that walk the tree from the root, then a
 * partial-mapping error, while the remaining public actions delegate to the model.
 */
package com.torrazo.pinassigner.ui;

import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.model.Pin;
import com.sun.examples.JTreeTable.JTreeTable;
import com.sun.examples.JTreeTable.TreeTableModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import jptf.jptf_2;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_system;

import sopc_wizard.sopc_ui;

public class PinAssigner {
  private JTreeTable treeTable;

  private PinAssignerTreeTableModel model;

  public PinAssigner(sopc_system sopcSystem, Netlist netlist, sopc_ui ui) {
    // createPinTable assigns this.model as a side effect, and updateModelFromSopcSystem needs both
    // that model and treeTable, so this order is required.
    this.treeTable = createPinTable(sopcSystem, netlist, ui);
    // Call this after createPinTable(). We have to have a model by then.
    this.updateModelFromSopcSystem(sopcSystem);
  }

  /**
   * Shares the instance lock with updateModelFromSopcSystem, so a netlist swap and a tree refill
   * cannot interleave; without a model nothing happens.
   */
  public synchronized void setNetlist(sopc_system sopcSystem, Netlist netlist) {
    if (model != null) {
      model.setNetlist(netlist);
      updateModelFromSopcSystem(sopcSystem);
      model.update();
    }
  }

  public JTreeTable getPinTable() {
    return treeTable;
  }

  private JTreeTable createPinTable(sopc_system sopcSystem, Netlist netlist, sopc_ui ui) {
    final SystemNode node = new SystemNode("System");
    node.setNetlist(netlist);
    this.model = new PinAssignerTreeTableModel(node, netlist, ui);
    // setTargetBoard reads model.getRoot(), so it must run after the model is assigned on the
    // previous line.
    setTargetBoard(sopcSystem.get_board_component());
    final JTreeTable table = new JTreeTable(model);

    // Column 0 keeps the table's default editor and renderer; every later column gets a combo-box
    // editor, the combo-style renderer and the model's multi-row setting for that index.
    for (int i = 1; i < model.getColumnCount(); ++i) {
      TableColumn column = table.getColumnModel().getColumn(i);
      column.setCellEditor(new PinAssignerComboBoxEditor(model));

      column.setCellRenderer(new ComboBoxTableCellRenderer(this));
      table.setCanAssignMultipleRows(i, model.canAssignMultipleRows(i));
    }

    // Apply the model's preferred width to each column.
    for (int i = 0; i < model.getColumnCount(); ++i) {
      // Widths are applied to every column, including column 0, after the editors are installed.
      final int preferredColumnWidth = model.getPreferredColumnWidth(i);
      table.getColumnModel().getColumn(i).setPreferredWidth(preferredColumnWidth);
    }

    return table;
  }

  public void setEnabled(boolean b) {
    this.treeTable.setEnabled(b);
  }

  /**
   * Casts the root to SystemNode, so it must run only after the model exists.
   */
  public void setTargetBoard(String boardName) {
    ( (SystemNode) model.getRoot()).setBoardName(boardName);
  }

  public ArrayList addPinAssignment(String path, String pinAssignment, String deviceAssignment) {
    return model.addPinAssignment(path, pinAssignment, deviceAssignment);
  }

  /**
   * Lets the model assign pins automatically.
   */
  public void autoAssignPins() {
    model.autoAssignPins();
  }

  public void unassignPins() {
    model.unassignAllPins();
  }

  public synchronized void updateModelFromSopcSystem(sopc_system sopcSystem) {
    if (model != null) {
      ( (SystemNode) model.getRoot()).updateModelFromSopcSystem(sopcSystem, model);
    }
    // expandRoot runs even when model is null, so treeTable must already be built before any call.
    this.treeTable.expandRoot();
  }

  /**
   * Appends to the caller's lists and does nothing without a model or netlist. The partial-mapping
   * notice is an error.
   */
  public void getMessages(ArrayList messages, ArrayList warnings, ArrayList errors) {
    // With no model or netlist, the caller's lists are left untouched.
    if (this.model == null)
      return;

    final Netlist netlist = model.getNetlist();
    if (netlist == null)
      return;

    // Netlist errors are added first, so they come before any validator output in the errors list.
    errors.addAll(Arrays.asList(netlist.getErrors()));

    EnumeratedTopLevelPortValidator topLevelPortValidator = new EnumeratedTopLevelPortValidator(model);
    topLevelPortValidator.getMessages(messages, warnings, errors);

    {
      SharedPortValidator validator = new SharedPortValidator(model);
      validator.getMessages(messages, warnings, errors);
    }

    // The errors list is passed in, so the partial-mapping notice lands among errors rather than
    // warnings.
    addErrorMessageIfSystemIsPartiallyAssigned(errors);
  }

  private void addErrorMessageIfSystemIsPartiallyAssigned(ArrayList messages) {

    final SystemNode root = (SystemNode) model.getRoot();

    // The check runs only when the root reports that pin assignments are required.
    if (root.arePinAssignmentsRequired()) {
      final int SPPCount = root.getSingleBitPortCount(false);
      final int assignedSPPCount = root.getSingleBitPortCount(true);

      // For example, 10 single-bit ports with 7 assigned give "7 of 10 pins are mapped..."; equal
      // counts, including 0 of 0, add nothing.
      if (SPPCount != assignedSPPCount) {
        messages.add("" + assignedSPPCount + " of " + SPPCount 
            + " pins are mapped. You must finish mapping all signals, or remove all pin mappings.");
      }
    }
  }

  /**
   * Checks only direct children of the root that are modules backed by a sopc_module, warning when
   * their ports must be pinned in Quartus II.
   */
  private class EnumeratedTopLevelPortValidator {
    SystemNode root;

    public EnumeratedTopLevelPortValidator(TreeTableModel model) {
      this.root = (SystemNode) model.getRoot();
    }

    public void getMessages(ArrayList messages, ArrayList warnings, ArrayList errors) {

      if (!root.arePinAssignmentsRequired()) {
        return;
      }

      for (int k = 0; k < root.getChildCount(); k++) {
        final PANode child = root.getChild(k);
        if (child.isModule()) {
          final jptf_2 ptf = child.getPtf();
          if (ptf != null && ptf instanceof sopc_module) {
            final sopc_module module = (sopc_module) ptf;
            warnIfTopLevelPortsAreNotEnumerated((ModuleNode) child, module, warnings);
          }
        }
      }
    }

    private void warnIfTopLevelPortsAreNotEnumerated(ModuleNode node, sopc_module dev, ArrayList warnings) {
      // A warning is added only when the module neither enumerates its top-level ports nor has its
      // pins assigned automatically.
      if (!node.topLevelPortsAreEnumerated() && !node.pinsAssignedAutomatically()) {
        warnings.add("Pin assignments for <b>" + dev.get_data() 
            + "</b> must be made in your Quartus II project.");
      }
    }
  }

  /**
   * Used to find a list of top-level ports that are using the same FPGA pin.
   */
  private class SharedPortValidator {
    SystemNode root;

    /**
     * Keys are FPGA pins and values are the single-bit PortNodes assigned to them; the map is
     * filled once in the constructor, so later tree changes are not reflected.
     */
    HashMap fpgaPinToPortNodeMap = new HashMap();

    public SharedPortValidator(TreeTableModel model) {
      this.root = (SystemNode) model.getRoot();
      populateFpgaPinToPortNodeMap();
    }

    public void getMessages(ArrayList messages, ArrayList warnings, ArrayList errors) {
      final Iterator iterator = fpgaPinToPortNodeMap.keySet().iterator();
      while (iterator.hasNext()) {
        final Pin fpgaPin = (Pin) iterator.next();
        final ArrayList ports = (ArrayList) fpgaPinToPortNodeMap.get(fpgaPin);
        // A pin used by a single port needs no checks; each shared group runs all three checks
        // independently, so one group can yield several warnings.
        if (ports.size() < 2) {
          continue;
        }
        warnIfSharedPortNotInAvalonTristateInterface(ports, messages, warnings);
        warnIfSharedAssignmentIsInSameMultiBitPort(ports, messages, warnings);
        warnIfSharedPortHasDifferentPortTypes(ports, messages, warnings);
      }
    }

    private void warnIfSharedAssignmentIsInSameMultiBitPort(ArrayList ports, ArrayList messages, ArrayList warnings) {
      // Pairs are visited with i < j, so each pair is reported once; for ports A, B and C sharing
      // a pin under one multi-bit parent, three warnings follow: A/B, A/C and B/C.
      for (int i = 0; i < ports.size() - 1; ++i) {
        PortNode p1 = (PortNode) ports.get(i);
        // Only p1's parent is tested as multi-bit; p2 is then matched by having the very same
        // parent node.
        if (p1.getParent().isMultiBitPort()) {
          for (int j = i + 1; j < ports.size(); ++j) {
            PortNode p2 = (PortNode) ports.get(j);
            if (p1.getParent() == p2.getParent()) {
              warnings.add("Ports <b>" + p1.getPath() 
                  + "</b> and <b>" + p2.getPath() 
                  + "</b> are in the same bus, and should not have the same pin assignment.");
            }
          }
        }
      }
    }

    private void warnIfSharedPortHasDifferentPortTypes(ArrayList ports, ArrayList messages, ArrayList warnings) {
      // Compares every pair in the group, so three ports of three different types also give three
      // warnings.
      for (int i = 0; i < ports.size() - 1; ++i) {
        PortNode p1 = (PortNode) ports.get(i);
        final String p1Type = p1.getSopcPortType();
        for (int j = i + 1; j < ports.size(); ++j) {
          PortNode p2 = (PortNode) ports.get(j);
          if (!p1Type.equals(p2.getSopcPortType())) {
            warnings.add("Ports <b>" + p1.getPath() 
                + "</b> and <b>" + p2.getPath() 
                + "</b> have the same pin assignment, but are of different types.");
          }
        }
      }
    }

    private void warnIfSharedPortNotInAvalonTristateInterface(ArrayList ports, ArrayList messages, ArrayList warnings) {
      for (int i = 0; i < ports.size(); ++i) {
        PortNode p = (PortNode) ports.get(i);
        // Every port in the group is tested on its own, so a shared pin whose ports are all
        // outside avalon_tristate slaves gives one warning per port.
        if (!isPortInAvalonTristateInterface(p)) {
          warnings.add("Port <b>" + p.getPath() 
              + "</b> has a shared pin assignment, but is not in an avalon_tristate slave.");
        }
      }
    }

    private boolean isPortInAvalonTristateInterface(PortNode p) {
      return "avalon_tristate".equals(p.getSopcBusType());
    }

    /**
     * Ports without an FPGA pin are skipped; grouping relies on Pin's equals and hashCode as
     * HashMap keys.
     */
    private void populateFpgaPinToPortNodeMap() {
      ArrayList portNodes = new ArrayList();
      getAllSingleBitPortNodes(root, portNodes);

      for (int i = 0; i < portNodes.size(); ++i) {
        final PortNode node = (PortNode) portNodes.get(i);
        final Pin fpgaPin = node.getFpgaPin();
        if (fpgaPin != null) {
          ArrayList ports = (ArrayList) fpgaPinToPortNodeMap.get(fpgaPin);
          if (ports == null) {
            ports = new ArrayList();
            fpgaPinToPortNodeMap.put(fpgaPin, ports);
          }
          ports.add(node);
        }
      }
    }

    private void getAllSingleBitPortNodes(PANode node, ArrayList portNodes) {
      // Recursion stops at ports that are not buses and collects them; bus ports and non-port
      // nodes are descended into, which assumes every port node is a PortNode.
      if (node.isPort() && !((PortNode) node).isBus()) {
        portNodes.add(node);
      } else {
        for (int i = 0; i < node.getChildCount(); ++i) {
          getAllSingleBitPortNodes(node.getChild(i), portNodes);
        }
      }
    }
  }

  private static class ComboBoxTableCellRenderer extends DefaultTableCellRenderer  {
    private final PinAssigner pinAssigner;

    private ComboBoxTableCellRenderer(PinAssigner pinAssigner) {
      this.pinAssigner = pinAssigner;
    }

    public Component getTableCellRendererComponent(final JTable table, 
                                                   Object value, 
                                                   boolean isSelected, 
                                                   final boolean hasFocus, 
                                                   final int row, 
                                                   final int column) {
      final Component result;
      // Only selected, editable cells are drawn as a one-item combo box in selection colours,
      // hinting that the value can be changed; a new JComboBox is built on each such call, and
      // every other cell gets the default label rendering.
      if (table.isCellEditable(row, column) && isSelected) {
        // Make the cell look like it's editable.
        JComboBox comboBox = new JComboBox();
        comboBox.addItem(value);
        comboBox.setSelectedItem(value);
        comboBox.setForeground(table.getSelectionForeground());
        comboBox.setBackground(table.getSelectionBackground());
        result = comboBox;
      } else {
        result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      }

      return result;
    }
  }

}
