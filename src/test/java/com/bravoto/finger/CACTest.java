/*
 * Exercises the CAC user calls of FingerReaderProject against a running local database server.
 * Each test gets a fresh project in a temporary folder whose data source must open in abrir;
 * limpiar closes it and then deletes, over its own JDBC connection, every APP_USUARIOS row named
 * NOMBRE, so rows left by a failed test do not pile up. Every inserted user carries that name,
 * which is what ties it to the cleanup.
 */
package com.bravoto.finger;

import com.bravoto.fingerprint.actions.users.CACProfile;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.options.AjustesInstalacionLectorHuellaPanel;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.LocalFileSystem;
import org.openide.util.NbPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Miembros del CAC de FingerReaderProject contra la base de datos bdmds de la MariaDB local
 * (stubs/cac/start-mariadb.sh, que .ci/run arranca antes de los tests).
 */
public class CACTest {

    /**
     * Name of every user the tests insert, and the key the cleanup deletes by.
     */
    private static final String NOMBRE = "CACTest";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FingerReaderProject p;

    @Before
    public void abrir() throws Exception {
        // The project folder needs its PROJECT_DIR subfolder before FingerReaderProject is built
        // on it.
        tmp.newFolder("obra", FingerReaderProjectSupport.PROJECT_DIR);
        LocalFileSystem lfs = new LocalFileSystem();
        lfs.setRootDirectory(tmp.getRoot());
        // Both state callbacks do nothing; these tests never react to modification or deletion.
        p = new FingerReaderProject(lfs.getRoot().getFileObject("obra"), new ProjectState() {
            @Override
            public void markModified() {
            }

            @Override
            public void notifyDeleted() {
            }
        });
        // setupDataSource must report success, otherwise every test fails here with a message
        // naming the database and its start script.
        assertTrue("MariaDB con bdmds en 127.0.0.1:3306 (bash stubs/cac/start-mariadb.sh)", p.setupDataSource(false));
    }

    @After
    public void limpiar() throws Exception {
        // The project's data source is shut first; the row cleanup opens a separate connection.
        p.shootDownDataSource();
        Connection con = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/bdmds", "root", "");
        try {
            PreparedStatement ps = con.prepareStatement("DELETE FROM APP_USUARIOS WHERE NOMBRE = ?");
            ps.setString(1, NOMBRE);
            ps.executeUpdate();
        } finally {
            con.close();
        }
    }

    /**
     * Builds a Usuario carrying only the id, name and codes deleteUserCAC needs.
     */
    private static Usuario usuario(int id, String proximidad, String teclado) {
        Usuario u = new Usuario(id);
        u.setSname(NOMBRE);
        u.setCodigoProximidad(proximidad);
        u.setCodigoTeclado(teclado);
        return u;
    }

    @Test
    public void insertaPorTarjetaTecladoYHuellaYBorra() throws Exception {
        // The nanosecond remainder below 10^8 gives up to eight digits, so codes from earlier runs
        // still in the table are unlikely to collide; the leading 9 and 8 keep card and keypad
        // codes apart from each other.
        long n = System.nanoTime() % 100000000L;
        String tarjeta = "9" + n;
        String teclado = "8" + n;
        String huella = "987654";
        CACProfile perfil = new CACProfile(1, "Empleados");
        // Baseline count, so the test holds whatever other rows the table already has.
        int antes = p.countCACUsers();

        assertFalse(p.existsUserCAC(tarjeta, true));
        // The boolean picks the card code (true) or the keypad code (false); a positive return is
        // taken as success.
        assertTrue(p.insertUserCAC(NOMBRE, "Tarjeta", tarjeta, perfil, true) > 0);
        assertTrue(p.insertUserCAC(NOMBRE, "Teclado", teclado, perfil, false) > 0);
        assertTrue(p.insertOnlyFingerUserCAC(NOMBRE, "Huella", huella, perfil) > 0);
        assertEquals(antes + 3, p.countCACUsers());

        // AddtoCACActionCookie no vuelve a insertar a quien ya está.
        assertTrue(p.existsUserCAC(tarjeta, true));
        // A card code is not found when searched as a keypad code.
        assertFalse(p.existsUserCAC(tarjeta, false));
        assertTrue(p.existsUserCAC(teclado, false));
        assertTrue(p.existsOnlyFingerUserCAC(huella));
        assertTrue(p.existsUserCAC_light(tarjeta, true));
        assertTrue(p.existsOnlyFingerUserCAC_light(huella));

        // The second user has an empty card code and the third, built with the fingerprint id, no
        // codes at all, so each deletion goes by a different key.
        List<Usuario> usuarios = new ArrayList<Usuario>();
        usuarios.add(usuario(1, tarjeta, teclado));
        usuarios.add(usuario(2, "", teclado));
        usuarios.add(usuario(Integer.parseInt(huella), null, ""));
        for (Usuario u : usuarios) {
            p.deleteUserCAC(u);
        }
        assertFalse(p.existsUserCAC_light(tarjeta, true));
        assertFalse(p.existsUserCAC_light(teclado, false));
        assertFalse(p.existsOnlyFingerUserCAC_light(huella));
        // Returning to the baseline proves all three rows went.
        assertEquals(antes, p.countCACUsers());
    }

    @Test
    public void listaLosPerfilesDelCAC() throws Exception {
        List<CACProfile> perfiles = p.getProfilesCAC();
        // The database must hold exactly six profiles, the first shown as number - name and the
        // last numbered 127.
        assertEquals(6, perfiles.size());
        assertEquals("1 - Empleados", perfiles.get(0).toString());
        assertEquals(127, perfiles.get(5).getNum());
        // needUpdateCAC must report false against this database.
        assertFalse(p.needUpdateCAC());
    }

    @Test
    public void ligeroSinBaseDeDatosMarcaErrormysql() throws Exception {
        int cerrado;
        // Binding port 0 gets a free port from the system; closing it leaves a port with nothing
        // listening, so the connection attempt is refused at once.
        ServerSocket s = new ServerSocket(0);
        cerrado = s.getLocalPort();
        s.close();
        Preferences prefs = NbPreferences.forModule(AjustesInstalacionLectorHuellaPanel.class);
        // The old value is kept so finally can restore or remove it and later tests see the real
        // port.
        String antes = prefs.get("cacport", null);
        prefs.put("cacport", String.valueOf(cerrado));
        try {
            assertFalse(p.existsUserCAC_light("P1", true));
            // A failed connection must show as false plus the public errormysql flag set.
            assertTrue(p.errormysql);
        } finally {
            if (antes == null) {
                prefs.remove("cacport");
            } else {
                prefs.put("cacport", antes);
            }
        }
    }
}
