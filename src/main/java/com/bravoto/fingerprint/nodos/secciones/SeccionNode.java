package com.bravoto.fingerprint.nodos.secciones;

import com.bravoto.comm.serial.SerialNodeDriver;
import com.bravoto.devicesdetector.DeviceDetector;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolConstants;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.nodos.lectores.LectorChildFactory;
import com.bravoto.fingerprint.nodos.lectores.LectorNode;
import com.bravoto.fingerprint.nodos.lectores.LectorWrapper;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;
import com.bravoto.fingerprint.workers.ProtocolWorkers;
import com.bravoto.uiutils.UIExclusiveAccessMutex;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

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
 *
 * EL NODO SECCION ES EL ENCARGADO DE REPRESENTAR GRÁFICAMENTE UNA SECCIÓN.
 * TIENE ASOCIADO UN LOOKUP QUE LO PERMITE SER ARRASTRADO O PEGADO SOBRE ELLA.
 * EN FUNCIÓN DE LO COLOCADO SOBRE EL NODO, REALIZARÁ OPERACIONES CONTRA SERVICIOS.
 * EL NODO AGRUPA A LOS LECTORES. PARA ELLO, A TRAVÉS DEL LECTORCHILDFACTORY, SE
 * CONSULTARÁN SI TIENE LECTORES ASOCIADOS Y GENERARÁ UNA VISTA JERÁRQUICA.
 * 
 */
public class SeccionNode extends AbstractNode implements PropertyChangeListener
{

    //LOGGER
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    //SERVICES
    private SeccionService srvSec = null;
    private AccionesadministradorService srvAccAdm = null;
    private LectorService srvLect = null;
    //MODEL
    private Seccion seccion = null;
    private Administrador adm;
    private FingerReaderProject proj = null;  //FIXME.pasar como objeto
    private DeviceDetector devDetector = null;
    //LENGUAJE
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");

    //VARIABLES DE ACCESO RÁPIDO
    protected boolean enabled;
    public static final String COLOR_DESACTIVADA = "#7F7F7F";
    
    
    /**
     * CONSTRUCTOR
     * Monta el objeto de acceso a los datos de la sección, así como creación del
     * icono identificador
     * @param seccion 
     */
    public SeccionNode(Seccion seccion)
    {
	// The children and the lookup are bound to the section passed here. setSeccion later replaces
	// neither of them.
	super(new LectorChildFactory(seccion), Lookups.singleton(seccion));
	adm = CentralLookup.getDefault().lookup(Administrador.class);
	this.seccion = seccion;
	srvSec = CentralLookup.getDefault().lookup(SeccionService.class);
	srvLect = CentralLookup.getDefault().lookup(LectorService.class);
	srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
	proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
	this.devDetector = CentralLookup.getDefault().lookup(DeviceDetector.class);
	// getDisplayName is overridden to read the section's current name, so this value only serves
	// as the initial setting.
	setDisplayName(this.seccion.getNombre());
	setIconBaseWithExtension("com/bravoto/fingerprint/images/drive_network.png");
	//Inicializamos el estado de la sección
	initEnabledState();
    }
    

    /**
     * Método que determina si la sección está en estado habilitada o no.
     * En función de _su correspondencia con los dispositivos reales_ 
     */
    private void initEnabledState()
    {
          //Obtener las secciones de la DB y compararlas con las del Sistema
          boolean sectionEnabled = this.seccion.isEnabled(this.devDetector.getListaPuertosSistema());
          // Must run after devDetector is looked up above. It fires a display name change with the
          // enabled state taken from the system's port list.
          setEnabled(sectionEnabled);
    }
    
    
    /**
     * Devuelve estado de habilitación de la sección
     * @return 
     */
    public boolean isEnabled()
    {
	return enabled;
    }
    
    
    /**
     * Actualiza en estado de la sección y lo refleja gráficamente con renderização html
     * @param enabled
     */
    public void setEnabled(boolean enabled)
    {
	// The old HTML name is read before the state changes, so listeners receive both the before and
	// the after rendering.
	String oldName = getHtmlDisplayName();
	this.enabled = enabled;
	fireDisplayNameChange(oldName, getHtmlDisplayName());
    }
    
    
    public Seccion getSeccion()
    {
	return seccion;
    }

    public void setSeccion(Seccion seccion)
    {
	this.seccion = seccion;
    }

    /**
     * Método que devuelve el nombre de la sección
     * @return 
     */
    @Override
    public String getDisplayName()
    {
	return seccion.getNombre();
    }
    
    
    /**
     * Método que devuelve un html con formato para la representación gráfica
     * de la sección.
     * @return 
     */
    public String getHtmlDisplayName()
    {
	String htmlDisplayName = null;
	if (isEnabled())
	{
	    htmlDisplayName = seccion.getNombre();
	}
	else
	{
	    // A disabled section is shown in italics in COLOR_DESACTIVADA, while an enabled one is
	    // shown as its plain name.
	    htmlDisplayName = new StringBuilder()
		    .append("<font color='")
		    .append(COLOR_DESACTIVADA).append("'><i>").append(getDisplayName()).append("</i>").append("</font>").toString();
	}
	return htmlDisplayName;
    }




    /**
     * Método para la gestión de operaciones en caso de tener por el nodo un arrastre
     * o pegado de objetos.
     * @param t
     * @param ls 
     */
    @Override
    protected void createPasteTypes(Transferable t, List<PasteType> ls)
    {
	// A paste type is offered only when the transfer carries nodes for DND_COPY.
	Node[] ns = NodeTransfer.nodes(t, NodeTransfer.DND_COPY);
	if (null != ns)
	{
	    final PasteType drop = getDropType(t, 0, 0);
	    if (null != drop)
	    {
		ls.add(drop);
	    }
	}
	super.createPasteTypes(t, ls);
    }

    /*
     * DROP TYPES
     */
    /**
     * Método que devuelve el pegado según el nodo arrastrado: un driver serie
     * asigna su conexión a la sección y un lector se mueve a la sección.
     * @param t
     * @param action
     * @param index
     * @return 
     */
    public PasteType getDropType(Transferable t, final int action, int index)
    {
	final Node[] dropNodes = NodeTransfer.nodes(t, NodeTransfer.DND_COPY);
	if (null != dropNodes)//Puc dir que tinc algo agafat
	{
	    // Only the first dropped node is checked. User nodes never produce a paste type.
	    if (dropNodes[0] instanceof UsuarioNode)
	    {
		return null;
	    }
	    SerialNodeDriver node;
	    try
	    {
		// The dropped node's type is decided when the paste type is built. A failed cast falls
		// through to the LectorNode attempt, and if both casts fail the method returns null.
		node = (SerialNodeDriver) NodeTransfer.node(t, NodeTransfer.DND_COPY);
		return new PasteType()
		{
		    public Transferable paste() throws IOException
		    {
			boolean existenombre = false;
			String unik = "";
			try
			{
			    // If the driver cannot give its identifier, the paste does nothing and no views
			    // are refreshed.
			    unik = node.driver.getUniqueIdentifier();
			}
			catch (Exception ee)
			{
			    return null;
			}

			List<Seccion> secciones = srvSec.getSeccionesByConStr(unik);
			if (secciones.size() > 1)
			{
			    existenombre = true;
			}
			else if (secciones.size() == 1)
			{
			    Seccion rdb1 = (Seccion) secciones.toArray()[0];
			    // A single match that is this same section is not a clash, so dropping the driver
			    // a section already uses is accepted again.
			    if (rdb1.getIdSeccion() != seccion.getIdSeccion())
			    {
				existenombre = true;
			    }
			}
			if (!existenombre)
			{
			    // The protocol is removed under the old connection string before the string
			    // changes. A new protocol is then created for the new string and the project
			    // version.
			    ProtocolFactory.removeProtocol(seccion, proj.getVersion());
			    seccion.setConectionString(node.driver.getUniqueIdentifier());
			    ProtocolFactory.getProtocoloSegunVersion(seccion, proj.getVersion());

			    try
			    {
				srvSec.edit(seccion); //la cambio a db
				// Logged with the same action code that the rename uses.
				srvAccAdm.generarAccionAdmin(adm, seccion.getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_SECCION, null);
			    }
			    catch(Exception e)
			    {
			    	//TODO.gestión de excepciones
			    }

			}
			else
			{
			    NotifyDescriptor d = new NotifyDescriptor.Message(bundle.getString("seccionYaExiste"));
			    DialogDisplayer.getDefault().notify(d);
			}
			//ACTUALIZAMOS
			RedLectoresTopComponent.getDefault().refreshSecciones();
			// The views refresh whether the connection was saved or the clash message was shown.
			IncidenciasTopComponent.getDefault().cambioDeProyecto();//provoqueu el refresc de la taula

			return null;
		    }
		};
	    }
	    catch (ClassCastException ex)
	    {
	    }

	    //ÑAPA!
	    LectorNode node2;
	    try
	    {
		node2 = (LectorNode) NodeTransfer.node(t, NodeTransfer.DND_COPY);
		return new PasteType()
		{
		    public Transferable paste() throws IOException
		    {

			// The move is allowed only while the section has fewer readers than MAX_SECCIONES_2. A
			// null reader list also shows the limit message.
			if ((seccion.getLectorList() != null) && (seccion.getLectorList().size() < ProtocolConstants.MAX_SECCIONES_2))
			{
			    // The reader keeps its id, so that id must not already be in use in the target
			    // section.
			    Lector l = srvLect.getLectorById(node2.getLector().getId(), seccion);
			    if (null != l)
			    {
				NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("IdSeccionExiste"));
				DialogDisplayer.getDefault().notify(question);
				return null;
			    }
			    else
			    {
				// Reassigning the section and then saving is what moves the reader.
				node2.getLector().setIdSeccion(seccion);
				try
				{
				    srvLect.edit(node2.getLector());
				    srvAccAdm.generarAccionAdmin(adm, node2.getLector().getSnapShot(), 8, node2.getLector());
				}
				catch(Exception e)
				{
					//TODO.gestión de excepciones
				}
			    }

			}
			else
			{
			    NotifyDescriptor d = new NotifyDescriptor.Message(bundle.getString("solo128Secciones"));
			    DialogDisplayer.getDefault().notify(d);
			}

			RedLectoresTopComponent.getDefault().refreshSecciones();
			IncidenciasTopComponent.getDefault().cambioDeProyecto();//provoqueu el refresc de la taula
			return null;
		    }
		};
	    }
	    catch (ClassCastException ex)
	    {
	    }

	}
	return null;
    }


   /*
    * ---------------------------ACCIONES
    */
    @Override
    public Action[] getActions(boolean arg0)
    {
	Action[] result =
	{
	    new DeleteAction(), //borrar la seccion
	    new RenameAction(), //renomenar la seccion
	    new CreaLectorAction(), //crea un lector dins de la seccio
	    new DetectAction()
	};
	return result;
    }


    /**
     * Nombre, conectionString
     * @return
     */
    @Override
    protected Sheet createSheet()
    {
	Sheet sheet = Sheet.createDefault();

	Sheet.Set generalset = Sheet.createPropertiesSet();
	generalset.setDisplayName(bundle.getString("General"));

	Node.Property nombre = null;
	Node.Property conectionString = null;

	try
	{
	    // Both properties are read-only, because no setter is given.
	    nombre = new PropertySupport.Reflection(seccion, String.class, "getNombre", null);
	    conectionString = new PropertySupport.Reflection(seccion, String.class, "getConectionString", null);

	    nombre.setName(bundle.getString("nombre"));
	    conectionString.setName(bundle.getString("driver"));

	    generalset.put(nombre);
	    generalset.put(conectionString);
	    
	    generalset.addPropertyChangeListener(this);
	}
	catch (NoSuchMethodException ex)
	{
	    logger.error("[createSheet]:: Error obtenido:" + ex);
	}
	sheet.put(generalset);
	return sheet;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
	if (evt.getPropertyName().equalsIgnoreCase("state"))
	{
	    if (evt.getNewValue().toString().equalsIgnoreCase("DONE"))
	    {
		
		
	    }
	}
    }

    @Override
    public boolean canDestroy()
    {
	return true;
    }


    /**
     * RENOMBRAR ACCION
     */
    private final class RenameAction extends AbstractAction
    {

	public RenameAction()
	{
	    putValue(NAME, bundle.getString("renombrarSeccion1"));
	}

	public void actionPerformed(ActionEvent e)
	{
	    NotifyDescriptor.InputLine question = new NotifyDescriptor.InputLine(bundle.getString("renombrarSeccion2"),
		    bundle.getString("renombrarSeccion1"),
		    NotifyDescriptor.OK_CANCEL_OPTION,
		    NotifyDescriptor.QUESTION_MESSAGE);
	    question.setInputText(seccion.getNombre());
	    Object r = DialogDisplayer.getDefault().notify(question);
	    if (r == NotifyDescriptor.OK_OPTION)
	    {
		String msg = question.getInputText().trim();
		if (!msg.isEmpty())
		{
		    boolean existenombre = false;
		    // A name clash is more than one section with this name, or a single section that is
		    // not this one. Keeping the current name, or changing only its spacing or case where
		    // the lookup ignores that, is not a clash.
		    Collection<Seccion> secciones = srvSec.getSeccionesByName(msg);
		    if (secciones.size() > 1)
		    {
			existenombre = true;
		    }
		    else if (secciones.size() == 1)
		    {
			Seccion rdb1 = (Seccion) secciones.toArray()[0];
			if (rdb1.getIdSeccion() != seccion.getIdSeccion())
			{
			    existenombre = true;
			}
		    }
		    if (!existenombre)
		    {
			// The two values differ only so that the display name change event is fired. The node
			// then reads the new name through getDisplayName().
			String old = "old";
			seccion.setNombre(msg);
			fireDisplayNameChange(old, "");
			try
			{
			    srvSec.edit(seccion); //la cambio a db
			    srvAccAdm.generarAccionAdmin(adm, seccion.getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_SECCION, null);
			    GruposTopComponent.getDefault().refreshGrupos();
			    IncidenciasTopComponent.getDefault().cambioDeProyecto();//provoqueu el refresc de la taula
			}
			catch(Exception e2)
			{
				//TODO.gestión de excepciones
			}

		    }
		    else
		    {
			NotifyDescriptor d = new NotifyDescriptor.Message(bundle.getString("seccionExistente"), NotifyDescriptor.ERROR_MESSAGE);
			DialogDisplayer.getDefault().notify(d);
		    }
		}
	    }
	}
    }


    /**
     * BORRAR ACCION
     */
    private final class DeleteAction extends AbstractAction
    {

	public DeleteAction()
	{
	    putValue(NAME, bundle.getString("borrarSeccion1"));
	}

	public void actionPerformed(ActionEvent e)
	{
	    logger.debug("[DeleteAction] entrada::  seccion=" + seccion.getNombre());
	    NotifyDescriptor.Confirmation question = new NotifyDescriptor.Confirmation(bundle.getString("borrarSeccion2"),
		    bundle.getString("borrarSeccion1"),
		    NotifyDescriptor.YES_NO_OPTION);
	    Object r = DialogDisplayer.getDefault().notify(question);
	    if (r == NotifyDescriptor.YES_OPTION)
	    {
		try
		{
		    // The snapshot is taken before anything is deleted, so the admin action logged
		    // afterwards holds the section as it was.
		    String oldSnap = seccion.getSnapShot();
		    List<Lector> lectores = seccion.getLectorList();
		    logger.debug("[DeleteAction]:: borramos los lectores de la seccion: " + lectores);
		    // Readers are deleted before the section. Any exception here skips the rest, including
		    // the section deletion, and is logged below.
		    for (Lector lector : lectores)
		    {
			logger.debug("[DeleteAction]:: eliminamos el lector " + lector.getNombre());
			srvLect.eliminarLector(lector);
			logger.debug("[DeleteAction]:: el lector " + lector.getNombre() + " se ha eliminado OK");
		    }
		    try
		    {
			// A failure removing the protocol is ignored so that the deletion continues.
			ProtocolFactory.removeProtocol(seccion, proj.getVersion());
		    }
		    catch (Exception e1)
		    {
			//TODO.gestión de excepciones
		    }

		    logger.debug("[DeleteAction]:: eliminamos la seccion " + seccion.getNombre());
		    srvSec.eliminarSeccion(seccion);
		    // The node is destroyed only after the section has been removed from the database.
		    SeccionNode.this.destroy();
		    SeccionNode.this.fireNodeDestroyed();

		    logger.debug("[DeleteAction]:: la seccion " + seccion.getNombre() + " se ha eliminado OK");
		    srvAccAdm.generarAccionAdmin(adm, oldSnap, Tipoaccionadministrador.ACCION_BORRA_SECCION, null);

		    GruposTopComponent.getDefault().refreshGrupos();
		    RedLectoresTopComponent.getDefault().refreshSecciones();
		    UsuariosTopComponent.getDefault().cargarCombos();
		    UsuariosTopComponent.getDefault().cargarUsuarios();
		    UsuariosGrupoTopComponent.getDefault().cargarCombos();
		    UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
		    IncidenciasTopComponent.getDefault().cambioDeProyecto();//provoqueu el refresc de la taula

		}
		catch (Exception e1)
		{
		    logger.error("[DeleteAction]:: Error obtenido:" + e1);
		}
	    }
	}
    }


    /**
     * ACCION PARA CREAR UN LECTOR DENTRO DE LA SECCION CORRESPONDIENTE
     */
    private final class CreaLectorAction extends AbstractAction
    {

	public CreaLectorAction()
	{
	    putValue(NAME, bundle.getString("crearLector1"));
	}

	public void actionPerformed(ActionEvent e)
	{
	    NotifyDescriptor.InputLine question = new NotifyDescriptor.InputLine(bundle.getString("nombre"),
		    bundle.getString("crearLector1"),
		    NotifyDescriptor.OK_CANCEL_OPTION,
		    NotifyDescriptor.QUESTION_MESSAGE);
	    question.setInputText("");
	    Object r = DialogDisplayer.getDefault().notify(question);
	    if (r == NotifyDescriptor.OK_OPTION)
	    {

		String msg = question.getInputText().trim();
		if (!msg.isEmpty())
		{
		    boolean existenombre = false;
		    Collection<Lector> lectores = srvLect.getLectoresByName(msg);
		    // Searched by name only, so a reader name must be unique across all sections.
		    if (lectores.size() > 0)
		    {
			existenombre = true;
		    }
		    if (!existenombre)
		    {
			//CREAMOS LECTOR POR DEFECTO
			Lector nuevo = crearLectorPorDefecto(msg);


			NotifyDescriptor.InputLine question2 = new NotifyDescriptor.InputLine(bundle.getString("crearLector3"),
				bundle.getString("crearLector1"),
				NotifyDescriptor.OK_CANCEL_OPTION,
				NotifyDescriptor.QUESTION_MESSAGE);
			// Cancelling this second dialog does not abort the creation: the id stays 1, and any
			// input that does not parse as a number also becomes 1.
			question2.setInputText("1");
			r = DialogDisplayer.getDefault().notify(question2);
			int newId = 1;
			if (r == NotifyDescriptor.OK_OPTION)
			{
			    try
			    {
				newId = Integer.parseInt(question2.getInputText());
			    }
			    catch (Exception ee)
			    {
				newId = 1;
			    }
			}
			// Valid ids are 0 to 127 inclusive. For example, 127 is accepted and 128 is rejected.
			if ((newId >= 0) && (newId < 128)) //el id esta dins de rang
			{
			    // The id must be unique within this section only.
			    Lector l = srvLect.getLectorById(newId, seccion);    //comprobem si es unic dins de la seccio actual
			    if (null != l)
			    {
				NotifyDescriptor.Message mess = new NotifyDescriptor.Message(bundle.getString("IdSeccionExiste"));
				DialogDisplayer.getDefault().notify(mess);
				return;
			    }
			    else
			    {
				//el id specificat es correcte y no existeix
				nuevo.setId(newId);
				// The id chosen by the user replaces the one set in crearLectorPorDefecto.
				srvLect.create(nuevo);
				srvAccAdm.generarAccionAdmin(adm, nuevo.getSnapShot(), Tipoaccionadministrador.ACCION_NUEVO_LECTOR, null);
				//REFRESCAMOS
				RedLectoresTopComponent.getDefault().refreshSecciones();
				UsuariosTopComponent.getDefault().cargarCombos();
				UsuariosGrupoTopComponent.getDefault().cargarCombos();
				UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
				IncidenciasTopComponent.getDefault().cambioDeProyecto();//provoqueu el refresc de la taula
			    }

			}
			else
			{
			    NotifyDescriptor d = new NotifyDescriptor.Message(bundle.getString("IdLectorFueraRango"), NotifyDescriptor.ERROR_MESSAGE);
			    DialogDisplayer.getDefault().notify(d);
			}

		    }
		    else
		    {
			NotifyDescriptor d = new NotifyDescriptor.Message(bundle.getString("lectorExistente"), NotifyDescriptor.ERROR_MESSAGE);
			DialogDisplayer.getDefault().notify(d);
		    }
		}
	    }
	}

	/**
	 * Creating a reader is available only while the section is enabled.
	 */
	@Override
	public boolean isEnabled()
	{
	    return SeccionNode.this.isEnabled();
	}
    }



private final class DetectAction extends AbstractAction
{

    public DetectAction()
    {
	putValue(NAME, bundle.getString("sincronizarSeccion1"));
    }

    public void actionPerformed(ActionEvent e)
    {
	logger.trace("[DetectAction]:: comienzo de la detección de lectores");
	logger.trace("[DetectAction]:: lectores iniciales: " + srvLect.getLectorCount());

	List<Lector> listaLectoresIni = srvLect.getLectoresBySeccion(seccion);
	logger.trace("[DetectAction]:: listaLectoresIni: " + listaLectoresIni.size());

	// A null protocol means the section has no driver, so detection stops before any worker is
	// created.
	Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(seccion, proj.getVersion());
	if (null == prt) //no se puede crear el protocolo, no tiene driver asociado
	{
	    NotifyDescriptor d = new NotifyDescriptor.Message(bundle.getString("nodriverseccion"));
	    DialogDisplayer.getDefault().notify(d);
	    return;
	}
	ProtocolWorkers w = new ProtocolWorkers(prt, null);
	ProtocolWorkers.DetectReaderWorker d = w.getDetectReaderWorker(seccion);
	//INDICADOR DE PROGRESO GLOBAL (cerrar)
	ProgressHandle p = ProgressHandleFactory.createHandle(bundle.getString("DETECTANDO_NODOS_LECTOR_HUELLA"), this);
	// The worker receives the progress handle before it runs.
	d.p2 = p;

	// The whole detection dialog runs while holding the lock on UIExclusiveAccessMutex.class, so
	// any other code that synchronizes on that class waits until detection has finished.
	synchronized(UIExclusiveAccessMutex.class)
	{//tota la section critica!
	    ProgressUtils.showProgressDialogAndRun(d, p, false);
	}

	//MIRAR SI LA LISTA RESULTANTE TÉ MES ELEMENTS QUE LA INICIAL
	List<Lector> listaLectoresFin = srvLect.getLectoresBySeccion(seccion);


	logger.trace("[DetectAction]:: listaLectoresFin: " + listaLectoresFin.size());
	logger.trace("[DetectAction]:: getLectorCount: " + srvLect.getLectorCount());

	// Relies on Lector equality. What remains are the readers that appeared during detection.
	// Readers present before detection are excluded here and are checked later by
	// setEstadoRealSincronizacionLectores.
	listaLectoresFin.removeAll(listaLectoresIni);
	logger.trace("[DetectAction]:: lectores pendientes de inicializar: " + listaLectoresFin.size());
	for (Lector lec : listaLectoresFin) //pueden haber desordenaciones
	{
	    logger.trace("[DetectAction]:: lector candidato a inicializar: " + lec.getNombre());
	    logger.trace("[DetectAction]:: el lector tiene usuario master? " + lec.getMaster1());
	    /**
	     * HAY QUE REPLANTEAR
	     */

	    String pattern = bundle.getString("inicializarLectorConfirm");
	    String msg = MessageFormat.format(pattern, lec.getNombre());
	    // This confirmation is shown only for readers with master1 set, because the condition
	    // below checks getMaster1() first and short-circuits.
	    NotifyDescriptor question = new NotifyDescriptor.Confirmation(msg,
		lec.getNombre(),
		NotifyDescriptor.YES_NO_OPTION);


	    /**
	     * Si el lector tenia almacenado un master1, indica que era un lector con
	     * usuarios y que en un momento dado estuvo en funcionamiento e incluso con
	     * usuarios. La comprobación de que realmente lo es, se traduce en la detección
	     * de usuarios dando un synchornize, ya sea por sincronización o borrado, esto
	     * es por usuarios no borrado.
	     * 
	     * Hacer un revisado de esto!
	     */
	    if (lec.getMaster1() && (DialogDisplayer.getDefault().notify(question) == NotifyDescriptor.YES_OPTION))
	    { //si teniamos master y usuarios
		LectorNode lectorNode = new LectorNode(seccion, lec);
		lectorNode.initUsuarios(lec, null);
		logger.trace("[DetectAction]:: lector " + lec.getNombre() + " inicializado correctamente");
	    }
	    else
	    {
		// The user declined, or the reader had no master1. A reader that had master1 keeps users
		// on the device that were not loaded, so it is marked not synchronized. A reader without
		// master1 has no users, so it counts as synchronized.
		if (lec.getMaster1()) //no añadimos usuarios pero entonces el lector no esta sincronizado con la base de datos
		{
		    logger.trace("[DetectAction]:: lector " + lec.getNombre() + " CON usuarios no inicializado");
		    lec.setSincronizado(false);
		}
		else //directamente no tiene usuarios! por lo tanto esta sincronizado!
		{
		    logger.trace("[DetectAction]:: lector " + lec.getNombre() + " SIN usuarios no inicializado");
		    lec.setSincronizado(true);
		}
		// In both branches the reader's user flags are cleared before saving, so it is stored as
		// having no master, security, trades or blocked users.
		lec.setMaster1(false); //sin usuarios
		lec.setMaster2(false);
		lec.setSecurity(false);
		lec.setTrades(false);
		lec.setBlocked(false);
		try
		{
		    srvLect.edit(lec);
		}
		catch (Exception ex)
		{
		    logger.error("[DetectAction]:: Error obtenido: " + ex);
		}
	    }
	}//for
	
	
	
	
	//---------------SINCRONIZACION DE LECTORES----------------------//
	/*
	 * Una vez hemos inicializado las nuevas terminales detectadas, y gestionado 
	 * las terminales desconectadas, comprobemos el estado de sincronización de
	 * las terminales detectadas ANTERIORMENTE.
	 */
	

	
	ArrayList alLectoresInicialesDesconectados = d.getListaDesconectados();	
	/*
	 * LA lista de lectores a comprobar son los que no habían sido previamente inicializados,
	 * y los inicializados detectados desconectados.
	 */
	//1.- Obtenemos todos los lectores anteriormente presentes
	List<Lector> lectoresToCheck = srvLect.getLectoresBySeccion(seccion);
	//2.- Eliminamos los inicializados no checkeables
	lectoresToCheck.removeAll(listaLectoresFin);
	//3.- La lista de candidatos a ser comprobados!
	setEstadoRealSincronizacionLectores(lectoresToCheck, alLectoresInicialesDesconectados);
	
	//ACTUALIZACIÓN DE TODOS LOS ELEMENTOS
	RedLectoresTopComponent.getDefault().refreshSecciones();
	UsuariosTopComponent.getDefault().cargarCombos();
	UsuariosTopComponent.getDefault().cargarUsuarios();
	UsuariosGrupoTopComponent.getDefault().cargarCombos();
	UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
	GruposTopComponent.getDefault().refreshGrupos();
    }

    /**
     * Detection is available only while the section is enabled. Rename and delete have no such
     * check.
     */
    @Override
    public boolean isEnabled()
    {
	return SeccionNode.this.isEnabled();
    }

    
    /**
     * Sincronizar de lectores.
     * Se comprueban los usuarios asociados al lector
     * Una posible mejora de rendimiento sería:
     * Aquellas terminales que no hayan sido inicializadas, establecer como no sincronizadas.
     * Y solamente comprobar usuarios de las terpinales detectadas desconectadas.
     * @param listaLectores lista de lectores a comprobar
     * @param alLectoresInicialesDesconectados ids de los lectores detectados desconectados, que se omiten
     */
    private void setEstadoRealSincronizacionLectores(List<Lector> listaLectores, ArrayList alLectoresInicialesDesconectados)
    {
	// Checks every reader in the section except those just found by detection. For each one, it
	// compares the user count reported for the reader with the count expected from the database,
	// sets sincronizado, and saves the reader. A failure on one reader is logged and the loop
	// moves on to the next.
	logger.debug("[SincronizarWorker.setEstadoRealSincronizacionLectores] entrada::  listaLectores=" + listaLectores);
	VistaUsuarioLectorService srvVista = (VistaUsuarioLectorService) CentralLookup.getDefault().
	    lookup(VistaUsuarioLectorService.class);
	NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);

	for (Lector lector : listaLectores) //recorremos lectrores
	{
	    logger.info("[SincronizarWorker.setEstadoRealSincronizacionLectores] tratando Lector=" + lector.getNombre());
	    
	    //DESCARTADOS ANTES DE LLEGAR AQUÍ
	    if (alLectoresInicialesDesconectados.contains(lector.getId()))
		{
		    // Skips readers whose id is in the disconnected list. contains() uses equals, so the
		    // list must hold ids of the same boxed type that getId() returns.
		    continue; //pasar al siguiente
		}
	    int usuariosLector = srvVista.obtenerUsuariosLector(lector.getIdLector()).size();
	    int usuariosBD = srvNids.countNidsDeLector(lector);
	    /**
	     * Para los lectores de clase 1 además del NID
	     * contabilizamos los usuarios trades y blocked
	     */
	    int claseLector = lector.getClase();
	    if (claseLector == 1)
	    {
		if (lector.getTrades())
		{
		    // Class 1 readers also count the trades and blocked users. For example, 5 NIDs with
		    // both flags set gives an expected 7, which must match the 7 users reported for the
		    // reader.
		    usuariosBD++;
		}
		if (lector.getBlocked())
		{
		    usuariosBD++;
		}
	    }
	    //FIN CHECKEO DE TRADES & BLOCKED USER
	    logger.trace("[SincronizarWorker.setEstadoRealSincronizacionLectores] :: lector " + lector.getNombre() + ", nidSize=" 
		+ srvNids.countNidsDeLector(lector) + ",  nidNumUsuLec=" + 
		srvVista.obtenerUsuariosLector(lector.getIdLector().intValue()).size());
	    if (usuariosBD != usuariosLector)
	    {
		logger.trace("[SincronizarWorker.setEstadoRealSincronizacionLectores] ]:: lector " + lector.getNombre() + " no sincronizado");
		lector.setSincronizado(false);
	    }
	    else
	    {
		logger.trace("[SincronizarWorker.setEstadoRealSincronizacionLectores] :: lector " + lector.getNombre() + " sincronizado");
		lector.setSincronizado(true);
	    }
	    /*
	     * GUARDAMOS LOS USUARIOS DETECTADOS PARA EL LECTOR
	     * y actualizamos el estado en la BBDD
	     */
	    try
	    {
		// Order matters: users are saved and their states updated before the reader itself is
		// edited.
		srvLect.guardarUsuarios(lector);
		srvLect.actualizaEstadosUsuariosLector(lector);
		srvLect.edit(lector);
	    }
	    catch (Exception ex)
	    {
		logger.error("[SincronizarWorker.setEstadoRealSincronizacionLectores] :: no se ha podido actualizar el estado de sincronización del lector " + lector.getNombre() + ": " + ex);
	    }
	    logger.info("[SincronizarWorker.setEstadoRealSincronizacionLectores] Lector=" + lector.getNombre() + " tratado");
	}//for
    }//synchro

}

/**
 * Método de creación de lectores que establece unos parámetros casi por defecto
 * @param name
 * @return lector proporcionado
 */
      private Lector crearLectorPorDefecto(String name)
    {
	Lector nuevo = new Lector();
	nuevo.setNombre(name);

	// Version 1 projects create class 1 readers. Every other version creates class 0 readers.
	if (proj.getVersion() == 1)
	{
	    nuevo.setClase(1);
	}
	else
	{
	    nuevo.setClase(0);
	}
	//obtenemos un nuevo id libre para este lector en esta seccion
	int idEnSeccion = srvLect.getMaxIdLibre(seccion); //comprobar si hay cero
	// This free id is provisional, because the creation action overwrites it with the id the user
	// chooses.
	nuevo.setId(idEnSeccion);

	nuevo.setMaster1(false);
	nuevo.setMaster2(false);
	nuevo.setSecurity(false);
	nuevo.setTrades(false);
	nuevo.setBlocked(false);

	nuevo.setFimrVersion("2.0");    //por defecto v2
	nuevo.setFirmServVersion("?.?");

	// Version 1 projects use firmware 1.8 and a maximum of 953 users. Other versions use 2.0,
	// "?.?" and 4505.
	if (proj.getVersion() == 1)     //si v1 forzamos a la v1
	{
	    nuevo.setFimrVersion("1.8");
	    nuevo.setFirmServVersion("1.8");
	    nuevo.setMaxUsuarios(953);
	}
	else
	{
	    nuevo.setMaxUsuarios(4505);
	    nuevo.setFimrVersion("2.0");
	    nuevo.setFirmServVersion("?.?");
	}
	nuevo.setNumHuellasUser(1);
	nuevo.setTaperturaPuerta(1);
	nuevo.setTsalidaAux(0);
	nuevo.setTsensorPuerta(0);
	// New readers start in the not-started state.
	nuevo.setIdEstadoLector(LectorWrapper.State.STATE_NOTSTARTED.getCode());//no inicializado
	nuevo.setIdTipoProtocoloAuxiliar(1);
	nuevo.setLongCodigoTeclado(6);

	//REVISAR VALOR POR DEFECTO
	nuevo.setSincronizado(false); //recien creado no tiene usuarios
	nuevo.setIdTipoSalidaAuxiliar(1);
	nuevo.setDbNoPc(false);
	nuevo.setIdSeccion(seccion);
	return nuevo;
    }
}
