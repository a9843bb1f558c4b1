/*
 * Standard event object whose only payload is its source, delivered to IncidenciaListener
 * callbacks.
 */
package com.bravoto.core;

import java.util.EventObject;

public class IncidenciaEvent extends EventObject {
    public IncidenciaEvent(Object obj) {
        super(obj);
    }
}
