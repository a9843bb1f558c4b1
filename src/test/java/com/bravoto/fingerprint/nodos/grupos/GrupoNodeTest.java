/*
 * Registers a DeviceDetector in CentralLookup whose only system port is the section's own port,
 * builds a node for a new group and a node for a section, and asks the group what drop it accepts
 * for the section's drag with a plain move action. A non-null drop type means the move is
 * accepted. The detector is removed in finally so it does not stay in the shared lookup for later
 * tests.
 */
package com.bravoto.fingerprint.nodos.grupos;

import com.bravoto.devicesdetector.DeviceDetector;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.nodos.secciones.SeccionNode;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Seccion;

import java.awt.dnd.DnDConstants;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

/**
 * A section dragged with no key held (a move) onto a group is taken as with Ctrl (a copy).
 */
public class GrupoNodeTest {

    @Test
    public void seccionSoltadaSinTeclaSobreUnGrupo() throws Exception {
        // Reports only "/tmp/ttyS70", the same port given to the section below.
        DeviceDetector puertos = new DeviceDetector() {
            @Override
            public List<String> getListaPuertosSistema() {
                return Collections.singletonList("/tmp/ttyS70");
            }
        };
        CentralLookup.getDefault().add(puertos);
        try {
            Seccion sec = new Seccion();
            sec.setNombre("Planta baja");
            sec.setConectionString("/tmp/ttyS70");
            Grupo gr = new Grupo();
            gr.setNombre("Oficinas");
            GrupoNode grupo = new GrupoNode(gr);
            // ACTION_MOVE is the action of a drag with no key held; null here would mean the group
            // refuses the section.
            assertNotNull(grupo.getDropType(new SeccionNode(sec).drag(), DnDConstants.ACTION_MOVE, -1));
        } finally {
            CentralLookup.getDefault().remove(puertos);
        }
    }
}
