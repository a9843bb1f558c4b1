/*
 * Scans every port gnu.io's CommPortIdentifier reports and keeps only the names of serial ones.
 */
package com.bravoto.serial;

import gnu.io.CommPortIdentifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Serial-port helpers on top of nrjavaserial (gnu.io).
 */
public class NRJavaSerialUtils {

    /**
     * @return names of the serial ports the system has now.
     */
    public static List<String> obtenerListaPuertosCOMSistema() {
        List<String> lista = new ArrayList<>();
        Enumeration<?> puertos = CommPortIdentifier.getPortIdentifiers();
        while (puertos.hasMoreElements()) {
            CommPortIdentifier puerto = (CommPortIdentifier) puertos.nextElement();
            // Ports of other types are skipped; an empty list is returned when no serial port is
            // found.
            if (puerto.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                lista.add(puerto.getName());
            }
        }
        return lista;
    }
}
