/*
 * Registers a toolbar action that, when triggered, opens the serial port selector window returned
 * by SerialPortSelectorTopComponent.getDefault().
 */
package com.bravoto.comm.serial;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionReferences;
import org.openide.awt.ActionRegistration;

@ActionID(
        category = "Window",
        id = "com.bravoto.comm.serial.OpenSerialPortWindowAction")
@ActionRegistration(
        iconBase = "com/bravoto/comm/serial/mat.jpg",
        displayName = "#CTL_OpenSerialPortWindowAction")
@ActionReferences({
    // Places the button on the named toolbar, where position orders it against the other entries
    // there.
    @ActionReference(path = "Toolbars/CONEXIÓN LOCAL", position = 500)
})
public final class OpenSerialPortWindowAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        SerialPortSelectorTopComponent.getDefault().open();
    }
}
