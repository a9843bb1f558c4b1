/*
 * A NetBeans window with two tabs: an incidents panel and an administrator-actions panel. When a
 * looked-up administrator lacks the incidents permission, the second tab is removed. Opening the
 * window purges old incidents, but only for a positive expiry-day setting. A project change or an
 * incident event refreshes both panels and then purges without that check. A static instance
 * tracks the most recently built or assigned window.
 */
package com.bravoto.finger.incidencias;

import com.bravoto.core.IncidenciaEvent;
import com.bravoto.core.IncidenciaListener;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.IncidenciaService;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Ajustesinstalacion;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.JTabbedPane;

import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * A persistence type of 0 is TopComponent.PERSISTENCE_ALWAYS, so the window state is saved whether
 * or not it is open.
 */
@TopComponent.Description(preferredID = "IncidenciasTopComponent", persistenceType = 0)
public final class IncidenciasTopComponent extends TopComponent implements IncidenciaListener {

    private Administrador adm = null;
    /**
     * Shared by getDefault, setDefault and the constructor; whichever ran last decides the value.
     */
    private static IncidenciasTopComponent instance;
    private AccionesAdministradorPanel auditoriaPanel1;
    private IncidenciasPanel incidenciasPanel1;
    private JTabbedPane jTabbedPane1;

    public static void setDefault(IncidenciasTopComponent incidenciasTopComponent) {
        instance = incidenciasTopComponent;
    }

    public IncidenciasTopComponent() {
        initComponents();
        int indice = 1;
        // With no Administrador registered, both tabs stay.
        adm = CentralLookup.getDefault().lookup(Administrador.class);
        // sin permiso de incidencias se quita la segunda pestaña
        if (adm != null && !adm.getPermisoIncidencias()) {
            // Index 1 is the administrator-actions tab, because initComponents adds it second;
            // reordering the addTab calls changes which tab is dropped.
            jTabbedPane1.remove(1);
            indice--;
        }

        
        setName(NbBundle.getMessage(IncidenciasTopComponent.class, "CTL_IncidenciasTopComponent"));
        setToolTipText(NbBundle.getMessage(IncidenciasTopComponent.class, "HINT_IncidenciasTopComponent"));
        // Every construction replaces the shared instance, including one made outside getDefault.
        instance = this;
    }

    /**
     * Gets default instance, creating it if it does not exist yet.
     */
    public static IncidenciasTopComponent getDefault() {
        // The window is created only on the first call; later calls return the same object until
        // setDefault or a new constructor replaces it.
        if (instance == null) {
            instance = new IncidenciasTopComponent();
        }
        return instance;
    }

    private void initComponents() {
        this.jTabbedPane1 = new JTabbedPane();
        this.incidenciasPanel1 = new IncidenciasPanel();
        this.auditoriaPanel1 = new AccionesAdministradorPanel();

        this.setLayout(new BorderLayout());


        this.jTabbedPane1.addTab(NbBundle.getMessage(IncidenciasTopComponent.class, "IncidenciasTopComponent.incidenciasPanel1.TabConstraints.tabTitle"), this.incidenciasPanel1);
        this.jTabbedPane1.addTab(NbBundle.getMessage(IncidenciasTopComponent.class, "IncidenciasTopComponent.auditoriaPanel1.TabConstraints.tabTitle"), this.auditoriaPanel1);
        // "First" is the value of BorderLayout.PAGE_START, so the tabs sit at the top edge.
        this.add(this.jTabbedPane1, "First");

    }

    @Override
    public void componentOpened() {
    
        IncidenciaService srvInc = CentralLookup.getDefault().lookup(IncidenciaService.class);
        Ajustesinstalacion aji = CentralLookup.getDefault().lookup(Ajustesinstalacion.class);
        // If either lookup returns null, nothing is purged.
        if (aji != null && srvInc != null) {
            //si el número de días de caducidad es mayor que 0 se borran las incidencias antiguas, en otro caso no se borra ninguna
            if (aji.getNumDiasCaducidadInc().intValue() > 0) {
                srvInc.eliminarIncidenciasAntiguas(aji.getNumDiasCaducidadInc());
            }
        }
    }

    public void componentClosed() {
    }

    @Override
    protected void componentShowing() {
        super.componentShowing();
    }

    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }

    /**
     * hace los cambios necesarios para cuando se decide trabajar en otro proyecto
     */
    public void cambioDeProyecto() {

        // Both panels are refreshed before the purge runs.
        this.auditoriaPanel1.cambioDeProyecto();
        this.incidenciasPanel1.cambioDeProyecto();
        
        //se borran las incidenicas antiguas
        IncidenciaService srvInc = CentralLookup.getDefault().lookup(IncidenciaService.class);
        Ajustesinstalacion aji = CentralLookup.getDefault().lookup(Ajustesinstalacion.class);
        if (aji != null && srvInc != null) {
            //siempre que se cambia de proyecto se eliminan las incidencias antiguas
            srvInc.eliminarIncidenciasAntiguas(aji.getNumDiasCaducidadInc());
        }
    }

    /**
     * Se ha generado una incidencia
     * @param e
     */
    public void incidenciaGenerada(IncidenciaEvent e) {
        // Every incident event runs the full project-change handling, reloading both panels and
        // purging.
        this.cambioDeProyecto();
    }

    public void vaciar() {
        // Only the incidents panel is emptied; the administrator-actions panel keeps its contents.
        this.incidenciasPanel1.vaciar();
    }
}
