/*
 * Supplies the children of the serial port tree: each driver in the given collection becomes a
 * key, and each key is turned into a SerialNodeDriver. Building the keys first walks the system's
 * port identifiers and collects the serial ones into a list.
 */
package com.bravoto.comm.serial;

import com.bravoto.core.FrmxDriver;
import com.bravoto.driver.FrmxDriverSerial;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

public class SerialPortChildFactory extends ChildFactory<FrmxDriverSerial> {

    private final Collection<FrmxDriver> drivers;

    public SerialPortChildFactory(Collection<FrmxDriver> drivers) {
        this.drivers = drivers;
    }

    @Override
    protected boolean createKeys(List<FrmxDriverSerial> lista) {
        enumeratePorts();
        for (FrmxDriver frmxDriverSerial : drivers) {
            // Every element must be a FrmxDriverSerial, otherwise the cast throws.
            lista.add((FrmxDriverSerial) frmxDriverSerial);
        }
        return true;
    }

    @Override
    protected Node createNodeForKey(FrmxDriverSerial driver) {
        return new SerialNodeDriver(driver);
    }

    private List<CommPortIdentifier> enumeratePorts() {
        List<CommPortIdentifier> retvalue = new ArrayList<>();
        CommPortIdentifier port;
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();

        while (ports.hasMoreElements()) {
            String type;
            port = (CommPortIdentifier) ports.nextElement();
            // Parallel and unknown port types are only labelled; serial ports are the only ones
            // added to the result.
            switch (port.getPortType()) {
                case CommPortIdentifier.PORT_PARALLEL:
                    type = "Parallel";
                    break;
                case CommPortIdentifier.PORT_SERIAL:
                    type = "Serial";
                    retvalue.add(port);
                    break;
                default: /// Shouldn't happen
                    type = "Unknown";
                    break;
            }
        }
        return retvalue;
    }
}
