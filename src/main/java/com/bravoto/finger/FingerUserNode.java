/*
 * Shows one FingerUser as a leaf node labelled by name and identifier. The icon is picked once, at
 * construction, from the user's SIDENTIFIER, and a property sheet covers the user's fields. The
 * node subscribes to the user through a weak listener and refreshes its label when SNAME changes.
 * Context actions depend on whether the user's project is the main project that is currently open;
 * only then are export, CAC and delete offered.
 */
package com.bravoto.finger;

import com.bravoto.finger.api.FingerUser;
import com.bravoto.fingerprint.actions.users.AddtoCACActionCookie;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.Action;

import org.netbeans.api.project.ui.OpenProjects;
import org.openide.actions.CopyAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

public class FingerUserNode extends AbstractNode  implements PropertyChangeListener{
    
    /**
     * The user shown; the same object is the lookup's only entry, which createSheet reads back.
     */
    FingerUser user;
    /**
     * Stored from the constructor; getActions compares user.project, not this field, with the main
     * project.
     */
    private final FingerReaderProject project;
    
    public FingerUserNode(FingerReaderProject pr,FingerUser fu) {
        super(Children.LEAF,Lookups.singleton(fu));
        this.user = fu;
        this.project = pr;
        
        //obtenemos el icono correspondiente para este nodo.
        //ver el metodo updateIcon() en FingerNode.
        if (user.getSIDENTIFIER() == 1001){
            // Uses the same SIDENTIFIER-to-icon mapping as FingerNode.updateIcon, without the
            // user_add case because a user is always present here. Nothing in this class
            // recomputes the icon later, so a later SIDENTIFIER change leaves it as it is.
            setIconBaseWithExtension("com/bravoto/finger/user_gray.png");
        }else if (user.getSIDENTIFIER() == 1002){
            setIconBaseWithExtension("com/bravoto/finger/user_red.png");
        }else if (user.getSIDENTIFIER() == 1003){
            setIconBaseWithExtension("com/bravoto/finger/user_orange.png");
        }else if (user.getSIDENTIFIER() == 1004){
            setIconBaseWithExtension("com/bravoto/finger/user_green.png");
        }else{
             setIconBaseWithExtension("com/bravoto/finger/user.png");
        }
        
        // WeakListeners holds this node weakly, so the user's listener list does not keep the node
        // alive, and the wrapper detaches once the node is collected.
        fu.addPropertyChangeListener(WeakListeners.propertyChange(this, fu));
    }
    
    @Override
    public Image getIcon(int type) {
        return super.getIcon(type);
    }
    
    @Override
    public String getDisplayName() {
        // Example: SNAME "Lee" with SIDENTIFIER 1003 gives "Lee - 1003".
        return user.getSNAME()+ " - "+ user.getSIDENTIFIER();
    }
    
    @Override
    public Action[] getActions(boolean context) {
        
        Action[] result = null;
        // Compares by identity with the main project, so users of any other open project get only
        // Copy; the null entries become menu separators.
        if(user.project == OpenProjects.getDefault().getMainProject()){
             result = new Action[]{
                               SystemAction.get(CopyAction.class),
                               null,//separador
                               SystemAction.get(ExportToExcel.class),
                               SystemAction.get(AddtoCACActionCookie.class),
                               null,//separador
                               SystemAction.get(DeleteUserActionCookie.class)
            };
        }else{
            result = new Action[]{SystemAction.get(CopyAction.class)};
        }
             
        return result;
    }
    
    @Override
    protected Sheet createSheet() {

        Sheet sheet = Sheet.createDefault();


        Sheet.Set set = Sheet.createPropertiesSet();


        FingerUser obj = (FingerUser) getLookup().lookup(FingerUser.class);

        try {
            
            // The three-argument Reflection form resolves both getter and setter for the named
            // property, so SNAME, APELLIDOS, STEL and SMEMO are editable. The four-argument forms
            // with a null setter are read-only.
            Property nameprop = new PropertySupport.Reflection(obj, String.class, "SNAME");
            Property apellidosprop = new PropertySupport.Reflection(obj, String.class, "APELLIDOS");
            Property nidprop = new PropertySupport.Reflection(obj, Integer.class, "getNID", null);
            Property telprop = new PropertySupport.Reflection(obj, String.class, "STEL");
            Property identprop = new PropertySupport.Reflection(obj, int.class, "getSIDENTIFIER", null);
            Property memoprop = new PropertySupport.Reflection(obj, String.class, "SMEMO");
            Property lectores = new PropertySupport.Reflection(obj, String.class, "getsLectores", null);
            Property hasfinger1prop = new PropertySupport.Reflection(obj, boolean.class, "hasBFINGER1", null);
            Property hasfinger2prop = new PropertySupport.Reflection(obj, boolean.class, "hasBFINGER2", null);
            Property isCAC = new PropertySupport.Reflection(obj, boolean.class, "isCAC", null);
            
            
            
            // setName gives each property its key; where setDisplayName is never called, as with
            // memoprop, the sheet shows that key.
            nameprop.setName("SNAME");
            nameprop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("SNAME"));
            apellidosprop.setName("APELLIDOS");
            apellidosprop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("apellidos"));
            isCAC.setName("ISCAC");
            lectores.setName("SLECTORES");
            nidprop.setName("NID");
            nidprop.setDisplayName("GLOBAL ID");
            telprop.setName("Telef.");
            telprop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("TELEFONO"));
            identprop.setName("SIDENTIFIER");
            identprop.setDisplayName("NID");
            memoprop.setName("Memo");
            hasfinger1prop.setName("¿Finger 1?");
            hasfinger1prop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("have_finger_1"));
            hasfinger2prop.setName("¿Finger 2?");
            hasfinger2prop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("have_finger_2"));
            lectores.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("lectores_usuario"));
            isCAC.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("IS_CAC"));
            
            // The sheet lists the properties in this put order, whatever order they were built in.
            set.put(nidprop);
            set.put(identprop);
            set.put(nameprop);
            set.put(apellidosprop); 
            set.put(telprop);
            set.put(hasfinger1prop);
            set.put(hasfinger2prop);
            set.put(lectores);
            set.put(isCAC);
            set.put(memoprop);
            
        } catch (NoSuchMethodException ex) {
        }
        
        sheet.put(set);
        return sheet;

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only SNAME changes refresh the label; null as the old value keeps the event from being
        // skipped as unchanged.
        if ("SNAME".equals(evt.getPropertyName())) {
            this.fireDisplayNameChange(null, this.getDisplayName());
        }
        
    }
}
