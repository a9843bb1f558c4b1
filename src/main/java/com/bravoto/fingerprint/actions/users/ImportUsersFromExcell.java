/*
 * Imports users from the first sheet of a chosen .xls workbook into the user service, then shows
 * an HTML summary of the outcome. Creating the object runs the whole flow. The file is picked and
 * checked for header text, column count and at least one data row. Each later row is mapped by
 * header name, turned into a Usuario, checked against stored users and created. Rejected or
 * flagged rows go into category lists held in two maps, alongside two counters, and the summary
 * dialog reads these at the end; two sheet layouts are accepted, the older one lacking the
 * Apellidos column.
 */
package com.bravoto.fingerprint.actions.users;

import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.suprema.jna.ComparadorHuellas;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;

import java.awt.Cursor;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.windows.WindowManager;

import java.util.Base64;

/**
 * Each instance performs one import from its constructor and keeps the tallies for that import in
 * its fields.
 */
public class ImportUsersFromExcell {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * The Caducidad cell text must match this day-month-year plus time-with-seconds pattern; any
     * other text leaves the expiry unset.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private UsuarioService srvUsr = null;
    private JDialogResultadoImportacionUsuarios jdContainer;
    /**
     * Count of users created; users listed under mismonombre are included here because they are
     * still created.
     */
    private int usuImportados = 0;
    /**
     * Count of users rejected by a validation check or by a failing create call.
     */
    private int usuNoImportados = 0;
    /**
     * Maps a category key to users that were imported with a warning; only the mismonombre key is
     * set up.
     */
    private HashMap hmImportados = new HashMap();
    /**
     * Maps each rejection key (huella, proximidad, teclado, caducados, otros) to a list that may
     * hold Usuario objects or raw row maps.
     */
    private HashMap hmNoImportados = new HashMap();
    /**
     * Expected column count of the sheet; it starts at the current layout's 16 and checkFile
     * lowers it to 15 for the old layout.
     */
    int ncolums = 0;
    File excellFile;
    /**
     * Cleared by loadExcellFile when the user cancels or the file fails a check, which skips the
     * import.
     */
    boolean caImport = true;
    /**
     * Set by checkFile when the header's second cell reads Huella1, meaning there is no Apellidos
     * column; it decides which name array maps the cells.
     */
    boolean oldVersionFile = false;
    private final String colorWarning = "#F17C0E";
    private final String colorError = "#DC241F";
    /**
     * Header names of the old layout by column index, the same as columnNames without Apellidos.
     */
    private final String[] oldVersionColumnNames = new String[]{"Nombre", "Huella1", "Huella2", "Cod. Proximidad",
        "Cod. Teclado", "Salida 1", "Salida 2", "Master1", "Master2", "Security", "Trade", "Unlock", "Caducidad",
        "Telefono", "Memo"};
    /**
     * Header names of the current layout; each entry's index is the column it maps, and the names
     * also serve as keys of the row map.
     */
    private final String[] columnNames = new String[]{"Nombre", "Apellidos", "Huella1", "Huella2", "Cod. Proximidad",
        "Cod. Teclado", "Salida 1", "Salida 2", "Master1", "Master2", "Security", "Trade", "Unlock", "Caducidad",
        "Telefono", "Memo"};

    public ImportUsersFromExcell() {

        // Service used for free identifiers, duplicate lookups and user creation.
        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        ncolums = columnNames.length;

        //Preparamos las variables con la info de los procesos
        initResultados();

        // The wait cursor stays on through the file dialog and the import, and is reset before the
        // results dialog appears or when nothing is imported.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        loadExcellFile();
        if (caImport) {
            try {
                importUsers();

                setCursor(null);

                showResults();
            } catch (Exception e) {
                // importUsers catches its own exceptions, so what reaches here comes from
                // resetting the cursor or showing the results.
                logger.fatal("[ImportUsersFromExcell]:: error grabe durante la importación: " + e);
            }
        } else {
            setCursor(null);
        }
    }

    /**
     * Creates the empty lists that the validation and summary code fetch by key and cast without
     * null checks, so it must run before any row is processed.
     */
    private void initResultados() {
        hmImportados.put("mismonombre", new ArrayList());
        hmNoImportados.put("huella", new ArrayList());
        hmNoImportados.put("proximidad", new ArrayList());
        hmNoImportados.put("teclado", new ArrayList());
        hmNoImportados.put("caducados", new ArrayList());
        hmNoImportados.put("otros", new ArrayList());

    }

    // <editor-fold defaultstate="collapsed" desc=" CARGA DEL ARCHIVO EXCELL ">
    private void loadExcellFile() {
        logger.debug("[loadExcellFile]:: cargando el fichero de origen ...");
        // Only .xls is offered because the jxl reader handles that binary workbook format.
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Microsoft Excel File (.xls)", "xls"));
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setDialogTitle(bundle.getString("ABRIR.."));
        // Any outcome other than approving a file, such as cancel or closing the dialog, stops the
        // import without a message.
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            String filename = f.getName();
            // A name typed into the chooser can bypass the filter, so the extension is checked
            // again here.
            if (filename.endsWith(".xls")) {
                excellFile = f;
                // checkFile shows its own error dialog, so only the state is reset here.
                if (!checkFile()) {
                    excellFile = null;
                    caImport = false;
                    return;
                }
                logger.debug("[loadExcellFile]:: el fichero cargado correctamente");
            } else {
                NotifyDescriptor.Message aviso = new NotifyDescriptor.Message(bundle.getString("tipoarchivoincorrecto"), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(aviso);
                logger.error("[loadExcellFile]:: el tipo de archivo no es válido");
                caImport = false;
            }
        } else {
            caImport = false;
        }
    }

    /**
     * Opens the workbook and validates the first sheet. It returns false after showing an error
     * dialog and true when the import can go on. It also sets oldVersionFile and ncolums, which
     * later steps rely on.
     */
    private boolean checkFile() {
        Workbook w;
        try {
            w = Workbook.getWorkbook(excellFile);
        } catch (Exception e) {
            NotifyDescriptor.Message aviso = new NotifyDescriptor.Message(bundle.getString("archivocorrupto"), NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(aviso);
            logger.error("[checkFile]:: error preparando el objeto workbook de trabajo: " + e);
            return false;
        }

        // Trabajamos con la primera hoja del workbook
        Sheet sheet = w.getSheet(0);

        //por si existe el archivo pero no tiene información, que no casque
        String cabecera = "";
        try {
            // An empty sheet or empty first row throws here; cabecera stays empty and
            // oldVersionFile stays false, so the header check below rejects the file.
            cabecera = sheet.getRow(0)[0].getContents();
            // compramos que sea un archivo con el formato de la primera versión del sistema de importación
            oldVersionFile = columnNames[2].equals(sheet.getRow(0)[1].getContents());
        } catch (Exception e) {
            logger.warn("[checkFile]:: el archivo esta vacío");
        }

        if (oldVersionFile) {
            logger.debug("[checkFile]:: se está importando una versión antigua de fichero");
            // The old layout has one column fewer, so 16 becomes 15.
            ncolums--;
        }

        //Al menos en la cabecera comprobamos que tiene el mismo número de columnas que se espera recibir
        if ((sheet.getColumns() != ncolums) || (!cabecera.equals(columnNames[0]))) {
            // Reached when the column count differs from the count expected for the detected
            // layout, or when the first header cell is not Nombre.
            NotifyDescriptor.Message aviso = new NotifyDescriptor.Message(bundle.getString("contenidoarchivoincorrecto"), NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(aviso);
            logger.error("[checkFile]:: el archivo no tiene el número de columnas esperado. Tiene " + sheet.getColumns() + " en vez de las " + columnNames.length + " esperadas");
            return false;
        }

        // Row 0 is the header, so at least two rows are needed for there to be any user to import.
        if (sheet.getRows() < 2) {
            NotifyDescriptor.Message aviso = new NotifyDescriptor.Message(bundle.getString("contenidoarchivovacio"), NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(aviso);
            logger.error("[checkFile]:: el archivo no contiene datos");
            return false;
        }

        logger.debug("[checkFile]:: el archivo es válido");
        return true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" IMPORTACIÓN DEL ARCHIVO EXCELL ">
    private void importUsers() {
        // Reopens the workbook read in checkFile and sends each data row through importExcellUser
        // in sheet order. It then asks the two user windows to reload.
        logger.debug("[importUsers]:: comienzo de la importación");
        Cell[] usuariosExcell;
        Workbook w;

        try {
            w = Workbook.getWorkbook(excellFile);
            // Trabajamos con la primera hoja del workbook
            Sheet sheet = w.getSheet(0);

            logger.debug("[importUsers]:: " + (sheet.getRows() - 1) + " usuarios a importar");
            // The first row only has titles on it, we start in row 1
            for (int i = 1; i < sheet.getRows(); i++) {
                logger.debug("[importUsers]:: recuperamos el usuario " + i);
                // If this array is shorter than the header, importExcellUser drops the row.
                usuariosExcell = sheet.getRow(i);
                importExcellUser(usuariosExcell);
            }

            logger.debug("[importUsers]:: usuarios importados=" + usuImportados);
            logger.debug("[importUsers]:: usuarios con incidencias en la importación=" + hmImportados);
            logger.debug("[importUsers]:: usuarios no importados=" + usuNoImportados);
            logger.debug("[importUsers]:: desglose de usuarios no importados=" + hmNoImportados);

            //Recarga los usuarios y los usuariosGrupo del TC
            UsuariosTopComponent.getDefault().cargarUsuarios(); 
            // The reload runs even when no row was created; a failure while opening or reading the
            // sheet skips it and is only logged.
            UsuariosGrupoTopComponent.getDefault().cargarUsuarios();

        } catch (Exception e) {
            logger.error("[importUsers]:: error importando usuarios: " + e);
        }
    }

    private void importExcellUser(Cell[] excellUser) {
        Cell cellDataUser;

        // Builds a map from header name to cell text for one row. It skips blank or short rows and
        // hands the rest to insertUserBBDD.
        logger.debug("[importExcellUser]:: Importando usuario... ");

        boolean bFilaVacia = true;

        HashMap hmUserData = new HashMap();

        // The header array must match the layout detected in checkFile, otherwise cells would land
        // under the wrong keys.
        String[] cabecera = columnNames;
        if (oldVersionFile) {
            cabecera = oldVersionColumnNames;
        }

        for (int i = 0; i < excellUser.length; i++) {
            cellDataUser = excellUser[i];
            // Cell i is stored under the header name at the same index; in the current layout cell
            // 1 goes to Apellidos, in the old one to Huella1.
            hmUserData.put(cabecera[i], cellDataUser.getContents());
            if (!"".equals(cellDataUser.getContents().trim())) {
                bFilaVacia = false;
            }
        }

        if (oldVersionFile) {
            // The old layout has no surname column, so an empty surname is added; this gives the
            // map 16 keys while cabecera has 15.
            hmUserData.put("Apellidos", "");
        }

        if (bFilaVacia) {
            logger.warn("[importExcellUser]:: la fila del fichero no contiene datos, la ignoramos");
            return;
        }
        // A row with fewer cells than header names lacks keys that createUserObject reads and
        // trims, so it is dropped here without being counted in either tally.
        if (hmUserData.keySet().size() < cabecera.length) {
            logger.warn("[importExcellUser]:: la fila del fichero no suficientes datos para su importación");
            return;
        }
        logger.debug("[importExcellUser]:: datos del usuario " + hmUserData.get(cabecera[0]));

        if ((hmUserData != null) && (!hmUserData.isEmpty())) {
            insertUserBBDD(hmUserData);
        }

    }

    private void insertUserBBDD(HashMap hmUserData) {
        // Turns the row map into a Usuario, validates it and creates it. validaUserBBDD records
        // rejected users itself, so this method counts only created users and failing creates.
        logger.debug("[insertUserBBDD]:: entrada");

        Usuario usuBBDD;
        try {
            usuBBDD = createUserObject(hmUserData);
        } catch (Exception e) {
            // Errors while building the object, such as a non-numeric Salida 1 or Salida 2 cell,
            // put the raw row map under otros.
            logger.error("[insertUserBBDD]:: no se ha crear el objeto Usuario a partir de los datos recopilados:" + hmUserData.get("Nombre") + ": " + e);
            ((ArrayList) hmNoImportados.get("otros")).add(hmUserData);
            return;
        }

        // A false result means validaUserBBDD has already recorded the reason.
        if (validaUserBBDD(usuBBDD)) {
            try {
                srvUsr.create(usuBBDD);
                usuImportados++;
            } catch (Exception e) {
                logger.error("[insertUserBBDD]:: no se ha podido dar de alta el usuario " + usuBBDD.getSname() + ": " + e);
                ((ArrayList) hmNoImportados.get("otros")).add(hmUserData);
                usuNoImportados++;
            }

        }
    }

    private Usuario createUserObject(HashMap hmUserData) {
        // Builds an unsaved Usuario from the row map; a parse error in the output columns
        // propagates to the caller.
        logger.debug("[createUserObject]:: entrada: " + hmUserData.get("Nombre"));

        boolean bTrade = false;
        boolean bUnlock = false;
        boolean bSecurity = false;

        Usuario usuBBDD = new Usuario();
        usuBBDD.setSincronizado(0);
        logger.debug("[createUserObject]:: marcado como no sincronizado");

        // A free identifier is taken from the service first, even when a flag below replaces it
        // with a fixed value.
        Integer idEnLector = srvUsr.getFreeIdentifier();
        // The flag checks run in this order and each match overwrites the identifier, so the last
        // set flag wins. For example, Master1 and Trade both 1 gives 4503 with only bTrade true.
        // Only the exact text 1 counts as set.
        if ("1".equals((String) hmUserData.get("Master1"))) {
            idEnLector = 4501;
        }
        if ("1".equals((String) hmUserData.get("Master2"))) {
            idEnLector = 4502;
        }
        if ("1".equals((String) hmUserData.get("Trade"))) {
            idEnLector = 4503;
            bTrade = true;
        }
        if ("1".equals((String) hmUserData.get("Unlock"))) {
            idEnLector = 4504;
            bUnlock = true;
        }
        if ("1".equals((String) hmUserData.get("Security"))) {
            idEnLector = 4505;
            bSecurity = true;
        }

        byte[] bfinger1 = null;
        byte[] bfinger2 = null;

        // Fingerprints are stored as Base64 text, and the MIME decoder ignores line breaks inside
        // the cell. If decoding fails the finger stays null, so the user is imported without it
        // and the duplicate check skips it.
        if (!"".equals(((String) hmUserData.get("Huella1")).trim())) {
            try {
                bfinger1 = Base64.getMimeDecoder().decode(((String) hmUserData.get("Huella1")));
            } catch (Exception e) {
            }
        }
        if (!"".equals(((String) hmUserData.get("Huella2")).trim())) {
            try {
                bfinger2 = Base64.getMimeDecoder().decode(((String) hmUserData.get("Huella2")));
            } catch (Exception e) {
            }
        }

        Date dCaducidad = null;
        // An unparsable date leaves the expiry null, so validaUserBBDD skips the expiry check for
        // that user.
        if (!"".equals(((String) hmUserData.get("Caducidad")).trim())) {
            try {
                dCaducidad = sdf.parse(((String) hmUserData.get("Caducidad")));
            } catch (Exception e) {
                // si hay problemas con la fecha, la ignoro
                logger.debug("[createUserObject]:: problema formateando la fecha de caducidad del usuario: " + e);
            }

        }

        usuBBDD.setSname((String) hmUserData.get("Nombre"));
        logger.debug("[createUserObject]:: nombre asignado");
        usuBBDD.setApellidos((String) hmUserData.get("Apellidos"));
        logger.debug("[createUserObject]:: apellidos asignado");
        usuBBDD.setBfinger1(bfinger1);
        logger.debug("[createUserObject]:: huella 1 asignada");
        usuBBDD.setBfinger2(bfinger2);
        logger.debug("[createUserObject]:: huella 2 asignada");
        usuBBDD.setCodigoProximidad(((String) hmUserData.get("Cod. Proximidad")));
        logger.debug("[createUserObject]:: Cod. Proximidad asignado");
        usuBBDD.setCodigoTeclado(((String) hmUserData.get("Cod. Teclado")));
        logger.debug("[createUserObject]:: Cod. Teclado asignado");
        // new Integer throws NumberFormatException on empty or non-numeric text, so both Salida
        // cells must hold whole numbers for the row to be imported.
        usuBBDD.setHuella1Tipo(new Integer((String) hmUserData.get("Salida 1")));
        logger.debug("[createUserObject]:: salida huella 1 asignada");
        usuBBDD.setHuella2Tipo(new Integer((String) hmUserData.get("Salida 2")));
        logger.debug("[createUserObject]:: salida huella 2 asignada");
        usuBBDD.setIdEnLector(idEnLector);
        logger.debug("[createUserObject]:: idEnLector asignado");
        usuBBDD.setSecurity(bSecurity);
        logger.debug("[createUserObject]:: Security asignada");
        usuBBDD.setTrade(bTrade);
        logger.debug("[createUserObject]:: Trade asignada");
        usuBBDD.setUnlock(bUnlock);
        logger.debug("[createUserObject]:: Unlock asignada");
        usuBBDD.setValidoHasta(dCaducidad);
        logger.debug("[createUserObject]:: caducidad asignada");
        usuBBDD.setStel(((String) hmUserData.get("Telefono")));
        logger.debug("[createUserObject]:: Telefono asignada");
        usuBBDD.setSmemo(((String) hmUserData.get("Memo")));
        logger.debug("[createUserObject]:: Memo asignada");

        logger.debug("[createUserObject]:: devuelve: " + usuBBDD);

        return usuBBDD;
    }

    private boolean validaUserBBDD(Usuario usuBBDD) {
        // Runs the checks in a fixed order: fingerprint 1, fingerprint 2, proximity code, keypad
        // code, then expiry. The first failure stops it, adds the user to that category and counts
        // it as not imported. A same-name match does not reject, and any exception moves the user
        // to otros.
        logger.debug("[validaUserBBDD]:: entrada: " + usuBBDD);
        try {
            Usuario usuAplica;
            String usuCodProximidad;
            String usuarioDuplicidad;
            String usuCodTeclado;

            if (usuBBDD.getBfinger1() != null) {
                usuAplica = null;
                try {
                    usuAplica = esDuplicadaHuella(usuBBDD.getBfinger1());
                } catch (Exception e) {
                    logger.error("[validaUserBBDD]:: error validando la huella 1 del usuario " + usuBBDD.getSname() + ": " + e);
                    // Rethrown so the outer catch files the user under otros instead of treating
                    // the check as passed.
                    throw e;
                }
                if (usuAplica != null) {
                    usuNoImportados++;
                    ((ArrayList) hmNoImportados.get("huella")).add(usuBBDD);
                    logger.warn("[validaUserBBDD]:: la huella principal ya está definida para el usuario " + usuAplica.getSname());
                    return false;
                }
            }

            if (usuBBDD.getBfinger2() != null) {
                usuAplica = null;
                try {
                    usuAplica = esDuplicadaHuella(usuBBDD.getBfinger2());
                } catch (Exception e) {
                    logger.error("[validaUserBBDD]:: error validando la huella 2 del usuario " + usuBBDD.getSname() + ": " + e);
                    throw e;
                }

                if (usuAplica != null) {
                    usuNoImportados++;
                    ((ArrayList) hmNoImportados.get("huella")).add(usuBBDD);
                    logger.warn("[validaUserBBDD]:: la huella secundaria ya está definida para el usuario " + usuAplica.getSname());
                    return false;
                }
            }

            usuCodProximidad = usuBBDD.getCodigoProximidad();
            // Blank codes are not checked, so several users may share an empty code.
            if ((usuCodProximidad != null) && (!"".equals(usuCodProximidad.trim()))) {
                // The service returns an empty string when no other user has the code, otherwise a
                // name that is logged.
                usuarioDuplicidad = srvUsr.esCodProximidadDuplicado(usuCodProximidad, usuBBDD.getIdentificador());
                if (!"".equals(usuarioDuplicidad)) {
                    usuNoImportados++;
                    ((ArrayList) hmNoImportados.get("proximidad")).add(usuBBDD);
                    logger.warn("[validaUserBBDD]:: el usuario " + usuarioDuplicidad + " tiene el mismo código de proximidad");
                    return false;
                }
            }

            usuCodTeclado = usuBBDD.getCodigoTeclado();
            if ((usuCodTeclado != null) && (!"".equals(usuCodTeclado.trim()))) {
                usuarioDuplicidad = srvUsr.esCodTecladoDuplicado(usuCodTeclado, usuBBDD.getIdentificador());
                if (!"".equals(usuarioDuplicidad)) {
                    usuNoImportados++;
                    ((ArrayList) hmNoImportados.get("teclado")).add(usuBBDD);
                    logger.warn("[validaUserBBDD]:: el usuario " + usuarioDuplicidad + " tiene el mismo código de teclado");
                    return false;
                }
            }

            if (usuBBDD.getValidoHasta() != null) {
                Calendar calCaducidad = Calendar.getInstance();
                calCaducidad.setTime(usuBBDD.getValidoHasta());
                // One day is added so the expiry day itself is included. An expiry at midnight
                // starting a day passes until midnight ending that day.
                calCaducidad.add(Calendar.DAY_OF_YEAR, 1);
                Date dateCaducidad = calCaducidad.getTime();

                Date dHoy = new Date();
                if (dHoy.after(dateCaducidad)) {
                    usuNoImportados++;
                    ((ArrayList) hmNoImportados.get("caducados")).add(usuBBDD);
                    logger.warn("[validaUserBBDD]:: el usuario ha caducado");
                    return false;
                }
            }

            // Users whose name already exists are still imported and are only reported.
            List<Usuario> lUsuariosByName = srvUsr.getUsersByName(usuBBDD.getSname());
            if (lUsuariosByName != null) {
                if (lUsuariosByName.size() > 0) {
                    ((ArrayList) hmImportados.get("mismonombre")).add(usuBBDD);
                    logger.warn("[validaUserBBDD]:: ya existe un usuario en el proyecto con el nombre " + usuBBDD.getSname());
                }
            }

        } catch (Exception e) {
            usuNoImportados++;
            ((ArrayList) hmNoImportados.get("otros")).add(usuBBDD);
            logger.warn("[validaUserBBDD]:: no se ha podido asegurar la validez del usuario: " + e);
            return false;
        }

        logger.debug("[validaUserBBDD]:: el ususario es correcto");
        return true;
    }

    private Usuario esDuplicadaHuella(byte[] huella) throws Exception {
        // Compares one template against both stored fingerprints of every user from the service.
        // It returns the first user that matches, or null when none does.
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        List<Usuario> usr = srvUsr.findUsuarioEntities();
        Usuario usuario;

        ComparadorHuellas c = new ComparadorHuellas();
        // The matcher is initialised once for the whole scan and released in the finally block,
        // including when a comparison throws.
        c.inicializar();
        int res;

        try {
            for (Iterator iterator = usr.iterator(); iterator.hasNext();) {
                usuario = (Usuario) iterator.next();
                res = 0;

                // validate user finger 1
                if (usuario.getBfinger1() != null) {
                    res = c.validarHuellas(huella, usuario.getBfinger1());
                }
                // The second finger is compared only when the first did not give 1; a result of 1
                // counts as a match and any other value as no match.
                if (res == 0) {
                    // validate user finger 2
                    if (usuario.getBfinger2() != null) {
                        res = c.validarHuellas(huella, usuario.getBfinger2());
                    }
                }

                if (res == 1) {
                    return usuario;
                }
            }
        } catch (Exception e) {
            logger.debug("[validaUserBBDD]:: error validando huellas del usuario: " + e);
            throw e;
        } finally {
            c.finalizar();
        }

        return null;
    }

    private void showResults() {
        // The dialog is made modal before it is shown, so setVisible blocks until the user closes
        // it and the constructor returns only afterwards.
        jdContainer = new JDialogResultadoImportacionUsuarios(null, false);
        jdContainer.setLocationRelativeTo(null);
        jdContainer.setSize(500, 400);
        jdContainer.setModal(true);
        String rdo = getResults();

        jdContainer.ShowResults(rdo);
        jdContainer.setVisible(true);
    }

    private String getResults() {
        //obtenemos las listas con la info de los usuarios
        ArrayList alMismoNombre = (ArrayList) hmImportados.get("mismonombre");
        ArrayList alHuella = (ArrayList) hmNoImportados.get("huella");
        ArrayList alProximidad = (ArrayList) hmNoImportados.get("proximidad");
        ArrayList alTeclado = (ArrayList) hmNoImportados.get("teclado");
        ArrayList alCaducados = (ArrayList) hmNoImportados.get("caducados");
        ArrayList alOtros = (ArrayList) hmNoImportados.get("otros");

        //fabricamos con formato HTML la información resultante de la importación
        StringBuffer sb = new StringBuffer("<table><tr><td valign=\"top\">");
        // The imported count includes same-name users, which are listed beneath it as warnings
        // only when there are any. Each rejection category is always listed, even with a count of
        // zero.
        sb.append("<ul style='list-style-type:none'><li><h4 style=\"color: #458B00\"><b>+ " + bundle.getString("importResult.usuariosImportados") + ":  </b> "
                + usuImportados + "</h4>");
        if (!alMismoNombre.isEmpty()) {
            sb.append("<ul style='list-style-type:none'>");
            sb = setInfoUsuariosImportacion(sb, bundle.getString("importResult.mismonombre"), colorWarning, alMismoNombre);
            sb.append("</ul>");
        }
        sb.append("</li>");

        sb.append("<li><h4 style=\"color: #CD0000\"><b>+ " + bundle.getString("importResult.usuariosNoImportados") + ":  </b>" + usuNoImportados + "</h4>");
        sb.append("<ul style='list-style-type:none'>");
        sb = setInfoUsuariosImportacion(sb, bundle.getString("importResult.huellaExistente"), colorError, alHuella);
        sb = setInfoUsuariosImportacion(sb, bundle.getString("importResult.proximidadExistente"), colorError, alProximidad);
        sb = setInfoUsuariosImportacion(sb, bundle.getString("importResult.tecladoExistente"), colorError, alTeclado);
        sb = setInfoUsuariosImportacion(sb, bundle.getString("importResult.caducados"), colorError, alCaducados);
        sb = setInfoUsuariosImportacion(sb, bundle.getString("importResult.otros"), colorError, alOtros);
        sb.append("</ul></li></ul></td></tr></table>");

        return sb.toString();

    }

    private StringBuffer setInfoUsuariosImportacion(StringBuffer sb, String etiqueta, String color, ArrayList alUsuarios) {
        // For a non-empty list it writes the label and size, then one item per user; an empty list
        // gives just the label with 0.
        if (!alUsuarios.isEmpty()) {
            sb.append("<li  style=\"color: " + color + "\"> - " + etiqueta + ": " + alUsuarios.size() + "</li>");
            sb.append("<ul style='list-style-type:none'>");
            String usuName;
            for (int i = 0; i < alUsuarios.size(); i++) {
                // the lists hold either Usuario objects or the raw row data of the user
                if (alUsuarios.get(i) instanceof Usuario) {
                    usuName = ((Usuario) alUsuarios.get(i)).getSname();
                } else {
                    // Row maps are added by insertUserBBDD when building or creating the user
                    // fails, so the name is read from the Nombre key.
                    usuName = (String) ((HashMap) alUsuarios.get(i)).get("Nombre");
                }
                sb.append(" <li> - " + usuName + "</li>");
            }
            sb.append("</ul>");
        } else {
            sb.append("<li> - " + etiqueta + ": " + alUsuarios.size() + "</li>");
        }

        // The same buffer that was passed in is returned, so callers can chain appends.
        return sb;

    }

    private void setCursor(Cursor cursor) {
        // Sets the cursor on the main window and four named components; passing null makes each
        // inherit its parent's cursor again.
        WindowManager.getDefault().findTopComponent("projectTabLogical_tc").setCursor(cursor);
        WindowManager.getDefault().getMainWindow().setCursor(cursor);
        UsuariosTopComponent.getDefault().setCursor(cursor);
        RedLectoresTopComponent.getDefault().setCursor(cursor);
        GruposTopComponent.getDefault().setCursor(cursor);
    }
// </editor-fold>
}
