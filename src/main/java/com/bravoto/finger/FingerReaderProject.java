/*
 * Represents one fingerprint-reader project inside the NetBeans platform: it loads its settings
 * from a properties file, opens the project's embedded Derby database and publishes JPA services
 * built on it into CentralLookup, and also reads and writes two external MySQL databases, CAC and
 * Wincom. initDataBase must run before the methods that fetch services from CentralLookup, such as
 * startDrivers, findUser and the reader methods; setupDataSource must open cacDataSource before
 * the CAC methods that use it directly. Backups go through a lazily built BackupBBDD, and after
 * each successful one the oldest copies are consolidated. The shared state is emf, bdApagada,
 * errormysql and cacDataSource.
 */
package com.bravoto.finger;

import com.bravoto.bbddbackup.BackupBBDD;
import com.bravoto.core.FrmxDriver;
import com.bravoto.finger.api.DataListener;
import com.bravoto.finger.api.FingerReader;
import com.bravoto.finger.api.FingerUser;
import com.bravoto.finger.api.ReaderDB;
import com.bravoto.finger.project.checkupdate.FormatCheckerUpdater;
import com.bravoto.fingerprint.actions.users.CACPortSelector;
import com.bravoto.fingerprint.actions.users.CACProfile;
import com.bravoto.fingerprint.actions.users.WincomProfile;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo;
import com.bravoto.fingerprint.negocio.factory.PersistenceFactory;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.IncidenciaService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.TipoincidenciaService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.nodos.lectores.LectorWrapper;
import com.bravoto.fingerprint.persistence.admin.Ajustesinstalacion;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.options.AjustesInstalacionLectorHuellaPanel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.persistence.EntityManagerFactory;
import javax.sql.rowset.serial.SerialBlob;

import org.apache.log4j.Logger;
import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.DeleteOperationImplementation;
import org.netbeans.spi.project.MoveOrRenameOperationImplementation;
import org.netbeans.spi.project.ProjectState;
import org.netbeans.spi.project.ui.support.DefaultProjectOperations;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.Mutex;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.Lookups;
import org.openide.windows.WindowManager;

/**
 * Proyecto de lectores de huella: una carpeta con frproject2/frproject.properties (ajustes), la
 * base de datos Derby en Database/ y las copias de seguridad en BackUpBBDD/.
 */
public class FingerReaderProject implements Project {

    private final Logger logger = Logger.getLogger(this.getClass().getName());

    /** Máximo de usuarios que admite la base de datos del CAC. */
    public static final int MAX_USERS_CAC = 10000;
    /**
     * Database name and credentials used when building CAC connections; the user and password are
     * also used for Wincom through conectarMySQL.
     */
    private static final String CAC_BD = "bdmds";
    private static final String CAC_USUARIO = "root";
    private static final String CAC_PASSWORD = "";

    /**
     * Project root folder; every path below, including the Derby folder and the backup folder, is
     * derived from it.
     */
    private final FileObject dir;
    private final ProjectState state;
    /**
     * Filled once in the constructor and also put into the lookup; the setters change only the
     * fields below, never this object.
     */
    private final Properties propiedades = new Properties();
    private final Lookup lookup;

    private String nombre;
    private int version;
    private int incidencias;
    private int isWincom;
    /**
     * Any value greater than 0 means backups are enabled, as getBackupBBDDTxt shows.
     */
    private int backupBBDD;
    private String periodoBackup;
    private String horaBackup;
    private String diaSemanaBackup;
    private int numDiaMesBackup;
    private int ordenDiaMesBackup;
    private int diaMesBackup;
    private int maxCopiasBackup;
    private boolean opened;
    /** true desde shutdownDatabase hasta que se vuelve a abrir la base de datos: la hoja de propiedades no la arranca. */
    private boolean bdApagada;

    /**
     * Replaced on each initDataBase and closed by shutdownDatabase; null until the database is
     * first opened.
     */
    private EntityManagerFactory emf;
    private BackupBBDD bckBBDD;
    /**
     * Notified by notifyListeners, which iterates over a copy.
     */
    private final List<DataListener> listeners = new ArrayList<DataListener>();
    /**
     * Null until setRootNode is called; notifyRenamed checks for that before using it.
     */
    public FingerReaderProjectLogicalView.FingerProjectRootNode rootNode;
    /**
     * addDetectedReader keeps it free of duplicates by equals; getInstallReaders hands out this
     * same collection, not a copy.
     */
    private final Collection<FingerReader> lectoresInstalados = new ArrayList<FingerReader>();

    /** Se pone a true cuando la base de datos del CAC no responde, para no volver a intentarlo en las consultas ligeras. */
    public boolean errormysql = false;
    /**
     * The single shared CAC connection; it is null until setupDataSource succeeds and again after
     * shootDownDataSource.
     */
    private Connection cacDataSource;

    /**
     * Numeric codes for reader classes; getTipoClase always returns CLASS_ALL, whose code is 0.
     */
    public enum CLASS_TYPE {

        CLASS_I(1), CLASS_II(2), CLASS_III(3), CLASS_ALL(0);

        private final int code;

        private CLASS_TYPE(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public FingerReaderProject(FileObject dir, ProjectState state) throws IOException {
        this.dir = dir;
        this.state = state;
        FileObject ficheroPropiedades = dir.getFileObject(FingerReaderProjectSupport.PROJECT_DIR + "/" + FingerReaderProjectSupport.PROJECT_PROPFILE);
        // When the properties file is missing, every setting falls back to its default, and the
        // name falls back to the folder name.
        if (ficheroPropiedades != null) {
            InputStream in = ficheroPropiedades.getInputStream();
            try {
                propiedades.load(in);
            } finally {
                in.close();
            }
        }
        nombre = propiedades.getProperty("name", dir.getName());
        // The version is passed to ProtocolFactory by startDrivers to choose the protocol for each
        // section.
        version = entero("version", 2);
        incidencias = entero("incidencias", 0);
        isWincom = entero("isWincom", 0);
        backupBBDD = entero("backupBBDD", 0);
        periodoBackup = propiedades.getProperty("periodoBackup", "");
        horaBackup = propiedades.getProperty("horaBackup", "");
        diaSemanaBackup = propiedades.getProperty("diaSemanaBackup", "");
        numDiaMesBackup = entero("numDiaMesBackup", 0);
        ordenDiaMesBackup = entero("ordenDiaMesBackup", 0);
        diaMesBackup = entero("diaMesBackup", 0);
        // The limit that limitarCopias enforces after each successful backup.
        maxCopiasBackup = entero("maxCopiasBackup", 10);

        // Lookups.fixed never changes its content, so the logical view, the opened hook and the
        // delete/rename handler are all fixed when the project is created.
        lookup = Lookups.fixed(this, propiedades, new FingerReaderProjectLogicalView(this),
                new BravotoProjectOpenedHook(this), new Operaciones());
    }

    private int entero(String clave, int defecto) {
        // The value is trimmed before parsing, so " 3 " gives 3, but a non-numeric value throws
        // NumberFormatException out of the constructor.
        return Integer.parseInt(propiedades.getProperty(clave, String.valueOf(defecto)).trim());
    }

    @Override
    public FileObject getProjectDirectory() {
        return dir;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    // ---------------------------------------------------------------- ajustes

    public String getName() {
        return nombre;
    }

    public int getVersion() {
        return version;
    }

    public int getIncidencias() {
        return incidencias;
    }

    /**
     * Ningún llamador guarda el proyecto después, así que el valor se guarda aquí.
     */
    public void setIncidencias(int incidencias) {
        // The new value is kept in memory even if saving fails; the failure is only logged.
        this.incidencias = incidencias;
        try {
            new FingerReaderProjectSupport().saveProject(this);
        } catch (IOException e) {
            logger.error("[setIncidencias]:: Error guardando el proyecto " + nombre, e);
        }
    }

    public int getIsWincom() {
        return isWincom;
    }

    public void setIsWincom(int isWincom) {
        // Unlike setIncidencias, this setter and the backup setters below change only memory and
        // save nothing.
        this.isWincom = isWincom;
    }

    public int getBackupBBDD() {
        return backupBBDD;
    }

    public void setBackupBBDD(int backupBBDD) {
        this.backupBBDD = backupBBDD;
    }

    public String getPeriodoBackup() {
        return periodoBackup;
    }

    public void setPeriodoBackup(String periodoBackup) {
        this.periodoBackup = periodoBackup;
    }

    public String getHoraBackup() {
        return horaBackup;
    }

    public void setHoraBackup(String horaBackup) {
        this.horaBackup = horaBackup;
    }

    public String getDiaSemanaBackup() {
        return diaSemanaBackup;
    }

    public void setDiaSemanaBackup(String diaSemanaBackup) {
        this.diaSemanaBackup = diaSemanaBackup;
    }

    public int getNumDiaMesBackup() {
        return numDiaMesBackup;
    }

    public void setNumDiaMesBackup(int numDiaMesBackup) {
        this.numDiaMesBackup = numDiaMesBackup;
    }

    public int getOrdenDiaMesBackup() {
        return ordenDiaMesBackup;
    }

    public void setOrdenDiaMesBackup(int ordenDiaMesBackup) {
        this.ordenDiaMesBackup = ordenDiaMesBackup;
    }

    public int getDiaMesBackup() {
        return diaMesBackup;
    }

    public void setDiaMesBackup(int diaMesBackup) {
        this.diaMesBackup = diaMesBackup;
    }

    public int getMaxCopiasBackup() {
        return maxCopiasBackup;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public CLASS_TYPE getTipoClase() {
        return CLASS_TYPE.CLASS_ALL;
    }

    // ------------------------------------------------- hoja de propiedades del nodo

    public String getDatabase() {
        return getDatabaseFullPath();
    }

    public int getUsersNum() {
        // Returns 0 while the database is marked as shut down, so the count never opens a new
        // embedded connection at that time.
        if (bdApagada) {
            return 0;
        }
        try {
            // Opens a fresh embedded Derby connection on every call, and closing it also releases
            // the statement and result set.
            Connection con = DriverManager.getConnection("jdbc:derby:" + getDatabaseFullPath());
            try {
                ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM PROJECT.USUARIO");
                rs.next();
                return rs.getInt(1);
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            logger.debug("[getUsersNum]:: No se pueden contar los usuarios de " + nombre + ": " + e.getMessage());
            // Any SQL failure also yields 0, so 0 does not by itself mean the project has no
            // users.
            return 0;
        }
    }

    public String getBackupBBDDTxt() {
        return (backupBBDD > 0 ? FingerReaderProjectLogicalView.BackupBBDDProj.BACKUP_SI : FingerReaderProjectLogicalView.BackupBBDDProj.BACKUP_NO).getDisplayName();
    }

    // ---------------------------------------------------------------- rutas

    /** Carpeta del proyecto, con barras '/'. */
    public String getDatabasePath() {
        // Backslashes become forward slashes, so C:\p\A becomes C:/p/A; the Derby URLs and the
        // backup paths are built from this form.
        return FileUtil.toFile(dir).getAbsolutePath().replace('\\', '/');
    }

    /** Carpeta de la base de datos Derby del proyecto. */
    public String getDatabaseFullPath() {
        return getDatabasePath() + "/Database";
    }

    // ------------------------------------------------------ proyecto principal

    /**
     * Abre la base de datos del proyecto y deja sus servicios y el propio proyecto en el
     * CentralLookup, en lugar de los del proyecto principal anterior.
     */
    public void initDataBase() {
        FingerReaderProject anterior = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        // The previous main project's factory is closed only when it is a different, still open,
        // project.
        if (anterior != null && anterior != this && anterior.emf != null && anterior.emf.isOpen()) {
            anterior.emf.close();
        }
        if (emf != null && emf.isOpen()) {
            emf.close();
        }
        // Clearing the flag lets getUsersNum query the database again.
        bdApagada = false;
        emf = PersistenceFactory.getEntitManagerFactory(getDatabaseFullPath());
        // Each call swaps out every service registered in CentralLookup under that class, so the
        // services from the previous main project stop being found.
        reemplazar(UsuarioService.class, new UsuarioService(emf));
        reemplazar(LectorService.class, new LectorService(emf));
        reemplazar(GrupoService.class, new GrupoService(emf));
        reemplazar(SeccionService.class, new SeccionService(emf));
        reemplazar(IncidenciaService.class, new IncidenciaService(emf));
        reemplazar(TipoincidenciaService.class, new TipoincidenciaService(emf));
        reemplazar(NidsUsuarioService.class, new NidsUsuarioService(emf));
        reemplazar(VistaUsuarioLectorService.class, new VistaUsuarioLectorService(emf));
        reemplazar(FingerReaderProject.class, this);
    }

    private static <T> void reemplazar(Class<T> clase, T nuevo) {
        // The result of lookupAll is copied before removal so the collection being iterated is not
        // changed during the loop; all old instances are removed, leaving only the new one.
        for (T viejo : new ArrayList<T>(CentralLookup.getDefault().lookupAll(clase))) {
            CentralLookup.getDefault().remove(viejo);
        }
        CentralLookup.getDefault().add(nuevo);
    }

    public void refreshWindows2() {
        FingerReaderProjectLogicalView.refreshWindows2();
    }

    /**
     * Cierra los drivers del proyecto anterior y crea el protocolo de cada sección con puerto.
     */
    public void startDrivers() {
        try {
            // A failure here is only logged, so new protocols are still created even when the old
            // ones were not closed cleanly.
            ProtocolFactory.removeAllProtocols();
        } catch (Exception e) {
            logger.error("[startDrivers]:: Error cerrando los drivers anteriores", e);
        }
        // Requires initDataBase to have registered SeccionService first, otherwise lookup returns
        // null.
        SeccionService srvSec = CentralLookup.getDefault().lookup(SeccionService.class);
        for (Seccion seccion : srvSec.findSeccionEntities()) {
            // Sections without a connection string get no protocol; the protocol returned for the
            // others is not kept here.
            if (seccion.getConectionString() != null) {
                ProtocolFactory.getProtocoloSegunVersion(seccion, version);
            }
        }
    }

    /** true mientras una operación con los lectores tiene bloqueado algún protocolo. */
    public boolean isLocked() {
        // Scans both protocol maps and returns at the first locked protocol.
        for (Protocolo p : ProtocolFactory.protocolos1.values()) {
            if (p.isLocked()) {
                return true;
            }
        }
        for (Protocolo p : ProtocolFactory.protocolos2.values()) {
            if (p.isLocked()) {
                return true;
            }
        }
        return false;
    }

    public boolean checkFormatOK(boolean showMessages) {
        // Clears the shut-down flag, because the check works on the database again.
        bdApagada = false;
        if (!new File(getDatabaseFullPath()).exists()) {
            // Proyecto nuevo: se crean su base de datos, tablas y vista antes de comprobarlas
            EntityManagerFactory nueva = PersistenceFactory.getEntitManagerFactory(getDatabaseFullPath());
            new VistaUsuarioLectorService(nueva);
            // The temporary factory used to create the database is closed before the format check
            // starts.
            nueva.close();
        }
        return new FormatCheckerUpdater(this).checkFormatOK(showMessages);
    }

    public void updateProjectFormat() throws Exception {
        new FormatCheckerUpdater(this).updateFormat();
    }

    public void addListener(DataListener l) {
        listeners.add(l);
    }

    public void notifyListeners() {
        // Iterating over a copy lets a listener add listeners during dataChanged without a
        // ConcurrentModificationException.
        for (DataListener l : new ArrayList<DataListener>(listeners)) {
            l.dataChanged();
        }
    }

    public void setRootNode(FingerReaderProjectLogicalView.FingerProjectRootNode rootNode) {
        this.rootNode = rootNode;
    }

    // ------------------------------------------------------ cierre y borrado

    /**
     * Cierra la factoría del proyecto y apaga su base de datos Derby.
     */
    public void shutdownDatabase() {
        // The flag is set first, so the property sheet stops connecting even if closing or
        // shutting down fails below.
        bdApagada = true;
        if (emf != null && emf.isOpen()) {
            emf.close();
        }
        try {
            // Adding ;shutdown=true to this database's URL shuts down only that database, not the
            // whole Derby engine.
            DriverManager.getConnection("jdbc:derby:" + getDatabaseFullPath() + ";shutdown=true");
        } catch (SQLException e) {
            // Derby contesta siempre al apagado con una excepción; 08006 es el apagado correcto.
            if (!"08006".equals(e.getSQLState())) {
                logger.warn("[shutdownDatabase]:: " + e.getMessage());
            }
        }
    }

    /**
     * Borra los metadatos del proyecto (frproject2); la carpeta Database la borra quien llama.
     */
    public void deleteProject() throws IOException {
        // The database is shut down first, so Derby no longer holds it open when its folders are
        // removed.
        shutdownDatabase();
        FileObject metadatos = dir.getFileObject(FingerReaderProjectSupport.PROJECT_DIR);
        if (metadatos != null) {
            metadatos.delete();
        }
        // Tells the platform that this project no longer exists, so it drops the instance.
        state.notifyDeleted();
    }

    /**
     * Borrar y renombrar desde el nodo del proyecto (CommonProjectActions).
     */
    private final class Operaciones implements DeleteOperationImplementation, MoveOrRenameOperationImplementation, ActionProvider {

        @Override
        public String[] getSupportedActions() {
            return new String[]{ActionProvider.COMMAND_DELETE, ActionProvider.COMMAND_RENAME};
        }

        @Override
        public void invokeAction(String command, Lookup context) {
            if (ActionProvider.COMMAND_DELETE.equals(command)) {
                // The default operation reads the metadata and data file lists from this same
                // handler and calls the notify methods below around the deletion.
                DefaultProjectOperations.performDefaultDeleteOperation(FingerReaderProject.this);
            } else {
                // No new name is passed, so the platform's default operation has to obtain one
                // itself.
                DefaultProjectOperations.performDefaultRenameOperation(FingerReaderProject.this, null);
            }
        }

        @Override
        public boolean isActionEnabled(String command, Lookup context) {
            // Both actions are always enabled, whatever the context.
            return true;
        }

        @Override
        public List<FileObject> getMetadataFiles() {
            // Only the settings folder counts as metadata; everything else under the root,
            // including Database and BackUpBBDD, is returned as data.
            return Collections.singletonList(dir.getFileObject(FingerReaderProjectSupport.PROJECT_DIR));
        }

        @Override
        public List<FileObject> getDataFiles() {
            List<FileObject> datos = new ArrayList<FileObject>();
            for (FileObject hijo : dir.getChildren()) {
                if (!FingerReaderProjectSupport.PROJECT_DIR.equals(hijo.getNameExt())) {
                    datos.add(hijo);
                }
            }
            return datos;
        }

        @Override
        public void notifyDeleting() {
            // The database is shut down before its files are deleted or moved, so Derby no longer
            // holds them open.
            shutdownDatabase();
        }

        @Override
        public void notifyDeleted() {
            state.notifyDeleted();
        }

        @Override
        public void notifyRenaming() {
        }

        @Override
        public void notifyRenamed(String nueName) {
            nombre = nueName;
            // markModified tells the platform the project needs saving, so the new name in memory
            // can be written out.
            state.markModified();
            if (rootNode != null) {
                rootNode.setDisplayName(nueName);
            }
        }

        @Override
        public void notifyMoving() {
            shutdownDatabase();
        }

        @Override
        public void notifyMoved(Project original, File originalPath, String nueName) {
            // The platform passes a null original to the instance left at the old location, which
            // then marks itself deleted; the new instance only takes the new name.
            if (original == null) {
                state.notifyDeleted();
            } else {
                nombre = nueName;
                state.markModified();
            }
        }
    }

    // ------------------------------------------------------- copias de seguridad

    public BackupBBDD getBckBBDD() {
        return bckBBDD;
    }

    private BackupBBDD backup() {
        // Built once, on first use; the rsync folder comes from the system property rsync.folder,
        // falling back to a relative folder, followed by the database folder, the backup folder
        // and the Derby URL.
        if (bckBBDD == null) {
            bckBBDD = new BackupBBDD(System.getProperty("rsync.folder", "stubs/rsync"), getDatabaseFullPath(),
                    getDatabasePath() + "/BackUpBBDD/", "jdbc:derby:" + getDatabaseFullPath());
        }
        return bckBBDD;
    }

    /** Hace la copia con el método de BackupBBDD indicado y, si sale bien, limita las copias. */
    private boolean copia(String metodo) {
        // The method is picked by its name as a string, so the names used in the methods below
        // must match methods that BackupBBDD executes.
        boolean realizado = backup().executeBackupMethod(metodo);
        if (realizado) {
            limitarCopias();
        }
        return realizado;
    }

    /** Copia completa inicial (como mucho una al día). */
    public void backupProjectBBDD() {
        // The boolean result is dropped, so a caller cannot tell whether the copy was made.
        copia("doInitBackupAction");
    }

    public boolean completBackupProjectBBDD() {
        return copia("doCompletBackupAction");
    }

    /** Copia parcial; si falla se hace una completa. */
    public void partialBackupProjectBBDD() {
        // A failed partial copy triggers a complete copy, which is then pruned in the same way.
        if (!copia("doPartialBackupAction")) {
            completBackupProjectBBDD();
        }
    }

    public boolean restoreBackupProjectBBDD(File recoverFile) {
        try {
            // Any exception is logged and turned into false, so callers only see success or
            // failure.
            return backup().doRecoverBackupAction(recoverFile);
        } catch (Exception e) {
            logger.error("[restoreBackupProjectBBDD]:: Error restaurando " + recoverFile, e);
            return false;
        }
    }

    /** Consolida las copias más antiguas mientras haya más de maxCopiasBackup. */
    private void limitarCopias() {
        File carpeta = new File(getDatabasePath() + "/BackUpBBDD/");
        int copias = contarCopias(carpeta);
        // bckBBDD is non-null here because copia built it through backup(). The loop stops at the
        // limit, when one copy is left, when consolidation reports false, or when the count did
        // not drop: with a limit of 10 and 12 copies it consolidates to 11, then to 10, and stops.
        while (copias > maxCopiasBackup && copias > 1 && bckBBDD.consolidaBackupFiles()) {
            int quedan = contarCopias(carpeta);
            if (quedan >= copias) {
                break;
            }
            copias = quedan;
        }
    }

    private static int contarCopias(File carpeta) {
        // Only .zip names containing a hyphen count, so "db-1.zip" counts and "full.zip" does not;
        // a missing folder gives null and thus 0.
        File[] copias = carpeta.listFiles((d, n) -> n.indexOf("-") > -1 && n.endsWith(".zip"));
        return copias == null ? 0 : copias.length;
    }

    // --------------------------------------------------------------------- CAC

    public String getCACPort() {
        // The CAC port stored in the module preferences, with 3306 when none has been stored.
        return NbPreferences.forModule(AjustesInstalacionLectorHuellaPanel.class).get("cacport", "3306");
    }

    /** Conexión MySQL (CAC o Wincom) como root sin contraseña. */
    private static Connection conectarMySQL(String url) throws SQLException {
        try {
            // Loads the MySQL driver class explicitly; if it is missing, the error is wrapped so
            // callers only have to handle SQLException.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        return DriverManager.getConnection(url, CAC_USUARIO, CAC_PASSWORD);
    }

    private Connection conectarCAC() throws SQLException {
        String host = NbPreferences.forModule(AjustesInstalacionLectorHuellaPanel.class).get("cacdatabaseip", "127.0.0.1");
        return conectarMySQL("jdbc:mysql://" + host + ":" + getCACPort() + "/" + CAC_BD);
    }

    /**
     * Abre la conexión con la base de datos del CAC; con elegirPuerto pregunta antes la versión
     * del CAC (puerto 3306 o 3307).
     */
    public boolean setupDataSource(boolean elegirPuerto) {
        if (elegirPuerto) {
            // Mutex.EVENT.readAccess runs the modal selector on the event thread and waits for its
            // result.
            String puerto = Mutex.EVENT.readAccess(new Mutex.Action<String>() {
                @Override
                public String run() {
                    CACPortSelector selector = new CACPortSelector(WindowManager.getDefault().getMainWindow(), true);
                    selector.setVisible(true);
                    return (String) CACPortSelector.hmCacPorts.get(selector.getSeleccionado());
                }
            });
            // A null port, when the selection has no entry in hmCacPorts, leaves the stored port
            // unchanged.
            if (puerto != null) {
                NbPreferences.forModule(AjustesInstalacionLectorHuellaPanel.class).put("cacport", puerto);
            }
        }
        // The old connection is closed first, so after a failed connection cacDataSource stays
        // null rather than keeping the old one.
        shootDownDataSource();
        try {
            cacDataSource = conectarCAC();
            // A successful connection clears errormysql, which is what lets the light queries try
            // the CAC again.
            errormysql = false;
            return true;
        } catch (SQLException e) {
            logger.error("[setupDataSource]:: No se puede conectar con la base de datos del CAC", e);
            errormysql = true;
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ERROR_CONECTAR_CAC")));
            return false;
        }
    }

    /**
     * Close errors are only logged, and the field is cleared either way.
     */
    public void shootDownDataSource() {
        if (cacDataSource != null) {
            try {
                cacDataSource.close();
            } catch (SQLException e) {
                logger.debug("[shootDownDataSource]:: " + e.getMessage());
            }
            cacDataSource = null;
        }
    }

    /**
     * El CAC posterior a la 1.8 necesita la columna HUELLA para los usuarios de solo huella.
     */
    public boolean needUpdateCAC() throws SQLException {
        // Uses cacDataSource, so setupDataSource must have succeeded first; returns true when the
        // current catalog has no HUELLA column in APP_USUARIOS.
        DatabaseMetaData meta = cacDataSource.getMetaData();
        ResultSet rs = meta.getColumns(cacDataSource.getCatalog(), null, "APP_USUARIOS", "HUELLA");
        try {
            return !rs.next();
        } finally {
            rs.close();
        }
    }

    public int countCACUsers() throws SQLException {
        Statement st = cacDataSource.createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM APP_USUARIOS");
            rs.next();
            return rs.getInt(1);
        } finally {
            st.close();
        }
    }

    /** Perfiles del CAC; lista vacía si no se pueden leer. */
    public List<CACProfile> getProfilesCAC() {
        // Any failure, including a missing connection, is logged, and the rows read before it are
        // kept, so the list may be partial or empty.
        List<CACProfile> perfiles = new ArrayList<CACProfile>();
        try {
            Statement st = cacDataSource.createStatement();
            try {
                ResultSet rs = st.executeQuery("SELECT ID, NOMBRE FROM APP_PERFILES ORDER BY ID");
                while (rs.next()) {
                    perfiles.add(new CACProfile(rs.getInt(1), rs.getString(2)));
                }
            } finally {
                st.close();
            }
        } catch (Exception e) {
            logger.error("[getProfilesCAC]:: Error leyendo los perfiles del CAC", e);
        }
        return perfiles;
    }

    private static String columnaCodigo(boolean isProximity) {
        // Proximity codes are stored in the card column and all other codes in the keypad column.
        return isProximity ? "TARJETA" : "TECLADO";
    }

    private static boolean existeEnCAC(Connection con, String columna, String valor) throws SQLException {
        // The column name comes only from the fixed names in this class, while the value is bound
        // as a parameter.
        PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM APP_USUARIOS WHERE " + columna + " = ?");
        try {
            ps.setString(1, valor);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1) > 0;
        } finally {
            ps.close();
        }
    }

    public boolean existsUserCAC(String code, boolean isProximity) throws SQLException {
        return existeEnCAC(cacDataSource, columnaCodigo(isProximity), code);
    }

    public boolean existsOnlyFingerUserCAC(String id) throws SQLException {
        return existeEnCAC(cacDataSource, "HUELLA", id);
    }

    /** Como existsUserCAC, con su propia conexión; false si el CAC no responde. */
    public boolean existsUserCAC_light(String code, boolean isProximity) {
        return existeEnCACLigero(columnaCodigo(isProximity), code);
    }

    public boolean existsOnlyFingerUserCAC_light(String id) {
        return existeEnCACLigero("HUELLA", id);
    }

    private boolean existeEnCACLigero(String columna, String valor) {
        // Once errormysql is set, every light check returns false at once until setupDataSource
        // connects again, so false also covers an unreachable CAC.
        if (errormysql) {
            return false;
        }
        try {
            // Each light check opens and closes its own connection instead of using cacDataSource.
            Connection con = conectarCAC();
            try {
                return existeEnCAC(con, columna, valor);
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            logger.error("[existeEnCACLigero]:: La base de datos del CAC no responde: " + e.getMessage());
            errormysql = true;
            return false;
        }
    }

    private int insertarEnCAC(String name, String surname, String columna, String valor, CACProfile profile) {
        try {
            // Returns the key generated for the new row, or -1 when no key comes back or the
            // insert fails; only SQLException is caught here.
            PreparedStatement ps = cacDataSource.prepareStatement("INSERT INTO APP_USUARIOS (NOMBRE, APELLIDOS, " + columna + ", PERFIL) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            try {
                ps.setString(1, name);
                ps.setString(2, surname);
                ps.setString(3, valor);
                ps.setInt(4, profile.getNum());
                ps.executeUpdate();
                ResultSet rs = ps.getGeneratedKeys();
                return rs.next() ? rs.getInt(1) : -1;
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            logger.error("[insertarEnCAC]:: Error insertando a " + name + " en el CAC", e);
            return -1;
        }
    }

    public int insertUserCAC(String name, String surname, String code, CACProfile profile, boolean isProximity) {
        return insertarEnCAC(name, surname, columnaCodigo(isProximity), code, profile);
    }

    public int insertOnlyFingerUserCAC(String name, String surname, String id, CACProfile profile) {
        return insertarEnCAC(name, surname, "HUELLA", id, profile);
    }

    /** Borra al usuario del CAC por su tarjeta, su código de teclado o, si no tiene, por su identificador. */
    public void deleteUserCAC(Usuario usuario) throws IOException {
        String columna = "HUELLA";
        String valor = String.valueOf(usuario.getIdentificador());
        // The card takes priority, then the keypad code, then the identifier under HUELLA: with an
        // empty card and keypad "1234" the row with TECLADO = 1234 is deleted.
        if (usuario.getCodigoProximidad() != null && !usuario.getCodigoProximidad().equals("")) {
            columna = "TARJETA";
            valor = usuario.getCodigoProximidad();
        } else if (usuario.getCodigoTeclado() != null && !usuario.getCodigoTeclado().equals("")) {
            columna = "TECLADO";
            valor = usuario.getCodigoTeclado();
        }
        try {
            // Uses its own connection rather than cacDataSource, and any SQL error reaches the
            // caller wrapped in an IOException.
            Connection con = conectarCAC();
            try {
                PreparedStatement ps = con.prepareStatement("DELETE FROM APP_USUARIOS WHERE " + columna + " = ?");
                ps.setString(1, valor);
                ps.executeUpdate();
                ps.close();
            } finally {
                con.close();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    // ------------------------------------------------------------------ Wincom

    /** Perfiles que Wincom reconoce por número. */
    public List<WincomProfile> getProfilesWincom() {
        List<WincomProfile> perfiles = new ArrayList<WincomProfile>();
        // The profile numbers are fixed in code and the names are left empty.
        for (int num : new int[]{120, 125, 126, 127}) {
            perfiles.add(new WincomProfile(num, ""));
        }
        return perfiles;
    }

    /** Tabla getWincomTable() de la base de datos getWincomData() en el equipo wincomdatabaseip. */
    private Connection conectarWincom() throws SQLException {
        Ajustesinstalacion aji = CentralLookup.getDefault().lookup(Ajustesinstalacion.class);
        // No port is given in the URL, so the driver's default port is used; the host and database
        // name come from the Ajustesinstalacion object in CentralLookup.
        return conectarMySQL("jdbc:mysql://" + aji.getWincomdatabaseip() + "/" + aji.getWincomData());
    }

    private static String tablaWincom() {
        // Backticks quote the configured table name so that MySQL accepts it even when it contains
        // spaces or is a reserved word.
        return "`" + CentralLookup.getDefault().lookup(Ajustesinstalacion.class).getWincomTable() + "`";
    }

    public boolean existsUserWincom(Usuario usuario) {
        try {
            Connection con = conectarWincom();
            try {
                // Wincom users are matched by column N against the user's id in the reader; any
                // error is logged and gives false.
                PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + tablaWincom() + " WHERE N = ?");
                ps.setObject(1, usuario.getIdEnLector());
                ResultSet rs = ps.executeQuery();
                rs.next();
                return rs.getInt(1) > 0;
            } finally {
                con.close();
            }
        } catch (Exception e) {
            logger.error("[existsUserWincom]:: Error consultando Wincom", e);
            return false;
        }
    }

    public int insertUserWincom(String name, String phone, Integer idEnLector, WincomProfile profile) {
        try {
            Connection con = conectarWincom();
            try {
                PreparedStatement ps = con.prepareStatement("INSERT INTO " + tablaWincom() + " (N, Name, Tel, Profile) VALUES (?, ?, ?, ?)");
                ps.setObject(1, idEnLector);
                ps.setString(2, name);
                ps.setString(3, phone);
                ps.setInt(4, profile.getNum());
                ps.executeUpdate();
                // On success the id passed in is returned unchanged; any error gives -1.
                return idEnLector;
            } finally {
                con.close();
            }
        } catch (Exception e) {
            logger.error("[insertUserWincom]:: Error insertando a " + name + " en Wincom", e);
            return -1;
        }
    }

    // ------------------------------------- capa antigua: FingerUser y FingerReader

    private static UsuarioService srvUsr() {
        return CentralLookup.getDefault().lookup(UsuarioService.class);
    }

    private static Blob blob(byte[] datos) throws SQLException {
        // A null array stays null, so a user without a fingerprint gets no Blob.
        return datos == null ? null : new SerialBlob(datos);
    }

    private static void copiar(FingerUser u, Usuario usr) throws SQLException {
        usr.setSname(u.getSNAME());
        usr.setApellidos(u.getAPELLIDOS());
        usr.setStel(u.getSTEL());
        usr.setSmemo(u.getSMEMO());
        usr.setIdEnLector(u.getSIDENTIFIER());
        // Blob.getBytes counts from position 1, and the length is cast to int; a missing
        // fingerprint becomes null, so an update clears the stored one.
        usr.setBfinger1(u.hasBFINGER1() ? u.getBFINGER1().getBytes(1, (int) u.getBFINGER1().length()) : null);
        usr.setBfinger2(u.hasBFINGER2() ? u.getBFINGER2().getBytes(1, (int) u.getBFINGER2().length()) : null);
    }

    /** Usuario del proyecto con ese identificador global y ese id en el lector, o null. */
    public FingerUser findUser(int nGlobalID, int nFingerID) throws SQLException {
        Usuario usr = srvUsr().findUserbyId(nGlobalID);
        // Both ids must agree: a user with global id 5 whose reader id is 12 is found with (5, 12)
        // but not with (5, 13).
        if (usr == null || usr.getIdEnLector() == null || usr.getIdEnLector() != nFingerID) {
            return null;
        }
        return new FingerUser(this, usr.getIdentificador(), usr.getSname(), usr.getApellidos(), usr.getStel(),
                usr.getIdEnLector(), usr.getSmemo(), blob(usr.getBfinger1()), blob(usr.getBfinger2()));
    }

    /** Crea el usuario y devuelve su identificador global. */
    public int insertUser(FingerUser u, boolean notificar) throws SQLException {
        Usuario usr = new Usuario();
        // -1 means no id is forced, so the identifier is left for persistence to assign.
        if (u.getNID() != -1) {
            usr.setIdentificador(u.getNID());
        }
        copiar(u, usr);
        try {
            srvUsr().create(usr);
        } catch (Exception e) {
            // Persistence errors are wrapped so callers handle a single SQLException type.
            throw new SQLException(e);
        }
        if (notificar) {
            notifyListeners();
        }
        // -1 when persistence assigned no identifier.
        return usr.getIdentificador() == null ? -1 : usr.getIdentificador();
    }

    public void updateUser(FingerUser u, boolean notificar) throws SQLException {
        Usuario usr = srvUsr().findUserbyId(u.getNID());
        if (usr == null) {
            // An unknown id is ignored without error and without notifying listeners.
            return;
        }
        copiar(u, usr);
        try {
            srvUsr().edit(usr);
        } catch (Exception e) {
            throw new SQLException(e);
        }
        if (notificar) {
            notifyListeners();
        }
    }

    public void deleteUser(FingerUser u, boolean notificar) {
        Usuario usr = srvUsr().findUserbyId(u.getNID());
        if (usr != null) {
            srvUsr().eliminarUsuario(usr);
        }
        // Listeners are notified even when no user with that id existed.
        if (notificar) {
            notifyListeners();
        }
    }

    public Collection<FingerReader> getInstallReaders() {
        return lectoresInstalados;
    }

    public void addDetectedReader(FingerReader reader) {
        if (!lectoresInstalados.contains(reader)) {
            lectoresInstalados.add(reader);
        }
    }

    /** Lector del proyecto con ese id en la sección del puerto, o null. */
    private Lector buscarLector(int id, String puerto) {
        // The lector is searched in the first section whose connection string matches the port;
        // with no match the result is null.
        List secciones = CentralLookup.getDefault().lookup(SeccionService.class).getSeccionesByConStr(puerto);
        if (secciones == null || secciones.isEmpty()) {
            return null;
        }
        return CentralLookup.getDefault().lookup(LectorService.class).getLectorById(id, (Seccion) secciones.get(0));
    }

    /** El lector guardado no ha respondido: queda como no iniciado. */
    public void addUndetectedReader(ReaderDB readerDb, String puerto) {
        Lector lector = buscarLector(readerDb.Id, puerto);
        if (lector != null) {
            try {
                // The reader stays in the project, only its state code changes; a failure is
                // logged and not passed on.
                CentralLookup.getDefault().lookup(LectorService.class).cambiaEstadoLector(lector, LectorWrapper.State.STATE_NOTSTARTED.getCode());
            } catch (Exception e) {
                logger.error("[addUndetectedReader]:: Error marcando el lector " + readerDb, e);
            }
        }
    }

    public void deleteReader(ReaderDB readerDb, String puerto) {
        Lector lector = buscarLector(readerDb.Id, puerto);
        if (lector != null) {
            CentralLookup.getDefault().lookup(LectorService.class).eliminarLector(lector);
        }
    }

    public void updateReader(FingerReader reader, FrmxDriver driver, boolean isReader, String desc, boolean notificar) {
        // The driver's unique identifier serves as the connection string when looking up the
        // section, and only the reader's name is copied into the stored lector.
        Lector lector = buscarLector(reader.getId(), driver.getUniqueIdentifier());
        if (lector != null) {
            lector.setNombre(reader.getName());
            try {
                CentralLookup.getDefault().lookup(LectorService.class).edit(lector);
            } catch (Exception e) {
                logger.error("[updateReader]:: Error guardando el lector " + reader, e);
            }
        }
        if (notificar) {
            notifyListeners();
        }
    }
}
