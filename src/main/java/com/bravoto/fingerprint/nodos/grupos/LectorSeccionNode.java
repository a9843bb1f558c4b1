package com.bravoto.fingerprint.nodos.grupos;

import com.bravoto.devicesdetector.DeviceDetector;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.nodos.lectores.LectorWrapper;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.lookup.Lookups;

/**
 * Tree node for one section, or for one reader shared with a group, inside that group. Exactly one
 * of seccion and lector is set, chosen by the constructor used. A reader node's enabled state
 * still comes from its own section.
 */
public class LectorSeccionNode extends AbstractNode implements PropertyChangeListener{
/*
 *
 Esta clase, nos permite modelizar el concepto de sección o lector como un objeto de tipo Nodo. Tiene dos constructores, en los que le
 pasamos una sección (si es una sección de nuestra red de lectores y a la cual está asociado nuestro grupo) o un lector (si se comparte con esa
 sección con un grupo).
 Implementa las opciones del PopUp y el borrado del Nodo de su grupo.

 Así mismo proporciona los métodos propios de los nodos como isEnabled, además de los getters y setters asociados a sus propiedades.
 Cuando cambia una propiedad escuchada, gracias a una escucha del evento PropertyChange el nodo lo comunica al resto del sistema.

 */
    //Logger
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    //Propiedades
    private Grupo grupo = null;
    private Seccion seccion = null;
    private Lector lector = null;
    private GrupoService srvGrp = null;
    private AccionesadministradorService srvAccAdm = null;
    private LectorService srvLector = null;
    private Administrador adm;
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    private  FingerReaderProject proj = null;
    
    protected boolean enabled;
    public static final String COLOR_DESACTIVADO = "#7F7F7F";

    /**
     * Crea una ocurrencia del nodo asociada con un grupo y una sección
     * @param gr El grupo
     * @param sec La sección
     */
    public LectorSeccionNode(Grupo gr, Seccion sec) {
        // The section goes into the node's lookup so that selection-aware code can find it.
        super(Children.LEAF, Lookups.fixed(new Object[]{sec}));
        this.seccion = sec;
        this.grupo = gr;
        this.setDisplayName(this.seccion.getNombre());
        this.setIconBaseWithExtension("com/bravoto/fingerprint/images/drive_network.png");
        
        commonInit();
    }

    /**
     * Crea una ocurrencia del nodo asociada con un grupo y un lector
     * @param gr El grupo
     * @param lect El lector
     */
    public LectorSeccionNode(Grupo gr, Lector lect)
    {
        super(Children.LEAF, Lookups.fixed(new Object[] {lect}));
        lector = lect;
        grupo = gr;
        // Only reader nodes look up LectorService. The delete action needs it only on the reader
        // branch.
        srvLector = CentralLookup.getDefault().lookup(LectorService.class);
        this.setDisplayName(lector.getNombre());
        this.setIconBaseWithExtension("com/bravoto/fingerprint/images/fingerreadericon24.jpg");
        
        commonInit();
    }
    
    /**
     * Common operations for all the constructors
     */
    private void commonInit(){
    
        srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
        srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
        adm = CentralLookup.getDefault().lookup(Administrador.class);
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
    
        initEnabledState();
    }

    /**
     * The node is enabled when its section is enabled against the ports the system currently
     * lists. The detector is used unconditionally, so it must already be registered in
     * CentralLookup. With neither a section nor a reader, the node stays disabled.
     */
    private void initEnabledState() {
        

        boolean sectionEnabled = false; 
        DeviceDetector devDetector = null; 
        devDetector = CentralLookup.getDefault().lookup(DeviceDetector.class);
        
        if(seccion!=null)
        {
            sectionEnabled = seccion.isEnabled(devDetector.getListaPuertosSistema());
        }
        else
        if(lector!=null)
        {
            sectionEnabled = lector.getIdSeccion().isEnabled(devDetector.getListaPuertosSistema());
        }
        
        setEnabled(sectionEnabled);
        
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        // The old HTML name is read before the flag changes, so the event carries both the grey
        // and the normal rendering.
        String oldName = this.getHtmlDisplayName();
        this.enabled = enabled;
        this.fireDisplayNameChange(oldName, this.getHtmlDisplayName());

    }

    /**
     * Devuelve el nombre de la sección o, si el nodo es de un lector, el del lector.
     * @return El nombre de la sección o del lector
     */
    public String getSec_name() {

        // In a reader node seccion is null, so this throws and falls through to the reader's name.
        try
        {
            return seccion.getNombre();
        }
        catch(Exception e)
        {
            return lector.getNombre();
        }
  
    }


    /**
     * Cambia el nombre de la sección o, si el nodo es de un lector, el del lector.
     * @param new_value El nuevo nombre
     */
    public void setSec_name(String new_value) {

        try
        {
            seccion.setNombre(new_value);
        }
        catch(Exception e)
        {
            lector.setNombre(new_value);
        }

        // The placeholder values only need to differ, so listeners repaint the name. Their content
        // carries no meaning.
        this.fireDisplayNameChange("", "1");

    }

        @Override
    public String getDisplayName() {
        return getSec_name();
    }


    public String getHtmlDisplayName()
    {

        String htmlDisplayName = null;

        if( isEnabled() )
        {
            htmlDisplayName = this.getDisplayName();
        }
        else
        {
            // Disabled nodes are drawn grey and italic with HTML. The plain display name is left
            // untouched.
            htmlDisplayName = "<font color='"+COLOR_DESACTIVADO+"'><i>"+getDisplayName()+"</i>"+"</font>";
        }

        return htmlDisplayName;

    }


    public boolean canDestroy() {
        return true;
    }

    @Override
    public Action[] getActions(boolean context) {
        Action[] result = new Action[]{
            new DeleteAction(),};
        return result;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Changes from whatever this node listens to are re-fired as this node's own property
        // changes.
        this.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
    }

    /**
     * Removes the section or reader from the group, not from the network. It is offered only while
     * the node is enabled.
     */
    private final class DeleteAction extends AbstractAction {

        public DeleteAction() {
            putValue(NAME, bundle.getString("borrarDelGrupo1"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            //Confirmar borrado de sección
            logger.debug("[LectorSeccionNode.DeleteAction] entrada::");
            NotifyDescriptor.Confirmation question = new NotifyDescriptor.Confirmation(bundle.getString("borrarDelGrupo2"), bundle.getString("borrarDelGrupo1"), NotifyDescriptor.YES_NO_OPTION);
            Object result = DialogDisplayer.getDefault().notify(question);

            if (result == NotifyDescriptor.YES_OPTION)
            {
                try
                {
                    // The wait cursor is cleared in finally, so it is reset even when removal
                    // fails.
                    RedLectoresTopComponent.getDefault().setCursor( Cursor.getPredefinedCursor(  Cursor.WAIT_CURSOR) );
                    if (lector!=null)
                    {
                        //Es un lector del grupo
                        logger.trace("[LectorSeccionNode.DeleteAction]:: borramos el lector "+lector.getNombre()+" del grupo "+grupo);

                        // The user count is read once before removal and once after. Only when it
                        // changes is the reader marked unsynchronized.
                        LectorWrapper lectorWrapper = new LectorWrapper(lector, proj.getVersion() );
                        int numUsuLectorBefore = lectorWrapper.getNumUsr();

                        //El último parámetro indica si se fuerza la eliminación
                        srvGrp.eliminarLectorDeGrupo(lector, grupo, false);

                        int numUsuLectorAfter = lectorWrapper.getNumUsr();
                        logger.debug("[LectorSeccionNode.DeleteAction]:: usuarios del lector antes de eliminar del grupo:"+numUsuLectorBefore+", despu\u00e9s:"+numUsuLectorAfter);
                        if(numUsuLectorBefore != numUsuLectorAfter)
                        {
                            logger.debug("[LectorSeccionNode.DeleteAction]:: el n\u00famero de usuarios de lector ha variado tras eliminarlo del grupo: Se marca como no sincronizado");
                            srvLector.marcaLectorDesincronizado2(lector.getIdLector());
                        }
                    }
                    else
                    {
                        logger.trace("[LectorSeccionNode.DeleteAction]:: borramos la secci\u00f3n "+seccion.getNombre()+" del grupo "+grupo);
                        srvGrp.eliminarSeccionDeGrupo(seccion, grupo);
                    }

                    // The admin action is recorded only if the removal above did not throw.
                    srvAccAdm.generarAccionAdmin(adm, grupo.getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_GRUPO, null);

                    // The node is destroyed only after the service removal succeeded. On an
                    // exception it is logged at trace level and the node remains.
                    destroy();

                }
                catch(Exception e1)
                {
                    logger.trace("[LectorSeccionNode.DeleteAction]:: "+e1);
                }
                finally
                {
                    RedLectoresTopComponent.getDefault().setCursor(null); // turn off the wait cursor
                }
                //Refresh tree
                GruposTopComponent.getDefault().refreshGrupos();
                // These views are reloaded after any confirmed deletion, whether it succeeded or
                // failed.
                UsuariosTopComponent.getDefault().cargarUsuarios();
                UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
                RedLectoresTopComponent.getDefault().refreshSecciones();
                IncidenciasTopComponent.getDefault().cambioDeProyecto();
            }
            logger.debug("[LectorSeccionNode.DeleteAction] retorna::");
        }

        public boolean isEnabled() {

            return LectorSeccionNode.this.isEnabled();
        }
    }

}
