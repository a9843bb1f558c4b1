/*
 * Tests the incidents window against a Derby database in a temporary folder. Reader, incident
 * type, user and incident services built on that factory, plus an Administrador with incident
 * permission, are registered in CentralLookup after removing any earlier instance of each class,
 * and PersistenceFactory's private static admin factory is swapped for the same one, so the panel
 * and AccionesadministradorService both read this database. Private fields and methods of
 * IncidenciasPanel are reached by reflection. Everything registered is removed and the previous
 * admin factory restored in finally.
 */
package com.bravoto.finger.incidencias;

import com.bravoto.fingerprint.negocio.factory.PersistenceFactory;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.IncidenciaService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.TipoincidenciaService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.admin.Accionesadministrador;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.projects.Incidencia;
import com.bravoto.fingerprint.persistence.projects.Tipoincidencia;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;

import org.jdesktop.swingx.JXDatePicker;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Ventana de incidencias: filtro por fecha (con la hora sin tocar, todo el día; con una hora
 * escrita, ese minuto, en incidencias y en acciones de administrador) y exportación CSV con una
 * cabecera de tantos nombres como columnas.
 */
public class IncidenciasPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a private field of the panel by name.
     */
    private static Object campo(Object panel, String nombre) throws Exception {
        Field f = IncidenciasPanel.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(panel);
    }

    /**
     * Runs the panel's private filter and returns how many rows the table shows afterwards.
     */
    private static int filtrar(IncidenciasPanel panel) throws Exception {
        Method m = IncidenciasPanel.class.getDeclaredMethod("obtenerCamposYFiltrar");
        m.setAccessible(true);
        m.invoke(panel);
        return ((JTable) campo(panel, "tablaIncidencias")).getRowCount();
    }

    @Test
    public void filtroPorDiaYMinutoYExportacionCSV() throws Exception {
        // Derby's log goes to the temporary folder instead of the working folder.
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        EntityManagerFactory emf = PersistenceFactory.getEntitManagerFactory(new File(tmp.getRoot(), "Database").getAbsolutePath());
        IncidenciaService srvInc = new IncidenciaService(emf);
        Administrador adm = new Administrador();
        adm.setPermisoIncidencias(true);
        List<Object> registrados = new ArrayList<Object>();
        registrados.add(new LectorService(emf));
        registrados.add(new TipoincidenciaService(emf));
        registrados.add(new UsuarioService(emf));
        registrados.add(srvInc);
        registrados.add(adm);
        for (Object o : registrados) {
            // Earlier instances of the same class are removed first, copied into a list so removal
            // does not touch the collection being walked, so a lookup finds the new one.
            for (Object viejo : new ArrayList<Object>(CentralLookup.getDefault().lookupAll(o.getClass()))) {
                CentralLookup.getDefault().remove(viejo);
            }
            CentralLookup.getDefault().add(o);
        }
        Field admin = PersistenceFactory.class.getDeclaredField("admin");
        admin.setAccessible(true);
        Object adminPrevio = admin.get(null);
        // Admin data and project data are the same database here, so administrator actions
        // inserted below are visible to AccionesadministradorService.
        admin.set(null, emf);
        try {
            // El último segundo de un minuto y el último minuto del día, como incidencias y como
            // acciones de administrador.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            EntityManager em = emf.createEntityManager();
            em.getTransaction().begin();
            for (String hora : new String[]{"2026-12-15 12:34:59.500", "2026-12-15 23:59:30.250"}) {
                Incidencia inc = new Incidencia();
                inc.setFecha(f.parse(hora));
                // Incident type 1 must already exist in the new database; otherwise find returns
                // null and the incident has no type.
                inc.setIdTipoIncidencia(em.find(Tipoincidencia.class, 1));
                em.persist(inc);
                Accionesadministrador acc = new Accionesadministrador();
                acc.setFecha(f.parse(hora));
                acc.setLogin("admin");
                em.persist(acc);
            }
            em.getTransaction().commit();
            em.close();

            IncidenciasPanel panel = new IncidenciasPanel();
            ((JXDatePicker) campo(panel, "jXDatePicker1")).setDate(f.parse("2026-12-15 00:00:00.000"));
            // With only a date picked, both rows of that day appear, including the one at
            // 23:59:30.
            assertEquals(2, filtrar(panel));

            JFormattedTextField hora = (JFormattedTextField) campo(panel, "jFormattedTextField1");
            // 12:35 matches neither row, while 12:34 matches the row at 12:34:59.500, showing the
            // whole minute is taken.
            hora.setText("12:35");
            assertEquals(0, filtrar(panel));
            hora.setText("12:34");
            assertEquals(1, filtrar(panel));

            AccionesadministradorService srvAcc = new AccionesadministradorService();
            // A midnight time returns all of that day's actions; 12:34:01 returns only the 12:34
            // action, so seconds in the given time do not narrow the minute.
            assertEquals(2, srvAcc.filtrarAccionAdmin(f.parse("2026-12-15 00:00:00.000"), null, null, null).size());
            assertEquals(1, srvAcc.filtrarAccionAdmin(f.parse("2026-12-15 12:34:01.000"), null, null, null).size());

            File csv = new File(tmp.getRoot(), "inc.csv");
            Method exportar = IncidenciasPanel.class.getDeclaredMethod("exportarListadoCSVHeaders", String.class, boolean.class);
            exportar.setAccessible(true);
            // The table still holds the single 12:34 row from the last filter, so the file should
            // be the header plus one line.
            exportar.invoke(panel, csv.getPath(), false);
            List<String> lineas = Files.readAllLines(csv.toPath());
            assertEquals(2, lineas.size());
            // Header and row must split into the same number of fields, so each column has a name.
            assertEquals(lineas.get(1).split(",").length, lineas.get(0).split(",").length);
        } finally {
            for (Object o : registrados) {
                CentralLookup.getDefault().remove(o);
            }
            // The previous admin factory goes back before this one is closed.
            admin.set(null, adminPrevio);
            emf.close();
        }
    }
}
