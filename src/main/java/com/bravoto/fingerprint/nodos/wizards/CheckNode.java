/*
 * Models the check box state of one reader or one section for a user inside a NetBeans wizard
 * tree. When a check changes, setSelected first asks checkEventCanProceed for a veto, then stores
 * the state. If the check is enabled, it pushes the association or removal through UsuarioService.
 * It then refreshes the two wizard panels if they are showing and notifies the registered
 * ChangeListeners. A veto only happens for a reader node whose master user tries to uncheck a
 * reader already in the user's own reader list; the section path shows a warning but never vetoes.
 */
package com.bravoto.fingerprint.nodos.wizards;

import com.bravoto.finger.Installer;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.wizards.usuarios.v2.Usuario2VisualPanel3;
import com.bravoto.fingerprint.wizards.usuarios.v2.Usuario2VisualPanel31;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.explorer.view.CheckableNode;
import org.openide.util.NbBundle;

public class CheckNode implements CheckableNode{

	
	private Usuario usuario;
	private Lector fr;
	/**
	 * Starts false but is always overwritten by the constructor's init_selected value.
	 */
	private Boolean selected=false;
	private Seccion seccion;
	/**
	 * Looked up once per node; every association or removal that setSelected makes goes through
	 * this service.
	 */
	private UsuarioService srvUsr;
	/**
	 * When false, setSelected still stores the new state, refreshes panels and notifies listeners,
	 * but makes no UsuarioService call.
	 */
	private boolean checkEnabled;	//se comprueba si el check está enabled
    //Internacionalización
    ResourceBundle myBundle = NbBundle.getBundle(Installer.class);
	 
	/**
	 * Shorthand for a node whose check box is enabled.
	 */
	public CheckNode(Lector fr, Seccion seccion, Usuario user, boolean init_selected) {
            this(fr, seccion, user, init_selected, true);
        }

        public CheckNode(Lector fr, Seccion seccion, Usuario user, boolean init_selected, boolean check_enabled) {
            this.fr=fr;
            this.seccion=seccion;
            this.usuario=user;
            this.selected=init_selected;
            srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            checkEnabled = check_enabled;
        }
        
	public Lector getLector(){
		return fr;
	}
	public Seccion getSeccion(){
		return seccion;
	}
	public Usuario getUsuario(){
		return usuario;
	}
	
	/**
	 * Always returns true.
	 */
	public boolean isCheckable() {
		return true;
	}

	/**
	 * Returns whether the check box should be enabled.
	 */
	public boolean isCheckEnabled() {
            return checkEnabled;
        }
	
        @Override
	public Boolean isSelected() {
            if(selected){
                return true;
            }
            else{
                return false;
            }		
	}

        @Override
	public void setSelected(Boolean isSelected) {
            // Collects the user's readers that must survive a section uncheck; it is filled only
            // for a master user.
            List<Lector> listaLectoresUsuario = new ArrayList<Lector>();
                if (usuario != null && usuario.getLectorList() != null && !usuario.getLectorList().isEmpty() && usuario.soyMaster1()){
                    listaLectoresUsuario.addAll(usuario.getLectorList());
                }
                // Intersects with the section's readers, e.g. user readers {A,B,C} and section
                // readers {B,C,D} leave {B,C}.
                if (seccion != null && seccion.getLectorList() != null && !seccion.getLectorList().isEmpty()  && usuario.soyMaster1()){                
                    listaLectoresUsuario.retainAll(seccion.getLectorList());
                }
            
            //Si no se puede cambiar el check no seguimos
            if (!checkEventCanProceed(isSelected)){
                return;
            }
		// Stored before the service calls, so the node reports the new state even when
		// checkEnabled is false.
		this.selected=isSelected;
		if (checkEnabled) {
                    if (this.selected) { //Si se comprueba que va a estar activado
                        
                        // A node can carry a reader, a section or both; each present one is
                        // associated with the user.
                        if (fr != null){
                            srvUsr.asistenteAsociarALector(fr);
                        }
                        if (seccion != null){
                            srvUsr.asistenteAsociarASeccion(seccion);
                        }
                    } else {                //Si se comprueba va a ser desactivado
                        
                        if (fr != null){
                            srvUsr.asistenteEliminarDeLector(fr);
                        }                        
                        if (seccion != null){
                            // After the whole section is removed, each reader from the
                            // intersection is associated again, so a master user keeps readers
                            // they already had in that section.
                            srvUsr.asistenteEliminarDeSeccion(seccion);
                            
                            for(Lector lec : listaLectoresUsuario){
                                srvUsr.asistenteAsociarALector(lec);
                            }
                        }
                        
                    }
		}
                
                // Only panels that are currently on screen rebuild their context; hidden ones are
                // left alone.
                Usuario2VisualPanel3 panel3 = CentralLookup.getDefault().lookup(Usuario2VisualPanel3.class);
                if (panel3 != null && panel3.isShowing()){
                    panel3.setContexto();
                }
                Usuario2VisualPanel31 panel31 = CentralLookup.getDefault().lookup(Usuario2VisualPanel31.class);
                if (panel31 != null && panel31.isShowing()){
                    panel31.setContexto();
                }
                // Runs last, so listeners see the stored state and the service changes already
                // applied.
                notifyChangeListeners();

	}
	//Maneja los ChangeListener a los que notificar el cambios de selección
	private Collection<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

    /**
     * Duplicate listeners are ignored; listeners are notified in the order they were added.
     */
    public void addChangeListener(ChangeListener cl) {
        if (!changeListeners.contains(cl)){
            changeListeners.add(cl);
        }
    }
    
    private void notifyChangeListeners() {
        // A fresh event with this node as source is delivered synchronously to each listener.
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener cl : changeListeners) {
            cl.stateChanged(event);
        }
    }
    
    /**
     * A reader takes precedence over a section; a node with neither always returns false, so its
     * check can never change.
     */
    protected boolean checkEventCanProceed(boolean intendedCheckState) {
        boolean canProceed = false;
        
        if((this.fr != null))
        {            
            canProceed = master1ConditionOK(usuario, fr, intendedCheckState);
        }
        else if((this.fr == null) && (seccion != null) )
        {           
            canProceed = master1Condition2OK(usuario, seccion, intendedCheckState);
        }
                
        return canProceed;
    }	        
    	

/**
 * Vetoes only when the user is a master, the check is being cleared and the reader is in the
 * user's current reader list; in that case it also shows the localized message before returning
 * false.
 */
private boolean master1ConditionOK(Usuario user, Lector reader, boolean intendedCheckState)
    {
        boolean conditionOK = false;
        List<Lector> userReadersAsBeforeWizard = null;
        
        if (reader == null)        
            conditionOK = true;
        else
        {                     
            
            
            // The user must be non-null here because its reader list is read unconditionally.
            userReadersAsBeforeWizard = user.getLectorList();
            if (user.soyMaster1())
            {
                if (intendedCheckState == false)
                {
                    if ( userReadersAsBeforeWizard != null && userReadersAsBeforeWizard.contains(reader))
                    {                                           
                        conditionOK = false;
                        NotifyDescriptor nd = new NotifyDescriptor.Message(myBundle.getString("noSePuedeDesasociarMaster1DeLector"));
                        DialogDisplayer.getDefault().notify(nd);
                        
                        
                    }
                    else
                        conditionOK = true;
                }
                else    //Se está pulsando el check correspondiente a master 1, por lo que establecemos la condición como correcta.
                    conditionOK = true;
            }
            else
                conditionOK = true;
        }

        return conditionOK;
    }

/**
 * Returns true on every path; it only decides whether to show the section warning before the
 * change goes ahead.
 */
private boolean master1Condition2OK(Usuario user, Seccion sec, boolean intendedCheckState)
    {
        boolean bNotify = false;
        boolean conditionOK = false;
        List<Lector> userReadersAsBeforeWizard = null, lectoresSeccion = null;
        
             
         userReadersAsBeforeWizard = user.getLectorList();
         // The section's reader list is iterated without a null check, so it must be non-null for
         // a master user clearing the check.
         lectoresSeccion = sec.getLectorList();
            if (user.soyMaster1())
            {
                if (intendedCheckState == false)
                {
                    // Se avisa si el último lector de la sección está asociado al usuario
                    for (Iterator it = lectoresSeccion.iterator(); it.hasNext();) {
                        Lector lec = (Lector) it.next();
                        // bNotify is overwritten on each pass, so only the last reader in list
                        // order decides the message: with section readers [A,B], a user holding
                        // only B sees it and a user holding only A does not.
                        if (userReadersAsBeforeWizard != null && userReadersAsBeforeWizard.contains(lec))
                            bNotify = true;
                        else
                        {
                            bNotify = false;
                        }
                    }
                    
                    if (bNotify){
                        NotifyDescriptor nd = new NotifyDescriptor.Message(myBundle.getString("noSePuedeDesasociarMaster1DeSeccion"));
                        DialogDisplayer.getDefault().notify(nd);
                        return true;
                    }
                    else
                        return true;
                }
                else    //Se está pulsando el check correspondiente a master 1, por lo que establecemos la condición como correcta.
                    return true;
            }
            else
                return true;
        

        
    }

}
