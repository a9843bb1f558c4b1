/*
 * Listener interface in the java.util.EventListener style that receives an IncidenciaEvent through
 * incidenciaGenerada.
 */
package com.bravoto.core;

import java.util.EventListener;

public interface IncidenciaListener extends EventListener {
    public void incidenciaGenerada(IncidenciaEvent ie);
}
