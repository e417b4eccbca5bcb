package com.torrazo.pinassigner.ui;

import com.torrazo.pinassigner.model.Bus;
import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.model.Pin;
import com.torrazo.pinassigner.util.NamedObject;
import com.torrazo.pinassigner.util.NumericNameComparator;
import com.torrazo.pinassigner.util.NumericNameUtils;

import java.util.ArrayList;
import java.util.Arrays;

import jptf.jptf_2;

/**
 * A node in Pin Assigner's tree structure.
 */
public class PANode implements NamedObject {
  /**
   * Kept in insertion order. getChild, getChildIndex and every index loop use this order, while
   * getChildren returns a sorted copy, so indices from the two must not be mixed.
   */
  private ArrayList children;

  private String sopcName;

  private jptf.jptf_2 ptf;

  private Device device;

  private Pin devicePin;

  private Pin fpgaPin;

  private Bus bus;

  private PANode parent;

  /**
   * Set when the pin assignment for this node was made in the Quartus II
   * project. setFpgaPin and setDevicePin clear this flag when given a pin.
   */
  protected boolean externalPinAssignment = false;

  /**
   * A null name becomes "" so getName never returns null; getChildByName and getPortByName call
   * equals on it.
   */
  public PANode(String name, jptf_2 ptf) {
    if (name == null) {
      name = "";
    }

    this.children = new ArrayList();
    this.sopcName = name;
    this.ptf = ptf;
  }

  public PANode(String name) {
    if (name == null) {
      name = "";
    }

    this.children = new ArrayList();
    this.sopcName = name;
  }

  /**
   * Sets the node's parent but does not remove it from the child list of any earlier parent.
   */
  public PANode add(PANode node) {
    children.add(node);
    node.parent = this;
    return node;
  }

  /**
   * Puts the node at index 0, so every existing child's index goes up by one.
   */
  public PANode insert(PANode node) {
    children.add(0, node);
    node.parent = this;
    return node;
  }

  public PANode getParent() {
    return parent;
  }

  public PANode[] getTreePath() {
    ArrayList list = getTreePathInternal();
    return (PANode[]) list.toArray(new PANode[list.size()]);
  }

  /**
   * Recursion reaches the root first, so the list runs root to this node, e.g. [System, cpu,
   * data].
   */
  private ArrayList getTreePathInternal() {
    ArrayList list;
    if (this.getParent() == null) {
      list = new ArrayList();
    } else {
      list = this.getParent().getTreePathInternal();
    }
    list.add(this);
    return list;
  }

  /**
   * An out-of-range index gives null rather than an exception.
   */
  public PANode getChild(int index) {
    if (index < 0 || index >= children.size()) {
      return null;
    }

    return (PANode) children.get(index);
  }

  public int getChildIndex(PANode node) {
    return children.indexOf(node);
  }

  /**
   * The removed node keeps its parent reference.
   */
  public boolean removeChild(PANode node) {
    return this.children.remove(node);
  }

  public PANode[] getChildren() {
    PANode[] array = (PANode[]) children.toArray(new PANode[children.size()]);
    Arrays.sort(array, new NumericNameComparator());
    return array;
  }

  public int getChildCount() {
    return children.size();
  }

  /**
   * Gives -1 when there are no children.
   */
  protected int getLastChildIndex() {
    return children.size() - 1;
  }

  public Device getDevice() {
    return this.device;
  }

  /**
   * Allows the user to pick the device for this node's pin assignment. The
   * device is also set on all editable children. Pins that are currently
   * assigned to other devices will be set to be unassigned.
   */
  public void setDevice(Device device) {
    // Assigned before the children are updated. Each child's closing parent check then sees the
    // same device and does not clear this node.
    this.device = device;

    // Remove invalid pin assignments.
    final Pin devicePin = getDevicePin();
    // Devices are compared by identity, not equals.
    if (devicePin != null && devicePin.getDevice() != device) {
      setDevicePin(null);
      setFpgaPin(null);
      setBus(null);
    }

    // Make our children point to this device as well
    for (int k = 0; k < getChildCount(); k++) {
      final PANode child = getChild(k);
      if (child.isEditable()) {
        child.setDevice(device);
      }
    }

    // If this node used to belong to a multi-bit bus, but
    // the device is messed up, disassociate it.
    removeBusIfNecessary();

    // If my parent doesn't agree on [my] device,
    // they need to clear all of their pin assignments.
    if (parent != null && parent.getDevice() != device) {
      // clearAssignments walks up to the root. It clears device and flag on every ancestor but
      // leaves their pins set.
      parent.clearAssignments();
    }
  }

  private void clearAssignments() {
    device = null;
    externalPinAssignment = false;
    removeBusIfNecessary();

    if (parent != null) {
      parent.clearAssignments();
    }
  }

  public Pin getFpgaPin() {
    return this.fpgaPin;
  }

  /**
   * Delegates to the parent; the root returns null.
   */
  protected Device getFpgaDevice() {
    PANode parent = getParent();
    if (parent != null) {
      return parent.getFpgaDevice();
    }
    return null;
  }

  /**
   * A null pin leaves the external flag as it was.
   */
  public void setFpgaPin(Pin fpgaPin) {
    this.fpgaPin = fpgaPin;
    if (this.fpgaPin != null) {
      externalPinAssignment = false;
    }
  }

  public Pin getDevicePin() {
    return this.devicePin;
  }

  /**
   * Allows the user to set the pin for this node. A non-null pin clears the
   * externalPinAssignment flag.
   */
  public void setDevicePin(Pin devicePin) {
    // Stored before setDevice is called. The pin-device check in setDevice then sees this pin on
    // the matching device and keeps it.
    this.devicePin = devicePin;

    if (devicePin != null) {
      // If the device in the Quartus II project does not match the
      // device we're trying to assign a pin on, change.
      if (this.getDevice() != devicePin.getDevice()) {
        this.setDevice(devicePin.getDevice());
      }

      externalPinAssignment = false;
    }

    // If a pin changed, but this node used to be in a bus,
    // we need to remove it from that bus.
    removeBusIfNecessary();
  }

  /**
   * Only a leaf port under a multi-bit port acts here. The parent's bus is kept only if its
   * ordered pins match the children's device pins one for one, in getChild order.
   */
  private void removeBusIfNecessary() {
    if (!this.isSingleBitPort()) {
      return;
    }

    final PANode parent = this.parent;
    if (parent != null && parent.isMultiBitPort()) {
      Bus bus = parent.getBus();
      if (bus == null) {
        return;
      }
      boolean nullBus = false;
      final Pin[] orderedPins = bus.getOrderedPins();
      // For example, 8 child bits and a 7-pin bus drop the bus. Extra bus pins beyond the child
      // count are not checked.
      if (orderedPins.length < parent.getChildCount()) {
        nullBus = true;
      } else {
        for (int k = 0; k < parent.getChildCount(); k++) {
          if (orderedPins[k] != parent.getChild(k).getDevicePin()) {
            nullBus = true;
            break;
          }
        }
      }
      if (nullBus) {
        // We're no longer a part of the bus.
        parent.setBus(null);
      }

    }

  }

  /**
   * With no bus of its own, the node reports the nearest ancestor's bus.
   */
  public Bus getBus() {
    if (bus == null && getParent() != null) {
      return getParent().getBus();
    }
    return bus;
  }

  public void setBus(Bus bus) {
    this.bus = bus;
  }

  /**
   * Used to tell this node that its pin assignment was made in a Quartus II
   * project file rather than in the Pin Assigner system model.
   */
  public void setPinAssignedInQuartus(boolean external) {
    // Assignments are wiped on any change into or out of the external state; false to false keeps
    // them.
    boolean wasExternal = this.externalPinAssignment;
    this.externalPinAssignment = external;

    if (external || wasExternal) {
      // Remove all of our netlist assignments so that we are forced
      // to recalculate them.
      setDevice(null);
      // These setters clear the flag only for a non-null pin, so the value set above survives
      // these null calls.
      setDevicePin(null);
      setFpgaPin(null);
      setBus(null);
    }

    // Alert my tree children
    for (int k = 0; k < getChildCount(); k++) {
      PANode child = getChild(k);
      // Every child gets the same flag, editable or not.
      child.setPinAssignedInQuartus(external);
    }

    // If this node has an external assignment but its parent does not,
    // the parent's netlist assignments have to be cleared.
    if (parent != null) {
      if (external && !parent.isPinAssignedInQuartus()) {
        parent.clearAssignments();
      }
    }
  }

  /**
   * Returns true if the external pin assignment flag has been set.
   * 
   * See setPinAssignedInQuartus().
   */
  public boolean isPinAssignedInQuartus() {
    return this.externalPinAssignment;
  }

  public jptf_2 getPtf() {
    return this.ptf;
  }

  protected jptf_2 getSystemPtf() {
    if (parent != null) {
      return parent.getSystemPtf();
    }
    return null;
  }

  protected void setPtf(jptf_2 ptf) {
    this.ptf = ptf;
  }

  public String getName() {
    return this.sopcName;
  }

  public void setName(String sopcName) {
    if (sopcName == null) {
      sopcName = "";
    }

    this.sopcName = sopcName;
  }

  public String toString() {
    return getName();
  }

  /** Can an editor set the device part of the pin assignment at this node? */
  public boolean canAssignDevice() {
    return false;
  }

  /** Can an editor set the pin part of the pin assignment at this node? */
  public boolean canAssignPin() {
    return false;
  }

  public boolean canAssignBus() {
    return false;
  }

  public boolean isPort() {
    return false;
  }

  /**
   * A port with no children is one bit; a port with children is a multi-bit port.
   */
  public boolean isSingleBitPort() {
    return isPort() && getChildCount() == 0;
  }

  public boolean isMultiBitPort() {
    return isPort() && getChildCount() != 0;
  }

  public boolean isSlave() {
    return false;
  }

  public boolean isMaster() {
    return false;
  }

  public boolean isModule() {
    return false;
  }

  /**
   * A node without children is never editable here; otherwise it is editable if any descendant is.
   */
  public boolean isEditable() {
    for (int k = 0; k < getChildCount(); k++) {
      // Editable if any of the children are editable
      if (getChild(k).isEditable()) {
        return true;
      }
    }
    return false;
  }

  public boolean isEnabled() {
    PANode parent = this.getParent();
    if (parent != null) {
      return parent.isEnabled();
    }
    return true;
  }

  protected boolean arePinAssignmentsRequired() {
    PANode parent = this.getParent();
    if (parent != null) {
      return parent.arePinAssignmentsRequired();
    }
    return false;
  }

  /**
   * A PANode is assigned if all of its single-bit ports are assigned.
   */
  public boolean isAssigned() {
    // A node with no single-bit ports below it counts as assigned, since 0 == 0.
    if (getSingleBitPortCount(false) == getSingleBitPortCount(true)) {
      return true;
    }
    return false;
  }

  public int getSingleBitPortCount(boolean onlyAssignedPorts) {
    int result = 0;

    for (int i = 0; i < getChildCount(); ++i) {
      PANode child = getChild(i);
      if (child.isPort() && child.getChildCount() == 0) {
        if (!onlyAssignedPorts || child.isAssigned()) {
          ++result;
        }
      } else {
        result += child.getSingleBitPortCount(onlyAssignedPorts);
      }
    }

    return result;
  }

  public String getBoardName() {
    PANode parent = this.getParent();
    if (parent != null) {
      return parent.getBoardName();
    }
    return "";
  }

  /**
   * Creates the nodes for each of the bus signals. Does nothing by default.
   */
  public void assignBusSignals() {
  }

  protected PANode getChildByName(String name) {
    for (int k = 0; k < getChildCount(); k++) {
      final PANode child = getChild(k);
      if (child.getName().equals(name)) {
        return child;
      }
    }
    return null;
  }

  protected PANode getChildByPtf(jptf_2 childPtf) {
    for (int k = 0; k < getChildCount(); k++) {
      final PANode child = getChild(k);
      if (child.getPtf() == childPtf) {
        return child;
      }
    }
    return null;
  }

  protected PortNode getPortByName(String name) {
    for (int k = 0; k < getChildCount(); k++) {
      final PANode child = getChild(k);
      if (child.getName().equals(name) && child.isPort()) {
        return (PortNode) child;
      }
    }
    return null;
  }

  /**
   * Finds a descendant by its slash-separated path. This is slow because the
   * getChildByName operations require string matching.
   */
  public PANode getChildByPath(String path) {
    if (path == null || "".equals(path)) {
      return null;
    }

    // "cpu/data/bit" splits into "cpu" and "data/bit". For "cpu" the second pattern does not
    // match, so subPath equals name and is reset to "".
    String name = path.replaceAll("/.*$", "");
    String subPath = path.replaceAll("^[^/]*/", "");
    if (name.equals(subPath)) {
      subPath = "";
    }
    PANode child = getChildByName(name);
    if (child == null && "".equals(subPath) && name.endsWith("]")) {
      // A name of the form B_DATA[3] is looked up as the bit
      // B_DATA[3] below the port B_DATA.
      subPath = name;
      // The greedy match removes everything from the first '[' to the last ']', so "X[1][2]"
      // becomes "X".
      name = name.replaceAll("\\[.*\\]", "");
      child = getChildByName(name);
    }

    if (child != null) {
      // Compares the whole path, so after the bracket rewrite the lookup still descends. A path
      // like "a/" descends with "" and so returns null.
      if (path.equals(name)) {
        return child;
      } else {
        return child.getChildByPath(subPath);
      }
    }
    return null;
  }

  protected void removeChildren() {
    // Removes from the end, so the remaining indices stay valid.
    while (getChildCount() > 0) {
      this.removeChild(getChild(getChildCount() - 1));
    }
  }

  public Netlist getNetlist() {
    PANode parent = this.getParent();
    if (parent != null) {
      return parent.getNetlist();
    }
    return null;
  }

  /**
   * Sets all of the netlist references in this subtree to null so that they
   * can be regenerated after the model has been reloaded.
   */
  protected void removeNetlistReferences() {
    // Writes the fields directly, bypassing the setters, so no device or bus change spreads and
    // the external flag is kept.
    device = null;
    devicePin = null;
    fpgaPin = null;
    bus = null;

    for (int k = 0; k < getChildCount(); k++) {
      this.getChild(k).removeNetlistReferences();
    }
  }

  protected String getBoardSpecificPortSettingPath(String portName) {
    String boardName = getBoardName();
    if ("".equals(boardName)) {
      // For board "B" and port "p" the result is "BOARD_COMPONENT B/p".
      return portName;
    }

    return "BOARD_COMPONENT " + boardName + "/" + portName;
  }

  public String getPath() {
    // We want to return "" for a SystemNode
    if (this instanceof SystemNode) {
      return "";
    }

    PANode parent = getParent();
    String parentPath = "";
    if (parent != null) {
      parentPath = parent.getPath();
    }

    if (parentPath.length() != 0) {
      parentPath += "/";
    }

    return parentPath + this.getName();
  }

  /**
   * Examine the pins of each of this Node's children.
   * If all of the children are on the same device and their pins share the
   * same base name, assign a bus of those pins to this node.
   * 
   * @return true if the bus could be set
   */
  public boolean setBusIfPossible() {
    if (!isMultiBitPort()) {
      return false;
    }

    // getBus includes inherited buses, so a node under an ancestor that has a bus never gets its
    // own.
    if (getBus() != null) {
      return false;
    }

    // Children of a multi-bit port are cast to PortNode. Pins go into the bus in getChild order,
    // the same order removeBusIfNecessary checks.
    final Pin firstPin = ((PortNode) getChild(0)).getDevicePin();

    if (firstPin == null) {
      return false;
    }

    final Device firstDevice = firstPin.getDevice();
    final String firstName = NumericNameUtils.getName(firstPin.getName());

    boolean isASet = true;

    for (int k = 1; k < getChildCount(); k++) {
      final Pin otherPin = ((PortNode) getChild(k)).getDevicePin();
      // Any unassigned bit means no bus.
      if (otherPin == null) {
        return false;
      }
      final boolean sameDevice = firstDevice == otherPin.getDevice();
      final boolean sameName = firstName.equals(NumericNameUtils.getName(otherPin.getName()));
      if (!sameDevice || !sameName) {
        isASet = false;
        break;
      }
    }

    if (isASet) {
      Bus bus = new Bus(firstName);
      for (int k = 0; k < getChildCount(); k++) {
        final Pin pin = getChild(k).getDevicePin();
        bus.addPin(pin);
      }
      setBus(bus);
    }

    return isASet;
  }

  /**
   * Post-order: children settle their bus and device before this node inspects them. Only this
   * node's result is returned; a leaf returns false.
   */
  public boolean propagateCommonSettingsUpTheTree() {
    if (getChildCount() == 0) {
      return false;
    }

    for (int k = 0; k < getChildCount(); k++) {
      this.getChild(k).propagateCommonSettingsUpTheTree();
    }

    final boolean res1 = setBusIfPossible();
    final boolean res2 = propagateDeviceUpTheTree();
    // Non-short-circuit | so the device step runs even when a bus was set.
    return res1 | res2;
  }

  /**
   * Only fills in a missing device. Children assigned in Quartus are ignored. A child with a null
   * device counts as a differing value.
   */
  private boolean propagateDeviceUpTheTree() {
    if (getDevice() != null) {
      return false;
    }

    boolean isAllSameDevice = true;
    boolean firstFound = false;
    Device commonDevice = null;
    nopropdevice: for (int k = 0; k < getChildCount(); k++) {
      PANode child = this.getChild(k);
      if (!child.isPinAssignedInQuartus()) {
        if (!firstFound) {
          commonDevice = child.getDevice();
          firstFound = true;
        }
        if (commonDevice != child.getDevice()) {
          isAllSameDevice = false;
          break nopropdevice;
        }
      }
    }

    if (!isAllSameDevice) {
      commonDevice = null;
    }

    boolean changed = false;
    // Device is null here, so this is true only when a common non-null device was found.
    if (this.getDevice() != commonDevice) {
      device = commonDevice;
      changed = true;
    }

    return changed;
  }

}
