package com.torrazo.pinassigner.ui;

import com.torrazo.pinassigner.model.Bus;
import com.torrazo.pinassigner.model.Device;
import com.torrazo.pinassigner.model.Netlist;
import com.torrazo.pinassigner.model.Pin;
import com.torrazo.pinassigner.util.NumericNameComparator;

import java.util.Arrays;
import java.util.List;

import jptf.jptf_2;

import sopc_ptf.sopc_port;

/**
 * A system-module port in the pin mapper tree. A single-bit port has no children. A bus has one
 * child PortNode per bit, held highest bit first. Those children have no ptf of their own, so
 * direction, editability, sharing and saved assignments go through the parent.
 */
public class PortNode extends PANode
{
    /**
     * Bit number of the last child. With 4 children and lsb 2, children 0 to 3 are named name[5]
     * down to name[2].
     */
    private int lsb = 0;
    private int width;

    public static String FPGA_PIN_ASSIGNMENT = "pin_assignment";
    public static String DEVICE_PIN_ASSIGNMENT = "component_pin";
    public static String EXTERNAL_PIN_ASSIGNMENT = "use_quartus_pin_assignment";

    private static String PORT_LSB = "lsb";
    private static String PORT_TYPE = "type";
    private static String PORT_IS_EDITABLE = "editable";
    private static String PORT_DIRECTION = "direction";
    private static String PORT_IS_SHARED = "is_shared";
    private static String PORT_ORIGINALLY_SHARED = "originally_shared";

    public PortNode(String name, jptf_2 ptf, int width)
    {
        super(name, ptf);
        setWidth(width);
        if (ptf != null)
        {
            // Initially, set the originally shared property to the value of
            // "is_shared", but only the first time this property is set.
            if (ptf.get_data(PORT_ORIGINALLY_SHARED).length() == 0)
            {
                String isShared = ptf.get_data(PORT_IS_SHARED);
                ptf.set_data(PORT_ORIGINALLY_SHARED, isShared);
            }
        }
    }

    /**
     * Used for planned ports that have no ptf, such as the per-bit children that setWidth creates.
     */
    public PortNode(String name)
    {
        super(name);
        setWidth(1);
    }

    /**
     * Keeps every child castable to PortNode, which setLSB and getSingleBitPorts rely on.
     */
    public PANode insert(PANode child)
    {
        if (!(child instanceof PortNode))
            throw new IllegalArgumentException("PortNode children must be other PortNodes.");
        return super.insert(child);
    }

    public PANode add(PANode child)
    {
        if (!(child instanceof PortNode))
            throw new IllegalArgumentException("PortNode children must be other PortNodes.");
        return super.add(child);
    }

    public boolean isBus()
    {
        // A port is a bus if its width is anything but 1.
        return (width != 1);
    }

    public boolean canAssignBus()
    {
        // A port can assign a bus if it is a "bus" (more or less than 1 bit wide)
        if (isBus())
            return true;
        return false;
    }

    public boolean canAssignPin()
    {
        // A port can assign a single pin if it is a single bit port.
        if (isBus())
            return false;
        return true;
    }

    public boolean canAssignDevice()
    {
        return true;
    }

    public boolean isPort()
    {
        return true;
    }

    /**
     * Returns "" when there is neither a ptf here nor a parent port to ask.
     */
    public String getDirection()
    {
        String dir = "";

        jptf_2 ptf = getPtf();
        if (ptf == null)
        {
            // a planned port won't have a jptf, so get the direction from the
            // PortNode parent
            PANode parent = getParent();
            if (parent != null && parent.isPort())
                dir = ((PortNode)parent).getDirection();
        }
        else
            dir = ptf.get_data(PORT_DIRECTION);
        return dir;
    }

    /**
     * This is an exact, case-sensitive match, so an empty direction makes isInput, isOutput and
     * isInOut all false.
     */
    public boolean isInput()
    {
        return "input".equals(getDirection());
    }

    public boolean isOutput()
    {
        return "output".equals(getDirection());
    }

    public boolean isInOut()
    {
        return "inout".equals(getDirection());
    }

    /**
     * Overridden PANode method to save pin assignments in the jptf when this
     * method gets called for single bit ports.
     */
    public void setFpgaPin(Pin pin)
    {
        super.setFpgaPin(pin);
        // Save the pin assignment in the jptf.
        savePinAssignment(FPGA_PIN_ASSIGNMENT);
    }

    /**
     * Overridden PANode method to save pin assignments in the jptf when this
     * method gets called for single bit ports.
     */
    public void setDevicePin(Pin devicePin)
    {
        super.setDevicePin(devicePin);
        // Save the pin assignment in the jptf.
        savePinAssignment(DEVICE_PIN_ASSIGNMENT);
    }

    /**
     * A bus bit has no ptf, so the whole bus string is rewritten through its parent. Nothing is
     * saved when neither this port nor a parent port has a ptf.
     */
    private void savePinAssignment(String assignmentKind)
    {
        // Determine which port should write out the pin assignments
        PortNode portToUpdate = null;
        if (getPtf() != null)
            portToUpdate = this;
        else
        {
            PANode parent = getParent();
            if (parent != null && parent instanceof PortNode)
                portToUpdate = (PortNode)parent;
        }

        // Update the pin assignment
        if (portToUpdate != null)
            portToUpdate.savePinAssignmentInPtf(assignmentKind);
    }

    /**
     * Only "0" makes a port read-only; an empty or any other value leaves it editable. A planned
     * port is read-only only when its parent port is.
     */
    public boolean isEditable()
    {
        jptf_2 ptf = getPtf();
        if (ptf == null)
        {
            // A planned port won't have a jptf, so check if a PortNode parent
            // is editable.
            PANode parent = getParent();
            if(parent != null && parent.isPort() && parent.isEditable() == false)
                return false;
            // Default to editable.
            return true;
        }
        String editable = ptf.get_data(PORT_IS_EDITABLE);
        if ("".equals(editable))
        {
            // No value set; default to editable.
            return true;
        }
        if ("0".equals(editable))
            return false;
        return true;
    }

    /**
     * The order of the checks matters. A read-only single-bit port counts as assigned even without
     * a pin, and an "Assign in Quartus" mark outranks a missing FPGA pin.
     */
    public boolean isAssigned()
    {
        boolean assigned;
        if (!isSingleBitPort())
        {
            // Bus ports return true if at least one connection has been made
            assigned = super.isAssigned();
        }
        else if (!isEditable())
        {
            assigned = true;
        }
        else if (isPinAssignedInQuartus())
        {
            // Consider "Assign in Quartus" to be a reasonable assignment on
            // single-bit ports.
            assigned = true;
        }
        else
        {
            // Assignment to a single bit port requires only an fpga pin
            assigned = (getFpgaPin() != null);
        }
        return assigned;
    }

    /**
     * Builds one comma-separated slot per bit, in getSingleBitPorts order. Unassigned slots stay
     * empty so positions stay aligned with bits. Device slots take the form "dev1.A3" or the
     * Quartus marker. For example, three bits with only the middle one on A3 give ",A3,".
     */
    private String getPinAssignmentForPtf(String assignmentType)
    {
        StringBuffer sb = new StringBuffer();
        PortNode[] ports = getSingleBitPorts();
        for (int i = 0; i < ports.length; i++)
        {
            PortNode port = ports[i];
            if (i != 0)
                sb.append(",");
            if (FPGA_PIN_ASSIGNMENT.equals(assignmentType))
            {
                Pin pin = port.getFpgaPin();
                if (pin != null)
                    sb.append(pin.getNumber());
            }
            else
            {
                if (port.isPinAssignedInQuartus())
                {
                    sb.append(EXTERNAL_PIN_ASSIGNMENT);
                }
                else
                {
                    Pin pin = port.getDevicePin();
                    if (pin != null)
                    {
                        String devName = pin.getDevice().getName();
                        String pinNumber = pin.getNumber();
                        sb.append(devName + "." + pinNumber);
                    }
                }
            }
        }
        String pinAssignmentString = sb.toString();
        // Null only for an empty result, which in practice is an unassigned single-bit port. An
        // unassigned 3-bit bus still yields ",,".
        if ("".equals(pinAssignmentString))
            pinAssignmentString = null;
        return pinAssignmentString;
    }

    /**
     * Writes to this port's own ptf under the board-specific path. When pin_assignment_node_path
     * is set, the same value is mirrored into the system ptf under that node. An empty string is
     * written rather than null.
     */
    private void savePinAssignmentInPtf(String assignmentType)
    {
        jptf_2 ptf = getPtf();
        if (ptf == null)
            return;

        // Get the pin assignment string from the GUI and translate it to a
        // string that can be saved in the .ptf.
        String pinAssignmentString = getPinAssignmentForPtf(assignmentType);
        if (pinAssignmentString == null)
            pinAssignmentString = "";

        // Using the name of the netlist file in the board class, save the pin
        // assignment in the appropriate place in the .ptf.
        String boardClassAssgnName = getBoardSpecificPortSettingPath(assignmentType);
        ptf.set_data(boardClassAssgnName, pinAssignmentString);

        // Save the pin assignments in the system module, if a system module is
        // already associated with this .ptf file.
        String systemInfo = ptf.get_data("pin_assignment_node_path");
        if (!"".equals(systemInfo))
        {
            jptf_2 systemPtf = getSystemPtf();
            if (systemPtf != null)
            {
                // Save using the path specified by "pin_assignment_node_path" in
                // the system module.
                String nodeName = systemInfo + "/" + boardClassAssgnName;
                systemPtf.set_data(nodeName, pinAssignmentString);
            }
        }
    }

    /**
     * Perform an automatic assignment of bus signals, by associating
     * corresponding signals on the system module and target device in the order
     * they appear.  This is useful when the signal names can't be matched
     * between the system module and target board (e.g. when they are defined in
     * the .ptf file).
     */
    public void assignBusSignals()
    {
        Bus bus = getBus();
        if (bus == null)
            return;

        Device fpgaDevice = getFpgaDevice();
        PANode[] sopcNodes = getChildren();
        Pin[] devicePins = bus.getPorts();

        // Make arbitrary individual pin assignments on this bus
        int n = 0;
        // Pairs children and bus pins by index; whichever list is longer keeps its extra entries
        // untouched.
        while (n < sopcNodes.length && n < devicePins.length)
        {
            PANode sopcNode = sopcNodes[n];
            Pin devicePin = devicePins[n];

            // Connect these ports.
            sopcNode.setDevicePin(devicePin);
            Pin fpgaPin = devicePin.getConnectedPinOn(fpgaDevice);
            sopcNode.setFpgaPin(fpgaPin);

            n++;
        }

        // After setting individual pins, re-associate this bus with the device pins.
        setBus(bus);
    }

    /**
     * Parses the slot lists written by getPinAssignmentForPtf; slot n goes to the nth sorted
     * single-bit port. Missing slots count as "". split also drops trailing empty slots, so "A1,,"
     * behaves like "A1". A bit with both slots empty keeps its current pins rather than being
     * cleared. Returns true if any bit changed.
     */
    protected boolean setFpgaPinNumber(String fpgaPinNumber, String devicePinNumber)
    {
        boolean change = false;
        String[] fpgaPinNumbers = fpgaPinNumber.split(",");
        String[] devicePinNumbers = devicePinNumber.split(",");

        PortNode[] ports = getSingleBitPorts();
        int n = 0;
        while (n < ports.length)
        {
            PortNode port = ports[n];
            String singlePinNumber;
            String singleDevicePin;
            if (n < fpgaPinNumbers.length)
                singlePinNumber = fpgaPinNumbers[n];
            else
                singlePinNumber = "";
            if (n < devicePinNumbers.length)
                singleDevicePin = devicePinNumbers[n];
            else
                singleDevicePin = "";

            if (!"".equals(singlePinNumber) || !"".equals(singleDevicePin))
            {
                boolean pinChange = port.assignFpgaPin(singlePinNumber, singleDevicePin);
                change |= pinChange;
            }
            n++;
        }
        return change;
    }

    /**
     * @param fpgaPinNumber the pin number of the fpga pin to assign to this
     * port, or "" if no direct fpga pin assignment should be made, and use the
     * device pin assignment (next parameter) instead.
     * @param devicePinNumber the pin number of the device pin to assign to this
     * port, or "" any device pin may be used, and the corresponding fpga pin
     * should be inferred.  May include, the component path of the device, in
     * for, "dev1.A3", or just the pin number (i.e. "A3").  If the fpga pin
     * number ("") is empty, but this parameter is not empty, assign the device
     * pin, and attempt to infer the fpga pin to assign to this port.
     */
    private boolean assignFpgaPin(String fpgaPinNumber, String devicePinNumber)
    {
        // Attempt to resolve the device pin
        // Handle special "use_quartus" assignment.
        if (EXTERNAL_PIN_ASSIGNMENT.equals(devicePinNumber))
        {
            // Repeating the Quartus marker reports no change.
            if (isPinAssignedInQuartus())
                // If it's already assigned, don't reassign it.
                return false;
            else
            {
                externalPinAssignment = true;
                return true;
            }
        }

        // Get the actual pin object based on the pin numbers recorded in the
        // GUI and from the .ptf file.
        Pin pin = getFpgaPinByNumber(fpgaPinNumber);
        Pin devicePin = getDevicePinByNumber(devicePinNumber);

        if (pin == null && devicePin == null)
            return false;
        else if (devicePin == null)
        {
            // This may be a pin on an fpga device.  See if the board maps this
            // fpga pin to a device pin.
            devicePin = pin.getConnectedPinOn(getDevice());
        }
        else if (pin == null)
        {
            // This may be a pin on a non-fpga device.  See if the board maps
            // this device pin to an fpga pin.
            pin = devicePin.getConnectedPinOn(getFpgaDevice());
            if (pin == null)
                return false;
        }

        Pin oldFpgaPin = getFpgaPin();
        Pin oldDevicePin = getDevicePin();
        // Compares references, so a change is reported when either resolved pin is a different
        // object.
        boolean assignmentChanged = (oldFpgaPin != pin || oldDevicePin != devicePin);

        // Assign the pins.  If a device pin is unresolved, leave it undefined
        // (although I don't expect that to happen).  Assign devicePin after
        // pin, to ensure that assignments of pin's that are now known are not
        // overwritten by intermediate pins being located on the netlist.
        super.setFpgaPin(pin);

        if (devicePin != null)
        {
            // The device is taken from the device pin itself and set before the pin.
            super.setDevice(devicePin.getDevice());
            super.setDevicePin(devicePin);
        }

        return assignmentChanged;
    }

    private Pin getFpgaPinByNumber(String pinNumber)
    {
        Device device = getFpgaDevice();
        if (device == null)
            return null;

        return device.getPinByNumber(pinNumber);
    }

    private Pin getDevicePinByNumber(String devicePinNumber)
    {
        Netlist netlist = getNetlist();
        if (netlist == null)
            return null;

        // Text before the first dot is the device and text after the last dot is the pin, so
        // "a.b.C3" gives "a" and "C3". Without a dot, both parts are the whole string.
        String devName = devicePinNumber.replaceAll("\\..*$", "");
        String pinNumber = devicePinNumber.replaceAll("^.*\\.", "");

        Device device = netlist.getDevice(devName);
        if (device == null)
            return null;

        return device.getPinByNumber(pinNumber);
    }

    /**
     * The sorted order defines slot positions in the saved ptf strings. A non-bus port yields
     * itself; a bus with no children yields an empty array.
     */
    private PortNode[] getSingleBitPorts()
    {
        PortNode[] ports;
        if (isBus())
        {
            List portsList = Arrays.asList(getChildren());
            // Storing into the typed array only succeeds because every child is a PortNode.
            ports = (PortNode[])portsList.toArray(new PortNode[portsList.size()]);
        }
        else
        {
            ports = new PortNode[]{this};
        }
        Arrays.sort(ports, new NumericNameComparator(true));
        return ports;
    }

    /**
     * @return the width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width)
    {
        this.width = width;
        if (width == 1)
        {
            // The port has become a single bit port.
            removeChildren();
        }
        else if (width < getChildCount())
        {
            // Lose the high-order bits, if any.
            for (int n = getLastChildIndex(); n >= width; n--)
            {
                // always remove the first node.  The first node is always the
                // high-order bit.
                PANode child = getChild(0);
                removeChild(child);
            }
        }
        else if (width > getChildCount())
        {
            String myName = getName();
            for (int n = getChildCount(); n < width; n++)
            {
                // Add to the high end of the range.
                int bit = n + lsb;
                PortNode node = new PortNode(myName + "[" + bit + "]");
                insert(node);
            }
        }
    }

    /**
     * Renames every child to match the new lsb and stores the new lsb in the ptf. Child index i
     * gets bit count - 1 - i + lsb. When lsb is unchanged, nothing happens and false is returned.
     */
    protected boolean setLSB(int lsb)
    {
        boolean change = false;
        if (lsb != this.lsb)
        {
            this.lsb = lsb;
            for (int child = 0; child < getChildCount(); child++)
            {
                PortNode port = (PortNode)getChild(child);
                int bit = getChildCount() - 1 - child + lsb;
                port.setName(getName() + "[" + bit + "]");
            }
            change = true;
        }

        if (change)
        {
            // The value was changed.  Update the .ptf.
            jptf_2 ptf = getPtf();
            if (ptf != null)
                ptf.set_data(PORT_LSB, lsb);
        }
        return change;
    }

    /**
     * A bus bit forwards to its parent bus, so sharing is set for the whole bus. With neither a
     * ptf nor a bus parent, the call does nothing.
     */
    public void setShared(boolean yesNo)
    {
        jptf_2 ptf = getPtf();
        if (ptf != null)
        {
            ptf.set_data(PORT_IS_SHARED, yesNo);
        }
        else
        {
            PANode parent = getParent();
            if (parent instanceof PortNode)
            {
                PortNode parentPort = (PortNode)parent;
                if (parentPort.isBus())
                {
                    parentPort.setShared(yesNo);
                }
            }
        }
    }

    /**
     * Only "1" means shared.
     */
    public boolean isShared()
    {
        jptf_2 ptf = getPtf();
        if (ptf != null)
        {
            return "1".equals(ptf.get_data(PORT_IS_SHARED));
        }
        else
        {
            PANode parent = getParent();
            if (parent instanceof PortNode)
            {
                PortNode parentPort = (PortNode)parent;
                if (parentPort.isBus())
                {
                    return parentPort.isShared();
                }
            }
        }
        return false;
    }

    /**
     * A bit of a multi-bit port reads its parent's ptf. Only "1" counts, so an empty snapshot
     * means not originally shared.
     */
    public boolean wasOriginallyShared()
    {
        jptf_2 ptf = getPtf();
        PANode parent = getParent();
        if (ptf == null && parent != null && parent.isMultiBitPort())
           ptf = parent.getPtf();
        if (ptf != null)
        {
            return "1".equals(ptf.get_data(PORT_ORIGINALLY_SHARED));
        }
        return false;
    }

    public String getSopcBusType()
    {
        String busType = "";

        // If direct parent is a multi-bit port, look at the grandparent
        PANode parent = getParent();
        if (parent != null && parent.isPort())
            parent = parent.getParent();

        // Only a Slave or Master parent whose ptf is a sopc_port yields a bus type; anything else
        // returns "".
        if (parent instanceof SlaveNode || parent instanceof MasterNode)
        {
            jptf_2 ptf = parent.getPtf();
            if (ptf instanceof sopc_port)
            {
                busType = ((sopc_port)ptf).get_bus_type();
            }
        }
        return busType;
    }

    /**
     * A bit of a multi-bit port reports its parent's type. Without a ptf the result is "".
     */
    public String getSopcPortType()
    {
        String portType = "";
        PANode parent = getParent();
        if (parent != null && parent.isMultiBitPort())
            return ((PortNode)parent).getSopcPortType();
        jptf_2 ptf = getPtf();
        if (ptf != null)
        {
            portType = ptf.get_data(PORT_TYPE);
        }
        return portType;
    }
}
