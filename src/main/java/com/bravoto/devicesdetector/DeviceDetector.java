package com.bravoto.devicesdetector;

import com.bravoto.comm.serial.SerialPortSelectorTopComponent;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;
import com.bravoto.serial.NRJavaSerialUtils;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.windows.WindowManager;

/**
 * La clase <b><i>DeviceDetector</i></b> permite detectar los dispositivos conectados o desconectados al equipo.
 * Utiliza la librería JNA para acceder a las librerías del sistema operativo (Windows).
 */
public class DeviceDetector {

    private final Logger logger = Logger.getLogger(getClass().getName());
    private WinDef.HWND hWnd; // Handle de la ventana de Windows
    /**
     * This is the last known port list. Connect and disconnect handling compare the current system
     * list against it and then replace it.
     */
    private List<String> listaPuertosSistema;   //Lista de los puertos COM del sistema
    private SeccionService srvSec = null;
    private LectorService srvLect = null;
    private FingerReaderProject proj = null;
    private Administrador adm;
    private AccionesadministradorService srvAccAdm = null;
    /**
     * Keeping the manager here keeps its window procedure object reachable.
     */
    private WindowsMessagesListenerWindowManager wmlManager = null;

    /**
     *
     * Constructor por defecto para la clase <code>DeviceDetector</code>.<br>
     */
    public DeviceDetector() {
        logger.debug("[DeviceDetector] entrada::  Constructor por defecto.");
        InicilizaClase();
        logger.debug("[DeviceDetector] retorna::");
    }

    /**
     *
     * Constructor sobre carga con parametros para la clase <code>DeviceDetector</code>.<br>
     * @param hWnd
     */
    public DeviceDetector(WinDef.HWND hWnd) {
        logger.debug("[DeviceDetector] entrada::  Constructor con handle.");
        this.hWnd = hWnd;
        InicilizaClase();
        logger.debug("[DeviceDetector] retorna::");
    }

    /**
     * Metodo para la inicialización de la clase <code>DeviceDetector</code>
     */
    private void InicilizaClase() {
        logger.debug("[InicilizaClase] entrada::  inicialización de objetos del constructor.");
        adm = CentralLookup.getDefault().lookup(Administrador.class);
        srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
        srvLect = CentralLookup.getDefault().lookup(LectorService.class);
        srvSec = CentralLookup.getDefault().lookup(SeccionService.class);
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        // This first snapshot is taken at construction, so a port present now is never reported as
        // newly connected.
        listaPuertosSistema = new ArrayList<>();
        listaPuertosSistema.addAll(obtenerListaPuertosCOMSistema());
        logger.debug("[InicilizaClase] retorna:: objetos del constructor inicializados");
    }
    private Frame mainWindow;

    /**
     * Método que auxilia a la <code>DeviceDetector</code> para la inicialización de la clase.<br>
     * Consiste en obtener el frame principal de la ventana
     *
     * @throws Exception
     */
    protected final void getTopWindowReference() throws Exception {
        // Obtenemos una referencia a la ventana principal de la aplicación
        Runnable getMainWindowRunnable = new Runnable() {

            @Override
            public void run() {
                // WindowManager is used on the event dispatch thread only.
                mainWindow = WindowManager.getDefault().getMainWindow();
            }

        };

        // invokeAndWait throws when called on the event dispatch thread, so the runnable is run
        // directly there. Off that thread, the call blocks until mainWindow is set.
        if (!SwingUtilities.isEventDispatchThread()) {
            // Si este hilo no es el Dispatch de swing entonces hay que usar SwingUtilities.invokeAndWait()
            SwingUtilities.invokeAndWait(getMainWindowRunnable);
        } else // este es un hilo de swing así que podemos correr directamente el Runnable
        {
            getMainWindowRunnable.run();
        }
    }

    /**
     * Método de <code>DeviceDetector</code> que gestiona la conexión de un dispositivo en el sistema.
     *
     * @param lParam Parámetros asociados con el mensaje de windows.
     */
    public void gestionaConexiónDispositivo(WinDef.LPARAM lParam) {
        // This runs on the hidden window's message thread, called from callback. lParam points to
        // memory owned by the sender, so the broadcast structures are read here before the
        // callback returns.
        logger.debug("[gestionaConexiónDispositivo] entrada::  lParam=" + lParam);

        Pointer pointer = new Pointer(lParam.longValue());
        //Inicializamos un nuevo objeto DEV_BROADCAST_HDR con el pointer
        MyWinUser.DEV_BROADCAST_HDR bhdr = new MyWinUser.DEV_BROADCAST_HDR(pointer);
        //Obtengo tipo de dispositivo
        logger.debug("[gestionaConexiónDispositivo]:: Tipo de Dispositivo: " + bhdr.dbch_devicetype.toString());
        // Every DEV_BROADCAST structure starts with this header. It is read first, and the
        // specific structure is mapped only once dbch_devicetype is known.
        switch (bhdr.dbch_devicetype.intValue()) {
            case 2: // DBT_DEVTYP_VOLUME
                pointer = new Pointer(lParam.longValue());

                MyWinUser.DEV_BROADCAST_VOLUME um = new MyWinUser.DEV_BROADCAST_VOLUME(pointer);
                for (String s : um.getVolumes()) {   // Obtenemos para cual o cuales unidades se ha producido el evento:
                    logger.debug("[gestionaConexiónDispositivo]:: Dispositivo detectado: Volumen --> Unidades = " + s + ":");
                }

                break;
            case 3: // DBT_DEVTYP_PORT
                logger.debug("[gestionaConexiónDispositivo]:: Dispositivo detectado: Puerto COM");
                // The port name in the broadcast is not read; conectaDispositivoCOM finds new
                // ports by comparing snapshots. It runs on the event dispatch thread because it
                // updates Swing views and shows dialogs.
                conectaDispositivoCOM_enHiloSwing("");
                break;
            case 6: // DBT_DEVTYP_HANDLE
                pointer = new Pointer(lParam.longValue());
                MyWinUser.DEV_BROADCAST_HANDLE wHn = new MyWinUser.DEV_BROADCAST_HANDLE(pointer);
                logger.debug("[gestionaConexiónDispositivo]:: Dispositivo detectado: Handle --> " + wHn.dbch_data);
                break;
            default:
                logger.debug("[gestionaConexiónDispositivo]:: Dispositivo detectado: Desconocido");
                break;
        }
        logger.debug("[gestionaConexiónDispositivo] retorna::");
    }

    /**
     * Método privado de <code>DeviceDetector</code> que gestiona la desconexión de un dispositivo en el sistema.
     *
     * @param lParam Parámetros asociados con el mensaje de windows
     */
    private void gestionaDesconexiónDispositivo(WinDef.LPARAM lParam) {
        // This mirrors gestionaConexiónDispositivo. Only the port case acts; the others just log.
        logger.debug("[gestionaDesconexiónDispositivo] entrada::  lParam=" + lParam);
        Pointer pointer = new Pointer(lParam.longValue());

        //Inicializamos un nuevo objeto DEV_BROADCAST_HDR con el pointer
        MyWinUser.DEV_BROADCAST_HDR bhdr = new MyWinUser.DEV_BROADCAST_HDR(pointer);
        //Obtengo tipo de dispositivo
        logger.debug("[gestionaDesconexiónDispositivo]:: Tipo de Dispositivo: " + bhdr.dbch_devicetype.toString());
        switch (bhdr.dbch_devicetype.intValue()) {
            case 2: // DBT_DEVTYP_VOLUME
                pointer = new Pointer(lParam.longValue());
                MyWinUser.DEV_BROADCAST_VOLUME um = new MyWinUser.DEV_BROADCAST_VOLUME(pointer);
                for (String s : um.getVolumes()) {   // Obtenemos para cual o cuales unidades se ha producido el evento:
                    logger.debug("[gestionaDesconexiónDispositivo]:: Dispositivo detectado: Volumen --> Unidades = " + s + ":");
                }
                break;
            case 3: // DBT_DEVTYP_PORT
                logger.debug("[gestionaDesconexiónDispositivo]:: Dispositivo detectado: Puerto COM");
                desconectaDispositivoCOM_enHiloSwing("");
                break;
            case 6: // DBT_DEVTYP_HANDLE
                pointer = new Pointer(lParam.longValue());
                MyWinUser.DEV_BROADCAST_HANDLE wHn = new MyWinUser.DEV_BROADCAST_HANDLE(pointer);
                logger.debug("[gestionaDesconexiónDispositivo]:: Dispositivo detectado: Handle --> " + wHn.dbch_data);
                break;
            default:
                logger.debug("[gestionaDesconexiónDispositivo]:: Dispositivo detectado: Desconocido");
                break;
        }
    }

    /**
     * Método privado de <code>DeviceDetector</code> que realiza la desconexión de todas las secciones lectores de un
     * puerto COM desconectado.
     *
     * @param nombreDis Nombre del puerto COM desconectado
     *
     */
    private void desconectaDispositivoCOM(String nombreDis) {
        // This runs on the event dispatch thread. The nombreDis argument is replaced by each
        // removed port name. Example: snapshot [COM1, COM3] and system now [COM1] means COM3 is
        // handled and the snapshot becomes [COM1].
        logger.debug("[DesconectaDispositivoCOM] entrada::  nombreDis=" + nombreDis);
        FingerReaderProject project = null;
        project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();
        if (project != null) {
            // With no main project, or a locked one, the snapshot is left as it was. A port
            // removed meanwhile is then reported at the next event that gets past this check.
            if (!project.isLocked()) {
                logger.debug("[DesconectaDispositivoCOM]:: Proyecto activo, Empieza la desconexión del puerto.");
                ArrayList<String> ListaVieja = new ArrayList<String>();
                ArrayList<String> ListaNueva = new ArrayList<String>();
                ListaVieja.addAll(listaPuertosSistema);
                ListaNueva.addAll(obtenerListaPuertosCOMSistema());
                // The snapshot is replaced before the sections are processed, so the next event
                // compares against the current list.
                listaPuertosSistema.clear();
                listaPuertosSistema.addAll(ListaNueva);
                // What remains are the ports that vanished. removeAll drops every copy of a name
                // that is still present.
                ListaVieja.removeAll(ListaNueva);
                if (!ListaVieja.isEmpty()) {
                    for (int i = 0; i < ListaVieja.size(); i++) {
                        nombreDis = ListaVieja.get(i);
                        Collection<Seccion> secciones = srvSec.getSeccionesByConStr(nombreDis);
                        if (secciones.size() > 0) {
                            Iterator it = secciones.iterator();
                            while (it.hasNext()) {
                                Seccion secBorrar = (Seccion) it.next();
                                try {
                                    // A failure on one section is ignored, so the remaining
                                    // sections of the same port are still processed.
                                    ProtocolFactory.removeProtocol(secBorrar, project.getVersion());
                                } catch (Exception e) {
                                    // Se ignora el error y se continúa con la siguiente sección
                                }
                            }
                            // These views are refreshed once per removed port that had sections,
                            // after all of its sections are processed.
                            GruposTopComponent.getDefault().refreshGrupos();
                            RedLectoresTopComponent.getDefault().refreshSecciones();
                            UsuariosTopComponent.getDefault().cargarCombos();
                            UsuariosTopComponent.getDefault().cargarUsuarios();
                            UsuariosGrupoTopComponent.getDefault().cargarCombos();
                            UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
                            IncidenciasTopComponent.getDefault().cambioDeProyecto();
                        }
                        // One message is shown per port, even when no section used it. notify
                        // blocks until the user closes it, so several ports produce dialogs one
                        // after another.
                        NotifyDescriptor d = null;
                        d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("COM_desconectado") + " " + nombreDis, NotifyDescriptor.PLAIN_MESSAGE);
                        DialogDisplayer.getDefault().notify(d);
                    }
                    // These two views are refreshed once after all ports, not once per port.
                    RedLectoresTopComponent r = (RedLectoresTopComponent) WindowManager.getDefault().findTopComponent("RedLectoresTopComponent");
                    r.refreshSecciones();
                    SerialPortSelectorTopComponent serialPortSelectorTopComponent = (SerialPortSelectorTopComponent) WindowManager.getDefault().findTopComponent("SerialPortSelectorTopComponent");
                    serialPortSelectorTopComponent.refresh();

                }
            } else {
                logger.debug("[DesconectaDispositivoCOM]:: Proyecto bloqueado, no se hace nada.");
            }
        } else {
            logger.debug("[DesconectaDispositivoCOM]:: Sin proyecto, no se hace nada.");
        }
    }

    /**
     * Método privado de <code>DeviceDetector</code> que realiza la conexión de todas las secciones lectores de un
     * puerto COM conectado.
     *
     * @param nombreDis Nombre del puerto COM conectado
     *
     */
    private void conectaDispositivoCOM(String nombreDis) {

        // This mirrors desconectaDispositivoCOM with the difference reversed. Example: snapshot
        // [COM1] and system now [COM1, COM4] means COM4 is handled and the snapshot becomes [COM1,
        // COM4].
        logger.debug("[ConectaDispositivoCOM] entrada::  nombreDis=" + nombreDis);
        Collection<Seccion> seccionesDePSerie = null;
        FingerReaderProject project = null;
        project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();
        if (project != null) {
            if (!project.isLocked()) {
                logger.debug("[ConectaDispositivoCOM]:: Proyecto activo, Empieza la conexión del puerto.");
                ArrayList<String> ListaVieja = new ArrayList<String>();
                ArrayList<String> ListaNueva = new ArrayList<String>();
                ListaVieja.addAll(listaPuertosSistema);
                ListaNueva.addAll(obtenerListaPuertosCOMSistema());
                listaPuertosSistema.clear();
                listaPuertosSistema.addAll(ListaNueva);
                // Only ports absent from the previous snapshot remain.
                ListaNueva.removeAll(ListaVieja);
                if (!ListaNueva.isEmpty()) {
                    for (int i = 0; i < ListaNueva.size(); i++) {
                        nombreDis = ListaNueva.get(i);
                        seccionesDePSerie = srvSec.getSeccionesByConStr(nombreDis);
                        if (seccionesDePSerie.size() > 0) {
                            for (Seccion sec : seccionesDePSerie) {
                                ProtocolFactory.getProtocoloSegunVersion(sec, project.getVersion());
                            }
                        }
                        NotifyDescriptor d = null;
                        d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("COM_conectado") + " " + nombreDis, NotifyDescriptor.PLAIN_MESSAGE);
                        DialogDisplayer.getDefault().notify(d);
                    }

                    RedLectoresTopComponent r = (RedLectoresTopComponent) WindowManager.getDefault().findTopComponent("RedLectoresTopComponent");
                    r.refreshSecciones();
                    GruposTopComponent.getDefault().refreshGrupos();
                    SerialPortSelectorTopComponent serialPortSelectorTopComponent = (SerialPortSelectorTopComponent) WindowManager.getDefault().findTopComponent("SerialPortSelectorTopComponent");
                    serialPortSelectorTopComponent.refresh();
                }
            } else {
                logger.debug("[ConectaDispositivoCOM]:: Proyecto bloqueado, no se hace nada.");
            }
        } else {
            logger.debug("[ConectaDispositivoCOM]:: Sin proyecto, no se hace nada.");

        }
    }

    /**
     * Método privado de <code>DeviceDetector</code> que gestiona la
     * desconexión de un dispositivo en el puerto COM despachándola en el hilo de Swing
     *
     * @param nombreDis
     *
     */
    private void desconectaDispositivoCOM_enHiloSwing(final String nombreDis) {
        // The handler is posted rather than run inline because the caller is the native message
        // thread and the handler touches Swing. invokeLater returns at once, and posted events run
        // in arrival order.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                desconectaDispositivoCOM(nombreDis);
            }
        });

    }

    /**
     * Método de <code>DeviceDetector</code> que gestiona la
     * conexión de un dispositivo en el puerto COM despachándola en el hilo de Swing
     *
     * @param nombreDis
     *
     */
    private void conectaDispositivoCOM_enHiloSwing(final String nombreDis) {
        // Posted to the event dispatch thread for the same reason as the disconnect case.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                conectaDispositivoCOM(nombreDis);
            }
        });

    }

    /**
     * Método de <code>DeviceDetector</code> que permite registrar la
     * desconexión o conexión de dispositivos Serie.
     */
    public void registrarEscuchadorMensajesWindows() {
        try {

            // mainWindow must be set before the manager is built, because createWindow takes its
            // HINSTANCE from that frame.
            getTopWindowReference();
            wmlManager = new WindowsMessagesListenerWindowManager(mainWindow);
            wmlManager.start();
            hWnd = wmlManager.getWindowsWindowHandle();
        } catch (Exception e) {
            // On failure the exception is only logged, and no device messages arrive.
            logger.error("[DeviceDetector.registrarEscuchadorMensajesWindows] error al obtener la ventana principal de la aplicación Netbeans!::", e);
        }

    }

    /**
     * Método privado de <code>DeviceDetector</code> que permite obtener
     * los puertos COM del sistema.
     *
     * @return Lista con los nombres de los puertos COM del sistema.
     */
    private List<String> obtenerListaPuertosCOMSistema() {
        logger.debug("[obtenerListaPuertosCOMSistema] entrada::");
        List<String> ListaPuertosSistema = NRJavaSerialUtils.obtenerListaPuertosCOMSistema();
        logger.debug("[obtenerListaPuertosCOMSistema] retorna::  ListaPuertosSistema=" + ListaPuertosSistema);
        return ListaPuertosSistema;

    }

    /**
     * Método de <code>DeviceDetector</code> que permite
     * obtener una lista con los nombres de los puertos COM, volviendo a consultarlos
     * al sistema si se indica o devolviendo la lista cargada en caso contrario.
     *
     * <p>
     * @return List<String> Lista con los <b>nombres de los puertos COM disponibles</b> en el ordenador.
     */
    public List<String> getListaPuertosSistema(boolean refresh) {
        // A refresh returns a new query and leaves the snapshot untouched, so connect and
        // disconnect comparisons are not affected.
        if (refresh) {
            return obtenerListaPuertosCOMSistema();
        } else {
            // This returns the internal list itself, which the event handlers clear and refill.
            return listaPuertosSistema;
        }

    }

    /**
     * Método de <code>DeviceDetector</code> que permite
     * obtener una lista con los nombres de los puerto COM.
     * <p>
     * @return List<String> Lista con los <b>nombres de los puertos COM disponibles</b> en el ordenador.
     */
    public List<String> getListaPuertosSistema() {
        return getListaPuertosSistema(false);
    }

    /**
     * Clase interna de <code>DeviceDetector</code> que gestiona la ventana oculta
     * de Windows y su bucle de mensajes.
     */
    private class WindowsMessagesListenerWindowManager implements MyListener {

        private Frame javaWindow;   /* Esta es la referencia a la ventana principal de la aplicación */
        private Thread windowsWindowThread; /* Hilo que se utilizara para crear la ventana y correr el  bucle de mensajes*/
        private WinDef.HWND windowsWindowHandle; /* Handle(identificador) de la ventana de windows */
        public final static String THREAD_NAME = "Windows Window Thread";

        public WindowsMessagesListenerWindowManager(Frame javaWindow) {
            this.javaWindow = javaWindow;
        }

        public void start() {
            // createWindow and processMessages run on one thread because a window's messages are
            // queued to the thread that created it. The window procedure is then called from that
            // thread's loop.
            windowsWindowThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                    // Crear una ventana oculta para recibir los mensajes de windows
                    windowsWindowHandle = createWindow();
                    // Analizar (procesar) los mensajes que llegan.
                    processMessages(windowsWindowHandle);
                    } catch (LinkageError e) {
                        // Sin user32 (fuera de Windows) no hay mensajes de dispositivos; la lista de puertos sigue sirviendo.
                        logger.error("[WindowsMessagesListenerWindowManager.run] no se ha podido cargar user32::", e);
                    }
                }
            });
            windowsWindowThread.setName(THREAD_NAME);
            windowsWindowThread.start();
        }

        /**
         * Método privado a la clase de <code>DeviceDetector</code> que
         * permite crear una ventana de windows que sirva para el registro del listener.
         *
         * @return Handle de la ventana creada, o null si no se pudo crear.
         */
        private WinDef.HWND createWindow() {
            logger.debug("[WindowsMessagesListenerWindowManager.createWindow] entrada::");
            //create a window to trap win proc messages
            WinDef.HWND windowHandle = null;
            // Handle (identificador) de la instancia de la librería 
            WinDef.HINSTANCE hInstance = null;
            // Nombre de la clase de ventana que queremos crear
            WString windowClass = new WString("MyWindowClass");
            //Get pointer from java window;
            Pointer javaWindowNativePointer = Native.getWindowPointer(javaWindow);
            //Create hwnd from pointer;
            WinDef.HWND topWindow = new WinDef.HWND(javaWindowNativePointer);
            //Get hInstance from pointer;
            int windowLongHInstance = MyUser32.INSTANCE.GetWindowLong(topWindow, -6);//GWL_HINSTANCE
            //tranform into a windows object
            hInstance = new WinDef.HINSTANCE();
            // The class is registered under the main frame's module instance, which is the same
            // hInstance passed to CreateWindowEx. A class is found by name and instance together.
            hInstance.setPointer(new Pointer(windowLongHInstance));
            MyWinUser.WNDCLASSEX wClass = new MyWinUser.WNDCLASSEX();
            wClass.hInstance = hInstance;
            // This object is the window procedure. It must stay strongly reachable while the
            // window exists, or JNA may release the native callback.
            wClass.lpfnWndProc = this;
            wClass.lpszClassName = windowClass;
            // register window class
            WinDef.WORD result = MyUser32.MYINSTANCE.RegisterClassEx(wClass);
            // RegisterClassEx fails if this class name is already registered for the instance, for
            // example on a second start. The error is only logged and creation is still attempted.
            if (result == null) {
                int lastError = Native.getLastError();
                logger.error("[WindowsMessagesListenerWindowManager.createWindow] error al registrar la clasede ventana Windows. GetLastError:" + lastError);
            }
            // crear la ventana
            windowHandle = MyUser32.MYINSTANCE.CreateWindowEx(
                    MyUser32.WS_EX_TOPMOST,
                    windowClass,
                    "My hidden helper window, used only to catch the windows events",
                    0, 0, 0, 0, 0,
                    null, // Sin ventana padre
                    null, // No menu
                    hInstance, null);
            // The window is top-level and has no HWND_MESSAGE parent, so it receives port and
            // volume broadcasts without RegisterDeviceNotification. Its zero size and lack of
            // WS_VISIBLE keep it hidden.
            if (windowHandle == null) {
                int lastError = Native.getLastError();
                logger.error("[WindowsMessagesListenerWindowManager.createWindow] error al crear la ventana Windows. GetLastError:" + lastError);
            }
            logger.debug("[WindowsMessagesListenerWindowManager.createWindow] retorna::");
            return windowHandle;
        }

        /**
         * Método privado a la clase de <code>DeviceDetector</code> que
         * permite crear el bucle de procesamiento de los mensajes de Windows
         *
         * @param window
         *
         */
        private void processMessages(WinDef.HWND window) {
            logger.debug("[WindowsMessagesListenerWindowManager.processMessages] entrada::");
            // GetMessage returns 0 on WM_QUIT, which ends the loop and the thread. Messages are
            // filtered to the given window handle.
            WinUser.MSG msg = new WinUser.MSG();
            // Bucle de procesamiento de los mensajes
            while (User32.INSTANCE.GetMessage(msg, window, 0, 0) != 0) {
                User32.INSTANCE.TranslateMessage(msg);
                // DispatchMessage is what calls callback, on this thread.
                User32.INSTANCE.DispatchMessage(msg);
            }
            logger.debug("[WindowsMessagesListenerWindowManager.processMessages] retorna::");
        }

        /**
         * Método de la clase interna de <code>DeviceDetector</code> que
         * recibe los mensajes de la ventana de Windows.
         *
         * @return Resultado del procesamiento del mensaje.
         */
        @Override
        public WinDef.LRESULT callback(WinDef.HWND hWnd, int uMsg, WinDef.WPARAM uParam, WinDef.LPARAM lParam) {
            // This runs on the Windows Window Thread for every message to the hidden window,
            // including the creation messages sent during CreateWindowEx, before
            // windowsWindowHandle is set.
            logger.debug("[WindowsMessagesListenerWindowManager.callback] entrada::");
            WinDef.LRESULT returnValue;
            switch (uMsg) {
                // 537 is 0x0219, 32768 is 0x8000 and 32772 is 0x8004.
                case 537: // WM_DEVICECHANGE
                    logger.debug("[MyListener.callback]:: Se ha recibido un mensaje sobre un dispositivo de los registrados.");
                    switch (uParam.intValue()) {
                        case 32768: // DBT_DEVICEARRIVAL
                            logger.debug("[WindowsMessagesListenerWindowManager.callback]:: Mensaje conexión dispositivo recibido.");
                            gestionaConexiónDispositivo(lParam);
                            break;
                        case 32772: // DBT_DEVICEREMOVECOMPLETE
                            logger.debug("[WindowsMessagesListenerWindowManager.callback]:: Mensaje desconexión dispositivo recibido.");
                            gestionaDesconexiónDispositivo(lParam);
                            break;
                        default:
                            logger.debug("[WindowsMessagesListenerWindowManager.callback]:: Mensaje recibido: " + uParam.toString());
                            break;
                    }
                    // Retornamos TRUE para indicar que hemos procesado el evento
                    returnValue = new WinDef.LRESULT(1);
                    break;
                default:
                    // Default handling of the creation messages is required; without it,
                    // CreateWindowEx fails.
                    returnValue = MyUser32.MYINSTANCE.DefWindowProc(hWnd, uMsg, uParam, lParam); // Dejar el resto de mensajes al DefWindowProc
                    break;
            }
            logger.debug("[WindowsMessagesListenerWindowManager.callback] retorna::");
            return returnValue;
        }

        public Thread getWindowsWindowThread() {
            return windowsWindowThread;
        }

        /**
         * This stays null until the message thread has created the window, and remains null if
         * creation failed.
         */
        public WinDef.HWND getWindowsWindowHandle() {
            return windowsWindowHandle;
        }
    }
}
