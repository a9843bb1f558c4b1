/*
 * Runs the start-up login. iniciarSesion first calls abrirBaseDatos, which opens the administrator
 * database and registers the administration services and the installation settings in
 * CentralLookup; only then does it show the login dialog in a loop. Every round reuses the same
 * panel and fields, so typed text stays between attempts. A non-OK answer ends the process, a
 * refused login shows an error and asks again, and a good one adds the Administrador to
 * CentralLookup and returns.
 */
package com.galileo.netbeans.module;

import com.bravoto.fingerprint.negocio.factory.PersistenceFactory;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.AdministradorService;
import com.bravoto.fingerprint.negocio.services.AjustesInstalacionService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.TipoaccionadministradorService;
import com.bravoto.fingerprint.persistence.admin.Administrador;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Start-up login: opens the administrator database (created on the first start and seeded from
 * baseDatos/iniciaUsrBase.sql), asks for login and password until they are right, and puts the
 * administrator, the administration services and the installation settings into CentralLookup.
 */
public class Login {

    /** Derby folder of the administrator database, relative to the working folder. */
    public static final String RUTA_BD_ADMIN = "baseDatos/administracion";

    private static final Logger logger = Logger.getLogger(Login.class);
    /**
     * Dialog labels, title and error text all come from this bundle; getString throws if a key is
     * missing.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com/galileo/netbeans/module/Bundle");

    public static void iniciarSesion() {
        // The database and services must be ready before the dialog, since every login check goes
        // through the service returned here.
        AdministradorService admService = abrirBaseDatos(RUTA_BD_ADMIN);

        JTextField login = new JTextField(15);
        JPasswordField password = new JPasswordField(15);
        // Two rows of label and field, with 6-pixel gaps between cells.
        JPanel panel = new JPanel(new GridLayout(2, 2, 6, 6));
        panel.add(new JLabel(bundle.getString("login_usuario")));
        panel.add(login);
        panel.add(new JLabel(bundle.getString("login_password")));
        panel.add(password);

        while (true) {
            // A new descriptor is built each round around the same panel, so the previous login
            // and password are still filled in.
            DialogDescriptor dd = new DialogDescriptor(panel, bundle.getString("login_titulo"));
            if (DialogDisplayer.getDefault().notify(dd) != NotifyDescriptor.OK_OPTION) {
                // Not LifecycleManager.exit(): it waits for the module system, which this start holds
                System.exit(0);
            }
            // getPassword gives a char array, turned into a String for authenticate; the code
            // treats a null result as a refused login and anything else as the logged-in
            // administrator.
            Administrador adm = admService.authenticate(login.getText(), new String(password.getPassword()));
            if (adm != null) {
                // Other code finds the logged-in administrator through CentralLookup from here on.
                CentralLookup.getDefault().add(adm);
                logger.info("[iniciarSesion]:: sesión iniciada por " + adm.getLogin());
                return;
            }
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                    bundle.getString("login_incorrecto"), NotifyDescriptor.ERROR_MESSAGE));
        }
    }

    /**
     * Opens (creating it when new) the administrator database and puts its services and the
     * installation settings row 1 into CentralLookup.
     */
    public static AdministradorService abrirBaseDatos(String ruta) {
        // The factory this returns is not kept here; the call is made before any service is
        // created.
        PersistenceFactory.getEntitManagerFactoryAdm(ruta);
        AdministradorService admService = new AdministradorService();
        AjustesInstalacionService ajustesService = new AjustesInstalacionService();
        CentralLookup.getDefault().add(admService);
        CentralLookup.getDefault().add(new AccionesadministradorService());
        CentralLookup.getDefault().add(new TipoaccionadministradorService());
        CentralLookup.getDefault().add(ajustesService);
        // Only the settings row with id 1 is read and registered, next to the services above.
        CentralLookup.getDefault().add(ajustesService.findAjustesinstalacion(1));
        // The caller gets the same AdministradorService instance that was registered, so both
        // share it.
        return admService;
    }
}
