/*
 * Runs the persistence services against new Derby databases under a temporary folder. Before each
 * test an EntityManagerFactory is obtained from PersistenceFactory for a fresh "Database" path.
 * One instance of each service is built on it and registered in CentralLookup, replacing any
 * earlier instance of the same class, so lookups by class find the services bound to this
 * database. Tests create sections, readers, users, groups, NIDs and incidents through the
 * services, then check lookups, links and what deleting one entity does to the others. A separate
 * test opens the administration database and checks its seeded rows; the project factory is closed
 * after each test.
 */
package com.bravoto.fingerprint.negocio.services;

import com.bravoto.finger.project.checkupdate.DBRequisite;
import com.bravoto.finger.project.checkupdate.Lector_parametrossincronizados_DBRequisite;
import com.bravoto.finger.project.checkupdate.Master1FechaCaducidadNula_DBRequisite;
import com.bravoto.finger.project.checkupdate.NoTradesUnlockRelatedToCentralizedReaders_DBRequisite;
import com.bravoto.finger.project.checkupdate.Usuario_apellidos_DBRequisite;
import com.bravoto.finger.project.checkupdate.VistaUsuario_apellidos_DBRequisite;
import com.bravoto.fingerprint.negocio.factory.PersistenceFactory;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Incidencia;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Nidsusuario;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import static org.junit.Assert.*;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The persistence layer against new Derby databases in a temporary folder, opened and joined as
 * the program does it (PersistenceFactory, services in CentralLookup). Run from the repository
 * root: the administration database is seeded from baseDatos/iniciaUsrBase.sql.
 */
public class PersistenceServicesTest {

    /**
     * A new folder per test gives each test an empty database.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Absolute database path, used both for the factory and for a plain JDBC URL in the format
     * test.
     */
    private String ruta;
    private EntityManagerFactory emf;
    private UsuarioService srvUsr;
    private LectorService srvLec;
    private GrupoService srvGrp;
    private SeccionService srvSec;
    private IncidenciaService srvInc;
    private NidsUsuarioService srvNids;
    private VistaUsuarioLectorService srvVista;

    @Before
    public void abrirProyectoNuevo() throws Exception {
        // Derby's error log goes into the temporary folder; the property is set before any
        // database is opened here.
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        ruta = new File(tmp.getRoot(), "Database").getAbsolutePath();
        // The format test later connects with a plain jdbc:derby URL without create=true, so the
        // database must exist once the factory is obtained.
        emf = PersistenceFactory.getEntitManagerFactory(ruta);
        srvUsr = registrar(UsuarioService.class, new UsuarioService(emf));
        srvLec = registrar(LectorService.class, new LectorService(emf));
        srvGrp = registrar(GrupoService.class, new GrupoService(emf));
        srvSec = registrar(SeccionService.class, new SeccionService(emf));
        srvInc = registrar(IncidenciaService.class, new IncidenciaService(emf));
        srvNids = registrar(NidsUsuarioService.class, new NidsUsuarioService(emf));
        srvVista = registrar(VistaUsuarioLectorService.class, new VistaUsuarioLectorService(emf));
    }

    @After
    public void cerrar() {
        emf.close();
    }

    /**
     * Existing instances are copied into a new list before removal so the collection being
     * iterated is not changed. After this the class maps only to the new service, not to one bound
     * to a factory closed by an earlier test.
     */
    private static <T> T registrar(Class<T> clase, T srv) {
        for (T viejo : new ArrayList<T>(CentralLookup.getDefault().lookupAll(clase))) {
            CentralLookup.getDefault().remove(viejo);
        }
        CentralLookup.getDefault().add(srv);
        return srv;
    }

    /**
     * Section with a name and a serial-port connection string, marked synchronised.
     */
    private Seccion nuevaSeccion(String nombre, String puerto) {
        Seccion sec = new Seccion();
        sec.setNombre(nombre);
        sec.setConectionString(puerto);
        sec.setSincronizado(true);
        srvSec.create(sec);
        return sec;
    }

    /**
     * Class 2, all flags false, attached to sec; the name is built as e.g. "Planta baja - Lector
     * 1". Tests compare getIdLector, which is distinct from the id set here.
     */
    private Lector nuevoLector(Seccion sec, int id) {
        Lector lec = new Lector();
        lec.setId(id);
        lec.setNombre(sec.getNombre() + " - Lector " + id);
        lec.setClase(2);
        lec.setMaster1(false);
        lec.setMaster2(false);
        lec.setTrades(false);
        lec.setBlocked(false);
        lec.setSecurity(false);
        lec.setIdSeccion(sec);
        srvLec.create(lec);
        return lec;
    }

    /**
     * The identifier doubles as the reader id, and the user is marked unsynchronised.
     */
    private Usuario nuevoUsuario(int identificador, String nombre) {
        Usuario usr = new Usuario(identificador);
        usr.setIdEnLector(identificador);
        usr.setSname(nombre);
        usr.setSincronizado(0);
        srvUsr.create(usr);
        return usr;
    }

    @Test
    public void baseNuevaPasaLasComprobacionesDeFormato() throws Exception {
        DBRequisite[] requisitos = { new Lector_parametrossincronizados_DBRequisite(), new Usuario_apellidos_DBRequisite(),
            new VistaUsuario_apellidos_DBRequisite(), new Master1FechaCaducidadNula_DBRequisite(),
            new NoTradesUnlockRelatedToCentralizedReaders_DBRequisite() };
        Connection con = DriverManager.getConnection("jdbc:derby:" + ruta);
        try {
            for (DBRequisite requisito : requisitos) {
                // The simple class name is the message, so a failure names the requisite that did
                // not hold.
                assertTrue(requisito.getClass().getSimpleName(), requisito.check(con, false));
            }
        } finally {
            con.close();
        }
    }

    @Test
    public void seccionesYLectores() throws Exception {
        Seccion sec = nuevaSeccion("Planta baja", "/dev/ttyS0");
        assertEquals(1, srvSec.getSeccionesByConStr("/dev/ttyS0").size());
        // The section counts as enabled when its port is in the given list.
        assertTrue(sec.isEnabled(java.util.Arrays.asList("/dev/ttyS1", "/dev/ttyS0")));
        sec.setNombre("Planta 0");
        srvSec.edit(sec);
        assertEquals(1, srvSec.getSeccionesByName("Planta 0").size());

        Lector lec = nuevoLector(sec, 1);
        Lector leido = srvLec.getLectorById(1, sec);
        assertEquals(lec.getIdLector(), leido.getIdLector());
        assertEquals(1, srvSec.findSeccionEntities().get(0).getLectorList().size());
        assertTrue(srvLec.cambiarNombre("Entrada", leido));
        // The second reader is refused the name because the first one already has it.
        assertFalse("nombre repetido", srvLec.cambiarNombre("Entrada", nuevoLector(sec, 2)));
        assertEquals("Entrada", srvLec.findLector(lec.getIdLector()).getNombre());

        // Un lector borrado no deja enlaces colgando: usuario, grupo e incidencias lo pierden.
        Usuario usr = nuevoUsuario(7, "Ana");
        assertTrue(srvUsr.asociarUsuarioALector(leido, usr));
        Grupo grp = new Grupo();
        grp.setNombre("Oficinas");
        srvGrp.create(grp);
        assertTrue(srvGrp.asociarLectorAGrupo(grp, leido));
        srvInc.generarIncidencia(1, 7, lec.getIdLector(), "-");
        assertTrue(srvLec.eliminarLector(srvLec.findLector(lec.getIdLector())));
        assertNull(srvLec.findLector(lec.getIdLector()));
        assertTrue(srvUsr.findUserbyId(7).getLectorList().isEmpty());
        assertTrue(srvGrp.findGrupo(grp.getIdGrupo()).getLectorList().isEmpty());
        Incidencia inc = (Incidencia) srvInc.filtrarIncidencias(null, null, null, null).get(0);
        assertNull(inc.getIdReader());
        // Only reader 2 is left.
        assertEquals(1, srvLec.getLectorCount());

        // Deletion is refused while the section still has readers; they are removed first.
        assertFalse("sección con lectores", srvSec.eliminarSeccion(sec));
        for (Lector resto : srvSec.findSeccionEntities().get(0).getLectorList()) {
            assertTrue(srvLec.eliminarLector(resto));
        }
        assertTrue(srvSec.eliminarSeccion(sec));
        assertTrue(srvSec.findSeccionEntities().isEmpty());
    }

    @Test
    public void usuariosGruposNidsEIncidencias() throws Exception {
        Seccion sec = nuevaSeccion("Norte", "/dev/ttyS0");
        Lector directo = nuevoLector(sec, 1);
        Lector deGrupo = nuevoLector(sec, 2);
        Usuario usr = nuevoUsuario(1, "Luis");
        usr.setApellidos("Gil");
        srvUsr.edit(usr);
        // First name and surname are joined with one space.
        assertEquals("Luis Gil", srvUsr.findUserbyId(1).getFullName());

        Grupo grp = new Grupo();
        grp.setNombre("Taller");
        srvGrp.create(grp);
        grp.setNombre("Taller 2");
        srvGrp.edit(grp);
        assertEquals(1, srvGrp.getGruposByName("Taller 2").size());
        assertTrue(srvGrp.asociarLectorAGrupo(grp, deGrupo));
        assertTrue(srvUsr.asociarUsuarioGrupo(grp, usr));
        assertTrue(srvUsr.asociarUsuarioALector(directo, usr));
        assertEquals(1, srvGrp.findGrupo(grp.getIdGrupo()).countUsuarioList());
        // Two readers: one linked directly and one reached through the group.
        assertEquals(2, srvVista.obtenerLectoresUsuario(1).size());
        // Del 1 al 4000 son usuarios normales: el 4000 también se envía al lector.
        Usuario ultimo = nuevoUsuario(4000, "Olga");
        assertTrue(srvUsr.asociarUsuarioALector(directo, ultimo));
        // Luis and Olga are both listed for the direct reader.
        assertEquals(2, srvVista.obtenerUsuariosLectorMasterPrimero(directo.getIdLector()).size());
        assertTrue(srvUsr.eliminarUsuario(srvUsr.findUserbyId(4000)));
        // With Olga deleted, only Luis matches "Lu" in the group.
        assertEquals(1, srvGrp.obtenerListaUsuariosGrupoFiltrados("Lu", grp.getIdGrupo(), 0).size());

        // NID: se crea, se actualiza sobre la misma fila y se borra.
        srvNids.crearOActualizar(new Nidsusuario(usr, directo.getIdLector(), 5));
        srvNids.crearOActualizar(new Nidsusuario(usr, directo.getIdLector(), 6));
        // The second call updated the existing row to 6 instead of adding one, hence a count of 1.
        assertEquals(6, srvNids.getNid(usr, directo));
        assertEquals(1, srvNids.countNidsDeLector(directo));
        assertTrue(srvNids.deleteNid(usr, directo));
        // -1 is returned once no NID exists for the pair.
        assertEquals(-1, srvNids.getNid(usr, directo));

        // Incidencia: se crea y se encuentra por lector y por usuario.
        srvInc.generarIncidencia(1, 1, directo.getIdLector(), "-");
        assertEquals(1, srvInc.filtrarIncidencias(null, null, srvLec.findLector(directo.getIdLector()), usr).size());

        // Borrar el grupo deja al usuario sin grupo; borrar el usuario conserva su incidencia y
        // quita sus NIDs.
        assertTrue(srvGrp.borrarGrupo(srvGrp.findGrupo(grp.getIdGrupo())));
        assertTrue(srvGrp.findGrupoEntities().isEmpty());
        assertTrue(srvUsr.findUserbyId(1).getGrupoList().isEmpty());
        // A NID is recreated so the user deletion below must remove it.
        srvNids.crearOActualizar(new Nidsusuario(usr, directo.getIdLector(), 5));
        assertTrue(srvUsr.eliminarUsuario(srvUsr.findUserbyId(1)));
        assertNull(srvUsr.findUserbyId(1));
        // A second deletion of the same user returns false.
        assertFalse("ya borrado", srvUsr.eliminarUsuario(usr));
        assertEquals(0, srvNids.countNidsDeLector(directo));
        List incidencias = srvInc.filtrarIncidencias(null, null, null, null);
        assertEquals(1, incidencias.size());
        // The incident survives its user's deletion, with its NID cleared.
        assertNull(((Incidencia) incidencias.get(0)).getNid());

        srvInc.eliminarIncidenciasAntiguas(-1);
        assertTrue(srvInc.filtrarIncidencias(null, null, null, null).isEmpty());

        // Un usuario nuevo del asistente llega sin identificador y recibe el siguiente libre.
        nuevoUsuario(4, "Eva");
        Usuario nuevo = new Usuario();
        nuevo.setSname("Pablo");
        srvUsr.create(nuevo);
        // Users 1 and 4000 were deleted, so 4 is the highest identifier and the next free one is
        // 5.
        assertEquals(Integer.valueOf(5), nuevo.getIdentificador());
    }

    @Test
    public void baseDeAdministracionNuevaConAdminInicial() throws Exception {
        File home = new File(tmp.getRoot(), "administracion");
        // The returned factory is not kept; the services below are built without it.
        PersistenceFactory.getEntitManagerFactoryAdm(home.getAbsolutePath());
        AdministradorService srvAdm = new AdministradorService();
        // The seeded login admin/admin is administrator 1 with all three permissions.
        Administrador adm = srvAdm.authenticate("admin", "admin");
        assertNotNull(adm);
        assertEquals(Integer.valueOf(1), adm.getIdAdministrador());
        assertTrue(adm.getPermisoLogins() && adm.getPermisoOperaciones() && adm.getPermisoIncidencias());
        assertNull(srvAdm.authenticate("admin", "otra"));
        // The existing login is found again with different case.
        assertTrue("login repetido con otras mayúsculas", srvAdm.duplicadoLoginUser(-1, "Admin"));
        assertEquals("127.0.0.1", new AjustesInstalacionService().findAjustesinstalacion(1).getCacdatabaseip());
        // Checks seeded installation settings and the 24 seeded action types.
        assertEquals(24, new TipoaccionadministradorService().findTipoaccionadministradorEntities().size());
    }
}
