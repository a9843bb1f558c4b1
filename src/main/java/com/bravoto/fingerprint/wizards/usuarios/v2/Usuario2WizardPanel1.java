/*
 * First step of a user wizard: it fills its visual panel from the Usuario held in the descriptor's
 * "usuario" property, checks the entered name and reader id, and writes the edits back to that
 * same object. If no user is present yet, readSettings creates one with a free reader id, so later
 * steps always find an object. getComponent must run before readSettings, isValid or
 * storeSettings, because each of these casts and uses the component, and isValid also uses the
 * service and project that getComponent looks up.
 */
package com.bravoto.fingerprint.wizards.usuarios.v2;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolConstants;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.awt.Component;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.openide.WizardDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.HelpCtx;

public class Usuario2WizardPanel1 implements WizardDescriptor.Panel {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    
    
    private UsuarioService srvUsr ;
    private FingerReaderProject proj ;
    /**
     * Only passed on to the visual panel's constructor.
     */
    private boolean editando;
    /**
     * The visual component that displays this panel. If you need to access the
     * component from this class, just use getComponent().
     */
    private Component component;

    public Usuario2WizardPanel1() {
        this(false);
    }

    /**
     * The no-argument constructor delegates here with false.
     */
    public Usuario2WizardPanel1(boolean editando) {
        super();
        this.editando = editando;
    }

// Get the visual component for the panel. In this template, the component
// is kept separate. This can be more efficient: if the wizard is created
// but never displayed, or not all panels are displayed, it is better to
// create only those which really need to be visible.
    @Override
    public Component getComponent() {
        // The service and project lookups happen only when the component is first built;
        // readSettings repeats them on every call.
        if (component == null) {
            component = new Usuario2VisualPanel1(this, editando);
            srvUsr = (UsuarioService)
                    CentralLookup.getDefault().lookup(UsuarioService.class);
            proj = (FingerReaderProject)
                CentralLookup.getDefault().lookup(FingerReaderProject.class);
        }
        return component;
    }

    @Override
    public HelpCtx getHelp() {
// Show no Help button for this panel:
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public boolean isValid() {
        // Asks the service whether the panel's global identifier and reader id already exist. A
        // failing lookup is logged and counted as not existing, so it does not block the step.
        Usuario2VisualPanel1 panel = (Usuario2VisualPanel1) component;
        int id = panel.getIdEnLector();
        boolean exists_id = false;
        try {
            exists_id = srvUsr.findUserbyIdentifier(panel.GlobalIDentifier, id);
        } catch (Exception e) {
            logger.error("Error obtenido:", e);
        }
                
        // Version 1 rejects an id that already exists, showing the bundle message in the status
        // bar, and accepts ids from 1 to MAX_ID_USER. Any other version skips the existence check,
        // accepts ids from 1 to MAX_ID_USER_2, and also needs the panel's name check to pass. An
        // empty name or an id of 0 fails in every version.
        if (proj.getVersion() == 1) {
            if (exists_id) {
                StatusDisplayer.getDefault().setStatusText(
                ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("IDENTIFICADOR_YA_EXISTE"));
                return false;
            }
            return !panel.getNombreUsuario().isEmpty() && !exists_id && panel.getIdEnLector() > 0
                && panel.getIdEnLector() <= ProtocolConstants.MAX_ID_USER;
        } else {
            return !panel.getNombreUsuario().isEmpty() && panel.getIdEnLector() > 0
                && panel.getIdEnLector() <= ProtocolConstants.MAX_ID_USER_2 && panel.getNombreUsuarioIsValid();
            
        }
    }
    /**
     * Initial capacity 1. All access to the set is synchronized on the set itself.
     */
    private final Set<ChangeListener> listeners = new HashSet<ChangeListener>(1);

    public final void addChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public final void removeChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Copies the listeners while holding the lock and then notifies them outside it. A listener
     * can therefore add or remove listeners during dispatch without breaking the iteration.
     */
    protected final void fireChangeEvent() {
        Iterator<ChangeListener> it;
        synchronized (listeners) {
            it = new HashSet<ChangeListener>(listeners).iterator();
        }
        ChangeEvent ev = new ChangeEvent(this);
        while (it.hasNext()) {
            it.next().stateChanged(ev);
        }
    }

// You can use a settings object to keep track of state. Normally the
// settings object will be the WizardDescriptor, so you can use
// WizardDescriptor.getProperty & putProperty to store information entered
// by the user.
    @Override
    public void readSettings(Object settings) {
        srvUsr = (UsuarioService)
                CentralLookup.getDefault().lookup(UsuarioService.class);
        proj = (FingerReaderProject)
                CentralLookup.getDefault().lookup(FingerReaderProject.class);
        Usuario2VisualPanel1 panel = (Usuario2VisualPanel1) component;
        WizardDescriptor wd = (WizardDescriptor) settings;
        Usuario u = (Usuario) wd.getProperty("usuario");
        // New user: marked unsynchronized, given the service's free identifier as reader id, with
        // empty names. The user is stored in the descriptor before the panel is reset, so later
        // panels and storeSettings work on this same object.
        if (u == null) {
            u = new Usuario();
            u.setSincronizado(0);

            int ident = srvUsr.getFreeIdentifier();

            u.setIdEnLector(ident);

            u.setSname("");
            u.setApellidos("");

            wd.putProperty("usuario", u);
            panel.reset();
            panel.SetNombreUsuario("");
            panel.SetApellidosUsuario("");
            panel.setIdEnLector(ident);
        } else {
            // Se marca el usuario como no sincronizado para que se vuelva a
            // enviar al lector.
            u.setSincronizado(0);
            // Each field is copied in its own try block, so a failure on one field is logged and
            // the remaining fields still load.
            try {
                panel.SetNombreUsuario(u.getSname());
            } catch (Exception ex) {
                logger.error("Error obtenido:", ex);
            }
            try {
                panel.SetApellidosUsuario(u.getApellidos());
            } catch (Exception ex) {
                logger.error("Error obtenido:", ex);
            }
            try {
                panel.setId(u.getIdentificador());
            } catch (Exception ex) {
                logger.error("Error obtenido:", ex);
            }
            try {
                panel.setIdEnLector(u.getIdEnLector());
            } catch (Exception ex) {
                logger.error("Error obtenido:", ex);
            }
            try {
                panel.setTelefono(u.getStel());
            } catch (Exception ex) {
                logger.error("Error obtenido:", ex);
            }
            try {
                panel.setMemo(u.getSmemo());
            } catch (Exception ex) {
                logger.error("Error obtenido:", ex);
            }
            try {
                panel.setTrades(u.getTrade());
            } catch (Exception ex) {
                logger.error("Error obtenido:", ex);
            }
            try {
                panel.setUnlock(u.getUnlock());
            } catch (Exception ex) {
                logger.error("Error obtenido:", ex);
            }
            try {
                panel.setSecurity(u.getSecurity());
            } catch (Exception ex) {
                logger.error("Error obtenido:", ex);
            }
            try {
                panel.setValidoHasta(u.getValidoHasta());
            } catch (Exception ex) {
                logger.error("Error obtenido:", ex);
            }
            try {
                // Certain reader ids set panel flags: in version 2, ids 4501 and 4502 set the two
                // master flags, 4503 trades, 4504 unlock and 4505 security. Other versions use
                // 1001 to 1004 for the first four and have no security case. These checks run
                // after the stored trade, unlock and security values are loaded, so for these ids
                // a stored false is overridden.
                if(proj.getVersion()==2){
                    if(u.getIdEnLector()==4501)panel.setMaster1(true);
                    if(u.getIdEnLector()==4502)panel.setMaster2(true);
                    if(u.getIdEnLector()==4503)panel.setTrades(true);
                    if(u.getIdEnLector()==4504)panel.setUnlock(true);
                    
                    if(u.getIdEnLector()==4505)panel.setSecurity(true);
                    
                }else{
                    if(u.getIdEnLector()==1001)panel.setMaster1(true);
                    if(u.getIdEnLector()==1002)panel.setMaster2(true);
                    if(u.getIdEnLector()==1003)panel.setTrades(true);
                    if(u.getIdEnLector()==1004)panel.setUnlock(true);
                }
                
            } catch (Exception ex) {
                logger.error("Error obtenido:", ex);
            }
        }
    }

    @Override
    public void storeSettings(Object settings) {
        Usuario2VisualPanel1 panel = (Usuario2VisualPanel1) component;
        WizardDescriptor wd = (WizardDescriptor) settings;
        // Expects readSettings to have put a user here; if it is null, the setters below fail. The
        // global identifier and synchronized flag are not written back in this step.
        Usuario u = (Usuario) wd.getProperty("usuario");

        u.setSname(panel.getNombreUsuario());
        u.setApellidos(panel.getApellidosUsuario());
        u.setStel(panel.getTelefono());
        u.setSmemo(panel.getMemo());
        u.setIdEnLector(panel.getIdEnLector());
        u.setTrade(panel.getTrades());
        
        u.setUnlock(panel.getUnlock());
        
        u.setSecurity(panel.getSecurity());
        
        u.setValidoHasta(panel.getValidoHasta());


    }
}
