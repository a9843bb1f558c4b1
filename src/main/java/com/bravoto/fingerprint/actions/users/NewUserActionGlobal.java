/*
 * Runs the new-user wizard and saves what it builds. actionPerformed first makes sure a main
 * project is open and, for Wincom projects, that the user limit has not been reached, then calls
 * accionesVersion2. accionesVersion2 loops: each pass resets the wizard state, shows the wizard,
 * and on Finish reads the user and the flags "insecionDirecta" and "createnextuser" back from the
 * descriptor's properties. It then creates the user, records an administrator action, flags the
 * user's readers and may run Sincronizar. The views are reloaded after each pass unless saving
 * fails.
 */
package com.bravoto.fingerprint.actions.users;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.actions.Sincronizar;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.util.Cancellable;

/**
 * The service fields are read again from CentralLookup on every action, so the constructor's
 * lookups only fill them until the first run.
 */
public class NewUserActionGlobal extends AbstractAction implements ActionListener {

    private final Logger logger = Logger.getLogger(this.getClass().getName()); // log4j
    private WizardDescriptor.Panel[] panels;
    private UsuarioService srvUsr = null;
    private Administrador adm;
    private GrupoService srvGrp = null;
    private LectorService srvLect = null;
    private VistaUsuarioLectorService srvVis = null;

    public NewUserActionGlobal() {
        adm = CentralLookup.getDefault().lookup(Administrador.class);
        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
        srvLect = CentralLookup.getDefault().lookup(LectorService.class);
        srvVis = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);

    }

    /**
     * Because the lookups are repeated here, a change in what CentralLookup holds since
     * construction is used on this run.
     */
    public void actionPerformed(ActionEvent e) {

        adm = CentralLookup.getDefault().lookup(Administrador.class);
        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
        srvLect = CentralLookup.getDefault().lookup(LectorService.class);
        srvVis = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);

        // A null main project takes the message branch below. A main project of any other type
        // fails this cast with a ClassCastException.
        final FingerReaderProject project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();

        if (project == null) {
            NotifyDescriptor.Message msg =
                    new NotifyDescriptor.Message(
                    java.util.ResourceBundle.getBundle(
                    "com/bravoto/finger/Bundle").
                    getString("noProject"));
            DialogDisplayer.getDefault().notify(msg);
            return;
        }
        else if (project != null) {
            if (project.getIsWincom() == 1) {
                // The check is made once per action, before the wizard opens. Example: with 1999
                // users the wizard opens, and with 2000 the limit message is shown.
                if (srvUsr.getUsuarioCount() >= 2000) {
                    NotifyDescriptor.Message msg =
                            new NotifyDescriptor.Message(
                            java.util.ResourceBundle.getBundle(
                            "com/bravoto/finger/Bundle").
                            getString("altausuario_limite_usuarios_wincom"));
                    DialogDisplayer.getDefault().notify(msg);
                    return;
                }
            }
            accionesVersion2();
        }
        // Y al asistente lo "reseteamos" para que se pueda crear otro usuario en sesión
        panels = null;

    }

    /**
     * Can create several users in one call. A pass ends the loop when the wizard is cancelled,
     * when saving fails, or when "createnextuser" is false.
     */
    public void accionesVersion2() {
        logger.debug("[accionesVersion2] entrada::");
        final FingerReaderProject project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();
        
        boolean seguir = true;
        
        while (seguir) {
            // Inicializa el asistente para que WizardPanelNuevoUsuario2 se pueda
            // caracterizar por el tipo de transaccion (NUEVO_USUARIO o MODIFICAR_USUARIO)
            // y actualizar el usuario segun estado.
            // Cada vez que se entra en accionesVersion2 se necesita inicializar
            // las propiedades del Asistente.
            srvUsr.asistenteInicializa(null);
            
            // A new iterator and descriptor are built on each pass, so one pass's panel state does
            // not carry into the next.
            WizardIteratorUsuario iterator = new WizardIteratorUsuario();
            WizardDescriptor wizardDescriptor = new WizardDescriptor(iterator);
            iterator.initialize(wizardDescriptor);
            // {0} will be replaced by WizardDescriptor.Panel.getComponent().getName()
            wizardDescriptor.setTitleFormat(new MessageFormat("{0}"));
            wizardDescriptor.setTitle(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("NUEVO_USUARIO_LECTOR_DE_HUELLA"));
            // When the wizard finishes, this property must hold the built Usuario. The code reads
            // it and calls getSnapShot on it without a null check.
            wizardDescriptor.putProperty("usuario", null);
            Dialog dialog = DialogDisplayer.getDefault().createDialog(wizardDescriptor);
            dialog.setVisible(true);
            dialog.toFront();
            // Any way of closing the dialog other than Finish, such as Cancel or closing the
            // window, counts as cancelled.
            boolean cancelled = wizardDescriptor.getValue() != WizardDescriptor.FINISH_OPTION;
            if (!cancelled) {
                
                Usuario usuario = (Usuario) wizardDescriptor.getProperty("usuario");
                logger.debug("[accionesVersion2]:: usr=" + usuario.getSnapShot());
                srvUsr.asistenteAplicarCambios(usuario);
                try {
                    // The user is stored as not synchronised (0), so it stays pending until
                    // Sincronizar sends it to the readers.
                    usuario.setSincronizado(0);
                    CentralLookup.getDefault().lookup(UsuarioService.class).create(usuario);
                    CentralLookup.getDefault().lookup(AccionesadministradorService.class)
                            .generarAccionAdmin(adm, usuario.getSnapShot(), Tipoaccionadministrador.ACCION_NUEVO_USR, null);
                } catch (Exception ex) {
                    logger.error("[accionesVersion2]:: Error obtenido:", ex);
                    DialogDisplayer.getDefault().notify(new NotifyDescriptor.Exception(ex));
                    // On a failed save the method returns at once. No reader is updated, no
                    // synchronisation runs, the views are not reloaded and no further user is
                    // offered.
                    return;
                }

                //Ponemos el usuario en el lector correspondiente.
                if (project.getVersion() == 2) {
                    if (esUsuarioEspecial(usuario)) {
                        //Lo ponemos como especial en la tabla lectores_usuario
                        LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
                        List<Lector> lista = srvVis.obtenerLectoresUsuario(usuario.getIdentificador());
                        for (Lector lector : lista) {
                            // Marcamos el usuario como especial en el lector.
                            if (usuario.getIdEnLector().intValue() == 4501) {
                                lector.setMaster1(true);
                            } else if (usuario.getIdEnLector().intValue() == 4502) {
                                lector.setMaster2(true);
                            } else if (usuario.getIdEnLector().intValue() == 4505) {
                                logger.debug("[accionesVersion2]:: activando security");
                                lector.setSecurity(true);
                            } else if (usuario.getIdEnLector().intValue() == 4503) {
                                lector.setTrades(true);
                            } else if (usuario.getIdEnLector().intValue() == 4504) {
                                lector.setBlocked(true);
                            }
                            // A failed save of one reader is logged and the loop goes on with the
                            // next reader.
                            try {
                                srvLec.edit(lector);
                            } catch (Exception e) {
                                logger.error("[accionesVersion2]:: Error obtenido:", e);
                            }
                        }
                    }
                }

                // Ponemos a false el sincronizado de los lectores del usuario.
                LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
                // Every reader linked to the new user through the user-reader view is marked as
                // not synchronised, so Sincronizar has something to send to it.
                List<Lector> lListaLectoresDelUsuario = srvVis.obtenerLectoresUsuario(usuario.getIdentificador());
                for (Lector lector : lListaLectoresDelUsuario) {
                    lector.setSincronizado(false);
                    try {
                        srvLec.edit(lector);
                    } catch (Exception ex) {
                        logger.error("[NewUserActionGlobal.accionesVersion2]:: no se ha podido actualizar el estado de sincronización del lector "+lector.getNombre()+": "+ex);
                    }
                }
                
                // The cast unboxes the property, so the wizard must have set it on Finish, or a
                // NullPointerException is thrown. When it is true, synchronisation starts at once;
                // otherwise the user stays pending.
                boolean insecionDirecta = (boolean) wizardDescriptor.getProperty("insecionDirecta");
                if (insecionDirecta) {
                    (new Sincronizar()).actionPerformed(null);
                }
                // When true, the loop opens a fresh wizard for the next user.
                boolean createnextuser = (boolean) wizardDescriptor.getProperty("createnextuser");
                if (createnextuser) {
                    seguir = true;//Let's do it again
                    panels = null;//Reset panels to create another user.
                } else {
                    seguir = false;
                }
            } else {
                Usuario usuario = (Usuario) wizardDescriptor.getProperty("usuario");
                if (usuario != null) {
                    usuario = new Usuario();
                }
                
                seguir = false;
            }
            
            // These reloads run after every pass that gets this far, cancelled or finished.
            UsuariosTopComponent.getDefault().cambioDeProyecto();
            UsuariosGrupoTopComponent.getDefault().cambioDeProyecto();
            RedLectoresTopComponent.getDefault().cambioDeProyecto();
            IncidenciasTopComponent.getDefault().cambioDeProyecto();
            GruposTopComponent.getDefault().refreshGrupos();
            IncidenciasTopComponent.getDefault().cambioDeProyecto();            
        }
        
        logger.debug("[accionesVersion2] retorna::");
    }
    
    
    /**
     * Returns false for null; otherwise it returns the user's own soyUsuarioEspecial answer.
     */
    private boolean esUsuarioEspecial(Usuario usr){
        logger.debug("[esUsuarioEspecial] entrada::  usr="+usr);
        if (usr == null){
            logger.debug("[esUsuarioEspecial] retorna::  el usuario es null");
            return false;
        }
        logger.debug("[esUsuarioEspecial] retorna:: "+usr.soyUsuarioEspecial());
        return (usr.soyUsuarioEspecial());
    }
    
    
    /**
     * doInBackground starts each worker in the collection's order and waits on get before starting
     * the next. An exception from one worker ends the run and stops the rest. done empties the
     * same collection object the caller passed in.
     */
    private class BloqueanteWorker extends SwingWorker<String, Void> implements Cancellable {

        Collection<SwingWorker> workers;

        public BloqueanteWorker(Collection<SwingWorker> work) {
            workers = work;
        }

        @Override
        protected String doInBackground() throws Exception {
            for (SwingWorker workerN : workers) {
                workerN.execute();
                workerN.get();
            }
            return null;
        }

        @Override
        public void done() {
            workers.clear();
        }

        public boolean cancel() {
            // Nothing is cleaned up; cancellation is always allowed.
            return true;
        }
    }
}
