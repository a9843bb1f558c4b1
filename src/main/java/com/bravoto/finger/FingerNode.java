/*
 * Presents one Finger record as a leaf node in the NetBeans explorer. Its tooltip, icon and
 * display name come from the FingerUser that the main project's findUser returns for the finger's
 * global and finger IDs. The node listens to the Finger from construction and to the FingerUser
 * from each getDisplayName call. A NAME or SIDENTIFIER change then re-fires name events, so the
 * explorer calls getDisplayName again, and that call also refreshes the icon. createSheet exposes
 * three read-only integer properties of the Finger found in the node's lookup.
 */
package com.bravoto.finger;

import com.bravoto.finger.api.Finger;
import com.bravoto.finger.api.FingerUser;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.actions.CopyAction;
import org.openide.actions.PropertiesAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

public class FingerNode extends AbstractNode implements FingerNodeInterface, PropertyChangeListener{
    
    /**
     * The wrapped record, which is also the only object in the node's lookup; createSheet and
     * getDisplayName read it back from the lookup rather than from this field.
     */
    private final Finger f;
    
    /**
     * Returning true lets the CopyAction offered by getActions act on this node.
     */
    public boolean canCopy(){
        return true;
    }
    
    
    /**
     * Picks the tooltip text from the Bundle by the user's SIDENTIFIER. The values 1001 to 1004
     * each have their own key and any other value gets USUARIO_ESTANDAR; when getUserifExists
     * yields null the text is USUARIO_EXISTENTE_SOLAMENTE_EN_EL_LECTOR. The same four identifiers
     * pick the icons in updateIcon, so both ladders have to change together.
     */
    @Override
    public String getShortDescription() {
    	FingerUser u = getUserifExists();
    	if (u != null){
    	    if (u.getSIDENTIFIER() == 1001){
    	        return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIO_MASTER_1");
    	    }else if (u.getSIDENTIFIER() == 1002){
     	        return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIO_MASTER_2");
     	    }else if (u.getSIDENTIFIER() == 1003){
     	    	return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIO_TRADE");
     	    }else if (u.getSIDENTIFIER() == 1004){
     	    	return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIO_UNBLOCK");
     	    }else{
    	    	 return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIO_ESTANDAR");
    	    }    	    
    	}else{
    		return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIO_EXISTENTE_SOLAMENTE_EN_EL_LECTOR");
    	}
    }
    
    /**
     * Returns null in three cases: no main project is open, findUser finds nothing, or findUser
     * throws SQLException, which is only logged. The main project is cast to FingerReaderProject,
     * so the main project has to be of that type.
     */
    private FingerUser getUserifExists(){
    	
    	   FingerReaderProject project = (FingerReaderProject)OpenProjects.getDefault().getMainProject();
           
           FingerUser u = null;
           
           if (project != null){
               try {
                    
                    u = project.findUser(f.getnGlobalID(),f.getnFingerID());
               
               } catch (SQLException ex) {
                    Exceptions.printStackTrace(ex);
                }
           }
           
           return u;
    	
    }
    
    
    //solicitamos al proyecto principal para ver si existe o no el usuario para mostrar su estado
    //con el icono del nodo.
    private void updateIcon(){
           
       // With no main project, or on SQLException, the icon is left as it was before this call.
       FingerReaderProject project = (FingerReaderProject)OpenProjects.getDefault().getMainProject();

         
       if (project != null){
            try {
           
                FingerUser u = project.findUser(f.getnGlobalID(),f.getnFingerID());
                if (u != null){
                    
                    if (u.getSIDENTIFIER() == 1001){
                        setIconBaseWithExtension("com/bravoto/finger/user_gray.png");
                    }else if (u.getSIDENTIFIER() == 1002){
                        setIconBaseWithExtension("com/bravoto/finger/user_red.png");
                    }else if (u.getSIDENTIFIER() == 1003){
                        setIconBaseWithExtension("com/bravoto/finger/user_orange.png");
                    }else if (u.getSIDENTIFIER() == 1004){
                        setIconBaseWithExtension("com/bravoto/finger/user_green.png");
                    }else{
                        setIconBaseWithExtension("com/bravoto/finger/user.png");
                    }
                    
                }else{
                    // No matching user gives user_add.png, the same case in which
                    // getShortDescription shows USUARIO_EXISTENTE_SOLAMENTE_EN_EL_LECTOR.
                    setIconBaseWithExtension("com/bravoto/finger/user_add.png");

                }
            
                
            
            } catch (SQLException ex) {
                Exceptions.printStackTrace(ex);
            }
       }

    }
    
    
    public FingerNode(Finger f) {
        // Children.LEAF makes the node childless, and the singleton lookup holds the Finger so
        // that lookups for Finger.class find it.
        super(Children.LEAF, Lookups.singleton(f));
        this.f = f;
        
        // Listening to the Finger lets propertyChange refresh the label when the finger's data
        // changes.
        this.f.addPropertyChangeListener(this);
        
        //obtenemos el icono correspondiente para este nodo.
        updateIcon();
    }
    
    @Override
    public Action[] getActions(boolean context) {
    	        
        // The context menu shows only these three actions, in this order, whatever the context
        // flag is.
        Action[] result = new Action[]{
        		  SystemAction.get(CopyAction.class),
                SystemAction.get(DeleteFingerActionCookie.class),
                SystemAction.get(PropertiesAction.class)
        };
        return result;
    }
    
    /**
     * Passing null as the old value keeps the event from being dropped as unchanged, so listeners
     * re-read getDisplayName.
     */
    public void RefresName(){
        //lanzamos el evento como si el nombre hubiese cambiado
        this.fireDisplayNameChange(null, this.getDisplayName());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        
        //al actualizar la información de una persona también 
        //se actualizan los datos de su lector (finger) para cuando
        //cambia el nombre y esas cosas;
        
        if (evt.getPropertyName().equalsIgnoreCase("NAME") || evt.getPropertyName().equalsIgnoreCase("SIDENTIFIER")){
           
           
           // Runs for events named NAME or SIDENTIFIER in any letter case, whether they come from
           // the Finger or from a FingerUser this node subscribed to in getDisplayName.
           System.out.print(this.getDisplayName());
           //lanzamos el evento como si el nombre hubiese cambiado
           this.fireDisplayNameChange("", "-");
           // The fire calls around this line pass "" and "-" only so that old and new differ and
           // the events are not skipped; listeners then query getDisplayName for the real text.
           this.setDisplayName(this.getDisplayName());
           this.fireNameChange("", "-");

        }
        
    }

    /**
     * Asks for a yes/no confirmation using Bundle texts. On YES it removes this node from its
     * parent's children and announces its destruction; any other answer, including closing the
     * dialog, does nothing.
     */
    private final class DeleteFingerAction extends AbstractAction {

            public DeleteFingerAction() {    
                putValue(NAME, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BORRAR"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                NotifyDescriptor d =
                new NotifyDescriptor.Confirmation(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ESTÁS_SEGURO_DE_QUE_DESEAS_ELIMINAR_EL_USUARIO?"), ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BORRAR"), NotifyDescriptor.YES_NO_OPTION);
                Object result = DialogDisplayer.getDefault().notify(d);
                        if (result == NotifyDescriptor.YES_OPTION) {
                            
                            // The node must have a parent when the action runs, because
                            // getParentNode() is dereferenced; removal happens before
                            // fireNodeDestroyed.
                            FingerNode.this.getParentNode().getChildren().remove(new Node[] {FingerNode.this});
                            FingerNode.this.fireNodeDestroyed();
                        }      

            }

    }
        
    @Override
    protected Sheet createSheet() {

        Sheet sheet = Sheet.createDefault();


        Sheet.Set set = Sheet.createPropertiesSet();


        // The Finger is read back from the lookup set up in the constructor.
        Finger obj = (Finger) getLookup().lookup(Finger.class);

        try {
            
            // The four-argument Reflection form with a null setter name makes each property
            // read-only, backed by the named getter.
            Property FingerNum = new PropertySupport.Reflection(obj, Integer.class, "getnFingerNum", null);
            Property nFingerID = new PropertySupport.Reflection(obj, Integer.class, "getnFingerID", null);
            Property nGlobalID = new PropertySupport.Reflection(obj, Integer.class, "getnGlobalID", null);
  
            nFingerID.setName("Finger NID.");
            nFingerID.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("fingernid"));
            nGlobalID.setName("Global ID.");
            nGlobalID.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("globalid"));
            FingerNum.setName("Num. templates");
            FingerNum.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("fingernum"));
   
            // The sheet lists the properties in put order: finger ID, global ID, then template
            // count.
            set.put(nFingerID);
            set.put(nGlobalID);
            set.put(FingerNum);
            
        } catch (NoSuchMethodException ex) {
        }
        
        sheet.put(set);
        return sheet;
    }
    
    /**
     * Builds "<user name> - <finger ID>", falling back to "User" when there is no main project, no
     * match or an SQLException. For example, finger ID 7 with user name Lee gives "Lee - 7", and
     * an unmatched finger gives "User - 7". Each call also subscribes this node to the found user,
     * so that user's NAME and SIDENTIFIER events reach propertyChange. It also calls updateIcon,
     * so every label refresh re-queries the project for the icon.
     */
    @Override
    public String getDisplayName() {
        

        Finger obj = (Finger) getLookup().lookup(Finger.class);
        
        String username = "User";
        
        FingerReaderProject project = (FingerReaderProject)OpenProjects.getDefault().getMainProject();
        if (project != null){
            
            try {
            
                FingerUser u = project.findUser(obj.getnGlobalID(),obj.getnFingerID());
                if (u != null){
                    u.addPropertyChangeListener(this);
                    username = u.getSNAME();
                }
            
            } catch (SQLException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        updateIcon();
            
        return username + " - " + obj.getnFingerID();
    }

	
}
