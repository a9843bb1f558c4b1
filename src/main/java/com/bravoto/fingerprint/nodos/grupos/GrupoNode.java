/*
 * Shows one Grupo as a tree node whose children come from LectorSeccionChildFactory, and lets the
 * user change the group by drag and drop and by two context actions. Dropping section or reader
 * nodes links them to the group through GrupoService. Dropping user nodes asks for confirmation
 * and then, on a background SwingWorker, links each user to the group and to the readers returned
 * for it. Delete and rename also go through GrupoService. Changes are recorded as administrator
 * actions through AccionesadministradorService, and the group, network, user and incident windows
 * are then reloaded so they show the new state.
 */
package com.bravoto.fingerprint.nodos.grupos;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.nodos.lectores.LectorNode;
import com.bravoto.fingerprint.nodos.lectores.LectorWrapper;
import com.bravoto.fingerprint.nodos.secciones.SeccionNode;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;

import java.awt.Cursor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.netbeans.api.progress.ProgressUtils;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.Lookups;

/**
 * Also listens for property changes on the property set it builds in createSheet.
 */
public class GrupoNode extends AbstractNode implements PropertyChangeListener{
    /**
     * Named after the runtime class, so log lines from subclasses carry their own name.
     */
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    // Services
    private GrupoService srvGrp=null;
    private AccionesadministradorService srvAccAdm=null;
    private UsuarioService srvUsr=null;
    private LectorService srvLector=null;
    private VistaUsuarioLectorService srvVista=null; 
    private SeccionService srvSeccion=null;
    /**
     * The entity this node shows. Every drop and action reads or mutates it, and the display name
     * is read from it on each call.
     */
    private Grupo grupo=null;
    /**
     * The administrator found in CentralLookup when the node is built; every audit call passes it
     * as the actor.
     */
    private Administrador adm;
    /**
     * Supplies every dialog text, property label and action name used below.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");

    /**
     * The services and the administrator are looked up once here and reused by every drop and
     * action. The group goes into the node's lookup, so code that tracks the selection can find
     * it.
     */
    public GrupoNode(Grupo gr) {
        super(new LectorSeccionChildFactory(gr),Lookups.singleton(gr));
        adm=CentralLookup.getDefault().lookup(Administrador.class);
        grupo=gr;
        srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
        srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        srvLector = CentralLookup.getDefault().lookup(LectorService.class);
        srvSeccion = CentralLookup.getDefault().lookup(SeccionService.class);
        setDisplayName(grupo.getNombre());
        setIconBaseWithExtension("com/bravoto/fingerprint/images/grupoIcon2.jpg");
    }

    /**
     * Read from grupo on every call rather than from the stored name, so a setNombre followed by
     * fireDisplayNameChange shows the new name in the tree.
     */
    @Override
    public String getDisplayName() {
        return this.grupo.getNombre();
    }
    /**
     * Returns the plain group name as the HTML form too.
     */
    @Override
    public String getHtmlDisplayName(){
    	return this.grupo.getNombre();
    }

    /**
     * The branch is chosen by the exact class of the first dropped node only, so subclasses of
     * SeccionNode, LectorNode or UsuarioNode match no branch. A null return refuses the drop,
     * which also happens when the transferable carries no nodes for a copy.
     */
    @Override
    public PasteType getDropType(final Transferable t, int action, int index) {
        final Node[] dropNodes = NodeTransfer.nodes(t, DnDConstants.ACTION_COPY);
        if(null!=dropNodes){
        if (SeccionNode.class == dropNodes[0].getClass())
        {
            // Only the node read in copy mode, as dropNodes above, is checked for isEnabled. Any
            // exception here, such as a null node, means the drop is refused.
            SeccionNode node1 = (SeccionNode) dropNodes[0];
            try
            {   if(node1.isEnabled())
                    return new PasteType(){
                    @Override
                    public Transferable paste() throws IOException 
                    {
                        // Walks every dropped node but acts only on SeccionNode instances, so
                        // other kinds mixed into the drop are skipped.
                        for (int i=0;i<dropNodes.length;i++){
                            if (SeccionNode.class == dropNodes[i].getClass())
                            {
                                 // Shows the wait cursor on the network window while the
                                 // association runs; the cursor is cleared again once this
                                 // section's windows are refreshed.
                                 RedLectoresTopComponent.getDefault().setCursor
                                         (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                 srvGrp.asociarSeccionAGrupo(grupo, ((SeccionNode)dropNodes[i]).getSeccion());
                                 // The audit entry takes the group's snapshot after the section
                                 // has been added, so it records the new membership.
                                 srvAccAdm.generarAccionAdmin(adm, grupo.getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_GRUPO, null);
                                 // The windows are reloaded once per dropped section, not once per
                                 // drop.
                                 GruposTopComponent.getDefault().refreshGrupos();
                            	 RedLectoresTopComponent.getDefault().refreshSecciones();
                            	 UsuariosTopComponent.getDefault().cargarUsuarios();
                            	 UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
                                 RedLectoresTopComponent.getDefault().setCursor(null);
                            	 IncidenciasTopComponent.getDefault().cambioDeProyecto();
                            }
                        }
                        // Returning null from paste leaves the clipboard as it was.
                        return null;
                    }
                };
                else return null;
            }catch(Exception e){
                return null;
            }
        } else if (LectorNode.class == (dropNodes[0].getClass())) 
        {
            LectorNode node2 = (LectorNode) dropNodes[0];
            try
            {   if(node2.isEnabled())
            	  return new PasteType() {
                    @Override
                    public Transferable paste() throws IOException {
                    	// The current project's version is needed to build the LectorWrapper that
                    	// counts the reader's users.
                    	FingerReaderProject proj =CentralLookup.getDefault().lookup(FingerReaderProject.class);
                        for (int i = 0; i < dropNodes.length; i++) {
                        	 if (LectorNode.class == dropNodes[i].getClass()) {
                                 Lector lector = ((LectorNode) dropNodes[i]).getLector();
                                 LectorWrapper lectorWrapper = new LectorWrapper(lector, proj.getVersion());
                                 // The user count is taken before the association so it can be
                                 // compared afterwards. For example, 3 before and 5 after means
                                 // the group brought new users to the reader.
                                 int numUsuLectorBefore = lectorWrapper.getNumUsr();
                                 RedLectoresTopComponent.getDefault().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                 // A false result shows the lectorEnGrupo message and skips the
                                 // audit entry, the desync mark and the window reloads.
                                 if(!srvGrp.asociarLectorAGrupo(grupo, lector)){
                                	NotifyDescriptor.Message question;
                         			question = new NotifyDescriptor.Message(bundle.getString("lectorEnGrupo"));
                         			DialogDisplayer.getDefault().notify(question);
                                 }
                                 else{
                                     srvAccAdm.generarAccionAdmin(adm, grupo.getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_GRUPO, null);
                                 	int numUsuLectorAfter = lectorWrapper.getNumUsr();
                                 	logger.debug("[getDropType]::usuarios del lector antes de asociar al grupo:"+numUsuLectorBefore+", después:"+numUsuLectorAfter);
                                 	// Any difference in the count, up or down, marks the reader as
                                 	// not synchronized by its id; equal counts leave it untouched.
                                 	if(numUsuLectorBefore != numUsuLectorAfter){
                                     	logger.debug("[getDropType]:: el número de usuarios de lector ha variado tras asociarlo al grupo: Se marca como no sincronizado");
                                 		srvLector.marcaLectorDesincronizado2(lector.getIdLector());
                                     }
                                 	GruposTopComponent.getDefault().refreshGrupos();
                                     RedLectoresTopComponent.getDefault().refreshSecciones();
                                     UsuariosTopComponent.getDefault().cargarUsuarios();
                                     UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
    	                            IncidenciasTopComponent.getDefault().cambioDeProyecto();
                                 }
                                 // Clears the wait cursor whether or not the association
                                 // succeeded.
                                 RedLectoresTopComponent.getDefault().setCursor(null);
                               }
                        }
                        return null;
                    }
                };
            else return null;
            }catch(Exception e){return null;}
        } else if (UsuarioNode.class == dropNodes[0].getClass()) {
            // Unlike the section and reader branches, user drops are not gated on isEnabled.
            return new PasteType() {
                @Override
                public Transferable paste() throws IOException {
                	String pattern = "";
                	// Picks the plural message for several users and the singular one for one
                	// user.
                	if (dropNodes.length > 1)
                		pattern = bundle.getString("asociarAGrupo3");
                	else{
                		pattern = bundle.getString("asociarAGrupo2");
                		Usuario usr = ((UsuarioNode)dropNodes[0]).getUsuario();
                		// A single special user is rejected here, before any confirmation. In a
                		// drop of several users, special users are rejected one by one inside
                		// asociarUsuarioAGrupo.
                		if(usr.soyUsuarioEspecial()) {
        	                String msg = MessageFormat.format(bundle.getString("no_usuario_especial_grupo"), usr.getSname());
        	                NotifyDescriptor.Message notify = new NotifyDescriptor.Message(msg);
        	                DialogDisplayer.getDefault().notify(notify);
        	                return null;
           			   }
                	}
                	// The group's display name fills placeholder {0} of the chosen pattern.
                	String msgAsociaraGrupoN = MessageFormat.format(pattern, getDisplayName());
                	NotifyDescriptor.Confirmation question = new NotifyDescriptor.Confirmation(msgAsociaraGrupoN, bundle.getString("asociarAGrupo1"), NotifyDescriptor.YES_NO_OPTION);
                    Object questionRes = DialogDisplayer.getDefault().notify(question);
                    // Only YES starts the work; NO or closing the dialog leaves everything as it
                    // was.
                    if(questionRes == NotifyDescriptor.YES_OPTION) {
                         // Runs the associations off the event thread, so paste returns at once,
                         // before they finish.
                         SwingWorker run = new SwingWorker() {

                             @Override
                             protected Object doInBackground() throws Exception {
                            	 ProgressHandle handle = null;
                            	 try{
                            		 RedLectoresTopComponent.getDefault().setCursor
                            		 	(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            		 handle = ProgressHandleFactory.createHandle(bundle.getString("ProgressDialog.title"));
                            		 // One work unit per dropped node, and progress(i) is reported
                            		 // before each user. With 4 users the bar reports 0, 1, 2 and
                            		 // 3.
                            		 handle.start(dropNodes.length);
                                     for(int i=0;i<dropNodes.length;i++){
                                    	 handle.progress(i);
			                             // Every dropped node is cast to UsuarioNode, so this path
			                             // expects a drop made only of user nodes.
			                             UsuarioNode node3=(UsuarioNode) dropNodes[i];
			                             logger.debug("node3...=" + node3.getHtmlDisplayName());
			                             asociarUsuarioAGrupo(grupo, node3.getUsuario());
			                             srvAccAdm.generarAccionAdmin(adm, node3.getUsuario().getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_USR, null);
			                            
                                     }         	
                             	 }
                             	 finally{   
                             		// Runs even if an association throws, so the cursor is always
                             		// reset and the incident view is always told of the change.
                             		RedLectoresTopComponent.getDefault().setCursor(null);
                             	    IncidenciasTopComponent.getDefault().cambioDeProyecto();
                             	    // Guarded because handle is still null if createHandle threw
                             	    // before the assignment.
                             	    try{handle.finish();} catch(Exception w){}
                             	 }
                           		 // These reloads are reached only when the loop finished without
                           		 // an exception.
                           		 GruposTopComponent.getDefault().refreshGrupos();
                        		 RedLectoresTopComponent.getDefault().refreshSecciones();
                        		 UsuariosTopComponent.getDefault().cargarUsuarios();
                        		 UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
                                 return "";
                             }

                         };
                         run.execute();
                    }
                   	return null;
                	
                }
            };
        } else {
        	// Any other node type reloads these views and then falls through to the null return,
        	// so the drop is refused.
        	RedLectoresTopComponent.getDefault().refreshSecciones();
   			UsuariosTopComponent.getDefault().cargarUsuarios();
   			UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
        }
        
        }
        
        return null;
    }

    /**
     * Returns the same two actions whatever the context flag is.
     */
    @Override
    public Action[] getActions(boolean arg0) {
        Action[] result = new Action[]{
        		new DeleteAction(),
        		new RenameAction ()
        };
        return result;
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set generalset = Sheet.createPropertiesSet();
        generalset.setDisplayName(bundle.getString("General"));

        try {
            // Uses the getter-name form of Reflection, so a method named exactly countUsuarioList
            // is looked up on grupo's class. The null setter makes the property read-only. A
            // missing method throws NoSuchMethodException before anything is put, leaving the
            // General set empty.
            Node.Property usuarios = new PropertySupport.Reflection(grupo, int.class, "countUsuarioList", null);
            Node.Property lectores = new PropertySupport.Reflection(grupo, int.class, "countLectorList", null);
            Node.Property secciones = new PropertySupport.Reflection(grupo, int.class, "countSeccionList", null);

            // The same bundle text serves as the name, the display name and the tooltip.
            usuarios.setName(bundle.getString("CTL_UsuariosAction"));
            usuarios.setDisplayName(bundle.getString("CTL_UsuariosAction"));
            usuarios.setShortDescription(bundle.getString("CTL_UsuariosAction"));

            lectores.setName(bundle.getString("lectores_usuario"));
            lectores.setDisplayName(bundle.getString("lectores_usuario"));
            lectores.setShortDescription(bundle.getString("lectores_usuario"));

            secciones.setName(bundle.getString("secciones"));
            secciones.setDisplayName(bundle.getString("secciones"));
            secciones.setShortDescription(bundle.getString("secciones"));

            generalset.put(usuarios);
            generalset.put(lectores);
            generalset.put(secciones);
            generalset.addPropertyChangeListener(this);

        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        sheet.put(generalset);
        return sheet;
    }

    /**
     * Allows destroy(), which DeleteAction calls after the group is deleted.
     */
    @Override
    public boolean canDestroy() {
        return true;
    }

    /**
     * Reacts only to a 'state' event whose new value's text is DONE, compared ignoring case. A
     * null new value on such an event throws.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equalsIgnoreCase("state") && (evt.getNewValue().toString().equalsIgnoreCase("DONE"))) {
        }
    }

    private final class DeleteAction extends AbstractAction {

        public DeleteAction() {
            putValue(NAME, bundle.getString("borrarGrupo1"));
        }

		@Override
		public void actionPerformed(ActionEvent e) {
			logger.debug("[GrupoNode.DeleteAction] entrada::");
            // Nothing is deleted unless the user confirms with YES.
            NotifyDescriptor.Confirmation question = new NotifyDescriptor.Confirmation(bundle.getString("borrarGrupo2"), bundle.getString("borrarGrupo1"), NotifyDescriptor.YES_NO_OPTION);
            if (DialogDisplayer.getDefault().notify(question) == NotifyDescriptor.YES_OPTION) {
            	// The handle drives the modal progress dialog shown while the worker runs.
            	final ProgressHandle handleglobal = ProgressHandleFactory.createHandle(bundle.getString("ProgressDialog.title"));
            	SwingWorker run = new SwingWorker() {
                    @Override
                    protected Object doInBackground() throws Exception {
                        try {
                        	// The group is deleted through the service first. The node is
                        	// destroyed and its listeners notified only if that succeeds. The
                        	// audit then uses a snapshot of the group object still in memory.
                        	srvGrp.borrarGrupo(grupo);
    						destroy();
    						fireNodeDestroyed();
    						srvAccAdm.generarAccionAdmin(adm, grupo.getSnapShot(), Tipoaccionadministrador.ACCION_BORRA_GRUPO, null);
                        } catch (Exception e1) {
                        	// A failure is only logged at trace level, no dialog is shown, and the
                        	// node stays in the tree.
                        	logger.trace("[GrupoNode.DeleteAction]:: " +e1);
                            return "";
                        }finally{
                    		// Reloads the views after success and after failure alike.
                    		GruposTopComponent.getDefault().refreshGrupos();
                    		RedLectoresTopComponent.getDefault().refreshSecciones();
                    		UsuariosGrupoTopComponent.getDefault().cargarCombos();
                    		UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
                    		IncidenciasTopComponent.getDefault().cambioDeProyecto();
                    	}
                        return "";
                    }
                };
                // Blocks behind a progress dialog until the worker finishes; true asks for the
                // detail label.
                ProgressUtils.showProgressDialogAndRun(run, handleglobal, true);
            }
		}
    }

    private final class RenameAction extends AbstractAction {

        public RenameAction() {
            putValue(NAME, bundle.getString("renombrarGrupo1"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            NotifyDescriptor.InputLine question;
            question = new NotifyDescriptor.InputLine(bundle.getString("renombrarGrupo2"), bundle.getString("renombrarGrupo1"), NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.QUESTION_MESSAGE);
            // The input starts with the current name, so accepting it unchanged is allowed.
            question.setInputText(grupo.getNombre());
            if (DialogDisplayer.getDefault().notify(question) == NotifyDescriptor.OK_OPTION) {
                // The input is trimmed; blank input renames nothing, but the combo and incident
                // reloads below still run.
                String msg = question.getInputText().trim();
                if (!msg.isEmpty()) {
                	boolean existenombre=false;
                	// The name is taken if two or more groups have it, or if one group has it and
                	// its id differs from this group's. Renaming "A" to "A " trims to "A", finds
                	// only this group, and goes on to save.
                	Collection<Grupo> grupos = srvGrp.getGruposByName(msg);
                	if(grupos.size()>1)
                		existenombre = true;
                	else if(grupos.size()==1){
                		Grupo rdb1 = (Grupo) grupos.toArray()[0];
                		if(rdb1.getIdGrupo()!=grupo.getIdGrupo()){
                			existenombre = true;
                		}
                	}
                	if(!existenombre){
	                    // The old name is kept so the rename can be rolled back if saving fails.
	                    String nombreAnterior = grupo.getNombre();
	                    grupo.setNombre(msg);
	                    // The old and new arguments are fixed and unequal so the event is never
	                    // dropped as a no-op; listeners read the new name through getDisplayName.
	                    fireDisplayNameChange("old", "");
	                    boolean guardado = false;
	                    try {
	                        // Persists the rename. guardado turns true only after edit returns.
	                        srvGrp.edit(grupo);
	                        guardado = true;
	                        srvAccAdm.generarAccionAdmin(adm, grupo.getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_GRUPO, null);
	                    } catch (Exception e1) {
	                        logger.error("[GrupoNode.RenameAction]:: " + e1, e1);
	                        // The name is rolled back and the error is shown only when the save
	                        // itself failed. If only the audit call throws, the new name stays and
	                        // the error is just logged.
	                        if (!guardado) {
	                            grupo.setNombre(nombreAnterior);
	                            fireDisplayNameChange("old", "");
	                            DialogDisplayer.getDefault().notify(
	                                    new NotifyDescriptor.Message(e1.toString(), NotifyDescriptor.ERROR_MESSAGE));
	                        }
	                    }
                	}else{
                    	NotifyDescriptor d = new NotifyDescriptor.Message(bundle.getString("grupoExistente"), NotifyDescriptor.YES_NO_OPTION);
    		            DialogDisplayer.getDefault().notify(d);
                	}
                }
                // Runs after any OK, whether the name was saved, blank or already taken.
                UsuariosGrupoTopComponent.getDefault().cargarCombos();
                IncidenciasTopComponent.getDefault().cambioDeProyecto();
            }
        }
    }

    /**
     * Links one user to the group and, on success, to each reader the service returns for that
     * group. It is called from the background worker for each dropped user node.
     */
    private void asociarUsuarioAGrupo(Grupo gr, Usuario usr){
    	logger.debug("[asociarUsuarioAGrupo] entrada::  Grupo="+gr+", Usuario="+usr);
    	
        // Special users are never linked; each one gets its own message and the method returns
        // without writing an audit entry.
        if(usr.soyUsuarioEspecial()) {
            String msg = MessageFormat.format(bundle.getString("no_usuario_especial_grupo"), usr.getSname());
            NotifyDescriptor.Message notify = new NotifyDescriptor.Message(msg);
            DialogDisplayer.getDefault().notify(notify);
            return;
        }
    	logger.debug("[asociarUsuarioAGrupo]:: asociando usuario...."+usr.getIdentificador());
        // Links the user to the field grupo, not to gr; the only caller passes that same grupo as
        // gr.
        boolean res = srvUsr.asociarUsuarioGrupo(grupo, usr);
    	logger.debug("[asociarUsuarioAGrupo]:: asociación al grupo? "+res);
    	
		// Recorded before the result is checked, so an audit entry is written whether the
		// association succeeded or failed.
		srvAccAdm.generarAccionAdmin(adm, usr.getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_USR, null);
    	
    	
    	// On failure, the code only logs at trace level whether the user was already in the group
    	// or the link could not be made.
    	if(!res){
    		if(usr.getGrupoList().contains(gr)){
    			logger.trace("[asociarUsuarioAGrupo]:: el usuario ya esta asociado al grupo");
    			String pattern = ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("UsuariosYaEnGrupo");
    			MessageFormat.format(pattern, usr.getSname(), gr.getNombre());
    		}
    		else{
    			logger.trace("[asociarUsuarioAGrupo]:: no se ha podido asociar el usuario al grupo");
    			ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ImposibleAsociarUsuarioGrupo");
    		}
    	}
    	else{
    		logger.trace("[asociarUsuarioAGrupo]:: usuario asociado al grupo correctamente");
    		logger.trace("[asociarUsuarioAGrupo]:: asociando usuario a lectores del grupo ....");
    		// For each reader returned for the group, the user is linked to it; a failure on one
    		// reader is only logged and the loop goes on. A null or empty list skips the loop.
    		List<Lector> listalec = srvUsr.getLectorListFromGrupo(gr);
        	logger.trace("[asociarUsuarioAGrupo]:: asociando usuario a lectores del grupo ...."+listalec);
    		if((listalec!=null)&&(!listalec.isEmpty())){
    			logger.trace("[asociarUsuarioGrupo]:: número de lectores asociados al grupo: "+ listalec.size());
	    		for (Lector lect : listalec){
	    			logger.trace("[asociarUsuarioGrupo]:: asociando el usuario al lector "+lect.getNombre());
	    			boolean bAsociadoOk = srvUsr.asociarUsuarioALector(lect, usr);
	    			logger.trace("[asociarUsuarioGrupo]:: asociación al lector? "+bAsociadoOk);
	        	}
    		}

    	}
    	logger.debug("[asociarUsuarioGrupo] retorna::");
    }    
}
